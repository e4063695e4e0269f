package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.database.Cursor;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.Database;
import de.pelralia.xtdroid.utils.ClientInfo;
import de.pelralia.xtdroid.utils.GuidUtils;
import de.pelralia.xtdroid.utils.PdfReportInfo;
import de.pelralia.xtdroid.utils.ProjectInfo;
import de.pelralia.xtdroid.utils.SyncEntry;
import de.pelralia.xtdroid.utils.SystemSettings;
import de.pelralia.xtdroid.utils.TimeInfo;
import de.pelralia.xtdroid.utils.TodoInfo;
import de.pelralia.xtdroid.utils.XTFuncs;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Activity that gathers, per table, the local record numbers and change times that synchronization
 * works on. The sync* flags select which groups are read.
 */
public class FormSynchronize extends Activity {

    /**
     * Starts at the current time, so the lastchange filter is active from the first call; only a
     * value at or before the epoch switches it off and every row is collected.
     */
    private static Calendar lastSync = new GregorianCalendar();

    SystemSettings systemSettings = new SystemSettings();

    private HashMap<String,SyncEntry> masterDataChanges = null;
    private HashMap<String,ClientInfo> clientChanges = null;
    private HashMap<String,ProjectInfo> projectChanges = null;
    private HashMap<String,TodoInfo> todoChanges = null;
    private HashMap<String,TimeInfo> timeChanges = null;

    private HashMap<String,PdfReportInfo> pdfReportChanges = null;
    int changedClients = 0, changedProjects = 0, changedTodos = 0, changedTimes = 0, changedPdfReports = 0, totalChanges = 0;


    boolean syncClients = true;
    boolean syncProjects = true;
    boolean syncTodos = true;
    boolean syncTimes = true;
    boolean syncMasterData = true;
    boolean syncPdfReports = true;
    boolean syncPriceData = false;


