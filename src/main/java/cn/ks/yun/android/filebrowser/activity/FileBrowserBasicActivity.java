/*
 * Abstract base activity for the remote file browser screens. It holds the shown folder (parentId,
 * mCurrentPath, mSelectPart), its rows in list, the set of selected xids and the current file, and
 * turns row actions into server requests, transfer-service tasks and local database updates. A tap
 * on a row action reaches onClick, which makes that row the current file and the only selection,
 * then opens a dialog (ids resolved in onCreateDialog and onPrepareDialog) or posts a request.
 * Results come back on the main thread through mFileOperationCallbackHandler, mDeleteHandler,
 * mMoveHandler or mRefreshDataHandler, and finished downloads are opened or shared by the refresh
 * receiver according to mDownloadType. The search popup switches the mode to SEARCH so scroll,
 * click and delete handling use searchResults and mQAdapter, while subclasses supply server
 * loading, item clicks and the refresh callbacks.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ks.yun.android.R;
import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.biz.utils.RetryTask;
import cn.ks.yun.android.filebrowser.FileResolverHelper;
import cn.ks.yun.android.gallery.ImageViewActivity;
import cn.ks.yun.android.history.FileHistoryActivity;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.personinfo.FileSharedPeopleActivity;
import cn.ks.yun.android.personinfo.SelectPeopleActivity;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.IntentBuilder;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.MimeUtils;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.android.util.ShareUtils;
import cn.ks.yun.widget.CustomDialog;
import cn.ks.yun.widget.CustomProgressDialog;
import cn.ks.yun.widget.MenuItem;
import cn.ks.yun.widget.PopupMenu;
import cn.ks.yun.widget.SlideExpandableList.ActionSlideExpandableListView;
import cn.ks.yun.widget.SlideExpandableList.SlideExpandableListAdapter;
import cn.ks.yun.widget.adapter.CCAdapterHolder;
import cn.ks.yun.widget.adapter.CCListAdapter;
import cn.ks.yun.widget.anim.AnimationHandler;
import cn.ks.yun.widget.dialog.BottomOptionDialog;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.kss.ICallback;
import cn.ixdetor.android.kss.KssTransService;
import cn.ixdetor.android.kss.Result;
import cn.ixdetor.android.kss.TransInfo;
import cn.ixdetor.android.kss.TransItem;
import cn.ixdetor.android.kss.TypeDefine;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Preferences;
import cn.sybedor.android.utils.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.client.exception.SybedorException;
import com.sybedor.log.Log;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文件顶级目录，我的，群组的文件管理基类。
 */
