/*
 * Holds the used and total space as public longs, which can be set together through the
 * two-argument constructor.
 */
package cn.ks.yun.android.bean;

/**
 *  用户所用空间和总空间信息类
 */
public class UserInfo {
	public long usedSpace;
	public long totalSpace;

	public UserInfo() {

	}

	public UserInfo(long usedSpace, long totalSpace) {
		this.usedSpace = usedSpace;
		this.totalSpace = totalSpace;
	}

}
