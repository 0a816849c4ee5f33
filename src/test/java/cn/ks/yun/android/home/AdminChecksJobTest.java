package cn.ks.yun.android.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.ks.yun.android.PublicCloudTestCase;

/** Public cloud, job 7: an admin's account without real-name verification is blocked until it is verified; an expired company's admin is told so. */
public class AdminChecksJobTest extends PublicCloudTestCase {

	@Test
	public void unverifiedAccountIsBlockedUntilVerified() {
		passport().account("alice_cloud").realName = false;
		signIn("alice_cloud", "Alice123");
		next(IndexActivity.class);
		clickDialogButton("刷新认证状态");
		settle();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());

		passport().account("alice_cloud").realName = true;
		clickDialogButton("刷新认证状态");
		settle();
		assertFalse(again.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void expiredCompanyShowsExpiryDialog() {
		store().domain(store().domainIdent).expire = 0;
		signIn("alice_cloud", "Alice123");
		next(IndexActivity.class);
		clickDialogButton("刷新状态");
	}
}
