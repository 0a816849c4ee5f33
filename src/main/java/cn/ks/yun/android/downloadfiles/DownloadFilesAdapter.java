/*
 * Binds each downloaded File to a row showing its date, name, size and type icon. In edit mode the
 * row slides 15 px right and shows a checkbox. In normal mode it slides back and shows a per-row
 * delete button that asks for confirmation. The context is cast to DownloadFilesActivity to read
 * currentModel and selectList, so the adapter only works inside that activity. Deleting a row
 * removes the file from disk and from the list it shares with the activity.
 */
package cn.ks.yun.android.downloadfiles;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.R;
import cn.ks.yun.android.filebrowser.FileIconHelper;
import cn.ks.yun.android.util.DateUtil;
import cn.ks.yun.widget.CustomDialog;
import cn.sybedor.android.utils.Util;

import java.io.File;
import java.util.Date;
import java.util.List;

public class DownloadFilesAdapter extends BaseAdapter {

	private Context context;
	private List<File> list;
	private FileIconHelper mFileIconHelper;

	public DownloadFilesAdapter(Context context, List<File> list) {
		this.context = context;
		// The list is the activity's own instance, not a copy, so removals made here also change
		// the activity's list.
		this.list = list;
		mFileIconHelper = new FileIconHelper(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public File getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final File downFile = list.get(position);
		ViewHolder holder;
		// A recycled row keeps its looked-up views in the tag, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.main_file_item, null);
			holder.mCheckBox = (ImageView) convertView.findViewById(R.id.iv_mydown_check);
			holder.mFileIcon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			holder.mFileDelete = (ImageView) convertView.findViewById(R.id.iv_mydown_delete);
			holder.mTitleView = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.mSizeView = (TextView) convertView.findViewById(R.id.tv_file_size);
			holder.mTimeView = (TextView) convertView.findViewById(R.id.tv_file_date);
			holder.mView = convertView.findViewById(R.id.main_files_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// For example, a file last modified at 14:05 on 3 March appears with the year as
		// yyyy/03/03 14:05.
		holder.mTimeView.setText(DateUtil.date2Str(new Date(downFile.lastModified()), "yyyy/MM/dd HH:mm"));
		holder.mTitleView.setText(downFile.getName());
		holder.mSizeView.setText(Util.convertStorage(downFile.length()));

		if (((DownloadFilesActivity) context).currentModel == 1) {
			// The checkbox replaces the delete icon only when the 200 ms slide ends, so it never
			// shows at the old position.
			ObjectAnimator animator = ObjectAnimator.ofFloat(holder.mView, View.TRANSLATION_X, 15).setDuration(200);
			animator.addListener(new android.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					holder.mCheckBox.setVisibility(View.VISIBLE);
					holder.mFileDelete.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			animator.start();
		} else {
			// Resets the row, title and time offsets over 100 ms. The checkbox is hidden at once,
			// without waiting for the animation.
			ObjectAnimator.ofFloat(holder.mView, View.TRANSLATION_X, 0).setDuration(100).start();
			ObjectAnimator.ofFloat(holder.mTitleView, View.TRANSLATION_X, 0).setDuration(100).start();
			ObjectAnimator.ofFloat(holder.mTimeView, View.TRANSLATION_X, 0).setDuration(100).start();
			holder.mCheckBox.setVisibility(View.GONE);
			holder.mFileDelete.setVisibility(View.VISIBLE);
		}

		// The listener is set again on every bind so that a recycled view deletes the file of its
		// current row.
		holder.mFileDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(context);
				builder.setTitle(R.string.delete_file);
				builder.setMessage(R.string.delete_offline_file_confirm);
				builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downFile.delete();
						// Only the shared list changes here. selectList is left as it is.
						list.remove(downFile);
						notifyDataSetChanged();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, null).createDlg().show();
			}
		});

		// The selection is matched with File.equals, which compares paths, so a rescanned File for
		// the same path still shows as checked.
		if (((DownloadFilesActivity) context).selectList.contains(downFile)) {
			holder.mCheckBox.setImageResource(R.drawable.check_on);
		} else {
			holder.mCheckBox.setImageResource(R.drawable.radiobox_off_background);
		}

		mFileIconHelper.setIcon(downFile, holder.mFileIcon);
		return convertView;
	}

	static class ViewHolder {

		ImageView mCheckBox;
		ImageView mFileDelete;
		ImageView mFileIcon;
		TextView mTitleView;
		TextView mSizeView;
		TextView mTimeView;
		View mView;
	}

}
