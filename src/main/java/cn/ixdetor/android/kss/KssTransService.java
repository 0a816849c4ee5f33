/*
 * Manages file upload and download tasks that are stored as rows in a content provider, and serves
 * them to Binder clients. Each public request is packed into a Message (a Bundle of arguments plus
 * an optional ICallback). addAction queues it under a rising id, and an ActionHandler on a
 * background HandlerThread runs the queued messages one at a time, in id order, through doAction.
 * doAction turns each request into an insert, update or delete on the provider. Provider changes,
 * login and network events call updateFromProvider. That keeps a single static UpdateThread
 * polling once a second: it syncs the mTransTasks cache with the current account's live rows,
 * feeds them to TransHandler and broadcasts the task counts. The poller exits once nothing is
 * running and no new update has been flagged.
 */
package cn.ixdetor.android.kss;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.NetworkHelpers;

import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;
import com.sybedor.log.LogCtrl;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

public class KssTransService extends ITransService.Stub implements IKssService {

  public static final String ACTION_TRANS = MidConstants.ACTION_TRANS;

  /**
   * Key of the int extra on ACTION_TRANS_NOTIFICATION broadcasts; onNetChanged fills it with
   * NOTIFY_RESUME_WIFI, NOTIFY_PAUSE_NO_NET or NOTIFY_PAUSE_IN_3G.
   */
  public static final String EXTRA_NOTIFY_TYPE = "notify_type";

  public static final int NOTIFY_PAUSE_IN_3G = 800;

  public static final int NOTIFY_PAUSE_NO_NET = 801;

  public static final int NOTIFY_RESUME_WIFI = 802;

  public static final int NOTIFY_CANCEL = 799;

  public static final int NOTIFY_RUN_IN_3G = 803;

  /**
   * Boolean key in the PREF_NAME preferences; onCreate reads it with a default of true and
   * setOnlyUseWifi writes it.
   */
  public static final String ONLY_WIFI = "only_wifi";

  /**
   * The three count keys are the int extras UpdateThread.sendTransBroadcast puts on
   * ACTION_TRANS_NOTIFICATION after every polling pass.
   */
  public static final String RUNNING_COUNT = "running_count";

  public static final String TOTAL_COUNT = "total_count";

  public static final String WAITING_COUNT = "waiting_count";

  /**
   * Cache of TransItem objects keyed by the provider "_id"; in this class it is read and written
   * only inside UpdateThread.run.
   */
  private HashMap<Integer, TransItem> mTransTasks = new HashMap<Integer, TransItem>();

  private static final boolean SHOW_LOG = true;

  private static final String LOG_TAG = "KssTransService";

  private final EkpKssService mContext;

  private TransManagerContentObserver mObserver;

  private TransHandler mTransHandler;

  /**
   * Last id handed out by addAction (pre-incremented), so ids are consecutive; onCreate resets it
   * and mCurrentId to -1, making the first queued action id 0.
   */
  private int mLatestId;

  /**
   * Id of the last action taken by nextAction; it trails or equals mLatestId.
   */
  private int mCurrentId;

  /**
   * Pending action messages keyed by addAction id; guarded by the service's monitor and drained by
   * nextAction.
   */
  private SparseArray<Message> mActionMap;

  /**
   * Both are created lazily by getTransThread and getHandler and dropped in onDestroy, so the next
   * request builds a fresh thread and handler.
   */
  private HandlerThread mTransThread;

  private Handler mHandler;

  private static final int MSG_ADD_UPLOAD_TASK = 1001;

  public static final String ACTION_TRANS_NOTIFICATION = MidConstants.ACTION_TRANS_NOTIFICATION;

  private static final int MSG_ADD_DOWNLOAD_TASK = 1002;

  private static final int MSG_REMOVE_ALL_TASK = 1003;

  private static final int MSG_REMOVE_TASK_BY_ID = 1004;

  private static final int MSG_PAUSE_TASK_BY_ID = 1005;

  private static final int MSG_START_TASK_BY_ID = 1006;

  private static final int MSG_REMOVE_ALL_FINISHED_TASK = 1007;

  private static final int MSG_REMOVE_ALL_NOT_FINISHED_TASK = 1008;

  private static final int MSG_RESUME_ALL_TASK = 1009;

  private static final int MSG_PAUSE_ALL_TASK = 1010;

  private static final int MSG_CHECK_DOWNLOAD_TASK = 1011;

  /**
   * Internal tick, not a request: it tells ActionHandler to pull the next queued action out of
   * mActionMap.
   */
  private static final int MSG_ID_NEXT = 999;

  /**
   * Loaded in onCreate and changed by setOnlyUseWifi; canStartTrans passes its negation to
   * NetworkHelpers.
   */
  private boolean mTransOnlyByWifi;

  public static final String PREF_NAME = "trans_service";

  /**
   * Static, so one poller is shared by every instance; the thread sets it back to null itself when
   * it exits while still the current one.
   */
  private static UpdateThread mUpdateThread = null;

  private String account;

  /**
   * Only stores the context and the action map; observer, handler and poller are set up later in
   * onCreate.
   */
  public KssTransService(EkpKssService context) {
    Log.i("ksc", "new kssTransService====");
    mContext = context;
    mActionMap = new SparseArray<Message>();
  }

