package de.pelralia.xtdroid.forms;

import android.view.View;

import de.pelralia.xtdroid.MyApplication;

/**
 * The print button exports the client list as PDF when PDF reporting is on, else as HTML.
 */
class PrintClickListener implements View.OnClickListener {
    final FormClientList clientList;

    PrintClickListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onClick(View v) {
        if (MyApplication.isPdfReportingEnabled) {
            clientList.exportPDFwithprogress();
        } else {
            clientList.exportHTMLwithprogress();
        }
    }
}
