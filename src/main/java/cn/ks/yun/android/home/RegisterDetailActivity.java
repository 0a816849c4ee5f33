/*
 * Finishes a sign-up by collecting a phone number and SMS code; the username and password arrive
 * as intent extras. Sending a code posts the number, plus the captcha id and typed answer once a
 * captcha has been issued, and starts a 60-second countdown that keeps the send button disabled; a
 * reply with code 21012 fetches a captcha image instead. Registering validates the inputs, posts
 * all four values, and trades any returned login token in switchToken for an app token, after
 * which domain info is loaded and the index screen opened, or company configuration is opened for
 * code 810002. onTextChanged keeps the clear icon, send button and register button in step with
 * the inputs, and drops a captcha issued for a different number.
 */
package cn.ks.yun.android.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.KsyunRequest;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.Callback.WithP;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.utils.SimpleTextWatcher;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.xiaomi.mipush.sdk.MiPushClient;

public class RegisterDetailActivity extends BasicActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        SimpleTextWatcher.OnTextChangeListener {

    TextView mRegPro;
    EditText mTelphone;
    ImageView mPhoneClear;
    EditText mVYzm;
    TextView mImgYzm;
    View mYzmBox;
    EditText mVCaptchas;
    ImageView mImgCaptchas;
    View mCaptchasBox;
    Button mBtnRegister;
    TextView vError;

    /**
     * Read from the launching intent in onCreate, sent with the registration and, after sign-in,
     * saved and used as the push subscription name.
     */
    String username;
    String pwd;

    /**
     * Filled by valid() from the two inputs and read by doRegister, so valid() must run before any
     * registration request.
     */
    String telphone;
    String yzm;

    /**
     * Captcha id from requestCaptchas; while non-empty, changeYzm must send the captcha id and
     * answer, and hideCaptchas resets it to an empty string.
     */
    private String capid;

    /**
     * True while the countdown runs; onTextChanged reads it so typing cannot re-enable the send
     * button mid-countdown.
     */
    boolean sending = false;

    /**
     * Counts 60 seconds in one-second ticks; each tick shows the whole seconds left, so 59500 ms
     * remaining displays as 59.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {

        public void onTick(long millisUntilFinished) {
            sending = true;
            mImgYzm.setEnabled(false);
            mImgYzm.setText(getString(R.string.kp_btnsendidentcode, millisUntilFinished / 1000));
        }

        // Also called directly by changeYzm right after cancel(), so an error reply restores the
        // send button at once instead of waiting out the minute.
        public void onFinish() {
            sending = false;
            mImgYzm.setEnabled(true);
            mImgYzm.setText(R.string.kp_sendidentcode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRegPro = (TextView) $(R.id.tv_reg_protocol);
        mTelphone = (EditText) $(R.id.et_user_telphone);
        mPhoneClear = (ImageView) $(R.id.id_telphone_clear);
        mVYzm = (EditText) $(R.id.et_verification_code);
        mImgYzm = (TextView) $(R.id.btn_sendyzm);
        mYzmBox = $(R.id.id_yzm_box);
        mVCaptchas = (EditText) $(R.id.et_captchas_code);
        mImgCaptchas = (ImageView) $(R.id.iv_captchas);
        mCaptchasBox = $(R.id.id_captchas_box);
        mBtnRegister = (Button) $(R.id.btn_reg);
        vError = (TextView) $(R.id.id_register_error_info_tv);
        String protocol = getString(R.string.kp_reg_protocol);
        // Needs the protocol text to hold a 《…》 pair followed by a second 《: the first link covers
        // the first title including its closing mark (e1 is one past 》), and the second runs from
        // the next 《 to the end of the string.
        int s1 = TextUtils.indexOf(protocol, "《");
        int e1 = TextUtils.indexOf(protocol, "》") + 1;
        int s2 = TextUtils.indexOf(protocol, "《", e1);
        L.i("s1:" + s1 + "  e1:" + e1 + " s2:" + s2);
        SpannableString spannableString = new SpannableString(protocol);
        // Each title range gets an underline, a link and the accent colour, so the two titles look
        // and act like links.
        spannableString.setSpan(new UnderlineSpan(), s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new URLSpan("https://www.cloudapp.example/doc/art/id/140"), s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_yellow)), s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), s2, protocol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new URLSpan("https://www.cloudapp.example/doc/art/id/1682"), s2, protocol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_yellow)), s2, protocol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mRegPro.setText(spannableString);
        // Without this movement method the URL spans are drawn but taps on them do nothing.
        mRegPro.setMovementMethod(LinkMovementMethod.getInstance());
        username = getIntent().getStringExtra("username");
        pwd = getIntent().getStringExtra("pwd");

        // Both inputs report to onTextChanged, which recomputes button states from both fields on
        // every edit.
        mTelphone.addTextChangedListener(new SimpleTextWatcher(mTelphone, this));
        mVYzm.addTextChangedListener(new SimpleTextWatcher(mVYzm, this));
        mTelphone.setOnEditorActionListener(this);
        mVYzm.setOnEditorActionListener(this);
        mImgYzm.setOnClickListener(this);
        mImgCaptchas.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mPhoneClear.setOnClickListener(this);
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_reg;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard Go action registers; returning false leaves the action unconsumed, so
        // the editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            register();
        }
        return false;
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    public void register() {
        L.i("开始注册。。。");
        if (!valid())
            return;
        doRegister();
    }

    /**
     * Posts the four values as JSON. A non-null code in the reply is shown as a toast message, and
     * a non-empty login_token still goes on to switchToken whether or not a code was present.
     */
    private void doRegister() {
        JSONObject map = new JSONObject();
        map.put("username", username);
        map.put("password", pwd);
        map.put("mobile", telphone);
        map.put("sms_code", yzm);

        new KsyunRequest() {
            @Override
            public void onSuccess(JSONObject result) {
                Integer code = result.getInteger("code");
                if (null != code) {
                    showMsgToast(result.getString("message"));
                }
                String token = result.getString("login_token");
                if (!TextUtils.isEmpty(token)) {
                    switchToken(token);
                }
            }
        }.executePost(this, "https://passport.cloudapp.example/i/passport/app/v2/users", map);

    }

