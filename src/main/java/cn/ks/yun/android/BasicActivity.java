/*
 * Base for the app's activities. onCreate builds a custom action bar, sets the subclass layout and
 * registers a receiver for the shared exit broadcast. onStart binds the transport service when bit
 * 8 of getNeedServiceType is set. It also shows the gesture lock screen when the static
 * sessionDepth counter, shared by all these activities, shows the app is returning from the
 * background. onDestroy undoes this setup: it dismisses the loading dialog, notifies releasables,
 * detaches observers, unbinds the service and unregisters the receiver. logout signs out on the
 * server, pauses transfers and can wipe stored tokens and files. It then opens a login screen and
 * broadcasts the exit action so every open activity finishes.
 */
package cn.ks.yun.android;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.biz.listener.CCObservable;
import cn.ks.yun.android.biz.releasable.AutoReleasable;
import cn.ks.yun.android.collect.Collector;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.home.LoginAdminActivity;
import cn.ks.yun.android.lock.gesturelock.LockActivity;
import cn.ks.yun.android.lock.gesturelock.LockConfig;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.kss.ITransService;
import cn.ixdetor.android.kss.MidConstants;
import cn.ixdetor.android.kss.TransItem;
import cn.ixdetor.android.utils.SPUtils;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class BasicActivity extends AppCompatActivity {
	public TextView baseTitle;
	public TextView baseSubject;
	public TextView baseActionBtn;
	/**
	 * Created on the thread that builds the activity, which is the main thread; the service
	 * callback posts to it.
	 */
	Handler mHandler = new Handler();
	/**
	 * Built from the package name, so every activity shares the same action and one broadcast
	 * reaches all of them.
	 */
	public static final String ACTION_EXIT = SybedorApplication.getInstance()
			.getPackageName() + ".EXIT";
	private List<AutoReleasable> mAutoReleasables = new LinkedList<AutoReleasable>();
	private HashMap<Object, CCObservable> mObservableMap = new HashMap<Object, CCObservable>();

	private ProgressDialog mProgressDialog;

	public View scanView;
	public View addView;

	public ITransService mTransService;
	ServiceConnection mTransServiceConnection;

	private int mServiceType;
	/**
	 * Count of activities that are started but not yet stopped. It is static, so all subclasses
	 * share it, and zero at onStart means no other screen of the app is visible.
	 */
	public static int sessionDepth = 0;
	protected LockConfig lockConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// baseTitle, baseSubject and baseActionBtn are assigned only in baseInitActionBar, so
		// setTitle and setActionText need showActionbar() to return true.
		if (showActionbar()) {
			baseInitActionBar();
		}

		setContentView(getContentViewID());
		lockConfig = LockConfig.getConfig(this);

		if (canFinish()) {
			IntentFilter filter = new IntentFilter();

			filter.addAction(ACTION_EXIT);

			registerReceiver(mExitReceiver, filter);
		}
	}

	/**
	 * 当前界面是否可以完全退出
	 * 
	 * @return
	 */
	private boolean canFinish() {
		return true;
	}

	/**
	 * 是否使用actionbar 返回true时使用,并在{@link #getActionbarViewId()}指定actionbar布局
	 * 
	 * @return
	 */
	protected boolean showActionbar() {
		return true;
	}

	@Override
	public void setTitle(int titleId) {
		baseSubject.setText(getString(titleId));
	}

	public void setTitle(String title) {
		baseSubject.setText(title);
	}
	
	
	public String getBaseTitle() {
		return baseSubject.getText().toString();
	}

	protected int getActionbarViewId() {
		return R.layout.actionbar_base;
	}

	public void baseInitActionBar() {
		// 自定义标题
		View actionbarView = View.inflate(this, getActionbarViewId(), null);
		L.i("actionbarView:"+actionbarView);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		getSupportActionBar().setCustomView(actionbarView, layout);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// 设置Actionbar
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		Toolbar parent = (Toolbar)actionbarView.getParent();
		
        // Assumes the custom view's parent is a Toolbar; zero insets let the custom bar span the
        // full width.
        parent.setContentInsetsAbsolute(0, 0);

		baseTitle = (TextView) actionbarView.findViewById(R.id.base_title);
		baseSubject = (TextView) actionbarView.findViewById(R.id.base_subject);
		// Keeps the subject centred by giving it equal left and right padding. The padding is the
		// base padding plus the wider of the title and the action button, counting only visible
		// ones. Example: base 16, title 80 px visible, button invisible, so the padding is 96 on
		// each side.
		baseSubject.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						int basePadding = (int) getResources().getDimension(
								R.dimen.actionbar_padding);
						final int padding = basePadding
								+ Math.max(getPadding(baseTitle),
										getPadding(baseActionBtn));
						// Setting padding triggers a new layout and another pre-draw, so equal
						// padding returns early to avoid doing it every frame.
						if (padding == baseSubject.getPaddingLeft()) {
							return true;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								baseSubject.setPadding(padding, 0, padding, 0);
							}
						});

						return true;
					}

					private int getPadding(View view) {
						// Invisible or gone views count as zero width.
						return view.getVisibility() == View.VISIBLE ? view
								.getWidth() : 0;
					}
				});
		baseActionBtn = (TextView) actionbarView
				.findViewById(R.id.base_action_btn);
		// Stays hidden until setActionText gives it text.
		baseActionBtn.setVisibility(View.INVISIBLE);

		baseTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		scanView = actionbarView
				.findViewById(R.id.base_scan_btn);
		addView = actionbarView
				.findViewById(R.id.base_add_btn);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reloaded because a reused activity may receive a new intent after the lock settings have
		// changed.
		lockConfig = LockConfig.getConfig(this);
	}

	protected void setActionText(int titleId) {
		baseActionBtn.setVisibility(View.VISIBLE);
		baseActionBtn.setText(titleId);
	}

	public void setDrawbleTopImage(TextView textView, int drawbleId) {
		setDrawbleTopImage(textView, drawbleId, Color.GRAY);
	}

	public void setDrawbleTopImage(TextView textView, int drawbleId,
			int textColor) {
		@SuppressWarnings("deprecation")
		Drawable drawable = getResources().getDrawable(drawbleId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		textView.setCompoundDrawables(null, drawable, null, null);
		textView.setVisibility(View.VISIBLE);
		textView.setTextColor(textColor);
	}

	public abstract int getNeedServiceType();

	public abstract int getContentViewID();

	@Override
	protected void onStart() {
		super.onStart();
		bindService();
		
		// Depth zero means this is the first activity started since all were stopped, for example
		// on return from the background. If the lock is on, LockActivity opens with request code
		// 0; the "file_shared" page also sets the action "lock_action".
		if(sessionDepth==0&&lockConfig!=null) {
			L.i("从后台返回");
			boolean needLock = LockConfig.getConfig(this).isLockOn();
			if(needLock){
				Intent intent = new Intent(this, LockActivity.class);
				if("file_shared".equals(getPageReportName())) {
					intent.setAction("lock_action");
				}
				startActivityForResult(intent, 0);
			}
		}
		// Incremented after the check, so only the first activity to start sees zero.
		sessionDepth++;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// IndexActivity is excluded from Collector page reporting here and in onResume.
		if(!(this instanceof IndexActivity)) {
			Collector.onPause();
		}
	}

	
	protected void logout(boolean clearData) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			// Posts the logout request with empty parameters and no callback, so nothing waits for
			// the result.
			HttpClient.getInstance().post(this, URLConstant.URI_LOGOUT, params, null);
			// Upload and download tasks are paused only when the transport service is bound.
			if (mTransService != null) {
				mTransService.pauseAllTask(getCurrentAccount(),
						TransItem.TASK_UPLOAD, null);
				mTransService.pauseAllTask(getCurrentAccount(),
						TransItem.TASK_DOWNLOAD, null);
			}
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.cancelAll();
			// clearData also deletes both stored tokens, all XFile rows and the in-memory tokens.
			if(clearData) {
				SPUtils.remove(getApplicationContext(), "token");
				SPUtils.remove(getApplicationContext(), "ksyun_token");
				Dao.getInstance(BasicActivity.this).deleteAll(XFile.class);
				SybedorApplication.mKsyunToken = null;
				SybedorApplication.mToken = null;
			}
			
			String pushTopic = (String)SPUtils.get(this, "push_topic", "");
			long userId = (Long)SPUtils.get(this, "user_xid", 0L);
			// The topic is the stored topic followed by the user id, for example "news" and 42
			// give "news42".
			MiPushClient.unsubscribe(this, pushTopic+userId, null);
			
			if(AccountManager.getInstance().isAdminLogin()) {
				startActivity(new Intent(this, LoginAdminActivity.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
				// The result code 2000 is set only on the non-admin path.
				setResult(2000);
			}
			// This activity finishes itself, then the broadcast makes every other registered
			// activity finish too.
			finish();
			appExit();
		} catch (Exception e) {
			L.e("AccountService logout error");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(!(this instanceof IndexActivity)) {
			Collector.onResume(this, getPageReportName());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The guard keeps the shared count from going negative.
		if (sessionDepth > 0) {
			sessionDepth--;
		}
		if (sessionDepth == 0) {
		}

		// If the app is no longer in the foreground after this stop, a toast says it keeps running
		// in the background.
		boolean fg = isAppOnForeground();
		if (!fg) {
			showMsgToast(getString(R.string.app_running_background));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoading();
		releaseAutoReleasable();
		autoReleaseObservable();
		unbindService();
		if (canFinish()) {
			unregisterReceiver(mExitReceiver);
		}
	}

	@SuppressWarnings("rawtypes")
	private void autoReleaseObservable() {

		for (Map.Entry<Object, CCObservable> entry : mObservableMap.entrySet()) {
			entry.getValue().removeObserver(entry.getKey());
		}

		mObservableMap.clear();
	}

	/**
	 * 隐藏软键盘
	 * 
	 * @param editText
	 */
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void bindService() {
		mServiceType = getNeedServiceType();
		L.i("mServiceType ->" + mServiceType+"   "+MidConstants.ACTION_SERV_TRANS);
		// 8: transport service
		if ((mServiceType & 8) > 0) {
			// The connection is created once and reused, so unbindService receives the same object
			// that was bound.
			if (mTransServiceConnection == null) {
				mTransServiceConnection = new ServiceConnection() {

					@Override
					public void onServiceDisconnected(ComponentName name) {
						L.i("onServiceDisconnected===============================" + name);
						mTransService = null;
					}

					@Override
					public void onServiceConnected(ComponentName name,
							IBinder service) {
						L.i("onServiceConnected===============================");
						mTransService = ITransService.Stub.asInterface(service);
						// Posted so the subclass hook onServiceConnected(8) runs on the main
						// thread after this callback returns.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								BasicActivity.this.onServiceConnected(8);
							}
						});
					}
				};
			}
			// setPackage restricts the action intent to this app, as bindService requires explicit
			// service intents on Android 5.0 and later.
			bindService(new Intent(MidConstants.ACTION_SERV_TRANS).setPackage(getPackageName()),
					mTransServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbindService() {
		L.i(getLocalClassName()+" unbindService");
		mServiceType = getNeedServiceType();

		if ((mServiceType & 8) > 0) {
			L.i("unbindService TRANSPORT_SERVICE" + mTransServiceConnection);
			if (mTransServiceConnection != null) {
				unbindService(mTransServiceConnection);
			}

		}
	}

	/**
	 * 获取当前应用的登录账号
	 */
	public String getCurrentAccount() {
		return SybedorApplication.mCurrentUser;
	}

	public boolean isLogined() {
		// Logged in means the application's static current user is non-empty.
		return !TextUtils.isEmpty(getCurrentAccount());
	}

	protected void onServiceConnected(int serviceType) {
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return super.bindService(service, conn, flags);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	public boolean isRoot(long xid) {
		// True when xid equals either the shared root id or the user's own root id.
		return xid == SybedorApplication.mShareRootId
				|| xid == SybedorApplication.mSelfRootId;
	}

	protected void showMsgToast(String message) {
		DialogUtil.showShortToast(SybedorApplication.getInstance(), message);
	}

	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null process list is treated as not in the foreground.
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public void appExit() {
		Intent intent = new Intent();
		intent.setAction(ACTION_EXIT);
		sendBroadcast(intent);
	}

	private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			L.i(getLocalClassName()+"finish！");
			// Each activity that registered the receiver in onCreate finishes when the exit
			// broadcast arrives.
			finish();
		}
	};

	protected <T extends View> T $(int id) {
		return (T) findViewById(id);
	}

	/**
	 * 显示loading,默认可cancel
	 */
	public synchronized void showLoading() {
		showLoading(true);
	}

	public synchronized void showLoading(boolean cancelable) {
		showLoading(R.string.request_loading, cancelable);
	}

	public synchronized void showLoading(int msgResId, boolean cancelable) {
		showLoading(getString(msgResId), cancelable);
	}

	/**
	 * A dialog is created only when none is showing, so later calls do nothing until hideLoading,
	 * even with another message. The default loading text is replaced by msg.
	 */
	public synchronized void showLoading(String msg, boolean cancelable) {
		if (mProgressDialog == null) {
			mProgressDialog = DialogUtil.progressDialog(this,
					R.string.request_loading);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setCancelable(cancelable);
			mProgressDialog.show();
		}
	}

	public synchronized void hideLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Cleared so that the next showLoading creates a new dialog.
			mProgressDialog = null;
		}
	}

	protected AutoReleasable addAutoReleasable(AutoReleasable autoRelease) {
		synchronized (mAutoReleasables) {
			// Duplicates are ignored, so each releasable is notified at most once per release
			// pass.
			if (!mAutoReleasables.contains(autoRelease)) {
				mAutoReleasables.add(autoRelease);
			}
			return autoRelease;
		}
	}

	protected AutoReleasable removeAutoReleasable(AutoReleasable autoRelease) {
		synchronized (mAutoReleasables) {
			mAutoReleasables.remove(autoRelease);
			return autoRelease;
		}
	}

	private void releaseAutoReleasable() {
		synchronized (mAutoReleasables) {
			// Each releasable is notified in the order it was added, under the same lock that add
			// and remove use.
			for (AutoReleasable autoReleasable : mAutoReleasables) {
				autoReleasable.notifyRelease();
			}
		}
	}
	
	/**
	 * This name is reported to Collector, and onStart compares it with "file_shared".
	 */
	protected abstract String getPageReportName();
}
