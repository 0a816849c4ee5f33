package cn.ks.yun.android.filebrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/** Several items selected in a shared folder move through MoveActivity's folder picker, which pages a long folder in. */
public class MoveJobTest extends FileJobTestCase {

	@Test
	public void movesSeveralItemsIntoPickedFolderOfSameQuota() throws Exception {
		Store.Node team = team();
		Preconditions.file(store(), "alice", team, "a.txt", "a".getBytes());
		Preconditions.folder(store(), "alice", team, "Old");
		Store.Node dest = Preconditions.folder(store(), "alice", team, "Dest");
		// More subfolders than a page holds (50): the picker pages them in as the list is scrolled to its footer.
		for (int i = 0; i < 56; i++) {
			Preconditions.folder(store(), "alice", dest, "d" + i);
		}
		// Another shared root bob may write to: its quota differs, so the picker leaves it out.
		Store.Node other = Preconditions.folder(store(), "alice", store().shareHome, "Other");
		synchronized (store()) {
			other.perms.put(store().user("bob").xid, Store.ROLE_EDITOR);
		}
		IndexActivity index = loginAs("bob", "bob123");
		row(index, "Other");
		tap(index, "Team");
		select(index, "a.txt", "Old");
		click(index, R.id.mMove);

		MoveActivity roots = next(MoveActivity.class);
		tap(roots, "Team");
		assertEquals(List.of("Team"), names(shownList(roots)));
		MoveActivity inTeam = next(MoveActivity.class);
		tap(inTeam, "Old");
		MoveActivity inOld = next(MoveActivity.class);
		click(inOld, R.id.base_title);
		assertTrue(inOld.isFinishing());
		tap(inTeam, "Dest");
		MoveActivity inDest = next(MoveActivity.class);
		ListView subfolders = shownList(inDest);
		waitFor("the first page", () -> names(subfolders).size() == 50);
		subfolders.fling(100000);
		waitFor("the second page", () -> names(subfolders).size() == 56);
		assertEquals(56, new HashSet<>(names(subfolders)).size());
		click(inDest, R.id.ok_btn);

		waitForServer("the move", st -> st.findShared("/Team/Dest/a.txt") != null && st.findShared("/Team/Dest/Old") != null);
		returnTo(index, roots);
		waitFor("the folder's list without them", () -> names(shownList(index)).equals(List.of("Dest")));
	}
}
