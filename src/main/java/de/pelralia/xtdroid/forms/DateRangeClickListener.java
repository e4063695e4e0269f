package de.pelralia.xtdroid.forms;

import android.view.View;

import de.pelralia.xtdroid.utils.XTFuncs;

/**
 * A tap on the date range label opens the date range dialog (id 0).
 */
class DateRangeClickListener implements View.OnClickListener {
    final FormClientList clientList;

    DateRangeClickListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onClick(View v) {
        XTFuncs.XTVibrateOnClick();
        clientList.showDialog(0);
    }
}
