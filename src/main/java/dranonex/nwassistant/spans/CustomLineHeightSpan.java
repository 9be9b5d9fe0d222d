/*
 * Takes no width and draws nothing, but rewrites the line metrics so the line is exactly the given
 * height, all of it above the baseline.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CustomLineHeightSpan extends ReplacementSpan {
    private final int height;

    public CustomLineHeightSpan(int height_) {height = height_;}

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       @Nullable Paint.FontMetricsInt fm) {
        if(fm!=null) {
            // Example: height 30 gives ascent and top of -30 with descent and bottom of 0, making
            // a 30-pixel line. When fm is null the metrics are left alone.
            fm.ascent = - height;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return 0;
    }

    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, @NonNull Paint paint) {
    }
}
