/*
 * Thin forwarders that join two selections with AND and build a single "column=?" selection.
 */
package cn.sybedor.android.db;

import android.database.DatabaseUtils;

import cn.sybedor.android.utils.SqlUtils;

public class SelectionUtils {

	public static String concatenateWhere(String a, String b) {
		return DatabaseUtils.concatenateWhere(a, b);
	}

	public static String whereColumn(String column) {
		return SqlUtils.equalArg(column);
	}
}
