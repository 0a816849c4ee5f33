package cn.ks.yun.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import cloudserver.Store;
import cn.ixdetor.android.kss.KssTransService;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.biz.share.ShareSettingActivity;
import cn.ks.yun.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.ks.yun.android.home.IndexActivity;

/**
 * Job tests on the file lists: finds the list shown, its rows by name, and drives a row and its actions; the
 * transfer list's rows; files on the device's storage; waits for the server and for the transfers.
 */
public abstract class FileJobTestCase extends AppTestCase {
	private final List<String> transferred = new ArrayList<>();

	/** Notes each transfer the transfer service reports done. */
	@Before
	public void listenToTransfers() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("status", 0) == 1406) {
					transferred.add(intent.getStringExtra("file_name"));
				}
			}
		}, new IntentFilter(KssTransService.ACTION_TRANS));
	}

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

	/** The names of the cloud files or local files the list shows, in its order. */
	protected static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof XFile) {
				names.add(((XFile) item).getName());
			} else if (item instanceof File) {
				names.add(((File) item).getName());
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

	/** Waits for the shown list to lay out a row of this name, and returns the row's view. */
	protected View rowView(Activity activity, String name) {
		View[] row = new View[1];
		waitFor(name + " in the list", () -> {
			ListView list = shownList(activity);
			return (row[0] = list.getChildAt(names(list).indexOf(name) - list.getFirstVisiblePosition())) != null;
		});
		return row[0];
	}

	/** Taps a row of the shown list: opens the folder or the file, or selects it. */
	protected void tap(Activity activity, String name) {
		clickRow(rowView(activity, name));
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

	/**
	 * From the members screen (SelectPeopleActivity), adds the company's Sales department and carol in
	 * ShareSettingActivity's tree, then returns to it.
	 */
	protected void addSalesAndCarol(Activity members) {
		click(members, R.id.share_add);
		ShareSettingActivity setting = next(ShareSettingActivity.class);
		View top = setting.getWindow().getDecorView();
		clickRow(rowWith(top, "Example Corp"));
		clickRow(rowWith(top, "Sales"));
		click(rowWith(top, "Carol Seller(carol)").findViewById(R.id.share_check));
		click(setting, R.id.base_action_btn);
		returnTo(members, setting);
	}

	/** Opens a row's action menu and, once the action is shown, clicks it. */
	protected void rowAction(Activity activity, String name, int actionId) {
		View[] action = new View[1];
		waitFor("the action of " + name, () -> {
			View row = rowView(activity, name);
			if (row.findViewById(R.id.file_menu_container).getVisibility() != View.VISIBLE) {
				row.findViewById(R.id.file_operation_bar_icon).performClick();
			}
			return (action[0] = row.findViewById(actionId)).isShown();
		});
		click(action[0]);
	}

	/** Waits until the server's state meets the condition (read under its lock). */
	protected void waitForServer(String what, Predicate<Store> condition) {
		waitFor(what, () -> {
			synchronized (store()) {
				return condition.test(store());
			}
		});
	}

	/** The shared root Team of the seed. */
	protected Store.Node team() {
		synchronized (store()) {
			return store().findShared("/Team");
		}
	}

	/** Waits until the transfer service has told the app that a transfer of this file is done. */
	protected void waitForTransfer(String fileName) {
		waitFor("the transfer of " + fileName, () -> transferred.contains(fileName));
		settle();
	}

	/** Tells the app, as the system does, that this activity is the one on top. */
	protected static void onTop(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** This many pseudo-random bytes. */
	protected static byte[] bytes(int size, long seed) {
		byte[] bytes = new byte[size];
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	/** A file of this many pseudo-random bytes on the device's storage. */
	protected static File localFile(String name, int size, long seed) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes(size, seed));
		return file;
	}

	/** A small PNG image of one colour. */
	protected static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 4; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * The upload button of the folder shown, the local files chosen in the list the user opens there (all
	 * files, or a category), and the upload.
	 */
	protected void uploadChosen(IndexActivity index, int listButton, File... files) {
		click(index, R.id.mUpload);
		LocalFileBrowserActivity local = next(LocalFileBrowserActivity.class);
		click(local, listButton);
		for (File f : files) {
			tap(local, f.getName());
		}
		click(local, R.id.file_upload_operation_pan_confirm);
		assertTrue(local.isFinishing());
	}

	/** The row the transfer list shows for this file name, or null. */
	protected static View transferRow(Activity activity, String name) {
		View t = find(activity.getWindow().getDecorView(),
				v -> v.getId() == R.id.tv_name && v.isShown() && name.contentEquals(((TextView) v).getText()));
		return t == null ? null : (View) t.getParent().getParent();
	}

	/** The text a transfer row shows in one of its fields (state, progress, time), or null when it is hidden. */
	protected static String transferText(Activity activity, String name, int id) {
		View row = transferRow(activity, name);
		TextView t = row == null ? null : row.findViewById(id);
		return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
	}

	/** Taps a transfer row. */
	protected void tapTransfer(Activity activity, String name) {
		View row = transferRow(activity, name);
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		clickRow(row);
	}
}
