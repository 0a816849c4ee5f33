/*
 * Edits who shares a folder and with which role, then sends the result to the server. A zero xid
 * extra means a new shared folder named by folder_name, seeded with the current user as creator; a
 * nonzero xid loads that file's existing role list. People arrive from a search screen (request 1,
 * checked with the server when xid is nonzero) or a batch picker (request 2). The list is shared
 * by reference with SelectedPeopleAdapter, which renders it and reports removals through
 * addUnselect. On OK, buildPermList turns the list plus removals into the perm payload, which
 * either creates the folder or grants roles on the existing one.
 */
package cn.ks.yun.android.personinfo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.ks.yun.android.BasicActivity;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.OrgInfo;
import cn.ks.yun.android.bean.SharePeople;
import cn.ks.yun.android.biz.share.ShareSettingActivity;
import cn.ks.yun.android.dao.Dao;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.Callback;
import cn.ks.yun.android.util.DialogUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.widget.dialog.PermissionDetailDialog;
import cn.ks.yun.widget.dialog.RoleSelectDialog;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectPeopleActivity extends BasicActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private final DbUtils db = Dao.getInstance(this);
    private Button btnAdd;
	private Button btnOK;
	ProgressDialog dialog;
    private ListView v_listview;

	private SelectedPeopleAdapter adapter;
    /**
     * Same instance the adapter reads and removes from, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private List<SharePeople> list = new ArrayList<>();
    private long xid;
	private long parent_xid;
    private String folderName;
	public long userId;
    /**
     * Filled only by the adapter's delete button, and read by buildPermList.
     */
    private Set<SharePeople> unselectList = new HashSet<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
		}

	private void initView() {
		setTitle(R.string.share_title_person);
		setActionText(R.string.share_setting_item_info);
		baseActionBtn.setOnClickListener(this);
		dialog = DialogUtil.progressDialog(this, R.string.loding);
		btnOK = (Button) $(R.id.radio_ok);
		btnAdd = (Button) $(R.id.share_add);
		btnAdd.setOnClickListener(this);
		$(R.id.people_search).setOnClickListener(this);
		btnOK.setOnClickListener(this);
		v_listview = (ListView) $(R.id.lv_listview);
		adapter = new SelectedPeopleAdapter(this,list);
		v_listview.setAdapter(adapter);
		v_listview.setOnItemClickListener(this);
	}

	private void initData() {
       // Falls back to 0L when no user id is stored; buildPermList and both adapter checks compare
       // against this value.
       userId = (Long) SPUtils.get(this, "user_xid", 0L);
	   final Intent intent = getIntent();
	   folderName = intent.getStringExtra("folder_name");
		xid = intent.getLongExtra("xid", 0);
	    parent_xid = intent.getLongExtra("parent_xid", 0L);
        // Both branches update the list through the handler; the new-folder branch posts message 0
        // so the creator row is added after initView has attached the adapter.
        if (xid == 0) {
            handler.sendEmptyMessage(0);
        }else{
            loadServer();
        }
	}

    /**
     * Replaces the list only when the server returns a non-empty data array; an empty array or a
     * failure leaves it as it was.
     */
    private void loadServer() {
        Map<String, Long> params = new HashMap<>(2);
        params.put("xid", xid);
        HttpClient.getInstance().post(this, URLConstant.URI_FILE_ROLE_LIST, params, new RequestHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                L.e("服务器返回：" + json);
                List<SharePeople> tmp = JSONArray.parseArray(json.getString("data"), SharePeople.class);
                if (tmp != null && !tmp.isEmpty()) {
                    L.e("查询服务器的共享人数：" + tmp);
                    list.clear();
                    list.addAll(tmp);
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }

    @Override
	public int getContentViewID() {
		return R.layout.activity_select_people;
	}

	@Override
	protected String getPageReportName() {
		return "message";
	}
    @Override
    public int getNeedServiceType() {
        return 0;
    }


	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Request 1 is the search screen, which returns one OrgInfo that is converted and
				// skipped if list.contains already matches it.
				OrgInfo people = data.getParcelableExtra("people");
				SharePeople sharePeople = SharePeople.parseFromOrg(people);
			    if(!list.contains(sharePeople)){
				    addPersonIfAllowed(sharePeople);
				}
                break;
			case 2:
				// Request 2 is ShareSettingActivity, which was given a copy of the current list;
				// its results are appended without further checks.
				List<SharePeople> peoples = data.getParcelableArrayListExtra("people");
                list.addAll(peoples);
				adapter.notifyDataSetChanged();
				break;
			}
		}

	}

    /**
     * For a new folder the person is added at once; for an existing file the server must first
     * accept the user with the read-only role, and a failed check leaves the list unchanged.
     */
    private void addPersonIfAllowed(final SharePeople sharePeople) {
	    if (xid == 0) {
		    list.add(sharePeople);
		    adapter.notifyDataSetChanged();
	    }else{
				Map<String, Object> map = new HashMap<>(4);
		        map.put("xid", xid);
		        map.put("userXid", sharePeople.userId);
		        // read-only role
		        map.put("role", 273);
		        HttpClient.getInstance().post(this, URLConstant.URI_FILE_ROLE_VALIDATE, map, new RequestHandler(this) {
		            @Override
		            public void onSuccess(JSONObject json) {
		                list.add(sharePeople);
		                adapter.notifyDataSetChanged();
		            }
	
		            @Override
		            public void onFail(String msg) {
	
		            }
		        });
			}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog starts from the person's current role and writes the chosen role straight
		// into the shared list entry, so the next buildPermList sends it.
		final SharePeople people = list.get(position);
		// the current user and the creator role cannot be changed
		if (userId == people.userId || 286331153 == people.role) {
			return;
		}
		final RoleSelectDialog dialog = new RoleSelectDialog(this, people.role, new Callback.WithP<Integer>() {
			@Override
			public void onCallback(Integer parameter) {
				people.role = parameter;
				adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}

    /**
     * Removed people are kept so buildPermList can send them with role -1. A set avoids sending the
     * same entry twice.
     */
    public void addUnselect(SharePeople people){
        unselectList.add(people);
    }

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.radio_ok:
		    doAction();
			break;
		case R.id.share_add:
			Intent intent = new Intent(this, ShareSettingActivity.class);
            // A non-empty folder_name means this screen is creating a folder, which the picker is
            // told through is_create_folder.
            intent.putExtra("is_create_folder", !TextUtils.isEmpty(folderName));
			intent.putExtra("parent_file_xid", parent_xid);
			intent.putParcelableArrayListExtra("share_list", new ArrayList<>(list));
			startActivityForResult(intent,2);
			break;
		case R.id.people_search:
			startActivityForResult(new Intent(this, QueryPeopleActivity.class), 1);
			break;
		case R.id.personinfo_share_info:
		case R.id.base_action_btn:
			//详情界面:
			new PermissionDetailDialog(this).show();
			break;
		default:
			break;
		}
	}

    private void doAction() {
        if (xid == 0) {
            createSharedFolder();
        }else{
            grantRoles();
        }
    }

    /**
     * One dialog listener posts to the deep-grant URL and the other to the plain grant URL, so the
     * choice picks the endpoint while the payload stays the same.
     */
    private void grantRoles() {
        DialogUtil.showConfirmDialog(this, getString(R.string.is_ok_content), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doGrant(URLConstant.URI_FILE_DEEP_GRANT);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doGrant(URLConstant.URI_FILE_GRANT);
            }
        });
    }

    /**
     * The request is sent only when buildPermList yields at least one entry; otherwise an info
     * toast is shown and the screen stays open.
     */
    private void doGrant(String url) {
        Map<String, Object> params = new HashMap<>(list.size());
        params.put("xid", xid);
        final List<Map> perms = SelectPeopleActivity.this.buildPermList();
        if (!perms.isEmpty()) {
            params.put("perm", perms);
            L.e(params + "");
            HttpClient.getInstance().post(this, url, params, new RequestHandler(this) {
                @Override
                public void onSuccess(JSONObject json) {
                    DialogUtil.showShortToast(SelectPeopleActivity.this, R.string.set_success);
                    // RESULT_OK tells the caller the roles changed before this screen closes.
                    SelectPeopleActivity.this.setResult(RESULT_OK);
                    SelectPeopleActivity.this.finish();
                }

                @Override
                public void onFail(String msg) {

                }
            });
        } else {
            DialogUtil.showShortToast(this, getString(R.string.info_set));
        }
    }

    /**
     * Same flow as doGrant, but the payload carries the folder name instead of an xid and posts to
     * the new-share-root URL.
     */
    private void createSharedFolder() {
		Map<String, Object> params = new HashMap<>(list.size());
		params.put("name", folderName);
	    final List<Map> perms = buildPermList();
		if (!perms.isEmpty()) {
            params.put("perm", perms);

			L.i("createSharedFolder params:"+params);

		HttpClient.getInstance().post(this, URLConstant.URI_NEW_SHARE_ROOT_FOLDER, params, new RequestHandler(this) {
			@Override
			public void onSuccess(JSONObject json) {
				DialogUtil.showShortToast(SelectPeopleActivity.this, R.string.set_success);
                SelectPeopleActivity.this.setResult(RESULT_OK);
                SelectPeopleActivity.this.finish();
			}

			@Override
			public void onFail(String msg) {

			}
		});
		} else {
			DialogUtil.showShortToast(this, getString(R.string.info_set));
		}
    }

    /**
     * Kept people come first with their role, then removed people with role -1; the current user
     * and any creator-role entry are left out. Example: list [self as creator, Bob with 273] and
     * removed {Carol} gives [{user_xid: Bob, role: 273}, {user_xid: Carol, role: -1}]. A list
     * holding only the creator and no removals gives an empty result.
     */
    public List<Map> buildPermList(){
        List<Map> data = new ArrayList<>(list.size());
        for (SharePeople p : list) {
			if (p.userId != userId && p.role != 286331153) {
				Map<String, Object> map = new HashMap<String, Object>();
	            map.put("user_xid", p.userId);
	            map.put("role", p.role);
	            data.add(map);
				}
        }
        // removed people are sent with role -1
        for (SharePeople p: unselectList){
            Map<String, Object> map = new HashMap<>();
            map.put("user_xid", p.userId);
            map.put("role", -1);
            data.add(map);
        }
        return data;
    }
	/**
	 * Created as a field during construction, so it posts to the activity's main looper and list
	 * updates happen on the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
                // a new folder starts with the current user as creator
                SharePeople myself = new SharePeople();
                myself.role = 286331153;
                myself.userId = userId;
                // Falls back to an empty name when no staff name is stored; xtype 0 makes the
                // adapter show the person icon.
                myself.name = (String)SPUtils.get(SelectPeopleActivity.this, "staff_name", "");
                myself.xtype = 0;
                list.add(myself);
                adapter.notifyDataSetChanged();
				break;
            case 1:
                adapter.notifyDataSetChanged();
                break;
			default:
				break;
			}
		}
	};
}
