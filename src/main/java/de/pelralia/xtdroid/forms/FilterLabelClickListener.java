package de.pelralia.xtdroid.forms;

import android.view.View;

/**
 * A tap on the filter label opens the state filter dialog, as the pick icon does.
 */
class FilterLabelClickListener implements View.OnClickListener {
    final FormClientList clientList;

    FilterLabelClickListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onClick(View v) {
        clientList.onClickFilterPick(v);
    }
}
