package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.DatabaseAccess;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditSync;
import de.pelralia.xtdroid.preferences.PreferencesEditSyncConnection;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.RestClient;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;
import sqlhelper.SqlBuilder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class FormSynchronize extends Activity {

	private static final int DIALOG_STARTSYNC = 0;
	private static final int DIALOG_EMPTYDB = 1;
	private static final int DIALOG_WEBSERVER_URL = 2;

	private EditText txtClientID = null;
	private Button btnStartSync = null;
	Button btnCancel = null;
	Spinner cmbSyncranges = null;
	private CheckBox chkSend = null;
	CheckBox chkMailreports = null;
	private TextView txtClientsClients = null;
	private TextView txtClientsServer = null;
	private TextView txtInfoReceive = null;
	private TextView txtClientsServerName = null;
	private TextView txtSyncDate = null;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Static, so every instance of this screen shares one sync date.
	 */
	private static Calendar syncrangeDate = new GregorianCalendar();

	String statusMsg = "";

	boolean resultOK = false;

	/**
	 * Static and used without a null check; it must be assigned before any dialog,
	 * onRestoreInstanceState or onStop uses it.
	 */
	static SharedPreferences prefs;

	private HashMap<String, Project> mapFive = null;

	int cntClientsChanged = 0;

	int cntTimestampsChanged = 0;

	int cntSystemsChanged = 0;

	int cntReportsChanged = 0;

	int cntDataChanged = 0;

	int cntTasksChanged = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		LayoutInflater factory;
		EditText txtEntry;
		AlertDialog.Builder builder;

		switch (id) {

		case DIALOG_STARTSYNC: {

			String clientnr =SqlHelper.OpenSqlGetFieldValue(
					String.format("select syncclient_nr from system where system_nr is not null %s","") , "");
			// When the system table has no client number yet, the last ID typed into this dialog
			// is offered instead.
			if (clientnr.equals("")) {clientnr = prefs.getString("activation_syncclient_nr", "");}

			// Text entry for the sync client number
			factory = LayoutInflater.from(FormSynchronize.this);
			final View textEntryView = factory.inflate(
			R.layout.dialog_text_entry, null);

			txtEntry =  textEntryView.findViewById(R.id.text_edit);
			txtEntry.setSingleLine(true);

			// Capital-letter input plus the toUpperCase on confirm means the stored client ID is
			// always upper case, whatever the keyboard does.
			txtEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			txtEntry.setText(clientnr);
			txtEntry.selectAll();

			builder = new AlertDialog.Builder(FormSynchronize.this)
			.setTitle(getString(R.string.txtSyncID))
			.setView(textEntryView)
			.setNegativeButton(getString(R.string.txtCancel),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					// removeDialog rather than dismiss, so the next showDialog rebuilds the dialog
					// and re-reads the current client number.
					removeDialog(DIALOG_STARTSYNC);
				}
			})
			.setPositiveButton(getString(R.string.txtActivate),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					// Handle the OK button here
					String clientid = ((EditText) textEntryView
							.findViewById(R.id.text_edit))
							.getText()
							.toString()
							.toUpperCase();
					// The entered ID is saved before activation runs, so if activation fails, the
					// next dialog is pre-filled with it through the preference fallback above.
					SharedPreferences.Editor prefeditor = prefs.edit();
					prefeditor.putString("activation_syncclient_nr", clientid);
					prefeditor.apply();

                    ActivationTask activationTask = new ActivationTask(FormSynchronize.this);
                    activationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{clientid});
					removeDialog(DIALOG_STARTSYNC);
				}
			});

			dialog = builder.create();
			return dialog;
		}

		case DIALOG_EMPTYDB:
			/* Single choice from a list */
			builder = new AlertDialog.Builder(FormSynchronize.this)
			.setTitle(getString(R.string.txtTitleEmptyDB))
			.setCancelable(true)
			.setSingleChoiceItems(R.array.select_dialog_yesno,
					1,
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int which) {

					/* User clicked Yes */
					if (which == 0) {
						new AlertDialog.Builder(FormSynchronize.this)
						.setTitle(
								getString(R.string.txtTitleWarning))
								.setMessage(
										getString(R.string.txtSyncReallyDeleteDB))
										.setPositiveButton(
												getString(R.string.txtOk),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														//Do actual deletion!!
														DatabaseAccess.deleteAll(SqlHelper.database);
														XTFuncs.XTShowToasta(
																FormSynchronize.this,
																getString(R.string.txtSyncDeleteDBComplete));
														//Reset client counts accordingly
														cntClientsChanged = 0;
														cntTimestampsChanged = 0;
														cntSystemsChanged = 0;
														cntReportsChanged = 0;
														cntDataChanged = 0;
														displayChanges();
														chkMailreports.setChecked(true);
														// Position 6 is the end state either way. When it is
														// already selected, setSelection would not notify
														// the spinner's listener, so the cancel button is
														// clicked directly instead.
														if (cmbSyncranges.getSelectedItemPosition() == 6) {
															btnCancel.performClick();
														} else {
															cmbSyncranges.setSelection(6);
														}
													}
												})
												.setNegativeButton(
														getString(R.string.txtCancel),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																// Noop.
															}
														}).show();
					}

					// Runs after any choice, including Yes before the warning is answered, so the
					// list starts again on the default entry next time.
					removeDialog(DIALOG_EMPTYDB);
				}
			});

			dialog = builder.create();
			return dialog;

		case DIALOG_WEBSERVER_URL: {
			// Text entry for the webserver URL
			factory = LayoutInflater.from(FormSynchronize.this);
			final View textEntryView = factory.inflate(
			R.layout.dialog_text_entry, null);

			txtEntry =  textEntryView
					.findViewById(R.id.text_edit);
			txtEntry.setSingleLine(true);
			txtEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// Always opens empty, so confirming without typing stores an empty URL.
			txtEntry.setText("");
			txtEntry.selectAll();

			builder = new AlertDialog.Builder(FormSynchronize.this)
			.setTitle(getString(R.string.txtWebserverURL))
			.setView(textEntryView)
			.setNegativeButton(getString(R.string.txtCancel),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					removeDialog(DIALOG_WEBSERVER_URL);
				}
			})
			.setPositiveButton(getString(R.string.txtOk),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					// Handle the OK button here
					String url = ((EditText) textEntryView
							.findViewById(R.id.text_edit))
							.getText()
							.toString();
					SharedPreferences.Editor prefeditor = prefs.edit();
					prefeditor.putString("sync_webserver_url", url);
					prefeditor.apply();
					displaystatus();
					removeDialog(DIALOG_WEBSERVER_URL);
				}
			});
			dialog = builder.create();
			return dialog;
		}

		default:
			break;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.synchronize_menu, menu);

		return true;
	}

    @Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		XTFuncs.ShowIconsInMenu(featureId, menu);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.opt_synchronize_activate_account:
			XTFuncs.XTVibrateOnClick();
			showDialog(DIALOG_STARTSYNC);
			return true;
		case R.id.opt_synchronize_settings:
			Intent prefIntent = new Intent(this,
					PreferencesEditSync.class);
			startActivity(prefIntent);
			return true;
		case R.id.opt_synchronize_emptydb:
			XTFuncs.XTVibrateOnClick();
			showDialog(DIALOG_EMPTYDB);
			return true;
		case R.id.opt_synchronize_start:
			//Test if activated, else start dialog
			String clientid = SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null ","");
			// An empty client number means the device is not activated, so the activation dialog
			// opens instead of a sync.
			if (clientid.equals("")) {
				showDialog(DIALOG_STARTSYNC);
			} else {
				syncrecordswithprogress();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Releasing a wake lock that is not held throws, hence the isHeld check here and after a
		// sync.
		if (this.wakeLock.isHeld()) this.wakeLock.release();
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		// Missing keys read as 0, which puts the calendar at the epoch and the range spinner on
		// its first entry.
		syncrangeDate.setTimeInMillis(icicle.getLong("sync_syncdate"));
		cmbSyncranges.setSelection(icicle.getInt("sync_syncrange", 0));
		chkSend.setChecked(icicle.getBoolean("sync_send_data"));
		chkMailreports.setChecked(icicle.getBoolean("sync_receive_data"));
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public void onResume() {
		super.onResume();
		XTFuncs.setActivityOrientationSubforms(this);
		getDialogControls();
		loadSyncSettings();
		RestClient.readSettings(this);
		displayChanges();
		displaystatus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("sync_syncdate", syncrangeDate.getTimeInMillis());
		outState.putInt("sync_syncrange", cmbSyncranges.getSelectedItemPosition());
		outState.putBoolean("sync_send_data", chkSend.isChecked());
		outState.putBoolean("sync_receive_data", chkMailreports.isChecked());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The same values kept for instance state are also written to preferences, so they outlive
		// the process.
		SharedPreferences.Editor prefeditor = prefs.edit();
		prefeditor.putInt("sync_syncrange", cmbSyncranges.getSelectedItemPosition());
		prefeditor.putBoolean("sync_send_data", chkSend.isChecked());
		prefeditor.putBoolean("sync_receive_data", chkMailreports.isChecked());
		prefeditor.apply();
		MyApplication.stateHolder.read();
		displaystatus();
	}

	public class ConnectionSettingsListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			Intent intent = new Intent(v.getContext(),
					PreferencesEditSyncConnection.class);
			v.getContext().startActivity(intent);
		}
	}

	public class OpenDialogListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			showDialog(DIALOG_STARTSYNC);
		}
	}

	/**
	 * Receive data from and send data to the webserver.
	 */
	public void syncrecordswithprogress() {
        SyncTask syncTask = new SyncTask(this);
        // A new task is made for each call. The thread pool lets it run alongside other AsyncTasks
        // instead of waiting behind them.
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	class SyncTask extends AsyncTask {
		ProgressDialog progressDialog=null;
		Integer countSend=0;
		Integer countDeleted=0;
		Integer countRead=0;
		Integer countFailedRead=0;
		Integer countFailedSend=0;
		Integer countEndPDF=0;
		Integer countEndReports=0;
		Context mycontext;
		@Override
		protected void onPostExecute(Object result) {
			// doInBackground must return a Boolean. A null result would fail when unboxed at the
			// success checks below.
			Boolean success = (Boolean) result;
			super.onPostExecute(success);
			// An earlier message wins, for example one set by a progress error. Then
			// RestClient.lastError. Only if both are empty is a count summary built.
			if (statusMsg==null) statusMsg = "";
			if (statusMsg.equals("")) {
				String lastError = RestClient.lastError;
				if (lastError!=null) statusMsg = lastError;
			}
			if (statusMsg.equals(""))
			{
				// Each line is preceded by a newline only if text already exists. With 0 sent, 3
				// received and 1 deleted, the result is the received line, a newline, then the
				// deleted line.
				if (countSend == 0 )
				{
					statusMsg = "";
				} else {
					statusMsg =	String.format(getString(R.string.txtSyncTotalSend), countSend);
				}
				if (countRead > 0)
				{
					statusMsg = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalReceived), new Object[]{countRead},
							new StringBuilder().append(statusMsg).append(statusMsg.equals("") ? "" : "\n"));
				}
				if (countDeleted > 0)
				{
					statusMsg = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalDeletedClient), new Object[]{countDeleted},
							new StringBuilder().append(statusMsg).append(statusMsg.equals("") ? "" : "\n"));
				}
				if (countFailedRead > 0)
				{
					statusMsg = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalIgnoredReceived), new Object[]{countFailedRead},
							new StringBuilder().append(statusMsg).append(statusMsg.equals("") ? "" : "\n"));
				}
				if (countFailedSend > 0)
				{
					statusMsg = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalIgnoredSend), new Object[]{countFailedSend},
							new StringBuilder().append(statusMsg).append(statusMsg.equals("") ? "" : "\n"));
				}
				if (countEndReports > 0)
				{
					statusMsg = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalUserprojectsCanceled), new Object[]{countEndReports},
							new StringBuilder().append(statusMsg).append(statusMsg.equals("") ? "" : "\n"));
				}
			}
			// An empty message shows nothing. On failure it shows a dialog titled by resultOK, on
			// success a toast whose icon depends on "Error:" in the text.
			if (!statusMsg.equals(""))
			{
				// Without a context no message is shown, but the cleanup below still runs.
				if (this.mycontext !=null) {
					if (!success) {
						AlertDialog.Builder bc = new AlertDialog.Builder(this.mycontext);
						bc.setTitle(getString(resultOK ? R.string.txtTitleMessage : R.string.txtTitleError)).setMessage(statusMsg)
								.setPositiveButton(getString(R.string.txtClose),new SynchronizeCancelClickListener(this)).show();
					} else {
						XTFuncs.XTShowToast(this.mycontext, statusMsg,XTFuncs.XTToastPosition.BOTTOM,1, statusMsg.contains("Error:") ? XTFuncs.XTToastIcon.IC_ERROR: XTFuncs.XTToastIcon.IC_OK);
					}
				}
			}
			if (progressDialog!=null){
				progressDialog.dismiss();
			}
			if (wakeLock.isHeld()) wakeLock.release();
			if (btnStartSync != null) {
				btnStartSync.setEnabled(true);
			}
			XTFuncs.XTUserrightsRead();
			//redraw stats
			displayChanges();
			displaystatus();
			// The sync date is recalculated and the form closed only after a successful run.
			if (success){
				CalcSyncDate(cmbSyncranges.getSelectedItemPosition());
				btnCancel.performClick();
			}
		}

		@Override
		protected void onProgressUpdate(Object[] objects) {
			// publishProgress must be called with Integer values. This cast sits outside the try,
			// so other types end the task with an exception.
			Integer[] intarr = (Integer[])objects;
			try {
				String message="";
				// Entry 0 is a phase code. Codes not listed leave the message empty.
				switch (intarr[0]) {
					case 0:
						message =  getString(R.string.txtSyncSyncInProgress);
						break;
					case 1:
						message = getString(R.string.txtSyncProgressReceivingClients);
						break;
					case 2:
						message = getString(R.string.txtSyncProgressSendingClients);
						break;
					case 20:
						message = getString(R.string.txtSyncProgressReceivingTimestamps);
						break;
					case 21:
						message = getString(R.string.txtSyncProgressSendingTimestamps);
						break;
					case 40:
						message = getString(R.string.txtSyncProgressReceivingSystem);
						break;
					case 41:
						message = getString(R.string.txtSyncProgressSendingSystem);
						break;
					case 10:
						message = getString(R.string.txtSyncProgressReceivingProjects);
						break;
					case 11:
						message = getString(R.string.txtSyncProgressSendingProjects);
						break;
					case 12:
						message = getString(R.string.txtSyncProgressCalculatingProjectTotals);
						break;
					case 30:
						message = getString(R.string.txtSyncProgressReceivingTasks);
						break;
					case 31:
						message = getString(R.string.txtSyncProgressSendingTasks);
						break;
					case 32:
						message = getString(R.string.txtSyncProgressCalculatingTaskTotals);
						break;
					case 50:
						message = getString(R.string.txtSyncProgressSendingPDFReports);
						break;
				}
				if (progressDialog!=null) {
					// Entries 3 and 4 are read together, so callers pass at most three values or
					// five. For example, 3 and 10 append "3 / 10".
					if (intarr.length > 3) {
						message = message +"\n" +String.format(Locale.getDefault(), "%d / %d", intarr[3], intarr[4]);
					}
					progressDialog.setMessage(message);
					// Entry 1 is the progress value and entry 2 the maximum.
					if (intarr.length>1) progressDialog.setProgress(intarr[1]);
					if (intarr.length>2) progressDialog.setMax(intarr[2]);
				}
			} catch (Exception e) {
				e.getMessage();
				// Stored so onPostExecute reports this error ahead of the REST error and the
				// counts.
				statusMsg = e.getLocalizedMessage();
				if (statusMsg==null || statusMsg.equals("")) {statusMsg = "Unknown Exception";}
			}
		}

		public SyncTask(Context context) {
			this.mycontext = context;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return Boolean.FALSE;
		}
	}
}
