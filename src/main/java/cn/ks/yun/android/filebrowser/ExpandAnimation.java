/*
 * Slides a view in or out of a RelativeLayout by animating one margin between minus the view's
 * height and zero. The constructor places the view at the start margin and makes it visible at
 * once. applyTransformation then moves the margin on each frame, and on the final frame it sets
 * the end margin and the final visibility.
 */
package cn.ks.yun.android.filebrowser;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ExpandAnimation extends Animation {
	private View mAnimatedView;
	private RelativeLayout.LayoutParams mViewLayoutParams;
	private int mMarginStart;
	private int mMarginEnd;
	private boolean mIsVisibleAfter = false;
	private boolean mWasEndedAlready = false;
	private boolean mIsAtBottom = false;

	public ExpandAnimation(View view, int duration, boolean isShow,
			int viewHeight, boolean isAtBottom) {
		setDuration(duration);
		mAnimatedView = view;
		mViewLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		mIsAtBottom = isAtBottom;
		mIsVisibleAfter = isShow;
		// Showing runs from -viewHeight to 0 and hiding runs from 0 to -viewHeight, so the view
		// starts or ends fully pushed past its edge.
		mMarginStart = isShow ? -viewHeight : 0;
		mMarginEnd = isShow ? 0 : -viewHeight;
		if (mIsAtBottom) {
			mViewLayoutParams.topMargin = mMarginStart;
		} else {
			mViewLayoutParams.bottomMargin = mMarginStart;
		}
		mAnimatedView.requestLayout();
		mAnimatedView.setVisibility(View.VISIBLE);
	}

	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			if (mIsAtBottom) {
				// For viewHeight 200 being shown, at interpolatedTime 0.25 the margin is -200 +
				// (int)(200 * 0.25) = -150.
				mViewLayoutParams.topMargin = mMarginStart
						+ (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			} else {
				mViewLayoutParams.bottomMargin = mMarginStart
						+ (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			}
			mAnimatedView.requestLayout();
		} else if (!mWasEndedAlready) {
			if (mIsAtBottom) {
				mViewLayoutParams.topMargin = mMarginEnd;
			} else {
				mViewLayoutParams.bottomMargin = mMarginEnd;
			}
			mAnimatedView.requestLayout();
			if (mIsVisibleAfter) {
				mAnimatedView.setVisibility(View.VISIBLE);
			} else {
				mAnimatedView.setVisibility(View.GONE);
			}
			// Keeps the end margin and visibility from being applied again if more frames arrive
			// at time 1.
			mWasEndedAlready = true;
		}
	}
}
