/*
 * Builds a pop-up list of rounded buttons inside a CoordinatorLayout. The buttons are stacked
 * upward from the bottom, and a full-screen transparent view with a radial shade sits behind them
 * and closes the menu when tapped. Callers add entries with addItem and then call showForCenter or
 * showFromRite; each of these measures every button, places it by bottom margin and staggers its
 * entry animation. hide plays the matching exit animation, picked by the centerhide flag that the
 * last show call set, and empties the list, while die removes everything at once. onhide is
 * invoked on every hide and die.
 */
package dranonex.nwassistant.ctls;

import android.annotation.SuppressLint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;

import dranonex.nwassistant.App;
import dranonex.nwassistant.CP;
import dranonex.nwassistant.GlobalEventHub;
import dranonex.nwassistant.I;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.Utils;

public class AMenu implements GlobalEventHub.GlobalEventHandler{
    @Override
    public void onEvent(int _what) {
        // GE_RITE_MENU_SHOW is the mask build() subscribes with. Any event carrying it closes the menu with no
        // callback.
        if(0!=(_what&GlobalEventHub.GE_RITE_MENU_SHOW)){
            hide(null);
        }
    }

    /**
     * Pairs a button with the layout params the last show call gave it; hide reads bottomMargin
     * from these params for the center exit slide, and view is set to null once the row is hidden
     * or removed.
     */
    class AMenuItem{
        View view;
        CoordinatorLayout.LayoutParams layoutParams;
    }

    private AMenu(CoordinatorLayout _container,I.BoolResult onhide){
        this.container = _container;
        this.onhide=onhide;
    }
    /**
     * Use this rather than the constructor, because it also registers the menu for event mask GE_RITE_MENU_SHOW so
     * global events can close it.
     */
    public static AMenu build(CoordinatorLayout _container, I.BoolResult _onhide){
        AMenu menu=new AMenu(_container,_onhide);
        App.evthub.subscribe(menu,GlobalEventHub.GE_RITE_MENU_SHOW);
        return menu;
    }
    /**
     * True after showForCenter and false after showFromRite; hide uses it to choose between the
     * drop-and-narrow exit and the slide-right exit.
     */
    private boolean centerhide=false;
    /**
     * Entries in the order added; index 0 ends up highest on screen because it gets the largest
     * bottom margin. hide clears the list, so entries must be added again before the next show.
     */
    private ArrayList<AMenuItem> items= new ArrayList<>();

    private final CoordinatorLayout container;
    private I.BoolResult onhide;

