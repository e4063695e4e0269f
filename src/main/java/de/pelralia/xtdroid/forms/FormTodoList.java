/*
 * Shows a filterable list of tasks joined with their project, parent project, client and category,
 * and exports it as PDF, HTML or CSV or imports tasks from CSV. The filter state is held in
 * fields: client, project, category, task state, a date range on the creation date and a sort
 * order. Filter changes made in the UI go through reloadCursor, which redraws the header with
 * updateFilterViews and then requeries with buildFilterSQL, whose conditions come from
 * buildWhereClause. The date-range fields are static and are snapped to the chosen range each time
 * buildWhereClause runs. State is written to preferences in onPause and to the instance bundle in
 * onSaveInstanceState, and is read back in loadFromIntent, onRestoreInstanceState and onResume;
 * the CSV import reads the column layout that exportToCSV writes.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditTodoList;
import de.pelralia.xtdroid.utils.AlternatingRowAdapter;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.TodoTask;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;
import csv.CsvReader;
import csv.CsvWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

/**
 * As a ListActivity, the layout must contain a ListView with the id android.R.id.list;
 * loadFromIntent looks that view up, and setListAdapter fills it.
 */
public class FormTodoList extends ListActivity{
    /**
     * An empty string means the filter is not set. buildWhereClause and the header treat the
     * all-ones id the same way for client and category. For the project filter, only the empty
     * string is skipped.
     */
    String clientNr ="";
    String projectNr ="";
    String todoCategoryNr ="";


    /**
     * The field is static, so one range mode is shared by every instance of this list and survives
     * the activity being recreated in the same process. ALL leaves out the date condition in
     * buildWhereClause, and each other mode decides how buildWhereClause snaps fromDate and
     * tillDate.
     */
    static private XTFuncs.XTDateRangeMode dateRangeMode = XTFuncs.XTDateRangeMode.ALL;
    /**
     * orderByClause maps this value to an ORDER BY column. onPause saves it as an ordinal, and
     * onResume reads it back through values(), so reordering XTTodoSortOrder changes which order a
     * saved value restores.
     */
    static private XTFuncs.XTTodoSortOrder sortOrder = XTFuncs.XTTodoSortOrder.Date_created;
    /**
     * These are the inclusive ends of the creation-date range. buildWhereClause clears their time
     * and snaps them to the range mode, the prev and next buttons shift them, and the date pickers
     * replace them with new objects.
     */
    static private Calendar fromDate = new GregorianCalendar(), tillDate = new GregorianCalendar();

    /**
     * buildWhereClause switches on this field's ordinal: 1 means open, 2 in progress, 3 overdue, 4
     * done, and any other value means all. The same ordinal is stored in preferences and the
     * bundle, so the enum's order must stay in step with that switch and with the dialog's string
     * array.
     */
    XTFuncs.XTFilterTaskState taskStateFilter = XTFuncs.XTFilterTaskState.Open;

    /**
     * This prefix goes before the keys of this list's saved filter state and the opensearchfield
     * flag. Report and CSV settings are read without it.
     */
    String prefKeyPrefix = "todolist_";

    /**
     * The field is static and is set in loadFromIntent. onResume, onPause, the exports and the
     * start actions read it, so loadFromIntent has to run first; onCreate makes sure of that.
     */
    private static SharedPreferences prefs;
    /**
     * These seed the DatePickerDialogs that onCreateDialog builds. They are set from fromDate or
     * tillDate just before a date dialog is shown, and the month is 0-based, as Calendar.MONTH and
     * DatePickerDialog both expect.
     */
    static private int pickerYear = 2011, pickerMonth=1, pickerDay=1;
    /**
     * This is a static reference to the header label that shows the number of matching tasks.
     * updateFilterViews writes to it after its count query.
     */
    private static TextView headerSubtitleView =null;
    /**
     * This holds the search text from an ACTION_SEARCH intent. loadFromIntent puts it into the
     * search field and uses it for the first query.
     */
    String initialQuery ="";
    /**
     * Its text is the search filter for the list, the header count, the PDF and the CSV export. It
     * is assigned in loadFromIntent, so updateFilterViews and reloadCursor need loadFromIntent to
     * have run.
     */
    EditText searchField = null;
    /**
     * The adapter behind the list. reloadCursor hands it each new cursor, and the Enter key reads
     * its first row.
     */
    AlternatingRowAdapter listAdapter = null;
    /**
     * This is set by row clicks, the Enter key, the start button and the context menu. The delete
     * dialog reads it only when Yes is pressed, so the value at that moment is the task that gets
     * deleted.
     */
    String selectedTodoNr = "";
    /**
     * An empty string means the import succeeded. ImportCsvTask's constructor clears it,
     * importFromCSV overwrites it on each failure so the last error wins, and onPostExecute shows
     * it.
     */
    String importError = "";

    /**
     * The HTML export, the CSV import and the CSV export share this field; each stores its own
     * dialog here and dismisses it when done.
     */
    ProgressDialog progressDialog = null;

    /**
     * This is the category dialog's cursor. It is kept from the moment the dialog is built until a
     * pick or a cancel closes it.
     */
    private static Cursor categoryCursor;

    /**
     * These are ids for showDialog and onCreateDialog. The date pickers, the list dialogs and the
     * file picker all share the same id space, so every id must differ from the others.
     */
    static final int DATE_DIALOG_DATE_FROM = 3;
    static final int DATE_DIALOG_DATE_TO = 4;

    static final int DIALOG_DATERANGE = 0;
    static final int DIALOG_FILTER_TASKSTATE = 1;
    static final int DIALOG_CATEGORY = 5;
    static final int DIALOG_PICKFILE = 900;

    /**
     * These are request codes for the client and project pickers, handled in onActivityResult. The
     * preferences screen is started with 6, which has no case there; its changes are read in
     * onResume instead.
     */
    private static final int REQUEST_FILTER_PROJECT = 1;
    private static final int REQUEST_FILTER_CLIENT = 2;
    // ----------------------------
    // search function
    // ----------------------------
    String searchText;

    /**
     * onResume refreshes this from the useclients preference. When it is false, the client filter
     * row and its menu toggle are hidden whatever showClientFilter says.
     */
    boolean useClients = true;
    /**
     * These flags are switched from the options menu, saved in onPause and onSaveInstanceState,
     * and decide which filter rows updateFilterViews shows.
     */
    boolean showClientFilter = true;
    boolean showProjectFilter = true;
    boolean showCategoryFilter = true;
    boolean showStatusFilter = true;

    /**
     * Created in onCreate. The export, import and file-picker paths all ask it for the storage
     * permission before they touch files.
     */
    PermissionHelper permissionHelper = null;

    /**
     * Redraws the filter header from the current fields: each filter label with its click
     * listener, the visibility of rows and of the clear and pick icons, the task count and the
     * date-range label. Its count query calls buildWhereClause, which snaps fromDate and tillDate,
     * so the range label built afterwards shows the snapped dates. reloadCursor calls this method
     * before it queries.
     */
    private void updateFilterViews() {
        // The delayed transition animates the header views that change below, such as labels,
        // icons and rows appearing or disappearing. It is used only when the material API is
        // available.
        if (MyApplication.supportsMaterialApi) {
            TransitionManager.beginDelayedTransition((RelativeLayout) findViewById(R.id.paHeader));
        }
        //get monthname
        DateFormat monthnameFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

        //get Filter
        TextView tvClient = (TextView) findViewById(R.id.lbFilterClient);
        // The filter helpers return HTML, such as a bold caption followed by the value.
        // Html.fromHtml turns it into styled text for the label.
        tvClient.setText(Html.fromHtml(XTFuncs.XTReportDisplayFilterClient(this, clientNr)));
        tvClient.setOnClickListener(new ClientPickClickListener());

        TextView tvProject = (TextView) findViewById(R.id.lbFilterProject);
        tvProject.setText(Html.fromHtml(XTFuncs.XTReportDisplayFilterProject(this, projectNr)));
        tvProject.setOnClickListener(new ProjectPickClickListener());

        TextView tvCategory = (TextView) findViewById(R.id.lbFilterCategory);
        String mtodo_category_nr = todoCategoryNr;
        // An empty category or the all-ones id shows the caption followed by the "all" text in
        // angle brackets. Any other id shows the category name looked up from the id.
        if ((mtodo_category_nr.equals("11111111-1111-1111-1111-111111111111")) || (mtodo_category_nr.equals("")))
        tvCategory.setText(Html.fromHtml(new StringBuilder("<b>").append(this.getString(R.string.txtTodoCategory)).append(":</b> ").append("<").append(" ").append(getString(R.string.txtFilterAll)).append(" ").append(">").toString()));
        else {
        tvCategory.setText(Html.fromHtml(new StringBuilder("<b>").append(this.getString(R.string.txtTodoCategory)).append(":</b> ").append(XTFuncs.XTGetTodoCategoryname(todoCategoryNr)).toString()));
        }
        tvCategory.setOnClickListener(new CategoryClickListener());

        TextView tvTaskstate = (TextView) findViewById(R.id.lbFilterTaskstate);
        // The state label shows the task-state filter's display name after a bold caption.
        tvTaskstate.setText(Html.fromHtml(new StringBuilder("<b>").append(this.getString(R.string.txtState)).append(":</b> ").append(taskStateFilter.getName(this)).append(" ").toString()));
        tvTaskstate.setOnClickListener(new TaskStateClickListener());

        // The whole task-state row opens the state dialog, not only its label.
        findViewById(R.id.paFilterTaskstate_ref).setOnClickListener(new TaskStateClickListener());

        // Show/hide controls
        findViewById(R.id.paFilterClient_ref).setVisibility((!useClients || (!showClientFilter && clientNr.equals("")))? View.GONE : View.VISIBLE);
        // The client row hides when clients are off, or when its filter is switched off and no
        // client is chosen. The project row hides only when its filter is off and no project is
        // chosen, so a chosen project stays visible. The category and state rows follow their menu
        // flags alone.
        findViewById(R.id.paFilterProject_ref).setVisibility((!showProjectFilter && projectNr.equals(""))? View.GONE : View.VISIBLE);
        findViewById(R.id.paFilterTodoCategory_ref).setVisibility((!showCategoryFilter)? View.GONE : View.VISIBLE);
        findViewById(R.id.paFilterTaskstate_ref).setVisibility((!showStatusFilter)? View.GONE : View.VISIBLE);

        // x and Pick button
        findViewById(R.id.ivFilterTaskstateClear).setVisibility((taskStateFilter==XTFuncs.XTFilterTaskState.Open)? View.GONE : View.VISIBLE);
        // Exactly one state icon shows. The default Open shows the pick icon, and any other filter
        // shows the clear icon, whose handler resets the filter to Open.
        findViewById(R.id.ivFilterTaskstatePick).setVisibility((taskStateFilter==XTFuncs.XTFilterTaskState.Open)? View.VISIBLE : View.GONE);

        // Clear shows only for a real category. An empty category or the all-ones id counts as no
        // filter and shows the pick icon instead.
        findViewById(R.id.ivFilterCategoryClear).setVisibility((todoCategoryNr.equals("") || todoCategoryNr.equals("11111111-1111-1111-1111-111111111111"))? View.GONE : View.VISIBLE);
        findViewById(R.id.ivFilterCategoryPick).setVisibility((todoCategoryNr.equals("") || todoCategoryNr.equals("11111111-1111-1111-1111-111111111111"))? View.VISIBLE : View.GONE);

        // The clear icon hides for an empty client or the all-ones id, and the pick icon shows
        // only for an empty client. The project icons below follow the same rule.
        findViewById(R.id.ivFilterClientClear).setVisibility((clientNr.equals("") || clientNr.equals("11111111-1111-1111-1111-111111111111"))? View.GONE : View.VISIBLE);
        findViewById(R.id.ivFilterClientPick).setVisibility((clientNr.equals(""))? View.VISIBLE : View.GONE);

        findViewById(R.id.ivFilterProjectClear).setVisibility((projectNr.equals("") || projectNr.equals("11111111-1111-1111-1111-111111111111"))? View.GONE : View.VISIBLE);
        findViewById(R.id.ivFilterProjectPick).setVisibility((projectNr.equals(""))? View.VISIBLE : View.GONE);

        // The count uses the same joins, base conditions and where clause as buildFilterSQL, so
        // the header number matches the rows listed. If the query throws, the exception is ignored
        // and the label keeps its previous text.
        try {
            int todos = SqlHelper.OpenSqlGetFieldValue("SELECT count(*) as anzahl " +
                    " from todo " +
                    " inner join clients on projects.client_nr = clients.client_nr " +
                    " inner join projects on projects.project_nr = todo.project_nr " +
                    " inner join projects as pp on projects.parent_project_nr = pp.project_nr " +
                    " inner join todocategory on todo.todocategory_nr = todocategory.todocategory_nr " +
                    " where todo.storniert is null and projects.archived is null and projects.storniert is null and clients.storniert is null " +
                    buildWhereClause(searchField.getText().toString()), 0);

            // The count is formatted with the default locale.
            headerSubtitleView.setText(String.format(Locale.getDefault(), "%d", todos));
        }
        catch (Exception e) {
            // ignore
        }

        // Refreshes the action bar, since the filter state shown there may have changed.
        MyApplication.refreshActionbar(this);

        TextView timespan =  ((TextView) findViewById(R.id.lbDateRange));
        timespan.setOnClickListener(new DateRangeClickListener());

        // set monthview only for special view modes
        String daterange = String.format("%s", XTFuncs.XTGetDaterangeString(fromDate, tillDate));

        // ALL replaces the span with the "all" text and falls through to DAY's break. DAY keeps
        // the plain span. WEEK puts the week number and year in front, for example the week
        // caption, then " 12 / " and the year, with the span on a second line. MONTH puts the
        // month name and year in front, and YEAR puts the year. DATEFROM_DATETILL has no case and
        // keeps the span.
        switch (dateRangeMode) {
            case ALL:
                daterange = this.getString(R.string.txtFilterAll);
            case DAY:
                // do nothing
                break;
            case WEEK:
                daterange = this.getString(R.string.txtCalendarWeek) + String.format(Locale.getDefault(), " %d / %d \n%s", fromDate.get(Calendar.WEEK_OF_YEAR), fromDate.get(Calendar.YEAR), daterange);
                break;
            case MONTH:
                daterange = monthnameFormat.format(fromDate.getTime()) + " " + "\n" + daterange;
                break;
            case YEAR:
                daterange = this.getString(R.string.txtYear) + String.format(Locale.getDefault(), " %d \n%s", fromDate.get(Calendar.YEAR ), daterange);
                break;
        }
        timespan.setText(daterange);
        findViewById(R.id.lbDateRange).setVisibility(View.VISIBLE);
        // Once the header is drawn, the range label is shown and the progress bar hidden.
        findViewById(R.id.ProgressBar).setVisibility(View.GONE);
    }

