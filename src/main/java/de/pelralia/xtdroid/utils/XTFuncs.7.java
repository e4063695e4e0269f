package de.pelralia.xtdroid.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Adapter;
import android.widget.Toast;

import com.dropbox.client2.session.Session;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import common.data.sql.util.SqlBuilder;
import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroidtrial.R;

import harmony.java.awt.Color;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class XTFuncs {

	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public static DateFormat weekdayFormat = new SimpleDateFormat("E");
	
	public static Vibrator vibrator;
	public static Color color;
	
	public static final String[] rowColors = new String[] { "#ffffff", "#e1e1e1" };
	
	public final static Session.AccessType accessType = Session.AccessType.APP_FOLDER;
	
	public static String emptyGuid =  "11111111-1111-1111-1111-111111111111";

	@SuppressWarnings("rawtypes")
	private static HashMap userRights = new HashMap();
	
	public static enum XTFilterMode 
	{
		All,
		AccountableProjectsOnly,
		NotAccountableProjectsOnly,
		AccountableTimesOnly,
		NotAccountableTimesOnly,		
		AccountedTimesOnly,
		ManualEntriesOnly;
		
		/**
		 * All has no case and returns "".
		 */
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
	
	public static enum XTGetDateRangeMode 	{ FROMDATE, TILLDATE; }
	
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
	 * Sets a new end on a times row from only the hour and minute of newEndTime, placed on the
	 * start's day. It then updates the project's minute total by the change. Nothing happens when
	 * newEndTime is at or before the epoch. Always returns true.
	 */
	public static boolean XTTimestampSetTillTime(String timesNr, Calendar newEndTime)
	{
		if (newEndTime.getTimeInMillis() > 0)
		{
			// The old minutes are read before the update, so the project total can be moved by the
			// difference.
			long oldMinutes = SqlBuilder.queryLong("select minutesneeded from times where times_nr = '", timesNr, "'", 0);
			
			
			Calendar settStartTime = new GregorianCalendar();
			settStartTime.setTimeInMillis(queryTimesFieldLong("FromTime", timesNr, 0L));
			long pause = SqlBuilder.queryLongFromBuilder(new StringBuilder().append("select minutespause from times where times_nr = '"), timesNr, "'", 0);
			Calendar settEndTime = new GregorianCalendar();

			settEndTime = XTDateClearTime(settStartTime);
			settEndTime.add(Calendar.HOUR_OF_DAY, newEndTime.get(Calendar.HOUR_OF_DAY));
			settEndTime.add(Calendar.MINUTE, newEndTime.get(Calendar.MINUTE));
			// The caller's Calendar is overwritten with the computed end.
			newEndTime.setTimeInMillis(settEndTime.getTimeInMillis());

			// An end equal to or before the start rolls to the next day. For example, start 22:00
			// and end 01:30 become 01:30 the following day, 210 minutes minus the pause.
			if (!(settStartTime.before(newEndTime)))
			{
				newEndTime.add(Calendar.DAY_OF_YEAR, 1);
			}

			long minutes = XTCalcMinutesNeeded(settStartTime, newEndTime, pause);

			SqlHelper.database.execSQL("update times set tilltime = ?, minutesneeded = ?, lastchange = ?, lastchangeby_nr = ? where times_nr = ?",
					new Object[] { newEndTime.getTimeInMillis(), minutes, XTUTCNowInMillis(), XTFuncs.emptyGuid, timesNr });

			String project_nr = SqlBuilder.queryString("select project_nr from times where times_nr = '", timesNr, "'", "");
			long minutesNeed = SqlBuilder.queryLong("select minutesneeded from projects where project_nr = '", project_nr, "'", 0);
			// Adds only the delta. Project 500, old 60, new 90 gives 530.
			SqlHelper.database.execSQL("update projects set minutesneeded = ? where project_nr = ?", new String[] { String.valueOf(minutesNeed + (minutes - oldMinutes)), project_nr });
		}

		return true;
	}
	
	/**
	 * Splits a times row that runs past midnight. The row is cut at the midnight after from, and a
	 * new row runs from that midnight to till. The new row is then split again, so an entry over
	 * several days ends up as one row per day. Always returns true.
	 */
	public static boolean XTTimestampSplitAtMidnight(String timesNr, Calendar from, Calendar till) 
	{
		// Splits only when till is on a later day than from and is not exactly 00:00. An entry
		// ending at midnight stays whole.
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
				
				long pause = queryTimesFieldLong("minutespause", timesNr, 0L);
	
				// The original row keeps its pause; the minutes are recomputed up to midnight.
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
				ctvTime.put("user_nr", emptyGuid);
				if (!todoNr.equals(""))
					ctvTime.put("todo_nr", todoNr);
				else	
					ctvTime.put("todo_nr", "11111111-1111-1111-1111-111111111111");
				
				ctvTime.put("itemdate", XTDateClearTime(newStartTime).getTimeInMillis());
				ctvTime.put("FromTime", newStartTime.getTimeInMillis());
				ctvTime.put("TillTime", newEndTime.getTimeInMillis());
				// The new row is written with zero pause, so the pause is counted once, on the
				// first day.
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
				
				// Recurses on the new row; each call handles one midnight.
				XTTimestampSplitAtMidnight(newTimesNr, newStartTime, newEndTime);
				return true;
			}
			catch(StackOverflowError se)
			{
				se.getLocalizedMessage();
			}
		}
		
		return true;
	}	

	@SuppressWarnings("unchecked")
	public static void XTUserrightsRead() 
	{
		userRights.clear();
		
		if(!MyApplication.stateHolder.hasRestrictedRights)
			return;	
		
		// The query runs only after emptyGuid has been given a value other than this literal.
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
						// Key and value are the same right number. DISTINCT plus the map make
						// duplicates harmless.
						userRights.put(right_nr, right_nr);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
	}		

	/**
	 * Returns false for a null or empty id. When the state is already set, returns true without
	 * writing. A missing row reads as state 0.
	 */
	public static boolean XTTodoSetTaskstate(String todoId, XTTaskState taskstate) 
	{
		if (todoId == null || todoId.equals(""))
			return false;
		
		if(SqlBuilder.queryLong("select taskstate from todo where todo_nr = '", todoId, "'", 0) != taskstate.getValue())
		{
			ContentValues ctvUpdate = new ContentValues();
			Calendar calendar = new GregorianCalendar();
			// Done sets progress 100 and donedate to now. Any other state sets donedate to epoch
			// 0.
			if(!taskstate.equals(XTTaskState.Done))
				calendar.setTimeInMillis(0);
			else
				ctvUpdate.put("progress", 100);
			
			XTFuncs.XTDateWriteToCTV(calendar, "donedate", ctvUpdate);
			ctvUpdate.put("taskstate", taskstate.getValue());
			ctvUpdate.put("lastchange", XTUTCNowInMillis());
			// update returns a row count of zero or more, so this is true even when no row
			// matched.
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

	/**
	 * Soft delete that sets storniert. Rows already cancelled are left alone. Returns true even if
	 * no row matched. A null id throws NullPointerException.
	 */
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
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}
	
	public static long XTUTCNowInMillis()
	{
		return XTUTCNow().getTimeInMillis();
	}	
	
	@SuppressWarnings("rawtypes")
	private static HashMap lookupCache = new HashMap();
	
	@SuppressWarnings("unchecked")
	public static void XTUserfieldsRead()
	{
		// Keyed by table name; if a table name appears twice, the last row wins.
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
	
	public static void XTVibrateOnClick()
	{
		SharedPreferences preferences = MyApplication.preferences;
		// Vibrates unless the preference is explicitly off.
		if (preferences != null && preferences.getBoolean("usevibrateonclick", true))
		{
			// A local copy means the null check and the call see the same object.
			Vibrator currentVibrator = vibrator;
			if (currentVibrator != null)
				currentVibrator.vibrate(30);
		}
	}
	
	public static void XTVibrateShort()
	{
		Vibrator currentVibrator = vibrator;
		if (currentVibrator != null)
			currentVibrator.vibrate(30);
	}
	
	public static String byteArrayToHex(byte[] bytes) 
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte value: bytes)
			sb.append(String.format("%02x", value & 0xff));
		return sb.toString();
	}	
	
	public static enum XTToastPosition { BOTTOM, VERYBOTTOM, CENTER, TOP, VERYTOP }
	public static enum XTToastIcon 
	{ 
		IC_INFO, 
		IC_WARNING, 
		IC_ERROR, 
		IC_OK, 
		IC_DELETE, 
		IC_SAVE, 
		IC_LIGHTBULB,
		IC_USER,
		IC_GPS,
		IC_BARCODE,
		IC_TIMESTAMP,
		IC_ADD;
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
 		// An empty cache triggers a reload, so an empty userfields table is queried on every call.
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
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    public static byte[] decodeStandard(String input)
    {
        // Expects length in multiples of 4. "TWE=" gives 4 * 3 / 4 - 1 = 2 bytes.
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
            output[opos++] = (byte) ((c1 << 2 | c2 >> 4) & 0xFF);
            // Returning once outLen bytes are written keeps padding characters from being decoded.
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
        return Base64.encodeToString(_byte, Base64.NO_WRAP);
    }

    public static String encodeStandard(byte[] input)
    {
        int inputLen = input.length;
        // Four characters per started group of three bytes; 4 bytes give 8 characters.
        int outputLen = (inputLen + 2) / 3 * 4;
        char[] buffer = new char[outputLen];
        int i = 0;
        int j = 0;
        while (i < inputLen)
        {
            byte i0 = input[i++];
            // Missing bytes count as 0, and their characters are replaced by '=' below.
            byte i1 = i < inputLen ? input[i++] : 0;
            byte i2 = i < inputLen ? input[i++] : 0;
            buffer[j++] = base64Alphabet[(i0 >> 2) & 0x3F];
            // & 0xFF stops a negative byte from sign-extending into the shifted bits.
            buffer[j++] = base64Alphabet[((i0 << 4) | ((i1 & 0xFF) >> 4)) & 0x3F];
            buffer[j++] = base64Alphabet[((i1 << 2) | ((i2 & 0xFF) >> 6)) & 0x3F];
            buffer[j++] = base64Alphabet[i2 & 0x3F];
        }
        // one byte left over gets two padding characters, two bytes get one
        switch (inputLen % 3)
        {
            case 0:
                break;
            // No break: case 1 falls through so both final characters become '='.
            case 1:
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
     * Returns 0 both when the id is missing or the adapter is null and when it matches at position
     * 0.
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
     * A dot first (".profile") or last ("a.") gives "". The result is lowercased.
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
     * mkdirs' result is ignored; the path is returned even if creation failed.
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
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalStorageAvailMessage(Context context)
    {
        boolean isAvail = isExternalStorageAvail();

        if(!isAvail)
            XTFuncs.XTShowToast(context, context.getString(R.string.errNoExternalStorage), XTFuncs.XTToastPosition.CENTER, Toast.LENGTH_LONG, XTFuncs.XTToastIcon.IC_ERROR);

        return isAvail;
    }

    public static boolean isOnline(Context context)
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null)
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A connection still being set up also counts as online.
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        else
            return false;
    }

    /**
     * Treats a diagonal of 6 inches or more as a tablet; 3.0 by 5.3 inches is about 6.09.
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
     * 2 means landscape, 1 portrait, anything else the user's choice. The orientation is only
     * requested when it differs from the current one.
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
        // The preference is stored as a string. A non-numeric value throws NumberFormatException;
        // the default "0" means user choice.
        int orientation = Integer.parseInt(sharedPreferences.getString("orientationchange_subform", "0"));
        setActivityOrientation(activity, orientation);
    }

    /**
     * Scales so the longer side becomes maxSize; 4000x3000 with 1000 gives ratio 0.25, 1000x750.
     * Rotation is only applied here; a smaller source is returned unrotated.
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
     * Uses the parsed national number when parsing without a region succeeds, else the raw input.
     * One leading 0 is dropped; "00" is kept. "0711123" becomes "711123".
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

    // Base64 alphabet and its reverse lookup table
    private static final char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static int[] base64Decodes;
}
