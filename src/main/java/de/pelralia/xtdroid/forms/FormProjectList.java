/*
 * Lists projects from the SQLite database with their client and main project, and lets the user
 * narrow the list by client, main project, project state, creation date range and search text.
 * buildFilterClause turns those filters into one SQL fragment. The list query, the header count
 * and the PDF, CSV and HTML exports all append that fragment, so every view of the data covers the
 * same projects. The date range fields and dateRangeMode are static, and the filter builder, the
 * navigation buttons and the date pickers change them in place. The state filter is kept in
 * preferences across visits, and it is saved in the instance state along with the other filters.
 * CSV import creates or updates projects and then reloads the list.
 */
package de.pelralia.xtdroid.forms;

import static de.pelralia.xtdroid.utils.XTFuncs.*;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SearchView;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditProjectList;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.XTFuncs.XTDateRangeMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTFilterProjectState;
import de.pelralia.xtdroid.utils.XTStyledTextView;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import android.widget.Toast;
import java.util.Objects;

@SuppressLint("WorldReadableFiles")
public class FormProjectList extends ListActivity {
    /**
     * Static, so all instances share it. initFromIntent assigns it on every create or new intent,
     * and onResume, the menus, the exports and the import all read it, so none of them may run
     * before initFromIntent.
     */
    private static SharedPreferences prefs = null;
    /**
     * Static, so the chosen range mode outlives a single activity instance within the process. ALL
     * adds no date condition at all, and onRestoreInstanceState overwrites this value from the
     * saved bundle.
     */
    static XTFuncs.XTDateRangeMode dateRangeMode = XTDateRangeMode.ALL;
    /**
     * Start of the creation date range. It is static and is changed in place by buildFilterClause,
     * onClickPrev, onClickNext and the date picker listeners. exportPDFwithprogress passes its
     * value at that moment to PdfExporter.
     */
    static Calendar fromDate = new GregorianCalendar();
    /**
     * End of the creation date range, inclusive by day: buildFilterClause turns it into an
     * exclusive bound one day later. For DAY, WEEK, MONTH and YEAR it is recomputed from fromDate
     * on every query. Only ALL and modes without a case in that switch, such as DATEFROM_DATETILL,
     * keep the value set here.
     */
    static Calendar tillDate = new GregorianCalendar();
    //for DatePicker dialog
    static int pickerYear = 2011;
    /**
     * Month index as Calendar and DatePickerDialog use it, counting from 0, so the initial 1 means
     * February. The three picker fields are refreshed from fromDate before the from-date dialog is
     * built, and from the picked date before the till-date dialog is built.
     */
    static int pickerMonth = 1;
    static int pickerDay = 1;
    /**
     * Built anew by initializecursoradapter; reloadCursor only swaps its cursor, so reloadCursor
     * depends on initializecursoradapter having run first.
     */
    de.pelralia.xtdroid.utils.AlternatingRowAdapter cursorAdapter = null;
    /**
     * Client filter; empty means every client. buildFilterClause leaves the all-ones GUID out of
     * the SQL filter, and onActivityResult maps it back to empty when a selector returns it.
     */
    String clientNr = "";
    /**
     * Main project filter. When it is set, buildFilterClause lists only the subprojects of that
     * main project and leaves out the main project row itself.
     */
    String parentProjectNr = "";
    /**
     * Project of the row last used by the start button or the context menu; onContextItemSelected
     * acts on it.
     */
    String projectNr = "";
    /**
     * Current search text. Every reloadCursor and every export builds its filter from it, and the
     * search view updates it on each change of the query.
     */
    String searchText = "";
    SearchView searchView = null;
    /**
     * Shared by the HTML export thread and both CSV tasks. Each of them sets it before starting
     * work and dismisses it when done, so only one of them should run at a time.
     */
    ProgressDialog progressDialog = null;
    /**
     * Carries the outcome from the worker code to the UI. exportToCSV and importFromCSV write a
     * message here on failure, the AsyncTasks clear it in onPreExecute and test it in
     * onPostExecute, and an empty string means success.
     */
    String errorMessage = "";
    /**
     * Prefix for preference and saved-state keys, giving names such as "projectlist_filterstate".
     */
    String prefPrefix = "projectlist_";
    /**
     * Comes from a search intent and seeds the first query and searchText; searchText then follows
     * the search view and is used on every reload.
     */
    String searchQuery = "";
    /**
     * Project state filter; All adds no state condition. initFromIntent loads it from preferences
     * and onPause stores it back.
     */
    XTFilterProjectState filterState = XTFilterProjectState.All;
    /**
     * Both visibility flags are reread from the useclients and usemainprojects preferences in
     * onResume. They decide whether the client and main project filter rows and menu items are
     * shown.
     */
    boolean clientFilterVisible = true;
    boolean projectFilterVisible = false;
    de.pelralia.xtdroid.utils.PermissionHelper permissionHelper = null;
    /**
     * Cursor currently behind the list, managed by the activity. reloadCursor and
     * initializecursoradapter replace it and stop managing the old one.
     */
    Cursor cursor = null;
    /**
     * Shows the number of rows that match the current filters; updateFilterViews fills it from
     * buildCountQuery.
     */
    private android.widget.TextView headerSubText = null;
    ActionBar actionBar = null;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        permissionHelper = new PermissionHelper();
        setContentView(R.layout.projectlist);
        initFromIntent(getIntent());
    }



    /**
     * Returns extra conditions, each starting with " and", to append after a WHERE clause that
     * already has at least one condition. With no filters it still yields the fixed project and
     * active-client conditions. As a side effect it normalizes the static fromDate and tillDate
     * for the current range mode. Example for MONTH with fromDate 17 March 2024: fromDate becomes
     * 1 March, tillDate 31 March and the upper bound 1 April, so projects created from 1 March up
     * to, but not including, 1 April match.
     */
    private String buildFilterClause(String _searchText) {
        Calendar todayCalendar = new GregorianCalendar();
        // Both ends are reassigned to what XTDateClearTime returns before the mode-specific range
        // is derived from them.
        fromDate = XTFuncs.XTDateClearTime(fromDate);
        tillDate = XTFuncs.XTDateClearTime(tillDate);
        // For DAY, WEEK, MONTH and YEAR the range is rebuilt from fromDate alone. ALL, and modes
        // without a case such as DATEFROM_DATETILL, keep both dates as they are.
        switch (dateRangeMode) {
            case ALL:
                break;
            case DAY:
                tillDate.setTime(fromDate.getTime());
                break;
            case WEEK:
                // Moves fromDate back to the first day of its week, as the Calendar's locale
                // defines it, and then spans seven days. Example with weeks starting on Monday:
                // Wednesday 13 March gives Monday 11 to Sunday 17 March.
                fromDate.set(Calendar.DAY_OF_WEEK, fromDate.getFirstDayOfWeek());
                tillDate.setTime(fromDate.getTime());
                tillDate.add(Calendar.DAY_OF_WEEK, 6);

                break;
            case MONTH:
                // Example: fromDate 17 February 2024 becomes 1 February and tillDate 29 February,
                // because getActualMaximum respects leap years.
                fromDate.set(Calendar.DAY_OF_MONTH, 1);

                tillDate.set(Calendar.MONTH, fromDate.get(Calendar.MONTH));
                tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
                tillDate.set(Calendar.DAY_OF_MONTH, fromDate.getActualMaximum(Calendar.DATE));

                break;
            case YEAR:
                // Example: fromDate 5 June 2024 becomes 1 January, and tillDate becomes day 366 of
                // 2024, which is 31 December.
                fromDate.set(Calendar.DAY_OF_YEAR, 1);

                tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
                tillDate.set(Calendar.DAY_OF_YEAR, fromDate.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
        }
        // Swaps the ends when they arrive reversed, as they do when the user picks a till date
        // earlier than the from date. Without the swap the range conditions below could match no
        // row.
        if (fromDate.after(tillDate)) {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(fromDate.getTimeInMillis());
            fromDate.setTimeInMillis(tillDate.getTimeInMillis());
            tillDate.setTimeInMillis(c.getTimeInMillis());
        }
        // Exclusive upper bound one day after tillDate, so the "<" comparison covers the whole
        // last day. Example: tillDate 31 March gives 1 April.
        todayCalendar.setTime(tillDate.getTime());
        todayCalendar.add(Calendar.DAY_OF_YEAR, +1);
        String whereClause = "";
        if (_searchText == null)
            _searchText = "";
        // Single and double quotes are removed because the text goes inside double-quoted SQL
        // literals. Example: "O'Neil" is searched as "ONeil".
        _searchText = _searchText.replaceAll("'", "").replaceAll("\"", "");
        // An empty or null search adds nothing. Otherwise a row matches when the text occurs in
        // the main project name, the project name or the client name, or when it equals the
        // project number exactly.
        if (!_searchText.equals("")) {
            whereClause = whereClause + " and (";
            whereClause = whereClause + "pp.projectname like \"%" + _searchText + "%\"";
            whereClause = whereClause + " or ";
            whereClause = whereClause + "projects.projectname like \"%" + _searchText + "%\"";
            whereClause = whereClause + " or ";
            whereClause = whereClause + "clients.clientname like \"%" + _searchText + "%\"";
            whereClause = whereClause + " or ";
            whereClause = whereClause + "projects.projectnumber = \"" + _searchText + "\"";
            whereClause = whereClause + ")";
        }
        // Both empty and the all-ones GUID mean no client filter here. sqlEscapeString quotes the
        // value as an SQL literal.
        if (clientNr != null && !clientNr.equals("") && !clientNr.equals("11111111-1111-1111-1111-111111111111")) {
            whereClause = whereClause + " and projects.client_nr = " + DatabaseUtils.sqlEscapeString(clientNr);
        }
        if (parentProjectNr != null && !parentProjectNr.equals("")) {
            // The second condition drops the main project itself, whose parent_project_nr points
            // to its own project_nr, so only its subprojects remain.
            whereClause = whereClause + " and (projects.parent_project_nr = " + DatabaseUtils.sqlEscapeString(parentProjectNr) + " and projects.parent_project_nr <> projects.project_nr) ";
        }
        // date_created is compared as epoch milliseconds against fromDate and the exclusive bound.
        if (dateRangeMode != XTFuncs.XTDateRangeMode.ALL) {
            whereClause = whereClause + " and ((projects.date_created >= " + String.valueOf(fromDate.getTimeInMillis()) + ")";
            whereClause = whereClause + " and " + "(projects.date_created < " + String.valueOf(todayCalendar.getTimeInMillis()) + "))";
        }
        if (filterState != XTFuncs.XTFilterProjectState.All)
            whereClause += String.format(java.util.Locale.US, " and (projects.state = %d) ", filterState.getValue());
        // The all-ones project is never listed, and projects of inactive clients are hidden
        // whatever the other filters say.
        whereClause += " and (projects.project_nr <> \"11111111-1111-1111-1111-111111111111\")";
        whereClause += " and (clients.active = 1) ";
        return whereClause;
    }

    /**
     * Resets the client and main project filters and then takes them from the intent extras. It
     * takes a search query from ACTION_SEARCH and the state filter from preferences, and finally
     * builds the list adapter. It runs from onCreate and again from onNewIntent, so it also
     * re-registers the list for the context menu and rewires the buttons each time.
     */
    private void initFromIntent(Intent i) {
        actionBar = MyApplication.manageActionbar(this);
        registerForContextMenu(getListView());
        prefs = PreferencesEdit.getXTPreferences(this);
        clientNr = "";
        parentProjectNr = "";
        // Extras are read through getIntent() rather than through the parameter. onNewIntent calls
        // setIntent first, so both refer to the same intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only a non-empty extra replaces the empty default, so a missing or empty client_nr
            // means no client filter.
            if (extras.containsKey("client_nr"))
                if (extras.getString("client_nr") != null && !Objects.equals(extras.getString("client_nr"), ""))
                    clientNr = extras.getString("client_nr");
            if (extras.containsKey("parent_project_nr"))
                if (extras.getString("parent_project_nr") != null && !Objects.equals(extras.getString("parent_project_nr"), ""))
                    parentProjectNr = extras.getString("parent_project_nr");
        }
        // A search intent seeds both searchQuery and searchText, so the first list and later
        // reloads use the same text. Any other intent leaves both at their previous values.
        if (Intent.ACTION_SEARCH.equals(i.getAction())) {
            searchQuery = i.getStringExtra(SearchManager.QUERY);
            searchText = searchQuery;
        }
        // Looked up before initializecursoradapter runs, because its updateFilterViews writes the
        // row count into this view.
        headerSubText = (android.widget.TextView) findViewById(R.id.lbHeaderSub);

        // When nothing has been stored yet, the saved state filter falls back to the current
        // value, which is All on a first visit.
        filterState = (XTFuncs.XTFilterProjectState.fromInteger(prefs.getInt(prefPrefix + "filterstate", filterState.getValue())));
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The row id is the projects._id that the list query selects first;
                // XTGetProjectNrFromId maps it to the project GUID that the edit form expects.
                XTShowFormProjectEdit(getListView(), XTFuncs.XTGetProjectNrFromId(id));
            }
        });
        // A new project is prefilled with the current client and main project filters.
        findViewById(R.id.btnNew).setOnClickListener((v) -> XTFuncs.XTShowFormProjectAdd(getListView(), clientNr, parentProjectNr, ""));
        findViewById(R.id.btnPrint).setOnClickListener((v) -> exportPDFwithprogress());
        // Builds the adapter with searchQuery, which equals searchText after a search intent.
        initializecursoradapter(searchQuery);
    }

    /**
     * Lists projects with their client and main project. The second join, projects as pp, pairs
     * each project with the row named by its parent_project_nr. A main project points at itself,
     * so it joins to its own row, while a project whose parent row is missing is not listed. Rows
     * with archived or storniert set are excluded before the filter fragment is appended.
     */
    private String buildListQuery(String searchText) {
        String mySqlQueryString = "SELECT projects._id, projects.projectname, clients.clientname, projects.projectnumber, " +
                "  pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber, projects.project_nr, projects.parent_project_nr, " +
                " projects.state, projects.minutesneeded, projects.minutesestimated, projects.progress, projects.startdate, projects.enddate, projects.accountmode, projects.timeaccount, " +
                " clients.clientid " +
                " from projects " +
                " inner join clients on projects.client_nr = clients.client_nr " +
                " inner join projects as pp on projects.parent_project_nr = pp.project_nr " +
                " where projects.archived is null and projects.storniert is null and clients.storniert is null " +
                buildFilterClause(searchText) +
                " order by clients.clientname,projects.client_nr,pp.projectname,projects.subprojectorder,projects.projectname";
        return mySqlQueryString;
    }

    /**
     * Uses the same joins and WHERE as buildListQuery, so the count in the header equals the
     * number of listed rows.
     */
    private String buildCountQuery(String searchText) {
        String mySqlQueryString = "SELECT count(*) as anzahl " +
                " from projects " +
                " inner join clients on projects.client_nr = clients.client_nr " +
                " inner join projects as pp on projects.parent_project_nr = pp.project_nr " +
                " where projects.archived is null and projects.storniert is null and clients.storniert is null " +
                buildFilterClause(searchText);
        return mySqlQueryString;
    }

    /**
     * Requeries with the current filters and searchText after any filter change. updateFilterViews
     * runs first so that the header and count match the new query. The old cursor stops being
     * managed and the adapter switches to the new one.
     */
    final void reloadCursor() {
        updateFilterViews();
        if (cursor != null)
            stopManagingCursor(cursor);
        cursor = SqlHelper.database.rawQuery(buildListQuery(searchText), new String[]{});
        startManagingCursor(cursor);
        cursorAdapter.changeCursor(cursor);
    }

    /**
     * Refreshes the header. It sets the labels and click handlers of the client, main project and
     * state filters, the visibility of the filter rows and their clear or pick icons, the matching
     * row count and the date range label. It runs on each reload and in onResume, after the
     * preferences may have changed which rows are visible.
     */
    private void updateFilterViews() {
        if (MyApplication.supportsMaterialApi) {
            // Where the newer API is supported, the header changes below are animated as a
            // transition of the header layout.
            android.transition.TransitionManager.beginDelayedTransition((android.widget.RelativeLayout) findViewById(R.id.paHeader));
        }
        DateFormat dfMY = new SimpleDateFormat("MMMM yyyy", java.util.Locale.getDefault());
        android.widget.TextView filterText = (android.widget.TextView) findViewById(R.id.lbFilterClient);
        filterText.setText(android.text.Html.fromHtml(XTFuncs.XTReportDisplayFilterClient(this, clientNr)));
        filterText.setOnClickListener(v -> onClickFilterClientClear(v));
        filterText = (android.widget.TextView) findViewById(R.id.lbFilterProject);
        filterText.setText(android.text.Html.fromHtml(XTFuncs.XTReportDisplayFilterProject(this, parentProjectNr)));
        filterText.setOnClickListener(v -> onClickFilterProjectClear(v));
        filterText = (android.widget.TextView) findViewById(R.id.lbFilterAccountmode);
        String filterString = "<b>";
        filterString += getString(R.string.txtState) + ":</b> ";
        // All is shown as "< All >" in the state filter label.
        if (filterState == XTFuncs.XTFilterProjectState.All) {
            filterString += "< " + getString(R.string.menuAll) + " >";
        } else {
            filterString += filterState.getName(this);
        }
        filterText.setText(android.text.Html.fromHtml(filterString));
        filterText.setOnClickListener(v -> onClickFilterAccountmodePick(v));
        findViewById(R.id.paFilterProjectstate_ref).setOnClickListener(v -> onClickFilterAccountmodePick(v));
        // rows visible
        findViewById(R.id.paFilterClient_ref).setVisibility(clientFilterVisible ? android.view.View.VISIBLE : android.view.View.GONE);
        findViewById(R.id.paFilterProject_ref).setVisibility(projectFilterVisible ? android.view.View.VISIBLE : android.view.View.GONE);

        // buttons visible
        findViewById(R.id.ivFilterAccountmodeClear).setVisibility(filterState != XTFuncs.XTFilterProjectState.Active ? android.view.View.VISIBLE : android.view.View.GONE);
        findViewById(R.id.ivFilterAccountmodePick).setVisibility(filterState == XTFuncs.XTFilterProjectState.Active ? android.view.View.VISIBLE : android.view.View.GONE);
        // The clear icon is hidden when there is no client filter or when clientNr holds the
        // all-ones GUID. The pick icon shows only when clientNr is empty, so the all-ones GUID
        // shows neither icon.
        findViewById(R.id.ivFilterClientClear).setVisibility(clientNr.equals("") || clientNr.equals("11111111-1111-1111-1111-111111111111") ? android.view.View.GONE : android.view.View.VISIBLE);
        findViewById(R.id.ivFilterClientPick).setVisibility(clientNr.equals("") ? android.view.View.VISIBLE : android.view.View.GONE);

        // count query
        try {
            // Any failure of the count query is ignored, and the previous count stays on screen.
            int iCnt = SqlHelper.OpenSqlGetFieldValue(buildCountQuery(searchText), 0);
            headerSubText.setText(String.format(java.util.Locale.getDefault(), "%d", iCnt));
        } catch (Exception e) {
        }

        MyApplication.refreshActionbar(this);
        // Tapping the range label opens dialog 0, the range mode picker.
        findViewById(R.id.lbDateRange).setOnClickListener((v) -> showDialog(0));
        filterText = (android.widget.TextView) findViewById(R.id.lbDateRange);
        String rangeText = "";
        // Starts from the plain date span and, depending on the mode, puts a caption line above
        // it. Example for WEEK: week 11 of 2024 shows the week label, then " 11 / 2024", with the
        // span on the next line. ALL replaces the whole text with the "all" string.
        rangeText = String.format(java.util.Locale.getDefault(), "%s", XTFuncs.XTGetDaterangeString(fromDate, tillDate));
        switch (dateRangeMode) {
            case DAY:
                break;
            case WEEK:
                rangeText = getString(R.string.txtCalendarWeek) + String.format(java.util.Locale.getDefault()," %d / %d \n%s", fromDate.get(Calendar.WEEK_OF_YEAR), fromDate.get(Calendar.YEAR), rangeText);
                break;
            case MONTH:
                rangeText = dfMY.format(fromDate.getTime()) + " \n" + rangeText;
                break;
            case YEAR:
                rangeText = getString(R.string.txtYear) + String.format(java.util.Locale.getDefault()," %d \n%s", fromDate.get(Calendar.YEAR), rangeText);
                break;
            case ALL:
                rangeText = getString(R.string.txtFilterAll);
                break;
        }
        filterText.setText(rangeText);
        findViewById(R.id.lbDateRange).setVisibility(android.view.View.VISIBLE);
        // The progress bar is hidden once the header is filled.
        findViewById(R.id.ProgressBar).setVisibility(android.view.View.GONE);
    }

    /**
     * Click handler of the start button inside a row. The button's parent is taken as the row view
     * and the row's parent as the ListView, so the layout must keep the button a direct child of
     * the row. The row position is mapped to its id and project. If a project is found, the
     * handler shows a toast, calls XTProjectStart and closes the list.
     */
    public void MyOnClickStartButton(View v) {
        View vParent = (View) v.getParent();
        ListView listview = (ListView) vParent.getParent();
        final int position = listview.getPositionForView(vParent);
        final long id = listview.getItemIdAtPosition(position);
        projectNr = XTFuncs.XTGetProjectNrFromId(id);
        if (!projectNr.equals("")) {
            XTFuncs.XTShowToast(getBaseContext(), getString(R.string.txtProjectStarted) + ": " + XTFuncs.XTGetFullprojectname(projectNr, true, true, true), XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_ADD);
            XTProjectStart(prefs, projectNr, "");
            finish();
        }
    }

    /**
     * Writes the filtered project list as a PDF table into the xperttimer folder on external
     * storage and returns the file's absolute path. The columns it shows are read from
     * preferences, and the time and money totals cover every listed row. The document is closed in
     * every case, and document or I/O errors propagate to the caller.
     */
    public String XTExportToPDF(
            String dateiname,
            Calendar dateFrom,
            Calendar dateTill,
            String htmlHeader)
            throws DocumentException, IOException {

        boolean bshowclient = prefs.getBoolean("showclient", true);
        boolean bshowbegin = prefs.getBoolean("showbegin", true);
        boolean bshowend = prefs.getBoolean("showend", true);
        boolean bshowprogress = prefs.getBoolean("showprogress", true);
        boolean bshowtotaltime = prefs.getBoolean("showtotaltime", true);
        boolean bshowtotalmoney = prefs.getBoolean("showtotalmoney", true);
        String sReportTitle = prefs.getString("titlereportprojectlist", getString(R.string.txtProjects));

        Cursor c = null;
        Calendar calbegin = new GregorianCalendar();
        Calendar calend = new GregorianCalendar();
        // buildFilterClause skips the all-ones client, so this line is what limits the export to
        // that client when clientNr holds it. For any other non-empty client it repeats an equal
        // condition.
        String whereClause = buildFilterClause(searchText);
        if (clientNr != null && !clientNr.equals(""))
            whereClause = whereClause + " and projects.client_nr = " + DatabaseUtils.sqlEscapeString(clientNr);
        String sqlQueryString =
            "SELECT projects._id, projects.projectname,clients.clientname,projects.minutesneeded, projects.projectnumber, " +
            " projects.progress, projects.billingunit, projects.priceperbillingunit, projects.startdate, projects.enddate, projects.project_nr, projects.client_nr, " +
            " pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber, projects.parent_project_nr " +
            " from projects " +
            " inner join clients on projects.client_nr = clients.client_nr " +
            " inner join projects as pp on projects.parent_project_nr = pp.project_nr " +
            " where projects.archived is null and projects.storniert is null and clients.storniert is null ";
        // This main project condition is combined with the one from buildFilterClause, which also
        // drops the main project row itself.
        if (parentProjectNr != null && !parentProjectNr.equals(""))
            sqlQueryString = sqlQueryString + whereClause + " and projects.parent_project_nr = " + DatabaseUtils.sqlEscapeString(parentProjectNr) + " ";
        else
            sqlQueryString = sqlQueryString + whereClause;
        sqlQueryString = sqlQueryString +
            " order by clients.clientname,projects.client_nr,pp.projectname, projects.projectname";
        // An empty name falls back to the localized projects file name with a .pdf extension.
        if (dateiname.equals("")) {
            dateiname = getString(R.string.filenameProjects) + ".pdf";
        }
        // Output folder xperttimer under the external storage root, created together with its
        // parents when missing.
        File root = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!root.exists()) {
            root.mkdirs(); // this will create folder.
        }
        File file = new File(root, dateiname);
        Paragraph paragraphX = null;
        int icolumncount = 1;
        float fSpaceleft = 0;
        int icolumncounter = 0;
        int i = 0;

        // PdfExporter.Initialize builds the document from the preferences. The writer is attached
        // before any content is added, and closing the document in the finally block finishes the
        // file.
        Document document = PdfExporter.Initialize(prefs, true);
        try {
            PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile()));

            XTPDFCreateHeader(this, document, sReportTitle, "", clientNr, parentProjectNr, true, XTFuncs.XTFilterMode.All,"");
            double dGrandTotalMoney = 0;
            long lGrandTotalMinutes = 0;
            c = SqlHelper.database.rawQuery(sqlQueryString, new String[]{});
            try {
                if (c != null) {
                    c.moveToFirst();
                    // A result without rows produces a single "no records" paragraph instead of a
                    // table.
                    if (c.getCount() == 0) {
                        document.add(new Paragraph(new Chunk(getString(R.string.txtNoRecordsFound), XTFuncs.defaultFont)));
                    } else {
                        // Number of columns in pdf table is based on export settings
                        icolumncount = 1;
                        // One column for the project plus one for each enabled option. The client
                        // column needs its option and also neither a client nor a main project
                        // filter. The same test is repeated for the heading, each data row and the
                        // footer, so the cells stay aligned. Example with every option on and no
                        // filters: 7 columns.
                        if (bshowclient && clientNr.equals("") && parentProjectNr.equals(""))
                            icolumncount++;
                        if (bshowbegin)
                            icolumncount++;
                        if (bshowend)
                            icolumncount++;
                        if (bshowprogress)
                            icolumncount++;
                        if (bshowtotaltime)
                            icolumncount++;
                        if (bshowtotalmoney)
                            icolumncount++;
                        // Paragraph for Table
                        paragraphX = new Paragraph();
                        paragraphX.setFont(XTFuncs.columnDataFont);
                        PdfPTable ptable = new PdfPTable(icolumncount);
                        // The default cell gets padding and a border for the heading cells; its
                        // border is set back to 0 before the data rows are added.
                        PdfPCell cell = ptable.getDefaultCell();
                        cell.setPadding(3);
                        cell.setBorderWidth(1);
                        ptable.setHorizontalAlignment(Element.ALIGN_LEFT);
                        ptable.setWidthPercentage(100);
                        float fwidths[] = new float[icolumncount];
                        paragraphX.add(ptable);
                        // Add columns
                        icolumncounter = 0;
                        if (bshowclient && clientNr.equals("") && parentProjectNr.equals(""))
                            icolumncounter = XTPDFTableAddColumn(ptable, fwidths, icolumncounter, getString(R.string.colClient), Element.ALIGN_LEFT, 104.6f);
                        // Remembers where the project column lands, at index 0 or 1 depending on
                        // the client column. The column is added with width 0 and receives the
                        // leftover width below.
                        int iProjectColumn = icolumncounter;
                        icolumncounter = XTPDFTableAddColumn(ptable, fwidths, icolumncounter, getString(R.string.colProject), Element.ALIGN_LEFT, 0);
                        if (bshowbegin)
                            icolumncounter = XTPDFTableAddColumn(ptable, fwidths, icolumncounter, getString(R.string.colBegin), Element.ALIGN_LEFT, 41.84f);
                        if (bshowend)
                            icolumncounter = XTPDFTableAddColumn(ptable, fwidths, icolumncounter, getString(R.string.colEnd), Element.ALIGN_LEFT, 41.84f);
                        if (bshowprogress)
                            icolumncounter = XTPDFTableAddColumn(ptable, fwidths, icolumncounter, getString(R.string.colProgress), Element.ALIGN_LEFT, 41.84f);
                        if (bshowtotaltime)
                            icolumncounter = XTPDFTableAddColumn(ptable, fwidths, icolumncounter, getString(R.string.colTotaltime), Element.ALIGN_RIGHT, 52.3f);
                        if (bshowtotalmoney)
                            icolumncounter = XTPDFTableAddColumn(ptable, fwidths, icolumncounter, getString(R.string.colTotalMoney), Element.ALIGN_RIGHT, 52.3f);
                        // Give the rest of the width to the project column, if space is left
                        fSpaceleft = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
                        for (i = 0; i < fwidths.length; i++) {
                            if (fSpaceleft > 0) {
                                fSpaceleft -= fwidths[i];
                            } else {
                                fwidths[i] = 0;
                            }
                        }
                        // fSpaceleft can be negative after this
                        fwidths[iProjectColumn] = Math.max(fSpaceleft, 2);
                        // The absolute widths are locked, so the table uses them instead of the
                        // 100 percent setting. The first row, the headings, repeats on each page.
                        ptable.setTotalWidth(fwidths);
                        ptable.setLockedWidth(true);
                        ptable.setHeaderRows(1);
                        cell.setBorderWidth(0);
                        while (!c.isAfterLast()) {
                            // A NULL date reads as 0 and is printed as a blank cell.
                            calbegin.setTimeInMillis(c.getLong(c.getColumnIndex("startdate")));
                            calend.setTimeInMillis(c.getLong(c.getColumnIndex("enddate")));
                            long lneeded = c.getLong(c.getColumnIndex("minutesneeded"));
                            long lneededprogress = c.getLong(c.getColumnIndex("progress"));
                            // Money value of the project's recorded minutes at its price per
                            // billing unit.
                            double dnetto = XTMinutesToMoney(lneeded, // Zeit
                                                                c.getDouble(c.getColumnIndex("priceperbillingunit")), // Preis pro Abrechnungseinheit
                                                                c.getInt(c.getColumnIndex("billingunit"))); // Abrechnungseinheit
                            String sClientname = c.getString(c.getColumnIndex("clientname"));
                            // The main project name is only printed when no main project is filtered.
                            String qsMainprojectname = "";
                            // Without a main project filter, the project name is combined with the
                            // main project name. With the filter, only the project name is used,
                            // because the filter already fixes the main project.
                            if (parentProjectNr.equals("")) {
                                String qsProjectname = c.getString(c.getColumnIndex("mainprojectname"));
                                qsMainprojectname = qsProjectname;
                            }
                            String qsProjectname = c.getString(c.getColumnIndex("projectname"));
                            String sProjectname = XTBuildProjectname("", qsMainprojectname, qsProjectname, "", 0, "");
                            // Spalten ins PDF drucken
                            if (bshowclient && clientNr.equals("") && parentProjectNr.equals("")) {
                                // An empty client or project name becomes a single space, as do
                                // the other blank cells.
                                if (sClientname.equals(""))
                                    sClientname = " ";
                                XTPDFTableAddColumnData(ptable, sClientname);
                            }
                            if (sProjectname.equals(""))
                                sProjectname = " ";
                            XTPDFTableAddColumnData(ptable, sProjectname);
                            if (bshowbegin)
                                XTPDFTableAddColumnData(ptable, calbegin.getTimeInMillis() == 0 ? " " : XTFuncs.shortDateFormat.format(calbegin.getTimeInMillis()));
                            if (bshowend)
                                XTPDFTableAddColumnData(ptable, calend.getTimeInMillis() == 0 ? " " : XTFuncs.shortDateFormat.format(calend.getTimeInMillis()));
                            // Progress 0 prints as a blank cell; any other value prints as a
                            // percentage such as "40%".
                            if (bshowprogress)
                                XTPDFTableAddColumnData(ptable, lneededprogress == 0 ? " " : String.format(java.util.Locale.getDefault(), "%d%%", lneededprogress), Element.ALIGN_RIGHT);
                            if (bshowtotaltime)
                                XTPDFTableAddColumnData(ptable, XTMinutesToTimeStringTextual(this, lneeded, true), Element.ALIGN_RIGHT);
                            if (bshowtotalmoney) {
                                double dGesamtwert = dnetto;
                                XTPDFTableAddColumnData(ptable, dGesamtwert > 0 ? XTMoneyString(dGesamtwert) : " ", Element.ALIGN_RIGHT);
                            }
                            // The totals add up every row, whether or not their columns are shown.
                            dGrandTotalMoney += dnetto;
                            lGrandTotalMinutes += lneeded;
                            c.moveToNext();
                        }
                        // The footer holds exactly one cell per column: blanks for client, begin,
                        // end and progress, the total label in the column just before the first
                        // total, then the totals. Example with every option on: the columns
                        // client, project, begin, end, progress, time and money get blank, blank,
                        // blank, blank, label, time and money. Without any total column, the extra
                        // blank fills the project column.
                        if (bshowclient && clientNr.equals("") && parentProjectNr.equals(""))
                            XTPDFTableAddColumnGroupFooter(ptable, " ");
                        if (!bshowtotaltime && !bshowtotalmoney)
                            XTPDFTableAddColumnGroupFooter(ptable, " ");
                        if (bshowbegin)
                            XTPDFTableAddColumnGroupFooter(ptable, " ");
                        if (bshowend)
                            XTPDFTableAddColumnGroupFooter(ptable, " ");
                        if (bshowprogress)
                            XTPDFTableAddColumnGroupFooter(ptable, " ");
                        if (bshowtotaltime || bshowtotalmoney)
                            XTPDFTableAddColumnGroupFooter(ptable, getString(R.string.colGrandTotal), Element.ALIGN_RIGHT);
                        if (bshowtotaltime)
                            XTPDFTableAddColumnGroupFooter(ptable, XTMinutesToTimeStringTextual(this, lGrandTotalMinutes, true), Element.ALIGN_RIGHT);
                        if (bshowtotalmoney)
                            XTPDFTableAddColumnGroupFooter(ptable, XTMoneyString(dGrandTotalMoney), Element.ALIGN_RIGHT);
                        // Add paragraph with the table to the PDF document
                        document.add(paragraphX);
                    }
                }
            } catch (Throwable x1) {
                try {
                    c.close();
                } catch (Throwable x2) {
                    x1.addSuppressed(x2);
                }
                throw x1;
            }
            if (c != null) {
                c.close();
            }
        } finally {
            document.close();
        }
        // Absolute path of the written file.
        return file.getAbsoluteFile().toString();
    }

    /**
     * Generates an HTML export with the same filters on a background thread, behind an
     * indeterminate progress dialog. It first checks the storage permission and the availability
     * of external storage, and returns at once if either is missing.
     */
    public void exportHTMLwithprogress() {
        if (permissionHelper.checkAndRequestPermissionStorage(this)) {
            if (!XTFuncs.isExternalStorageAvailMessage(FormProjectList.this)) {
                return;
            }
            progressDialog = android.app.ProgressDialog.show(
                    this, getString(R.string.txtPleaseWait), getString(R.string.txtGeneratingHTML), true);
            new Thread(new Runnable() {
                public void run() {
                    // The exporter receives the main project, the client and the full filter
                    // clause. The dialog is dismissed on the UI thread, because views may only be
                    // touched there.
                    biz.talronix.signature.units.SignatureUtils.XTExportProjectsToHtml(FormProjectList.this, "", parentProjectNr, clientNr, buildFilterClause(searchText));
                    runOnUiThread(() -> progressDialog.dismiss());
                }
            }).start();
        }
    }

    public void exportPDFwithprogress() {
        if (permissionHelper.checkAndRequestPermissionStorage(FormProjectList.this)) {
            // PdfExporter gets a callback that runs XTExportToPDF with the default file name and
            // the range dates it passes in. It also gets the current client, main project and
            // range fields.
            PdfExporter pdfExporter = new PdfExporter(FormProjectList.this, (from, till, title) -> XTExportToPDF("", from, till, title), clientNr, parentProjectNr, fromDate, tillDate, false);
            pdfExporter.exportPDFwithprogress();
        }
    }

    /**
     * Runs exportToCSV in the background once the storage permission is granted and external
     * storage is available.
     */
    public void exportToCSVwithprogress() {
        if (permissionHelper.checkAndRequestPermissionStorage(this)) {
            if (XTFuncs.isExternalStorageAvailMessage(FormProjectList.this)) {
                new ExportCSV().execute();
            }
        }
    }

    /**
     * Writes the filtered project list as CSV into the xperttimer folder, returns its path and can
     * email the file. The separator and encoding preferences are stored as strings: "0" gives ";"
     * and ISO-8859-1, and any other number gives "," and UTF-8. Fields are first joined with "#"
     * and then split into the array the writer takes.
     */
    public String exportToCSV( Context context,  String dateiname) {
        String separator = Integer.parseInt(prefs.getString("csvexportseparator", "0")) == 0 ? ";" : ",";
        boolean useheader = prefs.getBoolean("csvexportheader", true);
        boolean usesendbyemail = prefs.getBoolean("csvexportsendbyemail", true);
        boolean bshowMainprojects = prefs.getBoolean("usemainprojects", false);
        boolean bshowClients = prefs.getBoolean("useclients", true);
        String encoding = Integer.parseInt(prefs.getString("csvexportencoding", "0")) == 0 ? "ISO-8859-1" : "UTF-8";
        CSVWriter csvwriter = null;
        Cursor c = null;
        if (dateiname.equals("")) {
            dateiname = getString(R.string.filenameProjects) + ".csv";
        }
        File root = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!root.exists()) {
            root.mkdirs(); // this will create folder.
        }
        String filedir = "";
        try {
            filedir = root + "/" + dateiname;
            // The quote and escape characters are '\0', so the writer adds no quotes or escapes of
            // its own; XTCSVQuoteString quotes the text fields before they are written.
            csvwriter = new CSVWriter(new OutputStreamWriter(new FileOutputStream(filedir), encoding), separator.charAt(0), '\0', '\0');
            // The header is joined with "#" and split on every "#", so the column titles must not
            // contain "#".
            String sData = "";
            // Header line
            if (useheader) {
                sData = "";
                // Header columns, in order: client and client id when clients are used; main
                // project and its number when main projects are used; then project name, number,
                // state, progress, begin, end, total time and comment. importFromCSV expects the
                // same order.
                if (bshowClients)
                    sData += XTCSVQuoteString(getString(R.string.colClient)) + "#" + XTCSVQuoteString(getString(R.string.colClientId));
                if (bshowMainprojects) {
                    if (!sData.equals(""))
                        sData += "#";
                    sData += XTCSVQuoteString(getString(R.string.colMainproject)) + "#" + XTCSVQuoteString(getString(R.string.colMainProjectnumber));
                }
                if (!sData.equals(""))
                    sData += "#";
                sData += XTCSVQuoteString(getString(R.string.colProjectname)) + "#" + XTCSVQuoteString(getString(R.string.colProjectnumber));
                sData += "#" + XTCSVQuoteString(getString(R.string.colProjectstate));
                sData += "#" + XTCSVQuoteString(getString(R.string.colProgress));
                sData += "#" + XTCSVQuoteString(getString(R.string.colBegin));
                sData += "#" + XTCSVQuoteString(getString(R.string.colEnd));
                sData += "#" + XTCSVQuoteString(getString(R.string.colTotaltime));
                sData += "#" + XTCSVQuoteString(getString(R.string.colComment));
                // Zerlege den String in ein String Array
                String[] strings = sData.split("#");
                // Exportiere den Datensatz
                csvwriter.writeNext(strings);
            }
            // Start Reading Data
            String whereClause = buildFilterClause(searchText);
            // Same joins and order as the list. buildFilterClause already holds the client and
            // main project filters.
            String sqlQueryString = "SELECT projects._id, projects.projectname,clients.clientname,clients.clientid,projects.minutesneeded, projects.projectnumber, projects.state, " +
                    " projects.startdate, projects.enddate, projects.billingunit, projects.priceperbillingunit, " +
                    " projects.progress, projects.minutesestimated, projects.comment, " +
                    " pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber, projects.project_nr, projects.parent_project_nr,projects.timeaccount " +
                    " from projects " +
                    " inner join clients on projects.client_nr = clients.client_nr " +
                    " inner join projects as pp on projects.parent_project_nr = pp.project_nr " +
                    " where projects.archived is null and projects.storniert is null and clients.storniert is null " +
                    whereClause +
                    " order by clients.clientname,projects.client_nr,pp.projectname,projects.subprojectorder,projects.projectname";
            c = SqlHelper.database.rawQuery(sqlQueryString, new String[]{});
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    while (!c.isAfterLast()) {
                        sData = "";
                        // Add Cells(Columns), if there is data
                        if (bshowClients) {
                            // Android's cursor drops the part of a column name before its last
                            // dot, so "clients.clientname" finds the clientname column. The client
                            // id is written without quotes.
                            sData = XTCSVQuoteString(c.getString(c.getColumnIndex("clients.clientname")));
                            sData += "#" + c.getString(c.getColumnIndex("clients.clientid"));
                        }
                        if (bshowMainprojects) {
                            // The main project columns are filled only for a subproject. A main
                            // project, whose parent is itself, gets an empty quoted name and an
                            // empty number so the columns still line up.
                            if (!c.getString(c.getColumnIndex("projects.project_nr")).equals(c.getString(c.getColumnIndex("projects.parent_project_nr")))) {
                                if (!sData.equals(""))
                                    sData += "#";
                                sData += XTCSVQuoteString(c.getString(c.getColumnIndex("mainprojectname")));
                                sData += "#";
                                sData += (!c.isNull(c.getColumnIndex("mainprojectnumber")) ? XTCSVQuoteString(c.getString(c.getColumnIndex("mainprojectnumber"))) : "");
                            } else {
                                if (!sData.equals(""))
                                    sData += "#";
                                sData += XTCSVQuoteString("");
                                sData += "#";
                            }
                        }
                        if (!sData.equals(""))
                            sData += "#";
                        sData += XTCSVQuoteString(c.getString(c.getColumnIndex("projects.projectname")));
                        sData += "#" + (!c.isNull(c.getColumnIndex("projects.projectnumber")) ? XTCSVQuoteString(c.getString(c.getColumnIndex("projects.projectnumber"))) : "");
                        // The state is written as its number, and progress as an integer or as
                        // empty when NULL.
                        sData += "#" + String.format(java.util.Locale.US, "%d", c.getInt(c.getColumnIndex("projects.state")));
                        sData += "#" + (!c.isNull(c.getColumnIndex("projects.progress")) ? String.format(java.util.Locale.US, "%d", c.getInt(c.getColumnIndex("projects.progress"))) : "");
                        sData += "#" + (!c.isNull(c.getColumnIndex("projects.startdate")) ? XTCSVQuoteString(XTFuncs.shortDateFormat.format(c.getLong(c.getColumnIndex("projects.startdate")))) : "");
                        sData += "#" + (!c.isNull(c.getColumnIndex("projects.enddate")) ? XTCSVQuoteString(XTFuncs.shortDateFormat.format(c.getLong(c.getColumnIndex("projects.enddate")))) : "");
                        // Minutes become hours with two decimals in the device locale. Example: 90
                        // minutes becomes "1.50", or "1,50" where the comma is the decimal sign.
                        sData += "#" + (c.isNull(c.getColumnIndex("projects.minutesneeded")) ? "" : String.format(java.util.Locale.getDefault(), "%.2f", (double) c.getInt(c.getColumnIndex("projects.minutesneeded")) / 60d));
                        // Line breaks in the comment become spaces, so each project stays on one
                        // CSV line.
                        sData += "#" + (!c.isNull(c.getColumnIndex("projects.comment")) ? XTCSVQuoteString(c.getString(c.getColumnIndex("projects.comment")).replaceAll("[\n\r]", " ")) : "");
                        // Zerlege den String in ein String Array
                        String[] strings = sData.split("#(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                        // Exportiere den Datensatz
                        csvwriter.writeNext(strings);
                        c.moveToNext();
                    }
                }
            }
            // The cursor is closed here only when no exception occurred.
            if (c != null)
                c.close();
        } catch (Exception e) {
            // Any failure is reported through errorMessage together with the file path, so the
            // method itself does not throw.
            errorMessage = String.format(java.util.Locale.getDefault(), this.getString(R.string.txtExportFileError), filedir) + "\n\n" + e.getLocalizedMessage();
        } finally {
            try {
                if (csvwriter != null)
                    csvwriter.close();
            } catch (Exception e) {
                errorMessage = String.format(java.util.Locale.getDefault(), this.getString(R.string.txtExportFileError), filedir) + "\n\n" + e.getLocalizedMessage();
            }
        }
        // The file is emailed only when that option is on and no error was recorded.
        if (usesendbyemail == true && errorMessage.equals(""))
            XTSendReportByEmail(context, getString(R.string.txtEmailTitleProjects), filedir, "", "", "text/csv");
        return filedir;
    }

    /**
     * The file name is the only task parameter, and nothing starts without the storage permission.
     */
    public void importFromCSVwithprogress(String sFileName) {
        {
            if (permissionHelper.checkAndRequestPermissionStorage(this)) {
                String[] params = {sFileName};
                new ImportCSV().execute(params);
            }
        }
    }

    /**
     * Reads projects from a CSV file in the layout that exportToCSV writes, using the same
     * separator and encoding preferences. Each row is matched to a project by its project number.
     * A match gets its name, number and comment updated. Otherwise a new project is inserted,
     * after its client and main project have been looked up or created. Errors are reported in
     * errorMessage, and the file name is returned.
     */
    public String importFromCSV( Context context,  String dateiname) {
        String separator = Integer.parseInt(prefs.getString("csvexportseparator", "0")) == 0 ? ";" : ",";
        boolean skipfirstline = prefs.getBoolean("csvimportheader", true);
        boolean bshowClients = prefs.getBoolean("useclients", true);
        boolean bshowMainprojects = prefs.getBoolean("usemainprojects", false);
        String encoding = Integer.parseInt(prefs.getString("csvexportencoding", "0")) == 0 ? "ISO-8859-1" : "UTF-8";
        ContentValues updateValues = new ContentValues();
        // Without external storage the import stops with a message and returns an empty string.
        if (!XTFuncs.isExternalStorageAvail()) {
            errorMessage = getString(R.string.errNoExternalStorageImportNotDone);
            return "";
        }
        if (dateiname.equals("")) {
            dateiname = getString(R.string.filenameProjects) + ".csv";
        }
        File root = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!root.exists()) {
            root.mkdirs(); // this will create folder.
        }
        CSVReader csvreader = null;
        try {
            // The given name is opened as a path as it stands. The reader uses opencsv's default
            // double quote, so fields quoted by the export come back without their quotes.
            csvreader = new CSVReader(new InputStreamReader(new FileInputStream(dateiname), encoding), separator.charAt(0));
            String[] nextLine;
            // When the import header option is on, the first line is discarded.
            if (skipfirstline)
                csvreader.readNext();
            String[] columns;
            while ((nextLine = csvreader.readNext()) != null) {
                String sClientName = "";
                String sClientId = "";
                String sParentProjectName = "";
                String sParentProjectNumber = "";
                String sProjectNumber;
                String sComment;
                String sClientNr = "";
                String sParentProjectNr = "";
                String sProjectNr = "";
                columns = nextLine;
                int ispalte = 0;
                // One ContentValues instance is reused and cleared for each row.
                updateValues.clear();
                if (bshowClients && columns.length > ispalte)
                    sClientName = columns[ispalte++].replaceAll("'", "");
                if (bshowClients && columns.length > ispalte)
                    sClientId = columns[ispalte++];
                if (bshowMainprojects && columns.length > ispalte)
                        sParentProjectName = columns[ispalte++].replaceAll("'", "");
                if (bshowMainprojects && columns.length > ispalte)
                        sParentProjectNumber = columns[ispalte++];
                // The project name column is read without a length check. A row too short for it
                // throws, and that ends the whole import with this error.
                updateValues.put("projectname", columns[ispalte++]);
                sProjectNumber = "";
                if (columns.length > ispalte)
                    sProjectNumber = columns[ispalte++];
                updateValues.put("projectnumber", sProjectNumber);
                sComment = "";
                // the comment is the last column that exportToCSV writes, after state, progress,
                // begin, end and total time
                ispalte += 5;
                if (columns.length > ispalte)
                    sComment = columns[ispalte];
                updateValues.put("comment", sComment);
                // Get the Projectnr for action
                if (!sProjectNumber.equals(""))
                    sProjectNr = SqlHelper.OpenSqlGetFieldValue("select project_nr from projects where projectnumber = " + DatabaseUtils.sqlEscapeString(sProjectNumber), "");
                // New project: its client defaults to the all-ones GUID unless the row gives a
                // client name.
                if (sProjectNr.equals("")) {
                    // Projekt anlegen, falls nicht schon vorhanden
                    // Kunde anlegen, falls nicht vorhanden und gefüllt
                    sClientNr = "11111111-1111-1111-1111-111111111111";
                    // The client is matched by name or by client id. A new client without a
                    // numeric id gets the next free one.
                    if (bshowClients && !sClientName.equals("")) {
                        // A client matches by name or by client id.
                        sClientNr = SqlHelper.OpenSqlGetFieldValue("select client_nr from clients where clientname = " + DatabaseUtils.sqlEscapeString(sClientName) + " or clientid = " + DatabaseUtils.sqlEscapeString(sClientId), "");
                        if (sClientNr.equals(""))
                            // Noch nicht vorhanden. Also neu anlegen
                            sClientNr = XTClientAdd(sClientName, sClientId.matches("-?\\d+") ? Integer.parseInt(sClientId) : 0);
                        // If creating the client yields an empty string, the project falls back to
                        // the all-ones GUID.
                        if (sClientNr.equals(""))
                            // Null GUID
                            sClientNr = "11111111-1111-1111-1111-111111111111";
                    }
                    // The main project is looked up by name or number within the same client, and
                    // it is created when missing.
                    if (bshowMainprojects && !sParentProjectName.equals("")) {
                        sParentProjectNr = SqlHelper.OpenSqlGetFieldValue("select project_nr from projects where (projectname = " + DatabaseUtils.sqlEscapeString(sParentProjectName) + " or projectnumber = " + DatabaseUtils.sqlEscapeString(sParentProjectNumber) + ") and (client_nr = " + DatabaseUtils.sqlEscapeString(sClientNr) + ") ", "");
                        if (sParentProjectNr.equals(""))
                            sParentProjectNr = XTProjectAdd(sParentProjectName, sParentProjectNumber, sClientNr, "");
                    }
                    // Without a main project, the new project's parent is the project itself. That
                    // is how main projects are stored, and both the list's self-join and the
                    // subproject filter rely on it.
                    sProjectNr = GUIDString();
                    updateValues.put("project_nr", sProjectNr);
                    updateValues.put("client_nr", sClientNr);
                    updateValues.put("parent_project_nr", sParentProjectNr.equals("") ? sProjectNr : sParentProjectNr);
                    updateValues.put("creator_nr", XTFuncs.emptyGuid);
                    updateValues.put("date_created", Calendar.getInstance().getTimeInMillis());
                    updateValues.putNull("storniert");
                    updateValues.put("lastchange", XTFuncs.XTUTCNowInMillis());
                    // Billing unit and price come from the preference defaults, falling back to 60
                    // and 0 when unset.
                    updateValues.put("billingunit", prefs.getString("billingunit", "60"));
                    updateValues.put("priceperbillingunit", prefs.getString("priceperbillingunit", "0"));
                    updateValues.put("progress", 0);
                    updateValues.put("minutesestimated", 0);
                    updateValues.put("accountmode", XTFuncs.XTAccountMode.Yes.ordinal());
                    updateValues.put("favorite", 0);
                    updateValues.put("template", 0);
                    updateValues.put("state", XTFuncs.XTProjectState.Active.getValue());
                    updateValues.putNull("startdate");
                    updateValues.putNull("enddate");
                    // Add Project
                    long newrowid = -1;
                    // insert returns -1 on failure. The error is recorded but the loop continues
                    // with the next row, so only the last message is kept.
                    newrowid = SqlHelper.database.insert("projects", null, updateValues);
                    if (newrowid == -1) {
                        errorMessage = String.format(getString(R.string.txtErrorAddingObject), getString(R.string.txtProjects));
                    }
                }
                else {
                    // An existing project only gets a new projectname, projectnumber and comment,
                    // plus its unchanged project_nr; all its other fields stay as they were.
                    updateValues.put("project_nr", sProjectNr);
                    long newrowid = -1;
                    newrowid = SqlHelper.database.update("projects", updateValues,"project_nr = ?", new String[]{sProjectNr});
                    if (newrowid == -1) {
                        errorMessage = String.format(getString(R.string.txtErrorEditingObject), getString(R.string.txtProjects));
                    }
                }

            }
        } catch (Exception e) {
            // Any exception, including one from a malformed row, ends the loop. Its message, or
            // its class text when it has no message, becomes errorMessage.
            errorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        } finally {
            try {
                if (csvreader != null)
                    csvreader.close();
            } catch (Exception e) {
                errorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }
        }
        // Returns the name it was given, or the default name.
        return dateiname;
    }


    /**
     * Closes any previous cursor and queries with the given search text. It then creates the
     * adapter that maps query columns to row views in matching order, for example clientname to
     * clientname_entry, and attaches a view binder that formats each mapped view itself.
     */
    public void initializecursoradapter(String sSearchText) {
        updateFilterViews();
        if (cursor != null) {
            stopManagingCursor(cursor);
            cursor.close();
        }
        cursor = SqlHelper.database.rawQuery(buildListQuery(sSearchText), new String[]{});
        startManagingCursor(cursor);
        cursorAdapter =
                new de.pelralia.xtdroid.utils.AlternatingRowAdapter(this,
                        R.layout.projectlist_row,
                        cursor,
                        new String[]{"clientname",
                                "projectname",
                                "minutesneeded",
                                "state",
                                "minutesestimated",
                                "startdate",
                                "enddate",
                                "progress",
                                "timeaccount"},
                        new int[]{R.id.clientname_entry,
                                R.id.projectname_entry,
                                R.id.minutesneeded_entry,
                                R.id.projectstate_entry,
                                R.id.minutesestimated_entry,
                                R.id.startdate_entry,
                                R.id.enddate_entry,
                                R.id.progress_entry,
                                R.id.btnStart_entry});
        // Returns true for each mapped view it formats and false for any other view id.
        de.pelralia.xtdroid.utils.AlternatingRowAdapter.ViewBinder viewbinder = new de.pelralia.xtdroid.utils.AlternatingRowAdapter.ViewBinder() {
            public boolean setViewValue(View view,
                                        Cursor cursor,
                                        int i) {
                android.widget.TextView t = null;
                switch (view.getId()) {
                    case R.id.projectname_entry:
                        t = (android.widget.TextView) view;
                        String sProjectname = cursor.getString(cursor.getColumnIndex("projectname"));
                        // The name is interpreted as HTML, so any markup in it is rendered.
                        t.setText(android.text.Html.fromHtml(sProjectname));
                        return true;
                    case R.id.clientname_entry:
                        String s;
                        // The project number, if any, follows the client name as ", number" in
                        // gray.
                        SpannableString sProjectNumber = new SpannableString("");
                        s = cursor.getString(cursor.getColumnIndex("projectnumber"));
                        if (s != null && !s.equals("")) {
                            s = ", " + s;
                            sProjectNumber = new SpannableString(s);
                            sProjectNumber.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sProjectNumber.length(), 0);
                        }
                        de.pelralia.xtdroid.utils.XTStyledTextView t2 = (de.pelralia.xtdroid.utils.XTStyledTextView) view;
                        // Only account mode Yes leaves the text enabled and upright. InternOnly
                        // gets its own color, and No gets a red abbreviation in front. Example:
                        // mode No, client "ClientA" and number "P12" show the abbreviation, a
                        // space, then "ClientA, P12".
                        int iaccountmode = cursor.getInt(cursor.getColumnIndex("accountmode"));
                        boolean bdisabled = iaccountmode != XTFuncs.XTAccountMode.Yes.ordinal();
                        t2.setEnabled(!bdisabled);
                        t2.setStyle(bdisabled ? (Typeface.ITALIC) : Typeface.NORMAL);
                        if (iaccountmode == XTFuncs.XTAccountMode.InternOnly.ordinal()) {
                            t2.setForegroundColor(getResources().getColor(R.color.accountmode_internal));
                        } else {
                            t2.setForegroundColor(t2.getDefaultForegroundColor());
                        }
                        if (iaccountmode == XTFuncs.XTAccountMode.No.ordinal()) {
                            s = getString(R.string.accountmodeinternalcostsabrev);
                            SpannableString sAccountmode = new SpannableString(s);
                            sAccountmode.setSpan(new ForegroundColorSpan(Color.RED), 0, sAccountmode.length(), 0);
                            t2.setText(android.text.TextUtils.concat(sAccountmode, " ", cursor.getString(cursor.getColumnIndex("clientname")), sProjectNumber));
                        } else {
                            t2.setText(android.text.TextUtils.concat(cursor.getString(cursor.getColumnIndex("clientname")), sProjectNumber));
                        }
                        return true;
                    case R.id.projectstate_entry:
                        XTStyledTextView x = (de.pelralia.xtdroid.utils.XTStyledTextView) view;
                        int istate = cursor.getInt(cursor.getColumnIndex("state"));
                        // Style and color are reset before the state checks, because list rows are
                        // reused for other projects. Released is shown bold, and Canceled,
                        // Inactive and Finished each get their own color.
                        int style = (istate == XTFuncs.XTProjectState.Released.getValue()) ? Typeface.BOLD : Typeface.NORMAL;
                        x.setStyle(style);
                        x.setForegroundColor(x.getDefaultForegroundColor());
                        if (istate == XTFuncs.XTProjectState.Canceled.getValue())
                            x.setForegroundColor(getResources().getColor(R.color.projectstate_canceled));
                        if (istate == XTFuncs.XTProjectState.Inactive.getValue()) {
                            x.setForegroundColor(getResources().getColor(R.color.projectstate_inactive));
                        }
                        if (istate == XTFuncs.XTProjectState.Finished.getValue()) {
                            x.setForegroundColor(getResources().getColor(R.color.projectstate_finished));
                        }
                        x.setText(XTFuncs.XTProjectState.fromInteger(istate).getName(FormProjectList.this));
                        return true;
                    case R.id.minutesestimated_entry:
                        t = (android.widget.TextView) view;
                        // Zero estimated minutes, including NULL, which reads as 0, show as blank.
                        long lneeded = cursor.getLong(cursor.getColumnIndex("minutesestimated"));
                        if (lneeded == 0)
                            t.setText("");
                        else
                            t.setText(XTFuncs.XTMinutesToTimeStringTextual(FormProjectList.this, lneeded, true));
                        return true;
                    case R.id.startdate_entry:
                        t = (android.widget.TextView) view;
                        // A start date of 0, or NULL, shows as blank.
                        long lDatum = cursor.getLong(cursor.getColumnIndex("startdate"));
                        if (lDatum == 0)
                            t.setText("");
                        else
                            t.setText(XTFuncs.shortDateFormat.format(lDatum));
                        return true;
                    case R.id.enddate_entry:
                        t = (android.widget.TextView) view;
                        lDatum = cursor.getLong(cursor.getColumnIndex("enddate"));
                        if (lDatum == 0)
                            t.setText("");
                        else
                            t.setText(XTFuncs.shortDateFormat.format(lDatum));
                        return true;
                    case R.id.progress_entry:
                        t = (android.widget.TextView) view;
                        lneeded = cursor.getLong(cursor.getColumnIndex("progress"));
                        if (lneeded == 0)
                            t.setText("");
                        else
                            t.setText(String.format(java.util.Locale.getDefault(), "%d%%", lneeded));
                        return true;
                    case R.id.minutesneeded_entry:
                        t = (android.widget.TextView) view;
                        // Shows the recorded minutes and, when the project has a time account, the
                        // remaining minutes in parentheses in a sibling view. Example: an account
                        // of 600 with 450 recorded gives a rest of 150 minutes, and 700 recorded
                        // gives -100. With no recorded minutes the rest stays hidden, even when an
                        // account exists.
                        lneeded = cursor.getLong(cursor.getColumnIndex("minutesneeded"));
                        long lminutestotal = cursor.getLong(cursor.getColumnIndex("timeaccount"));
                        long lRestView = lminutestotal - lneeded;
                        String sRest = "";
                        if (lneeded == 0)
                            t.setText("");
                        else {
                            t.setText(XTFuncs.XTMinutesToTimeStringTextual(FormProjectList.this, lneeded, true));
                            if (lminutestotal != 0) {
                                sRest = XTFuncs.XTMinutesToTimeStringTextual(FormProjectList.this, lRestView, true);
                            }
                        }
                        // The sibling view is found through this view's parent, so it must sit in
                        // the same parent.
                        t = (android.widget.TextView)((View) view.getParent()).findViewById(R.id.minutesneededosten_entry);
                        if (sRest.equals("")) {
                            t.setVisibility(View.GONE);
                        }
                        else {
                            t.setText("(" + sRest + ")");
                            t.setVisibility(View.VISIBLE);
                        }
                        return true;
                    case R.id.btnStart_entry:
                        // The start button keeps its icon; the mapped timeaccount value is not
                        // bound into it.
                        return true;
                }
                return false;
            }
        };
        cursorAdapter.setViewBinder(viewbinder);
        setListAdapter(cursorAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    if (intent != null) {
                        parentProjectNr = intent.getAction();
                        if (parentProjectNr != null && parentProjectNr.equals("11111111-1111-1111-1111-111111111111"))
                            parentProjectNr = "";
                        reloadCursor();
                    }
                }
                break;
            case 2:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    if (intent != null) {
                        clientNr = intent.getAction();
                        if (clientNr != null && clientNr.equals("11111111-1111-1111-1111-111111111111"))
                            clientNr = "";
                        reloadCursor();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                finish();
                return true;
            case R.id.opt_projects_new:
                XTShowFormProjectAdd(getListView(), clientNr, parentProjectNr, "");
                return true;
            case R.id.opt_projects_filter_client:
                Intent intentC = new Intent(this, FormClientSelector.class);
                startActivityForResult(intentC, 2);
                return true;
            case R.id.opt_projects_filter_project:
                Intent intentP = new Intent(this, FormProjectSelector.class);
                intentP.putExtra("client_nr", clientNr);
                // The menu asks the project selector for main projects only; the header's pick
                // handler does not pass this extra.
                intentP.putExtra("ShowMainprojectsOnly", true);
                startActivityForResult(intentP, 1);
                return true;
            case R.id.opt_projects_export_pdf:
                exportPDFwithprogress();
                return true;
            case R.id.opt_projects_export_csv:
                exportToCSVwithprogress();
                return true;
            case R.id.opt_projects_export_html:
                exportHTMLwithprogress();
                return true;
            case R.id.opt_projects_import_csv:
                if (permissionHelper.checkAndRequestPermissionStorage(this)) {
                    // Opens dialog 900, the CSV file selector, once the storage permission is
                    // granted.
                    showDialog(900);
                }
                return true;
            case R.id.opt_projects_preferences:
                startActivityForResult(new Intent(this, PreferencesEditProjectList.class), 6);
                return true;
            case R.id.opt_projects_projectstate_active:
                // Each state item sets the filter and reloads. onPrepareOptionsMenu checks the
                // item that matches filterState the next time the menu is shown.
                filterState = XTFuncs.XTFilterProjectState.Active;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_inactive:
                filterState = XTFuncs.XTFilterProjectState.Inactive;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_pausing:
                filterState = XTFuncs.XTFilterProjectState.Paused;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_canceled:
                filterState = XTFuncs.XTFilterProjectState.Canceled;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_released:
                filterState = XTFuncs.XTFilterProjectState.Released;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_finished:
                filterState = XTFuncs.XTFilterProjectState.Finished;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_invoiced:
                filterState = XTFuncs.XTFilterProjectState.Invoiced;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_userdef1:
                filterState = XTFuncs.XTFilterProjectState.UserDef1;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_userdef2:
                filterState = XTFuncs.XTFilterProjectState.UserDef2;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_userdef3:
                filterState = XTFuncs.XTFilterProjectState.UserDef3;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_userdef4:
                filterState = XTFuncs.XTFilterProjectState.UserDef4;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_userdef5:
                filterState = XTFuncs.XTFilterProjectState.UserDef5;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            case R.id.opt_projects_projectstate_all:
                filterState = XTFuncs.XTFilterProjectState.All;
                item.setChecked(!item.isChecked());
                reloadCursor();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Moves both ends of the range back by one unit of the current mode. ALL moves them by a
     * month, although its query has no date condition, and modes without a case, such as
     * DATEFROM_DATETILL, stay where they are. In WEEK, one WEEK_OF_MONTH step is seven days, and
     * buildFilterClause then realigns the week.
     */
    public void onClickPrev(View v) {
        switch (dateRangeMode) {
            case ALL:
                fromDate.add(Calendar.MONTH, -1);
                tillDate.add(Calendar.MONTH, -1);
                break;
            case DAY:
                fromDate.add(Calendar.DAY_OF_MONTH, -1);
                tillDate.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case WEEK:
                fromDate.add(Calendar.WEEK_OF_MONTH, -1);
                tillDate.add(Calendar.WEEK_OF_MONTH, -1);
                break;
            case MONTH:
                fromDate.add(Calendar.MONTH, -1);
                tillDate.add(Calendar.MONTH, -1);
                break;
            case YEAR:
                fromDate.add(Calendar.YEAR, -1);
                tillDate.add(Calendar.YEAR, -1);
                break;
        }
        XTVibrateOnClick();
        reloadCursor();
    }

    /**
     * Mirrors onClickPrev, moving the range forward by one unit.
     */
    public void onClickNext(View v) {
        switch (dateRangeMode) {
            case ALL:
                fromDate.add(Calendar.MONTH, 1);
                tillDate.add(Calendar.MONTH, 1);
                break;
            case DAY:
                fromDate.add(Calendar.DAY_OF_MONTH, 1);
                tillDate.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case WEEK:
                fromDate.add(Calendar.WEEK_OF_MONTH, 1);
                tillDate.add(Calendar.WEEK_OF_MONTH, 1);
                break;
            case MONTH:
                fromDate.add(Calendar.MONTH, 1);
                tillDate.add(Calendar.MONTH, 1);
                break;
            case YEAR:
                fromDate.add(Calendar.YEAR, 1);
                tillDate.add(Calendar.YEAR, 1);
                break;
        }
        XTVibrateOnClick();
        reloadCursor();
    }

    public void onClickFilterClientPick(View v) {
        XTVibrateOnClick();
        Intent intent = new Intent(v.getContext(), FormClientSelector.class);
        // Request code 2 returns a client to onActivityResult.
        startActivityForResult(intent, 2);
    }

    public void onClickFilterClientClear(View v) {
        // Empty means no client filter, and the list reloads right away.
        clientNr = "";
        reloadCursor();
    }

    public void onClickFilterProjectPick(View v) {
        XTVibrateOnClick();
        Intent intent = new Intent(v.getContext(), FormProjectSelector.class);
        intent.putExtra("client_nr", clientNr);
        // Request code 1 returns a main project to onActivityResult.
        startActivityForResult(intent, 1);
    }

    public void onClickFilterProjectClear(View v) {
        parentProjectNr = "";
        reloadCursor();
    }

    public void onClickFilterAccountmodePick(View v) {
        XTVibrateOnClick();
        // Dialog 1 is the state filter list.
        showDialog(1);
    }

    public void onClickFilterAccountmodeClear(View v) {
        // Clearing resets the filter to Active, not to All.
        filterState = XTFuncs.XTFilterProjectState.Active;
        reloadCursor();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 0:
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.menuDaterangeCreated))
                        .setSingleChoiceItems(R.array.select_dialog_daterange, dateRangeMode.ordinal(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dateRangeMode = (XTDateRangeMode.values()[which]);
                                reloadCursor();
                                dialog.dismiss();
                                // For the free range, the from-date picker opens on the current
                                // fromDate, and its listener then opens the till-date picker. The
                                // list has already been reloaded with the new mode before either
                                // date is picked.
                                if (dateRangeMode == XTDateRangeMode.DATEFROM_DATETILL) {
                                    pickerYear = fromDate.get(Calendar.YEAR);
                                    pickerMonth = fromDate.get(Calendar.MONTH);
                                    pickerDay = fromDate.get(Calendar.DAY_OF_MONTH);
                                    removeDialog(3);
                                    showDialog(3);
                                }
                            }
                        }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface abschnittsListe) {
                                abschnittsListe.cancel();
                                return;
                            }
                        }
                        ).create();
            case 1:
                // The displayed state list; its order must match the ordinals of
                // XTFilterProjectState.
                ArrayList<String> listFilterStates = new ArrayList<>();
                XTFuncs.XTFilterProjectstatesReadToList(this, listFilterStates);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_list_item_single_choice,
                        listFilterStates
                );
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.txtFilter))
                        .setSingleChoiceItems(arrayAdapter, filterState.ordinal(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The list is in declaration order, so the chosen index is the
                                // ordinal, as in the preselection.
                                filterState = XTFuncs.XTFilterProjectState.values()[which];
                                reloadCursor();
                                dialog.dismiss();
                            }
                        }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface listFilterStates) {
                                listFilterStates.cancel();
                                return;
                            }
                        }
                        ).create();
            case 3:
                return new android.app.DatePickerDialog(this,
                        fromDateListener,
                        pickerYear,
                        pickerMonth,
                        pickerDay);
            case 4:
                return new android.app.DatePickerDialog(this,
                        tillDateListener,
                        pickerYear,
                        pickerMonth,
                        pickerDay);
            case 900: {
                // On dismiss, a non-empty selected path starts the import; closing the dialog
                // without a choice does nothing.
                final FormDialogFileSelector selector = new FormDialogFileSelector(this);
                selector.fileExtensions = "csv";
                selector.headerTitle = getString(R.string.txtSelectImportFile);
                selector.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (!selector.selectedPath.equals("")) {
                            importFromCSVwithprogress(selector.selectedPath);
                        }
                    }
                });
                return selector;}
        }
        return null;
    }

    /**
     * Sets the range to the whole picked day, 00:00 to 23:59, reloads, and then opens the
     * till-date picker on the same date. Picking only the from date therefore already gives a
     * one-day range.
     */
    private android.app.DatePickerDialog.OnDateSetListener fromDateListener =
            (DatePicker view, int year, int month, int day) -> {
                pickerYear = year;
                pickerMonth = month;
                pickerDay = day;
                fromDate.set(year, month, day, 0, 0, 0);
                fromDate.set(Calendar.MILLISECOND, 0);
                tillDate.set(year, month, day, 23, 59, 0);
                tillDate.set(Calendar.MILLISECOND, 0);
                reloadCursor();
                removeDialog(4);
                showDialog(4);
            };

    /**
     * Moves only the end, to 23:59 of the picked day. A date before fromDate is swapped by
     * buildFilterClause.
     */
    private android.app.DatePickerDialog.OnDateSetListener tillDateListener =
            (DatePicker view, int year, int month, int day) -> {
                pickerYear = year;
                pickerMonth = month;
                pickerDay = day;
                tillDate.set(year, month, day, 23, 59, 0);
                tillDate.set(Calendar.MILLISECOND, 0);
                reloadCursor();
            };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.projectlist_menu, menu);
        // PDF export appears in trial builds or when both reporting flags are on. HTML export
        // appears in trial builds, without PDF reporting, or when its preference allows it, which
        // defaults to true.
        menu.findItem(R.id.opt_projects_export_pdf).setVisible(MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled));
        menu.findItem(R.id.opt_projects_export_html).setVisible(MyApplication.isTrialBuild || !MyApplication.isPdfReportingEnabled || prefs.getBoolean("htmlexportshowalways", true));
        menu.findItem(R.id.opt_projects_new).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightProjectAdd));
        menu.findItem(R.id.opt_projects_export_csv).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportData));
        menu.findItem(R.id.opt_projects_import_csv).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightProjectAdd));
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Get the SearchView and set the searchable configuration
        if (searchManager != null) {
            searchView = (SearchView) menu.findItem(R.id.opt_projects_find).getActionView();
            searchView.setQueryHint(getString(R.string.colProjectname));
            if (searchManager.getSearchableInfo(getComponentName()) != null)
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Each change of the text sets searchText and requeries, and the header count
                    // follows.
                    searchText = newText;
                    reloadCursor();
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    searchText = query;
                    reloadCursor();
                    return true;
                }
            });
        }
        //open search if neither client nor main project is filtered
        if (prefs.getBoolean(prefPrefix + "opensearchfield", false)
                && (clientNr.equals("") || clientNr.equals("11111111-1111-1111-1111-111111111111"))
                && (parentProjectNr.equals("") || parentProjectNr.equals("11111111-1111-1111-1111-111111111111")))
            menu.findItem(R.id.opt_projects_find).expandActionView();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        switch (filterState) {
            case All:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_all);
                menuItem.setChecked(true);
                break;
            case Active:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_active);
                menuItem.setChecked(true);
                break;
            case Paused:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_pausing);
                menuItem.setChecked(true);
                break;
            case Canceled:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_canceled);
                menuItem.setChecked(true);
                break;
            case Finished:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_finished);
                menuItem.setChecked(true);
                break;
            case Inactive:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_inactive);
                menuItem.setChecked(true);
                break;
            case Invoiced:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_invoiced);
                menuItem.setChecked(true);
                break;
            case Released:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_released);
                menuItem.setChecked(true);
                break;
            case UserDef1:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_userdef1);
                menuItem.setChecked(true);
                break;
            case UserDef2:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_userdef2);
                menuItem.setChecked(true);
                break;
            case UserDef3:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_userdef3);
                menuItem.setChecked(true);
                break;
            case UserDef4:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_userdef4);
                menuItem.setChecked(true);
                break;
            case UserDef5:
                menuItem = menu.findItem(R.id.opt_projects_projectstate_userdef5);
                menuItem.setChecked(true);
                break;
        }
        menu.findItem(R.id.opt_projects_projectstate_userdef1).setTitle(XTFilterProjectState.UserDef1.getName(this));
        menu.findItem(R.id.opt_projects_projectstate_userdef2).setTitle(XTFilterProjectState.UserDef2.getName(this));
        menu.findItem(R.id.opt_projects_projectstate_userdef3).setTitle(XTFilterProjectState.UserDef3.getName(this));
        menu.findItem(R.id.opt_projects_projectstate_userdef4).setTitle(XTFilterProjectState.UserDef4.getName(this));
        menu.findItem(R.id.opt_projects_projectstate_userdef5).setTitle(XTFilterProjectState.UserDef5.getName(this));
        menu.findItem(R.id.opt_projects_filter_client).setVisible(clientFilterVisible);
        menu.findItem(R.id.opt_projects_filter_project).setVisible(projectFilterVisible);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Lets the menu show item icons.
        XTFuncs.ShowIconsInMenu(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        boolean selectedProjectHasTimeaccount = true;
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        if (info != null) {
            long id = info.id;
            projectNr = XTFuncs.XTGetProjectNrFromId(id);
            if (! projectNr.equals("")
                    && SqlHelper.OpenSqlGetFieldValue("select timeaccount from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 1) == 0) {
                selectedProjectHasTimeaccount = false;
            }
        }
        if (XTCheckUserright(XTFuncs.rightTimesView))
            menu.add(0, Menu.FIRST + 1, Menu.FIRST, getString(R.string.menuStartProject)).setEnabled(selectedProjectHasTimeaccount);
        if (XTCheckUserright(XTFuncs.rightProjectEdit))
            menu.add(0, Menu.FIRST + 4, Menu.FIRST, getString(R.string.menuEdit));
        if (XTCheckUserright(XTFuncs.rightProjectDelete))
            menu.add(0, Menu.FIRST, Menu.FIRST, getString(R.string.menuDelete));
        if (XTCheckUserright(XTFuncs.rightTimestampAdd))
            menu.add(0, Menu.FIRST + 2, Menu.FIRST, getString(R.string.menuTimestampAdd)).setEnabled(selectedProjectHasTimeaccount);
        SubMenu sub = menu.addSubMenu(0, Menu.FIRST + 5, Menu.FIRST, getString(R.string.menuReports));
        sub.add(0, Menu.FIRST + 3, Menu.FIRST, getString(R.string.menuTimestamps));
        sub.add(0, Menu.FIRST + 6, Menu.FIRST, getString(R.string.menuWeek));
        sub.add(0, Menu.FIRST + 7, Menu.FIRST, getString(R.string.menuMonth));
        sub.add(0, Menu.FIRST + 8, Menu.FIRST, getString(R.string.menuYear));
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        AdapterContextMenuInfo info =
                (AdapterContextMenuInfo) aItem.getMenuInfo();
        if (info != null) {
            long id = info.id;
            projectNr = XTFuncs.XTGetProjectNrFromId(id);
        }
        switch (aItem.getItemId()) {
            case Menu.FIRST + 1: {
                // Starting a project closes the list, just as the start button does.
                XTProjectStart(prefs, projectNr, "");
                finish();
                break;
            }
            case Menu.FIRST + 2: {
                XTFuncs.XTShowFormTimestampAdd(getListView(), projectNr, "");
                break;
            }
            case Menu.FIRST + 3: {
                Calendar beginCal = new GregorianCalendar();
                // The timestamp report opens in week mode, with today as both begin and end.
                XTShowFormReportTimestamps(getListView(), projectNr, "", "", beginCal, beginCal, XTDateRangeMode.WEEK, "");
                break;
            }
            case Menu.FIRST + 4: {
                XTShowFormProjectEdit(getListView(), projectNr);
                break;
            }
            case Menu.FIRST + 6: {
                XTShowFormReportWeek(getListView(), projectNr, "", 0, 0);
                break;
            }
            case Menu.FIRST + 7: {
                XTShowFormReportMonth(getListView(), projectNr, "", 0, 0);
                break;
            }
            case Menu.FIRST + 8: {
                XTShowFormReportYear(getListView(), projectNr, "", 0);
                break;
            }
            case Menu.FIRST: {
                // When the delete code option is on, the user must type the random code shown to
                // confirm the delete; otherwise a yes/no dialog asks.
                if (prefs.getBoolean("usedeletecode", false)) {
                    // The code is 1 to 9999, shown with four digits, so 42 appears as 0042. The
                    // entry is parsed as a number, so "42" and "0042" both match; an empty or
                    // unreadable entry reads as 0 and never matches.
                    int icode = (int) (Math.random() * 9999 + 1);
                    LayoutInflater li = LayoutInflater.from(this);
                    View dlgviewDeleteProject = li.inflate(R.layout.dialog_number_decimal_entry, null);
                    Builder builder = new Builder(this);
                    AlertDialog dlg = builder.create();
                    dlg.setTitle(String.format(getString(R.string.txtObjectDelete), getString(R.string.txtClient)));
                    dlg.setMessage(String.format(getString(R.string.txtEnterDeleteCode), new DecimalFormat("0000").format(icode)));
                    dlg.setView(dlgviewDeleteProject);
                    dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txtOk), (dialog, i) -> {
                            android.widget.TextView sEntered = (android.widget.TextView) dlgviewDeleteProject.findViewById(R.id.text_edit);
                            int ientered = (int) XTFuncs.XTParseFloat(sEntered.getText().toString());
                            // A correct code deletes the project and closes the list. A wrong code
                            // only shows a warning toast, and the dialog closes.
                            if (ientered == icode) {
                                XTProjectDelete(projectNr);
                                finish();
                            } else {
                                XTShowToast(FormProjectList.this, getString(R.string.errCodeWrong), XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_WARNING);
                            }
                    });
                    dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txtCancel), (dialog, i) -> dlg.dismiss());
                    dlg.show();
                } else {
                    AlertDialog dlg = new Builder(this).create();
                    dlg.setTitle(String.format(java.util.Locale.getDefault(), getString(R.string.txtObjectDelete), getString(R.string.txtProject)));
                    String sKunden = this.getString(R.string.txtAreYouSure);
                    dlg.setMessage(sKunden);
                    dlg.setIcon(R.drawable.ic_warning);
                    // Yes deletes the project and closes the list; No only closes the dialog.
                    dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes), (dialog, i) -> {
                        XTProjectDelete(projectNr);
                        finish();
                    });
                    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo), (dialog, i) -> {
                            // Canceled.
                    });
                    dlg.show();
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // store filterstates for next call
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefPrefix + "filterstate", filterState.getValue());
        editor.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        fromDate.setTimeInMillis(savedInstanceState.getLong(prefPrefix + "fromdate"));
        tillDate.setTimeInMillis(savedInstanceState.getLong(prefPrefix + "tilldate"));
        dateRangeMode = XTDateRangeMode.valueOf(savedInstanceState.getString(prefPrefix + "daterangemode"));
        filterState = XTFuncs.XTFilterProjectState.fromInteger(savedInstanceState.getInt(prefPrefix + "filterstate"));
        clientNr = savedInstanceState.getString(prefPrefix + "client_nr");
        parentProjectNr = savedInstanceState.getString(prefPrefix + "parent_project_nr");
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        reloadCursor();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        initFromIntent(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
        XTFuncs.setActivityOrientationSubforms(this);
        clientFilterVisible = prefs.getBoolean("useclients", true);
        projectFilterVisible = prefs.getBoolean("usemainprojects", false);
        if (MyApplication.first_run == true)
            finish();
        updateFilterViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(prefPrefix + "fromdate", fromDate.getTimeInMillis());
        outState.putLong(prefPrefix + "tilldate", tillDate.getTimeInMillis());
        outState.putString(prefPrefix + "daterangemode", dateRangeMode.toString());
        outState.putInt(prefPrefix + "filterstate", filterState.getValue());
        outState.putString(prefPrefix + "client_nr", clientNr);
        outState.putString(prefPrefix + "parent_project_nr", parentProjectNr);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    // Exports the project list to CSV in the background
    private class ExportCSV extends AsyncTask<Void, Integer, String> {
        /**
         * Clears errorMessage before the export, so a message left from an earlier run cannot mark
         * this one as failed.
         */
        protected void onPreExecute() {
            errorMessage = "";
            progressDialog = ProgressDialog.show(FormProjectList.this,
                    getString(R.string.txtPleaseWait),
                    getString(R.string.txtGeneratingCSV));
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread; exportToCSV reports errors only through errorMessage.
            String sfile = exportToCSV(FormProjectList.this, "");
            return sfile;
        }

        /**
         * On success a toast shows the file path; on failure a dialog shows the message, with a
         * short vibration.
         */
        protected void onPostExecute(String sFile) {
            progressDialog.dismiss();
            if (errorMessage.equals(""))
                XTFuncs.XTShowToast(FormProjectList.this,
                        getString(R.string.txtExportToCSVFinished) + "\n" + sFile,
                        XTFuncs.XTToastPosition.BOTTOM,
                        Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_OK);
            else {
                Builder b = new Builder(FormProjectList.this);
                b.setIcon(R.drawable.ic_error);
                b.setMessage(errorMessage);
                b.setTitle(R.string.txtExportToCSV);
                b.create().show();
                XTFuncs.XTVibrateShort();
            }
        }
    }

    // Imports projects from a CSV file in the background
    private class ImportCSV extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            // Clears errorMessage for the same reason as the export task does.
            errorMessage = "";
            progressDialog = ProgressDialog.show(FormProjectList.this,
                    getString(R.string.txtPleaseWait),
                    getString(R.string.txtImportCSV));
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected String doInBackground(String... params) {
            // The file path chosen in the selector dialog.
            String sFilename = params[0];
            String sfile = importFromCSV(FormProjectList.this, sFilename);
            return sfile;
        }

        protected void onPostExecute(String sFile) {
            progressDialog.dismiss();
            if (errorMessage.equals(""))
                XTFuncs.XTShowToast(FormProjectList.this,
                        getString(R.string.txtImportToCSVFinished) + "\n" + sFile,
                        XTFuncs.XTToastPosition.BOTTOM,
                        Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_OK);
            else {
                Builder b = new Builder(FormProjectList.this);
                b.setIcon(R.drawable.ic_error);
                b.setMessage(errorMessage);
                b.setTitle(R.string.txtImportToCSV);
                b.create().show();
                XTFuncs.XTVibrateShort();
            }
            // The list is reloaded in both cases, so it shows whatever the import wrote.
            reloadCursor();
        }
    }
}
