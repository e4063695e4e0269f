package de.pelralia.xtdroid.forms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/**
 * Imports clients from the CSV file given to execute in the background, then reloads the list.
 * The mode byte is not used.
 */
class CsvImportTask extends AsyncTask<String, Integer, String> {
    final FormClientList clientList;
    final Context context;

    CsvImportTask(FormClientList form, Context ctx, byte mode) {
        clientList = form;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        clientList.errorMessage = "";
        FormClientList.progressDialog = ProgressDialog.show(context,
                context.getString(R.string.txtPleaseWait),
                context.getString(R.string.txtImportCSV));
    }

    @Override
    protected String doInBackground(String... params) {
        return clientList.importFromCSV(context, params[0]);
    }

    @Override
    protected void onPostExecute(String sFile) {
        FormClientList.progressDialog.dismiss();
        if (clientList.errorMessage.equals("")) {
            XTFuncs.XTShowToast(context,
                    context.getString(R.string.txtImportToCSVFinished) + "\n" + sFile,
                    XTFuncs.XTToastPosition.BOTTOM, 1,
                    XTFuncs.XTToastIcon.IC_SAVE);
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setIcon(R.drawable.ic_error);
            b.setMessage(clientList.errorMessage);
            b.setTitle(R.string.txtImportToCSV);
            b.create().show();
        }
        clientList.refreshDataset();
    }
}
