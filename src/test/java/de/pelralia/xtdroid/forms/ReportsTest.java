/*
 * Drives the app's report screens in Robolectric over known time entries. Setup gives Garden and
 * Office different billing rates and one entry each today, and each test opens a report through
 * the main screen's menu, checks the shown totals, pages or taps, and then exports. Helpers place
 * entries relative to today, open reports, read label text, wait for screens that export threads
 * start, and turn a mailed attachment back into a file on external storage. Each opened report
 * controller is kept in reports so the @After method can pause, stop and destroy it.
 */
package de.pelralia.xtdroid.forms;

import static de.pelralia.xtdroid.forms.TimeEntriesTest.entry;
import static de.pelralia.xtdroid.forms.TimeEntriesTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 10: the reports over real entries, from FormMain: totals, paging, HTML, PDF, signature, mail, CSV, map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the captured signature is a real PNG that the PDF embeds
public class ReportsTest {

    /**
     * The main screen whose options menu opens every report in these tests.
     */
    FormMain main;
    /**
     * Project numbers returned by XTProjectAdd, used to place entries and to compare the
     * project_nr extras that reports hand on.
     */
    String garden, office;
    /**
     * Fixed once per test, so every offset that on and the month and week arithmetic take counts
     * from the same day.
     */
    final Calendar today = new GregorianCalendar();

    @Before
    public void entriesOfTwoProjects() {
        // Runs each AsyncTask on the calling thread, so a report's loading has finished by the
        // time the next line checks it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Exports write to external storage, so it is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ClientsTest.forgetFileProviderRoots();
        // Granted up front so export code that writes or reads external files is not stopped by a
        // permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(FormMain.class).setup().get();
        garden = XTFuncs.XTProjectAdd("Garden", "1", "", "");
        office = XTFuncs.XTProjectAdd("Office", "2", "", "");
        // Garden 60 per hour, Office 80 per quarter of an hour
        SqlHelper.database.execSQL("update projects set priceperbillingunit = 60, billingunit = 60 where project_nr = ?", new Object[] {garden});
        // Office: 45 minutes are 3 units of 15 at 80, so 240; Garden: 90 minutes at 60 per hour
        // are 90. Together they make the $330.00 the month report expects.
        SqlHelper.database.execSQL("update projects set priceperbillingunit = 80, billingunit = 15 where project_nr = ?", new Object[] {office});
        // Garden 08:00 for 90 minutes and Office 11:00 for 45 minutes give the 135 minutes, shown
        // as 2:15, that most totals below expect.
        on(garden, 0, 8, 90);
        on(office, 0, 11, 45);
    }

