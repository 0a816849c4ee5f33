package cn.ks.yun.android.filebrowser.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.LoginActivity;

/** Job: files another app shares (SEND, SEND_MULTIPLE) go up into a folder chosen in FileSharedActivity. */
public class FileSharedJobTest extends FileJobTestCase {

	@Test
	public void sharedFilesGoUpIntoTheChosenFolder() throws Exception {
		File a = localFile("Pictures/a.jpg", 2000, 1), b = localFile("Pictures/b.jpg", 3000, 2);
		loginAs("bob", "bob123");
		settle();
		ArrayList<Uri> uris = new ArrayList<>();
		uris.add(Uri.fromFile(a));
		uris.add(Uri.fromFile(b));
		// SEND_MULTIPLE carries the URIs as a list in EXTRA_STREAM.
		FileSharedActivity top = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		tap(top, top.getString(R.string.shared_manage));
		FileSharedActivity shared = next(FileSharedActivity.class);
		tap(shared, "Team");
		FileSharedActivity team = next(FileSharedActivity.class);
		// The title goes back up a level.
		click(team, R.id.base_title);
		assertTrue(team.isFinishing());
		// The Team level has finished, so it is opened again from the shared level.
		tap(shared, "Team");
		FileSharedActivity chosen = next(FileSharedActivity.class);
		click(chosen, R.id.ok_btn);
		// ok closes every level of the chain.
		assertTrue(top.isFinishing() && shared.isFinishing() && chosen.isFinishing());
		// The uploads run in the background, so the test waits on the store.
		waitForServer("the files on the server", st -> st.findShared("/Team/a.jpg") != null && st.findShared("/Team/b.jpg") != null);
		synchronized (store()) {
			assertArrayEquals(Files.readAllBytes(a.toPath()), store().read(store().findShared("/Team/a.jpg")));
			assertArrayEquals(Files.readAllBytes(b.toPath()), store().read(store().findShared("/Team/b.jpg")));
		}
	}

	@Test
	public void sharingAsksToLogInFirst() throws Exception {
		File a = localFile("Download/report.pdf", 4000, 1);
		// The app is left at its login screen, so sharing must ask for a login.
		startToLogin();
		FileSharedActivity top = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
		LoginActivity login = next(LoginActivity.class);
		submitLogin(login, "bob", "bob123");
		// After the login, the share screen resumes in place of the login.
		returnTo(top, login);

		// Choosing bob's own root puts the file at its top.
		tap(top, top.getString(R.string.sybedor_root));
		FileSharedActivity mine = next(FileSharedActivity.class);
		click(mine, R.id.ok_btn);
		waitForServer("the file on the server", st -> st.find("bob", "/report.pdf") != null);
		synchronized (store()) {
			assertArrayEquals(Files.readAllBytes(a.toPath()), store().read(store().find("bob", "/report.pdf")));
		}
	}

	/** Another app's share intent, opened in FileSharedActivity as Android would. */
	private FileSharedActivity share(Intent intent) {
		intent.setType("*/*").setClassName(RuntimeEnvironment.getApplication(), FileSharedActivity.class.getName());
		return Robolectric.buildActivity(FileSharedActivity.class, intent).setup().get();
	}
}
