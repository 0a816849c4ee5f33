/*
 * Row observer: set up once, then told each new position its row shows.
 */
package cn.ks.yun.widget.adapter.observable;

public interface CCAdapterObserver {

	public void initializeObserver();
	
	public void updatePosition(int position);
	
}
