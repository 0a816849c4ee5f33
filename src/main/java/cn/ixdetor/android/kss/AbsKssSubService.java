/*
 * Base for sub-services of EkpKssService: it captures the host service's content resolver, opens
 * private shared preferences when a name is given, and can start a dedicated worker thread whose
 * handler a subclass supplies. Every IKssService callback has an empty or zero-returning default,
 * so a subclass overrides only the events it handles. onDestroy stops the worker thread that the
 * constructor started.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Set;

public abstract class AbsKssSubService implements IKssService {
    
    protected final ContentResolver mResolver;
    protected final EkpKssService mService;
    protected final SharedPreferences mPreferences;
    
    protected HandlerThread mHandlerThread;
    protected Handler mHandler;
    
    protected AbsKssSubService(EkpKssService service, String sharePrefName, boolean useWorkerThread) {
        mService = service;
        mResolver = mService.getContentResolver();
        // An empty or null name leaves mPreferences null, so a subclass that passes no name must
        // not use it.
        if (!TextUtils.isEmpty(sharePrefName)) {
            mPreferences = mService.getSharedPreferences(sharePrefName, Context.MODE_PRIVATE);
        } else {
            mPreferences = null;
        }
        
        // 启动工作线程
        if (useWorkerThread) {
            String threadName = "Service-" + getClass().getSimpleName();
            mHandlerThread = new HandlerThread(threadName);
            mHandlerThread.start();
            // generateHandler runs inside this base constructor, before subclass field
            // initializers have run; the base version throws, so any subclass passing
            // useWorkerThread true has to override it.
            mHandler = generateHandler(mHandlerThread.getLooper());
        }
    }
    
    protected Handler generateHandler(Looper looper) {
        throw new UnsupportedOperationException(
                "Not support generate main handle in this sub service");
    }
    
    @Override
    public void getNeedHandleAction(Set actions) {}
    
    @Override
    public void onReceiveAction(Intent intent) {}
    
    @Override
    public void onLogined(String account) {}
    
    @Override
    public void onLogout(String account) {}
    
    @Override
    public void onDeleteAccount(String account) {}
    
    @Override
    public void onCurrentAccountChanged(String oldAccount, String newAccount) {}
    
    @Override
    public void onDataCleared(String account) {}
    
    @Override
    public void onClearUserData(String account, boolean withSID) {}
    
    @Override
    public long computeUserDataSize(String account) {return 0;}
    
    @Override
    public void onNetChanged() {}
    
    @Override
    public long needKeepService() {return 0;}
    
    @Override
    public void onCreate() {}
    
    @Override
    public void onDestroy() {
        // Non-null only when the constructor started a worker thread; quitting its looper ends
        // that thread, so a subclass overriding onDestroy needs to call this to stop it.
        if (mHandlerThread != null) {
            mHandler = null;
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
        }
    }

}
