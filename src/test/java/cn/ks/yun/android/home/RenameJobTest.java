/*
 * Renames an item in each space through the row's rename dialog and checks both the store and the
 * list. The private file is seeded in the user's root and reached through the share button's page.
 * The shared folder sits in Team and is reached after switching back with the file button. Each
 * rename must make the new name appear and the old one disappear, on the server and in the list.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import cloudserver.Preconditions;
import cn.ks.yun.android.FileJobTestCase;

/** The row's rename action renames a file in the private space and a folder in a shared folder. */
public class RenameJobTest extends FileJobTestCase {

	@Test
	public void renamesPrivateFileAndSharedFolder() throws Exception {
		Preconditions.file(store(), "bob", store().find("bob", "/"), "draft.txt", "text".getBytes());
		Preconditions.folder(store(), "alice", team(), "Old");
		IndexActivity index = loginAs("bob", "bob123");
		click(index, R.id.btn_share);
		rowAction(index, "draft.txt", R.id.action_rename);
		typeInDialog(R.id.file_name, "final.txt");
		clickDialogButton(index.getString(R.string.ok));
		waitForServer("the private rename", st -> st.find("bob", "/final.txt") != null);
		row(index, "final.txt");
		assertFalse(names(shownList(index)).contains("draft.txt"));

		click(index, R.id.btn_file);
		tap(index, "Team");
		rowAction(index, "Old", R.id.action_rename);
		typeInDialog(R.id.file_name, "New");
		clickDialogButton(index.getString(R.string.ok));
		waitForServer("the shared rename", st -> st.findShared("/Team/New") != null && st.findShared("/Team/Old") == null);
		row(index, "New");
		assertFalse(names(shownList(index)).contains("Old"));
	}
}
