package cn.ks.yun.android.util;

import android.content.Context;
import android.text.TextUtils;

import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.Util;

import java.io.File;

/**
 * Where the app keeps its local files, and the helpers for cloud paths and inside links.
 * Downloaded copies of cloud files live under the account's folder in the app's files root:
 * "<root>/<account>/<cloud path>". An inside link is "<server address>/insidelink/<code>".
 */
public class PathUtil {
	private static final String INSIDE_LINK_PATH = "/insidelink/";

	private static PathUtil sInstance;

	private final File mRoot;

	private PathUtil(File root) {
		mRoot = root;
	}

	/**
	 * Sets the root: the app's external files folder, or its internal one when there is no
	 * external storage.
	 */
	public static void initial(Context context) {
		File root = context.getExternalFilesDir(null);
		sInstance = new PathUtil(root != null ? root : context.getFilesDir());
	}

	public static PathUtil getInstance() {
		return sInstance;
	}

	/**
	 * The folder sub under the root, made when missing.
	 */
	public String getCacheRootPath(String sub) {
		File dir = new File(mRoot, sub);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * The local copy of a cloud path for the account (folders and parents are not made).
	 */
	public File getLocalFile(String remotePath, String account) {
		return new File(getCacheRootPath(account), collatePath(remotePath));
	}

	/**
	 * The last name of a path: "/a/b/c.txt" gives "c.txt", "/a/b/" gives "b".
	 */
	public static String parseName(String path) {
		String collated = collatePath(path);
		if (collated.length() > 1 && collated.endsWith("/")) {
			collated = collated.substring(0, collated.length() - 1);
		}
		return collated.substring(collated.lastIndexOf('/') + 1);
	}

	/**
	 * Backslashes made slashes, and runs of slashes made one: "a//b\\c" gives "a/b/c".
	 */
	public static String collatePath(String path) {
		return path == null ? "" : path.replace('\\', '/').replaceAll("/{2,}", "/");
	}

	public static String getExtFromFilename(String filename) {
		return Util.getExtFromFilename(filename);
	}

	/**
	 * The link to an inside-link code on the server the app is set to (SP "api_url").
	 */
	public static String getFileInsideLink(Context context, String code) {
		return serverAddress(context) + INSIDE_LINK_PATH + code;
	}

	/**
	 * The code of an inside link to the app's server found at the start of text, else "".
	 */
	public static String getFileInsideLinkSegment(Context context, String text) {
		String prefix = serverAddress(context) + INSIDE_LINK_PATH;
		String link = text == null ? "" : text.trim();
		if (TextUtils.isEmpty(serverAddress(context)) || !link.startsWith(prefix)) {
			return "";
		}
		String code = link.substring(prefix.length());
		int end = 0;
		while (end < code.length() && code.charAt(end) != '/' && code.charAt(end) != '?'
				&& code.charAt(end) != '#' && !Character.isWhitespace(code.charAt(end))) {
			end++;
		}
		return code.substring(0, end);
	}

	private static String serverAddress(Context context) {
		String address = (String) SPUtils.get(context, "api_url", "");
		return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
	}
}
