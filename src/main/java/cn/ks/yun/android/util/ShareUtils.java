package cn.ks.yun.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_chooser_title));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
