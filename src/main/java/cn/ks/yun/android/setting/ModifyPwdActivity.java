/*
 * Changes the login password. resetPwd checks the three fields in a fixed order and stops at the
 * first problem with a toast, focusing the field to correct. Only when every check passes does
 * doReset post all three values. On success, the MD5 of the new password replaces the stored "key"
 * value and the user is logged out to sign in again. Only the OK button is attached to the click
 * listener here.
 */
package cn.ks.yun.android.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ixdetor.android.Constants;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ModifyPwdActivity extends BasicActivity {
	
	private EditText vOldPwd;
	private EditText vNewPwd;
	private EditText vConfirmPwd;
	private Button vBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_modify_pwd);
		
		vOldPwd = $(R.id.old_pwd);
		vNewPwd = $(R.id.new_pwd);
		vConfirmPwd = $(R.id.confirm_pwd);
		vBtn = $(R.id.ok);
		vBtn.setOnClickListener(mOnClickListener);
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view other than the back id, including the OK button, runs the password check.
			if(v.getId()==R.id.back){
				finish();
			}else{
				resetPwd();
			}
		}
		
	};
	
	private void resetPwd(){
		String oldPwd = vOldPwd.getText().toString();
		String newPwd = vNewPwd.getText().toString();
		String confirmPwd = vConfirmPwd.getText().toString();
		
		if(TextUtils.isEmpty(oldPwd)){
			DialogUtil.showShortToast(ModifyPwdActivity.this, R.string.input_old_pwd);
			vOldPwd.requestFocus();
		}else{
			// The stored value is the MD5 written after an earlier successful change; when none is
			// stored, no local comparison of the old password is made.
			String storedPwdMd5 = (String) SPUtils.get(ModifyPwdActivity.this, "key", "");
			if(!TextUtils.isEmpty(storedPwdMd5) && !TextUtils.equals(StringUtil.md5(oldPwd),storedPwdMd5)){
				showMsgToast(getString(R.string.input_old_error));
				vOldPwd.requestFocus();
			}else if(TextUtils.isEmpty(newPwd)){
				showMsgToast(getString(R.string.input_new_pwd));
				vNewPwd.requestFocus();
			}else if(TextUtils.isEmpty(confirmPwd)){
				showMsgToast(getString(R.string.input_confirm_pwd));
				vConfirmPwd.requestFocus();
			}else if(!TextUtils.equals(confirmPwd,newPwd)){
				showMsgToast(getString(R.string.input_pwd_differ));
				vNewPwd.requestFocus();
			}else if(TextUtils.equals(oldPwd,newPwd)){
				showMsgToast(getString(R.string.new_old_same));
				vNewPwd.requestFocus();
			}else if(newPwd.length()<Constants.PWD_LENGTH_MIN||newPwd.length()>Constants.PWD_LENGTH_MAX){
				showMsgToast(getString(R.string.reg_pwd_length_tip));
				vNewPwd.requestFocus();
			}else{
				doReset(oldPwd, newPwd, confirmPwd);
			}
		}
	}
	
	/**
	 * newPwd is final so the success callback can store its hash.
	 */
	protected void doReset(String oldPwd, final String newPwd, String confirmPwd) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oldPwd", oldPwd);
		params.put("newPwd", newPwd);
		params.put("confirmPwd", confirmPwd);
		HttpClient.getInstance().post(this, URLConstant.URI_SET_PWD, params,
				new RequestHandler(this) {

					@Override
					public void onSuccess(JSONObject json) {
						// Keeps the local old-password check in resetPwd in step with the password
						// just set, ready for the next change.
						SPUtils.put(getApplicationContext(), "key", StringUtil.md5(newPwd));
						DialogUtil.showShortToast(ModifyPwdActivity.this, "修改成功，请重新登陆！");
						logout(true);
					}

					@Override
					public void onFail(String msg) {
					}
				});
	}
	

	@Override
	public int getContentViewID() {
		return R.layout.activity_modify_pwd;
	}

	@Override
	protected String getPageReportName() {
		return "modify_pwd";
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}
}
