package de.pelralia.xtdroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.telephony.PhoneNumberUtils;

import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Wraps one SQLiteDatabase connection and three insert statements compiled against it. The
 * constructor opens the database at once, so creating an instance can run onCreate or onUpgrade
 * synchronously on the calling thread. The stored Context is what lets the file be reopened later
 * and the category names be read from string resources.
 */
@SuppressWarnings({ "FieldCanBeLocal", "unused" })
public class DatabaseAccess {

    // Replaced by OpenDatabase only when it is no longer open; getDb returns whichever
    // connection was assigned last.
    private SQLiteDatabase database;

    // Used both to build a new SchemaHelper when OpenDatabase reopens the file and to look up the
    // category names in XTUpdateTodocategories. It is public and not final, so code outside this
    // class can replace it after construction.
    public Context context;
    // projectStatement binds project_nr, client_nr, parent_project_nr, projectname and state as
    // parameters 1 to 5; columns not in its list, such as favorite or accountmode, take their
    // declared table defaults.
    private SQLiteStatement projectStatement;
    // timeStatement binds times_nr, project_nr, itemdate, fromtime and tilltime as parameters 1 to
    // 5, in the order of its column list.
    private SQLiteStatement timeStatement;
    // clientStatement binds client_nr, clientname, active and clientid as parameters 1 to 4; every
    // other clients column takes its declared default.
    private SQLiteStatement clientStatement;

    // Hooks into SQLiteOpenHelper: the first getWritableDatabase on a missing file calls onCreate,
    // and on a file whose stored version is lower than DATABASE_VERSION it calls onUpgrade with
    // both numbers. No onDowngrade is overridden, so a file with a higher stored version makes the
    // default implementation throw when it is opened.
    private static class SchemaHelper extends SQLiteOpenHelper {
        // database properties
        private static final String DATABASE_NAME = "xperttimer.db";
        /**
         * Raising this number makes the next open of an existing file call onUpgrade with the old
         * number. Each new layout needs a branch in onUpgrade of the form oldVersion <= N-1 &&
         * newVersion >= N, placed after the existing ones so the branches stay in ascending order.
         */
        private static final int DATABASE_VERSION = 16;

