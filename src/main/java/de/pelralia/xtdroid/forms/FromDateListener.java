package de.pelralia.xtdroid.forms;

import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picking a start date sets the start of the range, then asks for its end date.
 */
class FromDateListener extends TillDateListener {

    FromDateListener(FormClientList form) {
        super(form);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        FormClientList.fromDate.set(year, month, day, 0, 0, 0);
        FormClientList.fromDate.set(Calendar.MILLISECOND, 0);
        FormClientList.pickYear = FormClientList.tillDate.get(Calendar.YEAR);
        FormClientList.pickMonth = FormClientList.tillDate.get(Calendar.MONTH);
        FormClientList.pickDay = FormClientList.tillDate.get(Calendar.DAY_OF_MONTH);
        clientList.removeDialog(4);
        clientList.showDialog(4);
    }
}
