/*
 * Static helpers for backup copies, storage paths, the device id, file extensions, and readable
 * sizes and dates.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Util {

	/** MIME types listed as documents. */
	public static final Set<String> sDocMimeTypesSet = new HashSet<String>(Arrays.asList(
			"text/plain", "text/html", "application/pdf", "application/rtf",
			"application/msword",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.ms-excel",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.ms-powerpoint",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation"));

	/**
	 * Copies src into destDir as "<name>.bak" and returns the copy's path.
	 */
	public static String copyFile(String src, String destDir) throws IOException {
		// "/x/report.pdf" with destDir "/y" gives "/y/report.pdf.bak"; FileUtils.copy creates "/y"
		// if needed and overwrites an older copy.
		File dst = new File(destDir, new File(src).getName() + ".bak");
		FileUtils.copy(new File(src), dst);
		return dst.getAbsolutePath();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isSDCardReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSdDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The external cache directory when storage is ready, else the internal one.
	 */
	public static File getCachePath(Context context) {
		// Even when storage is mounted, getExternalCacheDir can return null, and then the internal
		// cache is used.
		File dir = isSDCardReady() ? FileUtils.getCacheDir(context, true) : null;
		return dir != null ? dir : FileUtils.getCacheDir(context, false);
	}

	/**
	 * The text after the last '.', or "" when there is none.
	 */
	public static String getExtFromFilename(String filename) {
		int dot = filename.lastIndexOf('.');
		// Only the part after the last dot counts: "a.tar.gz" gives "gz", "notes." gives "", and
		// "README" gives "".
		return dot >= 0 ? filename.substring(dot + 1) : "";
	}

	/**
	 * For example 1536 gives "1.5 KB".
	 */
	public static String convertStorage(long size) {
		// Units step by 1024, and the largest unit the size reaches is shown with one decimal:
		// 1536 gives "1.5 KB", while 1048575, just under a megabyte, rounds to "1024.0 KB".
		// Locale.US keeps the decimal mark a dot.
		final long kb = 1024, mb = kb * 1024, gb = mb * 1024;
		if (size >= gb) {
			return String.format(Locale.US, "%.1f GB", (float) size / gb);
		} else if (size >= mb) {
			return String.format(Locale.US, "%.1f MB", (float) size / mb);
		} else if (size >= kb) {
			return String.format(Locale.US, "%.1f KB", (float) size / kb);
		}
		// Sizes below 1024, negative ones included, are shown as a plain byte count.
		return size + " B";
	}

	/**
	 * The date and time in the user's formats.
	 */
	public static String formatDateString(Context context, long time) {
		Date date = new Date(time);
		// Both formats follow the user's system settings, such as the short date order and 12- or
		// 24-hour time.
		return DateFormat.getDateFormat(context).format(date) + " "
				+ DateFormat.getTimeFormat(context).format(date);
	}
}
