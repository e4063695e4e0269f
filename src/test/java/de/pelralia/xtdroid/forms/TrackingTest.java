/*
 * Robolectric tests of timing from FormMain: starting, pausing and stopping the running entry, and
 * taking up commands that other screens leave behind for it. The running entry is the times row
 * whose tilltime is null, which the helpers read and shift. Before each test, startMain builds
 * FormMain through a kept controller, so tests can pause and resume it around other screens, and
 * adds one project. runningFor is public and static, so CallDetectionTest uses it too.
 */
package de.pelralia.xtdroid.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 2: time tracking from FormMain (start, pause, stop) and the starts left by other screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    ActivityController<FormMain> controller;
    FormMain main;
    String projectNr;

    @Before
    public void startMain() {
        // Static flag, cleared before FormMain is built, since it is shared by every test that
        // runs in the same process.
        MyApplication.first_run = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The controller is kept so tests can pause and resume this same FormMain.
        controller = Robolectric.buildActivity(FormMain.class).setup();
        main = controller.get();
        projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");
    }

    /** The running entry began the given minutes ago, on a whole minute as startTiming stores it. */
    public static void runningFor(int minutes) {
        // The current time is cut down to a whole minute by dividing by 60000 and multiplying
        // back, then moved back the given minutes; for 60 the entry began an hour before the
        // current minute. Every row with a null tilltime is changed.
        SqlHelper.database.execSQL("update times set fromtime = ? where tilltime is null",
                new Object[] {System.currentTimeMillis() / 60000 * 60000 - minutes * 60000L});
    }

    static String running(String field) {
        // The field name is joined into the SQL text; callers pass column names.
        return SqlHelper.OpenSqlGetFieldValue("select " + field + " from times where tilltime is null", "");
    }

    static long projectMinutes(String projectNr) {
        return SqlHelper.OpenSqlGetFieldValue("select minutesneeded from projects where project_nr = ?", new String[] {projectNr}, 0L);
    }

    @Test
    public void taskStartedOnTodoViewIsTakenUpWhenFormMainResumes() {
        String todoNr = XTFuncs.GUIDString();
        ContentValues todo = new ContentValues();
        todo.put("todo_nr", todoNr);
        todo.put("project_nr", projectNr);
        todo.put("subject", "Mow the lawn");
        SqlHelper.database.insert("todo", null, todo);
        // FormMain is paused before the task screen is built on top, as when a user opens it.
        controller.pause();

        FormTodoView view = Robolectric.buildActivity(FormTodoView.class,
                new Intent(main, FormTodoView.class).putExtra("todo_nr", todoNr)).setup().get();
        // Starting the task from its menu closes the task screen; the start is taken up by
        // FormMain.
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todoview_todostart));
        assertTrue(view.isFinishing());

        // On resume, FormMain starts the task's entry, with the task's project as the entry's
        // project.
        controller.resume();
        assertEquals(todoNr, running("todo_nr"));
        assertEquals(projectNr, running("project_nr"));
        // The default shared preferences file is named package name plus _preferences; the command
        // stored there reads 0 once FormMain has handled it.
        assertEquals(0L, main.getSharedPreferences(main.getPackageName() + "_preferences", 0).getLong("command", 0));
    }

    @Test
    public void longPressOnBackClosesTheScreensOnlyUpToFormMain() {
        Intent viewProject = new Intent(main, FormProjectView.class).putExtra("project_nr", projectNr);
        controller.pause();
        FormProjectView view = Robolectric.buildActivity(FormProjectView.class, viewProject).setup().get();
        // Long back closes this screen.
        view.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(view.isFinishing());

        controller.resume();
        // After FormMain has resumed, a new project screen opened with the same intent stays open,
        // so the long back affected only the screens that were open.
        assertFalse(Robolectric.buildActivity(FormProjectView.class, viewProject).setup().get().isFinishing());
    }

    @Test
    public void pausedMinutesAreLeftOutOfTheEntryAndTheProjectTotal() {
        main.startTiming(projectNr, "");
        runningFor(60);
        main.findViewById(R.id.btnMainPause).performClick();
        // The pause start is moved back 1,200,000 ms, 20 minutes, before the second click ends the
        // pause.
        SqlHelper.database.execSQL("update times set pausedsince = pausedsince - 1200000");
        main.findViewById(R.id.btnMainPause).performClick();
        assertEquals("20", running("minutespause"));

        main.findViewById(R.id.btnMainStop).performClick();
        // 60 minutes run, less the 20 paused, leaves 40, and the project total gets the same 40.
        assertEquals(40L, SqlHelper.OpenSqlGetFieldValue("select minutesneeded from times", 0L));
        assertEquals(40L, projectMinutes(projectNr));
    }

    @Test
    public void stopRightAfterStartDropsTheEntryAndAnUnusedQuickstartProject() {
        // A project named from the quick start text followed by 1.
        String quick = XTFuncs.XTProjectAdd(main.getString(R.string.txtQuickstart) + " 1", "2", "", "");
        main.startTiming(quick, "");
        main.findViewById(R.id.btnMainStop).performClick();

        // Stopping at once leaves no times row, and the quick start project gets a storniert value
        // above 0.
        assertEquals(0, SqlHelper.OpenSqlGetFieldValue("select count(*) from times", 0));
        assertTrue(SqlHelper.OpenSqlGetFieldValue("select storniert from projects where project_nr = ?", new String[] {quick}, 0L) > 0);
    }

    @Test
    public void noStartBeyondTheTrialCap() {
        // maxLimit closed rows are written directly, each one minute long.
        for (int i = 0; i < MyApplication.maxLimit; i++)
            SqlHelper.database.execSQL("insert into times (times_nr, project_nr, user_nr, fromtime, tilltime, minutesneeded) values (?, ?, ?, 0, 60000, 1)",
                    new Object[] {XTFuncs.GUIDString(), projectNr, XTFuncs.emptyGuid});
        // startTiming returns false at the cap, and no row is added.
        assertFalse(main.startTiming(projectNr, ""));
        assertEquals(MyApplication.maxLimit, SqlHelper.OpenSqlGetFieldValue("select count(*) from times", 0));
    }
}
