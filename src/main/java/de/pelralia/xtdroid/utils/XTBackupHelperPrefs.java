package de.pelralia.xtdroid.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class XTBackupHelperPrefs extends BackupAgentHelper {
	// A key to uniquely identify the set of backup data
	static final String PREFS_BACKUP_KEY = "prefs";

	@Override
	public void onCreate() {
		// "<package>_preferences" is the default shared preferences file, so this backs up the
		// default preferences.
		SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");

		// Add the helper to perform the backup operation
		addHelper(PREFS_BACKUP_KEY, prefs);
	}
}
