package de.pelralia.xtdroid.forms;

import android.view.View;

import de.pelralia.xtdroid.utils.XTFuncs;

/**
 * The new button opens an empty client form, as the menu entry does.
 */
class NewClientClickListener implements View.OnClickListener {
    NewClientClickListener(FormClientList form) {
        // nop
    }

    @Override
    public void onClick(View v) {
        XTFuncs.XTShowFormClientEdit(v, "");
    }
}
