/*
 * Shows who a file is shared with, for the file id passed as the "xid" intent extra. initData
 * first queues a read of the locally cached SharePeople rows for that id, then posts a server
 * request; both results replace the contents of the one list the adapter shows. A non-empty server
 * reply also rewrites the cache: the handler's message 2 deletes the stored rows for the id and
 * saves the fresh list, so the next visit starts from the latest server state.
 */
package cn.ks.yun.android.personinfo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.bean.SharePeople;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSharedPeopleActivity extends BasicActivity {

    private FileSharedAdapter adapter;
    private long xid;
    private ListView v_listview;
    /**
     * Shared with the adapter, so it is only cleared and refilled, never reassigned.
     */
    private List<SharePeople> list = new ArrayList<>();
    /**
     * Runs on the main thread. Message 1 only refreshes the list after a cache read; message 2
     * also replaces the cached rows for xid before refreshing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    try {
                        // Deleting by xid first keeps entries removed on the server from surviving
                        // in the cache next to the new ones.
                        db.delete(SharePeople.class, WhereBuilder.b("xid", "=", xid));
                        db.saveAll(list);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    private DbUtils db;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        setTitle(R.string.shared_people);
        dialog = DialogUtil.progressDialog(this, R.string.progress_text);
        v_listview = (ListView) findViewById(R.id.v_listview);
        adapter = new FileSharedAdapter(this, list);
        v_listview.setAdapter(adapter);
        db = SybedorApplication.dbUtils;
    }

    private void initData() {
        // Defaults to 0 when the extra is absent.
        xid = getIntent().getLongExtra("xid", 0);
        loadCache();
        loadServer();
    }

    private void loadServer() {
        Map<String, Object> params = new HashMap<>(2);
        params.put("xid", xid);
        HttpClient.getInstance().post(this, URLConstant.URI_FILE_ROLE_LIST, params, new RequestHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Every parsed entry gets the current xid, so the cache rows can be found and
                // deleted by it later. An empty or missing data array leaves the cached list on
                // screen and the cache untouched.
                List<SharePeople> tmp = JSONArray.parseArray(json.getString("data"), SharePeople.class);
                if (tmp != null && !tmp.isEmpty()) {
                    for (SharePeople people : tmp) {
                        people.setXid(xid);
                    }
                    L.i("查询服务器的共享人数：" + tmp);
                    list.clear();
                    list.addAll(tmp);
                    handler.sendEmptyMessage(2);
                }

            }

            @Override
            public void onFail(String msg) {

            }
        });
    }

    private void loadCache() {
        // Posted rather than run inline, so the query runs on the main looper after onCreate
        // returns; a null result leaves the list unchanged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<SharePeople> tmp = db.findAll(Selector.from(SharePeople.class).where("xid", "=", xid));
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
        return R.layout.activity_message_shared_detail;
    }

    @Override
    protected String getPageReportName() {
        return "message";
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }
}
