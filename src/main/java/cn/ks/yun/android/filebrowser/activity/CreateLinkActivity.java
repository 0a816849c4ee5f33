/*
 * Lets the user create a shareable link for the file or folder whose xid arrives in the launching
 * Intent. The form asks for a password, a maximum access count and a validity in days. A click on
 * the create button checks these fields and then calls createLink. createLink posts them to the
 * server and, on success, builds the link URL from the stored host and port. It copies that URL to
 * the clipboard and closes the screen.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.ValueUtils;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class CreateLinkActivity extends BasicActivity{

	private EditText vPwd,vTimes,vDate;
	private Button vBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing xid reads as 0 and closes the screen, since no link can be made without a
		// target.
		xid = getIntent().getLongExtra("xid", 0);
		if(xid==0)finish();
		setTitle(R.string.create_link);
		vPwd = $(R.id.createlink_password);
		vTimes = $(R.id.createlink_times);
		vDate = $(R.id.createlink_date);
		vBtn = $(R.id.createlink_createbtn);
		vBtn.setOnClickListener(mOnClickListener);
		// Both buttons share one listener: a click from the view with id top_bar_right_bt closes
		// the screen, and any other click runs validation and then link creation.
		baseActionBtn.setOnClickListener(mOnClickListener);
	}
	View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.top_bar_right_bt)
				finish();
			else{
				String pwd= vPwd.getText().toString().trim();
				// An empty or unparsable count becomes 0, so it fails the check below.
				int times=ValueUtils.intFromEditText(vTimes, 0);
				if(times<=0){
					DialogUtil.showShortToast(CreateLinkActivity.this, getString(R.string.createlink_times_tips));
					return;
				}
				String days = vDate.getText().toString().trim();
				// A blank validity means the longest allowed period of 365 days.
				if(TextUtils.isEmpty(days))
					days = "365";
				// Unparsable text becomes 0 and is rejected by the 1 to 365 range check.
				int day = ValueUtils.stringToInt(days, 0);
				if(day>365||day<=0){
					DialogUtil.showShortToast(CreateLinkActivity.this, getString(R.string.link_days_tips));
					return;
				}
				// The password is optional, but a non-empty one must be 4 to 20 characters long.
				if(!TextUtils.isEmpty(pwd)&&(pwd.length()<4||pwd.length()>20)){
					DialogUtil.showShortToast(CreateLinkActivity.this, getString(R.string.password_pattern_tips));
					return;
				}
				if(CommonUtil.containCN(pwd)){
					DialogUtil.showShortToast(CreateLinkActivity.this, getString(R.string.password_inculed_cn));
					return;
				}
				createLink(xid, pwd, times, day);
			}
		}
		
	};
	private long xid;
	private void createLink(long xid,String password,int times,int day){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("xid", xid);
        params.put("password", password);
        params.put("maxCount", times);
        // The server takes the validity in seconds. For example, 30 days gives 2,592,000, and the
        // 365-day maximum gives 31,536,000, which still fits in an int.
        params.put("age", 86400*day);
		HttpClient.getInstance().post(this, URLConstant.URI_FILE_LINK_URL, params, new RequestHandler(this) {
			@Override
			public void onSuccess(JSONObject json) {
				// The response's data.link holds only the link code; it is appended after /l/s/ on
				// the host and port kept in SPUtils, both of which default to empty.
				String linkCode = json.getJSONObject("data").getString("link");
				String linkUrl = "http://"+SPUtils.get(CreateLinkActivity.this, "host", "")
						+":" +SPUtils.get(CreateLinkActivity.this, "common_port","")+"/l/s/"+linkCode;
				L.i("外链已生成："+linkUrl);
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
			    clip.setPrimaryClip(ClipData.newPlainText(null, linkUrl)); 
				DialogUtil.showShortToast(CreateLinkActivity.this, getString(R.string.create_link_success));
				finish();
			}
			@Override
			public void onFail(String code) {
				
			}
		});
	}
	@Override
	public int getContentViewID() {
		return R.layout.activity_createlink;
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	@Override
	protected String getPageReportName() {
		return "create_link";
	}

}
