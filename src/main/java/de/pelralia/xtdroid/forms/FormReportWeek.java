/*
 * Shows one week of recorded times as a table, one line per client, main project, project or task
 * and one column per day, and exports the same lines to HTML or PDF, the PDF optionally signed.
 * readArguments sets year, week, filters, filter mode and grouping from the intent and stored
 * preferences. onResume and every filter, grouping or week change call displayreportwithprogress,
 * whose ReportLoadTask fills reportRows, weekStart and weekEnd in calcreportrows off the UI thread
 * and then draws them in displayreportrows. The exports read these same fields, so they match the
 * last finished load. Week, year and filters are static and carry over to a new instance.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditReportWeek;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import android.widget.Toast;
import java.util.Vector;

/**
 * Holds two kinds of state: static fields (week, year, filters, report title and summary,
 * signature data) that a recreated instance inherits, and instance fields (reportRows, weekStart,
 * weekEnd, filterMode, groupBy) that readArguments or each load sets again.
 */
public class FormReportWeek extends Activity {

    /**
     * Report preferences, assigned in readArguments. Every display and export method reads its
     * switches (weekends, line totals, display mode, feature flags) from here, so none of them may
     * run before readArguments has.
     */
    private static SharedPreferences preferences;
    /**
     * Client filter as a client number; the empty string means no client filter, and that is what
     * the UI and the SQL building test for.
     */
    private static String clientFilter = "";
    /**
     * Project filter; empty means none. A non-empty value also matches subprojects whose
     * parent_project_nr equals it.
     */
    private static String projectFilter = "";
    /**
     * Year and week of year of the report; 0 in either counts as unset, and readArguments then
     * uses the current week.
     */
    private static int year;
    private static int week;
    /**
     * Created in onCreate; every export path asks it for storage permission before writing.
     */
    PermissionHelper permissionHelper = null;
    /**
     * Set by calcreportrows to the first and last shown day at midnight. The display and export
     * loops walk seven days from weekStart; weekEnd only feeds the date range text, the timestamp
     * list and the exporters.
     */
    Calendar weekStart = new GregorianCalendar();
    Calendar weekEnd = new GregorianCalendar();
    /**
     * Its ordinal selects both the checked item in the filter dialog and the extra SQL condition
     * in calcreportrows, so the enum order, the dialog array and that switch must agree.
     */
    XTFuncs.XTFilterMode filterMode = XTFuncs.XTFilterMode.All;
    /**
     * Controls the query's group by and order by clauses, how cursor rows merge into report lines,
     * and which text columns the exports write.
     */
    XTFuncs.XTReportGroupBy groupBy = XTFuncs.XTReportGroupBy.Project;
    /**
     * Short weekday name in the default locale, used for the day headings on screen, in HTML and
     * in PDF.
     */
    DateFormat dayNameFormat = new SimpleDateFormat("E", Locale.getDefault());
    /**
     * Lines of the last load in display order. calcreportrows clears and refills it on the
     * background thread; the UI thread reads it after the task has finished. Only lines with
     * minutes are added.
     */
    private Vector<ReportRow> reportRows = new Vector<ReportRow>();
    /**
     * Rebuilt at the end of displayreportrows and handed to the signature capture screen as title
     * and summary.
     */
    private static String reportTitle = "";
    private static String reportSummary = "";
    /**
     * Action string returned by the signature screen (request 99); the signed PDF export reads it
     * when it adds the signature block.
     */
    private static String signatureData = "";
    /**
     * True when the intent supplied a filter; onPause then leaves the stored filters untouched.
     */
    private static boolean filtersFromIntent = false;
    /**
     * Progress dialog of the HTML export; the export thread dismisses it when it is done.
     */
    private static ProgressDialog progressDialog;

