/*
 * A horizontal scroller for table rows that passes each scroll offset to firstrow so that the rows
 * move together, and that can refuse to start a touch drag.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import dranonex.nwassistant.ArticleCore;

public class TableHorScroller extends HorizontalScrollView{
    public ArticleCore.TableRow firstrow;
    public boolean mScrollable=true;
    public static TableHorScroller rescroll=null;

    public TableHorScroller(Context context){
        super(context);
    }

    public TableHorScroller(Context context, AttributeSet as){
        super(context, as);
    }

    public TableHorScroller(Context context, AttributeSet as, int defstyle){
        super(context, as, defstyle);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt){
        // guard against recursive rescrolling while syncing rows
        if(TableHorScroller.rescroll==null){
            // The static rescroll marks a sync in progress, so scroll callbacks fired while rows
            // are moved skip and do not recurse.
            TableHorScroller.rescroll=this;
            firstrow.rescroll(l);
            TableHorScroller.rescroll=null;
        }
        super.onScrollChanged(l,t,oldl,oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
    // Only ACTION_DOWN is gated by mScrollable; later events of a gesture still reach the base
    // class.
    if(ev.getAction()!=MotionEvent.ACTION_DOWN) return super.onTouchEvent(ev);
    return mScrollable&&super.onTouchEvent(ev);
}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        // When mScrollable is false, touches are never taken from child views.
        return mScrollable&&super.onInterceptTouchEvent(ev);
    }
}
