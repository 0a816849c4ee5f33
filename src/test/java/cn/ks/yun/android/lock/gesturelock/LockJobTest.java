package cn.ks.yun.android.lock.gesturelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.setting.SettingActivity;

/** Job: set a gesture lock, unlock the next start with it, reset it, and turn it off with the account password. */
public class LockJobTest extends AppTestCase {

	@Test
	public void setUnlockResetAndTurnOff() {
		SettingActivity setting = settings();
		setUp(setting, 0, 1, 2, 5, 8);
		assertEquals(setting.getString(R.string.set_lock_succ), waitForToast());

		LockActivity lock = restart();
		draw(lock, 0, 1, 2, 5, 8);
		assertTrue(lock.isFinishing());
		setting = openSettings(next(IndexActivity.class));

		click(setting, R.id.layout_reset_pwd);
		LockSetupActivity reset = next(LockSetupActivity.class);
		draw(reset, 6, 4, 2, 5);
		draw(reset, 6, 4, 2, 5);
		assertEquals(setting.getString(R.string.set_lock_update), waitForToast());
		assertEquals("6425", LockConfig.getConfig(setting).getLockPassword());

		click(setting, R.id.btnSwitch);
		Dialog dialog = ShadowDialog.getLatestDialog();
		typeInDialog(R.id.pwd, "bob123");
		clickDialogButton(setting.getString(R.string.ok));
		assertFalse(dialog.isShowing());
		assertFalse(LockConfig.getConfig(setting).isLockOn());
		assertFalse(setting.findViewById(R.id.layout_reset_pwd).isShown());
	}

	/** A wrong pattern is refused and counted; the fifth in a row, across starts, logs out. */
	@Test
	public void wrongPatternIsRefused() {
		setUp(settings(), 0, 4, 8, 7);
		LockActivity lock = restart();
		draw(lock, 0, 4, 8, 5);
		assertEquals(lock.getString(R.string.lock_gesture_wrong_and_enter_agin), waitForToast());
		assertFalse(lock.isFinishing());
		assertEquals(1, LockConfig.getConfig(lock).getWrongTimes());

		// The count outlasts the start: four more wrong patterns log out to the password login.
		lock = restart();
		for (int i = 0; i < 4; i++) {
			draw(lock, 0, 4, 8, 5);
		}
		assertEquals(lock.getString(R.string.lock_gesture_wrong_too_many_times), waitForToast());
		assertTrue(lock.isFinishing());
		next(LoginActivity.class);
	}

	private SettingActivity settings() {
		return openSettings(loginAs("bob", "bob123"));
	}

	/** Turns the lock on from the settings: the pattern drawn twice. */
	private void setUp(SettingActivity setting, int... cells) {
		click(setting, R.id.btnSwitch);
		LockSetupActivity setup = next(LockSetupActivity.class);
		draw(setup, cells);
		draw(setup, cells);
		assertTrue(setup.isFinishing());
		assertTrue(LockConfig.getConfig(setting).isLockOn());
	}

	/** The next start of the app, after all its screens have stopped and the lock is read again from the preferences: the launcher asks for the pattern. */
	private LockActivity restart() {
		settle();
		BasicActivity.sessionDepth = 0;
		ReflectionHelpers.setStaticField(LockConfig.class, "config", null);
		launch();
		return next(LockActivity.class);
	}

	/** Draws the pattern with the finger: down on the first dot, moves over the others' centres, up. Dots are numbered row * 3 + column. */
	private static void draw(Activity activity, int... cells) {
		LockPatternView view = activity.findViewById(R.id.lockPatternView);
		float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		float height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
		float cell = Math.min(width, height) / 3;
		float left = view.getPaddingLeft() + (width - 3 * cell) / 2, top = view.getPaddingTop() + (height - 3 * cell) / 2;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= cells.length; i++) {
			int c = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, left + (c % 3 + 0.5f) * cell, top + (c / 3 + 0.5f) * cell, 0);
			assertTrue(view.dispatchTouchEvent(event));
			event.recycle();
		}
	}
}