    /**
     * Builds the two managed dialogs: id 0 picks the week with a slider, id 1 picks the filter
     * mode. Any other id leaves the builder null and returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder alertDialogBuilder = null;
        Dialog alertDialog = null;
        switch (id) {
            case 0:
                LayoutInflater inflater = LayoutInflater.from(this);
                final View dialogView = inflater.inflate(R.layout.dialog_slider_entry, null);
                SeekBar sb = (SeekBar) dialogView.findViewById(R.id.slider_edit);
                // Progress runs 0..52 and is shown and stored as progress + 1, giving weeks 1..53;
                // week 10 starts the slider at 9.
                sb.setMax(52);
                sb.setProgress(week - 1);
                TextView lbSlider = (TextView) dialogView.findViewById(R.id.slider_view);
                lbSlider.setText(getString(R.string.txtCalendarWeek) +
                                 String.format(Locale.US, " %d", week));
                // Only the label follows the slider while dragging; week changes only when OK is
                // pressed.
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        TextView lbSlider = (TextView) dialogView.findViewById(R.id.slider_view);
                        lbSlider.setText(getString(R.string.txtCalendarWeek) +
                                         String.format(Locale.US, " %d", progress + 1));
                    }
                });

                // build a dialog
                alertDialogBuilder = new AlertDialog.Builder(FormReportWeek.this)
                        .setTitle(getString(R.string.txtChangeWeek)).setView(dialogView)
                        .setPositiveButton(getString(R.string.txtOk),
                                           new DialogInterface.OnClickListener() {

                                               @Override
                                               public void onClick(
                                                       DialogInterface dialog, int which) {
                                                   SeekBar sb = (SeekBar) dialogView.findViewById(
                                                           R.id.slider_edit);
                                                   // Only the week changes, the year stays, so the
                                                   // chosen week is taken in the current report year.
                                                   // Slider position 0 gives week 1.
                                                   week = sb.getProgress() + 1;
                                                   // Reloads through the background task, which
                                                   // recomputes weekStart and weekEnd for the new week.
                                                   displayreportwithprogress();
                                               }
                                           }).setNegativeButton(getString(R.string.txtCancel),
                                                                new DialogInterface
                                                                        .OnClickListener() {

                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {

                                                                    }
                                                                });

                break;
            // Lists the filter mode choices with the current mode checked.
            case 1:
                // build a dialog
                alertDialogBuilder = new AlertDialog.Builder(FormReportWeek.this)
                        .setTitle(getString(R.string.txtFilter))
                        .setSingleChoiceItems(R.array.select_dialog_filter_accountmode,
                                              filterMode.ordinal(),
                                              new DialogInterface.OnClickListener() {

                                                  public void onClick(DialogInterface dialog,
                                                                      int which) {
                                                      // The tapped position becomes the enum ordinal
                                                      // directly, so the choices array must list the modes
                                                      // in enum order.
                                                      filterMode =
                                                              XTFuncs.XTFilterMode.values()[which];
                                                      displayreportwithprogress();
                                                      // Removing the dialog drops the cached instance, so
                                                      // the next showDialog(1) builds it again with the
                                                      // new mode checked; cancelling does the same.
                                                      removeDialog(1);
                                                  }
                                              }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(1);
                            }
                        });
                break;
        }

        if (alertDialogBuilder != null) {
            alertDialog = alertDialogBuilder.create();
        }
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionHelper();
        // The content view must exist before readArguments, which looks up header views to attach
        // click handlers.
        setContentView(R.layout.reportweek);

        getIntent();
        // Reads extras and preferences only; the report itself is loaded in onResume.
        readArguments();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Filter mode and grouping are stored by enum name and restored with valueOf.
        savedInstanceState.putInt("year", year);
        savedInstanceState.putInt("week", week);
        savedInstanceState.putString("client_nr", clientFilter);
        savedInstanceState.putString("project_nr", projectFilter);
        savedInstanceState.putString("FilterMode", filterMode.toString());
        savedInstanceState.putString("GroupBy", groupBy.toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so these values replace what readArguments took from the intent or
        // preferences. valueOf throws for a name that is not a constant of the enum.
        year = savedInstanceState.getInt("year");
        week = savedInstanceState.getInt("week");
        clientFilter = savedInstanceState.getString("client_nr");
        projectFilter = savedInstanceState.getString("project_nr");
        filterMode = XTFuncs.XTFilterMode.valueOf(savedInstanceState.getString("FilterMode"));
        groupBy = XTFuncs.XTReportGroupBy.valueOf(savedInstanceState.getString("GroupBy"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A set first_run flag (a long press on Back sets it) closes this screen. Otherwise the
        // report reloads on every resume, which also applies filters returned by the selectors,
        // since onActivityResult is delivered before onResume.
        if (MyApplication.first_run)
            finish();
        else {
            displayreportwithprogress();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes readArguments read the new extras; the onResume that follows reloads the
        // report.
        super.setIntent(intent);
        readArguments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request 1 is the project selector, 2 the client selector; each returns the chosen
            // number as the intent action. Nothing reloads here because onResume runs next.
            case 1:
                // A cancelled selection or a missing result intent leaves the filter as it was.
                if (resultCode == RESULT_OK && intent != null) {
                    projectFilter = intent.getAction().toString();
                    // The selector's fixed all-ones value turns into an empty filter, that is, no
                    // project filter.
                    if (projectFilter.equals("11111111-1111-1111-1111-111111111111"))
                        projectFilter = "";
                }
                break;
            case 2:
                if (resultCode == RESULT_OK && intent != null) {
                    clientFilter = intent.getAction().toString();
                    if (clientFilter.equals("11111111-1111-1111-1111-111111111111"))
                        clientFilter = "";
                }
                break;
            // Request 99: on success the returned action is kept as signature data and the signed
            // PDF export starts, but only when checkAndRequestPermissionStorage returns true. On
            // failure, if a result intent came back, a dialog shows its error message extra.
            case 99: // Process the signature
                if (resultCode == RESULT_OK) {
                    signatureData = intent.getAction().toString();
                    if (permissionHelper.checkAndRequestPermissionStorage(this))
                        new PdfExporter(this, new ReportWeekSignedPdfExporter(this), clientFilter, projectFilter,
                                                weekStart, weekEnd,
                                                true).exportPDFwithprogress();
                }
                else {
                    if (intent != null) {
                        // Display error
                        String msg = intent.getStringExtra("biz.talronix.signature.ErrorMessage");
                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setTitle(getString(R.string.txtTitleError));
                        adb.setMessage(msg);
                        adb.setPositiveButton(getString(R.string.txtClose), null);
                        adb.show();
                    }
                }
                break;
        }
        // Requests 6 (timestamp edit and preferences) need nothing here; their effect appears
        // through the reload in onResume.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on Back sets first_run and finishes; onResume of this class also finishes
        // while the flag is set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyApplication.first_run = true;
            finish();
            return true;
        }
        else
            return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reportweek_menu, menu);

        // Visible when the user has the export right and either this is a trial build or both
        // reporting flags are on, since && binds before ||. Example: not trial, reporting on, PDF
        // reporting off gives a hidden item.
        menu.findItem(R.id.opt_reportweek_export_pdf).setVisible(
                XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) &&
                (MyApplication.isTrialBuild ||
                 MyApplication.isReportingEnabled &&
                 MyApplication.isPdfReportingEnabled));
        // Same rule as the PDF item, with the signature module flag added on the non-trial side.
        menu.findItem(R.id.opt_reportweek_export_pdf_with_signature).setVisible(
                XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) &&
                (MyApplication.isTrialBuild ||
                 MyApplication.isReportingEnabled &&
                 MyApplication.isPdfReportingEnabled &&
                 MyApplication.isSignatureModuleEnabled));
        // HTML export shows for trial builds, when PDF reporting is off, or when
        // htmlexportshowalways is true, which is its default.
        menu.findItem(R.id.opt_reportweek_export_html).setVisible(
                XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) &&
                (MyApplication.isTrialBuild ||
                 !MyApplication.isPdfReportingEnabled ||
                 preferences.getBoolean("htmlexportshowalways", true)));

        // Grouping choices for clients, main projects and tasks appear only when the matching
        // feature preference is on.
        menu.findItem(R.id.opt_reportweek_groupby_client).setVisible(preferences.getBoolean(
                "useclients", true));
        menu.findItem(R.id.opt_reportweek_groupby_mainproject).setVisible(preferences.getBoolean(
                "usemainprojects", true));
        menu.findItem(R.id.opt_reportweek_groupby_todo).setVisible(preferences.getBoolean(
                "usetodos", true));

        // Adding timestamps needs its own right; the export submenu needs the export right.
        MenuItem mi = menu.findItem(R.id.opt_reportweek_addtimestamp);
        mi.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd));
        menu.findItem(R.id.opt_reportweek_export).setVisible(
                XTFuncs.XTCheckUserright(XTFuncs.rightExportReport));

        return true;
    }

    /**
     * Enables the three export items only when the last load produced lines; an item missing from
     * the menu is skipped. Called both when the menu opens and when it is prepared.
     */
    public void CheckMenuEnabled(Menu menu) {
        if (menu == null)
            return;

        MenuItem menuItem = menu.findItem(R.id.opt_reportweek_export_pdf);
        if (menuItem != null)
            menuItem.setEnabled(!(reportRows == null || reportRows.isEmpty()));

        menuItem = menu.findItem(R.id.opt_reportweek_export_pdf_with_signature);
        if (menuItem != null)
            menuItem.setEnabled(!(reportRows == null || reportRows.isEmpty()));

        menuItem = menu.findItem(R.id.opt_reportweek_export_html);
        if (menuItem != null)
            menuItem.setEnabled(!(reportRows == null || reportRows.isEmpty()));
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        XTFuncs.ShowIconsInMenu(featureId, menu);
        CheckMenuEnabled(menu);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        CheckMenuEnabled(menu);

        // Checks the item of the current grouping; Location has no item, and readArguments turns a
        // stored Location into Project.
        switch (groupBy) {
            case Client:
                menu.findItem(R.id.opt_reportweek_groupby_client).setChecked(true);
                break;
            case Project:
                menu.findItem(R.id.opt_reportweek_groupby_project).setChecked(true);
                break;
            case Mainproject:
                menu.findItem(R.id.opt_reportweek_groupby_mainproject).setChecked(true);
                break;
            case Todo:
                menu.findItem(R.id.opt_reportweek_groupby_todo).setChecked(true);
                break;
            case Location:
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            // Jumps to the week and year of today in the default calendar, then reloads.
            case R.id.opt_reportweek_thisweek:
                Calendar calendar = new GregorianCalendar();
                week = calendar.get(Calendar.WEEK_OF_YEAR);
                year = calendar.get(Calendar.YEAR);
                displayreportwithprogress();
                return true;

            // Opens the week slider dialog; the filter mode dialog has id 1.
            case R.id.opt_reportweek_setweek:
                showDialog(0);
                return true;

            case R.id.opt_reportweek_filter_accountmode:
                showDialog(1);
                return true;

            // The selector gets the current client filter and a flag to show the filter state; its
            // answer arrives in onActivityResult with request 1.
            case R.id.opt_reportweek_filter_project:
                intent = new Intent(this, FormProjectSelector.class);
                intent.putExtra("client_nr", clientFilter);
                intent.putExtra("ShowFilterProjectState", true);
                startActivityForResult(intent, 1);
                return true;

            // The client selector gets no arguments; its answer arrives with request 2.
            case R.id.opt_reportweek_filter_client:
                intent = new Intent(this, FormClientSelector.class);
                startActivityForResult(intent, 2);
                return true;

            // Each grouping item sets groupBy, marks itself checked and reloads; onPause stores
            // the choice.
            case R.id.opt_reportweek_groupby_project:
                groupBy = XTFuncs.XTReportGroupBy.Project;
                item.setChecked(true);
                displayreportwithprogress();
                return true;

            case R.id.opt_reportweek_groupby_client:
                groupBy = XTFuncs.XTReportGroupBy.Client;
                item.setChecked(true);
                displayreportwithprogress();
                return true;

            case R.id.opt_reportweek_groupby_mainproject:
                groupBy = XTFuncs.XTReportGroupBy.Mainproject;
                item.setChecked(true);
                displayreportwithprogress();
                return true;

            case R.id.opt_reportweek_groupby_todo:
                groupBy = XTFuncs.XTReportGroupBy.Todo;
                item.setChecked(true);
                displayreportwithprogress();
                return true;

            case R.id.opt_reportweek_addtimestamp:
                // Add timestamp
                intent = new Intent(this, FormTimestampEdit.class);
                // The new timestamp is prefilled with the project filter; after returning,
                // onResume reloads the week.
                intent.putExtra("project_nr", projectFilter);
                startActivityForResult(intent, 6);
                return true;

            // Unsigned PDF of the current week; nothing happens when
            // checkAndRequestPermissionStorage returns false.
            case R.id.opt_reportweek_export_pdf:
                // Export PDF
                if (permissionHelper.checkAndRequestPermissionStorage(this))
                    new PdfExporter(this, new ReportWeekPdfExporter(this), clientFilter, projectFilter,
                                            weekStart, weekEnd, false).exportPDFwithprogress();
                return true;

            // The signed PDF needs a signature first: this opens the capture screen, and the
            // export itself starts in onActivityResult with request 99.
            case R.id.opt_reportweek_export_pdf_with_signature:
                // Export PDF with signature
                PdfExporter.startSignatureCaptureActivity(this, reportTitle, reportSummary);
                return true;

            // Writes the HTML on a plain thread behind a modal progress dialog; any exception is
            // caught, so the dialog is dismissed either way.
            case R.id.opt_reportweek_export_html:
                // Export to HTML file
                if (permissionHelper.checkAndRequestPermissionStorage(this)) {
                    // Without external storage a message appears and no progress dialog is shown.
                    if (!XTFuncs.isExternalStorageAvailMessage(this))
                        return true;
                    // show a progress dialog
                    progressDialog = ProgressDialog.show(this,
                                                         getString(R.string.txtPleaseWait),
                                                         getString(R.string.txtGeneratingHTML),
                                                         true);
                    // Tapping outside cannot dismiss it; the true argument makes the dialog
                    // indeterminate.
                    progressDialog.setCanceledOnTouchOutside(false);
                    new Thread() {

                        public void run() {
                            try {
                                // An empty file name lets the export build its default name from
                                // week and year.
                                XTExportToHtml(FormReportWeek.this, "");
                            }
                            catch (Exception e) {
                                e.getMessage();
                            }
                            progressDialog.dismiss();
                        }
                    }.start();
                }
                return true;

            // Preference changes take effect through the reload in onResume.
            case R.id.opt_reportweek_preferences:
                intent = new Intent(this, PreferencesEditReportWeek.class);
                startActivityForResult(intent, 6);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save filter values
        if (!filtersFromIntent) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("groupby", groupBy.ordinal());
            editor.putInt("filtermode", filterMode.ordinal());
            editor.putString("client_nr", clientFilter);
            editor.putString("project_nr", projectFilter);
            // apply writes the changes in the background without blocking the pause.
            editor.apply();
        }
    }

    /**
     * Order matters: intent extras first, then a default week, then filter mode and grouping from
     * preferences, which replace any earlier value, and last the stored filters, only where the
     * current filter is empty.
     */
    private void readArguments() {
        MyApplication.manageActionbar(this);

        // Keys missing from the extras keep the values the static fields hold from earlier use.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("year"))
                year = extras.getInt("year");
            if (extras.containsKey("week"))
                week = extras.getInt("week");
            if (extras.containsKey("client_nr"))
                clientFilter = extras.getString("client_nr");
            if (extras.containsKey("project_nr"))
                projectFilter = extras.getString("project_nr");
            // True when a filter is null or at least one is non-empty. Example: project "P1" with
            // client "" gives true; both empty gives false, and onPause will store them.
            filtersFromIntent = (clientFilter == null || projectFilter == null) ||
                                (!projectFilter.equals("") || !clientFilter.equals(""));
        }

        // A missing year or week gives today's week and year.
        if (year == 0 || week == 0) {
            Calendar calendar = new GregorianCalendar();
            week = calendar.get(Calendar.WEEK_OF_YEAR);
            year = calendar.get(Calendar.YEAR);
        }