        /**
         * Creates the helper for the application database.
         *
         * @param context the calling application related context
         */
        SchemaHelper(Context context) {
            // Passing null as the cursor factory makes queries return the default cursor type;
            // DATABASE_NAME is a bare file name, so the file lives in the app's private databases
            // directory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only for a new file and builds the version 16 layout in one go; the helper then
         * records 16 as the version, so none of the onUpgrade branches run on a new install. Any
         * change to a table's layout therefore has to appear here as well as in a new upgrade
         * branch.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every table but system pairs an AUTOINCREMENT _id with a UNIQUE NOT NULL text key
            // whose name ends in _nr. The UNIQUE constraint makes a second insert of the same
            // fixed-id row fail, and deleteAll and the version 8 step wrap those inserts in their
            // own try for that reason. system has no unique key at all.
            db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_nr TEXT, user_nr TEXT, lastsyncdate INTEGER, serverdatabase_nr TEXT, clientdatabase_nr TEXT, syncclient_nr TEXT, licence_nr TEXT,pricetable_id_nr TEXT,RESTAPILevel INTEGER default 0,Workgroupmode INTEGER default 0,SyncClients INTEGER default 0,SyncProjects INTEGER default 0,SyncTodos INTEGER default 0,SyncTimes INTEGER default 0,UseUserrights INTEGER default 0,UseDeleteCode INTEGER default 0,UseClients INTEGER default 0,UseSubProjects INTEGER default 0,UseTodos INTEGER default 0,UsePhotoUpload INTEGER default 0,PhotoUploadImageResolution INTEGER default 0,UseLocation INTEGER default 0,TimeFormat INTEGER default 0,AllowTimestampAdd INTEGER default -1,AllowTimestampEdit INTEGER default -1)");
            // user_nr is the only NOT NULL text column in users, which is why the dummy user below
            // can be inserted with nothing but user_nr and active.
            db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_nr TEXT UNIQUE NOT NULL,username TEXT,firstname TEXT ,lastname TEXT ,email TEXT,costcenter TEXT,billingunit INTEGER default 60,priceperbillingunit FLOAT,priceperbillingunitinternal FLOAT,persnr INTEGER, active INTEGER default 1,password TEXT,securitylevel INTEGER default 2,isadmin INTEGER default 0,mainworkgroup_nr TEXT,pricegroup_nr TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");
            // clientname uses COLLATE NOCASE, so = comparisons and ORDER BY on it ignore the case
            // of ASCII letters. phone_stripped holds phone with its separators removed; the
            // version 10 step fills it for rows that already existed.
            db.execSQL("CREATE TABLE clients (_id INTEGER PRIMARY KEY AUTOINCREMENT,client_nr TEXT UNIQUE NOT NULL,clientname TEXT COLLATE NOCASE,clientid INTEGER,comment TEXT,active INTEGER default 1,billingunit INTEGER default 60,priceperbillingunit FLOAT,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,phone TEXT,phone_stripped TEXT,email TEXT,mobile TEXT,address TEXT,contactname TEXT,contactid INTEGER,cansync INTEGER default 1,phoneproject_nr TEXT,phoneprojectactive INTEGER default 1,pricetable_id_nr TEXT,currency_lcid INTEGER default 0,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");
            // parent_project_nr, client_nr and projectname are NOT NULL, so every project row must
            // name a parent and a client and carry a name, even if empty. The dummy project below
            // uses its own fixed id as project, parent and client, and an empty projectname.
            db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_nr TEXT UNIQUE NOT NULL,parent_project_nr TEXT NOT NULL,client_nr TEXT NOT NULL,projectname TEXT NOT NULL COLLATE NOCASE,projectnumber TEXT,comment TEXT,startdate INTEGER,enddate INTEGER,progress INTEGER default 0,state INTEGER default 0,template INTEGER default 0,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,getpricefrom INTEGER,timeaccount INTEGER default 1,billingunit INTEGER,priceperbillingunit FLOAT,flatrateprice FLOAT,accountpartialbillingunit INTEGER,accountmode INTEGER default 2,roundmode INTEGER,favorite INTEGER default 0,subprojectorder INTEGER default 0, teamproject INTEGER default 0,incharge_nr TEXT,cansync INTEGER default 1,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,addtimestampmode INTEGER default 4,progressmode INTEGER default 2,calldetection_phone TEXT,calldetection_phone_stripped TEXT,archived INTEGER,secondincharge_nr TEXT,pricetable_id_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");
            db.execSQL("CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT,times_nr TEXT UNIQUE NOT NULL,project_nr TEXT NOT NULL,user_nr TEXT NOT NULL,itemdate INTEGER,fromtime INTEGER,tilltime INTEGER,comment TEXT,state INTEGER,manualentry INTEGER,minutesneeded INTEGER,minutespause INTEGER,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_longitude_end FLOAT,GPS_latitude_end FLOAT,milagestart FLOAT,milagestop FLOAT,distance FLOAT,location TEXT,todo_nr TEXT,invoiceitem_nr TEXT,projectitem_nr TEXT,pausedsince INTEGER,activity_nr TEXT,pricegroup_nr TEXT,bookingarchive_nr TEXT,pausetime INTEGER,timezonebias INTEGER,timezonename TEXT,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,lastchangeby_nr TEXT)");
            db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT,todo_nr TEXT UNIQUE NOT NULL,project_nr TEXT ,user_nr TEXT ,donedate INTEGER,readdate INTEGER,tobedonefrom INTEGER,tobedonetill INTEGER,subject TEXT,comment TEXT,taskstatecomment TEXT,todonumber INTEGER,progress INTEGER,taskstate INTEGER,priority INTEGER,color INTEGER,todotype INTEGER,textformat INTEGER,minutesestimated INTEGER,minutesneeded INTEGER,todocategory_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,storniertvon_nr TEXT )");
            db.execSQL("CREATE TABLE textphrases (_id INTEGER PRIMARY KEY AUTOINCREMENT,textphrase_nr TEXT UNIQUE NOT NULL,textphrase TEXT,groupid INTEGER,active INTEGER,isglobal INTEGER,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");
            db.execSQL("CREATE TABLE syncruns (_id INTEGER PRIMARY KEY AUTOINCREMENT, syncrun_nr TEXT UNIQUE NOT NULL, clientdatabase_nr TEXT, serverdatabase_nr TEXT, user_nr TEXT, timestart INTEGER, timeend INTEGER, serverpatchlevel NUMERIC, appversion TEXT, appname TEXT, errors INTEGER, warnings INTEGER, syncrangestart INTEGER, syncrangeend INTEGER)");
            db.execSQL("CREATE TABLE todocategory (_id INTEGER PRIMARY KEY AUTOINCREMENT,todocategory_nr TEXT UNIQUE NOT NULL,categoryname TEXT NULL,comment TEXT NULL,color INTEGER default 0,active INTEGER default 1,storniert INTEGER,lastchange INTEGER)");
            db.execSQL("CREATE TABLE pdfreports (_id INTEGER PRIMARY KEY AUTOINCREMENT,pdfreport_nr TEXT UNIQUE NOT NULL,client_nr TEXT ,project_nr TEXT ,documentfolder_nr TEXT ,filename TEXT,creator_nr TEXT,date_created INTEGER,date_uploaded INTEGER)");
            db.execSQL("CREATE TABLE projectstates (_id INTEGER PRIMARY KEY AUTOINCREMENT,projectstate_nr TEXT UNIQUE NOT NULL,projectstate_id INTEGER,projectstatename TEXT,readonly INTEGER,active INTEGER,icon INTEGER,orderpos INTEGER,comment TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE taskstates (_id INTEGER PRIMARY KEY AUTOINCREMENT,taskstate_nr TEXT UNIQUE NOT NULL,taskstate_id INTEGER,taskstatename TEXT,readonly INTEGER,active INTEGER,icon INTEGER,orderpos INTEGER,comment TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE usergroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, usergroup_nr TEXT UNIQUE NOT NULL, groupname TEXT, storniert INTEGER,lastchange INTEGER)");
            db.execSQL("CREATE TABLE usergrouprights (_id INTEGER PRIMARY KEY AUTOINCREMENT, usergroupright_nr TEXT UNIQUE NOT NULL, right_nr TEXT, usergroup_nr TEXT, storniert INTEGER,lastchange INTEGER)");
            db.execSQL("CREATE TABLE userusergroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, userusergroup_nr TEXT UNIQUE NOT NULL, usergroup_nr TEXT, user_nr TEXT, storniert INTEGER,lastchange INTEGER)");
            db.execSQL("CREATE TABLE activities (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_nr TEXT UNIQUE NOT NULL,shortcut TEXT,activityname TEXT,color INTEGER,active INTEGER,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE userfields (_id INTEGER PRIMARY KEY AUTOINCREMENT,userfield_nr TEXT UNIQUE NOT NULL,tablename TEXT,fields TEXT,lastchange INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE pricetables (_id INTEGER PRIMARY KEY AUTOINCREMENT,pricetable_nr TEXT UNIQUE NOT NULL,pricetable_id_nr TEXT,pricetablename TEXT,active INTEGER default 1,dayfactorsactive INTEGER default 1,currency_lcid INTEGER default -1,date_valid_from INTEGER,date_valid_to INTEGER,discountpercentage INTEGER default 0,workgroup_nr TEXT,comment TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE pricegroups (_id INTEGER PRIMARY KEY AUTOINCREMENT,pricegroup_nr TEXT UNIQUE NOT NULL,pricegroupname TEXT,active INTEGER default 1,pricegroupid INTEGER,workgroup_nr INTEGER,comment TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE pricetabledays (_id INTEGER PRIMARY KEY AUTOINCREMENT,pricetableday_nr TEXT UNIQUE NOT NULL,pricetable_nr TEXT,active INTEGER default 1,weekday_start INTEGER,weekday_end INTEGER,date_fromtime INTEGER,date_tilltime INTEGER,factor FLOAT default 1,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE pricegrouprates (_id INTEGER PRIMARY KEY AUTOINCREMENT,pricegrouprate_nr TEXT UNIQUE NOT NULL,pricetable_nr TEXT,pricegroup_nr TEXT,priceperunit FLOAT,billingunit INTEGER default 60,priceperday FLOAT,fulltimestampmode INTEGER default 0,fulltimestampthreshold INTEGER default 0,priceperdaythreshold FLOAT default 0,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE projectitems (_id INTEGER PRIMARY KEY AUTOINCREMENT,projectitem_nr TEXT UNIQUE NOT NULL,project_nr TEXT,user_nr TEXT,catalogitem_nr TEXT,itemdate INTEGER,projectitemname TEXT,comment TEXT,location TEXT,accountable INTEGER,quantity FLOAT,price_accountable FLOAT,price_payable FLOAT,daterange_from INTEGER,daterange_till INTEGER,daterange_minutesneeded INTEGER,daterange_subprojects INTEGER,itemunit_nr TEXT,bookingarchive_nr TEXT,currency_lcid INTEGER,daterange_priceperhour FLOAT,vatpercentage FLOAT,itemtype INTEGER,projectitemstate INTEGER,itemcategory_nr TEXT,date_accounted INTEGER,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,LastChangeBy_Nr TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE itemunits (_id INTEGER PRIMARY KEY AUTOINCREMENT,itemunit_nr TEXT UNIQUE NOT NULL,itemunitname TEXT,shortcut TEXT,active INTEGER,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE itemcategory (_id INTEGER PRIMARY KEY AUTOINCREMENT,itemcategory_nr TEXT UNIQUE NOT NULL,itemcategoryname TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE catalogitems (_id INTEGER PRIMARY KEY AUTOINCREMENT,catalogitem_nr TEXT UNIQUE NOT NULL,itemname TEXT,itemnumber INTEGER,comment TEXT,vatpercentage FLOAT,itemcategory_nr TEXT,itemunit_nr INTEGER,accountable INTEGER,active INTEGER,price_payable FLOAT,price_accountable FLOAT,quantity FLOAT,currency_lcid INTEGER,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
            db.execSQL("CREATE TABLE userprojects (_id INTEGER PRIMARY KEY AUTOINCREMENT,userproject_nr TEXT UNIQUE NOT NULL,project_nr TEXT,user_nr TEXT,pricegroup_nr TEXT,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");

            // create an inactive dummy user
            db.execSQL("insert into users (user_nr,active) values(?,?)", new String[]{"11111111-1111-1111-1111-111111111111", "0"});

            // create dummy client
            db.execSQL("insert into clients (clientid,clientname,client_nr,active) values(?,?,?,?)", new String[]{"0", "", "11111111-1111-1111-1111-111111111111", "1"});

            // create a dummy project
            db.execSQL("insert into projects (projectname,client_nr,project_nr,parent_project_nr,state) values(?,?,?,?,?)", new String[]{"", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "0"});

            // create a dummy todo to be assigned to timestamps
            db.execSQL("insert into todo (todo_nr,project_nr, user_nr, subject) values(?,?,?,?)", new String[]{"11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", ""});
            db.execSQL("update todo set todocategory_nr = \"11111111-1111-1111-1111-111111111111\" where todo_nr = \"11111111-1111-1111-1111-111111111111\"");
            db.execSQL("update times set todo_nr = \"11111111-1111-1111-1111-111111111111\" where todo_nr is null");


            // create dummy activity
            db.execSQL("insert into activities (activity_nr,activityname,active) values(?,?,?)", new String[]{"11111111-1111-1111-1111-111111111111", "", "1"});
        }

