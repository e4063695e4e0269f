/*
 * Shows recorded time summed per client, main project, project, task or location over a day, week,
 * month, year, custom range or all time, with optional client, project and account-mode or state
 * filters, as a table and an optional pie chart, and exports it as PDF (optionally signed) or
 * HTML. Menu items, dialogs and click handlers change the grouping, filter or date fields and most
 * then call displayreportwithprogress, whose RefreshTask runs calcreportrows in the background and
 * then displayreportrows on the UI thread. Many fields are static, so they outlive a single
 * instance and are shared by any instance. onCreate must run first to load prefs, and onResume
 * sets chartLayout before the first refresh, because calcreportrows, displayreportrows and the PDF
 * export read its visibility. The exports reuse the rows, labels and chart bitmap of the last
 * refresh.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditReportMonth;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.XTFuncs.XTDateRangeMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTFilterMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTReportGroupBy;
import de.pelralia.xtdroidtrial.R;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * The activity keeps one report state (dates, mode, grouping, filters) and rebuilds rows, table
 * and chart from it on each refresh, so every change goes through the state fields first and then
 * through displayreportwithprogress.
 */
public class FormReportMonth extends Activity {

	/**
	 * Chooses both the extra SQL grouping column and the rule by which consecutive cursor rows are
	 * merged in calcreportrows; it is replaced in onCreate by the ordinal stored under "groupby".
	 */
	private XTReportGroupBy groupBy = XTReportGroupBy.Project;
	/**
	 * Assigned in onCreate and read by almost every other method, so none of them may run before
	 * onCreate.
	 */
	private static SharedPreferences prefs;

