/*
 * Lists the finished time entries that match the filters and the chosen date range, with total
 * minutes and money, and exports the same rows as PDF or HTML. Each change of range (range dialog,
 * date pickers, menu, previous/next buttons, onResume) runs CalcReportTask, which builds and runs
 * the SQL query off the UI thread in calcreportrows, then fills the list, header and footer in
 * displayreportrows. The range state (dateRangeMode, fromDate, tillDate) is shared by the pickers,
 * the query, the header and the exports, and it is saved and restored with the instance state. The
 * exports read reportRows and the totals from the last calculation, so they show exactly what the
 * list shows. The subclass for positions sets onlyWithPosition before onCreate and overrides
 * openRow.
 */
package de.pelralia.xtdroid.forms;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditReportTimestamps;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.XTFuncs.XTDateRangeMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTFilterMode;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The time entries of a project (with its sub-projects), client, task or location over a date
 * range, one row each. Started by XTShowFormReportTimestamps with "project_nr", "client_nr",
 * "todo_nr", "fromdate", "tilldate" (omitted when unknown), "daterangemode" and "location". A row
 * opens FormTimestampView; the list is exported as PDF (plain or with a signature) and HTML.
 */
public class FormReportTimestamps extends ListActivity {

	/**
	 * The ordinal of this mode is the checked index in the range dialog and the index into
	 * rangeItems in onPrepareOptionsMenu, so the enum order must match both lists.
	 */
	XTDateRangeMode dateRangeMode = XTDateRangeMode.ALL;
	/**
	 * Both default to today; calcreportrows replaces them with time-cleared copies, normalizes
	 * them to the mode and may swap them.
	 */
	Calendar fromDate = new GregorianCalendar(), tillDate = new GregorianCalendar();
	/**
	 * The date the next DatePickerDialog is created with; pickDateRange and fromDateSetListener
	 * set these before calling showDialog.
	 */
	private int pickYear, pickMonth, pickDay;
	/**
	 * An empty string means no filter on that field; onCreate fills them from the intent extras.
	 */
	String filterProjectNr = "", filterClientNr = "", filterTodoNr = "", filterLocation = "";
	/**
	 * Set by FormMapViewTimestamps: only entries with a start or end GPS position are listed.
	 */
	boolean onlyWithPosition = false;
	/**
	 * reportHeader and reportTotalText are rebuilt by displayreportrows for the signature capture;
	 * signatureName comes back from request 99 and goes into the signed PDF.
	 */
	private String reportHeader = "", reportTotalText = "", signatureName = "";
	/**
	 * Sums over reportRows, written together with the list at the end of calcreportrows.
	 */
	private long totalMinutes = 0;
	private double totalMoney = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Created in onCreate; each export first asks it for storage permission.
	 */
	PermissionHelper permissionChecker = null;
	/**
	 * Loaded in onCreate; useMoney reads it, so the adapter and the exports only work after
	 * onCreate.
	 */
	SharedPreferences preferences;

	/**
	 * One time entry. money stays 0 for entries that are not accounted.
	 */
	public static class ReportRow {
		String timesNr = "", projectName = "", projectNumber = "", mainProjectName = "", mainProjectNumber = "";
		String clientName = "", todoSubject = "", comment = "", location = "";
		long clientId = 0, todoNumber = 0, minutes = 0, pauseMinutes = 0;
		/**
		 * The coordinates are the start position, or the end position when the start has a zero
		 * coordinate; both stay 0 when neither exists.
		 */
		double money = 0, latitude = 0, longitude = 0;
		Calendar date = new GregorianCalendar(), fromTime = new GregorianCalendar(), tillTime = new GregorianCalendar();

		String displayName() {
			return XTFuncs.XTBuildProjectname(clientName, mainProjectName, projectName, projectNumber, clientId, mainProjectNumber)
					+ (todoSubject.equals("") ? "" : " \u00bb " + XTFuncs.XTBuildTodoSubject(todoSubject, todoNumber, true));
		}
	}

	/**
	 * Replaced as a whole by calcreportrows, never changed in place, so the adapter and the
	 * exports always see one complete result.
	 */
	private ArrayList<ReportRow> reportRows = new ArrayList<ReportRow>();

	private class ReportRowAdapter extends ArrayAdapter<ReportRow> {
		public ReportRowAdapter(Context context, List<ReportRow> rows) {
			super(context, R.layout.reporttimestamps_row, rows);
		}

