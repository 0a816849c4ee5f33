/*
 * Search input that shows a centered hint with a search icon while unfocused, then moves the icon
 * to the left and shows a plain hint once focused. A clear icon appears on the right whenever
 * there is text, and a press on it empties the field. Focus changes swap gravity, the left
 * drawable and the hint; text changes toggle the right drawable through a shared flag that the
 * touch handler also reads.
 */
package cn.ks.yun.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.ks.yun.android.util.CommonUtil;
import cn.ks.yun.widget.utils.CenterImageSpan;

import java.util.concurrent.atomic.AtomicBoolean;

public class SearchEditText extends EditText{
	
	private Drawable mSearchDrawable;
	private Drawable mClearDrawable;
	
	private SpannableStringBuilder mHintWithIcon;
	private String mDefaultHint;
	/**
	 * Tracks whether the clear icon is set as the right drawable, so drawables are replaced only
	 * when that state flips.
	 */
	private AtomicBoolean mIsClearShow;
	
	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSearchDrawable = getResources().getDrawable(R.drawable.ic_search);
		mSearchDrawable.setBounds(0, 0, mSearchDrawable.getIntrinsicWidth(), mSearchDrawable.getIntrinsicHeight());
		
		mClearDrawable = getResources().getDrawable(R.drawable.ic_clear_search);
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		
		mDefaultHint = getResources().getString(R.string.default_search_hint);
		mHintWithIcon = new SpannableStringBuilder();
		// The placeholder characters are covered by the image span below, so the icon is drawn
		// there, followed by a space and the default hint.
		mHintWithIcon.append("<image>");
		mHintWithIcon.append(" " + mDefaultHint);
		mHintWithIcon.setSpan(new CenterImageSpan(mSearchDrawable), 0, "<image>".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setHint(mHintWithIcon);
		
		setGravity(Gravity.CENTER);
		setMaxLines(1);
		setBackgroundResource(R.drawable.bg_input);
		setTextColor(getResources().getColor(R.color.d_primary));
		setTextSize(16);
		
		int padding = CommonUtil.dip2px(context, 10);
		setPadding(padding, padding, padding, padding);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if(focused){
			setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			Drawable[] drawables = getCompoundDrawables();
			setCompoundDrawables(mSearchDrawable, drawables[1], drawables[2], drawables[3]);
			setCompoundDrawablePadding(CommonUtil.dip2px(getContext(), 5));
			
			if(mDefaultHint != null)
				setHint(mDefaultHint);
			
		}else{
			setGravity(Gravity.CENTER);
			Drawable[] drawables = getCompoundDrawables();
			setCompoundDrawables(null, drawables[1], drawables[2], drawables[3]);
			setCompoundDrawablePadding(0);
			if(mHintWithIcon != null){
				setHint(mHintWithIcon);
			}
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		// Created here rather than in the constructor because the framework can call onTextChanged
		// while the superclass constructor is still running.
		if(mIsClearShow == null){
			mIsClearShow = new AtomicBoolean(false);
		}
		if(TextUtils.isEmpty(text)){
			// compareAndSet makes each switch happen once: typing a second character finds the
			// flag already true and leaves the drawables alone.
			if(mIsClearShow.compareAndSet(true, false)){
				Drawable[] drawables = getCompoundDrawables();
				setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
			}
		}else{
			if(mIsClearShow.compareAndSet(false, true)){
				Drawable[] drawables = getCompoundDrawables();
				setCompoundDrawables(drawables[0], drawables[1], mClearDrawable, drawables[3]);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// Only a press on the visible clear icon clears the text
		if(event.getAction() == MotionEvent.ACTION_DOWN && mIsClearShow != null && mIsClearShow.get()){
			// The hit area is a strip as wide as the clear icon just inside the right padding; for
			// example, width 400, padding 30 and icon 48 accept presses with x above 322.
			if(event.getX() > (getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth())){
				setText("");
				handled = true;
			}
		}
		// Presses that clear the text are consumed; all other events get the normal EditText
		// handling.
		return handled? handled : super.onTouchEvent(event);
	}
	
}
