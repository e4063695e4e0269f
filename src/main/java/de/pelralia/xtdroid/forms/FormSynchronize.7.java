package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.Client;
import de.pelralia.xtdroid.utils.PdfReport;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.RestClient;
import de.pelralia.xtdroid.utils.SyncClientInfo;
import de.pelralia.xtdroid.utils.SyncMarker;
import de.pelralia.xtdroid.utils.SystemSettings;
import de.pelralia.xtdroid.utils.TimeEntry;
import de.pelralia.xtdroid.utils.TodoTask;
import de.pelralia.xtdroid.utils.UserProject;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronization screen. The check task stores all of its results in these fields.
 */
public class FormSynchronize extends Activity {

    static SharedPreferences prefs;
	private EditText syncIdField = null;
	private Button syncButton = null;
	Spinner intervalSpinner = null;
	private CheckBox sendCheckBox = null;
	CheckBox receiveCheckBox = null;
	private TextView clientLabel = null;
	private TextView changeCountLabel = null;
	private TextView endDateText = null;
	private TextView clientText = null;
	private TextView labelOne = null;
	private TextView footerServerCountView = null;
	private TextView labelFour = null;
	private TextView detailLabel = null;
	private TableRow clientsChangesRow = null;
	private TableRow clientRow = null;
	private TableRow optionsRow = null;
	private RelativeLayout mainLayout = null;
	private RelativeLayout bottomLayout = null;
	private LinearLayout buttonLayout = null;
	private LinearLayout layoutButtons = null;
	/**
	 * Static, so shared by all instances and kept while the process lives.
	 */
	private static Calendar lastSync = new GregorianCalendar();
	private static Calendar endCalendar = new GregorianCalendar();
	String statusMessage = "";
	boolean syncSucceeded = false;
	SystemSettings systemSettings = new SystemSettings();
	SyncClientInfo syncClientInfo = new SyncClientInfo();
	/**
	 * Server-side candidates, keyed by compressed GUID.
	 */
	private HashMap<String, SyncMarker> serverSystemChanges = null;
	private HashMap<String, Client> clients = null;
	private HashMap<String, Project> serverProjects = null;
	private HashMap<String, UserProject> cancelledProjects = null;
	private HashMap<String, TodoTask> serverTasks = null;
	private HashMap<String, TimeEntry> serverTimes = null;
	/**
	 * Local changes under the same keys. The collision pass removes entries already in step with
	 * the server.
	 */
	private HashMap<String, SyncMarker> localSystemChanges = null;
	private HashMap<String, Client> localClients = null;
	private HashMap<String, Project> localProjects = null;
	private HashMap<String, TodoTask> localTasks = null;
	private HashMap<String, TimeEntry> localTimes = null;
	private HashMap<String, PdfReport> localReports = null;
	int changedClients = 0;
	int changedProjects = 0;
	int changedTasks = 0;
	int changedTimestamps = 0;
	int clientCount = 0;
	int changedReports = 0;
	int projectCount = 0;
	int taskCount = 0;
	int timestampCount = 0;
	int systemCount = 0;
	/**
	 * Both are reset at the start of each check.
	 */
	int processedCount = 0;
	int totalCount = 0;
	boolean downloadClients = true;
	boolean downloadProjects = true;
	boolean downloadTasks = true;
	boolean downloadTimestamps = true;
	boolean downloadSystem = true;
	boolean clientChangesPending = true;
	/**
	 * A restApiLevel below 3 means one capped query instead of pages.
	 */
	boolean apiBelow3 = false;//without paging
	boolean apiAtLeast6 = false;
	boolean apiAtLeast7 = false;
	boolean apiAtLeast9 = false;
	boolean apiAtLeast10 = false;
	boolean apiUpTo5;

