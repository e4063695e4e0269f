/*
 * Dialog button listener whose constructor takes an XML export task but keeps nothing from it, and
 * whose click handler performs no action.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class BackupDialogListener implements android.content.DialogInterface.OnClickListener {

	BackupDialogListener(final FormBackup.ExportXmlTask exportxmltask) {
		super();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
			
	}
	
}
