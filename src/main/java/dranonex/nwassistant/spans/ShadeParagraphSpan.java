/*
 * Fills shaded bands between lines, while each span takes no width and flattens its line to one
 * pixel of ascent. A span with a next link paints a band once next has been drawn and has recorded
 * a positive y. The band runs from its own baseline, shifted by next's lineHeight, down to next's
 * baseline plus next's extraSpace. Each span's first draw invalidates its TextView, giving a
 * second pass in which spans can see positions recorded later.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dranonex.nwassistant.Utils;

public class ShadeParagraphSpan extends ReplacementSpan {
    TextView tv;
    int color;

    public ShadeParagraphSpan() {
        tv=null;
    }

    public ShadeParagraphSpan(TextView tv_, int color_) {
        tv=tv_;
        color=color_;
    }

    /**
     * y stays -1 until the first draw. lineHeight and extraSpace are taken from the font metrics
     * before getSize overwrites them.
     */
    int y=-1,lineHeight=0,extraSpace=0;
    public ShadeParagraphSpan next=null;
    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        boolean redraw=this.y<0;
        this.y=y;
        if (next!=null && next.y>0) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            // Example: if next had ascent -40 and descent 10, its lineHeight is -50 and its
            // extraSpace is 20. With y 100 and next.y 300, the band then spans from 50 to 320
            // across the screen width.
            float yprevdown=y+next.lineHeight;
            canvas.drawRect(0, yprevdown, Utils.screenWidth(), next.y + next.extraSpace, paint);
        }
        if (redraw && tv!=null) tv.invalidate();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        if(fm!=null) {
            // ascent minus descent is negative here, so adding it to a baseline moves upward.
            lineHeight=fm.ascent - fm.descent;
            extraSpace=2*fm.descent;
            // The span's own line shrinks to a one-pixel ascent, so it adds almost no height.
            fm.ascent = - 1;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return 0;
    }
}
