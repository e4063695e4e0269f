package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;

import de.pelralia.xtdroid.utils.XTFuncs;
import android.widget.Toast;
import de.pelralia.xtdroidtrial.R;

/**
 * Yes in the delete dialog deletes the client chosen in the context menu.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final FormClientList clientList;

    DeleteConfirmListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        XTFuncs.XTShowToast(clientList, String.format(clientList.getString(R.string.txtObjectIsDeleted), clientList.getString(R.string.txtClient)), XTFuncs.XTToastPosition.BOTTOM,
                Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_DELETE);
        XTFuncs.XTClientDelete(clientList.clientNr);
        clientList.refreshDataset();
    }
}
