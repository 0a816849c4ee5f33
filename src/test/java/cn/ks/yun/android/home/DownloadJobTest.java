/*
 * Downloads shared files into the account's local folder and checks each copy byte for byte and by
 * SHA-1 against the current version in the store. One file goes through the row's download action,
 * then two go through the list's edit mode and the bottom bar's download. Each wait polls the
 * local file's length until it equals the seeded size, and only then are the contents compared.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.util.PathUtil;

import com.sybedor.android.kss.utils.Encode;

/** Job: download one file by its row action, and several by the bottom bar. */
public class DownloadJobTest extends FileJobTestCase {

	@Test
	public void downloadsOneByRowActionAndSeveralByBottomBar() throws Exception {
		// b is Store.BLOCK + 100 bytes, so it cannot fit in one block and its transfer has to span
		// two.
		byte[] a = bytes(3000, 1), b = bytes(Store.BLOCK + 100, 2), c = bytes(10, 3);
		Store.Node team = team();
		Preconditions.file(store(), "alice", team, "a.txt", a);
		Preconditions.file(store(), "alice", team, "b.bin", b);
		Preconditions.file(store(), "alice", team, "c.txt", c);
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		rowAction(index, "a.txt", R.id.action_down);
		// The test finds the copies in the folder derived from the path now shown and the current
		// account, where the app writes its downloads.
		File folder = PathUtil.getInstance().getLocalFile(index.getCurrentPath(), index.getCurrentAccount());
		File local = new File(folder, "a.txt");
		waitFor("a.txt downloaded", () -> local.length() == a.length);
		assertArrayEquals(a, Files.readAllBytes(local.toPath()));
		synchronized (store()) {
			assertEquals(store().findShared("/Team/a.txt").current().sha1, Encode.SHA1Encode(local));
		}

		// Several files: the edit mode of the list, the rows chosen, the bottom bar's download.
		click(index, R.id.base_action_btn);
		tap(index, "b.bin");
		tap(index, "c.txt");
		click(index, R.id.mDownload);
		for (String name : new String[] {"b.bin", "c.txt"}) {
			File copy = new File(folder, name);
			byte[] bytes = name.equals("b.bin") ? b : c;
			waitFor(name + " downloaded", () -> copy.length() == bytes.length);
			assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
			synchronized (store()) {
				assertEquals(store().findShared("/Team/" + name).current().sha1, Encode.SHA1Encode(copy));
			}
		}
	}
}
