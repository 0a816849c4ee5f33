// A small replacement of xUtils 2's Selector, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.DbUtils;

/**
 * A query for the rows of one entity class (DbUtils.findAll/findFirst): conditions, order, limit.
 * toString() gives the SQL with its bound values.
 */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;
	private int limit = -1;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Selector and(String column, String op, Object value) {
		if (where == null) {
			return where(column, op, value);
		}
		where.and(column, op, value);
		return this;
	}

	public Selector orderBy(String column) {
		orderBy = column;
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public SqlInfo toSqlInfo() {
		String head = "SELECT * FROM " + DbUtils.tableName(entityType);
		SqlInfo sql = where == null ? new SqlInfo(head) : where.toSqlInfo(head);
		String tail = (orderBy == null ? "" : " ORDER BY " + orderBy) + (limit < 0 ? "" : " LIMIT " + limit);
		return new SqlInfo(sql.getSql() + tail, sql.getBindArgs());
	}

	@Override
	public String toString() {
		return toSqlInfo().toString();
	}
}
