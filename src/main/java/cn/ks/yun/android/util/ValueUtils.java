/*
 * Parses integers from text or from an EditText, falling back to a given default.
 */
package cn.ks.yun.android.util;

import android.text.TextUtils;
import android.widget.EditText;

public class ValueUtils {
	public static int intFromEditText(EditText editText, int defaultValue) {
		final CharSequence charSequence = editText.getText();
		return stringToInt(charSequence.toString(), defaultValue);
	}
	
	/**
	 * null, empty or non-numeric input, such as "12a" or a value beyond the int range, returns
	 * defaultValue.
	 */
	public static int stringToInt(String content, int defaultValue) {
		int result = defaultValue;
		if (!TextUtils.isEmpty(content)) {
			try {
				result = Integer.parseInt(content);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
		}
		return result;
	}
}
