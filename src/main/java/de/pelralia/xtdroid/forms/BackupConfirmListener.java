/*
 * Dialog button listener whose constructor takes a backup database task but keeps nothing from it,
 * and whose click handler performs no action.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class BackupConfirmListener implements android.content.DialogInterface.OnClickListener {

	BackupConfirmListener(final FormBackup.BackupDatabaseTask backupdatabasetask) {
		super();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
			
	}
	
}
