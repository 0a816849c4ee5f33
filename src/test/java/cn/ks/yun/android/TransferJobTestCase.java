package cn.ks.yun.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cloudserver.Store;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.ks.yun.android.home.IndexActivity;

/**
 * Job tests of the transfers: files made on the device's storage, the file lists and their rows, the
 * transfer list's rows, and files put on the server through the app's transfer service.
 */
public abstract class TransferJobTestCase extends AppTestCase {

	/** A file of this many pseudo-random bytes on the device's storage. */
	protected static File localFile(String name, int size, long seed) throws Exception {
		byte[] bytes = new byte[size];
		new Random(seed).nextBytes(bytes);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** A live node of the shared tree ("/Team/a.txt"), or null. */
	protected Store.Node sharedNode(String path) {
		synchronized (store()) {
			return store().findShared(path);
		}
	}

	/** Puts local files into a shared folder through the app's transfer service, and waits for them there. */
	protected void uploadByService(IndexActivity index, String folder, File... files) throws Exception {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getPath();
		}
		index.mTransService.addUploadTask(index.getCurrentAccount(), sharedNode(folder).xid, paths, null, null);
		for (File f : files) {
			waitFor(f.getName() + " on the server", () -> sharedNode(folder + "/" + f.getName()) != null);
		}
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

	/** The file list the user sees now (the index page shown, or the folder opened). */
	private static ListView shownList(Activity activity) {
		ListView list = shownList(activity.getWindow().getDecorView());
		assertTrue("no file list shown", list != null);
		return list;
	}

	private static ListView shownList(View view) {
		if (view instanceof ListView && view.isShown() && ((ListView) view).getAdapter() != null) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = shownList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The names of the cloud files or local files the list the user sees now shows (none while it is hidden). */
	protected static List<String> shownNames(Activity activity) {
		ListView list = shownList(activity.getWindow().getDecorView());
		return list == null ? new ArrayList<>() : names(list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof XFile || item instanceof File) {
				names.add(item instanceof XFile ? ((XFile) item).getName() : ((File) item).getName());
			}
		}
		return names;
	}

	/** Waits for the shown list to carry a row of this name, and taps it. */
	protected void tap(Activity activity, String name) {
		waitFor(name + " in the list", () -> shownNames(activity).contains(name));
		ListView list = shownList(activity);
		shadowOf(list).performItemClick(names(list).indexOf(name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a row's action menu and clicks one of its actions. */
	protected void rowAction(Activity activity, String name, int actionId) {
		waitFor(name + " in the list", () -> shownNames(activity).contains(name));
		settle();
		ListView list = shownList(activity);
		View row = list.getChildAt(names(list).indexOf(name) - list.getFirstVisiblePosition());
		if (row.findViewById(R.id.file_menu_container).getVisibility() != View.VISIBLE) {
			click(row.findViewById(R.id.file_operation_bar_icon));
		}
		click(row.findViewById(actionId));
	}

	/** The row the transfer list shows for this file name, or null. */
	protected static View transferRow(Activity activity, String name) {
		TextView t = nameView(activity.getWindow().getDecorView(), name);
		return t == null ? null : (View) t.getParent().getParent();
	}

	private static TextView nameView(View view, String name) {
		if (view.getId() == R.id.tv_name && view.isShown() && name.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = nameView(((ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text a transfer row shows in one of its fields (state, progress, time), or null when it is hidden. */
	protected static String transferText(Activity activity, String name, int id) {
		View row = transferRow(activity, name);
		TextView t = row == null ? null : row.findViewById(id);
		return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
	}

	/** Taps a transfer row. */
	protected void tapTransfer(Activity activity, String name) {
		View v = transferRow(activity, name);
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		ListView list = (ListView) v.getParent();
		shadowOf(list).performItemClick(list.getPositionForView(v));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
