/*
 * Builds a per-day working-time report for a chosen date range from the times and projects tables,
 * shows it as a list with footer totals, and exports it as CSV, HTML or PDF, with an optional
 * signature. On resume, displayreportwithprogress starts CalcReportTask, whose background step
 * calcreportrows widens fromDate and tillDate to the current dateRangeMode and folds all entries
 * of each day into one ReportRow. Its UI step then calls displayreportrows, which sets the range
 * label, the totals, the header texts and a fresh adapter. Range, mode, totals and the progress
 * dialog sit in static fields, so they outlive a single activity instance. The exports read
 * reportRows and the range label, so they reflect the last finished calculation.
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
import android.transition.TransitionManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import au.com.bytecode.opencsv.CSVWriter;
import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditReportWorkDays;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.XTFuncs.XTDateRangeMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTFilterMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTToastIcon;
import de.pelralia.xtdroid.utils.XTFuncs.XTToastPosition;
import de.pelralia.xtdroidtrial.R;

import harmony.java.awt.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import android.widget.Toast;
import java.util.Locale;

public class FormReportWorkDays extends ListActivity {

	/**
	 * Decides how calcreportrows widens the anchor date into a range and how the next and previous
	 * buttons move it; it is saved and restored across recreation.
	 */
	static private XTDateRangeMode dateRangeMode = XTDateRangeMode.DAY;
	/**
	 * calcreportrows replaces both objects with midnight-cleared copies, and the date pickers
	 * replace them with new calendars, so other code must not keep references to them.
	 */
	static private Calendar fromDate = new GregorianCalendar(), tillDate = new GregorianCalendar();
	/**
	 * Seed values for the two DatePickerDialogs; the month is a zero-based Calendar.MONTH value,
	 * which is what DatePickerDialog expects.
	 */
	static private int fromYear = 2011, fromMonth = 1, fromDay = 1;
	/**
	 * reportHeader and reportTotalText are rebuilt in displayreportrows and passed to the
	 * signature capture; signatureName is filled from that capture's result in onActivityResult.
	 */
	static private String reportHeader = "", reportTotalText = "", signatureName = "";
	/**
	 * Daily target in hours, reloaded from preferences in every onResume and used by
	 * calcreportrows to derive each day's overtime.
	 */
	static private Double workHoursPerDay = 8d;
	/**
	 * Sums over all rows, recomputed at the end of calcreportrows and shown in the list footer.
	 */
	static private int totalOvertimeMinutes = 0, totalNeededMinutes = 0;
	/**
	 * Shared by the HTML export thread and ExportCsvTask; each shows it before its work and
	 * dismisses it afterwards.
	 */
	static private ProgressDialog progressDialog = null;

	/**
	 * One report line per calendar day, built by calcreportrows from every time entry on that day.
	 */
	public static class ReportRow {
		Calendar date = new GregorianCalendar(), startTime = new GregorianCalendar(), endTime = new GregorianCalendar();
		/**
		 * neededMinutes is the span from startTime to endTime less pauseMinutes as computed by
		 * XTCalcMinutesNeeded; unbookedMinutes is neededMinutes minus workedMinutes;
		 * overtimeMinutes compares workedMinutes with the daily target.
		 */
		long neededMinutes = 0, workedMinutes = 0, pauseMinutes = 0, unbookedMinutes = 0, overtimeMinutes = 0;
	}

	// PermissionChecker
	PermissionHelper permissionChecker = null;

	/**
	 * Report-specific preferences loaded in loadParameters; onCreateOptionsMenu and the PDF
	 * document setup read them.
	 */
	static public SharedPreferences preferences;

	/**
	 * Binds each ReportRow to a row of the reportworkdays_tablerow layout.
	 */
	private class ReportRowAdapter extends ArrayAdapter<ReportRow> {

		private ArrayList<ReportRow> rows;

		public ReportRowAdapter(Context context, int textViewResourceId, ArrayList<ReportRow> rows) {
			super(context, textViewResourceId, rows);
			this.rows = rows;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ReportRow p = null;
			DateFormat timeFormat = XTFuncs.timeFormat;
			DateFormat shortDateFormat = XTFuncs.shortDateFormat;
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A position past the end of the list returns the recycled view unchanged, which can
			// be null.
			if (rows.size() <= position)
				return v;
			p = rows.get(position);
			if (p != null) {
				// A recycled view is reused only if it has the date field, so views from another
				// layout are replaced by a new inflation.
				if ((v == null) || (v.findViewById(R.id.itemdate_entry) == null)) {
					v = vi.inflate(R.layout.reportworkdays_tablerow, parent, false);
				}
				TextView tv;
				tv = (TextView) v.findViewById(R.id.itemdate_entry); // Date
				TextView tv2 = (TextView) v.findViewById(R.id.weekday_entry); // Weekday
				TextView tv3 = (TextView) v.findViewById(R.id.minutesneeded_entry); // Minutes worked
				TextView tv4 = (TextView) v.findViewById(R.id.pause_entry); // Pause
				TextView tv5 = (TextView) v.findViewById(R.id.unbooked_entry); // Minutes unbooked
				TextView tv6 = (TextView) v.findViewById(R.id.overtime_entry); // Overtime
				TextView tv7 = (TextView) v.findViewById(R.id.fromtime_entry); // From time
				TextView tv8 = (TextView) v.findViewById(R.id.tilltime_entry); // Till time
				RelativeLayout pl = (RelativeLayout) v.findViewById(R.id.paMain_entry);
				if (tv != null) {
					tv.setText(shortDateFormat.format(p.date.getTimeInMillis()));
				}
				if (tv2 != null) {
					tv2.setText(XTFuncs.weekDayLongFormat.format(p.date.getTime()));
					// Saturday and Sunday get dark red weekday text and, when the row panel
					// exists, a light yellow background; every other day resets both to black on
					// white, which matters because recycled views keep older colours.
					tv2.setTextColor((p.date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || p.date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ? getResources().getColor(R.color.darkred) : getResources().getColor(R.color.black));
					if (pl != null)
						pl.setBackgroundColor((p.date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || p.date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ? getResources().getColor(R.color.lightyellow) : getResources().getColor(R.color.white));
				}
				// The till-time field is filled only together with the from-time field, so both
				// must exist in the layout.
				if (tv7 != null) {
					tv7.setText(timeFormat.format(p.startTime.getTimeInMillis()));
					tv8.setText(timeFormat.format(p.endTime.getTimeInMillis()));
				}
				if (tv4 != null) {
					tv4.setText(XTFuncs.XTMinutesToTimeString(p.pauseMinutes) + " h");
					// INVISIBLE rather than GONE keeps the column space, so zero pause values do
					// not shift the other columns.
					tv4.setVisibility((p.pauseMinutes == 0) ? View.INVISIBLE : View.VISIBLE);
				}
				if (tv5 != null) {
					tv5.setText(XTFuncs.XTMinutesToTimeString(p.unbookedMinutes) + " h");
					tv5.setVisibility((p.unbookedMinutes == 0) ? View.INVISIBLE : View.VISIBLE);
				}
				if (tv3 != null) {
					tv3.setText(XTFuncs.XTMinutesToTimeString(p.workedMinutes) + " h");
				}
				if (tv6 != null) {
					// Only positive overtime gets an explicit plus sign; text colour is red below
					// zero, green above zero and black at zero.
					tv6.setText(((p.overtimeMinutes > 0) ? "+" : "") + XTFuncs.XTMinutesToTimeString(p.overtimeMinutes) + " h");
					tv6.setVisibility((p.overtimeMinutes == 0) ? View.INVISIBLE : View.VISIBLE);
					tv6.setTextColor(p.overtimeMinutes < 0 ? getResources().getColor(R.color.red) : (p.overtimeMinutes > 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.black)));
				}
			}
			// The row is stored as the view tag so onListItemClick and onContextItemSelected can
			// read the ReportRow back from the clicked view.
			v.setTag(p);
			return v;
		}
	}

	/**
	 * Replaced by a new list on every calcreportrows run; the adapter, the menu checks and all
	 * exports read it.
	 */
	private ArrayList<ReportRow> reportRows = new ArrayList<ReportRow>();

	/**
	 * Handles the start date of a custom range and then opens dialog 2 so the end date is picked
	 * next.
	 */
	final private DatePickerDialog.OnDateSetListener fromDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			fromDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			// Seeds the till-date picker fields from the current tillDate before dialog 2 is
			// shown.
			fromYear = tillDate.get(Calendar.YEAR);
			fromMonth = tillDate.get(Calendar.MONTH);
			fromDay = tillDate.get(Calendar.DAY_OF_MONTH);
			showDialog(2);
		}
	};

	/**
	 * Stores the picked end date and recomputes; calcreportrows has no widening case for
	 * DATEFROM_DATETILL, so the picked dates are used as they are.
	 */
	final private DatePickerDialog.OnDateSetListener tillDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			tillDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			displayreportwithprogress();
		}
	};

	/**
	 * Attached to the range label in displayreportrows; a tap opens the range choice dialog 0.
	 */
	public class DateRangeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			XTFuncs.XTVibrateOnClick();
			showDialog(0);
		}
	}

	/**
	 * Enables the four export items only when the last calculation produced rows; called from both
	 * onMenuOpened and onPrepareOptionsMenu so the state is refreshed whenever the menu shows.
	 */
	public void CheckMenuEnabled(Menu menu) {
		if (menu == null)
			return;

		MenuItem menuitem;
		// pdf
		menuitem = menu.findItem(R.id.opt_reportworkdays_export_pdf);
		if (menuitem != null) {
			menuitem.setEnabled((reportRows != null) && !reportRows.isEmpty());
		}
		// signature
		menuitem = menu.findItem(R.id.opt_reportworkdays_export_pdf_with_signature);
		if (menuitem != null) {
			menuitem.setEnabled((reportRows != null) && !reportRows.isEmpty());
		}
		// html
		menuitem = menu.findItem(R.id.opt_reportworkdays_export_html);
		if (menuitem != null) {
			menuitem.setEnabled((reportRows != null) && !reportRows.isEmpty());
		}
		// csv
		menuitem = menu.findItem(R.id.opt_reportworkdays_export_csv);
		if (menuitem != null) {
			menuitem.setEnabled((reportRows != null) && !reportRows.isEmpty());
		}
	}

	/**
	 * Writes reportRows to a CSV file under the xperttimer folder of external storage and returns
	 * its full path, or an empty string when writing failed.
	 */
	public String XTExportToCSV(Context context, String path) {
		boolean mustWriteHeaders = MyApplication.sharedPreferences.getBoolean("csvexportheader", true);
		boolean csvExportSendByEmail = MyApplication.sharedPreferences.getBoolean("csvexportsendbyemail", true);
		// A stored separator setting of "0" gives a semicolon and any other number gives a comma;
		// the encoding setting maps "0" to ISO-8859-1 and any other number to UTF-8.
		String csvseparator = Integer.parseInt(MyApplication.sharedPreferences.getString("csvexportseparator", "0")) == 0 ? ";" : ",";
		String csvexportencoding = Integer.parseInt(MyApplication.sharedPreferences.getString("csvexportencoding", "0")) == 0 ? "ISO-8859-1" : "UTF-8";
		DateFormat timeFormat = XTFuncs.timeFormat;
		DateFormat shortDateFormat = XTFuncs.shortDateFormat;
		String headerText = ((TextView) findViewById(R.id.lbDateRange)).getText().toString();
		CSVWriter csvWriter = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// A one-day range yields a single yyyyMMdd part, while a longer range yields the from and
		// till parts joined by a hyphen; both parts come from the static dates.
		String periodstring = sdf.format(fromDate.getTimeInMillis()) + (fromDate.equals(tillDate) ? "" : "-" + sdf.format(tillDate.getTimeInMillis()));
		// An empty path falls back to the localised default file name plus the period and ".csv".
		path = path.equals("") ? getString(R.string.filenameWorkinghours) + "_" + periodstring + ".csv" : path;
		File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		String filePath = "";
		try {
			filePath = exportDir + "/" + path;
			// The null quote and escape characters make CSVWriter write fields unquoted, so text
			// fields are quoted beforehand by XTCSVQuoteString and the numeric columns stay bare.
			csvWriter = new CSVWriter(new OutputStreamWriter(new FileOutputStream(filePath), csvexportencoding), csvseparator.charAt(0), '\0', '\0');

			// the fields are joined with '#' and split into the column array again
			if (mustWriteHeaders) {
				String strheaders = XTFuncs.XTCSVQuoteString(getString(R.string.colDate)) + "#";
				strheaders += XTFuncs.XTCSVQuoteString(getString(R.string.colFromTime)) + "#";
				strheaders += XTFuncs.XTCSVQuoteString(getString(R.string.colTillTime)) + "#";
				strheaders += XTFuncs.XTCSVQuoteString(getString(R.string.colPause)) + "#";
				strheaders += XTFuncs.XTCSVQuoteString(getString(R.string.colNotEnteredShort)) + "#";
				strheaders += XTFuncs.XTCSVQuoteString(getString(R.string.colHours)) + "#";
				strheaders += XTFuncs.XTCSVQuoteString(getString(R.string.colOvertime));
				csvWriter.writeNext(strheaders.split("#"));
			}
			// Each row gives seven columns in header order; the minute values are written as
			// decimal hours through XTMinutesToTimeStringDecimal.
			for (int i = 0; i < reportRows.size(); i++) {
				ReportRow reportRow = reportRows.get(i);
				long pausetotal = reportRow.workedMinutes;
				String strdetail = XTFuncs.XTCSVQuoteString(shortDateFormat.format(reportRow.date.getTimeInMillis())) + "#";
				strdetail += XTFuncs.XTCSVQuoteString(timeFormat.format(reportRow.startTime.getTimeInMillis())) + "#";
				strdetail += XTFuncs.XTCSVQuoteString(timeFormat.format(reportRow.endTime.getTimeInMillis())) + "#";
				strdetail += XTFuncs.XTMinutesToTimeStringDecimal(reportRow.pauseMinutes) + "#";
				strdetail += XTFuncs.XTMinutesToTimeStringDecimal(reportRow.unbookedMinutes) + "#";
				strdetail += XTFuncs.XTMinutesToTimeStringDecimal(reportRow.workedMinutes) + "#";
				strdetail += XTFuncs.XTMinutesToTimeStringDecimal(reportRow.overtimeMinutes);
				csvWriter.writeNext(strdetail.split("#"));
			}
		} catch (Exception ex) {
			ex.getMessage();
			XTFuncs.XTShowToast(context, String.format(getString(R.string.txtExportFileError), filePath) + "\n" + ex.getLocalizedMessage(), XTToastPosition.CENTER);
			filePath = "";
		} finally {
			if (csvWriter != null) {
				try {
					csvWriter.close();
				} catch (Exception ex) {
					ex.getMessage();
				}
			}
		}
		// The file is mailed only if writing succeeded and the csvexportsendbyemail preference is
		// on, which defaults to true.
		if (csvExportSendByEmail && !filePath.equals("")) {
			XTFuncs.XTSendReportByEmail(context, getString(R.string.txtTitleReportWorkDays) + " " + headerText, filePath, "", "", "text/csv");
		}
		return filePath;
	}

	/**
	 * Writes reportRows as an HTML table and then previews or mails it; without storage permission
	 * nothing is written and an empty string is returned.
	 */
	public String XTExportToHtml(Context context, String path) {
		PrintWriter writer = null;
		String filePath = "";
		String headerText = "";
		if (permissionChecker.checkAndRequestPermissionStorage(this)) {
			String rptTitle = MyApplication.sharedPreferences.getString("titlereportworkdays", getString(R.string.txtReportTitleWorkDays));
			DateFormat timeFormat = XTFuncs.timeFormat;
			DateFormat shortDateFormat = XTFuncs.shortDateFormat;
			headerText = ((TextView) findViewById(R.id.lbDateRange)).getText().toString();
			// Missing external storage stops the export with an error toast before any file is
			// opened.
			if (!XTFuncs.isExternalStorageAvail()) {
				XTFuncs.XTShowToast(context, getString(R.string.errNoExternalStorage), XTToastPosition.BOTTOM, Toast.LENGTH_LONG, XTToastIcon.IC_ERROR);
				return "";
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
			String periodstring = sdf.format(fromDate.getTimeInMillis()) + (fromDate.equals(tillDate) ? "" : "-" + sdf.format(tillDate.getTimeInMillis()));
			// The default name follows the CSV pattern but uses the report file name and ".html".
			path = path.equals("") ? getString(R.string.filenameReportWorkingHours) + "_" + periodstring + ".html" : path;
			File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}
			try {
				filePath = exportDir + "/" + path;
				writer = new PrintWriter(new FileWriter(filePath));
				// The header block comes from XTHTMLCreateHeader; the lines at the end close the
				// table, body and document.
				writer.println(XTFuncs.XTHTMLCreateHeader(this, rptTitle, headerText, "", "", XTFilterMode.All, ""));
				writer.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\" style=\"empty-cells:hide;\"><tbody>");
				int rownr = 0;
				writer.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
				writer.println(String.format("<td valign=top align=left><b>%s</b></td>", getString(R.string.colDate)));
				writer.println(String.format("<td valign=top align=left><b>%s</b></td>", getString(R.string.colFromTime) + "&nbsp;/&nbsp;" + getString(R.string.colTillTime)));
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colPause)));
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colNotEntered)));
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colHours)));
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colOvertime)));
				writer.println("</tr>");
				long totalneeded = 0;
				long totalovertime = 0;
				for (int i = 0; i < reportRows.size(); i++) {
					ReportRow reportRow = reportRows.get(i);
					totalneeded += reportRow.workedMinutes;
					totalovertime += reportRow.overtimeMinutes;
					// rownr cycles through XTFuncs.rowColors: with two colours, rows 0, 2, 4 get
					// the first and rows 1, 3 the second.
					writer.println(String.format("<tr style=\"background-color:%s\">", XTFuncs.rowColors[rownr++ % XTFuncs.rowColors.length]));
					writer.println(String.format("<td valign=top>%s</td>", XTFuncs.XTGetWeekDayShort(reportRow.date) + " " + shortDateFormat.format(reportRow.date.getTimeInMillis())));
					writer.println(String.format("<td valign=top>%s&nbsp;-&nbsp;%s</td>", timeFormat.format(reportRow.startTime.getTimeInMillis()), timeFormat.format(reportRow.endTime.getTimeInMillis())));
					// Zero pause, zero unbooked and zero overtime cells get a non-breaking space
					// so the cell keeps its border style.
					writer.println(String.format("<td valign=top align=right>%s</td>", reportRow.pauseMinutes == 0 ? "&nbsp;" : XTFuncs.XTMinutesToTimeStringTextual(this, reportRow.pauseMinutes, true)));
					writer.println(String.format("<td valign=top align=right>%s</td>", reportRow.unbookedMinutes == 0 ? "&nbsp;" : XTFuncs.XTMinutesToTimeStringTextual(this, reportRow.unbookedMinutes, true)));
					writer.println(String.format("<td valign=top align=right>%s</td>", XTFuncs.XTMinutesToTimeStringTextual(this, reportRow.workedMinutes, true)));
					writer.println(String.format("<td valign=top align=right>%s</td>", (reportRow.overtimeMinutes == 0) ? "&nbsp;" : (((reportRow.overtimeMinutes > 0) ? "+" : "") + XTFuncs.XTMinutesToTimeStringTextual(this, reportRow.overtimeMinutes, true))));
					writer.println("</tr>");
				}
				writer.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", "&nbsp;"));
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", "&nbsp;"));
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", "&nbsp;"));
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", getString(R.string.colGrandTotal)));
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", XTFuncs.XTMinutesToTimeStringTextual(this, totalneeded, true)));
				// The grand total row puts its label under the not-entered column and the sums
				// under hours and overtime; a plus sign is added only when total overtime is above
				// zero.
				writer.println(String.format("<td valign=top align=right><b>%s</b></td>", ((totalovertime <= 0) ? "" : "+") + XTFuncs.XTMinutesToTimeStringTextual(this, totalovertime, true)));
				writer.println("</tr>");
				writer.println("</tbody></table>");
				writer.println("</body></html>");
			} catch (Exception ex) {
				ex.getMessage();
				XTFuncs.XTShowToast(context, "Error writing to file: " + ex.getLocalizedMessage());
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception ex) {
						ex.getMessage();
					}
				}
			}
			// The previewemailreport preference, default true, decides between showing the file in
			// the viewer and handing it to email.
			if (MyApplication.sharedPreferences.getBoolean("previewemailreport", true)) {
				XTFuncs.XTDisplayHTMLReport(context, filePath, getString(R.string.txtTitleReportWorkDays) + " " + headerText, "", "");
			} else {
				XTFuncs.XTSendReportByEmail(context, getString(R.string.txtTitleReportWorkDays) + " " + headerText, filePath, "", "", "text/html");
			}
		}
		return filePath;
	}

	/**
	 * Builds the PDF report and returns the absolute file path, or an empty string without storage
	 * permission; the date parameters are used only for the default file name, and document errors
	 * are passed on to the caller.
	 */
	public String XTExportToPDF(String path, Calendar fromDate, Calendar tillDate, String userText, Boolean withSignature) throws DocumentException, IOException {
		Document doc = null;
		if (permissionChecker.checkAndRequestPermissionStorage(this)) {
			String rptTitle = MyApplication.sharedPreferences.getString("titlereportworkdays", getString(R.string.txtReportTitleWorkDays));
			DateFormat timeFormat = XTFuncs.timeFormat;
			DateFormat shortDateFormat = XTFuncs.shortDateFormat;
			String headerText = ((TextView) findViewById(R.id.lbDateRange)).getText().toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
			String periodstring = sdf.format(fromDate.getTimeInMillis()) + (fromDate.equals(tillDate) ? "" : "-" + sdf.format(tillDate.getTimeInMillis()));
			path = path.equals("") ? getString(R.string.filenameReportWorkingHours) + "_" + periodstring + ".pdf" : path;
			File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}
			File file = new File(exportDir, path);
			// The Document comes from PdfExporter.Initialize, which reads the report preferences.
			doc = PdfExporter.Initialize(preferences, false);
			try {
				// A writer bound to the output file is attached to the document before any content
				// is added.
				PdfWriter.getInstance(doc, new FileOutputStream(file.getAbsoluteFile()));
				XTFuncs.XTPDFCreateHeader(this, doc, rptTitle, headerText, "", "", true, XTFilterMode.All, "");
				// With no rows the document holds only a red not-found notice and no table.
				if (reportRows.size() == 0) {
					doc.add(new Paragraph(new Chunk(getString(R.string.txtNoRecordsFound), XTFuncs.redHeadingFont)));
				} else {
					// listview content
					Paragraph paragraph = new Paragraph();
					paragraph.setFont(XTFuncs.boldBlueSmallFont);
					// Six columns; the heading calls, every data row and the footer each add
					// exactly six cells, which keeps the table aligned.
					int columns = 6;
					PdfPTable table = new PdfPTable(columns);
					table.getDefaultCell().setPadding(3);
					table.getDefaultCell().setBorderWidth(1);
					table.setHorizontalAlignment(Element.ALIGN_LEFT);
					table.setWidthPercentage(60);
					float[] columnWidths = new float[columns];
					// The paragraph holds the table, which is filled afterwards; its content goes
					// into the document when the paragraph is added further down.
					paragraph.add(table);

					// Each XTPDFTableAddColumn result becomes the next call's position argument,
					// starting at 0, so the innermost call runs first and the headings come out as
					// date, from/till, pause, not entered, hours and overtime, with widths 13, 15,
					// 10, 10, 10 and 10 stored in columnWidths.
					XTFuncs.XTPDFTableAddColumn(table, columnWidths, XTFuncs.XTPDFTableAddColumn(table, columnWidths, XTFuncs.XTPDFTableAddColumn(table, columnWidths, XTFuncs.XTPDFTableAddColumn(table, columnWidths, XTFuncs.XTPDFTableAddColumn(table, columnWidths, XTFuncs.XTPDFTableAddColumn(table, columnWidths, 0, getString(R.string.colDate), Element.ALIGN_LEFT, 13.0f),
							getString(R.string.colFromTime) + " / " + getString(R.string.colTillTime), Element.ALIGN_LEFT, 15.0f), getString(R.string.colPause), Element.ALIGN_RIGHT, 10.0f), getString(R.string.colNotEntered), Element.ALIGN_RIGHT, 10.0f), getString(R.string.colHours), Element.ALIGN_RIGHT, 10.0f), getString(R.string.colOvertime),
							Element.ALIGN_RIGHT, 10.0f);
					// The collected relative widths are applied, and setHeaderRows(1) repeats the
					// heading row on each page the table spans.
					table.setWidths(columnWidths);
					table.setHeaderRows(1);

					// Data cells are added with no border, unlike the headings.
					table.getDefaultCell().setBorderWidth(0);
					Color lastweekdaycolor = XTFuncs.whiteColor;
					long totalneeded = 0;
					long totalovertime = 0;
					for (int i = 0; i < reportRows.size(); i++) {
						ReportRow reportRow = reportRows.get(i);
						// Saturday and Sunday rows use the weekend background in every cell, and
						// their date text uses the red font.
						Color weekdaycolor = (reportRow.date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || reportRow.date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ? XTFuncs.weekendBackground : XTFuncs.whiteColor;
						totalneeded += reportRow.workedMinutes;
						totalovertime += reportRow.overtimeMinutes;
						String datestring = XTFuncs.XTGetWeekDayShort(reportRow.date) + " " + shortDateFormat.format(reportRow.date.getTimeInMillis());
						XTFuncs.XTPDFTableAddColumnData(table, datestring, (reportRow.date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || reportRow.date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ? XTFuncs.redSmallFont
								: XTFuncs.columnDataFont, weekdaycolor);
						String strtimes = String.format("%s - %s", timeFormat.format(reportRow.startTime.getTimeInMillis()), timeFormat.format(reportRow.endTime.getTimeInMillis()));
						XTFuncs.XTPDFTableAddColumnData(table, strtimes, XTFuncs.columnDataFont, Element.ALIGN_LEFT, weekdaycolor);
						XTFuncs.XTPDFTableAddColumnData(table, reportRow.pauseMinutes == 0 ? " " : XTFuncs.XTMinutesToTimeStringTextual(this, reportRow.pauseMinutes, true), XTFuncs.columnDataFont, Element.ALIGN_RIGHT, weekdaycolor);
						XTFuncs.XTPDFTableAddColumnData(table, reportRow.unbookedMinutes == 0 ? " " : XTFuncs.XTMinutesToTimeStringTextual(this, reportRow.unbookedMinutes, true), XTFuncs.columnDataFont, Element.ALIGN_RIGHT, weekdaycolor);
						XTFuncs.XTPDFTableAddColumnData(table, XTFuncs.XTMinutesToTimeStringTextual(this, reportRow.workedMinutes, true), XTFuncs.columnDataFont, Element.ALIGN_RIGHT, weekdaycolor);
						// Overtime uses a green font above zero, red below zero and the normal
						// data font at zero, where the cell holds a blank.
						XTFuncs.XTPDFTableAddColumnData(table, (reportRow.overtimeMinutes == 0 ? " " : (((reportRow.overtimeMinutes > 0) ? "+" : "") + XTFuncs.XTMinutesToTimeStringTextual(this, reportRow.overtimeMinutes, true))), reportRow.overtimeMinutes > 0 ? XTFuncs.greenSmallFont : (reportRow.overtimeMinutes < 0 ? XTFuncs.redSmallFont : XTFuncs.columnDataFont), Element.ALIGN_RIGHT, weekdaycolor);
					}
					// The footer fills the six columns like the HTML total row: three blanks, the
					// grand-total label, total hours and total overtime.
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, " ", Element.ALIGN_LEFT);
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, getString(R.string.colGrandTotal), Element.ALIGN_RIGHT);
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, XTFuncs.XTMinutesToTimeStringTextual(this, totalneeded, true), Element.ALIGN_RIGHT);
					XTFuncs.XTPDFTableAddColumnGroupFooter(table, ((totalovertime <= 0) ? "" : "+") + XTFuncs.XTMinutesToTimeStringTextual(this, totalovertime, true), Element.ALIGN_RIGHT);

					doc.add(paragraph);
					// The signature block is added only when withSignature is set.
					// signatureName comes from the signature-capture result in onActivityResult.
					if (withSignature) {
						// Adds the signature block for signatureName using
						// XTFuncs.lastSelectedPath.
						XTFuncs.XTPDFAddSignature(this, doc, XTFuncs.lastSelectedPath, signatureName);
					}
				}
			} catch (DocumentException ex) {
				ex.getMessage();
				throw (ex);
			} catch (IOException ex) {
				ex.getMessage();
				throw (ex);
			} finally {
				doc.close();
			}
			// Concatenating with an empty string turns the File into its path text.
			return file.getAbsoluteFile() + "";
		}
		return "";
	}

	/**
	 * Request code 99 is the signature capture: on success the result intent's action is taken as
	 * signatureName and the signed PDF export starts with a progress display. On failure the error
	 * message extra is shown if an intent came back. Request code 6 needs no case, since onResume
	 * recomputes the report when this activity returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		switch (requestCode) {
			case 99:
				if (resultCode == RESULT_OK) {
					signatureName = resultIntent.getAction().toString();

					if (permissionChecker.checkAndRequestPermissionStorage(this)) {
						PdfExporter pdfExporter = new PdfExporter(this, new ReportWorkDaysSignedPdfExporter(this), "", "", fromDate, tillDate, false);
						pdfExporter.exportPDFwithprogress();

					}
				} else if (resultIntent != null) {
					String message = resultIntent.getStringExtra("biz.talronix.signature.ErrorMessage");
					new AlertDialog.Builder(this).setTitle(getString(R.string.txtTitleError)).setMessage(message).setPositiveButton(getString(R.string.txtClose), null).show();
				}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Most range items only set dateRangeMode and recompute; the current fromDate stays the
		// anchor, and calcreportrows widens it to the chosen period.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.opt_reportworkdays_export_csv:
				// CSV export needs both the storage permission and available external storage
				// before the background task starts.
				if (permissionChecker.checkAndRequestPermissionStorage(this)) {
					if (XTFuncs.isExternalStorageAvailMessage(this)) {
						new ExportCsvTask().execute();
					}
				}
				return true;
			case R.id.opt_reportworkdays_export_html:
				// HTML export runs on a plain thread behind the shared progress dialog; its
				// permission check happens inside XTExportToHtml, and the dialog is dismissed even
				// when the export throws.
				if (XTFuncs.isExternalStorageAvailMessage(this)) {
					progressDialog = ProgressDialog.show(this, getString(R.string.txtPleaseWait), getString(R.string.txtGeneratingHTML), true);
					new Thread() {
						public void run() {
							try {
								XTExportToHtml(FormReportWorkDays.this, "");
							} catch (Exception e) {
								e.getMessage();
							}
							progressDialog.dismiss();
						}
					}.start();
				}
				return true;
			case R.id.opt_reportworkdays_export_pdf:
				if (permissionChecker.checkAndRequestPermissionStorage(this)) {
					// PDF export is handed to a PdfExporter with the report-specific exporter and
					// the current static range.
					PdfExporter pdfExporter = new PdfExporter(this, new ReportWorkDaysPdfExporter(this), "", "", fromDate, tillDate, false);
					pdfExporter.exportPDFwithprogress();

				}
				return true;
			case R.id.opt_reportworkdays_export_pdf_with_signature:
				// Only starts the signature capture; the signed PDF is produced in
				// onActivityResult once request 99 returns.
				PdfExporter.startSignatureCaptureActivity(this, reportHeader, reportTotalText);
				return true;
			case R.id.opt_reportworkdays_addtimestamp:
				// An empty times_nr opens the timestamp editor for a new entry; request code 6
				// leads back through onResume, which recomputes.
				Intent pActivity = new Intent(this, FormTimestampEdit.class);
				pActivity.putExtra("times_nr", "");
				startActivityForResult(pActivity, 6);
				return true;
			case R.id.opt_reportworkdays_now:
				// Moves both dates to today and forces day mode.
				Calendar now = new GregorianCalendar();
				fromDate.setTime(now.getTime());
				tillDate.setTime(now.getTime());
				dateRangeMode = XTDateRangeMode.DAY;
				displayreportwithprogress();
				return true;
			case R.id.opt_reportworkdays_daterange_day:
				dateRangeMode = XTDateRangeMode.DAY;
				displayreportwithprogress();
				return true;
			case R.id.opt_reportworkdays_daterange_week:
				dateRangeMode = XTDateRangeMode.WEEK;
				displayreportwithprogress();
				return true;
			case R.id.opt_reportworkdays_daterange_month:
				dateRangeMode = XTDateRangeMode.MONTH;
				displayreportwithprogress();
				return true;
			case R.id.opt_reportworkdays_daterange_year:
				dateRangeMode = XTDateRangeMode.YEAR;
				displayreportwithprogress();
				return true;
			case R.id.opt_reportworkdays_daterange_all:
				dateRangeMode = XTDateRangeMode.ALL;
				displayreportwithprogress();
				return true;
			case R.id.opt_reportworkdays_preferences:
				Intent fireIntent = new Intent(this, PreferencesEditReportWorkDays.class);
				startActivityForResult(fireIntent, 6);
				return true;
			case R.id.opt_reporttimestamps_daterange_fromto:
				// Seeds the start picker from the current fromDate and opens dialog 1, whose
				// listener then leads to the end picker.
				dateRangeMode = XTDateRangeMode.DATEFROM_DATETILL;
				fromYear = fromDate.get(Calendar.YEAR);
				fromMonth = fromDate.get(Calendar.MONTH);
				fromDay = fromDate.get(Calendar.DAY_OF_MONTH);
				showDialog(1);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Applies fromdate, tilldate and daterangemode extras from the launching intent over the
	 * static values; an unknown mode name makes valueOf throw.
	 */
	private void loadParameters() {
		MyApplication.manageActionbar(this);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("fromdate"))
				fromDate.setTimeInMillis(b.getLong("fromdate"));
			if (b.containsKey("tilldate"))
				tillDate.setTimeInMillis(b.getLong("tilldate"));
			if (b.containsKey("daterangemode"))
				dateRangeMode = XTDateRangeMode.valueOf(b.getString("daterangemode"));
		}
		// Loaded before the options menu is built, since onCreateOptionsMenu reads this object.
		preferences = PreferencesEditReportWorkDays.getXTPreferencesReportWorkDays(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionChecker = new PermissionHelper();
		setContentView(R.layout.reportworkdays);
		// The list gets a context menu; its only item is added in onCreateContextMenu.
		registerForContextMenu(getListView());
		getIntent();
		loadParameters();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item id 3 is the manual-entry action handled in onContextItemSelected, offered only to
		// users with the add-timestamp right.
		if (XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd))
			menu.add(0, 3, 1, getString(R.string.menuManualEntry));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 0:
				// The choice list is preselected by the mode's ordinal and a choice maps back by
				// index, so the select_dialog_daterange array must list entries in XTDateRangeMode
				// order.
				return new AlertDialog.Builder(this).setTitle(getString(R.string.txtDaterange)).setSingleChoiceItems(R.array.select_dialog_daterange, dateRangeMode.ordinal(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dateRangeMode = XTDateRangeMode.values()[whichButton];
						// Removing the dialog forces onCreateDialog to build it again next time,
						// so the preselection reflects the mode chosen here.
						removeDialog(0);
						if (dateRangeMode == XTDateRangeMode.DATEFROM_DATETILL) {
							fromYear = fromDate.get(Calendar.YEAR);
							fromMonth = fromDate.get(Calendar.MONTH);
							fromDay = fromDate.get(Calendar.DAY_OF_MONTH);
							showDialog(1);
						} else {
							displayreportwithprogress();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(0);
					}
				}).create();
			case 1:
				// Both pickers read fromYear, fromMonth and fromDay; the callers set these fields
				// just before showing each dialog.
				return new DatePickerDialog(this, fromDateSetListener, fromYear, fromMonth, fromDay);
			case 2:
				return new DatePickerDialog(this, tillDateSetListener, fromYear, fromMonth, fromDay);
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reportworkdays_menu, menu);
		// The PDF items need the export-report right plus either a trial build or enabled
		// reporting and PDF modules; the signed variant also needs the signature module.
		menu.findItem(R.id.opt_reportworkdays_export_pdf).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled)));
		menu.findItem(R.id.opt_reportworkdays_export_pdf_with_signature).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled && MyApplication.isSignatureModuleEnabled)));
		// HTML shows for trial builds, when PDF reporting is off, or when htmlexportshowalways is
		// true, which is the default.
		menu.findItem(R.id.opt_reportworkdays_export_html).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportReport) && (MyApplication.isTrialBuild || !MyApplication.isPdfReportingEnabled || preferences.getBoolean("htmlexportshowalways", true)));
		menu.findItem(R.id.opt_reportworkdays_addtimestamp).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd));
		menu.findItem(R.id.opt_reportworkdays_export_csv).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportData));
		menu.findItem(R.id.opt_reportworkdays_export).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportData) || XTFuncs.XTCheckUserright(XTFuncs.rightExportReport));
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The ReportRow comes from the view tag set in getView.
		ReportRow p = (ReportRow) v.getTag();
		XTFuncs.XTVibrateOnClick();
		Calendar calDate = new GregorianCalendar();
		// The date is copied into a new calendar so the timestamps report receives its own object;
		// that report is opened for that single day in day mode.
		calDate.setTime(p.date.getTime());
		XTFuncs.XTShowFormReportTimestamps(this, "", "", "", calDate, calDate, XTDateRangeMode.DAY, "");
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		XTFuncs.ShowIconsInMenu(featureId, menu);
		CheckMenuEnabled(menu);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the intent lets loadParameters read the new extras; the onResume that follows
		// recomputes with them.
		setIntent(intent);
		loadParameters();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the menu item of the current mode; DATEFROM_DATETILL has no item here, so none is
		// ticked by this switch.
		switch (dateRangeMode) {
			case ALL:
				menu.findItem(R.id.opt_reportworkdays_daterange_all).setChecked(true);
				break;
			case YEAR:
				menu.findItem(R.id.opt_reportworkdays_daterange_year).setChecked(true);
				break;
			case MONTH:
				menu.findItem(R.id.opt_reportworkdays_daterange_month).setChecked(true);
				break;
			case WEEK:
				menu.findItem(R.id.opt_reportworkdays_daterange_week).setChecked(true);
				break;
			case DAY:
				menu.findItem(R.id.opt_reportworkdays_daterange_day).setChecked(true);
				break;
		}
		CheckMenuEnabled(menu);
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the same three values that onSaveInstanceState stores, overwriting the static
		// fields.
		fromDate.setTimeInMillis(savedInstanceState.getLong("fromdate"));
		tillDate.setTimeInMillis(savedInstanceState.getLong("tilldate"));
		dateRangeMode = XTDateRangeMode.valueOf(savedInstanceState.getString("daterangemode"));
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The default of 8 hours applies when the workhours_day preference is empty or
		// unparseable; a comma is turned into a dot first, so "7,5" reads as 7.5.
		workHoursPerDay = 8.0;
		try {
			workHoursPerDay = Double.parseDouble(MyApplication.sharedPreferences.getString("workhours_day", "").replace(',', '.'));
		} catch (Exception e) {
			// keep the default of 8 hours
		}
		XTFuncs.setActivityOrientationSubforms(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// During first run the report closes instead of calculating.
		if (MyApplication.first_run) {
			finish();
		} else {
			displayreportwithprogress();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("fromdate", fromDate.getTimeInMillis());
		outState.putLong("tilldate", tillDate.getTimeInMillis());
		outState.putString("daterangemode", dateRangeMode.toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs on the CalcReportTask background thread: fixes the range from dateRangeMode, reads the
	 * matching entries and folds them into one ReportRow per day, then sums the totals.
	 */
	public void calcreportrows() {
		Calendar endDate = new GregorianCalendar();
		boolean countovertimeonweekends = MyApplication.sharedPreferences.getBoolean("weekendovertime", true);
		String sql;
		Cursor cursor;
		reportRows = new ArrayList<ReportRow>();
		// Both ends are cleared to midnight and replaced by new calendars before the mode adjusts
		// them.
		fromDate = XTFuncs.XTDateClearTime(fromDate);
		tillDate = XTFuncs.XTDateClearTime(tillDate);
		switch (dateRangeMode) {
			case ALL:
				// Zero on both ends means no date filter in the query below.
				fromDate.setTimeInMillis(0);
				tillDate.setTimeInMillis(0);
				break;
			case YEAR:
				// The range becomes the whole year of fromDate, from day 1 to day 365 or 366.
				fromDate.set(Calendar.DAY_OF_YEAR, 1);
				tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
				tillDate.set(Calendar.DAY_OF_YEAR, fromDate.getActualMaximum(Calendar.DAY_OF_YEAR));
				break;
			case MONTH:
				// The month is set before the day so the actual maximum from fromDate, such as 30
				// for a 30-day month, ends the range in the same month.
				fromDate.set(Calendar.DAY_OF_MONTH, 1);
				tillDate.set(Calendar.MONTH, fromDate.get(Calendar.MONTH));
				tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
				tillDate.set(Calendar.DAY_OF_MONTH, fromDate.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case WEEK:
				// The start moves back to the locale's first day of the week, and the end is six
				// days later, giving seven days.
				fromDate.set(Calendar.DAY_OF_WEEK, fromDate.getFirstDayOfWeek());
				tillDate.setTime(fromDate.getTime());
				tillDate.add(Calendar.DAY_OF_WEEK, 6);
				break;
			case DAY:
				tillDate.setTime(fromDate.getTime());
				break;
		}
		// endDate is the midnight after tillDate and serves as an exclusive upper bound, so a day
		// range selects itemdate from that day's midnight up to but not including the next
		// midnight.
		endDate.setTime(tillDate.getTime());
		endDate.add(Calendar.DAY_OF_YEAR, 1);
		// Entries count only when their storniert column is null and their project is neither
		// archived nor storniert; sorting by itemdate and fromtime keeps the entries of each day
		// together, which the grouping below relies on.
		sql = "SELECT times.itemdate, times.fromtime, times.tilltime, times.minutesneeded, times.state, projects.accountmode, times.minutespause  from times " + " inner join projects on times.project_nr = projects.project_nr " + " where times.storniert is null and projects.archived is null and projects.storniert is null ";
		// The date condition is added only when both ends are above zero, which excludes the ALL
		// case.
		sql += fromDate.getTimeInMillis() > 0 && tillDate.getTimeInMillis() > 0 ? " and ((times.itemdate >= " + String.valueOf(fromDate.getTimeInMillis()) + ") and (times.itemdate < " + String.valueOf(endDate.getTimeInMillis()) + "))" : "";
		sql += " order by times.itemdate, times.fromtime ";
		cursor = SqlHelper.database.rawQuery(sql, new String[] {});
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				Calendar lastDate = new GregorianCalendar();
				Calendar fromdate = new GregorianCalendar();
				Calendar tilldate = new GregorianCalendar();
				ReportRow reportRow = null;
				lastDate.setTimeInMillis(0);
				// A new row starts whenever the entry's midnight-cleared date differs from the
				// last one and is not zero; an entry with a zero date joins the current row, and
				// is skipped if no row exists yet.
				while (!cursor.isAfterLast()) {
					fromdate.setTimeInMillis(cursor.getLong(0));
					fromdate = XTFuncs.XTDateClearTime(fromdate);
					if (!fromdate.equals(lastDate) && fromdate.getTimeInMillis() != 0) {
						lastDate.setTimeInMillis(cursor.getLong(0));
						lastDate = XTFuncs.XTDateClearTime(lastDate);
						reportRow = new ReportRow();
						reportRow.date.setTimeInMillis(cursor.getLong(0));
						reportRow.startTime.setTimeInMillis(cursor.getLong(1));
						tilldate.setTimeInMillis(cursor.getLong(2));
						// An entry with no till time, stored as 0, is treated as ending now.
						reportRow.endTime.setTimeInMillis(tilldate.getTimeInMillis() > 0 ? tilldate.getTimeInMillis() : Calendar.getInstance().getTimeInMillis());
						reportRows.add(reportRow);
					}
					if (reportRow != null) {
						// Later entries of the same day widen the row to the earliest start and
						// the latest end, again using now for open entries.
						reportRow.startTime.setTimeInMillis(Math.min(reportRow.startTime.getTimeInMillis(), cursor.getLong(1)));
						tilldate.setTimeInMillis(cursor.getLong(2));
						tilldate.setTimeInMillis(tilldate.getTimeInMillis() == 0 ? Calendar.getInstance().getTimeInMillis() : tilldate.getTimeInMillis());
						reportRow.endTime.setTimeInMillis(Math.max(reportRow.endTime.getTimeInMillis(), tilldate.getTimeInMillis()));
						// minutes of projects without accounting count as pause
						if (cursor.getLong(5) > 0) {
							reportRow.workedMinutes += cursor.getLong(3);
						} else {
							reportRow.pauseMinutes += cursor.getLong(3);
						}
						// The entry's own pause minutes are always added to the pause, whatever
						// the project's account mode.
						reportRow.pauseMinutes += cursor.getLong(6);
						// The derived values are recomputed after each entry, so they are final
						// once the last entry of the day is folded in.
						reportRow.neededMinutes = XTFuncs.XTCalcMinutesNeeded(reportRow.startTime, reportRow.endTime, reportRow.pauseMinutes);
						reportRow.unbookedMinutes = reportRow.neededMinutes - reportRow.workedMinutes;
						// With weekendovertime on, all worked minutes on Saturday or Sunday count
						// as overtime; otherwise the target is subtracted. With 8 hours, 510
						// worked minutes give 510 minus 480 = +30 and 420 give -60; the cast drops
						// any fraction of a minute.
						reportRow.overtimeMinutes = (countovertimeonweekends && (reportRow.date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || reportRow.date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)) ? reportRow.workedMinutes : (long) (reportRow.workedMinutes - (workHoursPerDay * 60));
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			// Totals are summed over all rows only when the query returned a cursor.
			totalOvertimeMinutes = 0;
			totalNeededMinutes = 0;
			for (int i = 0; i < reportRows.size(); i++) {
				totalNeededMinutes += reportRows.get(i).workedMinutes;
				totalOvertimeMinutes += reportRows.get(i).overtimeMinutes;
			}
		}
	}

	/**
	 * Runs XTExportToCSV off the UI thread, with the shared progress dialog shown before and
	 * dismissed after.
	 */
	public class ExportCsvTask extends AsyncTask<Void, String, Boolean> {
		String exportedPath = "";

		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				// Any exception is swallowed; exportedPath then stays empty and no success toast
				// appears.
				exportedPath = XTExportToCSV(FormReportWorkDays.this, "");
			} catch (Exception ex) {
				ex.getMessage();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The success toast appears only when the export returned a path.
			if (!exportedPath.equals("")) {
				XTFuncs.XTShowToast(FormReportWorkDays.this, String.format(getString(R.string.txtExportedTo) + "\n%s", exportedPath), XTToastPosition.CENTER, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(FormReportWorkDays.this, getString(R.string.txtPleaseWait), getString(R.string.txtGeneratingCSV), true);
		}
	}

	/**
	 * Wraps calcreportrows so the database work runs off the UI thread while navigation is
	 * disabled and a progress bar stands in for the range label.
	 */
	public class CalcReportTask extends AsyncTask<Void, String, Boolean> {
		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				// A failure inside calcreportrows is swallowed, and onPostExecute still shows
				// whatever rows and totals were stored.
				calcreportrows();
			} catch (Exception ex) {
				ex.getMessage();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			displayreportrows();
			findViewById(R.id.lbDateRange).setVisibility(View.VISIBLE);
			findViewById(R.id.ProgressBar).setVisibility(View.GONE);
			findViewById(R.id.paColumnFooter).setVisibility(View.VISIBLE);
			findViewById(R.id.btnNext).setEnabled(true);
			findViewById(R.id.btnPrev).setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.btnNext).setEnabled(false);
			findViewById(R.id.btnPrev).setEnabled(false);
			findViewById(R.id.lbDateRange).setVisibility(View.GONE);
			findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
			findViewById(R.id.paColumnFooter).setVisibility(View.GONE);
		}
	}

	/**
	 * Must run on the UI thread after calcreportrows: it fills the range label, the footer totals
	 * and a new adapter, and rebuilds the texts used for signature capture.
	 */
	public void displayreportrows() {
		if (MyApplication.supportsMaterialApi) {
			TransitionManager.beginDelayedTransition((RelativeLayout) findViewById(R.id.paMain));
		}
		// Month names come from the US locale, as in "March 2024"-style text; the same format is
		// used in reportHeader.
		SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy", Locale.US);
		((TextView) findViewById(R.id.lbFilter)).setText(Html.fromHtml(""));
		findViewById(R.id.paFilter).setVisibility(View.GONE);
		// The list and the empty label are shown the opposite way round, depending on whether any
		// rows exist.
		findViewById(R.id.palistview).setVisibility(reportRows.size() == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.lbempty).setVisibility(reportRows.size() > 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.lbDateRange).setOnClickListener(new DateRangeClickListener());
		TextView twdr = (TextView) findViewById(R.id.lbDateRange);
		// The plain range text is kept for day and custom ranges; year, month and week modes put a
		// label line above it, and ALL replaces it.
		String period = String.format("%s", XTFuncs.XTGetDaterangeString(fromDate, tillDate));
		switch (dateRangeMode) {
			case ALL:
				period = getString(R.string.txtFilterAll);
				break;
			case YEAR:
				period = getString(R.string.txtYear) + String.format(Locale.getDefault(), " %d \n%s", fromDate.get(Calendar.YEAR), period);
				break;
			case MONTH:
				period = df.format(fromDate.getTime()) + " \n" + period;
				break;
			case DAY:
				break;
			case WEEK:
				// The week number and year are both taken from fromDate, which calcreportrows
				// moved to the first day of the week.
				period = getString(R.string.txtCalendarWeek) + String.format(Locale.getDefault(), " %d / %d \n%s", fromDate.get(Calendar.WEEK_OF_YEAR), fromDate.get(Calendar.YEAR), period);
				break;
		}
		twdr.setText(period);
		TextView tv = (TextView) findViewById(R.id.minutesneeded_footer);
		TextView tv2 = (TextView) findViewById(R.id.overtime_footer);
		tv.setText(XTFuncs.XTMinutesToTimeString(totalNeededMinutes) + " h");
		tv2.setText(((totalOvertimeMinutes > 0) ? "+" : "") + XTFuncs.XTMinutesToTimeString(totalOvertimeMinutes) + " h");
		tv2.setTextColor(totalOvertimeMinutes < 0 ? getResources().getColor(R.color.red) : (totalOvertimeMinutes > 0 ? getResources().getColor(R.color.darkgreen) : getResources().getColor(R.color.black)));

		this.setListAdapter(new FormReportWorkDays.ReportRowAdapter(this, R.layout.reportworkdays_tablerow, reportRows));
		// reportHeader always uses fromDate's month and year in front of the range text, whatever
		// the mode.
		reportHeader = getString(R.string.txtTitleReportWorkDays) + " " + df.format(fromDate.getTime()) + "  |  " + XTFuncs.XTGetDaterangeString(fromDate, tillDate);
		reportTotalText = XTFuncs.XTMinutesToTimeString(totalNeededMinutes) + " h";
		MyApplication.refreshActionbar(this);
	}

	/**
	 * Every recalculation goes through this method, so the disable-then-show sequence of
	 * CalcReportTask applies to each one.
	 */
	public void displayreportwithprogress() {
		new CalcReportTask().execute();
	}

	/**
	 * Moves both ends one unit of the current mode forward; ALL and custom ranges leave the dates
	 * unchanged and only recompute, and calcreportrows then normalises the moved dates again.
	 */
	public void onClickNext(View view) {
		switch (dateRangeMode) {
			case MONTH:
				fromDate.add(Calendar.MONTH, 1);
				tillDate.add(Calendar.MONTH, 1);
				break;
			case WEEK:
				fromDate.add(Calendar.WEEK_OF_YEAR, 1);
				tillDate.add(Calendar.WEEK_OF_YEAR, 1);
				break;
			case YEAR:
				fromDate.add(Calendar.YEAR, 1);
				tillDate.add(Calendar.YEAR, 1);
				break;
			case DAY:
				fromDate.add(Calendar.DAY_OF_YEAR, 1);
				tillDate.add(Calendar.DAY_OF_YEAR, 1);
				break;
		}
		XTFuncs.XTVibrateOnClick();
		displayreportwithprogress();
	}

	/**
	 * Mirror of onClickNext, moving both ends one unit back.
	 */
	public void onClickPrev(View view) {
		switch (dateRangeMode) {
			case MONTH:
				fromDate.add(Calendar.MONTH, -1);
				tillDate.add(Calendar.MONTH, -1);
				break;
			case WEEK:
				fromDate.add(Calendar.WEEK_OF_YEAR, -1);
				tillDate.add(Calendar.WEEK_OF_YEAR, -1);
				break;
			case YEAR:
				fromDate.add(Calendar.YEAR, -1);
				tillDate.add(Calendar.YEAR, -1);
				break;
			case DAY:
				fromDate.add(Calendar.DAY_OF_YEAR, -1);
				tillDate.add(Calendar.DAY_OF_YEAR, -1);
				break;
		}
		XTFuncs.XTVibrateOnClick();
		displayreportwithprogress();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.targetView is the row view whose tag getView set to its ReportRow.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case 3:
				ReportRow p = (ReportRow) info.targetView.getTag();
				Intent pActivity = new Intent(this, FormTimestampEdit.class);
				// The editor opens with the row's date preset; request code 6 leads back through
				// onResume, which recomputes the report.
				pActivity.putExtra("date", p.date.getTimeInMillis());
				startActivityForResult(pActivity, 6);
		}
		return true;
	}
}
