/*
 * Shows a publication mode for an external article package: it reads the package's "toc" table
 * into arts, sorts the entries into 32 letter groups, and shows either a navigation list or one
 * article's text in a one-page ViewPager. onCreateView loads the table and then calls navigate(-1)
 * or select(art). Each new Adapter picks TabNoInsight, TabNavigate or TabText from isAvailable,
 * groups and article. In filter mode, text changes call reFilter, which scans titles in a
 * Filtrator and hands the matches to the UI thread. searchtag, filtered, hlter, nav_to_art and the
 * static group_sel are shared between these steps.
 */
package dranonex.nwassistant;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.tagview.Tag;
import dranonex.nwassistant.ctls.tagview.TagView;
import dranonex.nwassistant.drawables.VectorDrawable;

public class ModeInsight extends ModePublication implements TextBuilder.DatalinkHandler {
    public static final String PACKAGE = "dranonex.nwapub.insight";
    /**
     * Read as unavailable while zero or negative and available when positive; loadArts and
     * getArtName call App.findExternalPublications before testing it.
     */
    public static int isAvailable = -1;

    class Article extends ArticleBase{
        // Group index is the Cyrillic first letter offset; index 9 is merged into 8
        final int getGroup() {
            // The result is used by loadArts as an index into the 32-slot groups array, so it must
            // lie in 0..31; a title starting with 'В' gives 2, and one starting with 'Й' ('А'+9)
            // lands in group 8.
            int bukva = title.charAt(0) - 'А';
            return bukva == 9 ? bukva - 1 : bukva;
        }
    }

    /**
     * Text page: fills its ListView through the live mode's refreshCurrent and points the up
     * button at this list, scrolling to the top over 300 ms.
     */
    public static class TabText extends TabTextBase {
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            lv = new ListView(inflater.getContext());
            lv.setBackgroundColor(Colors.c_mode_bg);
            lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
            lv.setOnScrollListener(this);

            instance().refreshCurrent(lv);

