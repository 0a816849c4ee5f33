/*
 * Drives the new-folder dialog from the shared-root list and checks the folder the server then
 * holds. The test confirms the Team row is shown, opens the create dialog, goes on to the people
 * picker, and returns to the index. It then waits for the Board row and reads the store's
 * permission map under the store's lock.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.personinfo.SelectPeopleActivity;

/** At the shared root the new-folder dialog goes on to SelectPeopleActivity, which creates the root with its members. */
public class CreateSharedRootJobTest extends FileJobTestCase {

	@Test
	public void createsSharedRootWithMembers() {
		IndexActivity index = loginAs("bob", "bob123");
		row(index, "Team");
		click(index, R.id.mCreateFolder);
		typeInDialog(R.id.new_directory_input_area, "Board");
		clickDialogButton(index.getString(R.string.create_shared_folder));

		SelectPeopleActivity people = next(SelectPeopleActivity.class);
		addSalesAndCarol(people);
		click(people, R.id.radio_ok);
		returnTo(index, people);

		row(index, "Board");
		// The permission map is read while holding the store's monitor, so these reads do not
		// interleave with other code that locks the store.
		synchronized (store()) {
			Store.Node board = store().findShared("/Board");
			assertEquals(Integer.valueOf(Store.ROLE_FULL), board.perms.get(store().user("bob").xid));
			assertEquals(Integer.valueOf(Store.ROLE_VISITOR), board.perms.get(store().user("carol").xid));
			// Whatever addSalesAndCarol picks, the map ends with just these two entries: the
			// creator with full rights and the visitor.
			assertEquals(2, board.perms.size());
		}
	}
}
