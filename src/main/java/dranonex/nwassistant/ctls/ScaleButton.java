/*
 * A button that shrinks to 80% while pressed and springs back on release, greys its background
 * while disabled, and runs its action only after two counted events: a tick posted 100 ms after
 * the press and the click itself. In repeat mode it also runs the action over and over while held,
 * at rising speed. drawableStateChanged posts delayed steps through CP.post, and these steps share
 * pressstage, pressid and curdelay with upPressStage.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatButton;

import dranonex.nwassistant.CP;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.drawables.VectorDrawable;

public class ScaleButton extends AppCompatButton {
    private Runnable onclick=null;
    /**
     * Counts the post-press tick and the click; it resets to 0 after both arrive, or 100 ms after
     * release.
     */
    private int pressstage=0;
    private boolean prevpressed=false;
    private boolean prevenabled=true;
    /**
     * Set once the background is its own copy, so mutateDrawable mutates at most once; a drawable
     * made by setImage is already new.
     */
    private boolean mutated=false;
    private boolean repeatmode=false;
    /**
     * Milliseconds until the next repeat; 700 means no repeat has run during this press.
     */
    private int curdelay=700;
    /**
     * Raised on each repeat-mode press so that runnables left from earlier presses stop.
     */
    private int pressid=0;

    public ScaleButton(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public ScaleButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ScaleButton(Context context){
        super(context);
    }

    public final void repeatMode(boolean enable){
        repeatmode=enable;
        curdelay=700;
    }

    public final void setImage(byte[] vecdata, int color){
        mutated=true;
        Utils.setBg(this, new VectorDrawable(vecdata, color));
    }

    /**
     * The listener only advances the press stage, and the action runs from upPressStage.
     */
    public static void setAction(ScaleButton b, Runnable action){
        b.onclick=action;
        b.repeatMode(false);
        b.setOnClickListener((v)->{
            b.upPressStage();
        });
    }

    public static void setAction(ScaleButton b, Runnable action, boolean repeatMode){
        b.onclick=action;
        b.repeatMode(repeatMode);
        b.setOnClickListener((v)->{
            b.upPressStage();
        });
    }

    /**
     * Mutating before tinting keeps the color filter from reaching other users of the same
     * drawable state; a background must be set.
     */
    private Drawable mutateDrawable(){
        Drawable d=getBackground();
        if(!mutated){
            mutated=true;
            d=d.mutate();
            Utils.setBg(this, d);
        }
        return d;
    }

    /**
     * The action fires on whichever of the two events comes second: a quick tap clicks first
     * (stage 1) and the 100 ms tick makes it 2. If repeats already ran (curdelay not 700), the
     * action is skipped.
     */
    private void upPressStage(){
        pressstage++;
        if(pressstage>=2){
            pressstage=0;
            if(onclick!=null)
             if(!repeatmode||(curdelay==700)) onclick.run();
            curdelay=700;
        }
    }

    @Override
    protected void drawableStateChanged(){
        super.drawableStateChanged();
        if(prevpressed!=isPressed()){
            Animation animation;
            if(prevpressed==true){
                // Clearing 100 ms after release drops a leftover count when only one event came.
                CP.post(100L, ()->pressstage=0);
                animation=new ScaleAnimation(0.8f,1f,0.8f,1f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }else{
                animation=new ScaleAnimation(1f,0.8f,1f,0.8f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                if(onclick!=null){
                    CP.post(100L, ()->upPressStage());
                    if(repeatmode){
                        // repeats the action while held, speeding up over time
                        final int id=++pressid;
                        Runnable rer=new Runnable(){
                            @Override
                            public void run(){
                                if(pressstage==1&&id==pressid){
                                    onclick.run();
                                    // Delays run 700, then 350, 349 … 340; then 339 falls under
                                    // 340 and becomes 100, and each later 99 resets to 100.
                                    if(curdelay==700) curdelay=351;
                                    curdelay--;
                                    if(curdelay<340) curdelay=100;
                                    CP.post(curdelay, this);
                                }
                            }
                        };
                        CP.post(curdelay, rer);
                    }
                }
            }
            animation.setDuration(100L);
            // Keeps the 0.8 scale while the button is held.
            animation.setFillAfter(true);
            startAnimation(animation);
            prevpressed=isPressed();
        }
        if(prevenabled!=isEnabled()){
            Drawable d=mutateDrawable();
            if(prevenabled==true){
                // SRC_IN paints every opaque pixel grey.
                d.setColorFilter(0xffaaaaaa, PorterDuff.Mode.SRC_IN);
            }else{
                d.clearColorFilter();
            }
            prevenabled=isEnabled();
        }
    }
}
