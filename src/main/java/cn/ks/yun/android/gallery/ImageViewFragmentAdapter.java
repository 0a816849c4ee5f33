package cn.ks.yun.android.gallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.fragment.ImageFragment;

import java.util.List;

/**
 * One ImageFragment a picture of the list. The list may change (a picture deleted): after
 * notifyDataSetChanged every page is made again from it.
 */
public class ImageViewFragmentAdapter extends FragmentStatePagerAdapter {
	private final List<XFile> mFiles;

	/**
	 * The page being shown.
	 */
	public int mCurrentIndex;

	public ImageViewFragmentAdapter(FragmentManager fm, List<XFile> files) {
		super(fm);
		mFiles = files;
	}

	@Override
	public Fragment getItem(int position) {
		return ImageFragment.newInstance(mFiles.get(position));
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
