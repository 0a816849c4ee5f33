package cn.ks.yun.widget.SlideExpandableList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose rows open a menu of action views (see SlideExpandableListAdapter); a click on an
 * action reports the row, the action view and the row's position.
 */
public class ActionSlideExpandableListView extends ListView {

    private SlideExpandableListAdapter mSlideAdapter;
    private OnActionClickListener mActionListener;
    private int[] mButtonIds = new int[0];

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof SlideExpandableListAdapter) {
            mSlideAdapter = (SlideExpandableListAdapter) adapter;
            mSlideAdapter.mListView = this;
        } else {
            mSlideAdapter = null;
        }
        super.setAdapter(adapter);
    }

    /**
     * May be called before or after setAdapter; rows bound afterwards use it.
     */
    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        mActionListener = listener;
        mButtonIds = buttonIds;
    }

    /**
     * Closes the open row, if any.
     */
    public void collapse() {
        if (mSlideAdapter != null) {
            mSlideAdapter.collapse();
        }
    }

    /**
     * The adapter position of the open row, or -1.
     */
    public int getLastOpenPosition() {
        return mSlideAdapter == null ? -1 : mSlideAdapter.getOpenPosition();
    }

    void bindActions(final View row, final int position) {
        for (int id : mButtonIds) {
            View button = row.findViewById(id);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mActionListener != null) {
                            mActionListener.onClick(row, v, position);
                        }
                    }
                });
            }
        }
    }

    public interface OnActionClickListener {
        void onClick(View itemView, View clickedView, int position);
    }
}
