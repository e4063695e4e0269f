/*
 * Turns a dialog cancel into a click on the given button, so cancelling runs that button's click
 * listener.
 */
package de.pelralia.xtdroid.utils;

import android.content.DialogInterface;
import android.widget.Button;

final class ButtonCancelListener implements DialogInterface.OnCancelListener {
    final Button button;

    ButtonCancelListener(Button button) {
        this.button = button;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        button.performClick();
    }
}
