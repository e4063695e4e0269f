package de.pelralia.xtdroid.forms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.TimeEntry;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import static de.pelralia.xtdroid.utils.XTFuncs.*;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FormTimestampEdit extends Activity
{	
	/**
	 * Task the entry had when the form was filled. saverecord subtracts previousMinutes from this
	 * task when the user moves the entry to another task.
	 */
	private static String todoNr = "";
	private static String selectedTodoNr = "";
	/**
	 * Set by the price group spinner listener and by loading an existing entry; written to
	 * pricegroup_nr.
	 */
	private static String pricegroupNr = "";
	static String activityNr = "";
	/**
	 * Minutes the entry already counted when it was loaded, or 0 for a new entry. saverecord adds
	 * only minutesNeeded minus this value to an unchanged project or task.
	 */
	private static long previousMinutes=0;
	/**
	 * Cursor behind the text phrase dialog (id 4). It is closed both when a phrase is picked and
	 * when the dialog is cancelled.
	 */
	private static Cursor textphraseCursor;
	private static SharedPreferences preferences;
	/**
	 * "" while the form holds a new entry. After an insert it holds the new GUID, which the menu
	 * save passes back as the result action.
	 */
	private static String timesNr = "";
	private static String clientNr = "";
	/**
	 * Project the entry belonged to when loaded. saverecord compares it with projectNr to tell
	 * whether the minutes have to move between projects.
	 */
	private static String originalProjectNr = "";
	private static String projectNr = "";
	/**
	 * These three static calendars are changed in place by calctime, saverecord and initnewrecord.
	 * fromTime and tillTime always get the day from dateTime.
	 */
	private static Calendar dateTime = XTFuncs.XTNow();
	private static Calendar fromTime = Calendar.getInstance();
	private static Calendar tillTime = Calendar.getInstance();
	private static DateFormat dateFormat = null;
	private static DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault()); //24h forced
	/**
	 * Upper limit for the date field's length filter, computed in onCreate.
	 */
	static int dateMaxLength = 8;
	/**
	 * True only while initnewrecord or the edit branch of onCreate fills fields from code. The
	 * edit branch resets it in a finally block.
	 */
	static boolean loading = false;
	private static XTDateFormat dateFormatType = XTFuncs.XTDateFormat.DMY;
	
	private EditText locationEdit = null;
	private EditText commentEdit = null;
	EditText dateEdit = null;
	EditText fromTimeEdit = null;
	EditText tillTimeEdit = null; 
	private EditText totalEdit = null;
	private EditText pauseEdit = null;
	private Spinner stateSpinner = null;
	private Button projectButton = null;
	private Button todoButton = null;
	private LinearLayout todoLayout = null;
	private View todoSeparator = null;
	private Spinner pricegroupSpinner = null; 
	private Spinner activitySpinner = null;	
	private TableLayout pricegroupTable = null;
	private TableLayout activityTable = null;
    /**
     * Date for a new entry. It defaults to now and is replaced by the "date" extra when one is
     * given.
     */
    Calendar calendar = new GregorianCalendar();
    /**
     * Holds the loaded entry in edit mode and a fresh TimeEntry otherwise. saverecord compares its
     * times with the saved ones to decide manualentry. The start coordinates written as GPS
     * columns are also kept here.
     */
    private TimeEntry timestampRecord = new TimeEntry();
    /**
     * Read again by displaystatus to learn the project's price source.
     */
    private Project projectRecord = new Project();
	
    PermissionHelper permissionHelper = null;
    
    //----- codeblocks
	
	private static long queryLong(String sql, String[] args, long defaultValue) {
		Cursor cursor = null;
		try {
			cursor = SqlHelper.database.rawQuery(sql, args);
			if (cursor.moveToFirst() && ! cursor.isNull(0))
				return cursor.getLong(0);
		} catch (Exception ex) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return defaultValue;
	}
	
	/**
	 * String version of queryString's sibling: the first column of the first row, or defaultValue
	 * on no row, a null value or any exception. The cursor is closed in the finally block.
	 */
	private static String queryString(String sql, String[] args, String defaultValue) {
		Cursor cursor = null;
		try {
			cursor = SqlHelper.database.rawQuery(sql, args);
			if (cursor.moveToFirst() && ! cursor.isNull(0))
				return cursor.getString(0);
		} catch (Exception ex) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return defaultValue;
	}
	
	static void showKeyboard(FormTimestampEdit form, View view)
	{
		// SHOW_FORCED keeps the soft keyboard open even when the view got focus by code and not by
		// touch.
		InputMethodManager imm = (InputMethodManager)form.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Resets the form for a new entry without leaving the activity. With continueOnLast the entry
	 * starts where the last saved one ended; otherwise it starts now on the date in calendar. The
	 * till time stays open in both cases.
	 */
	public void initnewrecord(boolean continueOnLast, String comment, double newLatitude, double newLongitude) {
	    loading = true;
        timesNr = "";
        previousMinutes = 0; // a new entry adds all its minutes to the project and task totals
        
        if (continueOnLast) {
            // tillTime still holds the last saved till time, including any shift to the next day.
            // For example, an entry from 22:00 to 01:30 makes the next one start at 01:30 on the
            // following date.
            fromTime.setTimeInMillis(tillTime.getTimeInMillis());
            dateTime.setTime(XTFuncs.XTDateClearTime(fromTime).getTime());
        } else {
            dateTime.setTime(calendar.getTime());
            // Replaces the static calendar with a new one set to the current time, not the date in
            // calendar.
            fromTime = Calendar.getInstance();
        }
        // The new entry has no end yet, so its total starts at zero.
        tillTime.clear();
        tillTimeEdit.setText("");
        
        locationEdit.setText("");
        commentEdit.setText(comment);
        totalEdit.setText(XTFuncs.XTMinutesToTimeStringTextual(this, 0L,  true));
        // Price group and activity come from timestampRecord. For a fresh activity that is a
        // default TimeEntry; after save-and-new it is whatever record the form already held.
        pricegroupSpinner.setSelection(XTFuncs.getAdapterPositionById(pricegroupSpinner.getAdapter(), XTFuncs.XTGetIdFromPricegroupNr(timestampRecord.priceGroupNr)));
        activitySpinner.setSelection(XTFuncs.getAdapterPositionById(activitySpinner.getAdapter(), XTFuncs.XTGetIdFromActivityNr(timestampRecord.activityNr)));
        // State position 0 when the project's accountmode is above 0, otherwise position 1. An
        // unknown project or a failed query gives 0, and so position 1.
        if (queryLong("select accountmode from projects where project_nr = ?", new String[] {projectNr}, 0L) > 0L)
            stateSpinner.setSelection(0);
        else 
            stateSpinner.setSelection(1);
        dateEdit.setText(dateFormat.format(dateTime.getTime()));
        fromTimeEdit.setText(timeFormat.format(fromTime.getTime()));        
        pauseEdit.setText("");

        // Zero coordinates, as passed by save-and-new, are stored too. saverecord then writes no
        // GPS columns because the latitude is 0.
        timestampRecord.startLatitude = newLatitude;
        timestampRecord.startLongitude = newLongitude;
        String locText = XTFuncs.XTGetGPSLocationString(this, newLatitude, newLongitude, true);
        if (! locText.equals(""))
            locationEdit.setText(locText);

        // Shown only for new entries; the edit branch of onCreate hides it.
        findViewById(R.id.btnSaveAndNew).setVisibility(View.VISIBLE);
	    
	    loading = false;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    double newLatitude = 0;
	    double newLongitude = 0;
	    String newComment = "";
	    Bundle extras;
	    
		// Order matters here: the views are looked up, the extras are read into the static fields,
		// the form is filled as a new or an existing entry, and only then are key listeners,
		// hints, input filters and the project and task labels set up.
		super.onCreate(savedInstanceState);
		
		permissionHelper = new PermissionHelper();
		
		setContentView(R.layout.timestampedit);
		
		this.getIntent();
		ActionBar actionBar = MyApplication.manageActionbar(this, true);
		preferences = PreferencesEdit.getXTPreferences(this);
		dateFormatType = XTFuncs.XTDateDateFormat();
		
		// System short date format. The hint and length code below casts it to SimpleDateFormat.
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		dateEdit = (EditText) this.findViewById(R.id.edDate);
		fromTimeEdit = (EditText) this.findViewById(R.id.edFromTime);
		commentEdit = (EditText) this.findViewById(R.id.edComment);
		locationEdit = (EditText) this.findViewById(R.id.edLocation);
		tillTimeEdit = (EditText) this.findViewById(R.id.edTillTime);
		totalEdit = (EditText) this.findViewById(R.id.edTotal);
		totalEdit.setEnabled(false);
		pauseEdit = (EditText) this.findViewById(R.id.edMinutesPause);
		stateSpinner = (Spinner) this.findViewById(R.id.spTimestampstate);
		projectButton = (Button) this.findViewById(R.id.btnProject);
		todoButton = (Button) this.findViewById(R.id.btnTodo);
		pricegroupSpinner = (Spinner) this.findViewById(R.id.spPricegroup);
		activitySpinner = (Spinner) this.findViewById(R.id.spActivity);
		todoLayout = (LinearLayout) this.findViewById(R.id.paTodo);
		todoSeparator = this.findViewById(R.id.sepTodo);
		// The task panel depends on the "usetodos" preference, which defaults to true, and the
		// separator follows it.
		todoLayout.setVisibility(preferences.getBoolean("usetodos", true) ? View.VISIBLE : View.GONE);
		todoSeparator.setVisibility(todoLayout.getVisibility());
		activityTable = (TableLayout) this.findViewById(R.id.paActivity);
		pricegroupTable = (TableLayout) this.findViewById(R.id.paPricegroup);
		TextView lbHeader = (TextView) this.findViewById(R.id.lbHeader);
		// Users with restricted rights cannot type a location.
		locationEdit.setEnabled(!MyApplication.hasRestrictedRights);
		
		//get the extras
		clientNr = originalProjectNr = todoNr = ""; // not left over from the last entry
		extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("client_nr"))
				clientNr = extras.getString("client_nr");
			if (extras.containsKey("project_nr")) 
				originalProjectNr = extras.getString("project_nr");
			if (extras.containsKey("todo_nr"))
			{
				todoNr = extras.getString("todo_nr");
				// When only a task is passed, the project is looked up from that task. It stays ""
				// if the task is not found.
				if (todoNr != null && (! todoNr.equals("")) && originalProjectNr.equals("")) {
					originalProjectNr = queryString("select project_nr from todo where todo_nr = ?", new String[] {todoNr}, "");
				}	
			}
			// timesNr is set to "" explicitly because the static field may still hold the entry of
			// an earlier opening.
			if (extras.containsKey("times_nr"))
				timesNr = extras.getString("times_nr");
			else
				timesNr = "";
			if (extras.containsKey("comment"))
				newComment = extras.getString("comment");
			if (extras.containsKey("date"))
				calendar.setTimeInMillis(extras.getLong("date"));
			if (extras.containsKey("longitude"))
				newLongitude = extras.getDouble("longitude");
			if (extras.containsKey("latitude")) 
				newLatitude = extras.getDouble("latitude");
		}
		
		projectNr = originalProjectNr;
		selectedTodoNr = todoNr;
		
		// An empty task is held as the all-ones GUID, the same value saverecord stores when no
		// task is chosen.
		if (selectedTodoNr.equals(""))
			selectedTodoNr = "11111111-1111-1111-1111-111111111111";
		
		dateEdit.setOnTouchListener(new TimestampDateTouchListener(this));
		locationEdit.setOnTouchListener(new TimestampLocationTouchListener(this));
		commentEdit.setOnTouchListener(new TimestampCommentTouchListener(this));
		// The activity adapter has to be set before initnewrecord, because initnewrecord selects
		// an activity by adapter position.
		SimpleCursorAdapter adapter = CreateCursorAdapterActivity(this);	
		adapter.setViewResource(android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(adapter);
		activitySpinner.setOnItemSelectedListener(new TimestampActivitySelectedListener(this));
		
		if (timesNr.equals("")) { //new time entry	
	        lbHeader.setText(getString(R.string.txtTitleTimestampAdd));
			initnewrecord(false, newComment, newLatitude, newLongitude);		
			// With a project already given, focus goes to the date and the keyboard is shown so
			// the user can start typing.
			if (! projectNr.equals("")) {
				dateEdit.requestFocus();
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);                                
			}
		} else {
		    lbHeader.setText(getString(R.string.txtTitleTimestampEdit));
		    // Edit branch: loading stays true while the fields are filled, and finally clears it
		    // even when reading the record throws.
		    loading = true;
		    try {
		        timestampRecord.read(timesNr);
		        
        		projectNr = timestampRecord.projectNr;
        		originalProjectNr = timestampRecord.projectNr;
        		selectedTodoNr = timestampRecord.todoNr;
        		todoNr = timestampRecord.todoNr;
    			pricegroupNr = timestampRecord.priceGroupNr;
    			activityNr = timestampRecord.activityNr;
    			
                // The values are copied with setTimeInMillis instead of sharing the record's
                // calendars. Later edits to these static calendars then leave timestampRecord
                // unchanged, which the manualentry check in saverecord depends on.
                dateTime.setTimeInMillis(timestampRecord.itemDate.getTimeInMillis());
                fromTime.setTimeInMillis(timestampRecord.fromTime.getTimeInMillis());
                tillTime.setTimeInMillis(timestampRecord.tillTime.getTimeInMillis());

                dateEdit.setText(dateFormat.format(dateTime.getTime()));
        		fromTimeEdit.setText(timeFormat.format(fromTime.getTime()));
        		// A till time of 0 marks an open entry. Its till field is left empty and disabled,
        		// and no total is shown.
        		if (tillTime.getTimeInMillis() > 0) {
                    tillTimeEdit.setText(timeFormat.format(tillTime.getTime()));
                    totalEdit.setText(XTFuncs.XTMinutesToTimeStringTextual(this, XTFuncs.XTCalcMinutesNeeded(fromTime, tillTime, timestampRecord.minutesPause),  true));
                    tillTimeEdit.setEnabled(true);
        		} else {
        		    tillTimeEdit.setText("");
        		    totalEdit.setText("");
        		    tillTimeEdit.setEnabled(false);
        		}
        		if (timestampRecord.minutesPause > 0)
        		    pauseEdit.setText(String.valueOf(timestampRecord.minutesPause));
        		else
        		    pauseEdit.setText("");
        		locationEdit.setText(timestampRecord.location);
        		commentEdit.setText(timestampRecord.comment);
          
                // Baseline for the minutes delta that saverecord applies to the project and task
                // totals.
                previousMinutes = XTFuncs.XTCalcMinutesNeeded(fromTime, tillTime, timestampRecord.minutesPause);
                // Selects the spinner row by enum ordinal, so the spinner's entries must follow
                // the order of the state enum.
                stateSpinner.setSelection(timestampRecord.timeStampState.ordinal());
                InitializeSpinadapterPricegroup(timestampRecord.projectNr, timestampRecord.priceGroupNr);
                activitySpinner.setSelection(XTFuncs.getAdapterPositionById(activitySpinner.getAdapter(), XTFuncs.XTGetIdFromActivityNr(timestampRecord.activityNr)));
                
                findViewById(R.id.btnSaveAndNew).setVisibility(View.GONE);
                // The state spinner is shown only for entries with accountMode Yes, and is enabled
                // only with the right to set times.
                stateSpinner.setVisibility(timestampRecord.accountMode == XTAccountMode.Yes ? View.VISIBLE : View.GONE);
                stateSpinner.setEnabled(XTFuncs.XTCheckUserright(rightTimesSetTime));
                // In edit mode the task panel also needs the entry to have a task.
                todoLayout.setVisibility((! timestampRecord.todoNr.equals("")) && preferences.getBoolean("usetodos", true) ? View.VISIBLE : View.GONE);
                todoSeparator.setVisibility(todoLayout.getVisibility());
                activityTable.setVisibility(XTFuncs.XTCheckUserright(rightTimesActivity) && XTFuncs.XTIsSyncUser() ? View.VISIBLE : View.GONE);
        		displaystatus();	
		    } finally {
		        loading = false;
		    }
		}
		
		setTitle(((TextView)this.findViewById(R.id.lbHeader)).getText());
		if (this.findViewById(R.id.lbHeader) != null)
			actionBar.setTitle(((TextView)this.findViewById(R.id.lbHeader)).getText());		
					
		// Each field gets its own listener instance, and the listener decides by view id how to
		// react.
		dateEdit.setOnKeyListener(new KeyEventListener());
		fromTimeEdit.setOnKeyListener(new KeyEventListener());
		tillTimeEdit.setOnKeyListener(new KeyEventListener());
		pauseEdit.setOnKeyListener(new KeyEventListener());
		
		//----- hints
		
		dateEdit.setHint(((SimpleDateFormat)dateFormat).toLocalizedPattern().toLowerCase());
		// Lower-cased pattern with dots replaced by the time separator. Because timeFormat is
		// fixed to HH:mm, the hint reads "hh:mm" wherever the separator is a colon.
		fromTimeEdit.setHint(((SimpleDateFormat)timeFormat).toLocalizedPattern().toLowerCase().replace(".", XTFuncs.XTTimeSeparator())); //replace dot with the time separator
		tillTimeEdit.setHint(((SimpleDateFormat)timeFormat).toLocalizedPattern().toLowerCase().replace(".", XTFuncs.XTTimeSeparator()));
		pauseEdit.setOnFocusChangeListener(new FocusChangeListener());
		
		// The larger of the helper's length and the localized pattern length. For example, pattern
		// "dd.MM.yyyy" (10 characters) against a helper value of 8 gives a limit of 10.
		dateMaxLength = Math.max(XTDateGetLength(), ((SimpleDateFormat)dateFormat).toLocalizedPattern().length()); 
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new InputFilter.LengthFilter(dateMaxLength); //set this according to selected local date format
	    filters[1] = new TimestampDateInputFilter(this);
	    dateEdit.setFilters(filters);
	    InputFilter[] filters2 = new InputFilter[2];
	    // Five characters fit "HH:mm". The same filter array is used by both time fields.
	    filters2[0] = new InputFilter.LengthFilter(5); 
	    filters2[1] = new TimestampTimeInputFilter(this);
	    fromTimeEdit.setFilters(filters2);
	    tillTimeEdit.setFilters(filters2);	    
		SelectProject(projectNr, false);
		SelectTodo(selectedTodoNr);
		displaystatus();
		
		// Runs after the form is built so that the dialog opens over it.
		checkTrialCap();
	}

	// In trial builds, reaching maxLimit stored entries opens the non-cancelable dialog 5, so
	// at most maxLimit are kept. Both of its buttons finish this activity.
	private void checkTrialCap() {
		if (MyApplication.isTrialBuild && SqlHelper.OpenSqlGetFieldValue("select count(*) from times", 0) >= MyApplication.maxLimit) {
			// Managed dialogs are created only once, so removing it first makes onCreateDialog
			// build it again.
			removeDialog(5);
			showDialog(5);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		int year;
		int month;
		int day;
		
	    switch (id) {
	    
	    	case 2: //date dialog
	    		try {
	    			//Check if maskedit has to be completed
	    			String newText = dateEdit.getText().toString();
					try {
						newText = XTFuncs.XTDateAutoCompleteWithException(newText);
					} catch (Exception e) {
					}
					dateEdit.setTextKeepState(newText);
	    		} catch (IndexOutOfBoundsException ioobex) {
	    		}				
				
				try {
					dateTime.setTime(dateFormat.parse(dateEdit.getText().toString()));
					dateTime = XTFuncs.XTDateClearTime(dateTime);
				} catch (ParseException pex) {
				}
				
				// Year is clamped to 2000–2099, so a parsed year 1995 opens the picker at 2000.
				year = Math.max(2000, Math.min(2099, dateTime.get(Calendar.YEAR)));
				month = Math.min(12, dateTime.get(Calendar.MONTH));
				day = Math.min(31, dateTime.get(Calendar.DAY_OF_MONTH));
			    return new DatePickerDialog(this, dateSetListener, year, month, day);
			    
	    	case 4: //textphrases dialog
				// The adapter's cursor is kept in a static field so the click and cancel handlers
				// can read and close it. Removing dialog 4 makes the next opening query the
				// phrases again.
				SimpleCursorAdapter adapter = CreateCursorAdapterTextphrase(this);
				textphraseCursor = adapter.getCursor();
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			            .setTitle(getString(R.string.txtTextphrases))
			            .setAdapter(adapter, new DialogInterface.OnClickListener() {
			    			@Override
			    			public void onClick(DialogInterface dialog, int which) {
			    		        textphraseCursor.moveToPosition(which);
			    		        // The phrase text is taken from column 0 of the picked row and
			    		        // replaces the whole comment.
			    		        commentEdit.setText(textphraseCursor.getString(0));
			    				textphraseCursor.close();
			    				removeDialog(4);
			    			}
			    		})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    			public void onCancel(DialogInterface dialog) {
			    				textphraseCursor.close();
			    				removeDialog(4);
			    			}
			    		});
	    		return builder.create();

	    	case 5: //trial expired dialog
	    		AlertDialog alert = new AlertDialog.Builder(this)
	    								.setTitle(R.string.trialexpired_dialog_title)
	    								.setMessage(String.format(getString(R.string.trialexpired_dialog_body), MyApplication.maxLimit))
	    								.setCancelable(false)
	    								.setPositiveButton(R.string.buy_button,
	    						        	new DialogInterface.OnClickListener() {
	    						        		public void onClick(DialogInterface dialog, int which) {
	    					        		        Intent goMarket = new Intent ( Intent.ACTION_VIEW , 
	    					        		        		Uri.parse("http://market.android.com/details?id=de.pelralia.xtdroid"));
	    					        		        FormTimestampEdit.this.startActivity(goMarket);
	    						        			FormTimestampEdit.this.finish();
	    						        	}
	    						        })
	    								.setNegativeButton(R.string.txtClose, new DialogInterface.OnClickListener() {
	    						        	public void onClick(DialogInterface dialog, int id) {
	    						        		FormTimestampEdit.this.finish();
	    						        	}
	    						        })    								
	    								.create();
	    		return alert;
	    		
	    	default:
	    		return null;
	    }
	}
	
	/**
	 * Checks project, time account, date, from, till and pause in this order. The first failure
	 * marks the field, focuses it and returns false before anything is written. After a successful
	 * write it updates the project and task minute totals. Returns true once the row has been
	 * written, even if the insert or update reported an error toast.
	 */
	public boolean saverecord() {		
		long minutesPause;
        long fromTimeInMillis; 
        long tillTimeInMillis;
        long minutesNeeded;
        boolean tillTimeEmpty;		
        ContentValues v = new ContentValues();

        //Check Project
		if (XTCheckGuidEmpty(projectNr)) {
	        hideKeyboard();
            projectButton.setError(getString(R.string.txtPleaseEnterProject));
	        projectButton.requestFocus();
			return false;
		} else {
			projectButton.setError(null);
		}
		
		//Check timeaccounting
		if (queryLong("select timeaccount from projects where project_nr = ?", new String[] {projectNr}, 1L) != 1L) {
	        projectButton.setError(getString(R.string.txtProjectNoTimeaccount));
	        projectButton.requestFocus();
	        return false;
		}
        
        try {
            //check if maskedit has to be completed
            String dateText = dateEdit.getText().toString();
            try {
                // A completion failure is ignored and the raw text is parsed. Only a parse failure
                // shows the date error.
                dateText = XTDateAutoCompleteWithException(dateText);
            } catch (Exception ex) {
            }
            dateEdit.setTextKeepState(dateText);
    		dateTime.setTime(dateFormat.parse(dateEdit.getText().toString()));
    		dateTime = XTFuncs.XTDateClearTime(dateTime);		
        } catch (Exception ex) {
	        dateEdit.setError(getString(R.string.txtEnterValidDate));
	        dateEdit.requestFocus();
            return false;
        }
        
        try {
            String fromText = fromTimeEdit.getText().toString();
            try {
                fromText = XTFuncs.XTTimeAutoCompleteWithException(fromText);
            } catch (Exception ex) {
            }
            fromTimeEdit.setTextKeepState(fromText); 
            fromTime.setTime(XTFuncs.XTParseTime(fromTimeEdit.getText().toString()));
			// XTParseTime yields a time of day; year, month and day are then copied from the entry
			// date.
			fromTime.set(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
        } catch (Exception ex) {
	        fromTimeEdit.setError(getString(R.string.txtEnterValidTime));
	        fromTimeEdit.requestFocus();
			return false;			    
        }

        try {
            tillTimeEmpty = tillTimeEdit.getText().toString().equals("");
        	// An existing entry may have its till time erased. tillTime is then set to 0 and the
        	// tilltime column is written as null.
        	if (tillTimeEmpty && ! timesNr.equals("")) { //allow to delete this field
        		tillTime.setTimeInMillis(0);
        	} else {
		        if (! tillTimeEmpty) {
		            String tillText = tillTimeEdit.getText().toString();
		            try {
		                tillText = XTFuncs.XTTimeAutoCompleteWithException(tillText);
		            } catch (Exception ex) {
		            }
		            tillTimeEdit.setTextKeepState(tillText); 
		        }    	
	            tillTime.setTime(XTFuncs.XTParseTime(tillTimeEdit.getText().toString()));
	    		tillTime.set(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
        	}
        } catch (Exception ex) {
	        tillTimeEdit.setError(getString(R.string.txtEnterValidTime));
	        tillTimeEdit.requestFocus();
            return false;
        }
		
        //check pause
        try {
        	// Text that is not a number focuses the pause field and stops the save without an
        	// error text.
        	if (! pauseEdit.getText().toString().equals(""))
        		minutesPause = Integer.parseInt(pauseEdit.getText().toString());
        	else
        		minutesPause = 0;
        } catch (Exception ex) {
	        pauseEdit.requestFocus();
			return false;
        }
        
        // A till time not after the from time means the entry crosses midnight. For example, 22:00
        // to 01:30 moves the till to the next day, a span of 3.5 hours; equal times give 24 hours.
        if (! (fromTime.before(tillTime) || tillTimeEmpty)) {
            tillTime.add(Calendar.DAY_OF_YEAR, 1); //overflow to the next day	        	
        }
        
        fromTimeInMillis = fromTime.getTimeInMillis();
        tillTimeInMillis = tillTime.getTimeInMillis(); 
        if (! tillTimeEmpty)
        	minutesNeeded = XTCalcMinutesNeeded(fromTime, tillTime, minutesPause);
        else
        	minutesNeeded = 0;

        // A negative result from the calculation, for example a pause longer than the span, is
        // refused.
        if (minutesNeeded < 0) {
            tillTimeEdit.setError(getString(R.string.txtFromNotBiggerThenTill));
            tillTimeEdit.requestFocus();
    		return false;
        }

        // Only a non-zero duration is announced in the toast.
        if (minutesNeeded > 0)
            XTFuncs.XTShowToast(this, getString(R.string.txtNewTimestamp) + ": " + XTFuncs.XTMinutesToTimeStringTextual(this, minutesNeeded, false) + " / " + dateFormat.format(dateTime.getTime()), XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTToastIcon.IC_TIMESTAMP);
              
		if (selectedTodoNr.equals(""))
			selectedTodoNr = "11111111-1111-1111-1111-111111111111";
		
        //check if something has changed, then it is not an fixed entry anymore, but a manual one.
		if (timestampRecord.fromTime.getTimeInMillis() != fromTimeInMillis
		 || timestampRecord.tillTime.getTimeInMillis() != tillTimeInMillis
		 || timestampRecord.itemDate.getTimeInMillis() != dateTime.getTimeInMillis()) {
			// Set only when date, from or till differ from the loaded record. Inserts set it
			// unconditionally below.
			v.put("manualentry", 1); //false = 0; true = 1
		}
		          
        v.put("project_nr", projectNr);    
        v.put("todo_nr", selectedTodoNr);
        v.put("itemdate", dateTime.getTimeInMillis());
        v.put("fromtime", fromTimeInMillis);
        if (!tillTimeEmpty) 
        	v.put("tilltime", tillTimeInMillis);
        else
        	v.putNull("tilltime");
        v.put("minutesneeded", minutesNeeded);
        v.put("minutespause", minutesPause);
        v.put("comment", commentEdit.getText().toString());
        v.put("state", stateSpinner.getSelectedItemPosition());
        // Change time is stored as UTC milliseconds.
        v.put("lastchange", XTUTCNowInMillis());
        v.put("lastchangeby_nr", emptyGuid);
        v.put("activity_nr", activityNr);
        v.put("pricegroup_nr", pricegroupNr);
        v.put("location", locationEdit.getText().toString());
        // Coordinates are stored only when the start latitude is not zero. A zero latitude, as
        // from initnewrecord(…, 0, 0), writes no GPS columns.
        if (timestampRecord.startLatitude != 0) {
            v.put("GPS_latitude", timestampRecord.startLatitude);
            v.put("GPS_longitude", timestampRecord.startLongitude);
        }
        if (timesNr.equals("")) { //insert
            // The new GUID is kept in timesNr, so the menu save can return it as the result
            // action.
            timesNr = XTFuncs.GUIDString();
            v.put("times_nr", timesNr);
            v.put("user_nr", emptyGuid);
            v.put("manualentry", 1);
            v.put("creator_nr", emptyGuid);
			if (SqlHelper.database.insert("times", null, v) == -1)
				XTFuncs.XTShowToast(this, getString(R.string.errErrorAddingTimestamp), XTToastPosition.BOTTOM, Toast.LENGTH_LONG, XTToastIcon.IC_ERROR);
        } else {
            // No matching row gives an error toast, but the totals below are still updated.
            if (SqlHelper.database.update("times", v, "times_nr = ?", new String[] {timesNr}) < 1)
                XTFuncs.XTShowToast(this, getString(R.string.errErrorUpdateingTimestamp), XTToastPosition.BOTTOM, Toast.LENGTH_LONG, XTToastIcon.IC_ERROR);
			
			// Only closed entries count toward totals. When the project or task changed, the old
			// one first loses the minutes it was credited when loaded. For example, a 90 minute
			// entry moved from project A to B takes 90 from A, and B then gets the full new
			// duration.
			if (! tillTimeEmpty) {
				if (originalProjectNr.equals("") == false && ! originalProjectNr.equals(projectNr)) //projectNr has changed
					SqlHelper.database.execSQL(String.format(Locale.US, "update projects set minutesneeded = minutesneeded-%d, lastchange = %d where project_nr = ?", previousMinutes, XTUTCNowInMillis()), new Object[] {originalProjectNr});
				
				if (! todoNr.equals("") && ! todoNr.equals(selectedTodoNr) && ! todoNr.equals("11111111-1111-1111-1111-111111111111")) //todoNr has changed
					SqlHelper.database.execSQL(String.format(Locale.US, "update todo set minutesneeded = minutesneeded-%d, lastchange = %d where todo_nr = ?", previousMinutes, XTUTCNowInMillis()), new Object[] {todoNr});
			}
        }
		
		//update actual selected project and task
		if (! tillTimeEmpty) {
			// Adds only the difference to the project and task the entry already had. For example,
			// an entry loaded with 90 minutes and saved with 120 adds 30. A project or task the
			// entry moved to gets all its minutes.
			SqlHelper.database.execSQL(String.format(Locale.US, "update projects set minutesneeded = minutesneeded+%d where project_nr = ?"
			, minutesNeeded - (projectNr.equals(originalProjectNr) ? previousMinutes : 0))
			, new Object[] {projectNr});
			
			// No total is kept for an empty task or for the all-ones GUID.
			if (! selectedTodoNr.equals("") && ! selectedTodoNr.equals("11111111-1111-1111-1111-111111111111")) {
				SqlHelper.database.execSQL(String.format(Locale.US, "update todo set minutesneeded = minutesneeded+%d where todo_nr = ?"
				, minutesNeeded - (selectedTodoNr.equals(todoNr) ? previousMinutes : 0))
				, new Object[] {selectedTodoNr});										
			}
											
			// Splitting at midnight depends on the "splitatmidnight" preference, which defaults to
			// true, and gets the entry id and both calendars after any next-day shift.
			if (preferences.getBoolean("splitatmidnight", true)) 
				XTTimestampSplitAtMidnight(timesNr, fromTime, tillTime);		
		}
		return true;				
	}

	private void hideKeyboard() {
		// Any view of the window works for its token; the comment field is used here.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (imm != null) 	
			imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
	}
	
	/**
	 * Rebuilds the price group spinner from the given project's price groups. The listener stores
	 * the chosen group in the static pricegroupNr and refreshes the form. A non-empty pricegroupNr
	 * argument is selected again by its adapter position.
	 */
	public void InitializeSpinadapterPricegroup(String projectNr, String pricegroupNr){
        
    	SimpleCursorAdapter adapter = CreateCursorAdapterPricegroup(this, projectNr);
		adapter.setViewResource(android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pricegroupSpinner.setAdapter(adapter);		
        pricegroupSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	        {
	        	FormTimestampEdit.pricegroupNr = XTFuncs.XTGetPricegroupNrFromId(id);
            	displaystatus();
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> parent)
	        {
	        }
	    });

        //Reselect Price Group:
        if (! pricegroupNr.isEmpty())
        	pricegroupSpinner.setSelection(XTFuncs.getAdapterPositionById(pricegroupSpinner.getAdapter(), XTFuncs.XTGetIdFromPricegroupNr(pricegroupNr)));
	}       
	
	/**
	 * Stores the chosen project, shows its name or the prompt, and rebuilds the price groups with
	 * the loaded record's price group. Only picker results (initializeState true) preset the state
	 * from the project's accountmode. Returns true when the project id is not empty.
	 */
	public boolean SelectProject(String projectNr, boolean initializeState) {
		FormTimestampEdit.projectNr = projectNr;
		boolean selected = false;
		if (XTFuncs.XTCheckGuidNotEmpty(FormTimestampEdit.projectNr)) {
			String projectName = XTFuncs.XTGetProjectname(FormTimestampEdit.projectNr, true);
			projectButton.setText(projectName);
			projectButton.setTextColor(getResources().getColor(R.color.black));
			if (initializeState) {
				//Preset the state dropdown depending on the accountmode of the project selected
			    if (queryLong("select accountmode from projects where project_nr = ?", new String[] {FormTimestampEdit.projectNr}, 0L) > 0L)
			        stateSpinner.setSelection(0);
			    else
			        stateSpinner.setSelection(1);
			}
			selected = true;
		} else {
			projectButton.setText(getString(R.string.txtPleaseSelectProject));
			projectButton.setTextColor(getResources().getColor(R.color.gray));
		}
		InitializeSpinadapterPricegroup(FormTimestampEdit.projectNr, timestampRecord.priceGroupNr);
		displaystatus();
		return selected;
	}
	
	public boolean SelectTodo(String todoNr) {
		selectedTodoNr = todoNr;
	    if (selectedTodoNr.equals("") == false) { 
		    if ((queryLong("select count(*) from todo where storniert is null and todo_nr = ?", new String[] {selectedTodoNr}, 0L) > 0L) == false) {
		        selectedTodoNr = "";
		    }
	    }
		
		if (! selectedTodoNr.equals("")) {
		    if (! selectedTodoNr.equals("11111111-1111-1111-1111-111111111111")) {
				String todoSubject = XTFuncs.XTGetTodoSubject(selectedTodoNr, true, true);
				todoButton.setText(todoSubject);
				todoButton.setTextColor(getResources().getColor(R.color.black));
		    } else {
		        todoButton.setText(getString(R.string.txtNoTask));
                todoButton.setTextColor(getResources().getColor(R.color.gray));
		    }
			return true;
		} else {
			todoButton.setText(getString(R.string.txtPleaseSelectTodo));
			todoButton.setTextColor(getResources().getColor(R.color.gray));
			return false;
		}
	}
	
	/**
	 * Parses each field on its own and colours it black when it parses or red when it fails. A
	 * failed field leaves its calendar at the previous value. The till time moves to the next day
	 * as in saverecord, and the total is shown only when the till text is not empty and tillTime
	 * is above 0.
	 */
	public void calctime (String dateStr, String fromTimeStr, String tillTimeStr) {
		try {
            dateTime.setTime(dateFormat.parse(XTFuncs.XTDateAutoCompleteWithException(dateStr)));
        	dateTime = XTFuncs.XTDateClearTime(dateTime);
            dateEdit.setTextColor(getResources().getColor(R.color.black));
		} catch (Exception ex) {
			// In the year-month-day format an unparsable date is not marked red.
			if (dateFormatType != XTFuncs.XTDateFormat.YMD) //no red marking for the yyyy-mm-dd format
			    dateEdit.setTextColor(getResources().getColor(R.color.red));
		}

		try {
			fromTime.setTime(XTFuncs.XTParseTime(XTFuncs.XTTimeAutoCompleteWithException(fromTimeStr)));		
			fromTime.set(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
			fromTimeEdit.setTextColor(getResources().getColor(R.color.black));
		} catch (Exception ex) {
			fromTimeEdit.setTextColor(getResources().getColor(R.color.red));
		}
		
		try {
			tillTime.setTime(XTFuncs.XTParseTime(XTFuncs.XTTimeAutoCompleteWithException(tillTimeStr)));		
			tillTime.set(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
			if (! (fromTime.before(tillTime))) {
				tillTime.add(Calendar.DAY_OF_YEAR, 1); //overflow to next day
			}
			tillTimeEdit.setTextColor(getResources().getColor(R.color.black));
		} catch (Exception ex) {
			tillTimeEdit.setTextColor(getResources().getColor(R.color.red));
		}
		
		// An unparsable pause counts as 0 for the total while its field turns red.
		long minutesPause = 0;
		try {
			if (! pauseEdit.getText().toString().equals(""))
				minutesPause = Integer.parseInt(pauseEdit.getText().toString());
			else
				minutesPause = 0;
		} catch (Exception ex) {
			pauseEdit.setTextColor(getResources().getColor(R.color.red));
		}
		
		if (tillTime.getTimeInMillis() > 0 && !tillTimeStr.equals("")) { 
			long minutesNeeded = XTFuncs.XTCalcMinutesNeeded(fromTime, tillTime, minutesPause);
			totalEdit.setText(XTFuncs.XTMinutesToTimeStringTextual(this, minutesNeeded, true ));
		} else {
		  totalEdit.setText("");
		}
	}
	
	public void displaystatus()	{
	    // Exceptions from calctime are swallowed so that the visibility updates below still run.
	    try {
	        calctime(dateEdit.getText().toString(), fromTimeEdit.getText().toString(), tillTimeEdit.getText().toString());
	    } catch (Exception ex) {
	    }
        // For any project id other than the all-ones GUID, the project is read. The price group
        // table is shown only with the right, as a sync user, and when the project takes prices
        // from the price table.
        if (! projectNr.equals("11111111-1111-1111-1111-111111111111")) {
		    projectRecord.read(projectNr);
            pricegroupTable.setVisibility(XTFuncs.XTCheckUserright(rightTimesPricegroup) && XTFuncs.XTIsSyncUser() && (projectRecord.priceFromMode == XTGetPriceFromMode.Pricetable) ? View.VISIBLE : View.GONE);
        }
        activityTable.setVisibility(XTFuncs.XTCheckUserright(rightTimesActivity) && XTFuncs.XTIsSyncUser() ? View.VISIBLE : View.GONE);
	}

	//----- events
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the launches: 1 for the project picker, 8 for the task picker and 13
        // for the location picker. Each picker returns its value as the intent action.
        switch(requestCode) {
            case 1: //project selection
                if (resultCode == Activity.RESULT_OK && data != null) {
                    SelectProject(data.getAction(), true);
                }
                break;
            
            case 8: //todo selection
                if (resultCode == Activity.RESULT_OK && data != null) {
                    SelectTodo(data.getAction());
                }
                break;
                
            case 13: //location selection
                if (resultCode == Activity.RESULT_OK && data != null) {
                    locationEdit.setText(data.getAction());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void onClickCancel(View view) {
	    finish();
	}
	
	public void onClickFindProject(View view) {
		XTFuncs.XTVibrateOnClick();
		
		// The picker is limited to the client when one was passed in.
		Intent i = new Intent(view.getContext(), FormProjectSelector.class);
		if (! clientNr.equals(""))
			i.putExtra("client_nr", clientNr);
		startActivityForResult(i, 1);  				
	}
	
	public void onClickFindTodo(View view) {
		XTFuncs.XTVibrateOnClick();

		Intent i = new Intent(view.getContext(), FormTodoSelector.class);
		// The task picker gets the current project so it can list that project's tasks.
		i.putExtra("project_nr", projectNr);
		startActivityForResult(i, 8);  
	}
	
	public void onClickSave (View view) {
		if (saverecord()) {
			// The button save returns the starting intent, while the menu save returns a new
			// intent whose action is timesNr.
			setResult(Activity.RESULT_OK, this.getIntent());
			finish();				
		}
	}
	
	public void onClickSaveAndNew (View view) {
        if (saverecord()) {
    		// continueOnLast true makes the next entry start at this entry's till time. RESULT_OK
    		// is set already, so the caller sees a change even if the user leaves the next entry
    		// unsaved.
    		initnewrecord(true, "", 0, 0);
            fromTimeEdit.requestFocus();
            setResult(Activity.RESULT_OK, this.getIntent());
            checkTrialCap();
        }
	}
	
	public void onClickSetComment (View view) {
		XTFuncs.XTVibrateOnClick();
		
		// Removing first makes the dialog query the text phrases again.
		removeDialog(4);
		showDialog(4);	
	}
	
	public void onClickSetDate (View view) {
		XTFuncs.XTVibrateOnClick();

		// Removing first makes the picker open on the date currently typed in the field.
		removeDialog(2);
		showDialog(2);	
	}
	
	public void onClickSetLocation (View view) {
		XTFuncs.XTVibrateOnClick();
		
		final Context mainContext = view.getContext(); 
		AlertDialog.Builder builder = new AlertDialog.Builder(mainContext);
	    builder.setTitle(mainContext.getString(R.string.txtLocation)); 
	    // Item 0 takes the last known GPS fix; any other item opens the location picker with
	    // request code 13.
	    builder.setItems(R.array.select_dialog_location_menu, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		if (item == 0) {
		    		Location location=null;
		    		
                    // When the permission is not granted yet, location stays null and the
                    // no-location toast appears.
                    if (permissionHelper.checkAndRequestPermissionLocation(FormTimestampEdit.this)) {
			    		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			    		if (locationManager != null) {
	    					try {
	    						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    					} catch (SecurityException secex) {
	    					}
			    			if (location != null) {
			    				// The fix also becomes the start coordinates that saverecord
			    				// writes as GPS columns.
			    				timestampRecord.startLatitude = location.getLatitude();
			    				timestampRecord.startLongitude = location.getLongitude();
			    				String locText = XTFuncs.XTGetGPSLocationString(MyApplication.getInstance().getBaseContext(), location.getLatitude(), location.getLongitude(), true);
		    		            if (! locText.equals(""))
		    		                locationEdit.setText(locText);
			    			}
			    		}
                    }
		    		if (location == null)
		                XTFuncs.XTShowToast(getBaseContext(), getString(R.string.txtGPSNoLocation), XTToastPosition.BOTTOM, Toast.LENGTH_LONG, XTToastIcon.IC_GPS);
	    		} else {
		            Intent i = new Intent(view.getContext(), FormLocationSelector.class);
		            i.putExtra("location", "");
		            startActivityForResult(i, 13);
		        }
	    	}
	    });
	    builder.show();		        
	}
	
	//----- menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.timestampedit_menu, menu);
		return true;			
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		ShowIconsInMenu(featureId, menu);		
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) 
	    {
            case R.id.opt_timestampedit_delete:
                final Context tempcontext = this;
                // Asks for confirmation before deleting. The toast appears before the delete runs,
                // and the activity finishes only when XTTimestampDelete returns true.
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(String.format(this.getString(R.string.txtObjectDelete), this.getString(R.string.txtTimestamp)));
                dialog.setMessage(this.getString(R.string.txtAreYouSure));
                dialog.setIcon(R.drawable.ic_warning);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.txtYes), 
                	new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                    		XTFuncs.XTShowToast(tempcontext, String.format(tempcontext.getString(R.string.txtObjectIsDeleted), tempcontext.getString(R.string.txtTimestamp)), XTToastPosition.BOTTOM, Toast.LENGTH_SHORT, XTToastIcon.IC_DELETE);
                            if (XTFuncs.XTTimestampDelete(timesNr))
                            	FormTimestampEdit.this.finish();
                        }
                	});
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.txtNo), 
                	new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                	});                    
                dialog.show();
                return true;

            case R.id.opt_timestampedit_timestampshowonmap:
                // The typed location is copied into the record before the map is shown.
                timestampRecord.location = locationEdit.getText().toString();
                timestampRecord.ShowInGoogleMaps(this);
                return true;

	    	case (R.id.opt_timestampedit_save):
                if (saverecord()) {
					setResult(Activity.RESULT_OK, new Intent().setAction(timesNr));
					finish();				
                }
	    		return true;

	    	case (R.id.opt_timestampedit_saveandnew):
                if (saverecord()) {
            		// Same as the save-and-new button, but the result intent carries the saved
            		// timesNr as its action.
            		initnewrecord(true, "", 0, 0);
                    fromTimeEdit.requestFocus();
                    setResult(Activity.RESULT_OK, new Intent().setAction(timesNr));
                    // The next entry is held to the trial cap as on opening.
                    checkTrialCap();
                }
	    		return true;

	        case android.R.id.home: 
	        	finish();
	        	return true;
			
			default: return super.onOptionsItemSelected(item);
		}			
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hides the keyboard when the screen leaves the foreground.
		hideKeyboard();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.opt_timestampedit_delete);
        // Delete needs an existing entry. The second setVisible call on the same item below sets
        // the final visibility, which also requires rightTimesMove.
        deleteItem.setVisible(! timesNr.equals(""));
        MenuItem saveItem = menu.findItem(R.id.opt_timestampedit_save);
        // Save visibility follows rightTimesDelete.
        saveItem.setVisible(XTFuncs.XTCheckUserright(rightTimesDelete));
        menu.findItem(R.id.opt_timestampedit_delete).setVisible(! timesNr.equals("") && XTFuncs.XTCheckUserright(rightTimesMove));
        return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        XTFuncs.setActivityOrientationSubforms(this);
		
        // The form closes itself while the application is in its first-run state.
        if (MyApplication.first_run)
            finish();
	}

	
	//----- classes
	
	public class KeyEventListener implements OnKeyListener 
	{
		/**
		 * On key release, Enter completes the date or time text and refreshes the total, and the
		 * pause field refreshes on every key. On key press, Delete removes a trailing separator
		 * together with the character before it; for example "12:" becomes "1". Delete in an empty
		 * till field jumps to the end of the from field, and in an empty from field to the end of
		 * the date field. Returning true consumes the key.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			EditText e;
			String s;
			
			if (event.getAction() == KeyEvent.ACTION_UP) {
				//on keyrelease
				if (v.getId() == R.id.edMinutesPause) {
					displaystatus();
				}
	            if (keyCode == KeyEvent.KEYCODE_ENTER) {
	                e = (EditText)v;
	                s = e.getText().toString();
	                if (v.getId() == R.id.edDate) {
	                    String autocompletedText = XTFuncs.XTDateAutoComplete(s);
	                    if (! s.equals(autocompletedText)) {
	                        e.setTextKeepState(autocompletedText);
	                    }
	                } else if (v.getId() == R.id.edFromTime || v.getId() == R.id.edTillTime) {
                        String autocompletedText = XTFuncs.XTTimeAutoComplete(s);
                        if (! s.equals(autocompletedText)) {
                            e.setTextKeepState(autocompletedText);
                        }
	                    displaystatus();
	                } else if (v.getId() == R.id.edMinutesPause) {
	                    displaystatus();
	                } else
	                	return false;
	            }
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					e = (EditText)v;
					s = e.getText().toString();
					if (v.getId() == R.id.edDate) { //date edit
						if (s.endsWith(XTFuncs.XTDateSeparator())) {
							e.setTextKeepState(s.subSequence(0, Math.max(0, s.length()-2)));
							return true;
						}
					} else if (v.getId() == R.id.edFromTime || v.getId() == R.id.edTillTime) {
					    if (s.endsWith(XTFuncs.XTTimeSeparator())) {
					        e.setTextKeepState(s.subSequence(0, Math.max(0, s.length()-2)));
					        return true;
					    } else if (s.length() == 0 && v.getId() == R.id.edTillTime) {
							fromTimeEdit.requestFocus();
	                        fromTimeEdit.setSelection(fromTimeEdit.length(), fromTimeEdit.length());
							return true;
						} else if (s.length() == 0 && v.getId() == R.id.edFromTime) {
							dateEdit.requestFocus();
	                        dateEdit.setSelection(dateEdit.length(), dateEdit.length());
							return true;
					    }                                    
					}
				}
			}
			return false;
		}	    	
	}
	
	public class FocusChangeListener implements OnFocusChangeListener
	{
        /**
         * Focus on the pause field refreshes the total and forces the keyboard open.
         */
        public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) { 
				displaystatus();
			}    
	        if (hasFocus)
	            showKeyboard(FormTimestampEdit.this, v);
		}
	}
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    	// Only the field text is set here. dateTime follows on the next parse in calctime or
	    	// saverecord, and the dialog is removed so it is built fresh next time.
	    	Calendar tempCal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            dateEdit.setText(dateFormat.format(tempCal.getTime()));
            removeDialog(2); //remove date dialog
	    }
	};  	
}
