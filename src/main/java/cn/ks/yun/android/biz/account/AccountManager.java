/*
 * Keeps account state as a lazily created singleton and runs three server checks, each reporting a
 * Boolean through a callback. getDomainInfo fetches member info, refuses sub super-admins and
 * otherwise saves domain, user and role values to shared preferences.
 * getAuthenticationExpiredLimit later reads the saved domain_id, so it depends on getDomainInfo
 * having succeeded first. Both the status check and the expiry check skip the network and report
 * true for whitelisted accounts. The device-binding flag lives only in memory.
 */
package cn.ks.yun.android.biz.account;

import android.content.Context;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.ToastUtil;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.Callback;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号管理类
 *
 */
public class AccountManager {

    /**
     * Set from df_switch on each member-info response. It stays false until getDomainInfo succeeds
     * and is not persisted, so it resets with the process.
     */
    private boolean mIsDeviceBinded;

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily and once, with class initialization guarding against concurrent creation.
     */
    private static class InstanceContext {
        private static final AccountManager instanceObject = new AccountManager();
    }

    public static AccountManager getInstance() {
        return InstanceContext.instanceObject;
    }

    private AccountManager() {}

    public boolean isAdminLogin() {
        // 是否管理员登录
        return getLoginType() == 2;
    }

    /**
     * 登录类型, 2 为管理员登录
     */
    public int getLoginType() {
        // Defaults to 0 when nothing is stored. In this class only getDomainInfo writes the key,
        // and it only ever writes 2, when is_superuser is 1.
        return (int) SPUtils.get(SybedorApplication.getInstance(), "login_type", 0);
    }

    /**
     * 设备是否绑定
     *
     */
    public boolean isDeviceBinded() {
        return mIsDeviceBinded;
    }

    /**
     * 获取账号信息
     *
     * @param activity 在UI线程中获取
     * @param callback 返回为true,则处理完成,可以正常访问酷盘
     */
    public <T extends BasicActivity> void getDomainInfo(final T activity, final Callback.WithP<Boolean> callback) {
        final Context applicationContext = activity.getApplicationContext();
        // 获取用户信息
        HttpClient.getInstance().post(applicationContext, URLConstant.URI_GET_MEMBER_INFO, new HashMap<String, Object>(), new RequestHandler(activity) {
            @Override
            public void onSuccess(JSONObject json) {
                // Reads every field before the sub super-admin check, so the device flag below is
                // updated even when the login is refused.
                JSONObject data = json.getJSONObject("data");
                long userXid = data.getLongValue("xid");
                String name = data.getString("domain_name");
                int domain_id = data.getIntValue("domain_id");
                long share_home = data.getLong("share_home");
                long cage_home = data.getLong("cage_home");
                String email = data.getString("email");
                String staff_name = data.getString("staff_name");
                String username = data.getString("user_name");
                int isSuperuser = data.getIntValue("is_superuser"); // 是否是超管 0 1
                int superType = data.getIntValue("super_type"); // 超管类型 0 1 2, 2 为子超管
                int dfSwitch = data.getIntValue("df_switch");
                mIsDeviceBinded = dfSwitch == 1;
                if (superType == 2) {
                    // 子超管不能登录
                    ToastUtil toastUtil = new ToastUtil(applicationContext);
                    toastUtil.showToast("子超管不能登录");
                    // A refused login stores nothing, so values saved by an earlier login stay in
                    // preferences.
                    callback.onCallback(false);
                } else {
                    // The callback runs before the values below are saved. A caller that reads
                    // domain_id or user_xid from preferences inside the callback sees the previous
                    // values, and getAuthenticationExpiredLimit started there would send the old
                    // domain_id.
                    callback.onCallback(true);
                    if (isSuperuser == 1) {
                        SPUtils.put(applicationContext, "login_type", 2);
                    }
                    SPUtils.put(applicationContext, "domain_name", name);
                    SPUtils.put(applicationContext, "domain_id", domain_id);
                    SPUtils.put(applicationContext, "user_xid", userXid);
                    SPUtils.put(applicationContext, "email", email);
                    SPUtils.put(applicationContext, "staff_name", staff_name);
                    SybedorApplication.setUserName(username);
                    SybedorApplication.getInstance().initPush();
                    SybedorApplication.setRootId(share_home, cage_home);
                }
            }

            @Override
            public void onFail(String msg) {
                // Any request failure counts as not allowed; the message is only logged.
                callback.onCallback(false);
                L.i("URI_GET_MEMBER_INFO error:" + msg);
            }
        });
    }

