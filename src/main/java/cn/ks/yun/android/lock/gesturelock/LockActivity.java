/*
 * Checks a drawn gesture against the pattern stored in LockConfig. The view reports a finished
 * pattern to onPatternDetected, which turns it into a string and compares it with the stored one.
 * A match clears the stored wrong count, then either opens IndexActivity or returns RESULT_OK,
 * depending on whether the launching intent carried an action. Misses are counted in LockConfig so
 * the count survives restarts, and the fifth miss logs out. The drawn track is hidden when the
 * config turns track display off.
 */
package cn.ks.yun.android.lock.gesturelock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.DialogUtil;

import java.util.List;

public class LockActivity extends BasicActivity implements View.OnClickListener,
		LockPatternView.OnPatternListener {
	private TextView promptTextView;
	private LockPatternView lockPatternView;
	private LockConfig config;
	/**
	 * Loaded from LockConfig in onCreate and written back after every attempt.
	 */
	private int wrongTimes = 0;
	/**
	 * Wrong patterns allowed in a row. The count is kept in LockConfig, so a restart does not
	 * reset it; reaching it logs out to the password login.
	 */
	private static final int MAX_WRONG_TIMES = 5;
	private String action;
	private TextView tv_other_login_way;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = LockConfig.getConfig(LockActivity.this);
		promptTextView = (TextView) findViewById(R.id.lockPatternView_title);
		lockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
		lockPatternView.setOnPatternListener(this);
		lockPatternView.setDrawArrow(false);
		lockPatternView.setInStealthMode(!config.isShowTrack());
		tv_other_login_way = (TextView) findViewById(R.id.tv_other_login_way);
		tv_other_login_way.setOnClickListener(this);
		wrongTimes = config.getWrongTimes();
		baseTitle.setVisibility(View.INVISIBLE);
		action = getIntent().getAction();
		setTitle(R.string.action_verifygesture);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		action = intent.getAction();
		config = LockConfig.getConfig(LockActivity.this);
	}

	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

	}

	public void onPatternStart() {

	}

	public void onPatternCleared() {

	}

	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		String drawnPattern = LockPatternView.patternToString(pattern);
		// A null stored password never equals the drawn string, so in that case every attempt
		// counts as wrong.
		if (drawnPattern.equals(config.getLockPassword())) {
			wrongTimes = 0;
			config.setWrongTimes(wrongTimes);
			// With no action this is a plain unlock and the home screen opens; with an action the
			// caller gets RESULT_OK instead.
			if(TextUtils.isEmpty(action)){
				startActivity(new Intent(this, IndexActivity.class));
			}else{
				setResult(Activity.RESULT_OK);
			}
			finish();
		} else {
			wrongTimes++;
			// Example: with a stored count of 4, one more miss makes 5. The stored count goes back
			// to 0 before logout, so the next check starts from zero.
			if (wrongTimes >= MAX_WRONG_TIMES) {
				config.setWrongTimes(0);
				DialogUtil.showLongToast(this, getString(R.string.lock_gesture_wrong_too_many_times));
				logout(false);
				return;
			}
			// The count is saved before the feedback, so it persists even if the activity is
			// closed right after a miss.
			config.setWrongTimes(wrongTimes);
			lockPatternView.setPatternWrong(true);
			DialogUtil.showLongToast(this, getString(R.string.lock_gesture_wrong_and_enter_agin));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_other_login_way:
			logout(false);
			break;
		default:
			break;
		}
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_lock;
	}

	@Override
	public int getNeedServiceType() {
		return 8;
	}
	
	@Override
	protected String getPageReportName() {
		return "lock";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		appExit();
	}
}
