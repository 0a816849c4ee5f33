package cn.ks.yun.android.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import cloudserver.Store;
import cn.ks.yun.android.AppTestCase;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.CommonUtil;

/** Job: the "my" tab shows the user and the space used of the quota (its downloads and settings: their own job tests). */
public class PersonInfoJobTest extends AppTestCase {

	@Test
	public void myTabShowsUserAndSpace() {
		IndexActivity index = loginAs("bob", "bob123");
		settle();
		click(index, R.id.mMyBtn);
		TextView space = index.findViewById(R.id.tv_space);
		Store.User bob = store().user("bob");
		String expected;
		synchronized (store()) {
			expected = index.getString(R.string.space_info, CommonUtil.convertStorage(0), CommonUtil.convertStorage(bob.quota));
		}
		waitFor("the space used", () -> expected.contentEquals(space.getText()));
		assertEquals("Bob Builder", ((TextView) index.findViewById(R.id.tv_name)).getText().toString());
	}
}
