/*
 * Renders the activity's share list in place, showing a department or person icon, the name and
 * the role text for each entry. The delete button is hidden for the current user and for the
 * creator role. Pressing it reports the person to the activity's removal set before removing them
 * from the shared list, so the next permission payload sends them with role -1.
 */
package cn.ks.yun.android.personinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.SharePeople;

import java.util.List;

public class SelectedPeopleAdapter extends BaseAdapter{

	/**
	 * Typed as SelectPeopleActivity rather than Context because getView reads its userId and
	 * deletePeople calls its addUnselect.
	 */
	private SelectPeopleActivity context;
	private List<SharePeople> list;
	public SelectedPeopleAdapter(SelectPeopleActivity context, List<SharePeople> list) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final SharePeople people = list.get(position);
			if (null == convertView) {
	            holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.activity_select_people_item,null);
				holder.mDeleteView= (ImageButton) convertView.findViewById(R.id.popmenu_delect);
				holder.mTypeIcon = (ImageView) convertView.findViewById(R.id.org_icon);
                holder.mNameView = (TextView) convertView.findViewById(R.id.share_name);
                holder.mRoleView = (TextView) convertView.findViewById(R.id.share_role);
                holder.mTypeView = (TextView) convertView.findViewById(R.id.org_type);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			// Only xtype 1 counts as a department; any other value, including the 0 used for the
			// creator row, shows the person icon.
			if (people.xtype == 1) {
	            holder.mTypeIcon.setImageResource(R.drawable.org_sec);
	            holder.mTypeView.setText(R.string.deptment);
            } else {
	            holder.mTypeIcon.setImageResource(R.drawable.org_person);
	            holder.mTypeView.setText(R.string.personinfo_share_title_person);
            }
        	String role = SybedorApplication.getRole(people.role);
            holder.mNameView.setText(people.name);
            holder.mRoleView.setText(role);
            // the current user and the creator cannot be removed
            if (people.userId == context.userId) {
                holder.mDeleteView.setVisibility(View.GONE);
            } else if (people.role == 286331153) {
                holder.mDeleteView.setVisibility(View.GONE);
            } else {
                holder.mDeleteView.setVisibility(View.VISIBLE);
            }
            // The listener is set again on every bind, so a recycled row removes the person it
            // currently shows and not the one it showed before.
            holder.mDeleteView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		            deletePeople(people, position);
	            }
            });
		return convertView;
	}

    /**
     * Removal happens by position in the shared list, and the person is recorded with the activity
     * first so buildPermList can still send them.
     */
    public void deletePeople(SharePeople people, int position) {
        context.addUnselect(people);
	    list.remove(position);
		notifyDataSetChanged();
	}

	static class ViewHolder{
        TextView mNameView;
        TextView mRoleView;
        TextView mTypeView;
        ImageView mTypeIcon;
        ImageButton mDeleteView;
	}
}
