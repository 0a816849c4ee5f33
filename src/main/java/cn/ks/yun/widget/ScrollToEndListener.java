package cn.ks.yun.widget;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Calls onScrollToEnd when a scroll of the list comes to rest with its last row in view. Layout
 * passes alone never call it.
 */
public abstract class ScrollToEndListener implements AbsListView.OnScrollListener {

    private ListView mListView;

    public ScrollToEndListener(ListView listView) {
        mListView = listView;
    }

    public abstract void onScrollToEnd();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int count = mListView.getCount();
        if (scrollState == SCROLL_STATE_IDLE && count > 0
                && mListView.getLastVisiblePosition() == count - 1) {
            onScrollToEnd();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
