/*
 * Empty dialog host for the main activity; the activity argument is discarded.
 */
package de.pelralia.xtdroid.forms;

import de.pelralia.xtdroid.dialogs.InformerDialog;

class MainDialogListener implements InformerDialog.DialogHost {
	MainDialogListener(FormMain mainActivity) {
		// nop
	}
}
