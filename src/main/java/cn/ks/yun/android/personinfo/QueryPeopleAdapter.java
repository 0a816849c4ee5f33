/*
 * Feeds a list of OrgInfo entries to a list view, one row each. getView inflates a row layout only
 * when it gets no recycled row, keeps the row's four child views in a ViewHolder stored as the
 * row's tag, and then fills them from the entry. The adapter reads the caller's list directly, so
 * changes to it show once the adapter is notified.
 */
package cn.ks.yun.android.personinfo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.OrgInfo;

import java.util.List;

/**
 * The people and departments found by the search: name, kind and account.
 */
public class QueryPeopleAdapter extends BaseAdapter {

    private Context context;
    private List<OrgInfo> list;

    public QueryPeopleAdapter(Context context, List<OrgInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public OrgInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).xid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrgInfo item = list.get(position);
        ViewHolder viewHolder;
        // A recycled row already carries its holder in its tag, so the findViewById lookups run
        // once per inflated row, not once per bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_shared_detail, null);
            viewHolder.mIconView = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.mNameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mTypeView = (TextView) convertView.findViewById(R.id.type);
            viewHolder.mAccountView = (TextView) convertView.findViewById(R.id.v_auth);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only xtype 1 counts as a department; every other value, unknown ones included, takes the
        // person branch.
        boolean department = item.xtype == 1;
        viewHolder.mIconView.setImageResource(department ? R.drawable.org_sec : R.drawable.org_person);
        viewHolder.mNameView.setText(item.name);
        viewHolder.mTypeView.setText(department ? R.string.deptment : R.string.personinfo_share_title_person);
        // Departments clear the account text instead of leaving it alone, because a recycled row
        // may still show a person's account.
        viewHolder.mAccountView.setText(department ? null : item.userName);
        return convertView;
    }

    static class ViewHolder {
        ImageView mIconView;
        TextView mNameView;
        TextView mTypeView;
        TextView mAccountView;
    }
}
