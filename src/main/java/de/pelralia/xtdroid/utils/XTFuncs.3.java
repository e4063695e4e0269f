package de.pelralia.xtdroid.utils;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.forms.FormHTMLViewer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

// This file holds a middle section of the XTFuncs utility class: report viewing, date range
// handling, location formatting and SQL-backed lookups for projects, activities, clients and todos.
// Members used here but declared elsewhere in the class:
//   public static String XTGetWeekDayShort(Calendar date)
//   public static String XTBuildProjectname(String clientName, String parentName, String projectName, String projectNumber, long clientId, String parentNumber)
//   public static String XTBuildTodoSubject(String subject, long todoNumber, boolean withStatus)
//   public static boolean XTCheckGuidNotEmpty(String guid)
//   public static Calendar XTDateClearTime(Calendar date)
//   public static String XTSQLBuildDaterange(String fromDate, String tillDate, int rangeType)
//   public static void XTShowToasta(Context context, String message)
//   private static String getUserfieldLabel(String table, int index)
//   public enum XTFilterProjectState
public class XTFuncs {

   public static final String[] rowColors = new String[]{"#ffffff", "#e1e1e1"};

   /**
    * Created once at class load with the default locale of that moment. DateFormat instances are
    * not thread-safe, so this shared one must not be used from several threads at once.
    */
   public static DateFormat shortDateFormat = DateFormat.getDateInstance(
      DateFormat.SHORT);
   public static String emptyGuid = "11111111-1111-1111-1111-111111111111";
   public static DateFormat weekdayFormat = new SimpleDateFormat("E");
   public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");


   /**
    * Display a HTML-File
    * @param context - Context
    * @param htmlFile - HTML filename
    * @param title - Title
    * @param clientNr - Client number
    * @param projectNr - Project number
    */
   public static void XTDisplayHTMLReport(final Context context, final String htmlFile,
                                          final String title, final String clientNr, final String projectNr){
      StringBuilder html   = new StringBuilder();
      BufferedReader reader    = null;

      try
      {
         reader = new BufferedReader(new FileReader(htmlFile));

         String line;

         // readLine drops line terminators, so the file's lines are joined without newlines.
         while ((line = reader.readLine()) != null)
         {
            html.append(line);
         }
         reader.close();
      }
      catch (IOException e)
      {
         e.getMessage();
         // After a read error the toast is shown, and the viewer still opens with whatever was
         // read, possibly nothing.
         XTFuncs.XTShowToasta(context, "Error reading file in HTML-Viewer: " + e.getLocalizedMessage());
      }

      Intent openHTML = new Intent(context, FormHTMLViewer.class);
      openHTML.putExtra("html", html.toString());
      openHTML.putExtra("filename", htmlFile);
      openHTML.putExtra("title",title);
      openHTML.putExtra("client_nr", clientNr);
      openHTML.putExtra("project_nr", projectNr);
      context.startActivity(openHTML);
   }

   /**
    * Read the project-states to TXT-List
    * @param context - Context
    * @param projectstates - Project-States
    */
   public static void XTFilterProjectstatesReadToList(final Context context, final List<String> projectstates) {

      // The list is cleared first and filled in enum declaration order, so each position matches
      // that state's ordinal.
      projectstates.clear();
      for (XTFilterProjectState state : XTFilterProjectState.values()) {
         projectstates.add(state.getName(context));
      }
   }

   public static String XTFormatFloat(double value, int decimalPlaces) {

      // NaN and infinities bypass DecimalFormat and come back as "NaN", "Infinity" or "-Infinity".
      if (Double.isNaN(value) || Double.isInfinite(value)) { return Double.toString(value); }

      // Negative counts are treated as 0. Examples: (3.14159, 2) gives "3.14", or "3,14" under a
      // German default locale. (12345.6, 1) gives "12345.6" because grouping is off, and (0.5, 1)
      // gives "0.5" rather than ".5". DecimalFormat rounds HALF_EVEN, so (2.5, 0) gives "2".
      decimalPlaces = Math.max(decimalPlaces, 0);

      DecimalFormat nf = new DecimalFormat();
      nf.setMaximumFractionDigits(decimalPlaces);
      nf.setMinimumFractionDigits(decimalPlaces);
      nf.setGroupingUsed(false);
      nf.setMinimumIntegerDigits(1);

      return nf.format(value);
   }

