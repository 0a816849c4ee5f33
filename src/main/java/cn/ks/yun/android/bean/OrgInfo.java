/*
 * Carries one organisation-search hit between screens as a Parcelable, while fastjson fills the
 * public fields and maps the JSON key user_name onto userName.
 */
package cn.ks.yun.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A person or department found by the organisation search.
 */
public class OrgInfo implements Parcelable {
	public long xid;

	/**
	 * 中文名称
	 */
	public String name;

	/**
	 * 账号 (empty for a department)
	 */
	@JSONField(name = "user_name")
	public String userName;

	/**
	 * 0：个人 1：部门
	 */
	public int xtype;

	public OrgInfo() {
	}

	/**
	 * Reads in the order writeToParcel writes (long, string, string, int). Changing one order
	 * without the other scrambles the fields.
	 */
	protected OrgInfo(Parcel in) {
		xid = in.readLong();
		name = in.readString();
		userName = in.readString();
		xtype = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(xid);
		dest.writeString(name);
		dest.writeString(userName);
		dest.writeInt(xtype);
	}

	/**
	 * Parcelable needs this field; Android uses it to rebuild single instances and arrays.
	 */
	public static final Parcelable.Creator<OrgInfo> CREATOR = new Parcelable.Creator<OrgInfo>() {
		public OrgInfo createFromParcel(Parcel source) {
			return new OrgInfo(source);
		}

		public OrgInfo[] newArray(int size) {
			return new OrgInfo[size];
		}
	};
}
