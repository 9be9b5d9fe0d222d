/*
 * Shows the start screen: quick buttons and main buttons that each move to another mode through
 * its entry-point bundle, plus an optional daily-verse panel. It sets its own colour both when
 * built and when selected, offers no right menu and leaves the back press unhandled. Its optional
 * parts depend on settings: history is hidden when nohist is set, the Insight button appears when
 * ModeInsight.isAvailable is positive, and night mode swaps the colours.
 */
package dranonex.nwassistant;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.ScaleButton;
import dranonex.nwassistant.popups.Bookmarks;
import dranonex.nwassistant.popups.History;

public class ModeStart extends ModeBase implements MainActivity.Nav
{
    /**
     * Returns the shared current mode only when it is a start screen, otherwise null.
     */
    public static ModeStart instance()
    {
        if(self != null && self.get() instanceof ModeStart)
            return (ModeStart) self.get();
        else
            return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public boolean onBackPressed(boolean is_ctr)
    {
        // Always false, so the back press is left to the caller.
        return false;
    }
    @Override
    public void selected()
    {
        // No drawer item matches the start screen, hence -1.
        MainActivity.navm_current = -1;
        Colors.set_mode_color(App.settings.nightmode ? 0xff303030 : 0xff8080AA);
        setSysColor();
    }
    @Override
    public int fontSize()
    {
        return 16;
    }
    @Override
    public Bundle getReturnPoint()
    {
        Bundle b = new Bundle();
        b.putString("mode", "Start");
        onSaveInstanceState(b);
        return b;
    }
    @Override
    public boolean setupRightMenu(LinearLayout menu)
    {
        return false;
    }

    /**
     * Wires a plain button to run the action on click and applies the shared button look.
     */
    private void btn(View v, Runnable act)
    {
        v.setOnClickListener(a -> act.run());
        Utils.setButtonApperance(v, false);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The mode colour is set here as well as in selected(), before the views are built.
        Colors.set_mode_color(App.settings.nightmode ? 0xff303030 : 0xff8080AA);
        View rootView = inflater.inflate(R.layout.fragment_start, container, false);

        ScaleButton b = rootView.findViewById(R.id.quick_search);
        b.setImage(V.qs, 0xFF6E868A);
        ScaleButton.setAction(b, () -> MainActivity.navto(ModeBibleSearch.buildEntryPoint()));

        b = rootView.findViewById(R.id.quick_bookmarks);
        b.setImage(V.qbm, 0xFF6E868A);
        ScaleButton.setAction(b, () -> new Bookmarks().exec());

        b = rootView.findViewById(R.id.quick_zam);
        b.setImage(V.qz, 0xFF6E868A);
        ScaleButton.setAction(b, () -> MainActivity.navto(ModeZam.buildEntryPoint()));

        b = rootView.findViewById(R.id.quick_hist);
        // With history turned off, the history quick button is removed from the layout entirely.
        if(App.settings.nohist)
        {
            b.setVisibility(View.GONE);
        }
        else
        {
            b.setImage(V.history, 0xFF6E868A);
            ScaleButton.setAction(b, History::exec);
        }

        btn(rootView.findViewById(R.id.button_bib), () -> MainActivity.navto(ModeBible.buildEntryPoint()));
        btn(rootView.findViewById(R.id.button_songs), () -> MainActivity.navto(ModeSongs.buildEntryPoint()));
        btn(rootView.findViewById(R.id.button_addition), () -> MainActivity.navto(ModeAddition.buildEntryPoint()));
        btn(rootView.findViewById(R.id.button_rs), () -> MainActivity.navto(ModeReasoning.buildEntryPoint()));
        // This call runs before ModeInsight.isAvailable is checked, and the Insight button stays
        // in its layout state unless that value is positive.
        App.findOtherTranslations();
        View pp = rootView.findViewById(R.id.button_pp);
        if(ModeInsight.isAvailable > 0)
        {
            btn(pp, () -> MainActivity.navto(ModeInsight.buildEntryPoint()));
            pp.setVisibility(View.VISIBLE);
        }

        MainActivity.inst.applytoolbar(null);

        // A null pretext means no daily verse is shown, and its background panel stays in its
        // layout state.
        TextBuilder.ClickableText s = App.getDailyVersePretext(true, App.settings.nightmode ? 0xFFA0BA40 : 0xFF306A10);
        if(s != null)
        {
            BibleTextView t = rootView.findViewById(R.id.dv);
            t.setClickableBg();
            t.setTextColor(App.settings.nightmode ? 0xffffffff : 0xff000000);
            t.setGravity(Gravity.CENTER);
            t.setTypeface(App.getTypeface(App.FF_BIBLE_TEXT));
            t.setText(s);
            // Tapping anywhere in the verse opens the daily verse screen and consumes the touch.
            t.clickHandler = (v1, x, y, o) ->
            {
                MainActivity.navto(ModeDailyVerse.buildEntryPoint(true));
                return true;
            };
            View bg = rootView.findViewById(R.id.dvbg);
            bg.setVisibility(View.VISIBLE);
            Utils.setBg(bg, new ArticleCore.RamkaWhole());
        }

        // In night mode, a dark background and white publication label text replace the layout
        // defaults.
        if(App.settings.nightmode)
        {
            rootView.setBackgroundColor(0xFF333333);
            ((TextView)rootView.findViewById(R.id.pubt)).setTextColor(0xffffffff);
        }

        return rootView;
    }
}
