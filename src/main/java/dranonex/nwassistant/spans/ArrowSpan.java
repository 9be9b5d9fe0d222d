/*
 * Draws a horizontal arrow pointing right or left in place of its text. getSize stores the arrow
 * height from the font metrics and a one-space padding, and draw uses those stored fields. Before
 * getSize runs, the height defaults to 16 with no padding.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ArrowSpan extends ReplacementSpan {
    /**
     * height is 90% of the font's top-to-bottom extent, and spw is the padding on each side, one
     * space wide.
     */
    private float height=16,spw=0;
    final private boolean rite;

    public ArrowSpan(boolean rite) {
        super();
        this.rite=rite;
    }

    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, @NonNull Paint paint) {
        paint.setStrokeWidth(height * 0.0625f);
        // The shaft sits 60% of the arrow height below the line top.
        float frt=top+0.6f* height;
        canvas.drawLine(
                x+spw, frt,
                x+spw+ height, frt, paint);
        // For a right arrow the two head strokes meet at the shaft's right end; otherwise they
        // meet at its left end. Each stroke reaches a quarter height back and a quarter height up
        // or down.
        if (rite) {
            canvas.drawLine(
                    x+spw+0.75f* height, frt-0.25f* height,
                    x+spw+ height, frt, paint);
            canvas.drawLine(
                    x+spw+0.75f* height, frt+0.25f* height,
                    x+spw+ height, frt, paint);
        } else {
            canvas.drawLine(
                    x+spw+0.25f* height, frt-0.25f* height,
                    x+spw, frt, paint);
            canvas.drawLine(
                    x+spw+0.25f* height, frt+0.25f* height,
                    x+spw, frt, paint);
        }
    }

    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       @Nullable Paint.FontMetricsInt fm) {
        if (fm!=null) height = 0.9f*(fm.bottom - fm.top);
        spw=paint.measureText(" ");
        // Example: with fm top -40 and bottom 10 and a 12-pixel space, height becomes 45 and the
        // returned width is 69.
        return (int) (height + 2.0f*spw);
    }
}
