/*
 * Draws a flat color overlay across its bounds only while marked as touched, and nothing
 * otherwise; touch sets the flag and requests a redraw.
 */
package dranonex.nwassistant.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ClickableDrawable extends Drawable {
    private boolean clicked = false;
    private Rect bounds;

    public void touch(boolean isTouched) {
        clicked = isTouched;
        // Without invalidation the overlay would not appear or vanish until something else redraws
        // this drawable.
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        this.bounds = bounds;
    }

    @Override
    public void draw(Canvas canvas) {
        if (clicked && bounds != null) {
            Paint paint = new Paint();
            paint.setColor(0x80ffffff);
            canvas.drawRect(bounds, paint);
        }
    }

    /**
     * Alpha and color filter requests are ignored, since the overlay color is fixed inside draw.
     */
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

}
