/*
 * Synchronizes local SQLite records with a REST server in two steps and shows the pending counts
 * between them. CheckConnectionTask checks the server, the sync client, clock skew and open server
 * runs. It then lets calcChangesClient collect local changes, queries the server's changes and
 * drops pairs whose lastchange matches to the second. SyncTask then downloads queued server
 * records where the server copy is newer, uploads queued local records inside a server syncruns
 * row, prunes clients without projects and stores the new last-sync time. ActivationTask resolves
 * an entered sync ID. All tasks share the activity's maps, counters, flags and statusMessage, so a
 * check must fill the maps before a sync.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.DatabaseAccess;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditSync;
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
import sqlhelper.SqlBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each of the three AsyncTask inner classes works on this activity's fields. doInBackground writes
 * statusMessage, syncSucceeded, the maps and the counters, and the UI-thread callbacks read them
 * to build dialogs and redraw. Only one set of these fields exists, so whichever task finishes
 * last decides what statusMessage and syncSucceeded hold.
 */
public class FormSynchronize extends Activity {

	/**
	 * Ids handed to showDialog and matched in onCreateDialog. The dialog handlers call
	 * removeDialog, so the next showDialog builds the dialog again and reads its initial text
	 * anew.
	 */
	private static final int DIALOG_STARTSYNC = 0;
	private static final int DIALOG_EMPTYDB = 1;
	private static final int DIALOG_WEBSERVER_URL = 2;

    /**
     * Assigned in every onCreate from PreferencesEdit.getXTPreferences and read afterwards by the
     * listeners, the tasks and the lifecycle methods. Being static, it is one reference shared by
     * every instance of this activity.
     */
    static SharedPreferences prefs;

    /**
     * Keeps a running minimum of lastChange values, with 0 meaning none yet. Traced: calendar 0
     * and another 5000 give 5000; calendar 3000 and another 5000 give 3000; another 0 gives 0
     * whatever calendar holds. SyncTask feeds it each uploaded record's lastChange to find the
     * start of the uploaded range.
     */
    static long getEarliestTime(FormSynchronize formSynchronize, Calendar calendar, Calendar another) {
        long earliest = 0;

        if( another.getTimeInMillis() > 0 )
        {

            if( calendar.getTimeInMillis()==0 )
                earliest = another.getTimeInMillis();
            else
            {
                // Use min because early time is smallest number
                earliest = Math.min(calendar.getTimeInMillis(), another.getTimeInMillis());
            }
        }

        return earliest;
    }

    /**
     * Running maximum counterpart of getEarliestTime. With another above 0 the larger value wins:
     * 0 and 5000 give 5000, 7000 and 5000 give 7000. With another at 0 the result is 0, and
     * SyncTask writes the end of the uploaded range only when that final value is above 0.
     */
    static long getLatestTime(FormSynchronize formSynchronize, Calendar calendar, Calendar another) {
        long latest = 0;

        if( another.getTimeInMillis() > 0 )
            latest = Math.max(calendar.getTimeInMillis(), another.getTimeInMillis());

        return latest;
    }

    /**
     * Start of the change window shared by the local scan and the server queries; 0 means no
     * window, so every row qualifies. CalcSyncDate sets it from the range spinner,
     * onRestoreInstanceState restores it, and CheckConnectionTask may move it earlier. Being
     * static, it keeps its value across activity instances until one of those assigns it.
     */
    private static Calendar lastSync = new GregorianCalendar();
    /**
     * Start time of the last successful SyncTask, loaded from the "sync_lastsyncdate" preference
     * in onCreate and replaced at the end of each successful sync. Range position 0 copies it into
     * lastSync. When CheckConnectionTask widens lastSync, it also takes this value if it is
     * earlier still.
     */
    private static Calendar endCalendar = new GregorianCalendar();

    /**
     * View references stay null until getDialogControls binds them. onCreate and onResume both
     * call it, and everything that touches a view (displaystatus, displayChanges and the task
     * callbacks) must run after that.
     */
    private EditText syncDateField=null;
    private Button syncButton=null;
    Button checkConnectionButton=null;
    Spinner intervalSpinner=null;
    private RelativeLayout sendPanel =null;
    private RelativeLayout receivePanel =null;
    private CheckBox sendCheckBox =null;
    CheckBox receiveCheckBox =null;
    private TextView clientsClientCountView =null;
    private TextView clientsServerCountView =null;
    private TextView projectsClientCountView =null;  //"Projekte vom Client"
    private TextView projectsServerCountView =null;   //"Projekte vom Server"
    private TextView timesClientCountView =null; //"Zeitstempel vom Client"
    private TextView timesServerCountView =null;  //"Zeitstempel vom Server"
    private TextView tasksClientCountView =null;   //"Tätigkeiten vom Client"
    private TextView tasksServerCountView =null;   //"Tätigkeiten vom Server"
    private TextView footerClientCountView =null; //"Gesamt zum Server"
    private TextView footerServerCountView =null; //"Gesamt vom Server"
    private TextView systemClientCountView =null;
    private TextView systemServerCountView =null;
    private TextView reportsClientCountView =null;
    private TextView receiveLabel =null;
    private TextView sendLabel =null;
    private TableRow clientsChangesRow =null; //"Aenderungen Zeile1 Kunden"
    private TableRow projectsChangesRow =null;  //"Aenderungen Zeile2 Projekte"
    private TableRow tasksChangesRow =null;  //"Aenderungen Zeile3 Tätigkeiten"
    private TableRow timesChangesRow =null; //"Aenderungen Zeile4 Zeitstempel"
    private TableRow reportsChangesRow =null;
    private LinearLayout noWebserverPanel=null;
    private LinearLayout noSyncIdPanel=null;
    /**
     * Screen-dim wake lock created in onCreate. Each task acquires it in onPreExecute and releases
     * it in onPostExecute if it is still held. onPause also releases it when held, and those
     * isHeld tests keep a second release from happening.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Outcome text of the last task. Background code sets it on each early exit or exception.
     * onPostExecute falls back to RestClient.lastError when it is empty and shows a dialog or
     * toast only when some text remains.
     */
    String statusMessage = "";
    /**
     * Result flag of the last task, set just before doInBackground returns. onPostExecute uses it
     * to pick the dialog title, and ActivationTask uses it to decide whether to offer the
     * confirmation dialog.
     */
    boolean syncSucceeded = false;

    // Server information, read from the REST API
    SystemSettings serverInfo = new SystemSettings();
    // Sync client information, read from the REST API
    SyncClientInfo syncClientInfo = new SyncClientInfo();

	/**
	 * Server-side change queues keyed by compressed GUID. CheckConnectionTask replaces and fills
	 * them, then removes records matched by a local change in the same second. SyncTask walks what
	 * is left during download and sets a queue to null when its type's download is off for that
	 * run.
	 */
	private HashMap<String, SyncMarker> serverSystemChanges = null;
	private HashMap<String, Client> serverClients = null;
	private HashMap<String, Project> serverProjects = null;
	/**
	 * User-project rows cancelled on the server whose project exists locally. The map is recreated
	 * on each check and never set to null, so SyncTask always walks it, turning each entry into a
	 * local project cancellation.
	 */
	private HashMap<String, UserProject> cancelledProjects = new HashMap<>();
	private HashMap<String, TodoTask> serverTasks = null;
	private HashMap<String, TimeEntry> serverTimes = null;
	/**
	 * Local change queues keyed by compressed GUID. calcChangesClient rebuilds them on every check
	 * and the collision pass trims them. SyncTask walks them during upload and skips a loop while
	 * its map is still null, as before the first check.
	 */
	private HashMap<String, SyncMarker> localSystemChanges = null;
	private HashMap<String, Client> localClients = null;
	private HashMap<String, Project> localProjects = null;
	private HashMap<String, TodoTask> localTasks = null;
	private HashMap<String, TimeEntry> localTimes = null;
	private HashMap<String, PdfReport> localReports = null;

	/**
	 * Per-type counts: the changed* fields count queued local records and the *Count fields count
	 * queued server records. calcChangesClient sets the local ones, CheckConnectionTask resets all
	 * of them after the collision pass, clearChangecount zeroes them, and displayChanges turns
	 * them into text and totals.
	 */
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
     * receiveTotal is the download total and sendTotal the upload total. Each is passed as
     * the third value of the phase's progress updates.
     *
     * Filtered totals of pending changes, computed in displayChanges.
     */
    int sendTotal = 0;  //5 Tabellen Send
    int receiveTotal = 0; //5 Tabellen Receive
	/**
	 * Working counters of CheckConnectionTask only. SyncTask declares its own processedCount,
	 * which hides this field inside that class.
	 */
	int processedCount = 0;
	int totalCount = 0;

    /**
     * Per-type switches loaded by loadSyncSettings. Each upload switch needs both its preference
     * (default true) and the matching XTFuncs permission check, except uploadPdfReports, which is
     * the preference alone. The download switches are preferences alone. uploadMasterData has no
     * preference and keeps its initial value.
     */
    boolean uploadClients = true;
    boolean uploadProjects = true;
    boolean uploadTasks = true;
    boolean uploadTimes = true;
    boolean uploadPdfReports = true;
    boolean uploadMasterData =true;  //System send
    boolean downloadClients = true;
    boolean downloadProjects = true;
    boolean downloadTasks = true;
    boolean downloadTimes = true;
    boolean downloadMasterData = true;
    /**
     * Snapshots of the receive and send checkboxes, copied on the UI thread in each task's
     * onPreExecute so background code reads fields, not views. clientChangesPending gates the
     * download phase. When it is false, uploads also skip records whose server copy is already as
     * new. uploadEnabled gates the upload phase.
     */
    boolean clientChangesPending = true;
    boolean uploadEnabled = true;
    /**
     * Read from preferences in onCreate. When set, SyncTask asks the server to recalculate totals
     * for the projects or tasks touched by the upload.
     */
    boolean recalcProjectsOnServer = true;
    boolean recalcTasksOnServer = true;
    boolean fragmentSwitch = false;
    boolean syncPriceData = false;

	/**
	 * Capability flags set by CheckConnectionTask from serverInfo.restApiLevel. apiBelow3 turns
	 * the task and time queries from 500-row paging into one capped query. apiAtLeast6 adds the
	 * project and task states and the user query, and apiAtLeast9 adds the price, activity and
	 * user field tables.
	 */
	boolean apiBelow3 = false;//without paging
	boolean apiAtLeast6 = false;
	boolean apiAtLeast7 = false;
	boolean apiAtLeast9 = false;
	boolean apiAtLeast10 = false;
	boolean apiUpTo5;

    /**
     * Static wrapper over XTFuncs.isOnline, with the activity as context; the background threads
     * of all three tasks call it first.
     */
    static boolean isDeviceOnline(FormSynchronize formSynchronize) {

        return de.pelralia.xtdroid.utils.XTFuncs.isOnline(formSynchronize);
    }

    static boolean isValid(FormSynchronize formSynchronize, String urlStr)
    {
        return true;
    }