        preferences = PreferencesEditReportWeek.getXTPreferencesReportWeek(this);
        // Stored ordinals index values() directly; the current value serves as default.
        filterMode =
                XTFuncs.XTFilterMode.values()[preferences.getInt("filtermode", filterMode.ordinal())];
        groupBy = XTFuncs.XTReportGroupBy.values()[preferences.getInt("groupby", groupBy.ordinal())];
        // Location grouping falls back to grouping by project
        if (groupBy == XTFuncs.XTReportGroupBy.Location)
            groupBy = XTFuncs.XTReportGroupBy.Project;

        // A stored project is used only when neither filter is set, so a client filter from the
        // intent is not combined with an old project. A stored client fills in whenever the client
        // is empty.
        if (projectFilter.equals("") && clientFilter.equals("")) {
            projectFilter = preferences.getString("project_nr", "");
        }
        if (clientFilter.equals(""))
            clientFilter = preferences.getString("client_nr", "");

        // Set Click-handlers
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.paHeader);
        // Taps on the header open the timestamp list for the current filters, since these views
        // carry no ReportRow tag.
        rl.setOnClickListener(new ShowTimestampsClickListener());
        rl.setFocusable(true);
        TextView lb = (TextView) findViewById(R.id.lbHeader);
        lb.setOnClickListener(new ShowTimestampsClickListener());
        lb.setFocusable(true);

        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Each call creates a new task, since an AsyncTask instance can be executed only once.
     */
    public void displayreportwithprogress() {
        ReportLoadTask loadTask = new ReportLoadTask();
        loadTask.execute();
    }

    /**
     * Opens the timestamp list for the week. A view tagged with a ReportRow uses that line's
     * project and client numbers; untagged views, such as the header and the footer total, use the
     * current filters.
     */
    public class ShowTimestampsClickListener implements View.OnClickListener {

        public void onClick(View view) {
            ReportRow reportRow = (ReportRow) view.getTag();
            String sProjectFilter = projectFilter;
            String sClientFilter = clientFilter;
            if (reportRow != null) {
                sProjectFilter = reportRow.projectNr;
                sClientFilter = reportRow.clientNr;
            }

            XTFuncs.XTVibrateOnClick();
            XTFuncs.XTShowFormReportTimestamps(view, sProjectFilter, sClientFilter, "", weekStart, weekEnd,
                                                       XTFuncs.XTDateRangeMode.WEEK, "");
        }
    }

    /**
     * Opens the project view for the tagged line's project; only the name cells of data rows get
     * this listener and a tag.
     */
    public class ProjectViewClickListener implements View.OnClickListener {

        public void onClick(View view) {
            ReportRow reportRow = (ReportRow) view.getTag();
            XTFuncs.XTVibrateOnClick();
            XTFuncs.XTShowFormProjectView(view, reportRow.projectNr);
        }
    }

    /**
     * Picking a project or client returns through onActivityResult and reloads on resume; the
     * clear handlers below reload at once.
     */
    public void onClickFilterProjectPick(View view) {
        XTFuncs.XTVibrateOnClick();
        Intent intent = new Intent(view.getContext(), FormProjectSelector.class);
        intent.putExtra("client_nr", clientFilter);
        intent.putExtra("ShowFilterProjectState", true);
        startActivityForResult(intent, 1);
    }

    public void onClickFilterProjectClear(View view) {
        projectFilter = "";
        displayreportwithprogress();
    }

    public void onClickFilterClientPick(View view) {
        XTFuncs.XTVibrateOnClick();
        Intent intent = new Intent(view.getContext(), FormClientSelector.class);
        startActivityForResult(intent, 2);
    }

    public void onClickFilterClientClear(View view) {
        clientFilter = "";
        displayreportwithprogress();
    }

    public void onClickFilterAccountmodePick(View view) {
        XTFuncs.XTVibrateOnClick();
        showDialog(1);
    }

    public void onClickFilterAccountmodeClear(View view) {
        // Back to all modes; the reload redraws the pick icon in place of the clear icon.
        filterMode = XTFuncs.XTFilterMode.All;
        displayreportwithprogress();
    }

    /**
     * Puts the calendar on the first day of the shown week, steps one week back and reads week and
     * year. When the new week is 1, the date moves seven weeks on before the year is read, because
     * a week 1 that begins in late December would otherwise get the old year. Example: from week 2
     * back to week 1 of a year whose week 1 starts in December, the year is read from a date in
     * February and names the new year.
     */
    public void onClickPrev(View view) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.WEEK_OF_YEAR, week);
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        week = calendar.get(Calendar.WEEK_OF_YEAR);
        if (week == 1)
            calendar.add(Calendar.WEEK_OF_YEAR, 7);
        year = calendar.get(Calendar.YEAR);
        XTFuncs.XTVibrateOnClick();
        displayreportwithprogress();
    }

    /**
     * Same steps forward. From the last week into week 1, the seven extra weeks make year the new
     * year even when week 1 begins in December.
     */
    public void onClickNext(View view) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.WEEK_OF_YEAR, week);
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        week = calendar.get(Calendar.WEEK_OF_YEAR);
        if (week == 1)
            calendar.add(Calendar.WEEK_OF_YEAR, 7);
        year = calendar.get(Calendar.YEAR);
        XTFuncs.XTVibrateOnClick();
        displayreportwithprogress();
    }

    /** An asynchronous update-task, so that we don't block the UI. */
    public class ReportLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Disables week navigation and hides the date range behind a progress bar until
         * onPostExecute restores them.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.btnNext).setEnabled(false);
            findViewById(R.id.btnPrev).setEnabled(false);
            findViewById(R.id.lbDateRange).setVisibility(View.GONE);
            findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
        }

        /**
         * Runs calcreportrows off the UI thread. Exceptions are caught and true is returned in any
         * case, so onPostExecute redraws whatever reportRows holds.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                Thread.sleep(1);
                calcreportrows();
            }
            catch (Exception e) {
                e.getMessage();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread once the load has finished.
            displayreportrows();
            findViewById(R.id.lbDateRange).setVisibility(View.VISIBLE);
            findViewById(R.id.ProgressBar).setVisibility(View.GONE);
            findViewById(R.id.btnNext).setEnabled(true);
            findViewById(R.id.btnPrev).setEnabled(true);
        }
    }

    // Display functions
    public void displayreportrows() {
        // Index j of these arrays stands for day weekStart + j; only shown days are added.
        double[] dayTotalsMoney = new double[] {0, 0, 0, 0, 0, 0, 0};
        int[] dayTotalsMinutes = new int[] {0, 0, 0, 0, 0, 0, 0};
        // Maps day index 0..6 to the day cell ids of a row layout.
        int[] cellDays = new int[] {R.id.lbday0, R.id.lbday1, R.id.lbday2, R.id.lbday3,
                                    R.id.lbday4, R.id.lbday5, R.id.lbday6};

        // Scratch calendar for walking the seven days in header, body and footer.
        Calendar calendar = new GregorianCalendar();

        boolean showWeekendDays = preferences.getBoolean("showweekends", true);
        boolean showLineTotals = preferences.getBoolean("showlinetotals", true);
        boolean showClientNames = preferences.getBoolean("useclients", true);
        boolean useMainprojects = preferences.getBoolean("usemainprojects", true);
        boolean useTodos = preferences.getBoolean("usetodos", true);
        // displaymode is parsed with the default locale's number format; 0 shows times, any other
        // value money when the user has rightMoneyView. Text that cannot be parsed counts as 0.
        String displaymode = preferences.getString("displaymode", "0");
        int dm = 0;
        try {
            dm = DecimalFormat.getInstance().parse(displaymode).intValue();
        }
        catch (ParseException e) {
            dm = 0;
        }

        // Animate layout changes when supported
        if (MyApplication.supportsMaterialApi)
            TransitionManager.beginDelayedTransition((RelativeLayout) findViewById(R.id.paMain));

        LayoutInflater inflater = getLayoutInflater();

        // Client and project filter
        TextView lbFilter = (TextView) findViewById(R.id.lbFilterClient);
        // Filter labels are HTML text; tapping them opens the client or project selector.
        lbFilter.setText(Html.fromHtml(XTFuncs.XTReportDisplayFilterClient(this, clientFilter)));
        lbFilter.setOnClickListener(new ClientFilterClickListener());
        lbFilter = (TextView) findViewById(R.id.lbFilterProject);
        lbFilter.setText(Html.fromHtml(XTFuncs.XTReportDisplayFilter(this, "", projectFilter, "", null)));
        lbFilter.setOnClickListener(new ProjectFilterClickListener());
        lbFilter = (TextView) findViewById(R.id.lbFilterAccountmode);
        // With all modes the label shows the menuAll text in angle brackets, otherwise the mode's
        // name; values()[ordinal] is filterMode itself.
        StringBuilder accountmode =
                new StringBuilder("<b>").append(getString(R.string.txtFilter)).append(":</b> ")
                        .append((filterMode == XTFuncs.XTFilterMode.All) ?
                                new StringBuilder("< ").append(getString(R.string.menuAll))
                                        .append(" >").toString() :
                                XTFuncs.XTFilterMode.values()[filterMode.ordinal()]
                                        .getName(this));
        lbFilter.setText(Html.fromHtml(accountmode.toString()));
        lbFilter.setOnClickListener(new FilterModeClickListener());

        findViewById(R.id.paFilterAccountmode_ref).setOnClickListener(new FilterModeClickListener());

        // Filter handlers
        findViewById(R.id.ivFilterAccountmodeClear).setVisibility((filterMode ==
                                                                           XTFuncs.XTFilterMode
                                                                                   .All) ? View.GONE :
                                                                          View.VISIBLE);
        // Each filter shows either a pick icon while unset or a clear icon while set, never both.
        findViewById(R.id.ivFilterAccountmodePick).setVisibility((filterMode ==
                                                                          XTFuncs.XTFilterMode
                                                                                  .All) ?
                                                                         View.VISIBLE :
                                                                         View.GONE);
        findViewById(R.id.ivFilterClientClear).setVisibility(
                clientFilter.equals("") ? View.GONE : View.VISIBLE);
        findViewById(R.id.ivFilterClientPick).setVisibility(
                clientFilter.equals("") ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivFilterProjectClear).setVisibility(
                projectFilter.equals("") ? View.GONE : View.VISIBLE);
        findViewById(R.id.ivFilterProjectPick).setVisibility(
                projectFilter.equals("") ? View.VISIBLE : View.GONE);
        // The client filter row depends on the useclients preference; the project filter row shows
        // only while a project filter is set.
        findViewById(R.id.paFilterClient_ref).setVisibility(
                preferences.getBoolean("useclients", true) ? View.VISIBLE : View.GONE);
        findViewById(R.id.paFilterProject_ref)
                .setVisibility(projectFilter.equals("") ? View.GONE : View.VISIBLE);
        findViewById(R.id.paFilterAccountmode_ref).setVisibility(View.VISIBLE);

        // Tapping the date range opens the week slider.
        findViewById(R.id.lbDateRange).setOnClickListener(new DateRangeClickListener());

        //_________________________________ Plain header
        TableLayout tlHeader = (TableLayout) findViewById(R.id.tlHeader);
        // Header, body and footer tables are cleared and rebuilt on every draw.
        tlHeader.removeAllViews();

        // Create header row
        TableRow tableRow = (TableRow) inflater
                .inflate(R.layout.reportweek_tablerow_header, tlHeader, false);
        // GroupBy; tapping cycles through the groupings
        TextView lb = (TextView) tableRow.findViewById(R.id.lbprojectname);
        // The heading names the grouping; tapping it moves to the next grouping allowed by the
        // client, main project and task preferences and reloads.
        lb.setText(groupBy.getHeaderName(this, showClientNames));
        lb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                groupBy = groupBy
                        .spinUp(showClientNames, useMainprojects, useTodos);
                displayreportwithprogress();
            }
        });
        // Without line totals the total column and its separator are hidden in header, body and
        // footer alike.
        if (!showLineTotals) {
            tableRow.findViewById(R.id.lbprojecttotal).setVisibility(View.GONE);
            tableRow.findViewById(R.id.sepprojecttotal).setVisibility(View.GONE);
        }

        // Day headings start at weekStart. With weekends off, calcreportrows has already moved a
        // Sunday-first week to Monday, so positions 5 and 6 are Saturday and Sunday in both week
        // styles and are hidden.
        calendar.setTimeInMillis(weekStart.getTimeInMillis());
        for (int i = 0; i < 7; i++) {
            if (!showWeekendDays &&
                (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                 calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
                tableRow.findViewById(cellDays[i]).setVisibility(View.GONE);
            else {
                TextView lbday = (TextView) tableRow.findViewById(cellDays[i]);
                lbday.setText(dayNameFormat.format(calendar.getTime()));
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        tlHeader.addView(tableRow);

        //_________________________________ Plain main part
        ((TextView) findViewById(R.id.lbDateRange)).setText(getString(R.string.txtCalendarWeek) +
                                                            String.format(Locale.getDefault(), " %d / %d\n%s",
                                                                                  week, year,
                                                                                  XTFuncs.XTGetDaterangeString(weekStart,
                                                                                                                           weekEnd)));
        ((TextView) findViewById(R.id.lbHeaderSub)).setText(getString(R.string.txtCalendarWeek) +
                                                            String.format(Locale.getDefault(), " %d / %d [G:%s]",
                                                                                  week, year,
                                                                                  groupBy.getName(this)));
        MyApplication.refreshActionbar(this);

        TableLayout tlMain = (TableLayout) findViewById(R.id.tlMain);
        tlMain.removeAllViews();

        // Write out the data
        int grandtotal_minutes = 0;
        double grandtotal_money = 0;
        int i = 0;
        // i counts drawn lines and picks the alternating background; lines without minutes are
        // skipped and do not advance it.
        for (ReportRow reportRow : reportRows) {
            // Create new row
            if (reportRow.totalMinutes > 0) {
                // Inflating with the table as parent but false gives table row layout parameters
                // without attaching; addView adds the row later.
                tableRow = (TableRow) inflater
                        .inflate(R.layout.reportweek_tablerow, tlMain, false);
                tableRow.setBackgroundColor(
                        XTFuncs.rowBackgroundColors[i++ % XTFuncs.rowBackgroundColors.length]);

                TextView lbprojectname = (TextView) tableRow.findViewById(R.id.lbprojectname);
                lbprojectname.setText(reportRow.displayName);
                // The tag lets the click listeners find this line's project and client.
                lbprojectname.setTag(reportRow);
                lbprojectname.setOnClickListener(new ProjectViewClickListener());
                lbprojectname.setFocusable(true);

                // Total Column
                if (showLineTotals) {
                    // Row totals show money only when displaymode is non-zero and the user has
                    // rightMoneyView, as in the footer.
                    int total_minutes = reportRow.totalMinutes;
                    TextView totalField = (TextView) tableRow.findViewById(R.id.lbprojecttotal);
                    String displayValue;
                    if (dm == 0 || !XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                        displayValue = XTFuncs.XTMinutesToTimeStringTextual(this, total_minutes, true);
                    else
                        displayValue = XTFuncs.XTMoneyString(reportRow.totalMoney);
                    totalField.setText(displayValue);
                    totalField.setTag(reportRow);
                    totalField.setOnClickListener(new ShowTimestampsClickListener());
                    totalField.setFocusable(true);
                }
                else {
                    tableRow.findViewById(R.id.lbprojecttotal).setVisibility(View.GONE);
                    tableRow.findViewById(R.id.sepprojecttotal).setVisibility(View.GONE);
                }

                // Fill in minutes per day
                calendar.setTimeInMillis(weekStart.getTimeInMillis());
                for (int j = 0; j < 7; j++) {
                    TextView lbmday = (TextView) tableRow.findViewById(cellDays[j]);
                    if (!showWeekendDays && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                                             calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
                        lbmday.setVisibility(View.GONE);
                    else {
                        // Empty days stay blank. Money uses one decimal in the default locale, so
                        // 12.345 shows as 12.3.
                        if (reportRow.minutesPerDay[j] > 0) {
                            String displayValue;
                            if (dm == 0 || !XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                                displayValue = XTFuncs.XTMinutesToTimeString(reportRow.minutesPerDay[j]);
                            else
                                displayValue = String.format(Locale.getDefault(), "%.1f",
                                                     reportRow.moneyPerDay[j]);
                            lbmday.setText(displayValue);
                            lbmday.setTag(reportRow);
                            lbmday.setFocusable(true);
                        }
                        // Calc totals
                        dayTotalsMinutes[j] += reportRow.minutesPerDay[j];
                        // Totals count only shown days, so hidden weekend minutes stay out of day
                        // and grand totals.
                        grandtotal_minutes += reportRow.minutesPerDay[j];
                        dayTotalsMoney[j] += reportRow.moneyPerDay[j];
                        grandtotal_money += reportRow.moneyPerDay[j];
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Add row to table
                tlMain.addView(tableRow);
            } // if
        } // for (ReportRow reportRow

        // i still 0 means no line was drawn; a single placeholder row without total or name
        // separator takes its place.
        if (i == 0) {
            tableRow = (TableRow) inflater.inflate(R.layout.reportweek_tablerow, tlMain, false);
            TextView lbprojectname = (TextView) tableRow.findViewById(R.id.lbprojectname);
            lbprojectname.setText(getString(R.string.txtNoTimestampsFound));
            // Total Column
            tableRow.findViewById(R.id.lbprojecttotal).setVisibility(View.GONE);
            tableRow.findViewById(R.id.sepprojecttotal).setVisibility(View.GONE);
            tableRow.findViewById(R.id.sepprojectname).setVisibility(View.GONE);
            // Add row to table
            tlMain.addView(tableRow);
        }

        //_________________________________ Plain footer
        double workhours_day_default = 8;
        try {
            // workhours_day comes from the app-wide preferences with a comma accepted as decimal
            // separator; empty or invalid text keeps 8. Example: "7,5" gives 7.5, so a day total
            // above 450 minutes turns dark red.
            workhours_day_default = Double
                    .parseDouble(MyApplication.sharedPreferences
                            .getString("workhours_day", "").replace(',', '.'));
        }
        catch (Exception e) {
        }

        TableLayout tlFooter = (TableLayout) findViewById(R.id.tlFooter);
        tlFooter.removeAllViews();

        tableRow = (TableRow) inflater.inflate(R.layout.reportweek_tablerow_footer, tlFooter, false);
        TextView lbprojectname = (TextView) tableRow.findViewById(R.id.lbprojectname);
        lbprojectname.setText(getString(R.string.colGrandTotal));
        // Total Column
        View totalView = tableRow.findViewById(R.id.lbprojecttotal);
        if (showLineTotals) {
            // The total cell is reused through this variable; tapping it opens the timestamp list
            // for the current filters.
            lbprojectname = (TextView) totalView;
            // The footer shows money only when displaymode is non-zero and the user has rightMoneyView;
            // otherwise it shows minutes.
            if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                lbprojectname.setText(XTFuncs.XTMoneyString(grandtotal_money));
            else
                lbprojectname.setText(XTFuncs.XTMinutesToTimeStringTextual(this,
                                                                           grandtotal_minutes,
                                                                           true));
            lbprojectname.setOnClickListener(new ShowTimestampsClickListener());
            lbprojectname.setFocusable(true);
        }
        else {
            totalView.setVisibility(View.GONE);
            tableRow.findViewById(R.id.sepprojecttotal).setVisibility(View.GONE);
        }

        // Calc total minutes per day
        calendar.setTimeInMillis(weekStart.getTimeInMillis());
        for (int j = 0; j < 7; j++) {
            TextView lbmday = (TextView) tableRow.findViewById(cellDays[j]);
            if (!showWeekendDays && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                                     calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
                lbmday.setVisibility(View.GONE);
            else {
                // Days without minutes stay blank in the footer as well.
                if (dayTotalsMinutes[j] > 0) {
                    String displayValue;
                    if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                        displayValue = String.format(Locale.getDefault(), "%.1f",
                                                             dayTotalsMoney[j]);
                    else {
                        displayValue = XTFuncs.XTMinutesToTimeString(dayTotalsMinutes[j]);
                        // The overtime colour applies only in time mode, not to money totals.
                        if (dayTotalsMinutes[j] > (workhours_day_default * 60))
                            lbmday.setTextColor(getResources().getColor(R.color.darkred));
                    }
                    lbmday.setText(displayValue);
                }
            }

            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // After the footer, the title and summary for the signature screen are rebuilt: the
        // summary is the time total with " h", plus " | " and the money total when that is
        // positive and the user has rightMoneyView.
        tlFooter.addView(tableRow);

        // Create pdf report title
        reportTitle =
                new StringBuilder(getString(R.string.txtTitleReportWeek)).append(" ")
                        .append(getString(R.string.txtCalendarWeek))
                        .append(String.format(Locale.getDefault(), " %d / %d  |  %s",
                                                      week, year,
                                                      XTFuncs.XTGetDaterangeString(weekStart,
                                                                                               weekEnd)))
                        .toString();
        // Create pdf report summary
        reportSummary =
                new StringBuilder(XTFuncs.XTMinutesToTimeString(grandtotal_minutes)).append(" h")
                        .append((grandtotal_money > 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView)) ?
                                new StringBuilder(" | ").append(XTFuncs
                                                                        .XTMoneyString(grandtotal_money))
                                        .toString() :
                                "").toString();
    }

    /**
     * Writes reportRows as an HTML table into a folder on external storage, then previews or mails
     * it. Returns the file path, or "" when permission or storage is missing. It is called from
     * the worker thread started in the menu handler.
     */
    public String XTExportToHtml(Context context, String fileName) {
        if (!permissionHelper.checkAndRequestPermissionStorage(this))
            return "";

        double[] dayTotalsMoney = new double[] {0, 0, 0, 0, 0, 0, 0};
        int[] dayTotalsMinutes = new int[] {0, 0, 0, 0, 0, 0, 0};

        Calendar calendar = new GregorianCalendar();

        // Same preference reads as displayreportrows, so the file shows the same columns and
        // values as the screen.
        boolean showWeekendDays = preferences.getBoolean("showweekends", true);
        boolean showLineTotals = preferences.getBoolean("showlinetotals", true);
        boolean showClientNames = preferences.getBoolean("useclients", true);
        boolean useTodos = preferences.getBoolean("usetodos", true);
        String displaymode = preferences.getString("displaymode", "0");
        int dm = 0;
        try {
            dm = DecimalFormat.getInstance().parse(displaymode).intValue();
        }
        catch (ParseException e) {
            dm = 0;
        }
        // Used only for the title of the preview or mail.
        String dateRangeString =
                getString(R.string.txtCalendarWeek) +
                String.format(Locale.getDefault(), " %d / %d", week, year);

        if (!XTFuncs.isExternalStorageAvail()) {
            XTFuncs.XTShowToast(context, getString(R.string.errNoExternalStorage),
                                        XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
            return "";
        }

        String file_name = fileName;
        // An empty name gives the report file name resource plus "_year-week.html", so week 7 of
        // year Y ends in "_Y-7.html".
        if (file_name.equals(""))
            file_name = new StringBuilder(getString(R.string.filenameReportWeek))
                    .append(String.format(Locale.getDefault(), "_%d-%d", year, week))
                    .append(".html").toString();

        // Sets a file to write to the sdcard
        File file = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        // Creates the export folder when missing.
        if (!file.exists())
            file.mkdirs();
        PrintWriter out = null;
        String absoluteOutFile = "";

        try {
            absoluteOutFile = file + "/" + file_name;
            // FileWriter without the append flag replaces an existing file of the same name.
            out = new PrintWriter(new FileWriter(absoluteOutFile));
            String titleWeek = getString(R.string.txtCalendarWeek);
            out.println(XTFuncs.XTHTMLCreateHeader(this,
                                                           getString(R.string.txtTitleReportWeek),
                                                           String.format(Locale.getDefault(), "%s %d / %d  %s",
                                                                                 titleWeek, week, year,
                                                                                 XTFuncs.XTGetDaterangeString(weekStart, weekEnd)),
                                                           clientFilter, projectFilter,
                                                           filterMode, ""));
            // With empty-cells:hide, zero days get non-breaking spaces below so their cells still
            // draw.
            out.println(
                    "<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\" style=\"empty-cells:hide;\"><tbody>");

            //_________________________________ Header
            out.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
            // Columns: client when useclients is on, project unless grouped by client, task when
            // grouped by task with tasks on, total when line totals are on, then the shown days.
            // Every body and footer row must emit the same number of cells.
            if (showClientNames)
                out.println(String.format("<td valign=top><b>%s</b></td>",
                                          getString(R.string.colClient)));
            if (groupBy != XTFuncs.XTReportGroupBy.Client)
                out.println(String.format("<td valign=top><b>%s</b></td>",
                                          getString(R.string.colProject)));
            if (groupBy == XTFuncs.XTReportGroupBy.Todo && useTodos)
                out.println(String.format("<td valign=top><b>%s</b></td>",
                                          getString(R.string.colTask)));
            if (showLineTotals)
                out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                          getString(R.string.colTotal)));

            // Day headings skip Saturday and Sunday when weekends are off, with the same test the
            // body and footer use, so the columns line up.
            calendar.setTimeInMillis(weekStart.getTimeInMillis());
            for (int i = 0; i < 7; i++) {
                if (showWeekendDays ||
                    (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY &&
                     calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
                    XTFuncs.XTIsFroyoHTCDesireGerman();
                    out.println(String.format("<td valign=top align=center><b>%s</b></td>",
                                              dayNameFormat.format(calendar.getTime())));
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            out.println("</tr>");

            //_________________________________ Lines
            int rowcount = 0;
            long grandtotal_minutes = 0;
            double grandtotal_money = 0;
            // Every line of reportRows is written; calcreportrows only adds lines that have
            // minutes.
            for (ReportRow reportRow : reportRows) {
                // Backgrounds cycle through XTFuncs.rowColors; rowcount 0, 1, 2 picks entries 0,
                // 1, 2 and wraps at the array length.
                out.println(String.format("<tr style=\"background-color:%s\">",
                                          XTFuncs.rowColors[rowcount++ % XTFuncs.rowColors.length]));

                if (showClientNames) {
                    // An empty client name writes a non-breaking space so the cell keeps its
                    // border.
                    out.println(String.format("<td valign=top>%s</td>",
                                              (reportRow.clientName.equals("")) ?
                                              "&nbsp;" :
                                              XTFuncs.XTBuildClientname(reportRow.clientName,
                                                                                reportRow.clientId) +
                                              "&nbsp;"));
                }
                if (groupBy != XTFuncs.XTReportGroupBy.Client)
                    out.println(String.format("<td valign=top>%s</td>",
                                              XTFuncs.XTBuildProjectname("",
                                                                                 reportRow.mainProjectName,
                                                                                 reportRow.projectName,
                                                                                 reportRow.projectNumber,
                                                                                 0L,
                                                                                 reportRow.mainProjectNumber) +
                                              "&nbsp;"));
                if (groupBy == XTFuncs.XTReportGroupBy.Todo && useTodos)
                    out.println(String.format("<td valign=top>%s</td>",
                                              XTFuncs.XTBuildTodoSubject(reportRow.todoSubject,
                                                                                 reportRow.todoNumber,
                                                                                 true)));
                if (showLineTotals) {
                    if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                        out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                                  XTFuncs.XTMoneyString(reportRow.totalMoney)));
                    else
                        out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                                  XTFuncs.XTMinutesToTimeStringTextual(this,
                                                                                       reportRow.totalMinutes,
                                                                                       true)));
                }

                calendar.setTimeInMillis(weekStart.getTimeInMillis());
                for (int i = 0; i < 7; i++) {
                    if (showWeekendDays ||
                        (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY &&
                         calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
                        // Same rule as the screen: money only with a non-zero displaymode and
                        // rightMoneyView, otherwise minutes; days without minutes get padding.
                        if (reportRow.minutesPerDay[i] > 0) {
                            if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                                out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                                          XTFuncs.XTMoneyString(reportRow.moneyPerDay[i])));
                            else
                                out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                                          XTFuncs.XTMinutesToTimeString(reportRow.minutesPerDay[i])));
                        }
                        else
                            out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                                      "&nbsp;&nbsp;&nbsp;&nbsp;"));

                        // Totals are summed only over shown days, matching the screen.
                        dayTotalsMinutes[i] += reportRow.minutesPerDay[i];
                        grandtotal_minutes += reportRow.minutesPerDay[i];
                        dayTotalsMoney[i] += reportRow.moneyPerDay[i];
                        grandtotal_money += reportRow.moneyPerDay[i];
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                out.println("</tr>");
            }

            //_________________________________ Footer
            out.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
            // Blank cells for client and task plus the grand total label keep the footer at the
            // header's cell count.
            if (showClientNames)
                out.println(String.format("<td valign=top align=right><b>%s</b></td>", "&nbsp;"));
            if (groupBy == XTFuncs.XTReportGroupBy.Todo && useTodos)
                out.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
            if (groupBy != XTFuncs.XTReportGroupBy.Client)
                out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                          getString(R.string.colGrandTotal)));
            if (showLineTotals) {
                if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                    out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                              XTFuncs.XTMoneyString(grandtotal_money)));
                else
                    out.println(String.format("<td valign=top align=right><b>%s</b></td>",
                                              XTFuncs.XTMinutesToTimeStringTextual(this,
                                                                                   grandtotal_minutes,
                                                                                   true)));
            }
            calendar.setTimeInMillis(weekStart.getTimeInMillis());
            for (int i = 0; i < 7; i++) {
                if ((showWeekendDays ||
                     ((calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) &&
                      (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)))) {
                    // Days without minutes become non-breaking space cells; time totals use the
                    // textual format here, unlike the screen's footer.
                    out.println(dayTotalsMinutes[i] > 0 ?
                                ((dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView)) ?
                                 String.format("<td valign=top align=right><b>%s</b></td>",
                                               XTFuncs.XTMoneyString(dayTotalsMoney[i])) :
                                 String.format("<td valign=top align=right><b>%s</b></td>",
                                               XTFuncs.XTMinutesToTimeStringTextual(this,
                                                                                    dayTotalsMinutes[i],
                                                                                    true))) :
                                String.format("<td valign=top align=right><b>%s</b></td>",
                                              "&nbsp;"));
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            out.println("</tr>");

            out.println("</tbody></table>");
            XTFuncs.XTHTMLCreateFooter(this);
            out.println("</body></html>");
        }
        catch (Exception e) {
            e.getMessage();
            XTFuncs.XTShowToast(context, "Error writing to file: " + e.getLocalizedMessage());
        }
        finally {
            // Close the file.
            try {
                // If the file could not be opened, out is null and the resulting exception is
                // caught here.
                out.close();
            }
            catch (Exception e) {
                e.getMessage();
            }
        }

        String title = new StringBuilder(getString(R.string.txtTitleReportWeek)).append(" ")
                .append(dateRangeString).toString();
        // previewemailreport, default true, chooses preview over sending the file straight by mail
        // as text/html.
        if (MyApplication.sharedPreferences.getBoolean("previewemailreport", true))
            XTFuncs
                    .XTDisplayHTMLReport(context, absoluteOutFile, title, clientFilter, projectFilter);
        else {
            XTFuncs
                    .XTSendReportByEmail(context, title, absoluteOutFile, clientFilter, projectFilter, "text/html");
        }

        return absoluteOutFile;
    }

    /**
     * Writes the report table to a PDF under the external storage directory in "xperttimer" and
     * returns its absolute path. Rows come from reportRows; dateFrom and dateTo only drive the
     * subtitle and the day columns. Money appears only when displaymode is non-zero and the user
     * has rightMoneyView.
     */
    public String XTExportToPDF(String fileName, Calendar dateFrom, Calendar dateTo, String caption,
                                Boolean withSignature) throws DocumentException, IOException {
        // Indexed like the screen's arrays: day dateFrom + i.
        double[] dayTotalsMoney = new double[] {0, 0, 0, 0, 0, 0, 0};
        int[] dayTotalsMinutes = new int[] {0, 0, 0, 0, 0, 0, 0};

        Calendar calendar = new GregorianCalendar();

        boolean showWeekendDays = preferences.getBoolean("showweekends", true);
        boolean showLineTotals = preferences.getBoolean("showlinetotals", true);
        boolean showClientNames = preferences.getBoolean("useclients", true);
        boolean useTodos = preferences.getBoolean("usetodos", true);
        String displaymode = preferences.getString("displaymode", "0");
        int dm = 0;
        try {
            dm = DecimalFormat.getInstance().parse(displaymode).intValue();
        }
        catch (ParseException e) {
            dm = 0;
        }
        // The titlereportweek preference can replace the default title.
        String title = preferences.getString("titlereportweek", getString(R.string.txtTitleReportWeek));
        // Numbers use Locale.US here, while the screen uses the default locale.
        String subtitle = getString(R.string.txtCalendarWeek) +
                          String.format(Locale.US, " %d / %d  %s", week, year,
                                        XTFuncs.XTGetDaterangeString(dateFrom, dateTo));
        // An empty name gives the report file name resource plus "_year-week.pdf".
        String file_name = fileName.equals("") ?
                           getString(R.string.filenameReportWeek) +
                           String.format(Locale.US, "_%d-%d", year, week) + ".pdf" :
                           fileName;

        // Sets a file to write to the sdcard
        File dir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, file_name);

        // Page setup comes from PdfExporter.Initialize; the finally block below closes the
        // document in every case.
        Document document = PdfExporter.Initialize(preferences, false);
        try {
            PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile()));
            XTFuncs.XTPDFCreateHeader(this, document, title, subtitle, clientFilter, projectFilter,
                                      true, filterMode, "");

            // Without lines only a red notice is written, no table.
            if (reportRows.size() == 0) {
                document.add(new Paragraph(new Chunk(getString(R.string.txtNoRecordsFound),
                                                     XTFuncs.redHeadingFont)));
            }
            else {
                // Day columns plus the optional text columns
                int columns = (showClientNames ? 1 : 0) + (showWeekendDays ? 7 : 5);
                // Example: clients on, weekends off, project grouping and line totals on give 1 +
                // 5 + 1 + 1 = 8 columns; this count must equal the header cells added below.
                if (groupBy != XTFuncs.XTReportGroupBy.Client)
                    columns++;
                if (groupBy == XTFuncs.XTReportGroupBy.Todo && useTodos)
                    columns++;
                if (showLineTotals)
                    columns++;

                // The table sits inside a paragraph in a small bold blue font, added to the
                // document in one step after all rows.
                Paragraph paragraph = new Paragraph();
                paragraph.setFont(XTFuncs.boldBlueSmallFont);
                PdfPTable table = new PdfPTable(columns);
                table.getDefaultCell().setPadding(3f);
                table.getDefaultCell().setBorderWidth(1f);
                table.setWidthPercentage(100f);
                table.setHorizontalAlignment(0);
                // XTPDFTableAddColumn fills this array with each column's fixed width; the name
                // column's width is set once all columns exist.
                float[] widths = new float[columns];
                paragraph.add(table);

                //_________________________________ Header
                // The name column gets whatever width is left over
                int nameColumn = 0;
                // Each call gets a column index and its return value is passed as the next call's
                // index; nameColumn marks where the project column goes.
                if (showClientNames)
                    nameColumn = XTFuncs.XTPDFTableAddColumn(table, widths, 0,
                                                             getString(R.string.colClient), 0, 78.45f);
                int col;
                if (groupBy != XTFuncs.XTReportGroupBy.Client)
                    col = XTFuncs.XTPDFTableAddColumn(table, widths, nameColumn,
                                                      getString(R.string.colProject), 0, 0f);
                else {
                    // Grouped by client there is no project column, so the client column at 0
                    // becomes the name column.
                    col = nameColumn;
                    nameColumn = 0;
                }
                if (groupBy == XTFuncs.XTReportGroupBy.Todo && useTodos)
                    col = XTFuncs.XTPDFTableAddColumn(table, widths, col,
                                                      getString(R.string.colTask), 0, 78.45f);
                if (showLineTotals)
                    col = XTFuncs.XTPDFTableAddColumn(table, widths, col,
                                                      getString(R.string.colTotal), 2, 41.84f);

                calendar.setTimeInMillis(dateFrom.getTimeInMillis());
                for (int i = 0; i < 7; i++) {
                    if (showWeekendDays ||
                        (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY &&
                         calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
                        XTFuncs.XTIsFroyoHTCDesireGerman();
                        col = XTFuncs.XTPDFTableAddColumn(table, widths, col,
                                                          dayNameFormat.format(calendar.getTime()), 1, 36.61f);
                    }
                    // Adding to DAY_OF_WEEK advances one day, the same as DAY_OF_MONTH in the
                    // other loops.
                    calendar.add(Calendar.DAY_OF_WEEK, 1);
                }

                // Fixed widths are subtracted from the printable width; once nothing is left,
                // later columns get 0. The name column then takes what remains, at least 4.
                // Example: with 500 available, client 78.45, total 41.84 and five days of 36.61
                // use 303.34, leaving 196.66 for the project column.
                float remainingWidth = document.getPageSize().getWidth() - document.leftMargin() -
                                       document.rightMargin();
                for (int i = 0; i < columns; i++) {
                    if (remainingWidth > 0)
                        remainingWidth -= widths[i];
                    else
                        widths[i] = 0;
                }
                widths[nameColumn] = Math.max(4f, remainingWidth);
                table.setTotalWidth(widths);
                // Locked widths make the table use these absolute widths instead of the 100
                // percent set above.
                table.setLockedWidth(true);
                // The heading row repeats on each page.
                table.setHeaderRows(1);
                table.getDefaultCell().setBorderWidth(0f);

                //_________________________________ Lines
                double grandtotal_money = 0;
                long grandtotal_minutes = 0;
                for (ReportRow reportRow : reportRows) {
                    // Cell order per line must follow the header: client, project, task, total,
                    // then days.
                    if (showClientNames)
                        XTFuncs.XTPDFTableAddColumnData(table,
                                                        reportRow.clientName.equals("") ?
                                                        " " :
                                                        XTFuncs.XTBuildClientname(reportRow.clientName,
                                                                                  reportRow.clientId));
                    if (groupBy != XTFuncs.XTReportGroupBy.Client)
                        XTFuncs.XTPDFTableAddColumnData(table,
                                                        XTFuncs.XTBuildProjectname("",
                                                                                   reportRow.mainProjectName,
                                                                                   reportRow.projectName,
                                                                                   reportRow.projectNumber,
                                                                                   0L,
                                                                                   reportRow.mainProjectNumber));
                    if (groupBy == XTFuncs.XTReportGroupBy.Todo && useTodos)
                        XTFuncs.XTPDFTableAddColumnData(table,
                                                        XTFuncs.XTBuildTodoSubject(reportRow.todoSubject,
                                                                                   reportRow.todoNumber,
                                                                                   true));
                    if (showLineTotals) {
                        if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                            XTFuncs.XTPDFTableAddColumnData(table,
                                                            XTFuncs.XTMoneyString(reportRow.totalMoney), 2);
                        else
                            XTFuncs.XTPDFTableAddColumnData(table,
                                                            XTFuncs.XTMinutesToTimeStringTextual(this,
                                                                                                 reportRow.totalMinutes,
                                                                                                 true), 2);
                    }

                    calendar.setTimeInMillis(dateFrom.getTimeInMillis());
                    for (int i = 0; i < 7; i++) {
                        if (showWeekendDays ||
                            (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY &&
                             calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
                            // Days without minutes get a blank cell so later cells keep their
                            // column.
                            if (reportRow.minutesPerDay[i] > 0) {
                                if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                                    XTFuncs.XTPDFTableAddColumnData(table,
                                                                    XTFuncs.XTMoneyString(reportRow.moneyPerDay[i]), 2);
                                else
                                    XTFuncs.XTPDFTableAddColumnData(table,
                                                                    XTFuncs.XTMinutesToTimeString(reportRow.minutesPerDay[i]),
                                                                    2);
                            }
                            else
                                XTFuncs.XTPDFTableAddColumnData(table, " ");

                            // Totals are summed only over shown days, matching the screen and the
                            // HTML file.
                            dayTotalsMinutes[i] += reportRow.minutesPerDay[i];
                            grandtotal_minutes += reportRow.minutesPerDay[i];
                            dayTotalsMoney[i] += reportRow.moneyPerDay[i];
                            grandtotal_money += reportRow.moneyPerDay[i];
                        }
                        calendar.add(Calendar.DAY_OF_WEEK, 1);
                    }
                }

                //_________________________________ Footer
                if (showClientNames)
                    XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                if (groupBy == XTFuncs.XTReportGroupBy.Todo && useTodos)
                    XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                // Together with the blanks above, the label keeps the footer at the header's cell
                // count.
                if (groupBy != XTFuncs.XTReportGroupBy.Client)
                    XTFuncs.XTPDFTableAddColumnGroupFooter(table, getString(R.string.colGrandTotal), 2);
                if (showLineTotals) {
                    String totalValue;
                    if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                        totalValue = XTFuncs.XTMoneyString(grandtotal_money);
                    else
                        totalValue = XTFuncs.XTMinutesToTimeStringTextual(this, grandtotal_minutes, true);
                    XTFuncs.XTPDFTableAddColumnGroupFooter(table, totalValue, 2);
                }

                calendar.setTimeInMillis(dateFrom.getTimeInMillis());
                for (int i = 0; i < 7; i++) {
                    if (showWeekendDays ||
                        (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY &&
                         calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
                        // Days without minutes get a blank footer cell so the row stays aligned.
                        if (dayTotalsMinutes[i] > 0) {
                            String totalValue;
                            if (dm != 0 && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView))
                                totalValue = XTFuncs.XTMoneyString(dayTotalsMoney[i]);
                            else
                                totalValue = XTFuncs.XTMinutesToTimeStringTextual(this, dayTotalsMinutes[i],
                                                                                  true);
                            XTFuncs.XTPDFTableAddColumnGroupFooter(table, totalValue, 2);
                        }
                        else
                            XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    calendar.add(Calendar.DAY_OF_WEEK, 1);
                }

                document.add(paragraph);
                // The signature block follows the table, built from lastSelectedPath and the
                // signatureData stored by the signature screen.
                if (withSignature)
                    XTFuncs.XTPDFAddSignature(this, document, XTFuncs.lastSelectedPath, signatureData);
            }
        }
        catch (DocumentException e) {
            // Both exception types go to the caller after the document is closed in finally.
            e.getMessage();
            throw e;
        }
        catch (IOException e) {
            e.getMessage();
            throw e;
        }
        finally {
            document.close();
        }

        return file.getAbsoluteFile().toString();
    }

    /**
     * Tapping the client filter label opens the client selector with request 2.
     */
    public class ClientFilterClickListener implements View.OnClickListener {

        public void onClick(View view) {
            XTFuncs.XTVibrateOnClick();
            Intent intent = new Intent(view.getContext(), FormClientSelector.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * The project selector gets the current client filter and answers with request 1.
     */
    public class ProjectFilterClickListener implements View.OnClickListener {

        public void onClick(View view) {
            XTFuncs.XTVibrateOnClick();
            Intent intent = new Intent(view.getContext(), FormProjectSelector.class);
            intent.putExtra("client_nr", clientFilter);
            intent.putExtra("ShowFilterProjectState", true);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Opens the filter mode dialog.
     */
    public class FilterModeClickListener implements View.OnClickListener {

        public void onClick(View view) {
            XTFuncs.XTVibrateOnClick();
            showDialog(1);
        }
    }

    /**
     * Opens the week slider dialog.
     */
    public class DateRangeClickListener implements View.OnClickListener {

        public void onClick(View view) {
            XTFuncs.XTVibrateOnClick();
            showDialog(0);
        }
    }

    /**
     * One report line: identification of its group plus minutes and money per day, index 0..6
     * counted from weekStart. Name and number fields come from the first cursor row of the group;
     * task fields are filled only with task grouping.
     */
    public class ReportRow {

        String clientName = "";
        String projectName = "";
        String mainProjectName = "";
        String mainProjectNumber = "";
        String projectNr = "";
        String clientNr = "";
        String todoNr = "";
        String todoSubject = "";
        int todoNumber = 0;

        /**
         * Label shown in the table's name column, built once the group is complete.
         */
        String displayName = "";
        /**
         * totalMinutes is the sum of minutesPerDay and totalMoney of moneyPerDay, over counted
         * days only.
         */
        int[] minutesPerDay = {0, 0, 0, 0, 0, 0, 0};
        double[] moneyPerDay = {0, 0, 0, 0, 0, 0, 0};
        int totalMinutes = 0;
        double totalMoney = 0;
        long clientId = 0;
        String projectNumber = "";
    }

    /**
     * Computes weekStart, weekEnd and reportRows for year, week, filters, filter mode and grouping
     * with one SQL query, whose rows, summed per group, day and state, are merged into one
     * ReportRow per group.
     */
    public void calcreportrows() {
        boolean showWeekendDays = preferences.getBoolean("showweekends", true);
        String sql;
        String wherePeriod;
        ArrayList<String> sqlArgs = new ArrayList<String>();
        Calendar calendar = new GregorianCalendar();

        // Runs on the background thread of ReportLoadTask.
        reportRows.clear();

        // DAY_OF_WEEK is set first, then year and week, so the calendar resolves to the first day
        // of that week; the time of day is removed below.
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());

        weekStart.set(Calendar.YEAR, year);
        weekStart.set(Calendar.WEEK_OF_YEAR, week);
        // weekEnd is six days after weekStart, seven days in all.
        weekEnd.setTime(weekStart.getTime());
        weekEnd.add(Calendar.DATE, 6);

        // XTDateClearTime's result replaces the fields, so later code compares against midnight.
        weekStart = XTFuncs.XTDateClearTime(weekStart);
        weekEnd = XTFuncs.XTDateClearTime(weekEnd);

        // Cut out weekendays at start and end of chosen week, if weekend display is disabled
        if (!showWeekendDays)
            if (weekStart.getFirstDayOfWeek() == Calendar.SUNDAY) {
                // Without weekends a Sunday-first week becomes Monday to Friday; otherwise the end
                // moves back two days, from Sunday to Friday for a Monday-first week.
                weekStart.add(Calendar.DATE, 1);
                weekEnd.add(Calendar.DATE, -1);
            }
            else
                weekEnd.add(Calendar.DATE, -2);
        // The period is half-open: itemdate from weekStart up to, not including, midnight after
        // weekEnd, in milliseconds. A Friday end gives an upper bound at Saturday 00:00.
        calendar.setTime(weekEnd.getTime());
        calendar.add(Calendar.DATE, 1);
        wherePeriod = " and ((times.itemdate >= " + weekStart.getTimeInMillis() +
                      ") and (times.itemdate < " + calendar.getTimeInMillis() + "))";
        // A project filter also matches its subprojects. The value is bound to both placeholders,
        // and project arguments come before the client argument because that is the placeholders'
        // order in the text.
        if (!projectFilter.equals("")) {
            wherePeriod = new StringBuilder(wherePeriod).append(" and ((times.project_nr = ?")
                    .append(") or (projects.parent_project_nr = ?")
                    .append(")) ").toString();
            sqlArgs.add(projectFilter);
            sqlArgs.add(projectFilter);
        }
        if (!clientFilter.equals("")) {
            // The client filter keeps times whose project belongs to that client and has null
            // archived and storniert columns.
            wherePeriod = new StringBuilder(wherePeriod).append(" and (times.project_nr in (")
                    .append("select project_nr from projects where archived is null ").append
                            ("and storniert is null and client_nr = ?")
                    .append(")) ").toString();
            sqlArgs.add(clientFilter);
        }

        // Ordinals 1 and 2 split by accountmode, 3 to 5 select times.state 0, 1 and 2, 6 manual
        // entries; 0 adds nothing.
        switch (filterMode.ordinal()) {
            case 1:
                wherePeriod = new StringBuilder(wherePeriod)
                        .append(" and (projects.accountmode <> 0) ").toString();
                break;
            case 2:
                wherePeriod = new StringBuilder(wherePeriod)
                        .append(" and (projects.accountmode = 0) ").toString();
                break;
            case 3:
                wherePeriod = new StringBuilder(wherePeriod)
                        .append(String.format(Locale.US, " and (times.state = %d) ", 0))
                        .toString();
                break;
            case 4:
                wherePeriod = new StringBuilder(wherePeriod)
                        .append(String.format(Locale.US, " and (times.state = %d) ", 1))
                        .toString();
                break;
            case 5:
                wherePeriod = new StringBuilder(wherePeriod)
                        .append(String.format(Locale.US, " and (times.state = %d) ", 2))
                        .toString();
                break;
            case 6:
                wherePeriod = new StringBuilder(wherePeriod)
                        .append(" and (times.manualentry = 1) ").toString();
                break;
            default:
                break;
        }

        // Build the query
        sql =
                new StringBuilder(
                        "SELECT projects.projectname as projectname, clients.clientname as clientname,  sum(times.minutesneeded) as totalminutes,  sum(times.minutesneeded*projects.priceperbillingunit/projects.billingunit) as totalmoney,  times.itemdate, times.project_nr,   clients.clientid, projects.projectnumber, projects.client_nr, projects.billingunit, projects.priceperbillingunit,  projects.accountmode, pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber,times.state,projects.getpricefrom ")
                        .append((groupBy != XTFuncs.XTReportGroupBy.Todo) ? "" :
                                ", todo.subject, todo.todo_nr, todo.todonumber ").append(" from times ")
                        .append(" inner join projects on times.project_nr = projects.project_nr ")
                        .append(" inner join clients on projects.client_nr = clients.client_nr ")
                        .append(" inner join projects as pp on pp.project_nr = projects.parent_project_nr ")
                        .append((groupBy != XTFuncs.XTReportGroupBy.Todo) ? "" :
                                " inner join todo on todo.todo_nr = times.todo_nr ")
                        .append(" where times.tilltime not null and times.storniert is null ").append("and projects.archived is null and projects.storniert is null and ")
                        .append("clients.storniert is null ").append((groupBy != XTFuncs.XTReportGroupBy.Todo) ?
                                                                     "" :
                                                                     " and todo.storniert is null  ")
                        .append(" ").append(wherePeriod).append(" group by clients.clientname,")
                        .append((groupBy == XTFuncs.XTReportGroupBy.Client) ?
                                "" :
                                "times.project_nr,projects.projectname,")
                        .append((groupBy != XTFuncs.XTReportGroupBy.Todo) ?
                                "" :
                                "todo.subject, todo.todo_nr,todo.todonumber,")
                        .append(" times.itemdate,")
                        .append((groupBy == XTFuncs.XTReportGroupBy.Client) ?
                                "" :
                                "times.project_nr,projects.projectname,")
                        .append("projects.billingunit, projects.priceperbillingunit,projects.accountmode,times.state ")
                        .append(" order by clients.clientname,")
                        .append((groupBy == XTFuncs.XTReportGroupBy.Client) ?
                                "" :
                                (groupBy == XTFuncs.XTReportGroupBy.Mainproject) ?
                                "pp.projectname," :
                                "pp.projectname,projects.projectname,times.project_nr,")
                        .append((groupBy != XTFuncs.XTReportGroupBy.Todo) ?
                                "" :
                                "todo.subject, todo.todo_nr,todo.todonumber,")
                        .append(" times.itemdate,times.state").toString();

        // The query sums minutes, and minutes times priceperbillingunit over billingunit as money,
        // per client, project (unless grouped by client), task (task grouping only), itemdate and
        // state. It orders by client, main project, project and task, then itemdate, so a group's
        // rows are consecutive and dated in order, which the merge below needs. Through the inner
        // joins only times with a matching client and parent project row count.
        ReportRow reportRow;
        // Columns: 0 project name, 1 client name, 2 minutes, 3 money, 4 itemdate, 5 project_nr, 6
        // clientid, 7 projectnumber, 8 client_nr, 11 accountmode, 12 and 13 main project name and
        // number, 14 state, 15 getpricefrom, 16 to 18 task fields.
        Cursor cursor = SqlHelper.database.rawQuery(sql, sqlArgs.toArray(new String[0]));
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Calendar calendarItem = new GregorianCalendar();
                Calendar calendarIndexed = new GregorianCalendar();
                // Each pass opens a group at the current row and consumes its rows day by day. If
                // the day walk ends while the cursor still shows a row of the same group, that one
                // row is stepped over, so the next pass does not open a second line for the same
                // group.
                while (!cursor.isAfterLast()) {
                    reportRow = new ReportRow();
                    // With client grouping, projectNr and the other project fields are those of
                    // the group's first row; the click listeners use them.
                    reportRow.clientName = cursor.getString(1);
                    reportRow.projectName = cursor.getString(0);
                    reportRow.projectNr = cursor.getString(5);
                    reportRow.projectNumber = cursor.getString(7);
                    reportRow.clientNr = cursor.getString(8);
                    reportRow.clientId = cursor.getLong(6);
                    cursor.getInt(9);
                    cursor.getDouble(10);
                    cursor.getLong(11);
                    reportRow.mainProjectName = cursor.getString(12);
                    reportRow.mainProjectNumber = cursor.getString(13);
                    // Columns 16 to 18 exist only in the task grouping query.
                    if (groupBy == XTFuncs.XTReportGroupBy.Todo) {
                        reportRow.todoSubject = cursor.getString(16);
                        reportRow.todoNr = cursor.getString(17);
                        reportRow.todoNumber = cursor.getInt(18);
                    }

                    // calendarIndexed walks days 0..6 from weekStart while the cursor moves
                    // through the group's rows; the loop stops as soon as a row belongs to another
                    // group or the cursor is exhausted.
                    calendarIndexed.setTimeInMillis(weekStart.getTimeInMillis());
                    for (int i = 0; i <= 6; i++) {
                        // Stop as soon as the cursor row belongs to another group
                        if (cursor.isAfterLast() ||
                            !((groupBy == XTFuncs.XTReportGroupBy.Client &&
                               reportRow.clientNr.equals(cursor.getString(8)))
                              ||
                              (groupBy == XTFuncs.XTReportGroupBy.Mainproject &&
                               reportRow.mainProjectName.equals(cursor.getString(12)) &&
                               reportRow.clientNr.equals(cursor.getString(8)))
                              ||
                              (groupBy == XTFuncs.XTReportGroupBy.Project &&
                               reportRow.projectNr.equals(cursor.getString(5)) &&
                               reportRow.clientNr.equals(cursor.getString(8)))
                              ||
                              (groupBy == XTFuncs.XTReportGroupBy.Todo &&
                               reportRow.todoNr.equals(cursor.getString(17)) &&
                               reportRow.clientNr.equals(cursor.getString(8)) &&
                               reportRow.projectNr.equals(cursor.getString(5))))
                                        )
                            break;

                        // Example: a group with two rows on day 0 (two states) and one on day 2.
                        // Day 0 matches and adds; the next row has the same day, so i-- repeats
                        // day 0 and the second row adds. The next row is on day 2, so the day
                        // advances; day 1 does not match and advances; day 2 adds, and the
                        // following row of another group stops the loop.
                        calendarItem.setTimeInMillis(cursor.getLong(4));
                        calendarItem = XTFuncs.XTDateClearTime(calendarItem);
                        if (calendarItem.equals(calendarIndexed)) {
                            // Days 5 and 6 are not counted when weekends are hidden, but their
                            // rows are still consumed.
                            if (showWeekendDays || i < 5 /*MO - FR*/) {
                                reportRow.minutesPerDay[i] += cursor.getInt(2);
                                reportRow.totalMinutes += cursor.getInt(2);
                                // Money comes only from rows with accountmode 2, state other than
                                // 1 and getpricefrom 0; minutes count regardless.
                                if (cursor.getInt(11) == 2 &&
                                    cursor.getInt(14) != 1 &&
                                    cursor.getInt(15) == 0) {
                                    reportRow.moneyPerDay[i] += cursor.getFloat(3);
                                    reportRow.totalMoney += cursor.getFloat(3);
                                }
                            }
                            cursor.moveToNext();
                            // After the last row, continue skips the day advance; the check at the
                            // top of the next pass then ends the loop.
                            if (cursor.isAfterLast())
                                continue;
                            calendarItem.setTimeInMillis(cursor.getLong(4));
                            calendarItem = XTFuncs.XTDateClearTime(calendarItem);
                            // Several rows for the same day: stay on this day
                            if (calendarItem.equals(calendarIndexed)) {
                                i--;
                                continue;
                            }
                        }
                        // Reached when the current row is not on this day or the day's last row is
                        // used up.
                        calendarIndexed.add(Calendar.DATE, 1);
                    } // for

                    // A group whose minutes all fell on hidden days is dropped.
                    if (reportRow.totalMinutes > 0) {
                        // Create the display name
                        StringBuilder displayName = new StringBuilder();
                        switch (groupBy) {
                            case Client:
                                if (!reportRow.clientName.equals(""))
                                    displayName.append(XTFuncs.XTBuildClientname(
                                            reportRow.clientName, reportRow.clientId));
                                else
                                    displayName.append("< ").append(getString(R.string.txtNoClient))
                                            .append(" >");
                                break;

                            case Mainproject:
                                // The client name is prefixed only when no client filter is set.
                                displayName.append(XTFuncs.XTBuildProjectname(
                                        (clientFilter.equals("") ? reportRow.clientName : ""),
                                        reportRow.mainProjectName, "",
                                        "", reportRow.clientId, reportRow.mainProjectNumber));
                                break;

                            case Project:
                                displayName.append(XTFuncs.XTBuildProjectname(
                                        (clientFilter.equals("") ? reportRow.clientName : ""),
                                        reportRow.mainProjectName, reportRow.projectName,
                                        reportRow.projectNumber, reportRow.clientId,
                                        reportRow.mainProjectNumber))
                                ;
                                break;

                            case Todo:
                                displayName.append(XTFuncs.XTBuildProjectname(
                                        (clientFilter.equals("") ? reportRow.clientName : ""),
                                        reportRow.mainProjectName, reportRow.projectName,
                                        reportRow.projectNumber, reportRow.clientId,
                                        reportRow.mainProjectNumber))
                                ;
                                // Task lines append a separator and the task subject when a
                                // subject exists.
                                if (!reportRow.todoSubject.equals(""))
                                    displayName.append(" \u00bb ")
                                            .append(XTFuncs
                                                            .XTBuildTodoSubject(reportRow.todoSubject,
                                                                                        reportRow.todoNumber,
                                                                                        true));
                                break;
                        }
                        reportRow.displayName = displayName.toString();
                        reportRows.add(reportRow);
                    }
                    // Skip a row of the same group that did not fit into the week
                    if (!cursor.isAfterLast() &&
                         ((groupBy == XTFuncs.XTReportGroupBy.Client &&
                           reportRow.clientNr.equals(cursor.getString(8))) ||
                          (groupBy == XTFuncs.XTReportGroupBy.Mainproject &&
                           reportRow.mainProjectName.equals(cursor.getString(12)) &&
                           reportRow.clientNr.equals(cursor.getString(8))) ||
                          (groupBy == XTFuncs.XTReportGroupBy.Project &&
                           reportRow.projectNr.equals(cursor.getString(5)) &&
                           reportRow.clientNr.equals(cursor.getString(8))) ||
                          (groupBy == XTFuncs.XTReportGroupBy.Todo &&
                           reportRow.todoNr.equals(cursor.getString(17)) &&
                           reportRow.clientNr.equals(cursor.getString(8)) &&
                           reportRow.projectNr.equals(cursor.getString(5))))
                            )
                        cursor.moveToNext();
                } // while items
            }
            // Close cursor
            cursor.close();
        } //if cursor
    }
}
