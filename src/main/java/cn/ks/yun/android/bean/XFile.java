/*
 * Represents a file or folder entry that is stored in the xUtils xfile table, passed between
 * Android components as a Parcelable, and created locally through the nested Builder.
 * writeToParcel and the Parcel constructor move every field in one fixed order, including the
 * @Transient path and extname, which therefore survive parceling although they are not stored in
 * the database. xtype is compared with TYPE_FILE and TYPE_FOLDER, both here and in PushMsg, and
 * locked counts as set only when it equals 1.
 */
package cn.ks.yun.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

/**
 * 描述: 文件实体
 * 
 */
@Table(name = "xfile")
public class XFile implements Parcelable {
	
	/**
	 * A field initialised to -1 keeps that value until the field is assigned; the Builder
	 * constructor assigns role but leaves type at -1.
	 */
	@Column(column="role")
	public int role = -1;//权限
	@Column(column="type")
	public int type = -1;
	@Column(column="subscribe")
	public int subscribe = 0;  //是否订阅
	@Column(column="locked")
	public int locked = 0;  //是否锁定  1：锁定
	
	
	/**
	 * 客户端自己的id
	 */
	@Id(column = "id")
	public int id;
	/**
	 * 文件XID
	 */
	@Column(column = "xid")
	public long xid;
	/**
	 * 文件名
	 */
	@Column(column = "name")
	public String name;
	/**
	 * USER_XID
	 */
	@Column(column = "user_xid")
	public long user_xid;
	/**
	 * 父文件XID
	 */
	@Column(column = "parent_xid")
	public long parent_xid;
	/**
	 * 是否共享
	 */
	@Column(column = "is_share")
	public int is_share;
	/**
	 * 类型
	 */
	@Column(column = "xtype")
	public int xtype;

	/**
	 * 文件完整名
	 */
	@Column(column = "full_name")
	public String full_name;
	/**
	 * 文件size
	 */
	@Column(column = "xsize")
	public long xsize;
	/**
	 * 文件版本
	 */
	@Column(column = "file_version")
	public long file_version;
	/**
	 * 更新版本
	 */
	@Column(column = "op_version")
	public long op_version;
	/**
	 * 状态
	 */
	@Column(column = "status")
	public int status;
	
	@Column(column = "ctime")
	public long ctime;
	
	@Column(column = "mtime")
	public long mtime;
	
	/**
	 * @Field: quota_id 
	 * 空间大小
	 */
	@Column(column = "quota_id")
	public long quota_id;
	
	/**
	 * @Field: used 
	 * 已经使用的空间
	 */
	@Column(column = "used")
	public long used;
	
	/**
	 * @Field: sha1 
	 * 文件摘要
	 */
	@Column(column = "sha1")
	public String sha1;
	
	@Column(column = "account")
	public String account;
	
	/**
	 * 文件路径
	 */
	@Transient
	public String path;
	
	/**
	 * Not persisted, like path; it is still written into Parcels.
	 */
	@Transient
	public String extname;
	
