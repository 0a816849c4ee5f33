package cn.ks.yun.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import cn.ks.yun.android.R;

import java.io.File;

/**
 * Hands local files to other apps.
 */
public class ShareUtils {

	/**
	 * Sends the file (ACTION_SEND) to an app the user picks.
	 */
	public static void shareFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(MimeUtils.getMIMEType(file));
		intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(context, file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_chooser_title));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * The file as a content Uri of the app's FileProvider (res/xml/file_paths.xml), which the app
	 * that gets it can read. A file Uri would throw FileUriExposedException on Android 7 and later.
	 */
	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}
}
