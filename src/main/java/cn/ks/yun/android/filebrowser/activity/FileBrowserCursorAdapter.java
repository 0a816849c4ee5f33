/*
 * Binds a list of XFile entries to rows that show an icon, a name, the size or role text, the
 * modified time, and a drop-down action menu. getView reuses a ListItemViewHolder for each row. It
 * chooses which actions are shown or enabled from the item's xtype, the personal flag, the role
 * value from setViewByRole, and the lock state from resetViewIfLock. For an unlocked non-xtype-1
 * file that has a local copy, a worker thread hashes the copy and posts the result to the Handler.
 * The Handler marks the row as a matching or differing download only if the row is still bound to
 * that xid. Opening a row's menu resets the arrow icon and divider of the row that was toggled
 * last, using the shared last* fields.
 */
package cn.ks.yun.android.filebrowser.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ks.yun.android.biz.account.AccountManager;
import cn.ks.yun.android.filebrowser.FileIconHelper;
import cn.ks.yun.android.filebrowser.ListItemViewHolder;
import cn.ks.yun.android.net.HttpClient;
import cn.ks.yun.android.net.RequestHandler;
import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.android.util.DateUtil;
import cn.ks.yun.android.util.L;
import cn.ks.yun.android.util.PathUtil;
import cn.ks.yun.android.util.ThreadPool;
import cn.ks.yun.widget.ToggleExpandableMenuButton;
import cn.ixdetor.android.URLConstant;
import cn.ixdetor.android.utils.SPUtils;
import cn.sybedor.android.utils.Util;

