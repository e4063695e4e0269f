/*
 * Reads an optional date range from two text fields and exports timestamps to a CSV or an HTML
 * file on a background thread. Each export handler parses both fields into the static fromDate and
 * toDate calendars, marks any field it cannot parse, and only when both are valid shows a progress
 * dialog and starts a thread that calls the exporter with those calendars. Whether the exporter
 * returns or throws, the thread then dismisses the dialog and closes the screen on the UI thread.
 * The static fields outlive this activity and are overwritten by every export.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import biz.talronix.signature.units.SignatureUtils;
import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.preferences.PreferencesEditReportTimestamps;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FormExport extends Activity {
    /**
     * Static, so once an export handler fills it with its fixed value, that value stays for every
     * later export in the process.
     */
    public static String guid = "";
    /**
     * Shared across instances; each export handler overwrites both before starting its thread.
     */
    public static Calendar fromDate = new GregorianCalendar(), toDate = new GregorianCalendar();
    /**
     * Expects day.month.four-digit year. SimpleDateFormat is lenient by default, so an
     * out-of-range day such as 32 rolls into the next month instead of failing.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    public EditText fromDateField = null, toDateField = null;
    /**
     * Created by an export handler and dismissed by its worker thread.
     */
    ProgressDialog progressDialog = null;

    @SuppressWarnings("deprecation") @Override
    public void onCreate (Bundle savedInstanceState) {
    	super.onCreate (savedInstanceState);

    	this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView (R.layout.export);
        MyApplication.addLegacyOverflowButton(this.getWindow());
        // The export handlers read these fields, so they must be bound here before any click.
        this.fromDateField = (EditText) this.findViewById (R.id.edFromDate);
        this.toDateField = (EditText) this.findViewById (R.id.edToDate);

        this.getIntent ().getExtras ();
    }

    public void onClickCancel (View view) { this.finish (); }
    public void onClickExportCSV (final View view) {
    	// Reset to epoch millis 0 first, so an empty field passes 0 to the exporter instead of the
    	// value from an earlier export.
    	FormExport.fromDate.setTimeInMillis(0);
    	boolean ok = true;
    	if (!this.fromDateField.getText().toString().equals("")) {
    		// Both fields are checked even when the first fails; if both fail, focus ends on the
    		// to-date field because it asks last.
    		try { FormExport.fromDate.setTime(FormExport.dateFormat.parse(this.fromDateField.getText().toString())); } catch (ParseException e) { ok = false; this.fromDateField.setError (this.getString (R.string.txtEnterValidDate)); this.fromDateField.requestFocus (); }
    	}
    	FormExport.toDate.setTimeInMillis(0);
    	if (!this.toDateField.getText().toString().equals("")) {
    		try { FormExport.toDate.setTime(FormExport.dateFormat.parse(this.toDateField.getText().toString())); } catch (ParseException e) { ok = false; this.toDateField.setError (this.getString (R.string.txtEnterValidDate)); this.toDateField.requestFocus (); }
    	}

    	if (ok) {
    		if (FormExport.guid.equals("")) FormExport.guid = "11111111-1111-1111-1111-111111111111";
    		// Indeterminate dialog, assigned before the thread starts because the thread dismisses
    		// it through this field.
    		this.progressDialog = ProgressDialog.show (this, "Bitte warten...", "Erzeuge CSV-Datei...", true);
    		Thread thread = new Thread () {
				public void run () {
					try { SignatureUtils.XTExportTimestampsToCsv ("timestamps.csv", FormExport.fromDate, FormExport.toDate); }
					catch (Exception ex) {
						// A failure is only reported by toast; the screen still closes afterwards.
						XTFuncs.XTShowToast(FormExport.this, "Error writing to file: " + ex.getLocalizedMessage());
					}
					// The screen closes once the export has ended, after its dialog.
					runOnUiThread(() -> { FormExport.this.progressDialog.dismiss (); FormExport.this.finish (); });
				}
			};
			thread.start ();
    	}
    }
    public void onClickExportHTML (final View view) {
    	// Same parsing and validation as the CSV export, writing into the same static calendars.
    	FormExport.fromDate.setTimeInMillis(0);
    	boolean ok = true;
    	if (!this.fromDateField.getText().toString().equals("")) {
    		try { FormExport.fromDate.setTime(FormExport.dateFormat.parse(this.fromDateField.getText().toString())); } catch (ParseException e) { ok = false; this.fromDateField.setError (this.getString (R.string.txtEnterValidDate)); this.fromDateField.requestFocus (); }
    	}
    	FormExport.toDate.setTimeInMillis(0);
    	if (!this.toDateField.getText().toString().equals("")) {
    		try { FormExport.toDate.setTime(FormExport.dateFormat.parse(this.toDateField.getText().toString())); } catch (ParseException e) { ok = false; this.toDateField.setError (this.getString (R.string.txtEnterValidDate)); this.toDateField.requestFocus (); }
    	}

    	if (ok) {
    		if (FormExport.guid.equals("")) FormExport.guid = "11111111-1111-1111-1111-111111111111";
    		this.progressDialog = ProgressDialog.show (this, "Bitte warten...", "Erzeuge HTML-Datei...", true);
    		Thread thread = new Thread () {
				public void run () {
					// Unlike the CSV export, this call also receives the button's context.
					try { SignatureUtils.XTExportTimestampsToHtml (view.getContext(), "timestamps.htm", "", "", 0, FormExport.fromDate, FormExport.toDate, "ASC", true); }
					catch (Exception ex) {
						XTFuncs.XTShowToast(FormExport.this, "Error writing to file: " + ex.getLocalizedMessage());
					}
					// The screen closes once the export has ended, after its dialog.
					runOnUiThread(() -> { FormExport.this.progressDialog.dismiss (); FormExport.this.finish (); });
				}
			};
			thread.start ();
    	}
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The menu comes only from export_menu; returning true makes it shown.
        inflater.inflate (R.menu.export_menu, menu);
        return true;
    }
    /**
     * opt_export_settings opens the settings screen that always holds the export options.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case R.id.opt_export_settings: this.startActivity (new Intent (this, PreferencesEditReportTimestamps.class)); return true;
    	// Items not handled here go to the base class.
    	default: return super.onOptionsItemSelected(item);
    	}
    }
}