   /**
    * Read XText-GUID of a activity into the number from activity_nr
    * @param activityId - Activity ID
    * @return Number
    */
   public static String XTGetActivityNrFromId(final long activityId) {
      // Numeric ids are concatenated directly, since a long renders only as digits and an optional
      // minus. String keys elsewhere go through sqlEscapeString, which wraps them in single quotes
      // and doubles any quote inside.
      return SqlHelper.OpenSqlGetFieldValue("select activity_nr from activities where _id = " + String.valueOf(activityId), "");
   }

   /**
    * Read client_nr of client "_id = clientId"
    * @param clientId - Client-ID
    * @return client_nr-Value
    */
   public static String XTGetClientNrFromId(final long clientId) {
      return SqlHelper.OpenSqlGetFieldValue("select client_nr from clients where _id = " + String.valueOf(clientId), "");
   }

   /**
    * Read the client to project from project_nr to client_nr
    * @param projectnr - Project-NR
    * @return client_nr
    */
   public static String XTGetClientNrFromProjectNr(final String projectnr){
      String result = "";
      if(!projectnr.equals("")) {
         result = "select client_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectnr);
         result = SqlHelper.OpenSqlGetFieldValue(result, "");
      }
      return result;
   }

   /**
    * Get the Client-Name from Client-NUMBER and add client-ID inf withClientId = true and return
    * @param clientNr - Client-NUMBER
    * @param withId - ClientId filed = true
    * @return Client-Name or empty String
    */
   public static String XTGetClientnameFull(final String clientNr, final boolean withId){
      String clientName = "";
      if (!clientNr.equals("")) {
         clientName = "select c.clientname from clients c where c.client_nr = " + DatabaseUtils.sqlEscapeString(clientNr);
         clientName = SqlHelper.OpenSqlGetFieldValue(clientName, "");
         if (withId){
            // With withId the result reads like "Name [42]", using the clientid column of the same
            // client row.
            clientName = String.format(Locale.getDefault(), "%s [%d]", clientName, SqlHelper.OpenSqlGetFieldValue("select c.clientid from clients c where c.client_nr = " + DatabaseUtils.sqlEscapeString(clientNr), 0));
         }
      }
      return clientName;
   }

   public static DateFormat XTGetDateFormatSave(final Context context){
      // This follows the device's date format setting rather than only the locale, unlike
      // shortDateFormat.
      return android.text.format.DateFormat.getDateFormat(context);
   }

   public enum XTGetDateRangeMode {FROMDATE, TILLDATE}

