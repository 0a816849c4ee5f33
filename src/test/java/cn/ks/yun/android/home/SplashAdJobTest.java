package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.ixdetor.android.utils.SPUtils;
import cn.ks.yun.android.PublicCloudTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.ADConfig;
import cn.ks.yun.android.biz.advertisement.AdvertisementActivity;
import cn.sybedor.android.utils.Util;

/** Public cloud: the splash ad that the platform config names, and no ad when it names none. */
public class SplashAdJobTest extends PublicCloudTestCase {

	@Test
	public void adShowsWithCountdownAndSkipAndATapOpensItsPage() {
		// The first start stores the ad and caches its image (it shows only if the download ends within the logo's
		// 2 s of real time); later starts show it from the cached image. Bob logs in and out meanwhile.
		logOut(loginToDomain("bob", "bob123"));
		ADConfig ad = JSON.parseObject((String) SPUtils.get(RuntimeEnvironment.getApplication(), "adconfig", ""), ADConfig.class);
		assertEquals("https://cloud-disk.example/ad/page", ad.getUrl());
		waitFor("the ad's image", new File(Util.getCachePath(RuntimeEnvironment.getApplication()), ad.getImageFileName())::exists);

		LogoActivity logo = launch();
		waitWithinLogoWait("the ad", () -> logo.findViewById(R.id.skipLayout).isShown());
		TextView skip = logo.findViewById(R.id.skipText);
		assertEquals(logo.getString(R.string.logo_skip, 3), skip.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(logo.getString(R.string.ad_close_with_seconds, 2), skip.getText().toString());
		click(logo, R.id.skipLayout);
		next(LoginActivity.class);

		// A tap opens the ad's page, and back leaves it for the login, as bob is logged out.
		LogoActivity again = launch();
		waitWithinLogoWait("the ad again", () -> again.findViewById(R.id.skipLayout).isShown());
		click(again, R.id.welcomeImage);
		AdvertisementActivity page = next(AdvertisementActivity.class);
		assertEquals(server.publicServices().ad, page.getBaseTitle());
		assertEquals(ad.getUrl(), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		page.onBackPressed();
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withdrawnAdIsDroppedAndNoAdShows() {
		loginToDomain("bob", "bob123");
		Context app = RuntimeEnvironment.getApplication();
		ADConfig ad = JSON.parseObject((String) SPUtils.get(app, "adconfig", ""), ADConfig.class);
		File image = new File(Util.getCachePath(app), ad.getImageFileName());
		waitFor("the ad's image", image::exists);
		synchronized (store()) {
			server.publicServices().ad = null;
		}

		LogoActivity logo = launch();
		waitWithinLogoWait("the ad config dropped", () -> "".equals(SPUtils.get(app, "adconfig", "")));
		next(IndexActivity.class);
		assertFalse(image.exists());
		assertFalse(logo.findViewById(R.id.skipLayout).isShown());
	}

	/**
	 * Runs what reaches the main looper without moving its clock, so that the logo's 2 s wait, within which an ad
	 * may show, lasts until the condition holds (the ad's requests take their own time); fails after 10 s.
	 */
	private static void waitWithinLogoWait(String what, BooleanSupplier condition) {
		for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); ) {
			if (System.nanoTime() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
