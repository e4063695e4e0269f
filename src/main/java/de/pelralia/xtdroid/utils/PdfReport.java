/*
 * Keeps the metadata of one PDF report and moves it between the pdfreports table and a copy of the
 * file in the sync upload directory. The copy is named after the compressed report GUID plus the
 * extension of the original file. Because filePath is not a table column, the full constructor,
 * read and write each rebuild it from reportNr and fileName. The full constructor copies the file,
 * calls write and reports the outcome in a toast. read loads a row into the same public fields.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class holds all fields for a pdf report and provides
 * all necessary data insert and update methods.
 */

public class PdfReport {

    /**
     * Key of the pdfreports row. Each instance starts with a fresh GUID unless read replaces it,
     * and write does nothing while it is empty.
     */
    public String reportNr;
    public String clientNr;
    public String projectNr;
    public String creatorNr;
    /**
     * Name of the source file as passed to the full constructor; only its extension reaches
     * filePath.
     */
    public String fileName;
    /**
     * Derived location of the upload copy. It is never stored, so it is recomputed wherever
     * reportNr or fileName may have changed.
     */
    public String filePath;
    /**
     * Created in UTC. read changes only its instant, so the UTC zone is kept.
     */
    public Calendar dateCreated;

    /*
     * Constructor
     */
    public PdfReport() {
        super();
        reportNr = new String("");
        clientNr = new String("");
        projectNr = new String("");
        creatorNr = new String("");
        fileName = new String("");
        filePath = new String("");
        dateCreated = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // A fresh GUID means that writing an instance that was never read creates a new row rather
        // than updating an existing one.
        reportNr = XTFuncs.GUIDString();
        creatorNr = new String(XTFuncs.emptyGuid);
    }

