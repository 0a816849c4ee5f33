package cn.ixdetor.android.utils;

/**
 * Builds one table of an ExternalDatabaseHelper, for AbsHelperData rows.
 */
public abstract class HelperTableBuilder extends TableBuilder {

	protected HelperTableBuilder(String tableName) {
		super(tableName);
	}
}
