/*
 * Describes a row of the share_folders table, which lists folders other users have shared. Each
 * row holds the owner's code, a remote path and a display name. rebuild replaces the whole table
 * with the contents of a SharedFolderList from the server, then refreshes the cached
 * ShareFolderMap returned by getMap. The content URI and the map are created lazily on first use.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.ixdetor.android.utils.AbsData;
import cn.ixdetor.android.utils.TableBuilder;

import com.sybedor.client.model.SharedFolder;
import com.sybedor.client.model.SharedFolderList;
import com.sybedor.client.model.SharedUser;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class KssShareFolder extends AbsData {
    
    /**
     * Table, database file and URI segment names shared with KssShareFolderProvider and the table
     * builder.
     */
    public static final String TABLE_NAME = "share_folders";
    public static final String DATABASE = "ksssharefolder.db";
    public static final int DATABASE_VERSION = 1;
    public static final String CONTENT_NAME = "share_folder";
    
    private static final HashSet COLUMNS_INT = new HashSet();
    private static final HashSet COLUMNS_STR = new HashSet();
    private static final HashSet COLUMNS_LONG = new HashSet();
    private static final HashSet COLUMNS_BOOL = new HashSet();
    static {
        // Column types for AbsData: _id is an int, and rpath, lpath and s_user_code are strings.
        COLUMNS_INT.add("_id");
    	COLUMNS_STR.add("rpath");
    	COLUMNS_STR.add("lpath");
        COLUMNS_STR.add("s_user_code");
    }
    
    private static Uri sContentUri = null;
    static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), CONTENT_NAME);
        return sContentUri;
    }
    
    
    private static ShareFolderMap sMap = null;
    public static final TableBuilder BUILDER = new ShareFolderTableBuilder(TABLE_NAME);
    
    public static synchronized ShareFolderMap getMap(ContentResolver resolver) {
        if (sMap == null)
            sMap = ShareFolderMap.load(resolver);
        return sMap;
    }
    

    public KssShareFolder(Cursor cursor) {
        super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }
    
    
    // Collapses duplicate slashes and returns the part from the first '|' without a trailing slash.
    private static String collectPath(String path){
    	while(path.contains("//")){
    		path = path.replaceAll("//", "/");
    	}
    	
    	// Precondition: path must contain '|'; otherwise indexOf returns -1 and substring throws.
    	// Example: "a//|b/c/" collapses to "a/|b/c/", start is 2, end is 6, result "|b/c".
    	int start = path.indexOf('|');
    	int end = path.endsWith("/") ? path.length() -1 : path.length();
    	return path.substring(start, end);
    }
    
    /**
     * A null list returns without changing the table, while a list with no users or no folders
     * empties it.
     */
    public static void rebuild(ContentResolver resolver, SharedFolderList shareFolderInfos){
    	if(shareFolderInfos == null)
    		return;
    	
    	LinkedList ents = new LinkedList();
    	
    	final List users = shareFolderInfos.users;
    	if(users!=null){
    		for (Object o : users){
    			SharedUser shareUser = (SharedUser)o;
    			
    			// The numeric user id is stored as a string in s_user_code.
    			String userCode = String.valueOf(shareUser.id);
    			final List folders = shareUser.folders;
    			if(folders != null){
    				for (Object o2 : folders){
    					SharedFolder shareFolder = (SharedFolder)o2;
    					String path = collectPath(shareFolder.path);
    					// The display name is the last path component, for example "c" for "|b/c".
    					String name = new File(path).getName();
    					ContentValues ent = new ContentValues();
    					ent.put("s_user_code",userCode);
    					ent.put("rpath", path);
    					ent.put("lpath", name);
    					ents.add(ent);
    				}
    			}
    		}
    	}
    	
    	Uri contentUri = getContentUri();
    	// All existing rows are deleted before inserting, so the table ends up holding exactly the
    	// new list.
    	resolver.delete(contentUri, null, null);
    	if(!ents.isEmpty()){
    		ContentValues []contentValues = (ContentValues[])ents.toArray(new ContentValues[ents.size()]);
    		resolver.bulkInsert(contentUri, contentValues);
    	}
    	// The cache is refreshed last so it reflects the table after both the delete and the
    	// insert.
    	getMap(resolver).refresh();
    }

    
}
