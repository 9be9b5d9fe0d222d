/*
 * Draws a centred horizontal rule across 80% of the canvas clip width, placed about halfway up the
 * text height. The line keeps the paint's normal font metrics, and the span reports a fixed width
 * of Utils.const_dp2pix10.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dranonex.nwassistant.Colors;
import dranonex.nwassistant.Utils;

public class HlineSpan extends ReplacementSpan {
    final int mColor=Colors.c_hline;

    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        paint.setColor(mColor);
        int w=canvas.getClipBounds().width();
        // Example: a clip width of 1000 gives an 800-pixel rule starting at x 100.
        int wid=(8*w)/10;
        int x0=(w-wid)/2;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // bottom plus top is normally negative because top lies above the baseline. Half of it
        // sets how far above the baseline the rule sits, and a fifteenth of its size sets the
        // stroke width. Example: top -40 and bottom 10 give -30, so the rule sits 15 pixels up
        // with a stroke of 2.
        float wds=fontMetrics.bottom+fontMetrics.top;
        paint.setStrokeWidth(Math.abs(wds)/15);
        int y0=y+(int)(0.5*wds);
        canvas.drawLine(x0,y0,x0+wid,y0,paint);
    }

    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        if (fm!=null) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The paint's own font metrics are copied, truncated to int, so the line keeps the
            // height of normal text.
            fm.ascent=(int) fontMetrics.ascent;
            fm.top=(int) fontMetrics.top;
            fm.descent=(int) fontMetrics.descent;
            fm.bottom=(int) fontMetrics.bottom;
        }
        return Utils.const_dp2pix10;
    }
}
