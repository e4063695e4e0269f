package de.pelralia.xtdroid.forms;

import android.view.View;
import android.widget.AdapterView;

import de.pelralia.xtdroid.utils.XTFuncs;

/**
 * A tap on a client row opens that client's view.
 */
class ClientItemClickListener implements AdapterView.OnItemClickListener {
    final FormClientList clientList;

    ClientItemClickListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clientList.clientNr = XTFuncs.XTGetClientNrFromId(parent.getItemIdAtPosition(position));
        XTFuncs.XTShowFormClientView(view, clientList.clientNr);
    }
}
