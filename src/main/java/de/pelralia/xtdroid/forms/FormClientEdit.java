/*
 * Shows a form for creating or editing one client row in the local "clients" table, with an option
 * to fill the fields from a picked phone contact. onCreate reads the "client_nr" extra to choose
 * the mode. With a number it loads the record through Client and fills the widgets; without one it
 * prepares a blank record with the next free client id. saverecord validates the input and then
 * inserts or updates the row, and both save paths return the client number to the caller as the
 * result intent's action. The static clientNr and phoneProjectNr fields are shared by saving,
 * project selection, phone project creation and deletion, so onCreate must set them before any of
 * those run.
 */
package de.pelralia.xtdroid.forms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditClientEdit;
import de.pelralia.xtdroid.utils.Client;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class FormClientEdit extends Activity
{

	/**
	 * Loaded in onCreate and read by displaystatus, the new phone project dialog and the delete
	 * option; being static, it is shared by every instance of this form.
	 */
	private static SharedPreferences preferences;
	/**
	 * An empty string means add mode. onCreate resets it because static values outlive a previous
	 * use of the form, and saverecord replaces it with a new GUID after an insert.
	 */
	private static String clientNr = ""; // the clientnumber of the actual
											// record
	private EditText commentEdit = null;
	private EditText clientNameEdit = null;
	private CheckBox activeCheckBox = null;
	/**
	 * Declared as a TextView but bound to an EditText in onCreate, so the client id is editable
	 * text that saverecord requires to be non-empty.
	 */
	private TextView clientIdEdit = null;
	private EditText phoneEdit = null;
	private EditText emailEdit = null;
	private EditText addressEdit = null;
	private EditText contactNameEdit = null;
	/**
	 * Shows the name of the selected phone project, or empty gray text when none is valid; its
	 * text is set by SelectProject and cleared by initnewrecord.
	 */
	private Button phoneProjectButton = null;
	/**
	 * Project number stored with the client in "phoneproject_nr"; onCreate starts it at a fixed
	 * GUID that SelectProject treats the same as an empty value.
	 */
	private static String phoneProjectNr = "";

	/**
	 * Five user-defined fields; the input, label and row with the same index N match the
	 * XTGetUserdefFieldnameClients(N) label and the "userdefinedN" column.
	 */
	EditText userDefinedInput1;
	EditText userDefinedInput2;
	EditText userDefinedInput3;
	EditText userDefinedInput4;
	EditText userDefinedInput5;
	TextView userDefinedLabel1;
	TextView userDefinedLabel2;
	TextView userDefinedLabel3;
	TextView userDefinedLabel4;
	TextView userDefinedLabel5;
	TableRow userDefinedRow1;
	TableRow userDefinedRow2;
	TableRow userDefinedRow3;
	TableRow userDefinedRow4;
	TableRow userDefinedRow5;

	/**
	 * Name passed in the "clientname" extra, used only to prefill the name field in add mode.
	 */
	private static String initialClientName = "";
	ActionBar actionBar = null;

	/** Client Initialisieren. */
	private Client clientRecordReader = new Client();

	/**
	 * Binds all widgets, picks edit or add mode from the intent extras, then applies visibility
	 * rules that depend on preferences, sync rights and the user-defined labels; displaystatus
	 * runs last so the preference-controlled panels are set before the form appears.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.clientedit);
		getIntent();

		actionBar = MyApplication.manageActionbar(this, true);
		actionBar.setHomeButtonEnabled(true);

		preferences = PreferencesEdit.getXTPreferences(this);

		// find the GUI objects
		clientNameEdit = (EditText) findViewById(R.id.edClientname);
		activeCheckBox = (CheckBox) findViewById(R.id.chkbxClientActive);
		commentEdit = (EditText) findViewById(R.id.edComment);
		clientIdEdit = (EditText) findViewById(R.id.edClientid);
		phoneEdit = (EditText) findViewById(R.id.edPhone);
		emailEdit = (EditText) findViewById(R.id.edEmail);
		addressEdit = (EditText) findViewById(R.id.edAddress);
		contactNameEdit = (EditText) findViewById(R.id.edContactname);
		phoneProjectButton = (Button) findViewById(R.id.btnPhoneProject);
		final ImageButton newPphoneProjectButton = (ImageButton) findViewById(R.id.btnNewPhoneProject);
		userDefinedInput1 = (EditText) findViewById(R.id.edUserdef1);
		userDefinedInput2 = (EditText) findViewById(R.id.edUserdef2);
		userDefinedInput3 = (EditText) findViewById(R.id.edUserdef3);
		userDefinedInput4 = (EditText) findViewById(R.id.edUserdef4);
		userDefinedInput5 = (EditText) findViewById(R.id.edUserdef5);
		userDefinedLabel1 = (TextView) findViewById(R.id.lbUserdef1Label);
		userDefinedLabel2 = (TextView) findViewById(R.id.lbUserdef2Label);
		userDefinedLabel3 = (TextView) findViewById(R.id.lbUserdef3Label);
		userDefinedLabel4 = (TextView) findViewById(R.id.lbUserdef4Label);
		userDefinedLabel5 = (TextView) findViewById(R.id.lbUserdef5Label);
		userDefinedRow1 = (TableRow) findViewById(R.id.trUserdef1);
		userDefinedRow2 = (TableRow) findViewById(R.id.trUserdef2);
		userDefinedRow3 = (TableRow) findViewById(R.id.trUserdef3);
		userDefinedRow4 = (TableRow) findViewById(R.id.trUserdef4);
		userDefinedRow5 = (TableRow) findViewById(R.id.trUserdef5);

		// Formatting the phonenumber
		phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// enable the input of phonecalls?
		SharedPreferences XTPreferences = preferences;
		// phonecalldetection ->enabled in preferences ?
		boolean callDetection = XTPreferences.getBoolean("usecalldetection", false);
		// Telephony available and enabled in settings?
		boolean showProjectcallstart = MyApplication.hasPhoneCallSupport && callDetection;
		// show the field
		findViewById(R.id.paPhoneProject).setVisibility((showProjectcallstart) ? View.VISIBLE : View.GONE);

		// The header text set below in either mode is later copied into the window and action bar
		// titles.
		TextView clientDialogTitle = (TextView) findViewById(R.id.lbHeader);

		// enable the import of contacts
		findViewById(R.id.btnFromContacts).setVisibility(View.VISIBLE);

		// Reset the static state so nothing carries over from an earlier client; phoneProjectNr
		// starts as the value SelectProject treats as no project.
		clientNr = "";
		initialClientName = "";
		phoneProjectNr = "11111111-1111-1111-1111-111111111111";

		Bundle extras = getIntent().getExtras();

		// An extra that is missing, null or empty leaves its value empty, so an empty "client_nr"
		// opens the form in add mode.
		if (extras != null)
		{
			if (extras.containsKey("client_nr") == true && extras.getString("client_nr") != null && !(extras.getString("client_nr").equals("")))
			{
				clientNr = extras.getString("client_nr");
			}

			if (extras.containsKey("clientname") == true && extras.getString("clientname") != null && !(extras.getString("clientname").equals("")))
			{
				initialClientName = extras.getString("clientname");
			}
		}

		if (!clientNr.equals("")) // editmode ?
		{
			// clientnr is: edit
			clientDialogTitle.setText(getString(R.string.txtClientEdit));

			// read client data
			clientRecordReader.read(clientNr);

			// In edit mode every widget is filled from the record read by client number;
			// SelectProject then checks the stored phone project against this client and blanks
			// the button if the project is no longer assigned to it.
			clientNameEdit.setText(this.clientRecordReader.clientName);
			activeCheckBox.setChecked(this.clientRecordReader.active);
			commentEdit.setText(this.clientRecordReader.comment);
			// The integer client id is formatted with the default locale, e.g. 42 shows as "42".
			clientIdEdit.setText(String.format((Locale.getDefault()), "%d", this.clientRecordReader.clientId));
			emailEdit.setText(this.clientRecordReader.email);
			// Formatting the phonenumber
			phoneEdit.setText(PhoneNumberUtils.formatNumber(this.clientRecordReader.phone));
			addressEdit.setText(this.clientRecordReader.address);
			contactNameEdit.setText(this.clientRecordReader.contactName);
			this.userDefinedInput1.setText(this.clientRecordReader.userDefined1);
			this.userDefinedInput2.setText(this.clientRecordReader.userDefined2);
			this.userDefinedInput3.setText(this.clientRecordReader.userDefined3);
			this.userDefinedInput4.setText(this.clientRecordReader.userDefined4);
			this.userDefinedInput5.setText(this.clientRecordReader.userDefined5);
			SelectProject(this.clientRecordReader.phoneProjectNr);
		}
		else
		{
			// Add mode: the name can come from the "clientname" extra, focus goes to the name
			// field and the soft keyboard is requested visible.
			clientDialogTitle.setText(getString(R.string.txtClientAdd));
			this.initnewrecord(initialClientName);
			this.clientNameEdit.requestFocus();
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		// get the title from the "lbHeader" of the view
		setTitle(((TextView) findViewById(R.id.lbHeader)).getText());
		// The header text becomes the action bar title as well as the window title.
		if (findViewById(R.id.lbHeader) != null)
		{
			actionBar.setTitle(((TextView) findViewById(R.id.lbHeader)).getText());
		}

		// Label texts come from XTGetUserdefFieldnameClients with indices 1 to 5, and each text
		// decides below whether its row is shown.
		this.userDefinedLabel1.setText(XTFuncs.XTGetUserdefFieldnameClients(1));
		this.userDefinedLabel2.setText(XTFuncs.XTGetUserdefFieldnameClients(2));
		this.userDefinedLabel3.setText(XTFuncs.XTGetUserdefFieldnameClients(3));
		this.userDefinedLabel4.setText(XTFuncs.XTGetUserdefFieldnameClients(4));
		this.userDefinedLabel5.setText(XTFuncs.XTGetUserdefFieldnameClients(5));

		// userfields are only shown for sync users
		boolean showUserFields = XTFuncs.XTIsSyncUser() && XTPreferences.getBoolean("showuserfields", true);

		// hide any userdefined rows whose labels start with "_"
		this.userDefinedRow1.setVisibility((this.userDefinedLabel1.getText().toString().substring(0, 1).equals("_") == false && showUserFields == true) ? View.VISIBLE : View.GONE);
		// A row stays visible only when user fields are enabled for a sync user and its label's
		// first character is not "_"; a label "_x" hides its row.
		this.userDefinedRow2.setVisibility((this.userDefinedLabel2.getText().toString().substring(0, 1).equals("_") == false && showUserFields == true) ? View.VISIBLE : View.GONE);
		this.userDefinedRow3.setVisibility((this.userDefinedLabel3.getText().toString().substring(0, 1).equals("_") == false && showUserFields == true) ? View.VISIBLE : View.GONE);
		this.userDefinedRow4.setVisibility((this.userDefinedLabel4.getText().toString().substring(0, 1).equals("_") == false && showUserFields == true) ? View.VISIBLE : View.GONE);
		this.userDefinedRow5.setVisibility((this.userDefinedLabel5.getText().toString().substring(0, 1).equals("_") == false && showUserFields == true) ? View.VISIBLE : View.GONE);

		// The separator reads the row visibilities just set, so it must come after them; it
		// disappears only when all five rows are GONE.
		View sepUserfields = findViewById(R.id.sepUserfields);
		// hide the userfield Separator if all userfields are gone
		sepUserfields
				.setVisibility((userDefinedRow1.getVisibility() == View.GONE && userDefinedRow2.getVisibility() == View.GONE && userDefinedRow3.getVisibility() == View.GONE
						&& userDefinedRow4.getVisibility() == View.GONE && userDefinedRow5.getVisibility() == View.GONE) ? View.GONE : View.VISIBLE);

		// refresh the display on key input
		this.clientNameEdit.setOnKeyListener(new DisplayStatusKeyListener());
		// Both listeners call displaystatus on each key event in the name and comment fields.
		this.commentEdit.setOnKeyListener(new DisplayStatusKeyListener());
		this.displaystatus();
	}

	/** Saves the client into the database. */
	public boolean saverecord()
	{
		// The checks run in order: non-empty name, non-empty client id, valid email, and a name
		// not used by another active client. The first failure sets an error on its field, focuses
		// it and leaves ok false. True is returned only after the insert or update succeeds.
		boolean ok = false;
		ContentValues values = new ContentValues();

		{
			// clientname empty ? -> abort
			if (clientNameEdit.getText().length() > 0)
			{
				if (clientIdEdit.getText().length() > 0)
				{
					// valid email?
					ok = true;
					// An empty email field skips validation and is stored empty.
					if (!emailEdit.getText().toString().equals(""))
					{
						// The pattern comes from a string resource. A trimmed, non-empty value
						// that does not match turns the text red and blocks saving, while a
						// passing check resets the color to black.
						String validateString = emailEdit.getResources().getString(R.string.regex_email);
						String email = emailEdit.getText().toString().trim();
						boolean validationOk = true;
						// a field of blanks only is cleared and counts as empty
						if (email.length() == 0)
						{
							emailEdit.setText(email);
						}
						emailEdit.setTextColor(Color.BLACK);
						if (email.length() != 0 && !Pattern.matches(validateString, email))
						{
							emailEdit.setTextColor(Color.RED);
							validationOk = false;
						}

						ok = validationOk;
					}

					// The duplicate check passes OpenSqlCheck a count over rows where storniert is
					// null, with the same name and a different client_nr. In edit mode the record
					// itself is excluded; in add mode clientNr is empty, so every active client is
					// compared.
					if (ok == true)
					{
						// sanitize parameter for sql usage
						String name = clientNameEdit.getText().toString().replaceAll("'", "");

						// clientname already exists ?
						if (!SqlHelper.OpenSqlCheck("select count(*) from clients" + " where storniert is null and clientname = '" + name + "'" + " and client_nr <> "
								+ DatabaseUtils.sqlEscapeString(clientNr)))
						{
							// create or update the record
							values.put("clientname", name);
							values.put("comment", commentEdit.getText().toString());
							values.put("phone", phoneEdit.getText().toString());
							// phone_stripped keeps the number without separators, e.g. "030
							// 123-45" becomes "03012345".
							values.put("phone_stripped", PhoneNumberUtils.stripSeparators(phoneEdit.getText().toString()));
							values.put("email", emailEdit.getText().toString());
							values.put("address", addressEdit.getText().toString());
							values.put("clientid", clientIdEdit.getText().toString());
							values.put("contactname", contactNameEdit.getText().toString());
							values.put("active", (activeCheckBox.isChecked()) ? 1 : 0);
							values.put("lastchange", XTFuncs.XTUTCNowInMillis());
							// The value is saved as held in phoneProjectNr, which may still be the
							// starting value from onCreate.
							values.put("phoneproject_nr", phoneProjectNr);
							values.put("userdefined1", userDefinedInput1.getText().toString());
							values.put("userdefined2", userDefinedInput2.getText().toString());
							values.put("userdefined3", userDefinedInput3.getText().toString());
							values.put("userdefined4", userDefinedInput4.getText().toString());
							values.put("userdefined5", userDefinedInput5.getText().toString());

							if (clientNr.equals("")) // addmode ?
							{
								// A new GUID becomes the client number before the insert. If the
								// insert fails, it is reset to empty so the form stays in add mode
								// and the next save generates a fresh one.
								clientNr = XTFuncs.GUIDString();
								values.put("client_nr", clientNr);
								values.put("creator_nr", XTFuncs.emptyGuid);
								values.put("date_created", XTFuncs.XTNowInMillis());

								if (SqlHelper.database.insert("clients", null, values) == -1)
								{
									XTFuncs.XTShowToast(this, String.format(getString(R.string.txtErrorAddingObject), getString(R.string.txtClients)), XTFuncs.XTToastPosition.BOTTOM,
											Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
									clientNr = "";
									return false;
								}
								// assign a phone project created before the client was saved
								ContentValues projectValues = new ContentValues();
								projectValues.put("client_nr", clientNr);
								// A phone project created in add mode was inserted with an empty
								// client_nr, so this update links it to the new client; only the
								// unassigned project matching phoneProjectNr is touched.
								SqlHelper.database.update("projects", projectValues, "client_nr = '' and project_nr = ?", new String[]
								{ phoneProjectNr });
							}
							else
							{
								values.put("client_nr", clientNr);
								// An update that changes no row, such as when the record no longer
								// exists, counts as a failure and shows an error toast.
								if (SqlHelper.database.update("clients", values, "client_nr = ?", new String[]
								{ clientNr }
								) < 1)
								{
									XTFuncs.XTShowToast(this, String.format(getString(R.string.txtErrorEditingObject), getString(R.string.txtClients)), XTFuncs.XTToastPosition.BOTTOM,
											Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
									return false;
								}
							}
							ok = true;
						} // clientname already exists
						else
						{
							clientNameEdit.setError(String.format(getString(R.string.txtErrorClientExists), name));
							clientNameEdit.requestFocus();
							ok = false;
						}
					} // Enter valid email adress
					else
					{
						emailEdit.setError(getString(R.string.txtPleaseEnterCorrectEmail));
						emailEdit.requestFocus();
						ok = false;
					}
				} // enter clientid
				else
				{
					clientIdEdit.setError(getString(R.string.txtPleaseEnterClientId));
					clientIdEdit.requestFocus();
					ok = false;
				}
			} // clientname empty
			else
			{
				clientNameEdit.setError(getString(R.string.txtPleaseEnterClientname));
				clientNameEdit.requestFocus();
				ok = false;
			}
		}
		return ok;
	} // saverecord

	public boolean SelectProject(String newPhoneProjectNr)
	{
		// The number is stored first, so it is the one saved even when the check below fails. The
		// button shows the project name in black only for a project whose storniert is null and
		// that is assigned to the current clientNr; otherwise it shows empty gray text. Empty and
		// starting values skip the query. Returns whether a name was shown.
		boolean ok = false;
		phoneProjectNr = newPhoneProjectNr;
		if (phoneProjectNr.equals("") == false && phoneProjectNr.equals("11111111-1111-1111-1111-111111111111") == false)
		{
			// check if the Phoneproject exists in the database and is
			// assigned to that client
			boolean res = SqlHelper.OpenSqlCheck("select count(*) from projects where storniert is null and client_nr = " + DatabaseUtils.sqlEscapeString(clientNr) + " and project_nr = "
					+ DatabaseUtils.sqlEscapeString(phoneProjectNr));
			if (res)
			{
				// Show the Phoneprojectname
				String projectname = XTFuncs.XTGetProjectname(phoneProjectNr, true);
				phoneProjectButton.setText(projectname);
				phoneProjectButton.setTextColor(getResources().getColor(R.color.black));
				ok = true;
			}
			else
			{
				phoneProjectButton.setText("");
				phoneProjectButton.setTextColor(getResources().getColor(R.color.gray));
			}
		}
		else
		{
			phoneProjectButton.setText("");
			phoneProjectButton.setTextColor(getResources().getColor(R.color.gray));
		}
		return ok;
	} // SelectProject

	public class DisplayStatusKeyListener implements View.OnKeyListener
	{
		/* Refreshes the displayed elements if the user makes an edit */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// Returns false so the key event still reaches the EditText; the listener only
			// refreshes the panel visibility.
			displaystatus();

			return false;
		}
	};

	/** Handles the displaying of elements defined in the preferences. */
	public void displaystatus()
	{
		// Each of the five panels is visible unless its preference is false, and a missing key
		// counts as visible. This runs from onCreate, onResume and key input, so settings changed
		// in the preferences screen apply when the form resumes.
		findViewById(R.id.paPhone).setVisibility((preferences.getBoolean("showclientphone", true)) ? View.VISIBLE : View.GONE);
		findViewById(R.id.paEmail).setVisibility((preferences.getBoolean("showclientemail", true)) ? View.VISIBLE : View.GONE);
		findViewById(R.id.paAddress).setVisibility((preferences.getBoolean("showclientaddress", true)) ? View.VISIBLE : View.GONE);
		findViewById(R.id.paContactname).setVisibility((preferences.getBoolean("showclientcontactname", true)) ? View.VISIBLE : View.GONE);
		findViewById(R.id.paComment).setVisibility((preferences.getBoolean("showclientcomment", true)) ? View.VISIBLE : View.GONE);
	}

	/** Imports a contact from the phone addressbook into the client dialog. */
	public void importFromContacts()
	{
		XTFuncs.XTIsAndroid2();

		// The picker starts only when checkAndRequestPermissionContacts returns true; after a
		// grant, onRequestPermissionsResult calls this method again. The chosen contact arrives in
		// onActivityResult under request code 10, and a toast appears instead if no app handles
		// the pick intent.
		PermissionHelper mPermissionHelper = new PermissionHelper();
		if (mPermissionHelper.checkAndRequestPermissionContacts(this))
		{
			try
			{
				// Android-Intent starten und Kontaktauswahl anzeigen
				// Note: To use this action, applications must
				// request the READ_CONTACTS permission
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType(ContactsContract.Contacts.CONTENT_TYPE);
				if (i.resolveActivity(getPackageManager()) != null)
				{
					startActivityForResult(i, 10);
				}
				else
				{
					Toast.makeText(this, R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
				}
			}
			catch (ActivityNotFoundException ex)
			{
				ex.getMessage();
				XTFuncs.XTShowToast(FormClientEdit.this,ex.getLocalizedMessage());
			}
		}
	}

	public void initnewrecord(String clientName)
	{
		// Clears the standard fields and marks the client active; the user-defined inputs keep
		// whatever text they hold.
		clientNr = "";
		clientNameEdit.setText(clientName);
		activeCheckBox.setChecked(true);
		commentEdit.setText("");
		emailEdit.setText("");
		phoneEdit.setText("");
		addressEdit.setText("");
		contactNameEdit.setText("");

		// next available clientid
		clientIdEdit.setText(String.valueOf(SqlHelper.OpenSqlGetFieldValue("select max(clientid)+1 as clientid from clients", 0)));

		// empty phoneproject
		phoneProjectButton.setText("");
	}

	/** Actions if returning from a child activity. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 1 comes from onClickFindProject and 10 from importFromContacts; any other code,
		// such as 6 from the preferences screen, goes only to the superclass.
		switch (requestCode)
		{
		case 1: // event was coming from FormProjectSelector
			if (resultCode == Activity.RESULT_OK && data != null)
			{			// user selected a project
				// The selector returns the chosen project number as the intent action.
				SelectProject(data.getAction()); // refresh the
														// project for
														// the client
			}
			break;

		case 10:
			/**
			 * Behandlung des Ergebnis' der Kontakteauswahl.
			 */
			XTFuncs.XTIsAndroid2();

			if (resultCode == Activity.RESULT_OK && data != null)
			{
				String clientname = "";
				String contactname = "";
				String phone = "";
				String email = "";
				String address = "";
				String note = "";
				Uri uri = data.getData();
				if (uri != null)
				{
					// The contact row is read through managedQuery, whose cursor the activity
					// manages, while each detail cursor below is closed after use.
					Cursor c = managedQuery(uri, null, null, null, null);

					if (c != null)
					{
						if (c.moveToFirst())
						{
							String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
							String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
							// the display name is the clientname unless an organisation is set
							clientname = name;

							// Cursor to Organization
							ContentResolver cr = getContentResolver();
							String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
							String[] orgWhereParams = new String[]
							{ id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
							Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
							if (cur != null)
							{
								// A non-empty organisation becomes the client name and moves the
								// display name to the contact name: display name N with
								// organisation O gives client O and contact N. Without one, N
								// stays the client name.
								if (cur.moveToFirst())
								{
									// To get contactname from Organisation
									String orgName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
									if (orgName != null && !orgName.equals(""))
									{
										contactname = name;
										clientname = orgName;
									}
								}
								cur.close();
							}

							// phone-“number”
							if (Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
							{
								// Query contact’s phone-“number”
								Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
										new String[]
										{ id }, null);
								// Phone rows are read only when HAS_PHONE_NUMBER parses above
								// zero; each row overwrites the previous one, so the last number
								// returned is used.
								if (phones != null)
								{
									while (phones.moveToNext())
									{
										phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									}
									phones.close();
								}
							}

							// get email adress
							Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]
							{ id }, null);
							// Each email row overwrites the previous one, so the last address
							// returned is used.
							if (emails != null)
							{
								while (emails.moveToNext())
								{
									email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
								}
								emails.close();
							}

							// get address
							String adrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
							String[] adrWhereParams = new String[]
							{ id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
							Cursor adresscur = cr.query(ContactsContract.Data.CONTENT_URI, null, adrWhere, adrWhereParams, null);
							// Likewise, the last formatted postal address returned is kept.
							if (adresscur != null)
							{
								while (adresscur.moveToNext())
								{
									address = adresscur.getString(adresscur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
								}
								adresscur.close();
							}

							// get comment
							String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
							String[] noteWhereParams = new String[]
							{ id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
							Cursor notecur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
							if (notecur != null)
							{
								// Only the first note row is taken.
								if (notecur.moveToFirst())
								{
									note = notecur.getString(notecur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
								}
								notecur.close();
							}
						}
					}

					// Only non-empty values overwrite fields, so text already typed stays where
					// the contact has no data.
					if (clientname != null && !clientname.equals(""))
					{
						clientNameEdit.setText(clientname);
					}
					if (contactname != null && !contactname.equals(""))
					{
						contactNameEdit.setText(contactname);
					}
					if (phone != null && !phone.equals(""))
					{
						phoneEdit.setText(phone);
					}
					if (email != null && !email.equals(""))
					{
						emailEdit.setText(email);
					}
					if (address != null && !address.equals(""))
					{
						addressEdit.setText(address);
					}
					if (note != null && !note.equals(""))
					{
						commentEdit.setText(note);
					}
				}	
			}

			break;
		} // switch
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** When leaving write out the data into the database. */
	public void onClickSave(View v)
	{
		// Same sequence as the save menu item: the caller receives RESULT_OK with clientNr as the
		// intent action, which is the new GUID in add mode; on failure the form stays open with
		// the field error shown.
		if (this.saverecord())
		{
			Intent returnIntent = new Intent();
			returnIntent.setAction(clientNr);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * Leaves without saving and without setting a result.
	 */
	public void onClickCancel(View v)
	{
		finish();
	}

	public void onClickFindProject(View v)
	{
		XTFuncs.XTVibrateOnClick();

		// The selector gets the client number, is asked to list all projects rather than main
		// projects only and to offer a no-project entry; its answer arrives under request code 1.
		Intent actPhoneProjectSelection = new Intent(v.getContext(), FormProjectSelector.class);
		actPhoneProjectSelection.putExtra("client_nr", clientNr);
		actPhoneProjectSelection.putExtra("ShowMainprojectsOnly", false);
		actPhoneProjectSelection.putExtra("ShowNoProjectEntry", true);

		// brings up the second dialog
		startActivityForResult(actPhoneProjectSelection, 1);
	}

	public void onClickNewPhoneProject(View v)
	{
		XTFuncs.XTVibrateOnClick();

		new AlertDialog.Builder(v.getContext()).setTitle(v.getContext().getString(R.string.txtTitleQuestion)).setMessage(v.getContext().getString(R.string.txtAddPhoneProject)).setPositiveButton(v
				.getContext().getString(R.string.txtYes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// In add mode clientNr is still empty, so the project is stored with an empty
				// client_nr, and saverecord links it after inserting the client.
				String projectnr = XTFuncs.GUIDString();

				// create record in the database
				ContentValues values = new ContentValues();
				// The project is named by the colPhone string and priced from the "billingunit"
				// and "priceperbillingunit" preferences (defaults "60" and "0"); project_nr and
				// parent_project_nr are both set to its own new number.
				values.put("projectname", getString(R.string.colPhone));
				values.put("client_nr", clientNr);
				values.put("billingunit", preferences.getString("billingunit", "60"));
				values.put("priceperbillingunit", preferences.getString("priceperbillingunit", String.valueOf(0)));
				values.put("comment", "");
				values.put("projectnumber", "");
				values.put("lastchange", XTFuncs.XTUTCNowInMillis());
				values.put("progress", 0);
				values.put("minutesestimated", 0);
				values.put("subprojectorder", 0);
				values.put("state", 0);

				// accountmode of the phone project
				values.put("accountmode", 2);

				values.put("favorite", 0);
				values.put("template", 0);
				values.putNull("startdate");
				values.putNull("enddate");
				values.put("project_nr", projectnr);
				values.put("parent_project_nr", projectnr);
				values.put("minutesneeded", 0);
				values.put("minutesestimated", 0);

				// Adding creator tracking
				values.put("creator_nr", XTFuncs.emptyGuid);
				values.put("incharge_nr", XTFuncs.emptyGuid);
				values.put("date_created", XTFuncs.XTNowInMillis());

				// Only the success toast depends on the insert; SelectProject runs either way and
				// blanks the button when the project row is missing.
				if (SqlHelper.database.insert("projects", null, values) != -1)
				{
					XTFuncs.XTShowToast(getBaseContext(), getString(R.string.txtNewProject) + ": " + XTFuncs.XTGetFullprojectname(projectnr, true, true, true), XTFuncs.XTToastPosition.BOTTOM,
							Toast.LENGTH_LONG);
				}

				// set the selected project to the new created one
				SelectProject(projectnr);

			}
		}).setNegativeButton(v.getContext().getString(R.string.txtNo), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		}).show();
	}

	/** Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.clientedit_menu, menu);
		return true;
	}

	/** Bringt die Icons im Optionsmenue zum Vorschein */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		XTFuncs.ShowIconsInMenu(featureId, menu);

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// action will vary depending on MenuItem selected
		switch (item.getItemId())
		{

		// The home button closes the form without saving.
		case android.R.id.home:
			finish();
			return true;

		case R.id.opt_clientedit_importfromcontacts:
			importFromContacts();
			return true;

		case R.id.opt_clientedit_preferences:
			// Request code 6 has no case in onActivityResult; the displaystatus call in onResume
			// applies changed visibility settings on return.
			Intent settingsActivity = new Intent(this, PreferencesEditClientEdit.class);
			startActivityForResult(settingsActivity, 6);
			return true;

		case R.id.opt_clientedit_save:
			if (saverecord())
			{
				Intent returnIntent = new Intent();
				returnIntent.setAction(clientNr);
				setResult(RESULT_OK, returnIntent);
				finish();
			}

			return true;

		case R.id.opt_clientedit_delete:

			// Deleting needs a plain yes/no confirmation, or typing a random code when
			// "usedeletecode" is on.
			if (preferences.getBoolean("usedeletecode", false) == false)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(String.format(getString(R.string.txtObjectDelete), getString(R.string.txtClient)));
				alertDialog.setMessage(getString(R.string.txtAreYouSure));
				alertDialog.setIcon(R.drawable.ic_warning);

				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtYes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The toast appears before XTClientDelete runs; the form closes only if
						// the delete reports success.
						XTFuncs.XTShowToast(FormClientEdit.this, String.format(getString(R.string.txtObjectIsDeleted), getString(R.string.txtClient)), XTFuncs.XTToastPosition.BOTTOM,
								Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_DELETE);

						if (XTFuncs.XTClientDelete(clientNr))
						{
							finish();
						}

					}
				});

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtNo), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// dismiss the AlertDialog
					}
				});

				alertDialog.show();
				return true;
			}
			else
			{
				// Math.random() is below 1, so the product is below 9999 and the cast truncates
				// it, giving a code from 1 to 9999.
				final int deleteCode = (int) ((Math.random() * ((9999 - 1) + 1)) + 1);
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_number_decimal_entry, null);

				AlertDialog confirmDeleteDialog = new AlertDialog.Builder(this).create();
				confirmDeleteDialog.setTitle(String.format(getString(R.string.txtObjectDelete), getString(R.string.txtClient)));
				// The code is shown padded to four digits, e.g. 42 as "0042", and the entry must
				// match that padded text exactly.
				confirmDeleteDialog.setMessage(String.format(getString(R.string.txtEnterDeleteCode), new DecimalFormat("0000").format(deleteCode)));

				confirmDeleteDialog.setView(dialogView);

				confirmDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtOk), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						EditText tx = (EditText) dialogView.findViewById(R.id.text_edit);
						// The same padded format is rebuilt here for the comparison, so an entry
						// of "42" does not match "0042".
						if (new DecimalFormat("0000").format(deleteCode).equals(tx.getText().toString()))
						{
							XTFuncs.XTShowToast(FormClientEdit.this, String.format(getString(R.string.txtObjectIsDeleted), getString(R.string.txtClient)), XTFuncs.XTToastPosition.BOTTOM,
									Toast.LENGTH_SHORT, XTFuncs.XTToastIcon.IC_DELETE);

							if (XTFuncs.XTClientDelete(clientNr))
							{
								finish();
							}
						}
						else
						{
							// A wrong entry is echoed in an error toast; the dialog closes and the
							// client is kept.
							XTFuncs.XTShowToast(FormClientEdit.this, String.format(getString(R.string.txtWrongDeleteCode), tx.getText().toString()), XTFuncs.XTToastPosition.BOTTOM,
									Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);
						}
					}
				});

				confirmDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txtCancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// dismiss the AlertDialog
					}
				});
				confirmDeleteDialog.show();
				return true;
			}
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Prepare the Screen's standard options menu to be displayed.
	 * This is called right before the menu is shown, every time it is shown.
	 * You can use this method to efficiently enable/disable items or otherwise
	 * dynamically modify the contents.
	 * */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// The later setVisible call on the same delete item decides the final state: delete shows
		// only for an existing client and a user with rightSyncAll, and save shows only with
		// rightClientsEdit.
		menu.findItem(R.id.opt_clientedit_delete).setVisible(!clientNr.equals(""));

		MenuItem elem = menu.findItem(R.id.opt_clientedit_save);
		elem.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightClientsEdit));
		MenuItem elemDelete = menu.findItem(R.id.opt_clientedit_delete);
		elemDelete.setVisible(!clientNr.equals("") && XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll));

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
		case 3:
			// If request is cancelled, the result arrays are empty.
		{
			// With a non-empty result, a denial in the first grant result shows
			// msgPermissionFailureContacts; otherwise importFromContacts runs again, now with the
			// permission granted.
			if (grantResults.length > 0)
			{
				String missingPermissions = "";
				for (String permission : permissions)
				{
					// Check this permission is granted - user has made this choice.
					if (grantResults[0] == PackageManager.PERMISSION_DENIED)
						missingPermissions = missingPermissions + "\n" + permission;
				}
				if (missingPermissions != "")
				{
					Toast.makeText(this, getString(R.string.msgPermissionFailureContacts), Toast.LENGTH_LONG).show();
				}
				else
				{
					// permission was granted, yay! Do the action you want the user to be able to do.
					importFromContacts();
				}
			}
			return;
		}
		// other switch cases can go here
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		XTFuncs.setActivityOrientationSubforms(this);

		// Refreshing here applies visibility settings changed in the preferences screen.
		this.displaystatus();

		// leave the form when the application requests it
		if (MyApplication.first_run)
		{
			// While MyApplication.first_run is set, the form closes on each resume.
			finish();
		}
	}


}
