/*
 * Keeps a catalogue of folders, file entries, transfer tasks and favorites in a SQLite database
 * and serves it as one sub-provider of a parent content provider. registerMatch hands out the
 * parent's match codes, and every entry point maps a code back to a local kind to pick a table and
 * a branch. Changes from other processes are refused, except folder inserts. The named call
 * commands (copy, move, delete, mkdir, rebuild) are built from this class's own query, delete,
 * bulkInsert and applyBatch over path URIs, and then refresh the stored folder summaries. call is
 * serialised by a lock, and bulk writes from this process wait between chunks for the idle flag
 * that stateIdle sets.
 */
package cn.ixdetor.android.kss;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.sybedor.android.utils.ContextUtils;
import cn.sybedor.android.utils.SqlUtils;
import cn.ixdetor.android.utils.DatabaseHelper;
import com.sybedor.client.exception.ClientException;
import com.sybedor.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each public entry point gets the parent's raw match code. It converts that code through
 * mMatchMap into one of the local kinds (TASK to FAVORITE) before it picks a table from mTableMap
 * or a switch branch.
 */
public class FileProvider extends AbsSubProvider<ContentProvider> {
    private static final String LOG_TAG = "KssFileProvider";
    private static final boolean LOGD = false;

    private static final boolean LOGV = false;

    private static final String DATABASE = "kssfile.db";
    /**
     * Chunk length shared by bulkInsertFolder, bulkInsertEntity and applyBatch. A commit happens
     * before each row whose 1-based position is a multiple of 200. With 450 rows, commits happen
     * before indices 199 and 399, so the chunks are 0..198, 199..398 and 399..449, and the last
     * chunk is committed at the end.
     */
    private static final int BULK_SIZE = 200;

    /**
     * Passed to DatabaseHelper as the schema version of the database file.
     */
    public static final int DB_VERSION = 8;

    /**
     * Command names that call() accepts. CALL_MAP maps each one to a CALL_ID_ value, and
     * CALL_ARRAY publishes them to the parent.
     */
    public static final String CALL_REBUILD_DB = "rebuild";
    public static final String CALL_REFRESH_PATH = "refresh_path";
    public static final String CALL_STATUS_IDEL = "status_idle";
    public static final String CALL_STATUS_BUSY = "status_busy";
    public static final String CALL_COPY = "copy";
    public static final String CALL_MOVE = "move";
    public static final String CALL_DELETE = "delete";
    public static final String CALL_DELETES = "deletes";
    public static final String CALL_MKDIRS = "mkdir";
    public static final String CALL_BUILD_FOLDERINFO = "build_folder";
    /**
     * Consecutive ids starting at 1. call() switches on them, so they only need to be distinct
     * from one another.
     */
    private static final int CALL_ID_REBUILD_DB = 1;
    private static final int CALL_ID_REFRESH_PATH = CALL_ID_REBUILD_DB + 1;
    private static final int CALL_ID_STATUS_BUSY = CALL_ID_REFRESH_PATH + 1;
    private static final int CALL_ID_STATUS_IDEL = CALL_ID_STATUS_BUSY + 1;
    private static final int CALL_ID_COPY = CALL_ID_STATUS_IDEL + 1;
    private static final int CALL_ID_MOVE = CALL_ID_COPY + 1;
    private static final int CALL_ID_DELETE = CALL_ID_MOVE + 1;
    private static final int CALL_ID_DELETES = CALL_ID_DELETE + 1;
    private static final int CALL_ID_MKDIRS = CALL_ID_DELETES + 1;
    private static final int CALL_ID_BUILD_FOLDERINFO = CALL_ID_MKDIRS + 1;

    /**
     * Bundle keys that call() reads. des_dir and des_name name the target of copy and move; files
     * holds the path list for deletes, mkdir and build_folder.
     */
    public static final String EXTRA_CALL_ACCOUNT = "account";
    public static final String EXTRA_CALL_DES_DIR = "des_dir";
    public static final String EXTRA_CALL_DES_NAME = "des_name";
    public static final String EXTRA_CALL_FILES = "files";
    public static final String EXTRA_CALL_FILE_ID = "file_id";

    /**
     * Local kinds, separate from the codes the shared UriMatcher hands out. They start at 1, so
     * the 0 that SparseIntArray.get returns for an unregistered code never matches a case and
     * falls to the default branch or to no branch at all.
     */
    private static final int TASK = 1;
    private static final int TASK_ID = TASK + 1;
    private static final int FOLDER = TASK_ID + 1;
    private static final int FOLDER_ID = FOLDER + 1;
    private static final int ENTITY = FOLDER_ID + 1;
    private static final int ENTITY_ID = ENTITY + 1;
    private static final int FILE = ENTITY_ID + 1;
    private static final int FILE_ID = FILE + 1;
    private static final int PATH = FILE_ID + 1;
    private static final int V_FILE_ALL = PATH + 1;
    private static final int V_FOLDER = V_FILE_ALL + 1;
    private static final int V_FILE = V_FOLDER + 1;
    private static final int FAVORITE = V_FILE + 1;

    /**
     * Raw map from command name to boxed CALL_ID_ value, filled once in the static block.
     */
    private static final HashMap CALL_MAP;
    private static final String[] CALL_ARRAY;
    /**
     * Built lazily by getSyncBroadcastFilter and then shared by every caller.
     */
    private static IntentFilter FILE_CHNAGE_BROADCAST_FILTER = null;

    static {
        CALL_MAP = new HashMap();
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
        CALL_MAP.put(CALL_REFRESH_PATH, CALL_ID_REFRESH_PATH);
        CALL_MAP.put(CALL_STATUS_BUSY, CALL_ID_STATUS_BUSY);
        CALL_MAP.put(CALL_STATUS_IDEL, CALL_ID_STATUS_IDEL);
        CALL_MAP.put(CALL_COPY, CALL_ID_COPY);
        CALL_MAP.put(CALL_MOVE, CALL_ID_MOVE);
        CALL_MAP.put(CALL_DELETE, CALL_ID_DELETE);
        CALL_MAP.put(CALL_DELETES, CALL_ID_DELETES);
        CALL_MAP.put(CALL_MKDIRS, CALL_ID_MKDIRS);
        CALL_MAP.put(CALL_BUILD_FOLDERINFO, CALL_ID_BUILD_FOLDERINFO);
        // Takes one snapshot of the command names, in the map's key order, so getCallMathed
        // returns the same array on every call.
        CALL_ARRAY = (String[]) new ArrayList(CALL_MAP.keySet()).toArray(new String[CALL_MAP.size()]);
    }

    /**
     * MIME prefixes ending with the authority and a dot; getType appends a suffix. For authority
     * "x.y", a folder list is typed "vnd.android.cursor.dir/x.y.folder".
     */
    private final String mBaseDirType;
    private final String mBaseItemType;

    /**
     * Raw match codes of the entry and folder URIs, both plain and with an id. Filled by
     * registerMatch and null before it runs.
     */
    private int[] BATCH_ARRAY;

    /**
     * Raw codes kept so the command helpers can call query, delete and bulkInsert. Those methods
     * expect raw codes and run them through mMatchMap themselves.
     */
    private int MATCH_ID_ENTITY;
    private int MATCH_ID_PATH;

    /**
     * Created in onCreate. stateIdle dereferences it, so it must not run before onCreate.
     */
    private Handler mHandler;
    /**
     * Guards mInIdle, which stateIdle writes and waitForIdle polls from another thread.
     */
    private final Object mLocker = new Object();

