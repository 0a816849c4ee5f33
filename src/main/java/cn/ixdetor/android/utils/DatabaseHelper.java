/*
 * Opens a SQLite database whose tables are defined by DBBuilder objects. Creation runs each
 * builder's createTable, and an upgrade either migrates every table inside one transaction or
 * drops and recreates them all.
 */
package cn.ixdetor.android.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sybedor.log.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private final Context mContext;
	private final int mDbVersion;
	private final DBBuilder[] mBuilders;

	public DatabaseHelper(Context context, String name, int version,
			DBBuilder... builders) {
		super(context, name, null, version);
		mContext = context;
		mDbVersion = version;
		mBuilders = builders;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (mBuilders != null) {
			Log.i("DatabaseHelper", "create db:" + db.getPath());
			for (DBBuilder builder : mBuilders) {
				builder.createTable(mContext, db);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// mDbVersion is the version passed to SQLiteOpenHelper. The && stops calling updateTable
		// after the first false, and the transaction is marked successful unless an SQLException
		// escapes.
		if (oldVersion < mDbVersion) {
			db.beginTransaction();
			boolean updateSucess = true;

			try {
				for (DBBuilder builder : mBuilders) {
					updateSucess = (updateSucess && builder.updateTable(db,
							oldVersion, newVersion));
				}

				if (updateSucess) {
					oldVersion = mDbVersion;
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e("DatabaseHelper", "Update DB failed.", e);
			} finally {
				db.endTransaction();
			}
		}

		// Reached when a builder returned false or threw an SQLException, since oldVersion then
		// still differs from mDbVersion. Every table is dropped and created afresh, losing its
		// rows.
		if (oldVersion != mDbVersion && mBuilders != null) {
			Log.w("DatabaseHelper", "Destroying all old data.");
			for (DBBuilder builder : mBuilders) {
				builder.dropTable(db);
			}
			onCreate(db);
		}
	}

	public static interface DBBuilder {
		void createTable(Context context, SQLiteDatabase db);

		void dropTable(SQLiteDatabase db);

		boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	public static abstract class AbsDBBuilder implements DBBuilder {
		private final String TABLE_NAME;

		protected AbsDBBuilder(String tableName) {
			TABLE_NAME = tableName;
		}

		public void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

		/**
		 * Returning false makes an upgrade drop and recreate the tables unless the subclass
		 * migrates.
		 */
		public boolean updateTable(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			return false;
		}
	}
}
