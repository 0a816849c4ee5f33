/*
 * Lets the user search people and departments by keyword and hands the chosen entry back to the
 * calling screen. A search starts from the search button or the keyboard's search action, posts
 * the typed text to the server and replaces the shown list with the parsed OrgInfo results.
 * Tapping a row returns that OrgInfo as the "people" extra with RESULT_OK and closes the screen;
 * the back button closes it with no result set.
 */
package cn.ks.yun.android.personinfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.bean.OrgInfo;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.DialogUtil;
import cn.ixdetor.android.URLConstant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryPeopleActivity extends BasicActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private TextView v_search;
    private EditText v_name;
    /**
     * Shared with the adapter, so results are copied into it in place.
     */
    private List<OrgInfo> list = new ArrayList<>();
    private QueryPeopleAdapter adapter;
    private ListView v_listview;
    private TextView v_back;
    private TextView vEmpty;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        dialog = DialogUtil.progressDialog(this, R.string.progress_text);
        v_name = $(R.id.v_name);
        vEmpty = $(android.R.id.empty);
        v_back = $(R.id.v_back);
        v_search = $(R.id.v_search);
        v_search.setOnClickListener(this);
        v_back.setOnClickListener(this);
        v_listview = $(R.id.v_listview);
        adapter = new QueryPeopleAdapter(this, list);
        v_listview.setAdapter(adapter);
        v_listview.setOnItemClickListener(this);
        // The empty view shows whenever the list has no entries, including before the first
        // search.
        v_listview.setEmptyView(vEmpty);
        v_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    queryPeople();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public int getContentViewID() {
        return R.layout.activity_person_query;
    }

    @Override
    protected String getPageReportName() {
        return "message";
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes straight into list because the adapter shows this same list.
        OrgInfo people = list.get(position);
        Intent intent = new Intent();
        // putExtra takes the object as a Parcelable or Serializable, which is how OrgInfo travels
        // back to the caller.
        intent.putExtra("people", people);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected boolean showActionbar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_back:
                finish();
                break;
            case R.id.v_search:
                queryPeople();
                break;
        }
    }

    private void queryPeople() {
        // The text is not trimmed, so input of spaces only still passes the empty check and is
        // sent as the keyword.
        String name = v_name.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            Map<String, Object> params = new HashMap<>();
            params.put("keyword", name);
            HttpClient.getInstance().post(this, URLConstant.URI_DEPT_MIX_SEARCH, params,
                    new RequestHandler(this) {
                        @Override
                        public void onSuccess(JSONObject json) {
                            List<OrgInfo> tmp = JSONArray.parseArray(json.getString("data"), OrgInfo.class);
                            // Each successful search fully replaces the earlier results; on
                            // failure nothing changes.
                            list.clear();
                            list.addAll(tmp);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFail(String msg) {

                        }
                    });
        }

    }
}
