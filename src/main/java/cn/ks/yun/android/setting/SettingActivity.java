/*
 * Settings screen that finds its rows once in initUI, sends every row click through one onClick
 * switch, and fills the rows from storage on create and again on each resume. Values come from
 * several stores: the version from CommonUtil, cache size from the chosen cache directory, lock
 * state from LockConfig, and the Wi-Fi-only flag from per-account Preferences. Actions that change
 * data (clearing cache, clearing the file_open preferences, logging out, turning the lock off)
 * first go through a CustomDialog confirmation. After a cache or lock change, the matching refresh
 * method is called again so the row shows the new state.
 */
package cn.ks.yun.android.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.VersionInfo;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.lock.gesturelock.LockConfig;
import cn.ks.yun.android.lock.gesturelock.LockSetupActivity;
import cn.ks.yun.android.update.UpdateActivity;
import cn.ks.yun.android.update.UpdateManager;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.CustomDialog;
import cn.ks.yun.widget.Switch;
import cn.ixdetor.android.utils.FileUtil;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.Preferences;
import cn.sybedor.android.utils.StringUtil;
import cn.sybedor.android.utils.Util;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.Serializable;

/**
 * Row taps use OnClickListener. OnCheckedChangeListener serves only btnWifiSwitch. The lock switch
 * is driven by click instead, so its checked state can be set from LockConfig in refreshLock.
 */
