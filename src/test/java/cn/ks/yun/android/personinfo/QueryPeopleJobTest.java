/*
 * Alice opens a shared folder's member picker and searches for carol by name. She picks carol from
 * the results and comes back to find her in the members list with a default role. Saving with the
 * subfolder question cancelled stores that role on the folder itself.
 */
package cn.ks.yun.android.personinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.home.IndexActivity;

/** Find a person by name from the share settings, add them and grant (not to the subfolders). */
public class QueryPeopleJobTest extends FileJobTestCase {

	@Test
	public void personFoundByNameIsAddedAndGranted() {
		IndexActivity index = loginAs("alice", "alice123");
		rowAction(index, "Team", R.id.action_share_people);
		SelectPeopleActivity select = next(SelectPeopleActivity.class);
		ListView members = select.findViewById(R.id.lv_listview);
		// rowWith fails if bob's row is missing, so the list must have loaded before the search
		// starts.
		rowWith(members, "Bob Builder");

		click(select, R.id.people_search);
		QueryPeopleActivity query = next(QueryPeopleActivity.class);
		type(query, R.id.v_name, "Carol");
		click(query, R.id.v_search);
		clickRow(rowWith(query.findViewById(R.id.v_listview), "Carol Seller"));
		// Returns from the query screen to the picker, which then holds the chosen person as a new
		// row.
		returnTo(select, query);
		View carol = rowWith(members, "Carol Seller");
		// A newly added person shows the role text for code 273, the same code the store is
		// expected to hold below.
		assertEquals(SybedorApplication.getRole(273), ((TextView) carol.findViewById(R.id.share_role)).getText().toString());

		click(select, R.id.radio_ok);
		// Cancel declines applying the roles to subfolders, yet the save itself still goes
		// through.
		clickDialogButton(select.getString(R.string.cancel));
		assertEquals(select.getString(R.string.set_success), waitForToast());
		assertTrue(select.isFinishing());
		synchronized (store()) {
			// The store is read under its lock, since the server thread writes to it.
			assertEquals(Integer.valueOf(273), store().findShared("/Team").perms.get(store().user("carol").xid));
		}
	}
}
