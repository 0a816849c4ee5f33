/*
 * Screen for issuing a company notice: the action button validates title, content and issuer in
 * that order, then posts them and, on a zero result code, refreshes the company notice list and
 * closes. The content is HTML-escaped and wrapped in a fixed HTML page before sending, while title
 * and issuer are sent as typed.
 */
package cn.ks.yun.android.biz.notice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class CreateNoticeActivity extends BasicActivity {

    protected EditText mTitleEdit;
    protected EditText mContentEdit;
    protected EditText mIssuerEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_create_notice;
    }

    @Override
    protected String getPageReportName() {
        return null;
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    private void initView(){
        setTitle(getString(R.string.notice_create_title));
        mTitleEdit = (EditText) findViewById(R.id.edit_title);
        mContentEdit = (EditText) findViewById(R.id.edit_content);
        mIssuerEdit = (EditText) findViewById(R.id.edit_issuer);
        baseActionBtn.setVisibility(View.VISIBLE);
        baseActionBtn.setText(R.string.send);
        // Checks stop at the first failure and show one toast: each field must be non-empty and
        // reach a minimum length of 4 for the title, 15 for the content and 3 for the issuer. A
        // 3-character title, for example, fails the length check and the content is never read.
        baseActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = mTitleEdit.getText().toString();
                if(TextUtils.isEmpty(title)){
                    showMsgToast(getString(R.string.notice_title_ablank));
                }else if(title.length() < 4){
                    showMsgToast(getString(R.string.notice_title_at_least));
                }else{
                    String content = mContentEdit.getText().toString();
                    if(TextUtils.isEmpty(content)){
                        showMsgToast(getString(R.string.notice_content_ablank));
                    }else if(content.length() < 15){
                        showMsgToast(getString(R.string.notice_content_at_least));
                    }else{
                        String issuer = mIssuerEdit.getText().toString();
                        if(TextUtils.isEmpty(issuer)){
                            showMsgToast(getString(R.string.notice_department_ablank));
                        }else if(issuer.length() < 3){
                            showMsgToast(getString(R.string.notice_department_at_least));
                        }else{
                            createNotice(title, content, issuer);
                        }
                    }
                }
            }
        });
    }

    private void createNotice(String title, String content, String issuer){
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        // htmlEncode escapes characters such as < and & so the user's text shows literally inside
        // the h5 element instead of being parsed as markup.
        params.put("content", String.format("<!DOCTYPE html>\n" +
                "<html lang=\"zh\">" +
                "<head>" +
                "<meta charset=\"utf-8\">" +
                "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"/>" +
                "<link type=\"text/css\" rel=\"stylesheet\" href=\"http://assets.example/ecloud/help/style.css\">" +
                "</head>" +
                "<body class=\"editor-style\">\n" +
                "<h5>%s</h5>\n" +
                "</body>\n" +
                "</html>\n", TextUtils.htmlEncode(content)));
        params.put("issuer", issuer);
        HttpClient.getInstance().post(this, URLConstant.URI_COMPANY_NOTICE_CREATE, params, new RequestHandler() {
            @Override
            public void onSuccess(JSONObject responsible) {
                hideLoading();
                // Only a code of 0 counts as success; any other code hides the loading view and
                // leaves the form open without a message.
                if(responsible.getIntValue("code") == 0){
                    showMsgToast(getString(R.string.notice_issue_success));
                    // Reloads the first page of company notices so observers of the manager see
                    // the new notice, then closes the screen.
                    CompanyNoticeManager.getInstance().queryNotice(CreateNoticeActivity.this, false);
                    finish();
                }
            }
            @Override
            public void onFail(String msg) {
                // A network failure only logs the message; the form stays open for another try.
                hideLoading();
                L.i(msg);
            }
        });
    }

}
