/*
 * Covers the row's lock actions against the server's lock state. The first test locks a file as
 * the logged-in user and waits for the store's lockedBy to hold that user's id and for the row to
 * show the lock icon. It then unlocks and waits for lockedBy to return to zero. The second test
 * seeds a lock held by another user and checks that the row disables or hides each changing action
 * and that the store still holds the same node.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;

/** The row's lock and unlock actions; a file locked by someone else shows so and refuses changes. */
public class FileLockJobTest extends FileJobTestCase {

	@Test
	public void locksAndUnlocksFile() throws Exception {
		Preconditions.file(store(), "alice", team(), "plan.txt", "p".getBytes());
		long bob = store().user("bob").xid;
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		rowAction(index, "plan.txt", R.id.action_lock);
		waitForServer("the lock", st -> st.findShared("/Team/plan.txt").lockedBy == bob);
		waitFor("the row locked", () -> file(index, "plan.txt").isLocked());
		assertTrue(rowView(index, "plan.txt").findViewById(R.id.file_download_state_icon).isShown());

		rowAction(index, "plan.txt", R.id.action_unlock);
		// Zero in lockedBy stands for no lock holder.
		waitForServer("the unlock", st -> st.findShared("/Team/plan.txt").lockedBy == 0);
		waitFor("the row unlocked", () -> !file(index, "plan.txt").isLocked());
	}

	@Test
	public void fileLockedByOtherShowsLockedAndRefusesChanges() throws Exception {
		Store.Node plan = Preconditions.file(store(), "alice", team(), "plan.txt", "p".getBytes());
		synchronized (store()) {
			// The lock is set directly on the store node, under the store's lock and before the
			// app loads the folder, so the listing already reports the file as locked by someone
			// other than the viewer.
			plan.lockedBy = store().user("alice").xid;
		}
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		// Rename is pressed on purpose, so that the dialog loop below can show that no rename
		// dialog opened.
		rowAction(index, "plan.txt", R.id.action_rename);
		settle();
		View row = rowView(index, "plan.txt");
		assertTrue(row.findViewById(R.id.file_download_state_icon).isShown());
		assertFalse(row.findViewById(R.id.action_rename).isEnabled());
		assertFalse(row.findViewById(R.id.action_move).isEnabled());
		assertFalse(row.findViewById(R.id.action_delete).isEnabled());
		assertFalse(row.findViewById(R.id.action_lock).isShown());
		assertFalse(row.findViewById(R.id.action_unlock).isShown());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse("the rename dialog opened", dialog.isShowing() && dialog.findViewById(R.id.file_name) != null);
		}
		synchronized (store()) {
			// The node is the same instance, so the refused actions neither replaced nor moved it.
			assertTrue(store().findShared("/Team/plan.txt") == plan);
		}
	}
}
