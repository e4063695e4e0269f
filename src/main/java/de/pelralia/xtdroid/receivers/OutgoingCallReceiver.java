/*
 * Handles NEW_OUTGOING_CALL broadcasts when usecalldetection is on, using the same project lookup
 * as IncomingCallReceiver: the project call-detection number first, then the client's phone
 * project, then a check that the project is open. The match goes into the static
 * XTFuncs.selectedId, and FormMain is opened with command 1. No end-of-call handling happens here;
 * the IDLE branch of IncomingCallReceiver works from the cachedText and selectedId left by this
 * class.
 */
package de.pelralia.xtdroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.telephony.PhoneNumberUtils;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.forms.FormMain;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.utils.XTFuncs;

public class OutgoingCallReceiver extends BroadcastReceiver {

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		// call detection is off unless enabled in the preferences
		Boolean useCalldetetction = PreferencesEdit.getXTPreferences((ContextWrapper) context).getBoolean("usecalldetection", false);

		if (!useCalldetetction || !intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			return;
		}

		try {
			// Result data holds the number as rewritten by any earlier receiver of this ordered
			// broadcast; the intent extra is used only when it is null.
			XTFuncs.cachedText = this.getResultData();
			if (XTFuncs.cachedText == null) {
				XTFuncs.cachedText = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			}

			if (XTFuncs.cachedText == null) {
				return;
			}

			// Unlike the incoming path, the leading zero is stripped before separators are
			// removed.
			XTFuncs.cachedText = PhoneNumberUtils.stripSeparators(XTFuncs.stripleadingZeroFromPhonenumber(XTFuncs.cachedText));

			String query = "select projects.project_nr from projects "
					+ " inner join clients on projects.client_nr = clients.client_nr "
					+ " inner join projects as pp on projects.parent_project_nr = pp.project_nr "
					+ " where projects.calldetection_phone_stripped is not null and "
					+ " clients.active = 1 and clients.storniert is null and pp.storniert is null and pp.state = 0 and projects.storniert is null and projects.state = 0 and "
					+ " projects.calldetection_phone_stripped <> '' and (projects.calldetection_phone_stripped like '%' || "
					+ DatabaseUtils.sqlEscapeString(XTFuncs.cachedText) + " || '%')";
			String projectNr = SqlHelper.OpenSqlGetFieldValue(query, "");
			if (projectNr.equals("")) {
				// The fallback matches only clients whose phone_stripped contains the number.
				projectNr = SqlHelper.OpenSqlGetFieldValue("select phoneproject_nr from clients where active = 1 and storniert is null and phoneproject_nr is not null and "
						+ " phoneproject_nr <> '' and (phone_stripped like '%' || " + DatabaseUtils.sqlEscapeString(XTFuncs.cachedText) + " || '%')", "");
			}
			if (projectNr.equals("")) {
				// An unknown number leaves no project for the idle branch to stop.
				XTFuncs.selectedId = "";
				return;
			}

			// The client fallback applies no project filters, so the number is checked again for
			// state 0 and no storniert value.
			XTFuncs.selectedId = SqlHelper.OpenSqlGetFieldValue(String.format("select project_nr from projects where storniert is null and state = 0 and project_nr = %s", DatabaseUtils.sqlEscapeString(projectNr)), "");
			if (XTFuncs.selectedId.equals("")) {
				return;
			}

			Intent formMainIntent = new Intent(context, FormMain.class);
			formMainIntent.putExtra("de.pelralia.command", 1);
			formMainIntent.putExtra("de.pelralia.command_isphonecall", true);
			formMainIntent.putExtra("de.pelralia.command_project_nr", XTFuncs.selectedId);
			formMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(formMainIntent);
		} catch (Exception e) {
			e.getLocalizedMessage();
		}
	}
}
