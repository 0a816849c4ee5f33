package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import cloudserver.Preconditions;
import cn.ks.yun.android.FileJobTestCase;

/** A row's "send" downloads the file when there is no local copy, then offers it to other apps. */
public class SendFileJobTest extends FileJobTestCase {

	@Test
	public void sendDownloadsThenOffersTheFileToOtherApps() throws Exception {
		// As on Android 7 and later for an app that targets them: a file Uri handed to another app throws.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
		try {
			send();
		} finally {
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
	}

	private void send() throws Exception {
		Preconditions.file(store(), "alice", team(), "memo.txt", "memo".getBytes());
		IndexActivity index = loginAs("bob", "bob123");
		onTop(IndexActivity.class);
		tap(index, "Team");

		rowAction(index, "memo.txt", R.id.action_share);
		Intent send = chooser();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		Uri sent = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = index.getContentResolver().openInputStream(sent)) {
			assertEquals("memo", new String(in.readAllBytes()));
		}

		// With the local copy there, it is offered at once.
		rowAction(index, "memo.txt", R.id.action_share);
		assertEquals(sent, chooser().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The intent the next chooser the app starts offers. */
	private Intent chooser() {
		Intent[] started = new Intent[1];
		waitFor("a chooser", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
