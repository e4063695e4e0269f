/*
 * Shows the work-days report settings screen, adding the PDF export section when PDF reporting is
 * enabled and the signature section only when the signature module is enabled as well. When the
 * "pdflogo" entry exists, tapping it opens an image picker with request code 1. onActivityResult
 * resolves the picked image to a file path through the media store and stores it under "pdflogo".
 * onResume displays the stored path as the entry's summary. The change listener lives from
 * onResume to onPause, so it refreshes the summary and reports to the backup helper only while the
 * screen is in the foreground.
 */
package de.pelralia.xtdroid.preferences;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

public class PreferencesEditReportWorkDays extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	private Preference pdfLogoPreference;

	/**
	 * Opens the private store named after the package plus "_preferences", the platform's name for
	 * an app's default preferences.
	 */
	public static SharedPreferences getXTPreferencesReportWorkDays(ContextWrapper cw)
	{
		return cw.getSharedPreferences(cw.getPackageName() + "_preferences", MODE_PRIVATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Request code 1 is the one used by the logo picker; a cancelled pick changes nothing.
	    if (resultCode == RESULT_OK && requestCode == 1)
	    {
	        Uri pickedImage = data.getData();
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	        Cursor cursor = getContentResolver().query(pickedImage, filePathColumn, null, null, null);
	        // Stays empty when there is no cursor, no row or no such column, so an empty path is
	        // stored in those cases.
	        String imagePath = "";
	        if (cursor != null)
	        {
	        	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        	if (cursor.moveToFirst() && columnIndex >= 0)
	        	{
	        		imagePath = cursor.getString(columnIndex);
	        	}
	        	cursor.close();
	        }
		    // apply updates the in-memory value at once, and onResume then shows the new path.
		    SharedPreferences.Editor prefeditor = getPreferenceScreen().getSharedPreferences().edit();
		    prefeditor.putString("pdflogo", imagePath);
		    prefeditor.apply();
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The two extra sections are added only when their application flags are set, so the logo
		// entry may be absent.
		addPreferencesFromResource(R.xml.preferencesreportworkdays);
		if (MyApplication.isPdfReportingEnabled)
		{
			addPreferencesFromResource(R.xml.preferencespdfexport);
		}
		if (MyApplication.isPdfReportingEnabled && MyApplication.isSignatureModuleEnabled)
		{
			addPreferencesFromResource(R.xml.preferencessignature);
		}
		pdfLogoPreference = findPreference("pdflogo");
		if (pdfLogoPreference != null)
		{
			pdfLogoPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent i = new Intent();
					i.setType("image/*").setAction(Intent.ACTION_PICK);
					startActivityForResult(Intent.createChooser(i, getString(R.string.txtPrefsSelectPDFLogo)), 1);
					return true;
				}
			});
		}
		// The OK result is set up front, so the caller receives it on any exit.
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
		if (pdfLogoPreference != null)
		{
			pdfLogoPreference.setSummary(getPreferenceScreen().getSharedPreferences().getString("pdflogo", ""));
		}
		// Registering after the summary refresh avoids a callback for values that are only being
		// read.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("pdflogo"))
		{
			// Without PDF reporting there is no logo entry, so the summary is set only when the
			// entry exists.
			if (pdfLogoPreference != null)
			{
				pdfLogoPreference.setSummary(sharedPreferences.getString(key, ""));
			}
		}
		// Any changed key, not just the logo, is reported to the backup helper.
		XTFuncs.BackupManagerDataChanged(this);
	}
}
