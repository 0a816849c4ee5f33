/*
 * Holds one database row as typed column values, split into the values last loaded or committed
 * (mValues) and pending edits (mChangedValues). Reads look at the pending edits first. Setters
 * record an edit only when it differs from the loaded value. Commit methods write only the pending
 * edits, then fold them into the loaded values and clear them. The row id in _ID picks the path:
 * an id of 0 or below means no stored row, so commit inserts, while a positive id gives a content
 * URI for update, reload and delete. AbsHelperData keeps the same bookkeeping but targets a SQLite
 * table by name.
 */
package cn.ixdetor.android.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.sybedor.android.utils.MoreCloseables;

import com.sybedor.log.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.LangUtils;

public abstract class AbsData implements BaseColumns {
	private static final String LOG_TAG = "AbsData";

	/**
	 * Column sets that init reads by type and that the setters check keys against. A null set
	 * reads nothing, and its setter then accepts any non-empty key.
	 */
	private final Set<String> COLUMNS_INT;
	private final Set<String> COLUMNS_LONG;
	private final Set<String> COLUMNS_STR;
	private final Set<String> COLUMNS_BOOL;
	/**
	 * When true, columns absent from the cursor are skipped. When false, init does not skip them
	 * and reads at the -1 index that getColumnIndex returned.
	 */
	private final boolean mIgnoreNotExist;
	/**
	 * Values as last loaded from a cursor or committed; this is the baseline the setters compare
	 * against.
	 */
	private final ContentValues mValues;
	/**
	 * Pending edits keyed by column; needCommitChange is true whenever this holds any entry.
	 */
	private final ContentValues mChangedValues;

	protected AbsData(Set<String> columns_Str, Set<String> columns_Int,
			Set<String> columns_Long, Set<String> columns_Bool) {
		this(true, columns_Str, columns_Int, columns_Long, columns_Bool);
	}

	protected AbsData(boolean ignoreNotExist, Set<String> columns_Str,
			Set<String> columns_Int, Set<String> columns_Long,
			Set<String> columns_Bool) {
		mIgnoreNotExist = ignoreNotExist;
		COLUMNS_INT = columns_Int;
		COLUMNS_LONG = columns_Long;
		COLUMNS_STR = columns_Str;
		COLUMNS_BOOL = columns_Bool;

		mValues = new ContentValues();
		mChangedValues = new ContentValues();
	}

	/**
	 * Builds the empty holder first, so the column sets and both maps exist before init fills
	 * mValues from the cursor.
	 */
	protected AbsData(Cursor c, boolean ignoreNotExist,
			Set<String> columns_Str, Set<String> columns_Int,
			Set<String> columns_Long, Set<String> columns_Bool) {
		this(ignoreNotExist, columns_Str, columns_Int, columns_Long,
				columns_Bool);
		init(c, ignoreNotExist);
	}

	/**
	 * Copies each listed column from the cursor's current row into mValues by type, overwriting
	 * earlier values but leaving pending edits alone; the caller must have the cursor on a row.
	 * Booleans are normalised, so a stored 5 becomes 1.
	 */
	private void init(Cursor c, boolean ignoreNotExist) {
		Set<String> columns_Str = this.COLUMNS_STR;
		Set<String> columns_Int = this.COLUMNS_INT;
		Set<String> columns_Long = this.COLUMNS_LONG;
		Set<String> columns_Bool = this.COLUMNS_BOOL;

		if (columns_Str != null) {
			for (String str : columns_Str) {
				int index = c.getColumnIndex(str);
				if (index < 0 && ignoreNotExist) {
					continue;
				}

				mValues.put(str, c.getString(index));
			}
		}

		if (columns_Long != null) {
			for (String str : columns_Long) {
				int index = c.getColumnIndex(str);
				if (index < 0 && ignoreNotExist) {
					continue;
				}

				mValues.put(str, c.getLong(index));
			}
		}

		if (columns_Int != null) {
			for (String str : columns_Int) {
				int index = c.getColumnIndex(str);
				if (index < 0 && ignoreNotExist) {
					continue;
				}

				mValues.put(str, c.getInt(index));
			}
		}

		if (columns_Bool != null) {
			for (String str : columns_Bool) {
				int index = c.getColumnIndex(str);
				if (index < 0 && ignoreNotExist) {
					continue;
				}

				mValues.put(str, c.getInt(index) == 0 ? 0 : 1);
			}
		}
	}