            instance().fb_up.setOnClickListener(view -> lv.smoothScrollToPositionFromTop(0, 0, 300));
            return lv;
        }
    }

    /**
     * Static so the chosen letter outlives a recreated mode; -1 means no letter chosen, and
     * ArtGroup compares against it to mark the active tag.
     */
    private static int group_sel = -1;
    /**
     * The article last opened by select; GroupListAdapter uses it to pick the letter group and the
     * row to scroll back to.
     */
    private int nav_to_art = -1;
    private boolean filter_mode = false;
    /**
     * Swapped as a whole for the search thread's list on the UI thread, never filled in place by
     * that thread.
     */
    private ArrayList<Article> filtered = new ArrayList<>();

    private Utils.Highliter hlter;
    private Utils.Filtrator lastsearcher;
    /**
     * Volatile because the Filtrator thread reads it while the UI thread increments it; each new
     * search or clear increments it, so an older search sees a mismatch and gives up.
     */
    private volatile int searchtag=1;
    private EditText filter;
    /**
     * Last text handed to reFilter, used to drop repeated change events; set to null on entering
     * and leaving filter mode so the same text filters again.
     */
    private String prevFilterText;
    /**
     * One slot per letter offset; stays null until loadArts reads the table, and while null the
     * Adapter shows TabNoInsight.
     */
    private ArtGroup[] groups=null;
    private FloatingActionButton fb_up;
    /**
     * Tracks the requested state of the up button so show_up only acts on a change and
     * updateVisibilityOfFBs can restore it.
     */
    private boolean isShowUpFb=false;
    private int c_bg_search;

    public ModeInsight() {
        super("Insight");
    }

    public static ModeInsight instance() {
        // Returns the current mode only when self holds a ModeInsight, otherwise null.
        if(null!=self && self.get() instanceof ModeInsight) {
            return (ModeInsight)self.get();
        }
        return null;
    }

    private void navigate() {
        navigate(article);
    }

    /**
     * An empty filter cancels any running search and shows an empty result list; other text starts
     * a new Filtrator whose result replaces filtered.
     */
    private void reFilter(String filtr) {
        if(filtr.isEmpty()) {
            searchtag++;
            if(null!=lastsearcher) lastsearcher.stopSearch();
            lastsearcher = null;
            filtered.clear();

            flistRefresh();
            return;
        }

        Utils.Filtrator filtrator = new Utils.Filtrator(filtr) {
            @Override
            public void run() {
                ArrayList<Article> fil = new ArrayList<>();

                StringBuilder sb = new StringBuilder();
                // Scans every article title with Utils.match, reusing sb as scratch, and checks
                // the tag on each pass so a superseded search stops early.
                for(ArticleBase r: arts) {
                    if(Utils.match(r.title, sb, sa))
                        fil.add((Article) r);
                    if(tag!=searchtag)
                        return;
                }

                MainActivity.inst.runOnUiThread(() -> {
                    // Drops late results: if "аб" got tag 5 and "абв" then got tag 6, the "аб"
                    // result arriving afterwards fails 5 != 6 and is ignored.
                    if (tag != searchtag || lastsearcher != this) return;

                    // Built from the same sa the matching used, so the highlighted parts match
                    // what was searched.
                    hlter = new Utils.Highliter(sa);

                    filtered = fil;
                    lastsearcher = null;
                    flistRefresh();
                });
            }
        };

        // The tag is set before start() so the thread never compares against a stale value.
        searchtag++;
        filtrator.tag = searchtag;

        if(null!=lastsearcher) lastsearcher.stopSearch();
        lastsearcher = filtrator;
        filtrator.start();
    }

    /**
     * With back set, it declines and returns false; otherwise it always consumes the event,
     * re-navigating an open article or leaving the mode via navto(null).
     */
    public boolean onBackPressed(boolean back) {
        if(back) return false;

        if(article>=0) {
            navigate(article);
            return true;
        } else {
            MainActivity.navto(null);
            return true;
        }
    }

    @Override
    public void updateMenu(Menu menu) {
        // Icons are created once when the inflated item lacks one; in filter mode only the clear
        // item can show, and only while no article is open.
        MainActivity.inst.getMenuInflater().inflate(R.menu.pp_menu, menu);

        MenuItem mnFilt = menu.findItem(R.id.menu_filter);
        if(null==mnFilt.getIcon())
            mnFilt.setIcon(new VectorDrawable(V.qs, Colors.c_text_on_main));
        mnFilt.setVisible(!filter_mode && isAvailable>0);

        MenuItem mnBm = menu.findItem(R.id.menu_bookmark);
        mnBm.setVisible(!filter_mode);

        MenuItem mnLp = menu.findItem(R.id.menu_lightpanel);
        mnLp.setVisible(!filter_mode);

        MenuItem mnHist = menu.findItem(R.id.menu_history);
        mnHist.setVisible(!filter_mode && !App.settings.nohist);

        MenuItem mnClear = menu.findItem(R.id.menu_clear);
        if(null==mnClear.getIcon())
            mnClear.setIcon(new VectorDrawable(V.cancel, Colors.c_text_on_main));
        mnClear.setVisible(filter_mode && article<0);

        onUpdateMenu(menu);
    }
    /**
     * Leaves filter mode: resets search state, lets the floating buttons return, restores the
     * title, hides the field, rebuilds both menus and reloads the list; does nothing if not
     * filtering.
     */
    private void noMoreFilter() {
        if(filter_mode) {
            filter_mode = false;
            filtered.clear();
            hlter=null;
            prevFilterText =null;
            isMustHideAllFbs = false;
            updateVisibilityOfFBs();

            titleVis(true, article>=0);
            filter.setVisibility(View.GONE);
            MainActivity.inst.invalidateOptionsMenu();
            MainActivity.inst.updateRiteMenu();
            tbApply();

            App.hideKeyboard();
            flistRefresh();

            // With the navigation list on screen, fbaddbm is shown and then hidden again in a
            // posted call.
            if(article<0) {
                show(fbaddbm);
                CP.post(() -> hide(fbaddbm));
            }
        }
    }

    public boolean handleMenu(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            // Enters filter mode: the title gives way to the field, all floating buttons are
            // hidden and the back arrow leaves filter mode.
            titleVis(false, false);
            filter.setVisibility(View.VISIBLE);
            filter_mode = true;
            filtered.clear();
            isMustHideAllFbs = true;

            fbaddbm.setVisibility(View.GONE);
            prevFilterText=null;
            tbArrowBack(() -> noMoreFilter());

            MainActivity.inst.invalidateOptionsMenu();
            MainActivity.inst.updateRiteMenu();

            // Focus and keyboard are set in a posted call; text kept from an earlier search is
            // filtered again and selected so typing replaces it.
            CP.post(() -> {
                filter.setFocusableInTouchMode(true);
                filter.requestFocus();
                App.showKeyboard(filter);

                flistRefresh();

                if(filter.getText().length()>0) {
                    reFilter(filter.getText().toString());
                    filter.selectAll();
                }
            });

            // With an article open, navigate(-1) rebuilds the pager as TabNavigate, which then
            // installs a FilterListAdapter.
            if(article>=0) navigate(-1);

            return true;
        } else if(item.getItemId()==R.id.menu_clear) {
            // The first press empties the field, and the change listener then runs reFilter with
            // empty text; a press on an empty field leaves filter mode.
            if(filter.getText().length()>0) {
                filtered.clear();
                filter.setText(null);
            } else
                noMoreFilter();

            return true;
        } else
            return super.handleMenu(item);
    }
    /**
     * Bundle whose "mode" value is what handleEntryPoint checks for.
     */
    public static Bundle buildEntryPoint() {
        Bundle savedBundle = new Bundle();
        savedBundle.putString("mode", "Insight");
        return savedBundle;
    }
    public App.HistoryItem getHistoryItem() {
        // Returns null when no article is open; gotostr is "pp/" plus the index, so article 42
        // gives "pp/42", which handleEntryPoint turns back into 42 with substring(3).
        if(article<0) return null;
        if(null==arts) loadArts();

        App.HistoryItem hi = new App.HistoryItem();
        hi.desc = App.gets(R.string.s_pubs_pp) + ": " + arts[article].title;
        hi.icon = V.lmpub;
        hi.iconname = "lmpub";
        hi.gotostr = "pp/"+article;
        return hi;
    }
    public Bundle getReturnPoint() {
        Bundle savedBundle = buildEntryPoint();
        onSaveInstanceState(savedBundle);
        return savedBundle;
    }
    public boolean handleEntryPoint(Bundle bundle) {
        String mode = bundle.getString("mode", "");
        if("Insight".equals(mode)) {
            // gotostr takes precedence over the "art" and "nav" ints, and nav is read only when
            // gotostr is absent.
            String gts = bundle.getString("gotostr",null);
            int art, nav=-1;

            if(gts!=null) {
                art = Integer.parseInt(gts.substring(3));
            } else {
                art = bundle.getInt("art", -1);
                nav = bundle.getInt("nav", -1);
            }

            if (art < 0) {
                navigate(nav);
            } else {
                select(art, bundle, false);
            }
            return true;
        }

        return false;
    }

    @Override
    protected void refreshCurrent(ListView _lv) {
        Bible bible = App.bible(getDefTr());
        if(null==curcore) setupCurCore();
        curcore.setup(article, arts[article].title, bible, this, _lv, App.FF_PUBS, true);
        setInfo(1);
    }

    /**
     * A fresh Adapter makes the pager rebuild its single page, so it matches the new article value
     * (TabNavigate for -1).
     */
    protected void navigate(int _article) {
        super.navigate(_article);
        show_up(false);
        updateTitle();

        viewPager.setAdapter(new Adapter(getChildFragmentManager()));
    }
    /**
     * Datalink callbacks: a link selects the given article, and its text is the upper-cased title.
     */
    public Object generateSpan(int art, String text) {
        return new ArticleLinkSpan(art);
    }
    public String generateText(int art) { return TextBuilder.toUpperCaseRus(arts[art].title); }
    protected void select(int _article) {
        select(_article, null, true);
    }
    /**
     * Re-selecting the open article only moves to the saved position; store asks MainActivity to
     * store a return point before the article changes.
     */
    private void select(int _article, Bundle saved, boolean store) {
        if(_article==article && null!=curcore) {
            navigateTo(saved, 0);
            return;
        }

        nav_to_art = _article;

        if(store) MainActivity.storeReturnPoint();
        // Captured before noMoreFilter clears filter_mode, and article is set first so
        // noMoreFilter's title and menu logic see the new article.
        boolean wasFilterMode = filter_mode;
        article = _article;
        noMoreFilter();
        show_up(false);

        setupCurCore();
        updateTitle();
        tabSetMaxWidth(-1);
        viewPagerTopMargin(MainActivity.toolbarHeight());

        viewPager.setAdapter(new Adapter(getChildFragmentManager()));
        tabSelect(0);
        tbArrowBack(() -> navigate());

        navigateTo(saved, 0);
        onChangeArticle();

        // Coming from search results, fbaddbm, hidden while filtering, is shown again in a posted
        // call.
        if(wasFilterMode)
            CP.post(500, () -> show(fbaddbm));
    }

    private void updateTitle() {
        // The title is hidden in filter mode, so it is left alone there.
        if(filter_mode) return;
        String t = App.gets(R.string.s_pubs_pp);
        if(article<0) {
            titleSet(t, null);
            return;
        }

        String name = arts[article].title;
        TextBuilder.ClickableText s = new TextBuilder.ClickableText();
        s.appendWithSpecialWords(null, name);

        titleSet(t, s);
    }

    private void loadArts() {
        // toc layout: a word with the record count, then per record a 24-bit offset and a title;
        // returns early without touching arts or groups when the package is unavailable.
        App.findExternalPublications();
        if(isAvailable<=0) return;

        Utils.Reader r = new Utils.Reader(PACKAGE, "toc");
        int nRecords = r.readWord();

        // GroupListAdapter reads a group as arts[base .. base+count-1], so this assumes the toc
        // lists titles grouped by first letter.
        groups = new ArtGroup[32];
        for(int b=0; b<32; b++) {
            groups[b] = new ArtGroup(b);
        }

        arts = new Article[nRecords];
        for(int i=0; i<nRecords; ++i) {
            Article art = new Article();
            arts[i] = art;

            art.datashift = r.readUInt24();
            art.title = r.readString8(null);

            int b = art.getGroup();
            ArtGroup grp = groups[b];
            // base starts at 100000, so the first index seen wins; entries 10, 11, 12 for one
            // letter give base 10 and count 3.
            if(grp.base>i) grp.base=i;
            grp.count++;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int art = -1;
        // Saved state wins over fragment arguments, and within either, gotostr wins over "art".
        if(null==savedInstanceState) savedInstanceState = getArguments();
        if(null!=savedInstanceState) {
            String gts = savedInstanceState.getString("gotostr",null);
            if(gts!=null) {
                art = Integer.parseInt(gts.substring(3));
            } else
                art = savedInstanceState.getInt("art", -1);
        }

        loadArts();

        View root = inflater.inflate(R.layout.fragment_insight, container, false);
        baseSetup(root, new Adapter(getChildFragmentManager()), article);

        fb_up = root.findViewById(R.id.up);

        filter = root.findViewById(R.id.filter);
        // Each change is handled in a posted call that drops text equal to the last filtered text,
        // then filters again.
        I.onChange(filter, newText -> CP.post(50, () -> {
            if (newText.equals(prevFilterText)) return;
            prevFilterText = newText;
            reFilter(newText);
        }));

        colorize(fb_up, V.up);
        colorize(filter, Colors.c_mode_main, false);

        // Without the package or its table, only the title is set and the Adapter shows
        // TabNoInsight.
        if(isAvailable>0 && null!=groups) {
            if (art < 0) {
                navigate(-1);
            } else {
                select(art, savedInstanceState, false);
            }
        } else
            updateTitle();

        return root;
    }

    private void show_up(boolean visible) {
        if(isShowUpFb==visible) return;
        isShowUpFb = visible;
        if(visible)
            show(fb_up);
        else
            hide(fb_up);
    }

    @Override
    protected void updateVisibilityOfFBs() {
        // While all floating buttons must hide, the up button is hidden but isShowUpFb is kept, so
        // it reappears once hiding ends.
        if(isMustHideAllFbs) {
            if(isShowUpFb) fb_up.hide();
        } else if(isShowUpFb)
            fb_up.show();
        super.updateVisibilityOfFBs();
    }

    @Override
    public void selected() {
        super.selected();
        MainActivity.navm_current = R.id.nav_pubs_pp;
        // Recomputed each time the mode is selected; FilterListAdapter paints matches with it.
        c_bg_search = Colors.calcColorOnBg(0xFFCCCCFF, true);
    }

    /**
     * Falls back to "article#N" when the package is unavailable or N is past the table; with a
     * live mode it uses the loaded arts, otherwise it reads the toc record by record, skipping
     * offsets, until the index matches.
     */
    public static String getArtName(int art) {
        App.findExternalPublications();
        if(isAvailable<=0) return "article#"+art;

        ModeInsight insight = instance();
        if(null!=insight) return insight.arts[art].title;

        Utils.Reader r = new Utils.Reader(PACKAGE, "toc");
        int nRecords = r.readWord();
        for(int i=0; i<nRecords; ++i) {
            r.readUInt24();
            String title = r.readString8(null);
            if(i==art) return title;
        }
        return "article#"+art;
    }

    @Override
    Utils.Reader openCont(int art, int part) {
        return new Utils.Reader(PACKAGE, "cont", art, part);
    }

    /**
     * Single-page adapter; each navigate or select builds a new one so getItem runs again.
     */
    class Adapter extends FragmentStatePagerAdapter {
        Adapter(FragmentManager fm) {
            super(fm);
        }
        public int getCount() { return 1; }
        public Fragment getItem(int position) {
            if(isAvailable<=0 || null==groups)
                return new TabNoInsight();

            if(article<0) return new TabNavigate();
            else return new TabText();
        }

        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Shown when the package is missing: one button sets hidenopub, saves and leaves; the install
     * button opens the store listing by market URI and falls back to a web page when no app
     * handles it.
     */
    public static class TabNoInsight extends Fragment {
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.no_insight, container, false);

            Button trb = root.findViewById(R.id.hidethis);
            trb.setOnClickListener(v1 -> {
                App.settings.hidenopub = true;
                App.saveSettings();
                MainActivity.navto(null);
            });

            int ct = Colors.makeTextColor(Colors.c_mode_bg);

            TextView info = root.findViewById(R.id.info);
            info.setTextColor(Colors.lerpColor(ct, Colors.c_mode_bg, 0.3f));

            LinearLayout btns = root.findViewById(R.id.btns);
            View btnsep = inflater.inflate(R.layout.trbutton, container, false);
            btns.addView(btnsep);
            Utils.setBg(btnsep.findViewById(R.id.bg), new ArticleCore.RamkaWhole());

            trb = btnsep.findViewById(R.id.trb);
            trb.setTransformationMethod(null);
            trb.setText(R.string.t_insight_install);
            trb.setTextColor(ct);
            trb.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE)));
                }
            });

            return root;
        }
    }
    /**
     * Navigation page whose list adapter type follows filter_mode: FilterListAdapter while
     * filtering, GroupListAdapter otherwise.
     */
    public static class TabNavigate extends InnerFrag {
        NavigateListAdapter adapter;
        ListView lv = null;

        void sureItemVisible(int pos) {
            if(null==lv) return;

            // Puts the row 35% of the screen height below the top and marks it as the single
            // checked item.
            lv.smoothScrollToPositionFromTop(pos, (int) (Utils.screenHeight() * 0.35f), 0);
            lv.setItemChecked(pos, true);
        }

        public void refresh() {
            // setAdapter returns true when it installed a new adapter, which already shows current
            // data, so a notify is needed only when the old one is kept.
            if(setAdapter()) return;
            adapter.notifyDataSetChanged();
        }

        private void scrollToItem() {
            int pos = adapter.calcItemScrollTo();
            if(pos>=0) {
                CP.post(50, () -> sureItemVisible(pos));
            }
        }

        private boolean setAdapter() {
            // Requires lv to exist, so it is first called from onCreateView after the list is
            // built.
            ModeInsight um = instance();
            if(um.filter_mode) {
                if(null==adapter || !(adapter instanceof FilterListAdapter)) {
                    adapter = um.new FilterListAdapter();
                    lv.setOnScrollListener(adapter);
                    lv.setAdapter(adapter);
                    scrollToItem();
                    return true;
                }
            } else {
                if(null==adapter || !(adapter instanceof GroupListAdapter)) {
                    adapter = um.new GroupListAdapter();
                    lv.setOnScrollListener(adapter);
                    lv.setAdapter(adapter);
                    scrollToItem();
                    return true;
                }
            }

            return false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            lv = new ListView(inflater.getContext());
            lv.setBackgroundColor(Colors.c_mode_bg);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setDivider(new ColorDrawable(Colors.makeGrayTextColor(0.7f)));
            lv.setDividerHeight(Utils.DpToPix(1));

            instance().fb_up.setOnClickListener(view -> lv.smoothScrollToPositionFromTop(0,0, 300));

            setAdapter();
            return lv;
        }
    }

    /**
     * Link to another article; clicked is true only while select runs, so a redraw in that window
     * adds an underline.
     */
    public class ArticleLinkSpan extends CharacterStyle implements TextBuilder.ClickableLinkSpan {
        int art;
        boolean clicked=false;

        ArticleLinkSpan(int _art) {art = _art;}
        public boolean click(BibleTextView v, DialogInterface.OnDismissListener ds) {
            clicked=true;
            select(art, null, true);
            clicked=false;
            return true;
        }
        public void unclick() {}
        public void updateDrawState(TextPaint p) {
            p.setColor(Colors.c_text_link);
            p.setFakeBoldText(true);
            if(clicked)
                p.setUnderlineText(true);
        }
    }

    abstract class NavigateListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The up button shows once more than five rows are above the view, e.g. first visible
            // row 6.
            show_up(firstVisibleItem>5);
        }
        abstract int calcItemScrollTo();
    }

    /**
     * Row 0 is the letter tag panel and rows 1..count are the articles of curgroup; the group of
     * nav_to_art overrides the stored group_sel.
     */
    class GroupListAdapter extends NavigateListAdapter {
        private ArtGroup curgroup;
        private LinearLayout groupsLayout;

        GroupListAdapter() {
            super();

            if(nav_to_art>=0)
                group_sel = ((Article) arts[nav_to_art]).getGroup();

            if(group_sel>=0) curgroup = groups[group_sel];
        }

        int calcItemScrollTo() {
            if(null==curgroup) return -1;

            // Row of the last opened article, offset by the panel row: base 40 and nav_to_art 43
            // give row 4; a negative result means no scroll.
            return nav_to_art+1-curgroup.base;
        }

        public long getItemId(int i) {
            // Ids are -1 for the panel, -2 past the end of arts, otherwise the article's
            // datashift.
            if(i==0) return -1;
            int idx = curgroup.base+i-1;
            if(idx>=arts.length) return -2;
            return arts[idx].datashift;
        }
        public boolean hasStableIds() {
            return true;
        }

        public int getCount() { return 1 + (null==curgroup?0:curgroup.count); }

        public Object getItem(int i) {
            if(0==i) return this;
            return arts[curgroup.base+i-1];
        }

        public int getItemViewType(int i) {
            return i==0?-2:0;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            if(i==0) {
                // The panel is built once and reused; a tag click switches group_sel and curgroup,
                // then redraws the tags and invalidates the list in a posted call.
                if(null==groupsLayout) {
                    LayoutInflater li = LayoutInflater.from(viewGroup.getContext());
                    groupsLayout = (LinearLayout) li.inflate(R.layout.pp_groups, null);

                    TagView ts = groupsLayout.findViewById(R.id.tags);
                    ts.mintagsperline=5;

                    ts.setOnTagClickListener((tag, pos) -> {
                        ArtGroup _tag = (ArtGroup) tag;
                        if (curgroup != _tag) {
                            group_sel = _tag.bukva;
                            curgroup = _tag;

                            CP.post(50, () -> {
                                ts.invld(true);
                                notifyDataSetInvalidated();
                            });
                        }
                        return true;
                    });

                    // Only letters that have articles become tags.
                    for(ArtGroup b2: groups) {
                        if(b2.count>0)
                            ts.addTag(b2);
                    }
                }

                // While the panel is shorter than one line at the publication text size, it is
                // handed to CP.tryn with a lambda that redraws the tags and reports whether that
                // height is reached.
                if(groupsLayout.getHeight()<Utils.SpToPix(App.getSizeFor(App.FF_PUBS))) {
                    TagView ts = groupsLayout.findViewById(R.id.tags);
                    CP.tryn(() -> {
                        ts.invld(true);
                        return groupsLayout.getHeight() >= Utils.SpToPix(App.getSizeFor(App.FF_PUBS));
                    });
                }

                return groupsLayout;
            }

            View v = view;
            // A recycled view is reused only if it is an item row, because row 0 returns the panel
            // layout.
            if(null==view || view.getId()!=R.id.itema) {
                v = ModeBase.generateListItem(false);
            }

            CheckedTextView tv = v.findViewById(R.id.text_view);
            tv.setTextSize(App.getSizeFor(App.FF_PUBS));

            ArticleBase art = arts[curgroup.base+i-1];
            tv.setText(art.title);
            tv.setOnClickListener(art);

            return v;
        }
    }

    /**
     * Rows are the search results in filtered; no row is a scroll target.
     */
    class FilterListAdapter extends NavigateListAdapter {
        FilterListAdapter() {
            super();
        }

        int calcItemScrollTo() {
            return -1;
        }

        public long getItemId(int i) {
            return filtered.get(i).datashift;
        }
        public boolean hasStableIds() {
            return true;
        }

        public int getItemViewType(int i) {
            return 0;
        }

        public int getCount() {
            return filtered.size();
        }

        public Object getItem(int i) {
            return filtered.get(i);
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if(null==view || view.getId()!=R.id.itema) {
                v = ModeBase.generateListItem(false);
            }

            CheckedTextView tv = v.findViewById(R.id.text_view);
            tv.setTextSize(App.getSizeFor(App.FF_PUBS));

            Article art = filtered.get(i);
            SpannableStringBuilder ssb = new SpannableStringBuilder(art.title);
            // Relies on hlter having been set together with filtered when the search result
            // arrived.
            hlter.highlite(ssb, c_bg_search);
            tv.setText(ssb);
            tv.setOnClickListener(art);

            return v;
        }
    }


    /**
     * One tag per letter offset; base and count are filled in by loadArts, and the text is the
     * letter, e.g. bukva 2 gives 'В'.
     */
    class ArtGroup extends Tag {
        final int bukva;
        int base=100000;
        int count=0;

        ArtGroup(int _bukva) { bukva=_bukva;  }
        protected CharSequence getText() { return ""+((char)('А'+bukva)); }

        @Override    protected int getParamValue(int param) {
            switch(param) {
                // The text color depends on the tag background, which switches between the normal and
                // active background with the selection. PRM_ACTIVE_ON_CREATE flags the selected letter.
                case PRM_COLOR_TEXT: return Colors.makeTextColor(getParamValue(group_sel != bukva ? PRM_COLOR_BG_NORMAL : PRM_COLOR_BG_ACTIVE));
                case PRM_COLOR_BG_NORMAL: return Colors.makeGrayTextColor(0.7f);
                case PRM_COLOR_BG_ACTIVE: {
                    // Uses c_buttons as the active background only when the default text color
                    // equals the text color computed for c_buttons; otherwise it uses
                    // c_verse_num_rect.
                    int tline = super.getParamValue(PRM_COLOR_TEXT);
                    return tline != Colors.makeTextColor(Colors.c_buttons) ? Colors.c_verse_num_rect : Colors.c_buttons;
                }
                // Thousandths of 1.2 times the publication text size, so size 16 gives 19200.
                case PRM_TEXT_SIZE_1000: return App.getSizeFor(App.FF_PUBS)*1200;
                case PRM_BG_RADIUS_1000: return Utils.const_dp2pix5*1000;
                case PRM_TEXT_GRAVITY: return Gravity.CENTER;
                case PRM_ACTIVE_ON_CREATE: return group_sel != bukva ? 0 : 1;
                default:
                    return super.getParamValue(param);
            }
        }
    }

}
