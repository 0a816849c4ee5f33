/*
 * Covers the login screen and what the index shows after it. A successful login lists the shared
 * roots and has stored can_create as true. Switching to the second pager page then shows the empty
 * private space with no toast. A wrong password and an empty password each keep the login screen
 * open and show a toast.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.FileJobTestCase;

/** Log in with company, user and password; the index lists the shared roots and the private space. */
public class LoginJobTest extends FileJobTestCase {

	@Test
	public void loginListsSharedRootsAndPrivateSpace() {
		IndexActivity index = loginAs("bob", "bob123");
		row(index, "Team");
		ViewPager pager = index.findViewById(R.id.viewpager);
		assertEquals(true, SPUtils.get(index, "can_create", false));

		click(index, R.id.btn_share);
		assertEquals(1, pager.getCurrentItem());
		waitFor("the private space", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(pager.getChildAt(1).findViewById(android.R.id.empty).isShown());
		// There is no toast at all: an empty private space is shown through the list's empty view
		// rather than reported as an error.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void wrongPasswordIsReportedAndUserStays() {
		LoginActivity login = startToLogin();
		submitLogin(login, "bob", "wrong");

		// The toast text is the server's login error message as the app shows it, compared
		// literally.
		assertEquals("帐号不存在或企业标识/用户名/密码不匹配", waitForToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordIsRefused() {
		LoginActivity login = startToLogin();
		submitLogin(login, "bob", "");

		assertEquals(login.getString(R.string.plz_enter_password), waitForToast());
		assertFalse(login.isFinishing());
	}
}
