/*
 * Creates row observers that share one listener set per factory. Each observer's setup is handed
 * to initializeAdapterObserver, and events reach every registered listener through
 * notifyObservers.
 */
package cn.ks.yun.widget.adapter.observable;

import android.view.View;

import cn.ks.yun.android.biz.listener.CCObservable;

public abstract class BaseObserverFactory<ViewType extends View, ListenerType> {

	private CCObservable<ListenerType> mListenerObservable = new CCObservable<ListenerType>();
	
	public void notifyObservers(CCObservable.Notifier<ListenerType> notifier, Object... parameters ){
		mListenerObservable.notifyObservers(notifier, parameters);
	}
	
	public CCAdapterObserver createObserver(ViewType view){
		// The anonymous subclass passes itself along so the setup code can later read its row
		// position.
		return new BaseAdapterObserver<ViewType>(view) {
			@Override
			protected void initializeObserver(ViewType view) {
				initializeAdapterObserver(this, view);
			}
		};
	}
	
	public void addObserverListener(ListenerType listener){
		mListenerObservable.addObserver(listener);
	}
	
	protected abstract void initializeAdapterObserver(BaseAdapterObserver adapterObserver, ViewType view);
	
}
