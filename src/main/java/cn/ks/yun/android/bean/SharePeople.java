package cn.ks.yun.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One person or department a shared folder is shared with, and their role there. Read from the
 * server's role list, stored (by the folder's xid) for the shared-people screen, and handed
 * between the share screens. Two entries are the same member when their userId is.
 */
public class SharePeople implements Parcelable {
	/**
	 * The member's xid.
	 */
	@JSONField(name = "user_xid")
	public long userId;

	public String name;

	/**
	 * The role code (see SybedorApplication.getRole).
	 */
	public int role;

	/**
	 * 0：个人 1：部门
	 */
	public int xtype;

	/**
	 * The folder shared.
	 */
	public long xid;

	public SharePeople() {
	}

	/**
	 * A member picked in the people search, given the read-only role (273).
	 */
	public static SharePeople parseFromOrg(OrgInfo org) {
		SharePeople people = new SharePeople();
		people.userId = org.xid;
		people.name = org.name;
		people.xtype = org.xtype;
		people.role = 273;
		return people;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public void setXtype(int xtype) {
		this.xtype = xtype;
	}

	public void setXid(long xid) {
		this.xid = xid;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SharePeople && ((SharePeople) o).userId == userId;
	}

	@Override
	public int hashCode() {
		return (int) (userId ^ (userId >>> 32));
	}

	protected SharePeople(Parcel in) {
		userId = in.readLong();
		name = in.readString();
		role = in.readInt();
		xtype = in.readInt();
		xid = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeString(name);
		dest.writeInt(role);
		dest.writeInt(xtype);
		dest.writeLong(xid);
	}

	public static final Parcelable.Creator<SharePeople> CREATOR = new Parcelable.Creator<SharePeople>() {
		public SharePeople createFromParcel(Parcel source) {
			return new SharePeople(source);
		}

		public SharePeople[] newArray(int size) {
			return new SharePeople[size];
		}
	};
}
