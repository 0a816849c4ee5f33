/*
 * Draws a rim circle, then either a 90-degree arc that moves on each frame while spinning, or an
 * arc of 360 * progress / max degrees from the top, with mText centred inside. onSizeChanged sets
 * the circle bounds that onDraw uses. incrementProgress and resetCount also rewrite the text as a
 * percentage, but setProgress and setMax leave the text alone. The spin keeps itself going by
 * invalidating from onDraw until stopSpinning or incrementProgress clears the flag.
 */
package cn.ks.yun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Circular progress: a ring filled clockwise from the top in proportion to progress / max (max
 * 360 unless set, so incrementProgress advances one degree), or a turning arc while spinning, with
 * a text in the middle.
 */
public class ProgressWheel extends View {

    /**
     * The spinning arc spans 90 degrees and moves 6 degrees per drawn frame, so one full turn
     * takes 60 frames.
     */
    private static final int SPIN_LENGTH = 90;
    private static final int SPIN_STEP = 6;

    private Paint mRimPaint;
    private Paint mBarPaint;
    private Paint mTextPaint;
    private RectF mBounds = new RectF();
    /**
     * The default of 360 makes one progress step equal one degree of arc.
     */
    private int mMax = 360;
    private int mProgress;
    private boolean mIsSpinning;
    /**
     * The start angle of the spinning arc, kept in 0..359 and carried from frame to frame.
     */
    private int mSpinStart;
    private String mText = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4dp in pixels. The rim and bar share this stroke width, so the bar covers the rim
        // exactly.
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        mRimPaint = newPaint(getResources().getColor(R.color.divider));
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(barWidth);
        mBarPaint = newPaint(getResources().getColor(R.color.text_highlight));
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(barWidth);
        mTextPaint = newPaint(getResources().getColor(R.color.d_primary));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    private static Paint newPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    public void spin() {
        mIsSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        mIsSpinning = false;
        invalidate();
    }

    /**
     * Stops spinning, advances by one and shows the share of max reached as a percentage.
     */
    public void incrementProgress() {
        mIsSpinning = false;
        mProgress++;
        showPercentage();
    }

    public void resetCount() {
        mProgress = 0;
        showPercentage();
    }

    private void showPercentage() {
        // The share of max is rounded. Example: 5 of 360 gives 500 / 360 = 1.39, shown as 1%. A
        // max of 0 or less shows 0%.
        setText((mMax > 0 ? Math.round(100f * mProgress / mMax) : 0) + "%");
    }

    public void setText(String text) {
        // Null becomes empty, so onDraw can test the length without a null check.
        mText = text == null ? "" : text;
        invalidate();
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * The ring is the largest centred circle inside the padding, so the stroke is never cut.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A stroke is centred on its path, so the circle shrinks by half the stroke on each side.
        // Example: w = h = 100, no padding, stroke 8 gives inset 4, diameter 92, left 4.
        float inset = mBarPaint.getStrokeWidth() / 2;
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height) - 2 * inset;
        float left = getPaddingLeft() + (width - diameter) / 2;
        float top = getPaddingTop() + (height - diameter) / 2;
        mBounds.set(left, top, left + diameter, top + diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        if (mIsSpinning) {
            // Canvas angle 0 is at three o'clock, so subtracting 90 starts the arc at the top.
            canvas.drawArc(mBounds, mSpinStart - 90, SPIN_LENGTH, false, mBarPaint);
            mSpinStart = (mSpinStart + SPIN_STEP) % 360;
            // Requests the next frame, so the arc keeps turning for as long as mIsSpinning holds.
            invalidate();
        } else if (mMax > 0) {
            // Sweeps clockwise from the top. Example: progress 90 of max 360 fills a quarter of
            // the ring.
            canvas.drawArc(mBounds, -90, 360f * mProgress / mMax, false, mBarPaint);
        }
        if (mText.length() > 0) {
            // Ascent is negative, so this lowers the baseline by half the text height and centres
            // the text in the ring.
            float y = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mText, mBounds.centerX(), y, mTextPaint);
        }
    }
}
