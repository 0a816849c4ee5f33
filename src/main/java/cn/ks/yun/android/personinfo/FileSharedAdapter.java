/*
 * Binds a list of SharePeople entries to rows of item_shared_detail for a ListView, one row per
 * entry in list order. getView reuses recycled rows through a ViewHolder kept in the row's tag,
 * then fills the icon, name, type text and role label from the entry at that position. The list is
 * held by reference, so callers change its contents and call notifyDataSetChanged to refresh the
 * rows.
 */
package cn.ks.yun.android.personinfo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.bean.SharePeople;

import java.util.List;

public class FileSharedAdapter extends BaseAdapter {

    private Context context;
    /**
     * The same list instance the owning activity fills; getCount and getItem read it live on every
     * call.
     */
    private List<SharePeople> list;

    public FileSharedAdapter(Context context, List<SharePeople> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public SharePeople getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SharePeople item = list.get(position);
        ViewHolder viewHolder;
        // Only a fresh row is inflated and has its child views looked up, once; recycled rows get
        // back the holder stored in their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_shared_detail, null);
            viewHolder.mIconView = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.mNameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mTypeView = (TextView) convertView.findViewById(R.id.type);
            viewHolder.mRoleView = (TextView) convertView.findViewById(R.id.v_auth);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // xtype 0 selects the single-person icon and the person text; any other value selects the
        // group icon and the department text.
        if (item.xtype == 0) {
            viewHolder.mIconView.setImageResource(R.drawable.shared_detal_icon_single);
        } else {
            viewHolder.mIconView.setImageResource(R.drawable.shared_detal_icon_more);
        }
        String role = SybedorApplication.getRole(item.role);
        viewHolder.mNameView.setText(item.name);
        viewHolder.mTypeView.setText(item.xtype == 0 ? context.getString(R.string.person_text) : context.getString(R.string.department_text));
        viewHolder.mRoleView.setText(role);
        return convertView;
    }

    static class ViewHolder {
        ImageView mIconView;
        TextView mNameView;
        TextView mTypeView;
        TextView mRoleView;
    }

}
