package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.ks.yun.android.OpenJobTestCase;
import cn.ks.yun.android.ServerFiles;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/** Job 7: browse the shared roots and folders: open, back, pull to refresh, an empty folder, paging. */
public class BrowseJobTest extends OpenJobTestCase {

	@Test
	public void foldersOpenBackGoesUpAndPullReloads() {
		ServerFiles alice = new ServerFiles(this, "alice", "alice123");
		long team = teamXid(), docs = alice.folder(team, "Docs"), empty = alice.folder(team, "Empty");
		alice.file(docs, "a.txt", "a".getBytes(), false);
		alice.file(team, "top.txt", "top".getBytes(), false);

		IndexActivity index = loginAs("bob", "bob123");
		ListView roots = roots(index), teamList = openTeam(index, "top.txt");
		assertEquals(new HashSet<>(Arrays.asList("Docs", "Empty", "top.txt")), new HashSet<>(names(teamList)));
		assertEquals("top.txt", names(teamList).get(2));

		tap(teamList, "Docs");
		ListView docsList = folderList(index, docs);
		waitFor("Docs' items", () -> names(docsList).equals(List.of("a.txt")));
		index.onBackPressed();
		settle();
		assertTrue(teamList.isShown());
		assertFalse(docsList.isShown());
		assertEquals(team, index.parentId);

		tap(teamList, "Empty");
		ListView emptyList = folderList(index, empty);
		assertTrue(emptyList.getEmptyView().isShown());
		index.onBackPressed();
		settle();

		alice.file(team, "new.txt", "new".getBytes(), false);
		// What a pull hands the list's handler when it is let go (the frame's scroller, which reposts itself at
		// once, would never let the test's looper finish a round).
		PtrHandler handler = (PtrHandler) index.getSupportFragmentManager().findFragmentByTag("file" + team);
		handler.onRefreshBegin((PtrFrameLayout) teamList.getParent());
		waitFor("the reloaded folder", () -> names(teamList).contains("new.txt"));

		index.onBackPressed();
		settle();
		assertTrue(roots.isShown());
		assertEquals(index.shareRootId, index.parentId);
	}

	@Test
	public void privateFoldersOpenFromThePrivatePage() {
		ServerFiles bob = new ServerFiles(this, "bob", "bob123");
		long mine = bob.privateFolder(0, "Mine");
		bob.file(mine, "m.txt", "m".getBytes(), false);

		IndexActivity index = loginAs("bob", "bob123");
		roots(index);
		click(index, R.id.btn_share);
		ListView own = ((ViewPager) index.findViewById(R.id.viewpager)).getChildAt(1).findViewById(R.id.myList);
		waitFor("the private space", () -> names(own).equals(List.of("Mine")));
		tap(own, "Mine");
		ListView mineList = folderList(index, mine);
		waitFor("Mine's items", () -> names(mineList).equals(List.of("m.txt")));
		index.onBackPressed();
		settle();
		assertTrue(own.isShown());
		assertEquals(index.selfRootId, index.parentId);
	}

	@Test
	public void aFolderOfMoreThanOnePageIsPagedIn() {
		ServerFiles alice = new ServerFiles(this, "alice", "alice123");
		long many = alice.folder(teamXid(), "Many");
		for (int i = 0; i < 60; i++) {
			alice.folder(many, "d" + i);
		}
		IndexActivity index = loginAs("bob", "bob123");
		tap(openTeam(index, "Many"), "Many");
		ListView list = folderList(index, many);
		waitFor("the first page", () -> names(list).size() == 50);

		list.fling(100000);
		waitFor("the second page", () -> names(list).size() == 60);
		assertEquals(60, new HashSet<>(names(list)).size());
	}
}
