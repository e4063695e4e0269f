/*
 * Runs single-value SQL lookups against a SQLiteDatabase held in a static field, which callers
 * must assign before use. Each helper runs a raw query, reads only column 0 of the first row,
 * closes the cursor and returns that value. It returns the caller's default instead when the SQL
 * or the database is null, when the result is empty, or when the cell is NULL. Overloads differ by
 * the Java type they read, by taking an explicit database instead of the static one, or by binding
 * selection arguments.
 */
package de.pelralia.xtdroid.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqlHelper {
	/**
	 * Shared by these helpers and by forms that query it directly. While it is null, every helper
	 * that reads it returns its default.
	 */
	public static SQLiteDatabase database;
	/**
	 * Returns true only when the first column of the first row is a positive number. For example,
	 * select count(*) gives true for counts of 1 or more and false for 0, for no rows, or when sql
	 * or database is null.
	 */
	public static boolean OpenSqlCheck(String sql) {
		boolean ret = false;
		if (sql != null && database != null) {
			Cursor cursor = database.rawQuery(sql, new String[] {});
			if (cursor != null) {
				// The result of the move is ignored; the getCount check guards the read instead.
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					if (cursor.getLong(0) > 0) ret = true;
				}
				cursor.close();
			}
		}
		return ret;
	}
	public static float OpenSqlGetFieldValue(String sql, float defaultValue) {
		if (sql != null && database != null) {
			Cursor cursor = database.rawQuery(sql, new String[] {});
			if (cursor != null) {
				cursor.moveToFirst();
				// NULL cells are skipped, so they yield the default rather than 0.
				if (cursor.getCount() > 0 && cursor.isNull(0) == false) {
					defaultValue = cursor.getFloat(0);
				}
				cursor.close();
			}
		}
		return defaultValue;
	}
	public static int OpenSqlGetFieldValue(String sql, int defaultValue) {
		if (sql != null && database != null) {
			Cursor cursor = database.rawQuery(sql, new String[] {});
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0 && cursor.isNull(0) == false) {
					defaultValue = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return defaultValue;
	}
	public static long OpenSqlGetFieldValue(String sql, long defaultValue) {
		if (sql != null && database != null) {
			Cursor cursor = database.rawQuery(sql, new String[] {});
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0 && cursor.isNull(0) == false) {
					defaultValue = cursor.getLong(0);
				}
				cursor.close();
			}
		}
		return defaultValue;
	}
	/**
	 * Works like the long overload but queries the given db, so it works even while the static
	 * database is unset.
	 */
	public static long OpenSqlGetFieldValue(String sql, long defaultValue, SQLiteDatabase db) {
		if (sql != null && db != null) {
			Cursor cursor = db.rawQuery(sql, new String[] {});
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0 && cursor.isNull(0) == false) {
					defaultValue = cursor.getLong(0);
				}
				cursor.close();
			}
		}
		return defaultValue;
	}
	public static String OpenSqlGetFieldValue(String sql, String defaultValue) {
		if (sql != null && database != null) {
			Cursor cursor = database.rawQuery(sql, new String[] {});
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0 && cursor.isNull(0) == false) {
					defaultValue = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return defaultValue;
	}
	public static String OpenSqlGetFieldValue(String sql, String defaultValue, SQLiteDatabase db) {
		if (sql != null && db != null) {
			Cursor cursor = db.rawQuery(sql, new String[] {});
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0 && cursor.isNull(0) == false) {
					defaultValue = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return defaultValue;
	}
	/**
	 * Binds args to the ? placeholders. When the result is empty, moveToFirst returns false and
	 * the default is kept.
	 */
	public static String OpenSqlGetFieldValue(String sql, String[] args, String defaultValue) {
		if (sql != null && database != null) {
			Cursor cursor = database.rawQuery(sql, args);
			if (cursor.moveToFirst() && !cursor.isNull(0)) defaultValue = cursor.getString(0);
			cursor.close();
		}
		return defaultValue;
	}
	public static long OpenSqlGetFieldValue(String sql, String[] args, long defaultValue) {
		if (sql != null && database != null) {
			Cursor cursor = database.rawQuery(sql, args);
			if (cursor.moveToFirst() && !cursor.isNull(0)) defaultValue = cursor.getLong(0);
			cursor.close();
		}
		return defaultValue;
	}
}
