/*
 * Binds cursor rows to a layout through SimpleCursorAdapter and paints each row's background from
 * a two-entry color array chosen by list position, so neighbouring rows alternate.
 */
package de.pelralia.xtdroid.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

public class AlternatingRowAdapter extends SimpleCursorAdapter {
    private int[] rowColors = new int[]{822083583, 817938624};

    public AlternatingRowAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // position % 2 picks the color: rows 0 and 2 get the first entry, rows 1 and 3 the second.
        // Recycled views are repainted on each call.
        view.setBackgroundColor(this.rowColors[position % this.rowColors.length]);
        return view;
    }
}
