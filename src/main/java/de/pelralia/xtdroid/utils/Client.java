/*
 * Holds one client record and moves it between three forms: rows of the local clients table,
 * client JSON from the server, and string parameters for HTTP requests. read and write work on the
 * static SqlHelper.database, and write picks update or insert from a count query on client_nr.
 * readFromJSON and readContactFromJSON fill fields from server JSON, and WriteToHttpParamsCV turns
 * the fields back into request values. Both read and write return false without querying while the
 * id is empty, so clientNr must come from read's argument, readFromJSON or a direct assignment
 * first. Among these methods, phone, email, address and contact name are filled only by read and
 * readContactFromJSON, and none of them is sent by WriteToHttpParamsCV.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.telephony.PhoneNumberUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import de.pelralia.xtdroid.database.SqlHelper;

import static de.pelralia.xtdroid.utils.RestClient.BuildGUIDForHttp;
import static de.pelralia.xtdroid.utils.RestClient.BuildStringForHttp;
import static de.pelralia.xtdroid.utils.RestClient.GetGUIDFromJSON;
import static de.pelralia.xtdroid.utils.RestClient.GetStringFromJSON;
import static de.pelralia.xtdroid.utils.RestClient.UncompressGUIDNoBrackets;
import static de.pelralia.xtdroid.utils.RestClient.XTDelphiDateTimeToJava;
import static de.pelralia.xtdroid.utils.RestClient.XTDelphiDateTimeToJavaUTC;
import static de.pelralia.xtdroid.utils.RestClient.XTJavaDateTimeToDelphi;
import static de.pelralia.xtdroid.utils.XTFuncs.XTDateWriteToCTV;

/**
 * Plain data holder with public mutable fields that callers set directly; each load method
 * overwrites only the fields it handles and leaves the rest as they were.
 */
public class Client {
    public String clientNr = "";
    public String clientName = "";
    public int clientId = 0;
    public boolean active = true;
    public String comment = "";
    public int billingUnit = 0;
    public float pricePerBillingUnit = 0;
    public String phone = "";
    public String email = "";
    public String address = "";
    public String contactName = "";
    public String phoneProjectNr = "";
    public boolean phoneProjectActive = true;
    /**
     * Default price table id; read restores this same value when the column is null, while
     * readFromJSON takes whatever GetGUIDFromJSON returns.
     */
    public String priceTableIdNr = "11111111-1111-1111-1111-111111111111";
    public int currencyLcid = 0;
    public String userDefined1 = "";
    public String userDefined2 = "";
    public String userDefined3 = "";
    public String userDefined4 = "";
    public String userDefined5 = "";
    public String userDefined6 = "";
    public String userDefined7 = "";
    public String userDefined8 = "";
    public String userDefined9 = "";
    public String userDefined10 = "";
    /**
     * dateCreated and canceled start in the default time zone and lastChange in UTC; readFromJSON
     * keeps that split by using the UTC converter only for lastChange.
     */
    public Calendar dateCreated = new GregorianCalendar();
    public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar canceled = new GregorianCalendar();
    public String creatorNr = "";