		/**
		 * Reuses convertView when the list hands one back; the row is stored as the view's tag so
		 * onListItemClick can find it without the position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reporttimestamps_row, parent, false);
			ReportRow p = getItem(position);
			((TextView) v.findViewById(R.id.itemdate_entry)).setText(XTFuncs.XTGetWeekDayShort(p.date) + " " + XTFuncs.shortDateFormat.format(p.date.getTime()));
			((TextView) v.findViewById(R.id.fromtime_entry)).setText(XTFuncs.timeFormat.format(p.fromTime.getTime()) + " - " + XTFuncs.timeFormat.format(p.tillTime.getTime()));
			((TextView) v.findViewById(R.id.minutesneeded_entry)).setText(XTFuncs.XTMinutesToTimeString(p.minutes) + " h");
			// A zero pause is made INVISIBLE, not GONE, so the view keeps its space and the rows
			// stay aligned.
			TextView tv = (TextView) v.findViewById(R.id.pause_entry);
			tv.setText(XTFuncs.XTMinutesToTimeString(p.pauseMinutes) + " h");
			tv.setVisibility(p.pauseMinutes == 0 ? View.INVISIBLE : View.VISIBLE);
			((TextView) v.findViewById(R.id.project_entry)).setText(p.displayName());
			tv = (TextView) v.findViewById(R.id.comment_entry);
			tv.setText(p.comment);
			// An empty comment is removed from the layout, so the row shrinks.
			tv.setVisibility(p.comment.equals("") ? View.GONE : View.VISIBLE);
			tv = (TextView) v.findViewById(R.id.location_entry);
			// In position mode the coordinates come first and the location name, if any, goes on a
			// second line; otherwise only the location name is shown.
			tv.setText(onlyWithPosition ? XTFuncs.XTGetFormattedLocationInDegree(p.latitude, p.longitude) + (p.location.equals("") ? "" : "\n" + p.location) : p.location);
			// Hidden when there is nothing to show, such as a normal entry without a location
			// name.
			tv.setVisibility(tv.getText().length() == 0 ? View.GONE : View.VISIBLE);
			tv = (TextView) v.findViewById(R.id.money_entry);
			// The text is blank for entries with no money, while the column itself follows
			// useMoney for every row, so the columns line up.
			tv.setText(p.money > 0 ? XTFuncs.XTMoneyString(p.money) : "");
			tv.setVisibility(useMoney() ? View.VISIBLE : View.GONE);
			v.setTag(p);
			return v;
		}
	}

	/**
	 * Money is shown only when the showmoney preference (default true) is on and the user holds
	 * the money-view right; the list, footer and both exports all ask this.
	 */
	private boolean useMoney() {
		return preferences.getBoolean("showmoney", true) && XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView);
	}

