/*
 * Browses one server folder, given by parent_id, in a pull-to-refresh list that is fetched page by
 * page. Tapping a file opens it, and tapping a folder starts another instance of this activity for
 * that folder. The screen has two modes. In normal mode the top toolbar is shown. In multiselect
 * mode, taps toggle entries in the selection shared with FileBrowserBasicActivity, a bottom action
 * bar slides in, and the top toolbar is hidden. The select_part extra decides which server
 * endpoints are used. In loadFromServer, a full reload resets the offset, while a continued load
 * sends back the cursor from the previous page. setModle keeps the bars, title and selection in
 * step with the current mode.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.bean.XFileResponse;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.widget.SlideExpandableList.ActionSlideExpandableListView;
import cn.ks.yun.widget.SlideExpandableList.SlideExpandableListAdapter;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.kss.TypeDefine;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.utils.Encode;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserActivity extends FileBrowserBasicActivity implements
		View.OnClickListener {
	private LinearLayout mBottomActionBar;

	@Override
	public int getContentViewID() {
		return R.layout.filebrowser;
	}

	@Override
	public int getNeedServiceType() {
		return 8;
	}

	/**
	 * 根据当前的模式管理返回键
	 */
	@Override
	public void onBackPressed() {
		// Back first leaves multiselect and drops the selection; only in normal mode does it close
		// the screen.
		if (getModle() == Modle.MULTISELECT){
			setModle(Modle.NORMAL);
			clearSelected();
		}else{
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_left_bt:
		case R.id.base_title:
			// Outside normal mode, setModle(NORMAL) also clears the selection and slides the
			// bottom bar away.
			if (getModle() == Modle.NORMAL)
				finish();
			else
				setModle(Modle.NORMAL);
			break;
		case R.id.top_bar_right_bt:
		case R.id.base_action_btn:
			// In edit mode this button toggles select-all. In normal mode the label is set to
			// checkall before entering edit mode, so that the first press of selectAll selects
			// everything.
			if (getModle() != Modle.NORMAL) {
				selectAll();
			} else {
				baseActionBtn.setText(R.string.checkall);
				entreEditMode();
			}
			break;
		case R.id.activity_bt_create_folder:
			if (!NetworkHelpers.isNetworkAvailable(this)) {
				showMsgToast(getString(R.string.network_disabled));
				return;
			}
			showDialog(1);
			break;
		case R.id.activity_bt_create_textfile:
			prepareCreateFile();
			break;
		case R.id.activity_bt_sort:
			createSortMenu();
			break;
		case R.id.activity_bt_search:
			showSearchWindow();
			break;
		case R.id.activity_bt_music:
			// IndexActivity's "trans" tab, as the transfer notification opens it.
			Intent transIntent = new Intent(this, IndexActivity.class);
			transIntent.putExtra("tab", "trans");
			startActivity(transIntent);
			break;
		case R.id.activity_bt_upload_file:
			upload();
			break;
		case R.id.activity_bt_download_file:
			mutilDownload();
			break;
		case R.id.activity_bt_delete_file:
			// Delete and move both need at least one selected entry and a network connection;
			// delete then goes through dialog id 6.
			if (getSelected().size() == 0) {
				showMsgToast(getString(R.string.no_select_file));
				return;
			}
			if (!NetworkHelpers.isNetworkAvailable(this)) {
				showMsgToast(getString(R.string.network_disabled));
				return;
			}
			showDialog(6);
			break;
		case R.id.activity_bt_move_file:
			if (getSelected().size() == 0) {
				showMsgToast(getString(R.string.no_select_file));
				return;
			}
			if (!NetworkHelpers.isNetworkAvailable(this)) {
				showMsgToast(getString(R.string.network_disabled));
				return;
			}
			prepareMove();
		}
	}

	/**
	 * The button label doubles as the toggle state: if it reads deselect_all, the selection is
	 * emptied; otherwise every listed entry is selected except those whose role is 17. The title
	 * then shows the count, and the adapter redraws the checkboxes.
	 */
	private void selectAll() {
		String text = baseActionBtn.getText().toString();
		if (TextUtils.equals(text, getString(R.string.deselect_all))) {
			baseActionBtn.setText(R.string.checkall);
			clearSelected();
		} else {
			baseActionBtn.setText(R.string.deselect_all);
			clearSelected();
			for (XFile xfile : list)
				if (xfile.role != 17)
					addSelected(xfile.xid);
		}
		setTitle(getString(R.string.selected_count, getSelected().size()));
		mAdapter.notifyDataSetChanged();
	}

	protected View mEmptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView already starts the first load; the refresh receiver registered here is
		// unregistered in onDestroy.
		initView();
		initActionBars();
		doRegisterRefreshReceiver();
	}

	protected void initActionBars() {
		baseActionBtn.setText(R.string.checked);
		baseActionBtn.setVisibility(View.VISIBLE);
		baseActionBtn.setOnClickListener(this);
		baseTitle.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		L.i(getLocalClassName() + " onDestroy===========");
		// The receiver is unregistered before the base class tears down.
		unRegisterRefreshReceiver();
		super.onDestroy();
	}

	/**
	 * The empty view shows the no-files message only when the adapter has no rows; for select_part
	 * 5 the network-error part is then hidden again.
	 */
	protected void showEmptyView() {
		showEmptyView(mEmptyView, R.id.activity_rl_network_error,
				mAdapter.getCount() == 0, R.string.directory_have_no_files);
		showFavoriteEmptyView();
	}

	private void showFavoriteEmptyView() {
		if (mSelectPart == 5) {
			mEmptyView.findViewById(R.id.activity_rl_network_error)
					.setVisibility(View.GONE);
		}

	}

	@Override
	protected void refreshDataFailed() {
		showEmptyView();
	}

	@Override
	protected void refreshDataStart() {
		// While a load runs, an empty list shows the loading text instead of the no-files text.
		showEmptyView(mEmptyView, R.id.activity_rl_network_error,
				mAdapter.getCount() == 0, R.string.loading);
	}

	@Override
	protected void refreshDataSuccess(int next_update) {

	}

	private void initView() {
		mEmptyView = $(android.R.id.empty);

		mListView = (ActionSlideExpandableListView) $(R.id.listview);

		// The footer is inflated hidden and added as an extra list row; onItemClick ignores taps
		// on it because its position is past the end of list.
		footerView = getLayoutInflater().inflate(
				R.layout.filebrowser_list_footer, null);
		footerView.setVisibility(View.GONE);
		mTooBarLayout = (LinearLayout) $(R.id.toolbar_layout);
		mBottomActionBar = (LinearLayout) $(R.id.bottom_view);
		mHideAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(
				this, R.anim.hide_tip);
		mShowAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(
				this, R.anim.show_tip);

		Intent intent = getIntent();
		// Defaults when extras are absent: select_part 1, parent_id 0, power 0.
		mSelectPart = intent.getIntExtra("select_part", 1);
		mCurrentPath = intent.getStringExtra("current_path");
		setTitle(new File(getCurrentPath()).getName());

		parentId = intent.getLongExtra("parent_id", 0);
		setPower(intent.getIntExtra("power", 0));

		mListView.setEmptyView(mEmptyView);

		mListView.addFooterView(footerView);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		// The file adapter and its sliding wrapper both read the same list that setData fills.
		mAdapter = new FileBrowserCursorAdapter(this, list);
		slideAdapter = new SlideExpandableListAdapter(mAdapter);
		mListView.setItemActionListener(this, btnIds);
		mListView.setAdapter(slideAdapter);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		mPtrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
				loadFromServer(true);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(
						frame, content, header);
			}
		});
		mPtrFrame.autoRefresh();

		mDownload = (Button) findViewById(R.id.activity_bt_download_file);
		mDelete = (Button) findViewById(R.id.activity_bt_delete_file);
		mMove = (Button) findViewById(R.id.activity_bt_move_file);

		mCreateFolder = $(R.id.activity_bt_create_folder);
		mNewTxt = $(R.id.activity_bt_create_textfile);
		mUpload = $(R.id.activity_bt_upload_file);
		mSort = $(R.id.activity_bt_sort);
		mSearch = $(R.id.activity_bt_search);

		mCreateFolder.setOnClickListener(this);
		mNewTxt.setOnClickListener(this);
		mUpload.setOnClickListener(this);
		mSort.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		int power = getPower();
		L.i("mDownload  " + mDownload);
		L.i(mCurrentSybedorFile + " ->power:" + power);
		resetUIByRole(power);

		if (mSelectPart == 5)
			hideBottom();

		// The progress dialog is dismissed in both the success and the failure callbacks of
		// loadFromServer.
		progressDialog = DialogUtil.progressDialog(this, R.string.loading);
		progressDialog.show();
		loadFromServer(true);
		if (getModle() == Modle.MULTISELECT) {
			changeBottomBarItems(true);
		}
	}

	@Override
	public XFile getOprationFile(int position) {
		// Positions index list directly, matching the adapter's rows.
		return list.get(position);
	}

	@Override
	protected void loadFromServer(final boolean del) {
		String url = null;
		Map<String, Object> params = new HashMap<String, Object>();
		// The endpoint depends on select_part and on del. Part 1 uses the cage list. Part 3 at the
		// root uses the shared-root list. Every other case uses the shared page list. With del
		// true the first page is requested and currentOffset is reset. With del false the
		// pageCursor saved from the last response is sent to fetch the next page.
		if (mSelectPart == 1) {
			if (del){
				currentOffset = 0;
				url = URLConstant.URI_EKP_CAGE_PAGE_LIST;				
			}else{
				url = URLConstant.URI_EKP_CAGE_PAGE_CONTINUE;
				params.put("cursor", pageCursor);
			}
		} else if ((mSelectPart == 3)
				&& isRoot(parentId)) {
			if (del){
				currentOffset = 0;
				url = URLConstant.URI_EKP_SHARED_ROOT_LIST;				
			}else{
				url = URLConstant.URI_EKP_SHARED_ROOT_CONTINUE;
				params.put("cursor", pageCursor);
			}
		} else {
			if (del){
				currentOffset = 0;
				url = URLConstant.URI_EKP_SHARED_PAGE_LIST;				
			}else{
				url = URLConstant.URI_EKP_SHARED_PAGE_CONTINUE;
				params.put("cursor", pageCursor);
			}			
		}
		// The folder id and the current sort field and direction are sent with every page request.
		params.put("xid", parentId);
		params.put("sortBy", mCurrentOrderType);
		params.put("order", mCurrentOrder);

		HttpClient.getInstance().post(this, url, params,
				new RequestHandler<FileBrowserActivity>(this) {
					@Override
					public void onSuccess(JSONObject json) {
						XFileResponse fileResponse = JSONArray.parseObject(
								json.getString("data"), XFileResponse.class);
						List<XFile> datas = fileResponse.getResult();
						// For example, a first page of 50 items leaves currentOffset at 50 and
						// stores the server's cursor for the next continued request.
						currentOffset += datas.size();
						pageCursor = fileResponse.getCursor();
						for (XFile xfile : datas) {
							// Only entries with xtype 0 (the file branch in normalItemClick) get a
							// type, taken from the first value TypeDefine returns for the
							// extension; every entry is stamped with the current account.
							if (xfile.xtype == 0) {
								int type = TypeDefine.getDefine().getType(
										xfile.extname)[0];
								xfile.setType(type);
							}
							xfile.account = mCurrentUserAccount;
						}
						setData(datas, del);
						loadCache();
						if (progressDialog != null)
							progressDialog.dismiss();
					}

					@Override
					public void onFail(String code) {
						// Failure is reported through mRefreshDataHandler as message 103.
						mRefreshDataHandler
								.sendEmptyMessage(103);
						if (progressDialog != null)
							progressDialog.dismiss();
					}
				});
	}

	@Override
	protected void normalItemClick(XFile xfile, int position) {
		// A null current path gives "/name", so the local path still has a separator.
		String filePath = (mCurrentPath == null ? "" : mCurrentPath) + "/"
				+ xfile.name;
		switch (xfile.xtype) {
		case 0: {
			if (openAsPreviewer(xfile)) {
				return;
			}
			if (!Util.isSDCardReady()) {
				showMsgToast(getString(R.string.sd_not_exist));
				return;
			}
			mCurrentSybedorFile = xfile;
			int type = xfile.type;
			if (type == 0) {
				previewImage(xfile);
				break;
			}
			// The selection is reduced to this one file so that the download or dialog below acts
			// on it alone.
			clearSelected();

			File file = PathUtil.getInstance().getLocalFile(
					getSelectPartString() + "/" + filePath,
					getCurrentUserAccount());
			addSelected(xfile.xid);
			// The size check runs first, so the SHA1 of the local file is computed only when the
			// sizes already match.
			if (file.isFile()) {
				if (xfile.xsize == file.length()
						&& TextUtils.equals(xfile.sha1,
								Encode.SHA1Encode(file))) { // 本地存在并且是同一个，直接打开
					openFile(file, this);
				} else {
					showDialog(7); // 本地文件和服务器文件不同，是否下载
				}
			} else {
				// With no local copy, the file is downloaded using download type 2, if the network
				// allows.
				if (NetworkHelpers.isNetworkAvailable(this)) {
					setDownloadType(2);
					downloadFile(false);
				} else {
					showMsgToast(getString(R.string.network_disabled));
				}
			}
		}
			break;
		case 1: {
			// The child screen gets the folder's path, id, the same select_part and the power for
			// that folder, and is started with request code 1000.
			Intent intent = new Intent(this, FileBrowserActivity.class);
			intent.putExtra("current_path", filePath);
			intent.putExtra("parent_id", xfile.xid);
			intent.putExtra("select_part", mSelectPart);
			intent.putExtra("power", getPower(xfile));
			startActivityForResult(intent, 1000);
		}
			break;
		}
	}

	private TranslateAnimation mHideAnimation;
	private TranslateAnimation mShowAnimation;

	@Override
	public void setModle(Modle modle) {
		// The base class stores the mode first, and the switch reads it back. Both branches end
		// with an adapter refresh so that rows redraw for the new mode.
		super.setModle(modle);
		switch (getModle()) {

		case NORMAL:
			clearSelected();
			changeBottomBarItems(false);
			changeTopBar(false);
			mTooBarLayout.setVisibility(View.VISIBLE);
			break;
		case MULTISELECT:
			// In multiselect, long clicks are turned off and any expanded row is collapsed.
			mListView.setOnItemLongClickListener(null);
			changeBottomBarItems(true);
			changeTopBar(true);
			mTooBarLayout.setVisibility(View.GONE);
			mListView.collapse();
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	private void changeBottomBarItems(boolean isToSelectMode) {
		if (isToSelectMode) {
			mBottomActionBar.startAnimation(mShowAnimation);
		} else {
			mBottomActionBar.startAnimation(mHideAnimation);
		}
		// The listeners are set again on every call. Visibility changes only at animation end, so
		// the bar stays visible while hiding and appears only once the show animation finishes.
		mShowAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomActionBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mHideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomActionBar.setVisibility(View.GONE);
			}
		});
	}

	private void changeTopBar(boolean isToSelectMode) {
		if (isToSelectMode) {
			setTitle(getString(R.string.selected_count, 0));
			baseTitle.setText(R.string.file_selection);
		} else {
			// Below the account root ("/" plus the account), the title is the folder name with a
			// back label. At the root, the title depends on whether select_part is 3 (shared) or
			// any other part.
			if (!TextUtils.isEmpty(mCurrentPath)
					&& !mCurrentPath.equals("/" + getCurrentAccount())) {
				setTitle(new File(mCurrentPath).getName());
				baseTitle.setText(R.string.back);
				baseActionBtn.setText(R.string.checked);
			} else
				setTitle(mSelectPart == 3 ? R.string.file_browser_share
						: R.string.file_browser_sybedor);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The loading footer's row lies past the list.
		if (position >= list.size())
			return;
		XFile xfile = list.get(position);
		switch (getModle()) {
		case NORMAL:
			mCurrentSybedorFile = xfile;
			normalItemClick(xfile, position);
			break;
		case MULTISELECT:
			long xid = xfile.xid;
			// Only the tapped row's checkbox image is changed, with no full adapter refresh; the
			// title count is then updated.
			if (getSelected().contains(xid)) {
				((ImageView) view.findViewById(R.id.file_check_util_chbx))
						.setImageResource(R.drawable.unselectd);
				removeSelected(xid);
			} else {
				((ImageView) view.findViewById(R.id.file_check_util_chbx))
						.setImageResource(R.drawable.selectd);
				addSelected(xfile.xid);
			}
			setTitle(getString(R.string.selected_count, getSelected().size()));
			break;
		}

	}

	/**
	 * Used for select_part 5, which hides both bars outright, without animation.
	 */
	protected void hideBottom() {
		mBottomActionBar.setVisibility(View.GONE);
		mTooBarLayout.setVisibility(View.GONE);
	}

	@Override
	protected String getPageReportName() {
		return "FileBrowser";
	}
}
