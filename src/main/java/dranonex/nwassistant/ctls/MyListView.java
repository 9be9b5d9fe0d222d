/*
 * A list view that runs an optional callback after every scroll change. It can also sum the
 * on-screen heights of its attached rows.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyListView extends ListView {
    /**
     * Optional callback. When null, scrolls are not reported.
     */
    public Runnable onscrollchanged;
    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context) {
        super(context);
    }

    /**
     * Adds each attached child's visible height on screen, plus one divider between each pair of
     * rows. It returns 0 if any child is null or not visible at all. Example: three fully visible
     * 100 px rows with 2 px dividers give 304.
     */
    public final int getContentHeight()
    {
        final Rect listVisibleBounds = new Rect();
        int contentHeight = 0;
        int numChildren = getChildCount();

        for(int i = 0; i < numChildren; i++)
        {
            View child = getChildAt(i);
            if(child == null)
            {
                return 0;
            }

            if(!child.getGlobalVisibleRect(listVisibleBounds))
            {
                return 0;
            }

            contentHeight += listVisibleBounds.height();
        }

        contentHeight += getDividerHeight() * Math.max(numChildren - 1, 0);
        return contentHeight;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs after the base update, so the callback sees the new scroll position.
        if (onscrollchanged!=null) onscrollchanged.run();
    }
}
