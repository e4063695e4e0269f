package de.pelralia.xtdroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.forms.FormReportTimestamps;
import de.pelralia.xtdroid.forms.FormReportWeek;
import de.pelralia.xtdroid.forms.FormReportWorkDays;
import de.pelralia.xtdroid.forms.FormReportYear;
import de.pelralia.xtdroid.forms.FormSynchronize;
import de.pelralia.xtdroid.forms.FormTimestampEdit;
import de.pelralia.xtdroid.forms.FormTodoEdit;
import de.pelralia.xtdroid.forms.FormTodoList;
import de.pelralia.xtdroid.forms.FormTodoView;
import de.pelralia.xtdroidtrial.R;
import helpers.SqlBuilder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class XTFuncs {
    /**
     * Written as lastchangeby_nr by the updates in this class.
     */
    public static String emptyGuid = "11111111-1111-1111-1111-111111111111";

    private static final NumberFormat integerFormat =   NumberFormat.getIntegerInstance();
    /**
     * Shared static instance. SimpleDateFormat keeps mutable state, so only one thread may use it
     * at a time.
     */
    public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static DateFormat weekdayFormat = new SimpleDateFormat("E");
    private static HashMap taskStateNames = new HashMap();
    public static String rightProjectEdit;
    public static String rightAdmin;
    public static String rightProjectAdd;
    public static String rightProjectDelete;
    public static String rightProjectView;
    public static String rightTimesEdit;
    public static String rightTodoAdd;
    public static String rightTodoEdit;
    public static String rightTodoView;
    public static String rightTimesChange;
    public static String rightSyncAll;
    public static String rightClientsEdit;
    public static String rightTimestampAdd;
    public static String rightTimesDelete;
    public static String rightTimesMove;
    public static String rightTimesSetTime;

    public static enum XTToastIcon {
        IC_INFO, IC_WARNING, IC_ERROR, IC_OK, IC_DELETE, IC_SAVE,IC_LIGHTBULB,
        IC_USER, IC_GPS, IC_BARCODE, IC_TIMESTAMP, IC_ADD;
    }

    public enum XTToastPosition {
        BOTTOM, VERYBOTTOM, CENTER, TOP, VERYTOP;
    }


    /**
     * fromDate and tillDate are optional and their extras are omitted when null. daterangemode
     * must not be null.
     */
    public static boolean XTShowFormReportTimestamps(View view, String strProjectNr, String strClientNr, String todoNr, Calendar fromDate, Calendar tillDate, XTDateRangeMode daterangemode, String location) {
        Intent intent = new Intent(view.getContext(), FormReportTimestamps.class);
        intent.putExtra("todo_nr", todoNr);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        if (fromDate != null) {
            intent.putExtra("fromdate", fromDate.getTimeInMillis());
        }
        if (tillDate != null) {
            intent.putExtra("tilldate", tillDate.getTimeInMillis());
        }
        intent.putExtra("daterangemode", daterangemode.toString());
        intent.putExtra("location", location);
        view.getContext().startActivity(intent);
        return true;
    }

    public static boolean XTShowFormReportWeek(android.content.Context context, String strProjectNr, String strClientNr, int year, int week) {
        Intent intent = new Intent(context, FormReportWeek.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("year", year);
        intent.putExtra("week", week);
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormReportWeek(View view, String strProjectNr, String strClientNr, int year, int week) {
        Intent intent = new Intent(view.getContext(), FormReportWeek.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("year", year);
        intent.putExtra("week", week);
        view.getContext().startActivity(intent);
        return true;
    }

    /**
     * Unlike the timestamp report, both dates are required here.
     */
    public static boolean XTShowFormReportWorkDays(Context context, String strProjectNr, String strClientNr, Calendar fromDate, Calendar tillDate, XTDateRangeMode daterangemode) {
        Intent intent = new Intent(context, FormReportWorkDays.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("fromdate", fromDate.getTimeInMillis());
        intent.putExtra("tilldate", tillDate.getTimeInMillis());
        intent.putExtra("daterangemode", daterangemode.toString());
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormReportYear(Context context, String strProjectNr, String strClientNr, int year) {
        Intent intent = new Intent(context, FormReportYear.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("year", year);
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormReportYear(View view, String strProjectNr, String strClientNr, int year) {
        Intent intent = new Intent(view.getContext(), FormReportYear.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("year", year);
        view.getContext().startActivity(intent);
        return true;
    }

    public static boolean XTShowFormSynchronize(android.content.Context context, int syncMode) {
        Intent intent = new Intent(context, FormSynchronize.class);
        intent.putExtra("filter", syncMode);
        context.startActivity(intent);
        return true;
    }


    /**
     * Returns false without opening the form when the user lacks rightTimestampAdd.
     */
    public static boolean XTShowFormTimestampAdd(android.content.Context context, String project_nr, String todo_nr) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd)) {
            return false;
        }
        Intent intent = new Intent(context, FormTimestampEdit.class);
        intent.putExtra("project_nr", project_nr);
        intent.putExtra("todo_nr", todo_nr);
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormTimestampAdd(View view, String project_nr, String todo_nr) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd)) {
            return false;
        }
        Intent intent = new Intent(view.getContext(), FormTimestampEdit.class);
        intent.putExtra("project_nr", project_nr);
        intent.putExtra("todo_nr", todo_nr);
        view.getContext().startActivity(intent);
        return true;
    }

    /**
     * Returns false without opening the form when the user lacks rightTodoAdd.
     */
    public static boolean XTShowFormTodoAdd(View view, String project_nr, String subject) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTodoAdd)) {
            return false;
        }
        Intent intent = new Intent(view.getContext(), FormTodoEdit.class);
        intent.putExtra("project_nr", project_nr);
        intent.putExtra("subject", subject);
        view.getContext().startActivity(intent);
        return true;
    }

    /**
     * Returns false without opening the form when the user lacks rightTodoEdit.
     */
    public static boolean XTShowFormTodoEdit(android.content.Context context, String todo_nr) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTodoEdit)) {
            return false;
        }
        Intent intent = new Intent(context, FormTodoEdit.class);
        intent.putExtra("todo_nr", todo_nr);
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormTodoEdit(View view, String todo_nr) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTodoEdit)) {
            return false;
        }
        Intent intent = new Intent(view.getContext(), FormTodoEdit.class);
        intent.putExtra("todo_nr", todo_nr);
        view.getContext().startActivity(intent);
        return true;
    }

    /**
     * The context must be an Activity, otherwise the cast throws. Request code 3 identifies the
     * result in the caller's onActivityResult.
     */
    public static boolean XTShowFormTodoList(android.content.Context context, String client_nr, String project_nr) {
        Intent intent = new Intent(context, FormTodoList.class);
        intent.putExtra("client_nr", client_nr);
        intent.putExtra("project_nr", project_nr);
        ((Activity) context).startActivityForResult(intent, 3);
        return true;
    }

    /**
     * The view must belong to an Activity, otherwise the cast throws. Request code 3 is the same
     * as in the Context overload.
     */
    public static boolean XTShowFormTodoList(View view, String client_nr, String project_nr) {
        Intent intent = new Intent(view.getContext(), FormTodoList.class);
        intent.putExtra("client_nr", client_nr);
        intent.putExtra("project_nr", project_nr);
        ((Activity) view.getContext()).startActivityForResult(intent, 3);
        return true;
    }

    public static boolean XTShowFormTodoView(View view, String todo_nr) {
        if (!todo_nr.equals("")) {
            Intent intent = new Intent(view.getContext(), FormTodoView.class);
            intent.putExtra("todo_nr", todo_nr);
            view.getContext().startActivity(intent);
        }
        return true;
    }


    /**
     * The dialog cannot be dismissed with Back or an outside tap, only with the Close button.
     */
    public static void XTShowMessage(android.content.Context context, String message, String title) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting cancelable
        alertDialog.setCancelable(false);

        // Setting Close Button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.txtClose),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * BOTTOM keeps the platform's default toast position. TOP and VERYTOP are placed the same way.
     */
    public static void XTShowToast(android.content.Context context, String message, XTToastPosition position) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        switch (position) {
            case BOTTOM:
                break;
            case CENTER:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            case VERYBOTTOM:
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
            case TOP:
            case VERYTOP:
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
        }
        toast.show();
    }

    public static void XTShowToast(android.content.Context context, String message, XTToastPosition position, int durationMode) {
        Toast toast = Toast.makeText(context, message, durationMode);
        switch (position) {
            case BOTTOM:
                break;
            case CENTER:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            case VERYBOTTOM:
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
            case TOP:
            case VERYTOP:
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
        }
        toast.show();
    }

    public static void XTShowToast(android.content.Context context, String message, XTToastPosition toastPosition, int durationMode, XTToastIcon toastIcon) {
        // IC_INFO has no case of its own and uses this default icon.
        int iconId = R.drawable.ic_toast_info;
        switch (toastIcon) {
            case IC_ADD:
                iconId = R.drawable.ic_add;
                break;
            case IC_BARCODE:
                iconId = R.drawable.ic_barcode_qrcode_laser;
                break;
            case IC_DELETE:
                iconId = R.drawable.ic_toast_delete;
                break;
            case IC_ERROR:
                iconId = R.drawable.ic_toast_error;
                break;
            case IC_GPS:
                iconId = R.drawable.stat_sys_gps_on;
                break;
            case IC_LIGHTBULB:
                iconId = R.drawable.ic_toast_lightbulb;
                break;
            case IC_OK:
                iconId = R.drawable.ic_toast_ok;
                break;
            case IC_SAVE:
                iconId = R.drawable.ic_toast_save;
                break;
            case IC_TIMESTAMP:
                iconId = R.drawable.ic_toast_timestamp;
                break;
            case IC_USER:
                iconId = R.drawable.ic_toast_user;
                break;
            case IC_WARNING:
                iconId = R.drawable.ic_toast_warning;
                break;
        }
        Toast toast = makeImageToast(context, message,durationMode, iconId);
        switch (toastPosition) {
            case BOTTOM:
                break;
            case CENTER:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            case VERYBOTTOM:
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
            case TOP:
            case VERYTOP:
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
        }
        toast.show();
    }

    public static void XTShowToasta(android.content.Context context, String message) {
        XTShowToast(context, message, XTToastPosition.BOTTOM, Toast.LENGTH_LONG);
    }


    /**
     * Speaks only if "usespeech" is on and "usesoundsglobal" is not off. Without loaded
     * preferences nothing is spoken.
     */
    public static void XTSpeak(TextToSpeech textToSpeech, String s) {
        if (MyApplication.sharedPreferences != null) {
            boolean allow = MyApplication.sharedPreferences.getBoolean("usespeech", false);
            if (allow) {
                allow = MyApplication.sharedPreferences.getBoolean("usesoundsglobal", true);
            }
            if (allow) {
                try {
                    NumberFormat numberFormat = DecimalFormat.getNumberInstance();
                    // Sets the music stream volume from "speechvolume" (default "10"), parsed with
                    // the default locale. If parsing fails, the volume stays as it is.
                    int volume = numberFormat.parse(MyApplication.sharedPreferences.getString("speechvolume", "10")).intValue();
                    MyApplication.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } catch (ParseException e) {
                    e.getLocalizedMessage();
                }
                // "[12]" is spoken as "Nummer 12 ". Any '#' already in the text also becomes
                // "Nummer ".
                String text = s.replace('[','#').replace(']', ' ').replaceAll("#", "Nummer ");
                // QUEUE_FLUSH drops speech that is still queued, so only the latest message is
                // heard.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * When rights checking is off, every sync direction is allowed. Otherwise any one of the
     * listed rights is enough.
     */
    public static boolean XTSyncCanSendClients() {
        boolean isUserOk = true;
        if (MyApplication.stateHolder.checkUserRights) {
            isUserOk = XTFuncs.XTCheckUserright(XTFuncs.rightClientsEdit) || XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll);
        }
        return isUserOk;
    }

    public static boolean XTSyncCanSendProjects() {
        boolean isUserOk = true;
        if (MyApplication.stateHolder.checkUserRights) {
            isUserOk = (XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit) || XTFuncs.XTCheckUserright(XTFuncs.rightAdmin) || XTFuncs.XTCheckUserright(XTFuncs.rightProjectView)
                    || XTFuncs.XTCheckUserright(XTFuncs.rightProjectAdd) || XTFuncs.XTCheckUserright(XTFuncs.rightProjectDelete) || XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll));
        }
        return isUserOk;
    }

    public static boolean XTSyncCanSendTimes() {
        boolean isUserOk = true;
        if (MyApplication.stateHolder.checkUserRights) {
            isUserOk = (XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll) || XTFuncs.XTCheckUserright(XTFuncs.rightAdmin) || XTFuncs.XTCheckUserright(XTFuncs.rightTodoView)
                    || XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete) || XTFuncs.XTCheckUserright(XTFuncs.rightTimesMove)
                    || XTFuncs.XTCheckUserright(XTFuncs.rightTimesEdit) || XTFuncs.XTCheckUserright(XTFuncs.rightTimesChange)
                    || XTFuncs.XTCheckUserright(XTFuncs.rightTimesSetTime));
        }
        return isUserOk;
    }

    public static boolean XTSyncCanSendTodos() {
        boolean isUserOk = true;
        if (MyApplication.stateHolder.checkUserRights) {
            isUserOk = XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll) ||
                    XTFuncs.XTCheckUserright(XTFuncs.rightAdmin) ||
                    XTFuncs.XTCheckUserright(XTFuncs.rightTodoEdit) ||
                    XTFuncs.XTCheckUserright(XTFuncs.rightTodoView);
        }
        return isUserOk;
    }

    public static void XTTaskMoveToProject(String todoNr, String projectNr) {
        if (projectNr != null && todoNr != null) {
            String updSql = "update todo set project_nr = ?, lastchange = ? where todo_nr = ?";
            SqlHelper.database.execSQL(updSql, new Object[]{projectNr, XTUTCNowInMillis(), todoNr});
            updSql = "update times set project_nr = ?, lastchange = ? where todo_nr = ? and project_nr <> ?";
            SqlHelper.database.execSQL(updSql, new Object[]{projectNr, XTUTCNowInMillis(), todoNr, projectNr});
            XTFuncs.XTRecalcProjectTotal(projectNr);

        }
    }


    /**
     * Rebuilds the id-to-name map from scratch, so states that became inactive, read-only or
     * cancelled drop out. Keys are boxed Integer ids.
     */
    public static void XTTaskstatesRead() {
        taskStateNames.clear();
        String sql = "SELECT * from taskstates  where storniert is null and active = 1 and readonly = 0  order by taskstate_id ";
        Cursor dataset = SqlHelper.database.rawQuery(sql, new String[0]);
        if (dataset != null) {
            dataset.moveToFirst();
            if (dataset.getCount() > 0) {
                while (!dataset.isAfterLast()) {
                    String taskStateName = dataset.getString(dataset.getColumnIndexOrThrow("taskstatename"));
                    int taskStateId = dataset.getInt(dataset.getColumnIndexOrThrow("taskstate_id"));
                    taskStateNames.put(taskStateId,taskStateName);
                    dataset.moveToNext();
                }
            }
            dataset.close();
        }
    }

    /**
     * Non-sync users only get states declared before UserDef1 in the enum. Reordering XTTaskState
     * changes what they see.
     */
    public static void XTTaskstatesReadToList(Context context, List<String> list) {
        list.clear();
        for (XTTaskState taskStateId : XTTaskState.values()) {
            if (XTIsSyncUser() || (taskStateId.compareTo(XTTaskState.UserDef1) < 0)) {
                String taskStateName = taskStateId.getName(context);
                list.add(taskStateName);
            }
        }
    }

    /**
     * Any exception from the strict parser, e.g. for "25:00", returns the input unchanged.
     */
    public static String XTTimeAutoComplete(String timeValue) {
        String newTime;
        try {
            newTime = XTTimeAutoCompleteWithException(timeValue);
        } catch (Exception e) {
            newTime = timeValue;
        }
        return newTime;
    }

    /**
     * Accepts "." or ":" between hours and minutes. A missing or unparsable part counts as 0, so
     * "8.5" gives "08:05", "8" gives "08:00" and "" gives "00:00".
     */
    public static String XTTimeAutoCompleteWithException(String timeValue) {
        XTTimeSeparator();
        String sTime1;
        sTime1 = timeValue.replace(".",":");
        StringTokenizer st = new StringTokenizer(sTime1, ":");
        String valueHours;
        String valueMinutes;
        int hours = 0;
        int minutes = 0;
        if (st.hasMoreTokens()) {
            valueHours =    st.nextToken().toString();
            try {
                hours =         XTFuncs.integerFormat.parse(valueHours).intValue();
            } catch (ParseException e) {
                hours = 0;
            }
        }
        if (st.hasMoreTokens()) {
            valueMinutes =  st.nextToken().toString();
            try {
                minutes =       XTFuncs.integerFormat.parse(valueMinutes).intValue();
            } catch (ParseException e) {
                minutes = 0;
            }
        }

        Calendar timeMarker = new GregorianCalendar();
        timeMarker.clear();
        // Non-lenient, so an hour over 23, minutes over 59 or a negative value make getTime()
        // throw instead of rolling over into the next field.
        timeMarker.setLenient(false);
        timeMarker.set(Calendar.HOUR_OF_DAY, hours);
        timeMarker.set(Calendar.MINUTE, minutes);

        sTime1 = XTFuncs.timeFormat.format(timeMarker.getTime());

        return sTime1.replace(".",":");
    }

    public static String XTTimeSeparator(){
        String sPattern = "";
        String tmpSign = "";

        sPattern = ((SimpleDateFormat)XTFuncs.timeFormat).toLocalizedPattern();
        for (int i = 0; i < sPattern.length();i++ ){
            tmpSign = sPattern.substring(i, i+1);
            if (tmpSign.equals(":") || tmpSign.equals(".")) {
                break;
            }
        }

        // The separator found in the pattern is not used; ":" is always returned
        return ":";
    }

    /**
     * Soft delete: the row is only stamped with storniert, so it can still be read below for its
     * project and minutes. An empty timesNr changes nothing and returns false; a null timesNr
     * throws.
     */
    public static boolean XTTimestampDelete(String timesNr) {
        if (!timesNr.equals("")) {
            ContentValues cv = new ContentValues();
            SqlBuilder.putCurrentTime(cv, "lastchange");
            cv.put("lastchangeby_nr", XTFuncs.emptyGuid);
            cv.put("storniert", Calendar.getInstance().getTimeInMillis());
            SqlHelper.database.update("times", cv, "times_nr = ?", new String[]{timesNr});
            // The project total is reduced by this timestamp's minutes, e.g. a project at 120 and
            // a stamp of 30 leaves 90. If the row has no project, projectNr is empty and the
            // lookups fall back to their defaults.
            String projectNr = queryStringArg("select project_nr from times where times_nr = ?", timesNr, "");
            long minutesneeded = queryLongArg("select minutesneeded from times where times_nr = ?", timesNr, 0);
            long minutesneededProject = queryLongArg("select minutesneeded from projects where project_nr = ?", projectNr, 0);
            minutesneededProject -= minutesneeded;
            SqlHelper.database.execSQL("update projects set minutesneeded = ? where project_nr = ?", new String[] {String.valueOf(minutesneededProject), projectNr});
            return true;
        }
        return false;
    }

    public static boolean XTTimestampMove(String timesNr, String projectNr, String todoNr) {

        String oldProjectNr = queryStringArg("select project_nr from times where times_nr = ?", timesNr, "");
        String oldTodoNr = queryStringArg("select todo_nr from times where times_nr = ?", timesNr, "");
        if (todoNr.equals("")) {
            todoNr = oldTodoNr;
        }

        // Totals change only when the project really changes: a 30-minute stamp moving from a
        // project at 120 to one at 45 leaves 90 and 75.
        if (!oldProjectNr.equals(projectNr)) {
            long minutesneeded = queryLongArg("select minutesneeded from times where times_nr = ?", timesNr, 0);
            long oldminutesneededProject = queryLongArg("select minutesneeded from projects where project_nr = ?", oldProjectNr, 0);
            oldminutesneededProject -= minutesneeded;
            SqlHelper.database.execSQL("update projects set minutesneeded = ?, lastchange = ? where project_nr = ?", new String[]{String.valueOf(oldminutesneededProject), String.valueOf(XTFuncs.XTUTCNowInMillis()), oldProjectNr});
            oldminutesneededProject = queryLongArg("select minutesneeded from projects where project_nr = ?", projectNr, 0);
            oldminutesneededProject += minutesneeded;
            SqlHelper.database.execSQL("update projects set minutesneeded = ?, lastchange = ? where project_nr = ?", new String[]{String.valueOf(oldminutesneededProject), String.valueOf(XTFuncs.XTUTCNowInMillis()), projectNr});
        }

        if (!oldTodoNr.equals(todoNr) && !todoNr.equals("")) {
            long minutesneeded = queryLongArg("select minutesneeded from times where times_nr = ?", timesNr, 0);
            long oldminutesneededProject = queryLongArg("select minutesneeded from todo where todo_nr = ?", oldTodoNr, 0);
            oldminutesneededProject -= minutesneeded;
            SqlHelper.database.execSQL("update todo set minutesneeded = ?, lastchange = ? where todo_nr = ?", new String[]{String.valueOf(oldminutesneededProject), String.valueOf(XTFuncs.XTUTCNowInMillis()), oldTodoNr});
            oldminutesneededProject = queryLongArg("select minutesneeded from todo where todo_nr = ?", todoNr, 0);
            oldminutesneededProject += minutesneeded;
            SqlHelper.database.execSQL("update todo set minutesneeded = ?, lastchange = ? where todo_nr = ?", new String[]{String.valueOf(oldminutesneededProject), String.valueOf(XTFuncs.XTUTCNowInMillis()), todoNr});
        }

        // The times row is rewritten last; oldProjectNr and oldTodoNr were read before it, so
        // reordering would lose the source of the transfer.
        SqlHelper.database.execSQL("update times set project_nr = ?, todo_nr = ?, lastchange = ? where times_nr = ?", new String[]{projectNr, todoNr, String.valueOf(XTFuncs.XTUTCNowInMillis()), timesNr});
        return true;
    }

    /**
     * Changes the start of a timestamp. Only a closed stamp (tilltime > 0) gets its minutesneeded
     * recomputed and the difference applied to the project total. An open stamp, or a missing row,
     * only gets the new fromtime.
     */
    public static boolean XTTimestampSetFromTime(String timestampNr, Calendar setFromTime) {
        long oldMinutesNeeded = queryLongArg("select minutesneeded from times where times_nr = ?", timestampNr, 0);
        Calendar tilltime = new GregorianCalendar();
        tilltime.setTimeInMillis(queryLongArg("select tilltime from times where times_nr = ?", timestampNr, 0L));
        long minutespause = queryLongArg("select minutespause from times where times_nr = ?", timestampNr, 0);
        if (tilltime.getTimeInMillis() > 0) {
            long minutesneeded = XTCalcMinutesNeeded(setFromTime, tilltime, minutespause);
            String updSql = "update times set fromtime = ?, minutesneeded = ?,lastchange = ?, lastchangeby_nr = ?  where times_nr = ?";
            SqlHelper.database.execSQL(updSql, new Object[]{setFromTime.getTimeInMillis(), minutesneeded, XTFuncs.XTUTCNowInMillis(), XTFuncs.emptyGuid, timestampNr});
            String projectNr = queryStringArg("select project_nr from times where times_nr = ?", timestampNr, "");
            long projektneeded = queryLongArg("select minutesneeded from projects where project_nr = ?", projectNr, 0);
            projektneeded += (minutesneeded - oldMinutesNeeded);
            SqlHelper.database.execSQL("update projects set minutesneeded = ? where project_nr = ?", new String[]{String.valueOf(projektneeded), projectNr});

        } else {
            String updSql = "update times set fromtime = ?, lastchange = ?, lastchangeby_nr = ? where times_nr = ?";
            SqlHelper.database.execSQL(updSql, new Object[]{setFromTime.getTimeInMillis(), XTFuncs.XTUTCNowInMillis(), XTFuncs.emptyGuid, timestampNr});
        }
        return true;
    }

    /**
     * Returns defaultValue without querying when arg is null, and when there is no row or the
     * first column is SQL NULL. Only the first row is read, and the cursor is always closed.
     */
    private static String queryStringArg(String sql, String arg, String defaultValue) {
        if (arg == null) {
            return defaultValue;
        }
        Cursor cursor = SqlHelper.database.rawQuery(sql, new String[]{arg});
        if (cursor == null) {
            return defaultValue;
        }
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return defaultValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same contract as queryStringArg, reading the first column as a long.
     */
    private static long queryLongArg(String sql, String arg, long defaultValue) {
        if (arg == null) {
            return defaultValue;
        }
        Cursor cursor = SqlHelper.database.rawQuery(sql, new String[]{arg});
        if (cursor == null) {
            return defaultValue;
        }
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return defaultValue;
        } finally {
            cursor.close();
        }
    }
}
