/*
 * Renders vector path data into an alpha-only bitmap sized to the bounds height and draws it
 * tinted with the paint color. onBoundsChange renders through prepare, and the first draw moves
 * the bitmap into a soft reference so the garbage collector may reclaim it. Later draws reuse that
 * bitmap, or render it again if it was reclaimed. The data begins with a ratio word that both
 * prepare and getIntrinsicWidth read.
 */
package dranonex.nwassistant.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

import dranonex.nwassistant.Utils;
import dranonex.nwassistant.vector.VectorRenderer;

public class VectorDrawable extends Drawable {
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private SoftReference<Bitmap> bmpafterdraw;
    private Bitmap bmp;
    private byte[] vecdata;
    private int intrinsicSize =100;
    /**
     * These pixel offsets are added to the draw position and are left for subclasses to set.
     */
    protected int shiftx=0,shifty=0;

    public VectorDrawable(byte[] data, int color) {
        super();
        paint.setColor(color);
        vecdata = data;
    }

    public VectorDrawable(byte[] data, int color, int size) {
        super();
        paint.setColor(color);
        vecdata = data;
        intrinsicSize=size;
    }

    public final void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicWidth() {
        if (bmp!=null)
            return intrinsicSize*bmp.getWidth()/ bmp.getHeight();
        Bitmap bmp=bmpafterdraw!=null?bmpafterdraw.get():null;
        if (bmp!=null)
            return intrinsicSize*bmp.getWidth()/ bmp.getHeight();
        Utils.Reader r=new Utils.Reader(vecdata);
        int aspectRatio=r.readWord();
        return aspectRatio>0?intrinsicSize*aspectRatio/65536:intrinsicSize;
    }

    private void prepare(int height) {
        // The bitmap is reused when the height is unchanged; otherwise its pixels are freed before
        // it is replaced.
        if (bmp!=null) {
            if (bmp.getHeight()==height)
                return;
            bmp.recycle();
        }

        Utils.Reader r=new Utils.Reader(vecdata);
        // width/height ratio stored as 16.16 fixed point; 0 means square
        int aspectRatio=r.readWord();
        // For example, a height of 50 with aspectRatio 98304 gives a width of 75. Reading the word
        // first also leaves the reader positioned at the path data that parsePathSmall expects.
        int width=aspectRatio>0?height*aspectRatio/65536:height;

        // ALPHA_8 keeps only coverage, so drawBitmap colors the shape with the drawing paint's
        // color. The height must be positive, because createBitmap rejects zero sizes.
        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(bmp);
        Path p = VectorRenderer.parsePathSmall(r, height);
        Paint pt=new Paint();
        pt.setAntiAlias(true);
        pt.setStyle(Paint.Style.FILL);
        pt.setColor(0xff000000);
        c.drawPath(p, pt);
    }

    protected int size(Rect bounds) {
        return bounds.height();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        prepare(size(bounds));
    }

    @Override
    public void draw(Canvas canvas) {
        if (bmp !=null) {
            canvas.drawBitmap(bmp, getBounds().left+shiftx, getBounds().top+shifty, paint);
            bmpafterdraw=new SoftReference<>(bmp);
            bmp =null;
        } else {
            Bitmap bmp=bmpafterdraw!=null?bmpafterdraw.get():null;
            if (bmp!=null)
                canvas.drawBitmap(bmp, getBounds().left+shiftx, getBounds().top+shifty, paint);
            else if (bmpafterdraw != null) {
                prepare(size(getBounds()));
                canvas.drawBitmap(this.bmp, getBounds().left+shiftx, getBounds().top+shifty, paint);
                bmpafterdraw = new SoftReference<>(this.bmp);
                this.bmp = null;
            }
        }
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
