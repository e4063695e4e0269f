package de.pelralia.xtdroid.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.session.Session;
import de.pelralia.xtdroid.database.SqlHelper;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import sqlhelper.SqlBuilder;

@SuppressWarnings("deprecation")
public class XTFuncs {

	/**
	 * Written as creator_nr for new clients and treated as empty by the GUID checks.
	 */
	public static String emptyGuid = "11111111-1111-1111-1111-111111111111";

	public static final Session.AccessType accessType = Session.AccessType.APP_FOLDER;

	/**
	 * These formats are shared statics holding parse state, so use from other threads needs
	 * separate instances. The short date format fixes the separator, order and length for all date
	 * helpers.
	 */
	private static final NumberFormat integerFormat = NumberFormat.getIntegerInstance();

	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public static DateFormat shortDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);

	public static DateFormat mediumDateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

	public static final String[] rowColors = { "#ffffff", "#e1e1e1" };

	@SuppressLint("ResourceType")
	public static Toast makeImageToast(Context context, CharSequence text, int duration, int imageResourceId) {
		Toast toast = Toast.makeText(context, text, duration);
		View toastView = toast.getView();

		// Find the layout and its single text view; the icon is added to the
		// left of the text.
		LinearLayout toastLayout = null;
		TextView toastTextView = null;

		// A null view also fails instanceof, so the plain toast is returned.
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

		// Converts dp to pixels with rounding: 20 dp at density 1.5 is 30 px.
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
		toastLayout.addView(imageView, 0);
		// Integer division cuts the left padding to three quarters to make room for the icon: 24 →
		// 18, 10 → 6.
		toastLayout.setPadding(toastLayout.getPaddingLeft() / 4 * 3, toastLayout.getPaddingTop(),
				toastLayout.getPaddingRight(), toastLayout.getPaddingBottom());
		return toast;
	}

	public static boolean shrinkBitmap(Context context, Uri uri, int width, int height) {
		boolean result = false;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses half the memory of ARGB_8888 and drops alpha, which JPEG output does
			// not keep anyway.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inScaled = false;
			Bitmap bmpNew = null;
			Bitmap bmp = null;
			AssetFileDescriptor fileDescriptor = null;
			try {
				fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
				if (fileDescriptor != null) {
					Bitmap decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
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
					// The JPEG overwrites the file at the URI's path. This succeeds only if that
					// path names a writable file; otherwise the exception leaves the result false.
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

	public static void BackupManagerDataChanged(Context context) {
		try {
			// Reflection lets this run on platforms without BackupManager; the missing class is
			// silently ignored.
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

	public static SimpleCursorAdapter CreateCursorAdapterActivity(Context context) {

		Cursor cur = SqlHelper.database
				.rawQuery("SELECT activityname, _id, activity_nr from activities " + " where storniert is null "
						+ " and active = 1 " + " order by activityname ", new String[] {});

		// CursorAdapter needs the "_id" column, which is why each query selects it. The adapter
		// keeps the cursor, so it is not closed here.
		SimpleCursorAdapter result = new SimpleCursorAdapter(context, android.R.layout.select_dialog_singlechoice, cur,
				new String[] { "activityname" }, new int[] { android.R.id.text1 });
		result.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				// Always binds column 0, whatever columnIndex is; returning true skips the
				// adapter's own binding.
				String name = cursor.getString(0);
				((TextView) view).setText(name);

				return true;
			}
		});

		return result;
	}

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

	public static String GUIDString() {

		UUID szUuid = UUID.randomUUID();
		String result = szUuid.toString();
		result = result.toUpperCase();

		return result;
	}

	public static String HTMLEncode(String html) {

		html = html.replace("%", "%25");
		html = html.replace("#", "%23");
		html = html.replace("\\", "%27");
		html = html.replace("?", "%3f");

		return html;
	}

	public static void ShowIconsInMenu(int AndroidSdkVersion, Menu menu) {

		// Only acts on SDK 8. The class is matched by simple name, and failures other than a
		// missing method are rethrown unchecked.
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

	public static String XTBuildClientname(String clientname, long ClientID) {

		String result = "";
		if (!clientname.equals("")) {
			if (ClientID > 0) {
				// Example: "North" with ID 12 gives "North [12]". A non-positive ID or an empty
				// name gives "".
				result = String.format(Locale.getDefault(), "%s [%d]", clientname, ClientID);
			} else {
				result = String.format("%s", "");
			}
		}

		return result;
	}

	public static String XTBuildProjectname(String clientname, String projectparentname, String projectname,
			String projectexternalnr, long clientID, String parentProjectExternalNumber) {

		String result;
		result = "";

		// A clientID of 0 drops the "[id] " prefix; with 3 the prefix is "[3] ".
		if (!clientname.equals("")) {
			result = SqlBuilder.appendSeparator(
					SqlBuilder.appendTwo(new StringBuilder(), clientID == 0 ? ""
							: SqlBuilder.builderOf("[").append(String.valueOf(clientID)).append("] ").toString(),
							clientname),
					" \u00bb ");
		}

		// The parent is skipped when empty or equal to the project name. Its trailing separator is
		// only added when a project name follows.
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

	public static String XTBuildProjectnameForListHTML(String clientname, String projectparentname, String projectname,
			String projectexternalnr, long clientID, String parentProjectExternalNumber) {

		String result = "";

		if (!clientname.equals("")) {
			result = SqlBuilder.appendSeparator(SqlBuilder.appendAll(SqlBuilder.builderOf("<font color='#777777' >"),
					clientID == 0 ? "" : SqlBuilder.builderOf("[").append(String.valueOf(clientID)).append("] ").toString(), clientname, "</font>"),
					" \u00bb ");
		}

		// Unlike the plain version, the separator after the parent and the project part are always
		// appended. The client part is wrapped in grey font markup.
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

	public static String XTBuildTodoSubject(String subject, long todonr, boolean limit) {

		String result = "";
		if (!subject.equals("")) {
			if (todonr > 0) {
				result = String.format(Locale.getDefault(), "[%d] %s", todonr, subject);
			} else {
				result = String.format("%s", subject);
			}

			// Truncation keeps 60 characters plus "...", so the result is at most 63.
			if (limit) {
				if (result.length() > 60) {
					result = result.substring(0, 60) + "...";
				}
			}
		}

		return result;
	}

	public static String XTCSVQuoteString(String s) {

		return '"' + ((s.indexOf('"') != -1) ? escapeQuotes(s) : s) + '"';
	}

	public static String XTCSVQuoteStringConditional(String s, boolean do_quote) {

		return (do_quote) ? '"' + ((s.indexOf('"') != -1) ? escapeQuotes(s) : s) + '"' : s;
	}

	public static long XTCalcMinutesNeeded(Calendar startdate, Calendar enddate, long pausenminuten) {

		// Seconds and milliseconds are dropped from both calendars before subtracting, so 10:00:59
		// to 10:01:00 counts as 1 minute. The caller's calendars are changed. The result is
		// negative when the pause exceeds the span or the end comes first.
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

	public static boolean XTCheckGuidEmpty(String guid) {

		if (guid == null) {
			return true;
		} else {
			// This literal equals emptyGuid. Null, "" and this value all count as empty, and
			// XTCheckGuidNotEmpty is the exact negation.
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

	public static String XTClientAdd(String clientName, Integer clientID) {

		String result = "";

		// Only non-cancelled clients count as duplicates. Apostrophes are doubled for the SQL
		// literal. Returns the new client_nr, or "" when the name exists or the insert fails.
		if (!SqlHelper.OpenSqlCheck("select count(*) from clients where storniert is null and clientname = '"
				+ clientName.replace("'", "''") + "'")) {

			String strClientGuid = XTFuncs.GUIDString();

			ContentValues cv_client = new ContentValues();

			// A non-positive ID means the next ID after the current maximum is taken.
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
			cv_client.put("creator_nr", XTFuncs.emptyGuid);
			cv_client.put("date_created", Calendar.getInstance().getTimeInMillis());

			long resultid = SqlHelper.database.insert("clients", null, cv_client);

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
	 * Rows are cancelled by setting storniert instead of being deleted: the client, its projects,
	 * then the times of all its projects. The projects subquery ignores storniert, so this order
	 * does not change which times are hit. Returns true for any non-empty number, even if no row
	 * matched.
	 */
	public static boolean XTClientDelete(String clientNumber) {

		if (!clientNumber.equals("")) {

			ContentValues iwebSqlCmd = new ContentValues();

			iwebSqlCmd.put("lastchange", XTFuncs.XTUTCNowInMillis());
			iwebSqlCmd.put("storniert", Calendar.getInstance().getTimeInMillis());
			SqlHelper.database.update("clients", iwebSqlCmd, "client_nr = ? and storniert is null", new String[] { clientNumber, });

			// The same ContentValues is reused; these puts replace the previous keys with fresh
			// timestamps.
			iwebSqlCmd.put("lastchange", XTFuncs.XTUTCNowInMillis());
			iwebSqlCmd.put("storniert", Calendar.getInstance().getTimeInMillis());
			SqlHelper.database.update("projects", iwebSqlCmd, "client_nr = ? and storniert is null",
					new String[] { clientNumber, });

			iwebSqlCmd.put("lastchange", XTFuncs.XTUTCNowInMillis());
			iwebSqlCmd.put("storniert", Calendar.getInstance().getTimeInMillis());
			SqlHelper.database.update("times", iwebSqlCmd,
					"storniert is null and project_nr in (select project_nr from projects where client_nr = ?)",
					new String[] { clientNumber, });

			return true;
		} else {

			return false;
		}
	}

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

	public static String XTDateAutoComplete(String dateString) {
		try {
			dateString = XTDateAutoCompleteWithException(dateString);
		} catch (Exception e) {
			// does nothing
		}

		return dateString;
	}

	public static String XTDateAutoCompleteWithException(String dateString) {
		Calendar calendar = new GregorianCalendar();
		String separator = XTDateSeparator();

		int dd = calendar.get(Calendar.DAY_OF_MONTH);
		int mm = calendar.get(Calendar.MONTH);
		int yyyy = calendar.get(Calendar.YEAR);

		String tmp1 = "", tmp2 = "", tmp3 = "";
		StringTokenizer parts = new StringTokenizer(dateString, separator);

		// Whatever the locale order, tmp1 ends up as the day, tmp2 as the month and tmp3 as the
		// year. A missing part stays "" and fails to parse, so today's value is kept: "5" in DMY
		// means day 5 of the current month and year.
		switch (XTDateDateFormat()) {
		case DMY:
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
			// Calendar months are zero-based, so "3" becomes 2.
			mm = integerFormat.parse(tmp2).intValue() - 1;
		} catch (ParseException e) {
		}
		try {
			yyyy = integerFormat.parse(tmp3).intValue();
			// Short years count from 2000: 5 becomes 2005 and 24 becomes 2024.
			if (yyyy < 2000) {
				yyyy += 2000;
			}
		} catch (ParseException e) {
		}

		// With leniency off, an impossible date such as day 31 in month 2 throws when getTime() is
		// called. XTDateAutoComplete catches this and returns the input unchanged.
		calendar.setLenient(false);
		calendar.set(yyyy, mm, dd);
		return shortDateFormat.format(calendar.getTime());
	}

	public static Calendar XTDateClearDate(Calendar dt) {
		Calendar zeit = new GregorianCalendar(dt.getTimeZone());
		// clear() resets the date to 1 January 1970 in dt's zone, so only the time of day carries
		// over.
		zeit.clear();
		zeit.set(Calendar.HOUR_OF_DAY, dt.get(Calendar.HOUR_OF_DAY));
		zeit.set(Calendar.MINUTE, dt.get(Calendar.MINUTE));
		zeit.set(Calendar.SECOND, dt.get(Calendar.SECOND));
		zeit.set(Calendar.MILLISECOND, dt.get(Calendar.MILLISECOND));

		zeit.setTime(zeit.getTime()); // force recalculation

		return zeit;
	}

	public static Calendar XTDateClearTime(Calendar dt) {
		Calendar zeit = new GregorianCalendar(dt.getTimeZone());
		// Keeps the date at midnight in dt's zone; the time fields stay cleared.
		zeit.clear();
		zeit.set(dt.get(Calendar.YEAR), dt.get(Calendar.MONTH), dt.get(Calendar.DAY_OF_MONTH));

		zeit.setTime(zeit.getTime()); // force recalculation

		return zeit;
	}

	public static InputFilter[] XTDateCreateInputFilter() {
		int currentLength = XTDateGetLength();
		int patternLength = ((SimpleDateFormat) shortDateFormat).toLocalizedPattern().length();
		// Takes the larger of the fixed length and the pattern length, so automatically inserted
		// separators always fit.
		int maxLength = Math.max(currentLength, patternLength);
		return new InputFilter[] { new InputFilter.LengthFilter(maxLength), new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String tmp = dest.toString();
				// The filter only receives the inserted text, so the field's text is rebuilt as it
				// will look after the edit. The separator rule then checks the resulting length.
				String tmpNew = tmp.substring(0, dstart) + source.subSequence(start, end) + tmp.substring(dend);
				return XTDateFormatOnInput(source, tmpNew, start, end);
			}
		} };
	}

	public static XTDateFormat XTDateDateFormat() {
		String pattern = ((SimpleDateFormat) shortDateFormat).toLocalizedPattern();

		// Only the first pattern letter decides the order: "M/d/yy" gives MDY, and anything not
		// starting with y or m is DMY.
		if (pattern.substring(0, 1).toLowerCase().equals("y")) {
			return XTDateFormat.YMD;
		} else if (pattern.substring(0, 1).toLowerCase().equals("m")) {
			return XTDateFormat.MDY;
		} else {
			return XTDateFormat.DMY;
		}
	}

	public static CharSequence XTDateFormatOnInput(CharSequence source, String tmp, int start, int end) {
		if (end > start) {
			if (source.charAt(0) >= '0' && source.charAt(0) <= '9') {
				XTDateFormat sf = XTDateDateFormat();
				StringTokenizer st = new StringTokenizer(tmp, XTDateSeparator());
				if (sf != XTDateFormat.YMD && st.countTokens() < 3) {
					// For day-first or month-first input, a separator is appended to the typed
					// digit once the text reaches 2 or 5 characters ("12" → "12."). This only
					// happens while fewer than three parts exist and the typed character is a
					// digit.
					if (tmp.length() == 2 || tmp.length() == 5) {
						// Trennzeichen eingeben
						source = new StringBuilder().append(source).append(XTDateSeparator()).toString();
					}
				} else if (sf == XTDateFormat.YMD && st.countTokens() < 3) {
					// For year-first input, the separator follows 4 or 7 characters ("2024" →
					// "2024-").
					if (tmp.length() == 7 || tmp.length() == 4) {
						// Trennzeichen eingeben
						source = new StringBuilder().append(source).append(XTDateSeparator()).toString();
					}
				}
			}
		}
		return source;
	}

	public static int XTDateGetLength() {
		int len = 10;
		// Every pattern with a year next to a separator, or with "yyyy", allows 10 characters;
		// only other patterns get 8.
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

	public static String XTDateSeparator() {
		String separator = "";
		String formatString = ((SimpleDateFormat) shortDateFormat).toLocalizedPattern();
		// without a separator the last character of the pattern is returned
		for (int i = 0; i < formatString.length(); i++) {
			String cur = formatString.substring(i, i + 1);
			separator = cur;
			// The first "/", "-" or "." wins, so "dd.MM.yy" yields ".".
			if (cur.equals("/") || cur.equals("-") || cur.equals(".")) {
				break;
			}
		}

		return separator;
	}

	public static Calendar XTDateTimeLocalToUTC(Calendar value) {
		// Same instant; only the returned calendar's zone changes, so its fields read in UTC.
		Calendar resultCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		resultCalendar.setTimeInMillis(value.getTimeInMillis());

		return resultCalendar;
	}

	public static Calendar XTDateTimeLocalToUTCNormalized(Calendar value) {
		Calendar resultCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		resultCalendar.setTimeInMillis(value.getTimeInMillis());
		// The zone offset is taken in whole hours, so half-hour zones are truncated: at +05:30
		// only 5 hours are subtracted. At +02:00, local 10:00 gives UTC fields 08:00, then 06:00
		// after the shift.
		resultCalendar.add(Calendar.HOUR_OF_DAY, -(value.getTimeZone().getOffset(value.getTimeInMillis()) / 1000 / 60 / 60));

		return resultCalendar;
	}

	public static Calendar XTDateTimeLocalToUTCStripTimezone(Calendar value) {
		Calendar resultCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		resultCalendar.setTimeInMillis(value.getTimeInMillis());
		// Adds the offset back, so the UTC fields show the local wall-clock time. At +02:00, local
		// 10:00 reads 08:00 in UTC and 10:00 after the shift; the instant itself moves.
		resultCalendar.add(Calendar.HOUR_OF_DAY, (value.getTimeZone().getOffset(value.getTimeInMillis()) / 1000 / 60 / 60));

		return resultCalendar;
	}

	public static void XTDateWriteToCTV(Calendar date, String fieldname, ContentValues contentValues) {
		// Instants at or before the epoch, such as a cleared calendar in UTC, are stored as NULL.
		if (date.getTimeInMillis() > 0) {
			contentValues.put(fieldname, date.getTimeInMillis());
		} else {
			contentValues.putNull(fieldname);
		}
	}

	public enum XTDateFormat {
		DMY, MDY, YMD
	}
}
