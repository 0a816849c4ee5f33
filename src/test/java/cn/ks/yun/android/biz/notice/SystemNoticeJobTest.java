/*
 * Checks the system-notice page of the "msg" tab against the store's seeded notice. It is listed
 * as unread, its detail carries the system title and department, the store records bob as a
 * reader, and the row loses its unread mark after the return.
 */
package cn.ks.yun.android.biz.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/** System notices: bob lists them in the "msg" tab and reads one; the server keeps it read. */
public class SystemNoticeJobTest extends AppTestCase {

	@Test
	public void listAndReadSystemNotice() {
		IndexActivity index = loginAs("bob", "bob123");
		click(index, R.id.mMsgBtn);
		index.findViewById(R.id.tab_system).performClick();
		ListView list = index.getSupportFragmentManager().findFragmentByTag("msg").getChildFragmentManager()
				.findFragmentByTag("system").getView().findViewById(R.id.v_listview);
		// The seeded "Welcome" is the only system notice, so exactly one row is expected.
		waitFor("the seeded notice", () -> list.getChildCount() == 1);
		assertEquals("Welcome", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
		assertTrue(list.getChildAt(0).findViewById(R.id.unread_view).isShown());

		shadowOf(list).performItemClick(0);
		NoticeDetailActivity detail = next(NoticeDetailActivity.class);
		settle();
		assertEquals(detail.getString(R.string.notice_details_title_system), detail.getBaseTitle());
		assertEquals("System", ((TextView) detail.findViewById(R.id.text_department)).getText().toString());
		synchronized (store()) {
			// notices(false) gives the system notices.
			assertTrue(store().notices(false).get(0).readBy.contains(store().user("bob").xid));
		}

		click(detail, R.id.base_title);
		// Back on the index, the list refreshes and the mark is hidden.
		returnTo(index, detail);
		waitFor("the notice shown as read", () -> list.getChildCount() == 1
				&& !list.getChildAt(0).findViewById(R.id.unread_view).isShown());
	}
}