	public String getAccount() {
		return account;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public boolean isFile(){
		// Compares with TYPE_FILE (0); a folder has xtype 1.
		return xtype == TYPE_FILE;
	}
	
	public boolean isLocked() {
		// Any value other than 1, including the default 0, means unlocked.
		return locked == 1;
	}
	
	@Override
	public String toString() {
		String s="xid:"+xid;
		s += " name:"+name;
		s += " subscribe:"+subscribe;
		s += " is_share:"+is_share;
		s += " parent_xid:"+parent_xid;
		s += " xtype:"+xtype;
		s += " role:"+role;
		s += " account:"+account;
		s += " role:"+role;
		s += " time:"+mtime;
		s += " quota_id:"+quota_id;
		s += " locked:"+locked;
		return s;
	}
	
	public XFile() {
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
	 * field needs the same change in both places.
	 */
	protected XFile(Parcel in) {
		id = in.readInt();
		xid = in.readLong();
		name = in.readString();
		user_xid = in.readLong();
		parent_xid = in.readLong();
		is_share = in.readInt();
		xtype = in.readInt();
		full_name = in.readString();
		xsize = in.readLong();
		file_version = in.readLong();
		op_version = in.readLong();
		status = in.readInt();
		ctime = in.readLong();
		mtime = in.readLong();
		role = in.readInt();
		quota_id = in.readLong();
		used = in.readLong();
		sha1 = in.readString();
		type = in.readInt();
		account = in.readString();
		subscribe = in.readInt();
		locked = in.readInt();
		path = in.readString();
		extname = in.readString();
	}
	
	/**
	 * Copies only the Builder's values; role becomes the Builder's value, which is 0 rather than
	 * -1 when role() was never called.
	 */
	public XFile(Builder builder) {
		this.is_share=builder.is_share;
		this.xid=builder.xid;
		this.xtype = builder.xtype;
		this.parent_xid = builder.parent_id;
		this.name = builder.name;
		this.account = builder.accout;
		this.role = builder.role;
		this.subscribe = 0;
		// Times are kept in seconds: for example 1234567 ms becomes 1234.
		this.ctime = System.currentTimeMillis()/1000;
		this.mtime = System.currentTimeMillis()/1000;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here defines the Parcel layout read back by the Parcel constructor.
		dest.writeInt(id);
		dest.writeLong(xid);
		dest.writeString(name);
		dest.writeLong(user_xid);
		dest.writeLong(parent_xid);
		dest.writeInt(is_share);
		dest.writeInt(xtype);
		dest.writeString(full_name);
		dest.writeLong(xsize);
		dest.writeLong(file_version);
		dest.writeLong(op_version);
		dest.writeInt(status);
		dest.writeLong(ctime);
		dest.writeLong(mtime);
		dest.writeInt(role);
		dest.writeLong(quota_id);
		dest.writeLong(used);
		dest.writeString(sha1);
		dest.writeInt(type);
		dest.writeString(account);
		dest.writeInt(subscribe);
		dest.writeInt(locked);
		dest.writeString(path);
		dest.writeString(extname);
	}

	/**
	 * Lets Android rebuild an XFile from a Parcel through the protected constructor.
	 */
	public static final Parcelable.Creator<XFile> CREATOR = new Parcelable.Creator<XFile>() {
		public XFile createFromParcel(Parcel source) {
			return new XFile(source);
		}

		public XFile[] newArray(int size) {
			return new XFile[size];
		}
	};
	
	public String getExtname() {
		return extname;
	}

	public void setExtname(String extname) {
		this.extname = extname;
	}

	public int getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(int subscribe) {
		this.subscribe = subscribe;
	}

	public long getFile_version() {
		return file_version;
	}

	public void setFile_version(long file_version) {
		this.file_version = file_version;
	}

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getMtime() {
		return mtime;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getOp_version() {
		return op_version;
	}

	public void setOp_version(long op_version) {
		this.op_version = op_version;
	}

	public long getParent_xid() {
		return parent_xid;
	}

	public void setParent_xid(long parent_xid) {
		this.parent_xid = parent_xid;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getQuota_id() {
		return quota_id;
	}

	public void setQuota_id(long quota_id) {
		this.quota_id = quota_id;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getSha1() {
		return sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public int getIs_share() {
		return is_share;
	}

	public void setIs_share(int is_share) {
		this.is_share = is_share;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	public long getUser_xid() {
		return user_xid;
	}

	public void setUser_xid(long user_xid) {
		this.user_xid = user_xid;
	}

	public long getXid() {
		return xid;
	}

	public void setXid(long xid) {
		this.xid = xid;
	}

	public long getXsize() {
		return xsize;
	}

	public void setXsize(long xsize) {
		this.xsize = xsize;
	}

	public int getXtype() {
		return xtype;
	}

	public void setXtype(int xtype) {
		this.xtype = xtype;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	/**
	 * Values of xtype used by isFile and by PushMsg.
	 */
	public static final int TYPE_FILE = 0;

	public static final int TYPE_FOLDER = 1;
	
	/**
	 * Fluent setup for an XFile created on the client: every setter stores one value and returns
	 * the same Builder for chaining.
	 */
	public static class Builder{
		String accout;
		long xid;
		int is_share;
		long parent_id;
		int xtype;
		String name;
		int role;
		
		/**
		 * The account is the only value required up front; the other fields keep Java defaults (0
		 * or null) until set.
		 */
		public Builder(String accout){
			this.accout = accout;
		}

		public Builder share(int is_share){
			this.is_share = is_share;
			return this;
		}
		
		public Builder parent(long parent_id){
			this.parent_id = parent_id;
			return this;
		}
		public Builder xid(long xid){
			this.xid = xid;
			return this;
		}

		public Builder xtype(int xtype){
			this.xtype = xtype;
			return this;
		}
		
		public Builder name(String name){
			this.name = name;
			return this;
		}
		public Builder role(int role){
			this.role = role;
			return this;
		}
		
		public XFile build(){
			// Each call creates a new XFile, so one Builder can produce several entries that share
			// the same settings.
			return new XFile(this);
		}
		
	}
}
