package cn.ks.yun.android.bean;

import cn.sybedor.android.utils.StringUtil;

/**
 * The start-screen advertisement (platform config "adconfig", part "s41"): its image, and the
 * page a tap on it opens.
 */
public class ADConfig {
	private String img;

	private String title;

	private String url;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The name the image is kept under in the cache folder; another image URL gives another name.
	 */
	public String getImageFileName() {
		return "ad_" + StringUtil.md5(String.valueOf(img));
	}
}
