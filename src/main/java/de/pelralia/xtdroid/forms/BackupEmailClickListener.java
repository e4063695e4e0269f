/*
 * Emails the finished database backup when its dialog button is clicked. If the backup_zipcompress
 * preference is on (the default), the task's backup file is first zipped into a timestamped
 * archive under external storage; otherwise the raw file is sent. The recipient comes from the
 * backup_emailrecipient preference, and the subject is a localized title followed by the current
 * short date. The task's backupPath and formBackup are read at click time, so both must be set
 * before the button is pressed.
 */
package de.pelralia.xtdroid.forms;

import android.content.DialogInterface;
import android.os.Environment;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.ZipUtil;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

class BackupEmailClickListener implements DialogInterface.OnClickListener {
    /**
     * Task supplying the backup file path and the activity used as context for strings and for
     * sending.
     */
    final FormBackup.BackupDatabaseTask backupHolder;

    BackupEmailClickListener(FormBackup.BackupDatabaseTask task) {
        backupHolder = task;
    }

    @Override
    public void onClick(DialogInterface dlg, int button) {
        Calendar now = new GregorianCalendar();
        // Archive names are precise to the minute; for example, 14:05 gives a name ending in
        // -1405.zip. Locale.US keeps the digits ASCII.
        DateFormat fileDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd-HHmm",
                Locale.US
        );
        String fileToSend;
        String mimeType;
        if (FormBackup.preferences.getBoolean(
                "backup_zipcompress",
                true
        )) {
            File zipFile = new File(
                    Environment.getExternalStorageDirectory(),
                    "xperttimer/xperttimerdb_" + fileDateFormat.format(
                            now.getTime()
                    ) + ".zip"
            );
            // Removes any archive with the same name, since two backups within one minute produce
            // the same file name.
            zipFile.delete();
            // abort if the backup could not be compressed
            if (!new ZipUtil(
                    zipFile.getAbsolutePath(),
                    new String[]{backupHolder.backupPath}
            ).zip()) {
                return;
            }
            fileToSend = zipFile.getAbsolutePath();
            mimeType = "application/zip";
        } else {
            // Uncompressed case: the backup file itself is attached with a generic application
            // type.
            fileToSend = backupHolder.backupPath;
            mimeType = "application/*";
        }
        XTFuncs.XTSendFileByEmail(
                backupHolder.formBackup,
                FormBackup.preferences.getString(
                        "backup_emailrecipient",
                        ""
                ),
                backupHolder.formBackup.getString(
                        R.string.txtBackupEmailTitle
                ) + " " + XTFuncs.shortDateFormat.format(
                        now.getTime()
                ),
                "",
                fileToSend,
                mimeType
        );
    }

}