    /**
     * Exchanges the login token for the app token. On code 0 both tokens are stored on the
     * application and domain info is loaded; only when that callback reports true are the username
     * and login type 2 saved, push subscribed, the index screen opened and this screen finished.
     * Code 810002 opens company configuration without finishing, and any other code is ignored.
     */
    private void switchToken(final String token) {
        RequestParams baseParam = new RequestParams();
        baseParam.addBodyParameter("token", token);
        baseParam.addBodyParameter("agent", CommonUtil.getUserAgent(this));
        HttpClient.getInstance().send(HttpRequest.HttpMethod.POST, URLConstant.PUBLIC_DOMIAN + URLConstant.URI_ADMIN_LOGIN_KSYUN,
                baseParam, new RequestHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            // A missing code unboxes null into int and throws, which the catch
                            // below swallows, as it does a missing data object.
                            int code = jsonObject.getInteger("code");
                            switch (code) {
                                case 0:
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String realToken = data.getString("token");
                                    L.i("get token");
                                    SybedorApplication.setKsyunToken(token);
                                    SybedorApplication.setToken(realToken);
                                    AccountManager.getInstance().getDomainInfo(RegisterDetailActivity.this, new WithP<Boolean>() {
                                        @Override
                                        public void onCallback(Boolean parameter) {
                                            if (parameter) {
                                                SPUtils.put(SybedorApplication.getInstance(), "user_name", username);
                                                SPUtils.put(getApplicationContext(), "login_type", 2);
                                                MiPushClient.subscribe(SybedorApplication.getInstance(), username, null);
                                                startActivity(new Intent(RegisterDetailActivity.this, IndexActivity.class));
                                                finish();
                                            }
                                        }
                                    });
                                    break;
                                // the account belongs to a company and has to be configured first
                                case 810002:
                                    Intent companyIntent = new Intent(RegisterDetailActivity.this, CompanyConfigActivity.class);
                                    companyIntent.putExtra("ksyun_token", token);
                                    companyIntent.putExtra("account", username);
                                    startActivity(companyIntent);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(String rmsg) {
                        // The failure body is parsed as JSON so that code 810002 leads to company
                        // configuration here as well; unparsable bodies are caught and only
                        // logged.
                        try {
                            JSONObject result = JSON.parseObject(rmsg);
                            if (null != result) {
                                Integer code = result.getInteger("code");
                                if (null != code && code == 810002) {
                                    Intent companyIntent = new Intent(RegisterDetailActivity.this, CompanyConfigActivity.class);
                                    companyIntent.putExtra("ksyun_token", token);
                                    companyIntent.putExtra("account", username);
                                    startActivity(companyIntent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
    }

    /**
     * Checks run in order and stop at the first failure, which shows its message, focuses that
     * field and returns false; the fields are copied into telphone and yzm even when a check
     * fails.
     */
    private boolean valid() {
        telphone = mTelphone.getText().toString();
        yzm = mVYzm.getText().toString();

        if (TextUtils.isEmpty(telphone))
        {
            vError.setText(R.string.kp_reg_telphone_empty);
            mTelphone.requestFocus();
        }
        else if(!CommonUtil.isPhoneNum(telphone))
        {
            vError.setText(R.string.kp_user_phone_error);
            mTelphone.requestFocus();
        }
        else if (TextUtils.isEmpty(yzm))
        {
            vError.setText(R.string.kp_yzm_ismty);
            mVYzm.requestFocus();
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Only emptiness of the number is checked here. With a captcha pending, an empty answer aborts
     * with a toast before any request is made, so the countdown does not start.
     */
    public void changeYzm() {
        String telphone = mTelphone.getText().toString();
        if (TextUtils.isEmpty(telphone)) {
            vError.setText(R.string.kp_reg_telphone_empty);
            mTelphone.requestFocus();
        }
        else
        {
            vError.setText("");
            L.i("获取验证码。。。");
            JSONObject map = new JSONObject();
            map.put("mobile",telphone);
            if(!TextUtils.isEmpty(capid)){
                String value = mVCaptchas.getText().toString();
                if(TextUtils.isEmpty(value)){
                    showMsgToast(getString(R.string.kp_v_input_captchas));
                    return ;
                }
                map.put("capid",capid);
                map.put("capcode",value);
            }
            new KsyunRequest(){
                @Override
                public void onSuccess(JSONObject result) {
                    // A non-null code marks an error: the countdown is stopped and the button
                    // restored, the server message shown, and code 21012 triggers a captcha fetch.
                    Integer code = result.getInteger("code");
                    if(null != code){
                        mCountDownTimer.cancel();
                        mCountDownTimer.onFinish();
                        String message = result.getString("message");
                        vError.setText(message);
                        switch (code){
                            // a captcha is required before another code can be sent
                            case 21012:
                                requestCaptchas();
                                break;
                        }
                    } else {
                        showMsgToast(getString(R.string.request_success));
                    }

                }
            }.executePost(this,"https://passport.cloudapp.example/i/passport/app/register_sms_codes",map);
            // Starts as soon as the request is issued, before any reply; an error reply later
            // stops it through the callback above.
            mCountDownTimer.start();
        }
    }

    /**
     * Tags the box with the phone number the captcha was issued for, so onTextChanged can tell
     * when the number has changed.
     */
    private void showCaptchas(String path){
        Glide.with(this).load(path).into(mImgCaptchas);
        mCaptchasBox.setVisibility(View.VISIBLE);
        mCaptchasBox.setTag(mTelphone.getText().toString());
    }

    /**
     * Clearing capid makes the next changeYzm send only the number.
     */
    private void hideCaptchas(){
        vError.setText("");
        mCaptchasBox.setVisibility(View.GONE);
        mVCaptchas.setText("");
        mImgCaptchas.setImageDrawable(null);
        capid = "";
    }

    /**
     * Posts with no body; the returned id becomes capid and also names the image path. Tapping the
     * captcha image calls this again to get a fresh one.
     */
    private void requestCaptchas(){
        new KsyunRequest(){
            @Override
            public void onSuccess(JSONObject result) {
                capid = result.getString("id");
                String path  = "https://passport.cloudapp.example/i/captcha/app/images/"+capid;
                L.i("验证码图片地址："+path);
                showCaptchas(path);
            }
        }.executePost(this,"https://passport.cloudapp.example/i/captcha/app/captchas",null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so no further ticks reach the views after the activity is gone.
        mCountDownTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reg:
                register();
                break;
            case R.id.btn_sendyzm:
                changeYzm();
                break;
            case R.id.iv_captchas:
                requestCaptchas();
                break;
            case R.id.id_telphone_clear:
                mTelphone.setText("");
                break;
        }
    }

    @Override
    protected String getPageReportName() {
        return "register_detail";
    }

    @Override
    protected boolean showActionbar() {
        return false;
    }

    @Override
    public void onTextChanged(EditText view, Editable s) {
        switch (view.getId()){
            case R.id.et_user_telphone:
            case R.id.et_verification_code:
                String phone = mTelphone.getText().toString();
                String yzm = mVYzm.getText().toString();
                if(TextUtils.isEmpty(phone) || !CommonUtil.isPhoneNum(phone) || sending){
                    mPhoneClear.setVisibility(View.GONE);
                    mImgYzm.setEnabled(false);
                } else {
                    mPhoneClear.setVisibility(View.VISIBLE);
                    mImgYzm.setEnabled(true);
                    // the captcha was requested for another phone number
                    if(mCaptchasBox.getVisibility() == View.VISIBLE && !TextUtils.equals(phone, (CharSequence)mCaptchasBox.getTag())){
                        hideCaptchas();
                    }
                }

                if(!TextUtils.isEmpty(yzm) && !TextUtils.isEmpty(phone)){
                    mBtnRegister.setEnabled(true);
                } else {
                    mBtnRegister.setEnabled(false);
                }
                break;
        }
    }
}
