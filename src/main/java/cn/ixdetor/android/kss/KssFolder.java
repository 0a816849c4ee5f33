/*
 * Describes a folder row in the provider's folder table and keeps a process-wide cache of folder
 * paths to ids. insertFolders and deleteFolders both consult that cache through getMap before
 * touching the table. insertFolders skips cached paths and bulk-inserts the rest as normalized
 * "parent" values. deleteFolders turns each cached path into a delete of its row id, applied as
 * one batch. normalizePath gives paths a single canonical form.
 */
package cn.ixdetor.android.kss;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.ixdetor.android.utils.AbsData;
import cn.ixdetor.android.utils.TableBuilder;

import com.sybedor.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class KssFolder extends AbsData {
    private static final String LOG_TAG = "KssFolder";
    
    /**
     * Column sets passed to AbsData so it knows which type each column holds; only fid (int) and
     * parent (string) are registered.
     */
    private static final HashSet COLUMNS_INT = new HashSet();
    private static final HashSet COLUMNS_STR = new HashSet();
    private static final HashSet COLUMNS_LONG = new HashSet();
    private static final HashSet COLUMNS_BOOL = new HashSet();
    static {
        COLUMNS_INT.add("fid");
        COLUMNS_STR.add("parent");
    }
    
    private static Uri sContentUri = null;
    /**
     * Built lazily on first use as the provider URI plus "folder"; callers must go through this
     * getter instead of reading the field.
     */
    static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), "folder");
        return sContentUri;
    }
    
    private static FolderMap sMap = null;
    static final TableBuilder BUILDER = new FolderTableBuilder("folders");
    
    /**
     * Synchronized so concurrent first calls load the map only once; every later call returns the
     * same instance.
     */
    public static synchronized FolderMap getMap(ContentResolver resolver) {
        if (sMap == null)
            sMap = FolderMap.load(resolver);
        return sMap;
    }
    
    public KssFolder(Cursor cursor) {
        super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }
    
    @Override
    public int getId() {
        return getInt("fid");
    }
    
    /**
     * Each element of folders must be a String path, or the cast throws ClassCastException.
     */
    static void insertFolders(ContentResolver resolver, Collection folders) {      
        FolderMap map = getMap(resolver);
        ArrayList contents = new ArrayList();
        for (Iterator itFolder = folders.iterator(); itFolder.hasNext();) {
            String path = (String) itFolder.next();
            // Paths the cached map already knows are skipped, so repeated calls do not insert them
            // again.
            if (map.contains(path))
                continue;
            ContentValues value = new ContentValues();
            value.put("parent", normalizePath(path));
            contents.add(value);
        }
        // Returns early when nothing is new, so bulkInsert is never called with an empty array.
        if (contents.isEmpty())
            return;
        
        ContentValues[] values = (ContentValues[]) contents.toArray(new ContentValues[contents.size()]);
        resolver.bulkInsert(getContentUri(), values);
    }
    
    private static final String SHARE_PATH_PREFIX = "/sharebox"; 
    public static String getShareRoot() {
    	return SHARE_PATH_PREFIX;
    }
    
    
    /**
     * Paths missing from the cached map have no id and add no operation; each known one becomes a
     * delete on its item URI.
     */
    static void deleteFolders(ContentResolver resolver, Collection folders) {
        FolderMap map = getMap(resolver);
        ArrayList ops = new ArrayList();
        for (Iterator itFolder = folders.iterator(); itFolder.hasNext();) {
            String path = (String)itFolder.next();
            Integer fileId = map.getId(path);
            if (fileId == null)
                continue;
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(getContentUri(), fileId))
                    .build());
        }
        
        // The batch is applied even when empty; any failure is only logged, so callers get no
        // signal that rows remain.
        try {
            resolver.applyBatch(EkpKssProvider.getAuthority(), ops);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unscheduled exception.", e);
        }
    }
    
    /**
     * Worked example: "  a//b/ " trims to "a//b/", gains a leading slash as "/a//b/", collapses to
     * "/a/b/", then loses the trailing slash to give "/a/b".
     */
    static String normalizePath(String path) {
        if (path == null)
            return null;
        path = path.trim();
        
        // An empty string stays empty here, and "/" ends up as "" after the trailing slash is cut.
        if (!path.startsWith("/") && path.length() > 0)
            path = "/" + path;
        
        // Repeated until no "//" is left, so runs such as "///" also shrink to one slash.
        while(path.indexOf("//") >= 0)
            path = path.replaceAll("//", "/");
        
        if (path.endsWith("/"))
            path = path.substring(0, path.length()-1);
        return path;
    }

}
