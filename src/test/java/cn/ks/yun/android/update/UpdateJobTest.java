package cn.ks.yun.android.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import cn.ks.yun.android.PublicCloudTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.setting.SettingActivity;
import cn.ks.yun.android.util.CommonUtil;
import cn.sybedor.android.utils.Util;

/** Public cloud: the update check (IndexActivity's, at most once a day once answered, and the settings' "check version") and the update's install. */
public class UpdateJobTest extends PublicCloudTestCase {
	private static final Signature APP_KEY = new Signature("30820a0b"), OTHER_KEY = new Signature("30820c0d");
	private final Application app = RuntimeEnvironment.getApplication();
	/** The package served: this app's. */
	private byte[] apk;

	@Before
	public void installAppSignedWithItsKey() throws Exception {
		// Robolectric's package manager gives the app no signature: here the app is installed signed with its key.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {APP_KEY};
		apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
	}

	@Test
	public void indexOffersNewVersionThenWaitsADayAndInstallsPackageSignedLikeTheApp() throws Exception {
		release("3.10.0");
		loginToDomain("bob", "bob123");
		UpdateActivity offer = next(UpdateActivity.class);
		TextView description = offer.findViewById(R.id.description);
		assertEquals("Faster uploads\nNew settings", description.getText().toString());
		// The description and the box that setUpdateDuration reads show, and CommonDialog's buttons, dead here, do not.
		assertTrue(description.isShown() && offer.findViewById(R.id.checkBox).isShown());
		assertFalse(offer.findViewById(R.id.dialog_confirm_button).isShown());
		downloadedPackageSignedWith(APP_KEY);
		click(offer, R.id.dialog_btn_left);
		service(UpdateService.class);
		Intent installer = waitForInstaller();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
		settle();
		assertTrue("the installer opened again", started().stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));

		// The offer answered (the release is still newer), the next start leaves the check for a day.
		launch();
		next(IndexActivity.class);
		settle();
		assertTrue(started().stream().noneMatch(i -> new ComponentName(app, UpdateActivity.class).equals(i.getComponent())));
	}

	@Test
	public void settingsCheckOffersNewVersionAndPackageNotSignedLikeTheAppIsRefused() throws Exception {
		SettingActivity settings = openSettings(loginToDomain("bob", "bob123"));
		release("3.10.0");
		click(settings, R.id.layout_update);
		UpdateActivity offer = next(UpdateActivity.class);
		downloadedPackageSignedWith(OTHER_KEY);
		click(offer, R.id.dialog_btn_left);
		service(UpdateService.class);
		waitFor("the download handled", () -> app.getSharedPreferences("Upgrade", 0).getBoolean("Download", false));
		settle();
		assertFalse(new File(downloadPath()).exists());
		assertTrue(started().stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
	}

	@Test
	public void settingsCheckWithoutNewerVersionSaysLatest() {
		SettingActivity settings = openSettings(loginToDomain("bob", "bob123"));
		release(CommonUtil.getVersion(app));
		click(settings, R.id.layout_update);
		assertEquals(settings.getString(R.string.latest_version_tip2), waitForToast());
	}

	/** The update service holds this release, with its description and the package. */
	private void release(String version) {
		synchronized (store()) {
			server.publicServices().version = version;
			server.publicServices().description = "Faster uploads\nNew settings";
			server.publicServices().apk = apk;
		}
	}

	/** Where UpdateService keeps the package it downloads. */
	private String downloadPath() {
		return Util.getCachePath(app).getAbsolutePath() + "/tempfile/ksyunpan.apk";
	}

	/**
	 * Robolectric's package manager reads an archive's manifest but not its signatures (it fails on the signature
	 * block, v1 and v2 alike), so it is told what Android would read from the downloaded package: this app's
	 * package, signed with this key.
	 */
	private void downloadedPackageSignedWith(Signature key) {
		PackageInfo info = new PackageInfo();
		info.packageName = app.getPackageName();
		info.signatures = new Signature[] {key};
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloadPath(), info);
	}

	/** Waits for the package installer to be opened (once, on the package downloaded), and returns its intent. */
	private Intent waitForInstaller() {
		List<Intent> found = new ArrayList<>();
		waitFor("the installer", () -> started().stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).peek(found::add).count() > 0);
		assertEquals("the installer opened more than once", 1, found.size());
		return found.get(0);
	}

	/** The activities started since the last look. */
	private List<Intent> started() {
		List<Intent> started = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			started.add(i);
		}
		return started;
	}
}
