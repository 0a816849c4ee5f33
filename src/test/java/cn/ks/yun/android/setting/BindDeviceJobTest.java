/*
 * Carol's first login is answered with a request to bind the device. The test types in the bind
 * key the server stored for her, then checks that the store holds one device. Submitting the same
 * login again then reaches the index.
 */
package cn.ks.yun.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cloudserver.Store;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginActivity;

/** The server asks for the device to be bound; the mailed code binds it and the login goes in. */
public class BindDeviceJobTest extends AppTestCase {

	@Test
	public void bindDeviceWithMailedCodeThenLogIn() {
		LoginActivity login = startToLogin();
		submitLogin(login, "carol", "carol123");
		// Dismisses the notice that precedes the bind screen.
		clickDialogButton(login.getString(R.string.i_know));

		BindDeviceActivity bind = next(BindDeviceActivity.class);
		Store.User carol = store().user("carol");
		// The code is read from the store, just as the user would read it from the mail.
		type(bind, R.id.bind_code, carol.bindKey);
		click(bind, R.id.confirm_bind);
		clickDialogButton(bind.getString(R.string.i_know));
		assertTrue(bind.isFinishing());
		synchronized (store()) {
			assertEquals(1, carol.devices.size());
		}

		// The login screen is still open under the bind screen with carol's credentials typed in,
		// so one tap submits again.
		click(login, R.id.login_btn_submit);
		next(IndexActivity.class);
	}
}
