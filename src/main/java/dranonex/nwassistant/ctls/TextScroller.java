/*
 * Scrolls its single registered BibleTextView to a requested fraction (0..1) of its scroll range,
 * and reports the current position back as a fraction. The fraction-based methods act only when
 * exactly one text view is registered. A scrollProc instance, stored in scroller, drives each
 * programmatic scroll: it passes itself back to CP.post until the content has a scroll range, then
 * jumps there or animates with a ValueAnimator. A touch drag sets byHuman and drops scroller,
 * which stops any running scrollProc. While a scrollProc runs, onScrollChanged stays silent and
 * the text view is notified once the target is reached.
 */
package dranonex.nwassistant.ctls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;

import java.util.ArrayList;

import dranonex.nwassistant.App;
import dranonex.nwassistant.CP;
import dranonex.nwassistant.Utils;

public class TextScroller extends ScrollView {

    /**
     * True from a touch MOVE until the following UP or CANCEL; while set, scroll() requests are
     * ignored.
     */
    private boolean byHuman = false;

    /**
     * Either the fraction last requested through scroll() or one derived from the position in
     * onScrollChanged.
     */
    private float actualScroll=0;

    /**
     * Every fraction calculation requires exactly one entry here; with zero or several views they
     * return defaults.
     */
    private final ArrayList<BibleTextView> textViews = new ArrayList<>();

    public TextScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextScroller(Context context) {
        super(context);
    }

    public void calcHighlite(){
        for(BibleTextView v : textViews){v.calcHighlite();}
    }

    public void setTextView(BibleTextView view){
        textViews.add(view);
    }

    /**
     * The active scroll run, or null. A scrollProc checks that this still points at itself and
     * stops otherwise, so replacing or nulling this field cancels the run.
     */
    private scrollProc scroller;
    /**
     * An active run is retargeted instead of a second one being started; the scrollProc
     * constructor registers itself in scroller and runs at once.
     */
    public final void scroll(float fraction, boolean smoothscroll){
        if(byHuman){
            return;
        }
        actualScroll = fraction;
        if(textViews.size()==1){
            if(scroller!=null){
                scroller.update(fraction,smoothscroll);
            }
            else{
                new scrollProc(fraction,smoothscroll);
            }
        }
    }


    /**
     * Compares the text height with Utils.screenHeight(), not with this view's own height.
     */
    public final boolean isLongScroll(){
        if(textViews.size()==1){
            return textViews.get(0).getHeight() > Utils.screenHeight();
        }
        return false;
    }

    public final float getScroll(){
        return actualScroll;
    }

    public final boolean isScrolling(){
        return scroller!=null;
    }

