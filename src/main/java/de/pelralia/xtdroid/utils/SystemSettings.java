/*
 * Holds the database-wide settings that the server sends and the app keeps in its local system
 * table. read loads them from that table, readFromJSON loads them from a server response with each
 * group gated by the response's RESTAPILevel, and write saves them to the table and, from level 8
 * on, mirrors the switches into the app's shared preferences. readFromJSON also sets the static
 * RestClient.serverVersion. The sync and usage fields are coded integers: 0 means no setting
 * given, and write turns the other values into booleans or option strings.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class SystemSettings
{

    /**
     * Static and shared by all instances; it is only assigned in write, when restApiLevel is at
     * least 8.
     */
    private static SharedPreferences preferences;


    public XTFuncs.XTDatabasetype databaseType = XTFuncs.XTDatabasetype.Access;
    public String licenseHolder = "";
    public String databaseNr = "";
    public int licenceUserCount = 0;
    public int restApiLevel = 0;
    /**
     * Starts at 0 ms in UTC; readFromJSON replaces the Calendar object rather than setting its
     * time.
     */
    public Calendar currentServerTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public int workgroupMode = 0;
    public String pricetableIdNr = "";
    public boolean useUserRights = false;
    public int useDeleteCode = 0;
    public int syncClients = 0;
    public int syncProjects = 0;
    public int syncTodos = 0;
    public int syncTimes = 0;
    public int useClients = 0;
    public int useSubProjects = 0;
    public int useTodos = 0;
    public int usePhotoUpload = 0;
    public int photoUploadImageResolution = 0;
    public int timeFormat = 0;
    public int useLocation = 0;
    /**
     * These start at -1 and keep that value unless read, for a sync user, or readFromJSON, at
     * level 8 or more, overwrites them.
     */
    public int allowTimestampAdd = -1;
    public int allowTimestampEdit = -1;


    public SystemSettings(){
        currentServerTime .setTimeInMillis(0);
    }

    /**
     * Loads only the first row of the system table. Returns true when a row exists and every
     * column read succeeds.
     */
    public boolean read(){
        boolean ret = false;

        String SQLString = "";
        SQLString = "SELECT * from system ";

        Cursor cursor = SqlHelper.database.rawQuery(SQLString, new String[0]);

        if (cursor != null) {
            try {
                cursor.moveToFirst();

                if (cursor.getCount() > 0)  {
                    try {
                        // A missing column makes getColumnIndexOrThrow throw; the catch returns
                        // false while fields assigned before it stay changed.
                        pricetableIdNr = cursor.getString(cursor.getColumnIndexOrThrow("pricetable_id_nr"));
                        workgroupMode = cursor.getInt(cursor.getColumnIndexOrThrow("Workgroupmode"));
                        // The remaining columns are read only when XTIsSyncUser returns true;
                        // otherwise those fields keep their current values.
                        if(XTFuncs.XTIsSyncUser()){
                            restApiLevel =cursor.getInt(cursor.getColumnIndexOrThrow("RESTAPILevel"));
                            syncClients = cursor.getInt(cursor.getColumnIndexOrThrow("SyncClients"));
                            syncProjects = cursor.getInt(cursor.getColumnIndexOrThrow("SyncProjects"));
                            syncTodos = cursor.getInt(cursor.getColumnIndexOrThrow("SyncTodos"));
                            syncTimes = cursor.getInt(cursor.getColumnIndexOrThrow("SyncTimes"));
                            useUserRights = cursor.getInt(cursor.getColumnIndexOrThrow("UseUserrights")) == 1;
                            useDeleteCode = cursor.getInt(cursor.getColumnIndexOrThrow("UseDeleteCode"));
                            useClients = cursor.getInt(cursor.getColumnIndexOrThrow("UseClients"));
                            useSubProjects = cursor.getInt(cursor.getColumnIndexOrThrow("UseSubProjects"));
                            useTodos = cursor.getInt(cursor.getColumnIndexOrThrow("UseTodos"));
                            usePhotoUpload = cursor.getInt(cursor.getColumnIndexOrThrow("UsePhotoUpload"));
                            photoUploadImageResolution = cursor.getInt(cursor.getColumnIndexOrThrow("PhotoUploadImageResolution"));
                            useLocation = cursor.getInt(cursor.getColumnIndexOrThrow("UseLocation"));
                            timeFormat = cursor.getInt(cursor.getColumnIndexOrThrow("TimeFormat"));
                            allowTimestampAdd = cursor.getInt(cursor.getColumnIndexOrThrow("AllowTimestampAdd"));
                            allowTimestampEdit = cursor.getInt(cursor.getColumnIndexOrThrow("AllowTimestampEdit"));
                        }

                        ret = true;

                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return ret;
    }

    public boolean readFromJSON(JSONObject jsonObject){
        boolean ret = false;

        if (jsonObject != null) {
            try{
                // optInt gives 0 for a missing key, which selects the first enum constant. An
                // index outside the enum's range throws, and since this is the first assignment,
                // no field changes before false is returned.
                databaseType = XTFuncs.XTDatabasetype.values()[jsonObject.optInt("databasetype")];
                 int patchLevelDB =jsonObject.optInt("patchleveldb");
                licenceUserCount = jsonObject.optInt("licenceusercount");
                int licenceSyncCount = jsonObject.optInt("licencesynccount");
                int currentUserCount = jsonObject.optInt("currentusercount");
                String timeZoneName = RestClient.GetStringFromJSON(jsonObject, "timezonename");
                // restApiLevel is set before the gated blocks below, so they test the level of
                // this response, not the previous one.
                restApiLevel = jsonObject.optInt("RESTAPILevel");
                currentServerTime = RestClient.XTDelphiDateTimeToJavaUTC(jsonObject.optDouble("currentservertime"));
                licenseHolder = RestClient.GetStringFromJSON(jsonObject, "licenseholder");
                databaseNr =  RestClient.GetGUIDFromJSON(jsonObject, "database_nr");
                String  licenseNr = RestClient.GetGUIDFromJSON(jsonObject, "licence_nr");
                workgroupMode =jsonObject.optInt("Workgroupmode");

                if (restApiLevel >= 9){
                    pricetableIdNr = RestClient.GetGUIDFromJSON(jsonObject, "pricetable_id_nr");
                    int moduleActiveClients = jsonObject.optInt("ModuleActiveClients");
                    int moduleActiveBookingArchive = jsonObject.optInt("ModuleActiveBookingArchive");
                    int  moduleActiveDMS = jsonObject.optInt("ModuleActiveDMS");
                    int  moduleActiveTodo = jsonObject.optInt("ModuleActiveTodo");
                    int  moduleActiveHistory = jsonObject.optInt("ModuleActiveHistory");
                    int  moduleActivePricetables = jsonObject.optInt("ModuleActivePricetables");
                    int  moduleActiveProjectItems = jsonObject.optInt("ModuleActiveProjectItems");
                    int  moduleActiveNotes = jsonObject.optInt("ModuleActiveNotes");
                    int  moduleActiveReminders = jsonObject.optInt("ModuleActiveReminders");
                    int  moduleActiveWorkgroups =jsonObject.optInt("ModuleActiveWorkgroups");
                }

                // From level 3 the raw ordinal is remapped: 2 becomes MySQL and 3 becomes SQLite;
                // other ordinals are kept.
                if (restApiLevel >= 3){
                    if(databaseType.ordinal() == 2){ databaseType = XTFuncs.XTDatabasetype.MySQL;}
                    else if( databaseType.ordinal() == 3)
                        databaseType = XTFuncs.XTDatabasetype.SQLite;
                }

                // This static value is visible to every user of RestClient and changes on each
                // successful parse up to this point.
                RestClient.serverVersion = restApiLevel;

                // Below level 8 these fields keep their previous values instead of being reset to
                // 0.
                if (restApiLevel >= 8){
                    syncClients = jsonObject.optInt("SyncClients");
                    syncProjects = jsonObject.optInt("SyncProjects");
                    syncTodos = jsonObject.optInt("SyncTodos");
                    syncTimes = jsonObject.optInt("SyncTimes");
                    useUserRights =jsonObject.optInt("UseUserrights") == 1;
                    useDeleteCode = jsonObject.optInt("UseDeleteCode");
                    useClients = jsonObject.optInt("UseClients");
                    useSubProjects = jsonObject.optInt("UseSubProjects");
                    useTodos = jsonObject.optInt("UseTodos");
                    usePhotoUpload =jsonObject. optInt("UsePhotoUpload");
                    photoUploadImageResolution = jsonObject. optInt("PhotoUploadImageResolution");
                    useLocation = jsonObject.optInt("UseLocation");
                    timeFormat = jsonObject.optInt("TimeFormat");
                    allowTimestampAdd = jsonObject.optInt("AllowTimestampAdd");
                    allowTimestampEdit = jsonObject.optInt("AllowTimestampEdit");
                }

                ret = true;

            } catch (Exception e){
                e.getMessage();
            }
        }

        return  ret;
    }

    /**
     * Only the fields put below reach the table; licenseHolder, databaseNr, databaseType,
     * licenceUserCount and currentServerTime stay in memory only.
     */
    public boolean write(Context context){
        ContentValues cv = new ContentValues();

        boolean ret = false;

        cv.put("Workgroupmode", workgroupMode);
        cv.put("pricetable_id_nr", pricetableIdNr);
        cv.put("RESTAPILevel", restApiLevel);
        cv.put("SyncClients", syncClients);
        cv.put("SyncProjects", syncProjects);
        cv.put("SyncTodos", syncTodos);
        cv.put("SyncTimes", syncTimes);
        cv.put("UseUserrights", useUserRights);
        cv.put("UseDeleteCode", useDeleteCode);
        cv.put("UseClients", useClients);
        cv.put("UseSubProjects", useSubProjects);
        cv.put("UseTodos", useTodos);
        cv.put("UsePhotoUpload", usePhotoUpload);
        cv.put("PhotoUploadImageResolution", photoUploadImageResolution);
        cv.put("UseLocation", useLocation);
        cv.put("TimeFormat", timeFormat);
        cv.put("AllowTimestampAdd", allowTimestampAdd);
        cv.put("AllowTimestampEdit", allowTimestampEdit);

        try {
            // When OpenSqlCheck returns false a row is inserted. Otherwise the update's where
            // clause system_nr = system_nr matches every row whose system_nr is not null, since
            // NULL = NULL is not true in SQL.
            if (!SqlHelper.OpenSqlCheck("select count(*) from system"))
            {
                ret = SqlHelper.database.insert("system", null, cv) > -1;
            }
            else
            {
                ret = SqlHelper.database.update("system", cv, "system_nr = system_nr", new String[]{}) > -1;
            }
        }
        catch (Exception e)
        {
            e.getMessage();
        }

        // Preferences are written whenever the level is 8 or more, whether or not the table write
        // above succeeded; the return value reflects only the table write.
        if (restApiLevel >= 8) {
            preferences = PreferencesEdit.getXTPreferences(context);

            // a value of 0 leaves the corresponding preference unchanged
            SharedPreferences.Editor prefEditor = preferences.edit();
            // Both the send and the get preference get the same value: 1 gives false, and any
            // other non-zero value, e.g. 2, gives true.
            if (syncClients != 0){
                prefEditor.putBoolean("sync_send_clients", syncClients != 1);
                prefEditor.putBoolean("sync_get_clients", syncClients != 1);
            }

            if (syncProjects != 0){
                prefEditor.putBoolean("sync_send_projects", syncProjects != 1);
                prefEditor.putBoolean("sync_get_projects", syncProjects != 1);}

            if (syncTodos != 0){
                prefEditor.putBoolean("sync_send_todos", syncTodos != 1);
                prefEditor.putBoolean("sync_get_todos", syncTodos != 1);}

            if (syncTimes != 0){
                prefEditor.putBoolean("sync_send_timestamps", syncTimes != 1);
                prefEditor.putBoolean("sync_get_timestamps", syncTimes != 1);}

            if (useClients != 0)
                prefEditor.putBoolean("useclients", useClients != 1);

            if (useSubProjects != 0)
                prefEditor.putBoolean("usemainprojects", useSubProjects != 1);

            if (useTodos != 0)
                prefEditor.putBoolean("usetodos", useTodos != 1);

            // Stored as a string one below the setting, e.g. useLocation 3 becomes "2". Locale.US
            // keeps the digits ASCII whatever the device locale.
            if (useLocation != 0)
                prefEditor.putString("gpsmode", String.format(Locale.US,"%d", useLocation -1));

            if (timeFormat != 0)
                prefEditor.putString("timeformat", String.format(Locale.US, "%d", timeFormat -1));

            // Unlike the != 1 tests above, only 2 gives true here, so a value of 3 turns
            // usephotoupload off while it would turn useclients on.
            if (usePhotoUpload != 0)
                prefEditor.putBoolean("usephotoupload", usePhotoUpload == 2);

            if (photoUploadImageResolution != 0)
                prefEditor.putString("photoupload_shrinkmode", String.format(Locale.US, "%d", photoUploadImageResolution -1));

            if (useDeleteCode != 0)
                prefEditor.putBoolean("usedeletecode", useDeleteCode == 2);

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            prefEditor.apply();
        }
        return ret;
    }
}
