/*
 * Adds an announcement id, read by Gson from the JSON key announce_id, to the inherited NoticeInfo
 * fields.
 */
package cn.ks.yun.android.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 系统通知实体类
 */
public class SystemNoticeInfo extends NoticeInfo {
	@SerializedName("announce_id")
	private int announceId;

	public int getAnnounceId() {
		return announceId;
	}

	public void setAnnounceId(int announceId) {
		this.announceId = announceId;
	}

}
