/*
 * Settings screen for the timestamp report. Unlike the monthly screen, it always adds the export
 * section, and it adds the PDF-export and signature sections when the app flags allow them.
 * Tapping "pdflogo" opens an image picker with request code 1. The returned URI is resolved
 * through the MediaStore DATA column to a file path, which is saved under "pdflogo". While
 * resumed, the activity keeps that entry's summary in step with the stored path and reports every
 * change to the backup manager.
 */
package de.pelralia.xtdroid.preferences;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

public class PreferencesEditReportTimestamps extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Returns the shared "<package>_preferences" file without caching it anywhere.
     */
    public static SharedPreferences getXTPreferencesReportTimestamps(ContextWrapper ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", MODE_PRIVATE);
    }

    private Preference pdfLogoPref;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores cancelled picks and any other request code, so the stored logo path stays as it
        // was.
        if (resultCode == RESULT_OK)
            if (requestCode == 1) {
                Uri uri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                // If the URI yields no row or no DATA column, this empty string is what gets
                // stored.
                String camPath = "";
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        if (columnIndex >= 0)
                            camPath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                SharedPreferences.Editor e = getPreferenceScreen().getSharedPreferences().edit();
                e.putString("pdflogo", camPath);
                // Because this runs before onResume, the change callback does not fire here.
                // onResume reads the updated value and refreshes the summary instead.
                e.apply();
            }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferencesreporttimestamps);

        if (MyApplication.isPdfReportingEnabled) {
            addPreferencesFromResource(R.xml.preferencespdfexport);
        }

        // Added unconditionally here, whereas the main settings screen adds this section only for
        // users with export rights.
        addPreferencesFromResource(R.xml.preferencesexport);

        if (MyApplication.isPdfReportingEnabled && MyApplication.isSignatureModuleEnabled) {
            addPreferencesFromResource(R.xml.preferencessignature);
        }

        // Without a "pdflogo" entry in the added sections this is null, and the picker is never
        // offered.
        pdfLogoPref = findPreference("pdflogo");

        if (pdfLogoPref != null) {
            pdfLogoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setType("image/*").setAction(Intent.ACTION_PICK);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.txtPrefsSelectPDFLogo)), 1);
                    return true;
                }
            });
        }

        // The caller always gets RESULT_OK with its own intent back, even if nothing changed.
        setResult(RESULT_OK, getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        if (pdfLogoPref != null) {
            SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
            // An empty summary is shown until a logo path has been stored.
            pdfLogoPref.setSummary(prefs.getString("pdflogo", ""));
        }

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("pdflogo")) {
            pdfLogoPref.setSummary(preferences.getString("pdflogo", ""));
        }
        // Called for every changed key, so any edit on this screen marks the data for backup.
        XTFuncs.BackupManagerDataChanged(this);
    }
}
