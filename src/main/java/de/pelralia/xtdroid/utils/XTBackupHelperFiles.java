package de.pelralia.xtdroid.utils;

import android.app.backup.FileBackupHelper;

/**
 * The one backup agent the manifest declares: it adds the preferences helper of
 * XTBackupHelperPrefs and the database file.
 */
public class XTBackupHelperFiles extends XTBackupHelperPrefs {
	// A key to uniquely identify the set of backup data
	static final String FILES_KEY = "database";
	/**
	 * FileBackupHelper resolves names relative to the files directory, so this reaches the
	 * databases directory.
	 */
	static final String DB_NAME = "../databases/xperttimer.db";

	@Override
	public void onCreate() {
		super.onCreate();
		FileBackupHelper db = new FileBackupHelper(this, DB_NAME);
		addHelper(FILES_KEY, db);
	}
}