	// -- Date/Time handling: the from-date picker chains to the till-date picker --
	private DatePickerDialog.OnDateSetListener fromDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Stores the from date, then opens the till-date picker with the current till date as its
		// start value, so the two pickers run one after the other.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			fromDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			pickYear = tillDate.get(Calendar.YEAR);
			pickMonth = tillDate.get(Calendar.MONTH);
			pickDay = tillDate.get(Calendar.DAY_OF_MONTH);
			showDialog(2);
		}
	};

	private DatePickerDialog.OnDateSetListener tillDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// A till date before the from date is accepted here; calcreportrows swaps them, so 10
			// March to 2 March becomes 2 to 10 March.
			tillDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			displayreportwithprogress();
		}
	};

	/**
	 * Switches the mode to a free range first, then opens the from-date picker at the current from
	 * date.
	 */
	private void pickDateRange() {
		dateRangeMode = XTDateRangeMode.DATEFROM_DATETILL;
		pickYear = fromDate.get(Calendar.YEAR);
		pickMonth = fromDate.get(Calendar.MONTH);
		pickDay = fromDate.get(Calendar.DAY_OF_MONTH);
		showDialog(1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionChecker = new PermissionHelper();
		setContentView(R.layout.reporttimestamps);
		// The title depends on onlyWithPosition, so a subclass must set that flag before calling
		// super.onCreate.
		setTitle(onlyWithPosition ? R.string.txtTitleMapViewTimestamps : R.string.txtTitleReportTimestamps);
		MyApplication.manageActionbar(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("project_nr") != null) filterProjectNr = extras.getString("project_nr");
			if (extras.getString("client_nr") != null) filterClientNr = extras.getString("client_nr");
			if (extras.getString("todo_nr") != null) filterTodoNr = extras.getString("todo_nr");
			if (extras.getString("location") != null) filterLocation = extras.getString("location");
			// Dates are taken only when their keys are present; without them the range starts from
			// today.
			if (extras.containsKey("fromdate")) fromDate.setTimeInMillis(extras.getLong("fromdate"));
			if (extras.containsKey("tilldate")) tillDate.setTimeInMillis(extras.getLong("tilldate"));
			// valueOf needs the exact enum constant name, as onSaveInstanceState writes it with
			// toString.
			if (extras.containsKey("daterangemode")) dateRangeMode = XTDateRangeMode.valueOf(extras.getString("daterangemode"));
		}
		preferences = PreferencesEditReportTimestamps.getXTPreferencesReportTimestamps(this);
		// Tapping the date-range label opens the range choice, dialog 0.
		findViewById(R.id.lbDateRange).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				XTFuncs.XTVibrateOnClick();
				showDialog(0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		XTFuncs.setActivityOrientationSubforms(this);
		// Recalculating on every resume also picks up changes made in FormTimestampView or the
		// preferences screen, both started from here.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (MyApplication.first_run) {
			finish();
		} else {
			displayreportwithprogress();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the range and mode are saved; the filters come back from the intent extras in
		// onCreate.
		outState.putLong("fromdate", fromDate.getTimeInMillis());
		outState.putLong("tilldate", tillDate.getTimeInMillis());
		outState.putString("daterangemode", dateRangeMode.toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		fromDate.setTimeInMillis(savedInstanceState.getLong("fromdate"));
		tillDate.setTimeInMillis(savedInstanceState.getLong("tilldate"));
		dateRangeMode = XTDateRangeMode.valueOf(savedInstanceState.getString("daterangemode"));
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The dialog is removed after each use, so it is rebuilt with the current mode checked
			// the next time.
			case 0:
				// List positions are XTDateRangeMode ordinals.
				return new AlertDialog.Builder(this).setTitle(getString(R.string.txtDaterange)).setSingleChoiceItems(R.array.select_dialog_daterange, dateRangeMode.ordinal(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(0);
						// A free range goes to the date pickers, which recalculate after the till
						// date is set; every other choice recalculates at once.
						if (XTDateRangeMode.values()[whichButton] == XTDateRangeMode.DATEFROM_DATETILL) {
							pickDateRange();
						} else {
							dateRangeMode = XTDateRangeMode.values()[whichButton];
							displayreportwithprogress();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						removeDialog(0);
					}
				}).create();
			// Dialogs 1 and 2 are the from-date and till-date pickers, created with the pickYear,
			// pickMonth and pickDay set before showDialog.
			case 1:
				return new DatePickerDialog(this, fromDateSetListener, pickYear, pickMonth, pickDay);
			case 2:
				return new DatePickerDialog(this, tillDateSetListener, pickYear, pickMonth, pickDay);
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.reporttimestamps_menu, menu);
		// The same gates as the other reports: the trial build shows every export.
		menu.findItem(R.id.opt_reporttimestamps_export_pdf).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled)));
		menu.findItem(R.id.opt_reporttimestamps_export_pdf_with_signature).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled && MyApplication.isSignatureModuleEnabled)));
		// HTML export is offered in the trial build, when PDF reporting is off, or when
		// htmlexportshowalways (default true) is set.
		menu.findItem(R.id.opt_reporttimestamps_export_html).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || !MyApplication.isPdfReportingEnabled || preferences.getBoolean("htmlexportshowalways", true)));
		menu.findItem(R.id.opt_reporttimestamps_export).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport));
		menu.findItem(R.id.opt_reporttimestamps_addtimestamp).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int[] rangeItems = { R.id.opt_reporttimestamps_daterange_all, R.id.opt_reporttimestamps_daterange_day, R.id.opt_reporttimestamps_daterange_week,
				R.id.opt_reporttimestamps_daterange_month, R.id.opt_reporttimestamps_daterange_year, R.id.opt_reporttimestamps_daterange_fromto };
		// Index by ordinal: ALL, DAY, WEEK, MONTH, YEAR, then the free range; MONTH, for example,
		// checks the fourth entry, the month item.
		menu.findItem(rangeItems[dateRangeMode.ordinal()]).setChecked(true);
		// The exports are disabled while the list is empty.
		boolean hasRows = !reportRows.isEmpty();
		menu.findItem(R.id.opt_reporttimestamps_export_pdf).setEnabled(hasRows);
		menu.findItem(R.id.opt_reporttimestamps_export_pdf_with_signature).setEnabled(hasRows);
		menu.findItem(R.id.opt_reporttimestamps_export_html).setEnabled(hasRows);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		XTFuncs.ShowIconsInMenu(featureId, menu);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.opt_reporttimestamps_export_pdf:
				// When the permission check returns false nothing is exported now; the user picks
				// the menu entry again once permission is granted.
				if (permissionChecker.checkAndRequestPermissionStorage(this)) {
					new PdfExporter(this, new ReportTimestampsPdfExporter(this), filterClientNr, filterProjectNr, fromDate, tillDate, false).exportPDFwithprogress();
				}
				return true;
			case R.id.opt_reporttimestamps_export_pdf_with_signature:
				// The PDF is made once the capture result arrives (request 99).
				PdfExporter.startSignatureCaptureActivity(this, reportHeader, reportTotalText);
				return true;
			case R.id.opt_reporttimestamps_export_html:
				// The HTML file is written on a plain thread behind a modal progress dialog, which
				// is dismissed when the thread ends.
				if (permissionChecker.checkAndRequestPermissionStorage(this) && XTFuncs.isExternalStorageAvailMessage(this)) {
					progressDialog = ProgressDialog.show(this, getString(R.string.txtPleaseWait), getString(R.string.txtGeneratingHTML), true);
					new Thread() {
						public void run() {
							try {
								XTExportToHtml(FormReportTimestamps.this, "");
							} catch (Exception e) {
								e.getMessage();
							}
							progressDialog.dismiss();
						}
					}.start();
				}
				return true;
			case R.id.opt_reporttimestamps_addtimestamp:
				// A new entry starts with the current project and task filters.
				XTFuncs.XTShowFormTimestampAdd(this, filterProjectNr, filterTodoNr);
				return true;
			case R.id.opt_reporttimestamps_daterange_all:
			case R.id.opt_reporttimestamps_daterange_day:
			case R.id.opt_reporttimestamps_daterange_week:
			case R.id.opt_reporttimestamps_daterange_month:
			case R.id.opt_reporttimestamps_daterange_year:
				// Maps the five fixed range items to their modes; the free range has its own case,
				// which opens the pickers.
				int id = item.getItemId();
				dateRangeMode = id == R.id.opt_reporttimestamps_daterange_all ? XTDateRangeMode.ALL : id == R.id.opt_reporttimestamps_daterange_day ? XTDateRangeMode.DAY
						: id == R.id.opt_reporttimestamps_daterange_week ? XTDateRangeMode.WEEK : id == R.id.opt_reporttimestamps_daterange_month ? XTDateRangeMode.MONTH : XTDateRangeMode.YEAR;
				displayreportwithprogress();
				return true;
			case R.id.opt_reporttimestamps_daterange_fromto:
				pickDateRange();
				return true;
			case R.id.opt_reporttimestamps_preferences:
				// Uses request 6, which onActivityResult does not handle; the list is recalculated
				// in onResume on return.
				startActivityForResult(new Intent(this, PreferencesEditReportTimestamps.class), 6);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Request 99: signature capture, with the signer's name as the Intent action.
		if (requestCode == 99) {
			// On success the signer's name is kept for XTExportToPDF, and the PDF is made with
			// withSignature true.
			if (resultCode == RESULT_OK) {
				signatureName = resultIntent.getAction().toString();
				if (permissionChecker.checkAndRequestPermissionStorage(this)) {
					new PdfExporter(this, new ReportTimestampsSignedPdfExporter(this), filterClientNr, filterProjectNr, fromDate, tillDate, true).exportPDFwithprogress();
				}
			} else if (resultIntent != null) {
				// On failure the capture may send an error message in its result, which is shown
				// in an alert.
				String message = resultIntent.getStringExtra("biz.talronix.signature.ErrorMessage");
				new AlertDialog.Builder(this).setTitle(getString(R.string.txtTitleError)).setMessage(message).setPositiveButton(getString(R.string.txtClose), null).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		XTFuncs.XTVibrateOnClick();
		// The row comes from the view tag set in getView; openRow decides what a click does.
		openRow((ReportRow) v.getTag());
	}

	/**
	 * Opens the entry by its times_nr; the subclass overrides this to show the position instead.
	 */
	void openRow(ReportRow row) {
		Intent intent = new Intent(this, FormTimestampView.class);
		intent.putExtra("times_nr", row.timesNr);
		startActivityForResult(intent, 6);
	}

	/**
	 * Picks the Calendar field to move by: DAY by a day, WEEK by a week, YEAR by a year, and MONTH
	 * and the free range by a month.
	 */
	private void moveRange(int direction) {
		int field = dateRangeMode == XTDateRangeMode.DAY ? Calendar.DAY_OF_YEAR : dateRangeMode == XTDateRangeMode.WEEK ? Calendar.WEEK_OF_YEAR
				: dateRangeMode == XTDateRangeMode.YEAR ? Calendar.YEAR : Calendar.MONTH;
		// ALL has no range to move; a free range moves by a month, as in the month report.
		if (dateRangeMode != XTDateRangeMode.ALL) {
			// Both ends move by the same field, and Calendar.add carries across year ends; a week
			// from 11 to 17 March moved by -1 gives 4 to 10 March before calcreportrows normalizes
			// it.
			fromDate.add(field, direction);
			tillDate.add(field, direction);
		}
		XTFuncs.XTVibrateOnClick();
		displayreportwithprogress();
	}

	public void onClickPrev(View view) {
		moveRange(-1);
	}

	public void onClickNext(View view) {
		moveRange(1);
	}

	/**
	 * Runs on the CalcReportTask background thread: normalizes the range to the mode, as the other
	 * reports do, and reads the matching entries in date order.
	 */
	public void calcreportrows() {
		// Built in locals and assigned to the fields only at the end, so the UI never sees a
		// half-built list.
		ArrayList<ReportRow> rows = new ArrayList<ReportRow>();
		List<String> args = new ArrayList<String>();
		// Clearing the time makes the day bounds below and the equality check in fileName work on
		// whole days.
		fromDate = XTFuncs.XTDateClearTime(fromDate);
		tillDate = XTFuncs.XTDateClearTime(tillDate);
		switch (dateRangeMode) {
			// A day range is the from date alone.
			case DAY:
				tillDate.setTime(fromDate.getTime());
				break;
			case WEEK:
				// The week starts at the locale's first day of week; with Monday first, Wednesday
				// 13 March 2024 gives 11 to 17 March.
				fromDate.set(Calendar.DAY_OF_WEEK, fromDate.getFirstDayOfWeek());
				tillDate.setTime(fromDate.getTime());
				tillDate.add(Calendar.DAY_OF_WEEK, 6);
				break;
			case MONTH:
				// A month runs from the 1st to its last day, so February 2024 gives 1 to 29
				// February.
				fromDate.set(Calendar.DAY_OF_MONTH, 1);
				tillDate.setTime(fromDate.getTime());
				tillDate.set(Calendar.DAY_OF_MONTH, fromDate.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case YEAR:
				// A year runs from 1 January to its last day, day 366 in a leap year.
				fromDate.set(Calendar.DAY_OF_YEAR, 1);
				tillDate.setTime(fromDate.getTime());
				tillDate.set(Calendar.DAY_OF_YEAR, fromDate.getActualMaximum(Calendar.DAY_OF_YEAR));
				break;
			// ALL and the free range keep their dates as they are.
			default:
				break;
		}
		// Swapping ensures fromDate is never after tillDate for the query, header and file name.
		if (fromDate.after(tillDate)) {
			Calendar c = fromDate;
			fromDate = tillDate;
			tillDate = c;
		}
		// The upper bound is midnight after tillDate, so the whole last day is included.
		Calendar endDate = new GregorianCalendar();
		// With tillDate 31 March, endDate is 1 April 00:00, the exclusive upper bound.
		endDate.setTime(tillDate.getTime());
		endDate.add(Calendar.DAY_OF_YEAR, 1);

		// Only finished entries (tilltime set) that are not cancelled, on active projects and
		// clients, are read; the inner joins also drop entries without a matching project, client,
		// parent project or task row. The money column is computed in SQL as minutes times price
		// per billing unit divided by the billing unit, so 90 minutes at 60 per 60-minute unit
		// gives 90.
		StringBuilder sb = new StringBuilder("SELECT times.times_nr, times.itemdate, times.fromtime, times.tilltime, times.minutesneeded, times.minutespause, times.comment, times.location,"
				+ " times.GPS_latitude, times.GPS_longitude, times.GPS_latitude_end, times.GPS_longitude_end, projects.projectname, projects.projectnumber,"
				+ " pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber, clients.clientname, clients.clientid, todo.subject, todo.todonumber,"
				+ " projects.accountmode, times.state, projects.getpricefrom, times.minutesneeded*projects.priceperbillingunit/projects.billingunit as money"
				+ " from times inner join projects on times.project_nr = projects.project_nr inner join clients on projects.client_nr = clients.client_nr"
				+ " inner join projects as pp on pp.project_nr = projects.parent_project_nr inner join todo on todo.todo_nr = times.todo_nr"
				+ " where times.tilltime not null and times.storniert is null and projects.archived is null and projects.storniert is null and clients.storniert is null");
		// itemdate is compared as epoch milliseconds over the half-open range from fromDate to
		// endDate; ALL adds no date condition.
		if (dateRangeMode != XTDateRangeMode.ALL) {
			sb.append(" and times.itemdate >= ? and times.itemdate < ?");
			args.add(String.valueOf(fromDate.getTimeInMillis()));
			args.add(String.valueOf(endDate.getTimeInMillis()));
		}
		// A project filter takes its sub-projects along, as in the month report.
		if (!filterProjectNr.equals("")) {
			// The project filter also matches entries of projects whose parent is the filtered
			// project, so filtering a main project lists its sub-projects too.
			sb.append(" and (times.project_nr = ? or projects.parent_project_nr = ?)");
			args.add(filterProjectNr);
			args.add(filterProjectNr);
		}
		if (!filterClientNr.equals("")) {
			sb.append(" and projects.client_nr = ?");
			args.add(filterClientNr);
		}
		if (!filterTodoNr.equals("")) {
			sb.append(" and times.todo_nr = ?");
			args.add(filterTodoNr);
		}
		if (!filterLocation.equals("")) {
			sb.append(" and times.location = ?");
			args.add(filterLocation);
		}
		if (onlyWithPosition) {
			// A position counts only when both its coordinates are non-zero; either the start or
			// the end position is enough.
			sb.append(" and ((times.GPS_latitude <> 0 and times.GPS_longitude <> 0) or (times.GPS_latitude_end <> 0 and times.GPS_longitude_end <> 0))");
		}
		sb.append(" order by times.itemdate, times.fromtime");

		long minutes = 0;
		double money = 0;
		// The filter values are passed as bound arguments in the order the conditions were
		// appended.
		Cursor c = SqlHelper.database.rawQuery(sb.toString(), args.toArray(new String[0]));
		if (c != null) {
			// On an empty result isAfterLast is true at once, so the loop adds no rows and the
			// totals stay 0.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ReportRow rr = new ReportRow();
				rr.timesNr = c.getString(0);
				rr.date.setTimeInMillis(c.getLong(1));
				rr.fromTime.setTimeInMillis(c.getLong(2));
				rr.tillTime.setTimeInMillis(c.getLong(3));
				rr.minutes = c.getLong(4);
				rr.pauseMinutes = c.getLong(5);
				// NULL text columns become empty strings, which the adapter and exports test with
				// equals("").
				rr.comment = c.isNull(6) ? "" : c.getString(6);
				rr.location = c.isNull(7) ? "" : c.getString(7);
				// The start position, or the end position when there is no start position.
				boolean hasStart = c.getDouble(8) != 0 && c.getDouble(9) != 0;
				// Falls back to the end columns whenever the start has a zero coordinate; outside
				// position mode both may be 0.
				rr.latitude = c.getDouble(hasStart ? 8 : 10);
				rr.longitude = c.getDouble(hasStart ? 9 : 11);
				rr.projectName = c.getString(12);
				rr.projectNumber = c.getString(13);
				rr.mainProjectName = c.getString(14);
				rr.mainProjectNumber = c.getString(15);
				rr.clientName = c.getString(16);
				rr.clientId = c.getLong(17);
				rr.todoSubject = c.isNull(18) ? "" : c.getString(18);
				rr.todoNumber = c.getLong(19);
				// Money counts as in the month report: accountable project, entry not marked
				// "don't account", price taken from the project.
				if (c.getInt(20) == 2 && c.getInt(21) != 1 && c.getInt(22) == 0)
					rr.money = c.getDouble(23);
				// Unaccounted entries add their minutes but 0 money, so the money total covers
				// only accountable entries.
				minutes += rr.minutes;
				money += rr.money;
				rows.add(rr);
				c.moveToNext();
			}
			c.close();
		}
		// The list and totals are replaced together before onPostExecute displays them.
		reportRows = rows;
		totalMinutes = minutes;
		totalMoney = money;
	}

	/**
	 * Runs calcreportrows in the background and displays the result on the UI thread; meanwhile
	 * prev/next are disabled and a progress bar replaces the range label.
	 */
	public class CalcReportTask extends AsyncTask<Void, String, Boolean> {
		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				calcreportrows();
			} catch (Exception ex) {
				ex.getMessage();
			}
			// Always reports true; onPostExecute shows whatever calcreportrows left in reportRows.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			displayreportrows();
			findViewById(R.id.lbDateRange).setVisibility(View.VISIBLE);
			findViewById(R.id.ProgressBar).setVisibility(View.GONE);
			findViewById(R.id.btnNext).setEnabled(true);
			findViewById(R.id.btnPrev).setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling prev/next stops the range from moving while it is being read.
			findViewById(R.id.btnNext).setEnabled(false);
			findViewById(R.id.btnPrev).setEnabled(false);
			findViewById(R.id.lbDateRange).setVisibility(View.GONE);
			findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
		}
	}

	public void displayreportwithprogress() {
		// A new task per call, since an AsyncTask can run only once.
		new CalcReportTask().execute();
	}

	/**
	 * The range as shown in the header, e.g. "Calendar week 12 / 2024" over its dates.
	 */
	private String periodText() {
		// The plain range text is used for the free range and added under the label for week,
		// month and year; ALL shows only the all-filter text.
		String period = XTFuncs.XTGetDaterangeString(fromDate, tillDate);
		switch (dateRangeMode) {
			case ALL:
				return getString(R.string.txtFilterAll);
			case WEEK:
				return getString(R.string.txtCalendarWeek) + String.format(Locale.getDefault(), " %d / %d \n%s", fromDate.get(Calendar.WEEK_OF_YEAR), fromDate.get(Calendar.YEAR), period);
			case MONTH:
				// Locale.US gives English month names, for example "March 2024" over the range of
				// that month.
				return new SimpleDateFormat("MMMM yyyy", Locale.US).format(fromDate.getTime()) + " \n" + period;
			case YEAR:
				return getString(R.string.txtYear) + String.format(Locale.getDefault(), " %d \n%s", fromDate.get(Calendar.YEAR), period);
			default:
				return period;
		}
	}

	private String filterText() {
		// The standard filter text, with the location filter added as its own bold HTML line.
		String filter = XTFuncs.XTReportDisplayFilter(this, filterClientNr, filterProjectNr, filterTodoNr, null);
		if (!filterLocation.equals(""))
			filter += (filter.equals("") ? "" : "<br>") + "<b>" + getString(R.string.txtLocation) + ":</b> " + filterLocation;
		return filter;
	}

	public void displayreportrows() {
		// An empty filter text hides the whole filter panel.
		String filter = filterText();
		((TextView) findViewById(R.id.lbFilter)).setText(Html.fromHtml(filter));
		findViewById(R.id.paFilter).setVisibility(filter.equals("") ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.lbDateRange)).setText(periodText());
		// The empty-list label is shown only when the query found no rows.
		findViewById(R.id.lbempty).setVisibility(reportRows.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.minutesneeded_footer)).setText(XTFuncs.XTMinutesToTimeString(totalMinutes) + " h");
		TextView tv = (TextView) findViewById(R.id.money_footer);
		tv.setText(totalMoney > 0 ? XTFuncs.XTMoneyString(totalMoney) : "");
		tv.setVisibility(useMoney() ? View.VISIBLE : View.GONE);
		// A new adapter over the new list, since calcreportrows replaced the list instead of
		// changing it.
		setListAdapter(new ReportRowAdapter(this, reportRows));

		// Handed to the signature capture.
		reportHeader = getTitle() + " " + XTFuncs.XTGetDaterangeString(fromDate, tillDate);
		// The money part is added only when money is shown and the total is above 0.
		reportTotalText = XTFuncs.XTMinutesToTimeString(totalMinutes) + " h" + (useMoney() && totalMoney > 0 ? " | " + XTFuncs.XTMoneyString(totalMoney) : "");
		MyApplication.refreshActionbar(this);
	}

	private String fileName(String extension) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Mode name, then the from date, then the till date only when it differs; a single day
		// gives one date, and March 2024 gives 20240301-20240331 before the extension.
		return dateRangeMode.getFileName(this) + "_" + sdf.format(fromDate.getTime()) + (fromDate.equals(tillDate) ? "" : "-" + sdf.format(tillDate.getTime())) + extension;
	}

	/**
	 * Builds the PDF under "xperttimer" on external storage and returns its path. An empty path
	 * gives a name from the range; the dates are the range the exporter was given.
	 */
	public String XTExportToPDF(String path, Calendar fromDate, Calendar tillDate, String title, Boolean withSignature) throws DocumentException, IOException {
		// Builds the PDF from reportRows and the totals, with fromDate and tillDate (the
		// parameters) only used for the header text.
		boolean useMoney = useMoney();
		File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		// An empty path gives the name from fileName, which uses the activity's range fields, not
		// the parameters.
		File file = new File(exportDir, path.equals("") ? fileName(".pdf") : path);
		Document doc = PdfExporter.Initialize(preferences, false);
		try {
			// The writer must be attached before anything is added to the document.
			PdfWriter.getInstance(doc, new FileOutputStream(file.getAbsoluteFile()));
			XTFuncs.XTPDFCreateHeader(this, doc, getTitle().toString(), XTFuncs.XTGetDaterangeString(fromDate, tillDate), filterClientNr, filterProjectNr, true, XTFilterMode.All, "");
			// An empty list still gives a PDF with the header and a red no-records line.
			if (reportRows.size() == 0) {
				doc.add(new Paragraph(new Chunk(getString(R.string.txtNoRecordsFound), XTFuncs.redHeadingFont)));
			} else {
				Paragraph paragraph = new Paragraph();
				paragraph.setFont(XTFuncs.boldBlueSmallFont);
				// Five columns, or six with money; the widths 12, 12, 30, 26, 10 and 10 add up to
				// 100 with money.
				int columns = useMoney ? 6 : 5;
				PdfPTable table = new PdfPTable(columns);
				table.getDefaultCell().setPadding(3);
				table.getDefaultCell().setBorderWidth(1);
				table.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.setWidthPercentage(100);
				float[] widths = new float[columns];
				paragraph.add(table);
				// Each call gets the column index the previous call returned, filling widths in
				// order.
				int col = XTFuncs.XTPDFTableAddColumn(table, widths, 0, getString(R.string.colDate), Element.ALIGN_LEFT, 12);
				col = XTFuncs.XTPDFTableAddColumn(table, widths, col, getString(R.string.colFromTime) + " / " + getString(R.string.colTillTime), Element.ALIGN_LEFT, 12);
				col = XTFuncs.XTPDFTableAddColumn(table, widths, col, getString(R.string.colProject), Element.ALIGN_LEFT, 30);
				col = XTFuncs.XTPDFTableAddColumn(table, widths, col, getString(R.string.colComment), Element.ALIGN_LEFT, 26);
				col = XTFuncs.XTPDFTableAddColumn(table, widths, col, getString(R.string.colHours), Element.ALIGN_RIGHT, 10);
				if (useMoney) XTFuncs.XTPDFTableAddColumn(table, widths, col, getString(R.string.colTotalMoney), Element.ALIGN_RIGHT, 10);
				table.setWidths(widths);
				// The first row is the header, which iText repeats on every page of the table.
				table.setHeaderRows(1);
				// Header cells keep a border of 1; data and footer cells are added with no border.
				table.getDefaultCell().setBorderWidth(0);
				for (ReportRow rr : reportRows) {
					XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.XTGetWeekDayShort(rr.date) + " " + XTFuncs.shortDateFormat.format(rr.date.getTime()));
					XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.timeFormat.format(rr.fromTime.getTime()) + " - " + XTFuncs.timeFormat.format(rr.tillTime.getTime()));
					XTFuncs.XTPDFTableAddColumnData(table, rr.displayName());
					// Location goes under the comment on its own line, or alone when there is no
					// comment; the trailing space keeps the cell non-empty.
					XTFuncs.XTPDFTableAddColumnData(table, rr.comment + (rr.location.equals("") ? "" : (rr.comment.equals("") ? "" : "\n") + rr.location) + " ");
					XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.XTMinutesToTimeStringTextual(this, rr.minutes, true), Element.ALIGN_RIGHT);
					if (useMoney) XTFuncs.XTPDFTableAddColumnData(table, rr.money <= 0 ? " " : XTFuncs.XTMoneyString(rr.money), Element.ALIGN_RIGHT);
				}
				// The footer fills the same column count: three blanks, the label, the minutes
				// total and, with money, the money total.
				XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
				XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
				XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
				XTFuncs.XTPDFTableAddColumnGroupFooter(table, getString(R.string.colGrandTotal), Element.ALIGN_RIGHT);
				XTFuncs.XTPDFTableAddColumnGroupFooter(table, XTFuncs.XTMinutesToTimeStringTextual(this, totalMinutes, true), Element.ALIGN_RIGHT);
				if (useMoney) XTFuncs.XTPDFTableAddColumnGroupFooter(table, XTFuncs.XTMoneyString(totalMoney), Element.ALIGN_RIGHT);
				doc.add(paragraph);
				// The signature is added after the table, so a PDF without rows never carries one.
				if (withSignature)
					XTFuncs.XTPDFAddSignature(this, doc, XTFuncs.lastSelectedPath, signatureName);
			}
		} finally {
			// Closing in finally also closes the document when adding content throws.
			doc.close();
		}
		return file.getAbsoluteFile().toString();
	}

	/**
	 * Writes the list as HTML under "xperttimer" and then previews or mails it, as the
	 * previewemailreport pref chooses.
	 */
	public String XTExportToHtml(Context context, String path) {
		// Writes the same columns as the PDF, but the header uses periodText, so week, month and
		// year names appear.
		boolean useMoney = useMoney();
		String title = getTitle() + " " + periodText();
		File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		// An empty path gives the name from fileName, with the .html extension.
		String filePath = exportDir + "/" + (path.equals("") ? fileName(".html") : path);
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(filePath));
			pw.println(XTFuncs.XTHTMLCreateHeader(this, getTitle().toString(), periodText(), filterClientNr, filterProjectNr, XTFilterMode.All, ""));
			pw.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\" style=\"empty-cells:hide;\"><tbody>");
			pw.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
			pw.println(String.format("<td valign=top><b>%s</b></td>", getString(R.string.colDate)));
			pw.println(String.format("<td valign=top><b>%s</b></td>", getString(R.string.colFromTime) + "&nbsp;/&nbsp;" + getString(R.string.colTillTime)));
			pw.println(String.format("<td valign=top><b>%s</b></td>", getString(R.string.colProject)));
			pw.println(String.format("<td valign=top><b>%s</b></td>", getString(R.string.colComment)));
			pw.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colHours)));
			if (useMoney) pw.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colTotalMoney)));
			pw.println("</tr>");
			for (int i = 0; i < reportRows.size(); i++) {
				ReportRow rr = reportRows.get(i);
				// Row background colors cycle through rowColors by row index.
				pw.println(String.format("<tr style=\"background-color:%s\">", XTFuncs.rowColors[i % XTFuncs.rowColors.length]));
				pw.println(String.format("<td valign=top>%s</td>", XTFuncs.XTGetWeekDayShort(rr.date) + " " + XTFuncs.shortDateFormat.format(rr.date.getTime())));
				pw.println(String.format("<td valign=top>%s&nbsp;-&nbsp;%s</td>", XTFuncs.timeFormat.format(rr.fromTime.getTime()), XTFuncs.timeFormat.format(rr.tillTime.getTime())));
				// Name and comment are HTML-encoded, as they hold user text; dates, times and
				// totals are not.
				pw.println(String.format("<td valign=top>%s</td>", XTFuncs.HTMLEncode(rr.displayName())));
				pw.println(String.format("<td valign=top>%s&nbsp;</td>", XTFuncs.HTMLEncode(rr.comment + (rr.location.equals("") ? "" : " " + rr.location))));
				pw.println(String.format("<td valign=top align=right>%s</td>", XTFuncs.XTMinutesToTimeStringTextual(this, rr.minutes, true)));
				if (useMoney) pw.println(String.format("<td valign=top align=right>%s</td>", rr.money <= 0 ? "&nbsp;" : XTFuncs.XTMoneyString(rr.money)));
				pw.println("</tr>");
			}
			pw.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
			// The footer's three blank cells keep the label under the comment column and the
			// totals under theirs.
			pw.println("<td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td>");
			pw.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colGrandTotal)));
			pw.println(String.format("<td valign=top align=right><b>%s</b></td>", XTFuncs.XTMinutesToTimeStringTextual(this, totalMinutes, true)));
			if (useMoney) pw.println(String.format("<td valign=top align=right><b>%s</b></td>", XTFuncs.XTMoneyString(totalMoney)));
			pw.println("</tr>");
			pw.println("</tbody></table>");
			pw.println(XTFuncs.XTHTMLCreateFooter(this));
		} catch (Exception e) {
			XTFuncs.XTShowToast(context, "Error writing to file: " + e.getLocalizedMessage());
		} finally {
			if (pw != null) pw.close();
		}
		// With previewemailreport (default true) the file is shown in the preview; otherwise it is
		// sent by mail as text/html.
		if (preferences.getBoolean("previewemailreport", true)) {
			XTFuncs.XTDisplayHTMLReport(context, filePath, title, filterClientNr, filterProjectNr);
		} else {
			XTFuncs.XTSendReportByEmail(context, title, filePath, filterClientNr, filterProjectNr, "text/html");
		}
		return filePath;
	}
}
