// Stand-in replacement for the modified draglistview library's ListSwipeHelper, written for this project.
package com.woxthebox.draglistview.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipes the ListSwipeItem of the touched row once the finger moves sideways past the touch
 * slop. One row stays open at a time: touching another row closes it.
 */
public class ListSwipeHelper extends RecyclerView.SimpleOnItemTouchListener {

    /**
     * The public library's OnSwipeListener also has onItemSwiping, which reports the swiped
     * distance while the row moves; this stub has no such method, so listeners learn only of the
     * start and end of a swipe.
     */
    public interface OnSwipeListener {
        void onItemSwipeStarted(ListSwipeItem item);

        void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection);
    }

    public static class OnSwipeListenerAdapter implements OnSwipeListener {
        @Override
        public void onItemSwipeStarted(ListSwipeItem item) {
        }

        @Override
        public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
        }
    }

    private final int mTouchSlop;
    private OnSwipeListener mListener;
    private ListSwipeItem mItem;
    private ListSwipeItem mOpenItem;
    private float mDownX, mDownY, mStartTx;
    private boolean mIgnore;

    public ListSwipeHelper(Context context, OnSwipeListener listener) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mListener = listener;
    }

    public void setSwipeListener(OnSwipeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                mIgnore = false;
                View child = rv.findChildViewUnder(mDownX, mDownY);
                mItem = child == null ? null : find(child);
                if (mOpenItem != null && mOpenItem != mItem) {
                    mOpenItem.resetSwipe(true);
                    mOpenItem = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mItem == null || mIgnore || rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    break;
                }
                float dx = e.getX() - mDownX, dy = e.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
                    mIgnore = true;
                } else if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    float tx = mItem.getSwipeTranslation();
                    if (tx == 0 && (dx < 0 ? mItem.minSwipe() == 0 : mItem.maxSwipe() == 0)) {
                        mIgnore = true;
                        break;
                    }
                    mItem.cancelAnim();
                    mDownX = e.getX();
                    mStartTx = tx;
                    ViewParent p = rv.getParent();
                    if (p != null) {
                        p.requestDisallowInterceptTouchEvent(true);
                    }
                    if (mListener != null) {
                        mListener.onItemSwipeStarted(mItem);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mItem = null;
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mItem == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float tx = mStartTx + e.getX() - mDownX;
                mItem.setSwipeTranslation(Math.max(mItem.minSwipe(), Math.min(mItem.maxSwipe(), tx)));
                break;
            // Release is decided only by the distance moved, whereas the public helper also uses
            // the fling speed from a GestureDetector.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ListSwipeItem item = mItem;
                mItem = null;
                ListSwipeItem.SwipeDirection d = item.finishSwipe();
                mOpenItem = d == ListSwipeItem.SwipeDirection.NONE ? null : item;
                if (mListener != null) {
                    mListener.onItemSwipeEnded(item, d);
                }
                break;
        }
    }

    static ListSwipeItem find(View v) {
        if (v instanceof ListSwipeItem) {
            return (ListSwipeItem) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListSwipeItem s = find(g.getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }
}
