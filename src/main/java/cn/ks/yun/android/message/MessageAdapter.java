/*
 * Binds a list of PushMsg objects to rows of the push-message ListView, reusing each row's child
 * views through a ViewHolder kept in the view tag. Each row shows the title, the send time, a file
 * or web icon, and a download button that is active only when canDown() is true. Taps on the
 * download button and on the row are passed to the owning PushMessageFragment. The checkbox image
 * follows the fragment's selectList and is set again right after each row click.
 */
package cn.ks.yun.android.message;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.PushMsg;
import cn.ks.yun.android.fragment.PushMessageFragment;
import cn.ks.yun.android.util.DateUtil;
import cn.ks.yun.android.util.L;

import java.util.Date;
import java.util.List;

/**
 * 推送消息ListView Adapter
 */
public class MessageAdapter extends BaseAdapter { 
	/**
	 * Source of the Activity context and of selectList, and the target of download and row-click
	 * callbacks.
	 */
	private PushMessageFragment fragment;
	private Context context;
	public boolean animate = false;
	private List<PushMsg> list;
	private  AnimatorSet animationSet = new AnimatorSet();
	final int offset = 140;
	
	/**
	 * The fragment must already be attached, because getActivity() is read once here, and the list
	 * is kept by reference, so later edits to it show up on the next getCount or getView.
	 */
	public MessageAdapter(PushMessageFragment fragment, List<PushMsg> list) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PushMsg getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The position must be in range for the list, or get() throws.
		final PushMsg msg = list.get(position);
		ViewHolder holder = null;
		// A null view means there is nothing to recycle, so the row is inflated and its children
		// are looked up once.
		if(view == null){
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.push_message_item, null);
			holder.v_icon = (ImageView) view.findViewById(R.id.icon);
			holder.mCheckBox = (ImageView) view.findViewById(R.id.check_box);
			holder.mTitleView = (TextView) view.findViewById(R.id.title);
			holder.mTimeView = (TextView) view.findViewById(R.id.time);
			holder.mView = view.findViewById(R.id.click_view);
			holder.v_anim_view = view.findViewById(R.id.animate_view);
			holder.mDownBtn = (ImageView) view.findViewById(R.id.down_btn);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.mTitleView.setText(msg.getTitle());
		// ctime is in seconds.
		holder.mTimeView.setText(DateUtil.date2Str(new Date(msg.ctime*1000), "yyyy/MM/dd HH:mm"));
		setSelect(msg, holder); //设置多选框的状态
		// On every bind the checkbox is hidden and the download button is shown, whatever state
		// the recycled row had before.
		holder.mCheckBox.setVisibility(View.GONE);
		holder.mDownBtn.setVisibility(View.VISIBLE);
		if(msg.isFile())
			holder.v_icon.setImageResource(R.drawable.push_msg_file_icon);
		else 
			holder.v_icon.setImageResource(R.drawable.push_msg_web_icon);
		
		// Both branches set the icon and the listener, so a recycled row never keeps the click
		// handler of an earlier message; a null listener leaves the disabled button with no
		// action.
		if(msg.canDown()){
			holder.mDownBtn.setImageResource(R.drawable.msg_down_icon);
			holder.mDownBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.downLoadFile(msg);
				}
			});
		}else{
			holder.mDownBtn.setImageResource(R.drawable.msg_disable_down_icon);
			holder.mDownBtn.setOnClickListener(null);
		}
		// holder is assigned in two places, so a final copy is needed for the anonymous listener
		// to capture it.
		final ViewHolder selectHolder = holder;
		holder.mView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fragment.onItemClick(msg);
				// Runs after fragment.onItemClick, so the icon reflects selectList after the
				// fragment has handled the click.
				setSelect(msg, selectHolder);
			}
		});
		
		return view;
	}
	
	/**
	 * 根据选择列表设置checkBox的图标状态
	 * selectList
	 * @param msg
	 * @param holder
	 */
	private void setSelect(PushMsg msg, ViewHolder holder){
		if(fragment.selectList.contains(msg)){//判断消息项是否选中
			L.i("select list contains msg:" + msg);
			holder.mCheckBox.setImageResource(R.drawable.ic_checked);
		}else{
			holder.mCheckBox.setImageResource(R.drawable.ic_uncheck);
		}
	}
	
	
	/**
	 * Holds one row's child views so that recycled rows skip findViewById; v_anim_view is looked
	 * up but not written to in getView.
	 */
	static class ViewHolder{
		ImageView v_icon;
		ImageView mCheckBox;
		TextView mTitleView;
		TextView mTimeView;
		View v_anim_view;
		View mView;
		ImageView mDownBtn;
	}
}
