/*
 * Changes bob's password through the settings form. Success sends him to the login with a toast,
 * and the store then holds the new password. The second test covers two refusals: a new password
 * too short for the app's own check, and an old password the server no longer accepts.
 */
package cn.ks.yun.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import cloudserver.Store;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginActivity;

/** Job: change the password from the settings; the user logs in again with the new one. */
public class ModifyPwdJobTest extends AppTestCase {

	@Test
	public void changePasswordThenLogInWithIt() {
		ModifyPwdActivity modify = open();
		fill(modify, "bob123", "bob456");
		click(modify, R.id.ok);

		LoginActivity login = next(LoginActivity.class);
		// The success toast is compared as a literal string, not through a string resource.
		assertEquals("修改成功，请重新登陆！", waitForToast());
		synchronized (store()) {
			assertEquals("bob456", store().user("bob").password);
		}
		submitLogin(login, "bob", "bob456");
		next(IndexActivity.class);
	}

	@Test
	public void shortNewPasswordAndOldOneTheServerRefusesAreRefused() {
		ModifyPwdActivity modify = open();
		fill(modify, "bob123", "b456");
		click(modify, R.id.ok);
		// The four-character new password gets the length tip from the app itself.
		assertEquals(modify.getString(R.string.reg_pwd_length_tip), waitForToast());

		// Meanwhile the password was changed elsewhere: the one this device knows is checked by the server.
		settle();
		Store.User bob = store().user("bob");
		synchronized (store()) {
			// The password is changed directly in the store, under its lock, to simulate a change
			// made on another device.
			bob.password = "elsewhere1";
		}
		fill(modify, "bob123", "bob456");
		click(modify, R.id.ok);
		// The server rejects the old password, so the form stays open and the stored password is
		// left as it was.
		assertEquals(modify.getString(R.string.pwd_error), waitForToast());
		assertFalse(modify.isFinishing());
		synchronized (store()) {
			assertEquals("elsewhere1", bob.password);
		}
	}

	/**
	 * Logs in as bob and opens the password form from the settings.
	 */
	private ModifyPwdActivity open() {
		IndexActivity index = loginAs("bob", "bob123");
		click(openSettings(index), R.id.v_changepw);
		return next(ModifyPwdActivity.class);
	}

	/**
	 * The confirm field always gets the new password, so these tests never hit a mismatch.
	 */
	private static void fill(ModifyPwdActivity modify, String oldPwd, String newPwd) {
		type(modify, R.id.old_pwd, oldPwd);
		type(modify, R.id.new_pwd, newPwd);
		type(modify, R.id.confirm_pwd, newPwd);
	}
}
