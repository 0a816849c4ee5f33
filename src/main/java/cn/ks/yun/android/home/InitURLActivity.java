/*
 * Takes a server address typed by the user and stores it. It then runs two asynchronous loads in
 * sequence, platform info followed by host and port, before opening LoginActivity. One progress
 * dialog spans both loads and is dismissed when either step fails or the second one finishes.
 */
package cn.ks.yun.android.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.net.PlatFromInfoHandler;
import cn.ks.yun.android.net.ServerInfoHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.Preferences;

/**
 * Lets the user enter the server url of a private deployment.
 */
public class InitURLActivity extends BasicActivity {

	private EditText mUrl;
	ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUrl = (EditText) findViewById(R.id.id_ip_apk);
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_init_url;
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_save_url:
			saveURL();
			break;

		default:
			break;
		}
	}

	private void saveURL() {
		String serverAddress = mUrl.getText().toString();
		if (TextUtils.isEmpty(serverAddress)) {
			DialogUtil.showShortToast(this, R.string.server_ip_not_empty);
		} else {
			// The raw input is saved under "ip" before any scheme is added, so "ip" keeps exactly
			// what was typed.
			SPUtils.put(this, "ip", serverAddress);
			if (!serverAddress.startsWith("http://") && !serverAddress.startsWith("https://")) {
				serverAddress = "http://" + serverAddress;
			}
			final String url = serverAddress;
			dialog = DialogUtil.progressDialog(this, R.string.common_dialog_loading);
			dialog.show();
			// The platform endpoint URL is stored under "url" before getPlatFormInfo is called.
			SPUtils.put(InitURLActivity.this, "url", url + URLConstant.URI_GET_PLATFORM);
			SybedorApplication.getInstance().getPlatFormInfo(new PlatFromInfoHandler(this) {
				public void onFinish() {
					// 初始化服务器信息
					loadServerInfo();
				}

				public void onFail() {
					dialog.dismiss();
					DialogUtil.showLongToast(InitURLActivity.this, R.string.init_url_error);
				};
			});
		}
	}

	/**
	 * load the server information.
	 */
	private void loadServerInfo() {
		// 初始化服务器信息
		SybedorApplication.getInstance().loadHostPort(new ServerInfoHandler(this) {
			@Override
			public void onFinish() {
				// /加载完成后，可以登录了
				dialog.dismiss();
				Preferences config = Preferences.getCommon(InitURLActivity.this);
				// The first-time flag is cleared and initNet runs before LoginActivity is started
				// and this screen finishes.
				config.edit().putBoolean("config_logo_firsttime", false).commit();
				SybedorApplication.initNet();
				Intent loginIntent = new Intent(InitURLActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				InitURLActivity.this.finish();
			};

			public void onFail() {
				dialog.dismiss();
				DialogUtil.showLongToast(InitURLActivity.this, R.string.init_url_error);
			};
		});
	}

	@Override
	protected String getPageReportName() {
		return "input_url";
	}

	@Override
	protected boolean showActionbar() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back calls appExit instead of the default back behaviour.
		appExit();
	}

}
