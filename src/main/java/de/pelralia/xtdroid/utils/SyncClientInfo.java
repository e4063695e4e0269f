package de.pelralia.xtdroid.utils;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Sync client record filled from JSON only. It has no database read or write.
 */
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
            syncClientGuid = RestClient.GetGUIDFromJSON(jsonObject, "SyncClient_Nr");
            clientDatabaseGuid = RestClient.GetGUIDFromJSON(jsonObject, "ClientDatabase_Nr");
            serverDatabaseGuid = RestClient.GetGUIDFromJSON(jsonObject, "ServerDatabase_Nr");
            userGuid= RestClient.GetGUIDFromJSON(jsonObject, "user_nr");
            // getInt throws when IsActive is missing or not numeric. The exception is caught and
            // false returned, but the four guids above keep their new values.
            isActive = jsonObject.getInt("IsActive") == 1;
            RestClient.XTDelphiDateTimeToJavaUTC(jsonObject.optDouble("lastsyncdate"));
            RestClient.XTDelphiDateTimeToJavaUTC(jsonObject.optDouble("lastchange"));
            RestClient.XTDelphiDateTimeToJava(jsonObject.optDouble("canceled"));
            RestClient.XTDelphiDateTimeToJava(jsonObject.optDouble("datecreated"));

            ret = true;

        } catch (Exception e){
            e.getMessage();
        }

        return ret;
    }
}
