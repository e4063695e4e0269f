/*
 * Routes a click on its view to saveSignature on the FormSignature supplied when the listener was
 * built.
 */
package de.pelralia.xtdroid.forms;

import android.view.View;

class SaveSignatureClickListener implements android.view.View.OnClickListener {
    final FormSignature signature;

    SaveSignatureClickListener(FormSignature refSignature) {
        signature = refSignature;
    }

    @Override
    public void onClick(View v) {
        signature.saveSignature();
    }
}
