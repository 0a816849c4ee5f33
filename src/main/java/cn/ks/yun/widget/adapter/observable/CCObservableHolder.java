/*
 * Row holder that lets subclasses attach observers while building views, initializes them once,
 * and refreshes their position on each bind. The observable is stored as a tag on the convert view
 * and read back in updateView, which therefore must follow initializeView.
 */
package cn.ks.yun.widget.adapter.observable;

import android.view.View;

import cn.ks.yun.android.R;
import cn.ks.yun.widget.adapter.CCAdapterHolder;

public abstract class CCObservableHolder<T> implements CCAdapterHolder<T>{
	
	private View mConvertView;

    @Override
    public final void initializeView(View convertView) {
        CCAdapterObservable adapterObservable = initializeHolderView(convertView, new CCAdapterObservable.Builder());
        // A null return means the row has no observers; the tag is then set to null and updateView
        // skips the position update.
        if (adapterObservable != null)
            adapterObservable.initializeObservers();
        convertView.setTag(R.string.tag_observable_holder, adapterObservable);
        mConvertView = convertView;
    }

    @Override
    public void updateView(T content, int position) {
        updateHolderView(content, position);
        CCAdapterObservable adapterObservable = (CCAdapterObservable) mConvertView.getTag(R.string.tag_observable_holder);
        if (adapterObservable != null) {
            adapterObservable.updateObserverPosition(position);
        }
    }

    public abstract CCAdapterObservable initializeHolderView(View convertView, CCAdapterObservable.Builder builder);

    public abstract void updateHolderView(T content, int position);

}
