/*
 * Accepts the backup task but keeps no reference to it, and its click does no work beyond the
 * dialog's own dismissal.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class BackupCancelClickListener implements DialogInterface.OnClickListener {
    BackupCancelClickListener(FormBackup.BackupDatabaseTask task) {
        // nop
    }

    @Override
    public void onClick(DialogInterface dlg, int button) {
        // nop, close dialog
    }

}
