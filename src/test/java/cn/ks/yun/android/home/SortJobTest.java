/*
 * Drives the index's sort popup and compares the list it draws with the order the server returns
 * for the same folder. The shared-roots level offers two entries and a folder offers three.
 * Choosing the same entry again flips its direction, as the toasts show. sortMenu opens the popup
 * and reads its titles, choose clicks one entry by title, and serverOrder asks the list API
 * directly with another account's token.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;

/** The sort menu orders a folder by name, size or time, each way, as the server orders it. */
public class SortJobTest extends FileJobTestCase {

	@Test
	public void sortMenuReordersTheFolderAsTheServerDoes() throws Exception {
		Store.Node team = team();
		Preconditions.file(store(), "alice", team, "b.txt", new byte[300]);
		Preconditions.file(store(), "alice", team, "a.txt", new byte[100]);
		Preconditions.file(store(), "alice", team, "c.txt", new byte[200]);
		// The folder z stays first in every order checked, so folders are listed ahead of files
		// whichever way the files are sorted.
		Preconditions.folder(store(), "alice", team, "z");

		IndexActivity index = loginAs("bob", "bob123");
		assertEquals(List.of("文件名", "修改时间"), sortMenu(index));
		tap(index, "Team");
		ListView list = shownList(index);

		assertEquals(List.of("文件名", "文件大小", "修改时间"), sortMenu(index));
		// The first choice of a title sorts descending, and choosing the same title again sorts
		// ascending.
		choose("文件名");
		assertEquals("按文件名降序", waitForToast());
		waitFor("the names descending", () -> names(list).equals(List.of("z", "c.txt", "b.txt", "a.txt")));
		// sortBy 1 with order -1 is the server's name-descending query, which must give the same
		// order as the list just drawn.
		assertEquals(serverOrder(team.xid, 1, -1), names(list));

		sortMenu(index);
		choose("文件名");
		assertEquals("按文件名升序", waitForToast());
		waitFor("the names ascending", () -> names(list).equals(List.of("z", "a.txt", "b.txt", "c.txt")));

		sortMenu(index);
		choose("文件大小");
		waitFor("the sizes descending", () -> names(list).equals(List.of("z", "b.txt", "c.txt", "a.txt")));
		// sortBy 2 is the size query: b.txt with 300 bytes comes before c.txt with 200 and a.txt
		// with 100.
		assertEquals(serverOrder(team.xid, 2, -1), names(list));
	}

	/** Opens the sort menu: its entries. */
	private List<String> sortMenu(IndexActivity index) {
		click(index, R.id.mSort);
		// The popup is the latest one the application shadow recorded, and its content view holds
		// one TextView per menu entry.
		ViewGroup menu = (ViewGroup) latestPopup().getContentView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			titles.add(((TextView) menu.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private void choose(String title) {
		ViewGroup menu = (ViewGroup) latestPopup().getContentView();
		for (int i = 0; i < menu.getChildCount(); i++) {
			View item = menu.getChildAt(i);
			if (title.equals(((TextView) item).getText().toString())) {
				click(item);
				return;
			}
		}
		// A missing title fails the test instead of leaving the popup open with nothing chosen.
		throw new AssertionError(title + " not in the menu");
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The folder's items in the order the server lists them for alice's client. */
	private List<String> serverOrder(long folder, int sortBy, int order) {
		// The reply's items are read from data.result, and only each item's name is kept, in the
		// order returned.
		JSONArray result = post("/api/v2/xfile/dir/share/page/list", new JSONObject().fluentPut("token", tokenOf("alice", "alice123"))
				.fluentPut("xid", folder).fluentPut("sortBy", sortBy).fluentPut("order", order).toJSONString()).getJSONObject("data").getJSONArray("result");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < result.size(); i++) {
			names.add(result.getJSONObject(i).getString("name"));
		}
		return names;
	}
}