                    /**
                     * Background check before a transfer. It confirms the connection, server
                     * settings, API level, clock, sync client and that no other run is open. It
                     * then collects server changes since lastSync and drops records already in
                     * step. Results land in the outer activity's maps and counters, written from
                     * the worker thread. A false result leaves the reason in statusMessage, except
                     * after a cancel, an unreadable system object or no pending client changes,
                     * where it may stay empty.
                     */
                    class CheckConnectionTask extends
                            AsyncTask<Void, String, Boolean> {

                        ProgressDialog progressDialog = null;
                        Context context = null;

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                // Status and counters are reset at the start so values from an
                                // earlier run do not carry into this one.
                                statusMessage = "";
                                // A fixed US locale and UTC make both times in the clock message
                                // use the same format whatever the device settings are.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                processedCount = 0;
                                totalCount = 0;

                                // Without a connection the task stops before any server request.
                                if (!isDeviceOnline(FormSynchronize.this)) {
                                    statusMessage = getString(R.string.txtSyncNoInternet);
                                    syncSucceeded = false;
                                    return false;
                                }

                                publishProgress(getString(R.string.txtSyncCheckServerConnection) + "\n"
                                        + RestClient.host + "\n");
                                isValid(FormSynchronize.this, RestClient.host);
                                // This cancel check comes after the first network round trip, so a
                                // cancel during connection setup stops the task before more
                                // requests.
                                if (isCancelled()) {
                                    syncSucceeded = false;
                                    return false;
                                }

                                JSONObject sysSettingsJSONObject = RestClient.XTRESTGetObjectSystem();
                                // A missing or unreadable system object ends the check without
                                // setting a status message.
                                if ((sysSettingsJSONObject == null) || !(systemSettings.readFromJSON(sysSettingsJSONObject))) {
                                    syncSucceeded = false;
                                    return false;
                                }

                                // Server settings are stored before the API-level and clock
                                // checks, so they are saved even when those checks reject the
                                // server.
                                systemSettings.write(context);
                                // The value is stored as the enum ordinal, so reordering the
                                // XTDatabasetype constants changes it.
                                RestClient.databaseType = systemSettings.databaseType.ordinal();
                                // These flags shape the queries below. Below 3 there is no paging,
                                // 6 adds project states, task states and users, and 9 adds price
                                // tables, activities and user fields.
                                apiBelow3 = systemSettings.restApiLevel < 3;
                                apiUpTo5 = systemSettings.restApiLevel <= 5;
                                apiAtLeast6 = systemSettings.restApiLevel >= 6;
                                apiAtLeast7 = systemSettings.restApiLevel >= 7;
                                apiAtLeast9 = systemSettings.restApiLevel >= 9;
                                apiAtLeast10 = systemSettings.restApiLevel >= 10;
                                loadSyncSettings();

                                // Level 2 is the lowest accepted level and is passed into the
                                // message as the requirement.
                                if (systemSettings.restApiLevel < 2) {
                                    statusMessage = String.format(getString(R.string.txtSyncServerWrongRESTAPILevel),
                                            systemSettings.licenseHolder,
                                            systemSettings.restApiLevel,
                                            2);
                                    syncSucceeded = false;
                                    return false;
                                }

                                // A server time of 0 skips the clock check. Otherwise the device's
                                // UTC time must lie within allowedTimeDifference of the server's,
                                // in either direction. The allowance is in milliseconds and is
                                // shown in seconds in the message, so 90000 appears as 90.
                                if ((systemSettings.currentServerTime.getTimeInMillis() != 0) &&
                                        ((systemSettings.
                                                currentServerTime.getTimeInMillis() + RestClient.allowedTimeDifference < XTFuncs.XTUTCNowInMillis())
                                                || (systemSettings.
                                                currentServerTime.getTimeInMillis() - RestClient.allowedTimeDifference > XTFuncs.XTUTCNowInMillis()))) {
                                    statusMessage = String.format(getString(R.string.txtSyncServertimeDiffers),
                                            sdf.format(XTFuncs.XTUTCNow().getTime()),
                                            sdf.format(systemSettings.currentServerTime.getTime()),
                                            RestClient.allowedTimeDifference / 1000);
                                    syncSucceeded = false;
                                    return false;
                                }
                                // An empty sync client number in the local system table means no
                                // ID has been entered yet, so the server is not asked.
                                String syncClientNr = SqlHelper.OpenSqlGetFieldValue(
                                        "select syncclient_nr from system where system_nr is not null ", "");
                                if (syncClientNr.equals("")) {
                                    statusMessage = getString(R.string.txtSyncPleaseEnterSyncID);
                                    syncSucceeded = false;
                                    return false;
                                }

                                sysSettingsJSONObject = RestClient.XTRESTGetObjectSyncClient(syncClientNr);
                                // A missing response, an unreadable one or an inactive sync client
                                // all give the same invalid-ID message.
                                if ((sysSettingsJSONObject == null) ||
                                        !(syncClientInfo.readFromJSON(sysSettingsJSONObject)) ||
                                        !(syncClientInfo.isActive)) {
                                    statusMessage = String.format(getString(R.string.txtSyncInvalidSyncID), syncClientNr);
                                    syncSucceeded = false;
                                    return false;
                                }

                                // a sync run started within the last 30 minutes and not yet finished blocks this one
                                Calendar sinceTime = new GregorianCalendar();
                                sinceTime.add(Calendar.MINUTE, -30);
                                // sinceTime is taken in local time and converted to UTC before it
                                // goes into the query.
                                String whereSQL = String.format(
                                        "select count(*) as anzahl from syncruns where Timestart is not null and TimeStart >= %s and TimeEnd is null", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(sinceTime)));
                                // Zero open runs from the last 30 minutes lets this run go ahead.
                                // A run that never records a TimeEnd blocks every client until its
                                // TimeStart is more than 30 minutes old.
                                if (RestClient.XTDBRESTOpenSqlGetFieldValue(whereSQL, "anzahl", 0) == 0) {

                                    publishProgress(getString(R.string.txtSyncLookingForChangesClient));
                                    calcChangesClient();
                                    // The run ends here when clientChangesPending is false after
                                    // calcChangesClient, and statusMessage may then be left empty.
                                    if (!clientChangesPending) {
                                        syncSucceeded = false;
                                        return false;
                                    }
                                    if (isCancelled()) {
                                        syncSucceeded = false;
                                        return false;
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n"
                                            + RestClient.host + "\n"
                                            + getString(R.string.txtSyncConnecting));
                                    String whereString = "";
                                    if (lastSync.getTimeInMillis() > 0) {
                                        // The other-client range query needs REST level 3; below
                                        // it lastSync is used unchanged.
                                        if (systemSettings.restApiLevel >= 3) {
                                            whereSQL = String.format(
                                                    "select min(SyncRangeStart) as syncrangestart from syncruns where timestart > %s and timeend is not null and syncclient_nr <> '%s' and SyncRangeStart is not null and recordssenttoserver > 0 ",
                                                    RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(lastSync)), syncClientNr);
                                            double otherMinRangeDate = RestClient.XTDBRESTOpenSqlGetFieldValue(whereSQL, "syncrangestart", 0.0);
                                            // When another client has uploaded records in a run
                                            // that began after our last sync but whose range
                                            // started earlier, lastSync is pulled back to that
                                            // range start so those records are fetched too.
                                            // Example: lastSync is 10:00 and another run started
                                            // at 10:30 with range start 09:15, so server rows
                                            // changed since 09:15 are read. When endCalendar is
                                            // set, the result is never later than endCalendar.
                                            if ((otherMinRangeDate > 0) && (RestClient.XTDelphiDateTimeToJavaUTC(otherMinRangeDate).getTimeInMillis() < lastSync.getTimeInMillis())) {
                                                // lastSync is static, so the widened value outlives
                                                // this task and stays in effect for later code in
                                                // the same process.
                                                lastSync = RestClient.XTDelphiDateTimeToJavaUTC(otherMinRangeDate);
                                                if (endCalendar.getTimeInMillis() > 0) {
                                                    lastSync.setTimeInMillis(Math.min(lastSync.getTimeInMillis(), endCalendar.getTimeInMillis()));
                                                }
                                            }
                                        }

                                        // Rows with a null lastchange are always included so
                                        // records without a stamp still reach the device. When
                                        // lastSync is 0, whereString stays empty and every row is
                                        // requested.
                                        whereString = " where ((lastchange >= " + RestClient.XTRESTDatetimeUTC(lastSync) + ") or (lastchange is null)) ";
                                    }

