package de.pelralia.xtdroid.forms;

import biz.talronix.signature.units.SignatureUtils;

/**
 * Writes the filtered client list as HTML off the UI thread, then closes the progress dialog.
 */
class HtmlExportThread extends Thread {
    final FormClientList clientList;

    HtmlExportThread(FormClientList form) {
        clientList = form;
    }

    @Override
    public void run() {
        try {
            SignatureUtils.XTExportClientsToHtml(clientList, "", clientList.buildonlyFilterSQL(clientList.searchText));
        } catch (Exception e) {
            e.getMessage();
        }
        FormClientList.progressDialog.dismiss();
    }
}
