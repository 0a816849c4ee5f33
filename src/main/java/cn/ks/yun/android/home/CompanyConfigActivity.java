/*
 * Collects a company identifier and a company name and posts them, with the token from the
 * ksyun_token extra, to the admin init endpoint. On a success code it stores both tokens, loads
 * domain info and opens IndexActivity. Text watchers on both fields keep each clear icon and the
 * config button in step with the input. The button, both clear icons and the editor action on the
 * name field all route into onClick or onEditorAction.
 */
package cn.ks.yun.android.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.Callback;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.utils.SimpleTextWatcher;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.xiaomi.mipush.sdk.MiPushClient;

public class CompanyConfigActivity extends BasicActivity implements View.OnClickListener,
		TextView.OnEditorActionListener, SimpleTextWatcher.OnTextChangeListener {

	private EditText mCompanyFlagEdit;
	private ImageView mCompanyFlagClear;
	
	private EditText mCompanyNameEdit;
	private ImageView mCompanyNameClear;
	
	private Button mLoginButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.config_company_info);
		mCompanyFlagEdit = $(R.id.company_flag_edit);
		mCompanyFlagClear = $(R.id.company_flag_clear);
		
		mCompanyNameEdit = $(R.id.company_name_edit);
		mCompanyNameClear = $(R.id.company_name_clear);
		
		mLoginButton = $(R.id.config);
		
		mLoginButton.setOnClickListener(this);
		mCompanyFlagClear.setOnClickListener(this);
		mCompanyNameClear.setOnClickListener(this);
		mCompanyFlagEdit.addTextChangedListener(new SimpleTextWatcher(mCompanyFlagEdit, this));
		mCompanyNameEdit.addTextChangedListener(new SimpleTextWatcher(mCompanyNameEdit, this));
		mCompanyNameEdit.setOnEditorActionListener(this);
	}
	
	private void configCompanyFlag() {
		// Both fields are trimmed, so input made only of whitespace is rejected with a toast
		// before any request is sent.
		String flag = mCompanyFlagEdit.getText().toString().trim();
		if(TextUtils.isEmpty(flag)) {
			showMsgToast(getString(R.string.company_flag_empty));
			return ;
		}
		
		String name = mCompanyNameEdit.getText().toString().trim();
		if(TextUtils.isEmpty(name)) {
			showMsgToast(getString(R.string.company_name_empty));
			return ;
		}
		
		// This extra is sent as the request token and, after a success, is saved as the ksyun
		// token next to the token the server returns.
		final String ksyunToken = getIntent().getStringExtra("ksyun_token");
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", ksyunToken);
		params.addBodyParameter("agent", CommonUtil.getUserAgent(this));
		params.addBodyParameter("domain_ident", flag);
		params.addBodyParameter("domain_name", name);
		L.i(params.toString());
		// Both onSuccess and onFail hide this loading indicator.
		showLoading();
		HttpClient.getInstance().send(HttpRequest.HttpMethod.POST, URLConstant.PUBLIC_DOMIAN + URLConstant.URI_ANMIN_INIT_KINGFILE, params,
				new RequestHandler() {

					@Override
					public void onSuccess(JSONObject json) {
						hideLoading();
						Integer code = json.getInteger("code");
						// A reply without a code returns silently, with no message shown.
						if(code == null)
							return ;
						switch (code) {
						case 0:
							JSONObject object = json.getJSONObject("data");
							// A success reply whose data lacks a token also returns without a
							// message.
							if(object == null || !object.containsKey("token"))
								return ;
							String token = object.getString("token");
							final String account = getIntent().getStringExtra("account");
							SybedorApplication.setKsyunToken(ksyunToken);
							SybedorApplication.setToken(token);
							
							// A second loading phase covers the domain info request. Only a true
							// result saves the account name, sets login_type to 2, subscribes the
							// account for push and opens IndexActivity. A false result just hides
							// the loading indicator and keeps the user here.
							showLoading();
							AccountManager.getInstance().getDomainInfo(CompanyConfigActivity.this, new Callback.WithP<Boolean>() {
								
								@Override
								public void onCallback(Boolean parameter) {
									hideLoading();
									if(parameter) {
										SPUtils.put(SybedorApplication.getInstance(), "user_name", account);
										SPUtils.put(getApplicationContext(), "login_type", 2);
										MiPushClient.subscribe(SybedorApplication.getInstance(), account, null);
										startActivity(new Intent(CompanyConfigActivity.this, IndexActivity.class));
										finish();
									}
								}
							});
							break;
						// These two codes show the same no-space message whether they arrive
						// through onSuccess or through onFail.
						case 800018:
						case 810004:
							// 空间不足
							showMsgToast(getString(R.string.error_no_space));
							break;
						default:
							// Any other code shows the server's msg text.
							showMsgToast(json.getString("msg"));
							break;
						}
					}

					@Override
					public void onFail(String errorMsg) {
						hideLoading();
						// The error text is read as JSON with a code. If parsing yields null or
						// the code is missing, no message is shown.
						JSONObject object = JSON.parseObject(errorMsg);
						if(object == null)
							return ;
						Integer code = object.getInteger("code");
						if(code == null)
							return ;
						switch (code) {
						case 800018:
						case 810004:
							// 空间不足
							showMsgToast(getString(R.string.error_no_space));
							break;
						default:
							showMsgToast(object.getString("msg"));
							break;
						}
					}
				});
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_company_config;
	}

	@Override
	protected String getPageReportName() {
		return "company_config";
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	@Override
	public void onTextChanged(EditText editText, Editable s) {
		switch (editText.getId()) {
		case R.id.company_flag_edit:
			refreshClearState(s, mCompanyFlagClear);
			// refreshButtonState takes the name first, so for the flag field the other field's
			// text is passed as name and this field's text as flag.
			refreshButtonState(mCompanyNameEdit.getText(), s);
			break;
		case R.id.company_name_edit:
			refreshClearState(s, mCompanyNameClear);
			refreshButtonState(s, mCompanyFlagEdit.getText());
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.company_flag_clear:
			mCompanyFlagEdit.setText("");
			break;
		case R.id.company_name_clear:
			mCompanyNameEdit.setText("");
			break;
		case R.id.config:
			configCompanyFlag();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides the clear icon when the text is empty and shows it otherwise.
	 */
	private void refreshClearState(CharSequence s, ImageView clearButton) {
		if(TextUtils.isEmpty(s)) {
			clearButton.setVisibility(View.GONE);
		} else
			clearButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The button is enabled only when both fields have text. For example, name "x" with an empty
	 * flag disables it.
	 */
	private void refreshButtonState(CharSequence name, CharSequence flag) {
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(flag)) {
			mLoginButton.setEnabled(false);
		} else
			mLoginButton.setEnabled(true);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action on the name field submits the form, whatever its actionId, and the
		// event is reported as consumed.
		configCompanyFlag();
		return true;
	}
}