  @Override
  public void onLogined(String account) {
    updateFromProvider();
  }

  @Override
  public void onLogout(String account) {
    // Type -1 means every task type; there is no client Result because the call does not come from
    // a queued message.
    _doPauseAllTaskByAccount(account, -1, null);
  }

  @Override
  public void onDeleteAccount(String account) {
    _doRemoveAllTaskByAccount(account, null);
  }

  @Override 
  public void onCurrentAccountChanged(final String oldAccount, final String newAccount) {
  }

  @Override
  public void onDataCleared(String account) {
	
  }
  
  /**
   * Synchronized so it reads mTransOnlyByWifi under the same lock that guards the other shared
   * fields.
   */
  public synchronized boolean  canStartTrans(Context context) {
    return NetworkHelpers.isNetworkAvailable(context, !mTransOnlyByWifi, true);
  }

  @Override
  public void onNetChanged() {
    Log.i("KssTransService", "onNetChange");
    // The account is read from shared preferences on each call, so network events act on whichever
    // account is current now.
    String current = (String) SPUtils.get(mContext, "account", "");
    if (null == current) {
      return;
    }
    boolean isOK = canStartTrans(mContext);
    if (isOK) {
      // Runs directly on the calling thread rather than through the action queue.
      _doResumeAllTaskByAccount(current, -1, null);
      Intent in = new Intent(ACTION_TRANS_NOTIFICATION).setPackage(mContext.getPackageName());
      in.putExtra(EXTRA_NOTIFY_TYPE, NOTIFY_RESUME_WIFI);
      mContext.sendBroadcast(in);
    } else {
      // The counts are read before the pause below, so the broadcast goes out only when some task
      // was running or waiting.
      if (null != mTransHandler) {
        boolean sendInfo = (mTransHandler.getTransingTaskCount()
            + mTransHandler.getWaitingTaskCount() )> 0 ;
        if (sendInfo) {
          Intent in = new Intent(ACTION_TRANS_NOTIFICATION).setPackage(mContext.getPackageName());
          // Tells a client whether there is no network at all or only a network that is not
          // allowed under the wifi-only setting.
          if (!NetworkHelpers.isNetworkAvailable(mContext)) {
            in.putExtra(EXTRA_NOTIFY_TYPE, NOTIFY_PAUSE_NO_NET);
          } else {
            in.putExtra(EXTRA_NOTIFY_TYPE, NOTIFY_PAUSE_IN_3G);
          }
          mContext.sendBroadcast(in);
        }
      }
      // The pause runs even when no broadcast was sent.
      _doPauseAllTaskByAccount(current, -1, null);
    }
    // Wakes the poller so TransHandler sees the new statuses without waiting for the observer.
    updateFromProvider();
  }

  @Override
  public long needKeepService() {
    Log.i("KssTransService", "kssTransService  needKeepService=================");
    return -1;
  }

  @Override
  public void onCreate() {
    Log.i("KssTransService", "kssTransService  oncreate=================");
    // The observer is registered with notifyForDescendants true, so changes to single-row URIs
    // also reach it.
    mObserver = new TransManagerContentObserver();
    mContext.getContentResolver()
        .registerContentObserver(TransItem.getContentUri(), true, mObserver);
    account = (String) SPUtils.get(mContext, "account", "");
    SharedPreferences preference = mContext.getSharedPreferences(PREF_NAME,
                                                              Context.MODE_PRIVATE);
    // Defaults to wifi-only when the preference has never been written.
    mTransOnlyByWifi = preference.getBoolean(ONLY_WIFI, true);
    if (mTransHandler == null) {
      mTransHandler = new TransHandler(mContext);
    }
    // The static thread may still be alive from an earlier instance; a second poller is started
    // only when none is running.
    if(null == mUpdateThread || !mUpdateThread.isAlive()) {
      Log.i("ksc", mUpdateThread+ " mUpdateThread == null  time:"+System.currentTimeMillis());
      mUpdateThread = new UpdateThread();
      mUpdateThread.start();
    }
    mCurrentId = -1;
    mLatestId = -1;
    // Uses the account that was read above from SPUtils.
    LogCtrl.config(mContext, account);
  }

  @Override
  public void onDestroy() {
    Log.i("KssTransService", "kssTransService  onDestroy================="+mUpdateThread);
    if (mObserver != null) {
      mContext.getContentResolver().unregisterContentObserver(mObserver);
      mObserver = null;
    }
    // Quitting the looper discards messages still in its queue; actions left in mActionMap stay
    // there until a new handler ticks again.
    synchronized (this) {
      if (mTransThread != null) {
        mTransThread.quit();
        mTransThread = null;
      }
      mHandler = null;
    }
    // After cleanup it explicitly starts EkpKssService again with ACTION_SERV_TRANS.
    Intent intent = new Intent();
    intent.setClass(mContext, EkpKssService.class);
    intent.setAction(MidConstants.ACTION_SERV_TRANS);
    mContext.startService(intent);
  }

