/*
 * Holds one price group and moves it between server JSON and the local pricegroups table.
 * readFromJSON fills the fields from the server, write stores them by update or insert keyed on
 * pricegroup_nr, and read loads a stored row back, each working on SqlHelper.database. read and
 * write return false without querying while the id is empty.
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
import static de.pelralia.xtdroid.utils.RestClient.GetStringFromJSON;
import static de.pelralia.xtdroid.utils.RestClient.UncompressGUIDNoBrackets;
import static de.pelralia.xtdroid.utils.RestClient.XTDelphiDateTimeToJava;
import static de.pelralia.xtdroid.utils.RestClient.XTDelphiDateTimeToJavaUTC;
import static de.pelralia.xtdroid.utils.XTFuncs.XTDateWriteToCTV;

public class PriceGroup {
    public String priceGroupNr = "";
    public String priceGroupName = "";
    public boolean active = true;

    public Calendar lastChange =  new GregorianCalendar (TimeZone.getTimeZone("UTC"));
    public Calendar canceled = new GregorianCalendar();

    /**
     * Both dates start at 0 milliseconds, so an object that has not been loaded carries 0 rather
     * than the time it was created.
     */
    public PriceGroup() {
        lastChange.setTimeInMillis(0);
        canceled.setTimeInMillis(0);
    }

    /**
     * Returns true only for a row with this id whose storniert column is null, so a stored group
     * with a storniert value reads as not found; on success canceled is therefore always set to 0.
     * The normalized id stays in priceGroupNr even when nothing is found.
     */
    public boolean read(String idnr) {
        boolean result = false;

        priceGroupNr = UncompressGUIDNoBrackets(idnr);
        if (!priceGroupNr.equals("")) {
            String statement = "SELECT pricegroup_nr, pricegroupname, active, " +
                    " lastchange,storniert  " +
                    " from pricegroups " +
                    " where storniert is null " +
                    " and pricegroup_nr = ?";

            try (Cursor cursor = SqlHelper.database.rawQuery(statement, new String[] { priceGroupNr } )) {

                if (cursor != null) {
                    cursor.moveToFirst();

                    if (cursor.getCount() > 0) {
                        try {
                            // The stored id replaces the normalized one taken from the argument.
                            priceGroupNr = cursor.getString(cursor.getColumnIndexOrThrow("pricegroup_nr"));
                            priceGroupName = cursor.getString(cursor.getColumnIndexOrThrow("pricegroupname"));
                            active = (cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1);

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
     * A missing active gives optInt 0 and so false; the dates become new Calendar objects, with
     * lastchange converted to UTC and canceled to the default zone.
     */
    public boolean readFromJSON(JSONObject json) {
        boolean result = false;
        try {
            priceGroupNr = GetGUIDFromJSON(json, "pricegroup_nr");
            priceGroupName = GetStringFromJSON(json, "pricegroupname");
            active = (json.optInt("active") == 1);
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
        if (!priceGroupNr.equals("")) {
            values.put("pricegroup_nr", priceGroupNr);
            values.put("pricegroupname", priceGroupName);
            values.put("active", active);

            XTDateWriteToCTV(lastChange, "lastchange", values );
            XTDateWriteToCTV(canceled,"storniert", values);

            long retVal;

            // Any exception from the existence check, update or insert is caught and leaves result
            // false. The id is quoted into the count query with sqlEscapeString and bound as an
            // argument for update.
            try {
                if (SqlHelper.OpenSqlCheck("select count(*) from pricegroups where pricegroup_nr = " + DatabaseUtils.sqlEscapeString(priceGroupNr))) {
                    retVal = SqlHelper.database.update("pricegroups", values, "pricegroup_nr = ?", new String[]{
                            priceGroupNr
                    });
                    // Any return value of 0 or more counts as success, so an update that changes
                    // no row still gives true.
                    result = (retVal > -1);
                } else {
                    retVal = SqlHelper.database.insert("pricegroups", null, values);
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
