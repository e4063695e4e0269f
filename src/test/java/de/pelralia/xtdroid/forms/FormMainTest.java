/*
 * Robolectric tests of the main screen's first launch and of timing a project from it. The first
 * test checks that launching FormMain creates the times table and starts the welcome screen, and
 * that a second launch starts no welcome screen. The second test adds a project and starts it
 * through the project selector's returned result. It then backdates the open entry, stops it, and
 * checks that the entry is closed and its minutes are added to the project.
 */
package de.pelralia.xtdroid.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

@RunWith(RobolectricTestRunner.class)
public class FormMainTest {

    @Test
    public void freshInstallCreatesDatabaseAndShowsWelcomeOnce() {
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        // sqlite_master lists the database's tables, so a count of 1 for the name times shows the
        // schema exists after setup.
        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from sqlite_master where name = 'times'", 0));
        assertEquals(FormWelcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        FormMain again = Robolectric.buildActivity(FormMain.class).setup().get();
        Intent next;
        // The second launch may start several screens, so the queue of started intents is drained
        // until null, and none of them may be the welcome screen.
        while ((next = shadowOf(again).getNextStartedActivity()) != null)
            assertNotEquals(FormWelcome.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startAndStopFromFormMainLeavesOneClosedEntryAndAddsItsMinutes() {
        ActivityController<FormMain> controller = Robolectric.buildActivity(FormMain.class).setup();
        FormMain main = controller.get();
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");

        main.findViewById(R.id.btnMainStartProject).performClick();
        Intent selector = shadowOf(main).getNextStartedActivity();
        // FormMain can start other screens before the selector, so started intents are skipped
        // until the selector's one comes up.
        while (!selector.getComponent().getClassName().equals(FormProjectSelector.class.getName()))
            selector = shadowOf(main).getNextStartedActivity();
        // The selector's answer carries the chosen project number as the intent's action.
        shadowOf(main).receiveResult(selector, Activity.RESULT_OK, new Intent().setAction(projectNr));
        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from times where tilltime is null", 0));

        // the entry has been running for 25 minutes
        long minuteNow = System.currentTimeMillis() / 60000 * 60000;
        // minuteNow is the clock cut down to a whole minute. 1500000 ms is 25 × 60000, so fromtime
        // lands exactly 25 minutes back, provided the stop falls in the same minute. The update
        // has no where clause and only the one running row exists.
        SqlHelper.database.execSQL("update times set fromtime = ?", new Object[] {minuteNow - 1500000});
        main.findViewById(R.id.btnMainStop).performClick();

        assertEquals(1, SqlHelper.OpenSqlGetFieldValue("select count(*) from times where tilltime is not null", 0));
        assertEquals(0, SqlHelper.OpenSqlGetFieldValue("select count(*) from times where tilltime is null", 0));
        // The project's minutesneeded must now hold the stopped entry's 25 minutes. It is read as
        // a long, hence 0L.
        long minutes = SqlHelper.OpenSqlGetFieldValue("select minutesneeded from projects where project_nr = '" + projectNr + "'", 0L);
        assertEquals(25, minutes);
    }
}
