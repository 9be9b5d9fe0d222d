/*
 * Base for one tag in TagView: subclasses override getParamValue, getText, needRemove and
 * tryShrink, and Tag turns the color, radius and border parameters into a state-list background.
 * TagView attaches the tag's container view through the weak layout reference on every rebuild.
 * Activation state is read and written through that view, so it does nothing until the tag has
 * been laid out.
 */
package dranonex.nwassistant.ctls.tagview;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;

import java.lang.ref.WeakReference;

import dranonex.nwassistant.Utils;

public class Tag {

    /**
     * Parameter ids for getParamValue. The _1000 ids carry their value times 1000: for example, a
     * text size of 14000 means 14 sp.
     */
    public static final int PRM_COLOR_TEXT = 0;
    protected static final int PRM_COLOR_BG_NORMAL = 1;
    private static final int PRM_COLOR_BG_PRESS = 2;
    protected static final int PRM_COLOR_BG_ACTIVE = 3;
    public static final int PRM_TEXT_SIZE_1000 = 4;
    protected static final int PRM_BG_RADIUS_1000 = 5;
    private static final int PRM_BORDER_SIZE_1000 = 6;
    private static final int PRM_BORDER_COLOR = 7;
    public static final int PRM_TEXT_GRAVITY = 8;
    public static final int PRM_ACTIVE_ON_CREATE = 10;

    protected Tag(){}

    /**
     * Set by TagView.drawTags on every rebuild; null before the first rebuild, and its target can
     * be collected.
     */
    public WeakReference<View> layout = null;

    /**
     * StateListDrawable uses the first state that matches, so activated is added before pressed
     * and takes precedence over it. The activated entry is left out when its color equals the
     * normal color. The radius 100000 becomes 100.0, and a border is drawn only in the normal
     * state.
     */
    private Drawable buildSelector() {
        int bgn = getParamValue(PRM_COLOR_BG_NORMAL);
        int bgp = getParamValue(PRM_COLOR_BG_PRESS);
        int bga = getParamValue(PRM_COLOR_BG_ACTIVE);
        float r  = getParamValue(PRM_BG_RADIUS_1000)*0.001f;

        StateListDrawable res = new StateListDrawable();
        res.setExitFadeDuration(200);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(bgn);
        normal.setCornerRadius(r);
        int borderSize = getParamValue(dranonex.nwassistant.ctls.tagview.Tag.PRM_BORDER_SIZE_1000);
        if(borderSize>0){
            normal.setStroke(Utils.DpToPix(0.001f*borderSize),getParamValue(dranonex.nwassistant.ctls.tagview.Tag.PRM_BORDER_COLOR));
        }

        GradientDrawable press = new GradientDrawable();
        press.setColor(bgp);
        press.setCornerRadius(r);

        if(bgn != bga) {
            GradientDrawable active = new GradientDrawable();
            active.setColor(bga);
            active.setCornerRadius(r);
            res.addState(new int[]{android.R.attr.state_activated}, active);
        }
        res.addState(new int[]{android.R.attr.state_pressed}, press);
        // The empty state set matches every state, so it must be added last as the fallback.
        res.addState(new int[]{}, normal);
        return res;

    }

    /**
     * False when there is no view yet or it has been collected.
     */
    public boolean isActive(){
        if(layout!=null) {
            View l = layout.get();
            return l != null && l.isActivated();
        }
        return false;
    }

    protected void setActive(boolean a){
        if(layout!=null) {
            View l = layout.get();
            if(l != null){ l.setActivated(a); }
        }
    }

    public void updateView()
    {
        if(layout!=null) {
            View l = layout.get();
            if(l != null){ Utils.setBg(l,buildSelector()); }
        }
    }

    /**
     * TagView.removeAllNeedRemove drops tags for which this returns true.
     */
    protected boolean needRemove(){
        return false;
    }

    protected CharSequence getText(){
        return null;
    }


    /**
     * Default values. Border size and active-on-create fall through to 0, which means no border
     * and not activated; unknown ids also give 0.
     */
    protected int getParamValue(int paramid){
        switch (paramid){
            case PRM_COLOR_TEXT:
            case dranonex.nwassistant.ctls.tagview.Tag.PRM_BORDER_COLOR:
                return 0xffffffff;
            case PRM_COLOR_BG_NORMAL:
            case PRM_COLOR_BG_ACTIVE:
                return 0xffaed374;
            case PRM_COLOR_BG_PRESS:
                return 0x88363636;
            case PRM_TEXT_SIZE_1000:
                return 14000;
            case dranonex.nwassistant.ctls.tagview.Tag.PRM_TEXT_GRAVITY:
                return Gravity.CENTER_VERTICAL | Gravity.LEFT;
            case dranonex.nwassistant.ctls.tagview.Tag.PRM_BG_RADIUS_1000:
                return 100000;
            case dranonex.nwassistant.ctls.tagview.Tag.PRM_BORDER_SIZE_1000:
            case dranonex.nwassistant.ctls.tagview.Tag.PRM_ACTIVE_ON_CREATE:
                break;
        }
        return 0;
    }

    /**
     * Called by TagView in column mode while the widest tag is too wide. True means the text was
     * shortened, so all tags are remeasured; false ends the shrinking loop.
     */
    public boolean tryShrink(){
        return false;
    }
}
