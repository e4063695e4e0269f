package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import de.pelralia.xtdroid.utils.ClientRecord;
import de.pelralia.xtdroid.utils.ProjectCancelRecord;
import de.pelralia.xtdroid.utils.ProjectRecord;
import de.pelralia.xtdroid.utils.ReportRecord;
import de.pelralia.xtdroid.utils.ServerInfo;
import de.pelralia.xtdroid.utils.SyncClientInfo;
import de.pelralia.xtdroid.utils.SyncRecord;
import de.pelralia.xtdroid.utils.TaskRecord;
import de.pelralia.xtdroid.utils.TimestampRecord;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class FormSynchronize extends Activity {


    /**
     * This is static and so shared by all instances of the activity.
     */
    static SharedPreferences prefs;

    static long getEarliestTime(FormSynchronize formSynchronize, Calendar calendar, Calendar another) {
        long earliest = 0;

        // A zero or negative second time counts as unset, so the result is 0 even when the first
        // time is set. For example, times 300 and 0 give 0.
        if( another.getTimeInMillis() > 0 )
        {

            // A first time of 0 counts as unset, so the second time is taken alone. Otherwise
            // min(0, x) would always return 0. For example, 0 and 500 give 500, while 300 and 500
            // give 300.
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

    static long getLatestTime(FormSynchronize formSynchronize, Calendar calendar, Calendar another) {
        long latest = 0;

        // The result is nonzero only when the second time is positive. For example, 300 and 500
        // give 500, but 300 and 0 give 0. No zero check is needed on the first time, because max
        // already ignores a 0 once the other value is positive.
        if( another.getTimeInMillis() > 0 )
            latest = Math.max(calendar.getTimeInMillis(), another.getTimeInMillis());

        return latest;
    }

    boolean apiUpTo5;
    boolean apiAtLeast10;

    /**
     * Both calendars are static, so every instance of this activity shares them, and they survive
     * the activity being recreated in the same process. They start at the time the class is
     * loaded, not at 0.
     */
    private static Calendar lastSync = new GregorianCalendar();
    private static Calendar endCalendar = new GregorianCalendar();
    
    private EditText syncIdField = null;
    private Button syncButton = null;
    Button cancelButton = null;
    Spinner intervalSpinner = null;
    private CheckBox sendCheckBox = null;
    CheckBox receiveCheckBox = null;

    private TextView clientsClientCountView = null;
    private TextView clientsServerCountView = null;

    private TextView labelReceive = null;
    
    private TextView clientLabel = null;
    private TextView changeCountLabel = null;
    private TextView endDateText = null;
    
    private TextView clientText = null;
    private TextView labelOne = null;
    private TextView footerClientCountView = null;
    private TextView footerServerCountView = null;
    private TextView labelFour = null;
    private TextView labelFive = null;
    private TextView detailLabel = null;
    private TextView labelSeven = null;

    private TextView infoLabel = null;

    private TableRow clientsChangesRow = null;
    private TableRow clientRow = null;
    private TableRow row3 = null;
    private TableRow lastSyncRow = null;
    private TableRow optionsRow = null;
    
    private RelativeLayout  mainLayout = null;
    private RelativeLayout  bottomLayout = null;
    private LinearLayout    buttonLayout = null;
    private LinearLayout    layoutButtons = null;

    String statusMessage = "";
    boolean syncSucceeded = false;
    
    ServerInfo serverInfo = new ServerInfo();
    SyncClientInfo syncClientInfo = new SyncClientInfo();
    
    private HashMap<String, SyncRecord>   mapOne = null;
    private HashMap<String, ClientRecord>    clients = null;
    private HashMap<String, ProjectRecord>   mapThree = null;
    private HashMap<String, ProjectCancelRecord>   cancelledProjects = null;
    private HashMap<String, TaskRecord>   mapFive = null;
    private HashMap<String, TimestampRecord>   mapSix = null;
    
    private HashMap<String, SyncRecord>   altMapOne = null;
    private HashMap<String, ClientRecord>   altMapTwo = null;
    private HashMap<String, ProjectRecord>   altMapThree = null;
    private HashMap<String, TaskRecord>   altMapFour = null;
    private HashMap<String, TimestampRecord>   altMapFive = null;
    private HashMap<String, ReportRecord>   altMapSix = null;

    int changedClients = 0;
    int changedTimestamps = 0;
    int changedSystems = 0;
    int changedReports = 0;
    int clientCount = 0;
    int changeCount = 0;
    int projectCount = 0;
    int count = 0;
    int changedTasks = 0;
    int changeCount2 = 0;
    
    int counterEleven = 0;
    int counterTwelve = 0;
    
    boolean flagOne = true;
    boolean flagTwo = true;
    boolean flagThree = true;
    boolean flagFour = true;
    boolean flagFive = true;
    boolean flagSix = true;
    
    boolean downloadClients = true;
    boolean downloadProjects = true;
    boolean downloadTasks = true;
    boolean downloadTimestamps = true;
    boolean downloadProjectCancels = true;

    boolean clientChangesPending = true;
    
    boolean flagThirteen = true;
    boolean flagFourteen = true;
    boolean flagFifteen = true;
    boolean flagSixteen = false;
    
    boolean flagSeventeen = false;
    boolean flagEighteen = false;
    boolean apiAtLeast9 = false;

    private PowerManager.WakeLock wakeLock;


    static boolean isDeviceOnline(FormSynchronize formSynchronize) {

        return de.pelralia.xtdroid.utils.XTFuncs.isOnline(formSynchronize);
    }

    static boolean isValid(FormSynchronize formSynchronize, String urlStr)
    {
        boolean valid = false;

        valid = true;

        return valid;
    }
}