    /** An entry daysAgo days before today. */
    String on(String projectNr, int daysAgo, int hour, int minutes) {
        // A clone, because Calendar.add changes the object in place and today must stay fixed for
        // the other entries.
        Calendar day = (Calendar) today.clone();
        // A negative daysAgo moves forward, and Calendar.add carries across month and year ends,
        // so the month test can reach the last day and the day after it.
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Calendar months start at 0, so the month is passed one higher; the result is the entry's
        // number, which the map test uses as times_nr.
        return entry(projectNr, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), hour, minutes);
    }

    <T extends Activity> T open(int menuItem, Class<T> form) {
        // Choosing the item makes main start the report, and next yields that started intent, so
        // the report is built with the extras main put in.
        main.onOptionsItemSelected(new RoboMenuItem(menuItem));
        ActivityController<T> report = Robolectric.buildActivity(form, next(main, form)).setup().visible();
        // Recorded so leaveReports tears the report down after the test.
        reports.add(report);
        // Lets posted work on the main thread run before the caller reads any label.
        ShadowLooper.idleMainLooper();
        return report.get();
    }

    /**
     * Every controller opened by open or askedMonth, in the order opened.
     */
    final List<ActivityController<?>> reports = new ArrayList<>();

    /** The user leaves the reports (the year report hands the shared range mode back on pause). */
    @After
    public void leaveReports() {
        // Pausing matters: per the note above, the year report gives back the shared range mode
        // only on pause, so a later test starts from the default.
        for (ActivityController<?> report : reports)
            report.pause().stop().destroy();
    }

    static String text(View parent, int id) {
        // Reads a TextView's text below parent; the cast fails if the id names another kind of
        // view.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Looks in the whole window, for screens without a separate footer view to search from.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Waits for a screen that an export thread starts. */
    static Intent awaitStarted(Activity from, Class<?> cls) throws InterruptedException {
        // Up to 200 rounds with a 50 ms sleep when nothing has started yet, so about ten seconds
        // at most before giving up.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // Each call takes the next started intent off the queue, so intents for other screens
            // are passed over and polling goes on without sleeping.
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started == null)
                Thread.sleep(50);
            else if (started.getComponent() != null && started.getComponent().getClassName().equals(cls.getName()))
                return started;
        }
        // Reached only if the wanted screen never started within the rounds.
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** The mail that the chooser offers: the attached file must exist. */
    static File mailedFile(Activity from, String type) {
        ShadowLooper.idleMainLooper();
        // The export wraps its send intent in a chooser, so the mail itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(type, mail.getType());
        Uri shared = mail.getParcelableExtra(Intent.EXTRA_STREAM); // content://<package>.provider/external/<path>
        // Drops the "/external/" part of the content URI path and resolves the rest against
        // external storage, so the attachment can be read as a plain file.
        File file = new File(Environment.getExternalStorageDirectory(), shared.getPath().substring("/external/".length()));
        // The file path is the failure message, so a missing or empty attachment names itself.
        assertTrue(file.getPath(), file.length() > 0);
        return file;
    }

    static String pdfText(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        // Only the first page is read; every export checked here fits its totals on it.
        return new PdfTextExtractor(reader).getTextFromPage(1);
    }

    @Test
    public void weekReportTotalsPerProjectPagesBackAndIsMailedAsHtml() throws Exception {
        // Garden's 60 minutes a week ago fall only in the previous week, so paging back shows 1 h
        // while the current week keeps 2:15 h.
        on(garden, 7, 8, 60);
        FormReportWeek week = open(R.id.opt_main_report_week, FormReportWeek.class);
        View footer = week.findViewById(R.id.tlFooter);
        assertEquals("2:15 h", text(footer, R.id.lbprojecttotal));
        week.onClickPrev(null);
        ShadowLooper.idleMainLooper();
        assertEquals("1 h", text(footer, R.id.lbprojecttotal));
        // Paging forward again must restore the current week's total, not keep the earlier one.
        week.onClickNext(null);
        ShadowLooper.idleMainLooper();
        assertEquals("2:15 h", text(footer, R.id.lbprojecttotal));

        week.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportweek_export_html));
        // The HTML export builds on another thread, so the test polls for the viewer instead of
        // reading the next intent at once.
        Intent toViewer = awaitStarted(week, FormHTMLViewer.class);
        // Office's row holds its own 45 minutes, not the grand total.
        assertTrue(toViewer.getStringExtra("html").contains("[2] Office&nbsp;</td><td valign=top align=right><b>45 min</b>"));
        FormHTMLViewer viewer = Robolectric.buildActivity(FormHTMLViewer.class, toViewer).setup().get();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.opt_htmlviewer_email));
        // The mailed file must be the very file the viewer was given under "filename".
        assertEquals(toViewer.getStringExtra("filename"), mailedFile(viewer, "text/html").getPath());
    }

    @Test
    public void weekReportByMainProjectSumsItsSubProjectsInOneRow() {
        // Adding 7 before the modulo keeps the value between 0 and 6 when today's weekday number
        // is below the first day of the week.
        int first = (today.get(Calendar.DAY_OF_WEEK) - today.getFirstDayOfWeek() + 7) % 7; // days since the week began
        String house = XTFuncs.XTProjectAdd("House", "3", "", "");
        // Beta lies on the week's first day, first days back.
        on(XTFuncs.XTProjectAdd("Beta", "5", "", house), first, 8, 30);
        // Alpha lies one day after Beta; if today starts the week, first - 1 is -1, which is
        // tomorrow and still in this week.
        on(XTFuncs.XTProjectAdd("Alpha", "4", "", house), first - 1, 8, 60);
        FormReportWeek week = open(R.id.opt_main_report_week, FormReportWeek.class);
        week.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportweek_groupby_mainproject));
        ShadowLooper.idleMainLooper();
        // Garden, House, Office: House once, with Beta's first day and Alpha's second
        ViewGroup rows = week.findViewById(R.id.tlMain);
        // Three rows, because grouping by main project folds Beta and Alpha into House.
        assertEquals(3, rows.getChildCount());
        // Row 1 is House: Beta's 30 minutes plus Alpha's 60 give 1:30 h.
        assertEquals("1:30 h", text(rows.getChildAt(1), R.id.lbprojecttotal));
    }

    @Test
    public void weekPdfWithoutWeekendsKeepsItsFirstRow() throws Exception {
        // No preview, so the PDF goes straight to the mail chooser; weekends hidden to check that
        // the first shown row still appears in the PDF.
        MyApplication.sharedPreferences.edit().putBoolean("pdfpreview", false).putBoolean("showweekends", false).commit();
        Calendar wednesday = (Calendar) today.clone();
        // Moves to Wednesday of the current week, a weekday that stays in the report when weekends
        // are hidden.
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        entry(garden, wednesday.get(Calendar.YEAR), wednesday.get(Calendar.MONTH) + 1, wednesday.get(Calendar.DAY_OF_MONTH), 14, 30);
        FormReportWeek week = open(R.id.opt_main_report_week, FormReportWeek.class);
        week.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportweek_export_pdf));
        String pdf = pdfText(mailedFile(week, "application/pdf"));
        assertTrue(pdf, pdf.contains("Garden"));
    }

    @Test
    public void monthReportPieChartOpensTheSlicePdfIsMailedOrOffersAViewer() throws Exception {
        MyApplication.sharedPreferences.edit().putBoolean("pdfpreview", false).commit();
        FormReportMonth month = open(R.id.opt_main_report_month, FormReportMonth.class);
        // The month total is formatted with two spaces before the unit, unlike the week footer.
        assertEquals("2:15  h", text(month, R.id.lbtotalhours));
        assertEquals("$330.00", text(month, R.id.lbtotalmoney));
        // One slice per project with time this month.
        assertEquals(2, month.categorySeries.getItemCount());

        // Office's 45 of 135 minutes are the last third of the pie, drawn clockwise from 3 o'clock
        View chart = month.chartView;
        // The tap point lies at distance r from the chart's centre.
        float r = Math.min(chart.getWidth(), chart.getHeight()) * 0.16f;
        // x = centre + r/2 and y = centre - 0.866 r put the point 60 degrees above 3 o'clock,
        // which is 300 degrees clockwise: Garden's 90 of 135 minutes take 0 to 240 degrees and
        // Office 240 to 360, so 300 falls in the middle of Office.
        float x = chart.getWidth() / 2f + r / 2, y = chart.getHeight() / 2f - r * 0.866f;
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The tapped slice opens the entry list filtered to its project.
        assertEquals(office, next(month, FormReportTimestamps.class).getStringExtra("project_nr"));

        month.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportmonth_export_pdf));
        String pdf = pdfText(mailedFile(month, "application/pdf"));
        assertTrue(pdf, pdf.contains("Garden") && pdf.contains("Office") && pdf.contains("2:15"));

        // previewed instead, with neither a PDF viewer nor a store app: Install opens the web page
        MyApplication.sharedPreferences.edit().putBoolean("pdfpreview", true).commit();
        // From here a start with no resolving activity fails, so only what the preview offers can
        // be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.adobe.reader"));
        ClientsTest.handledByAnotherApp(web);
        month.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportmonth_export_pdf));
        ClientsTest.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(month).getNextStartedActivity();
        // Earlier started screens are skipped until the first VIEW intent, which must carry the
        // web address.
        while (!Intent.ACTION_VIEW.equals(started.getAction()))
            started = shadowOf(month).getNextStartedActivity();
        assertEquals(web.getDataString(), started.getDataString());
    }

    @Test
    public void monthCountsItsFirstAndLastDayButNotTheDaysAround() {
        Calendar first = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
        int last = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        // daysAgo of today's day minus 1 is the 1st; 20 minutes counted.
        on(garden, today.get(Calendar.DAY_OF_MONTH) - 1, 0, 20);      // the 1st, 00:00
        // A negative daysAgo moves forward to the last day; 40 minutes from 23:00 still end that
        // day.
        on(garden, today.get(Calendar.DAY_OF_MONTH) - last, 23, 40);  // the last day, 23:00
        // The 7 minutes on the day before the 1st must not count.
        on(garden, today.get(Calendar.DAY_OF_MONTH), 23, 7);          // the day before the 1st
        // The 11 minutes on the day after the last must not count either; 135 + 20 + 40 = 195
        // minutes, shown as 3:15.
        on(garden, today.get(Calendar.DAY_OF_MONTH) - last - 1, 0, 11); // the day after the last
        FormReportMonth month = open(R.id.opt_main_report_month, FormReportMonth.class);
        assertEquals("3:15  h", text(month, R.id.lbtotalhours));

        // asked for by year and month: January is month 0, and February asked for on the 31st stays February
        assertEquals("0/2025", askedMonth(new Intent().putExtra("year", 2025).putExtra("month", Calendar.JANUARY)));
        // Starting from January 31, a month set without care would roll February into March; 1
        // means February.
        assertEquals("1/2025", askedMonth(new Intent().putExtra("year", 2025).putExtra("month", Calendar.FEBRUARY)
                .putExtra("fromdate", new GregorianCalendar(2025, Calendar.JANUARY, 31).getTimeInMillis())));
        // the callers' 0, 0 is the current month
        assertEquals(today.get(Calendar.MONTH) + "/" + today.get(Calendar.YEAR), askedMonth(new Intent().putExtra("year", 0).putExtra("month", 0)));
    }

    String askedMonth(Intent extras) {
        // Built straight from an intent for FormReportMonth, without the main menu, so the extras
        // are exactly the ones given.
        ActivityController<FormReportMonth> report = Robolectric.buildActivity(FormReportMonth.class, new Intent(main, FormReportMonth.class).putExtras(extras)).setup();
        // Recorded so the report is torn down after the test like the others.
        reports.add(report);
        ShadowLooper.idleMainLooper();
        // Reports the month the screen settled on as "month/year", with the month counted from 0.
        return report.get().fromDate.get(Calendar.MONTH) + "/" + report.get().fromDate.get(Calendar.YEAR);
    }

    @Test
    public void yearReportPagesBackAndExportsPdfWithCapturedSignature() throws Exception {
        MyApplication.sharedPreferences.edit().putBoolean("pdfpreview", false).commit();
        // Expected by the test in the previous year, so paging back shows only its 0:30 h.
        on(garden, 366, 9, 30);
        FormReportYear year = open(R.id.opt_main_report_year, FormReportYear.class);
        assertEquals("2:15  h", text(year, R.id.lbtotalhours));
        year.onClickPrev(null);
        ShadowLooper.idleMainLooper();
        assertEquals("0:30  h", text(year, R.id.lbtotalhours));
        year.onClickNext(null);
        ShadowLooper.idleMainLooper();
        // the grand total opens the year's entries
        year.findViewById(R.id.lbtotalhours).performClick();
        FormReportTimestamps entries = Robolectric.buildActivity(FormReportTimestamps.class, next(year, FormReportTimestamps.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("2:15  h", text(entries, R.id.minutesneeded_footer));

        year.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportmonth_export_pdf_with_signature));
        Intent toSignature = next(year, FormSignature.class);
        FormSignature signature = Robolectric.buildActivity(FormSignature.class, toSignature).setup().visible().get();
        View screen = signature.getWindow().getDecorView();
        // Drawing the window once into a bitmap gives the pad a real canvas, so the strokes below
        // land in a real picture.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        View pad = ((android.view.ViewGroup) signature.findViewById(R.id.linearLayout1)).getChildAt(0);
        // ACTION_DOWN, UP and MOVE are 0, 1 and 2, so the points are (20, 20), then (80, 40) for
        // the move, then (50, 30) for the lift.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 20 + action * 30, 20 + action * 10, 0));
        signature.findViewById(R.id.buttonDone).performClick();
        // Done writes the picture to XTFuncs.lastSelectedPath before the result goes back.
        assertTrue(new File(XTFuncs.lastSelectedPath).length() > 0);
        // Hands FormSignature's result to the year report as if the user had come back from it.
        shadowOf(year).receiveResult(toSignature, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        // without a client or project filter the PDF is not queued for upload: the user proceeds
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String pdf = pdfText(mailedFile(year, "application/pdf"));
        assertTrue(pdf, pdf.contains("2:15") && pdf.contains("(Signature of client)"));
        // the caption follows the captured picture, which XTPDFAddSignature takes in and then removes
        assertFalse(new File(XTFuncs.lastSelectedPath).exists());
    }

    @Test
    public void workDaysReportShowsTheDayAndMailsItAsCsvOnlyWhenWritten() throws Exception {
        FormReportWorkDays days = open(R.id.opt_main_report_workdays, FormReportWorkDays.class);
        assertEquals("2:15  h", text(days, R.id.minutesneeded_footer));
        days.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportworkdays_export_csv));
        ShadowLooper.idleMainLooper();
        String csv = new String(Files.readAllBytes(mailedFile(days, "text/csv").toPath()), "ISO-8859-1");
        // The day runs from Garden's 08:00 start to Office's 11:45 end, and 2.25 hours equal the
        // 2:15 total.
        assertTrue(csv, csv.contains("\"08:00\";\"11:45\";0;1.50;2.25;"));

        // a plain file where the export folder goes: the error stays the last word, no success is shown
        File folder = ClientsTest.exportDir();
        // The folder is emptied first, because File.delete removes only an empty directory.
        for (File f : folder.listFiles())
            f.delete();
        // A plain file with the folder's name stops the export from creating or writing into it.
        assertTrue(folder.delete() && folder.createNewFile());
        days.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reportworkdays_export_csv));
        ShadowLooper.idleMainLooper();
        // The latest toast must be the error, so no success message followed it.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Could not write the file"));
    }

    @Test
    public void timeEntryListAndMapViewOfEntriesWithAPosition() throws Exception {
        String placed = on(garden, 0, 14, 30);
        // Only this entry gets a position, so the map lists it alone.
        SqlHelper.database.execSQL("update times set GPS_latitude = 48.5, GPS_longitude = 11.25 where times_nr = ?", new Object[] {placed});
        FormReportTimestamps list = open(R.id.opt_main_report_timestamps, FormReportTimestamps.class);
        // Three entries today: Garden 90, Office 45 and this one.
        assertEquals(3, list.getListView().getCount());
        // 90 + 45 + 30 = 165 minutes, shown as 2:45.
        assertEquals("2:45  h", text(list, R.id.minutesneeded_footer));

        // an entry of Garden, its project, and the project's map of entries
        shadowOf(list.getListView()).performItemClick(0);
        FormTimestampView entry = Robolectric.buildActivity(FormTimestampView.class, next(list, FormTimestampView.class)).setup().get();
        ShadowLooper.idleMainLooper();
        entry.onClickProjectView(entry.findViewById(R.id.lbProjectname));
        FormProjectView project = Robolectric.buildActivity(FormProjectView.class, next(entry, FormProjectView.class)).setup().get();
        ShadowLooper.idleMainLooper();
        project.onClickTimestampList(null);
        // Position 4 in the project's list dialog opens the map of entries, as the next screen
        // read below shows.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
        FormMapViewTimestamps map = Robolectric.buildActivity(FormMapViewTimestamps.class, next(project, FormMapViewTimestamps.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, map.getListView().getCount());
        shadowOf(map.getListView()).performItemClick(0);
        // The position goes out as a geo URI with six decimals and zoom 16.
        assertEquals("geo:48.500000,11.250000?z=16", shadowOf(map).getNextStartedActivity().getDataString());
    }
}
