package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.RestClient;
import de.pelralia.xtdroid.utils.TimeEntry;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;
import java.util.HashMap;

public class FormSynchronize extends Activity {

	private PowerManager.WakeLock wl;

	private EditText syncIdField = null;
	private Button syncButton = null;
	Button cancelButton = null;
	Spinner intervalSpinner = null;
	private CheckBox sendCheckBox = null;
	CheckBox receiveCheckBox = null;
	private TextView changeCountLabel = null;
	private TextView endDateText = null;

	String statusMessage = "";
	boolean syncSucceeded = false;

	private HashMap<String, Project> projectsByNr = null;
	private HashMap<String, TimeEntry> altMapFive = null;

	int count = 0;

	boolean clientChangesPending = true;
	boolean flagThirteen = true;

	class SyncTask extends AsyncTask {

		ProgressDialog progressDialog = null;

		Integer deletedCount;
		Integer receivedCount;
		Integer failedCount;
		Context context;

		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			syncButton.setEnabled(false);

			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog
					.setTitle(getString(R.string.txtSyncSyncInProgress));
			progressDialog.setMessage(RestClient.host);
			progressDialog.setMax(0);
			// Back key cancels the task through the cancel listener; touching outside the dialog
			// does not.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.txtCancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// cancel(true) also interrupts the background thread if it is already
							// running.
							cancel(true);
							displayChanges();
							XTFuncs.XTShowToast(context,
									getString(R.string.txtSyncAborted),
									XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);

						}

					});

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							displayChanges();
							XTFuncs.XTShowToast(context,
									getString(R.string.txtSyncAborted),
									XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);

						}
					});
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

							displayChanges();

						}
					});

			progressDialog.show();

			// remember the checkbox states for the background work
			clientChangesPending = receiveCheckBox.isChecked();
			flagThirteen = sendCheckBox.isChecked();

			// The wake lock is only released in CheckConnectionTask.onPostExecute, and only if it
			// is still held, so the device stays awake until that step runs.
			wl.acquire();
		}
	}

	class CheckConnectionTask extends AsyncTask {

		ProgressDialog progressDialog = null;
		Context context = null;

		@Override
		protected void onPostExecute(Object result) {
			// The result must be a Boolean or null; any other type makes this cast throw.
			super.onPostExecute((Boolean) result);
			if (cancelButton != null)
				cancelButton.setEnabled(true);
			if (progressDialog != null)
				progressDialog.dismiss();

			// Releasing a wake lock that is not held throws, hence the check.
			if (wl.isHeld())
				wl.release();

			// fall back to the last error reported by the REST client
			if (statusMessage.equals("") && RestClient.lastError != null)
				statusMessage = RestClient.lastError;

			// No dialog is shown without a message or a context; displayChanges() still runs.
			if (!statusMessage.equals("") && context != null) {
				new AlertDialog.Builder(context)
						.setTitle(
								getString(syncSucceeded ? R.string.txtTitleMessage
										: R.string.txtTitleError))
						.setMessage(statusMessage)
						.setPositiveButton(getString(R.string.txtClose),
								new SyncConfirmListener(this)).show();
			}

			displayChanges();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {

			// The cast needs publishProgress to be called with Strings so the array is a String[].
			// Only the first message is shown.
			String[] messages = (String[]) values;
			if (progressDialog != null)
				progressDialog.setMessage(messages[0]);

		}

		CheckConnectionTask(Context ctx) {
			context = ctx;
		}
	}
}
