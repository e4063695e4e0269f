package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.AlternatingRowAdapter;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.XTFuncs.XTFilterProjectState;
import de.pelralia.xtdroidtrial.R;

import java.util.ArrayList;
import java.util.Locale;

public class FormProjectSelector extends ListActivity {

	// preferences
	String prefix = "projectlist_";
	private static SharedPreferences prefs = null;
	// references
	AlternatingRowAdapter adapter = null; // alternating
											// row adapter
	Cursor cursor = null; // cursor
							// from
	// the dbhelper
	// parent client
	String clientNr = "";
	// result
	String projectNr = "";
	// optional project nr to prohibit, can not set to itself
	String selfProjectNr = "";
	// stuff triggered from extras
	boolean showMainprojectsOnly = false; // trigger to show
											// mainprojects only
	boolean showNoProjectEntry = false; // trigger to show
										// "Keine / none" entry, suitable if no
										// project is allowed
	boolean showFilterProjectState = false; // trigger to show
											// dropdown for using different
											// account modes
	// stuff
	EditText searchField = null; // edit box
									// for
									// searching for projects
	// filterproperties
	XTFilterProjectState filterState = XTFilterProjectState.All;// current
																// project
																// state
																// filter
	int projectCount = 0; // number of projects of the selected client

	// application specific funcs/handlers

