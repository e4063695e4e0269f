package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import de.pelralia.xtdroid.database.SqlHelper;

public class TodoCategory {

    public String categoryNr;
    /**
     * Only this calendar is built in UTC; canceledDate uses the device's default zone.
     */
    public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    /**
     * Maps to the storniert column in read and write.
     */
    public Calendar canceledDate = new GregorianCalendar();
    public String categoryName ;
    public String comment ;
    /**
     * After readFromJSON this is the 24-bit value with its outer bytes swapped, and write stores
     * it as it is.
     */
    public int color ;

    public boolean active;

    /**
     * An empty categoryNr makes write return false without touching the database, so an id must be
     * set before saving.
     */
    public TodoCategory()
    {
        this.categoryNr = "";
        this.categoryName = "";
        this.comment = "";
        this.color = 0;
        this.active = true;
        lastChange.setTimeInMillis(0);
        canceledDate.setTimeInMillis(0);
    }





    /**
     * The normalized id from RestClient.UncompressGUIDNoBrackets replaces categoryNr even when no
     * row is found. The result is true only when a row with storniert NULL exists and every column
     * reads without an exception.
     */
    public boolean read(String categoryNr)
    {
        this.categoryNr = RestClient.UncompressGUIDNoBrackets(categoryNr);
        boolean result = false;
        // An empty id skips the query and returns false.
        if (!this.categoryNr.equals("")) {
            String query = "SELECT todocategory_nr, categoryname, comment, color, active, lastchange," +
             "storniert " +
                    "  from todocategory " +
                    " where storniert is null " +
                    " and"+
                    " todocategory_nr = ?";

            // try-with-resources closes the cursor. An exception thrown by rawQuery itself is not
            // caught here and reaches the caller.
            try(Cursor cursor = SqlHelper.database.rawQuery(query,new String[]{this.categoryNr})){
                if (cursor != null) {


                    // moveToFirst positions the cursor on the single expected row, and the
                    // getCount check covers an id that matches nothing.
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        try {
                            this.categoryNr = cursor.getString(cursor.getColumnIndexOrThrow("todocategory_nr"));
                            this.categoryName = cursor.getString(cursor.getColumnIndexOrThrow("categoryname"));
                            this.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                            this.color = cursor.getInt(cursor.getColumnIndexOrThrow("color"));
                            this.active = cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1;

                            // getColumnIndex returns -1 for a column the query did not select. A
                            // NULL value resets the date to 0 rather than keeping an older value.
                            if (cursor.getColumnIndex("lastchange") > -1) {
                                if (!cursor.isNull(cursor.getColumnIndexOrThrow("lastchange"))) {
                                    this.lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("lastchange")));
                                } else {
                                    this.lastChange.setTimeInMillis(0);
                                }
                            }

                            if (cursor.getColumnIndex("storniert") > -1) {
                                if (!cursor.isNull(cursor.getColumnIndexOrThrow("storniert"))) {
                                    this.canceledDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("storniert")));
                                } else {
                                    this.canceledDate.setTimeInMillis(0);
                                }
                            }


                            result =true;

                        } catch (Exception ex) {
                            // A failure part-way leaves the fields assigned so far with their new
                            // values and returns false.
                            ex.getMessage();
                            result = false;
                        }
                    }
                }

            }}

         return result;
    }



    /**
     * Calendar fields are replaced with new objects from the RestClient converters rather than set
     * in place, and lastChange goes through the UTC variant. optInt yields 0 for a missing key.
     */
    public boolean readFromJSON(JSONObject json)
    {
        boolean result;

        try {
            this.categoryNr = RestClient.GetGUIDFromJSON(json,"todocategory_nr");
            this.categoryName = RestClient.GetStringFromJSON(json,"categoryname");
            this.comment = RestClient.GetStringFromJSON(json,"comment");

            this.active = json.optInt("active") == 1;

            // Example: 0x123456 formats as "123456" and is rebuilt as "563412", giving 0x563412.
            // The mask drops bits above 24, so -1 becomes "FFFFFF".
            this.color = json.optInt("color");
            // swap the first and last byte of the 24-bit color value
            String hexColor = String.format("%06X", (0xFFFFFF & this.color));
            hexColor=hexColor.substring(4,6) +
                        hexColor.substring(2,4)+
                        hexColor.substring(0,2)
            ;
            this.color = Integer.valueOf(hexColor,16);

            this.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(json.optDouble("lastchange"));
            this.canceledDate = RestClient.XTDelphiDateTimeToJava(json.optDouble("canceled"));

            result = true;
        }
        catch(Exception ex)
        {
            ex.getMessage();
            result = false;
        }
        return result;
    }


    public boolean write()
    {
        ContentValues cv = new ContentValues();
        boolean result = false;
        if (!this.categoryNr.equals("")) {
            cv.put("todocategory_nr", this.categoryNr);
            cv.put("categoryname", this.categoryName);
            cv.put("comment", this.comment);
            cv.put("color", this.color);
            cv.put("active", this.active);

            // The dates are written under the same column names that read selects, so a saved
            // category reads back with the same instants.
            XTFuncs.XTDateWriteToCTV(this.lastChange,"lastchange",cv);
            XTFuncs.XTDateWriteToCTV(this.canceledDate,"storniert",cv);
            try {
                // quotes are doubled so the id cannot break out of the SQL literal
                boolean local_hasguid = SqlHelper.OpenSqlCheck("select count(*) from todocategory where todocategory_nr = '" + this.categoryNr.replace("'", "''") + "'");
                // A false check means the id is new and the row is inserted. Otherwise the
                // existing row is updated. insert yields the new row id or -1, and update yields
                // the count of affected rows.
                if (!local_hasguid) {
                    result = SqlHelper.database.insert("todocategory", null, cv) > -1;
                } else {
                    result = SqlHelper.database.update("todocategory", cv, "todocategory_nr = ?", new String[]{this.categoryNr}) > -1;
                }
            }catch (Exception ex){
                // Any database exception is swallowed and leaves result false.
                ex.getMessage();
            }
        }

    return result;
    }
}
