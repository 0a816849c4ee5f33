package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.bean.XFile;

/** Job 2: log in with company, user and password; the index lists the shared roots and the private space. */
public class LoginJobTest extends AppTestCase {

	@Test
	public void loginListsSharedRootsAndPrivateSpace() {
		IndexActivity index = loginAs("bob", "bob123");
		ViewPager pager = index.findViewById(R.id.viewpager);
		ListView shared = pager.getChildAt(0).findViewById(R.id.myList);
		waitFor("the shared roots", () -> names(shared).contains("Team"));
		assertEquals(true, SPUtils.get(index, "can_create", false));

		click(index, R.id.btn_share);
		assertEquals(1, pager.getCurrentItem());
		waitFor("the private space", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(pager.getChildAt(1).findViewById(android.R.id.empty).isShown());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void wrongPasswordIsReportedAndUserStays() {
		LoginActivity login = startToLogin();
		type(login, R.id.login_et_company, "corp");
		type(login, R.id.login_et_username, "bob");
		type(login, R.id.login_et_password, "wrong");
		click(login, R.id.login_btn_submit);

		assertEquals("帐号不存在或企业标识/用户名/密码不匹配", waitForToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordIsRefused() {
		LoginActivity login = startToLogin();
		type(login, R.id.login_et_company, "corp");
		type(login, R.id.login_et_username, "bob");
		click(login, R.id.login_btn_submit);

		assertEquals(login.getString(R.string.plz_enter_password), waitForToast());
		assertFalse(login.isFinishing());
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof XFile) {
				names.add(((XFile) adapter.getItem(i)).getName());
			}
		}
		return names;
	}
}
