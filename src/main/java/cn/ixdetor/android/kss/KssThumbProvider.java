package cn.ixdetor.android.kss;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedList;

/**
 * Sub-provider for the thumbnail table that keeps image files on disk in step with the rows. When
 * a single-item update changes a row's path, the file at the old path is deleted after the update
 * succeeds. A delete first collects the paths of all matching rows. Once at least one row is gone,
 * it removes those files.
 */
public class KssThumbProvider extends SimpleSubProvider {
	public KssThumbProvider(EkpKssProvider provider, String authority){
    	super(provider, authority, KssThumb.class);
    }

    @Override
    public int update(SQLiteDatabase mDb, int match, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	String oldPath = null;
    	String newPath = values.getAsString("path");
    	boolean hasNewPath = values.containsKey("path");
    	// The old path is read only for item URIs that set path; otherwise oldPath stays null and
    	// no file is removed.
    	if (hasNewPath && match == MATCH_ITEM) {
    		Cursor c = query(mDb, match, uri, null, selection, selectionArgs, null);
    		if (c.moveToFirst()) {
    			oldPath = c.getString(c.getColumnIndexOrThrow("path"));
    		}
    		c.close();
    	}
    	int result = super.update(mDb, match, uri, values, selection, selectionArgs);
    	// The old file is deleted only when exactly one row changed and the path really differs;
    	// for example, "/a.jpg" becoming "/b.jpg" deletes "/a.jpg".
    	if (result == 1 && !TextUtils.equals(oldPath, newPath)) {
    		if (!TextUtils.isEmpty(oldPath)) {
    			File file = new File(oldPath);
    			file.delete();
    		}
    	}
    	return result;
    }
    
    @Override
    public int delete(SQLiteDatabase mDb, int match, Uri uri, String selection, String[] selectionArgs) {
		LinkedList<String> pathsToDel = new LinkedList<String>();
    	// Paths are read before deleting, since the rows cannot be queried afterwards.
    	Cursor c = query(mDb, match, uri, null, selection, selectionArgs, null);
		int iPath = c.getColumnIndexOrThrow("path");
    	c.moveToFirst();
    	while(!c.isAfterLast()) {
    		pathsToDel.add(c.getString(iPath));
    		c.moveToNext();
    	}
    	c.close();
    	
    	int result = super.delete(mDb, match, uri, selection, selectionArgs);
    	// Files are removed only when the delete affected rows; null or empty paths are skipped.
    	if (result > 0) {
    		for (String pathToDel : pathsToDel)
    			if (!TextUtils.isEmpty(pathToDel))
    				new File(pathToDel).delete();
    	}
    	return result;
    }
}
