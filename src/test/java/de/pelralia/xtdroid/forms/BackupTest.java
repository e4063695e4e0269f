/*
 * Drives the backup screen the way a user would and checks what it leaves behind. Each test opens
 * FormBackup or a settings screen through FormMain's options menu, clicks buttons and answers the
 * dialogs they raise, then inspects one of three things: files in the "xperttimer" folder on
 * emulated external storage, the intents the screen started, or rows read through SqlHelper. setUp
 * runs AsyncTasks inline, so a test only has to idle the main looper to see their results. The
 * static helpers open, answer, tap and count are the shared steps; answer and tap idle after
 * clicking so queued callbacks run before the next assertion.
 */
package de.pelralia.xtdroid.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import com.dropbox.client2.android.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditBackup;
import de.pelralia.xtdroid.utils.XTBackupHelperFiles;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 12: the backup screen reached from FormMain, the automatic backup and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Export folder where backups and the XML export are expected. It is rebuilt in setUp because
     * each test gets its own emulated storage root.
     */
    private File folder;

    @Before
    public void setUp() {
        // Backups go to external storage, so storage is reported as mounted before any screen is
        // built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The FileProvider root cache would otherwise still point at an earlier test's storage,
        // and the attachment URI compared in the sharing test would not match.
        ClientsTest.forgetFileProviderRoots();
        // the backup tasks run at once, their results arrive on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Same path as ClientsTest.exportDir().
        folder = new File(Environment.getExternalStorageDirectory(), "xperttimer");
    }

    /** Opens a screen from FormMain's options menu, as a user does. */
    static <T extends Activity> ActivityController<T> open(Class<T> form, int menuId) {
        // The main screen is fully set up before its menu is used, so the menu handler runs on a
        // live activity.
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(menuId));
        // Starts at null, so if no started intent targets the requested form, the form is built
        // with a null intent.
        Intent next, chosen = null;
        // getNextStartedActivity removes each intent as it reads it, so the loop drains the queue.
        // Intents for other classes are skipped, and the last one that matches wins.
        while ((next = shadowOf(main).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(form.getName()))
                chosen = next;
        // The controller is returned rather than the activity, so a caller can pause and resume
        // the screen later, as the Dropbox test does.
        return Robolectric.buildActivity(form, chosen).setup();
    }

    /**
     * button is a DialogInterface.BUTTON_* constant. Idling afterwards lets the click handler's
     * posted work and any inline task result run before the caller asserts.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a preference in the list of a settings screen. */
    static void tap(PreferenceActivity screen, String key) {
        // The preference is found in the adapter by identity, and its row is clicked the way a tap
        // on the list would click it. If the key is not in the list, nothing is clicked.
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(null, i, i);
        // A tapped EditTextPreference opens its dialog; idling makes sure it is shown before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * args bind in order to the ? placeholders; longForQuery returns the first column of the first
     * row.
     */
    static long count(String sql, String... args) {
        return DatabaseUtils.longForQuery(SqlHelper.database, sql, args);
    }

    private File onlyFile(File dir, String suffix) {
        // listFiles returns null when dir does not exist, so dir must already have been created by
        // the code under test.
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        // Exactly one match is required, so the test fails whether the backup wrote no file or
        // two.
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Clicking export opens a confirmation dialog; the positive answer starts the backup, and
     * answer's idle delivers its result.
     */
    private void backUpToStorage(FormBackup backup) {
        backup.findViewById(R.id.btnExportDbToSd).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void backupToStorageWritesAZipHoldingTheDatabase() throws Exception {
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        PreferencesEdit.getXTPreferences(RuntimeEnvironment.getApplication()).edit().putString("backup_emailrecipient", "office@example.com").commit();
        // Registers an activity for ACTION_SEND of any application type, so sharing the backup has
        // a target in this sandbox.
        ClientsTest.handledByAnotherApp(new Intent(Intent.ACTION_SEND).setType("application/*"));
        FormBackup backup = open(FormBackup.class, R.id.opt_main_backup).get();
        backUpToStorage(backup);
        // shared to a mail app with the set recipient
        Intent shared = shadowOf(backup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"office@example.com"}, shared.getStringArrayExtra(Intent.EXTRA_EMAIL));

        File copy = new File(folder, "unzipped.db");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(onlyFile(folder, ".zip")))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("xperttimer.db", entry.getName());
            // On a ZipInputStream, Files.copy reads only the current entry's bytes, so copy holds
            // just the database file.
            Files.copy(zip, copy.toPath());
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The project created before the backup must be in the unzipped copy, which shows the zip
        // holds the live database as it was at backup time.
        assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from projects where project_nr = ?", new String[] {projectNr}));
        db.close();
    }

    @Test
    public void withSharingTurnedOffInItsSettingsTheBackupIsMailedAsZip() {
        FormBackup backup = open(FormBackup.class, R.id.opt_main_backup).get();
        backup.onOptionsItemSelected(new RoboMenuItem(R.id.opt_backup_preferences));
        Intent settings = shadowOf(backup).getNextStartedActivity();
        assertEquals(PreferencesEditBackup.class.getName(), settings.getComponent().getClassName());
        // Tapping flips the backup_share checkbox; by the test's name, this turns sharing off, so
        // the later flow asks about e-mail instead.
        tap(Robolectric.buildActivity(PreferencesEditBackup.class, settings).setup().get(), "backup_share");

        backUpToStorage(backup);
        // With sharing off, a second dialog follows the export confirmation, and it must be
        // answered too.
        answer(DialogInterface.BUTTON_POSITIVE); // "send by e-mail?"

        Intent mail = shadowOf(backup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("application/zip", mail.getType());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be the FileProvider URI of the single zip under the package's
        // ".provider" authority. It only matches because setUp cleared the root cache.
        assertEquals(FileProvider.getUriForFile(backup, backup.getPackageName() + ".provider", onlyFile(folder, ".zip")), attachment);
    }

    @Test
    public void xmlExportWritesTheTablesWithTheirRows() throws Exception {
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        open(FormBackup.class, R.id.opt_main_backup).get().findViewById(R.id.btnExportDbXmlToSd).performClick();
        // The export result arrives on the main looper, so the file exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        String xml = new String(Files.readAllBytes(new File(folder, "xperttimer.xml").toPath()), "UTF-8");
        assertTrue(xml.contains("<table name=\"projects\">"));
        assertTrue(xml.contains("<col name=\"project_nr\">" + projectNr + "</col>"));
        // Matched without the closing bracket, so the check holds whatever follows the table name
        // inside the tag.
        assertTrue(xml.contains("<table name=\"times\""));
    }

    @Test
    public void restoreFromAChosenZipBringsBackTheBackedUpDatabase() {
        FormBackup backup = open(FormBackup.class, R.id.opt_main_backup).get();
        // the trial build hides restoring; its handler is the one of the full build
        assertEquals(View.GONE, backup.findViewById(R.id.btnImportAnyDbFromSd).getVisibility());
        backUpToStorage(backup);
        // Added after the backup, so it must be gone once the backup is restored.
        XTFuncs.XTProjectAdd("Added after the backup", "2", "", "");

        // performClick calls the listener even on a view that is GONE, so the restore handler is
        // reached.
        backup.findViewById(R.id.btnImportAnyDbFromSd).performClick();
        FormDialogFileSelector chooser = (FormDialogFileSelector) ShadowDialog.getLatestDialog();
        ListView files = chooser.findViewById(R.id.dialoglist);
        // Each chooser item is a string with the file name before the first ';'. The only zip in
        // the folder is the backup just made.
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (((String) files.getAdapter().getItem(i)).split(";")[0].endsWith(".zip"))
                files.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        answer(DialogInterface.BUTTON_POSITIVE); // "restore?"

        // The project added after the backup is absent, so the restored database replaced the
        // current one.
        assertEquals(0, count("select count(*) from projects where projectname = 'Added after the backup'"));
        // the database unpacked from the zip is removed again
        assertEquals(0, folder.listFiles((d, n) -> n.startsWith("xperttimerdb_") && n.endsWith(".db")).length);
    }

    @Test
    public void restoreOfAMissingFileKeepsTheDatabaseAndReportsTheFailure() {
        FormBackup backup = open(FormBackup.class, R.id.opt_main_backup).get();
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");

        // Runs the restore task directly on a path that does not exist, skipping the chooser. The
        // inline executor runs the background work, and the idle that follows delivers the result.
        backup.new RestoreDatabaseTask().execute(new File(folder, "gone.zip").getPath());
        shadowOf(Looper.getMainLooper()).idle();

        // The project is still there, so the failed restore left the current database untouched.
        assertEquals(1, count("select count(*) from projects where project_nr = ?", projectNr));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(backup.getString(R.string.txtRestoreFailed)));
    }

    @Test
    public void deleteAllTimeEntriesAndResetEmptyTheDatabaseButAreOffInTheTrial() {
        FormBackup backup = open(FormBackup.class, R.id.opt_main_backup).get();
        // performClick still calls the listeners of these disabled buttons, so their handlers are
        // tested below.
        assertFalse(backup.findViewById(R.id.btnDeleteAllTimestamps).isEnabled());
        assertFalse(backup.findViewById(R.id.btnResetDatabase).isEnabled());
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        // One 30-minute time entry for the project.
        SqlHelper.database.execSQL("insert into times (times_nr, project_nr, user_nr, minutesneeded, tilltime) values ('t1', ?, 'u', 30, 1)", new Object[] {projectNr});
        // Puts 30 minutes on every project, so resetting the total to zero can be seen.
        SqlHelper.database.execSQL("update projects set minutesneeded = 30");

        backup.findViewById(R.id.btnDeleteAllTimestamps).performClick();
        // The first dialog is an item list whose item 0 confirms; a second dialog with a positive
        // button follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "yes"
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("select count(*) from times"));
        // The project's summed minutes drop from 30 to 0 along with the deleted entries.
        assertEquals(0, count("select sum(minutesneeded) from projects where project_nr = ?", projectNr));

        backup.findViewById(R.id.btnResetDatabase).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The reset removes the project itself, not only its times.
        assertEquals(0, count("select count(*) from projects where project_nr = ?", projectNr));
    }

    @Test
    public void dropboxLinksOnceAndThenUploadsTheDatabaseWithTheSavedToken() {
        ActivityController<FormBackup> screen = open(FormBackup.class, R.id.opt_main_backup);
        // The test expects the upload as a single .db file in this "dropbox" folder of the
        // emulated storage.
        File dropbox = new File(Environment.getExternalStorageDirectory(), "dropbox");
        screen.get().findViewById(R.id.btnExportDbToDropbox).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // With no saved token, the first export starts the Dropbox login screen instead of
        // uploading.
        Intent login = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        // Builds the login screen from that intent, as the system would.
        Robolectric.buildActivity(AuthActivity.class, login).setup();
        // Pausing and resuming the backup screen runs its resume handling after the login, and the
        // upload follows.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        File uploaded = onlyFile(dropbox, ".db");
        // The uploaded file must have the same byte length as the app's database file, as a check
        // that the whole file went up.
        assertEquals(RuntimeEnvironment.getApplication().getDatabasePath("xperttimer.db").length(), uploaded.length());

        // the next backup, on a new screen, needs no new login
        uploaded.delete();
        FormBackup again = open(FormBackup.class, R.id.opt_main_backup).get();
        again.findViewById(R.id.btnExportDbToDropbox).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // No activity was started, so no login was asked for and the saved token was reused.
        assertNull(shadowOf(again).getNextStartedActivity());
        onlyFile(dropbox, ".db");
    }

    @Test
    public void startingTheAppBacksUpOnceTheDaysSetInTheSettingsHavePassed() {
        // The automatic backup on startup writes to external storage, so both storage permissions
        // are granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferencesEdit settings = open(PreferencesEdit.class, R.id.opt_main_preferences).get();
        // The tap opens the preference's edit dialog; the text is set and confirmed with OK, which
        // stores 3 days.
        tap(settings, "autobackup_days");
        EditTextPreference days = (EditTextPreference) settings.findPreference("autobackup_days");
        days.getEditText().setText("3");
        answer(DialogInterface.BUTTON_POSITIVE);

        // Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        android.content.SharedPreferences last = RuntimeEnvironment.getApplication().getSharedPreferences("databasebackup", Context.MODE_PRIVATE);
        // Last backup 2 days ago: 2 is less than the set 3, so starting FormMain must not back up.
        last.edit().putLong("date_lastbackup", System.currentTimeMillis() - 2 * day).commit();
        Robolectric.buildActivity(FormMain.class).setup();
        // The folder may not exist at all yet, so a missing folder also counts as no backup.
        assertFalse(folder.exists() && folder.listFiles((d, n) -> n.endsWith(".zip")).length > 0);

        // 4 days ago: 4 is more than 3, so the next start writes exactly one zip.
        last.edit().putLong("date_lastbackup", System.currentTimeMillis() - 4 * day).commit();
        Robolectric.buildActivity(FormMain.class).setup();
        onlyFile(folder, ".zip");
        // The stored date moves to the new backup's time, which is later than one day ago.
        assertTrue(last.getLong("date_lastbackup", 0) > System.currentTimeMillis() - day);
    }

    @Test
    public void theDeclaredBackupAgentBacksUpTheDatabaseAndThePreferences() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's declared backup agent is this class.
        assertEquals(XTBackupHelperFiles.class.getName(), app.getApplicationInfo().backupAgentName);
        // create() runs the agent's onCreate, where its helpers are set up.
        XTBackupHelperFiles agent = Robolectric.buildBackupAgent(XTBackupHelperFiles.class).create().get();

        // the helpers' natives do not run here, so the files they are given are checked
        Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(agent, "getDispatcher"), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("database"), "mFiles");
        // The helper's file name is relative to the files directory. Resolved and made canonical,
        // it must point at the app's database file.
        assertEquals(app.getDatabasePath("xperttimer.db").getCanonicalFile(), new File(app.getFilesDir(), files[0]).getCanonicalFile());
        String[] prefs = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        // Committing a value makes sure the preferences XML file exists on disk.
        PreferencesEdit.getXTPreferences(app).edit().putString("username", "Anna").commit();
        // The file named after the helper's preference group exists under shared_prefs, so the
        // group is the file these preferences are written to.
        assertTrue(new File(app.getDataDir(), "shared_prefs/" + prefs[0] + ".xml").exists());
    }
}
