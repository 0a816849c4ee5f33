/*
 * The test seeds plan.txt in Team twice, first by alice and then by bob, so the file has two
 * versions, and opens its history as bob from the row's action. It checks the version rows
 * (labels, uploader, upload time), sets a remark on V1 through a dialog and checks both the toast
 * and the server's version, then downloads V1 and compares the local file with the first contents.
 */
package cn.ks.yun.android.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import cloudserver.Preconditions;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.PathUtil;

/** A file's history lists its versions newest first, takes a remark, and downloads a chosen version. */
public class FileHistoryJobTest extends FileJobTestCase {

	@Test
	public void historyListsVersionsTakesRemarkAndDownloadsAnOldVersion() throws Exception {
		// Different contents, so the downloaded bytes show which version came down.
		byte[] first = "the first words".getBytes(), second = "the second, longer words".getBytes();
		long plan = Preconditions.file(store(), "alice", team(), "plan.txt", first).xid;
		// The same name in the same folder; the rows below expect this to be V2 of one file, by
		// bob.
		Preconditions.file(store(), "bob", team(), "plan.txt", second);

		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		rowAction(index, "plan.txt", R.id.action_history);
		FileHistoryActivity history = next(FileHistoryActivity.class);
		ListView versions = history.findViewById(R.id.listview);
		waitFor("both versions", () -> versions.getChildCount() == 2);
		assertEquals("V2", text(versions.getChildAt(0), R.id.tv_count));
		assertEquals("Bob Builder", text(versions.getChildAt(0), R.id.user));
		assertEquals("V1", text(versions.getChildAt(1), R.id.tv_count));
		assertEquals("Alice Admin", text(versions.getChildAt(1), R.id.user));
		synchronized (store()) {
			// ctime is in seconds and Date takes milliseconds, so a ctime of 1000 becomes
			// Date(1000000); the pattern and default time zone must match what the row prints.
			Date uploaded = new Date(store().node(plan).version(1).ctime * 1000);
			assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(uploaded), text(versions.getChildAt(1), R.id.ctime));
		}

		// Row 1 is V1, the older version, as the newest-first order above showed.
		click(versions.getChildAt(1).findViewById(R.id.remark));
		typeInDialog(R.id.file_name, "first draft");
		clickDialogButton(history.getString(R.string.ok));
		assertEquals(history.getString(R.string.success_rename), waitForToast());
		// endsWith, since the row puts text before the remark itself.
		waitFor("the remark shown", () -> text(versions.getChildAt(1), R.id.tv_remark).endsWith("first draft"));
		synchronized (store()) {
			assertEquals("first draft", store().node(plan).version(1).remark);
		}

		// Downloads V1 to the same local name the current file would use, so the bytes must be the
		// first, not the second.
		click(versions.getChildAt(1).findViewById(R.id.download));
		waitForTransfer("plan.txt");
		File local = PathUtil.getInstance().getLocalFile("共享文件/Team/plan.txt", "bob");
		assertArrayEquals(first, Files.readAllBytes(local.toPath()));
		// The latest toast is still the remark's: the download added no newer one.
		assertEquals(history.getString(R.string.success_rename), ShadowToast.getTextOfLatestToast());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
