/*
 * Input filter on the timestamp date field. Unless the form is loading, it rebuilds the text as it
 * will read after the edit and recalculates the time from that date and the current from and till
 * times. Once the date reaches its full length, it moves focus to the from-time field. It returns
 * XTDateFormatOnInput's result as the replacement.
 */
package de.pelralia.xtdroid.forms;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

import de.pelralia.xtdroid.utils.XTFuncs;

class TimestampDateInputFilter implements InputFilter{
    final FormTimestampEdit timestampEdit;

    TimestampDateInputFilter(FormTimestampEdit form) {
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
        // While the form is loading, returning null accepts the change unaltered and skips the
        // recalculation and the focus move.
        if( !FormTimestampEdit.loading ) {
            //get old value
            String s = dest.toString();
            //combine old and new value
            s = s.substring( 0,dstart ) + source.subSequence(start, end) +
                    s.substring( dend );
            timestampEdit.calctime( s, timestampEdit.fromTimeEdit.getText().toString(),
                    timestampEdit.tillTimeEdit.getText().toString() );
            //check date only length
            if (s.length() == FormTimestampEdit.dateMaxLength){
                timestampEdit.fromTimeEdit.requestFocus(View.FOCUS_DOWN);
            }
            return XTFuncs.XTDateFormatOnInput(
                    source, s, start, end
            );
        }
        return null;
    }

}
