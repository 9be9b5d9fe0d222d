/*
 * Draws a check mark sized from the line's font metrics in place of its text, using 65% of the
 * line height as its width.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CheckSpan extends ReplacementSpan {
    float height=16;

    public void draw(@NonNull final Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, @NonNull Paint paint) {
        paint.setStrokeWidth(height * 0.065f);
        // r is a quarter of the height. The short stroke runs down-right from (x, y0-r) to (x0,
        // y0), and the long stroke rises 2r up-right from there.
        float r=0.25f*height;
        float x0=x+r,y0=top+0.5f* height+r;
        canvas.drawLine(x0-r,y0-r,x0,y0,paint);
        canvas.drawLine(x0,y0,x0+r,y0-2*r,paint);
    }

    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       @Nullable Paint.FontMetricsInt fm) {
        if (height<0) return 0;
        if (fm!=null) height=fm.bottom - fm.top;
        // Example: fm top -40 and bottom 10 give a height of 50 and a width of 32.
        return (int) (height * 0.65f);
    }
}