public class SettingActivity extends BasicActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Gesture-lock toggle; its checked state always mirrors LockConfig through refreshLock, and
	 * taps go to onClick.
	 */
	private Switch btnSwitch;
	private Switch btnWifiSwitch;
	/**
	 * Divider that is shown and hidden together with layoutResetPwd.
	 */
	private View imgRestLine;
	private View layoutCleanCache;
	private View layoutCheckVersion;
	private View layoutResetPwd;
	private View layoutBindDevice;
	private View layoutAboutUs;
	private View layoutFeedBack;
	private View layoutLogout;
	/**
	 * Row whose confirmation clears every entry in the file_open preferences.
	 */
	private View rl_clear_office;
	private View v_changepw;
	private TextView tvCache;
	private TextView tvCurVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		refreshUI();
	}

	@SuppressWarnings("deprecation")
	private void initUI() {
		setTitle(R.string.settings);
		layoutCleanCache = findViewById(R.id.layout_clear);
		layoutCheckVersion = findViewById(R.id.layout_update);
		layoutResetPwd = findViewById(R.id.layout_reset_pwd);
		layoutBindDevice = findViewById(R.id.layout_bind);
		layoutLogout = findViewById(R.id.layout_logout);
		rl_clear_office = findViewById(R.id.rl_clear_office);
		v_changepw = findViewById(R.id.v_changepw);
		layoutAboutUs = $(R.id.layout_about);
		layoutFeedBack = $(R.id.layout_feedback);
		btnSwitch = (Switch) findViewById(R.id.btnSwitch);
		btnWifiSwitch = (Switch) findViewById(R.id.btnWifiSwitch);
		tvCache = (TextView) findViewById(R.id.tvCache);
		tvCurVersion = (TextView) findViewById(R.id.tvCurVersion);
		imgRestLine = findViewById(R.id.line_reset);

		layoutLogout.setOnClickListener(this);
		layoutCleanCache.setOnClickListener(this);
		layoutAboutUs.setOnClickListener(this);
		layoutCheckVersion.setOnClickListener(this);
		layoutFeedBack.setOnClickListener(this);
		layoutResetPwd.setOnClickListener(this);
		layoutBindDevice.setOnClickListener(this);
		btnSwitch.setOnClickListener(this);
		rl_clear_office.setOnClickListener(this);
		v_changepw.setOnClickListener(this);
		// When SybedorApplication.model is 1, the offline, Wi-Fi-only, about, feedback and update
		// rows and the divider are hidden, so their click handlers cannot be reached.
		if (SybedorApplication.model == 1) {
			this.$(R.id.layout_offline).setVisibility(View.GONE);
			this.$(R.id.layout_wifi_only).setVisibility(View.GONE);
			this.$(R.id.divider).setVisibility(View.GONE);
			layoutAboutUs.setVisibility(View.GONE);
			layoutFeedBack.setVisibility(View.GONE);
			layoutCheckVersion.setVisibility(View.GONE);
		}
		// A device that is already bound shows the bind icon and disables the row;
		// onActivityResult applies the same change after a successful bind.
		if (AccountManager.getInstance().isDeviceBinded()) {
			layoutBindDevice.findViewById(R.id.bind_icon).setVisibility(
					View.VISIBLE);
			layoutBindDevice.setEnabled(false);
		}
	}

	/**
	 * Passed to UpdateManager.checkUpdate from the update row. onNewVersion opens UpdateActivity
	 * with the VersionInfo as a Serializable extra. onNoVersion posts its toast through
	 * runOnUiThread, so it may be called off the main thread.
	 */
	private UpdateManager.IUpdateCallback mUpdateCallback = new UpdateManager.IUpdateCallback() {

		@Override
		public void onNewVersion(VersionInfo version) {
			Intent intent = new Intent(SettingActivity.this,
					UpdateActivity.class);
			intent.putExtra("extra_version", (Serializable) version);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		@Override
		public void onNoVersion() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtil.showShortToast(getApplicationContext(),
							getString(R.string.latest_version_tip2));
				}
			});

		}
	};

	/**
	 * 刷新相应数据
	 */
	private void refreshUI() {
		refreshVersion();
		refreshCache();
		refreshLock();
		refreshWifi();
	}

	private void refreshVersion() {
		String curVersion = CommonUtil.getVersion(this);
		// The version string is appended directly after the version label text.
		String desc = getString(R.string.version) + curVersion;
		tvCurVersion.setText(desc);
	}

	private void refreshCache() {
		// Any failure while measuring is logged, and tvCache keeps its previous text.
		try {
			long size = getCacheSize();
			String desc = getString(R.string.cache_size,
					Util.convertStorage(size));
			tvCache.setText(desc);
		} catch (Exception e) {
			e.printStackTrace();
			L.e("出错了:" + e);
		}
	}

	/**
	 * Prefers the external cache directory when media is mounted and falls back to the internal
	 * one if FileUtils returns null. If both lookups return null, the resulting
	 * NullPointerException is caught in refreshCache.
	 */
	private long getCacheSize() {
        boolean canSaveToSdcard = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        File f = FileUtils.getCacheDir(this, canSaveToSdcard);
        if (null == f) {
            f = FileUtils.getCacheDir(this, false);
        }
		return FileUtil.getSize(f.getAbsolutePath());
	}

	private void refreshLock() {
		// One flag drives three views: the reset-password row, its divider and the switch.
		boolean needLock = LockConfig.getConfig(this).isLockOn();
		layoutResetPwd.setVisibility(needLock ? View.VISIBLE : View.GONE);
		imgRestLine.setVisibility(needLock ? View.VISIBLE : View.GONE);
		btnSwitch.setChecked(needLock);
	}

	private void refreshWifi() {
		// Stored per account under only_wifi and read as true when never written.
		boolean onlyWifi = Preferences
				.getById(this, getCurrentAccount())
				.getBoolean("only_wifi", true);
		btnWifiSwitch.setChecked(onlyWifi);
	}

	/**
	 * On OK, deletion runs synchronously inside the click handler. The progress dialog is
	 * dismissed in finally, so it closes even if deleteCache throws. On success refreshCache
	 * re-measures the directory before the toast.
	 */
	private void doClear() {
		new CustomDialog.Builder(this)
				.setTitle(R.string.tip)
				.setMessage(getString(R.string.delete_cache_tip
						))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							private ProgressDialog progress;

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								progress = DialogUtil.progressDialog(
										SettingActivity.this,
										R.string.delete_cache_progress);
								progress.show();
								try {
									deleteCache();
									refreshCache();
									DialogUtil.showShortToast(
											SettingActivity.this,
											getString(R.string.cache_deleted));
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									progress.dismiss();
								}
								dialog.dismiss();
							}

						})
				.setNegativeButton(getString(R.string.cancel), null).createDlg().show();
	}

	/**
	 * A single pass deletes the cache directories. getCacheSize measures the same directory chosen
	 * here, so refreshCache afterwards shows whatever FileUtils.deletes could not remove.
	 */
	public void deleteCache() {
	    	File cache =getApplicationContext().getCacheDir();
			cache.delete();
			boolean canSaveToSdcard = Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState());
	        File f = FileUtils.getCacheDir(this, canSaveToSdcard);
	        if (null == f) {
	            f = FileUtils.getCacheDir(this, false);
	        }
	        FileUtils.deletes(f);
	        Glide.getPhotoCacheDir(this).delete();
	}

	/**
	 * On OK, commit writes the emptied file_open store synchronously before the dialog is
	 * dismissed.
	 */
	private void clearOffice() {
		new CustomDialog.Builder(this)
				.setTitle(R.string.dialog_tip)
				.setMessage(getString(R.string.dialog_clear_office))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Preferences.getById(SettingActivity.this, "file_open").edit().clear().commit();
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel), null).createDlg()
				.show();
	}

	/**
	 * On OK, calls the inherited logout(true) and then dismisses the dialog.
	 */
	private void doLogout() {
		new CustomDialog.Builder(this)
				.setTitle(R.string.logout)
				.setMessage(getString(R.string.logout_tip))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								logout(true);
								dialog.dismiss();
							}

						})
				.setNegativeButton(getString(R.string.cancel), null).show();
	}

	@Override
	protected void onResume() {
		// Refreshing on every resume picks up changes made in LockSetupActivity or other screens.
		// The Wi-Fi listener is attached only after refreshWifi, so the setChecked calls from
		// onCreate and the first resume do not write preferences or call mTransService.
		super.onResume();
		refreshUI();
		btnWifiSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_clear:	
			doClear();
			break;
		case R.id.btnSwitch:
			// With the lock on, a password dialog is shown first. The intent is started in both
			// branches, and only when the lock is currently off does it carry mode 1.
			Intent intent = new Intent(this, LockSetupActivity.class);
			boolean needLock = LockConfig.getConfig(this).isLockOn();
			if (needLock) {
				/*
				 * 关闭手势密码
				 */
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.app_verify_pwd, null);
				new CustomDialog.Builder(this)
						.setContentView(view)
						.setTitle(R.string.input_pwd)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										EditText et = (EditText) view
												.findViewById(R.id.pwd);
										// The entered text is hashed with StringUtil.md5 and
										// compared with the value stored under key in SPUtils. An
										// empty entry or a mismatch only toasts; dismiss is called
										// only on a match, after the lock is turned off and the
										// row refreshed.
										String pwd = et.getText().toString();

										if (TextUtils.isEmpty(pwd)) {
											DialogUtil.showShortToast(
													getApplicationContext(), R.string.verify_pwd_empty);
										} else {

											String key = (String) SPUtils.get(
													getApplicationContext(), "key", "");
											pwd = StringUtil.md5(pwd);
											if (TextUtils.equals(key, pwd)) {
												LockConfig.getConfig(
														SettingActivity.this)
														.setLockOn(false);
												refreshLock();
                                                dialog.dismiss();
											} else {
												DialogUtil.showShortToast(getApplicationContext(), R.string.pwd_error);
											}
                                        }

									}
								}).setNegativeButton(R.string.cancel, null)
						.createDlg().show();
			} else {
				/* 打开手势密码 */
				intent.putExtra("mode", 1);
			}
			startActivity(intent);
			break;
		case R.id.layout_reset_pwd:
			intent = new Intent(this, LockSetupActivity.class);
			// Reset row uses mode 2, while enabling the lock from the switch uses mode 1.
			intent.putExtra("mode", 2);
			startActivity(intent);
			break;
		case R.id.layout_update:
			// The outcome arrives through mUpdateCallback, either opening UpdateActivity or
			// toasting that the version is current.
			UpdateManager.checkUpdate(this, getCurrentAccount(),
					mUpdateCallback);
			break;
		case R.id.layout_logout:
			doLogout();
			break;
		case R.id.layout_bind:
			intent = new Intent(this, BindDeviceActivity.class);
			intent.putExtra("from_login", false);
			// Request code 10311 must match the case in onActivityResult, or the bound state is
			// never shown.
			startActivityForResult(intent, 10311);
			break;
		case R.id.rl_clear_office:
			clearOffice();
			break;
		case R.id.layout_about:// 关于我们
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.layout_feedback:// 反馈感受
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.v_changepw:
			startActivity(new Intent(this, ModifyPwdActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10311:
			// Only RESULT_OK marks the device bound; any other result leaves the row enabled.
			if (resultCode == RESULT_OK) {
				layoutBindDevice.findViewById(R.id.bind_icon).setVisibility(
						View.VISIBLE);
				layoutBindDevice.setEnabled(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_setting;
	}

	@Override
	public int getNeedServiceType() {
		return 8;
	}

	@Override
	protected String getPageReportName() {
		return "Setting";
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only btnWifiSwitch registers this listener. The flag is committed before the remote
		// call, so a RemoteException still leaves the stored value updated and only prints the
		// stack trace.
		Preferences sp = Preferences.getById(this, getCurrentAccount());
		sp.edit()
				.putBoolean("only_wifi", isChecked)
				.commit();
		try {
			mTransService.setOnlyUseWifi(isChecked);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
