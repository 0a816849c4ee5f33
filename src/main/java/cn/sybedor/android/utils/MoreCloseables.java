package cn.sybedor.android.utils;

import android.database.Cursor;

import cn.sybedor.android.log.Log;

public class MoreCloseables {

	/**
	 * Closes the cursor if there is one; an error is only logged under the tag.
	 */
	public static void closeQuietly(String tag, Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.w(tag, "Failed to close cursor.", e);
			}
		}
	}
}
