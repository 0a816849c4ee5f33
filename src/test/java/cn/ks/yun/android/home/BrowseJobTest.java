/*
 * Bob's browsing of shared roots, folders and his private page, checked through the shown lists
 * and IndexActivity's parentId, which must equal the open folder's xid and return to shareRootId
 * or selfRootId when back leaves a root's child. One test opens and leaves nested folders, an
 * empty folder and a reload done through the list fragment's pull handler. The others seed more
 * than one page of entries and check that a fling to the end loads the rest exactly once: pages
 * hold 50 rows, so 58 entries show as 50 then 58, and 60 as 50 then 60. openFolderOfSixty sets up
 * the folder the last two tests share.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/** Browse the shared roots and folders: open, back, pull to refresh, an empty folder, paging. */
public class BrowseJobTest extends FileJobTestCase {

	@Test
	public void foldersOpenBackGoesUpAndPullReloads() throws Exception {
		// Team holds Docs (with a.txt inside), Empty and top.txt.
		Store.Node team = team(), docs = Preconditions.folder(store(), "alice", team, "Docs");
		Preconditions.folder(store(), "alice", team, "Empty");
		Preconditions.file(store(), "alice", docs, "a.txt", "a".getBytes());
		Preconditions.file(store(), "alice", team, "top.txt", "top".getBytes());

		IndexActivity index = loginAs("bob", "bob123");
		// Team's row is waited for first, so the list captured next is the roots' list.
		row(index, "Team");
		ListView roots = shownList(index);
		tap(index, "Team");
		row(index, "top.txt");
		ListView teamList = shownList(index);
		assertEquals(new HashSet<>(Arrays.asList("Docs", "Empty", "top.txt")), new HashSet<>(names(teamList)));
		// Listed third, after both folders.
		assertEquals("top.txt", names(teamList).get(2));

		tap(index, "Docs");
		ListView docsList = shownList(index);
		assertEquals(List.of("a.txt"), names(docsList));
		index.onBackPressed();
		settle();
		assertTrue(teamList.isShown());
		assertFalse(docsList.isShown());
		// Back from Docs restores Team as the current parent.
		assertEquals(team.xid, index.parentId);

		tap(index, "Empty");
		// An empty folder shows the list's empty view.
		assertTrue(shownList(index).getEmptyView().isShown());
		index.onBackPressed();
		settle();

		// Added after Team was loaded, so only a reload can show it.
		Preconditions.file(store(), "alice", team, "new.txt", "new".getBytes());
		// What a pull hands the list's handler when it is let go (the frame's scroller, which reposts itself at
		// once, would never let the test's looper finish a round).
		PtrHandler handler = (PtrHandler) index.getSupportFragmentManager().findFragmentByTag("file" + team.xid);
		// The list's parent is the pull frame the handler expects.
		handler.onRefreshBegin((PtrFrameLayout) teamList.getParent());
		waitFor("the reloaded folder", () -> names(teamList).contains("new.txt"));

		index.onBackPressed();
		settle();
		assertTrue(roots.isShown());
		// Leaving Team returns to the roots, whose parent is the share root.
		assertEquals(index.shareRootId, index.parentId);
	}

	@Test
	public void privateFoldersOpenFromThePrivatePageAndItIsPagedIn() throws Exception {
		// Mine plus 57 files make 58 entries in bob's home, one page of 50 and a second of 8.
		Store.Node home = store().find("bob", "/"), mine = Preconditions.folder(store(), "bob", home, "Mine");
		Preconditions.file(store(), "bob", mine, "m.txt", "m".getBytes());
		for (int i = 0; i < 57; i++) {
			Preconditions.file(store(), "bob", home, "f" + i + ".txt", "f".getBytes());
		}

		IndexActivity index = loginAs("bob", "bob123");
		row(index, "Team");
		click(index, R.id.btn_share);
		row(index, "Mine");
		ListView own = shownList(index);
		assertEquals(50, names(own).size());
		// A fling to the end asks for the next page.
		own.fling(100000);
		waitFor("the private home's second page", () -> names(own).size() == 58);
		// No name twice, so the second page added only new rows.
		assertEquals(58, new HashSet<>(names(own)).size());
		// Back to the list's start before Mine is tapped.
		own.setSelection(0);
		tap(index, "Mine");
		assertEquals(List.of("m.txt"), names(shownList(index)));
		index.onBackPressed();
		settle();
		assertTrue(own.isShown());
		assertEquals(index.selfRootId, index.parentId);
	}

	@Test
	public void aFolderOfMoreThanOnePageIsPagedIn() throws Exception {
		ListView list = openFolderOfSixty();
		list.fling(100000);
		// The second page brings the last 10: 50 + 10 = 60.
		waitFor("the second page", () -> names(list).size() == 60);
		assertEquals(60, new HashSet<>(names(list)).size());
	}

	@Test
	public void aScrollToTheEndWhileTheNextPageLoadsAsksForNoOther() throws Exception {
		ListView list = openFolderOfSixty();
		// While the test holds the server's state the server answers nothing: the second page stays on its way.
		synchronized (store()) {
			// Two flings to the end, each followed by a second of main-looper time, while the
			// second page is still unanswered.
			for (int i = 0; i < 2; i++) {
				list.fling(100000);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}
		settle();
		// Still 60: a second request for the same page would add its 10 rows again, giving 70.
		assertEquals(60, names(list).size());
	}

	/** Team's folder Many, of 60 folders, opened by bob: the list, once its first page shows. */
	private ListView openFolderOfSixty() {
		// 60 folders, d0 to d59, one more page than the first 50.
		Store.Node many = Preconditions.folder(store(), "alice", team(), "Many");
		for (int i = 0; i < 60; i++) {
			Preconditions.folder(store(), "alice", many, "d" + i);
		}
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		tap(index, "Many");
		ListView list = shownList(index);
		// The first page is 50 rows.
		waitFor("the first page", () -> names(list).size() == 50);
		return list;
	}
}
