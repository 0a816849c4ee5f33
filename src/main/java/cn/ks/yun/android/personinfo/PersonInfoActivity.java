/*
 * Shows the signed-in account, its domain name and its storage usage, and offers a password
 * change. About one second after creation the handler asks the server for quota and used space.
 * The reply comes back through numbered handler messages that fill the size labels and then step a
 * ProgressWheel one unit every 20 ms until it covers the used share of a full 360-unit circle,
 * after which the detail container fades in. The change-password button opens a dialog that checks
 * the three fields locally, then resetPwd posts them and on success sends the user back to the
 * login screen.
 */
package cn.ks.yun.android.personinfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.bean.UserInfo;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.CustomDialog;
import cn.ks.yun.widget.ProgressWheel;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PersonInfoActivity extends BasicActivity implements View.OnClickListener{

    private TextView mTvSpaceInfoTotal;
    private TextView mTvSpaceInfoUsed;
    private TextView mTvAccount;
    private CustomDialog dialog;
    protected String oldPwd;
    protected String newPwd;
    protected String confirmPwd;
    private ProgressWheel pwOne;
    private TextView mDomainName;
    private View mProgressContainer;
    private Animation mFadeIn;

    /**
     * Tracks the wheel animation: UPDATING while 1002 steps are running, IDEL once they finish;
     * 1001 is held back while the state is LOADING.
     */
    private ProgressState mCurrentState = ProgressState.IDEL;
    /**
     * Compared against 3 in message 1005 to choose between another request and the error display.
     */
    private int mRetryTimes;

    private enum ProgressState {
        LOADING,
        IDEL,
        UPDATING
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        String domainName = (String) SPUtils.get(getApplicationContext(), "domain_name", "");
        L.i("domainName--" + domainName);
        mDomainName.setText(domainName);
        mTvAccount.setText(getCurrentAccount());
        // The delay lets the spinning wheel show before the first request; a later 1001 or 1004
        // removes any pending 1003, so the request is not repeated.
        mHandler.sendEmptyMessageDelayed(1003, 1000);
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Cast up front for every message; only 1001 and 1002 read it as space data.
            final UserInfo info = (UserInfo) msg.obj;
            switch (msg.what) {
                case 1001:
                    // While a load is marked as in progress, the same message is requeued at the
                    // end of the queue instead of being handled.
                    if (mCurrentState == ProgressState.LOADING) {
                        removeMessages(1001);
                        sendMessage(msg);
                        return;
                    }
                    updateSpace(info.usedSpace, info.totalSpace);
                    // Starts the animation from a fresh message with arg1 at 0. Pending 1002, 1003
                    // and 1005 messages are dropped, so only one animation runs and no further
                    // request fires.
                    msg = obtainMessage(1002);
                    msg.obj = info;
                    removeMessages(1002);
                    removeMessages(1003);
                    removeMessages(1005);
                    sendMessage(msg);
                    break;
                case 1002:
                    int progress = msg.arg1;
                    // The target is the used share of 360 wheel steps. For 1 GB used of 4 GB it is
                    // 360*1/4 = 90, so 90 steps at 20 ms take about 1.8 s.
                    if (progress < 360L * info.usedSpace / info.totalSpace) {
                        mCurrentState = ProgressState.UPDATING;
                        progress++;
                        pwOne.incrementProgress();
                        msg = obtainMessage(1002);
                        msg.obj = info;
                        msg.arg1 = progress;
                        removeMessages(1002);
                        // Removing pending 1002 messages first keeps a single chain of steps
                        // alive.
                        sendMessageDelayed(msg, 20);
                    } else {
                        // Zero progress here means the used space comes to less than one step, so
                        // the wheel count is reset rather than left as it was.
                        if (progress == 0) {
                            pwOne.resetCount();
                        }
                        mCurrentState = ProgressState.IDEL;
                        mProgressContainer.startAnimation(mFadeIn);
                    }
                    break;
                case 1003:
                    initData();
                    break;
                case 1004:
                    // On failure the spinner stops, the load-error text shows on the wheel and the
                    // detail container is hidden; queued requests and retries are cancelled.
                    removeMessages(1003);
                    removeMessages(1005);
                    pwOne.setText(getString(R.string.data_load_error));
                    pwOne.stopSpinning();
                    mProgressContainer.setVisibility(View.GONE);
                    break;
                case 1005:
                    removeMessages(1005);
                    // Below 3 tries the request is sent again; otherwise a 1004 carrying the
                    // network-unavailable text is posted.
                    if (mRetryTimes < 3) {
                        initData();
                    } else {
                        Message m = obtainMessage(1004);
                        m.obj = getString(R.string.network_inavailable);
                        sendMessage(m);
                    }
                    break;
            }
        }
    };


    private void initData() {
        // The user id saved under "user_xid", or 0 when it is missing.
        long xid = (long) SPUtils.get(getApplicationContext(), "user_xid", 0L);
        Map<String, Object> params = new HashMap<>();
        params.put("xid", xid);
        HttpClient.getInstance().post(getApplicationContext(), URLConstant.URI_GET_SPACE_INFO, params,
                new RequestHandler(this) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.getJSONObject("data");
                        long total = data.getLongValue("quota");
                        long used = data.getLongValue("used");
                        L.i("used:" + used + " total:" + total + "  percent:" + ((used * 100) / total));
                        // Stops the indeterminate spin before the step animation takes over; the
                        // numbers travel to the handler as a UserInfo, so all view updates happen
                        // there.
                        pwOne.stopSpinning();
                        UserInfo info = new UserInfo(used, total);
                        Message msg = mHandler.obtainMessage();
                        msg.what = 1001;
                        msg.obj = info;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFail(String msg) {
                        L.i("URI_GET_SPACE_INFO error:" + msg);
                        mHandler.sendEmptyMessage(1004);
                    }
                });
    }

    private void updateSpace(long usedSpace, long totalSpace) {
        // A quota of 0 or less leaves both labels as they were.
        if (totalSpace > 0) {
            mTvSpaceInfoUsed.setText(CommonUtil.convertStorage(usedSpace));
            mTvSpaceInfoTotal.setText(CommonUtil.convertStorage(totalSpace));
        }
    }

    private void initView() {
        setTitle(R.string.title_person_info);
        baseActionBtn.setText(R.string.change_password);
        baseActionBtn.setVisibility(View.VISIBLE);
        baseActionBtn.setOnClickListener(this);
        pwOne = (ProgressWheel) findViewById(R.id.pw_one);
        pwOne.setText(getString(R.string.progress_text));
        pwOne.spin();
        mProgressContainer = findViewById(R.id.progress_container);
        mTvSpaceInfoUsed = (TextView) findViewById(R.id.tv_space_info_used);
        mTvSpaceInfoTotal = (TextView) findViewById(R.id.tv_space_info_total);
        mTvAccount = (TextView) findViewById(R.id.tv_account);
        mDomainName = (TextView) findViewById(R.id.tv_domain_name);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.aphla_fade_in);
        // setFillAfter keeps the faded-in state after the 500 ms run; onAnimationEnd then makes
        // the container visible for good and clears the animation.
        mFadeIn.setFillAfter(true);
        mFadeIn.setDuration(500);
        mFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                L.i("mProgressContainer visible");
                mProgressContainer.setVisibility(View.VISIBLE);
                mProgressContainer.clearAnimation();
            }
        });
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_person_info;
    }

    @Override
    protected String getPageReportName() {
        return "personinfo";
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.base_action_btn:
                createChangePwDlg();
                break;
        }
    }

    private void createChangePwDlg() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_change_password, null);
        dialog = new CustomDialog.Builder(this).setTitle(R.string.change_password)
                .setView(contentView)
                .setPositiveButton(R.string.confirm_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText vOldPwd = (EditText) contentView.findViewById(R.id.v_old_password);
                        oldPwd = vOldPwd.getEditableText().toString().trim();

                        EditText vNewPwd = (EditText) contentView.findViewById(R.id.v_new_password);
                        newPwd = vNewPwd.getEditableText().toString().trim();

                        EditText vConfirmPwd = (EditText) contentView.findViewById(R.id.v_confirm_password);
                        confirmPwd = vConfirmPwd.getEditableText().toString().trim();
                        // Checks run in this order and stop at the first failure, moving focus to
                        // the field concerned: old password present, old password matching the
                        // saved hash, new and confirm fields present, the two equal, and the new
                        // one different from the old. Values are trimmed first, so a field of
                        // spaces counts as empty.
                        if (TextUtils.isEmpty(oldPwd)) {
                            DialogUtil.showShortToast(PersonInfoActivity.this, R.string.plz_enter_old_password);
                            vOldPwd.requestFocus();
                        } else {
                            String storedPwdMd5 = (String) SPUtils.get(PersonInfoActivity.this, "key", "");
                            // The old password is compared by its md5 against the hash saved under
                            // "key". When that saved value is empty, this local check is skipped
                            // and only the server judges the old password.
                            if (!TextUtils.isEmpty(storedPwdMd5) && !TextUtils.equals(StringUtil.md5(oldPwd), storedPwdMd5)) {
                                showMsgToast(getString(R.string.old_password_error));
                                vOldPwd.requestFocus();
                            } else if (TextUtils.isEmpty(newPwd)) {
                                showMsgToast(getString(R.string.enter_new_password));
                                vNewPwd.requestFocus();
                            } else if (TextUtils.isEmpty(confirmPwd)) {
                                showMsgToast(getString(R.string.enter_confirm_new_password));
                                vConfirmPwd.requestFocus();
                            } else if (!TextUtils.equals(confirmPwd, newPwd)) {
                                showMsgToast(getString(R.string.password_not_same));
                                vNewPwd.requestFocus();
                            } else if (TextUtils.equals(oldPwd, newPwd)) {
                                showMsgToast(getString(R.string.password_not_change));
                                vNewPwd.requestFocus();
                            } else {
                                // The dialog stays open here; it is dismissed only after the
                                // server accepts the change.
                                resetPwd();
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel_text, null).createDlg();
        dialog.show();
    }

    /**
     * Sends the three trimmed values stored by the dialog's confirm handler, so it has to run
     * after that handler has set them.
     */
    protected void resetPwd() {
        Map<String, Object> params = new HashMap<>();
        params.put("oldPwd", oldPwd);
        params.put("newPwd", newPwd);
        params.put("confirmPwd", confirmPwd);
        HttpClient.getInstance().post(this, URLConstant.URI_SET_PWD, params, new RequestHandler(this) {
            @Override
            public void onSuccess(JSONObject json) {
                // Saves the new password's md5 so the local old-password check matches on the next
                // change, then closes the dialog and replaces this screen with the login screen.
                SPUtils.put(getApplicationContext(), "key", StringUtil.md5(newPwd));
                DialogUtil.showShortToast(PersonInfoActivity.this, "修改成功，请重新登陆！");
                PersonInfoActivity.this.dialog.dismiss();
                startActivity(new Intent(PersonInfoActivity.this, LoginActivity.class));
                finish();
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }
}
