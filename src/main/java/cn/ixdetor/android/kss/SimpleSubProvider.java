/*
 * Serves one SQLite table through a parent ContentProvider, set up by reading public static fields
 * of a given class. registerMatch takes two consecutive codes, one for the whole-table URI and one
 * for a single-row URI ending in a numeric id. registerSQLiteOpenHelper maps both codes to one
 * lazily created DatabaseHelper, which shutdown closes. query, update and delete add an _ID
 * condition for single-row URIs, and insert works only on the table URI.
 */
package cn.ixdetor.android.kss;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.SparseArray;

import cn.sybedor.android.db.SelectionUtils;
import cn.ixdetor.android.utils.DatabaseHelper;
import cn.ixdetor.android.utils.TableBuilder;

public class SimpleSubProvider extends AbsSubProvider<ContentProvider> {

	/**
	 * Set by registerMatch; until it runs both are 0, so getType and the query paths cannot tell
	 * the two URI kinds apart.
	 */
	protected int MATCH_DIR;
	protected int MATCH_ITEM;
	
	protected DatabaseHelper mOpenHelper;
	
	private final String DATABASE;
	private final int DATABASE_VERSION;
	
	private final String TABLE_NAME;
	private final TableBuilder BUILDER;
	
	private final String CONTENT_NAME;
	
	private final String _ID;

	/**
	 * c must expose DATABASE, DATABASE_VERSION, TABLE_NAME, BUILDER, CONTENT_NAME and _ID as
	 * public static fields; getField also finds inherited ones, so KssUser gets _ID from
	 * BaseColumns.
	 */
	public SimpleSubProvider(ContentProvider parent,
			String authority, Class c) {
		super(parent, authority);
		// The table definition is read from the public static fields of the target class
		try {
			DATABASE = (String)c.getField("DATABASE").get(null);
			DATABASE_VERSION = c.getField("DATABASE_VERSION").getInt(null);
			TABLE_NAME = (String)c.getField("TABLE_NAME").get(null);
			BUILDER = (TableBuilder)c.getField("BUILDER").get(null);
			CONTENT_NAME = (String)c.getField("CONTENT_NAME").get(null);
			_ID = (String)c.getField("_ID").get(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("Target class should define " +
					"DATABASE, DATABASE_VERSION, TABLE_NAME, BUILDER, CONTENT_NAME & _ID");
		}
	}


	@Override
	protected int registerMatch(UriMatcher matcher, int offset) {
		int code = offset;
		MATCH_DIR = code++;
		MATCH_ITEM = code++;
        
        matcher.addURI(mAuthority, CONTENT_NAME, MATCH_DIR);
        // "#" matches only a numeric last segment, so only URIs like user/5 get MATCH_ITEM.
        matcher.addURI(mAuthority, CONTENT_NAME + "/#", MATCH_ITEM);
        
        return 2;
	}

	@Override
	protected void registerSQLiteOpenHelper(SparseArray openHelperHolder) {
		// The helper is created once, and both codes share it, so table and row URIs use the same
		// database.
		if (mOpenHelper == null) {
			mOpenHelper = new DatabaseHelper(mContext,
            		DATABASE, DATABASE_VERSION, BUILDER);
		}
		openHelperHolder.put(MATCH_DIR, mOpenHelper);
		openHelperHolder.put(MATCH_ITEM, mOpenHelper);
	}

	@Override
	protected void shutdown() {
		// Clearing the field lets a later registerSQLiteOpenHelper create a new helper.
		if (mOpenHelper != null) {
			mOpenHelper.close();
    		mOpenHelper = null;
		}
	}

	@Override
	public String getType(Uri uri, int code) {
		// Any code other than MATCH_DIR gets the item MIME type.
		return code == MATCH_DIR ? DIR_BASE_TYPE +"." + CONTENT_NAME :
			ITEM_BASE_TYPE +"." + CONTENT_NAME;
	}

	@Override
	public Cursor query(SQLiteDatabase db, int code, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cur;
		String where = selection;
		if (code == MATCH_ITEM) {
			// For user/5, parseId gives 5, and "_id=5" is joined to the caller's selection.
			long id = ContentUris.parseId(uri);
			where = SelectionUtils.concatenateWhere(_ID +"="+ id, selection);
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    qb.setTables(TABLE_NAME);
	    
	    cur = qb.query(db, projection, where, selectionArgs, 
                null, null, sortOrder);
		return cur;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int code, Uri uri,
			ContentValues values) {
		Uri res = null;
		long id;
    	if (code == MATCH_ITEM) {
    		throw new IllegalArgumentException("Not support insert for URI: " + uri);
    	} else {
    		// SQLite replace inserts the row, or first deletes any row that conflicts on a unique
    		// constraint; it returns -1 on failure.
    		id = db.replace(TABLE_NAME, null, values);
    	}
    	
		// A failed write leaves res null; otherwise the new id is appended to the table URI.
		if (id > 0) {
            res = ContentUris.withAppendedId(uri, id);
        }
		return res;
	}

	@Override
	public int update(SQLiteDatabase db, int code, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
	    String where = selection;
        if (code == MATCH_ITEM) {
        	// Limits the update to the row in the URI, with the caller's selection joined to the
        	// id condition.
        	long id = ContentUris.parseId(uri);
			where = SelectionUtils.concatenateWhere(_ID +"="+ id, selection);
        }
		
        return db.update(TABLE_NAME, values, where, selectionArgs);
	}

	@Override
	public int delete(SQLiteDatabase db, int code, Uri uri,
			String selection, String[] selectionArgs) {
		String where = selection;
        if (code == MATCH_ITEM) {
        	// Limits the delete to the row in the URI; for a table URI only the caller's selection
        	// applies.
        	long id = ContentUris.parseId(uri);
			where = SelectionUtils.concatenateWhere(_ID +"="+ id, selection);
        }
        
        return db.delete(TABLE_NAME, where, selectionArgs);
	}

}
