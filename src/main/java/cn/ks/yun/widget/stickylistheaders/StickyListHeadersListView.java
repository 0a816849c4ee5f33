/*
 * Wraps a StickyListHeadersAdapter so every row stacks a header view above its item view, and
 * after normal drawing paints one more header over the top of the list. The in-row header is shown
 * only where startsGroup sees a new header id. The drawn header belongs to the first visible
 * adapter position and is pushed up by the next group's first row. Both paths ask the same adapter
 * for header views and ids, so those must stay consistent between calls.
 */
package cn.ks.yun.widget.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * List that shows a header above the first row of each group of rows with equal header ids, and
 * keeps the header of the topmost group pinned to the top until the next group pushes it away.
 * Positions are those of the adapter, so getItemAtPosition and item clicks see its rows.
 */
public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter mAdapter;
    /**
     * Passed back to getHeaderView as the view to reuse on each draw, and cleared in setAdapter so
     * a view from the old adapter is not recycled.
     */
    private View mStickyHeader;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        mAdapter = adapter;
        mStickyHeader = null;
        // The base list sees only the wrapper, while mAdapter keeps the original for header ids
        // and header views.
        super.setAdapter(adapter == null ? null : new HeaderRowAdapter(adapter));
    }

    /**
     * Position 0 always opens a group, and any other position opens one when its header id differs
     * from the previous row's, so ids 5,5,7 start groups at 0 and 2.
     */
    private boolean startsGroup(int position) {
        return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Views added with addHeaderView come first in list positions, so subtracting their count
        // gives the adapter position; a negative value means a list header is still on top and no
        // sticky header is drawn.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (mAdapter == null || getChildCount() == 0 || first < 0 || first >= mAdapter.getCount()) {
            return;
        }
        mStickyHeader = mAdapter.getHeaderView(first, mStickyHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mStickyHeader.layout(0, 0, width, mStickyHeader.getMeasuredHeight());
        // The first row of the next group pushes the pinned header up as it reaches it.
        int offset = 0;
        if (getChildCount() > 1 && first + 1 < mAdapter.getCount() && startsGroup(first + 1)) {
            // Child 1 is the row below the first visible one. With a 40-pixel header and that
            // row's top at 25, offset is -15 and the header slides up; a top of 60 gives min(0,
            // 20) = 0.
            offset = Math.min(0, getChildAt(1).getTop() - mStickyHeader.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), offset);
        mStickyHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * Each row is the item view under the header view, the header shown only on a group's first
     * row. Everything else is the wrapped adapter's.
     */
    private class HeaderRowAdapter extends BaseAdapter {

        private StickyListHeadersAdapter mWrapped;

        HeaderRowAdapter(StickyListHeadersAdapter wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is a row built here, so the cast holds and its children 0 and
            // 1 are the header and item to reuse.
            LinearLayout row = (LinearLayout) convertView;
            View header = null;
            View item = null;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.VERTICAL);
            } else {
                header = row.getChildAt(0);
                item = row.getChildAt(1);
            }
            View newHeader = mWrapped.getHeaderView(position, header, row);
            View newItem = mWrapped.getView(position, item, row);
            if (newHeader != header || newItem != item) {
                row.removeAllViews();
                row.addView(newHeader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                row.addView(newItem, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The header stays in every row but takes no space unless the row opens a group.
            newHeader.setVisibility(startsGroup(position) ? View.VISIBLE : View.GONE);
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
        public boolean isEnabled(int position) {
            return mWrapped.isEnabled(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mWrapped.areAllItemsEnabled();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its notifyDataSetChanged refreshes the list
            // directly.
            mWrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mWrapped.unregisterDataSetObserver(observer);
        }
    }
}
