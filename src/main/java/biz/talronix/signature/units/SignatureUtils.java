/*
 * Static helpers for a time-tracking Android app: HTML report exporters for clients, projects,
 * tasks and time entries, a CSV export of time entries, a database backup into a zip file, and
 * small guard, text, encoding and PDF helpers. The exporters share one path: read column switches
 * from MyApplication.sharedPreferences, build or receive SQL, run it on SqlHelper.database, write
 * the rows into a file in the "xperttimer" folder on external storage, and return that file's
 * path. The client, project and task exporters then preview or email the file, depending on the
 * "previewemailreport" preference. checkautobackup reads a stored last-backup time to decide
 * whether to call performDatabaseBackup. writeTree builds a PDF name tree through a PdfWriter, and
 * the remaining helpers are independent of one another.
 */
package biz.talronix.signature.units;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;
import com.lowagie.text.ImgJBIG2;
import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectObject;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.codec.JBIG2SegmentReader;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.ZipUtil;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Holds no fields; all methods are static and share only the application preferences, the
 * SqlHelper database and the external "xperttimer" folder.
 */
public class SignatureUtils {

    /**
     * Throws IllegalStateException unless the calling thread's Looper is the handler's Looper. On
     * a thread with no Looper, myLooper() returns null, which never equals a handler's Looper, so
     * the check fails there as well.
     */
    public static void checkHandlerThread(Handler handler) {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Must be called on the handler thread");
        }
    }

    /**
     * Writes all non-cancelled clients with a non-empty name into an HTML table sorted by name.
     * filter is pasted as raw SQL after the where clause, so it must be empty or begin with " and
     * ". The file path is returned once the query found rows, even when writing then failed and
     * only a toast reported it. When there are no rows, the result is "" and that empty path is
     * still handed to the preview or email step.
     */
    public static String XTExportClientsToHtml(Context context, String outFile, String filter) {
        String msg = "";
        // Each switch defaults to true and is tested twice, once for the header cell and once for
        // the row cell. Both tests must stay paired, or the data cells shift under the wrong
        // headings.
        boolean showClientid = MyApplication.sharedPreferences.getBoolean("showclientid", true);
        boolean showContactname = MyApplication.sharedPreferences.getBoolean("showcontactname", true);
        boolean showPhone = MyApplication.sharedPreferences.getBoolean("showphone", true);
        boolean showEmail = MyApplication.sharedPreferences.getBoolean("showemail", true);
        boolean showAddress = MyApplication.sharedPreferences.getBoolean("showaddress", true);
        boolean showComment = MyApplication.sharedPreferences.getBoolean("showcomment", true);

        // The title comes from a user preference and falls back to the localized "clients" string;
        // it is used both as the page heading and as the preview or email title.
        String reportTitle = MyApplication.sharedPreferences.getString("titlereportclientlist", context.getString(R.string.txtClients));

        String sql = "SELECT " +
                "clients.client_nr, " +
                "clients.date_created, " +
                "clients.lastchange as lastchange, " +
                " clients.clientid, " +
                "clients.clientname, " +
                "clients.comment, " +
                " clients.active, " +
                "clients.email, " +
                "clients.phone, " +
                "clients.mobile, " +
                "clients.address, " +
                "clients.contactname, " +
                "clients.contactid, " +
                " clients.billingunit, " +
                "clients.priceperbillingunit " +
                " from clients " +
                " where clients.storniert is null and clients.clientname <> ''";

        // The caller's filter goes between the where clause and the ordering, so it cannot carry
        // its own "order by".
        sql = sql + filter + " order by clients.clientname";

        // An empty outFile is replaced with the localized clients file name plus ".html"; a
        // non-empty name is used as given, relative to the export folder.
        if (outFile.equals(""))
            outFile = context.getString(R.string.filenameClients)+".html";

        // The folder is created on first use under the external storage root; all exporters in
        // this class write into this same folder.
        File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!exportDir.exists())
            exportDir.mkdirs();

        // No bind arguments are passed, because any values in filter are already inline in the SQL
        // text.
        Cursor cursor = SqlHelper.database.rawQuery(sql, new String[]{});
        if (cursor != null) {
            // moveToFirst positions on row 0 so the isAfterLast loop below can start. For an empty
            // result, getCount is 0 and no file is created at all.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String fn = "";
                PrintWriter pwOut = null;
                try {
                    fn = exportDir + "/" + outFile;
                    pwOut = new PrintWriter(new FileWriter(fn));

                    // The page header is produced by XTHTMLCreateHeader; this report passes no
                    // client or project number, so the header carries only the title.
                    pwOut.println(XTFuncs.XTHTMLCreateHeader(context, reportTitle, "", "", "",null,""));

                    // empty-cells:hide would drop the border of a truly empty cell, which is why
                    // the optional cells below write &nbsp; instead of nothing.
                    pwOut.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\" style=\"empty-cells:hide;\"><tbody>");

                    pwOut.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colClient)));
                    if (showClientid)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colClientId)));
                    if (showContactname)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colContactname)));
                    if (showPhone)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colPhone)));
                    if (showEmail)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colEmail)));
                    if (showAddress)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colAddress)));
                    if (showComment)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colComment)));

                    pwOut.println("</tr>");

                    // One table row per cursor row; the cursor is advanced at the end of each
                    // pass, and the loop ends when it steps past the last row.
                    while (!cursor.isAfterLast()) {
                        String s = cursor.getString(cursor.getColumnIndex("clientname"));

                        pwOut.println("<tr>");
                        // The client name needs no &nbsp; fallback, because the where clause
                        // (clientname <> '') already excludes both empty and NULL names.
                        pwOut.println(String.format("<td valign=top>%s</td>", s));
                        if (showClientid)
                            pwOut.println(String.format("<td valign=top>%s</td>", cursor.getString(cursor.getColumnIndex("clientid"))));

                        if (showContactname) {
                            s = cursor.getString(cursor.getColumnIndex("contactname"));
                            // Null or empty values are written as &nbsp; because the table's
                            // empty-cells:hide style would hide a truly empty cell and its border.
                            pwOut.println(String.format("<td valign=top>%s</td>", (s == "" || s == null || s.length() == 0) ? "&nbsp;" : s));
                        }

                        if (showPhone) {
                            s = cursor.getString(cursor.getColumnIndex("phone"));
                            pwOut.println(String.format("<td valign=top>%s</td>", (s == "" || s == null || s.length() == 0) ? "&nbsp;" : s));
                        }

                        if (showEmail) {
                            s = cursor.getString(cursor.getColumnIndex("email"));
                            pwOut.println(String.format("<td valign=top>%s</td>", (s == "" || s == null || s.length() == 0) ? "&nbsp;" : s));
                        }

                        if (showAddress) {
                            s = cursor.getString(cursor.getColumnIndex("address"));
                            pwOut.println(String.format("<td valign=top>%s</td>", (s == "" || s == null || s.length() == 0) ? "&nbsp;" : s));
                        }

                        if (showComment) {
                            s = cursor.getString(cursor.getColumnIndex("comment"));
                            pwOut.println(String.format("<td valign=top>%s</td>", (s == "" || s == null || s.length() == 0) ? "&nbsp;" : s));
                        }

                        pwOut.println("</tr>");

                        cursor.moveToNext();
                    }

                    // Ends the document without a footer; the client report writes no totals row.
                    pwOut.println("</body></html>");
                } catch (Exception e) {
                    String exmsg = e.getLocalizedMessage();
                    XTFuncs.XTShowToast(context, "Error writing to file. " + e.getLocalizedMessage());
                } finally {
                    try {
                        pwOut.close();
                    } catch (Exception ex) {
                        ex.getLocalizedMessage();
                    }
                }
                // msg becomes the path only inside the getCount() > 0 branch, so "" tells the
                // caller that nothing was exported.
                msg = fn;
            }
            cursor.close();
        }

        // With "previewemailreport" on (the default), the file is shown in the HTML viewer;
        // otherwise it is mailed as text/html to the "emailreportrecipient" address.
        if (MyApplication.sharedPreferences.getBoolean("previewemailreport", true))
            XTFuncs.XTDisplayHTMLReport(context, msg, reportTitle, "", "");
        else
            XTFuncs.XTSendFileByEmail(context, MyApplication.sharedPreferences.getString("emailreportrecipient", ""), reportTitle, "", msg,"text/html");


        return msg;
    }

    /**
     * Writes the active, non-archived projects as an HTML table with per-project time and money
     * and a grand-total row. clientnr and mainprojectnr narrow the result when non-empty and are
     * bound as query parameters. filter is raw SQL added after the fixed where clause. The return
     * value and the preview or email step work as in XTExportClientsToHtml.
     */
    public static String XTExportProjectsToHtml(Context context, String outFile, String mainprojectnr, String clientnr, String filter) {
        String msg = "";
        boolean showclient = MyApplication.sharedPreferences.getBoolean("showclient", true);
        boolean showbegin = MyApplication.sharedPreferences.getBoolean("showbegin", true);
        boolean showend = MyApplication.sharedPreferences.getBoolean("showend", true);
        boolean showprogress = MyApplication.sharedPreferences.getBoolean("showprogress", true);
        boolean showtotaltime = MyApplication.sharedPreferences.getBoolean("showtotaltime", true);
        boolean showtotalmoney = MyApplication.sharedPreferences.getBoolean("showtotalmoney", true);

        // The report title comes from a preference and falls back to the localized "projects"
        // string.
        String reportTitle = MyApplication.sharedPreferences.getString("titlereportprojectlist", context.getString(R.string.txtProjects));

        // Two Calendar objects are reused for every row; they only carry the start and end millis
        // into the zero test and the date formatting.
        final Calendar beg = new GregorianCalendar();
        final Calendar end = new GregorianCalendar();

        // values for the query placeholders, in the order they appear
        List<String> args = new ArrayList<>();
        // filter2 collects the caller's filter plus the optional conditions. Each added "?" gets
        // its value appended to args in the same order.
        String filter2 = filter;
        // The client condition is added before the main-project condition, so args holds the
        // client number first, matching the placeholder order in the final SQL.
        if (clientnr != null && !clientnr.equals("")) {
            filter2 += " and projects.client_nr = ?";
            args.add(clientnr);
        }

        // The self-join on parent_project_nr keeps only projects whose parent project row exists.
        // The alias pp supplies the main project's name and number for the project column.
        String sql = "SELECT " +
                "projects._id, " +
                "projects.projectname," +
                "clients.clientname," +
                "projects.minutesneeded, " +
                "projects.projectnumber, " +
                " projects.progress, " +
                "projects.billingunit, " +
                "projects.priceperbillingunit, " +
                "projects.startdate, " +
                "projects.enddate, " +
                "projects.project_nr, " +
                "projects.client_nr, " +
                " pp.projectname as mainprojectname, " +
                "pp.projectnumber as mainprojectnumber, " +
                "projects.parent_project_nr " +
                " from projects " +
                " inner join clients on projects.client_nr = clients.client_nr " +
                " inner join projects as pp on projects.parent_project_nr = pp.project_nr " +
                " where projects.archived is null and projects.storniert is null and clients.storniert is null ";


        // Added after the client condition, so its "?" is the second placeholder whenever both
        // numbers are given.
        if (mainprojectnr != null && !mainprojectnr.equals("")) {
            filter2 += " and projects.parent_project_nr = ? ";
            args.add(mainprojectnr);
        }

        sql += filter2;
        // Sorting by client name, then client number, separates clients that share a name. Within
        // a client, rows are grouped by main project, then by project name.
        sql += " order by clients.clientname,projects.client_nr,pp.projectname, projects.projectname";

        if (outFile.equals(""))
            outFile = context.getString(R.string.filenameProjects)+".html";

        File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!exportDir.exists())
            exportDir.mkdirs();

        // args is turned into the String[] bound to the placeholders. With neither number given,
        // it is empty and the SQL contains no "?".
        Cursor cursor = SqlHelper.database.rawQuery(sql, args.toArray(new String[0]));
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String fn = "";
                PrintWriter pwOut = null;
                try {
                    fn = exportDir + "/" + outFile;
                    pwOut = new PrintWriter(new FileWriter(fn));

                    // The header receives clientnr and mainprojectnr, presumably to show the
                    // selected client or project above the table.
                    pwOut.println(XTFuncs.XTHTMLCreateHeader(context, reportTitle, "", clientnr, mainprojectnr,null,""));
                    pwOut.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\" style=\"empty-cells:hide;\"><tbody>");

                    pwOut.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
                    // The client column appears only for an unfiltered report; when a client or
                    // main project is chosen, every row would repeat the same client.
                    if (showclient && clientnr.equals("") && mainprojectnr.equals("")) {
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colClient)));
                    }
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colProject)));
                    if (showbegin)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colBegin)));
                    if (showend)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colEnd)));
                    if (showprogress)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colProgress)));
                    if (showtotaltime)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colTotaltime)));
                    if (showtotalmoney)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colTotalMoney)));
                    pwOut.println("</tr>");

                    long minutesneeded;

                    double money = 0;
                    long minutes = 0;
                    // Each pass reads one project, writes its row, then adds its minutes and money
                    // to the running totals used by the grand-total row.
                    while (!cursor.isAfterLast()) {
                        beg.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("startdate")));
                        end.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("enddate")));
                        minutesneeded = cursor.getLong(cursor.getColumnIndex("minutesneeded"));
                        final long pgr = cursor.getLong(cursor.getColumnIndex("progress"));

                        final double pp = cursor.getDouble(cursor.getColumnIndex("priceperbillingunit"));
                        final int bu = cursor.getInt(cursor.getColumnIndex("billingunit"));
                        // Money is derived from the minutes, the price per billing unit and the
                        // billing unit by XTMinutesToMoney, and summed into money further down.
                        final double total = XTFuncs.XTMinutesToMoney(minutesneeded, pp, bu);

                        final String clientname = cursor.getString(cursor.getColumnIndex("clientname"));

                        // With a main project selected, only the project's own name is shown,
                        // since all rows share that parent. Otherwise the main project name is
                        // passed in too, so the parent is visible.
                        String projectname = "";
                        if (!mainprojectnr.equals(""))
                            projectname = XTFuncs.XTBuildProjectname("", "", cursor.getString(cursor.getColumnIndex("projectname")), "", 0, "");
                        else
                            projectname = XTFuncs.XTBuildProjectname("", cursor.getString(cursor.getColumnIndex("mainprojectname")), cursor.getString(cursor.getColumnIndex("projectname")), "", 0, "");

                        pwOut.println("<tr>");
                        if (showclient && clientnr.equals("") && mainprojectnr.equals(""))
                            pwOut.println(String.format("<td valign=top>%s</td>", (clientname == "" || clientname == null || clientname.length() == 0) ? "&nbsp;" : clientname));
                        pwOut.println(String.format("<td valign=top>%s</td>", projectname));
                        if (showbegin)
                            pwOut.println(String.format("<td valign=top>%s</td>", beg.getTimeInMillis() == 0 ? "&nbsp;" : XTFuncs.shortDateFormat.format(beg.getTimeInMillis())));
                        if (showend)
                            pwOut.println(String.format("<td valign=top>%s</td>", end.getTimeInMillis() == 0 ? "&nbsp;" : XTFuncs.shortDateFormat.format(end.getTimeInMillis())));
                        if (showprogress)
                            pwOut.println(String.format("<td valign=top align=right>%s</td>", pgr == 0 ? "&nbsp;" : String.format("%d%%", pgr)));
                        if (showtotaltime)
                            pwOut.println(String.format("<td valign=top align=right>%s</td>", XTFuncs.XTMinutesToTimeStringTextual(context, minutesneeded, true)));
                        if (showtotalmoney)
                            pwOut.println(String.format("<td valign=top align=right>%s</td>", total > 0 ? XTFuncs.XTMoneyString(total) : "&nbsp;"));
                        pwOut.println("</tr>");
                        // Advancing before adding is harmless, because minutesneeded and total
                        // were already read from the current row.
                        cursor.moveToNext();

                        minutes += minutesneeded;
                        money += total;
                    }

                    // The grand-total row writes a blank for each optional leading column that is
                    // shown. The label cell takes the place of the project column in the cell
                    // count.
                    pwOut.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
                    if (showclient && clientnr.equals("") && mainprojectnr.equals("")) {
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    }
                    if (showbegin)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showend)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showprogress)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    // The "grand total" label appears when either total is shown; with both
                    // hidden, the row carries only blanks.
                    if (showtotaltime || showtotalmoney)
                        pwOut.println(String.format("<td valign=top align=right><b>%s</b></td>", context.getString(R.string.colGrandTotal)));
                    // minutes and money are plain sums over all written rows; e.g. projects of 90
                    // and 30 minutes give 120 minutes, formatted by XTMinutesToTimeStringTextual.
                    if (showtotaltime)
                        pwOut.println(String.format("<td valign=top align=right><b>%s</b></td>", XTFuncs.XTMinutesToTimeStringTextual(context, minutes, true)));
                    if (showtotalmoney)
                        pwOut.println(String.format("<td valign=top align=right><b>%s</b></td>", XTFuncs.XTMoneyString(money)));

                    pwOut.println("</tr>");

                    pwOut.println("</body></html>");
                } catch (Exception e) {
                    // A write failure only raises a toast; the path below is still returned and
                    // previewed or mailed.
                    XTFuncs.XTShowToast(context, "Error writing to file. " + e.getLocalizedMessage());
                } finally {
                    try {
                        pwOut.close();
                    } catch (Exception ex) {
                        ex.getLocalizedMessage();
                    }
                }

                msg = fn;
            }
            cursor.close();
        }

        // Same preview-or-email choice as the other list exporters, driven by
        // "previewemailreport".
        if (MyApplication.sharedPreferences.getBoolean("previewemailreport", true))
            XTFuncs.XTDisplayHTMLReport(context, msg, reportTitle, "", "");
        else
            XTFuncs.XTSendFileByEmail(context, MyApplication.sharedPreferences.getString("emailreportrecipient", ""), reportTitle, "", msg,"text/html");

        return msg;
    }

    /**
     * Writes tasks as an HTML table with an optional grand total of minutes spent. Unlike the
     * other exporters, filter is the complete SQL statement, and it must return every column read
     * below (clientname, projectname, mainprojectname, subject, categoryname, priority, taskstate
     * and the date and minute fields). mainprojectnr and clientnr only choose the header, the
     * client column and the project-name style; they do not filter the rows.
     */
    public static String XTExportTasksToHtml(Context context, String outFile, String filter, String mainprojectnr, String clientnr) {
        String msg = "";

        boolean showclient = MyApplication.sharedPreferences.getBoolean("showclient", true);
        boolean showproject = MyApplication.sharedPreferences.getBoolean("showproject", true);
        boolean showtodonumber = MyApplication.sharedPreferences.getBoolean("showtodonumber", true);
        boolean showprogress = MyApplication.sharedPreferences.getBoolean("showprogress", true);
        boolean showtodocategory = MyApplication.sharedPreferences.getBoolean("showtodocategory", true);
        boolean showtodostate = MyApplication.sharedPreferences.getBoolean("showtodostate", true);
        boolean showpriority = MyApplication.sharedPreferences.getBoolean("showpriority", true);
        // Most columns default to shown; the state comment and the two "to be done" dates default
        // to hidden.
        boolean showtaskstatecomment = MyApplication.sharedPreferences.getBoolean("showtaskstatecomment", false);
        boolean showdatecreated = MyApplication.sharedPreferences.getBoolean("showdatecreated", true);
        boolean showdonedate = MyApplication.sharedPreferences.getBoolean("showdonedate", true);
        boolean showtobedonefrom = MyApplication.sharedPreferences.getBoolean("showtobedonefrom", false);
        boolean showtobedonetill = MyApplication.sharedPreferences.getBoolean("showtobedonetill", false);
        boolean showtotaltime = MyApplication.sharedPreferences.getBoolean("showtotaltime", true);
        boolean showestimated = MyApplication.sharedPreferences.getBoolean("showestimated", true);

        // The title comes from a preference and falls back to the localized "tasks" string.
        String reportTitle = MyApplication.sharedPreferences.getString("titlereporttodolist", context.getString(R.string.txtTasks));

        // Four reusable Calendar objects carry the creation, done and planned from/till millis of
        // the current row into the zero test and the date formatting.
        final Calendar begfrom = new GregorianCalendar();
        final Calendar begtill = new GregorianCalendar();
        final Calendar cal = new GregorianCalendar();
        final Calendar donedate = new GregorianCalendar();


        if (outFile.equals(""))
            outFile = context.getString(R.string.filenameTasks)+".html";

        File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!exportDir.exists())
            exportDir.mkdirs();

        // The caller's SQL runs as given with no bind arguments, so any parameters must already be
        // inline.
        Cursor cursor = SqlHelper.database.rawQuery(filter, new String[]{});

        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String fn = "";
                PrintWriter pwOut = null;
                try {
                    fn = exportDir + "/" + outFile;

                    pwOut = new PrintWriter(new FileWriter(fn));
                    pwOut.println(XTFuncs.XTHTMLCreateHeader(context, reportTitle, "", clientnr, mainprojectnr,null,""));

                    pwOut.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\" style=\"empty-cells:hide;\"><tbody>");

                    pwOut.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
                    // As in the project report, the client column appears only when neither a
                    // client nor a main project was chosen.
                    if (showclient && clientnr.equals("") && mainprojectnr.equals("")) {
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colClient)));
                    }
                    if (showproject)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colProject)));

                    if (showtodonumber)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colTodoNumber)));
                    // The subject column has no switch and always appears.
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colSubject)));
                    if (showtodocategory)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colTodoCategory)));
                    if (showtodostate)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colState)));
                    if (showpriority)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colPriority)));
                    if (showprogress)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colProgress)));
                    if (showtaskstatecomment)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colTaskstateComment)));
                    if (showdatecreated)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colDateCreated)));
                    if (showdonedate)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colDoneDate)));
                    if (showtobedonefrom)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colToBeDoneFrom)));
                    if (showtobedonetill)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colToBeDoneTill)));
                    if (showestimated)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colEstimated)));
                    if (showtotaltime)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", context.getString(R.string.colTotaltime)));
                    pwOut.println("</tr>");

                    // Only totalminutes is summed; minutesestimated and pgr are overwritten on
                    // each row and feed only that row's cells.
                    long totalminutes = 0;
                    long minutesestimated = 0;
                    long minutesneeded;
                    long pgr = 0;
                    while (!cursor.isAfterLast()) {
                        cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date_created")));
                        donedate.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("donedate")));
                        begfrom.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("tobedonefrom")));
                        begtill.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("tobedonetill")));
                        minutesneeded = cursor.getLong(cursor.getColumnIndex("minutesneeded"));
                        minutesestimated = cursor.getLong(cursor.getColumnIndex("minutesestimated"));
                        pgr = cursor.getLong(cursor.getColumnIndex("progress"));
                        // priority and taskstate are stored as enum ordinals and indexed into
                        // values(). A stored number outside the enum's range throws inside the
                        // try, which ends the export with an error toast.
                        XTFuncs.XTPriority priority = XTFuncs.XTPriority.values()[cursor.getInt(cursor.getColumnIndex("priority"))];
                        final XTFuncs.XTTaskState todostate = XTFuncs.XTTaskState.values()[cursor.getInt(cursor.getColumnIndex("taskstate"))];
                        final String todostatecomment = cursor.getString(cursor.getColumnIndex("taskstatecomment"));
                        final String todocategoryname = cursor.getString(cursor.getColumnIndex("categoryname"));
                        final long todonumber = cursor.getLong(cursor.getColumnIndex("todonumber"));
                        String todosubject = cursor.getString(cursor.getColumnIndex("subject"));

                        String clientname = cursor.getString(cursor.getColumnIndex("clientname"));
                        String projectname;
                        // With a main project selected, the main project name is left out, as in
                        // the project report.
                        if (!mainprojectnr.equals(""))
                            projectname = XTFuncs.XTBuildProjectname("", "", cursor.getString(cursor.getColumnIndex("projectname")), "", 0, "");
                        else
                            projectname = XTFuncs.XTBuildProjectname("", cursor.getString(cursor.getColumnIndex("mainprojectname")), cursor.getString(cursor.getColumnIndex("projectname")), "", 0, "");

                        pwOut.println("<tr>");
                        if (showclient && clientnr.equals("") && mainprojectnr.equals(""))
                            pwOut.println(String.format("<td valign=top>%s</td>", (clientname == "" ? "&nbsp;" : clientname)));
                        if (showproject)
                            pwOut.println(String.format("<td valign=top>%s</td>", projectname));

                        if (showtodonumber)
                            pwOut.println(String.format("<td valign=top>%d</td>", todonumber));
                        pwOut.println(String.format("<td valign=top>%s</td>", todosubject));
                        if (showtodocategory)
                            pwOut.println(String.format("<td valign=top>%s</td>", todocategoryname));
                        // Task state and priority are shown through the enum getName(context), so
                        // their text follows the app's language.
                        if (showtodostate)
                            pwOut.println(String.format("<td valign=top>%s</td>", todostate.getName(context)));
                        if (showpriority)
                            pwOut.println(String.format("<td valign=top>%s</td>", priority.getName(context)));
                        if (showprogress)
                            pwOut.println(String.format("<td valign=top align=right>%s</td>", pgr == 0 ? "&nbsp;" : String.format("%d%%", pgr)));
                        // An empty state comment is shown as &nbsp; so the cell keeps its border
                        // under empty-cells:hide.
                        if (showtaskstatecomment)
                            pwOut.println(String.format("<td valign=top>%s</td>", todostatecomment.equals("") ? "&nbsp;" : todostatecomment));
                        // A stored time of 0 shows a blank cell; the done date and the two "to be
                        // done" dates below follow the same rule.
                        if (showdatecreated)
                            pwOut.println(String.format("<td valign=top>%s</td>", cal.getTimeInMillis() == 0 ? "&nbsp;" : XTFuncs.shortDateFormat.format(cal.getTimeInMillis())));
                        if (showdonedate)
                            pwOut.println(String.format("<td valign=top>%s</td>", donedate.getTimeInMillis() == 0 ? "&nbsp;" : XTFuncs.shortDateFormat.format(donedate.getTimeInMillis())));
                        if (showtobedonefrom)
                            pwOut.println(String.format("<td valign=top>%s</td>", begfrom.getTimeInMillis() == 0 ? "&nbsp;" : XTFuncs.shortDateFormat.format(begfrom.getTimeInMillis())));
                        if (showtobedonetill)
                            pwOut.println(String.format("<td valign=top>%s</td>", begtill.getTimeInMillis() == 0 ? "&nbsp;" : XTFuncs.shortDateFormat.format(begtill.getTimeInMillis())));
                        // Estimated and spent minutes are both formatted with
                        // XTMinutesToTimeStringTextual, passing true as its last argument.
                        if (showestimated)
                            pwOut.println(String.format("<td valign=top align=right>%s</td>", XTFuncs.XTMinutesToTimeStringTextual(context, minutesestimated, true)));
                        if (showtotaltime)
                            pwOut.println(String.format("<td valign=top align=right>%s</td>", XTFuncs.XTMinutesToTimeStringTextual(context, minutesneeded, true)));
                        pwOut.println("</tr>");

                        totalminutes += minutesneeded;

                        cursor.moveToNext();
                    }

                    // The totals row writes blanks for the optional columns, but none for the
                    // subject. When showtotaltime is set, the label plus the total add two cells,
                    // replacing the subject and time columns in the count.
                    pwOut.println("<tr style=\"font-weight:bold;background-color:#e1e1e1\">");
                    if (showclient && clientnr.equals("") && mainprojectnr.equals("")) {
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    }
                    if (showproject)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));

                    if (showtodonumber)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showtodocategory)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showtodostate)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showpriority)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showprogress)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showtaskstatecomment)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showdatecreated)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showdonedate)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showtobedonefrom)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showtobedonetill)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    if (showestimated)
                        pwOut.println(String.format("<td valign=top><b>%s</b></td>", "&nbsp;"));
                    // Without the time column, no grand total is written and the row contains only
                    // blank cells.
                    if (showtotaltime) {
                        pwOut.println(String.format("<td valign=top align=right><b>%s</b></td>", context.getString(R.string.colGrandTotal)));
                        pwOut.println(String.format("<td valign=top align=right><b>%s</b></td>", XTFuncs.XTMinutesToTimeStringTextual(context, totalminutes, true)));
                    }
                    pwOut.println("</tr>");
                    XTFuncs.XTHTMLCreateFooter(context);

                    pwOut.println("</body></html>");
                } catch (Exception e) {
                    // This exporter reports failures with a long toast, placed at the bottom with
                    // an error icon.
                    XTFuncs.XTShowToast(context, "Error writing to file. " + e.getLocalizedMessage(), XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
                } finally {
                    try {
                        pwOut.close();
                    } catch (Exception ex) {
                        ex.getLocalizedMessage();
                    }
                }

                msg = fn;
            }
            cursor.close();
        }

        // Preview or email works as in the other two list exporters.
        if (MyApplication.sharedPreferences.getBoolean("previewemailreport", true))
            XTFuncs.XTDisplayHTMLReport(context, msg, reportTitle, "", "");
        else
            XTFuncs.XTSendFileByEmail(context, MyApplication.sharedPreferences.getString("emailreportrecipient", ""), reportTitle, "", msg,"text/html");

        return msg;
    }

    /**
     * Writes a fixed-layout time-stamp report with German headings. outFile is used as given, with
     * no default name. Mail is sent only when sendemail is set, and there is no preview. Only
     * entries dated fromDate..toDate are written (both days included, 0 millis leaves a side open).
     */
    public static String XTExportTimestampsToHtml(Context context, String outFile, String mainprojectnr, String clientnr, int daterange, Calendar fromDate, Calendar toDate, String orderby, boolean sendemail) {
        // title stays "" when the query returns no rows, so the email subject then ends with ": ".
        String msg = "";
        String title = "";


        // " (E)" gives the short weekday name in the default locale, in brackets with a leading
        // space, and is appended to each date cell.
        SimpleDateFormat weekdayFormat = new SimpleDateFormat(" (E)");

        // Reuses the app-wide time format for the from and till columns.
        final DateFormat fmtTime = XTFuncs.timeFormat;

        final Calendar cal = new GregorianCalendar();
        final Calendar fromtime = new GregorianCalendar();
        final Calendar tilltime = new GregorianCalendar();

        // Only finished entries (tilltime not null) that are not cancelled, whose project is not
        // cancelled either, are selected.
        String sql = "SELECT " +
                "times._id," +
                "times.itemdate," +
                "times.fromtime," +
                "times.tilltime," +
                "times.minutesneeded," +
                "times.project_nr, " +
                "projects.client_nr, " +
                " projects.projectname," +
                "clients.clientname," +
                "times.comment, " +
                "times.state, " +
                "projects.billingunit, " +
                "projects.priceperbillingunit " +
                " from times " +
                " inner join projects on times.project_nr = projects.project_nr " +
                " inner join clients on projects.client_nr = clients.client_nr " +
                " where times.tilltime not null" +
                " and times.storniert is null" +
                " and projects.storniert is null ";

        // range holds the two itemdate bounds as strings, for the two "?" in the filter below.
        String[] range = timestampsRange(fromDate, toDate);
        // XTSQLBuildDaterange adds the project, client and period conditions, followed by the
        // explicit itemdate bounds. orderby is appended after "order by times.fromtime", so "desc"
        // gives newest first and "" gives ascending order.
        String filter = XTFuncs.XTSQLBuildDaterange(mainprojectnr, clientnr, daterange) + " and times.itemdate >= ? and times.itemdate < ?" + " order by times.fromtime " + orderby;
        sql += filter;

        File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        if (!exportDir.exists())
            exportDir.mkdirs();

        // The bound array has exactly two values, so the text from XTSQLBuildDaterange must not
        // add placeholders of its own.
        Cursor cursor = SqlHelper.database.rawQuery(sql, range);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String fn = "";
                PrintWriter pwOut = null;
                try {
                    fn = exportDir + "/" + outFile;
                    pwOut = new PrintWriter(new FileWriter(fn));

                    String p = "";
                    // A main project takes precedence over a client for the heading line; with
                    // neither given, no h2 line is written.
                    if (!mainprojectnr.equals(""))
                        p = XTFuncs.XTGetFullprojectname(mainprojectnr, true, true, true);
                    else if (!clientnr.equals(""))
                        p = XTFuncs.XTGetClientnameFull(clientnr, true);


                    // The heading total comes from a separate query over the same range, not from
                    // summing the rows written below.
                    String totalstring = XTFuncs.XTMinutesToTimeStringTextual(context, SqlHelper.OpenSqlGetFieldValue("SELECT sum(times.minutesneeded) from times inner join projects on times.project_nr = projects.project_nr inner join clients on projects.client_nr = clients.client_nr where times.tilltime not null and times.storniert is null and projects.storniert is null " + XTFuncs.XTSQLBuildDaterange(mainprojectnr, clientnr, daterange) + " and times.itemdate >= ? and times.itemdate < ?", range, 0L), true);
                    // The page title and the email subject both use the text XTGetDaterangeString
                    // returns for daterange.
                    title = XTFuncs.XTGetDaterangeString(daterange);
                    // This report writes its own fixed HTML 4.01 header instead of calling
                    // XTHTMLCreateHeader, so the title and headings here do not follow the app's
                    // language.
                    pwOut.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
                    pwOut.println("<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">");
                    pwOut.println(String.format("<title>%s</title></head><body>", "Xpert-Timer Zeitstempel " + title));
                    pwOut.println(String.format("<h1>%s</h1>", "Xpert-Timer Zeitstempel " + title));

                    if (!p.equals(""))
                        pwOut.println(String.format("<h2>%s</h2>", "Projekt: " + p));

                    // The sum line passes 0L as OpenSqlGetFieldValue's last argument, so 0 is
                    // expected when the sum query gives no value.
                    pwOut.println(String.format("<h3>%s</h3>", "Summe: " + totalstring));
                    pwOut.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\" style=\"empty-cells:hide;\"><tbody>");

                    pwOut.println("<tr>");
                    // Nine fixed columns, each filled on every row below; no preference switches
                    // apply here.
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Kunde"));
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Projekt"));
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Kommentar"));
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Datum"));
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Von"));
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Bis"));
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Summe"));
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Betrag"));
                    pwOut.println(String.format("<td valign=top><b>%s</b></td>", "Verrechenbar"));

                    pwOut.println("</tr>");

                    while (!cursor.isAfterLast()) {
                        cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("itemdate")));
                        fromtime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("fromtime")));
                        tilltime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("tilltime")));
                        // A null comment is read as "" and shown as &nbsp;, so the cell stays
                        // visible.
                        String h = "";
                        // isNull is checked first, because getString on a NULL column would give
                        // null, and null.equals would fail.
                        if (!cursor.isNull(cursor.getColumnIndex("comment")))
                            h = cursor.getString(cursor.getColumnIndex("comment"));
                        if (h.equals(""))
                            h = "&nbsp;";
                        final int state = cursor.getInt(cursor.getColumnIndex("state"));

                        final long minutesneeded = cursor.getLong(cursor.getColumnIndex("minutesneeded"));


                        pwOut.println("<tr>");
                        pwOut.println(String.format("<td valign=top>%s</td>", cursor.getString(cursor.getColumnIndex("clientname"))));
                        pwOut.println(String.format("<td valign=top>%s</td>", cursor.getString(cursor.getColumnIndex("projectname"))));
                        pwOut.println(String.format("<td valign=top>%s</td>", h));
                        // Date cell, e.g. the short date, a space, then " (Mon)", giving two
                        // spaces before the bracket.
                        pwOut.println(String.format("<td valign=top>%s</td>", XTFuncs.shortDateFormat.format(cal.getTimeInMillis()) + " " + weekdayFormat.format(cal.getTimeInMillis())));
                        pwOut.println(String.format("<td valign=top>%s</td>", fmtTime.format(fromtime.getTimeInMillis())));
                        pwOut.println(String.format("<td valign=top>%s</td>", fmtTime.format(tilltime.getTimeInMillis())));
                        pwOut.println(String.format("<td valign=top align=right>%s</td>", XTFuncs.XTMinutesToTimeStringTextual(context, minutesneeded, true)));

                        // The amount is derived per entry from its minutes and its project's price
                        // per billing unit and billing unit, as in the project report.
                        final double price = XTFuncs.XTMinutesToMoney(minutesneeded, cursor.getDouble(cursor.getColumnIndex("priceperbillingunit")), cursor.getInt(cursor.getColumnIndex("billingunit")));

                        // Every entry's amount is printed, including 0, unlike the project report,
                        // which blanks non-positive totals.
                        pwOut.println(String.format("<td valign=top align=right>%s</td>", XTFuncs.XTMoneyString(price)));
                        // Only state 1 (DontAccount) is shown as not billable ("N"). Every other
                        // value, including 0, shows "J".
                        pwOut.println(String.format("<td valign=top>%s</td>", state == XTFuncs.XTTimeStampState.DontAccount.ordinal() ? "N" : "J"));
                        pwOut.println("</tr>");

                        cursor.moveToNext();
                    }

                    // Unlike the other exporters, this one closes tbody and table before the body.
                    pwOut.println("</tbody>");
                    pwOut.println("</table>");

                    pwOut.println("</body></html>");
                } catch (Exception e) {
                    String exmsg = e.getLocalizedMessage();
                    XTFuncs.XTShowToast(context, "Error writing to file. " + e.getLocalizedMessage());
                } finally {
                    try {
                        pwOut.close();
                    } catch (Exception ex) {
                        ex.getLocalizedMessage();
                    }
                }

                msg = fn;
            }
            cursor.close();
        }

        // No preview here: the file is mailed only when sendemail is true, using the
        // "emailreportsubject" preference (default "Zeiten") followed by ": " and the period
        // title.
        if (sendemail) {
            XTFuncs.XTSendFileByEmail(context, MyApplication.sharedPreferences.getString("emailreportrecipient", ""), MyApplication.sharedPreferences.getString("emailreportsubject", "Zeiten") + ": " + title, "", msg,"text/html");
        }

        return msg;
    }

    /**
     * Writes the finished time entries dated fromDate..toDate (as XTExportTimestampsToHtml) as CSV
     * into the export folder, with the separator and encoding of the other CSV exports. Returns the
     * file path.
     */
    public static String XTExportTimestampsToCsv(String outFile, Calendar fromDate, Calendar toDate) throws IOException {
        File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
        // mkdirs is called unconditionally; for an existing folder it does nothing.
        exportDir.mkdirs();
        // outFile is taken as given, relative to the export folder, with no default name.
        String fn = exportDir + "/" + outFile;
        // Preference value "0" selects ';' and any other number selects ','. A non-numeric value
        // makes parseInt throw NumberFormatException out of this method.
        char separator = Integer.parseInt(MyApplication.sharedPreferences.getString("csvexportseparator", "0")) == 0 ? ';' : ',';
        // "0" writes ISO-8859-1 and any other number writes UTF-8, so characters outside Latin-1
        // survive only with the second choice.
        String encoding = Integer.parseInt(MyApplication.sharedPreferences.getString("csvexportencoding", "0")) == 0 ? "ISO-8859-1" : "UTF-8";
        // Column order in this select must match the getString(0..6) and getLong(3..5) indexes in
        // the loop below.
        Cursor cursor = SqlHelper.database.rawQuery("SELECT clients.clientname, projects.projectname, times.comment, times.itemdate, times.fromtime, times.tilltime, times.minutesneeded from times " +
                " inner join projects on times.project_nr = projects.project_nr inner join clients on projects.client_nr = clients.client_nr " +
                " where times.tilltime not null and times.storniert is null and projects.storniert is null and times.itemdate >= ? and times.itemdate < ? order by times.fromtime", timestampsRange(fromDate, toDate));
        CSVWriter writer;
        try {
            // If the file cannot be opened, the cursor is closed before the IOException
            // propagates, because the finally block below is not yet in effect.
            writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(fn), encoding), separator);
        } catch (IOException e) {
            cursor.close();
            throw e;
        }
        try {
            writer.writeNext(new String[]{"Kunde", "Projekt", "Kommentar", "Datum", "Von", "Bis", "Minuten"});
            // A new cursor sits before the first row, so moveToNext both starts and advances the
            // loop; an empty result writes only the header line.
            while (cursor.moveToNext())
                writer.writeNext(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), XTFuncs.shortDateFormat.format(cursor.getLong(3)),
                        XTFuncs.timeFormat.format(cursor.getLong(4)), XTFuncs.timeFormat.format(cursor.getLong(5)), cursor.getString(6)});
        } finally {
            // The writer is closed first so its buffered rows reach the file; the cursor is closed
            // even if a write throws.
            writer.close();
            cursor.close();
        }
        return fn;
    }

    /**
     * The itemdate bounds of fromDate..toDate, toDate's day included. 0 millis leaves that side open.
     */
    private static String[] timestampsRange(Calendar fromDate, Calendar toDate) {
        // Works on a copy, so the caller's toDate is not moved forward.
        Calendar till = (Calendar) toDate.clone();
        till.add(Calendar.DAY_OF_YEAR, 1);
        // For example, from 3 March 00:00 to 5 March 00:00, the upper bound becomes 6 March 00:00,
        // so entries on the 5th are included by the "<" test. A toDate of 0 millis gives
        // Long.MAX_VALUE, leaving the end open. A fromDate of 0 gives a lower bound of 0, letting
        // any non-negative itemdate through.
        return new String[]{String.valueOf(fromDate.getTimeInMillis()), String.valueOf(toDate.getTimeInMillis() == 0 ? Long.MAX_VALUE : till.getTimeInMillis())};
    }

    /**
     * Copies the app database into the export folder, then zips that copy into a file named with
     * the current minute. Returns true only when both the copy and the zip succeeded. Without both
     * storage permissions, it returns false without any toast.
     */
    public static boolean performDatabaseBackup(Context context) {
        boolean res = false;

        // Check for read and write permission
        int permissionCheckRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both the read and write grants are required; either one missing skips the backup
        // entirely.
        int permissionCheckWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermissions = (permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED);

        if (hasPermissions) {
            String app_name = context.getPackageName();
            File data = Environment.getDataDirectory();

            // The database is read straight from the app's private databases folder, by file name.
            File dbfile = context.getDatabasePath("xperttimer.db");

            // The plain copy keeps the database's file name and overwrites any earlier copy in the
            // export folder.
            String fn = dbfile.getName();
            File exportDir = new File(Environment.getExternalStorageDirectory(), "xperttimer");
            if (!exportDir.exists())
                exportDir.mkdirs();

            // path is the copy's absolute path; it is the single input handed to ZipUtil below.
            File backup = new File(exportDir, fn);
            String path = backup.getAbsolutePath();
            // The "backing up" toast appears before any file work, so it shows even when the
            // backup then fails.
            XTFuncs.XTShowToast(context, context.getString(R.string.txtBackingUpDatabase), XTFuncs.XTToastPosition.VERYBOTTOM, Toast.LENGTH_LONG);

            try {
                // createNewFile returns false if the file exists, which is allowed; copyFile then
                // replaces its contents, and an IOException from either leaves res false.
                backup.createNewFile();
                XTFuncs.copyFile(dbfile, backup);
                res = true;
            } catch (IOException ioex) {
                ioex.getMessage();
            }

            // The zip step runs only after a good copy, so no zip is made from a missing or stale
            // copy.
            if (res) {
                Calendar calendar = new GregorianCalendar();
                // Locale.US keeps the digits ASCII in the file name; a backup made at 14:05 ends
                // with "-1405.zip".
                DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US);
                try {
                    File target = new File(Environment.getExternalStorageDirectory(), "xperttimer/xperttimerdb_" + dfmt.format(calendar.getTime()) + ".zip");
                    //noinspection ResultOfMethodCallIgnored
                    target.delete();
                    // res is reset first, so an exception inside ZipUtil leaves the result false.
                    res = false;
                    ZipUtil zu = new ZipUtil(target.getAbsolutePath(), new String[]{path});
                    // The result of zip() decides the return value of the whole backup.
                    res = zu.zip();
                } catch (Exception ex) {
                    ex.getMessage();
                    res = false;
                }
            }

            // The failure toast appears only when permissions were present, since the permission
            // branch above is its only route.
            if (!res)
                XTFuncs.XTShowToast(context, context.getString(R.string.txtBackupFailed), XTFuncs.XTToastPosition.VERYBOTTOM, Toast.LENGTH_LONG);
        } else
            res = false;

        return res;
    }

    /**
     * Runs a backup when at least days days have passed since the stored last-backup time, and
     * records the new time only when the backup succeeded. Any exception, including from the
     * preferences, is swallowed, so the caller never sees a failure.
     */
    public static void checkautobackup(Context context, int days) {
        try {
            SharedPreferences sp = context.getSharedPreferences("databasebackup", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // With no stored value, the default 0 makes the next check always due, so the first
            // call always tries a backup.
            Long date = sp.getLong("date_lastbackup", 0);
            long tod = System.currentTimeMillis();
            // 24L forces long arithmetic, so large day counts do not overflow int; e.g. days = 7
            // puts the next backup 604800000 millis after the stored time.
            long millies = date + days * 24L * 60 * 60 * 1000;
            // The && short-circuits, so performDatabaseBackup runs only when a backup is due.
            if ((tod >= millies) && performDatabaseBackup(context)) {
                final Calendar cal = new GregorianCalendar();
                // The stored time is taken from XTDateClearTime applied to the current moment, not
                // from tod.
                date = XTFuncs.XTDateClearTime(cal).getTimeInMillis();
                editor.putLong("date_lastbackup", date);
                editor.apply();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Returns a new array one row longer with row appended at the end, or a one-row array when
     * array is null. The rows are shared, not copied, and each call copies the outer array, so
     * appending n rows costs n copies.
     */
    public static Object[][] addToArray(Object[][] array, Object[] row) {
        if (array == null) {
            return new Object[][]{row};
        } else {
            Object[][] newArray = new Object[array.length + 1][];
            System.arraycopy(array, 0, newArray, 0, array.length);
            newArray[array.length] = row;
            return newArray;
        }
    }

    /**
     * Combines a high and a low surrogate into a code point; e.g. U+D83D then U+DE00 gives
     * 0x3D*0x400 + 0x200 + 0x10000 = 0x1F600. The chars at idx and idx+1 must form a pair, which
     * can be checked with isSurrogatePair; otherwise the result is meaningless.
     */
    public static int convertToUtf32(String text, int idx) {
        return ((text.charAt(idx) - 0xd800) * 0x400) + (text.charAt(idx + 1) - 0xdc00) + 0x10000;
    }

    /**
     * Same formula as the String overload, reading from a char array; idx+1 must lie inside the
     * array.
     */
    public static int convertToUtf32(char[] chars, int idx) {
        return ((chars[idx] - 0xd800) * 0x400) + (chars[idx + 1] - 0xdc00) + 0x10000;
    }

    /**
     * Throws an IllegalArgumentException with no message when b is false.
     */
    public static void checkArgument(boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The message is turned into text with String.valueOf, so a null message gives "null" instead
     * of failing.
     */
    public static void checkArgument(boolean b, Object errorMessage) {
        if (!b) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty; a string of spaces passes. The input is
     * returned so the call can wrap an expression.
     */
    public static String checkNotEmpty(final String s) {
        if (TextUtils.isEmpty(s)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return s;
    }

    @NonNull
    public static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    @NonNull
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Like checkArgument, but throws IllegalStateException, for a wrong object state rather than a
     * wrong argument.
     */
    public static void checkState(boolean b, Object errorMessage) {
        if (!b) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Android Base64 flag 0 is DEFAULT: the standard alphabet with padding and line breaks. A null
     * input returns null instead of throwing.
     */
    public static String encode(byte[] input) {
        return input == null ? null : Base64.encodeToString(input, 0);
    }

    /**
     * Flag 10 is URL_SAFE (8) plus NO_WRAP (2): '-' and '_' instead of '+' and '/', with no line
     * breaks. Null returns null.
     */
    public static String encodeUrlSafe(byte[] input) {
        return input == null ? null : Base64.encodeToString(input, 10);
    }

    /**
     * Maps each of the 24 basic Greek letters, in lower and upper case, plus final sigma, to one
     * Latin letter. Any other char, including accented Greek letters, returns ' ', which index()
     * uses as its "not Greek" marker.
     */
    public static char getCorrespondingSymbol(final char greekSymbol) {
        char transSymbol = ' ';

        switch (greekSymbol) {
            case 'α':
                transSymbol = 'a';
                break;
            case 'β':
                transSymbol = 'b';
                break;
            case 'γ':
                transSymbol = 'g';
                break;
            case 'δ':
                transSymbol = 'd';
                break;
            case 'ε':
                transSymbol = 'e';
                break;
            case 'ζ':
                transSymbol = 'z';
                break;
            case 'η':
                transSymbol = 'h';
                break;
            case 'θ':
                transSymbol = 'q';
                break;
            case 'ι':
                transSymbol = 'i';
                break;
            case 'κ':
                transSymbol = 'k';
                break;
            case 'λ':
                transSymbol = 'l';
                break;
            case 'μ':
                transSymbol = 'm';
                break;
            case 'ν':
                transSymbol = 'n';
                break;
            case 'ξ':
                transSymbol = 'x';
                break;
            case 'ο':
                transSymbol = 'o';
                break;
            case 'π':
                transSymbol = 'p';
                break;
            case 'ρ':
                transSymbol = 'r';
                break;
            // Final sigma maps to 'V', while the ordinary lowercase sigma maps to 's'.
            case 'ς':
                transSymbol = 'V';
                break;
            case 'σ':
                transSymbol = 's';
                break;
            case 'τ':
                transSymbol = 't';
                break;
            case 'υ':
                transSymbol = 'u';
                break;
            case 'φ':
                transSymbol = 'f';
                break;
            case 'χ':
                transSymbol = 'c';
                break;
            case 'ψ':
                transSymbol = 'y';
                break;
            case 'ω':
                transSymbol = 'w';
                break;
            case 'Α':
                transSymbol = 'A';
                break;
            case 'Β':
                transSymbol = 'B';
                break;
            case 'Γ':
                transSymbol = 'G';
                break;
            case 'Δ':
                transSymbol = 'D';
                break;
            case 'Ε':
                transSymbol = 'E';
                break;
            case 'Ζ':
                transSymbol = 'Z';
                break;
            case 'Η':
                transSymbol = 'H';
                break;
            case 'Θ':
                transSymbol = 'Q';
                break;
            case 'Ι':
                transSymbol = 'I';
                break;
            case 'Κ':
                transSymbol = 'K';
                break;
            case 'Λ':
                transSymbol = 'L';
                break;
            case 'Μ':
                transSymbol = 'M';
                break;
            case 'Ν':
                transSymbol = 'N';
                break;
            case 'Ξ':
                transSymbol = 'X';
                break;
            case 'Ο':
                transSymbol = 'O';
                break;
            case 'Π':
                transSymbol = 'P';
                break;
            case 'Ρ':
                transSymbol = 'R';
                break;
            case 'Σ':
                transSymbol = 'S';
                break;
            case 'Τ':
                transSymbol = 'T';
                break;
            case 'Υ':
                transSymbol = 'U';
                break;
            case 'Φ':
                transSymbol = 'F';
                break;
            case 'Χ':
                transSymbol = 'C';
                break;
            case 'Ψ':
                transSymbol = 'Y';
                break;
            case 'Ω':
                transSymbol = 'W';
                break;
        }
        return transSymbol;
    }

    /**
     * Builds an image for one page of JBIG2 data. page counts from 1, and values below 1 are
     * rejected before any reading. The whole segment stream is read first; any failure in reading
     * or building the image is rethrown wrapped in an unchecked ExceptionConverter.
     */
    public static Image getJbig2Image(RandomAccessFileOrArray ra, int page) {
        if (page < 1) {
            throw new IllegalArgumentException("The page number must be >= 1.");
        }
        Image img = null;
        try {
            JBIG2SegmentReader sr = new JBIG2SegmentReader(ra);
            sr.read();
            JBIG2SegmentReader.JBIG2Page p = sr.getPage(page);
            // The page bitmap size and data, together with the global segment data, go into the
            // ImgJBIG2 constructor.
            img = new ImgJBIG2(p.pageBitmapWidth, p.pageBitmapHeight, p.getData(true), sr.getGlobal(true));
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
        return img;
    }

    public static int index(String source) {
        int i = 0;
        while (i < source.length()) {
            char s = source.charAt(i);
            if (getCorrespondingSymbol(s) != ' ') {
                return i;
            }
            i++;
        }
        return -1;
    }

    public static boolean isAtLeastO() {
        // API level 26 is Android 8.0.
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isSurrogateHigh(final char c) {
        // True for the high-surrogate range U+D800 to U+DBFF, the first half of a pair.
        return ((c) >= 0xd800 && (c) <= 0xdbff);
    }

    public static boolean isSurrogatePair(String p, int i) {
        // The bounds test runs first, so charAt never reads past the end. Example: in "a" + U+D83D
        // + U+DE00, index 1 is a pair and index 2 is not, since a low surrogate cannot start a
        // pair.
        return (i >= 0 && i <= p.length() - 2 && isSurrogateHigh(p
                .charAt(i)) && (p.charAt(i + 1) >= 0xdc00 && p.charAt(i + 1) <= 0xdfff));
    }

    public static boolean isSurrogatePair(char[] p, int i) {
        // Char-array form of the same test; an empty or one-element array always gives false.
        return (i >= 0 && i <= p.length - 2 && isSurrogateHigh(p[i]) && (p[i + 1] >= 0xdc00 && p[i + 1] <= 0xdfff));
    }

    public static RuntimeException mkAssert(String message, Throwable t) {
        // Joins the message and the cause's message with ": " and attaches t as the cause. The
        // exception is returned, not thrown, so the caller writes "throw mkAssert(...)".
        RuntimeException re = new RuntimeException(message + ": " + t.getMessage());
        re.initCause(t);
        return re;
    }

    public static boolean permitsRequestBody(String method) {
        // Case-sensitive: only the exact strings "GET" and "HEAD" give false; any other method,
        // including "get", gives true.
        return !(method.equals("GET") || method.equals("HEAD"));
    }

    /**
     * Skips up to the given number of bytes, stopping early when the stream skips nothing.
     */
    public static void skip(InputStream in, int skip) throws IOException {
        // Loops because InputStream.skip may skip fewer bytes than asked. Example: asking for 100
        // when the stream skips 60 and then 40 ends with 0 left. If the stream skips 0, the loop
        // stops with the remainder unskipped and no exception.
        while (skip > 0) {
            int skipped = (int) in.skip(skip);
            if (skipped <= 0) {
                break;
            }
            skip -= skipped;
        }
    }

    /**
     * Unescape %## chars.
     */
    public static String unEscapeURL(String a) {
        // Scans the chars once, building the result in a new buffer.
        StringBuffer sbuf = new StringBuffer();
        char[] chars = a.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            // A '%' is decoded only when two more chars follow; a trailing "%4" or "%" is copied
            // as it stands.
            if (ch == '%' && i + 2 < chars.length) {
                int hb = PRTokeniser.getHex(chars[i + 1]);
                int lb = PRTokeniser.getHex(chars[i + 2]);
                if (hb >= 0 && lb >= 0) {
                    // Each escape becomes one char with that byte value and is not decoded as
                    // UTF-8; "a%41b" gives "aAb", but "%C3%A9" gives two chars, U+00C3 and U+00A9.
                    sbuf.append((char) (hb * 16 + lb));
                    i += 2;
                    continue;
                }
            }
            // A '%' followed by non-hex chars, as in "%zz", is kept literally, along with the
            // chars after it.
            sbuf.append(ch);
        }
        return sbuf.toString();
    }

    /**
     * Appends the elements' toString values separated by commas, with no brackets or quoting; {1,
     * 2, 3} gives "1,2,3", and an empty array appends nothing.
     */
    public static <T> void writeArray(StringBuilder sb, T[] objs) {
        int n = objs.length;
        for (int i = 0; i < n; ++i) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(objs[i].toString());
        }
    }

    /**
     * Appends the map as a JSON object; the key order follows HashMap iteration and is not sorted.
     */
    public static void writeStringMapToJson(StringBuilder sb, HashMap<String, String> map) {
        sb.append("{");

        boolean first = true;
        for (String key : map.keySet()) {
            if (!first) {
                sb.append(",");
            } else {
                first = false;
            }
            String value = map.get(key);
            // JSONObject.quote adds the surrounding quotes and escapes special characters in both
            // keys and values.
            sb.append(JSONObject.quote(String.valueOf(key))).append(":");
            // A null value is written as the JSON literal null, not as the string "null".
            if (value == null) {
                sb.append("null");
            } else {
                sb.append(JSONObject.quote(value));
            }
        }

        sb.append("}");
    }

    /**
     * Writes a name tree. The tree is broken in several levels of at most 64 entries each.
     *
     * @param items   the items of the tree, the key is a <CODE>String</CODE> and the value is a <CODE>PdfObject</CODE>
     * @param writer  the writer
     * @return the <CODE>PdfDictionary</CODE> with the tree
     */
    public static PdfDictionary writeTree(HashMap items, PdfWriter writer) throws IOException {
        // An empty map gives null and writes nothing to the PDF body.
        if (items.isEmpty())
            return null;
        String[] k = new String[items.size()];
        // The keys must all be Strings for this array cast to work, and the values must be
        // PdfObjects; sorting puts them in the order a name tree needs.
        k = (String[]) items.keySet().toArray(k);
        Arrays.sort(k);
        // Up to 64 keys fit in one dictionary with an alternating key, value NAMES array; it is
        // returned without being added to the writer's body.
        if (k.length <= 64) {
            PdfDictionary dic = new PdfDictionary();
            PdfArray ar = new PdfArray();
            for (int i = 0; i < k.length; ++i) {
                ar.add(new PdfString(k[i], null));
                ar.add((PdfObject) items.get(k[i]));
            }
            dic.put(PdfName.NAMES, ar);
            return dic;
        } else {
            int skip = 64;
            // Number of leaves, rounded up: e.g. 200 keys give 4 leaves, holding keys 0-63,
            // 64-127, 128-191 and 192-199.
            PdfIndirectReference[] kids = new PdfIndirectReference[(k.length + 64 - 1) / 64];
            for (int i = 0; i < kids.length; ++i) {
                int offset = i * 64;
                int end = Math.min(offset + 64, k.length);
                PdfDictionary dic = new PdfDictionary();
                PdfArray arr = new PdfArray();
                // LIMITS records the first and last key of the leaf.
                arr.add(new PdfString(k[offset], null));
                arr.add(new PdfString(k[end - 1], null));
                dic.put(PdfName.LIMITS, arr);
                arr = new PdfArray();
                for (; offset < end; ++offset) {
                    arr.add(new PdfString(k[offset], null));
                    arr.add((PdfObject) items.get(k[offset]));
                }
                dic.put(PdfName.NAMES, arr);
                // Each leaf is written into the PDF body at once, and only its indirect reference
                // is kept for the level above.
                PdfIndirectObject iobj = writer.addToBody(dic);
                kids[i] = iobj.getIndirectReference();
            }
            // top counts the nodes on the current level; once it is 64 or fewer, a root KIDS
            // dictionary over them is returned.
            int top = kids.length;
            while (true) {
                if (top <= 64) {
                    PdfArray arr = new PdfArray();
                    for (int i = 0; i < top; ++i) {
                        arr.add(kids[i]);
                    }
                    PdfDictionary dic = new PdfDictionary();
                    dic.put(PdfName.KIDS, arr);
                    return dic;
                }
                // skip grows by a factor of 64 per level and is the number of keys under one node
                // of the new level. With 5000 keys, the 79 leaves become 2 nodes of 4096 and 904
                // keys.
                skip *= 64;
                int tt = (k.length + skip - 1) / skip;
                for (int i = 0; i < tt; ++i) {
                    int offset = i * 64;
                    int end = Math.min(offset + 64, top);
                    PdfDictionary dic = new PdfDictionary();
                    PdfArray arr = new PdfArray();
                    // The limits come straight from the sorted keys: k[i*skip] and the last key
                    // under this node, capped at the end of the key array.
                    arr.add(new PdfString(k[i * skip], null));
                    arr.add(new PdfString(k[Math.min((i + 1) * skip, k.length) - 1], null));
                    dic.put(PdfName.LIMITS, arr);
                    arr = new PdfArray();
                    for (; offset < end; ++offset) {
                        arr.add(kids[offset]);
                    }
                    dic.put(PdfName.KIDS, arr);
                    PdfIndirectObject iobj = writer.addToBody(dic);
                    // kids is overwritten in place: slot i is written only after slots i*64 onward
                    // were read, and i is never greater than i*64, so no unread reference is lost.
                    kids[i] = iobj.getIndirectReference();
                }
                top = tt;
            }
        }
    }

    /**
     * Reads a tri-state byte: 0 gives FALSE, 1 gives TRUE, and any other value gives null.
     */
    public static Boolean byteToBoolean(byte b) {
        switch (b) {
            case 0:
                return Boolean.FALSE;
            case 1:
                return Boolean.TRUE;
            default:
                return null;
        }
    }

    public static byte booleanToByte(Boolean b) {
        // Inverse of byteToBoolean: true gives 1, false gives 0 and null gives -1, so null
        // survives a round trip through a byte.
        return b != null ? (b ? (byte) 1 : (byte) 0)
                : (byte) -1;
    }
}
