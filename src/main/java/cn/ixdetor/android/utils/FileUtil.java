package cn.ixdetor.android.utils;

import java.io.File;

public class FileUtil {

	/**
	 * The bytes of the file, or of everything under the directory; 0 when nothing is there.
	 */
	public static long getSize(String path) {
		return getSize(new File(path));
	}

	private static long getSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}
}
