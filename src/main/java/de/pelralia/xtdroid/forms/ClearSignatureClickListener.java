/*
 * Forwards a click on its view to FormSignature.clearSignature, passing the FormSignature supplied
 * at construction, not the clicked view.
 */
package de.pelralia.xtdroid.forms;

import android.view.View;

class ClearSignatureClickListener implements android.view.View.OnClickListener {
    final FormSignature signature;
    ClearSignatureClickListener(FormSignature refSignature) {
        this.signature = refSignature;
    }

    @Override
    public void onClick(View v) {
        FormSignature.clearSignature(signature);
    }
}