import com.alibaba.fastjson.JSONObject;
import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.LazyHeaders;
import com.sybedor.android.kss.utils.Encode;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserCursorAdapter extends BaseAdapter{

	/**
	 * Holds the caller's list after construction, so getCount and getItem read the caller's list
	 * directly, and any change to it shows only after notifyDataSetChanged.
	 */
	List<XFile> list = new ArrayList<>();
	private FileBrowserBasicActivity mContext;
	private final LazyHeaders.Builder builder;
	/**
	 * Created in initHandler and bound to the looper of the thread that runs it; receives SHA-1
	 * results from the ThreadPool tasks started in getView.
	 */
	private Handler handler;
	/**
	 * While true, getView starts no local-file hashing; setScrollState(false) redraws the rows so
	 * the visible ones get checked.
	 */
	private boolean isScrolling;
	private LongSparseArray<Long> mLockOwnerByXid = new LongSparseArray<>();
	/**
	 * Icon, divider and position of the row whose menu was toggled most recently; shared by every
	 * row's toggle listener.
	 */
	private ToggleExpandableMenuButton lastView;
	private View lastDivider;
	private int lastPostion;
	private boolean mIsPersonal;
	/**
	 * When null or empty, names are shown as they are; otherwise the name is passed with this key
	 * to CommonUtil.highlight.
	 */
	private String keyHighLight = null;
	/**
	 * Refreshed from the activity on each getView call and read by setViewByRole for role 17.
	 */
	private String parentPath;

	public void setKeyHighLight(String key) {
		this.keyHighLight = key;
	}

	public FileBrowserCursorAdapter(FileBrowserBasicActivity context,
			List<XFile> myList) {
		this(context, myList, false);
	}

	/**
	 * When isPersonal is true, the rows hide or disable the subscribe, share-people, lock and (for
	 * xtype 1) link actions, and folder rows use the personal icon.
	 */
	public FileBrowserCursorAdapter(FileBrowserBasicActivity context,
			List<XFile> myList, boolean isPersonal) {
		list = myList;
		mContext = context;
		builder = new LazyHeaders.Builder().addHeader("User-Agent",
				CommonUtil.getUserAgent(context));
		initHandler();
		mIsPersonal = isPersonal;
	}

	/**
	 * msg.obj is the row's view holder and the Bundle carries the computed sha1 and xid. Because
	 * row views are recycled, the tag map on mFileDownloadState records the xid and server sha1
	 * the row is bound to now; a null tag means the row was rebound without a hash check, so the
	 * result is dropped.
	 */
	public void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ListItemViewHolder viewHolder = (ListItemViewHolder) msg.obj;
				Bundle data = msg.getData();
				String sha1 = data.getString("sha1");
				long xid = data.getLong("xid");
				ImageView downloadStateIcon = viewHolder.mFileDownloadState;
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) downloadStateIcon
						.getTag();
				if (map == null)
					return;
				long srcXid = (long) map.get("xid");
				String srcSha1 = (String) map.get("sha1");
				// A different xid means the row now shows another file, so the stale result only
				// hides the icon.
				if (xid == srcXid) {
					downloadStateIcon.setVisibility(View.VISIBLE);
					// Equal hashes show the matching-download icon; any difference shows the
					// mismatch icon.
					if (sha1.equals(srcSha1)) {
						downloadStateIcon
								.setImageResource(R.drawable.icon_file_list_downloaded_right);
					} else {
						downloadStateIcon
								.setImageResource(R.drawable.icon_file_list_downloaded_wrong);
					}
				} else {
					downloadStateIcon.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * Passing false calls notifyDataSetChanged so rows skipped during scrolling get their hash
	 * check.
	 */
	public void setScrollState(boolean isScrolling) {
		this.isScrolling = isScrolling;
		if (!this.isScrolling) {
			notifyDataSetChanged();
		}
	}
	
	public void resetFileLock(){
		mLockOwnerByXid.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final XFile xfile = (XFile) getItem(position);
		final ListItemViewHolder itemView;
		if (convertView == null) {
			itemView = new ListItemViewHolder();
			convertView = View.inflate(mContext, R.layout.file_list_item, null);
			itemView.mFileIcon = (PhotoView) convertView
					.findViewById(R.id.file_icon);
			itemView.mFileDownloadState = (ImageView) convertView
					.findViewById(R.id.file_download_state_icon);
			itemView.mFileOperationBarIcon = (ToggleExpandableMenuButton) convertView
					.findViewById(R.id.file_operation_bar_icon);
			itemView.mFileName = (TextView) convertView
					.findViewById(R.id.file_name);
			itemView.mFileChildrenCount = (TextView) convertView
					.findViewById(R.id.file_children_count);
			itemView.mFileModifiedTime = (TextView) convertView
					.findViewById(R.id.file_modified_time);
			itemView.mFileRole = (TextView) convertView
					.findViewById(R.id.file_role);
			itemView.mActionLink = (TextView) convertView
					.findViewById(R.id.action_link);
			itemView.mActionShare = (TextView) convertView
					.findViewById(R.id.action_share);
			itemView.mCheckedIcon = (ImageView) convertView
					.findViewById(R.id.file_check_util_chbx);
			itemView.mFileMenuContainer = convertView
					.findViewById(R.id.file_menu_container);
			itemView.mActionDelete = (TextView) convertView
					.findViewById(R.id.action_delete);
			itemView.mActionMove = (TextView) convertView
					.findViewById(R.id.action_move);
			itemView.mActionRename = (TextView) convertView
					.findViewById(R.id.action_rename);
			itemView.mActionDown = (TextView) convertView
					.findViewById(R.id.action_down);
			itemView.mActionSubscribe = (TextView) convertView
					.findViewById(R.id.action_subscribe);
			itemView.mActionUnsubscribe = (TextView) convertView
					.findViewById(R.id.action_unsubsribe);
			itemView.mActionHistory = (TextView) convertView
					.findViewById(R.id.action_history);
			itemView.mActionSharePeople = (TextView) convertView
					.findViewById(R.id.action_share_people);
			itemView.mActionLock = (TextView) convertView
					.findViewById(R.id.action_lock);
			itemView.mActionUnLock = (TextView) convertView
					.findViewById(R.id.action_unlock);
			itemView.mDivider = (ImageView) convertView
					.findViewById(R.id.divider);

			convertView.setTag(itemView);
		} else {
			itemView = (ListItemViewHolder) convertView.getTag();
		}
		final long xid = xfile.xid;
		final int type = xfile.xtype;
		long size = xfile.xsize;
		final String sha1 = xfile.sha1;
		long modifyDate = xfile.mtime;
		final String name = xfile.name;
		// Path of the row's file under the activity's current folder, collated by PathUtil and
		// later used to find the local copy.
		parentPath = mContext.getCurrentPath();
		final String path = PathUtil
				.collatePath(parentPath + "/"+ name);
		final int power = xfile.role;
		if(TextUtils.isEmpty(keyHighLight))
			itemView.mFileName.setText(name);
		else
			itemView.mFileName.setText(CommonUtil.highlight(name, keyHighLight));
		// Clears state left by a recycled row: the download icon is hidden and its tag is nulled
		// so a pending hash result is ignored. The unlock tag stores the current xid, so a later
		// lock-status callback can tell whether the row still shows this file.
		itemView.mFileDownloadState.setVisibility(View.INVISIBLE);
		itemView.mFileDownloadState.setTag(null);
		itemView.mActionUnLock.setTag(R.id.action_unlock, xid);
		itemView.mFileModifiedTime.setVisibility(View.GONE);
		itemView.mFileOperationBarIcon.setVisibility(View.VISIBLE);
		// MULTISELECT swaps the menu arrow for a checkbox icon; NORMAL and SEARCH restore the
		// arrow and install the toggle listener.
		switch (mContext.getModle()) {
		case MULTISELECT:
			itemView.mFileOperationBarIcon.setVisibility(View.GONE);
			itemView.mCheckedIcon.setVisibility(View.VISIBLE);
			boolean checked = mContext.selectedFilesContainsFile(xid);
			itemView
					.mCheckedIcon
					.setImageResource(checked ? R.drawable.icon_file_list_selected_right
							: R.drawable.icon_file_list_unselected_big_wrong);
			break;
		case NORMAL:
		case SEARCH:
			itemView.mFileOperationBarIcon.setVisibility(View.VISIBLE);
			itemView.mCheckedIcon.setVisibility(View.GONE);
			itemView.mFileOperationBarIcon
					.setImageResource(R.drawable.icon_file_list_down_single);
			itemView.mDivider.setVisibility(View.VISIBLE);
			itemView.mFileOperationBarIcon.setToggleListener(new ToggleExpandableMenuButton.ToggleListener() {

				@Override
				public void toggle() {
					// If the menu container is visible, the arrow returns to the down state;
					// otherwise the up arrow is shown and the previous row's arrow and divider are
					// reset when it is a different position.
					int visible = itemView.mFileMenuContainer.getVisibility();
					if (visible == View.VISIBLE) {
						itemView.mFileOperationBarIcon
								.setImageResource(R.drawable.icon_file_list_down_single);
						itemView.mDivider.setVisibility(View.VISIBLE);
					} else {// 菜单弹出，隐藏上一条目菜单
						itemView.mFileOperationBarIcon
								.setImageResource(R.drawable.button_file_up_single);

						// lastView is null until the first toggle.
						if (lastView != null)
							if (position != lastPostion) {
								lastView.setImageResource(R.drawable.icon_file_list_down_single);
								lastDivider.setVisibility(View.VISIBLE);
							}
						itemView.mDivider.setVisibility(View.GONE);
						// Locked rows rerun the lock check when their menu opens, so the unlock
						// action follows the cached owner.
						if(xfile.isLocked())
							resetViewIfLock(xfile,itemView);
					}
					// Records this row as the last toggled one for the next toggle on any row.
					lastView = itemView.mFileOperationBarIcon;
					lastDivider = itemView.mDivider;
					lastPostion = position;

				}
			});
			break;
		default:
			break;
		}
		// mtime is in seconds and Date needs milliseconds; for example 1000000000 becomes
		// 1000000000000. This also undoes the GONE set above.
		itemView.mFileModifiedTime.setVisibility(View.VISIBLE);
		itemView.mFileModifiedTime.setText(DateUtil.date2Str(new Date(
				modifyDate * 1000), "yyyy/MM/dd HH:mm"));

		final String role = SybedorApplication.getRole(power);
		// Sets enabled states before the type branch, which may then change visibility or enabled
		// state for the same actions.
		setViewByRole(xfile,itemView, power);
		// For xtype 1 rows, Glide.clear cancels a thumbnail request left on a recycled icon before
		// a static icon is set.
		if (type == 1) {
			Glide.clear(itemView.mFileIcon);
			if (mIsPersonal){
				itemView.mFileIcon.setImageResource(R.drawable.icon_file_list_oneself);
				itemView.mActionSubscribe.setEnabled(false);
				itemView.mActionSharePeople.setEnabled(false);
				itemView.mActionUnsubscribe.setVisibility(View.GONE);
			}
			else {
				// subscribe 0 offers the subscribe action with the unfavourited icon; any other
				// value offers unsubscribe with the favourited icon.
				if (xfile.subscribe == 0) {
					itemView.mActionSubscribe.setVisibility(View.VISIBLE);
					itemView.mActionUnsubscribe.setVisibility(View.GONE);
					itemView.mFileIcon
							.setImageResource(R.drawable.icon_file_list_unfavourited);

				} else {
					itemView.mActionUnsubscribe.setVisibility(View.VISIBLE);
					itemView.mActionSubscribe.setVisibility(View.GONE);
					itemView.mFileIcon
							.setImageResource(R.drawable.icon_file_list_favourited);
				}
				itemView.mActionSharePeople.setVisibility(View.VISIBLE);
			}
			// xtype 1 rows never offer download, history, lock, unlock or share, and the role
			// label goes in the text field that file rows use for size.
			itemView.mActionDown.setVisibility(View.GONE);
			itemView.mActionHistory.setVisibility(View.GONE);
			if (mIsPersonal)
				itemView.mActionLink.setVisibility(View.GONE);
			else {
				itemView.mActionLink.setVisibility(View.VISIBLE);
				itemView.mActionLink.setText(R.string.action_operation_copy);
			}
			itemView.mActionUnLock.setVisibility(View.GONE);
			itemView.mActionLock.setVisibility(View.GONE);
			itemView.mActionShare.setVisibility(View.GONE);
			itemView.mFileRole.setVisibility(View.VISIBLE);
			itemView.mFileRole.setText(role);
		} else {
			// Non-xtype-1 rows start with unlock, subscribe, unsubscribe and share-people hidden;
			// unlock comes back only through myLock.
			itemView.mActionUnLock.setVisibility(View.GONE);
			itemView.mActionSubscribe.setVisibility(View.GONE);
			itemView.mActionUnsubscribe.setVisibility(View.GONE);
			itemView.mActionSharePeople.setVisibility(View.GONE);
			itemView.mActionHistory.setVisibility(View.VISIBLE);
			itemView.mActionLink.setVisibility(View.VISIBLE);
			if (mIsPersonal)
				itemView.mActionLink.setText(R.string.personal_copy_link);
			else {
				itemView.mActionLink.setText(R.string.action_operation_link);
			}
			itemView.mActionShare.setVisibility(View.VISIBLE);
			String ext = PathUtil.getExtFromFilename(name);
			int iconResId;
			// The extension icon is set first so the row shows something while a thumbnail loads.
			iconResId = FileIconHelper.getFileIcon(ext);
			itemView.mFileIcon.setImageResource(iconResId);

			// Only type 0 loads a thumbnail; other types clear Glide so a late thumbnail from a
			// recycled row cannot replace the static icon.
			if (xfile.type == 0) {
				SybedorApplication.loadImg(itemView.mFileIcon,
						URLConstant.getThubmUrl(mContext, xid,
								xfile.file_version));
			} else {
				Glide.clear(itemView.mFileIcon);
				itemView.mFileIcon.setImageResource(iconResId);
			}

			itemView.mFileRole.setVisibility(View.VISIBLE);
			itemView.mFileRole.setText(Util.convertStorage(size));

			itemView.mActionDown.setVisibility(View.VISIBLE);
			if (xfile.isLocked()) {
				resetViewIfLock(xfile, itemView);
			} else {
				if (mIsPersonal) {
					itemView.mActionLock.setVisibility(View.GONE);
				} else {
					itemView.mActionLock.setVisibility(View.VISIBLE);
					// Lock is enabled only above 17; for example 17 disables it and 18 enables it.
					if(power > 17)
						itemView.mActionLock.setEnabled(true);
					else {
						itemView.mActionLock.setEnabled(false);
					}
				}

				final File localFile = PathUtil.getInstance()
						.getLocalFile(path, mContext.getCurrentAccount());
				// The tag the Handler compares against when the hash result arrives.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("xid", xid);
				map.put("sha1", sha1);
				itemView.mFileDownloadState.setTag(map);
				// Hashing a whole file runs on ThreadPool; the Handler posts the result back to
				// its own thread, where the holder's tag is checked at delivery time.
				if (localFile.exists() && !isScrolling) {// 下载状态
					ThreadPool.submit(new Runnable() {

						@Override
						public void run() {
							String fileSha1 = Encode.SHA1Encode(localFile);
							Message msg = handler.obtainMessage();
							msg.obj = itemView;
							Bundle data = new Bundle();
							data.putString("sha1", fileSha1);
							data.putLong("xid", xid);
							msg.setData(data);
							handler.sendMessage(msg);
						}
					});
				}

			}
		}
		return convertView;
	}

	/**
	 * power 1 disables all eight actions; 17 disables only rename, move, delete and lock, and
	 * hides the arrow when parentPath is empty. Above 273 all are enabled; every other value, for
	 * example 2 or 100, disables only delete. Move is disabled for items whose parent is the group
	 * root. The lock enabled state is set here only for 1 and 17; getView sets it elsewhere.
	 */
	public void setViewByRole(XFile xfile, ListItemViewHolder itemView,
			int power) {
		if (power == 1) {
			itemView.mActionRename.setEnabled(false);
			itemView.mActionMove.setEnabled(false);
			itemView.mActionDelete.setEnabled(false);
			itemView.mActionLock.setEnabled(false);
			itemView.mActionShare.setEnabled(false);
			itemView.mActionDown.setEnabled(false);
			itemView.mActionLink.setEnabled(false);
			itemView.mActionHistory.setEnabled(false);
		} else if (power == 17) {
			if (TextUtils.isEmpty(parentPath))
				itemView.mFileOperationBarIcon.setVisibility(View.GONE);
			itemView.mActionRename.setEnabled(false);
			itemView.mActionMove.setEnabled(false);
			itemView.mActionDelete.setEnabled(false);
			itemView.mActionLock.setEnabled(false);
			itemView.mActionShare.setEnabled(true);
			itemView.mActionDown.setEnabled(true);
			itemView.mActionLink.setEnabled(true);
			itemView.mActionHistory.setEnabled(true);
		} else if (power > 273) {
			itemView.mActionRename.setEnabled(true);
			itemView.mActionDelete.setEnabled(true);
			itemView.mActionMove.setEnabled(true);
			if (mContext.isGroup()&&mContext.isRoot(xfile.parent_xid)) {
				itemView.mActionMove.setEnabled(false);
			}
			itemView.mActionShare.setEnabled(true);
			itemView.mActionDown.setEnabled(true);
			itemView.mActionLink.setEnabled(true);
			itemView.mActionHistory.setEnabled(true);
		} else {
			itemView.mActionDelete.setEnabled(false);
			itemView.mActionRename.setEnabled(true);
			itemView.mActionMove.setEnabled(true);
			if (mContext.isGroup()&&mContext.isRoot(xfile.parent_xid)) {
				itemView.mActionMove.setEnabled(false);
			}
			itemView.mActionShare.setEnabled(true);
			itemView.mActionDown.setEnabled(true);
			itemView.mActionLink.setEnabled(true);
			itemView.mActionHistory.setEnabled(true);
		}
	}

	/**
	 * Shows the locked icon and hides the lock action. The current user's xid comes from SPUtils
	 * with 0 as the default.
	 */
	private void resetViewIfLock(final XFile xfile,final ListItemViewHolder itemView) {
		itemView.mFileDownloadState.setVisibility(View.VISIBLE);
		itemView.mFileDownloadState
				.setImageResource(R.drawable.icon_file_list_locked);
		itemView.mActionLock.setVisibility(View.GONE);
		final long currentUserXid = (long) SPUtils.get(mContext, "user_xid", 0L);
		// mLockOwnerByXid caches the lock owner's user_xid per file xid. A missing entry triggers
		// a lock-status request; afterwards the cached value is used until resetFileLock clears
		// it.
		if(mLockOwnerByXid.get(xfile.xid) == null){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("xid", xfile.xid);
			HttpClient.getInstance().post(mContext, URLConstant.URI_FILE_LOCK_STATUS, params,
					new RequestHandler(mContext) {

						@Override
						public void onSuccess(JSONObject json) {
							JSONObject data = json.getJSONObject("data");
							L.i("get data from lock-status:"+data);
							long user_xid = data.getLongValue("user_xid");
							mLockOwnerByXid.put(xfile.xid, user_xid);
							// The tag check keeps a late response from showing unlock on a row
							// that was rebound to another file.
							if(user_xid == currentUserXid && Long.valueOf(xfile.xid)
									.equals(itemView.mActionUnLock.getTag(R.id.action_unlock)))
								myLock(xfile.xid, itemView);
						}

						// Nothing is cached on failure, so the next bind of this file sends the
						// request again.
						@Override
						public void onFail(String msg) {
						}
					});
		}else if(mLockOwnerByXid.get(xfile.xid)==currentUserXid
				||AccountManager.getInstance().isAdminLogin()) {
			myLock(xfile.xid, itemView);
		} else {
			setActionViewUnused(itemView);
		}
	}
	
	/**
	 * Shows the unlock action and reports the xid to the activity through setMyLockFile.
	 */
	public void myLock(long xid,ListItemViewHolder itemView){
		itemView.mActionUnLock
				.setVisibility(View.VISIBLE);
			mContext.setMyLockFile(xid);
	}

	/**
	 * Used for files locked by another user: lock, delete, move and rename are disabled, while
	 * share, download, link and history keep the state setViewByRole gave them.
	 */
	private void setActionViewUnused(final ListItemViewHolder itemView) {
		itemView.mActionLock.setEnabled(false);
		itemView.mActionDelete.setEnabled(false);
		itemView.mActionMove.setEnabled(false);
		itemView.mActionRename.setEnabled(false);
	}

	@Override
	public void notifyDataSetChanged() {
		
		super.notifyDataSetChanged();
	}
}
