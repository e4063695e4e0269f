package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

/**
 * The chosen row of select_dialog_filter_clientstates is the filter state: 0 all, 1 active,
 * 2 inactive.
 */
class FilterChoiceListener implements DialogInterface.OnClickListener {
    final FormClientList clientList;

    FilterChoiceListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clientList.filterState = which;
        clientList.refreshDataset();
        dialog.dismiss();
    }
}
