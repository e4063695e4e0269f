/*
 * Holds one row of the users table, filled either from the local database or from a JSON object,
 * and writes it back. read looks up a user that has not been cancelled by id, and readFromJSON
 * maps the server's keys onto the same fields. write then inserts or updates the row keyed by
 * userNr. The methods share the public fields, and neither read method resets them on failure, so
 * a partly filled object can remain after a false return.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;

import de.pelralia.xtdroid.database.SqlHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The User class provides methods for writing and reading
 * datasets from the users table, and respectively other methods
 * for reading data from JSON objects.
 *
 * Data table: users
 */

public class User {

    // User Numbers
    public   String  userNr;

    // User IDs
    public String  firstName;
    public String lastName;
    public String userName;

    // User  information
    public String costCenter;
    public String email;
    public int personnelNr;

    //  Accounting Data
    public int billingUnit;
    public float pricePerBillingUnit;
    public String priceGroupNr;

    //  Dates and times
    public  Calendar dateCreated;
    public  Calendar lastChange;
    public  Calendar canceledDate;

    /*
     * Constructor
     */
    public User() {
        super();
        userNr = "";
        firstName = "";
        lastName = "";
        userName = "";
        costCenter = "";
        email = "";
        personnelNr = 0;
        billingUnit = 0;
        pricePerBillingUnit = 0f;
        priceGroupNr = "";

        // dateCreated and canceledDate use the device's default time zone while lastChange uses
        // UTC. readFromJSON later replaces all three objects.
        dateCreated = new GregorianCalendar();
        lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        canceledDate = new GregorianCalendar();
    }



    /*
     * Read all user data from database.
     * Return true if reading was possible.
     */

