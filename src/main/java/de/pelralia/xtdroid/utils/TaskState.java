/*
 * Moves one task state record between a row of the local taskstates table, a server JSON object,
 * and this object's public fields. read looks up a row by GUID, readFromJSON parses a response,
 * and write inserts or updates the row keyed by taskstate_nr. Nothing but the fields is shared
 * between the three, and a method that returns false may still have changed some of them.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;

import de.pelralia.xtdroid.database.SqlHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class TaskState{

    public String guid = "";
    public String name = "";
    public String comment = "";
    public int id = 0;
    public int icon = 0;
    public int orderPos = 0;
    public boolean readOnly = true;
    /**
     * Filled by an == 1 test, so a stored 0, a 2 or an absent JSON key all make it false.
     */
    public boolean active = true; // 0 = false 1 = true
    public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar cancelled = new GregorianCalendar();

    public TaskState(){
        lastChange .setTimeInMillis(0);
        cancelled .setTimeInMillis(0);
    }

    public boolean read(String sGuid){
        boolean ret = false;

        // Assigned before the query runs: if no row matches, guid holds the uncompressed input and
        // every other field is left as before.
        guid = RestClient.UncompressGUIDNoBrackets(sGuid);

        if (!guid.equals("")) {

            String SQLString = "";
            SQLString = "SELECT ";
            SQLString = SQLString + 	"taskstate_nr, " +
                    "taskstatename, " +
                    "comment, " +
                    "taskstate_id, " +
                    "active,"+
                    "readonly,"+
                    "orderpos,"+
                    "icon, " +
                    "lastchange," +
                    "storniert  ";
            SQLString = SQLString + " from taskstates ";
            // A task state whose storniert is set never matches, so read returns false for it.
            SQLString = SQLString + " where storniert is null ";
            SQLString = SQLString + " and taskstate_nr = ?";

            Cursor cursor = SqlHelper.database.rawQuery(SQLString, new String[]{guid});

            if (cursor != null){
                try {
                    cursor.moveToFirst();

                    if (cursor.getCount() > 0)  {
                        try {
                            // A missing column throws here and read returns false, with the fields
                            // set before that point already overwritten.
                            guid = cursor.getString(cursor.getColumnIndexOrThrow("taskstate_nr"));
                            name = cursor.getString(cursor.getColumnIndexOrThrow("taskstatename"));
                            comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                            id = cursor.getInt(cursor.getColumnIndexOrThrow("taskstate_id"));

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

                            // Rows reaching this point have storniert null because of the where
                            // clause, so cancelled is reset to 0 ms for each one.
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
            // No staging: a helper that throws here leaves earlier fields updated and the method
            // returns false.
            guid = RestClient.GetGUIDFromJSON(jsonObject, "taskstate_nr");
            name = RestClient.GetStringFromJSON(jsonObject, "taskstatename");
            comment = RestClient.GetStringFromJSON(jsonObject, "comment");
            // A missing or non-numeric key gives 0 from optInt, so id becomes 0 and the flags
            // below become false.
            id =jsonObject.optInt("taskstate_id");

            readOnly = jsonObject.optInt("readonly") == 1;
            active = jsonObject.optInt("active") == 1;
            icon= jsonObject.optInt("icon");
            orderPos = jsonObject.optInt("orderpos");

            // The JSON key for the cancel date is canceled, the column is storniert. New Calendar
            // objects take the place of the old ones, so existing references to them do not see
            // the change.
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

        // Without a GUID nothing is stored and false is returned.
        if (!guid.equals("")){
            cv.put("taskstate_nr", guid);
            cv.put("taskstatename", name);
            cv.put("comment", comment);
            cv.put("taskstate_id", id);
            // SQLite keeps the booleans as 1 or 0, the form read tests for.
            cv.put("active", active);
            cv.put("icon", icon);
            cv.put("readonly", readOnly);
            cv.put("orderpos", orderPos);
            XTFuncs.XTDateWriteToCTV(lastChange, "lastchange", cv);
            XTFuncs.XTDateWriteToCTV(cancelled, "storniert", cv);

            try {
                // Each apostrophe is doubled so the GUID stays inside one quoted literal, e.g. x'y
                // becomes 'x''y'. A false result from OpenSqlCheck leads to an insert, any other
                // result to an update of the row with this taskstate_nr.
                if (!SqlHelper.OpenSqlCheck("select count(*) from taskstates where taskstate_nr = '"+ guid.replace("'", "''") +"'"))
                {
                    ret = SqlHelper.database.insert("taskstates", null, cv) > -1;
                }
                else
                {
                    ret = SqlHelper.database.update("taskstates", cv, "taskstate_nr = ?", new String[]{guid}) > -1;
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return ret;
    }
}
