package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.AlternatingRowAdapter;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FormTodoSelector extends ListActivity {
	/**
	 * Extras come from getIntent(), but the search action comes from the parameter; onNewIntent
	 * calls setIntent first so the two agree.
	 */
	private void handleIntent(Intent intent) {
		prefs = PreferencesEdit.getXTPreferences(this);
		String sFilterText = "";
		projectNr = "";
		
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {  
	        // set filter from intent params
	        if (bundle.containsKey("project_nr"))  projectNr  = bundle.getString("project_nr");
	        if (bundle.containsKey("selftodo_nr"))  bundle.getString("selftodo_nr");
	    }
	    
	    // set caption
	    clientNr = XTFuncs.XTGetClientNrFromProjectNr(projectNr);        
        TextView lbHeader = (TextView) findViewById(R.id.lbHeader); 
        lbHeader.setText(getString(R.string.titleTodoSelector));				

        // set filter text
        if (! projectNr.equals("")) ((TextView) findViewById(R.id.lbFilterProject)).setText(Html.fromHtml(XTFuncs.XTReportDisplayFilterProject(this, projectNr)));		        
        
        // With no project set, the placeholder GUID is counted instead; the count is used only to
        // decide whether to open the search field (more than 5).
        int iCount = XTFuncs.XTProjectGetTodoCount(!projectNr.equals("") ? projectNr : "11111111-1111-1111-1111-111111111111");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            sFilterText = intent.getStringExtra(SearchManager.QUERY);        	
        }

        // On a repeated call through onNewIntent the old cursor is released before it is replaced.
        if (todoCursor != null) {
            stopManagingCursor(todoCursor);
            todoCursor.close();
        }

        String sSQL = buildFilterSQL(sFilterText);
        todoCursor = SqlHelper.database.rawQuery(sSQL, new String[]{});              
        startManagingCursor(todoCursor);

        // Now create a new list adapter bound to the cursor.
        // SimpleListAdapter is designed for binding to a Cursor.
        todoAdapter = new AlternatingRowAdapter(this, R.layout.todoselector_row, todoCursor, new String[]{"subject", "color", "priority", "tobedonetill"}, new int[]{R.id.subject_entry , R.id.category_entry, R.id.priority_entry, R.id.due_entry}
        );
        
        // set binder
        todoAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				int priority = cursor.getInt(6);
				String todoNr = cursor.getString(1);
				Calendar calTillDate = new GregorianCalendar();
				calTillDate.setTimeInMillis(cursor.getLong(7));
				int id = view.getId();
				switch (id) {
				case R.id.category_entry:
					int nColor = cursor.getInt(5);
					// A color of zero or less leaves the category cell transparent.
					if (nColor > 0) {								
						// compute color int to html
						String sHTMLColor = String.format("#%06X", 0xFFFFFF & nColor);
						view.setBackgroundColor(Color.parseColor(sHTMLColor));
					} else {
						view.setBackgroundColor(Color.TRANSPARENT);
					}
					break;
					
				case R.id.priority_entry:
					((TextView) view).setText(XTFuncs.XTPriority.values()[priority].getName(view.getContext()));				
					Drawable drawIndicator;				
					//adjust color alpha component for background color
					int nAlpha = 70;							
					
					// set indicator color depending on priority
					if (priority <= 2) {
						drawIndicator = getResources().getDrawable(R.drawable.shape_priority_red);
					} else {
						if (priority >= 4) {
							drawIndicator = getResources().getDrawable(R.drawable.shape_priority_blue);
						} else {
							drawIndicator = getResources().getDrawable(R.drawable.shape_priority_green);
						}
					}
					
					// adjust alpha
					if (drawIndicator != null) drawIndicator.mutate().setAlpha(nAlpha);
					
					// slim entry for default task
					view.setBackgroundDrawable(drawIndicator);
					// The placeholder GUID row shows no priority.
					view.setVisibility(todoNr.equals("11111111-1111-1111-1111-111111111111") ?  View.GONE : View.VISIBLE);
					break;
					
				case R.id.subject_entry:
					// set task subject
					String sTodoName = cursor.getString(2);
					int nTodoNr = cursor.getInt(3);
					String sTodoNameDisplay;
					
					// A null or empty subject is shown as "< no task >" text in gray.
					if( (sTodoName != null) && (! sTodoName.equals("")) ) {
						sTodoNameDisplay = XTFuncs.XTBuildTodoSubject(sTodoName, nTodoNr, false);
						((TextView) view).setTextColor(getResources().getColor(R.color.black));
					} else {
						sTodoNameDisplay = new StringBuilder().append("< ").append(getString(R.string.txtNoTask)).append(" >").toString();
						((TextView) view).setTextColor(getResources().getColor(R.color.gray));
					}
					((TextView) view).setText(sTodoNameDisplay);
					return true;
					
				case R.id.due_entry:
					// show remaining days until due date
					if ((calTillDate.getTimeInMillis() > 0) && (! todoNr.equals("11111111-1111-1111-1111-111111111111"))) {
						// Integer division truncates toward zero: a due time 2.5 days ahead gives
						// 2 (yellow), and half a day overdue gives 0 (red).
						long nDays = (calTillDate.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / (1000 * 60 * 60 * 24);
						((TextView) view).setText(String.format(getString(R.string.txtDaysDue),  nDays));
						Drawable dueIndicator;				
						
						// set indicator color depending on left days
						if (nDays > 3) {
							dueIndicator = getResources().getDrawable(R.drawable.shape_priority_green);
						} else {
							if (nDays > 1) {
								dueIndicator = getResources().getDrawable(R.drawable.shape_priority_yellow);
							} else {
								dueIndicator = getResources().getDrawable(R.drawable.shape_priority_red);
							}
						}
						
						// set due date color
						view.setVisibility((dueIndicator != null ? View.VISIBLE : View.GONE));
						if (dueIndicator != null) {
							dueIndicator.mutate().setAlpha(70);
							view.setBackgroundDrawable(dueIndicator);
						}
						// The break skips the hiding below, which applies only to rows with no due
						// date and to the placeholder row.
						break;
					}
					// hide due date for the default task and tasks without due date
					view.setVisibility(View.GONE);
					break;
				}							
				// Returning true for every mapped view stops the adapter's default text binding
				// from overwriting these views.
				return true;
			}
		});
        
        setListAdapter(todoAdapter);

        // assign new button handler
        final Button btNew = (Button) findViewById(R.id.btnNew);
        btNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// searchField is read at click time, so it is already assigned even though this
            	// listener is set before it.
            	XTFuncs.XTShowFormTodoAdd(v, projectNr, searchField.getText().toString());
            }
        });      
        
        // assign search field
        searchField = (EditText) findViewById(R.id.edSearch);        
        // The text is set before the watcher is attached, so this first fill does not trigger
        // refreshDataset.
        searchField.setText(sFilterText);
        searchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// handle enter
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Only key-up acts, so one press selects once; Enter is consumed on both down
					// and up.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// pick the first listed task
						todoNr = XTFuncs.XTGetTodoNrFromId(todoAdapter.getItemId(0));				
		            	if (! todoNr.equals("")) {						
			                setResult(Activity.RESULT_OK, (new Intent()).setAction(todoNr));
			                finish();			
						}						
					}
					return true;
				} else {
					refreshDataset();					
					return false;
				}
			}
        });
        searchField.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {
				// run search
				refreshDataset();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
        });
        
        // open search field?
        if (prefs.getBoolean(todoPrefix + "opensearchfield", false) && (iCount > 5)) {
        	searchField.requestFocus();
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }    	
	}	

	public String buildFilterSQL(String sFilterText) {
        String sFilter = "";
        
        // rough filter text        
        if ((sFilterText != null) && (! sFilterText.equals(""))) {
            // add id filter?
        	String sIDFilter = "";
	        // NumberFormat parses a leading number under the device locale, so "7 days" yields 7;
	        // text starting with a non-digit throws ParseException.
	        NumberFormat nf = NumberFormat.getNumberInstance();
	        int nValue = 0;
	        try {
	        	// check filter for numbers
	        	nValue = nf.parse(sFilterText).intValue();
			 	// yes, compose id filter if the filter is numberic
	        	if (nValue > 0) sIDFilter = new StringBuilder().append(" or ").append("(todo.todonumber = ").append(String.valueOf(nValue)).append(")").toString();
			} catch (ParseException e) {
				// keep id filter empty
			}

        	// quote the filter text as an SQL string literal
        	String sFilterLiteral = DatabaseUtils.sqlEscapeString("%" + sFilterText + "%");
        	
        	// compose full filter
        	sFilter = new StringBuilder().append(" and ").append("(")
        			.append("todo.subject like ").append(sFilterLiteral).append(" or ")
        			.append("todo.comment like ").append(sFilterLiteral)
        			.append(sIDFilter)
        			.append(")").toString();
        }        
        
		// filter for project
        String sSQL = "SELECT todo._id, todo.todo_nr, todo.subject, todo.todonumber, todo.taskstate, todocategory.color, todo.priority, todo.tobedonetill " +
		" from todo " +
		" inner join todocategory on todo.todocategory_nr = todocategory.todocategory_nr " +
        " where (todo.storniert is null or todo.todo_nr = \"11111111-1111-1111-1111-111111111111\") " + sFilter;
		
		// text based filter? allow searches in all projects
		if ((projectNr != null) && (! projectNr.equals(""))) sSQL += " and ((todo.project_nr = " + DatabaseUtils.sqlEscapeString(projectNr) + ") or (todo.project_nr = \"" + "11111111-1111-1111-1111-111111111111" + "\")" + ")";		
		sSQL += " and (todo.donedate is null) ";
		
		// add order by
        sSQL += " order by todo.priority, todo.tobedonetill desc";		
        
        return sSQL;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
 	     if (requestCode == 6) {
		     // New Todo
		     if ((resultCode == RESULT_OK) & (intent != null)) {
			        refreshDataset();	     
		     }
		 } else if (requestCode == 1) {
		     // Project filter picked
		     if ((resultCode == RESULT_OK) & (intent != null)) {
		         projectNr = intent.getAction();
		         ((TextView) findViewById(R.id.lbFilterProject)).setText(Html.fromHtml(XTFuncs.XTReportDisplayFilterProject(this, projectNr)));
		         refreshDataset();
		     }
		 }
		super.onActivityResult(requestCode, resultCode, intent);
		
	}
	
	public void onClickClearSearch(View view) {
        searchField.setText("");
        refreshDataset();
	}
	
	public void onClickFilterProjectClear(View view) {
		projectNr = "";
		refreshDataset();
	}

	/**
	 * The result comes back under request code 1 in onActivityResult.
	 */
	public void onClickFilterProjectPick(View view) {
		XTFuncs.XTVibrateOnClick();
		Intent i = new Intent(view.getContext(), FormProjectSelector.class);
		i.putExtra("client_nr", clientNr);
		startActivityForResult(i, 1);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.todoselector);
                
        // handle intent, build actual dialog
        handleIntent(getIntent());
	}
	
	@Override
	protected void onListItemClick(ListView l, android.view.View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		// get selected todo
		todoNr = XTFuncs.XTGetTodoNrFromId(l.getItemIdAtPosition(position));
    	if (! todoNr.equals("")) {						
            setResult(Activity.RESULT_OK, (new Intent()).setAction(todoNr));
            finish();			
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first because handleIntent reads its extras through getIntent().
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// hide soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void refreshDataset() {
        if (todoCursor != null) {
            stopManagingCursor(todoCursor);
        }

        String sSQL = buildFilterSQL(searchField.getText().toString());
        todoCursor = SqlHelper.database.rawQuery(sSQL, new String[]{});              
        startManagingCursor(todoCursor);
		todoAdapter.changeCursor(todoCursor);
	}


	/**
	 * Prefix for this screen's preference keys.
	 */
	String todoPrefix = "todolist_";	
	AlternatingRowAdapter todoAdapter = null;
	String clientNr = "";
	String projectNr = "";
	String todoNr = "";
	EditText searchField = null;
	Cursor todoCursor = null;
	/**
	 * Static, so it is shared across instances; it is reloaded on each handleIntent.
	 */
	private static SharedPreferences prefs;
}
