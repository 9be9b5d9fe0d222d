/*
 * Drives the Bible reading screen, which has two states chosen by curtr. In the navigation state
 * (curtr<0) a ViewPager shows one book-list page per visible translation plus an optional page of
 * add-on translations. In the chapter state it shows one page per chapter of App.selectedBook,
 * with edge pages that jump to the neighbouring book. navigate() enters the first state and
 * selectChap() the second; both write the shared App.selectedBook, App.selectedChapter,
 * App.curScroll and App.highliteVerse that the pages read. Targets arrive as Bundles or
 * "/"-separated strings (BibleLocation) and pass through gotoBy or selectChap. A chapter page can
 * show a second translation aligned by verse, and the floating buttons follow a bitmask of lock
 * reasons and delayed, tag-checked posts.
 */
package dranonex.nwassistant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.StringTokenizer;

import dranonex.nwassistant.ctls.AMenu;
import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.BookButton;
import dranonex.nwassistant.ctls.BooksScroller;
import dranonex.nwassistant.ctls.FontSizePanel;
import dranonex.nwassistant.ctls.ModTabLayout;
import dranonex.nwassistant.ctls.NumPadPanel;
import dranonex.nwassistant.ctls.TextScroller;
import dranonex.nwassistant.ctls.tagview.Tag;
import dranonex.nwassistant.ctls.tagview.TagView;
import dranonex.nwassistant.drawables.VectorDrawable;
import dranonex.nwassistant.popups.NewBookmark;
import dranonex.nwassistant.spans.VectorSpan;

public class ModeBible extends ModeBase implements MainActivity.Nav, ViewPager.OnPageChangeListener, BibleTextView.ClickHandler, I.BoolResult, GlobalEventHub.GlobalEventHandler {

    /**
     * Chapter pages draw a floating title only when settings.floattitle is on. In portrait that
     * setting alone decides. In landscape the title floats only while the current page compares no
     * second translation (alttr<0), when that page is not alive, or when no ModeBible instance
     * exists.
     */
    static private boolean isFloatingTitle()
    {
        if(!App.settings.floattitle)
            return false;
        boolean landscape=Utils.screenWidth()>Utils.screenHeight();
        if(!landscape)
            return App.settings.floattitle;
        else
        {
            ModeBible mb=instance();
            if(mb==null)
                return App.settings.floattitle;
            TabText tt=mb.getCurrentTabText();
            return (tt!=null?tt.alttr:-1)<0;
        }
    }

    /**
     * Reasons that keep the tool buttons on screen, OR-ed into showlockbits; while any bit is set
     * the buttons are not auto-hidden. LOCK_SETTINGS mirrors !settings.hidetb, LOCK_ATBOTTOM is
     * set at the end of the text, LOCK_BYMENU while a button menu is open, and LOCK_SMALLTEXT when
     * the chapter ends above the buttons.
     */
    private static final int LOCK_SETTINGS=1;
    private static final int LOCK_ATBOTTOM=2;
    private static final int LOCK_BYMENU=4;
    private static final int LOCK_SMALLTEXT=8;

    private AppBarLayout appBarLayout;
    private View hook;
    private FloatingActionButton fbnav,fbaddbm,fbsw;
    /**
     * Translation of the open chapter, or -1 in the navigation state; every "curtr<0" test in this
     * class means "book list is showing".
     */
    private int curtr=-1;
    /**
     * Pager position among visible translations while in the navigation state; in the chapter
     * state it is set from curtr by selectChap.
     */
    private int tabindex=0;
    /**
     * Last vertical offset reported by the AppBarLayout: 0 when fully expanded, about
     * -toolbarHeight when collapsed.
     */
    private int appbarlayoutbottom=0;
    /**
     * Forces the floating buttons hidden while a panel or number pad is open, or briefly after a
     * chapter is picked.
     */
    private boolean disable_buttons=false;

    /**
     * In the navigation state this is the translation of the page at tabindex, otherwise the open
     * translation.
     */
    public final int getCurrentTr(){return curtr<0?App.visibleTr(tabindex):curtr;}
    /**
     * Returns the current mode only when it is a ModeBible and still referenced, otherwise null,
     * so static callers must check for null.
     */
    public static ModeBible instance(){if(self!=null&&self.get() instanceof ModeBible)return(ModeBible)self.get();return null;}
    private boolean isNavMode(){return this.curtr<0;}


    /**
     * Half a page. On the first moving frame of a drag, an offset below this is read as a drag
     * toward the next chapter and an offset above it as a drag toward the previous one.
     */
    static private final float thresholdOffset=0.5f;

    /**
     * Created on the first chapter entry and then reused; selectChap calls update() on it instead
     * of building a new adapter for each book.
     */
    private ChapsAdapter chapsadapter=null;


    /**
     * Menu currently open from fbnav or fbsw, or null; a second tap on either button closes it
     * instead of building another.
     */
    private AMenu current_m=null;

    /**
     * Starts with LOCK_SETTINGS when toolbar hiding is off, so the buttons are then never
     * auto-hidden.
     */
    private int showlockbits=App.settings.hidetb?0:LOCK_SETTINGS;

    /**
     * Counters bumped on each request. Delayed posts capture the value at post time and do nothing
     * if it has changed since, so only the newest show, hide or auto-hide request takes effect.
     */
    private int hidertag=0;
    private int showtag=0;

    /**
     * Set while selectChap swaps or refreshes the adapter, so onPageSelected does not take the
     * pager change as a chapter chosen by the user.
     */
    private boolean ignoreTabSelected=false;

    /**
     * Handed to onEventBase when the right menu is built. getTag hides the buttons as a side
     * effect and packs translation, book and chapter into one int at bits 24, 16 and 8;
     * translation 2, book 19, chapter 23 gives 0x02131700.
     */
    private LazyTr lazytr=new LazyTr() {
        @Override
        public int getTag() {
            disable_buttons=true;
            showToolButtons(false);
            return curtr<<24|App.selectedBook<<16|App.selectedChapter<<8;
        }

        @Override
        public int getCurTr() {
            return curtr;
        }

        // Each set bit marks a translation that cannot be offered for comparison. For example,
        // curtr 1 in book 45 gives (1<<1)|4 = 6.
        @Override
        public int getDisabledMask() {
            // Psalm 151 exists only in TR_MAK, so nothing can be compared there
            int mask=(App.selectedBook==19&&curtr==App.TR_MAK&&App.selectedChapter==151?-1:0)|(1<<curtr);
            // From book 40 on, TR_MAK (bit 4) cannot be compared, since it holds 39 books.
            // The current translation's own bit is always set, and -1 sets every bit.
            if(App.selectedBook>=40)
                mask|=4;
            return mask;
        }
    };