public abstract class FileBrowserBasicActivity extends BasicActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
    ActionSlideExpandableListView.OnActionClickListener
{
    
    /**
     * Static, so one watcher is shared by every instance of every subclass. watchFile stops the
     * previous watcher before creating a new one, so opening a file from one screen ends the watch
     * another screen started. onDestroy stops it as well.
     */
    protected static FileObserver mObserver;
    
    /**
     * Adapter of the main list over list. Case 104 of mRefreshDataHandler resets its lock state
     * and notifies it after a cache load.
     */
    protected FileBrowserCursorAdapter mAdapter;
    
    /**
     * Wall-clock time of the last file event that was handed on as message 13. watchFile compares
     * new events against it, and stopWatch sets it back to 0.
     */
    protected long mLastFileEventTime;
    
    protected EditText searchView;// 搜索框内容
    
    public PopupWindow searchWindow;
    
    /**
     * mQAdapter and mQListView exist only after showSearchWindow has run. In SEARCH mode,
     * doSearchFromServer, mDeleteHandler and onScrollStateChanged work on them instead of mAdapter
     * and mListView.
     */
    public FileBrowserCursorAdapter mQAdapter;
    
    public ActionSlideExpandableListView mQListView;
    
    /**
     * Passed to setItemActionListener on both the main and the search lists, so a tap on any of
     * these action views reaches onClick(View, View, int), whose switch handles each id.
     */
    public final static int[] btnIds = {R.id.action_delete, R.id.action_down, R.id.action_rename, R.id.action_move, R.id.action_subscribe, R.id.action_unsubsribe, R.id.action_history, R.id.action_share_people,
        R.id.action_link, R.id.action_lock, R.id.action_unlock, R.id.action_share};
    
    public ImageView v_drop_block;
    
    protected ViewGroup vContainer;
    
    /**
     * Position of the last row on screen, written by onScroll. onScrollStateChanged compares it
     * with the footer row's position to decide when to load the next page.
     */
    public int visibleLastIndex;
    
    /**
     * Sort key: 1 is name, 2 is size and 3 is modification time, as createSortMenu and getSortType
     * map them. It is sent as sortBy with each search request.
     */
    public int mCurrentOrderType = 3;
    
    /**
     * Sort direction. getSortType shows -1 as descending and any other value as ascending. sort
     * resets it to -1 when the key changes and negates it when the same key is picked again.
     */
    public int mCurrentOrder = -1;
    
    public final String KEY_DEST_XID = "dest_xid";
    
    protected Point currentPoint;
    
    protected RadioGroup radioGroup;
    
    protected RadioButton groupRadioButton, selfRadioButton;
    
    protected ImageView mSort, mCreateFolder, mSearch, mNewTxt, mUpload;
    
    protected PtrClassicFrameLayout mPtrFrame;
    
    protected Button mMyBtn, mIndexBtn, mDownload, mMove, mDelete, mTransBtn;
    
    protected ActionSlideExpandableListView mListView;
    
    protected SlideExpandableListAdapter slideAdapter;
    
    protected View footerView, mMsgBtn;
    
    /**
     * Folder path below the part prefix. getCurrentPath prepends getSelectPartString, and the
     * result is the server-side path that PathUtil maps to a local folder.
     */
    protected String mCurrentPath = "";
    
    public LinearLayout mTooBarLayout;
    
    /**
     * Filled from getCurrentAccount in onCreate. wrapXFile stamps it on every row, and the cache
     * queries in loadCache and setData filter on it.
     */
    public String mCurrentUserAccount = "noUser";
    
    protected String pageCursor;
    
    /**
     * Decides what happens after a download. downloadFileDone opens the file for 2 and shares it
     * for 3, and the progress dialog is dismissed and updated only for 2 or 3. The row download
     * button and mutilDownload set 0, a finished direct-download task sets 1, and 1 is the start
     * value.
     */
    private int mDownloadType = 1;
    
    // 被选中的文件id集合
    protected Set<Long> mSelectedXids = new HashSet<Long>();
    
    // 当前文件
    public XFile mCurrentSybedorFile = null;
    
    /**
     * Cleared when the list scrolls onto the footer and a further page is requested.
     */
    protected boolean canPull = false;
    
    /**
     * Rows of the folder now shown. Case 104 of mRefreshDataHandler replaces its contents with
     * each cache load, and mutilDownload looks the selected xids up in it.
     */
    protected List<XFile> list = new ArrayList<XFile>();
    
    /**
     * Server xid of the folder now shown. New folders, uploads and moves target it, the cache is
     * keyed on it, and the refresh receiver reloads only when a finished transfer belongs to it.
     */
    public long parentId = 0L;
    
    // 请求数据偏移位置，每次增加请求条目的个数
    protected int currentOffset = 0;
    
    // 用来存储预上传文件的path和xid；
    private Map mExistFiles = new HashMap();
    
    /**
     * Part of the store being browsed. 1 and 3 choose separate server endpoints and cache filters
     * (isGroup is true only for 3), and loadCache reads a favorites join for 5. The start value is
     * 3.
     */
    public int mSelectPart = 3;
    
    /**
     * Stays -1 until setPower is called. getPower() returns it, doCreateNewFolder stores it as the
     * role of the new folder, and getPower(XFile) falls back to it for parts other than 1 and 3.
     */
    private int mPower = -1;
    
    /**
     * Shared database from SybedorApplication, assigned in onCreate. Every cache read and write
     * here goes through it, so no database call may run before onCreate.
     */
    protected DbUtils db;
    
    private Modle mModle = Modle.NORMAL;
    
    /**
     * Progress dialog of a direct download. showOpenProgressDlg creates it, downloadTransRunning
     * feeds it percentages, and dissmissOpenProgressDlg clears it only when mDownloadType is 2 or
     * 3.
     */
    private CustomProgressDialog mOpenFileProgressDialog;
    
    /**
     * Search filters shown in the category list. The list position indexes values(), so the
     * declaration order is the display order. The last constructor argument of each constant is
     * sent as the mime parameter of the search, and ALL sends -1.
     */
    private enum SearchCategory
    {
        ALL(R.drawable.search_category_all, R.drawable.search_category_all_selected, "全部", "搜索", -1), VIDEO(R.drawable.search_category_video, R.drawable.search_category_video_selected, "视频", "视频", 4), IMAGE(R.drawable.search_category_image, R.drawable.search_category_image_selected, "图片",
            "图片", 1), AUDIO(R.drawable.search_category_audio, R.drawable.search_category_audio_selected, "音频", "音频", 3), DOCUMENT(R.drawable.search_category_document, R.drawable.search_category_document_selected, "文档", "文档", 2), FOLDER(R.drawable.search_category_folder,
            R.drawable.search_category_folder_selected, "文件夹", "文件夹", 99);
        
        private int mIconResource;
        
        private int mSelectedIconResource;
        
        private String mCategoryText;
        
        private String mHintText;
        
        private int mCategoryMime;
        
        SearchCategory(int iconResource, int selectedIconResource, String categoryText, String hintText, int categoryMime)
        {
            mIconResource = iconResource;
            mSelectedIconResource = selectedIconResource;
            mCategoryText = categoryText;
            mHintText = hintText;
            mCategoryMime = categoryMime;
        }
    }
    
    /**
     * Null until showSearchWindow sets ALL. doSearchFromServer reads its mCategoryMime, so a
     * search before the popup has been shown cannot run.
     */
    private SearchCategory mCurrentSearchCategory;
    
    /**
     * 弹出的搜索框功能都在里面
     */
    public void showSearchWindow()
    {
        // SEARCH must be set first: getClickedFile, onScrollStateChanged and mRefreshDataHandler
        // check the mode to decide whether to use the search list or the folder list.
        setModle(Modle.SEARCH);
        LayoutInflater inflater = LayoutInflater.from(this);
        // A fresh inflation of the screen layout, used only as the parent argument of
        // showAtLocation.
        View parent = inflater.inflate(getContentViewID(), null);
        // 引入窗口配置文件
        View view = inflater.inflate(R.layout.search_window, null);
        // The footer stays hidden until onScrollStateChanged reaches the end of the results and
        // asks for another page. doSearchFromServer hides it again when the page arrives.
        footerView = getLayoutInflater().inflate(R.layout.search_list_footer, null);
        footerView.setVisibility(View.GONE);
        // The results of an earlier search are dropped, and the new adapter wraps the same
        // searchResults list, so every later add or clear shows after notifyDataSetChanged.
        searchResults.clear();
        mQAdapter = new FileBrowserCursorAdapter(this, searchResults, getSelectPart() == 1);
        mQListView = (ActionSlideExpandableListView)view.findViewById(R.id.search_list);
        mQListView.setAdapter(new SlideExpandableListAdapter(mQAdapter, R.id.file_operation_bar_icon, R.id.file_menu_container));
        mQListView.setItemActionListener(this, btnIds);
        // Once the footer is added, the footer row's position equals the adapter count.
        // onScrollStateChanged relies on this to detect the end of the list.
        mQListView.addFooterView(footerView);
        mQListView.setOnScrollListener(this);// 加载更多监听器
        mQListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The loading footer's row lies past the list.
                if (position < searchResults.size())
                    normalItemClick(searchResults.get(position), position);
            }
        });
        searchView = (EditText)view.findViewById(R.id.search_edit);
        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);
        // Focus is requested on the box before the popup shows, and openKeyboard then toggles the
        // soft keyboard after a delay.
        searchView.requestFocus();
        // 触发键盘回车事件
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // 搜索按钮被点击才搜索
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // 开始执行搜索
                    doSearch(true);
                }
                // Returning false leaves the IME to run its default handling of the action as
                // well.
                return false;
            }
        });
        searchWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        searchWindow.setTouchable(true);
        // 设置此参数获得焦点，否则无法点击
        searchWindow.setFocusable(true);
        // Closing the popup in any way returns to NORMAL mode and empties searchResults, so later
        // clicks and scrolls go back to the folder list.
        searchWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                setModle(Modle.NORMAL);
                searchResults.clear();
            }
        });
        // 设置popupwindow的背景
        ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.search_window_bg));
        searchWindow.setBackgroundDrawable(dw);
        // The keyboard toggle is posted 500 ms later on a new Handler of the main thread, after
        // showAtLocation below has run.
        openKeyboard(new Handler(), 500);// 开启键盘
        searchWindow.setAnimationStyle(R.style.SearchWindowAnimation);
        // 显示位置
        searchWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
        // Each opening starts from ALL, while the hint and the category label keep whatever the
        // layout defines.
        mCurrentSearchCategory = SearchCategory.ALL;
        final TextView currentCategoryText = (TextView)view.findViewById(R.id.current_category);
        final ListView categorySelectListView = (ListView)view.findViewById(R.id.category_list);
        // Built over values() in declaration order, so the position passed to the item listener
        // picks the same constant from SearchCategory.values().
        final SearchCategotyAdapter searchCategotyAdapter = new SearchCategotyAdapter(this, Arrays.asList(SearchCategory.values()));
        categorySelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mCurrentSearchCategory = SearchCategory.values()[position];
                searchView.setHint(mCurrentSearchCategory.mHintText);
                currentCategoryText.setText(mCurrentSearchCategory.mCategoryText);
                categorySelectListView.setVisibility(View.GONE);
                searchCategotyAdapter.updateCurrentCategory(mCurrentSearchCategory);
            }
        });
        categorySelectListView.setVisibility(View.GONE);
        categorySelectListView.setAdapter(searchCategotyAdapter);
        currentCategoryText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The label toggles the category list. The view is made unclickable for the length
                // of the animation so a second tap cannot start an opposing one, and the end
                // callback makes it clickable again. When hiding, the list becomes GONE only in
                // that callback so the hide animation stays visible.
                if (categorySelectListView.getVisibility() == View.VISIBLE)
                {
                    v.setClickable(false);
                    new AnimationHandler().setEndCallback(new cn.ks.yun.android.util.Callback()
                    {
                        @Override
                        public void onCallback()
                        {
                            v.setClickable(true);
                            categorySelectListView.setVisibility(View.GONE);
                        }
                    }).startAnimation(categorySelectListView, R.anim.category_list_hide);
                }
                else
                {
                    v.setClickable(false);
                    categorySelectListView.setVisibility(View.VISIBLE);
                    new AnimationHandler().setEndCallback(new cn.ks.yun.android.util.Callback()
                    {
                        @Override
                        public void onCallback()
                        {
                            v.setClickable(true);
                        }
                    }).startAnimation(categorySelectListView, R.anim.category_list_show);
                }
            }
        });
        view.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                doSearch(true);
            }
        });
    }
    
    /**
     * 以预览方式打开文件
     */
    protected boolean openAsPreviewer(XFile file)
    {
        // Returns true whenever role is 1, even when only a toast was shown because the file is
        // too large or of a type that cannot be previewed. False, for any other role, leaves the
        // file for the caller to open some other way.
        boolean isPreviewer = true;
        if (file.role == 1)
        {
            // 判断类型是否可预览
            if (TypeDefine.isOlcType(file.name))
            {
                // 文件不超过30M
                if (file.xsize < 31457280L)
                {
                    // 图片
                    if (file.type == 0)
                    {
                        previewImage(file);
                    }
                    else
                    {// 文档预览
                        // The preview URL is built from the xid and the file version, so each
                        // version of a file gets its own preview.
                        String olcUrl = URLConstant.getDocUrl(this, file.xid, file.file_version);
                        Intent previewIntent = new Intent(this, FilePreviewActivity.class);
                        previewIntent.putExtra("title", file.name);
                        previewIntent.putExtra("url", olcUrl);
                        startActivity(previewIntent);
                    }
                }
                else
                {
                    showMsgToast(getString(R.string.preview_too_large));
                }
            }
            else
            {
                showMsgToast(getString(R.string.preview_unsupported));
            }
        }
        else
        {
            isPreviewer = false;
        }
        return isPreviewer;
    }
    
    /**
     * 预览图片
     * The gallery lists the folder's images from the database (ImageViewActivity.loadData): as in
     * IndexActivity.normalItemClick, a file without its row (one found by a search) is fetched and
     * saved first, then opened.
     */
    protected void previewImage(final XFile file)
    {
        try
        {
            if (db.findFirst(Selector.from(XFile.class).where("account", "=", getCurrentAccount()).and("xid", "=", file.xid)) == null)
            {
                HttpClient.getInstance().getFileInfo(this, file.xid, new RequestHandler(this)
                {
                    @Override
                    public void onSuccess(JSONObject json)
                    {
                        try
                        {
                            db.save(wrapXFile(JSON.parseObject(json.getString("data"), XFile.class)));
                            previewImage(file);
                        }
                        catch (DbException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onFail(String msg)
                    {
                    }
                });
                return;
            }
        }
        catch (DbException e)
        {
            e.printStackTrace();
            return;
        }
        // Request code 1002 lets a subclass handle the gallery's result. parent_id and select_part
        // let ImageViewActivity list the sibling images of the same folder.
        Intent imageviewIntent = new Intent(this, ImageViewActivity.class);
        imageviewIntent.putExtra("parent_id", file.parent_xid);
        imageviewIntent.putExtra("xid", file.xid);
        imageviewIntent.putExtra("current_path", mCurrentPath);
        imageviewIntent.putExtra("select_part", mSelectPart);
        startActivityForResult(imageviewIntent, 1002);
    }
    
    /**
     * 开启键盘
     */
    private void openKeyboard(Handler handler, int delayMillis)
    {
        // toggleSoftInput toggles rather than shows, so if the keyboard is already open when the
        // delay ends, this call closes it.
        handler.postDelayed(new Runnable()
        {
            
            @Override
            public void run()
            {
                InputMethodManager inputManager =
                    (InputMethodManager)FileBrowserBasicActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, delayMillis);
    }
    
    /**
     * A key that is empty or only spaces starts no request: it empties the results and resets the
     * list background. isFirstPage true restarts paging from offset 0, and false asks for the page
     * after the rows already loaded.
     */
    public void doSearch(boolean isFirstPage)
    {
        String key = searchView.getText().toString();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(key.trim()))
        {
            mQListView.setBackgroundColor(Color.parseColor("#b0000000"));
            searchResults.clear();
            mQAdapter.notifyDataSetChanged();
        }
        else
        {// 开始搜索
            doSearchFromServer(key, isFirstPage);
        }
    }
    
    private void doSearchFromServer(final String name, final boolean isFirstPage)
    {
        String url = URLConstant.URI_GLOBAL_SEARCH;
        Map params = new HashMap();
        // Paging example: a first page resets the offset to 0 and asks for 50 rows. If the server
        // returns 50, currentOffset becomes 50, and the next call with isFirstPage false starts at
        // 50.
        if (isFirstPage)
        {
            currentOffset = 0;// 重置
        }
        params.put("name", name);
        params.put("isShare", isGroup() ? 1 : 0);
        params.put("start", currentOffset);
        params.put("offset", 50);
        params.put("mime", mCurrentSearchCategory.mCategoryMime);
        params.put("order", mCurrentOrder);
        params.put("sortBy", mCurrentOrderType);
        // showLoading here is matched by hideLoading at the end of onSuccess and in onFail. When a
        // filtered-out page triggers the recursive call, the loading indicator stays up until a
        // later page ends the chain.
        showLoading();
        HttpClient.getInstance().post(FileBrowserBasicActivity.this, url, params, new RequestHandler(FileBrowserBasicActivity.this, false)
        {
            
            @Override
            public void onSuccess(JSONObject json)
            {
                FileBrowserBasicActivity.this.hideKeyboard(searchView);
                JSONObject data = json.getJSONObject("data");
                String records = data.getString("records");
                List<XFile> tmp = JSONArray.parseArray(records, XFile.class);
                List<XFile> datas = wrapXFiles(tmp);
                if (isFirstPage)
                {
                    searchResults.clear();
                }
                // The offset grows by the number of rows the server sent, not by those left after
                // wrapXFiles, so the next start lines up with the server's own paging even when
                // rows without permission were dropped.
                currentOffset += tmp.size();
                
                if (!datas.isEmpty())
                {
                    footerView.setVisibility(View.GONE);
                    mQListView.setBackgroundColor(getResources().getColor(R.color.search_list_bg));
                    searchResults.addAll(datas);
                }
                else
                {
                    // A page whose rows were all dropped by wrapXFile asks at once for the
                    // following page, so the user never sees an empty page in the middle of the
                    // results. Only an empty server reply ends the paging with the no-more toast.
                    if (!tmp.isEmpty() && datas.isEmpty())
                    {
                        // 过滤之后如果没有数据，继续加载。
                        doSearchFromServer(name, false);
                        return;
                    }
                    // 加载成功，但是没有更多！
                    footerView.setVisibility(View.GONE);
                    DialogUtil.showShortToast(FileBrowserBasicActivity.this, R.string.search_no_more);
                }
                // The adapter highlights the trimmed key in the result names, so leading or
                // trailing spaces in the box do not stop the match.
                mQAdapter.setKeyHighLight(name.trim());
                mQAdapter.notifyDataSetChanged();
                FileBrowserBasicActivity.this.hideLoading();
            }
            
            @Override
            public void onFail(String msg)
            {
                FileBrowserBasicActivity.this.hideLoading();
                DialogUtil.showShortToast(FileBrowserBasicActivity.this, R.string.search_no_more);
                searchResults.clear();
                mQAdapter.notifyDataSetChanged();
            }
        }, false);
    }
    
    /**
     * Returns a new list holding only the rows wrapXFile keeps. For example, three input rows, one
     * with role 0, give a list of two. The input list is left as it was.
     */
    public List<XFile> wrapXFiles(List<XFile> datas)
    {
        List<XFile> tmp = new ArrayList<XFile>();
        L.i("返回个数：" + datas.size());
        for (int i = 0, size = datas.size(); i < size; i++)
        {
            XFile xfile = datas.get(i);
            xfile = wrapXFile(xfile);
            if (xfile != null)
            {
                tmp.add(xfile);
            }
        }
        return tmp;
    }
    
    /**
     * Stamps the row with its type and account, or returns null to drop it. In part 1 every row
     * first gets role 286331153, so only a nonzero status can drop it there. In other parts a row
     * with role 0 or a nonzero status is dropped.
     */
    public XFile wrapXFile(XFile xfile)
    {
        if (mSelectPart == 1)
        {
            xfile.setRole(286331153);
        }
        if (xfile.role != 0 && xfile.status == 0)
        {
            if (xfile.xtype == 0)
            {
                // The type is taken from the extension only when xtype is 0; other rows keep
                // whatever type they arrived with. The first element of the lookup result is used
                // as the type.
                int type = TypeDefine.getDefine().getType(xfile.extname)[0];
                xfile.setType(type);
            }
            // 设置文件归属用户
            xfile.account = mCurrentUserAccount;
        }
        else
        {
            L.i("文件：" + xfile.name + "没有权限！");
            xfile = null;
        }
        return xfile;
    }
    
    @Override
    public Dialog onCreateDialog(int id)
    {
        // Ids: 2 deletes the current file, 6 deletes the selection, 7 is the file-changed choice,
        // 3 asks before replacing an existing local copy, 4 confirms a download, and 8 renames.
        // Any other id goes to the superclass.
        final Dialog dialog;
        switch (id)
        {
            case 2:
                dialog = createDeleteDlg();
                break;
            
            case 6:
                dialog = createMultiDeleteDlg();
                break;
            case 7:
                dialog = createOpenChangedDlg();
                break;
            case 3:
                dialog = createDownloadUserChoosenDlg();
                break;
            
            case 4:
                dialog = createDownloadUserConfirmDlg();
                break;
            
            case 8:
                dialog = createRenameDlg();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialogs created by onCreateDialog are cached, so anything that differs between showings
        // (the selection count, a default name, the file being renamed) is filled in here on each
        // showDialog.
        switch (id)
        {
            case 6:
                CustomDialog materialDialog = (CustomDialog)dialog;
                materialDialog.setMessage(getString(R.string.delete_multi_message, getSelected().size()));
                break;
            case 1:
                final EditText text = (EditText)dialog.findViewById(R.id.new_directory_input_area);
                text.setText(R.string.new_folder);
                text.setSelection(0, text.getEditableText().length());
                // Message 300 toggles the soft keyboard after 200 ms. Removing pending 300
                // messages first makes repeated calls give only one toggle, since two toggles
                // would cancel each other.
                mOtherOperationHandler.removeMessages(300);
                Message msg = mOtherOperationHandler.obtainMessage(300);
                mOtherOperationHandler.sendMessageDelayed(msg, 200);
                break;
            
            case 9:
                final EditText nameEdit = (EditText)dialog.findViewById(R.id.new_directory_input_area);
                nameEdit.setText("");
                mOtherOperationHandler.removeMessages(300);
                Message msgs = mOtherOperationHandler.obtainMessage(300);
                mOtherOperationHandler.sendMessageDelayed(msgs, 200);
                break;
            
            case 8:
                String filePath = getFirstSelectedFilePath();
                String name = PathUtil.parseName(filePath);
                final EditText renameEditText = (EditText)dialog.findViewById(R.id.file_name);
                renameEditText.setText(name);
                renameEditText.requestFocusFromTouch();
                if (name != null)
                {
                    // Only the base name is selected so typing replaces it and keeps the
                    // extension. For "report.doc" the dot is at 6, so characters 0 to 6 ("report")
                    // are selected. For ".profile" the dot is at 0 and only the cursor is placed
                    // at 0. For "README" there is no dot and the whole name is selected.
                    int index = name.lastIndexOf(".");
                    if (index > 0)
                    {
                        renameEditText.setSelection(0, index);
                    }
                    else if (index == 0)
                    {
                        renameEditText.setSelection(0);
                    }
                    else
                    {
                        try
                        {
                            renameEditText.setSelection(0, name.length());
                        }
                        catch (Exception e)
                        {
                            
                        }
                    }
                }
                else
                {
                    // A null name leaves the method before the keyboard message and before
                    // super.onPrepareDialog.
                    return;
                }
                mOtherOperationHandler.removeMessages(300);
                Message showSoftKeyBoardMsg = mOtherOperationHandler.obtainMessage(300);
                mOtherOperationHandler.sendMessageDelayed(showSoftKeyBoardMsg, 200);
                break;
            
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the selection and the mode written by onSaveInstanceState. arrayToList adds to
        // the existing set rather than replacing it.
        long array[] = savedInstanceState.getLongArray("key_restore_get_selected_file_paths");
        arrayToList(array);
        mModle = (Modle)savedInstanceState.getSerializable("key_restore_get_modle");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The selection is stored as a long array because the Bundle cannot hold the Set. The key
        // and the mode key must match those read in onRestoreInstanceState.
        outState.putLongArray("key_restore_get_selected_file_paths", getSelectedArray());
        outState.putSerializable("key_restore_get_modle", mModle);
    }
    
    protected void arrayToList(long[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            mSelectedXids.add(array[i]);
        }
    }
    
    /**
     * Copies the selection into a new array in the set's iteration order, which a HashSet does not
     * fix. Delete, move and prepareMove send this array. An empty selection gives a zero-length
     * array.
     */
    protected long[] getSelectedArray()
    {
        long[] array = new long[mSelectedXids.size()];
        int i = 0;
        for (Long xid : mSelectedXids)
        {
            array[i] = xid;
            i++;
        }
        return array;
    }
    
    protected void createSortMenu()
    {
        // Menu item ids 0, 1 and 2 map to sort keys 1 (name), 2 (size) and 3 (time). The key in
        // use gets the ic_sort_current icon instead of its own.
        PopupMenu menu = new PopupMenu(this);
        // 文件名
        MenuItem item = menu.add(0, R.string.sort_name, R.drawable.ic_sort_name);
        if (mCurrentOrderType == 1)
        {
            item.setIcon(getResources().getDrawable(R.drawable.ic_sort_current));
        }
        
        // Size sorting is left out of the menu at the root of the group part.
        if (!isGroup() || !isRoot(parentId))
        {
            // 文件大小
            item = menu.add(1, R.string.sort_size, R.drawable.ic_sort_size);
            if (mCurrentOrderType == 2)
            {
                item.setIcon(getResources().getDrawable(R.drawable.ic_sort_current));
            }
        }
        
        // 修改时间
        item = menu.add(2, R.string.sort_time, R.drawable.ic_sort_time);
        if (mCurrentOrderType == 3)
        {
            item.setIcon(getResources().getDrawable(R.drawable.ic_sort_current));
        }
        
        menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(MenuItem menu)
            {
                switch (menu.getItemId())
                {
                    case 0:
                        sort(1);
                        break;
                    case 1:
                        // The same condition is checked again at selection time, and the
                        // not-allowed toast is shown if it fails.
                        if (!isRoot(parentId) || !isGroup())
                        {
                            sort(2);
                        }
                        else
                        {
                            DialogUtil.showShortToast(FileBrowserBasicActivity.this, getString(R.string.sort_size_not_allowed));
                        }
                        break;
                    case 2:
                        sort(3);
                        break;
                }
            }
        });
        menu.show(mSort);
    }
    
    /**
     * Picking a new key always starts descending, and picking the same key again flips the
     * direction. For example, starting from key 3 and order -1, choosing name sets key 1 and order
     * -1, and choosing name again gives order 1. The list is then reloaded from the server with
     * loadFromServer(true).
     */
    private void sort(int orderType)
    {
        L.i("orderType:" + orderType + "  mCurrentOrderType:" + mCurrentOrderType + "  mCurrentOrder:" + mCurrentOrder);
        if (orderType != mCurrentOrderType)
        {
            mCurrentOrder = -1;
        }
        // 每次点击按照上一次的排序顺序取负
        else
        {
            mCurrentOrder = -mCurrentOrder;
        }
        L.i("mCurrentOrder:" + mCurrentOrder);
        mCurrentOrderType = orderType;
        showMsgToast(getSortType(orderType));
        loadFromServer(true);
    }
    
    /**
     * 文件排序
     */
    private String getSortType(int orderType)
    {
        // Reads mCurrentOrder, so it must run after sort has updated the direction. A key other
        // than 1, 2 or 3 gives the fixed "wrong sort type!" text.
        String s;
        
        if (mCurrentOrder == -1)
        {
            s = getString(R.string.sort_desc);
        }
        else
        {
            s = getString(R.string.sort_asc);
        }
        
        String str = "wrong sort type!";
        switch (orderType)
        {
            case 1:
                str = getString(R.string.sort_by_name, s);
                
                break;
            case 2:
                str = getString(R.string.sort_by_size, s);
                break;
            case 3:
                str = getString(R.string.sort_by_time, s);
                break;
        }
        return str;
    }
    
    public void selectRadio(int selectPart)
    {
        // Part 3 checks the group button and any other part checks the self button. The part is
        // stored afterwards, so listeners on the radio buttons still see the old mSelectPart.
        if (selectPart == 3)
        {
            selfRadioButton.setChecked(false);
            groupRadioButton.setChecked(true);
            
        }
        else
        {
            selfRadioButton.setChecked(true);
            groupRadioButton.setChecked(false);
        }
        mSelectPart = selectPart;
    }
    
    @Override
    protected void onDestroy()
    {
        // Undoes doRegisterOpenFileReceiver from onCreate. Stopping the shared static watcher here
        // ends any watch started from another screen as well.
        super.onDestroy();
        unRegisterOpenFileReceiver();
        L.i("********stopWatching**********");
        if (mObserver != null)
        {
            mObserver.stopWatching();
        }
    }
    
    /**
     * 获得当前的路径
     */
    public String getCurrentPath()
    {
        // For example, with mSelectPart 3 and mCurrentPath "/docs", the result is the
        // txt_app_photo_dir string followed by "/docs". At the root, mCurrentPath is "" and the
        // result is the prefix alone.
        return getSelectPartString() + mCurrentPath;
    }
    
    protected String getSelectPartString()
    {
        // Part 3 gives txt_app_photo_dir and every other part gives txt_app_photo_share_dir. The
        // same prefix is used to build local paths, so it decides which local folder tree a
        // download lands in.
        return mSelectPart == 3 ? getString(R.string.txt_app_photo_dir) : getString(R.string.txt_app_photo_share_dir);
    }
    
    public String getCurrentUserAccount()
    {
        return mCurrentUserAccount;
    }
    
    public Modle getModle()
    {
        return mModle;
    }
    
    public void setModle(Modle modle)
    {
        L.i("************setModle*************" + modle + ":" + getLocalClassName());
        mModle = modle;
    }
    
    public void showEmptyView(View parent, int childId, boolean show, int messageResId)
    {
        parent.setVisibility(show ? View.VISIBLE : View.GONE);
        TextView emptyText = (TextView)parent.findViewById(childId);
        emptyText.setText(messageResId);
    }
    
    public void addSelected(Long xid)
    {
        mSelectedXids.add(xid);
    }
    
    /**
     * With confirmation, dialog 4 runs the download from its positive button. Without it,
     * doCheckDownloadTask first asks the transfer service whether a task for the current file is
     * already running.
     */
    public void downloadFile(boolean withConfirm)
    {
        if (withConfirm)
        {
            showDialog(4);
        }
        else
        {
            doCheckDownloadTask();
        }
    }
    
    public void clearSelected()
    {
        mSelectedXids.clear();
    }
    
    protected void mutilDownload()
    {
        try
        {
            // getSelected returns the live selection set, so the folder xids removed below leave
            // the user's selection as well.
            Set<Long> ids = getSelected();
            if (ids.isEmpty())
            {
                showMsgToast(getString(R.string.download_none_selected));
            }
            else
            {
                String parentPath = getCurrentPath();
                String localParentPath = PathUtil.getInstance().getLocalFile(parentPath, mCurrentUserAccount).getAbsolutePath();
                boolean hasFolder = false;
                // Folders are dropped before the task array is built, because its size must count
                // only the files. A toast below tells the user when any folder was skipped.
                for (XFile xfile : list)
                {
                    if (ids.contains(xfile.xid) && !xfile.isFile())
                    {
                        hasFolder = true;
                        ids.remove(xfile.xid);
                    }
                }
                // Each selected xid is matched against list, which holds only the folder now
                // shown. Every task gets parentId as its parent and lands in the local folder for
                // the current path.
                TransInfo[] infos = new TransInfo[ids.size()];
                int i = 0;
                for (XFile xfile : list)
                {
                    for (Long xid : ids)
                    {
                        if (xfile.xid == xid)
                        {
                            TransInfo transinfo = new TransInfo("" + xid, parentId, xfile.sha1, xfile.name, !xfile.isFile(), -1L, xfile.xsize);
                            infos[i] = transinfo;
                            i++;
                            break;
                        }
                    }
                }
                if (hasFolder)
                {
                    showMsgToast(getString(R.string.download_skip_folders));
                }
                // Type 0 means neither opening nor sharing follows completion. The service result
                // comes back as message 2.
                mDownloadType = 0;
                mTransService.addDownloadTask(false, getCurrentUserAccount(), infos, localParentPath, new ICallback.Stub()
                {
                    
                    @Override
                    public void done(Result result) throws RemoteException
                    {
                        handleFileOperationCallback(2, "", result);
                    }
                });
            }
        }
        catch (Exception ex)
        {
            Log.e("FileBrowserBasicActivity", "add direct file download operation failed", ex);
        }
    }
    
    @NonNull
    protected TransInfo getTransInfo()
    {
        // Describes mCurrentSybedorFile as a transfer under parentId, with the xid as a string,
        // its sha1, name, size and a folder flag. The current file must be set before any caller
        // uses it.
        return new TransInfo(mCurrentSybedorFile.xid + "", parentId, mCurrentSybedorFile.sha1, mCurrentSybedorFile.name, !mCurrentSybedorFile.isFile(),
            -1L, mCurrentSybedorFile.xsize);
    }
    
    protected void doAddDirectDownloadTask(String parentPath, final String fileName)
    {
        // The service result comes back as message 1. On success
        // addDirectDownloadTaskOperationDone shows the progress dialog with the task id from the
        // result.
        addDownloadTask(parentPath, fileName, new ICallback.Stub()
        {
            
            @Override
            public void done(Result result) throws RemoteException
            {
                handleFileOperationCallback(1, fileName, result);
            }
        });
    }
    
    protected void doAddDownloadTask(String parentPath, final String fileName, final boolean showToast)
    {
        // The watch is stopped first, so the file being downloaded does not raise modify events
        // that modifyFile would upload again.
        stopWatch();
        addDownloadTask(parentPath, fileName, new ICallback.Stub()
        {
            
            @Override
            public void done(Result result) throws RemoteException
            {
                // The result message is sent only when showToast is true, but the onDownlaod hook
                // runs on the UI thread in every case, because done() may be called off the main
                // thread.
                if (showToast)
                {
                    handleFileOperationCallback(2, fileName, result);
                }
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onDownlaod();
                    }
                });
                
            }
        });
    }
    
    /**
     * Hook for subclasses, called on the UI thread after each doAddDownloadTask result. It does
     * nothing here.
     */
    public void onDownlaod()
    {
    }
    
    private void addDownloadTask(String parentPath, final String fileName, ICallback iCallback)
    {
        TransInfo transinfo = getTransInfo();
        L.i("doAddDirectDownloadTask parentId->" + parentId);
        // The local folder is the account's copy of parentPath. Every task in this class is built
        // from the current file through getTransInfo.
        String localParentPath = PathUtil.getInstance().getLocalFile(parentPath, mCurrentUserAccount).getAbsolutePath();
        try
        {
            mTransService.addDownloadTask(true, getCurrentUserAccount(), new TransInfo[] {transinfo}, localParentPath, iCallback);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            L.e("add file download operation failed" + e);
            // A failed service call is reported as message 2 with a null result, which
            // sendFileOperationCallBackMessage turns into arg1 0.
            handleFileOperationCallback(2, fileName, null);
        }
    }
    
    protected void prepareCreateFile()
    {
        // NewTxtActivity gets the xid of the folder now shown and its local folder path.
        String path = PathUtil.getInstance().getLocalFile(getCurrentPath(), mCurrentUserAccount).getAbsolutePath();
        L.i("new txt path:" + path);
        Intent newTxtIntent = new Intent(this, NewTxtActivity.class);
        newTxtIntent.putExtra("xid", parentId);
        newTxtIntent.putExtra("path", path);
        startActivity(newTxtIntent);
    }
    
    // 上传选中好的文件，parentId为上传到那个目录，uploadFilePath为路径
    protected void doAddUploadTask(final long parentId, final String[] uploadFilePathArray)
    {
        doAddUploadTask(parentId, getString(R.string.upload_task_added), uploadFilePathArray);
    }
    
    protected void doAddUploadTask(final long parentId, String msgToast, final String[] uploadFilePathArray)
    {
        try
        {
            // Records that the first path belongs to the current file's xid before starting the
            // upload. mCurrentSybedorFile must therefore be the file the local copy came from. A
            // null current file or an empty array throws before the service call, and the catch
            // block only logs it.
            mExistFiles.put(uploadFilePathArray[0], mCurrentSybedorFile.xid);
            showMsgToast(msgToast);
            mTransService.addUploadTask(getCurrentUserAccount(), parentId, uploadFilePathArray, mExistFiles, null);
        }
        catch (Exception ex)
        {
            Log.e("FileBrowserBasicActivity", parentId + " " + uploadFilePathArray[0]);
            Log.e("FileBrowserBasicActivity", "add file upload operation failed", ex);
        }
    }
    
    protected void doRegisterOpenFileReceiver()
    {
        // A local broadcast receiver: only senders inside the app can reach openFileReceiver.
        // onDestroy unregisters it.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter refreshCallBackIntentFilter = new IntentFilter("action_open_file");
        lbm.registerReceiver(openFileReceiver, refreshCallBackIntentFilter);
    }
    
    protected void doRegisterRefreshReceiver()
    {
        // mRefreshCallBackReveiver gets the transfer service's progress and result broadcasts. It
        // stays registered until unRegisterRefreshReceiver.
        IntentFilter refreshCallBackIntentFilter = new IntentFilter(KssTransService.ACTION_TRANS);
        registerReceiver(mRefreshCallBackReveiver, refreshCallBackIntentFilter);
    }
    
    protected void doRegisterTransReceiver()
    {
        // transBroadcastReceiver gets the transfer counts that drive the transfer button's hovered
        // state.
        IntentFilter refreshCallBackIntentFilter = new IntentFilter(KssTransService.ACTION_TRANS_NOTIFICATION);
        registerReceiver(transBroadcastReceiver, refreshCallBackIntentFilter);
    }
    
    protected void doCheckDownloadTask()
    {
        try
        {
            // The service answers with the number of tasks already running for the current file's
            // xid. Only when it reports none is a new direct download added.
            mTransService.checkDownloadTask(getCurrentUserAccount(), String.valueOf(mCurrentSybedorFile.xid), new ICallback.Stub()
            {
                @Override
                public void done(Result result) throws RemoteException
                {
                    if (result.getError() == null)
                    {
                        // 没有正在进行的下载任务
                        if (result.getBundle().getInt("_count") < 1)
                        {
                            // A share request has already set type 3 and keeps it, so the file is
                            // shared rather than opened when it arrives. Any other request becomes
                            // 2 and opens the file.
                            if (mDownloadType != 3)
                            {
                                setDownloadType(2);
                            }
                            String filePath = getFirstSelectedFilePath();
                            // A search result may come from any folder, so its server path is
                            // fetched first and the download lands under that folder's local copy
                            // instead of the current path.
                            if (getModle() == Modle.SEARCH)
                            {
                                HttpClient.getInstance().getFileInfo(FileBrowserBasicActivity.this, mCurrentSybedorFile.xid,
                                    new RequestHandler(FileBrowserBasicActivity.this)
                                    {
                                        @Override
                                        public void onSuccess(JSONObject json)
                                        {
                                            XFile xfile = JSONObject.parseObject(json.getString("data"), XFile.class);
                                            String full_name = xfile.full_name;
                                            String parentName = full_name;
                                            String filePath = xfile.full_name;
                                            // Example: full_name "/a/b/c.txt" gives parentName
                                            // "/a/b" (from the first to the last slash) and
                                            // filePath "/a/b/c.txt". A name with no slash is used
                                            // as it is for both.
                                            if (full_name.contains("/"))
                                            {
                                                parentName = full_name.substring(full_name.indexOf("/"), full_name.lastIndexOf("/"));
                                                filePath = full_name.substring(full_name.indexOf("/"));
                                            }
                                            doAddDirectDownloadTask(getSelectPartString() + parentName, PathUtil.parseName(filePath));
                                        }
                                        
                                        @Override
                                        public void onFail(String msg)
                                        {
                                        }
                                    });
                            }
                            else
                            {
                                doAddDirectDownloadTask(getCurrentPath(), PathUtil.parseName(filePath));
                            }
                        }
                        else
                        {
                            mOtherOperationHandler.sendEmptyMessage(301);
                        }
                    }
                }
            });
        }
        catch (RemoteException e)
        {
            Log.e("FileBrowserBasicActivity", "check download task operation failed", e);
        }
    }
    
    protected final BroadcastReceiver openFileReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filePath = intent.getStringExtra("path");
            // Starts watching the local file named by the broadcast's path extra, which replaces
            // any watch already running.
            watchFile(new File(filePath));
        }
    };
    
    protected final BroadcastReceiver transBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int total = intent.getIntExtra("total_count", 0);
            // The button shows as hovered while the service reports at least one transfer, and
            // turns back when total_count is 0 or missing.
            if (total > 0)
            {
                mTransBtn.setHovered(true);
            }
            else
            {
                mTransBtn.setHovered(false);
            }
        }
    };
    
    private final BroadcastReceiver mRefreshCallBackReveiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // pid is the folder the transfer belongs to and xid the file. Either is -1 when the
            // extra is missing.
            long pid = intent.getLongExtra("xid", -1L);
            long xid = intent.getLongExtra("file_id", -1L);
            int state = intent.getIntExtra("status", 0);
            String filePath = intent.getStringExtra("local_path");
            String name = intent.getStringExtra("file_name");
            // The local file is local_path plus "/" plus file_name. It is used for the media scan
            // and for opening or sharing.
            filePath += "/" + name;
            int transType = intent.getIntExtra("task_type", TransItem.TASK_DOWNLOAD);
            switch (state)
            {
                case TransItem.STATUS_SUCCEED:
                    L.i(pid + ":" + transType + " STATUS_SUCCEED " + parentId + "  filePath:" + filePath);
                    // Only a transfer into the folder now shown reloads the list, for uploads as
                    // well as downloads.
                    if (pid == parentId)
                    {
                        loadFromServer(true);
                    }
                    if (transType == TransItem.TASK_DOWNLOAD)
                    {
                        // From KitKat on, only the single file is scanned. Older versions get a
                        // media-mounted broadcast carrying the file's URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            File imageFile = new File(filePath);
                            Uri imageContentUri = Uri.fromFile(imageFile);
                            mediaScanIntent.setData(imageContentUri);
                            sendBroadcast(mediaScanIntent);
                            L.i("发送广播ACTION_MEDIA_SCANNER_SCAN_FILE  ->file://" + filePath);
                        }
                        else
                        {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + filePath)));
                            L.i("发送广播ACTION_MEDIA_MOUNTED  ->file://" + filePath);
                        }
                        // The file is opened or shared only when it belongs to the folder now
                        // shown and this activity is in the foreground, so a download finishing
                        // behind another screen does not pop up a viewer.
                        if (pid == parentId && CommonUtil.isForeground(SybedorApplication.getInstance(), getLocalClassName()))
                        {
                            L.i("mDownloadType:" + mDownloadType + "  mRefreshCallBackReveiver:" + (getLocalClassName()) + " sessionDepth->"
                                + BasicActivity.sessionDepth);
                            downloadFileDone(mDownloadType, filePath);
                            dissmissOpenProgressDlg();
                        }
                    }
                    break;
                case TransItem.STATUS_RUNNING:
                    // 下载中
                    downloadTransRunning(xid, intent);
                    break;
                case TransItem.STATUS_FAILED:
                    // 取消了
                    if (transType == TransItem.TASK_DOWNLOAD)
                    {
                        showMsgToast(getString(R.string.open_cancelled));
                    }
                    else
                    {
                        showMsgToast(getString(R.string.download_cancelled));
                    }
                    dissmissOpenProgressDlg();
                    break;
                default:
                    // 归属于当前父目录，才会干掉等待对话框。
                    if (pid != -1L && pid == parentId)
                    {
                        dissmissOpenProgressDlg();
                    }
                    break;
            }
        }
    };
    
    public boolean selectedFilesContainsFile(Long xid)
    {
        return getSelected().contains(xid);
    }
    
    /**
     * Returns the live set rather than a copy, so callers that remove from it, as mutilDownload
     * does, change the selection itself.
     */
    public Set<Long> getSelected()
    {
        return mSelectedXids;
    }
    
    public String getFirstSelectedFilePath()
    {
        // Built from mCurrentSybedorFile, not from the selection set. With no current file the
        // path ends in "/".
        return getCurrentPath() + "/" + (mCurrentSybedorFile == null ? "" : mCurrentSybedorFile.name);
    }
    
    /**
     * 数据变动后重新加载缓存
     */
    protected void notifyDataChanged()
    {
        L.i(getLocalClassName() + "   notifyDataChanged()");
        loadCache();
    }
    
    // 默认的文件打开方式
    final ResolveInfo mResolveInfo = new ResolveInfo();
    
    public void removeSelected(Long xid)
    {
        mSelectedXids.remove(xid);
    }
    
    /**
     * 打开文件
     */
    public void openFile(File file, BasicActivity context)
    {
        try
        {
            // The MIME type comes from the file and the extension from its name. Only extensions
            // FileResolverHelper.isWpsSupport accepts go through the resolution below, and all
            // others go to IntentBuilder.viewFile.
            String type = MimeUtils.getMIMEType(file);
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
            openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openFileIntent.setDataAndType(Uri.fromFile(file), type);
            String ext = Util.getExtFromFilename(file.getName());
            if (FileResolverHelper.isWpsSupport(ext))
            {
                ResolveInfo bestInfo = resolveIntent(openFileIntent, ext);
                // The app's own resolver receives the account name. An external app is opened with
                // the file watched instead, so saving in that app sends message 13 and modifyFile
                // uploads the changed copy.
                if (bestInfo == mResolveInfo)
                {
                    openFileIntent.putExtra("account", getCurrentAccount());
                }
                else
                {
                    // 开启文件监听系统
                    watchFile(file);
                }
                ActivityInfo ai = bestInfo.activityInfo;
                // Naming the component explicitly skips the system chooser and goes straight to
                // the picked activity.
                openFileIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
                startActivity(openFileIntent);
            }
            else
            {
                IntentBuilder.viewFile(context, file);
            }
        }
        catch (ActivityNotFoundException ex)
        {
            Log.e("FileBrowserBasicActivity", "open file failed", ex);
            showMsgToast(getString(R.string.no_app_to_open, file.getName()));
        }
    }
    
    private void initDefaultResolveInfo(Context context)
    {
        // Builds an ActivityInfo for FileResolverActivity in this app's own package and process,
        // with the dialog theme and no entry in recents. The zero priority, order and match mark
        // it as a plain fallback.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        ActivityInfo resolveActivity = new ActivityInfo();
        resolveActivity.applicationInfo = applicationInfo;
        resolveActivity.name = FileResolverActivity.class.getName();
        resolveActivity.packageName = applicationInfo.packageName;
        resolveActivity.processName = applicationInfo.processName;
        resolveActivity.launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        resolveActivity.flags = ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS;
        resolveActivity.theme = R.style.AppDialogTheme;
        resolveActivity.exported = true;
        resolveActivity.enabled = true;
        mResolveInfo.activityInfo = resolveActivity;
        mResolveInfo.priority = 0;
        mResolveInfo.preferredOrder = 0;
        mResolveInfo.match = 0;
    }
    
    private ResolveInfo resolveIntent(Intent intent, String fileExt)
    {
        // Lists the activities that handle the intent by default, then keeps only the one the user
        // chose for this extension. mResolveInfo is the fallback.
        List<ResolveInfo> query = getAllMatcheActivitys(intent);
        return chooseBestActivity(intent, fileExt, query);
    }
    
    private List<ResolveInfo> getAllMatcheActivitys(Intent intent)
    {
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }
    
    private ResolveInfo chooseBestActivity(Intent intent, String fileExt, List<ResolveInfo> query)
    {
        // An empty or null list, or no remembered choice among the matches, both give
        // mResolveInfo.
        if (query != null && query.size() > 0)
        {
            ResolveInfo info = findDefaultActivity(intent, fileExt, query);
            if (info != null)
            {
                return info;
            }
        }
        return mResolveInfo;
    }
    
    // 查找用户为该扩展名记住的打开方式
    private ResolveInfo findDefaultActivity(Intent intent, String fileExt, List<ResolveInfo> query)
    {
        // Remembered choices are kept in the "file_open" preferences, keyed by extension and
        // holding a package name. The first match is picked, comparing package names without
        // regard to case.
        Preferences perf = Preferences.getById(this, "file_open");
        String packName = perf.getString(fileExt, null);
        if (!TextUtils.isEmpty(packName) && query != null && query.size() > 0)
        {
            Iterator<ResolveInfo> iterator = query.iterator();
            while (iterator.hasNext())
            {
                ResolveInfo info = iterator.next();
                if (packName.equalsIgnoreCase(info.activityInfo.packageName))
                {
                    return info;
                }
            }
        }
        return null;
    }
    
    public void watchFile(final File localFile)
    {
        // The watcher is placed on the parent folder, because saving often replaces the file by a
        // move, which a watch on the file alone would not see.
        String observerPath = localFile.getParent();
        L.i("开始监控路径：" + observerPath + "  文件夹是否存在:" + localFile.getParentFile().exists());
        stopWatch();
        // FileObserver needs an existing path, so a missing parent folder is created before the
        // watch starts.
        if (!localFile.getParentFile().exists())
        // 改动的文件夹不存在
        {
            localFile.getParentFile().mkdirs();
        }
        // Modify, close-write and moved-to cover both in-place saves and saves that write a
        // temporary file and move it over the original.
        mObserver = new FileObserver(observerPath, FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)
        {
            @Override
            public void onEvent(int event, String path)
            {
                L.i("onEvent :" + Integer.toHexString(event) + ":" + path);
                L.i("onEvent event:" + event + " == FileObserver.CLOSE_WRITE:" + FileObserver.CLOSE_WRITE + ":"
                    + (event == FileObserver.CLOSE_WRITE));
                L.i("onEvent event:" + event + " == FileObserver.MOVED_TO:" + FileObserver.MOVED_TO + ":" + (event == FileObserver.MOVED_TO));
                // onEvent runs on the observer's own thread, so the work is handed to
                // mFileOperationCallbackHandler. One save usually raises several events (modify,
                // close-write, move-in). Only an event more than 800 ms after the last accepted
                // one is acted on, and mLastFileEventTime moves only when a message is actually sent.
                long diff = System.currentTimeMillis() - mLastFileEventTime;
                L.i("两个事件的时间差：" + diff);
                // 两次事件间隔超过800毫秒，且是被监控的文件才处理
                if (diff > 800)
                {
                    // The path argument is the name relative to the watched folder, so comparing
                    // it with the file's name ignores changes to its siblings.
                    if (localFile.getName().equals(path))
                    {
                        Message msg = mFileOperationCallbackHandler.obtainMessage(13);
                        msg.obj = localFile.getAbsolutePath();
                        msg.sendToTarget();
                        mLastFileEventTime = System.currentTimeMillis();
                    }
                }
            }
        };
        mObserver.startWatching();
    }
    
    public void stopWatch()
    {
        L.i("*********stopWatch**************" + getLocalClassName());
        if (mObserver != null)
        {
            // Resetting mLastFileEventTime to 0 lets the first event of the next watch pass the 800 ms
            // test.
            mLastFileEventTime = 0;
            mObserver.stopWatching();
        }
    }
    
    private void modifyFile(Message msg)
    {
        // 文件被修改了，重新上传到当前文件夹
        String localFileAbsolutePath = (String)msg.obj;
        L.i("OPERATION_FILE_MODIFY_DONE 上传文件：" + localFileAbsolutePath);
        showMsgToast(getString(R.string.local_file_modified));
        doAddUploadTask(parentId, getString(R.string.local_file_modified), new String[] {localFileAbsolutePath});
    }
    
    public void upload()
    {
        // Without a network connection only a toast is shown. Otherwise LocalFileBrowserActivity
        // picks the files, and request code 1 carries the selection back to the subclass, together
        // with the part, path and parent folder it was given.
        if (!NetworkHelpers.isNetworkAvailable(FileBrowserBasicActivity.this))
        {
            showMsgToast(getString(R.string.network_not_available));
        }
        else
        {
            // 选择文件
            Intent intent = new Intent(FileBrowserBasicActivity.this, LocalFileBrowserActivity.class);
            intent.setAction(LocalFileBrowserActivity.ActionType.ACTION_UPLOAD.toString());
            intent.putExtra("select_part", mSelectPart);
            intent.putExtra("current_path", getCurrentPath());
            intent.putExtra("parent_id", parentId);
            startActivityForResult(intent, 1);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The account and the database must be set before anything else, since the cache queries
        // and wrapXFile use both. The default resolver is built here so openFile can compare
        // against it.
        mCurrentUserAccount = getCurrentAccount();
        db = SybedorApplication.dbUtils;
        vContainer = (ViewGroup)$(R.id.v_container);
        initDefaultResolveInfo(this);
        doRegisterOpenFileReceiver();
    }
    
    protected void setCurrentPath(String newPath)
    {
        mCurrentPath = newPath;
    }
    
    protected void setDownloadType(int downloadType)
    {
        // Logs every change, since the value decides whether a finished download is opened, shared
        // or left alone.
        mDownloadType = downloadType;
        L.i("mDownloadType:" + mDownloadType + "  class:" + getLocalClassName());
    }
    
    protected void updateDownloadFileProgress(int currentProgress)
    {
        // Does nothing when no open progress dialog is showing.
        if (mOpenFileProgressDialog != null)
        {
            mOpenFileProgressDialog.setProgress(currentProgress);
        }
    }
    
    protected void unRegisterRefreshReceiver()
    {
        unregisterReceiver(mRefreshCallBackReveiver);
    }
    
    protected void unRegisterOpenFileReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openFileReceiver);
    }
    
    private void addDirectDownloadTaskOperationDone(Message resultMessage)
    {
        
        // arg1 0 (failure): a share request shows the share_downloading toast, and the type goes
        // back to 1. arg1 1 (success): the cancellable progress dialog is opened for the task id
        // the service returned.
        switch (resultMessage.arg1)
        {
        
            case 0:
                if (mDownloadType == 3)
                {
                    showMsgToast(getString(R.string.share_downloading));
                }
                setDownloadType(1);
                break;
            
            case 1:
                showOpenProgressDlg(resultMessage.getData().getString("extra_call_back_name"),
                    resultMessage.getData().getInt("extra_call_back_task_id"));
                
                break;
        
        }
        
    }
    
    private void addDownloadTaskOperationDone(Message resultMessage)
    {
        // On success shows the upload_task_added toast. A failure shows nothing.
        switch (resultMessage.arg1)
        {
            case 1:
                showMsgToast(getString(R.string.upload_task_added));
                break;
        }
    }
    
    private void cancleDirectDownloadOperationDone(Message resultMessage)
    {
        switch (resultMessage.arg1)
        {
            default:
                break;
        }
    }
    
    private void createNewFolderOperationDone(Message resultMessage)
    {
        String errorString = "";
        // arg1 0 shows create_folder_failed with the name from the extras, and arg1 1 shows
        // create_folder_error.
        switch (resultMessage.arg1)
        {
            case 0:
                errorString = getString(R.string.create_folder_failed, resultMessage.getData().getString("extra_call_back_name"));
                showMsgToast(errorString);
                break;
            case 1:
                errorString = getString(R.string.create_folder_error);
                showMsgToast(errorString);
                break;
        }
    }
    
    private void deleteOperationDone(Message resultMessage)
    {
        String errorString = "";
        // Only a failure, arg1 0, shows a toast naming the file.
        switch (resultMessage.arg1)
        {
            case 0:
                errorString = getString(R.string.delete_failed, resultMessage.getData().getString("extra_call_back_name"));
                showMsgToast(errorString);
                break;
        }
        
    }
    
    private void exitShareOperationDone(Message resultMessage)
    {
        switch (resultMessage.arg1)
        {
            default:
                break;
        }
    }
    
    private void moveOperationDone(Message resultMessage)
    {
        String errorString = "";
        // Only a failure, arg1 0, shows a toast naming the file.
        switch (resultMessage.arg1)
        {
            case 0:
                errorString = getString(R.string.move_failed, resultMessage.getData().getString("extra_call_back_name"));
                showMsgToast(errorString);
                break;
        }
    }
    
    private void openBySybeDorOperationDone(Message resultMessage)
    {
        switch (resultMessage.arg1)
        {
            case 0:
                showMsgToast(getString(R.string.open_done));
                break;
        }
    }
    
    private void shareLinkOperationDone(Message resultMessage)
    {
        // A failure, or a success without a URL, shows share_link_failed. Otherwise the link is
        // sent as plain text through the system chooser, after a header naming the file.
        switch (resultMessage.arg1)
        {
            case 0:
                showMsgToast(getString(R.string.share_link_failed));
                break;
            
            case 1:
                String sharedLinkUri = resultMessage.getData().getString("url");
                if (TextUtils.isEmpty(sharedLinkUri))
                {
                    showMsgToast(getString(R.string.share_link_failed));
                }
                else
                {
                    String msgHeader = getString(R.string.share_link_header, resultMessage.getData().getString("extra_call_back_name"));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/*");
                    intent.putExtra(Intent.EXTRA_TEXT, msgHeader + sharedLinkUri);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                }
                break;
        }
    }
    
    private void shareOperationDone(Message resultMessage)
    {
        String errorString = "";
        // A failure names the file. On success, a result of -1 in the extras gives the fail toast
        // and any other value the success toast.
        switch (resultMessage.arg1)
        {
            case 0:
                errorString = getString(R.string.share_failed, resultMessage.getData().getString("extra_call_back_name"));
                showMsgToast(errorString);
                break;
            
            case 1:
                int result = resultMessage.getData().getInt("result");
                if (result == -1)
                {
                    showMsgToast(getString(R.string.share_result_fail));
                }
                else
                {
                    showMsgToast(getString(R.string.share_result_success));
                }
                break;
        }
    }
    
    private Dialog createDeleteDlg()
    {
        Dialog dialog = new CustomDialog.Builder(this).setTitle(R.string.delete_title).setMessage(getString(R.string.delete_message))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Deleting needs a current account. Without one the dialog only closes.
                    if (!TextUtils.isEmpty(getCurrentAccount()))
                    {
                        doDelete();
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).createDlg();
        return dialog;
    }
    
    private Dialog createDownloadUserChoosenDlg()
    {
        Dialog dialog = new CustomDialog.Builder(this).setTitle(R.string.download_exists_title).setMessage(getString(R.string.download_exists_message))
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // 文件先删除，再下载
                    String filePath = getFirstSelectedFilePath();
                    File localFile = PathUtil.getInstance().getLocalFile(filePath, getCurrentUserAccount());
                    localFile.delete();
                    doAddDownloadTask(new File(filePath).getParent(), PathUtil.parseName(filePath), true);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).createDlg();
        return dialog;
    }
    
    private Dialog createDownloadUserConfirmDlg()
    {
        CustomDialog dlg;
        final View singleTextView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_single_text, null);
        TextView comment = (TextView)singleTextView.findViewById(R.id.dialog_text);
        comment.setText(getString(R.string.download_confirm_message));
        
        dlg =
            new CustomDialog.Builder(this).setTitle(R.string.download_confirm_title).setView(singleTextView)
                .setPositiveButton(R.string.download_confirm_button, new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String filePath = getFirstSelectedFilePath();
                        // Confirming sets type 2, so the file opens when the download finishes in
                        // the folder now shown.
                        doAddDownloadTask(getCurrentPath(), filePath, true);
                        setDownloadType(2);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).createDlg();
        return dlg;
    }
    
    private Dialog createMultiDeleteDlg()
    {
        // The message built here holds the count at creation time. onPrepareDialog case 6 rewrites
        // it on each showing, so the count stays right after the first use.
        Dialog dialog =
            new CustomDialog.Builder(this).setTitle(R.string.delete_multi_title)
                .setMessage(getString(R.string.delete_multi_message, getSelected().size()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (!TextUtils.isEmpty(getCurrentAccount()))
                        {
                            doDelete();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).createDlg();
        return dialog;
    }
    
    protected void createNewFolderDlg()
    {
        // The keyboard toggle is queued before the dialog shows so the name field gets the
        // keyboard.
        mOtherOperationHandler.removeMessages(300);
        Message msg = mOtherOperationHandler.obtainMessage(300);
        mOtherOperationHandler.sendMessageDelayed(msg, 200);
        // At the root of the group part a new folder must be a shared folder with members, so it
        // goes through member selection instead of a direct request.
        if (isGroup() && isRoot(parentId))
        {
            
            createNewSharedFolderDlg();
        }
        else
        {
            // 弹出输入框
            final View newFolderDialogContentView =
                ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_category_dialog, null);
            final EditText newName = (EditText)newFolderDialogContentView.findViewById(R.id.new_directory_input_area);
            newName.setText(R.string.new_folder);
            newName.setSelection(0, newName.getEditableText().length());
            final View clearView = newFolderDialogContentView.findViewById(R.id.new_directory_clear);
            clearView.setVisibility(View.GONE);
            newName.addTextChangedListener(new TextWatcher()
            {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s.length() > 0)
                    {
                        clearView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        clearView.setVisibility(View.GONE);
                    }
                }
            });
            clearView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    newName.setText("");
                }
            });
            new CustomDialog.Builder(this).setTitle(R.string.new_folder).setView(newFolderDialogContentView)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EditText text = (EditText)newFolderDialogContentView.findViewById(R.id.new_directory_input_area);
                        String name = text.getEditableText().toString().trim();
                        // Checks, in order: the trimmed name is not empty, has at most 30
                        // characters, and passes the pattern. The dialog is dismissed only when
                        // all three pass.
                        if (TextUtils.isEmpty(name))
                        {
                            showMsgToast(getString(R.string.folder_name_empty));
                        }
                        else if (name.length() > 30)
                        {
                            if (mCurrentSybedorFile == null || mCurrentSybedorFile.xtype == 1)
                            {
                                showMsgToast(getString(R.string.name_too_long));
                            }
                            else
                            {
                                showMsgToast(getString(R.string.file_name_too_long));
                            }
                        }
                        else if (!name.toLowerCase().matches(
                            "(?!((sharebox)|(^(con)$)|(^(prn)$)|(^(aux)$)|(^(nul)$)|(^.*\\.$)|(^(com)[0-9]$)|(^(lpt)[0-9]$)))(^[^\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]{1,255}$)"))
                        {
                            showMsgToast(getString(R.string.name_invalid_chars));
                        }
                        else
                        {
                            if (getModle() == Modle.MULTISELECT)
                            {
                                // A folder is never created while multi-select is still on, so
                                // leaving the mode first keeps selection and folder creation
                                // apart.
                                setModle(Modle.NORMAL);
                            }
                            doCreateNewFolder(name);
                            dialog.dismiss();// 只有正确时
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            
        }
    }
    
    private void createNewSharedFolderDlg()
    {
        final View newFolderDialogContentView =
            ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_category_dialog, null);
        final EditText newName = (EditText)newFolderDialogContentView.findViewById(R.id.new_directory_input_area);
        final View clearView = newFolderDialogContentView.findViewById(R.id.new_directory_clear);
        clearView.setVisibility(View.GONE);
        newName.setText(R.string.new_folder);
        newName.setSelection(0, newName.getEditableText().length());
        newName.addTextChangedListener(new TextWatcher()
        {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() > 0)
                {
                    clearView.setVisibility(View.VISIBLE);
                }
                else
                {
                    clearView.setVisibility(View.GONE);
                }
            }
        });
        clearView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                newName.setText("");
            }
        });
        new CustomDialog.Builder(this).setTitle(R.string.new_folder).setView(newFolderDialogContentView)
            .setPositiveButton(R.string.create_shared_folder, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    EditText text = (EditText)newFolderDialogContentView.findViewById(R.id.new_directory_input_area);
                    String name = text.getEditableText().toString().trim();
                    if (TextUtils.isEmpty(name))
                    {
                        showMsgToast(getString(R.string.folder_name_empty));
                    }
                    else if (name.length() > 30)
                    {
                        showMsgToast(getString(R.string.name_too_long));
                    }
                    else if (!name.toLowerCase().matches(
                        "(?!((sharebox)|(^(con)$)|(^(prn)$)|(^(aux)$)|(^(nul)$)|(^.*\\.$)|(^(com)[0-9]$)|(^(lpt)[0-9]$)))(^[^\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]{1,255}$)"))
                    {
                        showMsgToast(getString(R.string.name_invalid_chars));
                    }
                    else
                    {
                        if (getModle() == Modle.MULTISELECT)
                        {
                            setModle(Modle.NORMAL);
                        }
                        // The name is not sent to the server here. SelectPeopleActivity receives
                        // it and returns with request code 1003.
                        selectPersonForFolder(name);
                        dialog.dismiss();// 只有正确时
                    }
                }
            }).setNegativeButton(R.string.cancel, null).createDlg().show();
    }
    
    /**
     * 选择共享文件夹的成员
     */
    private void selectPersonForFolder(String name)
    {
        Intent intent = new Intent(this, SelectPeopleActivity.class);
        intent.putExtra("folder_name", name);
        // The new shared folder is placed under the shared root, whatever folder is shown.
        intent.putExtra("parent_xid", SybedorApplication.mShareRootId);
        startActivityForResult(intent, 1003);
    }
    
    private Dialog createOpenChangedDlg()
    {
        // Three choices for a file whose local copy was changed: download the server copy again
        // (type 2, so it opens afterwards), upload the local copy into the file's own parent
        // folder, or open the local copy as it is through downloadFileDone(2).
        Dialog dlg =
            new CustomDialog.Builder(this).setTitle(R.string.file_changed_title).setMessage(getString(R.string.file_changed_message))
                .setPositiveButton(R.string.download_again, new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (NetworkHelpers.isNetworkAvailable(FileBrowserBasicActivity.this))
                        {
                            String filePath = getFirstSelectedFilePath();
                            doAddDirectDownloadTask(getCurrentPath(), filePath);
                            setDownloadType(2);
                            dialog.dismiss();
                        }
                        else
                        {
                            showMsgToast(getString(R.string.network_not_available));
                        }
                        
                    }
                })
                .setneutralButton(getString(R.string.upload_local_copy), new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (NetworkHelpers.isNetworkAvailable(FileBrowserBasicActivity.this))
                        {
                            String filePath = getFirstSelectedFilePath();
                            String path = PathUtil.getInstance().getLocalFile(filePath, mCurrentUserAccount).getAbsolutePath();
                            doAddUploadTask(mCurrentSybedorFile.parent_xid, new String[] {path});
                        }
                        else
                        {
                            showMsgToast(getString(R.string.network_not_available));
                        }
                        
                    }
                }).setNegativeButton(getString(R.string.open_local_copy), new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        File localFile = PathUtil.getInstance().getLocalFile(getFirstSelectedFilePath(), getCurrentUserAccount());
                        downloadFileDone(2, localFile.getAbsolutePath());
                    }
                }).createDlg();
        return dlg;
    }
    
    private Dialog createRenameDlg()
    {
        final View renameDialogContentView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_file_operation, null);
        final EditText renameEditText = (EditText)renameDialogContentView.findViewById(R.id.file_name);
        Dialog dlg =
            new CustomDialog.Builder(this).setTitle(getString(R.string.rename_title)).setView(renameDialogContentView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Same checks as the new-folder dialog: trimmed and not empty, at most 30
                        // characters, and passing the reserved-name and forbidden-character
                        // pattern.
                        String newName = renameEditText.getText().toString().trim();
                        if (TextUtils.isEmpty(newName))
                        {
                            showMsgToast(getString(R.string.rename_empty));
                        }
                        else if (newName.length() > 30)
                        {
                            showMsgToast(getString(R.string.name_too_long));
                        }
                        else if (!newName.toLowerCase().matches(
                            "(?!((sharebox)|(^(con)$)|(^(prn)$)|(^(aux)$)|(^(nul)$)|(^.*\\.$)|(^(com)[0-9]$)|(^(lpt)[0-9]$)))(^[^\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]{1,255}$)"))
                        {
                            showMsgToast(getString(R.string.name_invalid_chars));
                        }
                        else
                        {
                            doRename(newName);
                            dialog.dismiss();// 只有正确时
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).createDlg();
        return dlg;
    }
    
    private void dissmissOpenProgressDlg()
    {
        // The dialog belongs only to the open and share flows, so it is left alone for other
        // download types, and the field is cleared so a later update cannot reach a closed dialog.
        if (mOpenFileProgressDialog != null && (mDownloadType == 2 || mDownloadType == 3))
        {
            mOpenFileProgressDialog.dismiss();
            mOpenFileProgressDialog = null;
        }
    }
    
    private void doCreateNewFolder(final String newName)
    {
        try
        {
            Map params = new HashMap();
            params.put("xid", parentId);
            params.put("name", newName);
            String url;
            final int shareValue;
            // Part 1 uses the private folder endpoint and marks the new row unshared (0). Any
            // other part uses the shared folder endpoint and marks it shared (1).
            if (mSelectPart == 1)
            {
                url = URLConstant.URI_NEWFOLDER;
                shareValue = 0;
            }
            else
            {
                url = URLConstant.URI_NEW_SHARE_FOLDER;
                shareValue = 1;
            }
            HttpClient.getInstance().post(FileBrowserBasicActivity.this, url, params, new RequestHandler(FileBrowserBasicActivity.this)
            {
                @Override
                public void onSuccess(JSONObject json)
                {
                    JSONObject object = (JSONObject)json.get("data");
                    try
                    {
                        long xid = object.getLongValue("xid");
                        int role = getPower();
                        XFile.Builder builder = new XFile.Builder(mCurrentUserAccount);
                        // The new folder is saved to the cache right away with the server's xid,
                        // with xtype 1 and the role from getPower(), before the reload from the
                        // server.
                        XFile file = builder.name(newName).share(shareValue).parent(parentId).xid(xid).xtype(1).role(role).build();
                        db.save(file);
                        handleSuccess(4);
                        loadFromServer(true);
                    }
                    catch (DbException e)
                    {
                        e.printStackTrace();
                        L.e(e.getMessage());
                    }
                    
                }
                
                @Override
                public void onFail(String msg)
                {
                }
            });
        }
        catch (Exception ex)
        {
            Log.e("FileBrowserBasicActivity", "create new folder failed", ex);
            String errorString = getString(R.string.create_folder_failed, newName);
            showMsgToast(errorString);
        }
    }
    
    private void doRename(final String newName)
    {
        // The progress dialog is dismissed on both success and failure. An exception thrown while
        // posting reports through handleFileOperationCallback with a null result instead.
        final Dialog dialog = DialogUtil.progressDialog(this, R.string.renaming);
        dialog.show();
        try
        {
            Map<String, Object> nameMap = new HashMap<String, Object>();
            nameMap.put("xid", mCurrentSybedorFile.xid);
            nameMap.put("name", newName);
            String url;
            if (mSelectPart == 1)
            {
                url = URLConstant.URI_PRIVATE_RENAME;
            }
            else
            {
                url = URLConstant.URI_SHARE_RENAME;
            }
            HttpClient.getInstance().post(this, url, nameMap, new RequestHandler(this)
            {
                @Override
                public void onSuccess(JSONObject json)
                {
                    dialog.dismiss();
                    try
                    {
                        // The current file is renamed in memory and only the name column is
                        // updated in the cache, and loadCache then redraws the list from the
                        // database.
                        mCurrentSybedorFile.name = newName;
                        db.update(mCurrentSybedorFile, WhereBuilder.b("xid", "=", mCurrentSybedorFile.xid), "name");
                        loadCache();
                    }
                    catch (DbException e)
                    {
                        e.printStackTrace();
                        L.e(e.getMessage());
                    }
                    handleSuccess(9);
                }
                
                @Override
                public void onFail(String msg)
                {
                    dialog.dismiss();
                    handleFali(9);
                }
            });
        }
        catch (Exception ex)
        {
            Log.e("FileBrowserBasicActivity", "rename failed", ex);
            handleFileOperationCallback(9, newName, null);
        }
        
    }
    
    protected void handleSuccess(int what)
    {
        // Sends the what code with arg1 1 (success) or 0 (failure) and no extras, so handlers that
        // read the file name from the data bundle get null.
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = 1;
        mFileOperationCallbackHandler.sendMessage(msg);
    }
    
    protected void handleFali(int what)
    {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = 0;
        mFileOperationCallbackHandler.sendMessage(msg);
    }
    
    private void downloadFileDone(int downloadType, String filePath)
    {
        File localFile = new File(filePath);
        // Only an existing regular file is acted on. Type 2 opens it with openFile, type 3 shares
        // it, and other types do nothing.
        if (localFile.isFile())
        {
            switch (downloadType)
            {
                case 2:
                    try
                    {
                        openFile(localFile, this);
                    }
                    catch (Exception ex)
                    {
                        Log.e("FileBrowserBasicActivity", "open or send file failed", ex);
                    }
                    
                    break;
                
                case 3:
                    try
                    {
                        ShareUtils.shareFile(this, localFile);
                    }
                    catch (Exception ex)
                    {
                        Log.e("FileBrowserBasicActivity", "open or send file failed", ex);
                    }
                    break;
            }
        }
    }
    
    private void downloadTransRunning(long xid, Intent intent)
    {
        // Only the current file's transfer, in the open or share flows, moves the dialog. Example:
        // cursize 2500000 of size 10000000 gives (int)(0.25 × 100) = 25. A missing or 0 size
        // leaves the dialog unchanged.
        if ((mDownloadType == 2 || mDownloadType == 3) && xid == mCurrentSybedorFile.xid)
        {
            int currentProgress;
            long totalSize = intent.getLongExtra("size", 0L);
            long curSize = intent.getLongExtra("cursize", 0L);
            if (totalSize != 0)
            {
                currentProgress = (int)((float)curSize / totalSize * 100);
                L.i("STATUS_SUCCEED  currentProgress:" + currentProgress);
                updateDownloadFileProgress(currentProgress);
            }
        }
    }
    
    /**
     * 重置ui，根据角色显示不同的布局
     */
    public void resetUIByRole(int power)
    {
        // Folder creation is allowed by the stored can_create flag, or always for an admin login.
        // The controls are first made clickable, and each role branch below disables what it must.
        boolean canCreate = (Boolean)SPUtils.get(FileBrowserBasicActivity.this, "can_create", false);
        if (AccountManager.getInstance().isAdminLogin())
        {
            canCreate = true;
        }
        setCreateFolder(canCreate);
        mNewTxt.setClickable(true);
        mUpload.setClickable(true);
        mDownload.setClickable(true);
        mMove.setClickable(true);
        mDelete.setClickable(true);
        L.i("当前角色：" + power);
        switch (power)
        {
            // 1 and 17 disable folder creation and then fall through into default, which also
            // disables new text, upload, move and delete. Any role value not listed, including the
            // initial -1, takes default. Download stays clickable in every branch.
            case 1:
            case 17:
                mCreateFolder.setImageResource(R.drawable.ic_create_folder_disable);
                mCreateFolder.setClickable(false);
            
            default:
                
                mNewTxt.setImageResource(R.drawable.ic_new_txt_disable);
                mUpload.setImageResource(R.drawable.ic_upload_disable);
                setDrawbleTopImage(mMove, R.drawable.ic_move_disable);
                setDrawbleTopImage(mDelete, R.drawable.ic_delete_disable);
                
                mNewTxt.setClickable(false);
                mUpload.setClickable(false);
                mMove.setClickable(false);
                mDelete.setClickable(false);
                
                break;
            // Role 273 keeps everything but delete.
            case 273:
            {// 不能删除
                mDelete.setClickable(false);
                setDrawbleTopImage(mDelete, R.drawable.ic_delete_disable);
                setCreateFolder(canCreate);
                mNewTxt.setImageResource(R.drawable.ic_new_txt);
                mUpload.setImageResource(R.drawable.ic_upload);
                setDrawbleTopImage(mDownload, R.drawable.ic_download, getResources().getColor(R.color.text_normal));
                setDrawbleTopImage(mMove, R.drawable.ic_move, getResources().getColor(R.color.text_normal));
            }
            
                break;
            // These three role values enable every control, delete included.
            case 4369:
            case 69905:
            case 286331153:
            {
                setCreateFolder(canCreate);
                mNewTxt.setImageResource(R.drawable.ic_new_txt);
                mUpload.setImageResource(R.drawable.ic_upload);
                setDrawbleTopImage(mDownload, R.drawable.ic_download, getResources().getColor(R.color.text_normal));
                setDrawbleTopImage(mMove, R.drawable.ic_move, getResources().getColor(R.color.text_normal));
                setDrawbleTopImage(mDelete, R.drawable.ic_delete, getResources().getColor(R.color.text_normal));
                mDelete.setClickable(true);
            }
        }
        
    }
    
    public void setCreateFolder(boolean canCreate)
    {
        // 群组的根节点且没有权限时不可创建
        if (isRoot(parentId) && isGroup() && !canCreate)
        {
            mCreateFolder.setImageResource(R.drawable.ic_create_folder_disable);
            mCreateFolder.setClickable(false);
        }
        else
        {
            mCreateFolder.setImageResource(R.drawable.ic_create_folder);
            mCreateFolder.setClickable(true);
        }
        
    }
    
    protected void handleFileOperationCallback(int fileOperation, String fileName, Result operationResult)
    {
        // A null result always counts as failure. For operation 1 a success adds the service's
        // task id, for 10 the result code, and for 11 the link URL, all read from the result
        // bundle. The name is added in every case.
        boolean success = false;
        Bundle extra = new Bundle();
        extra.putString("extra_call_back_name", fileName);
        if (operationResult != null)
        {
            if (operationResult.getError() == null)
            {
                success = true;
            }
            else
            {
                success = false;
            }
            switch (fileOperation)
            {
                case 1:
                    if (success)
                    {
                        int taskId = operationResult.getBundle().getInt("_id");
                        extra.putInt("extra_call_back_task_id", taskId);
                    }
                    break;
                case 10:
                    if (success && operationResult.getBundle() != null)
                    {
                        extra.putInt("result", operationResult.getBundle().getInt("result"));
                    }
                    break;
                case 11:
                    String sharedLinkUri = operationResult.getBundle().getString("url");
                    if (success && !TextUtils.isEmpty(sharedLinkUri))
                    {
                        extra.putString("url", sharedLinkUri);
                    }
                    break;
            }
        }
        sendFileOperationCallBackMessage(fileOperation, success, extra, operationResult);
    }
    
    public void handleQuickActionDownloadAndSend(int quickActionId)
    {
        // Checks the SD card, then free space against the file size. An existing local copy brings
        // up dialog 3, which deletes it and downloads again. Otherwise the download starts into
        // the local folder for the current path.
        if (!Util.isSDCardReady())
        {
            showMsgToast(getString(R.string.sdcard_not_ready));
        }
        else if (CommonUtil.getAvailaleSize() < mCurrentSybedorFile.xsize)
        {
            showMsgToast(getString(R.string.download_space_not_enough));
        }
        else
        {
            String filePath = getFirstSelectedFilePath();
            File localFile = PathUtil.getInstance().getLocalFile(filePath, getCurrentUserAccount());
            if (localFile.exists())
            {
                showDialog(3);
            }
            else
            {
                doAddDownloadTask(getCurrentPath(), localFile.getName(), true);
            }
        }
    }
    
    private void sendFileOperationCallBackMessage(int messageWhat, boolean fileOperatonSuccess, Bundle extra, Result result)
    {
        // Codes 1 to 12 get arg1 1 on success and 0 on failure. Other codes, such as 13, keep arg1
        // at 0. The result's error object, if any, goes into obj.
        Message msg = mFileOperationCallbackHandler.obtainMessage(messageWhat);
        switch (messageWhat)
        {
            default:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (fileOperatonSuccess)
                {
                    msg.arg1 = 1;
                }
                else
                {
                    msg.arg1 = 0;
                }
                break;
        }
        if (result != null)
        {
            msg.obj = result.getError();
        }
        msg.setData(extra);
        msg.sendToTarget();
    }
    
    protected long getRootId()
    {
        // The shared root for the group part, the private root otherwise.
        return (isGroup() ? SybedorApplication.mShareRootId : SybedorApplication.mSelfRootId);
    }
    
    public boolean isGroup()
    {
        return mSelectPart == 3;
    }
    
    /**
     * The list click listener, which does nothing here. Search rows go through the listener set in
     * showSearchWindow.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id)
    {
        
    }
    
    protected XFile getClickedFile(int position)
    {
        // In SEARCH mode the position indexes searchResults, and otherwise the subclass's own list
        // through getOprationFile.
        return mModle == Modle.SEARCH ? searchResults.get(position) : getOprationFile(position);
    }
    
    /**
     * Xid of the file the current user has locked, set through setMyLockFile. fileLockByMe lets
     * actions through on a locked file only when it matches.
     */
    private long myLockFileId;
    
    /**
     * 我锁定的文件id
     * 
     * @param xid
     */
    public void setMyLockFile(long xid)
    {
        this.myLockFileId = xid;
    }
    
    @Override
    public void onClick(final View itemView, final View clickedView, final int position)
    {
        
        // The tapped row becomes the current file and the only selection before any action, so
        // dialogs, move and delete act on exactly this file. In search mode the row comes from
        // searchResults.
        final XFile xFile = getClickedFile(position);
        mCurrentSybedorFile = xFile;
        clearSelected();
        addSelected(xFile.xid);
        final int role = mCurrentSybedorFile.role;
        switch (clickedView.getId())
        {
            case R.id.action_rename:
                // Rename, move and lock need a role above 17, delete a role above 273. A locked
                // file is acted on only when fileLockByMe accepts it. The comparisons use the
                // numeric order of the role values.
                if (role > 17)
                {
                    if (fileLockByMe(xFile))
                    {
                        showDialog(8);
                    }
                }
                break;
            case R.id.action_down:
                // Type 0 means the file is neither opened nor shared when it arrives. A search
                // result downloads into its own server folder's local copy. Otherwise the download
                // goes to the current folder, after the button's window position is stored in
                // currentPoint.
                setDownloadType(0);
                if (getModle() == Modle.SEARCH)
                {
                    downloadFile(xFile);
                }
                else
                {
                    
                    int[] location = new int[2];
                    clickedView.getLocationInWindow(location);// 获取在当前窗口中的绝对坐标
                    currentPoint = new Point(location[0], location[1] - clickedView.getMeasuredHeight());
                    L.i("buttonView position:" + currentPoint.x + ":" + currentPoint.y);
                    handleQuickActionDownloadAndSend(1);
                }
                // The download is reported to the server as soon as the action is tapped, before
                // the transfer has run.
                collectDownloadSuccess(xFile);
                break;
            case R.id.action_share_people:
            {
                Intent shareIntent;
                // Roles below 69905 see the people the file is shared with; higher roles get the
                // people picker.
                if (xFile.role < 69905)
                {
                    shareIntent = new Intent(FileBrowserBasicActivity.this, FileSharedPeopleActivity.class);
                }
                else
                {
                    shareIntent = new Intent(FileBrowserBasicActivity.this, SelectPeopleActivity.class);
                }
                shareIntent.putExtra("xid", xFile.xid);
                shareIntent.putExtra("parent_xid", xFile.parent_xid);
                startActivity(shareIntent);
            }
                break;
            case R.id.action_history:
            {
                Intent historyIntent = new Intent(FileBrowserBasicActivity.this, FileHistoryActivity.class);
                historyIntent.putExtra("xfile", xFile);
                historyIntent.putExtra("parent", getCurrentPath());
                startActivity(historyIntent);
            }
                break;
            case R.id.action_link:
                // A file in the group part gets a choice of an external link, an internal link or
                // cancel. A file elsewhere goes straight to CreateLinkActivity. A folder always
                // gets an internal link.
                if (xFile.isFile())
                {
                    if (isGroup())
                    {
                        new BottomOptionDialog.Builder(this).addOption("发布外链", new DialogInterface.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                Intent linkIntent = new Intent(FileBrowserBasicActivity.this, CreateLinkActivity.class);
                                linkIntent.putExtra("xid", xFile.xid);
                                startActivity(linkIntent);
                            }
                        }).addOption("发布内链", new DialogInterface.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                createInsideLink(xFile);
                            }
                        }).addOption("取消", new DialogInterface.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                    else
                    {
                        Intent linkIntent = new Intent(FileBrowserBasicActivity.this, CreateLinkActivity.class);
                        linkIntent.putExtra("xid", xFile.xid);
                        startActivity(linkIntent);
                    }
                }
                else
                {
                    createInsideLink(xFile);
                }
                break;
            case R.id.action_move:
                if (role > 17)
                {
                    // In the group part, moving from the root folder is refused unless the row
                    // came from a search.
                    if (!isGroup() || !isRoot(parentId) || getModle() == Modle.SEARCH)// 群组根节点，不可移动
                    {
                        if (fileLockByMe(xFile))
                        {
                            prepareMove();
                        }
                    }
                }
                break;
            case R.id.action_delete:
                if (role > 273)
                {
                    if (fileLockByMe(xFile))
                    {
                        showDialog(2);
                    }
                }
                
                break;
            case R.id.action_lock:
                if (role > 17 && fileLockByMe(xFile))
                {
                    lockFile(1);
                }
                break;
            case R.id.action_unlock:
                // Unlock runs without the role or lock checks that lock needs.
                lockFile(0);
                break;
            case R.id.action_subscribe:
                subscribe(xFile.xid);
                break;
            case R.id.action_unsubsribe:
                unsubscribe(xFile.xid);
                break;
            case R.id.action_share:
                // The local copy is looked up under the part prefix plus mCurrentPath and the
                // name. If it exists it is shared at once. Otherwise type 3 is set and
                // downloadFile(false) starts the download, and the refresh receiver shares the
                // file when it arrives.
                String filePath =
                    (mCurrentPath == null ? "" : mCurrentPath) + "/" + xFile.name;
                File localFile = PathUtil.getInstance().getLocalFile(getSelectPartString() + "/" + filePath, getCurrentUserAccount());
                if (localFile.exists())
                {
                    ShareUtils.shareFile(this, localFile);
                }
                else
                {
                    setDownloadType(3);
                    downloadFile(false);
                }
                break;
        }
    }
    
    private void collectDownloadSuccess(XFile xFile)
    {
        final Map params = new HashMap();
        params.put("xid", xFile.xid);
        // The file version is sent only for files with a version above -1. The reply is ignored.
        if (xFile.isFile() && xFile.file_version > -1L)
        {
            params.put("fileVer", xFile.file_version);
        }
        HttpClient.getInstance().post(this, URLConstant.URI_DOWNLOAD_LOG, params, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
            }
            
            @Override
            public void onFail(String msg)
            {
            }
        });
    }
    
    private void createInsideLink(XFile file)
    {
        final Map params = new HashMap();
        params.put("xid", file.xid);
        showLoading();
        HttpClient.getInstance().post(this, URLConstant.URI_FILE_INSIDE_LINK_URL, params, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                FileBrowserBasicActivity.this.hideLoading();
                // The server's inside_link value is turned into the full link by PathUtil and
                // copied to the clipboard as plain text.
                String url = json.getJSONObject("data").getString("inside_link");
                String link = PathUtil.getFileInsideLink(FileBrowserBasicActivity.this, url);
                L.i("内链已生成：" + link);
                ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText(null, link));
                DialogUtil.showShortToast(FileBrowserBasicActivity.this, getString(R.string.inside_link_copied));
            }
            
            @Override
            public void onFail(String msg)
            {
                FileBrowserBasicActivity.this.hideLoading();
            }
        });
    }
    
    public boolean fileLockByMe(XFile xFile)
    {
        // 文件没有锁定
        // 文件锁定，却是我锁定
        return !xFile.isLocked() || (xFile.isLocked() && xFile.xid == myLockFileId);
    }
    
    private void lockFile(final int status)
    {
        final Map params = new HashMap();
        params.put("xid", mCurrentSybedorFile.xid);
        // status 1 locks and 0 unlocks. On success the locked column of the cached row is set to
        // the same value and the list is reloaded from the cache.
        params.put("status", status);
        HttpClient.getInstance().post(this, URLConstant.URI_FILE_LOCK, params, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                String msg;
                if (status == 1)
                {
                    msg = getString(R.string.lock_success);
                }
                else
                {
                    msg = getString(R.string.unlock_success);
                }
                DialogUtil.showShortToast(FileBrowserBasicActivity.this, msg);
                try
                {
                    db.execNonQuery("update xfile set locked=" + status + " where xid = " + mCurrentSybedorFile.xid);
                    loadCache();
                }
                catch (DbException e)
                {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFail(String msg)
            {
            }
        });
    }
    
    protected void downloadFile(final XFile xFile)
    {
        // Fetches the file's server path and downloads into the local copy of its parent folder.
        // This is used for search results, whose folder is not the one shown. A reply name without
        // a slash is used whole as the folder.
        HttpClient.getInstance().getFileInfo(this, xFile.xid, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                XFile xfile = JSONObject.parseObject(json.getString("data"), XFile.class);
                String full_name = xfile.full_name;
                String parentName = full_name;
                if (full_name.contains("/"))
                {
                    parentName = full_name.substring(full_name.indexOf("/"), full_name.lastIndexOf("/"));
                }
                try
                {
                    String absolutePath =
                        PathUtil.getInstance().getLocalFile(getSelectPartString() + parentName, mCurrentUserAccount).getAbsolutePath();
                    confirmDownload(absolutePath);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFail(String msg)
            {
            }
        });
    }
    
    public void confirmDownload(final String absolutePath) throws RemoteException
    {
        // 判断文件是否已经存在
        final File localFile = new File(absolutePath + "/" + mCurrentSybedorFile.name);
        // The name comes from mCurrentSybedorFile, which onClick set to the tapped row. An
        // existing local file gets a replace confirmation that deletes it before downloading, and
        // a missing one downloads at once.
        if (localFile.exists())
        {
            CustomDialog customDialog =
                new CustomDialog.Builder(this).setTitle(R.string.download_exists_title).setMessage(getString(R.string.download_exists_message))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            localFile.delete();
                            try
                            {
                                doDownload(absolutePath);
                            }
                            catch (RemoteException e)
                            {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .createDlg();
            customDialog.show();
        }
        else
        {
            doDownload(absolutePath);
        }
    }
    
    public void doDownload(final String absolutePath) throws RemoteException
    {
        // Adds a single task for the current file into absolutePath, and reports back as message 2
        // with an empty name.
        mTransService.addDownloadTask(false, mCurrentUserAccount, new TransInfo[] {getTransInfo()}, absolutePath, new ICallback.Stub()
        {
            
            @Override
            public void done(Result result) throws RemoteException
            {
                handleFileOperationCallback(2, "", result);
            }
        });
    }
    
    /**
     * 订阅
     * 
     * @param xid
     */
    private void subscribe(final long xid)
    {
        Map params = new HashMap();
        params.put("xid", xid);
        HttpClient.getInstance().post(this, URLConstant.URI_EKP_SUBSCRIBE, params, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                DialogUtil.showShortToast(FileBrowserBasicActivity.this, getString(R.string.subscribe_success));
                try
                {
                    // On success the cached row's subscribe flag is set to 1, and unsubscribe
                    // below sets it to 0, before the list is reloaded from the cache.
                    db.execNonQuery("update xfile set subscribe=1 where xid = " + xid);
                    loadCache();
                }
                catch (DbException e)
                {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFail(String msg)
            {
            }
        });
    }
    
    /**
     * 取消订阅
     * 
     * @param xid
     */
    private void unsubscribe(final long xid)
    {
        Map params = new HashMap();
        params.put("xid", xid);
        HttpClient.getInstance().post(this, URLConstant.URI_EKP_UNSUBSCRIBE, params, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                try
                {
                    DialogUtil.showShortToast(FileBrowserBasicActivity.this, getString(R.string.unsubscribe_success));
                    db.execNonQuery("update xfile set subscribe=0 where xid = " + xid);
                    loadCache();
                }
                catch (DbException e)
                {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFail(String msg)
            {
            }
        });
    }
    
    private void showOpenProgressDlg(final String fileName, final int taskId)
    {
        // Any dialog still open is closed first, so only one progress dialog exists.
        dissmissOpenProgressDlg();
        
        mOpenFileProgressDialog = new CustomProgressDialog(this);
        mOpenFileProgressDialog.setMax(100);
        // Cancelling asks the service to remove the task by the id the service returned. Its
        // result comes back as message 3, which does nothing further.
        mOpenFileProgressDialog.setCancelable(true);
        // 设置取消监听
        mOpenFileProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                try
                {
                    // 取消下载任务
                    mTransService.removeTask(true, getCurrentUserAccount(), taskId, new ICallback.Stub()
                    {
                        
                        @Override
                        public void done(Result result) throws RemoteException
                        {
                            handleFileOperationCallback(3, fileName, result);
                        }
                    });
                }
                catch (RemoteException e)
                {
                    Log.e("FileBrowserBasicActivity", "cancel direct download task failed", e);
                }
            }
        });
        mOpenFileProgressDialog.show();
    }
    
    public void entreEditMode()
    {
        // The selection is cleared before the mode switches, so multi-select always starts with
        // nothing selected.
        clearSelected();
        setModle(Modle.MULTISELECT);
    }
    
    /**
     * Created as a field on the main thread, so service callbacks running on other threads reach
     * the UI only through this handler. Each what code picks the matching result handler. Code 9
     * shows the rename-done toast directly, and 13 uploads a modified local file.
     */
    private Handler mFileOperationCallbackHandler = new Handler()
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    addDirectDownloadTaskOperationDone(msg);
                    break;
                case 2:
                    addDownloadTaskOperationDone(msg);
                    break;
                case 3:
                    cancleDirectDownloadOperationDone(msg);
                    break;
                case 4:
                    createNewFolderOperationDone(msg);
                    break;
                case 5:
                    deleteOperationDone(msg);
                    break;
                case 6:
                    exitShareOperationDone(msg);
                    break;
                case 7:
                    moveOperationDone(msg);
                    break;
                case 8:
                    openBySybeDorOperationDone(msg);
                    break;
                case 9:
                    showMsgToast(getString(R.string.rename_done));
                    break;
                case 10:
                    shareOperationDone(msg);
                    break;
                case 11:
                    shareLinkOperationDone(msg);
                    break;
                case 13:
                    modifyFile(msg);
                    break;
            }
        }
    };
    
    private Handler mOtherOperationHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Message 300 toggles the soft keyboard and 301 shows the task_exists toast.
                // Callers post 300 with a delay so the dialog's field exists first.
                case 300:
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    
                    // 虚拟键盘
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case 301:
                    showMsgToast(getString(R.string.task_exists));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // In SEARCH mode the search list and adapter are used, and otherwise the folder's own.
        final ActionSlideExpandableListView listView;
        final FileBrowserCursorAdapter adapter;
        if (getModle() == Modle.SEARCH)
        {
            listView = mQListView;
            adapter = mQAdapter;
        }
        else
        {
            adapter = mAdapter;
            listView = mListView;
        }
        if (adapter != null)
        {
            switch (scrollState)
            {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    adapter.setScrollState(false);
                    // Example: 20 rows give item indexes 0 to 19, and the footer is at 20. When
                    // onScroll left visibleLastIndex at 20 and the list stops, the footer is shown
                    // and the next page is asked for.
                    int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
                    final int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
                    if (visibleLastIndex == lastIndex && footerView != null)
                    {
                        // When the last open position is the last row, its expanded menu is what
                        // reaches the footer, so no further page is requested.
                        if (lastIndex != listView.getLastOpenPosition() + 1)
                        {
                            Log.i("LOADMORE", getLocalClassName() + " loading...");
                            footerView.setVisibility(View.VISIBLE);
                            // 翻页
                            if (getModle() == Modle.SEARCH)
                            {
                                doSearch(false);
                            }
                            else
                            {
                                loadFromServer(false);
                            }
                            canPull = false;
                        }
                    }
                    break;
                
                // 拖动的时候
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // While the user drags or flings, the adapter is told the list is moving, and
                    // it is told again when the list stops.
                    adapter.setScrollState(true);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    adapter.setScrollState(true);
                    break;
            }
        }
    }
    
    /**
     * SEARCH routes list callbacks to searchResults and the search adapter, and MULTISELECT is left before
     * creating a folder.
     */
    public enum Modle
    {
        NORMAL, MULTISELECT, SEARCH;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Example: first visible row 12 with 9 rows on screen gives index 20, which includes the
        // footer row.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1; // 最后一项的索引
    }
    
    /**
     * true restarts from the first page, as after sorting, a finished transfer or a folder change;
     * false loads the next page when the list reaches its footer.
     */
    protected abstract void loadFromServer(boolean retryOnNet);
    
    /**
     * Opens a row in the way the subclass defines. The search list calls it with the search result
     * and its position.
     */
    protected abstract void normalItemClick(final XFile xFile, int position);
    
    /**
     * Supplies the row at a position of the subclass's own list, used by getClickedFile outside
     * SEARCH mode.
     */
    protected abstract XFile getOprationFile(int position);
    
    // 下拉刷新成功
    protected abstract void refreshDataSuccess(int reason);
    
    // 开始刷新
    protected abstract void refreshDataStart();
    
    // 刷新数据失败
    protected abstract void refreshDataFailed();
    
    /**
     * The part now shown, as read by the search adapter and the calling screens.
     */
    public int getSelectPart()
    {
        return mSelectPart;
    }
    
    /**
     * 根据当前模块和文件获取用户的角色
     * 
     * @param xFile
     * @return
     */
    public int getPower(XFile xFile)
    {
        // Part 1 always gives 286331153. Part 3 gives 0 at the root and the row's own role
        // elsewhere. Any other part gives 17 for a null row and mPower otherwise. Example: part 3
        // inside a subfolder with a row of role 273 gives 273.
        return mSelectPart == 1 ? 286331153 : mSelectPart == 3 ? (isRoot(parentId) ? 0 : xFile.role) : (xFile == null ? 17 : mPower);
    }
    
    public int getPower()
    {
        return mPower;
    }
    
    public void setPower(int power)
    {
        mPower = power;
    }
    
    @Override
    public int getNeedServiceType()
    {
        return 8;
    }
    
    /**
     * Both cancel flags start false at each delete or move. They choose between ending the flow
     * with a cancel message or with the normal end message.
     */
    private boolean mCancelDeleteFlag = false;
    
    private boolean mCancelMoveFlag = false;
    
    private int mDeleteTaskCount = 0;
    
    private int mDeleteFailCount = 0;
    
    private long mMoveDestXid = 0L;
    
    protected ProgressDialog progressDialog = null;
    
    /**
     * Checks the network, resets the cancel and fail counters, and lets mDeleteHandler show the
     * progress dialog and start deleteFiles on the main thread.
     */
    private void doDelete()
    {
        
        if (!NetworkHelpers.isNetworkAvailable(this))
        {
            showMsgToast(getString(R.string.network_not_available));
        }
        else
        {
            mCancelDeleteFlag = false;
            mDeleteFailCount = 0;
            mDeleteHandler.sendEmptyMessage(1);
        }
    }
    
    /**
     * Drives the delete flow on the main thread: 1 shows progress and starts it, 3 shows an error,
     * 4 applies a success, 5 only closes the progress dialog, and 6 closes it and leaves
     * multi-select when nothing was selected.
     */
    Handler mDeleteHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    if (progressDialog == null)
                    {
                        progressDialog = DialogUtil.progressDialog(FileBrowserBasicActivity.this, R.string.loading);
                    }
                    progressDialog.show();
                    deleteFiles();
                    break;
                case 3:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    try
                    {
                        // obj may be a JSON string from the server, an Integer marker or an
                        // Exception. Only a string is parsed for its error code. The other two
                        // fail the String cast and end in the delete_failed toast. A null obj
                        // shows no toast.
                        if (msg.obj != null)
                        {
                            JSONObject jsonObject = JSONObject.parseObject((String)msg.obj);
                            showMsgToast(SybedorException.getError(jsonObject.getIntValue("code")));
                        }
                    }
                    catch (Exception e)
                    {
                        showMsgToast(getString(R.string.delete_failed));
                    }
                    break;
                case 4:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    // A search cannot simply be reloaded, so the deleted rows are taken out of
                    // searchResults by hand. The folder view leaves multi-select and reloads from
                    // the server. The selection is cleared only after it has been used to filter.
                    if (getModle() == Modle.SEARCH)
                    {
                        for (Iterator<XFile> iterator = searchResults.iterator(); iterator.hasNext();)
                        {
                            XFile xFile = iterator.next();
                            if (mSelectedXids.contains(xFile.xid))
                            {
                                iterator.remove();
                            }
                        }
                        mQListView.collapse();
                        mQAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        setModle(Modle.NORMAL);
                        loadFromServer(true);
                    }
                    mSelectedXids.clear();
                    break;
                case 5:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    break;
            
                case 6:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    setModle(Modle.NORMAL);
                    break;
            }
        }
    };
    
    protected void doMove()
    {
        
        // The destination is the folder now shown, parentId, so this runs on the screen of the
        // target folder. The selection sent is the one this instance holds.
        if (!NetworkHelpers.isNetworkAvailable(this))
        {
            showMsgToast(getString(R.string.network_not_available));
        }
        else
        {
            mCancelMoveFlag = false;
            mMoveDestXid = parentId;
            mMoveHandler.sendEmptyMessage(1);
        }
    }
    
    protected void prepareMove()
    {
        // MoveActivity gets the selected xids, the quota id of the current file (-1 when there is
        // none) and the part. Request code 1001 returns the choice.
        Intent moveIntent = new Intent(FileBrowserBasicActivity.this, MoveActivity.class);
        moveIntent.putExtra("xid", getSelectedArray());
        moveIntent.putExtra("quota_id", mCurrentSybedorFile == null ? -1L : mCurrentSybedorFile.quota_id);
        moveIntent.putExtra("select_part", mSelectPart);
        startActivityForResult(moveIntent, 1001);
    }
    
    public void deleteFiles()
    {
        // An empty selection ends the flow at once through message 6.
        if (getSelected().isEmpty())
        {
            mDeleteHandler.sendEmptyMessage(6);
            return;
        }
        // More than 500 xids are refused before any request: a toast is shown and message 3 closes
        // the progress dialog.
        if (getSelectedArray().length > 500)
        {
            showMsgToast(getString(R.string.delete_limit));
            mDeleteHandler.sendEmptyMessage(3);
            return;
        }
        Map params = new HashMap();
        params.put("xids", getSelectedArray());
        try
        {
            // Part 1 uses the private endpoint and every other part the shared one. The server
            // answers with a job id that checkDeleteJob polls until the job completes.
            String url = mSelectPart == 1 ? URLConstant.URI_ARCHIVE_CAGE_V2 : URLConstant.URI_ARCHIVE_SHARE_V2;
            HttpClient.getInstance().post(this, url, params, new RequestHandler(this, false)
            {
                @Override
                public void onSuccess(JSONObject json)
                {
                    if (json.getIntValue("code") == 0)
                    {
                        JSONObject data = json.getJSONObject("data");
                        checkDeleteJob(data.getString("job"));
                    }
                    else
                    {
                        mDeleteHandler.obtainMessage(3, Integer.valueOf(R.id.request_failed_marker)).sendToTarget();
                    }
                }
                
                @Override
                public void onFail(String msg)
                {
                    JSONObject json = JSONObject.parseObject(msg);
                    // A failure reply whose code is 4003 is handled like a completed delete. Any
                    // other failure goes to message 3 with the raw reply.
                    if (json != null && json.getIntValue("code") == 4003)
                    {
                        deleteSuccess(getSelectedArray());
                    }
                    else
                    {
                        mDeleteHandler.obtainMessage(3, msg).sendToTarget();
                    }
                }
            });
        }
        catch (Exception e)
        {
            mDeleteHandler.obtainMessage(3, e).sendToTarget();
        }
    }
    
    private void checkDeleteJob(final String job)
    {
        // Each attempt posts one status query through checkDelete. needRetry keeps polling while
        // the reply code is not 0 or the job status is not "completed". The callback then gets
        // true for completion and false otherwise.
        new RetryTask<JSONObject>(200L, 200L)
        {
            @Override
            public void run()
            {
                checkDelete(this, job);
            }
            
            @Override
            public boolean needRetry(JSONObject result)
            {
                return result.getIntValue("code") != 0 || !"completed".equals(result.getJSONObject("data").getString("status"));
            }
        }.start(new cn.ks.yun.android.util.Callback.WithP<Boolean>()
        {
            @Override
            public void onCallback(Boolean parameter)
            {
                if (parameter)
                {
                    deleteSuccess(getSelectedArray());
                }
                else
                {
                    mDeleteHandler.obtainMessage(3, Integer.valueOf(R.id.request_failed_marker)).sendToTarget();
                }
            }
        });
    }
    
    public void checkDelete(final RetryTask<JSONObject> retryTask, String jobId)
    {
        Map params = new HashMap();
        params.put("jobId", jobId);
        // The query goes to the check endpoint of the part, and its reply feeds
        // retryTask.handleResult so the task decides whether to poll again. A transport failure
        // reports message 3 directly.
        String url = mSelectPart == 1 ? URLConstant.URI_ARCHIVE_CAGE_CHECK_V2 : URLConstant.URI_ARCHIVE_SHARE_CHECK_V2;
        HttpClient.getInstance().post(this, url, params, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                retryTask.handleResult(json);
            }
            
            @Override
            public void onFail(String msg)
            {
                mDeleteHandler.obtainMessage(3, msg).sendToTarget();
            }
        });
    }
    
    private void deleteSuccess(long[] xids)
    {
        // Message 4 is only queued here; it runs after this method, so the selection it clears is
        // still intact for the caller's getSelectedArray. The cached rows for the deleted xids are
        // removed right away.
        mDeleteHandler.sendEmptyMessage(4);
        try
        {
            db.delete(XFile.class, WhereBuilder.b("xid", "in", xids));
        }
        catch (DbException e)
        {
            e.printStackTrace();
            L.e(e.getMessage());
        }
        if (mCancelDeleteFlag)
        {
            mDeleteHandler.sendEmptyMessage(5);
        }
    }
    
    /**
     * Drives the move flow on the main thread. 4 shows the done toast and clears the selection,
     * then falls into 3 to close the progress dialog. 5 also leaves multi-select. 6 also returns
     * RESULT_OK and closes every MoveActivity level.
     */
    Handler mMoveHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // A new progress dialog is created each time, replacing the one the field
                    // held.
                    progressDialog = DialogUtil.progressDialog(FileBrowserBasicActivity.this, R.string.loading);
                    progressDialog.show();
                    moveFiles();
                    break;
                case 4:
                    DialogUtil.showShortToast(FileBrowserBasicActivity.this, R.string.operation_done);
                    mSelectedXids.clear();
                case 3:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    break;
                case 5:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    setModle(Modle.NORMAL);
                    break;
                case 6:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    // Result OK and MoveActivity.finishAllLevels() close the move flow.
                    setResult(RESULT_OK);
                    MoveActivity.finishAllLevels();
                    setModle(Modle.NORMAL);
                    break;
            }
        }
    };
    
    public void moveFiles()
    {
        if (getSelected().isEmpty())
        {
            mMoveHandler.sendEmptyMessage(6);
            return;
        }
        if (getSelectedArray().length > 500)
        {
            showMsgToast(getString(R.string.move_limit));
            mMoveHandler.sendEmptyMessage(3);
            return;
        }
        // Sends the selected xids with the destination mMoveDestXid, which doMove set to the
        // folder now shown.
        Map params = new HashMap();
        params.put("xids", getSelectedArray());
        params.put("dstXid", mMoveDestXid);
        String url = mSelectPart == 1 ? URLConstant.URI_MOVE_CAGE_V2 : URLConstant.URI_MOVE_SHARE_V2;
        HttpClient.getInstance().post(this, url, params, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                if (json.getIntValue("code") == 0)
                {
                    JSONObject data = json.getJSONObject("data");
                    checkMoveJob(data.getString("job"));
                }
                else
                {
                    mMoveHandler.obtainMessage(3, Integer.valueOf(R.id.request_failed_marker)).sendToTarget();
                }
            }
            
            @Override
            public void onFail(String msg)
            {
                mMoveHandler.obtainMessage(3, msg).sendToTarget();
            }
        });
    }
    
    private void checkMoveJob(final String job)
    {
        new RetryTask<JSONObject>(200L, 200L)
        {
            @Override
            public void run()
            {
                checkMove(this, job);
            }
            
            @Override
            public boolean needRetry(JSONObject result)
            {
                return result.getIntValue("code") != 0 || !"completed".equals(result.getJSONObject("data").getString("status"));
            }
        }.start(new cn.ks.yun.android.util.Callback.WithP<Boolean>()
        {
            @Override
            public void onCallback(Boolean parameter)
            {
                // A completed move queues 4 and then 5 or 6, so the toast and the selection
                // clearing run before the flow ends. A job that never completes reports message 3.
                if (parameter)
                {
                    Message msg = mMoveHandler.obtainMessage();
                    msg.what = 4;
                    mMoveHandler.sendMessage(msg);
                    if (mCancelMoveFlag)
                    {
                        mMoveHandler.sendEmptyMessage(5);
                    }
                    else
                    {
                        mMoveHandler.sendEmptyMessage(6);
                    }
                }
                else
                {
                    mMoveHandler.obtainMessage(3, Integer.valueOf(R.id.request_failed_marker)).sendToTarget();
                }
            }
        });
    }
    
    public void checkMove(final RetryTask<JSONObject> retryTask, String jobId)
    {
        Map params = new HashMap();
        params.put("jobId", jobId);
        String url = mSelectPart == 1 ? URLConstant.URI_MOVE_CAGE_CHECK_V2 : URLConstant.URI_MOVE_SHARE_CHECK_V2;
        HttpClient.getInstance().post(this, url, params, new RequestHandler(this)
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                retryTask.handleResult(json);
            }
            
            @Override
            public void onFail(String msg)
            {
                mMoveHandler.obtainMessage(3, msg).sendToTarget();
            }
        });
    }
    
    /**
     * Rows of the search popup, filled page by page by doSearchFromServer and emptied when the
     * popup closes. mQAdapter reads this same list.
     */
    public List<XFile> searchResults = new ArrayList<XFile>();
    
    public void loadCache()
    {
        // Expanded row menus are closed first so they do not stay attached to rows that the reload
        // replaces.
        if (mListView != null)
        {
            mListView.collapse();
        }
        // The query runs on a background thread, and the rows reach the UI only through message
        // 104 of mRefreshDataHandler. A database error sends no message, so the list keeps its old
        // rows.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    List<XFile> tmp = new ArrayList<XFile>();
                    // Part 5 reads every favorite of the account from a join of the favorite table
                    // with the cached rows, whatever the folder. Each row is turned into an XFile
                    // through its column map.
                    if (mSelectPart == 5)
                    {
                        SqlInfo sql =
                            new SqlInfo("select x.* from favorite f left join xfile x on f.file_id = x.xid where x.account = ?", mCurrentUserAccount);
                        List<DbModel> model = db.findDbModelAll(sql);
                        for (DbModel dbModel : model)
                        {
                            XFile file = JSONObject.parseObject(JSONObject.toJSONString(dbModel.getDataMap()), XFile.class);
                            tmp.add(file);
                        }
                    }
                    else
                    {
                        Selector selector = Selector.from(XFile.class);
                        L.i("loadCache  parentId->" + parentId);
                        selector.where("account", "=", mCurrentUserAccount);
                        // Parts 1 and 3 read the children of parentId, unshared for 1 and shared
                        // for 3. Any other part is filtered only by account.
                        if (mSelectPart == 1)
                        {
                            selector.and("parent_xid", "=", parentId).and("is_share", "=", 0);
                        }
                        if (mSelectPart == 3)
                        {
                            selector.and("parent_xid", "=", parentId).and("is_share", "!=", 0);
                        }
                        tmp = db.findAll(selector);
                        L.d("缓存sql：" + selector.toString());
                        L.d("缓存数据：" + tmp);
                    }
                    Message msg = Message.obtain();
                    msg.what = 104;
                    msg.obj = tmp;
                    mRefreshDataHandler.sendMessage(msg);
                }
                catch (DbException e)
                {
                    e.printStackTrace();
                    L.e(e.getMessage());
                }
            }
        }).start();
    }
    
    public void setData(List<XFile> data, boolean del)
    {
        // A null list changes nothing, and the cache is left as it was.
        if (data != null)
        {
            setData(data, del, mSelectPart);
        }
    }
    
    public void setData(List<XFile> data, boolean del, int selectPart)
    {
        try
        {
            // The filter matches the children of parentId in the given part for the current
            // account: unshared for part 1 and shared for any other part. With del true they are
            // deleted before the new rows are saved, so the cache mirrors the server page. With
            // del false the rows are added to what is there.
            WhereBuilder where = WhereBuilder.b("parent_xid", "=", parentId);
            if (selectPart == 1)
            {
                where.and("is_share", "=", 0);
            }
            else
            {
                where.and("is_share", "!=", 0);
            }
            where.and("account", "=", mCurrentUserAccount);
            L.i("set data sql:" + where.toString());
            if (del)
            {
                db.delete(XFile.class, where);
            }
            db.saveAll(data);
        }
        catch (DbException e)
        {
            e.printStackTrace();
            L.e(e.getMessage());
        }
        
    }
    
    /**
     * 刷新数据
     */
    protected Handler mRefreshDataHandler = new Handler()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 100:
                    // 监听变动通知
                    notifyDataChanged();
                    break;
                case 101:
                    // 刷新开始
                    refreshDataStart();
                    break;
                case 102:
                    // 刷新成功
                    int dropDown = msg.arg1;
                    refreshDataSuccess(dropDown);
                    
                    break;
                case 103:
                    // 刷新失败
                    refreshDataFailed();
                    break;
                case 104:
                    // 加载缓存文件到页面
                    if (getModle() == Modle.SEARCH)
                    {
                        doSearch(true);
                    }
                    List<XFile> tmp = (List<XFile>)msg.obj;
                    // A null list keeps the old rows, but the adapter is still reset and redrawn
                    // and the pull-to-refresh and footer are still closed.
                    if (tmp != null)
                    {
                        list.clear();
                        list.addAll(tmp);
                    }
                    if (mAdapter != null)
                    {
                        mAdapter.resetFileLock();
                    }
                    mAdapter.notifyDataSetChanged();
                    if (mPtrFrame != null)
                    {
                        mPtrFrame.refreshComplete();
                    }
                    if (footerView != null)
                    {
                        footerView.setVisibility(View.GONE);
                    }
                    break;
                
                default:
                    super.handleMessage(msg);
            }
        }
    };
    
    /**
     * Lists the search categories and marks the one in use with the highlight color and the
     * selected icon. updateCurrentCategory redraws every row so only one is marked.
     */
    private class SearchCategotyAdapter extends CCListAdapter<SearchCategory>
    {
        SearchCategory mCurrentCategory = SearchCategory.ALL;
        public SearchCategotyAdapter(Context context, List<SearchCategory> adapterContent)
        {
            super(context, adapterContent);
        }
        
        public void updateCurrentCategory(SearchCategory category)
        {
            mCurrentCategory = category;
            notifyDataSetChanged();
        }
        
        @Override
        public CCAdapterHolder<SearchCategory> createHolder(int type)
        {
            return new CCAdapterHolder<SearchCategory>()
            {
                ImageView mCategoryImage;
                
                TextView mCategoryText;
                
                @Override
                public int getResource()
                {
                    return R.layout.search_category_item;
                }
                
                @Override
                public void initializeView(View convertView)
                {
                    mCategoryImage = (ImageView)convertView.findViewById(R.id.category_icon);
                    mCategoryText = (TextView)convertView.findViewById(R.id.category_text);
                }
                
                @Override
                public void updateView(SearchCategory content, int position)
                {
                    mCategoryText.setText(content.mCategoryText);
                    if (mCurrentCategory == content)
                    {
                        mCategoryText.setTextColor(FileBrowserBasicActivity.this.getResources().getColor(R.color.text_highlight));
                        mCategoryImage.setImageResource(content.mSelectedIconResource);
                    }
                    else
                    {
                        mCategoryText.setTextColor(FileBrowserBasicActivity.this.getResources().getColor(R.color.text_normal));
                        mCategoryImage.setImageResource(content.mIconResource);
                    }
                }
            };
        }
        
    }
}
