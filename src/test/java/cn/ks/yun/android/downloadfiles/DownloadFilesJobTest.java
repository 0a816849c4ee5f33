package cn.ks.yun.android.downloadfiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.ks.yun.android.R;
import cn.ks.yun.android.TransferJobTestCase;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.PathUtil;

/** Job: the local downloads browser lists what was downloaded and opens it. */
public class DownloadFilesJobTest extends TransferJobTestCase {

	@Test
	public void listsTheDownloadedFilesAndOpensOne() throws Exception {
		File doc = localFile("doc.txt", 5000, 1);
		IndexActivity index = loginAs("bob", "bob123");
		settle();
		uploadByService(index, "/Team", doc);
		tap(index, "Team");
		rowAction(index, "doc.txt", R.id.action_down);
		File local = new File(PathUtil.getInstance().getLocalFile(index.getCurrentPath(), index.getCurrentAccount()), "doc.txt");
		waitFor("the download", () -> local.length() == doc.length());

		click(index, R.id.mMyBtn);
		click(index, R.id.tv_my_download);
		DownloadFilesActivity downloads = next(DownloadFilesActivity.class);
		tap(downloads, "doc.txt");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(local), view.getData());
	}
}
