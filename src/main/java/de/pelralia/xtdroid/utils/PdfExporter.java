/*
 * Runs a caller-supplied report generator off the UI thread to write a PDF for a date range. It
 * then opens the PDF for preview or sends it by email, and can also hand it on for signature
 * upload. exportPDFwithprogress refreshes settings, checks external storage and may ask the user
 * through dialogs before it starts an ExportTask. ExportTask shows a progress dialog, calls
 * generator.execute on a worker thread and handles the result on the UI thread. Initialize builds
 * a document sized from preferences, and startSignatureCaptureActivity opens the signature form.
 */
package de.pelralia.xtdroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.forms.FormSignature;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import android.widget.Toast;
import java.util.GregorianCalendar;

public class PdfExporter {
    /**
     * Static, so every instance shares one dialog; onPostExecute dismisses whichever dialog was
     * shown last.
     */
    private static ProgressDialog progressDialog;
    private Context context;
    public ReportGenerator generator;
    private String reportHeader;
    private String reportContent;
    /**
     * The constructor copies only the millisecond value, so later changes to the caller's
     * calendars do not affect the export.
     */
    private Calendar fromDate = new GregorianCalendar();
    private Calendar toDate = new GregorianCalendar();
    private boolean withSignature;

    /**
     * Returns the path of the written PDF. An empty path makes onPostExecute do nothing beyond
     * dismissing the progress dialog.
     */
    public interface ReportGenerator {
        String execute(Calendar from, Calendar to, String title) throws DocumentException, IOException;
    }

    /**
     * Non-static, so it reads the outer exporter's fields. onPreExecute and onPostExecute run on
     * the UI thread, and doInBackground runs between them on a worker thread.
     */
    public class ExportTask extends AsyncTask<Void, Void, Boolean> {
        String pdfPath = "";
        String error = "";
        String title = "";

        protected void onPreExecute() {
            super.onPreExecute();
            PdfExporter.progressDialog = ProgressDialog.show(PdfExporter.this.context, PdfExporter.this.context.getString(R.string.txtPleaseWait), PdfExporter.this.context.getString(R.string.txtGeneratingPDF), true);
        }

