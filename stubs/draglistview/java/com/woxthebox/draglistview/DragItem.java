// Stand-in replacement for the modified draglistview library's DragItem, written for this project.
package com.woxthebox.draglistview;

import android.content.Context;
import android.view.View;

/** The floating copy drawn in place of a dragged row: inflated from layoutId, filled by onBindDragView. */
public class DragItem {
    private final View mDragView;

    public DragItem(Context context, int layoutId) {
        mDragView = View.inflate(context, layoutId, null);
    }

    public void onBindDragView(View clickedView, View dragView) {
    }

    View bind(View clickedView) {
        onBindDragView(clickedView, mDragView);
        int w = clickedView.getWidth(), h = clickedView.getHeight();
        mDragView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        mDragView.layout(0, 0, w, h);
        return mDragView;
    }

    View getDragView() {
        return mDragView;
    }
}
