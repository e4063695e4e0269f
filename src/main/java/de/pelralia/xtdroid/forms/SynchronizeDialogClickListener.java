/*
 * Dialog button listener that takes an activation task without storing it; its onClick body is
 * empty.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

class SynchronizeDialogClickListener implements DialogInterface.OnClickListener {
    SynchronizeDialogClickListener(final FormSynchronize.ActivationTask refActivationTask) {}
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
