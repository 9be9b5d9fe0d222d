/*
 * Runs a full-text search over the current Bible translation and shows the matching verses in
 * paged tabs, with the hits highlighted. Typing in the search box calls execSearch, which starts a
 * Searcher thread. The thread encodes each space-separated term into internal letter codes and
 * intersects per-letter and per-letter-pair verse bitsets read from a raw index resource, plus
 * per-digit sets from the translation's number index; it then checks each candidate verse against
 * its search text. Results return through postResult to the UI thread, where applyResultActual
 * splits them into TabText pages. Each page's LvAdapter builds verse text lazily and runs a
 * Highliter task to colour the matches. A shared searchtag counter goes up on every new search or
 * translation change, so late threads and stale results are dropped.
 */
package dranonex.nwassistant;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import dranonex.nwassistant.bits.OpenBitSet;
import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.spans.SimpleSpans;

import static dranonex.nwassistant.Utils.decodeVerspB;
import static dranonex.nwassistant.Utils.decodeVerspC;
import static dranonex.nwassistant.Utils.decodeVerspV;
import static dranonex.nwassistant.Utils.isWordEdgeChar;
import static dranonex.nwassistant.Utils.isdig;

public class ModeBibleSearch extends ModeBase implements MainActivity.Nav {
    private EditText searchtext;
    /**
     * Guards indexcache, which the Searcher thread reads and fills while the UI thread may clear
     * or replace it on a translation change.
     */
    private final Object syncobject = new Object();
    /**
     * One slot per index id: ids below alphanum are single letters and the rest are letter pairs,
     * so it holds alphanum + alphanum² entries. Each filled slot is a SoftReference, so the
     * collector may drop a loaded block, which is then read again.
     */
    private Object[] indexcache = null;
    private Bible curbib=null;
    /**
     * Last text passed to execSearch by the text-change handler, used to skip a search when the
     * posted text has not changed.
     */
    private String prevSearchText=null;
    /**
     * Saved state or fragment arguments from onCreateView; execSearch reads its tab and list
     * position on the cached-result path, and applyResultActual clears it after the first result
     * is shown.
     */
    private Bundle restoreBundle;
    /**
     * Encoded terms of the current search (the Searcher's sorted sa array), handed to each
     * Highliter.
     */
    private String[] lastfind;
    private int c_bg_search;


    /**
     * Returns the active mode when it is this class; TabText, a static fragment, uses it to reach
     * the tabs and the current Bible.
     */
    public static ModeBibleSearch instance(){
        if (self!=null && self.get() instanceof ModeBibleSearch) return (ModeBibleSearch)self.get();
        return null;
    }

    /**
     * Alphabet settings of the current Bible, filled by copyStatic. They are static because
     * Highliter and the static matchers cmp, findFail, calcType and findLigature read them; lng
     * selects the letter mapping, and 0, 1 and 100 are the values handled.
     */
    private static int lng;
    private static int alphanum=32;
    private static String specialChars;
    private static String[] ligatures;
    private static String alphabet;
    private static byte[] alphaindex;

    /**
     * Must run whenever curbib changes, so that encoding and matching follow the new translation's
     * alphabet.
     */
    private static void copyStatic(Bible bib){
        lng=bib.lng;
        alphanum=bib.alphanum;
        specialChars=bib.specialChars;
        ligatures=bib.ligatures;
        alphabet=bib.alphabet;
        alphaindex=bib.alphaindex;
    }

    /**
     * Returns null both when the slot was never filled and when the collector has cleared the soft
     * reference; doSearch then reloads that block from the index resource.
     */
    private OpenBitSet getCachedBitset(int id){
        synchronized (syncobject){
            SoftReference<OpenBitSet> ref=(SoftReference<OpenBitSet>)indexcache[id];
            return ref!=null ? ref.get() : null;
        }
    }

    /**
     * Stores the block softly so that memory pressure can evict it.
     */
    private void setCachedBitset(int id, OpenBitSet data){
        synchronized (syncobject){
            indexcache[id]=new SoftReference<>(data);
        }
    }

    @Override
    public boolean onBackPressed(boolean soft) {
        // A soft back press is left to the caller; otherwise navto(null) is called and the press
        // is consumed.
        if (soft) return false;
        MainActivity.navto(null);
        return true;
    }

    private void changeTr(final int id){
        // Out-of-range ids fall back to translation 0. The switch is posted with a 50 ms delay,
        // and afterwards the title is reset with no result count.
        final int fid=id>=0 && id<App.TR_COUNT ? id : 0;
        CP.post(50, ()->{
            changeTrNow(fid);
            updateTitle(-1);
        });
    }

    private void changeTrNow(int id){
        // Does nothing when the requested translation is already current.
        if (curbib==null ? (true) : (curbib.trn!=id)){
            if (id>=App.TR_COUNT) id=0;
            if (id==(curbib==null ? (-1) : (curbib.trn))) return;
            // Bumping searchtag makes any running Searcher, and any pending result for the old
            // translation, be dropped.
            searchtag++;
            copyStatic(curbib=App.bible(id));
            synchronized (syncobject) {
                // The size follows the new alphabet; for example, alphanum 32 gives 32 + 32·32 =
                // 1056 slots. An array at least that large is cleared in place, otherwise a new
                // one replaces it, so no block of the old translation survives.
                int c = alphanum;
                c=c+c*c;
                if (indexcache.length >= c){
                    for (int i=0; i<indexcache.length; i++) indexcache[i]=null;
                }else {
                    indexcache = new Object[c];
                }
            }
            // Repeats the current search in the new translation after a delay.
            if (App.searchString.length()>0){
                CP.post(500,()->reSearch());
            }
        }
    }

    @Override
    public void updateMenu(Menu menu) {
        // Refreshes the list of translations before the menu lists them.
        App.findOtherTranslations();
        MainActivity.inst.getMenuInflater().inflate(R.menu.bible_search_menu, menu);
        for (int i = 0, c = App.visibleTrCount(); i < c; i++) {
            // Each translation becomes an item with id Menu.NONE in group menu_tr, ordered by its
            // visible index; handleMenu relies on that zero id and on the title to map the item
            // back.
            MenuItem item = menu.add(R.id.menu_tr /*group*/, Menu.NONE /*item*/, i /*order*/, App.visibleTrName(i));
            if (curbib==null ? (false) : (App.visibleTr(i) == curbib.trn))
                item.setChecked(true);
        }
        // Exclusive checking makes the group a single choice, with the current translation
        // checked.
        menu.setGroupCheckable(R.id.menu_tr, true, true);
        onUpdateMenu(menu);
    }

    @Override
    public boolean handleMenu(MenuItem item) {
        switch (item.getItemId()){
            // Translation items have id 0; their title is matched against every translation name
            // to find the index.
            case 0:{
                for (int i=0; i<App.TR_COUNT; i++){
                    if (App.trname(i).equals(item.getTitle())){
                        changeTr(i);
                        break;
                    }
                }
                return true;
            }
        }
        return MainActivity.Nav.super.handleMenu(item);
    }

