/*
 * Draws one row per `FileHistory` in the list it shares with `FileHistoryActivity`, and its
 * context must be that activity, since the constructor and both row buttons cast it. Each row
 * shows a version label counted from the end of the list, the author, time and remark, and an icon
 * or thumbnail of the current file. The remark and download buttons call back into the activity
 * with that row's entry.
 */
package cn.ks.yun.android.history;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.FileHistory;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.filebrowser.FileIconHelper;
import cn.ks.yun.android.util.DateUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ixdetor.android.URLConstant;

import java.util.Date;
import java.util.List;

public class FileHistoryAdapter extends BaseAdapter {
    private Context context;
    private List<FileHistory> list;
    /**
     * Copied once at construction, so the activity must set its `xfile` before creating the
     * adapter.
     */
    private final XFile xfile;

    public FileHistoryAdapter(Context context, List<FileHistory> list) {
        this.context = context;
        this.list = list;
        this.xfile = ((FileHistoryActivity) context).xfile;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FileHistory getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileHistory fileHistory = list.get(position);
        ViewHolder holder;
        // A new row inflates its views once and keeps them in a holder tag; a recycled row reuses
        // that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file_history, parent, false);

            holder.mTitleView = (TextView) convertView.findViewById(R.id.tv_count);
            holder.mUserView = (TextView) convertView.findViewById(R.id.user);
            holder.mTimeView = (TextView) convertView.findViewById(R.id.ctime);
            holder.mRemarkBtn = (TextView) convertView.findViewById(R.id.remark);
            holder.mRemarkView = (TextView) convertView.findViewById(R.id.tv_remark);
            holder.mDownloadBtn = (TextView) convertView.findViewById(R.id.download);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.cover);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        L.i("v-" + getCount() + "-" + (position + 1) + (getCount() - (position + 1)));
        // Numbers rows from the end. With 5 entries, position 0 shows "V5" and position 4 shows
        // "V1".
        holder.mTitleView.setText("V" + String.valueOf(getCount() - position));
        holder.mUserView.setText(fileHistory.who);
        // `ctime` is treated as seconds. Multiplying by `1000L` gives milliseconds and makes the
        // product a `long`.
        holder.mTimeView.setText(DateUtil.date2Str(new Date(fileHistory.ctime * 1000L), "yyyy/MM/dd HH:mm"));
        //封面显示与当前文件一致即可
        String fileExt = PathUtil.getExtFromFilename(xfile.name);
        int iconResID = FileIconHelper.getFileIcon(fileExt);
        holder.mImageView.setImageResource(iconResID);

        // For type 0 the icon is then replaced by a thumbnail of the file's current version, the
        // same for every row.
        if (xfile.type == 0) {
            String coverPath = URLConstant.getThubmUrl(context, xfile.xid, xfile.file_version);
            SybedorApplication.loadImg(holder.mImageView, coverPath);
        }

        String remarkStr = null;
        // A null or empty remark shows the "none" string after the label.
        if (TextUtils.isEmpty(fileHistory.remark)) {
            remarkStr = context.getString(R.string.remark) + ":" + context.getString(R.string.none);
        } else {
            remarkStr = context.getString(R.string.remark) + ":" + fileHistory.remark;
        }
        holder.mRemarkView.setText(remarkStr);
        // Listeners are set on every bind so that a recycled row acts on its new entry, not the
        // one it showed before.
        holder.mRemarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FileHistoryActivity) context).remark(fileHistory.file_version, fileHistory.remark);
            }
        });
        holder.mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FileHistoryActivity) context).downLoadFile(fileHistory);
            }
        });

        return convertView;
    }


    /**
     * Caches one row's child views so `findViewById` runs only when a row is inflated.
     */
    static class ViewHolder {
        TextView mUserView;
        TextView mTimeView;
        TextView mRemarkView;
        TextView mTitleView;
        TextView mRemarkBtn;
        TextView mDownloadBtn;
        ImageView mImageView;
    }
}
