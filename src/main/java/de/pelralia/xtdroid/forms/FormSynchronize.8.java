package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import de.pelralia.xtdroid.utils.ProjectInfo;
import de.pelralia.xtdroid.utils.ServerInfo;
import de.pelralia.xtdroid.utils.SyncClientInfo;
import de.pelralia.xtdroid.utils.UserInfo;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.XTRestFuncs;
import de.pelralia.xtdroidtrial.R;
import java.util.HashMap;
import org.json.JSONObject;

public class FormSynchronize extends Activity {

    private EditText syncIdField = null;
    private Button syncButton = null;
    Button cancelButton = null;
    Spinner intervalSpinner = null;
    private CheckBox sendCheckBox = null;
    CheckBox receiveCheckBox = null;
    private TextView clientLabel = null;
    private TextView changeCountLabel = null;
    private TextView endDateText = null;
    private TableRow optionsRow = null;
    private LinearLayout buttonLayout = null;
    String statusMessage = "";
    boolean syncSucceeded = false;
    // Server information, read from the REST API
    ServerInfo serverInfo = new ServerInfo();
    // Sync client information, read from the REST API
    SyncClientInfo syncClientInfo = new SyncClientInfo();
    private HashMap<String, ProjectInfo> projectMap = null;
    int changeCount = 0;
    int projectCount = 0;
    // Flag, set to true as default
    boolean clientChangesPending = true;
    // Flag taken from checkbox state when a task starts
    boolean flagThirteen = true;
    // Wakelock to keep process active
    private PowerManager.WakeLock wakeLock;
    // App settings storage
    static SharedPreferences prefs;

    class CheckConnectionTask extends AsyncTask<Void, String, Boolean> {

        // Dialogs
        ProgressDialog progressDialog = null;

        // Context
        Context context = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            return doInBackground();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reset counter for summarizing a sync operation
            clearChangecount();

            // Disable button
            cancelButton.setEnabled(false);

            // Create a new progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.txtPleaseWait));
            progressDialog.setMessage(getString(R.string.txtSyncConnectingToServer) + " " + XTRestFuncs.host);
            progressDialog.setMax(0);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.txtCancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    clearChangecount();
                    displayChanges();
                    XTFuncs.XTShowToast(context, getString(R.string.txtSyncAborted), XTFuncs.XTToastPosition.CENTER, 1);
                }

            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    clearChangecount();
                    displayChanges();
                    XTFuncs.XTShowToast(context, getString(R.string.txtSyncAborted), XTFuncs.XTToastPosition.CENTER, 1);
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

            flagThirteen = sendCheckBox.isChecked();