    /**
     * Collects local records to upload into the local maps and sets the changed* counters; it runs
     * on CheckConnectionTask's background thread. Clients, projects, tasks and times are filtered
     * by the lastSync window, while master data tables and PDF reports are read in full. Each map
     * is recreated even when its type is off, so after a check it is empty rather than null. The
     * closing sendTotal is an unfiltered sum, and displayChanges recomputes it with the switches.
     */
    public void calcChangesClient() {

        // only records changed since the last sync (or never stamped)
        String filter = "";
        // Window clause for the record tables. Traced: lastSync converted to UTC gives 5000 ms, so
        // the filter becomes " where ((lastchange >= 5000) or (lastchange is null)) ", and each
        // later step appends " and ..." to it. With lastSync at 0 the filter stays empty and each
        // step opens its own " where ".
        if (lastSync.getTimeInMillis() > 0) {
            StringBuilder sb = new StringBuilder(" where ((lastchange >= ")
                    .append(String.valueOf(XTFuncs.XTDateTimeLocalToUTC(lastSync).getTimeInMillis())).append(") or (lastchange is null)) ");
            filter = sb.toString();
        }

        // Master data goes only into localSystemChanges, which SyncTask never uploads. The map
        // serves the collision pass, where a server marker with the same GUID and the same second
        // of lastchange is dropped from both sides. No lastSync filter applies here, so every row
        // except the fixed GUID is collected.
        localSystemChanges = new HashMap<>();
        if (uploadMasterData) {
            StringBuilder sbr = new StringBuilder(" where ");
            // Every query in this class, local or server, excludes rows with this fixed GUID;
            // SyncTask re-activates or inserts those rows locally after its downloads.
            sbr.append(String.format("todocategory_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            sbr.append(" order by lastchange desc");
            Cursor cursor = SqlHelper.database.rawQuery("select todocategory_nr,lastchange from todocategory " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        SyncMarker o = new SyncMarker();
                        o.keyField = "todocategory_nr";
                        o.tableName = "todocategory";
                        // The marker keeps the compressed GUID, which is also its key in the map;
                        // the collision pass looks markers up by that form.
                        o.guid = RestClient.CompressGUID(cursor.getString(0));
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        localSystemChanges.put(o.guid, o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            // Project states and task states follow the same pattern, each marker naming its own
            // table and key column so SyncTask can fetch and store the record later.
            sbr = new StringBuilder(" where ");
            sbr.append(String.format("projectstate_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            sbr.append(" order by lastchange desc");
            cursor = SqlHelper.database.rawQuery("select projectstate_nr,lastchange from projectstates " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        SyncMarker o = new SyncMarker();
                        o.keyField = "projectstate_nr";
                        o.tableName = "projectstates";
                        o.guid = RestClient.CompressGUID(cursor.getString(0));
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        localSystemChanges.put(o.guid, o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            sbr = new StringBuilder(" where ");
            sbr.append(String.format("taskstate_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            sbr.append(" order by lastchange desc");
            cursor = SqlHelper.database.rawQuery("select taskstate_nr,lastchange from taskstates " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        SyncMarker o = new SyncMarker();
                        o.keyField = "taskstate_nr";
                        o.tableName = "taskstates";
                        o.guid = RestClient.CompressGUID(cursor.getString(0));
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        localSystemChanges.put(o.guid, o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            // The price group, rate, table, activity and user field tables are collected only
            // while syncPriceData is set.
            if (syncPriceData) {
                sbr = new StringBuilder(" where ");
                sbr.append(String.format("pricegroup_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select pricegroup_nr,lastchange from pricegroups " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "pricegroup_nr";
                            o.tableName = "pricegroups";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("pricegrouprate_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select pricegrouprate_nr,lastchange from pricegrouprates " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "pricegrouprate_nr";
                            o.tableName = "pricegrouprates";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("pricetable_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select pricetable_nr,lastchange from pricetables " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "pricetable_nr";
                            o.tableName = "pricetables";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("activity_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select activity_nr,lastchange from activities " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "activity_nr";
                            o.tableName = "activities";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("userfield_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select userfield_nr,lastchange from userfields " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "userfield_nr";
                            o.tableName = "userfields";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }

            // User, group and right tables are read from REST level 8, where the server side
            // reports the user's row, and are skipped whenever master data is off.
            if (serverInfo.restApiLevel >= 8) {
                sbr = new StringBuilder(" where ");
                sbr.append(String.format("user_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select user_nr,lastchange from users " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "user_nr";
                            o.tableName = "users";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("usergroup_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select usergroup_nr,lastchange from usergroups " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "usergroup_nr";
                            o.tableName = "usergroups";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("usergroupright_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select usergroupright_nr,lastchange from usergrouprights " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "usergroupright_nr";
                            o.tableName = "usergrouprights";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("userusergroup_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = SqlHelper.database.rawQuery("select userusergroup_nr,lastchange from userusergroups " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncMarker o = new SyncMarker();
                            o.keyField = "userusergroup_nr";
                            o.tableName = "userusergroups";
                            o.guid = RestClient.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            localSystemChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        }

        localSystemChanges.size();

        // Clients use the window filter. With the filter empty the clause becomes " where
        // client_nr <> ..."; with a window it becomes the filter plus " and client_nr <> ...".
        localClients = new HashMap<>();
        if (uploadClients) {
            StringBuilder sbr = new StringBuilder(filter);
            if (filter.equals(""))
                sbr.append(" where ");
            else
                sbr.append(" and ");
            sbr.append(String.format("client_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            Cursor cursor = SqlHelper.database.rawQuery("select client_nr,lastchange from clients " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        Client o = new Client();
                        o.clientNr = cursor.getString(0);
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        // The key is the compressed GUID, while the Client keeps the number as
                        // read from the table.
                        localClients.put(RestClient.CompressGUID(o.clientNr), o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        // Count before the collision pass; CheckConnectionTask overwrites it with the trimmed size
        // at the end of the check.
        changedClients = localClients.size();

        localProjects = new HashMap<>();
        if (uploadProjects) {
            StringBuilder sbr = new StringBuilder(filter);
            if (filter.equals(""))
                sbr.append(" where ");
            else
                sbr.append(" and ");
            sbr.append(String.format("project_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            Cursor cursor = SqlHelper.database.rawQuery("select project_nr,lastchange from projects " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        Project o = new Project();
                        o.projectNr = cursor.getString(0);
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        localProjects.put(RestClient.CompressGUID(o.projectNr), o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        changedProjects = localProjects.size();

        // Tasks also carry their project_nr. A null lastchange is stored as 0 ms, so the collision
        // pass compares it as second 0.
        localTasks = new HashMap<>();
        if (uploadTasks) {
            StringBuilder sbr = new StringBuilder(filter);
            if (filter.equals(""))
                sbr.append(" where ");
            else
                sbr.append(" and ");
            sbr.append(String.format("todo_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            Cursor cursor = SqlHelper.database.rawQuery("select todo_nr,project_nr,lastchange from todo " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        TodoTask o = new TodoTask();
                        o.todoNr = cursor.getString(0);
                        o.projectNr = cursor.getString(1);
                        // The null test looks the column up by name, which is the third selected
                        // column, the same index that getLong(2) reads.
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("lastchange"))) {
                            o.lastChange.setTimeInMillis(cursor.getLong(2));
                        } else {
                            o.lastChange.setTimeInMillis(0);
                        }
                        localTasks.put(RestClient.CompressGUID(o.todoNr), o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        changedTasks = localTasks.size();

        // Time entries keep project_nr for the upload step, which queues that project for server
        // recalculation after a successful post.
        localTimes = new HashMap<>();
        if (uploadTimes) {
            StringBuilder sbr = new StringBuilder(filter);
            if (filter.equals(""))
                sbr.append(" where ");
            else
                sbr.append(" and ");
            // only finished time entries
            sbr.append("tilltime is not null");
            Cursor cursor = SqlHelper.database.rawQuery("select times_nr,project_nr,lastchange from times " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        TimeEntry o = new TimeEntry();
                        o.timesNr = cursor.getString(0);
                        o.projectNr = cursor.getString(1);
                        o.lastChange.setTimeInMillis(cursor.getLong(2));
                        localTimes.put(RestClient.CompressGUID(o.timesNr), o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        changedTimestamps = localTimes.size();

        // PDF-Berichte
        localReports = new HashMap<>();
        if (uploadPdfReports) {
            // PDF reports are read only when photo upload or signatures are enabled. Otherwise the
            // map stays empty and changedReports is 0.
            if (MyApplication.isPhotoUploadAllowed || MyApplication.isSignatureModuleEnabled) {
                // Every stored report qualifies, newest first, with no lastSync filter. SyncTask
                // deletes a report row after a successful upload, or when its file or its link is
                // missing.
                String sql = "select pdfreport_nr,date_created from pdfreports ";

                sql = sql + " order by date_created desc";
                Cursor cursor = SqlHelper.database.rawQuery(sql, new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            PdfReport o = new PdfReport();
                            o.reportNr = RestClient.CompressGUID(cursor.getString(0));
                            o.dateCreated.setTimeInMillis(cursor.getLong(1));
                            localReports.put(RestClient.CompressGUID(o.reportNr), o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        }
        changedReports = localReports.size();

        sendTotal = changedClients + changedProjects + changedTasks + changedTimestamps + changedReports;
    }

    /**
     * Refreshes visibility, labels and button states from the switches, the checkboxes and the
     * current totals. It reads receiveTotal and sendTotal, so callers set those first through
     * displayChanges. Each call runs two queries on the system table on the UI thread, one for the
     * no-sync-ID panel and one for the sync button.
     */
    public void displaystatus(){
        //Show button  "Keine Server-Verbindung" ?
        noWebserverPanel.setVisibility(RestClient.host.equals("")?View.VISIBLE:View.GONE);
        //show button "Keine SyncID" ?
        noSyncIdPanel.setVisibility(RestClient.host.equals("")||
                !SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null", "").equals("") ? View.GONE : View.VISIBLE);
        //show Sync Date
        TableRow trSyncDate = findViewById(R.id.trSyncDate);
        // The sync date row is hidden while lastSync is 0, which is what range position 6 (full
        // range) sets.
        trSyncDate.setVisibility(lastSync.getTimeInMillis() != 0 ? View.VISIBLE : View.GONE);

        syncDateField.setEnabled(false);
        //Show last synchronization date in a text box
        if (lastSync.getTimeInMillis() > 0) {
            // The text starts with the short weekday. Day-based positions (above 1) show the date
            // only, while positions 0 and 1 add the time and a whole-hour UTC offset. Each shown
            // value goes through XTFuncs.XTDateTimeLocalToUTC first.
            String isoDate= XTFuncs.XTGetWeekDayShort(lastSync)+ " ";
            if (intervalSpinner.getSelectedItemPosition()>1) {
                isoDate=isoDate+ XTFuncs.shortDateFormat.format(XTFuncs.XTDateTimeLocalToUTC(lastSync).getTime());
            } else {
                isoDate=isoDate+XTFuncs.mediumDateFormat.format(XTFuncs.XTDateTimeLocalToUTC(lastSync).getTime())+ " "
                        + XTFuncs.hourMinuteFormat.format(XTFuncs.XTDateTimeLocalToUTC(lastSync).getTime());
                TimeZone timeZone  = TimeZone.getDefault();
                // The offset is truncated to whole hours. Traced: 19800000 ms gives
                // 19800000/1000/60/60 = 5, printed as "(UTC+5)". -12600000 gives -3, printed as
                // "(UTC-3)", because %d carries the minus and the sign string is empty for
                // negatives. 0 gives "(UTC+0)".
                int timeZoneOffset=timeZone.getOffset(lastSync.getTimeInMillis())/1000/60/60;
                isoDate=isoDate + String.format(Locale.US," (UTC%s%d)", timeZoneOffset>=0?"+":"",timeZoneOffset);
            }
            syncDateField.setText(isoDate);
        } else {
            syncDateField.setText("");
        }

        String labelSend = "";
        String labelRec = "";

//        Text "receive from server..."
        if (downloadClients) {labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtClients)); }
        if (downloadProjects) {labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtProjects)); }
        if (downloadTasks){labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtTasks));}
        if (downloadTimes) {labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtTimestamps));}
        if (downloadMasterData) {labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtSystem));}

        String tempText = !labelRec.equals("")? (getString(R.string.txtOnly)+"<br>"+labelRec) : labelRec;
        receiveLabel.setText(Html.fromHtml(tempText));

//        Text "Send to server"
        if (uploadClients){labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtClients)); }
        if (uploadProjects) {labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtProjects)); }
        if (uploadTasks) {labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtTasks));}
        if (uploadTimes) {labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtTimestamps));}
        if (uploadPdfReports && (MyApplication.isPhotoUploadAllowed || MyApplication.isSignatureModuleEnabled)) {labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtPDFReports)); }
        tempText=   !labelSend.equals("")? (getString(R.string.txtOnly)+"<br>"+labelSend) : labelSend;
        sendLabel.setText(Html.fromHtml(tempText));

//show or hide labels
        sendLabel.setVisibility(uploadClients&&uploadProjects&&uploadTasks&&uploadTimes&&(uploadPdfReports||(!MyApplication.isPhotoUploadAllowed && !MyApplication.isSignatureModuleEnabled)) ?View.GONE:View.VISIBLE);
        // The receive list is hidden when all four record types are on; downloadMasterData does
        // not take part in that test. The send list above uses the same rule and counts PDF
        // reports as on whenever both report modules are off.
        receiveLabel.setVisibility((downloadClients&&downloadProjects&&downloadTasks&&downloadTimes )?View.GONE:View.VISIBLE);
        // Client-side counts show only for switched-on types with the send box checked. INVISIBLE,
        // unlike GONE, keeps the view's space, so the table columns do not shift.
        clientsClientCountView.setVisibility(uploadClients&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        projectsClientCountView.setVisibility(uploadProjects&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        tasksClientCountView.setVisibility(uploadTasks&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        timesClientCountView.setVisibility(uploadTimes&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        systemClientCountView.setVisibility(uploadMasterData&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        reportsClientCountView.setVisibility(uploadPdfReports&& sendCheckBox.isChecked()&&(MyApplication.isPhotoUploadAllowed||MyApplication.isSignatureModuleEnabled)?View.VISIBLE:View.INVISIBLE);
        clientsServerCountView.setVisibility(downloadClients&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        projectsServerCountView.setVisibility(downloadProjects&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        tasksServerCountView.setVisibility(downloadTasks&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        timesServerCountView.setVisibility(downloadTimes&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        systemServerCountView.setVisibility(downloadMasterData&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);

        //Hide rows that are neither sent nor received
        clientsChangesRow.setVisibility(!uploadClients &&!downloadClients?View.GONE:View.VISIBLE);
        projectsChangesRow.setVisibility(!uploadProjects &&!downloadProjects?View.GONE:View.VISIBLE);
        tasksChangesRow.setVisibility(!uploadTasks &&!downloadTasks?View.GONE:View.VISIBLE);
        timesChangesRow.setVisibility(!uploadTimes &&!downloadTimes?View.GONE:View.VISIBLE);
        // The report row appears only when reports are uploaded and photo upload or the signature
        // module is on, which matches the rule calcChangesClient uses to collect reports.
        reportsChangesRow.setVisibility((uploadPdfReports && (MyApplication.isPhotoUploadAllowed || MyApplication.isSignatureModuleEnabled)) ?View.VISIBLE:View.GONE);

        //Display change counters under receive and send
        footerClientCountView.setVisibility((!uploadClients &&!uploadProjects &&!uploadTasks &&!uploadTimes&&!uploadPdfReports)|| !sendCheckBox.isChecked()?View.INVISIBLE:View.VISIBLE);
        // The server footer shows when any download type, master data included, is on and receive
        // is checked.
        footerServerCountView.setVisibility((downloadClients ||downloadProjects||downloadTasks||downloadTimes||downloadMasterData) && receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        //hide receive box
        receivePanel.setVisibility((!downloadClients &&!downloadProjects&&!downloadTasks&&!downloadTimes&&!downloadMasterData)?View.GONE:View.VISIBLE);
        //hide send box
        sendPanel.setVisibility(uploadClients|| uploadProjects|| uploadTasks|| uploadTimes|| uploadPdfReports?View.VISIBLE:View.GONE);

        //Synchronize button
        boolean synchronizeEnabled = (receiveCheckBox.isChecked() && receivePanel.getVisibility() == View.VISIBLE && receiveTotal>0)
                || (sendCheckBox.isChecked() && sendPanel.getVisibility() == View.VISIBLE && sendTotal>0);
//not allowed if syncclient_nr is not set
        if (synchronizeEnabled && SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null ", "").equals("")){
            synchronizeEnabled = false;
        }
        // The button needs pending changes in a visible, checked direction. Traced: receive
        // checked with receiveTotal 3 enables it; receive unchecked, send checked and sendTotal 0
        // leaves it off. The panel visibility read here is set earlier in this method, so that
        // order must stay. A missing sync client number disables it in any case.
        syncButton.setEnabled(synchronizeEnabled);
        syncButton.setTextColor(synchronizeEnabled? getResources().getColor(R.color.white) : getResources().getColor(R.color.lightgray));

        //Check connection button
        checkConnectionButton.setEnabled(!RestClient.host.equals(""));
        // The check button only needs a configured host; its text colour follows its enabled
        // state.
        checkConnectionButton.setTextColor(checkConnectionButton.isEnabled()? getResources().getColor(R.color.white) : getResources().getColor(R.color.lightgray));
    }


    /**
     * Routes the sync tap. Without a host it opens the connection settings, and without a stored
     * sync client number it opens the activation dialog; otherwise it starts SyncTask right away.
     * SyncTask works from the maps of the last check: before any check they are null and its loops
     * are skipped.
     */
    public void onClickSynchronize(View view) {
        if (RestClient.host.equals("")) {
            startActivity(new Intent(this, PreferencesEditSyncConnection.class));
        } else {
            if (SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null ", "").equals("")) {
                showDialog(DIALOG_STARTSYNC);
            } else {
                syncrecordswithprogress();
            }
        }
    }

    /**
     * Reloads the per-type switches. onResume calls it so changes made in the sync settings screen
     * apply, and CheckConnectionTask calls it again after reading server info.
     */
    private void loadSyncSettings() {

        uploadClients = (prefs.getBoolean("sync_send_clients", true) && XTFuncs.XTSyncCanSendClients());
        uploadProjects = (prefs.getBoolean("sync_send_projects", true) && XTFuncs.XTSyncCanSendProjects());
        uploadTasks = (prefs.getBoolean("sync_send_todos", true) && XTFuncs.XTSyncCanSendTodos());
        uploadTimes = (prefs.getBoolean("sync_send_timestamps", true) && XTFuncs.XTSyncCanSendTimes());
        uploadPdfReports = prefs.getBoolean("sync_send_pdfreports", true);

        downloadClients = prefs.getBoolean("sync_get_clients", true);
        downloadProjects = prefs.getBoolean("sync_get_projects", true);
        downloadTasks = prefs.getBoolean("sync_get_todos", true);
        downloadTimes = prefs.getBoolean("sync_get_timestamps", true);
        downloadMasterData = prefs.getBoolean("sync_get_system", true);
    }

    /**
     * Sets lastSync from a range spinner position, starting from the current time in lastSync's
     * time zone; positions above 1 first pass through XTDateClearTime. Mapping: 0 copies
     * endCalendar, the last successful sync; 1 goes back 60 minutes; 2 has no case and keeps the
     * cleared current day; 3, 4 and 5 go back 1, 7 and 30 days; 6 sets 0, the full range. Any
     * other position keeps the value after the clearing step.
     */
    public void CalcSyncDate(int selectedItemPosition) {
        lastSync = new GregorianCalendar(lastSync.getTimeZone());
        
        if (selectedItemPosition>1){
            // The cast holds because the line above has just made lastSync a GregorianCalendar.
            lastSync = XTFuncs.XTDateClearTime((GregorianCalendar)lastSync);
        }
        switch (selectedItemPosition) {
            case 0:
                lastSync.setTimeInMillis(endCalendar.getTimeInMillis());
                break;
            case 1:
                lastSync.add(Calendar.MINUTE, -60);
                break;
            case 3:
                lastSync.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 4:
                lastSync.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 5:
                lastSync.add(Calendar.DAY_OF_YEAR, -30);
                break;
            case 6:
                lastSync.setTimeInMillis(0);
                break;
        }  //Selection of combo box
    }


    /**
     * Starts CheckConnectionTask only when a host is configured. It runs on the thread-pool
     * executor instead of AsyncTask's serial default executor, so it does not wait behind another
     * task.
     */
    public void checkconnectionwithprogress() {
        if (!RestClient.host.equals("")) {
            CheckConnectionTask checkConnectionTask = new CheckConnectionTask(this);
            checkConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Zeroes every counter and both totals. CheckConnectionTask's onPreExecute and the cancel
     * handlers call it, so stale numbers are not shown while a new check runs or after one is
     * dropped.
     */
    public void clearChangecount() {
        changedClients = 0;
        changedProjects = 0;
        changedTasks = 0;
        changedTimestamps = 0;
        changedReports = 0;

        clientCount = 0;
        projectCount = 0;
        taskCount = 0;
        timestampCount = 0;
        systemCount = 0;

        sendTotal = 0;
        receiveTotal = 0;
    }


    /**
     * Recomputes receiveTotal and sendTotal from the counters, counting only switched-on types,
     * then writes every count into its view and calls displaystatus, which needs those totals for
     * the sync button. Traced: clientCount 2, projectCount 5 and systemCount 1 with project
     * download off give receiveTotal 3. The client-side system cell stays blank because local
     * master data is never uploaded.
     */
    public void displayChanges() {

        receiveTotal = 0; //get value of counters with only those connected to a checkbox
        if (downloadClients) {receiveTotal +=  clientCount;}
        if (downloadProjects) {receiveTotal += projectCount;}
        if (downloadTasks) {receiveTotal += taskCount;}
        if (downloadTimes) {receiveTotal += timestampCount;}
        if (downloadMasterData) {receiveTotal +=  systemCount;}

        sendTotal = 0;
        if (uploadClients) {sendTotal +=changedClients;}
        if (uploadProjects) {sendTotal +=changedProjects;}
        if (uploadTasks) {sendTotal +=changedTasks;}
        if (uploadTimes) {sendTotal +=changedTimestamps;}
        if (uploadPdfReports) {sendTotal +=changedReports;}

        clientsClientCountView.setText(String.format(Locale.getDefault(),"%d ", changedClients));
        projectsClientCountView.setText(String.format(Locale.getDefault(),"%d ", changedProjects));
        tasksClientCountView.setText(String.format(Locale.getDefault(),"%d ", changedTasks));
        timesClientCountView.setText(String.format(Locale.getDefault(),"%d ", changedTimestamps));
        reportsClientCountView.setText(String.format(Locale.getDefault(),"%d ", changedReports));
        systemClientCountView.setText( " " );

        clientsServerCountView.setText(String.format(Locale.getDefault(),"%d ", clientCount));
        projectsServerCountView.setText(String.format(Locale.getDefault(),"%d ", projectCount));
        tasksServerCountView.setText(String.format(Locale.getDefault(),"%d ", taskCount));
        timesServerCountView.setText(String.format(Locale.getDefault(),"%d ", timestampCount));
        systemServerCountView.setText( String.format(Locale.getDefault(),"%d ", systemCount));

        footerClientCountView.setText(String.format(Locale.getDefault(),"%d ", sendTotal));
        footerServerCountView.setText(String.format(Locale.getDefault(),"%d ", receiveTotal));
        displaystatus();
    }

    /**
     * Looks up every view used by the status methods and attaches click listeners to the two hint
     * panels. onCreate and onResume both call it, and each call creates new listener objects for
     * the same panels.
     */
    public void getDialogControls() {
        syncDateField = findViewById(R.id.edSyncDate);
        intervalSpinner = findViewById(R.id.spSyncrange);
        sendCheckBox = findViewById(R.id.chkbxSend);
        receiveCheckBox = findViewById(R.id.chkbxReceive);

        clientsClientCountView = findViewById(R.id.tvChangesClientsClient);
        projectsClientCountView = findViewById(R.id.tvChangesProjectsClient);
        tasksClientCountView = findViewById(R.id.tvChangesTodosClient);
        timesClientCountView = findViewById(R.id.tvChangesTimesClient);

        clientsServerCountView = findViewById(R.id.tvChangesClientsServer);
        projectsServerCountView = findViewById(R.id.tvChangesProjectsServer);
        tasksServerCountView = findViewById(R.id.tvChangesTodosServer);
        timesServerCountView = findViewById(R.id.tvChangesTimesServer);
        systemClientCountView = findViewById(R.id.tvChangesSystemClient);
        systemServerCountView = findViewById(R.id.tvChangesSystemServer);
        reportsClientCountView=findViewById(R.id.tvChangesPDFReportsClient);

        footerClientCountView = findViewById(R.id.tvChangesFooterClient);
        footerServerCountView = findViewById(R.id.tvChangesFooterServer);


        //HideRows
        clientsChangesRow=findViewById(R.id.trChangesClients);
        projectsChangesRow=findViewById(R.id.trChangesProjects);
        tasksChangesRow=findViewById(R.id.trChangesTodos);
        timesChangesRow=findViewById(R.id.trChangesTimes);
        reportsChangesRow=findViewById(R.id.trChangesPDFReports);

        //Hide panels
        sendPanel = findViewById(R.id.paSend);
        receivePanel = findViewById(R.id.paReceive);

        //show text which records are selected for sending and receiving
        sendLabel=findViewById(R.id.tvSend);
        receiveLabel=findViewById(R.id.tvReceive);

        noWebserverPanel=findViewById(R.id.paNoWebserver);
        noWebserverPanel.setOnClickListener(new ConnectionSettingsListener());
        noWebserverPanel.setFocusable(true);

        noSyncIdPanel=findViewById(R.id.paNoSyncID);
        noSyncIdPanel.setOnClickListener(new OpenDialogListener());
        noSyncIdPanel.setFocusable(true);

        syncButton=findViewById(R.id.btnSync);
        checkConnectionButton=findViewById(R.id.btnCheckConnection);
    }

    public void onClickCancel(View view) {finish();}
    /**
     * Recomputes lastSync from the current spinner position before checking, so the window is
     * measured from the present time and not from when the position was chosen.
     */
    public void onClickCheckConnection(View view) {
        CalcSyncDate(intervalSpinner.getSelectedItemPosition());
        checkconnectionwithprogress();
    }
    public void onClickDisplaystatus(View view) {
        displaystatus();
    }

    /**
     * Builds the screen in an order that later steps rely on. Views are bound before the spinner
     * listener is attached, RestClient settings are read before the listener tests
     * RestClient.host, and the listener is attached before setSelection, so the restored range
     * reaches CalcSyncDate through onItemSelected. A configured host without a sync client number
     * opens the activation dialog at once.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.synchronize);
        MyApplication.manageActionbar(this);
        PowerManager powerManager = (PowerManager) Objects.requireNonNull(this.getSystemService(Context.POWER_SERVICE));
        // A SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while a task holds it; the tag only
        // labels the lock.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "xtdroid:DoNotDimScreen");

        prefs = PreferencesEdit.getXTPreferences(this);
        // endCalendar is static. Loading it here gives range position 0 the last successful sync
        // time, which is 0 before any sync.
        endCalendar.setTimeInMillis(prefs.getLong("sync_lastsyncdate", 0));

        getDialogControls();

        RestClient.readSettings(this);
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selectedItemPosition, long id) {
                // Each selection recalculates lastSync and stores the position. With "autoconnect"
                // on (default true), it also starts a check when both a host and a sync client
                // number exist. displaystatus follows in either case, still using the counts of
                // the previous check.
                CalcSyncDate(selectedItemPosition);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("sync_syncrange", intervalSpinner.getSelectedItemPosition());
                editor.apply();

                if (prefs.getBoolean("autoconnect", true)) {
                    if  (!RestClient.host.equals("") && !SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null", "").equals("")) {
                        checkconnectionwithprogress();
                    }
                }

                displaystatus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Default 6 is the full range; the saved position comes from onStop and the spinner
        // listener.
        intervalSpinner.setSelection(prefs.getInt("sync_syncrange", 6));
        // Both checkbox states come from the preferences that onStop writes.
        sendCheckBox.setChecked(prefs.getBoolean("sync_send_data", true));
        receiveCheckBox.setChecked(prefs.getBoolean("sync_receive_data", true));
        recalcProjectsOnServer = prefs.getBoolean("sync_recalc_projects_on_server", true);
        recalcTasksOnServer = prefs.getBoolean("sync_recalc_tasks_on_server", true);


        //Re-check the connection when the receive checkbox is clicked

        receiveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receive toggles go through a simulated tap on the check button, so the counts
                // are fetched again for the new checkbox state.
                findViewById(R.id.btnCheckConnection).performClick();

            }

        });

        // The first time this screen opens, FormWelcome starts once with mode 2; the flag is
        // cleared in the same step, so the welcome screen does not return.
        if (prefs.getBoolean("firststartSync", true)) {
            Intent intent = new Intent(FormSynchronize.this, FormWelcome.class);
            intent.putExtra("mode", 2);
            FormSynchronize.this.startActivity(intent);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firststartSync", false);
            editor.apply();
        }

        //Ask for a sync ID if a server is configured but no sync ID is set

        if (!RestClient.host.equals("") && SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null", "").equals("")) {
               showDialog(DIALOG_STARTSYNC);
        }
        displaystatus();
    }

	/**
	 * Builds the managed dialogs on their first showDialog. The handlers call removeDialog, which
	 * drops the cached instance, so the next showDialog runs this method again with fresh initial
	 * text. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		LayoutInflater factory;
		EditText txtEntry;
		AlertDialog.Builder builder;

		switch (id) {

		case DIALOG_STARTSYNC: {

			// Prefills the stored sync client number or, when there is none, the last entry saved
			// under "activation_syncclient_nr". The format call with "" leaves the query text
			// unchanged.
			String clientnr =SqlHelper.OpenSqlGetFieldValue(
					String.format("select syncclient_nr from system where system_nr is not null %s","") , "");
			if (clientnr.equals("")) {clientnr = prefs.getString("activation_syncclient_nr", "");}

			// Text entry for the sync client number
			factory = LayoutInflater.from(FormSynchronize.this);
			final View textEntryView = factory.inflate(
			R.layout.dialog_text_entry, null);

			txtEntry =  textEntryView.findViewById(R.id.text_edit);
			txtEntry.setSingleLine(true);

			// The capitalising flag and the toUpperCase in the OK handler both push the entry to
			// upper case, so keyboards that ignore the flag still give the same text.
			txtEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			txtEntry.setText(clientnr);
			txtEntry.selectAll();

			builder = new AlertDialog.Builder(FormSynchronize.this)
			.setTitle(getString(R.string.txtSyncID))
			.setView(textEntryView)
			.setNegativeButton(getString(R.string.txtCancel),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					// Cancel discards the dialog, so a later showDialog rebuilds it with fresh
					// text.
					removeDialog(DIALOG_STARTSYNC);
				}
			})
			.setPositiveButton(getString(R.string.txtActivate),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					// Handle the OK button here
					String clientid = ((EditText) textEntryView
							.findViewById(R.id.text_edit))
							.getText()
							.toString()
							.toUpperCase();
					// The entry is saved before activation runs, so after a failure the next
					// dialog is prefilled with it.
					SharedPreferences.Editor prefeditor = prefs.edit();
					prefeditor.putString("activation_syncclient_nr", clientid);
					prefeditor.apply();

                    // ActivationTask receives the entry as its only parameter and reads it as
                    // mapswitch[0].
                    ActivationTask activationTask = new ActivationTask(FormSynchronize.this);
                    activationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{clientid});
					removeDialog(DIALOG_STARTSYNC);
				}
			});

			dialog = builder.create();
			return dialog;
		}

		// A yes/no list with "no" (index 1) preselected. A "yes" tap opens a second confirmation,
		// and the list dialog is removed after any tap. Only the confirmation's OK deletes data.
		case DIALOG_EMPTYDB:
			/* Single choice from a list */
			builder = new AlertDialog.Builder(FormSynchronize.this)
			.setTitle(getString(R.string.txtTitleEmptyDB))
			.setCancelable(true)
			.setSingleChoiceItems(R.array.select_dialog_yesno,
					1,
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int which) {

					/* User clicked Yes */
					if (which == 0) {
						new AlertDialog.Builder(FormSynchronize.this)
						.setTitle(
								getString(R.string.txtTitleWarning))
								.setMessage(
										getString(R.string.txtSyncReallyDeleteDB))
										.setPositiveButton(
												getString(R.string.txtOk),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														//Do actual deletion!!
														DatabaseAccess.deleteAll(SqlHelper.database);
														XTFuncs.XTShowToast(
																FormSynchronize.this,
																getString(R.string.txtSyncDeleteDBComplete));
														//Reset client counts accordingly
														changedClients = 0;
														changedProjects = 0;
														changedTasks = 0;
														changedTimestamps = 0;
														changedReports = 0;
														displayChanges();
														// After deletion the screen is set up for a full
														// download: receive checked and range 6. If 6 is
														// already selected, setSelection brings no new
														// selection event, so the check button is clicked
														// directly instead.
														receiveCheckBox.setChecked(true);
														if (intervalSpinner.getSelectedItemPosition() == 6) {
															checkConnectionButton.performClick();
														} else {
															intervalSpinner.setSelection(6);
														}
													}
												})
												.setNegativeButton(
														getString(R.string.txtCancel),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																// Noop.
															}
														}).show();
					}

					removeDialog(DIALOG_EMPTYDB);
				}
			});

			dialog = builder.create();
			return dialog;

		// Stores the entered URL under "sync_webserver_url" and redraws; the field starts empty,
		// not with the saved value.
		case DIALOG_WEBSERVER_URL: {
			// Text entry for the webserver URL
			factory = LayoutInflater.from(FormSynchronize.this);
			final View textEntryView = factory.inflate(
			R.layout.dialog_text_entry, null);

			txtEntry =  textEntryView
					.findViewById(R.id.text_edit);
			txtEntry.setSingleLine(true);
			txtEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			txtEntry.setText("");
			txtEntry.selectAll();

			builder = new AlertDialog.Builder(FormSynchronize.this)
			.setTitle(getString(R.string.txtWebserverURL))
			.setView(textEntryView)
			.setNegativeButton(getString(R.string.txtCancel),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					removeDialog(DIALOG_WEBSERVER_URL);
				}
			})
			.setPositiveButton(getString(R.string.txtOk),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					// Handle the OK button here
					String url = ((EditText) textEntryView
							.findViewById(R.id.text_edit))
							.getText()
							.toString();
					SharedPreferences.Editor prefeditor = prefs.edit();
					prefeditor.putString("sync_webserver_url", url);
					prefeditor.apply();
					displaystatus();
					removeDialog(DIALOG_WEBSERVER_URL);
				}
			});
			dialog = builder.create();
			return dialog;
		}

		default:
			break;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.synchronize_menu, menu);

		return true;
	}

    /**
     * Before the menu opens, XTFuncs.ShowIconsInMenu runs on it, followed by the platform default
     * handling.
     */
    @Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		XTFuncs.ShowIconsInMenu(featureId, menu);
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Menu actions: home closes the screen, activate opens the sync ID dialog, settings opens the
	 * sync preferences, emptydb opens the delete dialog, and start behaves like the sync button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.opt_synchronize_activate_account:
			XTFuncs.XTVibrateOnClick();
			showDialog(DIALOG_STARTSYNC);
			return true;
		case R.id.opt_synchronize_settings:
			Intent prefIntent = new Intent(this,
					PreferencesEditSync.class);
			startActivity(prefIntent);
			return true;
		case R.id.opt_synchronize_emptydb:
			XTFuncs.XTVibrateOnClick();
			showDialog(DIALOG_EMPTYDB);
			return true;
		case R.id.opt_synchronize_start:
			//Test if activated, else start dialog
			String clientid = SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null ","");
			// Unlike onClickSynchronize, the start item does not check for a configured host
			// first.
			if (clientid.equals("")) {
				showDialog(DIALOG_STARTSYNC);
			} else {
				syncrecordswithprogress();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// The wake lock is released when the screen leaves the foreground. Tasks test isHeld
		// before releasing, so their later release does not run a second time.
		if (this.wakeLock.isHeld()) this.wakeLock.release();
	}

	/**
	 * Restores what onSaveInstanceState wrote; the range default here is 0, while onCreate's
	 * preference default is 6.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		lastSync.setTimeInMillis(icicle.getLong("sync_syncdate"));
		intervalSpinner.setSelection(icicle.getInt("sync_syncrange", 0));
		sendCheckBox.setChecked(icicle.getBoolean("sync_send_data"));
		receiveCheckBox.setChecked(icicle.getBoolean("sync_receive_data"));
		super.onRestoreInstanceState(icicle);
	}

	/**
	 * Rebinds views and reloads the switches and RestClient settings each time the screen returns,
	 * since the settings screens opened from here can change them. It then redraws with the counts
	 * of the last check.
	 */
	@Override
	public void onResume() {
		super.onResume();
		XTFuncs.setActivityOrientationSubforms(this);
		getDialogControls();
		loadSyncSettings();
		RestClient.readSettings(this);
		displayChanges();
		displaystatus();
	}

	/**
	 * Saves the window start, the range position and both checkboxes for onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("sync_syncdate", lastSync.getTimeInMillis());
		outState.putInt("sync_syncrange", intervalSpinner.getSelectedItemPosition());
		outState.putBoolean("sync_send_data", sendCheckBox.isChecked());
		outState.putBoolean("sync_receive_data", receiveCheckBox.isChecked());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Persists the range and checkbox states to the preferences that onCreate reads back, then
	 * calls MyApplication.systemSettings.read() and redraws.
	 */
	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences.Editor prefeditor = prefs.edit();
		prefeditor.putInt("sync_syncrange", intervalSpinner.getSelectedItemPosition());
		prefeditor.putBoolean("sync_send_data", sendCheckBox.isChecked());
		prefeditor.putBoolean("sync_receive_data", receiveCheckBox.isChecked());
		prefeditor.apply();
		MyApplication.systemSettings.read();
		displaystatus();
	}

	/**
	 * Opens the connection settings from the no-webserver panel, using the clicked view's context.
	 */
	public class ConnectionSettingsListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			Intent intent = new Intent(v.getContext(),
					PreferencesEditSyncConnection.class);
			v.getContext().startActivity(intent);
		}
	}

	/**
	 * Opens the sync ID dialog from the no-sync-ID panel.
	 */
	public class OpenDialogListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			showDialog(DIALOG_STARTSYNC);
		}
	}

	/**
	 * Receive data from and send data to the webserver.
	 */
	public void syncrecordswithprogress() {
        // Runs on the thread-pool executor; the empty Void array fills the raw task's varargs
        // parameter.
        SyncTask syncTask = new SyncTask(this);
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Raw AsyncTask: doInBackground returns a Boolean, and every publishProgress passes an Integer
	 * array of phase code, position, maximum and, optionally, index and size within the current
	 * type. onProgressUpdate maps the phase code to a message and applies only the fields present,
	 * so a two-element update moves the bar without changing its maximum.
	 */
	class SyncTask extends AsyncTask {
		/**
		 * Summary counters for onPostExecute. processedCount here hides the activity field of the
		 * same name and gives the bar position in each phase.
		 */
		ProgressDialog progressDialog=null;
		Integer sentCount=0;
		Integer deletedClientsCount=0;
		Integer receivedCount=0;
		Integer skippedCount=0;
		Integer skippedUploadCount=0;
		Integer cancelledProjectCount=0;
        Integer processedCount;
        Context context;

		public SyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The sync button stays disabled until onPostExecute enables it again.
			syncButton.setEnabled(false);

			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog
					.setTitle(getString(R.string.txtSyncSyncInProgress));
			progressDialog.setMessage(RestClient.host);
			// The maximum starts at 0; the first progress update of each phase sets it to
			// receiveTotal or sendTotal.
			progressDialog.setMax(0);
			// Back and the Cancel button both cancel the task, while a tap outside the dialog does
			// nothing.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.txtCancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// cancel(true) sets the task's cancelled flag and interrupts it. Each
							// loop in doInBackground tests isCancelled, so work stops between
							// records rather than inside one.
							cancel(true);
							displayChanges();
							XTFuncs.XTShowToast(context,
									getString(R.string.txtSyncAborted),
									XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);

						}

					});

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							displayChanges();
							XTFuncs.XTShowToast(context,
									getString(R.string.txtSyncAborted),
									XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);

						}
					});
			// Any dismissal, including the one in onPostExecute, redraws the counts.
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

							displayChanges();

						}
					});

			progressDialog.show();

			// remember the checkbox states for the background work
			clientChangesPending = receiveCheckBox.isChecked();
			uploadEnabled = sendCheckBox.isChecked();

			// The wake lock is only released in onPostExecute, and only if it
			// is still held, so the device stays awake until that step runs.
			wakeLock.acquire();
		}

        /**
         * Runs the sync on a worker thread. Outer checks come first: online, server info, active
         * sync client, clock skew, and no open server run in the last 30 minutes; each failing
         * check sets a statusMessage. Past them come the download phase, the upload phase inside a
         * server syncruns row, local client pruning and storing the new last-sync date. Any
         * exception ends with succeeded false and its message.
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
                // Start time of this run; it becomes the syncruns TimeStart and, on success, the
                // stored last-sync date.
                Calendar currentCalendar = new GregorianCalendar();
                currentCalendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                // Timestamp given to user-project rows posted during upload: lastSync when set,
                // otherwise one minute before now. Traced: lastSync 0 and now at 100000 ms give
                // 40000 ms.
                Calendar vatCalendar = new GregorianCalendar();
                if (lastSync.getTimeInMillis() != 0) {
                    vatCalendar.setTimeInMillis(lastSync.getTimeInMillis());
                } else {
                    vatCalendar.setTimeInMillis(currentCalendar.getTimeInMillis() - 60000);
                }
                // UTC calendars. compareTime holds each queued server record's lastchange, while
                // earliestCalendar and latestCalendar track the range of uploaded lastchange
                // values for the syncruns row; both trackers start at 0, meaning none.
                Calendar compareTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                Calendar earliestCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                Calendar latestCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                earliestCalendar.setTimeInMillis(0L);
                latestCalendar.setTimeInMillis(0L);
                // Cleared so that an empty message at the end means a normal run, for which
                // onPostExecute builds the summary.
                statusMessage = "";
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String syncClientNr;
                receivedCount = 0;
                skippedCount = 0;
                processedCount = 0;
                String sql;

                // The queues are dropped when their download is off or no client changes are
                // pending. Each loop below checks for null, so a dropped queue skips that
                // download. cancelledProjects is never dropped here.
                if (!clientChangesPending || !downloadClients) {
                    serverClients = null;
                }
                if (!clientChangesPending || !downloadProjects) {
                    serverProjects = null;
                }
                if (!clientChangesPending || !downloadTasks) {
                    serverTasks = null;
                }
                if (!clientChangesPending || !downloadTimes) {
                    serverTimes = null;
                }
                if (!clientChangesPending || !downloadMasterData) {
                    serverSystemChanges = null;
                }
                // Without receive, the download total is zeroed, so that phase's progress maximum
                // is 0.
                if (!clientChangesPending) {
                    receiveTotal = 0;
                }
                if (FormSynchronize.isDeviceOnline(FormSynchronize.this)) {
                    // A three-element update sets the generic message, position 0 and maximum 0
                    // while the server is contacted.
                    publishProgress(new Integer[]{0, 0, 0});
                    JSONObject jsonSystem = RestClient.XTRESTGetObjectSystem();
                    if (jsonSystem != null && (serverInfo.readFromJSON(jsonSystem))) {
                        serverInfo.write(context);
                        syncClientNr = SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null ", "");
                        if (!syncClientNr.equals("")) {
                            JSONObject jsonSyncClient = RestClient.XTRESTGetObjectSyncClient(syncClientNr);
                            // The sync client must be readable and active; otherwise the run ends
                            // with the invalid-ID message carrying the stored number.
                            if ((jsonSyncClient != null) && (syncClientInfo.readFromJSON(jsonSyncClient) && syncClientInfo.isActive)) {
                                long serverTimeMillis = serverInfo.currentServerTime.getTimeInMillis();
                                // Clock skew test: a server time of 0 passes; otherwise it must
                                // lie within allowedTimeDifference ms of device UTC. Traced with
                                // allowedTimeDifference 300000 and server 1000000: device 1200000
                                // passes (1300000 ≥ 1200000 and 700000 ≤ 1200000), while device
                                // 1400000 fails because 1300000 < 1400000.
                                if ((serverTimeMillis == 0) || (((serverInfo.currentServerTime.getTimeInMillis() + RestClient.allowedTimeDifference) >= XTFuncs.XTUTCNowInMillis())
                                        && ((serverInfo.currentServerTime.getTimeInMillis() - RestClient.allowedTimeDifference) <= XTFuncs.XTUTCNowInMillis()))) {
                                    Calendar calCompareServerOn = new GregorianCalendar();
                                    calCompareServerOn.add(Calendar.MINUTE, -30);
                                    // Counts server runs started in the last 30 minutes that have
                                    // no TimeEnd. Any such run, from this or another client,
                                    // blocks the sync and leads to the already-running message
                                    // further down. A run left without TimeEnd stops blocking once
                                    // its start is more than 30 minutes old.
                                    sql = String.format("select count(*) as anzahl from syncruns where Timestart is not null and TimeStart >= %s and TimeEnd is null", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(calCompareServerOn)));
                                    int syncsOn = RestClient.XTDBRESTOpenSqlGetFieldValue(sql, "anzahl", 0);
                                    if (syncsOn == 0) {
                                        //---------------------------------------------
                                        //Download from the server
                                        //---------------------------------------------
                                        if (clientChangesPending && !isCancelled()) {
                                            // From here on receiveTotal is the progress maximum,
                                            // and processedCount + 1 is the position of each
                                            // record in every download loop.
                                            publishProgress(new Integer[]{0, 0, receiveTotal});
                                            // Master data markers: each record is fetched by
                                            // marker.tableName translated through
                                            // XTFuncs.XTRESTTranslateTablename. Every branch
                                            // follows one rule: a local copy is overwritten only
                                            // when its lastChange is before the server's,
                                            // otherwise it is kept and counted as skipped, and a
                                            // record missing locally is written from the JSON.
                                            // Traced: local 10000 ms and server 15000 ms give an
                                            // update; local 15000 ms and server 15000 ms give a
                                            // skip.
                                            if (downloadMasterData && (serverSystemChanges != null)) {
                                                Iterator iterator = serverSystemChanges.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry entry = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{40, processedCount + 1, receiveTotal, ++index, serverSystemChanges.size()});
                                                    SyncMarker marker = (SyncMarker) entry.getValue();
                                                    // compareTime takes the server marker's lastchange;
                                                    // each branch compares the local record's lastChange
                                                    // against it.
                                                    compareTime.setTimeInMillis(marker.lastChange.getTimeInMillis());
                                                    JSONObject jsonglobalObject = RestClient.GetRESTObject(XTFuncs.XTRESTTranslateTablename(marker.tableName), marker.guid);
                                                    // A record the server does not return is passed
                                                    // over, but it still advances processedCount.
                                                    if (jsonglobalObject != null) {
                                                        if (marker.tableName.equals("todocategory")) {
                                                            TodoCategory tc = new TodoCategory();
                                                            if (tc.read(marker.guid)) {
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
                                                            if (user.read(marker.guid)) {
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
                                                            if (userGroup.read(marker.guid)) {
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
                                                            if (userGroupRight.read(marker.guid)) {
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
                                                            if (userUserGroup.read(marker.guid)) {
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
                                                            if (ps.read(marker.guid)) {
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
                                                            if (ts.read(marker.guid)) {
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
                                                            if (activity.read(marker.guid)) {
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
                                                            if (priceGroup.read(marker.guid)) {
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
                                                            if (priceTable.read(marker.guid)) {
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
                                                            if (priceGroupRate.read(marker.guid)) {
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
                                                            if (userField.read(marker.guid)) {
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

                                                // After the master data loop, the fixed-GUID
                                                // category and activity rows are set active and
                                                // uncancelled, and fixed activity and price group
                                                // rows are inserted. When the row already exists the
                                                // insert throws and the exception is ignored.
                                                sql = "update todocategory set storniert = null,active = 1 where todocategory_nr = \"11111111-1111-1111-1111-111111111111\"";
                                                SqlHelper.database.execSQL(sql);

                                                sql = "update activities set storniert = null,active = 1 where activity_nr = \"11111111-1111-1111-1111-111111111111\"";
                                                SqlHelper.database.execSQL(sql);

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
                                                // The XTFuncs read methods for project states, task
                                                // states and user fields run after the writes, so
                                                // they see the downloaded rows.
                                                XTFuncs.XTProjectstatesRead();
                                                XTFuncs.XTTaskstatesRead();
                                                XTFuncs.XTUserfieldsRead();
                                            }
                                            // Clients follow the newer-wins rule. A client that is
                                            // written also takes its first uncancelled server
                                            // contact, ordered by contacttype and fetched
                                            // separately. After the loop the fixed-GUID client is
                                            // set active and uncancelled.
                                            if (downloadClients && (serverClients != null)) {
                                                Iterator iterator = serverClients.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry client = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{1, processedCount + 1, receiveTotal, ++index, serverClients.size()});
                                                    Client cl = (Client) client.getValue();
                                                    // compareTime must be taken before cl.read, because
                                                    // read works on the same object, and the test then
                                                    // sets cl.lastChange as read leaves it against the
                                                    // server value saved here.
                                                    compareTime.setTimeInMillis(cl.lastChange.getTimeInMillis());
                                                    JSONObject jsonObjectMaster = RestClient.GetRESTObject("client", cl.clientNr);
                                                    if (jsonObjectMaster != null) {
                                                        if (cl.read(cl.clientNr) && !cl.lastChange.before(compareTime)) {
                                                            skippedCount = skippedCount + 1;
                                                        } else if (cl.readFromJSON(jsonObjectMaster)) {
                                                            // The number is wrapped in braces before
                                                            // RestClient.XTRESTQuoteGUID, the form every
                                                            // server-side GUID filter in this class uses.
                                                            sql = String.format("select contact_nr from contacts where storniert is null and client_nr = %s order by contacttype", RestClient.XTRESTQuoteGUID("{" + cl.clientNr + "}"));
                                                            String contactNr = RestClient.XTDBRESTOpenSqlGetFieldValue(sql, "contact_nr", "");
                                                            if (!contactNr.equals("")) {
                                                                JSONObject jsonObjectContact = RestClient.GetRESTObject("contact", contactNr);
                                                                if (jsonObjectContact != null) {
                                                                    cl.readContactFromJSON(jsonObjectContact);
                                                                }
                                                            }
                                                            // Only a successful write counts as received; a
                                                            // failed JSON read or write counts as neither
                                                            // received nor skipped.
                                                            if (cl.write()) receivedCount += 1;
                                                        }
                                                    }
                                                    processedCount += 1;
                                                }
                                                sql = "update clients set storniert = null,active = 1 where client_nr = \"11111111-1111-1111-1111-111111111111\"";
                                                SqlHelper.database.execSQL(sql);
                                            }
                                            // Projects: a project cancelled locally is not
                                            // overwritten. Its cancellation is cleared, and it is
                                            // counted and queued for local total recalculation.
                                            // Otherwise newer-wins applies; when the entry's
                                            // dateStamp is set while its own canceled is 0, the
                                            // local project is marked cancelled with dateStamp's
                                            // time instead of being written.
                                            if (downloadProjects && (serverProjects != null)) {
                                                Iterator iterator = serverProjects.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry entry = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{10, processedCount + 1, receiveTotal, ++index, serverProjects.size()});
                                                    Project project = (Project) entry.getValue();
                                                    compareTime.setTimeInMillis(project.lastChange.getTimeInMillis());
                                                    JSONObject jsonObjectMaster = RestClient.GetRESTObject("project", project.projectNr);
                                                    if (jsonObjectMaster != null) {
                                                        sql = "select count(*) from projects where storniert is not null and project_nr = ?";
                                                        boolean storniert = DatabaseUtils.longForQuery(SqlHelper.database, sql, new String[]{project.projectNr}) > 0;
                                                        if (!storniert) {
                                                            if (project.read(project.projectNr) && !project.lastChange.before(compareTime)) {
                                                                skippedCount = skippedCount + 1;
                                                            } else if (project.readFromJSON(jsonObjectMaster)) {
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
                                                // The fixed-GUID project is uncancelled after every
                                                // project download.
                                                sql = "update projects set storniert = null where storniert is not null and project_nr = \"11111111-1111-1111-1111-111111111111\"";
                                                SqlHelper.database.execSQL(sql);
                                            }

                                            //---------------------------------------------
                                            //ToDo-Tasks verarbeiten
                                            //---------------------------------------------
                                            if (downloadTasks && (serverTasks != null)) {
                                                // Tasks use the plain newer-wins rule with no
                                                // follow-up work.
                                                Iterator iterator = serverTasks.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry todoTask = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{30, processedCount + 1, receiveTotal, ++index, serverTasks.size()});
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
                                            if (downloadTimes && (serverTimes != null)) {
                                                // Written time entries queue their project and their
                                                // task for local total recalculation, since those
                                                // totals may change with the new entry.
                                                Iterator iterator = serverTimes.entrySet().iterator();
                                                int index = 0;
                                                while (iterator.hasNext() && !isCancelled()) {
                                                    Map.Entry timeEntry = (Map.Entry) iterator.next();
                                                    publishProgress(new Integer[]{20, processedCount + 1, receiveTotal, ++index, serverTimes.size()});
                                                    TimeEntry te = (TimeEntry) timeEntry.getValue();
                                                    compareTime.setTimeInMillis(te.lastChange.getTimeInMillis());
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
                                            // Each cancelled user project cancels its local
                                            // project with the user project's cancellation time.
                                            // Each one adds to cancelledProjectCount and
                                            // processedCount, matching the share of systemCount
                                            // that CheckConnectionTask reserved for these entries.
                                            Iterator userProjectIterator = cancelledProjects.entrySet().iterator();
                                            while (userProjectIterator.hasNext() && !isCancelled()) {
                                                UserProject userProject = (UserProject) ((Map.Entry) userProjectIterator.next()).getValue();
                                                sql = "update projects set storniert = " + String.valueOf(userProject.canceled.getTimeInMillis()) + " where project_nr = ?";
                                                SqlHelper.database.execSQL(sql, new Object[]{userProject.projectNr});
                                                cancelledProjectCount += 1;
                                                processedCount += 1;
                                            }

                                            // Local totals are recalculated for projects touched
                                            // by the download. A three-element update sets the
                                            // bar's maximum to the set size, then two-element
                                            // updates move it from 1 upward. HashSet iteration
                                            // order is unspecified.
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
                                            // The same recalculation for tasks, under phase code
                                            // 32.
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
                                        // processedCount restarts, so upload progress counts from
                                        // 1 against sendTotal.
                                        processedCount = 0;
                                        // The upload phase runs whether or not download was on,
                                        // but only after the run has passed all the outer checks.
                                        if (uploadEnabled && !isCancelled()) {
                                            publishProgress(new Integer[]{0, 0, sendTotal});

                                            String apiVersion = "";
                                            try {
                                                apiVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                            } catch (PackageManager.NameNotFoundException e) {
                                                // version stays empty
                                            }

                                            earliestCalendar.setTimeInMillis(0);
                                            latestCalendar.setTimeInMillis(0);
                                            // A new syncruns row with TimeStart is inserted on the
                                            // server before any upload. The finally block below
                                            // always sets its TimeEnd, which ends this run's
                                            // blocking effect on other syncs. If the process dies
                                            // before that, the 30-minute window of the
                                            // running-sync test ends it instead.
                                            String sSyncRunNr = XTFuncs.GUIDString();
                                            sql = String.format("insert into syncruns (SyncRun_Nr,SyncClient_Nr,TimeStart,AppName,AppVersion) values('%s','%s',%s,'%s','%s')", RestClient.UncompressGUID(sSyncRunNr), RestClient.UncompressGUID(syncClientNr), RestClient.XTRESTDatetimeUTC(currentCalendar), "xtdroid", apiVersion);
                                            RestClient.XTDBRESTExecuteSQL(sql);

                                            try {
                                                // Client upload: each queued client is reloaded
                                                // locally and skipped if missing. When client
                                                // download was off for this run, a client whose
                                                // server row has a lastchange at or after the local
                                                // one is counted as skipped instead of being
                                                // overwritten. A post succeeds when the result is
                                                // non-null and its errorcode is 0 or absent; only
                                                // then do sentCount and the earliest/latest range
                                                // move.
                                                if (uploadClients && (localClients != null)) {
                                                    Iterator iterator = localClients.entrySet().iterator();
                                                    int index = 0;
                                                    while (iterator.hasNext() && !isCancelled()) {
                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                        // processedCount is advanced before the checks, so a
                                                        // skipped or failed client still moves the bar.
                                                        publishProgress(new Integer[]{2, processedCount + 1, sendTotal, ++index, localClients.size()});
                                                        processedCount += 1;
                                                        Client cl = (Client) entry.getValue();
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
                                                                earliestCalendar.setTimeInMillis(FormSynchronize.getEarliestTime(FormSynchronize.this, earliestCalendar, cl.lastChange));
                                                                latestCalendar.setTimeInMillis(FormSynchronize.getLatestTime(FormSynchronize.this, latestCalendar, cl.lastChange));
                                                            }
                                                        }
                                                    }
                                                }
                                                // Projects use the same server-newer skip when
                                                // project download was off. After a successful post,
                                                // the server's user-project row for
                                                // XTFuncs.emptyGuid is looked up. A cancelled row is
                                                // uncancelled with vatCalendar as lastChange, and a
                                                // missing row is created with a new GUID. An
                                                // existing uncancelled row is left alone.
                                                if (uploadProjects && (localProjects != null)) {
                                                    Iterator iterator = localProjects.entrySet().iterator();
                                                    int index = 0;
                                                    while (iterator.hasNext() && !isCancelled()) {
                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                        publishProgress(new Integer[]{11, processedCount + 1, sendTotal, ++index, localProjects.size()});
                                                        processedCount += 1;
                                                        Project project = (Project) entry.getValue();
                                                        if (!project.read(project.projectNr)) {
                                                            continue;
                                                        }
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
                                                                    RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"),
                                                                    RestClient.XTRESTQuoteGUID("{" + project.projectNr + "}")), "userproject_nr", "");
                                                            if (!userProjectNr.equals("")) {
                                                                JSONObject jsonUserProject = RestClient.GetRESTObject("userproject", userProjectNr);
                                                                if (jsonUserProject != null && (userProject.readFromJSON(jsonUserProject)
                                                                        && userProject.canceled.getTimeInMillis() != 0L)) {
                                                                    userProject.canceled.setTimeInMillis(0L);
                                                                    userProject.lastChange.setTimeInMillis(XTFuncs.XTDateTimeLocalToUTCNormalized(vatCalendar).getTimeInMillis());
                                                                    ContentValues userProjectValues = userProject.WriteToHttpParamsCV();
                                                                    RestClient.PostRESTObject("userproject", userProject.userProjectNr, userProjectValues);
                                                                }
                                                            } else {
                                                                userProject.userProjectNr = XTFuncs.GUIDString();
                                                                userProject.projectNr = project.projectNr;
                                                                userProject.userNr = XTFuncs.emptyGuid;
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
                                                // Tasks follow the client rules; each successful
                                                // post also puts its project and task numbers into
                                                // the server recalculation sets.
                                                if (uploadTasks && (localTasks != null)) {
                                                    Iterator iterator = localTasks.entrySet().iterator();
                                                    int index = 0;
                                                    while (iterator.hasNext() && !isCancelled()) {
                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                        publishProgress(new Integer[]{31, processedCount + 1, sendTotal, ++index, localTasks.size()});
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
                                                // Time entries follow the task rules. A position
                                                // without address text is resolved by
                                                // GetGPSLocationByInternet before the values are
                                                // built, so the posted row carries the address.
                                                if (uploadTimes && (localTimes != null)) {
                                                    Iterator iterator = localTimes.entrySet().iterator();
                                                    int index = 0;
                                                    while (iterator.hasNext() && !isCancelled()) {
                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                        publishProgress(new Integer[]{21, processedCount + 1, sendTotal, ++index, localTimes.size()});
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
                                                            if (te.startLatitude > 0.0 && (te.startLongitude > 0.0 && te.startLocation.equals(""))) {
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
                                                    // Server recalculation sits inside the time-entry
                                                    // block, so it runs only when time upload is on, and
                                                    // it covers everything queued by both task and time
                                                    // uploads. Each project sends a command of type 4
                                                    // with the XTRESTEncode form of its number, e.g.
                                                    // {"commandtype":4,"project_nr":"<encoded>"}.
                                                    if (recalcProjectsOnServer && uploadedProjects.size() > 0) {
                                                        publishProgress(new Integer[]{12, 0, uploadedProjects.size()});
                                                        Iterator projectIterator = uploadedProjects.iterator();
                                                        int step = 1;
                                                        while (projectIterator.hasNext() && !isCancelled()) {
                                                            publishProgress(new Integer[]{12, step});
                                                            RestClient.ExecuteRESTCommand(String.format(Locale.US, "{\"commandtype\":%d,\"project_nr\":\"%s\"}", Integer.valueOf(4),
                                                                    RestClient.XTRESTEncode(((String) projectIterator.next()).getBytes())));
                                                            step++;
                                                        }
                                                    }
                                                    // Task recalculation sends command type 24 for each
                                                    // task and also needs fragmentSwitch.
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
                                                // Reports are uploaded only with photo upload or the
                                                // signature module and only when at least one is queued.
                                                if ((MyApplication.isPhotoUploadAllowed || MyApplication.isSignatureModuleEnabled) && uploadPdfReports
                                                        && localReports != null && !localReports.isEmpty()) {
                                                    // Servers below REST level 4 get no report uploads.
                                                    // The run continues with a status message, and the
                                                    // reports stay stored for a later run.
                                                    if (serverInfo.restApiLevel < 4) {
                                                        statusMessage = String.format(getString(R.string.txtSyncServerWrongRESTAPILevelForUpload),
                                                                serverInfo.licenseHolder, Integer.valueOf(serverInfo.restApiLevel), Integer.valueOf(4));
                                                    } else {
                                                        //Traverse through pdfreports and upload to server
                                                        Iterator iterator = localReports.entrySet().iterator();
                                                        int index = 0;
                                                        while (iterator.hasNext() && !isCancelled()) {
                                                            Map.Entry entry = (Map.Entry) iterator.next();
                                                            publishProgress(new Integer[]{50, processedCount + 1, sendTotal, ++index, localReports.size()});
                                                            processedCount += 1;
                                                            PdfReport report = (PdfReport) entry.getValue();
                                                            if (report.read(report.reportNr)) {
                                                                File file = new File(report.filePath);
                                                                boolean exists = file.exists();
                                                                // A report is uploaded when its file exists and it
                                                                // is linked to a project or a client; on success
                                                                // both the row and the file are removed. A failed
                                                                // upload keeps both and moves on to the next report.
                                                                if (exists && (!report.projectNr.equals("") || !report.clientNr.equals(""))) {
                                                                    JSONObject result = RestClient.ExecuteRESTUpload(report.filePath, report.fileName, report.clientNr, report.projectNr,
                                                                            "11111111-1111-1111-1111-111111111111", report.creatorNr);
                                                                    if (result != null && result.optInt("errorcode", 0) == 0) {
                                                                        SqlHelper.database.execSQL("delete from pdfreports where pdfreport_nr = ?", new Object[]{report.reportNr});
                                                                        file.delete();
                                                                        sentCount += 1;
                                                                    }
                                                                    continue;
                                                                }
                                                                // the report cannot be uploaded, so it is dropped
                                                                SqlHelper.database.execSQL("delete from pdfreports where pdfreport_nr = ?", new Object[]{report.reportNr});
                                                                skippedUploadCount += 1;
                                                            }
                                                        }
                                                    }
                                                }
                                            } finally {
                                                // The finally block closes the syncruns row even
                                                // when an upload throws. From REST level 3 it also
                                                // records the sent and received counts and, when
                                                // they are set, the start and end of the uploaded
                                                // lastchange range.
                                                if (serverInfo.restApiLevel >= 3) {
                                                    sql = String.format(Locale.US, "update syncruns set recordssenttoserver = %d,recordsreceivedfromserver = %d where syncrun_nr = '%s' ", sentCount, receivedCount, RestClient.UncompressGUID(sSyncRunNr));
                                                    RestClient.XTDBRESTExecuteSQL(sql);

                                                    if (earliestCalendar.getTimeInMillis() > 0) {
                                                        sql = String.format("update syncruns set syncrangestart = %s where syncrun_nr = '%s' ", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(earliestCalendar)), RestClient.UncompressGUID(sSyncRunNr));
                                                        RestClient.XTDBRESTExecuteSQL(sql);
                                                    }
                                                    if (latestCalendar.getTimeInMillis() > 0) {
                                                        sql = String.format("update syncruns set syncrangeend = %s where syncrun_nr = '%s' ", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(latestCalendar)), RestClient.UncompressGUID(sSyncRunNr));
                                                        RestClient.XTDBRESTExecuteSQL(sql);
                                                    }
                                                }

                                                // TimeEnd and the sync client's LastSyncDate are
                                                // both written with the :utcnow token in the SQL
                                                // text instead of a device time.
                                                sql = String.format("update syncruns set TimeEnd = :utcnow where syncrun_nr = '%s' ", RestClient.UncompressGUID(sSyncRunNr));
                                                RestClient.XTDBRESTExecuteSQL(sql);

                                                sql = String.format("update syncclients set LastSyncDate = :utcnow where SyncClient_Nr = '%s' ", RestClient.UncompressGUID(syncClientNr));
                                                RestClient.XTDBRESTExecuteSQL(sql);
                                            }
                                        }

                                        // remove clients without projects unless all clients are to be kept
                                        if (XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll)
                                                && !prefs.getBoolean("sync_get_clients_with_projects", true)) {
                                            // With the sync-all right and the
                                            // clients-with-projects preference off, every client
                                            // is kept. Otherwise each local client that no project
                                            // references, apart from the fixed GUID, is counted
                                            // and deleted. Traced: 10 clients, 7 referenced and
                                            // the unreferenced fixed one give 2 deletions.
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
                                        // The stored last-sync date is this run's start, not its
                                        // end, so records changed while the run was going fall
                                        // inside the next position-0 window.
                                        endCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong("sync_lastsyncdate", endCalendar.getTimeInMillis());
                                        editor.apply();

                                        // Reached only after the outer checks passed; the counters
                                        // tell how much was actually done.
                                        succeeded = true;
                                    } else {
                                        // Blocked by an open run: the message names the user of
                                        // the blocking client and the run's start in UTC, with "<
                                        // unknown >" when no name is found.
                                        String username = RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select lastname as username from users where user_nr in (select user_nr from syncclients where syncclient_nr in (select syncclient_nr from syncruns where timestart is not null and TimeStart >= %s and TimeEnd is null))", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(calCompareServerOn))), "username", "< unknown >");
                                        Calendar runningSince = RestClient.XTDelphiDateTimeToJavaUTC(RestClient.XTDBRESTOpenSqlGetFieldValue(String.format("select timestart from syncruns where timestart is not null and timestart >= %s and TimeEnd is null", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(calCompareServerOn))), "timestart", 0.0));
                                        statusMessage = String.format(getString(R.string.txtSyncSyncAlreadyRunningOnServer), username, XTFuncs.shortDateFormatDefault.format(runningSince.getTime()) + " " + XTFuncs.timeFormat.format(runningSince.getTime()) + " UTC");
                                    }
                                } else {
                                    // The skew message shows device UTC, server UTC and the
                                    // allowed difference in seconds.
                                    statusMessage = String.format(getString(R.string.txtSyncServertimeDiffers), utcFormat.format(XTFuncs.XTUTCNow().getTime()), utcFormat.format(serverInfo.currentServerTime.getTime()), RestClient.allowedTimeDifference / 1000);
                                }
                            } else {
                                statusMessage = String.format(getString(R.string.txtSyncInvalidSyncID), syncClientNr);
                            }
                        } else {
                            // An empty stored number also ends with the invalid-ID message, here
                            // with no number in the text.
                            statusMessage = String.format(getString(R.string.txtSyncInvalidSyncID), syncClientNr);
                        }
                    } else {
                        // Missing or unreadable server info gives the same no-internet message as
                        // being offline.
                        statusMessage = getString(R.string.txtSyncNoInternet);
                    }
                } else {
                    statusMessage = getString(R.string.txtSyncNoInternet);
                }
            } catch (Exception e) {
                e.getMessage();
                // The localized exception message becomes the status, and a null or empty one is
                // replaced by a fixed text. If the throw happened during upload, the finally block
                // has already closed the syncruns row.
                statusMessage = e.getLocalizedMessage();
                if (statusMessage == null || statusMessage.equals("")) {
                    statusMessage = "Unknown Exception";
                }
                succeeded = false;
            }

            syncSucceeded = succeeded;
            return succeeded;

        }

		/**
		 * Runs on the UI thread. Codes: 0 generic; 1/2 receive/send clients; 10/11/12
		 * receive/send/totals for projects; 20/21 times; 30/31/32 tasks; 40/41 system; 50 PDF
		 * reports. Any other code gives an empty message. A five-element update also appends the
		 * line "index / size".
		 */
		@Override
		protected void onProgressUpdate(Object[] objects) {
			Integer[] intarr = (Integer[])objects;
			try {
				String message="";
				switch (intarr[0]) {
					case 0:
						message =  getString(R.string.txtSyncSyncInProgress);
						break;
					case 1:
						message = getString(R.string.txtSyncProgressReceivingClients);
						break;
					case 2:
						message = getString(R.string.txtSyncProgressSendingClients);
						break;
					case 20:
						message = getString(R.string.txtSyncProgressReceivingTimestamps);
						break;
					case 21:
						message = getString(R.string.txtSyncProgressSendingTimestamps);
						break;
					case 40:
						message = getString(R.string.txtSyncProgressReceivingSystem);
						break;
					case 41:
						message = getString(R.string.txtSyncProgressSendingSystem);
						break;
					case 10:
						message = getString(R.string.txtSyncProgressReceivingProjects);
						break;
					case 11:
						message = getString(R.string.txtSyncProgressSendingProjects);
						break;
					case 12:
						message = getString(R.string.txtSyncProgressCalculatingProjectTotals);
						break;
					case 30:
						message = getString(R.string.txtSyncProgressReceivingTasks);
						break;
					case 31:
						message = getString(R.string.txtSyncProgressSendingTasks);
						break;
					case 32:
						message = getString(R.string.txtSyncProgressCalculatingTaskTotals);
						break;
					case 50:
						message = getString(R.string.txtSyncProgressSendingPDFReports);
						break;
				}
				// Updates are dropped when no progress dialog exists.
				if (progressDialog!=null) {
					if (intarr.length > 3) {
						message = message +"\n" +String.format(Locale.getDefault(), "%d / %d", intarr[3], intarr[4]);
					}
					progressDialog.setMessage(message);
					// Position and maximum are applied only when present, so two-element updates
					// keep the maximum from the last three-element one.
					if (intarr.length>1) progressDialog.setProgress(intarr[1]);
					if (intarr.length>2) progressDialog.setMax(intarr[2]);
				}
			} catch (Exception e) {
				// An exception here lands in statusMessage, which then stops onPostExecute from
				// building the summary and is shown instead.
				e.getMessage();
				statusMessage = e.getLocalizedMessage();
				if (statusMessage==null || statusMessage.equals("")) {statusMessage = "Unknown Exception";}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// AsyncTask calls onPostExecute only for tasks that were not cancelled, which is why
			// the cancel handlers redraw on their own.
			Boolean success = (Boolean) result;
			super.onPostExecute(success);
			if (statusMessage==null) statusMessage = "";
			// An empty status takes RestClient.lastError when that is non-null; only a message
			// still empty after that is built from the counters.
			if (statusMessage.equals("")) {
				String lastError = RestClient.lastError;
				if (lastError!=null) statusMessage = lastError;
			}
			if (statusMessage.equals(""))
			{
				// Summary lines are joined with newlines, and each is added only when its count is
				// positive. Traced: sent 0, received 4 and skipped 1 give the received line, a
				// newline, then the ignored-received line.
				if (sentCount == 0 )
				{
					statusMessage = "";
				} else {
					statusMessage =	String.format(getString(R.string.txtSyncTotalSend), sentCount);
				}
				if (receivedCount > 0)
				{
					statusMessage = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalReceived), new Object[]{receivedCount},
							new StringBuilder().append(statusMessage).append(statusMessage.equals("") ? "" : "\n"));
				}
				if (deletedClientsCount > 0)
				{
					statusMessage = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalDeletedClient), new Object[]{deletedClientsCount},
							new StringBuilder().append(statusMessage).append(statusMessage.equals("") ? "" : "\n"));
				}
				if (skippedCount > 0)
				{
					statusMessage = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalIgnoredReceived), new Object[]{skippedCount},
							new StringBuilder().append(statusMessage).append(statusMessage.equals("") ? "" : "\n"));
				}
				if (skippedUploadCount > 0)
				{
					statusMessage = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalIgnoredSend), new Object[]{skippedUploadCount},
							new StringBuilder().append(statusMessage).append(statusMessage.equals("") ? "" : "\n"));
				}
				if (cancelledProjectCount > 0)
				{
					statusMessage = SqlBuilder.appendFormatted(getString(R.string.txtSyncTotalUserprojectsCanceled), new Object[]{cancelledProjectCount},
							new StringBuilder().append(statusMessage).append(statusMessage.equals("") ? "" : "\n"));
				}
			}
			// An empty message shows nothing. On failure it shows a dialog titled by syncSucceeded, on
			// success a toast whose icon depends on "Error:" in the text.
			if (!statusMessage.equals(""))
			{
				if (this.context !=null) {
					if (!success) {
						AlertDialog.Builder bc = new AlertDialog.Builder(this.context);
						bc.setTitle(getString(syncSucceeded ? R.string.txtTitleMessage : R.string.txtTitleError)).setMessage(statusMessage)
								.setPositiveButton(getString(R.string.txtClose),new SynchronizeCancelClickListener(this)).show();
					} else {
						XTFuncs.XTShowToast(this.context, statusMessage,XTFuncs.XTToastPosition.BOTTOM,Toast.LENGTH_LONG, statusMessage.contains("Error:") ? XTFuncs.XTToastIcon.IC_ERROR: XTFuncs.XTToastIcon.IC_OK);
					}
				}
			}
			// Cleanup follows the message. Dismissing the progress dialog fires its dismiss
			// listener, which redraws the counts once more.
			if (progressDialog!=null){
				progressDialog.dismiss();
			}
			if (wakeLock.isHeld()) wakeLock.release();
			if (syncButton != null) {
				syncButton.setEnabled(true);
			}
			// User rights are read again after every sync, and the counts and status are then
			// redrawn.
			XTFuncs.XTUserrightsRead();
			//redraw stats
			displayChanges();
			displaystatus();
			// After success lastSync is recalculated and a new check runs, so the screen shows
			// what is still pending instead of the counts from before the sync.
			if (success){
				CalcSyncDate(intervalSpinner.getSelectedItemPosition());
				checkConnectionButton.performClick();
			}
		}
	}

