/*
 * Models one pushed file-activity message stored in the xUtils push_message table, whose content
 * column holds a JSON object. Every helper parses content again with fastjson and reads keys such
 * as name, old, xtype, count, parent_name, xid and parent_xid, so content must be set before any
 * of them is called. getTitle turns sender, the mtype code and those keys into a Chinese sentence,
 * and canDown and canClick use mtype to decide which messages can be downloaded or opened. Two
 * messages count as equal when their content strings match.
 */
package cn.ks.yun.android.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 描述: 推送消息实体类
 */
@Table(name = "push_message")
public class PushMsg implements Serializable {

	/**
	 * The mtype codes 101 to 110 are what getTitle, canDown, getFileName and canClick switch on;
	 * getTitle adds nothing after the sender for any other code.
	 */
	private final static int MESSAGE_TYPE_XFILE_DIR_CREATE = 101;// 创建了文件夹

	private final static int MESSAGE_TYPE_XFILE_DELETE = 102;// 删除

	private final static int MESSAGE_TYPE_XFILE_RENAME = 103;// 重命名

	private final static int MESSAGE_TYPE_XFILE_MOVE = 104;// 移动

	private final static int MESSAGE_TYPE_XFILE_ARCHIVE = 105;// 删除（归档）

	private final static int MESSAGE_TYPE_XFILE_RECOVER = 106;// 恢复

	private final static int MESSAGE_TYPE_XFILE_UPLOAD_CREATE = 107;// 上传了文件

	private final static int MESSAGE_TYPE_XFILE_UPLOAD_EXISTS = 108;// 覆盖上传

	private final static int MESSAGE_TYPE_XFILE_MOVE_BATCH = 109;// 批量移动

	private final static int MESSAGE_TYPE_XFILE_DELETE_BATCH = 110;// 批量删除
	
	@Column(column = "user_xid")
	public String user_xid;

	@Column(column = "msg_id")
	public long msg_id;

	@Column(column = "account")
	public String account;

	@Column(column = "mtype")
	public int mtype;

	@Column(column = "sender")
	public String sender;

	@Column(column = "content")
	public String content;

	@Column(column = "ctime")
	public long ctime;

	@Column(column = "device_type")
	public int device_type;

	public int id;

	// 内容说明
	public String getTitle() {
		StringBuilder builder = new StringBuilder(sender);
		JSONObject contentJson = JSONObject.parseObject(content);
		// getIntValue gives 0 when xtype is absent, so a missing type is worded as "文件".
		String type = contentJson.getIntValue("xtype") == XFile.TYPE_FOLDER ? "文件夹" : "文件";
		// Example: mtype 104, xtype 1, name "A" and an empty parent_name give sender +
		// "把文件夹《A》移动到《共享空间》".
		switch (mtype) {
		case MESSAGE_TYPE_XFILE_DIR_CREATE: // 创建了文件夹
			builder.append("创建了文件夹").append("《").append(contentJson.getString("name")).append("》");
			break;
		case MESSAGE_TYPE_XFILE_DELETE_BATCH: // 批量删除
			builder.append("在").append("《").append(getParentName()).append("》");
			builder.append("批量删除了").append(contentJson.getIntValue("count")).append("个文件（夹）");
			break;
		case MESSAGE_TYPE_XFILE_DELETE: // 删除
		case MESSAGE_TYPE_XFILE_ARCHIVE: // 删除（归档）
			builder.append("在").append("《").append(getParentName()).append("》");
			builder.append("删除了").append(type).append("《").append(contentJson.getString("name")).append("》");
			break;
		case MESSAGE_TYPE_XFILE_RENAME: // 重命名
			builder.append("在").append("《").append(getParentName()).append("》");
			builder.append("重命名了").append(type).append("《").append(contentJson.getString("old")).append("》");
			break;
		case MESSAGE_TYPE_XFILE_MOVE: // 移动
			builder.append("把").append(type).append("《").append(contentJson.getString("name")).append("》");
			builder.append("移动到").append("《").append(getParentName()).append("》");
			break;
		case MESSAGE_TYPE_XFILE_MOVE_BATCH: // 批量移动
			builder.append("批量移动了").append(contentJson.getIntValue("count")).append("个文件（夹）到");
			builder.append("文件夹").append("《").append(getParentName()).append("》");
			break;
		case MESSAGE_TYPE_XFILE_RECOVER: // 恢复
			builder.append("恢复了").append("《").append(type).append(contentJson.getString("name")).append("》");
			break;
		case MESSAGE_TYPE_XFILE_UPLOAD_CREATE: // 上传
			builder.append("从文件夹").append("《").append(getParentName()).append("》");
			builder.append("上传了文件").append("《").append(contentJson.getString("name")).append("》");
			break;
		case MESSAGE_TYPE_XFILE_UPLOAD_EXISTS: // 改版
			builder.append("更新了文件").append("《").append(contentJson.getString("name")).append("》");
			break;
		
		}
		return builder.toString();
	}

