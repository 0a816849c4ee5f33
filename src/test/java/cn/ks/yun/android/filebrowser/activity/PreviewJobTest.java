package cn.ks.yun.android.filebrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.ks.yun.android.OpenJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.ServerFiles;
import cn.ks.yun.android.gallery.ImageViewActivity;
import cn.ks.yun.android.home.IndexActivity;

/** Job 12: read-only files (role 1) are previewed: documents as the server's page, images in the gallery without its actions. */
public class PreviewJobTest extends OpenJobTestCase {

	@Test
	public void readOnlyFilesOpenAsPreviews() throws Exception {
		ServerFiles alice = new ServerFiles(this, "alice", "alice123");
		long shown = alice.folder(teamXid(), "Shown");
		long bob;
		synchronized (store()) {
			bob = store().user("bob").xid;
		}
		alice.post("/api/v1/xfile/dir/share/role/grant", new JSONObject().fluentPut("xid", shown)
				.fluentPut("perm", new JSONArray().fluentAdd(new JSONObject().fluentPut("user_xid", bob).fluentPut("role", 1))));
		alice.file(shown, "plan.txt", "the plan".getBytes(), false);
		alice.file(shown, "chart.png", png(0x00ff00), false);

		IndexActivity index = loginAs("bob", "bob123");
		tap(openTeam(index, "Shown"), "Shown");
		ListView list = folderList(index, shown);
		waitFor("the folder's files", () -> names(list).size() == 2);

		tap(list, "plan.txt");
		FilePreviewActivity preview = next(FilePreviewActivity.class);
		assertEquals("plan.txt", preview.getBaseTitle());
		String url = shadowOf((WebView) preview.findViewById(R.id.view_document)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://" + address() + "/doc/view?"));
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("the plan"));
		}

		tap(list, "chart.png");
		ImageViewActivity gallery = next(ImageViewActivity.class);
		assertEquals("chart.png", gallery.getBaseTitle());
		assertFalse(gallery.findViewById(R.id.ll_action_bar_bottom).isShown());
	}
}
