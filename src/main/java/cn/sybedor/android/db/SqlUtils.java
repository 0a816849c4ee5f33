/*
 * buildWhere gives the same "column=?" form as the utils SqlUtils.equalArg.
 */
package cn.sybedor.android.db;

public class SqlUtils {

	public static String buildWhere(String column) {
		return cn.sybedor.android.utils.SqlUtils.equalArg(column);
	}
}
