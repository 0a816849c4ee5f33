/*
 * Shows upload tasks on page 0 and download tasks on page 1 of a PagedView. Each page lists rows
 * from a content-provider Cursor filtered by task type and, when one is set, by the current
 * account. The title radio buttons scroll the pager, and onPageChanged then moves the indicator,
 * recolours the titles and sets their checked state. Tapping a row pauses or resumes its task
 * through mTransService, or opens a finished download. checkRunIn3g, run when mRefresHandler gets
 * message 1, broadcasts ACTION_TRANS_NOTIFICATION warnings about transfers on mobile data. The two
 * cursors are opened in onCreate and closed in onDestroy.
 */
package cn.ks.yun.android.transport;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.ks.yun.android.R;
import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.ShareUtils;
import cn.ks.yun.widget.CustomDialog;
import cn.ks.yun.widget.PagedAdapter;
import cn.ks.yun.widget.PagedView;
import cn.ixdetor.android.kss.ICallback;
import cn.ixdetor.android.kss.KssTransService;
import cn.ixdetor.android.kss.Result;
import cn.ixdetor.android.kss.TransItem;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Util;

import com.sybedor.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TransportActivity extends BasicActivity implements View.OnClickListener, Animation.AnimationListener, AdapterView.OnItemClickListener, PagedView.OnPagedViewChangeListener {

    //标题栏
    private RadioButton mTitleTransing;
    private RadioButton mTitleFinished;

    /**
     * The indicator view slides horizontally under the title buttons to mark the visible page.
     */
    private View indicator;
    //上传列表
    private ListView mUploadList = null;
    /**
     * This cursor backs the upload list's adapter and is closed in onDestroy. The download cursor
     * below follows the same rule.
     */
    private Cursor mUploadCursor;

    //下载列表
    private ListView mDownloadList = null;
    private TransAdapter mDownloadAdapter;
    private Cursor mDownloadCursor;

    private List<View> mViews;
    private PagedView mPager;
    private String mAccount;

    ObjectAnimator translateAnimation = null;

    /**
     * Created with no arguments, the Handler binds to the looper of the thread that builds the
     * activity. Only what == 1 is acted on.
     */
    private Handler mRefresHandler = new Handler( ){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                checkRunIn3g();
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };
    
    /**
     * Set to true once the NOTIFY_RUN_IN_3G warning has been broadcast and back to false once
     * NOTIFY_CANCEL is sent, so each warning goes out once per change, not on every check.
     */
    private boolean m3gNotified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTextView();
        // initViews must run before initList, because initList sets the adapter and listener on
        // mPager.
        initViews();
        initList();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageChanged(PagedView pagedView, int oldPage, int newPage) {
        changeTitleState(newPage);

        // On page 0 the indicator moves back to x = 0. Otherwise it moves by the first title's
        // width, which puts it under the second title. Both moves take 50 ms.
        if(newPage==0){
            /* 上传 */
            int endPos = 0;
            ObjectAnimator.ofFloat(indicator, View.TRANSLATION_X, endPos).setDuration(50).start();
            mUploadList.requestFocus();
            mTitleTransing.setTextColor(getResources().getColor(R.color.text_highlight));
            mTitleFinished.setTextColor(getResources().getColor(R.color.text_normal));
        }else{
            /* 下载 */
            int endPos =  mTitleTransing.getWidth();
            ObjectAnimator.ofFloat(indicator, View.TRANSLATION_X, endPos).setDuration(50).start();
            mDownloadList.requestFocus();
            mTitleTransing.setTextColor(getResources().getColor(R.color.text_normal));
            mTitleFinished.setTextColor(getResources().getColor(R.color.text_highlight));
        }

    }

    @Override
    public void onStartTracking(PagedView pagedView){

    }

    @Override
    public void onStopTracking(PagedView pagedView){

    }

    /**
     * Page numbers other than 0 and 1 leave both buttons as they are.
     */
    private void changeTitleState(int page) {
        if (page == 0) {
            mTitleTransing.setChecked(true);
            mTitleFinished.setChecked(false);
        } else if (page == 1) {
            mTitleTransing.setChecked(false);
            mTitleFinished.setChecked(true);
        }
    }

    private void initTextView(){
        mTitleTransing = (RadioButton)findViewById(R.id.title_transing);
        mTitleFinished = (RadioButton)findViewById(R.id.title_finished);
        indicator = findViewById(R.id.indicator);
        mTitleTransing.setOnClickListener(this);
        mTitleFinished.setOnClickListener(this);
        // The first title starts checked so the titles match the pager's first page.
        changeTitleState(0);
    }

    private String getMIMEType(File f) {
        String type = "*/*";
        String ext = Util.getExtFromFilename(f.getName());
        if (!TextUtils.isEmpty(ext)) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (!TextUtils.isEmpty(mimeType)) {
                type = mimeType;
            }
        }
        return type;
    }

    /**
     * Returns silently for a null or missing file, so callers need not check first.
     */
    protected void openFile(File f ,Context context) {
        if (f == null || !f.exists()) {
            return;
        }
        String type = getMIMEType(f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK allows the start when the passed context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(ShareUtils.getUriForFile(context, f), type);
        // The URI comes from ShareUtils.getUriForFile, and this flag grants the viewer read access
        // to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("TransportActivity", "open file failed", e);
            //打开失败
            String msg = getString(R.string.no_app_to_open, f.getName());
            DialogUtil.showLongToast(this, msg);
        }
    }

    private void initViews(){
        mPager = (PagedView)findViewById(R.id.pagedView);
        setTitle(R.string.transport_title);
    }

    private void initList(){
        mAccount = getCurrentAccount();

        // Both pages inflate the same layout, so each list is found through its own page root. A
        // lookup on the activity could not tell the two trans_list_view views apart.
        mViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        View upload = inflater.inflate(R.layout.trans_page_list, null);
        View download = inflater.inflate(R.layout.trans_page_list, null);
        mViews.add(upload);
        mViews.add(download);
        // The adapter always returns the two prebuilt pages and ignores convertView. Item ids are
        // just positions.
        mPager.setAdapter(new PagedAdapter() {
            @Override
            public int getCount() {
                return mViews.size();
            }

            @Override
            public View getItem(int position) {
                return mViews.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return mViews.get(position);
            }
        });
        mPager.setOnPageChangeListener(this);

        //----------------------------上传列表-------------------------------

        //获取上传列表
        mUploadList = (ListView) upload.findViewById(R.id.trans_list_view);

        //---------将正在上传的任务放在mUploadCursor中------------
        StringBuilder where = new StringBuilder(50).append("task_type").append(" = ")
                .append(TransItem.TASK_UPLOAD);
        String[] whereArgs = null;
        // With an account, the filter becomes "task_type = <TASK_UPLOAD> and account = ?" with
        // mAccount bound to the placeholder. With an empty account, rows from every account are
        // listed.
        if (!TextUtils.isEmpty(mAccount)) {
            where.append(" and ").append("account").append(" = ?");
            whereArgs = new String[] { mAccount };
        }

        mUploadCursor = getContentResolver().query(
                TransItem.getContentUri(),
                null,
                where.toString(),
                whereArgs,
                null);

        mUploadList.setAdapter(new TransAdapter(mAccount, TransportActivity.this, mUploadCursor));
        mUploadList.setOnItemClickListener(this);

        //----------------------------下载列表-------------------------------
        where = new StringBuilder(50).append("task_type").append(" = ")
                .append(TransItem.TASK_DOWNLOAD);
        // No new whereArgs is made here. The upload query's array already holds mAccount, and it
        // is non-null exactly when this branch adds the placeholder.
        if (!TextUtils.isEmpty(mAccount)) {
            where.append(" and ").append("account").append(" = ?");
        }

        mDownloadList = (ListView) download.findViewById(R.id.trans_list_view);
        // The sort order "-finished_time" orders rows by the negated value, so larger
        // finished_time values come first.
        mDownloadCursor = getContentResolver().query(
                TransItem.getContentUri(),
                null,
                where.toString(),
                whereArgs,
                "-finished_time");
        mDownloadAdapter = new TransAdapter(mAccount, TransportActivity.this, mDownloadCursor);
        mDownloadList.setAdapter(mDownloadAdapter);
        mDownloadList.setOnItemClickListener(this);

        mDownloadList.setFastScrollEnabled(false);
        mUploadList.setFastScrollEnabled(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Object item = parent.getItemAtPosition(position);

        // Only cursor-backed items are handled, and a cursor with no rows is ignored.
        if (item != null && (item instanceof Cursor)) {
            Cursor c = (Cursor)item;
            if (c.getCount() > 0) {
                if (parent == mUploadList) {// 当前处于上载列表
                    try{
                        // The TransItem is read from the cursor's current row.
                        TransItem file = new TransItem(c);
                        // STATUS_RUNNING and STATUS_WAITING pause the task, STATUS_PAUSED and STATUS_FAILED resume it.
                        // Other statuses do nothing. The empty callbacks ignore the result.
                        switch (file.getInt("status")) {
                        case TransItem.STATUS_RUNNING:
                        case TransItem.STATUS_WAITING:
                            // mTransService is a remote service, so every call can throw
                            // RemoteException. One catch below covers both the pause and resume
                            // calls in this branch.
                            mTransService.pauseTask(mAccount, file.getInt("_id"), new ICallback.Stub() {
                                @Override
                                public void done(Result result) throws RemoteException {
                                }
                            });
                            break;
                        case TransItem.STATUS_PAUSED:
                        case TransItem.STATUS_FAILED:
                            mTransService.resumeTask(mAccount, file.getInt("_id"), new ICallback.Stub() {
                                @Override
                                public void done(Result result) throws RemoteException {
                                }
                            });
                            break;
                        }
                    }
                    catch (RemoteException e){
                        Log.e("TransportActivity", "pauseTask", e);
                    }
                } else { //当前处于下载列表
                    // The download branch also opens finished files, and each remote call here has
                    // its own try block.
                    TransItem transItem = new TransItem(c);
                    int status = transItem.getInt("status");

                    switch (status){
                    case TransItem.STATUS_RUNNING:
                    case TransItem.STATUS_WAITING:
                        try {
                            mTransService.pauseTask(mAccount, transItem.getInt("_id"), new ICallback.Stub() {
                                @Override
                                public void done(Result result) throws RemoteException {
                                }
                            });
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TransItem.STATUS_PAUSED:
                    case TransItem.STATUS_FAILED:
                        try {
                            mTransService.resumeTask(mAccount, transItem.getInt("_id"), new ICallback.Stub() {
                                @Override
                                public void done(Result result) throws RemoteException {
                                }
                            });
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    // STATUS_SUCCEED opens the file at local_path + "/" + file_name, or shows a toast
                    // if that file no longer exists.
                    case TransItem.STATUS_SUCCEED:
                        String path = transItem.getString("local_path") + "/" +
                                transItem.getString("file_name");
                        File f = new File(path);
                        if (!f.exists()) {
                            String msg = getString(R.string.trans_file_missing);
                            DialogUtil.showLongToast(this, msg);
                        } else {
                            openFile(new File(path),this);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both checks are needed because a content-resolver query can return null.
        if (mUploadCursor != null) {
            mUploadCursor.close();
        }
        if (mDownloadCursor != null) {
            mDownloadCursor.close();
        }
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_transport;
    }

    @Override
    public int getNeedServiceType() {
        return 8;
    }

    @Override
    protected void onServiceConnected(int type) {}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
        // The title and message here are placeholders. onPrepareDialog replaces them before each
        // showing to match the visible page.
        case 1234:
            dlg = new CustomDialog.Builder(this).setTitle(R.string.trans_clear_finished)
            .setMessage(R.string.trans_clear_finished)
            .setPositiveButton(R.string.confirm,
                    mRemoveConfirmListener).setNegativeButton(R.string.cancel, null).createDlg();

            break;
        default:
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }
    /**
     * Removes every finished task of the visible page's type for mAccount, passing a null
     * callback.
     */
    DialogInterface.OnClickListener mRemoveConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            try{
                if (mPager.getActualCurrentPage() == 0) {
                    mTransService.removeAllFinishedTask(mAccount, TransItem.TASK_UPLOAD, null);
                } else {
                    mTransService.removeAllFinishedTask(mAccount, TransItem.TASK_DOWNLOAD, null);
                }

                // The dialog is dismissed only after the remote call succeeds. On RemoteException
                // it stays open, and the page index is logged.
                dialog.dismiss();
            }
            catch (RemoteException e){
                Log.v("TransportActivity", "TabID = " + mPager.getActualCurrentPage(), e);
            }
        }
    };
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case 1234:
            // The cast assumes dialog 1234 is always the CustomDialog built in onCreateDialog.
            CustomDialog imd = (CustomDialog)dialog;
            if (mPager.getActualCurrentPage()==0) {
                imd.setTitle(getString(R.string.trans_clear_upload_title));
                imd.setMessage(getString(R.string.trans_clear_upload_message));
            }else {
                imd.setTitle(getString(R.string.trans_clear_download_title));
                imd.setMessage(getString(R.string.trans_clear_download_message));
            }
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onClick(View v){
        int count = 0;
        if (mPager.getActualCurrentPage()==0) {
            count = mUploadList.getCount();
        }else {
            count = mDownloadList.getCount();
        }

        // Tapping a title only scrolls the pager. The title state is updated later by
        // onPageChanged.
        switch(v.getId()){
        case R.id.title_transing:
            mPager.smoothScrollToPage(0);
            break;
        case R.id.title_finished:
            mPager.smoothScrollToPage(1);
            break;
        default:
            ;
        }
    }

    /**
     * Returns false as soon as any row is STATUS_RUNNING or STATUS_WAITING. An empty list gives true. The
     * shared cursor is left past its last row.
     */
    private boolean isALLPause(){
        boolean isALLPause = true;
        Cursor cursor;
        // The cursor checked is the one for the visible page.
        if (mPager.getActualCurrentPage()==0) {
            cursor = mUploadCursor;
        }else {
            cursor = mDownloadCursor;
        }
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int statusColumn = cursor.getColumnIndex("status");
            int status = cursor.getInt(statusColumn);
            if(status == TransItem.STATUS_WAITING || status == TransItem.STATUS_RUNNING){
                isALLPause = false;
            }
            cursor.moveToNext();
        }
        return isALLPause;
    }
    
    private void checkRunIn3g(){
        //检测当前是否处于3g上传状态
        boolean isWifi = NetworkHelpers.isNetworkAvailable(this, false, false);
        boolean isOk = NetworkHelpers.isNetworkAvailable(this);
        boolean is3g;
        // is3g is true only when the one-argument availability check passes and the three-argument
        // check fails.
        if(isOk && !isWifi) is3g = true;
        else is3g = false;
        
        if(is3g){
            // The NOTIFY_RUN_IN_3G warning is broadcast once while any task is active on mobile data. When all
            // tasks are paused, NOTIFY_CANCEL clears it, but only if the warning was sent.
            if(!isALLPause()){
                if(!m3gNotified){
                    Intent intent = new Intent(KssTransService.ACTION_TRANS_NOTIFICATION);
                    intent.putExtra("notify_type", KssTransService.NOTIFY_RUN_IN_3G);
                    sendBroadcast(intent);
                    m3gNotified = true;
                }
            }else{
                // isALLPause scans the cursor again here.
                if(isALLPause() && m3gNotified){
                    Intent intent = new Intent(KssTransService.ACTION_TRANS_NOTIFICATION);
                    intent.putExtra("notify_type", KssTransService.NOTIFY_CANCEL);
                    sendBroadcast(intent);
                    m3gNotified = false;
                }
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(mPager!=null){
            if(mPager.getActualCurrentPage()==0){
                changeTitleState(0);
            }else{
                changeTitleState(1);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    protected String getPageReportName() {
        return mPager.getActualCurrentPage() == 0 ?
                "Transferring" : "Transferred";
    }
}
