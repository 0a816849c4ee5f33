/*
 * Lets the user browse local storage in one of three modes, chosen by the intent action string and
 * held in mCurrentAction. Upload mode starts on a category page, lets the user tick files or
 * capture a photo, video or recording, and hands the paths to the transfer service. Backup mode
 * returns selected paths, and download mode returns the chosen directory to the caller. mData is
 * the one list the adapter draws from; openDirectory and the category task refill it in place.
 * mSelectedFiles feeds both the row check marks and every result, and onCreate must set
 * mCurrentAction before initView, because every later switch reads it.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.filebrowser.FileCategoryHelper;
import cn.ks.yun.android.filebrowser.FileCategoryHelper.FileCategory;
import cn.ks.yun.android.filebrowser.FileIconHelper;
import cn.ks.yun.android.filebrowser.ListItemViewHolder;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.widget.CustomDialog;
import cn.ks.yun.widget.ToggleExpandableMenuButton;
import cn.sybedor.android.utils.Util;

import com.bm.library.PhotoView;
import com.sybedor.log.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFileBrowserActivity extends BasicActivity implements
		View.OnClickListener {

	private LinearLayout mCategoryPage;
	private LinearLayout mUploadOperationPan;
	private LinearLayout mBackupOperationPan;
	private LinearLayout mDownloadOperationPan;
	private TextView mTextViewCurrentPath;
	private View mEmptyView;
	private View mFileContentView;

	private Button mSelectUploadDestination;
	private Button mExecuteUploadButton;
	private ListView mListView;

	/**
	 * Starts at the storage root. onCreate replaces it only when default_path names an existing
	 * directory, and afterwards only openDirectory changes it; onBackPressed compares it with the
	 * root to decide whether to go up or leave.
	 */
	private File mCurrentDir = new File(Util.getSdDirectory());
	/**
	 * The same instance is handed to the adapter in initView, so it is only ever cleared and
	 * refilled, never reassigned; a new list would leave the adapter drawing the old one.
	 */
	private ArrayList<File> mData;
	private FileListAdapter mAdapter;
	private LayoutInflater mInflater;
	private FileCategory mCategory;
	/**
	 * Kept in click order, which is also the order of the path arrays built from it; the adapter
	 * reads it to draw check marks on recycled rows.
	 */
	private ArrayList<File> mSelectedFiles = new ArrayList<File>();
	/**
	 * Passed unchanged to addUploadTask; entries are keyed by absolute path, as removeSelected
	 * shows.
	 */
	private Map mExistFiles = new HashMap();
	private CheckBox mCheckBoxDefaultDownloadPath;
	private String mCurrentUploadDestination;
	/**
	 * Read from select_part, default 1; only the value 3 makes current_path be used verbatim as
	 * the upload destination.
	 */
	private int selectPart;
	private ActionType mCurrentAction;
	/**
	 * Target file for the capture app; it survives activity recreation through onSaveInstanceState
	 * and onRestoreInstanceState.
	 */
	private File mCaptureFile;
	/**
	 * Read from parent_id, default 0, and passed with every upload task.
	 */
	private long parentId;

	private FileCategoryHelper mFileCatlogHelper;

	/**
	 * Constant names double as intent action strings; ActionType.valueOf in onCreate throws
	 * IllegalArgumentException for any other non-empty action.
	 */
	public static enum ActionType {
		ACTION_UPLOAD, ACTION_BACKUP, ACTION_DOWNLOAD
	}

	private class FileListAdapter extends ArrayAdapter<File> {

		private List<File> mFiles;

		private FileIconHelper mFileIconHelper;

		public FileListAdapter(Context context, int resoucesId, List<File> data) {
			super(context, resoucesId, data);
			this.mFiles = data;
			mFileIconHelper = new FileIconHelper(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView and its ListItemViewHolder tag when the list recycles a row, so
			// findViewById runs only once per inflated row.
			View view = null;
			ListItemViewHolder viewHolder = null;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.file_browser_list_item, null);
				viewHolder = new ListItemViewHolder();

				viewHolder.mFileIcon = (PhotoView) view
						.findViewById(R.id.file_icon);

				viewHolder.mFileOperationBarIcon = (ToggleExpandableMenuButton) view
						.findViewById(R.id.file_operation_bar_icon);

				viewHolder.mFileName = (TextView) view
						.findViewById(R.id.file_name);

				viewHolder.mFileChildrenCount = (TextView) view
						.findViewById(R.id.child_items_count);

				viewHolder.mFileSize = (TextView) view
						.findViewById(R.id.file_size);

				viewHolder.mFileModifiedTime = (TextView) view
						.findViewById(R.id.modified_time);

				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ListItemViewHolder) view.getTag();
			}

			File f = mFiles.get(position);

			// Each row re-derives its check mark from mSelectedFiles, so a recycled row never
			// keeps the previous file's state.
			boolean isSelected = selectedFilesContainsFile(f);

			if (f.isDirectory()) {
				viewHolder.mFileIcon.setImageResource(R.drawable.folder);
			} else {
				mFileIconHelper.setIcon(f, viewHolder.mFileIcon);
			}

			// Download rows hide the toggle. Upload rows hide it only for directories, because
			// only plain files can be ticked there, and they set visibility both ways because the
			// row may be recycled.
			switch (mCurrentAction) {
			case ACTION_BACKUP:
				viewHolder.mFileOperationBarIcon
						.setImageResource(isSelected ? R.drawable.checked
								: R.drawable.unchecked);
				break;
			case ACTION_DOWNLOAD:
				viewHolder.mFileOperationBarIcon
						.setVisibility(ToggleExpandableMenuButton.GONE);
				break;
			case ACTION_UPLOAD:
				viewHolder.mFileOperationBarIcon
						.setImageResource(isSelected ? R.drawable.checked
								: R.drawable.unchecked);
				if (f.isDirectory()) {
					viewHolder.mFileOperationBarIcon
							.setVisibility(ToggleExpandableMenuButton.GONE);
				} else {
					viewHolder.mFileOperationBarIcon
							.setVisibility(ToggleExpandableMenuButton.VISIBLE);
				}
				break;
			default:
				break;
			}

			viewHolder.mFileName.setText(f.getName());
			viewHolder.mFileModifiedTime.setText(Util.formatDateString(
					LocalFileBrowserActivity.this, f.lastModified()));

			// Directories show no size; files show a formatted byte count.
			viewHolder.mFileSize.setText(f.isDirectory() ? "" : Util
					.convertStorage(f.length()));

			// Counts only visible children, using the same filter as the listing. For example, a
			// directory holding a.txt, b.txt and .git shows "(2)". listFiles returns null for an
			// unreadable directory, which leaves the text empty.
			viewHolder
					.mFileChildrenCount.setText(f.isDirectory()
							&& f.listFiles(mNormalFileFilter) != null ? ("("
							+ f.listFiles(mNormalFileFilter).length + ")") : "");

			return view;
		}

	}

	private class LoadSpecifiedFileTask extends
			AsyncTask<Void, Integer, Boolean> {

		Dialog dialog = null;
		private List<File> mLoaded;
		
		/**
		 * Sets the activity's mCategory on the UI thread as a side effect, so doInBackground
		 * queries the category chosen here.
		 */
		public LoadSpecifiedFileTask(FileCategory fileCategory) {
			mCategory = fileCategory;
			dialog = DialogUtil.progressDialog(LocalFileBrowserActivity.this, R.string.open_category_msg);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// mLoaded stays null when the query threw, leaving the list as loadSpecifiedCategory
			// emptied it. The copy into mData happens here on the UI thread, not in
			// doInBackground, because the adapter's list must change only there.
			if (mLoaded != null) {
				mData.clear();
				mData.addAll(mLoaded);
			}
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<File> files = mFileCatlogHelper.queryFilesByCategory(
						mCategory, mNormalFileFilter, null);
				mLoaded = files;
			} catch (Exception e) {
				Log.e(LocalFileBrowserActivity.class.getSimpleName(),
						"load category failed", e);
			}
			// The result is ignored; onPostExecute checks mLoaded instead.
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launch with no action cannot pick a mode, so the activity closes at once.
		if (TextUtils.isEmpty(getIntent().getAction())) {
			finish();
		} else {

			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("default_path")) {
				File defaultPath = new File(bundle.getString("default_path"));
				if (defaultPath.isDirectory()) {
					mCurrentDir = defaultPath;
				}
			}

			// Must come before initView and setupComponentClickListener, which both switch on the
			// mode.
			mCurrentAction = ActionType.valueOf(intent.getAction());
			mData = new ArrayList<File>();

			if (mCurrentAction.equals(ActionType.ACTION_UPLOAD)) {
				String currentPath = intent.getStringExtra("current_path");
				selectPart = intent.getIntExtra("select_part", 1);
				// With select_part 3 and current_path "a/b", the destination stays "a/b".
				// Otherwise it becomes "/a/b", and an empty path gives "/" plus the app name.
				if (selectPart == 3) {
					mCurrentUploadDestination = currentPath;
				} else {
					if (TextUtils.isEmpty(currentPath)) {
						mCurrentUploadDestination = "/" + getString(R.string.app_name);
					} else {
						mCurrentUploadDestination = "/" + currentPath;
					}
				}
				parentId = intent.getLongExtra("parent_id", 0l);
			}

			mFileCatlogHelper = new FileCategoryHelper(this);

			initView();
			setupComponentClickListener();
		}
	}

	@Override
	public int getContentViewID() {
		return R.layout.file_browser;
	}

	@Override
	public int getNeedServiceType() {
		return 8;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// When the card is not ready, any click shows a read-only toast and closes the activity,
		// except the download cancel button, which just closes it.
		if (Util.isSDCardReady()) {
			Intent data = null;
			switch (id) {
			case R.id.file_browser_confirm_selected:
				// Selected paths go back under backup_dir_paths; an empty path array still
				// finishes, with RESULT_CANCELED.
				if (getSelected().size() == 0) {
					showMsgToast(getString(R.string.no_file_selected));
				} else {
					data = new Intent();
					String[] paths = getSelectedFilesPaths();
					if (paths != null && paths.length > 0) {
						data.putExtra("backup_dir_paths", paths);
						setResult(RESULT_OK, data);
					} else {
						setResult(RESULT_CANCELED, data);
					}
					
					finish();
				}
				break;
			case R.id.file_browser_cancel:
				finish();
				break;
			case R.id.take_picture:
				// Request codes 1, 2 and 3 are matched in onActivityResult to pick how the
				// captured file is recovered.
				startCapture(MediaStore.ACTION_IMAGE_CAPTURE, 1, ".jpg");
				break;
			case R.id.take_video:
				startCapture(MediaStore.ACTION_VIDEO_CAPTURE, 2, ".3gp");
				break;
			case R.id.take_voice:
				startCapture("android.provider.MediaStore.RECORD_SOUND", 3, ".mp3");
				break;
			case R.id.picture_category:
				loadSpecifiedCategory(FileCategory.Picture);
				break;
			case R.id.music_category:
				loadSpecifiedCategory(FileCategory.Music);
				break;
			case R.id.video_category:
				loadSpecifiedCategory(FileCategory.Video);
				break;
			case R.id.document_category:
				loadSpecifiedCategory(FileCategory.Doc);
				break;
			case R.id.android_install_package:
				loadSpecifiedCategory(FileCategory.Apk);
				break;
			case R.id.all_files_category:
				// Leaves the category page for a plain listing rooted at the storage root.
				openDirectory(new File(Util.getSdDirectory()));
				showCategoryPage(false);
				break;
			case R.id.select_default_download_path:
				data = new Intent();
				// Returns the directory being shown plus whether the user asked to make it the
				// default.
				data.putExtra("selected_path", mCurrentDir.getPath());
				data.putExtra("set_default", mCheckBoxDefaultDownloadPath
						.isChecked());
				setResult(RESULT_OK, data);
				finish();
				break;
			case R.id.file_download_operation_pan_cancel:
				finish();
				break;
			}
		} else if (id != R.id.file_download_operation_pan_cancel) {
			showMsgToast(getString(R.string.sdcard_is_readonly));
			finish();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		L.i("onNewIntent================");
	}
	
	@Override
	protected void onDestroy() {
		L.i(getClass().getName() + "=============onDestroy");
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		L.i(getClass().getName() + "=============onStop");
		super.onStop();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		L.i(getClass().getName() + "=============onRestart");
	}
	
	private void startCapture(String action, int requestCode, String ext) {
		
		// For a destination "/Docs" and a clock of 1000 ms, this gives "/Docs/KSYUN_1000.jpg",
		// which PathUtil maps to a local file for the current account.
		String filePath = mCurrentUploadDestination + "/KSYUN_" + System.currentTimeMillis()
				+ ext;
		L.i("service :" + mTransService);
		mCaptureFile = PathUtil.getInstance().getLocalFile(filePath, getCurrentAccount());
		
		L.i("filePath:" + mCaptureFile);
		// Parent directories are created up front so the capture app can write to the path.
		if (!mCaptureFile.getParentFile().exists()) {
			L.i(filePath + " parent is not exist. so mkdirs->"
					+ mCaptureFile.getParentFile().mkdirs());
		}

		Intent intent = new Intent(action);
		// EXTRA_OUTPUT asks the capture app to write straight into mCaptureFile.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
		startActivityForResult(intent, requestCode);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		L.i("======onSaveInstanceState===============");
		// The capture app may run long enough for this activity to be recreated, and the path is
		// needed again when the result arrives.
		if(mCaptureFile != null){
			outState.putString("path", mCaptureFile.getAbsolutePath());
		}
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		String path = savedInstanceState.getString("path");
		L.i("======onRestoreInstanceState===============" + path);
		// the path is only saved while a capture was started
		if (path != null) {
			mCaptureFile = new File(path);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		if (!mCurrentAction.equals(ActionType.ACTION_BACKUP)) { // local backup
																	// dir
																	// cannot
																	// select
																	// files in
																	// order to
																	// limit the
																	// select
																	// range;
																	// don't
																	// need to
																	// clear the
																	// selected
																	// files,
																	// too
			clearSelected();
		}
		// At the root, or with no usable directory, upload mode first returns to a hidden category
		// page; any other case closes the activity. Below the root it moves up one level.
		if (mCurrentDir == null || mCurrentDir.isFile()
				|| mCurrentDir.equals(new File(Util.getSdDirectory()))) {
			if (mCurrentAction.equals(ActionType.ACTION_UPLOAD)
					&& (mCategoryPage.getVisibility() == View.GONE || mCategoryPage
							.getVisibility() == View.INVISIBLE)) {
				showCategoryPage(true);
			} else {
				finish();
			}
		} else {
			openDirectory(mCurrentDir.getParentFile());
			updateTitleAndUploadConfirmButton();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled capture leaves the browser open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 2:
				// Photo and video apps wrote to mCaptureFile through EXTRA_OUTPUT, so its
				// existence confirms the capture; the activity finishes either way.
				if (mCaptureFile != null && mCaptureFile.exists()) {
					mSelectedFiles.add(mCaptureFile);
					uploadFile(getSelectedFilesPaths());
				}
				finish();
				break;
			case 3:
				// The sound recorder reports its own file, which is moved onto mCaptureFile. The
				// renameTo result is not checked, but the exists test below covers a failed move.
				Uri uri = data.getData();
				String filePath = getAudioFilePathFromUri(uri);
				if (filePath != null) {
					File outputFile = new File(filePath);
					if(outputFile.exists()){
						outputFile.renameTo(mCaptureFile);
					}
				}
				if (mCaptureFile != null && mCaptureFile.exists()) {
					mSelectedFiles.add(mCaptureFile);
					uploadFile(getSelectedFilesPaths());
				}
				finish();
				break;
			case 1000:
				// Uploads the current selection; nothing is read from data beyond the null check.
				if(data != null){
					String[] files = getSelectedFilesPaths();
					uploadFile(files);
					finish();
				}
			}
		}
	}
	
	/**
	 * Resolves the content URI to a file path. With no cursor it falls back to the URI's own path;
	 * otherwise it reads the DATA column of the first row. It returns null when there is no row or
	 * no such column, and the finally block closes the cursor on every path.
	 */
	private String getAudioFilePathFromUri(Uri uri){
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		String filePath = null;
		if(cursor == null){
			filePath = uri.getPath();
		}else{
			try {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
					if (index >= 0) {
						filePath = cursor.getString(index);
					}
				}
			} finally {
				cursor.close();
			}
		}

		return filePath;
	}

	private void initView() {

		mTextViewCurrentPath = (TextView) findViewById(R.id.file_download_operation_pan_current_path);
		mEmptyView = findViewById(android.R.id.empty);
		mFileContentView = (View) findViewById(R.id.file_content_view);
		mListView = (ListView) findViewById(R.id.file_list);
		// Binds the adapter to mData and gives the list an empty view, shown whenever
		// openDirectory or a category load leaves mData empty.
		mAdapter = new FileListAdapter(getApplicationContext(),
				R.layout.file_browser_list_item, mData);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);

		mInflater = LayoutInflater.from(this);

		mCategoryPage = (LinearLayout) findViewById(R.id.file_directory_page);
		mUploadOperationPan = (LinearLayout) findViewById(R.id.file_upload_operation_pan);
		mBackupOperationPan = (LinearLayout) findViewById(R.id.file_backup_operation_pan);
		mDownloadOperationPan = (LinearLayout) findViewById(R.id.file_download_operation_pan);

		// Backup and download open mCurrentDir at once, while upload starts on the category page
		// with the list hidden.
		switch (mCurrentAction) {
		case ACTION_BACKUP:
			setTitle(R.string.backup);
			mCategoryPage.setVisibility(View.GONE);
			mUploadOperationPan.setVisibility(View.GONE);
			mBackupOperationPan.setVisibility(View.VISIBLE);
			mDownloadOperationPan.setVisibility(View.GONE);
			mFileContentView.setVisibility(View.VISIBLE);
			openDirectory(mCurrentDir);
			break;
		case ACTION_DOWNLOAD:
			setTitle(R.string.download_to);
			mCategoryPage.setVisibility(View.GONE);
			mUploadOperationPan.setVisibility(View.GONE);
			mBackupOperationPan.setVisibility(View.GONE);
			mDownloadOperationPan.setVisibility(View.VISIBLE);
			mFileContentView.setVisibility(View.VISIBLE);

			mCheckBoxDefaultDownloadPath = (CheckBox) findViewById(R.id.set_default_download_path);
			openDirectory(mCurrentDir);
			break;
		case ACTION_UPLOAD:
			setTitle(R.string.title_local_file_browser);
			mCategoryPage.setVisibility(View.VISIBLE);
			mUploadOperationPan.setVisibility(View.GONE);
			mBackupOperationPan.setVisibility(View.GONE);
			mDownloadOperationPan.setVisibility(View.GONE);

			mSelectUploadDestination = (Button) findViewById(R.id.select_upload_destination);
			mExecuteUploadButton = (Button) findViewById(R.id.file_upload_operation_pan_confirm);

			// default disable the confirm_selected_files button
			mExecuteUploadButton.setEnabled(false);

			// The destination button shows where uploads will go, as worked out in onCreate.
			mSelectUploadDestination.setText(mCurrentUploadDestination);

			mExecuteUploadButton.setText(getString(R.string.upload) + "("
					+ 0 + ")");
			break;
		}
	}

	/**
	 * Swaps between the category page and the listing with its upload panel; true shows the
	 * categories.
	 */
	private void showCategoryPage(boolean show) {
		mUploadOperationPan.setVisibility(show ? View.GONE : View.VISIBLE);
		mListView.setVisibility(show ? View.GONE : View.VISIBLE);
		mCategoryPage.setVisibility(show ? View.VISIBLE : View.GONE);
		mFileContentView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private void setupComponentClickListener() {

		// The upload buttons are looked up only in upload mode, so their listeners are attached
		// only then.
		if (mCurrentAction.equals(ActionType.ACTION_UPLOAD)) {
			mExecuteUploadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String[] paths = getSelectedFilesPaths();
					if (paths != null && paths.length > 0) {
						uploadFile(paths);
					}
					// Finishes even with nothing selected, which acts as a cancel.
					finish();
				}
			});

			findViewById(R.id.file_upload_operation_pan_cancel)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showCategoryPage(true);
						}
					});
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long id) {
				// A directory row navigates, which clears the selection outside backup mode. A
				// file row toggles its selection, and only in upload mode.
				File f = mData.get(pos);
				if (f.isDirectory()) {
					openDirectory(f);
				} else { // f is file
					if (mCurrentAction.equals(ActionType.ACTION_UPLOAD)) {
						ImageView iconView = (ImageView) view
								.findViewById(R.id.file_operation_bar_icon);
						if (selectedFilesContainsFile(f)) {
							iconView.setImageResource(R.drawable.unchecked);
							removeSelected(f);
						} else {
							// 1 * 1024 * 1024 * 1024 is 1073741824, which still fits in an int and
							// is compared with the long length. A file of exactly that size is
							// accepted; one byte more is refused.
							if (f.length() > 1 * 1024 * 1024 * 1024) {
								showMsgToast(getString(R.string.file_too_big));
							} else {
								addSelected(f, iconView);
							}

						}
					}
				}
			}
		});
	}

	private void addSelected(File f, ImageView iconView) {
		// Guards against adding the same File twice, which would duplicate its path in the upload.
		if (!mSelectedFiles.contains(f)) {
			selectFile(iconView, f);
		}

	}

	private void selectFile(ImageView iconView, File f) {
		iconView.setImageResource(R.drawable.checked);
		mSelectedFiles.add(f);
		updateTitleAndUploadConfirmButton();
	}

	private void removeSelected(File f) {
		mSelectedFiles.remove(f);
		// Also drops any entry for this file's absolute path so it is not sent with the upload.
		mExistFiles.remove(f.getAbsolutePath());
		updateTitleAndUploadConfirmButton();
	}

	private void clearSelected() {
		mSelectedFiles.clear();
		updateTitleAndUploadConfirmButton();
	}

	private List<File> getSelected() {
		return mSelectedFiles;
	}

	private boolean selectedFilesContainsFile(File file) {
		return mSelectedFiles.contains(file);
	}

	private String[] getSelectedFilesPaths() {
		// Array order follows selection order, and an empty selection gives a zero-length array,
		// never null.
		String[] paths = new String[mSelectedFiles.size()];

		int size = mSelectedFiles.size();

		for (int i = 0; i < size; i++) {
			paths[i] = mSelectedFiles.get(i).getAbsolutePath();
		}

		return paths;
	}

	private void updateTitleAndUploadConfirmButton() {
		switch (mCurrentAction) {
		case ACTION_BACKUP:
			setTitle(R.string.backup);
			break;
		case ACTION_UPLOAD:
			// In upload mode the title and button both show the count, for example "(2)" after two
			// picks, and the button is disabled at zero. Download mode shows the current path
			// instead.
			if (mSelectedFiles.size() == 0) {
				setTitle(R.string.title_local_file_browser);
				mExecuteUploadButton.setEnabled(false);
			} else {
				setTitle(getString(R.string.file_selected_format,
						mSelectedFiles.size()));
				mExecuteUploadButton.setEnabled(true);
			}
			mExecuteUploadButton.setText(getString(R.string.upload) + "("
					+ mSelectedFiles.size() + ")");
			break;
		case ACTION_DOWNLOAD:
			mTextViewCurrentPath.setText(mCurrentDir.getPath());
			break;
		}
	}

	private Comparator<File> mDefaultSort = new Comparator<File>() {

		// order by name: directory has high priority
		@Override
		public int compare(File a, File b) {
			// Directories sort before files, then names sort with String.compareTo, which is
			// case-sensitive. For example, a directory "b" precedes "a.txt", and "B" precedes "a".
			if (b.isDirectory() && !a.isDirectory()) {
				return 1;
			} else if (a.isDirectory() && !b.isDirectory()) {
				return -1;
			}

			return a.getName().compareTo(b.getName());
		}
	};

	private FileFilter mNormalFileFilter = new FileFilter() {

		@Override
		public boolean accept(File f) {
			// Hides entries the file system marks hidden and any name starting with a dot.
			return !f.isHidden() && !f.getName().startsWith(".");
		}
	};

	private FileFilter mDirFileFilter = new FileFilter() {

		@Override
		public boolean accept(File f) {
			// Same rule as mNormalFileFilter but keeps only directories; backup and download list
			// only these.
			return !f.isHidden() && !f.getName().startsWith(".")
					&& f.isDirectory();
		}
	};

	private void openDirectory(File file) {
		// Anything that is not a directory is ignored, leaving the listing and mCurrentDir
		// unchanged.
		if (file.isDirectory()) {
			if (!mCurrentAction.equals(ActionType.ACTION_BACKUP)) {
				// if current action is not backup, we must clear the selected
				// files, because only the cwd's can
				// be selected(choose the scanned top directoryc files causes
				// some problem, seem difficult to
				// implement)
				clearSelected();
			}

			mData.clear();

			FileFilter fileFilter = mNormalFileFilter;
			switch (mCurrentAction) {
			case ACTION_BACKUP:
				fileFilter = mDirFileFilter;
				break;
			case ACTION_UPLOAD:
				fileFilter = mNormalFileFilter;
				break;
			case ACTION_DOWNLOAD:
				fileFilter = mDirFileFilter;
				break;
			}

			// listFiles returns null for an unreadable directory; the list is then left empty and
			// the empty view shows.
			File[] children = file.listFiles(fileFilter);
			if (children != null) {
				mData.addAll(Arrays.asList(children));
			}
			Collections.sort(mData, mDefaultSort);
			// The adapter is notified only after sorting, so the list never draws the unsorted
			// order.
			mAdapter.notifyDataSetChanged();

			mCurrentDir = file;
			if (file.equals(new File(Util.getSdDirectory()))) {
			}
			// Refreshes the title, button count or path label for the new directory and the
			// cleared selection.
			updateTitleAndUploadConfirmButton();
		}
	}

	private void loadSpecifiedCategory(FileCategory fileCatgory) {
		showCategoryPage(false);
		// Empties the list at once so no stale rows show while the task loads the category.
		mData.clear();
		mAdapter.notifyDataSetChanged();

		new LoadSpecifiedFileTask(fileCatgory).execute();
	}

	private void uploadFile(String[] files) {
		// Without a bound transfer service the upload is dropped, and callers still finish the
		// activity.
		if (mTransService == null) {
			L.i("mTransService is null. upload fail.");
			return;
		}
		try {
			L.i("LocalFileBrowserActivity - client add upload task." + mTransService);
			// Sends the paths with the current account, parentId and mExistFiles; a
			// RemoteException is only logged, and the success toast is skipped.
			mTransService.addUploadTask(getCurrentAccount(), parentId, files,
					mExistFiles, null);
			showMsgToast(getString(R.string.uploadtask_success));
		} catch (RemoteException e) {
			Log.e(LocalFileBrowserActivity.class.getSimpleName(),
					"add file upload failed", e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Id 1 builds the new-folder dialog. The folder is created inside mCurrentDir and opened
		// on success; mkdir fails when the name already exists or the parent is missing.
		case 1:
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View newFolderDialogContentView = inflater.inflate(
					R.layout.new_category_dialog, null);
			dialog = new CustomDialog.Builder(this)
					.setTitle(R.string.new_directory)
					.setView(newFolderDialogContentView)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									EditText editText = (EditText) newFolderDialogContentView
											.findViewById(R.id.new_directory_input_area);
									String name = editText.getEditableText()
											.toString().trim();
									if (TextUtils.isEmpty(name)) {
										showMsgToast(getString(R.string.invalid_input));
									} else {
										File newFolder = new File(mCurrentDir,
												name);
										if (newFolder.mkdir()) {
											openDirectory(newFolder);
										} else {
											showMsgToast(getString(
													R.string.operation_failed,
													newFolder.getName()));
										}
									}

								}
							}).setNegativeButton(R.string.cancel, null)
					.createDlg();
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
		case 1:
			EditText editText = (EditText) dialog
					.findViewById(R.id.new_directory_input_area);
			// Refills the default name on every showing and selects it all, so typing replaces it
			// instead of appending.
			editText.setText(R.string.new_directory);
			editText.setSelection(0, editText.getEditableText().length());
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected String getPageReportName() {
		return "LocalFileBrowser";
	}
}