    /**
     * Null while no menu is showing, which lets createOutsideHandler return early while one exists
     * and lets hide start its fade only once.
     */
    private View outside;
    /**
     * _cx and _cy are fractions of the view size for the gradient center; for example, 0.5 and
     * 0.85 put it at mid-width, 85 percent of the way down.
     */
    private void createOutsideHandler(float _cx,float _cy){
        if(outside!=null){
            return;
        }

        // Screen-sized, so any tap that misses a button lands on this view and calls hide with no
        // callback.
        CoordinatorLayout.LayoutParams layoutParams0 = new CoordinatorLayout.LayoutParams( Utils.screenWidth(), Utils.screenHeight());
        layoutParams0.gravity= Gravity.CENTER;
        outside = new View(MainActivity.inst);
        outside.setBackgroundColor(0x00000000);
        outside.setClickable(true);
        outside.setOnClickListener(v->hide(null));
        Animation fadein=new AlphaAnimation(0f,1f);
        fadein.setDuration(300);
        fadein.setFillAfter(true);
        fadein.setInterpolator(new DecelerateInterpolator());
        outside.startAnimation(fadein);
        // Translucent black at the center fading to transparent, with a radius of a third of the
        // screen width.
        GradientDrawable bgd=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0x30000000,0x00000000});
        bgd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        bgd.setGradientRadius(Utils.screenWidth()/3);
        bgd.setGradientCenter(_cx,_cy);
        Utils.setBg(outside,bgd);

        // Added before the buttons, so the buttons stack above it and still receive their own
        // taps.
        container.addView(outside,layoutParams0);
    }


    @SuppressLint("RtlHardcoded")
    public final void showForCenter(int dpmarginbot){
        centerhide=true;
        // Centers the shade on the stack; if const_dp2pix48 is 144, there are 4 items, the margin
        // is 0 and the screen is 1920 px tall, then cy = 1 - (144*0.5*4)/1920 = 1 - 288/1920 =
        // 0.85.
        final float cx=0.5f,cy=1.0f-(Utils.const_dp2pix48*0.5f*items.size()+dpmarginbot)/Utils.screenHeight();
        createOutsideHandler(cx,cy);
        for (int i=0;i<items.size();i++) {
            AMenuItem item=items.get(i);
            // The bottom row appears first and the rows above follow 50 ms apart; with 3 items,
            // the delays for i = 0, 1, 2 are 100, 50 and 0.
            int delay=(items.size()-i-1)*50;
            // Measured here so that getMeasuredHeight and getMeasuredWidth give sizes before the
            // view has been laid out.
            item.view.measure(CoordinatorLayout.LayoutParams.WRAP_CONTENT,CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            item.layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            item.layoutParams.gravity= Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
            // Stacks rows by measured height; with a height of 120, a margin of 20 and 3 items,
            // the margins are 260, 140 and 20.
            item.layoutParams.bottomMargin=(items.size()-i-1)*item.view.getMeasuredHeight()+dpmarginbot;

            // The interpolator is shared. Each row starts shifted down by its own bottom margin,
            // so it rises from the container's bottom edge while fading in and widening from zero
            // width around its center.
            final AnimationSet shownotgone=new AnimationSet(true);
            shownotgone.setDuration(100);
            shownotgone.setFillAfter(true);
            shownotgone.addAnimation(new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,item.layoutParams.bottomMargin,TranslateAnimation.ABSOLUTE,0));
            shownotgone.addAnimation(new AlphaAnimation(0,1.0f));
            shownotgone.addAnimation(new ScaleAnimation(0f,1f,1f,1f,ScaleAnimation.ABSOLUTE,item.view.getMeasuredWidth()/2,ScaleAnimation.RELATIVE_TO_SELF,0));
            shownotgone.setInterpolator(new DecelerateInterpolator());
            shownotgone.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Buttons stay GONE from addItem until their own animation starts, so rows
                    // that are waiting on a delay stay invisible.
                    item.view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The bottom row is added at once; the other rows are added only when their delayed
            // task runs.
            if (delay==0){
                container.addView(item.view,item.layoutParams);
                item.view.startAnimation(shownotgone);
            }
            else {
                CP.post(delay, () -> {
                    // If hide or die ran before the delay ended, item.view is already null and the
                    // row is skipped, so a closed menu does not reappear.
                    if (item.view!=null) {
                        container.addView(item.view, item.layoutParams);
                        item.view.startAnimation(shownotgone);
                    }
                });
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    public final void showFromRite(int dpmarginbot,int dpmarginright){
        centerhide=false;
        // A cx of 0.8 moves the shade center toward the right, where the buttons are; cy is
        // computed as in showForCenter.
        final float cx=0.8f,cy=1.0f-(Utils.const_dp2pix48*0.5f*items.size()+dpmarginbot)/Utils.screenHeight();
        createOutsideHandler(cx,cy);

        for (int i=0;i<items.size();i++) {
            AMenuItem item=items.get(i);
            int delay=(items.size()-i-1)*50;
            item.view.measure(CoordinatorLayout.LayoutParams.WRAP_CONTENT,CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            item.layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            item.layoutParams.gravity= Gravity.BOTTOM|Gravity.RIGHT;
            item.layoutParams.bottomMargin=(items.size()-i-1)*item.view.getMeasuredHeight()+dpmarginbot;
            item.layoutParams.rightMargin=dpmarginright;

            // Interpolators are not shared, so the slide keeps its OvershootInterpolator. Each
            // button comes in from one width to the right, briefly passes its place and settles,
            // while fading from half to full opacity.
            final AnimationSet shownotgone=new AnimationSet(false);
            shownotgone.setDuration(150);
            shownotgone.setFillAfter(true);

            Animation slide=new TranslateAnimation(TranslateAnimation.ABSOLUTE,item.view.getMeasuredWidth(),TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0);
            slide.setInterpolator(new OvershootInterpolator());
            shownotgone.addAnimation(slide);

            shownotgone.addAnimation(new AlphaAnimation(0.5f,1f));

            shownotgone.setInterpolator(new DecelerateInterpolator());
            shownotgone.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    item.view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if (delay==0){
                container.addView(item.view,item.layoutParams);
                item.view.startAnimation(shownotgone);
            }
            else {
                CP.post(delay, () -> {
                    if (item.view!=null) {
                        container.addView(item.view, item.layoutParams);
                        item.view.startAnimation(shownotgone);
                    }
                });
            }
        }
    }

    /**
     * Removes the menu with no animation. It invokes onhide with false, removes the shade and
     * every button, and nulls each row's view so delayed show tasks skip them. Unlike hide, it
     * leaves the entries in the list.
     */
    public void die() {
        if (onhide!=null) onhide.invoke(false);
        if (outside!=null) {
            container.removeView(outside);
            outside=null;
        }
        for (int i=0;i<items.size();i++) {
            AMenuItem item=items.get(i);
            container.removeView(item.view);
            item.view=null;
        }
    }

    /**
     * Invokes onhide with whether a callback was given, fades out the shade, animates the rows
     * away and empties the list. _callback is tied to item 0 only and runs when that row's exit
     * ends, or at once if the row was never added; with no items it never runs.
     */
    public final void hide(Runnable _callback){
        if(onhide!=null) onhide.invoke(_callback!=null);

        if (outside!=null) {
            // The shade is captured before outside is nulled, so the listener removes the right
            // view and a later show can create a new shade straight away.
            final View shade=outside;
            Animation fadein=new AlphaAnimation(1f,0f);
            fadein.setDuration(300);
            fadein.setFillAfter(true);
            fadein.setInterpolator(new DecelerateInterpolator());
            fadein.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    CP.post(()->container.removeView(shade));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            outside.startAnimation(fadein);
            outside=null;
        }

        for (int i=0;i<items.size();i++) {
            final AMenuItem item = items.get(i);
            // Mirrors the show stagger: the top row (i = 0) leaves first and each lower row
            // follows 50 ms later, for example 0, 50 and 100 for three rows.
            final int delay = i*50;
            final Runnable callback;
            if(i==0) callback=_callback;else callback=null;
            final View view = item.view;
            // Nulling the view here is what makes a show task still waiting on its delay skip
            // adding this row.
            item.view=null;
            // A row that a delayed show has not yet added has no parent and gets no exit
            // animation; if it is item 0, its callback runs right away.
            if (view==null || view.getParent()==null) {
                if (callback!=null) callback.run();
                continue;
            }

            // In center mode the interpolator is shared and the row slides down by its bottom
            // margin, fades to transparent and narrows to zero width. Otherwise the row fades to
            // half opacity and slides right by its own width.
            final AnimationSet hidenotgone=new AnimationSet(centerhide);
            hidenotgone.setDuration(100);
            if(centerhide) {
                hidenotgone.setInterpolator(new AccelerateInterpolator());
            }
            if (centerhide) {
                hidenotgone.addAnimation(new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE, item.layoutParams.bottomMargin));
            }
            if(centerhide){
                hidenotgone.addAnimation(new AlphaAnimation(1.0f,0));
            }else {
                hidenotgone.addAnimation(new AlphaAnimation(1.0f,0.5f));
            }
            if(centerhide){
                hidenotgone.addAnimation(new ScaleAnimation(1f,0f,1f,1f,ScaleAnimation.ABSOLUTE,view.getMeasuredWidth()/2,ScaleAnimation.RELATIVE_TO_SELF,0));
            }else {
                Animation slide=new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,view.getMeasuredWidth(),TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0);
                slide.setInterpolator(new AccelerateInterpolator());
                hidenotgone.addAnimation(slide);
            }
            hidenotgone.setFillAfter(true);
            hidenotgone.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The callback runs right after the removal is posted to the container, so it
                    // runs before the view is actually removed.
                    container.post(()->container.removeView(view));
                    if (callback!=null) callback.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if (delay==0) {
                view.startAnimation(hidenotgone);
            }
            else{
                CP.post(delay, ()->view.startAnimation(hidenotgone));
            }
        }
        items.clear();
    }

    /**
     * The button's click calls hide with _clicked, so the entry's action runs after the top row's
     * exit animation ends.
     */
    public final void addItem(String _txt, Runnable _clicked){
        AMenuItem item=new AMenuItem();
        item.view=Utils.createRoundedButton(MainActivity.inst,_txt,()->hide(_clicked));
        item.view.setVisibility(View.GONE);
        items.add(item);
    }
}
