package cn.ks.yun.android.bean;

/**
 * The body of a notice (HTML), as the read request returns it.
 */
public class NoticeContentInfo {
	private String content;

	public String getContent() {
		return content;
	}
}
