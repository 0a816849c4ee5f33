package cn.ks.yun.android.filebrowser.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/** Job: upload local files chosen in LocalFileBrowserActivity, from the upload button of a folder. */
public class UploadJobTest extends FileJobTestCase {

	@Test
	public void chosenFilesGoUpTinyAndInBlocksAndASameNameBecomesANewVersion() throws Exception {
		// One file under a block (the tiny upload), one of exactly two blocks (the block upload).
		File small = localFile("small.txt", 1000, 1), big = localFile("big.bin", 2 * Store.BLOCK, 2);
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		uploadChosen(index, R.id.all_files_category, small, big);
		waitForServer("the files on the server", st -> st.findShared("/Team/small.txt") != null && st.findShared("/Team/big.bin") != null);
		synchronized (store()) {
			assertArrayEquals(Files.readAllBytes(small.toPath()), store().read(store().findShared("/Team/small.txt")));
			assertArrayEquals(Files.readAllBytes(big.toPath()), store().read(store().findShared("/Team/big.bin")));
		}
		waitFor("the files in the list", () -> names(shownList(index)).containsAll(List.of("small.txt", "big.bin")));

		// Chosen among the documents, the changed file goes up again; its name is taken now (code 4010), so
		// it becomes the file's next version.
		localFile("small.txt", 2000, 3);
		uploadChosen(index, R.id.document_category, small);
		waitForServer("the second version", st -> st.findShared("/Team/small.txt").versions.size() == 2);
		synchronized (store()) {
			assertArrayEquals(Files.readAllBytes(small.toPath()), store().read(store().findShared("/Team/small.txt")));
		}
		settle();
		assertEquals(1, Collections.frequency(names(shownList(index)), "small.txt"));
	}

	@Test
	public void uploadTheServerRefusesIsReportedInTheTransferList() throws Exception {
		File small = localFile("small.txt", 1000, 1);
		IndexActivity index = loginAs("bob", "bob123");
		settle();
		synchronized (store()) {
			store().user("bob").quota = 10;
		}
		click(index, R.id.btn_share);
		uploadChosen(index, R.id.all_files_category, small);
		click(index, R.id.mTransBtn);
		waitFor("the failed upload", () -> index.getString(R.string.trans_fail_space).equals(transferText(index, "small.txt", R.id.tv_description)));
		synchronized (store()) {
			assertNull(store().find("bob", "/small.txt"));
		}
	}
}
