package cn.ks.yun.android.util;

import java.util.Date;

/**
 * Date texts in the default locale and time zone.
 */
public class DateUtil {

	public static String date2Str(Date date, String pattern) {
		return new DateConverter(pattern).getStringValue(date.getTime());
	}

	/**
	 * Epoch milliseconds as "yyyy/MM/dd HH:mm", like the file lists.
	 */
	public static String getMillon(long millis) {
		return date2Str(new Date(millis), "yyyy/MM/dd HH:mm");
	}

	/**
	 * The current time in a form fit for a file name, e.g. "20240131_093005".
	 */
	public static String getStrDateTime() {
		return date2Str(new Date(), "yyyyMMdd_HHmmss");
	}
}
