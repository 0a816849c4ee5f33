/*
 * Lets an adapter build a row holder for a given view type.
 */
package cn.ks.yun.widget.adapter;

public interface CCViewAdapter<T>  {

	CCAdapterHolder<T> createHolder(int viewType);
	
}
