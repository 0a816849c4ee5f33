/*
 * Checks both delete paths in a shared folder against the server store and the shown list. Four
 * items are seeded. One is removed through its row action and a confirm, then two are selected and
 * removed through the bottom bar. Each step first waits for the store to drop the items and then
 * for the list to redraw, since the two do not change at the same moment.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;

import java.util.List;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;

/** The row's delete action archives one item, the bottom bar's delete the items selected. */
public class DeleteJobTest extends FileJobTestCase {

	@Test
	public void deletesOneItemThenSeveral() throws Exception {
		Store.Node team = team();
		Preconditions.file(store(), "alice", team, "a.txt", "a".getBytes());
		Preconditions.file(store(), "alice", team, "b.txt", "b".getBytes());
		Preconditions.folder(store(), "alice", team, "Old");
		Preconditions.file(store(), "alice", team, "keep.txt", "k".getBytes());
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		rowAction(index, "a.txt", R.id.action_delete);
		clickDialogButton(index.getString(R.string.ok));
		waitForServer("the single delete", st -> st.findShared("/Team/a.txt") == null);
		waitFor("the list without it", () -> !names(shownList(index)).contains("a.txt"));

		select(index, "b.txt", "Old");
		// The tapped row's check is the one the list draws in multi-select, and it shows the selection.
		ImageView check = rowView(index, "b.txt").findViewById(R.id.file_check_util_chbx);
		assertEquals(R.drawable.checkbox_select, shadowOf(check.getDrawable()).getCreatedFromResId());
		click(index, R.id.mDelete);
		clickDialogButton(index.getString(R.string.ok));
		waitForServer("the batch delete", st -> st.findShared("/Team/b.txt") == null && st.findShared("/Team/Old") == null);
		waitFor("the list without them", () -> names(shownList(index)).equals(List.of("keep.txt")));
		synchronized (store()) {
			// One child is left, keep.txt, so the single and batch deletes together removed
			// exactly three of the four seeded items and nothing else.
			assertEquals(1, store().children(team).size());
		}
	}
}
