/*
 * Provides a Fragment base that wires a toolbar, a tab strip and a ViewPager from a root view,
 * fills a side list of translations, and hosts a night-mode and brightness panel, along with
 * static helpers that color views from the Colors palette. baseSetup has to run before the
 * toolbar, title, tab and panel methods, because it assigns tb, title, tabLayout, viewPager and
 * lightpanel, and those methods dereference them. Static state is shared by every instance: self
 * weakly points to the latest attached ModeBase, and flist tracks live InnerFrag pages so
 * flistRefresh can reach them; reset clears both. The translation list works in two steps:
 * setupRightMenuBase finds or builds its view, then onEventBase refills it only when the LazyTr
 * tag changes.
 */
package dranonex.nwassistant;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import dranonex.nwassistant.ctls.APanel;
import dranonex.nwassistant.ctls.CheckedLinearLayout;
import dranonex.nwassistant.ctls.ModTabLayout;
import dranonex.nwassistant.ctls.NumPadPanel;
import dranonex.nwassistant.ctls.SmoothCheckBox;
import dranonex.nwassistant.drawables.VectorDrawable;
import dranonex.nwassistant.popups.History;
import dranonex.nwassistant.spans.CheckSpan;

import static dranonex.nwassistant.Colors.c_accent;
import static dranonex.nwassistant.Colors.c_buttons;
import static dranonex.nwassistant.Colors.c_dark;
import static dranonex.nwassistant.Colors.c_dialog_title;
import static dranonex.nwassistant.Colors.c_highlite;
import static dranonex.nwassistant.Colors.c_hline;
import static dranonex.nwassistant.Colors.c_mode_bg;
import static dranonex.nwassistant.Colors.c_mode_main;
import static dranonex.nwassistant.Colors.c_text_on_main;
import static dranonex.nwassistant.Colors.c_text_on_main_inactive;
import static dranonex.nwassistant.Utils.const_dp2pix10;
import static dranonex.nwassistant.Utils.const_dp2pix20;
import static dranonex.nwassistant.Utils.const_dp2pix48;
import static dranonex.nwassistant.Utils.const_dp2pix5;
import static dranonex.nwassistant.Utils.const_dp2pix56;
import static dranonex.nwassistant.Utils.const_dp2pix66;

public class ModeBase extends Fragment {

    /**
     * Assigned in baseSetup from R.id.tabs and may stay null if the layout has no such view;
     * tabSetMaxWidth does not check for null.
     */
    ModTabLayout tabLayout;
    /**
     * Assigned only when baseSetup gets a non-null adapter, so the pager methods need a layout
     * that was set up with one.
     */
    ViewPager viewPager;
    private Toolbar tb;
    private TextView title;
    private TextView title2;
    /**
     * Translation navigator view held between setupRightMenuBase and onEventBase; riteviewtag
     * holds the LazyTr tag it was last filled for, and -1 forces the next refill.
     */
    private View riteview = null;
    private int riteviewtag = -1;
    /**
     * Created lazily by showNumpad on first use and reused after that.
     */
    private NumPadPanel numpad;
    APanel lightpanel;

    /**
     * Weak, so a detached fragment is not kept alive by this static field.
     */
    static WeakReference<ModeBase> self = null;

    /**
     * Clears the static state shared by all instances: the self pointer and every InnerFrag slot,
     * dead or alive.
     */
    public static void reset(){ self = null; flist.clear(); }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        self = new WeakReference<>(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears self only if it still points to this instance, so a newer ModeBase attached
        // before this one detaches stays registered.
        if((self != null ? self.get():null) == this)
            self = null;
    }

    /**
     * title2 may be absent from the layout, so only title is required here.
     */
    final void titleVis(boolean enable1, boolean enable2){
        title.setVisibility(enable1 ? View.VISIBLE:View.GONE);
        if(title2 != null)
            title2.setVisibility(enable2 ? View.VISIBLE:View.GONE);
    }
    final void titleSet(String t1, CharSequence t2){
        // The second line is shown only when t2 is non-null; title2.setText(null) then clears any
        // old text.
        titleVis(true, t2 != null);
        title.setText(t1);
        title.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int mh = title.getMeasuredHeight();
        if(title2 != null){
            title2.setText(t2);
            title2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mh += title2.getMeasuredHeight();
        }
        // The fit check sums the heights of both lines measured with WRAP_CONTENT and compares
        // them to the toolbar height.
        if(mh > MainActivity.toolbarHeight()){
            // shrink the title fonts step by step until they fit into the toolbar
            CP.tryn(new I.BoolReturn() {
                float fontsz = 0.95f;
                float titleSize = Utils.PixToSp(title.getTextSize());
                // Without a second line the 15sp fallback is never applied, because every use of
                // title2Size is guarded by a null check.
                float title2Size = (title2 != null ? Utils.PixToSp(title2.getTextSize()) : 15);

                @Override
                public boolean invoke() {
                    title.setTextSize(titleSize * fontsz);
                    title.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int mh = title.getMeasuredHeight();
                    if (title2 != null) {
                        title2.setTextSize(title2Size * fontsz);
                        title2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mh += title2.getMeasuredHeight();
                    }
                    fontsz *= 0.99f;
                    return mh <= MainActivity.toolbarHeight();
                }
            });
        }
    }

