/*
 * Shows the about screen, filling the version label with a localized prefix followed by the
 * version string CommonUtil reports for this app.
 */
package cn.ks.yun.android.setting;

import android.os.Bundle;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.util.CommonUtil;

public class AboutActivity extends BasicActivity {

	TextView mVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_about);
		initView();
	}

	private void initView() {
		mVersion = $(R.id.tv_version);
		String curVersion = CommonUtil.getVersion(this);
		// The prefix and version are joined with nothing between them, so a prefix "Version " and
		// version "2.1" give "Version 2.1".
		String desc = getString(R.string.app_version) + curVersion;
		mVersion.setText(desc);
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	@Override
	protected String getPageReportName() {
		return "about-us";
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_about;
	}

}
