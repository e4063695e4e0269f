package de.pelralia.xtdroid.utils;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.session.Session;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.forms.FormClientEdit;
import de.pelralia.xtdroid.forms.FormClientList;
import de.pelralia.xtdroid.forms.FormClientView;
import de.pelralia.xtdroid.forms.FormCommentEdit;
import de.pelralia.xtdroid.forms.FormHTMLViewer;
import de.pelralia.xtdroid.forms.FormMapViewTimestamps;
import de.pelralia.xtdroid.forms.FormProjectEdit;
import de.pelralia.xtdroid.forms.FormProjectList;
import de.pelralia.xtdroid.forms.FormProjectView;
import de.pelralia.xtdroid.forms.FormReportMonth;
import de.pelralia.xtdroid.forms.FormReportTimestamps;
import de.pelralia.xtdroid.forms.FormReportWeek;
import de.pelralia.xtdroid.forms.FormReportWorkDays;
import de.pelralia.xtdroid.forms.FormReportYear;
import de.pelralia.xtdroid.forms.FormSynchronize;
import de.pelralia.xtdroid.forms.FormTimestampEdit;
import de.pelralia.xtdroid.forms.FormTodoEdit;
import de.pelralia.xtdroid.forms.FormTodoList;
import de.pelralia.xtdroid.forms.FormTodoView;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroidtrial.R;

import harmony.java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import sqlhelper.SqlBuilder;

/**
 * Every field and method here is static, so the caches, formats, fonts and colours below are
 * shared by all callers in the process.
 */
@SuppressWarnings("deprecation")
public class XTFuncs {

	/**
	 * Written as creator_nr for new clients and treated as empty by the GUID checks.
	 * Written as lastchangeby_nr by the updates in this class.
	 */
	public static String emptyGuid = "11111111-1111-1111-1111-111111111111";
	public static String cachedText = "";
	public static String selectedId = "";

	/**
	 * XTPDFAddSignature loads its image from this path, so it must name a readable image file
	 * whenever that method runs.
	 */
	public static String lastSelectedPath;
	/**
	 * Set from outside this class; XTVibrateOnClick and XTVibrateShort do nothing while it is
	 * null.
	 */
	public static Vibrator vibrator;
	/**
	 * Switches the minute formatters from h:mm output (120 gives "2:00 ") to decimal hours (120
	 * gives "2").
	 */
	public static boolean decimalHours = false;
	/**
	 * Dropbox session access type, fixed to the app-folder scope.
	 */
	public static final Session.AccessType accessType = Session.AccessType.APP_FOLDER;

	/**
	 * Integer parser for date and time autocompletion. It parses only the leading integer of the
	 * text, so "12a" and "12.5" both read as 12, and text without a leading number throws
	 * ParseException.
	 */
	private final static NumberFormat integerFormat = NumberFormat.getIntegerInstance();
	/**
	 * Pattern "HH:mm" with a literal colon, so parsing "9.30" with it fails; XTParseTime therefore
	 * retries with ':' and '.' swapped. The field is not final and can be replaced.
	 */
	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public final static DateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Locale short date format. Its localized pattern sets the separator, the field order and the
	 * input length that every XTDate helper uses, so replacing this field changes how typed dates
	 * are completed and filtered.
	 */
	public static DateFormat shortDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
	public static DateFormat weekdayFormat = new SimpleDateFormat("E");
	public static DateFormat weekDayLongFormat = new SimpleDateFormat("EEEE");
	public static DateFormat shortDateFormatDefault = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
	public static DateFormat mediumDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
	public static DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
	public static DateFormat shortDateTimeFormatAlt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
	/**
	 * Two ARGB colours with alpha 0x30, which is 48 of 255 or about 19% opacity, over white and
	 * mid grey.
	 */
	public final static int[] rowBackgroundColors = {0x30FFFFFF, 0x30808080};
	public final static String[] rowColors = {"#ffffff", "#e1e1e1"};

