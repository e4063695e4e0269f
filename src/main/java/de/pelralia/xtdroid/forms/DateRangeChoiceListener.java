package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

import java.util.Calendar;

import de.pelralia.xtdroid.utils.XTFuncs.XTDateRangeMode;

/**
 * The chosen row of select_dialog_daterange is taken as the ordinal of the date range mode.
 * A free range then asks for its dates.
 */
class DateRangeChoiceListener implements DialogInterface.OnClickListener {
    final FormClientList clientList;

    DateRangeChoiceListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FormClientList.dateRangeMode = XTDateRangeMode.values()[which];
        dialog.dismiss();
        // As in the project and task lists, a free range asks for its start date first.
        if (FormClientList.dateRangeMode == XTDateRangeMode.DATEFROM_DATETILL) {
            FormClientList.pickYear = FormClientList.fromDate.get(Calendar.YEAR);
            FormClientList.pickMonth = FormClientList.fromDate.get(Calendar.MONTH);
            FormClientList.pickDay = FormClientList.fromDate.get(Calendar.DAY_OF_MONTH);
            clientList.removeDialog(3);
            clientList.showDialog(3);
        } else {
            clientList.refreshDataset();
        }
    }
}
