/*
 * Models one transfer task as a row of sybedor_trans, builds new download and upload tasks from
 * remote file info or a local path, and defines that table's schema and upgrade. The factory
 * methods set the starting column values: task type, a waiting or already-failed status, and a
 * conflict code. The row is later rebuilt from a Cursor or written through a ContentResolver by
 * AbsData, using four sets that say how each column is typed. The accessors and commitChange all
 * lock on the item. Status and fail-reason codes are plain ints stored in the STATUS and
 * FAIL_REASON columns.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.ixdetor.android.utils.AbsData;
import cn.ixdetor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import com.sybedor.log.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * One row of the sybedor_trans table, for a single upload or download task. The four column sets
 * tell AbsData whether each column is read and written as a string, int, long or boolean.
 */
public class TransItem extends AbsData {

    /**
     * Path segment appended to the provider URI; TransProvider registers the same value with its
     * UriMatcher, so the two must stay equal.
     */
    protected static String CONTENT_NAME = "trans";
    private static Uri sContentUri;

    /**
     * Builds the table URI on the first call and caches it in sContentUri; later calls return that
     * same object.
     */
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(),
                    CONTENT_NAME);
        }
        return sContentUri;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }
    /*
     * 任务类型: 0 上传文件 1 下载文件 2 上传目录 3 下载目录
     */
    public static final int TASK_UPLOAD = 0;
    public static final int TASK_DOWNLOAD = 1;
    /**
     * The ANALYSE types are chosen when the source is a folder; the schema defaults task_type to
     * 0, which is TASK_UPLOAD.
     */
    public static final int TASK_UPLOAD_ANALYSE = 2;
    public static final int TASK_DOWNLOAD_ANALYSE = 3;
    /*
     * 任务状态
     */
    public static final int STATUS_RUNNING = 1401;
    /**
     * isReadyToStart accepts only STATUS_WAITING; STATUS_DECRY and STATUS_DELETED reach its
     * default branch and also give false.
     */
    public static final int STATUS_DECRY = 1402;
    public static final int STATUS_PAUSED = 1403;
    public static final int STATUS_WAITING = 1404;
    public static final int STATUS_FAILED = 1405;
    public static final int STATUS_SUCCEED = 1406;
    
    public static final int STATUS_CAN_NOT_RESUME = 1407;//不能继续，需要移到失败列表
    public static final int STATUS_DELETED = 1408; //已被删除
    /*
     * 失败原因
     */
    
    public static final int FAIL_TOO_LARGE = 1601;// 1601文件超过最大限值
    public static final int FAIL_TOO_SMALL = 1602;// 1602文件为空
    public static final int FAIL_NET_TIME_OUT = 1604;// 1604网络不稳定
    public static final int FAIL_SPACE_OVER = 1605;// 1605用户可用空间不足
    public static final int FAIL_DATA_CORRUPTED = 1606;// 1606网络不稳定，数据被修改
    public static final int FAIL_WRITE_NOT_PERMITED = 1608;//1608无上传权限
    public static final int FAIL_ERROR = 1600;
    public static final int FAIL_NEED_REQUEST = 1607;
    
    public static final int FAIL_FILE_LOCKED = 1609;// 1609文件被占用
    public static final int FAIL_FILE_EXIST = 1610;// 1610文件已经存在
    public static final int FAIL_FILE_NOT_EXIST = 1611;// 1611 正在上传的文件不存在
    public static final int FAIL_SERVER_ERROR = 1612;// 1612 服务器错误
    public static final int FAIL_DEVICE_SPACE_OVER = 1613;// 1613 剩余空间不足
    public static final int FAIL_DECRY_FILE = 1614;

    /**
     * Type sets handed to AbsData by every constructor; CONFLICT_PATH sits in the int set because
     * it holds a String.hashCode() value.
     */
    private static final Set<String> COLUMNS_INT = new HashSet<String>();
    private static final Set<String> COLUMNS_STR = new HashSet<String>();
    private static final Set<String> COLUMNS_LONG = new HashSet<String>();
    private static final Set<String> COLUMNS_BOOL = new HashSet<String>();

    static {

        // The column constants are declared below this block, but they are compile-time String
        // constants, so these qualified references already resolve to their values when the class
        // initializes.
        COLUMNS_BOOL.add(TransItem.DIRECT_TASK);
        COLUMNS_BOOL.add(TransItem.IS_RUNNING);
        COLUMNS_BOOL.add(TransItem.IS_EXIST);

        COLUMNS_INT.add(TransItem.TASK_TYPE);
        COLUMNS_INT.add(TransItem.STATUS);
        COLUMNS_INT.add(TransItem.FAIL_REASON);
        COLUMNS_INT.add(TransItem.SPEED);
        COLUMNS_INT.add("_id");
        COLUMNS_INT.add(TransItem.CONFLICT_PATH);
        COLUMNS_INT.add(TransItem.IDENTIFY_ID);

        COLUMNS_STR.add(TransItem.FILE_NAME);
        COLUMNS_STR.add(TransItem.FILE_ID);
        COLUMNS_STR.add(TransItem.LOCAL_PATH);
        COLUMNS_STR.add(TransItem.REMOTE_PATH);
        COLUMNS_STR.add(TransItem.TEMP_PATH);
        COLUMNS_STR.add(TransItem.ACCOUNT);

        // FILE_PARENT_ID holds the remote parent id (column xid) as a long; upload items fill it
        // from the fileid argument.
        COLUMNS_LONG.add(TransItem.FILE_PARENT_ID);
        COLUMNS_LONG.add(TransItem.SIZE);
        COLUMNS_LONG.add(TransItem.CURSIZE);
        COLUMNS_LONG.add(TransItem.FINISHED_TIME);
        COLUMNS_LONG.add(TransItem.FILE_VERSION);
    }

    /*
     * 是否直接上传文件夹
     */
    public final static String DIRECT_TASK = "direct_task";
    /*
     * 是否正在队列中
     */
    public final static String IS_RUNNING = "is_running";
    /*
     * 远端是否已存在该文件
     */
    public final static String IS_EXIST = "is_exist";
    /*
     * 上载/下载的进程号
     */
    public final static String IDENTIFY_ID = "identify_id";

    /*
     * 文件ID，文件名
     */
    public final static String FILE_ID = "file_id";
    public final static String FILE_NAME = "file_name";
    public final static String FILE_VERSION = "file_version";
    /*
     * 任务类型
     */
    public final static String TASK_TYPE = "task_type";
    /*
     * 状态
     */
    public final static String STATUS = "status";

    /*
     * 失败原因
     */
    public final static String FAIL_REASON = "fail_reason";
    /*
     * 本地路径(全路径) 远端xid 远端路径
     */
    public final static String LOCAL_PATH = "local_path";
    public final static String FILE_PARENT_ID = "xid";
    public final static String REMOTE_PATH = "remote_path";
    /*
     * 临时文件路径
     */
    public final static String TEMP_PATH = "temp_path";
    /*
     * 文件总大小（单位：字节），当前上传/下载大小
     */
    public final static String SIZE = "size";
    public final static String CURSIZE = "cursize";
    /*
     * 上载/下载完成的时间
     */
    public final static String FINISHED_TIME = "finished_time";
    /*
     * 传输速度
     */
    public final static String SPEED = "speed";
    /*
     * 账户名称
     */
    public final static String ACCOUNT = "account";

    /*
     * 上传、下载冲突时标示符 为 "类型|路径|本地路径" 的 hashCode
     */
    public final static String CONFLICT_PATH = "conflict_path";
    /**
     * Table name shared by the schema builder and by TransProvider's table map and bulk insert.
     */
    public static final String TABLE_NAME = "sybedor_trans";


    TransThread mTransThread;

    /**
     * Builds a download task from remote file info: a folder becomes TASK_DOWNLOAD_ANALYSE,
     * anything else TASK_DOWNLOAD, and the task starts in STATUS_WAITING.
     */
    private TransItem(Context context, boolean direct,
                      TransInfo transInfo, String localPath,
                      String account) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        String remotePath = transInfo.mPath;
        File remote = new File(remotePath);
        String fileid = transInfo.mFileid;
        int taskType = TASK_DOWNLOAD;
        if (transInfo.mIsFolder) {
            taskType = TASK_DOWNLOAD_ANALYSE;
        }

        // The temp file sits in the target directory, named after the remote file with its SHA-1
        // appended: localPath /sdcard/dl, name a.txt and mSha1 abc give /sdcard/dl/a.txtabc.
        setString(TEMP_PATH, localPath + "/" + remote.getName()
                + transInfo.mSha1);
        setInt(TASK_TYPE, taskType);
        setString(FILE_NAME, remote.getName());
        setString(FILE_ID, fileid);
        setLong(FILE_PARENT_ID, transInfo.mParentId);
        setInt(STATUS, TransItem.STATUS_WAITING);
        setString(REMOTE_PATH, remotePath);
        setString(TransItem.LOCAL_PATH, localPath);
        setString(ACCOUNT, account);
        setBoolean(DIRECT_TASK, direct);
        // The code hashes type, remote path and target directory. The schema makes conflict_path
        // UNIQUE, so queuing the same remote file into the same directory twice clashes on insert,
        // while bulk insert replaces the old row.
        int conflictCode = ("download|" + remotePath + "|" + localPath)
                .hashCode();
        setInt(CONFLICT_PATH, conflictCode);
        setLong(FILE_VERSION, transInfo.mFileVer);
        setLong(SIZE, transInfo.mFileSize);
    }

    /**
     * Entry point for download tasks; direct is stored in DIRECT_TASK unchanged.
     */
    public static TransItem generateDownloadTransItem(Context context,
                                                      boolean direct, TransInfo transInfo, String localPath,
                                                      String account) {
        return new TransItem(context, direct, transInfo, localPath,
                account);
    }

    /**
     * @param localPath       上传的本地目录，文件或文件夹
     * @param fileid          上传的目标父目录fileid
     * @param account         上传的用户
     * @param uploadSizeLimit 单个文件上传大小限制
     */
    public static TransItem generateUploadTransItem(Context context,
                                                    String localPath, long fileid, String account,
                                                    long uploadSizeLimit) {
        // Passes xid -1 and exist false, so the item gets no FILE_ID and IS_EXIST is false.
        return new TransItem(context, localPath, fileid, -1, account,
                uploadSizeLimit, false);
    }

    /**
     * Variant for a target that may already exist remotely: when exist is true, xid is written as
     * FILE_ID in decimal text.
     */
    public static TransItem generateUploadTransItem(Context context,
                                                    String localPath, long fileid, long xid, String account,
                                                    long uploadSizeLimit, boolean exist) {
        return new TransItem(context, localPath, fileid, xid, account,
                uploadSizeLimit, exist);
    }

    /**
     * Builds an upload task from a local path. Anything that is not a directory, including a path
     * that does not exist (length 0), is treated as a single file.
     */
    private TransItem(Context context, String localPath, long fileid, long xid,
                      String account, long uploadSizeLimit, boolean exist) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        File local = new File(localPath);
        Log.i("ksc", "TransItem->localPath:" + localPath + "  isFile:" + local.isFile() + " isFolder:" + local.isDirectory());
        if (!local.isDirectory()) {
            setInt(TASK_TYPE, TASK_UPLOAD);
            setLong(SIZE, local.length());
            setBoolean(IS_EXIST, exist);
            // Oversized files start out failed. A 150-byte file with a 100-byte limit gets
            // STATUS_CAN_NOT_RESUME and FAIL_TOO_LARGE, while a file exactly at the limit waits.
            if (local.length() > uploadSizeLimit) {// 文件大小超过上传限制
                setInt(STATUS, TransItem.STATUS_CAN_NOT_RESUME);
                setInt(FAIL_REASON, TransItem.FAIL_TOO_LARGE);
            } else setInt(STATUS, TransItem.STATUS_WAITING);
        } else {
            // Folders are never size-checked and get no SIZE or IS_EXIST value.
            setInt(TASK_TYPE, TASK_UPLOAD_ANALYSE);
            setInt(STATUS, TransItem.STATUS_WAITING);
        }

        setString(FILE_NAME, local.getName());
        // The target directory id goes into FILE_PARENT_ID; the uploaded file's own id is set only
        // when exist says it is already there.
        setLong(FILE_PARENT_ID, fileid);
        if (exist) setString(FILE_ID, "" + xid);
        // LOCAL_PATH stores the absolute path, but the conflict code below hashes localPath as
        // passed, so a relative and an absolute path to one file give different codes.
        setString(LOCAL_PATH, local.getAbsolutePath());
        setString(ACCOUNT, account);
        // The remote key is parent id plus name: fileid 12 and report.pdf give 12/report.pdf,
        // hashed as upload|12/report.pdf|<localPath>.
        String remote = fileid + "/" + local.getName();
        int conflictCode = ("upload|" + remote + "|" + localPath).hashCode();
        Log.i("ksc", "conflictPath:" + conflictCode);
        setInt(CONFLICT_PATH, conflictCode);
    }

    /**
     * Rebuilds an item from a queried row, using the same column type sets as the factory
     * constructors.
     */
    public TransItem(Cursor c) {
        super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * Each accessor and commitChange is synchronized on the item, so a commit never runs while
     * another thread is inside one of these getters or setters on the same item.
     */
    @Override
    protected synchronized void setString(String column, String value) {
        super.setString(column, value);
    }

    @Override
    public synchronized String getString(String column) {
        return super.getString(column);
    }

    @Override
    protected synchronized void setLong(String column, long value) {
        super.setLong(column, value);
    }

    @Override
    public synchronized long getLong(String column) {
        return super.getLong(column);
    }

    @Override
    protected synchronized void setInt(String column, int value) {
        super.setInt(column, value);
    }

    @Override
    public synchronized int getInt(String column) {
        return super.getInt(column);
    }

    /**
     * Unlike the other setters this one is public, so code outside the class can change boolean
     * columns such as IS_RUNNING.
     */
    @Override
    public synchronized void setBoolean(String column, Boolean value) {
        super.setBoolean(column, value);
    }

    @Override
    public synchronized void commitChange(ContentResolver resolver) {
        super.commitChange(resolver);
    }

    /**
     * Decides from STATUS alone: only STATUS_WAITING returns true, and every other listed or
     * unknown status returns false.
     */
    public boolean isReadyToStart() {
        boolean result = false;
        switch (getInt(STATUS)) {
            case STATUS_RUNNING:
            case STATUS_PAUSED:
            case STATUS_FAILED:
            case STATUS_CAN_NOT_RESUME:
            case STATUS_SUCCEED:
                result = false;
                break;
            case STATUS_WAITING:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Schema for sybedor_trans. Column names must match the constants above.
     */
    static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

        @Override
        public void createTable(Context ctx,SQLiteDatabase db) {
            // Builds the column list as one string. SQLite gives the LONG and BOOLEAN type names
            // NUMERIC affinity, so those columns still hold integers.
            StringBuilder columnBuilder = new StringBuilder();
            // columns
            columnBuilder.append("_id").append(
                    " INTEGER PRIMARY KEY AUTOINCREMENT, ");
            columnBuilder.append(TransItem.LOCAL_PATH).append(
                    " TEXT NOT NULL, ");
            columnBuilder.append(TransItem.REMOTE_PATH).append(" TEXT , ");
            columnBuilder.append(TransItem.FILE_NAME).append(" TEXT NOT NULL, ");
            columnBuilder.append(TransItem.FILE_ID).append(" TEXT, ");
            columnBuilder.append(TransItem.TASK_TYPE).append(
                    " INTEGER NOT NULL DEFAULT 0 , ");
            columnBuilder.append(TransItem.FAIL_REASON).append(" INTEGER, ");
            columnBuilder.append(TransItem.IDENTIFY_ID).append(" INTEGER, ");
            columnBuilder.append(TransItem.FILE_PARENT_ID).append(
                    " LONG, ");
            columnBuilder.append(TransItem.SIZE).append(" LONG, ");
            columnBuilder.append(TransItem.CURSIZE).append(" LONG, ");
            columnBuilder.append(TransItem.FINISHED_TIME).append(
                    " LONG, ");
            columnBuilder.append(TransItem.SPEED).append(" INTEGER, ");
            columnBuilder.append(TransItem.TEMP_PATH).append(" TEXT, ");
            columnBuilder.append(TransItem.ACCOUNT).append(
                    " TEXT NOT NULL, ");
            columnBuilder.append(TransItem.DIRECT_TASK).append(" BOOLEAN, ");
            columnBuilder.append(TransItem.IS_RUNNING)
                    .append(" BOOLEAN DEFAULT 0 , ");
            columnBuilder.append(TransItem.IS_EXIST)
                    .append(" BOOLEAN DEFAULT 0 , ");
            columnBuilder.append(TransItem.FILE_VERSION)
                    .append(" LONG DEFAULT 0 , ");
            // UNIQUE on conflict_path rejects a second task with the same type, paths and target.
            columnBuilder.append(TransItem.CONFLICT_PATH).append(
                    "  INTEGER NOT NULL UNIQUE, ");
            // status is the last column, so its definition ends without the comma the others
            // carry.
            columnBuilder.append(TransItem.STATUS).append(
                    " INTEGER NOT NULL");
            SQLUtility.createTable(db, TransItem.TABLE_NAME, columnBuilder
                    .toString());
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion,
                                   int newVersion) {
        	Log.i("ksc", "updateTable " + TABLE_NAME + " newVersion=" + newVersion + "  oldVersion=" + oldVersion);
            boolean update = false;
            // Only an upgrade whose target is exactly DB_VERSION adds file_version: going from 5
            // to 6 adds it and returns true. New databases already get the column from
            // createTable.
            if (newVersion == TransProvider.DB_VERSION && oldVersion < TransProvider.DB_VERSION) {
                SQLUtility.addColumn(db, TABLE_NAME, FILE_VERSION, "LONG");
                update = true;
            }
            return update;
        }
    };
}
