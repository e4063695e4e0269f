package de.pelralia.xtdroid.forms;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroidtrial.R;

/**
 * Selector for Locations previously used by the user.
 *
 */
public class FormLocationSelector extends ListActivity
{
	SimpleCursorAdapter adapt = null;
	String selectedText = "";
	EditText edit = null;
	
	private void handleIntent(Intent intent)
	{
		MyApplication.manageActionbar(this);

		String filter = "";
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			filter = intent.getStringExtra(SearchManager.QUERY);
		}

		//this is a meaningful statement, because it allows the user to re-use locations, which were previously used
		//therefore order by desc-date, so locations in front which were recently used...
		//Query with distinct, so return list with unique items. implemented: group location and return max(_id)...
		String sql = buildFilterSQL(filter);

		Cursor c = SqlHelper.database.rawQuery(sql, new String[0]);
		// The activity closes and requeries this cursor along with its own lifecycle.
		startManagingCursor(c);
		
		//use simplecursoradapter...
		adapt = new SimpleCursorAdapter(this, R.layout.locationselector_row, c, new String[] {"location"}, new int[] {R.id.location_entry});
  	  	setListAdapter(adapt);
  	  	//set filter text in edit field
  	  	edit = (EditText)findViewById(R.id.edSearch);
  	  	edit.setText(filter);
  	  	//handle onkeylistener for autocomplete...
  	  	edit.setOnKeyListener(new View.OnKeyListener()
		{
 			public boolean onKey(View v, int keyCode, KeyEvent event)
 			{
 				boolean result = false;

 				// 66 is KeyEvent.KEYCODE_ENTER. On release, the first row of the current list is
 				// returned as the result.
 				if (keyCode == KeyEvent.KEYCODE_ENTER)//onCharSubmit
 				{
 					if (event.getAction() == KeyEvent.ACTION_UP)
 					{
 						selectedText = SqlHelper.OpenSqlGetFieldValue(new StringBuilder("select location from times where _id = ").append(String.valueOf(adapt.getItemId(0))).toString(), "");

 						if (!selectedText.equals(""))
 						{
 							setResult(RESULT_OK, (new Intent()).setAction(selectedText));
 							finish();
 						}
 					}
 					// Enter is consumed on both down and up so the edit field never receives it.
 					result = true;//event consumed
 				}
 				else {refreshDataset();};

 				return result;
 			}
		});

  		edit.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) {refreshDataset();}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/**
	 * Builds one row per location, ignoring case. Rows with storniert set or with an empty
	 * location are excluded. max(_id) makes the row id point to the newest entry of the group.
	 */
	public String buildFilterSQL(String filter)
	{
		String sql = "SELECT max(times._id) as _id, times.location ";
		sql += " from times ";
		sql += " where times.storniert is null and times.location is not null and times.location <> ''";
		
		if (filter != null && !filter.equals(""))
			sql += " and (times.location like \"" + filter.replace("\"", "\"\"") + "%\")";
		
		sql += " group by times.location COLLATE NOCASE order by times.fromtime desc, times.location COLLATE NOCASE";
		
		return sql;
	}
	
	public void onClickClearSearch(View v)
	{
		edit.setText("");
		refreshDataset();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.locationselector);

		handleIntent(getIntent());
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		//long press on back sets the flag and closes the selector
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Sets MyApplication.isFirstRun before closing.
			MyApplication.first_run = true;
			finish();
			return true;
		}
		
		return super.onKeyLongPress(keyCode, event);
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// The row id is the group's max(_id), so the text comes from that row with its stored
		// case.
		selectedText = SqlHelper.OpenSqlGetFieldValue(new StringBuilder("select location from times where _id = ").append(String.valueOf(l.getItemIdAtPosition(position))).toString(), "");
		
		// An empty result leaves the selector open.
		if (!selectedText.equals(""))
		{
			//return selected location
			setResult(RESULT_OK, (new Intent()).setAction(selectedText));
			
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Stores the new intent so getIntent returns the latest search.
		setIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		//Hide the soft keyboard, when shown...
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void refreshDataset()
	{
		String sSearchTxt = edit.getText().toString();
		
		String sql = buildFilterSQL(sSearchTxt);

		Cursor c = SqlHelper.database.rawQuery(sql, new String[0]);
		startManagingCursor(c);
		
		// changeCursor also closes the previous cursor, so the activity stops requerying it.
		stopManagingCursor(adapt.getCursor());
		adapt.changeCursor(c);
	}
}
