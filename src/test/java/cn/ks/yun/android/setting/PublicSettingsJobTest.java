/*
 * Public cloud settings rows: feedback, about and the Wi-Fi only switch. Feedback is checked
 * against the public service's stored entries, which must hold the content, the qq field and the
 * current user. The Wi-Fi test turns the switch off and then uploads on a mobile network,
 * expecting the file to reach the server.
 */
package cn.ks.yun.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Map;

import cn.ks.yun.android.PublicCloudTestCase;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.home.IndexActivity;

/** Public cloud: the settings rows that only its build shows: feedback, about, and Wi-Fi only. */
public class PublicSettingsJobTest extends PublicCloudTestCase {

	@Test
	public void feedbackReachesTheServiceSignedAndAnEmptyOneIsRefused() {
		SettingActivity settings = openSettings(loginToDomain("bob", "bob123"));
		click(settings, R.id.layout_feedback);
		FeedbackActivity feedback = next(FeedbackActivity.class);
		// An empty submit only shows a toast and sends nothing; the later size check of 1 confirms
		// this.
		click(feedback, R.id.feedback_submit);
		assertEquals(feedback.getString(R.string.please_fill_content), waitForToast());

		type(feedback, R.id.feedback_contentText, "Sorting by size would help.");
		type(feedback, R.id.feedback_qq, "12345");
		click(feedback, R.id.feedback_submit);
		assertEquals(feedback.getString(R.string.feedback_success), waitForToast());
		assertTrue(feedback.isFinishing());
		synchronized (store()) {
			assertEquals(1, server.publicServices().feedback.size());
			Map<String, String> sent = server.publicServices().feedback.get(0);
			assertEquals("Sorting by size would help.", sent.get("content"));
			assertEquals("12345", sent.get("qq"));
			// The entry is tagged with the logged-in user, read from
			// SybedorApplication.mCurrentUser.
			assertEquals(SybedorApplication.mCurrentUser, sent.get("user"));
		}
	}

	@Test
	public void aboutShowsTheAppVersion() {
		SettingActivity settings = openSettings(loginToDomain("bob", "bob123"));
		click(settings, R.id.layout_about);
		AboutActivity about = next(AboutActivity.class);
		// The version text is the app_version label followed directly by the literal "3.2.3".
		assertEquals(about.getString(R.string.app_version) + "3.2.3", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
	}

	@Test
	public void wifiOnlySwitchOffLetsTransfersRunOnMobile() throws Exception {
		IndexActivity index = loginToDomain("bob", "bob123");
		SettingActivity settings = openSettings(index);
		CompoundButton wifiOnly = settings.findViewById(R.id.btnWifiSwitch);
		// The switch starts visible and on.
		assertTrue(wifiOnly.isShown() && wifiOnly.isChecked());

		// A tap toggles the switch (its change listener is all it has: click() would find no click listener).
		wifiOnly.performClick();
		// Goes back to the index tab and into the team folder, so the upload targets "/Team".
		click(index, R.id.mIndexBtn);
		tap(index, "Team");
		// The network is set to mobile only after the switch is off.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// A 3000-byte local file is chosen and uploaded through the all-files category.
		File first = localFile("first.txt", 3000, 1);
		uploadChosen(index, R.id.all_files_category, first);
		// Success is only seen on the server side: the file exists under "/Team".
		waitForServer("the upload on a mobile network", st -> st.findShared("/Team/first.txt") != null);
	}
}
