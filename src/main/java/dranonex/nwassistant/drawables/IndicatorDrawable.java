/*
 * Draws a small filled triangle centered in its bounds that points right, or down when the state
 * set includes state_expanded. The constructor builds the triangle once around the origin,
 * onBoundsChange records the center, and draw translates there and rotates by 90 degrees only in
 * the expanded state.
 */
package dranonex.nwassistant.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import dranonex.nwassistant.Utils;

public class IndicatorDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cx, cy;
    private Path path;
    private boolean expanded = false;

    public IndicatorDrawable(int color) {
        path = new Path();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Integer arithmetic is used here: with const_dp2pix5 = 10, pc = 8 and pd = 12, so the tip
        // is at (8,0) and the base corners are at (-8,12) and (-8,-12).
        int pc = Utils.const_dp2pix5 * 4 / 5,
                pd = Utils.const_dp2pix5 * 5 / 4;
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(pc, 0);
        path.lineTo(-pc, pd);
        path.lineTo(-pc, -pd);
        path.lineTo(pc, 0);
        path.close();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        cx = bounds.centerX();
        cy = bounds.centerY();
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the translate and rotate from affecting later drawing on the same
        // canvas.
        canvas.save();
        canvas.translate(cx, cy);
        if (expanded)
            canvas.rotate(90);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public boolean setState(int[] stateSet) {
        boolean pre = expanded;
        expanded = false;
        for (int state : stateSet)
            if (state == android.R.attr.state_expanded) {
                expanded = true;
                break;
            }
        // Returning true only on a change tells the framework to redraw, and isStateful returning
        // true is what makes the framework call this method.
        return pre != expanded;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
