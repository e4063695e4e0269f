/*
 * Tests the client screens opened from FormMain's menu, and holds static helpers that other test
 * classes in this package call. The helpers cover preparing the device, following started intents
 * to the next screen, faking long-press menu items, answering delete-code and date-range dialogs,
 * picking files in FormDialogFileSelector, and reading rows from SqlHelper.database. Screens are
 * built with Robolectric and driven by clicks or direct handler calls, and the main looper is
 * idled after each step so inline-run tasks and posted UI updates land before the asserts. The
 * tests cover adding, viewing, editing, filtering, searching and deleting clients, a CSV round
 * trip, short CSV lines, HTML and PDF export, and edit-form validation.
 */
package de.pelralia.xtdroid.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditClientEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditClientList;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 6: clients, from FormMain's options menu. Helpers here are shared by ProjectsTest and TasksTest. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /**
     * Shared with other test classes, so each setup starts from the same state.
     */
    @Before
    public void setUp() {
        prepare();
        // The range mode is static and outlives a test. Setting it back to ALL keeps a range
        // picked in one test from hiding rows in the next.
        FormClientList.dateRangeMode = XTFuncs.XTDateRangeMode.ALL;
    }

    /** A device with mounted storage the user allowed, tasks run inline, no close-all request pending. */
    static void prepare() {
        MyApplication.first_run = false;
        // AsyncTasks run on the calling thread, while their results are still posted to the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The CSV, HTML and PDF tests read and write in exportDir on external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    /** The next started screen of this class, built and shown as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i;
        // Intents for other classes are removed and dropped on the way, so two calls on the same
        // activity do not see the same intent twice.
        do {
            i = shadowOf(from).getNextStartedActivity();
        } while (i != null && !i.getComponent().getClassName().equals(cls.getName()));
        assertNotNull(cls.getSimpleName() + " started", i);
        // setup plus visible attaches the screen to a window, and the idle lets work it posted
        // while starting run before it is returned.
        T a = Robolectric.buildActivity(cls, i).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static <T extends Activity> T fromMainMenu(int menuId, Class<T> cls) {
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(menuId));
        return next(main, cls);
    }

    /** A long-press menu item on the list row with this _id. */
    static MenuItem rowItem(int id, long rowId) {
        // Handlers read the row id from getMenuInfo. Position is 0 and the view is null, so only
        // AdapterContextMenuInfo.id carries meaning.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    static int count(String sql) {
        // The 0 passed makes the lookup return an int.
        return SqlHelper.OpenSqlGetFieldValue(sql, 0);
    }

    static void setPref(String key, boolean value) {
        PreferencesEdit.getXTPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    static AlertDialog latestAlert() {
        // Idling first ensures a dialog shown from a posted callback is already the latest one.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the delete-code dialog with the code it shows, or with a wrong one. */
    static void answerDeleteCode(boolean right) {
        AlertDialog d = latestAlert();
        // The first run of four digits in the message is taken as the code to enter.
        Matcher m = Pattern.compile("(\\d{4})").matcher(shadowOf(d).getMessage());
        assertTrue(m.find());
        // The wrong code is the shown code plus one, wrapping past 9999. For example, 1234 becomes
        // "1235" and 9999 becomes "0001", so it never equals the shown code.
        enterDeleteCode(right ? m.group(1) : String.format("%04d", Integer.parseInt(m.group(1)) % 9999 + 1));
    }

    static void enterDeleteCode(String code) {
        AlertDialog d = latestAlert();
        ((EditText) d.findViewById(R.id.text_edit)).setText(code);
        // The dialog's own positive button is clicked so the entered text is what gets checked.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a file from the CSV file selector dialog that the import menu item opened. */
    static void pickImportFile(String fileName) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof FormDialogFileSelector);
        ListView files = d.findViewById(R.id.dialoglist);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (((String) files.getAdapter().getItem(i)).startsWith(fileName + ";"))
                files.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        // Choosing a file must close the selector.
        assertFalse(d.isShowing());
    }

    /** In the open date-range dialog: a free range from some days back till some days back. */
    static void pickFreeRange(int fromDaysBack, int tillDaysBack) {
        // The dialog's items follow the enum's order, so an ordinal selects the mode.
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTDateRangeMode.DATEFROM_DATETILL.ordinal());
        // The free range asks for two dates in turn: the first date picker gets the start, and the
        // one it opens next gets the end. For example, 6 and 3 give a range ending three days
        // before today.
        for (int daysBack : new int[] {fromDaysBack, tillDaysBack}) {
            Calendar day = new GregorianCalendar();
            day.add(Calendar.DAY_OF_MONTH, -daysBack);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            // The date is set and confirmed on the picker directly, as its OK button would do.
            picker.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets an activity of another app take the intent, as a browser or a mail app does. */
    static void handledByAnotherApp(Intent intent) {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        // A made-up package and activity, only so the package manager can resolve the intent.
        other.activityInfo.packageName = "org.example.other";
        other.activityInfo.name = "org.example.other.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, other);
    }

    static File exportDir() {
        // Same folder as BackupTest uses for backups.
        return new File(Environment.getExternalStorageDirectory(), "xperttimer");
    }

    static void assertReadablePdf(File pdf, String expectedText) throws Exception {
        assertTrue(pdf + " written", pdf.exists());
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // A PDF file begins with the four ASCII bytes "%PDF".
        assertEquals("%PDF", new String(bytes, 0, 4, "US-ASCII"));
        PdfReader reader = new PdfReader(bytes);
        assertTrue(reader.getNumberOfPages() >= 1);
        // Extracts the text of page 1 with the lowagie parser and looks for the expected text
        // there.
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains(expectedText));
        reader.close();
    }

    /** The HTML viewer intent the export sent, shown in FormHTMLViewer. */
    static String htmlShown(Activity from) throws InterruptedException {
        Intent viewer = null;
        // Polls up to 100 times with 50 ms between checks, about 5 seconds in all. Each round
        // drains the started intents, and the last FormHTMLViewer intent wins.
        for (int i = 0; i < 100 && viewer == null; i++) {
            Thread.sleep(50);
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null)
                if (next.getComponent() != null && next.getComponent().getClassName().equals(FormHTMLViewer.class.getName()))
                    viewer = next;
        }
        assertNotNull("FormHTMLViewer started", viewer);
        // Building the viewer from the intent checks that the screen can start with it.
        Robolectric.buildActivity(FormHTMLViewer.class, viewer).setup();
        // The page content travels in the "html" extra, so the text is read from the intent
        // itself.
        return viewer.getStringExtra("html");
    }

    static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        android.database.Cursor c = SqlHelper.database.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            // Every cell is followed by '|'. A NULL cell becomes the text "null", which the
            // short-CSV test relies on.
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append('|');
            out.add(sb.toString());
        }
        c.close();
        return out;
    }

    static String listText(ListView lv) {
        return ProjectsTest.names(lv, R.id.clientname_entry);
    }

    static void addClient(String name, int id, int active) {
        // Each client gets a fresh GUID, an e-mail made from its lower-cased name, and the current
        // time as its creation date, so a "today" date range includes it.
        SqlHelper.database.execSQL("insert into clients (client_nr, clientname, clientid, active, phone, email, comment, date_created) values (?,?,?,?,?,?,?,?)",
                new Object[] {XTFuncs.GUIDString(), name, id, active, "0123 4567", name.toLowerCase() + "@example.com", "from " + name, System.currentTimeMillis()});
    }

    @Test
    public void clientJobFromFormMain() throws Exception {
        FormClientList list = fromMainMenu(R.id.opt_main_clients, FormClientList.class);
        ListView lv = list.findViewById(android.R.id.list);

        // add
        list.findViewById(R.id.btnNew).performClick();
        FormClientEdit edit = next(list, FormClientEdit.class);
        // an unsaved client has nothing to delete, even for a user with the sync right
        Menu menu = new RoboMenu(edit);
        // The menu is created and then prepared, in the order the system uses, so
        // onPrepareOptionsMenu can hide items.
        edit.onCreateOptionsMenu(menu);
        edit.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.opt_clientedit_delete).isVisible());
        ((EditText) edit.findViewById(R.id.edClientname)).setText("Acme");
        ((EditText) edit.findViewById(R.id.edEmail)).setText("info@acme.example");
        // a phone project made before the first save belongs to the client once saved
        edit.findViewById(R.id.btnNewPhoneProject).performClick();
        // Confirms the dialog that creating a phone project opens, before the client is saved.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        edit.onClickSave(null);
        assertTrue(edit.isFinishing());
        // The client's number equals the client number of the project linked as its phone project.
        assertEquals(SqlHelper.OpenSqlGetFieldValue("select client_nr from clients where clientname = 'Acme'", ""),
                SqlHelper.OpenSqlGetFieldValue("select p.client_nr from projects p join clients c on p.project_nr = c.phoneproject_nr where c.clientname = 'Acme'", ""));
        addClient("Beta", 77, 1);
        // The second client was inserted straight into the database, so the list has to reload to
        // show it.
        list.refreshDataset();
        ShadowLooper.idleMainLooper();
        assertEquals("Acme;Beta;", listText(lv));
        // The row id of the first client, used below to aim the long-press menu items.
        long acme = lv.getItemIdAtPosition(0);

        // view: a row tap
        ProjectsTest.tapRow(lv, 0);
        FormClientView view = next(list, FormClientView.class);
        // Waits until the view's header is filled in, up to 100 rounds of 20 ms, idling the main
        // looper each round.
        for (int i = 0; i < 100 && ((TextView) view.findViewById(R.id.lbHeaderSub)).getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Acme", ((TextView) view.findViewById(R.id.lbHeaderSub)).getText().toString());
        assertEquals("info@acme.example", ((TextView) view.findViewById(R.id.lbEmail)).getText().toString());

        // edit from the row's long-press menu
        list.onContextItemSelected(rowItem(3, acme));
        edit = next(list, FormClientEdit.class);
        assertEquals("Acme", ((EditText) edit.findViewById(R.id.edClientname)).getText().toString());
        ((EditText) edit.findViewById(R.id.edComment)).setText("key account");
        ((android.widget.CheckBox) edit.findViewById(R.id.chkbxClientActive)).setChecked(false);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clientedit_preferences));
        // The client edit screen's own settings screen opens from its menu.
        assertNotNull(next(edit, PreferencesEditClientEdit.class).findPreference("showclientphone"));
        edit.onClickSave(null);
        assertEquals("key account", SqlHelper.OpenSqlGetFieldValue("select comment from clients where clientname = 'Acme'", ""));

        // state filter: Acme is now inactive, so the default "active" filter hides it
        list.refreshDataset();
        ShadowLooper.idleMainLooper();
        assertEquals("Beta;", listText(lv));
        list.onClickFilterPick(null);
        shadowOf(latestAlert()).clickOnItem(0); // all
        ShadowLooper.idleMainLooper();
        assertEquals("Acme;Beta;", listText(lv));

        // search
        list.searchView.setQuery("bet", true);
        ShadowLooper.idleMainLooper();
        assertEquals("Beta;", listText(lv));
        // The header shows the number of matching clients: one.
        assertEquals("1", ((TextView) list.findViewById(R.id.lbHeaderSub)).getText().toString());
        // Clearing the query brings all rows back for the next steps.
        list.searchView.setQuery("", true);

        // date range of creation: today has both, the day before none
        list.findViewById(R.id.lbDateRange).performClick();
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTDateRangeMode.DAY.ordinal());
        ShadowLooper.idleMainLooper();
        assertEquals(2, lv.getAdapter().getCount());
        // One day back from today, no client was created yet; moving forward again shows both.
        list.onClickPrev(null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, lv.getAdapter().getCount());
        list.onClickNext(null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, lv.getAdapter().getCount());
        // a free range asks for its start, then its end date
        list.findViewById(R.id.lbDateRange).performClick();
        pickFreeRange(6, 3);
        // The range ends three days before today, so neither client, both created today, falls
        // inside it.
        assertEquals(0, lv.getAdapter().getCount());
        list.findViewById(R.id.lbDateRange).performClick();
        // Back to all dates, so the delete below finds the client.
        shadowOf(latestAlert()).clickOnItem(XTFuncs.XTDateRangeMode.ALL.ordinal());

        // delete with the delete code: a wrong code is refused, the shown one deletes
        setPref("usedeletecode", true);
        list.onContextItemSelected(rowItem(1, acme));
        answerDeleteCode(false);
        // After a wrong code, storniert is still null; deleting marks that column instead of
        // removing the row.
        assertEquals(0, count("select count(*) from clients where clientname = 'Acme' and storniert is not null"));
        list.onContextItemSelected(rowItem(1, acme));
        answerDeleteCode(true);
        assertEquals(1, count("select count(*) from clients where clientname = 'Acme' and storniert is not null"));
        ShadowLooper.idleMainLooper();
        assertEquals("Beta;", listText(lv));

        // the list's settings screen
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_preferences));
        PreferencesEditClientList prefs = next(list, PreferencesEditClientList.class);
        assertNotNull(prefs.findPreference("usedeletecode"));
        assertNotNull(prefs.findPreference("csvexportseparator"));
    }

    // a CSV field cannot tell an empty text from none
    static final String CLIENT_ROWS = "select clientname, clientid, active, phone, email, ifnull(contactname, ''), ifnull(address, ''), comment from clients"
            + " where storniert is null and clientname <> '' order by clientname";

    @Test
    public void csvExportThenImportOfTheSameFileGivesTheSameRows() throws Exception {
        addClient("Müller & Söhne #4", 4, 1); // a # in the name and the comment
        addClient("Zeta", 9, 0);
        SqlHelper.database.execSQL("update clients set contactname = 'Eva', address = 'Hauptstr. 1' where clientid = 4");
        FormClientList list = fromMainMenu(R.id.opt_main_clients, FormClientList.class);
        // With every state shown, the inactive client is exported too.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_state_all));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_export_csv));
        ShadowLooper.idleMainLooper();
        assertTrue(new File(exportDir(), "clients.csv").exists());
        List<String> before = rows(CLIENT_ROWS);
        assertEquals(2, before.size());

        // Removes every named client, so the import has to bring them all back.
        SqlHelper.database.execSQL("delete from clients where clientname <> ''");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_import_csv));
        pickImportFile("clients.csv");
        // An empty error message means the import reported no problem.
        assertEquals("", list.errorMessage);
        assertEquals(before, rows(CLIENT_ROWS));

        // choosing Import CSV again lists the folder as it is now, and cancel imports nothing
        SqlHelper.database.execSQL("update clients set phone = '0711 1' where clientid = 4");
        // An empty file written after the first import, to show the chooser lists the folder as it
        // is now.
        Files.write(new File(exportDir(), "later.csv").toPath(), new byte[0]);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_import_csv));
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView files = chooser.findViewById(R.id.dialoglist);
        boolean listed = false;
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            listed |= ((String) files.getAdapter().getItem(i)).startsWith("later.csv;");
        assertTrue(listed);
        chooser.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("select count(*) from clients where phone = '0711 1'"));

        // importing the same file once more updates the rows in place
        FormClientList again = fromMainMenu(R.id.opt_main_clients, FormClientList.class);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_import_csv));
        pickImportFile("clients.csv");
        // A second import of the same file gives back the same rows, with no duplicates, and it
        // reverts the changed phone number.
        assertEquals(before, rows(CLIENT_ROWS));
    }

    @Test
    public void csvLineWithMissingColumnsTakesDefaultsAndANonNumericIdStopsTheImport() throws Exception {
        addClient("Alpha", 41, 1);
        exportDir().mkdirs();
        Files.write(new File(exportDir(), "short.csv").toPath(),
                "\"Name\";\"Client ID\"\n\"Gamma\"\n\"Delta\";abc\n\"Epsilon\";12\n".getBytes("ISO-8859-1"));
        FormClientList list = fromMainMenu(R.id.opt_main_clients, FormClientList.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_import_csv));
        pickImportFile("short.csv");

        // "Gamma" has no id column: it gets the next free id and is active
        assertEquals("Gamma|42|1|null|", rows("select clientname, clientid, active, phone from clients where clientname = 'Gamma'").get(0));
        // "Delta" has an id that is no number: the import stops there and says why
        assertEquals(0, count("select count(*) from clients where clientname in ('Delta', 'Epsilon')"));
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains(list.getString(R.string.txtErrorClientIdHasToBeInteger)));
    }

    @Test
    public void htmlExportIsShownAndPdfExportIsAReadablePdf() throws Exception {
        addClient("Acme", 1, 1);
        FormClientList list = fromMainMenu(R.id.opt_main_clients, FormClientList.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_export_html));
        // The HTML shown contains the client's e-mail, which addClient derived from its name.
        assertTrue(htmlShown(list).contains("acme@example.com"));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.opt_clients_export_pdf));
        ShadowLooper.idleMainLooper();
        // The PDF written to exportDir must be readable and show the client's name on page 1.
        assertReadablePdf(new File(exportDir(), "clients.pdf"), "Acme");
    }

    @Test
    public void clientFormRefusesAnEmptyOrTakenNameAndABadEmail() {
        addClient("Acme", 1, 1);
        FormClientList list = fromMainMenu(R.id.opt_main_clients, FormClientList.class);
        list.findViewById(R.id.btnNew).performClick();
        FormClientEdit edit = next(list, FormClientEdit.class);
        EditText name = edit.findViewById(R.id.edClientname);
        EditText email = edit.findViewById(R.id.edEmail);

        // An empty name is refused with its own message.
        edit.onClickSave(null);
        assertEquals(edit.getString(R.string.txtPleaseEnterClientname), name.getError().toString());
        name.setText("acme");
        // The existing name in lower case is refused, and the error names it.
        edit.onClickSave(null);
        assertTrue(name.getError().toString().contains("acme"));
        name.setText("Acme Two");
        email.setText("no mail");
        edit.onClickSave(null);
        assertEquals(edit.getString(R.string.txtPleaseEnterCorrectEmail), email.getError().toString());
        assertFalse(edit.isFinishing());
        // None of the refused saves wrote a client.
        assertEquals(1, count("select count(*) from clients where clientname <> ''"));

        email.setText("");
        // An empty e-mail is accepted. The new client gets id 2, one above the existing id 1.
        edit.onClickSave(null);
        assertTrue(edit.isFinishing());
        assertEquals(2, count("select clientid from clients where clientname = 'Acme Two'"));
    }

    /** FileProvider keeps its roots in a static cache, but each test has its own external storage. */
    static void forgetFileProviderRoots() {
        try {
            // The static root cache of the support FileProvider, reached by reflection because it
            // is private.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test at once instead of leaving a stale cache in
            // place.
            throw new AssertionError(e);
        }
    }
}
