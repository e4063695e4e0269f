package de.pelralia.xtdroid.utils;
import static de.pelralia.xtdroid.database.Database.mDatabase;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.forms.FormClientEdit;
import de.pelralia.xtdroid.forms.FormClientList;
import de.pelralia.xtdroid.forms.FormClientView;
import de.pelralia.xtdroid.forms.FormCommentEdit;
import de.pelralia.xtdroid.forms.FormMapViewTimestamps;
import de.pelralia.xtdroid.forms.FormProjectEdit;
import de.pelralia.xtdroid.forms.FormProjectList;
import de.pelralia.xtdroid.forms.FormProjectView;
import de.pelralia.xtdroid.forms.FormReportMonth;
import de.pelralia.xtdroid.forms.FormReportTimestamps;
import de.pelralia.xtdroidtrial.R;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class XTFuncs {

	public static Date XTParseTime(String timeasstring) {
		timeasstring = XTTimeAutoCompleteWithException(timeasstring);
		Date result;
		try {
			result = timeFormat.parse(timeasstring);
			return result;
		} catch (ParseException ex) {
			// try again with '.' as separator
		}
		String newtimeasstring = timeasstring.replace(':','.');
		try {
			result = timeFormat.parse(newtimeasstring);
			return result;
		} catch (ParseException ex) {
			// try again with ':' as separator
		}
		newtimeasstring = timeasstring.replace('.',':');
		try {
			result = timeFormat.parse(newtimeasstring);
			return result;
		} catch (ParseException ex) {
			throw rethrow$(ex);
		}
	}

	public static void XTPlaySound(Context ACont, int sound)  {
		if (MyApplication.sharedPreferences != null)
			if (MyApplication.sharedPreferences.getBoolean("usesounds",false))
				if (MyApplication.sharedPreferences.getBoolean("usesoundsglobal",true))
				{
					int volume = 5;
					try {
						volume = DecimalFormat.getNumberInstance().parse(MyApplication.sharedPreferences.getString("soundvolume", "5")).intValue(); ///остается нестабильное преобразование (double, int) требует обработки ошибок
					} catch (ParseException pe) { pe.getLocalizedMessage(); }

					MediaPlayer mediaPlayer = MediaPlayer.create(ACont, sound); // Context, Sound ID
					mediaPlayer.setVolume(volume, volume); // Setting Volume
					mediaPlayer.start(); // Start the Music player

					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// When the Music Play is stopped, on Complete Listener is called
						@Override
						public void onCompletion(MediaPlayer mp) {

							mp.release(); // Release the MediaPlayer Resource
						}
					});
				}
	}

	public  enum XTGetDateRangeMode
	{FROMDATE,
	TILLDATE}

	public enum XTAutoCommentMode {Off,DialogOnStart,DialogOnStop,DialogOnStartStop,User
		;
		public String getName(Context AContext){
			String[] myItems = AContext.getResources().getStringArray(R.array.select_dialog_autocommentmode);
			if (this.ordinal() < myItems.length)
				return myItems[this.ordinal()];
			else return "";
		}}

	public static void XTSendReportByEmail(Context context, String attachmentfilename, String subject, String client_nr, String project_nr, String mimetype)
	{
		if (project_nr != null) {
			if (client_nr.isEmpty()) {
				if (!project_nr.isEmpty())
					client_nr = XTSQLGetValueWhere("select client_nr from projects where project_nr = '" + project_nr + "'", "");
			}
		}
		String _rec = "";
		if ((MyApplication.sharedPreferences.getBoolean("emailreportsendclient", false)) && (!client_nr.isEmpty()))
			_rec = XTSQLGetValueWhere("select email from clients where client_nr = '" + client_nr + "'", "");
		if (_rec.isEmpty())
			_rec = MyApplication.sharedPreferences.getString("emailreportrecipient", "");
		XTSendFileByEmail(context, _rec, attachmentfilename, "", subject, mimetype.isEmpty() ? "text/html" : mimetype);

	}

	public static void XTProjectstatesRead()
	{
		projectStateNames.clear();
		Cursor cursor = mDatabase.rawQuery("SELECT * from " + "projectstates" + " " +
				" where " +
				"storniert is null and active = 1" +
				" and readonly = 0 " +
				" order by " + "projectstate_id" + " ", new String[]{});
		String _s;
		int _i;
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
				while (!cursor.isAfterLast()) {
					_s = cursor.getString(cursor.getColumnIndexOrThrow("projectstatename"));
					_i = cursor.getInt(cursor.getColumnIndexOrThrow("projectstate_id"));
					projectStateNames.put(_i,_s);
					cursor.moveToNext();
				}
			cursor.close();
		}
	}

	public static void XTProjectstatesReadToList(Context AContext, List<String> Astrings)
	{
		Astrings.clear();
		for (XTFuncs.XTProjectState state : XTFuncs.XTProjectState.values())
			if ((XTFuncs.XTIsSyncUser()) || (state.compareTo(XTFuncs.XTProjectState.UserDef1) < 0))
				Astrings.add(state.getName(AContext));
	}

	public static String XTProjectAdd(String projectname, String projectnumber, String client_nr, String parent_project_nr)
	{
		String result;
		String new_project_nr;

		ContentValues values = new ContentValues();
		new_project_nr = XTFuncs.GUIDString();
		values.put("projectname", projectname);
		values.put("billingunit", 60);
		values.put("priceperbillingunit", 0);
		values.put("comment", "");
		values.put("projectnumber", projectnumber);
		values.put("lastchange", XTFuncs.XTUTCNowInMillis());
		values.put("progress", 0);
		values.put("minutesestimated", 0);
		values.put("subprojectorder", 0);
		values.put("state", 0);
		values.put("accountmode", 2);
		values.put("favorite", 0);
		values.put("template", 0);
		values.putNull("startdate");
		values.putNull("enddate");
		values.put("project_nr", new_project_nr);
		if (parent_project_nr.isEmpty())
			parent_project_nr = new_project_nr;
		values.put("parent_project_nr", parent_project_nr);
		if (client_nr.isEmpty())
			client_nr = "11111111-1111-1111-1111-111111111111";
		values.put("client_nr", client_nr);
		values.put("minutesneeded", 0);
		values.put("minutesestimated", 0);
		values.put("creator_nr", XTFuncs.emptyGuid);
		values.put("date_created", XTFuncs.XTNowInMillis());
		if (mDatabase.insert("projects", null, values) == -1)
			result = "";
		else
			result = new_project_nr;
		return result;
	}

	public static boolean XTProjectDelete(String Aproject_nr)
	{
		boolean result = false;
		if (!Aproject_nr.isEmpty()) {

			ContentValues values = new ContentValues();
			values.put("lastchange",XTUTCNowInMillis());
			values.put("storniert",Calendar.getInstance().getTimeInMillis());
			mDatabase.update("projects", values, "project_nr" + " = ? and " + "storniert" + " is null" , new String[] {Aproject_nr});

			values.put("lastchange",XTUTCNowInMillis());
			values.put("storniert",Calendar.getInstance().getTimeInMillis());
			mDatabase.update("times", values, "project_nr" + " = ? and " + "storniert" + " is null" , new String[] {Aproject_nr});

			result = true;
		}
		return result;
	}

	public static void XTProjectStart(SharedPreferences AShardPreferences, String Aproject_nr, String Atodo_nr)
	{
		SharedPreferences.Editor editor;
		editor = AShardPreferences.edit();
		editor.putLong("command", 3L);
		editor.putString("command_project_nr", Aproject_nr);
		editor.putString("command_todo_nr",Atodo_nr);
		editor.apply();
		MyApplication.isFirstRun = true;
	}

	public static int XTProjectGetTodosPending(String Aproject_nr)
	{
		int result = 0;
		SqlHelper mysqlh;

		if (!Aproject_nr.isEmpty()) {
			mysqlh = new SqlHelper();
			mysqlh.sqlbuilder.Append("select count(*) from todo where storniert is null and donedate is null and project_nr = \"").Append(Aproject_nr).Append("\"");
			result = (int) mysqlh.getDouble(0);
		}
		return result;
	}

	public static int XTProjectGetTodosDone(String Aproject_nr)
	{
		int result = 0;
		SqlHelper mysqlh;

		if (!Aproject_nr.isEmpty()) {
			mysqlh = new SqlHelper();
			mysqlh.sqlbuilder.Append("select count(*) from todo where storniert is null and donedate is not null and project_nr = \"").Append(Aproject_nr).Append("\"");
			result = (int) mysqlh.getDouble(0);
		}
		return result;
	}

	public static int XTProjectGetTodoCount(String Aproject_nr)
	{
		int result = 0;
		SqlHelper mysqlh;

		if (!Aproject_nr.isEmpty()) {
			mysqlh = new SqlHelper();
			mysqlh.sqlbuilder.Append("select count(*) from todo where storniert is null and donedate is null and project_nr = \"").Append(Aproject_nr).Append("\"");
			result = (int) mysqlh.getDouble(0);
		}
		return result;
	}

	public static String XTRESTTranslateTablename(String tablename)
	{
		String result = tablename;
		if (tablename.equals("usergroups"))
			result = "usergroup";
		else if (tablename.equals("usergrouprights"))
			result = "usergroupright";
		else if (tablename.equals("userusergroups"))
			result = "userusergroup";
		else if (tablename.equals("users"))
			result = "user";
		else if (tablename.equals("projectstates"))
			result = "projectstate";
		else if (tablename.equals("taskstates"))
			result = "taskstate";
		else if (tablename.equals("userprojects"))
			result = "userproject";
		else if (tablename.equals("projects"))
			result = "project";
		else if (tablename.equals("contacts"))
			result = "client";
		else if (tablename.equals("clients"))
			result = "contact";
		else if (tablename.equals("todos"))
			result = "task";
		else if (tablename.equals("pricegroups"))
			result = "pricegroup";
		else if (tablename.equals("pricegrouprates"))
			result = "pricegrouprate";
		else if (tablename.equals("pricetabledays"))
			result = "pricetableday";
		else if (tablename.equals("pricetables"))
			result = "pricetable";
		else if (tablename.equals("activities"))
			result = "activity";
		else if (tablename.equals("userfields"))
			result = "userfield";
		else if (tablename.equals("projectitems"))
			result = "projectitem";
		else if (tablename.equals("itemcategory"))
			result = "itemcategory";
		else if (tablename.equals("catalogitems"))
			result = "catalogitem";
		else if (tablename.equals("itemunits"))
			result = "itemunit";
		else if (tablename.equals("times"))
			result = "timestamp";
		else if (tablename.substring(tablename.length()-1).equals("s"))
			// strip the plural "s"
			result = tablename.substring(0, tablename.length()-1);
		return result;
	}

	public static void XTRecalcTodoTotal(String Atodo_nr)
	{
		if (Atodo_nr != null) {
			String _s = "update todo set minutesneeded = (select sum(minutesneeded) as minutes from times where storniert is null and tilltime is not null and todo_nr = ?) where todo_nr = ?";
			mDatabase.execSQL(_s, new Object[]{Atodo_nr, Atodo_nr});
			mDatabase.execSQL("update todo set minutesneeded = 0 where minutesneeded is null and todo_nr = ?", new Object[]{Atodo_nr});
		}
	}

	public static void XTRecalcProjectTotal(String Aproject_nr)
	{
		if (Aproject_nr != null) {
			String _s = "update projects set minutesneeded = (select sum(minutesneeded) as minutes from times where storniert is null and tilltime is not null and project_nr = ?) where project_nr = ?";
			mDatabase.execSQL(_s, new Object[]{Aproject_nr, Aproject_nr});
			mDatabase.execSQL("update projects set minutesneeded = 0 where minutesneeded is null and project_nr = ?", new Object[]{Aproject_nr});
		}
	}

	public static String XTReportDisplayFilter(Context ACont, String Aclient_nr, String Aproject_nr, String Atodo_nr, XTFilterMode Afiltermode)
	{
		String result = "";
		if (!Aproject_nr.isEmpty()) {
			result = "<b>" + ACont.getString(R.string.txtProject) + ":</b> " + XTGetFullprojectname(Aproject_nr, true, true, true);
		}
		else if (!Aclient_nr.isEmpty()) {
			result = "<b>" + ACont.getString(R.string.txtClient) + ":</b> " + XTGetClientnameFull(Aclient_nr, true);
		}
		else if (!Atodo_nr.isEmpty())
		{
			result = "<b>" + ACont.getString(R.string.txtTask) + ":</b> " + XTGetTodoSubject(Atodo_nr, true, true);
		}
		return result;
	}

	public static String XTReportDisplayFilterClient(Context ACont, String Aclient_nr)
	{
		String result;
		if (Aclient_nr.equals("11111111-1111-1111-1111-111111111111")) {
			result = "<b>" + ACont.getString(R.string.txtClient) + ":</b> " + ACont.getString(R.string.txtNone);
		}
		else if (!Aclient_nr.isEmpty()) {
			result = "<b>" + ACont.getString(R.string.txtClient) + ":</b> " + XTGetClientnameFull(Aclient_nr, true);
		}
		else {
			result = "<b>" + ACont.getString(R.string.txtClient) + ":</b> " + "< " + ACont.getString(R.string.txtFilterAll) + " >";
		}
		return result;
	}

	public static String XTReportDisplayFilterProject(Context ACont, String Aproject_nr)
	{
		String result = "";
		if ( (Aproject_nr.equals("11111111-1111-1111-1111-111111111111")) || (Aproject_nr.isEmpty()) ) {
			result = "<b>" + ACont.getString(R.string.txtProject) + ":</b> " + "< " + ACont.getString(R.string.txtFilterAll) + " >";
		}
		else {
			result = "<b>" + ACont.getString(R.string.txtProject) + ":</b> " + XTGetFullprojectname(Aproject_nr, true, true, true);
		}
		return result;
	}

	public static String XTSQLBuildDaterange(String Aproject_nr, String Aclient_nr, int AReportdate)
	{
		String result;
		GregorianCalendar _fromdate = new GregorianCalendar();
		GregorianCalendar _tilldate = new GregorianCalendar();

		result = "";
		_fromdate.setTimeInMillis(XTGetDaterange(AReportdate,XTGetDateRangeMode.FROMDATE));
		_tilldate.setTimeInMillis(XTGetDaterange(AReportdate,XTGetDateRangeMode.TILLDATE));

		if (AReportdate != 0)
			result = result + " and ((times.itemdate >= " + String.valueOf(_fromdate.getTimeInMillis()) + ") and (times.itemdate < " + String.valueOf(_tilldate.getTimeInMillis()) + "))";
		if (!Aproject_nr.isEmpty())
			result = result + " and (times.project_nr = \"" + Aproject_nr + "\") ";
		if (!Aclient_nr.isEmpty())
			result = result + " and (times.project_nr in (select project_nr from projects where storniert is null and client_nr = \"" + Aclient_nr + "\")) ";
		return result;
	}

	public static String XTSQLNormalize(String AString)
	{
		String result;
		result = AString.replaceAll("'","''");
		return result;
	}

	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public static String emptyGuid = "11111111-1111-1111-1111-111111111111";
	public static String rightClientAdd;
	public static String rightProjectAdd;
	public static String rightProjectEdit;
	public static String rightClientsEdit;
	public static String rightTimesDelete;

	// dialog
	public static boolean XTShowFormProjectEdit(Context ACont, String Aproject_nr)
	{
		if (!XTCheckUserright(XTFuncs.rightProjectEdit))
			return false;
		Intent displayIntent = new Intent(ACont, FormProjectEdit.class);
		// set parameter for key list
		displayIntent.putExtra("project_nr", Aproject_nr);
		ACont.startActivity(displayIntent);
		return true;
	}

	public static boolean XTShowFormProjectEdit(View v, String Aproject_nr)
	{
		if (!XTCheckUserright(XTFuncs.rightProjectEdit))
			return false;
		Intent displayIntent = new Intent(v.getContext(), FormProjectEdit.class);
		// set parameter for key list
		displayIntent.putExtra("project_nr", Aproject_nr);
		v.getContext().startActivity(displayIntent);
		return true;
	}

	public static boolean XTShowFormProjectAdd(Context ACont,String Aclient_nr, String Aparent_project_nr, String Aprojectname)
	{
		if (!XTCheckUserright(XTFuncs.rightProjectAdd))
			return false;
		Intent displayIntent = new Intent(ACont, FormProjectEdit.class);
		// set parameter for key list
		displayIntent.putExtra("client_nr", Aclient_nr);
		displayIntent.putExtra("parent_project_nr", Aparent_project_nr);
		displayIntent.putExtra("projectname", Aprojectname);
		((Activity)ACont).startActivityForResult(displayIntent, 6);
		return true;
	}

	public static boolean XTShowFormProjectAdd(View v,String Aclient_nr, String Aparent_project_nr, String Aprojectname)
	{
		if (!XTCheckUserright(XTFuncs.rightProjectAdd))
			return false;
		Intent displayIntent = new Intent(v.getContext(), FormProjectEdit.class);
		// set parameter for key list
		displayIntent.putExtra("client_nr", Aclient_nr);
		displayIntent.putExtra("parent_project_nr", Aparent_project_nr);
		displayIntent.putExtra("projectname", Aprojectname);
		((Activity)v.getContext()).startActivityForResult(displayIntent, 6);
		return true;
	}

	public static boolean XTShowFormProjectView(Context ACont, String Aproject_nr)
	{
		if (!Aproject_nr.isEmpty()) {
			Intent displayIntent = new Intent(ACont, FormProjectView.class);
			// set parameter for key list
			displayIntent.putExtra("project_nr", Aproject_nr);
			ACont.startActivity(displayIntent);
		}
		return true;
	}

	public static boolean XTShowFormProjectView(View v, String Aproject_nr)
	{
		if (!Aproject_nr.isEmpty()) {
			Intent displayIntent = new Intent(v.getContext(), FormProjectView.class);
			// set parameter for key list
			displayIntent.putExtra("project_nr", Aproject_nr);
			v.getContext().startActivity(displayIntent);
		}
		return true;
	}

	public static boolean XTShowFormClientAdd(View view,String Aclientname)
	{
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightClientAdd))
			return false;
		Intent displayIntent = new Intent(view.getContext(), FormClientEdit.class);
		// set parameter for key list
		displayIntent.putExtra("clientname", Aclientname);
		((Activity)view.getContext()).startActivityForResult(displayIntent, 6);
		return true;
	}

	public static boolean XTShowFormClientEdit(View v, String Aclient_nr)
	{
		if (!XTCheckUserright(XTFuncs.rightClientsEdit))
			return false;
		Intent displayIntent = new Intent(v.getContext(), FormClientEdit.class);
		// set parameter for key list
		displayIntent.putExtra("client_nr", Aclient_nr);
		v.getContext().startActivity(displayIntent);
		return true;
	}

	public static boolean XTShowFormClientEdit(Context ACont, String Aclient_nr)
	{
		if (!XTCheckUserright(XTFuncs.rightClientsEdit))
			return false;
		Intent displayIntent = new Intent(ACont, FormClientEdit.class);
		// set parameter for key list
		displayIntent.putExtra("client_nr", Aclient_nr);
		ACont.startActivity(displayIntent);
		return true;
	}

	public static boolean XTShowFormClientView(Context ACont, String Aclient_nr)
	{
		if ( (!Aclient_nr.isEmpty()) && (!Aclient_nr.equals("11111111-1111-1111-1111-111111111111")) ) {
			Intent displayIntent = new Intent(ACont, FormClientView.class);
			// set parameter for key list
			displayIntent.putExtra("client_nr", Aclient_nr);
			ACont.startActivity(displayIntent);
		}
		return true;
	}

	public static boolean XTShowFormClientView(View v, String Aclient_nr)
	{
		if ( (!Aclient_nr.isEmpty()) && (!Aclient_nr.equals("11111111-1111-1111-1111-111111111111")) ) {
			Intent displayIntent = new Intent(v.getContext(), FormClientView.class);
			// set parameter for key list
			displayIntent.putExtra("client_nr", Aclient_nr);
			v.getContext().startActivity(displayIntent);
		}
		return true;
	}

	public static boolean XTShowFormProjectList(Context ACont, String Aclient_nr, String Aparent_project_nr)
	{
		Intent displayIntent = new Intent(ACont, FormProjectList.class);
		// set parameter for key list
		displayIntent.putExtra("client_nr", Aclient_nr);
		displayIntent.putExtra("parent_project_nr", Aparent_project_nr);
		((Activity)ACont).startActivityForResult(displayIntent, 3);
		return true;
	}

	public static boolean XTShowFormProjectList(View v,String Aclient_nr, String Aparent_project_nr)
	{
		Intent displayIntent = new Intent(v.getContext(), FormProjectList.class);
		// set parameter for key list
		displayIntent.putExtra("client_nr", Aclient_nr);
		displayIntent.putExtra("parent_project_nr", Aparent_project_nr);
		((Activity)v.getContext()).startActivityForResult(displayIntent, 3);

		return true;
	}

	public static boolean XTShowFormClientList(Context ACont)
	{
		Intent displayIntent = new Intent(ACont, FormClientList.class);
		ACont.startActivity(displayIntent);

		return true;
	}

	public static boolean XTShowFormCommentEdit(Context ACont, String Atimes_nr, XTAutoCommentMode Aautocommentmode)
	{
		if (!XTCheckUserright(XTFuncs.rightTimesDelete))
			return false;
		if (!Atimes_nr.isEmpty())
		{
			Intent displayIntent = new Intent(ACont, FormCommentEdit.class);
			// set parameter for key list
			displayIntent.putExtra("times_nr", Atimes_nr);
			displayIntent.putExtra("autocommentmode", Aautocommentmode.ordinal());
			ACont.startActivity(displayIntent);
			return true;
		}
		else return false;
	}

	public static boolean XTShowFormReportTimestamps(Context ACont,
												String Aproject_nr,
												String Aclient_nr,
												String Atodo_nr,
												Calendar AfromDate,
												Calendar AtillDate,
												XTDateRangeMode AdateRangeMode,String Alocation)
	{
		Intent displayIntent = new Intent(ACont, FormReportTimestamps.class);
		// set parameter for key list
		displayIntent.putExtra("todo_nr", Atodo_nr);
		displayIntent.putExtra("project_nr", Aproject_nr);
		displayIntent.putExtra("client_nr", Aclient_nr);
		if (AfromDate != null)
			displayIntent.putExtra("fromdate", AfromDate.getTimeInMillis());
		if (AtillDate != null)
			displayIntent.putExtra("tilldate", AtillDate.getTimeInMillis());
		displayIntent.putExtra("daterangemode", AdateRangeMode.toString());
		displayIntent.putExtra("location", Alocation);
		ACont.startActivity(displayIntent);
		return true;
	}

	public static boolean XTShowFormMapView(Context ACont,
												String Aproject_nr,
												String Aclient_nr,
												String Atodo_nr,
												Calendar AfromDate,
												Calendar AtillDate,
												XTDateRangeMode AdateRangeMode)
	{
		Intent displayIntent = new Intent(ACont, FormMapViewTimestamps.class);
		// set parameter for key list
		displayIntent.putExtra("todo_nr", Atodo_nr);
		displayIntent.putExtra("project_nr", Aproject_nr);
		displayIntent.putExtra("client_nr", Aclient_nr);
		displayIntent.putExtra("fromdate", AfromDate.getTimeInMillis());
		displayIntent.putExtra("tilldate", AtillDate.getTimeInMillis());
		displayIntent.putExtra("daterangemode", AdateRangeMode.toString());
		ACont.startActivity(displayIntent);
		return true;
	}

	public static boolean XTShowFormReportMonth(Context ACont, String Aproject_nr, String Aclient_nr, int Ayear, int Amonth)
	{
		Intent displayIntent = new Intent(ACont, FormReportMonth.class);
		// set parameter for key list
		displayIntent.putExtra("project_nr", Aproject_nr);
		displayIntent.putExtra("client_nr", Aclient_nr);
		displayIntent.putExtra("year", Ayear);
		displayIntent.putExtra("month", Amonth);
		ACont.startActivity(displayIntent);
		return true;
	}

	public static boolean XTShowFormReportMonth(View v, String Aproject_nr, String Aclient_nr, int Ayear, int Amonth)
	{
		Intent displayIntent = new Intent(v.getContext(), FormReportMonth.class);
		// set parameter for key list
		displayIntent.putExtra("project_nr", Aproject_nr);
		displayIntent.putExtra("client_nr", Aclient_nr);
		displayIntent.putExtra("year", Ayear);
		displayIntent.putExtra("month", Amonth);
		v.getContext().startActivity(displayIntent);
		return true;
	}

	private static HashMap projectStateNames = new HashMap<>();
}
