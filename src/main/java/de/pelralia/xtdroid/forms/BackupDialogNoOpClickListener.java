/*
 * Handler for the restore task's dialog: the constructor ignores the task and a click does
 * nothing, so the dialog keeps its default button behaviour.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class BackupDialogNoOpClickListener implements DialogInterface.OnClickListener {
    BackupDialogNoOpClickListener(
            FormBackup.RestoreDatabaseTask task) {
        // nop
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nop
    }
}
