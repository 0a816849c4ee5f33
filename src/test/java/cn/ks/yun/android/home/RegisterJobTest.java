/*
 * Walks a public-cloud sign-up from the register form to company setup. The form is submitted four
 * times: a refused name, a refused password, a taken name and finally valid values. Each refusal
 * shows in the tip text or a toast. The details screen asks for a captcha before it sends the
 * texted code, and the test reads both back from the passport server. Registering leads to the
 * company setup screen and a stored account.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

import cn.ks.yun.android.PublicCloudTestCase;

/**
 * Public cloud: a new account registers (the code's username and password rules, a taken name refused), confirms
 * its mobile with the texted code (sent once the captcha is solved), is signed in and goes on to set up its company.
 */
public class RegisterJobTest extends PublicCloudTestCase {

	@Test
	public void newAccountRegistersAndGoesOnToCompanySetup() {
		launch();
		click(next(LoginManageActivity.class), R.id.txt_register);
		RegisterActivity register = next(RegisterActivity.class);
		TextView tip = register.findViewById(R.id.tip_text);
		fillRegister(register, "1frank", "Frank123");
		// 1frank is refused by the name rule while frank_new later passes, so the tip shows
		// register_name_err.
		assertEquals(register.getString(R.string.register_name_err), tip.getText().toString());
		fillRegister(register, "frank_new", "frank123");
		// frank123 differs from the accepted Frank123 only in the case of its first letter, and it
		// is refused with pwd_tip.
		assertEquals(register.getString(R.string.pwd_tip), tip.getText().toString());
		fillRegister(register, "alice_cloud", "Frank123");
		assertEquals(register.getString(R.string.error_email_exist), waitForToast());
		assertNull(shadowOf(register).getNextStartedActivity());

		fillRegister(register, "frank_new", "Frank123");
		RegisterDetailActivity detail = next(RegisterDetailActivity.class);
		type(detail, R.id.et_user_telphone, "13900000006");
		// The first press only brings up the captcha box; the second press, with the captcha
		// filled in, sends the texted code.
		click(detail, R.id.btn_sendyzm);
		waitFor("the captcha", () -> detail.findViewById(R.id.id_captchas_box).isShown());
		type(detail, R.id.et_captchas_code, passport().lastCaptcha());
		click(detail, R.id.btn_sendyzm);
		waitFor("the texted code", () -> passport().textedCode("13900000006") != null);
		type(detail, R.id.et_verification_code, passport().textedCode("13900000006"));
		click(detail, R.id.btn_reg);

		next(CompanyConfigActivity.class);
		assertNotNull(passport().account("frank_new"));
	}

	/**
	 * Both password fields get the same value, so a mismatch never hides the rule under test.
	 */
	private void fillRegister(RegisterActivity register, String name, String password) {
		type(register, R.id.text_username, name);
		type(register, R.id.text_password, password);
		type(register, R.id.text_confirm_pwd, password);
		click(register, R.id.btn_register);
	}
}
