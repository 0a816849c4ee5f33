/*
 * Covers CreateLinkActivity in two ways. One test opens it from bob's share list for a file in his
 * root, creates a link, and checks the copied link against the server with and without its
 * password. The other tests open the activity directly with an xid extra, type bad input, and
 * expect a toast while the screen stays open.
 */
package cn.ks.yun.android.filebrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import cloudserver.Preconditions;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/** Create an external link to a file; the link copied opens the file with its password. */
public class CreateLinkJobTest extends FileJobTestCase {

	@Test
	public void linkIsCreatedCopiedAndOpensWithPassword() throws Exception {
		// An empty file in bob's root.
		Preconditions.file(store(), "bob", store().find("bob", "/"), "plan.txt", new byte[0]);

		IndexActivity index = loginAs("bob", "bob123");
		click(index, R.id.btn_share);
		rowAction(index, "plan.txt", R.id.action_link);
		CreateLinkActivity create = next(CreateLinkActivity.class);
		// Password s3cret, 2 uses, 7 days.
		type(create, R.id.createlink_password, "s3cret");
		type(create, R.id.createlink_times, "2");
		type(create, R.id.createlink_date, "7");
		click(create, R.id.createlink_createbtn);

		assertEquals(create.getString(R.string.create_link_success), waitForToast());
		assertTrue(create.isFinishing());
		String link = clipboard().getPrimaryClip().getItemAt(0).getText().toString();
		// The link lies on the server's address under /l/s/.
		assertTrue(link, link.startsWith("http://" + address() + "/l/s/"));
		// With no password the server answers 403.
		assertEquals(403, get(link).getResponseCode());
		// The password travels as a query parameter.
		HttpURLConnection download = get(link + "?password=s3cret");
		assertEquals(200, download.getResponseCode());
		// The download names the file in its Content-Disposition header.
		assertTrue(download.getHeaderField("Content-Disposition").contains("plan.txt"));
	}

	@Test
	public void passwordOutOfRangeIsRefused() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateLinkActivity.class).putExtra("xid", 1L);
		CreateLinkActivity create = Robolectric.buildActivity(CreateLinkActivity.class, intent).setup().get();
		type(create, R.id.createlink_times, "1");
		// Both a 3-character and a 21-character password are refused with the same tip.
		for (String password : new String[] {"abc", "abcdefghij0123456789x"}) {
			type(create, R.id.createlink_password, password);
			click(create, R.id.createlink_createbtn);
			assertEquals(create.getString(R.string.password_pattern_tips), waitForToast());
		}
		assertFalse(create.isFinishing());
	}

	@Test
	public void daysPastTheNumbersRangeAreRefused() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateLinkActivity.class).putExtra("xid", 1L);
		CreateLinkActivity create = Robolectric.buildActivity(CreateLinkActivity.class, intent).setup().get();
		type(create, R.id.createlink_times, "1");
		// 99999999999 is past int's largest value, 2147483647, so the days tip is shown.
		type(create, R.id.createlink_date, "99999999999");
		click(create, R.id.createlink_createbtn);
		assertEquals(create.getString(R.string.link_days_tips), waitForToast());
		assertFalse(create.isFinishing());
	}

	private static ClipboardManager clipboard() {
		return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private HttpURLConnection get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so each status code is the link's own answer.
		c.setInstanceFollowRedirects(false);
		return c;
	}
}
