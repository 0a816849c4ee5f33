package cn.ks.yun.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import cloudserver.Store;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.downloadfiles.DownloadFilesActivity;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.setting.SettingActivity;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.PathUtil;

/** Job: the "my" tab shows the user and the space used of the quota, and leads to the downloads and the settings. */
public class PersonInfoJobTest extends AppTestCase {

	@Test
	public void myTabShowsUserAndSpaceAndLeadsOn() throws Exception {
		IndexActivity index = loginAs("bob", "bob123");
		settle();
		File local = new File(PathUtil.getInstance().getCacheRootPath("bob"), "docs/report.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "kept".getBytes());

		click(index, R.id.mMyBtn);
		TextView space = index.findViewById(R.id.tv_space);
		Store.User bob = store().user("bob");
		String expected;
		synchronized (store()) {
			expected = index.getString(R.string.space_info, CommonUtil.convertStorage(0), CommonUtil.convertStorage(bob.quota));
		}
		waitFor("the space used", () -> expected.contentEquals(space.getText()));
		assertEquals("Bob Builder", ((TextView) index.findViewById(R.id.tv_name)).getText().toString());

		click(index, R.id.tv_my_download);
		DownloadFilesActivity downloads = next(DownloadFilesActivity.class);
		ListView list = downloads.findViewById(R.id.lv_download_files);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(local, list.getAdapter().getItem(0));

		click(index, R.id.tv_settings);
		next(SettingActivity.class);
	}
}
