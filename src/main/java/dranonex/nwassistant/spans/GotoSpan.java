/*
 * Draws a circled arrow icon in the goto-link color and, when clicked, navigates to a Bible
 * passage given by translation, book, chapter and verse range. A click sets clicked and
 * invalidates the view, so a faint filled circle shows behind the icon until unclick clears it.
 * Before navigating, the click stores a return point, dismisses all dialogs and records the last
 * opened Bible. The icon size comes from the font metrics seen by getSize, and defaults to 16
 * until then.
 */
package dranonex.nwassistant.spans;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeBible;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.ctls.BibleTextView;

public class GotoSpan extends ReplacementSpan implements TextBuilder.ClickableLinkSpan {

    /**
     * The line height from the most recent getSize call that supplied metrics.
     */
    private float height=16;
    private boolean clicked;
    private final int gotospan_tr;
    private int gotospan_bid;
    private int gotospan_cid;
    private int gotospan_vid1;
    private int gotospan_vid2;

    public GotoSpan(final int tr_, final int bid_, final int cid_, final int vid1_, final int vid2_) {
        gotospan_tr=tr_;
        gotospan_bid=bid_;
        gotospan_cid=cid_;
        gotospan_vid1=vid1_;
        gotospan_vid2=vid2_;
        clicked=false;
    }

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, @NonNull Paint paint) {
        paint.setStrokeWidth(App.vnprecalc().fnpixsize * 0.0625f);
        float r=0.45f*height;
        // The circle centre sits 0.6 heights right of x and 0.43 heights below the line top, with
        // a radius of 0.45 heights.
        float cx=x+0.60f*height,cy=top+height*0.43f;
        if (clicked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Colors.c_click_circle);
            paint.setAlpha(30);
            canvas.drawCircle(cx,cy,1.1f*r,paint);
            paint.setAlpha(255);
        }
        paint.setColor(Colors.c_text_gotolink);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx,cy,r,paint);
        // k scales shape units so the outline spans about plus or minus 0.3 heights, which stays
        // inside the 0.45-height circle.
        float k=height*0.06f;
        int n=GotoSpan.shape.length;
        // Starting from the last point closes the outline back to the first point.
        float x0=cx+shape[n-2]*k,y0=cy+shape[n-1]*k;
        for (int q=0 ; q<n ; q+=2) {
            float x1=cx+shape[q]*k, y1=cy+shape[q+1]*k;
            canvas.drawLine(x0,y0,x1,y1,paint);
            x0=x1; y0=y1;
        }
    }

    @Override
    public int getSize(@NonNull Paint paint, @NonNull CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        if (fm != null) height= fm.bottom - fm.top;
        // Example: fm top -40 and bottom 10 give height 50, a radius of 22.5 and a width of 60.
        return (int) (height*1.2f);
    }

    /**
     * These are x,y pairs for seven points of a right-pointing arrow outline, in units of k.
     */
    private static final float[] shape= {-5,1,0,1,0,3,5,0,0,-3,0,-1,-5,-1};

    @Override
    public boolean click(final @NonNull BibleTextView view, @Nullable DialogInterface.OnDismissListener onDismiss) {
        App.findOtherTranslations();
        clicked=true;
        view.invalidate();

        // A verse id of 0 at either end of the range is replaced by 1.
        int vid1=gotospan_vid1==0?1:gotospan_vid1;
        int vid2=gotospan_vid2==0?1:gotospan_vid2;

        int tr=gotospan_tr;
        // Translation 2 is switched to 0 when the book id is above 39.
        if (tr==2 && gotospan_bid>39) tr=0;
        // The return point is stored before dialogs are dismissed and before navigation begins.
        MainActivity.storeReturnPoint();
        App.dissmissAllDialogs();
        App.setLastBibleOpen(tr,gotospan_bid);
        MainActivity.navto(ModeBible.buildEntryPoint(tr, gotospan_bid, gotospan_cid, vid1, vid2));
        return true;
    }

    @Override
    public void unclick() {
        // This does not invalidate the view, so the highlight disappears at the view's next
        // redraw.
        clicked=false;
    }
}
