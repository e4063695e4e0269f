package de.pelralia.xtdroid.utils;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.session.Session;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroidtrial.R;

import harmony.java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class XTFuncs {

	public static String emptyGuid = "11111111-1111-1111-1111-111111111111";
	public static String cachedText = "";
	public static String selectedId = "";

	public static String lastSelectedPath;
	public static Vibrator vibrator;
	public static boolean decimalHours;
	public static final Session.AccessType accessType = Session.AccessType.APP_FOLDER;

	private final static NumberFormat integerFormat = NumberFormat.getIntegerInstance();
	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public final static DateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
	public static DateFormat shortDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
	public static DateFormat weekdayFormat = new SimpleDateFormat("E");
	public static DateFormat weekDayLongFormat = new SimpleDateFormat("EEEE");
	public static DateFormat shortDateFormatDefault = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
	public static DateFormat mediumDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
	public static DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
	public static DateFormat shortDateTimeFormatAlt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
	public final static int[] rowBackgroundColors = {0x30FFFFFF, 0x30808080};
	public final static String[] rowColors = {"#ffffff", "#e1e1e1"};

	public enum XTToastPosition {BOTTOM,VERYBOTTOM, CENTER, TOP, VERYTOP}
	private static final String[] weekDayShortNames = new String[] {"So", "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
	private static final String[] weekDayNames = new String[] {"Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};
	private static HashMap projectStateNames = new HashMap();
	private static HashMap taskStateNames = new HashMap();
	private static HashMap userRights = new HashMap();
	private static HashMap lookupCache = new HashMap();

	public static Font defaultFont = new Font(Font.HELVETICA, 8, Font.NORMAL, new Color(0, 0, 0));
	public static Font footerFont = new Font(Font.HELVETICA, 8, Font.NORMAL, null);
	public static Font boldBlueSmallFont = new Font(Font.HELVETICA, 7, Font.BOLD, new Color(0, 0, 128));
	public static Font boldBlueSmallFontAlt = new Font(Font.HELVETICA, 7, Font.BOLD, new Color(0, 0, 128));
	public static Font columnDataFont = new Font(Font.HELVETICA, 7, Font.NORMAL, null);
	public static Font greenSmallFont = new Font(Font.HELVETICA, 7, Font.NORMAL, new Color(0, 128, 0));
	public static Font redSmallFont = new Font(Font.HELVETICA, 7, Font.NORMAL, new Color(128, 0, 0));
	public static Font strikethruSmallFont = new Font(Font.HELVETICA, 7, Font.STRIKETHRU, null);
	public static Font italicSubtitleFont = new Font(Font.HELVETICA, 12, Font.ITALIC, null);

	public static Font titleFont = new Font(Font.HELVETICA, 18, Font.BOLD, new Color(0, 0, 128));
	public static Font headingFont = new Font(Font.HELVETICA, 14, Font.BOLD, null);
	public static Font labelFont = new Font(Font.HELVETICA, 11, Font.BOLD, null);
	public static Font italicSubheadingFont = new Font(Font.HELVETICA, 11, Font.ITALIC, null);
	public static Font redHeadingFont = new Font(Font.HELVETICA, 14, Font.BOLD, new Color(128, 0, 0));
	public static Color borderColor = new Color(144, 144, 144);
	public static Color whiteColor = new Color(255, 255, 255);
	public static Color headerBackground = new Color(90, 185, 239);
	public static Color columnFooterBackground = new Color(225, 225, 233);
	public static Color lightBackground = new Color(241, 241, 241);
	public static Color footerBackground = new Color(255, 255, 255);
	public static Color color = new Color(255, 255, 225);

	/* Userright GUIDs */
	public static String rightTodoClose = "{B77A54E9-9DA5-48BD-B264-9E20497FEEBA}";
	public static String rightSchedules = "{49D76834-FEAC-4C90-96CB-2367EE07DAEA}";
	public static String rightBilling = "{1C2713CF-49D7-47DD-9640-107BC475D322}";
	public static String rightProjectEdit = "{529C4168-02E3-416A-A780-1DFD32E205EF}";
	public static String rightAdmin = "{33F1480F-C719-4B2E-B0BA-D236B5F18099}";
	public static String rightProjectChanges = "{2DCD7453-58BA-4440-83E8-3CA08B366BBE}";
	public static String rightProjectAdd = "{DA884D14-7A3B-4BDA-8B00-7C6476CCD6A4}";
	public static String rightProjectDelete = "{B3190A36-63C7-4138-82E4-71CA5A22DB75}";
	public static String rightProjectView = "{3988DBFA-3F19-4C17-BCA6-5C07B83F4390}";
	public static String rightTimesView = "{B7408842-1B9D-4E3D-B95F-A0AE60D9201F}";
	public static String rightRoomAdd = "{E4481336-5FDE-4E8C-A639-63B3DB66643F}";
	public static String rightRoomDelete = "{509E215F-CE3B-40BE-9A21-9C5433B56F6C}";
	public static String rightFloorAdd = "BB731869-571D-4903-879C-A4F3EB2E60EE}";
	public static String rightFloorDelete = "{AE95E823-5F1F-4A3F-AADF-62BC43CC3109}";
	public static String rightBuildingAdd = "{B45A119F-5F08-4DB7-B0AD-E6F78BE2889E}";
	public static String rightBuildingDelete = "{EF923F0B-7B81-4639-89AE-182FC2354071}";
	public static String rightPlanDrawingAdd = "{860D9E51-AB62-4645-9143-F85780FE2761}";
	public static String rightTodoAdd = "{60A5D410-F7BA-45B9-92F8-344FCA6B6F11}";
	public static String rightTodoEdit = "{A4567FFD-A97F-45D0-BECC-D43F41DA884F}";
	public static String rightTodoView = "{AE95B9F5-EA9B-44A7-8998-D1EF1B3B9E29}";
	public static String rightDocumentsManage = "{E5573A42-083E-4E4E-9ACA-2C1F97982384}";
	public static String rightTimesEdit = "{503FA8A4-3F72-4405-8B7E-94D843537C08}";
	public static String userRight = "{084168FD-9BE3-4138-B8CF-E8C984B9F658}";
	public static String userRightA02E7A1D = "{A02E7A1D-7590-4A87-9337-46B4EB130E87}" ;
	public static String userRight5C12D380 = "{5C12D380-E4BA-4354-8DB3-C527E5FD8308}" ;
	public static String userRightA894C07D = "{A894C07D-2741-4709-9FBE-A256DFC8F11E}" ;
	public static String rightSyncAll = "{6454AEBD-656C-4E3E-A230-A1E41D594112}";
	public static String rightClientsEdit = "{5FF26B89-8EB9-4C30-BB62-4F83A2D18EB7}";
	public static String rightOtherAppointmentsMove = "{8E8B55ED-2E21-4C03-923D-ADF737765737}";
	public static String rightOtherAppointmentsDelete = "{31A98B88-D103-412C-AEFE-CF38DC60BE07}";
	public static String rightOtherAppointmentsEdit = "{8EE421EE-4802-4445-A4BF-BA4AD059E068}";
	public static String rightOtherAppointmentsView = "{7129F5DD-7EC1-413C-9DC9-DF0931B70AEF}";
	public static String rightOwnAppointments = "{6F4CDD8E-3620-445A-8F89-E5582A75B693}";
	public static String rightTimestampAdd = "{CC4EDA02-CF0F-4AFF-9AAA-C9622CF5A187}";
	public static String rightTimesDelete = "{C0065FAC-336C-4BC3-B332-0142E7CA2825}";
	public static String rightTimesMove = "{68EBCEC7-E92B-4BAF-9730-D43FBB64E437}";
	public static String rightSingleTimesDelete = "{D05DD8A7-E73B-45F4-AE0D-598EB8E72A5E}";
	public static String rightSingleTimesEdit = "{B2494F86-DA10-4332-8075-4BDAE0FB89C0}";
	public static String rightTimesSetTime = "{D2F41ADE-2EB6-43DD-98CD-6C33819B192D}";
	public static String rightOwnTimesEdit = "{E84BD909-669E-4A9C-9B26-3638EFC531FC}";
	public static String rightAdminDelete = "{ABC06B2B-D45E-420B-9919-D3029262D38E}";
	/* End Userrights */

	public static final DateFormat amPmTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
	public static final DateFormat timeWithSecondsFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	public static final DateFormat localeHourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private static final char[] encodingChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/".toCharArray();
	private static int[] encodingCharIndex = new int[128];

	static {
		// reverse lookup from a character to its position in encodingChars
		for (int idx = 0; idx < encodingChars.length; idx++) {
			encodingCharIndex[encodingChars[idx]] = idx;
		}
	}

	public static SimpleCursorAdapter CreateCursorAdapterPricegroup(Context context, String ProjectNr) {
		Calendar newDate = new GregorianCalendar();
		newDate = XTFuncs.XTDateClearTime(newDate);
		long now = newDate.getTimeInMillis();
		newDate.add(Calendar.DAY_OF_YEAR, 1);
		long tomorrow = newDate.getTimeInMillis();

		Cursor mCursor;
		String PricetableId = "";
		String PricetableNr = "";
		String basePricetableId;
		String sqltext;
		String[] args = {};
		if (!ProjectNr.equals("")) {
			sqltext = "select pricetable_id_nr from projects where project_nr = ?";
			PricetableId = queryFieldValue(SqlHelper.database, sqltext, "", ProjectNr);
			if (XTFuncs.XTCheckGuidEmpty(PricetableId)) {
				sqltext = "select parent_project_nr from projects where project_nr = ?";
				basePricetableId = queryFieldValue(SqlHelper.database, sqltext, "", ProjectNr);
				sqltext = "select pricetable_id_nr from projects where project_nr = ?";
				PricetableId = queryFieldValue(SqlHelper.database, sqltext, "", basePricetableId);
			}
			if (XTFuncs.XTCheckGuidEmpty(PricetableId)) {
				sqltext = "select client_nr from projects where project_nr = ?";
				basePricetableId = queryFieldValue(SqlHelper.database, sqltext, "", ProjectNr);
				sqltext = "select pricetable_id_nr from clients where client_nr = ?";
				PricetableId = queryFieldValue(SqlHelper.database, sqltext, "", basePricetableId);
			}
			if (XTFuncs.XTCheckGuidEmpty(PricetableId)) {
				sqltext = "select pricetable_id_nr from system";
				PricetableId = SqlHelper.OpenSqlGetFieldValue(sqltext, "");
			}
			if (XTFuncs.XTCheckGuidNotEmpty(PricetableId)) {
				String select = "select pricetable_nr from pricetables where active = 1";
				select += " and ((date_valid_from is null) or (date_valid_from = 0) or (date_valid_from <= " + Long.toString(now) + "))";
				select += " and ((date_valid_to is null) or (date_valid_to = 0) or (date_valid_to > " + Long.toString(tomorrow) + "))";
				select += " and (pricetable_id_nr = ?)";
				PricetableNr = queryFieldValue(SqlHelper.database, select, "", PricetableId);
			}
		}
		sqltext = "select pg.pricegroupname, pg._id, pg.pricegroup_nr from pricegroups pg where pg.storniert is null and pg.active = 1 and  " +
						"(pg.pricegroup_nr in (select pgr.pricegroup_nr from pricegrouprates pgr where pgr.storniert is null and pgr.pricetable_nr = " +
						"?) or    pg.pricegroup_nr = ?)  order by pg.pricegroupname";
		args = new String[] {PricetableNr, "11111111-1111-1111-1111-111111111111"};

		mCursor = SqlHelper.database.rawQuery(sqltext, args);

		SimpleCursorAdapter mCursorAdapter = new SimpleCursorAdapter(context, android.R.layout.select_dialog_singlechoice, mCursor,
				new String[] {"pricegroupname"}, new int[] {android.R.id.text1});

		mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
				final String val = cursor.getString(0);
				((TextView) view).setText(val);
				return true;
			}
		});
		return mCursorAdapter;
	}

	public static boolean XTCheckUserright(String uright) {
		if (!MyApplication.stateHolder.hasRestrictedRights || emptyGuid.equals("11111111-1111-1111-1111-111111111111")) {
			return true;
		}
		if (XTFuncs.userRights.isEmpty())
			XTFuncs.XTUserrightsRead();
		if (XTFuncs.userRights.isEmpty()) {	// no rights available
			return true;
		}
		String rightKey = uright.replace("{", "");
		rightKey = rightKey.replace("}", "");
		rightKey = rightKey.toUpperCase();

		if (userRights.containsKey(rightKey) ||
				(uright.equals(rightClientsEdit) && XTCheckUserright(userRightA894C07D)) ||
				(uright.equals(rightProjectEdit) && XTCheckUserright(rightTodoClose)) ||
				(uright.equals(rightTodoEdit) && XTCheckUserright(rightTodoAdd)) ||
				(uright.equals(rightTimesDelete) && XTCheckUserright(rightTimestampAdd)) ||
				(uright.equals(rightOtherAppointmentsView) && XTCheckUserright(rightOtherAppointmentsEdit)) ||
				(uright.equals(rightOtherAppointmentsMove) && XTCheckUserright(rightClientsEdit)) ||
				(uright.equals(rightProjectChanges) && XTCheckUserright(rightProjectEdit)) ||
				(uright.equals(rightDocumentsManage) && XTCheckUserright(rightTodoEdit)) ||
				(uright.equals(rightSingleTimesDelete) && XTCheckUserright(rightTimesDelete)) ||
				(uright.equals(rightOwnAppointments) && XTCheckUserright(rightOtherAppointmentsView)) ||
				(uright.equals(rightSchedules) && XTCheckUserright(rightTodoClose))) {
			return true;
		}
		else if (uright.equals(rightBilling)) {
			if (XTCheckUserright(rightTodoClose)) {
				return true;
			}
		}
		return false;
	}

	public static String XTGetFullprojectnameHTML(String ProjectNr, boolean detailed, boolean addNumbers, boolean addClientNumber, SQLiteDatabase db) {
		if (ProjectNr.equals(""))
			return "";
		String sqlString;

		sqlString = "select projectname from projects where project_nr = ?";
		String Projectname = queryFieldValue(db, sqlString, "", ProjectNr);
		String Mainprojectname = "";
		String Clientname = "";
		sqlString = "select parent_project_nr from projects where project_nr = ?";
		String ParentProjectNr = queryFieldValue(db, sqlString, "", ProjectNr);
		if (!ParentProjectNr.equals(ProjectNr)) {
			sqlString = "select projectname from projects where project_nr = ?";
			Mainprojectname = queryFieldValue(db, sqlString, "", ParentProjectNr);
		}
		long Clientid = 0;
		if (detailed) {
			sqlString = "select c.clientname from clients c, projects p where p.client_nr = c.client_nr and p.project_nr = ?";
			Clientname = queryFieldValue(db, sqlString, "", ProjectNr);
			if (addClientNumber) {
				sqlString = "select c.clientid from clients c, projects p where p.client_nr = c.client_nr and p.project_nr = ?";
				Clientid = queryFieldValue(db, sqlString, Clientid, ProjectNr);
			}
		}
		String ProjectNumber = "";
		String MainprojectNumber = "";
		if (addNumbers) {
			sqlString = "select projectnumber from projects where project_nr = ?";
			ProjectNumber = queryFieldValue(db, sqlString, "", ProjectNr);
			if (!ParentProjectNr.equals(ProjectNr)) {
				sqlString = "select projectnumber from projects where project_nr = ?";
				MainprojectNumber = queryFieldValue(db, sqlString, "", ParentProjectNr);
			}
		}
		String Info = "";
		if (Clientname.equals("") == false) {
			Info = "<font color='#003399' ><b>";
			if (Clientid != 0) {
				Info += "[" + Clientid + "] ";
			}
			Info += Clientname + "</b>";

			Info += "<br>" + "</font>";
		}
		if (!Mainprojectname.equals("") && !Mainprojectname.equals(Projectname)) {
			Info = Info +
					((MainprojectNumber == null || MainprojectNumber.equals("")) ? "" : ("[" + MainprojectNumber + "] ")) +
					Mainprojectname + " \u00bb ";
		}
		Info += "<font color='#008000'>";
		Info += ((ProjectNumber == null || ProjectNumber.equals("")) ? "" : ("[" + ProjectNumber + "] ")) + Projectname + "</font>";
		return Info;
	}

	public static String XTGetTodoSubjectFull(String TodoNr, boolean addNumbers, boolean shorten) {
		if (TodoNr.equals(""))
			return "";
		String result = "";
		String sqlString = "";

		sqlString = "select project_nr from todo where todo_nr = ?";
		String ProjectNr = queryFieldValue(SqlHelper.database, sqlString, "", TodoNr);
		String Projectname = XTFuncs.XTGetProjectname(ProjectNr, true);
		String Subject = queryFieldValue(SqlHelper.database, "select subject from todo where todo_nr = ?", "", TodoNr);
		long TodoNumber = 0;
		if (addNumbers) {
			TodoNumber = queryFieldValue(SqlHelper.database, "select todonumber from todo where todo_nr = ?", TodoNumber, TodoNr);
		}
		if (Subject.equals("") == false) {
			String sTodo;
			if (TodoNumber > 0) {
				sTodo = String.format(Locale.getDefault(), "[%d] %s", TodoNumber, Subject);
			}
			else {
				sTodo = String.format("%s", Subject);
			}
			if (Projectname.equals("") == false) {
				result = Projectname + " \u00bb " + sTodo;
			}
			else {
				result = sTodo;
			}
			if (shorten && (result.length() > 60)) {
				result = result.substring(0, 60) + "...";
			}
		}
		return result;
	}

	private static String queryFieldValue(SQLiteDatabase db, String sql, String defaultValue, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getString(0);
			}
			return defaultValue;
		}
		finally {
			c.close();
		}
	}

	private static long queryFieldValue(SQLiteDatabase db, String sql, long defaultValue, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getLong(0);
			}
			return defaultValue;
		}
		finally {
			c.close();
		}
	}

	public static String XTGetWeekDayShort(Calendar day) {
		Locale.getDefault();
		return weekdayFormat.format(day.getTime());
	}

	public static long XTNowInMillis() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}

	public static void XTPDFTableAddColumnData(PdfPTable t, String content) {
		XTPDFTableAddColumnData(t, content, columnDataFont, Element.ALIGN_LEFT, null);
	}

	public static void XTSendFileByEmail(Context context, String mailto, String subject, String text, String filename, String ext) {
		String alertText = "";
		final File f = new File(filename);
		if (f.exists()) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			if (mailto != null && !mailto.equals("")) {
				String[] tos = {mailto};
				sendIntent.putExtra(Intent.EXTRA_EMAIL, tos);
			}
			if (subject != null && !subject.equals("")) {
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (!text.equals("")) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			}
			sendIntent.setType(ext); // setting desired MIME type
			Uri uri = Uri.parse("file://" + filename);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri); // send a specific file

			try {
				context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.txtShareVia)));
				return;
			}
			catch (Exception e) {
				alertText = e.getMessage();
			}
		}
		else {
			alertText = context.getString(R.string.errFileNotFound) + " " + filename;
		}
		XTShowToast(context, alertText, XTToastPosition.CENTER, Toast.LENGTH_LONG);
	}

	public static void copyFile(final File sourceFile, final File destinationFile) throws IOException {

		final String destinationFilename = destinationFile.getAbsolutePath();
		final int lastFileSeparaterIdx = destinationFilename.lastIndexOf(File.separator);
		final String destinationPath = lastFileSeparaterIdx > 0 && lastFileSeparaterIdx < destinationFilename.length() - 1 ? destinationFilename.substring(
				0, destinationFilename.lastIndexOf(File.separator)) : "";

		final File dirFile = new File(destinationPath);

		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		FileChannel source = null;
		FileChannel destination = null;
		source = new FileInputStream(sourceFile).getChannel();
		destination = new FileOutputStream(destinationFile).getChannel();
		try {
			source.transferTo(0, source.size(), destination);
		}
		finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}

	}



}
