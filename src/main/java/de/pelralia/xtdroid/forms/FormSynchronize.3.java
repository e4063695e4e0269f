package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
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

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditSyncConnection;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.RestClient;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class FormSynchronize extends Activity {
    /**
     * Static, so it is shared by all instances and reassigned in each onCreate.
     */
    static SharedPreferences prefs;
    private EditText syncIdField=null;
    private Button syncButton=null;
    Button cancelButton=null;
    Spinner intervalSpinner=null;
    private RelativeLayout mainLayout =null;
    private RelativeLayout bottomLayout =null;
    private CheckBox sendCheckBox =null;
    CheckBox receiveCheckBox =null;
    private TextView clientsClientCountView =null;
    private TextView clientsServerCountView =null;
    private TextView labelReceive =null;  //"Projekte vom Client"
    private TextView clientLabel =null;   //"Projekte vom Server"
    private TextView changeCountLabel =null; //"Zeitstempel vom Client"
    private TextView endDateText =null;  //"Zeitstempel vom Server"
    private TextView clientText =null;   //"Tätigkeiten vom Client"
    private TextView labelOne =null;   //"Tätigkeiten vom Server"
    private TextView footerClientCountView =null; //"Gesamt zum Server"
    private TextView footerServerCountView =null; //"Gesamt vom Server"
    private TextView labelFour =null;
    private TextView labelFive =null;
    private TextView detailLabel =null;
    private TextView labelSeven =null;
    private TextView infoLabel =null;
    private TableRow clientsChangesRow =null; //"Aenderungen Zeile1 Kunden"
    private TableRow clientRow =null;  //"Aenderungen Zeile2 Projekte"
    private TableRow row3 =null;  //"Aenderungen Zeile3 Tätigkeiten"
    private TableRow lastSyncRow =null; //"Aenderungen Zeile4 Zeitstempel"
    private TableRow optionsRow =null;
    private LinearLayout buttonLayout=null;
    private LinearLayout layoutButtons=null;
    private PowerManager.WakeLock wakeLock;
    private HashMap<String, Project> projectMap = null;

    /**
     * Static, so these values outlive a single activity instance within the process.
     */
    private static Calendar lastSync = new GregorianCalendar();
    private static Calendar endCalendar = new GregorianCalendar();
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

    /**
     * Filtered totals of pending changes, computed in displayChanges.
     */
    int counterEleven = 0;  //5 Tabellen Send
    int counterTwelve = 0; //5 Tabellen Receive

    boolean flagOne =true;   //Clients send
    boolean flagTwo =true;     //Projects send
    boolean flagThree =true;     //Tasks send
    boolean flagFour =true;    //Timestamps send
    boolean flagFive =true;  //System send
    boolean flagSix =true;  //pdf reports send
    boolean downloadClients =true;  //Clients receive
    boolean downloadProjects =true;  //Projects receive
    boolean downloadTasks =true;   //Tasks receive
    boolean downloadTimestamps =true;    //Timestamps receive
    boolean downloadProjectCancels =true; //System receive
    boolean flagFourteen =true;    //Recalculate projects on server
    boolean flagFifteen =true;     //Recalculate tasks on server




    /**
     * Dialog 0 is the one opened when a server is set but no sync ID is.
     */
    public class OpenDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showDialog(0);
        }
    }

    public class ConnectionSettingsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(v.getContext(), PreferencesEditSyncConnection.class);
            v.getContext().startActivity(i);
        }
    }


    public void displaystatus(){
        //Show button  "Keine Server-Verbindung" ?
        buttonLayout.setVisibility(RestClient.host.equals("")?View.VISIBLE:View.GONE);
        //show button "Keine SyncID" ?
        layoutButtons.setVisibility(RestClient.host.equals("")||
                !SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null", "").equals("") ? View.GONE : View.VISIBLE);
        //show Sync Date
        TableRow trSyncDate = findViewById(R.id.trSyncDate);
        trSyncDate.setVisibility(lastSync.getTimeInMillis() != 0 ? View.VISIBLE : View.GONE);

        // Read-only. It only displays the start of the chosen range.
        syncIdField.setEnabled(false);
        //Show last synchronization date in a text box
        if (lastSync.getTimeInMillis() > 0) {
            String isoDate= XTFuncs.XTGetWeekDayShort(lastSync)+ " ";
            // Date only for day-based ranges, whose time is midnight anyway. Positions 0 and 1
            // also show the time and the UTC offset.
            if (intervalSpinner.getSelectedItemPosition()>1) {
                isoDate=isoDate+ XTFuncs.shortDateFormat.format(XTFuncs.XTDateTimeLocalToUTC(lastSync).getTime());
            } else {
                isoDate=isoDate+XTFuncs.mediumDateFormat.format(XTFuncs.XTDateTimeLocalToUTC(lastSync).getTime())+ " "
                        + XTFuncs.hourMinuteFormat.format(XTFuncs.XTDateTimeLocalToUTC(lastSync).getTime());
                TimeZone timeZone  = TimeZone.getDefault();
                // Integer division drops any partial hour, so an offset of +5:30 (19800000 ms)
                // shows as "UTC+5". Negative offsets get their own minus sign from %d, so only
                // non-negative ones need the explicit "+".
                int timeZoneOffset=timeZone.getOffset(lastSync.getTimeInMillis())/1000/60/60;
                isoDate=isoDate + String.format(Locale.US," (UTC%s%d)", timeZoneOffset>=0?"+":"",timeZoneOffset);
            }
            syncIdField.setText(isoDate);
        } else {
            syncIdField.setText("");
        }

        String labelSend = "";
        String labelRec = "";

//        Text "receive from server..."
        if (downloadClients) {labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtClients)); }
        if (downloadProjects) {labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtProjects)); }
        if (downloadTasks){labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtTasks));}
        if (downloadTimestamps) {labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtTimestamps));}
        if (downloadProjectCancels) {labelRec = labelRec + String.format("\u2022 %s<br>", getString(R.string.txtSystem));}

        // The "only" heading appears only when at least one category is listed.
        String tempText = !labelRec.equals("")? (getString(R.string.txtOnly)+"<br>"+labelRec) : labelRec;
        labelSeven.setText(Html.fromHtml(tempText));

