package cn.ks.yun.android.lock.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture grid. A finger drawn over the dots selects them in order, each dot at most once; a
 * dot lying halfway between two selected ones is selected with them. Lifting the finger reports
 * the pattern.
 */
public class LockPatternView extends View {

	private int normalColor = 0xffd6d6d6;
	private int patternColor = 0xff277dd4;
	private int wrongColor = 0xffff6e4c;

	private OnPatternListener mListener;
	private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	private boolean[][] mPatternDrawLookup = new boolean[3][3];
	private boolean mDrawArrow = true;
	private boolean mInStealthMode = false;
	private boolean mPatternWrong = false;
	private boolean mPatternInProgress = false;
	private float mTouchX;
	private float mTouchY;

	private float mCellSize;
	private float mOffsetX;
	private float mOffsetY;

	private Paint mCirclePaint;
	private Paint mPathPaint;
	private Path mPath = new Path();

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	/**
	 * Arrows on the selected dots point to the next dot of the pattern.
	 */
	public void setDrawArrow(boolean drawArrow) {
		mDrawArrow = drawArrow;
		invalidate();
	}

	/**
	 * In stealth mode the selected dots and the track are not shown, unless the pattern is wrong.
	 */
	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
		invalidate();
	}

	/**
	 * Shows the pattern in the error colour until it is cleared or a new one is started.
	 */
	public void setPatternWrong(boolean wrong) {
		mPatternWrong = wrong;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
		mPatternWrong = false;
		mPatternInProgress = false;
		invalidate();
	}

	/**
	 * One digit per cell, row * 3 + column, in pattern order; for example the top row from left
	 * to right gives "012".
	 */
	public static String patternToString(List<Cell> pattern) {
		StringBuilder builder = new StringBuilder();
		if (pattern != null) {
			for (Cell cell : pattern) {
				builder.append(cell.getRow() * 3 + cell.getColumn());
			}
		}
		return builder.toString();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float width = w - getPaddingLeft() - getPaddingRight();
		float height = h - getPaddingTop() - getPaddingBottom();
		float size = Math.min(width, height);
		mCellSize = size / 3;
		mOffsetX = getPaddingLeft() + (width - size) / 2;
		mOffsetY = getPaddingTop() + (height - size) / 2;
		mPathPaint.setStrokeWidth(mCellSize * 0.05f);
	}

	private float centerX(int column) {
		return mOffsetX + (column + 0.5f) * mCellSize;
	}

	private float centerY(int row) {
		return mOffsetY + (row + 0.5f) * mCellSize;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			if (detectAndAddHit(x, y)) {
				mPatternInProgress = true;
				if (mListener != null) {
					mListener.onPatternStart();
				}
				notifyCellAdded();
			} else if (mListener != null) {
				mListener.onPatternCleared();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			boolean wasEmpty = mPattern.isEmpty();
			if (detectAndAddHit(x, y)) {
				if (wasEmpty) {
					mPatternInProgress = true;
					if (mListener != null) {
						mListener.onPatternStart();
					}
				}
				notifyCellAdded();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				if (mListener != null) {
					mListener.onPatternDetected(mPattern);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (mListener != null) {
				mListener.onPatternCleared();
			}
			break;
		default:
			return true;
		}
		mTouchX = x;
		mTouchY = y;
		invalidate();
		return true;
	}

	private void notifyCellAdded() {
		if (mListener != null) {
			mListener.onPatternCellAdded(mPattern);
		}
	}

	/**
	 * Adds the dot under the point if it is not taken yet, after the dot halfway from the last
	 * one when there is such a dot and it is free. Returns whether anything was added.
	 */
	private boolean detectAndAddHit(float x, float y) {
		Cell cell = checkForHit(x, y);
		if (cell == null || mPatternDrawLookup[cell.row][cell.column]) {
			return false;
		}
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			if (dRow % 2 == 0 && dColumn % 2 == 0) {
				Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
				if (!mPatternDrawLookup[middle.row][middle.column]) {
					addCell(middle);
				}
			}
		}
		addCell(cell);
		return true;
	}

	private void addCell(Cell cell) {
		mPatternDrawLookup[cell.row][cell.column] = true;
		mPattern.add(cell);
	}

	/**
	 * A point hits a dot within 35% of a cell's width from the dot's centre.
	 */
	private Cell checkForHit(float x, float y) {
		if (mCellSize <= 0) {
			return null;
		}
		int column = (int) Math.floor((x - mOffsetX) / mCellSize);
		int row = (int) Math.floor((y - mOffsetY) / mCellSize);
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			return null;
		}
		float dx = x - centerX(column);
		float dy = y - centerY(row);
		float hitRadius = mCellSize * 0.35f;
		return dx * dx + dy * dy <= hitRadius * hitRadius ? Cell.of(row, column) : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = mPatternWrong ? wrongColor : patternColor;
		boolean showPattern = !mInStealthMode || mPatternWrong;
		float ringRadius = mCellSize * 0.3f;

		if (showPattern && !mPattern.isEmpty()) {
			mPath.rewind();
			for (int i = 0; i < mPattern.size(); i++) {
				Cell cell = mPattern.get(i);
				if (i == 0) {
					mPath.moveTo(centerX(cell.column), centerY(cell.row));
				} else {
					mPath.lineTo(centerX(cell.column), centerY(cell.row));
				}
			}
			if (mPatternInProgress) {
				mPath.lineTo(mTouchX, mTouchY);
			}
			mPathPaint.setColor(color);
			mPathPaint.setAlpha(128);
			canvas.drawPath(mPath, mPathPaint);
		}

		mCirclePaint.setStrokeWidth(mCellSize * 0.02f);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float cx = centerX(column);
				float cy = centerY(row);
				if (showPattern && mPatternDrawLookup[row][column]) {
					mCirclePaint.setColor(color);
					mCirclePaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(cx, cy, ringRadius * 0.35f, mCirclePaint);
					mCirclePaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(cx, cy, ringRadius, mCirclePaint);
				} else {
					mCirclePaint.setColor(normalColor);
					mCirclePaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(cx, cy, ringRadius, mCirclePaint);
				}
			}
		}

		if (showPattern && mDrawArrow) {
			mCirclePaint.setColor(color);
			mCirclePaint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < mPattern.size() - 1; i++) {
				drawArrow(canvas, mPattern.get(i), mPattern.get(i + 1), ringRadius);
			}
		}
	}

	/**
	 * A small triangle inside the ring of from, pointing towards to.
	 */
	private void drawArrow(Canvas canvas, Cell from, Cell to, float ringRadius) {
		float cx = centerX(from.column);
		float cy = centerY(from.row);
		double angle = Math.toDegrees(Math.atan2(centerY(to.row) - cy, centerX(to.column) - cx));
		Path arrow = new Path();
		arrow.moveTo(ringRadius * 0.8f, 0);
		arrow.lineTo(ringRadius * 0.55f, -ringRadius * 0.2f);
		arrow.lineTo(ringRadius * 0.55f, ringRadius * 0.2f);
		arrow.close();
		canvas.save();
		canvas.translate(cx, cy);
		canvas.rotate((float) angle);
		canvas.drawPath(arrow, mCirclePaint);
		canvas.restore();
	}

	/**
	 * One dot of the grid. There is a single instance per position, so cells and patterns
	 * compare by identity.
	 */
	public static class Cell {
		private static final Cell[][] sCells = new Cell[3][3];

		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		static Cell of(int row, int column) {
			return sCells[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}
}
