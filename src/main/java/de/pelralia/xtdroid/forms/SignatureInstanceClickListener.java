package de.pelralia.xtdroid.forms;

import android.view.View;

class SignatureInstanceClickListener implements android.view.View.OnClickListener {
    final FormSignature signature;

    SignatureInstanceClickListener(FormSignature refSignature) {
        signature = refSignature;
    }

    @Override
    public void onClick(View v) {
        // Saves the signature on the form given at construction.
        signature.saveSignature();
    }
}
