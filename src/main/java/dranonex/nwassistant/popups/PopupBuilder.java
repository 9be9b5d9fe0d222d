/*
 * Extends AlertDialog.Builder with factories that pick a theme, a coloured custom title and
 * summon(), which shows dialogs through App.showDialog. Static helpers build common popups on top
 * of it: an info box, a yes/cancel question, a rename prompt and a text popup filled by a
 * TextViewable. The daynight factory switches to the dark style in night mode. The dayonly
 * factories always use the activity's default alert theme.
 */
package dranonex.nwassistant.popups;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Bible;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.I;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeBase;
import dranonex.nwassistant.R;
import dranonex.nwassistant.ctls.BibleTextView;

import static dranonex.nwassistant.CP.post;
import static dranonex.nwassistant.Utils.SpToPix;
import static dranonex.nwassistant.Utils.const_dp2pix10;
import static dranonex.nwassistant.Utils.const_dp2pix5;

public class PopupBuilder extends AlertDialog.Builder {
    /**
     * Night mode and the daynight flag must both be true to get the dark style. Otherwise the
     * theme comes from the activity's alertDialogTheme attribute.
     */
    private PopupBuilder(boolean daynight) {
        super(MainActivity.inst, App.settings.nightmode && daynight
                ? R.style.DarkPopupDialog
                : resolveDialogTheme(MainActivity.inst));
    }
    private PopupBuilder(Activity act, boolean daynight) {
        super(act, App.settings.nightmode && daynight
                ? R.style.DarkPopupDialog
                : resolveDialogTheme(act));
    }
    public static PopupBuilder daynight() {
        return new PopupBuilder(true);
    }
    public static PopupBuilder dayonly() {
        return new PopupBuilder(false);
    }
    public static PopupBuilder dayonly(Activity act) {
        return new PopupBuilder(act, false);
    }
    /**
     * Returns 0 if the attribute is not defined in the context's theme.
     */
    private static int resolveDialogTheme(android.content.Context context) {
        android.util.TypedValue tv = new android.util.TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, tv, true);
        return tv.resourceId;
    }

    public static void setupTextView(TextView tv, SpannableStringBuilder detail, int fsize) {
        setupTextView(tv, detail, "sans-serif-light", fsize, true);
    }
    /**
     * Expects a non-empty sb. Example: if fsize 16 gives pt = 32 px, the padding starts at 12 px
     * top and 18 px bottom, and grows to 44 and 48 after layout when the text is short.
     */
    public static void setupTextView(TextView tv, SpannableStringBuilder sb, String font, int fsize, boolean wizcenter) {
        if (wizcenter) sb.setSpan(new AlignmentSpan.Standard(
                Layout.Alignment.ALIGN_CENTER), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int pt = (int)SpToPix(fsize);
        tv.setPadding(const_dp2pix5, pt * 6 >> 4, const_dp2pix5, pt * 9 >> 4);
        tv.setTypeface(Typeface.create(font, Typeface.NORMAL));
        tv.setTextSize(fsize);
        // One trailing newline is removed so it does not add an empty last line, which would also
        // break the line count check below.
        if (sb.charAt(sb.length()-1)=='\n') sb.delete(sb.length()-1, sb.length());
        tv.setText(sb);
        // Posted because the layout exists only after the text view is measured. Short text, up to
        // 2 lines below 14 sp or 1 line at 14 sp or more, gets the larger padding.
        post(() -> {
            Layout lo = tv.getLayout();
            int maxl = 2;
            if (fsize>=14) maxl = 1;
            if (lo!=null && lo.getLineCount()<=maxl) tv.setPadding(
                    const_dp2pix5, pt * 44 / 32, const_dp2pix5, pt * 3 / 2);
        });
    }

    public TextView customTitle(CharSequence title, int fsize) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        // A size of 0 or less falls back to the current mode's font size.
        tv.setTextSize(fsize <= 0 ? MainActivity.modeFontSize() : fsize);
        tv.setBackgroundColor(Colors.c_dialog_title);
        tv.setTextColor(Colors.c_text_on_main);
        if (title != null) tv.setText(title);
        setCustomTitle(tv);
        return tv;
    }

    /**
     * Returns the shown dialog so callers can attach listeners or tags after it appears.
     */
    public AlertDialog summon() {
        AlertDialog ad = create();
        App.showDialog(ad);
        return ad;
    }

    /**
     * Mutable holder so the button lambda can record the press for the dismiss listener.
     */
    private static class InfoData {
        boolean pressed_ok = false;
    }

    /**
     * The result receives true only if the OK button closed the dialog. With okbutton 0 no button
     * is added, and the result always receives false.
     */
    public static void simple_info(CharSequence msg, final I.BoolResult result, int okbutton) {
        final InfoData id = new InfoData();
        PopupBuilder pu = dayonly();
        pu.setMessage(msg);
        if (okbutton!=0) pu.setPositiveButton(okbutton, (dialog, which) -> id.pressed_ok=true);
        if (result!=null) pu.setOnDismissListener(dialog -> result.invoke(id.pressed_ok));
        pu.summon();
    }
    public static void simple_question(CharSequence msg, Runnable yes) {
        PopupBuilder pu = dayonly();
        pu.setMessage(msg);
        pu.setPositiveButton(App.gets(R.string.s_popup_yes), (dialog, which) -> yes.run());
        pu.setNegativeButton(App.gets(R.string.s_popup_cancel), (dialog, which) -> dialog.cancel());
        pu.summon();
    }

    /**
     * Supplies the content for simple. button() returns the label and style, where style 0 is a
     * positive button that closes the dialog and style 1 is an inline text button that keeps it
     * open.
     */
    public interface TextViewable {
        SpannableStringBuilder title(BibleTextView tv);
        void setup(BibleTextView tv);
        default Pair<String,Integer> button() {  // text,style:  0-Positive, 1-right text
            return null;
        }
        default void buttonPress(TextView tv, View v) {}
        default int titleSize() {
            return 0;
        }
    }

    /**
     * Returns the text view so the caller can keep filling it, or null when there is no activity.
     * bib is assigned before setup, so setup can rely on it.
     */
    public static BibleTextView simple(final TextViewable tw, final DialogInterface.OnDismissListener onDismissListener, Bible bib) {
        if (MainActivity.inst==null) return null;
        PopupBuilder pb = daynight();
        final View text_dial = MainActivity.inst.getLayoutInflater().inflate(R.layout.popuptext, null, false);
        BibleTextView tv = text_dial.findViewById(R.id.tv);
        tv.bib = bib;
        tw.setup(tv);
        pb.setView(text_dial);
        if (onDismissListener!=null) pb.setOnDismissListener(onDismissListener);
        Pair<String,Integer> btn = tw.button();
        // The title is built after setup, so it can depend on what setup put into the text view.
        // The same title view is handed to buttonPress.
        TextView t = pb.customTitle(tw.title(tv), tw.titleSize());
        if (btn!=null) switch (btn.second) {
            case 0:
                pb.setPositiveButton(btn.first, (dialog,which) -> {
                    tw.buttonPress(t,null);
                    dialog.cancel();
                });
                break;
            case 1:
                final TextView spbtn = text_dial.findViewById(R.id.spbtn);
                spbtn.setVisibility(View.VISIBLE);
                spbtn.setPadding(const_dp2pix5, const_dp2pix5, const_dp2pix5, const_dp2pix5);
                ModeBase.setPressableSelector(spbtn, false, true);
                spbtn.setClickable(true);
                spbtn.setText(btn.first);
                spbtn.setOnClickListener(v -> tw.buttonPress(t,v));
                break;
        }
        AlertDialog ad = pb.summon();
        // In day mode the window background is replaced with the mode background colour. This must
        // run after summon, because the window exists only then.
        if (!App.settings.nightmode) ad.getWindow().setBackgroundDrawable(new ColorDrawable(Colors.c_mode_bg));
        return tv;
    }

    public static void rename(String title, String name, final I.StringResult handler) {
        if (MainActivity.inst == null) return;
        PopupBuilder pb = dayonly();
        LinearLayout ll = new LinearLayout(MainActivity.inst);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(const_dp2pix10,const_dp2pix10,const_dp2pix10,const_dp2pix10);
        EditText pi = new EditText(MainActivity.inst);
        pi.setInputType(64);
        pi.setSingleLine();
        ModeBase.colorize(pi, 0xffffffff, true);
        ll.addView(pi, new LinearLayout.LayoutParams(-1, -2));
        pi.setText(name);
        // Selecting the whole name lets typing replace it at once.
        if (name!=null && name.length()>0) pi.setSelection(0,name.length());
        pb.setView(ll);
        pb.setPositiveButton(App.gets(R.string.s_popup_ok), (dialog, which) -> {
            if (handler!=null) {
                String s = pi.getText().toString();
                // The handler is called only when the text actually changed, so pressing OK on an
                // unchanged name does nothing.
                if (s!=null && !s.equals(name)) handler.invoke(s);
            }
        });
        pb.customTitle(title, 18);
        pb.summon();
    }
}