                                    serverSystemChanges = new HashMap<>();

                                    if (downloadSystem) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n"
                                                + RestClient.host + "\n"
                                                + getString(R.string.txtSystem));
                                        String sysWhereString = whereString;
                                        sysWhereString += (whereString.equals("") ? " where " : " and ");
                                        // Rows keyed by the all-ones GUID are excluded here and in
                                        // every server query below.
                                        sysWhereString += String.format(" todocategory_nr <> %s", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                        sysWhereString += " order by lastchange desc";
                                        JSONArray todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                "select todocategory_nr,lastchange,storniert from todocategory " + sysWhereString);
                                        int i;
                                        // A null result counts as empty, and a row that fails to
                                        // parse is skipped without ending the loop.
                                        for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                            try {
                                                JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                if (jsonObj != null) {
                                                    SyncMarker syncMarker = new SyncMarker();
                                                    syncMarker.keyField = "todocategory_nr";
                                                    syncMarker.tableName = "todocategory";
                                                    // The key is decoded, turned into a string and
                                                    // compressed. The map key compresses it once more,
                                                    // and the collision pass looks it up the same way.
                                                    syncMarker.guid = RestClient.CompressGUID(
                                                            new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                    // lastChange uses the UTC conversion and is later
                                                    // compared with local values by exact milliseconds.
                                                    // cancelled uses the plain conversion and counts as
                                                    // set whenever it is not 0.
                                                    syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                    syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                    // All system tables share this one map keyed by GUID
                                                    // alone. tableName and keyField travel with each
                                                    // marker so the collision pass can check the right
                                                    // local table.
                                                    serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                }
                                            } catch (JSONException e) {
                                                e.getMessage();
                                            }
                                        }

                                        // Price groups, price tables, price group rates,
                                        // activities and user fields are read only from REST level
                                        // 9.
                                        if (apiAtLeast9) {
                                            sysWhereString = " where " + String.format(" pricegroup_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select pricegroup_nr,lastchange,storniert from pricegroups " + sysWhereString);
                                            for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        SyncMarker syncMarker = new SyncMarker();
                                                        syncMarker.keyField = "pricegroup_nr";
                                                        syncMarker.tableName = "pricegroups";
                                                        syncMarker.guid = RestClient.CompressGUID(
                                                                new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                        syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }

                                            sysWhereString = " where " + String.format(" pricetable_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select pricetable_nr,lastchange,storniert from pricetables " + sysWhereString);
                                            for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        SyncMarker syncMarker = new SyncMarker();
                                                        syncMarker.keyField = "pricetable_nr";
                                                        syncMarker.tableName = "pricetables";
                                                        syncMarker.guid = RestClient.CompressGUID(
                                                                new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                        syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }

                                            sysWhereString = " where " + String.format(" pricegrouprate_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select pricegrouprate_nr,lastchange,storniert from pricegrouprates " + sysWhereString);
                                            for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        SyncMarker syncMarker = new SyncMarker();
                                                        syncMarker.keyField = "pricegrouprate_nr";
                                                        syncMarker.tableName = "pricegrouprates";
                                                        syncMarker.guid = RestClient.CompressGUID(
                                                                new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                        syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }

                                            sysWhereString = " where " + String.format(" activity_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select activity_nr,lastchange,storniert from activities " + sysWhereString);
                                            for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        SyncMarker syncMarker = new SyncMarker();
                                                        syncMarker.keyField = "activity_nr";
                                                        syncMarker.tableName = "activities";
                                                        syncMarker.guid = RestClient.CompressGUID(
                                                                new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                        syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }

                                            sysWhereString = " where " + String.format(" userfield_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select userfield_nr,lastchange,storniert from userfields " + sysWhereString);
                                            for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        SyncMarker syncMarker = new SyncMarker();
                                                        syncMarker.keyField = "userfield_nr";
                                                        syncMarker.tableName = "userfields";
                                                        syncMarker.guid = RestClient.CompressGUID(
                                                                new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                        syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }
                                        }

                                        // From level 6 project and task states are read, leaving
                                        // out read-only ones.
                                        if (apiAtLeast6) {
                                            sysWhereString = " where " + String.format(" projectstate_nr <> %s and readonly = 0", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select projectstate_nr,lastchange,storniert from projectstates " + sysWhereString);
                                            for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        SyncMarker syncMarker = new SyncMarker();
                                                        syncMarker.keyField = "projectstate_nr";
                                                        syncMarker.tableName = "projectstates";
                                                        syncMarker.guid = RestClient.CompressGUID(
                                                                new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                        syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }

                                            sysWhereString = " where " + String.format(" taskstate_nr <> %s and readonly = 0", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select taskstate_nr,lastchange,storniert from taskstates " + sysWhereString);
                                            for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        SyncMarker syncMarker = new SyncMarker();
                                                        syncMarker.keyField = "taskstate_nr";
                                                        syncMarker.tableName = "taskstates";
                                                        syncMarker.guid = RestClient.CompressGUID(
                                                                new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                        syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }

                                            // Only the current user's own row is queried.
                                            sysWhereString = " where " + String.format("user_nr = %s and ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}")) +
                                                    String.format("user_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select user_nr,lastchange,storniert from users " + sysWhereString);
                                            // The user row is queried at level 6 but recorded only
                                            // from level 8.
                                            if (systemSettings.restApiLevel >= 8) {
                                                for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                    try {
                                                        JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                        if (jsonObj != null) {
                                                            SyncMarker syncMarker = new SyncMarker();
                                                            syncMarker.keyField = "user_nr";
                                                            syncMarker.tableName = "users";
                                                            syncMarker.guid = RestClient.CompressGUID(
                                                                    new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                            syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                            syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                            serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.getMessage();
                                                    }
                                                }
                                            }
                                            // User groups, their rights and the user's memberships
                                            // are read only when the server uses user rights and
                                            // is at level 8 or above, and only for groups the
                                            // current user belongs to.
                                            if (systemSettings.useUserRights && (systemSettings.restApiLevel >= 8)) {
                                                sysWhereString = " where " + String.format(" usergroup_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                                sysWhereString += String.format(" and usergroup_nr in (select usergroup_nr from userusergroups where user_nr = %s) ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}"));
                                                sysWhereString += " order by lastchange desc";
                                                todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                        "select usergroup_nr,lastchange,storniert from usergroups " + sysWhereString);
                                                for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                    try {
                                                        JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                        if (jsonObj != null) {
                                                            SyncMarker syncMarker = new SyncMarker();
                                                            syncMarker.keyField = "usergroup_nr";
                                                            syncMarker.tableName = "usergroups";
                                                            syncMarker.guid = RestClient.CompressGUID(
                                                                    new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                            syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                            syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                            serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.getMessage();
                                                    }
                                                }
                                                sysWhereString = " where " + String.format(" usergroupright_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                                sysWhereString += String.format(" and usergroup_nr in (select usergroup_nr from userusergroups where user_nr = %s) ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}"));
                                                sysWhereString += " order by lastchange desc";
                                                todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                        "select usergroupright_nr,lastchange,storniert from usergrouprights " + sysWhereString);
                                                for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                    try {
                                                        JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                        if (jsonObj != null) {
                                                            SyncMarker syncMarker = new SyncMarker();
                                                            syncMarker.keyField = "usergroupright_nr";
                                                            syncMarker.tableName = "usergrouprights";
                                                            syncMarker.guid = RestClient.CompressGUID(
                                                                    new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                            syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                            syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                            serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.getMessage();
                                                    }
                                                }
                                                sysWhereString = " where " + String.format("user_nr = %s and ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}")) +
                                                        String.format(" userusergroup_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                                sysWhereString += " order by lastchange desc";
                                                todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                        "select userusergroup_nr,lastchange,storniert from userusergroups " + sysWhereString);
                                                for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                                    try {
                                                        JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                        if (jsonObj != null) {
                                                            SyncMarker syncMarker = new SyncMarker();
                                                            syncMarker.keyField = "userusergroup_nr";
                                                            syncMarker.tableName = "userusergroups";
                                                            syncMarker.guid = RestClient.CompressGUID(
                                                                    new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                            syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                            syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                            serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.getMessage();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Provisional count, recomputed after the collision pass.
                                    systemCount = serverSystemChanges.size();

                                    clients = new HashMap<>();
                                    if (downloadClients) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtClients));
                                        String sysWhereString = whereString;
                                        sysWhereString += (whereString.equals("") ? " where " : " and ");
                                        sysWhereString += String.format("client_nr <> %s", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));

                                        // Clients are limited to those with a project assigned to
                                        // the current user when the user lacks the all-clients
                                        // right or the preference is on, which it is by default.
                                        if (!XTFuncs.XTCheckUserright(XTFuncs.userRightAllClients) ||
                                                prefs.getBoolean("sync_get_clients_with_projects", true)) {
                                            // Only assignments with storniert null count, so a
                                            // cancelled assignment hides its client from this
                                            // query.
                                            sysWhereString += String.format(" and client_nr in (select p.client_nr from userprojects up " +
                                                    " inner join projects p on up.project_nr = p.project_nr " +
                                                    " where up.storniert is null and up.user_nr = %s) ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}"));
                                        }
                                        sysWhereString += " order by lastchange desc";
                                        JSONArray clientsArray = RestClient.XTDBRESTOpenSQL(
                                                "select client_nr,lastchange,storniert from clients " + sysWhereString);
                                        for (int i = 0; (clientsArray != null) && (i < clientsArray.length()); i++) {
                                            try {
                                                JSONObject jsonObj = clientsArray.getJSONObject(i);
                                                if (jsonObj != null) {
                                                    Client client = new Client();
                                                    client.guid = RestClient.GetGUIDFromJSON(jsonObj, "client_nr");
                                                    client.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                    client.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                    clients.put(RestClient.CompressGUID(client.guid), client);
                                                }
                                            } catch (JSONException e) {
                                                e.getMessage();
                                            }
                                        }
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtClients) +
                                                (clients.size() == 0 ? "" : String.format(Locale.US, " (%d)", clients.size())));
                                    }

                                    clientCount = clients.size();

                                    serverProjects = new HashMap<>();
                                    cancelledProjects = new HashMap<>();
                                    if (downloadProjects) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtProjects));
                                        String projectWhereString = "";
                                        // Changes to the user's assignment row count as well as
                                        // project changes, so a new or cancelled assignment is
                                        // picked up even when the project itself did not change.
                                        if (lastSync.getTimeInMillis() > 0) {
                                            projectWhereString = " and (" +
                                                    "(p.lastchange >= " + RestClient.XTRESTDatetimeUTC(lastSync) + ") or " +
                                                    "(p.lastchange is null) or " +
                                                    "(up.lastchange >= " + RestClient.XTRESTDatetimeUTC(lastSync) + ")" +
                                                    ") ";
                                        }

                                        // Only projects assigned to the current user are returned,
                                        // each with its client columns. Cancelled assignments are
                                        // not filtered out.
                                        String projectSql = "select c.client_nr,c.lastchange as client_lastchange,c.storniert as client_storniert, " +
                                                "p.project_nr,p.lastchange,up.storniert as upstorniert,p.storniert as storniert, up.lastchange as uplastchange, p.archived as archived " +
                                                " from projects p, clients c, userprojects up " +
                                                " where c.client_nr = p.client_nr AND " +
                                                "p.project_nr = up.project_nr and ";
                                        projectSql += String.format("up.user_nr = %s ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}"));
                                        projectSql += String.format(" and p.project_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                        projectSql += projectWhereString;

                                        JSONArray projectsArray = RestClient.XTDBRESTOpenSQL(projectSql);
                                        for (int i = 0; (projectsArray != null) && (i < projectsArray.length()); i++) {
                                            try {
                                                JSONObject jsonObj = projectsArray.getJSONObject(i);
                                                if (jsonObj != null) {
                                                    Project project = new Project();
                                                    project.guid = RestClient.GetGUIDFromJSON(jsonObj, "project_nr");
                                                    project.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                    project.userProjectLastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("uplastchange"));
                                                    project.userProjectCancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("upstorniert"));
                                                    project.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                    project.archived = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("archived"));
                                                    serverProjects.put(RestClient.CompressGUID(project.guid), project);
                                                    // A cancelled assignment goes into cancelledProjects
                                                    // only when the project exists locally.
                                                    if ((RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("upstorniert"))).getTimeInMillis() != 0 &&
                                                            (SqlHelper.OpenSqlCheck("select count(*) from projects where project_nr = " + DatabaseUtils.sqlEscapeString(project.guid)))) {
                                                        UserProject userProject = new UserProject();
                                                        userProject.projectGuid = RestClient.GetGUIDFromJSON(jsonObj, "project_nr");
                                                        userProject.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("uplastchange"));
                                                        userProject.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("upstorniert"));
                                                        cancelledProjects.put(RestClient.CompressGUID(userProject.projectGuid), userProject);
                                                    }

                                                    // Each project row also yields its client and
                                                    // overwrites any entry from the client query with
                                                    // the same GUID. The all-ones client is skipped.
                                                    Client client = new Client();
                                                    client.guid = RestClient.GetGUIDFromJSON(jsonObj, "client_nr");
                                                    client.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("client_lastchange"));
                                                    client.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("client_storniert"));
                                                    if (!client.guid.equals("11111111-1111-1111-1111-111111111111")) {
                                                        clients.put(RestClient.CompressGUID(client.guid), client);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.getMessage();
                                            }
                                        }
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtProjects) +
                                                (serverProjects.size() == 0 ? "" : String.format(Locale.US, " (%d)", serverProjects.size())));
                                    }
                                    projectCount = serverProjects.size();
                                    // Recounted because the project query may have added clients.
                                    clientCount = clients.size();

                                    serverTasks = new HashMap<>();
                                    if (downloadTasks) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtTasks));

                                        // Tasks use their own lastSync filter on the t alias
                                        // instead of whereString.
                                        String taskWhereString = "";
                                        if (lastSync.getTimeInMillis() > 0) {
                                            taskWhereString += " and (" +
                                                    "(t.lastchange >= " + RestClient.XTRESTDatetimeUTC(lastSync) + ") or " +
                                                    "(t.lastchange is null) " +
                                                    ") ";
                                        }
                                        taskWhereString += " order by lastchange desc";

                                        // Paging for servers at REST level 3 or above: each
                                        // request asks for limitSize rows from offset limitCount,
                                        // and limitCount advances by the rows actually received.
                                        // Example with 1200 matching rows and the default cap of
                                        // 2000: pages at offsets 0, 500 and 1000 return 500, 500
                                        // and 200 rows. Offset 1200 then returns none and the loop
                                        // ends.
                                        int limitCount = 0;
                                        int limitSize = 500;
                                        // A non-numeric preference value throws
                                        // NumberFormatException, which ends the whole check
                                        // through the outer catch. A value of 0 or less removes
                                        // the cap.
                                        int maxdatasets = Integer.valueOf(prefs.getString("sync_maxcountreceivetasks", "2000"));
                                        while (true) {
                                            // the leading and trailing %s take the row limit for servers without paging
                                            String taskSql = "select %s " +
                                                    (apiBelow3 ? "" : String.format(Locale.US, " {LIMIT(%d,%d)} ", limitCount, limitSize)) +
                                                    " t.todo_nr,t.lastchange,t.storniert from todo t ";
                                            taskSql += " where ";
                                            // Only tasks of the all-ones user or the current user
                                            // are read, and only on projects where the current
                                            // user has an active assignment.
                                            taskSql += String.format("(user_nr = %s or user_nr = %s)",
                                                    RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"),
                                                    RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}"));
                                            taskSql += " and ";
                                            taskSql += String.format(" t.todo_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            taskSql += " and ";
                                            taskSql += String.format("t.project_nr in (select project_nr from userprojects where storniert is null and user_nr = %s)",
                                                    RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}"));
                                            taskSql += taskWhereString;
                                            taskSql += "%s";

                                            // The first argument fills the %s right after select
                                            // with a TOP clause for MSSQL. The second fills the
                                            // trailing %s with a LIMIT clause for MySQL. Both are
                                            // empty on paging servers and on other database types,
                                            // which then get no row cap on a non-paging server.
                                            JSONArray todoArray = RestClient.XTDBRESTOpenSQL(String.format(taskSql
                                                    , (apiBelow3 && (systemSettings.databaseType == XTFuncs.XTDatabasetype.MSSQL) ? " top " + String.valueOf(maxdatasets) : "")
                                                    , (apiBelow3 && (systemSettings.databaseType == XTFuncs.XTDatabasetype.MySQL) ? " limit " + String.valueOf(maxdatasets) : "")
                                            ));
                                            // A failed request leaves the offset unchanged and the
                                            // loop then stops.
                                            if (todoArray != null) {
                                                limitCount += todoArray.length();
                                            }
                                            for (int i = 0; (todoArray != null) && (i < todoArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        TodoTask todoTaskObject = new TodoTask();
                                                        todoTaskObject.guid = RestClient.GetGUIDFromJSON(jsonObj, "todo_nr");
                                                        todoTaskObject.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        todoTaskObject.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverTasks.put(RestClient.CompressGUID(todoTaskObject.guid), todoTaskObject);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }
                                            publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                    RestClient.host + "\n" +
                                                    getString(R.string.txtTasks) +
                                                    (serverTasks.size() == 0 ? "" : String.format(Locale.US, " (%d)", serverTasks.size())));
                                            // The loop stops after the single capped query on
                                            // servers without paging, on an empty or failed page,
                                            // or once the cap is reached. The cap is checked
                                            // against distinct GUIDs in serverTasks, so with the
                                            // default 2000, four full pages of distinct rows end
                                            // the loop even if more rows match.
                                            if ((apiBelow3) ||
                                                    ((todoArray == null) || (todoArray.length() <= 0)) || ((maxdatasets > 0) && (serverTasks.size() >= maxdatasets))) break;
                                        }
                                    }
                                    taskCount = serverTasks.size();

                                    serverTimes = new HashMap<>();
                                    if (downloadTimestamps) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtTimestamps));
                                        // Time entries are limited to the current user, to entries
                                        // with a tilltime, and to projects with an active
                                        // assignment for that user.
                                        String timesWhereString = whereString;
                                        timesWhereString += (whereString.equals("") ? " where " : " and ");
                                        timesWhereString += String.format("user_nr = %s", RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}"));
                                        // Entries without a tilltime are not fetched.
                                        timesWhereString += " and tilltime is not null ";
                                        timesWhereString += " and ";
                                        timesWhereString += String.format("project_nr in (select project_nr from userprojects where storniert is null and user_nr = %s)",
                                                RestClient.XTRESTQuoteGUID("{" + XTFuncs.currentUserGuid + "}"));
                                        timesWhereString += " order by lastchange desc";

                                        int limitCount = 0;
                                        int limitSize = 500;
                                        // Same cap rules as for tasks: a non-numeric value aborts
                                        // through the outer catch, and 0 or less means no cap.
                                        int maxdatasets = Integer.valueOf(prefs.getString("sync_maxcountreceivetimestamps", "2000"));
                                        while (true) {
                                            // Same paging and TOP/LIMIT scheme as the task query,
                                            // with its own cap preference.
                                            JSONArray timesArray = RestClient.XTDBRESTOpenSQL(String.format("select %s " +
                                                    (apiBelow3 ? "" : String.format(Locale.US, " {LIMIT(%d,%d)} ", limitCount, limitSize)) +
                                                    " times_nr,project_nr,lastchange,storniert from times " +
                                                    timesWhereString + "%s", (apiBelow3 && (systemSettings.databaseType == XTFuncs.XTDatabasetype.MSSQL) ? " top " + String.valueOf(maxdatasets) : "")
                                                    , (apiBelow3 && (systemSettings.databaseType == XTFuncs.XTDatabasetype.MySQL) ? " limit " + String.valueOf(maxdatasets) : "")));
                                            if (timesArray != null) {
                                                limitCount += timesArray.length();
                                            }
                                            for (int i = 0; (timesArray != null) && (i < timesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = timesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        TimeEntry timeEntryObject = new TimeEntry();
                                                        timeEntryObject.guid = RestClient.GetGUIDFromJSON(jsonObj, "times_nr");
                                                        timeEntryObject.projectGuid = RestClient.GetGUIDFromJSON(jsonObj, "project_nr");
                                                        timeEntryObject.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        timeEntryObject.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverTimes.put(RestClient.CompressGUID(timeEntryObject.guid), timeEntryObject);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }
                                            publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                    RestClient.host + "\n" +
                                                    getString(R.string.txtTimestamps) +
                                                    (serverTimes.size() == 0 ? "" : String.format(Locale.US, " (%d)", serverTimes.size())));
                                            // Same stop rules as the task loop.
                                            if ((apiBelow3) ||
                                                    ((timesArray == null) || (timesArray.length() <= 0)) || ((maxdatasets > 0) && (serverTimes.size() >= maxdatasets))) break;
                                        }
                                    }
                                    timestampCount = serverTimes.size();

                                    // records changed identically on both sides are dropped from both lists,
                                    // server records cancelled there and unknown here are dropped as well
                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtSystem) + "...");
                                    // The local maps (localSystemChanges, localClients,
                                    // localProjects, localTasks, localTimes, localReports) are
                                    // read here without null checks, so they must be filled before
                                    // this pass.
                                    Iterator<Map.Entry<String, SyncMarker>> itOne = serverSystemChanges.entrySet().iterator();
                                    while (itOne.hasNext()) {
                                        SyncMarker nextElement = itOne.next().getValue();
                                        // Server and local maps are keyed by compressed GUID. A
                                        // lookup with any other key form would miss and make every
                                        // record look changed on one side only.
                                        SyncMarker mrCheckElement = localSystemChanges.get(RestClient.CompressGUID(nextElement.guid));
                                        // An equal lastChange on both sides means the record is
                                        // already in step. It is dropped from both the server and
                                        // the local list, so neither direction transfers it.
                                        if ((mrCheckElement != null) && (mrCheckElement.lastChange.getTimeInMillis() == nextElement.lastChange.getTimeInMillis())) {
                                            localSystemChanges.remove(RestClient.CompressGUID(nextElement.guid));
                                            itOne.remove();
                                        } else {
                                            if (mrCheckElement == null) {
                                                // A record cancelled on the server that was never
                                                // changed here and has no row in its local table has
                                                // nothing to delete, so it is skipped. tableName and
                                                // keyField come from the marker, which is why each
                                                // marker carries them.
                                                if ((nextElement.cancelled.getTimeInMillis() != 0) && !(SqlHelper.OpenSqlCheck(String.format("select count(*) from %s where %s = %s", nextElement.tableName, nextElement.keyField, DatabaseUtils.sqlEscapeString(nextElement.guid))))) {
                                                    itOne.remove();
                                                }
                                            }
                                        }
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtClients) + "...");
                                    Iterator<Map.Entry<String, Client>> itTwo = clients.entrySet().iterator();
                                    while (itTwo.hasNext()) {
                                        Client nextElement = itTwo.next().getValue();

                                        // Clients follow the system-record rules: an equal
                                        // lastChange drops both sides, and a cancelled server
                                        // client with no local change and no local row is skipped.
                                        Client mrCheckElement = localClients.get(RestClient.CompressGUID(nextElement.guid));
                                        if ((mrCheckElement != null) && (mrCheckElement.lastChange.getTimeInMillis() == nextElement.lastChange.getTimeInMillis())) {
                                            localClients.remove(RestClient.CompressGUID(nextElement.guid));
                                            itTwo.remove();
                                        } else if ((mrCheckElement == null) && (nextElement.cancelled.getTimeInMillis() != 0) &&
                                                !(SqlHelper.OpenSqlCheck("select count(*) from clients where client_nr = " + DatabaseUtils.sqlEscapeString(nextElement.guid)))) {
                                            itTwo.remove();
                                        }
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtProjects) + "...");
                                    Iterator<Map.Entry<String, Project>> itThree = serverProjects.entrySet().iterator();
                                    while (itThree.hasNext()) {
                                        Project nextElement = itThree.next().getValue();
                                        Project mrCheckElement = localProjects.get(RestClient.CompressGUID(nextElement.guid));
                                        // Same equal-timestamp rule as for system records and
                                        // clients.
                                        if ((mrCheckElement != null) && (mrCheckElement.lastChange.getTimeInMillis() == nextElement.lastChange.getTimeInMillis())) {
                                            localProjects.remove(RestClient.CompressGUID(nextElement.guid));
                                            itThree.remove();
                                        } else if (!((mrCheckElement != null) || ((nextElement.userProjectCancelled.getTimeInMillis() == 0) && (nextElement.cancelled.getTimeInMillis() == 0)) ||
                                                SqlHelper.OpenSqlCheck("select count(*) from projects where storniert is null and project_nr = " + DatabaseUtils.sqlEscapeString(nextElement.guid)))) {
                                            itThree.remove();
                                        }
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtTasks) + "...");
                                    Iterator<Map.Entry<String, TodoTask>> itFour = serverTasks.entrySet().iterator();
                                    while (itFour.hasNext()) {
                                        TodoTask nextElement = itFour.next().getValue();
                                        TodoTask mrCheckElement = localTasks.get(RestClient.CompressGUID(nextElement.guid));
                                        // Unlike clients and time entries, a task cancelled on the
                                        // server with no local change is dropped whether or not a
                                        // local copy exists. The localTasks.remove call changes
                                        // nothing when there is no local entry.
                                        if (((mrCheckElement != null) && (mrCheckElement.lastChange.getTimeInMillis() == nextElement.lastChange.getTimeInMillis())) ||
                                                ((mrCheckElement == null) && (nextElement.cancelled.getTimeInMillis() != 0))) {
                                            localTasks.remove(RestClient.CompressGUID(nextElement.guid));
                                            itFour.remove();
                                        } else if (!((mrCheckElement != null) || (nextElement.cancelled.getTimeInMillis() == 0) ||
                                                (SqlHelper.OpenSqlCheck("select count(*) from todo where todo_nr = " + DatabaseUtils.sqlEscapeString(nextElement.guid))))) {
                                            itFour.remove();
                                        }
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtTimestamps) + "...");
                                    Iterator<Map.Entry<String, TimeEntry>> itFive = serverTimes.entrySet().iterator();
                                    while (itFive.hasNext()) {
                                        TimeEntry nextElement = itFive.next().getValue();
                                        TimeEntry mrCheckElement = localTimes.get(RestClient.CompressGUID(nextElement.guid));
                                        // Same equal-timestamp rule as above.
                                        if ((mrCheckElement != null) && (mrCheckElement.lastChange.getTimeInMillis() == nextElement.lastChange.getTimeInMillis())) {
                                            localTimes.remove(RestClient.CompressGUID(nextElement.guid));
                                            itFive.remove();
                                        } else if (!((mrCheckElement != null) || (nextElement.cancelled.getTimeInMillis() == 0) ||
                                                (SqlHelper.OpenSqlCheck("select count(*) from times where times_nr = " + DatabaseUtils.sqlEscapeString(nextElement.guid))))) {
                                            itFive.remove();
                                        }
                                    }
                                    clientCount = clients.size();
                                    projectCount = serverProjects.size();
                                    taskCount = serverTasks.size();
                                    timestampCount = serverTimes.size();
                                    // Cancelled project assignments count as system changes here,
                                    // unlike the provisional count taken before this pass.
                                    systemCount = serverSystemChanges.size() + cancelledProjects.size();
                                    changedClients = localClients.size();
                                    changedProjects = localProjects.size();
                                    changedTasks = localTasks.size();
                                    changedTimestamps = localTimes.size();
                                    changedReports = localReports.size();
                                    // totalCount covers only records to receive. The local change
                                    // counts above are kept apart from it.
                                    totalCount = clientCount + projectCount + timestampCount + taskCount + systemCount;
                                }
                                else {
                                    // another client is synchronizing right now
                                    whereSQL = String.format(
                                            "select lastname as username from users where user_nr in (select user_nr from syncclients where syncclient_nr in (select syncclient_nr from syncruns where timestart is not null and TimeStart >= %s and TimeEnd is null))",
                                            RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(sinceTime)));
                                    // Name of a user whose client holds an open run, or "< unknown
                                    // >" when none is found.
                                    String userName = RestClient.XTDBRESTOpenSqlGetFieldValue(
                                            whereSQL, "username", "< unknown >");

                                    whereSQL = String.format(
                                            "select timestart from syncruns where timestart is not null and timestart >= %s and TimeEnd is null",
                                            RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(sinceTime)));

                                    // A missing start time yields 0.0, which is passed to the
                                    // conversion as it is.
                                    Calendar timeStamp = RestClient.XTDelphiDateTimeToJavaUTC(
                                            RestClient.XTDBRESTOpenSqlGetFieldValue(whereSQL, "timestart", 0.0));
                                    statusMessage = String.format(getString(R.string.txtSyncSyncAlreadyRunningOnServer), userName,
                                            XTFuncs.shortDateFormatDefault.format(timeStamp.getTime()) + " " +
                                                    XTFuncs.hourMinuteFormat.format(timeStamp.getTime()) + " UTC");
                                    syncSucceeded = false;
                                    return false;
                                }
                            } catch (Exception e) {
                                e.getMessage();
                                statusMessage = e.getLocalizedMessage();
                                if ((statusMessage == null) || statusMessage.equals("")) {
                                    statusMessage = "Unknown Exception";
                                }
                                syncSucceeded = false;
                                return false;
                            }
                            // Reached only after the collision pass and the counts are complete.
                            // Every early exit sets syncSucceeded to false.
                            syncSucceeded = true;
                            return true;
                        }
                    }
}
