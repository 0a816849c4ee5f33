/*
 * Builds styled text by appending pieces, each with its own foreground colour.
 */
package cn.ks.yun.android.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class RichText {
	private SpannableStringBuilder mStringBuilder;

	public RichText() {
		mStringBuilder = new SpannableStringBuilder();
	}

	/**
	 * 按字符粒度染色。
	 * 
	 * @param text
	 *            染色文本
	 * @param color
	 *            颜色
	 */
	public RichText appendWithColor(String text, int color) {
		// The span covers only the new characters, from the old length to the new one.
		// EXCLUSIVE_EXCLUSIVE stops it from spreading to text appended later. For example, "ab"
		// then "cd" colours positions 2 to 4.
		int pos = mStringBuilder.length();
		mStringBuilder.append(text);
		mStringBuilder.setSpan(new ForegroundColorSpan(color), pos,
				mStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	/**
	 * Returns the builder itself, so later appends show in the returned text.
	 */
	public CharSequence toCharSequence() {
		return mStringBuilder;
	}
}