	/**
	 * 文件版本号
	 */
	public long getFileVersion(){
		JSONObject contentJson = JSONObject.parseObject(content);
		// Checking the key first matters because getLong returns a boxed Long, and unboxing it for
		// a missing key would fail; without the key the result is 0.
		return contentJson.containsKey("file_version")?contentJson.getLong("file_version"):0;
	}
	
	/**
	 * 文件夹名称(子目录下的操作)
	 */
	public String getParentName() {
		String parent = JSONObject.parseObject(content).getString("parent_name");
		// Operations in the top-level space carry no parent_name, so the fixed label "共享空间" is
		// shown instead.
		if (TextUtils.isEmpty(parent)) {
			parent = "共享空间";
		}
		return parent;
	}

	/**
	 * 文件或文件夹XID
	 */
	public long getXID() {
		// content must contain xid, because the boxed Long from getLong is unboxed on return.
		return JSONObject.parseObject(content).getLong("xid");
	}
	
	/**
	 * 父文件或文件夹XID
	 */
	public long getPID() {
		// content must likewise carry parent_xid, for the same reason.
		return JSONObject.parseObject(content).getLong("parent_xid");
	}

	// 是否可以点击下载查看
	public boolean canDown() {
		JSONObject contentJson = JSONObject.parseObject(content);
		switch (mtype) {
		case MESSAGE_TYPE_XFILE_RENAME: // 重命名
		case MESSAGE_TYPE_XFILE_MOVE: // 移动
		case MESSAGE_TYPE_XFILE_RECOVER: // 恢复
			// Rename, move and recover return false for a folder; for a file they fall through to
			// the upload cases and return true.
			if(contentJson.getIntValue("xtype") == XFile.TYPE_FOLDER){
				return false;
			}
		// Upload cases return true whatever xtype is; every other mtype ends in false.
		case MESSAGE_TYPE_XFILE_UPLOAD_CREATE:
		case MESSAGE_TYPE_XFILE_UPLOAD_EXISTS:
			return true;
		}
		return false;
	}

	// 文件名称
	public String getFileName() {
		JSONObject contentJson = JSONObject.parseObject(content);
		String fileName;
		switch (mtype) {
		// A rename reports the old name, the same name getTitle shows for it.
		case MESSAGE_TYPE_XFILE_RENAME: // 重命名
			fileName = contentJson.getString("old");
			break;
		default:
			fileName = contentJson.getString("name");
			break;
		}
		return fileName;
	}

	// 类型，是否是文件
	public boolean isFile() {
		JSONObject contentJson = JSONObject.parseObject(content);
		int xtype = contentJson.getIntValue("xtype");
		return xtype == XFile.TYPE_FILE;
	}

	// 是否可以点击跳转
	public boolean canClick() {
		// Only delete, archive and batch delete are blocked; every other code, unknown ones
		// included, counts as clickable.
		return mtype != MESSAGE_TYPE_XFILE_ARCHIVE && mtype != MESSAGE_TYPE_XFILE_DELETE && mtype != MESSAGE_TYPE_XFILE_DELETE_BATCH;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PushMsg pushMsg = (PushMsg) o;
		// Only content is compared, so two rows with different msg_id or id but identical JSON are
		// equal.
		return content.equals(pushMsg.content);
	}

	@Override
	public int hashCode() {
		return content.hashCode() ^ (content.hashCode() >>> 32);
	}

	@Override
	public String toString() {
		return "[msg_id=" + msg_id + ",account=" + account + ",mtype=" + mtype + ",content=" + content + "]";
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public int getDevice_type() {
		return device_type;
	}

	public void setDevice_type(int device_type) {
		this.device_type = device_type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(long msg_id) {
		this.msg_id = msg_id;
	}

	public int getMtype() {
		return mtype;
	}

	public void setMtype(int mtype) {
		this.mtype = mtype;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getUser_xid() {
		return user_xid;
	}

	public void setUser_xid(String user_xid) {
		this.user_xid = user_xid;
	}
}
