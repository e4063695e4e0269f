/*
 * Process-wide application object that, on creation, detects the build variant and device
 * capabilities (telephony with permissions, camera, NFC), sets module flags, opens the database
 * and publishes its handle to static helpers, then loads preferences into static fields other code
 * reads. Static helpers copy a layout's own header views into the action bar. NFC support has two
 * parts: foreground dispatch, enabled or disabled only when capability, module flag and preference
 * allow, and a write mode in which a dialog asks for a tag, a background task writes an NDEF text
 * record, and on completion write mode ends and a toast names the task or project. The static
 * fields and preferences are only valid after onCreate has run.
 */
package de.pelralia.xtdroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pelralia.xtdroid.database.DatabaseAccess;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.RestClient;
import de.pelralia.xtdroid.utils.SystemSettings;
import de.pelralia.xtdroidtrial.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MyApplication extends Application
{
	/**
	 * Created in initializeInstance; its getDb() handle is also copied into SqlHelper.database, so
	 * both refer to the same database.
	 */
	private DatabaseAccess dataHelper;
	/**
	 * Returns the object stored by onCreate; null before onCreate has run.
	 */
	public static MyApplication getInstance()
	{
		return instance;
	}
	private static MyApplication instance;
	public static final Calendar trialStartDate = new GregorianCalendar(2021, 5, 1);
	public static final Calendar trialEndDate = new GregorianCalendar(2022, 5, 1);
	/**
	 * Both are recomputed from the package name in initializeInstance; these initializers only
	 * hold until then.
	 */
	public static boolean isTestBuild = false;
	public static boolean isTrialBuild = true;
	public static int maxLimit = 50;
	public static int GRACE_PERIOD_DAYS = 30;
	public static String userName = "";
	public static String userKey = "";
	public static String l_status = "";
	public static boolean hasRestrictedRights = false;
	public static boolean isTrialInstalled = false;
	public static boolean isSyncEnabled = false;
	public static boolean isDebugMode = false;
	public static boolean isOfflineMode = false;
	public static long grace_period_millis = 0;
	public static boolean isReportingEnabled = false;
	public static boolean isCallDetectionEnabled = false;
	public static boolean isPhotoUploadEnabled = false;
	public static boolean isPdfReportingEnabled = false;
	public static boolean isSignatureModuleEnabled = false;
	public static boolean isCallDetectionAllowed = false;
	public static boolean isPhotoUploadAllowed = false;
	public static boolean isNfcAllowed = false;
	public static String pdfReportingData = "";
	public static String pdfReportingTitle = "PDF-Reporting Module";
	public static String signatureModuleData = "";
	public static String signatureModuleTitle = "Signature Module";
	public static String callDetectionData = "";
	public static String callDetectionTitle = "Call Detection";
	public static String photoUploadData = "";
	public static String photoUploadTitle = "Photo Upload";
	public static String nfcModuleData = "";
	public static String nfcModuleTitle = "NFC module";
	public static boolean trialExpired = false;
	public static Date lastSyncDate = new Date(0);
	public static SystemSettings systemSettings = new SystemSettings();
	public static boolean isSyncRunning = false;
	public static boolean activateLastUsedPage = false;
	/**
	 * Set by NfcSwitchWriteModeOn and cleared by NfcSwitchWriteModeOff and by the dialog's cancel
	 * and dismiss listeners; NfcGetWriteMode reports it.
	 */
	private boolean writeModeActive = false;
	/**
	 * Text that NfcWriterTask writes to the tag and later reads again in onPostExecute to build
	 * the toast.
	 */
	public String pendingNfcText = "";
	/**
	 * One write dialog is tracked at a time; the dismiss listener clears this only while it still
	 * points at the dismissed dialog.
	 */
	public static AlertDialog nfcWriteDialog = null;
	public static boolean hasPhoneCallSupport = false;
	public static boolean hasCameraSupport = false;
	public static boolean hasNfcSupport = false;
	public static long last_start_time = 0;
	public static long last_stop_time = 0;
	public static boolean first_run = false;
	/**
	 * Null until initializeInstance runs; LVLGetGracePeriod and the NFC dispatch methods
	 * dereference it.
	 */
	public static SharedPreferences sharedPreferences = null;
	public static Location last_location;
	protected void initializeInstance()
	{
		isTestBuild = "de.pelralia.xtdroidtest".equals(getPackageName());
		isTrialBuild = "de.pelralia.xtdroidtrial".equals(getPackageName());
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Call support needs a telephony radio and both call-related permissions; a missing
		// TelephonyManager counts as no support.
		hasPhoneCallSupport = tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE &&
						(checkCallingOrSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED &&
										checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
		hasCameraSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// hasNfcSupport stays false unless the NFC feature is declared and a default adapter is
		// returned.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
			android.nfc.NfcAdapter adapter = manager != null ? manager.getDefaultAdapter() : null;
			hasNfcSupport = (adapter != null);
		}
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		pdfReportingTitle = getString(R.string.txtPDFReporting);
		signatureModuleTitle = getString(R.string.txtSignatureModule);
		callDetectionTitle = getString(R.string.txtCallDetection);
		photoUploadTitle = getString(R.string.txtPhotoUpload);
		nfcModuleTitle = getString(R.string.txtNfc);
		// These five flags follow isTrialBuild, so outside a trial build all stay false here; call
		// detection and NFC additionally need the capability detected above.
		isPdfReportingEnabled = isTrialBuild;
		isSignatureModuleEnabled = isTrialBuild;
		isCallDetectionAllowed = isTrialBuild && hasPhoneCallSupport;
		isPhotoUploadAllowed = isTrialBuild;
		isNfcAllowed = isTrialBuild && hasNfcSupport;
		// Must come before the SQL calls below, which go through the handle copied from it.
		dataHelper = new DatabaseAccess(this);
		// The static helpers and the call receivers use this handle, also when no screen runs.
		SqlHelper.database = dataHelper.getDb();
		// The user activated for sync (SyncActivationListener) stays the current user after a restart.
		XTFuncs.emptyGuid = SqlHelper.OpenSqlGetFieldValue("select user_nr from system where user_nr is not null", "11111111-1111-1111-1111-111111111111");
		// The task lists join todocategory; OpenDatabase fills it the same way.
		DatabaseAccess.XTUpdateTodocategories(SqlHelper.database, this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sharedPreferences = PreferencesEdit.getXTPreferences(this);
		hasRestrictedRights = sharedPreferences.getBoolean("hasrestrictedrights", false);
		// The call receivers read it also when no screen has run (FormMain refreshes it).
		userName = sharedPreferences.getString("username", "");
		isTrialInstalled = false;
		// getPackageInfo throws NameNotFoundException when the package is absent, which leaves the
		// flag false.
		try {
			isTrialInstalled = getPackageManager().getPackageInfo("de.pelralia.xtdroidtrial", 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	/**
	 * Returns the stored "lgp" time plus GRACE_PERIOD_DAYS calendar days, e.g. a stored time T
	 * gives T plus 30 days; an unset value (0) returns Date(0) rather than 30 days after the
	 * epoch. Requires sharedPreferences to be loaded.
	 */
	public static Date LVLGetGracePeriod()
	{
		long gracePeriodLong = sharedPreferences.getLong("lgp", 0);
		if (gracePeriodLong == 0) {
			return new Date(0);
		} else {
			Date lastGracePeriod = new Date(gracePeriodLong);
			Calendar c = Calendar.getInstance();
			c.setTime(lastGracePeriod);
			c.add(Calendar.DATE, GRACE_PERIOD_DAYS); // Adding the days of the grace period
			return c.getTime();
		}
	}

	public static String getApplicationKey() {
		String applicationKey = "";
		applicationKey += "YOUR_BASE64_LICENSE_PUBLIC_KEY";
		return applicationKey;
	}

	/**
	 * Looks up FLAG_NEEDS_MENU_KEY by reflection so the code runs where the field is absent;
	 * either lookup error leaves the window unchanged.
	 */
	public static void addLegacyOverflowButton(Window window) {
		// peekDecorView is null until the content view is set, so the flag can only be added
		// afterwards; otherwise this throws.
		if (window.peekDecorView() != null) {
			try {
				window.addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
			} catch (NoSuchFieldException e) {
				// Ignored when the field does not exist
			} catch (IllegalAccessException e)  {
			}
		} else {
			throw new RuntimeException("Must call addLegacyOverflowButton() after setContentView()");
		}
	}
	
	public static ActionBar manageActionbar(Activity thisActivity) {
		return manageActionbar(thisActivity, false);
	}
	
	/**
	 * Copies title, subtitle and icon from the layout's own header views into the action bar, then
	 * hides the in-layout header, button bar and footer so they are not shown twice.
	 */
	public static ActionBar manageActionbar(Activity thisActivity, boolean onlySubToolbar) {
		addLegacyOverflowButton(thisActivity.getWindow());
		ActionBar ab = thisActivity.getActionBar();
		if (thisActivity.findViewById(R.id.lbHeader) != null) thisActivity.setTitle(((TextView) thisActivity.findViewById(R.id.lbHeader)).getText());
		if (ab != null) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			if (thisActivity.findViewById(R.id.lbHeader) != null) ab.setTitle(((TextView) thisActivity.findViewById(R.id.lbHeader)).getText());
			// A missing sub-header view or empty text clears the subtitle instead of leaving a
			// stale one.
			ab.setSubtitle((thisActivity.findViewById(R.id.lbHeaderSub) == null || ((TextView) thisActivity.findViewById(R.id.lbHeaderSub)).getText().equals("")) ? null : ((TextView) thisActivity.findViewById(R.id.lbHeaderSub)).getText());
			if (thisActivity.findViewById(R.id.ivHeaderIcon) != null) ab.setIcon(((ImageView) thisActivity.findViewById(R.id.ivHeaderIcon)).getDrawable());
			// Overrides the icon set on the line above, so a sub-toolbar shows no icon.
			if (onlySubToolbar) ab.setIcon(android.R.color.transparent);
		}
		if (thisActivity.findViewById(R.id.paHeader) != null ) thisActivity.findViewById(R.id.paHeader).setVisibility(RelativeLayout.GONE);
		if (thisActivity.findViewById(R.id.buttonbar) != null ) thisActivity.findViewById(R.id.buttonbar).setVisibility(RelativeLayout.GONE);
		if (thisActivity.findViewById(R.id.paFooter) != null ) thisActivity.findViewById(R.id.paFooter).setVisibility(RelativeLayout.GONE);
		return ab;
	}
	
	/**
	 * Unlike manageActionbar, only re-reads the header texts and neither adds the overflow flag
	 * nor hides panels; a sub-header counts only when it is visible and non-empty.
	 */
	public static ActionBar refreshActionbar(Activity thisActivity) {
		ActionBar ab = thisActivity.getActionBar();
		if (thisActivity.findViewById(R.id.lbHeader) != null) thisActivity.setTitle(((TextView) thisActivity.findViewById(R.id.lbHeader)).getText());
		if (ab != null) {
			if (thisActivity.findViewById(R.id.lbHeader) != null) ab.setTitle(((TextView) thisActivity.findViewById(R.id.lbHeader)).getText());
			ab.setSubtitle(thisActivity.findViewById(R.id.lbHeaderSub) != null && thisActivity.findViewById(R.id.lbHeaderSub).getVisibility() == View.VISIBLE && !((TextView) thisActivity.findViewById(R.id.lbHeaderSub)).getText().equals("") ? ((TextView) thisActivity.findViewById(R.id.lbHeaderSub)).getText() : null);
		}
		return ab;
	}
	

	public static NfcAdapter nfcAdapter = null;
	
	/**
	 * Evaluated once when the class is loaded.
	 */
	public static boolean supportsMaterialApi = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	public static boolean showSnackbar = true;
	
	
	public static AudioManager audioManager = null;

	/**
	 * Stores the text before starting the task, since the task reads it from this object rather
	 * than from its parameters.
	 */
	public void NfcCreateWriterTask(Tag tagFromIntent, String text) {
		this.pendingNfcText = text;
		new NfcWriterTask().execute(tagFromIntent);
	}

	/**
	 * The Nfc data writer class. Writes the text to the tag in a background task.
	 */
	public class NfcWriterTask extends AsyncTask<Tag, Void, Void> {

		/**
		 * Writes the text as an NDEF text record to the tag.
		 */
		private void writeTextRecord(String text, Tag tag) throws IOException, FormatException {
			// The payload follows the NDEF text record layout: one status byte holding the
			// language code length, the code, then the text. For "en" and a 5-byte text the
			// payload is 8 bytes with payload[0] = 2.
			NdefRecord tempNdefRecord = null;
			if (text != null) {
				byte[] textBytes = text.getBytes();
				byte[] languageCodeBytes = "en".getBytes("US-ASCII");
				int languageCodeLength = languageCodeBytes.length;
				byte[] payload = new byte[1 + languageCodeLength + textBytes.length];
				payload[0] = (byte) languageCodeLength;
				System.arraycopy(languageCodeBytes, 0, payload, 1, languageCodeLength);
				System.arraycopy(textBytes, 0, payload, 1 + languageCodeLength, textBytes.length);
				tempNdefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,NdefRecord.RTD_TEXT, new byte[0], payload);
			}
			NdefMessage ndefMessage = new NdefMessage(new NdefRecord[] { tempNdefRecord });
			Ndef ndef = Ndef.get(tag);
			// A tag without NDEF support is recorded as a failure rather than thrown, so
			// onPostExecute shows no toast.
			if (ndef == null) {
				Log.i("Xpert-Timer", "tag writer:doInBackground: ndef = null");
				writeFailed = true;
				return;
			}
			ndef.connect();
			try {
				ndef.writeNdefMessage(ndefMessage);
			} finally {
				ndef.close();
			}
		}

		/**
		 * Set in doInBackground and read in onPostExecute after the background work has finished.
		 */
		private boolean writeFailed = false;
		
		
		@Override
		protected Void doInBackground(Tag... params) {
			// Only the first tag passed to execute is used.
			Tag tag = params[0];
			Log.i("Xpert-Timer", "tag writer:doInBackground: Tag = " + tag);
			Log.i("Xpert-Timer", "tag writer:tag.getId() = " + XTFuncs.byteArrayToHex(tag.getId()));
			// Write errors are recorded here. onPostExecute runs either way.
			try { writeTextRecord(pendingNfcText, tag);
			}
			catch (IOException | FormatException e) { writeFailed = true; }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String savedNfcText = pendingNfcText;
			// Write mode ends and the dialog closes whether or not the write succeeded; only the
			// toast depends on the result.
			NfcSwitchWriteModeOff();
			if (writeFailed) return;
			// Let the user know the tag was written.
			String text = RestClient.CompressGUIDOnlyBrackets(savedNfcText);
			String textToWrite = "";
			// A leading "T " marks a task; anything else is treated as a project, with an optional
			// "P " prefix removed.
			if (text.startsWith("T ")) {
				text = text.replaceFirst("T ","");
				// Single quotes are doubled to fit the SQL string literal. Any exception in this
				// branch leaves textToWrite empty, so no toast appears.
				try {text = SqlHelper.OpenSqlGetFieldValue(String.format("select todo_nr from todo where todo_nr = '%s'  and storniert is null", text.replace("'", "''")), "");
					text = XTFuncs.XTGetTodoSubjectFull(text, true, false);
					textToWrite = String.format(getString(R.string.txtNfcTaskWritten), text);
				} catch (Exception e) {}
			} else {
				if (text.startsWith("P ")) text = text.replaceFirst("P ","");
				// Only projects that are not cancelled
				text = SqlHelper.OpenSqlGetFieldValue(String.format("select project_nr from projects where project_nr = '%s'  and storniert is null", text.replace("'", "''")), "");
				text = XTFuncs.XTGetFullprojectname(text, true, true, true);
				textToWrite = String.format(getString(R.string.txtNfcProjectWritten), text);
			}
			// An empty message means the task branch failed, so nothing is shown.
			if (!textToWrite.equals("")) {
				XTFuncs.XTShowToast(getBaseContext(), textToWrite, XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_LONG);
			}
		}
	}
	
	public boolean NfcGetWriteMode()
	{
		return writeModeActive;
	}

	
	/**
	 * Does nothing unless the device has NFC, the module is allowed, the usenfc preference is on
	 * and an adapter exists.
	 */
	public void NfcSetupForegroundDispatch(Activity activity) {
		if (!hasNfcSupport) return;
		if (!isNfcAllowed) return;
	   if (!sharedPreferences.getBoolean("usenfc", false)) return;
		Log.i("Xpert-Timer", "NfcSetupForegroundDispatch: " + activity.getLocalClassName());
		if (nfcAdapter == null) return;
		// FLAG_ACTIVITY_SINGLE_TOP delivers the tag intent to the running activity instead of
		// starting a new instance.
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		ndef.addCategory(Intent.CATEGORY_DEFAULT);
		try {ndef.addDataType("*/*");}
		catch (IntentFilter.MalformedMimeTypeException e) {throw new RuntimeException("Check your mime type.");}
		// Matches NDEF tags of any MIME type plus any discovered tag; the tech lists accept Mifare
		// Ultralight or Mifare Classic tags that also expose Ndef and NfcA.
		IntentFilter[] intentFilters = new IntentFilter[] {ndef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};
		String[][] techListsArray = new String[][]{new String[]{MifareUltralight.class.getName(), Ndef.class.getName(), NfcA.class.getName()},new String[]{MifareClassic.class.getName(), Ndef.class.getName(), NfcA.class.getName()}};
		nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techListsArray);
	}
	
	/**
	 * Uses the same guards as NfcSetupForegroundDispatch, so dispatch is only disabled where it
	 * could have been enabled.
	 */
	public void NfcStopForegroundDispatch(Activity activity) {
		if (!hasNfcSupport) return;
		if (!isNfcAllowed) return;
	   if (!sharedPreferences.getBoolean("usenfc", false)) return;
		if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(activity);
		activity.getLocalClassName();
	}
	
	/**
	 * Clears the flag and closes the tracked dialog; nulling the reference makes a repeated call
	 * do nothing further.
	 */
	public void NfcSwitchWriteModeOff() {
		writeModeActive = false;
		new StringBuilder("tag NfcSwitchWriteModeOff(): ").append(nfcWriteDialog).toString();
		if (nfcWriteDialog != null) {
			nfcWriteDialog.cancel();
			nfcWriteDialog = null;
		}
	}
	
	/**
	 * Enables tag write mode and shows a dialog asking the user to touch a tag.
	 */
	@SuppressLint("NewApi")
	public void NfcSwitchWriteModeOn(Activity activity) {
		writeModeActive = true;
		// The negative button needs no handler because AlertDialog buttons dismiss the dialog,
		// which fires the dismiss listener below.
		nfcWriteDialog = new AlertDialog.Builder(activity).setTitle(getString(R.string.txtNfcTouchTag)).setMessage(getString(R.string.txtNfcTouchTagMessage))
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								writeModeActive = false;
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.txtCancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						}).create();
		// Set after create so it covers every way the dialog closes; the identity check keeps a
		// newer dialog's reference if an older one is dismissed late.
		nfcWriteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				writeModeActive = false;
				if (nfcWriteDialog == dialog) nfcWriteDialog = null;
			}
		});
		nfcWriteDialog.show();
	}
	
	public DatabaseAccess getDataHelper()
	{
		return dataHelper;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned before initializeInstance so getInstance already works for code reached during
		// initialization.
		instance = this;
		this.initializeInstance();
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
}