   /**
    * Returns the start (FROMDATE) or the exclusive end (TILLDATE) of a date range.
    * Range modes: 0 = now up to one day later (time not cleared), 1 = today, 2 = yesterday,
    * 3 = this week, 4 = last week, 5 = this month, 6 = last month.
    * From date is yyyy-MM-dd 00:00:00, till is yyyy-MM-dd 00:00:00 + 1 day
    * @param daterangeMode - time range
    * @param fromTill - return the from or the till date
    * @return result date as long value
    */
   public static long XTGetDaterange(final int daterangeMode, final XTGetDateRangeMode fromTill) {
      // Both ends start at the current instant. "Today" (1) leaves them unchanged, so the shared
      // step below yields today to tomorrow.
      Calendar dateFrom = new GregorianCalendar();
      Calendar dateTill = new GregorianCalendar();

      switch (daterangeMode) {
         case 4: // last week
            // Setting DAY_OF_WEEK stays inside the current week, so this moves back to the
            // locale's first weekday (Sunday or Monday, depending on locale). Mode 4 then steps
            // back seven days from there.
            dateFrom.set(Calendar.DAY_OF_WEEK, dateFrom.getFirstDayOfWeek());
            dateFrom.add(Calendar.DAY_OF_YEAR, -7);
            dateTill.setTime(dateFrom.getTime());
            dateTill.add(Calendar.DAY_OF_YEAR, 7);
            break;

         case 3: // this week
            dateFrom.set(Calendar.DAY_OF_WEEK, dateFrom.getFirstDayOfWeek());
            dateTill.setTime(dateFrom.getTime());
            dateTill.add(Calendar.DAY_OF_YEAR, 7);
            break;

         case 5: // this month
            dateFrom.set(Calendar.DAY_OF_MONTH, 1);
            // Month and year are copied from dateFrom before getActualMaximum, so the last day
            // comes from the same month.
            dateTill.set(Calendar.MONTH, dateFrom.get(Calendar.MONTH));
            dateTill.set(Calendar.YEAR, dateFrom.get(Calendar.YEAR));
            dateTill.set(Calendar.DAY_OF_MONTH, dateTill.getActualMaximum(Calendar.DAY_OF_MONTH));
            break;

         case 1: // today
            break;

         case 2: // yesterday
            dateFrom.add(Calendar.DATE, -1);
            dateTill.add(Calendar.DATE, -1);
            break;

         case 6: // last month
            // The month is stepped back before the day is set to 1. On the 31st, add(-1 month)
            // clamps to the last day of the shorter month, and the day is reset right after.
            dateFrom.add(Calendar.MONTH, -1);
            dateFrom.set(Calendar.DAY_OF_MONTH, 1);
            dateTill.add(Calendar.MONTH, -1);
            // Both ends were stepped back by the same add. Copying the year keeps till in from's
            // year, and getActualMaximum then uses that month's real length, for example 28 or 29
            // for February.
            dateTill.set(Calendar.YEAR, dateFrom.get(Calendar.YEAR));
            dateTill.set(Calendar.DAY_OF_MONTH, dateTill.getActualMaximum(Calendar.DAY_OF_MONTH));
            break;
         default:
            break;
      }
      // The set() calls above leave Calendar fields pending. Passing through getTime() resolves
      // them into a concrete instant before the shared one-day add below.
      dateFrom.setTime(dateFrom.getTime());
      dateTill.setTime(dateTill.getTime());

      // Every mode gets one day added to the till date, which makes TILLDATE an exclusive bound.
      // For "this month" in a 30-day month, till was set to day 30 and becomes day 1 of the next
      // month here.
      dateTill.add(Calendar.DAY_OF_YEAR, 1);

      // Mode 0 and any unknown mode keep the current time of day, giving the 24 hours from now.
      // All other modes pass both ends through XTDateClearTime.
      if (daterangeMode != 0) {
         dateFrom = XTDateClearTime(dateFrom);
         dateTill = XTDateClearTime(dateTill);
      }

      if (fromTill == XTGetDateRangeMode.FROMDATE) {
         return dateFrom.getTimeInMillis();
      } else{
         return dateTill.getTimeInMillis();

      }
   }


   /**
    * Returns the date resulting of a DateRange as String
    * @param daterangeMode - time range
    * @return date range as String
    */
   public static String XTGetDaterangeString(final int daterangeMode)
   {
      final DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT);
      String dateString = "";
      Calendar fromDate = new GregorianCalendar();
      Calendar tillDate = new GregorianCalendar();

      fromDate.setTimeInMillis(XTGetDaterange(daterangeMode, XTGetDateRangeMode.FROMDATE));
      tillDate.setTimeInMillis(XTGetDaterange(daterangeMode, XTGetDateRangeMode.TILLDATE));
      // TILLDATE is exclusive, so one day is taken back here to show the last included day.
      tillDate.add(Calendar.DAY_OF_YEAR, -1);

      // Mode 0 and unknown modes fall through to an empty string.
      switch (daterangeMode) {
         case 2: // yesterday
         case 1: // today
            dateString = shortDate.format(fromDate.getTime());
            break;

         case 3: // this week
         case 4: // last week
            dateString =  shortDate.format(fromDate.getTime()) + " - " + shortDate.format(tillDate.getTime());
            break;

         case 5: // this month
         case 6: // last month
            dateString =  shortDate.format(fromDate.getTime()) + " - " + shortDate.format(tillDate.getTime());
            break;

         default:
            break;
      }

