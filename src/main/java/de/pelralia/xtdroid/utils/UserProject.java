/*
 * Holds one user-project record and converts it between a server JSON object and string form
 * parameters. The constructor sets defaults, and readFromJSON overwrites every field from an
 * object. WriteToHttpParamsCV builds a ContentValues in which every value is a string: key fields
 * pass through RestClient.BuildGUIDForHttp and Calendars through
 * RestClient.XTJavaDateTimeToDelphi. lastChange starts in UTC, and the other Calendars in the
 * default zone.
 */
package de.pelralia.xtdroid.utils;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class UserProject {

    public String userProjectNr="";
    public String userNr="";
    public String projectNr="";
    public String priceGroupNr="";
    public int minutesNeeded=0;
    public int minutesEstimated=0;
    public int shortcut=0;
    public int progress=0;
    public int favouriteCounter=0;
    public int menuItem=0;
    public int subMenu=0;
    public Calendar lastStarted= new GregorianCalendar();
    public Calendar timeActivated= new GregorianCalendar();
    public String creatorNr="";
    public Calendar dateCreated= new GregorianCalendar();
    public Calendar lastChange= new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    public Calendar canceled= new GregorianCalendar();

    //
    // einen Datensatz in einem ContentValues anlegen und zurückgeben
    //
    public ContentValues WriteToHttpParamsCV(){
        // All puts share one try, so if a conversion throws, the entries put so far stay and the
        // partial set is returned.
        ContentValues cv= new ContentValues();

        try {
            cv.put("userproject_nr", RestClient.BuildGUIDForHttp(userProjectNr));
            cv.put("user_nr", RestClient.BuildGUIDForHttp(userNr));
            cv.put("project_nr", RestClient.BuildGUIDForHttp(projectNr));
            cv.put("pricegroup_nr", RestClient.BuildGUIDForHttp(priceGroupNr));
            // Integer fields go out as decimal text, e.g. minutesNeeded 90 becomes "90".
            cv.put("minutesneeded", String.valueOf(minutesNeeded));
            cv.put("minutesestimated", String.valueOf(minutesEstimated));
            cv.put("shortcut", String.valueOf(shortcut));
            cv.put("progress", String.valueOf(progress));
            cv.put("favouritecounter", String.valueOf(favouriteCounter));
            cv.put("menuitem", String.valueOf(menuItem));
            cv.put("submenu", String.valueOf(subMenu));
            // Dates are sent as the String.valueOf text of whatever the Delphi converter returns.
            cv.put("laststarted", String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.lastStarted)));
            cv.put("timeactivated", String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.timeActivated)));
            cv.put("lastchange",  String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.lastChange)));
            cv.put("canceled", String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.canceled)));
            cv.put("datecreated", String.valueOf(RestClient.XTJavaDateTimeToDelphi(this.dateCreated)));
            cv.put("creator_nr", RestClient.BuildGUIDForHttp(creatorNr));
        }
        catch (Exception e){
            String error=e.getMessage();
        }

        return cv;
    }

    //
    // konstruktor mit default werten
    //
    public UserProject(){
        minutesNeeded=0;
        // Of the int fields, only menuItem starts away from 0, at 1.
        menuItem=1;
        this.lastStarted.setTimeInMillis(0);
        this.timeActivated.setTimeInMillis(0);
        // New records get this fixed price group and the XTFuncs.emptyGuid creator until
        // readFromJSON or the caller replaces them.
        priceGroupNr="11111111-1111-1111-1111-111111111111";
        creatorNr= XTFuncs.emptyGuid;
        // dateCreated is stamped with the construction time, while the other dates start at epoch
        // 0.
        dateCreated.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        this.lastChange.setTimeInMillis(0);
        this.canceled.setTimeInMillis(0);
    }

    //
    // fülle diesen Userproject-Datensatz mit Daten aus dem JSON-Objekt
    // Rückgabewert: true, wenn erfolgreich
    //
    public boolean readFromJSON(JSONObject obj){
        // optInt yields 0 for missing or non-numeric keys, so absent counters become 0 and
        // menuItem loses its default of 1.
        boolean success=true;

        try {
            userProjectNr=RestClient.GetGUIDFromJSON(obj,"userproject_nr");
            userNr=RestClient.GetGUIDFromJSON(obj,"user_nr");
            projectNr=RestClient.GetGUIDFromJSON(obj,"project_nr");
            priceGroupNr=RestClient.GetGUIDFromJSON(obj,"pricegroup_nr");
            minutesNeeded=obj.optInt("minutesneeded");
            minutesEstimated=obj.optInt("minutesestimated");
            shortcut=obj.optInt("shortcut");
            progress=obj.optInt("progress");
            favouriteCounter=obj.optInt("favouritecounter");
            menuItem=obj.optInt("menuitem");
            subMenu=obj.optInt("submenu");
            // The date fields are replaced by the Calendars the RestClient converters return; only
            // lastChange uses the UTC variant.
            lastStarted=RestClient.XTDelphiDateTimeToJava(obj.optDouble("laststarted"));
            timeActivated=RestClient.XTDelphiDateTimeToJava(obj.optDouble("timeactivated"));
            lastChange=RestClient.XTDelphiDateTimeToJavaUTC(obj.optDouble("lastchange"));
            canceled=RestClient.XTDelphiDateTimeToJava(obj.optDouble("canceled"));
            dateCreated=RestClient.XTDelphiDateTimeToJava(obj.optDouble("datecreated"));
            creatorNr =RestClient.GetGUIDFromJSON(obj,"creator_nr");
        }
        catch (Exception e){
            String error=e.getMessage();
            // An exception stops filling at that field, so earlier fields keep their new values
            // and later ones keep their old values.
            success=false;
        }

        return success;
    }
}
