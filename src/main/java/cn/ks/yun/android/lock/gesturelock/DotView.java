/*
 * Draws a small 3x3 preview grid of circles that mirrors a gesture pattern. Cells marked by
 * setPattern are filled, in the error color while error mode is on and in the right color
 * otherwise; every other cell is outlined in the normal color. setPattern and clearPattern update
 * a boolean lookup indexed by row and column, and each change calls invalidate to redraw. The
 * constructor sets density-based sizes that onMeasure and onDraw both use.
 */
package cn.ks.yun.android.lock.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DotView extends View {

	private int normalColor = 0xffd6d6d6;
	private int errorColor = 0xffff6e4c;
	private int rightColor = 0xff277dd4;

	private Paint solidPaint;
	private Paint strokePaint;

	private List<LockPatternView.Cell> mPattern = new ArrayList<LockPatternView.Cell>(9);

	/**
	 * Indexed [row][column], and true means filled. It is fixed at 3x3, so cells given to
	 * setPattern must have row and column in 0..2.
	 */
	private boolean[][] mPatternDrawLookup;

	private int radius = 10;

	private int rowSpace = 15;

	private int columnSpace = 15;

	private int rows = 3;

	private int columns = 3;

	private boolean isErrorMode = false;

	public DotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPatternDrawLookup = new boolean[3][3];
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// At density 2, radius is 14 and each space is 19; at density 1.5, the int cast truncates
		// 10.5 to 10 and 14.25 to 14.
		radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, dm);
		rowSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9.5f, dm);
		columnSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9.5f, dm);
		solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		solidPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	public DotView(Context context) {
		this(context, null);
	}

	public DotView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One leading gap, then a diameter and a trailing gap per row. With radius 14 and space 19
		// that is 19 + 3 × (28 + 19) = 160 pixels plus padding. The measure specs are ignored.
		int h = rowSpace + rows * (radius * 2 + rowSpace) + getPaddingTop() + getPaddingBottom();
		int w = columnSpace + columns * (radius * 2 + columnSpace) + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The first centre sits one gap plus one radius inside the padding, and each step adds a
		// diameter plus a gap.
		int startX = getPaddingLeft() + columnSpace + radius;
		int startY = getPaddingTop() + rowSpace + radius;
		for (boolean[] row : mPatternDrawLookup) {
			for (boolean draw : row) {
				if (draw) {
					if (isErrorMode) {
						solidPaint.setColor(errorColor);
					} else {
						solidPaint.setColor(rightColor);
					}
					canvas.drawCircle(startX, startY, radius, solidPaint);
				} else {
					strokePaint.setColor(normalColor);
					canvas.drawCircle(startX, startY, radius, strokePaint);
				}
				startX += radius * 2 + columnSpace;
			}
			startX = getPaddingLeft() + columnSpace + radius;
			startY += radius * 2 + rowSpace;
		}
	}

	public void setErrorMode(boolean isErrorMode) {
		this.isErrorMode = isErrorMode;
		invalidate();
	}

	public void setPattern(List<LockPatternView.Cell> pattern) {
		mPattern.clear();
		mPattern.addAll(pattern);
		for (LockPatternView.Cell c : pattern) {
			// This only sets marks, so cells of an earlier pattern stay filled unless clearPattern
			// runs first.
			mPatternDrawLookup[c.getRow()][c.getColumn()] = true;
		}
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		for (int i = 0; i < mPatternDrawLookup.length; i++) {
			for (int j = 0; j < mPatternDrawLookup[i].length; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
		invalidate();
	}
}
