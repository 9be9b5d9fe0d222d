/*
 * A vertical scroll view that keeps its scroll position in step with a partner scroller in other,
 * as a fraction of the scrollable range. The shared fraction is stored in App.curScroll. A user
 * scroll here passes the fraction to the partner through scroll, which marks the partner as slave
 * so that its own resulting scroll events are not passed back. A touch down clears that mark. The
 * scrollbar is drawn lower than its usual position.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import dranonex.nwassistant.App;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.Utils;

public class BooksScroller extends ScrollView {

    public BooksScroller(Context context) {
        super(context);
    }

    public BooksScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BooksScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Partner that follows this view's scrolls. When null, nothing is forwarded.
     */
    public BooksScroller other;

    @Override
    protected void onDrawVerticalScrollBar(Canvas canvas, Drawable scrollBar, int l, int t, int r, int b) {
        // The bar's top moves down by the toolbar height minus Utils.const_dp2pix10, while its
        // bottom edge stays where it was.
        int h = MainActivity.toolbarHeight()-Utils.const_dp2pix10;
        scrollBar.setBounds(l,t+h,r,b);
        scrollBar.draw(canvas);
    }

    private boolean slave =false;

    public boolean scroll(float curscroll) {
        // dh is how far the content can scroll. If the content is no taller than the view, it
        // returns false and nothing changes. Example: a 3000 px child in a 1000 px view with
        // curscroll 0.25 scrolls to 500.
        int dh = getChildAt(0).getHeight() - getHeight();
        if (dh <= 0) return false;
        // While slave is set, onScrollChanged skips syncing, so this move and its animation are
        // not echoed back to the partner; the shared position is set here instead. A touch on
        // this scroller clears it.
        slave = true;
        App.curScroll = curscroll;
        smoothScrollTo(0, (int) (curscroll * dh));
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new gesture makes this view the leader again, so its scrolls drive the partner.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) slave = false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (!slave) {
            // Fraction from 0 at the top to 1 at the bottom. For example, t=500 with a range of
            // 2000 gives 0.25.
            App.curScroll = (float) t /(getChildAt(0).getHeight() - getHeight());
            if (other != null)
                other.scroll(App.curScroll);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
