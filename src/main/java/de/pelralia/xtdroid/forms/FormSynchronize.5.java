package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditSyncConnection;
import de.pelralia.xtdroid.utils.ActivityRecord;
import de.pelralia.xtdroid.utils.Client;
import de.pelralia.xtdroid.utils.PdfReport;
import de.pelralia.xtdroid.utils.PriceGroup;
import de.pelralia.xtdroid.utils.PriceGroupRate;
import de.pelralia.xtdroid.utils.PriceTable;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.ProjectState;
import de.pelralia.xtdroid.utils.RestClient;
import de.pelralia.xtdroid.utils.SyncClientInfo;
import de.pelralia.xtdroid.utils.SyncMarker;
import de.pelralia.xtdroid.utils.SystemSettings;
import de.pelralia.xtdroid.utils.TaskState;
import de.pelralia.xtdroid.utils.TimeEntry;
import de.pelralia.xtdroid.utils.TodoCategory;
import de.pelralia.xtdroid.utils.TodoTask;
import de.pelralia.xtdroid.utils.User;
import de.pelralia.xtdroid.utils.UserField;
import de.pelralia.xtdroid.utils.UserGroup;
import de.pelralia.xtdroid.utils.UserGroupRight;
import de.pelralia.xtdroid.utils.UserProject;
import de.pelralia.xtdroid.utils.UserUserGroup;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONObject;

/**
 * Activity for a two-way sync with the REST server. It downloads queued server changes, then
 * uploads local ones, and records each upload run as a syncrun row on the server.
 */
public class FormSynchronize extends Activity {

    static SharedPreferences prefs;
    private EditText theField;

    private Button syncButton = null;
    Button cancelButton = null;
    Spinner pickerSpinner = null;
    private CheckBox theCheck = null;

    CheckBox cb1 = null;

    private TextView txt0 = null;
    private TextView txt1 = null;
    private TextView txt0a = null;
    private TextView txt0b = null;
    private TextView txt2 = null;
    private TextView txt3 = null;
    private TextView txt4 = null;
    private TextView txt5 = null;
    private TextView txt6 = null;
    private TextView txt7 = null;
    private TextView txt8 = null;
    private TextView txt1a = null;
    private TextView txt2a = null;

    private TableRow statusRow = null;
    private TableRow tableRow1 = null;
    private TableRow tableRow2 = null;
    private TableRow tableRow3 = null;
    private TableRow tableRow4 = null;
    private RelativeLayout wnd = null;
    private LinearLayout buttonRow = null;

    /**
     * A value of 0 means no earlier sync time is known.
     */
    private static Calendar lastSync = new GregorianCalendar();
    private static Calendar endCalendar = new GregorianCalendar();

    String statusMessage = "";
    boolean syncSucceeded = false;
    boolean apiUpTo5;

    SystemSettings serverInfo = new SystemSettings();
    SyncClientInfo syncClientInfo = new SyncClientInfo();

    /**
     * The maps without the alt prefix are walked by the download phase. The alt maps are walked by
     * the upload phase.
     */
    private HashMap<String, SyncMarker> markers = null;
    private HashMap<String, Client> clients = null;
    private HashMap<String, Project> projects = null;
    private HashMap<String, UserProject> userProjects = null;
    private HashMap<String, TodoTask> todotasks = null;
    private HashMap<String, TimeEntry> timeEntries = null;
    private HashMap<String, Client> altClients = null;
    private HashMap<String, Project> altProjects = null;
    private HashMap<String, TodoTask> altTodotasks = null;
    private HashMap<String, TimeEntry> altTimeEntries = null;
    private HashMap<String, PdfReport> altPdfReports = null;


    /**
     * counterTwelve is the download total and counterEleven the upload total. Each is passed as
     * the third value of the phase's progress updates.
     */
    int changedReports = 0;
    int changeCount = 0;
    int projectCount = 0;
    int count = 0;
    int changedTasks = 0;
    int changeCount2 = 0;
    int counterEleven = 0;
    int counterTwelve = 0;

    /**
     * All direction switches start on. fragmentSwitch starts off, which keeps server task
     * recalculation off.
     */
    boolean uploadClients = true;
    boolean uploadProjects = true;
    boolean uploadTasks = true;
    boolean uploadTimes = true;
    boolean uploadPdfReports = true;
    boolean downloadClients = true;
    boolean downloadProjects = true;
    boolean downloadTasks = true;
    boolean downloadTimes = true;
    boolean downloadMasterData = true;
    boolean clientChangesPending = true;
    boolean uploadEnabled = true;
    boolean recalcProjectsOnServer = true;
    boolean recalcTasksOnServer = true;
    boolean fragmentSwitch = false;


    /**
     * Runs the download and upload phases. Its outcome is reported through statusMessage and
     * syncSucceeded on the activity.
     */
    class SyncTask extends AsyncTask {
        ProgressDialog progressDialog = null;
        Integer sentCount;
        Integer deletedClientsCount;
        Integer receivedCount;
        Integer skippedCount;
        Integer skippedUploadCount;
        Integer processedCount;
        Integer cancelledProjectCount;
        /**
         * Used by serverInfo.write and by the GPS address lookup.
         */
        Context context;

