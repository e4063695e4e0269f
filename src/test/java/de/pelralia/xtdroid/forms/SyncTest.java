package de.pelralia.xtdroid.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditSyncConnection;
import de.pelralia.xtdroid.utils.PdfReport;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;
import xtserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private SyncServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        server = new SyncServer();
        port = server.start(0);
        // the sync's AsyncTasks run their background part at once; their results come on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void checkActivateAndSendReceiveRoundTrip() throws Exception {
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        String clientNr = XTFuncs.XTClientAdd("Garden Co", 0);
        String projectNr = XTFuncs.XTProjectAdd("Garden", "G-1", clientNr, "");
        main.startTiming(projectNr, "");
        main.stopTiming();
        File pdf = new File(main.getCacheDir(), "week.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4 report".getBytes());
        }
        new PdfReport(main, pdf.getPath(), clientNr, projectNr, "");

        FormSynchronize sync = openSynchronize(main, "anna", "sync-4711");
        activate(sync, "ACT-4711");
        // the activation's closing dialog runs the connection check
        assertEquals("1 ", text(sync, R.id.tvChangesClientsServer));
        assertEquals("1 ", text(sync, R.id.tvChangesProjectsServer));

        sync.findViewById(R.id.btnSync).performClick();
        idle();

        assertEquals(1, count("select count(*) from clients where clientname = 'Garden Co'"));
        assertEquals(1, count("select count(*) from times where user_nr = '{3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10}'"));
        assertEquals(1, count("select count(*) from userprojects where project_nr = '{" + projectNr + "}'"));
        assertEquals(1, count("select count(*) from documents where project_nr = '{" + projectNr + "}' and contenttype = 'application/pdf'"));
        assertEquals(0, count("select count(*) from syncruns where timeend is null"));
        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from projects where projectname = 'Website relaunch'", 0));
        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from clients where clientname = 'Sample Ltd'", 0));
    }

    /** From FormMain's menu to FormSynchronize; its hint panel opens the connection settings. */
    private FormSynchronize openSynchronize(FormMain main, String login, String password) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.opt_main_synchronize));
        Intent intent = next(main, FormSynchronize.class);
        ActivityController<FormSynchronize> controller = Robolectric.buildActivity(FormSynchronize.class, intent).setup();
        FormSynchronize sync = controller.get();
        sync.findViewById(R.id.paNoWebserver).performClick();
        ActivityController<PreferencesEditSyncConnection> prefs =
                Robolectric.buildActivity(PreferencesEditSyncConnection.class, next(sync, PreferencesEditSyncConnection.class)).setup();
        setText(prefs.get(), "sync_webserver_url", "127.0.0.1");
        setText(prefs.get(), "sync_webserver_port", String.valueOf(port));
        setText(prefs.get(), "sync_webserver_loginname", login);
        setText(prefs.get(), "sync_webserver_password", password);
        prefs.pause().stop().destroy();
        controller.pause().resume();
        return sync;
    }

    /** The no-sync-ID panel opens the ID dialog; the server's answer is confirmed and its message closed. */
    private void activate(FormSynchronize sync, String code) {
        sync.findViewById(R.id.paNoSyncID).performClick();
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.text_edit)).setText(code);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void setText(PreferencesEditSyncConnection screen, String key, String value) {
        ((EditTextPreference) screen.findPreference(key)).setText(value);
    }

    private static Intent next(android.app.Activity from, Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private static String text(FormSynchronize sync, int id) {
        return ((android.widget.TextView) sync.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String sql) throws Exception {
        try (ResultSet rs = server.connection().createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
