/*
 * Extends the entity model with the row's full path and favorite flag, and builds the SQL
 * fragments and URIs the provider uses to query files. The static block defines a join of
 * entities, folders and favorite, a computed path column, and three nested projection arrays.
 * Share paths are turned into request paths through the share user map and the share folder map.
 * Instances come from a cursor that holds a path column, or from a path for a new folder entry.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class KssFile extends KssEntity {
    
    public static final String PATH = "path";
    public static final String PARENT = "parent";
    public static final String FAVORITE = "favorite";
    
    public static final String CONTENT_NAME = "file";

    static final String[] BASE_COLUMNS;
    static final String[] FULL_COLUMNS;
    static final String[] EXTENDED_COLUMNS;
    static final String PATH_COLUMN;
    static final String FAVORITE_JOIN_CLAUSE ;
    static {
        // These go into KssEntity's shared COLUMNS_STR, so once this class loads every entity
        // treats favorite and account as string columns.
        COLUMNS_STR.add(FAVORITE);
        COLUMNS_STR.add(KssFavorite.ACCOUNT);
        // Entities are left-joined to folders on folder_id = fid under alias t, then to favorite
        // on file_id, so rows with no favorite still appear with null favorite columns.
        FAVORITE_JOIN_CLAUSE = String.format(" (%s LEFT OUTER JOIN %s ON %s.%s = %s.%s) t "
                + "LEFT OUTER JOIN  %s ON %s.%s = t.%s ", 
                "entities", "folders",
                "entities", FOLDER_ID, "folders", "fid",
                KssFavorite.TABLE_NAME, KssFavorite.TABLE_NAME, KssFavorite.FILE_ID, KssFavorite.FILE_ID);
        // SQL expression joining parent and name; a null parent yields just a leading slash, e.g.
        // parent null and name a give /a.
        PATH_COLUMN = String.format("(ifnull(%s,'')||'/'||%s) AS %s", 
                PARENT, NAME, PATH);
        
        ArrayList list = new ArrayList();
        list.add("t." + BaseColumns._ID + " " + BaseColumns._ID);
        list.add("t." + FILE_ID + " " + FILE_ID);
        list.add(KssFavorite.TABLE_NAME + "." + KssFavorite.FILE_ID + " " + FAVORITE);
        list.add(KssFavorite.TABLE_NAME + "." + KssFavorite.ACCOUNT + " " + KssFavorite.ACCOUNT);
        list.add(PATH_COLUMN);
        list.add(NAME);
        list.add(PARENT);
        list.add(TYPE);
        list.add(SIZE);
        list.add(CREATE_TIME);
        list.add(MODIFY_TIME);
        
        list.add(POWER);
        list.add(IS_MANAGER);
        // The same list keeps growing, so BASE_COLUMNS is a prefix of EXTENDED_COLUMNS, which is a
        // prefix of FULL_COLUMNS.
        BASE_COLUMNS = (String[]) list.toArray(new String[list.size()]);
        
        list.add(BaseColumns._COUNT);
        list.add(FILE_COUNT);
        list.addAll(Arrays.asList(TYPE_COUNT_COLUMNS));
        list.addAll(Arrays.asList(TYPE_PREVIEW_COLUMNS));
        list.add(REV);
        list.add(SHA1);
        list.add(EXTRA);
        list.add(EXT);
        list.add(SHARE_STATE);
        EXTENDED_COLUMNS = (String[]) list.toArray(new String[list.size()]);
        
        list.add(FOLDER_ID);
        list.add("cache_id");
        FULL_COLUMNS = (String[]) list.toArray(new String[list.size()]);
    }

    private static Uri sContentUri = null;
    public static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), CONTENT_NAME);
        return sContentUri;
    }
    
    private static Uri sPathUri = null;
    static Uri getPathUri() {
        if (sPathUri == null)
            sPathUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), "path");
        return sPathUri;
    }
    
    private static Uri sVFileUri = null;
    static Uri getVFileUri() {
        if (sVFileUri == null)
            sVFileUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), "v_file");
        return sVFileUri;
    }
    
    private static Uri sFavoriteUri = null;
    
    /**
     * 转换共享文件路径为可用于查询的路径。
     *
     * @throws IllegalArgumentException 
     */
    static String resolveSharePath(ContentResolver resolver, String sharePath) {
        // Paths outside the share root come back normalised but otherwise unchanged; paths under
        // it map to shareId/rest, or to null when too shallow or the share user is unknown.
        String path = FileProvider.collatePath(sharePath);
        String shareRoot = KssFolder.getShareRoot();
        if (!path.startsWith(shareRoot)) {
            return path;
        }
        
        // 判断路径合法性，过滤掉不可用路径
        if (getDepth(path) <= 2) {
            return null;
        }
        
        // With limit 4, index 2 is the segment right after the root segment, taken as the share
        // user name; the rest stays unsplit.
        String shareName = path.split("/", 4)[2];
        ShareUserMap userMap = KssShareUser.getMap(resolver);
        int uid = userMap.getUid(shareName);
        if (uid <= 0) {
            return null;
        }
        
        String userId = userMap.getUser(uid).getString("s_user_id");
        return makeShareRequestPath(resolver, shareName, userId, path);
    }
    
    /**
     * Splits into at most five parts: index 3 is the shared folder, mapped to a share id for
     * userId, and index 4, if present, is the remainder kept whole. Example: /s/u/docs/a/b.txt
     * becomes shareId/a/b.txt and /s/u/docs becomes shareId alone. Throws IllegalArgumentException
     * when the path is outside the user root, has no folder segment, or the folder has no share
     * id.
     */
    private static String makeShareRequestPath(ContentResolver resolver, 
            String shareName, String userId, String path) {
        path = FileProvider.collatePath(path);
        
        String userRoot = KssFolder.getShareRoot() + "/" + shareName;
        String[] array = path.split("/", 5);
        if (!path.startsWith(userRoot) || array.length < 4) {
            throw new IllegalArgumentException(
                    "path is not in share user folder. path=" + path);
        }
        
        String folder = array[3];
        String shareId = KssShareFolder.getMap(resolver).getShareId(userId, folder);
        if (TextUtils.isEmpty(shareId)) {
            throw new IllegalArgumentException(
                    "Not found share folder for " + folder);
        }
        
        // 去除 /share/userName/folder 前缀，以便查询请求
        if (array.length > 4) {
            path = String.format("%s/%s", shareId, array[4]);
        } else {
            path = shareId;
        }
        
        return path;
    }
    
    /**
     * fileId is appended only after a positive folderId, giving v_file, v_file/folderId or
     * v_file/folderId/fileId.
     */
    static Uri buildVFileUri(Long folderId, Long fileId) {
        Uri.Builder builder = getVFileUri().buildUpon();
        if (folderId != null && folderId > 0) {
            builder = ContentUris.appendId(builder, folderId);
            if (fileId != null && fileId > 0) {
                builder = ContentUris.appendId(builder, fileId);
            }
        }
        return builder.build();
    }
    
    /**
     * A null projection means EXTENDED_COLUMNS; otherwise the path name is swapped for PATH_COLUMN
     * so the computed expression is selected under that alias.
     */
    static String[] mapColumns(String[] cols) {
        if (cols == null) 
            return EXTENDED_COLUMNS;
        String[] retCols = new String[cols.length];
        for (int i = 0; i < retCols.length; i++) {
            String tmp = cols[i];
            if (PATH.equals(tmp)) {
                tmp = PATH_COLUMN;
            }
            retCols[i] = tmp;
        }
        return retCols;
    }
    
    /**
     * split drops trailing empty strings, so /a/b and /a/b/ both give 2, and null gives 0.
     */
    public static int getDepth(String path) {
        return path != null ? Math.max(0, path.split("/").length - 1) : 0;
    }
    
    private String mPath;
    
    public KssFile(Cursor cursor) {
        super(cursor);
        mPath = cursor.getString(cursor.getColumnIndexOrThrow(PATH));
    }
    
    /**
     * Makes a folder entry for path with no file id, sha1 or size; times arrive in milliseconds
     * and are stored in seconds, e.g. 1500000 becomes 1500, which getTime multiplies back.
     */
    KssFile(ContentResolver resolver, String path, Long createTime, Long modifyTime, String rev) {
        super(getFolderIdFromPath(resolver, path), 
                null, getLastSegment(path), TYPE_FOLDER, null, 
                0, (createTime == null ? null : createTime / 1000), 
                (modifyTime == null ? null : modifyTime / 1000), 
                rev, getShareState(path), false);
        mPath = FileProvider.collatePath(path);
    }
    
    public String getPath() {
        return mPath;
    }
    
    public String getParent() {
        return new File(mPath).getParent();
    }
    
    public long getTime(String col) {
        long time = getLong(col);
        if (time > 0) time *= 1000;
        return time;
    }
    
    /**
     * Only folders carry previews; a typeId outside the type range reads the general EXTRA column
     * instead of a per-type one.
     */
    public Pair[] getPreviews(int typeId) {
        String column = EXTRA;
        if (getInt(TYPE) != TYPE_FOLDER) return null;
        if (typeId >= 0 && typeId < TypeDefine.getTypeCount())
            column = TYPE_PREVIEW_COLUMNS[typeId];
        String previewStr = getString(column);
        
        return parserPreviews(mPath, previewStr);
    }
    
    /**
     * Cursor form of the method above; the cursor must contain the type, path and chosen preview
     * columns, since getColumnIndexOrThrow throws when one is missing.
     */
    public static Pair[] getPreviews(Cursor cursor, int typeId) {
        if (cursor == null) return null;
        int idx = cursor.getColumnIndexOrThrow(TYPE);
        int type = cursor.getInt(idx);

        if (type != TYPE_FOLDER) return null;
        
        String column = EXTRA;
        if (typeId >= 0 && typeId < TypeDefine.getTypeCount())
            column = TYPE_PREVIEW_COLUMNS[typeId];
        int columnIndex = cursor.getColumnIndexOrThrow(column);
        String previewStr = cursor.getString(columnIndex);
        
        String path = null;
        idx = cursor.getColumnIndexOrThrow(PATH);
        if (idx >= 0) path = cursor.getString(idx);
        
        return parserPreviews(path, previewStr);
    }
    
    @Override
    final void applyPath(ContentResolver resolver, String path) {
        // mPath keeps the path as passed, while the parent normalises it for the stored columns.
        mPath = path;
        super.applyPath(resolver, path);
    }
    
    private static int getFolderIdFromPath(ContentResolver resolver, String path) {
        File f = new File(path);
        String parent = f.getParent();
        return KssFolder.getMap(resolver).getFolderId(parent);
    }
    
    /**
     * FAVORITE is the favorite table's file id from the outer join, so it is non-empty only when a
     * favorite row matched.
     */
    public boolean isFavorite() {
        return !TextUtils.isEmpty(getString(FAVORITE));
    }
}
