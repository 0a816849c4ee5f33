/*
 * Covers the two ways a shared folder's members are shown. The creator gets the editable picker,
 * where changes are only sent to the server when the save button is pressed. Rows are changed in
 * place and roles are chosen from a dialog. An editor gets a separate read-only list.
 */
package cn.ks.yun.android.personinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.home.IndexActivity;

/**
 * Share settings of a shared folder. Its creator adds a member from the company's tree, sets
 * roles, removes a department and grants down to the subfolders; an editor only sees the members.
 */
public class ShareSettingJobTest extends FileJobTestCase {

	@Test
	public void creatorGrantsRoles() {
		IndexActivity index = loginAs("alice", "alice123");
		rowAction(index, "Team", R.id.action_share_people);
		SelectPeopleActivity select = next(SelectPeopleActivity.class);
		// Lets the member list load before it is counted.
		settle();
		ListView members = select.findViewById(R.id.lv_listview);
		// Three rows before any change.
		assertEquals(3, members.getAdapter().getCount());
		// The action bar's button explains the roles.
		click(select, R.id.base_action_btn);
		clickDialogButton(select.getString(R.string.i_know));
		// After the helper runs, the list has grown by exactly one row.
		addSalesAndCarol(select);
		assertEquals(4, members.getAdapter().getCount());

		// Removes the Sales department by its row's own delete button, not through the role
		// dialog.
		click(rowWith(members, "Sales").findViewById(R.id.popmenu_delect));
		clickRow(rowWith(members, "Carol Seller"));
		// A row tap opens a role dialog, and the role is picked by its label in that dialog's view
		// tree.
		clickRow(rowWith(ShadowDialog.getLatestDialog().getWindow().getDecorView(), select.getString(R.string.shared_image_role_operator)));
		clickRow(rowWith(members, "Bob Builder"));
		// Bob's role is set to none, which the store later reports as role 0.
		clickRow(rowWith(ShadowDialog.getLatestDialog().getWindow().getDecorView(), select.getString(R.string.shared_image_role_none)));
		click(select, R.id.radio_ok);
		// Confirm applies the roles to the subfolders too.
		clickDialogButton(select.getString(R.string.confirm));
		assertEquals(select.getString(R.string.set_success), waitForToast());
		assertTrue(select.isFinishing());
		// The checks read the store's computed role, not the raw permission map, except for the
		// map's final size.
		synchronized (store()) {
			Store.Node team = store().findShared("/Team");
			assertEquals(4369, store().role(store().user("carol"), team));
			assertEquals(0, store().role(store().user("bob"), team));
			// Three permission entries remain after Sales was removed and the roles changed.
			assertEquals(3, team.perms.size());
		}
	}

	/**
	 * Bob opening the same action lands on FileSharedPeopleActivity instead of the picker, which
	 * shows the member type and role as text.
	 */
	@Test
	public void editorSeesMembersReadOnly() {
		IndexActivity index = loginAs("bob", "bob123");
		rowAction(index, "Team", R.id.action_share_people);
		FileSharedPeopleActivity people = next(FileSharedPeopleActivity.class);
		ListView members = people.findViewById(R.id.v_listview);
		View sales = rowWith(members, "Sales");
		assertEquals(people.getString(R.string.department_text), ((TextView) sales.findViewById(R.id.type)).getText().toString());
		// The department row shows the role text for code 273.
		assertEquals(SybedorApplication.getRole(273), ((TextView) sales.findViewById(R.id.v_auth)).getText().toString());
		View bob = rowWith(members, "Bob Builder");
		assertEquals(people.getString(R.string.person_text), ((TextView) bob.findViewById(R.id.type)).getText().toString());
		assertEquals(3, members.getAdapter().getCount());
	}
}