  @Override
  public void addUploadTask(String account, long parentId,
      String[] localPaths, Map existFiles, ICallback callBack)
      throws RemoteException {
    Log.i("KssTransService", "transservice get the upload task. parentId:"+parentId+":"+localPaths.length);
 
    Message msg = getHandler().obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putStringArray("local_path", localPaths);
    bundle.putString("account", account);
    bundle.putLong("xid", parentId);
    // Each entry of existFiles becomes a top-level Bundle key (the local path mapped to a long);
    // _doAddUploadTask looks it up with containsKey(localPath).
    if (null != existFiles) {
      Iterator<Entry<String, Long>> iterator = existFiles.entrySet().iterator();
      Entry<String, Long> entry;
      while (iterator.hasNext()) {
        entry = iterator.next(); 
        bundle.putLong(entry.getKey(), entry.getValue());
      }
    }
    msg.setData(bundle);
    msg.what = MSG_ADD_UPLOAD_TASK;
    addAction(msg);
  }

  @Override
  public void setOnlyUseWifi(boolean flag) throws RemoteException {

    // commit() writes synchronously, so the preference is stored before the in-memory flag
    // changes; running tasks are not re-checked here.
    SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, 0);
    sp.edit().putBoolean(ONLY_WIFI, flag)
        .commit();
    mTransOnlyByWifi = flag;
  }

  @Override
  public boolean isOnlyUseWifi() {
    return mTransOnlyByWifi;
  }

  @Override
  public void removeTask(boolean direct, String account, int id, ICallback cb)
      throws RemoteException {

    Message msg = getHandler().obtainMessage(MSG_REMOVE_TASK_BY_ID);
    Bundle bundle = new Bundle();
    bundle.putString("account", account);
    bundle.putInt("_id", id);
    // direct_task chooses the branch in _doRemoveTaskByID that also deletes cached files and
    // ignores the account filter.
    bundle.putBoolean("direct_task", direct);
    msg.setData(bundle);
    msg.obj = cb;
    addAction(msg);
  }

  @Override
  public void pauseTask(String account,int id, ICallback cb) throws RemoteException {
    Message msg = getHandler().obtainMessage(MSG_PAUSE_TASK_BY_ID);
    Bundle bundle = new Bundle();
    bundle.putString("account", account);
    bundle.putInt("_id", id);
    msg.obj = cb;
    msg.setData(bundle);
    addAction(msg);
  }

  @Override
  public void removeAllTask(String account,ICallback cb) throws RemoteException {
    Message msg = getHandler().obtainMessage(MSG_REMOVE_ALL_TASK);
    Bundle bundle = new Bundle();
    bundle.putString("account", account);
    msg.obj = cb;
    msg.setData(bundle);
    addAction(msg);
  }

  @Override
  public void pauseAllTask(String account,int type, ICallback cb) {
    Message msg = getHandler().obtainMessage(MSG_PAUSE_ALL_TASK);
    Bundle bundle = new Bundle();
    bundle.putString("account", account);
    // task_type -1 means every type; doAction applies the same default when the key is missing.
    bundle.putInt("task_type", type);
    msg.setData(bundle);
    msg.obj = cb;
    addAction(msg);
  }

  @Override
  public void resumeAllTask(String account,int type, ICallback cb) {
    Message msg = getHandler().obtainMessage(MSG_RESUME_ALL_TASK);
    Bundle bundle = new Bundle();
    bundle.putString("account", account);
    bundle.putInt("task_type", type);
    msg.setData(bundle);
    msg.obj = cb;
    addAction(msg);
  }

  @Override
  public void removeAllFinishedTask(String account,int type, ICallback cb)
      throws RemoteException {

    Message msg = getHandler().obtainMessage(MSG_REMOVE_ALL_FINISHED_TASK);
    Bundle bundle = new Bundle();
    bundle.putString("account", account);
    bundle.putInt("task_type", type);
    msg.setData(bundle);
    msg.obj = cb;
    addAction(msg);
  }

  @Override
  public void removeAllNotFinishedTask(String account,int type, ICallback cb)
      throws RemoteException {

    Message msg = getHandler().obtainMessage(MSG_REMOVE_ALL_NOT_FINISHED_TASK);
    Bundle bundle = new Bundle();
    bundle.putString("account", account);
    bundle.putInt("task_type", type);
    msg.setData(bundle);
    msg.obj = cb;
    addAction(msg);
  }

  @Override
  public void resumeTask(String account,int id, ICallback cb) {
    Message msg = getHandler().obtainMessage();
    msg.what = MSG_START_TASK_BY_ID;
    Bundle b = new Bundle();
    b.putString("account", account);
    b.putInt("_id", id);
    msg.setData(b);
    msg.obj = cb;
    addAction(msg);
  }

  public void addDownloadTask(boolean directDownload, String account,
      String[] parentNames, String localPath,
      ICallback cb) throws RemoteException {
    Message msg = getHandler().obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putString("local_path", localPath);
    bundle.putStringArray("remote_path", parentNames);
    bundle.putString("account", account);
    bundle.putBoolean("direct_task", directDownload);
    msg.setData(bundle);
    msg.obj = cb;
    msg.what = MSG_ADD_DOWNLOAD_TASK;
    addAction(msg);
  }

  /**
   * Sets mHasUpdata and checks the poller under the same lock UpdateThread holds when it decides
   * to exit. A call that arrives before that check keeps the thread looping; a call that arrives
   * after it finds mUpdateThread null and starts a new one.
   */
  private synchronized void updateFromProvider() {
    mHasUpdata = true;
    if (mTransHandler == null) {
      mTransHandler = new TransHandler(mContext);
    }
    if(null == mUpdateThread || !mUpdateThread.isAlive()) {
      Log.i("ksc", mUpdateThread+ " mUpdateThread == null  time:"+System.currentTimeMillis());
      mUpdateThread = new UpdateThread();
      mUpdateThread.start();
    }
   
  }

  /**
   * Set by updateFromProvider and cleared by UpdateThread on each pass that keeps running; a true
   * value prevents the poller from exiting.
   */
  boolean mHasUpdata;

  private class TransManagerContentObserver extends ContentObserver {

    public TransManagerContentObserver() {
      // new Handler() binds to the looper of the thread that constructs the observer, which is the
      // thread calling onCreate, so onChange runs there.
      super(new Handler());
    }

    @Override
    public void onChange(boolean selfChange) {
      updateFromProvider();
    }

  }

  private class UpdateThread extends Thread {

    /**
     * Column index of "_id", taken once when the cursor is first created and reused after each
     * requery.
     */
    int mID_Index;

    public UpdateThread() {
      super("UpdateTransThread");
      Log.i("KssTransService", "new UpdateThread  start"+getId());
    }

    /**
     * Keeps one cursor across passes and requeries it, instead of opening a new query every
     * second.
     */
    public void run() {
      android.os.Process.setThreadPriority(
          android.os.Process.THREAD_PRIORITY_BACKGROUND);
      Cursor cursor = null;
      while (true) {
        // Snapshot of the cached ids; each id found in the cursor is taken out of it, and whatever
        // is left belongs to rows that are gone.
        Set<Integer> toRemoveIds = new HashSet<Integer>(mTransTasks.keySet());
        cursor = initTaskCursor(cursor);
        int transCount = cursor.getCount();
        if (cursor != null && transCount > 0) {
          
          
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            int id = cursor.getInt(mID_Index);
            TransItem item = mTransTasks.get(id);
            toRemoveIds.remove(id);
            // For example, with cache {3,5} and cursor rows {5,7}: 5 is reloaded, 7 is created and
            // cached, and 3 is left in toRemoveIds.
            if (item == null) {
              item = new TransItem(cursor);
              mTransTasks.put(item.getInt("_id"), item);
            } else {
              item.reload(cursor, true);
            }
            // Every live row is handed to TransHandler on every pass, whether it is new or
            // reloaded.
            mTransHandler.enqueueTrans(item);
            cursor.moveToNext();
          }
        }
        // Rows drop out of the query when they are deleted, succeed, become not resumable or
        // belong to another account; a dropped download also loses its temp_path file here.
        for (Integer itemId : toRemoveIds) {
          TransItem item = mTransTasks.remove(itemId);
          if (item != null
              && item.getInt("task_type") == TransItem.TASK_DOWNLOAD) {
            new File(item.getString("temp_path")).delete();
          }
          mTransHandler.removeTaskByID(itemId);
        }

        mTransHandler.startTransThread();
        int runing_count = mTransHandler.getTransingTaskCount();
        int waiting_count = mTransHandler.getWaitingTaskCount();
        // Only the running count decides whether the poller may stop; waiting tasks are cleared on
        // exit.
        boolean isFinish = false;
        if (runing_count == 0) {
          isFinish = true;
        }
        
        // total is the cursor row count, i.e. the number of unfinished rows for the account.
        sendTransBroadcast(waiting_count, runing_count, transCount);
 
        synchronized (KssTransService.this) {
          if (isFinish && !mHasUpdata) {
            mTransHandler.clearWaitingTasks();
            cursor.close();
            // Clears the static reference only if no newer poller has replaced this one.
            if (mUpdateThread == this) {
              mUpdateThread = null;
            }
            break;
          } else {
            mHasUpdata = false;
          }
        }
        try {
            // Polling interval; a burst of provider changes within one second is handled in the
            // next pass.
            Thread.sleep(1000L);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      Log.i("KssTransService", "UpdateThread  stoped");
    }

    private void sendTransBroadcast(int waiting_count, int running, int total) {
      Intent in = new Intent(ACTION_TRANS_NOTIFICATION).setPackage(mContext.getPackageName());
      in.putExtra(WAITING_COUNT, waiting_count);
      in.putExtra(RUNNING_COUNT, running);
      in.putExtra(TOTAL_COUNT, total);
      mContext.sendBroadcast(in);
    }

    /**
     * The account is read only when the cursor is first built; later passes requery with the same
     * selection argument. Rows come back ordered by "_id", so tasks are enqueued in creation
     * order.
     */
    private Cursor initTaskCursor(Cursor cursor) {
      if (cursor == null) {
        String account = (String) SPUtils.get(mContext, "account", "");
        cursor = mContext.getContentResolver().query(
            TransItem.getContentUri(), null,
            new StringBuffer()
            .append("account")
            .append(" = ? and ")
                .append("status")
                .append(" not in('")
                .append(TransItem.STATUS_SUCCEED)
                .append("','")
                .append(TransItem.STATUS_CAN_NOT_RESUME)
                .append("')").toString(),
            new String[] { String.valueOf(account) },
            "_id");
        if (cursor != null) {
          mID_Index = cursor.getColumnIndexOrThrow("_id");
        }
      } else {
        cursor.requery();
      }
      return cursor;

    }
  }

  /**
   * Entry point used by ActionHandler; the Result it returns is discarded.
   */
  public void doAction(Message msg) {
    doAction(msg, false);
  }

  /**
   * Runs one queued action and reports the Result to the caller's ICallback. When a
   * SybedorException with error code 15 is thrown, the same message is run again with
   * retryAfterRelogin set; that nested call never invokes the callback, and its Result replaces
   * the failed one, so the outermost call is the one that calls back.
   */
  public Result doAction(Message msg, boolean retryAfterRelogin) {
    ICallback cb = null;
    Result result = new Result();
    // Any other kind of msg.obj is ignored, and no callback is made.
    if (null != msg.obj && (msg.obj instanceof ICallback)) {
      cb = (ICallback) msg.obj;
    }
    String account = null;
    int taskType = -1;
    Bundle b = msg.getData();
    if (null != b) {
      account = b.getString("account");
      // -1 means "no type filter" to the bulk _do* methods.
      taskType = b.getInt("task_type", -1);
    }
    // Holds the "_id" for by-id messages and the returned row count for MSG_CHECK_DOWNLOAD_TASK.
    int transType = 0;
    try {
      switch (msg.what) {
      case MSG_ADD_UPLOAD_TASK:
        _doAddUploadTask(msg.getData(), result);
        break;
      case MSG_ADD_DOWNLOAD_TASK:
        _doAddDownloadTask(msg.getData(), result);
        break;
      case MSG_PAUSE_TASK_BY_ID:
        transType = b.getInt("_id");
        _doPauseTaskByID(transType, account, result);
        break;
      case MSG_REMOVE_TASK_BY_ID:
        transType = b.getInt("_id");
        boolean direct = b.getBoolean("direct_task", false);
        _doRemoveTaskByID(direct, transType, account, result);
        break;
      case MSG_REMOVE_ALL_TASK:
        _doRemoveAllTaskByAccount(account, result);
        break;
      case MSG_REMOVE_ALL_FINISHED_TASK:
        _doRemoveAllFinishedTaskByAccount(account, taskType, result);
        break;
      case MSG_REMOVE_ALL_NOT_FINISHED_TASK:
        _doRemoveAllNotFinishedTask(account, taskType, result);
        break;
      case MSG_RESUME_ALL_TASK:
        _doResumeAllTaskByAccount(account,taskType, result);
        break;
      case MSG_PAUSE_ALL_TASK:
        _doPauseAllTaskByAccount(account,taskType, result);
        break;
      case MSG_CHECK_DOWNLOAD_TASK:
        transType = _doCheckDownloadTaskByRemote(account,
            msg.getData().getString("file_id"));
        result.getBundle().putInt("_count", transType);
        break;
      case MSG_START_TASK_BY_ID:
        transType = b.getInt("_id");
        _doStartTaskByID(transType, account, result);
        break;
      }
    } catch (Throwable t) {
      // The error stays in result unless the single retry below replaces the result.
      result.setError(t);
      if (t instanceof SybedorException) {
        // Error code 15 triggers exactly one nested retry, because the nested call passes true and
        // skips this branch.
        if (!retryAfterRelogin && ((SybedorException) t).getErrorCode() == 15) {
          try {
            result = doAction(msg, true);
          } catch (Throwable e) {
            Log.e(LOG_TAG, "doAction", e);
          }
        }
      }
    }
    // Callback errors are only logged, so a client that has died does not stop the action queue.
    if (!retryAfterRelogin && cb != null) {
      try {
        cb.done(result);
      } catch (RemoteException e) {
        Log.e(LOG_TAG, "Unscheduled exception.", e);
      }
    }
    return result;
  }

  /**
   * Builds one TransItem per local path. A path that has an entry in the bundle uses the overload
   * that takes that long value. Result is left empty, and a null path array does nothing.
   */
  private void _doAddUploadTask(Bundle bundle, Result result) {
    Log.i(LOG_TAG, "_doAddUploadTask");
    String[] localPaths = bundle.getStringArray("local_path");
    long xid = bundle.getLong("xid");
    String account = bundle.getString("account");
    if (localPaths != null) {
      Vector<ContentValues> vs = new Vector<ContentValues>();
      for(String localPath: localPaths) {
        TransItem item;
        if (bundle.containsKey(localPath)) {
          item = TransItem
            .generateUploadTransItem(mContext, localPath, xid
                , bundle.getLong(localPath), account, 1073741824L, true);
        } else {
          item = TransItem
            .generateUploadTransItem(mContext, localPath, xid
                , account, 1073741824L);
        }
        vs.add(item.getAllValues(false, false));
        Log.i(LOG_TAG, "new item id:"+item.getId());
      }
      Log.i(LOG_TAG, "items.size()->"+vs.size());
      // One item is inserted with insert(), several with bulkInsert(); either way the observer
      // wakes the poller.
      if (vs.size() == 1) {
        mContext.getContentResolver().insert(
            TransItem.getContentUri(), vs.elementAt(0));
      } else {
        mContext.getContentResolver().bulkInsert(
            TransItem.getContentUri(), vs.toArray(new ContentValues[vs.size()]));
      }
    }
  }

  private void _doAddDownloadTask(Bundle bundle, Result result)
      throws Exception {
    Log.i(LOG_TAG, "_doAddDownloadTask");
    String localPath = bundle.getString("local_path");
    // Reads the TransInfo array stored by the TransInfo overload of addDownloadTask.
    TransInfo[] transinfos = (TransInfo[]) bundle
        .getParcelableArray("TRANSINFOS");
    String account = bundle.getString("account");
    Vector<ContentValues> values = new Vector<ContentValues>();
    boolean directDownload = bundle.getBoolean("direct_task");
    if (directDownload) {
      // A direct download must have exactly one TransInfo. The exception is caught in doAction and
      // reported through result.setError.
      if (transinfos == null || transinfos.length > 1) {
        throw new IllegalArgumentException(
            "direct download can only contains one task");
      }
    }
    for (TransInfo transInfo : transinfos) {
      values.add(TransItem
          .generateDownloadTransItem(
              mContext,
              directDownload,
              transInfo,
              localPath, account).getAllValues(
                  false, false));
    }

    // Only a single insert reports the new row id, narrowed to int, in the result bundle under
    // "_id"; a bulk insert returns no ids.
    if (values.size() == 1) {
      Log.i("ksc", "添加下载任务1个！");
      Uri item = mContext.getContentResolver().insert(
          TransItem.getContentUri(),
          values.elementAt(0));
      long id = ContentUris.parseId(item);
      result.getBundle().putInt("_id", (int) id);
    } else {
      Log.i("ksc", "添加下载任务"+values.size()+"个！");
      mContext.getContentResolver()
          .bulkInsert(TransItem.getContentUri(),
              values.toArray(new ContentValues[values.size()]));
    }
  }

  private void _doRemoveAllTaskByAccount(String account, Result result) {
    Log.i(LOG_TAG, "_doRemoveAllTask");
    // Deletes every row of the account whatever its status; the poller then drops the cached items
    // and download temp files.
    mContext.getContentResolver().delete(TransItem.getContentUri(),
        "account=?", new String[] { String.valueOf(account) });
  }

  private void _doPauseTaskByID(final int _id,final String account, Result result) {
    Log.i(LOG_TAG, "_doPauseTaskByID");
    String where = null;
    String[] whereArgs = null;
    // Without an account the update matches by id alone.
    if (null != account) {
      where = "account=?";
      whereArgs = new String[] { account };
    }
    ContentValues values = new ContentValues();
    // Sets PAUSED whatever the current status is; TransHandler reacts only after the observer
    // wakes the poller.
    values.put("status", TransItem.STATUS_PAUSED);
    Uri uri = ContentUris.withAppendedId(TransItem.getContentUri(), _id);
    mContext.getContentResolver().update(uri, values, where, whereArgs);
  }

  private void _doStartTaskByID(final int _id, final String account, Result result) {
    Log.i(LOG_TAG, "_doStartTaskByID");
    ContentValues values = new ContentValues();
    // WAITING puts the row back into the poller's query, so it is re-enqueued on the next pass.
    values.put("status", TransItem.STATUS_WAITING);
    String account_where = null;
    String[] whereArgs = null;
    if (null != account) {
      account_where = "account=?";
      whereArgs = new String[] { account };
    }
    mContext.getContentResolver().update(ContentUris.withAppendedId(
        TransItem.getContentUri(), _id),
        values, account_where, whereArgs);
  }

  private void _doRemoveTaskByID(boolean direct, final int _id,final String account, Result result) {
    Log.i(LOG_TAG, "_doRemoveTaskByID");
    // A direct removal first deletes cached files next to local_path, then deletes the row by id
    // without any account filter.
    if (direct) {
      Cursor cr = null;
      try {
        cr = mContext
          .getContentResolver().query(
              ContentUris.withAppendedId(
                  TransItem.getContentUri(), _id),
              new String[] { "temp_path", "local_path" }, null, null, null);
        // Files are cleaned up only when exactly one row matches the id.
        if (cr != null && cr.getCount() == 1) {
          cr.moveToFirst();
          String tmpPath =  cr.getString(cr.getColumnIndex("temp_path"));
          String localPath = cr.getString(cr.getColumnIndex("local_path"));
          Log.i("ksc",tmpPath+":"+localPath);
          deleteCache(localPath, tmpPath);
        }
      } finally {
        if (cr != null && !cr.isClosed()) {
          cr.close();
        }
        cr = null;
      }
      mContext.getContentResolver().delete(ContentUris.withAppendedId(
          TransItem.getContentUri(), _id),
          null, null);
    } else {
      // A non-direct removal only deletes the row; for downloads the poller later deletes
      // temp_path once the row is gone.
      String account_where = null;
      String[] whereArgs = null;
      if (null != account) {
        account_where = "account=?";
        whereArgs = new String[] { account };
      }
      mContext.getContentResolver().delete(
          ContentUris.withAppendedId(
              TransItem.getContentUri(), _id),
              account_where, whereArgs);
    }
  }

  /**
   * 删除缓存文件
   */
  private void deleteCache(String parentPath,final String path){
    // local_path is treated as a directory, and the method returns quietly when it is not one.
    File cacheFile = new File(parentPath);
    if (!cacheFile.isDirectory()) {
      return;
    }
   
    File[] files = cacheFile.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        // Matches on the whole path as a prefix; for example, with path /d/a.tmp both /d/a.tmp and
        // /d/a.tmp.1 in /d are deleted.
        return pathname.getAbsolutePath().startsWith(path);
      }
    });
    for (File file: files) {
      Log.i("ksc", file.getAbsolutePath());
      file.delete();
    }
  }
  
  private void _doRemoveAllFinishedTaskByAccount(final String account, final int type, Result result) {
    Log.i(LOG_TAG, "_doRemoveAllFinishedTask");
    // Only succeeded rows match. The account clause is added only when an account is given, and
    // the type only when it is not -1.
    StringBuilder where = new StringBuilder();
    where.append("status")
    .append("=")
    .append(TransItem.STATUS_SUCCEED);
    String[] whereArgs = null;
    if (null != account) {
      where.append(" and ")
        .append("account")
        .append("=?");
      whereArgs = new String[] { account };
    }
    // type is an int, so it is appended to the SQL directly rather than bound as an argument.
    if (type != -1) {
      where.append(" and ")
      .append("task_type")
      .append("=")
      .append(type);
    }
    mContext
    .getContentResolver().delete(
        TransItem.getContentUri(),
        where.toString(), whereArgs);
  }

  private void _doRemoveAllNotFinishedTask(final String account, final int type, Result result) {
    Log.i(LOG_TAG, "_doRemoveAllNotFinishedTask");
    
    // Everything except succeeded rows matches, failed and not-resumable ones included.
    StringBuilder where = new StringBuilder();
    where.append("status")
    .append(" not in(")
    .append(TransItem.STATUS_SUCCEED)
    .append(")");
    String[] whereArgs = null;
    if (null != account) {
      where.append(" and ")
        .append("account")
        .append("=?");
      whereArgs = new String[] { account };
    }
    if (type != -1) {
      where.append(" and ")
      .append("task_type")
      .append("=")
      .append(type);
    }
    mContext
    .getContentResolver().delete(
        TransItem.getContentUri(),
        where.toString(), whereArgs);
  }

  private void _doPauseAllTaskByAccount(final String account, final int type, Result result) {
    Log.i(LOG_TAG, "_doPauseAllTask");
    ContentValues values = new ContentValues();
    values.put("status", TransItem.STATUS_PAUSED);
    // Succeeded, failed and not-resumable rows keep their status; every other matching row becomes
    // PAUSED.
    StringBuilder where = new StringBuilder();
    where.append("status")
    .append(" not in('")
    .append(TransItem.STATUS_SUCCEED)
    .append("','")
    .append(TransItem.STATUS_FAILED)
    .append("','").append(TransItem.STATUS_CAN_NOT_RESUME)
    .append("')");
    String[] whereArgs = null;
    // Uses TextUtils.isEmpty, so a null or empty account pauses matching rows of every account.
    if (!TextUtils.isEmpty(account)) {
      where.append(" and ")
      .append("account")
      .append("=?");
      whereArgs = new String[] { account };
    }
    if (type != -1) {
      where.append(" and ")
      .append("task_type")
      .append("=")
      .append(type);
    }
    mContext.getContentResolver()
        .update(TransItem
            .getContentUri(), values, where.toString(), whereArgs);
  }

  private void _doResumeAllTaskByAccount(final String account, final int type, Result result) {
    Log.i(LOG_TAG, "_doResumeAllTask");
    ContentValues values = new ContentValues();
    values.put("status", TransItem.STATUS_WAITING);
    StringBuilder where = new StringBuilder();
    where.append("status")
    .append(" not in('")
    .append(TransItem.STATUS_SUCCEED)
    .append("','")
    .append(TransItem.STATUS_CAN_NOT_RESUME)
    .append("')");
    String[] whereArgs = null;
    // Only null drops the account clause here; an empty string still filters on account = ''.
    if (null != account) {
      where.append(" and ")
        .append("account")
        .append("=?");
      whereArgs = new String[] { account };
    }
    if (type != -1) {
      where.append(" and ")
      .append("task_type")
      .append("=")
      .append(type);
    }
    mContext.getContentResolver().update(TransItem.getContentUri(),
        values, where.toString(), whereArgs);
  }

  private int _doCheckDownloadTaskByRemote(String account, String fileId) {
    Log.i(LOG_TAG, "_doHasTaskByRemote");
    int count = -1;
    // Counts download rows with this file_id whose status is not succeeded; the count is -1 when
    // the query returns no cursor.
    Cursor cursor = mContext
        .getContentResolver()
        .query(TransItem.getContentUri(),
            new String[] { "_id" },
            String.format(" %s<>? and %s=? and %s=?", "status",
                "task_type", "file_id"),
            new String[] { String.valueOf(TransItem.STATUS_SUCCEED),
                String.valueOf(TransItem.TASK_DOWNLOAD)
                ,fileId }, null);
    if (cursor != null) {
      count = cursor.getCount();
      cursor.close();
    }
    Log.i(LOG_TAG, "num " + count);
    return count;
  }

  /**
   * Runs on the background HandlerThread, so queued actions execute one at a time in the order of
   * their ids.
   */
  private class ActionHandler extends Handler {

    public ActionHandler(Looper looper) {
      super(looper);
    }

    public void handleMessage(Message msg) {
      Log.i(LOG_TAG, "ActionHandler "+msg.what);
      switch (msg.what) {
      case MSG_ADD_UPLOAD_TASK:
      case MSG_ADD_DOWNLOAD_TASK:
      case MSG_REMOVE_ALL_TASK:
      case MSG_REMOVE_TASK_BY_ID:
      case MSG_PAUSE_TASK_BY_ID:
      case MSG_START_TASK_BY_ID:
      case MSG_REMOVE_ALL_FINISHED_TASK:
      case MSG_REMOVE_ALL_NOT_FINISHED_TASK:
      case MSG_RESUME_ALL_TASK:
      case MSG_PAUSE_ALL_TASK:
      case MSG_CHECK_DOWNLOAD_TASK:
        doAction(msg);
        // Removing pending ticks before posting one keeps a single MSG_ID_NEXT in the queue,
        // however many actions are added.
        removeMessages(MSG_ID_NEXT);
        sendEmptyMessage(MSG_ID_NEXT);
        break;
      case MSG_ID_NEXT:
        // The returned message was obtained from this handler, so sending it delivers it back here
        // under its own what code.
        Message msgNext = nextAction();
        if (msgNext != null) {
          sendMessage(msgNext);
        }
        break;
      }
    }
  }

  /**
   * Synchronized so concurrent Binder calls share one handler and looper.
   */
  private synchronized Handler getHandler() {
    if (mHandler == null) {
      mHandler = new ActionHandler(getTransThread().getLooper());
    }
    return mHandler;
  }

  synchronized HandlerThread getTransThread() {
    // A thread that has died is replaced, for example after onDestroy quit it.
    if (mTransThread == null || !mTransThread.isAlive()) {
      mTransThread = new HandlerThread("Trans BG Thread");
      mTransThread.start();
    }
    return mTransThread;
  }

  /**
   * The id is taken and stored under the lock, so concurrent callers get distinct consecutive ids;
   * the handler tick is posted outside it.
   */
  private int addAction(Message msg) {
    int msgID;
    synchronized (this) {
      msgID = ++mLatestId;
      mActionMap.put(msgID, msg);
    }
    Handler handler = getHandler();
    handler.removeMessages(MSG_ID_NEXT);
    handler.sendEmptyMessage(MSG_ID_NEXT);
    return msgID;
  }

  /**
   * Advances mCurrentId until it reaches an id present in the map or the map is empty. For
   * example, with entries {4,5} and mCurrentId 3 it returns entry 4 and leaves mCurrentId at 4.
   */
  private synchronized Message nextAction() {
    Message result = null;
    while (result == null && mActionMap.size() > 0) {
      result = mActionMap.get(++mCurrentId);
      mActionMap.remove(mCurrentId);
    }
    return result;
  }

  @Override
  public void getNeedHandleAction(Set<String> actions) {
    // Adds the upload-files action to the set of actions this component asks to receive.
    actions.add(MidConstants.ACTION_UPLOAD_FILES);
  }

  @Override
  public void onReceiveAction(Intent intent) {
    String action = intent.getAction();
    Log.d(LOG_TAG, "kssTransService onReceiveAction "+action);
    if (action.equals(MidConstants.ACTION_UPLOAD_FILES)) {
      intent.getExtras().getLong("xid");
      intent
          .getExtras()
          .getStringArray("files");
    }
  }

  @Override
  public void onClearUserData(String account, boolean cacheOnly) {
    
  }

  @Override
  public long computeUserDataSize(String account) {
    return 0;
  }

