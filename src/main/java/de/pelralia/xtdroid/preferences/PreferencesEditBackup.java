package de.pelralia.xtdroid.preferences;

import android.content.SharedPreferences;

import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen for the backup screen: restore buttons, sharing, zipping, the email offer and its
 * recipient, whom the recipient entry shows as its summary.
 */
public class PreferencesEditBackup extends PreferencesEditClientEdit
{
	@Override
	protected int preferencesResource()
	{
		return R.xml.preferencesbackup;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		findPreference("backup_emailrecipient").setSummary(getPreferenceScreen().getSharedPreferences().getString("backup_emailrecipient", ""));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("backup_emailrecipient"))
		{
			findPreference(key).setSummary(sharedPreferences.getString(key, ""));
		}
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}
}
