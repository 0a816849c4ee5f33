/*
 * Shows a bottom-anchored chooser listing the activities that can handle the launching intent. One
 * preferred package, matched by a substring of its package name, gets its own header row, and the
 * other handlers fill a three-column grid. onCreate copies the incoming intent into mIntent and
 * sizes the window. initViews then queries the package manager, pulls out the preferred package
 * and builds the adapter. mSelectedPosition holds the choice, with -1 meaning the header app.
 * "Always" stores the chosen package under the file's extension before launching, while "once"
 * only launches.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.filebrowser.FileResolverHelper;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.MarketUtil;
import cn.sybedor.android.log.Log;
import cn.sybedor.android.utils.ConstInfo;
import cn.sybedor.android.utils.Preferences;
import cn.sybedor.android.utils.Util;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FileResolverActivity extends BasicActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private PackageManager mPm;
	/**
	 * Copy of the launching intent built by makeMyIntent; every package query and every launch
	 * intent starts from it.
	 */
	private Intent mIntent;
	private String mAccount;

	private TextView mTitleView;
	private ViewGroup mCustomView;

	private GridView mGridView;
	private ResolveListAdapter mAdapter;

	private Button mAlwaysButton;
	private Button mOnlyOnceButton;

	private ViewGroup mPerferView;
	private ImageButton mAppDownloadButton;

	/**
	 * -1 selects the header app (mWpsResolveInfo); any other value is an index into the adapter's
	 * mList, which is in sorted order, not query order.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Set in initViews when any default-category match has a package name containing the preferred
	 * substring.
	 */
	private boolean mHasWpsApp;
	/**
	 * Filled only by getNoWpsActivitys and only while mHasWpsApp is true; if several matches
	 * contain the substring, the last one wins.
	 */
	private ResolveInfo mWpsResolveInfo;

	private boolean mCanceledOnTouchOutside;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPm = getPackageManager();
		// Read before makeMyIntent, which strips this extra from the copy.
		mAccount = getIntent().getStringExtra("account");
		L.i("FileResolverActivity ============oncreate");
		// Must run before initViews, because every query there uses mIntent.
		makeMyIntent();
		initLayout();
		initViews();
	}

	@Override
	protected boolean showActionbar() {
		return false;
	}

	private void makeMyIntent() {
		// Copying leaves getIntent() untouched; clearing the component makes queryIntentActivities
		// resolve by action, data and type rather than by a fixed component.
		Intent intent = new Intent(getIntent());
		intent.removeExtra("account");
		intent.setComponent(null);
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		mIntent = intent;
	}

	private void initLayout() {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		// Full width, bottom gravity and the input-method animation together make the window
		// behave like a bottom sheet.
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(android.R.style.Animation_InputMethod);
		setCanceledOnTouchOutside(true);
	}

	private void setCanceledOnTouchOutside(boolean val) {
		mCanceledOnTouchOutside = val;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only an ACTION_DOWN that lands outside the window finishes the activity; every other
		// touch goes to the default handling.
		if (mCanceledOnTouchOutside
				&& event.getAction() == MotionEvent.ACTION_DOWN
				&& isOutOfBounds(event)) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private boolean isOutOfBounds(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(this)
				.getScaledWindowTouchSlop();
		final View decorView = getWindow().getDecorView();
		// Event coordinates are relative to the window, so a negative value or one past the decor
		// size means outside, widened by the slop. Example: slop 16, width 720, x=730 still counts
		// as inside, x=737 as outside.
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	private void initViews() {
		findViewById(R.id.file_resolver_btn_bar).setVisibility(View.GONE);
		findViewById(R.id.layout_button_parent).setVisibility(View.VISIBLE);
		// 默认方式打开，每次都是
		mAlwaysButton = (Button) findViewById(R.id.btn_always);
		mAlwaysButton.setOnClickListener(this);

		// 本次方式打开
		mOnlyOnceButton = (Button) findViewById(R.id.btn_once);
		mOnlyOnceButton.setOnClickListener(this);

		// title 窗口标题默认方式打开
		mTitleView = (TextView) findViewById(R.id.file_resolver_title);
		mTitleView.setText(R.string.file_finder_open_by);

		// content 窗口内容
		mCustomView = (ViewGroup) findViewById(R.id.file_resolver_custom_content);
		LayoutInflater.from(this).inflate(R.layout.file_resolver_header_area,
				mCustomView);
		mCustomView.setVisibility(View.VISIBLE);

		// wps 快盘首选打开方式
		mPerferView = (ViewGroup) findViewById(R.id.recommend_open_app_area);
		mPerferView.setOnClickListener(this);
		mPerferView.setSelected(true);

		// 安装办公软件按键
		mAppDownloadButton = (ImageButton) findViewById(R.id.download_button);
		mAppDownloadButton.setOnClickListener(this);
		// This loop only sets the flag; the matching ResolveInfo is captured later by
		// getNoWpsActivitys.
		for (ResolveInfo ri : mPm.queryIntentActivities(mIntent,
				PackageManager.MATCH_DEFAULT_ONLY)) {
			if (ri.activityInfo.packageName.contains("cn.wps.moffice")) {
				mHasWpsApp = true;
			}
		}
		// The header starts selected only when the preferred app is installed; otherwise the
		// download button stays visible and the header is deselected.
		if (mHasWpsApp) {
			mAppDownloadButton.setVisibility(View.GONE);
		} else {
			mPerferView.setSelected(false);
		}
		// 本机可选方式打开
		mGridView = (GridView) findViewById(R.id.file_resolver_app_list);
		mGridView.setNumColumns(3);

		// Leaves the preferred package out of the grid so it is not listed twice.
		List<ResolveInfo> resolveInfos = getNoWpsActivitys(mIntent);

		if (resolveInfos != null && resolveInfos.size() > 0) {
			mAdapter = new ResolveListAdapter(this, mIntent, resolveInfos);
			mGridView.setAdapter(mAdapter);
			mGridView.setOnItemClickListener(this);
		} else {
			// With no other handler and no preferred app, both buttons are relabelled; since the
			// grid is then hidden, both fall through to downloadWps.
			if (!mHasWpsApp) {
				mAlwaysButton.setText(R.string.app_name);
				mOnlyOnceButton.setText(R.string.file_finder_download);
			}
			
			findViewById(R.id.file_resolver_no_app_action).setVisibility(
					View.GONE);
			mGridView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the raw query result unchanged when mHasWpsApp is false or the result is empty.
	 */
	private List<ResolveInfo> getNoWpsActivitys(Intent intent) {
		List<ResolveInfo> resolveInfos = mPm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (mHasWpsApp && resolveInfos != null && resolveInfos.size() > 0) {
			List<ResolveInfo> tempInfo = new ArrayList<ResolveInfo>();
			for (ResolveInfo ri : resolveInfos) {
				if (ri.activityInfo.packageName.contains("cn.wps.moffice")) {
					mWpsResolveInfo = ri;
				} else {
					tempInfo.add(ri);
				}
			}
			resolveInfos = tempInfo;
		}
		return resolveInfos;
	}

	@Override
	public int getContentViewID() {
		return R.layout.file_resolver_activity_layout;
	}

	@Override
	protected String getPageReportName() {
		return "pg_file_resolver";
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_always:
			openAppAlways();
			break;
		case R.id.btn_once:
			openAppOnce();
			break;
		case R.id.recommend_open_app_area:
			// Resetting to -1 points doOpenApp and setDefaultOpenApp at mWpsResolveInfo. A first
			// tap selects the header, and a tap while it is already selected launches it.
			mSelectedPosition = -1;
			if (!mHasWpsApp) {
				downloadWps();
			} else if (mHasWpsApp && !v.isSelected()) {
				v.setSelected(true);
				mGridView.setSelection(-1);
				mAlwaysButton.setEnabled(true);
				mOnlyOnceButton.setEnabled(true);
			} else if (mHasWpsApp && v.isSelected()) {
				doOpenApp(mSelectedPosition);
			}
			break;
		case R.id.download_button:
			downloadWps();
			break;

		default:
			break;
		}
	}

	private void downloadWps() {
		// The activity is finished before either download path starts.
		finish();
		// A channel value equal to "google" opens the market listing. Any other value, including
		// null, views the direct download URL, and a failure there, such as no activity to view
		// it, shows a toast.
		if (TextUtils.equals(
				ConstInfo.getValue(this, ConstInfo.ConstKey.CHANNEL), "google")) {
			MarketUtil.goToMarket(this, "com.android.vending", "cn.wps.moffice", R.string.market_install_wps);
		} else {
			doDownloadWpsWithUrl();
		}
	}

	private void doDownloadWpsWithUrl() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String url = "http://kad.www.wps.cn/wps/download/android/kingsoftoffice_2052/moffice_2052_klive.apk";
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			showMsgToast(getString(R.string.notifyguide_install_error));
		}
	}

	private void openAppAlways() {
		// isShown is false when initViews hid the grid, so without the preferred app there is
		// nothing to open and the download path is taken instead.
		if ((mHasWpsApp || mGridView.isShown())) {
			setDefaultOpenApp();
			doOpenApp(mSelectedPosition);
		} else {
			downloadWps();
		}
	}

	private void openAppOnce() {
		if ((mHasWpsApp || mGridView.isShown())) {
			doOpenApp(mSelectedPosition);
		} else {
			downloadWps();
		}
	}

	private void setDefaultOpenApp() {
		ResolveInfo ri;
		// A negative position means the header app; mWpsResolveInfo may be null, and in that case
		// null is stored.
		if (mSelectedPosition < 0) {
			ri = mWpsResolveInfo;
		} else {
			ri = mAdapter.resolveInfoForPosition(mSelectedPosition);
		}
		String packName = null;
		if (ri != null && ri.activityInfo != null) {
			packName = ri.activityInfo.packageName;
		}
		final String LOG_TAG = "FileResolverActivity";
		try {
			File file = new File(new URI(mIntent.getDataString()));
			String name = file.getName();
			String ext = Util.getExtFromFilename(name);
			Preferences settings = Preferences.getById(this,
					"file_open");
			// Stores the package name under the file extension in the "file_open" preference set.
			settings.edit().putString(ext, packName).commit();
		} catch (Exception e) {
			Log.w(LOG_TAG, "Set default app error", e);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}

	private void doOpenApp(int selectedPos) {
		final String LOGTAG = "FileResolverActivity";
		try {
			// Finishes first, so the chooser is gone whichever branch follows.
			finish();
			Intent launchIntent;
			if (selectedPos < 0) {
				launchIntent = FileResolverHelper.getIntentFromResolveInfo(
						mIntent, mWpsResolveInfo);
			} else {
				launchIntent = mAdapter.intentForPosition(selectedPos);
			}
			if (launchIntent != null) {
				startActivity(launchIntent);
				Intent intent = new Intent("action_open_file");
				// The local "action_open_file" broadcast is sent only after a successful launch.
				// If mIntent has no data, the exception that follows is only logged after the
				// target has already started.
				intent.putExtra("path", mIntent.getData().getPath());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} else {
				showMsgToast(getString(R.string.app_no_found));
			}
		} catch (Exception e) {
			// Any exception, including one from startActivity when nothing matches the launch
			// intent, is only logged.
			Log.e(LOGTAG, "Open app error", e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mPerferView.setSelected(false);
		mAlwaysButton.setEnabled(true);
		mOnlyOnceButton.setEnabled(true);
		view.setSelected(true);
		// A first tap selects, and a second tap on the same position launches. Example: tapping
		// item 2 sets mSelectedPosition to 2, and tapping it again calls doOpenApp(2).
		if (mSelectedPosition != position) {
			mSelectedPosition = position;
		} else {
			doOpenApp(position);
		}
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	private final class ResolveListAdapter extends BaseAdapter {
		private List<DisplayResolveInfo> mList;
		private final LayoutInflater mInflater;

		public ResolveListAdapter(Context context, Intent intent,
		    List<ResolveInfo> rList) {
			mInflater = (LayoutInflater) context
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Query the resolving activities when no list is given
			if (rList == null) {
				rList = mPm
				    .queryIntentActivities(
				        intent,
				        PackageManager.MATCH_DEFAULT_ONLY
				            | PackageManager.GET_RESOLVED_FILTER);
			}

			if (rList != null) {
				int N = rList.size();

				if (N > 0) {
					// Only display the first matches that are either of equal
					// priority or have asked to be default options.
					ResolveInfo r0 = rList.get(0);
					for (int i = 1; i < N; i++) {
						ResolveInfo ri = rList.get(i);
						// Once an entry differs from the first in priority or isDefault, the inner
						// loop removes it and every later entry, which also ends the outer loop.
						// Example: priorities [5,5,0,5] keep only the first two.
						if (r0.priority != ri.priority
						    || r0.isDefault != ri.isDefault) {
							while (i < N) {
								rList.remove(i);
								N--;
							}
						}
					}
					if (N > 1) {
						// Sorting by display name puts equal labels next to each other, which the
						// grouping loop below depends on.
						ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(
						    mPm);
						Collections.sort(rList, rComparator);
					}

					mList = new ArrayList<DisplayResolveInfo>();

					r0 = rList.get(0);
					int start = 0;
					CharSequence r0Label = r0.loadLabel(mPm);

					// Walks runs of identical labels and hands each run to processGroup as an
					// inclusive start..end range. Example: labels [A,A,B] give processGroup(0,1),
					// then processGroup(2,2) after the loop.
					for (int i = 1; i < N; i++) {
						if (r0Label == null) {
							r0Label = r0.activityInfo.packageName;
						}
						ResolveInfo ri = rList.get(i);
						CharSequence riLabel = ri.loadLabel(mPm);
						if (riLabel == null) {
							riLabel = ri.activityInfo.packageName;
						}
						if (riLabel.equals(r0Label)) {
							continue;
						}
						processGroup(rList, start, i - 1, r0, r0Label);
						r0 = ri;
						r0Label = riLabel;
						start = i;
					}

					// Process last group
					processGroup(rList, start, N - 1, r0, r0Label);
				}
			}
		}

		/**
		 * A lone entry keeps its label. A run of several appends each entry's application label in
		 * parentheses, or its package name if any application label is null or two of them match.
		 * Example: two "Viewer" activities from apps X and Y become "Viewer (X)" and "Viewer (Y)".
		 */
		private void processGroup(List<ResolveInfo> rList, int start, int end,
		    ResolveInfo ro, CharSequence roLabel) {
			// Process labels from start to end
			int num = end - start + 1;
			if (num == 1) {
				// No duplicate labels. Use label for entry at start
				mList.add(new DisplayResolveInfo(ro, roLabel, null));
			} else {
				boolean usePkg = false;
				CharSequence startApp = ro.activityInfo.applicationInfo
				    .loadLabel(mPm);
				if (startApp == null) {
					usePkg = true;
				}
				if (!usePkg) {
					// Use HashSet to track duplicates
					HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
					duplicates.add(startApp);
					for (int j = start + 1; j <= end; j++) {
						ResolveInfo jRi = rList.get(j);
						CharSequence jApp = jRi.activityInfo.applicationInfo
						    .loadLabel(mPm);
						if ((jApp == null)
						    || (duplicates.contains(jApp))) {
							usePkg = true;
							break;
						} else {
							duplicates.add(jApp);
						}
					}
					// Clear HashSet for later use
					duplicates.clear();
				}
				for (int k = start; k <= end; k++) {
					ResolveInfo add = rList.get(k);
					if (usePkg) {
						mList.add(new DisplayResolveInfo(add, roLabel + " ("
						    + add.activityInfo.packageName + ")", null));
					} else {
						mList.add(new DisplayResolveInfo(add, roLabel + " ("
						    + add.activityInfo.applicationInfo.loadLabel(mPm)
						    + ")", null));
					}
				}
			}
		}

		public ResolveInfo resolveInfoForPosition(int position) {
			return mList == null ? null : mList.get(position).ri;
		}

		public Intent intentForPosition(int position) {
			if (mList == null) {
			    return null;
			}
			DisplayResolveInfo dri = mList.get(position);
			// Every DisplayResolveInfo in this file is built with a null origIntent, so mIntent is
			// the base used here.
			Intent intent = dri.origIntent != null ? dri.origIntent
			    : mIntent;
			intent = FileResolverHelper.getIntentFromResolveInfo(intent, dri.ri);
			return intent;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public ResolveInfo getItem(int position) {
			return mList == null ? null : mList.get(position).ri;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AppHolder holder;
			// New rows are inflated once and keep an AppHolder in their tag; recycled rows reuse
			// that holder instead of calling findViewById again.
			if (convertView == null) {
				convertView = mInflater.inflate(
				    R.layout.file_operation_resolver_grid_item, parent, false);
				convertView.setBackgroundResource(R.drawable.apk_base_background);
				holder = new AppHolder();
				holder.mAppIcon = (ImageView) convertView
				    .findViewById(R.id.foia_item_icon);
				holder.mAppName = (TextView) convertView
				    .findViewById(R.id.foia_item_name);
				convertView.setTag(holder);
			} else {
				holder = (AppHolder) convertView.getTag();
			}
			bindView(holder, mList.get(position));
			return convertView;
		}

		private final void bindView(AppHolder holder, DisplayResolveInfo info) {
			if (info != null) {
				holder.mAppName.setText(info.displayLabel);
				// The icon is loaded on first bind and cached in the DisplayResolveInfo, so later
				// binds skip loadIcon.
				if (info.displayIcon == null) {
					info.displayIcon = info.ri.loadIcon(mPm);
				}
				holder.mAppIcon.setImageDrawable(info.displayIcon);
			}
		}

	}

	/**
	 * One grid entry: the resolved activity, the label it shows after de-duplication, a lazily
	 * loaded icon and an optional base intent.
	 */
	private final class DisplayResolveInfo {
		ResolveInfo ri;
		CharSequence displayLabel;
		Drawable displayIcon;
		Intent origIntent;

		DisplayResolveInfo(ResolveInfo pri, CharSequence pLabel,
		    Intent pOrigIntent) {
			ri = pri;
			displayLabel = pLabel;
			origIntent = pOrigIntent;
		}
	}

	/**
	 * Cached child views of one grid row, stored as the row's tag by getView.
	 */
	private class AppHolder {
		private ImageView mAppIcon;
		private TextView mAppName;
	}

}
