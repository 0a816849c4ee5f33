package cn.ks.yun.android.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.ks.yun.android.filebrowser.MediaFile;
import cn.sybedor.android.utils.Util;

import java.io.File;

/**
 * The MIME type of a file, from its extension: the system's table first, then the app's own
 * (MediaFile); any type when neither knows it.
 */
public class MimeUtils {

	public static String getMIMEType(File file) {
		String ext = Util.getExtFromFilename(file.getName()).toLowerCase();
		String type = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (TextUtils.isEmpty(type)) {
			MediaFile.MediaFileType mediaType = MediaFile.getFileType(file.getName());
			type = mediaType != null ? mediaType.mimeType : "*/*";
		}
		return type;
	}
}
