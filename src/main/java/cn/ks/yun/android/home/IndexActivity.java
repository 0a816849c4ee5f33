/*
 * Runs the main screen: a bottom tab bar swaps fragments in one container, and a header changes
 * with the open page, the selection mode and the folder depth. replaceFragment finds a fragment by
 * tag or creates one, and gives each visited folder its own "file"+id tag so it stays alive.
 * Folder navigation shares parentId, parentIdStack and parentTitles: showForder pushes the current
 * folder before entering a child, and onBackPressed restores it and then pops it. Inside links,
 * from the application's static field or the clipboard, pass through verifyInsideLink,
 * getInsideLinkFile and, for files, getParentFile before showForder opens them.
 */
package cn.ks.yun.android.home;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ks.yun.R;
import cn.ks.yun.android.BaseFragment;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.bean.PushMsg;
import cn.ks.yun.android.bean.VersionInfo;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.biz.listener.OnNewNoticePoppedListener;
import cn.ks.yun.android.biz.notice.CompanyNoticeManager;
import cn.ks.yun.android.biz.notice.CreateNoticeActivity;
import cn.ks.yun.android.biz.notice.NoticeService;
import cn.ks.yun.android.biz.notice.SystemNoticeManager;
import cn.ks.yun.android.biz.releasable.CCObserverReleasable;
import cn.ks.yun.android.biz.scan.CaptureActivity;
import cn.ks.yun.android.filebrowser.FileIconHelper;
import cn.ks.yun.android.filebrowser.activity.FileBrowserBasicActivity;
import cn.ks.yun.android.fragment.FileBaseFragment;
import cn.ks.yun.android.fragment.FileBrowserFragment;
import cn.ks.yun.android.fragment.IndexFragment;
import cn.ks.yun.android.fragment.MessageFragment;
import cn.ks.yun.android.fragment.PersonInfoFragment;
import cn.ks.yun.android.fragment.TransportFragment;
import cn.ks.yun.android.gallery.ImageViewActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.update.UpdateActivity;
import cn.ks.yun.android.update.UpdateManager;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.widget.dialog.OpenInsideLinkDialog;
import cn.ks.yun.widget.dialog.SingleButtonDialog;
import cn.ixdetor.android.URLConstant;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Preferences;
import cn.sybedor.android.utils.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.utils.Encode;
import com.sybedor.client.exception.SybedorException;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Extends the shared file browser activity, and handles clicks for every header, toolbar and
 * bottom bar control that initView wires to it.
 */
public class IndexActivity extends FileBrowserBasicActivity implements View.OnClickListener {

	/**
	 * Name of the open folder; restored when the index tab is reselected and refreshed from
	 * parentTitles on back navigation.
	 */
	private String currentTitle = "";
	/**
	 * Fragment that replaceFragment last showed; most branches in this class test its type, so it
	 * must change whenever the container content changes.
	 */
	private BaseFragment currentFragment;
	private IndexFragment indexFragment;
	private MessageFragment messageFragment;
	/**
	 * Ids of the folders above the open one, pushed by showForder and popped by onBackPressed; the
	 * bottom entry is the root id that was open when the first folder was entered.
	 */
	private Stack<Long> parentIdStack = new Stack<Long>();
	/**
	 * Title that was showing for each stacked parent id; root ids map to an empty string, and
	 * onBackPressed removes an entry when its id is popped.
	 */
	private LongSparseArray<String> parentTitles = new LongSparseArray<String>();
	/**
	 * Copied from the application's static root ids in resetIndex; parentId starts at shareRootId.
	 */
	public long selfRootId;
	public long shareRootId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.i("================onCreate==============");
		super.onCreate(savedInstanceState);
		// initView must come before resetIndex, because resetIndex's changeActionBar and
		// resetUIByRole use the views and currentFragment that initView and setDefaultFragment
		// assign.
		initView();
		doRegisterRefreshReceiver();
		doRegisterTransReceiver();
		resetIndex();

		// Registered with the local broadcast manager; onDestroy unregisters it with the same
		// manager.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.ixdetor.service.PollingService");
		LocalBroadcastManager.getInstance(this).registerReceiver(hasMsgReceiver, filter);

