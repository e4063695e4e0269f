package de.pelralia.xtdroid.forms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.TodoTask;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import static de.pelralia.xtdroid.database.SqlHelper.OpenSqlGetFieldValue;
import static de.pelralia.xtdroid.database.SqlHelper.database;
import static de.pelralia.xtdroid.utils.XTFuncs.*;

public class FormTodoView extends Activity {
    /**
     * Ids passed to showDialog and matched in onCreateDialog. Each must be unique, because the
     * activity keys its cached dialogs by this number.
     */
    private final static int DIALOG_DONE_DATE = 0;
    private final static int DIALOG_TASKSTATE = 1;
    private final static int DIALOG_COMMENT = 2;
    private final static int DIALOG_TEXTPHRASE = 3;
    private final static int DIALOG_TASKSTATECOMMENT = 4;
    private final static int DIALOG_PRIORITY = 5;
    private final static int DIALOG_DONE = 6;
    private final static int DIALOG_SUBJECT = 7;
    private final static int DIALOG_FROM = 8;
    private final static int DIALOG_TILL = 9;
    private final static int DIALOG_REPORT = 10;
    private final static int DIALOG_ESTIMATED = 11;
    private final static int DIALOG_PROGRESS = 12;
    private final static int DIALOG_CATEGORY = 13;
    private final static int DIALOG_USERDEF1 = 14;
    private final static int DIALOG_USERDEF2 = 15;
    private final static int DIALOG_USERDEF3 = 16;
    private final static int DIALOG_USERDEF4 = 17;
    private final static int DIALOG_USERDEF5 = 18;
    private final static int TASKMOVE = 1;
    private String todoNr = "";
    /**
     * Static, so the static helpers and every instance share it; handleIntent sets it again on
     * each call.
     */
    private static SharedPreferences preferences;
    /**
     * Cursors behind the text phrase and category list dialogs. They are kept in fields so the
     * click and cancel listeners can move and close them after the dialog has been built.
     */
    private static Cursor textphraseCursor;
    private static Cursor categoryCursor;
    /**
     * True while displayrecord fills the views, so the done checkbox listener can ignore the
     * change events that setChecked fires during a redraw.
     */
    private boolean displaying = false;
    private ProgressBar progressBar = null;
    private TodoTask todoRecord = new TodoTask();
    ActionBar actionBar = null;
    private DatePickerDialog.OnDateSetListener doneDateListener = new DatePickerDialog.OnDateSetListener() {


        @Override

        public void onDateSet(DatePicker view, int year,

                              int monthOfYear, int dayOfMonth) {



            // A GregorianCalendar built from a picker date is local midnight of that day, so the
            // stored millis carry a 00:00 time, which displayrecord later trims from the shown
            // text.
            Calendar c = new GregorianCalendar(year,monthOfYear,dayOfMonth);

            SqlHelper.database.execSQL("update todo set donedate = ?, lastchange = ? where todo_nr = ?", new Object[]{c.getTimeInMillis(), XTUTCNowInMillis(), todoNr});

            rereadrecord();

        }

    };
    /**
     * Same flow as doneDateListener, but writes the start date column tobedonefrom.
     */
    private DatePickerDialog.OnDateSetListener toBeDoneFromListener = new DatePickerDialog.OnDateSetListener() {


        @Override

        public void onDateSet(DatePicker view, int year,

                              int monthOfYear, int dayOfMonth) {



            Calendar c = new GregorianCalendar(year,monthOfYear,dayOfMonth);

            SqlHelper.database.execSQL("update todo set tobedonefrom = ?, lastchange = ? where todo_nr = ?", new Object[]{c.getTimeInMillis(), XTUTCNowInMillis(), todoNr});

            rereadrecord();

        }

    };
    /**
     * Same flow as doneDateListener, but writes the due date column tobedonetill.
     */
    private DatePickerDialog.OnDateSetListener toBeDoneTillListener = new DatePickerDialog.OnDateSetListener() {


        @Override

        public void onDateSet(DatePicker view, int year,

                              int monthOfYear, int dayOfMonth) {



            Calendar c = new GregorianCalendar(year,monthOfYear,dayOfMonth);

            SqlHelper.database.execSQL("update todo set tobedonetill = ?, lastchange = ? where todo_nr = ?", new Object[]{c.getTimeInMillis(), XTUTCNowInMillis(), todoNr});

            rereadrecord();

        }

    };

