/*
 * Builds the history popup: a row of four filter toggles above a scrollable list of history
 * entries. Rows are created once, and filtered-out rows are kept but hidden, so a toggle only
 * switches visibility instead of rebuilding the list. Each toggle flips a boolean setting by
 * reflection, then recomputes visibility for every row from the entry's own isVisible(). At most
 * 15 rows are visible at a time. Tapping a row navigates to the entry and closes the dialog, which
 * is found through the list layout's tag.
 */
package dranonex.nwassistant.popups;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import dranonex.nwassistant.App;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeBase;
import dranonex.nwassistant.ModeBible;
import dranonex.nwassistant.ModeInsight;
import dranonex.nwassistant.R;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.V;
import dranonex.nwassistant.ctls.ScaleButton;
import dranonex.nwassistant.drawables.VectorDrawable;

public class History {
    /**
     * Pairs a history entry with the wrapper view holding its row and divider, so the filter
     * toggles can show or hide it later.
     */
    static class Itm {
        App.HistoryItem hi;
        View view;
    }
    /**
     * Counts rows made visible while the list is built, which enforces the 15-row cap during
     * construction.
     */
    int numitems = 0;
    final ArrayList<Itm> items = new ArrayList<>();
    private History() {}
    /**
     * Builds one row for an entry and appends it to lh and items. Entries that fail hard
     * availability checks return early and get no row at all, so toggles can never reveal them.
     * Any exception, such as an unknown icon field, silently skips the entry.
     */
    private void add(LinearLayout lh, App.HistoryItem hi) {
        try {
            final Context ctx = lh.getContext();
            String extstr = "";
            boolean okadd = true;
            if (hi.iconname.equals("lmbible")) {
                okadd = App.settings.hibible;
                ModeBible.BibleLocation loc = new ModeBible.BibleLocation(hi.gotostr);
                // A Bible entry whose translation is invalid or not visible is dropped entirely,
                // not merely hidden. Otherwise the translation name is appended to the row text.
                if (loc.tr>=0 && App.isTrVisible(loc.tr)) extstr = " (" + App.trname(loc.tr) + ")";
                else return;
            } else if (hi.iconname.equals("lmpub")) {
                okadd = App.settings.hipubs;
                if (hi.gotostr.startsWith("pp/")) {
                    // Publication entries with a "pp/" target are dropped while
                    // ModeInsight.isAvailable is zero or less.
                    if (ModeInsight.isAvailable<=0) return;
                }
            }
            if (!App.settings.hisongs && hi.iconname.equals("lmsongs")) okadd = false;
            if (!App.settings.hiadds && hi.isAddition()) okadd = false;
            // The icon bytes are read once by reflection from a static field named after iconname
            // and cached on the entry for later popups.
            if (hi.icon==null) hi.icon = (byte[]) V.class.getDeclaredField(hi.iconname).get(null);
            final LinearLayout l = new LinearLayout(ctx);
            l.setMinimumHeight(Utils.const_dp2pix56);
            l.setOrientation(LinearLayout.HORIZONTAL);
            l.setGravity(Gravity.CENTER);
            l.setWeightSum(1.f);
            int textcolor = ModeBase.setPressableBg(l,true);
            VectorDrawable vd = new VectorDrawable(hi.icon, textcolor);
            // Stores a return point before navigating so the user can come back. The dialog comes
            // from lh's tag, which exec sets after summon, before any click can happen.
            l.setOnClickListener(v -> {
                MainActivity.storeReturnPoint();
                MainActivity.navto(hi.getBundle());
                ((AlertDialog)lh.getTag()).dismiss();
            });
            View icon = new View(ctx);

            Utils.setBg(icon, vd);
            LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(Utils.const_dp2pix48/2,Utils.const_dp2pix48/2);
            lp.leftMargin = Utils.const_dp2pix10;
            lp.rightMargin = Utils.const_dp2pix10;
            l.addView(icon, lp);
            TextView ttxt = new TextView(ctx);
            ttxt.setPadding(Utils.const_dp2pix5,Utils.const_dp2pix10,Utils.const_dp2pix5,Utils.const_dp2pix10);
            ttxt.setTextSize(16);
            ttxt.setGravity(Gravity.CENTER);
            ttxt.setTextColor(textcolor);
            // Descriptions containing '^' go through appendWithSpecialWords for special-word
            // formatting, and the translation suffix is appended after it.
            if (hi.desc.indexOf('^')>=0) {
                TextBuilder.ClickableText sp = new TextBuilder.ClickableText();
                sp.appendWithSpecialWords(null,hi.desc);
                sp.append(extstr);
                ttxt.setText(sp);
            } else {
                ttxt.setText(hi.desc+extstr);
            }
            lp = new LinearLayout.LayoutParams(0,-2);
            lp.weight=1;
            lp.rightMargin=Utils.const_dp2pix10;
            l.addView(ttxt, lp);
            // only the first 15 matching entries are shown
            if (numitems>=15) okadd = false;
            if (okadd) numitems++;
            final LinearLayout d = new LinearLayout(ctx);
            d.setOrientation(LinearLayout.VERTICAL);
            d.addView(l);
            View divider = new View(MainActivity.inst);
            divider.setBackgroundColor(0xff808080);
            d.addView(divider, new LinearLayout.LayoutParams(-1, Utils.DpToPix(1)));
            // Example: with 20 entries that all pass the filters, the newest 15 are visible and
            // the remaining 5 are added as GONE, so a later filter change can reveal them.
            if (!okadd) d.setVisibility(View.GONE);
            lh.addView(d);
            final Itm ni = new Itm();
            ni.hi = hi;
            ni.view = d;
            items.add(ni);
        } catch (Exception ignored) {}
    }
    /**
     * Adds one round toggle whose colour reflects the boolean Settings field named by setting. If
     * reading the field fails, it is treated as false.
     */
    private void addflt(final LinearLayout l, final byte[] icon, final String setting) {
        boolean b = false;
        try {
            final Field f = App.Settings.class.getField(setting);
            b = (Boolean)f.get(App.settings);
        } catch (Exception ignored) {}
        final ScaleButton toggle;
        final int c = b? 0xff000090 : 0xff444444;
        toggle = new ScaleButton(MainActivity.inst);
        toggle.setImage(icon, c);
        LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(Utils.const_dp2pix48,Utils.const_dp2pix48);
        lp.leftMargin = Utils.const_dp2pix10;
        lp.rightMargin = Utils.const_dp2pix10;
        l.addView(toggle, lp);
        ScaleButton.setAction(toggle, () -> {
            try {
                final Field f = App.Settings.class.getField(setting);
                boolean b1 = !(Boolean) f.get(App.settings);
                f.set(App.settings, b1);
                toggle.setImage(icon, b1 ? 0xff000090 : 0xff444444);
                App.settingsChanged();
            } catch (Exception ignored) {}
            // Recounts visibility from scratch in list order, newest first, with the same 15-row
            // cap. The LayoutTransition on the list animates the rows that appear or disappear.
            int i = 0;
            for (Itm ni: items) {
                boolean okadd = ni.hi.isVisible();
                if (i>=15) okadd = false;
                if (okadd) i++;
                ni.view.setVisibility(okadd?View.VISIBLE:View.GONE);
            }
        });
    }
    /**
     * Does nothing when there is no activity or history is turned off in settings. Settings
     * changed by the toggles are saved once, when the dialog is dismissed.
     */
    public static void exec() {
        if (MainActivity.inst == null || App.settings.nohist) return;
        final PopupBuilder pb = PopupBuilder.dayonly();
        final LinearLayout o = new LinearLayout(MainActivity.inst);
        o.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout f = new LinearLayout(MainActivity.inst);
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER);
        History h = new History();
        h.addflt(f, V.lmbible, "hibible");
        h.addflt(f, V.lmsongs, "hisongs");
        h.addflt(f, V.lmadd, "hiadds");
        h.addflt(f, V.lmpub, "hipubs");

        LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(-1,-2);
        lp.topMargin=Utils.const_dp2pix10;
        lp.bottomMargin=Utils.const_dp2pix10;

        o.addView(f, lp);
        View d1 = new View(MainActivity.inst);
        d1.setBackgroundColor(0xff808080);
        o.addView(d1, new LinearLayout.LayoutParams(-1, Utils.DpToPix(1)));

        final ScrollView hl = new ScrollView(MainActivity.inst);
        final LinearLayout lh = new LinearLayout(MainActivity.inst);
        final LayoutTransition lt = new LayoutTransition();
        lh.setLayoutTransition(lt);
        lh.setGravity(Gravity.CENTER);
        lh.setOrientation(LinearLayout.VERTICAL);
        hl.addView(lh, new FrameLayout.LayoutParams(-1, -2));
        // Iterates from the end of App.history so the newest entries come first and win the 15
        // visible slots.
        for (int i = App.history.size()-1;i>=0;i--) h.add(lh, App.history.get(i));
        o.addView(hl);
        pb.setView(o);
        pb.customTitle(App.gets(R.string.s_popup_history), 0);
        pb.setOnDismissListener(dialog -> App.saveSettingsIfChanged(false));
        AlertDialog ad = pb.summon();
        // The tag is read by each row's click listener to dismiss this dialog.
        lh.setTag(ad);
    }
}
