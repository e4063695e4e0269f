/*
 * Runs when sync activation is confirmed. It writes the sync client, server database, client
 * database and user GUIDs into the system row: inserting a row with a new GUID when none has a
 * number, otherwise updating that row. On success it replaces the users table with the server's
 * user. It then purges cancelled rows, reassigns local records of the former user to the new user
 * GUID and saves user settings. Finally it shows a summary dialog whose close button turns on
 * receiving and starts a connection check. All inputs and UI come through the task's outer
 * FormSynchronize.
 */
package de.pelralia.xtdroid.forms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

class SyncActivationListener implements android.content.DialogInterface.OnClickListener {

	/**
	 * Supplies the outer form, the user info, the activation message and the dialog context.
	 */
	final FormSynchronize.ActivationTask params;

	SyncActivationListener(FormSynchronize.ActivationTask activationtask) {
		super();
		params = activationtask;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		boolean success = false;
		
		// An empty string means no system row has a number.
		String tempsystemNr = SqlHelper.OpenSqlGetFieldValue("select system_nr from system where system_nr is not null", "");
		ContentValues systemvalues = new ContentValues();
		systemvalues.put("lastsyncdate", 0);		
		systemvalues.put("syncclient_nr", params.outer.syncClientInfo.syncClientGuid);		
		systemvalues.put("ServerDatabase_Nr", params.outer.syncClientInfo.serverDatabaseGuid);		
		systemvalues.put("ClientDatabase_Nr", params.outer.syncClientInfo.clientDatabaseGuid);		
		systemvalues.put("user_nr", params.outer.syncClientInfo.userGuid);
		if (tempsystemNr.equals("")){

			// Clears any leftover rows first, so the table ends up holding only the newly numbered
			// row.
			SqlHelper.database.execSQL("delete from system");		 						
			String sysNR = XTFuncs.GUIDString();
			systemvalues.put("system_nr", sysNR);
			// SQLiteDatabase.insert returns -1 on failure.
			success =(SqlHelper.database.insert("system", null, systemvalues)> -1);

		} else {

			success = (SqlHelper.database.update("system", systemvalues, "system_nr = ?", new String[] { tempsystemNr }) > -1);
		}

		if (success==true) {

			// Read before users is cleared; the placeholder GUID is used when times has no user.
			String oldUserNr = SqlHelper.OpenSqlGetFieldValue("select user_nr from times where user_nr is not null group by user_nr", "11111111-1111-1111-1111-111111111111");
			SqlHelper.database.execSQL("delete from users");
	//						Benutzer Information schreiben	
			if (params.userInfo.write() == true) {					
				// The global emptyGuid becomes the server user GUID, and the reassignment updates
				// below use it.
				XTFuncs.emptyGuid =  params.outer.syncClientInfo.userGuid;
				// clear entries which will not be synced
				SqlHelper.database.execSQL("delete from times where storniert is not null");
				SqlHelper.database.execSQL("delete from todo where storniert is not null");
				SqlHelper.database.execSQL("delete from projects where storniert is not null");
				SqlHelper.database.execSQL("delete from clients where storniert is not null");
				// Runs after the cancelled projects are deleted, so times of those projects are
				// removed too.
				SqlHelper.database.execSQL("delete from times where project_nr not in (select project_nr from projects)");
				SqlHelper.database.execSQL("delete from activities where storniert is not null");
				SqlHelper.database.execSQL("delete from projectitems where storniert is not null");
				SqlHelper.database.execSQL("delete from usergrouprights where storniert is not null");
				SqlHelper.database.execSQL("delete from usergroups where storniert is not null");
				SqlHelper.database.execSQL("delete from userusergroups where storniert is not null");
				SqlHelper.database.execSQL(new StringBuilder().append("update times set user_nr = \"").append(XTFuncs.emptyGuid).append("\", creator_nr = \"").append(XTFuncs.emptyGuid).append("\" WHERE user_nr = \"").append(oldUserNr).append("\"").toString());		
				SqlHelper.database.execSQL(new StringBuilder().append("update todo set user_nr = \"").append(XTFuncs.emptyGuid).append("\", creator_nr = \"").append(XTFuncs.emptyGuid).append("\" WHERE user_nr = \"").append(oldUserNr).append("\"").toString());		
				SqlHelper.database.execSQL(new StringBuilder().append("update projects set incharge_nr = \"").append(XTFuncs.emptyGuid).append("\", creator_nr = \"").append(XTFuncs.emptyGuid).append("\" WHERE creator_nr = \"").append(oldUserNr).append("\"").toString());		
				params.outer.statusMessage = new StringBuilder()
						.append(params.outer.getString(R.string.txtSyncActivationComplete))
						.append("\n\n").append(params.outer.getString(R.string.txtUser)).append(String.format(": %s\n", params.activationMessage )).append("\n").append(String.format(params.outer.getString(R.string.txtSyncDBStatus), params.outer.serverInfo.licenseHolder, params.outer.serverInfo.databaseType.getName(), params.outer.serverInfo.licenceUserCount))
				.toString();		

	//						store user settings
				SharedPreferences.Editor editor = FormSynchronize.prefs.edit();
				// The activation message is stored as the user name; billing values are stored as
				// strings, and apply() writes them in the background.
				editor.putString("username", params.activationMessage);
				editor.putString("billingunit", String.valueOf(params.userInfo.billingUnit));					 					
				editor.putString("priceperbillingunit", String.valueOf(params.userInfo.pricePerBillingUnit));
				editor.apply();

//							Dialog in case of SyncStatusMessage
				if (!params.outer.statusMessage.equals("") && params.context!=null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(params.context);
					builder.setTitle(params.outer.getString(R.string.txtTitleMessage)).setMessage(params.outer.statusMessage).setPositiveButton(params.outer.getString(R.string.txtClose),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// If the interval spinner is already at position 6, the
									// check-connection button is clicked; otherwise the spinner is
									// moved to 6 and checkconnectionwithprogress is called
									// directly.
									params.outer.receiveCheckBox.setChecked(true);
									if (params.outer.intervalSpinner.getSelectedItemPosition() == 6 ) {
										params.outer.checkConnectionButton.performClick(); 
									}  else {
										params.outer.intervalSpinner.setSelection(6);
										params.outer.checkconnectionwithprogress();
									}
								}
							}).show();
				}
			}
		}			
	}
	
}
