/*
 * Adds two per-position methods to a list adapter: one builds a header view, the other returns a
 * header id.
 */
package cn.ks.yun.widget.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
	
	public abstract View getHeaderView(int position, View convertView, ViewGroup parent);

	
	public abstract long getHeaderId(int position);

}