        /**
         * Steps are cumulative: each branch fires when the stored version is below its target and
         * the requested version reaches it, so an upgrade runs every later branch in ascending
         * order. For example, oldVersion 9 with newVersion 16 runs the branches for 10, 11, 12,
         * 13, 14, 15 and 16, and skips those for 2 to 9.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every branch runs inside this single transaction, so a rebuild that stops between
            // its rename and its drop never leaves a committed temp_ table or a half-filled new
            // table.
            db.beginTransaction();
            try {

                // Unlike the later branches, this one matches only a stored version of exactly 1.
                // SQLiteOpenHelper does not accept versions below 1, so this behaves the same as
                // oldVersion <= 1.
                if (oldVersion == 1 && newVersion >= 2) {
                    // The old column list has to be read before the rename; once the rename has
                    // run, the name projects refers to the new, empty table.
                    List<String> columns = getColumnNames(db, "projects");
                    // Renaming keeps the old rows under temp_projects so they can be copied into a
                    // table created with the new layout. SQLite's ALTER TABLE cannot change column
                    // types or constraints in place, which is why the rebuild goes through a copy.
                    db.execSQL("ALTER table projects RENAME TO 'temp_projects'");
                    // The table is created with the full current layout, not a version 2 layout,
                    // so after this branch projects already has every column that later versions
                    // define.
                    db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_nr TEXT UNIQUE NOT NULL,parent_project_nr TEXT NOT NULL,client_nr TEXT NOT NULL,projectname TEXT NOT NULL COLLATE NOCASE,projectnumber TEXT,comment TEXT,startdate INTEGER,enddate INTEGER,progress INTEGER default 0,state INTEGER default 0,template INTEGER default 0,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,getpricefrom INTEGER,timeaccount INTEGER default 1,billingunit INTEGER,priceperbillingunit FLOAT,flatrateprice FLOAT,accountpartialbillingunit INTEGER,accountmode INTEGER default 2,roundmode INTEGER,favorite INTEGER default 0,subprojectorder INTEGER default 0, teamproject INTEGER default 0,incharge_nr TEXT,cansync INTEGER default 1,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,addtimestampmode INTEGER default 4,progressmode INTEGER default 2,calldetection_phone TEXT,calldetection_phone_stripped TEXT,archived INTEGER,secondincharge_nr TEXT,pricetable_id_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "projects");
                    // retainAll keeps only the names that also existed in the old table, in the
                    // order of the new layout. With old columns _id, project_nr and projectname
                    // and a new layout that adds favorite, the list becomes _id, project_nr,
                    // projectname. Names are compared with String.equals, so a column whose name
                    // differs only in letter case is not carried over.
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    // With that list the statement becomes INSERT INTO projects
                    // (_id,project_nr,projectname) SELECT _id,project_nr,projectname from
                    // temp_projects. Copying _id keeps row ids, and columns outside the list take
                    // their declared defaults, so favorite becomes 0 for every copied row.
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "projects",
                            cols, cols, "projects"));
                    // The copy is dropped only after the insert succeeded; a failing insert throws
                    // first, and the rollback also restores the original table name.
                    db.execSQL("DROP table 'temp_projects'");
                }

                // Moves from version 2 to 3: rebuilds clients, projects and users one after
                // another with the same rename, create, copy and drop sequence, then creates the
                // syncruns, system and three user group tables from scratch.
                if ((oldVersion <= 2) && newVersion >= 3) {
                    List<String> columns = getColumnNames(db, "clients");
                    db.execSQL("ALTER table clients RENAME TO 'temp_clients'");
                    db.execSQL("CREATE TABLE clients (_id INTEGER PRIMARY KEY AUTOINCREMENT,client_nr TEXT UNIQUE NOT NULL,clientname TEXT COLLATE NOCASE,clientid INTEGER,comment TEXT,active INTEGER default 1,billingunit INTEGER default 60,priceperbillingunit FLOAT,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,phone TEXT,phone_stripped TEXT,email TEXT,mobile TEXT,address TEXT,contactname TEXT,contactid INTEGER,cansync INTEGER default 1,phoneproject_nr TEXT,phoneprojectactive INTEGER default 1,pricetable_id_nr TEXT,currency_lcid INTEGER default 0,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "clients");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "clients",
                            cols, cols, "clients"));
                    db.execSQL("DROP table 'temp_clients'");

                    // columns, columnNames and cols are reused for each table, but each table's
                    // old list is read again right before its own rename, so the previous table's
                    // names never reach the next copy.
                    columns = getColumnNames(db, "projects");
                    db.execSQL("ALTER table projects RENAME TO 'temp_projects'");
                    db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_nr TEXT UNIQUE NOT NULL,parent_project_nr TEXT NOT NULL,client_nr TEXT NOT NULL,projectname TEXT NOT NULL COLLATE NOCASE,projectnumber TEXT,comment TEXT,startdate INTEGER,enddate INTEGER,progress INTEGER default 0,state INTEGER default 0,template INTEGER default 0,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,getpricefrom INTEGER,timeaccount INTEGER default 1,billingunit INTEGER,priceperbillingunit FLOAT,flatrateprice FLOAT,accountpartialbillingunit INTEGER,accountmode INTEGER default 2,roundmode INTEGER,favorite INTEGER default 0,subprojectorder INTEGER default 0, teamproject INTEGER default 0,incharge_nr TEXT,cansync INTEGER default 1,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,addtimestampmode INTEGER default 4,progressmode INTEGER default 2,calldetection_phone TEXT,calldetection_phone_stripped TEXT,archived INTEGER,secondincharge_nr TEXT,pricetable_id_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "projects");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "projects",
                            cols, cols, "projects"));
                    db.execSQL("DROP table 'temp_projects'");

                    // users is rebuilt last in this branch; its user_nr values are copied as
                    // stored and are only upper-cased if the version 4 step runs as well.
                    columns = getColumnNames(db, "users");
                    db.execSQL("ALTER table users RENAME TO 'temp_users'");
                    db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_nr TEXT UNIQUE NOT NULL,username TEXT,firstname TEXT ,lastname TEXT ,email TEXT,costcenter TEXT,billingunit INTEGER default 60,priceperbillingunit FLOAT,priceperbillingunitinternal FLOAT,persnr INTEGER, active INTEGER default 1,password TEXT,securitylevel INTEGER default 2,isadmin INTEGER default 0,mainworkgroup_nr TEXT,pricegroup_nr TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "users");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "users",
                            cols, cols, "users"));
                    db.execSQL("DROP table 'temp_users'");

                    // These tables have no old version to copy from, so they are created directly.
                    // The inserts that follow give system one row whose system_nr and
                    // clientdatabase_nr are fresh random UUIDs, and add the dummy project to the
                    // rebuilt projects table. UUID.toString yields lower-case hex digits, which
                    // the version 4 step upper-cases when it runs in the same upgrade.
                    db.execSQL("CREATE TABLE syncruns (_id INTEGER PRIMARY KEY AUTOINCREMENT, syncrun_nr TEXT UNIQUE NOT NULL, clientdatabase_nr TEXT, serverdatabase_nr TEXT, user_nr TEXT, timestart INTEGER, timeend INTEGER, serverpatchlevel NUMERIC, appversion TEXT, appname TEXT, errors INTEGER, warnings INTEGER, syncrangestart INTEGER, syncrangeend INTEGER)");
                    db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_nr TEXT, user_nr TEXT, lastsyncdate INTEGER, serverdatabase_nr TEXT, clientdatabase_nr TEXT, syncclient_nr TEXT, licence_nr TEXT,pricetable_id_nr TEXT,RESTAPILevel INTEGER default 0,Workgroupmode INTEGER default 0,SyncClients INTEGER default 0,SyncProjects INTEGER default 0,SyncTodos INTEGER default 0,SyncTimes INTEGER default 0,UseUserrights INTEGER default 0,UseDeleteCode INTEGER default 0,UseClients INTEGER default 0,UseSubProjects INTEGER default 0,UseTodos INTEGER default 0,UsePhotoUpload INTEGER default 0,PhotoUploadImageResolution INTEGER default 0,UseLocation INTEGER default 0,TimeFormat INTEGER default 0,AllowTimestampAdd INTEGER default -1,AllowTimestampEdit INTEGER default -1)");
                    db.execSQL("CREATE TABLE usergroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, usergroup_nr TEXT UNIQUE NOT NULL, groupname TEXT, storniert INTEGER,lastchange INTEGER)");
                    db.execSQL("CREATE TABLE userusergroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, userusergroup_nr TEXT UNIQUE NOT NULL, usergroup_nr TEXT, user_nr TEXT, storniert INTEGER,lastchange INTEGER)");
                    db.execSQL("CREATE TABLE usergrouprights (_id INTEGER PRIMARY KEY AUTOINCREMENT, usergroupright_nr TEXT UNIQUE NOT NULL, right_nr TEXT, usergroup_nr TEXT, storniert INTEGER,lastchange INTEGER)");

                    // create a system record
                    db.execSQL("insert into system (system_nr,clientdatabase_nr) values(?,?)", new String[]{UUID.randomUUID().toString(), UUID.randomUUID().toString()});

                    // create a dummy project
                    db.execSQL("insert into projects (projectname,client_nr,project_nr,parent_project_nr,state) values(?,?,?,?,?)", new String[]{"", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "0"});
                }

                // Moves from version 3 to 4: rebuilds clients, projects and users, then converts
                // the text keys of existing rows to upper case in system, users, clients,
                // projects, times and textphrases.
                if ((oldVersion <= 3) && newVersion >= 4) {
                    List<String> columns = getColumnNames(db, "clients");
                    db.execSQL("ALTER table clients RENAME TO 'temp_clients'");
                    db.execSQL("CREATE TABLE clients (_id INTEGER PRIMARY KEY AUTOINCREMENT,client_nr TEXT UNIQUE NOT NULL,clientname TEXT COLLATE NOCASE,clientid INTEGER,comment TEXT,active INTEGER default 1,billingunit INTEGER default 60,priceperbillingunit FLOAT,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,phone TEXT,phone_stripped TEXT,email TEXT,mobile TEXT,address TEXT,contactname TEXT,contactid INTEGER,cansync INTEGER default 1,phoneproject_nr TEXT,phoneprojectactive INTEGER default 1,pricetable_id_nr TEXT,currency_lcid INTEGER default 0,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "clients");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "clients",
                            cols, cols, "clients"));
                    db.execSQL("DROP table 'temp_clients'");

                    columns = getColumnNames(db, "projects");
                    db.execSQL("ALTER table projects RENAME TO 'temp_projects'");
                    db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_nr TEXT UNIQUE NOT NULL,parent_project_nr TEXT NOT NULL,client_nr TEXT NOT NULL,projectname TEXT NOT NULL COLLATE NOCASE,projectnumber TEXT,comment TEXT,startdate INTEGER,enddate INTEGER,progress INTEGER default 0,state INTEGER default 0,template INTEGER default 0,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,getpricefrom INTEGER,timeaccount INTEGER default 1,billingunit INTEGER,priceperbillingunit FLOAT,flatrateprice FLOAT,accountpartialbillingunit INTEGER,accountmode INTEGER default 2,roundmode INTEGER,favorite INTEGER default 0,subprojectorder INTEGER default 0, teamproject INTEGER default 0,incharge_nr TEXT,cansync INTEGER default 1,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,addtimestampmode INTEGER default 4,progressmode INTEGER default 2,calldetection_phone TEXT,calldetection_phone_stripped TEXT,archived INTEGER,secondincharge_nr TEXT,pricetable_id_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "projects");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "projects",
                            cols, cols, "projects"));
                    db.execSQL("DROP table 'temp_projects'");

                    columns = getColumnNames(db, "users");
                    db.execSQL("ALTER table users RENAME TO 'temp_users'");
                    db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_nr TEXT UNIQUE NOT NULL,username TEXT,firstname TEXT ,lastname TEXT ,email TEXT,costcenter TEXT,billingunit INTEGER default 60,priceperbillingunit FLOAT,priceperbillingunitinternal FLOAT,persnr INTEGER, active INTEGER default 1,password TEXT,securitylevel INTEGER default 2,isadmin INTEGER default 0,mainworkgroup_nr TEXT,pricegroup_nr TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "users");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "users",
                            cols, cols, "users"));
                    db.execSQL("DROP table 'temp_users'");

                    // convert the guids to upper case
                    db.execSQL("update system set user_nr = UPPER(user_nr), system_nr = UPPER(system_nr), serverdatabase_nr = UPPER(serverdatabase_nr), clientdatabase_nr = UPPER(clientdatabase_nr), syncclient_nr = UPPER(syncclient_nr), licence_nr = UPPER(licence_nr)");
                    // UPPER changes only ASCII letters and leaves NULL as NULL, so a key such as
                    // ab12cd becomes AB12CD and missing keys stay missing. Text comparison with =
                    // is case-sensitive in SQLite by default, so the keys and the columns that
                    // refer to them are converted in the same step to keep their values equal.
                    db.execSQL("update users set user_nr = UPPER(user_nr)");
                    db.execSQL("update clients set client_nr = UPPER(client_nr), creator_nr = UPPER(creator_nr)");
                    db.execSQL("update projects set project_nr = UPPER(project_nr), parent_project_nr = UPPER(parent_project_nr), client_nr = UPPER(client_nr), incharge_nr = UPPER(incharge_nr), creator_nr = UPPER(creator_nr)");
                    db.execSQL("update times set project_nr = UPPER(project_nr), times_nr = UPPER(times_nr), user_nr = UPPER(user_nr), creator_nr = UPPER(creator_nr)");
                    db.execSQL("update textphrases set textphrase_nr = UPPER(textphrase_nr)");

                }

                // Moves from version 4 to 5: rebuilds times, then replaces NULL lastchangeby_nr
                // values with an empty string.
                if ((oldVersion <= 4) && newVersion >= 5) {
                    List<String> columns = getColumnNames(db, "times");
                    db.execSQL("ALTER table times RENAME TO 'temp_times'");
                    db.execSQL("CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT,times_nr TEXT UNIQUE NOT NULL,project_nr TEXT NOT NULL,user_nr TEXT NOT NULL,itemdate INTEGER,fromtime INTEGER,tilltime INTEGER,comment TEXT,state INTEGER,manualentry INTEGER,minutesneeded INTEGER,minutespause INTEGER,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_longitude_end FLOAT,GPS_latitude_end FLOAT,milagestart FLOAT,milagestop FLOAT,distance FLOAT,location TEXT,todo_nr TEXT,invoiceitem_nr TEXT,projectitem_nr TEXT,pausedsince INTEGER,activity_nr TEXT,pricegroup_nr TEXT,bookingarchive_nr TEXT,pausetime INTEGER,timezonebias INTEGER,timezonename TEXT,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,lastchangeby_nr TEXT)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "times");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "times",
                            cols, cols, "times"));
                    db.execSQL("DROP table 'temp_times'");

                    // Runs after the copy, so it covers rows whose old layout had no
                    // lastchangeby_nr column, which arrive as NULL, as well as rows where the
                    // column was NULL.
                    db.execSQL("update times set lastchangeby_nr = '' where lastchangeby_nr is null");

                }

                // Exchanges the values 0 and 1 in times.state through the temporary value -1,
                // because two direct updates would merge both groups: setting 0 to 1 and then 1 to
                // 0 would leave every such row at 0. Traced: a row at 0 becomes -1, a row at 1
                // becomes 0, and the -1 row then becomes 1.
                if ((oldVersion <= 5) && newVersion >= 6) {
                    // swap the time states 0 and 1
                    db.execSQL("update times set state = -1 where state = 0");
                    db.execSQL("update times set state = 0 where state = 1");
                    // Rows that already held -1 before this step are matched here as well and end
                    // up as 1.
                    db.execSQL("update times set state = 1 where state = -1");
                }

                // Moves from version 6 to 7 by rebuilding times with the current layout; as in
                // every rebuild, columns in temp_times that the new layout lacks are dropped along
                // with it.
                if ((oldVersion <= 6) && newVersion >= 7) {
                    List<String> columns = getColumnNames(db, "times");
                    db.execSQL("ALTER table times RENAME TO 'temp_times'");
                    db.execSQL("CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT,times_nr TEXT UNIQUE NOT NULL,project_nr TEXT NOT NULL,user_nr TEXT NOT NULL,itemdate INTEGER,fromtime INTEGER,tilltime INTEGER,comment TEXT,state INTEGER,manualentry INTEGER,minutesneeded INTEGER,minutespause INTEGER,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_longitude_end FLOAT,GPS_latitude_end FLOAT,milagestart FLOAT,milagestop FLOAT,distance FLOAT,location TEXT,todo_nr TEXT,invoiceitem_nr TEXT,projectitem_nr TEXT,pausedsince INTEGER,activity_nr TEXT,pricegroup_nr TEXT,bookingarchive_nr TEXT,pausetime INTEGER,timezonebias INTEGER,timezonename TEXT,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,lastchangeby_nr TEXT)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "times");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "times",
                            cols, cols, "times"));
                    db.execSQL("DROP table 'temp_times'");

                }

                if ((oldVersion <= 7) && newVersion >= 8) {
                    List<String> columns = getColumnNames(db, "times");
                    db.execSQL("ALTER table times RENAME TO 'temp_times'");
                    db.execSQL("CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT,times_nr TEXT UNIQUE NOT NULL,project_nr TEXT NOT NULL,user_nr TEXT NOT NULL,itemdate INTEGER,fromtime INTEGER,tilltime INTEGER,comment TEXT,state INTEGER,manualentry INTEGER,minutesneeded INTEGER,minutespause INTEGER,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_longitude_end FLOAT,GPS_latitude_end FLOAT,milagestart FLOAT,milagestop FLOAT,distance FLOAT,location TEXT,todo_nr TEXT,invoiceitem_nr TEXT,projectitem_nr TEXT,pausedsince INTEGER,activity_nr TEXT,pricegroup_nr TEXT,bookingarchive_nr TEXT,pausetime INTEGER,timezonebias INTEGER,timezonename TEXT,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,lastchangeby_nr TEXT)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "times");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "times",
                            cols, cols, "times"));
                    db.execSQL("DROP table 'temp_times'");

                    columns = getColumnNames(db, "users");
                    db.execSQL("ALTER table users RENAME TO 'temp_users'");
                    db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_nr TEXT UNIQUE NOT NULL,username TEXT,firstname TEXT ,lastname TEXT ,email TEXT,costcenter TEXT,billingunit INTEGER default 60,priceperbillingunit FLOAT,priceperbillingunitinternal FLOAT,persnr INTEGER, active INTEGER default 1,password TEXT,securitylevel INTEGER default 2,isadmin INTEGER default 0,mainworkgroup_nr TEXT,pricegroup_nr TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "users");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "users",
                            cols, cols, "users"));
                    db.execSQL("DROP table 'temp_users'");

                    // Neither statement uses IF NOT EXISTS, so an existing table of either name
                    // makes it throw, which ends the whole upgrade through the outer catch.
                    db.execSQL("CREATE TABLE todocategory (_id INTEGER PRIMARY KEY AUTOINCREMENT,todocategory_nr TEXT UNIQUE NOT NULL,categoryname TEXT NULL,comment TEXT NULL,color INTEGER default 0,active INTEGER default 1,storniert INTEGER,lastchange INTEGER)");
                    db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT,todo_nr TEXT UNIQUE NOT NULL,project_nr TEXT ,user_nr TEXT ,donedate INTEGER,readdate INTEGER,tobedonefrom INTEGER,tobedonetill INTEGER,subject TEXT,comment TEXT,taskstatecomment TEXT,todonumber INTEGER,progress INTEGER,taskstate INTEGER,priority INTEGER,color INTEGER,todotype INTEGER,textformat INTEGER,minutesestimated INTEGER,minutesneeded INTEGER,todocategory_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,storniertvon_nr TEXT )");

                    // create a dummy todo to be assigned to timestamps
                    try {
                        db.execSQL("insert into todo (todo_nr,project_nr, user_nr, subject) values(?,?,?,?)", new String[]{"11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", ""});
                    } catch (Exception e) {
                    }
                    db.execSQL("update todo set todocategory_nr = \"11111111-1111-1111-1111-111111111111\" where todo_nr = \"11111111-1111-1111-1111-111111111111\"");
                    db.execSQL("update times set todo_nr = \"11111111-1111-1111-1111-111111111111\" where todo_nr is null or todo_nr = ''");

                }

                // Moves from version 8 to 9 by adding the pdfreports table; no existing table is
                // touched.
                if ((oldVersion <= 8) && newVersion >= 9) {
                    db.execSQL("CREATE TABLE pdfreports (_id INTEGER PRIMARY KEY AUTOINCREMENT,pdfreport_nr TEXT UNIQUE NOT NULL,client_nr TEXT ,project_nr TEXT ,documentfolder_nr TEXT ,filename TEXT,creator_nr TEXT,date_created INTEGER,date_uploaded INTEGER)");
                }

                // Moves from version 9 to 10: rebuilds clients, then computes phone_stripped for
                // every client that has a phone number.
                if ((oldVersion <= 9) && newVersion >= 10) {
                    List<String> columns = getColumnNames(db, "clients");
                    db.execSQL("ALTER table clients RENAME TO 'temp_clients'");
                    db.execSQL("CREATE TABLE clients (_id INTEGER PRIMARY KEY AUTOINCREMENT,client_nr TEXT UNIQUE NOT NULL,clientname TEXT COLLATE NOCASE,clientid INTEGER,comment TEXT,active INTEGER default 1,billingunit INTEGER default 60,priceperbillingunit FLOAT,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,phone TEXT,phone_stripped TEXT,email TEXT,mobile TEXT,address TEXT,contactname TEXT,contactid INTEGER,cansync INTEGER default 1,phoneproject_nr TEXT,phoneprojectactive INTEGER default 1,pricetable_id_nr TEXT,currency_lcid INTEGER default 0,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "clients");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "clients",
                            cols, cols, "clients"));
                    db.execSQL("DROP table 'temp_clients'");

                    // fill in the telephone numbers without separators
                    Cursor crs = db.rawQuery("select client_nr,phone from clients where phone is not null", new String[]{});
                    // The query returns only rows with a phone, so clients without one keep a NULL
                    // phone_stripped.
                    if (crs != null) {
                        // On an empty result moveToFirst finds no row and isAfterLast is already
                        // true, so the loop body never runs.
                        crs.moveToFirst();
                        while (!crs.isAfterLast()) {
                            // stripSeparators keeps digits and dialable characters such as + and
                            // drops spaces, dashes and brackets, so "030 1234-56" is stored as
                            // "03012345 6" without the space, that is "030123456". The row is
                            // addressed by client_nr, which is UNIQUE, so each update touches
                            // exactly one row while the cursor stays open.
                            db.execSQL("UPDATE clients set phone_stripped = ? where client_nr = ?", new Object[]{PhoneNumberUtils.stripSeparators(crs.getString(1)), crs.getString(0)});
                            crs.moveToNext();
                        }
                        crs.close();
                    }
                }

                // Moves from version 10 to 11 by rebuilding projects with the current layout.
                if ((oldVersion <= 10) && newVersion >= 11) {
                    List<String> columns = getColumnNames(db, "projects");
                    db.execSQL("ALTER table projects RENAME TO 'temp_projects'");
                    db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_nr TEXT UNIQUE NOT NULL,parent_project_nr TEXT NOT NULL,client_nr TEXT NOT NULL,projectname TEXT NOT NULL COLLATE NOCASE,projectnumber TEXT,comment TEXT,startdate INTEGER,enddate INTEGER,progress INTEGER default 0,state INTEGER default 0,template INTEGER default 0,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,getpricefrom INTEGER,timeaccount INTEGER default 1,billingunit INTEGER,priceperbillingunit FLOAT,flatrateprice FLOAT,accountpartialbillingunit INTEGER,accountmode INTEGER default 2,roundmode INTEGER,favorite INTEGER default 0,subprojectorder INTEGER default 0, teamproject INTEGER default 0,incharge_nr TEXT,cansync INTEGER default 1,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,addtimestampmode INTEGER default 4,progressmode INTEGER default 2,calldetection_phone TEXT,calldetection_phone_stripped TEXT,archived INTEGER,secondincharge_nr TEXT,pricetable_id_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "projects");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "projects",
                            cols, cols, "projects"));
                    db.execSQL("DROP table 'temp_projects'");

                }

                // Moves from version 11 to 12 by rebuilding projects once more. Every rebuild uses
                // the current layout, so a table that already has it is copied across unchanged.
                if ((oldVersion <= 11) && newVersion >= 12) {
                    List<String> columns = getColumnNames(db, "projects");
                    db.execSQL("ALTER table projects RENAME TO 'temp_projects'");
                    db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_nr TEXT UNIQUE NOT NULL,parent_project_nr TEXT NOT NULL,client_nr TEXT NOT NULL,projectname TEXT NOT NULL COLLATE NOCASE,projectnumber TEXT,comment TEXT,startdate INTEGER,enddate INTEGER,progress INTEGER default 0,state INTEGER default 0,template INTEGER default 0,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,getpricefrom INTEGER,timeaccount INTEGER default 1,billingunit INTEGER,priceperbillingunit FLOAT,flatrateprice FLOAT,accountpartialbillingunit INTEGER,accountmode INTEGER default 2,roundmode INTEGER,favorite INTEGER default 0,subprojectorder INTEGER default 0, teamproject INTEGER default 0,incharge_nr TEXT,cansync INTEGER default 1,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,addtimestampmode INTEGER default 4,progressmode INTEGER default 2,calldetection_phone TEXT,calldetection_phone_stripped TEXT,archived INTEGER,secondincharge_nr TEXT,pricetable_id_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "projects");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "projects",
                            cols, cols, "projects"));
                    db.execSQL("DROP table 'temp_projects'");

                }

                // Moves from version 12 to 13 by adding the projectstates and taskstates tables,
                // which share one column layout.
                if ((oldVersion <= 12) && newVersion >= 13) {
                    db.execSQL("CREATE TABLE projectstates (_id INTEGER PRIMARY KEY AUTOINCREMENT,projectstate_nr TEXT UNIQUE NOT NULL,projectstate_id INTEGER,projectstatename TEXT,readonly INTEGER,active INTEGER,icon INTEGER,orderpos INTEGER,comment TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE taskstates (_id INTEGER PRIMARY KEY AUTOINCREMENT,taskstate_nr TEXT UNIQUE NOT NULL,taskstate_id INTEGER,taskstatename TEXT,readonly INTEGER,active INTEGER,icon INTEGER,orderpos INTEGER,comment TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                }

                // Moves from version 13 to 14 by rebuilding users and then system.
                if ((oldVersion <= 13) && newVersion >= 14) {
                    List<String> columns = getColumnNames(db, "users");
                    db.execSQL("ALTER table users RENAME TO 'temp_users'");
                    db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_nr TEXT UNIQUE NOT NULL,username TEXT,firstname TEXT ,lastname TEXT ,email TEXT,costcenter TEXT,billingunit INTEGER default 60,priceperbillingunit FLOAT,priceperbillingunitinternal FLOAT,persnr INTEGER, active INTEGER default 1,password TEXT,securitylevel INTEGER default 2,isadmin INTEGER default 0,mainworkgroup_nr TEXT,pricegroup_nr TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "users");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "users",
                            cols, cols, "users"));
                    db.execSQL("DROP table 'temp_users'");

                    // Columns new to system start at their declared defaults on every copied row:
                    // 0 for the Sync and Use flags, RESTAPILevel and TimeFormat, and -1 for
                    // AllowTimestampAdd and AllowTimestampEdit.
                    columns = getColumnNames(db, "system");
                    db.execSQL("ALTER table system RENAME TO 'temp_system'");
                    db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_nr TEXT, user_nr TEXT, lastsyncdate INTEGER, serverdatabase_nr TEXT, clientdatabase_nr TEXT, syncclient_nr TEXT, licence_nr TEXT,pricetable_id_nr TEXT,RESTAPILevel INTEGER default 0,Workgroupmode INTEGER default 0,SyncClients INTEGER default 0,SyncProjects INTEGER default 0,SyncTodos INTEGER default 0,SyncTimes INTEGER default 0,UseUserrights INTEGER default 0,UseDeleteCode INTEGER default 0,UseClients INTEGER default 0,UseSubProjects INTEGER default 0,UseTodos INTEGER default 0,UsePhotoUpload INTEGER default 0,PhotoUploadImageResolution INTEGER default 0,UseLocation INTEGER default 0,TimeFormat INTEGER default 0,AllowTimestampAdd INTEGER default -1,AllowTimestampEdit INTEGER default -1)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "system");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "system",
                            cols, cols, "system"));
                    db.execSQL("DROP table 'temp_system'");

                }

                if ((oldVersion <= 14) && newVersion >= 15) {
                    // additional tables
                    db.execSQL("CREATE TABLE projectitems (_id INTEGER PRIMARY KEY AUTOINCREMENT,projectitem_nr TEXT UNIQUE NOT NULL,project_nr TEXT,user_nr TEXT,catalogitem_nr TEXT,itemdate INTEGER,projectitemname TEXT,comment TEXT,location TEXT,accountable INTEGER,quantity FLOAT,price_accountable FLOAT,price_payable FLOAT,daterange_from INTEGER,daterange_till INTEGER,daterange_minutesneeded INTEGER,daterange_subprojects INTEGER,itemunit_nr TEXT,bookingarchive_nr TEXT,currency_lcid INTEGER,daterange_priceperhour FLOAT,vatpercentage FLOAT,itemtype INTEGER,projectitemstate INTEGER,itemcategory_nr TEXT,date_accounted INTEGER,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,LastChangeBy_Nr TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE itemunits (_id INTEGER PRIMARY KEY AUTOINCREMENT,itemunit_nr TEXT UNIQUE NOT NULL,itemunitname TEXT,shortcut TEXT,active INTEGER,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE itemcategory (_id INTEGER PRIMARY KEY AUTOINCREMENT,itemcategory_nr TEXT UNIQUE NOT NULL,itemcategoryname TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE catalogitems (_id INTEGER PRIMARY KEY AUTOINCREMENT,catalogitem_nr TEXT UNIQUE NOT NULL,itemname TEXT,itemnumber INTEGER,comment TEXT,vatpercentage FLOAT,itemcategory_nr TEXT,itemunit_nr INTEGER,accountable INTEGER,active INTEGER,price_payable FLOAT,price_accountable FLOAT,quantity FLOAT,currency_lcid INTEGER,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE userfields (_id INTEGER PRIMARY KEY AUTOINCREMENT,userfield_nr TEXT UNIQUE NOT NULL,tablename TEXT,fields TEXT,lastchange INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE activities (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_nr TEXT UNIQUE NOT NULL,shortcut TEXT,activityname TEXT,color INTEGER,active INTEGER,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE pricetables (_id INTEGER PRIMARY KEY AUTOINCREMENT,pricetable_nr TEXT UNIQUE NOT NULL,pricetable_id_nr TEXT,pricetablename TEXT,active INTEGER default 1,dayfactorsactive INTEGER default 1,currency_lcid INTEGER default -1,date_valid_from INTEGER,date_valid_to INTEGER,discountpercentage INTEGER default 0,workgroup_nr TEXT,comment TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE pricegroups (_id INTEGER PRIMARY KEY AUTOINCREMENT,pricegroup_nr TEXT UNIQUE NOT NULL,pricegroupname TEXT,active INTEGER default 1,pricegroupid INTEGER,workgroup_nr INTEGER,comment TEXT,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE pricetabledays (_id INTEGER PRIMARY KEY AUTOINCREMENT,pricetableday_nr TEXT UNIQUE NOT NULL,pricetable_nr TEXT,active INTEGER default 1,weekday_start INTEGER,weekday_end INTEGER,date_fromtime INTEGER,date_tilltime INTEGER,factor FLOAT default 1,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE pricegrouprates (_id INTEGER PRIMARY KEY AUTOINCREMENT,pricegrouprate_nr TEXT UNIQUE NOT NULL,pricetable_nr TEXT,pricegroup_nr TEXT,priceperunit FLOAT,billingunit INTEGER default 60,priceperday FLOAT,fulltimestampmode INTEGER default 0,fulltimestampthreshold INTEGER default 0,priceperdaythreshold FLOAT default 0,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");
                    db.execSQL("CREATE TABLE userprojects (_id INTEGER PRIMARY KEY AUTOINCREMENT,userproject_nr TEXT UNIQUE NOT NULL,project_nr TEXT,user_nr TEXT,pricegroup_nr TEXT,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,creator_nr TEXT,lastchange INTEGER,date_created INTEGER,storniert INTEGER)");

                    // changes in tables
                    List<String> columns = getColumnNames(db, "users");
                    // Each rebuild below repeats the sequence explained at the first projects
                    // step. Because no table declares a foreign key, the order of the rebuilds
                    // does not change the result.
                    db.execSQL("ALTER table users RENAME TO 'temp_users'");
                    db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_nr TEXT UNIQUE NOT NULL,username TEXT,firstname TEXT ,lastname TEXT ,email TEXT,costcenter TEXT,billingunit INTEGER default 60,priceperbillingunit FLOAT,priceperbillingunitinternal FLOAT,persnr INTEGER, active INTEGER default 1,password TEXT,securitylevel INTEGER default 2,isadmin INTEGER default 0,mainworkgroup_nr TEXT,pricegroup_nr TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "users");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "users",
                            cols, cols, "users"));
                    db.execSQL("DROP table 'temp_users'");

                    columns = getColumnNames(db, "system");
                    db.execSQL("ALTER table system RENAME TO 'temp_system'");
                    db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_nr TEXT, user_nr TEXT, lastsyncdate INTEGER, serverdatabase_nr TEXT, clientdatabase_nr TEXT, syncclient_nr TEXT, licence_nr TEXT,pricetable_id_nr TEXT,RESTAPILevel INTEGER default 0,Workgroupmode INTEGER default 0,SyncClients INTEGER default 0,SyncProjects INTEGER default 0,SyncTodos INTEGER default 0,SyncTimes INTEGER default 0,UseUserrights INTEGER default 0,UseDeleteCode INTEGER default 0,UseClients INTEGER default 0,UseSubProjects INTEGER default 0,UseTodos INTEGER default 0,UsePhotoUpload INTEGER default 0,PhotoUploadImageResolution INTEGER default 0,UseLocation INTEGER default 0,TimeFormat INTEGER default 0,AllowTimestampAdd INTEGER default -1,AllowTimestampEdit INTEGER default -1)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "system");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "system",
                            cols, cols, "system"));
                    db.execSQL("DROP table 'temp_system'");

                    columns = getColumnNames(db, "clients");
                    db.execSQL("ALTER table clients RENAME TO 'temp_clients'");
                    db.execSQL("CREATE TABLE clients (_id INTEGER PRIMARY KEY AUTOINCREMENT,client_nr TEXT UNIQUE NOT NULL,clientname TEXT COLLATE NOCASE,clientid INTEGER,comment TEXT,active INTEGER default 1,billingunit INTEGER default 60,priceperbillingunit FLOAT,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,phone TEXT,phone_stripped TEXT,email TEXT,mobile TEXT,address TEXT,contactname TEXT,contactid INTEGER,cansync INTEGER default 1,phoneproject_nr TEXT,phoneprojectactive INTEGER default 1,pricetable_id_nr TEXT,currency_lcid INTEGER default 0,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "clients");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "clients",
                            cols, cols, "clients"));
                    db.execSQL("DROP table 'temp_clients'");

                    columns = getColumnNames(db, "projects");
                    db.execSQL("ALTER table projects RENAME TO 'temp_projects'");
                    db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_nr TEXT UNIQUE NOT NULL,parent_project_nr TEXT NOT NULL,client_nr TEXT NOT NULL,projectname TEXT NOT NULL COLLATE NOCASE,projectnumber TEXT,comment TEXT,startdate INTEGER,enddate INTEGER,progress INTEGER default 0,state INTEGER default 0,template INTEGER default 0,minutesneeded INTEGER default 0,minutesestimated INTEGER default 0,getpricefrom INTEGER,timeaccount INTEGER default 1,billingunit INTEGER,priceperbillingunit FLOAT,flatrateprice FLOAT,accountpartialbillingunit INTEGER,accountmode INTEGER default 2,roundmode INTEGER,favorite INTEGER default 0,subprojectorder INTEGER default 0, teamproject INTEGER default 0,incharge_nr TEXT,cansync INTEGER default 1,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_radius FLOAT,addtimestampmode INTEGER default 4,progressmode INTEGER default 2,calldetection_phone TEXT,calldetection_phone_stripped TEXT,archived INTEGER,secondincharge_nr TEXT,pricetable_id_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,userdefined6 TEXT,userdefined7 TEXT,userdefined8 TEXT,userdefined9 TEXT,userdefined10 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "projects");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "projects",
                            cols, cols, "projects"));
                    db.execSQL("DROP table 'temp_projects'");

                    columns = getColumnNames(db, "times");
                    db.execSQL("ALTER table times RENAME TO 'temp_times'");
                    db.execSQL("CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT,times_nr TEXT UNIQUE NOT NULL,project_nr TEXT NOT NULL,user_nr TEXT NOT NULL,itemdate INTEGER,fromtime INTEGER,tilltime INTEGER,comment TEXT,state INTEGER,manualentry INTEGER,minutesneeded INTEGER,minutespause INTEGER,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_longitude_end FLOAT,GPS_latitude_end FLOAT,milagestart FLOAT,milagestop FLOAT,distance FLOAT,location TEXT,todo_nr TEXT,invoiceitem_nr TEXT,projectitem_nr TEXT,pausedsince INTEGER,activity_nr TEXT,pricegroup_nr TEXT,bookingarchive_nr TEXT,pausetime INTEGER,timezonebias INTEGER,timezonename TEXT,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,lastchangeby_nr TEXT)");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "times");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "times",
                            cols, cols, "times"));
                    db.execSQL("DROP table 'temp_times'");

                    columns = getColumnNames(db, "todo");
                    db.execSQL("ALTER table todo RENAME TO 'temp_todo'");
                    db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT,todo_nr TEXT UNIQUE NOT NULL,project_nr TEXT ,user_nr TEXT ,donedate INTEGER,readdate INTEGER,tobedonefrom INTEGER,tobedonetill INTEGER,subject TEXT,comment TEXT,taskstatecomment TEXT,todonumber INTEGER,progress INTEGER,taskstate INTEGER,priority INTEGER,color INTEGER,todotype INTEGER,textformat INTEGER,minutesestimated INTEGER,minutesneeded INTEGER,todocategory_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,storniertvon_nr TEXT )");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "todo");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "todo",
                            cols, cols, "todo"));
                    db.execSQL("DROP table 'temp_todo'");
                }

                if ((oldVersion <= 15) && newVersion >= 16) {
                    // changes in tables
                    List<String> columns = getColumnNames(db, "times");
                    db.execSQL("ALTER table times RENAME TO 'temp_times'");
                    db.execSQL("CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT,times_nr TEXT UNIQUE NOT NULL,project_nr TEXT NOT NULL,user_nr TEXT NOT NULL,itemdate INTEGER,fromtime INTEGER,tilltime INTEGER,comment TEXT,state INTEGER,manualentry INTEGER,minutesneeded INTEGER,minutespause INTEGER,GPS_longitude FLOAT,GPS_latitude FLOAT,GPS_longitude_end FLOAT,GPS_latitude_end FLOAT,milagestart FLOAT,milagestop FLOAT,distance FLOAT,location TEXT,todo_nr TEXT,invoiceitem_nr TEXT,projectitem_nr TEXT,pausedsince INTEGER,activity_nr TEXT,pricegroup_nr TEXT,bookingarchive_nr TEXT,pausetime INTEGER,timezonebias INTEGER,timezonename TEXT,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,lastchangeby_nr TEXT)");

                    // get a list of similar columns of old and new table
                    List<String> columnNames = getColumnNames(db, "times");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    String cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "times",
                            cols, cols, "times"));
                    db.execSQL("DROP table 'temp_times'");

                    columns = getColumnNames(db, "todo");
                    db.execSQL("ALTER table todo RENAME TO 'temp_todo'");
                    db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT,todo_nr TEXT UNIQUE NOT NULL,project_nr TEXT ,user_nr TEXT ,donedate INTEGER,readdate INTEGER,tobedonefrom INTEGER,tobedonetill INTEGER,subject TEXT,comment TEXT,taskstatecomment TEXT,todonumber INTEGER,progress INTEGER,taskstate INTEGER,priority INTEGER,color INTEGER,todotype INTEGER,textformat INTEGER,minutesestimated INTEGER,minutesneeded INTEGER,todocategory_nr TEXT,userdefined1 TEXT,userdefined2 TEXT,userdefined3 TEXT,userdefined4 TEXT,userdefined5 TEXT,date_created INTEGER,creator_nr TEXT,storniert INTEGER,lastchange INTEGER,storniertvon_nr TEXT )");

                    // get a list of similar columns of old and new table
                    columnNames = getColumnNames(db, "todo");
                    columnNames.retainAll(columns);

                    // join them for the insert
                    cols = join(columnNames, ",");
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "todo",
                            cols, cols, "todo"));
                    db.execSQL("DROP table 'temp_todo'");
                }

                // Reached only when every branch ran without an uncaught exception; the insert
                // failure caught inside the version 8 step does not prevent it.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // The exception is not rethrown. The transaction ends unsuccessful, which rolls
                // the whole upgrade back, so the version is not raised and the upgrade runs again
                // at the next start. Steps after the failing one are not run.
                String err = e.getMessage();
            } finally {
                // endTransaction commits if setTransactionSuccessful was called and rolls back
                // otherwise; being in finally, it closes the transaction on both paths.
                db.endTransaction();
            }
        }
    }


    // database constructor
    public DatabaseAccess(Context context) {
        // The context is stored before the helper is built because OpenDatabase needs it later to
        // reopen the same file.
        this.context = context;
        // This first getWritableDatabase creates or upgrades the file, so the constructor can
        // block for the length of an upgrade, and a failure to open the file is thrown out of the
        // constructor.
        database = new SchemaHelper(this.context).getWritableDatabase();

        // precompile some SQL statements
        clientStatement = database.compileStatement("insert into clients (client_nr,clientname,active,clientid) values (?,?,?,?)");
        // The three statements are compiled against the connection opened in this constructor.
        // OpenDatabase keeps this connection while it is open and does not compile them again.
        projectStatement = database.compileStatement("insert into projects (project_nr,client_nr,parent_project_nr,projectname,state) values (?,?,?,?,?)");
        timeStatement = database.compileStatement("insert into times (times_nr,project_nr,itemdate,fromtime,tilltime) values (?,?,?,?,?)");
    }

    // open connection to database
    public SQLiteDatabase OpenDatabase() {
        // A new helper is built only when there is no connection or the old one was closed; an
        // open connection is returned as it is, so all callers share it.
        if (database == null || !database.isOpen()) {
            database = new SchemaHelper(this.context).getWritableDatabase();
        }
        // Runs on every call, whether the connection was reused or reopened, so each OpenDatabase
        // call makes the nine category checks before returning.
        XTUpdateTodocategories(database, context);
        return database;
    }

    public static void XTUpdateTodocategories(SQLiteDatabase sqdb, Context ctx) {
        insertTodoCategory(sqdb, "11111111-1111-1111-1111-111111111111", ctx.getString(R.string.txtTodoCategoryNone), "0");
        // The color "52ccff" is parsed as 0x52CCFF, that is 82 * 65536 + 204 * 256 + 255 =
        // 5426431. With no alpha digits, the top byte of the stored int is 0.
        insertTodoCategory(sqdb, "52084A3F-EB70-4F76-B80C-F6EA584A15C3", ctx.getString(R.string.txtTodoCategoryInbox), "52ccff");
        insertTodoCategory(sqdb, "CF8787E0-1A06-4859-B730-87C26A9B938F", ctx.getString(R.string.txtTodoCategoryIdea), "da9e76");
        insertTodoCategory(sqdb, "BA9FC322-C4CE-4337-8240-69F247206B2B", ctx.getString(R.string.txtTodoCategoryOffice), "5aF9ff");
        insertTodoCategory(sqdb, "7EF19DF3-2934-4CA5-96CC-205EE8BE5130", ctx.getString(R.string.txtTodoCategoryHome), "7eD287");
        insertTodoCategory(sqdb, "C71AC341-148E-44C2-ADDD-393CCFA12FA7", ctx.getString(R.string.txtTodoCategoryOnTheGo), "d27C96");
        insertTodoCategory(sqdb, "0B1E6014-0F1D-4864-BFEA-C178DA2987BA", ctx.getString(R.string.txtTodoCategoryMaybeSomeTime), "5998f4");
        insertTodoCategory(sqdb, "3D1BE912-F794-45EF-87AB-1C5449B7400C", ctx.getString(R.string.txtTodoCategoryWaitingFor), "e5686f");
        insertTodoCategory(sqdb, "6828AA00-FE61-4913-9929-866DCF702FCB", ctx.getString(R.string.txtTodoCategoryPhone), "F95aff");
    }

    // inserts the category unless a category with that number already exists
    private static void insertTodoCategory(SQLiteDatabase db, String todocategory_nr, String categoryname, String hexcolor) {
        // Each category is handled in its own try, so a failure for one does not stop
        // XTUpdateTodocategories from trying the rest.
        try {
            // The count query is built with String.format from the id argument, and the check runs
            // through SqlHelper.OpenSqlCheck rather than through db; the insert happens only when
            // that check returns false.
            if (!SqlHelper.OpenSqlCheck(String.format("select count() from todocategory where todocategory_nr = '%s' ", todocategory_nr))) {
                // parseInt with radix 16 accepts either letter case, so "5aF9ff" and "5AF9FF" give
                // the same value. active is always 1, and lastchange takes the value of
                // XTFuncs.XTUTCNowInMillis() at the moment of the insert.
                db.execSQL("insert into todocategory (todocategory_nr,active,categoryname,color,lastchange) values(?,1,?,?,?)", new Object[]{todocategory_nr, categoryname, Integer.parseInt(hexcolor, 16), XTFuncs.XTUTCNowInMillis()});
            }
        } catch (Exception e) {
            String err = e.getMessage();
        }
    }

    // Returns the field without checking isOpen or reopening, so after the connection has been
    // closed this hands out the closed object; OpenDatabase is the call that reopens.
    public SQLiteDatabase getDb() {
        return database;
    }

    public static void deleteAll(SQLiteDatabase db) {
        // delete all data from the tables
        db.delete("times", null, null);
        // delete with a null where clause removes all rows but keeps the table. Because of
        // AUTOINCREMENT it does not reset the _id counter, so new rows get ids above the deleted
        // ones.
        db.delete("todo", null, null);
        db.delete("projects", null, null);
        db.delete("clients", null, null);
        db.delete("textphrases", null, null);
        db.delete("syncruns", null, null);
        db.delete("usergroups", null, null);
        db.delete("usergrouprights", null, null);
        db.delete("userusergroups", null, null);
        db.delete("pdfreports", null, null);
        db.delete("projectstates", null, null);
        db.delete("taskstates", null, null);
        db.delete("activities", null, null);
        db.delete("userfields", null, null);
        db.delete("pricetables", null, null);
        db.delete("pricegroups", null, null);
        db.delete("pricetabledays", null, null);
        db.delete("pricegrouprates", null, null);

        // users is not emptied above, so the fixed-id user normally still exists and this insert
        // fails on the UNIQUE user_nr; the empty catch lets the method go on to the other rows.
        try {
            // create an inactive dummy user
            db.execSQL("insert into users (user_nr,active) values(?,?)", new String[]{"11111111-1111-1111-1111-111111111111", "0"});
        } catch (Exception e) {
        }

        // Each dummy row has its own try, so a failure for one does not keep the later ones from
        // being inserted. The client is inserted before the project that names it as client_nr,
        // although without foreign keys that order is not enforced.
        try {
            // create dummy client
            db.execSQL("insert into clients (clientid,clientname,client_nr,active) values(?,?,?,?)", new String[]{"0", "", "11111111-1111-1111-1111-111111111111", "1"});
        } catch (Exception e) {
        }

        try {
            // create a dummy project
            db.execSQL("insert into projects (projectname,client_nr,project_nr,parent_project_nr,state) values(?,?,?,?,?)", new String[]{"", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "0"});
        } catch (Exception e) {
        }

        try {
            // create a dummy todo to be assigned to timestamps
            db.execSQL("insert into todo (todo_nr,project_nr, user_nr, subject, todocategory_nr) values(?,?,?,?,?)", new String[]{"11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "11111111-1111-1111-1111-111111111111", "", "11111111-1111-1111-1111-111111111111"});
        } catch (Exception e) {
        }
        db.execSQL("update times set todo_nr = \"11111111-1111-1111-1111-111111111111\" where todo_nr is null");

        // create dummy activity
        try {
            // Among the dummy rows, only the activity belongs to a version 15 table; it has to be
            // inserted again because activities was emptied above.
            db.execSQL("insert into activities (activity_nr,activityname,active) values(?,?,?)", new String[]{"11111111-1111-1111-1111-111111111111", "", "1"});
        } catch (Exception e) {
        }

    }

    // returns the column names of the table, or null if it cannot be read
    static List<String> getColumnNames(SQLiteDatabase sqdb, String table) {
        // Starts as null, so the method returns null when the query throws or no cursor comes
        // back.
        List<String> columns = null;
        Cursor ff = null;
        try {
            // limit 1 keeps the query cheap, and the column names come from the cursor's metadata,
            // so they are returned even for a table with no rows. The table name is concatenated
            // into the SQL and must be a plain table name; every caller in this class passes a
            // literal.
            ff = sqdb.rawQuery("select * from " + table + " limit 1", null);
            if (ff != null) {
                // Arrays.asList gives a fixed-size list whose retainAll throws
                // UnsupportedOperationException as soon as it has to remove an item, so the names
                // are copied into an ArrayList that the upgrade steps can trim.
                columns = new ArrayList<>(Arrays.asList(ff.getColumnNames()));
            }
        } catch (Exception ex) {
            // The message is read and dropped; the cursor is still closed in finally and the
            // method returns null.
            String err = ex.getMessage();
        } finally {
            if (ff != null) {
                // The cursor is closed only after the names have been copied out, so the returned
                // list does not depend on it.
                ff.close();
            }
        }
        return columns;
    }

    // Joins the items with the delimiter between neighbours and none at either end: ["_id",
    // "project_nr", "projectname"] with "," gives "_id,project_nr,projectname". One item gives
    // that item alone, an empty list gives an empty string, and a null list throws
    // NullPointerException at size().
    public static String join(List<String> strings, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        int size = strings.size();
        for (int i = 0; i < size; i++) {
            // Adding the delimiter before every item except the first means no trailing delimiter
            // has to be trimmed afterwards.
            if (i != 0) {
                buffer.append(delimiter);
            }
            buffer.append(strings.get(i));
        }
        return buffer.toString();
    }
}
