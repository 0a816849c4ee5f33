package cn.sybedor.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Applies the owner and other bits of mode. An app cannot change ownership, so uid and gid
	 * are not used.
	 */
	public static void setPermissions(String path, int mode, int uid, int gid) {
		File file = new File(path);
		file.setReadable((mode & 0400) != 0, (mode & 0004) == 0);
		file.setWritable((mode & 0200) != 0, (mode & 0002) == 0);
		file.setExecutable((mode & 0100) != 0, (mode & 0001) == 0);
	}

	/**
	 * The external cache directory, which is null when storage is not available, or the internal
	 * one.
	 */
	public static File getCacheDir(Context context, boolean external) {
		return external ? context.getExternalCacheDir() : context.getCacheDir();
	}

	/**
	 * Copies the file src to dst, replacing it; false when that fails.
	 */
	public static boolean copyFiles(File src, File dst) {
		try {
			copy(src, dst);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void copy(File src, File dst) throws IOException {
		File parent = dst.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes the file, or the directory with all it holds.
	 */
	public static void deletes(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deletes(child);
			}
		}
		file.delete();
	}
}
