// A small replacement of xUtils 2's BitmapUtils, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils;

import android.content.Context;

/**
 * The project only makes one (SybedorApplication) and shows its images with Glide itself, so no
 * loading member is called and none is kept here.
 */
public class BitmapUtils {

	public BitmapUtils(Context context) {
	}
}
