/*
 * Builds the sync settings screen from the sync and connection layouts. It matches the entries to
 * the stored values and to system sync modes that are read once in onCreate. onResume fills the
 * connection summaries. It then enables, disables or forces each get and send checkbox by data
 * type, based on those modes, the user's rights and the send checks in XTFuncs. While the screen
 * is in the foreground, onSharedPreferenceChanged keeps the connection summaries current and
 * reports each change to the backup helper. Every key looked up in onCreate must exist with the
 * cast type, since onResume uses each field without a null check.
 */
package de.pelralia.xtdroid.preferences;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.SystemSettings;
import de.pelralia.xtdroidtrial.R;

public class PreferencesEditSync extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	private EditTextPreference webServerUrlPreference;
	private EditTextPreference webServerPortPreference;
	private EditTextPreference webServerLoginNamePreference;
	private EditTextPreference webServerPasswordPreference;
	private EditTextPreference timeoutPreference;
	private CheckBoxPreference sendPdfReportsPreference;
	private CheckBoxPreference getClientsWithProjectsPreference;
	private CheckBoxPreference getClientsPreference;
	private CheckBoxPreference getProjectsPreference;
	private CheckBoxPreference getTodosPreference;
	private CheckBoxPreference getTimestampsPreference;
	private CheckBoxPreference sendClientsPreference;
	private CheckBoxPreference sendProjectsPreference;
	private CheckBoxPreference sendTodosPreference;
	private CheckBoxPreference sendTimestampsPreference;

	private ListPreference webServerEncodingPreference;
	/**
	 * Holds the system sync modes per data type; they are read once, so later onResume calls use
	 * the values from creation time.
	 */
	private SystemSettings syncSettings = new SystemSettings();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencessync);
		addPreferencesFromResource(R.xml.preferencessyncconnection);

		// Must run before onResume, which reads the modes to decide which checkboxes the user may
		// change.
		syncSettings.read();

		// Each cast fails with a ClassCastException if the layouts give a different preference
		// type for the key.
		webServerUrlPreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_webserver_url");
		webServerPortPreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_webserver_port");
		webServerLoginNamePreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_webserver_loginname");
		webServerPasswordPreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_webserver_password");
		timeoutPreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_timeout");
		sendPdfReportsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_send_pdfreports");
		getClientsWithProjectsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_get_clients_with_projects");
		getClientsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_get_clients");
		getProjectsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_get_projects");
		getTodosPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_get_todos");
		getTimestampsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_get_timestamps");
		sendClientsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_send_clients");
		sendProjectsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_send_projects");
		sendTodosPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_send_todos");
		sendTimestampsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_send_timestamps");

		webServerEncodingPreference = (ListPreference) getPreferenceScreen().findPreference("sync_webserver_encoding");
		// The OK result is set at creation, so the caller receives it on any exit.
		setResult(RESULT_OK, getIntent());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressLint("StringFormatInvalid")
	@Override
	protected void onResume()
	{
		super.onResume();
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();

		// These defaults must match the ones in onSharedPreferenceChanged, or the summary would
		// change after the first edit.
		webServerUrlPreference.setSummary(String.format("%s", sp.getString("sync_webserver_url", "127.0.0.1")));
		webServerPortPreference.setSummary(String.format("%s", sp.getString("sync_webserver_port", "8090")));
		webServerLoginNamePreference.setSummary(String.format("%s (%s)", getString(R.string.txtPrefsSyncServerUsername), sp.getString("sync_webserver_loginname", "admin")));
		// The password is never shown: an empty value gives the txtNone text, anything else five
		// asterisks, and a missing key counts as set because its default is not empty.
		webServerPasswordPreference.setSummary(String.format("%s (%s)", getString(R.string.txtPrefsSyncServerPassword), sp.getString("sync_webserver_password", "admin").equals("") ? getString(R.string.txtNone) : "*****"));
		// The resource string is the format and the stored timeout, "10" by default, is its
		// argument.
		timeoutPreference.setSummary((String.format(getString(R.string.msgPrefsSyncServerTimeout), sp.getString("sync_timeout", "10"))));

		// Sending PDF reports is offered only when the signature module or photo upload is
		// enabled.
		sendPdfReportsPreference.setEnabled((MyApplication.isSignatureModuleEnabled || MyApplication.isPhotoUploadAllowed));
		getClientsWithProjectsPreference.setEnabled(XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll));
		// a sync mode of 0 leaves the choice to the user, any other mode is fixed by the system settings
		sendClientsPreference.setEnabled(syncSettings.syncClients == 0);
		sendProjectsPreference.setEnabled(syncSettings.syncProjects == 0);
		sendTodosPreference.setEnabled(syncSettings.syncTodos == 0);
		sendTimestampsPreference.setEnabled(syncSettings.syncTimes == 0);
		getClientsPreference.setEnabled(syncSettings.syncClients == 0);
		getProjectsPreference.setEnabled(syncSettings.syncProjects == 0);
		getTodosPreference.setEnabled(syncSettings.syncTodos == 0);
		getTimestampsPreference.setEnabled(syncSettings.syncTimes == 0);

		// A fixed mode forces both boxes of a type: mode 2 ticks get and send, and any other
		// nonzero mode, such as 1, clears both.
		if (syncSettings.syncClients != 0)
		{
			getClientsPreference.setChecked(syncSettings.syncClients == 2);
			sendClientsPreference.setChecked(syncSettings.syncClients == 2);
		}
		if (syncSettings.syncProjects != 0)
		{
			getProjectsPreference.setChecked(syncSettings.syncProjects == 2);
			sendProjectsPreference.setChecked(syncSettings.syncProjects == 2);
		}
		if (syncSettings.syncTodos != 0)
		{
			getTodosPreference.setChecked(syncSettings.syncTodos == 2);
			sendTodosPreference.setChecked(syncSettings.syncTodos == 2);
		}
		if (syncSettings.syncTimes != 0)
		{
			getTimestampsPreference.setChecked(syncSettings.syncTimes == 2);
			sendTimestampsPreference.setChecked(syncSettings.syncTimes == 2);
		}

		// These checks come after the mode block, so they win: with syncClients 2 and
		// XTSyncCanSendClients false, the get box ends ticked and disabled and the send box
		// unticked and disabled.
		if (!XTFuncs.XTSyncCanSendClients())
		{
			sendClientsPreference.setEnabled(false);
			sendClientsPreference.setChecked(false);
		}
		if (!XTFuncs.XTSyncCanSendProjects())
		{
			sendProjectsPreference.setEnabled(false);
			sendProjectsPreference.setChecked(false);
		}
		if (!XTFuncs.XTSyncCanSendTodos())
		{
			sendTodosPreference.setEnabled(false);
			sendTodosPreference.setChecked(false);
		}
		if (!XTFuncs.XTSyncCanSendTimes())
		{
			sendTimestampsPreference.setEnabled(false);
			sendTimestampsPreference.setChecked(false);
		}

		// With "%s" as summary, a ListPreference shows its currently selected entry, so the
		// encoding summary needs no update on change.
		webServerEncodingPreference.setSummary("%s");

		// The listener is added only after the checkbox states are forced, so those changes cause
		// no callback.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressLint("StringFormatInvalid")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only the connection keys update a summary; the checkbox keys go straight to the backup
		// report.
		if (key.equals("sync_webserver_url"))
		{
			webServerUrlPreference.setSummary(String.format("%s", sharedPreferences.getString(key, "127.0.0.1")));
		}
		if (key.equals("sync_webserver_port"))
		{
			webServerPortPreference.setSummary(String.format("%s", sharedPreferences.getString(key, "8090")));
		}
		if (key.equals("sync_webserver_loginname"))
		{
			webServerLoginNamePreference.setSummary(String.format("%s (%s)", getString(R.string.txtPrefsSyncServerUsername), sharedPreferences.getString(key, "admin")));
		}
		if (key.equals("sync_webserver_password"))
		{
			// Masks the password the same way as onResume, so an empty value shows txtNone and any
			// other value asterisks.
			webServerPasswordPreference.setSummary(String.format("%s (%s)", getString(R.string.txtPrefsSyncServerPassword), sharedPreferences.getString(key, "admin").equals("") ? getString(R.string.txtNone) : "*****"));
		}
		if (key.equals("sync_timeout"))
		{ 
			timeoutPreference.setSummary((String.format(getString(R.string.msgPrefsSyncServerTimeout), sharedPreferences.getString(key, "10"))));
		}
		// Runs for every key, including the checkbox keys.
		XTFuncs.BackupManagerDataChanged(this);
	}
}