        /**
         * Runs on a background thread. Each gate must pass in this order: device online, server
         * system object read, local sync client number, active sync client, server clock within
         * range, and no open syncrun on the server. A failed gate sets statusMessage and returns
         * false.
         */
        protected Boolean doInBackground(Object... params) {
            boolean succeeded = false;
            try {
                // projects and todos whose totals are recalculated locally
                HashSet<String> updateProjects = new HashSet<String>();
                // projects and todos whose totals are recalculated on the server
                HashSet<String> uploadedProjects = new HashSet<String>();
                HashSet<String> updateTasks = new HashSet<String>();
                HashSet<String> uploadedTasks = new HashSet<String>();
                Calendar currentCalendar = new GregorianCalendar();
                currentCalendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                Calendar vatCalendar = new GregorianCalendar();
                // When lastSync is 0, no earlier sync time is known, so one minute before the
                // current time is used. The value is the lastChange stamp for user-project records
                // posted during the upload.
                if (lastSync.getTimeInMillis() != 0) {
                    vatCalendar.setTimeInMillis(lastSync.getTimeInMillis());
                } else {
                    vatCalendar.setTimeInMillis(currentCalendar.getTimeInMillis() - 60000);
                }
                Calendar compareTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                Calendar earliestCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                Calendar latestCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // A value of 0 marks an empty range. The finally block writes a range column only
                // when its value is above 0.
                earliestCalendar.setTimeInMillis(0L);
                latestCalendar.setTimeInMillis(0L);
                statusMessage = "";
                // Used only to format both clocks for the time-difference message.
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String syncClientNr;
                receivedCount = 0;
                skippedCount = 0;
                processedCount = 0;
                String sql;

                // The queues are dropped when their download is off or no client changes are
                // pending. Each loop below checks for null, so a dropped queue skips that
                // download. userProjects is never dropped here.
                if (!clientChangesPending || !downloadClients) {
                    clients = null;
                }
                if (!clientChangesPending || !downloadProjects) {
                    projects = null;
                }
                if (!clientChangesPending || !downloadTasks) {
                    todotasks = null;
                }
                if (!clientChangesPending || !downloadTimes) {
                    timeEntries = null;
                }
                if (!clientChangesPending || !downloadMasterData) {
                    markers = null;
                }
                // With no client changes pending, the download progress total starts at 0.
                if (!clientChangesPending) {
                    counterTwelve = 0;
                }
                if (FormSynchronize.isDeviceOnline(FormSynchronize.this)) {
                    publishProgress(new Integer[]{0, 0, 0});
                    JSONObject jsonSystem = RestClient.XTRESTGetObjectSystem();
                    if (jsonSystem != null && (serverInfo.readFromJSON(jsonSystem))) {
                        serverInfo.write(context);
                        // A device without a local sync client number fails with the invalid-ID
                        // message and never contacts the sync client resource.
                        syncClientNr = SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null ", "");
                        if (!syncClientNr.equals("")) {
                            JSONObject jsonSyncClient = RestClient.XTRESTGetObjectSyncClient(syncClientNr);
                            // The sync client must be readable and active. Otherwise the same
                            // invalid-ID message is shown.
                            if ((jsonSyncClient != null) && (syncClientInfo.readFromJSON(jsonSyncClient) && syncClientInfo.isActive)) {
                                long serverTimeMillis = serverInfo.currentServerTime.getTimeInMillis();
                                // A server time of 0 means the server sent no clock, and the check
                                // is skipped. Otherwise local UTC now must lie within
                                // allowedTimeDifference milliseconds of the server time on either
                                // side. For example, with a difference of 300000 and a server time
                                // of 12:00:00, local times from 11:55:00 through 12:05:00 pass.
                                if ((serverTimeMillis == 0) || (((serverInfo.currentServerTime.getTimeInMillis() + RestClient.allowedTimeDifference) >= XTFuncs.XTUTCNowInMillis())
                                        && ((serverInfo.currentServerTime.getTimeInMillis() - RestClient.allowedTimeDifference) <= XTFuncs.XTUTCNowInMillis()))) {
                                    Calendar calCompareServerOn = new GregorianCalendar();
                                    calCompareServerOn.add(Calendar.MINUTE, -30);
                                    // This counts server syncruns that started within the last 30
                                    // minutes and have no TimeEnd. A run that started more than 30
                                    // minutes ago without ending no longer blocks. TimeStart is
                                    // compared in UTC, so the local cutoff is converted first.
                                    sql = String.format("select count(*) as anzahl from syncruns where Timestart is not null and TimeStart >= %s and TimeEnd is null", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(calCompareServerOn)));
                                    int syncsOn = (int) RestClient.XTDBRESTOpenSqlGetFieldValue(sql, "anzahl", 0);
                                    // A sync running elsewhere stops both phases for this client.
                                    if (syncsOn == 0) {
                                        //---------------------------------------------
                                        //Download from the server
                                        //---------------------------------------------
                                        if (clientChangesPending && !isCancelled()) {
                                            publishProgress(new Integer[]{0, 0, counterTwelve});
                                            // Master data markers come first, so that states,
                                            // groups and prices exist before clients, projects,
                                            // tasks and times are written.
                                            if (downloadMasterData && (markers != null)) {
                                                Iterator iterator = markers.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry entry = (Map.Entry) iterator.next();
                                                    // index is pre-incremented, so the progress shows a
                                                    // 1-based position out of the queue size.
                                                    publishProgress(new Integer[]{40, processedCount + 1, counterTwelve, ++index, markers.size()});
                                                    SyncMarker marker = (SyncMarker) entry.getValue();
                                                    // The marker's lastChange is copied into compareTime
                                                    // before read() loads the local row. The branches
                                                    // below compare the local lastChange against the
                                                    // marker's. A local record older than the marker is
                                                    // overwritten from the server. A local record equal
                                                    // or newer is skipped. A record missing locally is
                                                    // always written.
                                                    compareTime.setTimeInMillis(marker.lastChange.getTimeInMillis());
                                                    // A marker whose table has no branch below is
                                                    // fetched but not written. Like a marker whose fetch
                                                    // returns null, it is only counted as processed.
                                                    JSONObject jsonglobalObject = RestClient.GetRESTObject(XTFuncs.XTRESTTranslateTablename(marker.tableName), marker.recordNr);
                                                    if (jsonglobalObject != null) {
                                                        if (marker.tableName.equals("todocategory")) {
                                                            TodoCategory tc = new TodoCategory();
                                                            if (tc.read(marker.recordNr)) {
                                                                if (tc.lastChange.before(compareTime)) {
                                                                    if (tc.readFromJSON(jsonglobalObject) && tc.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (tc.readFromJSON(jsonglobalObject) && tc.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }

                                                        } else if (marker.tableName.equals("users")) {
                                                            User user = new User();
                                                            if (user.read(marker.recordNr)) {
                                                                if (user.lastChange.before(compareTime)) {
                                                                    if (user.readFromJSON(jsonglobalObject) && user.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (user.readFromJSON(jsonglobalObject) && user.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("usergroups")) {
                                                            UserGroup userGroup = new UserGroup();
                                                            if (userGroup.read(marker.recordNr)) {
                                                                if (userGroup.lastChange.before(compareTime)) {
                                                                    if (userGroup.readFromJSON(jsonglobalObject) && userGroup.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (userGroup.readFromJSON(jsonglobalObject) && userGroup.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("usergrouprights")) {
                                                            UserGroupRight userGroupRight = new UserGroupRight();
                                                            if (userGroupRight.read(marker.recordNr)) {
                                                                if (userGroupRight.lastChange.before(compareTime)) {
                                                                    if (userGroupRight.readFromJSON(jsonglobalObject) && userGroupRight.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (userGroupRight.readFromJSON(jsonglobalObject) && userGroupRight.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("userusergroups")) {
                                                            UserUserGroup userUserGroup = new UserUserGroup();
                                                            if (userUserGroup.read(marker.recordNr)) {
                                                                if (userUserGroup.lastChange.before(compareTime)) {
                                                                    if (userUserGroup.readFromJSON(jsonglobalObject) && userUserGroup.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (userUserGroup.readFromJSON(jsonglobalObject) && userUserGroup.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("projectstates")) {
                                                            ProjectState ps = new ProjectState();
                                                            if (ps.read(marker.recordNr)) {
                                                                if (ps.lastChange.before(compareTime)) {
                                                                    if (ps.readFromJSON(jsonglobalObject) && ps.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (ps.readFromJSON(jsonglobalObject) && ps.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("taskstates")) {
                                                            TaskState ts = new TaskState();
                                                            if (ts.read(marker.recordNr)) {
                                                                if (ts.lastChange.before(compareTime)) {
                                                                    if (ts.readFromJSON(jsonglobalObject) && ts.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (ts.readFromJSON(jsonglobalObject) && ts.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("activities")) {
                                                            ActivityRecord activity = new ActivityRecord();
                                                            if (activity.read(marker.recordNr)) {
                                                                if (activity.lastChange.before(compareTime)) {
                                                                    if (activity.readFromJSON(jsonglobalObject) && activity.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (activity.readFromJSON(jsonglobalObject) && activity.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("pricegroups")) {
                                                            PriceGroup priceGroup = new PriceGroup();
                                                            if (priceGroup.read(marker.recordNr)) {
                                                                if (priceGroup.lastChange.before(compareTime)) {
                                                                    if (priceGroup.readFromJSON(jsonglobalObject) && priceGroup.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (priceGroup.readFromJSON(jsonglobalObject) && priceGroup.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("pricetables")) {
                                                            PriceTable priceTable = new PriceTable();
                                                            if (priceTable.read(marker.recordNr)) {
                                                                if (priceTable.lastChange.before(compareTime)) {
                                                                    if (priceTable.readFromJSON(jsonglobalObject) && priceTable.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (priceTable.readFromJSON(jsonglobalObject) && priceTable.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }

                                                        } else if (marker.tableName.equals("pricegrouprates")) {
                                                            PriceGroupRate priceGroupRate = new PriceGroupRate();
                                                            if (priceGroupRate.read(marker.recordNr)) {
                                                                if (priceGroupRate.lastChange.before(compareTime)) {
                                                                    if (priceGroupRate.readFromJSON(jsonglobalObject) && priceGroupRate.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (priceGroupRate.readFromJSON(jsonglobalObject) && priceGroupRate.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        } else if (marker.tableName.equals("userfields")) {
                                                            UserField userField = new UserField();
                                                            if (userField.read(marker.recordNr)) {
                                                                if (userField.lastChange.before(compareTime)) {
                                                                    if (userField.readFromJSON(jsonglobalObject) && userField.write()) {
                                                                        receivedCount += 1;
                                                                    }
                                                                } else {
                                                                    skippedCount += 1;
                                                                }
                                                            } else {
                                                                if (userField.readFromJSON(jsonglobalObject) && userField.write()) {
                                                                    receivedCount += 1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    processedCount += 1;
                                                }

                                                sql = "update todocategory set storniert = null,active = 1 where todocategory_nr = \"11111111-1111-1111-1111-111111111111\"";
                                                SqlHelper.database.execSQL(sql);

                                                sql = "update activities set storniert = null,active = 1 where activity_nr = \"11111111-1111-1111-1111-111111111111\"";
                                                SqlHelper.database.execSQL(sql);

                                                // This insert fails when the row already exists. The
                                                // exception is ignored so that the pass goes on, and
                                                // the same applies to pricegroups below.
                                                try {
                                                    sql = "insert into activities (activity_nr,activityname,active) values(?,?,?)";
                                                    SqlHelper.database.execSQL(sql, new String[]{"11111111-1111-1111-1111-111111111111", "", "1"});
                                                } catch (Exception e) {
                                                    // the entry already exists
                                                }
                                                try {
                                                    sql = "insert into pricegroups (pricegroup_nr,pricegroupname,active) values(?,?,?)";
                                                    SqlHelper.database.execSQL(sql, new String[]{"11111111-1111-1111-1111-111111111111", "", "1"});
                                                } catch (Exception e) {
                                                    // the entry already exists
                                                }
                                                // These run after all marker records are written, so
                                                // they read the updated tables.
                                                XTFuncs.XTProjectstatesRead();
                                                XTFuncs.XTTaskstatesRead();
                                                XTFuncs.XTUserfieldsRead();
                                            }
                                            if (downloadClients && (clients != null)) {
                                                Iterator iterator = clients.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry client = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{1, processedCount + 1, counterTwelve, ++index, clients.size()});
                                                    Client cl = (Client) client.getValue();
                                                    // compareTime is copied from the queued client
                                                    // before cl.read() replaces cl's fields with the
                                                    // local row. If this came after the read, the
                                                    // comparison would test the local row against
                                                    // itself.
                                                    compareTime.setTimeInMillis(cl.lastChange.getTimeInMillis());
                                                    JSONObject jsonObjectMaster = RestClient.GetRESTObject("client", cl.clientNr);
                                                    if (jsonObjectMaster != null) {
                                                        // A local row that exists and is not older than the
                                                        // queued change is kept. When read() fails or the
                                                        // local row is older, the server object is applied
                                                        // instead.
                                                        if (cl.read(cl.clientNr) && !cl.lastChange.before(compareTime)) {
                                                            skippedCount = skippedCount + 1;
                                                        } else if (cl.readFromJSON(jsonObjectMaster)) {
                                                            // The first non-cancelled contact, by contacttype,
                                                            // becomes the client's contact. A client with no
                                                            // contact, or with a contact that cannot be fetched,
                                                            // is still written.
                                                            sql = String.format("select contact_nr from contacts where storniert is null and client_nr = %s order by contacttype", RestClient.XTRESTQuoteGUID("{" + cl.clientNr + "}"));
                                                            String contactNr = RestClient.XTDBRESTOpenSqlGetFieldValue(sql, "contact_nr", "");
                                                            if (!contactNr.equals("")) {
                                                                JSONObject jsonObjectContact = RestClient.GetRESTObject("contact", contactNr);
                                                                if (jsonObjectContact != null) {
                                                                    cl.readContactFromJSON(jsonObjectContact);
                                                                }
                                                            }
                                                            if (cl.write()) receivedCount += 1;
                                                        }
                                                    }
                                                    processedCount += 1;
                                                }
                                                // The fixed client row is made active again after
                                                // every client pass.
                                                sql = "update clients set storniert = null,active = 1 where client_nr = \"11111111-1111-1111-1111-111111111111\"";
                                                SqlHelper.database.execSQL(sql);
                                            }
                                            if (downloadProjects && (projects != null)) {
                                                Iterator iterator = projects.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry entry = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{10, processedCount + 1, counterTwelve, ++index, projects.size()});
                                                    Project project = (Project) entry.getValue();
                                                    compareTime.setTimeInMillis(project.lastChange.getTimeInMillis());
                                                    JSONObject jsonObjectMaster = RestClient.GetRESTObject("project", project.projectNr);
                                                    if (jsonObjectMaster != null) {
                                                        // A project cancelled locally is not downloaded. Its
                                                        // storniert is cleared and its totals are
                                                        // recalculated, and the server content is not
                                                        // applied.
                                                        sql = "select count(*) from projects where storniert is not null and project_nr = ?";
                                                        boolean storniert = DatabaseUtils.longForQuery(SqlHelper.database, sql, new String[]{project.projectNr}) > 0;
                                                        if (!storniert) {
                                                            if (project.read(project.projectNr) && !project.lastChange.before(compareTime)) {
                                                                skippedCount = skippedCount + 1;
                                                            } else if (project.readFromJSON(jsonObjectMaster)) {
                                                                // The server object has a date stamp but no cancel
                                                                // time. Only the local storniert is set to that
                                                                // stamp, and the record itself is not written. Such
                                                                // a project is also not added to the recalculation
                                                                // set.
                                                                if (project.dateStamp.getTimeInMillis() != 0 && project.canceled.getTimeInMillis() == 0) {
                                                                    //Originaltimestamp übernehmen
                                                                    sql = "update projects set storniert = " + String.valueOf(project.dateStamp.getTimeInMillis()) + " where project_nr = ?";
                                                                    SqlHelper.database.execSQL(sql, new Object[]{project.projectNr});
                                                                    receivedCount = receivedCount + 1;
                                                                } else if (project.write()) {
                                                                    receivedCount = receivedCount + 1;
                                                                    updateProjects.add(project.projectNr);
                                                                }
                                                            }
                                                        } else {
                                                            sql = "update projects set storniert = null where storniert is not null and project_nr = ?";
                                                            SqlHelper.database.execSQL(sql, new Object[]{project.projectNr});
                                                            updateProjects.add(project.projectNr);
                                                            receivedCount = receivedCount + 1;
                                                        }
                                                    }
                                                    processedCount += 1;
                                                }
                                                // The fixed project row is never left cancelled
                                                // after a project pass.
                                                sql = "update projects set storniert = null where storniert is not null and project_nr = \"11111111-1111-1111-1111-111111111111\"";
                                                SqlHelper.database.execSQL(sql);
                                            }

                                            //---------------------------------------------
                                            //ToDo-Tasks verarbeiten
                                            //---------------------------------------------
                                            if (downloadTasks && (todotasks != null)) {
                                                Iterator iterator = todotasks.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry todoTask = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{30, processedCount + 1, counterTwelve, ++index, todotasks.size()});
                                                    TodoTask tt = (TodoTask) todoTask.getValue();
                                                    compareTime.setTimeInMillis(tt.lastChange.getTimeInMillis());
                                                    JSONObject jsonObjectMaster = RestClient.GetRESTObject("task", tt.todoNr);
                                                    if (jsonObjectMaster != null) {
                                                        if (tt.read(tt.todoNr) && !tt.lastChange.before(compareTime)) {
                                                            skippedCount = skippedCount + 1;
                                                        } else if (tt.readFromJSON(jsonObjectMaster) && tt.write()) {
                                                            receivedCount = receivedCount + 1;
                                                        }
                                                    }
                                                    processedCount += 1;
                                                }
                                            }

                                            //---------------------------------------------
                                            //Zeiterfassungen verarbeiten
                                            //---------------------------------------------
                                            if (downloadTimes && (timeEntries != null)) {
                                                Iterator iterator = timeEntries.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry timeEntry = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{20, processedCount + 1, counterTwelve, ++index, timeEntries.size()});
                                                    TimeEntry te = (TimeEntry) timeEntry.getValue();
                                                    compareTime.setTimeInMillis(te.lastChange.getTimeInMillis());
                                                    // On the server, time entries are the resource
                                                    // "timestamp".
                                                    JSONObject jsonObjectMaster = RestClient.GetRESTObject("timestamp", te.timesNr);
                                                    if (jsonObjectMaster != null) {
                                                        if (te.read(te.timesNr) && !te.lastChange.before(compareTime)) {
                                                            skippedCount = skippedCount + 1;
                                                        } else if (te.readFromJSON(jsonObjectMaster) && te.write(false)) {
                                                            receivedCount = receivedCount + 1;
                                                            updateProjects.add(te.projectNr);
                                                            updateTasks.add(te.todoNr);
                                                        }
                                                    }
                                                    processedCount += 1;
                                                }
                                            }

                                            // take over the cancellation of user projects into the projects
                                            cancelledProjectCount = 0;
                                            Iterator userProjectIterator = userProjects.entrySet().iterator();
                                            while (userProjectIterator.hasNext() && !isCancelled()) {
                                                UserProject userProject = (UserProject) ((Map.Entry) userProjectIterator.next()).getValue();
                                                sql = "update projects set storniert = " + String.valueOf(userProject.canceled.getTimeInMillis()) + " where project_nr = ?";
                                                SqlHelper.database.execSQL(sql, new Object[]{userProject.projectNr});
                                                cancelledProjectCount += 1;
                                                processedCount += 1;
                                            }

                                            if (updateProjects.size() > 0) {
                                                publishProgress(new Integer[]{12, 0, updateProjects.size()});
                                                Iterator iterator = updateProjects.iterator();
                                                int index = 1;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    publishProgress(new Integer[]{12, index});
                                                    XTFuncs.XTRecalcProjectTotal((String) iterator.next());
                                                    index++;
                                                }
                                            }
                                            if (updateTasks.size() > 0) {
                                                publishProgress(new Integer[]{32, 0, updateTasks.size()});
                                                Iterator iterator = updateTasks.iterator();
                                                int index = 1;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    publishProgress(new Integer[]{32, index});
                                                    XTFuncs.XTRecalcTodoTotal((String) iterator.next());
                                                    index++;
                                                }
                                            }
                                        }

                                        //---------------------------------------------
                                        //Upload to the server
                                        //---------------------------------------------
                                        skippedUploadCount = 0;
                                        sentCount = 0;
                                        processedCount = 0;
                                        if (uploadEnabled && !isCancelled()) {
                                            publishProgress(new Integer[]{0, 0, counterEleven});

                                            // The app's versionName goes into the syncrun row. It
                                            // stays empty if the package lookup fails.
                                            String apiVersion = "";
                                            try {
                                                apiVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                            } catch (PackageManager.NameNotFoundException e) {
                                                // version stays empty
                                            }

                                            // The syncrun row is opened on the server before
                                            // anything is uploaded. The finally block below always
                                            // sets its TimeEnd, even when an upload throws.
                                            // Without that, the row would stay open and for the
                                            // next 30 minutes the running-sync check would block
                                            // every client, this one included.
                                            earliestCalendar.setTimeInMillis(0);
                                            latestCalendar.setTimeInMillis(0);
                                            String sSyncRunNr = XTFuncs.GUIDString();
                                            // GUIDs are passed to the server in uncompressed form.
                                            // TimeStart is the task's start time.
                                            sql = String.format("insert into syncruns (SyncRun_Nr,SyncClient_Nr,TimeStart,AppName,AppVersion) values('%s','%s',%s,'%s','%s')", RestClient.UncompressGUID(sSyncRunNr), RestClient.UncompressGUID(syncClientNr), RestClient.XTRESTDatetimeUTC(currentCalendar), "xtdroid", apiVersion);
                                            RestClient.XTDBRESTExecuteSQL(sql);

                                            try {
                                                if (uploadClients && (altClients != null)) {
                                                    Iterator iterator = altClients.entrySet().iterator();
                                                    int index = 0;
                                                    while (iterator.hasNext() && !isCancelled()) {
                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                        publishProgress(new Integer[]{2, processedCount + 1, counterEleven, ++index, altClients.size()});
                                                        processedCount += 1;
                                                        Client cl = (Client) entry.getValue();
                                                        // Only clients that still exist locally are
                                                        // uploaded. A missing one is counted as processed
                                                        // but not as skipped.
                                                        if (cl.read(cl.clientNr)) {
                                                            // skip records that are already newer on the server
                                                            if ((!clientChangesPending || !downloadClients)
                                                                    && RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select count(*) as anzahl from clients where client_nr = %s and lastchange >= %s",
                                                                    RestClient.XTRESTQuoteGUID("{" + cl.clientNr + "}"),
                                                                    RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(cl.lastChange))), "anzahl", 0) > 0) {
                                                                skippedUploadCount += 1;
                                                                continue;
                                                            }
                                                            ContentValues values = cl.WriteToHttpParamsCV();
                                                            JSONObject result = RestClient.PostRESTObject("client", cl.clientNr, values);
                                                            if (result != null && result.optInt("errorcode", 0) == 0) {
                                                                sentCount += 1;
                                                                // The earliest and latest lastChange among
                                                                // successful uploads widen the range. The range is
                                                                // stored with the syncrun in the finally block.
                                                                earliestCalendar.setTimeInMillis(FormSynchronize.getEarliestTime(FormSynchronize.this, earliestCalendar, cl.lastChange));
                                                                latestCalendar.setTimeInMillis(FormSynchronize.getLatestTime(FormSynchronize.this, latestCalendar, cl.lastChange));
                                                            }
                                                        }
                                                    }
                                                }
                                                if (uploadProjects && (altProjects != null)) {
                                                    Iterator iterator = altProjects.entrySet().iterator();
                                                    int index = 0;
                                                    while (iterator.hasNext() && !isCancelled()) {
                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                        publishProgress(new Integer[]{11, processedCount + 1, counterEleven, ++index, altProjects.size()});
                                                        processedCount += 1;
                                                        Project project = (Project) entry.getValue();
                                                        // A project that no longer exists locally is passed
                                                        // over without counting it as skipped.
                                                        if (!project.read(project.projectNr)) {
                                                            continue;
                                                        }
                                                        // As with clients, the server is asked for a newer
                                                        // or equal lastchange only when projects were not
                                                        // downloaded in this run.
                                                        if (!clientChangesPending || !downloadProjects) {
                                                            if (RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select count(*) as anzahl from projects where project_nr = %s and lastchange >= %s",
                                                                    RestClient.XTRESTQuoteGUID("{" + project.projectNr + "}"),
                                                                    RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(project.lastChange))), "anzahl", 0) > 0) {
                                                                skippedUploadCount += 1;
                                                                continue;
                                                            }
                                                        }
                                                        ContentValues values = project.WriteToHttpParamsCV();
                                                        JSONObject result = RestClient.PostRESTObject("project", project.projectNr, values);
                                                        if (result != null && result.optInt("errorcode", 0) == 0) {
                                                            // make sure the current user is assigned to the project on the server
                                                            UserProject userProject = new UserProject();
                                                            String userProjectNr = RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select userproject_nr from userprojects where user_nr = %s and project_nr = %s",
                                                                    RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserNr + "}"),
                                                                    RestClient.XTRESTQuoteGUID("{" + project.projectNr + "}")), "userproject_nr", "");
                                                            if (!userProjectNr.equals("")) {
                                                                JSONObject jsonUserProject = RestClient.GetRESTObject("userproject", userProjectNr);
                                                                if (jsonUserProject != null && (userProject.readFromJSON(jsonUserProject)
                                                                        && userProject.canceled.getTimeInMillis() != 0L)) {
                                                                    userProject.canceled.setTimeInMillis(0L);
                                                                    // The lastChange of the posted assignment comes from
                                                                    // vatCalendar, which is the last sync time or one
                                                                    // minute before the run started.
                                                                    userProject.lastChange.setTimeInMillis(XTFuncs.XTDateTimeLocalToUTCNormalized(vatCalendar).getTimeInMillis());
                                                                    ContentValues userProjectValues = userProject.WriteToHttpParamsCV();
                                                                    RestClient.PostRESTObject("userproject", userProject.userProjectNr, userProjectValues);
                                                                }
                                                            } else {
                                                                userProject.userProjectNr = XTFuncs.GUIDString();
                                                                userProject.projectNr = project.projectNr;
                                                                userProject.userNr = XTFuncs.currentUserNr;
                                                                userProject.lastChange.setTimeInMillis(XTFuncs.XTDateTimeLocalToUTCNormalized(vatCalendar).getTimeInMillis());
                                                                ContentValues userProjectValues = userProject.WriteToHttpParamsCV();
                                                                RestClient.PostRESTObject("userproject", userProject.userProjectNr, userProjectValues);
                                                            }
                                                            sentCount += 1;
                                                            earliestCalendar.setTimeInMillis(FormSynchronize.getEarliestTime(FormSynchronize.this, earliestCalendar, project.lastChange));
                                                            latestCalendar.setTimeInMillis(FormSynchronize.getLatestTime(FormSynchronize.this, latestCalendar, project.lastChange));
                                                        }
                                                    }
                                                }
                                                if (uploadTasks && (altTodotasks != null)) {
                                                    Iterator iterator = altTodotasks.entrySet().iterator();
                                                    int index = 0;
                                                    while (iterator.hasNext() && !isCancelled()) {
                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                        publishProgress(new Integer[]{31, processedCount + 1, counterEleven, ++index, altTodotasks.size()});
                                                        processedCount += 1;
                                                        TodoTask tt = (TodoTask) entry.getValue();
                                                        compareTime.setTimeInMillis(tt.lastChange.getTimeInMillis());
                                                        if (tt.read(tt.todoNr)) {
                                                            if ((!clientChangesPending || !downloadTasks)
                                                                    && RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select count(*) as anzahl from todo where todo_nr = %s and lastchange >= %s",
                                                                    RestClient.XTRESTQuoteGUID("{" + tt.todoNr + "}"),
                                                                    RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(tt.lastChange))), "anzahl", 0) > 0) {
                                                                skippedUploadCount += 1;
                                                            } else {
                                                                ContentValues values = tt.WriteToHttpParamsCV();
                                                                JSONObject result = RestClient.PostRESTObject("task", tt.todoNr, values);
                                                                if (result != null && result.optInt("errorcode", 0) == 0) {
                                                                    sentCount += 1;
                                                                    earliestCalendar.setTimeInMillis(FormSynchronize.getEarliestTime(FormSynchronize.this, earliestCalendar, tt.lastChange));
                                                                    latestCalendar.setTimeInMillis(FormSynchronize.getLatestTime(FormSynchronize.this, latestCalendar, tt.lastChange));
                                                                    uploadedProjects.add(tt.projectNr);
                                                                    uploadedTasks.add(tt.todoNr);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (uploadTimes && (altTimeEntries != null)) {
                                                    Iterator iterator = altTimeEntries.entrySet().iterator();
                                                    int index = 0;
                                                    while (iterator.hasNext() && !isCancelled()) {
                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                        publishProgress(new Integer[]{21, processedCount + 1, counterEleven, ++index, altTimeEntries.size()});
                                                        processedCount += 1;
                                                        TimeEntry te = (TimeEntry) entry.getValue();
                                                        compareTime.setTimeInMillis(te.lastChange.getTimeInMillis());
                                                        if (te.read(te.timesNr)) {
                                                            if ((!clientChangesPending || !downloadTimes)
                                                                    && RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select count(*) as anzahl from times where times_nr = %s and lastchange >= %s",
                                                                    RestClient.XTRESTQuoteGUID("{" + te.timesNr + "}"),
                                                                    RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(te.lastChange))), "anzahl", 0) > 0) {
                                                                skippedUploadCount += 1;
                                                                continue;
                                                            }
                                                            // resolve the address of a GPS position that has none yet
                                                            if (te.gpsLatitude > 0.0 && (te.gpsLongitude > 0.0 && te.gpsAddress.equals(""))) {
                                                                te.GetGPSLocationByInternet(context);
                                                            }
                                                            ContentValues values = te.WriteToHttpParamsCV();
                                                            JSONObject result = RestClient.PostRESTObject("timestamp", te.timesNr, values);
                                                            if (result != null && result.optInt("errorcode", 0) == 0) {
                                                                sentCount += 1;
                                                                earliestCalendar.setTimeInMillis(FormSynchronize.getEarliestTime(FormSynchronize.this, earliestCalendar, te.lastChange));
                                                                latestCalendar.setTimeInMillis(FormSynchronize.getLatestTime(FormSynchronize.this, latestCalendar, te.lastChange));
                                                                uploadedProjects.add(te.projectNr);
                                                                uploadedTasks.add(te.todoNr);
                                                            }
                                                        }
                                                    }
                                                    if (recalcProjectsOnServer && uploadedProjects.size() > 0) {
                                                        publishProgress(new Integer[]{12, 0, uploadedProjects.size()});
                                                        Iterator projectIterator = uploadedProjects.iterator();
                                                        int step = 1;
                                                        while (projectIterator.hasNext() && !isCancelled()) {
                                                            publishProgress(new Integer[]{12, step});
                                                            // The project number is passed through XTRESTEncode
                                                            // before it goes into the command JSON. Locale.US
                                                            // keeps %d free of locale digit forms.
                                                            RestClient.ExecuteRESTCommand(String.format(Locale.US, "{\"commandtype\":%d,\"project_nr\":\"%s\"}", Integer.valueOf(4),
                                                                    RestClient.XTRESTEncode(((String) projectIterator.next()).getBytes())));
                                                            step++;
                                                        }
                                                    }
                                                    // Task totals are recalculated on the server only
                                                    // when fragmentSwitch is also on.
                                                    if (fragmentSwitch && recalcTasksOnServer && uploadedTasks.size() > 0) {
                                                        publishProgress(new Integer[]{32, 0, uploadedTasks.size()});
                                                        Iterator taskIterator = uploadedTasks.iterator();
                                                        int step = 1;
                                                        while (taskIterator.hasNext() && !isCancelled()) {
                                                            publishProgress(new Integer[]{32, step});
                                                            RestClient.ExecuteRESTCommand(String.format(Locale.US, "{\"commandtype\":%d,\"todo_nr\":\"%s\"}", Integer.valueOf(24),
                                                                    RestClient.XTRESTEncode(((String) taskIterator.next()).getBytes())));
                                                            step++;
                                                        }
                                                    }
                                                }
                                                // Reports are uploaded only in the Pro or Server
                                                // edition and only when at least one is queued.
                                                if ((MyApplication.isProEdition || MyApplication.isServerEdition) && uploadPdfReports
                                                        && altPdfReports != null && !altPdfReports.isEmpty()) {
                                                    // Reports need REST API level 4 on the server. Below
                                                    // that, only a message is set and every report stays
                                                    // local.
                                                    if (serverInfo.restApiLevel < 4) {
                                                        statusMessage = String.format(getString(R.string.txtSyncServerWrongRESTAPILevelForUpload),
                                                                serverInfo.serverName, Integer.valueOf(serverInfo.restApiLevel), Integer.valueOf(4));
                                                    } else {
                                                        //Traverse through pdfreports and upload to server
                                                        Iterator iterator = altPdfReports.entrySet().iterator();
                                                        int index = 0;
                                                        while (iterator.hasNext() && !isCancelled()) {
                                                            Map.Entry entry = (Map.Entry) iterator.next();
                                                            publishProgress(new Integer[]{50, processedCount + 1, counterEleven, ++index, altPdfReports.size()});
                                                            processedCount += 1;
                                                            PdfReport report = (PdfReport) entry.getValue();
                                                            if (report.read(report.pdfReportNr)) {
                                                                File file = new File(report.filePath);
                                                                boolean exists = file.exists();
                                                                if (exists && (!report.projectNr.equals("") || !report.todoNr.equals(""))) {
                                                                    JSONObject result = RestClient.ExecuteRESTUpload(report.filePath, report.fileName, report.projectNr, report.todoNr,
                                                                            "11111111-1111-1111-1111-111111111111", report.description);
                                                                    if (result != null && result.optInt("errorcode", 0) == 0) {
                                                                        SqlHelper.database.execSQL("delete from pdfreports where pdfreport_nr = ?", new Object[]{report.pdfReportNr});
                                                                        file.delete();
                                                                        sentCount += 1;
                                                                    }
                                                                    // This skips the drop below, so a failed upload
                                                                    // keeps the report.
                                                                    continue;
                                                                }
                                                                // the report cannot be uploaded, so it is dropped
                                                                SqlHelper.database.execSQL("delete from pdfreports where pdfreport_nr = ?", new Object[]{report.pdfReportNr});
                                                                skippedUploadCount += 1;
                                                            }
                                                        }
                                                    }
                                                }
                                            } finally {
                                                // The counters and the sync range columns are
                                                // written only for REST API level 3 or higher.
                                                // TimeEnd and LastSyncDate are written for every
                                                // level.
                                                if (serverInfo.restApiLevel >= 3) {
                                                    sql = String.format(Locale.US, "update syncruns set recordssenttoserver = %d,recordsreceivedfromserver = %d where syncrun_nr = '%s' ", sentCount, receivedCount, RestClient.UncompressGUID(sSyncRunNr));
                                                    RestClient.XTDBRESTExecuteSQL(sql);

                                                    // A calendar still at 0 means no record was
                                                    // uploaded, so that range column stays unset.
                                                    if (earliestCalendar.getTimeInMillis() > 0) {
                                                        sql = String.format("update syncruns set syncrangestart = %s where syncrun_nr = '%s' ", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(earliestCalendar)), RestClient.UncompressGUID(sSyncRunNr));
                                                        RestClient.XTDBRESTExecuteSQL(sql);
                                                    }
                                                    if (latestCalendar.getTimeInMillis() > 0) {
                                                        sql = String.format("update syncruns set syncrangeend = %s where syncrun_nr = '%s' ", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(latestCalendar)), RestClient.UncompressGUID(sSyncRunNr));
                                                        RestClient.XTDBRESTExecuteSQL(sql);
                                                    }
                                                }

                                                // The :utcnow token is sent unchanged inside the SQL
                                                // text to the server.
                                                sql = String.format("update syncruns set TimeEnd = :utcnow where syncrun_nr = '%s' ", RestClient.UncompressGUID(sSyncRunNr));
                                                RestClient.XTDBRESTExecuteSQL(sql);

                                                sql = String.format("update syncclients set LastSyncDate = :utcnow where SyncClient_Nr = '%s' ", RestClient.UncompressGUID(syncClientNr));
                                                RestClient.XTDBRESTExecuteSQL(sql);
                                            }
                                        }

                                        // remove clients without projects unless all clients are to be kept
                                        if (XTFuncs.XTCheckUserright(XTFuncs.userrightAllClients)
                                                && !prefs.getBoolean("sync_get_clients_with_projects", true)) {
                                            deletedClientsCount = 0;
                                        } else {
                                            deletedClientsCount = SqlHelper.OpenSqlGetFieldValue("select count(*) from clients where " +
                                                    String.format(" client_nr <> '%s' ", "11111111-1111-1111-1111-111111111111") +
                                                    " and client_nr not in (select client_nr from projects ) ", 0);
                                            if (deletedClientsCount > 0) {
                                                sql = "delete from clients where " +
                                                        String.format(" client_nr <> '%s' ", "11111111-1111-1111-1111-111111111111") +
                                                        " and client_nr not in (select client_nr from projects ) ";
                                                SqlHelper.database.execSQL(sql);
                                            }
                                        }
                                        // The stored last sync date is the start time of this run,
                                        // not its end.
                                        endCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong("sync_lastsyncdate", endCalendar.getTimeInMillis());
                                        editor.apply();

                                        // This point is reached after both phases. It is also
                                        // reached when the task was cancelled part way, so a
                                        // cancelled run counts as succeeded.
                                        succeeded = true;
                                    } else {
                                        // If no user is found, "< unknown >" is shown. The start
                                        // time falls back to 0.0 before conversion from the Delphi
                                        // date format.
                                        String username = RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select lastname as username from users where user_nr in (select user_nr from syncclients where syncclient_nr in (select syncclient_nr from syncruns where timestart is not null and TimeStart >= %s and TimeEnd is null))", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(calCompareServerOn))), "username", "< unknown >");
                                        Calendar runningSince = RestClient.XTDelphiDateTimeToJavaUTC(RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select timestart from syncruns where timestart is not null and timestart >= %s and TimeEnd is null", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(calCompareServerOn))), "timestart", 0.0));
                                        statusMessage = String.format(getString(R.string.txtSyncSyncAlreadyRunningOnServer), username, XTFuncs.dateFormat.format(runningSince.getTime()) + " " + XTFuncs.timeFormat.format(runningSince.getTime()) + " UTC");
                                    }
                                } else {
                                    // allowedTimeDifference is in milliseconds and shown in
                                    // seconds. For example, 300000 shows as 300.
                                    statusMessage = String.format(getString(R.string.txtSyncServertimeDiffers), utcFormat.format(XTFuncs.XTUTCNow().getTime()), utcFormat.format(serverInfo.currentServerTime.getTime()), RestClient.allowedTimeDifference / 1000);
                                }
                            } else {
                                // Reached when the sync client cannot be read or is inactive.
                                statusMessage = String.format(getString(R.string.txtSyncInvalidSyncID), syncClientNr);
                            }
                        } else {
                            // Reached when the local system row has no sync client number.
                            statusMessage = String.format(getString(R.string.txtSyncInvalidSyncID), syncClientNr);
                        }
                    } else {
                        // A system object that cannot be read from the server is reported like a
                        // missing connection.
                        statusMessage = getString(R.string.txtSyncNoInternet);
                    }
                } else {
                    statusMessage = getString(R.string.txtSyncNoInternet);
                }
            } catch (Exception e) {
                e.getMessage();
                statusMessage = e.getLocalizedMessage();
                if (statusMessage == null || statusMessage.equals("")) {
                    statusMessage = "Unknown Exception";
                }
                succeeded = false;
            }

            // The result is also kept in syncSucceeded, so the activity can read it outside the
            // task.
            syncSucceeded = succeeded;
            return succeeded;

        }
    }

    /**
     * Opens dialog 0.
     */
    public class OpenDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v2) {
            /*---show a Dialog---*/
            showDialog(0);
        }
    }

    /**
     * Opens the sync connection settings screen using the clicked view's context.
     */
    public class ConnectionSettingsListener implements View.OnClickListener {
        /*---show preferences---*/
        @Override
        public void onClick(View v2) {
            Intent i = new Intent(v2.getContext(), PreferencesEditSyncConnection.class);
            v2.getContext().startActivity(i);
        }
    }

}
