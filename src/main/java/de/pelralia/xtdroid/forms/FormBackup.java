/*
 * Backup-and-restore screen for the app's SQLite database file: it copies the file to a folder on
 * external storage, restores it from there or from a picked .db or .zip file, exports it as XML,
 * uploads it to Dropbox, and can wipe all data or only the time entries. Each action is confirmed
 * in an AlertDialog and then runs in an AsyncTask. The copy, restore and upload tasks close the
 * shared SqlHelper.database in onPreExecute and reopen it through the application's data helper in
 * onPostExecute, so the file is not in use while it is read or replaced. A Dropbox upload without
 * a stored token first sets authPending and starts an OAuth2 login, and onResume then finishes the
 * login, saves the token and starts the upload. displaystatus refreshes the buttons on every
 * resume and after each local or Dropbox backup.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.DatabaseAccess;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditBackup;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.XmlExporter;
import de.pelralia.xtdroid.utils.ZipUtil;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FormBackup extends Activity {
    /**
     * Shared by every confirmation on this screen; each click builds a new dialog and overwrites
     * this reference with it.
     */
    private AlertDialog dialog = null;
    private Button restoreButton;
	private Button importAnyButton;
    private Button	resetButton;
	private Button	deleteTimestampsButton;
	private Button importTrialButton;
    /**
     * Static, and reassigned by each onCreate; displaystatus and BackupDatabaseTask read the
     * restore, share, zip, e-mail recipient and send-e-mail settings from it.
     */
    static SharedPreferences preferences;
	
	private MyApplication app;

	/**
	 * True only from the moment ExportDatabaseToDropbox starts the login until onResume completes
	 * it, so a login result seen on an unrelated resume is ignored.
	 */
	private boolean authPending = false;
	
	DropboxAPI<AndroidAuthSession> dropboxClient = null;

	/**
	 * Used as the folder name under external storage and as the first task parameter; the database
	 * file itself is always named xperttimer.db.
	 */
	private static final String DB_FILENAME = "xperttimer";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
        setContentView(R.layout.backup);
		MyApplication.manageActionbar(this);
		preferences = PreferencesEdit.getXTPreferences(this);
		
		// Creating the folder here lets the backup and the file picker find it; the result of
		// mkdirs is not checked.
		File exportDir = new File(Environment.getExternalStorageDirectory(), DB_FILENAME);
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		
		// Get Dropbox client object
		SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);

		// The key pair depends on the build type, and its key string is also the preference name
		// used to look up a saved token just below.
		AppKeyPair appKeyPair;
		if(MyApplication.isTrialBuild)
			appKeyPair = new AppKeyPair("YOUR_DROPBOX_TRIAL_APP_KEY", "YOUR_DROPBOX_TRIAL_APP_SECRET");
		else
			appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		dropboxClient = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(appKeyPair, XTFuncs.accessType));			
		// An empty default means no saved token, so the session stays unauthenticated until
		// ExportDatabaseToDropbox starts a login.
		String key = prefs.getString(appKeyPair.key, ""); 
		if(!TextUtils.isEmpty(key)) {
			dropboxClient.getSession().setOAuth2AccessToken(key);
		} 		
    	
		Button  Button01 = (Button) findViewById(R.id.btnExportDbToSd);
		Button01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (XTFuncs.isExternalStorageAvail()) {
					dialog = new AlertDialog.Builder(FormBackup.this).create();
					dialog.setTitle(getString(R.string.txtPerform_backup));
					dialog.setMessage(getString(R.string.msgPerform_backup));
					dialog.setIcon(R.drawable.ic_warning);
		
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Runs on the thread pool rather than the default serial
									// executor, so this backup does not wait for other AsyncTasks;
									// the task reads no parameters.
									new BackupDatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
					
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Nothing to do here, since AlertDialog dismisses itself after
									// any button.
									return;
								}
						});
					dialog.show();
				} else {
					XTFuncs.XTShowToast(FormBackup.this, getString(R.string.errNoExternalStorageExportNotDone));
				}
			}
		});
		Button exportDropbox = (Button) findViewById(R.id.btnExportDbToDropbox);
		exportDropbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same external-storage check gates the Dropbox export; without storage only a
				// toast is shown.
				if (XTFuncs.isExternalStorageAvail()) {
					dialog = new AlertDialog.Builder(FormBackup.this).create();
					dialog.setTitle(getString(R.string.txtPerform_backup_dropbox));
					dialog.setMessage(getString(R.string.msgPerform_backup_dropbox));
					dialog.setIcon(R.drawable.ic_warning);
		
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ExportDatabaseToDropbox();
								}
							});
					
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
						});
					dialog.show();
				} else {
					XTFuncs.XTShowToast(FormBackup.this, getString(R.string.errNoExternalStorageExportNotDone));
				}
			}
		});
		Button BtnExportXmlToSd = (Button) findViewById(R.id.btnExportDbXmlToSd);
		BtnExportXmlToSd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (XTFuncs.isExternalStorageAvail()) {
					// Both strings go unchanged to XmlExporter.export; this task runs on the
					// default serial executor.
					new ExportXmlTask().execute(DB_FILENAME, "xperttimer");
				} else {
					XTFuncs.XTShowToast(FormBackup.this, getString(R.string.errNoExternalStorageExportNotDone));
				}
			}
		});
		restoreButton = (Button)findViewById(R.id.btnImportDbFromSd);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (XTFuncs.isExternalStorageAvail()) {
					// displaystatus disables this button when the file is absent, so lastModified
					// normally gives a real time; for a missing file it returns 0.
					File backup = new File(Environment.getExternalStorageDirectory(), DB_FILENAME + "/"  + "xperttimer.db");
					Calendar c = new GregorianCalendar();
					c.setTimeInMillis(backup.lastModified());
					
					dialog = new AlertDialog.Builder(FormBackup.this).create();
					dialog.setTitle(getString(R.string.txtPerform_restore));
					dialog.setMessage(String.format(getString(R.string.msgPerform_restore), 
							DateFormat.getDateTimeInstance().format(c.getTime())));
					dialog.setIcon(R.drawable.ic_warning);
		
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A single empty string tells RestoreDatabaseTask to use the
									// default backup file; passing no element at all would make
									// arg0[0] throw.
									String[] params = {""};
									new RestoreDatabaseTask().execute(params);
								}
							});
					
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
						});
					dialog.show();
			
				} else {
					XTFuncs.XTShowToast(FormBackup.this, getString(R.string.errNoExternalStorageImportNotDone));
				}
			}
		});
		importAnyButton = (Button)findViewById(R.id.btnImportAnyDbFromSd);
		importAnyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (XTFuncs.isExternalStorageAvail()) {
						// Android builds dialog 900 through onCreateDialog on its first show and
						// reuses the same instance on later calls.
						FormBackup.this.showDialog(900);
					} else {
						XTFuncs.XTShowToast(FormBackup.this, getString(R.string.errNoExternalStorageImportNotDone));
					}
				}
			});
		importTrialButton = (Button) findViewById(R.id.btnImportTrialDb);
		importTrialButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dialog = new AlertDialog.Builder(FormBackup.this).create();
				dialog.setTitle(getString(R.string.txtPerform_importtrial));
				dialog.setMessage(getString(R.string.msgPerform_importtrial));
				dialog.setIcon(R.drawable.ic_warning);

				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Import database from trial version
								Context context = v.getContext();
								PackageManager pm = context.getPackageManager();
								boolean trial_installed;
								try
								{
									// getPackageInfo throws NameNotFoundException for a package
									// that is not installed, which the catch turns into false.
									trial_installed = (pm.getPackageInfo("de.pelralia.xtdroidtrial", 0) != null);
								}
								catch (PackageManager.NameNotFoundException exc)
								{
									trial_installed = false;
								}

								// If the trial is not installed or its database file is absent,
								// nothing happens and no toast appears.
								if(trial_installed) {
									String targetPackage = context.getPackageName();
									File trial_db_fn = new File(Environment.getDataDirectory() + "/data/de.pelralia.xtdroidtrial/databases/xperttimer.db");
									File pro_db_fn = new File(Environment.getDataDirectory() + "/data/" + targetPackage + "/databases/xperttimer.db");

									if(trial_db_fn.exists()) {
										trial_db_fn.getAbsolutePath();
										pro_db_fn.getAbsolutePath();
										boolean copySuccess = false;

										try {
											// createNewFile only makes sure the target exists; the
											// copy then replaces this app's database file with the
											// trial's.
											pro_db_fn.createNewFile();
											XTFuncs.copyFile(trial_db_fn, pro_db_fn);
											copySuccess = true;
										} catch (IOException ex) {
											ex.getMessage();
										}
										XTFuncs.XTShowToast(context,
												copySuccess ? context.getString(R.string.txtCopyingTrialDatabase) : context.getString(R.string.txtCopyTrialDatabaseFailed),
												XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_LONG);
									}
								}
							}
						});

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
				dialog.show();
			}
		});
		resetButton = (Button) findViewById(R.id.btnResetDatabase);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Single-choice list with index 1 preselected; picking index 0 opens a second
				// warning, and only its OK button calls DatabaseAccess.deleteAll on the shared
				// database.
				dialog = new AlertDialog.Builder(FormBackup.this)
						.setTitle(getString(R.string.txtTitleEmptyDB))
						.setCancelable(true)
						.setSingleChoiceItems(R.array.select_dialog_yesno, 1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											// yes
											new AlertDialog.Builder(FormBackup.this)
													.setTitle(getString(R.string.txtTitleWarning))
													.setMessage(getString(R.string.txtSyncReallyDeleteDB) )
													.setPositiveButton(getString(R.string.txtOk),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																DatabaseAccess.deleteAll(SqlHelper.database);
																
																XTFuncs.XTShowToast(FormBackup.this, getString(R.string.txtSyncDeleteDBComplete));													
															}
														})
													.setNegativeButton(getString(R.string.txtCancel),
														new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
														}
													}).show();
										}
										// Dismisses the list for either choice; the second warning
										// is its own dialog and stays open.
										dialog.dismiss();	
									}
								}).create();
				dialog.show();
			}
		});
		deleteTimestampsButton = (Button) findViewById(R.id.btnDeleteAllTimestamps);
		deleteTimestampsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new AlertDialog.Builder(FormBackup.this)
						.setTitle(getString(R.string.txtTitleDeleteAllTimestamps))
						.setCancelable(true)
						.setSingleChoiceItems(R.array.select_dialog_yesno, 1,
								new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										// yes
										new AlertDialog.Builder(FormBackup.this)
												.setTitle(getString(R.string.txtTitleWarning))
												.setMessage(getString(R.string.txtReallyDeleteAllTimestamps) )
												.setPositiveButton(getString(R.string.txtOk),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															SQLiteDatabase db = SqlHelper.database;
															db.delete("times", null, null);
															try {
																db.execSQL("update projects set minutesneeded = 0", new String[0]);
																db.execSQL("update todo set minutesneeded = 0", new String[0]);
															} catch (Exception e) {
																// A failed update is ignored: the times rows are
																// already gone and the completion toast still
																// appears.
																e.getMessage();
															}
															
															XTFuncs.XTShowToast(FormBackup.this, getString(R.string.txtDeleteAllTimestampsComplete));													
														}
												})
												.setNegativeButton(getString(R.string.txtCancel),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												}).show();
										}
										dialog.dismiss();	
									}
							}).create();
				dialog.show();
			}
		});
    }
	
	@Override
	public void onResume() {
		super.onResume();
		XTFuncs.setActivityOrientationSubforms(this);
		// Runs before the login check, so the restore button state is current even when no login
		// is pending.
		displaystatus();
		
		if (dropboxClient != null) {
			AndroidAuthSession session = dropboxClient.getSession();
			// Complete Dropbox API OAuth2 authentication
			Intent intent = AuthActivity.result;
			if (intent != null) {
				String accessToken = intent.getStringExtra("ACCESS_TOKEN");
				String accessSecret = intent.getStringExtra("ACCESS_SECRET");
				String uid = intent.getStringExtra("UID");
				// All three values must be present and non-empty; a cancelled or failed login
				// leaves authPending set, and the next resume checks again.
				if (accessToken != null && !accessToken.equals("") && accessSecret != null && !accessSecret.equals("") && uid != null && !uid.equals("")) {
					if (authPending) {
						try {
							// Complete the auth
							dropboxClient.getSession().finishAuthentication();

							// Store it locally in our app for later use
							String oAuth2AccessToken = dropboxClient.getSession().getOAuth2AccessToken();
							// If the token is empty it is not saved, but the upload below still
							// starts.
							if (!oAuth2AccessToken.equals("")) {
								// Save key for later
								SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
								SharedPreferences.Editor edit = prefs.edit();
								edit.putString(MyApplication.isTrialBuild ? "YOUR_DROPBOX_TRIAL_APP_KEY" : "YOUR_DROPBOX_APP_KEY", oAuth2AccessToken);
								edit.apply();
							}
							// Cleared before the upload starts, so later resumes do not upload
							// again; if finishAuthentication throws, it stays true.
							authPending = false;

							// The upload starts right after a successful login, without a second
							// tap on the export button.
							new DropboxUploadTask().execute(DB_FILENAME, "xperttimer");
						} catch (IllegalStateException e) {
							Log.i("DbAuthLog", "Error authenticating to dropbox", e);
						}
					}
				}
			}
		}
	}

	public void ExportDatabaseToDropbox() {
		if(dropboxClient != null) {
			SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
			// An empty stored key starts the login flow. The upload then happens in onResume after
			// the user returns.
			// Read under the same key onResume saves the token with.
			String key = prefs.getString(MyApplication.isTrialBuild ? "YOUR_DROPBOX_TRIAL_APP_KEY" : "YOUR_DROPBOX_APP_KEY", "");
			// The secret comes from its own preference entry, which onResume never writes, so it
			// falls back to an empty string.
			String secret = prefs.getString("YOUR_DROPBOX_APP_SECRET", "");
			AccessTokenPair access = new AccessTokenPair(key, secret);

			// An empty stored token means no login has been saved yet.
			if (access.key.equals("")) {
				authPending = true;
				dropboxClient.getSession().startOAuth2Authentication(this);
			} else {
				// A stored token is set on the session, and the upload starts at once.
				dropboxClient.getSession().setAccessTokenPair(access);
				// DropboxUploadTask ignores these parameters and always uploads the live database
				// file.
				String[] params = {DB_FILENAME, "xperttimer"};
				new DropboxUploadTask().execute(params);
			}
		}
	}

	public void displaystatus() {
		File backup = new File(Environment.getExternalStorageDirectory(), DB_FILENAME + "/"  + "xperttimer.db");
		
		// && binds before ?:, so the test is (preference && not trial); for example, preference
		// true on a full build gives VISIBLE, and any trial build gives GONE.
		int vis = preferences.getBoolean("backup_showrestore", true) && 
				!MyApplication.isTrialBuild ? View.VISIBLE : View.GONE;

		importAnyButton.setVisibility(vis);
		restoreButton.setVisibility(vis);
		// Restore is enabled exactly when the default backup file exists; its caption then shows
		// that file's last-modified time in dark red, or a no-backup text in gray.
		restoreButton.setEnabled(backup.exists());
		if (restoreButton.isEnabled()) {
			Calendar	c = new GregorianCalendar();
			c.setTimeInMillis(backup.lastModified());
			restoreButton.setTextColor(getResources().getColor(R.color.darkred));
			String	CaptionString = getString(R.string.txtRestoreFromSD) + "\n" + getString(R.string.txtLastbackup) + " " + DateFormat.getDateTimeInstance().format(c.getTime());
			restoreButton.setText(CaptionString);
		} else {
			restoreButton.setTextColor(getResources().getColor(R.color.gray));
			restoreButton.setText(getString(R.string.txtRestoreFromSD) + "\n" + getString(R.string.txtNoBackupYet));
		}
		vis = MyApplication.isTrialBuild ? View.VISIBLE : View.GONE;
		// The trial-import button is hidden in every case.
		importTrialButton.setVisibility(View.GONE);

		// Wiping the database or the time entries is disabled in trial builds.
		resetButton.setEnabled(!MyApplication.isTrialBuild);
		deleteTimestampsButton.setEnabled(!MyApplication.isTrialBuild);
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		switch(id) {
			case 900: // Select database to restore
				// File picker limited to .db and .zip files; the restore is triggered from its
				// dismiss listener rather than from a button.
				FormDialogFileSelector form = new FormDialogFileSelector(this);
				form.fileExtensions = "db,zip";
				form.headerTitle = getString(R.string.txtSelectDatabaseToRestore);
				form.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						// An empty selectedPath means nothing was picked; selectedPath must not be
						// null, or equals throws.
						if (!form.selectedPath.equals("")) {
							String  path = form.selectedPath;
							// A picked file that no longer exists is ignored with no message.
							if (XTFuncs.existFile(path)) {
								File backup = new File(path);
								Calendar c = new GregorianCalendar();
								c.setTimeInMillis(backup.lastModified());

								FormBackup.this.dialog = new AlertDialog.Builder(FormBackup.this).create();
								FormBackup.this.dialog.setTitle(getString(R.string.txtPerform_restore));
								FormBackup.this.dialog.setMessage(String.format(getString(R.string.msgPerform_restore), 
																			DateFormat.getDateTimeInstance().format(c.getTime())));
								FormBackup.this.dialog.setIcon(R.drawable.ic_warning);
								FormBackup.this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes),
										new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The picked path goes to RestoreDatabaseTask, which
												// unpacks it first if it ends in .zip.
												new RestoreDatabaseTask().execute(path);
											}
										});

								FormBackup.this.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo),
										new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int which) {
												return;
											}
								});
								FormBackup.this.dialog.show();
							}
						}
					}
				});

				dlg = form;
				break;

			default:
				// Any other id produces no dialog.
				dlg = null;
				break;
		}

		return dlg;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.backup_menu, menu);
	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.opt_backup_preferences:
			// Opens the backup settings whose values displaystatus and BackupDatabaseTask read.
			Intent myIntent = new Intent(this, PreferencesEditBackup.class);
			startActivity(myIntent);
			return true;
			
		case android.R.id.home:
			// The action-bar home button simply closes this screen.
			this.finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Copies the live database file to xperttimer/xperttimer.db on external storage, overwriting
	 * the previous backup, then shares it, offers e-mail or zips it, depending on settings; result
	 * true means the copy completed.
	 */
	public class BackupDatabaseTask extends AsyncTask<String, String, Boolean> {
		private final ProgressDialog progressDialog = new ProgressDialog(FormBackup.this);
		String	backupPath = "", errorMessage="";
		// Read by BackupEmailClickListener, which gets only this task.
		final FormBackup formBackup = FormBackup.this;
	
		public BackupDatabaseTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage(getString(R.string.txtBackingUpDatabase));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Closed on the UI thread before the copy starts, so nothing writes to the file during
			// the transfer; onPostExecute reopens it whatever the outcome.
			SqlHelper.database.close();
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			Boolean		result=true;
			
			// The app's own database path.
			File dbFile = getDatabasePath("xperttimer.db");
			
			File exportDir = new File(Environment.getExternalStorageDirectory(), DB_FILENAME);
			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}
			File file = new File(exportDir, dbFile.getName());
			// Kept in a field so onPostExecute can show it and later swap it for the zip path.
			backupPath = file.getAbsolutePath();

			
			try {
				file.createNewFile();
				FileChannel src = new FileInputStream(dbFile).getChannel();
				FileChannel dst = new FileOutputStream(file).getChannel();
				try {
					// The whole file is copied in one transferTo call, starting at offset 0 and
					// running for the source size.
					src.transferTo(0, src.size(), dst);
				} finally {
					if (src != null)
						src.close();
					if (dst != null)
						dst.close();
				}
			} catch (IOException e) {
				e.getMessage();
				// Falls back to "IOException" so the error dialog never shows "null" as the
				// reason.
				errorMessage = e.getMessage();
				if (errorMessage==null)
					errorMessage = "IOException";
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (success) {
				XTFuncs.XTShowToast(FormBackup.this,
						getString(R.string.txtBackupSuccessfull) + "\n" + backupPath,
						XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_OK);
			} else {
				new AlertDialog.Builder(progressDialog.getContext())
				.setTitle(getString(R.string.txtTitleError))
				.setMessage(getString(R.string.txtBackupFailed) + ": " + errorMessage)
				.setPositiveButton(getString(R.string.txtClose),
						new BackupConfirmListener(this)).show();
			}
			
			// Reopened before displaystatus and the share steps, and stored in the static field so
			// other code uses the new handle.
			SqlHelper.database = app.getDataHelper().OpenDatabase();
			
			displaystatus();
			
			if (success) {
			
				// Three outcomes: share the backup (zipped first if backup_zipcompress is set),
				// ask whether to send it by e-mail, or just write a zip without asking.
				if (preferences.getBoolean("backup_share", true)) {
					Calendar c = new GregorianCalendar();
					// "HH" is the 24-hour clock, so only two backups in the same minute get the same
					// zip name, and the delete below removes the older file first.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US);

					if (preferences.getBoolean("backup_zipcompress", true)) {
						File zipPath = new File(Environment.getExternalStorageDirectory(), 
								"xperttimer/xperttimerdb_" + dateFormat.format(c.getTime()) + ".zip");
						zipPath.delete();

						ZipUtil zip = new ZipUtil(zipPath.getAbsolutePath(), new String[]{backupPath});
						if (zip.zip()) {
							// Only a successful zip switches the shared file to the archive;
							// otherwise the plain .db copy is shared.
							backupPath = zipPath.getAbsolutePath();
						}
					}

					File file = new File(backupPath);

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("application/*");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// The recipient comes from backup_emailrecipient; an empty default leaves the
					// address for the user to fill in.
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {preferences.getString("backup_emailrecipient", "")});
					intent
							.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									 getString(R.string.txtBackupEmailTitle) + " "
											+ XTFuncs.shortDateFormat.format(c.getTime()));
					try {
						// FileProvider only grants a URI when this authority matches a provider
						// declared for the app and the file lies under its configured paths;
						// otherwise getUriForFile throws, and the catch below ends sharing
						// silently.
						intent.putExtra(Intent.EXTRA_STREAM,
								FileProvider.getUriForFile(FormBackup.this, "de.pelralia.xtdroidtrial.provider", file));
						// Checking resolveActivity avoids opening a chooser when no app can handle
						// the send; a toast is shown instead.
						if(intent.resolveActivity(getPackageManager()) != null) {
							startActivity(Intent.createChooser(intent, getString(R.string.txtShareVia)));
						} else {
							Toast.makeText(FormBackup.this, R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.getLocalizedMessage();
					}
				} else {
					// When backup_sendemail is set, the user chooses in a dialog, and the
					// listeners get this task so they can reach backupPath.
					if(preferences.getBoolean("backup_sendemail", true)) {
						AlertDialog dialog = new AlertDialog.Builder(FormBackup.this).create();
						dialog.setTitle(getString(R.string.txtBackupSendByEmail));
						dialog.setMessage(getString(R.string.msgBackupSendByEmail));
						dialog.setIcon(android.R.drawable.ic_menu_send);

						dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes),
								new BackupEmailClickListener(this));

						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo),
								new BackupCancelClickListener(this));

						dialog.show();
					} else {
						Calendar c = new GregorianCalendar();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US);

						File zipPath = new File(Environment.getExternalStorageDirectory(),
								"xperttimer/xperttimerdb_" + dateFormat.format(c.getTime()) + ".zip");
						zipPath.delete();

						ZipUtil zip = new ZipUtil(zipPath.getAbsolutePath(), new String[]{backupPath});
						// The zip result is ignored here; the .db backup stays in place either
						// way.
						zip.zip();
					}
				}
			}
		}
	}

	/**
	 * Replaces the live database file with a backup: an empty parameter means the default backup
	 * file, any other value is a path to a .db or .zip file; the database is closed before and
	 * reopened after.
	 */
	class RestoreDatabaseTask extends AsyncTask<String, String, Boolean> {
		private final ProgressDialog progressDialog = new ProgressDialog(FormBackup.this);
		String	errorMessage = "";
		String 	sourcePath = "";
	
		public RestoreDatabaseTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.txtImportingDatabase));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Closed before the background copy overwrites the file; onPostExecute reopens it
			// whether or not the restore worked.
			SqlHelper.database.close();
		}
	
		@Override
		protected Boolean doInBackground(String... arg0) {
			Boolean success=false;
			String FilePath = "";
			
			File source;
			File dest = getDatabasePath("xperttimer.db");
			if (!dest.exists()) {
				dest.mkdirs();
			}
			
			File backupPath = new File(Environment.getExternalStorageDirectory(), DB_FILENAME);
			// Exactly one parameter is expected; both callers pass one.
			sourcePath = arg0[0];
			try {
				String fileExt = XTFuncs.getFileExtension(sourcePath);

				if ("zip".equalsIgnoreCase(fileExt)) {
					FilePath = sourcePath;
					// A .zip source is unpacked to the same path ending in .db, for example
					// backup.zip becomes backup.db, and that file is copied; any existing file of
					// that name is overwritten and then removed by the finally block.
					int dotPos = FilePath.lastIndexOf('.');
					if (dotPos>0 && dotPos<(FilePath.length()-1)) {
						FilePath = FilePath.substring(0, dotPos+1) + "db";
					}
					ZipUtil.unzipSingleFile(sourcePath, FilePath);
					sourcePath = FilePath;
				}
	
				// An empty path selects xperttimer/xperttimer.db under external storage, named
				// after dest.
				if (sourcePath.equals("")) 
					source = new File(backupPath, dest.getName());
				else
					source = new File(sourcePath);
	
				try {
					// success becomes true only after the full copy; any IOException leaves it
					// false and records the message.
					dest.createNewFile();
					copyFile(source,dest);
					success = true;
				} catch (IOException e) {
					e.getMessage();
					errorMessage = e.getMessage();
					if (errorMessage==null)
						errorMessage = "IOException";
					success = false;
				}
			} finally {
				// Delete the file unpacked from the zip archive, if any
				File tempFile = new File(FilePath);
				if (tempFile.exists())
					tempFile.delete();
			}
			return success; 
		}
	
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (success) {
				XTFuncs.XTShowToast(FormBackup.this,
						getString(R.string.txtRestoreSuccessfull),
						XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_OK);
			} else {
				new AlertDialog.Builder(progressDialog.getContext())
				.setTitle(getString(R.string.txtTitleError))
				.setMessage(getString(R.string.txtRestoreFailed) + ": " + errorMessage)
				.setPositiveButton(getString(R.string.txtClose),
						new BackupDialogNoOpClickListener(this)).show();
			}

			// Reopened in every case, but displaystatus is not called after a restore.
			SqlHelper.database = app.getDataHelper().OpenDatabase();
		}
	
		/**
		 * Copies the whole source file over dst through file channels, closing both channels even
		 * if the transfer throws.
		 */
		void copyFile(File src, File dst) throws IOException
		{
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
			try
			{
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}
			finally
			{
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}
	}

	/**
	 * Exports the database to XML in the background; the result is null on success or a short
	 * error text. The database stays open during the export, which reads it through the data
	 * helper.
	 */
	class ExportXmlTask extends AsyncTask<String, String, String> {
		private final ProgressDialog progressDialog = new ProgressDialog(FormBackup.this);
	
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.txtExportingToXML));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	
		protected String doInBackground(String... params) {
			XmlExporter	exporter = new XmlExporter(app.getDataHelper().getDb());
			String errorMessage;
		
			try {
				exporter.export(params[0], params[1]);
				errorMessage = null;
			} catch (IOException exc) {
				exc.getMessage();
				errorMessage = "IO error";
			} catch (OutOfMemoryError err) {
				err.getMessage();
				errorMessage = "Out of Memory";
			}

			return errorMessage;
		}
	
		@Override
		protected void onPostExecute(String errorMessage) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (errorMessage == null) {
				XTFuncs.XTShowToast(FormBackup.this, getString(R.string.txtExportSuccessfull), XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_OK);
			} else {
				// The progress dialog's context is this activity, so the error dialog opens on the
				// same screen.
				new AlertDialog.Builder(progressDialog.getContext())
				.setTitle(getString(R.string.txtTitleError))
				.setMessage(getString(R.string.txtExportFailed) + " - " + errorMessage)
				.setPositiveButton(getString(R.string.txtClose),
						new BackupDialogListener(this)).show();
			}
		}
	}

	/**
	 * Uploads the live database file to the Dropbox root as xperttimer_yyyy-MM-dd-HHmm.db, using
	 * the same 24-hour clock as the local zip names.
	 */
	class DropboxUploadTask extends AsyncTask<String, String, Boolean> {
		private final ProgressDialog progressDialog = new ProgressDialog(FormBackup.this);
		String remoteName = "";
		String errorMessage = "";

		public DropboxUploadTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage(getString(R.string.txtBackingUpDatabase));
			// Unlike the other tasks, this one also blocks the back key, so the dialog stays up
			// for the whole upload.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			SqlHelper.database.close();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean uploadSuccess = false;
			File dbFile = getDatabasePath("xperttimer.db");
			String dropBoxFilePath = "";

			try {
				FileInputStream inputStream = new FileInputStream(dbFile);

				Calendar c = new GregorianCalendar();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US);
				dropBoxFilePath = "xperttimer";
				// For example, an upload at 09:30 is named xperttimer_…-0930.db and stored at the
				// Dropbox root.
				dropBoxFilePath += "_" + dateFormat.format(c.getTime());
				dropBoxFilePath += ".db";
				remoteName = dropBoxFilePath;
				// putFile gets the file's current length; the revision Dropbox assigns is only
				// logged.
				Log.i("Xpert-Timer", "The uploaded file's rev is: "
						+ dropboxClient.putFile("/" + dropBoxFilePath, inputStream, dbFile.length(), null, null).rev);
				uploadSuccess = true;
			} catch (Exception e) {
				e.getMessage();
				errorMessage = e.getMessage();
				uploadSuccess = false;
			}

			return uploadSuccess;
		}

		@Override
		protected void onPostExecute(Boolean uploadSuccess) {
			super.onPostExecute(uploadSuccess);

			try {
				// Dismissing can throw if the activity's window is gone; that is ignored so the
				// result is still reported.
				try {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch(Exception exc) {
				}
				if (uploadSuccess) {
					XTFuncs.XTShowToast(FormBackup.this,
							getString(R.string.txtBackupSuccessfull) + "\n" + remoteName,
							XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_OK);
				} else {
					new AlertDialog.Builder(
							progressDialog.getContext())
							.setTitle(getString(R.string.txtTitleError))
							.setMessage(
									getString(R.string.txtBackupFailed) + ": "
											+ errorMessage)
							.setPositiveButton(
									getString(R.string.txtClose),
									new BackupRestoreCancelClickListener(this))
							.show();
				}
			} finally {
				// Reopened in the finally block, so the database comes back even if showing the
				// result throws.
				SqlHelper.database = app.getDataHelper().OpenDatabase();
			}

			// Refreshes the restore button after the upload, as the local backup does.
			displaystatus();
		}
	}
}
