package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The manifest's launcher starts the app; a first start of the private deployment asks for the server. */
	@Test
	public void firstStartFromLauncherAsksForServerAddress() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LogoActivity.class.getName(), launch.getComponent().getClassName());

		Activity logo = Robolectric.buildActivity(LogoActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(InitURLActivity.class.getName(), next.getComponent().getClassName());
	}
}
