/*
 * Lets the user enter a bind code to bind a device or account, then posts it to the server and
 * shows the outcome. initView picks the mode from the "from_login" extra. In that mode it keeps a
 * temporary token to send with the code, and it starts a 60-second countdown that gates the
 * resend-email link. Each countdown timer is registered with the activity's auto-release list and
 * removed from it when it finishes. bindDevice sends both success and failure bodies through one
 * handleResult, which maps the server code to a dialog or an error message.
 */
package cn.ks.yun.android.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.biz.releasable.AutoReleasable;
import cn.ks.yun.android.biz.releasable.CountDownTimerReleasable;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.RichText;
import cn.ks.yun.widget.dialog.SingleButtonDialog;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BindDeviceActivity extends BasicActivity {

	protected Button mConfirmButton;
	protected EditText mBindCodeEdit;

	protected TextView mErrorText;
	protected TextView mTitleText;
	protected TextView mTipText;
	protected TextView mRegainText;

	/**
	 * Token handed over by the login flow; it stays null outside that flow, and then bindDevice
	 * sends no token.
	 */
	private String mTempToken;
	/**
	 * Handle returned by addAutoReleasable for the latest countdown, so onFinish can unregister
	 * it; each startCountDown overwrites it.
	 */
	private AutoReleasable mReleasable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_bind_device;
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
		mConfirmButton = (Button) findViewById(R.id.confirm_bind);
		mBindCodeEdit = (EditText) findViewById(R.id.bind_code);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty code only shows the tip in red and sends no request.
				String code = mBindCodeEdit.getText().toString();
				if (TextUtils.isEmpty(code)) {
					mErrorText.setText(getString(R.string.bind_code_tip));
					mErrorText.setTextColor(getResources().getColor(
							R.color.red));
				} else {
					bindDevice(code);
				}
			}
		});

		mTitleText = (TextView) findViewById(R.id.title);
		mErrorText = (TextView) findViewById(R.id.error_tip);
		mTipText = (TextView) findViewById(R.id.bind_tip2);
		mRegainText = (TextView) findViewById(R.id.send_email_again);
		mRegainText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTitleText.setText(R.string.bind_device_title_sent);
				sendEmail();
			}
		});

		// A missing extra defaults to true, so an intent without it takes the login path.
		if (getIntent().getBooleanExtra("from_login", true)) {
			mTempToken = getIntent().getStringExtra("temp_token");
			mTitleText.setText(R.string.bind_device_title);
			mTipText.setText(R.string.bind_device_new_tip);
			mRegainText.setEnabled(false);
			// The label starts at 59s to match the first tick, which truncates a value just under
			// 60 000 ms, such as 59 990, to 59.
			mRegainText.setText("59s");
			startCountDown();
			setTitle(R.string.title_bind_account);
		} else {
			mRegainText.setVisibility(View.GONE);
			setTitle(R.string.title_bind_device);
		}
	}

	private void startCountDown() {
		// Runs for 60 000 ms in total, with a tick every 1 000 ms.
		CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 42 700 ms left shows as 42s.
				mRegainText.setText(millisUntilFinished / 1000 + "s");
			}

			@Override
			public void onFinish() {
				mRegainText.setText(R.string.send_bind_email_again);
				mRegainText.setEnabled(true);
				
				// Unregisters the finished timer so the release list no longer holds it.
				removeAutoReleasable(mReleasable);
			}
		}.start();

		// The returned handle is what onFinish later passes to removeAutoReleasable.
		mReleasable = addAutoReleasable(new CountDownTimerReleasable(timer));
	}

	private void sendEmail() {
		showLoading();
		// Sends an empty parameter map, so the request is identified by the URI alone.
		HttpClient.getInstance().post(getApplicationContext(),
				URLConstant.URI_BIND_EMAIL_SEND, new HashMap<String, Object>(),
				new RequestHandler() {

					@Override
					public void onSuccess(JSONObject json) {
						hideLoading();

						int code = json.getIntValue("code");
						// Only code 0 disables the link and restarts the countdown; any other code
						// leaves the link enabled for another try.
						if (code == 0) {
							mRegainText.setEnabled(false);
							mRegainText.setText("59s");

							startCountDown();

							showMsgToast(getString(R.string.send_bind_email_success));
						} else {
							showMsgToast(getString(R.string.send_bind_email_failure));
						}
					}

					@Override
					public void onFail(String msg) {
						hideLoading();
						
						showMsgToast(getString(R.string.send_bind_email_failure));
					}
				});
	}

	private void bindDevice(String code) {
		showLoading(R.string.binding, false);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bindKey", code);
		// The token is attached only when the login path stored one.
		if (!TextUtils.isEmpty(mTempToken)) {
			params.put("token", mTempToken);
		}
		HttpClient.getInstance().post(this, URLConstant.URI_BIND_DEVICE,
				params, new RequestHandler(this, false) {

					@Override
					public void onSuccess(JSONObject json) {
						hideLoading();
						handleResult(json);
					}

					@Override
					public void onFail(String msg) {
						hideLoading();
						// The failure message may itself be a JSON body carrying a server code; if
						// it does not parse, the generic failure tip is shown instead.
						try {
							JSONObject json = JSON.parseObject(msg);
							handleResult(json);
						} catch (Exception e) {
							e.printStackTrace();
							mErrorText.setText(R.string.bind_device_failure_tip);
							mErrorText.setTextColor(getResources().getColor(
									R.color.red));
						}
					}

					private void handleResult(JSONObject json) {
						switch (json.getIntValue("code")) {
						// On success, confirming the dialog returns RESULT_OK to the caller and
						// closes this screen.
						case 0:
							new SingleButtonDialog.Builder(
									BindDeviceActivity.this)
									.setTitle(
											getString(R.string.add_device_header))
									.setMessage(
											getString(R.string.device_add_success))
									.setConfirmButton(
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													setResult(RESULT_OK);
													finish();
												}
											}).show();
							break;
						// Codes 2021 and 2023 get specific messages, and every non-zero code makes
						// the resend link visible, even in the non-login mode where initView hid
						// it.
						case 2021:
							mErrorText.setText(R.string.device_in_use);
							mErrorText.setTextColor(getResources().getColor(
									R.color.red));
							mRegainText.setVisibility(View.VISIBLE);
							break;
						case 2023:
							mErrorText.setText(new RichText().appendWithColor(
									getString(R.string.device_used), getResources()
											.getColor(R.color.red))
									.toCharSequence());
							mErrorText.setTextColor(getResources().getColor(
									R.color.red));
							mRegainText.setVisibility(View.VISIBLE);
							break;
						default:
							mErrorText.setText(R.string.bind_device_failure_tip);
							mErrorText.setTextColor(getResources().getColor(
									R.color.red));
							mRegainText.setVisibility(View.VISIBLE);
							break;
						}
					}
				});
	}
}
