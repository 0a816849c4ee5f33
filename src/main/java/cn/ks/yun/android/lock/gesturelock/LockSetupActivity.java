/*
 * Records a new gesture in two steps: the user draws it once, with at least 4 cells, then draws it
 * again to confirm. step tracks which draw is expected, updateView resets the views for that step,
 * and onPatternDetected moves between steps. After a match the pattern string is saved in
 * LockConfig, and modes 0 and 1 also turn the lock on. The activity then returns RESULT_OK with
 * the string under "lockPassword". During the second draw the DotView shows the first pattern as a
 * preview.
 */
package cn.ks.yun.android.lock.gesturelock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class LockSetupActivity extends BasicActivity implements View.OnClickListener,
		LockPatternView.OnPatternListener {
	/**
	 * Read from the "mode" extra; -1 means none was given and the activity closes at once. Modes 0
	 * and 1 turn the lock on, while mode 2 only replaces the pattern.
	 */
	private int mode = -1;
	private LockPatternView lockPatternView;
	private TextView promptTextView;
	private DotView dotView;
	/** 再次设置提示 */
	private TextView setAgainTextView;
	/** 当前操作 第一次还是第二次输入 */
	private int step;
	/**
	 * The first drawn pattern; null while step is 1.
	 */
	private List<LockPatternView.Cell> choosePattern;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mode = getIntent().getIntExtra("mode", -1);

		if (mode == -1) {
			finish();
			return;
		}

		lockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
		lockPatternView.setOnPatternListener(this);
		promptTextView = (TextView) findViewById(R.id.lockPatternView_title);
		dotView = (DotView) findViewById(R.id.dotView);
		setAgainTextView = (TextView) findViewById(R.id.lockPatternView_setAgain);
		setAgainTextView.setOnClickListener(this);

		switch (mode) {
		case 0:
			setTitle(getString(R.string.lock_gesture));
			break;
		case 1:
			setTitle(getString(R.string.lock_gesture));
			break;
		case 2:
			setTitle(getString(R.string.set_lock_title_close));
			break;
		default:
			break;
		}
		step = 1;
		updateView();
	}

	private void updateView() {
		switch (step) {
		case 1:
			// Back to the first draw: the preview and the grid are emptied and the retry link is
			// hidden.
			dotView.clearPattern();
			promptTextView.setText(R.string.input_gesture);
			setAgainTextView.setVisibility(View.INVISIBLE);
			choosePattern = null;
			lockPatternView.clearPattern();
			break;
		case 2:
			promptTextView.setText(R.string.input_again);
			// The preview shows the first pattern while the user draws it again.
			dotView.setPattern(choosePattern);
			lockPatternView.clearPattern();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPatternStart() {

	}

	@Override
	public void onPatternCleared() {

	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		if (step == 1) {
			// Example: a 3-cell pattern is marked wrong and step stays 1; a 4-cell pattern moves
			// to step 2.
			if (pattern.size() < 4) {
				lockPatternView.setPatternWrong(true);
				showMsgToast(getString(R.string.lock_gesture_must_at_least_length_is_4));
			} else {
				step = 2;
				// A copy, so the saved first pattern does not depend on the list the view passes
				// in.
				choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
				updateView();
			}
		} else if (step == 2) {
			// List.equals compares element by element in order, so the same cells drawn in another
			// order do not match.
			if (choosePattern.equals(pattern)) {
				String password = LockPatternView.patternToString(choosePattern);
				LockConfig.getConfig(LockSetupActivity.this)
						.setLockPassword(password);
				switch (mode) {
				case 0:
				case 1:
					LockConfig.getConfig(LockSetupActivity.this).setLockOn(true);
					LockConfig.getConfig(LockSetupActivity.this).setNeedSetGesturePwdAfterLogin(false);
					showMsgToast(getString(R.string.set_lock_succ));
					break;
				case 2:
					showMsgToast(getString(R.string.set_lock_update));
					break;
				default:
					break;
				}
				Intent data = new Intent();
				data.putExtra("lockPassword", password);
				setResult(Activity.RESULT_OK, data);
				finish();
			} else {
				// On a mismatch step stays 2, so the user can try the confirmation again or tap
				// the now-visible link to start over.
				DialogUtil.showLongToast(this, R.string.lock_ps_not_the_same);
				dotView.setErrorMode(true);
				lockPatternView.setPatternWrong(true);
				setAgainTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lockPatternView_setAgain:
			step = 1;
			updateView();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving asks for confirmation, and only the positive button closes the activity.
		new CustomDialog.Builder(this).setTitle(R.string.prompt)
				.setMessage(getString(R.string.cancel_set_lock_ps))
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						LockSetupActivity.this.finish();
					}
				}).setNegativeButton(R.string.cancel, null).createDlg().show();
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_lock_setup;
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}
	
	@Override
	protected String getPageReportName() {
		return "locksetup";
	}
}
