/*
 * Holds one history entry of a file for the xUtils file_history table: its creation time, which
 * version of which file, a remark, and the xid and name of the user who acted. The fields are
 * public and also have getters and setters, so writing either way changes the same value.
 */
package cn.ks.yun.android.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 文件历史记录实体类
 */
@Table(name = "file_history")
public class FileHistory {
	/**
	 * 创建时间
	 */
	@Column(column = "ctime")
	public long ctime;

	/**
	 * 文件历史版本
	 */
	@Column(column = "file_version")
	public long file_version;

	/**
	 * 文件xid
	 */
	@Column(column = "file_xid")
	public long file_xid;

	public int id;

	/**
	 * 备注
	 */
	@Column(column = "remark")
	public String remark;

	/**
	 * 操作该文件用户的xid
	 */
	@Column(column = "user_xid")
	public int user_xid;

	/**
	 * 操作该文件用户的用户名
	 */
	@Column(column = "who")
	public String who;

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public long getFile_version() {
		return file_version;
	}

	public void setFile_version(long file_version) {
		this.file_version = file_version;
	}

	public long getFile_xid() {
		return file_xid;
	}

	public void setFile_xid(long file_xid) {
		this.file_xid = file_xid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getUser_xid() {
		return user_xid;
	}

	public void setUser_xid(int user_xid) {
		this.user_xid = user_xid;
	}

	public String getWho() {
		return who;
	}

	public void setWho(String who) {
		this.who = who;
	}

}