	public class ClientPickClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			XTFuncs.XTVibrateOnClick();
			Intent intent = new Intent(view.getContext(), FormClientSelector.class);
			// start new form in resultmode
			startActivityForResult(intent, 2);
		}
	}

	public class FilterAccountmodeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			XTFuncs.XTVibrateOnClick();
			showDialog(0);
		}
	}

	// more application specific

	private void applyIntent(Intent intent) {
		prefs = PreferencesEdit.getXTPreferences(this);
		// options stuff
		clientNr = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("client_nr"))
				clientNr = extras.getString("client_nr");
			if (extras.containsKey("ShowMainprojectsOnly"))
				showMainprojectsOnly = extras.getBoolean("ShowMainprojectsOnly");
			if (extras.containsKey("ShowNoProjectEntry"))
				showNoProjectEntry = extras.getBoolean("ShowNoProjectEntry");
			if (extras.containsKey("selfproject_nr"))
				selfProjectNr = extras.getString("selfproject_nr");
			if (extras.containsKey("ShowFilterProjectState"))
				showFilterProjectState = extras.getBoolean("ShowFilterProjectState");
		}
		// read preferences, initialize
		if (showFilterProjectState) {
			filterState = XTFuncs.XTFilterProjectState.fromInteger(prefs.getInt(prefix + "filterstate", filterState.getValue()));
		}
		TextView lb = null;
		// initialize selector
		if (showMainprojectsOnly) {
			lb = (TextView) findViewById(R.id.lbHeader);
			lb.setText(getString(R.string.titleProjectSelectorMainProject));
		} else {
			lb = (TextView) findViewById(R.id.lbHeader);
			lb.setText(getString(R.string.titleProjectSelector));
		}
		setTitle(((TextView) findViewById(R.id.lbHeader)).getText());
		// initialize ui
		View pnl = findViewById(R.id.paFilterClient_ref);
		pnl.setVisibility(prefs.getBoolean("useclients", true) ? View.VISIBLE : View.GONE);
		// header
		if (!clientNr.equals("")) {
			lb = (TextView) findViewById(R.id.lbFilterClient);
			lb.setText(Html.fromHtml(XTFuncs.XTReportDisplayFilterClient(this, clientNr)));
		}
		// find the number of projects in the selected client, or in the
		// general client if none is selected
		projectCount = XTFuncs.XTClientGetProjectCount(!clientNr.equals("") ? clientNr : "11111111-1111-1111-1111-111111111111");
		// host the intent
		String query = "";
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// get search query
			query = intent.getStringExtra(SearchManager.QUERY);
		}
		// apply intent
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		// filtered list
		cursor = SqlHelper.database.rawQuery(buildFilterSQL(query), new String[] {});
		startManagingCursor(cursor);
		// map cursor to adapter
		adapter = new AlternatingRowAdapter(this,
				R.layout.projectselector_row, cursor, new String[] { "projectname", "projectnumber" },
				new int[] { R.id.project_entry, R.id.projectnumber_entry });
		// bind view
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == 1) {
					String projectName = cursor.getString(1);
					String projectNumber = cursor.getString(2);
					String subClientName = cursor.getString(3);
					String subClientNr = cursor.getString(4);
					String parentProjectName = cursor.getString(5);
					String parentProjectNr = cursor.getString(6);
					String preDescription = "";
					String displayHtml = "";
					if (clientNr != null) {
						if (!clientNr.equals(subClientNr)) {
							// this is used to set the prefixed name for
							// overview of multiple clients
							preDescription = subClientName;
						}
					}
					if ((projectName != null) && (!projectName.equals(""))) {
						displayHtml = XTFuncs.XTBuildProjectnameForListHTML(
								preDescription, 
								parentProjectName, 
								projectName, 
								projectNumber, 
								0, 
								parentProjectNr
								);
						((TextView) view).setTextColor(getResources().getColor(R.color.black));
					} else {
						displayHtml = "< " + getString(R.string.txtNone) + " >";
						((TextView) view).setTextColor(getResources().getColor(R.color.gray));
					}
					((TextView) view).setText(Html.fromHtml(displayHtml));
				}
				return true;
			}
		});
		// initialize view with controller
		setListAdapter(adapter);
		// find buttons and equip with code
		// new button for a new project
		View btn = findViewById(R.id.btnNew);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call the global projectadd function
				XTFuncs.XTShowFormProjectAdd(view, clientNr, "", searchField.getText().toString());
			}
		});
		// set search text field and equip with code
		searchField = (EditText) findViewById(R.id.edSearch);
		searchField.setText(query);
		searchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// only the enter key is handled here, other keys just refresh the list
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// catches only FIRST orientated onKeyListeners hit! not, when the else-part is triggered first in sequence!!! 
					if ((event.getAction() == KeyEvent.ACTION_UP)) {
						projectNr = XTFuncs.XTGetProjectNrFromId(adapter.getItemId(0));
						if (!projectNr.equals("")) {
							setResult(Activity.RESULT_OK, new Intent().setAction(projectNr));
							finish();
						}
					}
					handled = true;
				} else {
					refreshDataset();
				}
				return handled;
			}
		});
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				refreshDataset();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		// optionally open search field softkeyboard immediately
		if (prefs.getBoolean(prefix + "opensearchfield", false) && (projectCount > 5)) {
			searchField.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		// finally refresh
		displaystatus();
	}

	// application specific

	public String buildFilterSQL(String query) {
		String sql = "";
		// build the filter
		// search-filter (no override of clientfilter intention)
		if ((query != null) && (!query.equals(""))) {
			// filter search query, double quotes escaped for the sql string literals
			String escapedQuery = query.replace("\"", "\"\"");
			sql += " and (pp.projectname like \"%" + escapedQuery + "%\" or projects.projectname like \"%" + escapedQuery + "%\" or projects.projectnumber = \"" + escapedQuery + "\")";
		}
		// parentfilter
			if ((clientNr != null) && (!clientNr.equals(""))) {
			sql += " and ((projects.client_nr = " + DatabaseUtils.sqlEscapeString(clientNr) + ") ";
			if (showMainprojectsOnly || showNoProjectEntry) {
				sql += " or (projects.project_nr = \"" + "11111111-1111-1111-1111-111111111111" + "\" and projects.client_nr = " + "\"" + "11111111-1111-1111-1111-111111111111" + "\"" + ")";
			}
			sql += ")";
		}
		// build the sql
		// only normal projects, check for clients to be displayed
		if (showMainprojectsOnly) {
			// only parent projects
			sql += " and projects.project_nr = projects.parent_project_nr ";
			if (!selfProjectNr.equals(""))
				sql += " and projects.project_nr <> " + DatabaseUtils.sqlEscapeString(selfProjectNr) + " ";
		} else if (!showNoProjectEntry) {
			sql += " and (projects.project_nr <> \"" + "11111111-1111-1111-1111-111111111111" + "\") and (clients.active = 1) ";
		}
		// filter project states
		if (showFilterProjectState) {
			if (filterState == XTFuncs.XTFilterProjectState.Active) 
			{
				// filter state is used explicitly for projects
				sql += String.format(
						Locale.US, // do not use user specific number separators (so far...)
						" and (projects.state = %d) and (pp.state = %d)",
						filterState.getValue(),
						filterState.getValue());
			} else if (filterState != XTFuncs.XTFilterProjectState.All) {				
				sql += String.format(
						Locale.US, // do not use user specific number separators (so far...)
						" and (projects.state = %d) ",
						filterState.getValue());
			}
		} else {
			sql += String.format(
					Locale.US, // do not use user specific number separators (so far...)
					" and (projects.state = %d) and (pp.state = %d)",
					0,
					0);
		}
		// initial filter "absolute/fixed parts"
		sql =
				"SELECT projects._id" +
				", projects.projectname" +
				", projects.projectnumber" +
				", clients.clientname" +
				", projects.client_nr" +
				", pp.projectname as mainprojectname" +
			    ", pp.projectnumber as mainprojectnumber " + // display parent project name in master/detail lists
				" from projects " +
			    " inner join clients on projects.client_nr = clients.client_nr " +
				" inner join projects as pp on projects.parent_project_nr = pp.project_nr " + // parent project
				" where projects.archived is null and clients.storniert is null and pp.storniert is null and projects.storniert is null " + // filter deleted and archived
				sql +
				" order by clients.clientname,projects.client_nr,pp.projectname,projects.subprojectorder,projects.projectname";
	    // done
		return sql;
	}

	public void displaystatus() {
		TextView lb = null;
		View pa = null;
		// client filter
		lb = (TextView) findViewById(R.id.lbFilterClient); 
		lb.setText(Html.fromHtml(XTFuncs.XTReportDisplayFilterClient(this, clientNr)));
		lb.setOnClickListener(new ClientPickClickListener());
		// accountmode
		if (showFilterProjectState) {
			// accountmode dropdown, in case of "all", display "< All >"
			lb = (TextView) findViewById(R.id.lbFilterAccountmode);
			lb.setText(Html.fromHtml("<b>" + getString(R.string.txtState) + ":</b> " + ((filterState == XTFilterProjectState.All) ? "< " + getString(R.string.menuAll) + " >" : filterState.getName(this))));
			lb.setOnClickListener(new FilterAccountmodeClickListener());
			pa = findViewById(R.id.paFilterProjectstate_ref); // panel
			pa.setOnClickListener(new FilterAccountmodeClickListener());
		}
		pa = findViewById(R.id.paFilterProjectstate_ref);
		pa.setVisibility(showFilterProjectState ? View.VISIBLE : View.GONE);
		// decom of filters
		pa = findViewById(R.id.ivFilterClientClear);
		pa.setVisibility((clientNr != null) && (!clientNr.equals("")) ? View.VISIBLE : View.GONE);
		pa = findViewById(R.id.ivFilterClientPick);
		pa.setVisibility((clientNr == null) || (clientNr.equals("")) ? View.VISIBLE : View.GONE);
		pa = findViewById(R.id.ivFilterAccountmodeClear);
		pa.setVisibility((filterState == XTFilterProjectState.Active) ? View.GONE : View.VISIBLE);
		pa = findViewById(R.id.ivFilterAccountmodePick);
		pa.setVisibility((filterState == XTFilterProjectState.Active) ? View.VISIBLE : View.GONE);
	}

	// onclick listeners 
	
	/**
	 * clear the search field
	 * @param view
	 */
	public void onClickClearSearch(View view) {
		// clear search field
		searchField.setText("");
		refreshDataset();
	}
	
	public void onClickFilterAccountmodeClear(View view) {
		// reset filter to enums "normal" / "active"
		filterState = XTFilterProjectState.Active;
		refreshDataset();
	}
	
	public void onClickFilterAccountmodePick(View view) {
		XTFuncs.XTVibrateOnClick();
		showDialog(0);
	}
	
	public void onClickFilterClientClear(View view) {
		clientNr = "";
		refreshDataset();
	}
	
	public void onClickFilterClientPick(View view) {
		XTFuncs.XTVibrateOnClick();
		Intent intent = new Intent(view.getContext(), FormClientSelector.class);
		// start new form in resultmode
		startActivityForResult(intent, 2);
	}

	// internal stuff / android

	/**
	 * called when form is deligated to handle the result
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
		// selector
		case (2): {
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					// retrieve the selected id and set as client id in the UI
					clientNr = intent.getAction().toString();
					refreshDataset(); // refresh underlying dataset together with displaystatus
				}
			}
			break;
		}
		default: {
			if (requestCode == 6)
			{
				if (resultCode == RESULT_OK) {
					if (intent != null) {
						refreshDataset();
					}
				}
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// form
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.projectselector);
		// initialize "by parameters"
		applyIntent(getIntent());
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case (0): {
			ArrayList<String> items = new ArrayList<String>();
			XTFuncs.XTFilterProjectstatesReadToList(this, items);
			ArrayAdapter<String> modes = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items);
			dlg = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.txtFilter))
					.setSingleChoiceItems(modes, filterState.ordinal(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// apply new mode
							filterState = XTFilterProjectState.values()[which];
							refreshDataset();
							// go office
							removeDialog(0);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(0);
						}
					})
					.create();
			break;
		}
		}
		return dlg;
	}

	@Override
	protected void onListItemClick(ListView l, View view, int item, long id) {
		super.onListItemClick(l, view, item, id);
		// try to return the projectnr
		projectNr = XTFuncs.XTGetProjectNrFromId(l.getItemIdAtPosition(item)); // projectnr
		if (!projectNr.equals("")) {
			setResult(Activity.RESULT_OK, new Intent().setAction(projectNr));
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		applyIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// hide the soft keyboard
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// if the user could set the filter, store the value in the preferences
		if (showFilterProjectState) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(prefix + "filterstate", filterState.getValue());
			editor.apply();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// retrieve current state
		if (showFilterProjectState)
			filterState = XTFilterProjectState.fromInteger(savedInstanceState.getInt(prefix + "filterstate"));
		clientNr = savedInstanceState.getString(prefix + "client_nr");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// safe current state
		if (showFilterProjectState)
			outState.putInt(prefix + "filterstate", filterState.getValue());
		outState.putString(prefix + "client_nr", clientNr);
		super.onSaveInstanceState(outState);
	}

	// general software stuff

	/**
	 * refresh the filter status and the list
	 */
	public void refreshDataset() {
		// show the status on panel top
		displaystatus();
		// refresh list
		if (cursor != null)
			stopManagingCursor(cursor);
		String filter = searchField.getText().toString();
		cursor = SqlHelper.database.rawQuery(buildFilterSQL(filter), new String[] {});
		startManagingCursor(cursor);
		// map cursor to adapter
		adapter.changeCursor(cursor);
	}

}
