/*
 * Each test seeds the shared folder Team with images (and, in the first, a text file), logs in as
 * bob, taps an image and drives the gallery that opens. The first test swipes to the other image,
 * downloads it and compares the saved bytes, then deletes it and waits both for the server node to
 * be archived and for the gallery to shrink to one image. The second test confirms a delete while
 * holding the store's lock, so the server cannot answer yet, swipes away before the answer comes,
 * and checks which image the gallery keeps.
 */
package cn.ks.yun.android.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import cloudserver.Preconditions;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.PathUtil;

/** A tapped image opens in the gallery of the folder's images: swipe, download, delete. */
public class ImageViewJobTest extends FileJobTestCase {

	@Test
	public void galleryShowsTheFolderImagesDownloadsAndDeletes() throws Exception {
		// Built from different arguments, so the byte comparison after the download can tell which
		// image was saved.
		byte[] first = png(0xff0000), second = png(0x0000ff);
		Preconditions.file(store(), "alice", team(), "one.png", first);
		// two.png's xid is kept so the server node can later be checked as archived.
		long two = Preconditions.file(store(), "alice", team(), "two.png", second).xid;
		// A non-image in the same folder: the "/2" below shows the gallery counts only the two
		// images.
		Preconditions.file(store(), "alice", team(), "text.txt", "t".getBytes());

		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		tap(index, "one.png");
		ImageViewActivity gallery = next(ImageViewActivity.class);
		TextView position = gallery.findViewById(R.id.tv_index);
		assertTrue(position.getText().toString().endsWith("/2"));
		ViewPager pager = gallery.findViewById(R.id.viewpager);
		// Swipes to whichever page is not current, so the check holds whatever page one.png opened
		// on.
		pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
		settle();
		assertEquals("two.png", gallery.getBaseTitle());

		// The bars must show again before their buttons are clicked.
		touch(gallery);
		click(gallery, R.id.iv_photo_download);
		// The path bob's download of the shared file is expected to land at.
		File saved = PathUtil.getInstance().getLocalFile("共享文件/Team/two.png", "bob");
		waitForTransfer("two.png");
		assertArrayEquals(second, Files.readAllBytes(saved.toPath()));

		touch(gallery);
		click(gallery, R.id.iv_photo_delete);
		clickDialogButton(gallery.getString(R.string.ok));
		// The store is read under its lock; deletion leaves the node in place and marks it
		// archived.
		waitFor("the image gone", () -> {
			synchronized (store()) {
				return store().node(two).archived;
			}
		});
		// The gallery drops the deleted image: one of one remains and one.png is shown.
		waitFor("the gallery of one image", () -> position.getText().toString().endsWith("1/1"));
		assertEquals("one.png", gallery.getBaseTitle());
	}

	@Test
	public void theImageLeftWhileItsDeleteRunsIsTheOneRemoved() throws Exception {
		Preconditions.file(store(), "alice", team(), "one.png", png(0xff0000));
		Preconditions.file(store(), "alice", team(), "two.png", png(0x0000ff));
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		// This time the gallery opens on two.png, the image the delete will be sent for.
		tap(index, "two.png");
		ImageViewActivity gallery = next(ImageViewActivity.class);
		ViewPager pager = gallery.findViewById(R.id.viewpager);
		// While the test holds the server's state the server answers nothing: the delete stays on its way.
		synchronized (store()) {
			touch(gallery);
			click(gallery, R.id.iv_photo_delete);
			clickDialogButton(gallery.getString(R.string.ok));
			// Swiping while the delete is pending makes one.png current before the server answers.
			pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
			assertEquals("one.png", gallery.getBaseTitle());
		}
		TextView position = gallery.findViewById(R.id.tv_index);
		// Once the lock is released the answer arrives; two.png, the image the delete was sent
		// for, is removed, not the one now shown.
		waitFor("the gallery of one image", () -> position.getText().toString().endsWith("1/1"));
		assertEquals("one.png", gallery.getBaseTitle());
	}

	/** A finger lifted off the screen: the gallery shows its bars again for a while. */
	private static void touch(ImageViewActivity gallery) {
		// Down time 0, event time 0, a lift at x 10, y 10, no meta state.
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
