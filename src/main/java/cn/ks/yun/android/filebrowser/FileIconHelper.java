package cn.ks.yun.android.filebrowser;

import android.content.Context;
import android.widget.ImageView;

import cn.ks.yun.android.R;
import cn.ixdetor.android.kss.TypeDefine;
import cn.sybedor.android.utils.Util;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * The icon of a file by its type (TypeDefine: image, audio, video, document, other); local images
 * show themselves.
 */
public class FileIconHelper {
	private final Context mContext;

	public FileIconHelper(Context context) {
		mContext = context;
	}

	/**
	 * The drawable of the type of files with the extension.
	 */
	public static int getFileIcon(String ext) {
		switch (TypeDefine.getDefine().getType(ext)[0]) {
		case 0:
		case 1:
			return R.drawable.search_category_image;
		case 2:
			return R.drawable.search_category_audio;
		case 3:
			return R.drawable.search_category_video;
		case 4:
			return R.drawable.search_category_document;
		default:
			return R.drawable.ic_others;
		}
	}

	/**
	 * Shows the file's type icon; an image file is then loaded over it as its own thumbnail.
	 */
	public void setIcon(File file, ImageView view) {
		String ext = Util.getExtFromFilename(file.getName());
		int icon = getFileIcon(ext);
		if (TypeDefine.getDefine().getType(ext)[0] == 0) {
			Glide.with(mContext).load(file).placeholder(icon).error(icon).centerCrop().into(view);
		} else {
			Glide.clear(view);
			view.setImageResource(icon);
		}
	}
}