    @Override
    public void selected() {
        App.findOtherTranslations();
        int id=App.visibleTr(0);
        curbib=App.bible(id);
        copyStatic(App.bible(id));
        indexcache = new Object[alphanum + alphanum * alphanum];
        for (int i=0; i < App.TR_COUNT; i++) App.bible(i);
        MainActivity.navm_current=R.id.nav_bible_search;
        Colors.set_mode_color(App.settings.b_owncolor ? App.settings.b_col : App.settings.all_c);
        App.fnpixsize_cm = Utils.SpToPix(App.getSizeFor(FONT_SEARCH_RESULT));
        setSysColor();
        c_bg_search=Colors.calcColorOnBg(0xffccccff, true);
    }

    /**
     * The mode key identifies this screen to handleEntryPoint; makeInitialTranslate adds a tr key
     * that onCreateView reads from the fragment arguments.
     */
    public static Bundle buildEntryPoint(){
        Bundle bundle=new Bundle();
        bundle.putString("mode", "BibleSearch");
        return bundle;
    }

    public static Bundle makeInitialTranslate(int tr){
        Bundle bundle=buildEntryPoint();
        bundle.putInt("tr", tr);
        return bundle;
    }

    @Override
    public Bundle getReturnPoint() {
        // Stores the translation, tab and list scroll state so that a later onCreateView and
        // execSearch can restore them.
        Bundle bundle=buildEntryPoint();
        onSaveInstanceState(bundle);
        return bundle;
    }

    @Override
    public boolean handleEntryPoint(Bundle bundle) {
        String s=bundle.getString("mode", "");
        if ("BibleSearch".equals(s)){
            // Re-runs the stored App.searchString; execSearch may serve it from the static result
            // cache.
            reSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores -1 when no translation is set; changeTr maps it to translation 0.
        bundle.putInt("tr", curbib!=null ? curbib.trn : -1);
        bundle.putInt("tab", selectedTab);
        TabText tt=findTabText(selectedTab);
        if (tt!=null){
            // Only the list of the selected tab has its scroll position saved.
            bundle.putParcelable("lv", tt.lv.onSaveInstanceState());
        }
    }

    @Override
    public boolean setupRightMenu(LinearLayout contentArea) {
        return false;
    }

    @Override
    public int fontSize() {
        return App.getSizeFor(FONT_SEARCH_RESULT);
    }

    private void refreshViewpager(){
        CP.post(100,()-> Utils.refreshViewPager(viewPager));
    }

    private void onTabSelected(int position){
        // During a bulk adapter update, applyResultActual sets willBeTabindex. Page selections for
        // other positions are then ignored, so selectedTab keeps the intended tab.
        if (App.willBeTabindex>=0 && App.willBeTabindex!=position) return;
        selectedTab=position;
        App.hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Without saved state, the fragment arguments, for example from makeInitialTranslate, are
        // used the same way.
        if (savedInstanceState==null) savedInstanceState=getArguments();
        View root=inflater.inflate(R.layout.fragment_bible_search, container, false);
        baseSetup(root, new Adapter(getChildFragmentManager()), -1);
        restoreBundle=savedInstanceState;
        if (savedInstanceState!=null) {
            // The tr key selects the translation; when it is missing, the first visible
            // translation is used.
            changeTr(savedInstanceState.getInt("tr", App.visibleTr(0)));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) { onTabSelected(position); }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        searchtext=root.findViewById(R.id.searchtext);
        colorize(searchtext, Colors.c_dark, false);
        // Each text change is posted 50 ms later and compared with prevSearchText, so repeated
        // notifications for the same text start only one search.
        I.onChange(searchtext, ms -> {
            CP.post(50, ()->{
                if (!ms.equals(prevSearchText)) {
                    prevSearchText = ms;
                    execSearch(ms);
                }
            });
        });
        // Refills the box with the last search. prevSearchText is set first, so the change handler
        // skips the text set here.
        if (App.searchString.length()>0){
            prevSearchText=App.searchString;
            searchtext.setText(App.searchString);
            searchtext.selectAll();
        }
        // Focus goes to the box unless a saved list position is to be restored.
        if (restoreBundle==null || (restoreBundle.getParcelable("lv")==null)) searchtext.requestFocus();
        CP.post(100, ()->App.showKeyboard(searchtext));
        viewPagerTopMargin(MainActivity.toolbarHeight());
        // -100 shows the searching subtitle while a stored search is pending.
        updateTitle(!App.searchString.isEmpty() ? -100 : -1);
        return root;
    }

    /**
     * n ≥ 0 shows the number of verses found, or the not-found text for 0. -100 shows a searching
     * hint, and any other negative value shows the title alone.
     */
    private void updateTitle(int n){
        if (curbib!=null){
            String title=App.gets(R.string.s_search) + ": " + App.trname(curbib.trn);
            String desc=null;
            if (n>=0){
                desc = n==0 ? App.gets(R.string.s_notfound) : App.gets(R.string.s_found_verses, ""+n);
            }else if (n==-100){
                desc = App.gets(R.string.s_search) + " ...";
            }
            titleSet(title, desc);
            tbApply();
        }
    }

    /**
     * Number of tabs in use. The adapter reports this count because tabs only grows and may hold
     * stale entries beyond it.
     */
    private int updateTabs;
    private int selectedTab;
    /**
     * Static copy of the last completed result, with its translation, text and encoded terms, so
     * execSearch can show it again without a new search after the view is recreated.
     */
    private static int last_search_tr=-1;
    private static String last_search_string;
    private static String[] last_search_find;
    private static ArrayList<BibleVerse> last_search_rslt;

    /**
     * Target number of verses per tab; applyResultActual raises it in steps of 50 to keep at most
     * 100 tabs.
     */
    private static final int RESULTS_PER_TAB=100;

    @Override
    public void onResume() {
        super.onResume();
        // Drops all tabs, the adapter and every child fragment still reachable through flist, then
        // repeats the search so the pages are rebuilt from scratch.
        tabs.clear();
        updateTabs=0;
        tabsa=null;
        viewPager.setAdapter(null);
        for(WeakReference<InnerFrag> i: flist){
            InnerFrag f=i.get();
            if (f!=null) getChildFragmentManager().beginTransaction().remove(f).commit();
        }
        if (App.searchString.length()>0){
            CP.post(500,()->reSearch());
        }
    }

    /**
     * One tab's verses, stored as runs of consecutive verses, plus its caption.
     */
    static class FoundTab {
        ArrayList<Utils.vrange> verses=null;
        String tabname;
    }

    private ArrayList<FoundTab> tabs=new ArrayList<>();
    private Adapter tabsa;

    class Adapter extends FragmentStatePagerAdapter {

        Adapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes every page be recreated on notifyDataSetChanged, so no page keeps an
         * old tab's verses.
         */
        @Override
        public int getItemPosition(Object object) {return POSITION_NONE;}

        @Override
        public Fragment getItem(int position) {
            // An existing TabText for the position is reused; a new one gets its pos before the
            // pager creates its view.
            if (position<tabs.size()){
                TabText tt=findTabText(position);
                if (tt==null) {
                    tt=new TabText();
                    tt.pos=position;
                }
                return tt;
            }
            return null;
        }

        @Override
        public int getCount() {
            return updateTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).tabname;
        }
    }

