/*
 * Sub-provider that serves the share-folder table inside EkpKssProvider. It adds a bulk insert
 * that writes all rows in one transaction through an InsertHelper. It also handles a
 * "share_folder_rebuild" call that drops and recreates the table. Other calls go to
 * SimpleSubProvider. After a rebuild the cached ShareFolderMap is refreshed so it matches the
 * empty table.
 */
package cn.ixdetor.android.kss;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.sybedor.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class KssShareFolderProvider extends SimpleSubProvider {
    private static final String LOG_TAG = "KssShareFolderProvider";
    
    private static final int CALL_ID_REBUILD_DB = 1;
    /**
     * Maps call method names to ids for the switch in call; CALL_ARRAY lists the same names for
     * getCallMathed.
     */
    private static final HashMap CALL_MAP = new HashMap();
    private static final String[] CALL_ARRAY;
    
    public static final String CALL_REBUILD_DB = KssShareFolder.CONTENT_NAME + "_rebuild";
    
    static {
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
        // Built once from the map's keys so the advertised names and the dispatched names always
        // agree.
        CALL_ARRAY = (String[]) new ArrayList(CALL_MAP.keySet()).toArray(new String[CALL_MAP.size()]);
    }

    public KssShareFolderProvider(EkpKssProvider provider, String authority){
    	super(provider, authority, KssShareFolder.class);
    }
    
    @Override
    protected String[] getCallMathed() {
    	return CALL_ARRAY;
    }
    
    
    @Override
    public Bundle call(String method, String arg, Bundle args) {
        switch ((Integer) CALL_MAP.get(method)) {
        case CALL_ID_REBUILD_DB:
            return rebuildDB();
        default:
            return super.call(method, arg, args);
        }
    }
    
    
	@Override
    protected boolean isSupportBulkInsert(int match) {
        return true;
    }

    @Override
    public int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
    	DatabaseUtils.InsertHelper bulkInsertTransaction = new DatabaseUtils.InsertHelper(db, KssShareFolder.TABLE_NAME);
          db.beginTransaction();
          int numValues = values.length;
          int numInserted = 0;
          try {
              for (int i = 0; i < numValues; i++) {
                  ContentValues v = values[i];
                  try {
                      if (bulkInsertTransaction.insert(v) > 0)
                          numInserted++;
                  } catch (Throwable e) {
                      Log.w(LOG_TAG, "Meet exception when insert folder", e);
                  }
              }
              // Reached even when some rows failed, so the rows that did insert are committed.
              db.setTransactionSuccessful();
          } catch (SQLException e) {
              Log.e(LOG_TAG, "Insert DB failed.", e);
              // An SQLException outside the per-row catch skips setTransactionSuccessful, so
              // endTransaction rolls back and 0 is returned.
              return 0;
          } finally {
              db.endTransaction();
              // Closes the helper's compiled statement whether or not the transaction succeeded.
              bulkInsertTransaction.close();
          }
          return numInserted;
      }

    /**
     * Drop and recreate run in one transaction, so a failure leaves the old table in place and is
     * only logged.
     */
    private Bundle rebuildDB() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ShareFolderMap shareFolderMap = KssShareFolder.getMap(mResolver);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + KssShareFolder.TABLE_NAME);
            mOpenHelper.onCreate(db);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }
        // Refreshed even after a failed rebuild; the call always returns a null Bundle.
        shareFolderMap.refresh();
        return null;
    }

}
