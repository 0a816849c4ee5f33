/*
 * Writes a file into the external cache and remembers an "open with" app for docx. It then checks
 * that the settings report the cache size, that clearing it deletes the file and resets the size
 * to zero, and that a separate row forgets the remembered app. Each clear action goes through a
 * confirmation dialog.
 */
package cn.ks.yun.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.home.IndexActivity;
import cn.sybedor.android.utils.Preferences;
import cn.sybedor.android.utils.Util;

/** Job: the settings clear the cache and the remembered "open with" apps. */
public class ClearCacheJobTest extends AppTestCase {

	@Test
	public void clearCacheAndRememberedApps() throws Exception {
		IndexActivity index = loginAs("bob", "bob123");
		// Lets the app finish its own startup work first, so the measured size is just the file
		// written here.
		settle();
		// A file in the cache folder the settings measure (the external one: storage is mounted).
		File cached = new File(index.getExternalCacheDir(), "a.png");
		// 2048 bytes is the exact size the settings row is expected to show, formatted by
		// Util.convertStorage.
		Files.write(cached.toPath(), new byte[2048]);
		// commit writes synchronously, so the preference is set before the settings screen reads
		// it.
		Preferences.getById(index, "file_open").edit().putString("docx", "com.example.office").commit();

		SettingActivity setting = openSettings(index);
		TextView size = setting.findViewById(R.id.tvCache);
		assertEquals(setting.getString(R.string.cache_size, Util.convertStorage(2048)), size.getText().toString());

		click(setting, R.id.layout_clear);
		clickDialogButton(setting.getString(R.string.ok));
		assertEquals(setting.getString(R.string.cache_deleted), waitForToast());
		assertFalse(cached.exists());
		// The size text is refreshed in place on the same screen, to convertStorage(0).
		assertEquals(setting.getString(R.string.cache_size, Util.convertStorage(0)), size.getText().toString());

		click(setting, R.id.rl_clear_office);
		clickDialogButton(setting.getString(R.string.ok));
		// Only the docx entry is checked, and it must now be absent rather than empty.
		assertNull(Preferences.getById(setting, "file_open").getString("docx", null));
	}
}