    public boolean read(String userId) {
        boolean result = false;

        // userNr is set before the lookup and is never re-read from the row, so it keeps this
        // uncompressed form even when no row is found.
        userNr = RestClient.UncompressGUIDNoBrackets(userId);
        if (!userNr.equals("")) {
            // The storniert is null filter hides cancelled users, so read returns false for them.
            String sqlQuery = "SELECT user_nr,date_created, lastchange,storniert,firstname,lastname, email, costcenter, persnr,  billingunit, priceperbillingunit,username,pricegroup_nr   " +
                    "from users  where storniert is null  and " +
                    "user_nr = ?";

            try (Cursor mCursor = SqlHelper.database.rawQuery(sqlQuery, new String[]{userNr})) {
                if (mCursor != null) {
                    // Only the first matching row is used, and an empty result keeps the current
                    // field values.
                    mCursor.moveToFirst();
                    if (mCursor.getCount() > 0) {
                        // A failing column read is swallowed, leaving result false while fields
                        // assigned so far keep their new values.
                        try {
                            firstName = mCursor.getString(mCursor.getColumnIndexOrThrow("firstname"));
                            lastName = mCursor.getString(mCursor.getColumnIndexOrThrow("lastname"));
                            userName = mCursor.getString(mCursor.getColumnIndexOrThrow("username"));
                            costCenter = mCursor.getString(mCursor.getColumnIndexOrThrow("costcenter"));
                            personnelNr = mCursor.getInt(mCursor.getColumnIndexOrThrow("persnr"));
                            email = mCursor.getString(mCursor.getColumnIndexOrThrow("email"));
                            pricePerBillingUnit = mCursor.getFloat(mCursor.getColumnIndexOrThrow("priceperbillingunit"));
                            billingUnit = mCursor.getInt(mCursor.getColumnIndexOrThrow("billingunit"));
                            priceGroupNr = mCursor.getString(mCursor.getColumnIndexOrThrow("pricegroup_nr"));

                            dateCreated.setTimeInMillis(mCursor.getLong(mCursor.getColumnIndexOrThrow("date_created")));

                            if (mCursor.getColumnIndex("lastchange") > -1) {
                                if (!mCursor.isNull(mCursor.getColumnIndexOrThrow("lastchange"))) {
                                    lastChange.setTimeInMillis(mCursor.getLong(mCursor.getColumnIndexOrThrow("lastchange")));
                                } else {
                                    lastChange.setTimeInMillis(0);
                                }
                            }

                            // The query returns only rows whose storniert is NULL, so this branch
                            // always sets canceledDate to the epoch.
                            if (mCursor.getColumnIndex("storniert") > -1) {
                                if (!mCursor.isNull(mCursor.getColumnIndexOrThrow("storniert"))) {
                                    canceledDate.setTimeInMillis(mCursor.getLong(mCursor.getColumnIndexOrThrow("storniert")));
                                } else {
                                    canceledDate.setTimeInMillis(0);
                                }
                            }


                            result = true;
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
        return result;
    }

    /*
     * Read user data from JSON data object
     * Return true if reading was possible.
     */

    public boolean readFromJSON(JSONObject json) {
        boolean result = false;
        try {
            userNr = RestClient.GetGUIDFromJSON(json, "user_nr");
            firstName = RestClient.GetStringFromJSON(json, "firstname");
            lastName = RestClient.GetStringFromJSON(json, "lastname");
            // userName is taken from the shortcut key, while the table column it is written to is
            // username.
            userName = RestClient.GetStringFromJSON(json, "shortcut");
            costCenter = RestClient.GetStringFromJSON(json, "costcenter");
            email = RestClient.GetStringFromJSON(json, "email");
            // optInt yields the given default 0 for a missing or non-numeric value.
            personnelNr = json.optInt("persnr",0);
            json.optInt("active",0);
            json.optInt("admin",0);
            json.optDouble("priceperbillingunitinternal");
            // optDouble without a default returns NaN for a missing key, and the cast keeps it as
            // Float.NaN.
            pricePerBillingUnit = (float) json.optDouble("priceperbillingunit");
            billingUnit = json.optInt("billingunit",0);
            priceGroupNr = RestClient.GetGUIDFromJSON(json, "pricegroup_nr");
            // lastchange goes through the UTC converter, while canceled and datecreated use the
            // other converter. Each call replaces the Calendar object instead of setting its time.
            lastChange = RestClient.XTDelphiDateTimeToJavaUTC(json.optDouble("lastchange"));
            canceledDate = RestClient.XTDelphiDateTimeToJava(json.optDouble("canceled"));
            dateCreated = RestClient.XTDelphiDateTimeToJava(json.optDouble("datecreated"));
            result = true;
        } catch (Exception ex) {
            ex.getMessage();
        }
        return result;
    }

    /*
     * Write all user values into database.
     * Return true if writing was possible.
     */

    public boolean write() {
        boolean result = false;
        ContentValues cv = new ContentValues();
        // Of the dates only lastchange is written. An update leaves the other date and storniert
        // columns unchanged.
        if (!userNr.equals("")) {
            // user_nr is both a stored column and the key used by the update below.
            cv.put("user_nr", userNr);
            XTFuncs.XTDateWriteToCTV(lastChange, "lastchange", cv);
            cv.put("username", userName);
            cv.put("firstname", firstName);
            cv.put("lastname", lastName);
            cv.put("costcenter", costCenter);
            cv.put("persnr", personnelNr);
            cv.put("email", email);
            cv.put("priceperbillingunit", pricePerBillingUnit);
            cv.put("billingunit", billingUnit);
            cv.put("pricegroup_nr", priceGroupNr);


            long lRes = 0;
            boolean recordExists = false;
            try {  // Try to update/insert the record  - but check before for a duplicate exception
                // Single quotes are doubled to keep the id inside the SQL literal. The existence
                // check chooses insert or update, so repeated writes do not hit a duplicate key.
                recordExists = SqlHelper.OpenSqlCheck("select count(*) from users where user_nr = '" + userNr.replace("'", "''") + "'");
                if (!recordExists) {
                    lRes = SqlHelper.database.insert("users", null, cv);
                    // insert returns -1 on failure.
                    result = lRes > -1;
                } else {
                    lRes = SqlHelper.database.update("users", cv, "user_nr = ?", new String[]{userNr});
                    // update returns the number of changed rows, which is never negative, so this
                    // reports true even when no row matched.
                    result = lRes > -1;
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
        return result;
    }

}
