package de.pelralia.xtdroid.preferences;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen for the backup screen: restore buttons, sharing, zipping, the email offer and its
 * recipient.
 */
public class PreferencesEditBackup extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	private EditTextPreference emailRecipientPreference;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencesbackup);

		emailRecipientPreference = (EditTextPreference) getPreferenceScreen().findPreference("backup_emailrecipient");
		// The caller always gets RESULT_OK, whatever was changed.
		setResult(RESULT_OK, getIntent());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		emailRecipientPreference.setSummary(getPreferenceScreen().getSharedPreferences().getString("backup_emailrecipient", ""));
		// Registered only while the screen is visible, and undone in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("backup_emailrecipient"))
		{
			emailRecipientPreference.setSummary(sharedPreferences.getString(key, ""));
		}
		// Any change, whatever the key, is reported for backup.
		XTFuncs.BackupManagerDataChanged(this);
	}
}