    /**
     * Page fragment that registers itself in the static flist while attached, so the owning
     * ModeBase can refresh every live page without holding strong references.
     */
    public static class InnerFrag extends Fragment {
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Reuses the first slot whose reference has been cleared before growing the list, so
            // attach and detach cycles do not make flist grow without bound.
            int sz = flist.size();
            for(int i = 0; i < sz; ++i){
                if(flist.get(i).get() == null){
                    flist.set(i, new WeakReference<InnerFrag>(this));
                    return;
                }
            }
            flist.add(new WeakReference<InnerFrag>(this));
        }
        @Override
        public void onDetach() {
            super.onDetach();
            // Clears the matching reference and leaves the empty slot for onAttach to reuse; the
            // list never shrinks here.
            for(WeakReference f : flist) {
                if (this == f.get()) {
                    f.clear();
                    break;
                }
            }
        }
        /**
         * Empty hook called by flistRefresh; pages that show changing data override it.
         */
        public void refresh(){
        }
    }
    static final ArrayList<WeakReference<InnerFrag>> flist = new ArrayList<>();

    /**
     * When the container already holds R.id.trnav, it is only recolored and riteviewtag is kept.
     * Otherwise the container is rebuilt and the tag reset to -1, so the next onEventBase with bit
     * 0 set fills it. It always returns true.
     */
    boolean setupRightMenuBase(LinearLayout lrrtm){
        riteview = null;
        if(lrrtm != null){
            riteview = lrrtm.findViewById(R.id.trnav);
            if(riteview != null){
                colorizeTrHdr(riteview);
            }else{
                riteview = prepareTrNavigatorView(lrrtm);
                riteviewtag = -1;
            }
        }
        return true;
    }
    /**
     * Supplies the data the translation navigator needs, read lazily by onEventBase only when a
     * refill may be due.
     */
    interface LazyTr{
        int getTag();
        int getCurTr();
        /**
         * Bit n of the mask disables translation n. Example: if getCurTr returns 3, the default
         * mask is 1 << 3 = 8, so only translation 3 is greyed out.
         */
        default int getDisabledMask(){ return 1 << getCurTr(); }
    }
    /**
     * Acts only on bit 0 of evt_mask. It returns the refilled view when the tag differs from the
     * one last used, and null when nothing changed, no navigator exists or the bit is clear.
     */
    final View onEventBase(int evt_mask, LazyTr tr){
        if((evt_mask & 1) != 0){
            if(riteview != null) {
                int newtag = tr.getTag();
                if(newtag != riteviewtag){
                    riteviewtag = newtag;
                    fillTrNavigator(riteview, tr.getCurTr(), tr.getDisabledMask());
                    return riteview;
                }
            }
        }
        return null;
    }
    /**
     * Does nothing here; every row built by fillTrNavigator calls it with its translation number
     * on click.
     */
    void trSelected(int tr){}
    /**
     * The layout passed in must contain R.id.hdr and R.id.list, or the lookups return null and the
     * calls on them fail.
     */
    private void colorizeTrHdr(View rv){
        TextView t = rv.findViewById(R.id.hdr);
        t.setBackgroundColor(c_dialog_title);
        t.setTextColor(Colors.makeTextColor(c_dialog_title));
        LinearLayout l = rv.findViewById(R.id.list);
        l.setBackgroundColor(c_mode_bg);
    }
    /**
     * The cast assumes the container sits directly in a DrawerLayout. The panel width is the
     * larger of 330dp and half the screen width; for example, on a 1080px screen at 3x density,
     * 990px wins over 540px.
     */
    private View prepareTrNavigatorView(LinearLayout lrrtm){
        lrrtm.removeAllViews();
        DrawerLayout.LayoutParams lparams = (DrawerLayout.LayoutParams) lrrtm.getLayoutParams();
        int w = Utils.DpToPix(330);
        lparams.width = Math.max(w, Utils.screenWidth() / 2);
        lrrtm.setLayoutParams(lparams);
        lrrtm.setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inf = MainActivity.inst.getLayoutInflater();
        View rv = inf.inflate(R.layout.tr_navigator, null);
        colorizeTrHdr(rv);
        lrrtm.addView(rv);
        return rv;
    }
    private void fillTrNavigator(View rv, int curtr, int mask){
        LinearLayout l = rv.findViewById(R.id.list);
        // The list is rebuilt from scratch on each fill, so rows and their click listeners never
        // pile up.
        l.removeAllViews();
        int count = App.visibleTrCount();
        for(int i = 0; i < count; ++i) {
            // The index i walks the visible translations, while tr is the translation number that
            // the mask bits and trSelected use.
            int tr = App.visibleTr(i);
            TextView tv = new TextView(rv.getContext());
            tv.setGravity(Gravity.CENTER);
            if(curtr == tr){
                // The leading " -" gives CheckSpan its own character: the span covers offset 1 to
                // 2, the dash, placed just before the current translation's name.
                SpannableStringBuilder s = new SpannableStringBuilder(" -");
                s.append(App.visibleTrName(i));
                s.setSpan(new CheckSpan(), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(s);
            }else{
                tv.setText(App.visibleTrName(i));
            }
            tv.setPadding(const_dp2pix5, const_dp2pix5, const_dp2pix5, const_dp2pix5);
            tv.setMinHeight(const_dp2pix56);
            setPressableSelector(tv, true);
            // Disabled rows stay in the list but cannot be clicked and are drawn in the divider
            // color.
            if((mask & (1 << tr)) != 0){
                tv.setClickable(false);
                tv.setEnabled(false);
                tv.setTextColor(c_hline);
            }else{
                tv.setClickable(true);
                tv.setEnabled(true);
                tv.setTextColor(Colors.makeTextColor(c_mode_bg));
            }
            // A listener is set even on disabled rows; setClickable(false) and setEnabled(false)
            // keep it from firing.
            tv.setOnClickListener((v) -> {
                trSelected(tr);
            });
            l.addView(tv);
        }
    }

    static final int COL_SearchHighlite = 0xFFCCCCFF;
    /**
     * Skips cleared slots, so pages that have detached are simply passed over.
     */
    void flistRefresh(){
        for(WeakReference<InnerFrag> wf : flist){
            InnerFrag f = wf.get();
            if(f != null){
                f.refresh();
            }
        }
    }

    /**
     * Clickability is turned off right away, so the button cannot be tapped while it slides out. A
     * button that is not visible is set to GONE with no animation.
     */
    static void hide(final FloatingActionButton fab){
        if(fab == null) return;
        fab.setClickable(false);
        if(fab.getVisibility() != View.VISIBLE){
            fab.setVisibility(View.GONE);
            return;
        }
        // The set slides the button 66dp down while fading it out over 300ms. fillAfter holds the
        // end frame until the listener sets GONE and detaches the animation.
        AnimationSet set = new AnimationSet(true);
        set.setDuration(300);
        set.setFillAfter(true);
        set.setInterpolator(new AccelerateInterpolator());
        set.addAnimation(new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, const_dp2pix66));
        set.addAnimation(new AlphaAnimation(1, 0));
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                fab.setVisibility(View.GONE);
                fab.setAnimation(null);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        fab.startAnimation(set);
    }
    /**
     * The button becomes clickable at once. If it is already VISIBLE, nothing is animated, so
     * repeated calls do not restart the slide-in.
     */
    static void show(final FloatingActionButton fab){
        if(fab == null) return;
        fab.setClickable(true);
        if(fab.getVisibility() == View.VISIBLE) return;
        AnimationSet set = new AnimationSet(true);
        set.setDuration(300);
        set.setFillAfter(true);
        set.setInterpolator(new DecelerateInterpolator());
        // Mirrors hide: it starts 66dp below and transparent, then rises and fades in. The view is
        // made VISIBLE in onAnimationStart so the first frame is drawn.
        set.addAnimation(new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, const_dp2pix66, Animation.ABSOLUTE, 0.0f));
        set.addAnimation(new AlphaAnimation(0, 1));
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fab.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        fab.startAnimation(set);
    }
    /**
     * Pressed state gets a darker tint than the normal button color; ColorStateList takes the
     * first matching state set, so pressed is listed before enabled.
     */
    void colorize(FloatingActionButton fab, byte[] icon){
        int[][] states = new int[][] {
                new int[] { +android.R.attr.state_pressed},  // pressed
                new int[] { +android.R.attr.state_enabled}, // enabled
        };

        int[] colors = new int[] {
                Colors.makeDarkerColor(c_buttons),
                c_buttons
        };

        int textc = Colors.makeTextColor(c_buttons);
        ColorStateList csl = new ColorStateList(states, colors);

        fab.setBackgroundTintList(csl);
        // The tag is compared by reference, so the icon drawable is rebuilt only when a different
        // byte array is passed, not when the same array is passed again.
        if(fab.getTag() != icon) {
            // The alpha bits are forced to full so the icon color is always opaque.
            fab.setImageDrawable(new dranonex.nwassistant.drawables.VectorDrawable(icon, (textc |= 0xFF000000)));
            fab.setTag(icon);
        }
    }
    /**
     * Background is the mode background blended 15% toward its text color, with the alpha set to
     * 0xDD so the panel is slightly see-through, drawn as a rectangle with 6dp corners.
     */
    static void makeInfoPanel(TextView h){
        int t = Colors.makeTextColor(Colors.c_mode_bg);
        int c = Colors.lerpColor(Colors.c_mode_bg, t, 0.15f);
        c = (c & 0xFFFFFF) | 0xDD000000;

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(Utils.DpToPix(6));
        gd.setColor((c));
        Utils.setBg(h, gd);

        h.setTextColor(Colors.calcColorOnBg(0xFF000077, false));
    }

    /**
     * The unchecked colors are the mode background blended 20% and 50% toward its text color,
     * while the checked fill uses the button color with a matching tick.
     */
    static void colorize(SmoothCheckBox scb){
        scb.setTickColor(Colors.makeTextColor(Colors.c_buttons));
        scb.setCheckedColor(c_buttons);
        int t = Colors.makeTextColor(Colors.c_mode_bg);
        scb.setUncheckedColor(
                Colors.lerpColor(Colors.c_mode_bg, t, 0.20f),
                Colors.lerpColor(Colors.c_mode_bg, t, 0.50f)
        );
    }

    /**
     * Hint color is halfway between the background and the text color, so it stays readable but
     * dimmer than the text.
     */
    public static void colorize(EditText e, int bgcolor, boolean ntheme){
        int textColor = Colors.makeTextColor(bgcolor);
        int invColor = Colors.lerpColor(bgcolor, textColor, 0.5f);
        e.setTextColor(textColor);
        e.setHintTextColor(invColor);

        // From API 29 the cursor drawable can be read and tinted directly. Older versions write
        // the private cursor resource field through reflection instead, and any failure there
        // leaves the default cursor.
        if(Build.VERSION.SDK_INT >= 29){
            Drawable cd = e.getTextCursorDrawable();
            cd.setColorFilter(new BlendModeColorFilter(Colors.makeTextColor(bgcolor), BlendMode.SRC_ATOP));
            e.setTextCursorDrawable(cd);
        }else{
            try{
                Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                fCursorDrawableRes.setAccessible(true);
                // Picks the black cursor when the low byte of the text color is 0 and the white
                // one otherwise.
                int rd = (Colors.makeTextColor(bgcolor) & 0xFF) == 0 ? R.drawable.black_cursor : R.drawable.white_cursor;
                fCursorDrawableRes.set(e, rd);
            }catch(Exception ex){}
        }

        // With ntheme the existing background is kept and only tinted, which colors its underline;
        // otherwise the background is replaced by a flat bgcolor.
        if(ntheme){ //set bottom line color and do not change background
            try{
                int col = App.settings.nightmode ? 0xFF5050FF : 0xFF000080;
                e.getBackground().setColorFilter(col, PorterDuff.Mode.SRC_ATOP);
            }catch(Exception ex) {}
        }else{
            e.setBackgroundColor(bgcolor);
        }
    }
    /**
     * Uses the non-dialog colors taken from the mode background.
     */
    static void setPressableSelector(TextView v, boolean border){
        setPressableSelector(v, border, false);
    }
    /**
     * Dialog style swaps in resource text colors and, in night mode, a dark grey background. The
     * pressed fill is the background blended 10% toward the text color, and the optional 1px
     * border 20%. The pressed state is added before the empty catch-all set because
     * StateListDrawable uses the first match.
     */
    public static void setPressableSelector(TextView v, boolean border, boolean dialogStyle){
        StateListDrawable selectorDrawable = new StateListDrawable();
        selectorDrawable.setExitFadeDuration(200);
        int bgColor = Colors.c_mode_bg;
        int txtColor;
        if(dialogStyle){
            if(App.settings.nightmode) bgColor = 0xFF333333;
            txtColor = App.getResColor(App.settings.nightmode ? R.color.dlg_button_text_night : R.color.dlg_button_text);
        }else{
            txtColor = Colors.makeTextColor(bgColor);
        }
        int selectedColor = Colors.lerpColor(bgColor, txtColor, 0.1f);
        v.setTextColor(txtColor);
        if(border) {
            int bordercolor = Colors.lerpColor(bgColor, txtColor, 0.2f);
            GradientDrawable d1 = new GradientDrawable();
            d1.setShape(GradientDrawable.RECTANGLE);
            d1.setStroke(1, bordercolor);
            d1.setColor(selectedColor);

            GradientDrawable d2 = new GradientDrawable();
            d2.setShape(GradientDrawable.RECTANGLE);
            d2.setStroke(1, bordercolor);
            d2.setColor(bgColor);

            selectorDrawable.addState(new int[]{android.R.attr.state_pressed}, d1);
            selectorDrawable.addState(new int[]{}, d2);
        }else{
            selectorDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
            selectorDrawable.addState(new int[]{}, new ColorDrawable(bgColor));
        }
        Utils.setBg(v, selectorDrawable);
    }

    /**
     * Returns the text color matched to the chosen background, so callers can color their own text
     * to suit it; alwaysbg forces a white background in place of the mode color.
     */
    public static int setPressableBg(View v, boolean alwaysbg){
        StateListDrawable selectorDrawable = new StateListDrawable();
        selectorDrawable.setExitFadeDuration(200);
        int bgColor = alwaysbg ? Color.WHITE : Colors.c_mode_bg;
        int txtColor = Colors.makeTextColor(bgColor);
        int selectedColor = Colors.lerpColor(bgColor, txtColor, 0.1f);

        selectorDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
        selectorDrawable.addState(new int[]{}, new ColorDrawable(bgColor));
        Utils.setBg(v, selectorDrawable);
        return txtColor;
    }
    /**
     * Text turns to the highlight color when the item is checked or pressed, while the background
     * changes only on press; the empty state set last is the default for both lists.
     */
    private static void setListItemSelector(TextView v){
        StateListDrawable selectorDrawable = new StateListDrawable();
        int bgColor = Colors.c_mode_bg;
        int txtColor = Colors.makeTextColor(bgColor);
        int selectedColor = Colors.lerpColor(bgColor, txtColor, 0.1f);
        int selectedTxtColor = App.settings.nightmode ? 0xFF00FF99 : Color.BLUE;
        ColorStateList csl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        }, new int[]{
                selectedTxtColor,
                selectedTxtColor,
                txtColor
        });
        v.setTextColor(csl);
        selectorDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
        selectorDrawable.addState(new int[]{}, new ColorDrawable(bgColor));
        Utils.setBg(v, selectorDrawable);
    }
    /**
     * Shows col while the view is activated and the mode background otherwise, fading out over
     * 200ms.
     */
    static void setActivatableSelector(TextView v, int col) {
        StateListDrawable selectorDrawable = new StateListDrawable();
        selectorDrawable.setExitFadeDuration(200);
        selectorDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(col));
        selectorDrawable.addState(new int[]{}, new ColorDrawable(Colors.c_mode_bg));
        Utils.setBg(v, selectorDrawable);
    }
    /**
     * Allowing hide makes the toolbar scroll away with content, come back on any upward scroll and
     * snap fully open or shut; flags 0 pin it in place.
     */
    void enableToolbarHide(boolean allow){
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)tb.getLayoutParams();
        toolbarLayoutParams.setScrollFlags(allow ?
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL|
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS|
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                : 0);
    }

    /**
     * A negative value hides the tab strip, 0 means the full screen width, and any positive value
     * is the maximum tab width in pixels.
     */
    void tabSetMaxWidth(int v){
        if(v < 0) tabLayout.setVisibility(View.GONE);
        else {
            tabLayout.setVisibility(View.VISIBLE);
            if(v == 0)
                v = Utils.screenWidth();
            tabLayout.setMaxTabWidth(v);
        }
    }
    void viewPagerTopMargin(int top){
        // The params are changed in place, so requestLayout is needed for the new top margin to
        // take effect.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)viewPager.getLayoutParams();
        if(lp != null) {
            lp.setMargins(0, top, 0, 0);
            viewPager.requestLayout();
        }
    }
    /**
     * The switch runs 50ms later with a smooth scroll. App.willBeTabindex holds the target only
     * while setCurrentItem runs, so code reading it during the switch sees where the pager is
     * going, and it is reset to -1 after.
     */
    void tabSelect(int index){
        CP.post(50, () -> {
            App.willBeTabindex = index;
            viewPager.setCurrentItem(App.willBeTabindex, true);
            App.willBeTabindex = -1;
            Utils.refreshViewPager(viewPager);
        });
    }
    /**
     * Unlike the single-argument version, this runs right away: the target index is published
     * while the new adapter attaches, the page jumps without animation, and only the pager refresh
     * is delayed by 50ms.
     */
    void tabSelect(int index, PagerAdapter adapter){
        App.findOtherTranslations();
        App.willBeTabindex = index;
        viewPager.setAdapter(adapter);
        App.willBeTabindex = -1;
        viewPager.setCurrentItem(index, false);
        CP.post(50, () -> { Utils.refreshViewPager(viewPager); } );
    }

    void tbApply(){
        if(tb != null && MainActivity.inst != null)
            MainActivity.inst.applytoolbar(tb);
    }

    void tbArrowBack(Runnable onBack){
        if(tb != null) {
            tb.setNavigationOnClickListener((v) -> {
                onBack.run();
            });
            int sp = Utils.DpToPix(24);
            dranonex.nwassistant.drawables.VectorDrawable leftarrow =
                    new dranonex.nwassistant.drawables.VectorDrawable(
                            V.leftarrow,
                            Colors.c_text_on_main,
                            sp
                    );
            tb.setNavigationIcon(leftarrow);
        }
    }

    /**
     * Order matters here. The pager and adapter are set before the tab strip is linked to them,
     * and the Boolean tag marks a strip already linked so a repeated call does not link it again.
     * An inittab below 0 leaves the adapter's own start page.
     */
    void baseSetup(View rootv, PagerAdapter adapter, int inittab) {
        rootv.setBackgroundColor(c_mode_bg);
        if(adapter != null) {
            viewPager = rootv.findViewById(R.id.viewpager);
            if (inittab >= 0)
                App.willBeTabindex = inittab;
            viewPager.setAdapter(adapter);
            if (inittab >= 0) {
                viewPager.setCurrentItem(App.willBeTabindex, false);
                App.willBeTabindex = -1;
            }
            viewPager.setBackgroundColor(c_mode_bg);
        }
        tabLayout = rootv.findViewById(R.id.tabs);
        if(tabLayout != null) {
            tabLayout.setBackgroundColor(c_mode_main);
            tabLayout.setSelectedTabIndicatorColor(c_accent);
            tabLayout.setTabTextColors(c_text_on_main_inactive, c_text_on_main);
            if(tabLayout.getTag() == null) {
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setTag(Boolean.TRUE);
            }
        }
        tb = rootv.findViewById(R.id.toolbar);
        tb.setBackgroundColor(Colors.c_mode_main);
        if(App.settings.nightmode)
            tb.setPopupTheme(R.style.MenuPopupNight);
        MainActivity.inst.applytoolbar(tb);
        // hide the shadow in night theme:
        View shadowview;
        if ((shadowview = rootv.findViewById(R.id.shadow)) != null){
            if(App.settings.nightmode)
                shadowview.setVisibility(View.GONE);
        }
        PorterDuffColorFilter tbColorFilter = new PorterDuffColorFilter(Colors.c_text_on_main, PorterDuff.Mode.SRC_ATOP);
        // Tints only ImageButton children present at this point, such as the navigation button, to
        // the on-main text color.
        for (int i = 0; i < tb.getChildCount(); i++) {
            View v = tb.getChildAt(i);
            if (v instanceof ImageButton) {
                ((ImageButton)v).setColorFilter(tbColorFilter);
            }
        }
        Drawable dv = tb.getOverflowIcon();
        if(dv != null){
            dv.setColorFilter(tbColorFilter);
        }
        //Increase OverFlow menu items: +1
        try {
            // Raises the menu presenter's item limit by one and marks it as set. Any field lookup
            // that fails only prints the stack trace, leaving the toolbar's default limit.
            Field f = Toolbar.class.getDeclaredField("mMenuView");
            f.setAccessible(true);
            ActionMenuView av = (ActionMenuView) f.get(tb);
            Field f2 = ActionMenuView.class.getDeclaredField("mPresenter");
            f2.setAccessible(true);
            Object mPresenter = f2.get(av);
            f2 = mPresenter.getClass().getDeclaredField("mMaxItems");
            f2.setAccessible(true);
            int mMaxItems = (int) f2.get(mPresenter);
            f2.set(mPresenter, mMaxItems + 1);
            f2 = mPresenter.getClass().getDeclaredField("mMaxItemsSet");
            f2.setAccessible(true);
            f2.set(mPresenter, true);
        }catch (Exception e){
            e.printStackTrace();
        }
        title = rootv.findViewById(R.id.toolbartext);
        title.setTextColor(c_text_on_main);
        title2 = rootv.findViewById(R.id.toolbartext2);
        if(title2 != null)
            title2.setTextColor(c_highlite);
        // Panel anchored in the root view, which must be a CoordinatorLayout or the cast fails.
        // keepf and keepbr hold the brightness settings as they were when the panel opened.
        lightpanel = new APanel((CoordinatorLayout)rootv) {
            boolean keepf = App.settings.usebr;
            int keepbr = App.settings.brightness;
            final static int evtmask = 975;
            @Override
            public void onEvent(int evt_mask) {
                // Any subscribed event in the mask hides the open panel.
                if((evt_mask & evtmask) != 0)
                    hide(true);
            }
            @Override
            public View create() {
                // Subscription happens when the panel view is created, with the same mask onEvent
                // checks.
                App.evthub.subscribe(this, evtmask);
                LayoutInflater inf = ModeBase.this.getLayoutInflater();
                View panel = inf.inflate(R.layout.light_panel, null);
                int bgcol = c_dialog_title;
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(bgcol);
                gd.setCornerRadius(const_dp2pix20);
                Utils.setBg(panel, gd);
                int titleTextColor = Colors.makeTextColor(bgcol);
                ((TextView) panel.findViewById(R.id.nightmode_desc)).setTextColor(titleTextColor);
                ((TextView) panel.findViewById(R.id.usebr_desc)).setTextColor(titleTextColor);
                // Tapping anywhere on a row toggles its checkbox with animation, which then runs
                // that checkbox's change listener.
                panel.findViewById(R.id.nightmode_panel).setOnClickListener((v) -> {
                    SmoothCheckBox scb = v.findViewById(R.id.nightmode);
                    scb.setChecked(!scb.isChecked(), true);
                });
                panel.findViewById(R.id.usebr_panel).setOnClickListener((v) -> {
                    SmoothCheckBox scb = v.findViewById(R.id.usebr);
                    scb.setChecked(!scb.isChecked(), true);
                });

                SmoothCheckBox scnm = panel.findViewById(R.id.nightmode);
                ModeBase.colorize(scnm);
                scnm.setChecked(App.settings.nightmode, false);
                scnm.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    // Acts only on a real change. The checkbox is disabled to block repeat taps,
                    // and after 500ms the settings are saved and the whole UI is rebuilt in the
                    // new theme.
                    if(isChecked != App.settings.nightmode){
                        App.settings.nightmode = isChecked;
                        scnm.setEnabled(false);
                        CP.post(500, ()->{
                            App.saveSettingsNow();
                            MainActivity.inst.reinitUI();
                        });
                    }
                });

                final SeekBar brg = panel.findViewById(R.id.brightness);
                brg.setThumb(new VectorDrawable(V.sun, Colors.c_text_on_main | 0xff000000, Utils.DpToPix(24)));
                int seekcol = c_dark;
                Drawable prgDrawable = brg.getProgressDrawable();
                if(prgDrawable == null){
                    prgDrawable = App.getResDrawable(R.drawable.brightness);
                    brg.setProgressDrawable(prgDrawable);
                }
                prgDrawable.setColorFilter(seekcol, PorterDuff.Mode.MULTIPLY);

                // A negative stored brightness counts as unset: custom brightness is turned off
                // and the slider starts at 50.
                if(App.settings.brightness < 0){
                    App.settings.usebr = false;
                    App.settings.brightness = 50;
                }
                brg.setProgress(App.settings.brightness);
                brg.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags change brightness, so the setProgress call above does
                        // not trigger a change.
                        if(fromUser)
                            App.changeBrightness(progress);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Saved once when the drag ends rather than on every step.
                        App.saveSettings();
                    }
                });
                brg.setVisibility(App.settings.usebr ? View.VISIBLE : View.GONE);
                SmoothCheckBox scusebr = panel.findViewById(R.id.usebr);
                ModeBase.colorize(scusebr);
                scusebr.setChecked(App.settings.usebr, false);
                // Shows or hides the slider and applies brightness again so the new usebr setting
                // takes effect right away.
                scusebr.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    brg.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                    App.settings.usebr = isChecked;
                    App.changeBrightness(App.settings.brightness);
                });

                return panel;
            }
            @Override
            public void onToggle(boolean visible) {
                if(visible) {
                    keepf = App.settings.usebr;
                    keepbr = App.settings.brightness;
                    // GE_LITE_PANEL_SHOW is raised on show and GE_LITE_PANEL_HIDE on hide. Both are
                    // outside evtmask, so other subscribers hear them but this panel ignores them.
                    App.evthub.evt(GlobalEventHub.GE_LITE_PANEL_SHOW);
                }else {
                    // Saves on hide only if usebr or brightness differs from the snapshot taken on
                    // show.
                    if (keepf != App.settings.usebr || keepbr != App.settings.brightness)
                        App.saveSettings();
                    App.evthub.evt(GlobalEventHub.GE_LITE_PANEL_HIDE);
                }
            }
        };
    }

    void onUpdateMenu(Menu menu){
        // Returns early when the menu is null.
        if(menu == null)
            return;
        // recolorize MenuItem icons:
        for(int i = 0; i < menu.size(); ++i) {
            MenuItem mi = menu.getItem(i);
            Drawable d = mi.getIcon();
            if (d == null)
                continue;
            // Icons of the app's own VectorDrawable type are skipped, so only other drawables get
            // the MULTIPLY tint.
            if(d instanceof VectorDrawable)
                continue;
            d.setColorFilter(Colors.c_text_on_main, PorterDuff.Mode.MULTIPLY);
            mi.setIcon(d);
        }
    }

    /**
     * Returns true when the item was handled here, and false so the caller can try its own items.
     */
    boolean handleMenuBase(MenuItem mi){
        if(mi.getItemId() == R.id.menu_lightpanel){
            lightpanel.toggle();
            return true;
        }
        if(mi.getItemId() == R.id.menu_history){
            History.exec();
            return true;
        }
        return false;
    }

    void setSysColor(){
        // The system bar color calls need API 21. Failures are ignored, so the bars keep their
        // current colors.
        if(Build.VERSION.SDK_INT < 21)
            return;
        try {
            MainActivity.inst.getWindow().setNavigationBarColor(c_dark);
            MainActivity.inst.getWindow().setStatusBarColor(c_dark);
            // Only the task color is set; the null label and icon leave the recents entry's label
            // and icon to the system defaults.
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, c_dark);
            MainActivity.inst.setTaskDescription(taskDescription);
        }catch(Exception e){}
    }

    /**
     * Needs the fragment view to exist and be a CoordinatorLayout. The panel built on first use is
     * reused, and res receives the entered value.
     */
    final void showNumpad(String prompt, int initial, I.IntResult res){
        if(numpad == null){
            numpad = new NumPadPanel((CoordinatorLayout)getView());
        }
        numpad.show(prompt, initial, res);
    }

    /**
     * Blank page filled with the mode background color.
     */
    public static class TabEdge extends Fragment {
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = new View(inflater.getContext());
            v.setBackgroundColor(c_mode_bg);
            return v;
        }
    }

    interface DrawableReceiver {
        void receive(Drawable drawable);
    }

    /**
     * The ids itema, text_view and opt_check are what adapters use to find the parts. The text
     * takes all spare width through weight 1, and the optional checkbox gets half of
     * const_dp2pix48 on each side with 10dp side margins. AbsListView params suit use as a list
     * row.
     */
    static LinearLayout generateListItem(boolean withCheckbox){
        CheckedLinearLayout l = new CheckedLinearLayout(MainActivity.inst);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setWeightSum(1.f);
        l.setId(R.id.itema);
        l.setGravity(Gravity.CENTER_VERTICAL);
        CheckedTextView checkedTextView = new CheckedTextView(MainActivity.inst);
        checkedTextView.setId(R.id.text_view);
        // A null transformation method shows the text exactly as set, with no case change.
        checkedTextView.setTransformationMethod(null);
        checkedTextView.setPadding(
                const_dp2pix10, const_dp2pix10, const_dp2pix10, const_dp2pix10 );
        checkedTextView.setGravity(Gravity.CENTER_VERTICAL);
        checkedTextView.setMinHeight(const_dp2pix56);
        setListItemSelector(checkedTextView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;
        l.addView(checkedTextView, layoutParams);
        l.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if(withCheckbox) {
            SmoothCheckBox scb = new SmoothCheckBox(MainActivity.inst);
            scb.setId(R.id.opt_check);
            colorize(scb);
            LinearLayout.LayoutParams scbl = new LinearLayout.LayoutParams(const_dp2pix48/2, const_dp2pix48/2);
            scbl.rightMargin = const_dp2pix10;
            scbl.leftMargin = const_dp2pix10;
            l.addView(scb, scbl);
        }
        return l;
    }

    /**
     * Builds a row of a checkbox and a label in the panel's R.id.list. Tapping the row toggles the
     * checkbox with animation, and each change is forwarded to ev.
     */
    void addTrOpt(View par_panel, boolean opt, int res_text, I.BoolResult ev){
        if(par_panel != null){
            LinearLayout list = par_panel.findViewById(R.id.list);
            LinearLayout opln = new LinearLayout(MainActivity.inst);
            setPressableBg(opln, false);
            opln.setOrientation(LinearLayout.HORIZONTAL);
            opln.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            opln.setPadding(const_dp2pix10, const_dp2pix10, const_dp2pix10, const_dp2pix10);
            SmoothCheckBox scb = new SmoothCheckBox(MainActivity.inst);
            scb.setStrokeWidth(const_dp2pix10/5);
            LinearLayout.LayoutParams scbl = new LinearLayout.LayoutParams(Utils.DpToPix(22), Utils.DpToPix(22));
            scbl.bottomMargin = scbl.topMargin = scbl.rightMargin = scbl.leftMargin = const_dp2pix5;
            opln.addView(scb, scbl);
            TextView optxt = new TextView(MainActivity.inst);
            optxt.setText(res_text);
            optxt.setPadding(const_dp2pix10, 0, 0, 0);
            opln.addView(optxt);

            // The initial state is set before the listener is attached, so it does not fire ev.
            scb.setChecked(opt);
            optxt.setTextColor(Colors.makeTextColor(Colors.c_mode_bg));
            opln.setOnClickListener((c) -> {
                scb.setChecked(!scb.isChecked(), true);
            });
            scb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                ev.invoke(isChecked);
            });
            // Nothing is added when par_panel is null.
            list.addView(opln, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