	/**
	 * Returns the pending edit if the key has one, even a null one, else the loaded value. The
	 * cast is unchecked, so a wrong T fails only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		Object tmp = mChangedValues.containsKey(key) ? mChangedValues.get(key)
				: mValues.get(key);
		return (T) tmp;
	}

	/**
	 * Setting a value equal to the loaded one drops any pending edit. For example, load name "a",
	 * set "b", then set "a" again, and that column is no longer pending.
	 */
	protected void setString(String key, String value) {
		if (TextUtils.isEmpty(key) || (COLUMNS_STR != null && !COLUMNS_STR.contains(key))) {
			throw new IllegalArgumentException(key + " is not a String column.");
		}

		if (LangUtils.equals(mValues.getAsString(key), value)) {
			mChangedValues.remove(key);
		} else {
			mChangedValues.put(key, value);
		}
	}

	public String getString(String key) {
		String result;
		if (mChangedValues.containsKey(key)) {
			result = mChangedValues.getAsString(key);
		} else {
			result = mValues.getAsString(key);
		}
		return result;
	}

	protected void setLong(String key, long value) {
		if (TextUtils.isEmpty(key) || (COLUMNS_LONG != null && !COLUMNS_LONG.contains(key))) {
			throw new IllegalArgumentException(key + " is not a long column.");
		}

		if (LangUtils.equals(mValues.getAsLong(key), value)) {
			mChangedValues.remove(key);
		} else {
			mChangedValues.put(key, value);
		}
	}

	/**
	 * Returns -1 when neither map yields a non-null Long for the key.
	 */
	public long getLong(String key) {
		Long result;
		if (mChangedValues.containsKey(key)) {
			result = mChangedValues.getAsLong(key);
		} else {
			result = mValues.getAsLong(key);
		}
		return (result == null) ? -1 : result.longValue();
	}

	protected void setInt(String key, int value) {
		if (TextUtils.isEmpty(key) || (COLUMNS_INT != null && !COLUMNS_INT.contains(key))) {
			throw new IllegalArgumentException(key + " is not a int column.");
		}
		_setInt(key, value);
	}

	/**
	 * Shared by setInt and setBoolean, so a boolean edit is stored as the integer 1 or 0 and
	 * compared against the loaded integer.
	 */
	private final void _setInt(String key, int value) {
		if (LangUtils.equals(mValues.getAsInteger(key), value)) {
			mChangedValues.remove(key);
		} else {
			mChangedValues.put(key, value);
		}
	}

	public int getInt(String key) {
		Integer result;
		if (mChangedValues.containsKey(key)) {
			result = mChangedValues.getAsInteger(key);
		} else {
			result = mValues.getAsInteger(key);
		}
		return (result == null) ? -1 : result.intValue();
	}

	/**
	 * A null value fails on unboxing before any edit is recorded.
	 */
	protected void setBoolean(String key, Boolean value) {
		if (TextUtils.isEmpty(key) || (COLUMNS_BOOL != null && !COLUMNS_BOOL.contains(key))) {
			throw new IllegalArgumentException(key + " is not a bool column.");
		}

		_setInt(key, value.booleanValue() ? 1 : 0);
	}

	/**
	 * Any non-zero integer reads as true, and a missing key yields getInt's -1, so it also reads
	 * as true.
	 */
	public boolean getBoolean(String key) {
		return getInt(key) != 0;
	}

	protected abstract Uri getBaseUri();

	/**
	 * An id of 0 or below, including the -1 for a missing _ID, means no stored row yet.
	 */
	public int getId() {
		return getInt(_ID);
	}

	public boolean needCommitChange() {
		return mChangedValues.size() > 0;
	}

	/**
	 * Without a URI, the edits are inserted as a new row and the id parsed from the returned URI
	 * is recorded through setInt, so it is folded in below with the other edits. A null insert
	 * result returns early and keeps every edit pending. With a URI, only the pending columns are
	 * updated.
	 */
	public void commitChange(ContentResolver cr) {
		if (needCommitChange()) {
			Uri u = getUri();
			if (null == u) {
				u = cr.insert(getBaseUri(), mChangedValues);
				if (u == null) {
					return;
				}
				setInt(_ID, (int) ContentUris.parseId(u));
			} else {
				if (!mChangedValues.keySet().isEmpty()) {
					cr.update(u, mChangedValues, null, null);
				} else {
					Log.e("ksc", "mChangedValues is empty.");
				}
			}
			mValues.putAll(mChangedValues);
			mChangedValues.clear();
		}
	}

