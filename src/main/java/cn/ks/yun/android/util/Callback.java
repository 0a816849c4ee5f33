/*
 * Listener interfaces: one with no argument, and WithP, which passes a single value of type T.
 */
package cn.ks.yun.android.util;

public interface Callback {
	public void onCallback();
	
	public static interface WithP<T>{
		public void onCallback(T p);
	}
}
