/*
 * Spinner listener for the timestamp editor. On selection it converts the row id to an activity
 * number, stores it in the form's activityNr, then refreshes the status display.
 */
package de.pelralia.xtdroid.forms;

import android.view.View;
import android.widget.AdapterView;

import de.pelralia.xtdroid.utils.XTFuncs;

class TimestampActivitySelectedListener implements AdapterView.OnItemSelectedListener {
    final FormTimestampEdit timestampEdit;

    TimestampActivitySelectedListener(FormTimestampEdit form) {
        timestampEdit = form;
    }

    @Override
    public void onItemSelected(
            final AdapterView<?> parent,
            View v,
            int pos,
            long id
    ) {
        // activityNr is static, so the value is shared across all FormTimestampEdit instances.
        FormTimestampEdit.activityNr = XTFuncs.XTGetActivityNrFromId(id);
        timestampEdit.displaystatus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nop
    }

}
