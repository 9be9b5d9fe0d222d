/*
 * Shows Bible reading as a fragment mode with three states held in activeplan: -1 lists the
 * reading plans on a TabPlans page, 0 shows the weekly schedule as two pager tabs for this week
 * and next week, and n>0 shows plan n-1 from PlansCore with one TabText page per tab. select()
 * switches between states, sets up the toolbar and tab strip, and makes Adapter rebuild every
 * page. Weekly verse ranges come from weekreadtoc, which parses a raw resource table; it is looked
 * up by the packed year and day value from getCurrentWeek. Each TabText's scroll listener records
 * the reading position, in settings for the weekly view and in fragment fields for plans.
 * onSaveInstanceState writes it to bundles, and restorelv and TabText.scroll reapply it once the
 * views exist.
 */
package dranonex.nwassistant;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.FontSizePanel;
import dranonex.nwassistant.ctls.MyListView;
import dranonex.nwassistant.drawables.VectorDrawable;
import dranonex.nwassistant.popups.PopupBuilder;
import dranonex.nwassistant.popups.VersesViewer;

/**
 * Also serves as an event-hub handler and a BoolResult callback; the nested fragments reach this
 * object through instance() instead of holding a reference to it.
 */
public class ModeBibleRead extends ModeBase
        implements MainActivity.Nav, GlobalEventHub.GlobalEventHandler, I.BoolResult {

    /**
     * Shared plan store, assigned in onCreateView; plan numbers in this class are 1-based, so plan
     * n is core.get(n-1).
     */
    PlansCore core;

    /**
     * -1 is the plan list, 0 the weekly schedule, n>0 the plan at core index n-1; saved under the
     * bundle key "ap".
     */
    private int activeplan = -1;
    /**
     * Selected pager page; -1 after a restore means unknown and is replaced by the plan's
     * gettabindex().
     */
    private int curtab = 0;

    @Override
    public void invoke(boolean res) {
        // Any result, true or false, just refreshes the pages.
        refresh();
    }

    /**
     * Returns null when self is empty, cleared or holds a different mode; TabText and TabPlans
     * call it without a null check, so they assume this mode is the active one.
     */
    public static ModeBibleRead instance() {
        if (self != null && self.get() instanceof ModeBibleRead)
            return (ModeBibleRead)self.get();
        return null;
    }


    @Override
    public boolean onBackPressed(boolean handled) {
        // Acts only when nothing else handled the press: from a plan or the weekly view it returns
        // to the list, and from the list it leaves the mode. Both cases consume the press.
        if (!handled) {
            if (activeplan>=0) {
                select(-1, false);
                return true;
            } else {
                MainActivity.navto(null);  // exit this mode
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateMenu(Menu menu) {
        MainActivity.inst.getMenuInflater().inflate(R.menu.br_menu, menu);
        MenuItem mi = menu.findItem(R.id.menu_fontsize);
        if (mi.getIcon() == null)
            mi.setIcon(new VectorDrawable(V.fontsize, Colors.c_text_on_main));
        // The font size item appears only while text is shown (weekly or a plan), not on the list;
        // select() invalidates the menu, so this runs again after each switch.
        mi.setVisible(activeplan>=0);
        onUpdateMenu(menu);
    }

    /**
     * Set when the reading font size changes, so TabText.refresh rebuilds every row instead of
     * only setting up the visible ones; refresh() clears it after the pages have refreshed.
     */
    private boolean fontsizechanged = false;

    @Override
    public boolean handleMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_fontsize:
                new FontSizePanel
                        ((CoordinatorLayout)getView(),
                                'r',
                                fontsize_r -> {
                                    // Without its own font, reading uses the global font, so the
                                    // global face and size are copied first; the check below then
                                    // compares against the size actually in effect.
                                    if (!App.settings.r_ownfont) {
                                        App.settings.fontface_r = App.settings.font;
                                        App.settings.fontsize_r = App.settings.fontsize;
                                    }
                                    // Only a real change is kept: the mode switches to its own
                                    // font, recomputes the pixel size for reading text, resets the
                                    // precomputed measures and App.vnums, saves, and refreshes all
                                    // pages.
                                    if (App.settings.fontsize_r != fontsize_r) {
                                        App.settings.r_ownfont = true;
                                        App.settings.fontsize_r = fontsize_r;
                                        App.fnpixsize_cm = Utils.SpToPix(App.getSizeFor(App.FF_BIBLEREAD));
                                        App.TextPrecalc.reinit();
                                        App.saveSettings();
                                        fontsizechanged = true;
                                        App.vnums = new App.TextPrecalc(4);
                                        refresh();
                                    }
                                }
                ).show();
                return true;
        }
        return MainActivity.Nav.super.handleMenu(item);
    }

    /**
     * Reapplies a saved list position to the TabText that shows the given plan and day. This
     * applies only to plans (plan>0), and only when the saved id "i" still matches the plan at
     * that number, so a reordered plan list never receives a stale position. The page may not
     * exist yet, so the lookup runs inside CP.tryn and returns whether the fragment was found.
     */
    private void restorelv(int plan, Bundle b) {
        if (plan>0) {
            int id = b.getInt("i", 0);
            if (id > 0 && core.get(plan-1).id == id ) {
                int di = b.getInt("d", -1);
                final int li = b.getInt("lvi");
                final float ls = b.getFloat("lvs");
                CP.tryn(() -> {
                    TabText tt = findTabText(id, di);
                    if (tt!=null) {
                        tt.curitem = li;
                        tt.curscrollpos = ls;
                        tt.scroll();
                    }
                    return tt!=null;
                });
            }
        }

    }


    /**
     * Accepts only bundles whose mode is "BibleRead". A plan number past the end of core, or one
     * whose id differs from "i", falls back to -1 (the list). The tab comes from "t", or from the
     * plan's gettabindex when "t" is missing; that assignment runs only when plan>0. select() runs
     * before restorelv so the pages exist before the position is applied.
     */
    @Override
    public boolean handleEntryPoint(Bundle b) {
        if ("BibleRead".equals(b.getString("mode", ""))) {
            int plan = b.getInt("ap", -1);
            if (plan>0) {
                if (plan > core.size() || core.get(plan-1).id!=b.getInt("i", 0))
                    plan = -1;
                if (plan>0 && (curtab = b.getInt("t", -1)) < 0)
                    curtab = core.get(plan-1).gettabindex();
            }
            select(plan, false);
            restorelv(plan, b);
            return true;
        } else
            return false;
    }

    /**
     * Without "ap" this entry point opens the plan list.
     */
    public static Bundle buildEntryPoint() {
        Bundle b = new Bundle();
        b.putString("mode", "BibleRead");
        return b;
    }

    /**
     * activeplan is 1-based and must be paired with that plan's id, which handleEntryPoint and
     * onCreateView both check.
     */
    public static Bundle buildEntryPoint(int originator_id, int activeplan) {
        Bundle b = new Bundle();
        b.putString("mode", "BibleRead");
        b.putInt("i", originator_id);
        b.putInt("ap", activeplan);
        return b;
    }

    /**
     * Combines the mode tag with the full saved state, so coming back here reopens the same plan,
     * tab and scroll position.
     */
    @Override
    public Bundle getReturnPoint() {
        Bundle b = buildEntryPoint();
        onSaveInstanceState(b);
        return b;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle b) {
        super.onSaveInstanceState(b);
        b.putInt("ap", activeplan);
        b.putInt("t", curtab);
        // Position keys are written only for real plans; the weekly view keeps its position in
        // settings through its scroll listener.
        if (activeplan>0) {
            PlansCore.Plan p = core.get(activeplan-1);
            int di = p.dayIndexByTabIndex(curtab);
            TabText tt = findTabText(p.id, di);
            if (tt!=null) {
                b.putInt("i", p.id);
                b.putInt("d", di);
                b.putInt("lvi", tt.curitem);
                b.putFloat("lvs", tt.curscrollpos);
            }
        }
    }

    /**
     * Searches the weakly held inner fragments for the TabText of a plan id and day index; cleared
     * references and TabPlans pages are skipped, and null means that page isn't alive now.
     */
    private TabText findTabText(int planid, int dayid) {
        for (WeakReference<InnerFrag> wgmf : flist) {
            InnerFrag ilf = wgmf.get();
            if (ilf!=null && ilf instanceof TabText) {
                TabText ti = (TabText)ilf;
                if (ti.planid==planid && ti.tabindex==dayid)
                    return ti;
            }
        }
        return null;
    }

    @Override
    public void selected() {
        MainActivity.navm_current = R.id.nav_bible_read;
        // Subscribes to hub event 51 and applies the mode colour: the mode's own colour when
        // r_owncolor is set, otherwise the shared one.
        App.evthub.subscribe(this, 51);
        App.findOtherTranslations();
        App.fnpixsize_cm = Utils.SpToPix(App.getSizeFor(App.FF_BIBLEREAD));
        Colors.set_mode_color(App.settings.r_owncolor ? App.settings.r_col : App.settings.all_c);
        setSysColor();
    }

    /**
     * Set when a translation is picked, so that the next onEvent with bit 2 refreshes the pages
     * once.
     */
    private boolean refr = false;

    /**
     * Only records the choice and closes the drawer; the pages are rebuilt later, in onEvent.
     */
    @Override
    protected void trSelected(int selected_tr) {
        refr = true;
        App.settings.brtr = Bible.encode(selected_tr);
        App.settingsChanged();
        MainActivity.inst.drawer.closeDrawers();
    }
    /**
     * fontsizechanged is cleared only after flistRefresh, so any TabText.refresh that runs from it
     * still sees the flag set.
     */
    @Override
    public void refresh() {
        flistRefresh();
        fontsizechanged = false;
    }

    @Override
    public int fontSize() {
        return App.getSizeFor(App.FF_DV);
    }

    @Override
    public void onEvent(int ev) {
        // LazyTr saves the translation returned by getTag, so getCurTr gives the same value that
        // PlansCore.getDefTr returned when the tag was read.
        View v = onEventBase(ev, new ModeBase.LazyTr() {
            int curdeftr = 0;

            @Override
            public int getTag() {
                return curdeftr = PlansCore.getDefTr();
            }

            @Override
            public int getCurTr() {
                return curdeftr;
            }
        });
        // A view comes back only when the base builds its options panel; the two reading toggles
        // are then appended, and each saves settings and refreshes the pages. The contrast toggle
        // also replaces App.vnums.
        if (v != null) {
            addTrOpt(v, App.settings.rcrosslnks, R.string.s_bib_opt1, rcrosslnks -> {
                App.settings.rcrosslnks = rcrosslnks;
                App.settingsChanged();
                refresh();
            });
            addTrOpt(v, App.settings.contrast_r, R.string.s_bib_opt2, contrast_r -> {
                App.settings.contrast_r = contrast_r;
                App.vnums = new App.TextPrecalc(4);
                App.settingsChanged();
                refresh();
            });
        }
        // This is the deferred refresh after trSelected: only events with bit 2 consume refr, and
        // it is reset whether or not a refresh ran.
        if ((ev & 2) != 0) {
            if (refr)
                flistRefresh();
            refr = false;
        }
    }

    /**
     * Weekly reading table read from the raw resource r. Each record holds a year byte (an offset
     * from 2000), the text for the end of the previous year, a week count byte, a first-day byte,
     * and then one verse-link string per week. Records are read until the data ends, so years keep
     * their file order.
     */
    static class weekreadtoc {
        static class oneyear {
            String prevyear;
            int year;
            int firstday;
            String [] weeks;
            oneyear (int year, Utils.Reader r) {
                this.prevyear = r.readString8(null);
                this.year = year;
                int nw = r.readByte();
                this.firstday = r.readByte();
                this.weeks = new String[nw];
                for (int i=0; i<nw; ++i)
                    weeks[i] = r.readString8(null);
            }
        }
        ArrayList<oneyear> years = new ArrayList<>();

        /**
         * Runs once for each ModeBibleRead instance, because the wrt field creates it at
         * construction.
         */
        weekreadtoc() {
            Utils.Reader toc_r = new Utils.Reader(R.raw.r);
            while (!toc_r.atEnd()) {
                int year = 2000+toc_r.readByte();
                years.add(new oneyear(year, toc_r));
            }
        }

        /**
         * Maps a year and a 0-based day of year to that week's verse ranges. firstday is 1-based,
         * hence the -1; days before it belong to the previous record's last week. Example:
         * firstday 3 and day 16 give week (16-2)/7 = 2. For the year just before the first record,
         * days above 350 use that record's prevyear text. Any other unknown year, or a null week
         * string, returns null instead of an empty list.
         */
        private ArrayList<Utils.vrange> buildverps(int year, int day) {
            int fndy = -1;
            int fndw = -1;
            for (int m=0; m<years.size(); ++m)
                if (years.get(m).year==year) {
                    fndy = m;
                    if (day < years.get(m).firstday-1) {
                        fndy -= 1;
                        fndw = years.get(fndy).weeks.length-1;
                    } else
                        fndw = (day - (years.get(m).firstday-1))/7;
                    break;
                }
            ArrayList<Utils.vrange> res = new ArrayList<>();
            if (fndy<0) {
                if (year==years.get(0).year-1 && day>350)
                    TextBuilder.parseVerseLinks(years.get(0).prevyear, 0, res);
                else res = null;
            } else {
                String wk = years.get(fndy).weeks[fndw];
                if (wk!=null)
                    TextBuilder.parseVerseLinks(wk, 0, res);
                else res = null;
            }
            return res;
        }

        /**
         * Plain reference text for the week's ranges in translation tr; it is used for the weekly
         * tab titles and the weekly list entry.
         */
        final String buildLnkFor (int year, int day, int tr) {
            return TextBuilder.buildVersesString(
                    App.bible(tr),
                    0,
                    buildverps(year, day),
                    0
            );
        }
        /**
         * Builds the week's clickable text; cross references are dropped (BTRT_NOXREFS) when
         * rcrosslnks is off.
         */
        public final TextBuilder.ClickableText buildFor (int year, int day, int tr) {
            TextBuilder.ClickableText res = new TextBuilder.ClickableText();
            new TextBuilder(
                    App.bible(tr),
                    App.settings.rcrosslnks ? TextBuilder.BTRT_HIDEGO : TextBuilder.BTRT_HIDEGO|TextBuilder.BTRT_NOXREFS)
                    .buildTextFromRange (res, buildverps(year, day));
            return res;
        }

    }

    private weekreadtoc wrt = new weekreadtoc();

    /**
     * Returns the start of the current week, moved by shiftdays, packed as (year << 16) | 0-based
     * day of year. DAY_OF_WEEK is remapped so Monday is 1 and Sunday 7. Subtracting that from the
     * 1-based DAY_OF_YEAR gives the 0-based index of the week's Monday. Example: Wednesday 10
     * January gives 10 - 3 = 7, which is 8 January counted from 0.
     */
    private static int getCurrentWeek(int shiftdays) {
        Calendar now = Calendar.getInstance();
        int curyear = now.get(Calendar.YEAR);
        int curday = now.get(Calendar.DAY_OF_WEEK)-1;
        if (curday==0)
            curday = 7;
        int shifted = now.get(Calendar.DAY_OF_YEAR) - curday + shiftdays;  //index from 0, but toc from 1
        // Year length (365 or 366), read from 31 December, carries the result into the next or
        // previous year. Example: -2 with a 365-day previous year becomes day 363 of that year.
        int dlim = new GregorianCalendar(curyear, Calendar.DECEMBER, 31).get(Calendar.DAY_OF_YEAR);
        if (shifted>=dlim) {
            shifted -= dlim;
            curyear+=1;
        } else
        if (shifted<0) {
            curyear-=1;
            shifted += new GregorianCalendar(curyear, Calendar.DECEMBER, 31).get(Calendar.DAY_OF_YEAR);
        }
        // The day fits in the low 16 bits; callers unpack it with >> 16 and & 0xFFFF.
        return (curyear<<16)|shifted;
    }

    /**
     * One page of reading text shown as a verse list. For plans its position is held in curitem
     * and curscrollpos; for the two weekly tabs it is held in settings slots 1 and 2. The scroll
     * listener records the position and scroll() reapplies it.
     */
    public static class TabText extends InnerFrag {
        /**
         * Id of the plan shown: 0 means not assigned yet, and Adapter sets -1 for the weekly view.
         */
        int planid = 0;
        int plan = -1; // 0 - weeks, 1+ - plan
        /**
         * Weekly view: 0 is this week and 1 is next week, 7 days on. Plans: the day index from
         * dayIndexByTabIndex.
         */
        int tabindex;
        int curitem = 0;
        /**
         * Top of curitem's row as a fraction of its height (getTop/getHeight), so it is 0 or
         * negative when the row is partly scrolled off.
         */
        float curscrollpos = 0;

        MyListView lv = null;
        VersesViewer.Adapter adp = null;
        /**
         * True while a programmatic scroll runs, so the scroll listeners don't overwrite the saved
         * position with positions reached on the way.
         */
        boolean rescrolling = false;
        /**
         * Increased by each scroll() call; a pending callback whose captured value no longer
         * matches returns true and stops.
         */
        int scrolltag = 0;

        /**
         * Moves the list to the saved row and offset. The weekly view restores only when a saved
         * week key equals this tab's week, so a position from an earlier week is ignored; the
         * fractions stored there are fixed point, with 65536 meaning 1.0.
         */
        private void scroll() {
            rescrolling = true;
            // Hands CP.post, with 500L, a task that clears rescrolling even if the callback below
            // never reaches its target.
            CP.post(
                    500L,
                    () -> rescrolling = false
            );
            int to = 0;
            float finalscrollpos, ts;
            if (plan==0) {
                int weektime = getCurrentWeek(tabindex*7);
                if (weektime == App.settings.keepread1) {
                    to = App.settings.posread1;
                    ts = App.settings.scrollread1;
                } else
                if (weektime == App.settings.keepread2) {
                    to = App.settings.posread2;
                    ts = App.settings.scrollread2;
                } else
                    return;
                finalscrollpos = ts / 65536f;
            } else {
                to = curitem;
                finalscrollpos = curscrollpos;
            }
            ++scrolltag;
            final int finalTo = to;
            // While the target isn't the first visible row, it jumps there at offset 0 and returns
            // false. Once the target is first and its view has a height, the fractional offset is
            // applied. Example: fraction -0.25 and height 800 give setSelectionFromTop(row, -200).
            CP.tryn(new I.BoolReturn() {
                int st = scrolltag;
                @Override
                public boolean invoke() {
                    if (scrolltag != st)
                        return true; //other scrolltag
                    int fvi = lv.getFirstVisiblePosition();
                    if (finalTo == fvi) {
                        // Row views are filled into btwa as rows render, so an index past the
                        // array, an empty slot or a zero height means the row isn't laid out yet.
                        if (finalTo>=adp.btwa.length)
                            return false;
                        if (adp.btwa[finalTo]==null)
                            return false;
                        int height = adp.btwa[finalTo].getHeight();
                        if (height == 0)
                            return false;
                        int scpos = Math.round(finalscrollpos * height);
                        lv.setSelectionFromTop(finalTo, scpos);
                        rescrolling = false;
                        return true;
                    } else
                        lv.setSelectionFromTop(finalTo, 0);
                    return false;
                }
            });
       }

        /**
         * If the translations and font are unchanged, only the visible rows are set up again with
         * the new flags and header. Otherwise the verse list is recomputed for the current
         * translations, and btwa is resized to verses plus header before notifying.
         */
        @Override
        public void refresh() {
            int tr = PlansCore.getDefTr();
            int rtr = App.getDefTrNotMak();
            adp.btrt = getbtrt();
            adp.header = genHeader();
            if (!instance().fontsizechanged && adp.tr == tr && adp.trnm == rtr) {
                int fvi = lv.getFirstVisiblePosition();
                int lvi = lv.getLastVisiblePosition();
                for (int i=fvi; i<=lvi; ++i)
                    adp.setup(i);
                scroll();
            } else {
                adp.tr = tr;
                adp.trnm = rtr;
                adp.v2show = calcVerses();
                int cnt = adp.v2show.size();
                if (adp.header!=null) cnt+=1;
                if (adp.btwa.length != cnt)
                    adp.btwa = new BibleTextView[cnt];
                adp.notifyDataSetChanged();
                scroll();
            }
        }

        /**
         * Weekly pages have no header; plan pages get the plan's header for their day.
         */
        private CharSequence genHeader() {
            if (plan==0)
                return null;
            else
                return instance().core.get(plan-1).genHeader(tabindex);
        }

        ArrayList<Utils.vrange> calcVerses() {

            // Weekly ranges come from the table for this tab's week and are mapped to the reading
            // translation when tr is non-zero; buildverps may return null for a week outside the
            // table.
            if (plan == 0) {
                int weektime = getCurrentWeek(tabindex * 7);
                int year = weektime >> 16;
                int day = weektime & 0xFFFF;
                ArrayList<Utils.vrange> v = instance().wrt.buildverps(year, day);
                int tr = PlansCore.getDefTr();
                int rtr = App.getDefTrNotMak();
                if (tr != 0)
                    v = Utils.calcSameBibleView(0, v, tr, rtr);
                VersesViewer.adoptArray(v);
                return v;
            } else
                return instance().core.get(plan-1).verses(tabindex);
        }

        static int getbtrt() {
            // The two flag values differ only in BTRT_NOXREFS, which is set when rcrosslnks is off.
            // The same split appears in buildFor.
            return App.settings.rcrosslnks ? TextBuilder.BTRT_DO_HIGHLIGHT|TextBuilder.BTRT_ENABLE_LONG_PRESS|TextBuilder.BTRT_HIDEGO : TextBuilder.BTRT_DO_HIGHLIGHT|TextBuilder.BTRT_ENABLE_LONG_PRESS|TextBuilder.BTRT_HIDEGO|TextBuilder.BTRT_NOXREFS;
        }
        /**
         * For plans only. A day already read (days_done > tabindex) gets no footer and a later day
         * gets grey text. The day equal to days_done gets a button that marks it read; if markRead
         * returns true, the plan list is shown and a return point is stored.
         */
        private View genFooter() {
            if (plan==0)
                return null;
            PlansCore.Plan pp = ModeBibleRead.instance().core.get(plan-1);
            int done = pp.days_done;
            if (done>tabindex)
                return null;
            LinearLayout ft = new LinearLayout(MainActivity.inst);
            ft.setOrientation(LinearLayout.VERTICAL);
            ft.setPadding(Utils.const_dp2pix10, Utils.const_dp2pix5, Utils.const_dp2pix10, Utils.const_dp2pix5);
            ft.setGravity(Gravity.CENTER_HORIZONTAL);
            if (done<tabindex) {
                TextView mtv = new TextView(MainActivity.inst);
                mtv.setText(R.string.s_plantoberead);
                mtv.setGravity(Gravity.CENTER);
                mtv.setPadding(0, Utils.const_dp2pix10, 0, Utils.const_dp2pix10);
                mtv.setTextColor(Colors.makeGrayTextColor(0.3f));
                ft.addView(mtv, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                return ft;
            } else {
                View mtv = Utils.createRoundedButton(MainActivity.inst,
                        App.gets(R.string.s_markread), () -> {
                            PlansCore.Plan p = ModeBibleRead.instance().core.get(plan-1);
                            if (p.markRead(tabindex)) {
                                ModeBibleRead.instance().select(-1, true);
                            }
                        }
                );
                ft.addView(mtv, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                return ft;
            }
        }


        /**
         * Saved state is taken only when this fragment has no plan id yet or the saved id matches,
         * so a recreated page is never filled with another plan's position.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup c, Bundle sis) {
            if (sis!=null) {
                int otherid = sis.getInt("z");
                if (planid==0 || planid==otherid) {
                    planid = otherid;
                    plan = sis.getInt("p");
                    tabindex = sis.getInt("d");
                    curitem = sis.getInt("i");
                    curscrollpos = sis.getFloat("s");
                }
            }
            lv = new MyListView(inflater.getContext());
            lv.setDivider(new ColorDrawable(Colors.makeGrayTextColor(0.7f)));
            lv.setDividerHeight(Utils.DpToPix(1));
            // Built with the same translation pair and flags that refresh() later compares
            // against.
            adp = new VersesViewer.Adapter (
                    calcVerses(),
                    PlansCore.getDefTr(),
                    App.getDefTrNotMak(),
                    getbtrt(),
                    genHeader()
            );
            adp.footer = genFooter();
            lv.setAdapter(adp);
            lv.setVerticalScrollBarEnabled(false);
            // Weekly tabs store their position in settings together with the tab's week key, so
            // scroll() restores it only during that same week. Any failure, such as an empty row
            // slot, is ignored.
            if (plan==0)
                lv.onscrollchanged = () -> {
                    if (rescrolling) return;
                    try {
                        if (tabindex == 0) {
                            App.settings.keepread1 = getCurrentWeek(tabindex * 7);
                            App.settings.posread1 = lv.getFirstVisiblePosition();
                            BibleTextView lsec = adp.btwa[App.settings.posread1];
                            float scrollto = (float) lsec.getTop() / (float) lsec.getHeight();
                            // Stored as fixed point: a fraction of -0.5 becomes -32768.
                            App.settings.scrollread1 = Math.round(scrollto * 65536f);
                            App.settingsChanged();
                        }
                        if (tabindex == 1) {
                            App.settings.keepread2 = getCurrentWeek(tabindex * 7);
                            App.settings.posread2 = lv.getFirstVisiblePosition();
                            BibleTextView lsec = adp.btwa[App.settings.posread2];
                            float scrollto = (float) lsec.getTop() / (float) lsec.getHeight();
                            App.settings.scrollread2 = Math.round(scrollto * 65536f);
                            App.settingsChanged();
                        }
                    } catch (Exception e){
                    }
                };
            else
                lv.onscrollchanged = () -> {
                    if (rescrolling) return;
                    try {
                        // Plan pages keep the position in fields, which reach bundles through
                        // onSaveInstanceState here and in ModeBibleRead.
                        curitem = lv.getFirstVisiblePosition();
                        BibleTextView lsec = adp.btwa[curitem];
                        curscrollpos = (float)lsec.getTop()/(float)lsec.getHeight();
                    } catch (Exception e){
                    }
                };
            // Makes sure App.vnums exists before the rows render.
            vnumsSetup();
            scroll();
            return lv;
        }

        /**
         * Keys z, p, d, i and s are read back in onCreateView.
         */
        @Override
        public void onSaveInstanceState(@NonNull Bundle b) {
            super.onSaveInstanceState(b);
            b.putInt("z", planid);
            b.putInt("p", plan);
            b.putInt("d", tabindex);
            b.putInt("i", curitem);
            b.putFloat("s", curscrollpos);

        }
    }


    /**
     * Plan list page: the weekly entry first, then one row per plan from PlansCore, then the
     * add-plan entry.
     */
    public static class TabPlans extends InnerFrag  {
        LinearLayout rv;

        @Override
        public void refresh() {
            // Removes every child between the first two and the last two, then refills the plans
            // starting at child index 2.
            for (int i = rv.getChildCount()-3; i >= 2; --i)
                rv.removeViewAt(i);
            ModeBibleRead.instance().core.fillList(rv,
                    (plan, p) -> selPlan(plan, p),
                    (btn, p) -> showPlanMenu(btn, p),
                    2
            );
        }

        /**
         * Plan row indexes are 0-based, hence plan+1 for select. For a finished plan the user is
         * asked first; on yes the plan restarts from today and is saved.
         */
        private void selPlan(int plan, PlansCore.Plan p) {
            if (p.days_done==p.numdays()) {
                PopupBuilder.simple_question(App.gets(R.string.s_donerestart), () -> {
                    p.days_done = 0;
                    p.start = PlansCore.curDateShift(0);
                    ModeBibleRead.instance().core.saveplans();
                    ModeBibleRead.instance().select(plan+1, true);
                });
            } else
                ModeBibleRead.instance().select(plan+1, true);
        }

        /**
         * All four items share id 0, so a click is matched by object identity against mi. Reset is
         * hidden when nothing has been read yet; restart is hidden when the plan already starts
         * today.
         */
        private void showPlanMenu(View anch, PlansCore.Plan p) {
            PopupMenu popup = new PopupMenu(MainActivity.inst, anch);
            MenuItem [] mi = {
                    popup.getMenu().add(0, 0, 0, App.gets(R.string.s_planm0)),
                    popup.getMenu().add(0, 0, 0, App.gets(R.string.s_planm1)),
                    popup.getMenu().add(0, 0, 0, App.gets(R.string.s_planm2)),
                    popup.getMenu().add(0, 0, 0, App.gets(R.string.s_planm3))
            };
            int cds = PlansCore.curDateShift(0);
            if (p.days_done==0)
                mi[1].setVisible(false);
            else
                mi[2].setVisible(true);
            if (cds == p.start)
                mi[2].setVisible(false);

            popup.setOnMenuItemClickListener(item -> {
                for (int i = 0; i<mi.length; ++i)
                    if (mi[i]==item) {
                        if (i==0) {
                            // Renaming saves the plans and rebuilds the list.
                            PopupBuilder.rename(p.name, p.name, newname -> {
                                p.name = newname;
                                ModeBibleRead.instance().core.saveplans();
                                refresh();
                            });
                            refresh();
                        }
                        if (i==1) {
                            PopupBuilder.simple_question(App.gets(R.string.s_planreset, p.name), () -> {
                                p.days_done = 0;
                                ModeBibleRead.instance().core.saveplans();
                                refresh();
                            });
                        }
                        if (i==2) {
                            PopupBuilder.simple_question(App.gets(R.string.s_planrestart, p.name), () -> {
                                p.days_done = 0;
                                p.start = cds;
                                ModeBibleRead.instance().core.saveplans();
                                refresh();
                            });
                        }
                        if (i==3) {
                            // Deleting removes the plan from core and rebuilds the list.
                            PopupBuilder.simple_question(App.gets(R.string.s_planqdel, p.name), () -> {
                                ModeBibleRead.instance().core.remove(p);
                                refresh();
                            });
                        }
                        return true;
                    }
                return true;
            });
            popup.show();
        }

        /**
         * day is 0-based and DAY_OF_YEAR is 1-based, hence day+1. The text is this week's Monday
         * date with its month name, followed by that week's references in lighter grey.
         */
        private SpannableStringBuilder text4weekly() {
            int weektime = getCurrentWeek(0);
            int year = weektime >> 16;
            int day = weektime & 0xFFFF;
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_YEAR, day+1);
            String [] mnths = getResources().getStringArray(R.array.months);
            String title = cal.get(Calendar.DAY_OF_MONTH)+" "+mnths[cal.get(Calendar.MONTH)];
            SpannableStringBuilder res = new SpannableStringBuilder();
            res.append(App.gets(R.string.s_thisweek, title));
            res.setSpan(
                    new ForegroundColorSpan(Colors.makeGrayTextColor(0.1f)),
                    0, res.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            res.append("\n");
            int fnl = res.length();
            res.append(instance().wrt.buildLnkFor(year,  day, PlansCore.getDefTr()));
            res.setSpan(
                    new ForegroundColorSpan(Colors.makeGrayTextColor(0.4f)),
                    fnl, res.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return res;
        }


        /**
         * Add-plan label; its colour is passed through Colors.calcColorOnBg.
         */
        final SpannableStringBuilder createPlanItemText () {
            SpannableStringBuilder res = new SpannableStringBuilder(App.gets(R.string.s_addplan));

            res.setSpan(
                    new ForegroundColorSpan(Colors.calcColorOnBg(0xFF004000, false)),
                    0, res.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return res;
        }

        /**
         * Builds the list in a fixed order: weekly entry, plans (position argument -1), add-plan
         * entry. refresh() keeps the outer entries and replaces only the plans.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup c, Bundle sis) {
            ScrollView sv = new ScrollView(inflater.getContext());
            rv = new LinearLayout(inflater.getContext());
            rv.setOrientation(LinearLayout.VERTICAL);
            rv.setPadding(0, Utils.const_dp2pix5,0,0);
            sv.addView(rv);
            PlansCore core = ModeBibleRead.instance().core;
            // Tapping the weekly entry selects state 0 and stores a return point.
            core.add(rv,
                    text4weekly(),
                    (plan, p) -> ModeBibleRead.instance().select(0, true),
                    null,
                    null);
            core.fillList(rv,
                    (plan, p) -> selPlan(plan, p),
                    (btn, p) -> showPlanMenu(btn, p),
                    -1);
            // Adding a plan rebuilds the list through refresh() when done.
            core.add(rv,
                    createPlanItemText(),
                    (plan, p) -> core.addPlan(MainActivity.inst,
                            ()->refresh()
                    ),
                    null,
                    null);
            return sv;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Creates App.vnums only when it is missing; the font size and contrast handlers replace it
     * outright.
     */
    private static void vnumsSetup() {
        if (App.vnums==null)
            App.vnums = new App.TextPrecalc(4);
    }
    /**
     * Saved state takes priority over fragment arguments. A plan number beyond core, or one with a
     * mismatched id, resets to the list with tab 0, because plans may have been removed or
     * reordered since the state was saved.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup c, Bundle sis) {
        core = PlansCore.instance();
        vnumsSetup();
        if (sis==null)
            sis = getArguments();
        if (sis != null) {
            activeplan = sis.getInt("ap", -1);
            curtab = sis.getInt("t", -1);
            if (activeplan>0) {
                if (activeplan > core.size() ){
                    activeplan = -1;
                    curtab = 0;
                } else
                if (core.get(activeplan-1).id!=sis.getInt("i", 0)) {
                    activeplan = -1;
                    curtab = 0;
                }
            }
        }

        View root = inflater.inflate(R.layout.fragment_br, c, false);
        // The adapter must exist before select(), which notifies it.
        baseSetup(root,
                adp = new Adapter(getChildFragmentManager()),
                0
        );
        enableToolbarHide(false);
        // Keeps curtab in step with swipes, so saving state and return points see the visible
        // page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                curtab = i;
            }
        });
        if (curtab<0 && activeplan>0)
            curtab = core.get(activeplan-1).gettabindex();
        select(activeplan, false);
        if (activeplan>0 && sis!=null)
            restorelv(activeplan, sis);
        return root;
    }


    /**
     * Switches state and rebuilds the pager. Settings are saved first if they changed, and storeit
     * records a return point before anything changes. A state change resets curtab to 0, or for a
     * plan to its gettabindex; selecting the same state again keeps the current tab.
     */
    private void select(int which, boolean storeit) {
        App.saveSettingsIfChanged(false);
        if (storeit)
            MainActivity.storeReturnPoint();
        boolean justswitched = false;
        if (activeplan!=which) {
            curtab = 0;
            justswitched = true;
        }
        activeplan = which;
        updateTitle();
        if (which>=0) {
            tbArrowBack(() -> {
                select(-1, false);
            });
            // Weekly view: full-width tabs and extra top margin for the tab strip; the strip is
            // bound to the pager only once, with its tag as the marker.
            if (which==0) {
                tabSetMaxWidth(Utils.screenWidth());
                viewPagerTopMargin(MainActivity.toolbarHeight()+Utils.const_dp2pix48);
                if (tabLayout.getTag()==null) {
                    tabLayout.setupWithViewPager(viewPager);
                    tabLayout.setTag(true);
                }
            } else {
                viewPagerTopMargin(MainActivity.toolbarHeight());
                tabLayout.setVisibility(View.GONE);
                if (justswitched)
                    curtab = core.get(activeplan-1).gettabindex();
            }
        } else {
            viewPagerTopMargin(MainActivity.toolbarHeight());
            tabLayout.setVisibility(View.GONE);
            tbApply();
        }

        // getItemPosition returns POSITION_NONE, so every page is recreated. curtab is clamped
        // because the new state may have fewer pages.
        adp.notifyDataSetChanged();
        if (curtab>=adp.getCount())
            curtab = 0;
        tabSelect(curtab);
        // Runs updateMenu again so the font size item matches the new state.
        MainActivity.inst.invalidateOptionsMenu();
    }

    /**
     * The subtitle is the plan name, or a default text when the name is null or empty; the list
     * and weekly states have no subtitle.
     */
    private void updateTitle() {
        String mn = App.gets(R.string.s_bibr);
        String spn = null;
        if (activeplan>0) {
            spn = core.get(activeplan-1).name;
            if (spn==null || spn.isEmpty())
                spn = App.gets(R.string.s_nnmplan);
        }
        titleSet(mn, spn);
    }

    private Adapter adp;
    /**
     * Pages depend entirely on activeplan: one TabPlans page for the list, two TabText pages for
     * the weekly view, numtabs() pages for a plan.
     */
    class Adapter extends FragmentStatePagerAdapter {

        Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int i) {
            if (activeplan<0)
                return new TabPlans();
            else {
                TabText ret = new TabText();
                ret.plan = activeplan;
                ret.tabindex = i;
                // For plans the pager position becomes the plan's day index, and planid ties the
                // page to its plan so restored state can be matched.
                if (activeplan>0) {
                    PlansCore.Plan p = core.get(activeplan-1);
                    ret.planid = p.id;
                    ret.tabindex = p.dayIndexByTabIndex(i);
                } else
                    ret.planid = -1;
                return ret;
            }
        }

        @Override
        public int getCount() {
            if (activeplan>=0)
                return activeplan==0 ? 2 : core.get(activeplan-1).numtabs();
            else
                return 1;
        }

        /**
         * Weekly tab titles show the label with the week's references below at 70% size; plan tabs
         * are numbered from 1.
         */
        @Override
        public CharSequence getPageTitle(int i) {
            if (activeplan==0) {
                SpannableStringBuilder tp = null;
                if (i==0) {
                    int weektime = getCurrentWeek(0);
                    int year = weektime >> 16;
                    int day = weektime & 0xFFFF;
                    tp = new SpannableStringBuilder(App.gets(R.string.s_brtab0));
                    tp.append('\n');
                    int fnl = tp.length();
                    tp.append(instance().wrt.buildLnkFor(year,  day, PlansCore.getDefTr()));
                    tp.setSpan(new RelativeSizeSpan(0.70f),
                            fnl, tp.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (i==1) {
                    int weektime = getCurrentWeek(7);
                    int year = weektime >> 16;
                    int day = weektime & 0xFFFF;
                    tp = new SpannableStringBuilder(App.gets(R.string.s_brtab1));
                    tp.append('\n');
                    int fnl = tp.length();
                    tp.append(instance().wrt.buildLnkFor(year,  day, PlansCore.getDefTr()));
                    tp.setSpan(new RelativeSizeSpan(0.70f),
                            fnl, tp.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return tp;
            } else
                return ""+(i+1);
        }

        /**
         * Makes the adapter drop and recreate every page on notifyDataSetChanged, since the same
         * position shows a different page after a state switch.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }
}
