/*
 * Builds SQL selection strings and runs schema statements on a SQLiteDatabase.
 */
package cn.sybedor.android.utils;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class SQLUtility {

	/**
	 * "(a) AND (b)"; an empty side is left out.
	 */
	public static String and(String a, String b) {
		return DatabaseUtils.concatenateWhere(a, b);
	}

	/**
	 * For example ("path", "type") gives "path=? AND type=?".
	 */
	public static String getSelectionAnd(String... columns) {
		// No columns give "", and one column gives "path=?".
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(column).append("=?");
		}
		return sb.toString();
	}

	public static void createTable(SQLiteDatabase db, String table, String columnDefs) {
		// IF NOT EXISTS lets this run on every open without failing when the table is already
		// there.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columnDefs + ")");
	}

	public static void addColumn(SQLiteDatabase db, String table, String column, String type) {
		// SQLite rejects adding a column that already exists, so this must run only once per
		// column.
		db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
	}
}
