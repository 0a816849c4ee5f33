package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.ks.yun.android.PublicCloudTestCase;

/**
 * Public cloud: an admin's account without real-name verification is blocked until it is verified; a company
 * without a term refuses its users' login, and its admin is blocked until the term is renewed.
 */
public class AdminChecksJobTest extends PublicCloudTestCase {

	/** The refusal is checked from the replacement's own state: the seeded company has no term until a test gives one. */
	@Override
	protected void giveTerm() {
	}

	@Test
	public void unverifiedAccountIsBlockedUntilVerified() {
		super.giveTerm();
		passport().account("alice_cloud").realName = false;
		signIn("alice_cloud", "Alice123");
		next(IndexActivity.class);
		assertRefreshedUntil("刷新认证状态", () -> passport().account("alice_cloud").realName = true);
	}

	@Test
	public void domainLoginIsRefusedWithoutTerm() {
		launch();
		click(next(LoginManageActivity.class), R.id.txt_login);
		submitLogin(next(LoginActivity.class), "bob", "bob123");
		assertEquals("企业账户到期，请联系管理员", waitForToast());
	}

	@Test
	public void adminIsBlockedUntilTermRenewed() {
		signIn("alice_cloud", "Alice123");
		next(IndexActivity.class);
		assertRefreshedUntil("刷新状态", super::giveTerm);
	}

	/** The dialog's button asks again and the dialog comes back, until the change on the replacement lets the admin through. */
	private void assertRefreshedUntil(String button, Runnable change) {
		clickDialogButton(button);
		settle();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());

		change.run();
		clickDialogButton(button);
		settle();
		assertFalse(again.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
