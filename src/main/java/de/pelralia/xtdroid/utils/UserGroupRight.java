/*
 * Holds one user-group-right record and moves it between a server JSON object, these public fields
 * and the usergrouprights SQLite table. readFromJSON fills the fields, and write stores them as an
 * insert or an update keyed by usergroupright_nr. read loads a row with a null storniert back by
 * that key. Each method reports success as a boolean and swallows exceptions. lastChange is a UTC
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
// ein UserGroupRight-Datensatz
//

public class UserGroupRight {

    public String userGroupNr="";
    public String userGroupRightNr="";
    public String rightNr="";
    public Calendar lastChange= new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar cancelled= new GregorianCalendar();

    /**
     * Both dates start at epoch 0, the same value read uses for a null column.
     */
    public UserGroupRight(){
        lastChange.setTimeInMillis(0);
        cancelled.setTimeInMillis(0);
    }

    //
    // checke, ob der UserGroupRight-Datensatz zu der übergebene UserGroupRight Nummer vorhanden ist.
    // Wenn ja -> Daten laden und boolean true zurückgeben, wenn nicht boolean false zurückgeben
    //
    public boolean read(String userGroupRightNr){

        boolean success= false;

        // The normalised key is stored before the lookup, so the field changes even when no row is
        // found and read returns false.
        this.userGroupRightNr=RestClient.UncompressGUIDNoBrackets(userGroupRightNr);

        if (this.userGroupRightNr.equals("")){
            success=false;
            return success;
        }

        String sql= "SELECT usergroupright_nr, right_nr, usergroup_nr, lastchange,storniert " +
                "  from usergrouprights " +
                " where storniert is null " +
                " and usergroupright_nr = ?";

        Cursor cursor = SqlHelper.database.rawQuery(sql, new String[]{this.userGroupRightNr});
        try {
            if (cursor != null) {
                // On an empty result moveToFirst fails, and the count check below then skips
                // loading.
                cursor.moveToFirst();
                if (cursor.getCount()>0){
                    try {
                        this.userGroupRightNr=cursor.getString(cursor.getColumnIndexOrThrow("usergroupright_nr"));
                        this.userGroupNr=cursor.getString(cursor.getColumnIndexOrThrow("usergroup_nr"));
                        this.rightNr= cursor.getString(cursor.getColumnIndexOrThrow("right_nr"));

                        // getColumnIndex gives -1 for an absent column, which leaves the field at
                        // its previous value.
                        if (cursor.getColumnIndex("lastchange")>-1){
                            if (!cursor.isNull(cursor.getColumnIndexOrThrow("lastchange")))
                                this.lastChange.setTimeInMillis((cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"))));
                            else
                                this.lastChange.setTimeInMillis(0);
                        }

                        // The WHERE clause only returns rows whose storniert is null, so a row
                        // found here always resets cancelled to 0.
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
                        // Fields assigned before the exception keep their new values even though
                        // false is returned.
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
    // fülle diesen UserGroupRight-Datensatz mit Daten aus dem JSON-Objekt
    // Rückgabewert: true, wenn erfolgreich
    //
    public boolean readFromJSON(JSONObject obj){
        // success flips only when an exception escapes; a missing date key gives NaN from
        // optDouble, and that value is passed to the converter as is.
        boolean success=true;

        try {
            userGroupRightNr=RestClient.GetGUIDFromJSON(obj, "usergroupright_nr");
            userGroupNr=RestClient.GetGUIDFromJSON(obj, "usergroup_nr");
            rightNr=RestClient.GetGUIDFromJSON(obj, "right_nr");
            lastChange=RestClient.XTDelphiDateTimeToJavaUTC(obj.optDouble("lastchange"));
            // The JSON key is canceled, while write stores this field under storniert.
            cancelled=RestClient.XTDelphiDateTimeToJava(obj.optDouble("canceled"));
        }
        catch (Exception e){
            String error=e.getMessage();
            success=false;
        }

        return success;
    }

    //
    // schreibe diesen UserGroupRight ins SQL
    // rückgabewert true, wenn geklappt
    //
    public boolean write(){
        boolean success=false;

        ContentValues cv= new ContentValues();

        if (this.userGroupRightNr.equals("")){
            success=false;
            return success;
        }

        cv.put("usergroupright_nr", this.userGroupRightNr);
        cv.put("usergroup_nr", this.userGroupNr);
        cv.put("right_nr", this.rightNr);

        XTFuncs.XTDateWriteToCTV(this.lastChange, "lastchange", cv);
        XTFuncs.XTDateWriteToCTV(this.cancelled, "storniert",cv);

        // Quotes in the key are doubled to keep the literal valid, e.g. ab'c becomes 'ab''c'.
        String sql="select count(*) from usergrouprights where usergroupright_nr = '" + this.userGroupRightNr.replace("'", "''") + "'";

        try {
            // The OpenSqlCheck result for this count query chooses between update and insert.
            if (SqlHelper.OpenSqlCheck(sql))
            {
                long db = SqlHelper.database.update("usergrouprights", cv, "usergroupright_nr = ?", new String[]{this.userGroupRightNr});
                // update returns the number of changed rows, so a result of 0 rows still counts as
                // success.
                if (db>-1)
                    success=true;
            }
            else
            {
                long db = SqlHelper.database.insert("usergrouprights", null, cv);
                // insert returns the new row ID, or -1 on error.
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
