/*
 * Parses a sync client record from a server JSON object into four GUID strings and an active flag.
 * readFromJSON reads every value into locals first and copies them to the fields only after all
 * reads have returned, so a failed parse leaves the object as it was.
 */
package de.pelralia.xtdroid.utils;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import android.util.Log;

public class SyncClientInfo {
    public String syncClientGuid = "";
    public String clientDatabaseGuid = "";
    public String serverDatabaseGuid = "";
    public String userGuid = "";
    public boolean isActive = false;

    public SyncClientInfo(){
        new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        new GregorianCalendar();
        new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        new GregorianCalendar();
    }

    public boolean readFromJSON(JSONObject jsonObject){
        boolean ret = false;

        try {
            // The GUID helpers run before any field is touched, so an exception from one of them
            // also leaves the fields unchanged.
            String newSyncClientGuid = RestClient.GetGUIDFromJSON(jsonObject, "SyncClient_Nr");
            String newClientDatabaseGuid = RestClient.GetGUIDFromJSON(jsonObject, "ClientDatabase_Nr");
            String newServerDatabaseGuid = RestClient.GetGUIDFromJSON(jsonObject, "ServerDatabase_Nr");
            String newUserGuid= RestClient.GetGUIDFromJSON(jsonObject, "user_nr");
            // getInt throws when IsActive is missing or not numeric. The exception is caught and
            // false returned, and no field of this object is changed.
            boolean newIsActive = jsonObject.getInt("IsActive") == 1;
            RestClient.XTDelphiDateTimeToJavaUTC(jsonObject.optDouble("lastsyncdate"));
            RestClient.XTDelphiDateTimeToJavaUTC(jsonObject.optDouble("lastchange"));
            RestClient.XTDelphiDateTimeToJava(jsonObject.optDouble("canceled"));
            RestClient.XTDelphiDateTimeToJava(jsonObject.optDouble("datecreated"));

            syncClientGuid = newSyncClientGuid;
            clientDatabaseGuid = newClientDatabaseGuid;
            serverDatabaseGuid = newServerDatabaseGuid;
            userGuid = newUserGuid;
            isActive = newIsActive;
            ret = true;

        } catch (Exception e){
            // The failure is logged with its stack trace under the class name, and false is
            // returned.
            Log.w("SyncClientInfo", "readFromJSON failed", e);
        }

        return ret;
    }
}