                    /**
                     * Prepares a sync: it fills the queues and counters that SyncTask and the
                     * status views use. On the server it only reads; locally it stores server info
                     * through serverInfo.write and may widen the static lastSync.
                     */
                    class CheckConnectionTask extends
                            AsyncTask<Void, String, Boolean> {

                        ProgressDialog progressDialog = null;
                        Context context = null;

		CheckConnectionTask(Context ctx) {
			context = ctx;
		}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reset counter for summarizing a sync operation
            clearChangecount();

            // Disable button
            checkConnectionButton.setEnabled(false);

            // Create a new progress dialog
            progressDialog = new ProgressDialog(context);
            // An indeterminate spinner: the check reports progress as text only.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.txtPleaseWait));
            progressDialog.setMessage(getString(R.string.txtSyncConnectingToServer) + " " + RestClient.host);
            progressDialog.setMax(0);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.txtCancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    // Cancelling also zeroes the counters, so a partial scan is not offered for
                    // sync.
                    clearChangecount();
                    displayChanges();
                    XTFuncs.XTShowToast(context, getString(R.string.txtSyncAborted), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);
                }

            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    clearChangecount();
                    displayChanges();
                    XTFuncs.XTShowToast(context, getString(R.string.txtSyncAborted), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);
                }

            });
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    displayChanges();
                }

            });

            // Show the progress dialog
            progressDialog.show();

            // Take over the checkbox states
            clientChangesPending = receiveCheckBox.isChecked();

            uploadEnabled = sendCheckBox.isChecked();

            wakeLock.acquire();

        }

                        /**
                         * Runs the preconditions in order, each failure returning false with a
                         * message: offline, cancelled, no server info, REST level below 2, clock
                         * skew, no stored sync client number, inactive sync client, open server
                         * run. It then scans local changes, queries the server's changes since
                         * lastSync, removes collisions and sets every counter that displayChanges
                         * shows.
                         */
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                statusMessage = "";
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                processedCount = 0;
                                totalCount = 0;

                                if (!isDeviceOnline(FormSynchronize.this)) {
                                    statusMessage = getString(R.string.txtSyncNoInternet);
                                    syncSucceeded = false;
                                    return false;
                                }

                                publishProgress(getString(R.string.txtSyncCheckServerConnection) + "\n"
                                        + RestClient.host + "\n");
                                isValid(FormSynchronize.this, RestClient.host);
                                if (isCancelled()) {
                                    syncSucceeded = false;
                                    return false;
                                }

                                JSONObject sysSettingsJSONObject = RestClient.XTRESTGetObjectSystem();
                                // A failed server-info read returns false without a message of its
                                // own, so onPostExecute shows RestClient.lastError if one is set.
                                if ((sysSettingsJSONObject == null) || !(serverInfo.readFromJSON(sysSettingsJSONObject))) {
                                    syncSucceeded = false;
                                    return false;
                                }

                                serverInfo.write(context);
                                // RestClient's date style follows the server's database type,
                                // stored as its ordinal.
                                RestClient.dateFormatStyle = serverInfo.databaseType.ordinal();
                                apiBelow3 = serverInfo.restApiLevel < 3;
                                apiUpTo5 = serverInfo.restApiLevel <= 5;
                                apiAtLeast6 = serverInfo.restApiLevel >= 6;
                                apiAtLeast7 = serverInfo.restApiLevel >= 7;
                                apiAtLeast9 = serverInfo.restApiLevel >= 9;
                                apiAtLeast10 = serverInfo.restApiLevel >= 10;
                                // The switches are reloaded here, on the worker thread, once
                                // server info has been stored.
                                loadSyncSettings();

                                if (serverInfo.restApiLevel < 2) {
                                    statusMessage = String.format(getString(R.string.txtSyncServerWrongRESTAPILevel),
                                            serverInfo.licenseHolder,
                                            serverInfo.restApiLevel,
                                            2);
                                    syncSucceeded = false;
                                    return false;
                                }

                                // The inverse of SyncTask's skew test: a non-zero server time more
                                // than allowedTimeDifference ms away from device UTC in either
                                // direction fails.
                                if ((serverInfo.currentServerTime.getTimeInMillis() != 0) &&
                                        ((serverInfo.
                                                currentServerTime.getTimeInMillis() + RestClient.allowedTimeDifference < XTFuncs.XTUTCNowInMillis())
                                                || (serverInfo.
                                                currentServerTime.getTimeInMillis() - RestClient.allowedTimeDifference > XTFuncs.XTUTCNowInMillis()))) {
                                    statusMessage = String.format(getString(R.string.txtSyncServertimeDiffers),
                                            sdf.format(XTFuncs.XTUTCNow().getTime()),
                                            sdf.format(serverInfo.currentServerTime.getTime()),
                                            RestClient.allowedTimeDifference / 1000);
                                    syncSucceeded = false;
                                    return false;
                                }
                                String syncClientNr = SqlHelper.OpenSqlGetFieldValue(
                                        "select syncclient_nr from system where system_nr is not null ", "");
                                if (syncClientNr.equals("")) {
                                    statusMessage = getString(R.string.txtSyncPleaseEnterSyncID);
                                    syncSucceeded = false;
                                    return false;
                                }

                                sysSettingsJSONObject = RestClient.XTRESTGetObjectSyncClient(syncClientNr);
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
                                String whereSQL = String.format(
                                        "select count(*) as anzahl from syncruns where Timestart is not null and TimeStart >= %s and TimeEnd is null", RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(sinceTime)));
                                if (RestClient.XTDBRESTOpenSqlGetFieldValue(whereSQL, "anzahl", 0) == 0) {

                                    publishProgress(getString(R.string.txtSyncLookingForChangesClient));
                                    // The local scan runs before the receive check. With receive
                                    // unchecked, the task still returns false, but the local
                                    // counters are filled and displayChanges shows the send side.
                                    calcChangesClient();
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
                                    // With a window set and REST level 3 or higher, lastSync can
                                    // move earlier, to the smallest SyncRangeStart of other
                                    // clients' finished runs that started after lastSync and sent
                                    // records. Such runs may have uploaded rows whose lastchange
                                    // lies before lastSync. Traced: lastSync 1000, other range 600
                                    // and endCalendar 400 give min(600, 400) = 400; endCalendar
                                    // 800 gives 600.
                                    if (lastSync.getTimeInMillis() > 0) {
                                        if (serverInfo.restApiLevel >= 3) {
                                            whereSQL = String.format(
                                                    "select min(SyncRangeStart) as syncrangestart from syncruns where timestart > %s and timeend is not null and syncclient_nr <> '%s' and SyncRangeStart is not null and recordssenttoserver > 0 ",
                                                    RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(lastSync)), syncClientNr);
                                            double otherMinRangeDate = RestClient.XTDBRESTOpenSqlGetFieldValue(whereSQL, "syncrangestart", 0.0);
                                            if ((otherMinRangeDate > 0) && (RestClient.XTDelphiDateTimeToJavaUTC(otherMinRangeDate).getTimeInMillis() < lastSync.getTimeInMillis())) {
                                                // The new value replaces the static lastSync, so
                                                // displaystatus shows the widened date until
                                                // CalcSyncDate runs again.
                                                lastSync = RestClient.XTDelphiDateTimeToJavaUTC(otherMinRangeDate);
                                                if (endCalendar.getTimeInMillis() > 0) {
                                                    lastSync.setTimeInMillis(Math.min(lastSync.getTimeInMillis(), endCalendar.getTimeInMillis()));
                                                }
                                            }
                                        }

                                        // Unlike the local filter, this clause writes lastSync
                                        // through RestClient.XTRESTDatetimeUTC, as every
                                        // server-side date in this class is written.
                                        whereString = " where ((lastchange >= " + RestClient.XTRESTDatetimeUTC(lastSync) + ") or (lastchange is null)) ";
                                    }

                                    // Recreated even with master data off, so systemCount is then
                                    // 0 and the collision loop has an empty map to walk.
                                    serverSystemChanges = new HashMap<>();

                                    if (downloadMasterData) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n"
                                                + RestClient.host + "\n"
                                                + getString(R.string.txtSystem));
                                        // Task categories use the window; the other master data
                                        // tables below are queried in full on every check.
                                        String sysWhereString = whereString;
                                        sysWhereString += (whereString.equals("") ? " where " : " and ");
                                        sysWhereString += String.format(" todocategory_nr <> %s", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                        sysWhereString += " order by lastchange desc";
                                        JSONArray todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                "select todocategory_nr,lastchange,storniert from todocategory " + sysWhereString);
                                        int i;
                                        // A row that fails JSON access is skipped and the loop
                                        // goes on with the next index; every master data loop
                                        // below repeats this pattern with its own table and key
                                        // column.
                                        for (i = 0; (todoCategoriesArray != null) && (i < todoCategoriesArray.length()); i++) {
                                            try {
                                                JSONObject jsonObj = todoCategoriesArray.getJSONObject(i);
                                                if (jsonObj != null) {
                                                    SyncMarker syncMarker = new SyncMarker();
                                                    syncMarker.keyField = "todocategory_nr";
                                                    syncMarker.tableName = "todocategory";
                                                    syncMarker.guid = RestClient.CompressGUID(
                                                            new String(RestClient.XTRESTDecode(jsonObj.optString(syncMarker.keyField))));
                                                    // lastChange uses the UTC conversion and is later
                                                    // compared with local values to the whole second, as
                                                    // the wire carries no milliseconds.
                                                    // cancelled uses the plain conversion and counts as
                                                    // set whenever it is not 0.
                                                    syncMarker.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                    syncMarker.cancelled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                    serverSystemChanges.put(RestClient.CompressGUID(syncMarker.guid), syncMarker);
                                                }
                                            } catch (JSONException e) {
                                                e.getMessage();
                                            }
                                        }

                                        // From REST level 9, price groups, price tables, price
                                        // group rates, activities and user fields are added in
                                        // full.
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

                                        // From level 6, project and task states with readonly 0
                                        // are added. The users query runs for the row of
                                        // XTFuncs.emptyGuid, but its result is used only from
                                        // level 8.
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

                                            sysWhereString = " where " + String.format("user_nr = %s and ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}")) +
                                                    String.format("user_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            sysWhereString += " order by lastchange desc";
                                            todoCategoriesArray = RestClient.XTDBRESTOpenSQL(
                                                    "select user_nr,lastchange,storniert from users " + sysWhereString);
                                            if (serverInfo.restApiLevel >= 8) {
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
                                            // With server user rights on and level 8, groups and
                                            // rights are limited to the groups that user belongs
                                            // to, and membership rows to that user.
                                            if (serverInfo.useUserRights && (serverInfo.restApiLevel >= 8)) {
                                                sysWhereString = " where " + String.format(" usergroup_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                                sysWhereString += String.format(" and usergroup_nr in (select usergroup_nr from userusergroups where user_nr = %s) ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"));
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
                                                sysWhereString += String.format(" and usergroup_nr in (select usergroup_nr from userusergroups where user_nr = %s) ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"));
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
                                                sysWhereString = " where " + String.format("user_nr = %s and ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}")) +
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
                                    systemCount = serverSystemChanges.size();

                                    // Clients come from the window. Without the sync-all right, or
                                    // with the clients-with-projects preference on, only clients
                                    // of that user's uncancelled user projects qualify.
                                    serverClients = new HashMap<>();
                                    if (downloadClients) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtClients));
                                        String sysWhereString = whereString;
                                        sysWhereString += (whereString.equals("") ? " where " : " and ");
                                        sysWhereString += String.format("client_nr <> %s", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));

                                        if (!XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll) ||
                                                prefs.getBoolean("sync_get_clients_with_projects", true)) {
                                            sysWhereString += String.format(" and client_nr in (select p.client_nr from userprojects up " +
                                                    " inner join projects p on up.project_nr = p.project_nr " +
                                                    " where up.storniert is null and up.user_nr = %s) ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"));
                                        }
                                        sysWhereString += " order by lastchange desc";
                                        JSONArray clientsArray = RestClient.XTDBRESTOpenSQL(
                                                "select client_nr,lastchange,storniert from clients " + sysWhereString);
                                        for (int i = 0; (clientsArray != null) && (i < clientsArray.length()); i++) {
                                            try {
                                                JSONObject jsonObj = clientsArray.getJSONObject(i);
                                                if (jsonObj != null) {
                                                    Client client = new Client();
                                                    // GetGUIDFromJSON gives the number kept in the
                                                    // value, while the key is its compressed form, as on
                                                    // the local side, so both maps share keys.
                                                    client.clientNr = RestClient.GetGUIDFromJSON(jsonObj, "client_nr");
                                                    client.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                    client.canceled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                    serverClients.put(RestClient.CompressGUID(client.clientNr), client);
                                                }
                                            } catch (JSONException e) {
                                                e.getMessage();
                                            }
                                        }
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtClients) +
                                                (serverClients.size() == 0 ? "" : String.format(Locale.US, " (%d)", serverClients.size())));
                                    }

                                    // Provisional count: the project query below can add more
                                    // clients, and the count is taken again after it.
                                    clientCount = serverClients.size();

                                    serverProjects = new HashMap<>();
                                    cancelledProjects = new HashMap<>();
                                    // Projects are read through the user's user-project rows, so a
                                    // project appears when either it or its user-project row
                                    // changed in the window. Each row also queues its client,
                                    // apart from the fixed GUID, even when client download is off;
                                    // SyncTask then drops serverClients.
                                    if (downloadProjects) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtProjects));
                                        String projectWhereString = "";
                                        if (lastSync.getTimeInMillis() > 0) {
                                            projectWhereString = " and (" +
                                                    "(p.lastchange >= " + RestClient.XTRESTDatetimeUTC(lastSync) + ") or " +
                                                    "(p.lastchange is null) or " +
                                                    "(up.lastchange >= " + RestClient.XTRESTDatetimeUTC(lastSync) + ")" +
                                                    ") ";
                                        }

                                        String projectSql = "select c.client_nr,c.lastchange as client_lastchange,c.storniert as client_storniert, " +
                                                "p.project_nr,p.lastchange,up.storniert as upstorniert,p.storniert as storniert, up.lastchange as uplastchange, p.archived as archived " +
                                                " from projects p, clients c, userprojects up " +
                                                " where c.client_nr = p.client_nr AND " +
                                                "p.project_nr = up.project_nr and ";
                                        projectSql += String.format("up.user_nr = %s ", RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"));
                                        projectSql += String.format(" and p.project_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                        projectSql += projectWhereString;

                                        JSONArray projectsArray = RestClient.XTDBRESTOpenSQL(projectSql);
                                        for (int i = 0; (projectsArray != null) && (i < projectsArray.length()); i++) {
                                            try {
                                                JSONObject jsonObj = projectsArray.getJSONObject(i);
                                                if (jsonObj != null) {
                                                    Project project = new Project();
                                                    project.projectNr = RestClient.GetGUIDFromJSON(jsonObj, "project_nr");
                                                    project.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                    // dateSynced takes the user project's lastchange,
                                                    // dateStamp its cancellation, canceled the project's
                                                    // own cancellation and archived the project's
                                                    // archive date.
                                                    project.dateSynced = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("uplastchange"));
                                                    project.dateStamp = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("upstorniert"));
                                                    project.canceled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                    project.archived = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("archived"));
                                                    serverProjects.put(RestClient.CompressGUID(project.projectNr), project);
                                                    // A user-project cancellation for a project that
                                                    // exists locally also goes into cancelledProjects,
                                                    // which SyncTask applies even if the collision pass
                                                    // later drops the project itself.
                                                    if ((RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("upstorniert"))).getTimeInMillis() != 0 &&
                                                            (SqlHelper.OpenSqlCheck("select count(*) from projects where project_nr = " + DatabaseUtils.sqlEscapeString(project.projectNr)))) {
                                                        UserProject userProject = new UserProject();
                                                        userProject.projectNr = RestClient.GetGUIDFromJSON(jsonObj, "project_nr");
                                                        userProject.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("uplastchange"));
                                                        userProject.canceled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("upstorniert"));
                                                        cancelledProjects.put(RestClient.CompressGUID(userProject.projectNr), userProject);
                                                    }

                                                    Client client = new Client();
                                                    client.clientNr = RestClient.GetGUIDFromJSON(jsonObj, "client_nr");
                                                    client.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("client_lastchange"));
                                                    client.canceled = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("client_storniert"));
                                                    // The fixed-GUID client is not queued, matching its
                                                    // exclusion from the client query.
                                                    if (!client.clientNr.equals("11111111-1111-1111-1111-111111111111")) {
                                                        serverClients.put(RestClient.CompressGUID(client.clientNr), client);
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
                                    // Counted again because the project rows may have added
                                    // clients.
                                    clientCount = serverClients.size();

                                    // Tasks of the user, or with the fixed GUID as user, in the
                                    // user's uncancelled projects, newest first. From level 3 they
                                    // come in pages of 500 through the {LIMIT(offset,size)} token,
                                    // while below 3 a single capped query runs. Traced with cap
                                    // 2000 and 1234 matching rows: pages of 500, 500 and 234, then
                                    // an empty fourth page ends the loop; with cap 1000 the loop
                                    // ends after the second page.
                                    serverTasks = new HashMap<>();
                                    if (downloadTasks) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtTasks));

                                        String taskWhereString = "";
                                        if (lastSync.getTimeInMillis() > 0) {
                                            taskWhereString += " and (" +
                                                    "(t.lastchange >= " + RestClient.XTRESTDatetimeUTC(lastSync) + ") or " +
                                                    "(t.lastchange is null) " +
                                                    ") ";
                                        }
                                        taskWhereString += " order by lastchange desc";

                                        int limitCount = 0;
                                        int limitSize = 500;
                                        // The cap comes from a string preference. A non-numeric
                                        // value throws NumberFormatException, which the outer
                                        // catch turns into the status message. A cap of 0 or less
                                        // removes the limit for paged queries.
                                        int maxdatasets = Integer.valueOf(prefs.getString("sync_maxcountreceivetasks", "2000"));
                                        while (true) {
                                            // the leading and trailing %s take the row limit for servers without paging
                                            String taskSql = "select %s " +
                                                    (apiBelow3 ? "" : String.format(Locale.US, " {LIMIT(%d,%d)} ", limitCount, limitSize)) +
                                                    " t.todo_nr,t.lastchange,t.storniert from todo t ";
                                            taskSql += " where ";
                                            taskSql += String.format("(user_nr = %s or user_nr = %s)",
                                                    RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"),
                                                    RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"));
                                            taskSql += " and ";
                                            taskSql += String.format(" t.todo_nr <> %s ", RestClient.XTRESTQuoteGUID("{11111111-1111-1111-1111-111111111111}"));
                                            taskSql += " and ";
                                            taskSql += String.format("t.project_nr in (select project_nr from userprojects where storniert is null and user_nr = %s)",
                                                    RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"));
                                            taskSql += taskWhereString;
                                            // The first and last %s receive the top or limit
                                            // clause for levels below 3 and empty strings
                                            // otherwise.
                                            taskSql += "%s";

                                            JSONArray todoArray = RestClient.XTDBRESTOpenSQL(String.format(taskSql
                                                    , (apiBelow3 && (serverInfo.databaseType == XTFuncs.XTDatabasetype.MSSQL) ? " top " + String.valueOf(maxdatasets) : "")
                                                    , (apiBelow3 && (serverInfo.databaseType == XTFuncs.XTDatabasetype.MySQL) ? " limit " + String.valueOf(maxdatasets) : "")
                                            ));
                                            if (todoArray != null) {
                                                // The offset grows by the rows returned, so the next
                                                // page starts after them.
                                                limitCount += todoArray.length();
                                            }
                                            for (int i = 0; (todoArray != null) && (i < todoArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = todoArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        TodoTask todoTaskObject = new TodoTask();
                                                        todoTaskObject.todoNr = RestClient.GetGUIDFromJSON(jsonObj, "todo_nr");
                                                        todoTaskObject.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        todoTaskObject.canceledDate = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverTasks.put(RestClient.CompressGUID(todoTaskObject.todoNr), todoTaskObject);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }
                                            publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                    RestClient.host + "\n" +
                                                    getString(R.string.txtTasks) +
                                                    (serverTasks.size() == 0 ? "" : String.format(Locale.US, " (%d)", serverTasks.size())));
                                            if ((apiBelow3) ||
                                                    ((todoArray == null) || (todoArray.length() <= 0)) || ((maxdatasets > 0) && (serverTasks.size() >= maxdatasets))) break;
                                        }
                                    }
                                    taskCount = serverTasks.size();

                                    // Time entries use the same paging with their own cap
                                    // preference. They are filtered by the window, the user, a set
                                    // tilltime and the user's uncancelled projects.
                                    serverTimes = new HashMap<>();
                                    if (downloadTimes) {
                                        publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                RestClient.host + "\n" +
                                                getString(R.string.txtTimestamps));
                                        String timesWhereString = whereString;
                                        timesWhereString += (whereString.equals("") ? " where " : " and ");
                                        timesWhereString += String.format("user_nr = %s", RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"));
                                        timesWhereString += " and tilltime is not null ";
                                        timesWhereString += " and ";
                                        timesWhereString += String.format("project_nr in (select project_nr from userprojects where storniert is null and user_nr = %s)",
                                                RestClient.XTRESTQuoteGUID("{" + XTFuncs.emptyGuid + "}"));
                                        timesWhereString += " order by lastchange desc";

                                        int limitCount = 0;
                                        int limitSize = 500;
                                        int maxdatasets = Integer.valueOf(prefs.getString("sync_maxcountreceivetimestamps", "2000"));
                                        while (true) {
                                            JSONArray timesArray = RestClient.XTDBRESTOpenSQL(String.format("select %s " +
                                                    (apiBelow3 ? "" : String.format(Locale.US, " {LIMIT(%d,%d)} ", limitCount, limitSize)) +
                                                    " times_nr,project_nr,lastchange,storniert from times " +
                                                    timesWhereString + "%s", (apiBelow3 && (serverInfo.databaseType == XTFuncs.XTDatabasetype.MSSQL) ? " top " + String.valueOf(maxdatasets) : "")
                                                    , (apiBelow3 && (serverInfo.databaseType == XTFuncs.XTDatabasetype.MySQL) ? " limit " + String.valueOf(maxdatasets) : "")));
                                            if (timesArray != null) {
                                                limitCount += timesArray.length();
                                            }
                                            for (int i = 0; (timesArray != null) && (i < timesArray.length()); i++) {
                                                try {
                                                    JSONObject jsonObj = timesArray.getJSONObject(i);
                                                    if (jsonObj != null) {
                                                        TimeEntry timeEntryObject = new TimeEntry();
                                                        timeEntryObject.timesNr = RestClient.GetGUIDFromJSON(jsonObj, "times_nr");
                                                        timeEntryObject.projectNr = RestClient.GetGUIDFromJSON(jsonObj, "project_nr");
                                                        timeEntryObject.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObj.optDouble("lastchange"));
                                                        timeEntryObject.canceledTime = RestClient.XTDelphiDateTimeToJava(jsonObj.optDouble("storniert"));
                                                        serverTimes.put(RestClient.CompressGUID(timeEntryObject.timesNr), timeEntryObject);
                                                    }
                                                } catch (JSONException e) {
                                                    e.getMessage();
                                                }
                                            }
                                            publishProgress(getString(R.string.txtSyncLookingForChangesServer) + "\n" +
                                                    RestClient.host + "\n" +
                                                    getString(R.string.txtTimestamps) +
                                                    (serverTimes.size() == 0 ? "" : String.format(Locale.US, " (%d)", serverTimes.size())));
                                            if ((apiBelow3) ||
                                                    ((timesArray == null) || (timesArray.length() <= 0)) || ((maxdatasets > 0) && (serverTimes.size() >= maxdatasets))) break;
                                        }
                                    }
                                    timestampCount = serverTimes.size();

                                    // records changed identically on both sides are dropped from both lists,
                                    // server records cancelled there and unknown here are dropped as well
                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtSystem) + "...");
                                    // Collision pass, matched to the whole second. Traced: local
                                    // 12345 ms and server 12999 ms give 12 and 12, so both entries
                                    // are dropped; server 13000 gives 13, and both stay.
                                    Iterator<Map.Entry<String, SyncMarker>> serverSystemIterator = serverSystemChanges.entrySet().iterator();
                                    while (serverSystemIterator.hasNext()) {
                                        SyncMarker nextElement = serverSystemIterator.next().getValue();
                                        SyncMarker localElement = localSystemChanges.get(RestClient.CompressGUID(nextElement.guid));
                                        if ((localElement != null) && (localElement.lastChange.getTimeInMillis() / 1000 == nextElement.lastChange.getTimeInMillis() / 1000)) {
                                            localSystemChanges.remove(RestClient.CompressGUID(nextElement.guid));
                                            serverSystemIterator.remove();
                                        } else {
                                            if (localElement == null) {
                                                // A server marker cancelled on the server, with no
                                                // local change and no local row, is dropped too, so
                                                // nothing that is cancelled there is downloaded as
                                                // new.
                                                if ((nextElement.cancelled.getTimeInMillis() != 0) && !(SqlHelper.OpenSqlCheck(String.format("select count(*) from %s where %s = %s", nextElement.tableName, nextElement.keyField, DatabaseUtils.sqlEscapeString(RestClient.UncompressGUIDNoBrackets(nextElement.guid)))))) {
                                                    serverSystemIterator.remove();
                                                }
                                            }
                                        }
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtClients) + "...");
                                    Iterator<Map.Entry<String, Client>> serverClientIterator = serverClients.entrySet().iterator();
                                    while (serverClientIterator.hasNext()) {
                                        Client nextElement = serverClientIterator.next().getValue();

                                        Client localElement = localClients.get(RestClient.CompressGUID(nextElement.clientNr));
                                        // Clients follow the same two rules as master data: equal
                                        // seconds drop both entries, and a cancelled server client
                                        // with no local change and no local row is dropped.
                                        if ((localElement != null) && (localElement.lastChange.getTimeInMillis() / 1000 == nextElement.lastChange.getTimeInMillis() / 1000)) {
                                            localClients.remove(RestClient.CompressGUID(nextElement.clientNr));
                                            serverClientIterator.remove();
                                        } else if ((localElement == null) && (nextElement.canceled.getTimeInMillis() != 0) &&
                                                !(SqlHelper.OpenSqlCheck("select count(*) from clients where client_nr = " + DatabaseUtils.sqlEscapeString(nextElement.clientNr)))) {
                                            serverClientIterator.remove();
                                        }
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtProjects) + "...");
                                    Iterator<Map.Entry<String, Project>> serverProjectIterator = serverProjects.entrySet().iterator();
                                    while (serverProjectIterator.hasNext()) {
                                        Project nextElement = serverProjectIterator.next().getValue();
                                        Project localElement = localProjects.get(RestClient.CompressGUID(nextElement.projectNr));
                                        // Projects: besides equal seconds, an entry is dropped
                                        // when there is no local change, dateStamp or canceled is
                                        // set, and no uncancelled local project exists.
                                        if ((localElement != null) && (localElement.lastChange.getTimeInMillis() / 1000 == nextElement.lastChange.getTimeInMillis() / 1000)) {
                                            localProjects.remove(RestClient.CompressGUID(nextElement.projectNr));
                                            serverProjectIterator.remove();
                                        } else if (!((localElement != null) || ((nextElement.dateStamp.getTimeInMillis() == 0) && (nextElement.canceled.getTimeInMillis() == 0)) ||
                                                SqlHelper.OpenSqlCheck("select count(*) from projects where storniert is null and project_nr = " + DatabaseUtils.sqlEscapeString(nextElement.projectNr)))) {
                                            serverProjectIterator.remove();
                                        }
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtTasks) + "...");
                                    Iterator<Map.Entry<String, TodoTask>> serverTaskIterator = serverTasks.entrySet().iterator();
                                    while (serverTaskIterator.hasNext()) {
                                        TodoTask nextElement = serverTaskIterator.next().getValue();
                                        TodoTask localElement = localTasks.get(RestClient.CompressGUID(nextElement.todoNr));
                                        // Same rules as for time entries: a task cancelled on the
                                        // server with no local change is dropped only when no
                                        // local copy exists.
                                        if ((localElement != null) && (localElement.lastChange.getTimeInMillis() / 1000 == nextElement.lastChange.getTimeInMillis() / 1000)) {
                                            localTasks.remove(RestClient.CompressGUID(nextElement.todoNr));
                                            serverTaskIterator.remove();
                                        } else if (!((localElement != null) || (nextElement.canceledDate.getTimeInMillis() == 0) ||
                                                (SqlHelper.OpenSqlCheck("select count(*) from todo where todo_nr = " + DatabaseUtils.sqlEscapeString(nextElement.todoNr))))) {
                                            serverTaskIterator.remove();
                                        }
                                    }

                                    publishProgress(getString(R.string.txtSyncLookingForCollisions) + " " + getString(R.string.txtTimestamps) + "...");
                                    Iterator<Map.Entry<String, TimeEntry>> serverTimeIterator = serverTimes.entrySet().iterator();
                                    while (serverTimeIterator.hasNext()) {
                                        TimeEntry nextElement = serverTimeIterator.next().getValue();
                                        TimeEntry localElement = localTimes.get(RestClient.CompressGUID(nextElement.timesNr));
                                        if ((localElement != null) && (localElement.lastChange.getTimeInMillis() / 1000 == nextElement.lastChange.getTimeInMillis() / 1000)) {
                                            localTimes.remove(RestClient.CompressGUID(nextElement.timesNr));
                                            serverTimeIterator.remove();
                                        } else if (!((localElement != null) || (nextElement.canceledTime.getTimeInMillis() == 0) ||
                                                (SqlHelper.OpenSqlCheck("select count(*) from times where times_nr = " + DatabaseUtils.sqlEscapeString(nextElement.timesNr))))) {
                                            serverTimeIterator.remove();
                                        }
                                    }
                                    // Final counts after the collision pass. systemCount includes
                                    // the cancelled user projects because SyncTask processes them
                                    // in its download phase against receiveTotal.
                                    clientCount = serverClients.size();
                                    projectCount = serverProjects.size();
                                    taskCount = serverTasks.size();
                                    timestampCount = serverTimes.size();
                                    systemCount = serverSystemChanges.size() + cancelledProjects.size();
                                    changedClients = localClients.size();
                                    changedProjects = localProjects.size();
                                    changedTasks = localTasks.size();
                                    changedTimestamps = localTimes.size();
                                    changedReports = localReports.size();
                                    totalCount = clientCount + projectCount + timestampCount + taskCount + systemCount;
                                }
                                else {
                                    // another client is synchronizing right now
                                    whereSQL = String.format(
                                            "select lastname as username from users where user_nr in (select user_nr from syncclients where syncclient_nr in (select syncclient_nr from syncruns where timestart is not null and TimeStart >= %s and TimeEnd is null))",
                                            RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(sinceTime)));
                                    // The same already-running message as in SyncTask; this branch
                                    // returns false, so the counters stay as clearChangecount left
                                    // them.
                                    String userName = RestClient.XTDBRESTOpenSqlGetFieldValue(
                                            whereSQL, "username", "< unknown >");

                                    whereSQL = String.format(
                                            "select timestart from syncruns where timestart is not null and timestart >= %s and TimeEnd is null",
                                            RestClient.XTRESTDatetimeUTC(XTFuncs.XTDateTimeLocalToUTCNormalized(sinceTime)));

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
                                // Exceptions end the check with the localized message, or with a
                                // fixed text when there is none.
                                statusMessage = e.getLocalizedMessage();
                                if ((statusMessage == null) || statusMessage.equals("")) {
                                    statusMessage = "Unknown Exception";
                                }
                                syncSucceeded = false;
                                return false;
                            }
                            syncSucceeded = true;
                            return true;
                        }

		/**
		 * Enables the check button again, closes the progress dialog (whose dismiss listener
		 * redraws) and releases the wake lock. It then shows statusMessage in a dialog titled by
		 * syncSucceeded, with SyncConfirmListener on its close button.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute((Boolean) result);
			if (checkConnectionButton != null)
				checkConnectionButton.setEnabled(true);
			if (progressDialog != null)
				progressDialog.dismiss();

			if (wakeLock.isHeld())
				wakeLock.release();

			// fall back to the last error reported by the REST client
			if (statusMessage.equals("") && RestClient.lastError != null)
				statusMessage = RestClient.lastError;

			if (!statusMessage.equals("") && context != null) {
				new AlertDialog.Builder(context)
						.setTitle(
								getString(syncSucceeded ? R.string.txtTitleMessage
										: R.string.txtTitleError))
						.setMessage(statusMessage)
						.setPositiveButton(getString(R.string.txtClose),
								new SyncConfirmListener(this)).show();
			}

			displayChanges();
		}

		/**
		 * Progress arrives as text and replaces the dialog message.
		 */
		@Override
		protected void onProgressUpdate(String... values) {

			String[] messages = (String[]) values;
			if (progressDialog != null)
				progressDialog.setMessage(messages[0]);

		}
                    }

    /**
     * Checks an entered sync ID or activation code against the server and loads the user it
     * belongs to. Success stores nothing by itself: onPostExecute asks for confirmation and hands
     * the task to SyncActivationListener, which can reach the activity through outer.
     */
    class ActivationTask extends AsyncTask<String, String, Boolean> {

        // Dialogs
        ProgressDialog progressDialog = null;

        // String for activation message
        String activationMessage = "";

        // User Info class
        User userInfo = null;

        // Context
        Context context = null;

        // Outer activity, read by SyncActivationListener
        final FormSynchronize outer = FormSynchronize.this;

        // Constructor
        public ActivationTask (Context context) {

            this.context = context;

        }

        /*
         Progress dialog is generated and the checkbox states are taken over
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Create a new progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.txtPleaseWait));
            progressDialog.setMessage(getString(R.string.txtSyncActivatingSyncID));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.txtCancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling activation also zeroes the counters, as a cancelled check does.
                    cancel(true);
                    clearChangecount();
                    displayChanges();
                    XTFuncs.XTShowToast(context, getString(R.string.txtSyncAborted), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);
                }

            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    clearChangecount();
                    displayChanges();
                    XTFuncs.XTShowToast(context, getString(R.string.txtSyncAborted), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG);
                }

            });
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    displayChanges();
                }

            });

            // Take over the checkbox states
            clientChangesPending = receiveCheckBox.isChecked();

            uploadEnabled = sendCheckBox.isChecked();

            wakeLock.acquire();

        }

        /**
         * Checks in order: online, server info readable, entry not empty, REST level at least 2,
         * at most 50 licensed users. The entry is then resolved to a 36-character client ID, the
         * sync client is loaded and must be active, and its user is fetched. The finally block
         * copies the result into syncSucceeded, which onPostExecute reads.
         */
        @Override
        protected Boolean doInBackground(String... mapswitch) {

            // Variables initiation
            boolean isActivationSucceeded = false; // initiating activation as not succeeded as default unless otherwise explicitly set
            String activationID;
            String clientID = "";

            try {

                activationID = mapswitch[0];
                statusMessage = "";
                //Aktivierungsprozess
                publishProgress(getString(R.string.txtSyncConnectingToServer) + " " + RestClient.host);

                if (!isDeviceOnline(FormSynchronize.this)) {
                    statusMessage = getString(R.string.txtSyncNoInternet);
                    return isActivationSucceeded;
                }

                publishProgress(getString(R.string.txtSyncCheckServerConnection) + "\n" + RestClient.host + "\n");

                // First step is just to check if a connection to server can be established by receiving server information
                boolean isServerConnected = false;
                if (!isCancelled()) {
                    JSONObject systemObj = RestClient.XTRESTGetObjectSystem();
                    if (systemObj != null && serverInfo.readFromJSON(systemObj)) {
                        // The date style is set as soon as server info is read, before any query
                        // that carries dates.
                        RestClient.dateFormatStyle = serverInfo.databaseType.ordinal();
                        isServerConnected = true;
                    }
                }
                if (!isServerConnected) {
                    // Connection failures get RestClient.lastError appended when it is not empty.
                    statusMessage = getString(R.string.txtSyncNoServerConnection) + "\n" + RestClient.host;
                    if (!RestClient.lastError.equals("")) {
                        statusMessage = statusMessage + "\n\n" + RestClient.lastError;
                    }
                    return isActivationSucceeded;
                }

                // An empty entry is refused only after the server has answered, so connection
                // problems are reported first.
                if (activationID.equals("")) {
                    statusMessage = getString(R.string.txtSyncPleaseEnterSyncID);
                    return isActivationSucceeded;
                }

                // Check if restapi level is high enough
                if (serverInfo.restApiLevel < 2) {
                    // A level below 2 is refused with the licence holder and both levels in the
                    // text.
                    statusMessage = String.format(getString(R.string.txtSyncServerWrongRESTAPILevel), serverInfo.licenseHolder, serverInfo.restApiLevel, 2);
                    return isActivationSucceeded;
                }

                // The user amount is limited to maximum 50 users
                if (serverInfo.licenceUserCount > 50) {
                    // More than 50 licensed users is refused, with the database status appended;
                    // exactly 50 passes.
                    statusMessage = String.format(getString(R.string.txtSyncMobileSyncOnlyForSingleUser), 50);
                    statusMessage = statusMessage + "\n\n" + String.format(getString(R.string.txtSyncDBStatus), serverInfo.licenseHolder, serverInfo.databaseType.getName(), serverInfo.licenceUserCount);
                    return isActivationSucceeded;
                }

                // A valid syncid is written either into the syncclient table as syncclient_nr or as activationcode (for actiation purposes)
                publishProgress(getString(R.string.txtSyncCheckingSyncID) + " " + activationID);

                // Traced: an 8-character code that matches an active, uncancelled sync client
                // becomes that client's syncclient_nr. A code that matches nothing stays as typed
                // and then fails the 36-character test with the invalid-ID message. A 36-character
                // entry skips the lookup.
                if (activationID.length() < 36 && activationID.length() > 0) {
                    // a shorter entry is looked up as activationcode of an active syncclient
                    String sqlStatement = "select syncclient_nr from syncclients where storniert is null and activationcode = " + RestClient.XTRESTQuoteGUID(activationID) + " and isactive = 1";
                    String newCodeResult = RestClient.XTDBRESTOpenSqlGetFieldValue(sqlStatement, "syncclient_nr", "");
                    if (!newCodeResult.equals("")) {
                        clientID = newCodeResult;
                    } else {
                        clientID = activationID;
                    }
                } else {
                    clientID = activationID;
                }

                // check if a valid guid is provided for the client id
                if (clientID.length() == 36) {
                    // load the syncclient data for given client id
                    boolean isClientSuccess = false;
                    // The sync client record must be readable; otherwise the not-found message
                    // adds the database status.
                    JSONObject clientObj = RestClient.XTRESTGetObjectSyncClient(clientID);
                    if (clientObj != null && syncClientInfo.readFromJSON(clientObj)) {
                        isClientSuccess = true;
                    }

                    if (isClientSuccess) {
                        publishProgress(getString(R.string.txtSyncActivatingSyncID) + " " + clientID);

                        // An inactive client returns at once with its own message.
                        if (syncClientInfo.isActive) {

                            // Load the user of the sync client
                            isActivationSucceeded = false;
                            userInfo = new User();
                            // The user is loaded through syncClientInfo.userGuid, and only a
                            // readable user counts as success.
                            JSONObject userObj = RestClient.GetRESTObject("user", syncClientInfo.userGuid);
                            if (userObj != null && userInfo.readFromJSON(userObj)) {
                                isActivationSucceeded = true;
                            }
                            // For these databases restricted user rights are switched on
                            if (isActivationSucceeded && "11111111-1111-1111-1111-111111111111;2B54FD7F-CAEA-469D-8107-8D82A2235AEA".contains(RestClient.CompressGUIDOnlyBrackets(serverInfo.databaseNr))) {
                                // For the two listed database numbers the restricted-rights
                                // preference is set; contains tests for a substring of the
                                // semicolon-joined list.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("hasrestrictedrights", true);
                                editor.apply();
                            }

                            if (!isActivationSucceeded) {
                                statusMessage = String.format(getString(R.string.txtSyncActivationFailed), clientID) + "\n\n" + RestClient.lastError;
                            }

                        } else {

                            statusMessage = String.format(getString(R.string.txtSyncClientNotActive), clientID);
                            return isActivationSucceeded;

                        }

                    } else {
                        statusMessage = String.format(getString(R.string.txtSyncSyncIDNotFoundInDB), clientID) + "\n\n" + String.format(getString(R.string.txtSyncDBStatus), serverInfo.licenseHolder, serverInfo.databaseType.getName(), serverInfo.licenceUserCount);
                    }
                } else {
                    // Anything that is not 36 characters after resolution, such as an unmatched
                    // short code, ends here.
                    statusMessage = String.format(getString(R.string.txtSyncInvalidSyncID), clientID);
                }
            } catch (Exception e) {
                String errorText = e.getMessage();
                statusMessage = e.getMessage();
                if (statusMessage == null || statusMessage.equals("")) {
                    statusMessage = "Unknown Exception";
                }
            } finally {
                // syncSucceeded mirrors the result on every path, exceptions included.
                syncSucceeded = isActivationSucceeded;
            }

            return isActivationSucceeded;

        }

        /**
         * Progress arrives as text and replaces the dialog message when a dialog exists.
         */
        @Override
        protected void onProgressUpdate(String... mapswitch) {
            if (progressDialog != null) {
                progressDialog.setMessage(mapswitch[0]);
            }
        }

        /**
         * On success the confirmation shows the loaded user's first and last name and the licence
         * holder; Activate goes to SyncActivationListener and Cancel to
         * SynchronizeDialogClickListener. On failure a non-empty status is shown with
         * SyncDialogListener on its close button.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Close the progress dialog and release the wakelock
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            // Show a dialog for confirming activation of sync client for respective user
            if (syncSucceeded) {
                try
                {
                    activationMessage = String.format("%s %s", userInfo.firstName, userInfo.lastName);
                    new AlertDialog.Builder(context).setTitle(getString(R.string.txtSyncTitleActivation)).setMessage(String.format(getString(R.string.txtSyncPerformActivation), activationMessage, serverInfo.licenseHolder)).setPositiveButton(getString(R.string.txtActivate), new SyncActivationListener(this)).setNegativeButton(getString(R.string.txtCancel), new SynchronizeDialogClickListener(this)).show();
                }
                catch(Exception e)
                {
                    String errorText = e.getMessage();
                    statusMessage = e.getMessage();
                    if (statusMessage == null || statusMessage.equals("")) {
                        statusMessage = "Unknown Exception";
                    }
                }
            }
            else
            {
                // Otherwise show the status message
                if (!statusMessage.equals("")) {
                    new AlertDialog.Builder(context).setTitle(syncSucceeded ? getString(R.string.txtTitleMessage) : getString(R.string.txtTitleError)).setMessage(statusMessage).setPositiveButton(getString(R.string.txtClose), new SyncDialogListener(this)).show();
                }
            }

        }

    }

}
