/*
 * Shows one notice: the header fields come from the NoticeInfo passed in the launch intent, while
 * the HTML body is fetched from the read endpoint of the given NoticeType and rendered in a
 * WebView. initView must run before initData, since initData fills the views it looks up. The
 * result is set to OK only when the body request succeeds.
 */
package cn.ks.yun.android.biz.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.NoticeContentInfo;
import cn.ks.yun.android.bean.NoticeInfo;
import cn.ks.yun.android.biz.net.ApiResponsible;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DateConverter;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class NoticeDetailActivity extends BasicActivity {

    private WebView mWebView;
    private TextView mTitleText;
    private TextView mDateText;
    private TextView mIssueText;

    /**
     * Filled from the launch intent extras notice_id, notice_type and notice_info.
     */
    private int mNoticeId;
    private NoticeType mNoticeType;
    private NoticeInfo mNoticeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_notice_detail;
    }

    @Override
    protected String getPageReportName() {
        return getClass().getName();
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    private void initView() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        mWebView = (WebView) findViewById(R.id.web_notice_detail_view);
        mTitleText = (TextView) findViewById(R.id.notice_detail_title);
        mDateText = (TextView) findViewById(R.id.text_date);
        mIssueText = (TextView) findViewById(R.id.text_department);

        // Wide viewport with overview mode scales wide pages to fit the screen; pinch zoom works
        // while the on-screen zoom buttons stay hidden.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // Returning true after loading the URL here keeps followed links inside this WebView
        // rather than handing them to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        mWebView.reload();
        super.onPause();
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing notice_id extra yields -1, which is still sent as the read parameter.
        mNoticeId = intent.getIntExtra("notice_id", -1);
        mNoticeType = (NoticeType) intent.getSerializableExtra("notice_type");
        mNoticeInfo = (NoticeInfo) intent.getSerializableExtra("notice_info");

        mTitleText.setText(mNoticeInfo.getTitle());
        mIssueText.setText(mNoticeInfo.getIssuer());
        // ctime is in seconds; multiplying by the long 1000L keeps the product in long range,
        // since 3,000,000 seconds times an int 1000 gives 3,000,000,000, past the int maximum of
        // 2,147,483,647.
        mDateText.setText(new DateConverter("yyyy-MM-dd HH:mm")
                .getStringValue(mNoticeInfo.getCtime() * 1000L));
        setTitle(mNoticeType == NoticeType.SYSTEM ? R.string.notice_details_title_system :
                R.string.notice_details_title_company);

        Map<String, Object> params = new HashMap<>();
        // Parameter key and URL both come from the NoticeType, so the same request serves system
        // and company notices.
        params.put(mNoticeType.getReadKey(), mNoticeId);
        showLoading();
        HttpClient.getInstance().post(this, mNoticeType.getReadUrl(),
                params, new RequestHandler(this) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    hideLoading();
                    Gson gson = new Gson();
                    String jsonResponsible = jsonObject.toJSONString();
                    // The fastjson object is turned back into a string and parsed by Gson; the
                    // TypeToken subclass keeps the generic type so data is built as
                    // NoticeContentInfo.
                    Type type = new TypeToken<ApiResponsible<NoticeContentInfo>>() {}.getType();
                    ApiResponsible<NoticeContentInfo> responsible = gson.fromJson(jsonResponsible, type);
                    if (responsible != null && responsible.isSuccess()) {
                        // The content is loaded as an HTML string with about:blank as base URL and
                        // UTF-8 encoding.
                        mWebView.loadDataWithBaseURL("about:blank",
                                responsible.getData().getContent(),
                                "text/html", "utf-8", null);
                        setResult(RESULT_OK);
                    }
                }

                @Override
                public void onFail(String msg) {
                    hideLoading();
                }
        });
    }

}
