package cn.ks.yun.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import cloudserver.Store;

import cn.ks.yun.android.bean.ShareMember;
import cn.ks.yun.android.bean.XFile;

/** Job tests on the file lists: finds the list shown, its rows by name, and drives a row and its actions. */
public abstract class FileJobTestCase extends AppTestCase {

	/** The list the user sees now, the one on top (the index page shown, the folder opened, the level picked last). */
	protected static ListView shownList(Activity activity) {
		ListView list = shownList(activity.getWindow().getDecorView());
		assertTrue("no list shown", list != null);
		return list;
	}

	private static ListView shownList(View view) {
		// A list with no rows hides itself behind its empty view: its parent tells whether it is on screen.
		if (view instanceof ListView && ((View) view.getParent()).isShown()) {
			return (ListView) view;
		}
		ListView found = null;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				// A pager's pages stand side by side; its smooth scroll does not run here, so the page is its current item.
				if (!(view instanceof ViewPager) || child.getLeft() == ((ViewPager) view).getCurrentItem() * view.getWidth()) {
					ListView list = shownList(child);
					found = list != null ? list : found;
				}
			}
		}
		return found;
	}

	protected static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof XFile) {
				names.add(((XFile) item).getName());
			} else if (item instanceof ShareMember) {
				names.add(((ShareMember) item).getDisplayName());
			}
		}
		return names;
	}

	/** Waits for the shown list to carry a row of this name, and returns its position. */
	protected int row(Activity activity, String name) {
		waitFor(name + " in the list", () -> names(shownList(activity)).contains(name));
		return names(shownList(activity)).indexOf(name);
	}

	/** The file a row of the shown list stands for. */
	protected XFile file(Activity activity, String name) {
		return (XFile) shownList(activity).getAdapter().getItem(row(activity, name));
	}

	/** Taps a row: opens the folder or the file. */
	protected void tap(Activity activity, String name) {
		int position = row(activity, name);
		ListView list = shownList(activity);
		shadowOf(list).performItemClick(position);
		settle();
	}

	/** Enters multi-select with a long press on the list, then taps each row to select it. */
	protected void select(Activity activity, String... names) {
		ListView list = shownList(activity);
		int first = row(activity, names[0]);
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(activity, names[0]), first, first);
		for (String name : names) {
			tap(activity, name);
		}
	}

	/** The row's view as the list shows it now. */
	protected View rowView(Activity activity, String name) {
		int position = row(activity, name);
		ListView list = shownList(activity);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Opens a row's action menu and, once the action is shown, clicks it. */
	protected void rowAction(Activity activity, String name, int actionId) {
		waitFor("the action of " + name, () -> {
			View row = rowView(activity, name);
			if (row == null) {
				return false;
			}
			if (row.findViewById(R.id.file_menu_container).getVisibility() != View.VISIBLE) {
				row.findViewById(R.id.file_operation_bar_icon).performClick();
			}
			return row.findViewById(actionId).isShown();
		});
		click(rowView(activity, name).findViewById(actionId));
	}

	/** Once a screen started for a result has finished, hands its result to the caller, as Android does. */
	protected void returnTo(Activity caller, Activity finished) {
		waitFor(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
		// Robolectric files requests by intent filter, which tells no two levels of one picker apart: the request is found by its intent.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
			if (started.intent == finished.getIntent()) {
				shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
				settle();
				return;
			}
		}
		fail(finished.getClass().getSimpleName() + " was not started for a result");
	}

	/** Waits until the server's state meets the condition (read under its lock). */
	protected void waitForServer(String what, Predicate<Store> condition) {
		waitFor(what, () -> {
			synchronized (store()) {
				return condition.test(store());
			}
		});
	}

	/** Types into the field of the dialog shown last. */
	protected static void typeInDialog(int id, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(id);
		assertTrue("field missing or not shown", edit != null && edit.isShown());
		edit.setText(text);
	}
}
