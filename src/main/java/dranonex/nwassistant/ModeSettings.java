/*
 * Builds the settings screen: a tab strip over a pager whose pages are either reflected lists of
 * App.Settings fields or fixed pages for fonts, translation order, import/export and app info.
 * Reflected pages read each field's App.Editable annotation for tab, order and label, build an
 * enum menu, range slider, colour picker or switch for it, and write changes straight back into
 * App.settings through the Field. Switches can show or hide dependent rows, and titled groups fold
 * rows away. Export writes settings, plan notes and sticky notes as tagged text lines with Base64
 * values; import parses the same text, merges plan notes (asking on conflicts), bookmarks and
 * sticky notes with the current data, then reloads settings through App.loadSettings and rebuilds
 * the UI. Leaving the screen saves changed settings and navigates to the stored return point.
 */
package dranonex.nwassistant;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

import dranonex.nwassistant.bits.OpenBitSet;
import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.ModTabLayout;
import dranonex.nwassistant.ctls.SmoothCheckBox;
import dranonex.nwassistant.drawables.VectorDrawable;
import dranonex.nwassistant.popups.ConflictResolver;
import dranonex.nwassistant.popups.PopupBuilder;
import dranonex.nwassistant.spans.VectorSpan;

public class ModeSettings extends ModeBase implements MainActivity.Nav {
    /**
     * Kept in step with the tab strip so onSaveInstanceState, and through it getReturnPoint, can
     * reopen the same page.
     */
    private int lastselectedtab = 0;
    /**
     * Bundle of the mode to go back to; restored from the "srp" key in onCreateView and passed to
     * MainActivity.navto on back or toolbar navigation.
     */
    public Bundle returnpoint;

    /**
     * Returns the active mode only while the shared self reference holds a ModeSettings, so
     * callers such as refreshFontsTab and the clipboard import get null otherwise.
     */
    public static ModeSettings instance() {
        if (self!=null && self.get() instanceof ModeSettings)
            return (ModeSettings)self.get();
        else
            return null;
    }

    /**
     * Minimal navigation bundle whose "mode" value selects this screen; getReturnPoint adds the
     * tab and return point to it.
     */
    public static Bundle buildEntryPoint() {
        Bundle params = new Bundle();
        params.putString("mode", "Settings");
        return params;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys "tab" and "srp" are the ones onCreateView reads back, either from saved state
        // or from the creation arguments.
        outState.putInt("tab", lastselectedtab);
        outState.putBundle("srp", returnpoint);
    }

    @Override
    public boolean onBackPressed(boolean isAltMenu) {
        // Changed settings are flushed before leaving so the screen being returned to sees them.
        App.saveSettingsIfChanged(false);
        MainActivity.navto(returnpoint);
        App.saveSettingsIfChanged(false);
        return true;
    }

    @Override
    public void selected() {
        // Switches the drawer selection and the shared colour slots to the settings palette; on
        // API 21 and later the status bar, navigation bar and recents entry also take the darker
        // settings colour.
        MainActivity.navm_current = R.id.nav_settings;
        Colors.c_mode_main = App.getResColor(R.color.settings_title_bg);
        Colors.c_dialog_title = App.getResColor(R.color.settings_title_bg);
        Colors.c_text_on_main = App.getResColor(R.color.white);
        if (Build.VERSION.SDK_INT >= 21) {
            MainActivity.inst.getWindow().setNavigationBarColor(App.getResColor(R.color.settings_title_bgd));
            MainActivity.inst.getWindow().setStatusBarColor(App.getResColor(R.color.settings_title_bgd));
            MainActivity.inst.setTaskDescription(new ActivityManager.TaskDescription(null, null, App.getResColor(R.color.settings_title_bgd)));
        }
    }

    @Override
    public int fontSize() {
        return 16;
    }

    @Override
    public Bundle getReturnPoint() {
        // An entry point plus this screen's saved state, so navigating to it reopens the selected
        // tab with the same return point.
        Bundle res = buildEntryPoint();
        onSaveInstanceState(res);
        return res;
    }

    /**
     * Animates a view from almost zero to its natural height over 100 ms. Measuring with the
     * parent's exact width and an unspecified height gives the wrapped height the view will need.
     * The height starts at 1 pixel, which also replaces any height left behind by collapse.
     */
    private static void expand(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets the height to targetHeight times progress, so a target of 200 px
                // at progress 0.5 gives 100; the final frame switches to WRAP_CONTENT so the view
                // can follow later content changes.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(100);
        v.startAnimation(a);
    }

