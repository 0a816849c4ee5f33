/*
 * Runs the search window over the shared folders and checks both its results and a blank query.
 * Two of the three seeded files contain report in some case, one at the Team root and one inside
 * Docs. Two hits therefore show that the search ignores case and reaches subfolders. A blank query
 * leaves the list empty on its dimmed background, and dismissing the window returns the index to
 * its normal mode.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;

/** The search window finds files by name through the shared folders; an empty query sends nothing. */
public class SearchJobTest extends FileJobTestCase {

	@Test
	public void searchFindsFilesByNameInAllFolders() throws Exception {
		Store.Node team = team(), docs = Preconditions.folder(store(), "alice", team, "Docs");
		Preconditions.file(store(), "alice", team, "report.txt", "1".getBytes());
		Preconditions.file(store(), "alice", docs, "Report-2023.txt", "2".getBytes());
		Preconditions.file(store(), "alice", docs, "other.txt", "3".getBytes());

		IndexActivity index = loginAs("bob", "bob123");
		row(index, "Team");
		click(index, R.id.mSearch);
		View window = index.searchWindow.getContentView();
		ListView results = window.findViewById(R.id.search_list);
		((EditText) window.findViewById(R.id.search_edit)).setText("report");
		click(window.findViewById(R.id.search_btn));
		waitFor("the results", () -> names(results).size() == 2);
		assertEquals(Set.of("report.txt", "Report-2023.txt"), new HashSet<>(names(results)));

		((EditText) window.findViewById(R.id.search_edit)).setText("  ");
		click(window.findViewById(R.id.search_btn));
		assertTrue(names(results).isEmpty());
		assertEquals(Color.parseColor("#b0000000"), ((ColorDrawable) results.getBackground()).getColor());

		index.searchWindow.dismiss();
		assertEquals(IndexActivity.Modle.NORMAL, index.getModle());
	}
}
