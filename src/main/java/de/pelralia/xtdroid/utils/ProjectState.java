/*
 * Moves one project state record between a row of the local projectstates table, a JSON object
 * from the server, and the public fields of this object. read fills the fields from the table by
 * GUID, readFromJSON fills them from a parsed response, and write stores the fields back by
 * projectstate_nr. The fields are the only shared state, and each method can leave some of them
 * changed even when it returns false.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;

import de.pelralia.xtdroid.database.SqlHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class ProjectState{

    public String guid = "";
    public String name = "";
    public String comment = "";
    public int id = 0;
    public int icon = 0;
    public int orderPos = 0;
    public boolean readOnly = true;
    /**
     * Only the value 1 counts as true, so 0, 2 or a missing JSON key all give false.
     */
    public boolean active = true; // 0 = false 1 = true
    public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar cancelled = new GregorianCalendar();

    public ProjectState(){
        lastChange .setTimeInMillis(0);
        cancelled .setTimeInMillis(0);
    }

    public boolean read(String sGuid){
        boolean ret = false;

        // guid is overwritten before the lookup, so when no row is found it keeps the uncompressed
        // input while the other fields keep their old values.
        guid = RestClient.UncompressGUIDNoBrackets(sGuid);

        if (!guid.equals("")) {

            String SQLString = "";
            SQLString = "SELECT ";
            SQLString = SQLString + 	"projectstate_nr, " +
                    "projectstatename, " +
                    "comment, " +
                    "projectstate_id, " +
                    "active,"+
                    "readonly,"+
                    "orderpos,"+
                    "icon, " +
                    "lastchange," +
                    "storniert  ";
            SQLString = SQLString + " from projectstates ";
            // Rows with storniert set are filtered out, so a cancelled project state reads as not
            // found.
            SQLString = SQLString + " where storniert is null ";
            SQLString = SQLString + " and projectstate_nr = ?";

            Cursor cursor = SqlHelper.database.rawQuery(SQLString, new String[]{guid});

            if (cursor != null){
                try {
                    cursor.moveToFirst();

                    if (cursor.getCount() > 0)  {
                        try {
                            // getColumnIndexOrThrow throws for a missing column, and the catch
                            // then leaves ret false, but fields assigned before the failing line
                            // stay changed.
                            guid = cursor.getString(cursor.getColumnIndexOrThrow("projectstate_nr"));
                            name = cursor.getString(cursor.getColumnIndexOrThrow("projectstatename"));
                            comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                            id = cursor.getInt(cursor.getColumnIndexOrThrow("projectstate_id"));

                            active = cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1;
                            readOnly = cursor.getInt(cursor.getColumnIndexOrThrow("readonly")) == 1;
                            orderPos = cursor.getInt(cursor.getColumnIndexOrThrow("orderpos"));
                            icon = cursor.getInt(cursor.getColumnIndexOrThrow("icon"));

                            if (cursor.getColumnIndex("lastchange") > -1){
                                if (!cursor.isNull(cursor.getColumnIndexOrThrow("lastchange"))){
                                    lastChange .setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("lastchange")));
                                }
                                else {
                                    lastChange .setTimeInMillis(0);
                                }
                            }

                            // The where clause keeps only rows whose storniert is null, so every
                            // row found takes the else branch and cancelled ends at 0 ms.
                            if (cursor.getColumnIndex("storniert") > -1){
                                if (!cursor.isNull(cursor.getColumnIndexOrThrow("storniert"))){
                                    cancelled .setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("storniert")));
                                }
                                else {
                                    cancelled .setTimeInMillis(0);
                                }
                            }

                             ret = true;

                        } catch (Exception e){
                           e.getMessage();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return ret;
    }

    public boolean readFromJSON(JSONObject jsonObject){
        boolean ret = false;

        try {
            // Fields are assigned one by one, so if a helper throws partway, the earlier fields
            // already hold new values and false is returned.
            guid = RestClient.GetGUIDFromJSON(jsonObject, "projectstate_nr");
            name = RestClient.GetStringFromJSON(jsonObject, "projectstatename");
            comment = RestClient.GetStringFromJSON(jsonObject, "comment");
            // optInt yields 0 for a missing or non-numeric key, so absent flags read as false and
            // absent numbers as 0.
            id =jsonObject.optInt("projectstate_id");

            readOnly = jsonObject.optInt("readonly") == 1;
            active = jsonObject.optInt("active") == 1;
            icon= jsonObject.optInt("icon");
            orderPos = jsonObject.optInt("orderpos");

            // optDouble gives NaN for a missing key, and that value is passed on as is. Both
            // calendars are replaced, not reset, so a reference held elsewhere to the old Calendar
            // keeps the old time.
            lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObject.optDouble("lastchange"));
            cancelled = RestClient.XTDelphiDateTimeToJava(jsonObject.optDouble("canceled"));

            ret = true;

        } catch (Exception e){
            e.getMessage();
        }

        return  ret;
    }

    public boolean write(){
        ContentValues cv = new ContentValues();

        boolean ret = false;

        if (!guid.equals("")){
            cv.put("projectstate_nr", guid);
            cv.put("projectstatename", name);
            cv.put("projectstate_id", id);
            cv.put("comment", comment);
            // SQLite stores these booleans as 1 or 0, which the == 1 test in read maps back.
            cv.put("active", active);
            cv.put("icon", icon);
            cv.put("readonly", readOnly);
            cv.put("orderpos", orderPos);
            XTFuncs.XTDateWriteToCTV(lastChange, "lastchange", cv);
            XTFuncs.XTDateWriteToCTV(cancelled, "storniert", cv);

            try {
                // Doubling the apostrophe keeps the GUID one SQL literal, e.g. ab'c becomes
                // 'ab''c'. When OpenSqlCheck returns false the row is inserted; otherwise the row
                // with this projectstate_nr is updated.
                if (!SqlHelper.OpenSqlCheck("select count(*) from projectstates where projectstate_nr = '"+ guid.replace("'", "''") +"'"))
                {
                    ret = SqlHelper.database.insert("projectstates", null, cv) > -1;
                }
                else
                {
                    ret = SqlHelper.database.update("projectstates", cv, "projectstate_nr = ?", new String[]{guid}) > -1;
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return ret;
    }
}