    /**
     * Centres the panel horizontally between the right edge of fbsw and the left edge of fbnav,
     * and vertically on the middle of fbsw. Both positions come from screen coordinates, so
     * callers pass y as the negative screen top of the panel's parent to move into its frame.
     * Before layout (width 0) the size is estimated from the measured text width and the text
     * size.
     */
    private void translatePanel(TextView panel, int y)
    {
        int[] loc=new int[2];
        fbsw.getLocationOnScreen(loc);
        int x=loc[0]+fbsw.getWidth();
        int y0=loc[1]+fbsw.getHeight()/2;

        fbnav.getLocationOnScreen(loc);
        x=(loc[0]+x)/2;

        int w=panel.getWidth();
        int h=panel.getHeight();
        if(w==0)
        {
            CharSequence text=panel.getText();
            w=(int) panel.getPaint().measureText(text, 0, text.length());
            h=(int) panel.getTextSize();
        }
        // Half the size is subtracted from the centre point to get the top-left corner that the
        // translation sets.
        w/=2; h/=2;

        x-=w;
        y0-=h;

        panel.setTranslationX(x);
        panel.setTranslationY(y0+y);
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the chapter for the book list of the same translation, but not while the right drawer
     * is visible.
     */
    private void navigate(){
        if(MainActivity.inst.drawer.isDrawerVisible(Gravity.RIGHT))
            return;
        navigate(curtr);
    }

    /**
     * Any open button menu is closed first. With closetab, back only ends a side-by-side
     * comparison, returning false when none is active so the caller can handle the key. Otherwise
     * the book list leaves the mode through navto(null), and a chapter returns to the book list of
     * its own translation.
     */
    @Override
    public boolean onBackPressed(boolean closetab) {
        if(current_m!=null){
            current_m.die();
            current_m=null;
        }
        if(closetab)
        {
            TabText tt=getCurrentTabText();
            if(tt==null||tt.alttr<0)
                return false;
            tt.alttr=-1;
            // A load failure while redrawing the single text is ignored; the comparison is already
            // cleared.
            try {
                tt.applyTextCheckTr();
            } catch (Utils.LoadFailException e) {
            }
            return true;
        }
        if(curtr<0)
        {
            MainActivity.navto(null);
            return true;
        }
        navigate(curtr);
        return true;
    }

    /**
     * Icons are created only when the inflated item has none. The book-style item is visible only
     * in the navigation state because it changes the book-list layout.
     */
    @Override
    public void updateMenu(Menu menu) {
        MainActivity.inst.getMenuInflater().inflate(R.menu.bible_menu, menu);
        MenuItem item;
        item=menu.findItem(R.id.menu_booksstyle);
        if(item.getIcon()==null)
            item.setIcon(new VectorDrawable(V.bstyle,Colors.c_text_on_main));
        item.setVisible(curtr<0);
        item=menu.findItem(R.id.menu_fontsize);
        if(item.getIcon()==null)
            item.setIcon(new VectorDrawable(V.fontsize,Colors.c_text_on_main));
        item=menu.findItem(R.id.menu_gosearch);
        if(item.getIcon()==null)
            item.setIcon(new VectorDrawable(V.qs,Colors.c_text_on_main));
        onUpdateMenu(menu);
    }

    @Override
    public boolean handleMenu(MenuItem item) {

        // The return point is stored first so back comes here; the search starts in the
        // translation of the visible page.
        if(item.getItemId()==R.id.menu_gosearch)
        {
            MainActivity.storeReturnPoint();
            MainActivity.navto(ModeBibleSearch.makeInitialTranslate(App.visibleTr(tabindex)));
            return true;
        }

        // Advances the book-list style and rebuilds the navigation pages. If the last opened book
        // belongs to this translation, it is recorded again with its 1-based id (lastBookIndex+1).
        if(item.getItemId()==R.id.menu_booksstyle){
            int tr=App.visibleTr(tabindex);
            // Cycles through the styles, then wraps to F_DEFAULT.
            App.settings.blstyle=App.settings.blstyle+1;
            if(App.settings.blstyle>=App.BooksListStyle.F_MAX)
                App.settings.blstyle=App.BooksListStyle.F_DEFAULT;
            App.settingsChanged();
            navigate(tr);
            if(App.lastTr==tr && App.lastBookIndex >=0)
                App.setLastBibleOpen(tr, App.lastBookIndex +1);
            return true;
        }

        if(item.getItemId()==R.id.menu_fontsize) {
            editFontSize();
            return true;
        }

        return MainActivity.Nav.super.handleMenu(item);
    }

    @Override
    public void invoke(boolean target) {
        refresh();
    }

    /**
     * Redraws marks on every live page; in the chapter state the chapter tab titles are also
     * checked so new bookmarks and verse marks show their icons.
     */
    @Override
    public void refresh()
    {
        flistRefresh();
        if(curtr>=0&&viewPager.getAdapter() instanceof ChapsAdapter)
            ((ChapsAdapter)viewPager.getAdapter()).updateTabs(tabLayout);
    }

    /**
     * Runs when the mode becomes active. It subscribes to the right-menu, number-pad and panel
     * events that onEvent handles, caches the Bible text size in pixels, and applies the Bible's
     * own colour when settings.b_owncolor is set, else the shared one.
     */
    @Override
    public void selected() {
        MainActivity.navm_current= R.id.nav_bible;
        App.evthub.subscribe(this,GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_NUMBERPAD_SHOW|GlobalEventHub.GE_NUMBERPAD_HIDE|GlobalEventHub.GE_ANY_PANEL_SHOW|GlobalEventHub.GE_ANY_PANEL_HIDE);
        App.fnpixsize_cm= Utils.SpToPix(App.getSizeFor(App.FF_BIBLE_TEXT));
        Colors.set_mode_color(App.settings.b_owncolor?App.settings.b_col:App.settings.all_c);
        setSysColor();
    }

    /**
     * The right menu is offered only in the chapter state; in navigation the base is reset with
     * null and false is returned.
     */
    @Override
    public boolean setupRightMenu(LinearLayout bmmain) {
        if(curtr<0) {
            super.setupRightMenuBase(null);
            return false;
        }
        return super.setupRightMenuBase(bmmain);
    }

    /**
     * Opens translation trn at the place that matches the current chapter. calcSameBibleView maps
     * the current book and chapter (0-based here) to verse ranges in trn, and the range with the
     * most verses is chosen; ranges of 12 and 30 verses pick the 30-verse one. Its book and
     * chapter become the target, keeping App.curScroll. Any failure is swallowed and nothing
     * changes, including an empty list that leaves largest null.
     */
    @Override
    protected void trSelected(int trn) {
        try {
            ArrayList<Utils.vrange> ranges = Utils.calcSameBibleView(curtr, App.selectedBook - 1, App.selectedChapter - 1, trn);
            Utils.vrange largest=null;
            int numverses=0;

            for(Utils.vrange r: ranges)
                if(r.num()>numverses)
                {
                    numverses=r.num();
                    largest=r;
                }
            Bundle b=buildEntryPoint(trn, Utils.decodeVerspB(largest.verp), Utils.decodeVerspC(largest.verp), App.curScroll);
            gotoBy(b);
            if(MainActivity.inst!=null)
                MainActivity.inst.drawer.closeDrawers();
        }catch (Exception e){
        }
    }

    /**
     * Base bundle recognised by handleEntryPoint through its "mode" key; the other builders add
     * their keys to it.
     */
    public static Bundle buildEntryPoint()
    {
        Bundle b=new Bundle();
        b.putString("mode","Bible");
        return b;
    }

    /**
     * navtr is a translation number; handleEntryPoint opens the book list with that translation's
     * page selected.
     */
    public static Bundle buildEntryPoint(int trn)
    {
        Bundle b=new Bundle();
        b.putString("mode","Bible");
        b.putInt("navtr",trn);
        return b;
    }

    /**
     * Only the chapter state yields a history entry. The description is the book name and chapter,
     * plus a verse or verse range (for example "name 3:5–7") when the highlighted verse lies in
     * this chapter. gotostr then points at that verse, otherwise at the current scroll position.
     */
    @Override
    public App.HistoryItem getHistoryItem(){
        if(curtr<0) return null;
        App.HistoryItem r=new App.HistoryItem();

        StringBuilder sb=new StringBuilder(App.bible(curtr).bib_names[App.selectedBook -1]);
        sb.append(" ");
        sb.append(String.valueOf(App.selectedChapter));

        if(App.highliteVerse!=null
                &&App.highliteVerse.bid==App.selectedBook
                &&App.highliteVerse.cid==App.selectedChapter)
        {
            sb.append(":");
            sb.append(String.valueOf(App.highliteVerse.vid1));
            if(App.highliteVerse.vid2>App.highliteVerse.vid1)
            {
                sb.append("–");
                sb.append(String.valueOf(App.highliteVerse.vid2));
            }
            r.gotostr= App.highliteVerse.location();
        }
        else {
            r.gotostr=currentLocation();
        }
        r.desc=sb.toString();
        r.icon= V.lmbible;
        r.iconname="lmbible";
        return r;
    }

    /**
     * Opens a chapter with verses vid0 to vid2 highlighted; gotobid must be above 0 for
     * handleEntryPoint to act on it.
     */
    public static Bundle buildEntryPoint(int trn, int bid, int cid, int vid0, int vid2)
    {
        Bundle gotoBy=buildEntryPoint();
        gotoBy.putInt("curtr",trn);
        gotoBy.putInt("gotobid",bid);
        gotoBy.putInt("gotocid",cid);
        gotoBy.putInt("gotovid",vid0);
        gotoBy.putInt("gotovid2",vid2);
        return gotoBy;
    }

    /**
     * Opens a chapter at a scroll fraction (0 top, 1 bottom) instead of a verse.
     */
    private static Bundle buildEntryPoint(int trn, int bid, int cid, float scroll)
    {
        Bundle gotoBy=buildEntryPoint();
        gotoBy.putInt("curtr",trn);
        gotoBy.putInt("gotobid",bid);
        gotoBy.putInt("gotocid",cid);
        gotoBy.putFloat("scrl",scroll);
        return gotoBy;
    }

    /**
     * In the chapter state the return point is the chapter and its scroll fraction; getCurrScroll
     * runs without highlighting so nothing changes on screen. In navigation it is the visible
     * translation plus the base state written by onSaveInstanceState.
     */
    @Override
    public Bundle getReturnPoint()
    {
        if(this.curtr>=0)
            return buildEntryPoint(curtr, App.selectedBook, App.selectedChapter, getCurrScroll(App.selectedChapter-1,false));
        Bundle b= buildEntryPoint(App.visibleTr(tabindex));
        onSaveInstanceState(b);
        return b;
    }

    /**
     * A gotostr location string has priority and is followed through BibleLocation.gogogo.
     * Otherwise, a bundle without curtr opens the book list of navtr, and one with curtr and
     * gotobid>0 goes through gotoBy. A bundle with curtr but no book is left unhandled and false
     * is returned.
     */
    @Override
    public boolean handleEntryPoint(Bundle bundle) {
        boolean r=false;
        if("Bible".equals(bundle.getString("mode",""))) {
            String gotostr=bundle.getString("gotostr",null);
            if(gotostr!=null)
            {
                BibleLocation bl=new BibleLocation(gotostr);
                bl.gogogo();
                r=true;
            }
            else
            {
                int curtr1=bundle.getInt("curtr",-1);
                if(curtr1<0)
                {
                    int navtr=bundle.getInt("navtr",0);
                    navigate(navtr);
                    r=true;
                }
                else if(bundle.getInt("gotobid")>0)
                {
                    gotoBy(bundle);
                    r=true;
                }
            }
        }
        return r;
    }

    /**
     * Writes curtr and, in the chapter state, the scroll fraction of the current page under the
     * "curtr" and "scrl" keys that onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);
        b.putInt("curtr",this.curtr);
        if(this.curtr>=0)
        {
            TabText tt=getCurrentTabText();
            b.putFloat("scrl",tt==null?0:tt.actualScroll());
        }
    }

    /**
     * The chapter state edits the text size ('b') and navigation edits the book-list size ('l').
     * Until the Bible has its own font, the callback first seeds its face and both sizes from the
     * general font settings. Only a changed size sets b_ownfont, saves, and redraws: a text size
     * resets the precalculated layout and reloads the chapter at its scroll, a list size rebuilds
     * the book list.
     */
    private void editFontSize()
    {
        if(curtr>=0)
        {
            new FontSizePanel((CoordinatorLayout) getView(),'b',(size)->{
                if(!App.settings.b_ownfont)
                {
                    App.settings.fontface_b=App.settings.font;
                    App.settings.fontsize_b=App.settings.fontsize;
                    App.settings.fontsize_l=App.settings.fontsize;
                }
                if(App.settings.fontsize_b!=size)
                {
                    App.settings.b_ownfont=true;
                    App.settings.fontsize_b=size;
                    App.TextPrecalc.reinit();
                    App.saveSettings();
                    // The two-argument selectChap always rebuilds the pages, so the new size
                    // applies at the scroll fraction read just before.
                    if(curtr>=0)
                        selectChap(curtr,getCurrScroll(App.selectedChapter-1,true));
                }
            }).show();
        }
        else
        {
            new FontSizePanel((CoordinatorLayout) getView(),'l',(size)->{
                if(!App.settings.b_ownfont)
                {
                    App.settings.fontface_b=App.settings.font;
                    App.settings.fontsize_b=App.settings.fontsize;
                    App.settings.fontsize_l=App.settings.fontsize;
                }
                if(App.settings.fontsize_l!=size)
                {
                    App.settings.b_ownfont=true;
                    App.settings.fontsize_l=size;
                    App.saveSettings();
                    navigate(App.visibleTr(tabindex));
                }
            }).show();
        }
    }

    @Override
    public int fontSize() {
        return App.getSizeFor(App.FF_BIBLE_TEXT);
    }

    private String currentLocation()
    {
        // Translations < TR_COUNT_LOCAL are written by number and others by package name with an "ext:"
        // prefix; both forms parse back through BibleLocation. Example: "1/19/23/%0.5" is the
        // middle of book 19, chapter 23 of translation 1.
        if(curtr<App.TR_COUNT_LOCAL)
            return curtr+"/"+App.selectedBook+"/"+App.selectedChapter+"/%"+App.curScroll;
        return "ext:"+App.bible(curtr).packageName+"/"+App.selectedBook+"/"+App.selectedChapter+"/%"+App.curScroll;
    }

    /**
     * Passes trn to the live page of the current chapter only; TabText.switchTranslation
     * interprets the codes -1 and -2. Neighbouring pages keep their own comparison.
     */
    private void switchtranslation(int trn)
    {
        int chap=App.selectedChapter-1;
        for (WeakReference<InnerFrag> e : flist) {
            InnerFrag f=e.get();
            if (f!=null&&f instanceof TabText) {
                TabText tt = (TabText) f;
                if (chap == tt.chapindex)
                    tt.switchTranslation(trn);
            }
        }
    }

    /**
     * Switches to the navigation state. It clears the highlight, resets the selection to book 1
     * chapter 1 and curtr to -1, and refreshes the options and right menus only when leaving a
     * chapter. It then expands the toolbar and hides the buttons. The tab strip is bound to the
     * pager once, marked by its tag, and the adapter is cleared before a new NavAdapter opens at
     * trn's position among visible translations.
     */
    private void navigate(int trn)
    {
        boolean fromchap=curtr>=0;
        App.highliteVerse=null;
        App.findOtherTranslations();
        App.selectedBook=1;
        App.selectedChapter=1;
        curtr=-1;
        if(fromchap&&MainActivity.inst!=null) {
            MainActivity.inst.invalidateOptionsMenu();
            MainActivity.inst.updateRiteMenu();
        }
        lightpanel.hide(false);
        need_expanded=true;
        applyExpandTB();
        showToolButtons(false);
        viewPager.setBackgroundColor(App.settings.nightmode?0xFF000000:0xFFEBEAE6);
        tabSetMaxWidth(0);
        enableToolbarHide(false);
        if(tabLayout.getTag()==null)
        {   tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTag(Boolean.TRUE);
        }
        viewPager.setAdapter(null);
        tabSelect(App.visibleTrFindPos(trn),new NavAdapter(getChildFragmentManager()));
        if(MainActivity.inst!=null)
            viewPagerTopMargin(MainActivity.toolbarHeight());
        titleSet(App.gets(R.string.s_bible),null);
        tbApply();
    }

    /**
     * The start state comes from the saved state or, on first creation, from the arguments. It is
     * either a gotostr location or separate navtr, curtr and goto* keys. A percent location gives
     * a scroll fraction; a verse location gives the verse and an end verse taken from rangeverp,
     * defaulting to the same verse. The adapter type matches the start state, then listeners and
     * buttons are wired and the start position is applied last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        App.findOtherTranslations();
        Bundle b=savedInstanceState==null?getArguments():savedInstanceState;
        // curtr stays -1 unless a translation is read, and a failed location parse leaves bl.tr at
        // -1, so both cases open the book list.
        this.curtr=-1;
        int gotobid=-1,gotocid=-1,gotovid=-1,gotovid2=-1;
        float scroll=0;
        int tr= App.visibleTr(0);
        {
            if (b != null) {
                String gotostr = b.getString("gotostr", null);
                if (gotostr != null) {
                    BibleLocation bl=new BibleLocation(gotostr);
                    this.curtr=bl.tr;
                    gotobid=bl.bid;
                    gotocid=bl.cid;
                    if(bl.prc){
                        scroll=bl.prcv;
                    }
                    else {
                        gotovid2=Utils.decodeVerspV(bl.rangeverp);
                        if(gotovid2==0)
                            gotovid2=bl.verse;
                        gotovid=bl.verse;
                    }
                }
                else {
                    tr = b.getInt("navtr", tr);
                    this.curtr = b.getInt("curtr", -1);
                    if (this.curtr >= 0)
                        scroll = b.getFloat("scrl", 0);
                    gotobid = b.getInt("gotobid", -1);
                    gotocid = b.getInt("gotocid", -1);
                    gotovid = b.getInt("gotovid", -1);
                    gotovid2 = b.getInt("gotovid2", -1);
                }
            }
        }

        View v=inflater.inflate(R.layout.fragment_bible,container,false);

        FragmentStatePagerAdapter adapter;
        if(this.curtr>=0) {
            if(gotobid>0)
                App.selectedBook=gotobid;
            adapter = chapsadapter = new ChapsAdapter(getChildFragmentManager());
        }
        else
        {
            adapter = new NavAdapter(getChildFragmentManager());
        }
        baseSetup(v,adapter,-1);

        viewPager.addOnPageChangeListener(this);

        appBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
        // Each offset change stores the new offset and repositions the floating title of the
        // current page. It also releases expand_locked once the bar rests fully expanded or
        // collapsed.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            if(verticalOffset!=appbarlayoutbottom)
            {
                appbarlayoutbottom=verticalOffset;
                TabText tt=getCurrentTabText();
                if(tt!=null)
                    tt.updateTitle();
                if(isCurExpanded()||isCurCollapsed())
                    expand_locked=false;
            }
        });

        fbnav=(FloatingActionButton) v.findViewById(R.id.gotoc);
        colorize(fbnav,V.toc);
        // Works only with settings.gomenu. With a menu already open, the tap just closes it.
        // Otherwise it builds a menu with the book list, a chapter choice when the book has more
        // than 5 chapters, and a verse choice when the page scrolls in long-scroll style. While
        // open, the other buttons hide and LOCK_BYMENU keeps fbnav up. On close the lock is
        // released, and the buttons hide only when hidetb is set and the callback reports
        // bytapping.
        fbnav.setOnClickListener(v1 -> {
            if(!App.settings.gomenu)
                return;
            if(current_m!=null)
            {
                current_m.hide(null);
                current_m=null;
                return;
            }
            final boolean showchaps=App.bible(curtr).getBook(App.selectedBook -1).numchaps>5;
            final boolean scrollversestyle=getCurrentTabText().scrl.isLongScroll();
            current_m=AMenu.build((CoordinatorLayout) getView(),(bytapping)->{
                current_m=null;
                lockShow(LOCK_BYMENU,false);
                if(App.settings.hidetb&&bytapping)
                    showToolButtons(false);
                else
                    showToolButtons(true);
            });
            current_m.addItem(App.gets(R.string.s_go_books), () -> navigate(curtr));
            if(showchaps)
            {
                current_m.addItem(App.gets(App.selectedBook ==19?R.string.s_go_chap_ps:R.string.s_go_chap), () -> {
                    ModeBible.this.clickBook(curtr, App.selectedBook -1);
                });
            }
            if(scrollversestyle)
            {
                current_m.addItem(App.gets(R.string.s_go_verse),()->selectVerse(curtr, App.selectedBook, App.selectedChapter));
            }

            current_m.showFromRite(Utils.DpToPix(70),Utils.const_dp2pix10);

            hide(fbsw);
            hide(fbaddbm);
            show(fbnav);

            lockShow(LOCK_BYMENU,true);
        });
        fbaddbm=(FloatingActionButton)v.findViewById(R.id.addbookmark);
        colorize(fbaddbm,V.addbookmark);
        fbaddbm.setOnClickListener(v1 -> NewBookmark.exec(currentLocation()));
        fbsw=(FloatingActionButton)v.findViewById(R.id.swtr);
        colorize(fbsw,V.swtr);
        // With settings.cmptrmenu off, a tap steps to the next comparable translation. Otherwise
        // it toggles a menu of comparable translations, excluding the main and the compared one,
        // plus an entry that ends an active comparison. When no translation qualifies, the unshown
        // menu is dropped and the tap steps to the next translation instead.
        fbsw.setOnClickListener(v1 -> {
            if(!App.settings.cmptrmenu)
            {
                switchtranslation(-1);
                return;
            }
            if(current_m!=null)
            {
                current_m.hide(null);
                current_m=null;
            }
            else {
                current_m=AMenu.build((CoordinatorLayout) getView(),(bytapping)->{
                    current_m=null;
                    lockShow(LOCK_BYMENU,false);
                    showToolButtons(true);
                });

                TabText tt=getCurrentTabText();
                int cmp=tt!=null?tt.alttr:-1;

                // Walks comparableNextTr from the first visible translation. mask records the
                // translations already visited, so the loop stops when the chain returns to a seen
                // one or yields a negative value. A chain 0→1→3→0 lists 0, 1 and 3 once each and
                // stops at the repeated 0.
                int trn=App.visibleTr(0);
                int mask=0;
                boolean found=false;
                while(true)
                {
                    // TR_MAK holds only 39 books, so it is skipped from book 40 on.
                    if(trn==App.TR_MAK&&App.selectedBook >39)
                    {
                        trn=App.comparableNextTr(trn);
                    }
                    if(trn<0)
                        break;
                    int mask0=1<<trn;
                    if((mask&mask0)!=0)
                        break;
                    mask|=mask0;
                    if(cmp!=trn&&curtr!=trn)
                    {
                        // Final copy for the lambda, since trn changes on each pass.
                        int _trn=trn;
                        current_m.addItem(App.trname(trn),()->switchtranslation(_trn));
                        found=true;
                    }
                    trn=App.comparableNextTr(trn);
                }
                if(cmp>=0)
                {
                    current_m.addItem(App.gets(R.string.m_nocmp),()->switchtranslation(-2));
                }
                if(found) {
                    current_m.showForCenter(Utils.DpToPix(70));
                    show(fbsw);
                    hide(fbaddbm);
                    hide(fbnav);
                    lockShow(LOCK_BYMENU, true);
                }
                else {
                    current_m=null;
                    switchtranslation(-1);
                }
            }
        });
        hook=v.findViewById(R.id.hook);

        // Applies the start position: the book list when no translation was given, otherwise a
        // chapter. curtr is reset to -1 first so selectChap treats this as an entry from
        // navigation and rebuilds everything. A verse target becomes App.highliteVerse and the
        // chapter opens at the top; book and chapter values below 1 are raised to 1.
        int starttr=this.curtr;
        if(starttr<0)
        {
            navigate(tr);
        }
        else
        {
            this.curtr=-1;
            if(gotobid<0)
                selectChap(starttr,scroll);
            else
            {
                App.selectedBook=Math.max(1,gotobid);
                App.selectedChapter=Math.max(1,gotocid);

                if(gotovid<0)
                    selectChap(starttr,scroll);
                else {
                    App.highliteVerse=new App.HighliteVerse(starttr, gotobid, gotocid, gotovid, gotovid2);
                    selectChap(starttr, 0);
                }
            }
        }
        return v;
    }

    /**
     * Highlights verses a to b of the open chapter and scrolls so they are in view. A negative
     * position from getScrollToVersePos leaves the scroll unchanged. A history point is stored in
     * either case.
     */
    private void scrollToVerse(int a, int b)
    {
        App.highliteVerse=new App.HighliteVerse(curtr, App.selectedBook, App.selectedChapter, a, b);
        TabText tt=getCurrentTabText();
        if(tt!=null&&tt.scrl!=null)
        {
            tt.scrl.calcHighlite();
            float scroll=tt.scrl.getScrollToVersePos();
            if(scroll>=0)
                tt.scroll(scroll);
        }
        MainActivity.storeHistoryPoint();
    }

    /**
     * No translation opens the book list of navtr, and no book opens the current App selection in
     * that translation at a scroll fraction. The same translation, book and chapter with a verse
     * only scrolls in place without rebuilding. Any other target sets the selection (at least 1)
     * and opens with either the verse highlighted or the scroll fraction.
     */
    private void gotoBy(Bundle b)
    {
        float scroll=0;
        int gotobid,gotocid,gotovid,gotovid2;
        int tr= b.getInt("curtr",-1);
        if(tr>=0)
            scroll=b.getFloat("scrl",0);
        gotobid=b.getInt("gotobid",-1);
        gotocid=b.getInt("gotocid",-1);
        gotovid=b.getInt("gotovid",-1);
        gotovid2=b.getInt("gotovid2",-1);
        if(tr<0)
            navigate(b.getInt("navtr",0));
        else if(gotobid<0)
            selectChap(tr,scroll);
        else if(tr==curtr&& App.selectedBook ==gotobid&& App.selectedChapter ==gotocid&&gotovid>0)
            scrollToVerse(gotovid, gotovid2);
        else
        {
            App.selectedBook=Math.max(1,gotobid);
            App.selectedChapter=Math.max(1,gotocid);

            if(gotovid<0)
                selectChap(tr,scroll);
            else {
                App.highliteVerse=new App.HighliteVerse(tr, gotobid, gotocid, gotovid, gotovid2);
                selectChap(tr, 0);
            }
        }
    }

    private boolean isHideTrSwitch()
    {
        // No comparison is offered for Psalm 151 of TR_MAK, matching getDisabledMask.
        return curtr==App.TR_MAK&& App.selectedBook ==19&& App.selectedChapter ==151;
    }


    /**
     * Scroll fraction of the page for the 0-based chapter: scrollY divided by content height minus
     * viewport height. Content of 3000 px in a 1000 px view scrolled to 500 gives 0.25. Returns 0
     * when the page is not alive or the text fits. With dohighlite it also redraws the highlight
     * and sets LOCK_ATBOTTOM only when the page is at its very end.
     */
    private float getCurrScroll(int chapter, boolean dohighlite)
    {
        TabText e=findTab(chapter);
        if(e!=null)
        {
            if(dohighlite)
                ((BibleTextView)e.scrl.getChildAt(0)).doHighlite();
            int mr=e.scrl.getChildAt(0).getHeight()- e.scrl.getHeight();
            if(mr>0) {
                if(dohighlite)
                    lockShow(LOCK_ATBOTTOM, e.scrl.getScrollY() == mr);
                return e.scrl.getScrollY() / (float) mr;
            }
        }
        return 0;
    }

    /**
     * Scrolls the current chapter's page to fraction val and keeps LOCK_ATBOTTOM in step; nothing
     * happens when that page is not alive yet.
     */
    private void scrollTo(float val)
    {
        TabText e=findTab(App.selectedChapter -1);
        if(e!=null) {
            e.scroll(val);
            lockShow(LOCK_ATBOTTOM,val>=1.0f);
        }
    }

    private void selectChap(int trn, int bookid, int chapterid)
    {
        selectChap(trn, bookid, chapterid, 0);
    }

    /**
     * The same place only scrolls. The same translation and book switches the pager tab smoothly,
     * scrolls and stores history. Any other book or translation clamps the ids to at least 1 and
     * rebuilds through selectChap(trn, scroll).
     */
    private void selectChap (int trn, int bookid, int chapterid, float scroll)
    {
        if(this.curtr==trn &&
                App.selectedBook ==bookid &&
                App.selectedChapter ==chapterid)
        {   scrollTo(scroll);
            return;
        }
        if(this.curtr==trn &&
                App.selectedBook ==bookid)
        {
            App.selectedChapter=chapterid;
            setSelChapterTab(App.selectedChapter,true);
            scrollTo(scroll);
            MainActivity.storeHistoryPoint();
            return;
        }
        App.selectedBook=Math.max(1,bookid);
        App.selectedChapter=Math.max(1,chapterid);
        selectChap(trn, scroll);
    }
    /**
     * Rebuilds the chapter state for App.selectedBook and App.selectedChapter. It resets the
     * precalculated layout, sets curtr and tabindex, refreshes the menus only when coming from
     * navigation, and sets title and subtitle. The adapter is created or updated while
     * ignoreTabSelected blocks onPageSelected. The tab strip or the hook view is shown per
     * settings.btabs, and tab choice, scroll and history happen in a post 50 ms later.
     */
    private void selectChap(int trn, float scroll)
    {
        boolean fromnav=this.curtr<0;

        App.TextPrecalc.reinit();
        this.curtr=trn;
        tabindex= App.visibleTrFindPos(trn);

        if(fromnav&&MainActivity.inst!=null) {
            MainActivity.inst.invalidateOptionsMenu();
            MainActivity.inst.updateRiteMenu();
        }

        viewPager.setBackgroundColor(Colors.c_mode_bg);

        Bible b=App.bible(trn);

        BibleBook bk=b.getBook(App.selectedBook -1);

        String subtitle=b.bib_names[App.selectedBook -1];
        titleSet(App.trname(trn),new SpannableString(subtitle));
        showToolButtons(true);

        ignoreTabSelected=true;

        // While this is not negative, onPageSelected does not overwrite App.selectedChapter from
        // the pager position.
        App.willBeTabindex=chapToTabIndex(App.selectedChapter);

        if(chapsadapter==null)
            chapsadapter=new ChapsAdapter(getChildFragmentManager());
        else
            chapsadapter.update();
        if(chapsadapter!=viewPager.getAdapter())
            viewPager.setAdapter(chapsadapter);
        App.willBeTabindex=-1;
        ignoreTabSelected=false;

        int maxw=Utils.const_dp2pix66;
        if(App.settings.btabs)
        {   hook.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            if(tabLayout.getTag()==null)
            {   tabLayout.setupWithViewPager(viewPager);
                tabLayout.setTag(Boolean.TRUE);
            };
            enableToolbarHide(true);

            // tabspos tabs of 66 dp fit across the screen; when more would fit than exist, the
            // tabs widen to share the width evenly. If 66 dp is 198 px on a 1080 px screen, 5 fit.
            // A 2-chapter middle book has 4 tabs with its edges, so each gets 270 px.
            int dw= Utils.screenWidth();
            int tabspos =dw/maxw;
            // This is the last book id of the translation; TR_MAK ends at 39.
            int lastbk=trn==App.TR_MAK?39:66;
            int tabscount=bk.numchaps+(bk.id>1?1:0)+(bk.id<lastbk?1:0);
            if(tabspos>tabscount)
                maxw=dw/tabscount;
            tabLayout.setMaxTabWidth(maxw);

            viewPagerTopMargin(Utils.const_dp2pix48);
        }
        else
        {   hook.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            tabLayout.setupWithViewPager(null);
            tabLayout.setTag(null);
            enableToolbarHide(true);
            viewPagerTopMargin(0);
        }

        tbArrowBack(()->navigate());

        CP.post(50,()->
        {   setSelChapterTab(App.selectedChapter,false);
            scrollTo(scroll);
            MainActivity.storeHistoryPoint();
        });
    }
    /**
     * Turns a 1-based chapter into a pager position, adding one for the leading edge page that
     * every book after book 1 has; chapter 3 of book 2 is position 3.
     */
    private int chapToTabIndex(int chap)
    {   return (chap-1)+(App.selectedBook >1?1:0);
    }

    /**
     * Afterwards the page now current takes over toolbar tracking and the button lock check.
     */
    private void setSelChapterTab(int chapter, boolean smooth)
    {
        if(smooth)
            viewPager.setCurrentItem(chapToTabIndex(chapter));
        else
            viewPager.setCurrentItem(chapToTabIndex(chapter),false);
        updateTBEx();
    }

    private TabText getCurrentTabText()
    {
        return findTab(App.selectedChapter-1);
    }

    /**
     * need_expanded is the toolbar state the scroll position asks for; expand_locked blocks new
     * requests while an expand or collapse runs.
     */
    private boolean need_expanded=true;
    private boolean expand_locked=false;

    private boolean isCurExpanded()
    {
        return appbarlayoutbottom==0;
    }

    private boolean isCurCollapsed()
    {
        return Math.abs(-MainActivity.toolbarHeight()-appbarlayoutbottom)<=2;
    }

    /**
     * Returns early when locked or when the bar is already in the wanted state. Otherwise it
     * starts the change only if the bar is at rest, fully expanded or collapsed, and then locks
     * for 500 ms. After that it checks again, so a request made during an animation is applied
     * once the bar settles. The offset listener may clear the lock sooner.
     */
    private void applyExpandTB()
    {
        if(expand_locked)
            return;
        boolean expandedSt=isCurExpanded();
        boolean collapsedSt=isCurCollapsed();
        if(need_expanded&&expandedSt)
            return;
        if(collapsedSt&&!need_expanded)
            return;
        if(expandedSt||collapsedSt)
            expandTB(need_expanded);
        expand_locked=true;
        CP.post(500,()->{
            expand_locked=false;
            applyExpandTB();
        });
    }

    private void expandTB(boolean expand)
    {
        appBarLayout.setExpanded(expand,true);
    }

    /**
     * Collapses the toolbar once the text has scrolled past one toolbar height and expands it
     * otherwise.
     */
    private void updateTB(int scrollY)
    {
        if(scrollY>MainActivity.toolbarHeight())
        {
            need_expanded = false;
            applyExpandTB();
        }
        else {
            need_expanded = true;
            applyExpandTB();
        }
    }
    private boolean updateTBEx()
    {
        return updateTBEx(App.selectedChapter -1);
    }
    /**
     * Makes the page of the 0-based chapter the one that drives the toolbar and the small-text
     * lock, and clears the flag on every other live page. It returns false when that page is not
     * alive, which onPageScrolled uses to tell whether a neighbour exists.
     */
    private boolean updateTBEx(int chapter)
    {
        boolean ok=false;
        for (WeakReference<InnerFrag> e : flist) {
            InnerFrag f=e.get();
            if (f!=null&&f instanceof TabText) {
                TabText tt = (TabText) f;
                if (chapter == tt.chapindex) {
                    tt.activetb = true;
                    tt.updateTB();
                    tt.lockButtons();
                    ok=true;
                }
                else
                    tt.activetb = false;
            }
        }
        return ok;
    }

    /**
     * Callback run by forEachTab on each live chapter page.
     */
    private interface tabproc
    {
        public void dosome(TabText tt);
    }

    /**
     * flist holds weak references, and pages already collected are skipped, so null is returned
     * for a chapter whose page is not alive.
     */
    private TabText findTab(int chap)
    {
        for (WeakReference<InnerFrag> e : flist) {
            InnerFrag f=e.get();
            if (f!=null&&f instanceof TabText) {
                TabText tt = (TabText) f;
                if (chap == tt.chapindex) {
                    return tt;
                }
            }
        }
        return null;
    }

    private void forEachTab(tabproc proc)
    {
        for (WeakReference<InnerFrag> e : flist) {
            InnerFrag f=e.get();
            if (f!=null&&f instanceof TabText) {
                proc.dosome((TabText) f);
            }
        }
    }

    /**
     * Returns the scroller of translation tr's book list, or null when that page or its view is
     * gone.
     */
    private BooksScroller findBooksScroller(int tr)
    {
        for (WeakReference<InnerFrag> e : flist) {
            InnerFrag f=e.get();
            if (f!=null&&f instanceof TabBookList) {
                TabBookList tt = (TabBookList) f;
                if (tt != null&&tr==tt.tr) {
                    return tt.bs1.get();
                }
            }
        }
        return null;
    }

    //=====================   OnPageChangeListener   ===================

    private int lastdirshift=0;
    /**
     * Swipe direction tracking. checkDirection is armed when a drag starts, lastdirshift records
     * which neighbour took tracking (1 next, -1 previous), checkSettling is set while the pager
     * settles, and lastOffset holds the last offset seen.
     */
    private boolean checkDirection=false;
    private boolean checkSettling=false;
    private float lastOffset=0;

    /**
     * On the first moving frame of a drag, the neighbour in the drag direction gets toolbar
     * tracking so the toolbar follows the incoming page. On the first frame of settling, an offset
     * moving against the recorded direction means the swipe is undone, and tracking returns to the
     * current chapter. The navigation state is ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if(curtr<0) return;
        if(checkSettling)
        {
            if(lastdirshift==1&&lastOffset>positionOffset||lastdirshift==-1&&lastOffset<positionOffset)
            {
                updateTBEx(App.selectedChapter -1);
            }
            checkSettling=false;
            lastdirshift=0;
            lastOffset=0;
            return;
        }
        if(positionOffsetPixels==0) return;

        if(checkDirection)
        {
            if(thresholdOffset>positionOffset)
            {
                if(updateTBEx(App.selectedChapter)) {
                    lastdirshift=1;
                }
            }
            else
            {
                if(updateTBEx(App.selectedChapter-2)) {
                    lastdirshift=-1;
                }
            }
            checkDirection=false;
        }
        lastOffset=positionOffset;
    }

    /**
     * In the chapter state, tracking and long-tap views are cleared on all pages first. An edge
     * page then jumps 100 ms later to the previous book's last chapter or the next book's first.
     */
    @Override
    public void onPageSelected(int i)
    {
        if(ignoreTabSelected) return;
        viewPager.setCurrentItem(i);
        if(curtr>=0)
        {
            for (WeakReference<InnerFrag> e : flist)
            {
                InnerFrag f=e.get();
                if (f!=null&&f instanceof TabText) {
                    TabText tt = (TabText) f;
                    tt.activetb = false;
                    if(tt.tv!=null)
                        tt.tv.cancelLongTapView();
                }
            }
            if(i==0&&chapsadapter.prevEdge !=null)
            {
                CP.post(100,()->{chapsadapter.prevEdge.go();});
                return;
            }
            if(chapsadapter.nextEdge !=null&&i==chapsadapter.numTabs-1)
            {
                CP.post(100,()->{chapsadapter.nextEdge.go();});
                return;
            }
            // The chapter comes from the position minus the leading edge page, unless a
            // programmatic selection is pending; it is then kept within 1 to numChaps and its
            // scroll becomes App.curScroll.
            if(App.willBeTabindex<0)
                App.selectedChapter = chapsadapter.prevEdge ==null?i+ 1:i;
            if(App.selectedChapter <1)
                App.selectedChapter =1;
            if(App.selectedChapter > chapsadapter.numChaps)
                App.selectedChapter = chapsadapter.numChaps;
            App.curScroll=getCurrScroll(App.selectedChapter -1,true);
            updateTBEx(App.selectedChapter -1);
            showToolButtons(true);
        }
        else {
            // In navigation the page is remembered and App.curScroll takes its book list's scroll
            // fraction; the add-on page past the visible translations gives 0.
            tabindex=i;
            BooksScroller bs=(i<App.visibleTrCount()?findBooksScroller(App.visibleTr(tabindex)):null);
            if(bs!=null)
            {
                int mr=bs.getChildAt(0).getHeight()-bs.getHeight();
                if(mr>0)
                    App.curScroll=bs.getScrollY()/(float)mr;
                else
                    App.curScroll=0;
            }
            else
                App.curScroll=0;
        }
    }

    private boolean scrollStarted;

    /**
     * Navigation is ignored. Idle resyncs toolbar tracking with the current chapter. The first
     * DRAGGING report arms direction detection; any other state, or a second DRAGGING in a row,
     * clears scrollStarted.
     */
    @Override
    public void onPageScrollStateChanged(int i)
    {
        if(curtr<0)return;
        checkSettling= ViewPager.SCROLL_STATE_SETTLING==i;
        if(i==ViewPager.SCROLL_STATE_IDLE) updateTBEx();
        if(!scrollStarted&&i== ViewPager.SCROLL_STATE_DRAGGING) {
            scrollStarted=true;
            checkDirection = true;
            lastdirshift=0;
        }
        else
            scrollStarted=false;
    }

    /**
     * A one-chapter book opens at once. Otherwise a number pad of 1 to numchaps is shown while the
     * book loads in the background, and the callback given to the loader hides the number pad if
     * it is the active panel.
     */
    public final void clickBook(int trn, int bookindex)
    {
        if(App.bible(trn).getBook(bookindex).numchaps==1)
        {
            MainActivity.storeReturnPoint();
            selectChap(trn,bookindex+1,1);
        }
        else
        {
            Bible b=App.bible(trn);
            BibleBook bk=b.getBook(bookindex);
            bk.executeBackgroundLoading(b,()->{
                if(MainActivity.inst!=null&&MainActivity.inst.activepanel!=null
                        &&MainActivity.inst.activepanel instanceof NumPadPanel)
                    MainActivity.inst.activepanel.hide(true);
            });
            int numchaps=bk.numchaps;
            showNumpad(b.bib_names[bookindex]+" (1.."+numchaps+")",numchaps,(chap)->{
                // App.max_verse is cleared before the chapter opens so the checks below never read
                // a value from the previous chapter.
                long started=System.currentTimeMillis();
                App.max_verse=0;
                MainActivity.storeReturnPoint();
                selectChap(b.trn,bookindex+1,chap);
                // With settings.selverse on, buttons are disabled for 888 ms and a verse pad may
                // follow. Mode 1 asks for a verse only when the chapter is taller than the screen,
                // and its callback returns false while App.max_verse is still 0. The pad appears
                // no sooner than 500 ms after the pick: 120 ms already gone gives a 380 ms delay.
                if(App.settings.selverse!=0)
                {
                    disable_buttons=true;
                    CP.post(888,()->disable_buttons=false);
                    CP.tryn(()->{
                        if(App.settings.selverse==1)
                        {
                            if(App.max_verse==0)
                            {
                                disable_buttons=false;
                                return false;
                            }
                            // the whole chapter fits on screen, no need to ask for a verse
                            if(App.max_verse_height<Utils.screenHeight())
                            {
                                disable_buttons=false;
                                return true;
                            }
                        }
                        int delay=500-(int)(System.currentTimeMillis()-started);
                        CP.post(delay>=0?delay:0,()->selectVerse(b.trn,bookindex+1,chap));
                        return true;
                    });
                }
            });
        }
    }

    /**
     * Shows a number pad of verses 1 to n for the chapter; the picked verse alone is highlighted
     * and scrolled to. A chapter that fails to load shows no pad.
     */
    private void selectVerse(int trn, int bookid, int chapterid)
    {
        Bible b=App.bible(trn);
        BibleBook bk=b.getBook(bookid-1);
        try {
            int numverses=bk.getChapNumVerses(b,chapterid-1);
            showNumpad("\u0421\u0442\u0438\u0445 "+b.bib_names[bookid-1]+" "+chapterid+" (1.."+numverses+")",
                    numverses,(verse)->scrollToVerse(verse,verse));
        } catch (Utils.LoadFailException e) {
        }
    }

    /**
     * Reapplies the verse scroll target, but only when s and t belong to the current chapter's
     * page, so calls from neighbouring pages never move the visible one.
     */
    public final void recalcScrollToVerse(TextScroller s, BibleTextView t)
    {
        TabText tt=getCurrentTabText();
        if(tt==null||tt.scrl!=s||tt.tv!=t)
            return;
        float trg=s.getScrollToVersePos();
        if(trg>=0)
            tt.scroll(trg);
    }

    /**
     * Sets or clears one lock bit and resyncs LOCK_SETTINGS with settings.hidetb. The buttons are
     * shown again when the state flips between no lock and some lock, or when the menu lock ends
     * while LOCK_ATBOTTOM holds. Showing them with no lock left restarts the 3 s auto-hide.
     */
    private void lockShow(int mask, boolean show)
    {
        int wasshown=this.showlockbits!=0?1:0;
        if(show)
            this.showlockbits|=mask;
        else
            this.showlockbits&=~mask;
        if(App.settings.hidetb)
            this.showlockbits&=~LOCK_SETTINGS;
        else
            this.showlockbits|=LOCK_SETTINGS;
        boolean showed=this.showlockbits!=0?true:false;

        if(wasshown!=(showed?1:0)||(!show&&(mask&LOCK_BYMENU)!=0&&(this.showlockbits&LOCK_ATBOTTOM)!=0))
            showToolButtons(true);
    }

    /**
     * Any tap shows the buttons. With a comparison open, a tap on verse n highlights it in the
     * tapped text and the matching ranges in the other translation, found by calcSameBibleView,
     * and then both texts redraw. Verse 0 and single-translation pages stop early, and the result
     * is always false.
     */
    @Override
    public boolean onClick(BibleTextView v, float x, float y, int verse) {
        showToolButtons(true);

        if(verse==0)   return false;

        TabText tt=getCurrentTabText();
        if(tt==null || tt.alttr <0)
            return false;

        int trn= tt.alttr;
        BibleTextView t= tt.tv2;
        // The other text is tv2 unless the tap came from tv2, whose translation is alttr.
        if(v.bib.trn== tt.alttr )
        {   trn= tt.bible.trn;
            t= tt.tv;
        }

        try {
            v.setHighlite(verse);
            ArrayList<Utils.vrange> ranges=new ArrayList<>();
            Utils.calcSameBibleView(ranges,v.bib.trn,new Utils.vrange(verse),trn);
            t.setHighlite(ranges);

            tt.tv.doHighlite();
            tt.tv2.doHighlite();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Only the newest request within 10 ms is applied.
     */
    private void showToolButtons(boolean _show)
    {
        showtag++;
        int tag=showtag;
        CP.post(10,()->{
            if(showtag!=tag) return;
            ModeBible.this.showToolButtonsNow(_show);
        });
    }

    /**
     * Bumping hidertag cancels any pending auto-hide. Buttons always hide in navigation or while
     * disable_buttons is set. When shown with hidetb on and no lock, they hide again after 3 s
     * unless a newer call came first. fbsw stays hidden where isHideTrSwitch holds.
     */
    private void showToolButtonsNow(boolean _show)
    {   hidertag++;
        final boolean show=curtr<0?false:_show;
        if(!show||disable_buttons) {
            hide(fbnav);
            hide(fbaddbm);
            hide(fbsw);
        }
        else {
            if(App.settings.hidetb&&this.showlockbits==0) {
                int tag=hidertag;

                CP.post(3000, new Runnable() {
                    int t = tag;
                    @Override
                    public void run() {
                        if(t!=hidertag)
                            return;
                        ModeBible.this.showToolButtons(false);
                    }
                });
            }
            show(fbnav);
            show(fbaddbm);
            if (isHideTrSwitch())
                hide(fbsw);
            else
                show(fbsw);

        }

    }

    /**
     * Pager adapter of the chapter state. Its positions are an optional leading edge page when the
     * book id is above 1, one page per chapter, and an optional trailing edge page before the
     * translation's last book (39 for TR_MAK, otherwise 66). markbits gives each chapter bit 1 for
     * bookmarks and bit 2 for verse marks.
     */
    class ChapsAdapter extends FragmentStatePagerAdapter
    {
        Bible bible;
        int selbid=0;
        int numTabs=0;
        int numChaps=0;
        int vmarksver=-1;
        byte[] markbits=null;

        ChapsAdapter(FragmentManager fm) {
            super(fm);
            update();
        }

        /**
         * Rebuilt only when no bits exist or App.vmarks_ver has moved past vmarksver. Bookmarks
         * are newline-separated records whose part before '|' is "translation/book/chapter"; a
         * match on this translation and book sets bit 1 on that chapter. Verse marks with this
         * translation in the top byte and this book set bit 2, so a bookmark and a verse mark in
         * chapter 23 give markbits[22] = 3.
         */
        private void prepare()
        {
            if(markbits==null||App.vmarks_ver>vmarksver) {
                vmarksver=App.vmarks_ver;
                markbits = new byte[numChaps];
                int trn=bible.trn;
                StringTokenizer tk = new StringTokenizer(App.settings.bookmarks, "\n");
                while (tk.hasMoreTokens()) {
                    String r = tk.nextToken();
                    String h = r.substring(0, r.indexOf('|'));
                    StringTokenizer hh = new StringTokenizer(h, "/");
                    if (Bible.decode(hh.nextToken()) == trn) {
                        int bid = Integer.parseInt(hh.nextToken());
                        if (bid == selbid) {
                            int cid = Integer.parseInt(hh.nextToken());
                            markbits[cid - 1] |= 1;
                        }
                    }
                }

                for (App.VerseMark vm : App.vmarks) {
                    if (vm.verp >> 24 != trn || Utils.decodeVerspB(vm.verp) != selbid)
                        continue;
                    markbits[Utils.decodeVerspC(vm.verp) - 1] |= 2;
                }
            }
        }

        /**
         * Reads translation and book again from curtr and App.selectedBook, recounts pages,
         * retargets the edges, drops the marks and notifies the pager. Book 5 with 34 chapters in
         * a 66-book translation gives 36 pages. The pager is refreshed once more 100 ms later.
         */
        void update()
        {   markbits=null;
            int tr= ModeBible.this.curtr;
            int bid= App.selectedBook;

            this.bible= App.bible(tr);
            this.selbid=bid;
            BibleBook bk=bible.getBook(bid -1);

            numTabs=bk.numchaps;
            numChaps=bk.numchaps;
            int lastbk=bible.trn==App.TR_MAK?39:66;

            if(bk.id>1) {
                if(prevEdge ==null)       prevEdge = new EdgeGo();
                prevEdge.makePrev();
                numTabs++;
            }
            else
                prevEdge =null;
            if(bk.id<lastbk)
            {
                if(nextEdge ==null)
                    nextEdge = new EdgeGo();
                nextEdge.makeNext();
                numTabs++;
            }   else
                nextEdge =null;
            prepare();
            notifyDataSetChanged();
            CP.post(100,()->{
                Utils.refreshViewPager(viewPager);
            });
        }

        /**
         * Edge positions return a TabEdge. Other positions return a TabText for the 0-based
         * chapter, after subtracting one when the leading edge exists; in book 2, position 1 is
         * chapter index 0.
         */
        @Override
        public Fragment getItem(int chapindex)
        {
            if(prevEdge !=null)
            {
                if(chapindex==0)
                {   return new TabEdge();
                }
                if(nextEdge !=null&&chapindex==numTabs-1)
                    return new TabEdge();
                chapindex--;
            }
            else if(nextEdge !=null&&chapindex==numTabs-1)
                return new TabEdge();
            TabText t=new TabText();
            t.chapindex=chapindex;
            t.bible=bible;
            return t;
        }

        EdgeGo prevEdge =null;
        EdgeGo nextEdge =null;

        /**
         * Target of an edge page: makePrev aims at the last chapter of the previous book, makeNext
         * at chapter 1 of the next. go records the book as last opened, skips one history entry
         * and opens the book through selectChap.
         */
        class EdgeGo
        {
            int bid=1;
            int cid=1;

            final void makePrev()
            {
                this.bid= ChapsAdapter.this.selbid-1;
                // selbid is 1-based, so selbid-2 is the 0-based index of the previous book.
                this.cid= ChapsAdapter.this.bible.getBook(selbid-2).numchaps;
            }

            final void makeNext()
            {
                this.bid= ChapsAdapter.this.selbid+1;
                this.cid=1;
            }

            final void go()
            {
                App.setLastBibleOpen(ChapsAdapter.this.bible.trn,bid);
                MainActivity.inst.skipOneHistoryShot=true;
                ModeBible.instance().selectChap(ChapsAdapter.this.bible.trn, bid, cid);
            }

        }

        @Override
        public int getCount() {
            return numTabs;
        }

        /**
         * Edge pages have no title. With the leading edge present the position equals the chapter
         * number; without it the chapter is position+1.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if(prevEdge !=null)
            {
                if(position==0)
                    return null;
                if(nextEdge !=null&&position==numTabs-1)
                    return null;
                return getChapterTabTitle(position);
            }
            else if(nextEdge !=null&&position==numTabs-1)
                return null;
            else
                return getChapterTabTitle(position+1);
        }

        /**
         * A marked chapter gets a trailing '*' that a 10 sp icon span replaces in the highlight
         * colour: bookmark for 1, verse mark for 2, both for 3.
         */
        CharSequence getChapterTabTitle(int chapter)
        {
            prepare();
            if(markbits[chapter-1]!=0)
            {
                byte[] ico=null;
                SpannableStringBuilder ssb=new SpannableStringBuilder(Integer.toString(chapter)+"*");
                switch (markbits[chapter-1])
                {
                    case 1: ico=V.ibm; break;
                    case 2: ico=V.isn; break;
                    case 3: ico=V.ibmsn; break;
                }
                if(ico!=null) {
                    int s = (int) Utils.SpToPix(10);
                    ssb.setSpan(new VectorSpan(ico, Colors.c_highlite,s), ssb.length()-1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return ssb;
            }
            return ""+chapter;
        }

        /**
         * Rewrites one tab's text in place, and only when the tab strip is enabled; the tab
         * position is the chapter number with a leading edge, else chapter-1.
         */
        void updateTabText(ModTabLayout tablayout, int chapter)
        {   if(!App.settings.btabs) return;
            int tabpos=prevEdge !=null?chapter:chapter-1;
            TextView tv=(TextView) tablayout.getTabAt(tabpos).getCustomView();
            tv.setText(getChapterTabTitle(chapter));
        }

        /**
         * Acts only after the mark version has changed. Old and new bits are compared and only
         * tabs whose bits differ are rewritten; when no bits existed before, all-zero bits are the
         * baseline.
         */
        void updateTabs(ModTabLayout tablayout)
        {
            if(App.vmarks_ver>vmarksver) {
                byte[] old_markbits = markbits != null ? markbits : new byte[numChaps];
                prepare();
                for (int i = 0; i < markbits.length; i++)
                    if (markbits[i] != old_markbits[i])
                        updateTabText(tablayout, i + 1);
            }
        }

        /**
         * POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, since one
         * adapter serves every book.
         */
        @Override
        public int getItemPosition(Object object)
        {   return POSITION_NONE;
        }
    }

    /**
     * When the base builds the right-menu view, options for crosslnks and contrastvn are added;
     * each saves the setting and rebuilds the text of every live page, and contrastvn resets the
     * precalculated layout first. Showing any panel or number pad disables and hides the buttons.
     * Hiding a panel, number pad or right menu enables them again and shows them when a lock is
     * set.
     */
    @Override
    public void onEvent(int app_event) {
        View v=onEventBase(app_event,this.lazytr);
        if(v!=null)
        {
            addTrOpt(v,App.settings.crosslnks,R.string.s_bib_opt1,(b)->
            {   App.settings.crosslnks=b;
                App.settingsChanged();

                forEachTab((tt)->{
                    try {
                        tt.applyTextCheckTr();
                    } catch (Utils.LoadFailException e) {
                    }
                });
            });

            addTrOpt(v,App.settings.contrastvn,R.string.s_bib_opt2,(b)->
            {   App.settings.contrastvn=b;
                App.TextPrecalc.reinit();
                App.settingsChanged();

                forEachTab((tt)->{
                    try {
                        tt.applyTextCheckTr();
                    } catch (Utils.LoadFailException e) {
                    }
                });
            });
        }
        if((app_event&(GlobalEventHub.GE_ANY_PANEL_SHOW|GlobalEventHub.GE_NUMBERPAD_SHOW))!=0)
        {
            disable_buttons=true;
            showToolButtons(false);
        }
        if((app_event&(GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_ANY_PANEL_HIDE|GlobalEventHub.GE_NUMBERPAD_HIDE))!=0)
        {
            disable_buttons=false;
            if(showlockbits!=0)
                showToolButtons(true);
        }
    }

    /**
     * Parses "translation/book/chapter/tail". A tail "%f" is a scroll fraction; "vN" is verse N
     * followed by a range code token. "0/43/3/%0.25" gives book 43, chapter 3 and fraction 0.25.
     * Any parse error, or a zero book or chapter, leaves tr at -1, which gogogo ignores.
     */
    static public class BibleLocation
    {
        public int tr=-1;
        public int bid, cid;
        public boolean prc; public float prcv;
        public int verse=0;
        public int rangeverp=0;

        public BibleLocation(String tag){
            try {

                StringTokenizer gotohis = new StringTokenizer(tag, "/");
                tr = Bible.decode(gotohis.nextToken());
                bid = Integer.parseInt(gotohis.nextToken());
                cid = Integer.parseInt(gotohis.nextToken());
                tag = gotohis.nextToken();
                prc = false;
                prcv = 0;
                if (tag.charAt(0) == '%') {
                    prc = true;
                    prcv = Float.parseFloat(tag.substring(1));
                } else if (tag.charAt(0) == 'v') {
                    verse = Integer.parseInt(tag.substring(1));
                    tag = gotohis.nextToken();
                    rangeverp = Integer.parseInt(tag);
                }
            } catch (Exception e) {
                tr = -1;
            }
            if(bid==0||cid==0)
                tr=-1;
        }
        /**
         * Stores a return point when a chapter is already open. A percent target calls selectChap
         * directly when the mode is active, so the same chapter only scrolls, and otherwise
         * navigates with a bundle. A verse target always goes through a bundle whose end verse
         * comes from rangeverp, or is the verse itself when that is 0. The book is then recorded
         * as last opened.
         */
        public final void gogogo()
        {
            if(tr<0)
                return;
            ModeBible bm=ModeBible.instance();
            if(bm!=null&&!bm.isNavMode())
                MainActivity.storeReturnPoint();
            if(prc)
            {
                if(bm!=null)
                    bm.selectChap(tr, bid, cid, prcv);
                else
                    MainActivity.navto(buildEntryPoint(tr, bid, cid, prcv));
            }
            else if(verse>0)
            {
                int r=Utils.decodeVerspV(rangeverp);
                if(r==0)
                    r=verse;
                MainActivity.navto(buildEntryPoint(tr, bid, cid, verse, r));
            }
            App.setLastBibleOpen(tr, bid);
        }
    }

    /**
     * Book-list page of translation tr. settings.blstyle chooses between tag lists (F_OLDSCHOOL)
     * and two scrolling button columns whose scrollers point at each other; books holds only the
     * column buttons, for the marks.
     */
    public static class TabBookList extends InnerFrag
    {
        int tr =-1;
        WeakReference<BooksScroller> bs1 =null;
        final ArrayList<BookButton> books=new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            getArguments();
        }

        @Override
        public void onSaveInstanceState(Bundle b)
        {   super.onSaveInstanceState(b);
            b.putInt("tr", tr);
        }

        /**
         * One book in the tag layout. level picks the name: 2 full, 1 abbreviation, anything lower
         * short. The tag of the last opened book registers itself as App.lastButton on
         * construction.
         */
        static class BookTag extends Tag implements TagView.OnTagClickListener, Runnable
        {
            Bible bib;
            int bookIndex;
            int level=2;
            BookTag(Bible b, int book)
            {
                super();
                this.bib =b; this.bookIndex=book;
                if(b.trn == App.lastTr && bookIndex == App.lastBookIndex)
                {
                    App.lastButton=new WeakReference<>(this);
                }
            }

            @Override
            protected CharSequence getText() {
                switch (level)
                {
                    case 1: return bib.bib_names_abbr[bookIndex];
                    case 2: return bib.bib_names[bookIndex];
                    default: return bib.bib_names_short[bookIndex];
                }
            }

            static final int basecolor=-9213054;

            /**
             * Values the TagView reads by id. Id 1 darkens the base colour by 0.5 for books 0–4,
             * 22–42 and 65 and by 0.75 for 17–21 and from 44, both scaled by 1.4 at night. Ids 4
             * and 5 give sizes times 1000, and id 10 gives 1 for the last pressed tag.
             */
            @Override
            protected int getParamValue(int id) {
                switch (id) {
                    case 1: {
                        float mod=App.settings.nightmode?1.4f:1;
                        int clr=basecolor;
                        if(bookIndex<5||(bookIndex>=22&&bookIndex<43)||bookIndex==65)
                            clr=Colors.multiplyColor(clr,0.5f*mod);
                        else if((bookIndex>=17&&bookIndex<=21)||bookIndex>=44)
                            clr=Colors.multiplyColor(clr,0.75f*mod);
                        return clr;
                    }
                    case 3:
                        return -13598127;
                    case 4:
                        return App.getSizeFor(App.FF_BIBLE_BOOKS)*1000;
                    case 5:
                        return Utils.const_dp2pix5*1000;
                    case 10:
                        return App.lastButton!=null&&App.lastButton.get()==this?1:0;
                }
                return super.getParamValue(id);
            }

            /**
             * Called on the previously pressed tag to drop its active state.
             */
            @Override
            public void run() {
                if(isActive())
                    setActive(false);
            }

            /**
             * Each call lowers the level one step, returning false at 0. Level 1 is skipped when
             * the abbreviation is just the short name plus '.', as "Gen." against "Gen", since it
             * would add nothing.
             */
            @Override
            public boolean tryShrink() {
                if(level>0)
                {   level--;
                    if(level==1)
                    {   String s=bib.bib_names_abbr[bookIndex];
                        if(s.charAt(s.length()-1)=='.'&&s.length()==bib.bib_names_short[bookIndex].length()+1&&s.startsWith(bib.bib_names_short[bookIndex]))
                            level=0;
                    }
                    return true;
                }
                return false;
            }

            /**
             * Clears the previous button, then records the new one with its translation, book
             * index and the list's scroll fraction so the list can come back to this spot, and
             * opens the book.
             */
            @Override
            public boolean onTagClick(Tag tag, int position) {   // return true => handled
                ModeBible bibmode= ModeBible.instance();
                if(bibmode!=null) {
                    BookTag bt=(BookTag)tag;
                    if(App.lastButton!=null)
                    {
                        Runnable obt=App.lastButton.get();
                        if(obt!=null) {
                            obt.run();
                        }
                    }
                    App.lastButton = new WeakReference<>(bt);
                    App.lastTr =bt.bib.trn;
                    App.lastBookIndex=bt.bookIndex;
                    App.lastScroll=App.curScroll;
                    bibmode.clickBook(this.bib.trn,bt.bookIndex);
                    return true;
                }
                return false;
            }
        }

        /**
         * Builds per-book bits as prepare does for chapters: bit 1 from this translation's
         * bookmarks, bit 2 from its verse marks, applied to the buttons in order. The tag layout
         * leaves books empty, so it returns at once.
         */
        @Override
        public void refresh()
        {   if(books.size()==0) return;
            byte[] bits=new byte[books.size()];
            {
                StringTokenizer tk = new StringTokenizer(App.settings.bookmarks, "\n");
                while (tk.hasMoreTokens()){
                    String r=tk.nextToken();
                    String h=r.substring(0,r.indexOf('|'));
                    StringTokenizer hh=new StringTokenizer(h,"/");
                    if(Bible.decode(hh.nextToken())!= tr)
                        continue;
                    int bid= Integer.parseInt(hh.nextToken());
                    bits[bid-1]|=1;
                }
            }

            for(App.VerseMark vm: App.vmarks)
            {   if(vm.verp>>24!= tr) continue;
                int bid=Utils.decodeVerspB(vm.verp);
                bits[bid-1]|=2;
            }

            int i=0;
            for(BookButton mark: books)
                mark.setMarkbits(bits[i++]);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // tr is restored from saved state only when the adapter did not set it.
            if(this.tr <0&&savedInstanceState!=null)
                this.tr =App.validatetr(savedInstanceState.getInt("tr",0));
            this.books.clear();
            if(App.settings.blstyle ==App.BooksListStyle.F_OLDSCHOOL)
            {
                View v=inflater.inflate(R.layout.tab_book_list_oldschool, container, false);

                this.bs1 = new WeakReference<>((BooksScroller) v.findViewById(R.id.bib_books21s));

                TagView bl1=(TagView) v.findViewById(R.id.list1);
                bl1.mintagsperline=5;
                TagView bl2=(TagView) v.findViewById(R.id.list2);
                bl2.mintagsperline=5;

                // The first list holds books 0 to 38 and the second the rest. TR_MAK holds
                // 39 books, so its second list is hidden.
                int nb=66;
                if(tr==App.TR_MAK)
                {
                    bl2.setVisibility(View.GONE);
                    nb=39;
                }
                else
                    bl2.setVisibility(View.VISIBLE);
                Bible bib= App.bible(tr);

                BookTag tch=new BookTag(bib,0);
                bl1.setOnTagClickListener(tch);
                bl2.setOnTagClickListener(tch);

                bl1.addTag(tch);
                for(int i=1;i<39;i++)
                    bl1.addTag(new BookTag(bib,i));

                for(int i=39;i<nb;i++)
                    bl2.addTag(new BookTag(bib,i));

                // Restores the list scroll in the last opened translation; the callback returns
                // true once the scroller is gone or scroll reports done.
                if(tr == App.lastTr)
                {
                    CP.tryn(()->{BooksScroller bs=bs1.get();
                        return bs==null?true:bs.scroll(App.lastScroll);});
                }
                return v;
            }

            View v=inflater.inflate(R.layout.tab_book_list2, container, false);

            LinearLayout bl1=(LinearLayout) v.findViewById(R.id.bib_books21);
            this.bs1 = new WeakReference<>(v.findViewById(R.id.bib_books21s));
            bl1.setPadding(0, Utils.const_dp2pix48,0,0); {
                Bible bib = App.bible(tr);
                // The column split is 39 and 66 books, or 19 and 39 for TR_MAK.
                int nb1 = 39;
                int nb2 = 66;
                if (tr == App.TR_MAK)
                {
                    nb1 = 19;
                    nb2 = 39;
                }

                BookButton.btncolors=null;
                boolean flat = App.settings.blstyle == App.BooksListStyle.F_DEFAULT_WITH_LINES;

                BookButton.lastPressedColor=0xFF0000FF;
                if(App.settings.nightmode)
                    BookButton.lastPressedColor=0xFF00FF99;

                {
                    int curtr = App.visibleTr(0);
                    for (int i = 0; i < nb1; i++) {
                        BookButton mark = (BookButton) inflater.inflate(R.layout.ctl_book_button, null);
                        ModeBase.setPressableSelector(mark, flat);
                        books.add(mark);
                        mark.setup(curtr, bib, i);
                        bl1.addView(mark);
                    }

                    LinearLayout bl2 = (LinearLayout) v.findViewById(R.id.bib_books22);
                    bl2.setPadding(0, Utils.const_dp2pix48, 0, 0);

                    for (int i = nb1; i < nb2; i++) {
                        BookButton mark = (BookButton) inflater.inflate(R.layout.ctl_book_button, null);
                        ModeBase.setPressableSelector(mark, flat);
                        books.add(mark);
                        mark.setup(curtr, bib, i);
                        bl2.addView(mark);
                    }
                    // The two column scrollers reference each other through other.
                    BooksScroller bs2 = v.findViewById(R.id.bib_books22s);
                    bs1.get().other = bs2;
                    bs2.other = bs1.get();

                    // 50 ms later both columns are set to the same fraction in the last opened
                    // translation, then the marks are drawn; in other translations only the marks
                    // are drawn.
                    if (tr == App.lastTr) {
                        CP.post(50, () -> {
                            if (bs1.get() == null) return;
                            BooksScroller bs11 = bs1.get();
                            bs11.scroll(App.lastScroll);
                            if (bs11.other != null)
                                bs11.other.scroll(App.lastScroll);
                            refresh();
                        });
                    } else
                        CP.post(50, () -> refresh());
                }
            }

            return v;
        }

    }

    /**
     * Page listing add-on translations from the resource arrays otr (names) and otrp (package
     * names), read in the same order. Each button shows the package's install state and opens its
     * store page through a market: URI, falling back to a web address when no app handles it, then
     * leaves the mode. The hidethis button hides the page for good and reopens the list at the
     * last visible translation.
     */
    public static class TabOtherTrs extends Fragment
    {
        public TabOtherTrs()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            View v=inflater.inflate(R.layout.tab_other_trs, container, false);

            String[] otrs = App.ctx().getResources().getStringArray(R.array.otr);
            String[] otrps=App.ctx().getResources().getStringArray(R.array.otrp);

            LinearLayout trlist=(LinearLayout)v.findViewById(R.id.trlist);

            {
                Button btn=(Button) v.findViewById(R.id.hidethis);
                btn.setOnClickListener(v1 -> {
                    App.settings.hideothertrtab=true;
                    App.saveSettings();
                    ModeBible.instance().navigate(App.visibleTr(App.visibleTrCount()-1));
                });
            }

            int tc= Colors.makeTextColor(Colors.c_mode_bg);
            TextView info=(TextView) v.findViewById(R.id.info);
            info.setTextColor(Colors.lerpColor(tc,Colors.c_mode_bg,0.3f));

            for(int i=0;i<otrs.length;i++)
            {   View vv=inflater.inflate(R.layout.trbutton, container, false);
                trlist.addView(vv);

                Utils.setBg(vv.findViewById(R.id.bg),new ArticleCore.RamkaWhole());

                final Button btn=(Button) vv.findViewById(R.id.trb);
                btn.setTransformationMethod(null);
                SpannableStringBuilder ssb=new SpannableStringBuilder(otrs[i]);
                ssb.append('\n');
                final String packageName=otrps[i];
                boolean isinstalled=MainActivity.inst.isInstalled(packageName);
                boolean hasmodule=false;
                // Translations from TR_COUNT_LOCAL up are add-on modules. A package that is installed but
                // has no module is offered as an update.
                for(int i1=App.TR_COUNT_LOCAL;i1<App.TR_COUNT;i1++) {
                    if (App.bible(i1).packageName.equals(packageName)) {
                        hasmodule = true;
                        break;
                    }
                }
                // Not installed asks to install; installed with a matching module shows installed;
                // installed without one asks to update.
                ssb.append('(').append(App.gets(isinstalled?(hasmodule?R.string.s_installed:R.string.s_press_to_update):R.string.s_press_to_install)).append(')');
                btn.setText(ssb);

                btn.setTextColor(tc);
                btn.setOnClickListener(v1->{
                    try {
                        v1.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        v1.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    MainActivity.navto(null);
                });
            }

            return v;
        }

    }

    /**
     * One TabBookList per visible translation, followed by TabOtherTrs unless
     * settings.hideothertrtab is set; that last page is titled s_other_trs.
     */
    class NavAdapter extends FragmentStatePagerAdapter
    {
        NavAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            if(i==App.visibleTrCount())
                return new TabOtherTrs();
            TabBookList t=new TabBookList();
            t.tr =App.visibleTr(i);
            return t;
        }

        @Override
        public int getCount() {
            return App.visibleTrCount()+(App.settings.hideothertrtab?0:1);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            if(position==App.visibleTrCount())
                return getString(R.string.s_other_trs);
            return App.visibleTrName(position);
        }
    }

    /**
     * Page of one chapter. tv in scrl shows the main translation; with alttr >= 0, tv2 in scrl2
     * shows the matching verses of alttr. A scroll of either text is mirrored to the other by
     * verse index, with scrollstate bits breaking the loop. A floating title view follows the
     * chapter heading, which a zero-width span locates.
     */
    public static class TabText extends InnerFrag implements BibleTextView.ScrollHandler
    {
        int chapindex=-1;
        Bible bible;
        int alttr=-1;
        TextScroller scrl;
        TextScroller scrl2;
        BibleTextView tv;
        BibleTextView tv2;
        LinearLayout second;
        TextView secondhdr;
        CoordinatorLayout cl;
        View title;
        GradientDrawable titlebg;
        String titletext;
        int scrolltitle=0;

        /**
         * titlebgalpha is the title background alpha, 0 to tgtalpha. atag retires older
         * animations, and astarted is 1 while fading in, -1 while fading out, 0 otherwise.
         * titletop is the title's offset in the text, -1 until first drawn.
         */
        int titlebgalpha=0;
        int atag=0;
        int astarted=0;
        int titletop=-1;
        int titlecol1=Colors.makeTextColor(Colors.c_mode_bg);
        final int tgtalpha=180;
        int titlecol2=Colors.makeTextColor(Colors.blend(Colors.lerpColor(Colors.c_mode_bg,titlecol1,0.3f),Colors.c_mode_main,tgtalpha));


        ReplacementSpan titlespan=isFloatingTitle()?buildTitleSpan():null;

        final float actualScroll()
        {
            return this.scrl.getScroll();
        }

        /**
         * Zero-width span placed in the chapter text that draws nothing. On its first draw it
         * stores the line top minus 5 dp (not below 0) as titletop, reveals the title and
         * positions it.
         */
        final ReplacementSpan buildTitleSpan()
        {
            return new ReplacementSpan()
            {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    if(titletop<0)
                    {
                        titletop=top- Utils.const_dp2pix5;
                        if(titletop<0)
                            titletop=0;
                        if(title!=null)
                            title.setVisibility(View.VISIBLE);
                        updateTitle();
                    }

                }

                @Override
                public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
                    return 0;
                }
            };
        }



        boolean activetb;

        void updateTB()
        {   float scroll=scrl.getScroll();
            updateTB(scroll,scroll);
        }

        /**
         * Only the tracking page acts. The fractions become pixel scrolls, and in a landscape
         * comparison the smaller one drives the toolbar, so it collapses only when both texts are
         * past it.
         */
        void updateTB(float scroll1, float scroll2)
        {   if(!activetb) return;
            int scrl_s=0, scrl2_s=0;
            if(scrl!=null)
            {   scrl_s= scrl.t2scroll(scroll1);
                if(scrl2!=null&& Utils.screenWidth()>Utils.screenHeight()&&this.alttr>=0)
                {   scrl2_s=scrl2.t2scroll(scroll2);
                    scrl_s=Math.min(scrl_s,scrl2_s);
                }
            }
            instance().updateTB(scrl_s);
        }


        /**
         * Toolbar height when this page tracks and the bar is expanded, else 0; the scroll code
         * adds it so the verse read at the top is the one below the toolbar.
         */
        final int tbtop()
        {
            ModeBible bm=instance();
            boolean expanded=activetb&&bm!=null&&bm.isCurExpanded();
            return activetb?(expanded?MainActivity.toolbarHeight():0):0;

        }

        /**
         * Scrolls the main text and sets SS_SETSCROLL1 so its scroll callback does not mirror
         * back, then aligns the second text.
         */
        final void scroll(float trg_y)
        {
            if(activetb)
                App.curScroll= trg_y;
            scrollstate|=SS_SETSCROLL1;
            this.scrl.scroll(trg_y,false);
            scroll2(trg_y);

        }

        /**
         * Used when the second text is scrolled. It finds the verse at the top of the second text,
         * with the toolbar offset in landscape only, and moves the main text to that verse; with
         * no verse found both take the same fraction.
         */
        final void scroll1(float trg_y)
        {
            int tbtop=tbtop();
            int tbt=Utils.screenWidth()<Utils.screenHeight()?0:tbtop;
            int scroll2_y=scrl2.t2scroll(trg_y)+tbt;
            float vi2=tv2.findVi(scroll2_y);
            float scroll1_y=trg_y;
            if(vi2>=0)
            {   scroll1_y=tv.findSmoothPos(vi2,tbtop);
            }
            updateTB(scroll1_y,trg_y);
            scrollstate|=SS_SETSCROLL1;
            this.scrl.scroll(scroll1_y,false);
        }


        /**
         * Without a comparison this only updates the toolbar. Otherwise it moves the second text
         * to the verse at the top of the main text, halving the toolbar offset in portrait.
         */
        final void scroll2(float trg_y)
        {
            if(alttr<0)
            {   updateTB(trg_y,0);
                return;
            }
            int tbtop=tbtop();
            int scroll1_y=scrl.t2scroll(trg_y)+tbtop;
            float vi1=tv.findVi(scroll1_y);
            float scroll2_y=trg_y;
            if(vi1>=0)
            {   int tbt=Utils.screenWidth()<Utils.screenHeight()?tbtop/2:tbtop;
                scroll2_y=tv2.findSmoothPos(vi1,tbt);
            }
            updateTB(trg_y,scroll2_y);
            scrollstate|=SS_SETSCROLL2;
            this.scrl2.scroll(scroll2_y,false);
        }

        /**
         * The title follows the heading as the text scrolls (scrolltitle+titletop) but is pinned
         * at maxy, the text's top padding plus the app-bar offset. Once pinned by more than 1 dp
         * its background fades in over 500 ms while colour and size move toward titlecol2 and 16;
         * unpinned it fades out. y = -40 with maxy = 150 pins it at 150.
         */
        final void updateTitle()
        {
            if(!isFloatingTitle()||titletext==null) return;
            if(title==null)
            {   addTitle();
                prepareTitle(titletext);
            }else
                title.setVisibility(View.VISIBLE);
            int fromy=scrolltitle+titletop;
            int y=fromy;
            int maxy =tv.getPaddingTop()+instance().appbarlayoutbottom;
            boolean shows=false;
            if(y< maxy)
            {   y= maxy;
                if(fromy<y-Utils.DpToPix(1))
                    shows=true;
            }
            ValueAnimator va=null;
            if(shows&&this.titlebgalpha<tgtalpha&&astarted<=0)
            {   atag++;
                astarted=1;
                va=ValueAnimator.ofFloat(titlebgalpha/(float)tgtalpha,1);
            }
            else if(!shows&&this.titlebgalpha>0&&astarted>=0)
            {   atag++;
                astarted=-1;
                va=ValueAnimator.ofFloat(titlebgalpha/(float)tgtalpha,0);
            }
            if(va!=null)
            {   int t=atag;
                va.setDuration(500);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // A newer animation has bumped atag, so this one stops changing the title.
                        if(atag!=t) return;
                        float v=(float)valueAnimator.getAnimatedValue();
                        int a=Math.round(tgtalpha*v);
                        if(titlebgalpha==a)
                            return;
                        titlebgalpha=a;
                        titlebg.setAlpha(a);
                        TextView tv=(TextView)title.findViewById(R.id.text);
                        tv.setTextColor(Colors.lerpColor(titlecol1,titlecol2,v));
                        float sz=App.getSizeFor(App.FF_BIBLE_TEXT)*1.1f;
                        if(sz>16)
                            tv.setTextSize(sz+(16-sz)*v);
                    }
                });
                va.addListener(new AnimatorListenerAdapter() {
                    int t=atag;
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(t==atag)
                            astarted=0;
                    }
                });
                va.start();
            }
            title.setTranslationY(y-Utils.const_dp2pix5);
        }

        /**
         * scrolltitle tracks the main text's heading. SS_HANDLESCROLL stops re-entry when
         * scrolling the partner fires this callback again, and SS_SETSCROLL1/2 keep a programmatic
         * scroll from being mirrored back. The bottom lock checks both scrollers 100 ms later in a
         * comparison, otherwise App.curScroll >= 1.
         */
        @Override
        public void onScrollChanged(TextScroller scrl, BibleTextView ttv, float scroll) {
            if(ttv==tv)
            {
                int scrolltitle=ttv.getPaddingTop()-scrl.getScrollY();
                if((this).scrolltitle!=scrolltitle)
                {   (this).scrolltitle=scrolltitle;
                    updateTitle();
                }
            }


            if((scrollstate&SS_HANDLESCROLL)!=0)
                return;

            scrollstate|=SS_HANDLESCROLL;
            ModeBible bm=instance();
            bm.lightpanel.hide(true);
            if(scrl ==this.scrl)
            {
                if(this.activetb&&scroll>=0)
                    App.curScroll=scroll;
                if((scrollstate&SS_SETSCROLL1)==0)
                    scroll2(scroll);
                scrollstate&=~SS_SETSCROLL1;
            }

            if(scrl ==this.scrl2)
            {   if((scrollstate&SS_SETSCROLL2)==0&&scroll>=0)
                    scroll1(scroll);
                scrollstate&=~SS_SETSCROLL2;
            }

            if(this.alttr >=0)
                CP.post(100,()->bm.lockShow(LOCK_ATBOTTOM,atEnd()));
            else
                bm.lockShow(LOCK_ATBOTTOM,App.curScroll>=1);

            scrollstate&=~SS_HANDLESCROLL;
        }

        /**
         * At the end only when the main text is, and with a comparison only when the second text
         * is too.
         */
        private boolean atEnd()
        {
            if(!scrl.atEnd())
                return false;
            if(scrl2==null||alttr<0)
                return true;
            return scrl2.atEnd();
        }

        /**
         * Sets the title in bold in the Bible face at 1.1 times the text size, capped at 16 while
         * the background is showing.
         */
        private void prepareTitle(String title)
        {
            if(!isFloatingTitle()) return;
            if(this.title!=null) {
                TextView tv=(TextView)this.title.findViewById(R.id.text);
                SpannableStringBuilder ssb=new SpannableStringBuilder(title);
                ssb.setSpan(new StyleSpan(Typeface.BOLD),0,ssb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setTypeface(App.getTypeface(App.FF_BIBLE_TEXT));
                float sz=App.getSizeFor(App.FF_BIBLE_TEXT)*1.1f;
                if(sz>16&&titlebgalpha>0)
                    tv.setTextSize(16);
                else
                    tv.setTextSize(sz);
                tv.setTextColor(titlebgalpha==0?titlecol1:titlecol2);
                tv.setText(ssb);
            }
        }
        /**
         * Builds a hidden title view with a rounded background in the mode colour at alpha 0 and
         * adds it at the top centre of the coordinator; titletop is reset so the span reports a
         * new position. Without a floating title both views are cleared.
         */
        private void addTitle()
        {   this.titletop=-1;
            if(isFloatingTitle())
            {
                title=new LinearLayout(MainActivity.inst);
                title.setId(R.id.bg);
                TextView tv=new TextView(MainActivity.inst);
                tv.setId(R.id.text);
                tv.setPadding(Utils.const_dp2pix10,Utils.const_dp2pix5, Utils.const_dp2pix10,Utils.const_dp2pix5);
                ((LinearLayout)title).addView(tv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                title.setVisibility(View.GONE);
                titlebg=new GradientDrawable();
                titlebg.setColor(Colors.c_mode_main);
                titlebg.setCornerRadius(Utils.const_dp2pix10);
                titlebg.setAlpha(0);
                titlebgalpha=0;
                Utils.setBg(title.findViewById(R.id.bg),titlebg);
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity=Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                params.topMargin=Utils.DpToPix(0);
                cl.addView(title,params);
            }
            else
            {
                title=null;
                titlebg=null;
            }
        }

        /**
         * The layout depends on orientation. Saved state fills the fields only when the adapter
         * did not set chapindex. The text is loaded 50 ms later only for pages within one chapter
         * of the selected one, or for every page while the tab strip is visible; other pages stay
         * empty.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate((Utils.screenWidth()>Utils.screenHeight())?R.layout.tab_text_h:R.layout.tab_text, container, false);
            ModeBible bm=ModeBible.instance();
            float savedscroll=0;
            if (this.chapindex < 0 && savedInstanceState != null) {
                this.chapindex = savedInstanceState.getInt("ci");
                this.bible = App.bible(savedInstanceState.getInt("tr"));
                this.alttr = savedInstanceState.getInt("atr");
                savedscroll = savedInstanceState.getFloat("scrl");
            }
            this.tv=(BibleTextView) v.findViewById(R.id.tab_textview);
            this.tv.allow_longpress=true;
            this.tv.clickHandler =bm;
            this.tv.scrollHandler =this;
            this.scrl =(TextScroller) v.findViewById(R.id.tab_text_s);
            this.scrollstate|=SS_SETSCROLL1;
            this.scrl.scroll(savedscroll,false);
            this.tv2=(BibleTextView) v.findViewById(R.id.tab_textview2);
            this.tv2.allow_longpress=true;
            this.tv2.clickHandler =tv.clickHandler;
            this.tv2.scrollHandler =this;
            this.scrl2=(TextScroller) v.findViewById(R.id.tab_text_s2);
            this.second=(LinearLayout)v.findViewById(R.id.second_tr);
            this.secondhdr=(TextView)v.findViewById(R.id.second_tr_hdr);
            makeInfoPanel(secondhdr);


            cl=(CoordinatorLayout) v.findViewById(R.id.coordiantor);

            if((bm.tabLayout!=null&&bm.tabLayout.getVisibility()!=View.GONE)||
                    (this.chapindex >= App.selectedChapter -2&&this.chapindex <= App.selectedChapter))
            {
                addTitle();
                CP.post(50,()->
                {
                    applyTextOneTr();
                    try {
                        applyTextCheckTr();
                    } catch (Utils.LoadFailException e) {
                    }
                });
            }

            return v;
        }

        @Override
        public void onSaveInstanceState(Bundle b)
        {
            super.onSaveInstanceState(b);
            b.putInt("ci",this.chapindex);
            b.putInt("tr", this.bible.trn);
            b.putInt("atr", this.alttr);
            b.putFloat("scrl",this.actualScroll());
        }

        /**
         * Hides the second panel and loads the chapter into tv with the title span, then pads the
         * top by toolbar height plus 10 dp and the bottom by 66 dp and reapplies the current
         * scroll. A failed load leaves empty text.
         */
        final void applyTextOneTr(){
            second.setVisibility(View.GONE);
            secondhdr.setVisibility(View.GONE);
            BibleBook bk=this.bible.getBook(App.selectedBook -1);
            BibleChapter ch;
            try {
                ch=bk.getChap(this.bible,this.chapindex);
            } catch (Utils.LoadFailException e) {
                tv.setText("");
                return;
            }
            this.titletop=-1;
            boolean fts=isFloatingTitle();
            if(fts&&title==null)
                addTitle();
            if(fts&&title!=null)
                title.setVisibility(View.GONE);
            if(!fts)
                titlespan=null;
            else if(titlespan==null)
                titlespan=buildTitleSpan();
            String title=ch.setupTextView(tv,this.bible, bk,false,titlespan);
            titletext=title;
            // Records that tv was built with the fourth setupTextView argument false;
            // applyTextCheckTr rebuilds tv only when this no longer fits the settings.
            this.refs=true;
            if(title!=null)
                prepareTitle(title);

            this.scrolltitle= MainActivity.toolbarHeight()+Utils.const_dp2pix10;
            tv.setPadding(App.PADDING_LR,scrolltitle,App.PADDING_LR,Utils.const_dp2pix66);
            scroll(actualScroll());
        }

        /**
         * Waits until at least 5 lines are laid out, then sets LOCK_SMALLTEXT when the text
         * bottom, plus toolbar and 10 dp, lies above fbnav, so buttons stay on short chapters.
         */
        final void lockButtons()
        {
            CP.tryn(()->{
                Layout l=tv.getLayout();
                if(l==null||l.getLineCount()<5)
                    return false;
                ModeBible b=instance();
                if(b==null)
                    return true;
                boolean show=(scrl.getTop()+l.getHeight()+ MainActivity.toolbarHeight()+Utils.const_dp2pix10)<b.fbnav.getTop();
                b.lockShow(LOCK_SMALLTEXT,show);
                return true;
            });
        }

        void switchTranslation(int trn)
        {
            // Floating title mode depends on alttr in landscape, so it is compared before and
            // after the change and the span is dropped or built to match.
            boolean wasfloat=isFloatingTitle();
            // -1 moves to the next comparable translation after the compared one, or after the
            // main one. It skips TR_MAK from book 40 on and ends with no comparison when
            // the cycle returns to the main translation. -2 clears the comparison, and any other
            // value compares that translation.
            if(trn==-1)
            {   if(this.alttr <0)
                    this.alttr =this.bible.trn;
                // With the main translation 0 and a chain 0→1→2→0, repeated -1 calls give 1, then
                // 2, then end the comparison.
                this.alttr =App.comparableNextTr(this.alttr);
                if(this.alttr ==App.TR_MAK&& App.selectedBook >39)
                    this.alttr =App.comparableNextTr(this.alttr);
                if(this.alttr ==this.bible.trn)
                    this.alttr =-1;
            }
            else if(trn==-2)
                this.alttr=-1;
            else
                this.alttr=trn;
            boolean nowfloat=isFloatingTitle();
            if(wasfloat!=nowfloat)
            {   if(wasfloat){
                    this.titlespan=null;
                    if(title!=null)
                        title.setVisibility(View.GONE);
                }
                else
                {   if(nowfloat)
                        titlespan=buildTitleSpan();
                }
            }

            // The main text redraws its highlight when it had one or the highlighted verse lies in
            // this chapter.
            if(tv.resetHighlite()||(App.highliteVerse !=null&& App.highliteVerse.bid== App.selectedBook && App.highliteVerse.cid== App.selectedChapter))
                tv.doHighlite();

            if(tv2.resetHighlite())
                tv2.doHighlite();

            try {
                applyTextCheckTr();
            } catch (Utils.LoadFailException e) {
                tv2.setText("");
            }
        }

        /**
         * The verse at the top (vi) is found before the rebuild so the page can return to it.
         * Without a comparison, or when calcSameBibleView gives null, the single text is shown.
         * Otherwise tv is rebuilt when its reference content no longer fits the settings, and tv2
         * gets the matching verses with a header naming alttr and its ranges. After 50 ms both
         * highlights redraw, and once both views can compute positions both scrollers move to
         * verse vi.
         */
        void applyTextCheckTr() throws Utils.LoadFailException
        {
            int tbtop=tbtop();

            float scroll=actualScroll();
            int scroll1_y=scrl.t2scroll(scroll)+tbtop;
            float vi=tv.findVi(scroll1_y);
            ModeBible bm= instance();
            bm.showToolButtons(true);
            if(this.alttr <0)
                applyTextOneTr();
            else
            {
                ArrayList<Utils.vrange> alv= Utils.calcSameBibleView(this.bible.trn,App.selectedBook -1,chapindex, this.alttr);
                TextBuilder.ClickableText tb=new TextBuilder.ClickableText();

                if(alv ==null)
                {
                    applyTextOneTr();
                }
                else
                {
                    if((App.settings.norefcmp||!App.settings.crosslnks)&&this.refs)
                    {   BibleBook bk=this.bible.getBook(App.selectedBook -1);
                        try {
                            this.titletop=-1;
                            if(title!=null)
                                title.setVisibility(View.GONE);
                            String chaptitle=bk.getChap(this.bible,chapindex).setupTextView(tv,this.bible, bk,true,titlespan);
                            this.refs=false;
                            if(chaptitle!=null)
                                prepareTitle(chaptitle);
                        } catch (Utils.LoadFailException e) {
                        }
                    }
                    if((!App.settings.norefcmp&&App.settings.crosslnks)&&!this.refs)
                    {   BibleBook bk=this.bible.getBook(App.selectedBook -1);
                        try {
                            String chaptitle=bk.getChap(this.bible,chapindex).setupTextView(tv,this.bible, bk,false,titlespan);
                            this.refs=true;
                            if(chaptitle!=null)
                                prepareTitle(chaptitle);
                        } catch (Utils.LoadFailException e) {
                        }
                    }

                    tv2.bib= App.bible(this.alttr);
                    second.setVisibility(View.VISIBLE);
                    TextBuilder.ClickableText itb=TextBuilder.makeCentered(App.trname(this.alttr)+" ("+TextBuilder.buildVersesString(tv2.bib,0,alv,0)+")");
                    secondhdr.setText(itb);
                    int offsy=MainActivity.toolbarHeight()+Utils.const_dp2pix10;
                    this.scrolltitle=offsy;

                    // The second text always hides go links; norefcmp also drops references and
                    // footnotes, and crosslnks off drops cross references.
                    int textflags=TextBuilder.BTRT_HIDEGO;
                    boolean landscape= Utils.screenWidth()>Utils.screenHeight();
                    if(landscape)
                    {   tv.setPadding(App.PADDING_LR,offsy, App.PADDING_LR,Utils.const_dp2pix66);
                        tv2.setPadding(App.PADDING_LR,offsy, App.PADDING_LR,Utils.const_dp2pix66);
                        // In landscape the header is placed between the buttons; -loc[1] turns
                        // screen coordinates into the coordinator's frame, and a second pass 50 ms
                        // later catches a late layout.
                        CP.post(50,()->{
                            if(cl==null) return;
                            int[] loc=new int[2];
                            cl.getLocationOnScreen(loc);
                            int y=-loc[1];
                            bm.translatePanel(secondhdr,y);
                            CP.post(50,()->{bm.translatePanel(secondhdr,y);});
                        });
                    }
                    else {
                        tv.setPadding(App.PADDING_LR, offsy, App.PADDING_LR, Utils.const_dp2pix5);
                        tv2.setPadding(App.PADDING_LR, Utils.const_dp2pix5, App.PADDING_LR, Utils.const_dp2pix66);
                        secondhdr.setVisibility(View.VISIBLE);
                    }

                    App.setupFont(tv2, App.FF_BIBLE_TEXT|App.FF_APPLY_FACE|App.FF_APPLY_SIZE|App.FF_APPLY_SPACING);
                    if(App.settings.norefcmp)
                        textflags=TextBuilder.BTRT_NOREFSFNS|TextBuilder.BTRT_HIDEGO;
                    if(!App.settings.crosslnks)
                        textflags|=TextBuilder.BTRT_NOXREFS;

                    TextBuilder builder=new TextBuilder(tv2.bib,textflags);
                    builder.buildTextFromRange(tb, alv);
                    // A leading line break from the builder is dropped so the second text starts
                    // at its top padding.
                    if(tb.charAt(0)=='\n')
                        tb.delete(0,1);
                    tv2.setText(tb);
                }
            }

            CP.post(50,()->
            {
                tv.doHighlite();
                tv2.doHighlite();
                if(this.alttr<0)
                    return;

                CP.tryn(()->{
                    if(!tv.allowCalcViPos()||!tv2.allowCalcViPos())
                        return false;
                    float scroll_y=scroll;
                    float scroll2_pos=scroll;
                    if(vi>=0)
                    {
                        int tbtop_mod=Utils.screenWidth()<Utils.screenHeight()?tbtop/2:tbtop;
                        scroll_y=tv.findSmoothPos(vi,tbtop);
                        scroll2_pos=tv2.findSmoothPos(vi,tbtop_mod);
                    }
                    scrollstate|=SS_SETSCROLL1;
                    this.scrl.scroll(scroll_y,false);
                    scrollstate|=SS_SETSCROLL2;
                    this.scrl2.scroll(scroll2_pos,false);
                    return true;
                });
            });
        }

        @Override
        public void refresh(){
            tv.doHighlite();
            tv2.doHighlite();
        }

        /**
         * SS_SETSCROLL1 and SS_SETSCROLL2 mark a programmatic scroll of scrl or scrl2 whose
         * callback must not be mirrored; SS_HANDLESCROLL is set while onScrollChanged runs.
         */
        private static final int SS_SETSCROLL1=1;
        private static final int SS_SETSCROLL2=2;
        private static final int SS_HANDLESCROLL=4;

        private int scrollstate=0;

        private boolean refs=false;
    }

}
