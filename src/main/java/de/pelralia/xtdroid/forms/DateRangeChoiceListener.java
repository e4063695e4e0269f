package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

import de.pelralia.xtdroid.utils.XTFuncs.XTDateRangeMode;

/**
 * The chosen row of select_dialog_daterange is taken as the ordinal of the date range mode.
 */
class DateRangeChoiceListener implements DialogInterface.OnClickListener {
    final FormClientList clientList;

    DateRangeChoiceListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FormClientList.dateRangeMode = XTDateRangeMode.values()[which];
        clientList.refreshDataset();
        dialog.dismiss();
    }
}
