/*
 * Decides when to ask the server for a newer app version, and sends that request. Three values in
 * the common Preferences store drive it: the last check time, the wait between checks and a
 * mobile-network flag. config writes the last two, checkUpdate writes the first after a successful
 * response, and needCheck reads all three. checkUpdate does not consult needCheck itself. Its
 * IUpdateCallback receives either the parsed VersionInfo or a no-version signal.
 */
package cn.ks.yun.android.update;

import android.content.Context;
import android.net.Uri;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.bean.VersionInfo;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.CommonUtil;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Preferences;

import com.alibaba.fastjson.JSONObject;

public class UpdateManager {

    /**
     * For each request that reaches the HTTP client, one of these is called: onNewVersion when the
     * result field is "ok", and onNoVersion for any other result or a failed request.
     */
    public static interface IUpdateCallback {
        public void onNewVersion(VersionInfo mInfo);

        public void onNoVersion();
    }

    public static void config(Context context, long duration,
            boolean isCheckWith3G) {
        Preferences pref = Preferences.getCommon(context);
        pref.edit().putLong(COLUMN_CHECK_DURATION, duration)
                .putBoolean(COLUMN_CHECK_3G, isCheckWith3G).commit();
    }

    /**
     * Both tests must pass. First, more than the stored wait has passed since the last successful
     * check. Second, the network helper reports a usable connection given the stored mobile flag.
     * With nothing stored, the last check is 0 and the wait is 1000 ms, so a first run passes the
     * time test. Example: with a one-day wait and a check 23 hours ago, 82,800,000 > 86,400,000 is
     * false.
     */
    public static boolean needCheck(Context context) {
        boolean result = true;
        Preferences pref = Preferences.getCommon(context);
        long lastCheckTime = pref.getLong(COLUMN_LAST_CHECK, 0);
        long durationTime = pref.getLong(COLUMN_CHECK_DURATION,
                MINITE_DURATION);
        result &= System.currentTimeMillis() - lastCheckTime > durationTime;
        boolean networkConnected3G = pref.getBoolean(COLUMN_CHECK_3G, true);
        result &= NetworkHelpers.isNetworkAvailable(context, networkConnected3G, true);
        return result;
    }

    public static void checkUpdate(final BasicActivity context,
            final String username, final IUpdateCallback callback) {
        // The domain id and the base update address come from SPUtils. An empty address leaves a
        // URL made only of the query string.
        final int id = (Integer)SPUtils.get(context, "domain_id", 0);
        final String path = (String)SPUtils.get(context, "update_url", "");
        try {
            // Builds, for example, base?serverVersion=1&UserName=a%40b&DomainId=3&Version=... Only
            // the user name is URL-encoded.
            String url = path
                    + "?serverVersion=1&UserName="
                    + Uri.encode(username)
                    + "&DomainId=" + id
                    + "&Version=" + CommonUtil.getVersion(context);
            HttpClient.getInstance().getUpdateInfo(url, new RequestHandler(context, false) {

                @Override
                public void onSuccess(JSONObject result) {
                    if ("ok".equalsIgnoreCase(result.getString("result"))) {
                        VersionInfo info = VersionInfo
                                .createFromJson(result.toString());
                        callback.onNewVersion(info);
                    }else{
                        callback.onNoVersion();
                    }
                    // The check time is stored after any successful response, whether or not a new
                    // version exists, so needCheck waits again. A failed request leaves the time
                    // as it was.
                    Preferences pref = Preferences.getCommon(context);
                    Preferences.CustomEditor edit = pref.edit();
                    edit.putLong(COLUMN_LAST_CHECK,System.currentTimeMillis()).commit();
                }

                @Override
                public void onFail(String msg) {
                    callback.onNoVersion();
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default wait of one second, used until config has stored a value.
     */
    private static final long MINITE_DURATION = 1000;
    /**
     * 86,400,000 ms, which fits in an int, as the product is computed. The week value is
     * 604,800,000 ms.
     */
    public static final long ONE_DAY_DURATION = 1000 * 60 * 60 * 24;
    public static final long ONE_WEEK_DURATION = ONE_DAY_DURATION * 7;

    private static final String COLUMN_LAST_CHECK = "config_update_lastcheck";
    private static final String COLUMN_CHECK_DURATION = "config_update_checkduration";
    private static final String COLUMN_CHECK_3G = "config_update_checkwith3g";
}
