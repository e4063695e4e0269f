package de.pelralia.xtdroid.utils;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

import de.pelralia.xtdroid.database.SqlHelper;

public class TodoTask{
    public String todoNr;
    public String projectNr;
    public String userNr;
    /**
     * These four dates map to the donedate, readdate, tobedonefrom and tobedonetill columns as
     * epoch milliseconds.
     */
    public Calendar doneDate;
    public Calendar readDate;
    public Calendar startDate;
    public Calendar dueDate;
    public String subject;
    public String comment;
    public String taskStateComment;
    public int todoNumber;
    /**
     * Stored and sent as its ordinal, so reordering the XTPriority constants changes the meaning
     * of every saved value.
     */
    public XTFuncs.XTPriority priority;
    public int progress;
    /**
     * Converted with getValue on the way out and fromInteger on the way in.
     */
    public XTFuncs.XTTaskState taskState;
    public int textFormat;
    public long minutesEstimated;
    public long minutesNeeded;
    /**
     * Defaults to a fixed category id, which read also uses when the column is NULL.
     */
    public String todoCategoryNr;
    public String userDefined1;
    public String userDefined2;
    public String userDefined3;
    public String userDefined4;
    public String userDefined5;
    public String creatorNr;
    public Calendar dateCreated;
    /**
     * Built in UTC, while the other calendars come from a default-zone GregorianCalendar or from
     * RestClient converters.
     */
    public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar canceledDate;
    /**
     * Written to storniertvon_nr by write but not included in the HTTP parameters.
     */
    public String canceledByNr;

    /**
     * This field and the ones below through clientId are filled only by read's joins. write and
     * WriteToHttpParamsCV never send them.
     */
    public String clientNr;
    public String clientName;
    public String projectName;

    public String mainProjectName;
    public String mainProjectNumber;

    public String projectNumber;
    public String creatorName;
    public int clientId;

