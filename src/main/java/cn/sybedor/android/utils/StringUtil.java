/*
 * Hashes strings to MD5 hex and checks email syntax.
 */
package cn.sybedor.android.utils;

import com.sybedor.android.kss.utils.Encode;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class StringUtil {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * The lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String s) {
		return Encode.MD5Encode(new ByteArrayInputStream(s.getBytes(Charset.forName("UTF-8"))));
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}
}
