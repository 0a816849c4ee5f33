/*
 * Draws a horizontal ProgressBar and then writes its percentage, centred, over it in 12sp text.
 * The percentage is recomputed from getProgress and getMax on every draw, so setProgress and
 * setMax need no extra bookkeeping.
 */
package cn.ks.yun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar of a file being fetched for opening, with its percentage written in the
 * middle.
 */
public class OpenFileProgress extends ProgressBar {

    private Paint mTextPaint;

    public OpenFileProgress(Context context) {
        this(context, null);
    }

    public OpenFileProgress(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.d_primary));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        // At least 1.5 times the text size tall, so the percentage fits.
        setMinimumHeight((int) (mTextPaint.getTextSize() * 1.5f));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The long multiply comes before the divide, so a large progress cannot overflow int. A
        // max of 0 shows 0%. Example: 37 of 200 gives 3700 / 200 = 18%.
        int percent = getMax() > 0 ? (int) (100L * getProgress() / getMax()) : 0;
        // Ascent is negative, so subtracting half of descent + ascent moves the baseline down from
        // the middle and centres the glyphs vertically.
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(percent + "%", getWidth() / 2f, y, mTextPaint);
    }
}
