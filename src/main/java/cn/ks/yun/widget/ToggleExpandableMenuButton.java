/*
 * Image button that tells an optional listener to toggle before the normal click handling runs, so
 * the listener fires on every click, including programmatic performClick calls.
 */
package cn.ks.yun.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ToggleExpandableMenuButton extends ImageView {

	private ToggleListener listener;
	
	public ToggleExpandableMenuButton(Context context) {
		super(context);
	}
	
	public ToggleExpandableMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleExpandableMenuButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performClick() {
		// Without a listener the click still proceeds normally.
		if (listener != null)
			listener.toggle();
		return super.performClick();
	}

	public void setToggleListener(ToggleListener listener) {
		this.listener = listener;
	}

	public interface ToggleListener {
		void toggle();
	}
}
