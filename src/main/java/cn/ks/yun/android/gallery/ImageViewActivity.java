/*
 * Shows the images of one folder in a swipeable pager. The list comes from the local database,
 * filtered by the current account, the parent id from the intent and type 0, and the pager opens
 * at the entry whose xid matches the intent. The shared list, current position and current file
 * are kept in step by the page listener, the click handler and the main-thread message handler.
 * Touches slide both action bars in and hide them after two seconds. Download queues a task on the
 * transfer service; delete posts to the server and, on success, removes the local row and the list
 * entry and moves the pager to a valid position.
 */
package cn.ks.yun.android.gallery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.widget.CustomDialog;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.kss.ICallback;
import cn.ixdetor.android.kss.Result;
import cn.ixdetor.android.kss.TransInfo;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Util;

import com.alibaba.fastjson.JSONObject;
import com.sybedor.log.Log;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageViewActivity extends BasicActivity implements
		ViewPager.OnPageChangeListener {

	private XFile mCurrentFile;
	private ImageViewFragmentAdapter mImageViewAdapter;
	private ViewPager mFlipGallery;

	private String mAction = "ACTION_GALLERY_BROWSER";
	/**
	 * Stays -1 until loadData finds the list entry whose xid equals the requested xid.
	 */
	private int mCurrentPosition = -1;
	private String mCurrentPath;
	private long xid;
	private String mDownloadPath;
	private ViewGroup mBottomActionBar;
	private long parentId;
	private ViewGroup mTopActionBar;
	private TextView mTextviewIndex;
	private TextView mTextviewName;
	private TextView mTextViewInfo;
	/**
	 * Read from the intent: 1 selects the self-file delete URI, and 3 selects the photo directory
	 * for downloads.
	 */
	private int mSelectPart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before loadData, which queries it.
		db = Dao.getInstance(this);

		mCurrentPath = getIntent().getStringExtra("current_path");
		xid = getIntent().getLongExtra("xid", 0);
		mSelectPart = getIntent().getIntExtra("select_part", 0);
		parentId = getIntent().getLongExtra("parent_id", 0);

		// The adapter holds this same list instance, so loadData and the delete handler change it
		// in place and then notify the adapter, rather than replacing it.
		mImageViewAdapter = new ImageViewFragmentAdapter(
				getSupportFragmentManager(), list);
		mFlipGallery = (ViewPager) findViewById(R.id.viewpager);
		mFlipGallery.setAdapter(mImageViewAdapter);
		mFlipGallery.setOnPageChangeListener(this);
		mBottomActionBar = (ViewGroup) findViewById(R.id.ll_action_bar_bottom);
		mTopActionBar = (ViewGroup) findViewById(R.id.ll_action_bar_top);
		mTextviewIndex = (TextView) findViewById(R.id.tv_index);
		mTextviewName = (TextView) findViewById(R.id.tv_name);
		mTextViewInfo = (TextView) findViewById(R.id.tv_info);
		// Views are looked up first because loadData writes index text and bar visibility into
		// them.
		initActionbar();
		loadData();
	}

	private void initActionbar() {
		View contentView = getSupportActionBar().getCustomView();
		contentView
				.setBackgroundColor(getResources().getColor(R.color.C0005));
		baseSubject.setTextColor(getResources().getColor(R.color.C0010));
	}

	private List<XFile> list = new ArrayList<XFile>();
	protected DbUtils db;

	private void loadData() {
		List<XFile> tmplist = new ArrayList<XFile>();
		try {
			// Only rows with type 0 in the parent folder are kept; on a DbException the empty
			// tmplist is used instead.
			tmplist = db.findAll(Selector.from(XFile.class)
					.where("account", "=", getCurrentAccount())
					.and("parent_xid", "=", parentId)
					.and("type", "=", 0));
		} catch (DbException e) {
			e.printStackTrace();
		}
		list.clear();
		list.addAll(tmplist);
		mImageViewAdapter.notifyDataSetChanged();
		int length = list.size();
		// Linear scan; the first entry with a matching xid becomes the start position and current
		// file.
		for (int i = 0; i < length; i++) {
			XFile file = list.get(i);
			if (file.xid == this.xid) {
				mCurrentPosition = i;
				mCurrentFile = file;
				break;
			}
		}
		L.i("mCurrentPosition->" + mCurrentPosition);
		mFlipGallery.setCurrentItem(mCurrentPosition);
		setIndexInfo();

		// Files with role 1 never show the bottom bar that holds the delete button.
		if (mCurrentFile.role == 1) {
			// hide delete button
			this.mBottomActionBar.setVisibility(View.GONE);
		}
	}

	private void setIndexInfo() {
		// One-based display; for example, position 0 in a 5-item list gives "1/5".
		this.mTextviewIndex.setText(getString(R.string.photo_position,
				(mCurrentPosition + 1) + "/" + list.size()));
		setTitle(mCurrentFile.name);
	}

	private static final int DIALOG_CONFIRM_DELETE = 1;
	private static final int DIALOG_DOWNLOAD = 4;

	private void showBottomActionBar() {
		if (mBottomActionBar.getVisibility() != View.VISIBLE) {
			// Y runs from one bar height below to in place, so the bar slides up into view over
			// 300 ms.
			TranslateAnimation ta = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			ta.setDuration(300);
			mBottomActionBar.setAnimation(ta);
			mBottomActionBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideBottomActionBar() {
		if (mBottomActionBar.getVisibility() == View.VISIBLE) {
			// Reverse of the show animation: the bar slides down by its own height before it is
			// gone.
			TranslateAnimation ta = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			ta.setDuration(300);
			mBottomActionBar.setAnimation(ta);
			mBottomActionBar.setVisibility(View.GONE);
		}
	}

	private void showTopActionBar() {
		if (mTopActionBar.getVisibility() != View.VISIBLE) {
			// Starts one bar height above (-1.0), so the top bar drops down into view.
			TranslateAnimation ta = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			ta.setDuration(300);
			mTopActionBar.setAnimation(ta);
			mTopActionBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideTopActionBar() {
		if (mTopActionBar.getVisibility() == View.VISIBLE) {
			TranslateAnimation ta = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			ta.setDuration(300);
			mTopActionBar.setAnimation(ta);
			mTopActionBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the delayed hide of the action bars, created on the activity's thread.
	 */
	private Handler mHandler = new Handler();

	boolean mSetPositionFlag = true;

	/**
	 * Bound to the looper of the thread that builds the activity, so network callbacks hand
	 * results here to touch views. Code 1 carries the deleted XFile in obj, 2 reports a failed
	 * delete, 4 reports a failed download.
	 */
	private Handler mActionHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(ImageViewActivity.this,
						R.string.txt_delete_success, Toast.LENGTH_LONG).show();
				try {
					// 删除数据库文件
					XFile deleted = (XFile) msg.obj;
					db.delete(XFile.class,
							WhereBuilder.b("xid", "=",
									deleted.xid));
					// The server delete has already succeeded, so the local row and the list entry
					// go next. The entry removed is the file the delete was sent for, and the
					// position moves back if it lay before the shown item. Example: with 3 images,
					// deleting index 2 leaves size 2, and the position is clamped to 1.
					int deletedIndex = list.indexOf(deleted);
					list.remove(deletedIndex);
					if (deletedIndex < mCurrentPosition) {
						mCurrentPosition--;
					}
					if (mCurrentPosition >= list.size()) { // 如果删除的是最后一张图片
						mCurrentPosition = list.size() - 1; // 改为新的最后一张
					}
					if (list.isEmpty()) { // 删除后如果没图可看
						finish();
					} else {
						// 否则更新currentFile为当前图,update info for changed
						// list
						mCurrentFile = list.get(mCurrentPosition);
						setIndexInfo();
						// The adapter is notified only after the list and position are settled,
						// then the pager jumps to the position without a smooth scroll.
						mImageViewAdapter.notifyDataSetChanged();
						mFlipGallery.setCurrentItem(mCurrentPosition, false);
					}

				} catch (DbException e) {
					e.printStackTrace();
				}

				break;
			case 2:
				Toast.makeText(ImageViewActivity.this,
						R.string.txt_delete_fail, Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(ImageViewActivity.this,
						R.string.txt_download_fail, Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	/**
	 * For role 1, only the bottom bar is kept hidden and no timer is set. Otherwise both bars are
	 * shown, and any pending hide is removed before a new one is posted, so repeated touches
	 * restart the 2000 ms countdown instead of stacking hides.
	 */
	private void scheduldHideActionBar() {
		if (mCurrentFile.role == 1) {
			// hide delete button
			this.mBottomActionBar.setVisibility(View.GONE);
		} else if (mImageViewAdapter.getCount() > 0) {
			showBottomActionBar();
			showTopActionBar();
			mHandler.removeCallbacks(mDismissActionBarRunner);
			mHandler.postDelayed(mDismissActionBarRunner, 2000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Hides both bars; posted by scheduldHideActionBar.
	 */
	private final Runnable mDismissActionBarRunner = new Runnable() {
		public void run() {
			hideBottomActionBar();
			hideTopActionBar();
		}
	};

	@Override
	public int getContentViewID() {
		return R.layout.activity_imageview;
	}

	@Override
	public int getNeedServiceType() {
		return 8;
	}

	/**
	 * The network check comes first, so no action runs offline, and nothing happens while the
	 * adapter is empty.
	 */
	public void onClick(View v) {
		if (!NetworkHelpers.isNetworkAvailable(this, true, false)) {
			showMsgToast(getString(R.string.txt_option_service_no_net));
			return;
		}
		if (mImageViewAdapter.getCount() > 0) {
			switch (v.getId()) {
			case R.id.iv_photo_download:
				if (Util.isSDCardReady()) {
					// The target is "<dir>/<current_path>" resolved for the current account, with
					// the directory chosen by mSelectPart (3 selects the photo dir, anything else
					// the share dir).
					String dir = (mSelectPart == 3 ? getString(R.string.txt_app_photo_dir)
							: getString(R.string.txt_app_photo_share_dir));
					mDownloadPath = PathUtil.getInstance()
							.getLocalFile(dir + "/" + mCurrentPath,
									getCurrentAccount()).getAbsolutePath();

					// Re-read from the position so the download uses the page currently shown.
					mCurrentFile = list.get(mCurrentPosition);

					downloadImage(mCurrentFile, mDownloadPath);
				} else {
					showMsgToast(getString(R.string.txt_has_not_sdcard));
				}
				break;
			case R.id.iv_photo_delete:
				showDialog(DIALOG_CONFIRM_DELETE);
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the delete confirmation is built here; other ids go to the superclass.
		Dialog dialog;
		switch (id) {
		case DIALOG_CONFIRM_DELETE:
			dialog = new CustomDialog.Builder(this)
					.setTitle(R.string.menu_delete)
					.setMessage(R.string.txt_confirm_delete)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Starts the server request; the list is only changed later,
									// when the success message reaches mActionHandler.
									delete();
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).createDlg();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DOWNLOAD:
			TextView textview = (TextView) dialog
					.findViewById(R.id.tv_file_name);
			textview.setText(mDownloadPath);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	private void delete() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("xid", mCurrentFile.xid);
		// Captured so the success message names the file the request was sent for, even if paging
		// changes mCurrentFile before the response arrives.
		final XFile target = mCurrentFile;

		String uri;
		// mSelectPart 1 uses the self-file delete URI; every other value uses the group-file one.
		if (this.mSelectPart == 1) {
			uri = URLConstant.URI_DELETESELFFILE;
		} else {
			uri = URLConstant.URI_DELETEGROUPFILE;
		}
		HttpClient.getInstance().post(this, uri, params,
				new RequestHandler(this) {

					@Override
					public void onSuccess(JSONObject result) {
						L.i("删除文件" + target + "成功！");

						// Hands the deleted file to the handler, which updates the database, the
						// list and the views.
						mActionHandler.obtainMessage(1, target).sendToTarget();
					}

					@Override
					public void onFail(String msg) {
						L.i("删除文件" + mCurrentFile + "失败！" + msg);

						mActionHandler.sendEmptyMessage(2);
					}
				});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every finger lift shows the bars and restarts the hide timer; the event is still passed
		// on so the pager can swipe.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			scheduldHideActionBar();
		}
		return super.dispatchTouchEvent(ev);
	}

	private void downloadImage(XFile file, String path) {
		// The directory flag is the inverse of isFile(); the file's parent is taken from parentId.
		TransInfo info = new TransInfo("" + file.xid, parentId, file.sha1,
				file.name, !file.isFile(), file.file_version, file.xsize);
		try {
			// The callback is empty, so the success toast below only means the task was queued,
			// not that the download finished.
			mTransService.addDownloadTask(false, getCurrentAccount(),
					new TransInfo[] { info }, path, new ICallback.Stub() {
						public void done(Result result) throws RemoteException {
						}
					});
			showMsgToast(getString(R.string.txt_download_add_task_success));
		} catch (RemoteException e) {
			Log.e("ImageViewActivity", "add download task fail", e);
			showMsgToast(getString(R.string.txt_download_add_task_fail));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 100 with RESULT_OK is handled. The path is replaced only when both keys are
		// present, but the download dialog is dismissed either way.
		if (resultCode == RESULT_OK && requestCode == 100) {
			Bundle bundle = data.getExtras();

			if (bundle != null && bundle.containsKey("selected_path")
					&& bundle.containsKey("set_default")) {
				String path = bundle.getString("selected_path");
				if (bundle.getBoolean("set_default")) {
				}

				mDownloadPath = path;
			}

			dismissDialog(DIALOG_DOWNLOAD);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the position, the current file, the adapter's index, the title and the counter in
		// step with the page shown, then shows the bars again.
		XFile file = list.get(position);
		mCurrentFile = file;
		mCurrentPosition = position;
		mImageViewAdapter.mCurrentIndex = mCurrentPosition;
		setTitle(file.name);
		setIndexInfo();
		scheduldHideActionBar();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected String getPageReportName() {
		return "ImageView";
	}
}
