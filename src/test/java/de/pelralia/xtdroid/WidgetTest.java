/*
 * Robolectric tests of the home-screen widget: each check lets the provider queue its update job,
 * runs WidgetMain.UpdateService by hand in refreshed() and reads the views the HomeScreen shadow
 * gives for the one widget setUp places. The tests press the widget's buttons, which open FormMain
 * or FormTimestampEdit or stop timing without FormMain, check the times database, and finally
 * check the refresh alarm that onEnabled sets and onDisabled removes.
 */
package de.pelralia.xtdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.support.v4.app.JobIntentService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.forms.FormMain;
import de.pelralia.xtdroid.forms.FormTimestampEdit;
import de.pelralia.xtdroid.forms.TrackingTest;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 3: the home-screen widget (WidgetMain, its update work and its buttons). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {

    /** The home screen: a provider-wide update reaches the widgets placed by createWidget. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * Sends views addressed to the whole provider to each of its widget ids, so
         * getViewFor(widgetId) returns them.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private ShadowAppWidgetManager homeScreen;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        MyApplication.first_run = false;
        // JobIntentService keeps the scheduler of the first test's application in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        homeScreen = shadowOf(AppWidgetManager.getInstance(app));
        // A fresh widget per test; widgetId is the one refreshed() reads back.
        widgetId = homeScreen.createWidget(WidgetMain.class, R.layout.widget_main);
        // Jobs left from earlier steps are dropped, so the pending job refreshed() checks comes
        // from the test itself.
        jobs.cancelAll();
    }

    /** Runs the update work the provider queued, as the job scheduler would. */
    private View refreshed() {
        // Idling the main looper runs posted work first; the first pending job must then be the
        // update service.
        ShadowLooper.idleMainLooper();
        assertEquals(WidgetMain.UpdateService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // Cancelled before the work runs by hand, so the next refreshed() call does not find this
        // job again.
        jobs.cancelAll();
        // onHandleWork is called directly with an empty intent instead of waiting for the
        // scheduler.
        Robolectric.setupService(WidgetMain.UpdateService.class).onHandleWork(new Intent());
        return homeScreen.getViewFor(widgetId);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheRunningEntryAndItsPauseAndStopButtonsAct() {
        ActivityController<FormMain> controller = Robolectric.buildActivity(FormMain.class).setup();
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        controller.get().startTiming(projectNr, "");
        TrackingTest.runningFor(30);

        View widget = refreshed();
        assertTrue(text(widget, R.id.lbProjectname), text(widget, R.id.lbProjectname).contains("Garden"));
        // Only contains() is checked, so the test does not fix how the time is formatted.
        assertTrue(text(widget, R.id.lbTotalTime), text(widget, R.id.lbTotalTime).contains("30"));

        // Pause opens FormMain with command 3
        widget.findViewById(R.id.btnPause).performClick();
        Intent pause = shadowOf(app).getNextStartedActivity();
        assertEquals(FormMain.class.getName(), pause.getComponent().getClassName());
        // newIntent delivers the widget's intent to the FormMain already running, as the system
        // would for a started activity.
        controller.newIntent(pause);
        // A positive pausedsince shows the entry was paused.
        assertTrue(SqlHelper.OpenSqlGetFieldValue("select pausedsince from times", 0L) > 0);

        // Stop is handled in the background: FormMain gets nothing; the pause still running counts
        widget = refreshed();
        TrackingTest.runningFor(30);
        // Moving pausedsince back 600000 ms makes the open pause ten minutes long.
        SqlHelper.database.execSQL("update times set pausedsince = pausedsince - 600000");
        widget.findViewById(R.id.btnStop).performClick();
        ShadowLooper.idleMainLooper();
        // Zero means no entry is left open or paused after the stop.
        assertEquals(0, SqlHelper.OpenSqlGetFieldValue("select count(*) from times where tilltime is null or pausedsince is not null", 0));
        // The expected 20 leaves the ten paused minutes out of the 30 running ones.
        assertEquals(20L, SqlHelper.OpenSqlGetFieldValue("select minutesneeded from projects where project_nr = ?", new String[] {projectNr}, 0L));
        assertTrue(text(refreshed(), R.id.lbProjectname).contains(app.getString(R.string.txtNoRunningProject)));
    }

    @Test
    public void widgetTimeLeavesOutAFinishedPause() {
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        main.startTiming(XTFuncs.XTProjectAdd("Garden", "1", "", ""), "");
        TrackingTest.runningFor(50);
        main.findViewById(R.id.btnMainPause).performClick();
        // The shift between the two clicks makes the pause that the second click ends ten minutes
        // long.
        SqlHelper.database.execSQL("update times set pausedsince = pausedsince - 600000");
        main.findViewById(R.id.btnMainPause).performClick();
        // 50 minutes since the start, 10 of them paused
        String shown = text(refreshed(), R.id.lbTotalTime);
        assertTrue(shown, shown.contains("40"));
    }

    @Test
    public void widgetStartResumesTheLastProjectAndNewOpensTimestampEdit() {
        ActivityController<FormMain> controller = Robolectric.buildActivity(FormMain.class).setup();
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        controller.get().startTiming(projectNr, "");
        TrackingTest.runningFor(10);
        // Stopping leaves a last project for Start to resume with no entry running.
        controller.get().stopTiming();

        View widget = refreshed();
        widget.findViewById(R.id.btnStart).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        // Start's intent carries command 1 under this extra key; 0 would come back if it were
        // missing.
        assertEquals(1, start.getIntExtra("de.pelralia.command", 0));
        controller.newIntent(start);
        // After delivery, the open entry (tilltime null) belongs to the same project again.
        assertEquals(projectNr, SqlHelper.OpenSqlGetFieldValue("select project_nr from times where tilltime is null", ""));

        widget.findViewById(R.id.btnNewTimestamp).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(FormTimestampEdit.class.getName(), add.getComponent().getClassName());
        // FormTimestampEdit must stay open when started with the widget's intent.
        assertFalse(Robolectric.buildActivity(FormTimestampEdit.class, add).setup().get().isFinishing());
    }

    @Test
    public void refreshAlarmNamesTheProviderSoItArrivesAtTargetSdk26() {
        new WidgetMain().onEnabled(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm's intent names WidgetMain explicitly, because manifest receivers targeting
        // Android 8.0 (API 26) no longer get implicit broadcasts.
        assertEquals(WidgetMain.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Firing it must refresh the widget, which with nothing running shows the
        // no-running-project text.
        shadowOf(alarms).fireAlarm(alarm);
        assertTrue(text(refreshed(), R.id.lbProjectname).contains(app.getString(R.string.txtNoRunningProject)));

        // the process was restarted since; removing the last widget still stops the refresh
        WidgetMain.alarmManager = null;
        WidgetMain.pendingIntent = null;
        new WidgetMain().onDisabled(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
