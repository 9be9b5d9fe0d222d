/*
 * Shows one daily verse per day in a horizontal pager that holds one calendar month, with a dummy
 * edge page on each side. The current year and zero-based day of year drive updateday, which
 * derives the month, its length, its first day's offset and the title. select then rebuilds the
 * pages and selects that day. Swiping onto an edge page moves to the neighbouring month, or year
 * at the ends, and jumps to the matching edge day. A floating button appears away from today,
 * points toward it and returns there.
 */
package dranonex.nwassistant;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.GregorianCalendar;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.TextScroller;

public class ModeDailyVerse extends ModeBase implements MainActivity.Nav, GlobalEventHub.GlobalEventHandler {

    /**
     * Returns the shared self reference only when it holds a ModeDailyVerse, otherwise null;
     * TabText pages read the year and month offset through it.
     */
    public static ModeDailyVerse instance(){
        return
                self!=null&&self.get() instanceof ModeDailyVerse ?
                        (ModeDailyVerse)self.get() : null;
    }

    /**
     * When bubble is true the press is passed on; otherwise it navigates with
     * MainActivity.navto(null) and reports the press as consumed.
     */
    public boolean onBackPressed(boolean bubble) {
        if(bubble)
            return false;
        MainActivity.navto(null);
        return true;
    }

    public void updateMenu(Menu menu) {
        MainActivity.inst.getMenuInflater().inflate(R.menu.dv_menu, menu);
        onUpdateMenu(menu);
    }

    public boolean handleMenu(MenuItem item) {
        return MainActivity.Nav.super.handleMenu(item);
    }

    /**
     * Acts only when mode is DailyVerse and g2c is true (a missing g2c counts as false).
     */
    public boolean handleEntryPoint(Bundle b) {
        boolean res=false;
        if("DailyVerse".equals(b.getString("mode",""))
            && b.getBoolean("g2c",res))
        {
            go2current();
            res=true;
        }
        return res;
    }

    public static Bundle buildEntryPoint(boolean go2current){
        Bundle b= new Bundle();
        b.putString("mode","DailyVerse");
        b.putBoolean("g2c",go2current);
        return b;
    }

    /**
     * Adds the saved y and d to a bundle that does not jump to today, so onCreateView's argument
     * fallback reopens the viewed day.
     */
    @Override
    public Bundle getReturnPoint() {
        Bundle b = buildEntryPoint(false);
        onSaveInstanceState(b);
        return b;
    }

