/*
 * Writes a text through NewTxtActivity in Team and checks the upload in the store. A second text
 * under the same title must add a version to the one file, not create another.
 */
package cn.ks.yun.android.filebrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/** NewTxtActivity writes the text to a .txt file and uploads it into the folder shown. */
public class NewTxtJobTest extends FileJobTestCase {

	@Test
	public void writesTextAndUploadsItIntoCurrentFolder() {
		IndexActivity index = loginAs("bob", "bob123");
		// The upload goes to the folder shown, so Team is opened first.
		tap(index, "Team");
		click(index, R.id.mNewTxt);
		NewTxtActivity txt = next(NewTxtActivity.class);
		type(txt, R.id.v_title, "notes");
		type(txt, R.id.v_content, "hello team");
		click(txt, R.id.base_action_btn);
		assertTrue(txt.isFinishing());

		// The title gets the .txt extension.
		waitForServer("the upload", st -> st.findShared("/Team/notes.txt") != null);
		synchronized (store()) {
			assertEquals("hello team", new String(store().read(store().findShared("/Team/notes.txt")), StandardCharsets.UTF_8));
		}
		// The new file is listed in the folder.
		row(index, "notes.txt");
	}

	@Test
	public void aNewTextUnderAnExistingNameReplacesItsContent() {
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		String[] contents = {"first", "second"};
		for (int i = 0; i < contents.length; i++) {
			click(index, R.id.mNewTxt);
			NewTxtActivity txt = next(NewTxtActivity.class);
			type(txt, R.id.v_title, "notes");
			type(txt, R.id.v_content, contents[i]);
			click(txt, R.id.base_action_btn);
			// The lambda needs an effectively final copy of i + 1: 1 after the first save, 2 after
			// the second.
			int versions = i + 1;
			waitForServer("version " + versions, st -> st.findShared("/Team/notes.txt") != null
					&& st.findShared("/Team/notes.txt").versions.size() == versions);
		}
		synchronized (store()) {
			assertEquals("second", new String(store().read(store().findShared("/Team/notes.txt")), StandardCharsets.UTF_8));
		}
	}
}
