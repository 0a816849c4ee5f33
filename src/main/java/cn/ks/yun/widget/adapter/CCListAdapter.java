package cn.ks.yun.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter built on holders: a row is inflated from the holder's resource, initialised once
 * and updated on every bind. The list is kept by reference; a CCAdapterHandler passed as the list
 * refreshes this adapter whenever its content is replaced.
 */
public abstract class CCListAdapter<T> extends BaseAdapter implements CCViewAdapter<T> {

    private Context mContext;
    private List<T> mAdapterContent;

    public CCListAdapter(Context context, List<T> adapterContent) {
        mContext = context;
        mAdapterContent = adapterContent;
        if (adapterContent instanceof CCAdapterHandler) {
            ((CCAdapterHandler<T>) adapterContent).attach(this);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public List<T> getItems() {
        return mAdapterContent;
    }

    @Override
    public int getCount() {
        return mAdapterContent == null ? 0 : mAdapterContent.size();
    }

    @Override
    public T getItem(int position) {
        return mAdapterContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        CCAdapterHolder<T> holder;
        if (convertView == null) {
            holder = createHolder(getItemViewType(position));
            convertView = LayoutInflater.from(mContext).inflate(holder.getResource(), parent, false);
            holder.initializeView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CCAdapterHolder<T>) convertView.getTag();
        }
        holder.updateView(getItem(position), position);
        return convertView;
    }
}
