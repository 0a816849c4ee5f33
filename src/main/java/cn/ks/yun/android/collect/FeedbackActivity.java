/*
 * Collects user feedback from a form with an email field, a content field, a four-entry type
 * spinner and a checkbox for attaching logs. Submitting fills a FeedbackRequest with device
 * details as JSON, the sender, the content and the chosen type. When the log box is checked, the
 * request goes to a FeedbackLogCollector run through NetTaskExecutor. Otherwise submitFeedback
 * shows a progress dialog, checks the network and hands both the request and the dialog to a
 * FeedbackSender.
 */
package cn.ks.yun.android.collect;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ks.yun.R;
import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.LogUtil;
import cn.sybedor.android.util.NetworkUtil;
import cn.sybedor.android.util.StringUtil;

import com.sybedor.net.NetTaskExecutor;

import org.json.JSONObject;

/**
 * 用户反馈的编辑界面
 *
 */
public class FeedbackActivity extends BasicActivity implements View.OnClickListener {

    private TextView contentView;
    private TextView emailView;
    private Spinner typeSpinner;
    private CheckBox logCheckBox;
    private Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.feedback_title);

        emailView = (TextView) findViewById(R.id.feedback_email);
        contentView = (TextView) findViewById(R.id.feedback_content);
        typeSpinner = (Spinner) findViewById(R.id.feedback_type);
        logCheckBox = (CheckBox) findViewById(R.id.feedback_log);
        submitButton = (Button) findViewById(R.id.feedback_submit);

        // The order of these entries must match the positions 0 to 3 that onClick maps to bug,
        // advice, understand and other.
        String[] feedbackType = new String[] { getString(R.string.type_bug),
                getString(R.string.type_advice),
                getString(R.string.type_not_understand),
                getString(R.string.type_other) };

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, feedbackType);
        typeSpinner.setAdapter(typeAdapter);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // 获取反馈人的邮件地址
        String usr = SybedorApplication.userName;
        // The email field is prefilled only when a user name is set, and the user can still edit
        // it before submitting.
        if (StringUtil.isNotEmpty(usr)) {
            emailView.setText(usr);
        }

        submitButton.setOnClickListener(this);
    }
    
    @Override
    public final int getLayoutResId() {
        return R.layout.feedback;
    }

    @Override
    public final int getMenuResId() {
        return 0;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.feedback_submit:
            FeedbackRequest feedback = new FeedbackRequest();
            // 获取用户名。
            String usr = SybedorApplication.userName;

            // 构建json对应的对象。
            try {
                // The extras JSON has the form {"model":…,"sdk":…,"version":…}. If building it
                // throws, the error is logged, extras stays unset and the submission still goes
                // ahead.
                JSONObject observer = new JSONObject();
                observer.put("model", Build.MODEL);
                observer.put("sdk", Build.VERSION.SDK_INT);
                observer.put("version", getAppVersion());
                feedback.extras = observer.toString();
            } catch (Exception e) {
                LogUtil.error(e.getMessage());
            }

            // Sender and content are taken exactly as typed, with no check for empty text at this
            // point.
            feedback.xfrom = emailView.getText().toString();
            feedback.content = contentView.getText().toString();
            // A position outside 0 to 3, such as -1 when nothing is selected, falls to the default
            // and is sent as other.
            switch (typeSpinner.getSelectedItemPosition()) {
            case 0:
                feedback.type = FeedbackType.bug;
                break;
            case 1:
                feedback.type = FeedbackType.advice;
                break;
            case 2:
                feedback.type = FeedbackType.understand;
                break;
            case 3:
                feedback.type = FeedbackType.other;
                break;
            default:
                feedback.type = FeedbackType.other;
                break;
            }

            // The collector receives this activity and the request. Whether the feedback is then
            // sent is left to that class.
            if (logCheckBox.isChecked()) {
                // 先收集日志，再提交反馈。
                NetTaskExecutor.execute(
                        new FeedbackLogCollector(this, feedback));
            } else {
                submitFeedback(feedback);
            }

            break;

        default:
            break;
        }
    }

    /**
     * 发送用户反馈。
     * 
     * @param request
     */
    private void submitFeedback(final FeedbackRequest request) {
        // The progress dialog opens before any checks. For that reason each branch below either
        // dismisses it or passes it to FeedbackSender.
        final Dialog dialog = DialogUtil.showProgressDialog(this, R.string.submitting);
        // A null request dismisses the dialog and sends nothing.
        if (request == null) {
            dialog.dismiss();
        } else if (!NetworkUtil.isNetworkAvailable(this)) {
            // Without a network connection a toast is shown and nothing is sent.
            DialogUtil.showToast(this,
                    getString(R.string.network_unavailable));
            dialog.dismiss();
        } else {
            FeedbackSender task = new FeedbackSender(this, request,dialog);
            task.start();
        }
    }

    /**
     * 获取应用版本号
     * 
     * @return
     */
    private String getAppVersion() {
        // The version stays "1.0" if the package lookup fails or the package has no versionName.
        // Otherwise the manifest's version name is returned.
        String version = "1.0";
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (info.versionName != null) {
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing and return "1.0"
        }
        return version;
    }

    @Override
    protected final String getPageName() {
        return "Feedback";
    }

}
