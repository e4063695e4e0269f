/*
 * Sync dialog handler that ignores the sync task and does nothing on click beyond the dialog
 * closing itself.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class SynchronizeCancelClickListener implements DialogInterface.OnClickListener {
    SynchronizeCancelClickListener(FormSynchronize.SyncTask syncTask) {
        // nop
    }

    @Override
    public void onClick(DialogInterface dlg, int button) {
        // nop, close dialog
    }

}
