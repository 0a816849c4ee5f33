/*
 * Shows a ViewPager with up to two file lists: page 0 holds the shared group files and page 1,
 * built only for non-admin logins, holds the user's own files. Each list loads from the server in
 * pages, with a full reload for pull-to-refresh and a cursor-based continue request when the
 * footer row scrolls into view. Server and database results are not applied directly; they are
 * posted as Key messages to mHandler, which updates selfFiles or groupFiles and then refreshes the
 * adapter. A failed request falls back to rows cached in the local database. The fragment shares
 * state with IndexActivity, reading its parentId, sort settings and selected part and passing
 * loaded data back through setData.
 */
package cn.ks.yun.android.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.bean.XFileResponse;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.filebrowser.activity.FileBrowserBasicActivity;
import cn.ks.yun.android.filebrowser.activity.FileBrowserCursorAdapter;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.transport.TransPagerAdapter;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.NetworkHelpers;
import cn.ks.yun.widget.SlideExpandableList.ActionSlideExpandableListView;
import cn.ks.yun.widget.SlideExpandableList.SlideExpandableListAdapter;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSON;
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

/**
 * One instance serves as listener for both lists and the pager, so every callback decides which
 * list it is acting on from the pager's current page through isGroup(), not from the view passed
 * in.
 */
