/*
 * Fills the "my" tab from stored preferences and one space request. onActivityCreated binds four
 * views and three click targets, then calls initData. initData writes the name and account lines
 * at once, and loadSpace fills the bar and its text when the server answers. SPUtils supplies the
 * staff_name, domain_name and user_xid values, and the hosting activity supplies the account. Each
 * of the three click targets opens its own screen through onClick.
 */
package cn.ks.yun.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ks.yun.android.BaseFragment;
import cn.ks.yun.android.R;
import cn.ks.yun.android.downloadfiles.DownloadFilesActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.personinfo.PersonInfoActivity;
import cn.ks.yun.android.setting.SettingActivity;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The "my" tab: the user and the company domain, the space used of the quota, and the ways into
 * the personal information (password), the downloaded files and the settings.
 */
public class PersonInfoFragment extends BaseFragment implements View.OnClickListener {

    private TextView mNameText;
    private TextView mAccountText;
    private ProgressBar mSpaceProgress;
    private TextView mSpaceText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_person_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These views must be found before initData is called below, because it writes to these
        // fields.
        mNameText = findViewById(R.id.tv_name);
        mAccountText = findViewById(R.id.tv_account);
        mSpaceProgress = findViewById(R.id.pb_space);
        mSpaceText = findViewById(R.id.tv_space);
        findViewById(R.id.layout_person_info).setOnClickListener(this);
        findViewById(R.id.tv_my_download).setOnClickListener(this);
        findViewById(R.id.tv_settings).setOnClickListener(this);
        initData();
    }

    /**
     * IndexActivity calls this on every visit of the tab, so the figures are fresh each time; the
     * first call comes before the view exists and is skipped.
     */
    @Override
    public void initData() {
        if (activity == null) {
            return;
        }
        String account = activity.getCurrentAccount();
        String staffName = (String) SPUtils.get(activity, "staff_name", "");
        // An empty or missing staff_name shows the account in its place.
        mNameText.setText(TextUtils.isEmpty(staffName) ? account : staffName);
        // Two spaces separate account and domain. With no stored domain, the account is followed
        // by the two spaces only.
        mAccountText.setText(account + "  " + SPUtils.get(activity, "domain_name", ""));
        // This placeholder stays until loadSpace gets an answer.
        mSpaceText.setText(R.string.progress_text);
        loadSpace();
    }

    /**
     * Same request as PersonInfoActivity: used and quota of the user's xid.
     */
    private void loadSpace() {
        // The default is written as 0L because the Object result is unboxed as a long. With no
        // stored xid the request sends 0.
        long xid = (long) SPUtils.get(activity, "user_xid", 0L);
        Map<String, Object> params = new HashMap<>();
        params.put("xid", xid);
        HttpClient.getInstance().post(activity, URLConstant.URI_GET_SPACE_INFO, params,
                new RequestHandler(activity) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.getJSONObject("data");
                        // Example: quota 1000 and used 250 give 100 * 250 / 1000 = 25 on the bar.
                        // Multiplying before dividing stops a whole percentage from truncating to
                        // 0.
                        long total = data.getLongValue("quota");
                        long used = data.getLongValue("used");
                        // A quota of 0 shows an empty bar rather than dividing by zero.
                        mSpaceProgress.setProgress(total > 0 ? (int) (100 * used / total) : 0);
                        // The string resource takes used first and quota second, each formatted as
                        // a storage size.
                        mSpaceText.setText(activity.getString(R.string.space_info,
                                CommonUtil.convertStorage(used), CommonUtil.convertStorage(total)));
                    }

                    @Override
                    public void onFail(String msg) {
                        // On failure the bar keeps whatever it showed before; only the text
                        // changes to the error message.
                        L.i("URI_GET_SPACE_INFO error:" + msg);
                        mSpaceText.setText(R.string.data_load_error);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls through and does nothing.
        switch (v.getId()) {
            case R.id.layout_person_info:
                startActivity(new Intent(activity, PersonInfoActivity.class));
                break;
            case R.id.tv_my_download:
                startActivity(new Intent(activity, DownloadFilesActivity.class));
                break;
            case R.id.tv_settings:
                startActivity(new Intent(activity, SettingActivity.class));
                break;
        }
    }
}
