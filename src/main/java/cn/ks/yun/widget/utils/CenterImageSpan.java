package cn.ks.yun.widget.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span centred on the text line instead of sitting on the baseline.
 */
public class CenterImageSpan extends ImageSpan {

    public CenterImageSpan(Context context, int drawableRes) {
        super(context, drawableRes);
    }

    public CenterImageSpan(Drawable drawable) {
        super(drawable);
    }

    /**
     * A line shorter than the image is widened evenly above and below the text.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        int width = drawable.getBounds().width();
        if (fm != null) {
            Paint.FontMetricsInt fontFm = paint.getFontMetricsInt();
            int fontHeight = fontFm.descent - fontFm.ascent;
            int imageHeight = drawable.getBounds().height();
            int extra = Math.max(0, imageHeight - fontHeight) / 2;
            fm.ascent = fontFm.ascent - extra;
            fm.descent = fontFm.descent + extra;
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The middle of the text is halfway between ascent and descent, measured from the
        // baseline y.
        int textCenter = y + (fm.descent + fm.ascent) / 2;
        int transY = textCenter - drawable.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
