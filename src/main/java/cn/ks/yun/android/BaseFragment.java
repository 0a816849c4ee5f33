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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基础Fragment
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * Guards against overlapping requests. Only one caller at a time gets true from tryRequest
	 * until releaseRequest resets it.
	 */
	private AtomicBoolean mIsRequesting = new AtomicBoolean(false);
	protected IndexActivity activity;
	
	/**
	 * Keyed by listener. When a listener is added again with another observable, the earlier one
	 * moves to mReplacedObservables, so every observable is detached in onDestroy.
	 */
	private HashMap<Object, CCObservable> mObservableMap = new HashMap<Object, CCObservable>();
	@SuppressWarnings("rawtypes")
	private List<Map.Entry<Object, CCObservable>> mReplacedObservables = new ArrayList<Map.Entry<Object, CCObservable>>();
	protected String mCurrentAccount;
	
	
	public abstract void initData();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must be an IndexActivity, or this cast throws.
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
		CCObservable previous = mObservableMap.put(listener, observable);
		if (previous != null && previous != observable) {
			mReplacedObservables.add(new AbstractMap.SimpleEntry<Object, CCObservable>(listener, previous));
		}
	}

	@SuppressWarnings("rawtypes")
	private void autoReleaseObservable() {

		for (Map.Entry<Object, CCObservable> entry : mObservableMap.entrySet()) {
			entry.getValue().removeObserver(entry.getKey());
		}

		mObservableMap.clear();

		for (Map.Entry<Object, CCObservable> entry : mReplacedObservables) {
			entry.getValue().removeObserver(entry.getKey());
		}

		mReplacedObservables.clear();
	}

	protected boolean tryRequest() {
		return mIsRequesting.compareAndSet(false, true);
	}
	
	protected void releaseRequest() {
		mIsRequesting.lazySet(false);
	}
	
	/**
	 * getView() is null before the view is created or after it is destroyed, so calls then throw.
	 */
	public <T extends View> T findViewById(int id){
		return (T) getView().findViewById(id);
	}
}
