/*
 * An "error" report that contributes no params of its own, so its params object holds only the
 * key/value extras passed to the constructor.
 */
package cn.sybedor.android.log;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReport extends AbsReport {
	private final Context mContext;

	public ErrorReport(Context context, String account, String name, String... extras) {
		super("error");
		this.mContext = context;
		setBasicAttr(account, name, extras);
	}

	@Override
	protected JSONObject getValue() throws JSONException {
		return null;
	}

}
