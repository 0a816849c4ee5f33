/*
 * Keeps one row in the kss_file_task table for each (path, type, extra) key. The row records when
 * a task started and when it last succeeded. syncWithDB loads the matching row once per instance.
 * commitStart stamps the task time and writes the row. commitEnd clears that stamp for a started
 * record and stores the outcome, and it sets the update time only on success. isNeedRefresh
 * compares the age of the update time with a limit that depends on the type.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.ixdetor.android.utils.AbsData;
import cn.ixdetor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.HashSet;

class DBTask extends AbsData {
	/**
	 * 45 days is 3,888,000,000 ms.
	 */
	private static final long EXPIRE_TIME = 45L * 24 * 60 * 60 * 1000;	//45 days
	/**
	 * A 5-second limit, used only for the two diff types.
	 */
	private static final long CURSOR_EXPIRE_TIME = 5000L;
	
	public static final int TYPE_FOLDER_FILTER = 0;
	public static final int TYPE_METADATA = 1;
	public static final int TYPE_SHARE_METADATA = 2;
	public static final int TYPE_SHAREINFO = 3;
	public static final int TYPE_SHARE_USER = 4;
	public static final int TYPE_FILEDIFF = 5;
	public static final int TYPE_SHAREDIFF = 6;
	public static final int TYPE_GROUPINFO = 7;
	public static final int TYPE_GROUPFILELIST = 8;
	/**
	 * The valid types run from 0 to 8, and syncWithDB checks against these bounds.
	 */
	private static final int TYPE_MAX = TYPE_GROUPFILELIST;
	private static final int TYPE_MIN = TYPE_FOLDER_FILTER;
	
	private static final String COLUMN_KEY = "_id";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_EXTRA = "extra";
	private static final String COLUMN_UTIME = "update_time";
	private static final String COLUMN_TTIME = "task_time";
	private static final String COLUMN_SUCCESS = "success";
	
	/**
	 * The column names are grouped by value type and passed to AbsData's constructor.
	 */
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	static {
		COLUMNS_INT.add(COLUMN_KEY);
		
		COLUMNS_STR.add(COLUMN_PATH);

		COLUMNS_INT.add(COLUMN_TYPE);
		
		COLUMNS_STR.add(COLUMN_EXTRA);
		
		COLUMNS_LONG.add(COLUMN_UTIME);
		COLUMNS_LONG.add(COLUMN_TTIME);
		
		COLUMNS_BOOL.add(COLUMN_SUCCESS);
	}

	/**
	 * The selection covers path, type and extra, and syncWithDB supplies its arguments in that
	 * same order.
	 */
	private static final String WHERE = SQLUtility.getSelectionAnd(
			COLUMN_PATH, COLUMN_TYPE, COLUMN_EXTRA);
	
	private static Uri sContentUri = null;
	
	static Uri getContentUri() {
		if (sContentUri == null)
			sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), 
					"file_task");
		return sContentUri;
	}
	
	/**
	 * Set only after syncWithDB finishes, so the database is read at most once per instance unless
	 * syncWithDB is called again directly.
	 */
	private boolean queryed;
	
	public DBTask(String path, int type, String extra) {
		super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		
		setString(COLUMN_PATH, path);
		setInt(COLUMN_TYPE, type);
		setString(COLUMN_EXTRA, extra);
		
		queryed = false;
	}

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

	public void syncWithDB(Context context) {
		final String path = getString(COLUMN_PATH);
		final int type = getInt(COLUMN_TYPE);
		final String extra = getString(COLUMN_EXTRA);
		
		// Throws for a null path or a type outside 0 to 8.
		if (path == null || type < TYPE_MIN || type > TYPE_MAX) {
			throw new IllegalArgumentException();
		}
		
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(getContentUri(), null, WHERE, 
					new String[] {path, String.valueOf(type), 
						extra == null ? "" : extra}, null);
			// When no row matches, the object keeps the values given to the constructor.
			if (c.moveToFirst()) {
				reload(c, false);
			}
		} finally {
			try {
				// Any exception thrown while closing the cursor is ignored.
				c.close();
			} catch (Exception e) {}
		}
		queryed = true;
	}
	
	private void syncIfNot(Context context) {
		if (!queryed) {
			syncWithDB(context);
		}
	}
	
	public synchronized void commitStart(Context context) {
		syncIfNot(context);
		setLong(COLUMN_TTIME, System.currentTimeMillis());
		commitChange(context.getContentResolver());
	}

	public synchronized void commitEnd(Context context, boolean success) {
		syncIfNot(context);
		// The fields change only for a record that has a row id above 0 and a non-zero task time.
		// Otherwise the current state is committed unchanged.
		if (isStarted()) {
			setLong(COLUMN_TTIME, 0l);
			setBoolean(COLUMN_SUCCESS, success);
			if (success) {
				// The update time advances only on success, so a failed run leaves the record due
				// for refresh.
				setLong(COLUMN_UTIME, System.currentTimeMillis());
			}
		}
		commitChange(context.getContentResolver());
	}

	private boolean isStarted() {
		return getId() > 0 && (getLong(COLUMN_TTIME) != 0);
	}
	
	public synchronized boolean isNeedRefresh() {
		int type = getInt(COLUMN_TYPE);
		final long burden;
		if (type == TYPE_SHAREDIFF || type == TYPE_FILEDIFF)
			burden = CURSOR_EXPIRE_TIME;
		else
			burden = EXPIRE_TIME;
		// For example, a TYPE_FILEDIFF record updated 3 s ago gives 3000 > 5000, which is false. A
		// TYPE_METADATA record updated 46 days ago is past its limit. A negative id always needs a
		// refresh.
		return getId() < 0 
				|| System.currentTimeMillis() - getLong(COLUMN_UTIME) > burden;
	}
	
	protected boolean isForShare() {
		// The share-related types are 2, 3, 4 and 6.
		switch(getInt(COLUMN_TYPE)) {
			case TYPE_SHAREINFO:
			case TYPE_SHARE_METADATA:
			case TYPE_SHARE_USER:
			case TYPE_SHAREDIFF:
				return true;
			default:
				return false;
		}
		
	}
	
	
	static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder("kss_file_task") {
		@Override
		public void createTable(Context context, SQLiteDatabase db) {
			StringBuilder args = new StringBuilder();
			args.append(COLUMN_KEY).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			args.append(COLUMN_PATH).append(" TEXT NOT NULL, ");
			// A missing type is stored as TYPE_METADATA (1). success is stored as the integer 0 or
			// 1.
			args.append(COLUMN_TYPE).append(" INTEGER NOT NULL DEFAULT ").append(TYPE_METADATA).append(", ");
			args.append(COLUMN_EXTRA).append(" TEXT, ");
			args.append(COLUMN_UTIME).append(" LONG NOT NULL DEFAULT ").append(0).append(", ");
			args.append(COLUMN_TTIME).append(" LONG NOT NULL DEFAULT ").append(0).append(", ");
			args.append(COLUMN_SUCCESS).append(" INTEGER NOT NULL DEFAULT 0");
			SQLUtility.createTable(db, "kss_file_task", args.toString());
		}
	};
}