    private static final int MSG_IDLE_TIMEOUT = 1;
    /**
     * Delay, in milliseconds, before the message that stateIdle(false) posts is delivered: 5 ×
     * 1000 = 5000.
     */
    private static final long IDLE_TIMEOUT = 5 * 1000;
    /**
     * Starts true, so waitForIdle returns at once until a busy status is reported.
     */
    private boolean mInIdle = true;

    /**
     * Held for the whole of call(), so only one command runs at a time, whichever thread calls.
     */
    private final ReentrantLock mCallLock = new ReentrantLock();

    /**
     * Created lazily by registerSQLiteOpenHelper and closed and cleared by shutdown. The command
     * helpers dereference it directly, so they need a registered helper.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * This process's id. isCallingFromSelf compares it with the Binder calling pid.
     */
    private final int mPid = Process.myPid();
    /**
     * Raw match code to local kind, filled by registerMatch. Unknown codes read as 0.
     */
    private final SparseIntArray mMatchMap = new SparseIntArray();
    /**
     * Local kind to table name or join clause. The v_file kinds have no entry, so their table is
     * null, and every method rejects them before using it.
     */
    private final SparseArray mTableMap = new SparseArray();

    /**
     * Maps each local kind to its source. FILE, FILE_ID and PATH all read from the same favorite
     * join clause, so path and file queries see entity and favorite columns together.
     */
    public FileProvider(EkpKssProvider parent, String authority) {
        super(parent, authority);
        mBaseDirType = "vnd.android.cursor.dir/" + authority + ".";
        mBaseItemType = "vnd.android.cursor.item/" + authority + ".";
        mTableMap.put(TASK, "kss_file_task");
        mTableMap.put(TASK_ID, "kss_file_task");
        mTableMap.put(FOLDER, "folders");
        mTableMap.put(FOLDER_ID, "folders");
        mTableMap.put(ENTITY, "entities");
        mTableMap.put(ENTITY_ID, "entities");
        mTableMap.put(FILE, KssFile.FAVORITE_JOIN_CLAUSE);
        mTableMap.put(FILE_ID, KssFile.FAVORITE_JOIN_CLAUSE);
        mTableMap.put(PATH, KssFile.FAVORITE_JOIN_CLAUSE);
        mTableMap.put(FAVORITE, "favorite");
    }

    @Override
    protected int registerMatch(UriMatcher matcher, int code) {
        // Takes consecutive codes starting at the given one, in the same order as the local kind
        // constants, and records each in mMatchMap. The return value is the number of codes taken.
        // Called with 40, it uses 40 to 52 and returns 13.
        int task = code++;
        int task_id = code++;

        int folder = code++;
        int folder_id = code++;

        int entity = code++;
        MATCH_ID_ENTITY = entity;
        int entity_id = code++;

        int file = code++;
        int file_id = code++;

        int path = code++;
        MATCH_ID_PATH = path;

        int v_file_all = code++;
        int v_folder = code++;
        int v_file = code++;

        int favorite = code++;

        // Only the entry and folder URIs are listed, so getMatchForApplyBatch offers batch
        // handling for those two tables alone.
        BATCH_ARRAY = new int[] {
                entity, entity_id, folder, folder_id,
        };
        mMatchMap.put(task, TASK);
        mMatchMap.put(task_id, TASK_ID);

        mMatchMap.put(folder, FOLDER);
        mMatchMap.put(folder_id, FOLDER_ID);

        mMatchMap.put(entity, ENTITY);
        mMatchMap.put(entity_id, ENTITY_ID);

        mMatchMap.put(file, FILE);
        mMatchMap.put(file_id, FILE_ID);

        mMatchMap.put(path, PATH);

        mMatchMap.put(v_file_all, V_FILE_ALL);
        mMatchMap.put(v_folder, V_FOLDER);
        mMatchMap.put(v_file, V_FILE);

        mMatchMap.put(favorite, FAVORITE);

        final String authority = mAuthority;
        matcher.addURI(authority, "file_task", task);
        matcher.addURI(authority, "file_task/#", task_id);

        matcher.addURI(authority, "folder", folder);
        matcher.addURI(authority, "folder/#", folder_id);

        matcher.addURI(authority, "entry", entity);
        matcher.addURI(authority, "entry/#", entity_id);

        matcher.addURI(authority, "file", file);
        matcher.addURI(authority, "file/#", file_id);

        matcher.addURI(authority, "path", path);
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("path");
        for (int i = 0; i <= 127; i++) {
            pathBuilder.append("/*");
            matcher.addURI(authority, pathBuilder.toString(), path);
        }

        // v_file URIs are only used as change-notification targets. They have MIME types here, but
        // query, insert, update and delete all reject them.
        matcher.addURI(authority, "v_file", v_file_all);
        matcher.addURI(authority, "v_file/#", v_folder);
        matcher.addURI(authority, "v_file/#/#", v_file);
        matcher.addURI(authority, "favorite", favorite);
        // Must equal the number of codes taken above; a different value would misalign the codes
        // the parent gives to later sub-providers.
        return 13;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray container) {
        // Builds the helper only on the first call and registers that one instance under every raw
        // code in mMatchMap. It therefore has to run after registerMatch; otherwise the map is
        // empty and nothing is registered.
        DatabaseHelper cacheHelper = mOpenHelper;
        if (cacheHelper == null) {
            cacheHelper = new DatabaseHelper(
                    mContext,
                    DATABASE,
                    DB_VERSION,
                    KssFolder.BUILDER,
                    KssEntity.ENTITY_BUILDER,
                    DBTask.BUILDER,
                    KssFavorite.BUILDER
                    );
            mOpenHelper = cacheHelper;
        }
        for (int i = 0, M = mMatchMap.size(); i < M; i++) {
            container.put(mMatchMap.keyAt(i), cacheHelper);
        }
    }

    @Override
    protected String[] getCallMathed() {
        return CALL_ARRAY;
    }

    @Override
    protected boolean isSupportBulkInsert(int matchID) {
        // Converts to the local kind first. Only folder and entry URIs take the bulk path; every
        // other kind, including unknown codes read as 0, returns false.
        matchID = mMatchMap.get(matchID);
        return matchID == ENTITY || matchID == FOLDER;
    }

    @Override
    protected int[] getMatchForApplyBatch() {
        return BATCH_ARRAY;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Binds the handler to the shared worker thread's looper, so the timeout message posted by
        // stateIdle is handled there and not on the thread of whoever called.
        WorkerThread looper = WorkerThread.getInstance();
        mHandler = new IdleTimeoutHandler(this, looper.getLooper());
    }

