package de.pelralia.xtdroid.forms;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

import de.pelralia.xtdroid.utils.XTFuncs;

class TimestampTimeInputFilter implements InputFilter {
    final FormTimestampEdit timestampEdit;

    TimestampTimeInputFilter(FormTimestampEdit form) {
        timestampEdit = form;
    }

    @Override
    public CharSequence filter(
            CharSequence source,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend
    ) {
        // While the form is loading, returning null keeps the input as typed and skips
        // recalculation.
        if( !FormTimestampEdit.loading ) {
            //get old value
            String s = dest.toString();
            //combine old and new value
            s = s.substring( 0,dstart ) + source.subSequence(start, end) +
                    s.substring( dend );
            // Only the focused time field contributes the edited text; the other two values come
            // from their views as they stand.
            if( timestampEdit.fromTimeEdit.hasFocus() )
                timestampEdit.calctime( timestampEdit.dateEdit.getText().toString(),
                        s, timestampEdit.tillTimeEdit.getText().toString() );
            else if( timestampEdit.tillTimeEdit.hasFocus() )
                timestampEdit.calctime(
                        timestampEdit.dateEdit.getText().toString(),
                        timestampEdit.fromTimeEdit.getText().toString(),
                        s
                );
            //check if integer and insert separator on position 2
            if (end > start && source.charAt(0) >= '0' && source.charAt(0) <= '9') {
                //check length
                if (s.length() == 2){
                    // The returned text replaces the typed input. For example, typing "1" after
                    // "0" makes s "01", so "1" plus the time separator is inserted and the field
                    // reads e.g. "01:".
                    String digits = String.valueOf(source);
                    return digits + XTFuncs.XTTimeSeparator();
                }
                //move focus to till time once from time is complete
                if (s.length() == 5 && timestampEdit.fromTimeEdit.hasFocus()) {
                    timestampEdit.tillTimeEdit.requestFocus(View.FOCUS_DOWN);
                }
            }
        }
        return null;
    }

}