            wakeLock.acquire();

        }

    }

    class ActivationTask extends AsyncTask<String, String, Boolean> {

        // Dialogs
        ProgressDialog progressDialog = null;

        // String for activation message
        String activationMessage = "";

        // User Info class
        UserInfo userInfo = null;

        // Context
        Context context = null;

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
                    cancel(true);
                    clearChangecount();
                    displayChanges();
                    XTFuncs.XTShowToast(context, getString(R.string.txtSyncAborted), XTFuncs.XTToastPosition.CENTER, 1);
                }

            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    clearChangecount();
                    displayChanges();
                    XTFuncs.XTShowToast(context, getString(R.string.txtSyncAborted), XTFuncs.XTToastPosition.CENTER, 1);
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

            flagThirteen = sendCheckBox.isChecked();

            wakeLock.acquire();

        }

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
                publishProgress(getString(R.string.txtSyncConnectingToServer) + " " + XTRestFuncs.host);

                if (!isDeviceOnline(FormSynchronize.this)) {
                    statusMessage = getString(R.string.txtSyncNoInternet);
                    return isActivationSucceeded;
                }

                publishProgress(getString(R.string.txtSyncCheckServerConnection) + "\n" + XTRestFuncs.host + "\n");

                // First step is just to check if a connection to server can be established by receiving server information
                boolean isServerConnected = false;
                if (!isCancelled()) {
                    JSONObject systemObj = XTRestFuncs.XTRESTGetObjectSystem();
                    if (systemObj != null && serverInfo.readFromJSON(systemObj)) {
                        XTRestFuncs.databaseTypeIndex = serverInfo.databaseType.ordinal();
                        isServerConnected = true;
                    }
                }
                if (!isServerConnected) {
                    statusMessage = getString(R.string.txtSyncNoServerConnection) + "\n" + XTRestFuncs.host;
                    if (!XTRestFuncs.lastError.equals("")) {
                        statusMessage = statusMessage + "\n\n" + XTRestFuncs.lastError;
                    }
                    return isActivationSucceeded;
                }

                if (activationID.equals("")) {
                    statusMessage = getString(R.string.txtSyncPleaseEnterSyncID);
                    return isActivationSucceeded;
                }

                // Check if restapi level is high enough
                if (serverInfo.restApiLevel < 2) {
                    statusMessage = String.format(getString(R.string.txtSyncServerWrongRESTAPILevel), serverInfo.licenseHolder, serverInfo.restApiLevel, 2);
                    return isActivationSucceeded;
                }

                // The user amount is limited to maximum 50 users
                if (serverInfo.licenceUserCount > 50) {
                    statusMessage = String.format(getString(R.string.txtSyncMobileSyncOnlyForSingleUser), 50);
                    statusMessage = statusMessage + "\n\n" + String.format(getString(R.string.txtSyncDBStatus), serverInfo.licenseHolder, serverInfo.databaseType.getName(), serverInfo.licenceUserCount);
                    return isActivationSucceeded;
                }

                // A valid syncid is written either into the syncclient table as syncclient_nr or as activationcode (for actiation purposes)
                publishProgress(getString(R.string.txtSyncCheckingSyncID) + " " + activationID);

                if (activationID.length() < 36 && activationID.length() > 0) {
                    // a shorter entry is looked up as activationcode of an active syncclient
                    String sqlStatement = "select syncclient_nr from syncclients where storniert is null and activationcode = " + XTRestFuncs.XTRESTQuoteGUID(activationID) + " and isactive = 1";
                    String newCodeResult = XTRestFuncs.XTDBRESTOpenSqlGetFieldValue(sqlStatement, "syncclient_nr", "");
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
                    JSONObject clientObj = XTRestFuncs.XTRESTGetObjectSyncClient(clientID);
                    if (clientObj != null && syncClientInfo.readFromJSON(clientObj)) {
                        isClientSuccess = true;
                    }

                    if (isClientSuccess) {
                        publishProgress(getString(R.string.txtSyncActivatingSyncID) + " " + clientID);

                        if (syncClientInfo.isActive) {

                            // Load the user of the sync client
                            isActivationSucceeded = false;
                            userInfo = new UserInfo();
                            JSONObject userObj = XTRestFuncs.GetRESTObject("user", syncClientInfo.userGuid);
                            if (userObj != null && userInfo.readFromJSON(userObj)) {
                                isActivationSucceeded = true;
                            }
                            // For these databases restricted user rights are switched on
                            if (isActivationSucceeded && "11111111-1111-1111-1111-111111111111;2B54FD7F-CAEA-469D-8107-8D82A2235AEA".contains(XTRestFuncs.CompressGUIDOnlyBrackets(serverInfo.databaseNr))) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("userestrictedrights", true);
                                editor.apply();
                            }

                            if (!isActivationSucceeded) {
                                statusMessage = String.format(getString(R.string.txtSyncActivationFailed), clientID) + "\n\n" + XTRestFuncs.lastError;
                            }

                        } else {

                            statusMessage = String.format(getString(R.string.txtSyncClientNotActive), clientID);
                            return isActivationSucceeded;

                        }

                    } else {
                        statusMessage = String.format(getString(R.string.txtSyncSyncIDNotFoundInDB), clientID) + "\n\n" + String.format(getString(R.string.txtSyncDBStatus), serverInfo.licenseHolder, serverInfo.databaseType.getName(), serverInfo.licenceUserCount);
                    }
                } else {
                    statusMessage = String.format(getString(R.string.txtSyncInvalidSyncID), clientID);
                }
            } catch (Exception e) {
                String errorText = e.getMessage();
                statusMessage = e.getMessage();
                if (statusMessage == null || statusMessage.equals("")) {
                    statusMessage = "Unknown Exception";
                }
            } finally {
                syncSucceeded = isActivationSucceeded;
            }

            return isActivationSucceeded;

        }

        @Override
        protected void onProgressUpdate(String... mapswitch) {
            if (progressDialog != null) {
                progressDialog.setMessage(mapswitch[0]);
            }
        }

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