    /**
     * Shrinks a view from its last measured height to nothing over 100 ms and then marks it GONE.
     * The layout height keeps its last frame's value, which expand overwrites before showing the
     * view again.
     */
    private static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }
                else{
                    // For example an initial height of 120 at progress 0.25 gives 120 - 30 = 90.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(100);
        v.startAnimation(a);
    }

    /**
     * Parses a line like "iabc=18": the key is the text between the leading type letter and the
     * first '=' ("abc"), the value everything after it. A non-number throws NumberFormatException,
     * which decodeSettingsOrNull turns into a failed import; a line without '=' is ignored.
     */
    private static void parseInt(Bundle out, String line){
        int idx = line.indexOf('=');
        if (idx<0) return;
        int val = Integer.parseInt(line.substring(idx+1));
        out.putInt(line.substring(1, idx), val);
    }

    /**
     * Same key rule as parseInt; only the exact text "1" after '=' gives true, so "bflag=1" stores
     * true while "bflag=0" or "bflag=true" store false.
     */
    private static void parseBool(Bundle out, String line){
        int idx = line.indexOf('=');
        if (idx<0) return;
        out.putBoolean(line.substring(1, idx), line.substring(idx+1).equals("1"));
    }

    /**
     * Returns null when the line has no '=', an empty name when '=' comes first (the nameless
     * array element form "=[...]"), and otherwise the text after the type letter, so "sabc=[..."
     * gives "abc".
     */
    private static String justGetName(String line){
        int idx = line.indexOf('=');
        if (idx<0)
            return null;
        else
            if (idx==0) {
                return "";
            }
            else
                return line.substring(1, idx);
    }

    // Lines after the "nwa-settings" marker: i<name>=<int>, b<name>=0|1, s<name>=[base64],
    // a<name>=<count> followed by <count> lines =[base64]; a base64 value may span several lines.
    private static Bundle decodeSettings(String zap){
        // Anything before the marker is skipped, so the text may arrive wrapped in other words
        // such as a share message; the 12 added to the index is the length of "nwa-settings".
        if (zap==null) return null;
        Bundle res = null;
        int i = zap.indexOf("nwa-settings");
        if (i<0) return null;
        // Splitting on '\n' drops empty tokens and each token is trimmed, so blank lines, stray
        // spaces and carriage returns between entries do not matter.
        StringTokenizer st = new StringTokenizer(zap.substring(i+12), "\n");
        Bundle out = new Bundle();
        // Parser state: zname is non-null while a Base64 value is still open and sb collects it;
        // sar, sarlen, sarname and cursize describe the string array being filled, with cursize
        // counting elements stored so far.
        String zname = null;
        StringBuilder sb = null;
        String[] sar = null;
        int sarlen = -1;
        String sarname = null;
        int cursize = 0;

        while(st.hasMoreTokens()){
            String line = st.nextToken().trim();
            if (line.length() == 0) continue;

            // While a value is open each line is appended after a newline until one contains ']'.
            // Base64.DEFAULT, used by the exporter, wraps long output and ends it with a newline,
            // so "hi" is written as "sx=[aGk=" with "]" on the next line; here the second line
            // completes sb to "aGk=\n]", which is cut at the bracket and decoded.
            if (zname!=null) {
                sb.append("\n");
                sb.append(line);
                int nextend = sb.indexOf("]");
                if (nextend>0) {
                    sb.setLength(nextend);
                    byte[] d = Base64.decode(sb.toString(), Base64.DEFAULT);
                    // An open array takes each finished value as its next element; the array is
                    // put into the result only once all sarlen elements have arrived, so a
                    // truncated array is dropped.
                    if (sar==null)
                        out.putString(zname, new String(d));
                    else {
                        sar[cursize++] = new String(d);
                        if (cursize==sarlen){
                            out.putStringArray(sarname, sar);
                            sar = null;
                            sarname = null;
                            cursize = 0;
                        }
                    }
                    zname = null;
                }
            }
            else {
                // Outside a value the first character selects the entry type; lines starting with
                // any other character are skipped.
                char ch = line.charAt(0);
                switch(ch) {
                    case 'i':
                        parseInt(out, line);
                        break;
                    case 'b':
                        parseBool(out, line);
                        break;
                    case 's':
                    // Both a named string "s<name>=[" and a nameless array element "=[" open a
                    // Base64 value, whose text starts right after "=[".
                    case '=':
                        int idx = line.indexOf("=[");
                        if (idx < 0) break;
                        zname = justGetName(line);
                        if (zname==null) break;
                        sb = new StringBuilder(line.substring(idx + 2));
                        int nextend = sb.indexOf("]");
                        // When the closing bracket is on the same line the value is finished at
                        // once, with the same string-or-array-element choice as for continued
                        // values.
                        if (nextend >= 0) {
                            sb.setLength(nextend);
                            byte[] d = Base64.decode(sb.toString(), Base64.DEFAULT);
                            if (sar==null)
                                out.putString(zname, new String(d));
                            else {
                                // While an array is being filled, a named string that completes on
                                // its own line makes the whole decode return null, so array
                                // elements must use the nameless "=[" form.
                                if (idx>0)
                                    return null;
                                sar[cursize++] = new String(d);
                                if (cursize==sarlen){
                                    out.putStringArray(sarname, sar);
                                    sar = null;
                                    sarname = null;
                                    cursize = 0;
                                }

                            }
                            zname = null;
                        }
                        break;
                    // "a<name>=<count>" starts an array filled from the following "=[" values; a
                    // count of zero or less creates no array, so that name is absent from the
                    // result. A non-numeric count throws NumberFormatException.
                    case 'a':
                        int idxsz = line.indexOf('=');
                        if (idxsz<0) break;
                        int preli = Integer.parseInt(line.substring(idxsz+1));
                        if (preli>0) {
                            sarname = line.substring(1, idxsz);
                            sarlen = preli;
                            sar = new String[preli];
                            cursize = 0;
                        }
                }
            }

        }
        // Input holding the marker but no recognised entries yields null, which doImport reports
        // as nothing to import.
        if (out.size()!=0) return out;
        return res;
    }

    /**
     * One plan whose note differs between the current settings and the imported text; index is the
     * plan number, data1 holds the current note and data2 the imported one.
     */
    static class ConflictPlanNote extends ConflictResolver.Conflict {
        int index;
        ConflictPlanNote(int index, String title, String d1, String d2) {
            this.index = index;
            this.title = title;
            data1 = d1;
            data2 = d2;
        }

        @Override
        public String resolve(String dflt) {
            return "p"+index+"|"+super.resolve("\n");
        }

        @Override
        public void setupViewText(BibleTextView b) {
            // Shows the compared notes with App.setupFont flags FF_ADDI plus face, size and
            // spacing, and Utils.const_dp2pix10 padding on every side.
            App.setupFont(b, App.FF_ADDI | App.FF_APPLY_FACE | App.FF_APPLY_SIZE | App.FF_APPLY_SPACING);
            b.setPadding(Utils.const_dp2pix10, Utils.const_dp2pix10, Utils.const_dp2pix10, Utils.const_dp2pix10);
        }

        @Override
        public String listtitle() {
            return App.gets(R.string.s_set_import_conflict_plans);
        }
    }

    /**
     * A NumberFormatException from an int entry or an array count makes the import fail as null
     * instead of applying part of the text.
     */
    private static Bundle decodeSettingsOrNull(String zap){
        try {
            return decodeSettings(zap);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Entry for both clipboard and file import: decodes the text, toasts msg_noimport when it is
     * not a settings export, and otherwise merges plan notes before handing off to the Bundle
     * overload. Plan notes are strings "p<plan>|<note>"; the plan count and titles come from the
     * leading byte and title records of R.raw.zdata.
     */
    public void doImport(String zap, int msg_noimport){
        Bundle decoded = decodeSettingsOrNull(zap);
        if (decoded==null) {
            App.toast(msg_noimport);
            return;
        }

        ArrayList<ConflictResolver.Conflict> conflicts = new ArrayList<ConflictResolver.Conflict>();
        ArrayList<String> resolvedPlanNotes = new ArrayList<String>();
        String[] planNotes = decoded.getStringArray("plansnotes");
        if (planNotes!=null && planNotes.length>0){
            Utils.Reader r = new Utils.Reader(R.raw.zdata);
            int numTypes = r.readByte();
            String[] plannames = new String[numTypes];
            for(int i=0;i<numTypes;++i) {
                plannames[i] = ModeAddition.loadPlanTitle(r);
            }

            // curnotes holds the current note and curnotesi the imported one for each plan id; a
            // later string with the same id overwrites an earlier one.
            String[] curnotes = new String[numTypes];
            String[] curnotesi = new String[numTypes];
            if (App.settings.plansnotes!=null)
                for (String ss: App.settings.plansnotes) {
                    int idx = ss.indexOf('|');
                    int planid = Integer.parseInt(ss.substring(1, idx));
                    if (planid<0 || planid>=numTypes) continue;
                    curnotes[planid] = ss.substring(idx+1);
                }
            for (String ss: planNotes){
                int idx = ss.indexOf('|');
                // An imported string without '|' after its prefix letter, or with a non-numeric
                // id, is skipped rather than failing the import; ids outside 0..numTypes-1 are
                // dropped too.
                if (idx<1) continue;
                int planid;
                try {
                    planid = Integer.parseInt(ss.substring(1, idx));
                } catch (NumberFormatException e) {
                    continue;
                }
                if (planid<0 || planid>=numTypes) continue;
                curnotesi[planid] = ss.substring(idx+1);
            }

            // Plans are compared slot by slot: current p3|A with imported p3|A keeps one copy,
            // p3|A against p3|B becomes a conflict, and a note present on only one side is kept as
            // it is.
            for (int idx = 0; idx<numTypes; ++idx)
                if (curnotes[idx]!=null && curnotesi[idx]!=null){
                    if (curnotes[idx].equals(curnotesi[idx]))
                        resolvedPlanNotes.add("p"+idx+"|"+curnotes[idx]);
                    else
                        conflicts.add(new ConflictPlanNote(idx, plannames[idx], curnotes[idx], curnotesi[idx]));
                }
                else
                    if (curnotes[idx]!=null){
                        resolvedPlanNotes.add("p"+idx+"|"+curnotes[idx]);
                    }
                    else
                    if (curnotesi[idx]!=null){
                        resolvedPlanNotes.add("p"+idx+"|"+curnotesi[idx]);
                    }
        }
        else {
            // Without imported plan notes the current list is carried over unchanged, because the
            // Bundle overload replaces "plansnotes" with the resolved list.
            if (App.settings.plansnotes!=null)
                for (String ss: App.settings.plansnotes) {
                    resolvedPlanNotes.add(ss);
                }
        }

        // With conflicts the import waits for the resolver UI; its callback appends each chosen
        // note to the resolved list and only then applies the decoded Bundle.
        if (conflicts.size()>0)
            ConflictResolver.exec(conflicts, ()->{
                for (ConflictResolver.Conflict ci: conflicts)
                    if (ci instanceof ConflictPlanNote) {
                        resolvedPlanNotes.add(ci.resolve(null));
                    }
                doImport(decoded, resolvedPlanNotes);
                return;
                });
        else
            doImport(decoded, resolvedPlanNotes);
    }

    /**
     * Finishes an import: turns the resolved plan notes into the "plansnotes" array, merges
     * bookmarks into the decoded Bundle and sticky notes into the live marks, then loads settings
     * from the Bundle, saves them and rebuilds the UI.
     */
    private void doImport(Bundle decoded, ArrayList<String> resolvedPlanNotes){
        ArrayList<String> resolvedBookmarks = null;
        boolean stickyDirty = false;

        String[] tmpx = new String[resolvedPlanNotes.size()];
        int z=0;
        for(String s: resolvedPlanNotes) tmpx[z++] = s;

        decoded.remove("plansnotes");
        decoded.putStringArray("plansnotes", tmpx);

        // Bookmarks are newline-separated lines. Without imported ones the current text is put
        // back so the load keeps it; otherwise current lines come first and imported lines are
        // appended unless already present, so current "a\nb" plus imported "b\nc" gives "a\nb\nc".
        String bu = decoded.getString("bookmarks");
        if (bu==null)
            decoded.putString("bookmarks", App.settings.bookmarks);
        else {
            resolvedBookmarks = new ArrayList<>();

            StringTokenizer stin = new StringTokenizer(App.settings.bookmarks, "\n");
            while (stin.hasMoreTokens()){
                String b = stin.nextToken();
                resolvedBookmarks.add(b);
            }

            stin = new StringTokenizer(bu, "\n");
            while (stin.hasMoreTokens()){
                String b = stin.nextToken();
                if (resolvedBookmarks.indexOf(b)<0)
                    resolvedBookmarks.add(b);
            }

            bu = "";
            for (String b: resolvedBookmarks)
                bu += b + "\n";
            // Drops the trailing separator added by the join; an empty list stays an empty string.
            if (bu.length()>0)
                bu = bu.substring(0, bu.length()-1);
            decoded.remove("bookmarks");
            decoded.putString("bookmarks", bu);
        }

        // Each imported mark is offered to the existing marks through isTryMerge; one that merges
        // is dropped and flags the list for cleanup, and one that merges nowhere is appended to
        // App.vmarks.
        String[] stbu = decoded.getStringArray("stickynotes");
        if (stbu!=null && stbu.length>0) {
            stickyDirty = false;
            for (String sti: stbu) {
                App.VerseMark vsr = new App.VerseMark(sti);

                for (App.VerseMark ms: App.vmarks){
                    if (ms.isTryMerge(vsr)) {
                        vsr = null;
                        stickyDirty = true;
                        break;
                    }
                }

                if  (vsr!=null) {
                    App.vmarks.add(vsr);
                }
            }

            // After merges the list is sorted and neighbours are merged again; a removed mark that
            // already has a database id above 0 is queued in App.vmarks2del, and ii steps back so
            // the surviving mark is compared with its new neighbour.
            if (stickyDirty) {
                Collections.sort(App.vmarks);
                for (int ii =0; ii<App.vmarks.size()-1; ii++){
                    App.VerseMark next = App.vmarks.get(ii+1);
                    if (App.vmarks.get(ii).isTryMerge(next)) {
                        if (next.id>0)
                        {
                            if (App.vmarks2del==null)
                                App.vmarks2del = new ArrayList<>();
                            App.vmarks2del.add(next.id);
                        }
                        App.vmarks.remove(ii+1);
                        ii--;
                    }
                }
            }
            // A non-empty sticky import triggers the history reload, tag rebuild and database save
            // below even when nothing merged.
            stickyDirty = true;
        }

        // Every setting is read from the decoded bundle. A name missing from it keeps its current
        // value, which loadSettings passes in.
        App.loadSettings(new App.SetsLoad() {
            @Override
            public int loadInt(String name, int def) {
                return decoded.getInt(name, def);
            }

            @Override
            public boolean loadBool(String name, boolean def) {
                return decoded.getBoolean(name, def);
            }

            @Override
            public String loadString(String name, String def) {
                return decoded.getString(name, def);
            }

            @Override
            public String[] loadStringArray(String name, String[] def) {
                String[] r = decoded.getStringArray(name);
                if (r!=null) return r;
                return def;
            }
        });

        // Verse-mark state is reloaded, rebuilt and written to the database only when sticky notes
        // were imported.
        if (stickyDirty) {
            App.loadHistory();
            App.rebuildVerseTags();
            App.saveVerseMarksToDB();
        }

        // The imported values are written at once and the whole UI is rebuilt so every screen
        // picks them up.
        App.saveSettingsNow();
        MainActivity.inst.reinitUI();

        App.toast(R.string.s_toast_successimp);
    }

    /**
     * Reaches the font page through the live screen and the weak reference kept by the pager
     * adapter; nothing happens when the screen or the page is gone.
     */
    public static void refreshFontsTab() {
        if (instance()!=null && instance().fontstab!=null && instance().fontstab.get()!=null)
            instance().fontstab.get().refreshlist();
    }

    /**
     * Set by Adapter.getItem for the App.STAB_FONTS position and held weakly so a page the pager
     * discards can be collected.
     */
    private WeakReference<FontsTab> fontstab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        // Saved state wins over the creation arguments, so a recreated fragment restores the tab
        // the user was on rather than the one it was opened with.
        Bundle args = savedState;
        if (args==null) {
            args = getArguments();
        }

        int tab = 0;
        if (args!=null) {
            tab = args.getInt("tab", 0);
            lastselectedtab = tab;
            Bundle srp = args.getBundle("srp");
            // A missing "srp" leaves any return point already set in place.
            if (srp!=null) {
                returnpoint = srp;
            }
        }

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        AppBarLayout appbar = (AppBarLayout)view.findViewById(R.id.appbar);
        if (appbar!=null) appbar.setExpanded(true, true);

        viewPager = (ViewPager)view.findViewById(R.id.viewpager);

        if (viewPager!=null) {
            Adapter adapter = new Adapter(getChildFragmentManager());

            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(tab, false);
        }

        // The tab strip mirrors the pager's titles; its listener only records the chosen position
        // for saving.
        final TabLayout tabLayout = (ModTabLayout)view.findViewById(R.id.settabs);
        tabLayout.setupWithViewPager(viewPager);

        TabLayout.OnTabSelectedListener tablis = new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                lastselectedtab = tab.getPosition();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        };
        tabLayout.addOnTabSelectedListener(tablis);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView tt = (TextView)view.findViewById(R.id.toolbartext);
        tt.setText(R.string.s_settings);

        MainActivity.inst.applytoolbar(toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Same save-then-navigate step as onBackPressed, for the toolbar arrow.
        toolbar.setNavigationOnClickListener(v -> {
            App.saveSettingsIfChanged(false);
            MainActivity.navto(returnpoint);
        });

        // Removes any items from the toolbar menu so the settings screen shows no actions.
        toolbar.getMenu().clear();

        tabLayout.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * FragmentStatePagerAdapter creates pages on demand and may drop and recreate them; the page
     * count and titles both come from R.array.settabs.
     */
    class Adapter extends FragmentStatePagerAdapter {
        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions App.STAB_FONTS to App.STAB_INFO are fixed special tabs, and any other position is a reflected
            // settings page with that index. The titles in R.array.settabs must follow this order.
            if (position==App.STAB_FONTS){
                FontsTab re = null;
                // A font page that is still alive is handed back so refreshFontsTab and the pager
                // refer to the same fragment.
                if (fontstab!=null) re = fontstab.get();
                if (re!=null) return re;
                re = new FontsTab();
                fontstab = new WeakReference<FontsTab>(re);
                return re;
            }
            if (position==App.STAB_TRANSLATES)
                return new TranslatesTab();
            if (position==App.STAB_IMPORT_EXPORT)
                return new ExportImportTab();
            if (position==App.STAB_INFO)
                return new InfoTab();

            // Any other position becomes a reflected page listing the App.Settings fields whose
            // Editable tab equals that position.
            SettingsTab re = new SettingsTab();
            re.index = position;
            return re;
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.settabs).length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String []names = getResources().getStringArray(R.array.settabs);
            return names[position];
        }
    }

    /**
     * State of one collapsible titled group: expanded says whether the title is open, group lists
     * the rows added under it in order, and bit i of bs says whether row i is currently allowed by
     * its switches. Each row's tag points back here so GroupSwitch can update its bit.
     */
    static class GroupTitle {
        boolean expanded = false;
        ArrayList<WeakReference<View>> group = new ArrayList<>();
        OpenBitSet bs = new OpenBitSet();

        /**
         * Records a switch's decision for one row, found by identity; a view not in this group
         * changes nothing.
         */
        final void updateVisibility(View expview, boolean vis) {
            for (int i=0; i<group.size(); i++)
                if (group.get(i).get()==expview) {
                    if (vis)
                        bs.set(i);
                    else
                        bs.clear(i);
                    break;
                }
        }

        static void showhide(View v, boolean vis){
            if (v==null)
                return;
            if (vis)
                expand(v);
            else
                collapse(v);
        }

        /**
         * Toggles the group: rows that their switch hides are set GONE at once, and allowed rows
         * are animated open or closed.
         */
        final void onClick() {
            expanded = !expanded;
            int i = 0;
            for (WeakReference<View> wr: group) {
                if (!bs.get(i)) {
                    View v = wr.get();
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                else
                    showhide(wr.get(), expanded);
                i++;
            }
        }

        /**
         * A new row starts allowed, with its bit set at its index, and takes the group's current
         * visibility; the tag lets GroupSwitch.showhide find this title.
         */
        final void addView(View expview) {
            expview.setVisibility(expanded ? View.VISIBLE : View.GONE);

            bs.set(group.size());
            group.add(new WeakReference<View>(expview));
            expview.setTag(this);
        }
    }

    /**
     * A boolean setting whose App.Checked and App.Unchecked annotations list the order numbers of
     * rows on the same tab that are shown only while it is on, or only while it is off. The views
     * of those rows are collected as they are built so toggling the switch can show or hide them.
     */
    static class GroupSwitch extends SetItem {
        int[] onChecked;
        ArrayList<WeakReference<View>> onCheckedViews;
        int[] onUnchecked;
        ArrayList<WeakReference<View>> onUncheckedViews;

        GroupSwitch(Field f, App.Editable edt){
            super(f, edt, null);
            App.Unchecked onUn = f.getAnnotation(App.Unchecked.class);
            if (onUn!=null)
                onUnchecked = onUn.value();
            App.Checked onCh = f.getAnnotation(App.Checked.class);
            if (onCh!=null)
                onChecked = onCh.value();
        }

        /**
         * Adds a weak reference to v unless v is already listed, reusing the first slot whose view
         * has been collected, so rebuilding a page does not grow the list endlessly.
         */
        static void addview(ArrayList<WeakReference<View>> viewlist, View v){
            int fi = -1;
            int c = viewlist.size();
            for (int idx= 0; idx<c; idx++) {
                View ii = viewlist.get(idx).get();
                if (ii==null) {
                    if (fi<0) fi = idx;
                }
                else {
                    if (ii==v) return;
                }
            }
            if (fi>=0)
                viewlist.set(fi, new WeakReference<View>(v));
            else
                viewlist.add(new WeakReference<View>(v));
        }

        /**
         * Shows or hides one dependent row. For a row in a titled group the switch's choice is
         * stored in the group first; while the group is collapsed the row just stays GONE and the
         * stored bit decides what happens when the title is opened.
         */
        static void showhide(View v, boolean vis){
            if (v==null)
                return;
            if (v.getTag()!=null && v.getTag() instanceof GroupTitle) {
                GroupTitle gt = (GroupTitle) v.getTag();
                gt.updateVisibility(v, vis);

                if (!gt.expanded) {
                    v.setVisibility(View.GONE);
                    return;
                }
            }

            if (vis)
                expand(v);
            else
                collapse(v);
        }

        /**
         * Applies a new switch state: rows listed for unchecked get the opposite of vis, rows
         * listed for checked get vis.
         */
        void showhide(boolean vis) {
            if (onUncheckedViews!=null)
                for(WeakReference<View>vr: onUncheckedViews){
                    showhide(vr.get(), !vis);
                }
            if (onCheckedViews!=null)
                for(WeakReference<View>vr: onCheckedViews){
                    showhide(vr.get(), vis);
                }
        }

        /**
         * Called for each row as it is built, with that row's item. Rows on another tab are
         * ignored; the switch field's current value sets the row's first visibility, and the row
         * is registered in the list whose order number matches. Unchecked is tried first and a row
         * joins at most one list; a failed read of the field counts as off.
         */
        void showhide(View v, SetItem changedOption) {
            if (edt.tab()!=changedOption.edt.tab()) return;

            boolean vis = false;
            try {
                vis = f.getBoolean(App.settings);
            }
            catch(Exception e){
            }

            if (onUnchecked!=null)
                for (int u: onUnchecked)
                    if (u==changedOption.edt.order()) {
                        showhide(v, !vis);
                        if (onUncheckedViews==null)
                            onUncheckedViews = new ArrayList<>();
                        addview(onUncheckedViews, v);
                        return;
                    }
            if (onChecked!=null)
                for (int u: onChecked)
                    if (u==changedOption.edt.order()) {
                        showhide(v, vis);
                        if (onCheckedViews==null)
                            onCheckedViews = new ArrayList<>();
                        addview(onCheckedViews, v);
                        return;
                    }
        }
    }

    /**
     * Binds one annotated App.Settings field to its control: f is read and written on the live
     * App.settings by reflection, edt supplies tab, order and label, and def is the field's value
     * in a freshly built App.Settings.
     */
    static class SetItem implements Comparable<SetItem>{
        final Field f;
        App.Editable edt = null;
        Object def;

        SetItem(Field t, App.Editable e, Object def) {
            f = t;
            edt = e;
            this.def = def;
        }

        /**
         * Failures of reflective access are swallowed and give null.
         */
        @Nullable Object getCurValue() {
            try {
                return f.get(App.settings);
            }
            catch (Exception e) {
            }
            return null;
        }

        /**
         * Failed writes are swallowed, so a value of the wrong type leaves the setting unchanged.
         */
        void setValue(Object val) {
            try {
                f.set(App.settings, val);
            }
            catch (Exception e) {
            }
        }

        /**
         * Sorts rows by the low 8 bits of Editable.order, so order 0x105 sorts as 5 and comes
         * before 0x007.
         */
        public int compareTo(SetItem other){
            return Integer.compare(edt.order()&255, other.edt.order()&255);
        }
    }

    /**
     * Builds a row's label. Text before '|' is the black title and the part after it a smaller,
     * indented, dark blue hint, with the '|' turned into a newline: for "Title|hint" the bar at 5
     * is replaced, the title spans 0..5 and the hint styles start at 6. Without '|', a field whose
     * App.TypeInterp class implements App.EditableValue gets an extra styled line with its current
     * value in readable form.
     */
    private static SpannableStringBuilder setupText(String desc, Field f) {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append(desc);
        int i = desc.indexOf('|');
        if (i < 0) {
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // emptyEd ends true when the field has no TypeInterp or its class is not an
            // EditableValue; only otherwise is the current-value line added.
            boolean emptyEd = !f.isAnnotationPresent(App.TypeInterp.class);
            if (emptyEd ? false : !App.EditableValue.class.isAssignableFrom(f.getAnnotation(App.TypeInterp.class).value()))
                emptyEd = true;
            if (!emptyEd) {
                ss.append('\n');
                i = ss.length();
                ss.append("Текущее значение: ");
                ss.setSpan(new LeadingMarginSpan.Standard(Utils.const_dp2pix10, Utils.const_dp2pix10), i, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                try {
                    App.EditableValue ev = (App.EditableValue) f.getAnnotation(App.TypeInterp.class).value().newInstance();
                    ss.append(ev.humanReadableValue(f.get(App.settings)));
                } catch (Exception ex) {
                }
            }
        } else {
            ss.replace(i, i + 1, "\n");
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new LeadingMarginSpan.Standard(Utils.const_dp2pix10, Utils.const_dp2pix10), i + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = i + 1;
        }
        // i is still -1 only for a plain title without a value line, which then gets no hint
        // styling.
        if (i >= 0) {
            ss.setSpan(new RelativeSizeSpan(0.8f), i, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(0xFF002270), i, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Opens a menu with one entry per enum choice, the current value ticked through isIt, in one
     * exclusive checkable group. Picking an entry stores the value for that index, drops cached
     * typefaces when the choice is a font face, marks settings changed and redraws the label so
     * its current-value line updates.
     */
    static void onSettingsItemClick(final Button btn, final App.SomeEnum interpreter, final SetItem itm, final TextView labelText, final String desc, View v) {
        PopupMenu pm = new PopupMenu(MainActivity.inst, btn);
        MenuItem[] mi = new MenuItem[interpreter.count()];
        Object curval = itm.getCurValue();

        for (int i = 0; i < interpreter.count(); i++) {
            mi[i] = pm.getMenu().add(0, 0, 0, interpreter.getHumanReadable(i));
            mi[i].setChecked(interpreter.isIt(curval, i));
        }

        pm.getMenu().setGroupCheckable(0, true, true);

        pm.setOnMenuItemClickListener((mitem) -> {
            for (int i = 0; i < mi.length; i++)
                if (mi[i] == mitem) {
                    itm.setValue(interpreter.getValueObject(i));
                    if (interpreter instanceof App.FontFace)
                        App.dirtyTypefaces();
                    App.settingsChanged();
                    labelText.setText(setupText(desc, itm.f));
                    return true;
                }
            return true;
        });

        pm.show();
    }

    /**
     * Chooses the control from the field's App.TypeInterp class (enum menu, range slider or colour
     * picker), then separately gives a boolean field a switch, which replaces any earlier control.
     * An exception while building returns null and the caller leaves the row out.
     */
    private static View buildSettingsItem(LayoutInflater inflater, SetItem itm) {
        View resview = null;
        try {
            final String desc = App.gets(itm.edt.description());
            if (itm.f.isAnnotationPresent(App.TypeInterp.class)) {
                Class<?> interpCls = itm.f.getAnnotation(App.TypeInterp.class).value();
                Object interpObj = interpCls.newInstance();
                if (interpObj instanceof App.SomeEnum) {
                    View layoutView = inflater.inflate(R.layout.ctl_some_enum, null);
                    final App.SomeEnum interpreter = (App.SomeEnum) interpObj;
                    final Button btn = (Button) layoutView.findViewById(R.id.esbutton);
                    final TextView labelText = (TextView) layoutView.findViewById(R.id.textView);
                    View.OnClickListener l = new ModeSettingsClickListener(btn, interpreter, itm, labelText, desc);
                    btn.setOnClickListener(l);
                    layoutView.setOnClickListener(l);
                    // The button's single character carries a vector icon span, and the text
                    // transformation is cleared so the styled text is drawn as set.
                    VectorSpan vs = new VectorSpan(V.submenu, Color.BLACK, Utils.DpToPix(24));
                    SpannableString ss = new SpannableString("1");
                    ss.setSpan(vs, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    btn.setText(ss);
                    btn.setTransformationMethod(null);
                    resview = layoutView;
                } else
                if (interpObj instanceof App.Range) {
                    View layoutView = inflater.inflate(R.layout.ctl_range, null);
                    final App.Range interpreter = (App.Range) interpObj;
                    final SeekBar seek = (SeekBar) layoutView.findViewById(R.id.esseekbar);
                    final TextView tv = (TextView)layoutView.findViewById(R.id.textView);
                    // Slider setup runs in a callback passed to CP.post. Positions are steps from
                    // the minimum: with min 10, max 30 and step 2 the bar has 10 steps, a value of
                    // 16 shows as 3, and moving to 4 writes 18.
                    CP.post(50L, () -> {

                        Object curval = itm.getCurValue();

                        seek.setMax((interpreter.getMax() - interpreter.getMin()) / interpreter.getStep());
                        int curv = ((Integer) curval - interpreter.getMin()) / interpreter.getStep();
                        seek.setProgress(curv);

                        seek.setOnSeekBarChangeListener(
                                new SeekBar.OnSeekBarChangeListener() {
                                    int lastprogress = curv;

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        if (fromUser) {
                                            int newvalue = progress * interpreter.getStep() + interpreter.getMin();
                                            lastprogress = newvalue;
                                            itm.setValue(newvalue);
                                            App.settingsChanged();

                                            // After a user move the text measurements are
                                            // reinitialised and the side padding is recomputed
                                            // from settings.paddinglr, whichever range changed.
                                            App.TextPrecalc.reinit();
                                            App.PADDING_LR = Utils.DpToPix(App.settings.paddinglr);

                                            tv.setText(setupText(desc, itm.f));
                                        }
                                    }
                                });
                    });

                    resview = layoutView;
                } else
                if (interpObj instanceof App.ColorPicker) {
                    View layoutView = inflater.inflate(R.layout.ctl_color, null);
                    final Button b = (Button)layoutView.findViewById(R.id.btn);
                    final Button bdef = (Button)layoutView.findViewById(R.id.btndef);
                    final View bdefbg = layoutView.findViewById(R.id.btdefbg);
                    final View arrow = layoutView.findViewById(R.id.arrow);
                    Utils.setBg(arrow, new VectorDrawable(V.ritearrow, Color.BLACK));
                    bdef.setOnClickListener(v -> {
                        // The restore question shows the default colour as a centred swatch: a
                        // background span over a line of blanks after the message.
                        SpannableStringBuilder ss = new SpannableStringBuilder("\n");
                        ss.append(App.gets(R.string.s_restdefc));
                        int sr = ss.length();
                        ss.append("\n\n          \n");
                        ss.setSpan(new BackgroundColorSpan((int)itm.def), sr, ss.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 1, ss.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        PopupBuilder.simple_question(ss, ()->{
                            itm.setValue(itm.def);
                            b.setBackgroundColor((int) itm.def);
                            App.settingsChanged();
                            Colors.dirty_colors = true;

                            bdefbg.setVisibility(View.GONE);
                            arrow.setVisibility(View.GONE);
                        });
                    });

                    int curc = (int) itm.getCurValue();
                    if ((int)itm.def==curc) {
                        bdefbg.setVisibility(View.GONE);
                        arrow.setVisibility(View.GONE);
                    }
                    else {
                        bdefbg.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        bdef.setBackgroundColor((int) itm.def);
                    }

                    b.setBackgroundColor(curc);
                    b.setOnClickListener(v->{
                        int xcurc = (int)itm.getCurValue();
                        final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                        builder.setDialogType(ColorPickerDialog.TYPE_CUSTOM).setShowAlphaSlider(false).setDialogTitle(itm.edt.description());
                        builder.setAllowPresets(false);
                        builder.setColor(xcurc);
                        builder.setSelectedButtonText(R.string.s_popup_ok);
                        builder.setShowColorShades(true);

                        final ColorPickerDialog dialog = builder.create();

                        dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                            @Override
                            public void onColorSelected(int dialogId, @ColorInt int color) {
                                // Picking the colour already set changes nothing, so settings are
                                // not marked changed.
                                if (color!=xcurc) {
                                    itm.setValue(color);
                                    b.setBackgroundColor(color);
                                    App.settingsChanged();
                                    Colors.dirty_colors = true;

                                    if ((int)itm.def==color) {
                                        bdefbg.setVisibility(View.GONE);
                                        arrow.setVisibility(View.GONE);
                                    }
                                    else {
                                        bdefbg.setVisibility(View.VISIBLE);
                                        arrow.setVisibility(View.VISIBLE);
                                        bdef.setBackgroundColor((int) itm.def);
                                    }
                                }
                            }

                            @Override
                            public void onDialogDismissed(int dialogId) {
                            }
                        });
                        dialog.show(MainActivity.inst.getSupportFragmentManager(), "color-picker-dialog");
                    });

                    resview = layoutView;
                }
            }
            // Boolean fields get a lever. Tapping the row flips the box with animation and shows
            // or hides dependent rows at once; the box's own listener, attached after its first
            // state is set so that setup is not taken as a change, writes the value only when it
            // differs from the stored one.
            if (itm.f.getType() == Boolean.TYPE) {
                View layoutView = inflater.inflate(R.layout.ctl_lever, null);
                final SmoothCheckBox b = (SmoothCheckBox) layoutView.findViewById(R.id.eslever);
                layoutView.setOnClickListener(v -> {
                    Boolean curval = (Boolean) itm.getCurValue();
                    b.setChecked(!curval, true);
                    App.settingsChanged();

                    if (itm instanceof GroupSwitch)
                        ((GroupSwitch)itm).showhide(!curval);
                });

                CP.post(50L, ()->{
                    Boolean curval = (Boolean) itm.getCurValue();
                    b.setChecked(curval);
                    b.setOnCheckedChangeListener((q, checked) -> {
                        if (((Boolean) itm.getCurValue()) != checked) {
                            itm.setValue(checked);

                            App.settingsChanged();
                            // Some switches invalidate cached state: the one labelled ss_nightmode
                            // marks colours dirty, ss_ownfont drops cached typefaces, and
                            // ss_timesitalic drops only the italic one.
                            App.Editable curedt = itm.f.getAnnotation(App.Editable.class);
                            if (curedt != null)
                                switch (curedt.description()) {
                                    case R.string.ss_nightmode:
                                        Colors.dirty_colors = true;
                                        break;
                                    case R.string.ss_ownfont:
                                        App.dirtyTypefaces();
                                        break;
                                    case R.string.ss_timesitalic:
                                        App.dirtyTypeface(Typeface.ITALIC);
                                        break;
                                }

                            if (itm instanceof GroupSwitch)
                                ((GroupSwitch) itm).showhide(checked);
                        }
                    });
                });
                resview = layoutView;
            }

            if (resview != null) {
                // Each control's R.id.textView label receives the formatted description.
                TextView tv = (TextView) resview.findViewById(R.id.textView);
                tv.setText(setupText(desc, itm.f));
            }

        } catch (Exception e) {
            e.printStackTrace();
            resview = null;
        }
        return resview;
    }

    /**
     * One reflected page. index is the tab number whose fields are listed; it is saved under "i"
     * because the pager can recreate the fragment with its fields unset.
     */
    public static class SettingsTab extends Fragment {
        int index = -1;

        @Override public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("i", index);
        }

        /**
         * Layout for the page; FontsTab sets its own layout in its constructor.
         */
        int viewid = R.layout.tab_settings_0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            // index is restored only while unset, so a value given by the adapter or FontsTab's
            // constructor is kept.
            if (index<0 && savedState!=null) {
                index = savedState.getInt("i");
            }
            View res = inflater.inflate(viewid, container, false);
            if (index>=0) {
                LinearLayout list = res.findViewById(R.id.setts_items);
                ArrayList<SetItem> of = new ArrayList<>();
                // A fresh App.Settings supplies each field's default, used by the colour restore
                // button; a field that fails to read is left out silently.
                App.Settings settings = new App.Settings();

                for (Field ff: App.Settings.class.getDeclaredFields()){
                    if (!ff.isAnnotationPresent(App.Editable.class)) continue;

                    try {
                        App.Editable mark = ff.getAnnotation(App.Editable.class);
                        if (mark.tab()!=index) continue;
                        // Only fields carrying App.Checked become GroupSwitch items, and those
                        // have no default value.
                        of.add(ff.isAnnotationPresent(App.Checked.class)
                                ? new GroupSwitch(ff, mark)
                                : new SetItem(ff, mark, ff.get(settings)));
                    } catch (Exception e) {
                    }
                }

                Collections.sort(of);

                GroupTitle curgt = null;
                ArrayList<GroupSwitch> givens = new ArrayList<>();
                // A switch joins givens before its own row is built, and each new row is offered
                // to the switches seen so far; a dependent row therefore has to sort after its
                // switch to be linked.
                for (SetItem itm: of) {
                    if (itm instanceof GroupSwitch) {
                        givens.add((GroupSwitch)itm);
                    }
                    // App.NoTitle ends the current group, so this row and later ones sit outside
                    // any group until the next App.Title.
                    if (itm.f.isAnnotationPresent(App.NoTitle.class))
                        curgt = null;

                    App.Title ts = itm.f.getAnnotation(App.Title.class);
                    // App.Title starts a new collapsed group under a header; tapping the header
                    // rotates its arrow to 90 degrees when opening and back to 0 when closing,
                    // held after the animation by fillAfter.
                    if (ts != null) {
                        View groupTitle = inflater.inflate(R.layout.set_group_title, null);
                        ((TextView)groupTitle.findViewById(R.id.text)).setText(ts.value());
                        list.addView(groupTitle);
                        curgt = new GroupTitle();
                        final GroupTitle mcgt = curgt;
                        groupTitle.findViewById(R.id.panel).setOnClickListener((v)->{
                            mcgt.onClick();
                            if (mcgt.expanded) {

                                RotateAnimation anim = new RotateAnimation(0f, 90f,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim.setFillAfter(true);
                                anim.setDuration(100);
                                v.findViewById(R.id.collapsed).startAnimation(anim);
                            }
                            else {
                                RotateAnimation anim = new RotateAnimation(90f, 0f,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim.setDuration(100);
                                anim.setFillAfter(true);
                                v.findViewById(R.id.collapsed).startAnimation(anim);
                            }
                        });
                    }

                    View curv = buildSettingsItem(inflater, itm);
                    if (curv!=null) {
                        if (curgt!=null) {
                            curgt.addView(curv);
                        }

                        list.addView(curv);

                        if (givens.size()>0)
                            for (GroupSwitch gs: givens)
                                gs.showhide(curv, itm);
                    }
                }
            }
            return res;
        }
    }

    /**
     * Tag with fixed text; getParamValue gives fixed values for params 1, 3 and 5, param 10 as 1
     * or 0 from inita, and leaves the rest to the base class.
     */
    static class BitsetTag extends dranonex.nwassistant.ctls.tagview.Tag {
        String text;
        boolean inita;
        public BitsetTag(String t, boolean a) {
            text = t;
            inita = a;
        }

        @Override
        protected CharSequence getText() {
            return text;
        }

        @Override
        protected int getParamValue(int param) {
            switch (param){
                case 1:
                    return 0xFFAAAAAA;
                case 3:
                    return 0xFF308251;
                case 5:
                    return Utils.const_dp2pix20*1000;
                case 10:
                    return inita ? 1 : 0;
                default:
                    return super.getParamValue(param);
            }
        }
    }

    /**
     * Page with two export buttons and two import buttons, from the clipboard or a file; exports
     * use the line format decodeSettings reads.
     */
    public static class ExportImportTab extends InnerFrag {
        /**
         * Puts the export text on the clipboard and also offers it to a share chooser; a failure
         * shows a short failure toast.
         */
        void doExport(String zap) {
            try {
                ClipboardManager clipboard = (ClipboardManager)App.ctx().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(App.gets(R.string.s_settings_of_nwa), zap));

                App.toast(R.string.s_settings_copyed);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, zap);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, App.gets(R.string.s_set_export)));
            } catch (Exception e2){
                App.toast("не удалось");
            }
        }

        /**
         * Writes an array in the form decodeSettings expects: "a<name>=<count>" then one nameless
         * "=[<base64>]" line per element. A null array writes nothing, so on import that name
         * keeps its current value.
         */
        static void storearray(StringBuilder sb, String name, String[] sar) {
            if (sar==null) return;
            sb.append('a');
            sb.append(name);
            sb.append('=');
            sb.append(sar.length);
            sb.append('\n');
            for (String st: sar) {
                byte[] data = st.getBytes();
                String zz = Base64.encodeToString(data, Base64.DEFAULT);

                sb.append("=[");
                sb.append(zz);
                sb.append("]\n");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            View res = inflater.inflate(R.layout.tab_settings_2, container, false);

            View btn = res.findViewById(R.id.export);
            Utils.setButtonApperance(btn, true).setOnClickListener(v -> {
                // Full export: the marker line, then the settings that App.save_settings passes to
                // the callbacks with i, b, s or a prefixes, then the sticky notes as an array.
                final StringBuilder sb = new StringBuilder("nwa-settings\n");
                App.save_settings(new App.SetsSave() {
                    @Override
                    public void saveInt(String name, int val) {
                        sb.append('i');
                        sb.append(name);
                        sb.append('=');
                        sb.append(val);
                        sb.append('\n');
                    }

                    @Override
                    public void saveBool(String name, boolean val) {
                        sb.append('b');
                        sb.append(name);
                        sb.append('=');
                        sb.append(val ? 1 : 0);
                        sb.append('\n');
                    }

                    @Override
                    public void saveString(String name, String val) {
                        // Strings go through Base64 so newlines, '=' or ']' inside a value cannot
                        // break the line format.
                        byte[] data = val.getBytes();
                        String zz = Base64.encodeToString(data, Base64.DEFAULT);

                        sb.append('s');
                        sb.append(name);
                        sb.append("=[");
                        sb.append(zz);
                        sb.append("]\n");
                    }

                    @Override
                    public void saveStringArray(String name, String[] val) {
                        if (val!=null)
                            storearray(sb, name, val);
                    }
                });

                storearray(sb, "stickynotes", App.saveVerseMarksToArray());
                doExport(sb.toString());
            });

            btn = res.findViewById(R.id.export_zam);
            Utils.setButtonApperance(btn, true).setOnClickListener(v -> {
                // Notes-only export: plan notes and sticky notes without settings, so importing it
                // leaves settings and bookmarks at their current values.
                final StringBuilder sb = new StringBuilder("nwa-settings\n");
                storearray(sb, "plansnotes", App.settings.plansnotes);
                storearray(sb, "stickynotes", App.saveVerseMarksToArray());
                doExport(sb.toString());
            });

            btn = res.findViewById(R.id.imp1);
            Utils.setButtonApperance(btn, true).setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager)App.ctx().getSystemService(Context.CLIPBOARD_SERVICE);

                String re = null;
                ClipData clip = clipboard.getPrimaryClip();
                // Only a plain-text clip is read; when the item has no text, calling toString on
                // getText() throws and coerceToText converts the item instead. A null result
                // reaches doImport, which reports the clipboard message.
                if (clip != null && clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    ClipData.Item item = clip.getItemAt(0);
                    if(item != null)
                        try {
                            re = item.getText().toString();
                        } catch (NullPointerException e) {
                            re = item.coerceToText(getContext()).toString();
                        }
                }

                instance().doImport(re, R.string.s_toast_noimp_clipb);
            });

            btn = res.findViewById(R.id.imp2);
            Utils.setButtonApperance(btn, true).setOnClickListener(v -> {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("text/plain");
                    // Opens a text file picker; request code 44 identifies this result in
                    // onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, App.gets(R.string.s_set_import)), 44);
                } catch (Exception e) {
                    App.toast("не удалось");
                }
            });
            return res;
        }
    }

    /**
     * Lists the translation options as draggable rows; dropping a row in a new position or closing
     * a row's option dialog writes the order and options back to App.bio and settings.trs.
     */
    public static class TranslatesTab extends Fragment {
        DragListView mDragListView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            View res = inflater.inflate(R.layout.tab_settings_1, container, false);
            mDragListView = (DragListView) res.findViewById(R.id.list);
            mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
            mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
                @Override
                public void onItemDragEnded(int fromPosition, int toPosition) {
                    if (fromPosition != toPosition) {
                        saveCurrentList();
                    }
                }
            });
            mDragListView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

            listAdapter = new ItemAdapter(this);
            mDragListView.setAdapter(listAdapter, true);
            mDragListView.setCanDragHorizontally(false);
            mDragListView.setCustomDragItem(new MyDragItem(inflater.getContext()));

            return res;
        }

        ItemAdapter listAdapter;

        /**
         * Copies the adapter's order into App.bio slot by slot, so slot i takes the option now
         * shown at position i, then serialises each slot. The list and App.bio must be the same
         * length, as the adapter constructor makes them. If no slot produces JSON trs is cleared,
         * and a change is flagged only when it was not already empty.
         */
        void saveCurrentList() {
            ArrayList<SetBibleOption> listz = (ArrayList<SetBibleOption>) listAdapter.getItemList();
            JSONArray ja = new JSONArray();
            for (int i=0; i<App.bio.length; i++) {
                SetBibleOption iti = listz.get(i);
                App.bio[i].bible = iti.bible;
                App.bio[i].altname = iti.altname;
                App.bio[i].show = iti.show;
                App.bio[i].comp = iti.comp;

                JSONObject jval = App.bio[i].save();
                if (jval!=null)
                    ja.put(jval);
            }

            if (ja.length()>0){
                App.settingsChanged();
                App.settings.trs = ja.toString();
            }
            else
                if (!App.settings.trs.isEmpty()) {
                    App.settingsChanged();
                    App.settings.trs = "";
                }
        }
    }

    /**
     * Editable copy of one App.BibleOption with its row id, plus back references to the row's
     * TextView and the tab that are set at bind time.
     */
    static class SetBibleOption extends App.BibleOption {
        SetBibleOption(int i, App.BibleOption bo){
            super(bo.bible);
            id = i;
            altname = bo.altname;
            show = bo.show;
            comp = bo.comp;
        }
        int id;
        /**
         * Label: the alternative name with the original name in brackets, or just the original; a
         * second, small green line says when the translation is disabled or left out of
         * comparisons, joined by a comma when both apply.
         */
        SpannableStringBuilder getText(){
            SpannableStringBuilder l = new SpannableStringBuilder();
            if (altname!=null){
                l.append(altname);
                l.append(" (");
                l.append(App.trname_orig(bible.trn));
                l.append(')');
            }
            else
                l.append(App.trname_orig(bible.trn));
            int si = -1;
            if (!show) {
                si = l.length()+1;
                l.append("\nОтключен");
            }
            if (!comp){
                if (si<0) {
                    si = l.length() + 1;
                    l.append("\n");
                }
                else
                    l.append(", ");

                l.append("Не участвует в сравнениях");
            }

            if (si>=0){
                l.setSpan(new RelativeSizeSpan(0.8f), si, l.length(), Spannable.SPAN_POINT_MARK);
                l.setSpan(new ForegroundColorSpan(0xFF007000), si, l.length(), Spannable.SPAN_POINT_MARK);
            }
            l.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, l.length(), Spannable.SPAN_POINT_MARK);
            return l;
        }

        TranslatesTab tab;
        TextView textView;

        /**
         * Edits the option in a popup; changes apply to this object as the user types or ticks,
         * and dismissing the popup clears the row highlight, redraws it and saves the whole list.
         */
        void onClick() {
            if (MainActivity.inst==null)return;

            PopupBuilder opts = PopupBuilder.dayonly();

            View editTextView = MainActivity.inst.getLayoutInflater().inflate(R.layout.bible_options, null, false);
            EditText et = (EditText) editTextView.findViewById(R.id.name);
            et.setHint(App.trname_orig(bible.trn));
            if (altname==null || altname.isEmpty()) {
                et.setText(App.trname_orig(bible.trn));
            }
            else
                et.setText(altname);

            // The alternative name is cleared when the field is empty, equals the original name,
            // or App.trname_present reports the text as present, so an existing name cannot be
            // reused.
            I.onChange(et, str ->{
                if (str.isEmpty() || str.equals(App.trname_orig(bible.trn)) || App.trname_present(str))
                    altname = null;
                else
                    altname = str;
            });

            CheckBox cb = (CheckBox) editTextView.findViewById(R.id.show);
            cb.setChecked(show);
            // The show box is locked when this translation is shown and App.visibleTrCount reports
            // exactly one, so the last visible translation cannot be switched off here.
            if (!show || App.visibleTrCount()!=1)
                cb.setOnClickListener(v->{
                    show = ((CheckBox)v).isChecked();
                });
            else
                cb.setEnabled(false);

            cb = (CheckBox) editTextView.findViewById(R.id.comp);
            cb.setChecked(comp);
            cb.setOnClickListener(v->{
                comp = ((CheckBox)v).isChecked();
            });

            opts.setView(editTextView);
            opts.setOnDismissListener(dialog -> {
                textView.setBackgroundColor(0);
                textView.setText(getText());
                tab.saveCurrentList();
            });
            opts.customTitle("Опции перевода "+App.trname_orig(bible.trn), 18);
            opts.summon();
        }
    }

    /**
     * Drag shadow: copies the pressed row's text onto the floating view with a light blue
     * background.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context) {
            super(context, R.layout.ctl_translation);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            TextView dragVt = (TextView)dragView.findViewById(R.id.text);
            dragVt.setText(text);
            dragVt.setBackgroundColor(0xFF94C9FF);
        }
    }

    /**
     * Builds the row list from App.bio after App.findOtherTranslations, numbering items from 1;
     * getItemId returns that number so ids stay with items while rows move.
     */
    static class ItemAdapter extends DragItemAdapter<SetBibleOption, ItemAdapter.ViewHolder> {
        TranslatesTab tab;
        ItemAdapter(TranslatesTab tab) {
            super();

            this.tab = tab;
            App.findOtherTranslations();

            ArrayList<SetBibleOption> res = new ArrayList<>();
            int i = 0;
            for (App.BibleOption bo: App.bio)
                res.add(new SetBibleOption(++i, bo));

            setHasStableIds(true);
            setItemList(res);
        }

        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctl_translation, parent, false);
            return new ItemAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.mText.setText(mItemList.get(position).getText());
            holder.itemView.setTag(mItemList.get(position));

            SetBibleOption b = mItemList.get(position);
            // Binding stores the option as the row tag and gives it the row's TextView and the
            // tab, which its onClick needs to refresh the label and save.
            b.textView = holder.mText;
            b.tab = this.tab;
        }

        @Override
        public long getItemId(int position) {
            return mItemList.get(position).id;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView mText;

            ViewHolder(final View itemView) {
                // R.id.bitm is the drag handle, and the true flag lets a long press start the
                // drag.
                super(itemView, R.id.bitm, true);
                mText = (TextView) itemView.findViewById(R.id.text);
            }

            /**
             * Highlights the row grey, then opens the option dialog from a callback passed to
             * CP.post.
             */
            @Override
            public void onItemClicked(View view) {
                SetBibleOption b = (SetBibleOption)view.getTag();

                mText.setBackgroundColor(0xFFDDDDDD);

                CP.post(50L, ()->{ b.onClick(); });
            }

            @Override
            public boolean onItemLongClicked(View view) {
                return true;
            }
        }
    }

    /**
     * Shares the reflected page for tab App.STAB_FONTS and adds the installed font list below it.
     */
    public static class FontsTab extends SettingsTab {
        public FontsTab() {
            viewid = R.layout.tab_settings_3;
            index = App.STAB_FONTS; }

        LinearLayout list;

        /**
         * Adds a row previewing font i: its description and a sample sentence drawn in that
         * typeface at the current font size. The row's tag holds the font's value string, which
         * refreshlist matches against. Tapping a built-in font only shows a toast; other fonts can
         * be deleted after confirmation.
         */
        private void addlistitem(int i) {
            String fname = App.FontFace.getFontDesc(i);
            String fval = App.FontFace.getValue(i);
            Typeface tw = App.FontFace.create(fval);

            boolean inappfont = App.FontFace.isInternal(i);

            LinearLayout listitem = new LinearLayout(MainActivity.inst);
            listitem.setOrientation(LinearLayout.HORIZONTAL);
            listitem.setPadding(Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10);
            listitem.setGravity(Gravity.CENTER);
            listitem.setWeightSum(1);

            Utils.setClickableBackground(listitem);

            LinearLayout.LayoutParams ptp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tv = new TextView(MainActivity.inst);
            tv.setId(R.id.text);
            tv.setTextColor(0xFF000000);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(Utils.const_dp2pix5,Utils.const_dp2pix5,Utils.const_dp2pix5,Utils.const_dp2pix5);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.weight = 1;
            listitem.addView(tv, textParams);

            listitem.setTag(fval);
            tv.setTypeface(tw);
            tv.setText(fname+"\nВ начале Бог сотворил небеса и землю.");
            tv.setTextSize(App.settings.fontsize);
            list.addView(listitem, ptp);

            listitem.setOnClickListener(v->{
                if (inappfont) {
                    App.toast(R.string.s_popup_intfont);
                    return;
                }
                PopupBuilder.simple_question("Удалить шрифт \""+fname+"\"?", () -> {
                    App.FontFace.del(fval);
                    refreshlist();
                });
            });
        }

        /**
         * Brings the rows in line with App.FontFace: a font whose value has no row gets one, each
         * matched tag is struck off the pending list, and rows whose tags remain are removed. For
         * rows A, B and fonts B, C, a row for C is appended and A's row is removed.
         */
        private void refreshlist(){
            ArrayList<String> al = new ArrayList<>();
            for (int i=0; i<list.getChildCount(); i++)
                al.add((String)list.getChildAt(i).getTag());

            int cc = App.FontFace.numfonts();
            for (int f=0; f<cc; f++){
                String fval = App.FontFace.getValue(f);
                boolean needadd = true;
                for (int i = 0; i<al.size(); i++)
                    if (al.get(i).equals(fval)){
                        al.remove(i);
                        needadd = false;
                        break;
                    }
                if (needadd)
                    addlistitem(f);
            }

            for (String s: al)
                for (int i=0; i<list.getChildCount(); i++)
                    if (s.equals(list.getChildAt(i).getTag())){
                        list.removeViewAt(i);
                        break;
                    }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            View res = super.onCreateView(inflater, container, savedState);

            list = (LinearLayout)res.findViewById(R.id.fonts);

            View btn = res.findViewById(R.id.impfont);

            Utils.setButtonApperance(btn, true).setOnClickListener(v -> {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("application/*");
                    // Request code 45 identifies the font file result; the picker accepts any
                    // application MIME type.
                    startActivityForResult(Intent.createChooser(intent, App.gets(R.string.s_set_importf)), 45);
                } catch (Exception e) {
                    App.toast("не удалось");
                }
            });

            // A recreated view starts with an empty list, so this fills it with every current
            // font.
            refreshlist();
            return res;
        }
    }

    /**
     * Info page: app name and version, a store button and the bundled FAQ text.
     */
    public static class InfoTab extends ModeBase.InnerFrag {
        /**
         * Counts taps on the version line; the fourth tap calls App.secret, resets the count and
         * adds a smiley suffix that a callback passed to CP.post later takes away.
         */
        int clickcnt = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            View res = inflater.inflate(R.layout.tab_settings_0, container, false);
            LinearLayout list = res.findViewById(R.id.setts_items);

            // The version falls back to "?" when the package lookup fails.
            String versionName = "?";
            PackageInfo packageInfo;
            try {
                packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            TextView tv = new TextView(getContext());
            final String q = getString(R.string.app_name) + " " + versionName;
            tv.setOnClickListener(v->{
                if (++clickcnt>3){
                    App.secret();
                    clickcnt = 0;
                    ((TextView)v).setText(q+" :-)");
                    CP.post(2000L, ()->{
                        ((TextView)v).setText(q);
                    });
                }
            });

            tv.setText(getString(R.string.app_name) + " " + versionName);
            tv.setPadding(Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xFF000000);
            list.addView(tv);

            View trv = inflater.inflate(R.layout.trbutton, container, false);
            list.addView(trv);
            Utils.setBg(trv.findViewById(R.id.bg), new ArticleCore.RamkaWhole());

            Button trb = trv.findViewById(R.id.trb);
            trb.setTransformationMethod(null);
            trb.setText(getString(R.string.t_open_market));
            trb.setTextColor(0xFF000000);
            // Opens the app's store page through a market: URI, and falls back to the web page
            // when no app handles that scheme.
            trb.setOnClickListener(v->{
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=dranonex.nwassistant")));

                }
                catch (ActivityNotFoundException e){
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=dranonex.nwassistant")));
                }
            });

            try {
                Utils.Reader rd = new Utils.Reader(R.raw.faq);
                String faqText = new String(rd.data, "UTF-8");
                SpannableString ss = new SpannableString(faqText);

                String pref = "Вопрос: ";
                int start = 0;
                // Bolds each question in the FAQ, from a "Вопрос: " marker to the next "Ответ: "
                // marker. Searching resumes at that answer marker, and a question with no answer
                // after it ends the loop; a failure reading the FAQ leaves it out of the page.
                while((start = faqText.indexOf(pref, start))>=0){
                    String suff = "Ответ: ";
                    int end = faqText.indexOf(suff, start);
                    if (end<0) break;
                    ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = end;
                }

                tv = new TextView(getContext());
                tv.setText(ss);
                tv.setPadding(Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10);
                tv.setTextColor(0xFF000000);
                tv.setTypeface(App.getTypeface(App.FF_BIBLE_TEXT));
                list.addView(tv);
            }
            catch(Exception e){
            }

            return res;
        }
    }
}
