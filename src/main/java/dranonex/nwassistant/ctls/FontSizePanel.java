/*
 * A popup panel for choosing one font size setting with a seek bar. The constructor reads the
 * range and current value of the settings field fontsize_<fsn> by reflection. create builds the
 * view and previews each change by animating the size of the title and value text. It also shows
 * the apply area once the size differs from the one the panel opened with. On hide, onToggle
 * passes the new size to fsch only if apply was pressed and the value changed. Both show and hide
 * are announced on the global event hub.
 */
package dranonex.nwassistant.ctls;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Field;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.GlobalEventHub;
import dranonex.nwassistant.I;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.R;
import dranonex.nwassistant.Utils;

public class FontSizePanel extends APanel {
    /**
     * minval..maxval is the allowed range and curval is the current choice. initval is the size on
     * opening, used to tell whether anything changed. stval is the size when the current drag
     * began, used as the animation's start.
     */
    private int minval, maxval, curval, initval, stval;

    /**
     * Counts started animations. Each animation's listeners keep the count from their own start
     * and act only while it is still the latest, so an older animation stops affecting the text
     * once a newer drag ends.
     */
    private int anmtag = 0;
    /**
     * Set only by the apply button. Closing the panel any other way discards the choice.
     */
    private boolean shouldApply = false;
    private final I.IntResult fsch;
    private String title;
    private static final int evtmask = 255;

    public FontSizePanel(CoordinatorLayout container, char fsn, I.IntResult fsch) {
        super(container);
        this.fsch = fsch;
        String fsname = "fontsize_" + fsn;
        Field fsf;
        try {
            fsf = App.Settings.class.getDeclaredField(fsname);
            // The field's TypeInterp annotation names a FontSize class, and a new instance of it
            // supplies the min and max. Any failure, such as there being no field fontsize_<fsn>,
            // is swallowed and leaves every value at 0.
            App.FontSize fs = (App.FontSize) fsf.getAnnotation(App.TypeInterp.class).value().newInstance();
            minval = fs.getMin();
            maxval = fs.getMax();
            curval = (int) fsf.get(App.settings);
            initval = curval;
            stval = curval;
        } catch (Exception e) {
        }
        // Any other fsn leaves title null.
        switch (fsn) {
            case 'l':
                title = App.gets(R.string.s_popup_changefont_biblebooks);
                break;
            case 'b':
                title = App.gets(R.string.s_popup_changefont_bible);
                break;
            case 'r':
                title = App.gets(R.string.s_planfontsize);
                break;
        }
    }

    @Override
    public void onEvent(int opcode) {
        // Only the low 8 bits are events for this panel, and any of them closes it. The
        // GE_FONT_PANEL_SHOW and GE_FONT_PANEL_HIDE this panel sends lie outside the mask.
        opcode &= evtmask;
        if (opcode != 0) hide(true);
    }

    @Override
    public View create() {
        // Subscribes with the same mask that onEvent applies.
        App.evthub.subscribe(this, evtmask);
        View main_panel = MainActivity.inst.getLayoutInflater().inflate(R.layout.fontsize, null);
        final int defcolor = Colors.c_dialog_title;
        {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(defcolor);
            bg.setCornerRadius(Utils.const_dp2pix20);
            Utils.setBg(main_panel, bg);
        }
        final int textcolor = Colors.makeTextColor(defcolor);
        final TextView info1 = (TextView) main_panel.findViewById(R.id.info1);
        info1.setTextColor(textcolor);
        info1.setText(title);
        // Both texts start at the current size, so the preview matches the setting when the panel
        // opens.
        info1.setTextSize(curval);

        final TextView info2 = (TextView) main_panel.findViewById(R.id.info2);
        info2.setTextColor(textcolor);
        info2.setText("" + curval);
        info2.setTextSize(curval);
        // The apply area colour is halfway between the button colour and the text colour chosen
        // for it.
        final int col_apply = Colors.lerpColor(Colors.c_buttons, Colors.makeTextColor(Colors.c_buttons), 0.5f);
        final LinearLayout bgb = (LinearLayout) main_panel.findViewById(R.id.bg);
        GradientDrawable drw = new GradientDrawable();
        drw.setCornerRadius(Utils.const_dp2pix20);
        drw.setColor(col_apply);
        Utils.setBg(bgb,drw);
        TextView apply = (TextView) main_panel.findViewById(R.id.apply);
        apply.setTextColor(Colors.makeTextColor(col_apply));
        apply.setOnClickListener(v -> {
            shouldApply = true;
            hide(true);
        });
        SeekBar btn = (SeekBar) main_panel.findViewById(R.id.fontsize);
        Drawable d = btn.getProgressDrawable();
        if (d != null) {
            d.setColorFilter(textcolor, PorterDuff.Mode.SRC_ATOP);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            d = btn.getThumb();
            if (d != null) {
                d.setColorFilter(textcolor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // The seek bar is zero-based, so progress is the offset from minval. For example, a range
        // of 10..30 with a size of 16 gives max 20 and progress 6.
        btn.setMax(maxval - minval);
        btn.setProgress(curval - minval);
        btn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change curval. Programmatic changes are ignored.
                if (fromUser) {
                    curval = progress + minval;
                    info2.setText("" + curval);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                stval = curval;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag that ends on the size it started from starts no animation.
                if (curval == stval) return;
                anmtag++;
                // Animates the text size over 500 ms from the drag's start value to the new one,
                // for example from 16 to 22.
                ValueAnimator anm = ValueAnimator.ofFloat(stval, curval);
                anm.setDuration(500);
                anm.addListener(new Animator.AnimatorListener() {
                    int tag = anmtag;

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Shows the apply area only if this is still the newest animation and the
                        // size differs from the opening value. Dragging back to initval does not
                        // hide it here.
                        if (tag == anmtag && initval != curval)
                            bgb.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                anm.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    int tag = anmtag;

                    @Override
                    public void onAnimationUpdate(ValueAnimator anim) {
                        if (tag == anmtag) {
                            float val = (Float) anim.getAnimatedValue();
                            info1.setTextSize(val);
                            info2.setTextSize(val);
                        }
                    }
                });
                anm.start();
            }
        });
        return main_panel;
    }

    @Override
    public void onToggle(boolean show) {
        if (show) {
            App.evthub.evt(GlobalEventHub.GE_FONT_PANEL_SHOW);
        } else {
            // The callback runs only when apply was pressed and the size actually changed.
            if (initval != curval && shouldApply) {
                fsch.invoke(curval);
            }
            App.evthub.evt(GlobalEventHub.GE_FONT_PANEL_HIDE);
        }
    }
}
