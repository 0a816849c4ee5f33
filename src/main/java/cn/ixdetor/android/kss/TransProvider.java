/*
 * Serves the sybedor_trans table as one part of EkpKssProvider, translating the parent's shared
 * match ids into its own TRANS (whole table) and TRANS_ID (one row) codes. registerMatch must run
 * before registerSQLiteOpenHelper, because the helper is attached only to match ids already stored
 * in mMatchMap. Query, update and delete on an item URI add an _id condition to the caller's
 * selection, and each write that changes rows notifies observers of the URI. A single
 * DatabaseHelper built with TransItem.BUILDER owns the database until shutdown closes it.
 */
package cn.ixdetor.android.kss;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.ixdetor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import com.sybedor.log.Log;

public class TransProvider extends
        AbsSubProvider<EkpKssProvider> {
    private static final String LOG_TAG = "TransProvider";
    private static final String DATABASE = "sybedor_trans.db";
    /**
     * Read by TransItem's updateTable, which adds file_version only when upgrading to exactly this
     * version.
     */
    public static final int DB_VERSION = 6;

    /**
     * Local codes; mMatchMap translates the parent's match ids into them.
     */
    private static final int TRANS = 1;
    private static final int TRANS_ID = 2;

    private DatabaseHelper mOpenHelper;

    /**
     * Maps parent match id to local code; filled by registerMatch.
     */
    private final SparseIntArray mMatchMap = new SparseIntArray();
    /**
     * Both codes point at the same table; the row case differs only by the added _id condition.
     */
    private final SparseArray<String> mTableMap = new SparseArray<String>();

    public TransProvider(EkpKssProvider provider, String authority) {
        super(provider, authority);

        mTableMap.put(TRANS, TransItem.TABLE_NAME);
        mTableMap.put(TRANS_ID, TransItem.TABLE_NAME);
    }

    @Override
    protected boolean isSupportBulkInsert(int match) {
        return true;
    }

    @Override
    protected void registerSQLiteOpenHelper(
            SparseArray<SQLiteOpenHelper> helpers) {
        // The helper is created lazily and reused. After shutdown nulls it, the next registration
        // builds a new one.
        if (mOpenHelper == null)
            mOpenHelper = new DatabaseHelper(
                    mContext, DATABASE, DB_VERSION,
                    TransItem.BUILDER);

        // Every id stored by registerMatch gets the same helper; if this runs first, no ids map to
        // it.
        final int size = mMatchMap.size();
        for (int i = 0; i < size; i++) {
            final int match_id = mMatchMap.keyAt(i);
            helpers.put(match_id, mOpenHelper);
        }
    }

    @Override
    protected void shutdown() {
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    @Override
    public Cursor query(SQLiteDatabase db,
                        int match_id, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final int match = mMatchMap.get(match_id);

        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

        final String table = mTableMap.get(match);
        if (table != null)
            qBuilder.setTables(table);

        Cursor cursor = null;
        switch (match) {
            case TRANS_ID:
                // For trans/42 this yields 42. The selection becomes _id=42 combined by
                // SQLUtility.and with the caller's selection, and then falls into the shared
                // query.
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id"
                        + "=" + id, selection);
                // falls through
            case TRANS:
                cursor = qBuilder.query(db, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                break;
        }

        // Registers the cursor for change notifications on the requested URI, which the
        // notifyChange calls in the write methods trigger.
        cursor.setNotificationUri(mResolver, uri);
        return cursor;
    }

    @Override
    public Uri insert(SQLiteDatabase db,
                      int match_id, Uri uri, ContentValues values) {
        final int match = mMatchMap.get(match_id);
        final String table = mTableMap.get(match);

        Uri result = null;
        switch (match) {
            case TRANS:
                // Only the table URI accepts inserts. A UNIQUE clash on conflict_path makes insert
                // return -1, so no notification is sent and null is returned.
                long rowid = db.insert(table, null, values);
                if (rowid > 0) {
                    mResolver.notifyChange(uri, null, false);
                    result = ContentUris.withAppendedId(uri,
                            rowid);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return result;
    }

    @Override
    public int update(SQLiteDatabase db,
                      int match_id, Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final int match = mMatchMap.get(match_id);
        final String table = mTableMap.get(match);

        switch (match) {
            case TRANS_ID:
                long id = ContentUris.parseId(uri);

                selection = SQLUtility.and("_id"
                        + "=" + id, selection);
                break;
            case TRANS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        int count = 0;
        // The write runs under this provider's lock. Empty values are only logged and skipped, and
        // the method returns 0 without touching the database.
        synchronized (this) {
            if (!values.keySet().isEmpty()) {

                count = db.update(table, values, selection,
                        selectionArgs);
                if (count > 0) {
                    mResolver.notifyChange(uri, null);
                }
            } else {
                Log.e("ksc", this.getClass().getName()
                        + " update() values is empty.");
            }

        }
        return count;
    }

    @Override
    public int bulkInsert(SQLiteDatabase db,
                          int match, Uri uri, ContentValues[] values) {
        // Ignores the match id and always writes sybedor_trans inside one transaction, counting
        // only rows for which replace returned an id.
        int count = 0;
        DatabaseUtils.InsertHelper insertHelper = null;
        db.beginTransaction();
        try {
            insertHelper = new DatabaseUtils.InsertHelper(
                    db, TransItem.TABLE_NAME);
            for (int i = 0; i < values.length; i++) {
                ContentValues value = values[i];
                // Uses replace rather than insert, so a row with an existing conflict_path or _id
                // overwrites the old row instead of failing.
                long rowID = insertHelper.replace(value);
                if (rowID >= 0)
                    count++;
            }
            db.setTransactionSuccessful();
        } catch (SQLException exc) {
            // On an SQLException the transaction is never marked successful, so endTransaction
            // rolls the whole batch back and 0 is reported.
            count = 0;
            Log.e(LOG_TAG, "bulkInsert", exc);
        } finally {
            if (insertHelper != null)
                insertHelper.close();
            db.endTransaction();
        }

        if (count > 0) {
            mResolver.notifyChange(uri, null, false);
        }
        return count;
    }

    @Override
    public int delete(SQLiteDatabase db,
                      int match_id, Uri uri, String selection, String[] selectionArgs) {
        final int match = mMatchMap.get(match_id);
        final String table = mTableMap.get(match);

        switch (match) {
            case TRANS_ID:
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id"
                        + "=" + id, selection);
                break;
            case TRANS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // With a TRANS URI and a null selection, every row is deleted.
        final int count = db.delete(table, selection,
                selectionArgs);
        if (count > 0) {
            mResolver.notifyChange(uri, null, false);
        }
        return count;
    }

    @Override
    protected int registerMatch(UriMatcher matcher,
                                int match_id_offset) {
        // Claims two consecutive ids from the parent's offset: offset 10 gives 10 for trans and 11
        // for trans/#, where # matches a numeric segment. The returned count lets the parent skip
        // past them.
        int count = 0;
        final int TRANS_MATCH = match_id_offset + count++;
        final int TRANS_ID_MATCH = match_id_offset + count++;
        // item
        mMatchMap.put(TRANS_MATCH, TRANS);
        mMatchMap.put(TRANS_ID_MATCH, TRANS_ID);
        // 添加URI
        matcher.addURI(mAuthority, TransItem.CONTENT_NAME,
                TRANS_MATCH);
        matcher.addURI(mAuthority, TransItem.CONTENT_NAME
                + "/#", TRANS_ID_MATCH);

        return count;
    }

    @Override
    public String getType(Uri uri, int match_id) {
        // Directory and item MIME types share the authority plus the trans suffix, for example
        // vnd.android.cursor.dir/<authority>.trans.
        final int match = mMatchMap.get(match_id);
        switch (match) {
            case TRANS:
                return "vnd.android.cursor.dir/" + mAuthority + "."
                        + TransItem.CONTENT_NAME;
            case TRANS_ID:
                return "vnd.android.cursor.item/" + mAuthority
                        + "." + TransItem.CONTENT_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

}
