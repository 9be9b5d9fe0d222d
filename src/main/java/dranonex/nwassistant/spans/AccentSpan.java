/*
 * Draws a thin filled wedge in place of its text, lifted above the baseline and scaled to the
 * app's precomputed font pixel size, and reserves half a space of width for it. The first
 * constructor call builds the shape's path once in a static field, and every instance and draw
 * reuses it.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dranonex.nwassistant.App;

public class AccentSpan extends ReplacementSpan {
    private static Path symbol=null;

    public AccentSpan() {
        if (symbol==null) {
            symbol=new Path();
            // The path spans 0 to 70 units vertically and 10 to 35 horizontally, forming a narrow
            // triangle before scaling.
            final float sz=70.f;
            symbol.moveTo(10,sz);
            symbol.lineTo(10,0);
            symbol.lineTo(35,0);
            symbol.lineTo(10,sz);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, @NonNull Paint paint) {
        final float fscale = 0.0038461538f;
        float fnpixsize=App.vnprecalc().fnpixsize;
        // Example: with fnpixsize 52, scale is 0.2, so the 70-unit-tall path is drawn 14 pixels
        // tall.
        float scale=fscale*fnpixsize;
        paint.setStyle(Paint.Style.FILL);
        // The save and restore pair keeps this translate and scale from affecting whatever the
        // canvas draws afterwards.
        canvas.save();
        // The origin moves 0.76 font sizes above the baseline, so the wedge hangs down from near
        // the top of the text.
        canvas.translate(x, y-0.76f*fnpixsize);
        canvas.scale(scale, scale);
        canvas.drawPath(symbol, paint);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       @Nullable Paint.FontMetricsInt fm) {
        // The width is half the width of a space in the current paint, rounded.
        return Math.round(paint.measureText(" ") * 0.5f);
    }
}