    private int actualyear =2018;
    private int curyear=actualyear;
    private int curdayindex=0;
    private int curmonth=0;
    private int curmonthdays=0;
    private String curdaydesc;
    /**
     * Zero-based day of year of curmonth's first day, e.g. 59 for March in a non-leap year; page i
     * shows day curyeardayshift+i-1.
     */
    private int curyeardayshift;
    private int curdayinmonthindex;
    private FloatingActionButton fb;
    private Adapter adp;
    /**
     * Set by trSelected so the pages refresh once the right menu closes.
     */
    private boolean refr=false;

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("y", curyear);
        savedInstanceState.putInt("d", curdayindex);
    }


    /**
     * Positions 1..curmonthdays are the days; position 0 and curmonthdays+1 are edge dummies.
     */
    class Adapter extends FragmentStatePagerAdapter {

        Adapter(FragmentManager a){ super(a); }

        @Override
        public Fragment getItem(int i) {
            if(i==0 || i>curmonthdays) return new ModeBase.TabEdge();
            TabText f= new TabText();
            f.dayindex=curyeardayshift+i-1;
            return f;
        }

        @Override
        public int getCount() {
            // + 2 edge dummy views
            return curmonthdays+2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (position==0 || position>curmonthdays)? null : ""+position;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged recreate every page, since after a month change
         * the same position shows another day.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }


    /**
     * Falls back to App.visibleTr(0) when the stored value decodes negative or names a hidden
     * translation.
     */
    private static int getDefTr(){
        int tr = Bible.decode(App.settings.dvtr);
        if(tr<0||!App.isVisibleTr(tr))
            tr=App.visibleTr(0);
        return tr;
    }

    public static class TabText extends InnerFrag{

        int dayindex=-1;
        BibleTextView tv=null;

        /**
         * When no verse exists for the day it shows the not-found text, centred and padded, in the
         * daily-verse font.
         */
        public void refresh(){
            if(tv==null) return;

            ModeDailyVerse pinst = ModeDailyVerse.instance();

            App.DailyVerse d = App.getDailyVerse(pinst.curyear,dayindex);
            if(d==null){
                tv.setText(R.string.s_dvnft);
                tv.setPadding(Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10);
                tv.setGravity(Gravity.CENTER);
                App.setupFont(tv, App.FF_DV|App.FF_APPLY_FACE|App.FF_APPLY_SIZE|App.FF_APPLY_SPACING);
            } else
                d.setup(tv,pinst.curyear,dayindex,getDefTr());
        }

        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.tab_text,container,false);
            tv=v.findViewById(R.id.tab_textview);
            if(dayindex<0&&savedInstanceState!=null)
                dayindex=savedInstanceState.getInt("d");
            ModeDailyVerse pinst = ModeDailyVerse.instance();
            // During a month switch (willBeTabindex not negative) only pages within one position
            // of the target refresh now; the expression is target minus this page's position,
            // dayindex-curyeardayshift+1.
            if( App.willBeTabindex<0
                    || Math.abs(App.willBeTabindex -1 - (dayindex-pinst.curyeardayshift))<=1) // +/-1 tab
                refresh();
            TextScroller tvs = v.findViewById(R.id.tab_text_s);
            tvs.scrollTo(0, 0);
            return v;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("d",dayindex);
        }
    }

    private void select(){
        updateTitle();
        tabSetMaxWidth(Utils.DpToPix(60.0F));
        viewPagerTopMargin(Utils.const_dp2pix48+MainActivity.toolbarHeight());
        adp.notifyDataSetChanged();
        tabSelect(curdayinmonthindex+1);
    }

    public void refresh(){
        flistRefresh();
    }

    private boolean ignorepagesel;
    /**
     * The LazyTr caches the default translation in getTag for getCurTr. Showing the right menu or
     * left panel hides the button and hiding them restores it; closing the right menu also
     * refreshes the list if the translation changed.
     */
    public void onEvent(final int event) {
        onEventBase( event, new LazyTr(){
            int curdeftr=0;
            public int getTag()
            { return curdeftr=getDefTr(); }
            public int getCurTr()
            { return curdeftr; }
        });
        if((event&(GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_LITE_PANEL_SHOW))!=0) fb.hide();
        if((event&(GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_LITE_PANEL_HIDE))!=0) updatefb();
        if((event & GlobalEventHub.GE_RITE_MENU_HIDE)!=0) {
            if(refr) flistRefresh();
            refr=false;
        }
    }

    public int fontSize(){
        return App.getSizeFor(App.FF_DV);
    }

    /**
     * Refreshes actualyear from the clock before the title and button compare against it.
     */
    public void selected() {
        Calendar calendar = Calendar.getInstance();
        actualyear=calendar.get(Calendar.YEAR);
        MainActivity.navm_current = R.id.nav_dv;
        App.evthub.subscribe(this, GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_LITE_PANEL_SHOW|GlobalEventHub.GE_LITE_PANEL_HIDE);
        App.findOtherTranslations();
        App.fnpixsize_cm = Utils.SpToPix(App.getSizeFor(App.FF_DV));
        Colors.set_mode_color(App.settings.d_owncolor ?
                App.settings.d_col :
                App.settings.all_c);
        setSysColor();
    }

    protected void trSelected(int newtag) {
        refr=true;
        App.settings.dvtr=Bible.encode(newtag);
        App.settingsChanged();
        updatefb();
        MainActivity.inst.drawer.closeDrawers();
    }


    /**
     * Local copy, so the year suffix appears only in the displayed title when another year is
     * viewed.
     */
    private void updateTitle(){
        String curdaydesc=this.curdaydesc;
        if(actualyear!=curyear)
            curdaydesc+=" "+curyear+" года";
        titleSet(App.gets(R.string.s_dailyv), curdaydesc);
    }

    /**
     * Must run before select so the page count and day offsets match curyear and curdayindex.
     */
    private void updateday(){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR,curyear);
        if(curdayindex<0)
            curdayindex = calendar.getActualMaximum(Calendar.DAY_OF_YEAR)-1;
        calendar.set(Calendar.DAY_OF_YEAR, curdayindex+1);

        String months[] = getResources().getStringArray(R.array.months);
        String weekdays[] = getResources().getStringArray(R.array.weekdays);
        curmonth=calendar.get(Calendar.MONTH);
        // DAY_OF_WEEK is 1 for Sunday, so the weekdays array starts on Sunday; MONTH is already
        // zero-based.
        curdaydesc=
                weekdays[calendar.get(Calendar.DAY_OF_WEEK)-1]
                        +", "+calendar.get(Calendar.DAY_OF_MONTH)
                        +" "+months[curmonth];
        curmonthdays=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        curdayinmonthindex=calendar.get(Calendar.DAY_OF_MONTH)-1;
        calendar.set(Calendar.DAY_OF_MONTH,1);
        curyeardayshift=calendar.get(Calendar.DAY_OF_YEAR)-1;
        updatefb();
    }

    private void select(int year, int day_index){
        curyear=year; curdayindex=day_index;
        updateday();
        select();
    }

    /**
     * The arrow points toward today: left when the viewed date is later, right when earlier,
     * comparing years first, then day indexes.
     */
    private void updatefb(){
        if(fb==null) return;
        int today_idx = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)-1;
        if(actualyear != curyear || curdayindex != today_idx){
            fb.show();
            if (curyear > actualyear)
                colorize(fb,V.leftarrow);
            else if (curyear < actualyear)
                colorize(fb,V.ritearrow);
            else {
                if (curdayindex > today_idx)
                    colorize(fb,V.leftarrow);
                else
                    colorize(fb,V.ritearrow);
            }
        } else
            fb.hide();
    }

    private void go2current(){
        curyear=actualyear;
        curdayindex = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)-1;
        updateday();
        select();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without saved state the fragment arguments, such as an entry-point bundle, may supply y
        // and d; otherwise today is shown.
        if(savedInstanceState==null)
            savedInstanceState = getArguments();
        curyear = Calendar.getInstance().get(Calendar.YEAR);
        curdayindex = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)-1;
        if(savedInstanceState!=null) {
            curyear = savedInstanceState.getInt("y",curyear);
            curdayindex = savedInstanceState.getInt("d",curdayindex);
        }
        updateday();
        View view = inflater.inflate(R.layout.fragment_dv, container, false);
        baseSetup(view, adp = new Adapter(getChildFragmentManager()),0);
        fb= view.findViewById(R.id.back);
        colorize(fb,V.leftarrow);
        updatefb();
        fb.setOnClickListener(view1 -> go2current());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}
            @Override
            public void onPageScrollStateChanged(int i) {}
            @Override
            public void onPageSelected(int i) {
                // Skips selections caused by the month switch below until its delayed callback
                // ends.
                if(ignorepagesel) return;
                // Page 0 gives the previous month's last day; in January that is -1, so the year
                // drops and updateday turns it into December 31, index 364 or 365.
                curdayindex = curyeardayshift+i - 1;
                if (curdayindex < 0) --curyear;
                boolean overflow=false;
                // The trailing edge gives the next month's first day, e.g. 90 (April 1) from March
                // in a non-leap year; from December it wraps to day 0 of the next year.
                if (i > curmonthdays) {
                    if (curmonth == 11) {
                        curdayindex = 0;
                        ++curyear;
                    }
                    overflow = true;
                }
                updateday();
                updateTitle();

                // updateday has already switched the month fields, so the pages are rebuilt and
                // the pager jumps to day 1 after moving forward or to the new month's last day
                // after moving back.
                if (i == 0 || overflow) {
                    // month changed: reload the pages and jump to the matching edge day
                    ignorepagesel = true;
                    adp.notifyDataSetChanged();
                    App.willBeTabindex = overflow ? 1 : curmonthdays;
                    viewPager.setCurrentItem(App.willBeTabindex, false);
                    // After 50 ms the jump is repeated, willBeTabindex is cleared so pages refresh
                    // normally, and page handling resumes.
                    CP.post( 50L, () -> {
                            viewPager.setCurrentItem(App.willBeTabindex,false);
                            App.willBeTabindex =-1;
                            Utils.refreshViewPager(viewPager);
                            ignorepagesel=false;
                    });
                }
            }
        });
        select();
        return view;
    }


}
