package cn.ks.yun.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import cn.ixdetor.android.kss.EkpKssService;
import cn.ixdetor.android.kss.KssTransService;
import cn.ixdetor.android.kss.MidConstants;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.home.IndexActivity;

/**
 * Base of the file job tests: a device on Wi-Fi with its storage mounted and the app's transfer
 * service bound as Android would bind it, and the steps through the file lists.
 */
public abstract class OpenJobTestCase extends AppTestCase {
	private final List<String> transferred = new ArrayList<>();

	@Before
	public void startDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent bind = new Intent(MidConstants.ACTION_SERV_TRANS).setPackage(app.getPackageName());
		EkpKssService service = Robolectric.buildService(EkpKssService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, EkpKssService.class), service.onBind(bind));
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("status", 0) == 1406) {
					transferred.add(intent.getStringExtra("file_name"));
				}
			}
		}, new IntentFilter(KssTransService.ACTION_TRANS));
	}

	/** Waits for the transfer service's update thread to end: it is static, and would serve the next test's service. */
	@After
	public void stopTransfers() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("UpdateTransThread")) {
				thread.join(10000);
			}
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

	protected long teamXid() {
		synchronized (store()) {
			return store().findShared("/Team").xid;
		}
	}

	/** The home page's list of the shared roots, once it holds Team. */
	protected ListView roots(IndexActivity index) {
		ListView roots = ((ViewPager) index.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.myList);
		waitFor("the shared roots", () -> names(roots).contains("Team"));
		return roots;
	}

	/** Taps Team on the home page: its list, once it holds this name. */
	protected ListView openTeam(IndexActivity index, String name) {
		tap(roots(index), "Team");
		ListView list = folderList(index, teamXid());
		waitFor("Team's items", () -> names(list).contains(name));
		return list;
	}

	/** The list of the folder's page, once the app has opened it. */
	protected ListView folderList(IndexActivity index, long xid) {
		Fragment[] page = new Fragment[1];
		waitFor("the folder's page", () -> (page[0] = index.getSupportFragmentManager().findFragmentByTag("file" + xid)) != null
				&& page[0].getView() != null);
		return page[0].getView().findViewById(R.id.lv_share);
	}

	/** Taps the row of this name. */
	protected void tap(ListView list, String name) {
		int position = names(list).indexOf(name);
		assertTrue(name + " not listed", position >= 0);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		settle();
	}

	/** Opens the row's menu and taps one of its actions. */
	protected void rowAction(ListView list, String name, int action) {
		int position = names(list).indexOf(name);
		assertTrue(name + " not listed", position >= 0);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		click(row.findViewById(R.id.file_operation_bar_icon));
		click(row.findViewById(action));
	}

	/** The names the list shows, in its order. */
	protected static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof XFile) {
				names.add(((XFile) adapter.getItem(i)).getName());
			}
		}
		return names;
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
}
