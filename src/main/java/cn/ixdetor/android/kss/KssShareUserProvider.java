/*
 * Sub-provider for the share_users table that keeps the cached ShareUserMap in step with every
 * write. Successful inserts add a user to the map, and single-item updates change a name in it.
 * Single-item deletes remove the id from it. Whole-table updates and deletes are rejected. A
 * "share_user_rebuild" call drops and recreates the table, then refreshes the map.
 */
package cn.ixdetor.android.kss;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.sybedor.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class KssShareUserProvider extends SimpleSubProvider {
	
    private static final String LOG_TAG = "KssShareUserProvider";
    
    private static final int CALL_ID_REBUILD_DB = 1;
    /**
     * Name-to-id map for call dispatch; CALL_ARRAY holds the same names for getCallMathed.
     */
    private static final HashMap CALL_MAP = new HashMap();
    private static final String[] CALL_ARRAY;
    
    public static final String CALL_REBUILD_DB = KssShareUser.CONTENT_NAME + "_rebuild";
    
    static {
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
        CALL_ARRAY = (String[]) new ArrayList(CALL_MAP.keySet()).toArray(new String[CALL_MAP.size()]);
    }

    public KssShareUserProvider(EkpKssProvider provider, String authority){
    	super(provider, authority, KssShareUser.class);
    }
    
    @Override
    protected String[] getCallMathed() {
    	return CALL_ARRAY;
    }
    
    @Override
    public Uri insert(SQLiteDatabase mDb, int match, Uri uri, ContentValues value) {
        // The cache changes only when super.insert returns a URI; its trailing id becomes the
        // user's s_uid.
        Uri res = super.insert(mDb, match, uri, value);
        if ( res != null) {
            int uid = (int) ContentUris.parseId(res);
            KssShareUser shareUser = new KssShareUser(uid, value);
            KssShareUser.getMap(mResolver).put(shareUser);
        }
        return res;
    }

    @Override
    public int update(SQLiteDatabase mDb, int match, Uri uri, ContentValues value, String selection, String[] selectionArgs) {
        // Only item URIs are accepted, because the cache update below needs a single id parsed
        // from the URI.
        if (match == MATCH_DIR)
            throw new IllegalArgumentException("Not support update for URI: " + uri);
        // The user code cannot be changed through update; the display name can.
        if (value.containsKey("s_user_id"))
            throw new IllegalArgumentException("Not support update userCode.");
                
        int ret = super.update(mDb, match, uri, value, selection, selectionArgs);
        if (ret > 0) {
            int uid = (int) ContentUris.parseId(uri);
            // If the update did not include s_user_name, getAsString returns null and that null is
            // passed to setName.
            String nickName = value.getAsString("s_user_name");
            KssShareUser.getMap(mResolver).setName(uid, nickName);
        }
        return ret;
    }

    @Override
    public int delete(SQLiteDatabase mDb, int match, Uri uri, String selection, String[] selectionArgs) {
        // Only item URIs are allowed, so the removed cache entry matches the one deleted row id.
        if (match == MATCH_DIR)
            throw new IllegalArgumentException("Not support delete for URI: " + uri);
        
        int ret = super.delete(mDb, match, uri, selection, selectionArgs);
        if (ret > 0) {
            int uid = (int) ContentUris.parseId(uri);
            KssShareUser.getMap(mResolver).remove(uid);
        }
        return ret;
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle args) {
        // Registered method names are dispatched by id, and any other id falls through to the base
        // class.
        switch ((Integer) CALL_MAP.get(method)) {
        case CALL_ID_REBUILD_DB:
            return rebuildDB();
        default:
            return super.call(method, arg, args);
        }
    }

    private Bundle rebuildDB() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The map is fetched before dropping the table so it can be refreshed afterwards, even if
        // the rebuild fails.
        ShareUserMap nickMap = KssShareUser.getMap(mResolver);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + KssShareUser.TABLE_NAME);
            mOpenHelper.onCreate(db);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }
        nickMap.refresh();
        return null;
    }

}
