package de.pelralia.xtdroid.forms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.pelralia.xtdroid.utils.XTFuncs;
import android.widget.Toast;
import de.pelralia.xtdroidtrial.R;

/**
 * Exports the filtered client list to CSV in the background. The file path is shown when done,
 * else the error message. CsvImportTask shares this with its own texts. The mode byte is not used.
 */
class CsvExportTask extends AsyncTask<String, Integer, String> {
    final FormClientList clientList;
    final Context context;
    private final int progressText, doneText, errorTitle;

    CsvExportTask(FormClientList form, Context ctx, byte mode) {
        this(form, ctx, R.string.txtGeneratingCSV, R.string.txtExportToCSVFinished, R.string.txtExportToCSV);
    }

    CsvExportTask(FormClientList form, Context ctx, int progressText, int doneText, int errorTitle) {
        clientList = form;
        context = ctx;
        this.progressText = progressText;
        this.doneText = doneText;
        this.errorTitle = errorTitle;
    }

    @Override
    protected void onPreExecute() {
        clientList.errorMessage = "";
        FormClientList.progressDialog = ProgressDialog.show(context,
                context.getString(R.string.txtPleaseWait),
                context.getString(progressText));
    }

    @Override
    protected String doInBackground(String... params) {
        return clientList.exportToCSV(context, "");
    }

    @Override
    protected void onPostExecute(String sFile) {
        FormClientList.progressDialog.dismiss();
        if (clientList.errorMessage.equals("")) {
            XTFuncs.XTShowToast(context,
                    context.getString(doneText) + "\n" + sFile,
                    XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_LONG,
                    XTFuncs.XTToastIcon.IC_SAVE);
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setIcon(R.drawable.ic_error);
            b.setMessage(clientList.errorMessage);
            b.setTitle(errorTitle);
            b.create().show();
        }
    }
}
