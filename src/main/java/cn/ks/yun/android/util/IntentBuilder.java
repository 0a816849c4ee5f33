package cn.ks.yun.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.ks.yun.android.R;

import java.io.File;

/**
 * Opens local files in the apps that view them.
 */
public class IntentBuilder {

	/**
	 * Views the file with the app chosen for its MIME type; a toast names the file when no app
	 * can open it.
	 */
	public static void viewFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), MimeUtils.getMIMEType(file));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DialogUtil.showLongToast(context, context.getString(R.string.no_handler_title, file.getName()));
		}
	}
}