    /**
     * Rebuilds every change map and count from the local database on each call. A disabled group
     * still gets a new empty map and a count of 0, so nothing from an earlier call remains.
     */
    public void calcChangesClient() {

        // only records changed since the last sync (or never stamped)
        String filter = "";
        if (lastSync.getTimeInMillis() > 0) {
            StringBuilder sb = new StringBuilder(" where ((lastchange >= ")
                    .append(String.valueOf(XTFuncs.XTDateTimeLocalToUTC(lastSync).getTimeInMillis())).append(") or (lastchange is null)) ");
            filter = sb.toString();
        }

        // Master data ignores the lastSync filter: every row of each enabled table is collected on
        // each call, except the row keyed by the all-ones GUID.
        masterDataChanges = new HashMap<>();
        if (syncMasterData) {
            StringBuilder sbr = new StringBuilder(" where ");
            sbr.append(String.format("todocategory_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            sbr.append(" order by lastchange desc");
            Cursor cursor = Database.db.rawQuery("select todocategory_nr,lastchange from todocategory " + sbr.toString(), new String[0]);
            // The cursor is closed only inside this null check. An empty result skips the loop but
            // still closes the cursor.
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        SyncEntry o = new SyncEntry();
                        o.keyColumn = "todocategory_nr";
                        o.tableName = "todocategory";
                        o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        // All master data tables share this one map keyed by compressed GUID, so a
                        // row from a later table replaces an entry with the same key from an
                        // earlier one. The order by has no effect on the map, as a HashMap keeps
                        // no order.
                        masterDataChanges.put(o.guid, o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            sbr = new StringBuilder(" where ");
            sbr.append(String.format("projectstate_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            sbr.append(" order by lastchange desc");
            cursor = Database.db.rawQuery("select projectstate_nr,lastchange from projectstates " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        SyncEntry o = new SyncEntry();
                        o.keyColumn = "projectstate_nr";
                        o.tableName = "projectstates";
                        o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        masterDataChanges.put(o.guid, o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            sbr = new StringBuilder(" where ");
            sbr.append(String.format("taskstate_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            sbr.append(" order by lastchange desc");
            cursor = Database.db.rawQuery("select taskstate_nr,lastchange from taskstates " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        SyncEntry o = new SyncEntry();
                        o.keyColumn = "taskstate_nr";
                        o.tableName = "taskstates";
                        o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        masterDataChanges.put(o.guid, o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            // The price tables are read only when syncPriceData is set; it is false unless changed
            // elsewhere.
            if (syncPriceData) {
                sbr = new StringBuilder(" where ");
                sbr.append(String.format("pricegroup_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select pricegroup_nr,lastchange from pricegroups " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "pricegroup_nr";
                            o.tableName = "pricegroups";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("pricegrouprate_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select pricegrouprate_nr,lastchange from pricegrouprates " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "pricegrouprate_nr";
                            o.tableName = "pricegrouprates";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("pricetable_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select pricetable_nr,lastchange from pricetables " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "pricetable_nr";
                            o.tableName = "pricetables";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("activity_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select activity_nr,lastchange from activities " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "activity_nr";
                            o.tableName = "activities";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("userfield_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select userfield_nr,lastchange from userfields " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "userfield_nr";
                            o.tableName = "userfields";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }

            // User, group and right tables depend on systemSettings.syncUsers, not on
            // syncMasterData alone, and are skipped whenever master data is off.
            if (systemSettings.syncUsers) {
                sbr = new StringBuilder(" where ");
                sbr.append(String.format("user_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select user_nr,lastchange from users " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "user_nr";
                            o.tableName = "users";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("usergroup_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select usergroup_nr,lastchange from usergroups " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "usergroup_nr";
                            o.tableName = "usergroups";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("usergroupright_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select usergroupright_nr,lastchange from usergrouprights " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "usergroupright_nr";
                            o.tableName = "usergrouprights";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                sbr = new StringBuilder(" where ");
                sbr.append(String.format("userusergroup_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
                sbr.append(" order by lastchange desc");
                cursor = Database.db.rawQuery("select userusergroup_nr,lastchange from userusergroups " + sbr.toString(), new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            SyncEntry o = new SyncEntry();
                            o.keyColumn = "userusergroup_nr";
                            o.tableName = "userusergroups";
                            o.guid = GuidUtils.CompressGUID(cursor.getString(0));
                            o.lastChange.setTimeInMillis(cursor.getLong(1));
                            masterDataChanges.put(o.guid, o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        }

        masterDataChanges.size();

        clientChanges = new HashMap<>();
        if (syncClients) {
            // filter is either empty or begins with " where ", so the next condition must be
            // joined with " where " in the first case and " and " in the second. Skipping this
            // yields invalid SQL.
            StringBuilder sbr = new StringBuilder(filter);
            if (filter.equals(""))
                sbr.append(" where ");
            else
                sbr.append(" and ");
            sbr.append(String.format("client_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            Cursor cursor = Database.db.rawQuery("select client_nr,lastchange from clients " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        ClientInfo o = new ClientInfo();
                        o.clientNr = cursor.getString(0);
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        // The key is the compressed GUID, while the ClientInfo keeps the number as
                        // read from the table.
                        clientChanges.put(GuidUtils.CompressGUID(o.clientNr), o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        changedClients = clientChanges.size();

        projectChanges = new HashMap<>();
        if (syncProjects) {
            StringBuilder sbr = new StringBuilder(filter);
            if (filter.equals(""))
                sbr.append(" where ");
            else
                sbr.append(" and ");
            sbr.append(String.format("project_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            Cursor cursor = Database.db.rawQuery("select project_nr,lastchange from projects " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        ProjectInfo o = new ProjectInfo();
                        o.projectNr = cursor.getString(0);
                        o.lastChange.setTimeInMillis(cursor.getLong(1));
                        projectChanges.put(GuidUtils.CompressGUID(o.projectNr), o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        changedProjects = projectChanges.size();

        todoChanges = new HashMap<>();
        if (syncTodos) {
            StringBuilder sbr = new StringBuilder(filter);
            if (filter.equals(""))
                sbr.append(" where ");
            else
                sbr.append(" and ");
            sbr.append(String.format("todo_nr <> \"%s\"", new Object[]{"11111111-1111-1111-1111-111111111111"}));
            Cursor cursor = Database.db.rawQuery("select todo_nr,project_nr,lastchange from todo " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        TodoInfo o = new TodoInfo();
                        o.todoNr = cursor.getString(0);
                        o.projectNr = cursor.getString(1);
                        // A null lastchange is stored as 0. Such rows pass the filter through its
                        // "lastchange is null" branch.
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("lastchange"))) {
                            o.lastChange.setTimeInMillis(cursor.getLong(2));
                        } else {
                            o.lastChange.setTimeInMillis(0);
                        }
                        todoChanges.put(GuidUtils.CompressGUID(o.todoNr), o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        changedTodos = todoChanges.size();

        // Time entries keep their project number, so each one can be matched to its project.
        timeChanges = new HashMap<>();
        if (syncTimes) {
            StringBuilder sbr = new StringBuilder(filter);
            // The times query has no all-ones GUID exclusion; it filters only on tilltime.
            if (filter.equals(""))
                sbr.append(" where ");
            else
                sbr.append(" and ");
            // only finished time entries
            sbr.append("tilltime is not null");
            Cursor cursor = Database.db.rawQuery("select times_nr,project_nr,lastchange from times " + sbr.toString(), new String[0]);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        TimeInfo o = new TimeInfo();
                        o.timesNr = cursor.getString(0);
                        o.projectNr = cursor.getString(1);
                        o.lastChange.setTimeInMillis(cursor.getLong(2));
                        timeChanges.put(GuidUtils.CompressGUID(o.timesNr), o);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        changedTimes = timeChanges.size();

        // PDF-Berichte
        pdfReportChanges = new HashMap<>();
        if (syncPdfReports) {
            // PDF reports are read only when photo upload or signatures are enabled. Otherwise the
            // map stays empty and changedPdfReports is 0.
            if (MyApplication.photoUploadAllowed || MyApplication.signatureEnabled) {
                // No lastSync filter here: every report is returned on every call, ordered by
                // date_created.
                String sql = "select pdfreport_nr,date_created from pdfreports ";

                sql = sql + " order by date_created desc";
                Cursor cursor = Database.db.rawQuery(sql, new String[0]);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            PdfReportInfo o = new PdfReportInfo();
                            o.pdfReportNr = GuidUtils.CompressGUID(cursor.getString(0));
                            o.dateCreated.setTimeInMillis(cursor.getLong(1));
                            pdfReportChanges.put(GuidUtils.CompressGUID(o.pdfReportNr), o);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        }
        changedPdfReports = pdfReportChanges.size();

        totalChanges = changedClients + changedProjects + changedTodos + changedTimes + changedPdfReports;
    }

}
