package de.pelralia.xtdroid.preferences;

import android.os.Bundle;

import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen for the photo upload, opened from the gallery. The keys are the ones
 * PreferencesEdit shows in its photo upload section.
 */
public class PreferencesEditPhotoUpload extends PreferencesEditClientEdit
{
	@Override
	protected int preferencesResource()
	{
		return R.xml.preferencesphotoupload;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// For a ListPreference, "%s" is replaced by the selected entry's text.
		findPreference("photouploadmode").setSummary("%s");
		findPreference("photoupload_shrinkmode").setSummary("%s");
	}
}
