/*
 * Shows a dialog-sized remote file browser for one of three actions read from the launching
 * intent. "move" and "upload" read a start path and select_part, and "upload" also reads a
 * destination flag and parent_id. Any other non-null action is handled as a share: its
 * EXTRA_STREAM URIs are resolved to local paths and stored in filePaths. A null action finishes at
 * once. Moving into a folder and back up both go through navigateTo and then reloadList, which
 * refreshes the title and the confirm button.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;

import cn.ks.yun.R;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.util.FileUtil;
import cn.ks.yun.widget.SlideExpandableList.ActionSlideExpandableListView;
import cn.ixdetor.android.kss.KssFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 文件浏览器Activity，主要是负责文件浏览和分享功能
 * 
 *
 */
public class FileBrowserDialogActivity extends FileBrowserBasicActivity {
    private Button confirmButton;
    private View emptyView;
    
    /**
     * 本次Activity启动所执行的动作
     */
    String action;
    
    /**
     * 当Action是SEND/SEND_MULTIPLE时，要上传的文件的文件路径
     */
    ArrayList filePaths;
    
    /**
     * Sorts by type first, then by name with localized collation. reloadList puts this value into
     * a bundle under "load_data_order".
     */
    private String sortOrder = "type,name COLLATE LOCALIZED";

    /**
     * Set only for "upload" when the launching intent asks for a destination; it makes the confirm
     * button read "choose dir" instead of "upload".
     */
    private boolean selectUploadDestination = false;
    
    private boolean initialized;

    @Override
    public void onBackPressed() {
        // Back closes the dialog at "/" or at depth 1 as reported by KssFile.getDepth. Otherwise
        // it moves to the parent folder, so "/a/b" goes to "/a", or to "/" when there is no
        // current path.
        if (TextUtils.equals(getCurrentPath(), File.separator)
                || (KssFile.getDepth(getCurrentPath()) == 1)) {
            finish();
        } else {
            navigateTo(getCurrentPath() == null ? "/" : new File(
                    getCurrentPath()).getParent());
            reloadList();
        }
    }

    @Override
    protected void onFileChosen(XFile selector) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();

        // 获取来自Intent的动作名称。
        String action = it.getAction();
        // currentPath is read before the action is checked, so for shares it may be null when no
        // "current_path" extra was sent.
        currentPath = it.getStringExtra("current_path");
        if (action != null) {
            if (action.equals("move")) {
                // 如果是选择Move的动作，则获取path和select_part的值。
                this.action = "move";
                String path = it.getStringExtra("current_path");
                // select_part defaults to 1 when the extra is missing.
                selectPart = it.getIntExtra("select_part", 1);
                navigateTo(path);
            } else if (action.equals("upload")) {
                // 如果是选择Upload的动作，则获取path和select_part的值。
                this.action = "upload";
                selectUploadDestination = it.getBooleanExtra(
                        "is_select_upload_destination", false);
                String path = it.getStringExtra("current_path");
                selectPart = it.getIntExtra("select_part", 1);
                // parent_id defaults to 0 when the extra is missing.
                parentId = it.getIntExtra("parent_id", 0);
                navigateTo(path);
            } else {
                // 否则默认是进入分享状态，并获取select parts的值。
                this.action = "send";
                selectPart = it.getIntExtra("select_part", 1);

                ArrayList<String> paths = new ArrayList<String>();
                Intent intent = getIntent();
                // Only ACTION_SEND and ACTION_SEND_MULTIPLE fill the list. Any other action
                // reaching this branch gets an empty filePaths.
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                        String uriScheme = uri.getScheme();
                        // 返回的URI为"content"
                        if (uriScheme.equals("content")) {
                            // A content URI is resolved to a file path through its "_data" column.
                            // An item without a cursor, that column or a row is skipped.
                            String data = dataPathOf(uri);
                            if (data != null) {
                                addSharedPath(paths, data);
                            }
                        } // 返回的是"file"的时候直接处理
                        else if (uriScheme.equals("file")) {
                            // For "file" URIs the path is used directly. URIs with other schemes
                            // are ignored.
                            addSharedPath(paths, uri.getPath());
                        }
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent
                        .getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        ArrayList<Parcelable> files = extras
                                .getParcelableArrayList(Intent.EXTRA_STREAM);
                        // Each URI in the list goes through the same content or file handling as a
                        // single share.
                        for (Parcelable parcelable : files) {
                            Uri uri = (Uri) parcelable;
                            String uriScheme = uri.getScheme();
                            // 返回的URI为"content"。
                            if (uriScheme.equals("content")) {
                                String data = dataPathOf(uri);
                                if (data != null) {
                                    addSharedPath(paths, data);
                                }
                            } // 返回的是"file"的时候直接处理
                            else if (uriScheme.equals("file")) {
                                addSharedPath(paths, uri.getPath());
                            }
                        }
                    }
                }

