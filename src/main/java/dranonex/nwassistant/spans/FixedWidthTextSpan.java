/*
 * Replaces its text with a fixed string drawn in a fixed color at the baseline. The width it
 * reports is given up front instead of measured, so the string can overlap following content or
 * leave a gap.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class FixedWidthTextSpan extends ReplacementSpan {
    private final String mText;
    private int mWidth;
    private int mColor;

    public FixedWidthTextSpan(final String text_, final int width_, final int color_) {
        mText=text_;
        mWidth=width_;
        mColor=color_;
    }

    //override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        paint.setColor(mColor);
        canvas.drawText(mText, x, y, paint);
    }

    //override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // mWidth is not derived from mText, so a longer string runs into whatever follows.
        return mWidth;
    }
}
