/*
 * Places files where downloads land, at PathUtil's local path for bob, before logging in. It then
 * opens the downloads browser from the "my" tab. One test checks that the list holds exactly that
 * file and that a tap starts an ACTION_VIEW intent for its file URI. The other selects all, taps
 * one file out of the selection and deletes, so only that file may remain on disk.
 */
package cn.ks.yun.android.downloadfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.PathUtil;

/** Job: the local downloads browser, from the "my" tab, lists what was downloaded and opens it. */
public class DownloadFilesJobTest extends FileJobTestCase {

	@Test
	public void listsTheDownloadedFilesAndOpensOne() throws Exception {
		// Where a download of Team's doc.txt puts it (DownloadJobTest).
		File local = PathUtil.getInstance().getLocalFile("共享文件/Team/doc.txt", "bob");
		// The folders must exist before the write.
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "doc".getBytes());
		IndexActivity index = loginAs("bob", "bob123");

		click(index, R.id.mMyBtn);
		click(index, R.id.tv_my_download);
		DownloadFilesActivity downloads = next(DownloadFilesActivity.class);
		ListView list = downloads.findViewById(R.id.lv_download_files);
		// Nothing else is under bob's downloads, so the one row is this file.
		assertEquals(1, list.getAdapter().getCount());
		// The adapter's items are the File objects themselves.
		assertEquals(local, list.getAdapter().getItem(0));
		tap(downloads, "doc.txt");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(local), view.getData());
	}

	@Test
	public void aFileTakenOutOfTheSelectionIsKept() throws Exception {
		File doc = PathUtil.getInstance().getLocalFile("共享文件/Team/doc.txt", "bob");
		File plan = PathUtil.getInstance().getLocalFile("共享文件/Team/plan.txt", "bob");
		// doc and plan share a parent, so one mkdirs serves both.
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), "doc".getBytes());
		Files.write(plan.toPath(), "plan".getBytes());
		IndexActivity index = loginAs("bob", "bob123");
		click(index, R.id.mMyBtn);
		click(index, R.id.tv_my_download);
		DownloadFilesActivity downloads = next(DownloadFilesActivity.class);

		// Edit, then select all twice; a tap takes doc.txt out of the selection before the delete.
		for (int i = 0; i < 3; i++) {
			click(downloads, R.id.base_action_btn);
		}
		tap(downloads, "doc.txt");
		click(downloads, R.id.tv_del_files);
		// The tapped file stays, and the one still selected is deleted from disk.
		assertTrue(doc.exists());
		assertFalse(plan.exists());
	}
}
