// A small replacement of xUtils 2's WhereBuilder, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * A WHERE clause of conditions joined by AND, each "column op ?" with its value bound as a
 * parameter. With "in" the value is an array; "=" and "!=" with null become IS [NOT] NULL.
 */
public class WhereBuilder {
	private final StringBuilder clause = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		if (clause.length() > 0) {
			clause.append(" AND ");
		}
		clause.append(column);
		if (value == null && ("=".equals(op) || "!=".equals(op))) {
			clause.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		} else if ("in".equalsIgnoreCase(op)) {
			clause.append(" IN (");
			for (int i = 0; i < Array.getLength(value); i++) {
				clause.append(i == 0 ? "?" : ",?");
				args.add(Array.get(value, i));
			}
			clause.append(')');
		} else {
			clause.append(' ').append(op).append(" ?");
			args.add(value);
		}
		return this;
	}

	/**
	 * The statement head, this WHERE clause after it, and the head's values followed by the
	 * clause's as bound values.
	 */
	public SqlInfo toSqlInfo(String head, Object... headArgs) {
		List<Object> all = new ArrayList<Object>();
		for (Object arg : headArgs) {
			all.add(arg);
		}
		all.addAll(args);
		return new SqlInfo(head + " WHERE " + clause, all.toArray());
	}

	@Override
	public String toString() {
		return new SqlInfo(clause.toString(), args.toArray()).toString();
	}
}
