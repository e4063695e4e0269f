package de.pelralia.xtdroid.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 9: time entries added, viewed, edited, moved, deleted and split, from FormMain. */
@RunWith(RobolectricTestRunner.class)
public class TimeEntriesTest {

    /**
     * Rebuilt by startMain before every test; openAdd and openFromList start their screens from
     * its menu, and some tests read its queue of started activities.
     */
    FormMain main;

    @Before
    public void startMain() {
        // With this executor an AsyncTask's background work runs at once on the calling thread, so
        // the asserts that follow a save or a load see its result without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start, resume and visible, as the user would
        // first see it.
        main = Robolectric.buildActivity(FormMain.class).setup().get();
    }

    @After
    public void noSyncUser() {
        // The field is static, so the value set by the synchronised-user test would otherwise stay
        // in place for the tests that run after it in the same process.
        XTFuncs.emptyGuid = "11111111-1111-1111-1111-111111111111";
    }

    /** The next started activity of the given class (FormMain also starts FormWelcome and the like). */
    static Intent next(Activity from, Class<?> cls) {
        // Each call pops intents until one matches. Intents for other classes are consumed and
        // lost, so two calls for the same class need two separate starts of it.
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        // Reached once the queue is empty, so a screen the code under test never started fails the
        // test here rather than with a null intent later.
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /**
     * Each argument is bound as text through String.valueOf, so numbers such as millisecond times
     * can be passed directly.
     */
    static long count(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = String.valueOf(args[i]);
        // The long default 0L also sets the type of the returned value.
        return SqlHelper.OpenSqlGetFieldValue(sql, a, 0L);
    }

    /** A closed entry as the program stores one: the project's total grows by its minutes. */
    static String entry(String projectNr, int year, int month, int day, int fromHour, int minutes) {
        // GregorianCalendar months start at 0, hence month - 1: entry(garden, 2026, 3, 14, 9, 90)
        // begins on 14 March 2026 at 09:00.
        Calendar from = new GregorianCalendar(year, month - 1, day, fromHour, 0);
        // The new row's key, returned so the caller can find or change the row later.
        String timesNr = XTFuncs.GUIDString();
        // The till time is the start plus minutes times 60000 ms, so the example above ends at
        // 10:30 with 90 minutes needed, no pause and state 0. itemdate is the start as returned by
        // XTDateClearTime.
        SqlHelper.database.execSQL("insert into times (times_nr, project_nr, user_nr, todo_nr, itemdate, fromtime, tilltime, minutesneeded, minutespause, state)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, 0, 0)", new Object[] {timesNr, projectNr, XTFuncs.emptyGuid, XTFuncs.emptyGuid,
                XTFuncs.XTDateClearTime(from).getTimeInMillis(), from.getTimeInMillis(), from.getTimeInMillis() + minutes * 60000L, minutes});
        // Inserting the row alone leaves the project total behind; the tests compare that total
        // after edits, moves and deletes, so it must already include this entry.
        SqlHelper.database.execSQL("update projects set minutesneeded = minutesneeded + ? where project_nr = ?", new Object[] {minutes, projectNr});
        return timesNr;
    }

    /** Keys typed one by one, so the field's input filters see each of them. */
    static void type(EditText e, String keys) {
        // Focus is taken before typing, and the text is cleared, so earlier content does not run
        // into the new keys.
        e.requestFocus();
        e.setText("");
        // Each character is inserted at the cursor as its own edit, so a filter that formats while
        // typing, for example turning 0830 into 08:30, sees every keystroke as it would on a
        // device.
        for (char c : keys.toCharArray())
            e.getText().insert(e.getSelectionEnd(), String.valueOf(c));
    }

    /** A tap on the icon at the field's right end. */
    static void tapIcon(EditText e) {
        // Only an ACTION_UP event is sent, one pixel inside the field's right edge and 5 pixels
        // down; the tests rely on this opening the field's icon menu.
        e.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, e.getRight() - 1, 5, 0));
    }

    /**
     * Works through the main menu item, as a user would, rather than starting FormTimestampEdit
     * directly, so the intent FormMain builds for a new entry is the one used.
     */
    FormTimestampEdit openAdd() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.opt_main_timestamp_add));
        return Robolectric.buildActivity(FormTimestampEdit.class, next(main, FormTimestampEdit.class)).setup().visible().get();
    }

    /** The time entry list from the main menu, and its first row opened. */
    FormTimestampView openFromList() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.opt_main_report_timestamps));
        FormReportTimestamps list = Robolectric.buildActivity(FormReportTimestamps.class, next(main, FormReportTimestamps.class)).setup().get();
        // Lets posted work such as the list load finish, so row 0 exists before it is clicked.
        ShadowLooper.idleMainLooper();
        // Opens the first row; tests that call this helper have stored exactly one entry at that
        // point.
        shadowOf(list.getListView()).performItemClick(0);
        FormTimestampView view = Robolectric.buildActivity(FormTimestampView.class, next(list, FormTimestampView.class)).setup().get();
        // Runs what the view posts while loading, so its labels hold the entry's totals before the
        // caller reads them.
        ShadowLooper.idleMainLooper();
        return view;
    }

    /**
     * Saves from a fresh edit screen started by the view's menu; the view is not resumed
     * afterwards, so callers check results in the database.
     */
    static void editTill(FormTimestampView view, String till) {
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_timestampview_timestampedit));
        FormTimestampEdit edit = Robolectric.buildActivity(FormTimestampEdit.class, next(view, FormTimestampEdit.class)).setup().visible().get();
        type(edit.findViewById(R.id.edTillTime), till);
        // The View argument is passed as null; the save path works from the form's fields.
        edit.onClickSave(null);
    }

    void fill(FormTimestampEdit edit, String projectNr, String date, String from, String till) {
        edit.findViewById(R.id.btnProject).performClick();
        // The project selector is not run. Its result is faked with RESULT_OK and the chosen
        // project number set as the intent's action, and the edit screen reads it from there.
        shadowOf(edit).receiveResult(next(edit, FormProjectSelector.class), Activity.RESULT_OK, new Intent().setAction(projectNr));
        // Date and times are typed as bare digits: 03142026 becomes 03/14/2026 in the field, as
        // the next test asserts.
        type(edit.findViewById(R.id.edDate), date);
        type(edit.findViewById(R.id.edFromTime), from);
        type(edit.findViewById(R.id.edTillTime), till);
    }

    @Test
    public void addEntryTypedThroughFiltersWithLocationPhraseActivityAndPriceGroup() {
        // a synchronised user sees activities and price groups; the server sent these
        XTFuncs.emptyGuid = "a0000000-0000-0000-0000-000000000001";
        // XTProjectAdd returns the new project's number, used as the key in every later query.
        String garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        // Points the project at the price table id pt; t1 is the active table with that id and
        // rates only pg-senior, so of the two groups only Senior belongs to this project.
        SqlHelper.database.execSQL("update projects set getpricefrom = 4, pricetable_id_nr = 'pt' where project_nr = ?", new Object[] {garden});
        SqlHelper.database.execSQL("insert into pricetables (pricetable_nr, pricetable_id_nr, active) values ('t1', 'pt', 1)");
        SqlHelper.database.execSQL("insert into pricegrouprates (pricegrouprate_nr, pricetable_nr, pricegroup_nr) values ('r1', 't1', 'pg-senior')");
        SqlHelper.database.execSQL("insert into pricegroups (pricegroup_nr, pricegroupname) values ('pg-junior', 'Junior'), ('pg-senior', 'Senior')");
        SqlHelper.database.execSQL("insert into activities (activity_nr, activityname, active) values ('ac-mow', 'Mowing', 1), ('ac-plant', 'Planting', 1)");
        SqlHelper.database.execSQL("insert into textphrases (textphrase_nr, textphrase, active, date_created) values ('tp1', 'Front lawn', 1, 1)");
        // An earlier entry on 13 March, 08:00 for 60 minutes, whose location gives the list of
        // used locations one entry, Main Street 5.
        String earlier = entry(garden, 2026, 3, 13, 8, 60);
        SqlHelper.database.execSQL("update times set location = 'Main Street 5' where times_nr = ?", new Object[] {earlier});

        FormTimestampEdit edit = openAdd();
        fill(edit, garden, "03142026", "0830", "1215");
        assertEquals("03/14/2026 08:30 12:15", ((TextView) edit.findViewById(R.id.edDate)).getText() + " "
                + ((TextView) edit.findViewById(R.id.edFromTime)).getText() + " " + ((TextView) edit.findViewById(R.id.edTillTime)).getText());
        ((EditText) edit.findViewById(R.id.edMinutesPause)).setText("15");

        // the phone's position, south of the equator
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A last known GPS fix is placed on the shadowed LocationManager, after the permission is
        // granted, for the first icon choice to pick up; its latitude later shows up in
        // GPS_latitude.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        shadowOf((LocationManager) edit.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        tapIcon(edit.findViewById(R.id.edLocation));
        // The first item of the location menu; the fix's latitude reaches the saved row even
        // though the address is later replaced from the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tapIcon(edit.findViewById(R.id.edLocation));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the list of used locations
        // Kept so the selector's result can be delivered against the same request that started it.
        Intent toSelector = next(edit, FormLocationSelector.class);
        FormLocationSelector selector = Robolectric.buildActivity(FormLocationSelector.class, toSelector).setup().get();
        // a search typed: the cursors the screen requeries when the user comes back to it are all open
        ((EditText) selector.findViewById(R.id.edSearch)).setText("Main");
        // getManagedCursors lists the cursors the selector handed to the activity to manage; each
        // must still be open after the search.
        for (android.database.Cursor managed : shadowOf(selector).getManagedCursors())
            assertFalse(managed.isClosed());
        // Row 0 of the filtered list is the earlier entry's location, Main Street 5.
        shadowOf(selector.getListView()).performItemClick(0);
        // The selector's own result code and intent are passed to the edit screen, as the system
        // would on return.
        shadowOf(edit).receiveResult(toSelector, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.opt_timestampedit_timestampshowonmap));
        // The map intent carries the location as a geo query around 0,0, so the address typed or
        // chosen, not the GPS fix, is what gets shown.
        assertEquals("geo:0,0?q=Main Street 5", shadowOf(edit).getNextStartedActivity().getDataString());

        tapIcon(edit.findViewById(R.id.edComment));
        // The comment menu's first item takes the only active text phrase, Front lawn, into the
        // comment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((Spinner) edit.findViewById(R.id.spActivity)).setSelection(2); // "", Mowing, Planting
        ((Spinner) edit.findViewById(R.id.spPricegroup)).setSelection(0); // only the project's price table's group
        // Runs the spinner selection callbacks before saving, so the chosen activity and price
        // group are stored.
        ShadowLooper.idleMainLooper();
        edit.onClickSave(null);

        // The screen closes after a valid save.
        assertTrue(edit.isFinishing());
        // 08:30 to 12:15 is 225 minutes, less the 15-minute pause, giving 210. The row is found by
        // excluding the earlier entry's number.
        assertEquals("210|Main Street 5|Front lawn|ac-plant|pg-senior|-33.87", SqlHelper.OpenSqlGetFieldValue(
                "select minutesneeded || '|' || location || '|' || comment || '|' || activity_nr || '|' || pricegroup_nr || '|' || GPS_latitude from times where times_nr <> ?",
                new String[] {earlier}, ""));
        // The project's 60 minutes from the earlier entry plus the new 210.
        assertEquals(270, count("select minutesneeded from projects where project_nr = ?", garden));
    }

    @Test
    public void entryViewedFromTheListEditedMovedAndDeleted() {
        String garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        String office = XTFuncs.XTProjectAdd("Office", "2", "", "");
        // 14 March 09:00 to 10:30, 90 minutes.
        String timesNr = entry(garden, 2026, 3, 14, 9, 90);
        SqlHelper.database.execSQL("update projects set priceperbillingunit = 50 where project_nr = ?", new Object[] {garden});

        FormTimestampView view = openFromList();
        // The view shows 90 minutes as 1:30 h.
        assertEquals("1:30 h", ((TextView) view.findViewById(R.id.lbTotal)).getText().toString());
        // The check expects 75 in the money label, which is 1.5 hours times the project's price of
        // 50.
        assertTrue(((TextView) view.findViewById(R.id.lbTotalMoney)).getText().toString().contains("75"));

        // edit: the end moves from 10:30 to 11:00
        editTill(view, "1100");
        // 09:00 to 11:00 is 120 minutes, and the project total moves from 90 to the same 120.
        assertEquals(120, count("select minutesneeded from times where times_nr = ?", timesNr));
        assertEquals(120, count("select minutesneeded from projects where project_nr = ?", garden));

        // move to another project
        view.onClickSetProject(view.findViewById(R.id.lbProjectname));
        // onClickSetProject starts the project selector; its result is faked with the office
        // project's number as the action.
        shadowOf(view).receiveResult(next(view, FormProjectSelector.class), Activity.RESULT_OK, new Intent().setAction(office));
        assertEquals(office, SqlHelper.OpenSqlGetFieldValue("select project_nr from times where times_nr = ?", new String[] {timesNr}, ""));
        // All of the entry's 120 minutes leave the garden project and are added to the office
        // project.
        assertEquals(0, count("select minutesneeded from projects where project_nr = ?", garden));
        assertEquals(120, count("select minutesneeded from projects where project_nr = ?", office));

        // moved back in the edit form: the project it moves to gets all its minutes
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_timestampview_timestampedit));
        FormTimestampEdit edit = Robolectric.buildActivity(FormTimestampEdit.class, next(view, FormTimestampEdit.class)).setup().visible().get();
        edit.findViewById(R.id.btnProject).performClick();
        shadowOf(edit).receiveResult(next(edit, FormProjectSelector.class), Activity.RESULT_OK, new Intent().setAction(garden));
        // The entry is moved back through the edit form rather than the view; the totals must
        // follow the same way.
        edit.onClickSave(null);
        assertEquals(0, count("select minutesneeded from projects where project_nr = ?", office));
        assertEquals(120, count("select minutesneeded from projects where project_nr = ?", garden));

        // delete after confirming
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_timestampview_timestampdelete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets what the delete posts run, including the view closing.
        ShadowLooper.idleMainLooper();
        // The row is kept with storniert set rather than removed, and both project totals drop
        // back to 0.
        assertEquals(1, count("select count(*) from times where storniert is not null and times_nr = ?", timesNr));
        assertEquals(0, count("select minutesneeded from projects where project_nr = ?", office));
        assertEquals(0, count("select minutesneeded from projects where project_nr = ?", garden));
        assertTrue(view.isFinishing());
    }

    @Test
    public void commentSetInTheLowerOfTwoEntryViewsGoesToItsEntry() {
        String garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        // Two entries of the same project on successive days, so each view has its own entry.
        String one = entry(garden, 2026, 3, 13, 8, 30);
        String two = entry(garden, 2026, 3, 14, 8, 30);
        ActivityController<FormTimestampView> first = Robolectric.buildActivity(FormTimestampView.class,
                new Intent(main, FormTimestampView.class).putExtra("times_nr", one)).setup();
        ShadowLooper.idleMainLooper();
        // entry two's view on top, then back to entry one's
        first.pause();
        Robolectric.buildActivity(FormTimestampView.class, new Intent(main, FormTimestampView.class).putExtra("times_nr", two)).setup();
        ShadowLooper.idleMainLooper();
        first.resume();
        ShadowLooper.idleMainLooper();
        // The comment panel of entry one's view, the one created first, is clicked after it
        // resumes.
        first.get().findViewById(R.id.paComment).performClick();
        AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) comment.findViewById(R.id.text_edit)).setText("Hedge cut");
        // The dialog's OK button writes the comment; the idle lets what it posts finish before the
        // database is read.
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Hedge cut", SqlHelper.OpenSqlGetFieldValue("select ifnull(comment, '') from times where times_nr = ?", new String[] {one}, ""));
        // Entry two, whose view was created last, must keep no such comment.
        assertEquals(0, count("select count(*) from times where comment = 'Hedge cut' and times_nr = ?", two));
    }

    @Test
    public void newEntryAfterAnEditTakesNeitherItsTaskNorItsMinutes() {
        String garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        String office = XTFuncs.XTProjectAdd("Office", "2", "", "");
        // The task starts at 90 minutes, matching the 90-minute entry assigned to it in the next
        // line.
        SqlHelper.database.execSQL("insert into todo (todo_nr, project_nr, user_nr, subject, minutesneeded) values ('hedge', ?, '', 'Hedge', 90)", new Object[] {garden});
        SqlHelper.database.execSQL("update times set todo_nr = 'hedge' where times_nr = ?", new Object[] {entry(garden, 2026, 3, 14, 9, 90)});
        editTill(openFromList(), "1100");
        // Editing the end time to 11:00 raises the task as it raises the project: 90 becomes 120.
        assertEquals(120, count("select minutesneeded from todo where todo_nr = 'hedge'"));

        // the work days report adds an entry without naming a project or task
        main.onOptionsItemSelected(new RoboMenuItem(R.id.opt_main_report_workdays));
        FormReportWorkDays days = Robolectric.buildActivity(FormReportWorkDays.class, next(main, FormReportWorkDays.class)).setup().get();
        // The work days report's own menu item adds the entry, with no project or task named.
        days.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportworkdays_addtimestamp));
        FormTimestampEdit edit = Robolectric.buildActivity(FormTimestampEdit.class, next(days, FormTimestampEdit.class)).setup().visible().get();
        // 08:00 to 09:00 on 15 March for the office project, 60 minutes.
        fill(edit, office, "03152026", "0800", "0900");
        edit.onClickSave(null);

        assertEquals(60, count("select minutesneeded from projects where project_nr = ?", office));
        assertEquals(XTFuncs.emptyGuid, SqlHelper.OpenSqlGetFieldValue("select todo_nr from times where project_nr = ?", new String[] {office}, ""));
        assertEquals(120, count("select minutesneeded from todo where todo_nr = 'hedge'"));

        // a new entry opened without a task, the task picked in its selector: the task gets its minutes
        edit = openAdd();
        // 08:00 to 08:45 on 16 March, 45 minutes, on the garden project.
        fill(edit, garden, "03162026", "0800", "0845");
        edit.findViewById(R.id.btnTodo).performClick();
        // The task selector's result is faked with the task number as the action.
        shadowOf(edit).receiveResult(next(edit, FormTodoSelector.class), Activity.RESULT_OK, new Intent().setAction("hedge"));
        edit.onClickSave(null);
        // 120 plus the 45 minutes of the new entry.
        assertEquals(165, count("select minutesneeded from todo where todo_nr = 'hedge'"));

        // that entry moved to another task: the task it moves to gets all its minutes
        SqlHelper.database.execSQL("insert into todo (todo_nr, project_nr, user_nr, subject, minutesneeded) values ('weed', ?, '', 'Weed', 0)", new Object[] {garden});
        // Opened directly with the entry's number as the times_nr extra; it is the only row of 45
        // minutes, the others having 120 and 60.
        edit = Robolectric.buildActivity(FormTimestampEdit.class, new Intent(main, FormTimestampEdit.class).putExtra("times_nr",
                SqlHelper.OpenSqlGetFieldValue("select times_nr from times where minutesneeded = 45", ""))).setup().visible().get();
        edit.findViewById(R.id.btnTodo).performClick();
        shadowOf(edit).receiveResult(next(edit, FormTodoSelector.class), Activity.RESULT_OK, new Intent().setAction("weed"));
        edit.onClickSave(null);
        // 165 less 45 back to 120 for the old task, and all 45 minutes to the new one, which
        // started at 0.
        assertEquals(120, count("select minutesneeded from todo where todo_nr = 'hedge'"));
        assertEquals(45, count("select minutesneeded from todo where todo_nr = 'weed'"));
    }

    @Test
    public void entryCrossingMidnightIsSplitIntoOneRowPerDay() {
        String garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        FormTimestampEdit edit = openAdd();
        // Ends at 02:30, earlier than the 22:00 start, so the entry reaches into 15 March.
        fill(edit, garden, "03142026", "2200", "0230");
        ((EditText) edit.findViewById(R.id.edMinutesPause)).setText("30");
        // Saved with a 30-minute pause over the whole span of 22:00 to 02:30.
        edit.onClickSave(null);

        // Month 2 is March, because Calendar months start at 0, so this is 15 March at 00:00.
        Calendar midnight = new GregorianCalendar(2026, 2, 15);
        // The row ending at midnight holds 22:00 to 24:00, 120 minutes, less the 30-minute pause,
        // which makes 90.
        assertEquals(90, count("select minutesneeded from times where tilltime = ?", midnight.getTimeInMillis()));
        // The row starting at midnight, dated 15 March, holds 00:00 to 02:30, 150 minutes.
        assertEquals(150, count("select minutesneeded from times where fromtime = ? and itemdate = ?", midnight.getTimeInMillis(), midnight.getTimeInMillis()));
        // The project receives the sum of both rows, 90 plus 150, which matches 270 minutes less
        // the 30-minute pause.
        assertEquals(240, count("select minutesneeded from projects where project_nr = ?", garden));
    }

    @Test
    public void impossibleTimeOrPauseLongerThanTheEntryIsNotSaved() {
        String garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        FormTimestampEdit edit = openAdd();
        // The till time is typed as 930, one digit short of a full time.
        fill(edit, garden, "03142026", "0930", "930");
        EditText till = edit.findViewById(R.id.edTillTime);
        // The filter puts the colon after the first two digits, so 930 reads 93:0.
        assertEquals("93:0", till.getText().toString());
        edit.onClickSave(null);
        // An impossible time is reported as an error on the till field.
        assertEquals(edit.getString(R.string.txtEnterValidTime), till.getError());

        // The till time is now valid: 09:30 to 10:00 is 30 minutes.
        type(till, "1000");
        ((EditText) edit.findViewById(R.id.edMinutesPause)).setText("45");
        edit.onClickSave(null);
        // A 45-minute pause is longer than the 30-minute entry and is reported on the till field.
        assertEquals(edit.getString(R.string.txtFromNotBiggerThenTill), till.getError());
        assertFalse(edit.isFinishing());
        // No row was written by either save, and the screen stays open.
        assertEquals(0, count("select count(*) from times"));
    }

    @Test
    public void commentAskedOnStartIsKeptAsTextPhraseAndOfferedAgain() {
        String garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        // With this mode set on the project, startTiming opens FormCommentEdit, which the test
        // then takes from main's started activities.
        SqlHelper.database.execSQL("update projects set addtimestampmode = 1 where project_nr = ?", new Object[] {garden}); // ask on start
        main.startTiming(garden, "");
        FormCommentEdit comment = Robolectric.buildActivity(FormCommentEdit.class, next(main, FormCommentEdit.class)).setup().get();
        ((EditText) comment.findViewById(R.id.edComment)).setText("Hedge cut");
        ((CheckBox) comment.findViewById(R.id.chkbxTextphrase)).setChecked(true);
        comment.onClickSave(null);
        assertEquals(1, count("select count(*) from times where comment = 'Hedge cut'"));
        // Moves every row's start back 1,500,000 ms, which is 25 minutes; here only the one
        // running entry exists.
        SqlHelper.database.execSQL("update times set fromtime = fromtime - 1500000"); // ran 25 minutes

        main.startTiming(garden, "");
        comment = Robolectric.buildActivity(FormCommentEdit.class, next(main, FormCommentEdit.class)).setup().get();
        // Opens the phrase menu; its first item is the phrase stored by the first save.
        comment.onClickSetComment(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        comment.onClickSave(null);
        assertEquals(2, count("select count(*) from times where comment = 'Hedge cut'"));
        // The second save takes the phrase from the list, and the phrase table still holds one
        // active row for it.
        assertEquals(1, count("select count(*) from textphrases where textphrase = 'Hedge cut' and active = 1"));
    }

    @Test
    public void trialKeepsAtMostFiftyEntries() {
        String garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        // 49 entries of 30 minutes on January days 1 to 28, one short of the 50 the test treats as
        // the cap.
        for (int i = 0; i < 49; i++)
            entry(garden, 2026, 1, 1 + i % 28, 8, 30);

        FormTimestampEdit edit = openAdd();
        // With 49 rows, opening a new entry shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fill(edit, garden, "03142026", "0800", "0900");
        // Saving the 50th entry through the menu's Save and new.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.opt_timestampedit_saveandnew));
        assertEquals(50, count("select count(*) from times"));
        // "Save and new", from the menu or the button, holds the next entry to the cap at once
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Every helper entry is in January, so the latest start is the 14 March entry, and the
        // count goes back to 49.
        SqlHelper.database.execSQL("delete from times where fromtime = (select max(fromtime) from times)");
        edit = openAdd();
        fill(edit, garden, "03152026", "0800", "0900");
        // The same check through the Save and new button instead of the menu item.
        edit.findViewById(R.id.btnSaveAndNew).performClick();
        assertEquals(50, count("select count(*) from times"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        edit = openAdd();
        // At 50 rows, opening a new entry shows this dialog at once.
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(blocked.isShowing());
        // The dialog cannot be cancelled, so it cannot be dismissed without choosing a button.
        assertFalse(shadowOf(blocked).isCancelable());
        blocked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button closes the edit screen, and starting timing is refused too.
        assertTrue(edit.isFinishing());
        assertFalse(main.startTiming(garden, ""));
        assertEquals(50, count("select count(*) from times"));
    }
}