                // filePaths holds String paths and may be empty when no URI could be resolved or
                // each one was excluded.
                this.filePaths = paths;
            }
        } else {
            // 没有Action则直接退出。
            finish();
            // Returning here skips all window and view setup after finishing.
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();

        // The window takes 95% of each display side, cut down to an int. On a 1080×1920 display
        // that gives 1026 wide and 1824 high.
        int height = (int) (display.getHeight() * 0.95);
        int width = (int) (display.getWidth() * 0.95);

        params.height = height;
        params.width = width;

        getWindow().setAttributes(params);

        emptyView = findViewById(android.R.id.empty);

        listView = (ActionSlideExpandableListView) findViewById(R.id.file_path_list);
        
        setTitle(R.string.app_name);

        confirmButton = (Button) findViewById(R.id.button_confirm);
        // "move" shows paste. "upload" or a share shows choose dir when a destination is being
        // picked, and upload otherwise.
        if (this.action.equals("move")) {
            confirmButton.setText(R.string.paste);
        } else {
            if (selectUploadDestination) {
                confirmButton.setText(R.string.choose_dir);
            } else {
                confirmButton.setText(R.string.upload);
            }
        }

        this.action.equals("send");

        initialized = true;

        // 初始化数据适配器。
        adapter = new DialogFileAdapter(this,dataList);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        
        // 文件载入。
        String username = SybedorApplication.userName;
        // The list is loaded only when a user is logged in. Otherwise a later RESULT_OK for
        // request code 1 triggers the reload in onActivityResult.
        if (isLoggedIn()) {
            reloadList();
        }
        
        findViewById(R.id.button_cancel).setOnClickListener(new DialogCancelListener(this));
        confirmButton.setOnClickListener(new DialogConfirmListener(this));
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }

    /** The file path in a content Uri's "_data" column, or null without a cursor, that column or a row. */
    private String dataPathOf(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex("_data");
            // getColumnIndex returns -1 when "_data" is missing, and moveToFirst is false for an
            // empty cursor. The finally block closes the cursor on every path.
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 将分享进来的文件路径加入上传列表，应用自身数据目录下的文件除外。
     */
    private void addSharedPath(ArrayList<String> paths, String path) {
        if (path != null) {
            try {
                // Both paths are made canonical, so symlinks or ".." segments cannot hide a file
                // inside the app's own data directory.
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir)
                        .getCanonicalPath();
                // Appending the separator keeps a sibling such as "/data/data/appX" from matching
                // a data dir of "/data/data/app". Only the directory itself and paths below it are
                // dropped.
                if (canonical.equals(dataDir)
                        || canonical.startsWith(dataDir + File.separator)) {
                    return;
                }
            } catch (IOException e) {
                // A path that cannot be made canonical is skipped, not added.
                return;
            }
        }
        // A null path skips the check above and is added to the list as null.
        paths.add(path);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.file_browser_dialog_content_view;
    }

    @Override
    public final int getMenuResId() {
        return 8;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request code 1 reloads the list. Other results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                reloadList();
                break;
            }
        }
    }

    /**
     * 刷新页面标题和确认按钮的状态。
     * 
     */
    private void reloadList() {
        String userName = FileUtil.getPrivateRoot(getCurrentPath());
        Bundle args = new Bundle();
        args.putString("load_data_order", sortOrder);
        // With select_part 1 the title is the net files string. Otherwise it is the livespace
        // string when FileUtil.getPrivateRoot returns empty, or the last segment of the current
        // path, so "/team/docs" gives "docs".
        setPageTitle(selectPart == 1 ? getString(R.string.ui_main_menu_show_net_files)
                : (TextUtils.isEmpty(userName) ? getString(R.string.livespace) : new File(
                        getCurrentPath()).getName()));

        if (!TextUtils.equals(getCurrentPath(), File.separator)) {
            int depth = KssFile.getDepth(getCurrentPath());
        }
        
        // The confirm button is enabled for every part except 3 and is never disabled here.
        if (selectPart!=3) confirmButton.setEnabled(true);
    }

    /**
     * 点击的是目录时进入该目录。
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // 当用户点击了某一个文件的时候。
        Object obj = parent.getItemAtPosition(position);
        // List items are cursors. A type value of 1 marks a folder, which is opened and reloaded.
        // Taps on other types do nothing, and onFileChosen is empty.
        if ((obj != null) && (obj instanceof Cursor)) {
            Cursor c = (Cursor) obj;
            if (c.getCount() > 0) {
                KssFile file = new KssFile(c);
                int type = file.getInt("type");

                if (type == 1) {
                    // go into next directory
                    String path = file.getPath();
                    navigateTo(path);
                    reloadList();
                    return;
                }
            }
        }
    }

    @Override
    protected final void showEmptyFolder() {
        // The empty view is updated according to whether the adapter has any rows. showLoading
        // shows the loading text, while this method and showEmptyState show the empty folder text.
        updateEmptyView(emptyView, adapter.getCount() == 0, R.string.empty_folder);
    }
    
    @Override
    protected final void showLoading() {
        updateEmptyView(emptyView, adapter.getCount() == 0, R.string.file_loading);
    }
    
    @Override
    protected final void showEmptyState() {
        updateEmptyView(emptyView, adapter.getCount() == 0, R.string.empty_folder);
    }

    @Override
    protected final void setSearchVisible(boolean visible) {
    }

    @Override
    protected final XFile getFileAt(int position) {
        return null;
    }

    @Override
    protected final String getPageName() {
        return "FileBrowserDialog";
    }
}