        protected Boolean doInBackground(Void... voids) {
            try {
                pdfPath = PdfExporter.this.generator.execute(PdfExporter.this.fromDate, PdfExporter.this.toDate, title);
            } catch (Exception ex) {
                ex.getMessage();
                // A message can be null, so the exception's toString is used instead. Any
                // non-empty error takes precedence in onPostExecute.
                error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return true;
        }

        protected void onPostExecute(Boolean aBoolean) {
            try {
                // Dismissal is wrapped so that an exception thrown here, for example when the
                // dialog's window is gone, does not stop the result handling.
                PdfExporter.progressDialog.dismiss();
            } catch (Exception x) {
                x.getLocalizedMessage();
            }
            if (!error.equals("")) {
                XTFuncs.XTShowToast(PdfExporter.this.context, error, XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
            } else if (!pdfPath.equals("")) {
                // With the pdfpreview preference (default true) the PDF opens in a viewer;
                // otherwise it is emailed with the header and content as the message text.
                if (MyApplication.sharedPreferences.getBoolean("pdfpreview", true)) {
                    new PdfOpener(PdfExporter.this.context).openPdf(pdfPath);
                } else {
                    XTFuncs.XTSendReportByEmail(PdfExporter.this.context, title, pdfPath, PdfExporter.this.reportHeader, PdfExporter.this.reportContent, "application/pdf");
                }
                // Requires a signature export, at least one non-empty header or content string,
                // and a signatureupload value of 1 or more. The message names the file, for
                // example report.pdf.
                if (PdfExporter.this.withSignature && !(PdfExporter.this.reportHeader.equals("") && PdfExporter.this.reportContent.equals(""))) {
                    if (Integer.parseInt(MyApplication.sharedPreferences.getString("signatureupload", "0")) >= 1) {
                        new PdfReport(PdfExporter.this.context, pdfPath, PdfExporter.this.reportHeader, PdfExporter.this.reportContent, String.format(PdfExporter.this.context.getString(R.string.txtAddedToPDFUpload), new Object[]{new File(pdfPath).getName()}));
                    }
                }
                File f = new File(pdfPath);
                if (f.exists()) {
                    // deleteOnExit only schedules deletion for when the JVM exits, so the viewer
                    // or mail app can still read the file in the meantime.
                    f.deleteOnExit();
                }
            }
        }
    }

    /**
     * signature is unboxed, so passing null throws a NullPointerException.
     */
    public PdfExporter(Context ctx, ReportGenerator gen, String reportHead, String reportCont, Calendar from, Calendar to, Boolean signature) {
        this.context = ctx;
        this.generator = gen;
        this.withSignature = signature.booleanValue();
        this.reportHeader = reportHead;
        this.reportContent = reportCont;
        this.fromDate.setTimeInMillis(from.getTimeInMillis());
        this.toDate.setTimeInMillis(to.getTimeInMillis());
    }

    /**
     * There are three paths. With a signature and signatureupload == 2, a Yes/No dialog appears:
     * Yes exports, after an extra notice if header and content are both empty, and No does
     * nothing. With no signature, or with any header or content text, the export starts at once.
     * Otherwise a notice is shown whose Proceed button exports. The context must be a
     * ContextWrapper, such as an Activity, or the cast throws.
     */
    public void exportPDFwithprogress() {
        RestClient.readSettings((ContextWrapper) this.context);
        if (XTFuncs.isExternalStorageAvailMessage(this.context)) {
            // parseInt throws NumberFormatException if the stored preference is not numeric.
            int signatureUpload = Integer.parseInt(MyApplication.sharedPreferences.getString("signatureupload", "0"));
            AlertDialog.Builder alert;
            if (this.withSignature && signatureUpload == 2) {
                alert = new AlertDialog.Builder(this.context).setTitle(this.context.getString(R.string.txtTitleQuestion)).setMessage(this.context.getString(R.string.txtAddPDFReportToUpload)).setPositiveButton(this.context.getString(R.string.txtYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (PdfExporter.this.reportHeader.equals("") && PdfExporter.this.reportContent.equals("")) {
                            new AlertDialog.Builder(PdfExporter.this.context).setTitle(PdfExporter.this.context.getString(R.string.txtTitleMessage)).setMessage(PdfExporter.this.context.getString(R.string.txtNotAddedToPDFUpload)).setPositiveButton(PdfExporter.this.context.getString(R.string.txtProceed),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        new ExportTask().execute(new Void[0]);
                                    }
                                }).show();
                        } else {
                            new ExportTask().execute(new Void[0]);
                        }
                    }
                }).setNegativeButton(this.context.getString(R.string.txtNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
            } else if (!this.withSignature || !this.reportHeader.equals("") || !this.reportContent.equals("")) {
                new ExportTask().execute(new Void[0]);
                // Returns before alert.show() because alert is not assigned on this path.
                return;
            } else {
                alert = new AlertDialog.Builder(this.context).setTitle(this.context.getString(R.string.txtTitleMessage)).setMessage(this.context.getString(R.string.txtNotAddedToPDFUpload)).setPositiveButton(this.context.getString(R.string.txtProceed), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new ExportTask().execute(new Void[0]);
                    }
                });
            }
            alert.show();
        }
    }

    /**
     * pdfpagesize 1 gives Letter and 2 gives A4; any other value keeps the library default.
     * pdfpageorientation 1 forces portrait, 2 forces landscape, and any other value leaves the
     * choice to isLandscape. For example, size 2 with orientation 0 and isLandscape true gives a
     * rotated A4 page. With orientation 0 a null isLandscape throws when it is unboxed.
     */
    public static Document Initialize(SharedPreferences sharedPrefs, Boolean isLandscape) {
        Rectangle pageSize;
        Boolean landscape = isLandscape;
        int pageorientation = Integer.parseInt(sharedPrefs.getString("pdfpageorientation", "0"));
        int pagesize = Integer.parseInt(sharedPrefs.getString("pdfpagesize", "0"));
        Document document = new Document();
        if (pagesize == 1) {
            pageSize = PageSize.LETTER;
            document.setPageSize(pageSize);
        } else if (pagesize == 2) {
            pageSize = PageSize.A4;
            document.setPageSize(pageSize);
        }
        if (pageorientation == 1) {
            landscape = false;
        } else if (pageorientation == 2) {
            landscape = true;
        }
        if (landscape) {
            document.setPageSize(document.getPageSize().rotate());
        }
        return document;
    }

    public static void startSignatureCaptureActivity(Activity activity, String reportHeader, String reportContent) {
        Intent intent = new Intent(activity.getBaseContext(), FormSignature.class);
        intent.putExtra("reportheader", reportHeader);
        intent.putExtra("reportcontent", reportContent);
        // Request code 99 must match the caller's onActivityResult handling.
        activity.startActivityForResult(intent, 99);
    }
}
