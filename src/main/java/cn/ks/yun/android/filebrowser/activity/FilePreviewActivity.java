/*
 * Sets up one WebView in onCreate: JavaScript on, wide viewport, zoom controls, then loads the
 * address from the extras. Links followed in the page reload this same view instead of leaving the
 * app.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;

/**
 * Previews a cloud document: shows the page of the "url" extra (the server's online view of the
 * file) under the "title" extra.
 */
public class FilePreviewActivity extends BasicActivity {

    private WebView mWebView;

    @Override
    public int getContentViewID() {
        return R.layout.activity_document_view;
    }

    @Override
    protected String getPageReportName() {
        return "filePreview";
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        mWebView = (WebView) $(R.id.view_document);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A wide viewport with overview mode opens a desktop-width page zoomed out to fit the
        // screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // rather than passing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
