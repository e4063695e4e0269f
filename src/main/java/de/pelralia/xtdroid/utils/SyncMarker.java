package de.pelralia.xtdroid.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Both times start at 0 ms. lastChange is in UTC, cancelled in the default zone.
 */
public class SyncMarker {
    public String keyField = "";
    public String tableName = "";
    public String guid = "";
    public Calendar lastChange = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar cancelled = new GregorianCalendar();

    public  SyncMarker(){
        lastChange.setTimeInMillis(0);
        cancelled.setTimeInMillis(0);
    }

}
