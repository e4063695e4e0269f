/*
 * Dialog handler for the upload task that keeps nothing from the task and whose click has no
 * effect beyond the dialog closing.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class BackupRestoreCancelClickListener implements DialogInterface.OnClickListener {
    BackupRestoreCancelClickListener(FormBackup.DropboxUploadTask task) {
        // nop
    }

    @Override
    public void onClick(final DialogInterface dlg, final int button) {
        // nop, close dialog
    }

}
