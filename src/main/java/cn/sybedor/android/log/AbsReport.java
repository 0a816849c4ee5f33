/*
 * Builds the JSON text for one report event. getBasicData fills the common fields (app version,
 * device id, uid, account, channel, timestamp, network type and package), then a params object.
 * That object comes from the subclass's getValue plus the alternating key/value extras. getSendStr
 * serializes the result and can shorten params.detail to keep the text near 1500 characters.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.sybedor.android.utils.ConstInfo;
import cn.sybedor.android.utils.ConstInfo.ConstKey;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsReport {
	public final String type;
	private long time;
	private String account;
	private String name;
	private String[] extras;

	protected AbsReport(String type) {
		this.type = type;
		// Seconds since the epoch, fixed when the report object is created rather than when it is
		// sent.
		this.time = System.currentTimeMillis() / 1000;
	}

	public void setAccount(String account) {
		this.account = account;
	}
	
	public String getAccount() {
		return account;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Extras are read later as alternating key and value entries; an empty or null varargs array
	 * is stored as null.
	 */
	protected void setBasicAttr(String account, String name, String... paramsArgs) {
		this.account = account;
		this.name = name;
		if (paramsArgs != null && paramsArgs.length > 0) {
			this.extras = paramsArgs;
		} else {
			this.extras = null;
		}
	}

	public String getSendStr(Context context, boolean lengthCtrl) {
		String retStr = null;
		try {
			JSONObject obj = getBasicData(context);
			retStr = obj.toString();
			// If building the params fails below, the catch keeps this untrimmed string as the
			// return value.
			int len = retStr == null ? 0 : retStr.length();
			if (lengthCtrl && len > 1500) {
				JSONObject params = obj.getJSONObject("params");
				String detail = params.optString("detail", null);
				int detailLen = detail == null ? 0 : detail.length();
				// Cuts the detail by exactly the overflow. Example: len 1800 with a detail of 500
				// gives 500 - 1800 + 1500 = 200 characters kept. If the detail is shorter than the
				// overflow, the limit is 0 and the key is removed.
				int limit = Math.max(detailLen - len + 1500, 0);
				if (detail != null) {
					detail = detail.substring(0, limit);
				}
				if (TextUtils.isEmpty(detail)) {
					params.remove("detail");
				} else {
					params.put("detail", detail);
				}
				obj.put("params", params);
				retStr = obj.toString();
			}
		} catch (JSONException e) {
			Log.w("AbsReport", "Failed create send string for type:" + type);
		}
		return retStr;
	}

	protected abstract JSONObject getValue() throws JSONException;

	/**
	 * Looks up a uid stored under the account name; returns null when none is saved.
	 */
	public String getUid(Context context, String account) {
		  SharedPreferences preferences = context.getSharedPreferences("ksc_account", Context.MODE_MULTI_PROCESS);
		  return preferences.getString(account, null);
	}
	
	/**
	 * Returns "none" with no active network. Mobile networks report only their subtype name; other
	 * types report "TYPE_SUBTYPE" when a subtype name exists, else just the type name.
	 */
	public static String getNetType(Context context) {
		String ret = "none";
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity == null ? null : connectivity
				.getActiveNetworkInfo();
		if (info != null) {
			ret = info.getTypeName();
			int type = info.getType();
			String subtypeName = info.getSubtypeName();
			if (!TextUtils.isEmpty(subtypeName)) {
				ret = type == ConnectivityManager.TYPE_MOBILE ? subtypeName
						: ret + "_" + subtypeName;
			}
		}
		return ret;
	}

	private JSONObject getBasicData(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("source", 8);
			json.put("appver", ConstInfo.getValue(context, ConstKey.APP_VERSION));
			json.put("type", this.type);
			json.put("name", getName());
			json.put("deviceid", ConstInfo.getValue(context,
					ConstKey.DEVICE_ID));
			String uid = getUid(context, account);
			if (uid == null) {
				// A missing uid is sent as the string "-1" rather than omitted.
				uid = "-1";
			}
			json.putOpt("uid", uid);

			String account = getAccount();
			if (account == null) {
				account = "";
			}
			json.put("account", account);

			String channel = ConstInfo.getValue(context, ConstKey.CHANNEL);
			if (channel == null) {
				channel = "";
			}
			json.put("channel", channel);

			json.put("t", this.time);
			json.put("net", getNetType(context));
			json.put("package",
					ConstInfo.getValue(context, ConstKey.APP_PACKAGE));

			JSONObject params = getValue();
			if (params == null) {
				params = new JSONObject();
			}
			
			if (this.extras != null && this.extras.length > 0) {
				// Expects an even count, with each key followed by its value. putOpt skips a pair
				// whose key or value is null, and a pair that fails is logged and skipped without
				// stopping the rest.
				for (int i = 0; i < this.extras.length; i += 2) {
					try {
						params.putOpt(this.extras[i], this.extras[i + 1]);
					} catch (JSONException e) {
						Log.e("AbsReport", "fail add params " + this.extras[i] + ":" + this.extras[i + 1], e);
					}
				}
			}

			json.put("params", params);

		} catch (JSONException e) {
			// On a failure part way through, the partly filled object is still returned.
			android.util.Log.e("AbsReport", "generate basic data failed", e);
		}
		return json;
	}
}