//        Text "Send to server"
        if (flagOne){labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtClients)); }
        if (flagTwo) {labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtProjects)); }
        if (flagThree) {labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtTasks));}
        if (flagFour) {labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtTimestamps));}
        // PDF reports are listed only when photo upload or signature is enabled.
        if (flagSix && (MyApplication.photoUploadAllowed || MyApplication.signatureEnabled)) {labelSend = labelSend + String.format("\u2022 %s<br>", getString(R.string.txtPDFReports)); }
        tempText=   !labelSend.equals("")? (getString(R.string.txtOnly)+"<br>"+labelSend) : labelSend;
        infoLabel.setText(Html.fromHtml(tempText));

//show or hide labels
        infoLabel.setVisibility(flagOne&&flagTwo&&flagThree&&flagFour&&(flagSix||(!MyApplication.photoUploadAllowed && !MyApplication.signatureEnabled)) ?View.GONE:View.VISIBLE);
        // Depends only on the first four receive categories. The system category does not affect
        // this label.
        labelSeven.setVisibility((downloadClients&&downloadProjects&&downloadTasks&&downloadTimestamps )?View.GONE:View.VISIBLE);
        // INVISIBLE keeps the count's space in the table row. Whole rows are removed with GONE
        // below.
        clientsClientCountView.setVisibility(flagOne&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        labelReceive.setVisibility(flagTwo&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        clientText.setVisibility(flagThree&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        changeCountLabel.setVisibility(flagFour&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        labelFour.setVisibility(flagFive&& sendCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        detailLabel.setVisibility(flagSix&& sendCheckBox.isChecked()&&(MyApplication.photoUploadAllowed||MyApplication.signatureEnabled)?View.VISIBLE:View.INVISIBLE);
        clientsServerCountView.setVisibility(downloadClients&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        clientLabel.setVisibility(downloadProjects&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        labelOne.setVisibility(downloadTasks&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        endDateText.setVisibility(downloadTimestamps&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        labelFive.setVisibility(downloadProjectCancels&& receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);

        //Hide rows that are neither sent nor received
        clientsChangesRow.setVisibility(!flagOne &&!downloadClients?View.GONE:View.VISIBLE);
        clientRow.setVisibility(!flagTwo &&!downloadProjects?View.GONE:View.VISIBLE);
        row3.setVisibility(!flagThree &&!downloadTasks?View.GONE:View.VISIBLE);
        lastSyncRow.setVisibility(!flagFour &&!downloadTimestamps?View.GONE:View.VISIBLE);
        // PDF reports can only be sent, so this row depends on the send side and the feature
        // switches alone.
        optionsRow.setVisibility((flagSix && (MyApplication.photoUploadAllowed || MyApplication.signatureEnabled)) ?View.VISIBLE:View.GONE);

        //Display change counters under receive and send
        footerClientCountView.setVisibility((!flagOne &&!flagTwo &&!flagThree &&!flagFour&&!flagSix)|| !sendCheckBox.isChecked()?View.INVISIBLE:View.VISIBLE);
        footerServerCountView.setVisibility((downloadClients ||downloadProjects||downloadTasks||downloadTimestamps||downloadProjectCancels) && receiveCheckBox.isChecked()?View.VISIBLE:View.INVISIBLE);
        //hide receive box
        bottomLayout.setVisibility((!downloadClients &&!downloadProjects&&!downloadTasks&&!downloadTimestamps&&!downloadProjectCancels)?View.GONE:View.VISIBLE);
        //hide send box
        mainLayout.setVisibility(flagOne|| flagTwo|| flagThree|| flagFour|| flagSix?View.VISIBLE:View.GONE);

        //Synchronize button
        boolean synchronizeEnabled = (receiveCheckBox.isChecked() && bottomLayout.getVisibility() == View.VISIBLE && counterTwelve>0)
                || (sendCheckBox.isChecked() && mainLayout.getVisibility() == View.VISIBLE && counterEleven>0);
//not allowed if syncclient_nr is not set
        if (synchronizeEnabled && SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null ", "").equals("")){
            synchronizeEnabled = false;
        }
        syncButton.setEnabled(synchronizeEnabled);
        syncButton.setTextColor(synchronizeEnabled? getResources().getColor(R.color.white) : getResources().getColor(R.color.lightgray));

        //Check connection button
        cancelButton.setEnabled(!RestClient.host.equals(""));
        cancelButton.setTextColor(cancelButton.isEnabled()? getResources().getColor(R.color.white) : getResources().getColor(R.color.lightgray));
    }


    public void onClickSynchronize(View view) {
        // Order of checks: first a connection, then a sync ID, and only then the synchronization
        // itself.
        if (RestClient.host.equals("")) {
            startActivity(new Intent(this, PreferencesEditSyncConnection.class));
        } else {
            if (SqlHelper.OpenSqlGetFieldValue("select syncclient_nr from system where system_nr is not null ", "").equals("")) {
                showDialog(0);
            } else {
                syncrecordswithprogress();
            }
        }
    }

    private void loadSyncSettings() {

        // Send categories need both the preference and XTFuncs permission. PDF reports and all
        // receive categories depend on the preference alone. Every preference defaults to true.
        flagOne = (prefs.getBoolean("sync_send_clients", true) && XTFuncs.XTSyncCanSendClients());
        flagTwo = (prefs.getBoolean("sync_send_projects", true) && XTFuncs.XTSyncCanSendProjects());
        flagThree = (prefs.getBoolean("sync_send_todos", true) && XTFuncs.XTSyncCanSendTodos());
        flagFour = (prefs.getBoolean("sync_send_timestamps", true) && XTFuncs.XTSyncCanSendTimes());
        flagSix = prefs.getBoolean("sync_send_pdfreports", true);

        downloadClients = prefs.getBoolean("sync_get_clients", true);
        downloadProjects = prefs.getBoolean("sync_get_projects", true);
        downloadTasks = prefs.getBoolean("sync_get_todos", true);
        downloadTimestamps = prefs.getBoolean("sync_get_timestamps", true);
        downloadProjectCancels = prefs.getBoolean("sync_get_system", true);
    }

    public void CalcSyncDate(int selectedItemPosition) {
        // Always rebuilds from the current time in the same time zone, so choosing the same range
        // twice gives a fresh value instead of subtracting again from the previous result.
        lastSync = new GregorianCalendar(lastSync.getTimeZone());
        
        // Ranges above 1 are measured from midnight today. At 14:25, position 3 gives yesterday
        // 00:00 and position 2, which has no case below, gives today 00:00.
        if (selectedItemPosition>1){
            lastSync = XTFuncs.XTDateClearTime((GregorianCalendar)lastSync);
        }
        switch (selectedItemPosition) {
            case 0:
                // Position 0 means "since the last stored sync". If no sync was ever stored,
                // endCalendar is 0 and this behaves like position 6.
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
                // A time of 0 means everything. displaystatus then hides the sync date row and
                // clears the date field.
                lastSync.setTimeInMillis(0);
                break;
        }  //Selection of combo box
    }


    public void checkconnectionwithprogress() {
        if (!RestClient.host.equals("")) {
            CheckConnectionTask checkConnectionTask = new CheckConnectionTask(this);
            checkConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Resets the filtered totals as well, so the sync button stays disabled until displayChanges
     * recomputes them.
     */
    public void clearChangecount() {
        changedClients = 0;
        changedTimestamps = 0;
        changedSystems = 0;
        changedReports = 0;
        changeCount = 0;

        clientCount = 0;
        projectCount = 0;
        count = 0;
        changedTasks = 0;
        changeCount2 = 0;

        counterEleven = 0;
        counterTwelve = 0;
    }


    public void displayChanges() {

        // Totals add only the categories enabled for that direction, but the individual count
        // fields below are always filled. The footer and the sync button use only these totals.
        counterTwelve = 0; //get value of counters with only those connected to a checkbox
        if (downloadClients) {counterTwelve +=  clientCount;}
        if (downloadProjects) {counterTwelve += projectCount;}
        if (downloadTasks) {counterTwelve += count;}
        if (downloadTimestamps) {counterTwelve += changedTasks;}
        if (downloadProjectCancels) {counterTwelve +=  changeCount2;}

        counterEleven = 0;
        if (flagOne) {counterEleven +=changedClients;}
        if (flagTwo) {counterEleven +=changedTimestamps;}
        if (flagThree) {counterEleven +=changedSystems;}
        if (flagFour) {counterEleven +=changedReports;}
        if (flagSix) {counterEleven +=changeCount;}

        clientsClientCountView.setText(String.format(Locale.getDefault(),"%d ", changedClients));
        labelReceive.setText(String.format(Locale.getDefault(),"%d ", changedTimestamps));
        clientText.setText(String.format(Locale.getDefault(),"%d ", changedSystems));
        changeCountLabel.setText(String.format(Locale.getDefault(),"%d ", changedReports));
        detailLabel.setText(String.format(Locale.getDefault(),"%d ", changeCount));
        labelFour.setText( " " );

        clientsServerCountView.setText(String.format(Locale.getDefault(),"%d ", clientCount));
        clientLabel.setText(String.format(Locale.getDefault(),"%d ", projectCount));
        labelOne.setText(String.format(Locale.getDefault(),"%d ", count));
        endDateText.setText(String.format(Locale.getDefault(),"%d ", changedTasks));
        labelFive.setText( String.format(Locale.getDefault(),"%d ", changeCount2));

        footerClientCountView.setText(String.format(Locale.getDefault(),"%d ", counterEleven));
        footerServerCountView.setText(String.format(Locale.getDefault(),"%d ", counterTwelve));
        // Must run after the totals are computed, because displaystatus decides from them whether
        // the sync button is enabled.
        displaystatus();
    }

    public void getDialogControls() {
        syncIdField = findViewById(R.id.edSyncDate);
        intervalSpinner = findViewById(R.id.spSyncrange);
        sendCheckBox = findViewById(R.id.chkbxSend);
        receiveCheckBox = findViewById(R.id.chkbxReceive);

        clientsClientCountView = findViewById(R.id.tvChangesClientsClient);
        labelReceive = findViewById(R.id.tvChangesProjectsClient);
        clientText = findViewById(R.id.tvChangesTodosClient);
        changeCountLabel = findViewById(R.id.tvChangesTimesClient);

        clientsServerCountView = findViewById(R.id.tvChangesClientsServer);
        clientLabel = findViewById(R.id.tvChangesProjectsServer);
        labelOne = findViewById(R.id.tvChangesTodosServer);
        endDateText = findViewById(R.id.tvChangesTimesServer);
        labelFour = findViewById(R.id.tvChangesSystemClient);
        labelFive = findViewById(R.id.tvChangesSystemServer);
        detailLabel=findViewById(R.id.tvChangesPDFReportsClient);

        footerClientCountView = findViewById(R.id.tvChangesFooterClient);
        footerServerCountView = findViewById(R.id.tvChangesFooterServer);


        //HideRows
        clientsChangesRow=findViewById(R.id.trChangesClients);
        clientRow=findViewById(R.id.trChangesProjects);
        row3=findViewById(R.id.trChangesTodos);
        lastSyncRow=findViewById(R.id.trChangesTimes);
        optionsRow=findViewById(R.id.trChangesPDFReports);

        //Hide panels
        mainLayout = findViewById(R.id.paSend);
        bottomLayout = findViewById(R.id.paReceive);

        //show text which records are selected for sending and receiving
        infoLabel=findViewById(R.id.tvSend);
        labelSeven=findViewById(R.id.tvReceive);

        buttonLayout=findViewById(R.id.paNoWebserver);
        buttonLayout.setOnClickListener(new ConnectionSettingsListener());
        buttonLayout.setFocusable(true);

        layoutButtons=findViewById(R.id.paNoSyncID);
        layoutButtons.setOnClickListener(new OpenDialogListener());
        layoutButtons.setFocusable(true);

        syncButton=findViewById(R.id.btnSync);
        cancelButton=findViewById(R.id.btnCheckConnection);
    }

    public void onClickCancel(View view) {finish();}
    public void onClickCheckConnection(View view) {
        // Recomputed from the current time right before the check, so a screen left open does not
        // use a stale range start.
        CalcSyncDate(intervalSpinner.getSelectedItemPosition());
        checkconnectionwithprogress();
    }
    public void onClickDisplaystatus(View view) {
        displaystatus();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.synchronize);
        MyApplication.manageActionbar(this);
        // requireNonNull throws at once if the power service is unavailable.
        PowerManager powerManager = (PowerManager) Objects.requireNonNull(this.getSystemService(Context.POWER_SERVICE));
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "xtdroid:DoNotDimScreen");

        prefs = PreferencesEdit.getXTPreferences(this);
        // 0 when no sync date was ever stored.
        endCalendar.setTimeInMillis(prefs.getLong("sync_lastsyncdate", 0));

        getDialogControls();

        RestClient.readSettings(this);
        // Registered before setSelection below so that the restored range is also delivered here
        // and saved back.
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selectedItemPosition, long id) {
                CalcSyncDate(selectedItemPosition);
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the index only; 428 restores it with default 6, which means everything.
                editor.putInt("sync_syncrange", intervalSpinner.getSelectedItemPosition());
                editor.apply();

                // Checks automatically only when a host and a sync ID are both set. Otherwise the
                // hint panels guide the user.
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
        intervalSpinner.setSelection(prefs.getInt("sync_syncrange", 6));
        sendCheckBox.setChecked(prefs.getBoolean("sync_send_data", true));
        receiveCheckBox.setChecked(prefs.getBoolean("sync_receive_data", true));
        flagFourteen = prefs.getBoolean("sync_recalc_projects_on_server", true);
        flagFifteen = prefs.getBoolean("sync_recalc_tasks_on_server", true);


        //Re-check the connection when the receive checkbox is clicked

        receiveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the check-connection button's click handling instead of repeating it
                // here.
                findViewById(R.id.btnCheckConnection).performClick();

            }

        });

        // The welcome screen in mode 2 is shown once. The flag is cleared right away, so returning
        // to this screen does not show it again.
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
               showDialog(0);
        }
        displaystatus();
    }

}
