package cn.ks.yun.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows the pages of a PagedAdapter side by side, one screen wide each, and lets the user swipe
 * between them. A swipe ends on the page most of the screen shows, or on the next page in the
 * direction of a fling.
 */
public class PagedView extends ViewGroup {

    private static final int SNAP_DURATION = 300;

    private OnPagedViewChangeListener mListener;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mCurrentPage;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mIsDragging;

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Builds every page at once and shows the first one.
     */
    public void setAdapter(PagedAdapter adapter) {
        removeAllViews();
        mScroller.forceFinished(true);
        mCurrentPage = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                addView(adapter.getView(i, null, this));
            }
        }
    }

    public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
        mListener = listener;
    }

    /**
     * The page shown, or being scrolled to.
     */
    public int getActualCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Scrolls to the page, limited to the existing ones, and reports a change of page at once.
     */
    public void smoothScrollToPage(int page) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        int dx = page * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        invalidate();
        if (page != mCurrentPage) {
            int previousPage = mCurrentPage;
            mCurrentPage = page;
            if (mListener != null) {
                mListener.onPageChanged(this, previousPage, page);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
        // A new size keeps the current page in view.
        if (mScroller.isFinished() && !mIsDragging) {
            scrollTo(mCurrentPage * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Takes the touch from the pages once it moves sideways further than the touch slop, or at
     * once when it stops a running scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    startDragging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (!mIsDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mLastX = ev.getX();
                    startDragging();
                }
                break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = ev.getY();
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    startDragging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    startDragging();
                }
                if (mIsDragging) {
                    int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
                    int scrollX = getScrollX() + (int) (mLastX - x);
                    scrollTo(Math.max(0, Math.min(maxScrollX, scrollX)), 0);
                    mLastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    snapToDestination((int) mVelocityTracker.getXVelocity());
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    private void startDragging() {
        mIsDragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mListener != null) {
            mListener.onStartTracking(this);
        }
    }

    /**
     * A fling to the left goes to the page on the right of the one under the left edge, a fling
     * to the right to that page itself; a slow release goes to the nearest page.
     */
    private void snapToDestination(int velocityX) {
        mIsDragging = false;
        int width = getWidth();
        if (width > 0) {
            int page;
            if (velocityX < -mMinimumVelocity) {
                page = getScrollX() / width + 1;
            } else if (velocityX > mMinimumVelocity) {
                page = getScrollX() / width;
            } else {
                page = (getScrollX() + width / 2) / width;
            }
            smoothScrollToPage(page);
        }
        if (mListener != null) {
            mListener.onStopTracking(this);
        }
    }

    public interface OnPagedViewChangeListener {

        void onPageChanged(PagedView pagedView, int previousPage, int newPage);

        void onStartTracking(PagedView pagedView);

        void onStopTracking(PagedView pagedView);
    }
}
