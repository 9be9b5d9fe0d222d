/*
 * Base for a panel that drops down below the toolbar inside a CoordinatorLayout, with at most one
 * panel open at a time through MainActivity.inst.activepanel. Subclasses supply the view through
 * create and react through onToggle. show adds a full-screen tap catcher with a top-down shade,
 * then adds the panel and slides it in from above. hide fades the shade and either removes the
 * panel at once or slides it up and out. lpshow tracks the phase so that toggle, show and hide
 * ignore calls made at the wrong time.
 */
package dranonex.nwassistant.ctls;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.ref.WeakReference;

import dranonex.nwassistant.CP;
import dranonex.nwassistant.GlobalEventHub;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.R;
import dranonex.nwassistant.Utils;

public abstract class APanel implements GlobalEventHub.GlobalEventHandler{
    @Override
    public void onEvent(int _what) {
    }

    /**
     * Called by show only when no live panel view is held; the returned view gets the id R.id.root
     * and a click listener that does nothing.
     */
    protected abstract View create();
    /**
     * Called with true just before the panel is added and with false as soon as hide begins
     * closing it.
     */
    protected abstract void onToggle(boolean _onoff);
    public APanel(CoordinatorLayout _container){
        this.container = _container;
    }

    ///////////////////////////////////////////////////////
    Drawable makeOutsideBackground(){
        GradientDrawable bgd=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x30000000,0,0});
        bgd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return bgd;
    }
    private final CoordinatorLayout container;
    /**
     * Weak, so an unused panel view can be collected; show calls create again when get returns
     * null.
     */
    WeakReference<View> panel;
    /**
     * lpshow becomes 2 only when the appear animation ends, so until then hide ignores every call,
     * including taps on the shade.
     */
    private int lpshow=-2;//-2=hidden; -1=hiding; 2=shown
    View outside;
    private void createOutsideHandler(){
        if(outside!=null){
           return;
        }
        // Screen-sized, so taps outside the panel land here and call hide(true), which closes the
        // panel with animation.
        CoordinatorLayout.LayoutParams layoutParams0 = new CoordinatorLayout.LayoutParams( Utils.screenWidth(), Utils.screenHeight());
        layoutParams0.gravity= Gravity.CENTER;
        outside = new View(MainActivity.inst);
        outside.setBackgroundColor(0x00000000);
        outside.setClickable(true);
        outside.setOnClickListener(v->hide(true));
        Animation fadein=new AlphaAnimation(0f,1f);
        fadein.setDuration(500);
        fadein.setFillAfter(true);
        fadein.setInterpolator(new DecelerateInterpolator());
        outside.startAnimation(fadein);

        Drawable bgd=makeOutsideBackground();
        Utils.setBg(outside,bgd);
        // Added before the panel in show, so the panel stacks above it.
        container.addView(outside,layoutParams0);

    }

    /**
     * While the appear animation runs, lpshow is still -2, so toggle calls show, which returns
     * because activepanel is already set.
     */
    public final void toggle(){
        if (lpshow==-2) show();
        else if(lpshow==2) hide(true);
    }

    Animation makeAppearAnimation(){
        final AnimationSet anim = new AnimationSet(false);
        anim.setDuration(300);
        anim.setFillAfter(true);
        // Slides down from 2 × const_dp2pix66 pixels above its place, overshooting slightly, while
        // fading in over 300 ms.
        Animation slide=new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,-Utils.const_dp2pix66*2,TranslateAnimation.ABSOLUTE,0);
        slide.setInterpolator(new OvershootInterpolator());
        anim.addAnimation(slide);
        anim.addAnimation(new AlphaAnimation(0f,1f));
        return anim;
    }

    Animation makeDisappearAnimation(){
        final AnimationSet anim = new AnimationSet(false);
        anim.setDuration(300);
        anim.setFillAfter(true);
        // Slides up by its own height, with a small dip the other way first from the anticipate
        // curve, while fading out.
        Animation slide=new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0,TranslateAnimation.RELATIVE_TO_SELF,-1.0f);
        slide.setInterpolator(new AnticipateInterpolator());
        anim.addAnimation(slide);
        anim.addAnimation(new AlphaAnimation(1f,0f));
        return anim;
    }

    public final void hide(boolean _FromTouch){
        // Ignored unless the panel is fully shown and some panel is active.
        if (lpshow<2 || MainActivity.inst.activepanel==null) return;
        if(outside!=null) {
            final View shade=outside;
            outside=null;
            Animation fadein=new AlphaAnimation(1f,0f);
            fadein.setDuration(300);
            fadein.setFillAfter(true);
            fadein.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    container.post(()->{container.removeView(shade);});
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            shade.startAnimation(fadein);
        }
        if (panel==null) return;
        View panelRef=panel.get();
        if (panelRef==null) return;
        // lpshow >= 0 excludes a hide already running. Without touch, the view is made GONE and
        // removed at once and activepanel is cleared; onEndOfHide is not called.
        if (lpshow>=0 && panelRef.getVisibility()!= View.GONE){
            onToggle(false);
            if (!_FromTouch) {
                panelRef.setVisibility(View.GONE);
                container.removeView(panelRef);
                lpshow=-2;
                MainActivity.inst.activepanel = null;
            }else{
                // While lpshow is -1, show still returns, because activepanel stays set until the
                // second posted task below runs.
                lpshow=-1;
                Animation anim=makeDisappearAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The first posted task removes the view and resets lpshow; the second
                        // runs onEndOfHide and clears activepanel, so a new show can succeed only
                        // after both have run.
                        CP.post(()->{
                            panelRef.setVisibility(View.GONE);
                            container.removeView(panelRef);
                            lpshow=-2;
                            CP.post(()-> {
                                onEndOfHide();
                                MainActivity.inst.activepanel = null;
                            });
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                panelRef.startAnimation(anim);
            }
        }
    }
    /**
     * Hook that runs after the panel is removed by an animated hide only; it is empty here.
     */
    void onEndOfHide(){

    }
    /**
     * Full width minus const_dp2pix10 on each side, anchored to the top below the toolbar plus 61
     * dp.
     */
    CoordinatorLayout.LayoutParams makeLayoutParams(){
        final CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity=Gravity.TOP;
        layoutParams.topMargin= MainActivity.toolbarHeight();
        layoutParams.topMargin+=Utils.DpToPix(61);
        layoutParams.leftMargin=Utils.const_dp2pix10;
        layoutParams.rightMargin=Utils.const_dp2pix10;
        return layoutParams;
    }

    ///////////////////////////////////////////////////////
    public final void show() {
        // Only one panel may be active; this also blocks reopening this panel until its hide has
        // fully finished.
        if (MainActivity.inst.activepanel!=null) return;
        if (lpshow>0) return;//already shown
        View panelRef=null;
        if (panel!=null) panelRef=panel.get();
        if (panelRef==null){
            panelRef=create();
            panelRef.setId(R.id.root);
            panelRef.setOnClickListener((v)->{});
            panel=new WeakReference<>(panelRef);
        }
        else if (panelRef.getVisibility()==View.VISIBLE) return;

        MainActivity.inst.activepanel=this;

        this.onToggle(true);
        createOutsideHandler();

        panel=new WeakReference<>(panelRef);
        // Kept GONE until the appear animation starts, so it is not drawn at its final place
        // first.
        panelRef.setVisibility(View.GONE);
        container.addView(panelRef, makeLayoutParams());
        panelRef.measure(CoordinatorLayout.LayoutParams.MATCH_PARENT,CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        Animation anim=makeAppearAnimation();
        final View finalPanelRef=panelRef;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                finalPanelRef.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only from here on can hide and toggle close the panel.
                lpshow=2;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        panelRef.startAnimation(anim);
    }
}
