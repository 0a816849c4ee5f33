/*
 * Drives the company-notice screens against the server replacement: each test logs in with
 * loginAs, works the "msg" tab and checks both the views and the store, reading store() only while
 * holding its monitor. The pop-up tests first take NoticeService's handler through noticeRounds,
 * then issue notices and move the main looper's clock a minute on so that the service runs another
 * round. nextRound repeats that step and settles the screens. Each test that takes the handler
 * ends by quitting its looper.
 */
package cn.ks.yun.android.biz.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cloudserver.Store;
import cn.ixdetor.android.URLConstant;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/**
 * Company notices. Bob issues one from the "msg" tab (every user has its "+"), lists and reads it;
 * an empty one is refused; a notice issued meanwhile pops up for bob through NoticeService.
 */
public class CompanyNoticeJobTest extends AppTestCase {

	@Test
	public void issueListAndReadNotice() {
		IndexActivity index = loginAs("bob", "bob123");
		click(index, R.id.mMsgBtn);
		// A tab is a radio button: a click checks it (no click listener, so performClick answers false).
		index.findViewById(R.id.tab_company).performClick();
		// Lets the company page load before the "+" is used.
		settle();
		click(index, R.id.base_add_btn);
		CreateNoticeActivity create = next(CreateNoticeActivity.class);
		type(create, R.id.edit_title, "Office move");
		type(create, R.id.edit_content, "We move to the new office on Monday.");
		type(create, R.id.edit_issuer, "Facilities");
		click(create, R.id.base_action_btn);
		// Success means both the toast and the creating screen finishing.
		assertEquals(create.getString(R.string.notice_issue_success), waitForToast());
		assertTrue(create.isFinishing());
		Store.Notice notice;
		synchronized (store()) {
			// emptyNoticeIsRefused finds no company notices after a refusal, so index 0 here is
			// the one just issued.
			notice = store().notices(true).get(0);
		}
		assertEquals("Facilities", notice.issuer);
		// contains, not equals: the stored content may hold more than the typed text.
		assertTrue(notice.content.contains("We move to the new office on Monday."));

		ListView list = companyList(index);
		// The list fills in later, so the test waits for its row.
		waitFor("the notice listed", () -> list.getChildCount() == 1);
		assertEquals("Office move", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
		assertTrue(list.getChildAt(0).findViewById(R.id.unread_view).isShown());

		shadowOf(list).performItemClick(0);
		NoticeDetailActivity detail = next(NoticeDetailActivity.class);
		settle();
		assertEquals("Office move", ((TextView) detail.findViewById(R.id.notice_detail_title)).getText().toString());
		synchronized (store()) {
			// Opening the detail is what records bob's xid as a reader on the server.
			assertTrue(notice.readBy.contains(store().user("bob").xid));
		}
		click(detail, R.id.base_title);
		assertTrue(detail.isFinishing());
		// Once the index resumes in place of the detail, the row must lose its unread mark.
		returnTo(index, detail);
		waitFor("the notice shown as read", () -> list.getChildCount() == 1
				&& !list.getChildAt(0).findViewById(R.id.unread_view).isShown());
	}

	@Test
	public void emptyNoticeIsRefused() {
		IndexActivity index = loginAs("alice", "alice123");
		click(index, R.id.mMsgBtn);
		click(index, R.id.base_add_btn);
		CreateNoticeActivity create = next(CreateNoticeActivity.class);
		click(create, R.id.base_action_btn);
		assertEquals(create.getString(R.string.notice_title_ablank), waitForToast());
		assertFalse(create.isFinishing());
		settle();
		synchronized (store()) {
			assertTrue(store().notices(true).isEmpty());
		}
	}

	@Test
	public void newNoticePopsUpWithRedDot() throws Exception {
		IndexActivity index = loginAs("bob", "bob123");
		// Taking the first round before issuing makes the notice new to the round that follows.
		Handler rounds = noticeRounds();
		settle();
		issueAsAlice("Fire drill");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		View dot = index.findViewById(R.id.msg_red);
		waitFor("the red dot", dot::isShown);
		click(index, R.id.mMsgBtn);
		// Opening the tab hides the red dot.
		assertFalse(dot.isShown());
		index.findViewById(R.id.tab_company).performClick();
		ListView list = companyList(index);
		waitFor("the notice listed", () -> list.getChildCount() == 1);
		assertEquals("Fire drill", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());

		// The next round asks which notices exist: an unread one stays listed.
		nextRound(rounds);
		// The round neither removes the unread notice nor adds it a second time.
		assertEquals(1, list.getAdapter().getCount());
		// Quitting the looper ends the service's rounds with the test.
		rounds.getLooper().quit();
	}

	@Test
	public void listedNoticesAreNotPoppedAgain() {
		IndexActivity index = loginAs("bob", "bob123");
		Handler rounds = noticeRounds();
		for (String title : new String[] {"Fire drill", "Roll call"}) {
			issueAsAlice(title);
		}
		click(index, R.id.mMsgBtn);
		index.findViewById(R.id.tab_company).performClick();
		ListView list = companyList(index);
		waitFor("both notices listed", () -> list.getAdapter().getCount() == 2);

		// Both notices are already listed, so the round must add neither.
		nextRound(rounds);
		assertEquals(2, list.getAdapter().getCount());
		rounds.getLooper().quit();
	}

	@Test
	public void noticesPoppedIntoAnEmptyListAreNotListedAgainAtItsEnd() {
		IndexActivity index = loginAs("bob", "bob123");
		Handler rounds = noticeRounds();
		click(index, R.id.mMsgBtn);
		index.findViewById(R.id.tab_company).performClick();
		// The page is shown empty before any notice exists.
		settle();
		ListView list = companyList(index);
		for (int i = 0; i < 6; i++) {
			issueAsAlice("Notice " + i);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor("the notices popped", () -> list.getAdapter().getCount() == 6);

		// Flinging to the end reaches the list's footer; its count must stay 6, so no popped
		// notice is listed twice.
		list.fling(100000);
		settle();
		assertEquals(6, list.getAdapter().getCount());
		rounds.getLooper().quit();
	}

	/** Runs NoticeService as Android would and waits for its first round: the handler that schedules its rounds. */
	private Handler noticeRounds() {
		// Reads the service's private handler by reflection.
		Handler rounds = ReflectionHelpers.getField(service(NoticeService.class), "mNoticeHandler");
		// A round counts as done once the handler holds message 1 again and its looper is idle.
		waitFor("the service's first round", () -> rounds.hasMessages(1) && shadowOf(rounds.getLooper()).isIdle());
		return rounds;
	}

	/** A minute on: the service's next round, and what it brings to the screens. */
	private void nextRound(Handler rounds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor("the service's next round", () -> rounds.hasMessages(1) && shadowOf(rounds.getLooper()).isIdle());
		settle();
	}

	/** Alice issues a company notice from her own client. */
	private void issueAsAlice(String title) {
		// The title goes into the JSON unescaped, so it must hold no double quote or backslash.
		post(URLConstant.URI_COMPANY_NOTICE_CREATE, "{\"token\":\"" + tokenOf("alice", "alice123")
				+ "\",\"title\":\"" + title + "\",\"content\":\"<p>Soon.</p>\"}");
	}

	/** The list of the company notices page. */
	private static ListView companyList(IndexActivity index) {
		// getView is only there once the company tab has been shown, so callers click the tab
		// first.
		View page = index.getSupportFragmentManager().findFragmentByTag("msg").getChildFragmentManager()
				.findFragmentByTag("company").getView();
		return page.findViewById(R.id.v_listview);
	}
}