/**
 * This overload stores the TransInfo array under "TRANSINFOS", the key _doAddDownloadTask reads.
 */
@Override
public void addDownloadTask(boolean directDownload, String account,
		TransInfo[] transInfos, String localPath, ICallback cb)
		throws RemoteException {
	  Message msg = getHandler().obtainMessage();
	    Bundle bundle = new Bundle();
	    bundle.putString("local_path", localPath);
	    bundle.putParcelableArray("TRANSINFOS", transInfos);
	    bundle.putString("account", account);
	    bundle.putBoolean("direct_task", directDownload);
	    msg.setData(bundle);
	    msg.obj = cb;
	    msg.what = MSG_ADD_DOWNLOAD_TASK;
	    addAction(msg);
	
}

/**
 * The callback's Result carries the matching row count under "_count", or -1 if the query failed.
 */
@Override
public void checkDownloadTask(String account, String fileId, ICallback cb)
		throws RemoteException {
	 Message msg = getHandler().obtainMessage();
	    Bundle bundle = new Bundle();
	    bundle.putString("account", account);
	    bundle.putString("file_id", fileId);
	    msg.setData(bundle);
	    msg.obj = cb;
	    msg.what = MSG_CHECK_DOWNLOAD_TASK;
	    addAction(msg);
	
}
}