    @Override
    protected void shutdown() {
        // After this, mOpenHelper is null, and command helpers that open the database would fail
        // until registerSQLiteOpenHelper builds a new helper.
        super.shutdown();
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    @Override
    public String getType(Uri uri, int match) {
        switch (mMatchMap.get(match)) {
            case TASK:
                return mBaseDirType + "file_task";
            case TASK_ID:
                return mBaseItemType + "file_task";
            case FOLDER:
                return mBaseDirType + "folder";
            case FOLDER_ID:
                return mBaseItemType + "folder";
            case ENTITY:
                return mBaseDirType + "entry";
            case ENTITY_ID:
                return mBaseItemType + "entry";
            case FILE:
                return mBaseDirType + "file";
            case FILE_ID:
                return mBaseItemType + "file";
            // A path URI is typed as a list when either depth bound is nonzero. Depth 0..0, the
            // node itself, ORs to 0 and gives the item type; 1..1, the children, gives the dir
            // type.
            case PATH: {
                UriQuery query = new UriQuery(uri);
                boolean isFolder = (query.maxDepth | query.minDepth) != 0;
                return isFolder ? mBaseDirType + "file"
                        : mBaseItemType + "file";
            }
            case V_FILE_ALL:
            case V_FOLDER:
                return mBaseDirType + "file";
            case V_FILE:
                return mBaseItemType + "file";
        }
        // Reached for the 0 that unregistered codes map to.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Rebinds match to the local kind for the switch, but helpers inside this class still pass
        // raw codes when they call query.
        match = mMatchMap.get(match);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table = (String) mTableMap.get(match);
        if (table != null)
            qb.setTables(table);

        // Logs every query, whatever its kind.
        Logger.info("ksc", this.getClass().getName() + ":query()");

        Cursor c = null;
        switch (match) {
            case ENTITY:
            case TASK:
                c = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            // The "#" pattern guarantees a numeric last segment for parseId. The id clause is
            // ANDed with any selection the caller gave.
            case ENTITY_ID:
                selection = SqlUtils.andSelection(
                        "_id" + "=" + ContentUris.parseId(uri), selection);
                c = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case TASK_ID:
                selection = SqlUtils.andSelection(
                        "_id" + "=" + ContentUris.parseId(uri), selection);
                c = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case FOLDER:
                c = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder);
                return c;
            // Folder rows are keyed by the fid column, not by _id, so the id from the URI filters
            // on fid.
            case FOLDER_ID:
                selection = SqlUtils.andSelection("fid" + "=" + ContentUris.parseId(uri),
                        selection);
                c = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder);
                return c;
            // Projections go through KssFile.mapColumns because the source here is a table or join
            // whose column names differ from the names callers use.
            case FAVORITE:
            case FILE:
                c = qb.query(db, KssFile.mapColumns(projection), selection,
                        selectionArgs, null, null,
                        sortOrder);
                break;
            // The id is qualified with the entities table because FILE_ID reads from the join
            // clause rather than from a single table.
            case FILE_ID:
                selection = SqlUtils.andSelection(
                        "entities._id" + "=" + ContentUris.parseId(uri),
                        selection);
                c = qb.query(db, KssFile.mapColumns(projection), selection,
                        selectionArgs, null, null,
                        sortOrder);
                break;
            case PATH: {
                // UriQuery reads the depth range, node kind, notify mode and limit from the URI,
                // and prepare turns them and the caller's arguments into projection, selection and
                // arguments. A limit is applied only when positive. Any exception is logged and
                // leaves c null, which is why copy, mkdirs and rebuildFolderInfo check for a null
                // cursor.
                UriQuery query = new UriQuery(uri);
                try {
                    query.prepare(mResolver, projection, selection, selectionArgs,
                            false);
                    c = qb.query(db, query.getProjection(), query.getSelection(),
                            query.getSelectionArgs(), null, null, sortOrder,
                            query.limit > 0 ? String.valueOf(query.limit) : null);

                    // The && binds first: a notification URI is set for callers in other processes
                    // unless the mode is NOT_DO, and always when the mode is FORCE. The command
                    // helpers build their URIs with NOT_DO, so their cursors register nothing.
                    if (!isCallingFromSelf() && query.notifyMode != NotifyMode.NOT_DO
                            || query.notifyMode == NotifyMode.FORCE) {
                        uri = query.getNotifyUri(mResolver, c);
                        c.setNotificationUri(mResolver, uri);
                    }
                } catch (Exception e) {
                    Logger.error(LOG_TAG, "FileProvider query PATH error;");
                    e.printStackTrace();
                }
                break;
            }
            case V_FILE:
            case V_FILE_ALL:
            case V_FOLDER:
                throw new IllegalArgumentException("URI not support insert: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return c;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {

        Uri result = null;
        // Callers in another process may only insert folders. For any other kind they get null,
        // and the database is not touched.
        match = mMatchMap.get(match);

        if (!isCallingFromSelf() && match != FOLDER)
            return null;
        String table = (String) mTableMap.get(match);
        long id;
        Uri notifyUri = null;

        switch (match) {
            // An entity insert notifies the v_file URI built from the row's folder_id and the new
            // id, so observers of that folder hear about it. A task insert notifies the URI it
            // came in on.
            case TASK:
            case ENTITY:
                id = SqlUtils.insert(db, table, values);
                result = id > 0 ? ContentUris.withAppendedId(uri, id) : null;
                notifyUri = match == ENTITY ? KssFile.buildVFileUri(values
                        .getAsLong("folder_id"), id) : uri;
                break;
            // The folder map keys on the parent column's value as the folder's path. Recording the
            // new row id here keeps path-to-id lookups current without reloading the table.
            case FOLDER:
                id = SqlUtils.insert(db, table, values);
                result = id > 0 ? ContentUris.withAppendedId(uri, id) : null;
                notifyUri = uri;
                String parent = values
                        .getAsString("parent");
                KssFolder.getMap(mResolver).put(parent, (int) id);
                break;
            case FAVORITE:
                id = SqlUtils.insert(db, "favorite", values);
                if (id > 0) {
                    if (uri != null) {
                        notifyUri = uri;
                        result = ContentUris.withAppendedId(uri, id);
                    }
                }
                break;
            case TASK_ID:
            case FOLDER_ID:
            case ENTITY_ID:
            case FILE:
            case FILE_ID:
            case PATH:
            case V_FILE_ALL:
            case V_FOLDER:
            case V_FILE:
                throw new IllegalArgumentException("URI not support insert: "
                        + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A notification goes out only when a row id above zero came back and a target URI was
        // chosen.
        if (id > 0 && notifyUri != null) {
            mResolver.notifyChange(notifyUri, null, false);
        }
        return result;
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        final int result;
        // Updates from other processes are ignored and report 0 rows.
        if (!isCallingFromSelf()) {
            result = 0;
        } else {
            int type = mMatchMap.get(match);
            String table = (String) mTableMap.get(type);
            int count;

            switch (type) {
                // The id cases add an _id clause and then fall through, so the update and
                // notification code below serves both single rows and whole tables.
                case TASK_ID:
                case ENTITY_ID:
                    selection = SqlUtils.andSelection("_id" + "=" + ContentUris.parseId(uri),
                            selection);
                case TASK:
                case ENTITY:
                    Logger.info(LOG_TAG, "修改了：" + table + " values:"
                            + values + " selection:" + selection + " selectionArgs:"
                            + selectionArgs);
                    count = db.update(table, values, selection, selectionArgs);
                    // For entities, the notification moves to the v_file URI of the affected
                    // folder. The folder comes from the new values or, for a single row without
                    // folder_id in the values, from re-reading the row after the update. A
                    // table-wide update without folder_id leaves keyId null.
                    if (type == ENTITY_ID || type == ENTITY) {
                        Long keyId = values
                                .getAsLong("folder_id");
                        if (keyId == null && type == ENTITY_ID) {
                            long id = ContentUris.parseId(uri);
                            Cursor cursor = null;
                            try {
                                // Passes the raw match, not the local type, because query maps it
                                // again. The re-read happens after the update, so it sees the
                                // row's current folder_id.
                                cursor = query(db, match, uri,
                                        null, "_id" + "=" + id,
                                        null, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    keyId = cursor
                                            .getLong(cursor
                                                    .getColumnIndex("folder_id"));
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        uri = KssFile.buildVFileUri(keyId, null);
                    }
                    break;
                // Only folder ids above 3 are updated; for 3 or below, nothing changes and the
                // count is 0. When the parent column changes, the folder map gets the new path for
                // that id.
                case FOLDER_ID: {
                    long id = ContentUris.parseId(uri);
                    if (id > 3) {
                        selection = SqlUtils.andSelection("fid=" + id, selection);
                        count = db.update(table, values, selection,
                                selectionArgs);
                        String parent = values
                                .getAsString("parent");
                        if (count > 0 && parent != null) {
                            KssFolder.getMap(mResolver).setPath((int) id, parent);
                        }
                    } else {
                        count = 0;
                    }
                    break;
                }
                case FOLDER:
                case FILE:
                case FILE_ID:
                case PATH:
                case V_FILE_ALL:
                case V_FOLDER:
                case V_FILE:
                case FAVORITE:
                    throw new IllegalArgumentException("URI not support update: "
                            + uri);
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            if (count > 0 && uri != null) {
                mResolver.notifyChange(uri, null, false);
            }

            result = count;
        }
        return result;
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            String[] selectionArgs) {
        int result;
        // Deletes from other processes are ignored and report 0 rows.
        if (!isCallingFromSelf()) {
            result = 0;
        } else {
            int type = mMatchMap.get(match);
            String table = (String) mTableMap.get(type);
            int effect;

            switch (type) {
                case FAVORITE:
                    effect = db.delete("favorite", selection, selectionArgs);
                    break;
                case TASK_ID:
                    selection = SqlUtils.andSelection("_id" + "=" + ContentUris.parseId(uri),
                            selection);
                case TASK:
                    effect = db.delete(table, selection, selectionArgs);
                    break;
                case FOLDER_ID: {
                    long id = ContentUris.parseId(uri);
                    if (id > 3) {
                        selection = SqlUtils.andSelection("fid=" + id, selection);
                        effect = db.delete(table, selection,
                                selectionArgs);
                        if (effect > 0) {
                            KssFolder.getMap(mResolver).remove((int) id);
                        }
                    } else {
                        effect = 0;
                    }
                    break;
                }
                // Before deleting, the matching rows are read to collect their distinct folder
                // ids. Exactly one folder gives that folder's v_file URI; zero or several give the
                // catch-all v_file URI. With a null selection, nothing is read, and the delete
                // removes every row of the entities table.
                case ENTITY_ID:
                case FILE_ID:
                    selection = SqlUtils.andSelection("_id"
                            + "=" + ContentUris.parseId(uri), selection);
                case ENTITY:
                case FILE: {
                    HashSet<Long> parents = new HashSet<Long>();
                    if (selection != null) {
                        // Uses the raw match again, so query applies its own id clause on top of
                        // the one already added. This is harmless because both name the same row.
                        Cursor cursor = query(db, match, uri,
                                null, selection, selectionArgs,
                                null);
                        try {
                            if (cursor != null) {
                                cursor.moveToFirst();
                                while (!cursor.isAfterLast()) {
                                    parents.add(cursor.getLong(cursor
                                            .getColumnIndex("folder_id")));
                                    cursor.moveToNext();
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    Uri notifyUri = parents.size() == 1
                            ? KssFile.buildVFileUri(parents.iterator().next(), null)
                            : KssFile.buildVFileUri((Long) null, (Long) null);
                    // The FILE kinds delete from the entities table itself, since the join clause
                    // they read from can't be a delete target.
                    effect = db.delete("entities", selection, selectionArgs);
                    uri = notifyUri;
                    break;
                }
                case PATH: {
                    // prepare receives true here where query passes false. The resulting selection
                    // removes entity rows directly, and UriQuery builds the notification URI
                    // without a cursor.
                    UriQuery q = new UriQuery(uri);
                    q.prepare(mResolver, null, selection, selectionArgs, true);
                    effect = db.delete("entities", q.getSelection(), q.getSelectionArgs());
                    uri = q.getNotifyUri(mResolver, null);
                    break;
                }
                case FOLDER:
                case V_FILE_ALL:
                case V_FOLDER:
                case V_FILE:
                    throw new IllegalArgumentException("URI not support insert: " + uri);
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // A notification goes out only when rows were removed and a target URI is known.
            if (effect > 0 && uri != null) {
                mResolver.notifyChange(uri, null, false);
            }
            result = effect;
        }
        return result;
    }

    @Override
    public int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] initialValues) {
        Uri notifyUri = null;
        int result = 0;
        switch (mMatchMap.get(match)) {
            // tokens starts at -1 for every row, and bulkInsertFolder overwrites it with the row
            // id on success. putAll therefore receives each row's parent value with its id, or -1
            // where the insert failed. A parent value that can't be read leaves a null path.
            case FOLDER: {
                int size = initialValues.length;
                int[] tokens = new int[size];
                Arrays.fill(tokens, -1);
                int res = bulkInsertFolder(db, initialValues, tokens);
                if (res > 0) {
                    result = res;
                    String[] paths = new String[size];
                    for (int i = 0; i < size; i++) {
                        try {
                            paths[i] = initialValues[i].getAsString("parent");
                        } catch (Throwable e) {
                            // Ignore.
                        }
                    }
                    KssFolder.getMap(mResolver).putAll(paths, tokens);
                }
                // Folder bulk inserts send no change notification.
                notifyUri = null;
                break;
            }
            // Notification follows the same rule as delete: one folder among the written rows
            // gives that folder's v_file URI, otherwise the catch-all one.
            case ENTITY: {
                HashSet<Long> parents = new HashSet<Long>();
                int res = bulkInsertEntity(db, initialValues, parents);
                if (res > 0) {
                    result = res;
                    if (parents.size() == 1) {
                        notifyUri = KssFile.buildVFileUri(parents.iterator().next(), null);
                    } else {
                        notifyUri = KssFile.buildVFileUri((Long) null, (Long) null);
                    }
                }
                break;
            }
        }
        if (result > 0 && notifyUri != null) {
            mResolver.notifyChange(notifyUri, null);
        }

        return result;
    }

    /**
     * Each row runs in its own try, so a failing row is logged and skipped while the rest of the
     * chunk still commits. Row ids are stored as int in tokens. An SQLException from the
     * transaction calls returns 0, although chunks committed before it stay in the database.
     */
    private int bulkInsertFolder(SQLiteDatabase db, ContentValues[] initialValues, int[] tokens) {
        waitForIdle();
        db.beginTransaction();

        int success = 0;
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "folders");
        try {
            for (int i = 0; i < initialValues.length; i++) {
                // Commit in chunks of BULK_SIZE rows, waiting for idle in between.
                if ((i + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    waitForIdle();
                    db.beginTransaction();
                }

                ContentValues ic = initialValues[i];
                try {
                    long rowID = ih.insert(ic);
                    if (rowID > 0) {
                        success++;
                        tokens[i] = (int) rowID;
                    }
                } catch (Throwable e) {
                    Logger.warn(LOG_TAG, "Meet exception when insert folder", e);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.info(LOG_TAG, "Insert DB failed.", e);
            return 0;
        } finally {
            // Runs on every exit, so an open chunk that was not marked successful is rolled back.
            ih.close();
            db.endTransaction();
        }

        return success;
    }

    /**
     * Uses replace, so a row conflicting with an existing key overwrites it; copy relies on this
     * when the target already exists. Every row must carry folder_id, because its value is unboxed
     * into parents.
     */
    private int bulkInsertEntity(SQLiteDatabase db, ContentValues[] initialValues,
            HashSet<Long> parents) {
        waitForIdle();
        db.beginTransaction();

        int res = 0;
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "entities");
        try {
            for (int i = 0; i < initialValues.length; i++) {
                // Commit in chunks of BULK_SIZE rows, waiting for idle in between.
                if ((i + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    waitForIdle();
                    db.beginTransaction();
                }

                ContentValues cv = initialValues[i];
                // rowId above zero counts as written. Only those rows add their folder to parents
                // and to the returned count.
                long rowId = ih.replace(cv);
                if (rowId > 0) {
                    parents.add(cv
                            .getAsLong("folder_id").longValue());
                    res++;
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.info(LOG_TAG, "Insert DB failed.", e);
            return 0;
        } finally {
            ih.close();
            db.endTransaction();
        }

        return res;
    }

    @Override
    public ContentProviderResult[] applyBatch(SQLiteDatabase db, int match,
            ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        // A single operation runs without an explicit transaction. Two or more run inside
        // transactions committed in chunks of BULK_SIZE, with waitForIdle between chunks as in the
        // bulk inserts.
        final int count = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[count];
        if (count > 1) {
            db.beginTransaction();
        }
        int i = 0;
        try {
            for (i = 0; i < count; i++) {

                if ((i + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    waitForIdle();
                    db.beginTransaction();
                }

                ContentProviderOperation operation = operations.get(i);
                // Each operation is applied through the parent provider, which routes it back to
                // the matching sub-provider. Passing results and the index lets later operations
                // use back-references to earlier results.
                results[i] = operation.apply(mParent, results, i);
            }
        } catch (SQLException e) {
            // An SQLException ends the loop; results from the failed index on stay null in the
            // returned array. OperationApplicationException is not caught and propagates after the
            // finally block.
            Logger.info(LOG_TAG, "DB applyBatch failed.", e);
        } finally {
            if (count > 1) {
                // Operations applied so far are committed, even after a failure.
                if (i > 0)
                    db.setTransactionSuccessful();
                db.endTransaction();
            }
        }

        return results;
    }

    @Override
    public Bundle call(String command, String arg, Bundle extras) {
        mCallLock.lock();
        try {
            Bundle result = null;
            Object obj;
            switch (((Integer) CALL_MAP.get(command)).intValue()) {
                // rebuildDB's result is returned directly. Every other command falls through to
                // the shared return of result, and the helpers shown here all return null.
                case CALL_ID_REBUILD_DB:
                    return rebuildDB();
                case CALL_ID_REFRESH_PATH:
                    if (!TextUtils.isEmpty(arg))
                        result = refreshPath(arg);
                    break;
                // Busy and idle reports from a client switch the idle flag that bulk writes wait
                // on.
                case CALL_ID_STATUS_BUSY:
                    stateIdle(false);
                    break;
                case CALL_ID_STATUS_IDEL:
                    stateIdle(true);
                    break;
                // Copy and move need a source path in arg and at least one of a target folder or a
                // target name. A missing part defaults to the source's own folder or name.
                case CALL_ID_COPY: {
                    String destDir = extras == null ? null : extras
                            .getString(EXTRA_CALL_DES_DIR);
                    String destFileName = extras == null ? null : extras
                            .getString(EXTRA_CALL_DES_NAME);
                    if (!TextUtils.isEmpty(arg)
                            && (!TextUtils.isEmpty(destDir) || !TextUtils
                                    .isEmpty(destFileName))) {
                        result = copy(arg, destDir, destFileName);
                    }
                    break;
                }
                case CALL_ID_MOVE: {
                    String destDir = extras == null ? null : extras
                            .getString(EXTRA_CALL_DES_DIR);
                    String destFileName = extras == null ? null : extras
                            .getString(EXTRA_CALL_DES_NAME);
                    if (!TextUtils.isEmpty(arg)
                            && (!TextUtils.isEmpty(destDir) || !TextUtils
                                    .isEmpty(destFileName))) {
                        result = move(arg, destDir, destFileName);
                    }
                    break;
                }
                case CALL_ID_DELETE:
                    if (!TextUtils.isEmpty(arg)) {
                        result = delete(arg);
                    }
                    break;
                case CALL_ID_DELETES: {
                    obj = extras == null ? null : extras
                            .getStringArrayList(EXTRA_CALL_FILES);
                    if (obj != null)
                        result = deletes((Collection) obj);
                    break;
                }
                case CALL_ID_MKDIRS: {
                    if (!TextUtils.isEmpty(arg)) {
                        result = mkdirs(arg);
                    }
                    // Falls through: folder infos listed in the extras are rebuilt too.
                }
                case CALL_ID_BUILD_FOLDERINFO: {
                    obj = extras == null ? null : extras
                        .getStringArrayList(EXTRA_CALL_FILES);
                    if (obj != null)
                        result = rebuildFolderInfos((Collection) obj);
                    break;
                }
                default:
                    result = super.call(command, arg, extras);
            }
            return result;
        } finally {
            mCallLock.unlock();
        }
    }

    /**
     * Outside an incoming binder transaction, Binder.getCallingPid returns this process's pid, so
     * internal helper calls count as self. Inside a call from another process, it reports that
     * remote pid instead.
     */
    private boolean isCallingFromSelf() {
        return Binder.getCallingPid() == mPid;
    }

    /**
     * Idle cancels any pending timeout message. Busy restarts the 5 s timeout, so a busy report at
     * 0 s and another at 3 s leave one message due at 8 s. The flag is written under mLocker
     * because waitForIdle reads it from other threads.
     */
    final void stateIdle(boolean isIdle) {
        synchronized (mLocker) {
            if (isIdle) {
                mHandler.removeMessages(MSG_IDLE_TIMEOUT);
            } else {
                mHandler.removeMessages(MSG_IDLE_TIMEOUT);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_IDLE_TIMEOUT), IDLE_TIMEOUT);
            }
            mInIdle = isIdle;
        }
    }

    /**
     * Only callers in this process wait. They poll the flag every 100 ms until it is true, with no
     * upper bound, and an interrupt is logged without ending the loop. Within this class, only
     * stateIdle(true) sets the flag back.
     */
    private void waitForIdle() {
        boolean calledFromMe = isCallingFromSelf();
        while (calledFromMe) {
            boolean inIdle = false;
            synchronized (mLocker) {
                inIdle = mInIdle;
            }
            if (inIdle) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.warn(LOG_TAG, "Sleep Thread failed.", e);
            }
        }
    }

    /**
     * The argument must parse to a URI that the parent's matcher maps to this provider's path
     * kind; anything else is logged at debug level.
     */
    private Bundle refreshPath(String path) {
        Uri pathUri = null;
        if (!TextUtils.isEmpty(path))
            pathUri = Uri.parse(path);
        EkpKssProvider parent = (EkpKssProvider) mParent;
        if (pathUri == null || mMatchMap.get(parent.mURIMatcher.match(pathUri)) != PATH) {
            Logger.debug(LOG_TAG, "Bad argument to call refreshPath(). arg=" + path);
            return null;
        }
        return null;
    }

    /**
     * Drops and recreates the entities, folders and task tables in one transaction; the favorite
     * table is not dropped here. If this fails, the method returns before any of the follow-up
     * steps.
     */
    private Bundle rebuildDB() {
        DatabaseHelper helper = mOpenHelper;
        SQLiteDatabase db = helper.getWritableDatabase();
        FolderMap map = KssFolder.getMap(mResolver);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS entities");
            db.execSQL("DROP TABLE IF EXISTS folders");
            db.execSQL("DROP TABLE IF EXISTS kss_file_task");
            helper.onCreate(db);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.info(LOG_TAG, "Rebuild DB failed.", e);
            return null;
        } finally {
            db.endTransaction();
        }

        // Asks the parent provider to run its two share rebuild commands after the file tables are
        // recreated.
        EkpKssProvider.callMethod(
                mResolver,
                EkpKssProvider.getContentUri(),
                "share_user_rebuild");
        EkpKssProvider.callMethod(
                mResolver,
                EkpKssProvider.getContentUri(),
                "share_folder_rebuild");

        // After the rebuild, the method releases cached SQLite memory, clears the folder map,
        // notifies the catch-all v_file URI, and starts the main service with a data_cleared flag.
        SQLiteDatabase.releaseMemory();
        map.reset();
        mResolver.notifyChange(KssFile.buildVFileUri((Long) null, (Long) null), null, false);
        Intent i = new Intent(EkpKssService.ACTION_MAIN);
        i.putExtra("data_cleared", true);
        mContext.startService(i);

        return null;
    }

    /**
     * Collects the path and every ancestor up to the root. "/a/b" gives {"/a/b", "/a", "/"}, and
     * the loop stops when getParent returns null.
     */
    private static HashSet getDirs(String path) {
        HashSet set = new HashSet();
        File file = new File(path);
        do {
            String dirPath = file.getPath();
            set.add(dirPath);
            if (file.getParent() == null)
                break;
            file = file.getParentFile();
        } while (true);
        return set;
    }

    /**
     * After collating, every directory on the path is registered as a folder. An entry row is then
     * created for each directory that the path query from the root to MAX_DEPTH did not already
     * return. New rows get zeroed type counts; the target directory's summary count is 0, and each
     * ancestor gets 1 because it holds the next directory down.
     */
    private Bundle mkdirs(String path) {
        if (!TextUtils.isEmpty(path)) {
            path = collatePath(path);
        } else {
            return null;
        }

        HashSet dirs = getDirs(path);
        KssFolder.insertFolders(mResolver, dirs);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri pathUri = UriQuery.buildUri("/", 0, KssEntity.MAX_DEPTH, NodeKind.FOLDER,
                NotifyMode.NOT_DO);
        // Queries through the raw path code with NOT_DO, so no notification URI is attached, and
        // then removes from dirs every path already present.
        Cursor cur = query(db, MATCH_ID_PATH, pathUri, null, null, null, null);
        if (cur == null)
            return null;
        // Throws if the path projection lacks a path column.
        int index = cur.getColumnIndexOrThrow("path");
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            dirs.remove(cur.getString(index));
            cur.moveToNext();
        }
        cur.close();

        if (dirs.size() > 0) {
            TypeDefine.ensureLoaded();
            int typeSize = TypeDefine.getTypeCount();
            long now = System.currentTimeMillis();
            int[] typeCount = new int[typeSize];
            Arrays.fill(typeCount, 0);
            String[] typeData = new String[typeSize];
            ArrayList list = new ArrayList(dirs.size());
            for (Iterator it = dirs.iterator(); it.hasNext();) {
                String curpath = (String) it.next();
                KssFile file = new KssFile(mResolver, curpath, Long.valueOf(now), Long
                        .valueOf(now), "1");
                file.setTypeData(typeCount, typeData);
                if (TextUtils.equals(path, curpath)) {
                    file.setSummary(0, "", 0, null);
                } else {
                    file.setSummary(1, "", 0, null);
                }
                list.add(file.getUncommitedValues(false));
            }

            KssFolder.insertFolders(mResolver, dirs);
            ContentValues[] values = (ContentValues[]) list
                    .toArray(new ContentValues[list.size()]);
            Uri entryUri = KssEntity.getEntryUri();
            bulkInsert(db, MATCH_ID_ENTITY, entryUri, values);
        }

        return null;
    }

    /**
     * The target folder is destFileDir, or else the source's own folder, which turns the move into
     * a rename. The name defaults to the source's last segment. Moving "/a/b" into "/c" gives dest
     * "/c/b", and the entry with folder_id of "/a" and name "b" is updated to folder_id of "/c".
     * An unknown source folder throws.
     */
    private Bundle move(String src, String destFileDir, String destFileName) {
        SQLiteDatabase wdb = mOpenHelper.getWritableDatabase();
        FolderMap map = KssFolder.getMap(mResolver);
        String rawSrc = src;
        src = collatePath(src);
        String parent;
        if (TextUtils.isEmpty(destFileDir)) {
            parent = (new File(src)).getParent();
        } else {
            parent = collatePath(destFileDir);
        }

        if (TextUtils.isEmpty(destFileName)) {
            destFileName = KssEntity.getLastSegment(src);
        }
        String dest = (new File(parent, destFileName)).getPath();
        File srcFile = new File(src);
        String srcParent = srcFile.getParent();
        Integer srcFolderId = map.getId(srcParent);
        if (srcFolderId == null) {
            throw new RuntimeException("move target's folder_id was not found. path=" + rawSrc);
        }

        // The ids of src and the folders below it are read before moveFolders rewrites paths and
        // before map.reset clears cached lookups.
        Integer[] allSrcFolderId = map.getIds(src, 0, KssEntity.MAX_DEPTH);
        moveFolders(wdb, src, dest);
        mkdirs(parent);
        map.reset();

        ArrayList operations = new ArrayList();
        HashSet<String> infoDirtyFolders = new HashSet<String>();

        // For each collected id whose path, read after the reset, lies under "src/", the path is
        // mapped to the same relative path under dest. An operation is then added that moves that
        // folder's entries to the destination folder's id.
        if (allSrcFolderId != null) {
            String srcFolder = src + '/';
            for (Integer curSrcFolderId : allSrcFolderId) {
                String curSrcFolder = map.getPath(curSrcFolderId);
                if (curSrcFolder.startsWith(srcFolder)) {
                    String curDestFolder = dest
                            + curSrcFolder.substring(src.length());
                    Integer curDestFolderId = map
                            .getId(curDestFolder);
                    ContentProviderOperation op = updateFolderId(wdb, curSrcFolderId,
                            curDestFolderId);
                    if (op != null) {
                        infoDirtyFolders.add(curDestFolder);
                        operations.add(op);
                    }
                }
            }
        }

        Integer destFolderId = map.getId(parent);
        // Updates the moved item's own entry, found by its old folder id and old name. folder_id
        // is added to the values only when the target folder's id differs and is known.
        ContentValues cv = new ContentValues();
        if (srcFolderId != destFolderId && destFolderId != null)
            cv.put("folder_id", destFolderId);
        cv.put("name", destFileName);
        String where = SqlUtils.andSelection(SqlUtils.equalArg("folder_id"),
                SqlUtils.equalArg("name"));
        String[] args = new String[] {
                String.valueOf(srcFolderId), srcFile.getName() };
        operations.add(ContentProviderOperation
                .newUpdate(KssEntity.getEntryUri()).withSelection(where, args)
                .withValues(cv).build());

        // A failing batch is logged, and the code still continues to rebuild the summaries below.
        try {
            applyBatch(wdb, MATCH_ID_ENTITY, operations);
            if (destFolderId != srcFolderId) {
                mResolver.notifyChange(KssFile.buildVFileUri(
                        Long.valueOf(srcFolderId.intValue()),
                        null),
                        null, false);
            }
        } catch (Exception e) {
            Logger.info(LOG_TAG, "Meet exception.", e);
        }

        // The summaries of the source folder, the target folder and every folder whose entries
        // were moved are rebuilt.
        infoDirtyFolders.add(srcParent);
        infoDirtyFolders.add(parent);
        rebuildFolderInfos(infoDirtyFolders);

        return null;
    }

    /**
     * The target folder defaults to the source's folder and the name to the source's name. Copying
     * "/a/x.txt" with name "y.txt" gives "/a/y.txt". The raw src builds the query URIs, while the
     * collated form measures the prefix to cut from sub-paths.
     */
    private Bundle copy(String src, String destFileDir, String destFileName) {
        File file = new File(src);
        String destFileParent;
        if (TextUtils.isEmpty(destFileDir)) {
            destFileParent = file.getParent();
        } else {
            destFileParent = collatePath(destFileDir);
        }

        if (TextUtils.isEmpty(destFileName)) {
            destFileName = file.getName();
        }

        String collatedSrc = collatePath(src);
        String destFilePath = (new File(destFileParent, destFileName)).getPath();
        ArrayList contentValues = new ArrayList();
        ArrayList infoDirtyFolders = new ArrayList();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cur = null;
        try {
            Uri uri = UriQuery.buildUri(src, 0, 0, NodeKind.ALL, NotifyMode.NOT_DO);
            cur = query(db, MATCH_ID_PATH, uri, null, null, null, null);
            KssFile sourceFile = null;
            boolean sourceIsFile = false;
            // Reads the source node itself at depth 0. A non-folder type makes sourceIsFile true
            // and skips the subtree step.
            if (cur != null && cur.moveToFirst()) {
                sourceFile = new KssFile(cur);
                sourceIsFile = sourceFile.getInt("type") != KssEntity.TYPE_FOLDER;
            }

            if (sourceFile != null) {
                sourceFile.applyPath(mResolver, destFilePath);
                contentValues.add(sourceFile.getAllValues(false, false));
                if (!sourceIsFile)
                    infoDirtyFolders.add(destFilePath);
            }

            // Runs for folders and also when the source was not found, then reads every
            // descendant. "/a/d/e.txt" copied from "/a/d" to "/b/d" becomes "/b/d/e.txt", and
            // copied sub-folders are recorded by their new paths.
            if (!sourceIsFile) {
                uri = UriQuery.buildUri(src, 1, KssEntity.MAX_DEPTH, NodeKind.ALL,
                        NotifyMode.NOT_DO);
                if (cur != null)
                    cur.close();
                cur = query(db, MATCH_ID_PATH, uri, null, null, null, null);
                if (cur == null)
                    return null;

                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    KssFile sourceSubFile = new KssFile(cur);
                    String subPath = sourceSubFile.getPath();
                    String destSubPath = destFilePath
                            + subPath.substring(collatedSrc.length());
                    sourceSubFile.applyPath(mResolver, destSubPath);
                    contentValues.add(sourceSubFile.getAllValues(false,
                            false));
                    if (sourceSubFile.getInt("type") == KssEntity.TYPE_FOLDER)
                        infoDirtyFolders.add(sourceSubFile.getPath());
                }

            }
            // Ensures the destination's ancestors exist and registers the copied folders. The rows
            // are then written with replace semantics through bulkInsert, and only the destination
            // parent's summary is rebuilt.
            mkdirs(destFileParent);
            KssFolder.insertFolders(mResolver, infoDirtyFolders);
            ContentValues[] values = (ContentValues[]) contentValues
                    .toArray(new ContentValues[contentValues.size()]);
            Uri entryUri = KssEntity.getEntryUri();
            bulkInsert(db, MATCH_ID_ENTITY, entryUri, values);
            rebuildFolderInfo(destFileParent);
        } finally {
            if (cur != null)
                cur.close();
        }

        return null;
    }

    private Bundle deletes(Collection srcPaths) {
        FolderMap map = KssFolder.getMap(mResolver);
        HashSet<String> dirtyFolders = new HashSet<String>();
        // All sub-folder paths are gathered from the folder map before any rows are deleted,
        // because the delete removes the entries that describe them.
        for (Iterator iterator = srcPaths.iterator(); iterator
                .hasNext();) {
            String path = (String) iterator.next();
            String[] folderPaths = map.getSubFolders(path);
            List<String> folders = Arrays.asList(folderPaths);
            dirtyFolders.addAll(folders);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int total = 0;
        for (Iterator it = srcPaths.iterator(); it
                .hasNext();) {
            String path = (String) it.next();
            Uri uri = UriQuery.buildUri(path, 0, KssEntity.MAX_DEPTH, NodeKind.ALL,
                    NotifyMode.NOT_DO);
            int result = delete(db, MATCH_ID_PATH, uri, null, null);
            total += result;
            if (result > 0) {
                File file = new File(path);
                String parent = file.getParent();
                parent = KssFolder.normalizePath(parent);
                // The parent is normalised to match the folder map's keys. Its summary is rebuilt
                // only when the parent is not itself among the folders being deleted.
                if (!dirtyFolders.contains(parent)) {
                    rebuildFolderInfo(parent);
                }
            }
        }

        // Folder records are removed only when at least one entry row was deleted.
        if (total > 0)
            KssFolder.deleteFolders(mResolver, dirtyFolders);
        return null;
    }

    private Bundle delete(String path) {
        FolderMap map = KssFolder.getMap(mResolver);
        // As in deletes, sub-folder paths are read before the rows go. Afterwards they are removed
        // from the folder records and the direct parent's summary is rebuilt.
        String[] folderPaths = map.getSubFolders(path);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Uri uri = UriQuery.buildUri(path, 0, KssEntity.MAX_DEPTH, NodeKind.ALL,
                NotifyMode.NOT_DO);
        int result = delete(db, MATCH_ID_PATH, uri, null, null);
        if (result > 0) {
            KssFolder.deleteFolders(mResolver, Arrays.asList(folderPaths));
            File file = new File(path);
            String parent = file.getParent();
            rebuildFolderInfo(parent);
        }

        return null;
    }

    private static ContentProviderOperation updateFolderId(
            SQLiteDatabase db, Integer srcFolderId, Integer destFolderId) {
        // No operation is built when either id is missing, the target is not positive, or both ids
        // are equal. Otherwise every entry in the source folder is moved to the target id.
        if (srcFolderId == null || destFolderId == null || destFolderId <= 0
                || srcFolderId.equals(destFolderId))
            return null;
        String where = SqlUtils.equalArg("folder_id");
        String[] args = new String[] {
                String.valueOf(srcFolderId) };
        return ContentProviderOperation.newUpdate(KssEntity.getEntryUri())
                .withSelection(where, args)
                .withValue("folder_id", destFolderId).build();
    }

    /**
     * Rewrites the parent path of the folder and all its sub folders from src to dest.
     */
    private static void moveFolders(
            SQLiteDatabase db, String src, String dest) {
        // The range from "src/" up to but not including "src0" holds every string starting with
        // "src/", because '0' follows '/' in ASCII. For src "/a", it takes "/a/b" but not "/ab" or
        // "/a-x"; the equality term adds "/a" itself.
        String sub = "( parent >= ? ) AND ( parent < ? )";
        String where = SqlUtils.orSelection(sub, SqlUtils.equalArg("parent"));
        String args[] = new String[] {
                dest, src + '/', src + '0', src
        };
        // SQLite's substr is 1-based, so starting at length+1 keeps the tail after src. With src
        // "/a" and dest "/z", "/a/b/c" becomes "/z/b/c". OR IGNORE leaves unchanged any row whose
        // new value would break a uniqueness constraint.
        String sql = (new StringBuilder(120)).append("UPDATE OR IGNORE ")
                .append("folders")
                .append(" SET ")
                .append("parent")
                .append("=?")
                .append("||substr(").append("parent")
                .append(",").append(src.length() + 1).append(") WHERE ")
                .append(where).toString();
        // Binding order follows the placeholders: dest in SET, then the two range bounds, then src
        // for the equality term.
        SQLiteStatement stmt = db.compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            stmt.bindString(i + 1, args[i]);
        }
        try {
            // Corruption is rethrown unchanged, and the statement is closed on every path.
            stmt.execute();
        } catch (SQLiteDatabaseCorruptException e) {
            throw e;
        } finally {
            stmt.close();
        }
    }

    private Bundle rebuildFolderInfos(Collection files) {
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            String file = (String) iterator.next();
            rebuildFolderInfo(file);
        }

        return null;
    }

    /**
     * Looks up only the folder node at the exact path (depth 0); if it does not exist, nothing is
     * rebuilt.
     */
    private void rebuildFolderInfo(String path) {
        Uri uri = UriQuery.buildUri(path, 0, 0, NodeKind.FOLDER,
                NotifyMode.NOT_DO);
        Cursor cursor = null;
        try {
            DatabaseHelper helper = mOpenHelper;
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = query(db, MATCH_ID_PATH, uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                KssFile file = new KssFile(cursor);
                rebuildFolderInfo(file);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the folder's direct children, newest first by modify_time. allFileCount counts every
     * child, folders included. For files, the extension is collected, and each type that the
     * extension maps to counts the file when its size is at least that type's limit.
     */
    private void rebuildFolderInfo(KssFile file) {
        if (file.getInt("type") == KssEntity.TYPE_FOLDER) {
            String path = file.getPath();
            Uri uri = UriQuery.buildUri(path, 1, 1, NodeKind.ALL,
                    NotifyMode.NOT_DO);
            Cursor cursor = null;
            try {
                TypeDefine.ensureLoaded();
                int typeSize = TypeDefine.getTypeCount();
                int[] maxSize = TypeDefine.getSizeLimits();
                HashSet exts = new HashSet();
                int[] typeCount = new int[typeSize];
                String[] typeData = new String[typeSize];
                DatabaseHelper helper = mOpenHelper;
                SQLiteDatabase db = helper.getReadableDatabase();
                cursor = query(db, MATCH_ID_PATH, uri, null, null, null,
                        "modify_time DESC");
                if (cursor == null)
                    return;
                int allFileCount = cursor.getCount();
                int firstURefFileCount = 0;
                String firstURefFileInfo = null;
                int typeIdx = cursor.getColumnIndexOrThrow("type");
                int pathIdx = cursor.getColumnIndexOrThrow("path");
                int sha1Idx = cursor
                        .getColumnIndexOrThrow("sha1");
                int sizeIdx = cursor
                        .getColumnIndexOrThrow("size");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                        .moveToNext()) {
                    if (cursor.getInt(typeIdx) != KssEntity.TYPE_FOLDER) {
                        String curPath = cursor.getString(pathIdx);
                        String sha1 = cursor.getString(sha1Idx);
                        String name = KssFile.getLastSegment(curPath);
                        String ext = KssFile.getExtension(curPath, false);
                        long size = cursor.getLong(sizeIdx);
                        if (!TextUtils.isEmpty(ext)) {
                            exts.add(ext);
                            int types[] = TypeDefine.getTypesOfExtension(ext);
                            int len = types.length;
                            for (int j = 0; j < len; j++) {
                                int idx = types[j];
                                if (maxSize[idx] <= size) {
                                    // Counts start at 0 and only grow, so this block runs only for
                                    // the first, newest qualifying file of each type and stores
                                    // its "name=sha1".
                                    if (typeCount[idx] <= 0) {
                                        if (typeCount[idx] == 0) {
                                            typeData[idx] = "";
                                        } else {
                                            typeData[idx] = typeData[idx] + "/";
                                        }
                                        typeData[idx] = typeData[idx] + name + "=" + sha1;
                                    }
                                    typeCount[idx]++;
                                }
                            }

                        }
                        // Likewise, the first-file info holds only the newest file's "name=sha1",
                        // while the count covers all file children. Children d1 (folder), x.jpg
                        // and y.jpg give 3, 2 and "x.jpg=" followed by x.jpg's sha1.
                        if (firstURefFileCount <= 0) {
                            if (firstURefFileCount == 0) {
                                firstURefFileInfo = "";
                            } else {
                                firstURefFileInfo += "/";
                            }
                            firstURefFileInfo += name + "=" + sha1;
                        }
                        firstURefFileCount++;
                    }
                }
                file.setTypeData(typeCount, typeData);
                file.setSummary(
                        allFileCount,
                        KssFile.joinExtensions(exts),
                        firstURefFileCount,
                        firstURefFileInfo);
                // Writes the recomputed type data and summary back through the resolver.
                file.commitChange(mResolver);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Built once and not synchronised. It matches the sync action for the same item and dir file
     * MIME types that getType returns for file URIs. A malformed type is logged, and the filter is
     * returned anyway.
     */
    public static IntentFilter getSyncBroadcastFilter() {
        if (FILE_CHNAGE_BROADCAST_FILTER == null) {
            FILE_CHNAGE_BROADCAST_FILTER = new IntentFilter(
                    MidConstants.ACTION_SYNC);
            try {
                FILE_CHNAGE_BROADCAST_FILTER.addDataType("vnd.android.cursor.item/"
                        + EkpKssProvider.getAuthority() + "." + "file");
                FILE_CHNAGE_BROADCAST_FILTER.addDataType("vnd.android.cursor.dir/"
                        + EkpKssProvider.getAuthority() + "." + "file");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Logger.info(LOG_TAG, "Unscheduled Exception", e);
            }
        }
        return FILE_CHNAGE_BROADCAST_FILTER;
    }

    public static String collatePath(String srcPath) {
        // A leading "/" is added and java.io.File normalises the result: "a//b/" gives "/a/b",
        // "/x" stays "/x", an empty string gives "/", and null stays null.
        return srcPath == null ? null : new File("/" + srcPath).getPath();
    }

    public static String getFileID(String path) throws ClientException {
        // The root, written as "/" or an empty string, has no stored row and maps to an empty id.
        if(path.equals("/") || path.equals("")) {
            return "";
        } else {
            // Looks up the node at depth 0 through the application's content resolver. It throws
            // ClientException 28 when there is no row, and the cursor is closed in both cases.
            Uri uri = UriQuery.buildUri(path, 0, 0, NodeKind.ALL,
                    NotifyMode.NOT_DO);
            Cursor cursor = ContextUtils.getContext().getContentResolver().query(uri,null,null,null,null);
            if (cursor == null || !cursor.moveToFirst()) {
                if(cursor != null) {
                    cursor.close();
                }
                throw new ClientException(28, "file id is not find");
            }
            KssFile kssFile = new KssFile(cursor);
            cursor.close();
            return kssFile.get("file_id").toString();
        }
    }
}
