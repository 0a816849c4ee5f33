/*
 * Handles the platform-info response. It stores server address, ports, product type, media, logo
 * and update URLs and the https flag in preferences, where HttpClient.getServerInfo and
 * downLoadCrt later read them. In model 2 it also syncs a cached ad config and deletes the old ad
 * image when the config is dropped or its image changes. When https is "1" it downloads a client
 * certificate before finishing. Every path that does not throw ends in onFinish or onFail, which
 * are empty hooks for subclasses, and the application's scheme prefix is set too.
 */
package cn.ks.yun.android.net;

import android.content.Context;
import android.text.TextUtils;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.bean.ADConfig;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 处理平台信息的响应
 * 
 */
public class PlatFromInfoHandler extends RequestHandler {
    String http = "http://";
    Context context;

    public PlatFromInfoHandler(Context context) {
        // The no-arg super leaves no activity, so RequestHandler shows no toasts and passes codes
        // 2001 and 3016 to onFail.
        super();
        this.context = context;
    }

    @Override
    public void onSuccess(JSONObject message) {
        JSONObject data = message.getJSONObject("data");

        String media = data.getString("media_server");
        String logo = data.getString("mobile_logo");
        String updateurl = data.getString("android_updateurl");
        String https = data.getString("https");
        int product_type = data.getIntValue("product_type");
        // Falls back to api_common_http_host when "ip" is missing or empty.
        String ip = data.getString("ip");
        if(TextUtils.isEmpty(ip)){
            ip = data.getString("api_common_http_host");
        }
        String common_port = data.getString("api_common_http_port");
        String common_port2 = data.getString("api_common_https_port");
        L.i("media:" + media);
        // The default domain is stored only for product type 1. Otherwise any value stored earlier
        // stays.
        if(product_type == 1) {
            String defaultDomain = data.getString("default_domain_ident");
            SPUtils.put(context, "default_domain", defaultDomain);
        }
        if (SybedorApplication.model == 2) {
            // An error in the ad config is logged, and the platform settings below are still
            // stored.
            try {
                loadADConfig(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SPUtils.put(context, "ip", ip);
        SPUtils.put(context, "common_port", common_port);
        SPUtils.put(context, "common_port2", common_port2);
        SPUtils.put(context, "host", data.getString("api_common_http_host"));
        SPUtils.put(context, "product_type", product_type);
        SPUtils.put(context, "img_url", media);
        SPUtils.put(context, "logo", logo);
        SPUtils.put(context, "update_url", updateurl);
        SPUtils.put(context, "is_https", https);

        // Only the exact string "1" counts as https. In that case a "clientkeyurl" is stored and
        // downloaded.
        if (TextUtils.equals(https, "1")) {
            // 是https
            http = "https://";
            String crt = data.getString("clientkeyurl");
            SPUtils.put(context, "crt", crt);
            downCrt();
        } else {
            onFinish();
        }

        SybedorApplication.setHttpModel(http);
    }

    /**
     * Empty new content deletes the old image and the stored config. New content is saved as the
     * raw JSON string, and the old image is deleted first if its img differs. For example, old
     * "a.png" and new "b.png" means the old file is removed and the new content is saved.
     */
    private void loadADConfig(JSONObject message) {
        L.i("load ad config");
        ADConfig oldConfig = getOldConfig();
        String content = parseConfigContent(message);
        if (TextUtils.isEmpty(content)) {
            if (oldConfig != null) {
                /*************** 删除老的配置文件和配置图片 ************/
                L.i("delete old ad config");
                deleteADImage(oldConfig);
                SPUtils.remove(context, "adconfig");
            }
        } else {
            // If parsing gives null, nothing changes and the old config and image stay.
            ADConfig newConfig = JSON.parseObject(content, ADConfig.class);
            if (newConfig != null) {
                if (oldConfig != null && !TextUtils.equals(oldConfig.getImg(), newConfig.getImg())) {
                    /*********** 这里删除老版本图片，并替换成新的配置信息 **************/
                    L.i("replace old ad config");
                    deleteADImage(oldConfig);
                }
                L.i("save new config");
                SPUtils.put(context, "adconfig", content);
            } else {
                L.i("ad config data error");
                // 数据错误
            }
        }
    }

    /**
     * brief:delete old file when image url is changed
     *
     * @param oldConfig the old AD config object of local
     */
    private void deleteADImage(ADConfig oldConfig) {
        // The image is in the app cache directory, under the file name the config gives.
        File file = new File(Util.getCachePath(context),
                oldConfig.getImageFileName());
        if (file.exists()) {
            file.delete();
            L.i("delete old ad config actually");
        }
    }

    /**
     * brief:parse and extract advertisement config info
     * 
     * @param message the JSONObject of advertisement
     * @return the advertisement config content, or null if there is none
     */
    private String parseConfigContent(JSONObject message) {
        // Only the "s41" entry under "adconfig" is used, and its JSON text is returned.
        JSONObject adConfig = message.getJSONObject("adconfig");
        if (adConfig != null) {
            adConfig = adConfig.getJSONObject("s41");
            if (adConfig != null) {
                return adConfig.toString();
            } else {
                L.i("no android ad config");
            }
        } else {
            L.i("no ad config");
        }
        return null;
    }

    private ADConfig getOldConfig() {
        // An empty default means nothing was stored, and then null is returned.
        String oldStr = (String) SPUtils.get(context, "adconfig", "");
        if (!TextUtils.isEmpty(oldStr)) {
            return JSON.parseObject(oldStr, ADConfig.class);
        }
        return null;
    }

    @Override
    public void onFail(String error) {
        L.e("加载失败：" + error);
        onFail();
    }

    /**
     * The download is asynchronous. Success calls onFinish and failure calls onFail.
     */
    private void downCrt() {
        HttpClient.getInstance().downLoadCrt(context, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                L.i(responseInfo.toString());
                PlatFromInfoHandler.this.onFinish();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                L.i(s);
                PlatFromInfoHandler.this.onFail();
            }
        });
    }

    public void onFinish() {

    }

    public void onFail() {

    }
}
