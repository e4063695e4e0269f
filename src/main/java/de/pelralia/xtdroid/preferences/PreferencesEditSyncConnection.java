/*
 * Shows only the connection part of the sync settings: server address, port, login name, password,
 * timeout and text encoding. onResume writes each entry's summary from the stored values. While
 * the screen is in the foreground, onSharedPreferenceChanged rewrites the matching summary and
 * reports each change to the backup helper; the listener is added in onResume and removed in
 * onPause. The summary formats and defaults are the same as in the sync settings screen, which
 * loads this layout too.
 */
package de.pelralia.xtdroid.preferences;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

public class PreferencesEditSyncConnection extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	private EditTextPreference webServerUrlPreference;
	private EditTextPreference webServerPortPreference;
	private EditTextPreference webServerLoginNamePreference;
	private EditTextPreference webServerPasswordPreference;
	private EditTextPreference timeoutPreference;
	private ListPreference webServerEncodingPreference;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencessyncconnection);

		// Each key must exist in the layout with the cast type, since onResume uses every field
		// without a null check.
		webServerUrlPreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_webserver_url");
		webServerPortPreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_webserver_port");
		webServerLoginNamePreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_webserver_loginname");
		webServerPasswordPreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_webserver_password");
		timeoutPreference = (EditTextPreference) getPreferenceScreen().findPreference("sync_timeout");
		webServerEncodingPreference = (ListPreference) getPreferenceScreen().findPreference("sync_webserver_encoding");
		// The OK result is set up front, so the caller gets it however the screen is closed.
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

		// These defaults must stay equal to those in onSharedPreferenceChanged, or a summary would
		// shift after the first edit.
		webServerUrlPreference.setSummary(String.format("%s", sp.getString("sync_webserver_url", "127.0.0.1")));
		webServerPortPreference.setSummary(String.format("%s", sp.getString("sync_webserver_port", "8090")));
		webServerLoginNamePreference.setSummary(String.format("%s (%s)", getString(R.string.txtPrefsSyncServerUsername), sp.getString("sync_webserver_loginname", "admin")));
		// The password is never displayed: an empty value shows the txtNone text and any other
		// value five asterisks, and a missing key counts as set because of its non-empty default.
		webServerPasswordPreference.setSummary(String.format("%s (%s)", getString(R.string.txtPrefsSyncServerPassword), sp.getString("sync_webserver_password", "admin").equals("") ? getString(R.string.txtNone) : "*****"));
		// The resource string acts as the format and the stored timeout, "10" by default, as its
		// argument.
		timeoutPreference.setSummary((String.format(getString(R.string.msgPrefsSyncServerTimeout), sp.getString("sync_timeout", "10"))));
		// A ListPreference with "%s" as summary shows its selected entry, so the encoding needs no
		// handling on change.
		webServerEncodingPreference.setSummary("%s");

		// Registered after the summaries are written, so those reads cause no callback.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressLint("StringFormatInvalid")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The keys are checked one by one, and only the connection keys above change a summary.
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
			webServerPasswordPreference.setSummary(String.format("%s (%s)", getString(R.string.txtPrefsSyncServerPassword), sharedPreferences.getString(key, "admin").equals("") ? getString(R.string.txtNone) : "*****"));
		}
		if (key.equals("sync_timeout"))
		{
			timeoutPreference.setSummary((String.format(getString(R.string.msgPrefsSyncServerTimeout), sharedPreferences.getString(key, "10"))));
		}
		// Every change, whatever its key, is reported to the backup helper.
		XTFuncs.BackupManagerDataChanged(this);
	}
}
