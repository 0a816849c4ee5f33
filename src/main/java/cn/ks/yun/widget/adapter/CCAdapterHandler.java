package cn.ks.yun.widget.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The content list of a CCListAdapter whose set methods replace the whole content and refresh the
 * adapter built on it.
 */
public class CCAdapterHandler<T> extends ArrayList<T> {

    private transient BaseAdapter mAdapter;

    void attach(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * A null list leaves the content empty.
     */
    public void set(List<T> items) {
        clear();
        if (items != null) {
            addAll(items);
        }
        notifyAdapter();
    }

    /**
     * The content becomes this one item, or empty for null.
     */
    public void set(T item) {
        clear();
        if (item != null) {
            add(item);
        }
        notifyAdapter();
    }

    private void notifyAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
