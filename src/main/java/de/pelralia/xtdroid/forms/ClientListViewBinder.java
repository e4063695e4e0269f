package de.pelralia.xtdroid.forms;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.pelralia.xtdroidtrial.R;

/**
 * Binds the clientlist_row views of the client list. Columns as in buildFilterSQL: 1 clientname,
 * 2 clientid, 3 comment.
 */
class ClientListViewBinder implements SimpleCursorAdapter.ViewBinder {
    final FormClientList clientList;

    ClientListViewBinder(FormClientList form) {
        clientList = form;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        String value;
        switch (view.getId()) {
            case R.id.clientname_entry:
                value = cursor.getString(1);
                if (value.equals("")) {
                    value = "< " + clientList.getString(R.string.txtNone) + " >";
                    ((TextView) view).setTextColor(clientList.getResources().getColor(R.color.gray));
                } else {
                    ((TextView) view).setTextColor(clientList.getResources().getColor(R.color.black));
                }
                ((TextView) view).setText(value);
                return true;

            case R.id.clientcomment_entry:
                value = cursor.getString(3);
                ((TextView) view).setText(value);
                ((TextView) view).setVisibility(((TextView) view).getText().equals("") ? View.GONE : View.VISIBLE);
                return true;

            case R.id.clientid_entry:
                // The id shows in brackets, only for a named client with an id above 0.
                if (cursor.getLong(2) > 0 && !cursor.getString(1).equals("")) {
                    ((TextView) view).setText("[" + cursor.getString(2) + "]");
                } else {
                    ((TextView) view).setText("");
                }
                ((TextView) view).setVisibility(((TextView) view).getText().equals("") ? View.GONE : View.VISIBLE);
                return true;
        }
        return true;
    }
}