    /**
     * 用户禁用状态获取
     *
     * @param callback 返回true 用户可以继续访问酷盘 返回false 用户被禁止访问酷盘
     */
    public void getAuthenticationStatus(final Callback.WithP<Boolean> callback) {
        // Whitelisted accounts are allowed at once without a request.
        if (isInWhiteList()) {
            callback.onCallback(true);
        } else {
            RequestParams params = new RequestParams();
            // This request sends mKsyunToken as a form body parameter to a URL built on the public
            // domain. The domain-config request sends mToken in a map instead.
            params.addBodyParameter("token", SybedorApplication.mKsyunToken);
            String url = URLConstant.PUBLIC_DOMIAN + URLConstant.URI_AUTHENTICATION_STATUS;
            HttpClient.getInstance().send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestHandler() {

                        @Override
                        public void onSuccess(JSONObject json) {
                            if (handleResult(json)) {
                                callback.onCallback(true);
                            } else {
                                callback.onCallback(false);
                            }
                        }

                        @Override
                        public void onFail(String msg) {
                            // A failed response may still carry a JSON body, so it is parsed and
                            // checked like a success. A parse error or a non-matching body falls
                            // through to false.
                            try {
                                if (handleResult(JSON.parseObject(msg))) {
                                    callback.onCallback(true);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callback.onCallback(false);
                        }

                        // True only when code is 10000 and data.type is non-zero. For example,
                        // {"code":10000,"data":{"type":1}} gives true, while type 0, code 10001 or
                        // a missing data object give false.
                        private boolean handleResult(JSONObject json) {
                            Integer code = json.getInteger("code");
                            if (code != null && code == 10000) {
                                JSONObject data = json.getJSONObject("data");
                                if (data != null && data.getInteger("type") != 0) {
                                    return true;
                                }
                            }
                            return false;
                        }

                        // Reports a 302 response as success, so its body goes through the
                        // onSuccess path.
                        @Override
                        public boolean handleAsSuccess(int statusCode) {
                            return statusCode == HttpStatus.SC_MOVED_TEMPORARILY;
                        }
                    }
            );
        }
    }

    /**
     * 获取管理后台设置的访问期限
     *
     * @param callback 返回true 用户可以继续访问酷盘 返回false 用户被禁止访问酷盘
     */
    public <T extends BasicActivity> void getAuthenticationExpiredLimit(final T activity, final Callback.WithP<Boolean> callback) {
        if (isInWhiteList()) {
            // 白名单账号 不走期限控制逻辑
            callback.onCallback(true);
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", SybedorApplication.mToken);
            // Uses the domain_id saved by getDomainInfo, or 0 if none was saved yet.
            params.put("domainId", SPUtils.get(activity, "domain_id", 0));
            HttpClient.getInstance().post(activity, URLConstant.URI_GET_DOMAIN_CONFIG, params, new RequestHandler(activity) {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // Re-parses the response text into a fresh object before reading data. Any
                        // exception while reading the limit fields is caught and leads to false.
                        JSONObject data = JSON.parseObject(json.toString()).getJSONObject("data");
                        if (data != null) {
                            JSONObject limits = data.getJSONObject("limits");
                            if (limits != null) {
                                Integer startTime = limits.getInteger("start_time");
                                Integer expire = limits.getInteger("expire");
                                // Times are in seconds, compared with the current Unix time in
                                // seconds, and expire -1 means no limit. For example, start_time
                                // 1000 with expire 500 allows access while now is below 1500, and
                                // denies it from 1500 on.
                                if (expire == -1 || startTime + expire > System.currentTimeMillis() / 1000) {
                                    // 没超过期限
                                    callback.onCallback(true);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A missing data or limits object, an expired limit or a caught exception all
                    // end here with false.
                    callback.onCallback(false);
                }

                @Override
                public void onFail(String msg) {
                    callback.onCallback(false);
                }

                // As in the status check, a 302 response is routed to onSuccess.
                @Override
                public boolean handleAsSuccess(int statusCode) {
                    return statusCode == HttpStatus.SC_MOVED_TEMPORARILY;
                }
            });
        }
    }

    /**
     * Compared by exact, case-sensitive match against the stored "account" value.
     */
    private static final String[] WHITE_LIST = new String[]{
            "whitelist-one@corp.example",
            "whitelist-two@mail.example",
            "whitelist-three@mail.example"
    };

    private boolean isInWhiteList() {
        // Matching uses String.equals on the stored object, so only a String with identical text
        // matches, and the empty default matches no entry.
        Object account = SPUtils.get(SybedorApplication.getInstance(), "account", "");
        if (account != null) {
            for (String whiteAccount : WHITE_LIST) {
                if (whiteAccount.equals(account)) {
                    return true;
                }
            }
        }
        return false;
    }
}
