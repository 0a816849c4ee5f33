/*
 * Shows transfer tasks from the TransItem content provider in a two-page ViewPager, page 0 for
 * uploads and page 1 for downloads, each a sticky-header list backed by a TransAdapter. For each
 * direction it keeps three cursors: all tasks, the unfinished ones and the succeeded ones, each
 * filtered by task type and the current account. initData builds everything. resetView re-queries
 * only the visible page when a page is selected or when the handler shared with both adapters
 * receives message 1. Tapping a row pauses, resumes or opens its task, and broadcasts raise or
 * cancel a notice while tasks run on a non-wifi network.
 */
package cn.ks.yun.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.ks.yun.android.BaseFragment;
import cn.ks.yun.android.R;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.transport.TransAdapter;
import cn.ks.yun.android.transport.TransPagerAdapter;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.CustomDialog;
import cn.ks.yun.widget.stickylistheaders.StickyListHeadersListView;
import cn.ixdetor.android.kss.KssTransService;
import cn.ixdetor.android.kss.TransItem;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Preferences;
import cn.sybedor.android.utils.Util;

import com.sybedor.log.Log;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TransportFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * The plain cursors (mDownloadCursor, mUploadCursor) hold every task of one type and feed the
	 * adapters. The Trans cursors hold rows whose status is not STATUS_SUCCEED and the Finish
	 * cursors hold succeeded rows; these are used for counts and page choice. onDestroy closes all
	 * six.
	 */
	private Cursor mDownloadCursor;
	private Cursor mDownloadTransCursor;
	private Cursor mDownloadFinishCursor;
	private Cursor mUploadCursor;
	private Cursor mUploadTransCursor;
	private Cursor mUploadFinishCursor;

	/**
	 * Index 0 is the upload container and index 1 the download container, matching the page
	 * numbers tested throughout the class.
	 */
	private List<View> mViews;
	private ViewPager mPager;
	private StickyListHeadersListView mUploadTransList;
	private StickyListHeadersListView mDownTransList;
	
	private TransAdapter mUploadAdatper;
	private TransAdapter mDownloadAdapter;
	private IndexActivity activity;
	private TextView mUploadEmptyView;
	private TextView mDownloadEmptyView;
	private RadioButton mTitleTransing;
	private RadioButton mTitleFinished;

	/**
	 * Both adapters receive this handler. Message 1 first refreshes the visible page's counts,
	 * because checkRunIn3g then scans the freshly queried running cursor.
	 */
	private Handler mRefresHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				resetView();
				checkRunIn3g();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Records that the run-in-3G broadcast has been sent, so it is sent once and the cancel
	 * broadcast follows only after it.
	 */
	private boolean m3gNotified = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(getContentViewID(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// activity must be assigned before initViews, which inflates through it, and before
		// initData, which skips all work while it is null.
		activity = (IndexActivity) getActivity();

		initTextView();
		initViews();
		// initData needs the two lists created by initViews, so this order is fixed.
		initData();
	}

	private void initViews() {
		mPager = (ViewPager) findViewById(R.id.viewpager);

		mViews = new ArrayList<View>();

		LayoutInflater inflater = activity.getLayoutInflater();
		View uploadContainer = inflater.inflate(
				R.layout.trans_list_view_container, null);
		View downloadContainer = inflater.inflate(
				R.layout.trans_list_view_container, null);

		mViews.add(uploadContainer);
		mViews.add(downloadContainer);
		mUploadEmptyView = (TextView) uploadContainer.findViewById(android.R.id.empty);
		mDownloadEmptyView = (TextView) downloadContainer.findViewById(android.R.id.empty);

		mPager.setAdapter(new TransPagerAdapter(mViews));
		mPager.setOnPageChangeListener(this);

		mUploadTransList = (StickyListHeadersListView) uploadContainer
				.findViewById(R.id.listView1);
		mUploadTransList.setEmptyView(mUploadEmptyView);
		mDownTransList = (StickyListHeadersListView) downloadContainer
				.findViewById(R.id.listView1);
		mDownTransList.setEmptyView(mDownloadEmptyView);
		mUploadTransList.setOnItemClickListener(this);
		mDownTransList.setOnItemClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-queries on every resume, so the lists show changes made while the fragment was
		// paused. initData already calls resetTab, so the next line selects the page a second
		// time.
		initData();
		resetTab();
		MiStatInterface.recordPageStart(activity, "transport");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		L.i("is hidden:" + hidden);
		// Only reselects the page when the fragment becomes visible again.
		if (!hidden) {
			resetTab();
		}
	}

	@Override
	public void initData() {
		L.i("transport fragment initData.");
		// The old cursor is closed only after the new adapter is attached, so the list never holds
		// a closed cursor.
		if (activity != null) {
			StringBuilder sb = getSql(TransItem.TASK_UPLOAD);
			Cursor oldUploadCursor = mUploadCursor;
			mUploadCursor = activity.getContentResolver().query(
					TransItem.getContentUri(), null, sb.toString(), null,
					"status,_id");
			L.i("upload count:" + mUploadCursor);
			genUploadRunningCursor();
			genUploadFinishedCursor();
			// The counts come from the unfinished and finished cursors that were just regenerated.
			// A null cursor counts as 0.
			mUploadAdatper = new TransAdapter(mCurrentAccount,activity,
					mUploadTransCursor == null ? 0 : mUploadTransCursor.getCount(),
					mUploadFinishCursor == null ? 0 : mUploadFinishCursor.getCount(),
					mUploadCursor,mRefresHandler);
			mUploadTransList.setAdapter(mUploadAdatper);
			if (oldUploadCursor != null)
				oldUploadCursor.close();

			sb = getSql(TransItem.TASK_DOWNLOAD);
			Cursor oldDownloadCursor = mDownloadCursor;
			mDownloadCursor = activity.getContentResolver().query(
					TransItem.getContentUri(), null, sb.toString(), null,
					"status,_id");
			genDownRunningCursor();
			genDownFinishCursor();
			mDownloadAdapter = new TransAdapter(mCurrentAccount,activity,
					mDownloadTransCursor == null ? 0 : mDownloadTransCursor
							.getCount(),
					mDownloadFinishCursor == null ? 0 : mDownloadFinishCursor
							.getCount(),
					mDownloadCursor,mRefresHandler);
			mDownTransList.setAdapter(mDownloadAdapter);
			if (oldDownloadCursor != null)
				oldDownloadCursor.close();
			resetTab();
		}
	}
	
	public void resetTab(){
		// Both running cursors are re-queried first. If upload has none (null), the download page
		// is shown; otherwise the upload page is shown. If both are null, the page stays where it
		// is.
		genDownRunningCursor();
		genUploadRunningCursor();
		if(mUploadTransCursor != null || mDownloadTransCursor != null){
			if(mUploadTransCursor == null){
				mPager.setCurrentItem(1,true);
			}else{
				mPager.setCurrentItem(0, true);
			}
		}
	}

	/**
	 * Queries the finished download tasks
	 */
	public void genDownFinishCursor() {
		// Builds the getSql clause followed by " and status=" plus STATUS_SUCCEED. The running
		// queries use "!=" in the same place.
		StringBuilder sb = getSql(TransItem.TASK_DOWNLOAD).append(" and ")
				.append("status").append("=")
				.append(TransItem.STATUS_SUCCEED);
		// The previous cursor is closed before its field is replaced, so repeated calls do not
		// keep old cursors open.
		if (mDownloadFinishCursor != null)
			mDownloadFinishCursor.close();
		mDownloadFinishCursor = activity.getContentResolver().query(
				TransItem.getContentUri(), null, sb.toString(), null,
				"_id desc");
	}

	/**
	 * Queries the unfinished download tasks
	 */
	public void genDownRunningCursor() {
		StringBuilder sb = getSql(TransItem.TASK_DOWNLOAD).append(" and ")
				.append("status").append("!=")
				.append(TransItem.STATUS_SUCCEED);
		if (mDownloadTransCursor != null)
			mDownloadTransCursor.close();
		mDownloadTransCursor = activity.getContentResolver().query(
				TransItem.getContentUri(), null, sb.toString(), null,
				"_id desc");
	}

	/**
	 * Queries the unfinished upload tasks
	 */
	public void genUploadRunningCursor() {
		StringBuilder sb = getSql(TransItem.TASK_UPLOAD)
				.append(" and ").append("status").append("!=")
				.append(TransItem.STATUS_SUCCEED);
		if (mUploadTransCursor != null)
			mUploadTransCursor.close();
		mUploadTransCursor = activity.getContentResolver().query(
				TransItem.getContentUri(), null, sb.toString(), null,
				"_id desc");
	}

	/**
	 * Queries the finished upload tasks
	 */
	public void genUploadFinishedCursor() {
		StringBuilder sb = getSql(TransItem.TASK_UPLOAD)
				.append(" and ").append("status").append("=")
				.append(TransItem.STATUS_SUCCEED);
		if (mUploadFinishCursor != null)
			mUploadFinishCursor.close();
		mUploadFinishCursor = activity.getContentResolver().query(
				TransItem.getContentUri(), null, sb.toString(), null,
				"_id desc");
	}

	public StringBuilder getSql(int type) {
		// For type 2 and account bob this yields task_type = 2 and account = 'bob'.
		// sqlEscapeString quotes the value and doubles inner quotes, so o'k becomes 'o''k'. An
		// empty account adds no account filter, so tasks of every account match.
		StringBuilder sb = new StringBuilder(50)
				.append("task_type").append(" = ").append(type);
		if (!TextUtils.isEmpty(mCurrentAccount)) {
			sb.append(" and ").append("account").append(" = ")
					.append(DatabaseUtils.sqlEscapeString(mCurrentAccount));
		}
		return sb;
	}

	private void resetView() {
		// Only the visible page is re-queried. Its adapter gets the new finished and unfinished
		// counts without being replaced.
		if (mPager.getCurrentItem() == 0) {
			genUploadFinishedCursor();
			genUploadRunningCursor();
			int finishCount = mUploadFinishCursor == null ? 0
					: mUploadFinishCursor.getCount();
			int transCount = mUploadTransCursor == null ? 0 : mUploadTransCursor
					.getCount();
			mUploadAdatper.setCount(finishCount, transCount);
		}else {
			genDownRunningCursor();
			genDownFinishCursor();
			int transCount = mDownloadTransCursor == null ? 0 : mDownloadTransCursor
					.getCount();
			int finishCount = mDownloadFinishCursor == null ? 0 : mDownloadFinishCursor
					.getCount();
			mDownloadAdapter.setCount(finishCount, transCount);
		}
	}

	private void changeTitleState(int position) {
		// Positions other than 0 and 1 leave both buttons as they are.
		if (position == 0) {
			mTitleTransing.setChecked(true);
			mTitleFinished.setChecked(false);
		} else if (position == 1) {
			mTitleTransing.setChecked(false);
			mTitleFinished.setChecked(true);
		}
	}

	private void initTextView() {
		mTitleTransing = (RadioButton) findViewById(R.id.title_transing);
		mTitleFinished = (RadioButton) findViewById(R.id.title_finished);

		mTitleTransing.setOnClickListener(this);
		mTitleFinished.setOnClickListener(this);

		// Starts with the first title checked, to match the pager's initial page 0.
		changeTitleState(0);
	}

	private String getMIMEType(File f) {
		String type = "*/*";
		String fName = f.getName();
		String end = Util.getExtFromFilename(fName);
		if (!TextUtils.isEmpty(end)) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String tmp = mime.getMimeTypeFromExtension(end.toLowerCase());
			if (!TextUtils.isEmpty(tmp))
				type = tmp;
		}
		return type;
	}

	protected void openFile(File file, Context context) {
		// A null or missing file returns without any message. Callers show their own toast for a
		// missing file.
		if (file == null) {
			return;
		}
		if (!file.exists()) {
			return;
		}
		String type = getMIMEType(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Started through a plain Context, so a new task flag is set.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("TransportActivity", "open file failed", e);
			DialogUtil.showLongToast(activity,getString(R.string.no_handler_title,file.getName()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// For a cursor-backed list, the item is the cursor moved to the tapped row. TransItem
		// reads that row's columns.
		Object item  = parent.getItemAtPosition(position);
		if(item != null && item instanceof Cursor){
			Cursor entity = (Cursor)item;
			if(entity.getCount() > 0){
				TransItem task = new TransItem(entity);
				int status = task.getInt("status");
				int taskid = task.getInt("_id");
				// Except for finished tasks, checks for any network first, then the per-account
				// only_wifi preference. That preference defaults to true, so a missing setting
				// blocks non-wifi starts.
				if (status != TransItem.STATUS_SUCCEED) {
					if (!NetworkHelpers.isNetworkAvailable(activity, true, true)) {
						DialogUtil.showShortToast(activity, R.string.no_network);
						return;
					}
					Preferences accountPrefs = Preferences.getById(activity, mCurrentAccount);
					boolean onlyWifi = accountPrefs.getBoolean("only_wifi", true);
					if(onlyWifi && !NetworkHelpers.isNetworkAvailable(activity, false, true)){
						DialogUtil.showShortToast(activity, R.string.only_wifi_message);
						return;
					}
				}
				// Running and waiting tasks are paused, paused and failed ones resumed. Any other
				// status is ignored.
				switch(status){
				case TransItem.STATUS_RUNNING:
				case TransItem.STATUS_WAITING:
					activity.pauseTask(taskid);
					break;
				case TransItem.STATUS_PAUSED:
				case TransItem.STATUS_FAILED:
					activity.resumeTask(taskid);
					break;
				case TransItem.STATUS_SUCCEED:
					// A finished task opens the local file. On the upload page local_path already
					// holds the full file path. On the download page the file name is joined to
					// the folder in local_path.
					String path = null;
					// Page 0 is the upload list, so any other page uses the download path rule.
					if(mPager.getCurrentItem() != 0){
						 path =  task.getString("local_path") + "/" +
								 task.getString("file_name");
					}else{
						 path =  task.getString("local_path");
					}
					// The existence check here gives a toast for a missing file; openFile would
					// return silently.
					File file = new File(path);
					if(file.exists()){
						openFile(new File(path),activity);
					}else{
						DialogUtil.showLongToast(activity, getString(R.string.no_file_exist));
					}
					break;
				}
			}
		}
	}

	public int getContentViewID() {
		return R.layout.trans_list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_transing:
			// The first tab animates to page 0, while the second jumps to page 1 without the
			// smooth flag.
			mPager.setCurrentItem(0, true);
			break;
		case R.id.title_finished:
			mPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Scans the running-task cursor of the current page. Any running or waiting row counts
	 * as active. The cursor is left past its last row.
	 */
	private boolean isALLPause() {
		boolean isAllPause = true;
		// Needs the visible page's running cursor. checkRunIn3g only calls this after resetView
		// has re-queried it.
		Cursor cur = (mPager.getCurrentItem() == 0) ? mUploadTransCursor
				: mDownloadTransCursor;
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			int stausColumn = cur.getColumnIndex("status");
			int status = cur.getInt(stausColumn);
			if (status == TransItem.STATUS_WAITING
					|| status == TransItem.STATUS_RUNNING) {
				isAllPause = false;
			}
			cur.moveToNext();
		}

		return isAllPause;
	}

	private void checkRunIn3g() {
		// Mobile data is inferred when some network is available but the wifi check fails. On wifi
		// or with no network, the flag and notification are left unchanged.
		boolean isWifi = NetworkHelpers.isNetworkAvailable(activity,	false, false);
		boolean isOk = NetworkHelpers.isNetworkAvailable(activity);
		boolean is3g =  isOk && !isWifi;
		if (is3g) {
			// While any task is running or waiting, the run-in-3G broadcast goes out once. When
			// every task is paused after that, the cancel broadcast goes out and the flag is
			// cleared, so a later run notifies again.
			if (!isALLPause()) {
				if(!m3gNotified){
					// setPackage limits the broadcast to receivers in this app's package.
					Intent intent = new Intent(KssTransService.ACTION_TRANS_NOTIFICATION).setPackage(activity.getPackageName());
					intent.putExtra("notify_type",KssTransService.NOTIFY_RUN_IN_3G);
					activity.sendBroadcast(intent);
					m3gNotified = true;
				}
			} else if (isALLPause() && m3gNotified) {
				Intent intent = new Intent(KssTransService.ACTION_TRANS_NOTIFICATION).setPackage(activity.getPackageName());
				intent.putExtra("notify_type",KssTransService.NOTIFY_CANCEL);
				activity.sendBroadcast(intent);
				m3gNotified = false;
			}

		}

	}

	public void removeAllTask(){
		boolean isNull = false;
		// On an empty page no dialog is shown. The adapter count for the visible page decides
		// this.
		if (mPager.getCurrentItem() == 0) {
			isNull = mUploadAdatper.getCount() == 0;
		} else {
			isNull = mDownloadAdapter.getCount() == 0;
		}
		if(!isNull){
			new CustomDialog.Builder(activity)
					.setTitle(R.string.empty).setMessage(R.string.task_list_click_menu)
					.setPositiveButton(R.string.yes, mRemoveConfirmListener).
					setNegativeButton(R.string.cancel,null).
					createDlg().show();
		}
	}
	
	/**
	 * OK removes the finished tasks of the current page (0 for upload, 1 for download); the state
	 * 1 asks removeFinishedTask for the finished ones.
	 */
	DialogInterface.OnClickListener mRemoveConfirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The page is read when OK is tapped, not when the dialog opened.
			boolean isUpload = mPager.getCurrentItem() == 0;
			activity.removeFinishedTask(
					isUpload?TransItem.TASK_UPLOAD:TransItem.TASK_DOWNLOAD, 
					1);
			dialog.dismiss();
		}
	};

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Refreshes the new page's counts before the titles follow the page.
		resetView();
		changeTitleState(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onDestroy() {
		// Closing all six cursors releases them when the fragment ends. The null checks cover
		// cursors never queried because activity was null.
		super.onDestroy();
		if(mUploadTransCursor != null)
			mUploadTransCursor.close();
		if(mUploadCursor != null)
			mUploadCursor.close();
		if(mUploadFinishCursor != null)
			mUploadFinishCursor.close();
		if(mDownloadTransCursor != null)
			mDownloadTransCursor.close();
		if(mDownloadCursor != null)
			mDownloadCursor.close();
		if(mDownloadFinishCursor != null)
			mDownloadFinishCursor.close();
	}
}
