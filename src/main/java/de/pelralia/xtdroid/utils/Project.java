/*
 * Holds one project record (client, people in charge, pricing, minutes, dates and ten user-defined
 * fields) and moves it between three forms: a row of the local "projects" table, a JSON object
 * from the server, and a set of HTTP form parameters. read loads a row joined with its client and
 * parent project, write inserts or updates that row and then recomputes the minutes from time
 * entries, readFromJSON fills the fields from a server item, and WriteToHttpParamsCV builds the
 * outgoing parameters. A project whose parent number equals its own number is handled as a main
 * project: its sub-project order is sent and stored as 0, and read sums minutes over its
 * sub-projects. Dates are held as Calendar objects; read takes table values as milliseconds, while
 * the HTTP and JSON paths go through RestClient's Delphi date conversions.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs.XTAccountMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTAutoCommentMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTGetPriceFromMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTProgressMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTProjectState;

public class Project {
    /**
     * Set to true when read starts and cleared only after read has filled every field, so it stays
     * true when read fails or is given an empty project number.
     */
    public boolean loading = false;
	
	public String projectNr = "";
	public String parentProjectNr = "";
	public String clientName = "";
	public String projectName = "";
	public String mainProjectName = "";
	public String clientNr = "";
    public String projectNumber = "";
    public String mainProjectNumber = "";
    public String creatorNr = "";
	public String inchargeNr = "";
	/**
	 * Starts as the same fixed GUID string the constructor assigns; read and readFromJSON
	 * overwrite it with the stored or received value.
	 */
	public String secondInchargeNr = "11111111-1111-1111-1111-111111111111";
	/**
	 * clientId is filled only by read, from the joined clients row; readFromJSON leaves it
	 * unchanged.
	 */
	public int progress = 0, clientId = 0;
	public XTFuncs.XTAccountMode accountMode = XTFuncs.XTAccountMode.Yes;
	public int billingUnit = 0;
	public float flatRatePrice = 0f, pricePerBillingUnit = 0f;
	/**
	 * For a main project read sets minutesNeeded to the sum over all its sub-projects, while write
	 * never stores it from this field but recomputes the column from time entries.
	 */
	public long minutesNeeded = 0, minutesEstimated = 0, minutesTotal = 0;
	public long minutesAccountable = 0;
	public double totalMoney = 0;
	public int subProjectOrder = 0;
	/**
	 * Stored in the table as the enum ordinal under "getpricefrom"; WriteToHttpParamsCV does not
	 * send it.
	 */
	public XTGetPriceFromMode priceFromMode = XTGetPriceFromMode.Project;
	public int todosTotal = 0, todosPending = 0, todosDone = 0;
	/**
	 * favorite and template are only read from and written to the table; the JSON and HTTP paths
	 * handle teamProject and timeAccount only.
	 */
	public boolean teamProject = false, favorite = false, template = false, timeAccount=true;
	public XTProjectState state = XTProjectState.Active;
	public XTProgressMode progressMode = XTProgressMode.User;
	public XTAutoCommentMode addTimestampMode = XTAutoCommentMode.User;
	public String description = "";
    public Calendar dateBegin = new GregorianCalendar();
    public Calendar dateEnd = new GregorianCalendar();
	/**
	 * write stores this number twice, as entered and with separators stripped into a second
	 * column.
	 */
	public String callDetectionPhone = "";
	public String priceTableId = "11111111-1111-1111-1111-111111111111";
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
    public Calendar dateCreated = new GregorianCalendar();
    public Calendar canceled = new GregorianCalendar();
    public Calendar archived = new GregorianCalendar();
    /**
     * lastChange and dateSynced use UTC calendars; readFromJSON replaces lastChange with a
     * calendar from XTDelphiDateTimeToJavaUTC, while the other received dates use the local
     * conversion.
     */
    public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar dateSynced = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar dateStamp = new GregorianCalendar();
	
	/**
	 * Builds the server parameters from the current fields: GUIDs go through BuildGUIDForHttp,
	 * text through BuildStringForHttp, enums as ordinals except state, booleans as "true"/"false"
	 * and dates as Delphi date values. projectNr must be non-null, because the subprojectorder
	 * line calls equals on it.
	 */
	public ContentValues WriteToHttpParamsCV()
	{
				
		ContentValues params = new ContentValues();
    		
			params.put("project_nr", RestClient.BuildGUIDForHttp(projectNr));
			
			params.put("client_nr", RestClient.BuildGUIDForHttp(clientNr));
			params.put("parent_project_nr", RestClient.BuildGUIDForHttp(parentProjectNr));
			// A null name or number is sent as an empty string; the user-defined fields further
			// down are passed to BuildStringForHttp without this guard.
			params.put("projectname",projectName==null ?"" : RestClient.BuildStringForHttp(projectName));
			params.put("projectnumber",projectNumber==null ?"" : RestClient.BuildStringForHttp(projectNumber));
          
			params.put("description",description==null ?"" : RestClient.BuildStringForHttp(description));

          // This changes the object itself, not just the parameters, so a later write also stores
          // the creator as the person in charge.
          if (inchargeNr == null || inchargeNr.equals(""))
          {
              inchargeNr = creatorNr;
          }
          
			params.put("incharge_nr",inchargeNr==null ?"" : RestClient.BuildGUIDForHttp(inchargeNr));
			params.put("secondincharge_nr",secondInchargeNr==null ?"" : RestClient.BuildGUIDForHttp(secondInchargeNr));
			params.put("minutesneeded", String.valueOf(minutesNeeded));
			params.put("minutesestimated", String.valueOf(minutesEstimated));
			// The ordinal is what the server receives, so reordering the constants of these enums
			// changes the values sent; state alone uses getValue instead of its ordinal.
			params.put("accountmode", String.valueOf(accountMode.ordinal()));
			params.put("progress", String.valueOf(progress));
			params.put("state", String.valueOf(state.getValue()));
      params.put("priceperbillingunit", String.valueOf(pricePerBillingUnit));
      params.put("billingunit", String.valueOf(billingUnit));
      params.put("flatrateprice", String.valueOf(flatRatePrice));
			params.put("addtimestampmode", String.valueOf(addTimestampMode.ordinal()));
			params.put("progressmode", String.valueOf(progressMode.ordinal()));
			params.put("teamproject", teamProject ? "true" : "false");
			params.put("hastimeaccount", timeAccount ? "true" : "false");
			// A main project always sends 0: with projectNr "A" and parentProjectNr "A" the value
			// is "0", while with parent "B" and subProjectOrder 3 it is "3".
			params.put("subprojectorder", projectNr.equals(parentProjectNr) ? "0" : String.valueOf(subProjectOrder));
			params.put("datebegin", String.valueOf(RestClient.XTJavaDateTimeToDelphi(dateBegin)));
			params.put("dateend", String.valueOf(RestClient.XTJavaDateTimeToDelphi(dateEnd)));
			params.put("archived", String.valueOf(RestClient.XTJavaDateTimeToDelphi(archived)));
			params.put("pricetable_id_nr", RestClient.BuildGUIDForHttp(priceTableId));
			params.put("userdefined1", RestClient.BuildStringForHttp(userDefined1));
			params.put("userdefined2", RestClient.BuildStringForHttp(userDefined2));
			params.put("userdefined3", RestClient.BuildStringForHttp(userDefined3));
			params.put("userdefined4", RestClient.BuildStringForHttp(userDefined4));
			params.put("userdefined5", RestClient.BuildStringForHttp(userDefined5));
			params.put("userdefined6", RestClient.BuildStringForHttp(userDefined6));
			params.put("userdefined7", RestClient.BuildStringForHttp(userDefined7));
			params.put("userdefined8", RestClient.BuildStringForHttp(userDefined8));
			params.put("userdefined9", RestClient.BuildStringForHttp(userDefined9));
			params.put("userdefined10", RestClient.BuildStringForHttp(userDefined10));
			params.put("lastchange", String.valueOf(RestClient.XTJavaDateTimeToDelphi(lastChange)));
			params.put("canceled", String.valueOf(RestClient.XTJavaDateTimeToDelphi(canceled)));
			params.put("datecreated", String.valueOf(RestClient.XTJavaDateTimeToDelphi(dateCreated)));
			params.put("creator_nr", RestClient.BuildGUIDForHttp(creatorNr));
					
		return params;
		
	}	
	
	/**
	 * Resets a new project to its empty state: no minutes or money, empty GUIDs for creator and
	 * person in charge, every date except dateCreated at time 0, and the fixed GUID string for the
	 * second person in charge and the price table.
	 */
	public Project()
	{
		minutesNeeded = 0;
		totalMoney = 0;
		inchargeNr = XTFuncs.emptyGuid;
		secondInchargeNr = "11111111-1111-1111-1111-111111111111";
		creatorNr = XTFuncs.emptyGuid;
		// Only dateCreated starts at the current moment; the millisecond value is absolute, so
		// copying it between calendars with different zones keeps the same instant.
		dateCreated.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
		// Time 0 is the same value read assigns when a date column is NULL.
		lastChange.setTimeInMillis(0);
		canceled.setTimeInMillis(0);
		archived.setTimeInMillis(0);
		dateBegin.setTimeInMillis(0);
		dateEnd.setTimeInMillis(0);
		timeAccount = true;
		dateSynced.setTimeInMillis(0);
		todosTotal= 0; todosPending= 0; todosDone= 0;
		priceTableId = "11111111-1111-1111-1111-111111111111";
	}
	
	/**
	 * Loads the project with the given number from the local database and returns whether a full
	 * row was read. The number is first normalized with UncompressGUIDNoBrackets; an empty result
	 * returns false without any query. Both joins are inner joins, so a project whose client row
	 * or parent project row is missing gives no row and the method returns false.
	 */
	public boolean read(String projectNr)
	{
		loading = true;
		boolean success = false;
		// projectNr is replaced before the lookup, so it keeps the normalized number even when the
		// read fails.
		this.projectNr = RestClient.UncompressGUIDNoBrackets(projectNr);
		if (!this.projectNr.equals("")) {
			success = true;
			String sqlQuery = "SELECT projects.parent_project_nr,projects.project_nr, projects.date_created, projects.startdate, projects.enddate, projects.progress, " +
					" projects.client_nr, projects.accountmode, projects.projectnumber, clients.clientid, projects.flatrateprice, projects.getpricefrom, projects.projectname, clients.clientname, projects.comment, projects.minutesneeded, projects.minutesestimated, projects.state, "+
					" projects.secondincharge_nr, projects.pricetable_id_nr, "+
					" projects.userdefined1, projects.userdefined2, projects.userdefined3, projects.userdefined4, projects.userdefined5, " +
				    " projects.userdefined6, projects.userdefined7, projects.userdefined8, projects.userdefined9, projects.userdefined10, " +
				    " projects.template, projects.favorite, projects.lastchange as lastchange, projects.storniert, projects.creator_nr, projects.incharge_nr,"+
				    "projects.teamproject, projects.billingunit, projects.priceperbillingunit,projects.progressmode,projects.addtimestampmode, pp.projectname as mainprojectname, "+
				    "pp.projectnumber as mainprojectnumber, "+
				    " projects.subprojectorder,projects.timeaccount, projects.calldetection_phone, projects.archived "+
				    " from projects "+
				    " inner join clients on projects.client_nr = clients.client_nr "+
				    " inner join projects as pp on pp.project_nr = projects.parent_project_nr " +
				    " where projects.project_nr = ?";
			// The number is bound as a parameter instead of being concatenated into the SQL text.
			Cursor data = SqlHelper.database.rawQuery(sqlQuery, new String[] { this.projectNr });
			if (data != null) {
				try {
					data.moveToFirst();
					// Only the first row is used; an empty result makes the method return false
					// and leaves the other fields untouched.
					if (data.getCount() > 0) {
						try {
							{
								clientNr = data.getString(data
										.getColumnIndexOrThrow("client_nr"));
								parentProjectNr = data
										.getString(data
												.getColumnIndexOrThrow("parent_project_nr"));

								this.projectName = data
										.getString(data
												.getColumnIndexOrThrow("projectname"));
								clientName = data.getString(data
										.getColumnIndexOrThrow("clientname"));
								projectNumber = data.getString(data
										.getColumnIndexOrThrow("projectnumber"));
								clientId = data.getInt(data
										.getColumnIndexOrThrow("clientid"));
								this.mainProjectName = data.getString(data.getColumnIndexOrThrow("mainprojectname"));
								this.mainProjectNumber = data.getString(data.getColumnIndexOrThrow("mainprojectnumber"));
								description = data.getString(data
										.getColumnIndexOrThrow("comment"));
								inchargeNr = data.getString(data
										.getColumnIndexOrThrow("incharge_nr"));
								secondInchargeNr = data.getString(data.getColumnIndexOrThrow("secondincharge_nr"));
								subProjectOrder = data.getInt(data
										.getColumnIndexOrThrow("subprojectorder"));
								minutesEstimated = data.getLong(data
										.getColumnIndexOrThrow("minutesestimated"));
								// For a main project the minutes are summed over every row whose
								// parent is this project, which includes the main row itself,
								// skipping canceled rows (storniert not NULL). For example, a main
								// row with 30 and two sub-projects with 45 and 15 give 90. If no
								// row matches, group by yields no row and minutesNeeded keeps its
								// previous value.
								if (this.parentProjectNr.equals(this.projectNr))
								{
									Cursor dataSum = SqlHelper.database.rawQuery("select sum(minutesneeded) as minutesneeded, sum(projects.minutesneeded*projects.priceperbillingunit/projects.billingunit) as totalmoney from projects where parent_project_nr = ? and storniert is null group by parent_project_nr", new String[] { this.projectNr });
									if (dataSum != null) {
										dataSum.moveToFirst();
										if (dataSum.getCount() > 0) {
											this.minutesNeeded = dataSum.getLong(dataSum
													.getColumnIndexOrThrow("minutesneeded"));
										}
										dataSum.close();
									}

								}
								else {
									// A sub-project takes only its own stored minutes.
									this.minutesNeeded = data.getLong(data
											.getColumnIndexOrThrow("minutesneeded"));
								}

								// A NULL start or end date becomes time 0, matching the
								// constructor's default.
								if (!data.isNull(data
										.getColumnIndexOrThrow("startdate"))) {
									dateBegin.setTimeInMillis(data.getLong(data
											.getColumnIndexOrThrow("startdate")));
								}
								else
								{
									dateBegin.setTimeInMillis(0);
								}
								if (!data.isNull(data
										.getColumnIndexOrThrow("enddate"))) {
									dateEnd.setTimeInMillis(data.getLong(data
											.getColumnIndexOrThrow("enddate")));
								}
								else
								{
									dateEnd.setTimeInMillis(0);
								}
								// Enums stored by ordinal are looked up by index in values(); a
								// stored number outside the array throws, which the catch below
								// turns into a false result.
								XTGetPriceFromMode[] modes = XTGetPriceFromMode
										.values();
                this.priceFromMode = modes[data.getInt(data
                          .getColumnIndexOrThrow("getpricefrom"))];
                XTAccountMode aModes[] = XTAccountMode.values();
								this.accountMode = aModes[data.getInt(data
										.getColumnIndexOrThrow("accountmode"))];
								this.progress = data.getInt(data
										.getColumnIndexOrThrow("progress"));
								// state is stored with getValue and read back with fromInteger,
								// not by ordinal like the other enums.
								this.state = XTProjectState.fromInteger(data.getInt(data
										.getColumnIndexOrThrow("state")));
                this.pricePerBillingUnit = data.getFloat(data
                    .getColumnIndexOrThrow("priceperbillingunit"));
                this.billingUnit = data.getInt(data
                    .getColumnIndexOrThrow("billingunit"));
                this.flatRatePrice = data.getFloat(data
                    .getColumnIndexOrThrow("flatrateprice"));
								XTAutoCommentMode[] cModes = XTAutoCommentMode
										.values();
								this.addTimestampMode = cModes[data.getInt(data
										.getColumnIndexOrThrow("addtimestampmode"))];
								XTProgressMode[] pModes = XTProgressMode
										.values();
								this.progressMode = pModes[data.getInt(data
										.getColumnIndexOrThrow("progressmode"))];
								// Flags are stored as 1 or 0; any other stored value reads as
								// false.
								this.favorite = data.getInt(data
										.getColumnIndexOrThrow("favorite")) == 1;
								this.template = data.getInt(data
										.getColumnIndexOrThrow("template")) == 1;
								this.teamProject = data.getInt(data
										.getColumnIndexOrThrow("teamproject")) == 1;
								this.timeAccount = (data.getInt(data
										.getColumnIndexOrThrow("timeaccount")) == 1);
								
								this.callDetectionPhone = data.getString(data
										.getColumnIndexOrThrow("calldetection_phone"));
								// A NULL phone becomes an empty string, so a later write passes a
								// non-null value to stripSeparators.
								if (this.callDetectionPhone == null)
								{
									this.callDetectionPhone = "";
								}
								PhoneNumberUtils.stripSeparators(this.callDetectionPhone);
								this.priceTableId = data.getString(data
										.getColumnIndexOrThrow("pricetable_id_nr"));
								this.userDefined1 = data.getString(data
										.getColumnIndexOrThrow("userdefined1"));
								this.userDefined2 = data.getString(data
										.getColumnIndexOrThrow("userdefined2"));
								this.userDefined3 = data.getString(data
										.getColumnIndexOrThrow("userdefined3"));
								this.userDefined4 = data.getString(data
										.getColumnIndexOrThrow("userdefined4"));
								this.userDefined5 = data.getString(data
										.getColumnIndexOrThrow("userdefined5"));
								this.userDefined6 = data.getString(data
										.getColumnIndexOrThrow("userdefined6"));
								this.userDefined7 = data.getString(data
										.getColumnIndexOrThrow("userdefined7"));
								this.userDefined8 = data.getString(data
										.getColumnIndexOrThrow("userdefined8"));
								this.userDefined9 = data.getString(data
										.getColumnIndexOrThrow("userdefined9"));
								this.userDefined10 = data.getString(data
										.getColumnIndexOrThrow("userdefined10"));

								dateCreated.setTimeInMillis(data.getLong(data
										.getColumnIndexOrThrow("date_created")));
                creatorNr = data.getString(data
                    .getColumnIndexOrThrow("creator_nr"));

								if (!data.isNull(data
										.getColumnIndexOrThrow("lastchange"))) {
									lastChange.setTimeInMillis(data.getLong(data
											.getColumnIndexOrThrow("lastchange")));
								}
								else
								{
									lastChange.setTimeInMillis(0);
								}
								if (!data.isNull(data
										.getColumnIndexOrThrow("storniert"))) {
									canceled.setTimeInMillis(data.getLong(data
											.getColumnIndexOrThrow("storniert")));
								}
								else
								{
									canceled.setTimeInMillis(0);
								}

								// getColumnIndex returns -1 when the result has no "archived"
								// column; in that case, or when the value is NULL, archived is
								// reset to 0 instead of throwing.
								if (data.getColumnIndex("archived") > 0
										&& !data.isNull(data
												.getColumnIndexOrThrow("archived"))) {
									archived.setTimeInMillis(data.getLong(data
											.getColumnIndexOrThrow("archived")));
								} else {
									archived.setTimeInMillis(0);
								}

								// An empty parent number is replaced with the project's own
								// number, which makes the project a main project for the
								// subprojectorder rule in write and WriteToHttpParamsCV.
								if (this.parentProjectNr.equals(""))
									this.parentProjectNr = this.projectNr;
								this.todosDone=XTFuncs.XTProjectGetTodosDone(this.projectNr);
								this.todosPending = XTFuncs.XTProjectGetTodosPending(this.projectNr);
								this.todosTotal=this.todosDone+this.todosPending;
								// Reached only when every column above was read, so loading is
								// cleared only for a complete load.
								loading = false;
							}
						} catch (Exception e) {
							// Any failure while reading columns makes the method return false;
							// fields assigned before the failing column keep their new values.
							String message = e.getMessage();
							success = false;
						}
					} else {
						success = false;
					}
				} finally {
					if (data != null)
						data.close();
				}
			} else {
				success = false;
			}	
			if (data != null)
			{
				data.close();
			}
		}
		
		return success;
		
	}

	/**
	 * Fills the fields from one server JSON object and returns false if any step throws. Missing
	 * integer keys read as 0 through optInt, and missing double keys read as NaN through
	 * optDouble. favorite, template, callDetectionPhone, clientName and clientId are not touched.
	 */
	public boolean readFromJSON(JSONObject item)

	{
		boolean success = false;
		try {
			{
				this.projectNr = RestClient.GetGUIDFromJSON(item, "project_nr");
				this.clientNr
						= RestClient.GetGUIDFromJSON(item, "client_nr");
				this.parentProjectNr = RestClient.GetGUIDFromJSON(item, "parent_project_nr");

				this.projectName = RestClient.GetStringFromJSON(item,
                "projectname");
				this.projectNumber = RestClient.GetStringFromJSON(item,
                "projectnumber");
				
	      this.description = RestClient.GetStringFromJSON(item, "description");
	      
				this.inchargeNr = RestClient.GetGUIDFromJSON(item,
                "incharge_nr");
				
        this.secondInchargeNr = RestClient.GetGUIDFromJSON(item,
                    "secondincharge_nr");
				this.subProjectOrder = item.optInt(
						"subprojectorder");
				// optInt gives an int that is widened to long; a missing key yields 0 minutes.
				this.minutesNeeded = item.optInt(
						"minutesneeded");
				this.minutesEstimated = item.optInt(
						"minutesestimated");
				
				// The server item carries no money total, so it is reset rather than kept from an
				// earlier load.
				this.totalMoney = 0;
				
				XTGetPriceFromMode[] modes = XTGetPriceFromMode
						.values();
        // A missing key gives index 0, i.e. the first constant of the enum.
        this.priceFromMode = modes[item.optInt(
            "getpricefrom")];
        XTAccountMode aModes[] = XTAccountMode.values();
				this.accountMode = aModes[item.optInt(
						"accountmode")];
				this.progress = item.optInt(
						"progress");
				this.state = XTProjectState.fromInteger(item.optInt(
						"state"));
        // optDouble returns NaN for a missing key, so the price becomes a NaN float rather than 0.
        this.pricePerBillingUnit = (float) item.optDouble(
            "priceperbillingunit");
        this.billingUnit = item.optInt(
            "billingunit");
        this.flatRatePrice = (float) item.optDouble(
            "flatrateprice");
				XTAutoCommentMode[] cModes = XTAutoCommentMode
						.values();
				// Any value above 3 is mapped to index 4, so 2 stays 2 and 9 becomes 4; a negative
				// value still indexes directly, throws, and makes the method return false.
				this.addTimestampMode = cModes[item.optInt(
						"addtimestampmode") <= 3 ? item.optInt(
						"addtimestampmode") : 4];
				XTProgressMode[] pModes = XTProgressMode
						.values();
				this.progressMode = pModes[item.optInt(
						"progressmode")];
				// The server flags are read as the integer 1, whereas WriteToHttpParamsCV sends
				// these flags back as the strings "true" and "false".
				this.teamProject = item.optInt(
						"teamproject") == 1;
				this.timeAccount = (item.optInt(
						"hastimeaccount") == 1);
				this.priceTableId = RestClient.GetGUIDFromJSON(item,
                "pricetable_id_nr");
				this.userDefined1 = RestClient.GetStringFromJSON(item,
                "userdefined1");
				this.userDefined2 = RestClient.GetStringFromJSON(item,
                "userdefined2");
				this.userDefined3 = RestClient.GetStringFromJSON(item,
                "userdefined3");
				this.userDefined4 = RestClient.GetStringFromJSON(item,
                "userdefined4");
				this.userDefined5 = RestClient.GetStringFromJSON(item,
                "userdefined5");
				this.userDefined6 = RestClient.GetStringFromJSON(item,
                "userdefined6");
				this.userDefined7 = RestClient.GetStringFromJSON(item,
                "userdefined7");
				this.userDefined8 = RestClient.GetStringFromJSON(item,
                "userdefined8");
				this.userDefined9 = RestClient.GetStringFromJSON(item,
                "userdefined9");
				this.userDefined10 = RestClient.GetStringFromJSON(item,
                "userdefined10");

				// Each date field gets a new Calendar from the Delphi value instead of having the
				// existing object changed.
				this.dateBegin = RestClient.XTDelphiDateTimeToJava(
						item.optDouble(
								"datebegin"));
				this.dateEnd = RestClient.XTDelphiDateTimeToJava(
						item.optDouble(
								"dateend"));
				this.archived = RestClient.XTDelphiDateTimeToJava(
						item.optDouble(
								"archived"));
				this.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(
						item.optDouble("lastchange"));
				this.canceled
						= RestClient.XTDelphiDateTimeToJava(
								item.optDouble(
										"canceled"));
				this.dateCreated = RestClient.XTDelphiDateTimeToJava(
						item.optDouble("datecreated"));
        // creatorNr has to be read before the check below, which uses it to fill an empty person
        // in charge, the same rule WriteToHttpParamsCV applies.
        this.creatorNr = RestClient.GetGUIDFromJSON(item,
                    "creator_nr");
        if (this.inchargeNr == null || this.inchargeNr.equals("")) {
          this.inchargeNr = this.creatorNr;
        }

				// Only reached when every field parsed, so a true result means the whole item was
				// taken over.
				success = true;
			}

		} catch (Exception e) {
			String message = e.getMessage();
			success = false;
		} 

		return success;

	}	
	
	/**
	 * Inserts or updates this project's row in the local "projects" table and returns whether the
	 * insert or update reported success. An empty projectNr writes nothing and returns false.
	 * minutesneeded is not part of the values; on the update path it is recomputed from time
	 * entries afterwards.
	 */
	public boolean write()
	{
      ContentValues values;
      values = new ContentValues();
        	  
          boolean ret = false;
          try {
            if (!this.projectNr.equals("")) {
              {
                values.put("project_nr", this.projectNr);
                values.put("parent_project_nr", this.parentProjectNr);
                values.put("client_nr", this.clientNr);
                values.put("projectname", this.projectName);
                values.put("projectnumber", this.projectNumber);
                values.put("comment", this.description);
                values.put("incharge_nr", this.inchargeNr);
                values.put("secondincharge_nr", this.secondInchargeNr);
                values.put("billingunit", this.billingUnit);
                values.put("priceperbillingunit", this.pricePerBillingUnit);
                values.put("flatrateprice", this.flatRatePrice);
                values.put("progress", this.progress);
                values.put("minutesestimated", this.minutesEstimated);
                values.put("getpricefrom", this.priceFromMode.ordinal());
                values.put("accountmode", this.accountMode.ordinal());
                values.put("progressmode", this.progressMode.ordinal());
                values.put("addtimestampmode", this.addTimestampMode.ordinal());
                values.put("favorite", this.favorite ? 1 : 0);
                values.put("template", this.template ? 1 : 0);
                values.put("teamproject", this.teamProject ? 1 : 0);
                values.put("timeaccount", this.timeAccount ? 1: 0);
                values.put("state", this.state.getValue());
                // Same rule as in WriteToHttpParamsCV: a main project always stores 0 as its
                // sub-project order.
                values.put("subprojectorder", this.projectNr.equals(this.parentProjectNr) ? 0 : this.subProjectOrder);
                values.put("calldetection_phone", this.callDetectionPhone);
                // The stripped form goes into its own column next to the number as entered.
                values.put("calldetection_phone_stripped", PhoneNumberUtils
                    .stripSeparators(this.callDetectionPhone));
                XTFuncs.XTDateWriteToCTV(this.dateBegin, "startdate", values);
                XTFuncs.XTDateWriteToCTV(this.dateEnd, "enddate", values);
                values.put("pricetable_id_nr", this.priceTableId);
                values.put("userdefined1", this.userDefined1);
                values.put("userdefined2", this.userDefined2);
                values.put("userdefined3", this.userDefined3);
                values.put("userdefined4", this.userDefined4);
                values.put("userdefined5", this.userDefined5);
                values.put("userdefined6", this.userDefined6);
                values.put("userdefined7", this.userDefined7);
                values.put("userdefined8", this.userDefined8);
                values.put("userdefined9", this.userDefined9);
                values.put("userdefined10", this.userDefined10);
                values.put("creator_nr", this.creatorNr);
                XTFuncs.XTDateWriteToCTV(this.dateCreated, "date_created", values);
                XTFuncs.XTDateWriteToCTV(this.lastChange, "lastchange", values);
                XTFuncs.XTDateWriteToCTV(this.canceled, "storniert", values);
                XTFuncs.XTDateWriteToCTV(this.archived, "archived", values);
              }

              // if a record with the given project_nr exists, update it, else insert it
              if (!SqlHelper.OpenSqlCheck(
                  "select count(*) from projects where project_nr = '" +
                  this.projectNr.replace("'", "''") + "'"))
              {
                // Insert returns -1 on failure, so any row id from 0 up counts as success. The
                // existence check above doubles single quotes in the number, so O'1 becomes 'O''1'
                // inside the SQL literal.
                ret = SqlHelper.database.insert("projects", null, values) > -1;
              }
              else
              {
                // update returns the number of changed rows, so this comparison is true whenever
                // the call returns, even with 0 rows.
                ret = SqlHelper.database.update("projects", values, "project_nr = ?",
                    new String[] { this.projectNr }) > -1;

                // Recomputes the stored minutes as the sum of this project's non-canceled time
                // entries, e.g. entries of 30 and 45 plus a canceled 20 give 75. This happens only
                // on the update path, not after an insert.
                SqlHelper.database.execSQL("update projects set minutesneeded = " +
                    "(select sum(minutesneeded) as minutes from times where storniert is null " +
                    "and project_nr = ?) where project_nr = ?",
                    new Object[] { this.projectNr, this.projectNr });
                // sum over no matching time entries gives NULL, so this second statement turns
                // that NULL into 0.
                SqlHelper.database.execSQL("update projects set minutesneeded = 0 where " +
                    "minutesneeded is null and project_nr = ?",
                    new Object[] { this.projectNr });
              }
            }

          }
          catch (Exception e) {
            // Exceptions are swallowed: ret stays false if the failure came before the insert or
            // update, but stays true if one of the two minute updates after a successful update
            // failed.
            String s = e.getMessage();
          }

          return ret;
	}
}
