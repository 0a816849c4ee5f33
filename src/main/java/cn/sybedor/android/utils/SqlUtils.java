/*
 * Small helpers for SQL selections and inserts, partly forwarding to SQLUtility.
 */
package cn.sybedor.android.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class SqlUtils {

	public static String andSelection(String a, String b) {
		return SQLUtility.and(a, b);
	}

	/**
	 * "(a) OR (b)"; an empty side is left out.
	 */
	public static String orSelection(String a, String b) {
		if (TextUtils.isEmpty(a)) {
			return b;
		}
		if (TextUtils.isEmpty(b)) {
			return a;
		}
		// Both sides are wrapped in parentheses so an AND inside either one keeps its grouping.
		return "(" + a + ") OR (" + b + ")";
	}

	public static String equalArg(String column) {
		return column + "=?";
	}

	public static long insert(SQLiteDatabase db, String table, ContentValues values) {
		// Returns the new row id, or -1 when the insert fails.
		return db.insert(table, null, values);
	}
}
