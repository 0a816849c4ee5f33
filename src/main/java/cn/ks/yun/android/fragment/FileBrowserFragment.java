/*
 * Shows the files of one folder (xid from arguments) in a slide-expandable list, with
 * pull-to-refresh and load-more on scroll. Pages come from the server by cursor: the first request
 * (offset 0) uses a PAGE_LIST URL, and later ones use the CONTINUE URL with the saved cursor.
 * activity.mSelectPart chooses between the cage and shared URL pairs. Both server pages and cached
 * database rows reach the list through mHandler messages: 13 applies rows and chains to 10, which
 * hides the progress dialog and footer, while 11 handles a failed request. Selection, sorting,
 * role and item actions are delegated to the host activity.
 */
package cn.ks.yun.android.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.bean.XFileResponse;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.filebrowser.activity.FileBrowserBasicActivity;
import cn.ks.yun.android.filebrowser.activity.FileBrowserCursorAdapter;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.NetworkHelpers;
import cn.ks.yun.widget.SlideExpandableList.ActionSlideExpandableListView;
import cn.ks.yun.widget.SlideExpandableList.SlideExpandableListAdapter;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.log.Log;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserFragment extends FileBaseFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener
        , ActionSlideExpandableListView.OnActionClickListener , PtrHandler {

    /**
     * Created in initHandler on the main thread. Codes: 13 applies the rows in obj (arg1 1 clears
     * the list first), 11 follows a failed request, and 10 ends a load.
     */
    private Handler mHandler;
    /**
     * Shown while a load-more request runs; its visibility also stops onScrollStateChanged from
     * starting a second load-more.
     */
    private View footerView;
    private ActionSlideExpandableListView mListView;
    public FileBrowserCursorAdapter mAdapter;
    protected ProgressDialog progressDialog = null;
    /**
     * Rows backing mAdapter; changed by message 13, and cleared directly by loadFromServer when
     * del is true.
     */
    public List<XFile> list = new ArrayList<>();

    /**
     * Folder id sent with every page request.
     */
    private long xid;

    /**
     * xid goes into the arguments Bundle so it survives fragment recreation; onCreate reads it
     * back.
     */
    public static FileBrowserFragment getInstance(long xid){
        FileBrowserFragment instance = new FileBrowserFragment();
        Bundle data = new Bundle();
        data.putLong("xid", xid);
        instance.setArguments(data);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i("filebrowserFragment  onCreate");
        Bundle arguments = getArguments();
        // Without arguments, xid stays 0.
        if (arguments!=null){
            xid = arguments.getLong("xid");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getContentViewID(), container, false);
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i("filebrowserFragment  onActivityCreated");
        // Order matters: initView creates mAdapter, mPtrFrame and progressDialog used by
        // loadFromServer, and mHandler must exist before any response posts to it.
        initView();
        initHandler();
        initData(true);
    }

    private View mEmptyView;

    private void initView() {
        activity.mTooBarLayout.setVisibility(View.VISIBLE);
        footerView = activity.getLayoutInflater().inflate(R.layout.listview_footview, null);
        footerView.setVisibility(View.GONE);
        mListView = findViewById(R.id.lv_share);
        mAdapter = new FileBrowserCursorAdapter(activity, list);
        mEmptyView = findViewById(android.R.id.empty);
        mPtrFrame = findViewById(R.id.pull_frame);
        mPtrFrame.setPtrHandler(this);
        mListView.setEmptyView(mEmptyView);
        mListView.addFooterView(footerView);
        // Wraps mAdapter, with the two view ids for each row's operation menu.
        SlideExpandableListAdapter slideAdapter = new SlideExpandableListAdapter(
                mAdapter, R.id.file_operation_bar_icon, R.id.file_menu_container);
        mListView.setAdapter(slideAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setItemActionListener(this, FileBrowserBasicActivity.btnIds);
        progressDialog = DialogUtil.progressDialog(activity, R.string.loading);
    }
    /**
     * Counts raw items received since the last reset; it is only used to tell a first-page request
     * (0) from a continuation.
     */
    private int currentOffset;
    /**
     * Set from has_more in each response; while true it blocks load-more in onScrollStateChanged.
     */
    private boolean mIsNoMoreData;

    @Override
    public void initData(boolean del) {
        currentOffset = 0;
        loadFromServer(del);
    }

    /**
     * Cursor from the latest response, sent with CONTINUE requests.
     */
    private String mPageCursor;
    private PtrClassicFrameLayout mPtrFrame;

    private void loadFromServer(final boolean del){
        if (activity==null)return;
        activity.resetUIByRole();
        // On a fresh load the old rows disappear immediately, before the response arrives; the
        // dialog shown here is dismissed by message 10 or by onFail.
        if (del){
            list.clear();
            mAdapter.notifyDataSetChanged();
            progressDialog.show();
            currentOffset = 0;
        }
        String url;
        Map<String,Object> params = new HashMap<>();
        // For example, mSelectPart 1 with currentOffset 0 posts to CAGE_PAGE_LIST without a
        // cursor; any other mSelectPart uses the shared URLs.
        if (activity.mSelectPart == 1){
            if (currentOffset==0){
                url = URLConstant.URI_EKP_CAGE_PAGE_LIST;
            }else {
                url = URLConstant.URI_EKP_CAGE_PAGE_CONTINUE;
                params.put("cursor",mPageCursor);
            }
        }else {
            if (currentOffset==0){
                url = URLConstant.URI_EKP_SHARED_PAGE_LIST;
            }else {
                url = URLConstant.URI_EKP_SHARED_PAGE_CONTINUE;
                params.put("cursor",mPageCursor);
            }
        }
        params.put("xid",xid);
        params.put("sortBy",activity.mCurrentOrderType);
        params.put("order",activity.mCurrentOrder);
        HttpClient.getInstance().post(activity, url, params,new RequestHandler(activity) {

            @Override
            public void onSuccess(JSONObject json) {
                // fastjson's static parseObject turns the "data" field of the reply into an
                // XFileResponse.
                XFileResponse response = JSONArray.parseObject(json.getString("data"),XFileResponse.class);
                mPageCursor = response.getCursor();
                List<XFile> datas = response.getResult();
                List<XFile> tmp = activity.wrapXFiles(datas);
                // The offset grows by the raw page size, not by tmp, so it moves past 0 even when
                // filtering removes every row.
                currentOffset += datas.size();
                mIsNoMoreData = !response.isHas_more();
                // The activity receives the filtered rows and the del flag before this fragment's
                // own list is updated through the handler.
                activity.setData(tmp, del, activity.mSelectPart);
                // The page came back non-empty but local filtering removed every item. When the
                // server has more, the next page is requested with the saved cursor.
                if (tmp.isEmpty()){
                    if (datas!=null&&!datas.isEmpty()&&!mIsNoMoreData){  // 由于本地过滤数据导致空
                        loadFromServer(false);
                    }else if (!del){
                        DialogUtil.showLongToast(SybedorApplication.getInstance(),R.string.help_no_more_data);
                        mHandler.sendEmptyMessage(13);
                    }else {
                        // An empty first page still sends 13 with arg1 1, which clears the list so
                        // the empty view appears.
                        refreshGroup(tmp,del);
                    }
                }else {
                    refreshGroup(tmp,del);
                }
            }

            @Override
            public void onFail(String msg) {
                // On failure, the dialog is dismissed, cached database rows are shown instead, and
                // message 11 hides the footer.
                progressDialog.dismiss();
                loadCache();
                mHandler.sendEmptyMessage(11);
            }
        });
    }
    /**
     * arg1 1 replaces the list and 0 appends; for example, a second page of 20 rows with del false
     * adds them after the existing rows.
     */
    public void refreshGroup(List<XFile> tmp, boolean del) {
        Message message = mHandler.obtainMessage();
        message.what = 13;
        message.obj = tmp;
        message.arg1 = del?1:0;
        mHandler.sendMessage(message);
    }

    @Override
    public void loadCache() {
        if (activity==null){
            return;
        }
        L.i("activity ->"+activity);
        // In group mode, rows with is_share != 0 are selected; otherwise rows with is_share = 0.
        final String cShare = activity.isGroup()?"!=":"=";
        // The database query runs off the main thread; its rows are posted with arg1 1 so they
        // replace the list. On DbException the error is only logged and no message is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Selector selector;
                    selector = Selector.from(XFile.class);
                    // 自己的
                    selector.where("account", "=", activity.mCurrentUserAccount);
                    // Filters on activity.parentId, not on this fragment's xid.
                    selector.and("parent_xid", "=", activity.parentId).and("is_share",cShare,0);
                    L.d("self file:" + selector.toString());
                    List<XFile> tmp = Dao.getInstance(activity).findAll(selector);
                    Message message = mHandler.obtainMessage(13);
                    message.obj = tmp;
                    message.arg1 = 1;
                    mHandler.sendMessage(message);
                } catch (DbException e) {
                    e.printStackTrace();
                    L.e(e.getMessage());
                }
            }
        }).start();

    }


    public int getContentViewID() {
        return R.layout.share_sybedor_content;
    }

    private void initHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // obj is null for messages 10 and 11, and for the 13 sent when no more data
                // exists, hence the null check below.
                List<XFile> tmp = (List<XFile>) msg.obj;
                int cmd = msg.what;
                switch (cmd) {
                    case 13:
                        // In search mode, the search is run again after every load.
                        if (activity.getModle()== FileBrowserBasicActivity.Modle.SEARCH){
                            activity.doSearch(true);
                        }
                        if (tmp != null) {
                            if (msg.arg1==1) list.clear();
                            list.addAll(tmp);
                            mAdapter.resetFileLock();
                            mAdapter.notifyDataSetChanged();
                        }
                        // Ends the pull-to-refresh indicator on every 13, whether or not rows came
                        // with it.
                        mPtrFrame.refreshComplete();
                        // Chains to 10, so the dialog and footer hide after each applied result.
                        sendEmptyMessage(10);
                        break;
                    case 11:
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        if (footerView != null)
                            footerView.setVisibility(View.GONE);
                        break;
                    case 10:
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        mListView.collapse();
                        if (footerView != null)
                            footerView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            };
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void collapse(){
        if (mListView!=null){
            mListView.collapse();
        }
    }

    @Override
    public XFile getOprationFile(int position) {
        // Indexes list directly with no bounds check; the caller must pass a valid row position.
        return list.get(position);
    }


    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pull-to-refresh is allowed only when the list cannot scroll further up, that is, at the
        // top.
        return !mListView.canScrollVertically(-1);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        initData(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The footer row has position list.size(), so this guard ignores taps on it.
        if (list != null && position < list.size()) {
            XFile file = list.get(position);
            switch (activity.getModle()) {
                case MULTISELECT:
                    long xid = file.xid;
                    ImageView check = view
                            .findViewById(R.id.file_check_util_chbx);
                    // Toggles the id in the activity's selection and swaps the checkbox image on
                    // this row directly, then the title shows the new count.
                    if (activity.getSelected().contains(xid)) {
                        check.setImageResource(R.drawable.checkbox_nor);
                        //cancel the select status
                        activity.removeSelected(xid);
                    } else {
                        check.setImageResource(R.drawable.checkbox_select);
                        //select the item
                        activity.addSelected(file.xid);
                    }
                    activity.setTitle(getString(R.string.file_selected,activity.getSelected().size()));
                    break;
                default:
                    // Outside multiselect, the tapped file becomes the activity's current file and
                    // the click is handled there.
                    activity.mCurrentSybedorFile = file;
                    activity.normalItemClick(file, position);
                    break;
            }
        }
    }

    /**
     * Position of the last visible row, footer included, updated on every onScroll.
     */
    private int visibleLastIndex;
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (mAdapter == null) {
            return;
        }
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                int itemsLastIndex = mAdapter.getCount() - 1;
                mAdapter.setScrollState(false);
                // The footer sits after all adapter rows, so its position equals the adapter
                // count; for example, with 20 rows lastIndex is 20. Loading more needs the footer
                // in view, no load already running (footer hidden), the last opened row not at
                // that position, and more data on the server.
                final int lastIndex = itemsLastIndex + 1;
                if (visibleLastIndex == lastIndex && footerView != null
                        && footerView.getVisibility() != View.VISIBLE
                        && mListView.getLastOpenPosition() + 1 != lastIndex && !mIsNoMoreData) {
                    Log.i("LOADMORE", "loading...");
                    // Offline, HttpClient.post answers nothing, so the footer would stay shown.
                    if (NetworkHelpers.isNetworkAvailable(activity))
                        footerView.setVisibility(View.VISIBLE);
                    // The request is still made when offline; only the footer stays hidden.
                    loadFromServer(false);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                // The adapter is flagged as scrolling during fling or touch scroll; on idle the
                // flag is set back to false.
                mAdapter.setScrollState(true);
                break;

            default:
                break;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads cached rows, replacing the list through message 13.
        loadCache();
        MiStatInterface.recordPageStart(activity, "filefragment");
    }

    @Override
    public void onClick(View itemView, View clickedView, int position) {
        // Row menu actions are passed straight to the activity.
        activity.onClick(itemView, clickedView, position);
    }

    /**
     * true adds every xid currently in list to the selection, false clears it; then the title
     * count and all rows are redrawn.
     */
    public void selectAll(boolean isSelectAll) {
        if (isSelectAll){
            for (XFile xFile : list){
                activity.addSelected(xFile.xid);
            }
        }else {
            activity.clearSelected();
        }
        L.i("activity.getSelected:" + activity.getSelected().size());
        activity.setTitle(getString(R.string.file_selected,
                activity.getSelected().size()));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning true consumes the long press, so no item click follows it.
        activity.entreEditMode();
        return true;
    }
}
