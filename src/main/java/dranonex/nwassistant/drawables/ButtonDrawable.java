/*
 * Paints a filled rounded rectangle in one fixed color, shrunk on every side by
 * Utils.const_dp2pix5. onBoundsChange computes the shrunk rectangle, and draw paints nothing until
 * bounds have been set at least once.
 */
package dranonex.nwassistant.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import dranonex.nwassistant.Utils;

public class ButtonDrawable extends Drawable {
    private RectF insetBounds = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ButtonDrawable(int color) {
        super();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // A fresh RectF is built on each bounds change; with bounds 0,0,100,40 and an inset of 10
        // it becomes 10,10,90,30.
        insetBounds = new RectF();
        int inset = Utils.const_dp2pix5;
        insetBounds.left = bounds.left + inset;
        insetBounds.right = bounds.right - inset;
        insetBounds.top = bounds.top + inset;
        insetBounds.bottom = bounds.bottom - inset;
    }

    @Override
    public void draw(Canvas canvas) {
        // This guard covers a draw call that arrives before any bounds were set.
        if (insetBounds != null)
            canvas.drawRoundRect(insetBounds, Utils.const_dp2pix10, Utils.const_dp2pix10, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
