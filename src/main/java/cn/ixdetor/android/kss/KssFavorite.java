/*
 * Entry row read through the favorite provider URI: it reuses KssFile's columns and cursor parsing
 * but points getBaseUri at the favorite content path, and supplies the table builder and the
 * account and file id column names that KssFile joins against.
 */
package cn.ixdetor.android.kss;

import android.database.Cursor;
import android.net.Uri;

import cn.ixdetor.android.utils.TableBuilder;

public class KssFavorite extends KssFile {
    public static final String ACCOUNT = "account";
    public static final String FILE_ID = "file_id";
    
    public static final String TABLE_NAME = "favorite";
    protected static final String CONTENT_NAME = "favorite";
    
    private static Uri sContentUri = null;
    public static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), CONTENT_NAME);
        return sContentUri;
    }
    
    public static final TableBuilder BUILDER = new FavoriteTableBuilder(TABLE_NAME);
    
    public KssFavorite(Cursor cursor) {
        super(cursor);
    }
    
    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

}
