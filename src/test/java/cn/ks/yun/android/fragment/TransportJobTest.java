package cn.ks.yun.android.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cloudserver.Preconditions;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/** Jobs: the transfer list (the "trans" tab), and transfers on Wi-Fi only. */
public class TransportJobTest extends FileJobTestCase {

	@Test
	public void transferListShowsPausesResumesAndRemovesTransfers() throws Exception {
		File file = localFile("video.bin", 300000, 1);
		Preconditions.file(store(), "alice", team(), "doc.txt", bytes(5000, 2));
		Preconditions.file(store(), "alice", team(), "big.bin", bytes(300000, 3));
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		settle();
		NotificationManager nm = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n;
		// While the test holds the server's state the server answers nothing: the upload stays at its start.
		synchronized (store()) {
			uploadChosen(index, R.id.all_files_category, file);
			click(index, R.id.mTransBtn);
			waitFor("the running upload and its notification", () -> "0%".equals(transferText(index, "video.bin", R.id.tv_progress_num))
					&& shadowOf(nm).getNotification(1001) != null);
			n = shadowOf(nm).getNotification(1001);
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(IndexActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("trans", open.getStringExtra("tab"));

			tapTransfer(index, "video.bin");
			waitFor("the paused upload", () -> index.getString(R.string.paused).equals(transferText(index, "video.bin", R.id.tv_description)));
		}
		tapTransfer(index, "video.bin");
		waitFor("the finished upload", () -> finished(index, "video.bin"));
		synchronized (store()) {
			// One version: the paused transfer did not go on.
			assertEquals(1, store().findShared("/Team/video.bin").versions.size());
			assertArrayEquals(Files.readAllBytes(file.toPath()), store().read(store().findShared("/Team/video.bin")));
		}
		click(transferRow(index, "video.bin").findViewById(R.id.ib_close));
		waitFor("the removed upload", () -> transferRow(index, "video.bin") == null);

		// A download shows on the second page.
		click(index, R.id.mIndexBtn);
		rowAction(index, "doc.txt", R.id.action_down);
		click(index, R.id.mTransBtn);
		click(index, R.id.title_finished);
		waitFor("the finished download", () -> finished(index, "doc.txt"));

		// The page's "clear" dialog: Cancel removes nothing, OK the finished transfers and not the others.
		synchronized (store()) {
			click(index, R.id.mIndexBtn);
			rowAction(index, "big.bin", R.id.action_down);
			click(index, R.id.mTransBtn);
			click(index, R.id.title_finished);
			waitFor("the running download", () -> transferRow(index, "big.bin") != null);
			click(index, R.id.base_action_btn);
			clickDialogButton(index.getString(R.string.cancel));
			// The transfer service runs its tasks in order: once the pause shows, a removal asked before it has run.
			tapTransfer(index, "big.bin");
			waitFor("the paused download", () -> index.getString(R.string.paused).equals(transferText(index, "big.bin", R.id.tv_description)));
		}
		assertNotNull(transferRow(index, "doc.txt"));
		click(index, R.id.base_action_btn);
		clickDialogButton(index.getString(R.string.yes));
		waitFor("the finished download removed", () -> transferRow(index, "doc.txt") == null);
		assertNotNull(transferRow(index, "big.bin"));

		// The notification opens the app on this tab.
		n.contentIntent.send();
		assertTrue(next(IndexActivity.class).findViewById(R.id.mTransBtn).isSelected());
	}

	@Test
	public void offWifiTransfersWaitAndGoOnWhenWifiComesBack() throws Exception {
		File file = localFile("notes.txt", 3000, 1);
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		// Wi-Fi only is on (SettingActivity hides its switch in this deployment, model 1), and the device
		// is on a mobile network.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		uploadChosen(index, R.id.all_files_category, file);
		click(index, R.id.mTransBtn);
		NotificationManager nm = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the waiting upload", () -> index.getString(R.string.waiting).equals(transferText(index, "notes.txt", R.id.tv_description))
				&& shadowOf(nm).getNotification(1001) != null);
		// The service's updater has seen the task and stopped, leaving it to wait.
		waitFor("the transfer service at rest", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "UpdateTransThread".equals(t.getName())));
		synchronized (store()) {
			assertNull(store().findShared("/Team/notes.txt"));
		}

		setNetwork(ConnectivityManager.TYPE_WIFI);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForServer("the upload", st -> st.findShared("/Team/notes.txt") != null);
		synchronized (store()) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), store().read(store().findShared("/Team/notes.txt")));
		}
	}

	@Test
	public void aFinishedDownloadOpensOffWifi() throws Exception {
		Preconditions.file(store(), "alice", team(), "doc.txt", bytes(5000, 2));
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		rowAction(index, "doc.txt", R.id.action_down);
		click(index, R.id.mTransBtn);
		click(index, R.id.title_finished);
		waitFor("the finished download", () -> finished(index, "doc.txt"));

		// Wi-Fi only is on: the file on the device opens all the same.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		tapTransfer(index, "doc.txt");
		Intent view;
		do {
			view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (view != null && !Intent.ACTION_VIEW.equals(view.getAction()));
		assertNotNull(view);
		assertTrue(view.getData().getPath().endsWith("doc.txt"));
	}

	/** Whether the transfer list shows this file's row as finished, with the time it finished (a running row leaves that field empty). */
	private static boolean finished(IndexActivity index, String name) {
		String time = transferText(index, name, R.id.tv_time);
		return time != null && !time.isEmpty();
	}
}
