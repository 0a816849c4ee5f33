/*
 * Lists every file under the current account's cache root, descending into subfolders, and lets
 * the user open or delete them. In normal mode (currentModel 0), tapping a row opens the file. In
 * edit mode (1), taps toggle membership in selectList, the action button selects every file, and
 * the slide-in bar deletes the selection and rescans the disk. The adapter reads currentModel and
 * selectList directly and shares the same list instance, so all changes must go through these
 * fields before notifyDataSetChanged.
 */
package cn.ks.yun.android.downloadfiles;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.filebrowser.ExpandAnimation;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.IntentBuilder;
import cn.ks.yun.android.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadFilesActivity extends BasicActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ListView v_listview;
	private View v_del;
	private File root;
	private List<File> list = new ArrayList<File>();
	private DownloadFilesAdapter adapter;
	private ProgressDialog progressDialog;
	private int height;

	/**
	 * Public so the adapter can draw check marks. It holds File objects taken from list.
	 */
	public List<File> selectList = new ArrayList<File>();
	public int currentModel = 0; // 0正常模式，1批量编辑模式

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		root = new File(PathUtil.getInstance().getCacheRootPath(getCurrentAccount()));
		getFiles(root);
	}

	private void initView() {
		setTitle(R.string.my_download);
	    height = getResources().getDimensionPixelSize(R.dimen.file_hint_height);
		baseActionBtn.setText(R.string.transfer_edit);
		baseActionBtn.setVisibility(View.VISIBLE);
		
		v_listview = (ListView) findViewById(R.id.lv_download_files);
		v_del = findViewById(R.id.tv_del_files);
		
		adapter = new DownloadFilesAdapter(this, list);
		v_listview.setAdapter(adapter);
		v_listview.setOnItemClickListener(this);

		baseActionBtn.setOnClickListener(this);
		baseTitle.setOnClickListener(this);
		v_del.setOnClickListener(this);
	}

	/**
	 * Walks the tree depth first and appends only plain files, never folders, to list. It does not
	 * clear list first, so callers must clear it before a rescan.
	 */
	private void getFiles(File file) {
		File[] files = file.listFiles();
		// listFiles() returns null when the directory does not exist or cannot be read
		if (files == null) {
			return;
		}
		for(File f : files){
			if(f.isFile()){
				list.add(f);	
			}else{
				getFiles(f);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.base_title: 
			back();
			break;
		case R.id.base_action:
		case R.id.base_action_btn:
			selectAll();
			break;
		case R.id.tv_del_files: 
			delete();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes list directly, because the adapter shows the same list instance.
		File file = list.get(position);
		if (currentModel == 1) {
			if (selectList.contains(file)) {
				selectList.remove(file);
			} else {
				selectList.add(file);
			}
			adapter.notifyDataSetChanged();
		} else {
			IntentBuilder.viewFile(this, file);
		}
	}

	private void selectAll() {
		// The mode is read from the button label. "Edit" switches into edit mode, and the
		// edit-mode label "revert" selects every listed file.
		if (baseActionBtn.getText().toString().equals(getString(R.string.transfer_edit))) {
			enterModel(1);
		} else {
			selectList.clear();
			selectList.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	private void back() {
		// A "cancel" title means edit mode is active, so the tap leaves edit mode instead of
		// closing the screen.
		if (baseTitle.getText().equals(getString(R.string.cancel))) {
			enterModel(0);
		} else {
			finish();
		}
	}

	private void delete() {
		// After deleting, list is rebuilt from disk, so only files that are really gone drop out
		// of view.
		if(selectList.size() > 0){
			Iterator<File> it = selectList.iterator();
			while(it.hasNext()){  
				File downFile = it.next();
				downFile.delete();
			}
			showMsgToast(getString(R.string.completed_operation));
			list.clear();
			getFiles(root);
			adapter.notifyDataSetChanged();
		}else{
			showMsgToast(getString(R.string.no_file_selected));
		}
	}

	/**
	 * Entering edit mode slides the delete bar in over 300 ms to the file_hint_height size.
	 * Leaving slides it out and clears the selection.
	 */
	private void enterModel(int type) {
		currentModel = type;
		if(type == 1){
			baseActionBtn.setText(R.string.revert);
			baseTitle.setText(R.string.cancel);
			ExpandAnimation slideAnimation = new ExpandAnimation(v_del, 300,true, height, false);
			v_del.startAnimation(slideAnimation);
		}else{
			baseActionBtn.setText(R.string.transfer_edit);
			baseTitle.setText(R.string.back);
			selectList.clear();
			ExpandAnimation slideAnimation = new ExpandAnimation(v_del, 300,false, height, false);
			v_del.startAnimation(slideAnimation);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public int getContentViewID() {
		return R.layout.fragment_base_with_edit_bar;
	}
	
	@Override
	protected String getPageReportName() {
		return "message";
	}
	
	/**
	 * Code 1 shows a "moving" progress dialog. Code 2 dismisses it and redraws the list, so code 1
	 * must come first.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog = DialogUtil.progressDialog(DownloadFilesActivity.this, R.string.download_moving);
				progressDialog.show();
				break;
			case 2:
				progressDialog.dismiss();
				adapter.notifyDataSetChanged();
				break;
			}
		};
	};
	
	@Override
	public int getNeedServiceType() {
		return 0;
	}
	
	@Override
	public void onBackPressed() {
		// In edit mode, Back only returns to normal mode.
		if(currentModel == 1){
			enterModel(0);
		}else{
			super.onBackPressed();
		}
	}
}
