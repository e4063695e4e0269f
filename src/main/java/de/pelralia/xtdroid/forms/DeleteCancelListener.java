package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

/**
 * Only closes a delete dialog of the client list.
 */
class DeleteCancelListener implements DialogInterface.OnClickListener {
    DeleteCancelListener(FormClientList form) {
        // nop
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nop, close dialog
    }
}
