/*
 * Describes cached thumbnail rows keyed by a file's SHA-1, with the image's local path, an account
 * and access statistics. getThumb is the lookup entry point. It lowercases the hash and queries
 * the thumb table. It returns the stored row, or a new unsaved object holding only the hash when
 * no row matches.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.ixdetor.android.utils.AbsData;
import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.db.SqlUtils;

import java.util.HashSet;

class KssThumb extends AbsData {
	public static final String DATABASE = "kssthumb.db";
	public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "kss_thumb";
    public static final String CONTENT_NAME = "thumb";
    
    private static final HashSet COLUMNS_INT = new HashSet();
    private static final HashSet COLUMNS_STR = new HashSet();
    private static final HashSet COLUMNS_LONG = new HashSet();
    private static final HashSet COLUMNS_BOOL = new HashSet();
    static {
    	COLUMNS_INT.add("_id");
    	COLUMNS_STR.add("sha1");
    	COLUMNS_STR.add("path");
    	COLUMNS_INT.add("account");
    	COLUMNS_LONG.add("access_time");
    	COLUMNS_INT.add("access_num");
    }
    
    /**
     * Selection clause on the sha1 column, filled with one argument in getThumb.
     */
    private static final String WHERE;
    static {
        WHERE = SqlUtils.buildWhere("sha1");
    }
    
    private static Uri sContentUri = null;
    private static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), CONTENT_NAME);
        return sContentUri;
    }
    
    /*建表核心逻辑*/
    public static final TableBuilder BUILDER = new ThumbTableBuilder(KssThumb.TABLE_NAME);
    
    /**
     * Private; used only by getThumb when no row exists, and stores the hash lowercased like the
     * stored rows.
     */
    private KssThumb(String sha1) {
        super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setString("sha1", sha1.toLowerCase());
    }
        
    public KssThumb(Cursor cursor) {
        super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }
    
    /**
     * Returns null for a null or empty hash and for any failed query; otherwise it returns a
     * non-null object, either saved or unsaved.
     */
    public static KssThumb getThumb(ContentResolver resolver, String sha1) {
        KssThumb kssThumb = null;
        if (!TextUtils.isEmpty(sha1))
        {
        	// Lowercased before the query so lookups match the lowercase hashes the constructor
        	// stores.
        	sha1 = sha1.toLowerCase();
	        Cursor cursor = null;
	        try {
	            cursor = resolver.query(getContentUri(), null, WHERE, new String[] { sha1 }, null);
	            kssThumb = cursor.moveToFirst() ? 
	                    new KssThumb(cursor) : new KssThumb(sha1);     
	        } catch (Exception e) {
	            // a failed lookup yields null
	        } finally {
	            if (cursor != null)
	                cursor.close();
	        }
        }
        return kssThumb;
    }
}
