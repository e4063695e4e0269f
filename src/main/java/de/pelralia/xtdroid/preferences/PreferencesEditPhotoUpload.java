package de.pelralia.xtdroid.preferences;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen for the photo upload, opened from the gallery. The keys are the ones
 * PreferencesEdit shows in its photo upload section.
 */
public class PreferencesEditPhotoUpload extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	private ListPreference photoUploadModePreference;
	private ListPreference photoShrinkModePreference;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencesphotoupload);

		photoUploadModePreference = (ListPreference) getPreferenceScreen().findPreference("photouploadmode");
		photoShrinkModePreference = (ListPreference) getPreferenceScreen().findPreference("photoupload_shrinkmode");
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
		// For a ListPreference, "%s" is replaced by the selected entry's text.
		photoUploadModePreference.setSummary("%s");
		photoShrinkModePreference.setSummary("%s");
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
