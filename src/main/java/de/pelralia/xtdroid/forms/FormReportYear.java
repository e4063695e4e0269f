package de.pelralia.xtdroid.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.pelralia.xtdroid.preferences.PreferencesEditReportYear;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.XTFuncs.XTDateRangeMode;
import de.pelralia.xtdroidtrial.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The year report: the month report's totals per project (client, main project, task or location)
 * over one calendar year. Started by XTShowFormReportYear with "project_nr", "client_nr" and
 * "year", where a year of 0 means the current year. Filters, grouping, chart, previous/next year
 * and the exports are FormReportMonth's; this form adds its own preference screen and PDF
 * exporters.
 */
public class FormReportYear extends FormReportMonth {

	/**
	 * FormReportMonth keeps its date range mode in a static field, which this form shares. While
	 * this form is not in front, the month report's mode is put back; this form's own mode returns
	 * with onResume.
	 */
	private XTDateRangeMode monthDateRangeMode = XTDateRangeMode.MONTH;
	private XTDateRangeMode ownDateRangeMode = null;
	private boolean inFront = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		monthDateRangeMode = dateRangeMode;

		// FormReportMonth reads these extras. The YEAR range starts at 1 January whatever month is
		// passed.
		Intent intent = getIntent();
		Calendar cal = new GregorianCalendar();
		if (intent.getIntExtra("year", 0) == 0)
			intent.putExtra("year", cal.get(Calendar.YEAR));
		intent.putExtra("month", Calendar.DECEMBER);
		intent.putExtra("daterangemode", XTDateRangeMode.YEAR.toString());

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		if (ownDateRangeMode != null) {
			monthDateRangeMode = dateRangeMode;
			dateRangeMode = ownDateRangeMode;
		}
		inFront = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		inFront = false;
		ownDateRangeMode = dateRangeMode;
		dateRangeMode = monthDateRangeMode;
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		if (!inFront && ownDateRangeMode != null)
			icicle.putString("daterangemode", ownDateRangeMode.toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.opt_reportmonth_thismonth).setTitle(R.string.menuThisYear);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.opt_reportmonth_export_pdf:
			if (permissionHelper.checkAndRequestPermissionStorage(this)) {
				PdfExporter pdfexp = new PdfExporter(this, new ReportYearPdfExporter(this), filterClientNr, filterProjectNr, fromDate, tillDate, false);
				pdfexp.exportPDFwithprogress();
			}
			return true;

		case R.id.opt_reportmonth_thismonth:
			// This year
			Calendar cal = new GregorianCalendar();
			fromDate.setTime(cal.getTime());
			tillDate.setTime(cal.getTime());
			dateRangeMode = XTDateRangeMode.YEAR;
			displayreportwithprogress();
			return true;

		case R.id.opt_reportmonth_preferences:
			startActivityForResult(new Intent(this, PreferencesEditReportYear.class), 6);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Signature capture: the PDF with the signature is made by the year report's exporter.
		if (requestCode == 99 && resultCode == RESULT_OK) {
			signatureAction = data.getAction().toString();
			if (permissionHelper.checkAndRequestPermissionStorage(this)) {
				PdfExporter pdfexp = new PdfExporter(this, new ReportYearSignedPdfExporter(this), filterClientNr, filterProjectNr, fromDate, tillDate, true);
				pdfexp.exportPDFwithprogress();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
