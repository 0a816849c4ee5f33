/*
 * Runs the admin ("root") sign-in screen in stages. adminLogin posts the form to a passport
 * endpoint, and doLogin reads the reply. On a refusal it reshapes the form: requestYzm fetches a
 * captcha, and mfaNeed switches to a TOTP code step. On success it trades the returned login token
 * for an app token. The fields capid, checkToken and authMethod hold what each reply asks for, and
 * the next adminLogin call reads them, so state carries across retries. A traded token either
 * signs the user in and opens IndexActivity, or, when marked for device rebinding, leads to a
 * confirmation dialog and an email step.
 */
package cn.ks.yun.android.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.KsyunRequest;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.setting.BindDeviceActivity;
import cn.ks.yun.android.util.Callback;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.dialog.CommonDialog;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One instance serves as click, text-change and keyboard-action listener for every input, so the
 * handlers below switch on view id or action id instead of using separate listener objects.
 */
public class LoginAdminActivity extends BasicActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    EditText mUsername;
    EditText mPassword;
    ImageView mUsernameClear;
    ImageView mPasswordClear;
    EditText mMfa;
    View mMfaBox;
    RelativeLayout mPwdBox;
    ImageView mMfaClear;
    EditText mVYzm;
    ImageView mImgYzm;
    View mYzmBox;
    Button mBtnLogin;
    /**
     * Empty until requestYzm stores a captcha id, and closeYzm resets it to "". While it is
     * non-empty, adminLogin refuses to send without a typed code and adds both captcha fields.
     */
    String capid;
    /**
     * Set only by mfaNeed from the server's reply; once non-empty, every later adminLogin sends it
     * back along with the MFA code.
     */
    String checkToken;

    /**
     * Sent as auth_method on each login; mfaNeed changes it to "mfa.totp" and nothing in this
     * class sets it back.
     */
    private String authMethod = "password";

    @Override
    public int getContentViewID() {
        return R.layout.activity_login_admin;
    }

    @Override
    protected String getPageReportName() {
        return "login_admin";
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    protected boolean showActionbar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.username_clear:
                mUsername.setText("");
                break;
            case R.id.password_clear:
                mPassword.setText("");
                break;
            case R.id.btn_login:
                adminLogin();
                break;
            case R.id.mfa_clear:
                mMfa.setText("");
                break;
            case R.id.iv_yzm:
                changeYzm();
                break;
            case R.id.txt_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            // finish() drops this screen so returning from the other login screen does not land
            // back here.
            case R.id.ksyun_login:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }
    }

    /**
     * Builds the form from the current field values. The captcha check is the only local
     * validation and returns with a toast before any request is made. Username and password are
     * always included, even in the MFA stage where the password box is hidden but still holds its
     * text.
     */
    private void adminLogin() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "root");
        map.put("auth_method", authMethod);

        map.put("username", mUsername.getText().toString());
        map.put("password", mPassword.getText().toString());
        // For example, after requestYzm stores an id, an empty code field stops here; with code
        // "ab12" the map gains capid and capcode.
        if (!TextUtils.isEmpty(capid)) {
            String captchaCode = mVYzm.getText().toString();
            if (TextUtils.isEmpty(captchaCode)) {
                showMsgToast(getString(R.string.captcha_empty));
                return;
            }
            map.put("capid", capid);
            map.put("capcode", captchaCode);
        }
        if (!TextUtils.isEmpty(checkToken)) {
            map.put("checked_token", checkToken);
            map.put("mfa_code", mMfa.getText().toString());
        }
        // Logs only the key set, so credential values stay out of the log.
        L.i("param:" + map.keySet());
        new KsyunRequest() {
            @Override
            public void onSuccess(JSONObject result) {
                doLogin(result);
            }
        }.executePost(this, "https://passport.example/i/passport/app/login_tokens", map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUsername = (EditText) $(R.id.username);
        mUsernameClear = (ImageView) $(R.id.username_clear);
        mUsernameClear.setOnClickListener(this);

        mPassword = (EditText) $(R.id.password);
        mPasswordClear = (ImageView) $(R.id.password_clear);
        mPasswordClear.setOnClickListener(this);
        mPwdBox = (RelativeLayout) $(R.id.password_edittext_box);
        // vError (declared further down) is the single error line that every failure branch writes
        // into.
        vError = (TextView) $(R.id.username_pre_error_tip);

        // Pre-fills the account saved after the last successful sign-in, with "" as the default,
        // and moves focus to the password field when one exists.
        String userName = (String) SPUtils.get(SybedorApplication.getInstance(), "user_name", "");

        if (!TextUtils.isEmpty(userName)) {
            mUsername.setText(userName);
            mPassword.requestFocus();
        }
        // Both fields share afterTextChanged, which checks the two of them together whichever one
        // changed.
        mUsername.addTextChangedListener(this);
        mPassword.addTextChangedListener(this);
        // Password, MFA and captcha fields all route keyboard actions to onEditorAction, which
        // logs in only on IME_ACTION_GO.
        mPassword.setOnEditorActionListener(this);

        mMfa = (EditText) $(R.id.mfa);
        mMfaBox = $(R.id.mfa_edittext_box);
        mMfaClear = (ImageView) $(R.id.mfa_clear);
        mMfaClear.setOnClickListener(this);
        mMfa.setOnEditorActionListener(this);
        mVYzm = (EditText) $(R.id.et_yzm);
        mImgYzm = (ImageView) $(R.id.iv_yzm);
        mYzmBox = $(R.id.yzm_edittext_box);
        mImgYzm.setOnClickListener(this);
        mVYzm.setOnEditorActionListener(this);
        mBtnLogin = (Button) $(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        $(R.id.ksyun_login).setOnClickListener(this);

        $(R.id.txt_register).setOnClickListener(this);
    }

    TextView vError;

    public void changeYzm() {
        requestYzm();
    }

    /**
     * A "code" key marks a refused first-stage login; without it, the reply is taken as success
     * and must carry login_token.
     */
    private void doLogin(JSONObject result) {

        if (result.containsKey("code")) {
            int code = result.getIntValue("code");
            String message = result.getString("message");
            // Replaces the raw field name in the server text with a display label before any
            // branch shows it.
            message = message.replace("mfa_code", "MFA码");
            // This code fetches a captcha without writing an error message.
            if (code == 21012) {
                requestYzm();
            } else if (code == 22211) { // 多因子认证
                mfaNeed(result);
            } else if (code == 10001) {//验证码错误
                vError.setText(message.replace("capcode", "验证码"));
                requestYzm();
            } else {
                vError.setText(message);
                if (!TextUtils.isEmpty(capid)) {
                    mVYzm.setText("");
                    requestYzm();
                }
            }
        } else { // 登录成功
            // This is the passport login token; it is not used directly but exchanged below for
            // the app's own token.
            String token = result.getString("login_token");
            L.i("get token");

            RequestParams baseParam = new RequestParams();
            baseParam.addBodyParameter("token", token);
            baseParam.addBodyParameter("agent", CommonUtil.getUserAgent(this));

            // Every outcome below calls hideLoading: the rebind branch, the domain-info callback,
            // the fall-through at the end of onSuccess, and onFail.
            showLoading();

            HttpClient.getInstance().send(HttpRequest.HttpMethod.POST, URLConstant.PUBLIC_DOMIAN +
                            URLConstant.URI_ADMIN_LOGIN_KSYUN, baseParam,
                    new RequestHandler() {
                        @Override
                        public void onSuccess(JSONObject o) {
                            Integer code = o.getInteger("code");
                            // Only code 0 with a data object containing "token" counts as success;
                            // anything else falls through to show "msg".
                            if (null != code && code == 0) {
                                JSONObject data = o.getJSONObject("data");
                                if (null != data && data.containsKey("token")) {
                                    final String realToken = data.getString("token");
                                    String tokenType = data.getString("token_type");
                                    // A rebind-type token skips the sign-in entirely and goes
                                    // through the rebind dialog with that token.
                                    if ("DualFactorRebind".equals(tokenType)) {
                                        hideLoading();
                                        rebindDevice(realToken);
                                    } else {

                                        // Read before the asynchronous domain-info call so the
                                        // saved account is the one used for this sign-in.
                                        final String account = mUsername.getText().toString();
                                        // Both tokens are stored before domain info is requested.
                                        SybedorApplication.setKsyunToken(token);
                                        SybedorApplication.setToken(realToken);
                                        AccountManager.getInstance().getDomainInfo(LoginAdminActivity.this, new
                                                Callback.WithP<Boolean>() {
                                                    @Override
                                                    public void onCallback(Boolean parameter) {
                                                        hideLoading();
                                                        // The saves and navigation happen only when the
                                                        // domain info lookup reports true; on false the
                                                        // loading indicator is hidden and the screen stays.
                                                        if (parameter) {
                                                            SPUtils.put(SybedorApplication.getInstance(), "user_name", account);
                                                            SPUtils.put(getApplicationContext(), "login_type", 2);
                                                            MiPushClient.subscribe(SybedorApplication.getInstance(), account, null);
                                                            startActivity(new Intent(LoginAdminActivity.this, IndexActivity.class));
                                                            finish();
                                                        }
                                                    }
                                                });
                                    }
                                    // Returns so the generic error display below runs only for
                                    // unsuccessful replies.
                                    return;
                                }
                            }
                            hideLoading();
                            vError.setText(o.getString("msg"));
                        }

                        @Override
                        public void onFail(String dataStr) {
                            hideLoading();
                            try {
                                JSONObject jsonObject = JSON.parseObject(dataStr);
                                if (jsonObject != null) {
                                    Integer code = jsonObject.getInteger("code");
                                    // Only 810002 reacts: it opens CompanyConfigActivity with the
                                    // passport token and account. Other failures, and bodies that
                                    // fail to parse, just end with the loading indicator hidden.
                                    if (code != null && code == 810002) {
                                        Intent intent = new Intent(LoginAdminActivity.this, CompanyConfigActivity.class);
                                        intent.putExtra("ksyun_token", token);
                                        intent.putExtra("account", mUsername.getText().toString());
                                        startActivity(intent);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }


    /**
     * The confirm action hands the still-open dialog to sendEmail, which dismisses it only after
     * the email request succeeds; cancel just closes it.
     */
    private void rebindDevice(final String token) {
        new CommonDialog.Builder(this)
                .setTitle(getString(R.string.rebind_device_title))
                .setMessage(getString(R.string.rebind_device_message))
                .setCancelButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setConfirmButton(getString(R.string.rebind_device_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmail(dialog, token);
                    }
                })
                .setConfirmTextColor(getResources().getColor(R.color.text_highlight))
                .setConfirmTextBold(true)
                .show();
    }

    private void sendEmail(final DialogInterface dialog, final String token) {
        showLoading();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("token", token);
        HttpClient.getInstance().post(getApplicationContext(),
                URLConstant.URI_BIND_EMAIL_SEND,
                hashMap,
                new RequestHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        hideLoading();
                        int code = json.getIntValue("code");
                        // On code 0 BindDeviceActivity opens, flagged as coming from login and
                        // carrying the temporary token. A non-zero code or a network failure shows
                        // the same toast and leaves the dialog open for another try.
                        if (code == 0) {
                            dialog.dismiss();
                            Intent intent = new Intent(LoginAdminActivity.this, BindDeviceActivity.class);
                            intent.putExtra("from_login", true);
                            intent.putExtra("temp_token", token);
                            startActivity(intent);
                        } else {
                            showMsgToast(getString(R.string.send_bind_email_error));
                        }
                    }

                    @Override
                    public void onFail(String msg) {
                        hideLoading();
                        showMsgToast(getString(R.string.send_bind_email_error));
                    }
                });
    }

    /**
     * Expects "data.checked_token" in the reply. It stores that token, switches authMethod to
     * TOTP, and swaps the password box for the MFA box, so the next adminLogin sends the MFA
     * fields.
     */
    private void mfaNeed(JSONObject result) {
        vError.setText(R.string.mfa_required);
        JSONObject data = result.getJSONObject("data");
        checkToken = data.getString("checked_token");
        authMethod = "mfa.totp";
        mMfaBox.setVisibility(View.VISIBLE);
        mPwdBox.setVisibility(View.GONE);
        mBtnLogin.setText(R.string.mfa_login);
        // Clears capid here so the MFA attempt sends no captcha fields.
        closeYzm();
    }

    private void closeYzm() {
        mYzmBox.setVisibility(View.GONE);
        capid = "";
        // With no captcha, the password field's keyboard action becomes GO, which onEditorAction
        // treats as submit.
        mPassword.setImeOptions(EditorInfo.IME_ACTION_GO);
    }

    private void requestYzm() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Ksc-App", "YOUR_APP_ID");
        headers.put("X-Version", "1");
        // A fresh random request id is generated for each captcha fetch.
        headers.put("X-Request-Id", UUID.randomUUID().toString());
        headers.put("Accept-Language", "zh");

        HttpClient.getInstance().post(this,
                "https://passport.example/i/captcha/app/captchas", null, new RequestHandler(this, false) {
                    @Override
                    public void onSuccess(JSONObject o) {
                        // The returned id both builds the image URL and becomes capid, so the next
                        // adminLogin must include a code for it.
                        capid = o.getString("id");
                        String url = "https://passport.example/i/captcha/app/images/" + capid;
                        L.i("验证码图片地址：" + url);
                        Glide.with(LoginAdminActivity.this).load(url).into(mImgYzm);
                        mYzmBox.setVisibility(View.VISIBLE);
                        // With a captcha shown, the password field's action becomes NEXT, so
                        // onEditorAction does not submit from it and focus moves to the code
                        // field.
                        mPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        mVYzm.requestFocus();
                    }

                    @Override
                    public void onFail(String dataStr) {

                    }
                }, true, false, headers);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads both fields whatever triggered the change. Each clear icon appears only over a
        // non-empty field, and the login button is enabled only when both are non-empty.
        String name = mUsername.getText().toString();
        String pwd = mPassword.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            mUsernameClear.setVisibility(View.VISIBLE);
        } else {
            mUsernameClear.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(pwd)) {
            mPasswordClear.setVisibility(View.VISIBLE);
        } else {
            mPasswordClear.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
            mBtnLogin.setEnabled(true);
        } else {
            mBtnLogin.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            adminLogin();
        }
        // Returning false leaves the action unconsumed, so the system still handles it after any
        // login attempt.
        return false;
    }

}