	/**
	 * An empty string means no filter; calcreportrows adds a WHERE clause only for a non-empty
	 * value, and the filter panels show pick or clear icons from the same test.
	 */
	static String filterProjectNr = "";
	static String filterClientNr = "";
	/**
	 * Seed values: month is zero-based (0 is January), and year 0 in onCreate means no year was
	 * given, so today's month and year are used instead.
	 */
	private static int year;
	private static int month;
	/**
	 * Together with year and month this is the initial date of the from/till date pickers (dialogs
	 * 3 and 4), so it must be set before showDialog(3) or showDialog(4).
	 */
	private static int day = 1;
	/**
	 * Formats the month name and four-digit year in English regardless of device locale; used for
	 * the MONTH label and for reportTitle.
	 */
	private static DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.US);

	/**
	 * Both are written at the end of displayreportrows and handed to the signature capture, so
	 * they describe the last displayed report.
	 */
	private static String reportTitle = "";
	private static String summaryText = "";
	/**
	 * Filled from the action of the signature capture result (request 99) and passed to
	 * XTPDFAddSignature when the signed PDF is written.
	 */
	static String signatureAction = "";

	/**
	 * Sum of minutes over the rows kept by calcreportrows; it is the divisor for each pie slice
	 * share in displayreportrows.
	 */
	private static long totalMinutes = 0;

	/**
	 * Static, so a mode chosen once stays active for the next report opened in the same process
	 * unless an intent extra or saved state replaces it.
	 */
	static XTDateRangeMode dateRangeMode = XTDateRangeMode.MONTH;
	/**
	 * Inclusive bounds of the report; calcreportrows clears their time part and widens them to the
	 * range of dateRangeMode, so after a refresh both sit at midnight.
	 */
	Calendar fromDate = new GregorianCalendar();
	Calendar tillDate = new GregorianCalendar();
	XTFilterMode filterMode = XTFilterMode.All;

	/**
	 * True when the starting intent carried a client or project filter; it stops onPause from
	 * writing those filters and the other states into preferences.
	 */
	private static boolean filtersFromIntent = false;

	PermissionHelper permissionHelper = null;


	// Chart
	RelativeLayout chartLayout = null;
	/**
	 * chartView is rebuilt on each refresh; chartBitmap is a larger snapshot taken in
	 * displayreportrows and embedded in the PDF, falling back to chartView.toBitmap() there when
	 * it is null.
	 */
	GraphicalView chartView = null;
	DefaultRenderer chartRenderer = null;
	CategorySeries categorySeries = null;
	Bitmap chartBitmap = null;

	/**
	 * Slice colors are picked by slice index modulo the array length; since the chart holds at
	 * most eleven slices, only the first eleven entries are reached.
	 */
	int[] chartColors = {
			0xFF33B5E5,
			0xFFAA66CC,
			0xFF99CC00,
			0xFFFFBB33,
			0xFFFF4444,
			0xFF006699,
			0xFF660099,
			0xFF336600,
			0xFF994400,
			0xFF990000,
			0xFF00FF00,
			0xFF0000FF,
			0xFFFF00FF,
			0xFFFFFF00,
			0xFFFF0000,
			0xFF444444,
			0xFF000000
	};

	// - Chart end


	public List<ReportRow> rows = new Vector<ReportRow>(); // the currently generated report rows

	/**
	 * Shown before the HTML export thread starts and dismissed by that thread once XTExportToHtml
	 * returns or throws.
	 */
	private static ProgressDialog progressDialog = null; // the progress dialog of the HTML export

	// -- Date/Time handling --
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
		// Stores the chosen start, then seeds year/month/day from the current till date so the
		// till picker opened next starts there; the report is refreshed only after the till date
		// is set.
		public void onDateSet(DatePicker view, int pyear, int pmonth,
				int pday) {
			fromDate = new GregorianCalendar(pyear, pmonth, pday);
			year = tillDate.get(Calendar.YEAR);
			month = tillDate.get(Calendar.MONTH);
			day = tillDate.get(Calendar.DAY_OF_MONTH);
			// Chain to "Till date dialog"
			showDialog(4);
		}
	};

	private DatePickerDialog.OnDateSetListener tillDateListener = new DatePickerDialog.OnDateSetListener() {
		// The range is not checked here; calcreportrows swaps the two dates if the till date lies
		// before the from date.
		public void onDateSet(DatePicker view, int pyear, int pmonth,
				int pday) {
			tillDate = new GregorianCalendar(pyear, pmonth, pday);
			displayreportwithprogress();
		}
	};

	// ---------------
	// --- FORM INITIALISIATION HANDLER (TOP) -------------------
	// ---------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Intent extras, then the year fallback, then preferences are applied in that order, so a
		// preference only fills a filter the intent left empty.
		super.onCreate(savedInstanceState);

		permissionHelper = new PermissionHelper();

		setContentView(R.layout.reportmonth);
		MyApplication.manageActionbar(this);

		// Each extra overwrites the static value from an earlier instance; filtersFromIntent
		// becomes true when either filter extra makes a filter non-empty or null, which keeps
		// onPause from saving them.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("year"))
				year = extras.getInt("year");
			if (extras.containsKey("month"))
				month = extras.getInt("month");
			if (extras.containsKey("client_nr"))
				filterClientNr = extras.getString("client_nr");
			if (extras.containsKey("project_nr"))
				filterProjectNr = extras.getString("project_nr");

			if (extras.containsKey("fromdate"))
				fromDate.setTimeInMillis(extras.getLong("fromdate"));
			if (extras.containsKey("tilldate"))
				tillDate.setTimeInMillis(extras.getLong("tilldate"));
			if (extras.containsKey("daterangemode"))
				dateRangeMode = XTDateRangeMode.valueOf(extras.getString("daterangemode"));

			// Check, if filters are coming from intent
			filtersFromIntent = !(filterClientNr != null && filterProjectNr != null && filterProjectNr.equals("") && filterClientNr.equals(""));
		}
		
		// Falls back to today's month and year when the year is 0. Month 0 is January.
		if (year == 0) {
			Calendar cal = new GregorianCalendar();
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
		}

		// Only year and month are copied; another month starts on its 1st, so the 30th or 31st
		// does not roll into the month after. calcreportrows widens fromDate to the range of
		// dateRangeMode.
		if (year != 0) {
			if (month != fromDate.get(Calendar.MONTH) || year != fromDate.get(Calendar.YEAR))
				fromDate.set(Calendar.DAY_OF_MONTH, 1);
			fromDate.set(Calendar.MONTH, month);
			fromDate.set(Calendar.YEAR, year);
		}

		// read states from shared preferences
		prefs = PreferencesEditReportMonth.getXTPreferencesReportMonth(this);
		// Enum states are stored as ordinals, so the order of XTFilterMode and XTReportGroupBy
		// values must stay stable, or a stored 2 would load as a different mode.
		filterMode = XTFilterMode.values()[prefs.getInt("filtermode", filterMode.ordinal())];
		groupBy = XTReportGroupBy.values()[prefs.getInt("groupby", groupBy.ordinal())];
		// The stored project filter is loaded only when the intent set neither filter, and the
		// stored client only when no client came in; so an intent with only a client keeps the
		// project filter empty.
		if (filterProjectNr.equals("") && filterClientNr.equals("")) filterProjectNr = prefs.getString("project_nr", "");
		if (filterClientNr.equals("")) filterClientNr = prefs.getString("client_nr", "");

		// Tapping the report header opens the date range dialog (id 0).
		TextView lbHeader = (TextView) findViewById(R.id.lbHeader);
		lbHeader.setOnClickListener(new DateRangeClickListener());
		lbHeader.setFocusable(true);
	}


	/**
	 * The result arrives in onActivityResult with request code 1; the current client filter is
	 * passed so the selector can limit its list.
	 */
	public class ProjectPickListener implements View.OnClickListener {
		public void onClick(View v) {
			XTFuncs.XTVibrateOnClick();
			Intent intent = new Intent(v.getContext(), FormProjectSelector.class);
			intent.putExtra("client_nr", filterClientNr);
			intent.putExtra("ShowFilterProjectState", true);
			startActivityForResult(intent,1);
		}
	}

	/**
	 * Request code 2 is handled in onActivityResult as the client selector result.
	 */
	public class ClientPickListener implements View.OnClickListener {
		public void onClick(View v){
			XTFuncs.XTVibrateOnClick();
			Intent intent = new Intent(v.getContext(), FormClientSelector.class);
			startActivityForResult(intent, 2);
		} 
	}

	/**
	 * Rows set their ReportRow as the tag; the total-hours label has none, so it opens the
	 * timestamp list with the current filters and an empty location.
	 */
	public class TimestampClickListener implements View.OnClickListener {
		public void onClick(View v){
			// The timestamp list gets the full current range and mode, plus the row's project,
			// client and location when a row was tapped.
			ReportRow rr = (ReportRow) v.getTag();
			String projectnr = filterProjectNr ;
			String clientnr = filterClientNr;
			String location = "";
			if (rr != null) {
				projectnr = rr.projectNr;
				clientnr = rr.clientNr;
				location = rr.location;
			}
			XTFuncs.XTVibrateOnClick();
			XTFuncs.XTShowFormReportTimestamps(v, projectnr, clientnr, "", fromDate, tillDate, dateRangeMode, location);
		} 
	}

	/**
	 * Opens the account mode filter dialog (id 1), the same one the menu and the pick icon open.
	 */
	public class FilterModeClickListener implements View.OnClickListener {
		public void onClick(View v){
			// Pop up account mode filter dialog
			XTFuncs.XTVibrateOnClick();
			showDialog(1);
		} 
	}


	/**
	 * With Location grouping a project view makes no sense for a row that may span projects, so
	 * the timestamp list filtered by the row's location is opened instead; other groupings open
	 * the row's project.
	 */
	public class ProjectClickListener implements View.OnClickListener {
		public void onClick(View v){
			ReportRow rr = (ReportRow) v.getTag();
			XTFuncs.XTVibrateOnClick();
			if (groupBy != XTReportGroupBy.Location) {
				XTFuncs.XTShowFormProjectView(v, rr.projectNr);
			} else {
				// For location grouping, we show timestamp list with matching entries
				String projectnr = filterProjectNr ;
				String clientnr = filterClientNr;
				String location = "";
				if (rr != null) {
					projectnr = rr.projectNr;
					clientnr = rr.clientNr;
					location = rr.location;
				}
				XTFuncs.XTShowFormReportTimestamps(v, projectnr, clientnr, "", fromDate, tillDate, dateRangeMode, location);
			}
		} 
	}

	/**
	 * Opens dialog 0, whose choice sets dateRangeMode and refreshes or chains into the date
	 * pickers.
	 */
	public class DateRangeClickListener implements View.OnClickListener {
		public void onClick(View v){
			XTFuncs.XTVibrateOnClick();
			// Pop up Date Range edit dialog
			showDialog(0);
		} 
	}

	/**
	 * Both bounds move by one unit of the mode and calcreportrows re-widens them, e.g. in MONTH
	 * mode a range in one month steps back to the previous month's first and last day; a custom
	 * range keeps its span and moves one month; ALL has no case and only refreshes.
	 */
	public void onClickPrev(View v) {
		switch (dateRangeMode) {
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
		case DAY:
			fromDate.add(Calendar.DATE, -1);
			tillDate.add(Calendar.DATE, -1);
			break;
		}
		XTFuncs.XTVibrateOnClick();
		displayreportwithprogress();
	}

	/**
	 * Mirrors onClickPrev with a positive step; the same re-widening in calcreportrows keeps month
	 * and year ranges aligned to whole periods.
	 */
	public void onClickNext(View v) {
		// Increment year/month
		switch (dateRangeMode) {
		case WEEK:
			fromDate.add(Calendar.WEEK_OF_YEAR, 1);
			tillDate.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case MONTH:
			fromDate.add(Calendar.MONTH, 1);
			tillDate.add(Calendar.MONTH, 1);
			break;
		case DATEFROM_DATETILL:
			fromDate.add(Calendar.MONTH, 1);
			tillDate.add(Calendar.MONTH, 1);
			break;
		case YEAR:
			fromDate.add(Calendar.YEAR, 1);
			tillDate.add(Calendar.YEAR, 1);
			break;
		case DAY:
			fromDate.add(Calendar.DATE, 1);
			tillDate.add(Calendar.DATE, 1);
			break;
		}
		XTFuncs.XTVibrateOnClick();
		displayreportwithprogress();
	}

	/**
	 * Resets the account mode filter to All; onPause later stores that state unless the filters
	 * came from the intent.
	 */
	public void onClickFilterAccountmodeClear(View v) {
		// clear filter
		filterMode = XTFilterMode.All;
		displayreportwithprogress();
	}

	public void onClickFilterAccountmodePick(View v) { 
		// Dialog with Account Mode filter
		XTFuncs.XTVibrateOnClick();
		showDialog(1);
	}

	/**
	 * Clearing the project filter also hides the project filter panel in displayreportrows, which
	 * shows it only while a project is set.
	 */
	public void onClickFilterProjectClear(View v) {
		// clear filter
		filterProjectNr = "";
		displayreportwithprogress();
	}

	/**
	 * Same selector and request code 2 as ClientPickListener and the menu item.
	 */
	public void onClickFilterClientPick(View v) {
		// Pick a client
		XTFuncs.XTVibrateOnClick();
		Intent intent = new Intent(v.getContext(), FormClientSelector.class);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Clearing only the client leaves any project filter in place.
	 */
	public void onClickFilterClientClear(View v) { 
		// clear filter
		filterClientNr = "";
		displayreportwithprogress();
	}

	/**
	 * Passes the current client so the project selector can restrict its choices; the result comes
	 * back with request code 1.
	 */
	public void onClickFilterProjectPick(View v) {
		// Pick a project-nr
		XTFuncs.XTVibrateOnClick();
		Intent intent = new Intent(v.getContext(), FormProjectSelector.class);
		intent.putExtra("client_nr", filterClientNr);
		intent.putExtra("ShowFilterProjectState", true);
		startActivityForResult(intent,1);
	}

	@Override
	public void onPause() {
		// Runs on every pause, so the last states are saved even when the activity is later
		// killed.
		super.onPause();

		// Stored as ordinals and strings; onCreate reads the same keys back.
		if (! filtersFromIntent) {
			// Filter via Intent parameter have a limited live-span (visible until the next activty-start), but won't overwrite the last used prefs
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt("groupby", groupBy.ordinal());
			ed.putInt("filtermode", filterMode.ordinal());
			ed.putString("client_nr", filterClientNr);
			ed.putString("project_nr", filterProjectNr);
			ed.apply();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.opt_reportmonth_daterange_all:
			dateRangeMode = XTDateRangeMode.ALL;
			displayreportwithprogress();
			return true;
		case R.id.opt_reportmonth_daterange_week:
			dateRangeMode = XTDateRangeMode.WEEK;
			displayreportwithprogress();
			return true;
		case R.id.opt_reportmonth_daterange_day:
			dateRangeMode = XTDateRangeMode.DAY;
			displayreportwithprogress();
			return true;
		case R.id.opt_reportmonth_daterange_month:
			dateRangeMode = XTDateRangeMode.MONTH;
			displayreportwithprogress();
			return true;
		case R.id.opt_reportmonth_daterange_year:
			dateRangeMode = XTDateRangeMode.YEAR;
			displayreportwithprogress();
			return true;
		case R.id.opt_reportmonth_daterange_fromto:
			// The custom range is not refreshed here; the from picker opens with the current start
			// date and chains to the till picker, whose listener refreshes.
			dateRangeMode = XTDateRangeMode.DATEFROM_DATETILL;
			year = fromDate.get(Calendar.YEAR);
			month = fromDate.get(Calendar.MONTH);
			day = fromDate.get(Calendar.DAY_OF_MONTH);
			showDialog(3);
			return true;
		case R.id.opt_reportmonth_export_pdf:
			// print a PDF
			if (permissionHelper.checkAndRequestPermissionStorage(this)) {
				PdfExporter pdfexp = new PdfExporter(this, new ReportMonthPdfExporter(this), filterClientNr, filterProjectNr, fromDate, tillDate, false);
				pdfexp.exportPDFwithprogress();
			}
			return true;
		case R.id.opt_reportmonth_export_pdf_with_signature:
			// print a PDF with signature: capture the signature first
			PdfExporter.startSignatureCaptureActivity(this, reportTitle, summaryText);
			return true;
		case R.id.opt_reportmonth_export_html:
			// save as HTML
			if (permissionHelper.checkAndRequestPermissionStorage(this)) {
				// Ends without showing the progress dialog when external storage is not available.
				if (!XTFuncs.isExternalStorageAvailMessage(this)) return true;
				progressDialog = ProgressDialog.show(this, getString(R.string.txtPleaseWait), getString(R.string.txtGeneratingHTML), true);
				new Thread() {
					public void run() {
						try {
							XTExportToHtml(FormReportMonth.this, "");
						} catch (Exception e) {
							e.getMessage();
						}
						progressDialog.dismiss();
					}
				}.start();
			}
			return true;

		case R.id.opt_reportmonth_filter_client:
			// Select filter/client
			startActivityForResult(new Intent(this, FormClientSelector.class), 2);
			return true;

		case R.id.opt_reportmonth_filter_project:
			// Select filter/project
			Intent intent = new Intent(this, FormProjectSelector.class);
			intent.putExtra("client_nr", filterClientNr);
			intent.putExtra("ShowFilterProjectState", true);
			startActivityForResult(intent, 1);
			return true;

		case R.id.opt_reportmonth_filter_accountmode:
			// Filter -> AccountMode -> Dialog
			showDialog(1);
			return true;

		case R.id.opt_reportmonth_groupby_project:
			// Group By Project
			groupBy = XTReportGroupBy.Project;
			// Setting the checked state here keeps the radio group in sync before
			// onPrepareOptionsMenu runs again.
			item.setChecked(true);
			displayreportwithprogress();
			return true;
		case R.id.opt_reportmonth_groupby_client:
			// Group By Client
			groupBy = XTReportGroupBy.Client;
			item.setChecked(true);
			displayreportwithprogress();
			return true;

		case R.id.opt_reportmonth_groupby_mainproject:
			// Group By Mainproject
			groupBy = XTReportGroupBy.Mainproject;
			item.setChecked(true);
			displayreportwithprogress();
			return true;

		case R.id.opt_reportmonth_groupby_todo:
			// Group By Todo
			groupBy = XTReportGroupBy.Todo;
			item.setChecked(true);
			displayreportwithprogress();
			return true;

		case R.id.opt_reportmonth_groupby_location:
			// Group By Location
			groupBy = XTReportGroupBy.Location;
			item.setChecked(true);
			displayreportwithprogress();
			return true;

		case R.id.opt_reportmonth_thismonth:
			// Both bounds are set to now and the mode to MONTH, so calcreportrows widens them to
			// the first and last day of the current month.
			Calendar cal = new GregorianCalendar();
			fromDate.setTime(cal.getTime());
			tillDate.setTime(cal.getTime());
			dateRangeMode = XTDateRangeMode.MONTH;
			displayreportwithprogress();
			return true;

		case R.id.opt_reportmonth_preferences:
			// No result handling is needed for request 6; returning here runs onResume, which
			// reloads the report with the new settings.
			startActivityForResult(new Intent(this, PreferencesEditReportMonth.class),6);
			return true;

		case R.id.opt_reportmonth_addtimestamp:
			// Add a timestamp with the given project-nr.
			intent = new Intent(this,FormTimestampEdit.class);
			intent.putExtra("project_nr", filterProjectNr);
			startActivityForResult(intent,6);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reportmonth_menu, menu);

		// Set PDF export menu-option visible or not
		MenuItem opt = menu.findItem(R.id.opt_reportmonth_export_pdf);
		// PDF export is shown with the export right and either a trial build or both reporting
		// flags; the signed variant also needs the signature module.
		opt.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled)));
		
		opt = menu.findItem(R.id.opt_reportmonth_export_pdf_with_signature);
		opt.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled && MyApplication.isSignatureModuleEnabled)));

		opt = menu.findItem(R.id.opt_reportmonth_export_html);
		// HTML export is shown with the export right when the build is a trial, PDF reporting is
		// off, or the "htmlexportshowalways" preference is on.
		opt.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || !MyApplication.isPdfReportingEnabled  || prefs.getBoolean("htmlexportshowalways", true)));

		// Hide Client-filter when not configured
		menu.findItem(R.id.opt_reportmonth_filter_client).setVisible(prefs.getBoolean("useclients", true));
		menu.findItem(R.id.opt_reportmonth_groupby_client).setVisible(prefs.getBoolean("useclients", true));

		// Hide Mainproject-groupby when not configured
		menu.findItem(R.id.opt_reportmonth_groupby_mainproject).setVisible(prefs.getBoolean("usemainprojects", true));

		// Hide Todo-groupby when not configured
		menu.findItem(R.id.opt_reportmonth_groupby_todo).setVisible(prefs.getBoolean("usetodos", true));

		// Timestamp-Add-Item when right is NOT disabled
		opt = menu.findItem(R.id.opt_reportmonth_addtimestamp);
		opt.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd));
		// Export items only with the export right
		opt = menu.findItem(R.id.opt_reportmonth_export);
		opt.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set according checkbox-states on menu open ...
		switch (dateRangeMode) {
		case ALL:
			menu.findItem(R.id.opt_reportmonth_daterange_all).setChecked(true);
			break;
		case DATEFROM_DATETILL:
			menu.findItem(R.id.opt_reportmonth_daterange_fromto).setChecked(true);
			break;
		case DAY:
			menu.findItem(R.id.opt_reportmonth_daterange_day).setChecked(true);
			break;
		case MONTH:
			menu.findItem(R.id.opt_reportmonth_daterange_month).setChecked(true);
			break;
		case WEEK:
			menu.findItem(R.id.opt_reportmonth_daterange_week).setChecked(true);
			break;
		case YEAR:
			menu.findItem(R.id.opt_reportmonth_daterange_year).setChecked(true);
			break;
		}

		// Set according checkbox-state on menu open ...
		if (groupBy == XTReportGroupBy.Client) menu.findItem(R.id.opt_reportmonth_groupby_client).setChecked(true);
		else if (groupBy == XTReportGroupBy.Mainproject) menu.findItem(R.id.opt_reportmonth_groupby_mainproject).setChecked(true);
		else if (groupBy == XTReportGroupBy.Project) menu.findItem(R.id.opt_reportmonth_groupby_project).setChecked(true);
		else if (groupBy == XTReportGroupBy.Todo) menu.findItem(R.id.opt_reportmonth_groupby_todo).setChecked(true);
		else if (groupBy == XTReportGroupBy.Location) menu.findItem(R.id.opt_reportmonth_groupby_location).setChecked(true);

		// update the status of some menu items 
		CheckMenuEnabled(menu);

		return true;
	}

	/**
	 * Export items are enabled only while rows holds at least one row; a null menu is ignored.
	 */
	public void CheckMenuEnabled(Menu menu) {
		if (menu == null) return;

		MenuItem opt;

		// enable/disable PDF printing, according to list contents
		opt = menu.findItem(R.id.opt_reportmonth_export_pdf);
		if (opt != null) opt.setEnabled(rows != null && !rows.isEmpty());

		opt = menu.findItem(R.id.opt_reportmonth_export_pdf_with_signature);
		if (opt != null) opt.setEnabled(rows != null && !rows.isEmpty());

		opt = menu.findItem(R.id.opt_reportmonth_export_html);
		if (opt != null) opt.setEnabled(rows != null && !rows.isEmpty());
	}

	@Override
	public boolean onMenuOpened (int featureId, Menu menu) {
		XTFuncs.ShowIconsInMenu(featureId, menu);
		CheckMenuEnabled(menu);
		return super.onMenuOpened(featureId, menu);
	}

	// --------------
	// --- DIALOG SECTION ---
	// --------------

	@Override
	protected Dialog onCreateDialog(int id) {
		final View slider_view;

		switch (id) {
		case 0: // Select DateRange
			return new AlertDialog.Builder(FormReportMonth.this)
			.setTitle(getString(R.string.txtDaterange))
			.setSingleChoiceItems(R.array.select_dialog_daterange, dateRangeMode.ordinal(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichItem) {
					// The list index is used as the enum ordinal, so the string arrays must list
					// items in the same order as the enum values.
					dateRangeMode = XTDateRangeMode.values()[whichItem];
					removeDialog(0);
					// A custom range first seeds the picker from fromDate and opens dialog 3;
					// other modes refresh at once.
					if (dateRangeMode == XTDateRangeMode.DATEFROM_DATETILL) {
						year = fromDate.get(Calendar.YEAR);
						month = fromDate.get(Calendar.MONTH);
						day = fromDate.get(Calendar.DAY_OF_MONTH);
						showDialog(3);
					} else {
						displayreportwithprogress();
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(0);
				}
			})
			.create();

		case 1: // Select accountmode filter
			return new AlertDialog.Builder(FormReportMonth.this)
			.setTitle(getString(R.string.txtFilter))
			.setSingleChoiceItems(R.array.select_dialog_filter_accountmode, filterMode.ordinal(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichItem) {
					// The filter is applied before the dialog is removed; the refresh runs in the
					// background, so the order has no visible effect.
					filterMode = XTFilterMode.values()[whichItem];
					displayreportwithprogress();
					removeDialog(1);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(1);
				}
			})
			.create();

		case 2: // Edit/enter month value slider
			// The slider runs 0 to 11 like a zero-based month and the label shows progress + 1,
			// e.g. progress 0 reads as month 1.
			slider_view = LayoutInflater.from(this).inflate(R.layout.dialog_slider_entry, null);
			SeekBar seekbar = (SeekBar) slider_view.findViewById(R.id.slider_edit);
			seekbar.setMax(11);
			seekbar.setProgress(month);
			final TextView mytext = (TextView) slider_view.findViewById(R.id.slider_view);
			mytext.setText(getString(R.string.colMonth) + String.format(Locale.getDefault(), " %d", month + 1));
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					mytext.setText(getString(R.string.colMonth) + String.format(Locale.getDefault(), " %d", progress + 1));
				}
			});

			return new AlertDialog.Builder(FormReportMonth.this)
			.setTitle(getString(R.string.txtChangeMonth))
			.setView(slider_view)
			.setPositiveButton(getString(R.string.txtOk), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Only the static month is replaced before the refresh.
					month = ((SeekBar) slider_view.findViewById(R.id.slider_edit)).getProgress();	
					displayreportwithprogress();
				}
			})
			.setNegativeButton(getString(R.string.txtCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
				}
			})
			.create();
		case 3: // Edit dateFrom
			// Both pickers open on the static year/month/day, which the callers set just before
			// showDialog.
			return new DatePickerDialog(this, fromDateListener, year, month, day);
		case 4: // Edit dateTill
			return new DatePickerDialog(this, tillDateListener, year, month, day);
		// Opened from the group-by sub header and the project column header.
		case 5: // Select grouping
			return new AlertDialog.Builder(FormReportMonth.this)
			.setTitle(getString(R.string.txtGroupedBy))
			.setSingleChoiceItems(R.array.select_dialog_groupby, groupBy.ordinal(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichItem) {
					groupBy = XTReportGroupBy.values()[whichItem];
					displayreportwithprogress();
					removeDialog(5);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(5);
				}
			})
			.create();
		}
		// Any other id yields no dialog.
		return null;
	}

	// --------------
	// --- DIALOG SECTION (end)---
	// --------------

	public class ReportRow {
		String clientName = "", projectName = "", projectNr = "", clientNr = "", mainProjectName = "";
		String todoNr = ""; String todoSubject = ""; int todoNumber = 0;
		String mainProjectNumber = "";
		String displayName = "";
		String projectNumber = "";
		String location = "";
		long minutes = 0;
		double money = 0.0;
		long clientId = 0;
		int color;	// chart color
	}

	/**
	 * Writes the current rows as a PDF table into a folder on external storage and returns the
	 * absolute path; it reads the header and date range labels, so displayreportrows must have
	 * filled them.
	 */
	public String XTExportToPDF(String filename, Calendar startdate, String daterangeFilename, Boolean showSignature) throws DocumentException, IOException {
		boolean useMoney = (prefs.getBoolean("showmoney",true) && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView));
		boolean useClients = prefs.getBoolean("useclients",true);
		boolean useTodos = prefs.getBoolean("usetodos",true);
		String dateRangeString = ((TextView) findViewById(R.id.lbDateRange)).getText().toString();
		String headerText = ((TextView) findViewById(R.id.lbHeader)).getText().toString();

		SimpleDateFormat datef = new SimpleDateFormat("yyyyMM", Locale.US);
		// Only year and month of startdate are used, e.g. a start in May yields the suffix
		// "<year>05".
		String startDateString = datef.format(startdate.getTimeInMillis());

		// An empty filename gives "<mode name>_<yyyyMM>.pdf"; any other value is used unchanged as
		// the file name.
		String fName = (filename.equals("")) ? dateRangeMode.getFileName(this) + "_" + startDateString + ".pdf" : filename;
		
		// The folder is created on first use, including missing parent folders.
		File dir = new File(Environment.getExternalStorageDirectory(),"xperttimer");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		File file = new File(dir, fName);
		// complete path + name
		
		// ---------- PDF ----------
		Document document = PdfExporter.Initialize(prefs, false);
		try {
			PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile()));

			XTFuncs.XTPDFCreateHeader(this,document, headerText, dateRangeString, filterClientNr, filterProjectNr, true, filterMode, "");

			// An empty report still produces a file, holding the header and a red "no records"
			// line.
			if (rows.size() == 0) {
				document.add(new Paragraph(new Chunk(getString(R.string.txtNoRecordsFound), XTFuncs.redHeadingFont)));
			} else {
				// The chart is embedded only while it is visible on screen and the "printchart"
				// preference is on; the higher-resolution bitmap from displayreportrows is
				// preferred over a fresh view snapshot.
				boolean printchart = (chartLayout.getVisibility() == View.VISIBLE && prefs.getBoolean("printchart",true));
				if (printchart) {
					// Print the chart
					if (chartBitmap == null)
						chartBitmap = chartView.toBitmap();

					if (chartBitmap != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						chartBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						Image myImg = Image.getInstance(stream.toByteArray()); 
						// Scaled to fit the page width less both borders and another 100 points,
						// and at most 400 points high, keeping its aspect ratio.
						myImg.scaleToFit(document.getPageSize().getWidth() - document.getPageSize().getBorderWidthRight() - document.getPageSize().getBorderWidthLeft() - 100, 400f);
						document.add(myImg);

						Paragraph p = new Paragraph();
						XTFuncs.XTPDFAddEmptyLine(p, 1);
						document.add(p);
					}
				}

				// One column per field: e.g. clients on, group by Project, money on and chart
				// printed gives 2 + 1 + 0 + 1 + 1 = 5 columns (color, client, project, time,
				// money); grouping by Client drops the project column.
				int iTableColumnCount = (useClients ? 2 : 1);
				if (groupBy != XTReportGroupBy.Client) iTableColumnCount++;
				if (groupBy == XTReportGroupBy.Todo && useTodos) iTableColumnCount++;
				if (useMoney) iTableColumnCount ++;
				if (printchart) iTableColumnCount ++;

				// now the main content table with all entries
				Paragraph paTable = new Paragraph();
				paTable.setFont(XTFuncs.boldBlueSmallFont);
				PdfPTable table = new PdfPTable(iTableColumnCount);
				table.getDefaultCell().setPadding(3);
				table.getDefaultCell().setBorderWidth(1);
				table.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.setWidthPercentage(100);

				// XTPDFTableAddColumn writes a header cell, stores the wanted width in widths and
				// returns the next column index; remainColNr ends on the project column, or the
				// client column when grouping by client, and stays 0 when neither is added.
				int colNr = 0;
				int remainColNr = 0; // column which gets the remaining width
				float[] widths = new float[iTableColumnCount];
				paTable.add(table);
				if (printchart) colNr = XTFuncs.XTPDFTableAddColumn(table, widths, colNr, " ", Element.ALIGN_LEFT, 3f);
				if (useClients) {
					remainColNr = colNr;
					colNr = XTFuncs.XTPDFTableAddColumn(table, widths, colNr, getString(R.string.colClient), Element.ALIGN_LEFT, 25);
				}
				if (groupBy != XTReportGroupBy.Client) {
					remainColNr = colNr;
					colNr = XTFuncs.XTPDFTableAddColumn(table, widths, colNr, getString(R.string.colProject), Element.ALIGN_LEFT, 0);
				}
				if (groupBy == XTReportGroupBy.Todo && useTodos) colNr = XTFuncs.XTPDFTableAddColumn(table, widths, colNr, getString(R.string.colTask), Element.ALIGN_LEFT, 25);
				colNr = XTFuncs.XTPDFTableAddColumn(table, widths, colNr, getString(R.string.colTotaltime), Element.ALIGN_RIGHT, 10);
				if (useMoney) XTFuncs.XTPDFTableAddColumn(table, widths, colNr, getString(R.string.colTotalMoney), Element.ALIGN_RIGHT, 10);

				// set table relative column widths
				// Note: The project column (or else the client column) gets the remaining width in percent
				float iPerCentRemain = 100f;
				for (int i=0; i<iTableColumnCount; i++) {
					if (iPerCentRemain > 0) iPerCentRemain -= widths[i];
					else widths[i] = 0f;
				}
				widths[remainColNr] = iPerCentRemain;
				table.setWidths(widths);

				// The first row repeats as the header on each page; the border width is then set
				// to 0 for the data cells added next.
				table.setHeaderRows(1);
				table.getDefaultCell().setBorderWidth(0);

				double fSumMoney = 0;
				long lSumMinutes = 0;
				// Sums are taken from the rows as printed, so they equal the on-screen totals of
				// the same refresh.
				for (int i=0; i < rows.size(); i++) { // dump all records
					ReportRow rr =  rows.get(i);
					lSumMinutes += rr.minutes;
					fSumMoney += rr.money;

					// color cell of the chart slice
					if (printchart) {
						// The chart color int is split into its red, green and blue parts to build
						// the color the PDF library uses for the cell background.
						XTFuncs.XTPDFTableAddColumnData(table, "", XTFuncs.columnDataFont, new Color(android.graphics.Color.red(rr.color), android.graphics.Color.green(rr.color), android.graphics.Color.blue(rr.color)));
					}

					if (useClients) {
						// An empty client name prints a placeholder rather than an empty cell.
						String sClientname = rr.clientName.equals("") ? "< " + getString(R.string.txtNoClient) + " >" : XTFuncs.XTBuildClientname(rr.clientName, rr.clientId);
						XTFuncs.XTPDFTableAddColumnData(table, sClientname);
					}

					if (groupBy != XTReportGroupBy.Client) {
						XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.XTBuildProjectname("", rr.mainProjectName, rr.projectName, rr.projectNumber, 0, rr.mainProjectNumber));
					}

					if (groupBy == XTReportGroupBy.Todo && useTodos) {
						XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.XTBuildTodoSubject(rr.todoSubject, rr.todoNumber, true));
					}

					//total times and money
					XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.XTMinutesToTimeStringTextual(this, rr.minutes, true), Element.ALIGN_RIGHT);

					if (useMoney) {
						// Zero or negative money prints a blank cell.
						XTFuncs.XTPDFTableAddColumnData(table, (rr.money <= 0) ? " " : XTFuncs.XTMoneyString(rr.money), Element.ALIGN_RIGHT);
					}
				}

				// sum-footer-row
				if (printchart) {
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
				}
				if (useClients) {
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
				}

				if (groupBy == XTReportGroupBy.Todo && useTodos) {
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
				}

				if (groupBy != XTReportGroupBy.Client) {
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, getString(R.string.colGrandTotal), Element.ALIGN_RIGHT);
				}

				XTFuncs.XTPDFTableAddColumnGroupFooter(table, XTFuncs.XTMinutesToTimeStringTextual(this, lSumMinutes, true), Element.ALIGN_RIGHT);

				if (useMoney) {
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, XTFuncs.XTMoneyString(fSumMoney), Element.ALIGN_RIGHT);
				}
				document.add(paTable);

				// The signature follows the table and is added only for a non-empty report.
				if (showSignature)
					XTFuncs.XTPDFAddSignature(this, document, XTFuncs.lastSelectedPath, signatureAction);
			}
		} catch (DocumentException e) {
			e.getMessage();
			throw e;
		} catch (IOException e) {
			e.getMessage();
			throw e;
		} finally {
			document.close();
		}
		// ---------- end of PDF ----------

		return file.getAbsoluteFile().toString();
	}


	/**
	 * Runs on the RefreshTask worker thread: it turns fromDate/tillDate into a whole-period range,
	 * builds and runs one grouped SQL query, then merges consecutive cursor rows into rows
	 * according to groupBy.
	 */
	public void calcreportrows() {
		// Local exclusive upper bound, one day after tillDate; the field tillDate itself stays the
		// inclusive last day.
		Calendar tilldate = new GregorianCalendar();
		totalMinutes = 0;

		String mynull = "";
		String addwhere = "";
		List<String> args = new ArrayList<String>();
		StringBuilder sb;

		// clear rows
		rows.clear();

		// Both bounds start at midnight, so the range covers whole days.
		fromDate = XTFuncs.XTDateClearTime(fromDate);
		tillDate = XTFuncs.XTDateClearTime(tillDate);

		// Widens the bounds to the mode: MONTH moves to the 1st and last day of fromDate's month
		// (e.g. any day of a 30-day month gives the 1st to the 30th), WEEK to the locale's first
		// weekday plus 6 days, YEAR to days 1 through 365 or 366, DAY sets till equal to from; ALL
		// and custom ranges keep their bounds.
		switch (dateRangeMode) {
		case ALL:
			break;
		case DAY:
			tillDate.setTime(fromDate.getTime());
			break;
		case DATEFROM_DATETILL:
			break;
		case MONTH:
			fromDate.set(Calendar.DATE, 1);
			tillDate.set(Calendar.MONTH, fromDate.get(Calendar.MONTH));
			tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
			tillDate.set(Calendar.DATE, fromDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			break;
		case WEEK:
			fromDate.set(Calendar.DAY_OF_WEEK, fromDate.getFirstDayOfWeek());
			tillDate.setTime(fromDate.getTime());
			tillDate.add(Calendar.DAY_OF_WEEK, 6);
			break;
		case YEAR:
			fromDate.set(Calendar.DAY_OF_YEAR, 1);
			tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
			tillDate.set(Calendar.DAY_OF_YEAR, fromDate.getActualMaximum(Calendar.DAY_OF_YEAR));
			break;
		}

		// Swapping keeps a custom range usable when the till date was picked before the from date.
		if (fromDate.after(tillDate)) {
			// mixed up order - swap dates :)
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(fromDate.getTimeInMillis());
			fromDate.setTimeInMillis(tillDate.getTimeInMillis());
			tillDate.setTimeInMillis(c.getTimeInMillis());
		}

		tilldate.setTime(tillDate.getTime());
		// Adding one day and comparing with "<" includes all entries of the last day, e.g. a till
		// date of the 30th at midnight yields the bound of the 31st at midnight (or the 1st of the
		// next month).
		tilldate.add(Calendar.DAY_OF_YEAR, 1);


		// ALL adds no date clause; the bounds are numbers in milliseconds and are written into the
		// SQL text, while the filter numbers go through "?" arguments.
		if (dateRangeMode != XTDateRangeMode.ALL) {
			sb  = new StringBuilder();
			sb.append(" and (")
			.append("(times.itemdate >= ").append(String.valueOf(fromDate.getTimeInMillis())).append(")")
			.append(" and ")
			.append("(times.itemdate < ").append(String.valueOf(tilldate.getTimeInMillis())).append(")")
			.append(")");
			addwhere = sb.toString();
		}

		// Matches entries of the project itself and of any project whose parent is that project,
		// so each of the two placeholders gets the same argument.
		if (!filterProjectNr.equals("")) {
			sb = new StringBuilder(addwhere);
			sb.append(" and ")
			.append("((times.project_nr = ?)")
			.append(" or ")
			.append("(projects.parent_project_nr = ?)")
			.append(") ");
			args.add(filterProjectNr);
			args.add(filterProjectNr);
			addwhere = sb.toString();
		}

		// The client filter goes through a subselect of the client's projects that are neither
		// archived nor cancelled.
		if (!filterClientNr.equals("")) {
			sb = new StringBuilder(addwhere);
			sb.append(" and (times.project_nr in")
			.append(" (select project_nr from projects where archived is null and storniert is null and client_nr = ?")
			.append(")) ");
			args.add(filterClientNr);
			addwhere = sb.toString();
		}
		// add the criteria of the filter mode
		switch (filterMode.ordinal()) {
		case 1:
			addwhere += " and (projects.accountmode <> 0) ";
			break;
		case 2:
			addwhere += " and (projects.accountmode = 0) ";
			break;
		case 3:
			addwhere += String.format(Locale.US, " and (times.state = %d) ", 0);
			break;
		case 4:
			addwhere += String.format(Locale.US, " and (times.state = %d) ", 1);
			break;
		case 5:
			addwhere += String.format(Locale.US, " and (times.state = %d) ", 2);
			break;
		case 6:
			addwhere += " and (times.manualentry = 1) ";
			break;
		}

		String sqlstring = "";
		sb = new StringBuilder();

		// Column indices used below: 0 project name, 1 client name, 2 minutes, 3 money, 4 project
		// nr, 5 billing unit, 6 price per unit, 7 account mode, 8 client id, 9 project number, 10
		// client nr, 11 main project name, 12 main project number, 13 state, 14 task subject, 15
		// task nr, 16 task number, 17 location, 18 price source. Inner joins keep only entries
		// with a parent project and a task row, and only finished, non-cancelled entries.
		sb.append("SELECT projects.projectname as projectname,clients.clientname as clientname,  sum(times.minutesneeded) as totalminutes,  sum(times.minutesneeded*projects.priceperbillingunit/projects.billingunit) as totalmoney,  times.project_nr,  projects.billingunit as billingunit, projects.priceperbillingunit as priceperbillingunit, projects.accountmode as accountmode,  clients.clientid, projects.projectnumber, projects.client_nr, pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber, times.state,  todo.subject, todo.todo_nr, todo.todonumber, times.location, projects.getpricefrom  from times  inner join projects on times.project_nr = projects.project_nr  inner join clients on projects.client_nr = clients.client_nr  inner join projects as pp on pp.project_nr = projects.parent_project_nr  inner join todo on todo.todo_nr = times.todo_nr  where times.tilltime not null and times.storniert is null and projects.archived is null and projects.storniert is null and clients.storniert is null ");
		// SQL groups finely by project, task and state; the coarser groupBy is applied afterwards
		// by merging rows, and Location grouping puts location first.
		sb.append(addwhere).append(" group by ");
		sb.append((groupBy != XTReportGroupBy.Location ? mynull : "times.location,"));
		sb.append("times.project_nr,projects.projectname,clients.clientname, projects.billingunit, projects.priceperbillingunit, projects.accountmode,todo.subject, todo.todo_nr,todo.todonumber,times.state ");
		sb.append(" order by ");
		// The merge loop only joins neighbouring cursor rows, so it depends on this order putting
		// rows of one group next to each other, with location first for Location grouping.
		sb.append((groupBy != XTReportGroupBy.Location ? mynull : "times.location,"));
		sb.append("clients.clientname,pp.projectname,projects.projectname,times.project_nr, todo.subject, todo.todo_nr,todo.todonumber,times.state ");
		sqlstring = sb.toString();

		// Arguments are listed in the order their "?" appear: project filter twice, then the
		// client filter.
		Cursor c = SqlHelper.database.rawQuery(sqlstring, args.toArray(new String[0]));
		if (c != null) {
			ReportRow rr = null;
			// On an empty result isAfterLast is true right away and no row is added.
			c.moveToFirst();
			// Each pass starts a new group from the current cursor row and consumes all following
			// rows that belong to it.
			while (!c.isAfterLast()) {
				// The first row of a group supplies all names and keys; later merged rows only add
				// minutes and money.
				rr = new ReportRow();
				rr.projectName = c.getString(0);
				rr.clientName = c.getString(1);
				rr.projectNr = c.getString(4);
				rr.clientNr = c.getString(10);

				c.getInt(5);
				c.getFloat(6);
				c.getInt(7);
				rr.clientId = c.getLong(8);
				rr.projectNumber = c.getString(9);
				rr.mainProjectName = c.getString(11);
				rr.mainProjectNumber = c.getString(12);
				rr.todoSubject = c.getString(14);
				rr.todoNr = c.getString(15);
				rr.todoNumber = c.getInt(16);
				rr.location = c.getString(17);
				// A NULL location becomes "", so the equals tests below and the display name work
				// on a string.
				if (rr.location == null) rr.location = "";
				// join all rows of the same group
				while (!c.isAfterLast() && 
						( (groupBy == XTReportGroupBy.Client && rr.clientNr.equals(c.getString(10)))
								|| (groupBy == XTReportGroupBy.Mainproject && rr.mainProjectName.equals(c.getString(11)))
								|| (groupBy == XTReportGroupBy.Project && rr.projectNr.equals(c.getString(4)))
								|| (groupBy == XTReportGroupBy.Location && (rr.location.equals(c.getString(17)) || c.isNull(17))) // some events shots NULL as location value, but they are counted in anyways ...
								|| (groupBy == XTReportGroupBy.Todo && rr.todoNr.equals(c.getString(15)) && rr.projectNr.equals(c.getString(4)))
								)) {
					// The row that seeded the group matches itself, so its minutes are counted
					// first; with Location grouping, rows with a NULL location also join the
					// current group.
					rr.minutes += c.getLong(2);
					// Money is added only for account mode 2, a state other than 1 and a price
					// source of 0, e.g. mode 2, state 0, source 0 adds column 3; other rows add
					// minutes only.
					if (c.getInt(7) == 2 && c.getInt(13) != 1 && c.getInt(18) == 0)
						rr.money += c.getFloat(3);
					c.moveToNext();
				}

				// Groups with no minutes are dropped and do not count toward totalMinutes.
				if (rr.minutes > 0) {
					switch (groupBy) {
					case Client:
						rr.displayName = (rr.clientName.equals("") ? "< " + getString(R.string.txtNoClient) + " >" : XTFuncs.XTBuildClientname(rr.clientName, rr.clientId));
						break;
					case Mainproject:
						// The client name is put in front of the project name only when no client
						// filter is set, since a filtered report has one client anyway.
						rr.displayName = XTFuncs.XTBuildProjectname((filterClientNr.equals("") ? rr.clientName : ""), rr.mainProjectName,"", "", rr.clientId, rr.mainProjectNumber);
						break;
					case Project:
						rr.displayName = XTFuncs.XTBuildProjectname((filterClientNr.equals("") ? rr.clientName : ""), rr.mainProjectName,rr.projectName, rr.projectNumber, rr.clientId, rr.mainProjectNumber);
						break;
					case Todo:
						// The task subject is appended after a » mark, and only when the subject
						// is not empty.
						rr.displayName = XTFuncs.XTBuildProjectname((filterClientNr.equals("") ? rr.clientName : ""), rr.mainProjectName,rr.projectName, rr.projectNumber, rr.clientId, rr.mainProjectNumber) + ((rr.todoSubject.equals("")) ? "" : " \u00bb " + XTFuncs.XTBuildTodoSubject(rr.todoSubject,  (rr.todoNumber), true));
						break;
					case Location:
						// Entries without a location are grouped under a placeholder label.
						rr.displayName = rr.location.equals("") ? "< " + getString(R.string.txtNoLocation) + " >" : rr.location;
						break;
					default:
						rr.displayName = "";
					}

					rows.add(rr);
					totalMinutes += rr.minutes;
				}

				if (!c.isAfterLast() && (
						(groupBy == XTReportGroupBy.Client && rr.clientNr.equals(c.getString(10)))
						||(groupBy == XTReportGroupBy.Mainproject && rr.mainProjectName.equals(c.getString(11)))
						||(groupBy == XTReportGroupBy.Project && rr.projectNr.equals(c.getString(4)))
						||(groupBy == XTReportGroupBy.Location && (rr.location.equals(c.getString(17)) || c.isNull(17))) // some events shots NULL as location value, but they are counted in anyways ...
						||(groupBy == XTReportGroupBy.Todo && rr.todoNr.equals(c.getString(15)) && rr.projectNr.equals(c.getString(4)))
						)) 
					c.moveToNext();
			}
			c.close();
		}

		// Rows are reordered with ReportMonthComparator on total minutes only while the chart is
		// visible, so the table then follows the slice order; otherwise the SQL order stays.
		if (chartLayout.getVisibility() == View.VISIBLE)
			Collections.sort(rows, new ReportMonthComparator(this, "totalminutes"));
	}


	/**
	 * Runs on the UI thread after calcreportrows and fills the filter labels, date range and
	 * header texts, the pie chart and the table, then stores reportTitle and summaryText; it reads
	 * rows and totalMinutes, so it must follow a finished calcreportrows.
	 */
	public void displayreportrows() {
		// Two translucent backgrounds that alternate per table row.
		int[] rowColors = { 0x30FFFFFF, 0x30808080 };
		boolean useMoney = (prefs.getBoolean("showmoney",true) && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView));
		boolean useClients = prefs.getBoolean("useclients",true);
		boolean useMainprojects = prefs.getBoolean("usemainprojects",true);
		boolean useTodos = prefs.getBoolean("usetodos",true);
		StringBuilder sb;

		// On devices with the newer API, the layout changes below are animated.
		if (MyApplication.supportsMaterialApi) {
			// update with animation !
			TransitionManager.beginDelayedTransition((RelativeLayout) findViewById(R.id.paMain));
		}

		LayoutInflater inflater = this.getLayoutInflater();

		// Bind client/project-filter edit views
		TextView t;

		// Filter labels are HTML, so their bold parts come from markup built by XTFuncs.
		t = (TextView) findViewById(R.id.lbFilterClient);
		t.setText(Html.fromHtml(XTFuncs.XTReportDisplayFilterClient(this, filterClientNr)));
		t.setOnClickListener(new ClientPickListener());

		t = (TextView) findViewById(R.id.lbFilterProject);
		t.setText(Html.fromHtml(XTFuncs.XTReportDisplayFilter(this, "", filterProjectNr, "", null)));
		t.setOnClickListener(new ProjectPickListener());

		t = (TextView) findViewById(R.id.lbFilterAccountmode);
		sb = new StringBuilder("<b>").append(getString(R.string.txtFilter)).append(":</b> ");
		sb.append(((filterMode == XTFilterMode.All)) ? new StringBuilder("< ")
				.append(getString(R.string.menuAll)).append(" >").toString() : XTFilterMode.values()[filterMode.ordinal()].getName(this));
		t.setText(Html.fromHtml(sb.toString()));
		t.setOnClickListener(new FilterModeClickListener());

		// show or hide filter part
		RelativeLayout paTmp = (RelativeLayout) findViewById(R.id.paFilterAccountmode_ref);
		paTmp.setOnClickListener(new FilterModeClickListener());
		// Each pick icon and its clear icon are shown one at a time: the clear icon only while
		// that filter is set.
		findViewById(R.id.ivFilterAccountmodeClear).setVisibility(filterMode == XTFilterMode.All ? View.GONE : View.VISIBLE);
		findViewById(R.id.ivFilterAccountmodePick).setVisibility(filterMode != XTFilterMode.All ? View.GONE : View.VISIBLE);
		findViewById(R.id.ivFilterClientClear).setVisibility(filterClientNr.equals("") ? View.GONE : View.VISIBLE);
		findViewById(R.id.ivFilterClientPick).setVisibility(filterClientNr.equals("") ? View.VISIBLE : View.GONE);
		findViewById(R.id.ivFilterProjectClear).setVisibility(filterProjectNr.equals("") ? View.GONE : View.VISIBLE);
		findViewById(R.id.ivFilterProjectPick).setVisibility(filterProjectNr.equals("") ? View.VISIBLE : View.GONE);
		findViewById(R.id.paFilterClient_ref).setVisibility((prefs.getBoolean("useclients", true) ? View.VISIBLE : View.GONE));
		// The project filter panel appears only while a project filter is set, while the client
		// panel follows the "useclients" preference.
		findViewById(R.id.paFilterProject_ref).setVisibility((filterProjectNr.equals("") ? View.GONE : View.VISIBLE));
		findViewById(R.id.paFilterAccountmode_ref).setVisibility(View.VISIBLE); // always show ...

		t = (TextView) findViewById(R.id.lbDateRange);
		t.setOnClickListener(new DateRangeClickListener());

		// The generic range text serves DAY and custom ranges as is; WEEK, MONTH and YEAR put a
		// title line before it and ALL replaces it.
		String longDatePickerString = String.format("%s", XTFuncs.XTGetDaterangeString(fromDate, tillDate));
		switch (dateRangeMode) {
		case ALL:
			longDatePickerString = getString(R.string.txtFilterAll);
			break;
		case WEEK:
			// Shows the week number and year of fromDate, e.g. week 5 of a year reads "<label> 5 /
			// <year>", followed by the range on the next line.
			longDatePickerString = getString(R.string.txtCalendarWeek) + String.format(Locale.US, " %d / %d \n%s", fromDate.get(Calendar.WEEK_OF_YEAR), fromDate.get(Calendar.YEAR), longDatePickerString);
			break;
		case DAY:
			longDatePickerString = String.format("%s", XTFuncs.XTGetDaterangeString(fromDate, tillDate));
			break;
		case MONTH:
			longDatePickerString = monthFormat.format(fromDate.getTime()) +  " \n" + longDatePickerString;
			break;
		case YEAR:
			longDatePickerString = getString(R.string.txtYear) + String.format(Locale.US, " %d \n%s", fromDate.get(Calendar.YEAR) , longDatePickerString);
			break;
		case DATEFROM_DATETILL:
			// don't change longdatepickerstring here
			break; 
		}
		t.setText(longDatePickerString);

		t = (TextView) findViewById(R.id.lbHeader);
		String headerName = dateRangeMode.getHeaderName(this);
		t.setText(headerName);

		t = (TextView) findViewById(R.id.lbHeaderSub);
		// The sub header names the grouping, and tapping it opens the grouping dialog (id 5).
		t.setText(String.format(" %s:%s", getString(R.string.txtGroupedBy), groupBy.getName(this)));
		findViewById(R.id.lbHeaderSub).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(5);
			}
		});

		// The money header is shown only with the money right and the "showmoney" preference.
		findViewById(R.id.lbmoneyheader).setVisibility((XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView) && useMoney ? View.VISIBLE : View.GONE));

		// refresh actionbar-menu
		MyApplication.refreshActionbar(this);


		// ---- Render the pie chart ----
		if (chartLayout.getVisibility() == View.VISIBLE) {
			int dpChartTextSize;

			// A new renderer and series are built on each refresh, so slices never carry over from
			// the last report.
			chartRenderer = new DefaultRenderer();
			categorySeries = new CategorySeries("Hours");

			// Text Size according to screen
			DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
			// Label size by screen density; densities not listed use 13.
			switch (displayMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				dpChartTextSize = 8; 
				break;
			case DisplayMetrics.DENSITY_HIGH:
				dpChartTextSize = 13; 
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				dpChartTextSize = 15; 
				break;
			default:
				dpChartTextSize = 13; 
				break;
			}

			// The first ten rows each get a slice with share minutes / totalMinutes; the eleventh
			// row adds an "Other" slice with the share left over, e.g. ten rows at 80 percent
			// leave 0.2, and every later row takes the color of that slice.
			double restpercentage = 1.0;
			for (int i = 0; i < rows.size(); i++) {
				// Create the dataset
				ReportRow rr = rows.get(i);
				// The color index is the number of slices already added, so row i gets color i for
				// the first eleven rows.
				rr.color = chartColors[categorySeries.getItemCount() % chartColors.length];

				if (i <= 10) {
					double percent = 0.0;

					String name;
					if (i < 10) {
						percent = rr.minutes / (double) totalMinutes;
						name = rr.displayName + " " + XTFuncs.XTMinutesToTimeString(rr.minutes) + " h";
						restpercentage -= percent;
					} else {
						// add the rest to 'other'
						name = getString(R.string.txtOther);
						percent = restpercentage;
					}

					// Slice values are shown as percentages with exactly two decimals.
					NumberFormat format = NumberFormat.getPercentInstance();
					format.setMinimumFractionDigits(2);
					format.setMaximumFractionDigits(2);
					categorySeries.add(name, percent);
					SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
					renderer.setDisplayChartValues(true);
					renderer.setColor(rr.color);
					renderer.setChartValuesFormat(format);

					chartRenderer.addSeriesRenderer(renderer);
					// The first slice is drawn highlighted.
					chartRenderer.getSeriesRendererAt(0).setHighlighted(true);
				} else {
					rr.color = chartColors[(categorySeries.getItemCount()-1) % chartColors.length];
				}
			}

			chartRenderer.setApplyBackgroundColor(true);
			chartRenderer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			chartRenderer.setPanEnabled(false);
			chartRenderer.setZoomEnabled(false);
			chartRenderer.setChartTitle("");
			chartRenderer.setZoomButtonsVisible(false);
			chartRenderer.setAntialiasing(true);
			chartRenderer.setLabelsTextSize(dpChartTextSize);
			chartRenderer.setFitLegend(false);
			chartRenderer.setShowLegend(false);
			chartRenderer.setLabelsColor(android.graphics.Color.BLACK);

			chartRenderer.setClickEnabled(true);
			chartRenderer.setSelectableBuffer(10);
			chartRenderer.setDisplayValues(true);
			chartView = ChartFactory.getPieChartView(this, categorySeries, chartRenderer);

			// For PDF use the chart is drawn once at 900 by 600 pixels with larger labels and
			// copied from the drawing cache, or taken with toBitmap if the copy fails; then the
			// label size is restored and a new view is built for the screen, so the PDF image does
			// not depend on the device size.
			if (prefs.getBoolean("printchart", true) && MyApplication.isPdfReportingEnabled) {
				// Prepare a higher-resolution graphical View-Snapshot for PDF print
				chartView.setDrawingCacheEnabled(true);

				chartRenderer.setLabelsTextSize(18f);
				chartView.layout(0, 0, 900, 600); 
				chartView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				chartView.buildDrawingCache(true);
				chartBitmap  = null;
				try {
					chartBitmap = Bitmap.createBitmap(chartView.getDrawingCache());
				} catch (Exception e) {
					chartBitmap = chartView.toBitmap();
					e.getMessage();
				}
				chartView.setDrawingCacheEnabled(false); // clear drawing cache

				chartRenderer.setLabelsTextSize(dpChartTextSize);
				chartView = null;
				// re-create a clean and device-specific optimized screen-diagram
				chartView = ChartFactory.getPieChartView(this, categorySeries, chartRenderer);
			}

			// add chart-view to relayout and display !
			chartView.setClickable(true);
			// Taps on the chart are handled by ReportMonthClickListener with this activity passed
			// in.
			chartView.setOnClickListener(new ReportMonthClickListener(this));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			chartView.setLayoutParams(layoutParams);
			// Removes the chart of the last refresh before adding the new one.
			chartLayout.removeAllViewsInLayout();
			chartLayout.addView(chartView);
		}
		// ---- end of render pie chart


		// display colorentry header ?
		RelativeLayout paChart = (RelativeLayout) findViewById(R.id.paChart);

		((TextView) findViewById(R.id.lbprojectnameheader)).setText(groupBy.getHeaderName(this, useClients));
		// The color column header and footer follow the chart panel, since row colors are only
		// meaningful when the chart is shown.
		findViewById(R.id.lbcolorentryheader).setVisibility(paChart.getVisibility());
		findViewById(R.id.lbcolorentryfooter).setVisibility(paChart.getVisibility());


		findViewById(R.id.lbprojectnameheader).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(5);
			}
		});

		// The table is rebuilt from scratch on each refresh.
		TableLayout table = (TableLayout) findViewById(R.id.tlMain);
		table.removeAllViews();

		ReportRow rr = null;
		double totalmoney = 0;
		// Holds total minutes, not hours; it is formatted as hours only for display.
		int totalhours = 0;
		int rowcolorid = 0;
		TableRow trBlank = null;
		int i;
		for (i=0; i < rows.size(); i++) {
			rr = rows.get(i);
			trBlank = (TableRow) inflater.inflate(R.layout.reportmonth_tablerow, table, false);
			trBlank.setBackgroundColor(rowColors[(rowcolorid++)%rowColors.length]);

			// set color entry
			View coloredview = trBlank.findViewById(R.id.color_entry);
			coloredview.setVisibility(paChart.getVisibility());
			// Rows without an assigned chart color (color 0, as when the chart is hidden) get a
			// transparent cell.
			coloredview.setBackgroundColor((rr.color == 0 ? android.graphics.Color.TRANSPARENT : rr.color));
			coloredview.setFocusable(true);

			TextView tb  = (TextView) trBlank.findViewById(R.id.lbprojectname);
			t = tb;
			t.setText(rr.displayName);
			// The tag carries the row to ProjectClickListener and TimestampClickListener.
			t.setTag(rr); // needed for the click-handler
			t.setOnClickListener(new ProjectClickListener());
			t.setFocusable(true);

			tb  = (TextView) trBlank.findViewById(R.id.lbhours);
			t = tb;
			t.setText((rr.minutes > 0)?(XTFuncs.XTMinutesToTimeStringTextual(this, rr.minutes, true)) : "");
			t.setTag(rr); // needed for the click-handler
			t.setOnClickListener(new TimestampClickListener());
			t.setFocusable(true);

			t = (TextView) trBlank.findViewById(R.id.lbmoney);
			t.setText((XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView) && useMoney
					&& rr.money > 0) ? 
							XTFuncs.XTMoneyString(rr.money) : "");
			t.setTag(rr); // needed for the click-handler
			t.setOnClickListener(new TimestampClickListener());
			t.setFocusable(true);
			trBlank.findViewById(R.id.lbmoney).setVisibility(XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView) && useMoney ? View.VISIBLE : View.GONE);

			totalhours += rr.minutes;
			totalmoney += rr.money;
			table.addView(trBlank);
		}

		// i is 0 only when rows is empty, so a single placeholder row is shown then.
		if (i==0) {
			// show no-record text
			trBlank = (TableRow) inflater.inflate(R.layout.reportmonth_tablerow, table, false);
			t = (TextView) trBlank.findViewById(R.id.lbprojectname);
			t.setText(getString(R.string.txtNoTimestampsFound));
			table.addView(trBlank);
		}

		t = (TextView) findViewById(R.id.lbtotalhours);
		t.setText((totalhours > 0) ? XTFuncs.XTMinutesToTimeString(totalhours) + " h" : "");
		// This label has no tag, so a tap opens all timestamps of the current filters and range.
		t.setOnClickListener(new TimestampClickListener());
		t.setFocusable(true);
		t = (TextView) findViewById(R.id.lbtotalmoney);
		t.setText((XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView) && useMoney
				&& totalmoney > 0) ? 
						XTFuncs.XTMoneyString(totalmoney) : "");
		findViewById(R.id.lbtotalmoney).setVisibility(XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView) && useMoney ? View.VISIBLE : View.GONE);

		// Always uses the month format of fromDate, whatever the date range mode; reportTitle and
		// summaryText go to the signature capture, e.g. "<time> h | <money>" when money is shown
		// and positive.
		reportTitle = headerName + " " + monthFormat.format(fromDate.getTime());
		sb =  new StringBuilder();
		sb.append(XTFuncs.XTMinutesToTimeString(totalhours)).append(" h");
		if (useMoney && totalmoney > 0) {
			sb.append(" | ").append(XTFuncs.XTMoneyString(totalmoney));
		}
		summaryText = sb.toString();
	}

	/**
	 * Writes the current rows as an HTML table, then either previews it or sends it by email
	 * according to "previewemailreport"; it returns the file path, or "" when storage permission
	 * is not granted.
	 */
	public String XTExportToHtml(Context c, String filename) {
		String fileName = "";
		if (permissionHelper.checkAndRequestPermissionStorage(this)) {
			boolean useMoney = (prefs.getBoolean("showmoney",true) && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView));
			boolean useClients = prefs.getBoolean("useclients",true);
			boolean useTodos = prefs.getBoolean("usetodos",true);
			String dateRangeString = ((TextView) findViewById(R.id.lbDateRange)).getText().toString();
			String headerText = ((TextView) findViewById(R.id.lbHeader)).getText().toString();

			SimpleDateFormat datef = new SimpleDateFormat("yyyyMM", Locale.US);
			String startDateString = datef.format(fromDate.getTimeInMillis());

			// Same naming rule as the PDF export with ".html", based on fromDate's year and month.
			String fname = (filename.equals("")) ? dateRangeMode.getFileName(this) + "_" + startDateString + ".html" : filename;

			File dir = new File(Environment.getExternalStorageDirectory(),"xperttimer");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			PrintWriter pw = null;
			try {
				fileName = dir + "/" + fname;
				// FileWriter truncates an existing file of the same name.
				pw = new PrintWriter(new FileWriter(fileName));
				pw.println(XTFuncs.XTHTMLCreateHeader(this, headerText, dateRangeString, filterClientNr, filterProjectNr, filterMode, ""));
				// Unlike the PDF, the project column is always written, even when grouping by
				// client, and no color column is added.
				pw.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\" style=\"empty-cells:hide;\"><tbody>");

				pw.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
				if (useClients) pw.println(String.format("<td valign=top><b>%s</b></td>", getString(R.string.colClient)));
				pw.println(String.format("<td valign=top><b>%s</b></td>", getString(R.string.colProject)));
				if (groupBy == XTReportGroupBy.Todo && useTodos) pw.println(String.format("<td valign=top><b>%s</b></td>", getString(R.string.colTask)));
				pw.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colTotaltime)));
				if (useMoney) pw.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colTotalMoney)));
				pw.println("</tr>");

				double fSumMoney = 0;
				long lSumMinutes = 0;
				for (int i=0; i < rows.size(); i++) { // dump all records
					ReportRow rr =  rows.get(i);
					lSumMinutes += rr.minutes;
					fSumMoney += rr.money;
					// Row backgrounds cycle through XTFuncs.rowColors by row index.
					pw.println(String.format("<tr style=\"background-color:%s\">", XTFuncs.rowColors[i % XTFuncs.rowColors.length]));
					if (useClients) pw.println(String.format("<td valign=top>%s</td>", XTFuncs.XTBuildClientname(rr.clientName, rr.clientId) + "&nbsp;"));
					pw.println(String.format("<td valign=top>%s</td>", XTFuncs.XTBuildProjectname("", rr.mainProjectName,rr.projectName, rr.projectNumber, 0, rr.mainProjectNumber) + "&nbsp;"));
					if (groupBy == XTReportGroupBy.Todo && useTodos) pw.println(String.format("<td valign=top>%s</td>", XTFuncs.XTBuildTodoSubject(rr.todoSubject,  (rr.todoNumber), true)));
					pw.println(String.format("<td valign=top align=right>%s</td>", XTFuncs.XTMinutesToTimeStringTextual(this, rr.minutes, true)));
					if (useMoney) pw.println(String.format("<td valign=top align=right>%s</td>", (rr.money <= 0) ? "&nbsp;" : XTFuncs.XTMoneyString(rr.money)));
					pw.println("</tr>");
				}

				// sum-footer-row
				pw.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
				if (useClients) pw.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
				if (groupBy == XTReportGroupBy.Todo && useTodos) pw.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
				pw.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colGrandTotal)));

				pw.println(String.format("<td valign=top align=right><b>%s</b></td>", XTFuncs.XTMinutesToTimeStringTextual(this, lSumMinutes, true)));
				if (useMoney) pw.println(String.format("<td valign=top align=right><b>%s</b></td>", XTFuncs.XTMoneyString(fSumMoney)));
				pw.println("</tr>");
				pw.println("</tbody></table>");

				pw.println("</body></html>");

			} catch (Exception e) {
				e.getMessage();
				XTFuncs.XTShowToast(c, "Error writing to file: " + e.getLocalizedMessage());
			} finally {
				// close the writer, show a toast if that fails
				if (pw != null) {
					try {
						pw.close();
					} catch (Exception e) {
						e.getMessage();
						XTFuncs.XTShowToast(c, "Error writing to file: " + e.getLocalizedMessage());
					}
				}
			}

			// Displays a preview-window with the HTML text
			if (prefs.getBoolean("previewemailreport", true)) {
				XTFuncs.XTDisplayHTMLReport(c, fileName, getString(R.string.txtTitleReportMonth) + " " + dateRangeString, filterClientNr, filterProjectNr);
			} else {
				XTFuncs.XTSendReportByEmail(c, getString(R.string.txtTitleReportMonth) + " " + dateRangeString, fileName, filterClientNr, filterProjectNr, "text/html");
			}
		}
		return fileName;
	}

	/**
	 * Background task which calculates the report rows and displays them afterwards
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(final Void... args) {
			try {
				Thread.sleep(1);
				calcreportrows();
			} catch (Exception e) {
				e.getMessage();
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Runs on the UI thread, so the views may be touched here but not in doInBackground.
			super.onPostExecute(success);

			// update list display
			displayreportrows();

			findViewById(R.id.lbDateRange).setVisibility(View.VISIBLE);
			findViewById(R.id.ProgressBar).setVisibility(View.GONE);
			findViewById(R.id.btnNext).setEnabled(true);
			findViewById(R.id.btnPrev).setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			// Prev/next are disabled while calcreportrows runs in the background, so they cannot
			// shift fromDate/tillDate while it is rewriting them; a progress bar replaces the date
			// range label.
			super.onPreExecute();
			findViewById(R.id.btnNext).setEnabled(false);
			findViewById(R.id.btnPrev).setEnabled(false);
			findViewById(R.id.lbDateRange).setVisibility(View.GONE);
			findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each call starts a new task; the UI controls are reset in onPostExecute.
	 */
	public void displayreportwithprogress() {
		new RefreshTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: // project selector
			if (resultCode == RESULT_OK && data != null) {
				// The selector returns the chosen number as the intent action; the fixed marker
				// value made only of ones clears the filter instead.
				if ((filterProjectNr = data.getAction().toString()).equals("11111111-1111-1111-1111-111111111111")) filterProjectNr = "";
			}
			super.onActivityResult(requestCode, resultCode, data);

			break;

		case 2: // Clients-Dialog
			if (resultCode == RESULT_OK && data != null) {
				if ((filterClientNr = data.getAction().toString()).equals("11111111-1111-1111-1111-111111111111")) filterClientNr = "";
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;

		case 6: // preferences / timestamp edit
			super.onActivityResult(requestCode, resultCode, data);
			break;

		case 99: // Signature Capture
			if (resultCode == RESULT_OK) {
				// The capture result returns its action as the text passed to the signature block
				// of the signed PDF.
				signatureAction = data.getAction().toString();

				if (permissionHelper.checkAndRequestPermissionStorage(this)) {
					// The signed export uses the same filters and range as the screen and passes
					// true for the signature flag.
					PdfExporter pdfexp = new PdfExporter(this, new ReportMonthSignedPdfExporter(this), filterClientNr, filterProjectNr, fromDate, tillDate, true);
					pdfexp.exportPDFwithprogress();
				}

				super.onActivityResult(requestCode, resultCode, data);

			} else {
				if (data != null) {
					// On failure the capture may return an error message extra, shown in an alert;
					// without data nothing is shown.
					String problemDescription = data.getStringExtra("biz.talronix.signature.ErrorMessage");
					// Error Message as AlertDialog
					new AlertDialog.Builder(FormReportMonth.this)
					.setTitle(getString(R.string.txtTitleError))
					.setMessage(problemDescription)
					.setPositiveButton(getString(R.string.txtClose), null)
					.show();
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		chartLayout = (RelativeLayout) findViewById(R.id.paChart);
		// The chart is shown only in portrait orientation and only with the "showchart" preference
		// on; calcreportrows and the PDF export check this visibility.
		chartLayout.setVisibility((prefs.getBoolean("showchart", true) && (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? View.VISIBLE : View.GONE));

		// manage form orientation
		XTFuncs.setActivityOrientationSubforms(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// While the flag is set, this activity finishes instead of loading a report.
		if (MyApplication.first_run) {
			finish();
		} else {
			displayreportwithprogress();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		icicle.putInt("year", year);
		icicle.putInt("month", month);
		icicle.putString("client_nr", filterClientNr);
		icicle.putString("project_nr", filterProjectNr);
		icicle.putString("FilterMode", filterMode.toString());
		icicle.putString("GroupBy", groupBy.toString());

		icicle.putLong("fromdate", fromDate.getTimeInMillis());
		icicle.putLong("tilldate", tillDate.getTimeInMillis());
		icicle.putString("daterangemode", dateRangeMode.toString());
		
		super.onSaveInstanceState(icicle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Overwrites the values onCreate took from the intent and preferences with the saved ones;
		// onResume then refreshes with them.
		year = savedInstanceState.getInt("year");
		month = savedInstanceState.getInt("month");
		filterClientNr = savedInstanceState.getString("client_nr");
		filterProjectNr = savedInstanceState.getString("project_nr");
		filterMode = XTFilterMode.valueOf(savedInstanceState.getString("FilterMode"));
		groupBy = XTReportGroupBy.valueOf(savedInstanceState.getString("GroupBy"));

		fromDate.setTimeInMillis(savedInstanceState.getLong("fromdate"));
		tillDate.setTimeInMillis(savedInstanceState.getLong("tilldate"));
		dateRangeMode = XTDateRangeMode.valueOf(savedInstanceState.getString("daterangemode"));

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on back sets the flag that makes onResume finish, then closes this
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MyApplication.first_run = true;
			this.finish();
			return true;
		} else 
			return super.onKeyLongPress(keyCode, event);
	}

}
