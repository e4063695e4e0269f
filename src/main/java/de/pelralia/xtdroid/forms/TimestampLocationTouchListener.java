/*
 * Calls onClickSetLocation when a lifted touch lands in the right padding zone of dateEdit, the
 * same zone the date and comment listeners measure; other events are left to the view.
 */
package de.pelralia.xtdroid.forms;

import android.view.MotionEvent;
import android.view.View;

class TimestampLocationTouchListener implements View.OnTouchListener {
    final FormTimestampEdit timestampEdit;

    TimestampLocationTouchListener(FormTimestampEdit form) {
        timestampEdit = form;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch( event.getAction() ) {
            case MotionEvent.ACTION_UP:
                if( event.getRawX() >= timestampEdit.dateEdit.getRight() -
                        timestampEdit.dateEdit.getTotalPaddingRight() ) {
                    timestampEdit.onClickSetLocation(v);
                    return true;
                }
        }
        return false;
    }

}
