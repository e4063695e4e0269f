package de.pelralia.xtdroid.preferences;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen of the client form: which fields it shows. The settings screens of the project
 * view, the lists, the backup and the photo upload extend it and name their own preferences.
 */
public class PreferencesEditClientEdit extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	/** The screen's own preferences. */
	protected int preferencesResource()
	{
		return R.xml.preferencesclientedit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(preferencesResource());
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
		// Registered only while the screen is visible, and undone in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Any change, whatever the key, is reported for backup.
		XTFuncs.BackupManagerDataChanged(this);
	}
}
