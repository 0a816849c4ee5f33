/*
 * Contract for a list row holder: layout id, one-time view lookup, then binding per position.
 */
package cn.ks.yun.widget.adapter;

import android.view.View;

public interface CCAdapterHolder<T> {

	public int getResource();
	
	public void initializeView(View convertView);
	
	public void updateView(T content, int position);
	
}
