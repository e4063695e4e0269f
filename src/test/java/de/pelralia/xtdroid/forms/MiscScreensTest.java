/*
 * Robolectric tests for several secondary screens: the photo gallery, the CSV and HTML export, the
 * extension modules screen and its purchase request, every settings screen, and the two dialogs
 * FormMain may show on launch. Test data goes straight into the database through SqlHelper. Most
 * screens are opened through the main menu with helpers shared from BackupTest. The main looper is
 * idled by hand so that selection handlers, background results and dialogs settle before each
 * check. Flags that steer the launch dialogs are written to the app's preference store or the
 * rater's own store before FormMain is built.
 */
package de.pelralia.xtdroid.forms;

import static de.pelralia.xtdroid.forms.BackupTest.count;
import static de.pelralia.xtdroid.forms.BackupTest.open;
import static de.pelralia.xtdroid.forms.BackupTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.*;
import de.pelralia.xtdroid.utils.RestClient;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Jobs 13-17: gallery, export screen, extension modules, settings, app rater and informer. */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {

    /**
     * The application context and the app's preference store, shared by every test. Tests write
     * flags here before launching screens, and read back what the screens stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferencesEdit.getXTPreferences(app);

    @Before
    public void setUp() {
        // Exports and photos are written under external storage, so it is reported as mounted
        // before each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void idle() {
        // Runs every message queued on the main looper, so work posted by a selection, a dialog or
        // a background task takes effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File photo(String reportNr, String projectNr) throws Exception {
        // Registers a photo as a pdfreports row of the project and writes a three-byte file into
        // the upload folder. The file is named by the compressed report number plus .jpg, where
        // the gallery is expected to find it and later delete it. Returns that file.
        SqlHelper.database.execSQL("insert into pdfreports (pdfreport_nr, project_nr, filename, date_created) values (?, ?, 'photo.jpg', ?)",
                new Object[] {reportNr, projectNr, System.currentTimeMillis()});
        File file = new File(XTFuncs.getXTSyncUploadDir(true), RestClient.CompressGUID(reportNr) + ".jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void galleryListsTheProjectPhotosAndDeletesTheChosenRowAndFile() throws Exception {
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        photo(XTFuncs.GUIDString(), projectNr);
        File second = photo(XTFuncs.GUIDString(), projectNr);
        FormGallery gallery = open(FormGallery.class, R.id.opt_main_gallery).get();
        Gallery photos = gallery.findViewById(R.id.myGallery);
        assertEquals(2, photos.getAdapter().getCount());

        // The test does not fix the order in which the gallery shows the two photos, so each
        // position is selected in turn until the screen's filePath names the second file. The idle
        // lets the selection listener set filePath first.
        for (int i = 0; i < 2; i++) {
            photos.setSelection(i);
            idle();
            if (gallery.filePath.equals(second.getPath()))
                break;
        }
        gallery.findViewById(R.id.btnDelete).performClick();
        // Confirms the delete prompt. The chosen file and its row must then be gone, and the
        // adapter shrinks from 2 to 1.
        BackupTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(second.exists());
        assertEquals(1, count("select count(*) from pdfreports"));
        assertEquals(1, photos.getAdapter().getCount());

        // The gallery's options item leads to the photo upload settings.
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.opt_gallery_preferences));
        assertEquals(PreferencesEditPhotoUpload.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    private long entry(String projectNr, int day, int minutes, String comment) {
        // GregorianCalendar counts months from zero, so month 2 is March 2025. The entry runs from
        // one hour after that day's midnight for the given minutes, is in state 1, and the minutes
        // are returned so callers can sum them.
        GregorianCalendar date = new GregorianCalendar(2025, 2, day);
        SqlHelper.database.execSQL("insert into times (times_nr, project_nr, user_nr, itemdate, fromtime, tilltime, minutesneeded, comment, state) values (?, ?, 'u', ?, ?, ?, ?, ?, 1)",
                new Object[] {XTFuncs.GUIDString(), projectNr, date.getTimeInMillis(), date.getTimeInMillis() + 3600000, date.getTimeInMillis() + 3600000 + minutes * 60000L, minutes, comment});
        return minutes;
    }

    private void export(FormExport form, boolean csv) throws Exception {
        ((EditText) form.findViewById(R.id.edFromDate)).setText("10.03.2025");
        ((EditText) form.findViewById(R.id.edToDate)).setText("11.03.2025");
        // The range is 10.03.2025 to 11.03.2025 in both exports. The edit field merely serves as
        // the click handler's view argument.
        if (csv)
            form.onClickExportCSV(form.findViewById(R.id.edFromDate));
        else
            form.onClickExportHTML(form.findViewById(R.id.edFromDate));
        assertFalse(form.isFinishing()); // the screen stays while its dialog shows
        // The export shows a progress dialog while it works. The loop polls up to 500 times at 10
        // ms, about 5 s, idling the looper each time, until the dialog closes. After that the
        // screen must be finishing.
        for (int wait = 0; wait < 500 && form.progressDialog.isShowing(); wait++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(form.isFinishing());
    }

    @Test
    public void bothExportsWriteOnlyTheEntriesOfTheChosenRange() throws Exception {
        String projectNr = XTFuncs.XTProjectAdd("Garden", "1", XTFuncs.XTClientAdd("Acme", 1), "");
        entry(projectNr, 9, 15, "before");
        // Of the entries on 9, 10, 11 and 12 March, only the 30 and 45 minute ones lie in the
        // range, so inRange is 75.
        long inRange = entry(projectNr, 10, 30, "first") + entry(projectNr, 11, 45, "last");
        entry(projectNr, 12, 60, "after");
        File folder = new File(Environment.getExternalStorageDirectory(), "xperttimer");

        export(open(FormExport.class, R.id.opt_main_export).get(), true);
        // The CSV is read as ISO-8859-1. A header line plus the two in-range entries makes three
        // lines, with first before last.
        List<String> csv = Files.readAllLines(new File(folder, "timestamps.csv").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertEquals(3, csv.size());
        assertTrue(csv.get(1).contains("\"first\"") && csv.get(2).contains("\"last\""));

        FormExport form = open(FormExport.class, R.id.opt_main_export).get();
        export(form, false);
        // The HTML file is read as UTF-8, unlike the CSV.
        String html = new String(Files.readAllBytes(new File(folder, "timestamps.htm").toPath()), "UTF-8");
        assertTrue(html.contains("first") && html.contains("last"));
        // the entries are in state 1, not to be accounted: not billable
        assertTrue(html.contains("<td valign=top>N</td>") && !html.contains("<td valign=top>J</td>"));
        // the settings menu opens the screen with the export options
        form.onOptionsItemSelected(new RoboMenuItem(R.id.opt_export_settings));
        assertEquals(PreferencesEditReportTimestamps.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertFalse(html.contains("before") || html.contains("after"));
        // The footer's total is the 75 in-range minutes as XTMinutesToTimeStringTextual formats
        // them.
        assertTrue(html.contains("Summe: " + XTFuncs.XTMinutesToTimeStringTextual(app, inRange, true)));

        // a folder that cannot be written: each export says so
        for (File written : folder.listFiles())
            written.delete();
        folder.delete();
        // A plain file now takes the folder's name, so neither export can write into it. The file
        // is removed at the end so later tests find no such file.
        folder.createNewFile();
        for (String name : new String[] {"timestamps.csv", "timestamps.htm"}) {
            export(open(FormExport.class, R.id.opt_main_export).get(), name.endsWith("csv"));
            // The latest toast's text also serves as the failure message, so a failing run shows
            // what was said instead.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(name));
        }
        folder.delete();
    }

    @Test
    public void modulesShowTheTrialAndAPurchaseRequestOnlyOpensTheStorePage() {
        FormExtensionModules modules = open(FormExtensionModules.class, R.id.opt_main_modules).get();
        CheckBox pdf = modules.findViewById(R.id.chkbxPDFReporting);
        // In this build the PDF module is shown as checked with the trial period in parentheses.
        // Both it and the signature module's purchase button are disabled.
        assertTrue(pdf.getText().toString().endsWith("(" + modules.getString(R.string.txtTrialPeriod) + ")"));
        assertTrue(pdf.isChecked());
        assertFalse(pdf.isEnabled() || modules.findViewById(R.id.btnSignatureModPurchase).isEnabled());

        // the request the signature module's purchase button sends
        modules.findViewById(R.id.btnSignatureModPurchase).performClick();
        Intent request = shadowOf(modules).getNextStartedActivity();
        // The request started by the button carries 8 in the de.pelralia.command extra.
        assertEquals(8, request.getIntExtra("de.pelralia.command", 0));
        // The three module flags are recorded here, so the last assertion can prove that handling
        // the request changed none of them.
        boolean[] before = {MyApplication.isPdfReportingEnabled, MyApplication.isSignatureModuleEnabled, MyApplication.isTrialBuild};
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        // An unchanged copy of the request is taken before the first delivery, for the second
        // delivery below.
        Intent noStore = new Intent(request);
        main.onNewIntent(request);
        Intent store = shadowOf(main).getNextStartedActivity();
        // FormMain may start other screens first, so intents are skipped until the first
        // ACTION_VIEW, which must point at the app's store page.
        while (!Intent.ACTION_VIEW.equals(store.getAction()))
            store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // a phone without a store app gets the web page, and FormMain stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + app.getPackageName()));
        ClientsTest.handledByAnotherApp(web);
        main.onNewIntent(noStore);
        assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
        assertArrayEquals(before, new boolean[] {MyApplication.isPdfReportingEnabled, MyApplication.isSignatureModuleEnabled, MyApplication.isTrialBuild});
    }

    @Test
    public void everySettingsScreenOpensAndKeepsAChangedValue() {
        // Only PreferencesEdit is opened through the main menu; the other screens are built
        // directly, and the loop reuses this instance for it.
        PreferencesEdit main = open(PreferencesEdit.class, R.id.opt_main_preferences).get();
        Class<?>[] screens = {PreferencesEdit.class, PreferencesEditBackup.class, PreferencesEditClientEdit.class,
                PreferencesEditClientList.class, PreferencesEditPhotoUpload.class, PreferencesEditProjectEdit.class,
                PreferencesEditProjectList.class, PreferencesEditReportMonth.class, PreferencesEditReportTimestamps.class,
                PreferencesEditReportWeek.class, PreferencesEditReportWorkDays.class, PreferencesEditReportYear.class,
                PreferencesEditSync.class, PreferencesEditSyncConnection.class, PreferencesEditTodoList.class};
        // On each screen the first enabled two-state item is flipped through tap. The new value
        // must reach the preference store and must show again in a freshly built instance of the
        // same screen.
        for (Class<?> cls : screens) {
            @SuppressWarnings("unchecked")
            PreferenceActivity screen = cls == PreferencesEdit.class ? main : Robolectric.buildActivity((Class<? extends PreferenceActivity>) cls).setup().get();
            TwoStatePreference choice = null;
            // Scans the list adapter's items in order until the first enabled TwoStatePreference;
            // headers and other preference types are passed over.
            for (int i = 0; choice == null; i++)
                if (screen.getListView().getAdapter().getItem(i) instanceof TwoStatePreference
                        && ((TwoStatePreference) screen.getListView().getAdapter().getItem(i)).isEnabled())
                    choice = (TwoStatePreference) screen.getListView().getAdapter().getItem(i);
            boolean changed = !choice.isChecked();
            tap(screen, choice.getKey());
            // The default is the opposite of the expected value, so a key missing from the store
            // fails the check. The class name labels any failure.
            assertEquals(cls.getSimpleName(), changed, prefs.getBoolean(choice.getKey(), !changed));

            @SuppressWarnings("unchecked")
            PreferenceActivity reopened = Robolectric.buildActivity((Class<? extends PreferenceActivity>) cls).setup().get();
            assertEquals(cls.getSimpleName(), changed, ((TwoStatePreference) reopened.findPreference(choice.getKey())).isChecked());
        }

        // a PDF logo picked from the gallery whose image is gone: the screen stays, the logo is cleared
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        prefs.edit().putString("pdflogo", "/sdcard/logo.png").commit();
        PreferencesEditReportWeek week = Robolectric.buildActivity(PreferencesEditReportWeek.class).setup().get();
        tap(week, "pdflogo");
        // Tapping pdflogo starts a picker, and its result is answered with an image URI in the
        // media store, under the same intent that started the picker.
        shadowOf(week).receiveResult(shadowOf(week).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42")));
        assertEquals("", prefs.getString("pdflogo", null));
    }

    private Dialog launch() {
        // Builds a fresh FormMain and returns the latest dialog Robolectric has seen shown, or
        // null if none yet. A launch that shows nothing new therefore returns the earlier dialog
        // again, which is what the assertSame checks rely on.
        Robolectric.buildActivity(FormMain.class).setup();
        return ShadowDialog.getLatestDialog();
    }

    private static Button button(Dialog dialog, int index) {
        // Walks from the dialog's content view to the first child of its first child, and treats
        // that group as the row holding the dialog's buttons.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        buttons = (ViewGroup) buttons.getChildAt(0);
        int seen = 0;
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (buttons.getChildAt(i) instanceof Button && seen++ == index)
                return (Button) buttons.getChildAt(i);
        return null;
    }

    @Test
    public void appRaterAsksFromTheFiftiethLaunchOnlyThirtyDaysAfterTheFirst() {
        // firststart false skips the first-run path, and dontshowagain true in the main store
        // keeps the informer away, so only the rater's prompt can appear.
        prefs.edit().putBoolean("firststart", false).putBoolean("dontshowagain", true).commit();
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        long day = 24L * 60 * 60 * 1000;
        // The count starts at 48 and the first launch lies 29 days back. On the second launch
        // below the count condition is met, but the age condition is not.
        rater.edit().putLong("launch_count", 48).putLong("date_firstlaunch", System.currentTimeMillis() - 29 * day).commit();
        assertNull(launch()); // 49th launch
        assertNull(launch()); // 50th, but within 30 days

        // Moving the first launch 31 days back meets both conditions on the next launch, the 51st.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 31 * day).commit();
        Dialog prompt = launch();
        assertTrue(prompt.isShowing());
        button(prompt, 2).performClick(); // "no, thanks"
        // Declining writes dontshowagain into the rater's own store. The following launch shows no
        // new dialog, so the latest dialog is still this prompt.
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertSame(prompt, launch());
    }

    @Test
    public void informerLeadsToTheModulesAndCanBeTurnedOff() {
        prefs.edit().putBoolean("firststart", false).commit();
        Dialog informer = launch();
        assertTrue(informer.isShowing());
        button(informer, 0).performClick(); // "learn more"
        // The started intent is read through the application's shadow, not the activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FormExtensionModules.class.getName(), next.getComponent().getClassName());

        button(informer, 1).performClick(); // "no, thanks"
        // Declining the informer writes dontshowagain into the main store and closes it. A further
        // launch shows nothing new.
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertFalse(informer.isShowing());
        assertSame(informer, launch());
    }
}
