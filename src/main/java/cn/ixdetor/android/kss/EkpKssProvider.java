/*
 * Routes every content-provider request to a sub-provider chosen by URI match code or call method
 * name. onCreate builds one UriMatcher in which code 0 is the "call" path and each sub-provider
 * registers a consecutive block of codes from 1 up. It also fills four lookup tables: code to
 * sub-provider, code to SQLiteOpenHelper, method name to sub-provider, and code to batch-capable
 * sub-provider. Each query, insert, update or delete matches the URI, finds the sub-provider and
 * its helper, and opens a readable or writable database, or passes null when the code has no
 * helper. shutdown closes the helpers and releases the sub-providers, which getProviders recreates
 * if needed.
 */
package cn.ixdetor.android.kss;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

public class EkpKssProvider extends AbsContentProvider {
    
    private static Uri sContentUri = null;
    private static Uri sCallUri = null;
    private SparseArray<AbsSubProvider<EkpKssProvider>> mMatchProviders;
    private SparseArray<AbsSubProvider<EkpKssProvider>> mBatchProviders;
    private SparseArray<SQLiteOpenHelper> mOpenHelpers;
    private HashMap<String, AbsSubProvider<EkpKssProvider>> mCallProviders;
    
    static Uri getContentUri() {
        if (null == sContentUri) {
            String authority = getAuthority();
            sContentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority);
        }
        return sContentUri;
    }

    /**
     * Runs a sub-provider's call method through insert on the "call" URI below uri.
     */
    static void callMethod(ContentResolver resolver, Uri uri, String method) {
        ContentValues values = new ContentValues();
        values.put("call_method", method);
        resolver.insert(Uri.withAppendedPath(uri, "call"), values);
    }

    private AbsSubProvider<EkpKssProvider>[] mProviders;
    
    /**
     * Creates the sub-providers once and runs onCreate on each; after shutdown sets mProviders to
     * null, the next call creates and starts a fresh set.
     */
    private AbsSubProvider<EkpKssProvider>[] getProviders(String authority) {
        if (mProviders == null) {
            mProviders = new AbsSubProvider[] {
                 new TransProvider(this, authority),
            };
            for (AbsSubProvider<EkpKssProvider> provider : mProviders) {
                provider.onCreate();
            }
        }
        return mProviders;
    }

    /**
     * Built only once, so a repeated onCreate keeps the existing codes and skips re-registering
     * them.
     */
    protected UriMatcher mURIMatcher;
    
    @Override
    public boolean onCreate() {
        mMatchProviders = new SparseArray<AbsSubProvider<EkpKssProvider>>();
        mBatchProviders = new SparseArray<AbsSubProvider<EkpKssProvider>>();
        mOpenHelpers = new SparseArray<SQLiteOpenHelper>();
        mCallProviders = new HashMap<String, AbsSubProvider<EkpKssProvider>>();
        
        String authority = getAuthority();
        AbsSubProvider<EkpKssProvider>[] providers = getProviders(authority);
        
        if (mURIMatcher == null) {
            mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mURIMatcher.addURI(authority, "call", 0);
            
            // Codes are handed out in blocks: if the first sub-provider registers 3 patterns it
            // owns codes 1 to 3 and the next one starts at 4.
            int startUri = 1;
            for (AbsSubProvider<EkpKssProvider> provider : providers) {
                int count = provider.registerMatch(mURIMatcher, startUri);
                // A sub-provider that registers nothing gets no codes, and startUri stays where it
                // was for the next one.
                if (count > 0) {
                    int endUri = startUri + count;
                    for (int i = startUri; i < endUri; i++) {
                        mMatchProviders.put(i, provider);
                    }
                    startUri = endUri;
                }
            }
        }
        
        // Unlike the matcher, these tables are refilled on every onCreate; the helper codes a
        // sub-provider registers must be the same codes it got from registerMatch, because
        // requests look up the helper by match code.
        for (AbsSubProvider<EkpKssProvider> provider : providers) {
            provider.registerSQLiteOpenHelper(mOpenHelpers);
            
            String[] callMatch = provider.getCallMathed();
            if (callMatch != null) {
                for (String m : callMatch) {
                    // If two sub-providers claim the same method name, the later one in the array
                    // wins.
                    mCallProviders.put(m, provider);
                }
            }
            
            int[] batchMatchs = provider.getMatchForApplyBatch();
            if (batchMatchs != null) {
                for (int m : batchMatchs) {
                    // Only codes listed here are pulled out of applyBatch and given to the
                    // sub-provider; as with method names, a later duplicate overwrites an earlier
                    // one.
                    mBatchProviders.put(m, provider);
                }
            }
        }
        return true;
    }

    @Override
    public void shutdown() {
        // Each sub-provider is shut down before its helpers are closed below.
        if (mProviders != null) {
            for (AbsSubProvider<EkpKssProvider> provider : mProviders) {
                provider.shutdown();
            }
            mProviders = null;
        }
        if (mOpenHelpers != null) {
            for (int i = 0, count = mOpenHelpers.size(); i < count; i++) {
                mOpenHelpers.valueAt(i).close();
            }
            mOpenHelpers.clear();
            mOpenHelpers = null;
        }
        if (mCallProviders != null) {
            mCallProviders.clear();
            mCallProviders = null;
        }
    }
    
    /**
     * Runs shutdown on collection as well; shutdown checks each field for null, so calling it
     * after an explicit shutdown does nothing more.
     */
    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }
    
    @Override
    public String getType(Uri uri) {
        // An unknown URI gives UriMatcher.NO_MATCH, and the "call" URI gives 0; neither has an
        // entry in mMatchProviders, so both end in IllegalArgumentException.
        int match = mURIMatcher.match(uri);
        AbsSubProvider<EkpKssProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return provider.getType(uri, match);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<EkpKssProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The sub-provider gets a null database when no helper is registered for this code and
        // must handle that.
        SQLiteOpenHelper helper = mOpenHelpers.get(match);
        SQLiteDatabase db = (helper == null ? null : helper.getReadableDatabase());
        return provider.query(db, match, uri, projection, selection, selectionArgs,
                sortOrder);
    }

    @Override
    public Uri insertRow(Uri uri, ContentValues values) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<EkpKssProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteOpenHelper helper = mOpenHelpers.get(match);
        SQLiteDatabase db = (helper == null ? null : helper.getWritableDatabase());
        return provider.insert(db, match, uri, values);
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<EkpKssProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteOpenHelper helper = mOpenHelpers.get(match);
        SQLiteDatabase db = (helper == null ? null : helper.getWritableDatabase());
        return provider.update(db, match, uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<EkpKssProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteOpenHelper helper = mOpenHelpers.get(match);
        SQLiteDatabase db = (helper == null ? null : helper.getWritableDatabase());
        return provider.delete(db, match, uri, selection, selectionArgs);
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<EkpKssProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        int out;
        // Only codes the sub-provider accepts go to its own bulkInsert; the rest go to the base
        // class handling.
        if (provider.isSupportBulkInsert(match)) {
            SQLiteOpenHelper helper = mOpenHelpers.get(match);
            SQLiteDatabase db = (helper == null ? null : helper.getWritableDatabase());
            out = provider.bulkInsert(db, match, uri, values);
        } else {
            out = super.bulkInsert(uri, values);
        }
        return out;
    }
    
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] out;
        // With no batch-capable codes, the whole list goes to the base class unchanged.
        if (mBatchProviders.size() <= 0) {
            out = super.applyBatch(operations);
        } else {
            final int operSize = operations.size();
            // Maps each operation to its position in the input so results can be written back in
            // the caller's order after operations are run in groups.
            HashMap<ContentProviderOperation, Integer> backIndex = new HashMap<ContentProviderOperation, Integer>();
            // 不支持批量执行的部分
            ArrayList<ContentProviderOperation> unbatchOper = new ArrayList<ContentProviderOperation>();
            // match->ContentProviderOperations
            SparseArray<ArrayList<ContentProviderOperation>> batchOper = new SparseArray<ArrayList<ContentProviderOperation>>();
            // Example: operations [A on batch code 5, B unmatched, C on code 5] give unbatchOper
            // [B] and batchOper {5: [A, C]}; B's result lands in out[1], A's in out[0] and C's in
            // out[2].
            for (int i = 0; i < operSize; i++) {
                ContentProviderOperation oper = operations.get(i);
                backIndex.put(oper, i);
                Uri uri = oper.getUri();
                int match = mURIMatcher.match(uri);
                AbsSubProvider<EkpKssProvider> provider = mBatchProviders.get(match);
                if (provider == null) {
                    unbatchOper.add(oper);
                    continue;
                }
                ArrayList<ContentProviderOperation> matchOper = batchOper.get(match);
                if (matchOper == null) {
                    matchOper = new ArrayList<ContentProviderOperation>();
                    batchOper.put(match, matchOper);
                }
                matchOper.add(oper);
            }

            out = new ContentProviderResult[operSize];

            // Unbatched operations run first as one base-class batch, and only then do the grouped
            // ones run, so execution order is not the input order.
            int unbatchSize = unbatchOper.size();
            if (unbatchSize > 0) {
                ContentProviderResult[] tmpRet = super.applyBatch(unbatchOper);
                for (int i = 0; i < unbatchSize; i++) {
                    out[backIndex.get(unbatchOper.get(i))] = tmpRet[i];
                }
            }

            int batchMatchSize = batchOper.size();
            // SparseArray keys are sorted, so the groups run in ascending match code order.
            for (int i = 0; i < batchMatchSize; i++) {
                int match = batchOper.keyAt(i);
                ArrayList<ContentProviderOperation> opers = batchOper.valueAt(i);

                AbsSubProvider<EkpKssProvider> provider = mBatchProviders.get(match);
                SQLiteOpenHelper helper = mOpenHelpers.get(match);
                SQLiteDatabase db = (helper == null ? null : helper.getWritableDatabase());
                // The sub-provider must return one result per operation, in the order of opers,
                // for the copy-back below to line up.
                ContentProviderResult[] tmpRet = provider.applyBatch(db, match, opers);

                int size = opers.size();
                for (int k = 0; k < size; k++) {
                    out[backIndex.get(opers.get(k))] = tmpRet[k];
                }
            }
        }
        return out;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Method names come only from the sub-providers' getCallMathed lists; any other name is
        // rejected.
        AbsSubProvider<EkpKssProvider> provider = mCallProviders.get(method);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown method: " + method);
        }
        return provider.call(method, arg, extras);
    }

    @Override
    protected boolean isCall(Uri uri) {
        // True only for the exact "call" path under the authority, which callMethod targets.
        int match = mURIMatcher.match(uri);
        return match == 0;
    }
}
