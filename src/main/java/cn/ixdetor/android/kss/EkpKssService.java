/*
 * Hosts a set of sub-services inside one Android Service, routes intents and binds to them by
 * action, and fans out network, account and data events to each. onCreate registers the service
 * itself for ACTION_MAIN and each sub-service for the actions it reports, then listens for
 * connectivity changes. onStart hands each intent to the handler registered for its action, and
 * onBind returns a sub-service as the binder when it implements IBinder. Stopping is deferred:
 * tryStop posts a check that asks needKeepService whether to stop now, check again later or stay
 * running.
 */
package cn.ixdetor.android.kss;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;

import com.sybedor.client.EkpSybedorAPI;
import com.sybedor.log.LogCtrl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.util.LangUtils;

@SuppressWarnings("deprecation")
public class EkpKssService extends Service implements IKssService {
    
    public static final String ACTION_MAIN = MidConstants.ACTION_SERV_MAIN;
    final public static String EXTRA_ACCOUNT = "account";
    final public static String EXTRA_DATACLEARED = "data_cleared";
    public final static String EXTRA_NET_CHANGED = "net_changed";
    public final static String EXTRA_TRY_STOP = "try_stop";
    
    /**
     * Set in onCreate and cleared in onDestroy only if it still holds the same instance, so an old
     * instance being destroyed does not erase a newer one.
     */
    private static EkpKssService sLatestInstance;
    private static synchronized void setLatestInstance(EkpKssService instance) {
        sLatestInstance = instance;
    }
    
    private static synchronized void releaseLatestInstance(EkpKssService instance) {
        if (sLatestInstance == instance) {
            sLatestInstance = null;
        }
    }
    
    /**
     * Actions currently bound through onBind; while any remain, needKeepService keeps the service
     * alive.
     */
    private HashSet<String> mBindedServices;
    /**
     * Sub-services keyed by class name.
     */
    private HashMap<String, IKssService> mSubServices;
    /**
     * Maps each start action to the single IKssService that handles it, the service itself
     * included.
     */
    private HashMap<String, IKssService> mActionMap;
    /**
     * Maps a bind action to the class-name key used in mSubServices.
     */
    private HashMap<String, String> mSubServiceKeys;
    
    /**
     * Created with the service on the main thread, so delayed stop checks run on the main looper.
     */
    private Handler mHandler = new Handler();
    
    private HandlerThread mCommonThread = null;;

    @Override
    public void onCreate() {
        setLatestInstance(this);
        mSubServices = new HashMap<String, IKssService>();
        mActionMap = new HashMap<String, IKssService>();
        mSubServiceKeys = new HashMap<String, String>();
        mBindedServices = new HashSet<String>();
        initSubServices();
        // Registered after the sub-services exist, so the first connectivity callback can be
        // handed to them.
        registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onCreate();
    }

