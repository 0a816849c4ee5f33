/*
 * Shows push messages in a swipe-to-refresh list and lets a message open or download the file it
 * points to. onActivityCreated builds the views and then loads the first page. Scrolling to the
 * end loads again through pullMessage, and pulling down fetches newer messages through popMessage,
 * which puts them at the top. Each fetch first passes tryRequest, and every response path calls
 * releaseRequest; a fetch that tryRequest refuses is skipped. Clicking or downloading first
 * fetches the file's metadata, then either opens FileBrowserActivity at the file's parent folder
 * or queues a download with the activity's transfer service.
 */
package cn.ks.yun.android.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.ks.yun.android.BaseFragment;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.PushMsg;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.filebrowser.activity.FileBrowserActivity;
import cn.ks.yun.android.message.MessageAdapter;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.widget.ScrollToEndListener;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.kss.ICallback;
import cn.ixdetor.android.kss.Result;
import cn.ixdetor.android.kss.TransInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushMessageFragment extends BaseFragment {

    /**
     * Backing list shared with the adapter: it is changed in place and then notifyDataSetChanged
     * is called, so the adapter always reads this same instance.
     */
    private List<PushMsg> list = new ArrayList<>();

    public List<PushMsg> selectList = new ArrayList<>();
    public int currentModel = 0;

    private ListView v_listview;

    private SwipeRefreshLayout mRefreshLayout;

    private View vEmptyView;

    private MessageAdapter adapter;

    /**
     * Created in initView; downLoadFile shows it, and the file-info callbacks dismiss it on both
     * success and failure.
     */
    ProgressDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(getContentViewID(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before initData, because the response callbacks of the first
        // pullMessage use adapter.
        initView();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();

        MiStatInterface.recordPageStart(activity, "message");

    }

    private void initView() {

        dialog = DialogUtil.progressDialog(activity, R.string.get_data);

        v_listview = (ListView) findViewById(R.id.v_listview);

        adapter = new MessageAdapter(this, list);

        v_listview.setAdapter(adapter);

        // Reaching the bottom of the list triggers another pullMessage, which sends the last
        // message's id as the hint.
        v_listview.setOnScrollListener(new ScrollToEndListener(v_listview) {
            @Override
            public void onScrollToEnd() {
                if (!tryRequest()) {
                    return;
                }
                pullMessage();
            }
        });

        vEmptyView = findViewById(R.id.ll_empty);
        v_listview.setEmptyView(vEmptyView);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // If tryRequest refuses, the spinner is stopped at once; otherwise it keeps spinning until
        // popMessage's response arrives.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!tryRequest()) {
                    mRefreshLayout.setRefreshing(false);
                    return;
                }
                popMessage();
            }
        });

        L.i("msg fragment initView.");
    }

    @Override
    public void initData() {
        // Skips loading when the fragment is not yet attached to an activity.
        if (activity == null) {
            return;
        }
        if (!tryRequest()) {
            return;
        }
        pullMessage();
    }

    /**
     * Inserts at index 0 so new messages come first and keep their order, e.g. list [c, d] plus
     * [a, b] gives [a, b, c, d].
     */
    public void setPoppedMessage(List<PushMsg> messages) {
        list.addAll(0, messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests up to 50 newer messages; a null or empty result leaves the list unchanged, and the
     * spinner is stopped on both success and failure.
     */
    private void popMessage() {
        Map<String, Object> params = new HashMap<>();
        params.put("pageMax", 50);
        HttpClient.getInstance()
                .post(getContext(), URLConstant.URI_POP_MSG_LIST, params, new RequestHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        List<PushMsg> datas =
                                JSONArray.parseArray(json.getString("data"), PushMsg.class);
                        if (datas != null && !datas.isEmpty()) {
                            setPoppedMessage(datas);
                        }
                        mRefreshLayout.setRefreshing(false);
                        releaseRequest();
                    }

                    @Override
                    public void onFail(String msg) {
                        L.i(msg);
                        mRefreshLayout.setRefreshing(false);
                        releaseRequest();
                    }
                });
    }

    /**
     * Requests a page of up to 20 messages. When the list is not empty, the id of its last item is
     * sent as "hint", so the first load sends no hint. On success the list's contents are replaced
     * by the returned page.
     */
    private void pullMessage() {

        Map<String, Object> params = new HashMap<>();
        params.put("pageMax", 20);
        int count = list.size();
        if (count > 0) {
            params.put("hint", list.get(count - 1).getId());
        }
        HttpClient.getInstance()
                .post(getContext(), URLConstant.URI_MSG_LIST, params, new RequestHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        List<PushMsg> datas =
                                JSONArray.parseArray(json.getString("data"), PushMsg.class);
                        list.clear();
                        list.addAll(datas);
                        adapter.notifyDataSetChanged();
                        releaseRequest();
                    }

                    @Override
                    public void onFail(String msg) {
                        L.i(msg);
                        releaseRequest();
                    }
                });

    }

    public void onItemClick(final PushMsg msg) {
        // Only messages that allow a click fetch file info; any other message just shows a toast.
        if (msg.canClick()) {
            final long xid = msg.getXID();
            HttpClient.getInstance()
                    .getFileInfo(activity, xid, new RequestHandler(activity) {
                        @Override
                        public void onSuccess(JSONObject json) {

                            dialog.dismiss();
                            L.i("msg startActivity FileBrowserActivity");
                            XFile xfile = JSONObject.parseObject(json.getString("data"), XFile.class);

                            Intent intent =
                                    new Intent(activity, FileBrowserActivity.class);

                            String full_name = xfile.full_name;
                            String parentName = full_name;
                            // Keeps the part from the first slash up to, but not including, the
                            // last one: "a/b/c.txt" gives "/b", and "a/c.txt" gives "". A name
                            // without a slash is used whole.
                            if (full_name.contains("/")) {
                                parentName = full_name.substring(full_name.indexOf("/"),
                                        full_name.lastIndexOf("/"));
                            }
                            intent.putExtra("current_path", parentName);
                            intent.putExtra("parent_id", xfile.parent_xid);
                            intent.putExtra("select_part", 3);
                            intent.putExtra("power", xfile.role);

                            startActivity(intent);

                        }

                        @Override
                        public void onFail(String msg) {
                            dialog.dismiss();
                        }
                    });

        } else {
            DialogUtil.showShortToast(activity,
                    getString(R.string.alert_message_no_manager_operation));
        }
    }

    public int getContentViewID() {
        return R.layout.fragment_push_message;
    }

    /**
     * Bound to the looper of the thread that built the fragment, so the toast runs there and not
     * on the binder thread that calls done; the message code is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DialogUtil.showShortToast(activity, R.string.alert_start_download);
        }
    };

    public void downLoadFile(final PushMsg pushMsg) {
        dialog.show();
        HttpClient.getInstance()
                .getFileInfo(activity, pushMsg.getXID(), new RequestHandler(activity) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        dialog.dismiss();
                        XFile xfile =
                                JSONObject.parseObject(json.getString("data"), XFile.class);
                        doDownFile(xfile, pushMsg);
                    }

                    @Override
                    public void onFail(String msg) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Builds one TransInfo from the fetched metadata, passing !isFile() as the folder flag and the
     * version carried by the push message, then queues it under a local folder that mirrors the
     * remote parent path.
     */
    private void doDownFile(XFile xfile, PushMsg pushMsg) {

        TransInfo transinfo = new TransInfo(xfile.xid + "", xfile.parent_xid, xfile.sha1,
                xfile.name, !xfile.isFile(), pushMsg.getFileVersion(), xfile.xsize);

        String full_name = xfile.full_name;
        String parentName = full_name;
        // Same parent-path derivation as in onItemClick.
        if (full_name.contains("/")) {
            parentName = full_name.substring(full_name.indexOf("/"), full_name.lastIndexOf("/"));
        }
        // parentName is appended to the local root path below, so a path with a ".." segment is
        // refused and nothing is queued.
        if (hasParentReference(parentName)) {
            L.i("msg download skipped, invalid path: " + full_name);
            return;
        }

        try {
            // The target directory is the local root string plus parentName, resolved for the
            // current account.
            activity.mTransService.addDownloadTask(false, mCurrentAccount,
                    new TransInfo[] { transinfo },
                    PathUtil.getInstance()
                            .getLocalFile(getString(R.string.local_root_path) + parentName,
                                    mCurrentAccount)
                            .getAbsolutePath(), new ICallback.Stub() {
                        @Override
                        public void done(Result result) throws RemoteException {
                            // Sent for every result, whatever its content.
                            handler.sendEmptyMessage(1);
                        }
                    });

        } catch (RemoteException e) {
            // A failure to reach the transfer service is only printed; the user gets no toast.
            e.printStackTrace();
        }

    }

    /**
     * Splits on both forward and back slashes and matches whole segments only: "/b/../c" yields
     * "", "b", "..", "c" and returns true, while "/b..c" returns false.
     */
    private static boolean hasParentReference(String path) {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

}
