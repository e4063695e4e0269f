/*
 * Reacts to phone-state broadcasts only when the usecalldetection preference is on. On RINGING it
 * stores the normalized caller number in the static XTFuncs.cachedText. It then looks up a
 * project, first by the project's own call-detection number and then by the client's phone
 * project, and checks that the project is still open. The result goes into XTFuncs.selectedId, and
 * FormMain is opened with command 1. On IDLE it reuses those two static fields, which
 * OutgoingCallReceiver also fills, to open FormMain with command 2 for the same project. Any
 * exception ends handling without opening FormMain.
 */
package de.pelralia.xtdroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.forms.FormMain;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.XTFuncs;

public class IncomingCallReceiver extends BroadcastReceiver {

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		String state = bundle.getString(TelephonyManager.EXTRA_STATE);

		// call detection is off unless enabled in the preferences
		Boolean useCalldetetction = PreferencesEdit.getXTPreferences((ContextWrapper) context).getBoolean("usecalldetection", false);

		if (!useCalldetetction || state == null) {
			return;
		}

		try {
			if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
				XTFuncs.cachedText = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				XTFuncs.cachedText = PhoneNumberUtils.stripSeparators(XTFuncs.cachedText);
				XTFuncs.cachedText = XTFuncs.stripleadingZeroFromPhonenumber(XTFuncs.cachedText);

				if (XTFuncs.cachedText == null) {
					return;
				}

				// Matches projects whose stripped call-detection number contains the caller's
				// number, limited to active clients and to projects and parent projects with state
				// 0, all with no storniert value.
				String query = "select projects.project_nr from projects "
						+ " inner join clients on projects.client_nr = clients.client_nr "
						+ " inner join projects as pp on projects.parent_project_nr = pp.project_nr "
						+ " where projects.calldetection_phone_stripped is not null and "
						+ " clients.active = 1 and clients.storniert is null and pp.storniert is null and pp.state = 0 and projects.storniert is null and projects.state = 0 and "
						+ " projects.calldetection_phone_stripped <> '' and (projects.calldetection_phone_stripped like '%' || "
						+ DatabaseUtils.sqlEscapeString(XTFuncs.cachedText) + " || '%')";
				String projectNr = SqlHelper.OpenSqlGetFieldValue(query, "");
				if (projectNr.equals("")) {
					String phone = DatabaseUtils.sqlEscapeString(XTFuncs.cachedText);
					// The fallback uses the client's phone project: phone must end with the
					// number, or phone_stripped must contain it.
					projectNr = SqlHelper.OpenSqlGetFieldValue("select phoneproject_nr from clients where active = 1 and storniert is null and phoneproject_nr is not null and "
							+ " phoneproject_nr <> '' and (phone like '%' || " + phone + " or phone_stripped like '%' || " + phone + " || '%')", "");
				}
				if (projectNr.equals("")) {
					// An unknown caller leaves no project for the idle branch to stop.
					XTFuncs.selectedId = "";
					return;
				}

				// The client fallback applies no project filters, so the found number is checked
				// again for state 0 and no storniert value; an empty result stops here and also
				// blocks the IDLE branch.
				XTFuncs.selectedId = SqlHelper.OpenSqlGetFieldValue(String.format("select project_nr from projects where storniert is null and state = 0 and project_nr = %s", DatabaseUtils.sqlEscapeString(projectNr)), "");

				if (XTFuncs.selectedId.equals("")) {
					return;
				}

				Intent formMainIntent = new Intent(context, FormMain.class);
				formMainIntent.putExtra("de.pelralia.command", 1);
				formMainIntent.putExtra("de.pelralia.command_project_nr", XTFuncs.selectedId);
				formMainIntent.putExtra("de.pelralia.command_isphonecall", true);
				// NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP with
				// CLEAR_TOP hands the intent to an existing FormMain instead of stacking a new
				// one.
				formMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(formMainIntent);
			} else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
				if (XTFuncs.cachedText == null || XTFuncs.cachedText.equals("") || MyApplication.userName.equals("") || XTFuncs.selectedId.equals("")) {
					return;
				}
				// Clearing the cached number makes a second IDLE broadcast without a new call do
				// nothing.
				XTFuncs.cachedText = "";

				Intent formMainIntent = new Intent(context, FormMain.class);
				formMainIntent.putExtra("de.pelralia.command", 2);
				formMainIntent.putExtra("de.pelralia.command_project_nr", XTFuncs.selectedId);
				formMainIntent.putExtra("de.pelralia.command_isphonecall", true);
				formMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(formMainIntent);
			}
		} catch (Exception e) {
			e.getLocalizedMessage();
		}
	}
}
