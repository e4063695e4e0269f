package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.DecimalFormat;
import android.widget.Toast;

/**
 * OK in the delete code dialog deletes the client, as Yes in the delete dialog does, only when the
 * typed text equals the code in the "0000" pattern.
 */
class DeleteCodeConfirmListener extends DeleteConfirmListener {
    final View codeView;
    final int deleteCode;

    DeleteCodeConfirmListener(FormClientList form, View view, int code) {
        super(form);
        codeView = view;
        deleteCode = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText tx = (EditText) codeView.findViewById(R.id.text_edit);
        if (new DecimalFormat("0000").format(deleteCode).equals(tx.getText().toString())) {
            super.onClick(dialog, which);
        } else {
            XTFuncs.XTShowToast(clientList, String.format(clientList.getString(R.string.txtWrongDeleteCode), tx.getText().toString()), XTFuncs.XTToastPosition.BOTTOM,
                    Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
        }
    }
}