    /**
     * Builds the request as string values: ids through BuildGUIDForHttp, text through
     * BuildStringForHttp, numbers as decimal strings and dates through XTJavaDateTimeToDelphi.
     * Keys match those readFromJSON reads, except the minute keys, which readFromJSON reads
     * capitalized. comment and canceledByNr are not sent. priority and taskState must be non-null,
     * or the call throws a NullPointerException.
     */
    public ContentValues WriteToHttpParamsCV()
    {
        ContentValues local_params = new ContentValues();


        local_params.put("todo_nr", RestClient.BuildGUIDForHttp(this.todoNr));
        local_params.put("project_nr", RestClient.BuildGUIDForHttp(this.projectNr));
        local_params.put("user_nr", RestClient.BuildGUIDForHttp(this.userNr));
        // A null subject is sent as "" directly, without passing through BuildStringForHttp. The
        // same applies to taskStateComment below, while the userDefined fields are passed through
        // even when null.
        local_params.put("subject",(this.subject == null ? "": RestClient.BuildStringForHttp(this.subject)));
        local_params.put("priority",String.valueOf(this.priority.ordinal()));
        local_params.put("progress",String.valueOf(this.progress));
        local_params.put("taskstate",String.valueOf(this.taskState.getValue()));
        local_params.put("taskstatecomment", (this.taskStateComment == null ? "": RestClient.BuildStringForHttp(this.taskStateComment)));
        local_params.put("todocategory_nr", RestClient.BuildGUIDForHttp(this.todoCategoryNr));
        local_params.put("userdefined1", RestClient.BuildStringForHttp(this.userDefined1));
        local_params.put("userdefined2", RestClient.BuildStringForHttp(this.userDefined2));
        local_params.put("userdefined3", RestClient.BuildStringForHttp(this.userDefined3));
        local_params.put("userdefined4", RestClient.BuildStringForHttp(this.userDefined4));
        local_params.put("userdefined5", RestClient.BuildStringForHttp(this.userDefined5));
        local_params.put("textformat", String.valueOf(this.textFormat));
        local_params.put("minutesneeded", String.valueOf(this.minutesNeeded));
        local_params.put("minutesestimated",String.valueOf(this.minutesEstimated));
        // Unset dates at millisecond 0 are converted and sent like any other date.
        local_params.put("datecreated",String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.dateCreated)));
        local_params.put("dateread",String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.readDate)));
        local_params.put("datedone",String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.doneDate)));
        local_params.put("datestart",String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.startDate)));
        local_params.put("datedue",String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.dueDate)));
        local_params.put("creator_nr", RestClient.BuildGUIDForHttp(this.creatorNr));
        local_params.put("lastchange",String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.lastChange)));
        local_params.put("canceled",String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.canceledDate)));

        return local_params;
    }


    /**
     * Leaves every date at 0 except dateCreated, which is set to the current time. When the user
     * is not a sync user, it runs a query through SqlHelper, so constructing a task can touch the
     * database.
     */
    public TodoTask()
    {
        this.todoNr = "";
        this.projectNr = "";
        this.userNr = "";
        this.doneDate = new GregorianCalendar();
        this.readDate = new GregorianCalendar();
        this.startDate = new GregorianCalendar();
        this.dueDate = new GregorianCalendar();
        this.subject = "";
        this.comment = "";
        this.taskStateComment= "";
        this.todoNumber = 0;
        this.priority = XTFuncs.XTPriority.Normal;
        this.progress = 0;
        this.taskState = XTFuncs.XTTaskState.NotStarted;
        this.textFormat = 0;
        this.minutesEstimated = 0;
        this.minutesNeeded= 0;
        this.todoCategoryNr = "11111111-1111-1111-1111-111111111111";
        this.userDefined1 = "";
        this.userDefined2= "";
        this.userDefined3 = "";
        this.userDefined4 = "";
        this.userDefined5 = "";
        this.creatorNr = "";
        this.dateCreated = new GregorianCalendar();
        this.canceledDate = new GregorianCalendar();
        this.canceledByNr = "";
        this.clientNr = "";
        this.projectNumber = "";
        this.clientName="";

        this.clientName= "";
        this.projectName= "";
        this.mainProjectName = "";
        this.mainProjectNumber = "";
        this.projectNumber= "";
        this.creatorName= "";
        this.todoNumber = 0;



        if(!XTFuncs.XTIsSyncUser())
            this.todoNumber = SqlHelper.OpenSqlGetFieldValue("select max(todonumber)+1 as todonumber from todo",1);
        else
            this.todoNumber = 0;

        this.minutesNeeded = 0;
        this.minutesEstimated = 0;
        this.priority = XTFuncs.XTPriority.Normal;
        this.taskState = XTFuncs.XTTaskState.NotStarted;
        this.textFormat = 0;
        this.taskStateComment = "";
        this.todoCategoryNr = "11111111-1111-1111-1111-111111111111";
        // This replaces the "" assigned earlier, so a new task carries XTFuncs.emptyGuid as its
        // creator.
        creatorNr = XTFuncs.emptyGuid;

        this.lastChange.setTimeInMillis(0);
        this.canceledDate.setTimeInMillis(0);
        // Copies the current instant rather than sharing the Calendar instance.
        this.dateCreated.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        this.doneDate.setTimeInMillis( 0);
        this.readDate.setTimeInMillis( 0);
        this.startDate.setTimeInMillis( 0);
        this.dueDate.setTimeInMillis(0);

    }




    public boolean read(String p_todo_nr) {
        this.todoNr = RestClient.UncompressGUIDNoBrackets(p_todo_nr);
        boolean result = false;
        if (!this.todoNr.equals("")) {
            String query = "SELECT " +
                    "todo._id, " +
                    "todo.date_created, " +
                    "todo.readdate," +
                    "todo.donedate," +
                    "todo.tobedonefrom," +
                    "todo.tobedonetill, " +
                    "todo.minutesneeded, " +
                    "todo.minutesestimated,  " +
                    "todo.subject, " +
                    "todo.comment, " +
                    "todo.taskstate, " +
                    "todo.taskstatecomment," +
                    "todo.todonumber, " +
                    "todo.progress, " +
                    "todo.priority, " +
                    "todo.todocategory_nr, " +
                    " todo.project_nr, " +
                    "todo.lastchange as lastchange, " +
                    "todo.user_nr, " +
                    "todo.creator_nr, " +
                    "todo.storniert, " +
                    "todo.storniertvon_nr, " +
                    " todo.userdefined1, " +
                    "todo.userdefined2, " +
                    "todo.userdefined3, " +
                    "todo.userdefined4, " +
                    "todo.userdefined5, " +
                    " todo.textformat,  " +
                    "projects.client_nr, " +
                    "projects.projectnumber, " +
                    "clients.clientid, "+
                    " projects.projectname, " +
                    "clients.clientname,  " +
                    "pp.projectname as mainprojectname, " +
                    "pp.projectnumber as mainprojectnumber, "+
                    " u.firstname, " +
                    "u.lastname " +
                    " from todo " +
                    " inner join projects on todo.project_nr = projects.project_nr " +
                    " inner join clients on projects.client_nr = clients.client_nr " +
                    " inner join projects as pp on pp.project_nr = projects.parent_project_nr " +
                    " inner join users as u on todo.creator_nr = u.user_nr " +
                    " where todo.todo_nr = ? ";

            // The cursor is closed by try-with-resources. Exceptions from rawQuery itself
            // propagate to the caller.
            try(Cursor cursor = SqlHelper.database.rawQuery(query,new String[]{this.todoNr})){
                if (cursor != null) {


                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        try {

                            this.projectNr = cursor.getString(cursor.getColumnIndexOrThrow("project_nr"));
                            this.clientNr = cursor.getString(cursor.getColumnIndexOrThrow("client_nr"));
                            this.userNr = cursor.getString(cursor.getColumnIndexOrThrow("user_nr"));
                            this.creatorNr = cursor.getString(cursor.getColumnIndexOrThrow("creator_nr"));
                            // A NULL canceller becomes "", which write then stores back as "".
                            this.canceledByNr = cursor.getString(cursor.getColumnIndexOrThrow("storniertvon_nr"));
                            if(this.canceledByNr == null) this.canceledByNr = "";

                            this.projectName = cursor.getString(cursor.getColumnIndexOrThrow("projectname"));
                            this.clientName = cursor.getString(cursor.getColumnIndexOrThrow("clientname"));
                            this.projectNumber = cursor.getString(cursor.getColumnIndexOrThrow("projectnumber"));
                            this.clientId = cursor.getInt(cursor.getColumnIndexOrThrow("clientid"));
                            this.mainProjectName = cursor.getString(cursor.getColumnIndexOrThrow("mainprojectname"));
                            this.mainProjectNumber = cursor.getString(cursor.getColumnIndexOrThrow("mainprojectnumber"));


                            String firstName = cursor.getString(cursor.getColumnIndexOrThrow("firstname"));
                            String lastName = cursor.getString(cursor.getColumnIndexOrThrow("lastname"));
                            // Example: firstName "A" and lastName null give "A " + "", trimmed to
                            // "A". Both null or empty give "".
                            this.creatorName = ((firstName == null || Objects.equals(firstName, "")?"":firstName+" ")+(lastName == null || Objects.equals(lastName, "")?"":lastName)).trim();

                            // Unlike subject, comment and taskStateComment, these fields may stay
                            // null after read.
                            this.userDefined1 = cursor.getString(cursor.getColumnIndexOrThrow("userdefined1"));
                            this.userDefined2= cursor.getString(cursor.getColumnIndexOrThrow("userdefined2"));
                            this.userDefined3= cursor.getString(cursor.getColumnIndexOrThrow("userdefined3"));
                            this.userDefined4= cursor.getString(cursor.getColumnIndexOrThrow("userdefined4"));
                            this.userDefined5= cursor.getString(cursor.getColumnIndexOrThrow("userdefined5"));

                            this.todoNumber = cursor.getInt(cursor.getColumnIndexOrThrow("todonumber"));
                            this.subject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
                            if(this.subject == null) this.subject = "";
                            this.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                            if(this.comment == null) this.comment = "";
                            this.progress = cursor.getInt(cursor.getColumnIndexOrThrow("progress"));
                            // A stored value outside the range of XTPriority.values() throws here.
                            // The catch below then returns false with the earlier fields already
                            // overwritten.
                            this.priority = XTFuncs.XTPriority.values()[cursor.getInt(cursor.getColumnIndexOrThrow("priority"))];
                            this.minutesEstimated = cursor.getLong(cursor.getColumnIndexOrThrow("minutesestimated"));
                            this.minutesNeeded = cursor.getLong(cursor.getColumnIndexOrThrow("minutesneeded"));
                            this.taskState = XTFuncs.XTTaskState.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow("taskstate")));
                            this.taskStateComment = cursor.getString(cursor.getColumnIndexOrThrow("taskstatecomment"));
                            if(this.taskStateComment == null) this.taskStateComment = "";
                            this.textFormat = cursor.getInt(cursor.getColumnIndexOrThrow("textformat"));
                            this.todoCategoryNr = cursor.getString(cursor.getColumnIndexOrThrow("todocategory_nr"));
                            // A NULL category falls back to the same fixed id the constructor
                            // uses.
                            if(this.todoCategoryNr == null) this.todoCategoryNr = "11111111-1111-1111-1111-111111111111";

                            // Each date below follows one rule: a NULL column gives 0, otherwise
                            // the stored milliseconds.
                            if(!cursor.isNull(cursor.getColumnIndexOrThrow("lastchange"))){
                                this.lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("lastchange")));
                            }else{
                                this.lastChange.setTimeInMillis(0);
                            }

                            if(!cursor.isNull(cursor.getColumnIndexOrThrow("storniert"))){
                                this.canceledDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("storniert")));
                            }else{
                                this.canceledDate.setTimeInMillis(0);
                            }

                            if(!cursor.isNull(cursor.getColumnIndexOrThrow("donedate"))){
                                this.doneDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("donedate")));
                            }else{
                                this.doneDate.setTimeInMillis(0);
                            }

                            if(!cursor.isNull(cursor.getColumnIndexOrThrow("readdate"))){
                                this.readDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("readdate")));
                            }else{
                                this.readDate.setTimeInMillis(0);
                            }

                            if(!cursor.isNull(cursor.getColumnIndexOrThrow("date_created"))){
                                this.dateCreated.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("date_created")));
                            }else{
                                this.dateCreated.setTimeInMillis(0);
                            }

                            if(!cursor.isNull(cursor.getColumnIndexOrThrow("tobedonefrom"))){
                                this.startDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("tobedonefrom")));
                            }else{
                                this.startDate.setTimeInMillis(0);
                            }

                            if(!cursor.isNull(cursor.getColumnIndexOrThrow("tobedonetill"))){
                                this.dueDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("tobedonetill")));
                            }else{
                                this.dueDate.setTimeInMillis(0);
                            }

                            result =true;

                        } catch (Exception ex) {
                            // Any column error ends the read with false, and the fields assigned
                            // before the failure keep their new values.
                            ex.getMessage();
                            result = false;
                        }
                    }
                }

        }}
        return result;
    }


    /**
     * comment and canceledByNr are not read from the JSON and keep their previous values. Calendar
     * fields are replaced with new objects. A missing integer key gives 0, so priority falls back
     * to the constant at ordinal 0 and taskState to fromInteger(0).
     */
    public boolean readFromJSON(JSONObject json)
    {

        boolean result = false;
        try {
            this.todoNr = RestClient.GetGUIDFromJSON(json,"todo_nr");
            this.projectNr = RestClient.GetGUIDFromJSON(json,"project_nr");
            this.userNr = RestClient.GetGUIDFromJSON(json,"user_nr");
            this.todoNumber = json.optInt("todonumber");
            this.subject = RestClient.GetStringFromJSON(json,"subject");
            this.taskState = XTFuncs.XTTaskState.fromInteger(json.optInt("taskstate"));
            this.taskStateComment = RestClient.GetStringFromJSON(json,"taskstatecomment");
            this.textFormat = json.optInt("textformat");
            // An ordinal outside the enum's range throws and is caught below, so the method
            // returns false.
            this.priority = XTFuncs.XTPriority.values()[json.optInt("priority")];
            this.progress= json.optInt("progress");
            // These keys are capitalized, unlike the lowercase keys WriteToHttpParamsCV sends.
            // optInt gives 0 when the key is absent, and the values are limited to the int range.
            this.minutesNeeded= json.optInt("MinutesNeeded");
            this.minutesEstimated= json.optInt("MinutesEstimated");
            this.userDefined1 = RestClient.GetStringFromJSON(json,"userdefined1");
            this.userDefined2 = RestClient.GetStringFromJSON(json,"userdefined2");
            this.userDefined3= RestClient.GetStringFromJSON(json,"userdefined3");
            this.userDefined4 = RestClient.GetStringFromJSON(json,"userdefined4");
            this.userDefined5 = RestClient.GetStringFromJSON(json,"userdefined5");
            this.dateCreated = RestClient.XTDelphiDateTimeToJava(json.optDouble("datecreated"));
            this.readDate = RestClient.XTDelphiDateTimeToJava(json.optDouble("dateread"));
            this.doneDate = RestClient.XTDelphiDateTimeToJava(json.optDouble("datedone"));
            this.startDate = RestClient.XTDelphiDateTimeToJava(json.optDouble("datestart"));
            this.dueDate = RestClient.XTDelphiDateTimeToJava(json.optDouble("datedue"));
            this.todoCategoryNr = RestClient.GetGUIDFromJSON(json,"todocategory_nr");
            this.creatorNr = RestClient.GetGUIDFromJSON(json,"creator_nr");
            // lastChange uses the UTC converter, while canceledDate and the other dates use the
            // plain one.
            this.lastChange = RestClient.XTDelphiDateTimeToJavaUTC(json.optDouble("lastchange"));
            this.canceledDate= RestClient.XTDelphiDateTimeToJava(json.optDouble("canceled"));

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
        if (!this.todoNr.equals("")) {
            cv.put("todo_nr", this.todoNr);
            cv.put("user_nr",  this.userNr);
            cv.put("project_nr",this.projectNr);
            cv.put("todonumber", this.todoNumber);
            cv.put("subject",this.subject);
            cv.put("comment",this.comment);

            // The dates are written under the column names read selects, so stored instants read
            // back unchanged.
            XTFuncs.XTDateWriteToCTV(this.readDate,"readdate",cv);
            XTFuncs.XTDateWriteToCTV(this.doneDate,"donedate",cv);
            XTFuncs.XTDateWriteToCTV(this.startDate,"tobedonefrom",cv);
            XTFuncs.XTDateWriteToCTV(this.dueDate,"tobedonetill",cv);

            cv.put("minutesneeded", this.minutesNeeded);
            cv.put("minutesestimated",this.minutesEstimated);
            cv.put("taskstate",this.taskState.getValue());
            cv.put("priority",this.priority.ordinal());
            cv.put("progress", this.progress);
            cv.put("textformat",this.textFormat);
            cv.put("taskstatecomment",this.taskStateComment);
            cv.put("todocategory_nr",this.todoCategoryNr);
            cv.put("userdefined1",this.userDefined1);
            cv.put("userdefined2",this.userDefined2);
            cv.put("userdefined3",this.userDefined3);
            cv.put("userdefined4",this.userDefined4);
            cv.put("userdefined5",this.userDefined5);
            cv.put("creator_nr",this.creatorNr);
            // read turns a NULL into "", so after a read-write round trip the column holds ""
            // rather than NULL.
            cv.put("storniertvon_nr",this.canceledByNr);
            XTFuncs.XTDateWriteToCTV(this.dateCreated,"date_created",cv);
            XTFuncs.XTDateWriteToCTV(this.lastChange,"lastchange",cv);
            XTFuncs.XTDateWriteToCTV(this.canceledDate,"storniert",cv);
            // quotes are doubled so the id cannot break out of the SQL literal
            boolean local_hasguid = SqlHelper.OpenSqlCheck("select count(*) from todo where todo_nr = '"+this.todoNr.replace("'", "''")+"'");
            if(!local_hasguid) {
                result = SqlHelper.database.insert("todo", null, cv) > -1;
            }else {
                result = SqlHelper.database.update("todo", cv, "todo_nr = ?", new String[]{this.todoNr}) > -1;
            }
        }

        return result;
    }
}
