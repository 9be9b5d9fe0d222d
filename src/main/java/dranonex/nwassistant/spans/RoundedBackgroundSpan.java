/*
 * Draws its text in black over a rounded rectangle filled with a given color, padded by 6 dp
 * horizontally and 2 dp vertically. getSize measures the padded text width once and caches it.
 * draw builds the rectangle from a fresh measurement and reuses it while the span keeps being
 * drawn at the same x and top.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dranonex.nwassistant.Utils;

public class RoundedBackgroundSpan extends ReplacementSpan {
    private final int mBackgroundColor;

    /**
     * The corner radius is in pixels and is not converted from dp.
     */
    private static final int CORNER_RADIUS = 12;
    private int mCacheSize = -1;
    /**
     * The padding values are converted from dp once, when the class loads.
     */
    private static final float PADDING_X = Utils.DpToPix(6);
    private static final float PADDING_Y=Utils.DpToPix(2);
    private RectF mRectangle;

    public RoundedBackgroundSpan(int color) {
        mBackgroundColor = color;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, @NonNull Paint paint) {
        // The rectangle is computed on the first draw and reused for later draws at the same x
        // and top.
        if(mRectangle==null || mRectangle.left!=x || mRectangle.top!=top) {
            float left = x;
            float right = left + getTagWidth(text, start, end, paint);
            float topRect = top;
            // The rectangle starts at the line top and is the text size tall plus padding above
            // and below; it is not positioned from the baseline.
            float bottomRect = topRect + PADDING_Y + paint.getTextSize() + PADDING_Y;
            mRectangle = new RectF(left, topRect, right, bottomRect);
        }

        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(mRectangle, CORNER_RADIUS, CORNER_RADIUS, paint);

        paint.setColor(Color.BLACK);
        // The text is shifted right by one padding, so the background extends PADDING_X beyond it
        // on each side.
        canvas.drawText(text, start, end, x + PADDING_X, y, paint);
    }

    private int getTagWidth(CharSequence text, int start, int end, Paint paint) {
        // Example: text measuring 100 pixels with a PADDING_X of 18 gives a tag width of 136.
        return Math.round(paint.measureText(text.subSequence(start, end).toString()) + PADDING_X + PADDING_X);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       @Nullable Paint.FontMetricsInt fm) {
        if (mCacheSize < 0) {
            // The width is cached on the first call, and later calls return it even if the text,
            // range or paint change.
            mCacheSize = getTagWidth(text, start, end, paint);
        }
        return mCacheSize;
    }
}
