package cn.ks.yun.android.filebrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;

import cn.ixdetor.android.kss.EkpKssService;
import cn.ixdetor.android.kss.MidConstants;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;

/** Job 16: NewTxtActivity writes the text to a .txt file and uploads it into the folder shown. */
public class NewTxtJobTest extends FileJobTestCase {

	/** Robolectric creates no service on bindService: the app's transfer service is created and bound by its action. */
	@Before
	public void bindTransferService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent trans = new Intent(MidConstants.ACTION_SERV_TRANS).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(trans, new ComponentName(app, EkpKssService.class),
				Robolectric.buildService(EkpKssService.class, trans).create().get().onBind(trans));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void writesTextAndUploadsItIntoCurrentFolder() {
		IndexActivity index = loginAs("bob", "bob123");
		tap(index, "Team");
		click(index, R.id.mNewTxt);
		NewTxtActivity txt = next(NewTxtActivity.class);
		type(txt, R.id.v_title, "notes");
		type(txt, R.id.v_content, "hello team");
		click(txt, R.id.base_action_btn);
		assertTrue(txt.isFinishing());

		waitForServer("the upload", st -> st.findShared("/Team/notes.txt") != null);
		synchronized (store()) {
			assertEquals("hello team", new String(store().read(store().findShared("/Team/notes.txt")), StandardCharsets.UTF_8));
		}
		row(index, "notes.txt");
	}
}