      return dateString;
   }

   /**
    * Formats equal dates as "weekday date", otherwise as "date - date"
    *
    * @param dtStart - Start-Datum
    * @param dtEnd - End-Datum
    * @return Date-String
    */
   public static String XTGetDaterangeString(final Calendar dtStart, final Calendar dtEnd)
   {
      String result = "";
      final DateFormat shortdate_formater = XTFuncs.shortDateFormat;

      // Calendar.equals compares the instant and also settings such as time zone and first
      // weekday. Two calendars on the same day but with different times therefore take the "date -
      // date" form.
      if (dtStart.equals(dtEnd))
      {
         result = XTGetWeekDayShort(dtStart) + " " +
            shortdate_formater.format(dtStart.getTime());
      }
      else
      {
         result = shortdate_formater.format(dtStart.getTime()) + " - " + shortdate_formater.format(dtEnd.getTime());
      }
      return result;
   }

   /**
    * Calculates location from LAT/LON to String or Degree-String
    * @param currentLat - Current latitude
    * @param currentLon - Current Longitude
    * @return Formatted Location-Value or Degree
    */
   public static String XTGetFormattedLocationInDegree(final double currentLat, final double currentLon){
      int mLatSeconds;
      int mLatDegree;
      int mLatMinuts;
      int currentLatSeconds;
      String currentLatDirection;
      int currentLonSeconds;
      int mLonDegree;
      int mLonMinuts;
      String currentLonDirection;

      try {
         // Rounding to whole arc seconds first lets carries happen in integer arithmetic, so 59.6
         // seconds never prints as 60. Example: 48.1374 becomes 173295 s, which is 48°, and the
         // remainder of 495 s gives 8'15", so the result is 48°8'15"N.
         mLatSeconds = (int) Math.round(currentLat * 3600);
         mLatDegree = mLatSeconds / 3600;
         // Integer division truncates toward zero, so degrees keep their sign and the remainder is
         // made positive. For -0.5 the degree part is 0 and the sign is lost, so the direction
         // letters are taken from the original doubles: 0°30'0"S.
         mLatSeconds = Math.abs(mLatSeconds % 3600);
         mLatMinuts = mLatSeconds / 60;
         currentLatSeconds = mLatSeconds % 60;
         currentLonSeconds = (int) Math.round(currentLon * 3600);
         mLonDegree = currentLonSeconds / 3600;
         currentLonSeconds = Math.abs(currentLonSeconds % 3600);
         mLonMinuts = currentLonSeconds / 60;
         currentLonSeconds = currentLonSeconds % 60;
         currentLatDirection = (currentLat >= 0) ? "N" : "S";
         currentLonDirection = (currentLon >= 0) ? "E" : "W";

         return "" + Math.abs(mLatDegree) + "°" + +mLatMinuts + "'" + currentLatSeconds + "\"" + currentLatDirection + " " + Math.abs(mLonDegree) + "°" + mLonMinuts + "'" + currentLonSeconds + "\"" + currentLonDirection;
      } catch (Exception ignored) {
         return "" + String.format("%8.5f", currentLat) + "  " + String.format("%8.5f", currentLon);
      }

   }

   /**
    * Calculate Full project-name in to arg-option (with client / with number / with client-id
    * @param projectNr - Project-NUMBER
    * @param withClient - true if client full
    * @param withNumber - true if full-number
    * @param withClientId - true client-Id is full number
    * @return Full Project-Name
    */
   public static String XTGetFullprojectname(final String projectNr, final boolean withClient, final boolean withNumber,
                                             final boolean withClientId) {
     String result = "";

      // projectNr must not be null. An empty one returns "" without querying.
      if (!projectNr.equals("")) {
         String projectName = "";
         String parentNr = "";
         String parentName = "";
         String clientName = "";
         String projectNumber = "";
         String parentNumber = "";
         long clientId = 0;

         /* Get project-name */
         projectName = "select projectname from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr);
         projectName = SqlHelper.OpenSqlGetFieldValue(projectName, "");

         parentNr = "select parent_project_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr);
         parentNr = SqlHelper.OpenSqlGetFieldValue(parentNr, "");
         // A project whose parent_project_nr equals its own project_nr is top-level and gets no
         // parent name.
         if (!parentNr.equals(projectNr)) {
            parentName = "select projectname from projects where project_nr = " + DatabaseUtils.sqlEscapeString(parentNr);
            parentName = SqlHelper.OpenSqlGetFieldValue(parentName, "");
         } else {
            parentName = "";
         }

         if (withClient) {
            clientName = "select c.clientname from clients c, projects p where p.client_nr = c.client_nr and p.project_nr = " + DatabaseUtils.sqlEscapeString(projectNr);
            clientName = SqlHelper.OpenSqlGetFieldValue(clientName, "");
            // The client id is only fetched when the client name is fetched as well.
            if (withClientId) {
               clientId = SqlHelper.OpenSqlGetFieldValue("select c.clientid from clients c, projects p where p.client_nr = c.client_nr and p.project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0);
            }
         }

         if (withNumber) {
            projectNumber = "select projectnumber from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr);
            projectNumber = SqlHelper.OpenSqlGetFieldValue(projectNumber, "");
            if (!parentNr.equals(projectNr)) {
               parentNumber = "select projectnumber from projects where project_nr = " + DatabaseUtils.sqlEscapeString(parentNr);
               parentNumber = SqlHelper.OpenSqlGetFieldValue(parentNumber, "");
            } else {
               // result is still "" at this point, so a top-level project gets an empty parent
               // number.
               parentNumber = result;
            }
         }

         result = XTBuildProjectname(clientName, parentName, projectName, projectNumber, clientId, parentNumber);
      }

      return result;
   }

   public static String XTGetGPSLocationString(final Context context, final double lat, final double lon, final boolean isBoldTExt){
      final Location mLocation = new Location(LocationManager.GPS_PROVIDER);
      mLocation.setLongitude(lon);
      mLocation.setLatitude(lat);
      final StringBuilder mAddressText = new StringBuilder();

      Geocoder gcd = new Geocoder(context, Locale.getDefault());
      List<Address> addresses;
      try
      {
         // getFromLocation is synchronous and may need network access, so it blocks the caller. It
         // may return null or an empty list, and both yield "". At most one result is requested.
         addresses = gcd.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
         // Address lines are joined with a newline when isBoldTExt is true, otherwise with " | ",
         // with no separator before the first line. A maxAddressLineIndex of -1 skips the loop.
         if (addresses != null && addresses.size() > 0)
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
               mAddressText.append(mAddressText.toString().equals("") ? "" : (isBoldTExt ? "\n" : " | ")).append(addresses.get(0).getAddressLine(i));
      }catch (IOException ex){ ex.getMessage(); }

      // An IOException from the geocoder is swallowed, and the result is then "".
      return mAddressText.toString();
   }

   /**
    * Read ID of activity into the row "todoactivity_nr
    * @param todoactivity - Activity
    * @return ID
    */
   public static int XTGetIdFromActivityNr(final String todoactivity) {
      int result = 0;

      // An empty activity number returns 0 without querying; null is not accepted.
      if (!todoactivity.equals("")) {
         result = SqlHelper.OpenSqlGetFieldValue("select _id from activities where activity_nr = " + DatabaseUtils.sqlEscapeString(todoactivity), 0);
      }

      return result;
   }

   /**
    * Read ID of array-index "pricegroup_nr
    * @param pricegroupNr - Numbers
    * @return _id or 0
    */
   public static int XTGetIdFromPricegroupNr(final String pricegroupNr) {
      int result = 0;

      if (!pricegroupNr.equals("")) {
         result = SqlHelper.OpenSqlGetFieldValue("select _id from pricegroups where pricegroup_nr = " + DatabaseUtils.sqlEscapeString(pricegroupNr), 0);
      }

      return result;
   }

   /**
    * Read the todo-category by Todo-category-id XText-GUID
    * @param todoCategoryId - Todo category
    * @return _id or 0
    */
   public static int XTGetIdFromTodoCategoryNr(final String todoCategoryId) {
      int result = 0;

      if (!todoCategoryId.equals("")) {
         result = SqlHelper.OpenSqlGetFieldValue("select _id from todocategory where todocategory_nr = " + DatabaseUtils.sqlEscapeString(todoCategoryId), 0);
      }

      return result;
   }

   /**
    * Get the minutes of a date range From _date string to _date string
    * @param fromDate - From
    * @param tillDate - Till
    * @param daterangeMode - time range
    * @return Minutes
    */
   public static long XTGetMinutesInDaterange(final String fromDate, final String tillDate, final int daterangeMode){
      // Only rows with a tilltime and a null storniert count. In SQL, SUM over no matching rows is
      // NULL rather than 0.
      return SqlHelper.OpenSqlGetFieldValue("SELECT sum(times.minutesneeded) as minutesneeded from times  where times.tilltime not null and times.storniert is null " + XTSQLBuildDaterange(fromDate, tillDate, daterangeMode), 0l);
   }

   public static String XTGetPricegroupNrFromId(final long pricegroupId) {
      return SqlHelper.OpenSqlGetFieldValue("select pricegroup_nr from pricegroups where _id = " + String.valueOf(pricegroupId), "");
   }

   /**
    * Read PriceTable-NAME from pricetable-ID
    * @param pricetableId - Pricetable-Id
    * @param todayDate - Actual-Calendar
    * @return Name
    */
   public static String XTGetPricetablenameFromPricetableIdNr(final String pricetableId, final Calendar todayDate)
   {
      String pricetableNr           = "";
      String query                  = "";
      String result                 = "";
      Calendar dateFrom             = XTDateClearTime(todayDate);
      Calendar dateTill             = new GregorianCalendar();
      dateTill.setTime(dateFrom.getTime());
      // dateTill is the start of the day after dateFrom.
      dateTill.add(Calendar.DAY_OF_YEAR, 1);

      // The lookup runs only when XTCheckGuidNotEmpty accepts the id; otherwise the result is "".
      if (XTCheckGuidNotEmpty(pricetableId))
      {
         /* Search pricetable for ID */
         pricetableNr = "select pricetable_nr from pricetables where active = 1 and (" +
            "(date_valid_from is null) or (date_valid_from = 0) or (date_valid_from <= " + String.valueOf(dateFrom.getTimeInMillis()) + ")" + ") and " +
            "((date_valid_to is null) or (date_valid_to = 0) or (date_valid_to > " + String.valueOf(dateTill.getTimeInMillis()) + ")" + ") and " +
            "(pricetable_id_nr = " + DatabaseUtils.sqlEscapeString(pricetableId) + ")";
         // A table qualifies if it is active and valid for the whole day. Its start (null or 0
         // means open) must be at or before that midnight, and its end (null or 0 means open) must
         // be after the next midnight. Both bounds are epoch milliseconds.
         pricetableNr = SqlHelper.OpenSqlGetFieldValue(pricetableNr, "");

         // The name is read by pricetable_nr in a second query. If no table qualified, the result
         // stays "".
         if (!pricetableNr.equals("")) {
            query  = "select pricetablename from pricetables where (pricetable_nr = " + DatabaseUtils.sqlEscapeString(pricetableNr) + ")";
            result = SqlHelper.OpenSqlGetFieldValue(query, "");
         }
      }

      return result;
   }

   /**
    * Read XText-GUID of project into the row "_id"
    * @param projectid - Project-ID
    * @return project_nr
    */
   public static String XTGetProjectNrFromId(final long projectid) {
      return SqlHelper.OpenSqlGetFieldValue("select project_nr from projects where _id = " + String.valueOf(projectid), "");
   }

   /**
    * Read the project-name from the project_nr with Name of mainproject
    * @param projectNr - Project-NR
    * @param withNumber - withh number
    * @return projectname with set params
    */
   public static String XTGetProjectname(final String projectNr, final boolean withNumber) {
      String result = "";

      if (!projectNr.equals("")) {
         String projectname = SqlHelper.OpenSqlGetFieldValue("select projectname from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), "");

         /* Get the Parent to the number */
         String projectNrParent = SqlHelper.OpenSqlGetFieldValue("select parent_project_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), "");
         String projectnameParent;
         if (!projectNrParent.equals(projectNr)) {
            projectnameParent = SqlHelper.OpenSqlGetFieldValue("select projectname from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNrParent), "");
         } else {
            projectnameParent = "";
         }

         String projectnumber = "";
         String projectnumberParent = "";

         /* Build Numbers if set into Setting */
         if (withNumber) {
            projectnumber = SqlHelper.OpenSqlGetFieldValue("select projectnumber from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), "");
            if (!projectNrParent.equals(projectNr)) {
               projectnumberParent = SqlHelper.OpenSqlGetFieldValue("select projectnumber from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNrParent), "");
            } else {
               // result is still "" at this point, so a top-level project gets an empty parent
               // number.
               projectnumberParent = result;
            }
         }

         // Client name and id are passed as "" and 0, so this name never carries the client.
         result = XTBuildProjectname("", projectnameParent, projectname, projectnumber, 0, projectnumberParent);
      }

      return result;
   }

   public static String XTGetTimeZoneName()
	{
       // Display name of the default time zone in US locale
       TimeZone TZ =  TimeZone.getDefault();
       // Locale.US gives an English name whatever the device language. getDisplayName(Locale)
       // returns the long standard-time name, even during daylight saving time.
       return TZ.getDisplayName(Locale.US);
	}

   public static String XTGetTodoCategoryNrFromId(final long categoryid) {
      return SqlHelper.OpenSqlGetFieldValue("select todocategory_nr from todocategory where _id = " + String.valueOf(categoryid), "");
   }

   public static String XTGetTodoCategoryname(String todocategoryId) {
      String result = "";
      if (!todocategoryId.equals("")) {
         result = "select categoryname from todocategory where todocategory_nr = " + DatabaseUtils.sqlEscapeString(todocategoryId);
         result = SqlHelper.OpenSqlGetFieldValue(result, "");
      }
      return result;
   }

   public static String XTGetTodoNrFromId(final long todoid) {
      return SqlHelper.OpenSqlGetFieldValue("select todo_nr from todo where _id = " + String.valueOf(todoid), "");
   }

   /**
    * Return the todo-subject from todo-row todo_nr = todoId
    * @param todoId - ID todo
    * @param withNumber - true = incl. number
    * @param withStauts - true = incl. states
    * @return full subject
    */
   public static String XTGetTodoSubject(final String todoId, final boolean withNumber, final boolean withStauts) {
      String result = "";

      if (!todoId.equals("")) {
         String subject = "select subject from todo where todo_nr = " + DatabaseUtils.sqlEscapeString(todoId);
         subject = SqlHelper.OpenSqlGetFieldValue(subject, "");

         long todoNumber = 0;
         if (withNumber) {
            // The number is only fetched when withNumber is set; otherwise 0 is passed to
            // XTBuildTodoSubject.
            todoNumber = SqlHelper.OpenSqlGetFieldValue("select todonumber from todo where todo_nr = " + DatabaseUtils.sqlEscapeString(todoId), 0);
         }

         result = XTBuildTodoSubject(subject, todoNumber, withStauts);
      }

      return result;
   }

   public static String XTGetUserdefFieldnameClients(int Fieldnumber){
     return getUserfieldLabel("clients", Fieldnumber);
   }

   /**
    * User-Label for project userfields
    * @param Fieldnumber - field number
    * @return Name as string
    */
   public static String XTGetUserdefFieldnameProjects(int Fieldnumber){
      return getUserfieldLabel("projects", Fieldnumber);
   }

   /**
    * User-Label for todo userfields
    * @param Fieldnumber - field number
    * @return Name as string
    */
   public static String XTGetUserdefFieldnameTodos(int Fieldnumber){
      return getUserfieldLabel("todos", Fieldnumber);
   }

   public static String XTHTMLCreateFooter(final Context context)
	{
		return "</body>" +
				"</html>";
	}
}
