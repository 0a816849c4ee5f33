package cn.ks.yun.widget;

import android.graphics.drawable.Drawable;

/**
 * One entry of a PopupMenu: its id, title and icon.
 */
public class MenuItem {

    private int mItemId;
    private CharSequence mTitle;
    private Drawable mIcon;

    MenuItem(int itemId, CharSequence title, Drawable icon) {
        mItemId = itemId;
        mTitle = title;
        mIcon = icon;
    }

    public int getItemId() {
        return mItemId;
    }

    CharSequence getTitle() {
        return mTitle;
    }

    Drawable getIcon() {
        return mIcon;
    }

    /**
     * Takes effect the next time the menu is shown.
     */
    public void setIcon(Drawable icon) {
        mIcon = icon;
    }
}
