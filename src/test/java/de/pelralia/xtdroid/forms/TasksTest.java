package de.pelralia.xtdroid.forms;

import static de.pelralia.xtdroid.forms.ClientsTest.count;
import static de.pelralia.xtdroid.forms.ClientsTest.fromMainMenu;
import static de.pelralia.xtdroid.forms.ClientsTest.latestAlert;
import static de.pelralia.xtdroid.forms.ClientsTest.next;
import static de.pelralia.xtdroid.forms.ClientsTest.rowItem;
import static de.pelralia.xtdroid.forms.ProjectsTest.addTask;
import static de.pelralia.xtdroid.forms.ProjectsTest.names;
import static de.pelralia.xtdroid.forms.ProjectsTest.pickProject;
import static de.pelralia.xtdroid.forms.ProjectsTest.returnResult;
import static de.pelralia.xtdroid.forms.ProjectsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditTodoList;
import de.pelralia.xtdroid.utils.TodoTask;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 8: tasks, from FormMain's options menu. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    @Before
    public void setUp() {
        // Uses the same database and app preparation as the client tests, so each task test starts
        // from known data.
        ClientsTest.prepare();
    }

    /**
     * Returns one column of the live, non-cancelled task with that subject, or an empty string
     * when no such task exists.
     */
    static String todo(String column, String subject) {
        return SqlHelper.OpenSqlGetFieldValue("select " + column + " from todo where subject = ? and storniert is null", new String[] {subject}, "");
    }

    @Test
    public void taskJobFromFormMain() throws Exception {
        String website = XTFuncs.XTProjectAdd("Website", "P-1", "", "");
        String hotline = XTFuncs.XTProjectAdd("Hotline", "P-2", "", "");
        // Added before the list opens, so this task gets number 1 and the task created below gets
        // number 2.
        addTask(hotline, "Answer calls");
        FormTodoList list = fromMainMenu(R.id.opt_main_todos, FormTodoList.class);
        ListView lv = list.findViewById(android.R.id.list);

        // add, with the project chosen in the project selector
        list.findViewById(R.id.btnNew).performClick();
        FormTodoEdit edit = next(list, FormTodoEdit.class);
        ((EditText) edit.findViewById(R.id.edSubject)).setText("Write texts");
        // Opens the project selector; the picked project comes back to the editor through
        // `returnResult`.
        edit.onClickFindProject(edit.findViewById(R.id.btnProject));
        FormProjectSelector projects = next(edit, FormProjectSelector.class);
        pickProject(projects, "Website");
        returnResult(edit, projects);
        edit.onClickSave(null);
        // A valid save closes the editor.
        assertTrue(edit.isFinishing());
        assertEquals(website, todo("project_nr", "Write texts"));
        list.reloadCursor();
        // The reloaded cursor reaches the list only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("[1] Answer calls;[2] Write texts;", names(lv, R.id.todo_entry));

        // edit from the row's long-press menu
        long writeTexts = lv.getItemIdAtPosition(1);
        // This long-press menu entry opens the editor for the row's ID.
        list.onContextItemSelected(rowItem(FormTodoList.MENU_TASK_VIEW, writeTexts));
        edit = next(list, FormTodoEdit.class);
        ((EditText) edit.findViewById(R.id.edComment)).setText("home page first");
        edit.onClickSave(null);
        assertEquals("home page first", todo("comment", "Write texts"));

        // a task another user created keeps its creator when read and written back
        String eva = XTFuncs.GUIDString();
        SqlHelper.database.execSQL("insert into users (user_nr, firstname, lastname) values (?, 'Eva', 'Lee')", new Object[] {eva});
        SqlHelper.database.execSQL("update todo set creator_nr = ? where subject = 'Write texts'", new Object[] {eva});
        TodoTask task = new TodoTask();
        task.read(todo("todo_nr", "Write texts"));
        assertTrue(task.write());
        assertEquals(eva, todo("creator_nr", "Write texts"));

        // view: a row tap; task state and move to another project
        ProjectsTest.tapRow(lv, 1);
        FormTodoView view = next(list, FormTodoView.class);
        assertTrue(shown(view, R.id.lbSubject).contains("Write texts"));
        view.onClickSetTaskstate(null);
        // The state dialog lists the states in enum order, so the ordinal is the row to tap; the
        // database stores `getValue()`, which is what the next line compares.
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTTaskState.InProgress.ordinal());
        assertEquals(String.valueOf(XTFuncs.XTTaskState.InProgress.getValue()), todo("taskstate", "Write texts"));
        view.onClickSetProject(view.findViewById(R.id.lbProjectname));
        projects = next(view, FormProjectSelector.class);
        pickProject(projects, "Hotline");
        returnResult(view, projects);
        assertEquals(hotline, todo("project_nr", "Write texts"));
        ((CheckBox) view.findViewById(R.id.chkbxDone)).setChecked(true);
        // Checking Done stores the Done state and sets the done date straight away.
        assertEquals(String.valueOf(XTFuncs.XTTaskState.Done.getValue()), todo("taskstate", "Write texts"));
        assertFalse(todo("donedate", "Write texts").equals(""));

        // state filter: open tasks only hides the done one; search; date range
        list.findViewById(R.id.lbFilterTaskstate).performClick();
        // The Open filter hides the task just marked done, leaving only task 1.
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTFilterTaskState.Open.ordinal());
        ShadowLooper.idleMainLooper();
        assertEquals("[1] Answer calls;", names(lv, R.id.todo_entry));
        list.findViewById(R.id.lbFilterTaskstate).performClick();
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTFilterTaskState.All.ordinal());
        ShadowLooper.idleMainLooper();
        assertEquals(2, lv.getCount());
        ((EditText) list.findViewById(R.id.edSearch)).setText("calls");
        // The search text filters the list through the looper, keeping only the subject that
        // contains "calls".
        ShadowLooper.idleMainLooper();
        assertEquals("[1] Answer calls;", names(lv, R.id.todo_entry));
        list.onClickClearSearch(null);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_daterange_day));
        ShadowLooper.idleMainLooper();
        // Both tasks were created today, so the day range still shows both; one day back shows
        // none.
        assertEquals(2, lv.getCount());
        list.onClickPrev(null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, lv.getCount());
        list.findViewById(R.id.lbDateRange).performClick();
        // Back to all dates, so the later steps see every task.
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTDateRangeMode.ALL.ordinal());

        // the settings screen
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_preferences));
        assertNotNull(next(list, PreferencesEditTodoList.class).findPreference("showtodonumber"));

        // delete
        list.onContextItemSelected(rowItem(FormTodoList.MENU_DELETE, writeTexts));
        // Confirms the delete dialog, after which the task is kept but marked cancelled, as the
        // next check on `storniert` shows.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("select count(*) from todo where subject = 'Write texts' and storniert is not null"));

        // select: FormMain's "start task" offers the open tasks, the chosen one is timed
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        main.findViewById(R.id.btnMainStartTodo).performClick();
        FormTodoSelector selector = next(main, FormTodoSelector.class);
        ListView rows = selector.findViewById(android.R.id.list);
        // a task added with the selector's New is offered at once
        int offered = rows.getCount();
        selector.findViewById(R.id.btnNew).performClick();
        edit = next(selector, FormTodoEdit.class);
        ((EditText) edit.findViewById(R.id.edSubject)).setText("Call back");
        edit.onClickFindProject(edit.findViewById(R.id.btnProject));
        projects = next(edit, FormProjectSelector.class);
        pickProject(projects, "Website");
        returnResult(edit, projects);
        edit.onClickSave(null);
        // Hands the editor's result back so the selector reloads and offers the new task.
        returnResult(selector, edit);
        assertEquals(offered + 1, rows.getCount());
        // the project filter picked in the selector: the new task of another project is left out
        selector.onClickFilterProjectPick(selector.findViewById(R.id.lbFilterProject));
        projects = next(selector, FormProjectSelector.class);
        pickProject(projects, "Hotline");
        returnResult(selector, projects);
        // The new task belongs to the other project, so filtering to this project brings the count
        // back to what was offered before.
        assertEquals(offered, rows.getCount());
        // Rows are found by converting each row ID back to a task number, since position alone
        // does not say which row holds the task.
        for (int i = 0; i < rows.getCount(); i++)
            if (XTFuncs.XTGetTodoNrFromId(rows.getItemIdAtPosition(i)).equals(todo("todo_nr", "Answer calls")))
                ProjectsTest.pickRow(selector, i);
        returnResult(main, selector);
        // The picked task is now the one being timed, in the only open time entry.
        assertEquals(todo("todo_nr", "Answer calls"), SqlHelper.OpenSqlGetFieldValue("select todo_nr from times where tilltime is null", ""));
    }

    /**
     * One line per live task with a subject, in task-number order, covering every field the CSV
     * round trip must keep: client, project, number, subject, state, priority, progress, comment
     * (empty when null) and a done flag of 0 or 1.
     */
    static final String TASK_ROWS = "select clients.clientname, projects.projectname, projects.projectnumber, todo.todonumber, todo.subject,"
            + " todo.taskstate, todo.priority, todo.progress, ifnull(todo.comment, ''), todo.donedate is not null"
            + " from todo inner join projects on projects.project_nr = todo.project_nr inner join clients on clients.client_nr = projects.client_nr"
            + " where todo.storniert is null and todo.subject <> '' order by todo.todonumber";

    /**
     * Seeds one task in progress with high priority, 40% progress and a comment containing a
     * semicolon, under a client with an ID, plus one done task on a project without a client;
     * returns the first task's number.
     */
    static String addTasks() {
        SqlHelper.database.execSQL("insert into clients (client_nr, clientname, clientid, active) values ('c-acme', 'Acme', 1, 1)");
        String website = XTFuncs.XTProjectAdd("Website", "P-1", "c-acme", "");
        String write = addTask(website, "Write texts");
        SqlHelper.database.execSQL("update todo set taskstate = ?, priority = ?, progress = 40, comment = 'home page; first' where todo_nr = ?",
                new Object[] {XTFuncs.XTTaskState.InProgress.getValue(), XTFuncs.XTPriority.High.ordinal(), write});
        XTFuncs.XTTodoSetTaskstate(addTask(XTFuncs.XTProjectAdd("Hotline", "P-2", "", ""), "Answer calls"), XTFuncs.XTTaskState.Done);
        return write;
    }

    @Test
    public void csvExportThenImportOfTheSameFileGivesTheSameRows() throws Exception {
        addTasks();
        FormTodoList list = fromMainMenu(R.id.opt_main_todos, FormTodoList.class);
        list.findViewById(R.id.lbFilterTaskstate).performClick();
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTFilterTaskState.All.ordinal());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_export_csv));
        ShadowLooper.idleMainLooper();
        java.util.List<String> before = ClientsTest.rows(TASK_ROWS);
        // Exactly the two seeded tasks, one of them done, which is why the filter was set to All
        // before the export.
        assertEquals(2, before.size());

        // into the same data: tasks are matched by their number and stay as they were
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_import_csv));
        ClientsTest.pickImportFile("Tasks.csv");
        // An empty error text means the import read the whole file.
        assertEquals("", list.importError);
        assertEquals(before, ClientsTest.rows(TASK_ROWS));
        // Two projects apart from the all-ones key row: importing matched the existing projects
        // instead of adding copies.
        assertEquals(2, count("select count(*) from projects where project_nr <> '11111111-1111-1111-1111-111111111111'"));

        // into an empty list: tasks come back with their projects and clients, a done one done
        SqlHelper.database.execSQL("delete from todo where subject <> ''");
        SqlHelper.database.execSQL("delete from projects where project_nr <> '11111111-1111-1111-1111-111111111111'");
        SqlHelper.database.execSQL("delete from clients where clientname <> ''");
        FormTodoList again = fromMainMenu(R.id.opt_main_todos, FormTodoList.class);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_import_csv));
        ClientsTest.pickImportFile("Tasks.csv");
        assertEquals(before, ClientsTest.rows(TASK_ROWS));
    }

    @Test
    public void csvLineWithoutTheProjectNameColumnEndsTheImportThere() throws Exception {
        XTFuncs.XTProjectAdd("Website", "P-1", "", "");
        ClientsTest.exportDir().mkdirs();
        java.nio.file.Files.write(new java.io.File(ClientsTest.exportDir(), "short.csv").toPath(),
                ("\"Client\";\"Client ID\";\"Project\"\n\"\";0;\"Website\";\"P-1\";5;Plan\n\"\";;\"Hotline\";\"P-2\";7;\"Call\"\n"
                        + "\"Beta\";;\"Garden\";\"P-3\";8;\"Dig\"\n"
                        + "\"Acme\";1\n\"\";0;\"Website\";\"P-1\";6;\"Never\"\n").getBytes("ISO-8859-1"));
        FormTodoList list = fromMainMenu(R.id.opt_main_todos, FormTodoList.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_import_csv));
        ClientsTest.pickImportFile("short.csv");

        // a line that ends after the subject: a task with that number and the defaults of a new task;
        // an empty quoted client after an unquoted line end is no client; a client without an id is added
        String defaults = "|" + XTFuncs.XTTaskState.NotStarted.getValue() + "|" + XTFuncs.XTPriority.Normal.ordinal() + "|0||0|";
        // The first three data lines import in file order; the "Website"/"P-1" line reuses the
        // existing project and "Beta" is added as a new client.
        assertEquals(java.util.Arrays.asList("|Website|P-1|5|Plan" + defaults, "|Hotline|P-2|7|Call" + defaults, "Beta|Garden|P-3|8|Dig" + defaults),
                ClientsTest.rows(TASK_ROWS));
        // a line without the project name: the import stops there and says so
        assertFalse(list.importError.equals(""));
        // The error is also shown to the user as a toast.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains(list.importError));
    }

    @Test
    public void htmlExportIsShownPdfExportIsAReadablePdfAndATaskIsSharedAsQrCode() throws Exception {
        String write = addTasks();
        FormTodoList list = fromMainMenu(R.id.opt_main_todos, FormTodoList.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_export_html));
        // The HTML export is opened for viewing and contains the task subject.
        assertTrue(ClientsTest.htmlShown(list).contains("Write texts"));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_export_pdf));
        ShadowLooper.idleMainLooper();
        ClientsTest.assertReadablePdf(new java.io.File(ClientsTest.exportDir(), "Tasks.pdf"), "Write texts");

        // Makes the barcode app's encode intent resolvable so the view can start it.
        ProjectsTest.installBarcodeScanner();
        ListView lv = list.findViewById(android.R.id.list);
        // By default only open tasks are listed, so the done task is hidden.
        assertEquals("[1] Write texts;", names(lv, R.id.todo_entry)); // open tasks only
        ProjectsTest.tapRow(lv, 0);
        FormTodoView view = next(list, FormTodoView.class);
        assertTrue(shown(view, R.id.lbSubject).contains("Write texts"));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todoview_createqrcode));
        Intent share = shadowOf(view).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.ENCODE", share.getAction());
        // The QR data is the task number returned by `addTasks`.
        assertEquals(write, share.getStringExtra("ENCODE_DATA"));

        // the PDF of one project's tasks has no client column, and its footer keeps the grand total
        SqlHelper.database.execSQL("update todo set minutesneeded = 75 where todo_nr = ?", new Object[] {write});
        // A second task on the same project, so the footer must add 75 and 30 minutes to give a
        // 105-minute total.
        SqlHelper.database.execSQL("update todo set minutesneeded = 30 where todo_nr = ?", new Object[] {addTask(todo("project_nr", "Write texts"), "Plan pages")});
        list.onClickFilterProjectPick(list.findViewById(R.id.lbFilterProject));
        FormProjectSelector projects = next(list, FormProjectSelector.class);
        pickProject(projects, "Website");
        // Filtering the list to one project makes the PDF a one-project report.
        returnResult(list, projects);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_todo_export_pdf));
        ShadowLooper.idleMainLooper();
        String pdf = ReportsTest.pdfText(new java.io.File(ClientsTest.exportDir(), "Tasks.pdf"));
        // The text extracted from the PDF must contain the added task and 105 minutes formatted as
        // in the app.
        assertTrue(pdf, pdf.contains("Plan pages") && pdf.contains(XTFuncs.XTMinutesToTimeStringTextual(list, 105, true)));
    }

    @Test
    public void taskFormRefusesAnEmptySubjectAndATaskWithoutProject() {
        FormTodoList list = fromMainMenu(R.id.opt_main_todos, FormTodoList.class);
        list.findViewById(R.id.btnNew).performClick();
        FormTodoEdit edit = next(list, FormTodoEdit.class);
        // Saving with an empty subject puts an error on the subject field and keeps the form open.
        edit.onClickSave(null);
        assertEquals(edit.getString(R.string.txtPleaseEnterSubject), ((EditText) edit.findViewById(R.id.edSubject)).getError().toString());
        ((EditText) edit.findViewById(R.id.edSubject)).setText("Plan");
        // With a subject but no project, the error moves to the project button.
        edit.onClickSave(null);
        assertEquals(edit.getString(R.string.txtPleaseSelectProject), ((android.widget.Button) edit.findViewById(R.id.btnProject)).getError().toString());
        assertFalse(edit.isFinishing());
        // Neither failed save wrote a task.
        assertEquals(0, count("select count(*) from todo where subject <> ''"));
    }
}
