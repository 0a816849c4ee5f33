/*
 * Both tests drive the new-folder dialog as bob. The first creates Docs after the share button
 * opens his private space, then Plans inside the shared Team, checking each on the server and in
 * the list's entry. The second starts with Docs already in his private space: blank, bad-character
 * and too-long names are refused by toasts, then "docs" is refused with the taken-name message,
 * and the server still holds one folder.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import cloudserver.Preconditions;
import cn.ks.yun.android.FileJobTestCase;

/** The new-folder dialog creates a folder in the private space and in a shared folder. */
public class CreateFolderJobTest extends FileJobTestCase {

	@Test
	public void createsFolderInPrivateSpaceAndInSharedFolder() {
		IndexActivity index = loginAs("bob", "bob123");
		click(index, R.id.btn_share);
		settle();
		click(index, R.id.mCreateFolder);
		typeInDialog(R.id.new_directory_input_area, "Docs");
		clickDialogButton(index.getString(R.string.confirm));
		waitForServer("the private folder", st -> st.find("bob", "/Docs") != null);
		// The list's entry for the new row is checked too, not only the server.
		assertEquals(1, file(index, "Docs").xtype);

		click(index, R.id.btn_file);
		tap(index, "Team");
		click(index, R.id.mCreateFolder);
		typeInDialog(R.id.new_directory_input_area, "Plans");
		clickDialogButton(index.getString(R.string.confirm));
		waitForServer("the shared folder", st -> st.findShared("/Team/Plans") != null);
		// The entry created in Team is flagged as shared.
		assertEquals(1, file(index, "Plans").is_share);
	}

	@Test
	public void badNamesAreRefusedAndTakenNameGetsServersAnswer() throws Exception {
		// Bob's private space already holds Docs.
		Preconditions.folder(store(), "bob", store().find("bob", "/"), "Docs");
		IndexActivity index = loginAs("bob", "bob123");
		click(index, R.id.btn_share);
		// Waits until the private page lists Docs before the dialog opens.
		row(index, "Docs");
		click(index, R.id.mCreateFolder);
		typeInDialog(R.id.new_directory_input_area, "  ");
		clickDialogButton(index.getString(R.string.confirm));
		assertEquals(index.getString(R.string.folder_name_empty), waitForToast());
		typeInDialog(R.id.new_directory_input_area, "a:b");
		clickDialogButton(index.getString(R.string.confirm));
		assertEquals(index.getString(R.string.name_invalid_chars), waitForToast());
		// 31 characters, over the length limit.
		typeInDialog(R.id.new_directory_input_area, "0123456789012345678901234567890");
		clickDialogButton(index.getString(R.string.confirm));
		assertEquals(index.getString(R.string.name_too_long), waitForToast());
		settle();

		// Differs from Docs only in case, and is refused as a name already taken.
		typeInDialog(R.id.new_directory_input_area, "docs");
		clickDialogButton(index.getString(R.string.confirm));
		assertEquals(index.getString(R.string.file_already_created), waitForToast());
		synchronized (store()) {
			// Still one entry in bob's home: none of the refused names created a folder.
			assertEquals(1, store().children(store().find("bob", "/")).size());
			assertNotNull(store().find("bob", "/Docs"));
		}
	}
}
