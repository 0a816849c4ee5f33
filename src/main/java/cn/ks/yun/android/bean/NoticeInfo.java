package cn.ks.yun.android.bean;

import java.io.Serializable;

/**
 * What company and system notices share: Gson reads them from the notice lists.
 */
public class NoticeInfo implements Serializable {
	private String title;

	private String issuer;

	/**
	 * Seconds since the epoch.
	 */
	private long ctime;

	private boolean read;

	public String getTitle() {
		return title;
	}

	public String getIssuer() {
		return issuer;
	}

	public long getCtime() {
		return ctime;
	}

	public boolean isRead() {
		return read;
	}
}
