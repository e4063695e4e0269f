/*
 * Holds one row of the userfields table and moves it between three places. read loads a row with
 * no storniert value from the local SQLite database by GUID. readFromJSON fills the fields from a
 * server JSON object. write inserts or updates the row keyed by guid. Dates are Calendars, with
 * lastChange kept in UTC and cancelled in the default time zone, both starting at 0 milliseconds.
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

public class UserField {
	/**
	 * guid holds the uncompressed form from RestClient; when it is empty, read returns false and
	 * write skips the database.
	 */
	public String guid, fieldNames, tableName;
	public Calendar lastChange, cancelled;

	public UserField() {
		guid = "";
		tableName = "";
		fieldNames = "";

		lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		lastChange.setTimeInMillis(0);
		cancelled = new GregorianCalendar();
		cancelled.setTimeInMillis(0);
	}

	public boolean read(String theGuid) {
		boolean result = false;

		// The uncompressed GUID is the query parameter and stays in guid even when no row is
		// found.
		guid = RestClient.UncompressGUIDNoBrackets(theGuid);

		if (!guid.equals("")) {
			String theQuery = "SELECT userfield_nr, tablename, fields, lastchange,storniert ";
			theQuery += "  from userfields";
			theQuery += "  where storniert is null ";
			theQuery += " and userfield_nr = ?";

			try (Cursor tempcursor = SqlHelper.database.rawQuery(theQuery, new String[]{guid})) {
				if (tempcursor != null) {
					// Only the first matching row is read; getCount covers the case where
					// moveToFirst found nothing.
					tempcursor.moveToFirst();
					if (tempcursor.getCount() > 0) {
						try {
							guid = tempcursor.getString(tempcursor.getColumnIndexOrThrow("userfield_nr"));
							tableName = tempcursor.getString(tempcursor.getColumnIndexOrThrow("tablename"));
							fieldNames = tempcursor.getString(tempcursor.getColumnIndexOrThrow("fields"));

							// A missing column leaves the date as it was, and a NULL value resets
							// it to 0 milliseconds.
							if (tempcursor.getColumnIndex("lastchange") > -1) {
								if (!tempcursor.isNull(tempcursor.getColumnIndexOrThrow("lastchange"))) {
									lastChange.setTimeInMillis(tempcursor.getLong(tempcursor.getColumnIndexOrThrow("lastchange")));
								} else {
									lastChange.setTimeInMillis(0);
								}
							}

							if (tempcursor.getColumnIndex("storniert") > -1) {
								if (!tempcursor.isNull(tempcursor.getColumnIndexOrThrow("storniert"))) {
									cancelled.setTimeInMillis(tempcursor.getLong(tempcursor.getColumnIndexOrThrow("storniert")));
								} else {
									cancelled.setTimeInMillis(0);
								}
							}
							result = true;
						} catch (Exception e) {
							e.getMessage();
						}
					}
				}
			}
		}

		return result;
	}

	public boolean readFromJSON(final JSONObject o) {
		boolean result = false;

		try {
			guid = RestClient.GetGUIDFromJSON(o, "userfield_nr");
			tableName = RestClient.GetStringFromJSON(o, "tablename");
			fieldNames = RestClient.GetStringFromJSON(o, "fields");
			// These assign new Calendar objects instead of setting the existing ones; the JSON key
			// is canceled while the column is storniert.
			lastChange = RestClient.XTDelphiDateTimeToJavaUTC(o.optDouble("lastchange"));
			cancelled = RestClient.XTDelphiDateTimeToJava(o.optDouble("canceled"));
			result = true;
		} catch (Exception e) {
			e.getMessage();
		}

		return result;
	}

	public boolean write() {
		boolean result = false;

		ContentValues theUserFieldsCV = new ContentValues();

		if (!guid.equals("")) {
			theUserFieldsCV.put("userfield_nr", guid);
			theUserFieldsCV.put("tablename", tableName);
			theUserFieldsCV.put("fields", fieldNames);
			XTFuncs.XTDateWriteToCTV(lastChange, "lastchange", theUserFieldsCV);
			XTFuncs.XTDateWriteToCTV(cancelled, "storniert", theUserFieldsCV);

			try {
				// The result of OpenSqlCheck on the count query picks the path: false leads to an
				// insert, where -1 means failure; otherwise the row is updated, and the update
				// counts as success even when it affects 0 rows.
				if (!SqlHelper.OpenSqlCheck("select count(*) from userfields where userfield_nr = " + DatabaseUtils.sqlEscapeString(guid))) {
					if (SqlHelper.database.insert("userfields", null, theUserFieldsCV) > -1l) {
						result = true;
					}
				} else {
					long rowsAffected = SqlHelper.database.update("userfields", theUserFieldsCV, "userfield_nr = ?", new String[]{guid});
					if (rowsAffected > -1) {
						result = true;
					}
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}

		return result;
	}
}
