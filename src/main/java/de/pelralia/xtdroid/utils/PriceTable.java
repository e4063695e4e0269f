/*
 * Holds one price table record and moves it between a JSON object, the local SQLite table
 * pricetables and its own public fields. readFromJSON fills the fields from a server record, write
 * stores them with an insert or an update keyed on pricetable_nr, and read loads a row that has
 * not been cancelled back by its number. All three methods share the public fields and report
 * success as a boolean, catching exceptions instead of passing them on. The constructor gives
 * every field a default, so write and read never start from null fields.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import de.pelralia.xtdroid.database.SqlHelper;

public class PriceTable {

    public String pricetableNr;
    public String pricetableIdNr;
    public String pricetableName;
    public boolean active;
    public boolean dayFactorsActive;
    public int currencyLcid;
    public Calendar dateValidFrom;
    public Calendar dateValidTo;
    public int discountPercentage;
    public String workgroupNr;
    public String comment;
    public Calendar lastChange;
    public Calendar cancelledDate;

    public PriceTable() {
        pricetableNr = "";
        pricetableIdNr = "";
        pricetableName = "";
        active = true;
        dayFactorsActive = true;
        // -1 here and for discountPercentage marks a value that no record has supplied yet.
        currencyLcid = -1;
        dateValidFrom = new GregorianCalendar();
        dateValidTo = new GregorianCalendar();
        discountPercentage = -1;
        workgroupNr = "";
        comment = "";
        // lastChange is kept in UTC; epoch zero means no change time is known.
        lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        lastChange.setTimeInMillis(0L);
        // An epoch-zero cancelledDate means not cancelled, which is also what read stores when
        // storniert is null.
        cancelledDate = new GregorianCalendar();
        cancelledDate.setTimeInMillis(0L);
    }

    /**
     * Returns true only when a matching row with a null storniert was found and every column
     * mapped. pricetableNr keeps the decoded number even when the lookup fails, and workgroupNr
     * and comment are not selected, so read leaves them unchanged.
     */
    public boolean read(String tPriceTableNr) {
        boolean rBool = false;

        pricetableNr = RestClient.UncompressGUIDNoBrackets(tPriceTableNr);

        // An empty decoded number skips the query and returns false.
        if (!pricetableNr.equals("")) {
            // only rows that have not been cancelled
            String tStatement = "SELECT pricetable_nr, "
                    + "pricetable_id_nr, "
                    + "pricetablename, "
                    + "active, "
                    + "dayfactorsactive, "
                    + "currency_lcid, "
                    + "discountpercentage, "
                    + "date_valid_from, "
                    + "date_valid_to, "
                    + " lastchange,"
                    + "storniert "
                    + "  from pricetables "
                    + " where storniert is null "
                    + " and pricetable_nr = ?";

            try (Cursor curs = SqlHelper.database.rawQuery(tStatement, new String[]{pricetableNr})) {
                if (curs != null) {
                    // The count check below is what guards an empty result set, since moveToFirst
                    // alone does not stop the getters.
                    curs.moveToFirst();
                    if (curs.getCount() > 0) {
                        try {
                            pricetableNr = curs.getString(curs.getColumnIndexOrThrow("pricetable_nr"));
                            pricetableIdNr = curs.getString(curs.getColumnIndexOrThrow("pricetable_id_nr"));
                            pricetableName = curs.getString(curs.getColumnIndexOrThrow("pricetablename"));
                            int tInt = curs.getInt(curs.getColumnIndexOrThrow("active"));
                            // Flags are stored as integers, so only 1 becomes true; 0 or 2 give
                            // false.
                            active = tInt == 1;
                            tInt = curs.getInt(curs.getColumnIndexOrThrow("dayfactorsactive"));
                            dayFactorsActive = tInt == 1;
                            currencyLcid = curs.getInt(curs.getColumnIndexOrThrow("currency_lcid"));
                            discountPercentage = curs.getInt(curs.getColumnIndexOrThrow("discountpercentage"));
                            // getColumnIndex returns -1 for a column the cursor lacks, leaving the
                            // field as it was; a SQL null becomes epoch zero, and other values are
                            // read as millisecond longs.
                            if(curs.getColumnIndex("date_valid_from") > -1) {
                                if (!curs.isNull(curs.getColumnIndexOrThrow("date_valid_from")))
                                    dateValidFrom.setTimeInMillis(curs.getLong(curs.getColumnIndexOrThrow("date_valid_from")));
                                else
                                    dateValidFrom.setTimeInMillis(0);
                            }
                            if(curs.getColumnIndex("date_valid_to") > -1) {
                                if (!curs.isNull(curs.getColumnIndexOrThrow("date_valid_to")))
                                    dateValidTo.setTimeInMillis(curs.getLong(curs.getColumnIndexOrThrow("date_valid_to")));
                                else
                                    dateValidTo.setTimeInMillis(0);
                            }

                            if(curs.getColumnIndex("lastchange") > -1) {
                                if (!curs.isNull(curs.getColumnIndexOrThrow("lastchange")))
                                    lastChange.setTimeInMillis(curs.getLong(curs.getColumnIndexOrThrow("lastchange")));
                                else
                                    lastChange.setTimeInMillis(0);
                            }
                            // Because the query only selects rows where storniert is null, this
                            // normally takes the epoch-zero branch.
                            if(curs.getColumnIndex("storniert") > -1) {
                                if (!curs.isNull(curs.getColumnIndexOrThrow("storniert")))
                                    cancelledDate.setTimeInMillis(curs.getLong(curs.getColumnIndexOrThrow("storniert")));
                                else
                                    cancelledDate.setTimeInMillis(0L);
                            }
                            rBool = true;
                        } catch (Exception ex) {
                            ex.getMessage();
                            rBool = false;
                        }
                    }
                }
            }
        }
        return rBool;
    }

    /**
     * optInt returns 0 for a missing key, so an absent active or dayfactorsactive gives false, and
     * an absent number field gives 0 rather than the -1 default. optDouble returns NaN for a
     * missing date key, and that NaN is passed on to the conversion. Returns false only if an
     * exception is thrown.
     */
    public boolean readFromJSON(JSONObject json) {
        boolean rRet = false;
        try {
            pricetableNr = RestClient.GetGUIDFromJSON(json, "pricetable_nr");
            pricetableIdNr = RestClient.GetGUIDFromJSON(json, "pricetable_id_nr");
            pricetableName = RestClient.GetStringFromJSON(json, "pricetablename");
            active = json.optInt("active") == 1;
            dayFactorsActive = json.optInt("dayfactorsactive") == 1;
            dateValidFrom = RestClient.XTDelphiDateTimeToJavaUTC(json.optDouble("date_valid_from"));
            dateValidTo = RestClient.XTDelphiDateTimeToJavaUTC(json.optDouble("date_valid_to"));
            currencyLcid = json.optInt("currency_lcid");
            discountPercentage = json.optInt("discountpercentage");
            workgroupNr = RestClient.GetStringFromJSON(json, "workgroup_nr");
            comment = RestClient.GetStringFromJSON(json, "comment");
            lastChange = RestClient.XTDelphiDateTimeToJavaUTC(json.optDouble("lastchange"));
            // cancelledDate is read from the key canceled with the non-UTC conversion, unlike the
            // other dates.
            cancelledDate = RestClient.XTDelphiDateTimeToJava(json.optDouble("canceled"));

            rRet = true;
        } catch (Exception ex) {
            ex.getMessage();
            rRet = false;
        }
        return rRet;
    }

    /**
     * Needs a non-empty pricetableNr, otherwise returns false without touching the database.
     */
    public boolean write() {
        boolean rRet = true;

        ContentValues args = new ContentValues();

        if (!pricetableNr.equals("")) {

            args.put("pricetable_id_nr", pricetableIdNr);
            args.put("pricetable_nr", pricetableNr);
            args.put("pricetablename", pricetableName);
            // SQLite stores the Boolean as 1 or 0, which matches the == 1 test in read.
            args.put("active", active);
            args.put("dayfactorsactive", dayFactorsActive);
            XTFuncs.XTDateWriteToCTV(dateValidFrom, "date_valid_from", args);
            XTFuncs.XTDateWriteToCTV(dateValidTo, "date_valid_to", args);
            args.put("currency_lcid", currencyLcid);
            args.put("discountpercentage", discountPercentage);
            args.put("workgroup_nr", workgroupNr);
            args.put("comment", comment);
            XTFuncs.XTDateWriteToCTV(lastChange, "lastchange", args);
            XTFuncs.XTDateWriteToCTV(cancelledDate, "storniert", args);

            // A false result from SqlHelper.OpenSqlCheck leads to an insert and a true result to
            // an update of the row with the same number.
            try {
                // insert if the price table does not exist yet, otherwise update it
                String tStatement = "select count(*) from pricetables where pricetable_nr = '"
                        + pricetableNr.replace("'", "''") + "'";
                if (!SqlHelper.OpenSqlCheck(tStatement)) {
                    // SQLiteDatabase.insert returns -1 when the row could not be inserted.
                    long tCode = SqlHelper.database.insert("pricetables", null, args);
                    if(tCode <= -1)
                        rRet = false;
                } else {
                    int tCode = SqlHelper.database.update("pricetables", args, "pricetable_nr = ?", new String[] {pricetableNr});
                    if(tCode <= -1)
                        rRet = false;
                }
            } catch (Exception ex) {
                // Any exception, such as a database error, makes write return false.
                ex.getMessage();
                rRet = false;
            }

        } else
            rRet = false;

        return rRet;
    }


}
