/*
 * Holds one rate row that links a price table to a price group, with per-unit price, billing unit,
 * per-day price and threshold settings. Data arrives as server JSON through readFromJSON, is
 * stored in the local pricegrouprates table by write as an update or insert keyed on
 * pricegrouprate_nr, and read loads a row back, each through SqlHelper.database. read and write
 * return false without querying while the id is empty.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import de.pelralia.xtdroid.database.SqlHelper;

import static de.pelralia.xtdroid.utils.RestClient.GetGUIDFromJSON;
import static de.pelralia.xtdroid.utils.RestClient.UncompressGUIDNoBrackets;
import static de.pelralia.xtdroid.utils.RestClient.XTDelphiDateTimeToJava;
import static de.pelralia.xtdroid.utils.RestClient.XTDelphiDateTimeToJavaUTC;
import static de.pelralia.xtdroid.utils.XTFuncs.XTDateWriteToCTV;

public class PriceGroupRate {
    public String priceGroupRateNr = "";
    public String priceTableNr = "";
    public String priceGroupNr = "";
    public double pricePerUnit = 0;
    /**
     * Starts at 60, but readFromJSON sets it to 0 when billingunit is missing, and read replaces
     * it with the stored value.
     */
    public int billingUnit = 60;
    public double pricePerDay = 0;
    public int fullTimestampMode = 0;
    public int fullTimestampThreshold = 0;
    public double pricePerDayThreshold = 0;

    public Calendar lastChange =  new GregorianCalendar (TimeZone.getTimeZone("UTC"));
    public Calendar canceled = new GregorianCalendar();

    /**
     * Both dates start at 0 milliseconds, so an object that has not been loaded carries 0 rather
     * than the time it was created.
     */
    public PriceGroupRate() {
        lastChange.setTimeInMillis(0);
        canceled.setTimeInMillis(0);
    }

    /**
     * Loads the row with this id only if its storniert column is null, so a row with a storniert
     * value returns false, and on success canceled always ends at 0. The normalized id stays in
     * priceGroupRateNr even when nothing is found.
     */
    public boolean read(String idnr) {
        boolean result = false;

        priceGroupRateNr = UncompressGUIDNoBrackets(idnr);
        if (!priceGroupRateNr.equals("")) {
            String statement = "SELECT pricetable_nr, pricegrouprate_nr, pricegroup_nr, priceperunit, billingunit, priceperday, fulltimestampmode, fulltimestampthreshold, priceperdaythreshold, " +
                    " lastchange,storniert  " +
                    " from pricegrouprates " +
                    " where storniert is null " +
                    " and pricegrouprate_nr = ?";

            // try-with-resources closes the cursor on every path.
            try (Cursor cursor = SqlHelper.database.rawQuery(statement, new String[] { priceGroupRateNr } )) {

                if (cursor != null) {
                    cursor.moveToFirst();

                    if (cursor.getCount() > 0) {
                        // A missing column makes getColumnIndexOrThrow throw, which leaves result
                        // false while the fields read before it keep their new values.
                        try {
                            priceTableNr = cursor.getString(cursor.getColumnIndexOrThrow("pricetable_nr"));
                            // The stored id replaces the normalized one taken from the argument.
                            priceGroupRateNr = cursor.getString(cursor.getColumnIndexOrThrow("pricegrouprate_nr"));
                            priceGroupNr = cursor.getString(cursor.getColumnIndexOrThrow("pricegroup_nr"));
                            pricePerUnit = cursor.getDouble(cursor.getColumnIndexOrThrow("priceperunit"));
                            billingUnit = cursor.getInt(cursor.getColumnIndexOrThrow("billingunit"));
                            pricePerDay = cursor.getDouble(cursor.getColumnIndexOrThrow("priceperday"));
                            fullTimestampMode = cursor.getInt(cursor.getColumnIndexOrThrow("fulltimestampmode"));
                            fullTimestampThreshold = cursor.getInt(cursor.getColumnIndexOrThrow("fulltimestampthreshold"));
                            pricePerDayThreshold = cursor.getDouble(cursor.getColumnIndexOrThrow("priceperdaythreshold"));

                            if (cursor.getColumnIndex("lastchange") > -1) {
                                if (cursor.isNull(cursor.getColumnIndexOrThrow("lastchange"))){
                                    lastChange.setTimeInMillis(0);
                                } else {
                                    lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("lastchange")));
                                }
                            }
                            if (cursor.getColumnIndex("storniert") > -1) {
                                if (cursor.isNull(cursor.getColumnIndexOrThrow("storniert"))){
                                    canceled.setTimeInMillis(0);
                                } else {
                                    canceled.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("storniert")));
                                }
                            }

                            result = true;

                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Copies a rate from server JSON and returns true unless an exception occurs. optDouble yields
     * NaN and optInt 0 for a missing key, e.g. without priceperday pricePerDay becomes NaN and
     * without billingunit billingUnit drops from 60 to 0.
     */
    public boolean readFromJSON(JSONObject json) {
        boolean result = false;
        try {
            priceGroupRateNr = GetGUIDFromJSON(json, "pricegrouprate_nr");
            priceTableNr = GetGUIDFromJSON(json, "pricetable_nr");
            priceGroupNr = GetGUIDFromJSON(json, "pricegroup_nr");
            pricePerUnit = json.optDouble("priceperunit");
            billingUnit = json.optInt("billingunit");
            pricePerDay = json.optDouble("priceperday");
            fullTimestampMode = json.optInt("fulltimestampmode");
            fullTimestampThreshold = json.optInt("fulltimestampthreshold");
            pricePerDayThreshold = json.optDouble("priceperdaythreshold");

            // New Calendar objects replace the old ones; lastchange uses the UTC converter and
            // canceled the default-zone one.
            lastChange = XTDelphiDateTimeToJavaUTC(json.optDouble("lastchange"));
            canceled = XTDelphiDateTimeToJava(json.optDouble("canceled"));
            result = true;

        } catch (Exception ex) {
            ex.getMessage();
        }
        return result;
    }

    public boolean write() {

        ContentValues values = new ContentValues();
        boolean result = false;

        // An empty id skips the database and returns false.
        if (!priceGroupRateNr.equals("")) {
            values.put("pricegrouprate_nr", priceGroupRateNr);
            values.put("pricetable_nr", priceTableNr);
            values.put("pricegroup_nr", priceGroupNr);

            // The numeric fields keep their double and int types in values; the column names match
            // those that read selects.
            values.put("priceperunit", pricePerUnit);
            values.put("billingunit", billingUnit);
            values.put("priceperday", pricePerDay);
            values.put("fulltimestampmode", fullTimestampMode);
            values.put("fulltimestampthreshold", fullTimestampThreshold);
            values.put("priceperdaythreshold", pricePerDayThreshold);

            XTDateWriteToCTV(lastChange, "lastchange", values );
            XTDateWriteToCTV(canceled,"storniert", values);

            long retVal;

            try {
                // The existence check quotes the id into the SQL text with sqlEscapeString; if
                // OpenSqlCheck returns true the row is updated by bound id, otherwise inserted.
                // Any exception on this path is caught below and leaves result false.
                if (SqlHelper.OpenSqlCheck("select count(*) from pricegrouprates where pricegrouprate_nr = " + DatabaseUtils.sqlEscapeString(priceGroupRateNr))) {
                    retVal = SqlHelper.database.update("pricegrouprates", values, "pricegrouprate_nr = ?", new String[]{
                            priceGroupRateNr
                    });
                    // Any return value of 0 or more counts as success, so an update that changes
                    // no row still gives true.
                    result = (retVal > -1);
                } else {
                    retVal = SqlHelper.database.insert("pricegrouprates", null, values);
                    result = (retVal > -1);
                }
            }
            catch (Exception ex) {
                ex.getMessage();
            }

        }
        return result;
    }

}
