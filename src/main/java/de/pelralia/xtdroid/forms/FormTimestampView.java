package de.pelralia.xtdroid.forms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.TimeEntry;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FormTimestampView extends Activity {

    // **********************  class building blocks **********************
    private static SharedPreferences preferences;
    /**
     * Made visible in onPreExecute and hidden in onPostExecute of both tasks; it is null until
     * onCreate looks it up.
     */
    private ProgressBar progressBar = null;
    /**
     * Set in onCreate by MyApplication.manageActionbar; displayrecord copies the header text into
     * its title.
     */
    ActionBar actionBar = null;

    // **********************  Class fields **********************
    private String timesNr = "";     // key of timestamp to display
    /**
     * In-memory copy of the row, filled by readrecord through TimeEntry.read. displayrecord also
     * sets derived fields on it (currentPauseMinutes, location, startLocation, stopLocation)
     * without writing to the database.
     */
    private TimeEntry timestamp= new TimeEntry();
    /**
     * Read inside displayrecord only to decide whether the pricegroup panel is shown.
     */
    private Project project= new Project();

    /**
     * Static start values for both time picker dialogs. onClickSetFromTime and onClickSetTillTime
     * both fill them right before showDialog, and every instance of this form shares them.
     */
    private static int fromHour;
    private static int fromMinute;

    /**
     * Static date parts seeded from the stored millis by the date and time click handlers. The
     * month is zero-based, as Calendar.MONTH returns it and as DatePickerDialog and the
     * GregorianCalendar constructor expect. The time listeners combine these parts with the picked
     * hour and minute, so an edited time keeps the row's stored date.
     */
    private static int dialogYear = 2010;
    private static int dialogMonth = 1;
    private static int dialogDay = 1;

    // cursors for select_dialogs
    private static Cursor textphraseCursor;
    /**
     * Each holds the cursor of the adapter built in onCreateDialog, so the item and cancel
     * listeners can read the chosen row and then close the cursor.
     */
    private static Cursor pricegroupCursor;
    private static Cursor activityCursor;

    //**************************** Methods ****************************

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        // The GregorianCalendar is midnight of the picked day in the default time zone; months
        // arrives zero-based, so March is 2. Its millis go into itemdate, together with the
        // current UTC millis as lastchange and emptyGuid as lastchangeby_nr.
        public void onDateSet(DatePicker view, int years, int months, int days)
        {
            // get selected date
            GregorianCalendar selectedDate = new GregorianCalendar(years, months, days);
            // write back to database
            SqlHelper.database.execSQL("update times set itemdate = ?, lastchange = ?, lastchangeby_nr = ? where times_nr = ?",
                    new Object[]{selectedDate.getTimeInMillis(), XTFuncs.XTUTCNowInMillis(), XTFuncs.emptyGuid, timesNr});
            // rereadrecord reads and redraws on the UI thread, so the label shows the new value as
            // soon as the picker closes.
            rereadrecord();
        }
    };

    //**************************** Methods ****************************
    private TimePickerDialog.OnTimeSetListener fromTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int minutes) {

            // Seconds are zero; the year, month and day come from the static dialog fields set in
            // onClickSetFromTime, so only the clock time changes.
            GregorianCalendar selectedTime = new GregorianCalendar(dialogYear, dialogMonth, dialogDay,
                    hours, minutes);
            // change times record
            XTFuncs.XTTimestampSetFromTime(timesNr, selectedTime);
            // The row was changed by XTTimestampSetFromTime, so the in-memory copy is reloaded
            // before it is drawn again.
            rereadrecord();
        }
    };

    //**************************** Methods ****************************
    private TimePickerDialog.OnTimeSetListener tillTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int minutes) {

            // Same as the start-time listener, but the combined calendar is passed to
            // XTTimestampSetTillTime; the date parts were seeded from tilltime in
            // onClickSetTillTime.
            GregorianCalendar selectedTime = new GregorianCalendar(dialogYear, dialogMonth, dialogDay,
                    hours, minutes);
            // change times record
            XTFuncs.XTTimestampSetTillTime(timesNr, selectedTime);
            rereadrecord();
        }
    };

    //************************************************************************
    // Display Record
    //************************************************************************
    public void displayrecord()
    {
        // displayrecord touches views and must run on the UI thread. It is called from both tasks'
        // onPostExecute and from rereadrecord, and it works from the timestamp object plus a few
        // single-value lookups.
        String buf;

        DateFormat df;
        TextView lbHeader, lbProjectname,
                lbTodo, lbClientname,
                lbComment, lbAccountable,lbPricegroup,lbActivity, lbTimezone;
        TextView lbTotal, lbTotalMoney,
                lbFromTime, lbTillTime;
        TextView lbDate;
        ImageView ivManualEntry;
        RelativeLayout paTotalMoney, paClientname, paManualEntry, paAccountable;
        RelativeLayout paPricegroup, paActivity, paTimezone;
        RelativeLayout paTodo;
        LinearLayout paComment;
        RelativeLayout paGPSLocation;
        TextView lbGPSLocation;
        ImageView ivTodo, ivClient;

        // The views are looked up again on every call, because displayrecord keeps no view fields
        // apart from progressBar and actionBar.
        lbHeader = (TextView) findViewById(R.id.lbHeader);
        lbProjectname = (TextView) findViewById(R.id.lbProjectname);
        lbTodo = (TextView) findViewById(R.id.lbTodo);
        lbClientname = (TextView) findViewById(R.id.lbClientname);
        lbComment = (TextView) findViewById(R.id.lbComment);
        lbAccountable = (TextView) findViewById(R.id.lbAccountable);
        lbPricegroup = (TextView) findViewById(R.id.lbPricegroup);
        lbActivity = (TextView) findViewById(R.id.lbActivity);
        lbTimezone = (TextView) findViewById(R.id.lbTimezone);
        lbTotal = (TextView) findViewById(R.id.lbTotal);
        lbTotalMoney = (TextView) findViewById(R.id.lbTotalMoney);
        ivManualEntry = (ImageView) findViewById(R.id.ivManualEntry);
        lbFromTime = (TextView) findViewById(R.id.lbFromTime);
        lbTillTime = (TextView) findViewById(R.id.lbTillTime);
        lbDate = (TextView) findViewById(R.id.lbDate);

        paTotalMoney  = (RelativeLayout) findViewById(R.id.paTotalMoney);
        paClientname = (RelativeLayout) findViewById(R.id.paClientname);
        ivClient = (ImageView) findViewById(R.id.ivClient);
        ivTodo = (ImageView) findViewById(R.id.ivTodo);
        paManualEntry = (RelativeLayout) findViewById(R.id.paManualEntry);
        paComment = (LinearLayout) findViewById(R.id.paComment);

        paTodo= (RelativeLayout) findViewById(R.id.paTodo);
        paGPSLocation= (RelativeLayout) findViewById(R.id.paGPSLocation);
        lbGPSLocation = (TextView) findViewById(R.id.lbGPSLocation);

        paAccountable= (RelativeLayout) findViewById(R.id.paAccountable);
        paPricegroup= (RelativeLayout) findViewById(R.id.paPricegroup);
        paActivity= (RelativeLayout) findViewById(R.id.paActivity);
        paTimezone= (RelativeLayout) findViewById(R.id.paTimezone);

        // choose a text phrase as comment on long click on comment
        paComment.setOnLongClickListener(new View.OnLongClickListener() {
            // A long click on the comment panel opens the text-phrase dialog 5 when the user has
            // the comment or the delete right. It returns true in every case, so the long click
            // counts as handled.
            public boolean onLongClick(View arg0) {
                if ((XTFuncs.XTCheckUserright(XTFuncs.rightTimesComment)) ||
                    (XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete)))
                    showDialog(5);
                return true;
            }
        });

        // set header client name + Project name
        buf = XTFuncs.XTBuildProjectname(timestamp.clientName, timestamp.mainProjectName,
                timestamp.projectName,
                timestamp.projectNumber,
                timestamp.clientId,
                timestamp.mainProjectNumber);
        // add todoSubject if valid "ProjectName » TodoSubject"
        if (!timestamp.todoNr.equals("11111111-1111-1111-1111-111111111111"))
            buf = buf + "»" + XTFuncs.XTGetTodoSubject(timestamp.todoNr, true, true);
        lbHeader.setText(buf);

        // show header also in actionbar
        setTitle(((TextView) findViewById(R.id.lbHeader)).getText());
         // The action bar gets the same header text that was just set as the activity title.
         if (findViewById(R.id.lbHeader)!=null)
            actionBar.setTitle(((TextView) findViewById(R.id.lbHeader)).getText());

        // Passing "" and 0L for the client name and id leaves only the project parts in this
        // label.
        lbProjectname.setText((XTFuncs.XTBuildProjectname("", timestamp.mainProjectName,
                timestamp.projectName,
                timestamp.projectNumber,
                0L, timestamp.mainProjectNumber)));

        // display client
        buf = XTFuncs.XTBuildClientname(timestamp.clientName, timestamp.clientId);
        // The client name is built from the name and the numeric client id.
        lbClientname.setText(buf);

        // display todo infos if available
        buf = XTFuncs.XTGetTodoSubject(timestamp.todoNr, true, true);
        lbTodo.setText(buf);
        // display Comment
        lbComment.setText(timestamp.comment);

        // hide comment if no comment available
        paComment.setVisibility(timestamp.comment.equals("") ? View.GONE : View.VISIBLE);

        // account state
        lbAccountable.setText(timestamp.timeStampState.getName(this));
 
        // display account state in colors
        int colorId;
        // The text colour follows the state: DontAccount is red, IsAccounted is light green, and
        // any other state is black.
        if (timestamp.timeStampState == XTFuncs.XTTimeStampState.DontAccount)
             colorId = getResources().getColor(R.color.red);
        else if (timestamp.timeStampState == XTFuncs.XTTimeStampState.IsAccounted)
            colorId = getResources().getColor(R.color.lightgreen);
        else
            colorId = getResources().getColor(R.color.black);

        lbAccountable.setTextColor(colorId);

        // The accountable panel appears only when the entry's accountMode is Yes.
        paAccountable.setVisibility((timestamp.accountMode == XTFuncs.XTAccountMode.Yes) ? View.VISIBLE : View.GONE);

        // pricegroup
        String projectNumber = timestamp.priceGroupNr;
        // Here the local named projectNumber holds the pricegroup key. An empty key skips the
        // query and leaves the label blank, and an unknown key also gives "" through
        // queryStringValue's default.
        if (!projectNumber.equals(""))
            buf = queryStringValue("select pricegroupname from pricegroups where pricegroup_nr = ?", projectNumber, "");
        else
            buf = "";
        lbPricegroup.setText(buf);

        // First visibility rule: the user has the pricegroup right and is a sync user.
        paPricegroup.setVisibility((XTFuncs.XTCheckUserright(XTFuncs.rightTimesPricegroup) && XTFuncs.XTIsSyncUser()) ? View.VISIBLE : View.GONE);

        // hide field if not applicable
        if (!timestamp.projectNr.equals("11111111-1111-1111-1111-111111111111"))
        {
            // When projectNr is not the all-ones key, the project is loaded and the panel also
            // needs priceFromMode Pricetable; otherwise the first rule stands.
            project.read(timestamp.projectNr);
            paPricegroup.setVisibility((XTFuncs.XTCheckUserright(XTFuncs.rightTimesPricegroup) && XTFuncs.XTIsSyncUser() && project.priceFromMode == XTFuncs.XTGetPriceFromMode.Pricetable) ? View.VISIBLE : View.GONE);
        }

        // activity
        projectNumber = timestamp.activityNr;
        // Three cases: an empty key gives a blank label, the all-ones key gives "-", and any other
        // key gives the activity name, or "" if no row matches.
        if (!projectNumber.equals(""))
        {
            if (!projectNumber.equals("11111111-1111-1111-1111-111111111111"))
                buf = queryStringValue("select activityname from activities where activity_nr = ?", projectNumber, "");
            else
                buf = "-";
        }
        else
            buf = "";
        lbActivity.setText(buf);

        // The activity panel depends only on the activity right and on being a sync user, not on
        // the label text.
        paActivity.setVisibility((XTFuncs.XTCheckUserright(XTFuncs.rightTimesActivity) && XTFuncs.XTIsSyncUser()) ? View.VISIBLE : View.GONE);

        buf = timestamp.timeZoneName;
        lbTimezone.setText(buf);
        // The timezone panel needs a non-empty zone name and a sync user.
        paTimezone.setVisibility((!timestamp.timeZoneName.equals("") && XTFuncs.XTIsSyncUser()) ? View.VISIBLE : View.GONE);

        // get currently paused minutes if active
        if (timestamp.pausedSince.getTimeInMillis() != 0)
            timestamp.currentPauseMinutes = XTFuncs.XTCalcMinutesNeeded(timestamp.pausedSince, new GregorianCalendar(), 0);
        else
            timestamp.currentPauseMinutes = 0;

        // display minutes in textual time format
        buf = XTFuncs.XTMinutesToTimeStringTextual(this,timestamp.minutesNeeded, true);
        // check if pause time exists
        String strPause = "";
        // The pause shown adds the stored minutesPause to the running pause. The running pause is
        // counted from pausedSince up to now when pausedSince is non-zero. Example: 15 stored
        // minutes plus 10 running gives the suffix " (+" pause word, then the text for 25 minutes,
        // then ")".
        if ((timestamp.minutesPause + timestamp.currentPauseMinutes) != 0)
            strPause = new StringBuilder(" (+").append(getString(R.string.txtPause)).append(" ").append(XTFuncs.XTMinutesToTimeStringTextual(this,timestamp.minutesPause + timestamp.currentPauseMinutes, true)).append(")").toString();
        else
            strPause = "";
        // The label is the textual total of minutesNeeded followed by the pause suffix, which is
        // empty when the pause sum is 0.
        lbTotal.setText(buf + strPause);

        buf = XTFuncs.XTMoneyString(timestamp.price);
        // show in gray and in brackets if timestamp is not active
        if (!timestamp.isActive)
        {
            // For an inactive timestamp the amount is grey and wrapped as "<" text ">".
            lbTotalMoney.setTextColor(getResources().getColor(R.color.gray));
            buf = "<" + buf + ">";
        }
        else
        {
            // An active timestamp shows the amount in dark green with no brackets.
            lbTotalMoney.setTextColor(getResources().getColor(R.color.darkgreen));
        }
        lbTotalMoney.setText(buf);

        // The money panel is hidden for a price of zero or below, so the bracket and colour
        // styling is only seen for positive prices.
        paTotalMoney.setVisibility((timestamp.price <= 0.0) ? View.GONE : View.VISIBLE);

        // display manual entry icon if necessary
        ivManualEntry.setImageResource(timestamp.manualEntry ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        // display other fields
        df = XTFuncs.shortDateFormat;
        // The date label is the short weekday, a space, and itemDate in the shared short date
        // format.
        lbDate.setText(XTFuncs.XTGetWeekDayShort(timestamp.itemDate)+ " " + df.format(timestamp.itemDate.getTimeInMillis()));
        // df is reused for the time format below; both formats are shared objects from XTFuncs.
        df = XTFuncs.timeFormat;
        // From-time
        lbFromTime.setText(df.format(timestamp.fromTime.getTime()) + " - ");
        // A new listener is attached on each redraw, replacing the one from the previous call.
        lbFromTime.setOnClickListener(new FromTimeClickListener());
        lbFromTime.setFocusable(true);
        // Till-time
        long tt = timestamp.tillTime.getTimeInMillis();
        // A tilltime of zero or below means no end time is stored. The label then reads the "now"
        // text in red, is not focusable, and this branch attaches no click listener.
        if (tt >  0)
        {
            // With a stored end time the label is dark blue and clickable, and the click opens the
            // till-time picker.
            lbTillTime.setText(df.format(timestamp.tillTime.getTime()));
            lbTillTime.setTextColor(getResources().getColor(R.color.darkblue));
            lbTillTime.setOnClickListener(new TillTimeClickListener());
            lbTillTime.setFocusable(true);
        }
        else
        {
            lbTillTime.setText(getString(R.string.txtNow));
            lbTillTime.setTextColor(getResources().getColor(R.color.red));
            lbTillTime.setFocusable(false);
        }

        // emulate location if necessary and not already set
        try
        {
            // A location text is built only when location is empty and at least one start or stop
            // pair has both latitude and longitude above 0. Any exception here is swallowed and
            // leaves location as it stood at that moment.
            if (timestamp.location.equals("") &&
                (((timestamp.startLatitude > 0 && timestamp.startLongitude > 0) ||
                  (timestamp.stopLatitude > 0 && timestamp.stopLongitude > 0))))
            {
                // Missing start or stop place texts are filled with the coordinates formatted in
                // degrees.
                if (timestamp.startLocation.equals("") && timestamp.startLatitude > 0 && timestamp.startLongitude > 0)
                    timestamp.startLocation = XTFuncs.XTGetFormattedLocationInDegree(timestamp.startLatitude, timestamp.startLongitude);
                if (timestamp.stopLocation.equals("") && timestamp.stopLatitude > 0 && timestamp.stopLongitude > 0)
                    timestamp.stopLocation = XTFuncs.XTGetFormattedLocationInDegree(timestamp.stopLatitude, timestamp.stopLongitude);
                // we have GPS data, but real location data empty, so create one
                String locationLine = "";
                // same location, so use only one...
                if (!timestamp.startLocation.equals(timestamp.stopLocation))
                {
                    // do we have a start location ?
                    if (!timestamp.startLocation.equals(""))
                        locationLine = "Start:\n" + timestamp.startLocation;
                    // do a have a stop location ?
                    if (!timestamp.stopLocation.equals(""))
                    {
                        // if location is already in, first add a linefeed
                        if (!timestamp.startLocation.equals(""))
                            locationLine += "\n";
                        // The stop part comes after a line break only when a start part was
                        // written first.
                        locationLine += "Stop:\n" + timestamp.stopLocation;
                    }
                }
                else
                    locationLine = timestamp.startLocation;
                // Example: start "A" and stop "B" give "Start:\nA\nStop:\nB"; equal texts give
                // just the start text; an empty start with stop "B" gives "Stop:\nB".
                timestamp.location = locationLine;
            }
        }
        catch(Exception e)
        {
            // ignore
        }

        // we also have hasGps, but no Location, so create one
        if (timestamp.hasGps && timestamp.location.equals(""))
        {
            // Fallback when hasGps is set but no text exists yet: the stop coordinates formatted
            // in degrees, with no check on their sign.
            timestamp.location = XTFuncs.XTGetFormattedLocationInDegree(timestamp.stopLatitude,timestamp.stopLongitude);
        }
        // set location
        lbGPSLocation.setText(timestamp.location);

        // The GPS panel appears only when the label ended up with non-empty text.
        paGPSLocation.setVisibility(!lbGPSLocation.getText().equals("") ? View.VISIBLE : View.GONE);

        // clientname field
        paClientname.setVisibility(timestamp.clientNr.equals("11111111-1111-1111-1111-111111111111") ? View.GONE : View.VISIBLE);
        // The client panel and client icon are both hidden when clientNr is the all-ones key.
        ivClient.setVisibility(timestamp.clientNr.equals("11111111-1111-1111-1111-111111111111") ? View.GONE : View.VISIBLE);

        // todo
        paTodo.setVisibility((!timestamp.todoNr.equals("") && !timestamp.todoNr.equals("11111111-1111-1111-1111-111111111111") && preferences.getBoolean("usetodos", true)) ? View.VISIBLE : View.GONE);
        ivTodo.setVisibility((!timestamp.todoNr.equals("11111111-1111-1111-1111-111111111111") && preferences.getBoolean("usetodos", true)) ? View.VISIBLE : View.GONE);

        // manual entry icon
        paManualEntry.setVisibility(timestamp.manualEntry ? View.VISIBLE : View.GONE);

        // The main scroll view is made visible here, once all fields have been filled.
        findViewById(R.id.svMain).setVisibility(View.VISIBLE);

        // Sets RESULT_OK with the starting intent, for callers that opened this form with
        // startActivityForResult.
        setResult(RESULT_OK, getIntent());
    }

    /**
     * Attached to the from-time label; it routes clicks through onClickSetFromTime, so the same
     * rights check applies.
     */
    private class FromTimeClickListener implements LinearLayout.OnClickListener {
        @Override
        public void onClick(View v) {
            onClickSetFromTime(v);
        }
    }

    /**
     * Attached to the till-time label only while an end time is stored; it routes clicks through
     * onClickSetTillTime.
     */
    private class TillTimeClickListener implements LinearLayout.OnClickListener {
        @Override
        public void onClick(View v) {
            onClickSetTillTime(v);
        }
    }

    /**
     * Attached to the header panel in onCreate. It opens FormTimestampEdit with this timesNr when
     * the user has the delete right.
     */
    private class EditClickListener implements LinearLayout.OnClickListener {

        public EditClickListener() {
            super();
        }

        public void onClick(View v) {
            // The vibration happens before the rights check, so the user also feels it on a click
            // that opens nothing.
            XTFuncs.XTVibrateOnClick();
            Intent i;
            // need edit permission
            if (XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete)) {
                i = new Intent(v.getContext(), FormTimestampEdit.class);
                i.putExtra("times_nr", timesNr);
                v.getContext().startActivity(i);
            }
        }
    }

    /**
     * Runs the blocking database read in doInBackground, off the UI thread. The view work is kept
     * in onPreExecute and onPostExecute, which run on the UI thread.
     */
    private class ReadRecordTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // readrecord only fills the timestamp object; it touches no views.
            readrecord();
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // After drawing, a GPS lookup is chained when the row has GPS data, and that lookup
            // redraws the form again when it finishes.
            displayrecord();
            progressBar.setVisibility(View.GONE);

            // detect if we have to get location information
            if (timestamp.hasGps)
                new GpsLocationTask().execute();
        }

        /**
         * The progress bar shows during the read; onPostExecute hides it again.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves a location for the loaded timestamp on a background thread, then redraws the form
     * so the new location text appears.
     */
    private class GpsLocationTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // It runs on the worker thread with the activity as context; the redraw happens
            // afterwards in onPostExecute.
            timestamp.GetGPSLocationByInternet(FormTimestampView.this);
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // trigger display of data
            displayrecord();
            // The progress bar was shown again in onPreExecute, so it is hidden after this second
            // redraw.
            progressBar.setVisibility(View.GONE);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    //************************************************************************
    // OnClick / MenuItemSelection helper routines
    //************************************************************************

    // *** show client form
    public void onClickClientView(View v) {
        // vibrate after touch
        XTFuncs.XTVibrateOnClick();

        // Like the other onClick* handlers, this is public with a single View parameter, the
        // signature Android uses for android:onClick handlers.
        XTFuncs.XTShowFormClientView(v,timestamp.clientNr);
    }

    // *** show project form
    public void onClickProjectView(View v) {
        // vibrate after touch
        XTFuncs.XTVibrateOnClick();
        XTFuncs.XTShowFormProjectView(v,timestamp.projectNr);
    }

    // show accountable state selection dialog
    public void onClickSetAccountable(View v) {
        // Changing the accounting state needs both the delete right and the set-time right.
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete) || !XTFuncs.XTCheckUserright(XTFuncs.rightTimesSetTime))
            return;
        // Calling removeDialog before showDialog drops the cached managed dialog, so
        // onCreateDialog rebuilds it and reads the current state from the database.
        XTFuncs.XTVibrateOnClick();
        // clear dialog
        removeDialog(3);
        // show select accountable dialog
        showDialog(3);
    }

    // set activity
    public void onClickSetActivity(View v) {
        // Choosing an activity needs the delete right; dialog 7 is rebuilt each time so it
        // preselects the stored activity.
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete))
            return;
        XTFuncs.XTVibrateOnClick();
        // clear dialog
        removeDialog(7);
        // show select activity dialog
        showDialog(7);
    }

    // set Comment
    public void onClickSetComment(View v) {
        // Editing the comment is allowed with either the delete right or the comment right.
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete) && !(XTFuncs.XTCheckUserright(XTFuncs.rightTimesComment)))
            return;
        XTFuncs.XTVibrateOnClick();
        // Dialog 4 is rebuilt so its text field is prefilled with the comment now stored in the
        // database.
        removeDialog(4);
         showDialog(4);
    }

    // user clicked on date display
    public void onClickSetDate(View v) {
        // Changing the date needs the delete right.
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete))
            return;
        XTFuncs.XTVibrateOnClick();
        // itemdate is read from the database rather than from timestamp. An unknown key gives 0L,
        // so the picker opens on the epoch day in the local zone.
        GregorianCalendar currentDate = new GregorianCalendar();
        // get current date
        long ms = queryLongValue("select itemdate from times where times_nr = ?", timesNr, 0L);
        // get timestamp from start record
        currentDate.setTimeInMillis(ms);
        // get dialog date
        dialogYear = currentDate.get(Calendar.YEAR);
        // Seeds the static date that case 2 of onCreateDialog passes to DatePickerDialog.
        dialogMonth = currentDate.get(Calendar.MONTH);
        dialogDay = currentDate.get(Calendar.DAY_OF_MONTH);
        // show dialog
        removeDialog(2);
        // Dialog 2 is removed first so the rebuilt picker uses the date just seeded.
        showDialog(2);
    }

    // user clicked on fromTime display
    public void onClickSetFromTime(View v) {
        // Changing the start time needs the delete right.
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete))
            return;
        XTFuncs.XTVibrateOnClick();
        // fromtime is read fresh from the row; its date parts and its hour and minute seed picker
        // 0 and fromTimeSetListener.
        GregorianCalendar currentTime = new GregorianCalendar();
        // get current date
        long ms = queryLongValue("select fromtime from times where times_nr = ?", timesNr, 0L);
        // get timestamp from start record
        currentTime.setTimeInMillis(ms);
        // get dialog date
        dialogYear = currentTime.get(Calendar.YEAR);
        dialogMonth = currentTime.get(Calendar.MONTH);
        dialogDay = currentTime.get(Calendar.DAY_OF_MONTH);
        // The hour uses HOUR_OF_DAY (0 to 23), matching the 24-hour picker built in
        // onCreateDialog.
        fromHour = currentTime.get(Calendar.HOUR_OF_DAY);
        fromMinute = currentTime.get(Calendar.MINUTE);
        // show dialog
        removeDialog(0);
        // Dialog 0 is removed first so the rebuilt picker starts at the stored start time.
        showDialog(0);
    }

    // set pricegroup
    public void onClickSetPricegroup(View v) {
        // Choosing a pricegroup needs the delete right; dialog 6 is rebuilt so its list follows
        // the current project.
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete))
            return;
        XTFuncs.XTVibrateOnClick();
        // clear dialog
        removeDialog(6);
        // show select pricegroup dialog
        showDialog(6);
    }

    // set project button pressed
    public void onClickSetProject(View v) {
        // Moving the entry to another project needs the delete right.
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete))
            return;
        XTFuncs.XTVibrateOnClick();
        // switch to project-selector form
        Intent intent = new Intent(v.getContext(), FormProjectSelector.class);
        // Request code 1 is handled in onActivityResult, which moves the timestamp to the returned
        // project.
        startActivityForResult(intent, 1);
    }

    // user clicked on tillTime display
    public void onClickSetTillTime(View v) {
        // Changing the end time needs the delete right.
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete))
            return ;
        XTFuncs.XTVibrateOnClick();
        // tilltime is read fresh from the row. A stored 0 gives the epoch in the local zone as the
        // picker's start value and date parts.
        GregorianCalendar currentTime = new GregorianCalendar();
        // get current date
        long ms = queryLongValue("select tilltime from times where times_nr = ?", timesNr, 0L);
        // get timestamp from start record
        currentTime.setTimeInMillis(ms);
        // get dialog date
        dialogYear = currentTime.get(Calendar.YEAR);
        dialogMonth = currentTime.get(Calendar.MONTH);
        dialogDay = currentTime.get(Calendar.DAY_OF_MONTH);
        // The till-time picker shares fromHour and fromMinute, which are overwritten here with the
        // end time's hour and minute.
        fromHour = currentTime.get(Calendar.HOUR_OF_DAY);
        fromMinute = currentTime.get(Calendar.MINUTE);
        // show dialog
        removeDialog(1);
        // Dialog 1 is removed first so the rebuilt picker takes the values just seeded.
        showDialog(1);
    }

    // set todo button pressed
    public void onClickSetTodo(View v) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete))
            return;
        XTFuncs.XTVibrateOnClick();
        // switch to todo-selector form
        Intent intent = new Intent(v.getContext(), FormTodoSelector.class);
        startActivityForResult(intent, 8);
    }

    // show gps location
    public void onClickShowGPSLocation(View v) {
        // Opens the entry's coordinates in an external map view through TimeEntry; no rights check
        // is made.
        timestamp.ShowInGoogleMaps(this);
    }

    // show todo form
    public void onClickTodoView(View v) {
        // vibrate after touch
        XTFuncs.XTVibrateOnClick();
        XTFuncs.XTShowFormTodoView(v, timestamp.todoNr);
    }

    //************************************************************************
    // *** Overridden methods
    //************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // onCreate only sets up views and reads the key; the row itself is read later, in
        // onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timestampview);
        actionBar = MyApplication.manageActionbar(this, true);

        // preferences is static, so each new instance replaces the value; displayrecord reads
        // "usetodos" from it.
        preferences = PreferencesEdit.getXTPreferences(this);

        // add edit click listener
        RelativeLayout paHeader = (RelativeLayout) findViewById(R.id.paHeader);
        paHeader.setOnClickListener(new EditClickListener());
        paHeader.setFocusable(true);

        // progressBar must be set here, before onResume starts a task that uses it.
        progressBar = (ProgressBar) findViewById(R.id.ProgressBar);

        // get key of timestamp to display
        Bundle extras = getIntent().getExtras();
        // Without a "times_nr" extra, timesNr stays "", so the single-value queries match no row
        // and return their defaults.
        if (extras != null)
            if (extras.containsKey("times_nr"))
                timesNr = extras.getString("times_nr");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.timestampview_menu, menu);
        // Returning true makes the menu show; onPrepareOptionsMenu then sets which items are
        // visible.
        return true;
    }

        //************************************************************************
        // *** Create Dialogs
        //************************************************************************

    // create custom dialogs
    protected Dialog onCreateDialog(int id) {
        // Factory for the managed dialogs: 0 start time, 1 end time, 2 date, 3 state, 4 comment, 5
        // text phrase, 6 pricegroup, 7 activity. It runs only when no cached dialog exists, which
        // is why the callers call removeDialog first. Every listener built in one call shares the
        // final values object.
        Dialog dialog;
        AlertDialog.Builder builder;
        final ContentValues values = new ContentValues();

        switch (id) {

            // return start time entry dialog
            case 0:
                // A 24-hour time picker seeded from the static fromHour and fromMinute.
                return new TimePickerDialog(this, fromTimeSetListener, fromHour, fromMinute, true);

            // return till time entry dialog
            case 1:
                // The end-time picker uses the same static fields, which onClickSetTillTime filled
                // from tilltime.
                dialog = new TimePickerDialog(this, tillTimeSetListener, fromHour, fromMinute, true);
                return dialog;

            // Choose date dialog
            case 2:
                // The date picker takes the zero-based dialogMonth, the same form in which it was
                // seeded.
                dialog = new DatePickerDialog(this, dateSetListener, dialogYear,dialogMonth, dialogDay);
                return dialog;

            // show select accountable dialog
            case 3:
                // set accountable for item
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.txtTitleAccountable));
                // The stored state, cast to int, is the checked index of
                // select_dialog_timestampstate. The tapped index is written back as the new state,
                // so the array order must match the state numbers.
                int org_accountable = (int) queryLongValue("select state from times where times_nr = ?", timesNr, 0L);
                builder.setSingleChoiceItems(R.array.select_dialog_timestampstate, org_accountable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // write back to database
                        SqlHelper.database.execSQL("update times set state = ?, lastchange = ?, lastchangeby_nr = ? where times_nr = ?",
                                new Object[]{item, XTFuncs.XTUTCNowInMillis(), XTFuncs.emptyGuid, timesNr});
                        // Redraws before closing; removeDialog(3) discards the instance so the
                        // next open rebuilds it with the new checked item.
                        rereadrecord();
                        dialog.dismiss();
                        removeDialog(3);
                    }
                });

                dialog =  builder.create();
                return dialog;

            // show comment entry dialog
            case 4:
                // A text-entry layout inflated without a parent, then set into the alert dialog as
                // its content view.
                final  View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_text_entry, null);
                EditText edittxt = (EditText) textEntryView.findViewById(R.id.text_edit);
                // Multi-line with at least two lines, so longer comments can be edited.
                edittxt.setSingleLine(false);
                edittxt.setMinLines(2);
                // get current comment
                String oldComment = queryStringValue("select comment from times where times_nr = ?", timesNr, "");
                // The field starts with the stored comment, or "" when the row or its value is
                // missing.
                edittxt.setText(oldComment);
                return new AlertDialog.Builder(this)
                        .setTitle( getString(R.string.txtComment))
                        .setView(textEntryView)
                        .setPositiveButton( getString(R.string.txtOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // save comment
                                values.put("lastchange", XTFuncs.XTUTCNowInMillis());
                                values.put("lastchangeby_nr", XTFuncs.emptyGuid);
                                values.put("comment", ((EditText) textEntryView.findViewById(R.id.text_edit)).getText().toString());
                                SqlHelper.database.update("times", values, "times_nr = ?", new String[]{timesNr});
                                rereadrecord();
                            }
                        })
                        .setNegativeButton( getString(R.string.txtCancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked cancel */
                            }
                        })
                        .create();

                // get textphrase selection dialog
            case 5:
                // The adapter's cursor is stored in the static field so the item listener can move
                // to the tapped row.
                final SimpleCursorAdapter adapterTextphrase = XTFuncs.CreateCursorAdapterTextphrase(this);
                textphraseCursor = adapterTextphrase.getCursor();
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.txtTextphrases))
                        .setAdapter(adapterTextphrase, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped position maps one-to-one to a cursor row, and column
                                // 0 of that row is written as the new comment.
                                textphraseCursor.moveToPosition(which);
                                values.put("lastchange", XTFuncs.XTUTCNowInMillis());
                                values.put("lastchangeby_nr", XTFuncs.emptyGuid);
                                values.put("comment", textphraseCursor.getString(0));
                                SqlHelper.database.update("times", values, "times_nr = ?", new String[]{timesNr});
                                rereadrecord();
                                // clear dialog
                                removeDialog(5);
                                // The cursor is closed after the dialog is removed; cancelling
                                // does the same, so the cursor is closed on either path.
                                textphraseCursor.close();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // clear dialog
                                removeDialog(5);
                                textphraseCursor.close();
                            }
                        })
                        .create();
                return dialog;

            // show select pricegroup dialog
            case 6:
                // The pricegroup list is built for the entry's current project.
                final SimpleCursorAdapter adapterPricegroup = XTFuncs.CreateCursorAdapterPricegroup(this, timestamp.projectNr);
                pricegroupCursor = adapterPricegroup.getCursor();
                // get position of current adapter item
                int curPricegroupSelection = XTFuncs.getAdapterPositionById(adapterPricegroup, XTFuncs.XTGetIdFromPricegroupNr(queryStringValue("select pricegroup_nr from times where times_nr = ?", timesNr, "11111111-1111-1111-1111-111111111111")));
                // The checked item comes from the stored pricegroup_nr (the all-ones key when
                // missing), turned into an id and then into an adapter position.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.txtPricegroup))
                        .setSingleChoiceItems(adapterPricegroup, curPricegroupSelection, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                pricegroupCursor.moveToPosition(which);
                                values.put("lastchange", XTFuncs.XTUTCNowInMillis());
                                // Column 2 of the chosen cursor row holds the pricegroup key
                                // written to the times row.
                                values.put("pricegroup_nr", pricegroupCursor.getString(2));
                                SqlHelper.database.update("times", values, "times_nr = ?", new String[]{timesNr});
                                rereadrecord();
                                // clear dialog
                                removeDialog(6);
                                // The cursor is closed once the dialog is removed; onCancel does
                                // the same.
                                pricegroupCursor.close();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // clear dialog
                                removeDialog(6);
                                pricegroupCursor.close();
                            }
                        })
                        .create();
                return dialog;

            // show select activity dialog
            case 7:
                // The activity list is built without a project filter.
                final SimpleCursorAdapter adapterActivity = XTFuncs.CreateCursorAdapterActivity(this);
                activityCursor = adapterActivity.getCursor();
                // get position of current adapter item
                int curActivitySelection =  XTFuncs.getAdapterPositionById(adapterActivity, XTFuncs.XTGetIdFromActivityNr(queryStringValue("select activity_nr from times where times_nr = ?", timesNr, "11111111-1111-1111-1111-111111111111")));
                // The checked item is found in the same way as for pricegroups: stored
                // activity_nr, then id, then adapter position.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.txtActivity))
                        .setSingleChoiceItems(adapterActivity, curActivitySelection, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activityCursor.moveToPosition(which);
                                values.put("lastchange", XTFuncs.XTUTCNowInMillis());
                                // Column 2 of the chosen row holds the activity key stored in
                                // activity_nr.
                                values.put("activity_nr", activityCursor.getString(2));
                                SqlHelper.database.update("times", values, "times_nr = ?", new String[]{timesNr});
                                rereadrecord();
                                // clear dialog
                                removeDialog(7);
                                activityCursor.close();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // clear dialog
                                removeDialog(7);
                                activityCursor.close();
                            }
                        })
                        .create();
                return dialog;

        }
        // Any id not handled above yields null, which the framework treats as no dialog.
        return null;
    }

    @Override
    public void onResume() {
        // Reading on every resume reloads the row, picking up changes made while another activity
        // was in front.
        super.onResume();
        // check if orientation has to be forced
        XTFuncs.setActivityOrientationSubforms(this);
        // trigger asynchronous read of form
        new ReadRecordTask().execute();
        // leave activity if leaving the app was requested
        if (MyApplication.first_run)
            finish();
    }

    @Override
    protected  void onActivityResult (int requestCode, int resultCode, Intent data)
    {

        // A selector returns the chosen key in the result intent's action string.
        switch (requestCode) {
            // project selected ?
            case 1: // project-selector
                if (resultCode == RESULT_OK) {
                    if ((data != null)) {
                        // move timestamp to selected project
                        XTFuncs.XTTimestampMove(timesNr, data.getAction(), "");
                        rereadrecord();
                    }
                }
                break;
            case 8: // todo-selector
                // Only RESULT_OK with non-null data moves the entry; a cancelled selector changes
                // nothing.
                if (resultCode == RESULT_OK) {
                    if ((data != null)) {
                        // move timestamp to selected todo
                        XTFuncs.XTTimestampMove(timesNr, timestamp.projectNr, data.getAction());
                        rereadrecord();
                    }
                }
                break;
        }
        // The superclass is called after both cases, whether or not a move took place.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyLongPress(int keyCode,android.view.KeyEvent event) {
        // A long press on Back sets MyApplication.first_run and closes the form. onResume finishes
        // whenever that flag is set, so instances of this form that resume afterwards close as
        // well.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // leave activity immedeately
            MyApplication.first_run = true;
            finish();
            return true;
        }
        return super.onKeyLongPress(keyCode,event);
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String timesnr;
        // Each handled item returns true; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.opt_timestampview_timestampedit:
                // Opening the edit form needs the delete right; without it the item does nothing
                // but still returns true.
                timesnr = timesNr;
                // need edit permission
                if (XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete)) {
                    Intent i = new Intent(this, FormTimestampEdit.class);
                    i.putExtra("times_nr", timesnr);
                    startActivity(i);
                }
                return true;
            case R.id.opt_timestampview_timestampshowonmap:
                // Shows the entry on a map, as onClickShowGPSLocation does.
                timestamp.ShowInGoogleMaps(this);
                return true;
            case R.id.opt_timestampview_timestampdelete:
                // ask user for confirmation
                final AlertDialog dlgConfirm = new AlertDialog.Builder(this).create();
                // txtObjectDelete is used as a format string filled with the timestamp word.
                dlgConfirm.setTitle(String.format(getString(R.string.txtObjectDelete), getString(R.string.txtTimestamp)));
                dlgConfirm.setMessage(getString(R.string.txtAreYouSure));
                dlgConfirm.setIcon(R.drawable.ic_warning);

                dlgConfirm.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txtYes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The form closes only when XTTimestampDelete reports success;
                                // otherwise it stays open.
                                if (XTFuncs.XTTimestampDelete(timesNr))
                                    finish();
                            }
                        });
                dlgConfirm.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txtNo),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                // The negative button has an empty handler, so choosing No just closes the dialog.
                dlgConfirm.show();
                return true;

            // The home button in the action bar simply finishes this form.
            case android.R.id.home:
                // close current view
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // only show google maps menu entry  if we have some coordinate information
        MenuItem mi = menu.findItem(R.id.opt_timestampview_timestampshowonmap);
        // The map entry is shown when the start latitude or start longitude is above 0; stop
        // coordinates are not checked.
        mi.setVisible(timestamp.startLatitude > 0 || timestamp.startLongitude > 0);

        mi = menu.findItem(R.id.opt_timestampview_timestampdelete);
        // The delete entry's visibility follows rightTimesMove.
        mi.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTimesMove));

        mi = menu.findItem(R.id.opt_timestampview_timestampedit);
        // The edit entry is shown with either the delete right or the comment right.
        mi.setVisible((XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete) || XTFuncs.XTCheckUserright(XTFuncs.rightTimesComment)));

        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Lets XTFuncs set menu icons before the standard handling.
        XTFuncs.ShowIconsInMenu(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    public void readrecord()
    {
        // Blocking database read into timestamp. It runs on a worker thread from ReadRecordTask
        // and on the UI thread from rereadrecord.
        timestamp.read(timesNr);
    }

    public void rereadrecord()
    {
        // Synchronous read and redraw, used after each write so the form shows the stored values
        // at once.
        readrecord();
        displayrecord();
    }

    /**
     * Runs a query with one bound argument and returns column 0 of the first row. No row, a null
     * value or any exception gives defaultValue, and the cursor is closed in finally.
     */
    private static String queryStringValue(String sql, String arg, String defaultValue)
    {
        try
        {
            Cursor c = SqlHelper.database.rawQuery(sql, new String[]{arg});
            try
            {
                if (c.moveToFirst() && !c.isNull(0))
                    return c.getString(0);
                return defaultValue;
            }
            finally
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Same as queryStringValue but returns a long. For example, an itemdate lookup with an unknown
     * key returns the given default of 0L.
     */
    private static long queryLongValue(String sql, String arg, long defaultValue)
    {
        try
        {
            Cursor c = SqlHelper.database.rawQuery(sql, new String[]{arg});
            try
            {
                if (c.moveToFirst() && !c.isNull(0))
                    return c.getLong(0);
                return defaultValue;
            }
            finally
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

 }
