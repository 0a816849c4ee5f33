/*
 * Gives app screens hosted in IndexActivity shared fragment plumbing: onActivityCreated caches the
 * host activity and its current account, and onResume refreshes that account.
 * addAutoReleaseObservable registers a listener and records the pair, and onDestroy detaches every
 * recorded pair. tryRequest and releaseRequest form a one-at-a-time guard around a request.
 * onResume reads the activity field, so it relies on onActivityCreated having run first.
 */
package cn.ks.yun.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.ks.yun.android.biz.listener.CCObservable;
import cn.ks.yun.android.home.IndexActivity;
import cn.ks.yun.android.util.L;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基础Fragment
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * False while idle; tryRequest switches it to true, and releaseRequest switches it back.
	 */
	private AtomicBoolean mIsRequesting = new AtomicBoolean(false);
	protected IndexActivity activity;
	
	/** Every listener with the observable it was added to, so each is detached in onDestroy. */
	@SuppressWarnings("rawtypes")
	private List<Map.Entry<Object, CCObservable>> mObservables = new ArrayList<Map.Entry<Object, CCObservable>>();
	protected String mCurrentAccount;
	
	
	public abstract void initData();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if this fragment is hosted by any activity that is
		// not an IndexActivity.
		activity = (IndexActivity) getActivity();
		mCurrentAccount = activity.getCurrentAccount();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
		L.i(getClass().getName()+" onResume." + activity.getCurrentAccount());
		// Re-read on every resume so the field follows the account the activity currently reports.
		mCurrentAccount = activity.getCurrentAccount();
	}

	public void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onDestroy() {
		super.onDestroy();
		autoReleaseObservable();
	}

	@SuppressWarnings("unchecked")
	protected <T> void addAutoReleaseObservable(T listener, CCObservable<T> observable){
		observable.addObserver(listener);
		// The pair is recorded after the observer is added; registering the same listener twice
		// stores two entries, so removeObserver is called twice for it.
		mObservables.add(new AbstractMap.SimpleEntry<Object, CCObservable>(listener, observable));
	}

	@SuppressWarnings("rawtypes")
	private void autoReleaseObservable() {

		for (Map.Entry<Object, CCObservable> entry : mObservables) {
			entry.getValue().removeObserver(entry.getKey());
		}

		// Emptied so that a later call has nothing left to detach.
		mObservables.clear();
	}

	protected boolean tryRequest() {
		// Only the caller that flips false to true gets true. For example, a second call made
		// before releaseRequest returns false and should skip its request.
		return mIsRequesting.compareAndSet(false, true);
	}
	
	protected void releaseRequest() {
		// lazySet still releases the guard, but other threads may see the new value slightly later
		// than with set.
		mIsRequesting.lazySet(false);
	}
	
	public <T extends View> T findViewById(int id){
		// The cast is unchecked, so the caller's target type decides it; a wrong type fails with
		// ClassCastException at the assignment.
		return (T) getView().findViewById(id);
	}
}
