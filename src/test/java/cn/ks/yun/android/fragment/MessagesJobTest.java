package cn.ks.yun.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.ixdetor.android.URLConstant;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.filebrowser.activity.FileBrowserActivity;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.message.PullMessageService;

/**
 * The messages of the "msg" tab. Alice's folders in the shared root bob edits are the events
 * that give bob messages: the list shows them, a tap opens the folder, and polling brings new ones
 * with a notification that leads to the tab. The folder's transfers button leads to the "trans" tab.
 */
public class MessagesJobTest extends AppTestCase {

	@Test
	public void messagesListOpenAndArriveByPolling() throws Exception {
		IndexActivity index = loginAs("bob", "bob123");
		settle();
		String alice = tokenOf("alice", "alice123");
		long team = store().findShared("/Team").xid;
		folder(alice, team, "Plans");

		click(index, R.id.mMsgBtn);
		ListView list = index.findViewById(R.id.v_listview);
		waitFor("the message", () -> list.getChildCount() == 1);
		TextView title = list.getChildAt(0).findViewById(R.id.title);
		assertEquals("Alice Admin创建了文件夹《Plans》", title.getText().toString());

		click(list.getChildAt(0).findViewById(R.id.click_view));
		FileBrowserActivity folder = next(FileBrowserActivity.class);
		assertEquals(team, folder.getIntent().getLongExtra("parent_id", 0));
		settle();
		// Its transfers button opens the single-task IndexActivity, which gets the intent, on the "trans" tab.
		click(folder, R.id.activity_bt_music);
		Intent trans = shadowOf(folder).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), trans.getComponent().getClassName());
		ReflectionHelpers.callInstanceMethod(index, "onNewIntent", ClassParameter.from(Intent.class, trans));
		settle();
		assertTrue(index.findViewById(R.id.mTransBtn).isSelected());
		click(index, R.id.mMsgBtn);
		click(folder, R.id.base_title);
		assertTrue(folder.isFinishing());

		folder(alice, team, "Specs");
		SwipeRefreshLayout refresh = index.findViewById(R.id.refresh_layout);
		// A pull shows the spinner and calls the page's listener once the spinner's animation ends (no
		// frames are drawn here, so the listener is called as that end would).
		refresh.setRefreshing(true);
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
		waitFor("the pulled message", () -> list.getAdapter().getCount() == 2 && !refresh.isRefreshing());
		assertEquals("Alice Admin创建了文件夹《Specs》", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

		click(index, R.id.mIndexBtn);
		folder(alice, team, "Drafts");
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The polling that the server's push config asked for: its alarm starts the service.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		service(PullMessageService.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View dot = index.findViewById(R.id.msg_red);
		waitFor("the notification and the red dot", () -> shadowOf(nm).size() == 1 && dot.isShown());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Alice Admin创建了文件夹《Drafts》", shadowOf(n).getContentText().toString());

		// A tap on the notification: IndexActivity is single-task, so the running one gets its intent.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		ReflectionHelpers.callInstanceMethod(index, "onNewIntent", ClassParameter.from(Intent.class, tap));
		settle();
		assertTrue(list.isShown());
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(dot.isShown());
	}

	/** A folder that alice's own client makes in a shared folder. */
	private void folder(String token, long parent, String name) throws Exception {
		post(URLConstant.URI_NEW_SHARE_FOLDER, "{\"token\":\"" + token + "\",\"xid\":" + parent + ",\"name\":\"" + name + "\"}");
	}
}
