/*
 * Lets the user pick a cloud folder as the upload target for files handed to the app by a send
 * intent. onCreate gathers the file paths (from the "xid" extra, or else the intent's streams),
 * drops any that resolve inside the app's own data directory, then builds the list and calls
 * loadFromServer for the current level. At parentId -1 that level is two fixed root entries built
 * locally; below it, folder pages are fetched by cursor and handed to MyHandler, which appends
 * them to the list. Tapping a folder starts a new instance carrying the path, folder id, section
 * and file list. OK hands the paths to mTransService for the folder shown and closes every
 * registered instance.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.bean.XFileResponse;
import cn.ks.yun.android.home.LoginActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.widget.ScrollToEndListener;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Destination picker for files shared into the app. Each folder level is its own instance of this
 * activity. Every instance registers in SybedorApplication's move-activity set, so OK or Cancel
 * can close the whole stack at once. On OK, the collected paths are queued for upload into the
 * folder now shown (parentId).
 */
public class FileSharedActivity extends FileBrowserBasicActivity implements View.OnClickListener{

	/**
	 * Same List object the adapter was given, so appending here and calling notifyDataSetChanged
	 * updates the ListView; it is filled by loadOriginData and MyHandler and cleared after login.
	 */
	private List<XFile> list = new ArrayList<XFile>();

	private MyHandler handler;
	private MoveFileAdapter mAdapter;
	/**
	 * Null until the first page arrives; once the server returns a cursor, loadFromServer switches
	 * to the CONTINUE urls and sends it back.
	 */
	private String mDirCursor;
	/**
	 * Set when the server reports no more pages; after that, loadFromServer sends no further
	 * request for this folder.
	 */
	private boolean mIsDataEnd;
	private View mEmptyView;

	private ListView mListView;

	private Button btnOK, btnCancel; // 取消 确定

	/**
	 * Paths to upload. They are resolved and filtered once at the first level, then passed as the
	 * "xid" extra to each child level, so deeper levels skip the intent parsing.
	 */
	private ArrayList<String> uploadfiles;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Login is started for result, and setup below goes on without waiting;
		// onActivityResult lists the roots again once the login is done.
		if (!isLogined()) {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.setAction("send_file_login");
			startActivityForResult(loginIntent, 1);
		}
		handler = new MyHandler(this);
		Intent intent = getIntent();
		String action = intent.getAction();
		try {
			// A missing "parent_id" gives -1, the top level that shows the two root entries.
			parentId = intent.getLongExtra("parent_id", -1);
			// A child level copies its parent's action (see normalItemClick), so it keeps a
			// non-null action and is not finished here.
			if (action != null) {
				mSelectPart = intent.getIntExtra("select_part", -1);
				mCurrentPath = intent.getStringExtra("current_path");
				uploadfiles = intent.getStringArrayListExtra("xid");
				if (uploadfiles == null || uploadfiles.isEmpty()) {
					uploadfiles = getShareFilePathList();
				}
				// Filtering runs on both sources, including a list that arrives through the "xid"
				// extra.
				removeAppDataPaths(uploadfiles);
			} else {
				finish();
			}
			initView();
			setupComponentClickListener();
			// Registration lets Cancel and finishAllLevels close this level; onDestroy removes it
			// again.
			SybedorApplication.addMoveActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_move;
	}
	
