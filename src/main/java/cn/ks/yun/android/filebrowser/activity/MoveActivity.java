/*
 * Lets the user pick a destination folder for moving selected items, with one activity instance
 * per folder level. initView reads the level from the intent: section, folder id (defaulting to
 * getRootId()), path, selected ids and quota id. loadFromServer then pages that folder's
 * subfolders, keeping only those with the selection's quota_id, and the handler appends each page
 * to the list. Tapping a folder starts a child level for result with the same selection and quota
 * id. Every instance registers in SybedorApplication's move-activity set, so Cancel can close all
 * levels, and OK calls doMove.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.bean.XFileResponse;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.ScrollToEndListener;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 显示文件列表，用户可以进行移动文件之类的操作
 */
public class MoveActivity extends FileBrowserBasicActivity implements View.OnClickListener{

	public MoveActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initView() {
		btnOK = (Button) findViewById(R.id.ok_btn);
		btnCancel = (Button) findViewById(R.id.cancel_btn);
		baseTitle.setOnClickListener(this);
		mEmptyView=findViewById(android.R.id.empty);
		listView = (ListView) findViewById(R.id.listview);
		footerView = getLayoutInflater().inflate(R.layout.list_footer_progress, null);
		footerView.setVisibility(View.GONE);
		Intent intent = getIntent();
		mSelectPart = intent.getIntExtra("select_part", 1);
		parentId = intent.getLongExtra("parent_id", getRootId());
		mCurrentPath = intent.getStringExtra("current_path");

		selectIds = intent.getLongArrayExtra("xid");
		// -1 means the quota id is not yet known. The first loadFromServer looks it up from the
		// local Dao by the first selected xid, and child levels receive the resolved value, so
		// only the first level queries. This requires selectIds to be non-empty.
		quotaId = intent.getLongExtra("quota_id", -1);
		arrayToList(selectIds);
		initTitle();
		setPower(intent.getIntExtra("power", 0));
		adapter = new MoveFileAdapter(this, list);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		listView.setAdapter(adapter);
		listView.setEmptyView(mEmptyView);
		listView.addFooterView(footerView);
		listView.setOnItemClickListener(this);
		// The base class's scroll listener pages its own list: this one fetches the next page once the footer shows.
		listView.setOnScrollListener(new ScrollToEndListener(listView) {
			@Override
			public void onScrollToEnd() {
				// Unlike the share picker, there is no top-level guard here; each call requests a
				// page unless mIsDataEnd is set.
				loadFromServer(false);
			}
		});
		progressDialog = DialogUtil.progressDialog(this, R.string.loading_msg);
	}

	private void initTitle() {
		baseTitle.setOnClickListener(this);
		// 判断路径是否为根目录
		if (isRoot(parentId)) {
			this.setTitle(R.string.disk_manage);
			this.baseTitle.setVisibility(View.INVISIBLE);
		} else {
			baseTitle.setVisibility(View.VISIBLE);
			this.setTitle(new File(mCurrentPath).getName());
			setCurrentPath(mCurrentPath);
		}
	}

	private void initData() {
		SybedorApplication.addMoveActivity(this);
		loadFromServer(true);
	}

	@Override
	protected void loadFromServer(boolean delCache) {
		// The progress dialog is shown on every request and dismissed in both callbacks.
		if (!mIsDataEnd) {
			progressDialog.show();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("xid", parentId);
			String url;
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

			try {
				if (quotaId == -1) {
					XFile xfile = Dao.getInstance(SybedorApplication.getInstance()).findFirst(
							Selector.from(XFile.class).where("xid", "=", selectIds[0]));
					L.i("根据xid:" + selectIds[0] + "获得的xfile：" + xfile);
					quotaId = xfile.quota_id;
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
							// Skips files, and folders in another quota. For example, with quotaId
							// 5, a folder with quota_id 7 is hidden.
							if (xFile.isFile() || quotaId != xFile.quota_id) {
								continue;
							}
							datas.add(xFile);
						}
						Message msg = handler.obtainMessage(REFRESH_DATA_SUCCESS);
						msg.obj = datas;
						handler.sendMessage(msg);
						progressDialog.dismiss();
					}

					@Override
					public void onFail(String msg) {
						showMsgToast(msg);
						handler.sendEmptyMessage(REFRESH_DATA_FAILED);
						progressDialog.dismiss();
					}
				});
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用户进行文件操作的listview
	 */
	private ListView listView;

	private Button btnOK, btnCancel;

	private long quotaId;

	private MoveFileAdapter adapter;

	private String mDirCursor;
	private boolean mIsDataEnd;
	private long[] selectIds;

	protected View mEmptyView;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		XFile file = list.get(position);
		normalItemClick(file, position);
	}

	@Override
	protected XFile getOprationFile(int position) {
		return list.get(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			// This level registered itself in initData, so the loop also finishes it.
			Set<Activity> set = SybedorApplication.MOVE_ACTIVITYS;
			setResult(RESULT_OK);
			for (Activity activity : set) {
				activity.finish();
			}
			break;
		case R.id.title_btn_back:
		case R.id.base_title:
			// Removes itself before finishing, so the set holds only levels that are still open;
			// onDestroy removes it again without harm.
			SybedorApplication.MOVE_ACTIVITYS.remove(this);
			finish();
			break;
		case R.id.ok_btn:
			// 选好的目录
			doMove();
			break;
		default:
			break;
		}
	}

	@Override
	public int getContentViewID() {
		return R.layout.activity_move;
	}

	@Override
	protected String getPageReportName() {
		return "move";
	}

	@Override
	public int getNeedServiceType() {
		return 0;
	}

	final int REFRESH_DATA_FAILED = 0, REFRESH_DATA_SUCCESS = 1, REFRESH_DATA = 2;

	/**
	 * Non-static handler bound to this activity; only REFRESH_DATA_SUCCESS is acted on, and it
	 * adds the page to the list.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_DATA_SUCCESS:
				@SuppressWarnings("unchecked")
				List<XFile> data = (List<XFile>) msg.obj;
				list.addAll(data);
				adapter.notifyDataSetChanged();
				break;
			}
		}

	};

	/**
	 * Static, so it can run without an instance. It finishes every registered level, then empties
	 * the set.
	 */
	public static void finishAllLevels() {
		Set<Activity> set = SybedorApplication.MOVE_ACTIVITYS;
		for (Activity activity : set) {
			activity.finish();
		}
		SybedorApplication.removeAllMoveActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SybedorApplication.removeMoveActivity(this);
	}

	@Override
	protected void normalItemClick(XFile xFile, int position) {
		// Builds the child's path from this level's path, for example "/Docs" plus "A" gives
		// "/Docs/A", or "/A" when the path is null.
		String filePath = (mCurrentPath == null ? "" : mCurrentPath) + "/" + xFile.name;
		Intent intent = new Intent(this, MoveActivity.class);
		intent.putExtra("current_path", filePath);
		intent.putExtra("parent_id", xFile.xid);
		intent.putExtra("quota_id", quotaId);
		intent.putExtra("select_part", mSelectPart);
		intent.putExtra("xid", getSelectedArray());
		// The child gets the resolved quotaId, so it skips the Dao lookup.
		startActivityForResult(intent, 1000);
	}

	@Override
	protected void refreshDataFailed() {
	}

	@Override
	protected void refreshDataStart() {
	}

	@Override
	protected void refreshDataSuccess(int dropDown) {
	}
}
