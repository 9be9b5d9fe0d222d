/*
 * Replaces its text with the fixed string nameText, drawn in black at the baseline. The width is
 * measured once, from the paint passed to the first getSize call, and cached for all later calls.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GodNameSpan extends ReplacementSpan {
    static final String nameText = "\u05D9\u05D4\u05D5\u05D4";
    int mCacheSize=-1;

    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        paint.setColor(Color.BLACK);
        canvas.drawText(nameText, x, y, paint);
    }

    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // Later calls reuse this cached width even if the paint's text size has changed.
        if(mCacheSize<0) mCacheSize = Math.round(paint.measureText(nameText));
        return mCacheSize;
    }

}
