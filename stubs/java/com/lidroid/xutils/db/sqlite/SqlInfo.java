// A small replacement of xUtils 2's SqlInfo, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.db.sqlite;

import java.util.Arrays;

/**
 * An SQL statement with the values bound to its ? placeholders.
 */
public class SqlInfo {
	private final String sql;
	private final Object[] bindArgs;

	public SqlInfo(String sql, Object... bindArgs) {
		this.sql = sql;
		this.bindArgs = bindArgs == null ? new Object[0] : bindArgs;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getBindArgs() {
		return bindArgs;
	}

	@Override
	public String toString() {
		return bindArgs.length == 0 ? sql : sql + " " + Arrays.toString(bindArgs);
	}
}
