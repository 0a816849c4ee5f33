/*
 * erin_new, an account with no company, signs in and lands on the company setup page. A name of
 * only spaces is refused with a toast, then the seeded company's ident is refused with the
 * server's message; a free ident then creates the company with erin_new as its admin. The test
 * ends by checking the server's domain and user and the preferences the app stored.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cloudserver.Store;
import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.PublicCloudTestCase;

/** Public cloud: an account without a company sets one up (ident and name; an empty one or a taken ident refused) and enters as its admin. */
public class CompanyConfigJobTest extends PublicCloudTestCase {

	@Test
	public void accountSetsUpCompanyAndEntersAsAdmin() {
		signIn("erin_new", "Erin1234");
		CompanyConfigActivity config = next(CompanyConfigActivity.class);
		type(config, R.id.company_flag_edit, "erinco");
		// Spaces only count as an empty name.
		type(config, R.id.company_name_edit, "  ");
		click(config, R.id.config);
		assertEquals(config.getString(R.string.company_name_empty), waitForToast());
		// The seeded company's ident, so the server finds it taken.
		type(config, R.id.company_flag_edit, store().domainIdent);
		type(config, R.id.company_name_edit, "Erin Co");
		click(config, R.id.config);
		assertEquals("company ident " + store().domainIdent + " is taken", waitForToast());

		// Only the ident changes; the name field still holds "Erin Co".
		type(config, R.id.company_flag_edit, "erinco");
		click(config, R.id.config);
		next(IndexActivity.class);
		Store.Domain domain = store().domain("erinco");
		assertEquals("Erin Co", domain.name);
		Store.User admin = store().user("erin_new");
		assertTrue(admin.admin && admin.domainId == domain.id);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("Erin Co", SPUtils.get(app, "domain_name", ""));
		assertEquals("erin_new", SPUtils.get(app, "user_name", ""));
		// The login type stored after setup is 2.
		assertEquals(2, SPUtils.get(app, "login_type", 0));
	}
}
