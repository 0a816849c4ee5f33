package cn.ks.yun.widget.SlideExpandableList;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import cn.ks.yun.widget.R;

/**
 * Wraps a list adapter so that each row's toggle view opens and closes the row's expandable
 * view. At most one row is open; opening another closes it. Rows lacking either view are left as
 * they are.
 */
public class SlideExpandableListAdapter extends BaseAdapter {

    private ListAdapter mWrapped;
    private int mToggleButtonId;
    private int mExpandableViewId;
    private int mOpenPosition = -1;
    private View mOpenView;
    ActionSlideExpandableListView mListView;

    /**
     * Uses the row ids of the file list item: the operation icon toggles the menu container.
     */
    public SlideExpandableListAdapter(ListAdapter wrapped) {
        this(wrapped, R.id.file_operation_bar_icon, R.id.file_menu_container);
    }

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        mWrapped = wrapped;
        mToggleButtonId = toggleButtonId;
        mExpandableViewId = expandableViewId;
    }

    /**
     * -1 while no row is open.
     */
    int getOpenPosition() {
        return mOpenPosition;
    }

    void collapse() {
        if (mOpenView != null) {
            mOpenView.setVisibility(View.GONE);
        }
        mOpenView = null;
        mOpenPosition = -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row = mWrapped.getView(position, convertView, parent);
        View toggle = row.findViewById(mToggleButtonId);
        final View expandable = row.findViewById(mExpandableViewId);
        if (toggle != null && expandable != null) {
            // Recycled rows take the state of the position they now show.
            if (position == mOpenPosition) {
                expandable.setVisibility(View.VISIBLE);
                mOpenView = expandable;
            } else {
                expandable.setVisibility(View.GONE);
                if (mOpenView == expandable) {
                    mOpenView = null;
                }
            }
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean open = expandable.getVisibility() != View.VISIBLE;
                    collapse();
                    if (open) {
                        expandable.setVisibility(View.VISIBLE);
                        mOpenView = expandable;
                        mOpenPosition = position;
                    }
                }
            });
        }
        if (mListView != null) {
            mListView.bindActions(row, position);
        }
        return row;
    }

    @Override
    public int getCount() {
        return mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mWrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mWrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mWrapped.isEnabled(position);
    }

    /**
     * Observers watch the wrapped adapter, so its notifyDataSetChanged refreshes the list.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mWrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrapped.unregisterDataSetObserver(observer);
    }
}
