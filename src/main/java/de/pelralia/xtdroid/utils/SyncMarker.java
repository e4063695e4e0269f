package de.pelralia.xtdroid.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Both times start at 0 ms. startTime is in UTC, endTime in the default zone.
 */
public class SyncMarker {
    public String name = "";
    public String description = "";
    public String code = "";
    public Calendar startTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar endTime = new GregorianCalendar();

    public  SyncMarker(){
        startTime.setTimeInMillis(0);
        endTime.setTimeInMillis(0);
    }

}
