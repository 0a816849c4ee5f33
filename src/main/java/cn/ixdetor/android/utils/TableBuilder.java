package cn.ixdetor.android.utils;

/**
 * Builds one named table of a DatabaseHelper.
 */
public abstract class TableBuilder extends DatabaseHelper.AbsDBBuilder {
	protected final String mTableName;

	protected TableBuilder(String tableName) {
		super(tableName);
		mTableName = tableName;
	}
}
