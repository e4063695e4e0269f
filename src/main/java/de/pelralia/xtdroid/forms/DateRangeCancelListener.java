package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

/**
 * Cancelling a choice dialog of the client list leaves the filters unchanged.
 */
class DateRangeCancelListener implements DialogInterface.OnCancelListener {
    DateRangeCancelListener(FormClientList form) {
        // nop
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // nop, the dialog is closed
    }
}
