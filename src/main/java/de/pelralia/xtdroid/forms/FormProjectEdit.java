package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.XTFuncs;
import android.widget.Toast;
import de.pelralia.xtdroidtrial.R;

/**
 * Adds a project, or edits what FormProjectView does not edit field by field: name, number,
 * client and main project. Edit mode gets "project_nr"; add mode gets "client_nr",
 * "parent_project_nr" and "projectname". Saving returns RESULT_OK with the project_nr as the
 * intent action, as FormClientEdit does for clients.
 */
public class FormProjectEdit extends Activity
{

	private static SharedPreferences preferences;
	private String projectNr = ""; // the projectnumber of the actual record
	private String clientNr = "";
	private String parentProjectNr = ""; // empty: the project is a main project
	private EditText projectNameEdit = null;
	private EditText projectNumberEdit = null;
	private Button clientButton = null;
	private Button mainProjectButton = null;

	/** Project Initialisieren. */
	private Project projectRecordReader = new Project();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.projectedit);

		MyApplication.manageActionbar(this, true);

		preferences = PreferencesEdit.getXTPreferences(this);

		// find the GUI objects
		projectNameEdit = (EditText) findViewById(R.id.edProjectname);
		projectNumberEdit = (EditText) findViewById(R.id.edProjectnumber);
		clientButton = (Button) findViewById(R.id.btnClient);
		mainProjectButton = (Button) findViewById(R.id.btnMainproject);
		TextView projectDialogTitle = (TextView) findViewById(R.id.lbHeader);
		String initialProjectName = "";

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			if (extras.getString("project_nr") != null)
			{
				projectNr = extras.getString("project_nr");
			}
			if (extras.getString("client_nr") != null)
			{
				clientNr = extras.getString("client_nr");
			}
			if (extras.getString("parent_project_nr") != null)
			{
				parentProjectNr = extras.getString("parent_project_nr");
			}
			if (extras.getString("projectname") != null)
			{
				initialProjectName = extras.getString("projectname");
			}
		}

		if (!projectNr.equals("")) // editmode ?
		{
			projectDialogTitle.setText(getString(R.string.txtProjectEdit));

			// read project data
			projectRecordReader.read(projectNr);

			projectNameEdit.setText(projectRecordReader.projectName);
			projectNumberEdit.setText(projectRecordReader.projectNumber);
			clientNr = projectRecordReader.clientNr;
			// a main project is its own parent
			parentProjectNr = projectRecordReader.parentProjectNr.equals(projectNr) ? "" : projectRecordReader.parentProjectNr;
		}
		else
		{
			projectDialogTitle.setText(getString(R.string.txtProjectAdd));
			projectNameEdit.setText(initialProjectName);
			projectNameEdit.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		// the title comes from the "lbHeader" of the view
		MyApplication.refreshActionbar(this);

		// clients and main projects are only offered when they are used
		findViewById(R.id.paClient).setVisibility(preferences.getBoolean("useclients", true) ? View.VISIBLE : View.GONE);
		findViewById(R.id.paMainproject).setVisibility(preferences.getBoolean("usemainprojects", false) ? View.VISIBLE : View.GONE);

		displaystatus();
	}

	/** Shows the chosen client and main project on their buttons. */
	public void displaystatus()
	{
		if (clientNr.equals("") || clientNr.equals("11111111-1111-1111-1111-111111111111"))
			clientButton.setText("< " + getString(R.string.txtNone) + " >");
		else
			clientButton.setText(XTFuncs.XTGetClientnameFull(clientNr, true));

		if (parentProjectNr.equals(""))
			mainProjectButton.setText("< " + getString(R.string.txtNone) + " >");
		else
			mainProjectButton.setText(XTFuncs.XTGetProjectname(parentProjectNr, true));
	}

	/** Saves the project into the database. */
	public boolean saverecord()
	{
		// projectname empty ? -> abort
		if (projectNameEdit.getText().length() == 0)
		{
			projectNameEdit.setError(getString(R.string.txtProjectsEnterName));
			projectNameEdit.requestFocus();
			return false;
		}

		String name = projectNameEdit.getText().toString();
		String number = projectNumberEdit.getText().toString();
		ContentValues values = new ContentValues();

		if (projectNr.equals("")) // addmode ?
		{
			String newProjectNr = XTFuncs.XTProjectAdd(name, number, clientNr, parentProjectNr);
			if (newProjectNr.equals(""))
			{
				XTFuncs.XTShowToast(this, String.format(getString(R.string.txtErrorAddingObject), getString(R.string.txtProjects)), XTFuncs.XTToastPosition.BOTTOM,
						Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
				return false;
			}
			projectNr = newProjectNr;

			// billing defaults of new projects come from the preferences
			values.put("billingunit", preferences.getString("billingunit", "60"));
			values.put("priceperbillingunit", preferences.getString("priceperbillingunit", "0"));
			SqlHelper.database.update("projects", values, "project_nr = ?", new String[]
			{ projectNr });
		}
		else
		{
			values.put("projectname", name);
			values.put("projectnumber", number);
			values.put("client_nr", clientNr.equals("") ? "11111111-1111-1111-1111-111111111111" : clientNr);
			values.put("parent_project_nr", parentProjectNr.equals("") ? projectNr : parentProjectNr);
			values.put("lastchange", XTFuncs.XTUTCNowInMillis());
			if (SqlHelper.database.update("projects", values, "project_nr = ?", new String[]
			{ projectNr }) < 1)
			{
				XTFuncs.XTShowToast(this, String.format(getString(R.string.txtErrorEditingObject), getString(R.string.txtProjects)), XTFuncs.XTToastPosition.BOTTOM,
						Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
				return false;
			}
		}
		return true;
	} // saverecord

	/** Actions if returning from a child activity. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 1: // event was coming from FormProjectSelector
			if (resultCode == Activity.RESULT_OK && data != null && data.getAction() != null)
			{
				parentProjectNr = data.getAction();
				// the project cannot be its own main project
				if (parentProjectNr.equals(projectNr) || parentProjectNr.equals("11111111-1111-1111-1111-111111111111"))
					parentProjectNr = "";
				displaystatus();
			}
			break;
		case 2: // event was coming from FormClientSelector
			if (resultCode == Activity.RESULT_OK && data != null && data.getAction() != null)
			{
				clientNr = data.getAction();
				displaystatus();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** When leaving write out the data into the database. */
	public void onClickSave(View v)
	{
		if (saverecord())
		{
			Intent returnIntent = new Intent();
			returnIntent.setAction(projectNr);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	public void onClickCancel(View v)
	{
		finish();
	}

	public void onClickFindClient(View v)
	{
		XTFuncs.XTVibrateOnClick();
		startActivityForResult(new Intent(v.getContext(), FormClientSelector.class), 2);
	}

	public void onClickFindMainproject(View v)
	{
		XTFuncs.XTVibrateOnClick();

		Intent mainProjectSelection = new Intent(v.getContext(), FormProjectSelector.class);
		mainProjectSelection.putExtra("client_nr", clientNr);
		mainProjectSelection.putExtra("ShowMainprojectsOnly", true);
		mainProjectSelection.putExtra("ShowNoProjectEntry", true);
		mainProjectSelection.putExtra("selfproject_nr", projectNr);
		startActivityForResult(mainProjectSelection, 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		XTFuncs.setActivityOrientationSubforms(this);

		// leave the form when the application requests it
		if (MyApplication.first_run)
		{
			finish();
		}
	}
}