    /**
     * Builds request parameters in which every value is a string: ids go through BuildGUIDForHttp,
     * text through BuildStringForHttp, numbers through String.valueOf and dates through
     * XTJavaDateTimeToDelphi. The keys are the same ones readFromJSON reads back, so comment is
     * sent as info and canceled as canceled, not under the table column storniert.
     */
    public ContentValues WriteToHttpParamsCV() {
        ContentValues values = new ContentValues();

        values.put("client_nr", BuildGUIDForHttp(clientNr));
        // Only clientName and comment are checked for null here; a null becomes an empty string
        // instead of being passed to BuildStringForHttp.
        values.put("clientname", clientName == null ? "" : BuildStringForHttp(clientName));
        values.put("clientid", String.valueOf(clientId));
        values.put("info", comment == null ? "" : BuildStringForHttp(comment));
        values.put("active", active ? "true" : "false" );
        // String.valueOf gives the Java text form of the float, e.g. 12.5f becomes 12.5 and 0
        // becomes 0.0.
        values.put("priceperbillingunit", String.valueOf(pricePerBillingUnit));
        values.put("billingunit", String.valueOf(billingUnit));
        values.put("pricetable_id_nr", BuildGUIDForHttp(priceTableIdNr));
        values.put("currency_lcid", String.valueOf(currencyLcid));

        values.put("userdefined1", BuildStringForHttp(userDefined1));
        values.put("userdefined2", BuildStringForHttp(userDefined2));
        values.put("userdefined3", BuildStringForHttp(userDefined3));
        values.put("userdefined4", BuildStringForHttp(userDefined4));
        values.put("userdefined5", BuildStringForHttp(userDefined5));
        values.put("userdefined6", BuildStringForHttp(userDefined6));
        values.put("userdefined7", BuildStringForHttp(userDefined7));
        values.put("userdefined8", BuildStringForHttp(userDefined8));
        values.put("userdefined9", BuildStringForHttp(userDefined9));
        values.put("userdefined10", BuildStringForHttp(userDefined10));

        values.put("lastchange", String.valueOf(XTJavaDateTimeToDelphi(lastChange)));
        values.put("canceled", String.valueOf(XTJavaDateTimeToDelphi(canceled)));
        values.put("datecreated", String.valueOf(XTJavaDateTimeToDelphi(dateCreated)));

        values.put("creator_nr", BuildGUIDForHttp(creatorNr));
        return values;
    }