	/**
	 * Queries the row's own URI. A missing row drops the loaded _ID, so unless a pending edit
	 * holds an id the object reads as unsaved and a later commit inserts again.
	 */
	public void reload(ContentResolver cr, boolean cleanChange) {
		Uri u = getUri();
		if (u == null) {
			if (cleanChange) {
				mChangedValues.clear();
			}
		} else {
			Cursor c = null;
			try {
				c = cr.query(u, null, null, null, null);
				if (c == null) {
					return;
				}
				if (c.moveToFirst()) {
					reload(c, cleanChange);
				} else {
					mValues.remove(_ID);
					if (cleanChange) {
						mChangedValues.clear();
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Works on the cursor's current row. When this object already has an id and the row's _ID
	 * differs, for example id 5 against a row with _ID 7, nothing is loaded and only the optional
	 * clearing of edits happens. A null cursor takes the same path.
	 */
	public void reload(Cursor c, boolean cleanChange) {
		int id = getId();
		if (c == null || (id > 0 && id != c.getInt(c.getColumnIndexOrThrow(_ID)))) {
			if (cleanChange) {
				mChangedValues.clear();
			}
			return;
		}

		init(c, mIgnoreNotExist);

		if (cleanChange) {
			mChangedValues.clear();
		} else { // clean same values.
			// Keeps only edits that still differ from the freshly loaded values; a pending "x" is
			// dropped when the reloaded row already holds "x". Keys are gathered first and removed
			// afterwards, so the loop never changes the map it is iterating.
			HashSet<String> needDelKeys = new HashSet<String>();
			for (Map.Entry<String, Object> entry : mChangedValues.valueSet()) {
				String key = entry.getKey();
				Object obj = entry.getValue();

				if (LangUtils.equals(obj, mValues.get(key))) {
					needDelKeys.add(key);
				}
			}

			for (String key : needDelKeys) {
				mChangedValues.remove(key);
			}
		}

	}

	/**
	 * Deletes the stored row but leaves both value maps as they are, so getId still returns the
	 * old id.
	 */
	public void delete(ContentResolver cr) {
		Uri u = getUri();
		if (u == null) {
			return;
		}

		cr.delete(u, null, null);
	}

	/**
	 * Returns a copy of the pending edits. With commit true they also become the baseline without
	 * being written anywhere.
	 */
	public ContentValues getUncommitedValues(boolean commit) {
		ContentValues v = new ContentValues(mChangedValues);
		if (commit) {
			mValues.putAll(mChangedValues);
			mChangedValues.clear();
		}
		return v;
	}

	/**
	 * The copy lays the pending edits over the loaded values, so an edited column reports its new
	 * value. _ID is removed only from the returned copy.
	 */
	public ContentValues getAllValues(boolean withId, boolean commit) {
		ContentValues v = new ContentValues(mValues);
		v.putAll(mChangedValues);

		if (commit) {
			mValues.putAll(mChangedValues);
			mChangedValues.clear();
		}
		if (!withId) {
			v.remove(_ID);
		}
		return v;
	}

	/**
	 * Returns null for an unsaved object; a subclass supplies the base URI that the id is appended
	 * to.
	 */
	public Uri getUri() {
		int id = getId();
		Uri u = null;
		if (id > 0) {
			u = ContentUris.withAppendedId(getBaseUri(), id);
		}
		return u;
	}

	/**
	 * Variant for rows kept in a plain SQLite table. The provider-based methods all throw, and the
	 * overloads below take a database or an ExternalDatabaseHelper and address the row by _ID in
	 * getTableName().
	 */
	public abstract static class AbsHelperData extends AbsData {
		public AbsHelperData(Set<String> columns_Str,
				Set<String> columns_Int, Set<String> columns_Long,
				Set<String> columns_Bool) {
			super(columns_Str, columns_Int, columns_Long, columns_Bool);
		}

		public AbsHelperData(Cursor c, boolean ignoreNotExist,
				Set<String> columns_Str, Set<String> columns_Int,
				Set<String> columns_Long, Set<String> columns_Bool) {
			super(c, ignoreNotExist, columns_Str, columns_Int, columns_Long,
					columns_Bool);
		}

		public AbsHelperData(boolean ignoreNotExist,
				Set<String> columns_Str, Set<String> columns_Int,
				Set<String> columns_Long, Set<String> columns_Bool) {
			super(ignoreNotExist, columns_Str, columns_Int, columns_Long,
					columns_Bool);
		}

		@Override
		protected Uri getBaseUri() {
			throw new UnsupportedOperationException(
					"AbsHelperData not put in Provider, not support getBaseUri().");
		}

		@Override
		public Uri getUri() {
			throw new UnsupportedOperationException(
					"AbsHelperData not put in Provider, not support getUri().");
		}

		@Override
		public void commitChange(ContentResolver cr) {
			throw new UnsupportedOperationException(
					"AbsHelperData not put in Provider, not support commitChange(ContentResolver).");
		}

		@Override
		public void reload(ContentResolver cr, boolean cleanChange) {
			throw new UnsupportedOperationException(
					"AbsHelperData not put in Provider, not support reload(ContentResolver, boolean).");
		}

		@Override
		public void delete(ContentResolver cr) {
			throw new UnsupportedOperationException(
					"AbsHelperData not put in Provider, not support delete(ContentResolver).");
		}

		/**
		 * Does nothing when there are no edits or no helper. Any exception is logged and
		 * swallowed, and the edits stay pending.
		 */
		public void commitChange(ExternalDatabaseHelper dbHelper) {
			if (!needCommitChange()) {
				return;
			}

			if (null == dbHelper) {
				return;
			}

			int id = getId();
			try {
				// replace() stands in for insert. Its row id is cast to int, and a result of 0 or
				// below leaves the id unset and the pending edits for a retry.
				if (id <= 0) {
					id = (int) dbHelper.replace(getTableName(), null,
							super.mChangedValues);
					if (id > 0) {
						setInt(_ID, id);
					} else {
						return;
					}
				} else {
					// The update's row count is not checked, so the edits are folded in even when
					// no row matched the id.
					dbHelper.update(getTableName(), super.mChangedValues, _ID + "="
							+ id, null);
				}
				super.mValues.putAll(super.mChangedValues);
				super.mChangedValues.clear();
			} catch (Exception e) {
				Log.w(LOG_TAG, "Exception in commitChange() for Local DB", e);
			}
		}

		/**
		 * Same steps as the ExternalDatabaseHelper overload, run directly against the given
		 * database.
		 */
		public void commitChange(SQLiteDatabase db) {
			if (!needCommitChange()) {
				return;
			}

			if (null == db) {
				return;
			}

			int id = getId();
			try {
				if (id <= 0) {
					id = (int) db.replace(getTableName(), null, super.mChangedValues);
					if (id > 0) {
						setInt(_ID, id);
					} else {
						return;
					}
				} else {
					db.update(getTableName(), super.mChangedValues,
							_ID + "=" + id, null);
				}

				super.mValues.putAll(super.mChangedValues);
				super.mChangedValues.clear();
			} catch (Exception e) {
				Log.w(LOG_TAG, "Exception in commitChange() for Local DB", e);
			}
		}

		/**
		 * Without a positive id there is no row to query. The cursor is closed quietly in every
		 * case, and for an ExternalDatabaseHelper cursor that also releases the helper's lock.
		 */
		public void reload(ExternalDatabaseHelper dbHelper, boolean clearChange) {
			int id = getId();
			if (id <= 0) {
				if (clearChange) {
					super.mChangedValues.clear();
				}
				return;
			}

			Cursor c = null;
			try {
				c = dbHelper.query(getTableName(), null, _ID + "=" + id, null,
						null, null, null);
				if (c.moveToFirst()) {
					reload(c, clearChange);
				} else {
					// A missing row drops the loaded _ID, as the provider reload does.
					super.mValues.remove(_ID);
					if (clearChange) {
						super.mChangedValues.clear();
					}
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "Exception in reload() for Local DB.", e);
			} finally {
				MoreCloseables.closeQuietly(LOG_TAG, c);
			}
		}

		/**
		 * Deletes by id and logs any exception; the local values, including the id, stay
		 * unchanged.
		 */
		public void delete(ExternalDatabaseHelper dbHelper) {
			int id = getId();
			if (id <= 0) {
				return;
			}

			try {
				dbHelper.delete(getTableName(), _ID + "=" + id, null);
			} catch (Exception e) {
				Log.w(LOG_TAG, "Exception in delete() for Local DB.", e);
			}
		}

		protected abstract String getTableName();
	}
}
