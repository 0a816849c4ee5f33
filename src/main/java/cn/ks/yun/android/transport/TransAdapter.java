/*
 * Cursor-backed list adapter for transfer tasks that files each row under one of two sticky
 * headers, unfinished or finished, and draws it from a TransItem built over the current cursor
 * row. newView inflates a row and caches its views in a ViewHolder. bindView then fills the name,
 * icon and size and hands off to one set*View method per status, which sets the visibility and
 * text of the progress, percent, description and time views. The header counts come from the
 * constructor or setCount, not from the cursor. Tapping a row's close icon passes the task's _id
 * to IndexActivity.removeTask.
 */
package cn.ks.yun.android.transport;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.filebrowser.FileIconHelper;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.DateUtil;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.widget.stickylistheaders.StickyListHeadersAdapter;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.kss.TransItem;
import cn.ixdetor.android.kss.TypeDefine;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Util;

import java.io.File;

/**
 * The adapter is its own click listener for every row's close icon.
 */
public class TransAdapter extends CursorAdapter implements View.OnClickListener, StickyListHeadersAdapter {

	private LayoutInflater mInflater;
	private IndexActivity mContext;
	private String mAccount;
	private FileIconHelper mFileIconHelper;
	// 正在传输的项数和已传输完成的项数
	private int fcount, rcount;

	/**
	 * Null when the three-argument constructor is used; then content changes send no message.
	 */
	private Handler mRefresHandler;

	/**
	 * Leaves both counts at 0 and the handler null, so the headers read running(0) and finished(0)
	 * until setCount is called.
	 */
	public TransAdapter(String account, Context context, Cursor c) {
		super(context, c, true);
		// The context must be an IndexActivity, or this cast throws ClassCastException; onClick
		// needs it for removeTask.
		mContext = (IndexActivity) context;
		mInflater = LayoutInflater.from(mContext);
		mAccount = account;
		mFileIconHelper = new FileIconHelper(mContext);
	}

	/**
	 * Argument order here is rcount before fcount, while setCount takes fcount first.
	 */
	public TransAdapter(String account, Context context, int rcount, int fcount, Cursor c, Handler handler) {
		super(context, c, true);
		this.rcount = rcount;
		this.fcount = fcount;
		mRefresHandler = handler;
		mContext = (IndexActivity) context;
		mInflater = LayoutInflater.from(mContext);
		mAccount = account;
		mFileIconHelper = new FileIconHelper(mContext);
	}

	class ViewHolder {

		public ImageView mIV_Icon = null;

		public TextView mTV_Name = null;

		public ImageView mIB_Close = null;

		public ProgressBar mPB_Progress = null;

		public TextView mTV_Time = null;

		public TextView mTV_Description = null;

		public TextView mTV_FileSize = null;

		public TextView mTV_ProgressNum = null;
	}

	
	class HeaderHolder {
		public TextView mTextView;
	}


	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder holder;
		// Header views are recycled the same way as rows, with the HeaderHolder stored as the view
		// tag.
		if (convertView == null) {
			holder = new HeaderHolder();
			convertView = mInflater.inflate(R.layout.list_item_index_transport_header, null);
            holder.mTextView = (TextView)convertView.findViewById(R.id.tv_item);
			convertView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
		}
		String content = null;
		// The label depends on the header id of the row at position. For example, with rcount 3
		// and fcount 5, an unfinished row's header reads running(3) and a finished row's header
		// reads finished(5).
		if (getHeaderId(position) == 1) {
			content = mContext.getString(R.string.running) + "(" + rcount + ")";
		} else {
			content = mContext.getString(R.string.finished) + "(" + fcount + ")";
		}