public class IndexFragment extends FileBaseFragment implements ViewPager.OnPageChangeListener,AbsListView
        .OnScrollListener,AdapterView.OnItemClickListener,ActionSlideExpandableListView.OnActionClickListener,PtrHandler{
    private View groupContainer;
    private View selfContainer;
    private ViewPager mPager;
    /**
     * Pages handed to TransPagerAdapter: index 0 is the group container and index 1, when present,
     * the self container.
     */
    private ArrayList<View> mViews=new ArrayList<>();
    private TransPagerAdapter mPagerAdapter;
    private ActionSlideExpandableListView mGroupListView;
    private ActionSlideExpandableListView mSelfListView;
    private FileBrowserCursorAdapter mGroupAdapter;
    private FileBrowserCursorAdapter mSelfAdapter;
    /**
     * Reset to 0 on every full reload and increased by the size of each server page; the field is
     * shared by both lists.
     */
    private int currentPageOffset;//刷新偏移.
    /**
     * The footer's visibility also serves as a loading flag: onScrollStateChanged starts a
     * continue request only while it is not VISIBLE, and every handler message hides it again.
     */
    private View groupFooterView;
    private View selfFooterView;
    private ProgressDialog groupProgressDialog;
    private ProgressDialog selfProgressDialog;
    private IndexActivity activity;
    /**
     * Index of the last row on screen, footer included, kept up to date by onScroll.
     */
    private int visibleLastIndex;
    private Handler mHandler;
    /**
     * Number of continue pages loaded into the self list since the last full reload; the handler
     * uses it to choose the scroll position.
     */
    private int selfPageNo;
    /**
     * Cursor from the most recent response of either list, sent back as "cursor" with continue
     * requests.
     */
    private String pageCursor;
    private View mGroupEmptyView;
    private View mSelfEmptyView;

    private PtrClassicFrameLayout mGroupPtrFrame;
    private PtrClassicFrameLayout mSelfPtrFrame;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getContentViewID(),container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires the host to be an IndexActivity, whose fields are read throughout.
        this.activity=(IndexActivity)getActivity();
        // initView must run before initData, because the loaders use the adapters and progress
        // dialogs that it creates.
        initView();
        initData(true);
        initHandler();
    }
    /**
     * Backing lists handed to the two adapters; only the handler adds to them or clears them,
     * followed by notifyDataSetChanged.
     */
    private List<XFile> selfFiles=new ArrayList<>();
    private List<XFile> groupFiles=new ArrayList<>();
    private void initView() {
        mPager=(ViewPager)findViewById(R.id.viewpager);
        mViews=new ArrayList<>();
        LayoutInflater inflater=activity.getLayoutInflater();
        groupContainer=inflater.inflate(R.layout.iframe_file_listview,null);
        groupFooterView=inflater.inflate(R.layout.ll_loading,null);
        // Starting INVISIBLE rather than VISIBLE lets the first load-more check pass.
        groupFooterView.setVisibility(View.INVISIBLE);
        mViews.add(groupContainer);
        // The adapter starts with the group page only; the self page is appended below when it is
        // built.
        mPagerAdapter=new TransPagerAdapter(mViews);
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);

        mGroupListView=(ActionSlideExpandableListView)groupContainer.findViewById(R.id.myList);
        mGroupAdapter=new FileBrowserCursorAdapter(activity,groupFiles);
        mGroupEmptyView=groupContainer.findViewById(android.R.id.empty);
        mGroupPtrFrame=(PtrClassicFrameLayout)groupContainer.findViewById(R.id.ptr_store_frame);
        mGroupPtrFrame.setPtrHandler(this);
        // Makes a horizontal page swipe start no pull-to-refresh.
        mGroupPtrFrame.disableWhenHorizontalMove(true);
        mGroupListView.setEmptyView(mGroupEmptyView);
        // The footer sits at the adapter position equal to the file count, one past the last file.
        mGroupListView.addFooterView(groupFooterView);

        SlideExpandableListAdapter groupSlideAdapter=new SlideExpandableListAdapter(mGroupAdapter,R.id
                .file_operation_bar_icon,R.id.file_menu_container);
        mGroupListView.setAdapter(groupSlideAdapter);
        mGroupListView.setOnItemClickListener(this);
        // Taps on the row action buttons in FileBrowserBasicActivity.btnIds arrive at onClick,
        // which passes them on to the activity.
        mGroupListView.setItemActionListener(this, FileBrowserBasicActivity.btnIds);
        mGroupListView.setOnScrollListener(this);
        groupProgressDialog= DialogUtil.progressDialog(activity,R.string.item_loading);

        // The second (self) page is built only for non-admin logins. Without it, mSelfListView,
        // mSelfAdapter, mSelfPtrFrame and selfProgressDialog stay null.
        if (!AccountManager.getInstance().isAdminLogin()){
            selfContainer=inflater.inflate(R.layout.iframe_file_listview,null);
            mViews.add(selfContainer);
            mPagerAdapter.notifyDataSetChanged();
            selfFooterView=inflater.inflate(R.layout.ll_loading,null);
            selfFooterView.setVisibility(View.GONE);
            mSelfListView=(ActionSlideExpandableListView)selfContainer.findViewById(R.id.myList);
            mSelfAdapter=new FileBrowserCursorAdapter(activity,selfFiles,true);
            mSelfEmptyView=selfContainer.findViewById(android.R.id.empty);
            mSelfPtrFrame=(PtrClassicFrameLayout)selfContainer.findViewById(R.id.ptr_store_frame);
            mSelfPtrFrame.setPtrHandler(this);
            mSelfPtrFrame.disableWhenHorizontalMove(true);
            mSelfListView.setEmptyView(mSelfEmptyView);
            mSelfListView.addFooterView(selfFooterView);
            SlideExpandableListAdapter selfSlideAdapter=new SlideExpandableListAdapter(mSelfAdapter,R.id
                    .file_operation_bar_icon,R.id.file_menu_container);
            mSelfListView.setAdapter(selfSlideAdapter);
            mSelfListView.setOnItemClickListener(this);
            mSelfListView.setItemActionListener(this, FileBrowserBasicActivity.btnIds);
            mSelfListView.setOnScrollListener(this);
            selfProgressDialog=DialogUtil.progressDialog(activity,R.string.item_loading);
        }
        L.i("设置parentId:"+activity.parentId);
    }

    @Override
    public void initData(boolean del) {
        loadFromServer(del);
    }
    /**
     * A selected part of 3 means the group list; any other value loads the self list. Both paths
     * start from the first page.
     */
    private void loadFromServer(boolean del) {
        if (activity.mSelectPart==3){
            currentPageOffset=0;
            loadGroup(del);
        }else{
            selfPageNo=0;
            loadSelf(del);
        }
        L.i("loadFromServer finish.");
    }

    /**
     * With del true, fetches the first page from the list URL and replaces the list. With del
     * false, sends pageCursor to the continue URL and appends. The progress dialog appears only
     * while the list is still empty.
     */
    private void loadSelf(final boolean del) {
        if (mSelfAdapter.getCount()<=0){//第一次刷新没数据,展示等待.
            selfProgressDialog.show();
        }
        Map<String,Object> params=new HashMap<>();
        String url;
        if (del){
            currentPageOffset=0;
            url=URLConstant.URI_EKP_CAGE_PAGE_LIST;
        }else{
            url=URLConstant.URI_EKP_CAGE_PAGE_CONTINUE;
            params.put("cursor", pageCursor);
        }
        params.put("sortBy",activity.mCurrentOrderType);
        params.put("order",activity.mCurrentOrder);
        HttpClient.getInstance().post(activity, url, params, new RequestHandler(activity) {
            public void onSuccess(JSONObject json) {
                selfProgressDialog.dismiss();
                XFileResponse fileResponse= JSON.parseObject(
                        json.getString("data"),XFileResponse.class);
                List<XFile> datas= fileResponse.getResult();
                // Stores the next cursor and has_more flag, which the next load-more check and
                // continue request use.
                currentPageOffset+=datas.size();
                pageCursor=fileResponse.getCursor();
                mHasMore=fileResponse.isHas_more();
                // A continue request that returns nothing still sends MSG_SELF_LOAD_SUCCESS, but
                // with no obj. The handler then leaves selfFiles unchanged and only ends the refresh
                // and hides the footer.
                if (!del&&datas.isEmpty()){
                    DialogUtil.showLongToast(SybedorApplication.getInstance(), R.string
                            .no_more_data);
                    mHandler.sendEmptyMessage(Key.MSG_SELF_LOAD_SUCCESS);
                }
                else{
                    // The wrapped list goes both to the activity, with part code 1, and to the
                    // handler; arg1 1 makes the handler clear selfFiles before adding.
                    List<XFile> tmp = activity.wrapXFiles(datas);
                    activity.setData(tmp, del, 1);
                    Message message=mHandler.obtainMessage();
                    message.what=Key.MSG_SELF_LOAD_SUCCESS;
                    message.obj=tmp;
                    message.arg1=del?1:0;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void onFail(String msg) {
                selfProgressDialog.dismiss();
                // loadCache chooses by the current page, then the stop message ends the
                // pull-to-refresh and hides the footer.
                loadCache();
                mHandler.sendEmptyMessage(Key.MSG_SELF_REFRESH_STOP);
            }

        });
    }

    /**
     * Same request shape as loadSelf but with the shared-root URLs. The dialog here is dismissed
     * only after all branches of onSuccess have run.
     */
    private void loadGroup(final boolean del) {
        if (mGroupAdapter.getCount()<=0){//第一次刷新没数据,展示等待.
            groupProgressDialog.show();
        }
        Map<String,Object> params=new HashMap<>();
        String url;
        if (del){
            currentPageOffset=0;
            url=URLConstant.URI_EKP_SHARED_ROOT_LIST;
        }else{
            url=URLConstant.URI_EKP_SHARED_ROOT_CONTINUE;
            params.put("cursor", pageCursor);
        }
        params.put("sortBy",activity.mCurrentOrderType);
        params.put("order",activity.mCurrentOrder);
        HttpClient.getInstance().post(activity, url, params, new RequestHandler(activity) {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
            }

            public void onSuccess(JSONObject json) {
                XFileResponse fileResponse= JSON.parseObject(
                        json.getString("data"),XFileResponse.class);
                List<XFile> datas= fileResponse.getResult();
                currentPageOffset+=datas.size();
                pageCursor=fileResponse.getCursor();
                mHasMore=fileResponse.isHas_more();
                List<XFile> tmp = activity.wrapXFiles(datas);
                if (tmp.isEmpty()) {
                    // A full page of 50 raw entries that wrapXFiles filtered down to nothing is
                    // followed by a request for the next page rather than being shown as an end of data.
                    // A shorter page counts as the real end.
                    if (datas!=null&&datas.size()==50){//整页结果为空,重新请求.
                        // Example: a full reload returns 50 entries and wrapXFiles keeps none. An
                        // empty list is posted with arg1 1, so groupFiles is cleared, then
                        // loadGroup(false) asks for the next page with the new cursor and appends
                        // to it.
                        if (del) {
                            refreshGroup(tmp, del);
                        }
                        loadGroup(false);
                    }else {
                        // On a continue, a short page with nothing kept shows a toast and posts a
                        // message with no obj, which leaves groupFiles as it is. On a reload, the
                        // empty list is posted so that the old rows are cleared.
                        if (!del) {
                            DialogUtil.showLongToast(SybedorApplication.getInstance(), R.string
                                    .no_more_data);
                            mHandler.sendEmptyMessage(Key.MSG_GROUP_LOAD_SUCCESS);
                        } else {
                            refreshGroup(tmp, del);
                        }
                    }
                }else{
                    // Unlike loadSelf, the raw server list goes to setData with part code 3, while
                    // the wrapped list goes to the handler.
                    activity.setData(datas, del, 3);
                    refreshGroup(tmp, del);
                }
                groupProgressDialog.dismiss();
            }
            public void onFail(String msg) {
                groupProgressDialog.dismiss();
                L.i(msg);
                loadCache();
                mHandler.sendEmptyMessage(Key.MSG_GROUP_REFRESH_STOP);
            }

        });
    }

    /**
     * Posts tmp as MSG_GROUP_LOAD_SUCCESS; arg1 1 (del) tells the handler to replace groupFiles
     * instead of appending.
     */
    private void refreshGroup(List<XFile> tmp,boolean del) {
        Message message=mHandler.obtainMessage();
        message.what=Key.MSG_GROUP_LOAD_SUCCESS;
        message.obj=tmp;
        message.arg1=del?1:0;
        mHandler.sendMessage(message);
    }

    /**
     * The result message is chosen by the current page, not by the request that failed.
     */
    @Override
    public void loadCache() {
        if (isGroup()){
            loadCache(Key.MSG_GROUP_LOAD_SUCCESS);
        }else{
            loadCache(Key.MSG_SELF_LOAD_SUCCESS);
        }
    }

    protected void loadCache(final int msg) {
        // Self files are the cached rows with is_share = 0; group files are all rows with any
        // other is_share value.
        final String s=msg==Key.MSG_SELF_LOAD_SUCCESS?"=":"!=";
        if (mSelfListView!=null)
            mSelfListView.collapse();
        // The query runs on a new worker thread, and its result reaches the lists only through
        // mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Selector selector=Selector.from(XFile.class);
                    selector.where("account","=",activity.mCurrentUserAccount);

                    // Limits the cached rows to the current account and to the folder in
                    // activity.parentId.
                    selector.and("parent_xid", "=", activity.parentId).and("is_share", s,0);
                    List<XFile> result=Dao.getInstance(activity).findAll(selector);
                    L.d("self file:"+selector.toString());
                    L.i("result:"+result);

                    Message message=mHandler.obtainMessage(msg);
                    message.obj=result;
                    // The cached rows replace the list instead of being added to it.
                    message.arg1=1;//刷新
                    mHandler.sendMessage(message);
                } catch (DbException e) {
                    e.printStackTrace();
                    L.e(e.getMessage());
                }
            }
        }).start();
    }

    public int getContentViewID() {
        return R.layout.fragment_activity_index;
    }

    private void initHandler() {
        // Created without a Looper argument, the Handler runs on the thread that calls
        // initHandler, the main thread from onActivityCreated. In each message, obj is a list or
        // null, and arg1 1 means replace while 0 means append.
        mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                List<XFile> tmp=(List<XFile>)msg.obj;
                switch (msg.what){
                    case Key.MSG_SELF_LOAD_SUCCESS:{
                        // In search mode, each successful load runs activity.doSearch(true) again,
                        // whether or not obj holds rows.
                        if (activity.getModle()== FileBrowserBasicActivity.Modle.SEARCH){
                            activity.doSearch(true);
                        }
                        if (tmp!=null){
                            if (msg.arg1==1){
                                selfFiles.clear();
                            }
                            selfFiles.addAll(tmp);
                            mSelfAdapter.notifyDataSetChanged();
                            // Example: after the second continue page, selfPageNo is 2 and the
                            // list jumps to position 99, the last row of the second block of 50.
                            mSelfListView.setSelection(selfPageNo*50-1);
                        }
                        // These steps run even when obj is null, so an empty continue still ends
                        // the refresh and hides the footer.
                        mSelfListView.collapse();
                        mSelfPtrFrame.refreshComplete();
                        if (selfFooterView!=null){
                            selfFooterView.setVisibility(View.GONE);
                        }
                        break;
                    }
                    // Stop messages carry no data; they only end the pull-to-refresh and hide the
                    // footer.
                    case Key.MSG_SELF_REFRESH_STOP:{
                        mSelfPtrFrame.refreshComplete();
                        if (selfFooterView!=null){
                            selfFooterView.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case Key.MSG_GROUP_REFRESH_STOP:{
                        mGroupPtrFrame.refreshComplete();
                        if (groupFooterView!=null){
                            groupFooterView.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case Key.MSG_GROUP_LOAD_SUCCESS:{
                        if (activity.getModle()== FileBrowserBasicActivity.Modle.SEARCH){
                            activity.doSearch(true);
                        }
                        if (tmp!=null){
                            if (msg.arg1==1){
                                groupFiles.clear();
                            }
                            groupFiles.addAll(tmp);
                            mGroupAdapter.notifyDataSetChanged();
                        }
                        mGroupListView.collapse();
                        mGroupPtrFrame.refreshComplete();
                        if (groupFooterView!=null){
                            groupFooterView.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // selfProgressDialog is null for admin logins, so each dialog is checked before it is
        // dismissed.
        if (groupProgressDialog!=null){
            groupProgressDialog.dismiss();
        }
        if (selfProgressDialog!=null){
            selfProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void collapse() {
        if (isGroup()){
            mGroupListView.collapse();
        }else{
            mSelfListView.collapse();
        }
    }

    @Override
    public XFile getOprationFile(int position) {
        return isGroup()?groupFiles.get(position):selfFiles.get(position);
    }

    /**
     * Allows a pull-to-refresh only when the current list cannot scroll further up, that is, when
     * its first row is at the top.
     */
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        boolean result=true;
        if (isGroup()){
            result=!mGroupListView.canScrollVertically(-1);
        }else{
            result=!mSelfListView.canScrollVertically(-1);
        }
        return result;
    }

    /**
     * Message codes for mHandler.
     */
    public final static class Key{
        public static final int MSG_SELF_LOAD_SUCCESS = 10;
        public static final int MSG_SELF_REFRESH_STOP = 11;
        public static final int MSG_GROUP_REFRESH_STOP = 12;
        public static final int MSG_GROUP_LOAD_SUCCESS = 13;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        SybedorApplication.getInstance().loadServerData();
        if (isGroup()){
            currentPageOffset=0;
            loadGroup(true);
        }else{
            selfPageNo=0;
            loadSelf(true);
        }
    }

    /**
     * 更改显示哪个页面.
     * @param i Pager索引.
     */
    public void changePager(int i) {
        // Changes the page with animation; onPageSelected then calls changeTitleState.
        L.i("fragment changePager parentID:" + i);
        mPager.setCurrentItem(i, true);
    }

    /**
     *
     * 更改标题状态.
     * @param i Pager索引. 0,1
     */
    private void changeTitleState(int i) {
        // Page 0 points parentId at the shared root and page 1 at the user's own root, loading a
        // list only while it is still empty. The radio codes 3 and 1 match the part codes passed
        // to setData.
        if (i==0){
            activity.parentId=activity.shareRootId;
            if (mGroupAdapter.getCount()<=0){
                loadGroup(true);
            }
            activity.selectRadio(3);
            mGroupAdapter.notifyDataSetChanged();
        }else{
            activity.parentId=activity.selfRootId;
            if (mSelfAdapter.getCount()<=0){
                loadSelf(true);
            }
            activity.selectRadio(1);
            mSelfAdapter.notifyDataSetChanged();
        }
        L.i("current parentId:"+activity.parentId);

        // Runs after parentId has changed, so the activity sees the new folder.
        activity.resetUIByRole();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps at or past the list size, such as on the footer row.
        if (position>=(isGroup()?groupFiles.size():selfFiles.size())){
            return;
        }
        XFile file=isGroup()?groupFiles.get(position):selfFiles.get(position);
        // The tapped file is stored on the activity before normalItemClick runs.
        activity.mCurrentSybedorFile = file;
        activity.normalItemClick(file, position);
    }

    /**
     * has_more from the latest response of either list; a load-more starts only while it is true.
     */
    private boolean mHasMore;
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When only the group page exists, mSelfAdapter is null, but the group page still has to work.
        if (mGroupAdapter==null||(!isGroup()&&mSelfAdapter==null)){
            return;
        }
        switch (scrollState){
            // Sets the adapter's scroll flag while the list is moving, and clears it once the list
            // is idle.
            case SCROLL_STATE_FLING://滚动惯性
            case SCROLL_STATE_TOUCH_SCROLL:{
                if (isGroup())mGroupAdapter.setScrollState(true);
                else mSelfAdapter.setScrollState(true);
                break;
            }
            case SCROLL_STATE_IDLE:{
                int lastIndex=isGroup()?mGroupAdapter.getCount()-1:mSelfAdapter.getCount()-1;
                View footerView=isGroup()?groupFooterView:selfFooterView;
                if (isGroup()){
                    mGroupAdapter.setScrollState(false);
                }else{
                    mSelfAdapter.setScrollState(false);
                    lastIndex=mSelfAdapter.getCount() - 1;
                }
                int last=lastIndex+1;
                // Example: with 50 files the footer is at position 50; showing rows 40 to 50 gives
                // visibleLastIndex 50, which equals last. A request then also needs the footer not
                // already VISIBLE, the last open position not to be the last file, and mHasMore to
                // be true.
                if(visibleLastIndex == last){
                    //如果是最后一个上拉加载数据
                    if (footerView!=null&&footerView.getVisibility()!=View.VISIBLE&&last!=((ActionSlideExpandableListView) view)
                            .getLastOpenPosition()+1&&mHasMore) {
                        Log.i("LOADMORE", "loading...");
                        // Offline, HttpClient.post answers nothing, so the footer would stay shown.
                        if (NetworkHelpers.isNetworkAvailable(activity))
                            footerView.setVisibility(View.VISIBLE);
                        if (isGroup()){
                            loadGroup(false);
                        }else{
                            // Counted before the request, so the handler scrolls using the new
                            // page number.
                            selfPageNo+=1;
                            loadSelf(false);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts the footer, so the value reaches the file count when the footer is on screen.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the start of the "index" page in the statistics SDK.
        MiStatInterface.recordPageStart(activity, "index");
    }

    /**
     * Page 0 is always the group list; any other index means the self list.
     */
    private boolean isGroup(){
        return mPager.getCurrentItem()==0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Every page change switches the folder, the title radio and, if needed, the data of the
        // list.
        changeTitleState(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View itemView, View clickedView, int position) {
        // Row action clicks from both lists are passed to the activity unchanged.
        activity.onClick(itemView, clickedView, position);
    }

    /**
     * Needs the self page to exist, so that mSelfAdapter is not null, which holds only for
     * non-admin logins.
     */
    public void clearSelfList() {
        selfFiles.clear();
        mSelfAdapter.notifyDataSetChanged();
    }
}
