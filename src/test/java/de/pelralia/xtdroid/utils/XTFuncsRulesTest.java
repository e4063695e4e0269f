package de.pelralia.xtdroid.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.pelralia.xtdroid.database.SqlHelper;

/** The rules that time entries and reports rest on: money per billing unit, typed times, midnight. */
@RunWith(RobolectricTestRunner.class)
public class XTFuncsRulesTest {

    static String closedEntry(String projectNr, Calendar from, Calendar till, long pause) {
        String timesNr = XTFuncs.GUIDString();
        long minutes = XTFuncs.XTCalcMinutesNeeded((Calendar) from.clone(), (Calendar) till.clone(), pause);
        SqlHelper.database.execSQL("insert into times (times_nr, project_nr, user_nr, todo_nr, itemdate, fromtime, tilltime, minutesneeded, minutespause)"
                + " values (?, ?, '', ?, ?, ?, ?, ?, ?)", new Object[] {timesNr, projectNr, XTFuncs.emptyGuid,
                XTFuncs.XTDateClearTime(from).getTimeInMillis(), from.getTimeInMillis(), till.getTimeInMillis(), minutes, pause});
        SqlHelper.database.execSQL("update projects set minutesneeded = minutesneeded + ? where project_nr = ?", new Object[] {minutes, projectNr});
        return timesNr;
    }

    static String minutesOfDays(String projectNr) {
        return SqlHelper.OpenSqlGetFieldValue("select group_concat(minutesneeded || '/' || minutespause, ' ') from"
                + " (select minutesneeded, minutespause from times where project_nr = ? order by fromtime)", new String[] {projectNr}, "");
    }

    @Test
    public void moneyIsThePricePerBillingUnitRoundedToFiveCents() {
        assertEquals(240.0, XTFuncs.XTMinutesToMoney(45, 80, 15), 0);
        assertEquals(0.10, XTFuncs.XTMinutesToMoney(7, 1.0, 60), 1e-9); // 0.1167
        assertEquals(0.15, XTFuncs.XTMinutesToMoney(8, 1.0, 60), 1e-9); // 0.1333
        assertEquals(5.0, XTFuncs.XTMinutesToMoney(30, 10, 0), 0); // no unit: per hour
    }

    @Test
    public void typedTimesAreCompletedAndOutOfRangeOnesKept() {
        assertEquals("08:00", XTFuncs.XTTimeAutoComplete("8"));
        assertEquals("08:05", XTFuncs.XTTimeAutoComplete("8.5"));
        assertEquals("25:00", XTFuncs.XTTimeAutoComplete("25:00"));
        Calendar parsed = new GregorianCalendar();
        parsed.setTime(XTFuncs.XTParseTime("7.45"));
        assertEquals(7 * 60 + 45, parsed.get(Calendar.HOUR_OF_DAY) * 60 + parsed.get(Calendar.MINUTE));
    }

    @Test
    public void entryOverTwoMidnightsIsSplitIntoOneRowPerDayWithThePauseOnTheFirst() {
        String project = XTFuncs.XTProjectAdd("Night shift", "9", "", "");
        Calendar from = new GregorianCalendar(2026, Calendar.MARCH, 16, 22, 0);
        Calendar till = new GregorianCalendar(2026, Calendar.MARCH, 18, 1, 0);
        String timesNr = closedEntry(project, from, till, 30);

        XTFuncs.XTTimestampSplitAtMidnight(timesNr, from, till);

        assertEquals("90/30 1440/0 60/0", minutesOfDays(project));
        assertEquals(3, SqlHelper.OpenSqlGetFieldValue("select count(distinct itemdate) from times where project_nr = ?", new String[] {project}, 0L));
        assertEquals(1590, SqlHelper.OpenSqlGetFieldValue("select minutesneeded from projects where project_nr = ?", new String[] {project}, 0L));
    }

    @Test
    public void entryEndingAtMidnightStaysWhole() {
        String project = XTFuncs.XTProjectAdd("Evening", "8", "", "");
        Calendar from = new GregorianCalendar(2026, Calendar.MARCH, 16, 22, 0);
        Calendar till = new GregorianCalendar(2026, Calendar.MARCH, 17, 0, 0);
        XTFuncs.XTTimestampSplitAtMidnight(closedEntry(project, from, till, 0), from, till);
        assertEquals("120/0", minutesOfDays(project));
    }

    @Test
    public void anEndSetBeforeTheStartIsTheNextDayAndMovesTheProjectTotalByTheDifference() {
        String project = XTFuncs.XTProjectAdd("Late", "7", "", "");
        Calendar from = new GregorianCalendar(2026, Calendar.MARCH, 16, 22, 0);
        String timesNr = closedEntry(project, from, new GregorianCalendar(2026, Calendar.MARCH, 16, 23, 0), 15);

        XTFuncs.XTTimestampSetTillTime(timesNr, new GregorianCalendar(2026, Calendar.MARCH, 16, 1, 30));

        assertEquals("195/15", minutesOfDays(project));
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 17, 1, 30).getTimeInMillis(),
                SqlHelper.OpenSqlGetFieldValue("select tilltime from times where times_nr = ?", new String[] {timesNr}, 0L));
        assertEquals(195, SqlHelper.OpenSqlGetFieldValue("select minutesneeded from projects where project_nr = ?", new String[] {project}, 0L));
    }
}
