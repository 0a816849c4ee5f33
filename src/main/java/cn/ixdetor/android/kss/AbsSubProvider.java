package cn.ixdetor.android.kss;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Handles part of a parent provider's URIs. The parent supplies the database and the match code to
 * each method.
 */
public abstract class AbsSubProvider<T extends ContentProvider> {
    protected final T mParent;
    protected final Context mContext;
    protected final ContentResolver mResolver;

    protected final String mAuthority;

    protected final String DIR_BASE_TYPE;
    protected final String ITEM_BASE_TYPE;

    public AbsSubProvider(T parent, String authority) {
        mParent = parent;
        mContext = parent.getContext();
        mResolver = mContext.getContentResolver();

        mAuthority = authority;

        // These are MIME type prefixes built from the authority. For example, "kss" gives
        // "vnd.android.cursor.dir/kss".
        DIR_BASE_TYPE = "vnd.android.cursor.dir/" + authority;
        ITEM_BASE_TYPE = "vnd.android.cursor.item/" + authority;
    }

    /**
     * Inherit this to implement the getType() method.
     */
    public abstract String getType(Uri uri, int matchCode);

    /**
     * Inherit this to implement the query() method.
     */
    public abstract Cursor query(SQLiteDatabase db, int matchCode, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder);

    /**
     * Inherit this to implement the insert() method.
     */
    public abstract Uri insert(SQLiteDatabase db, int matchCode, Uri uri,
            ContentValues values);

    protected String[] getCallMathed() {
        // Returns null by default, meaning no call methods are declared.
        return null;
    }

    public Bundle call(String method, String arg, Bundle extra) {
        return null;
    }
    
    protected boolean isSupportBulkInsert(int matchCode) {
        // The default false must be overridden together with bulkInsert for each code that
        // supports it.
        return false;
    }

    /**
     * Inherit this to implement the bulkInsert() method.
     * Please declare "isSupportBulkInsert()" method to indicate that which code you are support
     * otherwise will throw a UnsupportedOperationException 
     */
    public int bulkInsert(SQLiteDatabase db, int matchCode, Uri uri,
            ContentValues[] values) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " not support bulkInsert");
    }
    //===== ===== ===== ===== REG Start ===== ===== ===== =====
    protected int[] getMatchForApplyBatch() {
        // Returns null by default. Subclasses that return codes here must also override
        // applyBatch, which otherwise throws.
        return null;
    }
    public ContentProviderResult[] applyBatch(SQLiteDatabase db, int matchCode, 
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " not support applyBatch");
    }
    //===== ===== ===== ===== REG End ===== ===== ===== =====

    /**
     * Inherit this to implement the delete() method.
     */
    public abstract int delete(SQLiteDatabase db, int matchCode, Uri uri,
            String selection, String[] selectionArgs);

    /**
     * Inherit this to implement the update() method.
     */
    public abstract int update(SQLiteDatabase db, int matchCode, Uri uri,
            ContentValues values, String selection, String[] selectionArgs);

    protected void onCreate() {
    }

    /**
     * Implement this to shut down the sub provider.
     */
    protected void shutdown() {
    }

    protected abstract void registerSQLiteOpenHelper(
            SparseArray<SQLiteOpenHelper> contentMap);

    protected abstract int registerMatch(UriMatcher matcher, int baseCode);
}