    /**
     * Runs on each return to the screen, so the record is reloaded after the edit form or another
     * activity may have changed the row.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Foreground dispatch routes NFC tag intents to this activity while it is visible. onPause
        // stops it again, so the two calls must stay paired.
        FormMain.appInstance.NfcSetupForegroundDispatch(this);
        setActivityOrientationSubforms(this);

        // Loading runs in an AsyncTask, and displayrecord only runs from its onPostExecute, after
        // the read has finished.
        new RecordLoadTask().execute();

        // When the shared first_run flag is set, for example by a long back press in
        // onKeyLongPress, the form closes right after the load has started.
        if(MyApplication.first_run)
            this.finish();
    }

    public void rereadrecord() {
        todoRecord.read(todoNr);
        displayrecord();
    }

    private void handleIntent(Intent intent) {
        actionBar = MyApplication.manageActionbar(this,true);
        preferences = PreferencesEdit.getXTPreferences(this);

        // Attach touch handler
        RelativeLayout header = findViewById(R.id.paHeader);
        header.setOnClickListener(new TodoViewClickListener());
        header.setFocusable(true);
		
		progressBar = findViewById(R.id.ProgressBar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("todo_nr")) {
                todoNr = bundle.getString("todo_nr");
            }
        }

        // Check for available NFC Adapter
        if (MyApplication.hasNfcSupport && MyApplication.isNfcAllowed && preferences.getBoolean("usenfc", false)) {
            // NFC handling only runs when the device has NFC, the app allows it and the "usenfc"
            // preference is on, which defaults to off.
            String action = intent.getAction();
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Log.i("Xpert-Timer", "NfcAdapter.ACTION_NDEF_DISCOVERED");
                String type = intent.getType();
                if ("text/plain".equals(type)) {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                    if (FormMain.appInstance.NfcGetWriteMode())
                        FormMain.appInstance.NfcCreateWriterTask(tag, "T " + todoNr);

                }
            }
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                Log.i("Xpert-Timer", "NfcAdapter.ACTION_TECH_DISCOVERED");
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // For a tag found by technology, the tech list is scanned for the Ndef class name.
                // The break stops the scan at the first match, so the write is started at most
                // once per intent.
                String[] techList = tag.getTechList();
                String searchedTech = Ndef.class.getName();
                for (String aTechList : techList) {
                    if (searchedTech.equals(aTechList)) {
                        if (FormMain.appInstance.NfcGetWriteMode())
                            FormMain.appInstance.NfcCreateWriterTask(tag, "T " + todoNr);

                        break;
                    }
                }
            }
        }


    }

    public void displayrecord() {
        TextView lbUserdef1Label;
        TextView lbUserdef2Label;
        TextView lbUserdef3Label;
        TextView lbUserdef4Label;
        TextView lbUserdef5Label;
        RelativeLayout paUserdef1;
        RelativeLayout paUserdef2;
        RelativeLayout paUserdef3;
        RelativeLayout paUserdef4;
        RelativeLayout paUserdef5;
        CheckBox chkDone;
        LinearLayout paComment;

        if (todoRecord == null)
            return;

        final TextView lbComment;
        TextView lbClientname;
        TextView lbProjectname;
        TextView lbTodoCategory;
        TextView lbTodoCategoryColor;
        TextView lbSubject;
        TextView lbPriority;
        TextView lbTaskProgress;
        TextView lbTaskstate;
        TextView lbTaskstateComment;
        TextView lbCreator;
        TextView lbDateCreated;
        TextView lbDoneDate;
        TextView lbReadDate;
        TextView lbToBeDoneFrom;
        TextView lbToBeDoneTill;
        TextView lbUserdef1;
        TextView lbUserdef2;
        TextView lbUserdef3;
        TextView lbUserdef4;
        TextView lbUserdef5;
        TextView lbTotal;
        ImageView ivClients;
        RelativeLayout paTotal;
        RelativeLayout paClientname;
        RelativeLayout paTaskstate;
        RelativeLayout paTaskstateComment;
        RelativeLayout paDateCreated;
        RelativeLayout paCreator;
        RelativeLayout paDoneDate;
        RelativeLayout paReadDate;
        RelativeLayout paToBeDoneFrom;
        RelativeLayout paToBeDoneTill;
        // Medium date with short time. The text " 00:00" is removed further down, so dates stored
        // at midnight show only the date, but only where the locale's short time prints midnight
        // as "00:00".
        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);



        // Set before setChecked runs below and cleared in finally, so an exception while filling
        // views cannot leave checkbox events blocked.
        displaying = true;

        try {

            // Attach layout Items
            paTotal = findViewById(R.id.paTotal);
            paComment = findViewById(R.id.paComment);
            paClientname = findViewById(R.id.paClientname);
            paTaskstate = findViewById(R.id.paTaskstate);
            paTaskstateComment = findViewById(R.id.paTaskstateComment);
            paDateCreated = findViewById(R.id.paDateCreated);
            paCreator = findViewById(R.id.paCreator);
            paDoneDate = findViewById(R.id.paDoneDate);
            paReadDate = findViewById(R.id.paReadDate);
            paToBeDoneFrom = findViewById(R.id.paToBeDoneFrom);
            paToBeDoneTill = findViewById(R.id.paToBeDoneTill);
            TextView lbHeader = findViewById(R.id.lbHeader);
            lbProjectname = findViewById(R.id.lbProjectname);
            lbClientname = findViewById(R.id.lbClientname);
            lbTodoCategory = findViewById(R.id.lbTodoCategory);
            lbTodoCategoryColor = findViewById(R.id.lbTodoCategoryColor);
            lbComment = findViewById(R.id.lbComment);
            lbTotal = findViewById(R.id.lbTotal);
            ivClients = findViewById(R.id.ivClients);
            chkDone = findViewById(R.id.chkbxDone);
            lbTaskstate = findViewById(R.id.lbTaskstate);
            lbTaskstateComment = findViewById(R.id.lbTaskstateComment);
            lbSubject = findViewById(R.id.lbSubject);
            lbPriority = findViewById(R.id.lbPriority);
            lbTaskProgress = findViewById(R.id.lbTaskProgress);
            lbCreator = findViewById(R.id.lbCreator);
            lbDateCreated = findViewById(R.id.lbDateCreated);
            lbDoneDate = findViewById(R.id.lbDoneDate);
            lbReadDate = findViewById(R.id.lbReadDate);
            lbToBeDoneFrom = findViewById(R.id.lbToBeDoneFrom);
            lbToBeDoneTill = findViewById(R.id.lbToBeDoneTill);

            lbUserdef1 = findViewById(R.id.lbUserdef1);
            lbUserdef2 = findViewById(R.id.lbUserdef2);
            lbUserdef3 = findViewById(R.id.lbUserdef3);
            lbUserdef4 = findViewById(R.id.lbUserdef4);
            lbUserdef5 = findViewById(R.id.lbUserdef5);

            lbUserdef1Label = findViewById(R.id.lbUserdef1Label);
            lbUserdef2Label = findViewById(R.id.lbUserdef2Label);
            lbUserdef3Label = findViewById(R.id.lbUserdef3Label);
            lbUserdef4Label = findViewById(R.id.lbUserdef4Label);
            lbUserdef5Label = findViewById(R.id.lbUserdef5Label);

            paUserdef1 = findViewById(R.id.paUserdef1);
            paUserdef2 = findViewById(R.id.paUserdef2);
            paUserdef3 = findViewById(R.id.paUserdef3);
            paUserdef4 = findViewById(R.id.paUserdef4);
            paUserdef5 = findViewById(R.id.paUserdef5);

            lbHeader.setText(getString(R.string.titleTodoView));

            lbSubject.setText(XTBuildTodoSubject(todoRecord.subject, todoRecord.todoNumber, false));

            // The activity title and the action bar title both take the header text.
            setTitle(((TextView) findViewById(R.id.lbHeader)).getText());

            if (findViewById(R.id.lbHeader) != null) {
                actionBar.setTitle(((TextView) findViewById(R.id.lbHeader)).getText());
            }
            lbProjectname.setText(XTBuildProjectname("", todoRecord.mainProjectName, todoRecord.projectName, todoRecord.projectNumber, 0L, todoRecord.mainProjectNumber));
            lbClientname.setText(XTBuildClientname(todoRecord.clientName, todoRecord.clientId));

            lbTodoCategory.setText(XTGetTodoCategoryname(todoRecord.todoCategoryNr));
            // Reads the category color as an int, with 0 when the category row or its value is
            // missing.
            int categoryColor = readFieldValue("select color from todocategory where todocategory_nr = ?", String.valueOf(todoRecord.todoCategoryNr), 0);
            // Only positive values count as a color. The low 24 bits are formatted as #RRGGBB, so
            // 255 becomes "#0000FF", and parseColor makes it fully opaque. Zero or negative values
            // fall back to black text.
            if(categoryColor > 0)
                lbTodoCategory.setTextColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & categoryColor)));
            else
                lbTodoCategory.setTextColor(Color.BLACK);

            // The color swatch uses the same rule, but stays transparent when no positive color is
            // stored.
            if(categoryColor > 0)
                lbTodoCategoryColor.setBackgroundColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & categoryColor)));
            else
                lbTodoCategoryColor.setBackgroundColor(Color.TRANSPARENT);

            lbComment.setText(todoRecord.comment);
            // The comment row shows only when the comment is non-empty and the user is not a sync
            // user. A long press on it opens the text phrase list.
            paComment.setVisibility(!(todoRecord.comment.equals("") || XTIsSyncUser()) ? View.VISIBLE : View.GONE);

            lbUserdef1.setText(todoRecord.userDefined1);
            lbUserdef2.setText(todoRecord.userDefined2);
            lbUserdef3.setText(todoRecord.userDefined3);
            lbUserdef4.setText(todoRecord.userDefined4);
            lbUserdef5.setText(todoRecord.userDefined5);
            lbUserdef1Label.setText(XTGetUserdefFieldnameTodos(1));
            lbUserdef2Label.setText(XTGetUserdefFieldnameTodos(2));
            lbUserdef3Label.setText(XTGetUserdefFieldnameTodos(3));
            lbUserdef4Label.setText(XTGetUserdefFieldnameTodos(4));
            lbUserdef5Label.setText(XTGetUserdefFieldnameTodos(5));

            // User fields show only for sync users who have "showuserfields" on, which defaults to
            // on.
            Boolean doShowip = XTIsSyncUser() && preferences.getBoolean("showuserfields", true);
            // A label starting with "_" hides its row. For example, a label "_spare" hides user
            // field 1 even for a sync user.
            paUserdef1.setVisibility(!lbUserdef1Label.getText().subSequence(0, 1).equals("_") && doShowip ? View.VISIBLE : View.GONE);
            paUserdef2.setVisibility(!lbUserdef2Label.getText().subSequence(0, 1).equals("_") && doShowip ? View.VISIBLE : View.GONE);
            paUserdef3.setVisibility(!lbUserdef3Label.getText().subSequence(0, 1).equals("_") && doShowip ? View.VISIBLE : View.GONE);
            paUserdef4.setVisibility(!lbUserdef4Label.getText().subSequence(0, 1).equals("_") && doShowip ? View.VISIBLE : View.GONE);
            paUserdef5.setVisibility(!lbUserdef5Label.getText().subSequence(0, 1).equals("_") && doShowip ? View.VISIBLE : View.GONE);

            TextView sepUserdefs = findViewById(R.id.sepUserdefs);
            // The separator hides only when all five user field rows are hidden.
            sepUserdefs.setVisibility(paUserdef1.getVisibility() == View.GONE && paUserdef2.getVisibility() == View.GONE && paUserdef3.getVisibility() == View.GONE && paUserdef4.getVisibility() == View.GONE && paUserdef5.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);

            // Priority colors go by enum ordinal: 0 to 2 are red, 3 is black, and any higher
            // ordinal is light green. A null priority leaves both the text and the color
            // unchanged.
            if (todoRecord.priority != null) {
                lbPriority.setText(todoRecord.priority.getName(this));
                switch (todoRecord.priority.ordinal()) {
                    case 0:
                    case 1:
                    case 2:
                        lbPriority.setTextColor(getResources().getColor(R.color.red));
                        break;
                    case 3:
                        lbPriority.setTextColor(getResources().getColor(R.color.black));
                        break;
                    default:
                        lbPriority.setTextColor(getResources().getColor(R.color.lightgreen));
                        break;
                }
            }
            // Progress is shown as an integer percent with locale grouping, so 35 becomes "35%".
            lbTaskProgress.setText(NumberFormat.getIntegerInstance().format(todoRecord.progress) + "%");
            // State colors go by ordinal: 0, 1, 4, 6 and 7 are black; 11 to 16 are blue; 2 and 9
            // are light green; every other ordinal is red. Reordering the enum changes these
            // colors.
            if (todoRecord.taskState != null) {
                lbTaskstate.setText(todoRecord.taskState.getName(this));
                switch (todoRecord.taskState.ordinal()) {
                    case 0:
                    case 1:
                    case 4:
                    case 6:
                    case 7:
                        lbTaskstate.setTextColor(getResources().getColor(R.color.black));
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        lbTaskstate.setTextColor(getResources().getColor(R.color.blue));
                        break;
                    case 2:
                    case 9:
                        lbTaskstate.setTextColor(getResources().getColor(R.color.lightgreen));
                        break;
                    default:
                        lbTaskstate.setTextColor(getResources().getColor(R.color.red));
                        break;
                }
            }
            paTaskstate.setVisibility(View.VISIBLE);

            lbTaskstateComment.setText(todoRecord.taskStateComment);
            // The state comment row hides when the comment is empty.
            paTaskstateComment.setVisibility(todoRecord.taskStateComment.equals("") ? View.GONE : View.VISIBLE);

            // Shows the time spent and, when an estimate exists, appends it in parentheses after
            // the estimated label. With an estimate of 0, only the time spent is shown.
            lbTotal.setText(XTMinutesToTimeStringTextual(this, todoRecord.minutesNeeded, true) + ((todoRecord.minutesEstimated == 0) ? "" : " (" + getString(R.string.txtEstimatedColon) + " " + XTMinutesToTimeStringTextual(this, todoRecord.minutesEstimated, true) + ")"));
            // The whole time row hides only when both the estimate and the time spent are zero.
            paTotal.setVisibility((todoRecord.minutesEstimated == 0 && todoRecord.minutesNeeded == 0) ? View.GONE : View.VISIBLE);

            // A done date of 0 millis means not done. This setChecked fires the listener attached
            // by an earlier displayrecord call, and the displaying flag blocks it.
            chkDone.setChecked(todoRecord.doneDate.getTimeInMillis() != 0);
            // Without the edit right the checkbox is shown but disabled.
            chkDone.setEnabled(XTCheckUserright(XTFuncs.rightTodoEdit));

            lbCreator.setText(todoRecord.creatorName);

            // Each date line is a short weekday followed by the formatted date. A date stored at
            // local midnight drops its " 00:00" time part.
            lbDateCreated.setText(XTGetWeekDayShort(todoRecord.dateCreated) + " " + f.format(todoRecord.dateCreated.getTimeInMillis()).replace(" 00:00", ""));
            lbDoneDate.setText(XTGetWeekDayShort(todoRecord.doneDate) + " " + f.format(todoRecord.doneDate.getTimeInMillis()).replace(" 00:00", ""));
            lbReadDate.setText(XTGetWeekDayShort(todoRecord.readDate) + " " + f.format(todoRecord.readDate.getTimeInMillis()).replace(" 00:00", ""));
            lbToBeDoneFrom.setText(XTGetWeekDayShort(todoRecord.startDate) + " " + f.format(todoRecord.startDate.getTimeInMillis()).replace(" 00:00", ""));
            lbToBeDoneTill.setText(XTGetWeekDayShort(todoRecord.dueDate) + " " + f.format(todoRecord.dueDate.getTimeInMillis()).replace(" 00:00", ""));
            // Start and due dates turn red once they are set and not later than now. They stay
            // black when unset (0) or in the future.
            lbToBeDoneFrom.setTextColor(todoRecord.startDate.getTimeInMillis() > 0 && todoRecord.startDate.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis() ? getResources().getColor(R.color.red) : getResources().getColor(R.color.black));
            lbToBeDoneTill.setTextColor(todoRecord.dueDate.getTimeInMillis() > 0 && todoRecord.dueDate.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis() ? getResources().getColor(R.color.red) : getResources().getColor(R.color.black));
            // The creator row hides for the empty GUID constant, and each date row hides when its
            // millis are 0.
            paCreator.setVisibility(todoRecord.creatorNr.equals(XTFuncs.emptyGuid) ? View.GONE : View.VISIBLE);
            paDoneDate.setVisibility(todoRecord.doneDate.getTimeInMillis() == 0 ? View.GONE : View.VISIBLE);
            paReadDate.setVisibility(todoRecord.readDate.getTimeInMillis() == 0 ? View.GONE : View.VISIBLE);
            paToBeDoneFrom.setVisibility(todoRecord.startDate.getTimeInMillis() == 0 ? View.GONE : View.VISIBLE);
            paToBeDoneTill.setVisibility(todoRecord.dueDate.getTimeInMillis() == 0 ? View.GONE : View.VISIBLE);
            // The client row and its icon hide when the client number equals this fixed identifier
            // string.
            paClientname.setVisibility(todoRecord.clientNr.equals("11111111-1111-1111-1111-111111111111") ? View.GONE : View.VISIBLE);
            ivClients.setVisibility(todoRecord.clientNr.equals("11111111-1111-1111-1111-111111111111") ? View.GONE : View.VISIBLE);
            // The main scroll view becomes visible only after all fields are filled.
            findViewById(R.id.svMain).setVisibility(View.VISIBLE);
        }
        finally {
            displaying = false;
        }

        // These listeners are attached after the finally block, so the first fill never reaches
        // them. Each later redraw replaces them with new instances.
        paComment.setOnLongClickListener(new View.OnLongClickListener() {

            @Override

            public boolean onLongClick(View v) {

                showDialog(DIALOG_TEXTPHRASE);

                return true;

            }

        });


        chkDone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Ignores the change that displayrecord itself makes through setChecked.
                if (displaying)
                    return;

                if(!XTCheckUserright(XTFuncs.rightTodoEdit))
                    return;

                if (isChecked)
                    XTTodoSetTaskstate(todoNr, XTTaskState.Done);
                else
                    XTTodoSetTaskstate(todoNr, XTTaskState.InProgress);

                rereadrecord();
            }

        });


        // Hands back the current intent as the result, so a caller that started this form for a
        // result gets RESULT_OK with the same extras.
        setResult(RESULT_OK, getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // See which child activity is calling us back.
        switch (requestCode) {
            case TASKMOVE:
                if (resultCode == RESULT_OK && intent != null) {


                    XTTaskMoveToProject(todoNr, intent.getAction().toString());

                    rereadrecord();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onClickClientView(View v) {
        XTVibrateOnClick();
        // Show clientview
        XTShowFormClientView(v, todoRecord.clientNr);
    }

    public void onClickProjectView(View v) {
        XTVibrateOnClick();
        // Show projectview
        XTShowFormProjectView(v, todoRecord.projectNr);
    }

    public void onClickSetComment(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_COMMENT);
    }

    @SuppressWarnings("deprecation")
    public void onClickSetDate(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();
    }

    public void onClickSetDone(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_DONE);
    }

    public void onClickSetPriority(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_PRIORITY);
    }

    public void onClickSetProgress(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_PROGRESS);
    }

    /**
     * Opens the project selector; its result comes back in onActivityResult under TASKMOVE.
     */
    public void onClickSetProject(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        Intent intent = new Intent(v.getContext(), FormProjectSelector.class);

        startActivityForResult(intent, TASKMOVE);
    }

