/*
 * Keeps the picked date in FormClientList's static fields, moves its shared tillDate there and
 * reloads the list.
 */
package de.pelralia.xtdroid.forms;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picking an end date moves only the end of the range.
 */
class TillDateListener implements DatePickerDialog.OnDateSetListener {
    final FormClientList clientList;

    TillDateListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        FormClientList.pickYear = year;
        FormClientList.pickMonth = month;
        FormClientList.pickDay = day;
        // Setting 23:59:00 and then clearing milliseconds keeps the whole picked day inside the
        // range; set() alone leaves the old milliseconds in place.
        FormClientList.tillDate.set(year, month, day, 23, 59, 0);
        FormClientList.tillDate.set(Calendar.MILLISECOND, 0);
        clientList.refreshDataset();
    }
}