    private int failcount=0;

    /**
     * Linear search over the weakly held child fragments; returns null when the page for pos has
     * not been created or was collected.
     */
    private TabText findTabText(int pos){
        for(WeakReference<InnerFrag> i: flist){
            InnerFrag f=i.get();
            if (f!=null){
                if (f instanceof TabText){
                    TabText tt=(TabText)f;
                    if (pos==tt.pos){
                        return tt;
                    }
                }
            }
        }
        return null;
    }
    
    private void applyResultActual(final int atag, ArrayList<BibleVerse> rslt){
        // A result whose tag is no longer current belongs to an older search or translation and is
        // ignored.
        if (searchtag!=atag) return;
        // An empty or null result shows the not-found title and an empty pager without a tab
        // strip.
        if (rslt==null || rslt.size()==0){
            updateTitle(0);
            updateTabs=0;
            selectedTab=0;
            tabLayout.setVisibility(View.GONE);
            viewPager.setPadding(0,0,0,0);
            if (tabsa==null){
                viewPager.setAdapter(tabsa = new Adapter(getChildFragmentManager()));
            }else {
                tabsa.notifyDataSetChanged();
            }
            return;
        }
        // Keeps the result statically so that execSearch can reuse it for the same text and
        // translation.
        last_search_rslt=rslt;
        last_search_tr=curbib.trn;
        last_search_string=App.searchString;
        last_search_find=lastfind;
        int c=rslt.size();
        updateTitle(c);
        // Rounded-up division. For example, 25000 verses need 250 tabs of 100; the loop tries 150,
        // 200 and 250 per tab and stops at 250, which gives exactly 100 tabs.
        int need=(c+RESULTS_PER_TAB-1)/RESULTS_PER_TAB;
        int per_tab=RESULTS_PER_TAB;
        while (need>RESULTS_PER_TAB){
            per_tab+=50;
            need=(c+per_tab-1)/per_tab;
        }
        // Only a change in tab count forces the adapter to rebuild its pages; otherwise the live
        // pages are refreshed in place below.
        boolean changed= updateTabs!=need;
        updateTabs=need;
        Utils.vrange lvr;
        for(int i=0; i<need; i++){
            if (tabs.size()<=i) tabs.add(new FoundTab());
            FoundTab ft=tabs.get(i);
            lvr=null;
            // Each tab takes the slice from i·per_tab up to min((i+1)·per_tab, c); with c = 230
            // and per_tab 100, the slices are 0–100, 100–200 and 200–230.
            int start=i*per_tab, end=Math.min((i+1) * per_tab, c);
            ft.verses=new ArrayList<>(end-start);
            for(int k=start; k<end; k++){
                final int v=rslt.get(k).verp;
                // A verse joins the current vrange when append accepts it; otherwise a new range
                // starts, so each list row shows one run of verses.
                if (lvr==null || !lvr.append(v)){
                    lvr=new Utils.vrange(v);
                    ft.verses.add(lvr);
                }
            }
            // The caption uses the first verse of the tab's first and last range. Within one book
            // it reads "Name c1–c2"; otherwise both books are named. bib_names_short is indexed by
            // book number minus one.
            int range[]={0, 0};
            range[0]=ft.verses.get(0).verp;
            range[1]=ft.verses.get(ft.verses.size()-1).verp;
            if (decodeVerspB(range[0])==decodeVerspB(range[1])){
                ft.tabname=curbib.bib_names_short[decodeVerspB(range[0])-1] + " " +decodeVerspC(range[0]) +  "–" +decodeVerspC(range[1]);
            }else {
                ft.tabname=curbib.bib_names_short[decodeVerspB(range[0])-1] + " " +decodeVerspC(range[0]) + " – " + curbib.bib_names_short[decodeVerspB(range[1])-1] + " " +decodeVerspC(range[1]);
            }
        }
        // Keeps the selection within the new tab count.
        if (selectedTab>=updateTabs) selectedTab=(updateTabs -1);
        // A single tab hides the tab strip and removes the padding reserved for it.
        if (updateTabs==1){
            tabLayout.setVisibility(View.GONE);
            viewPager.setPadding(0,0,0,0);
        }else{
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setPadding(0,Utils.const_dp2pix48,0,0);
        }
        if (changed){
            // While the adapter rebuilds, willBeTabindex tells TabText to skip building lists for
            // tabs more than one away from the selected one, and tells onTabSelected to ignore
            // other pages. It is reset right after.
            App.willBeTabindex=selectedTab;
            if (tabsa==null){
                viewPager.setAdapter(tabsa = new Adapter(getChildFragmentManager()));
            }else {
                tabsa.notifyDataSetChanged();
            }
            App.willBeTabindex=-1;
            viewPager.setCurrentItem(selectedTab, false);
        }else {
            // Same tab count: the pager keeps the selected page and its neighbours alive, so only
            // those three get fresh list adapters.
            TabText tt=findTabText(selectedTab);
            if (tt!=null) tt.applyText();
            if (selectedTab>0){
                tt=findTabText(selectedTab-1);
                if (tt!=null) tt.applyText();
            }
            if (selectedTab<tabs.size()-1){
                tt=findTabText(selectedTab+1);
                if (tt!=null) tt.applyText();
            }
        }
        refreshViewpager();
        // Restore data applies only to the first result shown after the view was created.
        restoreBundle=null;
    }

    private void applyResult(final int atag, ArrayList<BibleVerse> rslt){
        // Any exception while applying counts as a failure, and the search is retried after a
        // second, at most nine times in a row; a success resets the count.
        try{
            applyResultActual(atag, rslt);
            failcount=0;
        }catch (Exception ignore){
            failcount++;
            if (failcount<10) CP.post(1000, ()->reSearch());
        }
    }

    private void postResult(final int atag, ArrayList<BibleVerse> rslt){
        // Searcher runs on its own thread, so its results are applied on the UI thread.
        MainActivity.inst.runOnUiThread(()->applyResult(atag, rslt));
    }

    /**
     * Lists one row per verse run of a tab. Each row's text is built on first display and cached
     * in texts. Highlighting is added later by a Highliter, which updates the row only if it still
     * shows that position.
     */
    class LvAdapter extends BaseAdapter{
        final ArrayList<Utils.vrange> verses;
        SpannableStringBuilder[] texts;
        ArrayList<Utils.vrange> vrl0=new ArrayList<>();
        TextBuilder btb;
        /**
         * Weak references to the view last bound to each position, used when a Highliter finishes.
         */
        ArrayList<WeakReference<BibleTextView>> views;
        Bible bib;

