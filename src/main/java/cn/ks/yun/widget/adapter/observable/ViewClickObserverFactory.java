/*
 * Click observers for row views: a click notifies every listener registered on this factory with
 * the clicked view and its row position.
 */
package cn.ks.yun.widget.adapter.observable;

import android.view.View;

import cn.ks.yun.android.biz.listener.CCObservable;

public class ViewClickObserverFactory extends BaseObserverFactory<View, ViewClickObserverFactory.OnViewClickListener>{

	@Override
	protected void initializeAdapterObserver(final BaseAdapterObserver adapterObserver, final View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				notifyObservers(new CCObservable.Notifier<OnViewClickListener>() {
					@Override
					public void onNotify(OnViewClickListener observer, Object... parameters) {
						// The position is read at click time, so a recycled view reports the row
						// it currently shows.
						observer.onClick(v, adapterObserver.getPosition());
					}
				});
			}
		});
	}

	public interface OnViewClickListener{
		
		public void onClick(View view, int position);
		
	}
	
}
