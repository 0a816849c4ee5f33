/*
 * Runs the first start through the server-address screen. One test follows the normal path to the
 * login screen and then reads back the values saved in preferences and the application's domain
 * field. The other test points the app at a loopback port with nothing listening and expects the
 * error toast, with the address screen kept open and no new activity started.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.SybedorApplication;

/** The first start asks for the server's address, stores what the server tells, then shows the login. */
public class InitURLJobTest extends AppTestCase {

	@Test
	public void firstStartStoresServerAndShowsLogin() {
		startToLogin();

		Context app = RuntimeEnvironment.getApplication();
		String port = String.valueOf(server.getPort());
		assertEquals(port, SPUtils.get(app, "common_port", ""));
		assertEquals("/blk/up/", SPUtils.get(app, "upload_path", ""));
		assertEquals("http://127.0.0.1:" + port, SPUtils.get(app, "api_url", ""));
		assertEquals("http://127.0.0.1:" + port, SybedorApplication.mDomain);
	}

	@Test
	public void addressThatAnswersNothingIsReportedAndUserStays() throws IOException {
		int closed;
		// A socket is bound to a free loopback port and closed at once, which leaves a port number
		// that nothing answers on.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		launch();
		InitURLActivity init = next(InitURLActivity.class);
		type(init, R.id.id_ip_apk, "127.0.0.1:" + closed);
		click(init, R.id.id_save_url);

		assertEquals(init.getString(R.string.init_url_error), waitForToast());
		assertFalse(init.isFinishing());
		assertNull(shadowOf(init).getNextStartedActivity());
	}
}
