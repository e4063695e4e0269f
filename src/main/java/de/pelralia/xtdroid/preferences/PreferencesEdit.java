/*
 * Main settings activity. onCreate builds the screen from a base XML and adds the export,
 * signature and photo-upload sections according to user rights, app flags and the server's
 * SystemSettings. It then looks up the entries by key; entries from sections that were not added
 * come back null. onResume refreshes summaries and enabled states. For sync users at REST API
 * level 8 or above, it also applies the server values, which lock entries and force their values.
 * The activity listens for preference changes only between onResume and onPause. onResume reads
 * the static preferences field, which only a getXTPreferences call assigns.
 */
package de.pelralia.xtdroid.preferences;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.SystemSettings;
import de.pelralia.xtdroidtrial.R;

import java.text.DecimalFormat;
import java.text.ParseException;

public class PreferencesEdit extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Opens the package's "<package>_preferences" file and caches it in the static field for
     * onResume before returning it. The ContextWrapper overload does the same.
     */
    public static SharedPreferences getXTPreferences(Context ctx) {
        preferences = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", MODE_PRIVATE);
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", MODE_PRIVATE);
    }

    public static SharedPreferences getXTPreferences(ContextWrapper ctx) {
        preferences = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", MODE_PRIVATE);
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", MODE_PRIVATE);
    }

    /**
     * Static, so it is shared by all instances. It stays null until a getXTPreferences overload
     * has run.
     */
    private static SharedPreferences preferences;
    private EditTextPreference hoursDayPref;
    private EditTextPreference hoursWeekPref;
    private EditTextPreference usernamePref;
    private EditTextPreference billingUnitPref;
    private EditTextPreference pricePerUnitPref;
    private EditTextPreference autoBackupDaysPref;
    private CheckBoxPreference callDetectionPref;
    private CheckBoxPreference photoUploadPref;
    private CheckBoxPreference nfcPref;
    private CheckBoxPreference progressModePref;
    private CheckBoxPreference useClientsPref;
    private CheckBoxPreference useMainProjectsPref;
    private CheckBoxPreference useDeleteCodePref;
    private CheckBoxPreference useTodosPref;
    private CheckBoxPreference useUserRightsPref;
    private ListPreference gpsModePref;
    private ListPreference timeFormatPref;
    private ListPreference barcodeModePref;
    private ListPreference mainFormOrientationPref;
    private ListPreference subFormOrientationPref;
    private ListPreference signatureUploadPref;
    private ListPreference photoUploadModePref;
    private ListPreference photoShrinkModePref;
    private SystemSettings settings = new SystemSettings();

    /**
     * Holds the last price that parsed successfully; it starts at 0 until a parse succeeds.
     */
    private Number pricePerUnit = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the sections are added, because the photo-upload section depends on
        // settings.usePhotoUpload.
        settings.read();

        addPreferencesFromResource(R.xml.preferences);

        if (XTFuncs.XTCheckUserright(XTFuncs.rightExportData) || XTFuncs.XTCheckUserright(XTFuncs.rightExportReport)) {
            addPreferencesFromResource(R.xml.preferencesexport);
        }

        if (MyApplication.isPdfReportingEnabled && MyApplication.isSignatureModuleEnabled) {
            addPreferencesFromResource(R.xml.preferencessignature);
        }

        // The photo-upload section is left out when the server value is 1, as well as when the app
        // flags or the camera rule it out.
        if (MyApplication.isPhotoUploadAllowed && MyApplication.hasCameraSupport && settings.usePhotoUpload != 1) {
            addPreferencesFromResource(R.xml.preferencesphotoupload);
        }

        photoUploadPref = (CheckBoxPreference) getPreferenceScreen().findPreference("usephotoupload");
        callDetectionPref = (CheckBoxPreference) getPreferenceScreen().findPreference("usecalldetection");
        nfcPref = (CheckBoxPreference) getPreferenceScreen().findPreference("usenfc");
        progressModePref = (CheckBoxPreference) getPreferenceScreen().findPreference("progressmode");
        hoursDayPref = (EditTextPreference) getPreferenceScreen().findPreference("workhours_day");
        hoursWeekPref = (EditTextPreference) getPreferenceScreen().findPreference("workhours_week");
        usernamePref = (EditTextPreference) getPreferenceScreen().findPreference("username");
        billingUnitPref = (EditTextPreference) getPreferenceScreen().findPreference("billingunit");
        pricePerUnitPref = (EditTextPreference) getPreferenceScreen().findPreference("priceperbillingunit");
        autoBackupDaysPref = (EditTextPreference) getPreferenceScreen().findPreference("autobackup_days");
        barcodeModePref = (ListPreference) getPreferenceScreen().findPreference("barcodemode");
        mainFormOrientationPref = (ListPreference) getPreferenceScreen().findPreference("orientationchange_mainform");
        subFormOrientationPref = (ListPreference) getPreferenceScreen().findPreference("orientationchange_subform");
        signatureUploadPref = (ListPreference) getPreferenceScreen().findPreference("signatureupload");
        photoUploadModePref = (ListPreference) getPreferenceScreen().findPreference("photouploadmode");
        photoShrinkModePref = (ListPreference) getPreferenceScreen().findPreference("photoupload_shrinkmode");
        gpsModePref = (ListPreference) getPreferenceScreen().findPreference("gpsmode");
        timeFormatPref = (ListPreference) getPreferenceScreen().findPreference("timeformat");
        useClientsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("useclients");
        useMainProjectsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("usemainprojects");
        useTodosPref = (CheckBoxPreference) getPreferenceScreen().findPreference("usetodos");
        useDeleteCodePref = (CheckBoxPreference) getPreferenceScreen().findPreference("usedeletecode");
        useUserRightsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("useuserrights");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration at the end of onResume, so summaries are updated from change
        // events only while the screen is in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Parses with the locale's number format from the start of the string, so "12abc"
            // gives 12. In a locale that uses a comma as decimal separator, "1,5" gives 1.5.
            pricePerUnit = DecimalFormat.getNumberInstance().parse(preferences.getString("priceperbillingunit", "0"));
        } catch (ParseException e) {
            // keep the previous value
        }

        // The entry is removed from its category and the field is set to null, so this block runs
        // only on the first onResume.
        if (callDetectionPref != null) {
            callDetectionPref.setEnabled(MyApplication.isCallDetectionAllowed && MyApplication.hasPhoneCallSupport);
            PreferenceCategory category = (PreferenceCategory) findPreference("category_automation");
            category.removePreference(callDetectionPref);
            callDetectionPref = null;
        }

        if (photoUploadPref != null) {
            photoUploadPref.setEnabled(MyApplication.isPhotoUploadAllowed && MyApplication.hasCameraSupport);
        }

        if (nfcPref != null) {
            nfcPref.setEnabled(MyApplication.isNfcAllowed && MyApplication.hasNfcSupport);
        }

        if (progressModePref != null) {
            progressModePref.setEnabled(XTFuncs.XTCheckUserright(XTFuncs.rightProjectDelete));
        }

        // The summaries embed the stored values, falling back to 8 and 40 hours when nothing is
        // stored.
        hoursDayPref.setSummary(String.format(getString(R.string.txtPrefsHoursDay), preferences.getString("workhours_day", "8")));
        hoursWeekPref.setSummary(String.format(getString(R.string.txtPrefsHoursWeek), preferences.getString("workhours_week", "40")));

        String name = preferences.getString("username", "");

        // An empty name is shown as a placeholder so the summary never has an empty slot.
        if (name.equals(""))
            name = "< - >";

        usernamePref.setSummary(String.format(getString(R.string.txtPrefsNameOfUser), name));
        billingUnitPref.setSummary(String.format(getString(R.string.msgPrefsBillingUnit), preferences.getString("billingunit", "60")));
        // The price is shown in the locale's currency format, using the value parsed above.
        pricePerUnitPref.setSummary(String.format(getString(R.string.msgPrefsPricePerBillingUnit), DecimalFormat.getCurrencyInstance().format(pricePerUnit)));
        autoBackupDaysPref.setTitle(String.format(getString(R.string.txtPrefsAutoBackupDays), preferences.getString("autobackup_days", "7")));
        autoBackupDaysPref.setDialogTitle(getString(R.string.msgPrefsAutoBackupDays));

        // With a "%s" summary, a ListPreference shows its currently selected entry.
        gpsModePref.setSummary("%s");
        timeFormatPref.setSummary("%s");
        barcodeModePref.setSummary("%s");
        mainFormOrientationPref.setSummary("%s");
        subFormOrientationPref.setSummary("%s");

        if (signatureUploadPref != null) {
            signatureUploadPref.setSummary("%s");
        }

        if (photoUploadModePref != null) {
            photoUploadModePref.setSummary("%s");
        }

        // The user-rights checkbox is always read-only: server users see it, everyone else has it
        // removed.
        useUserRightsPref.setEnabled(false);

        // Server settings apply only to sync users with systemSettings.restApiLevel >= 8. Everyone
        // else loses the user-rights entry.
        if (XTFuncs.XTIsSyncUser() && MyApplication.systemSettings.restApiLevel >= 8) {


            // A server value of 0 leaves the entry editable by the user; any other value locks it.
            gpsModePref.setEnabled(settings.useLocation == 0);
            timeFormatPref.setEnabled(settings.timeFormat == 0);
            if (photoShrinkModePref != null)
                photoShrinkModePref.setEnabled(settings.photoUploadImageResolution == 0);

            if (photoUploadPref != null)
                photoUploadPref.setEnabled(settings.usePhotoUpload == 0);

            useClientsPref.setEnabled(settings.useClients == 0);
            useMainProjectsPref.setEnabled(settings.useSubProjects == 0);
            useTodosPref.setEnabled(settings.useTodos == 0);
            useDeleteCodePref.setEnabled(settings.useDeleteCode == 0);

            // A nonzero server value n selects list index n-1. For example, useLocation 2 selects
            // the second entry.
            if (settings.useLocation != 0)
                gpsModePref.setValueIndex(settings.useLocation - 1);

            if (settings.timeFormat != 0)
                timeFormatPref.setValueIndex(settings.timeFormat - 1);

            if (photoUploadModePref != null)
                if (settings.photoUploadImageResolution != 0) {
                    photoShrinkModePref.setValueIndex(settings.photoUploadImageResolution - 1);
                    photoShrinkModePref.setSummary("%s");
                }

            // Three states: 0 leaves the user's choice, 2 checks the box, and any other nonzero
            // value unchecks it.
            if (settings.usePhotoUpload != 0 && photoUploadPref != null)
                photoUploadPref.setChecked(settings.usePhotoUpload == 2);

            if (settings.useDeleteCode != 0)
                useDeleteCodePref.setChecked(settings.useDeleteCode == 2);

            // Unlike the other fields, useUserRights is a boolean and is copied directly.
            useUserRightsPref.setChecked(settings.useUserRights);

            if (settings.useClients != 0)
                useClientsPref.setChecked(settings.useClients == 2);

            if (settings.useSubProjects != 0)
                useMainProjectsPref.setChecked(settings.useSubProjects == 2);

            if (settings.useTodos != 0)
                useTodosPref.setChecked(settings.useTodos == 2);
        } else {
            PreferenceCategory category = (PreferenceCategory) findPreference("category_general");
            category.removePreference(useUserRightsPref);
        }

        // Registered last, so the writes made by setValueIndex and setChecked above happen before
        // this activity is listening.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("workhours_day"))
            hoursDayPref.setSummary(String.format(getString(R.string.txtPrefsHoursDay), preferences.getString(key, "8")));

        if (key.equals("workhours_week"))
            hoursWeekPref.setSummary(String.format(getString(R.string.txtPrefsHoursWeek), preferences.getString(key, "40")));

        if (key.equals("username")) {
            String name = preferences.getString("username", "");

            if (name.equals(""))
                name = "< - >";

            usernamePref.setSummary(String.format(getString(R.string.txtPrefsNameOfUser), name));
        }

        if (key.equals("billingunit"))
            billingUnitPref.setSummary(String.format(getString(R.string.msgPrefsBillingUnit), preferences.getString("billingunit", "60")));

        // If the parse fails, the summary keeps showing the previous price.
        if (key.equals("priceperbillingunit")) {
            try {
                pricePerUnit = DecimalFormat.getNumberInstance().parse(preferences.getString("priceperbillingunit", "0"));
            } catch (ParseException e) {
                // keep the previous value
            }

            pricePerUnitPref.setSummary(String.format(getString(R.string.msgPrefsPricePerBillingUnit), DecimalFormat.getCurrencyInstance().format(pricePerUnit)));
        }

        if (key.equals("autobackup_days")) {
            autoBackupDaysPref.setTitle(String.format(getString(R.string.txtPrefsAutoBackupDays), preferences.getString(key, "7")));
            autoBackupDaysPref.setDialogTitle(getString(R.string.msgPrefsAutoBackupDays));
        }

        XTFuncs.BackupManagerDataChanged(this);
    }
}