    /**
     * A connectivity change comes to the sub-services as the net_changed intent; the system hands
     * it only to a receiver registered while the service runs.
     */
    private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts are sticky, so registering delivers the current state at
            // once; skipping that first delivery avoids reporting a network change at startup.
            if (!isInitialStickyBroadcast()) {
                onReceiveAction(new Intent(ACTION_MAIN).putExtra(EXTRA_NET_CHANGED, true));
            }
        }
    };

    /**
     * The service's own actions are registered before any sub-service's, so a sub-service that
     * also claims ACTION_MAIN or another sub-service's action throws IllegalArgumentException.
     * Each sub-service's onCreate runs only after its actions are mapped. The actions set is
     * reused and cleared for each sub-service.
     */
    private void initSubServices() {
        mSubServices.put(KssTransService.class.getName(), new KssTransService(this));
        mSubServiceKeys.put(MidConstants.ACTION_SERV_TRANS, KssTransService.class.getName());
        
        HashSet<String> actions = new HashSet<String>();
        getNeedHandleAction(actions);
        for (String action : actions) {
            mActionMap.put(action, this);
        }
        
        for (IKssService service : mSubServices.values()) {
            actions.clear();
            service.getNeedHandleAction(actions);
            for (String action : actions) {
                IKssService oldIns = mActionMap.get(action);
                if (oldIns != null) {
                    throw new IllegalArgumentException("Action " + action 
                            + " has been registed by other Service");
                }
                mActionMap.put(action, service);
            }
            service.onCreate();
        }
    }

    @Override
    public void getNeedHandleAction(Set<String> outAction) {
        outAction.add(ACTION_MAIN);
    }

    @Override
    public void onReceiveAction(Intent intent) {
        String action = intent.getAction();
        
        if (LangUtils.equals(action, ACTION_MAIN)) {
            // One intent may carry several flags, and they are handled in the order data cleared,
            // network changed, then try stop; data cleared is reported with a null account.
            boolean dataCleared = intent.getBooleanExtra(EXTRA_DATACLEARED, false);
            if (dataCleared) {
                onDataCleared(null);
            }
            boolean netChanged = intent.getBooleanExtra(EXTRA_NET_CHANGED, false);
            if (netChanged) {
                onNetChanged();
            }
            boolean tryStop = intent.getBooleanExtra(EXTRA_TRY_STOP, false);
            if (tryStop) {
                tryStop();
            }
            
        } 
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent, as the system passes when restarting the service, only schedules a stop
        // check.
        if (null == intent) {
            tryStop();
        } else {
            IKssService serv = null;
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                serv = mActionMap.get(action);
            }
            Log.i("ksc",getClass().getName() + " onStart get action:" + action);
            // An empty or unmapped action falls back to this service, whose onReceiveAction acts
            // only on ACTION_MAIN.
            if (null == serv) {
                serv = this;
            }
            serv.onReceiveAction(intent);
        }
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        final String action = intent.getAction();
        Log.i("ksc","ekpkssservice  onBind " + action);
        IBinder binder = null;
        // An action with no key gives a null key and a null sub-service, so the bind returns null
        // and nothing is recorded as bound.
        String key = mSubServiceKeys.get(action);
        IKssService serv = mSubServices.get(key);
        if (serv instanceof IBinder) {
            mBindedServices.add(action);
            binder = (IBinder)serv;
        }
        return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("ksc",getClass().getName() + " onUnbind in EkpService. ");
        if (null != intent) {
            Log.i("ksc",getClass().getName() + " onUnbind in EkpService. "
                    + intent.getAction());
            // Removing the action lets needKeepService consult the sub-services again.
            mBindedServices.remove(intent.getAction());
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i("ksc",getClass().getName() + " onDestroy in EkpService");
        // The receiver is removed before the sub-services are destroyed, so no network event
        // reaches a destroyed sub-service.
        unregisterReceiver(mNetReceiver);
        for (IKssService serv : mSubServices.values()) {
            serv.onDestroy();
        }

        if (null != mCommonThread) {
            Looper looper = mCommonThread.getLooper();
            if (null != looper) {
                looper.quit();
            }
            mCommonThread = null;
        }
        
        releaseLatestInstance(this);

        super.onDestroy();
    }

    @Override
    public void onNetChanged() {
        for (IKssService serv : mSubServices.values()) {
            serv.onNetChanged();
        }
    }

    @Override
    public void onLogined(String account) {
        mApi = null;
        for (IKssService serv : mSubServices.values()) {
            serv.onLogined(account);
        }
        // Logging is reconfigured for the new account after every sub-service has been told.
        LogCtrl.config(this, account);
    }

    @Override
    public void onLogout(String account) {
        mApi = null;
        for (IKssService serv : mSubServices.values()) {
            serv.onLogout(account);
        }
    }

    @Override
    public void onDeleteAccount(String account) {
        mApi = null;
        for (IKssService serv : mSubServices.values()) {
            serv.onDeleteAccount(account);
        }
    }

    @Override
    public void onCurrentAccountChanged(String oldAccount, String newAccount) {
        mApi = null;
        for (IKssService serv : mSubServices.values()) {
            serv.onCurrentAccountChanged(oldAccount, newAccount);
        }
    }

    @Override
    public void onDataCleared(String account) {
        for (IKssService serv : mSubServices.values()) {
            serv.onDataCleared(account);
        }
    }

    /**
     * Returns -1 to keep running, 0 to allow a stop, or a positive delay in milliseconds before
     * checking again. -2 marks "no sub-service answered" and becomes 0. Example: answers of 0 and
     * 5000 give 5000, so doTryStop checks again after 7000 ms; any -1 ends the loop at once.
     */
    @Override
    public long needKeepService() {
        if (mBindedServices.isEmpty()) {
            long needKeep = -2;
            for (IKssService serv : mSubServices.values()) {
                needKeep = Math.max(needKeep, serv.needKeepService());
                if (needKeep == -1) {
                    break;
                }
            }
            if (needKeep == -2) {
                needKeep = 0;
            }
            return needKeep;
        } else {
            return -1;
        }
    }
    
    @Override
    public void onClearUserData(String account, boolean all) {
        for (IKssService serv : mSubServices.values()) {
            serv.onClearUserData(account, all);
        }
    }

    /**
     * Sums each sub-service's reported size for the account; an empty map gives 0.
     */
    @Override
    public long computeUserDataSize(String account) {
        long out = 0;
        for (IKssService serv : mSubServices.values()) {
            out += serv.computeUserDataSize(account);
        }
        return out;
    }
    
    /**
     * Waits 2000 ms before the first check; each call posts its own check, so several may be
     * pending at once.
     */
    void tryStop() {
        long delay = 2000L;
        tryStop(delay);
    }
    
    private void tryStop(long delay) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                doTryStop();
            }
        };
        mHandler.postDelayed(action, delay);
    }
    
    /**
     * A negative answer schedules no further check, so the service keeps running until another
     * tryStop.
     */
    private void doTryStop() {
        long needKeep = needKeepService();
        if (needKeep >= 0) {
            if (needKeep == 0) {
                stopSelf();
            } else {
                long next = 2000L + needKeep;
                tryStop(next);
            }
        }
    }
    
    private EkpSybedorAPI mApi;
    
}
