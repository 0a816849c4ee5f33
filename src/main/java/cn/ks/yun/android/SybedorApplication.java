/*
 * Sets up process-wide state when the app starts and exposes it through static fields and helpers.
 * attachBaseContext records the instance, works out whether this is the main process, and installs
 * the root directory and crash handler in every process. onCreate then builds the database,
 * image-loading defaults, analytics and network settings, but only in the main process. Login and
 * server values live both in static fields and in shared preferences: the setters write both, and
 * initNet reads them back at start. loadServerData chains a platform-info request into a
 * server-info request and then starts the chosen push mode.
 */
package cn.ks.yun.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import cn.ks.yun.android.biz.file.RootDirectory;
import cn.ks.yun.android.biz.log.CrashCollector;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.message.PullMessageService;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.PlatFromInfoHandler;
import cn.ks.yun.android.net.ServerInfoHandler;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.GlideRoundTransform;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.android.util.PollingUtils;
import cn.ixdetor.android.app.KscApplication;
import cn.ixdetor.android.http.client.SSLSocketFactory;
import cn.ixdetor.android.kss.EkpKssProvider;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.log.Log;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.List;

public class SybedorApplication extends KscApplication {
    /**
     * Host and port joined by a colon, with no scheme; loaded by initNet and replaced by setDomain
     * or setHttpModel.
     */
    public static String mDomain;
    public static String mCurrentUser;
    public static String mToken;
    public static String mKsyunToken;
    public static String channel;
    public static int model;
    /**
     * Set in attachBaseContext, before onCreate, and used by every static helper here that needs a
     * Context; getInstance throws while it is null.
     */
    private static SybedorApplication sInstance;
    /**
     * Activities registered through addMoveActivity; being a set, adding the same activity twice
     * keeps one entry, and each stays referenced until it is removed or the set is cleared.
     */
    public static HashSet<Activity> MOVE_ACTIVITYS = new HashSet<Activity>();
    private static BitmapUtils bitmapUtils = null;
    private static BitmapDisplayConfig config;
    public static String insideLink;
    public static boolean isIndexActivityExists;
    /**
     * Carries the User-Agent header added to network image requests; onCreate builds it only in
     * the main process, so loadImg and loadGif rely on that having run.
     */
    private static LazyHeaders.Builder builder;
    private static GlideRoundTransform sGlideRoundTransform;
    public static DbUtils dbUtils;
    public static long mSelfRootId;
    public static long mShareRootId;
    /**
     * Null until initSocketFactory succeeds; getSocketFactory builds it on demand.
     */
    public static SSLSocketFactory sslSocketFactory;
    private ToastUtil mToastUtil;
    /**
     * True when this process's name differs from the package name; onCreate skips most setup when
     * it is true, and it stays false if this process is not found in the running list.
     */
    private boolean mRunInServiceProcess = false;

    public static final String APP_ID = "YOUR_XIAOMI_APP_ID";
    public static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";
    /**
     * Maps a power value to its display name; filled by initRoles and read by getRole.
     */
    public static SparseArray<String> ROLE_MAP = new SparseArray<String>();
    /**
     * Ends up with the same entries as ROLE_MAP minus the inherit one, because initRoles copies
     * the map before adding that entry.
     */
    public static SparseArray<String> ROLE_EDITABLE_MAP = new SparseArray<String>();

    /**
     * Implemented by callers of loadImg and loadGif; the listener from callBackListener calls
     * onFail on a load error and onSucecc when the image is ready.
     */
    public interface ImageCallBack {
        void onFail();
        void onSucecc();
    }

