/*
 * Drives the phone's synchronisation end to end against a sync server started in-process, using
 * only the screens a user would touch. Each test starts the server on a port it picks itself,
 * opens FormMain, reaches FormSynchronize through the main menu and enters the connection settings
 * and activation code with `connect` and `activate`. Later steps check the connection, sync, or
 * change data on either side in between. Phone data is read through SqlHelper and server data
 * through the server's own JDBC connection with `count` and `onServer`. Dialog clicks and
 * AsyncTask results only take effect once `idle` runs the main looper, so almost every click is
 * followed by `idle`.
 */
package de.pelralia.xtdroid.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditSync;
import de.pelralia.xtdroid.preferences.PreferencesEditSyncConnection;
import de.pelralia.xtdroid.utils.PdfReport;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;
import xtserver.SyncServer;

/**
 * Synchronisation with the sync server stand-in (stubs/server), started in-process on a free port
 * and reached through the connection settings, from FormMain's menu as a user goes.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    // the server's seed: anna's user, the client "Sample Ltd" and her project "Website relaunch"
    private static final String ANNA = "3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10";
    private static final String SAMPLE_CLIENT = "C5E1A9D3-7F2B-4C68-8E04-A6B2D8F1C3E5";
    private static final String WEBSITE_PROJECT = "A1F3C5E7-2B4D-4F69-8A0C-E2B4D6F8A1C3";

    /**
     * Created and started before each test and stopped after it, so no test sees another test's
     * server data.
     */
    private SyncServer server;
    private int port;
    /**
     * A fresh main activity per test; `connect` starts the sync screen from its menu.
     */
    private FormMain main;
    /**
     * Set by `connect` and replaced each time a test reopens the sync screen, so `click` and
     * `text` always act on the latest one.
     */
    private FormSynchronize sync;

    @Before
    public void setUp() throws Exception {
        server = new SyncServer();
        // Port 0 lets the server choose a free port; the port it returns is what `connect` writes
        // into the settings.
        port = server.start(0);
        // the sync's AsyncTasks do their background part at once; results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built only after the executor override, so any AsyncTask the main screen starts already
        // runs inline.
        main = Robolectric.buildActivity(FormMain.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void checkActivateAndSendReceiveRoundTrip() throws Exception {
        // A phone-only client, project, time entry and report, so the sync has one of each to
        // upload.
        String clientNr = XTFuncs.XTClientAdd("Garden Co", 0);
        String projectNr = XTFuncs.XTProjectAdd("Garden", "G-1", clientNr, "");
        main.startTiming(projectNr, "");
        // Moves the start back 1,500,000 ms, which is 25 minutes, so the stopped entry arrives on
        // the server as `minutesneeded = 25`.
        SqlHelper.database.execSQL("update times set fromtime = fromtime - 1500000");
        main.stopTiming();
        // The file's content is the 20-byte string below (8 for the version marker, 1 space, 4, 1
        // space, 6), which the server must report as its `filesize`.
        File pdf = new File(main.getCacheDir(), "week.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4 week report".getBytes());
        }
        // queued for upload as PdfExporter queues a report
        new PdfReport(main, pdf.getPath(), clientNr, projectNr, "");

        // The password the server accepts; other tests pass a wrong one.
        connect("sync-4711");
        activate("ACT-4711");
        // closing the activation message ran the connection check: the server's client and project wait
        assertEquals("1 ", text(R.id.tvChangesClientsServer));
        assertEquals("1 ", text(R.id.tvChangesProjectsServer));

        // One sync both uploads the phone's records and downloads the server's seeded records.
        click(R.id.btnSync);
        assertEquals(1, count("select count(*) from clients where clientname = 'Garden Co'"));
        // Server keys are stored in braces, while the phone's queries at 105 and 106 use the bare
        // key, so each side is queried in its own form.
        assertEquals(1, count("select count(*) from projects where projectname = 'Garden' and client_nr = '{" + clientNr + "}'"));
        assertEquals(1, count("select count(*) from userprojects where user_nr = '{" + ANNA + "}' and project_nr = '{" + projectNr + "}'"));
        assertEquals(1, count("select count(*) from times where minutesneeded = 25 and user_nr = '{" + ANNA + "}'"));
        assertEquals(1, count("select count(*) from documents where filename = 'week.pdf' and filesize = 20 and contenttype = 'application/pdf' and project_nr = '{" + projectNr + "}'"));
        // A run counts as finished only once its end time is set on the server.
        assertEquals(1, count("select count(*) from syncruns where timeend is not null"));
        assertEquals(1, count("select count(*) from syncclients where lastsyncdate is not null"));
        assertEquals("Sample Ltd", SqlHelper.OpenSqlGetFieldValue("select clientname from clients where client_nr = '" + SAMPLE_CLIENT + "'", ""));
        assertEquals("Website relaunch", SqlHelper.OpenSqlGetFieldValue("select projectname from projects where project_nr = '" + WEBSITE_PROJECT + "'", ""));
        // The upload empties the phone's report queue, so the report is not sent again.
        assertEquals(0, SqlHelper.OpenSqlGetFieldValue("select count(*) from pdfreports", 0));
        // the check that follows the sync finds nothing left to send or to receive
        assertEquals("0 ", text(R.id.tvChangesFooterClient));
        assertEquals("0 ", text(R.id.tvChangesFooterServer));

        // the sync screen opened again without its automatic check, and its sync started from the menu
        MyApplication.sharedPreferences.edit().putBoolean("autoconnect", false).commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.opt_main_synchronize));
        // `next` skips any other activity the main screen started and takes the sync screen's
        // intent.
        sync = Robolectric.buildActivity(FormSynchronize.class, next(main, FormSynchronize.class)).setup().get();
        sync.onOptionsItemSelected(new RoboMenuItem(R.id.opt_synchronize_start));
        idle();
        // The menu sync finishes a second run, giving two finished runs in all.
        assertEquals(2, count("select count(*) from syncruns where timeend is not null"));
    }

    @Test
    public void refusedLoginActivatesNothing() throws Exception {
        // A password the server refuses, so the activation that follows must fail at login.
        connect("wrong");
        enterCode("ACT-4711");
        assertTrue(message(), message().contains("Login incorrect"));
        // No sync client ID is stored on the phone after the refused login.
        assertEquals("", SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where syncclient_nr is not null", ""));
        // Nothing was started on the server either.
        assertEquals(0, count("select count(*) from syncruns"));
    }

    @Test
    public void inactiveSyncClientStopsSyncAndActivation() throws Exception {
        XTFuncs.XTClientAdd("Garden Co", 0);
        connect("sync-4711");
        activate("ACT-4711");
        // Deactivates the phone's sync client on the server after activation succeeded, so the
        // phone still holds a sync ID the server no longer accepts.
        onServer("update syncclients set IsActive = 0");

        sync.onOptionsItemSelected(new RoboMenuItem(R.id.opt_synchronize_start));
        idle();
        // The menu sync is refused with the server's invalid-ID message before any run is
        // recorded.
        assertEquals("Invalid sync ID: 8B2E4C6A-1F3D-4E5B-9C7A-0D1E2F3A4B5C", message());
        assertEquals(0, count("select count(*) from syncruns"));
        // The phone's client was never uploaded, which shows the refusal came before any data was
        // sent.
        assertEquals(0, count("select count(*) from clients where clientname = 'Garden Co'"));

        // Entering the activation code again is refused in the same way.
        enterCode("ACT-4711");
        assertEquals("Invalid sync ID: ACT-4711", message());
    }

    @Test
    public void recordChangedOnBothSidesTheNewerChangeWins() throws Exception {
        // Two states exist only on the server with an old fixed change time, so the first sync
        // brings them to the phone and both sides then hold the same rows.
        onServer("insert into projectstates (projectstate_nr, projectstatename, readonly, lastchange) values "
                + "('{7A7A7A7A-0000-4000-8000-0000000000D1}', 'Waiting', 0, TIMESTAMP '2024-02-01 10:00:00')");
        onServer("insert into taskstates (taskstate_nr, taskstatename, readonly, lastchange) values "
                + "('{7A7A7A7A-0000-4000-8000-0000000000D2}', 'Blocked', 0, TIMESTAMP '2024-02-01 10:00:00')");
        connect("sync-4711");
        activate("ACT-4711");
        // After this sync both sides hold the same records; the edits below then conflict.
        click(R.id.btnSync);
        // the client changes last on the server; the project and the states last on the phone
        onServer("update clients set clientname = 'Sample (server)', lastchange = " + utc(1));
        onServer("update projects set projectname = 'Website (server)', lastchange = " + utc(-1));
        onServer("update projectstates set projectstatename = 'Waiting (server)', lastchange = " + utc(-1));
        onServer("update taskstates set taskstatename = 'Blocked (server)', lastchange = " + utc(-1));
        // The phone stores `lastchange` as UTC milliseconds from XTUTCNowInMillis, so these rows
        // are compared against the server's timestamps from 157 to 160.
        SqlHelper.database.execSQL("update clients set clientname = 'Sample (phone)', lastchange = ? where client_nr = ?",
                new Object[] {XTFuncs.XTUTCNowInMillis(), SAMPLE_CLIENT});
        SqlHelper.database.execSQL("update projects set projectname = 'Website (phone)', lastchange = ? where project_nr = ?",
                new Object[] {XTFuncs.XTUTCNowInMillis(), WEBSITE_PROJECT});
        SqlHelper.database.execSQL("update projectstates set projectstatename = 'Waiting (phone)', lastchange = ? where projectstatename = 'Waiting'",
                new Object[] {XTFuncs.XTUTCNowInMillis()});
        SqlHelper.database.execSQL("update taskstates set taskstatename = 'Blocked (phone)', lastchange = ? where taskstatename = 'Blocked'",
                new Object[] {XTFuncs.XTUTCNowInMillis()});

        // The check runs first so the sync screen has the current change counts before the sync.
        click(R.id.btnCheckConnection);
        click(R.id.btnSync);
        assertEquals("Sample (server)", SqlHelper.OpenSqlGetFieldValue("select clientname from clients where client_nr = '" + SAMPLE_CLIENT + "'", ""));
        // A single row with the server's name: the conflict replaced the phone's version instead
        // of adding a copy.
        assertEquals(1, count("select count(*) from clients where clientname = 'Sample (server)'"));
        assertEquals("Website (phone)", SqlHelper.OpenSqlGetFieldValue("select projectname from projects where project_nr = '" + WEBSITE_PROJECT + "'", ""));
        // The phone's newer project name reached the server, also without a duplicate.
        assertEquals(1, count("select count(*) from projects where projectname = 'Website (phone)'"));
        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from projectstates where projectstatename = 'Waiting (phone)'", 0));
        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from taskstates where taskstatename = 'Blocked (phone)'", 0));
    }

    @Test
    public void clearedAllowedTimeDifferenceFallsBackTo90Seconds() throws Exception {
        connect("sync-4711");
        activate("ACT-4711");
        // the user empties the number in the sync settings and opens the sync screen again
        sync.onOptionsItemSelected(new RoboMenuItem(R.id.opt_synchronize_settings));
        ActivityController<PreferencesEditSync> settings = Robolectric.buildActivity(
                PreferencesEditSync.class, next(sync, PreferencesEditSync.class)).setup();
        ((EditTextPreference) settings.get().findPreference("sync_allowedtimedifferenceonserver")).setText("");
        // Ending the settings screen's lifecycle stands for the user leaving it after emptying the
        // field.
        settings.pause().stop().destroy();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.opt_main_synchronize));
        sync = Robolectric.buildActivity(FormSynchronize.class, next(main, FormSynchronize.class)).setup().get();
        click(R.id.btnCheckConnection);
        // With the setting empty, the check still counts the one seeded project waiting on the
        // server, as it does when the value falls back to 90 seconds.
        assertEquals("1 ", text(R.id.tvChangesProjectsServer));
    }

    @Test
    public void syncLeftOpenOnTheServerBlocksTheCheckInAnyTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone far from UTC shows that the server's UTC start time is read correctly on the
        // phone; the `finally` block puts the old zone back so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            connect("sync-4711");
            activate("ACT-4711");
            // another device of anna's started a sync ten minutes ago and has not finished it
            onServer("insert into syncclients (SyncClient_Nr, user_nr, IsActive) values "
                    + "('{0F0F0F0F-0000-4000-8000-000000000001}', '{" + ANNA + "}', 1)");
            // The run has a start time ten minutes back in UTC and no end time, so the server
            // treats it as still running.
            onServer("insert into syncruns (SyncRun_Nr, SyncClient_Nr, TimeStart) values "
                    + "('{0F0F0F0F-0000-4000-8000-000000000002}', '{0F0F0F0F-0000-4000-8000-000000000001}', " + utc(-10) + ")");
            click(R.id.btnCheckConnection);
            // The check reports the other device's open sync instead of counting changes.
            assertTrue(message(), message().startsWith("Berger has been synchronizing with the server since"));
            // Because the check stopped at the open run, no server changes were counted and the
            // sync button stays off.
            assertEquals("0 ", text(R.id.tvChangesProjectsServer));
            assertFalse(sync.findViewById(R.id.btnSync).isEnabled());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void afterRestartTheActivatedUserAndTheDatabaseRightsStillHold() throws Exception {
        // a database for which the app restricts the user's rights
        onServer("update system set database_nr = '{2B54FD7F-CAEA-469D-8107-8D82A2235AEA}'");
        connect("sync-4711");
        activate("ACT-4711");

        // a new process: statics back to their defaults, the application starts again
        XTFuncs.emptyGuid = "11111111-1111-1111-1111-111111111111";
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // After the restart the restricted-rights flag is set again from the database ID stored at
        // activation.
        assertTrue(MyApplication.hasRestrictedRights);
        main = Robolectric.buildActivity(FormMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.opt_main_synchronize));
        sync = Robolectric.buildActivity(FormSynchronize.class, next(main, FormSynchronize.class)).setup().get();
        click(R.id.btnCheckConnection);
        // The restarted app still holds the activated user, so the check succeeds and counts the
        // seeded project.
        assertEquals("1 ", text(R.id.tvChangesProjectsServer));
    }

    @Test
    public void activityAndTaskCancelledOnTheServerAreCancelledOnThePhone() throws Exception {
        // An activity and a task owned by the seeded user on the seeded project, with an old
        // change time, so the first sync brings both to the phone.
        onServer("insert into activities (activity_nr, activityname, active, lastchange) values "
                + "('{7A7A7A7A-0000-4000-8000-0000000000C1}', 'Design', 1, TIMESTAMP '2024-02-01 10:00:00')");
        onServer("insert into todo (todo_nr, project_nr, user_nr, subject, taskstate, priority, lastchange) values "
                + "('{7A7A7A7A-0000-4000-8000-0000000000C2}', '{" + WEBSITE_PROJECT + "}', '{" + ANNA + "}', 'Mockups', 0, 2, TIMESTAMP '2024-02-01 10:00:00')");
        connect("sync-4711");
        activate("ACT-4711");
        click(R.id.btnSync);
        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from activities where activityname = 'Design' and storniert is null", 0));
        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from todo where subject = 'Mockups' and storniert is null", 0));
        // from now on only what changed since this sync is compared
        ((android.widget.Spinner) sync.findViewById(R.id.spSyncrange)).setSelection(0);
        // Lets the spinner's selection handler run before the server changes below.
        idle();

        // Cancels each record by copying its old change time into `storniert` and sets its change
        // time to now, so the change falls after the last sync and is sent to the phone.
        onServer("update activities set storniert = lastchange, lastchange = " + utc(0) + " where activityname = 'Design'");
        onServer("update todo set storniert = lastchange, lastchange = " + utc(0) + " where subject = 'Mockups'");
        click(R.id.btnCheckConnection);
        click(R.id.btnSync);
        // Both records are now cancelled on the phone; the rows are kept with `storniert` set, not
        // deleted.
        assertEquals(0, SqlHelper.OpenSqlGetFieldValue("select count(*) from activities where activityname = 'Design' and storniert is null", 0));
        assertEquals(0, SqlHelper.OpenSqlGetFieldValue("select count(*) from todo where subject = 'Mockups' and storniert is null", 0));
    }

    /** FormMain's menu opens FormSynchronize; its no-server panel opens the connection settings. */
    private void connect(String password) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.opt_main_synchronize));
        ActivityController<FormSynchronize> controller =
                Robolectric.buildActivity(FormSynchronize.class, next(main, FormSynchronize.class)).setup();
        sync = controller.get();
        // With no server configured, the sync screen shows this panel, and tapping it opens the
        // connection settings.
        sync.findViewById(R.id.paNoWebserver).performClick();
        ActivityController<PreferencesEditSyncConnection> settings = Robolectric.buildActivity(
                PreferencesEditSyncConnection.class, next(sync, PreferencesEditSyncConnection.class)).setup();
        setText(settings.get(), "sync_webserver_url", "127.0.0.1");
        setText(settings.get(), "sync_webserver_port", String.valueOf(port));
        setText(settings.get(), "sync_webserver_loginname", "anna");
        setText(settings.get(), "sync_webserver_password", password);
        // Closing the settings screen leaves the saved values in place for the sync screen.
        settings.pause().stop().destroy();
        // Pausing and resuming the sync screen makes it take up the settings that were just saved.
        controller.pause().resume();
    }

    /** The no-sync-ID panel opens the sync ID dialog; the code is entered and sent. */
    private void enterCode(String code) {
        // Without a sync ID, the sync screen shows this panel, which opens the code dialog.
        sync.findViewById(R.id.paNoSyncID).performClick();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) entry.findViewById(R.id.text_edit)).setText(code);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the inline background task's result is shown as the next dialog.
        idle();
    }

    /** Sends the code, confirms the user the server names and closes the completion message. */
    private void activate(String code) {
        enterCode(code);
        // Positive on the user-confirmation dialog the server's answer opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling between the two clicks lets the completion message appear before it is fetched as
        // the latest dialog.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void click(int id) {
        sync.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        // The counters show a number followed by a space, which is why the tests compare against
        // values such as "1 ".
        return ((TextView) sync.findViewById(id)).getText().toString();
    }

    private static String message() {
        // Reads the message of the most recent alert dialog, whichever screen opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void setText(PreferencesEditSyncConnection screen, String key, String value) {
        ((EditTextPreference) screen.findPreference(key)).setText(value);
    }

    /**
     * Takes started-activity intents from the queue until one targets the wanted class; if the
     * queue runs out first, the null intent throws and the test fails.
     */
    private static Intent next(Activity from, Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private static void idle() {
        // Runs everything queued on the main looper, including AsyncTask results posted back after
        // the inline background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void onServer(String sql) throws Exception {
        // Runs on the server's own connection, so the change is visible to the next request the
        // phone sends.
        server.connection().createStatement().execute(sql);
    }

    /** A server timestamp literal, minutes from now (the server keeps UTC). */
    private static String utc(int minutes) {
        // Formats the current UTC time shifted by the given minutes, so `utc(-10)` gives a
        // timestamp literal ten minutes in the past, as used for an open run.
        return "TIMESTAMP '" + LocalDateTime.now(ZoneOffset.UTC).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "'";
    }

    private int count(String sql) throws Exception {
        try (ResultSet rs = server.connection().createStatement().executeQuery(sql)) {
            // A `count(*)` query always returns exactly one row, so moving to the first row is
            // enough.
            rs.next();
            return rs.getInt(1);
        }
    }
}
