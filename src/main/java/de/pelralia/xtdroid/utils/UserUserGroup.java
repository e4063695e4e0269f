/*
 * Holds one user-to-user-group record and moves it between a server JSON object, these public
 * fields and the userusergroups SQLite table. readFromJSON fills the fields, and write stores them
 * as an insert or an update keyed by userusergroup_nr. read loads a row with a null storniert back
 * by that key. Every method returns a success flag instead of throwing. lastChange is a UTC
 * Calendar, while cancelled uses the default zone.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import de.pelralia.xtdroid.database.SqlHelper;

//
// ein UserUserGroup-Datensatz
//

public class UserUserGroup {

    public String userUserGroupNr="";
    public String userGroupNr="";
    public String userNr="";
    public Calendar lastChange= new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar cancelled= new GregorianCalendar();

    /**
     * Both dates start at epoch 0, matching the value read assigns for a null column.
     */
    public UserUserGroup(){
        lastChange.setTimeInMillis(0);
        cancelled.setTimeInMillis(0);
    }

    //
    // checke, ob der UserUserGroup-Datensatz zu der übergebene UserUserGroup Nummer vorhanden ist.
    // Wenn ja -> Daten laden und boolean true zurückgeben, wenn nicht boolean false zurückgeben
    //
    public boolean read(String userUserGroupNr){

        boolean success= false;

        // The normalised key is kept in the field before the query runs, so it stays changed even
        // when the lookup finds nothing.
        this.userUserGroupNr=RestClient.UncompressGUIDNoBrackets(userUserGroupNr);

        if (this.userUserGroupNr.equals("")){
            success=false;
            return success;
        }

        String sql= "SELECT userusergroup_nr, usergroup_nr,user_nr, lastchange,storniert " +
                "  from userusergroups " +
                " where storniert is null " +
                " and userusergroup_nr = ?";

        // The key is bound as a parameter here, so it needs no quote escaping, unlike the count
        // query in write.
        Cursor cursor = SqlHelper.database.rawQuery(sql, new String[]{this.userUserGroupNr});
        try {
            if (cursor != null) {
                // For an empty result moveToFirst fails, and the count check then skips loading.
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    try {
                        this.userUserGroupNr=cursor.getString(cursor.getColumnIndexOrThrow("userusergroup_nr"));
                        this.userGroupNr=cursor.getString(cursor.getColumnIndexOrThrow("usergroup_nr"));
                        this.userNr= cursor.getString(cursor.getColumnIndexOrThrow("user_nr"));

                        // An absent column gives -1 from getColumnIndex, and the field keeps its
                        // previous value.
                        if (cursor.getColumnIndex("lastchange")>-1){
                            if (!cursor.isNull(cursor.getColumnIndexOrThrow("lastchange")))
                                this.lastChange.setTimeInMillis((cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"))));
                            else
                                this.lastChange.setTimeInMillis(0);
                        }

                        // Only rows with a null storniert pass the WHERE clause, so a loaded row
                        // always sets cancelled to 0.
                        if (cursor.getColumnIndex("storniert")>-1){
                            if (!cursor.isNull(cursor.getColumnIndexOrThrow("storniert")))
                                this.cancelled.setTimeInMillis((cursor.getLong(cursor.getColumnIndexOrThrow("storniert"))));
                            else
                                this.cancelled.setTimeInMillis(0);
                        }
                        success = true;
                    }
                    catch (Exception e) {
                        String error=e.getMessage();
                        // Fields set before the exception keep their new values although false is
                        // returned.
                        success = false;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return success;
    }

    //
    // fülle diesen UserUserGroup-Datensatz mit Daten aus dem JSON-Objekt
    // Rückgabewert: true, wenn erfolgreich
    //
    public boolean readFromJSON(JSONObject obj){
        // success turns false only on an exception; optDouble returns NaN for a missing date key,
        // and that is handed to the converter unchanged.
        boolean success=true;

        try {
            userUserGroupNr=RestClient.GetGUIDFromJSON(obj, "userusergroup_nr");
            userGroupNr=RestClient.GetGUIDFromJSON(obj, "usergroup_nr");
            userNr=RestClient.GetGUIDFromJSON(obj, "user_nr");
            lastChange=RestClient.XTDelphiDateTimeToJavaUTC(obj.optDouble("lastchange"));
            // Read from the JSON key canceled, but written to the storniert column.
            cancelled=RestClient.XTDelphiDateTimeToJava(obj.optDouble("canceled"));
        }
        catch (Exception e){
            String error=e.getMessage();
            success=false;
        }

        return success;
    }

    //
    // schreibe diesen UserUserGroup ins SQL
    // rückgabewert true, wenn geklappt
    //
    public boolean write(){
        boolean success=false;

        ContentValues cv= new ContentValues();

        if (this.userUserGroupNr.equals("")){
            success=false;
            return success;
        }

        cv.put("userusergroup_nr", this.userUserGroupNr);
        cv.put("usergroup_nr", this.userGroupNr);
        cv.put("user_nr", this.userNr);

        XTFuncs.XTDateWriteToCTV(this.lastChange, "lastchange", cv);
        XTFuncs.XTDateWriteToCTV(this.cancelled, "storniert",cv);

        // Single quotes in the key are doubled, e.g. ab'c becomes 'ab''c', to keep the SQL literal
        // valid.
        String sql="select count(*) from userusergroups where userusergroup_nr = '" + this.userUserGroupNr.replace("'", "''") + "'";

        try {
            // OpenSqlCheck on this count query decides between updating the existing row and
            // inserting a new one.
            if (SqlHelper.OpenSqlCheck(sql))
            {
                long db = SqlHelper.database.update("userusergroups", cv, "userusergroup_nr = ?", new String[]{this.userUserGroupNr});
                // update returns the count of changed rows, so a result of 0 is also treated as
                // success.
                if (db>-1)
                    success=true;
            }
            else
            {
                long db = SqlHelper.database.insert("userusergroups", null, cv);
                // insert returns -1 on error, otherwise the new row ID.
                if (db>-1)
                    success=true;
            }
        }
        catch (Exception e){
            String error=e.getMessage();
            success=false;
        }

        return success;
    }

}
