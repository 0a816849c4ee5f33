/*
 * Collects feedback text and an optional QQ number and posts them as a signed form to the public
 * feedback endpoint. A click on the submit button goes through onClick to doSubmit. doSubmit
 * checks the content, shows a progress dialog, and builds the body from the current account and
 * the stored default domain. The dialog is dismissed in both callbacks, and success also closes
 * the screen.
 */
package cn.ks.yun.android.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.StringUtil;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BasicActivity implements View.OnClickListener {

	private TextView mQQText;
	private TextView mContentText;
	private Button mSubmitBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	/**
	 * 初始化控件
	 */
	private void initUI() {
		setTitle(R.string.feedback);
		mQQText = (TextView) findViewById(R.id.feedback_qq);
		mContentText = (TextView) findViewById(R.id.feedback_contentText);
		mSubmitBtn = (Button) findViewById(R.id.feedback_submit);
		initSubmit();
	}

	private void initSubmit() {
		mSubmitBtn.setOnClickListener(this);

	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_feedback;
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_submit:
			doSubmit();
			break;
		default:
			break;
		}
	}

	private void doSubmit() {
		String account = getCurrentAccount();
		// If no domain has been stored, the empty default is used both in the form field and in
		// the signature.
		String domain = (String) SPUtils.get(this, "default_domain", "");
		String content = mContentText.getText().toString();
		String qq = mQQText.getText().toString();
		// Only the content is required; an empty QQ field is still sent as an empty value.
		if (TextUtils.isEmpty(content)) {
			DialogUtil.showShortToast(this, R.string.please_fill_content);
		} else {
			// Declared final so the anonymous handler can dismiss it when the request ends.
			final Dialog dialog = DialogUtil.progressDialog(this, R.string.lazy_loading);
			dialog.show();
			RequestParams baseParam = new RequestParams();
			baseParam.addBodyParameter("domain", domain);
			baseParam.addBodyParameter("user", account);
			baseParam.addBodyParameter("qq", qq);
			baseParam.addBodyParameter("from", "Android");
			baseParam.addBodyParameter("content",content);
			// The signature is the lowercase MD5 hex of the fixed prefix, the domain and the
			// account joined together; the content and QQ fields are not part of it.
			baseParam.addBodyParameter("sign", StringUtil.md5("kingfile" + domain + account).toLowerCase());
			L.i(baseParam.toString());
			// Unlike the other screens here, this call sends a full URL made of the public domain
			// followed by the feedback path.
			HttpClient.getInstance().send(HttpRequest.HttpMethod.POST, URLConstant.PUBLIC_DOMIAN+URLConstant.URI_FEEDBACK, baseParam, new RequestHandler() {

				@Override
				public void onSuccess(JSONObject json) {
					dialog.dismiss();
					showMsgToast(getString(R.string.feedback_success));
					finish();
				}

				@Override
				public void onFail(String msg) {
					dialog.dismiss();
					showMsgToast(getString(R.string.feedback_fail));
				}
			});
		}
	}

	@Override
	protected String getPageReportName() {
		return "feedback";
	}
}
