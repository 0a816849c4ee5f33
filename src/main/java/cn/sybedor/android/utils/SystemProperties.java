package cn.sybedor.android.utils;

/**
 * Reads android.os.SystemProperties, which the SDK hides.
 */
public class SystemProperties {

	/**
	 * Returns def when the key is unset or the properties cannot be read.
	 */
	public static String get(String key, String def) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			return (String) c.getMethod("get", String.class, String.class).invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}
}