        LvAdapter(ArrayList<Utils.vrange> verses, Bible bib){
            this.verses=verses;
            texts=new SpannableStringBuilder[verses.size()];
            views=new ArrayList<>(verses.size());
            for (int i=0; i<verses.size(); i++) views.add(null);
            this.bib=bib;
            btb=new TextBuilder(bib, 0);
        }

        @Override
        public int getCount() {return verses.size();}

        @Override
        public Object getItem(int i) {return verses.get(i);}

        @Override
        public int getItemViewType(int i) {return 0;}

        /**
         * Ids are the encoded first verse of each run, so hasStableIds holds while the list is
         * unchanged.
         */
        @Override
        public long getItemId(int i) {return verses.get(i).verp;}

        @Override
        public boolean hasStableIds() {
            return true;
        }

        final void setText(int position){
            WeakReference<BibleTextView> ref=views.get(position);
            if (ref!=null){
                final BibleTextView btv=ref.get();
                // ListView recycles views, so the text is set only if the view's tag still names
                // this position.
                if (btv!=null && position==(int)btv.getTag()){
                    btv.setText(texts[position]);
                }
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            BibleTextView btv;
            // A passed-in view is reused only if it has the tv id; otherwise a new BibleTextView
            // is set up with the Bible text font.
            if (view!=null && view.getId()== R.id.tv){
                btv=(BibleTextView)view;
            }else {
                btv = new BibleTextView(getContext());
                App.setupFont(btv, App.FF_BIBLE_TEXT|App.FF_APPLY_FACE|App.FF_APPLY_SIZE|App.FF_APPLY_SPACING);
                // The last row gets a larger bottom padding.
                if (verses.size()==i+1) {
                    btv.setPadding(Utils.const_dp2pix5, Utils.const_dp2pix5, Utils.const_dp2pix5, Utils.const_dp2pix10);
                }else{
                    btv.setPadding(Utils.const_dp2pix5, Utils.const_dp2pix5, Utils.const_dp2pix5, Utils.const_dp2pix5);
                }
                // A tap on a verse only hides the keyboard and returns false.
                btv.clickHandler=(bibleTextView, offset, word, point)-> {App.hideKeyboard(); return false;};
            }
            views.set(i, new WeakReference<>(btv));
            btv.setTag(i);
            btv.bib=bib;
            if (texts[i]!=null){
                btv.setText(texts[i]);
            }else {
                TextBuilder.ClickableText p=new TextBuilder.ClickableText();
                // The text is cached before it is built, so the same SpannableStringBuilder later
                // receives the highlight spans.
                texts[i]=p;
                Utils.vrange v=verses.get(i);
                // vrl0 is a reused one-element list, because buildTextFromRange takes a list of
                // ranges; btb is reset before each build.
                vrl0.clear();
                vrl0.add(v);
                btb.reset();
                btb.buildTextFromRange(p, vrl0);
                // A trailing newline from the builder is dropped so that rows have no blank last
                // line.
                if (p.charAt(p.length()-1)=='\n') p.delete(p.length()-1, p.length());
                btv.setText(p);
                // Highlighting runs as an AsyncTask on the cached text, using the terms of the
                // current search.
                new Highliter(p, lastfind, c_bg_search, this, i).execute();
            }
            return btv;
        }
    }

    /**
     * Finds where the encoded search terms occur in a verse text and colours them. doInBackground
     * walks the text once, encoding each letter the same way as prepss and advancing a partial
     * match for each term. onPostExecute then adds the spans on the UI thread and asks the adapter
     * to show the updated text.
     */
    static class Highliter extends AsyncTask<Void, Void, Void> {
        SpannableStringBuilder sb;
        String[] ss;
        Utils.RangeArray ra;
        LvAdapter lva;
        int color, pos;

