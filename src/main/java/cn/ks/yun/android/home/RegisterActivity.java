/*
 * First step of sign-up: checks a username and a password typed twice, asks the server whether the
 * username is already taken, and, if it is free, passes username and password to
 * RegisterDetailActivity. Validation runs when the username or password field loses focus, on
 * IME_ACTION_NEXT and on the register button. All messages go into one error TextView. Text
 * watchers toggle the clear buttons and clear the error once both passwords match.
 */
package cn.ks.yun.android.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.net.KsyunRequest;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.utils.SimpleTextWatcher;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BasicActivity implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, SimpleTextWatcher.OnTextChangeListener {

    EditText mUsername;
    ImageView mUsernameClear;
    EditText mPassword;
    ImageView mPasswordClear;
    EditText mPwdConfirm;
    ImageView mConfirmClear;
    Button mBtnRegister;
    TextView vError;

    /**
     * Filled as a side effect of the validation methods and read later by checkUsernameTaken.
     */
    String username;
    String pwd;
    String pwdConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUsername = (EditText) $(R.id.text_username);
        mUsernameClear = (ImageView) $(R.id.username_clear);
        mPassword = (EditText) $(R.id.text_password);
        mPasswordClear = (ImageView) $(R.id.password_clear);
        mPwdConfirm = (EditText) $(R.id.text_confirm_pwd);
        mConfirmClear = (ImageView) $(R.id.confirm_pwd_clear);
        mBtnRegister = (Button) $(R.id.btn_register);
        vError = (TextView) $(R.id.tip_text);

        mBtnRegister.setOnClickListener(this);
        mUsernameClear.setOnClickListener(this);
        mPasswordClear.setOnClickListener(this);
        mConfirmClear.setOnClickListener(this);
        mUsername.setOnFocusChangeListener(this);
        mPassword.setOnFocusChangeListener(this);
        mUsername.addTextChangedListener(new SimpleTextWatcher(mUsername, this));
        mPassword.addTextChangedListener(new SimpleTextWatcher(mPassword, this));
        mPwdConfirm.addTextChangedListener(new SimpleTextWatcher(mPwdConfirm, this));

        mPwdConfirm.setOnEditorActionListener(this);
    }

    private void register() {
        L.i("开始注册。。。");

        // Sign-up proceeds only when both checks pass; the error text is cleared before the server
        // request.
        if (valid()) {
            vError.setText("");
            checkUsernameTaken();
        }
    }

    private void checkUsernameTaken() {
        // The username goes into the query as is; register has already limited it to letters,
        // digits and underscore.
        new KsyunRequest() {

            @Override
            public void onSuccess(JSONObject object) {
                // total_count is the number of existing users with this name. Missing means an
                // unusable response, above 0 means the name is taken, and 0 lets sign-up continue.
                Integer count = object.getInteger("total_count");
                if (count == null) {
                    showMsgToast(getString(R.string.server_get_data_error));
                } else if (count > 0) {
                    showMsgToast(getString(R.string.error_email_exist));
                } else {
                    Intent intent = new Intent(RegisterActivity.this, RegisterDetailActivity.class);
                    intent.putExtra("username", username);
                    intent.putExtra("pwd", pwd);
                    startActivity(intent);
                }
            }
        }.executeGet(RegisterActivity.this, "https://signup-service.example/i/passport/app/v2/users?username=" + username, null);

    }

    /**
     * The username is checked first. If it fails, && stops and the password is not checked, so the
     * error text shows the username problem.
     */
    private boolean valid() {
        return !isUsernameInvalid() && !isPasswordInvalid();
    }

    /**
     * Returns true for invalid. Passwords that differ count as invalid without changing the error
     * text here; the text watcher shows that message instead.
     */
    private boolean isPasswordInvalid() {
        boolean result = true;
        pwd = mPassword.getText().toString();
        pwdConfirm = mPwdConfirm.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            vError.setText(R.string.password_not_empty);
        } else if (TextUtils.equals(pwd, pwdConfirm)) {
            // Needs a digit, an uppercase and a lowercase letter, and 6 to 32 characters from
            // letters, digits and the listed symbols. "Abc123" passes, "abc123" fails for lack of
            // an uppercase letter, and any space makes it fail.
            if (!pwd.matches("(?=.*?[0-9])(?=.*?[A-Z])(?=.*?[a-z])[0-9A-Za-z\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\_\\-\\+\\=\\[\\]\\{\\}\\:\\;\\,\\.\\<\\>\\?\\|]{6,32}")) {
                vError.setText(R.string.pwd_tip);
                mPassword.requestFocus();
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Opposite sense to the Invalid checks: returns true when the two strings are equal, including
     * both empty. On a mismatch it sets the error text and returns false.
     */
    private boolean isPasswordConfirm(String pwd, String confirmPwd) {
        boolean result = true;
        if (!TextUtils.equals(pwd, confirmPwd)) {
            vError.setText(R.string.error_username);
            result = false;
        }
        return result;
    }

    private boolean isUsernameInvalid() {
        boolean result = true;
        username = mUsername.getText().toString();
        if (TextUtils.isEmpty(username)) {
            vError.setText(R.string.register_email_warn);
        } else if (!isValidUsername(username)) {
            vError.setText(R.string.register_name_err);
        } else {
            result = false;
        }
        return result;
    }

    private static boolean isValidUsername(String str) {
        // A letter followed by 5 to 17 letters, digits or underscores, so 6 to 18 characters in
        // all. matches() needs the whole string: "a12345" passes and "1abcde" fails.
        Pattern pattern = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{5,17}");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_register;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_NEXT submits the form; returning false leaves the default editor
        // handling in place.
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                register();
                break;
        }
        return false;
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Leaving a field shows its error at once and the result is ignored; the confirm field has
        // no focus listener.
        switch (v.getId()) {
            case R.id.text_username:
                if (!hasFocus) {
                    isUsernameInvalid();
                }
                break;
            case R.id.text_password:
                if (!hasFocus) {
                    isPasswordInvalid();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getPageReportName() {
        return "register";
    }

    @Override
    protected boolean showActionbar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_clear:
                mPassword.setText("");
                break;
            case R.id.confirm_pwd_clear:
                mPwdConfirm.setText("");
                break;
            case R.id.username_clear:
                mUsername.setText("");
                break;
            case R.id.btn_register:
                register();
                break;
        }
    }

    @Override
    public void onTextChanged(EditText editText, Editable s) {
        switch (editText.getId()) {
            case R.id.text_username: {
                String username = mUsername.getText().toString();
                if (!TextUtils.isEmpty(username)) {
                    mUsernameClear.setVisibility(View.VISIBLE);
                } else {
                    mUsernameClear.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.text_password:
            case R.id.text_confirm_pwd: {
                String pwd = mPassword.getText().toString();
                String confirmPwd = mPwdConfirm.getText().toString();
                // Each clear button shows only while its own field has text; both buttons are
                // updated whichever password field changed.
                if (!TextUtils.isEmpty(confirmPwd)) {
                    mConfirmClear.setVisibility(View.VISIBLE);
                } else {
                    mConfirmClear.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(pwd)) {
                    mPasswordClear.setVisibility(View.VISIBLE);
                } else {
                    mPasswordClear.setVisibility(View.GONE);
                }
                // A match, even of two empty fields, clears any error, a username message
                // included. A mismatch leaves the message set by isPasswordConfirm.
                if (isPasswordConfirm(pwd, confirmPwd)) {
                    vError.setText("");
                }
            }
            break;
        }
    }
}