    /*
     * Constructor
     * Copies the pdf into the upload directory, stores the report
     * and shows a toast.
     */
    public PdfReport(
            Context context, // Context for showing a toast
            String pdfSource, // Location where the pdf is stored
            String clientNumber,
            String projectNumber,
            String toastTxt //  Hint text that will be shown in the toast upon storage action
    ) {
        super();
        reportNr = new String("");
        clientNr = new String("");
        projectNr = new String("");
        creatorNr = new String("");
        fileName = new String("");
        filePath = new String("");
        dateCreated = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        reportNr = XTFuncs.GUIDString();
        creatorNr = new String(XTFuncs.emptyGuid);

        clientNr = clientNumber;
        projectNr = projectNumber;

        File source = new File(pdfSource);
        fileName = source.getName();
        // Example: for a source file named scan.pdf the target becomes upload dir + separator +
        // compressed reportNr + "." + the extension of scan.pdf. Only the extension of the
        // original name is kept in the path.
        filePath = XTFuncs.getXTSyncUploadDir(true) + File.separator + RestClient.CompressGUID(reportNr) + "." +  XTFuncs.getFileExtension(fileName);
        try {
            // Skips the copy when the source already sits at the target path, which would
            // otherwise copy a file onto itself.
            if (!pdfSource.equals(filePath)) {
                XTFuncs.copyFile(new File(pdfSource), new File(filePath));
            }
            // write runs only after the copy succeeds, because an IOException from the copy jumps
            // straight to the catch. A false result from write shows no toast at all.
            if (write()) {
                if (!toastTxt.equals("")) {
                    String toastMsg = toastTxt + "\n";
                    // No client line is added for an empty client or for this fixed GUID. clientNr
                    // here is the value after write, which replaces it with the project's client
                    // whenever projectNr is set.
                    if (!clientNr.equals("") && !clientNr.equals("11111111-1111-1111-1111-111111111111")) {
                        toastMsg = toastMsg + "\n" + String.format(context.getString(R.string.txtAddedToClient), XTFuncs.XTGetClientnameFull(clientNr, true));
                    }
                    if (!projectNr.equals("")) {
                        toastMsg = toastMsg + String.format("\n" + context.getString(R.string.txtAddedToProject),XTFuncs.XTGetProjectname(projectNr, true));
                    }
                    XTFuncs.XTShowToast(context, toastMsg, XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_OK);
                }
            }
        } catch (IOException ex) {
            // Copy failures are shown centred with the error icon, unlike the success toast at the
            // bottom.
            XTFuncs.XTShowToast(context, ex.getLocalizedMessage(), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
        }

    }

    /*
     * Read all pdf report data from database.
     * Return true if reading was possible.
     */
    public boolean read(String pdfreportNr) {
        boolean result = false;
        // An empty result skips the query and returns false.
        reportNr = RestClient.UncompressGUIDNoBrackets(pdfreportNr);
        if (!reportNr.equals("")) {
            String sqlQuery = "SELECT pdfreport_nr, filename, client_nr,project_nr, date_created,creator_nr   " +
                    "from pdfreports  where " +
                    "pdfreport_nr = ?";

            try (Cursor mCursor = SqlHelper.database.rawQuery(sqlQuery, new String[]{reportNr})) {
                if (mCursor != null) {
                    // Only the first matching row is used. With no rows the method returns false
                    // and keeps the current field values.
                    mCursor.moveToFirst();
                    if (mCursor.getCount() > 0) {
                        // A failing column read is swallowed, so result stays false, yet fields
                        // assigned before the failure keep their new values.
                        try {
                            reportNr = mCursor.getString(mCursor.getColumnIndexOrThrow("pdfreport_nr"));
                            clientNr = mCursor.getString(mCursor.getColumnIndexOrThrow("client_nr"));
                            projectNr = mCursor.getString(mCursor.getColumnIndexOrThrow("project_nr"));
                            fileName = mCursor.getString(mCursor.getColumnIndexOrThrow("filename"));
                            creatorNr = mCursor.getString(mCursor.getColumnIndexOrThrow("creator_nr"));

                            filePath = XTFuncs.getXTSyncUploadDir(true) + File.separator + RestClient.CompressGUID(reportNr) + "." +  XTFuncs.getFileExtension(fileName);
                            if (mCursor.getColumnIndex("date_created")>-1) {
                                if (!mCursor.isNull(mCursor.getColumnIndexOrThrow("date_created"))) {
                                    dateCreated.setTimeInMillis(mCursor.getLong(mCursor.getColumnIndexOrThrow("date_created")));
                                } else {
                                    // A NULL date_created becomes the epoch.
                                    dateCreated.setTimeInMillis(0);
                                }
                            }
                            result = true;
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
                if (mCursor != null) {
                    mCursor.close();
                }
            }


        }
        return result;
    }


    /*
     * Write all pdf report values into database.
     * Return true if writing was possible.
     */
    public boolean write() {
        boolean result = false;
        ContentValues cv = new ContentValues();
        if (!reportNr.equals("")) {
            // Recomputed here so that the path always follows the current reportNr and fileName,
            // even if a caller changed them.
            filePath = XTFuncs.getXTSyncUploadDir(true) + File.separator + RestClient.CompressGUID(reportNr) + "." + XTFuncs.getFileExtension(fileName);
            if (!projectNr.equals("")) {
                // When a project is set, its client_nr overrides clientNr, and if the lookup finds
                // nothing the default "" is stored. Single quotes are doubled so that the id stays
                // inside the SQL string literal.
                clientNr = SqlHelper.OpenSqlGetFieldValue(String.format("select client_nr from projects where project_nr = '%s'", projectNr.replace("'", "''")),"");
            }
            cv.put("pdfreport_nr", reportNr);
            cv.put("filename", fileName);
            cv.put("client_nr", clientNr);
            cv.put("project_nr", projectNr);
            cv.put("creator_nr", creatorNr);
            XTFuncs.XTDateWriteToCTV(dateCreated, "date_created",  cv);

            long lRes = 0;
            boolean recordExists = false;
            try {  // Try to update/insert the record  - but check before for a duplicate exception
                // The existence check chooses between insert and update, so writing the same
                // reportNr a second time updates the row instead of failing on a duplicate key.
                recordExists = SqlHelper.OpenSqlCheck("select count(*) from pdfreports where pdfreport_nr = '" + reportNr.replace("'", "''") + "'");
                if (!recordExists) {
                    lRes = SqlHelper.database.insert("pdfreports", null, cv);
                    // SQLiteDatabase.insert returns -1 on failure.
                    result = lRes > -1;
                } else {
                    lRes = SqlHelper.database.update("pdfreports", cv, "pdfreport_nr = ?", new String[]{reportNr});
                    // update returns the number of changed rows, which is never negative, so this
                    // branch reports true even when no row matched.
                    result = lRes > -1;
                }
            } catch (Exception ex) {
                // Any exception leaves result false.
                ex.getMessage();
            }
        }
        return result;
    }

}
