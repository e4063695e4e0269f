/*
 * Calls the form's onClickSetDate and consumes the touch when a finger lifts within the right
 * padding zone of the date field; any other event returns false so the field handles it normally.
 */
package de.pelralia.xtdroid.forms;

import android.view.MotionEvent;
import android.view.View;

class TimestampDateTouchListener implements View.OnTouchListener{
    final FormTimestampEdit timestampEdit;

    TimestampDateTouchListener( FormTimestampEdit form ) {
        timestampEdit = form;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch( event.getAction() ) {
            case MotionEvent.ACTION_UP:
                // For example, right 600 and padding 80 accept a raw x of 520 or more.
                if( event.getRawX() >= timestampEdit.dateEdit.getRight() -
                        timestampEdit.dateEdit.getTotalPaddingRight()) {
                    timestampEdit.onClickSetDate(v);
                    return true;
                }
        }
        return false;
    }
}
