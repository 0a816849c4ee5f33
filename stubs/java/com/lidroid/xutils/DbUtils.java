// A small replacement of xUtils 2's DbUtils, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores entity objects in an SQLite database of the app, one table a class, by reflection: every
 * instance field of type int, long, boolean, float, double (or their boxes) or String is a column,
 * unless it is transient or @Transient. The key is the @Id field, else the field named id; an int
 * or long key is filled in on save. A table is created on its class's first use. Values always
 * go to SQLite as bound parameters.
 */
public class DbUtils {

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase database;
	private final Set<String> createdTables = new HashSet<String>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Opens (or creates) the database. When it has another version, the listener upgrades it; with
	 * no listener every table is dropped, to be created again as the classes now are.
	 */
	public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
		// Each call opens a new instance, and each instance has its own createdTables set. xUtils
		// 2 instead keeps one instance per database name and hands that same instance back on
		// later calls.
		DbUtils db = new DbUtils(context.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
		int oldVersion = db.database.getVersion();
		if (oldVersion != dbVersion) {
			if (oldVersion != 0 && listener != null) {
				listener.onUpgrade(db, oldVersion, dbVersion);
			} else if (oldVersion != 0) {
				db.dropTables();
			}
			db.database.setVersion(dbVersion);
		}
		return db;
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		try {
			TableInfo table = table(selector.getEntityType());
			List<T> list = new ArrayList<T>();
			Cursor cursor = query(selector.toSqlInfo());
			try {
				while (cursor.moveToNext()) {
					list.add((T) table.read(cursor));
				}
			} finally {
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
		try {
			List<DbModel> list = new ArrayList<DbModel>();
			Cursor cursor = query(sqlInfo);
			try {
				while (cursor.moveToNext()) {
					HashMap<String, String> row = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
					list.add(new DbModel(row));
				}
			} finally {
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void save(Object entity) throws DbException {
		try {
			insert(entity);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		try {
			database.beginTransaction();
			try {
				for (Object entity : entities) {
					insert(entity);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Updates the entity's row, found by its key; only the named columns, or all. */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		try {
			TableInfo table = table(entity.getClass());
			if (table.id == null) {
				throw new DbException("no key in " + entity.getClass().getName());
			}
			update(entity, WhereBuilder.b(table.idColumn, "=", table.id.get(entity)), updateColumnNames);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Sets the named columns (or all but the key) of the rows matching where to the entity's values. */
	public void update(Object entity, WhereBuilder where, String... updateColumnNames) throws DbException {
		try {
			TableInfo table = table(entity.getClass());
			Collection<String> columns = new ArrayList<String>(table.columns.keySet());
			columns.remove(table.idColumn);
			StringBuilder head = new StringBuilder("UPDATE ").append(table.name).append(" SET ");
			List<Object> values = new ArrayList<Object>();
			for (String column : updateColumnNames.length > 0 ? Arrays.asList(updateColumnNames) : columns) {
				Field field = table.columns.get(column);
				if (field == null) {
					throw new DbException("no column " + column + " in " + table.name);
				}
				head.append(values.isEmpty() ? "" : ", ").append(column).append(" = ?");
				values.add(field.get(entity));
			}
			execute(where.toSqlInfo(head.toString(), values.toArray()), false);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			String head = "DELETE FROM " + table(entityType).name;
			execute(where == null ? new SqlInfo(head) : where.toSqlInfo(head), false);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	/** Deletes each entity's row, found by its key. */
	public void deleteAll(List<?> entities) throws DbException {
		try {
			database.beginTransaction();
			try {
				for (Object entity : entities) {
					TableInfo table = table(entity.getClass());
					execute(WhereBuilder.b(table.idColumn, "=", table.id.get(entity)).toSqlInfo("DELETE FROM " + table.name), false);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void execNonQuery(String sql) throws DbException {
		try {
			database.execSQL(sql);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** The table of an entity class: its @Table name, else the class's simple name. */
	public static String tableName(Class<?> entityType) {
		Table table = entityType.getAnnotation(Table.class);
		return table != null ? table.name() : entityType.getSimpleName();
	}

	private void insert(Object entity) throws Exception {
		TableInfo table = table(entity.getClass());
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Field> column : table.columns.entrySet()) {
			if (column.getValue() != table.id || !table.autoId) {
				columns.append(values.isEmpty() ? "" : ", ").append(column.getKey());
				marks.append(values.isEmpty() ? "?" : ", ?");
				values.add(column.getValue().get(entity));
			}
		}
		long rowId = execute(new SqlInfo("INSERT INTO " + table.name + " (" + columns + ") VALUES (" + marks + ")",
				values.toArray()), true);
		if (table.autoId) {
			boolean isLong = table.id.getType() == long.class || table.id.getType() == Long.class;
			table.id.set(entity, isLong ? (Object) rowId : (Object) (int) rowId);
		}
	}

	/** Runs a statement that returns no rows; for an insert, returns the new row's id. */
	private long execute(SqlInfo sql, boolean insert) {
		SQLiteStatement statement = database.compileStatement(sql.getSql());
		try {
			bind(statement, sql.getBindArgs());
			if (insert) {
				return statement.executeInsert();
			}
			statement.executeUpdateDelete();
			return 0;
		} finally {
			statement.close();
		}
	}

	private Cursor query(final SqlInfo sql) {
		return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				bind(query, sql.getBindArgs());
				return new SQLiteCursor(driver, editTable, query);
			}
		}, sql.getSql(), null, null);
	}

	private static void bind(SQLiteProgram program, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			DatabaseUtils.bindObjectToProgram(program, i + 1, args[i]);
		}
	}

	/** The class's table info, its table created in this database on first use. */
	private TableInfo table(Class<?> entityType) {
		TableInfo table;
		synchronized (TABLES) {
			table = TABLES.get(entityType);
			if (table == null) {
				table = new TableInfo(entityType);
				TABLES.put(entityType, table);
			}
		}
		synchronized (createdTables) {
			if (!createdTables.contains(table.name)) {
				database.execSQL(table.createSql());
				createdTables.add(table.name);
			}
		}
		return table;
	}

	private void dropTables() {
		Cursor cursor = database.rawQuery(
				"SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
		try {
			while (cursor.moveToNext()) {
				database.execSQL("DROP TABLE " + cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
	}

	private static DbException wrap(Exception e) {
		return e instanceof DbException ? (DbException) e : new DbException(e);
	}

	/** How one entity class maps to its table. */
	private static final class TableInfo {
		final Class<?> type;
		final String name;
		final Map<String, Field> columns = new LinkedHashMap<String, Field>();
		Field id;
		String idColumn;
		boolean autoId;

		TableInfo(Class<?> type) {
			this.type = type;
			this.name = tableName(type);
			for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// In this stub a field whose type sqlType does not map is skipped, so it is
					// neither saved nor read back. That covers a @Foreign field holding another
					// entity, and types such as java.util.Date or byte[]. xUtils 2 stores foreign
					// columns and converts those types through its column converters.
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
							|| field.isAnnotationPresent(Transient.class) || sqlType(field.getType()) == null) {
						continue;
					}
					field.setAccessible(true);
					Id idAnnotation = field.getAnnotation(Id.class);
					Column column = field.getAnnotation(Column.class);
					String columnName = idAnnotation != null ? idAnnotation.column()
							: column != null ? column.column() : field.getName();
					if (!columns.containsKey(columnName)) {
						columns.put(columnName, field);
					}
					if (idAnnotation != null || (id == null && field.getName().equals("id"))) {
						id = field;
						idColumn = columnName;
					}
				}
			}
			Class<?> idType = id == null ? null : id.getType();
			autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
		}

		String createSql() {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
			for (Map.Entry<String, Field> column : columns.entrySet()) {
				sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : ", ").append(column.getKey()).append(' ')
						.append(sqlType(column.getValue().getType()));
				if (column.getValue() == id) {
					sql.append(autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
			}
			return sql.append(')').toString();
		}

		Object read(Cursor cursor) throws Exception {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object entity = constructor.newInstance();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				Field field = columns.get(cursor.getColumnName(i));
				if (field == null || cursor.isNull(i)) {
					continue;
				}
				Class<?> t = field.getType();
				if (t == int.class || t == Integer.class) {
					field.set(entity, cursor.getInt(i));
				} else if (t == long.class || t == Long.class) {
					field.set(entity, cursor.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					field.set(entity, cursor.getInt(i) != 0);
				} else if (t == float.class || t == Float.class) {
					field.set(entity, cursor.getFloat(i));
				} else if (t == double.class || t == Double.class) {
					field.set(entity, cursor.getDouble(i));
				} else {
					field.set(entity, cursor.getString(i));
				}
			}
			return entity;
		}

		static String sqlType(Class<?> t) {
			if (t == int.class || t == Integer.class || t == long.class || t == Long.class
					|| t == boolean.class || t == Boolean.class) {
				return "INTEGER";
			}
			if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
				return "REAL";
			}
			return t == String.class ? "TEXT" : null;
		}
	}
}
