package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditClientEdit;
import de.pelralia.xtdroid.utils.Client;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Shows one client. The record is read off the UI thread by ClientViewLoaderThread on every
 * resume and drawn when messageHandler gets its message. Fields are shown or hidden by the same
 * preferences as in the client form.
 */
public class FormClientView extends Activity {

	private static SharedPreferences prefs = null;
	/**
	 * Per instance like the project number of FormProjectView: each view keeps the client of its
	 * own client_nr extra.
	 */
	private String clientNr = "";

	private ProgressBar progressBar = null;
	private final Client clientData = new Client();

	/**
	 * Draws the record that readrecord has read.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(final Message message) {
			displayrecord();

			progressBar.setVisibility(View.GONE);
		}
	};

	public void readrecord() {
		clientData.read(clientNr);
	}

	public void displayrecord() {
		final DateFormat dateFormatShort = XTFuncs.XTGetDateFormatSave(this);

		final TextView header = findViewById(R.id.lbHeader);
		final TextView headersub = findViewById(R.id.lbHeaderSub);
		final TextView clientId = findViewById(R.id.lbClientId);
		final TextView active = findViewById(R.id.lbActive);
		final TextView phone = findViewById(R.id.lbPhone);
		final TextView email = findViewById(R.id.lbEmail);
		final TextView address = findViewById(R.id.lbAddress);
		final TextView contactName = findViewById(R.id.lbContactname);
		final TextView comment = findViewById(R.id.lbComment);
		final TextView phoneProject = findViewById(R.id.lbPhoneProject);
		final TextView dateCreated = findViewById(R.id.lbDateCreated);

		final TextView[] userdefValues = {findViewById(R.id.lbUserdef1), findViewById(R.id.lbUserdef2),
				findViewById(R.id.lbUserdef3), findViewById(R.id.lbUserdef4), findViewById(R.id.lbUserdef5)};
		final TextView[] userdefLabels = {findViewById(R.id.lbUserdef1Label), findViewById(R.id.lbUserdef2Label),
				findViewById(R.id.lbUserdef3Label), findViewById(R.id.lbUserdef4Label), findViewById(R.id.lbUserdef5Label)};
		final RelativeLayout[] userdefPanels = {findViewById(R.id.paUserdef1), findViewById(R.id.paUserdef2),
				findViewById(R.id.paUserdef3), findViewById(R.id.paUserdef4), findViewById(R.id.paUserdef5)};
		final String[] userdefTexts = {clientData.userDefined1, clientData.userDefined2, clientData.userDefined3,
				clientData.userDefined4, clientData.userDefined5};

		header.setText(getString(R.string.txtClient));
		headersub.setText(clientData.clientName);
		clientId.setText(String.format(Locale.getDefault(), "%d", clientData.clientId));
		active.setText(clientData.active ? getString(R.string.txtActive) : getString(R.string.txtInactive));
		active.setTextColor(clientData.active ? getResources().getColor(R.color.black) : getResources().getColor(R.color.darkred));
		phone.setText(PhoneNumberUtils.formatNumber(clientData.phone));
		email.setText(clientData.email);
		address.setText(clientData.address);
		contactName.setText(clientData.contactName);
		comment.setText(clientData.comment);
		phoneProject.setText(XTFuncs.XTCheckGuidEmpty(clientData.phoneProjectNr) ? "" : XTFuncs.XTGetProjectname(clientData.phoneProjectNr, true));
		dateCreated.setText(dateFormatShort.format(clientData.dateCreated.getTime()));

		// User fields appear only for sync users who have not switched them off, and fields whose
		// label starts with "_" stay hidden.
		final boolean showuserfields = XTFuncs.XTIsSyncUser() && prefs.getBoolean("showuserfields", true);
		boolean anyUserdef = false;
		for (int i = 0; i < 5; i++) {
			userdefValues[i].setText(userdefTexts[i]);
			userdefLabels[i].setText(XTFuncs.XTGetUserdefFieldnameClients(i + 1));
			final boolean show = showuserfields && !userdefLabels[i].getText().toString().startsWith("_");
			userdefPanels[i].setVisibility(show ? View.VISIBLE : View.GONE);
			anyUserdef = anyUserdef || show;
		}
		findViewById(R.id.sepUserdefs).setVisibility(anyUserdef ? View.VISIBLE : View.GONE);

		findViewById(R.id.paPhone).setVisibility(prefs.getBoolean("showclientphone", true) && !phone.getText().toString().equals("") ? View.VISIBLE : View.GONE);
		findViewById(R.id.paEmail).setVisibility(prefs.getBoolean("showclientemail", true) && !email.getText().toString().equals("") ? View.VISIBLE : View.GONE);
		findViewById(R.id.paAddress).setVisibility(prefs.getBoolean("showclientaddress", true) && !address.getText().toString().equals("") ? View.VISIBLE : View.GONE);
		findViewById(R.id.paContactname).setVisibility(prefs.getBoolean("showclientcontactname", true) && !contactName.getText().toString().equals("") ? View.VISIBLE : View.GONE);
		findViewById(R.id.paComment).setVisibility(prefs.getBoolean("showclientcomment", true) && !comment.getText().toString().equals("") ? View.VISIBLE : View.GONE);
		// The phone project row shows only with call detection, as in the client form.
		findViewById(R.id.paPhoneProject).setVisibility(MyApplication.hasPhoneCallSupport && prefs.getBoolean("usecalldetection", false)
				&& !phoneProject.getText().toString().equals("") ? View.VISIBLE : View.GONE);

		MyApplication.refreshActionbar(this);
	}

	public void onClickClientEdit(final View v) {
		XTFuncs.XTVibrateOnClick();
		XTFuncs.XTShowFormClientEdit(v, clientNr);
	}

	public void onClickProjectList(final View v) {
		XTFuncs.XTVibrateOnClick();
		XTFuncs.XTShowFormProjectList(v, clientNr, "");
	}

	public void onClickCall(final View v) {
		XTFuncs.XTVibrateOnClick();
		callClient();
	}

	/**
	 * Opens the dialer with the client's phone number, as the client list does.
	 */
	private void callClient() {
		try {
			final Intent callIntent = new Intent(Intent.ACTION_VIEW);
			callIntent.setData(Uri.parse("tel:" + clientData.phone));
			if (callIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(callIntent);
			} else {
				Toast.makeText(this, R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
			}
		} catch (ActivityNotFoundException e) {
			e.getMessage();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientview);
		MyApplication.manageActionbar(this, true);
		prefs = PreferencesEdit.getXTPreferences(this);
		progressBar = findViewById(R.id.ProgressBar);
		findViewById(R.id.paHeader).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickClientEdit(v);
			}
		});
		final Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("client_nr")) {
			clientNr = extras.getString("client_nr");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		XTFuncs.setActivityOrientationSubforms(this);

		// The bar stays visible until messageHandler has drawn the record.
		progressBar.setVisibility(View.VISIBLE);

		new ClientViewLoaderThread(this).start();

		// leave the form when the application requests it
		if (MyApplication.first_run) {
			finish();
		}
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MyApplication.first_run = true;
			finish();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.clientview_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		menu.findItem(R.id.opt_clientview_edit).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightClientsEdit));
		menu.findItem(R.id.opt_clientview_call).setVisible(!clientData.phone.equals(""));
		return true;
	}

	@Override
	public boolean onMenuOpened(final int featureId, final Menu menu) {
		XTFuncs.ShowIconsInMenu(featureId, menu);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final GregorianCalendar now = new GregorianCalendar();

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.opt_clientview_edit:
				XTFuncs.XTShowFormClientEdit(this, clientNr);
				return true;

			case R.id.opt_clientview_projects:
				XTFuncs.XTShowFormProjectList(this, clientNr, "");
				return true;

			case R.id.opt_clientview_call:
				callClient();
				return true;

			case R.id.opt_clientview_timestamplist:
				XTFuncs.XTShowFormReportTimestamps(this, "", clientNr, "", now, now, XTFuncs.XTDateRangeMode.WEEK, "");
				return true;

			case R.id.opt_clientview_reportweek:
				XTFuncs.XTShowFormReportWeek(this, "", clientNr, 0, 0);
				return true;

			case R.id.opt_clientview_reportmonth:
				XTFuncs.XTShowFormReportMonth(this, "", clientNr, 0, 0);
				return true;

			case R.id.opt_clientview_reportyear:
				XTFuncs.XTShowFormReportYear(this, "", clientNr, 0);
				return true;

			case R.id.opt_clientview_preferences:
				startActivityForResult(new Intent(this, PreferencesEditClientEdit.class), 6);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
