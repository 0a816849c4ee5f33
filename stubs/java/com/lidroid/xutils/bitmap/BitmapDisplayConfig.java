// A small replacement of xUtils 2's BitmapDisplayConfig, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

/**
 * The drawables to show while an image loads and when it fails. The project sets them and shows
 * its images with Glide itself, so nothing reads them.
 */
public class BitmapDisplayConfig {
	private Drawable loadingDrawable;
	private Drawable loadFailedDrawable;

	public void setLoadingDrawable(Drawable loadingDrawable) {
		this.loadingDrawable = loadingDrawable;
	}

	public void setLoadFailedDrawable(Drawable loadFailedDrawable) {
		this.loadFailedDrawable = loadFailedDrawable;
	}
}
