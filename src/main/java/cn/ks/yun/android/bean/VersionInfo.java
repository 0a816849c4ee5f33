/*
 * Carries upgrade data (version code, description, download URL and result) and moves it through
 * org.json strings and Android Parcels. The static KEY_ constants name the JSON fields used by
 * both jsonEncode and createFromJson.
 */
package cn.ks.yun.android.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 版本更新信息
 */
public class VersionInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = -1834634932588516848L;

	public static final String KEY_VERSIONCODE = "upversion";

	public static final String KEY_DESC = "upgradeinfo";

	public static final String KEY_URL = "url";
	
	public static final String KEY_RESULT = "result";

	public String mVersionCode;

	public String mDescription;

	public String mDownloadURL;
	
	public String mResult;

	public String jsonEncode() {
		// If building the JSON throws, the exception is printed and an empty string is returned.
		String jsonStr = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put(KEY_VERSIONCODE, mVersionCode);
			obj.put(KEY_DESC, mDescription);
			obj.put(KEY_URL, mDownloadURL);
			obj.put(KEY_RESULT, mResult);
			jsonStr = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonStr;
	}

	public static VersionInfo createFromJson(String jsonStr) {
		// A null or empty input gives null without parsing.
		if (TextUtils.isEmpty(jsonStr))
			return null;
		VersionInfo info = null;
		try {
			// If the text does not parse, info stays null; if a key is missing later, getString
			// throws and the partly filled object is returned, for example with only mVersionCode
			// set.
			JSONObject obj = new JSONObject(jsonStr);
			info = new VersionInfo();
			info.mVersionCode = obj.getString(KEY_VERSIONCODE);
			String desc = obj.getString(KEY_DESC);
			// The description is expected as Base64 and is decoded with the platform default
			// charset, whereas jsonEncode writes mDescription unencoded.
			info.mDescription = new String(Base64.decode(desc, Base64.DEFAULT));
			info.mDownloadURL = obj.getString(KEY_URL);
			info.mResult = obj.getString(KEY_RESULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public VersionInfo() {

	}

	private VersionInfo(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<VersionInfo> CREATOR = new Parcelable.Creator<VersionInfo>() {
		public VersionInfo createFromParcel(Parcel in) {
			return new VersionInfo(in);
		}

		public VersionInfo[] newArray(int size) {
			return new VersionInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The read order must match writeToParcel, because Parcel strings are read back by position.
	 */
	private void readFromParcel(Parcel in) {
		mVersionCode = in.readString();
		mDescription = in.readString();
		mDownloadURL = in.readString();
		mResult = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mVersionCode);
		dest.writeString(mDescription);
		dest.writeString(mDownloadURL);
		dest.writeString(mResult);
	}
}
