/*
 * Runs bob through the row menu on a folder shared in the team, first subscribing and then
 * unsubscribing. After each action it checks the server's subscriber set and then the row's
 * subscribe flag. Both checks poll, because the request and the list refresh happen off the test
 * thread.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cloudserver.Preconditions;
import cn.ks.yun.android.FileJobTestCase;

/** The row's subscribe and unsubscribe actions on a shared folder. */
public class SubscribeJobTest extends FileJobTestCase {

	@Test
	public void subscribesAndUnsubscribes() throws Exception {
		// Alice creates the folder in the team, so bob reaches it only through the team share, not
		// as his own file.
		Preconditions.folder(store(), "alice", team(), "News");
		long bob = store().user("bob").xid;
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		rowAction(index, "News", R.id.action_subscribe);
		// The server is checked first, so the row's flag is only awaited once bob's id is actually
		// in the subscriber set.
		waitForServer("the subscription", st -> st.findShared("/Team/News").subscribers.contains(bob));
		waitFor("the row subscribed", () -> file(index, "News").subscribe == 1);

		rowAction(index, "News", R.id.action_unsubsribe);
		waitForServer("the unsubscription", st -> st.findShared("/Team/News").subscribers.isEmpty());
		waitFor("the row unsubscribed", () -> file(index, "News").subscribe == 0);
		// The success toast is only asserted for the unsubscribe step.
		assertEquals(index.getString(R.string.unsubscribe_success), waitForToast());
	}
}
