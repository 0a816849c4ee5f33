/*
 * Shows a web page in a WebView, taking the title and URL from the launching intent and keeping
 * link clicks inside the same view. On back it routes by login state. With no token stored it
 * opens the login screen. When logged in with no lock set it opens the home screen. Otherwise it
 * only finishes, so the screen below is shown.
 */
package cn.ks.yun.android.biz.advertisement;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.lock.gesturelock.LockConfig;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.Preferences;

public class AdvertisementActivity extends BasicActivity {

    private WebView mWebView;

    @Override
    public int getContentViewID() {
        return R.layout.activity_advertisement;
    }

    @Override
    protected String getPageReportName() {
        return "advertisement";
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        mWebView = (WebView) $(R.id.webView);

        WebSettings settings = mWebView.getSettings();
        // JavaScript is enabled, and the wide-viewport and overview settings together scale the
        // page to fit the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Loading each clicked URL here and returning true keeps navigation inside this WebView
        // instead of handing the link to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // An empty or unset stored token (as LogoActivity reads it) counts as not logged in. In that
        // case the first-time flag is cleared and the login screen is opened.
        if (isNotLogined()) {
            Preferences config = Preferences.getCommon(this);
            // The flag is written and committed before the login screen starts.
            config.edit().putBoolean("config_logo_firsttime", false).commit();

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // 检测是否有锁
            boolean needLock = LockConfig.getConfig(this).isLockOn();
            if (!needLock) {
                // 无锁则跳到首页 有锁则跳回到锁屏界面
                Intent intent = new Intent(this, IndexActivity.class);
                startActivity(intent);
            }
        }
        // Runs on every path, so this page always leaves the back stack, including when a lock is
        // on and no new screen is started.
        finish();
    }

    private boolean isNotLogined() {
        String token = (String) SPUtils.get(this, "token", "");
        return TextUtils.isEmpty(token);
    }


}
