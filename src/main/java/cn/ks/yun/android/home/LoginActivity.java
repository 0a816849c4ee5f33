/*
 * Shows a login form, checks the entered account and password, posts them to the login endpoint
 * and then either opens the main index screen or returns a result to the caller. A tap on the
 * submit button or the keyboard's Go action calls login(), which calls doLogin() to build the
 * request parameters, which calls doLoginActually() to send them. On success the token is stored,
 * domain info is fetched, and getRestriction() works out whether the user may create a root before
 * forward() leaves the screen. A dual-factor rebind token sends the user to a dialog that emails a
 * binding request and opens the device-binding screen instead. The progress dialog field and
 * SPUtils preferences are shared by these steps and their asynchronous callbacks.
 */
package cn.ks.yun.android.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.setting.BindDeviceActivity;
import cn.ks.yun.android.util.Callback;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.dialog.CommonDialog;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bm.library.PhotoView;
import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BasicActivity implements View.OnClickListener, TextView.OnEditorActionListener{

    private Button mButtonLogin;
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private EditText mEdittextDomain;
    /**
     * Intent action saved in onCreate; forward() compares it with "send_file_login" to choose
     * between returning a result and opening the index screen.
     */
    private String mAction;
    private View mSwtichLoginButton;
    private boolean mLoginModle = true;
    /**
     * Progress dialog created by doLogin and dismissed from whichever network callback finishes
     * the attempt, so it must exist before any handler in doLoginActually runs.
     */
    private ProgressDialog dialog;
    private TextView mInputUrl;
    private View v_domain;
    /**
     * Suggestion entries whose part before '@' is rewritten by textWatcher as the user types;
     * entries also held in mAccountList are left untouched.
     */
    private List<StringBuilder> mSupportmailList = new ArrayList<>();
    private List<StringBuilder> mAccountList = new ArrayList<>();
    private PhotoView mLogo;
    private String defaultDomain;
    private String domain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing "isLogin" extra defaults to true.
        mLoginModle = getIntent().getBooleanExtra("isLogin",true);
        mAction = getIntent().getAction();
        initUI();
        // initUI runs first so the views and saved preferences are in place before the server data
        // is loaded.
        initServer();
    }

    private void initServer() {
        SybedorApplication.getInstance().loadServerData();
    }

    @Override
    protected boolean showActionbar() {
        return false;
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_login;
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    private void initUI() {
        mLogo = (PhotoView) findViewById(R.id.login_logo);
        // Product type from preferences; a value of 1 hides the company/domain row further down
        // and takes the domain from the saved default instead.
        int ptype = (int) SPUtils.get(this,"product_type",0);
        mSwtichLoginButton = $(R.id.layout_login_other);
        mButtonLogin = (Button)findViewById(R.id.login_btn_submit);
        mInputUrl = (TextView) findViewById(R.id.login_tv_domain_address);
        // In application model 1 the submit button gets the update-to-login text, the switch-login
        // entry and account label are hidden and the saved logo is shown; in any other model only
        // the register link is hidden.
        if(SybedorApplication.model == 1){
            mButtonLogin.setText(R.string.update_to_login);
            mSwtichLoginButton.setVisibility(View.GONE);
            $(R.id.login_tv_account).setVisibility(View.GONE);
            setUpLogo();
        }else{
            $(R.id.login_tv_register).setVisibility(View.GONE);
        }
        v_domain = $(R.id.layout_login_et_company);
        mEditTextUsername = (EditText)findViewById(R.id.login_et_username);
        mEditTextPassword = (EditText) findViewById(R.id.login_et_password);
        mEdittextDomain = (EditText) findViewById(R.id.login_et_company);
        // Lets the keyboard's Go action on the password field start a login through
        // onEditorAction.
        mEditTextPassword.setOnEditorActionListener(this);
        defaultDomain = (String) SPUtils.get(this,"default_domain","");
        String userName = (String) SPUtils.get(this,"account","");
        // Prefilled values move focus forward: a saved domain focuses the username, and a saved
        // account then focuses the password, so with both saved the password field ends up
        // focused.
        if(!TextUtils.isEmpty(defaultDomain)){
            mEdittextDomain.setText(defaultDomain);
            mEditTextUsername.requestFocus();
        }
        if(!TextUtils.isEmpty(userName)){
            mEditTextUsername.setText(userName);
            mEditTextPassword.requestFocus();
        }
        if(ptype == 1){
            v_domain.setVisibility(View.GONE);
            domain = (String) SPUtils.get(this,"default_domain","");
        }
        mButtonLogin.setOnClickListener(this);
        mInputUrl.setOnClickListener(this);
        mSwtichLoginButton.setOnClickListener(this);
    }

    private void setUpLogo() {
        // Logo URL saved under "logo"; an empty value leaves the layout's default image in place.
        String img = (String) SPUtils.get(this,"logo","");
        L.i("Login" + "  logo url is:"+img);
        if(!TextUtils.isEmpty(img)){
            SybedorApplication.loadImg(mLogo, img);
        }
        L.i("logo setup complete.");
    }


    private void login() {
        String username = mEditTextUsername.getText().toString().trim();
        String password = mEditTextPassword.getText().toString().trim();
        domain = defaultDomain;
        // Text typed in the domain field wins; only when it is blank after trimming does the
        // stored default domain get used.
        domain = TextUtils.isEmpty(mEdittextDomain.getText().toString().trim())?domain:mEdittextDomain.getText().toString().trim();
        // Empty or whitespace-only account or password stops here with a toast and sends no
        // request.
        if(username.trim().length()<=0){
            DialogUtil.showShortToast(this,this.getString(R.string.plz_enter_account));
            return ;
        }
        if(password.trim().length()<=0){
            DialogUtil.showShortToast(this,this.getString(R.string.plz_enter_password));
            return ;
        }
        // The domain is saved as the new default only once the network check passes, so an offline
        // attempt leaves the previous default unchanged.
        if(NetworkHelpers.isNetworkAvailable(this)){
            SPUtils.put(this,"default_domain",domain);
            doLogin(username, password, domain);
        }else{
            DialogUtil.showShortToast(this,getString(R.string.check_network));
        }
    }

    /**
     * 登录请求
     */
    private void doLogin(String username,String password,String domain){
        dialog = DialogUtil.progressDialog(this,R.string.loading1);
        dialog.show();
        Map params;
        try {
            params = new HashMap<String, Object>();
            params.put("loginTag", username);
            params.put("userPwd", password);
            params.put("domainIdent", domain);
            // loginType is inferred from the account text: an address StringUtil.isEmail accepts
            // gives 1, exactly 11 digits such as "13800000000" gives 2, and anything else such as
            // "alice" gives 0.
            if (StringUtil.isEmail(username)) {
                params.put("loginType", 1);
            }
            else if(TextUtils.isDigitsOnly(username) && username.length() == 11){
                params.put("loginType", 2);
            }else {
                params.put("loginType", 0);
            }
            doLoginActually(password,params);
        } catch (Exception e) {
            dialog.dismiss();
            Log.w("LoginActivity", e);
        }
    }

    private void doLoginActually(final String password,final Map params){
        // The RequestHandler callbacks run asynchronously; each success or failure path below must
        // dismiss the shared progress dialog itself.
        HttpClient.getInstance().post(this, URLConstant.URI_LOGIN,params, new RequestHandler(this,false) {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json.getJSONObject("data");
                String token = data.getString("token");
                String tokenType = data.getString("token_type");
                // A rebind token is not stored as the session token; the progress dialog is closed
                // and the device-rebind prompt takes over using this temporary token.
                if("DualFactorRebind".equals(tokenType)){
                    dialog.dismiss();
                    rebindDevice(token);
                    return;
                }
                SybedorApplication.setToken(token);
                // Only an MD5 digest of the password is kept in preferences, under "key".
                SPUtils.put(getApplicationContext(), "key", StringUtil.md5(password));
                // The dialog stays visible until domain info returns; login_type is set and the
                // restriction lookup runs only when that callback reports true, otherwise the user
                // stays on this screen.
                AccountManager.getInstance().getDomainInfo(LoginActivity.this, new Callback.WithP<Boolean>() {
                    @Override
                    public void onCallback(Boolean parameter) {
                        dialog.dismiss();
                        if(parameter){
                            SPUtils.put(getApplicationContext(),"login_type",1);
                            getRestriction();
                        }
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                try {
                    JSONObject jsonObject = JSON.parseObject(msg);
                    if(jsonObject != null){
                        Integer code = jsonObject.getInteger("code");
                        if(code != null){
                            // A 2003 error on a phone-number attempt is retried once as loginType
                            // 0 with the same parameters. Because params now holds 0, a second
                            // 2003 falls through to the messages below. The return skips the
                            // dismiss so the dialog stays up during the retry.
                            if(code == 2003 && (Integer)params.get("loginType") == 2){
                                params.put("loginType",0);
                                doLoginActually(password,params);
                                return;
                            }
                            if(mActivity != null){
                                switch (code){
                                    case 2003:
                                        // nRetry picks the message: 0 or less means locked out, 1
                                        // or 2 shows the remaining chances, and 3 or more, or a
                                        // missing field, gives the generic mismatch message.
                                        if(jsonObject.containsKey("nRetry")){
                                            int nRetry = jsonObject.getIntValue("nRetry");
                                            if(nRetry <= 0 ){
                                                showMsgToast("您已连续输错5次，请1小时后重试");
                                            }else if(nRetry < 3){
                                                showMsgToast("您还有"+nRetry+"次输入机会，可尝试通过web端找回密码");
                                            }else{
                                                showMsgToast("帐号不存在或企业标识/用户名/密码不匹配");
                                            }
                                        }else{
                                            showMsgToast("帐号不存在或企业标识/用户名/密码不匹配");
                                        }
                                        break;
                                    case 2014:
                                        int restriction = jsonObject.getIntValue("tRestriction");
                                        // tRestriction is read as seconds and shown as whole
                                        // minutes by integer division, for example 300 gives 5 and
                                        // 90 gives 1.
                                        showMsgToast("帐号已被锁定，请"+restriction/60+"分钟后重试");
                                        break;
                                    case 3020:
                                        DialogUtil.showShortToast(mActivity, "企业账户到期，请联系管理员");
                                        break;
                                    case 3071:
                                        DialogUtil.showShortToast(mActivity, "您的登录IP已被限制，有疑问请联系管理员");
                                        break;
                                    default:
                                        // Codes not listed are mapped to text by
                                        // SybedorException.getError.
                                        String error = SybedorException.getError(code);
                                        DialogUtil.showShortToast(mActivity,error);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse failure, such as a non-JSON message, is only printed; the dialog is
                    // still dismissed below.
                    e.printStackTrace();
                }
                // Reached for every failure except the loginType-2 retry, which returns above.
                dialog.dismiss();
            }
        });
    }

    /**
     * 重绑设备
     */
    private void rebindDevice(final String token) {
        new CommonDialog.Builder(LoginActivity.this)
                .setTitle(getString(R.string.alert))
                .setMessage(getString(R.string.deny_access_content))
                .setCancelButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setConfirmButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm button does not close the prompt here; sendEmail dismisses
                        // it only after the server reports success.
                        sendEmail(dialog, token);
                    }
                })
                .setConfirmTextColor(getResources().getColor(R.color.white))
                .setConfirmTextBold(true)
                .show();
    }

    private void sendEmail(final DialogInterface dialog,final String token) {
        showLoading();
        HashMap hashMap = new HashMap();
        hashMap.put("token",token);
        HttpClient.getInstance().post(getApplicationContext(), URLConstant.URI_BIND_EMAIL_SEND, hashMap, new RequestHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                hideLoading();
                // Only code 0 counts as sent; the binding screen receives the temporary token and
                // a from_login flag, and this activity stays open beneath it.
                int code = json.getIntValue("code");
                if(code == 0){
                    dialog.dismiss();
                    Intent intent = new Intent(LoginActivity.this,BindDeviceActivity.class);
                    intent.putExtra("from_login",true);
                    intent.putExtra("temp_token",token);
                    startActivity(intent);
                }else{
                    showMsgToast(getString(R.string.send_email_failed));
                }
            }

            @Override
            public void onFail(String msg) {
                hideLoading();
                showMsgToast(getString(R.string.send_email_failed));
            }
        });
    }

    private void getRestriction(){
        HttpClient.getInstance().post(getApplicationContext(), URLConstant.URI_GET_ROOT_RESTRICTION, new HashMap<>(), new RequestHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json.getJSONObject("data");
                JSONArray whiteList = data.getJSONArray("whitelist");
                JSONArray blackList = data.getJSONArray("blacklist");
                boolean canCreateRoot = false;
                // Decision table: both lists empty allows creation; only a blacklist allows it
                // unless the saved user_xid is listed; only a whitelist denies it unless user_xid
                // is listed; both lists non-empty matches no branch and stays false. For example,
                // whitelist [7] with user_xid 7 gives true.
                if(whiteList.isEmpty() && blackList.isEmpty()){
                    canCreateRoot = true;
                }
                // user_xid defaults to 0 when it was never saved, so it only matches list entries
                // whose xid is 0.
                long user_xid = (long) SPUtils.get(LoginActivity.this,"user_xid",0l);
                if(whiteList.isEmpty() && !blackList.isEmpty()){
                    canCreateRoot = true;
                    long xid;
                    for(int i=0;i<blackList.size();i++){
                        xid = blackList.getJSONObject(i).getLongValue("xid");
                        if(xid == user_xid){
                            canCreateRoot = false;
                            break;
                        }
                    }
                }
                if(!whiteList.isEmpty() && blackList.isEmpty()){
                    canCreateRoot = false;
                    long xid;
                    for(int i=0;i<whiteList.size();i++){
                        xid = whiteList.getJSONObject(i).getLongValue("xid");
                        if(xid == user_xid){
                            canCreateRoot = true;
                            break;
                        }
                    }
                }
                // The result is saved under "can_create" before leaving; on failure nothing is
                // saved and the user stays on this screen after a network toast.
                SPUtils.put(LoginActivity.this,"can_create",canCreateRoot);
                forward();
            }

            @Override
            public void onFail(String msg) {
                showMsgToast(getString(R.string.check_network));
            }
        });
    }

    public void forward() {
        // A "send_file_login" caller gets RESULT_OK back instead of a new index screen; in both
        // cases this activity finishes.
        if (!TextUtils.equals(mAction,"send_file_login")) {
            Intent intent = new Intent(this,IndexActivity.class);
            intent.putExtra("tab","index");
            intent.putExtra("load_data",true);
            startActivity(intent);
        }else{
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        appExit();
    }

    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden before handling any click, including taps that then leave
        // the screen.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(),0);
        switch(v.getId()){
            case R.id.login_btn_submit:
                login();
                break;
            case R.id.layout_login_other:
                // Switching to the admin login passes mode 1 and finishes this screen, as does the
                // server-address entry below.
                Intent intent = new Intent(this,LoginAdminActivity.class);
                intent.putExtra("mode",1);
                startActivity(intent);
                finish();
                break;
            case R.id.login_tv_domain_address:
                startActivity(new Intent(this,InitURLActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected String getPageReportName() {
        return "Login";
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_GO){
            login();
        }
        // Returning false leaves the editor's default handling of the action in place after
        // login() has been called.
        return false;
    }

    /**
     * Keeps the suggestion entries in step with the typed account prefix.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            StringBuilder temp;
            int pos;
            // Only the part before the first '@' is used, so typing "alice@x" gives the prefix
            // "alice".
            int nFind = text.indexOf("@");
            if(-1 != nFind){
                text = text.substring(0,nFind);
            }
            Iterator<StringBuilder> iterator = mSupportmailList.iterator();
            while(iterator.hasNext()){
                temp = iterator.next();
                if(mAccountList.contains(temp)){
                    continue;
                }
                pos = temp.indexOf("@");
                temp.delete(0,pos);
                temp.insert(0,text);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
