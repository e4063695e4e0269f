package de.pelralia.xtdroid.forms;

import android.content.Context;

import de.pelralia.xtdroidtrial.R;

/**
 * Imports clients from the CSV file given to execute in the background, then reloads the list.
 * Progress and result show as in the export. The mode byte is not used.
 */
class CsvImportTask extends CsvExportTask {

    CsvImportTask(FormClientList form, Context ctx, byte mode) {
        super(form, ctx, R.string.txtImportCSV, R.string.txtImportToCSVFinished, R.string.txtImportToCSV);
    }

    @Override
    protected String doInBackground(String... params) {
        return clientList.importFromCSV(context, params[0]);
    }

    @Override
    protected void onPostExecute(String sFile) {
        super.onPostExecute(sFile);
        clientList.refreshDataset();
    }
}
