/*
 * Models one row of the entities table for files and folders on top of AbsData, with column names,
 * per-column type sets and the provider URI for that table. Static sets sort every column into
 * string, int, long or boolean so AbsData can read cursors and build ContentValues, and the
 * per-type count and preview columns come from TypeDefine. Constructors and applyPath derive the
 * name, parent folder id, share state, extension string and per-type flags from a path or file
 * name through the static helpers below. Extension fields take the form /ext1/ext2/ with lowercase
 * items.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import cn.ixdetor.android.utils.AbsData;
import cn.ixdetor.android.utils.TableBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 文件/目录基类
 */
public class KssEntity extends AbsData {
    
    public static final String FILE_ID = "file_id";
    public static final String FOLDER_ID = "folder_id";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String SIZE = "size";
    public static final String CREATE_TIME = "create_time";
    public static final String MODIFY_TIME = "modify_time";
    public static final String REV = "rev";
    public static final String SHA1 = "sha1";
    public static final String EXT = "extension";
    public static final String FILE_COUNT = "file_count";
    public static final String POWER = "power";
    public static final String IS_MANAGER = "is_manager";
    public static final String EXTRA = "extra";
     
    public static final String SHARE_STATE = "share_state";
    
    /**
     * Built lazily on first use from the provider's base URI and reused afterwards.
     */
    private static Uri sContentUri = null;
    static Uri getEntryUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), "entry");
        return sContentUri;
    }
    
    protected static final TypeDefine TYPE_DEFINE = TypeDefine.getDefine();
    protected static final String[] TYPE_COUNT_COLUMNS = TypeDefine.getCountColumns();
    protected static final int[] TYPE_SIZE_LIMIT = TypeDefine.getSizeLimits();
    protected static final String[] TYPE_PREVIEW_COLUMNS = TypeDefine.getPreviewColumns();
    
    /**
     * Type sets handed to AbsData by every constructor; KssFile adds its own string columns to
     * COLUMNS_STR from its static block.
     */
    protected static final HashSet COLUMNS_INT = new HashSet();
    protected static final HashSet COLUMNS_LONG = new HashSet();
    protected static final HashSet COLUMNS_STR = new HashSet();
    protected static final HashSet COLUMNS_BOOL = new HashSet();
    static {
        COLUMNS_INT.add(BaseColumns._ID);
        COLUMNS_INT.add(BaseColumns._COUNT);
        
        COLUMNS_STR.add(FILE_ID);
        COLUMNS_INT.add(FOLDER_ID);
        COLUMNS_STR.add(NAME);
        COLUMNS_STR.add(SHA1);
        COLUMNS_STR.add(REV);
        COLUMNS_INT.add(TYPE);
        COLUMNS_LONG.add(SIZE);
        COLUMNS_LONG.add(CREATE_TIME);
        COLUMNS_LONG.add(MODIFY_TIME);
        
        COLUMNS_STR.add(EXT);
        COLUMNS_INT.add(FILE_COUNT);
        COLUMNS_INT.add("cache_id");
        COLUMNS_INT.add(SHARE_STATE);
        COLUMNS_INT.add(POWER);
        
        COLUMNS_STR.add(EXTRA);
        // Each per-type count column is an int and each per-type preview column a string; both
        // arrays are indexed by type id, as TYPE_SIZE_LIMIT is.
        for(String column : TYPE_COUNT_COLUMNS) {
            COLUMNS_INT.add(column);
        }
        for(String column : TYPE_PREVIEW_COLUMNS) {
            COLUMNS_STR.add(column);
        }
        COLUMNS_INT.add(IS_MANAGER);
    }
    
    static final TableBuilder ENTITY_BUILDER = new EntityTableBuilder("entities");
    
    protected KssEntity(Cursor cursor) {
        super(cursor, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }
    
    /**
     * Builds a folder entry under folderId. exts may separate items with commas or slashes; they
     * are merged with any existing EXT and joined into /a/b/ form. Each type matched by those
     * extensions that has no size limit (limit <= 0) gets its count set to 1. Example: exts
     * JPG,png becomes the items JPG and png and is stored as /jpg/png/ or /png/jpg/, since HashSet
     * order is not fixed.
     */
    protected KssEntity(int folderId, String name, String exts) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setInt(FOLDER_ID, folderId);
        setString(NAME, name);
        setInt(TYPE, TYPE_FOLDER);
        if (getInt(TYPE) == TYPE_FOLDER && !TextUtils.isEmpty(exts)) {
            String ext = getString(EXT);
            if (ext == null) ext = "";
            exts = exts.replaceAll(",", "/");
            String[] oldArray = TextUtils.split(ext, "/");
            String[] newArray = TextUtils.split(exts, "/");
            HashSet set = new HashSet();
            set.addAll(Arrays.asList(oldArray));
            set.addAll(Arrays.asList(newArray));
            ext = joinExtensions(set);
            setString(EXT, ext);
            int[] list = TypeDefine.getTypesOfExtensions(ext);
            if (list != null) {
                for(int typeId : list) {
                    if (getInt(TYPE_COUNT_COLUMNS[typeId]) <= 0 && TYPE_SIZE_LIMIT[typeId] <= 0)
                        setInt(TYPE_COUNT_COLUMNS[typeId], 1);
                }
            }
        }
    }
    
    /**
     * Builds an entry from server fields: any type other than TYPE_FOLDER is stored as TYPE_FILE,
     * and a null time leaves that column unset.
     */
    protected KssEntity(
            int fid, String fileId, String name, int type, String sha1, 
            long size, Long createTime, Long modifyTime, String rev, 
            int shareState, boolean isManager) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setInt(FOLDER_ID, fid);
        setString(FILE_ID, fileId);
        setString(NAME, name);
        setInt(TYPE, type == TYPE_FOLDER ? TYPE_FOLDER : TYPE_FILE);
        setString(SHA1, sha1);
        setLong(SIZE, size);
        if (createTime != null)
            setLong(CREATE_TIME, createTime);
        if (modifyTime != null)
            setLong(MODIFY_TIME, modifyTime);
        setString(REV, rev);
        setInt(SHARE_STATE, shareState);
        setInt(IS_MANAGER, (isManager ? 1 : 0));
        
        // For files, EXT holds the lowercase extension in slash form, and each type matched by it
        // gets 1 only when size reaches that type's TYPE_SIZE_LIMIT, else 0. Example: name
        // Photo.JPG stores /jpg/ and looks types up by jpg.
        if (type != TYPE_FOLDER) {
            setString(EXT, getExtension(name, true));
            int[] list = TypeDefine.getTypesOfExtension(getExtension(name, false));
            for (int typeId : list) {
                if (size >= TYPE_SIZE_LIMIT[typeId])
                    setInt(TYPE_COUNT_COLUMNS[typeId], 1);
                else
                    setInt(TYPE_COUNT_COLUMNS[typeId], 0);
            }
        }
    }
    
    @Override
    protected Uri getBaseUri() {
        return getEntryUri();
    }
    
    /**
     * With withId false, FILE_ID is left out of the values as well as _ID.
     */
    @Override
    public ContentValues getAllValues(boolean withId, boolean commit) {
        ContentValues values = super.getAllValues(withId, commit);
        if (!withId)
            values.remove(FILE_ID);
        return values;
    }
    
    /**
     * Same merge as the folder constructor, applied to an existing entity; it does nothing unless
     * the entity is a folder and exts is non-empty.
     */
    private void addExts(String exts) {
        if (getInt(TYPE) == TYPE_FOLDER && !TextUtils.isEmpty(exts)) {
            String ext = getString(EXT);
            if (ext == null) ext = "";
            exts = exts.replaceAll(",", "/");
            String[] oldArray = TextUtils.split(ext, "/");
            String[] newArray = TextUtils.split(exts, "/");
            HashSet set = new HashSet();
            set.addAll(Arrays.asList(oldArray));
            set.addAll(Arrays.asList(newArray));
            ext = joinExtensions(set);
            setString(EXT, ext);
            int[] list = TypeDefine.getTypesOfExtensions(ext);
            if (list != null) {
                for(int typeId : list) {
                    if (getInt(TYPE_COUNT_COLUMNS[typeId]) <= 0 && TYPE_SIZE_LIMIT[typeId] <= 0)
                        setInt(TYPE_COUNT_COLUMNS[typeId], 1);
                }
            }
        }
    }
    
    /**
     * Moves the entity to path: the path is normalised by FileProvider, the name becomes its last
     * segment, FOLDER_ID is looked up for the parent directory through the folder map, and
     * SHARE_STATE follows whether the path lies under the share root.
     */
    void applyPath(ContentResolver resolver, String path) {
        path = FileProvider.collatePath(path);
        File f = new File(path);
        String parent = f.getParent();
        setString(NAME, getLastSegment(path));
        setInt(FOLDER_ID, KssFolder.getMap(resolver).getFolderId(parent));
        setInt(SHARE_STATE, getShareState(path));
        if (getInt(TYPE) != TYPE_FOLDER) {
            setString(EXT, getExtension(path, true));
            int[] list = TypeDefine.getTypesOfExtension(getExtension(path, false));
            HashSet set = new HashSet();
            for (int typeId : list) set.add(typeId);
            // Unlike the constructor, every type column is rewritten here, so flags left from an
            // old extension are cleared: a type gets 1 only if the new extension maps to it and
            // the stored SIZE reaches its limit.
            int count = TypeDefine.getTypeCount();
            long fileSize = getLong(SIZE);
            for (int typeId = 0; typeId < count; typeId++) {
                if (set.contains(typeId) && fileSize >= TYPE_SIZE_LIMIT[typeId])
                    setInt(TYPE_COUNT_COLUMNS[typeId], 1);
                else
                    setInt(TYPE_COUNT_COLUMNS[typeId], 0);
            }
        }
    }
    
    /**
     * Stores a folder summary; note that fileCount goes to _COUNT while preCount goes to
     * FILE_COUNT.
     */
    final void setSummary(int fileCount, String exts, int preCount, String preview) {
        setInt(BaseColumns._COUNT, fileCount);
        setString(EXT, exts);
        setInt(FILE_COUNT, preCount);
        setString(EXTRA, preview);
    }
    
    /**
     * Applies per-type counts and previews to folders only; arrays whose length differs from the
     * type count are ignored as a whole, so no partial update happens.
     */
    final void setTypeData(int[] counts, String[] previews) {
        int count = TypeDefine.getTypeCount();
        if (getInt(TYPE) != TYPE_FOLDER) return;
        if (counts.length != count || previews.length != count) return;
        for (int i = 0; i < count; i++) {
            setInt(TYPE_COUNT_COLUMNS[i], counts[i]);
            setString(TYPE_PREVIEW_COLUMNS[i], previews[i]);
        }
    }
    
    /**
     * Splits previewString on slashes; a bare item is paired with basePath, and an item rel=name
     * is paired with basePath joined to rel, split at its last =. Example: basePath /a and
     * x=p.jpg/q.png give (/a/x, p.jpg) and (/a, q.png). Null or empty input returns null.
     */
    public static Pair[] parserPreviews(String basePath, String previewString) {
        if (TextUtils.isEmpty(previewString)) return null;
        String[] array = previewString.split("/");
        Pair[] list = new Pair[array.length];
        for (int i = 0; i < list.length; i++) {
            String item = array[i];
            String referPath = basePath;
            int pos = item.lastIndexOf("=");
            if (pos >= 0) {
                referPath = new File(basePath, item.substring(0, pos)).getPath();
                item = item.substring(pos + 1);
            }
            list[i] = Pair.create(referPath, item);
        }
        return list;
    }
    
    /**
     * Returns the last non-empty segment, so trailing slashes are skipped: /a/b/ gives b, while
     * null, / or an empty path give an empty string.
     */
    static String getLastSegment(String path) {
        if (path == null) path = "/";
        String[] segments = path.split("/");
        String last = null;
        for(int i = segments.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(segments[i])) {
                last = segments[i];
                break;
            }
        }
        return (last == null ? "" : last);
    }
    
    protected static boolean inShare(String path) {
        path = FileProvider.collatePath(path);
        // Matching the share root plus a slash, or the root exactly, keeps a sibling whose name
        // merely starts with the root from counting as shared.
        String share = KssFolder.getShareRoot();
        return (
                path.startsWith(share + "/") || TextUtils.equals(path, share));
    }
    
    protected static int getShareState(String path) {
        path = FileProvider.collatePath(path);
        String share = KssFolder.getShareRoot();
        boolean isShared = (
                path.startsWith(share + "/") || TextUtils.equals(path, share));
        return (isShared ? SHARE_STATE_SHARE : SHARE_STATE_SELF);
    }
    
    /**
     * Lowercases each item and strips slashes inside it, then wraps all in slashes, e.g. {Jpg,
     * png} gives /jpg/png/ in set order. An empty set gives an empty string, but a set holding
     * only the empty string gives null; the passed set loses its empty item.
     */
    static String joinExtensions(HashSet set) {
        if (set.size() <= 0)
            return "";
        // remove the empty item
        set.remove("");
        if (set.size() <= 0)
            return null;
        // join other items
        StringBuilder sb = new StringBuilder();
        sb.append("/");
        for(Object tmp : set) {
            sb.append(((String)tmp).replaceAll("/", "").toLowerCase()).append("/");
        }
        return sb.toString();
    }
    
    /**
     * Takes the text after the last dot of the final path segment, lowercased, and with isForDb
     * wraps it as /ext/. Trailing slashes are ignored; a leading dot, no dot or a trailing dot
     * give an empty string. Example: /d/Arc.TAR.GZ/ gives gz, or /gz/ for the database.
     */
    static String getExtension(String path, boolean isForDb) {
        if (path == null) path = "/";
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') end--;
        path = path.substring(0, end);
        int start = path.lastIndexOf('/');
        if (start >= 0) {
            path = path.substring(start + 1);
        }
        end = path.lastIndexOf('.');
        // filter the '.xxx' file
        String ext = (end > 0) ? path.substring(end + 1) : "";
        if (TextUtils.isEmpty(ext)) {
            ext = "";
        } else {
            if (isForDb) {
                ext = String.format("/%s/", ext).toLowerCase();
            } else {
                ext = ext.toLowerCase();
            }
        }
        
        return ext;
    }
    
    /**
     * Values of SHARE_STATE; getShareState yields only SHARE or SELF.
     */
    public static final int SHARE_STATE_SHARE = -1;
    public static final int SHARE_STATE_SELF = 0;
    public static final int SHARE_STATE_GROUP = 1;
    
    public static final String FALSE = "False";
    public static final String TRUE = "True";
    
    public static final int TYPE_FILE = 0;
    public static final int TYPE_FOLDER = 1;
    public static final int PREW_NUM = 1;
    public static final int MAX_DEPTH = 127;
    
}
