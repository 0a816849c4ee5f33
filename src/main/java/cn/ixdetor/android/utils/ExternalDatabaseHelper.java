/*
 * Wraps a SQLite database file with a use counter. Each replace, delete, update and query holds
 * the lock for the length of the call, and a query keeps holding it until its returned cursor is
 * closed. When the count falls to zero in read-only mode, the database is closed. Any SQLException
 * closes the helper and is rethrown. Opening and closing also start and stop an optional file
 * observer.
 */
package cn.ixdetor.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import cn.sybedor.android.log.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class ExternalDatabaseHelper extends DatabaseHelper {
	private int mMode;
	private File mDBFile, mFileRoot;
	private FileObserverManager.AbsFileObserver mObserver;
	/**
	 * Counts the operations and open cursors using the database; lock and unlock change it under
	 * the helper's monitor.
	 */
	private AtomicInteger mLockNum = new AtomicInteger();
	private boolean mLockingEnabled;

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

		db.setLockingEnabled(mLockingEnabled);

		if (mObserver != null) {
			mObserver.startWatching();
		}
	}

	public synchronized void lock() {
		mLockNum.incrementAndGet();
	}

	public synchronized void unlock() {
		// Only read-only mode closes here, so a writable database stays open once the count
		// reaches zero.
		if (mLockNum.decrementAndGet() <= 0) {
			if (SQLiteDatabase.OPEN_READONLY == mMode) {
				close();
			}
		}
	}

	public long replace(String table, String nullColumnHack, ContentValues values) {
		long retRowID = -1;
		lock();
		try {
			// Proceeds when no root directory is set, the file exists, or the root is writable.
			// Otherwise the SQLiteDiskIOException, being an SQLException, is caught below, closes
			// the helper and reaches the caller.
			if (mFileRoot == null || mDBFile.exists() || mFileRoot.canWrite()) {
				SQLiteDatabase db = getWritableDatabase();
				retRowID = db.replace(table, nullColumnHack, values);
			} else {
				throw new SQLiteDiskIOException("Target file not exist.");
			}
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			unlock();
		}

		return retRowID;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		int effectRows = 0;
		lock();
		try {
			if (mFileRoot == null || mDBFile.exists() || mFileRoot.canWrite()) {
				SQLiteDatabase db = getWritableDatabase();
				effectRows = db.delete(table, whereClause, whereArgs);
			} else {
				throw new SQLiteDiskIOException("Target file not exist.");
			}
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			unlock();
		}
		return effectRows;
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		int retNum = 0;
		lock();
		try {
			if (mFileRoot == null || mDBFile.exists() || mFileRoot.canWrite()) {
				SQLiteDatabase db = getWritableDatabase();
				retNum = db.update(table, values, whereClause, whereArgs);
			} else {
				throw new SQLiteDiskIOException("Target file not exist.");
			}
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			unlock();
		}
		return retNum;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		Cursor retCursor = null;
		boolean success = false;
		lock();
		try {
			if (mFileRoot == null || mDBFile.exists() || mFileRoot.canWrite()) {
				SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
				if (cursor != null) {
					retCursor = new ExternalDatabaseCursor(cursor);
					success = true;
				}
			} else {
				throw new SQLiteDiskIOException("Target file not exist.");
			}
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			// On success the lock stays held and is released by the wrapper cursor's close. Every
			// failure path, including a null cursor, releases it here.
			if (!success) {
				unlock();
			}
		}
		return retCursor;
	}

	private class ExternalDatabaseCursor extends CursorWrapper {
		private boolean closed = false;

		public ExternalDatabaseCursor(Cursor cursor) {
			super(cursor);
		}

		/**
		 * The closed flag makes repeated close calls release the lock at most once.
		 */
		@Override
		public synchronized void close() {
			super.close();
			if (!closed) {
				unlock();
				closed = true;
			}
		}
	}

	@Override
	public void close() {
		if (mObserver != null) {
			mObserver.stopWatching();
		}
		Log.v("ExternalDatabaseHelper", "Close DB:" + mDBFile);

		super.close();
	}

	protected ExternalDatabaseHelper() {
		super(null, null, 1, (DBBuilder[]) null);
	}
}
