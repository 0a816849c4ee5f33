/*
 * Holds a row's observers and passes one-time setup and each position update to every one of them
 * in insertion order.
 */
package cn.ks.yun.widget.adapter.observable;

import java.util.LinkedList;

public class CCAdapterObservable {
	
	private LinkedList<CCAdapterObserver> mObservers;

	/**
	 * Keeps the builder's own list, not a separate one.
	 */
	private CCAdapterObservable(Builder builder){
		mObservers = builder.mAdapterObservers;
	}
	
	public void initializeObservers(){
		for(CCAdapterObserver observer : mObservers){
			observer.initializeObserver();
		}
	}
	
	public void updateObserverPosition(int position) {
		for(CCAdapterObserver observer : mObservers){
			observer.updatePosition(position);
		}
	}
	
	public static class Builder{
		
		private LinkedList<CCAdapterObserver> mAdapterObservers;
		
		/**
		 * Package-private, so only code in this package, such as the observable holder, can start
		 * a build.
		 */
		Builder(){
			mAdapterObservers = new LinkedList<CCAdapterObserver>();
		}
		
		public Builder addObserver(CCAdapterObserver observer) {
			// Observers equal to one already added are skipped, so each is set up and updated
			// once.
			if (!mAdapterObservers.contains(observer))
				mAdapterObservers.add(observer);
			return this;
		}
		
		public CCAdapterObservable build(){
			return new CCAdapterObservable(this);
		}
	}
}