		holder.mTextView.setText(content);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// getItem moves the adapter's cursor to position, and a new TransItem is built on every
		// call.
		Cursor cur = (Cursor) getItem(position);
		TransItem item = new TransItem(cur);
		// unfinished tasks share one header, finished tasks the other
		if (item.getInt("status") != TransItem.STATUS_SUCCEED) {
			return 1;
		} else {
			return 0;
		}
	}


	/**
	 * notifyDataSetChanged redraws the headers with the new numbers without requerying the cursor.
	 */
	public void setCount(int fcount, int rcount) {
		this.fcount = fcount;
		this.rcount = rcount;
		notifyDataSetChanged();
	}

	@Override
	protected void onContentChanged() {
		// When a handler was given, message 1 is sent before super.onContentChanged, which
		// requeries because the constructors pass autoRequery true.
		final Message message ;
		if (mRefresHandler != null) {
			message = new Message();
			message.what = 1;
			mRefresHandler.sendMessage(message);
		}	
		super.onContentChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View item=mInflater.inflate(R.layout.list_item_transport_common, null);
		ViewHolder holder = new ViewHolder();
		holder.mIV_Icon = (ImageView) item.findViewById(R.id.iv_icon);
		holder.mIB_Close = (ImageView) item.findViewById(R.id.ib_close);
		holder.mPB_Progress = (ProgressBar) item.findViewById(R.id.pb_progress);
		holder.mTV_Name = (TextView) item.findViewById(R.id.tv_name);
		holder.mTV_Description = (TextView) item.findViewById(R.id.tv_description);
		holder.mTV_FileSize = (TextView) item.findViewById(R.id.tv_size);
		holder.mTV_Time = (TextView) item.findViewById(R.id.tv_time);
		holder.mTV_ProgressNum = (TextView) item.findViewById(R.id.tv_progress_num);
		// A single listener serves all rows; the clicked task comes from the tag set on mIB_Close
		// in bindView, so no position is needed.
		holder.mIB_Close.setOnClickListener(this);
		item.setTag(holder);
		return item;
	}

	@Override
	public void bindView(View item, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) item.getTag();
		// TransItem reads columns from the cursor's current row, which CursorAdapter has already
		// moved to this item.
		TransItem titem = new TransItem(cursor);
		String fileName=titem.getString("file_name");
		int status=titem.getInt("status");
		holder.mTV_Name.setText(fileName);

		// The tag is replaced on every bind, so a recycled row's close icon refers to the item now
		// shown.
		holder.mIB_Close.setTag(titem);
		String ext=PathUtil.getExtFromFilename(fileName);
		int[] typeIndexes=TypeDefine.getDefine().getType(ext);

		// images show a thumbnail: the local file once finished, otherwise the remote one
		if (typeIndexes[0] == 0) {
			if(status==TransItem.STATUS_SUCCEED){
				String path;
				// For task_type TASK_DOWNLOAD, local_path is a folder and the file name is appended to it.
				// Otherwise local_path already holds the full file path.
				if(titem.getInt("task_type")==TransItem.TASK_DOWNLOAD){
					path=titem.getString("local_path")+"/"+titem.getString("file_name");
				}else{
					path=titem.getString("local_path");
				}
				File f=new File(path);
				SybedorApplication.loadLocalImg(holder.mIV_Icon, f);
			}else{
				String url=URLConstant.getThubmUrl(mContext,titem.getLong("file_id"),0L);
				SybedorApplication.loadImg(holder.mIV_Icon, url);
			}
		} else {
			int file_icon_resid = FileIconHelper.getFileIcon(ext);
			holder.mIV_Icon.setImageResource(file_icon_resid);
		}
		
		// Size is set and made visible for every status, before the per-status views are chosen.
		holder.mTV_FileSize.setText(Util.convertStorage(titem.getLong("size")));
		holder.mTV_FileSize.setVisibility(View.VISIBLE);

		// STATUS_WAITING shows as running when is_running is set and as waiting otherwise. Unknown
		// statuses leave the visibility that the recycled row last had.
		switch (titem.getInt("status")) {
		case TransItem.STATUS_RUNNING:
			setRunningView(holder, titem);
			break;
		case TransItem.STATUS_PAUSED:
			setPauseView(holder, titem);
			break;
		case TransItem.STATUS_WAITING:
			if (titem.getBoolean("is_running")) {
				setRunningView(holder, titem);
			} else {
				setWaitingView(holder, titem);
			}
			break;
		case TransItem.STATUS_FAILED:			
			setFailedView(holder, titem);
			break;
		case TransItem.STATUS_SUCCEED:
			setSucceedView(holder, titem);
			break;
		case TransItem.STATUS_DECRY:
			setDecryView(holder, titem);
			break;
		case TransItem.STATUS_CAN_NOT_RESUME:
                setCanNotResumeView(holder, titem);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the progress, percent and time views and shows the description with a reason chosen
	 * from fail_reason.
	 */
	private void setFailedView(ViewHolder holder, TransItem titem) {
		holder.mPB_Progress.setVisibility(View.GONE);
		holder.mTV_ProgressNum.setVisibility(View.GONE);
		holder.mTV_Description.setVisibility(View.VISIBLE);
		holder.mTV_Time.setVisibility(View.GONE);
		holder.mTV_Name.setVisibility(View.VISIBLE);

		int code=titem.getInt("fail_reason");
		// Codes not listed fall back to the unknown-error text. FAIL_ERROR and FAIL_DATA_CORRUPTED also use that text.
		switch (code) {
		case TransItem.FAIL_ERROR:
			holder.mTV_Description.setText(R.string.error_unknown);
			break;
		case TransItem.FAIL_NET_TIME_OUT:
			holder.mTV_Description.setText(R.string.trans_fail_timeout);
			break;
		case TransItem.FAIL_SPACE_OVER:
			holder.mTV_Description.setText(R.string.trans_fail_space);
			break;
		case TransItem.FAIL_DATA_CORRUPTED:
			holder.mTV_Description.setText(R.string.error_unknown);
			break;
		case TransItem.FAIL_NEED_REQUEST:
			holder.mTV_Description.setText(R.string.trans_fail_need_request);
			break;
		case TransItem.FAIL_WRITE_NOT_PERMITED:
			holder.mTV_Description.setText(R.string.trans_fail_no_upload_permission);
			break;
		case TransItem.FAIL_FILE_LOCKED:
			holder.mTV_Description.setText(R.string.trans_fail_file_locked);
			break;
		case TransItem.FAIL_FILE_EXIST:
			holder.mTV_Description.setText(R.string.trans_fail_file_exists);
			break;
		case TransItem.FAIL_FILE_NOT_EXIST:
			holder.mTV_Description.setText(R.string.file_not_exist);
			break;
		case TransItem.FAIL_SERVER_ERROR:
			holder.mTV_Description.setText(R.string.trans_fail_server);
			break;
		case TransItem.FAIL_DEVICE_SPACE_OVER:
			holder.mTV_Description.setText(R.string.trans_fail_device_space);
			break;
		case TransItem.FAIL_DECRY_FILE:
			holder.mTV_Description.setText(R.string.trans_fail_decrypt);
			break;
		default:
			holder.mTV_Description.setText(R.string.error_unknown);
			break;
		}
		// This runs after the reason text is set, so with no network it replaces whatever reason
		// was chosen.
		if (!NetworkHelpers.isNetworkAvailable(mContext, true, false)) {
			// 如果没有可用网络就显示没有网络
			holder.mTV_Description.setText(R.string.no_network_happend);
		}
	}

	/**
	 * Only fail_reason 1601 and 1602 set a description here; any other code leaves the text the
	 * recycled row last showed.
	 */
	private void setCanNotResumeView(ViewHolder holder, TransItem titem) {
		holder.mPB_Progress.setVisibility(View.GONE);
		holder.mTV_Description.setVisibility(View.VISIBLE);
		holder.mTV_Name.setVisibility(View.VISIBLE);
		holder.mTV_Time.setVisibility(View.GONE);
		int code=titem.getInt("fail_reason");
		switch (code) {
		case 1601:
			holder.mTV_Description.setText(R.string.local_file_exists_cannot_down);
			break;
		case 1602:
			holder.mTV_Description.setText(R.string.file_changed_cannot_down);
			break;
		default:
			break;
		}
	}

	private void setPauseView(ViewHolder holder, TransItem titem) {
		holder.mIB_Close.setVisibility(View.VISIBLE);
		holder.mPB_Progress.setVisibility(View.GONE);
		holder.mTV_Description.setText(R.string.paused);
		holder.mTV_Description.setVisibility(View.VISIBLE);
		holder.mTV_ProgressNum.setVisibility(View.GONE);
		holder.mTV_Time.setVisibility(View.GONE);
		// The bar is hidden, but its progress value is still updated, and a size of 0 skips the
		// division. For cursize 512 and size 2048 it becomes 25.
		if (titem.getLong("size") != 0) {
			holder.mPB_Progress.setProgress((int) (titem.getLong("cursize") * 100 / titem.getLong("size")));
		}
	}

	private void setWaitingView(ViewHolder holder, TransItem titem) {
		holder.mIB_Close.setVisibility(View.VISIBLE);
		holder.mPB_Progress.setVisibility(View.GONE);
		holder.mTV_Description.setText(R.string.waiting);
		holder.mTV_Description.setVisibility(View.VISIBLE);
		holder.mTV_ProgressNum.setVisibility(View.GONE);
		holder.mTV_Time.setVisibility(View.GONE);
	}

	private void setDecryView(ViewHolder holder, TransItem titem) {
		holder.mIB_Close.setVisibility(View.VISIBLE);
		holder.mPB_Progress.setVisibility(View.GONE);
		holder.mTV_Description.setText(R.string.decry);
		holder.mTV_Description.setVisibility(View.VISIBLE);
		holder.mTV_ProgressNum.setVisibility(View.GONE);
		holder.mTV_Time.setVisibility(View.GONE);
	}

	private void setRunningView(ViewHolder holder, TransItem titem) {
		holder.mIB_Close.setVisibility(View.VISIBLE);
		holder.mPB_Progress.setVisibility(View.VISIBLE);
		holder.mTV_ProgressNum.setVisibility(View.VISIBLE);
		if (titem.getLong("size") != 0) {
			// Multiplication and division happen in long before the int cast, so large sizes do
			// not overflow. The result is capped at 99, so a running task never reads 100%:
			// cursize 2048 of 2048 shows 99%, and 1000 of 3000 shows 33%. A size of 0 leaves the
			// recycled row's last percentage.
			int percent = (int) (titem.getLong("cursize") * 100 / titem.getLong("size"));
			percent = percent >= 100 ? 99 : percent;
			holder.mPB_Progress.setProgress(percent);
			holder.mTV_ProgressNum.setText(percent + "%");
		}
		holder.mTV_Description.setVisibility(View.GONE);
	}

	private void setSucceedView(ViewHolder holder, TransItem titem) {
		holder.mPB_Progress.setVisibility(View.GONE);
		holder.mTV_ProgressNum.setVisibility(View.GONE);
		holder.mTV_Description.setVisibility(View.GONE);
		// The time view is made visible only here, showing finished_time through
		// DateUtil.getMillon.
		holder.mTV_Time.setVisibility(View.VISIBLE);
		holder.mTV_Time.setText(DateUtil.getMillon(titem.getLong("finished_time")));
	}

	@Override
	public void onClick(View v) {
		// The tag is the TransItem set in bindView, and its _id column identifies the task to
		// remove.
		TransItem titem = (TransItem) v.getTag();
		switch (v.getId()) {
		case R.id.ib_close:
			mContext.removeTask(titem.getInt("_id"));
			break;
		default:
			break;
		}
	}

}