	@Override
	public int getNeedServiceType() {
		return 8;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SybedorApplication.removeMoveActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Logged in: the roots are listed again with the account's folder ids.
				list.clear();
				loadFromServer(true);
				break;
			default:
				break;
			}
		}
	}

	private void initView() {
		btnOK = (Button) findViewById(R.id.ok_btn);
		btnCancel = (Button) findViewById(R.id.cancel_btn);
		baseTitle.setOnClickListener(this);
		mEmptyView = findViewById(android.R.id.empty);
		mListView = (ListView) findViewById(R.id.listview);
		footerView = getLayoutInflater().inflate(R.layout.list_footer_progress, null);
		footerView.setVisibility(View.GONE);
		mAdapter = new MoveFileAdapter(this, list);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);
		mListView.addFooterView(footerView);

		progressDialog = DialogUtil.progressDialog(this, R.string.loading_msg);

		changeDirectory();
	}

	private void setupComponentClickListener() {
		baseTitle.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		// The base class's scroll listener pages its own list: this one fetches a folder's next page once the footer shows.
		mListView.setOnScrollListener(new ScrollToEndListener(mListView) {
			@Override
			public void onScrollToEnd() {
				// The top level has no pages; calling loadFromServer there would run
				// loadOriginData and add the two roots again each time the end is reached.
				if (parentId != -1) {
					loadFromServer(false);
				}
			}
		});
	}

	private void changeDirectory() {
		initTitle();

		// OK cannot be pressed at the top level, where there is no folder id, or on the shared
		// root itself in section 3.
		if (parentId == -1
				|| (mSelectPart == 3 && parentId == SybedorApplication.mShareRootId)) {
			L.i("set btnOk disable");
			btnOK.setEnabled(false);
		} else {
			btnOK.setEnabled(true);
		}

		loadFromServer(true);
	}

	private void initTitle() {
		if (parentId == -1) {
			this.setTitle(R.string.navigation_file);
			this.baseTitle.setVisibility(View.INVISIBLE);
		} else {
			baseTitle.setVisibility(View.VISIBLE);
			this.setTitle(PathUtil.parseName(mCurrentPath));
		}
	}

	/**
	 * Removes, through the iterator so the list can be changed while walking it, every path that
	 * resolves inside the app's data directory. Null entries are kept. The list must be
	 * modifiable.
	 */
	private void removeAppDataPaths(List<String> paths) {
		Iterator<String> it = paths.iterator();
		while (it.hasNext()) {
			String path = it.next();
			if (path != null && isInAppDataDir(path)) {
				it.remove();
			}
		}
	}

	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved before
	 * comparing. With data dir D, "D" and "D/files/a" count as inside, but "Dx/a" does not,
	 * because of the added separator. A path that cannot be resolved counts as inside, so it gets
	 * dropped.
	 */
	private boolean isInAppDataDir(String path) {
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * ACTION_SEND reads one Uri from EXTRA_STREAM and ACTION_SEND_MULTIPLE reads a list of them.
	 * Content Uris go through dataPathOf, and file Uris give their path; other schemes and null
	 * results are skipped. Any other action, or no stream, gives an empty list.
	 */
	private ArrayList<String> getShareFilePathList() {

		ArrayList<String> shareFilePaths = new ArrayList<String>();
		Intent intent = getIntent();
		L.i("分享文件：" + intent.getExtras());
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {

				Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
				String scheme = uri.getScheme();
				if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
					String filePath = dataPathOf(uri);
					if (filePath != null) {
						shareFilePaths.add(filePath);
					}
				} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
					shareFilePaths.add(uri.getPath());
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {

				ArrayList<Parcelable> streams = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
				for (Parcelable p : streams) {
					Uri uri = (Uri) p;
					String scheme = uri.getScheme();
					if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
						String filePath = dataPathOf(uri);
						if (filePath != null) {
							shareFilePaths.add(filePath);
						}
					} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
						shareFilePaths.add(uri.getPath());
					}
				}
			}

		}

		return shareFilePaths;
	}

	/** The file path in a content Uri's DATA column, or null when its provider gives no such column or row. */
	private String dataPathOf(Uri uri) {
		// A null projection returns all columns, so the DATA column is found by name.
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		try {
			int index = c.getColumnIndex(MediaStore.Images.Media.DATA);
			return c.moveToFirst() && index != -1 ? c.getString(index) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		XFile file = list.get(position);
		normalItemClick(file, position);
	}

	@Override
	protected XFile getOprationFile(int position) {
		return null;
	}

	@Override
	protected String getPageReportName() {
		return "file_shared";
	}

	@Override
	protected void loadFromServer(boolean del) {
		// The top level is built locally and sends no request.
		if (parentId == -1) {
			loadOriginData();
		} else {
			if (!mIsDataEnd) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("xid", parentId);
				String url;
				// The first page and later pages use different urls. Section 3 reads the shared
				// tree, and any other section reads the cage tree.
				if (mDirCursor == null) {
					if (mSelectPart == 3) {
						url = URLConstant.URI_EKP_SHARED_DIR_PAGE_LIST;
					} else {
						url = URLConstant.URI_EKP_CAGE_DIR_PAGE_LIST;
					}
				} else {
					if (mSelectPart == 3) {
						url = URLConstant.URI_EKP_SHARED_DIR_PAGE_CONTINUE;
					} else {
						url = URLConstant.URI_EKP_CAGE_DIR_PAGE_CONTINUE;
					}
					params.put("cursor", mDirCursor);
				}
				HttpClient.getInstance().post(this, url, params, new RequestHandler(this) {
					@Override
					public void onSuccess(JSONObject json) {
						XFileResponse fileResponse = JSON.parseObject(json.getString("data"), XFileResponse.class);
						mIsDataEnd = !fileResponse.isHas_more();
						mDirCursor = fileResponse.getCursor();
						L.i("获取祖先数据：" + fileResponse.getResult());

						List<XFile> datas = new ArrayList<XFile>();
						for (XFile xFile : fileResponse.getResult()) {
							// Keeps folders only. Also skips folders whose role is not -1 and is
							// at most 17. For example, role 17 is skipped, while role 18 or -1 is
							// kept.
							if (xFile.isFile() || (xFile.role != -1 && xFile.role <= 17)) {
								continue;
							}

							// With mCurrentSybedorFile set, only folders sharing its quota_id are
							// kept.
							if (mCurrentSybedorFile != null) {
								if (mCurrentSybedorFile.quota_id == xFile.quota_id) {
									datas.add(xFile);
								}
							} else {
								datas.add(xFile);
							}

						}
						// The handler adds this page's entries to the list.
						Message msg = handler.obtainMessage(1);
						msg.obj = datas;
						handler.sendMessage(msg);

					}

					@Override
					public void onFail(String msg) {
						showMsgToast(msg);
						// Message 0 is ignored by MyHandler, so a failure leaves the list as it
						// was.
						handler.sendEmptyMessage(0);
						progressDialog.dismiss();
					}
				});

			}
		}

	}

	/**
	 * Order matters: normalItemClick maps position 0 (this shared root) to section 3 and position
	 * 1 to section 1.
	 */
	private void loadOriginData() {
		XFile shareRootFile = new XFile.Builder(getCurrentUserAccount()).name(getString(R.string.shared_manage))
				.xid(SybedorApplication.mShareRootId).xtype(1).role(286331153).build();
		XFile selfRootFile = new XFile.Builder(getCurrentUserAccount()).name(getString(R.string.sybedor_root))
				.xid(SybedorApplication.mSelfRootId).xtype(1).role(286331153).build();
		list.add(shareRootFile);
		list.add(selfRootFile);
		mAdapter.notifyDataSetChanged();

	}

	@Override
	protected void normalItemClick(XFile xFile, int position) {
		// For example, mCurrentPath null and name "Docs" gives "/Docs", and a click on "A" inside
		// it gives "/Docs/A".
		String filePath = (mCurrentPath == null ? "" : mCurrentPath) + "/" + xFile.name;

		int selectPart = mSelectPart;
		// Only the top level picks the section, by position. Deeper levels inherit it through
		// "select_part".
		if (mSelectPart == -1) {
			if (position == 0) {
				selectPart = 3;
			} else {
				selectPart = 1;
			}
		}
		Intent intent = new Intent(this, FileSharedActivity.class);
		intent.setAction(getIntent().getAction());
		intent.putExtra("current_path", filePath);
		intent.putExtra("parent_id", xFile.xid);
		intent.putExtra("select_part", selectPart);
		// Passes on the already-filtered list, so child levels do not read the stream extras
		// again.
		intent.putExtra("xid", uploadfiles);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
		case R.id.base_title:
			finish();
			break;
		// Finishes every registered level and then this one, with no upload.
		case R.id.cancel_btn:
			setResult(Activity.RESULT_CANCELED);
			Set<Activity> set = SybedorApplication.MOVE_ACTIVITYS;
			setResult(RESULT_OK);
			for (Activity activity : set) {
				activity.finish();
			}
			finish();
			break;
		case R.id.ok_btn:
			// 选好的目录
			doUpload();
			// doUpload has already finished this instance. This closes the remaining levels and
			// empties the set, so the later onDestroy removals find nothing left.
			finishAllLevels();
			break;
		default:
			break;
		}
	}

	public void finishAllLevels() {
		Set<Activity> set = SybedorApplication.MOVE_ACTIVITYS;
		for (Activity activity : set) {
			activity.finish();
		}
		SybedorApplication.removeAllMoveActivity();
	}

	public void doUpload() {
		// An empty list, for example when every shared path was filtered out, shows a toast and
		// queues nothing. Either way this instance finishes.
		if (uploadfiles.size() == 0) {
			showMsgToast(getString(R.string.move_error_msg));
		} else {
			int size = uploadfiles.size();
			String[] fileUploadArray = new String[size];
			for (int i = 0; i < size; i++) {
				fileUploadArray[i] = uploadfiles.get(i);
			}
			try {
				// Uploads go into parentId, the folder shown at this level. A RemoteException is
				// only logged, and the levels still close.
				mTransService.addUploadTask(getCurrentAccount(), parentId, fileUploadArray, new HashMap<>(), null);
				showMsgToast(getString(R.string.upload_music_msg));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	/**
	 * Holds the activity weakly so a pending message doesn't keep a destroyed activity alive;
	 * messages arriving after collection are dropped. Only what 1 is handled, and it adds the page
	 * to the list.
	 */
	private static class MyHandler extends Handler {

		/**
		 * A weak reference, so a pending page message does not keep a finished level alive.
		 */
		private WeakReference<FileSharedActivity> activityRefefrence;

		public MyHandler(FileSharedActivity activity) {
			activityRefefrence = new WeakReference<FileSharedActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FileSharedActivity activity = activityRefefrence.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				@SuppressWarnings("unchecked")
				List<XFile> data = (List<XFile>) msg.obj;
				activity.list.addAll(data);
				activity.mAdapter.notifyDataSetChanged();
				break;
			}
		}

	}

	@Override
	protected void refreshDataFailed() {
		// The empty view shows the loading hint in refreshDataStart and the empty-folder hint
		// otherwise, and only while the adapter has no rows.
		showEmptyView(mEmptyView, R.id.empty_img, mAdapter.getCount() == 0, R.string.empty_folder_hint);
		
	}

	@Override
	protected void refreshDataStart() {
		showEmptyView(mEmptyView, R.id.empty_img, mAdapter.getCount() == 0, R.string.empty_moving);
		
	}

	@Override
	protected void refreshDataSuccess(int drop) {
		showEmptyView(mEmptyView, R.id.empty_img, mAdapter.getCount() == 0, R.string.empty_folder_hint);
		
	}
}
