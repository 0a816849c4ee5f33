/*
 * Maps lowercase file extensions to a kind code and a MIME type through one static table filled
 * when the class loads. getFileType takes the text after the path's last dot, lowercases it and
 * looks it up. The is…FileType helpers only compare a kind code with the constants. The private
 * add is called only from the static block, so the table stays fixed after loading.
 */
package cn.ks.yun.android.filebrowser;

import java.util.HashMap;
import java.util.Locale;

/**
 * The media kind and MIME type of a file, told by its extension.
 */
public class MediaFile {
	public static final int FILE_TYPE_AUDIO = 1;
	public static final int FILE_TYPE_VIDEO = 2;
	public static final int FILE_TYPE_IMAGE = 3;
	public static final int FILE_TYPE_DOC = 4;

	public static class MediaFileType {
		public final int fileType;
		public final String mimeType;

		MediaFileType(int fileType, String mimeType) {
			this.fileType = fileType;
			this.mimeType = mimeType;
		}
	}

	/**
	 * Keyed by the extension without its dot, in lowercase. A second add for the same extension
	 * would replace the earlier entry.
	 */
	private static final HashMap<String, MediaFileType> TYPES = new HashMap<String, MediaFileType>();

	static {
		add(FILE_TYPE_AUDIO, "audio/mpeg", "mp3");
		add(FILE_TYPE_AUDIO, "audio/mp4", "m4a", "aac");
		add(FILE_TYPE_AUDIO, "audio/x-wav", "wav");
		add(FILE_TYPE_AUDIO, "audio/x-ms-wma", "wma");
		add(FILE_TYPE_AUDIO, "audio/ogg", "ogg");
		add(FILE_TYPE_AUDIO, "audio/flac", "flac");
		add(FILE_TYPE_AUDIO, "audio/amr", "amr");
		add(FILE_TYPE_AUDIO, "audio/midi", "mid", "midi");
		add(FILE_TYPE_VIDEO, "video/mp4", "mp4", "m4v");
		add(FILE_TYPE_VIDEO, "video/3gpp", "3gp", "3gpp");
		add(FILE_TYPE_VIDEO, "video/x-matroska", "mkv");
		add(FILE_TYPE_VIDEO, "video/x-msvideo", "avi");
		add(FILE_TYPE_VIDEO, "video/x-ms-wmv", "wmv");
		add(FILE_TYPE_VIDEO, "video/quicktime", "mov");
		add(FILE_TYPE_VIDEO, "video/mpeg", "mpg", "mpeg");
		add(FILE_TYPE_VIDEO, "video/x-flv", "flv");
		add(FILE_TYPE_VIDEO, "video/webm", "webm");
		add(FILE_TYPE_IMAGE, "image/jpeg", "jpg", "jpeg", "jpe");
		add(FILE_TYPE_IMAGE, "image/png", "png");
		add(FILE_TYPE_IMAGE, "image/gif", "gif");
		add(FILE_TYPE_IMAGE, "image/bmp", "bmp");
		add(FILE_TYPE_IMAGE, "image/webp", "webp");
		add(FILE_TYPE_DOC, "text/plain", "txt");
		add(FILE_TYPE_DOC, "text/html", "html", "htm");
		add(FILE_TYPE_DOC, "application/pdf", "pdf");
		add(FILE_TYPE_DOC, "application/rtf", "rtf");
		add(FILE_TYPE_DOC, "application/msword", "doc", "dot", "wps");
		add(FILE_TYPE_DOC, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		add(FILE_TYPE_DOC, "application/vnd.ms-excel", "xls", "xlt", "et");
		add(FILE_TYPE_DOC, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		add(FILE_TYPE_DOC, "application/vnd.ms-powerpoint", "ppt", "pps", "pot", "dps");
		add(FILE_TYPE_DOC, "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
	}

	/**
	 * Makes a new MediaFileType for each extension, so "m4a" and "aac" hold equal but separate
	 * objects.
	 */
	private static void add(int fileType, String mimeType, String... extensions) {
		for (String extension : extensions) {
			TYPES.put(extension, new MediaFileType(fileType, mimeType));
		}
	}

	/**
	 * The type of the file at path, or null when its extension is not in the table.
	 */
	public static MediaFileType getFileType(String path) {
		int dot = path.lastIndexOf('.');
		// Catches a path with no dot, or with a dot only in a folder name. For "dir.v2/readme" the
		// dot is at 3 and the slash at 6, so it has no extension.
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return null;
		}
		// Locale.US keeps lowercasing the same under every device locale; "photo.JPG" becomes
		// "jpg" and gives image/jpeg. A path ending in a dot looks up the empty string, which is
		// not in the table, so the result is null.
		return TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
	}

	public static boolean isAudioFileType(int fileType) {
		return fileType == FILE_TYPE_AUDIO;
	}

	public static boolean isVideoFileType(int fileType) {
		return fileType == FILE_TYPE_VIDEO;
	}

	public static boolean isImageFileType(int fileType) {
		return fileType == FILE_TYPE_IMAGE;
	}
}