    /**
     * Works from attachBaseContext onward, since sInstance is set there; any earlier call gets the
     * RuntimeException.
     */
    public static SybedorApplication getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        throw new RuntimeException("Not support calling this, before create app"
                + " or after terminate app.");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached first, because checkRunningProcess needs
        // getSystemService and getPackageName.
        super.attachBaseContext(base);
        sInstance = this;
        // The process check runs here, before onCreate, because onCreate branches on
        // mRunInServiceProcess.
        checkRunningProcess();
    }

    private void checkRunningProcess() {
        // Should initial the process running state
        // Before calling other codes.
        ActivityManager am = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        // This process's entry is found by matching its pid against the running list.
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        ActivityManager.RunningAppProcessInfo myInfo = null;
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid) {
                myInfo = info;
                break;
            }
        }

        // The default process carries the package name, so any other name, such as the package
        // plus a suffix, marks a separate process.
        if (myInfo != null) {
            mRunInServiceProcess = !TextUtils.equals(myInfo.processName,
                    getPackageName());
            Log.v("KssApp", "Process: " + myInfo.processName + " started");
        }

        // The root directory and crash handler are set up in every process, unlike the
        // main-process-only work in onCreate.
        RootDirectory.getInstance().initialize(this);

        CrashCollector cc = new CrashCollector();
        Thread.setDefaultUncaughtExceptionHandler(cc);
    }

    @Override
    public void onCreate() {
        Log.v("KssApp", "Application Created.");

        super.onCreate();

        // The provider is initialised in every process; everything in the block below runs only in
        // the main process.
        EkpKssProvider.init(this, EkpKssProvider.class);

        if (!mRunInServiceProcess) {
            PathUtil.initial(this);
            mToastUtil = new ToastUtil(this);
            dbUtils = Dao.getInstance(this);
            builder = new LazyHeaders.Builder()
                    .addHeader("User-Agent",
                            CommonUtil.getUserAgent(this));
            sGlideRoundTransform = new GlideRoundTransform(sInstance);
            bitmapUtils = new BitmapUtils(this);
            config = new BitmapDisplayConfig();
            // The same default icon serves as both the loading and the failure image.
            config.setLoadingDrawable(getResources().getDrawable(
                    R.mipmap.def_img_icon));
            config.setLoadFailedDrawable(getResources().getDrawable(
                    R.mipmap.def_img_icon));
            try {
                ApplicationInfo appInfo = getPackageManager()
                        .getApplicationInfo(getPackageName(),
                                PackageManager.GET_META_DATA);
                // Bundle.getInt gives 0 when app_model is absent; channel falls back to "default
                // channel".
                model = appInfo.metaData.getInt("app_model");
                channel = appInfo.metaData.getString("channel", "default channel");
                // initXiaoMi passes channel on, so it must follow the read above; a
                // NameNotFoundException skips it, while initNet and initRoles still run.
                initXiaoMi();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            initNet();
            initRoles();

        }

    }

    /**
     * With no callback, the listener only logs errors.
     */
    public static void loadImg(ImageView imgV, String url){
        loadImg(imgV,url,null);
    }

    public static void loadImg(ImageView imgV, String url, final ImageCallBack callBack) {
        L.i("*************loadImg***********");
        // Clearing first cancels any earlier request on this view, so a reused view does not end
        // up showing an older image.
        Glide.clear(imgV);
        // Wrapping the url in GlideUrl attaches the shared User-Agent header; builder is null
        // unless onCreate ran in the main process.
        GlideUrl glideUrl = new GlideUrl(url, builder.build());
        Glide.with(sInstance).load(glideUrl)
                .placeholder(R.mipmap.def_img_icon)
                .error(R.mipmap.def_img_icon)
                .listener(callBackListener(callBack))
                .fitCenter()
                .transform(sGlideRoundTransform)
                .into(imgV);
    }

    public static void loadLocalImg(ImageView imgV, File file) {
        // Local files load without headers or a listener; the placeholder, error image and
        // rounding match loadImg.
        Glide.with(sInstance).load(file)
                .placeholder(R.mipmap.def_img_icon)
                .error(R.mipmap.def_img_icon)
                .fitCenter()
                .transform(sGlideRoundTransform)
                .into(imgV);
    }

    public static void loadGif(Context mContext, String url, ImageView imgV, final ImageCallBack callBack) {
        GlideUrl glideUrl = new GlideUrl(url, builder.build());
        // Loads through the given context instead of the application, so Glide ties the request to
        // that context.
        Glide.with(mContext).load(glideUrl)
                .fitCenter().crossFade()
                .error(R.mipmap.def_img_icon)
                .listener(callBackListener(callBack)).transform(sGlideRoundTransform)
                .dontAnimate()
                .into(imgV);
    }

    /** Tells callBack, when given, whether the image loaded. */
    private static RequestListener<GlideUrl, GlideDrawable> callBackListener(final ImageCallBack callBack) {
        return new RequestListener<GlideUrl, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                L.i("加载大图错误：" + e);
                if (callBack != null) {
                    callBack.onFail();
                }
                // Returning false lets Glide go on and show the error drawable itself.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (callBack != null) {
                    callBack.onSucecc();
                }
                // Returning false lets Glide set the image on the target as usual.
                return false;
            }
        };
    }

    /**
     * Keys are the power values that getRole receives; each maps to a localized role name.
     */
    private void initRoles() {
        ROLE_MAP.put(17, getString(R.string.manager));
        ROLE_MAP.put(273, getString(R.string.visitor));
        ROLE_MAP.put(4369, getString(R.string.editor));
        ROLE_MAP.put(69905, getString(R.string.creator));
        ROLE_MAP.put(1, getString(R.string.read_only));
        ROLE_MAP.put(0,getString(R.string.no_permission));
        // The clone is taken before the inherit entry below is added, so ROLE_EDITABLE_MAP holds
        // only the six entries above.
        ROLE_EDITABLE_MAP = ROLE_MAP.clone();
        ROLE_MAP.put(286331153, getString(R.string.inherit));
    }

    /**
     * Returns null for a power value initRoles did not add, for example getRole(2).
     */
    public static String getRole(int power) {
        return ROLE_MAP.get(power);
    }

    /**
     * Restores the values the setters saved; each default matches its cast, hence 0l for the long
     * root ids. It needs sInstance, so it cannot run before attachBaseContext.
     */
    public static void initNet() {
        mHttp = (String) SPUtils.get(sInstance, "http", "http://");
        mDomain = (String) SPUtils.get(sInstance, "api_url", "");
        L.i("initNet get domain:" + mDomain);
        mToken = (String) SPUtils.get(sInstance, "token", "");
        mKsyunToken = (String) SPUtils.get(sInstance, "ksyun_token", "");
        mCurrentUser = (String) SPUtils.get(sInstance, "account", "");
        mSelfRootId = (long) SPUtils.get(sInstance, "cage_home", 0l);
        mShareRootId = (long) SPUtils.get(sInstance, "share_home", 0l);
        if (TextUtils.equals(mHttp, "https://")) {
            initSocketFactory();
        }
    }

    /**
     * Each setter writes the preference before the field, so the value survives a restart and
     * initNet reads it back.
     */
    public static void setKsyunToken(String token) {
        SPUtils.put(sInstance, "ksyun_token", token);
        mKsyunToken = token;
    }

    public static void setToken(String token) {
        SPUtils.put(sInstance, "token", token);
        mToken = token;
    }

    public static void setUserName(String userName) {
        SPUtils.put(sInstance, "account", userName);
        mCurrentUser = userName;
    }
    /**
     * shareId goes to share_home and selftId to cage_home, the same keys initNet reads into
     * mShareRootId and mSelfRootId.
     */
    public static void setRootId(long shareId,long selftId){
        SPUtils.put(sInstance,"share_home",shareId);
        SPUtils.put(sInstance,"cage_home",selftId);
        mShareRootId=shareId;
        mSelfRootId=selftId;
    }

    private static void initXiaoMi() {
            // Uses channel, which onCreate reads from meta-data just before calling this.
            MiStatInterface.initialize(sInstance.getApplicationContext(), APP_ID, APP_KEY, channel);
            // 设置数据上传策略
            MiStatInterface.setUploadPolicy(1, 0);
            MiStatInterface.enableLog();
            MiStatInterface.enableExceptionCatcher(true);
            URLStatsRecorder.enableAutoRecord();
            Log.i("mipush", MiStatInterface.getDeviceID(sInstance));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        L.i("application onLowMemory.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        L.i("application onTrimMemory. current level:" + level);
    }

    @Override
    public void onTerminate() {
        L.i("application onTerminate.");
        // The empty default here differs from the "-1" default in initPush: with no push
        // preference saved, initPush starts nothing, yet this still stops polling. With an empty
        // value saved, both agree that polling is in use.
        String push = (String) SPUtils.get(sInstance, "push", "");
        if (TextUtils.isEmpty(push)) {
            //轮询
            PollingUtils.stopPollingService(this, PullMessageService.class, "cn.ixdetor.service.PollingService");
        }
        super.onTerminate();
    }

    public static void addMoveActivity(Activity act) {
        MOVE_ACTIVITYS.add(act);
    }

    public static void removeMoveActivity(Activity act) {
        MOVE_ACTIVITYS.remove(act);
    }

    /**
     * Only empties the set; the activities themselves are left as they are.
     */
    public static void removeAllMoveActivity(){
        MOVE_ACTIVITYS.clear();
    }

    public void loadServerData() {
        // Server info is requested only from onSuccess, so a failed platform request leaves the
        // host and port unfetched.
        getPlatFormInfo(new PlatFromInfoHandler(sInstance) {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                SybedorApplication.this.loadHostPort(new ServerInfoHandler(sInstance));
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
            }
        });
        // initPush is called right after issuing the request, not from the handler, so it runs
        // whether or not either request succeeds.
        initPush();
    }

    public void loadHostPort(ServerInfoHandler serverInfoHandler) {
        HttpClient.getInstance().getServerInfo(getApplicationContext(),
                serverInfoHandler);
    }

    public void getPlatFormInfo(PlatFromInfoHandler handler) {
        HttpClient.getInstance().getPlatFormInfo(getApplicationContext(),
                handler);
    }

    /**
     * For example, host "h" and port "8080" give "h:8080", stored without a scheme because the
     * scheme is kept in mHttp.
     */
    public void setDomain(String commonHost, String commonPort) {
        mDomain = commonHost + ":" + commonPort;
        SPUtils.put(sInstance, "api_url", commonHost + ":"
                + commonPort);

    }

    /**
     * Builds the factory from the certificate file whose path is saved under crt_path, or takes
     * the library default when there is none.
     */
    private static void initSocketFactory() {
        try {
            String crtPath = (String) SPUtils.get(sInstance, "crt_path", "");
            File crt = new File(crtPath);
            L.i("initSocketFactory  crtPath:" + crtPath);
            // File.length is 0 for a missing file as well as an empty one, so both fall back to
            // the default factory.
            if (TextUtils.isEmpty(crtPath) || crt.length() == 0) {
                //无证书
                sslSocketFactory = SSLSocketFactory.getSocketFactory();
            } else {
                // 信任本地保存的服务器证书
                InputStream ins = new FileInputStream(crt);
                KeyStore trustStore;
                try {
                    CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
                    trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    Certificate cer = cerFactory.generateCertificate(ins);
                    // Loading with null creates an empty keystore, which must happen before the
                    // certificate entry is added.
                    trustStore.load(null, null);
                    // The one saved certificate becomes the only entry in the trust store, under
                    // the alias trust.
                    trustStore.setCertificateEntry("trust", cer);
                } finally {
                    // The stream is closed whether or not parsing the certificate succeeded.
                    ins.close();
                }
                L.i("trustStore : " + trustStore.getProvider().toString());
                sslSocketFactory = new SSLSocketFactory(trustStore);
            }
        } catch (Throwable e) {
            // Any failure is only printed and sslSocketFactory keeps its previous value; if that
            // was null, getSocketFactory tries again on its next call.
            e.printStackTrace();
        }
    }

    /**
     * Builds lazily on first use, which covers the http case where initNet did not build it.
     */
    public static SSLSocketFactory getSocketFactory() {
        if (sslSocketFactory == null) {
            initSocketFactory();
        }
        return sslSocketFactory;
    }

    /**
     * Persists the new scheme and reloads the saved domain; no socket factory is built here, only
     * in initNet or getSocketFactory.
     */
    public static void setHttpModel(String http) {
        mHttp = http;
        mDomain = (String) SPUtils.get(sInstance, "api_url", "");
        SPUtils.put(sInstance, "http", mHttp);
    }

    private static String mHttp;

    public static String getHttp() {
        return "http://";
    }

    public void initPush() {
        // Three cases: an empty value starts the polling service with an interval of 30, "MI"
        // registers for Xiaomi push, and anything else, including the "-1" default when nothing is
        // saved, sets up neither.
        String push = (String) SPUtils.get(sInstance, "push", "-1");
        L.i("init push:" + push);
        if (TextUtils.isEmpty(push)) {
            //轮询
            PollingUtils.startPollingService(sInstance, 30, PullMessageService.class, "cn.ixdetor.service.PollingService");
        } else if ("MI".equals(push)) {
            //小米
            MiPushClient.registerPush(sInstance, APP_ID, APP_KEY);
        }
    }

}
