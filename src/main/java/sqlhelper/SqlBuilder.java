/*
 * Static helpers that join strings, mostly through a StringBuilder, and run a query built from
 * prefix, value and suffix through SqlHelper.OpenSqlGetFieldValue, passing the caller's default
 * along.
 */
package sqlhelper;

import android.content.ContentValues;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;

/**
 * String building and single-value query helpers called by XTFuncs and FormSynchronize. The
 * query methods read the first column of the first row, as SqlHelper.OpenSqlGetFieldValue does.
 */
public class SqlBuilder {
	public static StringBuilder builderOf(String s) {
		return new StringBuilder(s);
	}
	public static String wrap(String pre, String s, String post) {
		return pre + s + post;
	}
	public static String appendTwo(StringBuilder sb, String a, String b) {
		return sb.append(a).append(b).toString();
	}
	/**
	 * Returns the builder's whole content, including whatever it held before; with no parts that
	 * content comes back unchanged.
	 */
	public static String appendAll(StringBuilder sb, String... parts) {
		for (String part : parts) sb.append(part);
		return sb.toString();
	}
	public static String appendSeparator(String s, String separator) {
		return s + separator;
	}
	public static StringBuilder startQuery(String s) {
		return new StringBuilder(s);
	}
	public static String appendQuery(StringBuilder sb, String... parts) {
		return appendAll(sb, parts);
	}
	/**
	 * String.format runs first, so args fill the format before it is appended; the result is the
	 * builder's whole content.
	 */
	public static String appendFormatted(String format, Object[] args, StringBuilder sb) {
		return sb.append(String.format(format, args)).toString();
	}
	/**
	 * value goes into the SQL text as it is, so any quotes around it must come from prefix and
	 * suffix, e.g. prefix ending in ' and suffix '.
	 */
	public static long queryLong(String sqlPrefix, String value, String sqlSuffix, long defaultValue) {
		return SqlHelper.OpenSqlGetFieldValue(sqlPrefix + value + sqlSuffix, defaultValue);
	}
	/**
	 * Appends to the caller's builder itself, so it keeps value and suffix afterwards and reusing
	 * it would add them twice.
	 */
	public static long queryLongFromBuilder(StringBuilder sqlPrefix, String value, String sqlSuffix, long defaultValue) {
		return SqlHelper.OpenSqlGetFieldValue(sqlPrefix.append(value).append(sqlSuffix).toString(), defaultValue);
	}
	public static String queryString(String sqlPrefix, String value, String sqlSuffix, String defaultValue) {
		return SqlHelper.OpenSqlGetFieldValue(sqlPrefix + value + sqlSuffix, defaultValue);
	}
	public static void putCurrentTime(ContentValues cv, String key) {
		cv.put(key, XTFuncs.XTUTCNowInMillis());
	}
}