    /**
     * A scroll range below 1 means the content fits in the view, which counts as being at the end.
     */
    public final boolean atEnd(){
        if(textViews.size()==1){
            int scrollrange = textViews.get(0).getHeight() - getHeight();
            if(scrollrange < 1 || getScrollY() >= scrollrange) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: text 3000 px high in a 1000 px view gives a range of 2000, so ypos 500 yields 0.25.
     * Returns 0 for ypos <= 0 or when there is no range.
     */
    public final float calcScroll(int ypos){
        if(textViews.size()==1 && ypos>0){
            int scrollrange = textViews.get(0).getHeight() - getHeight();
            if(scrollrange > 0) {
                return (float)ypos/scrollrange;
            }
        }
        return 0;
    }

    /**
     * Inverse of calcScroll, truncated: 0.25 with a 2000 px range gives 500.
     */
    public final int t2scroll(float ypos){
        if(textViews.size()==1){
            int scrollrange = textViews.get(0).getHeight() - getHeight();
            if(scrollrange > 0) {
                return (int)(ypos * scrollrange);
            }
        }
        return 0;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nulling scroller makes a pending run return on its next check and makes a running
        // animation cancel itself on its next frame.
        if (event.getAction() == MotionEvent.ACTION_MOVE){
            scroller=null;
            byHuman=true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            byHuman=false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

        // During a programmatic run the text views are not told about intermediate positions;
        // scrollProc notifies them on arrival. With several views, each receives position 0.
        if(byHuman || scroller==null){
            actualScroll = calcScroll(t);
            int pos=(textViews.size()==1) ? t : 0;
            for(BibleTextView v : textViews){ v.onScrollChanged(pos); }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Returns -1 unless there is exactly one view and findVi gives a non-negative index; on
     * success it also clears highliteAllowScroll.
     */
    public final float getScrollToVersePos(){
        if(textViews.size()!=1){return -1;}
        BibleTextView lastwiew = textViews.get(0);
        int vi = lastwiew.findVi();
        if(vi>=0){
            App.highliteVerse.highliteAllowScroll = false;
            return lastwiew.findPos(vi,0);
        }
        return -1;
    }

    /**
     * One programmatic scroll run toward fractionTarget. It exists only while scroller references
     * it and clears scroller when it finishes or gives up.
     */
    private class scrollProc implements Runnable{
        float fractionTarget;
        boolean smooth;
        /**
         * Attempt budget. It is spent on every run that does not finish or start an animation, so
         * a non-smooth scroll that misses its target, or content with no range, gives up after 10
         * runs.
         */
        int numtries=10;

        /**
         * Set by update() and cleared when an animation starts; if it is true when the animation
         * ends, the target changed mid-animation and run() recomputes it.
         */
        boolean updated;
        /**
         * Becomes true once run() has seen a positive scroll range; before that, update() only
         * stores the new target for the next run.
         */
        boolean waitdone;

        scrollProc(float f, boolean s){
            fractionTarget=f;
            smooth=s;
            scroller=this;
            run();
        }

        final void update(float f, boolean s){
            fractionTarget=f;
            smooth=s;
            updated=true;
            if(waitdone){ // only once the content has a scroll range
                int scrollrange = textViews.get(0).getHeight() - getHeight();
                int scrolln = (int) (fractionTarget * scrollrange);
                if (smooth) {
                    // An animation in progress is not restarted; its end handler sees updated and
                    // animates again toward the new target.
                    if(smoothscroller==null){
                        superSmoothScrollTo(scrolln);
                    }
                }
                else { smoothScrollTo(0, scrolln); }
            }
        }

        @Override
        public void run() {

            // This run was superseded by another run or by a touch drag.
            if(scroller!=this){
                return;
            }
            else if(byHuman){
                CP.post(117,this);
                return;
            }

            BibleTextView lastwiew = textViews.get(0);
            int scrollrange =lastwiew.getHeight() - getHeight();
            if(scrollrange > 0) {
                waitdone=true;
                int scrolln = (int)(fractionTarget * scrollrange);
                // Already at the target, so the view is notified and the run ends.
                if(getScrollY()==scrolln){
                    lastwiew.onScrollChanged(scrolln);
                    scroller = null;
                    return;
                }
                else if(smooth) { superSmoothScrollTo(scrolln); return; }
                else { smoothScrollTo(0, scrolln); }
            }
            // Reached when there is no scroll range yet or after a non-smooth smoothScrollTo, so
            // the position is checked again on a later run.
            if(--numtries > 0) { CP.post(50,this); }
            else { scroller = null; }
        }

        int targetscroll;
        private ValueAnimator smoothscroller;

        /**
         * Animates scrollY from its current value to the target over 500 ms with
         * accelerate-decelerate easing.
         */
        private void superSmoothScrollTo(int scroll){
            if(getScrollY() == scroll){
                textViews.get(0).onScrollChanged(scroll);
                return;
            }
            // Clearing this here lets onAnimationEnd tell whether update() retargeted during the
            // animation.
            updated=false;
            targetscroll=scroll;
            smoothscroller = ValueAnimator.ofFloat(getScrollY(),scroll);
            smoothscroller.setInterpolator(new AccelerateDecelerateInterpolator());
            smoothscroller.setDuration(500);
            smoothscroller.addUpdateListener(animation -> {
                // Superseded by a touch drag or another run, so the animation stops here instead
                // of fighting the new scroll.
                if(scroller!=scrollProc.this){ animation.cancel(); return; }
                float value = (float)animation.getAnimatedValue();
                    scrollTo(0,(int)value);
            });

            smoothscroller.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cleared before anything else so update() can start a fresh animation even
                    // when this run is superseded.
                    smoothscroller=null;
                    if(scroller!=scrollProc.this){return;}
                    if(updated || getScrollY() != targetscroll){
                        // Retargeted, or not at the target yet (for example because the content
                        // height changed), so the target is recomputed and it animates again.
                        run();
                    }
                    else if(textViews.size()==1){
                        // The target was reached with no retarget: the run ends and the text view
                        // is notified of its final position.
                        scroller = null;
                        textViews.get(0).onScrollChanged(targetscroll);
                    }

                }
            });
            smoothscroller.start();
        }
    }
}
