package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.TodoTask;
import de.pelralia.xtdroid.utils.XTFuncs;
import android.widget.Toast;
import de.pelralia.xtdroidtrial.R;

/**
 * Adds a task ("project_nr", "subject") or edits the subject, project and comment of one
 * ("todo_nr"). The other fields of a task are edited one by one in FormTodoView.
 */
public class FormTodoEdit extends Activity
{
	/**
	 * Empty means add mode; a successful insert sets it to the new GUID so onClickSave can return
	 * it.
	 */
	private String todoNr = ""; // the todo_nr of the actual record
	private String projectNr = "";
	/**
	 * Project at opening time; saverecord compares against it to decide whether an edited task has
	 * to be moved.
	 */
	private String initialProjectNr = "";
	private EditText subjectEdit = null;
	private EditText commentEdit = null;
	private Button projectButton = null;

	/** Task Initialisieren. */
	private TodoTask todoRecord = new TodoTask();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.todoedit);

		MyApplication.manageActionbar(this, true);

		// find the GUI objects
		subjectEdit = (EditText) findViewById(R.id.edSubject);
		commentEdit = (EditText) findViewById(R.id.edComment);
		projectButton = (Button) findViewById(R.id.btnProject);

		TextView todoDialogTitle = (TextView) findViewById(R.id.lbHeader);
		String initialSubject = "";

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			if (extras.getString("todo_nr") != null)
			{
				todoNr = extras.getString("todo_nr");
			}
			if (extras.getString("project_nr") != null)
			{
				projectNr = extras.getString("project_nr");
			}
			if (extras.getString("subject") != null)
			{
				initialSubject = extras.getString("subject");
			}
		}

		if (!todoNr.equals("")) // editmode ?
		{
			todoDialogTitle.setText(getString(R.string.txtTodoEdit));

			// read task data
			todoRecord.read(todoNr);

			subjectEdit.setText(todoRecord.subject);
			commentEdit.setText(todoRecord.comment);
			// In edit mode the stored project replaces any "project_nr" extra.
			projectNr = todoRecord.projectNr;
		}
		else
		{
			todoDialogTitle.setText(getString(R.string.txtTodoAdd));
			subjectEdit.setText(initialSubject);
			subjectEdit.requestFocus();
			// Add mode opens with the keyboard up, since the subject field has focus.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		// Taken after edit mode has loaded the record, so it holds the stored project rather than
		// the extra.
		initialProjectNr = projectNr;
		SelectProject(projectNr);

		// the title comes from the "lbHeader" of the view
		MyApplication.refreshActionbar(this);
	}

	/** Saves the task into the database. */
	public boolean saverecord()
	{
		// Stays false when the subject or project is missing; the error is shown on the widget
		// instead, so onClickSave keeps the form open.
		boolean ok = false;

		// subject empty ? -> abort
		if (subjectEdit.getText().length() > 0)
		{
			// no project ? -> abort
			if (!projectNr.equals("") && !projectNr.equals("11111111-1111-1111-1111-111111111111"))
			{
				if (todoNr.equals("")) // addmode ?
				{
					todoRecord.todoNr = XTFuncs.GUIDString();
					todoRecord.projectNr = projectNr;
					todoRecord.userNr = XTFuncs.emptyGuid;
					todoRecord.subject = subjectEdit.getText().toString();
					todoRecord.comment = commentEdit.getText().toString();
					todoRecord.lastChange.setTimeInMillis(XTFuncs.XTUTCNowInMillis());

					ok = todoRecord.write();
					if (ok)
					{
						todoNr = todoRecord.todoNr;
					}
					else
					{
						XTFuncs.XTShowToast(this, String.format(getString(R.string.txtErrorAddingObject), getString(R.string.txtTask)), XTFuncs.XTToastPosition.BOTTOM,
								Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
					}
				}
				else
				{
					ContentValues values = new ContentValues();
					values.put("subject", subjectEdit.getText().toString());
					values.put("comment", commentEdit.getText().toString());
					values.put("lastchange", XTFuncs.XTUTCNowInMillis());

					ok = SqlHelper.database.update("todo", values, "todo_nr = ?", new String[]
					{ todoNr }) > 0;
					if (!ok)
					{
						XTFuncs.XTShowToast(this, String.format(getString(R.string.txtErrorEditingObject), getString(R.string.txtTask)), XTFuncs.XTToastPosition.BOTTOM,
								Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
					}
					else if (!projectNr.equals(initialProjectNr))
					{
						// move the task and its times to the new project
						XTFuncs.XTTaskMoveToProject(todoNr, projectNr);
					}
				}
			}
			else
			{
				projectButton.setError(getString(R.string.txtPleaseSelectProject));
				projectButton.requestFocus();
			}
		}
		else
		{
			subjectEdit.setError(getString(R.string.txtPleaseEnterSubject));
			subjectEdit.requestFocus();
		}
		return ok;
	} // saverecord

	public void SelectProject(String newProjectNr)
	{
		projectNr = newProjectNr;
		// The same two values that saverecord rejects show the prompt text instead of a project
		// name.
		if (!projectNr.equals("") && !projectNr.equals("11111111-1111-1111-1111-111111111111"))
		{
			// Show the projectname
			projectButton.setText(XTFuncs.XTGetFullprojectname(projectNr, true, true, true));
			// Clears the error that saverecord may have put on the button.
			projectButton.setError(null);
		}
		else
		{
			projectButton.setText(getString(R.string.txtPleaseSelectProject));
		}
	} // SelectProject

	/** Actions if returning from a child activity. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// event was coming from FormProjectSelector
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null)
		{
			// The selector returns the chosen project number as the intent's action.
			SelectProject(data.getAction());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** When leaving write out the data into the database. */
	public void onClickSave(View v)
	{
		if (this.saverecord())
		{
			Intent returnIntent = new Intent();
			// The caller reads the saved task's number from the action.
			returnIntent.setAction(todoNr);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	public void onClickCancel(View v)
	{
		finish();
	}

	public void onClickFindProject(View v)
	{
		XTFuncs.XTVibrateOnClick();

		// brings up the second dialog
		startActivityForResult(new Intent(v.getContext(), FormProjectSelector.class), 1);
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
