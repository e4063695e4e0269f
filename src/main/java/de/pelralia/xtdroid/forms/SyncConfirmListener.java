/*
 * Dialog button listener whose constructor takes a connection-check task but keeps nothing from
 * it, and whose click handler performs no action.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class SyncConfirmListener implements android.content.DialogInterface.OnClickListener {

	SyncConfirmListener(final de.pelralia.xtdroid.forms.FormSynchronize.CheckConnectionTask checkconnectiontask) {
		super();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
			
	}
}
