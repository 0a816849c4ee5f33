package cn.ks.yun.android.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import cloudserver.Store;
import cn.ks.yun.android.R;
import cn.ks.yun.android.TransferJobTestCase;
import cn.ks.yun.android.util.PathUtil;

import com.sybedor.android.kss.utils.Encode;

/** Job: download one file by its row action, and several by the bottom bar. */
public class DownloadJobTest extends TransferJobTestCase {

	@Test
	public void downloadsOneByRowActionAndSeveralByBottomBar() throws Exception {
		File a = localFile("a.txt", 3000, 1), b = localFile("b.bin", Store.BLOCK + 100, 2), c = localFile("c.txt", 10, 3);
		IndexActivity index = loginAs("bob", "bob123");
		settle();
		uploadByService(index, "/Team", a, b, c);
		tap(index, "Team");
		rowAction(index, "a.txt", R.id.action_down);
		File folder = PathUtil.getInstance().getLocalFile(index.getCurrentPath(), index.getCurrentAccount());
		File local = new File(folder, "a.txt");
		waitFor("a.txt downloaded", () -> local.length() == a.length());
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(local.toPath()));
		synchronized (store()) {
			assertEquals(store().findShared("/Team/a.txt").current().sha1, Encode.SHA1Encode(local));
		}

		// Several files: the edit mode of the list, the rows chosen, the bottom bar's download.
		click(index, R.id.base_action_btn);
		tap(index, "b.bin");
		tap(index, "c.txt");
		click(index, R.id.mDownload);
		for (File f : new File[] {b, c}) {
			File copy = new File(folder, f.getName());
			waitFor(f.getName() + " downloaded", () -> copy.length() == f.length());
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copy.toPath()));
			synchronized (store()) {
				assertEquals(store().findShared("/Team/" + f.getName()).current().sha1, Encode.SHA1Encode(copy));
			}
		}
	}
}