    public void onClickSetSubject(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_SUBJECT);
    }

    /**
     * The state dialog is removed before it is shown, so it is rebuilt and its checked row matches
     * the state stored now. The text dialogs stay cached after first use.
     */
    public void onClickSetTaskstate(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        removeDialog(DIALOG_TASKSTATE);
        showDialog(DIALOG_TASKSTATE);
    }

    public void onClickSetTaskstateComment(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_TASKSTATECOMMENT);
    }

    /**
     * Opens the start date picker, whose result goes to toBeDoneFromListener.
     */
    public void onClickSetToBeDoneFrom(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_FROM);
    }

    public void onClickSetToBeDoneTill(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_TILL);
    }

    public void onClickSetTodoCategory(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_CATEGORY);
    }

    /**
     * The five user field handlers differ only in the dialog id, which onCreateDialog turns into
     * the field index.
     */
    public void onClickSetUserdef1(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_USERDEF1);
    }

    public void onClickSetUserdef2(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_USERDEF2);
    }

    public void onClickSetUserdef3(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_USERDEF3);
    }

    public void onClickSetUserdef4(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_USERDEF4);
    }

    public void onClickSetUserdef5(View v) {
        if(!XTCheckUserright(XTFuncs.rightTodoEdit))
            return;

        XTVibrateOnClick();

        showDialog(DIALOG_USERDEF5);
    }

    public void onClickTimestampList(View v) {
        XTVibrateOnClick();

        XTShowFormReportTimestamps(this, "", "", todoNr, null, null, XTDateRangeMode.ALL, "");
    }

    /**
     * The layout must be set before handleIntent, because handleIntent looks up the header and
     * progress bar views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todoview);

        // Handle the starting intent
        Intent intent = getIntent();

        handleIntent(intent);

    }

    /**
     * The activity calls this the first time each id is shown, and again only after removeDialog;
     * any id without a case returns null. The listeners capture the local values, so one
     * ContentValues serves one built dialog, and its keys are overwritten on each save.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        @SuppressWarnings("deprecation")
        LayoutInflater factory;
        View dialogView;
        final ContentValues values = new ContentValues();
        Dialog dlg = null;
        // At most two decimals and no grouping, so 1.5 stays "1.5" and 2.0 becomes "2", using the
        // default locale's decimal sign.
        DecimalFormat decimalFormat = new DecimalFormat("####0.##");
        switch (id) {
            case DIALOG_DONE_DATE: {
                // The picker opens on this fixed initial date, not on the stored done date. As in
                // Calendar, months count from 0.
                DatePickerDialog dateDialog = new DatePickerDialog(this, doneDateListener, 2010, 1, 1);

                dlg = dateDialog;
                break;
            }
            case DIALOG_TASKSTATE: {



				// State names are loaded into a raw list and shown as single-choice rows.
				ArrayList states = new ArrayList();



				XTTaskstatesReadToList(this,states);



				ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_single_choice,states);



				// The checked row is the state stored now, or NotStarted when the row or its value
				// is missing.
				XTTaskState state = XTTaskState.fromInteger(
						readFieldValue("select taskstate from todo where todo_nr = ?", todoNr, XTTaskState.NotStarted.getValue()));



				dlg = new AlertDialog.Builder(this)

                .setTitle(getString(R.string.txtTitleTaskstate))

                .setSingleChoiceItems(adapter, state.ordinal(),

                        new Dialog.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog,

                                                int which) {



                                // The clicked row index is used as an enum ordinal, so the list
                                // built by XTTaskstatesReadToList must follow the order of
                                // XTTaskState.values().
                                XTTaskState state = XTTaskState.values()[which];

                                XTTodoSetTaskstate(todoNr, state);



                                rereadrecord();

                                dialog.dismiss();

                                // Removed after use, so the next opening rebuilds the list with
                                // the new state checked.
                                removeDialog(DIALOG_TASKSTATE);

                            }

                        }

                        ).create();

                break;
            }
            // Multi-line editor for the comment. The text is read from the database only when the
            // dialog is first built, and later openings show the cached editor.
            case DIALOG_COMMENT: {
                factory = LayoutInflater.from(this);

                final View view = factory.inflate(R.layout.dialog_text_entry, null);

                final EditText commentEdit = view.findViewById(R.id.text_edit);

                commentEdit.setSingleLine(false);

                commentEdit.setMinLines(2);

                commentEdit.setText(readFieldValue("select comment from todo where todo_nr = ?", todoNr, ""));



                dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.txtComment))

                .setView(view).setPositiveButton(getString(R.string.txtOk),

                        new DialogInterface.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog,

                                                int which) {



                                // Writes the edited text and the change time in one update, then
                                // redraws.
                                values.put("lastchange", XTUTCNowInMillis());

                                values.put("comment", ((EditText) view.findViewById(R.id.text_edit)).getText().toString());

                                database.update("todo", values, "todo_nr = ?", new String[]{todoNr});

                                rereadrecord();



                            }



                        }).setNegativeButton(getString(R.string.txtCancel),

                                new DialogInterface.OnClickListener() {



                                    @Override

                                    public void onClick(DialogInterface dialog,

                                                        int whichButton) {

                                    }
                                }).create();

                break;
            }
            // Picking a phrase replaces the whole comment with column 0 of the phrase row.
            case DIALOG_TEXTPHRASE:
                final SimpleCursorAdapter adapter = XTFuncs.CreateCursorAdapterTextphrase(this);

                // Keeps the adapter's cursor so the listeners can read the clicked row and then
                // close it.
                textphraseCursor = adapter.getCursor();

                dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.txtTextphrases))

                .setAdapter(adapter,

                        new Dialog.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog,

                                                int which) {

                                // Move cursor to clicked position

                                textphraseCursor.moveToPosition(which);

                                // update field

                                values.put("lastchange", XTUTCNowInMillis());

                                values.put("comment", textphraseCursor.getString(0));

                                database.update("todo", values, "todo_nr = ?", new String[]{todoNr});



                                rereadrecord();



                                // close dialog

                                FormTodoView.this.removeDialog(DIALOG_TEXTPHRASE);

                                // The dialog is removed and the cursor closed on both pick and
                                // cancel, so each opening builds a fresh adapter and cursor.
                                textphraseCursor.close();

                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override

                            public void onCancel(DialogInterface dialog) {

                                FormTodoView.this.removeDialog(DIALOG_TEXTPHRASE);

                                textphraseCursor.close();

                            }

                        }).create();



                break;
            // Same flow as the comment dialog, but reads and writes the taskstatecomment column.
            case DIALOG_TASKSTATECOMMENT: {
                factory = LayoutInflater.from(this);

                final View view = factory.inflate(R.layout.dialog_text_entry, null);

                final EditText commentEdit = view.findViewById(R.id.text_edit);

                commentEdit.setSingleLine(false);

                commentEdit.setMinLines(2);

                commentEdit.setText(readFieldValue("select taskstatecomment from todo where todo_nr = ?", todoNr, ""));



                dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.txtTaskstateComment))

                .setView(view).setPositiveButton(getString(R.string.txtOk),

                        new DialogInterface.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog,

                                                int which) {



                                values.put("lastchange", XTUTCNowInMillis());

                                values.put("taskstatecomment", ((EditText) view.findViewById(R.id.text_edit)).getText().toString());

                                database.update("todo", values, "todo_nr = ?", new String[]{todoNr});

                                rereadrecord();



                            }



                        }).setNegativeButton(getString(R.string.txtCancel),

                                new DialogInterface.OnClickListener() {



                                    @Override

                                    public void onClick(DialogInterface dialog,

                                                        int whichButton) {

                                    }
                                }).create();

                break;
            }
            case DIALOG_PRIORITY: {



                // Uses 3 when no value is stored, and the stored number is used directly as the
                // checked row index.
                int priority = readFieldValue("select priority from todo where todo_nr = ?", todoNr, 3);



                dlg = new AlertDialog.Builder(this)

                .setTitle(getString(R.string.txtTitlePriority))

                .setSingleChoiceItems(R.array.select_dialog_priority, priority,



                        new Dialog.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog,

                                                int which) {

                                // The row index becomes the stored priority. The order of
                                // select_dialog_priority must therefore match the values that
                                // priority.getName and the color switch in displayrecord expect.
                                database.execSQL("update todo set priority = ?, lastchange = ? where todo_nr = ?", new Object[]{which, XTUTCNowInMillis(), todoNr});



                                rereadrecord();

                                dialog.dismiss();

                                removeDialog(DIALOG_PRIORITY);

                            }

                        }

                        ).create();



                break;
            }
            // Report menu. Only the first entry opens a report; every choice closes the dialog.
            case DIALOG_REPORT: {
                dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.menuReports))

                .setItems(R.array.select_dialog_reports, new DialogInterface.OnClickListener() {



                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {



                            GregorianCalendar cal = new GregorianCalendar();



                            // 10 - Timestampliste anzeigen

                            XTShowFormReportTimestamps(FormTodoView.this, "", "", todoNr, cal, cal, XTDateRangeMode.WEEK, "");
                        }

                        dialog.dismiss();

                    }

                }

        ).create();

                break;
            }
            // Shows the estimate in hours and saves it in minutes. For example, 90 stored minutes
            // show as 1.5; if the entered text parses to 1.5, 90 minutes are saved.
            case DIALOG_ESTIMATED: {
                int minutes = readFieldValue("select minutesestimated from todo where todo_nr = ?", todoNr, 0);

                factory = LayoutInflater.from(this);

                dialogView = factory.inflate(R.layout.dialog_number_decimal_entry, null);

                ((EditText) dialogView.findViewById(R.id.text_edit)).setText(decimalFormat.format((float) minutes / 60));



                dlg = new AlertDialog.Builder(FormTodoView.this)

                .setTitle(getString(R.string.txtTitleEstimated))

                .setView(dialogView)

                .setPositiveButton(getString(R.string.txtOk), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        EditText hours = dialogView.findViewById(R.id.text_edit);

                        values.put("lastchange", XTUTCNowInMillis());

                        // The cast drops any fraction of a minute, so 0.01 hours (0.6 minutes) is
                        // saved as 0.
                        values.put("minutesestimated", (int) (XTParseFloat(hours.getText().toString()) * 60.0));

                        database.update("todo", values, "todo_nr = ?", new String[]{todoNr});

                        rereadrecord();



                        // Removed after saving, so the next opening shows the new value.
                        removeDialog(DIALOG_ESTIMATED);

                    }

                })
                .setNegativeButton(getString(R.string.txtCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

                break;
            }
            // Slider dialog for progress, in percent.
            case DIALOG_PROGRESS: {
                factory = LayoutInflater.from(this);

                View sliderView = factory.inflate(R.layout.dialog_slider_entry, null);

                final SeekBar sliderEdit = sliderView.findViewById(R.id.slider_edit);



                // The prefill is read twice: as an int for the slider, and as text for the label,
                // where a missing value gives "" and the label shows just "%".
                sliderEdit.setProgress(readFieldValue("select progress from todo where todo_nr = ?", todoNr, 0));
                ((TextView) sliderView.findViewById(R.id.slider_view)).setText(readFieldValue("select progress from todo where todo_nr = ?", todoNr, "") + "%");

                sliderEdit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {



                    @Override

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }



                    @Override

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }



                    // Only the label follows the slider here, in steps of 5. Integer division
                    // drops the remainder before Math.round, so 37 shows as 35 and 39 also shows
                    // as 35.
                    @Override

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {



                        // Trim progress to interval of 5 steps.

                        progress = Math.round(progress / 5) * 5;



                        ((TextView) sliderView.findViewById(R.id.slider_view)).setText(String.format(Locale.getDefault(), "%d%%", progress));



                    }

                });



                dlg = new AlertDialog.Builder(this)

                .setTitle(getString(R.string.txtTitleProgress)).setView(sliderView)

                .setPositiveButton(this.getString(R.string.txtOk), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The saved value uses the same stepping, so the stored number matches the
                        // label; a slider at 99 saves 95.
                        int progress = ((SeekBar) sliderView.findViewById(R.id.slider_edit)).getProgress();

                        // Trim progress to interval of 5 steps.

                        progress = Math.round(progress / 5) * 5;

                        database.execSQL("update todo set progress = ?,lastchange = ? where todo_nr = ?", new Object[]{progress, XTUTCNowInMillis(), todoNr});



                        rereadrecord();



                    }

                })
                .setNegativeButton(this.getString(R.string.txtCancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {



                    }

                }).create();

                break;
            }
            case DIALOG_CATEGORY:

                final SimpleCursorAdapter categoryAdapter = XTFuncs.CreateCursorAdapterTodoCategory(this);

                categoryCursor = categoryAdapter.getCursor();



                dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.txtTodoCategory))

                .setSingleChoiceItems(categoryAdapter, XTFuncs.getAdapterPositionById(categoryAdapter,
                        XTGetIdFromTodoCategoryNr(readFieldValue("select todocategory_nr from todo where todo_nr = ?", todoNr, "11111111-1111-1111-1111-111111111111"))),





                        new Dialog.OnClickListener() {



                            @Override

                            public void onClick(DialogInterface dialog,

                                                int which) {



                                // Move cursor to clicked position

                                categoryCursor.moveToPosition(which);

                                // update field

                                values.put("lastchange", XTUTCNowInMillis());

                                values.put("todocategory_nr",categoryCursor.getString(2));

                                database.update("todo", values, "todo_nr = ?", new String[]{todoNr});

                                rereadrecord();



                                // close dialog

                                FormTodoView.this.removeDialog(DIALOG_CATEGORY);

                                // As with the text phrase dialog, the dialog is removed and the
                                // cursor closed on both pick and cancel.
                                categoryCursor.close();



                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override

                            public void onCancel(DialogInterface dialog) {

                                FormTodoView.this.removeDialog(DIALOG_CATEGORY);

                                categoryCursor.close();

                            }

                        }).create();



                break;
            case DIALOG_FROM: {
                // Same fixed initial date as the done date picker; the picked day goes to
                // toBeDoneFromListener.
                DatePickerDialog dateDialog = new DatePickerDialog(this,
                        toBeDoneFromListener, 2010, 1, 1);


                dlg = dateDialog;

                break;
            }case DIALOG_SUBJECT: {
                // Subject editor, with the same flow and caching as the comment dialog, writing
                // the subject column.
                factory = LayoutInflater.from(this);

                final View view = factory.inflate(R.layout.dialog_text_entry, null);

                final EditText commentEdit = view.findViewById(R.id.text_edit);

                commentEdit.setSingleLine(false);

                commentEdit.setMinLines(2);

                commentEdit.setText(readFieldValue("select subject from todo where todo_nr = ?", todoNr, ""));



                dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.txtSubject))

                .setView(view).setPositiveButton(getString(R.string.txtOk),

                        new DialogInterface.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog,

                                                int which) {



                                values.put("lastchange", XTUTCNowInMillis());

                                values.put("subject", ((EditText) view.findViewById(R.id.text_edit)).getText().toString());

                                database.update("todo", values, "todo_nr = ?", new String[]{todoNr});

                                rereadrecord();



                            }



                        }).setNegativeButton(getString(R.string.txtCancel),

                                new DialogInterface.OnClickListener() {



                                    @Override

                                    public void onClick(DialogInterface dialog,

                                                        int whichButton) {

                                    }
                                }).create();

                break;
            }case DIALOG_TILL: {
                // Due date picker; the picked day goes to toBeDoneTillListener.
                DatePickerDialog dateDialog = new DatePickerDialog(this,
                        toBeDoneTillListener, 2010, 1, 1);

                dlg = dateDialog;

                break;
            }case DIALOG_USERDEF1:
            case DIALOG_USERDEF2:
            case DIALOG_USERDEF3:
            case DIALOG_USERDEF4:
            case DIALOG_USERDEF5: {
                factory = LayoutInflater.from(this);

                final View view = factory.inflate(R.layout.dialog_text_entry, null);



                final EditText textEdit = view.findViewById(R.id.text_edit);

                // The tag holds the field index 1 to 5. DIALOG_USERDEF3 is 16, and 16 − 14 + 1
                // gives 3, which selects column userdefined3.
                textEdit.setTag(id - DIALOG_USERDEF1 + 1);

                textEdit.setSingleLine(true);

                // Locale.US keeps the digit in the column name ASCII whatever the device locale.
                textEdit.setText(readFieldValue(String.format(Locale.US,"select userdefined%d from todo where todo_nr = ?", (int)textEdit.getTag()), todoNr, ""));



                dlg = new AlertDialog.Builder(this)

                .setTitle(getString(R.string.txtUserfield))

                .setView(view)

                .setPositiveButton(getString(R.string.txtOk), new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog,

                                        int which) {



                        EditText textEdit = view.findViewById(R.id.text_edit);



                        values.put("lastchange", XTUTCNowInMillis());

                        // The save handler reads the index back from the tag, so the column
                        // written is the one that was read when the dialog was built.
                        values.put(String.format(Locale.US,"userdefined%d", (int)textEdit.getTag()), textEdit.getText().toString());

                        database.update("todo", values, "todo_nr = ?", new String[]{todoNr});

                        rereadrecord();



                    }



                }).setNegativeButton(getString(R.string.txtCancel),

                        new DialogInterface.OnClickListener() {



                            @Override

                            public void onClick(DialogInterface dialog,

                                                int whichButton) {

                            }
                        }).create();



                break;
            }
            default:
                break;

        }
        // Null for ids without a case, which the activity then shows no dialog for.
        return dlg;
    }


    /**
     * Items are shown or hidden later, in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.todoview_menu, menu);
        return true;
    }

    /**
     * A long press on back sets the shared first_run flag and closes the form. While the flag
     * stays set, onResume closes this form as well.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyApplication.first_run = true;
            this.finish();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }


    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Make menu icons visible
        ShowIconsInMenu(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    // Interception while the app is running
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {



            // Home is used to return to the app
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.opt_todoview_todostart:
                XTProjectStart(preferences, "", todoNr);
                this.finish();
                return true;

            case R.id.opt_todoview_todoedit:
                XTShowFormTodoEdit(this, todoNr);
                return true;

            case R.id.opt_todoview_manualentry:
                // Add new timestamp

                XTShowFormTimestampAdd(this, "", todoNr);
                return true;

            case R.id.opt_todoview_showproject:
                // Show projectview

                XTShowFormProjectView(this, todoRecord.projectNr);

                return true;

            case R.id.opt_todoview_showclient:
                // Show clientview

                XTShowFormClientView(this, todoRecord.clientNr);

                return true;

            case R.id.opt_todoview_timestamplist:
                // timestamps view

                XTShowFormReportTimestamps(this, "", "", todoNr, null, null, XTDateRangeMode.ALL, "");

                return true;

            // Asks for confirmation first. The form only closes when XTTodoDelete reports success,
            // and No just dismisses the dialog.
            case R.id.opt_todoview_tododelete:

                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(String.format(getString(R.string.txtObjectDelete), getString(R.string.txtTask)));
                dialog.setMessage(getString(R.string.txtAreYouSure));
                dialog.setIcon(R.drawable.ic_warning);

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (XTTodoDelete(todoNr)) {
                                    FormTodoView.this.finish();
                                }

                            }
                        });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                dialog.show();

                return true;


            // Only switches write mode on. The write itself happens when the next tag intent
            // reaches handleIntent.
            case R.id.opt_todoview_writenfc:
                // Tell that we want to write.
                FormMain.appInstance.NfcSwitchWriteModeOn(this);
                return true;
            case R.id.opt_todoview_createqrcode:
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setTitle(getString(R.string.txtScannerDownloadAlertTitle));
                integrator.setMessage(getString(R.string.txtScannerDownloadAlertMessage));
                integrator.setButtonYesByID(android.R.string.yes);
                integrator.setButtonNoByID(android.R.string.no);
                integrator.shareText(todoNr);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops the NFC foreground dispatch that onResume started.
     */
    @Override
    public void onPause() {
        super.onPause();
        FormMain.appInstance.NfcStopForegroundDispatch(this);
    }

    // Setup the menu according to the user settings / rights.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility rules: QR sharing needs "usebarcode" (default on), and NFC writing needs the
        // same conditions as tag handling in handleIntent. Delete, edit, start and manual entry
        // are each tied to their own user right.
        MenuItem item;

        item = menu.findItem(R.id.opt_todoview_createqrcode);
        item.setVisible(preferences.getBoolean("usebarcode", true));

        item = menu.findItem(R.id.opt_todoview_writenfc);
        item.setVisible(MyApplication.hasNfcSupport && MyApplication.isNfcAllowed && preferences.getBoolean("usenfc", false));

        item = menu.findItem(R.id.opt_todoview_tododelete);
        item.setVisible(XTCheckUserright(XTFuncs.rightTodoView));

        item = menu.findItem(R.id.opt_todoview_todoedit);
        item.setVisible(XTCheckUserright(XTFuncs.rightTodoEdit));

        item = menu.findItem(R.id.opt_todoview_todostart);
        item.setVisible(XTCheckUserright(XTFuncs.rightTimesEdit));

        item = menu.findItem(R.id.opt_todoview_manualentry);
        item.setVisible(XTCheckUserright(XTFuncs.rightTimestampAdd));

        return true;
    }

    public void readrecord() {

        todoRecord.read(todoNr);

    }

    private static int readFieldValue(String sql, String arg, int defaultValue) {
        Cursor cursor = database.rawQuery(sql, new String[]{arg});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getInt(0);
            return defaultValue;
        } finally {
            // Closing in finally releases the cursor on both the value return and the default
            // return, and also when reading throws.
            cursor.close();
        }
    }

    /**
     * String variant of the helper, with the same default and close rules. The progress label uses
     * it to get the number as text.
     */
    private static String readFieldValue(String sql, String arg, String defaultValue) {
        Cursor cursor = database.rawQuery(sql, new String[]{arg});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
            return defaultValue;
        } finally {
            cursor.close();
        }
    }

    // Opens the todo editor when the header is clicked
    private class TodoViewClickListener implements View.OnClickListener {

        TodoViewClickListener() {
        }

        @Override
        public void onClick(View v) {
            XTVibrateOnClick();

            // Show todo edit form
            XTShowFormTodoEdit(v, todoNr);
        }

    }

    /**
     * Loads the record in the background. The progress bar shows in onPreExecute, readrecord runs
     * on the worker thread, and displayrecord runs in onPostExecute on the UI thread before the
     * bar hides.
     */
    private class RecordLoadTask extends AsyncTask<Void, Void, Boolean> {

        RecordLoadTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Read the todo record
            readrecord();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean todo) {
            super.onPostExecute(todo);

            // Views may only be touched on the UI thread, so the record is drawn here and not in
            // doInBackground.
            displayrecord();
			
			progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
        }

    }
}