        Highliter(SpannableStringBuilder sb, String[] ss, int color, LvAdapter lva, int pos){
            this.ra=new Utils.RangeArray();
            this.sb=sb;
            this.ss=ss;
            this.color=color;
            this.lva=lva;
            this.pos=pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ra.forEach((a, b)-> {
                BackgroundColorSpan cs = new BackgroundColorSpan(color);
                sb.setSpan(cs, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            });
            lva.setText(pos);
            // References are cleared so that the finished task holds no text or adapter.
            lva=null;
            sb=null;
            ss=null;
            ra=null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final SpannableStringBuilder p=sb;
            final String[] pp=ss;
            SimpleSpans.VerseNumberSpan[] vns;
            vns=p.getSpans(0, p.length(), SimpleSpans.VerseNumberSpan.class);
            int i, k, bs;
            char c;
            int cm;
            // Marks every character inside a verse-number span, so numbers added by the text
            // builder never match a term.
            OpenBitSet obs=new OpenBitSet(p.length());
            for (SimpleSpans.VerseNumberSpan vn: vns){
                bs=p.getSpanStart(vn);
                int n=p.getSpanEnd(vn);
                for (i=bs; i<n; i++)obs.fastSet(i);
            }
            int foundcount=pp.length;
            // foarr[k] counts the characters of term k matched so far, and ifoarr[k] is the text
            // index where that match began, or -1 when there is none.
            int[] foarr=new int[foundcount];
            int[] ifoarr=new int[foundcount];
            for (i=0; i<foundcount; i++){
                foarr[i]=0;
                ifoarr[i]=-1;
            }
            // cm is the index just after the latest digit; -100 means no digit has been seen yet.
            cm=-100;
            int ligmask;
            int ligstart0;
            for (i=0; i<p.length(); i++){
                char cx=0;
                if (obs.fastGet(i)) continue;
                c=p.charAt(i);
                // A fixed set of marks inside words is passed over without touching any partial
                // match, so a term still matches across them.
                if (
                        (c!=768+1) && //ударение
                                (c!=183) &&
                                (c!=8217) &&
                                (c!=697) && //штрих
                                (c!=']') &&
                                (c!='[') &&
                                (c!='*') &&
                                (c!=8288)
                ){
                    boolean ok=true;
                    // a space or comma right after a number and followed by a digit is skipped
                    if (cm==i && (c==32 || c==',') && i<p.length()-1 &&isdig(p.charAt(i+1))){
                        ok=false;
                    }
                    // n receives the character's code in the term encoding, and cx an alternative
                    // code that also matches; digits keep their own character.
                    char n=c;
                    int n0;
                    ligstart0=0;
                    if (ok){
                        // A digit also moves cm. For lng 1, Latin letters, and for lng 0, Cyrillic
                        // letters, map to 128 plus their alphabet index regardless of case, as
                        // prepss does; lng 100 uses the Bible's alphabet and alphaindex tables.
                        if (isdig(c)) {ok=true; cm=i+1;}
                        else if (lng==1){ok=false;
                            if (c>='a' && c<='z'){ok=true;n=(char)(c+128-'a');}
                            else if (c>='A' && c<='Z'){ok=true;n=(char)(c+128-'A');}
                        }else if (lng==100){ok=true;
                            n0=alphabet.indexOf(c);
                            if (n0>=0) {
                                byte ab=alphaindex[n0];
                                n = (char)(ab+128);
                                // Table values from alphanum upward are special variants.
                                // specialChars gives their base letter code, which is kept in cx
                                // so the text letter matches either form.
                                int sp=ab-alphanum;
                                if (sp>=0){
                                    cx=specialChars.charAt(sp);
                                }else {
                                    cx=0;
                                }
                                // ligstart0 marks that this text character is the code of some
                                // ligature, so a term may match it through that ligature's
                                // expansion.
                                if (ligatures!=null){
                                    for (String lig : ligatures) {
                                        if (lig.charAt(0) == n) {
                                            ligstart0=1;
                                            break;
                                        }
                                    }
                                }
                                ok=true;
                            }else ok=false;
                        }else if (lng==0){ok=false;
                            // ё is coded 0xa0, as in prepss, with cx 0x85, the code prepss gives е
                            // (128 + 5), so ё in the text also matches е in a term.
                            if (c>='а' && c<='я'){ok=true;n=(char)(c+128-'а');}
                            else if (c>='А' && c<='Я'){ok=true;n=(char)(c+128-'А');}
                            else if (c=='ё'){ok=true;n='\u00a0';cx='\u0085';}
                        }else ok=false;

                        if (ok){
                            // For each term, a match at the current position advances it; a
                            // ligature in the text may consume several term characters at once.
                            for (k=0; k<foundcount; k++){
                                ligmask=0;
                                int fpos=foarr[k];
                                int ppstrlen=pp[k].length();
                                if (pp[k].charAt(fpos)==n || cx==pp[k].charAt(fpos)) ligmask|=0b1;
                                if (ligmask==0 && ligstart0!=0){
                                    int ll0=findLigature(pp[k], fpos);
                                    if ((ll0&0xffff)==n){
                                        // The ligature counts for its extra length here and one
                                        // more below; for example, a ligature expanding to two
                                        // characters advances the term by two.
                                        foarr[k]+=(ll0>>16);
                                        ligmask|=0b1;
                                    }
                                }
                                // On a mismatch in the middle of a term, the match restarts, and
                                // the current character is tried as the term's first character.
                                if (ligmask==0 && fpos>0){
                                    foarr[k]=0;
                                    ifoarr[k]=-1;
                                    if (pp[k].charAt(0)==n || cx==pp[k].charAt(0)) ligmask|=0b1;
                                    else if (ligstart0!=0){
                                        int ll0=findLigature(pp[k], 0);
                                        if ((ll0&0xffff)==n){
                                            foarr[k]+=(ll0>>16);
                                            ligmask|=0b1;
                                        }
                                    }
                                }
                                if ((ligmask&0b1)!=0){
                                    if (ifoarr[k]<0) ifoarr[k]=i;
                                    ++foarr[k];
                                    // A complete term is recorded from its first to its last
                                    // matched character. A one-character term counts only when it
                                    // stands alone between word edges or the text ends.
                                    if (foarr[k]==ppstrlen){
                                        if (foarr[k]>1) {
                                            ra.add(ifoarr[k], i + 1);
                                        }
                                        else if ((i==0 || isWordEdgeChar(p.charAt(i-1))) &&  (i==p.length()-1 || isWordEdgeChar(p.charAt(i+1)))){
                                            ra.add(ifoarr[k], i + 1);
                                        }
                                        foarr[k]=0;
                                        ifoarr[k]=-1;
                                    }
                                }
                            }
                        }else {
                            // Any character outside the encoding breaks every partial match.
                            for (k=0; k<foundcount; k++){
                                foarr[k]=0;
                                ifoarr[k]=-1;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    private Searcher lastsearcher=null;
    /**
     * Counter shared with the Searcher thread. Each search keeps the value it started with, and it
     * stops or drops its result once the counter has moved on.
     */
    private volatile int searchtag =1;

    /**
     * Runs one search on a background thread. The constructor encodes the terms, and doSearch
     * collects and intersects the index bitsets and turns set bits into verses. stopSearch or a
     * change of searchtag cancels it at the checkpoints along the way.
     */
    class Searcher extends Thread{
        String[] sa=null;
        /**
         * Per-term flags from calcType, in the same order as sa.
         */
        byte[] types=null;
        ArrayList<OpenBitSet> obsets;
        /**
         * Index ids needed by the letter terms, without duplicates. The array is sized to the
         * total term length, which bounds the number of ids the terms can produce.
         */
        int[] inds=null;
        int indscount=0;
        int tag=0;

        /**
         * Intersection of the per-digit verse sets for the numeric terms, or null when there are
         * none.
         */
        OpenBitSet numbitset=null;
        /**
         * Bit mask of the digits already intersected into numbitset.
         */
        int numbits=0;
        OpenBitSet[] numcache = new OpenBitSet[10];


        Searcher(String search){
            int ptr;

            obsets=new ArrayList<>();
            ArrayList<String> als=new ArrayList<>();
            StringTokenizer st;
            st=new StringTokenizer(search, " ");
            StringBuilder sb=new StringBuilder();
            String s;
            int needs=0;
            while (st.hasMoreTokens()){
                // Terms are encoded, dropped when empty and deduplicated; sorting gives a fixed
                // order that sa and types share.
                s=prepss(sb, st.nextToken());
                if (!s.isEmpty()){
                    boolean found=false;
                    for (String k: als){
                        if (k.equals(s)){
                            found=true;
                            break;
                        }
                    }
                    if (!found) als.add(s);
                }
            }
            Collections.sort(als);
            sa = new String[als.size()];
            types = new byte[als.size()];
            ptr=0;
            for (String z: als){
                types[ptr]=calcType(z);
                sa[ptr]=z;
                needs+=z.length();
                ++ptr;
            }

            inds=new int[needs];
        }

        /**
         * Encodes one term. A term starting with a digit must be all digits and is kept as is, or
         * else becomes empty; a letter term containing a digit also becomes empty. Letters map to
         * 128 plus their alphabet index, ignoring case, and unknown characters become '?'. For an
         * unhandled lng the result is empty. For example, with lng 1, "Ab" becomes the codes 128
         * and 129.
         */
        final String prepss(StringBuilder sb, String t){
            sb.setLength(0);
            if (!t.isEmpty() && isdig(t.charAt(0))){
                sb.append(t.charAt(0));
                for (int i=1; i < t.length(); i++){
                    char c=t.charAt(i);
                    if (!isdig(c)) return "";
                    sb.append(c);
                }
                return sb.toString();
            }
            char c;
            int i;
            switch (lng){
                case 0:{
                    for (i=0; i<t.length(); i++){
                        c=t.charAt(i);
                        if (isdig(c)) return "";
                        else if (c=='ё'){
                            sb.append('\u00a0');//0xa0 = 128+32
                        }else if (c>='а' && c<='я'){
                            c=(char)(c+128-'а');
                            sb.append(c);
                        }else if (c>='А' && c<='Я'){
                            c=(char)(c+128-'А');
                            sb.append(c);
                        }else{
                            sb.append('?');
                        }
                    }
                }break;
                case 1:{
                    for (i=0; i<t.length(); i++){
                        c=t.charAt(i);
                        if (isdig(c)) return "";
                        else if (c>='a' && c<='z'){
                            c=(char)(c+128-'a');
                            sb.append(c);
                        }else if (c>='A' && c<='Z'){
                            c=(char)(c+128-'A');
                            sb.append(c);
                        }else{
                            sb.append('?');
                        }
                    }
                }break;
                case 100:{
                    for (i=0; i<t.length(); i++){
                        c=t.charAt(i);
                        if (isdig(c)) return "";
                        else{
                            try {
                                int n0 = alphabet.indexOf(c);
                                if (n0 >= 0) {
                                    c = (char) (alphaindex[n0] + 128);
                                    sb.append(c);
                                } else {
                                    sb.append('?');
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }break;
            }
            return sb.toString();
        }

        /**
         * Marks this searcher as cancelled; tag -1 fails every tag check, so nothing is posted.
         */
        void stopSearch(){
            tag=-1;
        }

        /**
         * Adds an index id unless it is already present.
         */
        final void addIndex(int n){
            for (int i=0; i<indscount; i++){
                if (inds[i]==n){
                    return;
                }
            }
            inds[indscount++]=n;
        }

        /**
         * Turns an encoded letter term into index ids after folding special variants to their
         * base. A one-letter term uses id code − 128. Longer terms use each adjacent pair a, b as
         * id (a−128)·alphanum + (b−128) + alphanum; with alphanum 32, codes 130 and 133 give 2·32
         * + 5 + 32 = 101. A '?' ends the split, so only the pairs before it are used.
         */
        final void split(String s, int specialsNbase){
            int is=specialsNbase;
            char c, cnext;
            int i;
            if (s.length()==1){
                c=s.charAt(0);
                if (c=='?') return;
                else if (c>=is) c=specialChars.charAt(c-is);
                c-=128;
                addIndex(c);
            }else{
                for (i=0; i<s.length()-1; i++){
                    c=s.charAt(i);
                    if (c>=is) c=specialChars.charAt(c-is);
                    else if (c=='?') return;
                    cnext=s.charAt(i+1);
                    if (cnext>=is) cnext=specialChars.charAt(cnext-is);
                    else if (cnext=='?') return;
                    addIndex((c-128)* alphanum + (cnext-128) + alphanum);
                }
            }
        }

        /**
         * When numbitset is still null, reads the number index. It holds repeated records of a
         * digit byte, a word count and that many three-byte verse references, each setting a bit
         * at the verse index of a 32768-bit set; a byte above 9 ends the list. A read error
         * returns without using any digit set. Then each distinct digit of n narrows numbitset by
         * AND, so a verse must contain every digit of the number.
         */
        final void initnumbitset(String n){
            if (numbitset==null){
                Utils.Reader r=curbib.getNumIndex();
                if (r==null) return;
                try {
                    while (true){
                        int cur_idx=r.readByte();
                        if (cur_idx>9) break;
                        int cur_n=r.readWord();
                        numcache[cur_idx]=new OpenBitSet(32768);
                        for (int j=0; j<cur_n; j++){
                            int b0 = r.readByte();
                            int b1 = r.readByte();
                            int b2 = r.readByte();
                            numcache[cur_idx].set(curbib.findVerseIndex(b0,b1,b2));
                        }
                    }
                }catch (Exception e){
                    return;
                }
            }
            for (int i=0, l=n.length(); i<l; i++){
                int c=n.charAt(i)-'0';
                // Each digit is used once. Its set becomes numbitset itself and is then removed
                // from numcache, because the AND changes it in place.
                if ((numbits & (1<<c))==0){
                    numbits |= (1<<c);
                    if (numcache[c]!=null){
                        if (numbitset==null){
                            numbitset=numcache[c];
                            obsets.add(numbitset);
                        }else{
                            numbitset.and(numcache[c]);
                        }
                        numcache[c]=null;
                    }
                }
            }
        }

        final void doSearch(){
            // getEmptySet holds ids that occur in no verse; a required id found in it means there
            // is no result at all.
            OpenBitSet o0=curbib.getEmptySet();
            if (o0==null) return;

            // Codes from is upward are special variants.
            int is= alphanum +128;
            indscount=0;
            for (String ss: sa){
                if (isdig(ss.charAt(0))){
                    initnumbitset(ss);
                }else {
                    split(ss, is);
                }
            }
            // Nothing to look up, for example only '?' terms, posts an empty result.
            if (indscount==0 && numbitset==null){
                if (tag>=0 && searchtag==tag) postResult(tag,null);
                return;
            }
            ArrayList<Integer> toload=new ArrayList<>();
            for (int i=0; i<indscount; i++){
                int ind=inds[i];
                if (o0.get(ind)){
                    if (tag>=0 && searchtag==tag) postResult(tag,null);
                    return;
                }
                // Cancellation check; a cancelled search returns without posting.
                if (tag<0 || searchtag!=tag) return;
                // Blocks already in memory are reused; the others are collected in toload.
                OpenBitSet obs = getCachedBitset(ind);
                if (obs!=null) obsets.add(obs);
                else toload.add(ind);
            }
            //вот тут проходимся и подгружаем из индекса то, чего еще нет
            if (tag<0 || searchtag!=tag) return;
            if (toload.size()>0){
                // Sorting keeps the stream moving forward. pos is the stream offset after the last
                // read, and each block is reached by skipping from it.
                Collections.sort(toload);
                OpenBitSet obs;
                int ind;
                byte[] buf=new byte[4096];
                // Translations numbered 3 and up read the index resource of their own package,
                // where block ind starts at ind·4096. For ids 5 then 9: skip 20480, read, pos
                // 24576, then skip 12288. Only lng 0, 1 and 100 are searched there; other values
                // end the search.
                if (curbib.trn>= 3){
                    if (lng!=0 && lng!=1 && lng!=100) return;
                    try {
                        Context ctx=getContext();
                        PackageManager pManager = ctx.getPackageManager();
                        Resources res = pManager.getResourcesForApplication(curbib.packageName);
                        int indexid = res.getIdentifier("index", "raw", curbib.packageName);
                        InputStream is0 = res.openRawResource(indexid);
                        int pos=0, toskip;
                        for (int z : toload) {
                            ind=z;
                            if (tag<0 || searchtag!=tag) break;
                            toskip=(ind<<12)-pos;
                            if (toskip>0){
                                is0.skip(toskip);
                            }
                            is0.read(buf);
                            pos=(ind<<12)+buf.length;
                            obs=new OpenBitSet(buf);
                            setCachedBitset(ind, obs);
                            obsets.add(obs);
                        }
                        is0.close();
                    }catch (Exception n){
                        if (tag>=0 && searchtag==tag) postResult(tag,null);
                        return;
                    }

                }else {
                    // The built-in index interleaves three translations, with block (ind·3 +
                    // trn)·4096; ind 2 with trn 1 is block 7, at offset 28672.
                    try {
                        InputStream is0 = getResources().openRawResource(R.raw.index);
                        int pos = 0, toskip;
                        for (int z : toload) {
                            ind=z;
                            if (tag<0 || searchtag!=tag) break;
                            toskip=((ind*3 + curbib.trn) << 12) - pos;
                            if (toskip>0){
                                is0.skip(toskip);
                            }
                            is0.read(buf);
                            pos=((ind*3 + curbib.trn) << 12)+buf.length;
                            obs=new OpenBitSet(buf);
                            setCachedBitset(ind, obs);
                            obsets.add(obs);
                        }
                        is0.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            //собрали, пора искать
            if (tag<0 || searchtag!=tag) return;
            // Digit sets are added during the term loop and letter blocks only afterwards, so
            // numbitset, when present, is the first entry of obsets and the AND starts at the
            // second. Without a number, the first block is cloned, because blocks are shared with
            // the cache and the AND would change them.
            OpenBitSet fobs=(numbitset!=null) ? numbitset : obsets.get(0).clone();
            for (int i=1, k=obsets.size(); i<k; i++){
                fobs.and(obsets.get(i));
            }
            ArrayList<BibleVerse> fvs=new ArrayList<>();
            long[] bits0=fobs.getBits();
            // Set bits are verse indexes. cv is the index that would continue the current run,
            // cvstart its start and cvl its length.
            int cv=-1, cvstart=-1, cvl=0;
            // 512 longs cover the 32768 bits of a block.
            for (int i=0; i<8*64; i++){
                long cl=bits0[i];
                if (cl==0) continue;
                for (int k=0; k<64; k++){
                    long ck=1L<<k;
                    if ((cl & ck)!=0){
                        int cx=(i<<6)+k;
                        // A gap starts a new run after the finished one is handed to addRange.
                        // Bits 5, 6, 7 and 10 give the runs (5, 3) and (10, 1).
                        if (cx>cv){
                            if (cvl>0){
                                if (tag<0 || searchtag!=tag) return;
                                try {
                                    addRange(fvs, cvstart, cvl);
                                }catch (Exception e){return;}
                            }
                            cv=cx+1;
                            cvstart=cx;
                            cvl=1;
                        }else{
                            ++cvl;
                            ++cv;
                        }
                    }
                }
            }
            if (tag<0 || searchtag!=tag) return;
            // The last run is added after the scan.
            if (cvl>0) {
                try{
                    addRange(fvs, cvstart, cvl);
                }catch (Exception e){return;}
            }
            if (tag>=0 && searchtag==tag){
                postResult(tag,fvs);
            }
        }

        /**
         * Checks each verse of a run against all terms using its search text, and adds those that
         * pass; the bitsets only narrow the candidates. findVerse gives the encoded position of
         * the first index. Following indexes are read from the same chapter until it runs out, and
         * then the position is looked up again.
         */
        final void addRange(ArrayList<BibleVerse> fvs, int cvstart, int cvl) throws Utils.LoadFailException {
            int v=curbib.findVerse(cvstart);
            int vn=decodeVerspV(v) - 1;
            BibleChapter ch=curbib.getBook(decodeVerspB(v)-1).getChap(curbib, decodeVerspC(v)-1);
            int is=alphanum+128;
            boolean vgood=true;
            while(cvl>0){
                // A run goes on into the next chapter through that chapter's own slot, which
                // holds no verse.
                if (vn<0 || vn>=ch.verses.length){
                    v=curbib.findVerse(cvstart);
                    vn=decodeVerspV(v) - 1;
                    ch=curbib.getBook(decodeVerspB(v)-1).getChap(curbib, decodeVerspC(v)-1);
                    if (vn<0){
                        --cvl;
                        ++cvstart;
                        ++vn;
                        continue;
                    }
                }
                BibleVerse v1=ch.verses[vn];
                String ss=v1.getSearchText(curbib);
                int z = 0;
                // Every term must match; z keeps the term's position for looking up types.
                for (String s : sa) {
                    vgood = true;
                    // A one-letter term must be a whole word, bounded by spaces or the ends of the
                    // text.
                    if (s.length() == 1) {
                        String s0 = " " + s, s1 = s + " ", s2 = " " + s + " ";
                        vgood = ss.startsWith(s1) || ss.endsWith(s0) || ss.contains(s2);
                    } else {
                        // Longer terms may match anywhere, including inside words.
                        vgood = !findFail(ss, s, types[z], is);
                    }
                    if (!vgood) break;
                    ++z;
                }
                if(vgood){
                    fvs.add(v1);
                }
                --cvl;
                ++cvstart;
                ++vn;
            }
        }

        @Override
        public void run() {
            // A search replaced before it started does nothing.
            if (tag<0 || tag!= searchtag) return;
            try {
                doSearch();
            }catch (Exception e) {
                // A failure during the search navigates to a fresh entry point of this mode.
                MainActivity.navto(buildEntryPoint());
            }
            try {
                // onEndSearch also runs after a search cancelled midway, so lastsearcher is
                // cleared only if it is still this searcher.
                MainActivity.inst.runOnUiThread(() -> onEndSearch(this));
            }catch (Exception ignore){}
        }
    }

    private void onEndSearch(Searcher ss){
        if (ss==lastsearcher){
            lastsearcher=null;
        }
    }

    /**
     * Compares needle b, from index k to its end, with haystack a from index i. On a difference, a
     * haystack ligature code that matches the needle's expansion at k consumes the extra needle
     * characters. Otherwise a special haystack variant is folded to its base letter and compared
     * again.
     */
    private static boolean cmp(String a, int i, String b, int k, int is){
        char cb, ca;
        for(int j=b.length(); k<j; k++){
            ca=b.charAt(k);
            cb=a.charAt(i);
            if (ca!=cb) {
                if (ligatures!=null){
                    boolean ldone=false;
                    for (String lig : ligatures) {
                        if (lig.charAt(0) == cb) {
                            int ll0=findLigature(b, k);
                            if ((ll0&0xffff) == cb) {
                                k+=(ll0>>16);
                                ldone=true;
                                break;
                            }
                        }
                    }
                    if (ldone) {
                        i++;
                        continue;
                    }
                }
                if (cb>=is){
                    cb=specialChars.charAt(cb-is);
                }
                if (cb!=ca) {
                    return false;
                }
            }
            i++;
        }
        return true;
    }

    /**
     * Returns the first index from start that holds the ligature code yy, the letter xx itself, or
     * a special variant whose base is xx; returns -1 if there is none.
     */
    private static int searchSpecial(String haystack, char xx, char yy, int start, int is){
        for (int k=start, kl=haystack.length(); k<kl; k++){
            char c=haystack.charAt(k);
            if (c==yy){
                return k;
            }
            else if (c==xx) {
                return k;
            }
            else if (c>=is && specialChars.charAt(c-is)==xx){
                return k;
            }
        }
        return -1;
    }

    /**
     * Flags a term. Bit 0 is set if it contains a letter that has a special variant, and bit 1 if
     * the first such letter found is at index 0. Bit 2 is set if it contains some ligature's
     * expansion, and bit 3 if that expansion starts at index 0. Only the first matching entry of
     * each table is checked.
     */
    private static byte calcType(String s){
        byte result=0;
        if (specialChars!=null){
            int i, c=specialChars.length();
            for (int j=0; j<c; j++){
                i=s.indexOf(specialChars.charAt(j));
                if (i>=0){
                    result=1;
                    if (i==0) result|=0b10;
                    break;
                }
            }
        }
        if (ligatures!=null){
            int i, c=ligatures.length;
            for (int j=0; j<c; j++){
                i=s.indexOf(ligatures[j].substring(1));
                if (i>=0){
                    result |= 0b100;
                    if (i==0) result |= 0b1000;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the code of a ligature whose expansion starts at ss[k], or 0 if none fits. An entry
     * is the ligature code followed by its expansion, so a three-character entry returns its code
     * plus 1 << 16.
     */
    private static int findLigature(String ss, int k){
        for (String lig : ligatures) {
            if (lig.charAt(1) == ss.charAt(k)) {
                if (lig.length()+k-1<=ss.length()){
                    boolean ok=true;
                    for (int m=2, ml=lig.length(); m<ml; m++){
                        if (lig.charAt(m)!=ss.charAt(k+m-1)){
                            ok=false;
                            break;
                        }
                    }
                    if (ok){
                        // low 16 bits: ligature char, high bits: extra length
                        return lig.charAt(0) | ((lig.length()-2)<<16);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns true when needle does not occur in haystack. Type 0 is a plain contains check. When
     * the term begins with a letter that has variants, or with a ligature expansion, candidates
     * start where searchSpecial finds that letter, a variant of it or the ligature code. Otherwise
     * they start at each occurrence of the first letter, and cmp checks the rest from the next
     * character.
     */
    private static boolean findFail(String haystack, String needle, byte type, int is){
        // Without ligatures, a haystack shorter than the needle cannot match; with them, a shorter
        // text can still hold it.
        if ((type&0b100)==0 && haystack.length()<needle.length()) return true;
        int f=-1;
        int n0;
        char xx;
        int yy;
        if (type==0) return !haystack.contains(needle);

        xx=needle.charAt(0);

        if ((type & 0b1010)!=0){
            yy=0;
            if ((type & 0b1000)!=0){
                yy=findLigature(needle, 0);
            }
            f=0;
            do{
                f=searchSpecial(haystack, xx, (char) (yy&0xffff), f, is);
                if (f<0) return true;
                // Without ligatures, a candidate too near the end cannot match.
                if ((type & 0b1100)==0){
                    if (haystack.length()-f<needle.length()) return true;
                }
                n0=1;
                // When the candidate is the ligature code, the needle characters it stands for are
                // skipped.
                if (yy!=0){
                    //ligatures
                    if (haystack.charAt(f)==(char)(yy&0xffff)){
                        n0+=(yy>>16);
                    }
                }
                ++f;
            }while (!cmp(haystack, f, needle, n0, is));
            return false;
        }

        do{
            f=haystack.indexOf(xx, f+1);
            if (f<0 || haystack.length()-f<needle.length()) return true;
        }while (!cmp(haystack, f+1, needle, 1, is));
        return false;
    }

    private static final int FONT_SEARCH_RESULT=6;

    /**
     * Page fragment holding the list of one result tab; pos is its tab index and survives
     * recreation through the saved state.
     */
    public static class TabText extends InnerFrag {
        ListView lv;
        int pos=-1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            LinearLayout ll=new LinearLayout(inflater.getContext());
            // During a bulk adapter rebuild, pages more than one away from the selected tab get an
            // empty layout instead of a list.
            if (App.willBeTabindex>=0 && pos>=0 && Math.abs(App.willBeTabindex-pos)>1) return ll;
            ll.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin=Utils.const_dp2pix48;
            ll.addView(lv=new ListView(inflater.getContext()), lp);
            if (savedInstanceState!=null) pos=savedInstanceState.getInt("pos");
            lv.setDivider(new ColorDrawable(Colors.makeGrayTextColor(0.7f)));
            lv.setDividerHeight(Utils.DpToPix(1));
            applyText();
            return ll;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("pos", pos);
        }

        void applyText(){
            ModeBibleSearch i=instance();
            // Without the mode or any tabs, the list is emptied. Otherwise it gets a new LvAdapter
            // for this tab's verses, so texts and highlights are rebuilt.
            if (i==null || i.tabs.size()==0){
                lv.setAdapter(null);
                return;
            }
            lv.setAdapter(i.new LvAdapter(i.tabs.get(pos).verses, i.curbib));
        }
    }

    private void execSearch(String search){
        App.searchString=search;
        // Same text, same translation and a stored result: the result is shown again without
        // searching, and a saved tab and list position are restored.
        if (last_search_string!=null && last_search_string.equals(search) &&
                last_search_tr==curbib.trn &&
                last_search_rslt!=null &&
                last_search_find!=null){
            // A new tag lets applyResult accept this result and invalidates any running search.
            searchtag++;
            lastfind=last_search_find;
            // The bundle is kept in a local variable because applyResult clears restoreBundle.
            Bundle bundle=restoreBundle;
            applyResult(searchtag, last_search_rslt);
            if (bundle!=null){
                int tab=bundle.getInt("tab", -1);
                if (tab>=0 && tab<tabs.size()){
                    selectedTab=tab;
                    if (tabs.size()>1) viewPager.setCurrentItem(selectedTab, false);
                    Parcelable st=bundle.getParcelable("lv");
                    if (st!=null){
                        // The list position is restored once the tab's fragment exists; the
                        // callback returns false until then.
                        CP.tryn(()->{
                            TabText tt=findTabText(tab);
                            if (tt!=null){
                                tt.lv.onRestoreInstanceState(st);
                                return true;
                            }
                            return false;
                        });
                    }
                }
            }
            return;
        }
        // An empty box cancels any running search through a new tag and clears the results.
        if (search.length()==0){
                searchtag++;
                applyResult(searchtag, null);
                updateTitle(-1);
            return;
        }
        // The new tag is assigned before start, so the thread's first check passes. The previous
        // searcher is cancelled and the old tab lists are dropped.
        Searcher s=new Searcher(search);
        searchtag++;
        s.tag=searchtag;
        if (lastsearcher!=null){
            lastsearcher.stopSearch();
        }
        updateTitle(-100);
        for (FoundTab ft: tabs){
            ft.verses=null;
        }
        // Highlighting uses the encoded terms of this search.
        lastfind=s.sa;
        lastsearcher=s;
        s.start();
    }

    private void reSearch(){
        execSearch(App.searchString);
    }

    @Override
    public void onStop(){
        super.onStop();
        // A running search is cancelled when the fragment stops, so it posts nothing.
        if (lastsearcher!=null){
            lastsearcher.stopSearch();
            lastsearcher=null;
        }
    }

}
