package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.PublicCloudTestCase;

/**
 * Public cloud: a cloud account signs in at the passport and enters as its company's admin; a wrong password
 * shows the passport's message, repeated failures bring a captcha that is then required, and an account with MFA is
 * asked for its code.
 */
public class LoginAdminJobTest extends PublicCloudTestCase {

	@Test
	public void passwordSignsInAsCompanyAdmin() {
		LoginAdminActivity admin = signIn("alice_cloud", "wrong1");
		waitForError(admin, "username or password wrong");

		type(admin, R.id.password, "Alice123");
		click(admin, R.id.btn_login);
		next(IndexActivity.class);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(2, SPUtils.get(app, "login_type", 0));
		assertEquals("alice", SPUtils.get(app, "account", ""));
		assertEquals(store().domainName, SPUtils.get(app, "domain_name", ""));
		// A verified account of a company in its term passes the admin checks.
		settle();
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void repeatedFailuresBringCaptchaThatIsRequired() {
		LoginAdminActivity admin = signIn("alice_cloud", "wrong1");
		waitForError(admin, "username or password wrong");
		for (int i = 0; i < 2; i++) {
			click(admin, R.id.btn_login);
			settle();
		}
		click(admin, R.id.btn_login);
		waitFor("the captcha", () -> admin.findViewById(R.id.yzm_edittext_box).isShown());
		type(admin, R.id.password, "Alice123");
		click(admin, R.id.btn_login);
		assertEquals(admin.getString(R.string.captcha_empty), waitForToast());

		String first = passport().lastCaptcha();
		type(admin, R.id.et_yzm, first + "0");
		click(admin, R.id.btn_login);
		settle();
		waitForError(admin, "验证码 wrong");
		assertNotEquals(first, passport().lastCaptcha());

		type(admin, R.id.et_yzm, passport().lastCaptcha());
		click(admin, R.id.btn_login);
		next(IndexActivity.class);
	}

	@Test
	public void accountWithMfaIsAskedForItsCode() {
		LoginAdminActivity admin = signIn("dave_mfa", "Dave1234");
		waitFor("the MFA field", () -> admin.findViewById(R.id.mfa_edittext_box).isShown());
		assertFalse(admin.findViewById(R.id.password).isShown());

		String code = passport().mfaCode("dave_mfa");
		type(admin, R.id.mfa, code.equals("000000") ? "111111" : "000000");
		click(admin, R.id.btn_login);
		waitForError(admin, "MFA码 wrong");

		type(admin, R.id.mfa, passport().mfaCode("dave_mfa"));
		click(admin, R.id.btn_login);
		// The account has no company yet: it is set up next.
		next(CompanyConfigActivity.class);
	}

	private void waitForError(LoginAdminActivity admin, String text) {
		TextView error = admin.findViewById(R.id.username_pre_error_tip);
		waitFor("the message " + text, () -> text.contentEquals(error.getText()));
		assertTrue(error.isShown());
	}
}
