package de.pelralia.xtdroid.forms;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picking a start date also sets the end to the same day at 23:59.
 */
class FromDateListener implements DatePickerDialog.OnDateSetListener {
    final FormClientList clientList;

    FromDateListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        FormClientList.pickYear = year;
        FormClientList.pickMonth = month;
        FormClientList.pickDay = day;
        FormClientList.fromDate.set(year, month, day, 0, 0, 0);
        FormClientList.fromDate.set(Calendar.MILLISECOND, 0);
        FormClientList.tillDate.set(year, month, day, 23, 59, 0);
        FormClientList.tillDate.set(Calendar.MILLISECOND, 0);
        clientList.refreshDataset();
    }
}
