package cn.ks.yun.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cloudserver.CloudServer;
import cloudserver.Store;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.kss.EkpKssService;
import cn.ixdetor.android.kss.MidConstants;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.InitURLActivity;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.home.LogoActivity;
import cn.ks.yun.android.lock.gesturelock.LockConfig;
import cn.ks.yun.android.setting.SettingActivity;

/**
 * Base of the job tests: a fresh cloud-server replacement on 127.0.0.1 (a free port, a temporary data
 * folder) for each test, and the app driven through its own screens. Robolectric only records the
 * activities the app starts; {@link #next} builds the next one as Android would. HTTP answers come back
 * on the main looper from other threads, so {@link #waitFor} idles the looper (moving its clock on, which
 * also runs the app's delayed jumps) until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static final long TIMEOUT_MS = 10000;
	/** The app's requests in flight (see countRequests). */
	private static final AtomicInteger requests = new AtomicInteger();

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();
	protected CloudServer server;
	private int toastsSeen;

	@Before
	public void startServer() throws Exception {
		// Robolectric keeps static fields from one test to the next, and the application has made its
		// own before this runs: these would hold the last test's database, preferences and activity count.
		forget(Dao.class, "db");
		SybedorApplication.dbUtils = Dao.getInstance(RuntimeEnvironment.getApplication());
		forget(LockConfig.class, "config");
		BasicActivity.sessionDepth = 0;
		// Robolectric creates no service on bindService: it hands the connection the binder set here. The
		// app's transfer service is created as Android would create it, and bound by its action.
		Application app = RuntimeEnvironment.getApplication();
		Intent trans = new Intent(MidConstants.ACTION_SERV_TRANS).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(trans,
				new ComponentName(app, EkpKssService.class), Robolectric.buildService(EkpKssService.class, trans).create().get().onBind(trans));
		// The device has its storage mounted, with 1 GiB free, and is on Wi-Fi (Robolectric's defaults:
		// storage removed and full, a mobile network, on which transfers wait).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		countRequests();
		server = new CloudServer(0, temp.newFolder("cloud"));
		server.start();
		giveTerm();
	}

	/**
	 * The replacement gives no company a term, and the app refuses an ended one (the login's 3020, a public-cloud admin's
	 * expiry dialog): the jobs behind that check run in the seeded company, which the test gives a year's term here.
	 */
	protected void giveTerm() {
		store().domain(store().domainIdent).expire = 365L * 24 * 3600;
	}

	/**
	 * Lets the app's transfer service come to rest (its TransThreads and UpdateThread end: they would go
	 * on with this test's settings against the next test's content provider), stops the server, then waits
	 * for the requests still running to fail, so that none calls back into the next test.
	 */
	@After
	public void stopServer() throws Exception {
		Set<String> transfers = Set.of("transthread", "UpdateTransThread");
		for (long end = System.nanoTime() + TIMEOUT_MS * 1000000; System.nanoTime() < end
				&& Thread.getAllStackTraces().keySet().stream().anyMatch(t -> transfers.contains(t.getName())); ) {
			Thread.sleep(5);
		}
		server.stop();
		for (long end = System.nanoTime() + TIMEOUT_MS * 1000000; requests.get() > 0 && System.nanoTime() < end; ) {
			Thread.sleep(5);
		}
	}

	/** Makes a network of this type (ConnectivityManager.TYPE_...) the device's active one. */
	protected static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Has the (static) pool the xUtils replacement sends the app's requests on count each of its threads while
	 * it lives, and end it once its request is done. The pool's own counts (active, task and completed alike)
	 * miss a request handed to an idle thread that has not started it yet; here no thread idles, so a request
	 * goes to a thread still counted or to one made, and counted, in the call that hands it over.
	 */
	private static void countRequests() throws Exception {
		Field field = HttpUtils.class.getDeclaredField("EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
		pool.setThreadFactory(worker -> {
			requests.incrementAndGet();
			return new Thread(() -> {
				try {
					worker.run();
				} finally {
					requests.decrementAndGet();
				}
			});
		});
		pool.setKeepAliveTime(1, TimeUnit.NANOSECONDS);
	}

	private static void forget(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	protected Store store() {
		return server.store();
	}

	/** What the user types in the server-address screen. */
	protected String address() {
		return "127.0.0.1:" + server.getPort();
	}

	/** Starts the app as the launcher does. */
	protected LogoActivity launch() {
		toastsSeen = ShadowToast.shownToastCount();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals("the launcher's activity", LogoActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LogoActivity.class, intent).setup().get();
	}

	/** A first start up to the login screen: the launcher, then the server's address typed and saved. */
	protected LoginActivity startToLogin() {
		launch();
		InitURLActivity init = next(InitURLActivity.class);
		type(init, R.id.id_ip_apk, address());
		click(init, R.id.id_save_url);
		return next(LoginActivity.class);
	}

	/** A first start and a login to the seeded domain: the IndexActivity the login opens. */
	protected IndexActivity loginAs(String user, String password) {
		submitLogin(startToLogin(), user, password);
		return next(IndexActivity.class);
	}

	/** Types the seeded domain, the user and the password into the login screen, and submits them. */
	protected void submitLogin(LoginActivity login, String user, String password) {
		type(login, R.id.login_et_company, store().domainIdent);
		type(login, R.id.login_et_username, user);
		type(login, R.id.login_et_password, password);
		click(login, R.id.login_btn_submit);
	}

	/** Logs out as the user does: the "my" tab, the settings, log out, confirmed. */
	protected void logOut(IndexActivity index) {
		SettingActivity setting = openSettings(index);
		click(setting, R.id.layout_logout);
		clickDialogButton(setting.getString(R.string.ok));
	}

	/** The settings, from the "my" tab. */
	protected SettingActivity openSettings(IndexActivity index) {
		click(index, R.id.mMyBtn);
		click(index, R.id.tv_settings);
		return next(SettingActivity.class);
	}

	/**
	 * Waits for the app to start an activity of this class (from any screen or context), then creates,
	 * starts and resumes it with the intent it was given. Other activities started meanwhile are dropped.
	 */
	protected <T extends Activity> T next(Class<T> type) {
		List<String> others = new ArrayList<>();
		Intent[] found = new Intent[1];
		try {
			waitFor(type.getSimpleName() + " to start", () -> {
				for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
					if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
						found[0] = i;
						return true;
					}
					others.add(String.valueOf(i.getComponent()));
				}
				return false;
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; started instead: " + others);
		}
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/** Runs the started service of this class as Android would (Robolectric only records the start). */
	protected <T extends Service> T service(Class<T> type) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
				return Robolectric.buildService(type, i).create().startCommand(0, 1).get();
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** A request that another client (another user's, say) sends straight to the server: its answer. */
	protected JSONObject post(String path, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + address() + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The token of a session that another user's client opens on the server. */
	protected String tokenOf(String user, String password) {
		return post(URLConstant.URI_LOGIN, "{\"domainIdent\":\"" + store().domainIdent + "\",\"loginTag\":\"" + user
				+ "\",\"userPwd\":\"" + password + "\"}").getJSONObject("data").getString("token");
	}

	/** Idles the main looper, moving its clock on by 100 ms a round, until the condition holds; fails after 10 s. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + TIMEOUT_MS * 1000000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until no request is in flight and the main looper has nothing left to run now: the screens have loaded. */
	protected void settle() {
		waitFor("the requests in flight", () -> requests.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Waits for a toast shown since the last click or launch (or the toast this returned last), and returns its text. */
	protected String waitForToast() {
		waitFor("a toast", () -> ShadowToast.shownToastCount() > toastsSeen);
		toastsSeen = ShadowToast.shownToastCount();
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void type(Activity activity, int id, String text) {
		EditText edit = activity.findViewById(id);
		assertTrue("field missing or not shown", edit != null && edit.isShown());
		edit.setText(text);
	}

	/** Types into the field of the dialog shown last. */
	protected static void typeInDialog(int id, String text) {
		EditText edit = ShadowDialog.getLatestDialog().findViewById(id);
		assertTrue("field missing or not shown", edit != null && edit.isShown());
		edit.setText(text);
	}

	protected void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	/** Clicks a shown view, then runs what the click posted (fragment transactions, for one). */
	protected void click(View view) {
		toastsSeen = ShadowToast.shownToastCount();
		assertTrue("view missing or not shown", view != null && view.isShown());
		assertTrue("view not clickable", view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the dialog shown last to carry a button with this text, and clicks it. */
	protected void clickDialogButton(String text) {
		View[] button = new View[1];
		waitFor("a dialog with " + text, () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing()
					&& (button[0] = withText(dialog.getWindow().getDecorView(), text)) != null;
		});
		click(button[0]);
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

	/** Waits for a list under root to show a row with this text, and returns the row. */
	protected View rowWith(View root, String text) {
		View[] found = new View[1];
		waitFor("a row with " + text, () -> (found[0] = withText(root, text)) != null && found[0].isShown());
		View row = found[0];
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** Clicks a list's row as a tap on it does, then runs what the click posted. */
	protected void clickRow(View row) {
		toastsSeen = ShadowToast.shownToastCount();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		assertTrue("row not clickable", list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View withText(View view, String text) {
		return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** The first view under view (itself included, depth first) that matches, or null. */
	protected static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