	/**
	 * Every XTShowToast overload places TOP and VERYTOP identically, at the top with a 10 px
	 * offset.
	 */
	public enum XTToastPosition {BOTTOM,VERYBOTTOM, CENTER, TOP, VERYTOP}
	private static final String[] weekDayShortNames = new String[] {"So", "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
	private static final String[] weekDayNames = new String[] {"Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};
	/**
	 * Raw map from projectstate_id (boxed Integer) to state name, filled by XTProjectstatesRead
	 * and read by the project state enums' getName.
	 */
	private static HashMap projectStateNames = new HashMap();
	/**
	 * Raw map from taskstate_id (boxed Integer) to task state name, filled by XTTaskstatesRead and
	 * read by XTTaskState.getName.
	 */
	private static HashMap taskStateNames = new HashMap();
	/**
	 * Keys are right_nr values as stored in usergrouprights. XTCheckUserright looks up its
	 * argument with the braces removed and upper-cased, so only keys stored in that form can
	 * match.
	 */
	private static HashMap userRights = new HashMap();
	/**
	 * Maps userfields.tablename to that row's newline-separated list of field labels;
	 * getUserfieldLabel fills it on first use.
	 */
	private static HashMap lookupCache = new HashMap();

	/**
	 * Fonts shared by all PDF builders. A lowagie Font can be changed through its setters, so
	 * changing one of these fields affects every later report; the header builder copies
	 * defaultFont and footerFont with new Font(...) before using them.
	 */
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
	/**
	 * XTPDFCreateHeader assigns this field again on every call, before using it as the page header
	 * background.
	 */
	public static Color headerBackground = new Color(90, 185, 239);
	public static Color columnFooterBackground = new Color(225, 225, 233);
	public static Color lightBackground = new Color(241, 241, 241);
	public static Color footerBackground = new Color(255, 255, 255);
	public static Color weekendBackground = new Color(255, 255, 225);

	/* Userright GUIDs */
	public static String rightTodoClose = "{B77A54E9-9DA5-48BD-B264-9E20497FEEBA}";
	/**
	 * Each right is a braced, upper-case GUID string. XTCheckUserright removes the braces and
	 * upper-cases the value before the map lookup, so the letter case written here does not affect
	 * matching.
	 */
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
	public static String rightMoneyView = "{084168FD-9BE3-4138-B8CF-E8C984B9F658}";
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
	public static String rightTimesComment = "{8E47BC87-4CCE-4B26-85EB-462EE560A4A1}";
	public static String rightTimesPricegroup = "{0246D45D-903D-47BE-B452-91739AB42DD1}";
	public static String rightTimesActivity = "{CF5A3E22-6370-41B5-9F8E-807365479383}";
	public static String rightOwnTimesEdit = "{E84BD909-669E-4A9C-9B26-3638EFC531FC}";
	public static String rightAdminDelete = "{ABC06B2B-D45E-420B-9919-D3029262D38E}";
	public static String rightExportReport = "{A27196C6-27EB-4824-90C8-FAD5E46D2081}";
	public static String rightExportData = "{423204D4-6FFB-4627-A032-350873FE5CF4}";
	/* End Userrights */

	public static final DateFormat amPmTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
	public static final DateFormat timeWithSecondsFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	public static final DateFormat localeHourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	// Base64 alphabet and its reverse lookup table
	private static final char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Reverse table indexed by character code. Only the 64 alphabet entries are filled, so every
	 * other code below 128, '=' included, maps to 0; a character with code 128 or higher makes
	 * decodeStandard throw ArrayIndexOutOfBoundsException.
	 */
	private static int[] base64Decodes = new int[128];

	static {
		// reverse lookup from a character to its position in base64Alphabet
		for (int idx = 0; idx < base64Alphabet.length; idx++) {
			// For example 'A' maps to 0, 'a' to 26, '0' to 52 and '/' to 63.
			base64Decodes[base64Alphabet[idx]] = idx;
		}
	}

	/**
	 * Builds a single-choice list of pricegroups for a project. It finds the project's pricetable
	 * id, falling back in order to the parent project's, the client's and the system default while
	 * the id is still empty by XTCheckGuidEmpty. It then takes the number of the pricetable valid
	 * today and lists the pricegroups rated in that table, plus the one whose number is the
	 * all-ones GUID. The adapter keeps the open cursor; this method does not close it.
	 */
	public static SimpleCursorAdapter CreateCursorAdapterPricegroup(Context context, String ProjectNr) {
		Calendar newDate = new GregorianCalendar();
		// Midnight today, and midnight tomorrow a few lines below, are the bounds for the
		// pricetable validity test.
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
		// An empty project number skips every lookup, so the rate subquery is run with "" as the
		// pricetable number.
		if (!ProjectNr.equals("")) {
			sqltext = "select pricetable_id_nr from projects where project_nr = ?";
			PricetableId = queryFieldValue(SqlHelper.database, sqltext, "", ProjectNr);
			if (XTFuncs.XTCheckGuidEmpty(PricetableId)) {
				// Second source: the pricetable of the parent project, found through
				// parent_project_nr.
				sqltext = "select parent_project_nr from projects where project_nr = ?";
				basePricetableId = queryFieldValue(SqlHelper.database, sqltext, "", ProjectNr);
				sqltext = "select pricetable_id_nr from projects where project_nr = ?";
				PricetableId = queryFieldValue(SqlHelper.database, sqltext, "", basePricetableId);
			}
			if (XTFuncs.XTCheckGuidEmpty(PricetableId)) {
				// Third source: the pricetable set on the project's client.
				sqltext = "select client_nr from projects where project_nr = ?";
				basePricetableId = queryFieldValue(SqlHelper.database, sqltext, "", ProjectNr);
				sqltext = "select pricetable_id_nr from clients where client_nr = ?";
				PricetableId = queryFieldValue(SqlHelper.database, sqltext, "", basePricetableId);
			}
			if (XTFuncs.XTCheckGuidEmpty(PricetableId)) {
				// Last source: the default pricetable id in the system table.
				sqltext = "select pricetable_id_nr from system";
				PricetableId = SqlHelper.OpenSqlGetFieldValue(sqltext, "");
			}
			// A pricetable only counts when it is active and valid today: date_valid_from is
			// unset, 0, or no later than midnight today, and date_valid_to is unset, 0, or later
			// than midnight tomorrow. If none matches, PricetableNr stays "".
			if (XTFuncs.XTCheckGuidNotEmpty(PricetableId)) {
				String select = "select pricetable_nr from pricetables where active = 1";
				select += " and ((date_valid_from is null) or (date_valid_from = 0) or (date_valid_from <= " + Long.toString(now) + "))";
				select += " and ((date_valid_to is null) or (date_valid_to = 0) or (date_valid_to > " + Long.toString(tomorrow) + "))";
				select += " and (pricetable_id_nr = ?)";
				PricetableNr = queryFieldValue(SqlHelper.database, select, "", PricetableId);
			}
		}
		// Lists active, not cancelled (storniert is null) pricegroups that either have a live rate
		// in the chosen pricetable or carry the all-ones GUID as their number, sorted by name. _id
		// is selected because SimpleCursorAdapter requires a column with that name.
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
				// Binds column 0 (pricegroupname) to whatever view is asked, and returns true so
				// the adapter does not bind the view itself.
				final String val = cursor.getString(0);
				((TextView) view).setText(val);
				return true;
			}
		});
		return mCursorAdapter;
	}

	/**
	 * Grants every right when restricted rights are off or emptyGuid still holds the all-ones
	 * placeholder, and also when no rights could be loaded. Otherwise a right passes if its
	 * normalized GUID is in userRights, or through the fixed pairs below in which holding a second
	 * right implies the first. Those pair checks call this method again, so a new pair must not
	 * form a cycle or the recursion never ends.
	 */
	public static boolean XTCheckUserright(String uright) {
		if (!MyApplication.hasRestrictedRights || emptyGuid.equals("11111111-1111-1111-1111-111111111111")) {
			return true;
		}
		// Lazy load: the first check, or the first one after the map was emptied, reads the rights
		// from the database.
		if (XTFuncs.userRights.isEmpty())
			XTFuncs.XTUserrightsRead();
		// If the read still finds nothing, every right is granted rather than none.
		if (XTFuncs.userRights.isEmpty()) {	// no rights available
			return true;
		}
		// Example: rightTodoClose "{B77A54E9-9DA5-48BD-B264-9E20497FEEBA}" is looked up as
		// "B77A54E9-9DA5-48BD-B264-9E20497FEEBA".
		String rightKey = uright.replace("{", "");
		rightKey = rightKey.replace("}", "");
		rightKey = rightKey.toUpperCase();

		// Each alternative after the direct lookup lets a second right stand in for the first. For
		// example, a user holding rightTodoAdd also passes a check for rightTodoEdit, and holding
		// rightTimesDelete also passes rightSingleTimesDelete.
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

	/**
	 * Builds an HTML label from the given database. Each part comes from its own single-row query
	 * and becomes "" when the row or value is missing. Example: client "Client A" with id 7, main
	 * project "Build" numbered "P1", and project "Roof" numbered "P1.2" give a bold blue "[7]
	 * Client A" line, then "[P1] Build » " and the project in green as "[P1.2] Roof".
	 */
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
		// XTProjectAdd makes a top-level project its own parent, so an equal value means there is
		// no main project.
		if (!ParentProjectNr.equals(ProjectNr)) {
			sqlString = "select projectname from projects where project_nr = ?";
			Mainprojectname = queryFieldValue(db, sqlString, "", ParentProjectNr);
		}
		long Clientid = 0;
		// The client name is read only when detailed is true; the client id also needs
		// addClientNumber.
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
			// A clientid of 0, which is also the fallback for a missing row, prints no "[id] "
			// prefix.
			if (Clientid != 0) {
				Info += "[" + Clientid + "] ";
			}
			Info += Clientname + "</b>";

			Info += "<br>" + "</font>";
		}
		// The main project prefix is left out when its name is empty or equal to the project's own
		// name.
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
		// With numbers enabled this yields "[parentNumber] parent » [number] project", built by
		// XTBuildProjectname.
		String Projectname = XTFuncs.XTGetProjectname(ProjectNr, true);
		String Subject = queryFieldValue(SqlHelper.database, "select subject from todo where todo_nr = ?", "", TodoNr);
		long TodoNumber = 0;
		if (addNumbers) {
			TodoNumber = queryFieldValue(SqlHelper.database, "select todonumber from todo where todo_nr = ?", TodoNumber, TodoNr);
		}
		if (Subject.equals("") == false) {
			String sTodo;
			// A number of 0 or less, including the default 0 used when addNumbers is false, adds
			// no "[n] " prefix.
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
			// Example: a 75-character result keeps its first 60 characters and gains "...", so it
			// ends up 63 characters long.
			if (shorten && (result.length() > 60)) {
				result = result.substring(0, 60) + "...";
			}
		}
		return result;
	}

	/**
	 * Runs a parameterized single-value query and returns column 0 of the first row as text. It
	 * returns defaultValue when there is no row or the value is SQL NULL, and the finally block
	 * closes the cursor on every path, including exceptions.
	 */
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

	/**
	 * Same as the String overload but reads column 0 as a long; callers pass 0 so that a missing
	 * row or NULL value reads as 0.
	 */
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

	/**
	 * Abbreviated weekday name ("E") of the given day. The language is the one weekdayFormat was
	 * created with, the default locale at the time the class loaded.
	 */
	public static String XTGetWeekDayShort(Calendar day) {
		Locale.getDefault();
		return weekdayFormat.format(day.getTime());
	}

	/**
	 * Epoch milliseconds do not depend on the calendar's time zone, so this returns the same kind
	 * of value as XTUTCNowInMillis.
	 */
	public static long XTNowInMillis() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}

	/**
	 * Adds a left-aligned data cell in columnDataFont with no background colour.
	 */
	public static void XTPDFTableAddColumnData(PdfPTable t, String content) {
		XTPDFTableAddColumnData(t, content, columnDataFont, Element.ALIGN_LEFT, null);
	}

	/**
	 * Opens a share chooser with the file attached through the app's FileProvider. If the file is
	 * missing or sharing fails, a long centred toast shows the reason instead. The ext parameter
	 * is used as the intent's MIME type, not as a file extension.
	 */
	public static void XTSendFileByEmail(Context context, String mailto, String subject, String text, String filename, String ext) {
		String alertText = "";
		final File f = new File(filename);
		if (f.exists()) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			// Recipient and subject are optional: null or "" leaves the extra out. text must not
			// be null, because it is compared without a null check.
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

			try {
				// Shared through the manifest's FileProvider: a file:// link is refused from API 24 on.
				Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri); // send a specific file
				// The read grant lets the receiving app open the content URI for this intent;
				// without it the attachment could not be read.
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.txtShareVia)));
				return;
			}
			catch (Exception e) {
				// Covers, for example, the IllegalArgumentException getUriForFile throws for a
				// path outside the provider's configured roots, and a missing app to handle the
				// chooser.
				alertText = e.getMessage();
			}
		}
		else {
			alertText = context.getString(R.string.errFileNotFound) + " " + filename;
		}
		XTShowToast(context, alertText, XTToastPosition.CENTER, Toast.LENGTH_LONG);
	}

	/**
	 * Copies sourceFile into destinationFile with one FileChannel transfer, creating the
	 * destination's parent directories first. An existing destination file is truncated and
	 * overwritten.
	 */
	public static void copyFile(final File sourceFile, final File destinationFile) throws IOException {

		// destinationPath is everything before the last separator, or "" when the separator is the
		// first or the last character. For example "/a/b.txt" gives "/a" and "/b.txt" gives "".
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
			// Asks for the whole source, from position 0 to its size at this moment, in one call.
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


	/**
	 * Adds a 20 dp icon to the left of a standard toast's text by editing the toast's default
	 * view. A view of any other shape is returned unchanged with no icon.
	 */
	@SuppressLint("ResourceType")
	public static Toast makeImageToast(Context context, CharSequence text, int duration, int imageResourceId) {
		Toast toast = Toast.makeText(context, text, duration);
		View toastView = toast.getView();

		// Find the layout and its single text view; the icon is added to the
		// left of the text.
		LinearLayout toastLayout = null;
		TextView toastTextView = null;

		if (toastView instanceof LinearLayout) {
			toastLayout = (LinearLayout) toastView;
			if (toastLayout.getChildCount() == 1) {
				View firstChildView = toastLayout.getChildAt(0);
				if (firstChildView instanceof TextView) {
					toastTextView = (TextView) firstChildView;
				}
			}
		}

		// If the view is not what we expected, don't risk it
		if (toastLayout == null || toastTextView == null) {
			return toast;
		}

		LinearLayout.LayoutParams textLayout = (LinearLayout.LayoutParams) toastTextView.getLayoutParams();
		textLayout.gravity = Gravity.CENTER_VERTICAL;

		// Converts dp to px with rounding. At density 2.0, 20 dp gives (int)(40 + 0.5) = 40 px and
		// 10 dp gives 20 px.
		int width = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
		int height = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
		LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(width, height);
		iconLayout.setMargins(0, 0, padding, 0);
		iconLayout.gravity = Gravity.TOP;

		ImageView imageView = new ImageView(context);
		imageView.setId(0x1267);
		imageView.setImageResource(imageResourceId);
		imageView.setLayoutParams(iconLayout);

		toastLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Index 0 puts the icon before the text once the layout is horizontal.
		toastLayout.addView(imageView, 0);
		// The left padding shrinks to three quarters using integer maths: 16 px becomes 16 / 4 * 3
		// = 12 px, and 10 px becomes 2 * 3 = 6 px.
		toastLayout.setPadding(toastLayout.getPaddingLeft() / 4 * 3, toastLayout.getPaddingTop(),
				toastLayout.getPaddingRight(), toastLayout.getPaddingBottom());
		return toast;
	}

	/**
	 * Decodes the image at uri as RGB_565, passes it through the Bitmap overload of shrinkBitmap,
	 * and writes the result back as a quality-80 JPEG to the file at uri.getPath(). It returns
	 * true only when that write succeeds. The second and third arguments reach the overload as
	 * maxSize and as a rotation angle in degrees.
	 */
	public static boolean shrinkBitmap(Context context, Uri uri, int width, int height) {
		boolean result = false;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inScaled = false;
			Bitmap bmpNew = null;
			Bitmap bmp = null;
			AssetFileDescriptor fileDescriptor = null;
			try {
				// Reading goes through the content resolver, but the write below treats
				// uri.getPath() as a plain file path, so the result replaces the source only for a
				// file URI.
				fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
				if (fileDescriptor != null) {
					Bitmap decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
					// The descriptor is closed right after decoding. If no bitmap could be read,
					// bmp stays null and the method returns false.
					fileDescriptor.close();
					bmp = decoded;
				}
			} catch (FileNotFoundException e) {
				// no bitmap available
			} catch (IOException e) {
				// no bitmap available
			}

			if (bmp != null) {
				bmpNew = shrinkBitmap(bmp, width, height);
				try {
					File f = new File(uri.getPath());
					FileOutputStream fos = new FileOutputStream(f);
					bmpNew.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.flush();
					fos.close();
					result = true;
				} catch (Exception e) {
					String msg = e.getLocalizedMessage();
				}
			} else {
				uri.getPath();
			}
		} catch (Exception e) {
			String msg = e.getLocalizedMessage();
		}

		return result;
	}

	/**
	 * Calls BackupManager.dataChanged() through reflection, so this code runs even where that
	 * class is absent. A missing class or any other failure is swallowed, and then no backup is
	 * requested.
	 */
	public static void BackupManagerDataChanged(Context context) {
		try {
			Class<?> backupManager = Class.forName("android.app.backup.BackupManager");
			Object currentBackupManager = backupManager.getConstructor(Context.class).newInstance(context);
			backupManager.getMethod("dataChanged").invoke(currentBackupManager);
		} catch (ClassNotFoundException e) {
			// Reflection not possible - Backup Manager not existent
		} catch (Throwable t) {
			String msg = "Scheduling backup failed " + t;
			msg = t.getLocalizedMessage();
		}
	}

	/**
	 * Single-choice list of active, not cancelled activities sorted by name; the binder shows
	 * column 0 in every view. The adapter keeps the cursor open.
	 */
	public static SimpleCursorAdapter CreateCursorAdapterActivity(Context context) {

		Cursor cur = SqlHelper.database
				.rawQuery("SELECT activityname, _id, activity_nr from activities " + " where storniert is null "
						+ " and active = 1 " + " order by activityname ", new String[] {});

		SimpleCursorAdapter result = new SimpleCursorAdapter(context, android.R.layout.select_dialog_singlechoice, cur,
				new String[] { "activityname" }, new int[] { android.R.id.text1 });
		result.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				String name = cursor.getString(0);
				((TextView) view).setText(name);

				return true;
			}
		});

		return result;
	}

	/**
	 * The 20 newest non-empty, active text phrases by creation date, shown as plain dialog items.
	 * setTextSize(15) uses scaled pixels (sp).
	 */
	public static SimpleCursorAdapter CreateCursorAdapterTextphrase(Context context) {

		Cursor cur = SqlHelper.database
				.rawQuery("SELECT textphrase, _id from textphrases " + " where storniert is null"
						+ " and textphrase is not null and textphrase <> '' and active = 1"
						+ " order by date_created desc limit 20 ", new String[] {});

		SimpleCursorAdapter result;
		{
			result = new SimpleCursorAdapter(context, android.R.layout.select_dialog_item, cur,
					new String[] { "textphrase" }, new int[] { android.R.id.text1 });

			result.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

					String name = cursor.getString(0);
					TextView tv = (TextView) view;
					tv.setText(name);
					tv.setTextSize(15);

					return true;
				}
			});
		}

		return result;
	}

	public static SimpleCursorAdapter CreateCursorAdapterTodoCategory(Context context) {

		Cursor cur = SqlHelper.database
				.rawQuery("SELECT categoryname, _id, todocategory_nr from todocategory " + " where storniert is null"
						+ " and categoryname is not null and categoryname <> '' and active = 1 ", new String[] {});

		SimpleCursorAdapter result = new SimpleCursorAdapter(context, android.R.layout.select_dialog_singlechoice, cur,
				new String[] { "categoryname" }, new int[] { android.R.id.text1 });
		result.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				String name = cursor.getString(0);
				((TextView) view).setText(name);

				return true;
			}
		});

		return result;
	}

	/**
	 * A random UUID, upper-cased and without braces: 36 characters, the same form as emptyGuid and
	 * the *_nr keys.
	 */
	public static String GUIDString() {

		UUID szUuid = UUID.randomUUID();
		String result = szUuid.toString();
		result = result.toUpperCase();

		return result;
	}

	/**
	 * Percent-escapes four characters. '%' must be replaced first, or the '%' signs added by the
	 * later replacements would be escaped again. Example: "50%#1" becomes "50%25%231".
	 */
	public static String HTMLEncode(String html) {

		html = html.replace("%", "%25");
		html = html.replace("#", "%23");
		html = html.replace("\\", "%27");
		html = html.replace("?", "%3f");

		return html;
	}

	/**
	 * Only on SDK 8, and only for a menu whose class is named MenuBuilder: calls its non-public
	 * setOptionalIconsVisible(true) through reflection so menu items show their icons. A missing
	 * method is ignored; any other reflection failure is rethrown as RuntimeException.
	 */
	public static void ShowIconsInMenu(int AndroidSdkVersion, Menu menu) {

		if (AndroidSdkVersion == 8) {
			if (menu != null) {
				if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
					Method m;
					try {
						m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
						m.setAccessible(true);
						m.invoke(menu, true);
					} catch (NoSuchMethodException e) {
						// method not available, icons stay hidden
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	/**
	 * Returns "name [id]" when the id is above 0; an empty name, or an id of 0 or less, gives "".
	 * Example: "Client A" and 12 give "Client A [12]".
	 */
	public static String XTBuildClientname(String clientname, long ClientID) {

		String result = "";
		if (!clientname.equals("")) {
			if (ClientID > 0) {
				result = String.format(Locale.getDefault(), "%s [%d]", clientname, ClientID);
			} else {
				result = String.format("%s", "");
			}
		}

		return result;
	}

	/**
	 * Joins up to three parts: the client (with a "[clientID] " prefix unless the id is 0), the
	 * parent project (with its bracketed number when given), and the project (with its bracketed
	 * number when given). The parent part is left out when it is empty or has the same name as the
	 * project. The string pieces are assembled through the SqlBuilder helpers.
	 */
	public static String XTBuildProjectname(String clientname, String projectparentname, String projectname,
			String projectexternalnr, long clientID, String parentProjectExternalNumber) {

		String result;
		result = "";

		if (!clientname.equals("")) {
			result = SqlBuilder.appendSeparator(
					SqlBuilder.appendTwo(new StringBuilder(), clientID == 0 ? ""
							: SqlBuilder.builderOf("[").append(String.valueOf(clientID)).append("] ").toString(),
							clientname),
					" \u00bb ");
		}

		// After the parent name, " » " is added only when a project name follows.
		if (!projectparentname.equals("") && !projectparentname.equals(projectname)) {

			StringBuilder builder = SqlBuilder.builderOf(result);
			builder.append((parentProjectExternalNumber == null || parentProjectExternalNumber.equals(""))
					? "" : SqlBuilder.wrap("[", parentProjectExternalNumber, "] "));
			builder.append(projectparentname);
			if (!projectname.equals("")) {
				builder.append(" \u00bb ");
			}
			result = builder.toString();

		}

		if (!projectname.equals("")) {
			result = SqlBuilder.appendTwo(SqlBuilder.builderOf(result),
					(projectexternalnr == null || projectexternalnr.equals("")) ? ""
							: SqlBuilder.wrap("[", projectexternalnr, "] "),
					projectname);
		}

		return result;
	}

	/**
	 * Same structure as XTBuildProjectname, but the client is wrapped in a grey (#777777) font
	 * tag, the parent is always followed by " » ", and the project part is appended even when its
	 * name is empty.
	 */
	public static String XTBuildProjectnameForListHTML(String clientname, String projectparentname, String projectname,
			String projectexternalnr, long clientID, String parentProjectExternalNumber) {

		String result = "";

		if (!clientname.equals("")) {
			result = SqlBuilder.appendSeparator(SqlBuilder.appendAll(SqlBuilder.builderOf("<font color='#777777' >"),
					clientID == 0 ? "" : SqlBuilder.builderOf("[").append(String.valueOf(clientID)).append("] ").toString(), clientname, "</font>"),
					" \u00bb ");
		}

		if (!projectparentname.equals("") && !projectparentname.equals(projectname)) {

			StringBuilder builder = SqlBuilder.builderOf(result);
			builder.append((parentProjectExternalNumber == null || parentProjectExternalNumber.equals(""))
					? "" : SqlBuilder.wrap("[", parentProjectExternalNumber, "] "));
			builder.append(projectparentname).append(" \u00bb ");
			result = builder.toString();

		}

		return SqlBuilder.appendTwo(SqlBuilder.builderOf(result),
				(projectexternalnr == null || projectexternalnr.equals("")) ? ""
						: SqlBuilder.wrap("[", projectexternalnr, "] "),
				projectname);
	}

	/**
	 * "[number] subject" when the number is above 0, otherwise just the subject; an empty subject
	 * gives "". With limit, results longer than 60 characters are cut to 60 plus "...".
	 */
	public static String XTBuildTodoSubject(String subject, long todonr, boolean limit) {

		String result = "";
		if (!subject.equals("")) {
			if (todonr > 0) {
				result = String.format(Locale.getDefault(), "[%d] %s", todonr, subject);
			} else {
				result = String.format("%s", subject);
			}

			if (limit) {
				if (result.length() > 60) {
					result = result.substring(0, 60) + "...";
				}
			}
		}

		return result;
	}

	/**
	 * Wraps the value in double quotes and doubles any quote inside it, as CSV expects: a"b
	 * becomes "a""b". s must not be null.
	 */
	public static String XTCSVQuoteString(String s) {

		return '"' + ((s.indexOf('"') != -1) ? escapeQuotes(s) : s) + '"';
	}

	/**
	 * Quotes like XTCSVQuoteString only when do_quote is true; otherwise returns s untouched,
	 * embedded quotes included.
	 */
	public static String XTCSVQuoteStringConditional(String s, boolean do_quote) {

		return (do_quote) ? '"' + ((s.indexOf('"') != -1) ? escapeQuotes(s) : s) + '"' : s;
	}

	/**
	 * Whole minutes from start to end minus the pause. Seconds and milliseconds are zeroed on both
	 * calendars in place, so the caller's objects are changed. Example: 09:00:45 to 10:30:10 with
	 * a 15-minute pause gives 90 - 15 = 75. The division truncates toward zero, and an end before
	 * the start gives a negative result.
	 */
	public static long XTCalcMinutesNeeded(Calendar startdate, Calendar enddate, long pausenminuten) {

		startdate.clear(Calendar.SECOND);
		startdate.clear(Calendar.MILLISECOND);
		enddate.clear(Calendar.SECOND);
		enddate.clear(Calendar.MILLISECOND);
		long dauer = enddate.getTimeInMillis() - startdate.getTimeInMillis();
		dauer = dauer / 1000;
		dauer = dauer / 60;
		dauer = dauer - pausenminuten;
		return dauer;
	}

	/**
	 * null, "" and the all-ones GUID all count as empty; XTCheckGuidNotEmpty returns the exact
	 * opposite for every input.
	 */
	public static boolean XTCheckGuidEmpty(String guid) {

		if (guid == null) {
			return true;
		} else {
			if (guid.equals("") || guid.equals("11111111-1111-1111-1111-111111111111")) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean XTCheckGuidNotEmpty(String guid) {

		if (guid != null) {
			if (!guid.equals("") && !guid.equals("11111111-1111-1111-1111-111111111111")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Inserts a client unless an active client with the same name already exists. It returns the
	 * new client_nr, or "" when the name is taken or the insert fails. The name goes into the
	 * duplicate check as a quoted literal with each ' doubled, so it's is searched as 'it''s'.
	 */
	public static String XTClientAdd(String clientName, Integer clientID) {

		String result = "";

		if (!SqlHelper.OpenSqlCheck("select count(*) from clients where storniert is null and clientname = '"
				+ clientName.replace("'", "''") + "'")) {

			String strClientGuid = XTFuncs.GUIDString();

			ContentValues cv_client = new ContentValues();

			// A clientID of 0 or less is replaced by the highest clientid in the table plus 1.
			if (clientID <= 0) {
				clientID = SqlHelper.OpenSqlGetFieldValue("select max(clientid)+1 as clientid from clients", 0);
			}
			cv_client.put("clientid", clientID);
			cv_client.put("clientname", clientName);
			cv_client.put("comment", "");
			cv_client.put("phone", "");
			cv_client.put("email", "");
			cv_client.put("address", "");
			cv_client.put("contactname", "");
			cv_client.put("active", 1);
			cv_client.put("lastchange", XTFuncs.XTUTCNowInMillis());
			cv_client.put("client_nr", strClientGuid);
			// creator_nr gets emptyGuid, the same value XTUserrightsRead uses as the current
			// user's number.
			cv_client.put("creator_nr", XTFuncs.emptyGuid);
			cv_client.put("date_created", Calendar.getInstance().getTimeInMillis());

			long resultid = SqlHelper.database.insert("clients", null, cv_client);

			// -1 is the value SQLiteDatabase.insert returns when the row could not be written.
			if (resultid != -1l) {

				result = strClientGuid;
			} else {

				result = "";
			}
		} else {

			result = "";
		}

		return result;
	}

	/**
	 * Cancels the client, its projects and the times of those projects by writing a storniert
	 * timestamp; rows that were already cancelled keep their earlier stamp. The times update finds
	 * the projects by client_nr without a storniert filter, so it still reaches the projects
	 * cancelled a moment before. Any non-empty number returns true, even if nothing matched.
	 */
	public static boolean XTClientDelete(String clientNumber) {

		if (!clientNumber.equals("")) {

			ContentValues cancelValues = new ContentValues();

			cancelValues.put("lastchange", XTFuncs.XTUTCNowInMillis());
			cancelValues.put("storniert", Calendar.getInstance().getTimeInMillis());
			SqlHelper.database.update("clients", cancelValues, "client_nr = ? and storniert is null", new String[] { clientNumber, });

			// The same ContentValues is reused: put replaces the earlier values, so each table
			// gets a fresh timestamp.
			cancelValues.put("lastchange", XTFuncs.XTUTCNowInMillis());
			cancelValues.put("storniert", Calendar.getInstance().getTimeInMillis());
			SqlHelper.database.update("projects", cancelValues, "client_nr = ? and storniert is null",
					new String[] { clientNumber, });

			cancelValues.put("lastchange", XTFuncs.XTUTCNowInMillis());
			cancelValues.put("storniert", Calendar.getInstance().getTimeInMillis());
			SqlHelper.database.update("times", cancelValues,
					"storniert is null and project_nr in (select project_nr from projects where client_nr = ?)",
					new String[] { clientNumber, });

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Number of not cancelled projects of the client; 0 for an empty number.
	 */
	public static int XTClientGetProjectCount(String clientNumber) {

		int result = 0;

		if (!clientNumber.equals("")) {

			Cursor cur = SqlHelper.database.rawQuery("select count(*) from projects"
					+ " where storniert is null"
					+ " and client_nr = ?", new String[] { clientNumber });
			try {
				if (cur.moveToFirst()) {
					result = cur.getInt(0);
				}
			} finally {
				cur.close();
			}
		}

		return result;
	}

	/**
	 * Same as XTDateAutoCompleteWithException, but on any failure it returns the input unchanged.
	 */
	public static String XTDateAutoComplete(String dateString) {
		try {
			dateString = XTDateAutoCompleteWithException(dateString);
		} catch (Exception e) {
			// does nothing
		}

		return dateString;
	}

	/**
	 * Fills the missing parts of a typed date from today and formats the result with
	 * shortDateFormat. The text is split at the locale's date separator and the parts are assigned
	 * in the pattern's field order; a missing or unparsable part keeps today's value. Example in a
	 * day-month-year locale with '.': "5.3" gives the 5th of March in the current year. The
	 * calendar is not lenient, so an impossible date such as "31.2" throws
	 * IllegalArgumentException when formatted.
	 */
	public static String XTDateAutoCompleteWithException(String dateString) {
		Calendar calendar = new GregorianCalendar();
		String separator = XTDateSeparator();

		int dd = calendar.get(Calendar.DAY_OF_MONTH);
		int mm = calendar.get(Calendar.MONTH);
		int yyyy = calendar.get(Calendar.YEAR);

		String tmp1 = "", tmp2 = "", tmp3 = "";
		StringTokenizer parts = new StringTokenizer(dateString, separator);

		switch (XTDateDateFormat()) {
		case DMY:
			// The three cases only change which token fills day (tmp1), month (tmp2) and year
			// (tmp3).
			tmp1 = parts.hasMoreTokens() ? parts.nextToken() : "";
			tmp2 = parts.hasMoreTokens() ? parts.nextToken() : "";
			tmp3 = parts.hasMoreTokens() ? parts.nextToken() : "";
			break;

		case MDY:
			tmp2 = parts.hasMoreTokens() ? parts.nextToken() : "";
			tmp1 = parts.hasMoreTokens() ? parts.nextToken() : "";
			tmp3 = parts.hasMoreTokens() ? parts.nextToken() : "";
			break;

		case YMD:
			tmp3 = parts.hasMoreTokens() ? parts.nextToken() : "";
			tmp2 = parts.hasMoreTokens() ? parts.nextToken() : "";
			tmp1 = parts.hasMoreTokens() ? parts.nextToken() : "";
			break;
		}

		try {
			dd = integerFormat.parse(tmp1).intValue();
		} catch (ParseException e) {
		}
		try {
			// The typed month counts from 1, while Calendar counts from 0, so "3" becomes 2.
			mm = integerFormat.parse(tmp2).intValue() - 1;
		} catch (ParseException e) {
		}
		try {
			yyyy = integerFormat.parse(tmp3).intValue();
			// Two-digit years are moved into this century: "24" becomes 2024.
			if (yyyy < 2000) {
				yyyy += 2000;
			}
		} catch (ParseException e) {
		}

		calendar.setLenient(false);
		calendar.set(yyyy, mm, dd);
		return shortDateFormat.format(calendar.getTime());
	}

	/**
	 * Returns a new calendar that keeps only the time of day, placed on the epoch day in the same
	 * time zone; the argument is not changed.
	 */
	public static Calendar XTDateClearDate(Calendar dt) {
		Calendar zeit = new GregorianCalendar(dt.getTimeZone());
		zeit.clear();
		zeit.set(Calendar.HOUR_OF_DAY, dt.get(Calendar.HOUR_OF_DAY));
		zeit.set(Calendar.MINUTE, dt.get(Calendar.MINUTE));
		zeit.set(Calendar.SECOND, dt.get(Calendar.SECOND));
		zeit.set(Calendar.MILLISECOND, dt.get(Calendar.MILLISECOND));

		zeit.setTime(zeit.getTime()); // force recalculation

		return zeit;
	}

	/**
	 * Returns a new calendar at midnight of the same date in the same time zone; the argument is
	 * not changed.
	 */
	public static Calendar XTDateClearTime(Calendar dt) {
		Calendar zeit = new GregorianCalendar(dt.getTimeZone());
		zeit.clear();
		zeit.set(dt.get(Calendar.YEAR), dt.get(Calendar.MONTH), dt.get(Calendar.DAY_OF_MONTH));

		zeit.setTime(zeit.getTime()); // force recalculation

		return zeit;
	}

	/**
	 * Returns two filters for a date field. The first caps the length at the larger of
	 * XTDateGetLength and the pattern length. The second sends every edit to XTDateFormatOnInput
	 * together with the text the field would contain after the edit, so a separator can be added
	 * while the user types.
	 */
	public static InputFilter[] XTDateCreateInputFilter() {
		int currentLength = XTDateGetLength();
		int patternLength = ((SimpleDateFormat) shortDateFormat).toLocalizedPattern().length();
		int maxLength = Math.max(currentLength, patternLength);
		return new InputFilter[] { new InputFilter.LengthFilter(maxLength), new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String tmp = dest.toString();
				// The text after the edit: the part before dstart, the inserted slice, then the
				// part from dend on.
				String tmpNew = tmp.substring(0, dstart) + source.subSequence(start, end) + tmp.substring(dend);
				return XTDateFormatOnInput(source, tmpNew, start, end);
			}
		} };
	}

	/**
	 * Decides the field order from the first letter of the localized pattern. For example
	 * "yyyy-MM-dd" gives YMD, "M/d/yy" gives MDY, and "dd.MM.yy" or anything else gives DMY.
	 */
	public static XTDateFormat XTDateDateFormat() {
		String pattern = ((SimpleDateFormat) shortDateFormat).toLocalizedPattern();

		if (pattern.substring(0, 1).toLowerCase().equals("y")) {
			return XTDateFormat.YMD;
		} else if (pattern.substring(0, 1).toLowerCase().equals("m")) {
			return XTDateFormat.MDY;
		} else {
			return XTDateFormat.DMY;
		}
	}

	/**
	 * Appends the date separator after a typed digit once the field reaches the end of a day or
	 * month part: at length 2 or 5 for DMY and MDY (so "12" becomes "12."), and at 4 or 7 for YMD
	 * (so "2024" becomes "2024-"). This happens only while the text has fewer than three parts and
	 * the first inserted character is a digit. Deletions, where end equals start, pass through
	 * unchanged.
	 */
	public static CharSequence XTDateFormatOnInput(CharSequence source, String tmp, int start, int end) {
		if (end > start) {
			if (source.charAt(0) >= '0' && source.charAt(0) <= '9') {
				XTDateFormat sf = XTDateDateFormat();
				StringTokenizer st = new StringTokenizer(tmp, XTDateSeparator());
				if (sf != XTDateFormat.YMD && st.countTokens() < 3) {
					if (tmp.length() == 2 || tmp.length() == 5) {
						// Trennzeichen eingeben
						source = new StringBuilder().append(source).append(XTDateSeparator()).toString();
					}
				} else if (sf == XTDateFormat.YMD && st.countTokens() < 3) {
					if (tmp.length() == 7 || tmp.length() == 4) {
						// Trennzeichen eingeben
						source = new StringBuilder().append(source).append(XTDateSeparator()).toString();
					}
				}
			}
		}
		return source;
	}

	/**
	 * Returns 10 when the pattern contains "yyyy" or has a year at either end next to the
	 * separator, and 8 otherwise. Example: "dd.MM.yy" ends with ".yy" and gives 10.
	 */
	public static int XTDateGetLength() {
		int len = 10;
		if (((SimpleDateFormat) shortDateFormat).toLocalizedPattern().contains("yyyy")) {
			len = 10;
		} else if (((SimpleDateFormat) shortDateFormat).toLocalizedPattern().endsWith(XTDateSeparator() + "yy")) {
			len = 10;
		} else if (((SimpleDateFormat) shortDateFormat).toLocalizedPattern().endsWith(XTDateSeparator() + "y")) {
			len = 10;
		} else if (((SimpleDateFormat) shortDateFormat).toLocalizedPattern().startsWith(SqlBuilder.builderOf("yy").append(XTDateSeparator()).toString())) {
			len = 10;
		} else if (((SimpleDateFormat) shortDateFormat).toLocalizedPattern().startsWith(SqlBuilder.builderOf("y").append(XTDateSeparator()).toString())) {
			len = 10;
		} else {
			len = 8;
		}

		return len;
	}

	/**
	 * Returns the first '/', '-' or '.' in shortDateFormat's localized pattern, for example "."
	 * for "dd.MM.yy" and "/" for "M/d/yy".
	 */
	public static String XTDateSeparator() {
		String separator = "";
		String formatString = ((SimpleDateFormat) shortDateFormat).toLocalizedPattern();
		// without a separator the last character of the pattern is returned
		for (int i = 0; i < formatString.length(); i++) {
			String cur = formatString.substring(i, i + 1);
			separator = cur;
			if (cur.equals("/") || cur.equals("-") || cur.equals(".")) {
				break;
			}
		}

		return separator;
	}

	/**
	 * Same instant in a UTC calendar: the millisecond value is unchanged, only the fields read
	 * from the calendar differ.
	 */
	public static Calendar XTDateTimeLocalToUTC(Calendar value) {
		Calendar resultCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		resultCalendar.setTimeInMillis(value.getTimeInMillis());

		return resultCalendar;
	}

	/**
	 * Produces the same result as XTDateTimeLocalToUTC.
	 */
	public static Calendar XTDateTimeLocalToUTCNormalized(Calendar value) {
		Calendar resultCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		resultCalendar.setTimeInMillis(value.getTimeInMillis());
		// Same instant, read in UTC: at +02:00, local 10:00 gives UTC fields 08:00.

		return resultCalendar;
	}

	/**
	 * Shifts the instant by the zone offset in whole hours so that the UTC fields show the local
	 * wall-clock time. At +02:00, local 10:00 (08:00 UTC) becomes an instant whose UTC fields read
	 * 10:00. The division truncates, so at +05:30 only 5 hours are added.
	 */
	public static Calendar XTDateTimeLocalToUTCStripTimezone(Calendar value) {
		Calendar resultCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		resultCalendar.setTimeInMillis(value.getTimeInMillis());
		resultCalendar.add(Calendar.HOUR_OF_DAY, (value.getTimeZone().getOffset(value.getTimeInMillis()) / 1000 / 60 / 60));

		return resultCalendar;
	}

	/**
	 * Writes the epoch milliseconds, or SQL NULL when the value is 0 or earlier.
	 * XTTodoSetTaskstate clears donedate by passing a calendar set to 0.
	 */
	public static void XTDateWriteToCTV(Calendar date, String fieldname, ContentValues contentValues) {
		if (date.getTimeInMillis() > 0) {
			contentValues.put(fieldname, date.getTimeInMillis());
		} else {
			contentValues.putNull(fieldname);
		}
	}

	/**
	 * Field order of the short date pattern, as decided by XTDateDateFormat.
	 */
	public enum XTDateFormat {
		DMY, MDY, YMD
	}


   /**
    * Display a HTML-File
    * @param context - Context
    * @param htmlFile - HTML filename
    * @param title - Title
    * @param clientNr - Client number
    * @param projectNr - Project number
    */
   public static void XTDisplayHTMLReport(final Context context, final String htmlFile,
                                          final String title, final String clientNr, final String projectNr){
      // readLine drops the line endings and the lines are appended with no separator, so the last
      // word of one line is joined directly to the first word of the next.
      StringBuilder html   = new StringBuilder();
      BufferedReader reader    = null;

      try
      {
         reader = new BufferedReader(new FileReader(htmlFile));

         String line;

         while ((line = reader.readLine()) != null)
         {
            html.append(line);
         }
         reader.close();
      }
      catch (IOException e)
      {
         e.getMessage();
         XTFuncs.XTShowToast(context, "Error reading file in HTML-Viewer: " + e.getLocalizedMessage());
      }

      // On a read error the toast is shown and the viewer still opens, with whatever was read up
      // to that point.
      Intent openHTML = new Intent(context, FormHTMLViewer.class);
      openHTML.putExtra("html", html.toString());
      openHTML.putExtra("filename", htmlFile);
      openHTML.putExtra("title",title);
      openHTML.putExtra("client_nr", clientNr);
      openHTML.putExtra("project_nr", projectNr);
      context.startActivity(openHTML);
   }

   /**
    * Read the project-states to TXT-List
    * @param context - Context
    * @param projectstates - Project-States
    */
   public static void XTFilterProjectstatesReadToList(final Context context, final List<String> projectstates) {

      // Fills the list with the display name of every filter state in enum order, starting with
      // All. User-defined states take their names from the projectstates table when one is stored.
      projectstates.clear();
      for (XTFilterProjectState state : XTFilterProjectState.values()) {
         projectstates.add(state.getName(context));
      }
   }

   /**
    * Formats with exactly the given number of decimals, no grouping and the default locale's
    * separator, rounding half-even as DecimalFormat does by default. Example: 1234.5 with 2 gives
    * "1234.50", or "1234,50" in a German locale. A negative count is treated as 0; NaN and
    * infinities come back as Double.toString.
    */
   public static String XTFormatFloat(double value, int decimalPlaces) {

      if (Double.isNaN(value) || Double.isInfinite(value)) { return Double.toString(value); }

      decimalPlaces = Math.max(decimalPlaces, 0);

      DecimalFormat nf = new DecimalFormat();
      nf.setMaximumFractionDigits(decimalPlaces);
      nf.setMinimumFractionDigits(decimalPlaces);
      nf.setGroupingUsed(false);
      nf.setMinimumIntegerDigits(1);

      return nf.format(value);
   }

   /**
    * Read XText-GUID of a activity into the number from activity_nr
    * @param activityId - Activity ID
    * @return Number
    */
   public static String XTGetActivityNrFromId(final long activityId) {
      return SqlHelper.OpenSqlGetFieldValue("select activity_nr from activities where _id = " + String.valueOf(activityId), "");
   }

   /**
    * Read client_nr of client "_id = clientId"
    * @param clientId - Client-ID
    * @return client_nr-Value
    */
   public static String XTGetClientNrFromId(final long clientId) {
      return SqlHelper.OpenSqlGetFieldValue("select client_nr from clients where _id = " + String.valueOf(clientId), "");
   }

   /**
    * Read the client to project from project_nr to client_nr
    * @param projectnr - Project-NR
    * @return client_nr
    */
   public static String XTGetClientNrFromProjectNr(final String projectnr){
      String result = "";
      if(!projectnr.equals("")) {
         // DatabaseUtils.sqlEscapeString wraps the value in single quotes and doubles any quote
         // inside it, so the number is embedded in the SQL as one string literal.
         result = "select client_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectnr);
         result = SqlHelper.OpenSqlGetFieldValue(result, "");
      }
      return result;
   }

   /**
    * Get the Client-Name from Client-NUMBER and add client-ID inf withClientId = true and return
    * @param clientNr - Client-NUMBER
    * @param withId - ClientId filed = true
    * @return Client-Name or empty String
    */
   public static String XTGetClientnameFull(final String clientNr, final boolean withId){
      // With withId the result is "name [clientid]", for example "Client A [12]"; a missing
      // clientid falls back to 0 and prints as "[0]".
      String clientName = "";
      if (!clientNr.equals("")) {
         clientName = "select c.clientname from clients c where c.client_nr = " + DatabaseUtils.sqlEscapeString(clientNr);
         clientName = SqlHelper.OpenSqlGetFieldValue(clientName, "");
         if (withId){
            clientName = String.format(Locale.getDefault(), "%s [%d]", clientName, SqlHelper.OpenSqlGetFieldValue("select c.clientid from clients c where c.client_nr = " + DatabaseUtils.sqlEscapeString(clientNr), 0));
         }
      }
      return clientName;
   }

   /**
    * The short date format from the device's own date settings, which can differ from the
    * locale-based shortDateFormat.
    */
   public static DateFormat XTGetDateFormatSave(final Context context){
      return android.text.format.DateFormat.getDateFormat(context);
   }

   public enum XTGetDateRangeMode {FROMDATE, TILLDATE}

   /**
    * Returns the start (FROMDATE) or the exclusive end (TILLDATE) of a date range.
    * Range modes: 0 = now up to one day later (time not cleared), 1 = today, 2 = yesterday,
    * 3 = this week, 4 = last week, 5 = this month, 6 = last month.
    * From date is yyyy-MM-dd 00:00:00, till is yyyy-MM-dd 00:00:00 + 1 day
    * @param daterangeMode - time range
    * @param fromTill - return the from or the till date
    * @return result date as long value
    */
   public static long XTGetDaterange(final int daterangeMode, final XTGetDateRangeMode fromTill) {
      Calendar dateFrom = new GregorianCalendar();
      Calendar dateTill = new GregorianCalendar();

      switch (daterangeMode) {
         case 4: // last week
            // Moves back to the first day of the current week (the locale decides which weekday
            // that is), then 7 days back. Till starts 7 days after that, and the shared step below
            // adds one more day.
            dateFrom.set(Calendar.DAY_OF_WEEK, dateFrom.getFirstDayOfWeek());
            dateFrom.add(Calendar.DAY_OF_YEAR, -7);
            dateTill.setTime(dateFrom.getTime());
            dateTill.add(Calendar.DAY_OF_YEAR, 7);
            break;

         case 3: // this week
            // From is the first day of this week; till is 7 days later, plus the one day added
            // below.
            dateFrom.set(Calendar.DAY_OF_WEEK, dateFrom.getFirstDayOfWeek());
            dateTill.setTime(dateFrom.getTime());
            dateTill.add(Calendar.DAY_OF_YEAR, 7);
            break;

         case 5: // this month
            // From is the 1st of this month and till its last day, so after the added day till is
            // the 1st of the next month.
            dateFrom.set(Calendar.DAY_OF_MONTH, 1);
            dateTill.set(Calendar.MONTH, dateFrom.get(Calendar.MONTH));
            dateTill.set(Calendar.YEAR, dateFrom.get(Calendar.YEAR));
            dateTill.set(Calendar.DAY_OF_MONTH, dateTill.getActualMaximum(Calendar.DAY_OF_MONTH));
            break;

         case 1: // today
            break;

         case 2: // yesterday
            // Yesterday: both ends move back one day before the shared step adds one day to till.
            dateFrom.add(Calendar.DATE, -1);
            dateTill.add(Calendar.DATE, -1);
            break;

         case 6: // last month
            // Last month: from is the 1st, till the last day of the month before. A day that does
            // not exist in the shorter month is cut by Calendar.add first, so the 31st goes back
            // to the 30th or to the end of February.
            dateFrom.add(Calendar.MONTH, -1);
            dateFrom.set(Calendar.DAY_OF_MONTH, 1);
            dateTill.add(Calendar.MONTH, -1);
            dateTill.set(Calendar.YEAR, dateFrom.get(Calendar.YEAR));
            dateTill.set(Calendar.DAY_OF_MONTH, dateTill.getActualMaximum(Calendar.DAY_OF_MONTH));
            break;
         default:
            break;
      }
      // setTime(getTime()) makes each calendar resolve its pending set() calls before the day is
      // added.
      dateFrom.setTime(dateFrom.getTime());
      dateTill.setTime(dateTill.getTime());

      dateTill.add(Calendar.DAY_OF_YEAR, 1);

      // Mode 0 keeps the clock time: called at 14:05, it returns now and now plus 24 hours. Every
      // other mode, unknown ones included, is cut to midnight, so unknown modes give today.
      if (daterangeMode != 0) {
         dateFrom = XTDateClearTime(dateFrom);
         dateTill = XTDateClearTime(dateTill);
      }

      if (fromTill == XTGetDateRangeMode.FROMDATE) {
         return dateFrom.getTimeInMillis();
      } else{
         return dateTill.getTimeInMillis();

      }
   }


   /**
    * Returns the date resulting of a DateRange as String
    * @param daterangeMode - time range
    * @return date range as String
    */
   public static String XTGetDaterangeString(final int daterangeMode)
   {
      // Formats XTGetDaterange's range with the last day included, which is the exclusive end
      // minus one day. Today and yesterday show a single date; weeks and months show "from -
      // till"; mode 0 and unknown modes give "".
      final DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT);
      String dateString = "";
      Calendar fromDate = new GregorianCalendar();
      Calendar tillDate = new GregorianCalendar();

      fromDate.setTimeInMillis(XTGetDaterange(daterangeMode, XTGetDateRangeMode.FROMDATE));
      tillDate.setTimeInMillis(XTGetDaterange(daterangeMode, XTGetDateRangeMode.TILLDATE));
      tillDate.add(Calendar.DAY_OF_YEAR, -1);

      switch (daterangeMode) {
         case 2: // yesterday
         case 1: // today
            dateString = shortDate.format(fromDate.getTime());
            break;

         case 3: // this week
         case 4: // last week
            dateString =  shortDate.format(fromDate.getTime()) + " - " + shortDate.format(tillDate.getTime());
            break;

         case 5: // this month
         case 6: // last month
            dateString =  shortDate.format(fromDate.getTime()) + " - " + shortDate.format(tillDate.getTime());
            break;

         default:
            break;
      }

      return dateString;
   }

   /**
    * Formats equal dates as "weekday date", otherwise as "date - date"
    *
    * @param dtStart - Start-Datum
    * @param dtEnd - End-Datum
    * @return Date-String
    */
   public static String XTGetDaterangeString(final Calendar dtStart, final Calendar dtEnd)
   {
      // Calendar.equals also compares the time of day and calendar settings, so two different
      // times on the same date still print as a range.
      String result = "";
      final DateFormat shortdate_formater = XTFuncs.shortDateFormat;

      if (dtStart.equals(dtEnd))
      {
         result = XTGetWeekDayShort(dtStart) + " " +
            shortdate_formater.format(dtStart.getTime());
      }
      else
      {
         result = shortdate_formater.format(dtStart.getTime()) + " - " + shortdate_formater.format(dtEnd.getTime());
      }
      return result;
   }

   /**
    * Calculates location from LAT/LON to String or Degree-String
    * @param currentLat - Current latitude
    * @param currentLon - Current Longitude
    * @return Formatted Location-Value or Degree
    */
   public static String XTGetFormattedLocationInDegree(final double currentLat, final double currentLon){
      // Rounds to whole arc seconds first and then splits into degrees, minutes and seconds; the
      // sign only chooses the N/S or E/W letter. Example 10.5, -20.25: 37800 s gives 10°30'0"N,
      // and -72900 s gives -20 degrees with a remainder of 900 s, so 20°15'0"W.
      int mLatSeconds;
      int mLatDegree;
      int mLatMinuts;
      int currentLatSeconds;
      String currentLatDirection;
      int currentLonSeconds;
      int mLonDegree;
      int mLonMinuts;
      String currentLonDirection;

      try {
         mLatSeconds = (int) Math.round(currentLat * 3600);
         mLatDegree = mLatSeconds / 3600;
         mLatSeconds = Math.abs(mLatSeconds % 3600);
         mLatMinuts = mLatSeconds / 60;
         currentLatSeconds = mLatSeconds % 60;
         currentLonSeconds = (int) Math.round(currentLon * 3600);
         mLonDegree = currentLonSeconds / 3600;
         currentLonSeconds = Math.abs(currentLonSeconds % 3600);
         mLonMinuts = currentLonSeconds / 60;
         currentLonSeconds = currentLonSeconds % 60;
         currentLatDirection = (currentLat >= 0) ? "N" : "S";
         currentLonDirection = (currentLon >= 0) ? "E" : "W";

         return "" + Math.abs(mLatDegree) + "°" + +mLatMinuts + "'" + currentLatSeconds + "\"" + currentLatDirection + " " + Math.abs(mLonDegree) + "°" + mLonMinuts + "'" + currentLonSeconds + "\"" + currentLonDirection;
      } catch (Exception ignored) {
         return "" + String.format("%8.5f", currentLat) + "  " + String.format("%8.5f", currentLon);
      }

   }

   /**
    * Calculate Full project-name in to arg-option (with client / with number / with client-id
    * @param projectNr - Project-NUMBER
    * @param withClient - true if client full
    * @param withNumber - true if full-number
    * @param withClientId - true client-Id is full number
    * @return Full Project-Name
    */
   public static String XTGetFullprojectname(final String projectNr, final boolean withClient, final boolean withNumber,
                                             final boolean withClientId) {
     // Reads the name, the parent and, when asked, the client and numbers with one query each,
     // then joins them through XTBuildProjectname. withClientId only has an effect together with
     // withClient.
     String result = "";

      if (!projectNr.equals("")) {
         String projectName = "";
         String parentNr = "";
         String parentName = "";
         String clientName = "";
         String projectNumber = "";
         String parentNumber = "";
         long clientId = 0;

         /* Get project-name */
         projectName = "select projectname from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr);
         projectName = SqlHelper.OpenSqlGetFieldValue(projectName, "");

         parentNr = "select parent_project_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr);
         parentNr = SqlHelper.OpenSqlGetFieldValue(parentNr, "");
         if (!parentNr.equals(projectNr)) {
            parentName = "select projectname from projects where project_nr = " + DatabaseUtils.sqlEscapeString(parentNr);
            parentName = SqlHelper.OpenSqlGetFieldValue(parentName, "");
         } else {
            parentName = "";
         }

         if (withClient) {
            clientName = "select c.clientname from clients c, projects p where p.client_nr = c.client_nr and p.project_nr = " + DatabaseUtils.sqlEscapeString(projectNr);
            clientName = SqlHelper.OpenSqlGetFieldValue(clientName, "");
            if (withClientId) {
               clientId = SqlHelper.OpenSqlGetFieldValue("select c.clientid from clients c, projects p where p.client_nr = c.client_nr and p.project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0);
            }
         }

         if (withNumber) {
            projectNumber = "select projectnumber from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr);
            projectNumber = SqlHelper.OpenSqlGetFieldValue(projectNumber, "");
            if (!parentNr.equals(projectNr)) {
               parentNumber = "select projectnumber from projects where project_nr = " + DatabaseUtils.sqlEscapeString(parentNr);
               parentNumber = SqlHelper.OpenSqlGetFieldValue(parentNumber, "");
            } else {
               // result is still "" at this point, so a top-level project gets no parent number.
               parentNumber = result;
            }
         }

         result = XTBuildProjectname(clientName, parentName, projectName, projectNumber, clientId, parentNumber);
      }

      return result;
   }

   /**
    * Reverse-geocodes the position and joins the first address's lines with a newline when
    * isBoldTExt is true, otherwise with " | ". An I/O error or no match gives "". getFromLocation
    * is synchronous and may use the network.
    */
   public static String XTGetGPSLocationString(final Context context, final double lat, final double lon, final boolean isBoldTExt){
      final Location mLocation = new Location(LocationManager.GPS_PROVIDER);
      mLocation.setLongitude(lon);
      mLocation.setLatitude(lat);
      final StringBuilder mAddressText = new StringBuilder();

      Geocoder gcd = new Geocoder(context, Locale.getDefault());
      List<Address> addresses;
      try
      {
         addresses = gcd.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
         if (addresses != null && addresses.size() > 0)
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
               mAddressText.append(mAddressText.toString().equals("") ? "" : (isBoldTExt ? "\n" : " | ")).append(addresses.get(0).getAddressLine(i));
      }catch (IOException ex){ ex.getMessage(); }

      return mAddressText.toString();
   }

   /**
    * Read ID of activity into the row "todoactivity_nr
    * @param todoactivity - Activity
    * @return ID
    */
   public static int XTGetIdFromActivityNr(final String todoactivity) {
      // Returns 0 for an empty activity number.
      int result = 0;

      if (!todoactivity.equals("")) {
         result = SqlHelper.OpenSqlGetFieldValue("select _id from activities where activity_nr = " + DatabaseUtils.sqlEscapeString(todoactivity), 0);
      }

      return result;
   }

   /**
    * Read ID of array-index "pricegroup_nr
    * @param pricegroupNr - Numbers
    * @return _id or 0
    */
   public static int XTGetIdFromPricegroupNr(final String pricegroupNr) {
      int result = 0;

      if (!pricegroupNr.equals("")) {
         result = SqlHelper.OpenSqlGetFieldValue("select _id from pricegroups where pricegroup_nr = " + DatabaseUtils.sqlEscapeString(pricegroupNr), 0);
      }

      return result;
   }

   /**
    * Read the todo-category by Todo-category-id XText-GUID
    * @param todoCategoryId - Todo category
    * @return _id or 0
    */
   public static int XTGetIdFromTodoCategoryNr(final String todoCategoryId) {
      int result = 0;

      if (!todoCategoryId.equals("")) {
         result = SqlHelper.OpenSqlGetFieldValue("select _id from todocategory where todocategory_nr = " + DatabaseUtils.sqlEscapeString(todoCategoryId), 0);
      }

      return result;
   }

   /**
    * Get the minutes of a date range From _date string to _date string
    * @param fromDate - From
    * @param tillDate - Till
    * @param daterangeMode - time range
    * @return Minutes
    */
   public static long XTGetMinutesInDaterange(final String fromDate, final String tillDate, final int daterangeMode){
      // Sums minutesneeded of finished (tilltime set), not cancelled times, with the extra
      // conditions that XTSQLBuildDaterange builds from its three arguments.
      return SqlHelper.OpenSqlGetFieldValue("SELECT sum(times.minutesneeded) as minutesneeded from times  where times.tilltime not null and times.storniert is null " + XTSQLBuildDaterange(fromDate, tillDate, daterangeMode), 0l);
   }

   public static String XTGetPricegroupNrFromId(final long pricegroupId) {
      return SqlHelper.OpenSqlGetFieldValue("select pricegroup_nr from pricegroups where _id = " + String.valueOf(pricegroupId), "");
   }

   /**
    * Read PriceTable-NAME from pricetable-ID
    * @param pricetableId - Pricetable-Id
    * @param todayDate - Actual-Calendar
    * @return Name
    */
   public static String XTGetPricetablenameFromPricetableIdNr(final String pricetableId, final Calendar todayDate)
   {
      // Two steps: the id selects the active pricetable valid on todayDate's day, using the same
      // validity rule as CreateCursorAdapterPricegroup, and that pricetable's number gives its
      // name. An empty id, or no valid table, gives "".
      String pricetableNr           = "";
      String query                  = "";
      String result                 = "";
      Calendar dateFrom             = XTDateClearTime(todayDate);
      Calendar dateTill             = new GregorianCalendar();
      dateTill.setTime(dateFrom.getTime());
      dateTill.add(Calendar.DAY_OF_YEAR, 1);

      if (XTCheckGuidNotEmpty(pricetableId))
      {
         /* Search pricetable for ID */
         pricetableNr = "select pricetable_nr from pricetables where active = 1 and (" +
            "(date_valid_from is null) or (date_valid_from = 0) or (date_valid_from <= " + String.valueOf(dateFrom.getTimeInMillis()) + ")" + ") and " +
            "((date_valid_to is null) or (date_valid_to = 0) or (date_valid_to > " + String.valueOf(dateTill.getTimeInMillis()) + ")" + ") and " +
            "(pricetable_id_nr = " + DatabaseUtils.sqlEscapeString(pricetableId) + ")";
         pricetableNr = SqlHelper.OpenSqlGetFieldValue(pricetableNr, "");

         if (!pricetableNr.equals("")) {
            query  = "select pricetablename from pricetables where (pricetable_nr = " + DatabaseUtils.sqlEscapeString(pricetableNr) + ")";
            result = SqlHelper.OpenSqlGetFieldValue(query, "");
         }
      }

      return result;
   }

   /**
    * Read XText-GUID of project into the row "_id"
    * @param projectid - Project-ID
    * @return project_nr
    */
   public static String XTGetProjectNrFromId(final long projectid) {
      return SqlHelper.OpenSqlGetFieldValue("select project_nr from projects where _id = " + String.valueOf(projectid), "");
   }

   /**
    * Read the project-name from the project_nr with Name of mainproject
    * @param projectNr - Project-NR
    * @param withNumber - withh number
    * @return projectname with set params
    */
   public static String XTGetProjectname(final String projectNr, final boolean withNumber) {
      // Like XTGetFullprojectname without the client: "[parentNumber] parent » [number] project",
      // built by XTBuildProjectname.
      String result = "";

      if (!projectNr.equals("")) {
         String projectname = SqlHelper.OpenSqlGetFieldValue("select projectname from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), "");

         /* Get the Parent to the number */
         String projectNrParent = SqlHelper.OpenSqlGetFieldValue("select parent_project_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), "");
         String projectnameParent;
         if (!projectNrParent.equals(projectNr)) {
            projectnameParent = SqlHelper.OpenSqlGetFieldValue("select projectname from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNrParent), "");
         } else {
            projectnameParent = "";
         }

         String projectnumber = "";
         String projectnumberParent = "";

         /* Build Numbers if set into Setting */
         if (withNumber) {
            projectnumber = SqlHelper.OpenSqlGetFieldValue("select projectnumber from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), "");
            if (!projectNrParent.equals(projectNr)) {
               projectnumberParent = SqlHelper.OpenSqlGetFieldValue("select projectnumber from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNrParent), "");
            } else {
               projectnumberParent = result;
            }
         }

         result = XTBuildProjectname("", projectnameParent, projectname, projectnumber, 0, projectnumberParent);
      }

      return result;
   }

   public static String XTGetTimeZoneName()
	{
       // Display name of the default time zone in US locale
       TimeZone TZ =  TimeZone.getDefault();
       // TimeZone.getDisplayName(Locale) returns the long standard-time name, such as "Central
       // European Time", even while daylight saving time is in effect. XTTimestampSplitAtMidnight
       // stores it in times.timezonename.
       return TZ.getDisplayName(Locale.US);
	}

   public static String XTGetTodoCategoryNrFromId(final long categoryid) {
      return SqlHelper.OpenSqlGetFieldValue("select todocategory_nr from todocategory where _id = " + String.valueOf(categoryid), "");
   }

   public static String XTGetTodoCategoryname(String todocategoryId) {
      String result = "";
      if (!todocategoryId.equals("")) {
         result = "select categoryname from todocategory where todocategory_nr = " + DatabaseUtils.sqlEscapeString(todocategoryId);
         result = SqlHelper.OpenSqlGetFieldValue(result, "");
      }
      return result;
   }

   public static String XTGetTodoNrFromId(final long todoid) {
      return SqlHelper.OpenSqlGetFieldValue("select todo_nr from todo where _id = " + String.valueOf(todoid), "");
   }

   /**
    * Return the todo-subject from todo-row todo_nr = todoId
    * @param todoId - ID todo
    * @param withNumber - true = incl. number
    * @param withStauts - true = incl. states
    * @return full subject
    */
   public static String XTGetTodoSubject(final String todoId, final boolean withNumber, final boolean withStauts) {
      // withStauts is passed on as XTBuildTodoSubject's limit flag, so true cuts the subject at 60
      // characters.
      String result = "";

      if (!todoId.equals("")) {
         String subject = "select subject from todo where todo_nr = " + DatabaseUtils.sqlEscapeString(todoId);
         subject = SqlHelper.OpenSqlGetFieldValue(subject, "");

         long todoNumber = 0;
         if (withNumber) {
            todoNumber = SqlHelper.OpenSqlGetFieldValue("select todonumber from todo where todo_nr = " + DatabaseUtils.sqlEscapeString(todoId), 0);
         }

         result = XTBuildTodoSubject(subject, todoNumber, withStauts);
      }

      return result;
   }

   /**
    * Label of the clients user field with the given 1-based number, from the "clients" entry of
    * the userfields table.
    */
   public static String XTGetUserdefFieldnameClients(int Fieldnumber){
     return getUserfieldLabel("clients", Fieldnumber);
   }

   /**
    * User-Label for project userfields
    * @param Fieldnumber - field number
    * @return Name as string
    */
   public static String XTGetUserdefFieldnameProjects(int Fieldnumber){
      return getUserfieldLabel("projects", Fieldnumber);
   }

   /**
    * User-Label for todo userfields
    * @param Fieldnumber - field number
    * @return Name as string
    */
   public static String XTGetUserdefFieldnameTodos(int Fieldnumber){
      return getUserfieldLabel("todos", Fieldnumber);
   }

   public static String XTHTMLCreateFooter(final Context context)
	{
		// Closes the body and html elements opened by XTHTMLCreateHeader.
		return "</body>" +
				"</html>";
	}
	
	/**
	 * Returns the HTML head and title block of a report.
	 */
	public static String XTHTMLCreateHeader(Context c, String reportName, String reportSummary, String clientName, String projectNr, XTFilterMode filterMode, String filterText) {
		// Builds the document head with inline CSS classes s0 to s4. When the header line is
		// enabled and not empty, a banner table follows with the header line on the left, the
		// print date on the right and the title below; otherwise plain h1 and h2 headings. Then
		// one h3 line is added for each non-empty value of user name, client, project, filter and
		// location text.
		String username = MyApplication.sharedPreferences.getString("username", "");
		
		String additionalFilter = (filterMode == null ? "" : filterMode.getName(c));
		
		String emailReportHeaderline = MyApplication.sharedPreferences.getString("emailreportheaderline", c.getString(R.string.txtPrefsEmailReportHeaderlineDefault));
		// Inserted into the CSS as a background and border colour, so it must be a CSS colour
		// value; the default is CornflowerBlue.
		String emailReportHeadercolor = MyApplication.sharedPreferences.getString("emailreportheaderlinecolor", "CornflowerBlue");
		boolean emailReportHeaderlineshow = MyApplication.sharedPreferences.getBoolean("emailreportheaderlineshow", true);
		
		Calendar today = new GregorianCalendar();
		
		String htmlReport = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n"
				+ "<html><head>"
				+ "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" + "\r\n"
				+ String.format("<title>%s</title>", "Xpert-Timer " + reportName + " " + reportSummary) + "\r\n"
				+ "<style type=\"text/css\">\r\n" + 
				"BODY { font-family:sans-serif; }\r\n" + 
				".s0 { font-family: Arial; font-size: 24px; color: Black; font-weight: bold; font-style: normal; background-color: transparent; text-align: Left; vertical-align: Top; }\r\n" + 
				".s4 { font-family: Arial; font-size: 18px; color: Black; font-weight: bold; font-style: normal; background-color: transparent; text-align: Left; vertical-align: Top; }\r\n" + 
				".s1 { font-family: Arial; font-size: 11px; color: White; font-style: normal; background-color: " + emailReportHeadercolor + "; text-align: Left; vertical-align: Middle; }\r\n" + 
				".s2 { font-family: Arial; font-size: 1px; color: Black; font-style: normal; background-color: transparent; border-color:" + emailReportHeadercolor + "; border-style: solid; border-left-width: 0px; border-right-width: 0px; border-top-width: 2px; border-bottom-width: 0px; text-align: Left; vertical-align: Top;}\r\n" +
				".s3 { font-family: Arial; font-size: 11px; color: White; font-style: normal; background-color: " + emailReportHeadercolor + "; text-align: Right; vertical-align: Middle;}\r\n" +
				"</style>"
				+ "</head><body>" + "\r\n";
		
		String title = reportName;

		// XTIsAndroid2 returns true, so the title is padded with 100 non-breaking spaces in every
		// report.
		if (XTIsAndroid2()) {
			StringBuilder b = new StringBuilder(reportName);
			for (int i = 1; i <= 100; i++) { // Pad the title with non-breaking spaces
				b.append("&nbsp;");
			}
			title = b.toString();
		}
		
		if (emailReportHeaderlineshow && (!emailReportHeaderline.equals(""))) {
			// The percent sign in width is written as &#37; because String.format would read a
			// plain % as a format specifier.
			htmlReport = htmlReport + String.format("<table width=\"100&#37;\" " +
					"border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
					"<tbody>\r\n" +
					"<tr style=\"height: 1px\"> <td></td> </tr>\r\n" +
					"<tr style=\"height:18px\"> <td class=\"s1\">%s</td><td class=\"s3\">%s %s</td> </tr>\r\n" +
					"<tr style=\"height:10px\"> <td></td> </tr>\r\n" +
					"<tr style=\"height:30px\"> <td colspan=\"2\" class=\"s0\">%s</td><td></td> </tr>\r\n" + // Title of report!
					"<tr style=\"height:10px\"> <td></td> </tr>\r\n" +
					"<tr style=\"height:1px\"> <td colspan=\"2\" class=\"s2\" style=\"font-size:1px\">&nbsp;</td> </tr>\r\n" +
					(reportSummary.equals("") ? "" : String.format("<tr style=\"height:10px\"> <td colspan=\"2\"></td> </tr>\r\n" +
							"<tr style=\"height:30px\"> <td colspan=\"2\" class=\"s4\">%s</td> </tr>\r\n" + // Subtitle
							"<tr style=\"height:10px\"> <td></td> </tr>\r\n", reportSummary)) +
					"</tbody></table>" + "\r\n", 
					emailReportHeaderline, 
					c.getString(R.string.txtPrefsEmailReportFooterPrintdate), 
					DateFormat.getDateInstance().format(today.getTime()),
					title);
		} else {
			if (!title.equals(""))
				htmlReport = htmlReport + String.format("<h1>%s</h1>", title);
			if (!reportSummary.equals(""))
				htmlReport = htmlReport + String.format("<h2>%s</h2>", reportSummary);
		}
		
		if (!username.equals(""))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.colName) + ": " + "<i>" + username + "</i>");
		// The all-ones GUID means "no client" and is not printed.
		if (!clientName.equals("") && !clientName.equals("11111111-1111-1111-1111-111111111111"))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.txtClient) + ": <i>" + XTGetClientnameFull(clientName, true) + "</i>");
		if (!projectNr.equals(""))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.txtProject) + ": <i>" + XTGetFullprojectname(projectNr, clientName.equals(""), true, false) + "</i>");
		if (!additionalFilter.equals(""))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.txtFilter) + ": " + "<i>" + additionalFilter + "</i>");
		if (!filterText.equals(""))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.txtLocation) + ": " + "<i>" + filterText + "</i>");

		return htmlReport;
	}
	
	public static boolean XTIsAndroid2() {
		// Returns a constant, so callers' Android 2 branches run in every case.
		return true;
	}
	
	public static boolean XTIsFroyoHTCDesireGerman() {
		Locale.getDefault();
		return false;
	}
	
	/**
	 * True once emptyGuid holds a real user GUID instead of the all-ones placeholder; the same
	 * test turns right checks off in XTCheckUserright.
	 */
	public static boolean XTIsSyncUser() {
		return !(emptyGuid == null || emptyGuid.equals("11111111-1111-1111-1111-111111111111"));
	}
	
	/**
	 * Price per billing unit times the number of units, rounded to 0.05. Example: 95 minutes at 80
	 * per 60-minute unit is 126.67; times 20 that is 2533.3, rounded to 2533, and divided by 20
	 * gives 126.65. A unit of 0 counts as 60 minutes.
	 */
	public static double XTMinutesToMoney(long minutes, double pricePerBillingUnit, int billingUnit) {
		if (billingUnit == 0)
			billingUnit = 60; // At least 1 hour
		
		double result = Math.round(minutes * pricePerBillingUnit / billingUnit * 20) / 20.0; // Rounded to 0.05
		return result;
	}
	
	/**
	 * Prices minutes only for projects with getpricefrom 0 (Project) and accountmode 2. Any other
	 * project, or one that is not found, gives 0.
	 */
	public static double XTMinutesToMoney(long minutes, String projectNr) {
		double result = 0;
		String sql = "select billingunit, priceperbillingunit, accountmode, getpricefrom "
				+ " from projects where storniert is null "
				+ " and getpricefrom = 0 "
				+ " and project_nr = ?";
		
		Cursor cr = SqlHelper.database.rawQuery(sql, new String[] { String.valueOf(projectNr) });
		if (cr != null) {
			if (cr.getCount() > 0) {
				cr.moveToFirst();

				int billingUnit = cr.getInt(cr.getColumnIndex("billingunit")); 
				double pricePerBillingUnit = cr.getDouble(cr.getColumnIndex("priceperbillingunit"));
				boolean hourlyRate = cr.getInt(cr.getColumnIndex("accountmode")) == 2;
				
				cr.close();
				
				if (hourlyRate)
					result = XTMinutesToMoney(minutes, pricePerBillingUnit, billingUnit);
			}
		}
		
		return result;
	}
	
	/**
	 * h:mm with a trailing space, or decimal hours when decimalHours is set. Examples: 90 gives
	 * "1:30 " or "1.50", 120 gives "2:00 " or "2", and -5 gives "-0:05 ". The regex removes only a
	 * '.' followed by nothing but zeros, so a comma separator is never stripped.
	 */
	public static String XTMinutesToTimeString(long minutes) {
		String minus = "";
		if (minutes < 0) {
			minutes = Math.abs(minutes);
			minus = "-";
		}
		if (decimalHours) {
			return ((minus + XTFormatFloat((double) minutes / 60, 2)).replaceAll("\\.0*$", "")); // A trailing zero or trailing X zeros are removed
		} else
			return(minus + String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes%60) + " ");
	}
	
	/**
	 * Decimal hours regardless of decimalHours: 90 gives "1.50", 120 gives "2", -30 gives "-0.50".
	 */
	public static String XTMinutesToTimeStringDecimal(long minutes) {
		String minus = "";
		if (minutes < 0) {
			minutes = Math.abs(minutes);
			minus = "-";
		}
		return ((minus + XTFormatFloat((double) minutes / 60, 2)).replaceAll("\\.0*$", "")); // A trailing zero or trailing X zeros are removed
	}
	
	/**
	 * Under an hour, and not in decimal mode: the number plus a minute word, so 45 gives "45" plus
	 * the short or long minute text. Otherwise hours: 120 gives "2:00 h", reduced to "2 h"; in
	 * decimal mode 30 gives "0.50 h" with shortText. A value of 1 uses the singular minute word,
	 * and up to 60 minutes uses the singular hour word.
	 */
	public static String XTMinutesToTimeStringTextual(Context context, long minutes, boolean shortText) {
		String result = "";
		String minus = "";
		if (minutes < 0) {
			minutes = Math.abs(minutes);
			minus = "-";
		}
		
		if ((minutes < 60) && !decimalHours) { // Show minutes
			result = minus + String.format(Locale.getDefault(), "%d", minutes);
			if (shortText)
				result = result + context.getString(R.string.txtMinutesShort);
			else 
				result = result + context.getString(minutes < 2 ? R.string.txtMinute : R.string.txtMinutes);
		} else { // Show hours
			if (decimalHours) {
				result = (minus + XTFormatFloat((double) minutes / 60, 2)).replaceAll("\\.0*$", "") + " "; // A trailing zero or trailing X zeros are removed
				if (shortText)
					result = result + "h";
				else 
					result = result + context.getString(minutes <= 60 ? R.string.txtHour : R.string.txtHours);	
			} else
				result = minus + String.format(Locale.getDefault(), "%d:%02d h", minutes / 60, minutes%60);

			result = result.replaceAll(":00", "");
		}
		
		return result;
	}
	
	/**
	 * Returns "" when the user lacks rightMoneyView; otherwise the default locale's currency
	 * format, for example 126.65 as "126,65 €" in a German locale.
	 */
	public static String XTMoneyString(double money) {
		if (!XTCheckUserright(rightMoneyView))
			return "";
		else
			return DecimalFormat.getCurrencyInstance().format(money);
	}
	
	public static Calendar XTNow() {
		return Calendar.getInstance();
	}
	
	public static void XTPDFAddEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; ++i) {
			// Each blank line is a nested paragraph holding a single space.
			paragraph.add(new Paragraph(" "));
		}
	}
	/**
	 * Background of group header cells, used by XTPDFTableAddColumnGroupheader.
	 */
	public static Color groupHeaderBackground = new Color(241, 241, 241);

	/**
	 * When the file at imagePath exists, adds a blank line, the image scaled to fit 120 × 80
	 * points and the caption "(name)", then deletes the file at imagePath. The image itself is
	 * loaded from lastSelectedPath. An empty timerName takes the caption from the
	 * signaturedescription preference.
	 */
	public static void XTPDFAddSignature(Context c, Document document, String imagePath, String timerName) throws DocumentException, IOException {
		File f = new File(imagePath);
		if (f.exists()) {
			String signature = timerName.equals("") ? MyApplication.sharedPreferences.getString("signaturedescription", c.getString(R.string.txtSignature)) : timerName;
			Paragraph p = new Paragraph("",  labelFont);
			XTPDFAddEmptyLine(p, 1);
			document.add(p);
			
			Image img = Image.getInstance(lastSelectedPath);
			img.scaleToFit(120, 80);
			document.add(img);
			
			document.add(new Paragraph(new Chunk("(" + signature + ")", italicSubtitleFont)));
			f.delete();
		}
	}
	
	/**
	 * Sets the page header and footer and then opens the document, so they appear from the first
	 * page on; callers must pass a document that is not yet open. The header paragraph is added as
	 * the first content.
	 */
	public static void XTPDFCreateHeader(Context context, Document document, String reportName, String reportSummary, String clientname, String projectNr,
			Boolean showEmployeename, XTFilterMode filterMode, String filterText) throws DocumentException {
		String username = MyApplication.sharedPreferences.getString("username", "");
		String logoPath = MyApplication.sharedPreferences.getString("pdflogo", "");
		boolean logoshow = MyApplication.sharedPreferences.getBoolean("pdflogoshow", true);
		
		String additionalFilter = (filterMode == null ? "" : filterMode.getName(context));
		
		String emailReportHeaderline = MyApplication.sharedPreferences.getString("emailreportheaderline", context.getString(R.string.txtPrefsEmailReportHeaderlineDefault));
		boolean emailReportHeaderlineshow = MyApplication.sharedPreferences.getBoolean("emailreportheaderlineshow", true);
		
		boolean emailReportSignatureshow = MyApplication.sharedPreferences.getBoolean("emailreportsignatureshow", false);
		boolean emailReportAdditionalheaderShow = MyApplication.sharedPreferences.getBoolean("emailreportextendedheadershow", true);

		// headerBackground is first read from the colour preference and then set to white; the
		// page header uses the white value.
		headerBackground = new Color(MyApplication.sharedPreferences.getInt("color", 0x5AB9EF));
		headerBackground = new Color(255, 255, 255);  
		
		Calendar today = new GregorianCalendar();
		
		if (emailReportHeaderlineshow && (!emailReportHeaderline.equals(""))) { // Optional header line on every page
			Phrase pp = new Phrase();
			pp.setLeading(0);
			
			PdfPTable headerTable = new PdfPTable(2);
			headerTable.getDefaultCell().setBorder(0);
			
			PdfPCell c = new PdfPCell(new Phrase(emailReportHeaderline, new Font(defaultFont)));
			c.setHorizontalAlignment(Element.ALIGN_LEFT);
			c.setBorder(0);
			headerTable.addCell(c);
			
			c = new PdfPCell(new Phrase(context.getString(R.string.txtPrefsEmailReportFooterPrintdate) + " " + DateFormat.getDateInstance().format(today.getTime()), new Font(defaultFont)));
			c.setHorizontalAlignment(Element.ALIGN_RIGHT);
			c.setBorder(0);
			headerTable.addCell(c);
			
			headerTable.setWidthPercentage(100);
			pp.add(headerTable);		
			pp.add(new Paragraph(" "));
			
			HeaderFooter header = new HeaderFooter(pp, false); 
			header.setBackgroundColor(headerBackground);
			header.setBorder(0);
			// setBorder replaces the earlier setBorder(0), so only the bottom border remains.
			header.setBorder(Rectangle.BOTTOM);
			header.setBorderColor(borderColor);
			header.setBorderWidth(0.5f);
			header.setAlignment(Element.ALIGN_LEFT);

			document.setHeader(header);
		}

		// The second argument, true, makes iText append the page number after the "Page " text.
		HeaderFooter footer = new HeaderFooter(new Phrase(10, context.getString(R.string.txtPage) + " ", new Font(footerFont)), true);
		footer.setBorderWidth(0.5f);
		footer.setBorder(Rectangle.TOP);
		footer.setBorderColor(borderColor);
		footer.setBackgroundColor(footerBackground);
		footer.setAlignment(Element.ALIGN_RIGHT);
		document.setFooter(footer);

		document.open();
		// Document metadata can be set only after open(); the user name is used as both author and
		// creator.
		document.addTitle("Xpert-Timer " + reportName + " " + reportSummary);
		document.addSubject(reportSummary);
		document.addAuthor(username);
		document.addCreator(username);

		Paragraph header = new Paragraph();
		
		File f = new File(logoPath);
		// Logo errors are swallowed, so a broken image file only leaves the logo out.
		if (logoshow && f.exists()) { // If logo option chosen and an image was set by user:
			try {
				Image img = Image.getInstance(logoPath);
				img.scaleToFit(140, 70);
				img.setAlignment(Image.RIGHT | Image.TEXTWRAP);
				header.add(img);
			} catch (Exception e) {
				// Do nothing
			}
		}
		
		XTPDFAddEmptyLine(header, 1);
		if (!reportName.equals(""))
			header.add(new Paragraph(reportName, titleFont));
		if (!reportSummary.equals(""))
			header.add(new Paragraph(reportSummary, headingFont));
		XTPDFAddEmptyLine(header, 1);
		
		// The detail lines below appear only when the extended header preference is on, which is
		// the default.
		if (emailReportAdditionalheaderShow) {
			Boolean separatorAdded = Boolean.valueOf(false);

			if ((!username.equals("")) && (showEmployeename)) { // Print Nickname
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.colName), username);
				separatorAdded = Boolean.valueOf(true);
			}

			if ((!clientname.equals("")) && (!clientname.equals("11111111-1111-1111-1111-111111111111"))) {
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtClient), XTGetClientnameFull(clientname, true));
				separatorAdded = Boolean.valueOf(true);
			}

			if (!projectNr.equals("")) {
				// As in the HTML header, the client is included in the project name only when
				// clientname is empty.
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtProject), XTGetFullprojectname(projectNr, clientname.equals(""), true, false));
				separatorAdded = Boolean.valueOf(true);
			}

			if (!additionalFilter.equals("")) {
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtFilter), additionalFilter);
				separatorAdded = Boolean.valueOf(true);
			}

			if (!filterText.equals("")) {
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtLocation), filterText);
				separatorAdded = Boolean.valueOf(true);
			}

			if (emailReportSignatureshow) {
				// A line of underscores gives a blank field to sign on.
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtSignature), "_____________________________________");
				separatorAdded = Boolean.valueOf(true);
			}

			if (separatorAdded.booleanValue()) { // Empty line after the sub titles
				XTPDFAddEmptyLine(header, 1);
			}
		}
		document.add(header);
	}
	
	/**
	 * One paragraph: the bold label "Heading: " followed by the value in italics.
	 */
	public static void XTPDFHeaderAddSubTitle(Paragraph header, String subHeading, String subHeadingvalue) {
		Chunk chnk = new Chunk(subHeadingvalue, italicSubheadingFont);
		Paragraph parmp = new Paragraph(subHeading + ": ",labelFont);
		parmp.add(chnk);
		header.add(parmp);
	}
	
	/**
	 * Adds a header cell and stores its width in colsWidth at the index passed in, then returns
	 * the next index. Example: called with 0 it writes colsWidth[0] and returns 1, so repeated
	 * calls fill the widths in column order. colsWidth must be longer than the index passed in.
	 */
	public static int XTPDFTableAddColumn(PdfPTable table, float[] colsWidth, int columnHeaderIndex, String ColumnName, int orientation, float maxWidth) {
		PdfPCell cell;
		columnHeaderIndex++;
		cell = new PdfPCell(new Phrase(ColumnName, boldBlueSmallFont));
		cell.setHorizontalAlignment(orientation);
		cell.setBackgroundColor(columnFooterBackground);
		table.addCell(cell);
		colsWidth[columnHeaderIndex - 1] = maxWidth;
		return columnHeaderIndex;
	}

	public static void XTPDFTableAddColumnData(PdfPTable table, String input, int orientation) {
		XTPDFTableAddColumnData(table, input, columnDataFont, orientation, null);
	}

	public static void XTPDFTableAddColumnData(PdfPTable table, String ColumnName, Font font, int orientation) {
		XTPDFTableAddColumnData(table, ColumnName, font, orientation, null);
	}

	/**
	 * A null backgroundColor leaves the cell's default background.
	 */
	public static void XTPDFTableAddColumnData(PdfPTable table, String ColumnName, Font font, int orientation, Color backgroundColor) {
		PdfPCell cell;
		cell = new PdfPCell(new Phrase(ColumnName, font));
		cell.setHorizontalAlignment(orientation);
		if (backgroundColor != null) 
			cell.setBackgroundColor(backgroundColor); // Can be passed as null
		table.addCell(cell);
	}
	
	/**
	 * No alignment is set, so the cell keeps iText's default horizontal alignment.
	 */
	public static void XTPDFTableAddColumnData(PdfPTable table, String ColumnName, Font font, Color backgroundColor) {
		PdfPCell cell;
		cell = new PdfPCell(new Phrase(ColumnName, font));
		if (backgroundColor != null) 
			cell.setBackgroundColor(backgroundColor);
		table.addCell(cell);
	}

	public static void XTPDFTableAddColumnGroupFooter(PdfPTable table, String ColumnName) {
		XTPDFTableAddColumnGroupFooter(table, ColumnName, Element.ALIGN_LEFT);
	}
	
	/**
	 * Bold blue text on columnFooterBackground, the same style as the column headers from
	 * XTPDFTableAddColumn.
	 */
	public static void XTPDFTableAddColumnGroupFooter(PdfPTable table, String ColumnName, int alignment) {
		PdfPCell cell;
		cell = new PdfPCell(new Phrase(ColumnName, boldBlueSmallFont));
		cell.setBackgroundColor(columnFooterBackground);
		cell.setHorizontalAlignment(alignment);
		table.addCell(cell);
	}

	public static void XTPDFTableAddColumnGroupheader(PdfPTable table, String ColumnName) {
		XTPDFTableAddColumnGroupheader(table, ColumnName, Element.ALIGN_LEFT);
	}
	
	/**
	 * Bold blue text on groupHeaderBackground.
	 */
	public static void XTPDFTableAddColumnGroupheader(PdfPTable table, String ColumnName, int alignment) {
		PdfPCell cell;
		cell = new PdfPCell(new Phrase(ColumnName, boldBlueSmallFontAlt));
		cell.setBackgroundColor(groupHeaderBackground);
		cell.setHorizontalAlignment(alignment);
		table.addCell(cell);
	}
	
	/**
	 * Accepts either decimal separator by turning every ',' into '.' and parsing with English
	 * rules; "1,5" gives 1.5. parse reads only the leading number, so "1.234,5" becomes "1.234.5"
	 * and yields 1.234. Text with no leading number goes to the default-locale retry, and then
	 * falls back to 0.
	 */
	public static double XTParseFloat(String value) {
		value = value.replace(",", ".");
		double valueDouble;
		try {
			valueDouble = java.text.DecimalFormat.getNumberInstance(Locale.ENGLISH).parse(value).doubleValue();
		} catch (ParseException e) {
			try {
				value = value.replace(".", ","); // Retry with the default locale and a comma as decimal separator
				valueDouble = DecimalFormat.getNumberInstance().parse(value).doubleValue();
			} catch (ParseException e2) {
				valueDouble = 0;
			}
		}
		return valueDouble;
	}

	/**
	 * Completes the text through XTTimeAutoCompleteWithException, so "9" becomes "09:00", then
	 * parses it with timeFormat; the result lies on the epoch day. The retries swap ':' and '.' in
	 * case timeFormat uses the other separator. If all three attempts fail, a RuntimeException is
	 * thrown; exceptions from the completion step also pass through.
	 */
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
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Plays the sound resource only when usesounds is on and usesoundsglobal is not turned off.
	 * The player releases itself when playback completes.
	 */
	public static void XTPlaySound(Context ACont, int sound)  {
		if (MyApplication.sharedPreferences != null)
			if (MyApplication.sharedPreferences.getBoolean("usesounds",false))
				if (MyApplication.sharedPreferences.getBoolean("usesoundsglobal",true))
				{
					// soundvolume is stored as a string preference and parsed with the default
					// locale; an unparsable value keeps 5.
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

	/**
	 * Chooses the recipient: the client's stored email when emailreportsendclient is on and a
	 * client is known, otherwise the emailreportrecipient preference. An empty client_nr is first
	 * looked up from the project.
	 */
	public static void XTSendReportByEmail(Context context, String attachmentfilename, String subject, String client_nr, String project_nr, String mimetype)
	{
		if (project_nr != null) {
			if (client_nr.isEmpty()) {
				if (!project_nr.isEmpty())
					client_nr = SqlHelper.OpenSqlGetFieldValue("select client_nr from projects where project_nr = '" + project_nr + "'", "");
			}
		}
		String _rec = "";
		if ((MyApplication.sharedPreferences.getBoolean("emailreportsendclient", false)) && (!client_nr.isEmpty()))
			_rec = SqlHelper.OpenSqlGetFieldValue("select email from clients where client_nr = '" + client_nr + "'", "");
		if (_rec.isEmpty())
			_rec = MyApplication.sharedPreferences.getString("emailreportrecipient", "");
		XTSendFileByEmail(context, _rec, attachmentfilename, "", subject, mimetype.isEmpty() ? "text/html" : mimetype);

	}

	/**
	 * Reloads projectStateNames from active, writable, not cancelled projectstates rows, keyed by
	 * projectstate_id. If the table holds no such rows the map stays empty, so the enums' getName
	 * reads it again on their next call.
	 */
	public static void XTProjectstatesRead()
	{
		projectStateNames.clear();
		Cursor cursor = SqlHelper.database.rawQuery("SELECT * from " + "projectstates" + " " +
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

	/**
	 * Users who are not sync users see only the built-in states; the user-defined states (UserDef1
	 * and later in enum order) need XTIsSyncUser.
	 */
	public static void XTProjectstatesReadToList(Context AContext, List<String> Astrings)
	{
		Astrings.clear();
		for (XTFuncs.XTProjectState state : XTFuncs.XTProjectState.values())
			if ((XTFuncs.XTIsSyncUser()) || (state.compareTo(XTFuncs.XTProjectState.UserDef1) < 0))
				Astrings.add(state.getName(AContext));
	}

	/**
	 * Inserts a project with defaults (a 60-minute billing unit, price 0, account mode 2, price
	 * taken from the project) and returns its new project_nr, or "" if the insert fails. An empty
	 * parent makes the project its own parent, which is how top-level projects are recognised
	 * elsewhere; an empty client becomes the all-ones GUID.
	 */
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
		values.put("getpricefrom", XTGetPriceFromMode.Project.ordinal());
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
		if (SqlHelper.database.insert("projects", null, values) == -1)
			result = "";
		else
			result = new_project_nr;
		return result;
	}

	/**
	 * Cancels the project and its times by writing a storniert timestamp; only the projects and
	 * times tables are updated. Any non-empty number returns true.
	 */
	public static boolean XTProjectDelete(String Aproject_nr)
	{
		boolean result = false;
		if (!Aproject_nr.isEmpty()) {

			ContentValues values = new ContentValues();
			values.put("lastchange",XTUTCNowInMillis());
			values.put("storniert",Calendar.getInstance().getTimeInMillis());
			SqlHelper.database.update("projects", values, "project_nr" + " = ? and " + "storniert" + " is null" , new String[] {Aproject_nr});

			values.put("lastchange",XTUTCNowInMillis());
			values.put("storniert",Calendar.getInstance().getTimeInMillis());
			SqlHelper.database.update("times", values, "project_nr" + " = ? and " + "storniert" + " is null" , new String[] {Aproject_nr});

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
		MyApplication.first_run = true;
	}

	public static int XTProjectGetTodosPending(String Aproject_nr)
	{
		int result = 0;
		SqlHelper mysqlh;

		if (!Aproject_nr.isEmpty()) {
			mysqlh = new SqlHelper();
			result = SqlHelper.OpenSqlGetFieldValue("select count(*) from todo where storniert is null and donedate is null and project_nr = \"" + Aproject_nr + "\"", 0);
		}
		return result;
	}

	public static int XTProjectGetTodosDone(String Aproject_nr)
	{
		int result = 0;
		SqlHelper mysqlh;

		if (!Aproject_nr.isEmpty()) {
			mysqlh = new SqlHelper();
			result = SqlHelper.OpenSqlGetFieldValue("select count(*) from todo where storniert is null and donedate is not null and project_nr = \"" + Aproject_nr + "\"", 0);
		}
		return result;
	}

	public static int XTProjectGetTodoCount(String Aproject_nr)
	{
		int result = 0;
		SqlHelper mysqlh;

		if (!Aproject_nr.isEmpty()) {
			mysqlh = new SqlHelper();
			result = SqlHelper.OpenSqlGetFieldValue("select count(*) from todo where storniert is null and donedate is null and project_nr = \"" + Aproject_nr + "\"", 0);
		}
		return result;
	}

	/**
	 * Maps a local table name to a singular resource name. "contacts" and "clients" map crosswise,
	 * to "client" and "contact", and "times" becomes "timestamp". Any other name ending in 's'
	 * loses that letter, so "textphrases" becomes "textphrase". An empty name throws
	 * StringIndexOutOfBoundsException.
	 */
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
			SqlHelper.database.execSQL(_s, new Object[]{Atodo_nr, Atodo_nr});
			SqlHelper.database.execSQL("update todo set minutesneeded = 0 where minutesneeded is null and todo_nr = ?", new Object[]{Atodo_nr});
		}
	}

	/**
	 * Same recomputation for a project: the sum of its finished, not cancelled times, with NULL
	 * replaced by 0.
	 */
	public static void XTRecalcProjectTotal(String Aproject_nr)
	{
		if (Aproject_nr != null) {
			String _s = "update projects set minutesneeded = (select sum(minutesneeded) as minutes from times where storniert is null and tilltime is not null and project_nr = ?) where project_nr = ?";
			SqlHelper.database.execSQL(_s, new Object[]{Aproject_nr, Aproject_nr});
			SqlHelper.database.execSQL("update projects set minutesneeded = 0 where minutesneeded is null and project_nr = ?", new Object[]{Aproject_nr});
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

	/**
	 * The all-ones GUID shows as "None", an empty number as "< All >", and anything else as the
	 * full client name with its id.
	 */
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

	/**
	 * Both the all-ones GUID and "" mean no project filter, shown as "< All >".
	 */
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

	/**
	 * Returns SQL conditions that each start with " and ", for appending to a WHERE clause on
	 * times. For any mode except 0, itemdate must lie in the half-open range of XTGetDaterange;
	 * the project and client filters follow. Example: mode 1 limits itemdate to at least midnight
	 * today and before midnight tomorrow.
	 */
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

	/**
	 * Doubles every single quote so the value can be placed inside a '...' SQL literal: it's
	 * becomes it''s.
	 */
	public static String XTSQLNormalize(String AString)
	{
		String result;
		result = AString.replaceAll("'","''");
		return result;
	}
	public static String rightClientAdd = "{2039E38E-E42A-4C9D-AF97-F3343ED2DC1E}";

	// dialog
	public static boolean XTShowFormProjectEdit(Context ACont, String Aproject_nr)
	{
		// Returns false without opening the editor when rightProjectEdit is missing; true only
		// means the activity was requested.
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

	/**
	 * Opens the project editor with the client, parent and name filled in, for a result with
	 * request code 6. ACont must be an Activity, or the cast throws ClassCastException.
	 */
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

	/**
	 * An empty number opens nothing, and the method still returns true.
	 */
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

	/**
	 * Gated by rightClientAdd; the view's context must be an Activity, because the editor is
	 * started for a result with request code 6.
	 */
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

	/**
	 * Opens nothing for "" or the all-ones GUID, which both mean no client.
	 */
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

	/**
	 * Started for a result with request code 3, so ACont must be an Activity.
	 */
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

	/**
	 * Gated by rightTimesDelete; the comment mode is passed as its ordinal. An empty times number
	 * returns false.
	 */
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

	/**
	 * A null date leaves its extra out, so the report gets no fromdate or tilldate; the range mode
	 * is passed by its name.
	 */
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

	/**
	 * Unlike the report variant, both dates are required here; a null date throws
	 * NullPointerException.
	 */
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

	/**
	 * Year and month are passed exactly as given.
	 */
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
    public static String rightTimesChange = "{933A6362-1F8B-4F30-8FAF-FCB33E0871EA}";

    /**
     * Mapped to drawables by the icon overload of XTShowToast; IC_INFO keeps the default info
     * icon.
     */
    public static enum XTToastIcon {
        IC_INFO, IC_WARNING, IC_ERROR, IC_OK, IC_DELETE, IC_SAVE,IC_LIGHTBULB,
        IC_USER, IC_GPS, IC_BARCODE, IC_TIMESTAMP, IC_ADD;
    }


    public static boolean XTShowFormReportTimestamps(View view, String strProjectNr, String strClientNr, String todoNr, Calendar fromDate, Calendar tillDate, XTDateRangeMode daterangemode, String location) {
        Intent intent = new Intent(view.getContext(), FormReportTimestamps.class);
        intent.putExtra("todo_nr", todoNr);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        if (fromDate != null) {
            intent.putExtra("fromdate", fromDate.getTimeInMillis());
        }
        if (tillDate != null) {
            intent.putExtra("tilldate", tillDate.getTimeInMillis());
        }
        intent.putExtra("daterangemode", daterangemode.toString());
        intent.putExtra("location", location);
        view.getContext().startActivity(intent);
        return true;
    }

    /**
     * Year and week number are passed exactly as given.
     */
    public static boolean XTShowFormReportWeek(android.content.Context context, String strProjectNr, String strClientNr, int year, int week) {
        Intent intent = new Intent(context, FormReportWeek.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("year", year);
        intent.putExtra("week", week);
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormReportWeek(View view, String strProjectNr, String strClientNr, int year, int week) {
        Intent intent = new Intent(view.getContext(), FormReportWeek.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("year", year);
        intent.putExtra("week", week);
        view.getContext().startActivity(intent);
        return true;
    }

    public static boolean XTShowFormReportWorkDays(Context context, String strProjectNr, String strClientNr, Calendar fromDate, Calendar tillDate, XTDateRangeMode daterangemode) {
        Intent intent = new Intent(context, FormReportWorkDays.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("fromdate", fromDate.getTimeInMillis());
        intent.putExtra("tilldate", tillDate.getTimeInMillis());
        intent.putExtra("daterangemode", daterangemode.toString());
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormReportYear(Context context, String strProjectNr, String strClientNr, int year) {
        Intent intent = new Intent(context, FormReportYear.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("year", year);
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormReportYear(View view, String strProjectNr, String strClientNr, int year) {
        Intent intent = new Intent(view.getContext(), FormReportYear.class);
        intent.putExtra("project_nr", strProjectNr);
        intent.putExtra("client_nr", strClientNr);
        intent.putExtra("year", year);
        view.getContext().startActivity(intent);
        return true;
    }

    /**
     * syncMode is passed under the key "filter".
     */
    public static boolean XTShowFormSynchronize(android.content.Context context, int syncMode) {
        Intent intent = new Intent(context, FormSynchronize.class);
        intent.putExtra("filter", syncMode);
        context.startActivity(intent);
        return true;
    }


    /**
     * Returns false without opening the form when rightTimestampAdd is missing.
     */
    public static boolean XTShowFormTimestampAdd(android.content.Context context, String project_nr, String todo_nr) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd)) {
            return false;
        }
        Intent intent = new Intent(context, FormTimestampEdit.class);
        intent.putExtra("project_nr", project_nr);
        intent.putExtra("todo_nr", todo_nr);
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormTimestampAdd(View view, String project_nr, String todo_nr) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd)) {
            return false;
        }
        Intent intent = new Intent(view.getContext(), FormTimestampEdit.class);
        intent.putExtra("project_nr", project_nr);
        intent.putExtra("todo_nr", todo_nr);
        view.getContext().startActivity(intent);
        return true;
    }

    /**
     * Started for a result with request code 6, so the view's context must be an Activity.
     */
    public static boolean XTShowFormTodoAdd(View view, String project_nr, String subject) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTodoAdd)) {
            return false;
        }
        Intent intent = new Intent(view.getContext(), FormTodoEdit.class);
        intent.putExtra("project_nr", project_nr);
        intent.putExtra("subject", subject);
        ((Activity) view.getContext()).startActivityForResult(intent, 6);
        return true;
    }

    public static boolean XTShowFormTodoEdit(android.content.Context context, String todo_nr) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTodoEdit)) {
            return false;
        }
        Intent intent = new Intent(context, FormTodoEdit.class);
        intent.putExtra("todo_nr", todo_nr);
        context.startActivity(intent);
        return true;
    }

    public static boolean XTShowFormTodoEdit(View view, String todo_nr) {
        if (!XTFuncs.XTCheckUserright(XTFuncs.rightTodoEdit)) {
            return false;
        }
        Intent intent = new Intent(view.getContext(), FormTodoEdit.class);
        intent.putExtra("todo_nr", todo_nr);
        view.getContext().startActivity(intent);
        return true;
    }

    /**
     * Started for a result with request code 3, so the context must be an Activity.
     */
    public static boolean XTShowFormTodoList(android.content.Context context, String client_nr, String project_nr) {
        Intent intent = new Intent(context, FormTodoList.class);
        intent.putExtra("client_nr", client_nr);
        intent.putExtra("project_nr", project_nr);
        ((Activity) context).startActivityForResult(intent, 3);
        return true;
    }

    public static boolean XTShowFormTodoList(View view, String client_nr, String project_nr) {
        Intent intent = new Intent(view.getContext(), FormTodoList.class);
        intent.putExtra("client_nr", client_nr);
        intent.putExtra("project_nr", project_nr);
        ((Activity) view.getContext()).startActivityForResult(intent, 3);
        return true;
    }

    public static boolean XTShowFormTodoView(View view, String todo_nr) {
        if (!todo_nr.equals("")) {
            Intent intent = new Intent(view.getContext(), FormTodoView.class);
            intent.putExtra("todo_nr", todo_nr);
            view.getContext().startActivity(intent);
        }
        return true;
    }


    /**
     * A dialog that cannot be cancelled by back or outside taps, closed only by its Close button.
     * The context must be able to host a dialog, such as an Activity.
     */
    public static void XTShowMessage(android.content.Context context, String message, String title) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting cancelable
        alertDialog.setCancelable(false);

        // Setting Close Button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.txtClose),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * The duration is always long, and BOTTOM keeps the system's default position. Unlike the
     * overload with a duration, this one does not move itself to the main thread.
     */
    public static void XTShowToast(android.content.Context context, String message, XTToastPosition position) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        switch (position) {
            case BOTTOM:
                break;
            case CENTER:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            case VERYBOTTOM:
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
            case TOP:
            case VERYTOP:
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
        }
        toast.show();
    }

    public static void XTShowToast(android.content.Context context, String message, XTToastPosition position, int durationMode) {
        // Exports on a worker thread report here too: Android shows a toast only from a looper thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The lambda reruns this same call on the main thread, where the looper check then
            // passes.
            new Handler(Looper.getMainLooper()).post(() -> XTShowToast(context, message, position, durationMode));
            return;
        }
        Toast toast = Toast.makeText(context, message, durationMode);
        switch (position) {
            case BOTTOM:
                break;
            case CENTER:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            case VERYBOTTOM:
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
            case TOP:
            case VERYTOP:
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
        }
        toast.show();
    }

    /**
     * Builds the toast through makeImageToast, so the icon appears only when the toast has its
     * standard layout; this overload runs on the calling thread.
     */
    public static void XTShowToast(android.content.Context context, String message, XTToastPosition toastPosition, int durationMode, XTToastIcon toastIcon) {
        int iconId = R.drawable.ic_toast_info;
        switch (toastIcon) {
            case IC_ADD:
                iconId = R.drawable.ic_add;
                break;
            case IC_BARCODE:
                iconId = R.drawable.ic_barcode_qrcode_laser;
                break;
            case IC_DELETE:
                iconId = R.drawable.ic_toast_delete;
                break;
            case IC_ERROR:
                iconId = R.drawable.ic_toast_error;
                break;
            case IC_GPS:
                iconId = R.drawable.stat_sys_gps_on;
                break;
            case IC_LIGHTBULB:
                iconId = R.drawable.ic_toast_lightbulb;
                break;
            case IC_OK:
                iconId = R.drawable.ic_toast_ok;
                break;
            case IC_SAVE:
                iconId = R.drawable.ic_toast_save;
                break;
            case IC_TIMESTAMP:
                iconId = R.drawable.ic_toast_timestamp;
                break;
            case IC_USER:
                iconId = R.drawable.ic_toast_user;
                break;
            case IC_WARNING:
                iconId = R.drawable.ic_toast_warning;
                break;
        }
        Toast toast = makeImageToast(context, message,durationMode, iconId);
        switch (toastPosition) {
            case BOTTOM:
                break;
            case CENTER:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            case VERYBOTTOM:
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
            case TOP:
            case VERYTOP:
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
                break;
        }
        toast.show();
    }

    /**
     * Long toast at the default position, sent through the overload that moves to the main thread.
     */
    public static void XTShowToast(android.content.Context context, String message) {
        XTShowToast(context, message, XTToastPosition.BOTTOM, Toast.LENGTH_LONG);
    }


    /**
     * Speaks only when usespeech is on and usesoundsglobal is not off. Before speaking it sets the
     * music stream to the speechvolume preference (default 10), which changes that device stream
     * for every app using it. Brackets are rewritten, so "[12] Roof" is spoken as "Nummer 12
     * Roof".
     */
    public static void XTSpeak(TextToSpeech textToSpeech, String s) {
        if (MyApplication.sharedPreferences != null) {
            boolean allow = MyApplication.sharedPreferences.getBoolean("usespeech", false);
            if (allow) {
                allow = MyApplication.sharedPreferences.getBoolean("usesoundsglobal", true);
            }
            if (allow) {
                try {
                    NumberFormat numberFormat = DecimalFormat.getNumberInstance();
                    int volume = numberFormat.parse(MyApplication.sharedPreferences.getString("speechvolume", "10")).intValue();
                    MyApplication.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } catch (ParseException e) {
                    e.getLocalizedMessage();
                }
                String text = s.replace('[','#').replace(']', ' ').replaceAll("#", "Nummer ");
                // QUEUE_FLUSH drops anything still queued, so the newest text is spoken at once.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * With user rights in use, clients may be sent with rightClientsEdit or rightSyncAll;
     * otherwise sending is allowed.
     */
    public static boolean XTSyncCanSendClients() {
        boolean isUserOk = true;
        if (MyApplication.systemSettings.useUserRights) {
            isUserOk = XTFuncs.XTCheckUserright(XTFuncs.rightClientsEdit) || XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll);
        }
        return isUserOk;
    }

    /**
     * With user rights in use, any of the listed project, admin or sync rights allows sending
     * projects.
     */
    public static boolean XTSyncCanSendProjects() {
        boolean isUserOk = true;
        if (MyApplication.systemSettings.useUserRights) {
            isUserOk = (XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit) || XTFuncs.XTCheckUserright(XTFuncs.rightAdmin) || XTFuncs.XTCheckUserright(XTFuncs.rightProjectView)
                    || XTFuncs.XTCheckUserright(XTFuncs.rightProjectAdd) || XTFuncs.XTCheckUserright(XTFuncs.rightProjectDelete) || XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll));
        }
        return isUserOk;
    }

    public static boolean XTSyncCanSendTimes() {
        boolean isUserOk = true;
        if (MyApplication.systemSettings.useUserRights) {
            isUserOk = (XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll) || XTFuncs.XTCheckUserright(XTFuncs.rightAdmin) || XTFuncs.XTCheckUserright(XTFuncs.rightTodoView)
                    || XTFuncs.XTCheckUserright(XTFuncs.rightTimesDelete) || XTFuncs.XTCheckUserright(XTFuncs.rightTimesMove)
                    || XTFuncs.XTCheckUserright(XTFuncs.rightTimesEdit) || XTFuncs.XTCheckUserright(XTFuncs.rightTimesChange)
                    || XTFuncs.XTCheckUserright(XTFuncs.rightTimesSetTime));
        }
        return isUserOk;
    }

    public static boolean XTSyncCanSendTodos() {
        boolean isUserOk = true;
        if (MyApplication.systemSettings.useUserRights) {
            isUserOk = XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll) ||
                    XTFuncs.XTCheckUserright(XTFuncs.rightAdmin) ||
                    XTFuncs.XTCheckUserright(XTFuncs.rightTodoEdit) ||
                    XTFuncs.XTCheckUserright(XTFuncs.rightTodoView);
        }
        return isUserOk;
    }

    public static void XTTaskMoveToProject(String todoNr, String projectNr) {
        if (projectNr != null && todoNr != null) {
            String updSql = "update todo set project_nr = ?, lastchange = ? where todo_nr = ?";
            SqlHelper.database.execSQL(updSql, new Object[]{projectNr, XTUTCNowInMillis(), todoNr});
            updSql = "update times set project_nr = ?, lastchange = ? where todo_nr = ? and project_nr <> ?";
            SqlHelper.database.execSQL(updSql, new Object[]{projectNr, XTUTCNowInMillis(), todoNr, projectNr});
            XTFuncs.XTRecalcProjectTotal(projectNr);

        }
    }


    /**
     * Reloads taskStateNames from active, writable, not cancelled taskstates rows, keyed by
     * taskstate_id. If the table has no such rows the map stays empty, and XTTaskState.getName
     * reads it again on its next call.
     */
    public static void XTTaskstatesRead() {
        taskStateNames.clear();
        String sql = "SELECT * from taskstates  where storniert is null and active = 1 and readonly = 0  order by taskstate_id ";
        Cursor dataset = SqlHelper.database.rawQuery(sql, new String[0]);
        if (dataset != null) {
            dataset.moveToFirst();
            if (dataset.getCount() > 0) {
                while (!dataset.isAfterLast()) {
                    String taskStateName = dataset.getString(dataset.getColumnIndexOrThrow("taskstatename"));
                    int taskStateId = dataset.getInt(dataset.getColumnIndexOrThrow("taskstate_id"));
                    taskStateNames.put(taskStateId,taskStateName);
                    dataset.moveToNext();
                }
            }
            dataset.close();
        }
    }

    /**
     * Users who are not sync users see only the built-in task states; UserDef1 and later need
     * XTIsSyncUser.
     */
    public static void XTTaskstatesReadToList(Context context, List<String> list) {
        list.clear();
        for (XTTaskState taskStateId : XTTaskState.values()) {
            if (XTIsSyncUser() || (taskStateId.compareTo(XTTaskState.UserDef1) < 0)) {
                String taskStateName = taskStateId.getName(context);
                list.add(taskStateName);
            }
        }
    }

    /**
     * Same as XTTimeAutoCompleteWithException, but on any failure it returns the input unchanged.
     */
    public static String XTTimeAutoComplete(String timeValue) {
        String newTime;
        try {
            newTime = XTTimeAutoCompleteWithException(timeValue);
        } catch (Exception e) {
            newTime = timeValue;
        }
        return newTime;
    }

    /**
     * Reads hours and minutes, treating '.' as ':', and formats them with timeFormat: "9" gives
     * "09:00", "9.5" gives "09:05", and "14:30" stays as it is. A missing or unparsable part
     * counts as 0. The calendar is not lenient, so an hour of 24 or more or a minute of 60 or more
     * throws IllegalArgumentException at getTime.
     */
    public static String XTTimeAutoCompleteWithException(String timeValue) {
        XTTimeSeparator();
        String sTime1;
        sTime1 = timeValue.replace(".",":");
        StringTokenizer st = new StringTokenizer(sTime1, ":");
        String valueHours;
        String valueMinutes;
        int hours = 0;
        int minutes = 0;
        if (st.hasMoreTokens()) {
            valueHours =    st.nextToken().toString();
            try {
                hours =         XTFuncs.integerFormat.parse(valueHours).intValue();
            } catch (ParseException e) {
                hours = 0;
            }
        }
        if (st.hasMoreTokens()) {
            valueMinutes =  st.nextToken().toString();
            try {
                minutes =       XTFuncs.integerFormat.parse(valueMinutes).intValue();
            } catch (ParseException e) {
                minutes = 0;
            }
        }

        Calendar timeMarker = new GregorianCalendar();
        timeMarker.clear();
        timeMarker.setLenient(false);
        timeMarker.set(Calendar.HOUR_OF_DAY, hours);
        timeMarker.set(Calendar.MINUTE, minutes);

        sTime1 = XTFuncs.timeFormat.format(timeMarker.getTime());

        // Any '.' produced by the format becomes ':' in the result.
        return sTime1.replace(".",":");
    }

    public static String XTTimeSeparator(){
        String sPattern = "";
        String tmpSign = "";

        sPattern = ((SimpleDateFormat)XTFuncs.timeFormat).toLocalizedPattern();
        for (int i = 0; i < sPattern.length();i++ ){
            tmpSign = sPattern.substring(i, i+1);
            if (tmpSign.equals(":") || tmpSign.equals(".")) {
                break;
            }
        }

        // The separator found in the pattern is not used; ":" is always returned
        return ":";
    }

    /**
     * Cancels the time by writing a storniert timestamp and subtracts its minutes from the
     * project's stored total. The row is read after the update, which works because cancelling
     * keeps the row. Example: a project total of 300 and a time of 45 leave 255.
     */
    public static boolean XTTimestampDelete(String timesNr) {
        if (!timesNr.equals("")) {
            ContentValues cv = new ContentValues();
            SqlBuilder.putCurrentTime(cv, "lastchange");
            cv.put("lastchangeby_nr", XTFuncs.emptyGuid);
            cv.put("storniert", Calendar.getInstance().getTimeInMillis());
            SqlHelper.database.update("times", cv, "times_nr = ?", new String[]{timesNr});
            String projectNr = queryStringArg("select project_nr from times where times_nr = ?", timesNr, "");
            long minutesneeded = queryLongArg("select minutesneeded from times where times_nr = ?", timesNr, 0);
            long minutesneededProject = queryLongArg("select minutesneeded from projects where project_nr = ?", projectNr, 0);
            minutesneededProject -= minutesneeded;
            SqlHelper.database.execSQL("update projects set minutesneeded = ? where project_nr = ?", new String[] {String.valueOf(minutesneededProject), projectNr});
            return true;
        }
        return false;
    }

    public static boolean XTTimestampMove(String timesNr, String projectNr, String todoNr) {

        String oldProjectNr = queryStringArg("select project_nr from times where times_nr = ?", timesNr, "");
        String oldTodoNr = queryStringArg("select todo_nr from times where times_nr = ?", timesNr, "");
        if (todoNr.equals("")) {
            todoNr = oldTodoNr;
        }

        // When the project stays the same, neither project total changes.
        if (!oldProjectNr.equals(projectNr)) {
            long minutesneeded = queryLongArg("select minutesneeded from times where times_nr = ?", timesNr, 0);
            long oldminutesneededProject = queryLongArg("select minutesneeded from projects where project_nr = ?", oldProjectNr, 0);
            oldminutesneededProject -= minutesneeded;
            SqlHelper.database.execSQL("update projects set minutesneeded = ?, lastchange = ? where project_nr = ?", new String[]{String.valueOf(oldminutesneededProject), String.valueOf(XTFuncs.XTUTCNowInMillis()), oldProjectNr});
            oldminutesneededProject = queryLongArg("select minutesneeded from projects where project_nr = ?", projectNr, 0);
            oldminutesneededProject += minutesneeded;
            SqlHelper.database.execSQL("update projects set minutesneeded = ?, lastchange = ? where project_nr = ?", new String[]{String.valueOf(oldminutesneededProject), String.valueOf(XTFuncs.XTUTCNowInMillis()), projectNr});
        }

        if (!oldTodoNr.equals(todoNr) && !todoNr.equals("")) {
            long minutesneeded = queryLongArg("select minutesneeded from times where times_nr = ?", timesNr, 0);
            long oldminutesneededProject = queryLongArg("select minutesneeded from todo where todo_nr = ?", oldTodoNr, 0);
            oldminutesneededProject -= minutesneeded;
            SqlHelper.database.execSQL("update todo set minutesneeded = ?, lastchange = ? where todo_nr = ?", new String[]{String.valueOf(oldminutesneededProject), String.valueOf(XTFuncs.XTUTCNowInMillis()), oldTodoNr});
            oldminutesneededProject = queryLongArg("select minutesneeded from todo where todo_nr = ?", todoNr, 0);
            oldminutesneededProject += minutesneeded;
            SqlHelper.database.execSQL("update todo set minutesneeded = ?, lastchange = ? where todo_nr = ?", new String[]{String.valueOf(oldminutesneededProject), String.valueOf(XTFuncs.XTUTCNowInMillis()), todoNr});
        }

        SqlHelper.database.execSQL("update times set project_nr = ?, todo_nr = ?, lastchange = ? where times_nr = ?", new String[]{projectNr, todoNr, String.valueOf(XTFuncs.XTUTCNowInMillis()), timesNr});
        return true;
    }

    /**
     * Sets a new start time. When the time is finished (tilltime above 0), it also recomputes
     * minutesneeded and adds the difference to the project total. Example: 10:00 to 12:00 with no
     * pause was 120 minutes; a start of 10:30 gives 90, so the project total drops by 30. In that
     * case XTCalcMinutesNeeded zeroes the seconds of setFromTime before it is stored.
     */
    public static boolean XTTimestampSetFromTime(String timestampNr, Calendar setFromTime) {
        long oldMinutesNeeded = queryLongArg("select minutesneeded from times where times_nr = ?", timestampNr, 0);
        Calendar tilltime = new GregorianCalendar();
        tilltime.setTimeInMillis(queryLongArg("select tilltime from times where times_nr = ?", timestampNr, 0L));
        long minutespause = queryLongArg("select minutespause from times where times_nr = ?", timestampNr, 0);
        if (tilltime.getTimeInMillis() > 0) {
            long minutesneeded = XTCalcMinutesNeeded(setFromTime, tilltime, minutespause);
            String updSql = "update times set fromtime = ?, minutesneeded = ?,lastchange = ?, lastchangeby_nr = ?  where times_nr = ?";
            SqlHelper.database.execSQL(updSql, new Object[]{setFromTime.getTimeInMillis(), minutesneeded, XTFuncs.XTUTCNowInMillis(), XTFuncs.emptyGuid, timestampNr});
            String projectNr = queryStringArg("select project_nr from times where times_nr = ?", timestampNr, "");
            long projektneeded = queryLongArg("select minutesneeded from projects where project_nr = ?", projectNr, 0);
            projektneeded += (minutesneeded - oldMinutesNeeded);
            SqlHelper.database.execSQL("update projects set minutesneeded = ? where project_nr = ?", new String[]{String.valueOf(projektneeded), projectNr});

        } else {
            String updSql = "update times set fromtime = ?, lastchange = ?, lastchangeby_nr = ? where times_nr = ?";
            SqlHelper.database.execSQL(updSql, new Object[]{setFromTime.getTimeInMillis(), XTFuncs.XTUTCNowInMillis(), XTFuncs.emptyGuid, timestampNr});
        }
        return true;
    }

    /**
     * Single-value lookup with one bound argument. A null argument, a missing row or a NULL value
     * gives defaultValue, and the cursor is closed on every path.
     */
    private static String queryStringArg(String sql, String arg, String defaultValue) {
        if (arg == null) {
            return defaultValue;
        }
        Cursor cursor = SqlHelper.database.rawQuery(sql, new String[]{arg});
        if (cursor == null) {
            return defaultValue;
        }
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return defaultValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * Numeric counterpart of queryStringArg, with the same null, missing-row and closing rules.
     */
    private static long queryLongArg(String sql, String arg, long defaultValue) {
        if (arg == null) {
            return defaultValue;
        }
        Cursor cursor = SqlHelper.database.rawQuery(sql, new String[]{arg});
        if (cursor == null) {
            return defaultValue;
        }
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return defaultValue;
        } finally {
            cursor.close();
        }
    }
	
	/**
	 * All has no label: getName returns "" for it, which both header builders treat as "no
	 * filter".
	 */
	public static enum XTFilterMode 
	{
		All,
		AccountableProjectsOnly,
		NotAccountableProjectsOnly,
		AccountableTimesOnly,
		NotAccountableTimesOnly,		
		AccountedTimesOnly,
		ManualEntriesOnly;
		
		public String getName(Context context)
		{
			switch (this) 
			{
				case AccountableProjectsOnly: return context.getString(R.string.txtFilterModeAccountableProjectsOnly);
				case NotAccountableProjectsOnly: return context.getString(R.string.txtFilterModeNotAccountableProjectsOnly);
				case AccountableTimesOnly: return context.getString(R.string.txtFilterModeAccountableTimesOnly);
				case NotAccountableTimesOnly: return context.getString(R.string.txtFilterModeNotAccountableTimesOnly);
				case AccountedTimesOnly: return context.getString(R.string.txtFilterModeAccountedTimesOnly);
				case ManualEntriesOnly: return context.getString(R.string.txtFilterModeManualEntriesOnly);
			}
			
			return "";
		}
	}
	
	/**
	 * Stored by ordinal in projects.getpricefrom (see XTProjectAdd), so Project is 0, the value
	 * XTMinutesToMoney filters on; changing the order of the constants would change what stored
	 * values mean.
	 */
	public static enum XTGetPriceFromMode
	{
		Project,
		MainProject,
		User,
		BookingArchive,
		Pricetable,
		PricetablePricePerDay;
		 
		public String getName(Context context)
		{
			switch (this) 
			{
				case Project: return context.getString(R.string.txtProject);
				case MainProject: return context.getString(R.string.txtMainproject);
				case User: return context.getString(R.string.txtUser);
				case BookingArchive: return context.getString(R.string.txtBookingarchive);
				case Pricetable: return context.getString(R.string.txtPricelist);
				case PricetablePricePerDay: return context.getString(R.string.txtPricelistPricePerDay);
			}
			
			return "";
		}
		
		/**
		 * Returns the same strings as getName.
		 */
		public String getNameShort(Context context)
		{
			switch (this) 
			{
				case Project: return context.getString(R.string.txtProject);
				case MainProject: return context.getString(R.string.txtMainproject);
				case User: return context.getString(R.string.txtUser);
				case BookingArchive: return context.getString(R.string.txtBookingarchive);
				case Pricetable: return context.getString(R.string.txtPricelist);
				case PricetablePricePerDay: return context.getString(R.string.txtPricelistPricePerDay);
			}
			
			return "";			
		}
	}
	
	/**
	 * Keeps only the hour and minute of newEndTime and places them on the start's date; if that is
	 * not after the start, it moves to the next day. The calendar passed in is overwritten with
	 * the resulting end. Example: a start of 22:00 and a new end of 01:30 give 01:30 on the next
	 * day, 210 minutes before the pause. The project total changes by the difference from the old
	 * minutes.
	 */
	public static boolean XTTimestampSetTillTime(String timesNr, Calendar newEndTime)
	{
		if (newEndTime.getTimeInMillis() > 0)
		{
			long oldMinutes = SqlBuilder.queryLong("select minutesneeded from times where times_nr = '", timesNr, "'", 0);
			
			
			Calendar settStartTime = new GregorianCalendar();
			settStartTime.setTimeInMillis(queryTimesFieldLong("FromTime", timesNr, 0L));
			long pause = SqlBuilder.queryLongFromBuilder(new StringBuilder().append("select minutespause from times where times_nr = '"), timesNr, "'", 0);
			Calendar settEndTime = new GregorianCalendar();

			// The end begins at midnight of the start's date; the new hour and minute are added to
			// it.
			settEndTime = XTDateClearTime(settStartTime);
			settEndTime.add(Calendar.HOUR_OF_DAY, newEndTime.get(Calendar.HOUR_OF_DAY));
			settEndTime.add(Calendar.MINUTE, newEndTime.get(Calendar.MINUTE));
			newEndTime.setTimeInMillis(settEndTime.getTimeInMillis());

			if (!(settStartTime.before(newEndTime)))
			{
				newEndTime.add(Calendar.DAY_OF_YEAR, 1);
			}

			long minutes = XTCalcMinutesNeeded(settStartTime, newEndTime, pause);

			SqlHelper.database.execSQL("update times set tilltime = ?, minutesneeded = ?, lastchange = ?, lastchangeby_nr = ? where times_nr = ?",
					new Object[] { newEndTime.getTimeInMillis(), minutes, XTUTCNowInMillis(), XTFuncs.emptyGuid, timesNr });

			String project_nr = SqlBuilder.queryString("select project_nr from times where times_nr = '", timesNr, "'", "");
			long minutesNeed = SqlBuilder.queryLong("select minutesneeded from projects where project_nr = '", project_nr, "'", 0);
			// The project total changes by the new minutes minus the old ones.
			SqlHelper.database.execSQL("update projects set minutesneeded = ? where project_nr = ?", new String[] { String.valueOf(minutesNeed + (minutes - oldMinutes)), project_nr });
		}

		return true;
	}
	
	/**
	 * Splits a time that runs past midnight. The row is cut at the first midnight after from, and
	 * the rest becomes a new row starting at that midnight, which is split again by a recursive
	 * call until no part crosses midnight. An end exactly at 00:00 is not split. Example: 22:00 to
	 * 02:00 next day becomes 22:00–00:00 (120 minutes minus the pause) and a new 00:00–02:00 row
	 * of 120 minutes with no pause.
	 */
	public static boolean XTTimestampSplitAtMidnight(String timesNr, Calendar from, Calendar till) 
	{
		if(XTDateClearTime(from).compareTo(XTDateClearTime(till)) < 0
				&& (XTDateClearDate(till).get(Calendar.MINUTE) != 0 || XTDateClearDate(till).get(Calendar.HOUR_OF_DAY) != 0))
		{			
			try
			{
				Calendar newEndTime = new GregorianCalendar();
				Calendar newStartTime = new GregorianCalendar();
				newStartTime = XTDateClearTime(from);
				newStartTime.add(Calendar.DAY_OF_YEAR, 1);
				newEndTime.setTime(till.getTime());
							
				Calendar nextTill = XTDateClearTime(from);
				nextTill.add(Calendar.DAY_OF_YEAR, 1);
				nextTill.set(Calendar.HOUR_OF_DAY, 0);
				nextTill.set(Calendar.MINUTE, 0);
				
				// The pause stays on the first part; the new row gets a pause of 0.
				long pause = queryTimesFieldLong("minutespause", timesNr, 0L);
	
				SqlHelper.database.execSQL("update times set tilltime = ?, minutesneeded = ?, lastchange = ? where times_nr = ?",
						new Object[] { nextTill.getTimeInMillis(), XTCalcMinutesNeeded(from, nextTill, pause), XTUTCNowInMillis(), timesNr });
	
				String projectNr = queryTimesFieldString("project_nr", timesNr, "");
				String todoNr = queryTimesFieldString("todo_nr", timesNr, "");
				String comment = queryTimesFieldString("comment", timesNr, "");
				long state = queryTimesFieldLong("state", timesNr, 0L);
				String pricegroup_nr = queryTimesFieldString("pricegroup_nr", timesNr, "");
				String activity_nr = queryTimesFieldString("activity_nr", timesNr, "");
				String newTimesNr = XTFuncs.GUIDString();
	
				ContentValues ctvTime = new ContentValues();
				ctvTime.put("times_nr", newTimesNr);
				ctvTime.put("project_nr", projectNr);
				// user_nr and creator_nr both get emptyGuid, the value XTUserrightsRead uses as
				// the current user's number.
				ctvTime.put("user_nr", emptyGuid);
				if (!todoNr.equals(""))
					ctvTime.put("todo_nr", todoNr);
				else	
					ctvTime.put("todo_nr", "11111111-1111-1111-1111-111111111111");
				
				// itemdate is midnight of the new part's day, which is what XTSQLBuildDaterange
				// compares.
				ctvTime.put("itemdate", XTDateClearTime(newStartTime).getTimeInMillis());
				ctvTime.put("FromTime", newStartTime.getTimeInMillis());
				ctvTime.put("TillTime", newEndTime.getTimeInMillis());
				ctvTime.put("minutesneeded", XTCalcMinutesNeeded(newStartTime, newEndTime, 0L));
				ctvTime.put("creator_nr", emptyGuid);
				ctvTime.put("lastchange", XTUTCNowInMillis());
				ctvTime.put("comment", comment);
				ctvTime.put("manualentry", 0);
				ctvTime.put("minutespause", 0);
				ctvTime.put("state", state);
				ctvTime.put("pricegroup_nr", pricegroup_nr);
				ctvTime.put("activity_nr", activity_nr);
				ctvTime.put("timezonename", XTGetTimeZoneName());
	
				SqlHelper.database.insert("times", null, ctvTime);
				
				XTTimestampSplitAtMidnight(newTimesNr, newStartTime, newEndTime);
				return true;
			}
			catch(StackOverflowError se)
			{
				// Very long spans recurse once per day; a StackOverflowError is caught here and
				// the method still returns true.
				se.getLocalizedMessage();
			}
		}
		
		return true;
	}	

	/**
	 * Reloads userRights with the distinct right_nr values of every non-cancelled group of the
	 * user emptyGuid. If restricted rights are off, or emptyGuid holds the placeholder, the map
	 * stays empty.
	 */
	@SuppressWarnings("unchecked")
	public static void XTUserrightsRead() 
	{
		userRights.clear();
		
		if(!MyApplication.hasRestrictedRights)
			return;	
		
		if(!emptyGuid.equals("11111111-1111-1111-1111-111111111111"))
		{
			String sql = SqlBuilder.appendQuery(SqlBuilder.startQuery("SELECT DISTINCT right_nr from usergrouprights  where storniert is null   and usergroup_nr in (select usergroup_nr from userusergroups where storniert is null and user_nr = '"),
					emptyGuid, "')", " order by right_nr ");
			Cursor cursor = SqlHelper.database.rawQuery(sql, new String[] {});
			if (cursor!=null)
			{
				cursor.moveToFirst();
				if(cursor.getCount() > 0) 
				{
					while (!cursor.isAfterLast()) 
					{				
						String right_nr = cursor.getString(cursor.getColumnIndexOrThrow("right_nr"));
						userRights.put(right_nr, right_nr);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
	}		

	/**
	 * Writes the state only when it differs from the stored one. Done also sets progress to 100
	 * and donedate to now; any other state clears donedate to NULL through XTDateWriteToCTV with a
	 * calendar set to 0. Returns true when the state already matched or the update ran; an empty
	 * or null number returns false.
	 */
	public static boolean XTTodoSetTaskstate(String todoId, XTTaskState taskstate) 
	{
		if (todoId == null || todoId.equals(""))
			return false;
		
		if(SqlBuilder.queryLong("select taskstate from todo where todo_nr = '", todoId, "'", 0) != taskstate.getValue())
		{
			ContentValues ctvUpdate = new ContentValues();
			Calendar calendar = new GregorianCalendar();
			if(!taskstate.equals(XTTaskState.Done))
				calendar.setTimeInMillis(0);
			else
				ctvUpdate.put("progress", 100);
			
			XTFuncs.XTDateWriteToCTV(calendar, "donedate", ctvUpdate);
			ctvUpdate.put("taskstate", taskstate.getValue());
			ctvUpdate.put("lastchange", XTUTCNowInMillis());
			if(SqlHelper.database.update(
						"todo", 
						ctvUpdate, 
						"todo_nr = ? and storniert is null", 
						new String[] {todoId})
					> -1)
				return true;
		}
		else
			return true;
		
		return false;
	}

	public static boolean XTTodoDelete(String todoId) 
	{
		if(!todoId.equals(""))
		{
			ContentValues ctvUpdate = new ContentValues();
			ctvUpdate.put("lastchange", XTUTCNowInMillis());
			ctvUpdate.put("storniert", Calendar.getInstance().getTimeInMillis());
			
			SqlHelper.database.update(
					"todo", 
					ctvUpdate, 
					"todo_nr = ? and storniert is null", 
					new String[] {todoId});
			return true;
		}
		return false;
	}	
	
	public static Calendar XTUTCNow()
	{
		// A calendar in UTC for the current moment; its fields read UTC time while its
		// milliseconds equal those of any other zone.
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}
	
	public static long XTUTCNowInMillis()
	{
		return XTUTCNow().getTimeInMillis();
	}
	
	/**
	 * Reloads lookupCache from every userfields row, mapping tablename to its fields text; a later
	 * row with the same tablename replaces an earlier one.
	 */
	@SuppressWarnings("unchecked")
	public static void XTUserfieldsRead()
	{
		lookupCache.clear();
 		Cursor cursor = SqlHelper.database.rawQuery("select * from userfields ", new String[] {});
		if (cursor!=null) 
		{
			cursor.moveToFirst();
			if(cursor.getCount() > 0) 
			{
				while (!cursor.isAfterLast()) 
				{
					String value = cursor.getString(cursor.getColumnIndexOrThrow("fields"));
					String key = cursor.getString(cursor.getColumnIndexOrThrow("tablename"));
					lookupCache.put(key, value);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * A 30 ms vibration, on unless the usevibrateonclick preference is set to false.
	 */
	public static void XTVibrateOnClick()
	{
		SharedPreferences preferences = MyApplication.sharedPreferences;
		if (preferences != null && preferences.getBoolean("usevibrateonclick", true))
		{
			Vibrator currentVibrator = vibrator;
			if (currentVibrator != null)
				currentVibrator.vibrate(30);
		}
	}
	
	/**
	 * A 30 ms vibration with no preference check.
	 */
	public static void XTVibrateShort()
	{
		Vibrator currentVibrator = vibrator;
		if (currentVibrator != null)
			currentVibrator.vibrate(30);
	}
	
	/**
	 * Two lower-case hex digits per byte; & 0xff turns a negative byte into 0–255, so (byte) -1
	 * gives "ff".
	 */
	public static String byteArrayToHex(byte[] bytes) 
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte value: bytes)
			sb.append(String.format("%02x", value & 0xff));
		return sb.toString();
	}	
	

	// Doubles every double quote
	private static String escapeQuotes(String s) 
	{
		int len = s.length();
		StringBuilder sb = new StringBuilder(128);
		for (int i=0; i<len; i++) 
		{
			char c = s.charAt(i);
			if (c == '\"' )
				sb.append('\"');
			sb.append(c);
		}
		return  sb.toString();
	}
	
	// Reads a single field of the times row with the given number
	private static String queryTimesFieldString(String field, String timesNr, String defaultValue)
	{
		// field is joined into the SQL as a column name, so it must be one of the fixed names the
		// callers pass; only timesNr is bound as a parameter.
		Cursor cursor = SqlHelper.database.rawQuery("select " + field + " from times where times_nr = ?", new String[] { timesNr });
		if (cursor == null)
			return defaultValue;
		try
		{
			if (cursor.moveToFirst() && !cursor.isNull(0))
				return cursor.getString(0);
			return defaultValue;
		}
		finally
		{
			cursor.close();
		}
	}

	// Reads a single numeric field of the times row with the given number
	private static long queryTimesFieldLong(String field, String timesNr, long defaultValue)
	{
		// As in queryTimesFieldString, field is a column name joined into the SQL and only timesNr
		// is bound.
		Cursor cursor = SqlHelper.database.rawQuery("select " + field + " from times where times_nr = ?", new String[] { timesNr });
		if (cursor == null)
			return defaultValue;
		try
		{
			if (cursor.moveToFirst() && !cursor.isNull(0))
				return cursor.getLong(0);
			return defaultValue;
		}
		finally
		{
			cursor.close();
		}
	}

	// Returns the label of the given user field of a table, or a default label
	private static String getUserfieldLabel(String userfieldName, int number)
	{
 		// Splits the stored text at newlines, trimming the whitespace around each one, and returns
 		// entry number n counting from 1. If there is no entry it returns the German default
 		// "Benutzerfeld n". Example: "Size\n Color" with 2 gives "Color", and 3 gives the default.
 		// number must be 1 or more, or get(number - 1) throws.
 		if(lookupCache.isEmpty()) 
 			XTUserfieldsRead();

 		String result = String.format("Benutzerfeld %d", number);
 		
 		if(lookupCache.containsKey(userfieldName))
 		{
 			String tmp = lookupCache.get(userfieldName).toString();
 			if (!tmp.isEmpty())
 			{
 				List<String> fields = Arrays.asList(tmp.split("\\s*\n\\s*"));
 				if(fields.size() >= number)
 					result = fields.get(number - 1).toString();
 			}
 		}
 		
 		return result;
	  }

    public static byte[] decodeAndroid(String encoded)
    {
        // NO_WRAP expects the text without line breaks; invalid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    public static byte[] decodeStandard(String input)
    {
        // The output length is three quarters of the input minus one byte per trailing '=': 8
        // characters ending in "==" give 8 * 3 / 4 - 2 = 4 bytes. The input must be padded to a
        // multiple of 4 with no line breaks. The loop stops as soon as outLen bytes are written,
        // so padding characters are never decoded.
        int outLen = input.length() * 3 / 4;
        if (input.endsWith("=="))
            outLen -= 2;
        else if (input.endsWith("="))
            outLen -= 1;
        final byte[] output = new byte[outLen];
        int opos = 0;
        for (int ipos = 0; ipos < input.length();)
        {
            int c1 = base64Decodes[input.charAt(ipos++)];
            int c2 = base64Decodes[input.charAt(ipos++)];
            // First byte: the 6 bits of c1 followed by the top 2 bits of c2; the next two bytes
            // continue the same way across c2, c3 and c4.
            output[opos++] = (byte) ((c1 << 2 | c2 >> 4) & 0xFF);
            if (opos >= outLen)
                return output;
            int c3 = base64Decodes[input.charAt(ipos++)];
            output[opos++] = (byte) ((c2 << 4 | c3 >> 2) & 0xFF);
            if (opos >= outLen)
                return output;
            int c4 = base64Decodes[input.charAt(ipos++)];
            output[opos++] = (byte) ((c3 << 6 | c4) & 0xFF);
        }
        return output;
    }

    public static String encodeAndroid(byte[] _byte)
    {
        // NO_WRAP produces one line with no line breaks, matching what decodeAndroid expects.
        return Base64.encodeToString(_byte, Base64.NO_WRAP);
    }

    /**
     * Encodes each group of 3 bytes as 4 characters. A missing second or third byte counts as 0,
     * and the characters it would produce are replaced by '=' below. Example: 4 bytes give (4 + 2)
     * / 3 * 4 = 8 characters, and the last two are '='.
     */
    public static String encodeStandard(byte[] input)
    {
        int inputLen = input.length;
        int outputLen = (inputLen + 2) / 3 * 4;
        char[] buffer = new char[outputLen];
        int i = 0;
        int j = 0;
        while (i < inputLen)
        {
            byte i0 = input[i++];
            byte i1 = i < inputLen ? input[i++] : 0;
            byte i2 = i < inputLen ? input[i++] : 0;
            buffer[j++] = base64Alphabet[(i0 >> 2) & 0x3F];
            // (i1 & 0xFF) stops sign extension of a negative byte from reaching the shifted bits;
            // the same goes for i2 on the next line.
            buffer[j++] = base64Alphabet[((i0 << 4) | ((i1 & 0xFF) >> 4)) & 0x3F];
            buffer[j++] = base64Alphabet[((i1 << 2) | ((i2 & 0xFF) >> 6)) & 0x3F];
            buffer[j++] = base64Alphabet[i2 & 0x3F];
        }
        // one byte left over gets two padding characters, two bytes get one
        switch (inputLen % 3)
        {
            case 0:
                break;
            case 1:
                // There is no break, so case 1 falls through into case 2 and writes two '=' in
                // total, while case 2 alone writes one.
                buffer[--j] = '=';
            case 2:
                buffer[--j] = '=';
        }
        return new String(buffer);
    }

	public static boolean existFile(String path)
    {
        return new File(path).exists();
    }

    /**
     * Linear search by item id. It returns 0 both for a match at the first item and when the id is
     * absent or the adapter is null or empty.
     */
    public static int getAdapterPositionById(Adapter adapter, long id)
    {
        int count = adapter == null ? 0 :  adapter.getCount();
        if(count > 0)
        {
            for (int position = 0; position < count; position++)
                if (id == adapter.getItemId(position))
                    return position;
        }
        return 0;
    }

    /**
     * The lower-cased text after the last dot: "Report.PDF" gives "pdf" and "a.tar.gz" gives "gz".
     * No dot, a dot only at the start such as ".profile", or a dot at the end gives "".
     */
    public static String getFileExtension(String filename)
    {
        int lastDotPosition = filename.lastIndexOf('.');
        if(lastDotPosition > 0 && lastDotPosition < filename.length() - 1)
            return filename.substring(lastDotPosition + 1).toLowerCase();
        else
            return "";
    }

    /**
     * <external storage>/xperttimer/uploads, created along with its parents when create is true.
     * The path is returned whether or not creation worked.
     */
    public static String getXTSyncUploadDir(boolean create)
    {
        File file = new File(Environment.getExternalStorageDirectory().toString(), "xperttimer/uploads");
        if(create)
            file.mkdirs();
        return file.getAbsolutePath();
    }

    public static boolean isExternalStorageAvail()
    {
        // True only for MEDIA_MOUNTED, which means readable and writable; read-only media count as
        // unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalStorageAvailMessage(Context context)
    {
        // Also shows a centred error toast when storage is unavailable.
        boolean isAvail = isExternalStorageAvail();

        if(!isAvail)
            XTFuncs.XTShowToast(context, context.getString(R.string.errNoExternalStorage), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);

        return isAvail;
    }

    /**
     * A network that is still connecting also counts as online.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null)
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        else
            return false;
    }

    /**
     * Screen diagonal in inches from pixels over dpi; 6 inches or more counts as a tablet.
     * Example: 1080 × 1920 at 400 dpi is 2.7 × 4.8 inches, a diagonal of about 5.5, so not a
     * tablet.
     */
    public static boolean isTablet(Activity activity)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(screenHeight * screenHeight + screenWidth * screenWidth);
        return (size >= 6);
    }

    /**
     * 2 requests landscape, 1 portrait, and anything else follows the user's setting; the request
     * is made only when it differs from the current one.
     */
    public static void setActivityOrientation(Activity activity, int orientation)
    {
        if(orientation == 2)
        {
            if(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(orientation == 1)
        {
            if(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            if(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    public static void setActivityOrientationSubforms(Activity activity)
    {
        SharedPreferences sharedPreferences = PreferencesEdit.getXTPreferences(activity);
        // orientationchange_subform is a string preference; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int orientation = Integer.parseInt(sharedPreferences.getString("orientationchange_subform", "0"));
        setActivityOrientation(activity, orientation);
    }

    /**
     * When either side is at least maxSize, scales the image so its longer side equals maxSize and
     * rotates it by angleDegree; otherwise returns the source unchanged and unrotated. Example:
     * 4000 × 3000 with 1000 gives a ratio of 0.25 and a 1000 × 750 image.
     */
    public static Bitmap shrinkBitmap(final Bitmap source, int maxSize, int angleDegree)
    {
        if(maxSize <= source.getWidth() || maxSize <= source.getHeight())
        {
            float ratio = ((float) maxSize) /
                           (source.getHeight() > source.getWidth() ? source.getHeight() : source.getWidth());
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            matrix.postRotate(angleDegree);
            Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
            System.gc();
            return bitmap;
        }
        else
            return source;
    }

    /**
     * Parses with libphonenumber and no default region, so only numbers written with a leading +
     * parse; their national number is a long and has no leading zero. Otherwise the raw text is
     * kept and a single leading 0 is dropped, but not a double 00: "0123456" becomes "123456" and
     * "00123" stays.
     */
    public static String stripleadingZeroFromPhonenumber(String phoneNr)
    {
        String number = new String(phoneNr);
        try
        {
            number = String.valueOf(PhoneNumberUtil.getInstance().parse(phoneNr, null).getNationalNumber());
        }
        catch (NumberParseException e)
        {
            number = new String(phoneNr);
        }

        if(number != null && number.startsWith("0") && !number.startsWith("00"))
            return number.substring(1);
        else
            return number;
    }

	/**
	 * getName gives the display name of each database type; default is never reached for these
	 * constants.
	 */
	public enum XTDatabasetype {
		Access,
		MSSQL,
		SQLite,
		MySQL,
		PostgreSQL;

		public String getName() {
			switch (this) {
			case Access:
				return "MS-Access";
			case MSSQL:
				return "MS-SQL";
			case SQLite:
				return "SQLite";
			case MySQL:
				return "MySQL";
			case PostgreSQL: 
				return "PostgreSQL";
			default:
				break;
			}
			return "";
		}

	};


	public enum XTReportGroupBy {
		Client,
		Mainproject,
		Project,
		Todo,
		Location;

		public String getName(Context context) {
			switch (this) {
			case Client:
				return context.getString(R.string.txtClient);
			case Mainproject:
				return context.getString(R.string.txtMainproject);
			case Project:
				return context.getString(R.string.txtProject);
			case Todo:
				return context.getString(R.string.txtTask);
			case Location:
				return context.getString(R.string.txtLocation);
			default:
				return "";
			}
		}

		public String getHeaderName(Context context, boolean showClient) {
			switch (this) {
			case Client:
				return context.getString(R.string.txtClient);
			case Mainproject:
				return (showClient ? context.getString(R.string.txtClient) + "/" : "") + context.getString(R.string.txtMainproject);
			case Project:
				return (showClient ? context.getString(R.string.txtClient) + "/" : "") + context.getString(R.string.txtProject);
			case Todo:
				return (showClient ? context.getString(R.string.txtClient) + "/" : "") + context.getString(R.string.txtProject)+"/"+context.getString(R.string.txtTask);
			case Location:
				return context.getString(R.string.txtLocation);
			default:
				return "";
			}			
		}

		public XTReportGroupBy spinUp(boolean showClient, boolean showMainproject, boolean showTodo){
			switch (this) {
			case Client:
				return showMainproject?XTReportGroupBy.Mainproject:XTReportGroupBy.Project;
			case Mainproject:
				return XTReportGroupBy.Project;
			case Project:
				return showTodo?XTReportGroupBy.Todo:(showClient?XTReportGroupBy.Client:(showMainproject?XTReportGroupBy.Mainproject:XTReportGroupBy.Project));
			case Todo:
				return showClient?XTReportGroupBy.Client:(showMainproject?XTReportGroupBy.Mainproject:XTReportGroupBy.Project);
			case Location:
				return XTReportGroupBy.Project;
			default:
				return XTReportGroupBy.Project;
			}
		}
	}

	/**
	 * DATEFROM_DATETILL uses the same file name and title as ALL.
	 */
	public enum XTDateRangeMode {
		ALL,
		DAY,
		WEEK,
		MONTH,
		YEAR,
		DATEFROM_DATETILL;

		public String getFileName(Context context) {
			switch (this) {
			case ALL:
				return context.getString(R.string.filenameReportAll);
			case DAY:
				return context.getString(R.string.filenameReportDay);
			case WEEK:
				return context.getString(R.string.filenameReportWeek);
			case MONTH:
				return context.getString(R.string.filenameReportMonth);
			case YEAR:
				return context.getString(R.string.filenameReportYear);
			case DATEFROM_DATETILL:
				return context.getString(R.string.filenameReportAll);
			default:
				return "";
			}
		}


		public String getHeaderName(Context context) {
			switch (this) {
			case ALL:
				return context.getString(R.string.titleSummaryView);
			case DAY:
				return context.getString(R.string.txtTitleReportDay);
			case WEEK:
				return context.getString(R.string.txtTitleReportWeek);
			case MONTH:
				return context.getString(R.string.txtTitleReportMonth);
			case YEAR:
				return context.getString(R.string.txtTitleReportYear);
			case DATEFROM_DATETILL:
				return context.getString(R.string.titleSummaryView);
			default:
				return "";
			}
		}
	}

	public static enum XTTimeStampState {
		AccountNormal,
		DontAccount,
		IsAccounted;

		/**
		 * Label of a timestamp's accounting state from the string resources.
		 */
		public String getName(Context context) {
			switch (this) {
			case AccountNormal:
				return context.getString(R.string.txtTimestampStateAccountNormal);
			case DontAccount:
				return context.getString(R.string.txtTimestampStateDontAccount);
			case IsAccounted:
				return context.getString(R.string.txtTimestampStateIsAccounted);
			default:
				return "";
			}
		}
	};

	/**
	 * Values match the project state numbers: 0–6 built in and 100–104 user-defined, plus -1 for
	 * All; fromInteger maps unknown values to All.
	 */
	public enum XTFilterProjectState {
		All(-1),
		Active(0),
		Paused(1),
		Canceled(2),
		Finished(3),
		Inactive(4),
		Invoiced(5),
		Released(6),
		UserDef1(100),
		UserDef2(101),
		UserDef3(102),
		UserDef4(103),
		UserDef5(104);

		private int value;

		private XTFilterProjectState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static XTFilterProjectState fromInteger(int x) {
			switch(x) {
			case -1:
				return All;
			case 0:
				return Active;
			case 1:
				return Paused;
			case 2:
				return Canceled;
			case 3:
				return Finished;
			case 4:
				return Inactive;
			case 5:
				return Invoiced;
			case 6:
				return Released;
			case 100:
				return UserDef1;
			case 101:
				return UserDef2;
			case 102:
				return UserDef3;
			case 103:
				return UserDef4;
			case 104:
				return UserDef5;
			default:
				return All;
			}
		}
		/**
		 * For user-defined values, a name stored in projectstates wins; otherwise the built-in
		 * string resources are used. The first call loads projectStateNames.
		 */
		public String getName(Context context) {
			if (projectStateNames.isEmpty()) XTFuncs.XTProjectstatesRead();
			// The int is boxed to Integer, the same key type XTProjectstatesRead stores, so
			// containsKey and get can match.
			if (getValue() >=100 && projectStateNames.containsKey((int)getValue())){
				return projectStateNames.get((int)getValue()).toString();
			}
			else {
				switch (this){
				case All:
					return context.getString(R.string.txtFilterAll);
				case Active:
					return context.getString(R.string.txtProjectStateActive);
				case Paused:
					return context.getString(R.string.txtProjectStatePausing);
				case Canceled:
					return context.getString(R.string.txtProjectStateCanceled);
				case Finished:
					return context.getString(R.string.txtProjectStateFinished);
				case Inactive:
					return context.getString(R.string.txtProjectStateInactive);
				case Invoiced:
					return context.getString(R.string.txtProjectStateInvoiced);
				case Released:
					return context.getString(R.string.txtProjectStateToBeAccounted);
				case UserDef1:
					return context.getString(R.string.txtProjectStateUserDef1);
				case UserDef2:
					return context.getString(R.string.txtProjectStateUserDef2);
				case UserDef3:
					return context.getString(R.string.txtProjectStateUserDef3);
				case UserDef4:
					return context.getString(R.string.txtProjectStateUserDef4);
				case UserDef5:
					return context.getString(R.string.txtProjectStateUserDef5);
				default:
					return context.getString(R.string.txtFilterAll);
				}
			}
		}
	};

	/**
	 * Same numbering as XTFilterProjectState without All; fromInteger maps unknown values to
	 * Active.
	 */
	public enum XTProjectState {
		Active(0),
		Paused(1),
		Canceled(2),
		Finished(3),
		Inactive(4),
		Invoiced(5),
		Released(6),
		UserDef1(100),
		UserDef2(101),
		UserDef3(102),
		UserDef4(103),
		UserDef5(104);

		private int value;

		private XTProjectState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static XTProjectState fromInteger(int x) {
			switch(x) {
			case 0:
				return Active;
			case 1:
				return Paused;
			case 2:
				return Canceled;
			case 3:
				return Finished;
			case 4:
				return Inactive;
			case 5:
				return Invoiced;
			case 6:
				return Released;
			case 100:
				return UserDef1;
			case 101:
				return UserDef2;
			case 102:
				return UserDef3;
			case 103:
				return UserDef4;
			case 104:
				return UserDef5;
			default:
				return Active;
			}
		}
		/**
		 * Same lookup as XTFilterProjectState.getName: a stored name for user-defined values,
		 * otherwise the built-in resources.
		 */
		public String getName(Context context) {
			if (projectStateNames.isEmpty()) XTFuncs.XTProjectstatesRead();
			if (getValue() >=100 && projectStateNames.containsKey((int)getValue())){
				return projectStateNames.get((int)getValue()).toString();
			}
			else {
				switch (this){
				case Active:
					return context.getString(R.string.txtProjectStateActive);
				case Paused:
					return context.getString(R.string.txtProjectStatePausing);
				case Canceled:
					return context.getString(R.string.txtProjectStateCanceled);
				case Finished:
					return context.getString(R.string.txtProjectStateFinished);
				case Inactive:
					return context.getString(R.string.txtProjectStateInactive);
				case Invoiced:
					return context.getString(R.string.txtProjectStateInvoiced);
				case Released:
					return context.getString(R.string.txtProjectStateToBeAccounted);
				case UserDef1:
					return context.getString(R.string.txtProjectStateUserDef1);
				case UserDef2:
					return context.getString(R.string.txtProjectStateUserDef2);
				case UserDef3:
					return context.getString(R.string.txtProjectStateUserDef3);
				case UserDef4:
					return context.getString(R.string.txtProjectStateUserDef4);
				case UserDef5:
					return context.getString(R.string.txtProjectStateUserDef5);
				default:
					return "";
				}
			}
		}
	};

	public enum XTFilterTaskState {
		All,
		Open,
		InProgress,
		Due,
		Done;

		/**
		 * Labels come from menu string resources, unlike the state names above.
		 */
		public String getName(Context context) {
			switch (this) {
			case InProgress:
				return context.getString(R.string.menuTaskStateInProgress);
			case All:
				return context.getString(R.string.menuAll);
			case Done:
				return context.getString(R.string.menuTaskStateDone);
			case Open:
				return context.getString(R.string.menuTaskStateOpen);
			case Due:
				return context.getString(R.string.menuFilterDue);
			default:
				return "";
			}
		}
	}

	public enum XTTaskState {

		NotStarted(0),
		Checking(1),
		InProgress(2),
		Paused(3),
		Waiting(4),
		Declined(5),
		Done(6),
		Testing(7),
		TestFailed(8),
		TestOk(9),
		Problem(10),
		Ready(11),
		UserDef1(100),
		UserDef2(101),
		UserDef3(102),
		UserDef4(103),
		UserDef5(104);

		private int value;

		private XTTaskState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static XTTaskState fromInteger(int x) {
			switch(x) {
			case 0:
				return NotStarted;
			case 1:
				return Checking;
			case 2:
				return InProgress;
			case 3:
				return Paused;				
			case 4:
				return Waiting;
			case 5:
				return Declined;
			case 6:
				return Done;
			case 7:
				return Testing;
			case 8:
				return TestFailed;
			case 9:
				return TestOk;
			case 10:
				return Problem;
			case 11:
				return Ready;
			case 100:
				return UserDef1;
			case 101:
				return UserDef2;
			case 102:
				return UserDef3;
			case 103:
				return UserDef4;
			case 104:
				return UserDef5;
			default:
				return NotStarted;
			}
		}

		/**
		 * User-defined task states with no name in taskstates fall back to the project-state
		 * UserDef strings.
		 */
		public String getName(Context context) {
			if (taskStateNames.isEmpty()) XTFuncs.XTTaskstatesRead();
			if (getValue() >=100 && taskStateNames.containsKey((int)getValue())){
				return taskStateNames.get((int)getValue()).toString();
			}
			else {
				switch (this) {
				case Checking:
					return context.getString(R.string.txtTaskstateChecking);
				case Problem:
					return context.getString(R.string.txtTaskstateProblem);
				case Waiting:
					return context.getString(R.string.txtTaskstateWaiting);
				case Declined:
					return context.getString(R.string.txtTaskstateDeclined);
				case Done:
					return context.getString(R.string.txtTaskstateDone);
				case InProgress:
					return context.getString(R.string.txtTaskstateInProgress);
				case NotStarted:
					return context.getString(R.string.txtTaskstateNotStarted);
				case Testing:
					return context.getString(R.string.txtTaskstateTesting);
				case TestFailed:
					return context.getString(R.string.txtTaskstateTestFailed);
				case TestOk:
					return context.getString(R.string.txtTaskstateTestOk);
				case Paused:
					return context.getString(R.string.txtTaskstatePaused);
				case Ready:
					return context.getString(R.string.txtTaskstateReady);
				case UserDef1:
					return context.getString(R.string.txtProjectStateUserDef1);
				case UserDef2:
					return context.getString(R.string.txtProjectStateUserDef2);
				case UserDef3:
					return context.getString(R.string.txtProjectStateUserDef3);
				case UserDef4:
					return context.getString(R.string.txtProjectStateUserDef4);
				case UserDef5:
					return context.getString(R.string.txtProjectStateUserDef5);
				default:
					return "";
				}
			}
		}
	}

	public enum XTTodoSortOrder {
		Alphabet,
		Priority,
		Category,
		Taskstate,
		Due,
		LastChange,
		Date_created
	}

	public static enum XTProgressMode {
		Off,
		On,
		User;

		/**
		 * The label is the entry at this constant's ordinal in select_dialog_progressmode, or ""
		 * when the array is shorter, so the array order must follow the constants.
		 */
		public String getName(Context context){
			String[] modelist = context.getResources().getStringArray(R.array.select_dialog_progressmode);
			return (ordinal() < modelist.length) ? modelist[ordinal()] : "";
		}
	};

	public static enum XTAutoCommentMode {
		Off,
		DialogOnStart,
		DialogOnStop,
		DialogOnStartStop,
		User;	

		/**
		 * Same ordinal lookup, in select_dialog_autocommentmode.
		 */
		public String getName(Context context) {
			String[] modelist = context.getResources().getStringArray(R.array.select_dialog_autocommentmode);
			return (ordinal() < modelist.length) ? modelist[ordinal()] : "";
		}
	};

	public static enum XTAccountMode {
		No,
		InternOnly,
		Yes;

		/**
		 * Full labels; getNameShort gives the short resource strings for the same three modes.
		 */
		public String getName(Context context) {
			switch (this) {
			case No:
				return context.getString(R.string.txtNo);
			case InternOnly:
				return context.getString(R.string.txtInternalOnly);
			case Yes:
				return context.getString(R.string.txtYes);
			default:
				return "";
			}			
		}

		public String getNameShort(Context context) {
			switch (this) {
			case No:
				return context.getString(R.string.txtNoShort);
			case InternOnly:
				return context.getString(R.string.txtInternalOnlyShort);
			case Yes:
				return context.getString(R.string.txtYesShort);
			default:
				return "";
			}			
		}
	};

	public enum XTPriority {
		ASAP,
		Highest,
		High,
		Normal,
		Lower,
		Lowest;

		/**
		 * Ordinal order runs from ASAP (0) to Lowest (5), and getName maps each to its priority
		 * string.
		 */
		public String getName(Context context) {
			switch (this) {
			case ASAP:
				return context.getString(R.string.txtPriorityASAP);
			case Highest:
				return context.getString(R.string.txtPriorityHighest);
			case High:
				return context.getString(R.string.txtPriorityHigh);
			case Normal:
				return context.getString(R.string.txtPriorityNormal);
			case Lower:
				return context.getString(R.string.txtPriorityLower);
			case Lowest:
				return context.getString(R.string.txtPriorityLowest);
			default:
				return "";
			}
		}


	}
}
