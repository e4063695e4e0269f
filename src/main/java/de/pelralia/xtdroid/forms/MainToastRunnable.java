/*
 * Runnable that, when run, shows its fixed message as a long toast at the bottom, using the main
 * activity's base context.
 */
package de.pelralia.xtdroid.forms;

import android.widget.Toast;

import de.pelralia.xtdroid.utils.XTFuncs;

class MainToastRunnable implements Runnable {
    private final String message;
    final FormMain main;

    MainToastRunnable(FormMain mainActivity, String message) {
        main = mainActivity;
        // The message is captured at construction, so later runs always show the same text.
        this.message = message;
    }

    @Override
    public void run() {
        XTFuncs.XTShowToast(
                main.getBaseContext(),
                message,
                XTFuncs.XTToastPosition.BOTTOM,
                Toast.LENGTH_LONG
        );
    }
}
