/*
 * Robolectric tests of the project screens, driven as a user would from FormMain's menu: list,
 * edit form, client and project selectors, project view, CSV import and export, HTML and PDF
 * export, and deleting with a delete code. Robolectric does not hand a finished screen's result to
 * its caller, so returnResult passes each result back by hand before the caller is checked. The
 * helpers here find rows by project number, render list rows to read their texts, and wait for
 * view screens' loader threads. Navigation, preference setup, dialogs and database reads come from
 * ClientsTest.
 */
package de.pelralia.xtdroid.forms;

import static de.pelralia.xtdroid.forms.ClientsTest.count;
import static de.pelralia.xtdroid.forms.ClientsTest.fromMainMenu;
import static de.pelralia.xtdroid.forms.ClientsTest.latestAlert;
import static de.pelralia.xtdroid.forms.ClientsTest.next;
import static de.pelralia.xtdroid.forms.ClientsTest.rowItem;
import static de.pelralia.xtdroid.forms.ClientsTest.setPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditProjectEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditProjectList;
import de.pelralia.xtdroid.utils.TodoTask;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 7: projects, from FormMain's options menu. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    @Before
    public void setUp() {
        ClientsTest.prepare();
        // dateRangeMode is static on FormProjectList, so it is reset to ALL before each test;
        // otherwise a range picked in one test would filter the lists of the next.
        FormProjectList.dateRangeMode = XTFuncs.XTDateRangeMode.ALL;
    }

    /** The chosen screen returns its result to the screen that started it. */
    static void returnResult(Activity caller, Activity callee) {
        // The callee must already have finished. Its result code and intent are fed to the caller
        // as the answer to the callee's starting intent, and queued work is then run.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static void pickRow(Activity selector, int position) {
        tapRow(selector.findViewById(android.R.id.list), position);
    }

    /** A tap on a row, scrolled into view if the screen is short. */
    static void tapRow(ListView lv, int position) {
        // The row view is built from the adapter, and the item click is fired with that row's
        // position and id, then the looper is idled for posted work.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    static void pickProject(Activity selector, String name) {
        ListView lv = selector.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getCount(); i++)
            if (XTFuncs.XTGetProjectNrFromId(lv.getItemIdAtPosition(i)).equals(projectNr(name))) {
                pickRow(selector, i);
                return;
            }
        throw new AssertionError(name + " not offered");
    }

    /** The texts the list's rows show in this view, as the row binder sets them. */
    static String names(ListView lv, int viewId) {
        // Each row is rendered fresh through getView and its text is followed by ';', so two rows
        // read "A;B;" and an empty list reads an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getCount(); i++)
            sb.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(viewId)).getText()).append(';');
        return sb.toString();
    }

    static String projectNr(String name) {
        // Only rows whose storniert is null are matched, so a deleted project of the same name is
        // not found.
        return SqlHelper.OpenSqlGetFieldValue("select project_nr from projects where projectname = ? and storniert is null", new String[] {name}, "");
    }

    @Test
    public void projectJobFromFormMain() throws Exception {
        // Acme is the only client added, so the client selectors below offer it as row 1.
        SqlHelper.database.execSQL("insert into clients (client_nr, clientname, clientid, active) values ('c-acme', 'Acme', 1, 1)");
        XTFuncs.XTProjectAdd("Internal", "P-0", "", "");
        setPref("usemainprojects", true);
        FormProjectList list = fromMainMenu(R.id.opt_main_projects, FormProjectList.class);
        ListView lv = list.findViewById(android.R.id.list);

        // add a project for a client chosen in the client selector
        list.findViewById(R.id.btnNew).performClick();
        FormProjectEdit edit = next(list, FormProjectEdit.class);
        ((EditText) edit.findViewById(R.id.edProjectname)).setText("Website");
        ((EditText) edit.findViewById(R.id.edProjectnumber)).setText("P-1");
        edit.onClickFindClient(edit.findViewById(R.id.btnClient));
        FormClientSelector clients = next(edit, FormClientSelector.class);
        pickRow(clients, 1); // row 0 is "< none >"
        returnResult(edit, clients);
        edit.onClickSave(null);
        returnResult(list, edit);
        // The saved project must carry the client picked in the selector.
        assertEquals("c-acme", SqlHelper.OpenSqlGetFieldValue("select client_nr from projects where projectnumber = 'P-1'", ""));

        // add a sub-project of it
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_new));
        edit = next(list, FormProjectEdit.class);
        ((EditText) edit.findViewById(R.id.edProjectname)).setText("Shop");
        edit.onClickFindClient(edit.findViewById(R.id.btnClient));
        clients = next(edit, FormClientSelector.class);
        pickRow(clients, 1);
        returnResult(edit, clients);
        edit.onClickFindMainproject(edit.findViewById(R.id.btnMainproject));
        FormProjectSelector mains = next(edit, FormProjectSelector.class);
        // Website is picked by its number as the main project for Shop.
        pickProject(mains, "Website");
        returnResult(edit, mains);
        edit.onClickSave(null);
        // Shop's parent_project_nr must now be Website's number.
        assertEquals(projectNr("Website"), SqlHelper.OpenSqlGetFieldValue("select parent_project_nr from projects where projectname = 'Shop'", ""));
        // This save's result is not passed back to the list, so the list is reloaded directly and
        // the looper idled.
        list.reloadCursor();
        ShadowLooper.idleMainLooper();
        // The list is sorted by name: Internal, Shop, Website.
        assertEquals("Internal;Shop;Website;", names(lv, R.id.projectname_entry));

        // edit: a row tap
        tapRow(lv, 2);
        edit = next(list, FormProjectEdit.class);
        assertEquals("P-1", ((EditText) edit.findViewById(R.id.edProjectnumber)).getText().toString());
        ((EditText) edit.findViewById(R.id.edProjectname)).setText("Web site");
        edit.onClickSave(null);

        // main project filter: only its sub-projects
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_filter_project));
        mains = next(list, FormProjectSelector.class);
        pickProject(mains, "Web site");
        returnResult(list, mains);
        // Only Shop has Web site as its main project.
        assertEquals("Shop;", names(lv, R.id.projectname_entry));
        list.onClickFilterProjectClear(null);

        // client filter through the client selector
        list.onClickFilterClientPick(list.findViewById(R.id.ivFilterClientPick));
        clients = next(list, FormClientSelector.class);
        pickRow(clients, 1);
        returnResult(list, clients);
        // Both of Acme's projects are listed; Internal has no client and drops out.
        assertEquals("Shop;Web site;", names(lv, R.id.projectname_entry));
        list.onClickFilterClientClear(null);

        // state filter, search, date range
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_projectstate_finished));
        ShadowLooper.idleMainLooper();
        // None of the projects is finished, so the list is empty.
        assertEquals(0, lv.getCount());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_projectstate_all));
        list.searchView.setQuery("intern", true);
        ShadowLooper.idleMainLooper();
        assertEquals("Internal;", names(lv, R.id.projectname_entry));
        // The header's sub label shows the number of matches, 1 here.
        assertEquals("1", ((TextView) list.findViewById(R.id.lbHeaderSub)).getText().toString());
        list.searchView.setQuery("", true);
        list.findViewById(R.id.lbDateRange).performClick();
        // The date range item is chosen by the enum's ordinal, which takes the dialog to list the
        // modes in enum order.
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTDateRangeMode.DAY.ordinal());
        ShadowLooper.idleMainLooper();
        // All three just-created projects fall into today's range; one step forward lists none of
        // them.
        assertEquals(3, lv.getCount());
        list.onClickNext(null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, lv.getCount());
        list.onClickPrev(null);
        list.findViewById(R.id.lbDateRange).performClick();
        // A free range picked through ClientsTest also lists none of them.
        ClientsTest.pickFreeRange(6, 3);
        assertEquals(0, lv.getCount());
        list.findViewById(R.id.lbDateRange).performClick();
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTDateRangeMode.ALL.ordinal());

        // the settings screen
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_preferences));
        PreferencesEditProjectList prefs = next(list, PreferencesEditProjectList.class);
        assertNotNull(prefs.findPreference("usemainprojects"));

        // delete with the delete code: a wrong code is refused, the shown one deletes
        setPref("usedeletecode", true);
        // Internal's row id, taken while it is row 0 of the unfiltered list.
        long internal = lv.getItemIdAtPosition(0);
        // The context item with id Menu.FIRST starts the delete, which asks for the code.
        list.onContextItemSelected(rowItem(Menu.FIRST, internal));
        ClientsTest.answerDeleteCode(false);
        // A wrong code leaves storniert empty. The right code sets it, and the list screen
        // finishes.
        assertEquals("", SqlHelper.OpenSqlGetFieldValue("select storniert from projects where projectname = 'Internal'", ""));
        list.onContextItemSelected(rowItem(Menu.FIRST, internal));
        ClientsTest.answerDeleteCode(true);
        assertEquals(1, count("select count(*) from projects where projectname = 'Internal' and storniert is not null"));
        assertTrue(list.isFinishing());
    }

    /** A barcode scanner app that takes ZXing's ENCODE intent is installed. */
    static void installBarcodeScanner() {
        // An activity is registered for the ENCODE action with the default category, which an
        // implicit startActivity needs in order to resolve.
        ComponentName encoder = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.encode.EncodeActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(encoder);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.ENCODE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(encoder, filter);
    }

    static String addTask(String projectNr, String subject) {
        TodoTask task = new TodoTask();
        task.todoNr = XTFuncs.GUIDString();
        task.projectNr = projectNr;
        task.subject = subject;
        assertTrue(task.write());
        return task.todoNr;
    }

    /** Waits for a view screen's loader thread to draw the record into this label. */
    static String shown(Activity view, int labelId) throws InterruptedException {
        TextView sub = view.findViewById(labelId);
        // Polls up to 100 times at 20 ms, about 2 s, idling the looper so the loader's posted
        // update lands. Returns whatever text is there, which is empty if nothing came.
        for (int i = 0; i < 100 && sub.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return sub.getText().toString();
    }

    @Test
    public void projectViewFromATaskListsSubProjectsSharesAQrCodeAndDeletesWithTheCode() throws Exception {
        setPref("usemainprojects", true);
        String website = XTFuncs.XTProjectAdd("Website", "P-1", "", "");
        // Shop is added with Website as its main project through the last argument.
        XTFuncs.XTProjectAdd("Shop", "P-2", "", website);
        addTask(website, "Write texts");
        FormTodoList tasks = fromMainMenu(R.id.opt_main_todos, FormTodoList.class);
        // The one task is row 0 of the task list.
        tapRow(tasks.findViewById(android.R.id.list), 0);
        FormTodoView task = next(tasks, FormTodoView.class);
        assertTrue(shown(task, R.id.lbSubject).contains("Write texts"));
        task.onClickProjectView(task.findViewById(R.id.lbProjectname));
        FormProjectView view = next(task, FormProjectView.class);
        assertTrue(shown(view, R.id.lbHeaderSub).contains("Website"));

        // sub-projects
        view.onClickProjectList(view.findViewById(R.id.ivProjects));
        FormProjectList subs = next(view, FormProjectList.class);
        // The project list opened from the view shows only Website's sub-projects.
        assertEquals("Shop;", names(subs.findViewById(android.R.id.list), R.id.projectname_entry));

        // share as QR code through the barcode scanner
        installBarcodeScanner();
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projectview_createqrcode));
        Intent share = shadowOf(view).getNextStartedActivity();
        // The share intent is addressed to the scanner's package and carries the project number as
        // the data to encode.
        assertEquals("com.google.zxing.client.android.ENCODE", share.getAction());
        assertEquals("com.google.zxing.client.android", share.getPackage());
        assertEquals(website, share.getStringExtra("ENCODE_DATA"));

        // the view's settings screen
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projectview_preferences));
        assertNotNull(next(view, PreferencesEditProjectEdit.class).findPreference("usedeletecode"));

        // delete with the delete code
        setPref("usedeletecode", true);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projectview_projectdelete));
        ClientsTest.answerDeleteCode(false);
        // A wrong code keeps the view open; the right one closes it and marks Website as deleted.
        assertFalse(view.isFinishing());
        view.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projectview_projectdelete));
        ClientsTest.answerDeleteCode(true);
        assertTrue(view.isFinishing());
        assertEquals(1, count("select count(*) from projects where projectname = 'Website' and storniert is not null"));
    }

    @Test
    public void subProjectViewBackFromItsMainProjectStillEditsItsOwnProject() throws Exception {
        String website = XTFuncs.XTProjectAdd("Website", "P-1", "", "");
        String shop = XTFuncs.XTProjectAdd("Shop", "P-2", "", website);
        ActivityController<FormProjectView> shopView = Robolectric.buildActivity(FormProjectView.class,
                new Intent(RuntimeEnvironment.getApplication(), FormProjectView.class).putExtra("project_nr", shop)).setup().visible();
        assertTrue(shown(shopView.get(), R.id.lbHeaderSub).contains("Shop"));

        // the main project's view on top, then back
        shopView.get().onOptionsItemSelected(new RoboMenuItem(R.id.opt_projectview_showparentproject));
        shopView.pause();
        FormProjectView mainView = next(shopView.get(), FormProjectView.class);
        assertTrue(shown(mainView, R.id.lbHeaderSub).contains("Website"));
        mainView.finish();
        shopView.resume();
        // After resume, the edit form must open with Shop's own number P-2, not the P-1 of the
        // main project just shown above it.
        shopView.get().onOptionsItemSelected(new RoboMenuItem(R.id.opt_projectview_projectedit));
        FormProjectEdit edit = next(shopView.get(), FormProjectEdit.class);
        assertEquals("P-2", ((EditText) edit.findViewById(R.id.edProjectnumber)).getText().toString());
    }

    /**
     * Rows compared across export and import: client name and id, project name, number and
     * comment. Deleted projects and the project with that fixed number are left out, and rows are
     * sorted by project name. The inner join keeps only projects whose client_nr has a clients
     * row.
     */
    static final String PROJECT_ROWS = "select clients.clientname, clients.clientid, projects.projectname, projects.projectnumber, ifnull(projects.comment, '')"
            + " from projects inner join clients on clients.client_nr = projects.client_nr"
            + " where projects.storniert is null and projects.project_nr <> '11111111-1111-1111-1111-111111111111' order by projects.projectname";

    @Test
    public void csvExportThenImportOfTheSameFileGivesTheSameRows() throws Exception {
        SqlHelper.database.execSQL("insert into clients (client_nr, clientname, clientid, active) values ('c-acme', 'Acme', 1, 1)");
        XTFuncs.XTProjectAdd("Website", "P-1", "c-acme", "");
        XTFuncs.XTProjectAdd("Hotline", "P-2", "", "");
        SqlHelper.database.execSQL("update projects set comment = 'first release', minutesneeded = 90 where projectnumber = 'P-1'");
        FormProjectList list = fromMainMenu(R.id.opt_main_projects, FormProjectList.class);
        // The export writes Projects.csv into the export folder, and the rows read before
        // importing serve as the reference.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_export_csv));
        ShadowLooper.idleMainLooper();
        java.util.List<String> before = ClientsTest.rows(PROJECT_ROWS);

        // into the same data: rows are matched by project number and stay as they were
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_import_csv));
        // Importing the same file must report no error and leave every row as it was.
        ClientsTest.pickImportFile("Projects.csv");
        assertEquals("", list.errorMessage);
        assertEquals(before, ClientsTest.rows(PROJECT_ROWS));

        // into an empty list: the projects come back with their clients
        SqlHelper.database.execSQL("delete from projects where project_nr <> '11111111-1111-1111-1111-111111111111'");
        SqlHelper.database.execSQL("delete from clients where clientname <> ''");
        FormProjectList again = fromMainMenu(R.id.opt_main_projects, FormProjectList.class);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_import_csv));
        ClientsTest.pickImportFile("Projects.csv");
        assertEquals(before, ClientsTest.rows(PROJECT_ROWS));
    }

    @Test
    public void htmlExportIsShownAndPdfExportIsAReadablePdf() throws Exception {
        XTFuncs.XTProjectAdd("Website", "P-1", "", "");
        XTFuncs.XTProjectAdd("Hotline", "P-2", "", "");
        XTFuncs.XTProjectAdd("Old site", "P-0", "", "");
        // Website gets 90 minutes and Hotline 30, both at a price of 50 per billing unit; Old site
        // keeps its defaults and is archived next.
        SqlHelper.database.execSQL("update projects set priceperbillingunit = 50, minutesneeded = case projectnumber when 'P-1' then 90 else 30 end where projectnumber in ('P-1', 'P-2')");
        SqlHelper.database.execSQL("update projects set archived = 1 where projectnumber = 'P-0'"); // archived on the server
        FormProjectList list = fromMainMenu(R.id.opt_main_projects, FormProjectList.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_export_html));
        // The HTML export is shown through ClientsTest.htmlShown, and its text must name Website.
        assertTrue(ClientsTest.htmlShown(list).contains("Website"));

        // without the progress column: the archived project is left out, the footer keeps its grand total
        setPref("showprogress", false);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_export_pdf));
        ShadowLooper.idleMainLooper();
        // The PDF lands as Projects.pdf in the export folder, and its extracted text is checked
        // for what it leaves out and for the footer.
        File pdf = new File(ClientsTest.exportDir(), "Projects.pdf");
        ClientsTest.assertReadablePdf(pdf, "Website");
        String text = ReportsTest.pdfText(pdf);
        assertFalse(text, text.contains("Old site"));
        assertTrue(text, text.contains("Grand total") && text.contains(XTFuncs.XTMoneyString(100)));
    }

    @Test
    public void projectFormRefusesAnEmptyNameAndTheListAnEmptyDeleteCode() {
        FormProjectList list = fromMainMenu(R.id.opt_main_projects, FormProjectList.class);
        list.findViewById(R.id.btnNew).performClick();
        FormProjectEdit edit = next(list, FormProjectEdit.class);
        // Saving with an empty name puts the error on the name field, keeps the form open and
        // writes no project besides the fixed one.
        edit.onClickSave(null);
        assertEquals(edit.getString(R.string.txtProjectsEnterName),
                ((EditText) edit.findViewById(R.id.edProjectname)).getError().toString());
        assertFalse(edit.isFinishing());
        assertEquals(0, count("select count(*) from projects where project_nr <> '11111111-1111-1111-1111-111111111111'"));

        XTFuncs.XTProjectAdd("Website", "P-1", "", "");
        list.reloadCursor();
        setPref("usedeletecode", true);
        list.onContextItemSelected(rowItem(Menu.FIRST, ((ListView) list.findViewById(android.R.id.list)).getItemIdAtPosition(0)));
        // An empty code toasts the wrong-code message, keeps the list open and deletes nothing.
        ClientsTest.enterDeleteCode("");
        assertEquals(list.getString(R.string.errCodeWrong), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        assertEquals(0, count("select count(*) from projects where storniert is not null"));
    }

    @Test
    public void csvLineWithoutTheProjectNameColumnEndsTheImportThere() throws Exception {
        ClientsTest.exportDir().mkdirs();
        // Five lines in ISO-8859-1: a header, two full lines (Beta's with an empty client id), a
        // line with only the client, and one more line after it.
        java.nio.file.Files.write(new File(ClientsTest.exportDir(), "short.csv").toPath(),
                "\"Client\";\"Client ID\";\"Project\"\n\"Acme\";7;\"Design\"\n\"Beta\";;\"Print\"\n\"Acme\"\n\"Acme\";7;\"Never\"\n".getBytes("ISO-8859-1"));
        FormProjectList list = fromMainMenu(R.id.opt_main_projects, FormProjectList.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_projects_import_csv));
        ClientsTest.pickImportFile("short.csv");

        // a line that ends after the project name: a new project with no number, for a new client,
        // which gets the next free id when the line has none
        assertEquals(java.util.Arrays.asList("Acme|7|Design|||", "Beta|8|Print|||"), ClientsTest.rows(PROJECT_ROWS));
        // a line without the project name: the import stops and the error is shown
        assertFalse(list.errorMessage.equals(""));
        // The same error text is shown in the latest alert dialog.
        assertEquals(list.errorMessage, shadowOf(latestAlert()).getMessage().toString());
    }
}
