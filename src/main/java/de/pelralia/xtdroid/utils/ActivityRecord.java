/*
 * Holds one activity row and moves it between the local activities table, a JSON object from the
 * server, and back. read loads a row that has not been cancelled, readFromJSON fills the fields
 * from a server object, and write either inserts or updates the row keyed by activity_nr. Both
 * timestamps start at epoch zero, which is the same value read assigns when a timestamp column is
 * null. Whether write inserts or updates depends on a count query it runs first.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;

import de.pelralia.xtdroid.database.SqlHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class ActivityRecord {
    /**
     * Stored in the table as an integer, and read treats only 1 as true.
     */
    public boolean active = true;
    public String activityName = "";
    public String activityNr = "";
    /**
     * Uses the default time zone, while lastChange is pinned to UTC; the constructor zeroes both.
     */
    public Calendar canceled = new GregorianCalendar();
    public int color = 0;
    public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public String shortcut = "";

    /**
     * Setting both calendars to 0 ms gives an unread record the same "unset" value that read uses
     * for null columns.
     */
    public ActivityRecord() {
        this.lastChange.setTimeInMillis(0);
        this.canceled.setTimeInMillis(0);
    }

    /**
     * Normalizes the number with RestClient.UncompressGUIDNoBrackets and looks up only rows whose
     * storniert is null. It returns true only when a row is found and every column reads without
     * throwing. If the normalized number is empty, it returns false without querying. The
     * normalized number stays in activityNr even when the method returns false.
     */
    public boolean read(String activityNr) {
        this.activityNr = RestClient.UncompressGUIDNoBrackets(activityNr);
        if (!this.activityNr.equals("")) {
            Cursor cursor = SqlHelper.database.rawQuery("SELECT activity_nr, activityname, active, shortcut, color, lastchange,storniert " +
                    "  from activities " +
                    " where storniert is null " +
                    " and activity_nr = ?", new String[]{this.activityNr});
            if (cursor != null) {
                try {
                    // With zero rows the count check fails and the method falls through to false;
                    // the finally block still closes the cursor.
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        try {
                            this.activityNr = cursor.getString(cursor.getColumnIndexOrThrow("activity_nr"));
                            this.activityName = cursor.getString(cursor.getColumnIndexOrThrow("activityname"));
                            this.shortcut = cursor.getString(cursor.getColumnIndexOrThrow("shortcut"));
                            this.color = cursor.getInt(cursor.getColumnIndexOrThrow("color"));
                            this.active = cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1;
                            // getColumnIndex returns -1 for a missing column. Both timestamp
                            // columns are in the SELECT, so a null value is what maps to 0 here.
                            if (cursor.getColumnIndex("lastchange") > -1) {
                                if (cursor.isNull(cursor.getColumnIndexOrThrow("lastchange"))) {
                                    this.lastChange.setTimeInMillis(0);
                                } else {
                                    this.lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("lastchange")));
                                }
                            }
                            if (cursor.getColumnIndex("storniert") > -1) {
                                if (cursor.isNull(cursor.getColumnIndexOrThrow("storniert"))) {
                                    this.canceled.setTimeInMillis(0);
                                } else {
                                    this.canceled.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("storniert")));
                                }
                            }
                            // Returning from inside the try still runs the finally block, which
                            // closes the cursor.
                            return true;
                        } catch (Exception ex) {
                            // A failure partway through leaves the fields set so far in place and
                            // ends in false.
                            ex.getMessage();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Missing keys fall back to the opt defaults: color 0 and active false, because optInt gives
     * 0. The server key is canceled, while the table column is storniert. The method returns false
     * only if one of the RestClient helpers throws.
     */
    public boolean readFromJSON(JSONObject jsonObject) {
        try {
            this.activityNr = RestClient.GetGUIDFromJSON(jsonObject, "activity_nr");
            this.activityName = RestClient.GetStringFromJSON(jsonObject, "activityname");
            this.shortcut = RestClient.GetStringFromJSON(jsonObject, "shortcut");
            this.color = jsonObject.optInt("color");
            this.active = jsonObject.optInt("active") == 1;
            // These lines assign new calendar objects instead of setting times on the existing
            // ones. References taken earlier keep the old values.
            this.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jsonObject.optDouble("lastchange"));
            this.canceled = RestClient.XTDelphiDateTimeToJava(jsonObject.optDouble("canceled"));
            return true;
        } catch (Exception ex) {
            ex.getMessage();
            return false;
        }
    }

    /**
     * Requires a non-empty activityNr. Single quotes are doubled for the existence check, so a'b
     * is queried as 'a''b'. An insert reports failure as -1.
     */
    public boolean write() {
        ContentValues cv = new ContentValues();
        if (!this.activityNr.equals("")) {
            cv.put("activity_nr", this.activityNr);
            cv.put("activityname", this.activityName);
            cv.put("shortcut", this.shortcut);
            cv.put("color", Integer.valueOf(this.color));
            // The Boolean is bound as an integer, 1 or 0, which read compares with 1.
            cv.put("active", Boolean.valueOf(this.active));
            XTFuncs.XTDateWriteToCTV(this.lastChange, "lastchange", cv);
            // Written under storniert, the column that read filters on.
            XTFuncs.XTDateWriteToCTV(this.canceled, "storniert", cv);
            try {
                if (!SqlHelper.OpenSqlCheck("select count(*) from activities where activity_nr = '" + this.activityNr.replace("'", "''") + "'")) {
                    if (SqlHelper.database.insert("activities", null, cv) > -1) {
                        return true;
                    }
                } else if (SqlHelper.database.update("activities", cv, "activity_nr = ?", new String[]{this.activityNr}) > -1) {
                    return true;
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
        return false;
    }
}
