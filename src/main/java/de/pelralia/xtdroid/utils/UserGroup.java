/*
 * Holds one row of the usergroups table: read loads a group with no storniert value from local
 * SQLite by GUID, readFromJSON takes the values from a server JSON object, and write stores the
 * current fields as an insert or an update keyed by guid. Both Calendars start at 0 milliseconds;
 * lastChange uses UTC and cancelled the default time zone.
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

public class UserGroup {
	/**
	 * guid is kept uncompressed; if it is empty, read returns false at once and write touches no
	 * table.
	 */
	public String guid, groupName, description;
	public Calendar lastChange, cancelled;

	public UserGroup() {
		guid = "";
		groupName = "";
		description = "";

		lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		lastChange.setTimeInMillis(0);
		cancelled = new GregorianCalendar();
		cancelled.setTimeInMillis(0);
	}

	public boolean read(String theGuid) {
		boolean result = false;

		// The GUID is uncompressed before use as the query parameter, and guid keeps that value
		// even if no group matches.
		guid = RestClient.UncompressGUIDNoBrackets(theGuid);

		if (!guid.equals("")) {
			String theQuery = "SELECT groupname, usergroup_nr, description, lastchange,storniert ";
			theQuery += "  from usergroups";
			theQuery += "  where storniert is null ";
			theQuery += " and usergroup_nr = ?";

			try (Cursor tempcursor = SqlHelper.database.rawQuery(theQuery, new String[]{guid})) {
				if (tempcursor != null) {
					// Only the first row counts; a query with no match gives getCount 0 and read
					// returns false.
					tempcursor.moveToFirst();
					if (tempcursor.getCount() > 0) {
						try {
							guid = tempcursor.getString(tempcursor.getColumnIndexOrThrow("usergroup_nr"));
							groupName = tempcursor.getString(tempcursor.getColumnIndexOrThrow("groupname"));
							description = tempcursor.getString(tempcursor.getColumnIndexOrThrow("description"));

							// If a date column is absent the Calendar keeps its value; a NULL
							// column sets it to 0 milliseconds.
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
							// result becomes true only after every column was read; an exception
							// earlier can leave some fields already overwritten.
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
			guid = RestClient.GetGUIDFromJSON(o, "usergroup_nr");
			groupName = RestClient.GetStringFromJSON(o, "groupname");
			description = RestClient.GetStringFromJSON(o, "description");
			// New Calendar objects replace the old ones here; note the JSON key canceled versus
			// the storniert column used by write.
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

		ContentValues theGroupsCV = new ContentValues();

		if (!guid.equals("")) {
			theGroupsCV.put("usergroup_nr", guid);
			theGroupsCV.put("groupname", groupName);
			theGroupsCV.put("description", description);
			XTFuncs.XTDateWriteToCTV(lastChange, "lastchange", theGroupsCV);
			XTFuncs.XTDateWriteToCTV(cancelled, "storniert", theGroupsCV);

			try {
				// false from OpenSqlCheck on the count query means insert, judged by insert not
				// returning -1; otherwise update, whose row count of 0 still yields true.
				if (!SqlHelper.OpenSqlCheck("select count(*) from usergroups where usergroup_nr = " + DatabaseUtils.sqlEscapeString(guid))) {
					if (SqlHelper.database.insert("usergroups", null, theGroupsCV) > -1l) {
						result = true;
					}
				} else {
					long rowsAffected = SqlHelper.database.update("usergroups", theGroupsCV, "usergroup_nr = ?", new String[]{guid});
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