    /**
     * Loads the clients row with the given id into this object and returns true only when a row
     * exists and every column is read without an exception. The id is normalized by
     * UncompressGUIDNoBrackets and stored in clientNr even when no row is found, so a later write
     * uses that id.
     */
    public boolean read(String idnr) {
        boolean result = false;

        clientNr = UncompressGUIDNoBrackets(idnr);
        // An empty normalized id skips the query and returns false.
        if (!clientNr.equals("")) {
            String statement = "SELECT clients.client_nr, clients.date_created, clients.lastchange as lastchange, clients.storniert, " +
                    " clients.clientid, clients.clientname, clients.comment, " +
                    " clients.active, clients.email, clients.phone, clients.mobile, clients.address, clients.contactname, clients.contactid, " +
                    " clients.pricetable_id_nr,clients.currency_lcid, clients.userdefined1,clients.userdefined2,clients.userdefined3,clients.userdefined4,clients.userdefined5, " +
                    "clients.userdefined6,clients.userdefined7,clients.userdefined8,clients.userdefined9,clients.userdefined10, " +
                    "clients.billingunit, clients.priceperbillingunit, clients.creator_nr, clients.phoneproject_nr, clients.phoneprojectactive " +
                    " from clients " +
                    " where client_nr = ?";

            // try-with-resources closes the cursor on every path, including an exception thrown
            // inside.
            try (Cursor cursor = SqlHelper.database.rawQuery(statement, new String[] { clientNr } )) {

                    if (cursor != null) {
                    cursor.moveToFirst();

                    if (cursor.getCount() > 0) {
                        // getColumnIndexOrThrow throws if a column is missing from the result; the
                        // catch then leaves result false, but fields assigned before the failing
                        // column keep their new values.
                        try {
                            clientName = cursor.getString(cursor.getColumnIndexOrThrow("clientname"));
                            clientId = cursor.getInt(cursor.getColumnIndexOrThrow("clientid"));
                            comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                            contactName = cursor.getString(cursor.getColumnIndexOrThrow("contactname"));
                            phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
                            // A null phone column becomes an empty string, so a later write passes
                            // a non-null phone.
                            if (phone == null) phone = "";
                            PhoneNumberUtils.stripSeparators(phone);

                            cursor.getString(cursor.getColumnIndexOrThrow("mobile"));
                            email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                            address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                            cursor.getInt(cursor.getColumnIndexOrThrow("contactid"));
                            // Flags are stored as integers and only 1 counts as true, so 0 or 2
                            // both give false.
                            active = (cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1);

                            pricePerBillingUnit = cursor.getFloat(cursor.getColumnIndexOrThrow("priceperbillingunit"));
                            billingUnit = cursor.getInt(cursor.getColumnIndexOrThrow("billingunit"));
                            phoneProjectNr = cursor.getString(cursor.getColumnIndexOrThrow("phoneproject_nr"));
                            phoneProjectActive  = (cursor.getInt(cursor.getColumnIndexOrThrow("phoneprojectactive")) == 1);

                            // Only phoneproject_nr and pricetable_id_nr get fallbacks for null;
                            // other string columns such as comment or the userdefined fields can
                            // stay null after this method.
                            if (phoneProjectNr == null) {
                                phoneProjectNr = "";
                            }
                            priceTableIdNr = cursor.getString(cursor.getColumnIndexOrThrow("pricetable_id_nr"));
                            // Same fallback value as the field initializer.
                            if (priceTableIdNr == null) {
                                priceTableIdNr = "11111111-1111-1111-1111-111111111111";
                            }
                            currencyLcid =cursor.getInt(cursor.getColumnIndexOrThrow("currency_lcid"));
                            userDefined1 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined1"));
                            userDefined2 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined2"));
                            userDefined3 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined3"));
                            userDefined4 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined4"));
                            userDefined5 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined5"));
                            userDefined6 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined6"));
                            userDefined7 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined7"));
                            userDefined8 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined8"));
                            userDefined9 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined9"));
                            userDefined10 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined10"));
                            // The date columns hold epoch milliseconds, written into the existing
                            // Calendar objects with setTimeInMillis rather than replacing them.
                            dateCreated.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("date_created")));
                            creatorNr = cursor.getString(cursor.getColumnIndexOrThrow("creator_nr"));

                            // A null lastchange becomes 0 milliseconds.
                            if (cursor.getColumnIndex("lastchange") > -1) {
                                if (cursor.isNull(cursor.getColumnIndexOrThrow("lastchange"))){
                                    lastChange.setTimeInMillis(0);
                                } else {
                                    lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("lastchange")));
                                }
                            }
                            // The storniert column feeds canceled; null is mapped to 0
                            // milliseconds.
                            if (cursor.getColumnIndex("storniert") > -1) {
                                if (cursor.isNull(cursor.getColumnIndexOrThrow("storniert"))){
                                    canceled.setTimeInMillis (0);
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
     * Fills contact name, phone, email and address from a contact JSON object and returns true
     * unless an exception occurs; all other fields stay unchanged.
     */
    public boolean readContactFromJSON(JSONObject contactObj) {
        boolean result = false;

        try {
            // The address parts are used only to build the address text, e.g. address1 Main 1 and
            // city Town with the other parts empty gives "Main 1\nTown\n", ending in a newline
            // after the last part.
            String street = GetStringFromJSON(contactObj, "address1");
            String street2 = GetStringFromJSON(contactObj, "address2");
            String plz = GetStringFromJSON(contactObj, "zip");
            String city = GetStringFromJSON(contactObj, "city");
            String country = GetStringFromJSON(contactObj, "country");
            String state = GetStringFromJSON(contactObj, "state");

            contactName = GetStringFromJSON(contactObj, "name");
            phone = GetStringFromJSON(contactObj, "phone1");
            GetStringFromJSON(contactObj, "mobile");
            email = GetStringFromJSON(contactObj, "email1");

            // one line per non-empty address part
            address = street + (street.equals("") ? "" : "\n") +
                    street2 + (street2.equals("") ? "" : "\n") +
                    plz + (plz.equals("") ? "" : "\n") +
                    city + (city.equals("") ? "" : "\n") +
                    country + (country.equals("") ? "" : "\n") +
                    state + (state.equals("") ? "" : "\n");
            result = true;

        } catch (Exception ex) {
            ex.getMessage();
        }
        return result;

    }


    /**
     * Copies a server client object into the fields and returns true unless an exception occurs.
     * optInt gives 0 and optDouble gives NaN for a missing or non-numeric key, so without
     * priceperbillingunit the price becomes Float.NaN and without active the client becomes
     * inactive.
     */
    public boolean readFromJSON(JSONObject client) {
        boolean result = false;
        try {
            clientName = GetStringFromJSON(client, "clientname");
            clientNr = GetGUIDFromJSON(client, "client_nr");
            clientId = client.optInt("clientid");
            comment = GetStringFromJSON(client, "info");

            active = (client.optInt("active") == 1);
            pricePerBillingUnit = (float) client.optDouble("priceperbillingunit");
            billingUnit = client.optInt("billingunit");
            priceTableIdNr = GetGUIDFromJSON(client, "pricetable_id_nr");
            currencyLcid = client.optInt("currency_lcid");

            userDefined1 = GetStringFromJSON(client, "userdefined1");
            userDefined2 = GetStringFromJSON(client, "userdefined2");
            userDefined3 = GetStringFromJSON(client, "userdefined3");
            userDefined4 = GetStringFromJSON(client, "userdefined4");
            userDefined5 = GetStringFromJSON(client, "userdefined5");
            userDefined6 = GetStringFromJSON(client, "userdefined6");
            userDefined7 = GetStringFromJSON(client, "userdefined7");
            userDefined8 = GetStringFromJSON(client, "userdefined8");
            userDefined9 = GetStringFromJSON(client, "userdefined9");
            userDefined10 = GetStringFromJSON(client, "userdefined10");

            // The converters return new Calendar objects that replace the old ones, so references
            // held elsewhere to the previous objects no longer track these fields.
            lastChange = XTDelphiDateTimeToJavaUTC(client.optDouble("lastchange"));
            canceled = XTDelphiDateTimeToJava(client.optDouble("canceled"));
            dateCreated = XTDelphiDateTimeToJava(client.optDouble("datecreated"));
            creatorNr = GetGUIDFromJSON(client, "creator_nr");

            result = true;

        } catch (Exception ex) {
            ex.getMessage();
        }
        return result;
    }

    /**
     * Stores this client in the clients table, updating the row with the same client_nr or
     * inserting a new one, and returns false without touching the database when clientNr is empty.
     * Column names here are the table's, such as comment and storniert, not the HTTP keys.
     */
    public boolean write() {

        ContentValues values = new ContentValues();
        boolean result = false;

        if (!clientNr.equals("")) {
            values.put("client_nr", clientNr);
            values.put("clientname", clientName);
            values.put("clientid", clientId);
            values.put("comment", comment);
            values.put("phone", phone);
            // phone_stripped keeps the number with separators removed, e.g. "+1 (555) 123-4567"
            // becomes "+15551234567".
            values.put("phone_stripped", PhoneNumberUtils.stripSeparators(phone));

            values.put("email", email);
            values.put("address", address);
            values.put("contactname", contactName);
            values.put("active", active ? 1 : 0);
            values.put("phoneproject_nr", phoneProjectNr);
            values.put("phoneprojectactive", phoneProjectActive ? 1 : 0);

            values.put("pricetable_id_nr", priceTableIdNr);
            values.put("currency_lcid", currencyLcid);

            values.put("userdefined1", userDefined1);
            values.put("userdefined2", userDefined2);
            values.put("userdefined3", userDefined3);
            values.put("userdefined4", userDefined4);
            values.put("userdefined5", userDefined5);
            values.put("userdefined6", userDefined6);
            values.put("userdefined7", userDefined7);
            values.put("userdefined8", userDefined8);
            values.put("userdefined9", userDefined9);
            values.put("userdefined10", userDefined10);

            values.put("creator_nr", creatorNr);
            // XTDateWriteToCTV puts each Calendar into values under the given column, with
            // canceled going to storniert.
            XTDateWriteToCTV(dateCreated, "date_created", values );
            XTDateWriteToCTV(lastChange, "lastchange", values );
            XTDateWriteToCTV(canceled,"storniert", values);

            long retVal;

            // The existence check quotes the id into the SQL text with sqlEscapeString, while
            // update binds it as an argument; if OpenSqlCheck returns true the row is updated,
            // otherwise inserted. Unlike the write methods of PriceGroup and PriceGroupRate, this
            // one does not catch exceptions, so they reach the caller.
            if (SqlHelper.OpenSqlCheck("select count(*) from clients where client_nr = " + DatabaseUtils.sqlEscapeString(clientNr))) {
                retVal = SqlHelper.database.update("clients", values, "client_nr = ?", new String[]{
                        clientNr
                });
                // Any return value of 0 or more counts as success, so an update that changes no
                // row still gives true.
                result = (retVal > -1);
            } else {
                retVal = SqlHelper.database.insert("clients", null, values);
                result = (retVal > -1);
            }
        }
        return result;
    }
}
