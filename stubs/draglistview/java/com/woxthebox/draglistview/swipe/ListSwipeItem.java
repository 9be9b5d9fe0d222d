// Stand-in replacement for the modified draglistview library's ListSwipeItem, written for this project.
package com.woxthebox.draglistview.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A row that slides sideways to uncover views behind it. Children, by order: the last child is
 * the swipe view (give it a background); with three children the first is the left view (shown by
 * swiping right) and the second the right view (shown by swiping left); with two children the
 * first is the right view. A behind view is visible only while uncovered, and a swipe opens
 * exactly as far as its width.
 */
public class ListSwipeItem extends FrameLayout {

    public enum SwipeDirection {
        LEFT, RIGHT, LEFT_AND_RIGHT, NONE
    }

    private SwipeDirection mSupported = SwipeDirection.LEFT_AND_RIGHT;
    private Animator mAnim;

    public ListSwipeItem(Context context) {
        super(context);
    }

    public ListSwipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListSwipeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setSwipeTranslation(0);
    }

    public void setSupportedSwipeDirection(SwipeDirection direction) {
        mSupported = direction;
    }

    /** Closes the swipe, sliding back when animate is set; also stops a running blink. */
    public void resetSwipe(boolean animate) {
        cancelAnim();
        float tx = getSwipeTranslation();
        if (animate && tx != 0) {
            run(slide(tx, 0, 250, null), null);
        } else {
            setSwipeTranslation(0);
        }
    }

    /**
     * Shakes the swipe view: the interpolated value 0.5 is the rest place, 0 and 1 are maxPx to
     * either side (towards the supported swipe first).
     */
    public void blinkSwipe(TimeInterpolator interpolator, int maxPx, int duration) {
        final float span = hintSign() * maxPx;
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(duration);
        a.setInterpolator(interpolator);
        a.addUpdateListener(an -> setSwipeTranslation(span * (2 * (Float) an.getAnimatedValue() - 1)));
        run(a, () -> setSwipeTranslation(0));
    }

    /**
     * Slides the swipe view maxPx towards the supported swipe in outDuration and back in
     * backDuration, then runs onEnd (not when stopped by resetSwipe or another blink).
     */
    public void blinkSwipe(TimeInterpolator interpolator, int maxPx, int outDuration, int backDuration, Runnable onEnd) {
        final float to = hintSign() * maxPx;
        run(slide(0, to, outDuration, interpolator), () -> run(slide(to, 0, backDuration, interpolator), onEnd));
    }

    private float hintSign() {
        return maxSwipe() > 0 && minSwipe() == 0 ? 1 : -1;
    }

    private ValueAnimator slide(float from, float to, long duration, TimeInterpolator interpolator) {
        ValueAnimator a = ValueAnimator.ofFloat(from, to);
        a.setDuration(duration);
        if (interpolator != null) {
            a.setInterpolator(interpolator);
        }
        a.addUpdateListener(an -> setSwipeTranslation((Float) an.getAnimatedValue()));
        return a;
    }

    private void run(Animator a, final Runnable onEnd) {
        cancelAnim();
        mAnim = a;
        a.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnim == animation) {
                    mAnim = null;
                }
                if (!mCancelled && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        a.start();
    }

    void cancelAnim() {
        if (mAnim != null) {
            Animator a = mAnim;
            mAnim = null;
            a.cancel();
        }
    }

    private View swipeView() {
        int n = getChildCount();
        return n > 0 ? getChildAt(n - 1) : null;
    }

    private View leftView() {
        return getChildCount() > 2 ? getChildAt(0) : null;
    }

    private View rightView() {
        int n = getChildCount();
        return n > 2 ? getChildAt(1) : n == 2 ? getChildAt(0) : null;
    }

    float getSwipeTranslation() {
        View v = swipeView();
        return v == null ? 0 : v.getTranslationX();
    }

    void setSwipeTranslation(float tx) {
        View v = swipeView();
        if (v == null) {
            return;
        }
        v.setTranslationX(tx);
        View l = leftView(), r = rightView();
        if (l != null) {
            l.setVisibility(tx > 0 ? VISIBLE : INVISIBLE);
        }
        if (r != null) {
            r.setVisibility(tx < 0 ? VISIBLE : INVISIBLE);
        }
    }

    /** How far the swipe view may go left (a negative number, or 0). */
    float minSwipe() {
        View r = rightView();
        boolean ok = mSupported == SwipeDirection.LEFT || mSupported == SwipeDirection.LEFT_AND_RIGHT;
        return r != null && ok ? -r.getWidth() : 0;
    }

    /** How far the swipe view may go right. */
    float maxSwipe() {
        View l = leftView();
        boolean ok = mSupported == SwipeDirection.RIGHT || mSupported == SwipeDirection.LEFT_AND_RIGHT;
        return l != null && ok ? l.getWidth() : 0;
    }

    /** After the finger lifts: opens fully past half the behind view's width, else closes. */
    SwipeDirection finishSwipe() {
        float tx = getSwipeTranslation(), min = minSwipe(), max = maxSwipe();
        float target = tx < 0 && tx < min / 2 ? min : tx > 0 && tx > max / 2 ? max : 0;
        if (target != tx) {
            run(slide(tx, target, 200, null), null);
        }
        return target < 0 ? SwipeDirection.LEFT : target > 0 ? SwipeDirection.RIGHT : SwipeDirection.NONE;
    }
}