    /**
     * Sets up the whole screen from an intent. It reads extras that can preset the project, client
     * and date range, fills the remaining filters from preferences, wires up the list, buttons and
     * search field, and then builds the first cursor and the adapter. onCreate and onNewIntent
     * both call it, and onNewIntent calls setIntent first, so the getIntent() below returns the
     * same intent as the parameter.
     */
    private void loadFromIntent(Intent intent) {

        MyApplication.manageActionbar(this);

        // Registering the list lets a long press on a row open onCreateContextMenu.
        registerForContextMenu(getListView());

        // prefs must be assigned before any preference read below and before updateFilterViews
        // runs.
        prefs = PreferencesEdit.getXTPreferences(this);

        // The project is reset so that an intent without project_nr falls back to the saved
        // project further down. clientNr is not reset, so a client from an earlier intent stays.
        projectNr = "";

        // get parameter if any
        Bundle b = getIntent().getExtras();
        // Each id extra is taken only when it is present, non-null and non-empty. An empty extra
        // therefore never clears a filter that was already set.
        if (b != null) {
            if (b.containsKey("project_nr")) {
                if (b.getString("project_nr") != null) {
                    if (!Objects.equals(b.getString("project_nr"), ""))
                        projectNr = b.getString("project_nr");
                }
            }
            // get parameter if any
            if (b.containsKey("client_nr")) {
                if (b.getString("client_nr") != null) {
                    if (!Objects.equals(b.getString("client_nr"), ""))
                        clientNr = b.getString("client_nr");
                }
            }
            // get parameter if any
            if (b.containsKey("fromdate")) {
                // The range extras are milliseconds. While the intent carries fromdate, onResume
                // keeps this range instead of loading the saved one.
                fromDate.setTimeInMillis(b.getLong("fromdate"));
            }
            // get parameter if any
            if (b.containsKey("tilldate")) {
                tillDate.setTimeInMillis(b.getLong("tilldate"));
            }

            if (b.containsKey("daterangemode")) {
                // valueOf needs the exact constant name and throws IllegalArgumentException for
                // any other string.
                dateRangeMode = XTFuncs.XTDateRangeMode.valueOf(b.getString("daterangemode"));
            }
        }

        // A search launched through SearchManager brings its text as the QUERY extra, which
        // becomes the initial search text.
        if (android.content.Intent.ACTION_SEARCH.equals(intent.getAction())) {
            initialQuery = intent.getStringExtra(SearchManager.QUERY);
        }


        // ----------------------------
        // show head data:
        // ----------------------------

        headerSubtitleView = ((TextView) findViewById(R.id.lbHeaderSub));
        ProgressBar progressBar =  ((ProgressBar) findViewById(R.id.ProgressBar));

        // Math.max keeps a negative stored value at index 0. A stored value past the end of the
        // enum still throws ArrayIndexOutOfBoundsException.
        taskStateFilter = XTFuncs.XTFilterTaskState.values()[Math.max(0, prefs.getInt(prefKeyPrefix + "filtertaskstate", taskStateFilter.ordinal()))];
        sortOrder = XTFuncs.XTTodoSortOrder.values()[Math.max(0, prefs.getInt(prefKeyPrefix + "sortorder", sortOrder.ordinal()))];

        // Values from the intent take precedence; the saved values fill in only the ids that are
        // still empty.
        if (clientNr.equals("")) {
            clientNr = prefs.getString(prefKeyPrefix + "client_nr", "");
        }

        if (projectNr.equals("")) {
            projectNr = prefs.getString(prefKeyPrefix + "project_nr", "");
        }

        if (todoCategoryNr.equals("")) {
            todoCategoryNr = prefs.getString(prefKeyPrefix + "todocategory_nr", "");
        }

        ListView lv = (ListView) findViewById(android.R.id.list);
        // A tap converts the row's id into a task number. An empty result opens nothing; otherwise
        // the task view opens.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedTodoNr = XTFuncs.XTGetTodoNrFromId(parent.getItemIdAtPosition(position));
                if (!selectedTodoNr.equals("")) {
                    XTFuncs.XTShowFormTodoView(view, selectedTodoNr);
                }
            }
        });

        // The new-task form gets the current project and the current search text as presets.
        findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XTFuncs.XTShowFormTodoAdd(view, projectNr, searchField.getText().toString());
            }
        });

        // Printing makes a PDF when PDF reporting is enabled and HTML otherwise. Both exports
        // check the storage permission first.
        findViewById(R.id.btnPrint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyApplication.isPdfReportingEnabled) {
                    exportPDFwithprogress();
                } else {
                    exportHTMLwithprogress();
                }
            }
        });

        // The field must be assigned before updateFilterViews runs below, because that method
        // reads its text.
        searchField =   ((EditText) findViewById(R.id.edSearch));
        searchField.setText(initialQuery);

        // Enter opens the first row of the current list on key-up. It is consumed on both key-down
        // and key-up, so the field never gets it. Every other key reloads the list and returns
        // false, so the field still handles it.
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean b = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Perform action on key press
                    if (event.getAction()==KeyEvent.ACTION_UP) {
                        selectedTodoNr = XTFuncs.XTGetTodoNrFromId(listAdapter.getItemId(0));
                        if (!selectedTodoNr.equals("")) {
                            XTFuncs.XTShowFormTodoView(view, selectedTodoNr);
                        }
                    }
                    b = true;
                } else {
                    // reload cursor
                    reloadCursor();
                }
                return b;
            }
        });

        // After every text change, including setText calls from onClickClearSearch and the toolbar
        // search view, the list is requeried with the new text.
        searchField.addTextChangedListener( new TextWatcher() {
            @Override
            public void afterTextChanged( final Editable s )
            {
                reloadCursor();
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int before, int after )
            {
            }
        } );


        // The first query uses the intent's search text, which the field was just set to.
        String selectionSQLString = initialQuery;

        // show filters or not
        updateFilterViews();

        //  cursor stuff
        if (cursor != null) {
            // A cursor from an earlier call, as after onNewIntent, is released before the new one.
            // Managed cursors are deactivated and requeried with the activity's lifecycle.
            stopManagingCursor(cursor);
            cursor.close();
        }

        // No bind arguments are passed, because every value is already written into the SQL text
        // by buildWhereClause.
        cursor = SqlHelper.database.rawQuery(buildFilterSQL(selectionSQLString), new String[]{});
        startManagingCursor(cursor);

        String[] from = new String[] {"subject", "donedate", "minutesneeded", "minutesestimated", "projectname", "taskstate", "color", "priority", "taskstate", "tobedonetill", "timeaccount"};

        int[] to = new int[] {R.id.todo_entry,R.id.checkbox_entry, R.id.minutesneeded_entry,R.id.minutesestimated_entry, R.id.projectname_entry, R.id.paMinutesNeeded_entry, R.id.category_entry, R.id.priority_entry, R.id.taskstate_entry, R.id.due_entry, R.id.btnStart_entry};

        listAdapter =  new AlternatingRowAdapter(this, R.layout.todolist_row, cursor, from, to);
        listAdapter.setViewBinder(new TodoListViewBinder(this));
        setListAdapter(listAdapter);
    }

    /**
     * Handler for the start button inside a row. The button's parent is the row view and the row's
     * parent is the ListView, so the row's position leads to the task id. Adding a layout level
     * between the button and the ListView breaks the cast on the second getParent.
     */
    public void MyOnClickStartButton(View v) {

        View par = (View) v.getParent();
        ListView lv = (ListView) par.getParent();
        int position = lv.getPositionForView(par);
        selectedTodoNr  = XTFuncs.XTGetTodoNrFromId(lv.getItemIdAtPosition(position));
        if (!selectedTodoNr.equals("")) {
            // inform about start
            XTFuncs.XTShowToast(getBaseContext(), this.getString(R.string.txtTaskStarted)+": "+XTFuncs.XTGetTodoSubjectFull(selectedTodoNr, true, true), XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_LONG);
            //create timestamp and set global time account
            XTFuncs.XTProjectStart(prefs, "",  selectedTodoNr);
            // After the task has been started through XTProjectStart, the list closes itself. When
            // no task number was found, nothing happens and the list stays open.
            finish();
        }
    }

    /**
     * Clearing the text already fires the TextWatcher's reload; the explicit reloadCursor then
     * runs one more time.
     */
    public void onClickClearSearch(View v) {
        searchField.setText("");
        reloadCursor();
    }

    /**
     * Cases that return leave at once. Only the category and status toggles break out of the
     * switch, reaching the reloadCursor at the end and returning false. Switching off a filter
     * display also clears that filter, so a hidden filter never narrows the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.opt_todo_export_pdf:
                exportPDFwithprogress();
                return true;
            case R.id.opt_todo_export_html:
                exportHTMLwithprogress();
                return true;
            case R.id.opt_todo_export_csv:
                // check if external storage is available for writing
                if (permissionHelper.checkAndRequestPermissionStorage(this)) {
                    if (XTFuncs.isExternalStorageAvailMessage(this)) {
                        // then export
                        new ExportCsvTask().execute();
                    }
                }
                return true;
            case R.id.opt_todo_import_csv:
                // the file selector's dismiss starts the import
                if (permissionHelper.checkAndRequestPermissionStorage(this)) {
                    showDialog(DIALOG_PICKFILE);
                }
                return true;

            case R.id.opt_todo_filter_client:
                // setChecked(!isChecked()) flips the check mark, and the new state becomes the
                // show flag. A hidden client filter also drops the chosen client. The project
                // toggle below follows the same pattern.
                item.setChecked(!item.isChecked());
                showClientFilter = item.isChecked();
                if (!showClientFilter) clientNr = "";

                reloadCursor();
                return false;

            case R.id.opt_todo_filter_project:
                item.setChecked(!item.isChecked());
                showProjectFilter = item.isChecked();
                if (!showProjectFilter) projectNr = "";
                reloadCursor();
                return false;

            case R.id.opt_todo_filter_category:
                // The category is cleared before the toggle, so both hiding and showing the row
                // start with no category filter.
                todoCategoryNr = "";
                item.setChecked(!item.isChecked());
                showCategoryFilter = item.isChecked();
                break;

            case R.id.opt_todo_filter_status:
                // The status filter becomes All, so while the status row is hidden the list is not
                // narrowed by task state.
                taskStateFilter = XTFuncs.XTFilterTaskState.All;
                item.setChecked(!item.isChecked());
                showStatusFilter = item.isChecked();
                break;

            case R.id.opt_todo_preferences:
                // need to bring up project preference dialog
                startActivityForResult(new Intent(this, PreferencesEditTodoList.class), 6);
                return true;

            case android.R.id.home:
                // finish form
                finish();
                return true;

            case R.id.opt_todo_new:
                // The menu's new-task entry presets only the project; unlike the button, it passes
                // an empty subject.
                XTFuncs.XTShowFormTodoAdd(getListView(), projectNr, "");
                return true;

            // Each sort entry sets sortOrder and requeries. onPrepareOptionsMenu checks the
            // matching item the next time the menu opens.
            case R.id.opt_todo_sort_alphabet:
                sortOrder = XTFuncs.XTTodoSortOrder.Alphabet;
                reloadCursor();
                return true;

            case R.id.opt_todo_sort_category:
                sortOrder = XTFuncs.XTTodoSortOrder.Category;
                reloadCursor();
                return true;

            case R.id.opt_todo_sort_priority:
                sortOrder = XTFuncs.XTTodoSortOrder.Priority;
                reloadCursor();
                return true;

            case R.id.opt_todo_sort_taskstate:
                sortOrder = XTFuncs.XTTodoSortOrder.Taskstate;
                reloadCursor();
                return true;

            case R.id.opt_todo_sort_due:
                sortOrder = XTFuncs.XTTodoSortOrder.Due;
                reloadCursor();
                return true;

            case R.id.opt_todo_sort_lastchange:
                sortOrder = XTFuncs.XTTodoSortOrder.LastChange;
                reloadCursor();
                return true;

            case R.id.opt_todo_sort_created:
                sortOrder = XTFuncs.XTTodoSortOrder.Date_created;
                reloadCursor();
                return true;

            // Both ends are set to now. buildWhereClause then moves fromDate back to the first day
            // of this week and sets tillDate six days later.
            case R.id.opt_todo_thisweek:
                Calendar cal = new GregorianCalendar();
                fromDate.setTime(cal.getTime());
                tillDate.setTime(cal.getTime());
                //set mode
                dateRangeMode = XTFuncs.XTDateRangeMode.WEEK;
                reloadCursor();
                return true;

            // For DAY, buildWhereClause copies fromDate into tillDate, so the range becomes the
            // single day of fromDate.
            case R.id.opt_todo_daterange_day:
                dateRangeMode = XTFuncs.XTDateRangeMode.DAY;
                reloadCursor();
                return true;

            case R.id.opt_todo_daterange_week:
                dateRangeMode = XTFuncs.XTDateRangeMode.WEEK;
                reloadCursor();
                return true;

            case R.id.opt_todo_daterange_month:
                dateRangeMode = XTFuncs.XTDateRangeMode.MONTH;
                reloadCursor();
                return true;

            case R.id.opt_todo_daterange_year:
                dateRangeMode = XTFuncs.XTDateRangeMode.YEAR;
                reloadCursor();
                return true;

            // The range is not applied here. The from picker's listener opens the till picker, and
            // only the till listener reloads the list; before that, the mode is already
            // DATEFROM_DATETILL with the old dates.
            case R.id.opt_todo_daterange_fromto:
                dateRangeMode = XTFuncs.XTDateRangeMode.DATEFROM_DATETILL;
                pickerYear = fromDate.get(Calendar.YEAR);
                pickerMonth = fromDate.get(Calendar.MONTH);
                pickerDay = fromDate.get(Calendar.DAY_OF_MONTH);
                showDialog(FormTodoList.DATE_DIALOG_DATE_FROM);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


        // Reached only from the category and status toggles, which break out of the switch.
        reloadCursor();

        return false;
    }

    private String orderByClause() {
        String orderby = "";
        switch (sortOrder) {
            case Alphabet:
                orderby = " todo.subject ";
                break;
            case Due:
                orderby = " todo.tobedonetill ";
                break;
            case LastChange:
                orderby = " todo.lastchange desc";
                break;
            case Date_created:
                orderby = " todo.date_created desc";
                break;
            case Priority:
                orderby = " todo.priority";
                break;
            case Category:
                orderby = " todocategory.categoryname ";
                break;
            case Taskstate:
                orderby = " todo.taskstate";
                break;
        }

        return orderby;
    }

    /**
     * Returns the extra conditions, each starting with " and ", which the SQL builders append
     * after their base where clause. As a side effect it normalizes the static fromDate and
     * tillDate: it clears their time, snaps them to the range mode and swaps them if they are
     * reversed. Every caller sees the snapped range afterwards, including the header label and the
     * prev and next buttons.
     */
    private String buildWhereClause(String filter) {
        // construct where clause
        Calendar tillDate2 = new GregorianCalendar();

        // The result is assigned back, because XTDateClearTime returns a calendar rather than only
        // changing the one passed in.
        fromDate= XTFuncs.XTDateClearTime(fromDate);
        tillDate = XTFuncs.XTDateClearTime(tillDate);

        switch (dateRangeMode) {
            case DAY:
                tillDate.setTime(fromDate.getTime());
                break;

            case WEEK:
                // The first day of the week comes from the calendar's locale. If that is Monday, a
                // Thursday fromDate moves back three days to Monday, and tillDate becomes the
                // Sunday six days later.
                fromDate.set(Calendar.DAY_OF_WEEK, fromDate.getFirstDayOfWeek());
                // must append one day
                tillDate.setTime(fromDate.getTime());
                tillDate.add(Calendar.DATE,6);
                break;

            case MONTH:
                // fill month first
                fromDate.set(Calendar.DAY_OF_MONTH, 1);
                tillDate.set(Calendar.MONTH, fromDate.get(Calendar.MONTH));
                tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
                tillDate.set(Calendar.DAY_OF_MONTH, fromDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;

            case YEAR:
                // fill year
                fromDate.set(Calendar.DAY_OF_YEAR, 1);
                tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
                tillDate.set(Calendar.DAY_OF_YEAR, fromDate.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
        }

        // check for valid from/till
        if (fromDate.after(tillDate)) {
            tillDate2.setTimeInMillis(fromDate.getTimeInMillis());
            fromDate.setTimeInMillis(tillDate.getTimeInMillis());
            tillDate.setTimeInMillis(tillDate2.getTimeInMillis());
        }

        // setup tillDate to be the next day (exclusive!)
        tillDate2.setTime(tillDate.getTime());
        tillDate2.add(Calendar.DATE,1);

        // create filter clause
        String whereclause = "";
        // A null filter is treated like an empty one and adds no text condition.
        if (filter == null) filter = "";

        // Single and double quotes are removed because the text is placed inside a double-quoted
        // LIKE pattern, where a quote would end the literal.
        filter = filter.replaceAll("'", "");
        filter = filter.replaceAll("\"", "");

        if (!filter.equals("")) {

            String todonumberfilterstring = "";
            try {
                int tnr = NumberFormat.getNumberInstance().parse(filter).intValue();
                if (tnr > 0) {
                    todonumberfilterstring  = " or (todo.todonumber = " + String.valueOf(tnr) + ")";
                }
            } catch (ParseException ex) {
                //expecting a filter criteria
                todonumberfilterstring  = "";

            }

            // filter on name
            whereclause = " and (todo.subject like \"%" + filter + "%\" or ";
            whereclause = whereclause + "todo.comment like \"%" + filter  + "%\"" + todonumberfilterstring + ")";
        }

        // The project filter also matches tasks of its subprojects, whose parent_project_nr is the
        // chosen project.
        if ((projectNr!=null) && !projectNr.equals("")) {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
            // The value is quoted once and used twice.
            String quotedProjectNr = DatabaseUtils.sqlEscapeString(projectNr);
            whereclause += " and (todo.project_nr = " + quotedProjectNr + " or projects.parent_project_nr = " + quotedProjectNr + ")";
        }

        // Empty and all-ones client ids add no condition. The category filter below follows the
        // same rule.
        if ((clientNr!=null) && !clientNr.equals("") && !clientNr.equals("11111111-1111-1111-1111-111111111111")) {
            whereclause += " and (projects.client_nr = " + DatabaseUtils.sqlEscapeString(clientNr) + ")";
        }

        if ((todoCategoryNr!=null) && !todoCategoryNr.equals("") && !todoCategoryNr.equals("11111111-1111-1111-1111-111111111111")) {
            whereclause += " and (todo.todocategory_nr = " + DatabaseUtils.sqlEscapeString(todoCategoryNr) + ")";
        }

        // build daterange filter
        if (!dateRangeMode.equals(XTFuncs.XTDateRangeMode.ALL)) {
            // The creation date is stored in milliseconds. The range is inclusive at fromDate's
            // midnight and exclusive at tillDate2.
            whereclause = whereclause + " and ((todo.date_created >= " + String.valueOf(fromDate.getTimeInMillis()) + ")"
                    + " and (todo.date_created < " + String.valueOf(tillDate2.getTimeInMillis()) + "))";
        }

        // build taskstatefilter
        switch (taskStateFilter.ordinal()) {
            // Each case follows an XTFilterTaskState ordinal. Open here means no done date,
            // whatever the stored taskstate.
            case 1:
                // open tasks
                whereclause += " and (todo.donedate is null) ";
                break;
            case 2:
                // tasks in progress
                whereclause += String.format(Locale.US," and (todo.donedate is null) and (todo.taskstate = %d) ", XTFuncs.XTTaskState.InProgress.getValue());
                break;
            // The due date is compared with the current time at query time, so the overdue set
            // grows as time passes even when no filter changes.
            case 3:
                // open tasks past their due date
                whereclause += " and (todo.donedate is null) and (todo.tobedonetill <= " + String.valueOf(Calendar.getInstance().getTimeInMillis()) + ")";
                break;
            case 4:
                // done tasks
                whereclause += " and (todo.donedate is not null) ";
                break;
            default:
                // all: do nothing
                break;
        }

        // These two conditions are always added. They remove tasks of the all-ones project and
        // tasks of clients that are not active.
        whereclause += " and (todo.project_nr <> \"11111111-1111-1111-1111-111111111111\")";
        whereclause += " and (clients.active = 1) ";

        return whereclause;
    }

    /**
     * This is the list's current cursor. loadFromIntent and reloadCursor replace it, and the PDF
     * export uses its own local cursor instead.
     */
    Cursor cursor = null;

    /**
     * The central refresh after a filter change. It redraws the header first, which also snaps the
     * dates, then queries with the search field's text and hands the result to the adapter. It
     * needs loadFromIntent to have set searchField and listAdapter.
     */
    final void reloadCursor() {
        // show filters or not
        updateFilterViews();
        //  cursor stuff
        if (cursor != null)
            stopManagingCursor(cursor);

        cursor = SqlHelper.database.rawQuery(buildFilterSQL(searchField.getText().toString()), new String[]{});
        startManagingCursor(cursor);

        // changeCursor swaps the adapter's data in place, so the list keeps its adapter and view
        // binder.
        listAdapter.changeCursor(cursor);
    }

    /**
     * Writes the current filtered list as a PDF table to the xperttimer folder on external storage
     * and returns the file's absolute path. Report preferences decide which optional columns
     * appear. The header, the cells and the footer must add cells in the same column order,
     * because PdfPTable fills cells by position.
     */
    public String XTExportToPDF(String filename, String disclaimer) throws DocumentException, IOException {

        // These preference keys are shared with the report settings; most columns default to
        // shown, while the state comment and the planned from and till dates default to hidden.
        boolean showClient =            prefs.getBoolean("showclient", true);
        boolean showProject =           prefs.getBoolean("showproject", true);
        boolean showTodonumber =        prefs.getBoolean("showtodonumber", true);
        boolean showProgress =          prefs.getBoolean("showprogress", true);
        boolean showCategory =          prefs.getBoolean("showtodocategory", true);
        boolean showState =             prefs.getBoolean("showtodostate", true);
        boolean showPriority =          prefs.getBoolean("showpriority", true);
        boolean showTaskstateComment =  prefs.getBoolean("showtaskstatecomment", false);
        boolean showDateCreated =       prefs.getBoolean("showdatecreated", true);
        boolean showDonedate =          prefs.getBoolean("showdonedate", true);
        boolean showTobedonefrom =      prefs.getBoolean("showtobedonefrom", false);
        boolean showTobedonetill =      prefs.getBoolean("showtobedonetill", false);

        boolean showTotaltime =         prefs.getBoolean("showtotaltime", true);
        boolean showEstimated =         prefs.getBoolean("showestimated", true);
        String title =              prefs.getString("titlereporttodolist", this.getString(R.string.txtTasks));

        Calendar fromDate2 = new GregorianCalendar();
        Calendar tillDate2 = new GregorianCalendar();
        Calendar createdDate = new GregorianCalendar();
        Calendar doneDate = new GregorianCalendar();

        // The SQL uses the full column set and the search field's current text, so the PDF holds
        // the same rows as the list, in the same order plus the extra sort keys.
        String sql = buildFilterSQLFull(searchField.getText().toString());

        // An empty name falls back to the localized tasks file name with a .pdf extension.
        if (filename.equals("")) {
            filename = this.getString(R.string.filenameTasks) + ".pdf";
        }

        // The folder is created when it is missing; an existing file with the same name is
        // overwritten.
        File path = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!path.exists()) {
            path.mkdirs();
        }

        File file = new File(path, filename);
        // PdfExporter.Initialize builds the Document from the report preferences.
        Document document = de.pelralia.xtdroid.utils.PdfExporter.Initialize(prefs, true);

        try {
            // location to save
            PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile()));

            // Create header
            XTFuncs.XTPDFCreateHeader(this, document, title, "" , clientNr, projectNr, true, XTFuncs.XTFilterMode.All, "");

            //report data
            Cursor cursor = SqlHelper.database.rawQuery(sql, new String[]{});

            // This local cursor hides the list's cursor field, which the export never touches.
            if (cursor != null) {
                cursor.moveToFirst();

                // With no rows, the document gets a single "no records" paragraph and no table.
                if (cursor.getCount() ==0) {
                    Paragraph p = new Paragraph(new Chunk(this.getString(R.string.txtNoRecordsFound), XTFuncs.defaultFont));
                    document.add(p);
                } else {

                    // subject column is always shown
                    int numTableColumns = 1;
                    // no need for client column then
                    if  ((clientNr.equals("")) && (projectNr.equals("")) && showClient ) {
                        // The client column appears only when neither a client nor a project
                        // filter is set and showClient is on. The same three-part test guards its
                        // header, its data cell and its footer cell, and all of them must stay in
                        // step or the cells shift into the wrong columns.
                        numTableColumns++;
                    }
                    // Each shown optional column adds one to the count. The count must equal the
                    // number of XTPDFTableAddColumn calls below, because the table's column count
                    // is fixed here.
                    if  (showProject ) {
                        numTableColumns++;
                    }

                    if(showTodonumber) {
                        numTableColumns++;
                    }
                    if(showCategory) {
                        numTableColumns++;
                    }
                    if(showState) {
                        numTableColumns++;
                    }
                    if(showPriority) {
                        numTableColumns++;
                    }
                    if(showProgress) {
                        numTableColumns++;
                    }

                    if(showTaskstateComment) {
                        numTableColumns++;
                    }
                    if(showDateCreated) {
                        numTableColumns++;
                    }
                    if(showDonedate) {
                        numTableColumns++;
                    }
                    if(showTobedonefrom) {
                        numTableColumns++;
                    }
                    if(showTobedonetill) {
                        numTableColumns++;
                    }
                    if(showEstimated) {
                        numTableColumns++;
                    }
                    if(showTotaltime) {
                        numTableColumns++;
                    }

                    Paragraph pTable = new Paragraph();
                    pTable.setFont(XTFuncs.columnDataFont);
                    // The table is created with exactly numTableColumns columns; every row below
                    // must supply that many cells.
                    PdfPTable table = new PdfPTable(numTableColumns);

                    table.getDefaultCell().setPadding(3);
                    table.getDefaultCell().setBorderWidth(1);
                    table.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.setWidthPercentage(100);

                    // weights for columns
                    float[] columnWeights = new float[numTableColumns];
                    // XTPDFTableAddColumn records each column's fixed width in columnWeights. The
                    // table goes into the paragraph now, and its real widths are set after the
                    // loop below.
                    pTable.add(table);

                    // colidx is the next free column slot. Each add returns the slot after the one
                    // it filled.
                    int colidx = 0;

                    if  ((clientNr.equals("")) && (projectNr.equals("")) && showClient ) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colClient), Element.ALIGN_LEFT, 62.760002f);
                    }
                    if  (showProject ) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colProject), Element.ALIGN_LEFT, 62.760002f);
                    }

                    if(showTodonumber) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colTodoNumber), Element.ALIGN_LEFT, 15.690001f);
                    }
                    // The subject slot is remembered and added with width 0, so it uses up none of
                    // the page width in the loop below and later receives what is left.
                    int subjectColidx = colidx;
                    colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,   subjectColidx, this.getString(R.string.colSubject), Element.ALIGN_LEFT, 0f);

                    // category only when set in preferences
                    if(showCategory) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colTodoCategory), Element.ALIGN_LEFT, 36.61f);
                    }

                    // state and priotity
                    if(showState) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colState), Element.ALIGN_LEFT, 36.61f);
                    }
                    if(showPriority) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colPriority), Element.ALIGN_LEFT, 31.380001f);
                    }
                    if(showProgress) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colProgress), Element.ALIGN_LEFT, 41.84f);
                    }

                    if(showTaskstateComment) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colTaskstateComment), Element.ALIGN_LEFT, 41.84f);
                    }
                    if(showDateCreated) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colDateCreated), Element.ALIGN_LEFT, 31.380001f);
                    }

                    if(showDonedate) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colDoneDate), Element.ALIGN_LEFT, 31.380001f);
                    }
                    if(showTobedonefrom) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colToBeDoneFrom), Element.ALIGN_LEFT, 31.380001f);
                    }
                    if(showTobedonetill) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colToBeDoneTill), Element.ALIGN_LEFT, 31.380001f);
                    }
                    if(showEstimated) {
                        colidx = XTFuncs.XTPDFTableAddColumn(table, columnWeights,  colidx, this.getString(R.string.colEstimated), Element.ALIGN_RIGHT, 41.84f);
                    }
                    if(showTotaltime) {
                        XTFuncs.XTPDFTableAddColumn(table, columnWeights, colidx, this.getString(R.string.colTotaltime), Element.ALIGN_RIGHT, 36.61f);
                    }

                    // adapt the size of the description column depending on real page width
                    float pageWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
                    // Each fixed width is subtracted from the usable width, and once that reaches
                    // zero or less, the remaining columns get width 0. For example, a usable width
                    // of 500 with client and project at 62.76 each, subject at 0 and total time at
                    // 36.61 leaves 337.87 for the subject. A negative rest still gives the subject
                    // 4.
                    for (int colindex=0;colindex<columnWeights.length;colindex++) {

                        if (pageWidth > 0) {
                            pageWidth -= columnWeights[colindex];
                        } else {
                            // no more size
                            columnWeights[colindex] = 0;
                        }
                    }

                    // subject column gets rest of page width
                    columnWeights[subjectColidx] = Math.max(4f, pageWidth);
                    // The widths are absolute points, and locking the width makes the table use
                    // them instead of a percentage.
                    table.setTotalWidth(columnWeights);
                    table.setLockedWidth(true);
                    // The first row, the column titles, repeats at the top of every page.
                    table.setHeaderRows(1);
                    // Only the header cells were added with the border; the data cells added from
                    // here on have none.
                    table.getDefaultCell().setBorderWidth(0);
                    // fill values
                    long totalminutesneeded = 0;
                    // The sum of minutesneeded over all rows becomes the grand total in the
                    // footer.
                    long minutesneeded = 0;
                    // The walk starts at the row moveToFirst selected above and ends when
                    // moveToNext passes the last row.
                    while (!cursor.isAfterLast()) {

                        // All four dates are read as milliseconds. A value of 0 is printed as a
                        // blank cell further down.
                        createdDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date_created")));
                        doneDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("donedate")));
                        fromDate2.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("tobedonefrom")));
                        tillDate2.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("tobedonetill")));

                        minutesneeded = cursor.getLong(cursor.getColumnIndex("minutesneeded"));
                        // minutesneeded is added to the running total whether or not its column is
                        // shown.
                        totalminutesneeded = totalminutesneeded + minutesneeded;

                        long minutesest = cursor.getLong(cursor.getColumnIndex("minutesestimated"));
                        long progress = cursor.getLong(cursor.getColumnIndex("progress"));
                        // The stored priority is used as an index into XTPriority.values(); a
                        // value outside that range throws and ends the export.
                        XTFuncs.XTPriority priority = XTFuncs.XTPriority.values()[cursor.getInt(cursor.getColumnIndex("priority"))];
                        XTFuncs.XTTaskState taskstate = XTFuncs.XTTaskState.fromInteger(cursor.getInt(cursor.getColumnIndex("taskstate")));
                        String taskstatecomment = cursor.getString(cursor.getColumnIndex("taskstatecomment"));
                        String category_name = cursor.getString(cursor.getColumnIndex("categoryname"));
                        long todonumber = cursor.getLong(cursor.getColumnIndex("todonumber"));
                        String todo_subject = cursor.getString(cursor.getColumnIndex("subject"));

                        String client_name = cursor.getString(cursor.getColumnIndex("clientname"));
                        String parentproject_name = cursor.getString(cursor.getColumnIndex("mainprojectname"));
                        String project_name = cursor.getString(cursor.getColumnIndex("projectname"));
                        // if project filter active:
                        if (!projectNr.equals("") ) parentproject_name = "";

                        // Under a project filter the parent name is blanked first, so the project
                        // cell shows only the project's own name.
                        String projectname_full = XTFuncs.XTBuildProjectname("", parentproject_name, project_name, "", 0L , "");

                        if  ((clientNr.equals("")) && (projectNr.equals("")) && showClient) {
                            if (client_name.equals(""))
                                client_name = " ";
                            XTFuncs.XTPDFTableAddColumnData(table, client_name);
                        }
                        if  (showProject) {
                            if (projectname_full.equals("")) {
                                projectname_full = " ";
                            }
                            XTFuncs.XTPDFTableAddColumnData(table, projectname_full);
                        }

                        if(showTodonumber) {
                            XTFuncs.XTPDFTableAddColumnData(table, String.format(Locale.getDefault(), "%d", todonumber));
                        }
                        if (todo_subject.equals("")) {
                            todo_subject = " ";
                        }
                        XTFuncs.XTPDFTableAddColumnData(table, todo_subject);

                        // fill category only if set in settings
                        if(showCategory) {
                            if (category_name.equals("")) {
                                category_name = " ";
                            }
                            XTFuncs.XTPDFTableAddColumnData(table, category_name);
                        }
                        if(showState)
                            XTFuncs.XTPDFTableAddColumnData(table, taskstate.getName(this));

                        if(showPriority)
                            XTFuncs.XTPDFTableAddColumnData(table, priority.getName(this));

                        if(showProgress) {
                            // Progress 0 prints a blank and any other value prints a percentage,
                            // for example "40%".
                            XTFuncs.XTPDFTableAddColumnData(table, (progress == 0 ? " " : String.format(Locale.getDefault(), "%d%%", progress)));
                        }

                        if(showTaskstateComment) {
                            if (taskstatecomment.equals("")) {
                                taskstatecomment = " ";
                            }
                            XTFuncs.XTPDFTableAddColumnData(table, taskstatecomment);
                        }
                        if(showDateCreated) {
                            // A creation date of 0 prints a blank; the done and planned dates
                            // below follow the same rule.
                            XTFuncs.XTPDFTableAddColumnData(table, (createdDate.getTimeInMillis() == 0 ? " " : XTFuncs.shortDateFormat.format(createdDate.getTimeInMillis())));
                        }
                        if(showDonedate) {
                            XTFuncs.XTPDFTableAddColumnData(table, (doneDate.getTimeInMillis() == 0 ? " " : XTFuncs.shortDateFormat.format(doneDate.getTimeInMillis())));
                        }

                        if(showTobedonefrom) {
                            XTFuncs.XTPDFTableAddColumnData(table, (fromDate2.getTimeInMillis() == 0 ? " " : XTFuncs.shortDateFormat.format(fromDate2.getTimeInMillis())));
                        }
                        if(showTobedonetill) {
                            XTFuncs.XTPDFTableAddColumnData(table, (tillDate2.getTimeInMillis() == 0 ? " " : XTFuncs.shortDateFormat.format(tillDate2.getTimeInMillis())));
                        }
                        if(showEstimated) {
                            // Estimated and needed minutes are written as text for a duration and
                            // right-aligned to match their header.
                            XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.XTMinutesToTimeStringTextual(this, minutesest, true), Element.ALIGN_RIGHT);
                        }
                        if(showTotaltime) {
                            XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.XTMinutesToTimeStringTextual(this, minutesneeded, true), Element.ALIGN_RIGHT);
                        }
                        // next cursor
                        cursor.moveToNext();
                    }
                    // cursor end

                    // add grandtotal
                    if (showClient) {
                        // no need for client column then
                        if (clientNr.equals("") && projectNr.equals("")) {
                            XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                        }
                    }
                    if (showProject) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showTodonumber) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }

                    if (showCategory) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showState) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showPriority) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showProgress) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showTaskstateComment) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showDateCreated) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showDonedate) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showTobedonefrom) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }
                    if (showTobedonetill) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }

                    if (showEstimated) {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }

                    if (showTotaltime) {
                        // The blank footer cells plus these two fill the row exactly. With k shown
                        // optional columns besides subject and total time, the footer has k
                        // blanks, the label and the total, which is k+2 cells for k+2 columns. The
                        // label therefore lands in the column just left of total time. Without
                        // total time, a single blank stands for the subject's cell.
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, this.getString(R.string.colGrandTotal), Element.ALIGN_RIGHT);
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, XTFuncs.XTMinutesToTimeStringTextual(this, totalminutesneeded, true), Element.ALIGN_RIGHT);
                    } else  {
                        XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ");
                    }


                    // Adding the paragraph writes the finished table, with its header, rows and
                    // footer, into the document.
                    document.add(pTable);

                }
                cursor.close();
            }
        } catch (DocumentException | IOException e) {
            e.getMessage();
            // The exception is thrown again so that PdfExporter's caller sees the failure.
            throw e;
        } finally {
            // The document is closed on success and on failure alike, which finishes writing the
            // file.
            document.close();
        }

        // The absolute path goes back to PdfExporter.
        return file.getAbsoluteFile().toString();
    }

    public String buildFilterSQL(String searchText )
    {
        // where clause
        String whereclause =  buildWhereClause(searchText);
        String order_by =  orderByClause();

        String sql = "SELECT todo._id, todo.subject, todo.todonumber, todo.taskstate, todo.taskstatecomment,"
                + " todo.minutesneeded, todo.minutesestimated, todo.donedate, todo.tobedonefrom, todo.tobedonetill, todo_nr, "
                + " clients.clientname, projects.client_nr, clients.clientid,"
                + " pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber,projects.projectname, projects.projectnumber, "
                + "  todocategory.color, todo.priority, projects.state, projects.timeaccount "
                + " from todo "
                + " inner join clients on projects.client_nr = clients.client_nr "
                + " inner join projects on todo.project_nr = projects.project_nr "
                + " inner join projects as pp on projects.parent_project_nr = pp.project_nr "
                + " inner join todocategory on todo.todocategory_nr = todocategory.todocategory_nr "
                + " where todo.storniert is null and projects.archived is null and projects.storniert is null and clients.storniert is null "
                + whereclause
                + " order by " + order_by;

        return sql;
    }

    public String buildFilterSQLFull(String searchText)
    {
        // where clause
        String whereclause =  buildWhereClause(searchText);
        String order_by =  orderByClause();

        // append separator
        if (!order_by.equals("")) order_by = order_by + ",";

        order_by = order_by + "clients.clientname,projects.client_nr"
                + ",pp.projectname"
                + ",projects.subprojectorder"
                + ",projects.projectname"
                + ",todo.subject";

        String sql = "SELECT todo._id, todo.subject, todo.todonumber, todo.taskstate, todo.taskstatecomment,"
                + " todo.minutesneeded, todo.minutesestimated, todo.donedate, todo.tobedonefrom, todo.tobedonetill, todo_nr, "
                + " clients.clientname, projects.client_nr, clients.clientid,"
                + " pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber,projects.projectname, projects.projectnumber,"
                + " projects.project_nr, projects.parent_project_nr, "
                + " todo.comment, todo.priority, todocategory.categoryname, todo.date_created, todo.progress "
                + " from todo "
                + " inner join clients on projects.client_nr = clients.client_nr "
                + " inner join projects on todo.project_nr = projects.project_nr "
                + " inner join projects as pp on projects.parent_project_nr = pp.project_nr "
                + " inner join todocategory on todo.todocategory_nr = todocategory.todocategory_nr "
                + " where todo.storniert is null and projects.archived is null and projects.storniert is null and clients.storniert is null "

                + whereclause
                + " order by " + order_by;

        return sql;
    }

    /**
     * The HTML export runs on a plain thread while an indeterminate progress dialog is shown. Any
     * exception is swallowed, and the dialog is dismissed either way.
     */
    public void exportHTMLwithprogress() {
        if (permissionHelper.checkAndRequestPermissionStorage(this)) {
            if (!XTFuncs.isExternalStorageAvailMessage(this)) return;

            progressDialog = ProgressDialog.show(this, this.getString(R.string.txtPleaseWait),this.getString(R.string.txtGeneratingHTML), true);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The SQL is built with an empty search text, so the search field does not
                        // narrow this export; the client, project, category, state and date
                        // filters still apply through the shared fields.
                        biz.talronix.signature.units.SignatureUtils.XTExportTasksToHtml(FormTodoList.this, "", buildFilterSQLFull(""), projectNr, clientNr);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    progressDialog.dismiss();
                }
            };
            thread.start();
        }
    }

    /**
     * PdfExporter drives the progress and the file handling and calls back for the report itself.
     * The callback builds the report from this activity's own filter fields through XTExportToPDF.
     */
    public void exportPDFwithprogress() {
        if (permissionHelper.checkAndRequestPermissionStorage(this)) {
            PdfExporter pdfExporter = new PdfExporter(this, new de.pelralia.xtdroid.utils.PdfExporter.ReportGenerator() {
                @Override
                public String execute(Calendar fromDate, Calendar tillDate, String disclaimer) throws DocumentException, IOException {
                    // The callback passes an empty file name, so XTExportToPDF picks the default
                    // tasks file name.
                    return XTExportToPDF("", disclaimer);
                }
            }, clientNr, projectNr, fromDate, tillDate, false);
            pdfExporter.exportPDFwithprogress();
        }
    }

    /**
     * Writes the filtered list to a CSV file in the xperttimer folder and returns its path. The
     * column layout is the one importFromCSV reads back. Each data row is first built as one
     * string with "#" between fields and then split into fields for CsvWriter. On an error, a
     * toast is shown and the e-mail step is cancelled.
     */
    public String exportToCSV(Context context, String filename)  {
        boolean includeHeader = MyApplication.sharedPreferences.getBoolean("csvexportheader", true);
        boolean sendByEmail = MyApplication.sharedPreferences.getBoolean("csvexportsendbyemail", true);
        boolean showParentProject =  MyApplication.sharedPreferences.getBoolean("usemainprojects", false);
        boolean showClient =  MyApplication.sharedPreferences.getBoolean("useclients", true);

        // A separator mode of 0 gives ";" and any other value gives ",". An encoding mode of 0
        // gives ISO-8859-1 and any other value gives UTF-8. importFromCSV reads the same two keys,
        // so a file reads back correctly only while these settings stay unchanged.
        int separatormode        =   Integer.parseInt(MyApplication.sharedPreferences.getString("csvexportseparator", "0"));
        String separator =  separatormode==0? ";" : "," ;

        int encodingmode        =   Integer.parseInt(MyApplication.sharedPreferences.getString("csvexportencoding", "0"));
        String encoding =  encodingmode==0? "ISO-8859-1" : "UTF-8" ;

        if (filename.equals("")) {
            filename = this.getString(R.string.filenameTasks) + ".csv";
        }

        File path = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!path.exists()) {
            path.mkdirs();
        }

        CsvWriter csvWriter = null;
        String outputfile = "";
        try {
            outputfile = path + "/" + filename;
            csvWriter = new CsvWriter( new OutputStreamWriter(new FileOutputStream(outputfile), encoding), separator.charAt(0), (char) 0, (char) 0);
            // header
            if (includeHeader)
            {
                // The client pair appears only when clients are used and the main-project pair
                // only when main projects are used; the data rows below test the same two flags,
                // so headers and fields stay aligned.
                String columns = "";
                if (showClient)
                    columns = XTFuncs.XTCSVQuoteString(this.getString(R.string.colClient)) + "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colClientId));
                if (showParentProject)
                    columns += (columns.equals("") ? "" : "#") + XTFuncs.XTCSVQuoteString(this.getString(R.string.colMainproject)) + "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colMainProjectnumber));

                columns += (columns.equals("") ? "" : "#") + XTFuncs.XTCSVQuoteString(this.getString(R.string.colProjectname)) + "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colProjectnumber));

                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colTodoNumber));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colSubject));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colTaskstate));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colPriority));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colProgress));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colDateCreated));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colDoneDate));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colToBeDoneFrom));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colToBeDoneTill));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colEstimated));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colTotaltime));
                columns += "#" + XTFuncs.XTCSVQuoteString(this.getString(R.string.colComment));
                 //split line
                csvWriter.writeNext(columns.split("#"));
            }

            //report data
            Cursor accs = SqlHelper.database.rawQuery(buildFilterSQLFull(searchField.getText().toString()), new String[]{});

            if (accs != null) {
                try {
                    accs.moveToFirst();
                    // main report browser
                    if (accs.getCount() > 0) {

                        // Each pass builds one row's string and moves the cursor forward.
                        while (!accs.isAfterLast()) {

                            // strings
                            String csvrow;

                            //client
                            csvrow = "";
                            if (showClient) {
                                // The client id is written unquoted, after the quoted client name.
                                csvrow =  XTFuncs.XTCSVQuoteString(accs.getString(accs.getColumnIndex("clients.clientname"))) + "#" + accs.getString(accs.getColumnIndex("clients.clientid"));
                            }

                            if (showParentProject) {
                                // The main-project fields are filled only for a subproject, whose
                                // project number differs from its parent's. A top-level project
                                // writes an empty quoted name and an empty number, so the row
                                // keeps the same number of fields.
                                String  main_project_nr = accs.getString(accs.getColumnIndex("projects.project_nr"));
                                String  main_project_parent_nr = accs.getString(accs.getColumnIndex("projects.parent_project_nr"));
                                // only when subproject present
                                if (!main_project_nr.equals(main_project_parent_nr)) {
                                    csvrow += (csvrow.equals("") ? "" : "#") + XTFuncs.XTCSVQuoteString(accs.getString(accs.getColumnIndex("mainprojectname"))) + "#" + (accs.isNull(accs.getColumnIndex("mainprojectnumber")) ? "" : XTFuncs.XTCSVQuoteString(accs.getString(accs.getColumnIndex("mainprojectnumber"))));
                                } else {
                                    csvrow += (csvrow.equals("") ? "" : "#") + XTFuncs.XTCSVQuoteString("") + "#";
                                }
                            }
                            // project
                            csvrow += (csvrow.equals("") ? "" : "#") + XTFuncs.XTCSVQuoteString(accs.getString(accs.getColumnIndex("projects.projectname")));
                            // A NULL project number is written as an empty field; the date and
                            // time fields below use the same rule.
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("projects.projectnumber")) ? "" : XTFuncs.XTCSVQuoteString(accs.getString(accs.getColumnIndex("projects.projectnumber"))));
                            // todonumber
                            csvrow += "#" +  String.format(Locale.getDefault(), "%d", accs.getInt(accs.getColumnIndex("todo.todonumber")));
                            // name
                            csvrow += (csvrow.equals("") ? "" : "#") + XTFuncs.XTCSVQuoteString(accs.getString(accs.getColumnIndex("todo.subject")));
                            // state
                            csvrow += "#" +  String.format(Locale.getDefault(), "%d", accs.getInt(accs.getColumnIndex("todo.taskstate")));
                            // prio
                            csvrow += "#" +  String.format(Locale.getDefault(), "%d", accs.getInt(accs.getColumnIndex("todo.priority")));
                            // progress
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("todo.progress")) ? "" : String.format(Locale.getDefault(), "%d", accs.getInt(accs.getColumnIndex("todo.progress"))));
                            // date created
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("todo.date_created")) ? "" : XTFuncs.XTCSVQuoteString(XTFuncs.shortDateFormat.format(accs.getLong(accs.getColumnIndex("todo.date_created")))));
                            // donedate
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("todo.donedate")) ? "" : XTFuncs.XTCSVQuoteString(XTFuncs.shortDateFormat.format(accs.getLong(accs.getColumnIndex("todo.donedate")))));
                            // from
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("todo.tobedonefrom")) ? "" : XTFuncs.XTCSVQuoteString(XTFuncs.shortDateFormat.format(accs.getLong(accs.getColumnIndex("todo.tobedonefrom")))));
                            // till
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("todo.tobedonetill")) ? "" : XTFuncs.XTCSVQuoteString(XTFuncs.shortDateFormat.format(accs.getLong(accs.getColumnIndex("todo.tobedonetill")))));
                            // estimated and needed hours
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("todo.minutesestimated")) ? "" :  String.format(Locale.getDefault(),"%.2f", (double) (accs.getInt(accs.getColumnIndex("todo.minutesestimated"))) / 60));
                            // Minutes become hours with two decimals: 90 minutes gives "1.50", or
                            // "1,50" in locales that use a decimal comma. importFromCSV skips both
                            // time fields.
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("todo.minutesneeded")) ? "" :  String.format(Locale.getDefault(),"%.2f", (double) (accs.getInt(accs.getColumnIndex("todo.minutesneeded"))) / 60));
                            // remark
                            csvrow += "#" + (accs.isNull(accs.getColumnIndex("todo.comment")) ? "" : XTFuncs.XTCSVQuoteString(accs.getString(accs.getColumnIndex("todo.comment")).replaceAll("[\n\r]"," ")));

                            // The row is split at "#" only where an even number of double quotes
                            // follows up to the end, which means outside quoted fields. For
                            // example, "A#1"#5 splits into "A#1" and 5. The header above uses a
                            // plain split.
                            csvWriter.writeNext(csvrow.split("#(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
                            accs.moveToNext();
                        }
                    }
                } catch (Throwable targetException) {
                    // The rethrow reaches the outer catch, which shows the error toast. The
                    // finally block closes the cursor in both cases.
                    throw (targetException);
                } finally {
                    if (accs != null) {
                        accs.close();
                    }
                }
            }

        } catch (Exception mEx)  {
            // Any failure while writing shows the error toast with the output path and turns off
            // sending by e-mail.
            mEx.getMessage();
            XTFuncs.XTShowToast(context, String.format(this.getString(R.string.txtExportFileError), outputfile), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
            sendByEmail = false;
        } finally {
            // The writer is closed in every case. A failure while closing also cancels the e-mail.
            try {
                if (csvWriter != null) {
                    csvWriter.close();
                }
            } catch (Exception e) {
                e.getMessage();
                sendByEmail = false;
            }
        }

        // The file is offered by e-mail only when the preference asks for it and nothing has
        // failed.
        if (sendByEmail) XTFuncs.XTSendReportByEmail(context, this.getString(R.string.txtEmailTitleTasks), outputfile, "", "",  "text/csv");

        return outputfile;
    }

    /**
     * Reads a CSV in exportToCSV's column layout and creates or updates one project and one task
     * per row. The project is found by its number; otherwise it is created under a client found by
     * name or numeric id, which is created when missing, and, with main projects on, under a
     * parent found or created by name or number. The task is found by its task number or created,
     * then updated and given its state. Errors go to importError.
     */
    public String importFromCSV(String filePath) {
        int separatormode        =   Integer.parseInt(MyApplication.sharedPreferences.getString("csvexportseparator", "0"));
        String separator =  separatormode==0? ";" : "," ;

        // Whether a header line is skipped uses its own key, csvimportheader, separate from the
        // export's header setting.
        boolean includeHeader = MyApplication.sharedPreferences.getBoolean("csvimportheader", true);

        boolean useClients = MyApplication.sharedPreferences.getBoolean("useclients", true);
        boolean useMainProjects = MyApplication.sharedPreferences.getBoolean("usemainprojects", false);

        int encodingmode        =   Integer.parseInt(MyApplication.sharedPreferences.getString("csvexportencoding", "0"));
        String encoding =  encodingmode==0? "ISO-8859-1" : "UTF-8" ;
        ContentValues values = new ContentValues();

        if(XTFuncs.isExternalStorageAvail())
        {  // SD Card Reader
            // An empty path falls back to the bare default file name. The stream below opens
            // filePath exactly as given.
            if (filePath.equals("")) {
                filePath = this.getString(R.string.filenameTasks) + ".csv";
            }

            File path = new File(Environment.getExternalStorageDirectory(), "xperttimer");
            if (!path.exists()) {
                path.mkdirs();
            }
            CsvReader csvReader = null;

            try {
                csvReader = new CsvReader( new InputStreamReader(new FileInputStream(filePath), encoding), separator.charAt(0));
                // header
                if (includeHeader) csvReader.readNext();
                //split line
                while (true) {
                    // readNext returning null marks the end of the file and leaves the loop
                    // through the else branch.
                    String[] nextline = csvReader.readNext();
                    // columnIdx walks the fields in export order. Optional reads check the row
                    // length, so in a short row the later values keep their defaults.
                    int columnIdx = 0;
                    if (nextline != null)
                    {
                        // then there is data
                        values.clear();

                        //client_nr
                        String client_nr = "";
                        String clientname = "";
                        String clientid = "";

                        String parent_project_nr ="";
                        String parent_projectname = "";
                        String parent_projectnumber ="";

                        // The client pair is read only when clients are used, which matches the
                        // export's showClient, since both read the useclients key.
                        if (useClients) {
                            // Single quotes are stripped from names because they are placed inside
                            // single-quoted SQL strings below.
                            if (nextline.length > columnIdx) clientname = nextline[columnIdx++].replaceAll("'","");
                            if (nextline.length > columnIdx) clientid = nextline[columnIdx++];
                        }

                        if (useMainProjects) {
                            if (nextline.length > columnIdx) parent_projectname = nextline[columnIdx++].replaceAll("'","");
                            if (nextline.length > columnIdx) parent_projectnumber = nextline[columnIdx++];
                        }

                        // The project name is read without a length check. A row that ends before
                        // it throws, which ends the import through the catch below; rows before it
                        // stay imported.
                        values.put("projectname", nextline[columnIdx++]);

                        if (nextline.length > columnIdx) values.put("projectnumber", nextline[columnIdx++]);
                        else values.put("projectnumber", "");

                        // The task follows its project in the columns exportToCSV writes: number,
                        // subject, state, priority, progress, four dates, estimated and total
                        // time, comment. Dates and times are not read back.
                        ContentValues todoValues = new ContentValues();
                        // A non-numeric task number or state makes parseInt throw, which also ends
                        // the import at this row.
                        int todonumber = (nextline.length > columnIdx) ? Integer.parseInt(nextline[columnIdx++]) : 0;
                        todoValues.put("subject", (nextline.length > columnIdx) ? nextline[columnIdx++] : "");
                        int taskstate = (nextline.length > columnIdx) ? Integer.parseInt(nextline[columnIdx++]) : XTFuncs.XTTaskState.NotStarted.getValue();
                        if (nextline.length > columnIdx) todoValues.put("priority", Integer.parseInt(nextline[columnIdx++]));
                        // The progress field is read without advancing the index. An empty field
                        // puts nothing, so an existing task keeps its progress.
                        if (nextline.length > columnIdx && !nextline[columnIdx].equals("")) todoValues.put("progress", Integer.parseInt(nextline[columnIdx]));
                        // Skips seven fields: the progress read above, the four dates, estimated
                        // time and total time.
                        columnIdx += 7;

                        if (nextline.length > columnIdx) todoValues.put("comment", nextline[columnIdx++]);
                        else todoValues.put("comment", "");

                        // find project by number
                        String project_nr = "";
                        //find existing
                        if (!values.get("projectnumber").toString().equals("")) {
                            // Quotes in the number are doubled for the SQL literal. An empty
                            // project number skips this lookup, so such a row always creates a new
                            // project.
                            project_nr = SqlHelper.OpenSqlGetFieldValue(String.format(Locale.US,"select project_nr from projects where projectnumber = '%s'", values.get("projectnumber").toString().replace("'", "''")), "");
                        }
                        // then create new project under client
                        if (project_nr.equals("")) {

                            if (useClients) {
                                // find existing client
                                if (!clientname.equals("")) {
                                    // A client matches by name or by numeric id. A non-numeric id
                                    // becomes NULL, and "clientid = NULL" is never true in SQL, so
                                    // in that case only the name can match.
                                    client_nr = SqlHelper.OpenSqlGetFieldValue(String.format(Locale.US,"select client_nr from clients where clientname = '%s' or clientid = %s", clientname, clientid.matches("-?\\d+") ? clientid : "NULL"), "");
                                    if (client_nr.equals("")) {
                                        // create client
                                        client_nr = XTFuncs.XTClientAdd(clientname, clientid.matches("-?\\d+") ? Integer.parseInt(clientid) : 0);
                                    }
                                    // assign no client if adding not successful
                                    if (client_nr.equals(""))
                                        client_nr = "11111111-1111-1111-1111-111111111111";
                                } else {
                                    // no client
                                    client_nr = "11111111-1111-1111-1111-111111111111";
                                }
                            } else {
                                client_nr = "11111111-1111-1111-1111-111111111111";
                            }

                            if (useMainProjects) {
                                // find existing parent project
                                if (!parent_projectname.equals("")) {
                                    // The parent is looked up only within the chosen client, by
                                    // name or by number.
                                    parent_project_nr = SqlHelper.OpenSqlGetFieldValue(String.format(Locale.US,"select project_nr from projects where (projectname = '%s' or projectnumber = '%s') and (client_nr = '%s') ", parent_projectname, parent_projectnumber.replace("'", "''"), client_nr), "");
                                    if (parent_project_nr.equals("")) {
                                        // create parent_project
                                        parent_project_nr = XTFuncs.XTProjectAdd(parent_projectname, parent_projectnumber, client_nr, "");
                                    }
                                }
                            }
                            project_nr = XTFuncs.GUIDString();

                            values.put("project_nr", project_nr);
                            values.put("client_nr", client_nr);
                            // A project without a parent gets its own number as parent_project_nr,
                            // which keeps it in the joins on pp in both SQL builders.
                            values.put("parent_project_nr", (parent_project_nr.equals("") ? project_nr : parent_project_nr));
                            values.put("creator_nr", XTFuncs.emptyGuid);
                            values.put("date_created", Calendar.getInstance().getTimeInMillis());
                            values.putNull("storniert");
                            values.put("lastchange", XTFuncs.XTUTCNowInMillis());

                            // Billing values come from preferences, with defaults of 60 and 0.
                            values.put("billingunit", prefs.getString("billingunit", "60"));
                            values.put("priceperbillingunit", prefs.getString("priceperbillingunit", "0"));
                            values.put("progress", 0);
                            values.put("minutesestimated",  0);
                            values.put("accountmode", 2);
                            values.put("favorite", 0);
                            values.put("template", 0);
                            values.put("state", 0);

                            values.putNull("startdate");
                            values.putNull("enddate");

                            // A failed insert records an error message, and the loop goes on to
                            // the next row.
                            if (SqlHelper.database.insert("projects", null, values) == -1)  importError = String.format(this.getString(R.string.txtErrorAddingObject), this.getString(R.string.txtProjects));
                        } else  {
                            // An existing project is updated with the row's name and number;
                            // values holds only those two and the project's own number in this
                            // branch.
                            values.put("project_nr", project_nr);
                            if (SqlHelper.database.update("projects", values, "project_nr = ?",  new String[]{project_nr}) == -1) importError = String.format(this.getString(R.string.txtErrorEditingObject), this.getString(R.string.txtProjects));
                        }

                        // then the task: the one with this number is updated, else one is added
                        String todo_nr = (todonumber > 0) ? SqlHelper.OpenSqlGetFieldValue("select todo_nr from todo where todonumber = ? and storniert is null", new String[]{String.valueOf(todonumber)}, "") : "";
                        // A missing task number, or 0, always creates a new task. A positive
                        // number that is not found creates a task carrying that number.
                        if (todo_nr.equals("")) {
                            TodoTask task = new TodoTask();
                            task.todoNr = XTFuncs.GUIDString();
                            task.projectNr = project_nr;
                            task.userNr = XTFuncs.emptyGuid;
                            if (todonumber > 0) task.todoNumber = todonumber;
                            // A failed write only records the error; the update below still
                            // targets the new task number.
                            if (!task.write()) importError = String.format(this.getString(R.string.txtErrorAddingObject), this.getString(R.string.txtTasks));
                            todo_nr = task.todoNr;
                        }
                        // The subject, priority, progress and comment read from the row are stored
                        // together with the project and a fresh lastchange time.
                        todoValues.put("project_nr", project_nr);
                        todoValues.put("lastchange", XTFuncs.XTUTCNowInMillis());
                        if (SqlHelper.database.update("todo", todoValues, "todo_nr = ?", new String[]{todo_nr}) == -1) importError = String.format(this.getString(R.string.txtErrorEditingObject), this.getString(R.string.txtTasks));
                        // a changed state sets or clears the done date, as in the task view
                        XTFuncs.XTTodoSetTaskstate(todo_nr, XTFuncs.XTTaskState.fromInteger(taskstate));
                    }
                    else break ;
                } //end while
            } catch (Exception e) {
                // The first exception stops the whole import; importError holds the file path and
                // the exception's message.
                e.getMessage();
                importError = String.format(this.getString(R.string.txtImportFileError), filePath + "\n\n" + e.getLocalizedMessage());
            } finally {
                try {
                    if (csvReader != null) csvReader.close();
                } catch (Exception e) {
                    e.getMessage();
                    importError = String.format(this.getString(R.string.txtImportFileError), filePath + "\n\n" + e.getLocalizedMessage());
                }
            }
        } else {
            importError = this.getString(R.string.errNoExternalStorageImportNotDone);
            filePath = "";
        }
        // Returns the path that was read, or an empty string when no external storage was
        // available.
        return filePath;
    }

    /**
     * Uses the raw AsyncTask: onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker thread. It shows a progress dialog, imports in the background,
     * then reports importError and reloads the list.
     */
    public class ImportCsvTask extends AsyncTask {

        String resultPath = "";
        Context context;

        private ImportCsvTask(Context context) {
            this.context = context;
            // Clearing the error here, in the constructor, means that a message from an earlier
            // import is never shown again.
            importError = "";
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new String[]{filePath}) hands that array over as the varargs array itself,
            // so this cast holds.
            String[] strings = (String[]) params;
            try {
                resultPath = importFromCSV(strings[0]);
            } catch (Exception e) {
                e.getMessage();
                importError = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute((Boolean) result);
            // A non-empty importError shows a toast with the returned path and the error. The path
            // is empty when no storage was available.
            if (!importError.equals("")) {
                XTFuncs.XTShowToast(this.context, String.format(FormTodoList.this.getString(R.string.txtImportFileError), resultPath) + "\n\n" + importError, XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);
            }
            // The dialog is dismissed and the list reloaded whether or not the import failed.
            progressDialog.dismiss();
            reloadCursor();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(FormTodoList.this, FormTodoList.this.getString(R.string.txtPleaseWait),FormTodoList.this.getString(R.string.txtImportingCSV), true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Shows a progress dialog, writes the CSV in the background, then shows the path of the
     * exported file.
     */
    public class ExportCsvTask extends AsyncTask {
        String exportedPath = "";

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Exceptions are swallowed here; exportToCSV reports its own errors with a toast.
                exportedPath = exportToCSV(FormTodoList.this, "");
            } catch (Exception e) {
                e.getMessage();
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute((Boolean) result);
            progressDialog.dismiss();
            // show path to file
            if (!exportedPath.equals("")) {
                // The toast shows the full path of the written file on its own line.
                XTFuncs.XTShowToast(FormTodoList.this, FormTodoList.this.getString(R.string.txtExportedTo) + String.format("\n%s", exportedPath), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_SAVE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(FormTodoList.this, FormTodoList.this.getString(R.string.txtPleaseWait),FormTodoList.this.getString(R.string.txtGeneratingCSV), true);
        }
    }

    /**
     * The client and project pickers return their choice as the result intent's action string. The
     * all-ones id becomes the empty string, meaning no filter. Any other result, or a missing
     * intent, leaves the filter unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent intent) {
        switch (requestCode) {
            case (REQUEST_FILTER_CLIENT):
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The returned action string replaces the client filter as it is.
                    clientNr = intent.getAction();
                    if (clientNr!=null && clientNr.equals("11111111-1111-1111-1111-111111111111")) {
                        clientNr = "";
                    }
                    reloadCursor();
                }
                break;

         case (REQUEST_FILTER_PROJECT):
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    projectNr = intent.getAction();
                    if (projectNr!=null && projectNr.equals("11111111-1111-1111-1111-111111111111")) {
                        projectNr = "";
                    }
                    reloadCursor();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Each listener class below vibrates and opens its dialog or picker; updateFilterViews
     * attaches a new instance on every redraw.
     */
    public class DateRangeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            XTFuncs.XTVibrateOnClick();
            showDialog(DIALOG_DATERANGE);
        }
    }

    public class TaskStateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            XTFuncs.XTVibrateOnClick();
            showDialog(DIALOG_FILTER_TASKSTATE);
        }
    }
    public class CategoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            XTFuncs.XTVibrateOnClick();
            showDialog(DIALOG_CATEGORY);
        }
    }

    /**
     * The project picker receives the current client as the client_nr extra; its result comes back
     * under REQUEST_FILTER_PROJECT.
     */
    public class ProjectPickClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            XTFuncs.XTVibrateOnClick();
            Intent projectSelectorIntent = new Intent(v.getContext(), FormProjectSelector.class);
            projectSelectorIntent.putExtra("client_nr", clientNr);
            startActivityForResult(projectSelectorIntent, REQUEST_FILTER_PROJECT);

        }
    }

    /**
     * The client picker's result comes back under REQUEST_FILTER_CLIENT.
     */
    public class ClientPickClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            XTFuncs.XTVibrateOnClick();
            Intent clientSelectorIntent = new Intent(v.getContext(), FormClientSelector.class);
            startActivityForResult(clientSelectorIntent, REQUEST_FILTER_CLIENT);
        }
    }

    /**
     * These clear handlers reset one filter and reload. The task-state handler resets to Open, its
     * default, rather than to an empty value.
     */
    public void onClickFilterClientClear(View v) {
        clientNr = "";

        reloadCursor();
    }

    public void onClickFilterClientPick(View v) {
        XTFuncs.XTVibrateOnClick();
        Intent clientSelectorIntent = new Intent(v.getContext(), FormClientSelector.class);
        startActivityForResult(clientSelectorIntent, REQUEST_FILTER_CLIENT);
    }

    public void onClickFilterProjectClear(View v) {
        projectNr = "";

        reloadCursor();
    }

    public void onClickFilterProjectPick(View v) {
        XTFuncs.XTVibrateOnClick();
        Intent projectSelectorIntent = new Intent(v.getContext(), FormProjectSelector.class);
        projectSelectorIntent.putExtra("client_nr", clientNr);
        startActivityForResult(projectSelectorIntent, REQUEST_FILTER_PROJECT);

    }
    public void onClickFilterTaskstateClear(View v) {
        taskStateFilter = XTFuncs.XTFilterTaskState.Open;

        reloadCursor();
    }

    public void onClickFilterTaskstatePick(View v) {
        XTFuncs.XTVibrateOnClick();
        showDialog(DIALOG_FILTER_TASKSTATE);
    }


    public void onClickFilterTodoCategoryClear(View v) {
        todoCategoryNr = "";

        reloadCursor();
    }

    public void onClickFilterTodoCategoryPick(View v) {
        XTFuncs.XTVibrateOnClick();
        showDialog(DIALOG_CATEGORY);
    }

    /**
     * Shifts both ends by one unit of the current mode. buildWhereClause then snaps the range
     * again; in MONTH, for example, the new range runs from day 1 to the last day of the next
     * month. DATEFROM_DATETILL moves by one month and keeps the picked span, while ALL has no case
     * and changes nothing.
     */
    public void onClickNext(View v) {
        switch (dateRangeMode) {
            case DAY:
                // next day
                fromDate.add(Calendar.DATE, 1);
                tillDate.add(Calendar.DATE, 1);
                break;
            case WEEK:
                fromDate.add(Calendar.WEEK_OF_YEAR, 1);
                tillDate.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case MONTH:
            // A custom from-till range moves by whole months, like MONTH.
            case DATEFROM_DATETILL:
                fromDate.add(Calendar.MONTH, 1);
                tillDate.add(Calendar.MONTH, 1);
                break;
            case YEAR:
                fromDate.add(Calendar.YEAR, 1);
                tillDate.add(Calendar.YEAR, 1);
                break;
        }

        XTFuncs.XTVibrateOnClick();
        reloadCursor();
    }

    /**
     * Mirrors onClickNext one unit backwards, with the same per-mode rules.
     */
    public void onClickPrev(View v) {
        switch (dateRangeMode) {
            case DAY:
                // previous day
                fromDate.add(Calendar.DATE, -1);
                tillDate.add(Calendar.DATE, -1);
                break;
            case WEEK:
                fromDate.add(Calendar.WEEK_OF_YEAR, -1);
                tillDate.add(Calendar.WEEK_OF_YEAR, -1);

                break;
            case MONTH:
                fromDate.add(Calendar.MONTH, -1);
                tillDate.add(Calendar.MONTH, -1);
                break;
            case DATEFROM_DATETILL:
                fromDate.add(Calendar.MONTH, -1);
                tillDate.add(Calendar.MONTH, -1);
                break;
            case YEAR:
                fromDate.add(Calendar.YEAR, -1);
                tillDate.add(Calendar.YEAR, -1);
                break;
        }

        XTFuncs.XTVibrateOnClick();
        reloadCursor();
    }

    /**
     * Item ids for the context menu. They must differ from one another, and MENU_REPORTS is the id
     * of the submenu itself.
     */
    static final int MENU_DELETE=1;
    static final int MENU_START=2;
    static final int MENU_REPORTS=6;
    static final int MENU_TIMESTAMPADD=3;
    static final int MENU_TIMESTAMPS=4;
    static final int MENU_TASK_VIEW=5;
    static final int MENU_REPORTS_PROJECT_WEEK=7;
    static final int MENU_REPORTS_PROJECT_MONTH=8;
    static final int MENU_REPORTS_PROJECT_YEAR=9;

    /**
     * Each action is added only when the user holds the matching right. The reports submenu is
     * always added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (XTFuncs.XTCheckUserright(XTFuncs.rightTimesEdit)) // start project
            menu.add(0, MENU_START, 1, this.getString(R.string.menuStartProject));
        if (XTFuncs.XTCheckUserright(XTFuncs.rightTodoEdit)) // edit todo
            menu.add(0, MENU_TASK_VIEW, 1, this.getString(R.string.menuEdit));
        if (XTFuncs.XTCheckUserright(XTFuncs.rightTodoView)) // delete
            menu.add(0, MENU_DELETE, 1, this.getString(R.string.menuDelete));
        if (XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd)) // add timestamp to todo
            menu.add(0, MENU_TIMESTAMPADD, 1, this.getString(R.string.menuTimestampAdd));

        // report folder shown for all
        SubMenu menuReports = menu.addSubMenu(0, MENU_REPORTS, 1, this.getString(R.string.menuReports));
        menuReports.add(0, MENU_TIMESTAMPS, 1, this.getString(R.string.menuTimestamps));
        menuReports.add(0, MENU_REPORTS_PROJECT_WEEK, 1, this.getString(R.string.menuWeek));
        menuReports.add(0, MENU_REPORTS_PROJECT_MONTH, 1, this.getString(R.string.menuMonth));
        menuReports.add(0, MENU_REPORTS_PROJECT_YEAR,  1, this.getString(R.string.menuYear));

    }

    /**
     * info.id is the long-pressed row's id, which is turned into a task number. When info is null,
     * the previous selection stays.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info != null) {
            // This number is what every action below works on, including the delete dialog once it
            // is confirmed.
            selectedTodoNr = XTFuncs.XTGetTodoNrFromId(info.id);
        }

        // Switch on the ID of the item, to get what the user selected.
        switch (item.getItemId()) {
            case MENU_DELETE:
                // The delete asks for confirmation first. The Yes handler reads selectedTodoNr
                // only when it is pressed.
                AlertDialog dialog = new AlertDialog.Builder(FormTodoList.this).create();
                dialog.setTitle(String.format(this.getString(R.string.txtObjectDelete),this.getString(R.string.txtTask)));
                dialog.setMessage(this.getString(R.string.txtAreYouSure));
                dialog.setIcon(R.drawable.ic_warning);

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.txtYes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // After a delete succeeds, a toast is shown and the list reloaded. If the
                        // delete fails, nothing is shown.
                        if (XTFuncs.XTTodoDelete(selectedTodoNr)) {
                            XTFuncs.XTShowToast(FormTodoList.this, String.format(FormTodoList.this.getString(R.string.txtObjectIsDeleted), FormTodoList.this.getString(R.string.txtTask)), XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_DELETE);
                            reloadCursor();
                        }
                    }
                });


                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.txtNo), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
                break;

            case MENU_START:
                //create timestamp and set global time account
                XTFuncs.XTProjectStart(prefs, "", selectedTodoNr);
                finish();
                break;

            case MENU_TASK_VIEW:
                XTFuncs.XTShowFormTodoEdit(getListView(), selectedTodoNr);
                break;

            case MENU_TIMESTAMPADD:
                XTFuncs.XTShowFormTimestampAdd(getListView(), "",  selectedTodoNr);
                break;

            case MENU_TIMESTAMPS:
                // timestamps report for task
                Calendar cal2 = new GregorianCalendar();
                // Passing the same calendar as both start and end, together with WEEK mode, asks
                // the report for the current week.
                XTFuncs.XTShowFormReportTimestamps(getListView(), "", "",  selectedTodoNr, cal2, cal2, XTFuncs.XTDateRangeMode.WEEK, "");
                break;
        }
        return true;
    }

    /**
     * Creates the permission helper, sets the layout and then loads from the intent, in that
     * order.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        permissionHelper = new PermissionHelper();

        // The layout must be set before loadFromIntent, which looks up its views with
        // findViewById.
        setContentView(R.layout.todolist);

        loadFromIntent(this.getIntent());
    }

    /**
     * Builds the managed dialogs. Android creates a managed dialog on the first showDialog for an
     * id and reuses it afterwards, unless removeDialog discards it. The list dialogs call
     * removeDialog, so each time they open they are rebuilt with the current selection checked.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DATERANGE:
                return new AlertDialog.Builder(FormTodoList.this)
                        .setTitle(this.getString(R.string.menuDaterangeCreated))
                        .setSingleChoiceItems(R.array.select_dialog_daterange, dateRangeMode.ordinal(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                           /* User clicked on a radio button do some stuff */
                                dateRangeMode = XTFuncs.XTDateRangeMode.values()[item];
                                removeDialog(FormTodoList.DIALOG_DATERANGE);
                                // The custom range chains to the from-date picker, seeded with
                                // fromDate. Every other mode reloads at once.
                                if (dateRangeMode == XTFuncs.XTDateRangeMode.DATEFROM_DATETILL) {
                                    pickerYear = fromDate.get(Calendar.YEAR);
                                    pickerMonth = fromDate.get(Calendar.MONTH);
                                    pickerDay = fromDate.get(Calendar.DAY_OF_MONTH);
                                    showDialog(FormTodoList.DATE_DIALOG_DATE_FROM);
                                } else {
                                    reloadCursor();
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(FormTodoList.DIALOG_DATERANGE);
                            }
                        }).create();

            case DIALOG_FILTER_TASKSTATE:
                return new AlertDialog.Builder(FormTodoList.this)
                        .setTitle(this.getString(R.string.txtFilter))
                        .setSingleChoiceItems(R.array.select_dialog_filter_taskstate, taskStateFilter.ordinal(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                           /* User clicked on a radio button do some stuff */
                                taskStateFilter = XTFuncs.XTFilterTaskState.values()[item];
                                reloadCursor();
                                removeDialog(FormTodoList.DIALOG_FILTER_TASKSTATE);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(FormTodoList.DIALOG_FILTER_TASKSTATE);
                            }
                        }).create();


            // The picker opens with the picker fields set just before showDialog was called.
            case DATE_DIALOG_DATE_FROM:
                //----------------------------
                return new DatePickerDialog(this,
                        fromDateListener,
                        pickerYear, pickerMonth, pickerDay);

            case DATE_DIALOG_DATE_TO:
                //----------------------------
                return new DatePickerDialog(this,
                        tillDateListener,
                        pickerYear, pickerMonth, pickerDay);


            case DIALOG_CATEGORY:
                //----------------------------
                // shows list view
                SimpleCursorAdapter entriesCategory = XTFuncs.CreateCursorAdapterTodoCategory(this);
                categoryCursor = entriesCategory.getCursor();
                return new AlertDialog.Builder(this)
                        .setTitle(this.getString(R.string.txtTodoCategory))
                        .setSingleChoiceItems(entriesCategory, XTFuncs.getAdapterPositionById(entriesCategory, XTFuncs.XTGetIdFromTodoCategoryNr(todoCategoryNr)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        categoryCursor.moveToPosition(which);
                                        // Column 2 of the adapter's cursor is read as the category
                                        // number.
                                        todoCategoryNr = categoryCursor.getString(2);
                                        reloadCursor();
                                        removeDialog(FormTodoList.DIALOG_CATEGORY);
                                        // The cursor is closed after the dialog is removed; a new
                                        // one is created the next time the dialog opens.
                                        categoryCursor.close();
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(FormTodoList.DIALOG_CATEGORY);
                                categoryCursor.close();
                            }
                        }).create();

            case DIALOG_PICKFILE:
                // The file selector lists only files with the csv extension.
                final FormDialogFileSelector dialogFileSelector = new FormDialogFileSelector(FormTodoList.this);
                dialogFileSelector.fileExtensions = "csv";
                dialogFileSelector.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        // Dismissing the selector with a chosen path starts the import. A missing
                        // file shows a toast instead, and an empty path does nothing.
                        if (!dialogFileSelector.selectedPath.equals("")) {
                            String filePath  = dialogFileSelector.selectedPath;
                            if (XTFuncs.existFile(filePath)) {
                                if (permissionHelper.checkAndRequestPermissionStorage(FormTodoList.this))
                                    new ImportCsvTask(FormTodoList.this).execute(new String[]{filePath});
                            } else {
                                XTFuncs.XTShowToast(FormTodoList.this, FormTodoList.this.getString(R.string.msgFileNotFound) + " " + filePath,XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);
                            }
                        }
                    }
                });
                return dialogFileSelector;

            default:
                return null;
        }
    }

    /**
     * Sets the end of the range at midnight of the picked day and reloads. The start was already
     * set by fromDateListener.
     */
    private DatePickerDialog.OnDateSetListener tillDateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(
                        DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    tillDate = new GregorianCalendar( year, monthOfYear, dayOfMonth);
                    reloadCursor();
                }
            };
    /**
     * Sets the start of the range, seeds the picker with tillDate and opens the till picker. The
     * list reloads only after the end date has been picked.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(
                        DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    fromDate = new GregorianCalendar( year, monthOfYear, dayOfMonth);
                    pickerYear = tillDate.get(Calendar.YEAR);
                    pickerMonth = tillDate.get(Calendar.MONTH);
                    pickerDay = tillDate.get(Calendar.DAY_OF_MONTH);
                    // The till dialog is created with the seeded values the first time it is
                    // shown.
                    showDialog(FormTodoList.DATE_DIALOG_DATE_TO);
                }
            };

    /**
     * Inflates the menu, shows or hides entries by build flags and user rights, and wires up the
     * toolbar search view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.todolist_menu, menu);

        // The PDF entry shows in the trial build or when both reporting and PDF reporting are on.
        // The HTML entry shows in the trial build, when PDF reporting is off, or when
        // htmlexportshowalways is set.
        menu.findItem(R.id.opt_todo_export_pdf).setVisible(MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled));
        menu.findItem(R.id.opt_todo_export_html).setVisible(MyApplication.isTrialBuild || !MyApplication.isPdfReportingEnabled || prefs.getBoolean("htmlexportshowalways", true));
        // set userrights
        MenuItem item = menu.findItem(R.id.opt_todo_new);
        item.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTodoAdd));
        item = menu.findItem(R.id.opt_todo_export_csv);
        item.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTodoView));


        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchView searchView = (SearchView) menu.findItem(R.id.opt_todo_find).getActionView();
            searchView.setQueryHint(this.getString(R.string.colSubject));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Each query change is copied into searchField, whose TextWatcher already reloads the
            // list, and reloadCursor then runs once more. Submit only consumes the event, because
            // the list already follows each change.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
                @Override
                public boolean onQueryTextChange(String newText){
                    searchField.setText(newText);
                    searchText = newText;
                    reloadCursor();
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String query){
                    return true;
                }
            });
        }


        // The search opens by itself only when the preference is on and neither a client nor a
        // project filter is set, counting empty and all-ones ids as unset.
        if (prefs.getBoolean(prefKeyPrefix + "opensearchfield", false) && (clientNr.equals("") || clientNr.equals("11111111-1111-1111-1111-111111111111")) && (projectNr.equals("") || projectNr.equals("11111111-1111-1111-1111-111111111111"))) {
            // Open view
            MenuItem searchItem = menu.findItem(R.id.opt_todo_find);
            searchItem.expandActionView();
        }
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The helper prepares the menu so that it shows item icons.
        XTFuncs.ShowIconsInMenu(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }


    /**
     * setIntent must come first, because loadFromIntent reads its extras through getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        loadFromIntent(intent);
    }

    /**
     * Saves the filter state to preferences; loadFromIntent and onResume read these keys back. The
     * range mode is saved here as an ordinal, but in the bundle as its name.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current filter state
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(prefKeyPrefix + "filtertaskstate", taskStateFilter.ordinal());
        ed.putInt(prefKeyPrefix + "sortorder", sortOrder.ordinal());
        // The dates are saved as milliseconds with the time already cleared by buildWhereClause.
        ed.putLong(prefKeyPrefix + "fromdate", fromDate.getTimeInMillis());
        ed.putLong(prefKeyPrefix + "tilldate", tillDate.getTimeInMillis());
        ed.putInt(prefKeyPrefix + "daterangemode", dateRangeMode.ordinal());

        ed.putString(prefKeyPrefix + "client_nr", clientNr);
        ed.putString(prefKeyPrefix + "project_nr", projectNr);
        ed.putString(prefKeyPrefix + "todocategory_nr", todoCategoryNr);

        ed.putBoolean(prefKeyPrefix + "ShowFilterClient", showClientFilter);
        ed.putBoolean(prefKeyPrefix + "ShowFilterProject", showProjectFilter);
        ed.putBoolean(prefKeyPrefix + "ShowFilterCategory", showCategoryFilter);
        ed.putBoolean(prefKeyPrefix + "ShowFilterStatus", showStatusFilter);

        // apply writes the preferences in the background without blocking the pause.
        ed.apply();
    }

    /**
     * Checks the radio items for the current range mode and sort order. ALL has no menu item, so
     * in that mode no range item is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (dateRangeMode) {
            case DAY:
                menu.findItem(R.id.opt_todo_daterange_day).setChecked(true);
                break;
            case WEEK:
                menu.findItem(R.id.opt_todo_daterange_week).setChecked(true);
                break;
            case MONTH:
                menu.findItem(R.id.opt_todo_daterange_month).setChecked(true);
                break;
            case YEAR:
                menu.findItem(R.id.opt_todo_daterange_year).setChecked(true);
                break;
            case DATEFROM_DATETILL:
                menu.findItem(R.id.opt_todo_daterange_fromto).setChecked(true);
                break;
        }

        switch (sortOrder) {
            case Due:
                menu.findItem(R.id.opt_todo_sort_due).setChecked(true);
                break;
            case LastChange:
                menu.findItem(R.id.opt_todo_sort_lastchange).setChecked(true);
                break;
            case Date_created:
                menu.findItem(R.id.opt_todo_sort_created).setChecked(true);
                break;
            case Priority:
                menu.findItem(R.id.opt_todo_sort_priority).setChecked(true);
                break;
            case Category:
                menu.findItem(R.id.opt_todo_sort_category).setChecked(true);
                break;
            case Taskstate:
                menu.findItem(R.id.opt_todo_sort_taskstate).setChecked(true);
                break;
            case Alphabet:
                menu.findItem(R.id.opt_todo_sort_alphabet).setChecked(true);
                break;
        }

        menu.findItem(R.id.opt_todo_filter_client).setChecked(showClientFilter);
        menu.findItem(R.id.opt_todo_filter_project).setChecked(showProjectFilter);
        menu.findItem(R.id.opt_todo_filter_category).setChecked(showCategoryFilter);
        menu.findItem(R.id.opt_todo_filter_status).setChecked(showStatusFilter);

        // The client toggle is hidden when clients are off; the project toggle is always visible.
        menu.findItem(R.id.opt_todo_filter_client).setVisible(useClients);
        menu.findItem(R.id.opt_todo_filter_project).setVisible(true);

        return true;
    }


    /**
     * Android calls this after onStart and before onResume. onResume then overrides the sort
     * order, task state and show flags with preference values, and also the dates unless the
     * intent brought a range. The ids restored here stay, because onResume only fills ids that are
     * empty.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {

        fromDate.setTimeInMillis(state.getLong("fromdate"));
        tillDate.setTimeInMillis(state.getLong("tilldate"));
        // Reads back the name that onSaveInstanceState wrote with toString(), through valueOf.
        dateRangeMode = XTFuncs.XTDateRangeMode.valueOf(state.getString("daterangemode"));
        sortOrder = XTFuncs.XTTodoSortOrder.values()[state.getInt("sortorder")];

        // The bundle key is "FilterTaskstate", not the preference key, so both sides must change
        // together.
        taskStateFilter = XTFuncs.XTFilterTaskState.values()[state.getInt("FilterTaskstate")];
        projectNr = state.getString("project_nr");
        clientNr = state.getString("client_nr");
        todoCategoryNr =state.getString("todocategory_nr");

        showClientFilter = state.getBoolean("ShowFilterClient");
        showProjectFilter = state.getBoolean("ShowFilterProject");
        showCategoryFilter = state.getBoolean("ShowFilterCategory");
        showStatusFilter = state.getBoolean("ShowFilterStatus");

        super.onRestoreInstanceState(state);
    }

    /**
     * Reloads orientation, preferences and saved filter state, then redraws the header.
     */
    @Override
    public void onResume() {
        super.onResume();

        XTFuncs.setActivityOrientationSubforms(this);

        // useClients is read again on every resume, so a change made in the preferences screen
        // applies on return.
        useClients = prefs.getBoolean("useclients", true);

        // Load other saved state; before the first save the range stays at today, not at 1970.
        // A range the intent brought stays.
        if (!getIntent().hasExtra("fromdate")) {
            // The current values serve as defaults, so before the first save the range is left as
            // it is.
            fromDate.setTimeInMillis(prefs.getLong(prefKeyPrefix + "fromdate", fromDate.getTimeInMillis()));
            tillDate.setTimeInMillis(prefs.getLong(prefKeyPrefix + "tilldate", tillDate.getTimeInMillis()));
            dateRangeMode = XTFuncs.XTDateRangeMode.values()[prefs.getInt(prefKeyPrefix + "daterangemode", 0)];
        }
        // With no saved value, the first XTTodoSortOrder constant is used.
        sortOrder = XTFuncs.XTTodoSortOrder.values()[prefs.getInt(prefKeyPrefix + "sortorder", 0)];
        // before the first save the list keeps the filter its cursor was built with (open tasks)
        taskStateFilter = XTFuncs.XTFilterTaskState.values()[prefs.getInt(prefKeyPrefix + "filtertaskstate", taskStateFilter.ordinal())];

        if (projectNr.equals("")) {
            projectNr = prefs.getString(prefKeyPrefix + "project_nr", "");
        }

        if (clientNr.equals("")) {
            clientNr = prefs.getString(prefKeyPrefix + "client_nr", "");
        }

        if (todoCategoryNr.equals("")) {
            todoCategoryNr = prefs.getString(prefKeyPrefix + "todocategory_nr", "");
        }

        // show filters or not
        showClientFilter = prefs.getBoolean(prefKeyPrefix + "ShowFilterClient", true);
        showProjectFilter= prefs.getBoolean(prefKeyPrefix + "ShowFilterProject", true);
        showCategoryFilter = prefs.getBoolean(prefKeyPrefix + "ShowFilterCategory", true);
        showStatusFilter = prefs.getBoolean(prefKeyPrefix + "ShowFilterStatus", true);

        // On the first run the list closes itself. finish() does not return early, so the header
        // is still redrawn below.
        if (MyApplication.first_run) FormTodoList.this.finish();
        // show filters or not
        updateFilterViews();
    }

    /**
     * The keys written here must match the ones onRestoreInstanceState reads, including the range
     * mode stored as its name.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putLong("fromdate", fromDate.getTimeInMillis());
        outState.putLong("tilldate", tillDate.getTimeInMillis());
        outState.putString("daterangemode", dateRangeMode.toString());
        outState.putInt("sortorder",sortOrder.ordinal() );

        outState.putInt("FilterTaskstate", taskStateFilter.ordinal());

        outState.putString("project_nr", projectNr);
        outState.putString("client_nr", clientNr);
        outState.putString("todocategory_nr", todoCategoryNr);

        outState.putBoolean("ShowFilterClient", showClientFilter);
        outState.putBoolean("ShowFilterProject", showProjectFilter);
        outState.putBoolean("ShowFilterCategory", showCategoryFilter);
        outState.putBoolean("ShowFilterStatus", showStatusFilter);

        super.onSaveInstanceState(outState);
    }
}
