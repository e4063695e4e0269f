/*
 * Represents one time-tracking entry and moves it between a local SQLite row, a server JSON object
 * and HTTP form parameters. read loads a row by id, joined with its project, client and parent
 * project, and derives the running duration and price. readFromJSON copies server fields, write
 * saves the fields as a row, and WriteToHttpParamsCV sends dates in Delphi date form. Every
 * calendar starts at epoch millis 0, which read and write treat as "not set". All database work
 * goes through the shared static SqlHelper.database, and the two location helpers only use the
 * stored coordinates and location text.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import de.pelralia.xtdroid.database.SqlHelper;
import android.widget.Toast;

    /**
     * All state lives in public fields that callers change directly; read, readFromJSON and write
     * each touch their own subset, so price, hasGps, clientName and the other joined project data
     * are filled only by read.
     */
    public class TimeEntry {
        /**
         * Key of the times row; read stores the uncompressed form of the id it is given, and write
         * does nothing while this is empty.
         */
        public String timesNr = "";

        public String clientName = "";
        public String projectName = "";
        public String projectNr = "";
        public String clientNr = "";
        public String userNr = "";

        public String projectNumber = "";
        public String mainProjectName = "";
        public String mainProjectNumber = "";

        public int clientId = 0;
        public int reservedInt = 0;
        public float reservedFloat = 0;
        /**
         * Stored duration in minutes; write always recomputes it from fromTime, tillTime and
         * minutesPause before saving, so a value a caller sets here is not persisted.
         */
        public long minutesNeeded = 0;
        public long minutesPause = 0;

        /**
         * Minutes of a pause still running when read was called, or 0 when pausedSince is unset;
         * write never stores it.
         */
        public long currentPauseMinutes = 0;

        public double price = 0;

        /**
         * Set by read to false only when the stored state column equals 1.
         */
        public boolean isActive = true;
        public boolean isEnabled = true;

        public XTFuncs.XTGetPriceFromMode priceMode = XTFuncs.XTGetPriceFromMode.Project;
        public XTFuncs.XTAccountMode accountMode = XTFuncs.XTAccountMode.Yes;

        public XTFuncs.XTTimeStampState timeStampState = XTFuncs.XTTimeStampState.AccountNormal;

        public boolean manualEntry = false;
        public boolean hasGps = false;

        public String comment = "";
        public String todoNr = "";
        /**
         * The constructor sets each of these calendars to millis 0, and that value marks a time as
         * unset, for example an entry still running has tillTime 0.
         */
        public Calendar itemDate = new GregorianCalendar();
        public Calendar fromTime = new GregorianCalendar();
        public Calendar tillTime = new GregorianCalendar();
        public Calendar canceledTime = new GregorianCalendar();
        public Calendar pausedSince = new GregorianCalendar();

        public String creatorNr = "";
        public String lastChangedByNr = "";
        /**
         * Kept in a UTC calendar, and readFromJSON fills it through the UTC converter to match.
         */
        public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        /**
         * These two have no initializer; the constructor gives them the fixed default GUID, and
         * write puts that default back if they are empty.
         */
        public String activityNr;
        public String priceGroupNr;
        public String bookingArchiveNr = "";

        public String projectItemNr = "";
        public String invoiceItemNr = "";

        public String timeZoneName = "";

        /**
         * startLocation and stopLocation hold readable text for each end of the entry, while
         * location is the combined text that write and WriteToHttpParamsCV send.
         */
        public String startLocation = "";
        public String stopLocation = "";
        public String location = "";
        /**
         * A coordinate pair counts as a position only when both latitude and longitude are above
         * zero, so a pair with zero or negative values is treated as no position.
         */
        public double startLatitude = 0;
        public double startLongitude = 0;
        public double stopLatitude = 0;
        public double stopLongitude = 0;

        public boolean isDirty = false;
        public TimeEntry linkedEntry = null;

        public String reservedText = "";
        public long reservedLongX = 0;
        public long reservedLongY = 0;
        public double reservedDouble = 0;

        public String reservedTextA = "";
        public long reservedLongB = 0;

        /**
         * Builds the form parameters for the server: GUIDs go through BuildGUIDForHttp, text goes
         * through BuildStringForHttp with null turned into "", and every date becomes a Delphi
         * date number in string form.
         */
        public ContentValues WriteToHttpParamsCV()
        {
            ContentValues values = new ContentValues();
            values.put("times_nr", RestClient.BuildGUIDForHttp(timesNr));
            values.put("project_nr", RestClient.BuildGUIDForHttp(projectNr));
            values.put("user_nr", RestClient.BuildGUIDForHttp(userNr));
            values.put("comment", (comment == null ? "" : RestClient.BuildStringForHttp(comment)));
            values.put("location", (location == null ? "" : RestClient.BuildStringForHttp(location)));
            values.put("manualentry", manualEntry ? "true" : "false");
            values.put("timezonename", timeZoneName != null ? RestClient.BuildStringForHttp(timeZoneName) : "");
            // The state is sent as its enum ordinal, and read and readFromJSON index values() with
            // that same number, so the order of XTTimeStampState constants is part of the stored
            // and sent format.
            values.put("state", String.valueOf(timeStampState.ordinal()));
            values.put("minutesneeded", String.valueOf(minutesNeeded));
            values.put("minutespause", String.valueOf(minutesPause));

            // Convert to UTC Times
            values.put("itemdate", String.valueOf(RestClient.XTJavaDateTimeToDelphi(XTFuncs.XTDateTimeLocalToUTCStripTimezone(itemDate))));
            values.put("fromtime", String.valueOf(RestClient.XTJavaDateTimeToDelphi(XTFuncs.XTDateTimeLocalToUTCStripTimezone(fromTime))));
            values.put("tilltime", String.valueOf(RestClient.XTJavaDateTimeToDelphi(XTFuncs.XTDateTimeLocalToUTCStripTimezone(tillTime))));

            // pausedSince, lastChange and canceledTime are converted without the local-to-UTC step
            // the three times above get; lastChange already lives in a UTC calendar.
            values.put("pausedsince", String.valueOf(RestClient.XTJavaDateTimeToDelphi(pausedSince)));
            values.put("activity_nr", RestClient.BuildGUIDForHttp(activityNr));
            values.put("pricegroup_nr", RestClient.BuildGUIDForHttp(priceGroupNr));
            values.put("bookingarchive_nr", RestClient.BuildGUIDForHttp(bookingArchiveNr));
            values.put("todo_nr", RestClient.BuildGUIDForHttp(todoNr));
            values.put("invoiceitem_nr", RestClient.BuildGUIDForHttp(invoiceItemNr));
            values.put("projectitem_nr", RestClient.BuildGUIDForHttp(projectItemNr));
            values.put("creator_nr", RestClient.BuildGUIDForHttp(creatorNr));
            values.put("lastchangeby_nr", RestClient.BuildGUIDForHttp(lastChangedByNr));
            values.put("lastchange", String.valueOf(RestClient.XTJavaDateTimeToDelphi(lastChange)));
            values.put("canceled", String.valueOf(RestClient.XTJavaDateTimeToDelphi(canceledTime)));

            return values;
        }

        /**
         * Gives a new entry the empty creator GUID, the device time zone name, the default
         * activity and price group GUIDs, and epoch 0 for every calendar.
         */
        public TimeEntry()
        {
            creatorNr = XTFuncs.emptyGuid;

            // A new GregorianCalendar starts at the current time, so each calendar is reset to 0
            // to give the "unset" value that read checks with tillTime > 0 and pausedSince != 0.
            lastChange.setTimeInMillis(0);
            canceledTime.setTimeInMillis(0);
            itemDate.setTimeInMillis(0);
            fromTime.setTimeInMillis(0);
            tillTime.setTimeInMillis(0);
            pausedSince.setTimeInMillis(0);

            timeStampState= XTFuncs.XTTimeStampState.AccountNormal;
            timeZoneName = XTFuncs.XTGetTimeZoneName();

            activityNr = "11111111-1111-1111-1111-111111111111";
            priceGroupNr = "11111111-1111-1111-1111-111111111111";
        }

        /**
         * Turns the stored coordinates into readable location text when the start position is set
         * and the device is online. It returns true once both lookups have run, even if both give
         * empty text, and it returns false if either check fails or any exception is thrown.
         */
        public boolean GetGPSLocationByInternet(Context ctx)
        {
            boolean hasLocation = false;
            try
            {
                if(startLatitude > 0 && startLongitude > 0)
                {
                    if(XTFuncs.isOnline(ctx))
                    {
                        Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
                        loc.setLongitude(startLongitude);
                        loc.setLatitude(startLatitude);
                        // The lookup is tried first, and degree formatting is used only when it
                        // gives nothing.
                        startLocation = XTFuncs.XTGetGPSLocationString(ctx, startLatitude, startLongitude, true);
                        if(startLocation.equals("") && startLatitude > 0 && startLongitude > 0)
                            startLocation = XTFuncs.XTGetFormattedLocationInDegree(startLatitude, startLongitude);

                        if(startLocation.equals(""))
                        {
                            loc.setLongitude(stopLongitude);
                            loc.setLatitude(stopLatitude);
                        }


                        // The stop position is always looked up here, but the degree fallback is
                        // used only when the stop coordinates are both positive.
                        stopLocation = XTFuncs.XTGetGPSLocationString(ctx, stopLatitude, stopLongitude, true);
                        if(stopLocation.equals("") && stopLatitude > 0 && stopLongitude > 0)
                            stopLocation = XTFuncs.XTGetFormattedLocationInDegree(stopLatitude, stopLongitude);

                        // Example: start "A" and stop "B" give "Start:\nA\nStop:\nB", start "" and
                        // stop "B" give "Stop:\nB", and equal texts give just the start text.
                        if(!startLocation.equals(stopLocation))
                        {
                            location = (startLocation.equals("") ? "" : "Start:\n" + startLocation) + (stopLocation.equals("") ? "" : (startLocation.equals("") ? "" : "\n") + "Stop:\n" + stopLocation);
                        } else
                            location = startLocation;
                        hasLocation = true;
                    }
                }
            }
            catch (Exception ex)
            {
            }
        return hasLocation;
        }

        /**
         * Opens a map app with an ACTION_VIEW geo: intent. It prefers the start coordinates, then
         * the stop coordinates, then the free-text location, and shows an error toast when none of
         * these is present.
         */
        public void ShowInGoogleMaps(Context ctx)
        {
            // The outer test also accepts an entry that has only location text, which the else
            // branch below handles as a search query.
            if(stopLongitude > 0 && stopLatitude > 0 || startLongitude > 0 && startLatitude > 0 || !location.equals("")) {
                XTFuncs.XTVibrateOnClick();
                if(startLongitude > 0 && startLatitude > 0 || stopLongitude > 0 && stopLatitude > 0) {
                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    if(startLongitude > 0 && startLatitude > 0) {
                        loc.setLongitude(startLongitude);
                        loc.setLatitude(startLatitude);
                    } else {
                        loc.setLongitude(stopLongitude);
                        loc.setLatitude(stopLatitude);
                    }
                    // Locale.US makes the decimal separator a point, which the geo: URI needs, and
                    // replaceAll also turns any comma into a point; 8.5 gives "8.500000".
                    String strLongitude = String.format(Locale.US, "%f", loc.getLongitude() ).replaceAll(",", ".");
                    String strLatitude = String.format(Locale.US, "%f", loc.getLatitude()).replaceAll(",", ".");

                    // Gives "geo:lat,lon?z=16", with latitude first and zoom level 16.
                    Uri geoUri = Uri.parse(String.format("geo:%s,%s?z=16", strLatitude, strLongitude));
                    Intent intent = new Intent(Intent.ACTION_VIEW, geoUri);
                    ctx.startActivity(intent);
                } else {
                    // Newlines become "+" so that multi-line text such as "Start:\nA" becomes the
                    // single query "Start:+A", and the URI is shown as a toast before the map
                    // opens.
                    String strBytes = location.replaceAll("\n", "+");
                    Uri geoUri = Uri.parse( String.format("geo:0,0?q=%s", strBytes));
                    XTFuncs.XTShowToast(ctx,geoUri.toString(), XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_GPS);
                    Intent intent = new Intent(Intent.ACTION_VIEW, geoUri);
                    ctx.startActivity(intent);
                }
            }
            else
            {
                XTFuncs.XTShowToast(ctx, "No GPS position stored for timestamp", XTFuncs.XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_ERROR);
            }

        }

        /**
         * Loads the entry whose id is given, after removing its brackets and compression. It
         * returns true only when the row is found and every column is read without an exception.
         */
        public boolean read(String timesNr)
		{
            boolean retValue = false;
            this.timesNr = RestClient.UncompressGUIDNoBrackets(timesNr);

            if(!this.timesNr.equals(""))
            {
                // All three joins are inner joins, so an entry whose project has no client row or
                // no parent project row gives no row, and read returns false.
                String qry =
                        "SELECT times._id, times.itemdate, times.fromtime, times.tilltime, times.minutesneeded, times.minutespause, " +
                            " times.project_nr, times.lastchange as lastchange, times.lastchangeby_nr as lastchangeby_nr, times.user_nr, times.creator_nr, times.storniert, " +
                            " projects.client_nr, projects.accountmode, projects.projectnumber, clients.clientid, projects.getpricefrom, " +
                            " projects.projectname, clients.clientname, times.comment, times.state, times.manualentry, times.location, times.todo_nr, " +
                            " times.GPS_latitude, times.GPS_longitude, times.GPS_latitude_end, times.GPS_longitude_end, " +
                            " times.invoiceitem_nr, times.projectitem_nr, times.pausedsince, times.activity_nr, times.pricegroup_nr, times.bookingarchive_nr, " +
                            " projects.billingunit, projects.priceperbillingunit, pp.projectname as mainprojectname, pp.projectnumber as mainprojectnumber, " +
                            " times.timezonename, times.timezonebias " +
                        " from times " +
                        " inner join projects on times.project_nr = projects.project_nr " +
                        " inner join clients on projects.client_nr = clients.client_nr " +
                        " inner join projects as pp on pp.project_nr = projects.parent_project_nr " +
                        " where times.times_nr = ? ";

                // try-with-resources closes the cursor on every path, including the early exit
                // when the query finds no row.
                try (Cursor timDt2 = SqlHelper.database.rawQuery(qry, new String[]{this.timesNr}))
                {
                    if(timDt2 != null) {
                        retValue = false;

                        // moveToFirst puts the cursor on the single matching row when one exists;
                        // getCount then guards against the empty result.
                        timDt2.moveToFirst();

                        if(timDt2.getCount() > 0) {
                            try {
                                if(!timDt2.isNull(timDt2.getColumnIndexOrThrow("lastchange")))
                                    lastChange.setTimeInMillis(timDt2.getLong(timDt2.getColumnIndexOrThrow("lastchange")));
                                else
                                    lastChange.setTimeInMillis(0);

                                // The storniert column holds the cancel time, and NULL becomes 0,
                                // meaning the entry is not canceled.
                                canceledTime.setTimeInMillis(!timDt2.isNull(timDt2.getColumnIndexOrThrow("storniert")) ? timDt2.getLong(timDt2.getColumnIndexOrThrow("storniert")) : 0L);
                                pausedSince.setTimeInMillis(!timDt2.isNull(timDt2.getColumnIndexOrThrow("pausedsince")) ? timDt2.getLong(timDt2.getColumnIndexOrThrow("pausedsince")) : 0L);

                                this.projectNr = timDt2.getString(timDt2.getColumnIndexOrThrow("project_nr"));
                                this.clientNr = timDt2.getString(timDt2.getColumnIndexOrThrow("client_nr"));
                                this.userNr = timDt2.getString(timDt2.getColumnIndexOrThrow("user_nr"));
                                // A NULL creator becomes the empty GUID, while the other optional
                                // ids below become "".
                                this.creatorNr = !timDt2.isNull(timDt2.getColumnIndexOrThrow("creator_nr")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("creator_nr")) : XTFuncs.emptyGuid;

                                this.todoNr = !timDt2.isNull(timDt2.getColumnIndexOrThrow("todo_nr")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("todo_nr")) : "";

                                this.invoiceItemNr = !timDt2.isNull(timDt2.getColumnIndexOrThrow("invoiceitem_nr")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("invoiceitem_nr")) : "";

                                this.projectItemNr = !timDt2.isNull(timDt2.getColumnIndexOrThrow("projectitem_nr")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("projectitem_nr")) : "";

                                this.activityNr = !timDt2.isNull(timDt2.getColumnIndexOrThrow("activity_nr")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("activity_nr")) : "";

                                this.priceGroupNr = !timDt2.isNull(timDt2.getColumnIndexOrThrow("pricegroup_nr")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("pricegroup_nr")) : "";

                                this.bookingArchiveNr = !timDt2.isNull(timDt2.getColumnIndexOrThrow("bookingarchive_nr")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("bookingarchive_nr")) : "";

                                this.lastChangedByNr = timDt2.getString(timDt2.getColumnIndexOrThrow("lastchangeby_nr"));
                                if(lastChangedByNr == null)
                                    lastChangedByNr = "";

                                this.itemDate.setTimeInMillis(timDt2.getLong(timDt2.getColumnIndexOrThrow("itemdate")));
                                this.fromTime.setTimeInMillis(timDt2.getLong(timDt2.getColumnIndexOrThrow("fromtime")));
                                this.tillTime.setTimeInMillis(timDt2.getLong(timDt2.getColumnIndexOrThrow("tilltime")));

                                this.projectName = timDt2.getString(timDt2.getColumnIndexOrThrow("projectname"));
                                this.clientName = timDt2.getString(timDt2.getColumnIndexOrThrow("clientname"));
                                this.projectNumber = timDt2.getString(timDt2.getColumnIndexOrThrow("projectnumber"));
                                this.clientId = timDt2.getInt(timDt2.getColumnIndexOrThrow("clientid"));
                                this.mainProjectName = timDt2.getString(timDt2.getColumnIndexOrThrow("mainprojectname"));
                                this.mainProjectNumber = timDt2.getString(timDt2.getColumnIndexOrThrow("mainprojectnumber"));
                                this.comment = timDt2.getString(timDt2.getColumnIndexOrThrow("comment"));
                                if(comment == null)
                                    comment = "";
                                this.timeZoneName = !timDt2.isNull(timDt2.getColumnIndexOrThrow("timezonename")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("timezonename")) : "";

                                this.isActive = timDt2.getInt(timDt2.getColumnIndexOrThrow("state")) != 1;
                                // An ordinal outside the enum throws
                                // ArrayIndexOutOfBoundsException, which the catch turns into
                                // false; fields already set keep their new values.
                                this.timeStampState = XTFuncs.XTTimeStampState.values()[timDt2.getInt(timDt2.getColumnIndexOrThrow("state"))];

                                this.accountMode = XTFuncs.XTAccountMode.values()[timDt2.getInt(timDt2.getColumnIndexOrThrow("accountmode"))];

                                // A pause is still running while pausedSince is set, so its length
                                // so far is measured up to now.
                                if(pausedSince.getTimeInMillis() != 0) {
                                    currentPauseMinutes = XTFuncs.XTCalcMinutesNeeded(pausedSince, new GregorianCalendar(), 0);

                                }
                                else
                                    currentPauseMinutes = 0;

                                this.minutesPause = timDt2.getLong(timDt2.getColumnIndexOrThrow("minutespause"));
                                minutesNeeded = 0;
                                // When tillTime is set the entry is finished and the stored
                                // minutes are used. Otherwise it is still running and is measured
                                // from fromTime to now, less both pauses. Example: fromTime 09:00,
                                // now 11:00, minutespause 15 and a running pause of 10 pass 25 as
                                // the pause argument.
                                if(this.tillTime.getTimeInMillis() > 0)
                                    this.minutesNeeded = timDt2.getLong(timDt2.getColumnIndexOrThrow("minutesneeded"));
                                else
                                    this.minutesNeeded = XTFuncs.XTCalcMinutesNeeded(fromTime, new GregorianCalendar(), this.minutesPause + currentPauseMinutes);


                                // The price is derived from the minutes just chosen, so a running
                                // entry gets a price as of now.
                                this.price = XTFuncs.XTMinutesToMoney(this.minutesNeeded, this.projectNr);
                                this.manualEntry = timDt2.getInt(timDt2.getColumnIndexOrThrow("manualentry")) == 1;

                                this.startLatitude = timDt2.getDouble(timDt2.getColumnIndexOrThrow("GPS_latitude"));
                                this.startLongitude = timDt2.getDouble(timDt2.getColumnIndexOrThrow("GPS_longitude"));
                                this.stopLatitude = timDt2.getDouble(timDt2.getColumnIndexOrThrow("GPS_latitude_end"));
                                this.stopLongitude = timDt2.getDouble(timDt2.getColumnIndexOrThrow("GPS_longitude_end"));

                                // Degree text is set only for positive pairs; otherwise
                                // startLocation and stopLocation keep whatever they held before.
                                if(startLatitude > 0 && startLongitude > 0)
                                    startLocation = XTFuncs.XTGetFormattedLocationInDegree(startLatitude, startLongitude);
                                if(stopLatitude > 0 && stopLongitude > 0)
                                    stopLocation = XTFuncs.XTGetFormattedLocationInDegree(stopLatitude, stopLongitude);

                                // location comes from its own column, not from the coordinates
                                // read above.
                                location = !timDt2.isNull(timDt2.getColumnIndexOrThrow("location")) ?
                                        timDt2.getString(timDt2.getColumnIndexOrThrow("location")) : "";


                                hasGps = (startLatitude > 0 && startLongitude > 0) || (stopLatitude > 0 && stopLongitude > 0);

                                retValue = true;
                            } catch (Exception e) {
                                e.getMessage();
                                retValue = false;
                            }
                        }
                    }
                }
            }

            return retValue;
		}

        /**
         * Fills the fields from a server JSON object. Missing keys give the opt defaults, 0 for
         * optInt and NaN for optDouble. Calendar fields are replaced with new objects rather than
         * updated in place, and joined data such as clientName or price is left unchanged.
         */
        public boolean readFromJSON(JSONObject jObject)
        {
            boolean retValue = false;

            try {


                this.timesNr = RestClient.GetGUIDFromJSON(jObject, "times_nr");
                this.projectNr = RestClient.GetGUIDFromJSON(jObject, "project_nr");
                this.userNr = RestClient.GetGUIDFromJSON(jObject, "user_nr");
                this.comment = RestClient.GetStringFromJSON(jObject, "comment");
                this.location = RestClient.GetStringFromJSON(jObject, "location");
                this.timeZoneName = RestClient.GetStringFromJSON(jObject, "timezonename");
                jObject.optInt("timezonebias");
                this.todoNr = RestClient.GetGUIDFromJSON(jObject, "todo_nr");
                this.invoiceItemNr = RestClient.GetGUIDFromJSON(jObject, "invoiceitem_nr");
                this.projectItemNr = RestClient.GetGUIDFromJSON(jObject, "projectitem_nr");
                this.manualEntry = jObject.optInt("manualentry") == 1;
                // A missing state gives optInt 0 and so the first constant; an ordinal out of
                // range throws and is caught, and the method returns false.
                this.timeStampState = XTFuncs.XTTimeStampState.values()[jObject.optInt("state")];
                this.minutesNeeded = jObject.optInt("minutesneeded");
                this.minutesPause = jObject.optInt("minutespause");
                // Server dates arrive as Delphi date numbers and are converted to Calendars;
                // lastChange uses the UTC variant to match its UTC calendar.
                this.itemDate = RestClient.XTDelphiDateTimeToJava(jObject.optDouble("itemdate"));
                this.fromTime = RestClient.XTDelphiDateTimeToJava(jObject.optDouble("FromTime"));
                this.tillTime = RestClient.XTDelphiDateTimeToJava(jObject.optDouble("TillTime"));
                this.pausedSince = RestClient.XTDelphiDateTimeToJava(jObject.optDouble("pausedsince"));
                this.activityNr = RestClient.GetGUIDFromJSON(jObject, "activity_nr");
                this.priceGroupNr = RestClient.GetGUIDFromJSON(jObject, "pricegroup_nr");
                this.bookingArchiveNr = RestClient.GetGUIDFromJSON(jObject, "bookingarchive_nr");
                this.creatorNr = RestClient.GetGUIDFromJSON(jObject, "creator_nr");
                this.lastChangedByNr = RestClient.GetGUIDFromJSON(jObject, "lastchangeby_nr");

                this.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(jObject.optDouble("lastchange"));

                this.canceledTime = RestClient.XTDelphiDateTimeToJava(jObject.optDouble("canceled"));

                retValue = true;
            } catch (Exception e) {
                e.getMessage();
                retValue = false;
            }

            return retValue;
        }

		/**
		 * Saves the entry into the times table, updating it when a row with the same timesNr
		 * exists and inserting it otherwise. With updateProject set, it also recomputes the
		 * project's total minutes. It returns false when timesNr is empty or the insert fails.
		 */
		public boolean write(boolean updateProject)
		{
            ContentValues values = new ContentValues();
            boolean updated = false;

            if(!this.timesNr.equals("")) {
                // Recomputed from the stored times, so for a running entry with tillTime 0 the
                // saved value depends on how XTCalcMinutesNeeded handles an unset end.
                this.minutesNeeded = XTFuncs.XTCalcMinutesNeeded(this.fromTime, this.tillTime, this.minutesPause);

                values.put("times_nr", this.timesNr);
                values.put("user_nr", this.userNr);
                values.put("project_nr", this.projectNr);
                values.put("comment", this.comment);

                values.put("location", this.location);

                values.put("todo_nr", this.todoNr);
                values.put("invoiceitem_nr", this.invoiceItemNr);
                values.put("projectitem_nr", this.projectItemNr);

                XTFuncs.XTDateWriteToCTV(this.itemDate, "itemdate", values);
                XTFuncs.XTDateWriteToCTV(this.fromTime, "fromtime", values);
                XTFuncs.XTDateWriteToCTV(this.tillTime, "tilltime", values);
                XTFuncs.XTDateWriteToCTV(this.pausedSince, "pausedsince", values);

                values.put("minutesneeded", this.minutesNeeded);
                values.put("minutespause", this.minutesPause);
                values.put("manualentry", this.manualEntry ? 1 : 0);
                values.put("state", this.timeStampState.ordinal());
                values.put("timezonename", this.timeZoneName);

                // The default GUID is written back into the fields as well as into values, so
                // after write they are never empty.
                if(this.activityNr.equals(""))
                    this.activityNr = "11111111-1111-1111-1111-111111111111";

                if(this.priceGroupNr.equals(""))
                    this.priceGroupNr = "11111111-1111-1111-1111-111111111111";

                values.put("activity_nr", this.activityNr);
                values.put("pricegroup_nr", this.priceGroupNr);
                values.put("bookingarchive_nr", this.bookingArchiveNr);
                values.put("creator_nr", this.creatorNr);
                values.put("lastchangeby_nr", this.lastChangedByNr);

                XTFuncs.XTDateWriteToCTV(this.lastChange, "lastchange", values);

                // The cancel time goes into the storniert column, which read maps back to
                // canceledTime and which the project total below filters on.
                XTFuncs.XTDateWriteToCTV(this.canceledTime, "storniert", values);

                // Sums minutesneeded over the project's entries whose storniert is NULL; the
                // project nr is bound twice, once for the subquery and once for the outer where
                // clause.
                String qry = "update projects set minutesneeded = (select sum(minutesneeded) as minutes from times where storniert is null and project_nr = ?) where project_nr = ?";

                boolean exists = false;
                // An existence count decides between insert and update, and the cursor is closed
                // before either write runs.
                try (Cursor cnt = SqlHelper.database.rawQuery("select count(*) from times where times_nr = ?", new String[]{this.timesNr}))
                {
                    if(cnt != null && cnt.moveToFirst())
                        exists = cnt.getLong(0) > 0;
                }

                // insert returns -1 on error, and update returns the number of changed rows, so
                // any update result counts as success, even 0.
                if(!exists)
                    updated = SqlHelper.database.insert("times", null, values) > -1;
                else
                    updated = SqlHelper.database.update("times", values, "times_nr = ?", new String[]{this.timesNr}) > -1;

                // The project total is refreshed only after a successful save and only when the
                // caller asks for it.
                if(updateProject && updated) {
                    SqlHelper.database.execSQL(qry, new Object[]{projectNr, projectNr});

                    // When no non-canceled entries remain, the SQL sum is NULL, so this second
                    // statement sets the project total to 0.
                    SqlHelper.database.execSQL("update projects set minutesneeded = 0 where minutesneeded is null and project_nr = ?", new Object[]{projectNr});

                }
            }
            return updated;
		}
    }
