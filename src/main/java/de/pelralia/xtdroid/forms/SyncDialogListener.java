/*
 * Dialog button listener whose constructor takes a sync activation task but keeps nothing from it,
 * and whose click handler performs no action.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class SyncDialogListener implements android.content.DialogInterface.OnClickListener {

	SyncDialogListener(final de.pelralia.xtdroid.forms.FormSynchronize.ActivationTask activationtask) {
		super();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
			
	}    
	
}
