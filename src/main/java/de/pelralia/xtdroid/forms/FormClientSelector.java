/*
 * Lets the user pick a client from a filterable list and returns the chosen client number as the
 * action of the result intent. initList runs the client query, binds rows through a custom view
 * binder and wires up the search field, the new-client button and key handling. refreshDataset
 * re-runs the query from the current search text after key presses, text changes and a successful
 * result from a started form. Both share the cursor, adapter and searchField fields, so initList
 * must run before refreshDataset. Tapping a row, or pressing Enter to take the top row, finishes
 * with RESULT_OK.
 */
package de.pelralia.xtdroid.forms;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.AlternatingRowAdapter;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.NumberFormat;
import java.text.ParseException;

public class FormClientSelector extends ListActivity {
	/**
	 * Prefix for preference keys read by this form, for example clientlist_opensearchfield.
	 */
	String prefix = "clientlist_";
	private static SharedPreferences prefs;
	AlternatingRowAdapter adapter = null;
	/**
	 * An empty value means the row id did not resolve to a client number, and the form then stays
	 * open.
	 */
	String clientNr = "";
	EditText searchField = null;
	Cursor cursor = null;

	/**
	 * Always includes rows whose storniert is null and active is 1, plus one fixed client_nr row,
	 * sorted by name without regard to case. A non-empty pattern adds a name substring match, and
	 * an id match is OR-ed in when the pattern parses to a positive number. For example, "42"
	 * gives clientname like "%42%" or clientid = 42, while "Smith" gives only the like clause.
	 */
	public String buildFilterSQL(String pattern) {
		String idSearch = "";
		if (pattern != null && !pattern.equals("")) {
			int patternInteger = 0;
			try {
				// A ParseException leaves 0, so no id clause is added. parse reads only a leading
				// number, so "7 Days" still yields 7, and intValue cuts 3.9 down to 3.
				patternInteger = NumberFormat.getNumberInstance().parse(pattern).intValue();
			} catch (ParseException e) {
			}
			if (patternInteger > 0) {
				idSearch = new StringBuilder(" or (clients.clientid = ").
					append(String.valueOf(patternInteger)).
					append(")").toString();
			}
			// double quotes are doubled so the search text stays inside the SQL string
			idSearch = " and (clients.clientname like \"%" +
				pattern.replace("\"", "\"\"") + "%\" " + idSearch + ")";
		}
		return
			"SELECT clients._id, clients.clientname, clients.clientid, " +
			"clients.comment, clients.active " +
			" from clients " +
			" where ((clients.storniert is null and clients.active = 1) " +
			"or (client_nr = \"11111111-1111-1111-1111-111111111111\"))  " +
			idSearch +
			" order by clients.clientname COLLATE NOCASE";
	}
	/**
	 * Takes the search text from an ACTION_SEARCH intent and otherwise starts unfiltered. Because
	 * onNewIntent calls it again, it first releases the cursor from any earlier call.
	 */
	private void initList(Intent intent) {
		prefs = PreferencesEdit.getXTPreferences(this);
		String patternValue = "";
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			patternValue = intent.getStringExtra(SearchManager.QUERY);
		}
		if (cursor != null) {
			// Unmanaged before closing, so the activity no longer handles a cursor that is already
			// closed.
			stopManagingCursor(cursor);
			cursor.close();
		}
		cursor = SqlHelper.database.rawQuery(buildFilterSQL(patternValue), new String[] {});
		startManagingCursor(cursor);
		adapter = new AlternatingRowAdapter(this, R.layout.clientlist_row, cursor,
			new String[] {
				"clientname",
				"clientid",
				"comment" }, new int[] {
				R.id.clientname_entry,
				R.id.clientid_entry,
				R.id.clientcomment_entry });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Column indexes follow the select order: 1 is clientname, 2 is clientid, 3 is
			// comment.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				String value;
				switch (view.getId()) {
					case R.id.clientname_entry:
						value = cursor.getString(1);
						// A blank name shows a gray placeholder built from txtNone in angle
						// brackets; the color is reset to black otherwise because row views are
						// reused.
						if (value.equals("")) {
							value = new StringBuilder("< ").
								append(getString(R.string.txtNone)).
								append(" >").toString();
							((TextView)view).setTextColor(getResources().getColor(R.color.gray));
						} else {
							((TextView)view).setTextColor(getResources().getColor(R.color.black));
						}
						((TextView)view).setText(value);
						return true;
				case R.id.clientcomment_entry:
						value = cursor.getString(3);
						((TextView)view).setText(value);
						// An empty comment hides its view, so the row shrinks.
						if (((TextView)view).getText().equals("")) {
							((TextView)view).setVisibility(View.GONE);
						} else {
							((TextView)view).setVisibility(View.VISIBLE);
						}
						return true;
				case R.id.clientid_entry:
						// Shows the id in brackets, such as [42], only for positive ids on named
						// clients. The else branch must clear the text, because a reused row view
						// would otherwise keep the previous row's id.
						if (cursor.getLong(2) > 0 &&
							cursor.getString(1).equals("") == false) {
							value = new StringBuilder("[").
									append(cursor.getString(2)).append("]").toString();
							((TextView)view).setText(value);
						} else {
							((TextView)view).setText("");
						}
						if (((TextView)view).getText().equals("")) {
							((TextView)view).setVisibility(View.GONE);
						} else {
							((TextView)view).setVisibility(View.VISIBLE);
						}
						return true;
				}
				// Returning true for any other view skips the adapter's default binding.
				return true;
			}
		});
		setListAdapter(adapter);
		View btnNew = findViewById(R.id.btnNew);
		btnNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				XTFuncs.XTShowFormClientAdd(arg0, searchField.getText().toString());
			}
		});
		// Assigned after the button listener above, which reads it only when clicked.
		searchField = (EditText) findViewById(R.id.edSearch);
		searchField.setText(patternValue);
		searchField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// On Enter key-up, takes the top row as if it had been tapped; Enter is consumed
				// on both down and up. Any other key triggers a requery and is passed on.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// getItemId(0) is the _id of the first row under the current filter.
						clientNr = XTFuncs.XTGetClientNrFromId(adapter.getItemId(0));
						if (!clientNr.equals("")) {
							setResult(RESULT_OK, new Intent().setAction(clientNr));
							finish();
						}
					}
					ret = true;
				} else {
					refreshDataset();
				}
				return ret;
			}
		});
		// Attached after setText above, so the initial search text does not trigger a second
		// query. A hardware key can refresh the list both here and in the key listener.
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				refreshDataset();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// focus on searchfield?
		if (prefs.getBoolean(prefix + "opensearchfield", false)) {
			searchField.requestFocus();
			// Shows the keyboard only when clientlist_opensearchfield is true; onPause forces it
			// hidden again.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		// Request code 6 with RESULT_OK and non-null data triggers a requery, so changes made in
		// the started form appear.
		if (requestcode == 6) {
			if (resultcode == RESULT_OK && data != null) {
				refreshDataset();
			}
		}
		super.onActivityResult(requestcode, resultcode, data);
	}
	public void onClickClearSearch(View view) {
		searchField.setText("");
		refreshDataset();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clientselector);
		initList(getIntent());
	}
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Long-pressing Back sets the application's first_run flag and closes without
				// setting a result.
				MyApplication.first_run = true;
				finish();
				break;
			default:
				ret = super.onKeyLongPress(keyCode, event);
				break;
		}
		return ret;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Maps the row's _id to a client number; an empty result keeps the form open.
		clientNr = XTFuncs.XTGetClientNrFromId(l.getItemIdAtPosition(position));
		if (!clientNr.equals("")) {
			setResult(RESULT_OK, new Intent().setAction(clientNr));
			finish();
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so getIntent matches the new search, then rebuilds the whole
		// list.
		setIntent(intent);
		initList(intent);
	}
	@Override
	public void onPause() {
		super.onPause();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	/**
	 * changeCursor closes the old cursor, so only the management link has to be dropped first.
	 */
	public void refreshDataset() {
		if (cursor != null) {
			stopManagingCursor(cursor);
		}
		cursor = SqlHelper.database.rawQuery(
			buildFilterSQL(searchField.getText().toString()), new String[] {});
		startManagingCursor(cursor);
		adapter.changeCursor(cursor);
	}
}
