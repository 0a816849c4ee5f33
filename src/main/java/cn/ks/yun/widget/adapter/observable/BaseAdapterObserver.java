/*
 * Binds an observer to one row view and keeps the row's current position in a tag on that view, so
 * subclasses can read it when an event fires.
 */
package cn.ks.yun.widget.adapter.observable;

import android.view.View;
import cn.ks.yun.android.R;

public abstract class BaseAdapterObserver<T extends View> implements CCAdapterObserver {

	private T mView;
	
	public BaseAdapterObserver(T view) {
		mView = view;
	}
	
	@Override
	public void initializeObserver() {
		initializeObserver(mView);
	}

	@Override
	public void updatePosition(int position) {
		mView.setTag(R.string.tag_adapter_position, position);
	}
	
	/**
	 * Requires updatePosition to have run first; otherwise the tag is null and unboxing throws.
	 */
	public int getPosition(){
		return (((Integer)mView.getTag(R.string.tag_adapter_position)).intValue());
	}
	
	protected abstract void initializeObserver(T view);
	
}
