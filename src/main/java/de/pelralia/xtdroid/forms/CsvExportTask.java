package de.pelralia.xtdroid.forms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/**
 * Exports the filtered client list to CSV in the background. The file path is shown when done,
 * else the error message. The mode byte is not used.
 */
class CsvExportTask extends AsyncTask<Void, Integer, String> {
    final FormClientList clientList;
    final Context context;

    CsvExportTask(FormClientList form, Context ctx, byte mode) {
        clientList = form;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        clientList.errorMessage = "";
        FormClientList.progressDialog = ProgressDialog.show(context,
                context.getString(R.string.txtPleaseWait),
                context.getString(R.string.txtGeneratingCSV));
    }

    @Override
    protected String doInBackground(Void... params) {
        return clientList.exportToCSV(context, "");
    }

    @Override
    protected void onPostExecute(String sFile) {
        FormClientList.progressDialog.dismiss();
        if (clientList.errorMessage.equals("")) {
            XTFuncs.XTShowToast(context,
                    context.getString(R.string.txtExportToCSVFinished) + "\n" + sFile,
                    XTFuncs.XTToastPosition.BOTTOM, 1,
                    XTFuncs.XTToastIcon.IC_SAVE);
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setIcon(R.drawable.ic_error);
            b.setMessage(clientList.errorMessage);
            b.setTitle(R.string.txtExportToCSV);
            b.create().show();
        }
    }
}
