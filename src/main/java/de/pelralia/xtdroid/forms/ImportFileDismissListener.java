package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

/**
 * When the file dialog closes with a file chosen, that file is imported.
 */
class ImportFileDismissListener implements DialogInterface.OnDismissListener {
    final FormClientList clientList;
    final FormDialogFileSelector fileSelector;

    ImportFileDismissListener(FormClientList form, FormDialogFileSelector fds) {
        clientList = form;
        fileSelector = fds;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!fileSelector.selectedPath.equals("")) {
            clientList.importFromCSVwithprogress(fileSelector.selectedPath);
        }
    }
}
