/*
 * Builds the client list's settings screen from the resource a subclass names, then adds the PDF
 * export section when PDF reporting is enabled and the signature section when signatures are
 * enabled as well. When a pdflogo entry exists, tapping it opens an image picker with request code
 * 1. The picked file's path is stored under pdflogo, and the entry's summary shows that path on
 * resume and on each change. The project and task list screens reuse all of this with their own
 * resource.
 */
package de.pelralia.xtdroid.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.MediaStore;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen of the client list: shown columns, report title, CSV export and import. The PDF
 * export and signature sections are added only when the application flags allow them.
 */
public class PreferencesEditClientList extends PreferencesEditClientEdit
{
	private Preference pdfLogoPreference;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Request code 1 belongs to the logo picker below.
	    if (resultCode == RESULT_OK && requestCode == 1)
	    {
	        Uri pickedImage = data.getData();
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	        // The picked image's file path is read from the MediaStore DATA column. A null cursor,
	        // an empty result or a missing column leaves the path empty, so an empty pdflogo is
	        // stored.
	        Cursor cursor = getContentResolver().query(pickedImage, filePathColumn, null, null, null);
	        String imagePath = "";
	        if (cursor != null)
	        {
	        	try
	        	{
	        		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        		if (cursor.moveToFirst() && columnIndex >= 0)
	        		{
	        			imagePath = cursor.getString(columnIndex);
	        		}
	        	}
	        	finally
	        	{
	        		cursor.close();
	        	}
	        }
		    // The change listener is unregistered from onPause until onResume, so this write may
		    // not reach onSharedPreferenceChanged. onResume then shows the new path.
		    SharedPreferences.Editor prefeditor = getPreferenceScreen().getSharedPreferences().edit();
		    prefeditor.putString("pdflogo", imagePath);
		    prefeditor.apply();
	    }
	}

	/** The screen's own preferences; the other list screens name theirs. */
	@Override
	protected int preferencesResource()
	{
		return R.xml.preferencesclientlist;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// These sections come after the screen's own resource, which super.onCreate has already
		// added.
		if (MyApplication.isPdfReportingEnabled)
		{
			addPreferencesFromResource(R.xml.preferencespdfexport);
		}
		if (MyApplication.isPdfReportingEnabled && MyApplication.isSignatureModuleEnabled)
		{
			addPreferencesFromResource(R.xml.preferencessignature);
		}
		// The logo entry may be absent when the PDF section is left out, hence the null checks
		// here and in onResume.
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
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (pdfLogoPreference != null)
		{
			pdfLogoPreference.setSummary(getPreferenceScreen().getSharedPreferences().getString("pdflogo", ""));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("pdflogo"))
		{
			pdfLogoPreference.setSummary(sharedPreferences.getString(key, ""));
		}
		// The base class passes every change on to XTFuncs.BackupManagerDataChanged.
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}
}
