/*
 * Adds a broadcast id to the fields inherited from NoticeInfo; Gson fills it from the JSON key
 * broadcast_id.
 */
package cn.ks.yun.android.bean;

import com.google.gson.annotations.SerializedName;

public class CompanyNoticeInfo extends NoticeInfo{
	
	@SerializedName("broadcast_id")
	private int broadcastId;

	public int getBroadcastId() {
		return broadcastId;
	}

	public void setBroadcastId(int broadcastId) {
		this.broadcastId = broadcastId;
	}

}
