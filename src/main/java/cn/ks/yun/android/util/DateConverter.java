/*
 * Formats epoch milliseconds as text, using a SimpleDateFormat pattern fixed at construction.
 */
package cn.ks.yun.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter {
	private SimpleDateFormat mDateFormat;
	public DateConverter(String format){
		mDateFormat = new SimpleDateFormat(format);
	}
	
	public String getStringValue(long time){
		return mDateFormat.format(new Date(time));
	}
}
