/*
 * Splash screen that decides where the app goes after launch. onCreate reads a first-launch flag
 * and the stored token: without a token it runs the guest flow (jumpToLoginFlow), and with one it
 * refreshes the token and server info (initServer, then loadServerInfo). Both paths end in doJump,
 * which schedules message 1 (login) or 2 (home) on mHandler about two seconds after the first
 * onResume. In model 2, doJump may also show a cached advertisement with a three-second skip
 * countdown, which removes the scheduled message and sends a new jump later. mJumpStatus is shared
 * by the handler and the ad code, so only one navigation fires while the ad is being set up.
 */
package cn.ks.yun.android.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.ADConfig;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.biz.advertisement.AdvertisementActivity;
import cn.ks.yun.android.lock.gesturelock.LockConfig;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.PlatFromInfoHandler;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.net.ServerInfoHandler;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.ProgressWheel;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.Preferences;
import cn.sybedor.android.utils.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LogoActivity extends BasicActivity {

    /**
     * Read once in onCreate from the persisted first-launch flag; while it is true, every jump
     * goes to the login route (message 1), even when a token is stored.
     */
    private boolean mIsFirstTime = false;
    /**
     * Wall-clock time of the first onResume only; doJump and displayAD measure the two-second
     * splash window from it, and it is still null if they run before the activity resumes.
     */
    private Long mActivityResumeTime;

    private ImageView mWelcomeImage;
    private FrameLayout mSkipLayout;
    private TextView mSkipText;
    private ProgressWheel mProgressWheel;

    private CountDownTimer mCountDownTimer;
    /**
     * 0 means no navigation is claimed yet and 1 means claimed. The handler and displayAD both
     * take it with compareAndSet(0, 1), so a jump message that arrives while the ad is being set
     * up does nothing. displayAD and doJumpNow set it back to 0 so a later jump can run.
     */
    private AtomicInteger mJumpStatus = new AtomicInteger(0);

    /**
     * Performs the navigation for delayed messages sent by doJumpActually: what 1 goes to a login
     * screen and what 2 to the home screen.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Only the first message that finds the status at 0 navigates; later messages, or ones
            // arriving while displayAD holds the status, are ignored.
            if (mJumpStatus.compareAndSet(0, 1)) {
                switch (msg.what) {

                    case 1:
                        // Clearing the flag here means the next launch no longer forces the login
                        // route, InitURLActivity or the first-launch server requests.
                        Preferences config = Preferences.getCommon(LogoActivity.this);
                        config.edit().putBoolean("config_logo_firsttime", false).commit();
                        // 未登录，跳转到登录
                        jumpToLogin();
                        break;
                    case 2:
                        // With the gesture lock on, no home screen is started here and the
                        // activity just finishes.
                        boolean needLock = LockConfig.getConfig(LogoActivity.this).isLockOn();
                        if (!needLock) {
                            Intent intent = new Intent(LogoActivity.this, IndexActivity.class);
                            startActivity(intent);
                        }
                        finish();
                        break;
                }
            }
        }
    };


    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    protected String getPageReportName() {
        return "logo";
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_logo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewID());

        initializeViews();

        // Builds whose package name contains this fragment show a different welcome image.
        if (CommonUtil.getPackageName(this).contains("cn.ks.yun.fh")) {
            mWelcomeImage.setImageResource(R.drawable.welcome_fh);
        }

        // Cached before branching, so the whole startup flow sees one value even after the handler
        // clears the stored flag.
        mIsFirstTime = isFirstTime();
        L.i("isNotLogined-》" + isNotLogined());
        if (isNotLogined()) {
            jumpToLoginFlow();
        } else {
            jumpToHome();
        }
    }

    private void initializeViews() {
        mWelcomeImage = (ImageView) $(R.id.welcomeImage);
        mSkipLayout = (FrameLayout) $(R.id.skipLayout);
        mProgressWheel = (ProgressWheel) $(R.id.progressWheel);
        mSkipText = (TextView) $(R.id.skipText);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected boolean showActionbar() {
        return false;
    }

    /**
     * 根据不同条件跳转到相应的页面
     */
    private void doJump() {
        // The splash stays up for 2000 ms counted from the first onResume. For example, a resume
        // 1500 ms ago gives a delay of 500, and a resume 2500 ms ago gives -500 and an immediate
        // jump. With no resume time yet, the full 2000 ms is used.
        long delay = 2000L;
        if (mActivityResumeTime != null) {
            delay -= System.currentTimeMillis() - mActivityResumeTime;
        }
        // An ad is only tried while part of the splash window remains. The jump is scheduled
        // first, so navigation still happens if no ad config is stored or the image copy fails.
        if (delay > 0) {
            doJumpActually(delay);
            // 显示广告
            if (SybedorApplication.model == 2) {
                if (isNotLogined()) {
                    checkADConfig();
                } else {
                    requestADConfig();
                }
            }
        } else {
            doJumpActually(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume is recorded, so coming back to the activity does not restart the
        // two-second window.
        if (mActivityResumeTime == null) {
            mActivityResumeTime = System.currentTimeMillis();
        }
    }

    private void requestADConfig() {
        // checkADConfig runs from both onFinish and onFail, so the ad check follows the request
        // whatever its outcome.
        SybedorApplication.getInstance().getPlatFormInfo(new PlatFromInfoHandler(this) {

            @Override
            public void onFinish() {
                super.onFinish();
                checkADConfig();
            }

            @Override
            public void onFail() {
                super.onFail();
                checkADConfig();
            }

        });
    }

    /**
     * Reads the ad description stored as JSON under "adconfig" and does nothing if it is empty or
     * parses to null. The image is kept in the app cache directory under the config's file name,
     * so a later launch can show it without downloading.
     */
    private void checkADConfig() {
        String config = (String) SPUtils.get(this, "adconfig", "");
        if (!TextUtils.isEmpty(config)) {
            final ADConfig adConfig = JSON.parseObject(config, ADConfig.class);
            if (adConfig != null) {
                final File file = new File(Util.getCachePath(this), adConfig.getImageFileName());
                if (file.exists()) {
                    displayAD(adConfig, file);
                } else {
                    loadADImage(adConfig, file);
                }
            }
        }
    }

    private void loadADImage(final ADConfig adConfig, final File file) {
        // Glide only downloads the file, which is then copied to the cache path so that
        // checkADConfig finds it next time. If the copy fails the ad is not shown, and the already
        // scheduled jump proceeds.
        Glide.with(getApplicationContext()).load(adConfig.getImg()).downloadOnly(new SimpleTarget<File>() {

            @Override
            public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                L.d("ad image from " + resource.getPath() + " to " + file.getPath());
                if (FileUtils.copyFiles(resource, file)) {
                    L.i("ad image ready");
                    displayAD(adConfig, file);
                } else {
                    L.i("ad image failed");
                }
            }

        });
    }

    private void displayAD(final ADConfig config, File file) {
        // An ad that becomes ready more than 2000 ms after the first resume is ignored, because by
        // then the splash period has passed.
        if(mActivityResumeTime == null || System.currentTimeMillis() - mActivityResumeTime <= 2000L) {
            // Claiming the status blocks the pending jump message while the ad is set up. If the
            // handler has already navigated, the claim fails and no ad is shown.
            if (mJumpStatus.compareAndSet(0, 1)) {
                L.i("display ad !!!");
                // Same rule as doJumpActually, so the removed message is the one that was
                // scheduled.
                int what = (mIsFirstTime || isNotLogined()) ? 1 : 2;
                mHandler.removeMessages(what);
                try {
                    // Glide reads the already cached file with its own memory and disk caches off.
                    // On a load error the user is sent on at once; on success the skip button and
                    // countdown start.
                    Glide.with(getApplicationContext()).load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.welcome).listener(new RequestListener<File, GlideDrawable>() {

                        @Override
                        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                            doJumpActually(0);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            initializeDisplay(config);
                            return false;
                        }

                    }).into(mWelcomeImage);
                    // Released right after the load is queued, so the later doJumpActually from
                    // the listener, the skip button or the countdown can navigate. The original
                    // message was removed above, so one of those has to send a new one.
                    mJumpStatus.lazySet(0);
				} catch (Exception e) {
					e.printStackTrace();
					// doJumpNow resets the status claimed above before jumping; otherwise the
					// handler would ignore the message.
					doJumpNow();
				}
            }
        }


    }

    /**
     * Turns the splash into an ad. The skip area jumps immediately, and tapping the image opens
     * AdvertisementActivity with the ad's title and url instead of the login or home screen. A
     * 3000 ms countdown jumps when it ends.
     */
    private void initializeDisplay(final ADConfig config) {
        try {
            mSkipLayout.setVisibility(View.VISIBLE);
            mSkipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    doJumpActually(0);
                }
            });
            mWelcomeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The timer is cancelled so that its onFinish cannot queue a jump once the ad
                    // page is open.
                    mCountDownTimer.cancel();
                    Intent intent = new Intent(LogoActivity.this, AdvertisementActivity.class);
                    intent.putExtra("title", config.getTitle());
                    intent.putExtra("url", config.getUrl());
                    startActivity(intent);
                    finish();
                }
            });
            final long timeInMillis = 3000L;
            // The wheel range is the countdown length in milliseconds, matching the remaining time
            // passed to setProgress on each tick.
            mProgressWheel.setMax((int) timeInMillis);
            startCountDown(timeInMillis);

        } catch (Exception e) {
            e.printStackTrace();
            doJumpNow();
        }
    }

    /**
     * 开始倒计时
     *
     * @param timeInMillis 倒计时总时长（毫秒）
     */
    private void startCountDown(long timeInMillis) {
        // Whole seconds rounded up: 3000 ms gives 3, and 2500 ms would also give 3.
        final int initSeconds = (int) Math.ceil(timeInMillis / 1000f);
        mSkipText.setText(String.format(getString(R.string.logo_skip), initSeconds));
        // The wheel follows the remaining milliseconds on each 16 ms tick. The text is rewritten
        // only when the rounded-up seconds drop, e.g. from 3 to 2 once 2000 ms or less remain.
        mCountDownTimer = new CountDownTimer(timeInMillis, 16L) {
            int seconds = initSeconds;

            @Override
            public void onTick(long millisUntilFinished) {
                int lastSeconds = (int) Math.ceil(millisUntilFinished / 1000f);
                if (lastSeconds < seconds) {
                    seconds = lastSeconds;
                    mSkipText.setText(String.format(getString(R.string.ad_close_with_seconds), seconds));
                }
                mProgressWheel.setProgress((int) millisUntilFinished);
            }

            @Override
            public void onFinish() {
                mSkipText.setText(String.format(getString(R.string.ad_close_with_seconds), 0));
                mProgressWheel.setProgress(0);
                // The end of the countdown sends the user on with no extra delay.
                doJumpActually(0);
            }
        }.start();
    }

    private void doJumpNow() {
        // Reset first because callers may run while displayAD holds the status, and the handler
        // ignores messages while it is 1.
        mJumpStatus.set(0);
        doJumpActually(0);
    }

    private void doJumpActually(long delay) {
        L.i("=============doJump==================" + isNotLogined());
        // A first launch or a missing token always routes to login (message 1); otherwise the
        // route is home (message 2). Only the first such message to reach the handler with the
        // status at 0 navigates.
        if (mIsFirstTime || isNotLogined()) {// 如果是第一次启动或未登录
            mHandler.sendEmptyMessageDelayed(1, delay);
        } else {
            mHandler.sendEmptyMessageDelayed(2, delay);
        }
    }

    private boolean isNotLogined() {
        // Logged in means a non-empty string under "token"; an absent value defaults to the empty
        // string and counts as not logged in.
        String token = (String) SPUtils.get(this, "token", "");
        return TextUtils.isEmpty(token);
    }


    /**
     * 游客模式下
     */
    private void jumpToLoginFlow() {
        // In model 1 a first launch goes straight to InitURLActivity and skips the splash wait.
        // Otherwise the stored "url" is pointed at the public platform endpoint, and a first
        // launch fetches platform and server info before jumping.
        if (SybedorApplication.model == 1) {
            if (mIsFirstTime) {
                // 到指引页
                Intent intent = new Intent(this, InitURLActivity.class);
                startActivity(intent);
                finish();
            } else {
                doJump();
            }
        } else {
            SPUtils.put(this, "url", URLConstant.PUBLIC_DOMIAN + URLConstant.URI_GET_PLATFORM);
            if (mIsFirstTime) {//游客模式下第一次登录的时候请求配置
                initServerNoLogin();
            } else {
                doJump();
            }
        }
    }

    /**
     * 游客模式的启动页:第一次打开时拉取配置
     */
    private void initServerNoLogin() {
        // 拉取平台信息
        SybedorApplication.getInstance().getPlatFormInfo(new PlatFromInfoHandler(this) {

            @Override
            public void onSuccess(JSONObject object) {
                super.onSuccess(object);
                // 拉取主机、端口
                SybedorApplication.getInstance().loadHostPort(new ServerInfoHandler(LogoActivity.this) {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        super.onSuccess(jsonObject);
                        doJump();
                    }

                    @Override
                    public void onFail(String error) {
                        super.onFail(error);
                        L.i("serverinfo error:" + error);
						DialogUtil.showShortToast(LogoActivity.this, error);
                        // A server info failure only shows a toast; the jump still happens.
                        doJump();
                    }
                });
            }

            @Override
            public void onFail(String message) {
                super.onFail(message);
                L.i("platform error:" + message);
				DialogUtil.showShortToast(LogoActivity.this, message);
                // A platform info failure finishes the activity after the toast, without starting
                // any other screen.
                finish();
            }
        });
    }

    private void initServer() {
        // Refreshes the token with an empty request body, and stores the token from data.token
        // before host and port are loaded. A failed refresh still jumps, without storing a new
        // token.
        HttpClient.getInstance().post(this, URLConstant.URI_REFRESH_TOKEN, new HashMap(), new RequestHandler(this) {
            @Override
            public void onSuccess(JSONObject object) {
                String token = object.getJSONObject("data").getString("token");
                SybedorApplication.setToken(token);
                // 拉取主机、端口
                loadServerInfo();
            }

            @Override
            public void onFail(String message) {
				DialogUtil.showShortToast(LogoActivity.this, message);
                doJump();
            }
        });
    }

    public void loadServerInfo() {
        SybedorApplication.getInstance().loadHostPort(new ServerInfoHandler(this) {
            @Override
            public void onSuccess(JSONObject object) {
                super.onSuccess(object);
                // On first launch the domain info request is skipped, because doJumpActually
                // routes a first launch to login in any case.
                if (mIsFirstTime) {
                    doJump();
                } else {
                    AccountManager.getInstance().getDomainInfo(LogoActivity.this, new cn.ks.yun.android.util.Callback.WithP<Boolean>() {
                        @Override
                        public void onCallback(Boolean parameter) {
                            // A failed domain info request is only logged; the jump happens either
                            // way.
                            if (!parameter) {
                                L.i("URI_GET_MEMBER_INFO error:");
                            }
                            doJump();
                        }
                    });
                }
            }

            @Override
            public void onFail(String message) {
                super.onFail(message);
                L.i("serverinfo error:" + message);
				DialogUtil.showShortToast(LogoActivity.this, message);
                doJump();
            }
        });
    }


    /**
     * 已登录
     */
    private void jumpToHome() {
        initServer();//先更新token
    }

    /**
     * 未登录
     */
    private void jumpToLogin() {
        if (SybedorApplication.model == 1) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Login types 1 and 2 have their own screens; any other value goes to
            // LoginManageActivity.
            int loginType = AccountManager.getInstance().getLoginType();
            Intent intent;
            switch (loginType) {
                case 1:
                    intent = new Intent(this, LoginActivity.class);
                    break;
                case 2:
                    intent = new Intent(this, LoginAdminActivity.class);
                    break;
                default:
                    intent = new Intent(this, LoginManageActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * 是否第一次进入客户端
     *
     * @return true：第一次进入 false：非第一次进入
     */
    private boolean isFirstTime() {
        Preferences config = Preferences.getCommon(this);
        // Defaults to true, so a fresh install counts as a first launch until the handler's login
        // route stores false.
        return config.getBoolean("config_logo_firsttime", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 启动界面拦截所有按键
        return true;
    }

}
