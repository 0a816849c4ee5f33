/*
 * Collects MenuItems through add and, on each show, builds a new PopupWindow with one TextView row
 * per item. A click on a row dismisses the window before the listener receives the item. Rows are
 * built at show time, so a changed icon appears on the next show.
 */
package cn.ks.yun.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down list of items, each shown with its icon on the left of its title. Choosing an item
 * closes the menu and reports the item.
 */
public class PopupMenu {

    private Context mContext;
    /**
     * Kept in the order of add. add does not check for a repeated item id.
     */
    private List<MenuItem> mItems = new ArrayList<MenuItem>();
    private OnItemSelectedListener mListener;

    public PopupMenu(Context context) {
        mContext = context;
    }

    public MenuItem add(int itemId, int titleRes, int iconRes) {
        // The title and icon are read from resources once, when the item is added.
        MenuItem item = new MenuItem(itemId, mContext.getString(titleRes),
                mContext.getResources().getDrawable(iconRes));
        mItems.add(item);
        return item;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Items are shown in the order they were added, below the anchor.
     */
    public void show(View anchor) {
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        // The true argument makes the window focusable, so it takes touch and key focus while
        // shown.
        final PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the window dismiss it.
        window.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.white)));
        // 12dp in pixels, used for the row padding and the gap between icon and title. The right
        // padding is twice this.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                mContext.getResources().getDisplayMetrics());
        for (final MenuItem item : mItems) {
            TextView row = new TextView(mContext);
            row.setText(item.getTitle());
            row.setTextColor(mContext.getResources().getColor(R.color.d_primary));
            row.setTextSize(15);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding * 2, padding);
            row.setCompoundDrawablePadding(padding);
            // The icon is drawn at its intrinsic size to the left of the title. A null icon leaves
            // only the title.
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The window is final so the click handler can reach it. The menu is closed
                    // before the listener runs.
                    window.dismiss();
                    if (mListener != null) {
                        mListener.onItemSelected(item);
                    }
                }
            });
            content.addView(row);
        }
        // Opens below the anchor.
        window.showAsDropDown(anchor);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(MenuItem item);
    }
}