		// Runs only in model 2 with an admin login; each check's dialog button runs the same check
		// again, so the prompt returns until the server callback gives true.
		if (SybedorApplication.model == 2
				&& AccountManager.getInstance().isAdminLogin()) {
			refreshAuthenticationStatus();
			refreshExpiredLimit();
		}
		SybedorApplication.isIndexActivityExists = true;
		// false opens a pending link without a confirmation dialog; only the clipboard path passes
		// true.
		verifyInsideLink(false);
		// Shows the red dot for new notices unless the message tab is on screen, where the user
		// already sees them.
		OnNewNoticePoppedListener listener = new OnNewNoticePoppedListener() {
			@Override
			public void onNewNoticePopped() {
				if (!(currentFragment instanceof MessageFragment)) {
					msg_red.setVisibility(View.VISIBLE);
				}
			}
		};
		// Both the system and the company notice query observables drive the same listener.
		addAutoReleasable(new CCObserverReleasable<>(SystemNoticeManager.getInstance().getQueryObservable(),
				listener));
		addAutoReleasable(new CCObserverReleasable<>(CompanyNoticeManager.getInstance().getQueryObservable(),
				listener));
	}

	/**
	 * Shows loading, asks the account manager for the verification status, and hides loading in
	 * the callback; on false an alert's button calls this method again, with no retry limit.
	 */
	private void refreshAuthenticationStatus() {
		showLoading(false);
		AccountManager.getInstance().getAuthenticationStatus(new cn.ks.yun.android.util.Callback.WithP<Boolean>() {
			@Override
			public void onCallback(Boolean parameter) {
				hideLoading();
				if (!parameter) {
					DialogUtil.showAlertDialog(
							IndexActivity.this,
							"根据《中华人民共和国网络安全法》及相关法律的规定需要您先进行实名认证，请到官方网站进行实名认证，网址为：https://cloud-drive.example",
							"刷新认证状态", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									refreshAuthenticationStatus();
								}
							});
				}
			}
		});
	}

	/**
	 * Same retry pattern as refreshAuthenticationStatus, here for the account expiry check.
	 */
	private void refreshExpiredLimit() {
		showLoading(false);
		AccountManager.getInstance().getAuthenticationExpiredLimit(this, new cn.ks.yun.android.util.Callback.WithP<Boolean>() {
			@Override
			public void onCallback(Boolean parameter) {
				hideLoading();
				if (!parameter) {
					DialogUtil.showAlertDialog(IndexActivity.this, "您的企业账号已到期，请到官方网站进行续费，官网：https://cloud-drive.example",
							"刷新状态", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									refreshExpiredLimit();
								}
							});
				}
			}
		});
	}

	/**
	 * After a state restore the group radio button is checked and the self one cleared, whatever
	 * was checked before.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		groupRadioButton.setChecked(true);
		selfRadioButton.setChecked(false);
	}

	/**
	 * The role comes from mCurrentSybedorFile, so callers must set that file first for the toolbar
	 * to match the open folder.
	 */
	public void resetUIByRole() {
		resetUIByRole(getPower(mCurrentSybedorFile));
	}

	/**
	 * Refreshes the current account, then uses the "tab" extra to pick a fragment; "index" also
	 * resets the navigation stacks and may force a reload.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		L.i("================onNewIntent==============");
		super.onNewIntent(intent);
		L.i("set mCurrentUserAccount=" + getCurrentAccount());
		mCurrentUserAccount = getCurrentAccount();
		String tag = intent.getStringExtra("tab");
		if ("index".equals(tag)) {
			resetIndex();
			// With load_data set, the index fragment reloads from the server, returns to its first
			// page and clears its self list.
			boolean load = intent.getBooleanExtra("load_data", false);
			if (load) {
				indexFragment.initData(true);
				indexFragment.changePager(0);
				indexFragment.clearSelfList();
			}
			setMsgState();
		}
		if ("msg".equals(tag)) {
			setTitle(R.string.title_msg);
		}
		// Any non-empty tag is shown; "index" finds the fragment that setDefaultFragment added
		// under that tag.
		if (!TextUtils.isEmpty(tag)) {
			replaceFragment(tag);
		}
		verifyInsideLink(false);
	}

	/**
	 * Consumes the pending link: the static field is cleared before the request, so a later
	 * onCreate, onNewIntent or onResume does not verify it again; the server reply's xid is passed
	 * on to getInsideLinkFile.
	 */
	private void verifyInsideLink(final boolean needConfirm) {
		if (SybedorApplication.insideLink != null) {
			String insideLink = SybedorApplication.insideLink;
			SybedorApplication.insideLink = null;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("insidelink", insideLink);
			showLoading();
			HttpClient.getInstance().post(this, URLConstant.URI_FILE_INSIDE_LINK_VERIFY_URL, params,
					new RequestHandler(this, false) {
						@Override
						public void onSuccess(JSONObject json) {
							// The verify reply carries the target's id at data.inside_link_xid.
							long xid = json.getJSONObject("data").getLong("inside_link_xid");
							getInsideLinkFile(xid, needConfirm);
						}

						@Override
						public void onFail(String msg) {
							hideLoading();
							handleFail(msg);
						}
					});
		}
	}

	/**
	 * Loads the link target into mCurrentSybedorFile; a file goes on to getParentFile so its
	 * folder opens, while a folder opens at once or after confirmation; loading stays visible
	 * until the final request ends.
	 */
	private void getInsideLinkFile(long xid, final boolean needConfirm) {
		HttpClient.getInstance().getFileInfo(this, xid, new RequestHandler(this, false) {
			@Override
			public void onSuccess(JSONObject json) {
				mCurrentSybedorFile = JSON.parseObject(json.getString("data"), XFile.class);
				if (mCurrentSybedorFile.isFile()) {
					getParentFile(needConfirm);
				} else {
					hideLoading();
					if (needConfirm) {
						new OpenInsideLinkDialog(IndexActivity.this, mCurrentSybedorFile,
								new OpenInsideLinkDialog.OpenInsideLinkListener() {
									@Override
									public void onOpenInsideLink() {
										showForder(mCurrentSybedorFile);
									}
								}).show();
					} else {
						showForder(mCurrentSybedorFile);
					}
				}
			}

			@Override
			public void onFail(String msg) {
				hideLoading();
				handleFail(msg);
			}
		});
	}

	/**
	 * Opens the folder that holds the linked file, then selects that file and enters multiselect,
	 * after the dialog when confirmation is needed.
	 */
	private void getParentFile(final boolean needConfirm) {
		HttpClient.getInstance().getFileInfo(this, mCurrentSybedorFile.parent_xid,
				new RequestHandler(this, false) {
					@Override
					public void onSuccess(JSONObject json) {
						hideLoading();
						final XFile parentFile = JSON.parseObject(json.getString("data"), XFile.class);
						if (needConfirm) {
							new OpenInsideLinkDialog(IndexActivity.this, mCurrentSybedorFile,
									new OpenInsideLinkDialog.OpenInsideLinkListener() {
										@Override
										public void onOpenInsideLink() {
											showForder(parentFile);
											// showForder runs first because it replaces the
											// fragment; setModle then calls changeActionBar, which
											// counts getSelected() for the title, so the file must
											// be selected before the mode change.
											addSelected(mCurrentSybedorFile.xid);
											setModle(Modle.MULTISELECT);

										}
									}).show();
						} else {
							showForder(parentFile);
							addSelected(mCurrentSybedorFile.xid);
							setModle(Modle.MULTISELECT);
						}
					}

					@Override
					public void onFail(String msg) {
						hideLoading();
						handleFail(msg);
					}
				});
	}

	/**
	 * Expects msg to be JSON with a numeric "code": 1005 and 4003 get their own strings and other
	 * codes use SybedorException.getError; a reply without a code shows nothing, and a parse
	 * failure is caught and printed.
	 */
	private void handleFail(String msg) {
		try {
			JSONObject jsonObject = JSON.parseObject(msg);
			if (jsonObject.containsKey("code")) {
				int code = jsonObject.getIntValue("code");
				switch (code) {
				case 1005:
					showMsgToast(getString(R.string.link_not_found_error));
					break;
				case 4003:
					showMsgToast(getString(R.string.enterprise_remove_user_prompt));
					break;

				default:
					showMsgToast(SybedorException.getError(code));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * initData reloads server data, checks for an update and starts NoticeService; the stacks are
	 * emptied because the navigation restarts at the share root.
	 */
	private void resetIndex() {
		initData();

		parentIdStack.clear();
		parentTitles.clear();

		selfRootId = SybedorApplication.mSelfRootId;
		shareRootId = SybedorApplication.mShareRootId;
		L.i("shareRootId :" + shareRootId + "   selfRootId:" + selfRootId);
		parentId = shareRootId;

		L.i("onCreate 设置parentId:" + parentId);
		selectRadio(3);
		changeActionBar();
		resetUIByRole();
	}

	@Override
	protected void onPause() {
		super.onPause();
		L.i("================onPause==================");
	}

	/**
	 * Checks the clipboard on every resume, so a link copied in another app is picked up on
	 * return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		L.i("onResume");
		changeActionBar();
		resetUIByRole();
		checkClipboard();
	}

	/**
	 * Reads only the first clip item; when PathUtil finds a link segment it stores it, empties the
	 * clipboard so the next resume won't find it again, and verifies it with confirmation.
	 */
	private void checkClipboard() {
		ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clip.hasPrimaryClip()) {
			ClipData.Item item = clip.getPrimaryClip().getItemAt(0);
			// non-text clips (e.g. URIs or intents) carry no link
			if (item.getText() == null) {
				return;
			}
			String text = item.getText().toString();
			String linkSegment = PathUtil.getFileInsideLinkSegment(this, text);
			if (!TextUtils.isEmpty(linkSegment)) {
				SybedorApplication.insideLink = linkSegment;
				clip.setPrimaryClip(ClipData.newPlainText("text", ""));
				verifyInsideLink(true);
			}
		}
	}

	@Override
	protected int getActionbarViewId() {
		return R.layout.header_bar4;
	}

	/**
	 * Red unread dot on the message tab, toggled by readMsg, setMsgState and the notice listener.
	 */
	public View msg_red;

	public View currentTab;
	public View footerBar;
	private View mBottomActionBar;
	/**
	 * One pair of animations is shared by the footer bar and the bottom action bar;
	 * changeBottomBarItems decides which bar plays them.
	 */
	private TranslateAnimation mHideAnimation, mShowAnimation;

	private void initView() {
		v_drop_block = (ImageView)$(R.id.v_drop_block);

		// Created before setDefaultFragment, which adds it under the tag "index".
		indexFragment = new IndexFragment();

		msg_red = $(R.id.msg_red);
		// 获取顶部导航栏对象
		radioGroup = (RadioGroup) $(R.id.RadioGroup01);

		groupRadioButton = (RadioButton) $(R.id.btn_file);
		selfRadioButton = (RadioButton) $(R.id.btn_share);
		mTooBarLayout = (LinearLayout) $(R.id.layout_toolbar);
		mBottomActionBar = $(R.id.mButtomActionBar);
		footerBar = $(R.id.footerBar);

		mHideAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_gone);
		mShowAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_visiable);

		
		mIndexBtn = (Button) $(R.id.mIndexBtn);
		mTransBtn = (Button) $(R.id.mTransBtn);
		mMsgBtn = $(R.id.mMsgBtn);
		mMyBtn = (Button) $(R.id.mMyBtn);
		mDownload = (Button) $(R.id.mDownload);
		mDelete = (Button) $(R.id.mDelete);
		mMove = (Button) $(R.id.mMove);

		mCreateFolder = (ImageView) $(R.id.mCreateFolder);
		mNewTxt = (ImageView) $(R.id.mNewTxt);
		mUpload = (ImageView) $(R.id.mUpload);
		mSort = (ImageView) $(R.id.mSort);
		mSearch = (ImageView) $(R.id.mSearch);

		groupRadioButton.setOnClickListener(this);
		selfRadioButton.setOnClickListener(this);
		baseActionBtn.setOnClickListener(this);
		baseTitle.setOnClickListener(this);

		mCreateFolder.setOnClickListener(this);
		mNewTxt.setOnClickListener(this);
		mUpload.setOnClickListener(this);
		mSort.setOnClickListener(this);
		mSearch.setOnClickListener(this);

		mDownload.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mMove.setOnClickListener(this);

		// setDefaultFragment must follow the button lookups, because it selects mIndexBtn and may
		// call replaceFragment, which uses the tab buttons and mTooBarLayout.
		setDefaultFragment();
		setMsgState();
		scanView.setOnClickListener(this);
		addView.setOnClickListener(this);
	}

	/**
	 * Always adds the index fragment first, so it exists for later "index" lookups, and then
	 * switches if the launch intent names another tab.
	 */
	private void setDefaultFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.fragment_content, indexFragment, "index");
		transaction.commit();
		currentFragment = indexFragment;
		mIndexBtn.setSelected(true);
		currentTab = mIndexBtn;
		String tag = getIntent().getStringExtra("tab");
		L.i("setDefaultFragment. get tag is:" + tag);
		if ("msg".equals(tag)) {
			setTitle(R.string.title_msg);
		}
		if (!TextUtils.isEmpty(tag) && !TextUtils.equals(tag, "index")) {
			replaceFragment(tag);
		}

	}

	/**
	 * 启动后从服务器刷新相关信息
	 */
	private void initData() {
		SybedorApplication.getInstance().loadServerData();
		doCheckVersion();
		startService(new Intent(this, NoticeService.class));
	}

	/**
	 * 检查版本更新
	 */
	private void doCheckVersion() {
		// The update check runs only in model 2 and when UpdateManager.needCheck allows it.
		if (SybedorApplication.model == 2 && UpdateManager.needCheck(this)) {
			String account = getCurrentAccount();
			UpdateManager.checkUpdate(this, account, mUpdateCallback);
		}
	}

	/**
	 * When a new version is found, UpdateActivity opens with the version info in a new task; when
	 * none is found, nothing happens.
	 */
	private UpdateManager.IUpdateCallback mUpdateCallback = new UpdateManager.IUpdateCallback() {

		@Override
		public void onNoVersion() {
		}

		@Override
		public void onNewVersion(VersionInfo version) {
			Intent intent = new Intent(IndexActivity.this, UpdateActivity.class);
			intent.putExtra("extra_version", (Serializable) version);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	};

	/**
	 * Exactly "file" becomes "file"+parentId; with parentId 42 the tag is "file42", while tags
	 * already holding an id, such as showForder's, stay unchanged.
	 */
	private void replaceFragment(String tag) {
		setTab(tag);
		if (TextUtils.equals(tag, "file")) {
			tag += parentId;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.hide(currentFragment);
		// Reuses a fragment already added under the tag, so each visited folder keeps its own
		// list; an existing file fragment reloads its cache when shown again.
		Fragment fragment = fm.findFragmentByTag(tag);
		L.i("currentFragment is:" + currentFragment + "  findFragmentByTag:" + tag + " is:" + fragment);
		if (fragment == null) {
			fragment = getFragmentByTag(tag);
			transaction.add(R.id.fragment_content, fragment, tag);
			// Only newly added folder or index fragments get a back stack entry; tab fragments do
			// not.
			if(tag.startsWith("file") || tag.startsWith("index")){
				transaction.addToBackStack(null);
			}
		} else {
			transaction.show(fragment);
			if (fragment instanceof FileBaseFragment) {
				((FileBaseFragment) fragment).loadCache();
			}
		}
		// Allows state loss because this also runs from network callbacks, which can arrive after
		// the activity state is saved.
		transaction.commitAllowingStateLoss();

		currentFragment = (BaseFragment) fragment;
		// The personal tab reloads its data each time it is shown, even when it is reused.
		if (TextUtils.equals(tag, "my")) {
			currentFragment.initData();
		}
		// The file toolbar shows only for fragments that list files.
		if (currentFragment instanceof FileBaseFragment) {
			mTooBarLayout.setVisibility(View.VISIBLE);
		} else {
			mTooBarLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * "trans", "my" and "msg" pick their own buttons; any other tag, "file" ones included, selects
	 * the index button, and "msg" also marks messages read.
	 */
	private void setTab(String tag) {
		if (currentTab != null) {
			currentTab.setSelected(false);
		}
		if ("trans".equals(tag)) {
			mTransBtn.setSelected(true);
			currentTab = mTransBtn;
		} else if ("my".equals(tag)) {
			mMyBtn.setSelected(true);
			currentTab = mMyBtn;
		} else if ("msg".equals(tag)) {
			mMsgBtn.setSelected(true);
			currentTab = mMsgBtn;
			readMsg();
		} else {
			mIndexBtn.setSelected(true);
			currentTab = mIndexBtn;
		}
	}

	/**
	 * Tags starting with "file" get a browser fragment for the current parentId, so parentId must
	 * be set first; the message fragment is kept in a field for the push receiver; other tags give
	 * null.
	 */
	private BaseFragment getFragmentByTag(String tag) {
		BaseFragment instance = null;
		if (tag.startsWith("file")) {
			instance = FileBrowserFragment.getInstance(parentId);
		} else if ("trans".equals(tag)) {
			instance = new TransportFragment();
		} else if ("my".equals(tag)) {
			instance = new PersonInfoFragment();
		} else if ("msg".equals(tag)) {
			L.i("getFragmentByTag new MessageFragment()");
			messageFragment = new MessageFragment();
			instance = messageFragment;
		}
		return instance;
	}

	@Override
	public void normalItemClick(final XFile file, int position) {
		mCurrentSybedorFile = file;

		switch (file.xtype) {
		case 0:
			// Items that openAsPreviewer handles go no further.
			if (openAsPreviewer(file)) { // 非编辑，只能预览
				return;
			}
			if (!Util.isSDCardReady()) {
				showMsgToast(getString(R.string.sdcard_not_found));
				return;
			}
			int type = file.type;
			// Type 0 items open in the image viewer; if no local database row matches this account
			// and xid, the file info is fetched, wrapped and saved first, and the viewer opens
			// only if the save succeeds.
			if (type == 0) {
				try {

					List<XFile> tmp = db.findAll(Selector.from(XFile.class)
							.where("account", "=", getCurrentAccount()).and("xid", "=", file.xid));
					if (tmp == null || tmp.isEmpty()) {
						HttpClient.getInstance().getFileInfo(this, file.xid, new RequestHandler() {

							@Override
							public void onSuccess(JSONObject json) {
								XFile xFile = JSON.parseObject(json.getString("data"), XFile.class);
								xFile = wrapXFile(xFile);
								try {
									db.save(xFile);
									openImage(file);
								} catch (DbException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFail(String msg) {
								DialogUtil.showShortToast(IndexActivity.this, R.string.image_dir_fail);
							}
						});
					} else {
						openImage(file);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				return;
			}

			// The selection is reduced to this one file, so the later dialog or download acts on
			// it alone.
			clearSelected();
			String filePath = (mCurrentPath == null ? "" : mCurrentPath) + "/" + file.name;
			File localFile = PathUtil.getInstance().getLocalFile(getSelectPartString() + "/" + filePath,
					getCurrentUserAccount());
			addSelected(file.xid);
			stopWatch();
			if (localFile.isFile()) {
				// The local copy opens only when both its size and its SHA1 match the server's;
				// otherwise dialog 7 is shown.
				if (file.xsize == localFile.length() && TextUtils.equals(file.sha1, Encode.SHA1Encode(localFile))) {
					openFile(localFile, this);
				} else {
					showDialog(7);
				}
			} else {
				// With no local copy the file must be downloaded, which needs a network
				// connection.
				if (!NetworkHelpers.isNetworkAvailable(this)) {
					showMsgToast(getString(R.string.network_fail_exception));
					return;
				}
				setDownloadType(2);
				downloadFile(false);
			}
			break;
		case 1:
			showForder(file);
			break;
		}
	}

	/**
	 * Appends the folder name to mCurrentPath, resets sorting, applies the folder's role, and
	 * saves the current folder on the stack before entering; from root R, opening A (id 5) pushes
	 * R with title "" and then shows "file5".
	 */
	private void showForder(XFile file) {
		String filePath = (mCurrentPath == null ? "" : mCurrentPath) + "/" + file.name;
		mCurrentPath = filePath;
		resetSort();

		setPower(file.role);

		// 在进入之前设置parentId
		if (parentId != file.xid) {
			if (isRoot(parentId)) {
				parentTitles.put(parentId, "");
			} else {
				parentTitles.put(parentId, getBaseTitle().toString());
			}
			parentIdStack.push(parentId);
			L.i("push " + parentId + " into stack." + "now it is:" + parentIdStack);
		}
		parentId = file.xid;
		changeActionBar();
		setTitle(file.name);
		currentTitle = file.name;
		// 进入一个新的fragment
		replaceFragment("file" + parentId);
		resetUIByRole();
		// Opening a folder from search results closes the search window.
		if (getModle() == Modle.SEARCH && searchWindow != null) {
			searchWindow.dismiss();
		}
		// Hands the folder to the new fragment after the replace; onBackPressed later reads it
		// back with getParentFile.
		if (currentFragment instanceof FileBaseFragment) {
			((FileBaseFragment) currentFragment).setParentFile(file);
		}
	}

	/**
	 * Passes the parent id, path and select part so the viewer can place the image in its folder.
	 */
	public void openImage(XFile file) {
		Intent imageviewIntent = new Intent(IndexActivity.this, ImageViewActivity.class);
		imageviewIntent.putExtra("parent_id", file.parent_xid);
		imageviewIntent.putExtra("xid", file.xid);
		imageviewIntent.putExtra("current_path", mCurrentPath);
		imageviewIntent.putExtra("select_part", mSelectPart);
		startActivityForResult(imageviewIntent, 1002);
	}

	private void resetSort() {
		// 默认从大到小
		mCurrentOrderType = 3;
		mCurrentOrder = -1;
	}

	/**
	 * Reloads only when a file fragment is on screen; other tabs do nothing.
	 */
	@Override
	public void loadFromServer(boolean del) {
		if (currentFragment instanceof FileBaseFragment) {
			L.i("IndexFragment loadFromServer");
			((FileBaseFragment) currentFragment).initData(true);
		}
	}

	@Override
	public void loadCache() {
		if (currentFragment instanceof FileBaseFragment) {
			((FileBaseFragment) currentFragment).loadCache();
		}
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_index;
	}

	@Override
	protected String getPageReportName() {
		return "index";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_back_layout:
		case R.id.base_title:
			// In the transfer tab the title acts as "resume all", calling the service with -1;
			// elsewhere it acts as back.
			if (currentFragment instanceof TransportFragment) {
				try {
					mTransService.resumeAllTask(mCurrentUserAccount, -1, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				onBackPressed();
			}
			break;
		case R.id.right_layout:
		case R.id.base_action_btn:
			doAction();
			break;
		case R.id.scan_right_layout: // 扫描二维码
		case R.id.base_scan_btn:
			startActivityForResult(new Intent(this, CaptureActivity.class), 10251);
			break;
		case R.id.add_right_layout:
		case R.id.base_add_btn:
			if (currentFragment instanceof MessageFragment) {
				startActivity(new Intent(this, CreateNoticeActivity.class));
			}
			break;
		// The cast to IndexFragment relies on changeActionBar showing the radio group only while
		// the index fragment is current at a root.
		case R.id.btn_file:
			selectRadio(3);
			((IndexFragment) currentFragment).changePager(0);
			resetUIByRole();
			break;
		case R.id.btn_share:
			// Admins are kept on the first page with a toast, and the radio selection is reset to
			// match.
			boolean isAdminLogin = AccountManager.getInstance().isAdminLogin();
			if (isAdminLogin) {
				selectRadio(3);
				showMsgToast(getString(R.string.admin_only_index));
				return;
			}
			selectRadio(1);
			((IndexFragment) currentFragment).changePager(1);
			resetUIByRole();
			break;

		// Returns to "index" at a root, or otherwise to the open folder's fragment with its saved
		// title.
		case R.id.mIndexBtn:
			replaceFragment(isRoot(parentId) ? "index" : "file");
			changeActionBar();
			setTitle(currentTitle);
			break;
		// The transfer tab reuses baseTitle as a smaller "all status" label.
		case R.id.mTransBtn:
			replaceFragment("trans");
			setTitle(R.string.title_trans);
			setActionText(R.string.common_empty_trans);
			baseTitle.setText(R.string.all_status);
			baseTitle.setVisibility(View.VISIBLE);
			baseTitle.setTextSize(14);
			break;
		case R.id.mMsgBtn:
			readMsg();
			replaceFragment("msg");
			setTitle(R.string.title_msg);
			break;
		case R.id.mMyBtn:
			replaceFragment("my");
			setTitle(R.string.title_my);
			break;
		case R.id.mCreateFolder:
			if (!NetworkHelpers.isNetworkAvailable(this)) {
				showMsgToast(getString(R.string.network_fail_exception));
				return;
			}
			createNewFolderDlg();
			break;
		case R.id.mNewTxt:
			prepareCreateFile();
			break;
		case R.id.mUpload:
			upload();
			break;
		case R.id.mSort:
			createSortMenu();
			break;
		case R.id.mSearch:
			showSearchWindow();
			break;

		case R.id.mDownload:
			if (currentFragment instanceof FileBrowserFragment) {
				list = ((FileBrowserFragment) currentFragment).list;
				mutilDownload();
			}
			break;
		case R.id.mDelete:

			// Delete and move both need at least one selected item and a network connection before
			// going on.
			if (getSelected().size() == 0) {
				showMsgToast(getString(R.string.common_select));
				return;
			}
			if (!NetworkHelpers.isNetworkAvailable(this)) {
				showMsgToast(getString(R.string.network_fail_exception));
				return;
			}
			showDialog(6);
			break;
		case R.id.mMove:
			if (getSelected().size() == 0) {
				showMsgToast(getString(R.string.common_select));
				return;
			}
			if (!NetworkHelpers.isNetworkAvailable(this)) {
				showMsgToast(getString(R.string.network_fail_exception));
				return;
			}
			prepareMove();
			break;
		}
	}

	/**
	 * Hides the dot, stores msg_read=1 in the account's preferences, and cancels all of this app's
	 * notifications.
	 */
	public void readMsg() {
		msg_red.setVisibility(View.GONE);
		Preferences sp = Preferences.getById(this, mCurrentUserAccount);
		sp.edit().putInt("msg_read", 1).commit();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * 1001 reloads the open file list and leaves multiselect unless searching; 1003 reloads only
	 * on RESULT_OK; 10251 shows a one-button dialog after a successful scan.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			if (currentFragment instanceof FileBaseFragment) {
				if (getModle() != Modle.SEARCH) {
					setModle(Modle.NORMAL);
				}
				loadFromServer(true);
			}
			break;
		case 1003:
			if (resultCode == RESULT_OK) {
				loadFromServer(true);
			}
			break;
		case 10251:
			if(resultCode == RESULT_OK){
				SingleButtonDialog.Builder builder = new SingleButtonDialog.Builder(this);
				builder.setTitle(getString(R.string.scan_result)).setMessage(getString(R.string.scan_result_tip))
						.setConfirmButton(new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						}).show();
			}
			break;
		}
	}

	/**
	 * Animates a drop icon along a parabola from the last touch point to the transfer button; both
	 * x ends are shifted by half the button width, so a button at x=300 and 100 wide gives a
	 * target x of 350, and the end y sits one button height above its top.
	 */
	@Override
	public void onDownlaod() {
		L.i("currentTime position:" + currentPoint.x + ":" + currentPoint.y);
		int[] destLocation = new int[2];
		mTransBtn.getLocationInWindow(destLocation);
		L.i("dest position:" + destLocation[0] + ":" + destLocation[1]);
		int xOffset = mTransBtn.getMeasuredWidth() / 2;
		AnimationSet animationSet = CommonUtil.getParabolaAnimation(currentPoint.x + xOffset, destLocation[0]
				+ xOffset, currentPoint.y, destLocation[1] - mTransBtn.getMeasuredHeight(),
				new CommonUtil.OnAnimationFinishListener() {

					@Override
					public void onFinished() {
						v_drop_block.setLayerType(View.LAYER_TYPE_NONE, null);
						v_drop_block.setVisibility(View.GONE);
					}
				});

		setDropIcon();
		// A hardware layer is used only during the flight; onFinished removes it and hides the
		// view.
		v_drop_block.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		v_drop_block.startAnimation(animationSet);
		v_drop_block.setVisibility(View.VISIBLE);
	}

	/**
	 * Chooses the icon by file extension, and for type 0 items loads the thumbnail of the file's
	 * version on top.
	 */
	private void setDropIcon() {
		String fileExt = PathUtil.getExtFromFilename(mCurrentSybedorFile.name);
		int iconResID = FileIconHelper.getFileIcon(fileExt);
		v_drop_block.setImageResource(iconResID);
		if (mCurrentSybedorFile.type == 0) {
			SybedorApplication.loadImg(
					v_drop_block,
					URLConstant.getThubmUrl(this, mCurrentSybedorFile.xid, mCurrentSybedorFile.file_version));
		}
	}

	/**
	 * Passes popped push messages to the message fragment only if it has been created, and then
	 * refreshes the dot.
	 */
	private BroadcastReceiver hasMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			L.i("接收到广播消息，有新的push消息！");
			if (messageFragment != null) {
				ArrayList<PushMsg> pushMsgs = (ArrayList<PushMsg>) intent.getSerializableExtra("popped_message");
				if (pushMsgs != null) {
					messageFragment.setPoppedMessage(pushMsgs);
				}
			}
			setMsgState();
		}
	};

	/**
	 * msg_read defaults to 1, meaning read, and a 1 is written back unchanged; any other value
	 * shows the dot unless the message tab is on screen.
	 */
	private void setMsgState() {
		Preferences sp = Preferences.getById(this, mCurrentUserAccount);
		int state = sp.getInt("msg_read", 1);
		if (state == 1) {
			sp.edit().putInt("msg_read", 1).commit();
		} else {
			if (!(currentFragment instanceof MessageFragment)) {
				msg_red.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The action button clears all tasks on the transfer tab; on a file browser it enters edit
	 * mode, or toggles select all when already selecting.
	 */
	private void doAction() {
		if (currentFragment instanceof TransportFragment) {
			((TransportFragment) currentFragment).removeAllTask();
		} else if (currentFragment instanceof FileBrowserFragment) {
			if (getModle() == Modle.NORMAL) {
				entreEditMode();
			} else {
				selectAll();
			}
		}
	}

	/**
	 * The button's own text holds the toggle state: "select all" selects everything and switches
	 * the text, and any other text deselects.
	 */
	private void selectAll() {
		String text = baseActionBtn.getText().toString();
		if (TextUtils.equals(text, getString(R.string.select_all))) {
			baseActionBtn.setText(getString(R.string.unselect_all));
			if (currentFragment instanceof FileBrowserFragment) {
				((FileBrowserFragment) currentFragment).selectAll(true);
			}
		} else {
			baseActionBtn.setText(getString(R.string.select_all));
			if (currentFragment instanceof FileBrowserFragment) {
				((FileBrowserFragment) currentFragment).selectAll(false);
			}
		}
	}

	/**
	 * changeActionBar runs after the mode is stored so the header reads the new mode; NORMAL
	 * clears the selection and brings back the footer, and MULTISELECT shows the action bar and
	 * collapses the list.
	 */
	@Override
	public void setModle(Modle modle) {
		super.setModle(modle);
		changeActionBar();
		switch (getModle()) {
		case NORMAL:
			clearSelected();
			changeBottomBarItems(false);
			break;
		case MULTISELECT:
			changeBottomBarItems(true);
			collapse();
			break;

		default:
			break;
		}
	}

	/**
	 * Hides the outgoing bar with the shared animation; the listener, replaced on each call, swaps
	 * visibility at its end and plays the show animation on the incoming bar.
	 */
	private void changeBottomBarItems(final boolean isToSelectMode) {
		if (isToSelectMode) {
			footerBar.startAnimation(mHideAnimation);
		} else {
			mBottomActionBar.startAnimation(mHideAnimation);
		}
		mHideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isToSelectMode) {
					footerBar.setVisibility(View.GONE);
					mBottomActionBar.setVisibility(View.VISIBLE);
					mBottomActionBar.startAnimation(mShowAnimation);
				} else {
					mBottomActionBar.setVisibility(View.GONE);
					footerBar.setVisibility(View.VISIBLE);
					footerBar.startAnimation(mShowAnimation);
				}
			}
		});
	}

	/**
	 * Unregisters the receivers registered in onCreate and stops the NoticeService that initData
	 * started.
	 */
	@Override
	protected void onDestroy() {
		unRegisterRefreshReceiver();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(hasMsgReceiver);
		unregisterReceiver(transBroadcastReceiver);
		stopService(new Intent(this, NoticeService.class));
		super.onDestroy();
	}

	@Override
	protected void refreshDataFailed() {

	}

	@Override
	protected void refreshDataSuccess(int dropDown) {

	}

	@Override
	protected void refreshDataStart() {

	}

	private void collapse() {
		if (currentFragment instanceof FileBaseFragment) {
			((FileBaseFragment) currentFragment).collapse();
		}
	}

	/**
	 * Delegates to the current file fragment; on other tabs there is no file and null is returned.
	 */
	@Override
	public XFile getOprationFile(int position) {
		return (currentFragment instanceof FileBaseFragment) ? ((FileBaseFragment) currentFragment)
				.getOprationFile(position) : null;
	}

	/**
	 * Updates the header before the title; changeActionBar's own setTitle calls pass strings, so
	 * they don't reach this int overload.
	 */
	@Override
	public void setTitle(int title) {
		changeActionBar();
		super.setTitle(title);
	}

	/**
	 * A root folder with the index fragment gets the radio group and scan button; other pages get
	 * a back title with an arrow plus per-fragment changes.
	 */
	private void changeActionBar() {
		if (isRoot(parentId) && (currentFragment instanceof IndexFragment)) {
			radioGroup.setVisibility(View.VISIBLE);
			baseSubject.setVisibility(View.GONE);
			baseTitle.setVisibility(View.INVISIBLE);
			baseActionBtn.setVisibility(View.INVISIBLE);
			scanView.setVisibility(View.VISIBLE);
			addView.setVisibility(View.GONE);
		} else {
			scanView.setVisibility(View.GONE);
			addView.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			baseSubject.setVisibility(View.VISIBLE);
			baseTitle.setText(R.string.act_filebrowse);
			baseTitle.setVisibility(View.INVISIBLE);
			baseTitle.setTextSize(18);
			Drawable background = getResources().getDrawable(R.drawable.arrow_topbar);
			background.setBounds(0, 0, background.getMinimumWidth(), background.getMinimumHeight());
			baseTitle.setCompoundDrawables(background, null, null, null);

			if (currentFragment instanceof FileBaseFragment) {
				baseTitle.setVisibility(View.VISIBLE);
				baseActionBtn.setVisibility(View.VISIBLE);

				// In multiselect the title shows the selection count, for example 3 items fill
				// select_count with 3, and the back title becomes cancel.
				if (getModle() == Modle.MULTISELECT) {
					setTitle(getString(R.string.select_count, getSelected().size()));
					baseTitle.setText(R.string.nav_cancle);
					baseActionBtn.setText(R.string.select_all);
				} else {
					baseActionBtn.setText(R.string.edit);
					baseTitle.setText(R.string.act_filebrowse);
					setTitle(currentTitle);
				}

			} else if (currentFragment instanceof PersonInfoFragment) {
				scanView.setVisibility(View.GONE);
				addView.setVisibility(View.GONE);
				baseActionBtn.setVisibility(View.INVISIBLE);
			} else if (currentFragment instanceof TransportFragment) {
				scanView.setVisibility(View.GONE);
				addView.setVisibility(View.GONE);
				baseTitle.setVisibility(View.VISIBLE);
				baseTitle.setText(R.string.all_status);
				baseTitle.setTextSize(14);
				baseTitle.setCompoundDrawables(null, null, null, null);
			} else if (currentFragment instanceof MessageFragment) {
				scanView.setVisibility(View.GONE);
				
				baseActionBtn.setText("");
				((MessageFragment) currentFragment).onFragmentShow();
			}
		}

	}

	/**
	 * Time of the last back press at the top level, used for the two-press exit.
	 */
	private long pressTime;

	@Override
	public void onBackPressed() {
		// Back leaves multiselect before it leaves a folder.
		if (currentFragment instanceof FileBrowserFragment && getModle() == Modle.MULTISELECT) {
			setModle(Modle.NORMAL);
			clearSelected();
			collapse();
		} else if (!isRoot(parentId) && currentFragment instanceof FileBaseFragment) {
			L.i("parentIdStack size:" + parentIdStack.size());
			collapse();
			// The stack is only peeked here and popped at the end, because pid is still needed to
			// look up the saved title and to remove it from parentTitles. With one entry left, its
			// top is the root id pushed on first entry, so the index page is shown instead of a
			// folder fragment.
			long pid = parentIdStack.peek();
			parentId = pid;
			if (parentIdStack.size() > 1) {
				getFragmentManager().popBackStackImmediate();
			// 重置路径
				mCurrentPath = new File(mCurrentPath).getParent();

				// Restores the parent's saved title and shows its kept "file"+id fragment.
				currentTitle = parentTitles.get(pid);
				setTitle(currentTitle);
				replaceFragment("file" + parentId);
			} else {
				// 如果回到了index
				mCurrentPath = "";
				// With one entry left the root is reached, so the index fragment becomes current
				// and the header returns to the root layout.
				replaceFragment("index");
				currentFragment = indexFragment;
				changeActionBar();
			}
			if (currentFragment instanceof FileBaseFragment) {
				mCurrentSybedorFile = ((FileBaseFragment) currentFragment).getParentFile();
			}
			// mCurrentSybedorFile only changes when the revealed page is a folder fragment. On the
			// index page the old value is kept for the role check.
			resetUIByRole(getPower(mCurrentSybedorFile));

			parentTitles.remove(pid);
			parentIdStack.pop();
		} else {
			// A second press within 2000 ms exits: presses at 0 and 1500 ms quit, while presses at
			// 0 and 2500 ms show the prompt again.
			long currentTime = System.currentTimeMillis();
			if (currentTime - pressTime > 2000) {
				DialogUtil.showShortToast(getApplicationContext(), "再按一次退出程序");
				pressTime = currentTime;
			} else {
				appExit();
				System.exit(0);
			}
		}

	}

	/**
	 * Calls the transfer service for the current account; a RemoteException is printed and the
	 * task stays as it was.
	 */
	public void resumeTask(int taskId) {
		try {
			mTransService.resumeTask(mCurrentUserAccount, taskId, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void removeTask(int taskId) {
		try {
			mTransService.removeTask(false, mCurrentUserAccount, taskId, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void pauseTask(int taskId) {
		try {
			mTransService.pauseTask(mCurrentUserAccount, taskId, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * State 0 removes the unfinished tasks of this type, and any other state removes the finished
	 * ones.
	 */
	public void removeFinishedTask(int taskType, int state) {
		try {
			if (state == 0) {
				mTransService.removeAllNotFinishedTask(mCurrentUserAccount, taskType, null);
			} else {
				mTransService.removeAllFinishedTask(mCurrentUserAccount, taskType,null);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

}
