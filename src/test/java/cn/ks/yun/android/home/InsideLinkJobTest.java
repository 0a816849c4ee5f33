package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.ks.yun.android.FileJobTestCase;

/** Copy the inside link of a shared folder; the link opens the folder from the clipboard and from a browser; an unknown link is told. */
public class InsideLinkJobTest extends FileJobTestCase {

	@Test
	public void insideLinkIsCopiedAndOpensTheFolder() {
		IndexActivity index = loginAs("bob", "bob123");
		rowAction(index, "Team", R.id.action_link);
		assertEquals(index.getString(R.string.inside_link_copied), waitForToast());
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		String link = clip.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(link, link.startsWith("http://" + address() + "/insidelink/"));
		long team = team().xid;

		// The app comes back to the front with the link on the clipboard: it asks, then opens the folder.
		launch();
		IndexActivity resumed = next(IndexActivity.class);
		clickDialogButton("打开");
		waitFor("the folder opened", () -> resumed.parentId == team);
		assertEquals("Team", resumed.getBaseTitle());
		assertEquals("", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// A browser hands the link to the app, which opens the folder at once.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(BrowserActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		Robolectric.buildActivity(BrowserActivity.class, view).setup();
		IndexActivity opened = next(IndexActivity.class);
		waitFor("the folder opened", () -> opened.parentId == team);
		assertEquals("Team", opened.getBaseTitle());

		// A link the server doesn't know is told as such.
		Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link + "0"))).setup();
		next(IndexActivity.class);
		assertEquals(index.getString(R.string.link_not_found_error), waitForToast());
	}
}
