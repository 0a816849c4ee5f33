/*
 * Gives bob only read rights (ROLE_READ) on a Team folder holding two texts and a PNG, then opens
 * each. Texts open in FilePreviewActivity as the server's /doc/view page, even with an upper-case
 * extension. The image opens in the gallery with its bottom action bar hidden.
 */
package cn.ks.yun.android.filebrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.gallery.ImageViewActivity;
import cn.ks.yun.android.home.IndexActivity;

/** Read-only files (role 1) are previewed: documents as the server's page, images in the gallery without its actions. */
public class PreviewJobTest extends FileJobTestCase {

	@Test
	public void readOnlyFilesOpenAsPreviews() throws Exception {
		Store.Node shown = Preconditions.folder(store(), "alice", team(), "Shown");
		synchronized (store()) {
			// Read rights for bob on this folder alone.
			shown.perms.put(store().user("bob").xid, Store.ROLE_READ);
		}
		Preconditions.file(store(), "alice", shown, "plan.txt", "the plan".getBytes());
		Preconditions.file(store(), "alice", shown, "MINUTES.TXT", "the minutes".getBytes());
		Preconditions.file(store(), "alice", shown, "chart.png", png(0x00ff00));

		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		tap(index, "Shown");
		// Waits until the folder's rows are listed before tapping.
		row(index, "chart.png");

		tap(index, "plan.txt");
		FilePreviewActivity preview = next(FilePreviewActivity.class);
		assertEquals("plan.txt", preview.getBaseTitle());
		// The WebView's last loaded URL must be the server's document page.
		String url = shadowOf((WebView) preview.findViewById(R.id.view_document)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://" + address() + "/doc/view?"));
		try (InputStream page = new URL(url).openStream()) {
			// The page itself carries the file's text.
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("the plan"));
		}
		// The type is told by the extension in any case.
		tap(index, "MINUTES.TXT");
		assertEquals("MINUTES.TXT", next(FilePreviewActivity.class).getBaseTitle());

		tap(index, "chart.png");
		ImageViewActivity gallery = next(ImageViewActivity.class);
		assertEquals("chart.png", gallery.getBaseTitle());
		// Read-only images show no action bar.
		assertFalse(gallery.findViewById(R.id.ll_action_bar_bottom).isShown());
	}
}
