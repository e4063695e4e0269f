package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

/**
 * Cancelling a choice dialog of the client list leaves the filters unchanged.
 */
class DateRangeCancelListener implements DialogInterface.OnCancelListener {
    final FormClientList clientList;

    DateRangeCancelListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.cancel();
    }
}
