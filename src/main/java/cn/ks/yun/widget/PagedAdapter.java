package cn.ks.yun.widget;

import android.widget.BaseAdapter;

/**
 * Supplies the pages of a PagedView: getView builds page i, getCount gives the number of pages.
 */
public abstract class PagedAdapter extends BaseAdapter {
}
