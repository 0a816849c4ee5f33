/*
 * Base for dialog-styled activities: onCreate inflates a fixed layout with a title, three buttons,
 * a custom view container and a content text. It then narrows the window to 94 percent of the
 * display width. The view fields are looked up only in onCreate, so subclasses must call the
 * setters after super.onCreate.
 */
package cn.ks.yun.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.sybedor.android.app.Activity;

public abstract class BasicDialogActivity extends cn.sybedor.android.app.Activity {

	private TextView mTitle;
	private Button mBtnLeft;
	private Button mBtnCenter;
	private Button mBtnRight;
	private FrameLayout mCustomView;
	private TextView mContentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_basic);

		mTitle = (TextView) findViewById(R.id.dialog_title);
		mBtnLeft = (Button) findViewById(R.id.dialog_btn_left);
		mBtnCenter = (Button) findViewById(R.id.dialog_btn_center);
		mBtnRight = (Button) findViewById(R.id.dialog_btn_right);
		mCustomView = (FrameLayout) findViewById(R.id.dialog_custom_view);
		mContentView = (TextView) findViewById(R.id.dialog_content_view);
		
		WindowManager wm = BasicDialogActivity.this.getWindowManager(); 
		Display d = wm.getDefaultDisplay(); 
		WindowManager.LayoutParams layoutParams = BasicDialogActivity.this.getWindow().getAttributes(); 
		// Example: a display 1080 px wide gives (int)(1015.2) = 1015 px.
		layoutParams.width=(int)(d.getWidth()*0.94);
		
		BasicDialogActivity.this.getWindow().setAttributes(layoutParams); 
	}
	protected void setCustomView(View customView,
			ViewGroup.LayoutParams layoutParams) {
		// A null view or a missing container is ignored. Otherwise the earlier views are removed,
		// so only one custom view is shown at a time.
		if (customView != null && mCustomView != null) {
			mCustomView.removeAllViews();
			mCustomView.addView(customView, layoutParams);
		}

	}

	protected void setTitle(String title) {
		mTitle.setText(title);
	}
	
	@Override
	public void setTitle(int titleId) {
		// The resource id is resolved to a string and routed through the String overload.
		setTitle(getString(titleId));
	}

	protected void setLeftButton(String title, View.OnClickListener onClickListener) {
		setButton(mBtnLeft, title, onClickListener);
	}

	protected void setRightButton(String title, View.OnClickListener onClickListener) {
		setButton(mBtnRight, title, onClickListener);
	}

	private void setButton(Button button, String title,
			View.OnClickListener onClickListener) {
		// A null or empty title hides the button with GONE so it takes no space. Otherwise the
		// button is shown with that text and listener.
		if (!TextUtils.isEmpty(title)) {
			button.setVisibility(View.VISIBLE);
			button.setText(title);
			button.setOnClickListener(onClickListener);
		} else {
			button.setVisibility(View.GONE);
		}
	}
}
