/*
 * Robolectric tests of call detection: phone state and outgoing call broadcasts are handed to the
 * receivers the manifest declares, and the receivers start FormMain with an int command extra, 1
 * to start and 2 to stop, and with the project number. The tests then build FormMain from that
 * intent, or pass it to a running one through newIntent, and check the running times row. setUp
 * turns detection on in the default preferences, adds a project with a phone number and runs
 * Application.onCreate, so the receivers work before any screen has run.
 */
package de.pelralia.xtdroid.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.forms.FormMain;
import de.pelralia.xtdroid.forms.TrackingTest;
import de.pelralia.xtdroid.utils.XTFuncs;

/** Job 4: a call from or to a project's number starts it through FormMain, hang-up stops it. */
@RunWith(RobolectricTestRunner.class)
public class CallDetectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String projectNr;

    @Before
    public void setUp() {
        MyApplication.first_run = false;
        // Static fields shared across tests are cleared before each one.
        XTFuncs.cachedText = "";
        XTFuncs.selectedId = "";
        // commit writes the settings at once, before app.onCreate reads them.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("usecalldetection", true).putString("username", "Anna")
                .putBoolean("firststart", false).putBoolean("dontshowagain", true).commit();
        // The project's phone numbers are stored in both written and digits-only forms.
        projectNr = XTFuncs.XTProjectAdd("Hotline", "1", "", "");
        // as FormProjectView's phone dialog stores it
        SqlHelper.database.execSQL("update projects set calldetection_phone = '0711 123456', calldetection_phone_stripped = '0711123456' where project_nr = ?",
                new Object[] {projectNr});
        // the process starts with these settings; no screen has run
        app.onCreate();
    }

    /** As the system delivers it: to the receiver the manifest names, with a ContextWrapper. */
    private void phone(Intent broadcast) throws Exception {
        // queryBroadcastReceivers returns the manifest's receivers for this action; each is
        // created through its no-argument constructor and given the Application as its context.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(broadcast, 0))
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, broadcast);
    }

    private static Intent state(String state) {
        // The incoming number is in international form, while the project stores 0711 123456; the
        // ringing tests expect the two to match.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+49 711 123456");
    }

    private static String running() {
        return SqlHelper.OpenSqlGetFieldValue("select project_nr from times where tilltime is null", "");
    }

    @Test
    public void incomingCallStartsTheProjectAndHangUpStopsIt() throws Exception {
        // Ringing from the project's number starts FormMain with command 1.
        phone(state(TelephonyManager.EXTRA_STATE_RINGING));
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(1, start.getIntExtra("de.pelralia.command", 0));
        // Building FormMain from that intent starts the project's entry.
        ActivityController<FormMain> main = Robolectric.buildActivity(FormMain.class, start).setup();
        assertEquals(projectNr, running());

        // The running entry is moved back 15 minutes before hanging up.
        TrackingTest.runningFor(15);
        phone(state(TelephonyManager.EXTRA_STATE_IDLE));
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(2, stop.getIntExtra("de.pelralia.command", 0));
        // The stop reaches the running FormMain through newIntent, ends the entry and adds its 15
        // minutes to the project.
        main.newIntent(stop);
        assertEquals("", running());
        assertEquals(15L, SqlHelper.OpenSqlGetFieldValue("select minutesneeded from projects where project_nr = ?", new String[] {projectNr}, 0L));
    }

    @Test
    public void receiversWorkBeforeAnyScreenHasRun() throws Exception {
        // No FormMain is built in between, so both started intents stay on the queue.
        phone(state(TelephonyManager.EXTRA_STATE_RINGING));
        phone(state(TelephonyManager.EXTRA_STATE_IDLE));
        Intent stop = shadowOf(app).getNextStartedActivity(); // the latest first
        assertEquals(2, stop.getIntExtra("de.pelralia.command", 0));
        // The stop carries the number of the project that the call started.
        assertEquals(projectNr, stop.getStringExtra("de.pelralia.command_project_nr"));
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("de.pelralia.command", 0));
    }

    @Test
    public void outgoingCallToAClientStartsTheClientsPhoneProject() throws Exception {
        // A second project, used as the client's phone project.
        String clientProject = XTFuncs.XTProjectAdd("Support", "2", "", "");
        SqlHelper.database.execSQL("insert into clients (client_nr, clientname, active, phone, phone_stripped, phoneproject_nr) values (?, 'Miller', 1, '0711 98765', '071198765', ?)",
                new Object[] {XTFuncs.GUIDString(), clientProject});

        // Dialing the client's number starts the client's phone project, not the one matched by
        // number in setUp.
        phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0711 98765"));
        Robolectric.buildActivity(FormMain.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(clientProject, running());
    }

    @Test
    public void noStartWhenDetectionIsOffOrTheNumberIsUnknown() throws Exception {
        // after a call of the project, hanging up on an unknown caller or dialed number stops nothing
        phone(state(TelephonyManager.EXTRA_STATE_RINGING));
        phone(state(TelephonyManager.EXTRA_STATE_IDLE));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The same state intent with its incoming number replaced by one no project has.
        phone(state(TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+49 30 555"));
        phone(state(TelephonyManager.EXTRA_STATE_IDLE));
        assertNull(shadowOf(app).getNextStartedActivity());
        // An outgoing call to the project's own number, followed by hang-up, drained like the
        // first.
        phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0711 123456"));
        phone(state(TelephonyManager.EXTRA_STATE_IDLE));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // An outgoing call to an unknown number; neither the call nor the hang-up starts anything.
        phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "030 555"));
        phone(state(TelephonyManager.EXTRA_STATE_IDLE));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Detection is turned off after onCreate; the test expects the change to apply to the next
        // call without running onCreate again.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("usecalldetection", false).commit();
        phone(state(TelephonyManager.EXTRA_STATE_RINGING));
        // With detection off, ringing from the project's number starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
