/*
 * Shows the saved versions of one file, which arrives as the "xfile" intent extra, and lets the
 * user re-label or download any version. On start it shows the rows cached in the local database
 * for that file's xid, then asks the server for the list and swaps it in. Most results go through
 * the main-thread handler: code 2 stores the server list and redraws, 1 only redraws, 4 saves an
 * edited remark and reloads the cache, and 3 reports a failed download. The `list` field is the
 * same object the adapter draws, so changes to it appear only after `notifyDataSetChanged`.
 */
package cn.ks.yun.android.history;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.FileHistory;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.filebrowser.activity.FileBrowserBasicActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.NetworkHelpers;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.widget.CustomDialog;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.kss.ICallback;
import cn.ixdetor.android.kss.Result;
import cn.ixdetor.android.kss.TransInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileHistoryActivity extends FileBrowserBasicActivity {
    private ListView v_listview;
    private FileHistoryAdapter adapter;
    private DbUtils db;
    private String parentPath;
    private TransInfo transinfo;
    /**
     * Public because the adapter's constructor reads it, so it must be set before the adapter is
     * built, as `initData` does.
     */
    public XFile xfile;//当前应用中的文件信息
    /**
     * Only ever cleared and refilled, never reassigned, because the adapter keeps this exact
     * reference.
     */
    private List<FileHistory> list = new ArrayList<FileHistory>();
    ProgressDialog dialog;
    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, which
     * is the main thread; background callbacks post here to touch views and the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only this file's rows are replaced, as loadCache reads them by file_xid. There is
                // no break, so control falls into case 1 and the list redraws even when a
                // DbException was only printed.
                case 2:
                    try {
                        //1先清除当前文件的历史版本
                        db.delete(FileHistory.class, WhereBuilder.b("file_xid", "=", xfile.xid));

                        //2把所有历史版本插入数据库
                        db.saveAll(list);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 4://刷新缓存
                    DialogUtil.showShortToast(FileHistoryActivity.this, R.string.success_rename);
                    // The map is built in `doRemark`, so xid and version are boxed `Long` values
                    // and remark is a `String`.
                    Map<String, Object> remarkMap = (Map<String, Object>) msg.obj;
                    long fileXid = (Long) remarkMap.get("xid");
                    long fileVer = (Long) remarkMap.get("version");
                    L.i("刷新缓存，xid：" + fileXid);
                    String remark = (String) remarkMap.get("remark");
                    try {
                        //更新备注
                        FileHistory fileHistory = db.findFirst(Selector.from(FileHistory.class).where("file_xid", "=", fileXid).and("file_version", "=", fileVer));
                        fileHistory.remark = remark;
                        // Only the remark column is written, and `loadCache` then refills the list
                        // from the database so the row shows the new text.
                        db.update(fileHistory, "remark");
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    loadCache();
                    break;
                // Sent from `downLoadFile`'s service callback when the result carries an error.
                case 3:
                    DialogUtil.showShortToast(FileHistoryActivity.this, R.string.download_file_failed);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `initView` must come first, since `initData` attaches the adapter to the list view found
        // there.
        initView();
        initData();
        // Paired with the unregister in `onDestroy`.
        doRegisterRefreshReceiver();
    }

    @Override
    protected void normalItemClick(XFile xFile, int position) {

    }

    @Override
    protected void refreshDataStart() {

    }

    @Override
    protected void refreshDataSuccess(int execCode) {

    }

    @Override
    protected void refreshDataFailed() {

    }

    /**
     * The `orderChange` flag is not read. The "data" field of the reply is parsed as an array of
     * `FileHistory`. If that array is null or empty, the cached list stays on screen and nothing
     * is saved. Otherwise the list is replaced and message 2 persists it.
     */
    @Override
    protected void loadFromServer(boolean orderChange) {
        showLoading();
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("xid", xfile.xid);
        HttpClient.getInstance().post(this, URLConstant.URI_HISTORY_LIST, params, new RequestHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                hideLoading();
                String arrayStr = jsonObject.getString("data");
                List<FileHistory> tmp = JSONArray.parseArray(arrayStr, FileHistory.class);
                if (tmp != null && !tmp.isEmpty()) {
                    L.i("查询服务器的历史文件个数：" + tmp);
                    list.clear();
                    list.addAll(tmp);
                    //保存到数据库
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onFail(String errMsg) {
                hideLoading();
            }

        });
    }


    private void initView() {
        setTitle(R.string.hint_current_version);
        // Created here but never shown by this class.
        dialog = DialogUtil.progressDialog(this, R.string.loading_folder_tabs);
        v_listview = (ListView) findViewById(R.id.listview);
        v_listview.setOnItemClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        xfile = intent.getParcelableExtra("xfile");
        mCurrentSybedorFile = xfile;
        parentId = xfile.parent_xid;
        L.i("历史版本文件：" + xfile);
        parentPath = intent.getStringExtra("parent");
        //把parentPath转为mCurrentPath
        int index = parentPath.lastIndexOf("/");
        if (index == -1) {
            mCurrentPath = parentPath;
        } else {
            mCurrentPath = parentPath.substring(index);
        }
        L.i("mCurrentPath：" + mCurrentPath);
        db = SybedorApplication.dbUtils;
        adapter = new FileHistoryAdapter(this, list);
        v_listview.setAdapter(adapter);
        // The cache is loaded first so rows appear at once, and the server reply replaces them
        // later through message 2.
        loadCache();
        loadFromServer(true);
    }

    @Override
    public void loadCache() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //按照当前文件xid，查询所有历史文件
                    List<FileHistory> tmp = db.findAll(Selector.from(FileHistory.class).where("file_xid", "=", xfile.xid));
                    if (tmp != null) {
                        L.i("查询缓存的历史文件个数：" + tmp);
                        list.clear();
                        list.addAll(tmp);
                        handler.sendEmptyMessage(1);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_file_history;
    }

    @Override
    protected String getPageReportName() {
        return "message";
    }

    @Override
    public int getNeedServiceType() {
        return 8;
    }

    /**
     * Opens an edit dialog prefilled with the old remark and fully selected. On OK the text is
     * trimmed. Anything longer than 30 characters, say 31, shows a toast and keeps the dialog
     * open. Otherwise `doRemark` is called and the dialog closes.
     */
    public void remark(final long version, final String oldRemark) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View remarkDialogView = layoutInflater.inflate(R.layout.dialog_file_operation, null);
        final EditText remarkEdit = (EditText) remarkDialogView.findViewById(R.id.file_name);
        remarkEdit.setText(oldRemark);
        remarkEdit.setSelection(0, remarkEdit.getText().length());

        Dialog dialog = new CustomDialog.Builder(this).setTitle(getString(R.string.title_file_rename)).setView(remarkDialogView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String remark = remarkEdit.getText().toString().trim();
                    if (remark.length() > 30) {
                        showMsgToast(getString(R.string.hint_comment_length_tip));
                    } else {
                        doRemark(version, remark);
                        dialog.dismiss();
                    }
                }
            }).setNegativeButton(R.string.cancel, null).createDlg();
        dialog.show();
    }

    /**
     * Sends the file's xid, the chosen history version and the new remark. On success it hands the
     * same three values to the handler as message 4, and a failure does nothing.
     */
    private void doRemark(final long version, final String remark) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("xid", xfile.xid);
        params.put("fileVer", version);
        params.put("remark", remark);

        HttpClient.getInstance().post(this, URLConstant.URI_HISTORY_REMARK, params, new RequestHandler(this) {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Message msg = handler.obtainMessage();

                Map<String, Object> remarkMap = new HashMap<String, Object>(2);
                remarkMap.put("xid", xfile.xid);
                remarkMap.put("remark", remark);
                remarkMap.put("version", version);
                L.i("备注成功，xid：" + xfile.xid);
                msg.what = 4;
                msg.obj = remarkMap;
                handler.sendMessage(msg);
            }

            @Override
            public void onFail(String errMsg) {

            }
        });
    }


    /**
     * Builds a task from the current file's xid, parent, sha1, name and size, but with this row's
     * `file_version`. It is saved into the local folder that mirrors `parentPath` for the current
     * account.
     */
    public void downLoadFile(FileHistory fileHistory) {
        stopWatch();
        TransInfo transinfo = new TransInfo(xfile.xid + "", xfile.parent_xid, xfile.sha1, xfile.name, !xfile.isFile(), fileHistory.file_version, xfile.xsize);
        try {
            L.i("mTransService:" + mTransService + "  transinfo:" + transinfo + " xfile:" + xfile);
            File localFile = PathUtil.getInstance().getLocalFile(parentPath, getCurrentAccount());
            final String localParentPath = localFile.getAbsolutePath();//得到本地绝对路径
            setDownloadType(0);
            mTransService.addDownloadTask(false, getCurrentAccount(), new TransInfo[] {transinfo}, localParentPath, new ICallback.Stub() {
                @Override
                public void done(Result result) throws RemoteException {
                    if (result.getError() != null) {
                        handler.sendEmptyMessage(3);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Stored in a field because the base class's download flow later reaches
        // `doAddDirectDownloadTask`, which reads it.
        transinfo = getTransInfo(position);
        stopWatch();
        if (NetworkHelpers.isNetworkAvailable(this)) {
            downloadFile(false);
        } else {
            showMsgToast(getString(R.string.tip_network_disconnect));
        }

    }

    /**
     * Gives the same fields as in `downLoadFile`. Only the version comes from the row, and a
     * position outside the list throws.
     */
    @NonNull
    public TransInfo getTransInfo(int position) {
        FileHistory fileHistory = list.get(position);
        return new TransInfo(xfile.xid + "", xfile.parent_xid, xfile.sha1, xfile.name, !xfile.isFile(), fileHistory.file_version, xfile.xsize);
    }

    @Override
    protected void doAddDirectDownloadTask(final String parentPath, final String fileName) {
        try {
            setDownloadType(2);
            File localFile = PathUtil.getInstance().getLocalFile(parentPath,
                getCurrentAccount());
            final String localParentPath = localFile.getAbsolutePath(); // 得到本地绝对路径
            mTransService.addDownloadTask(true, getCurrentUserAccount(),
                new TransInfo[] {transinfo}, localParentPath,
                new ICallback.Stub() {
                    @Override
                    public void done(Result result)
                        throws RemoteException {
                        handleFileOperationCallback(1,
                            fileName, result);
                    }
                });
        } catch (Exception e) {
            L.e("add direct file download operation failed" + e);
        }
    }

    @Override
    protected XFile getOprationFile(int position) {
        return xfile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterRefreshReceiver();
    }

}
