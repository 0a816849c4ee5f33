/*
 * Renders folder rows for the move and share pickers from a list of XFile. It keeps the very list
 * object it was given, so the activity's appends appear after notifyDataSetChanged. Rows are
 * recycled through a ViewHolder stored as the view's tag. The icon depends on the hosting
 * activity's select part.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoveFileAdapter extends BaseAdapter {

	List<XFile> list = new ArrayList<XFile>();
	Context context;

	public MoveFileAdapter(Context context, List<XFile> list) {
		this.context = context;
		// Replaces the empty initial list with the caller's list, which is shared, not copied.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public XFile getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This new holder is discarded when a recycled view brings its own holder in the tag.
		ViewHolder holder = new ViewHolder();
		XFile xfile = getItem(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_move_activity, null);
			holder.file_icon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.fileName = (TextView) convertView.findViewById(R.id.file_item_fileName);
			holder.modifiedTime = (TextView) convertView.findViewById(R.id.file_item_file_modifiedTime);
			holder.role = (TextView) convertView.findViewById(R.id.file_item_file_role);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The context must be a FileBrowserBasicActivity, or this cast throws. Section 3 gets the
		// other icon, and all other sections get the folder icon.
		if(((FileBrowserBasicActivity) context).getSelectPart()==3){
			holder.file_icon.setImageResource(R.drawable.ic_others);
		}else{
			holder.file_icon.setImageResource(R.drawable.ic_folder);
		}
		holder.fileName.setText(xfile.name);
		holder.role.setText(SybedorApplication.getRole(xfile.role));
		// mtime is in seconds. Multiplying by 1000L gives milliseconds in long arithmetic, for
		// example 1500000000 becomes 1500000000000, which int multiplication would overflow.
		holder.modifiedTime.setText(DateUtil.date2Str(new Date(xfile.mtime * 1000L), "yyyy/MM/dd HH:mm"));
		return convertView;
	}

	static class ViewHolder {
		ImageView file_icon;
		TextView fileName;
		TextView modifiedTime;
		TextView role;

	}

}
