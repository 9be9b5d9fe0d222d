/*
 * Shows a reasoning publication as either a list of its articles or the text of one chosen
 * article. It loads the article table into arts, and onCreateView and handleEntryPoint read bundle
 * keys to choose between navigate (list) and select (article). Both paths rebuild a one-page
 * Adapter, which shows TabNavigate when the inherited article index is negative and TabText
 * otherwise. The static fragments reach the live mode through instance(). Links in article text
 * become ArticleLinkSpan objects from generateSpan, and clicking one calls select.
 */
package dranonex.nwassistant;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dranonex.nwassistant.ctls.BibleTextView;

public class ModeReasoning extends ModePublication
        implements TextBuilder.DatalinkHandler {

    /**
     * Link span for a reference to another article: index is its position in arts, and customtext
     * is the link's visible text, which may hold a page number.
     */
    public class ArticleLinkSpan extends CharacterStyle implements TextBuilder.ClickableLinkSpan
    {
        int index;
        /**
         * Set only while click runs select; updateDrawState underlines the link while it is set.
         */
        boolean clicked = false;
        final String customtext;

        ArticleLinkSpan(int art_no, String text)
        {
            customtext = text;
            index = art_no;
        }
        public boolean click(BibleTextView view, DialogInterface.OnDismissListener dsl)
        {
            // a link text mentioning a page carries the page number to jump to
            int par = 0;
            // Digits are added to par, and the scan stops at the first non-digit after a digit.
            // With the marker present, text ending "12-14" gives 12. With no digits par stays 0.
            if ((customtext != null) && (customtext.contains("траниц")))
            {
                for (int i = 0; i < customtext.length(); i++)
                {
                    int ch = customtext.charAt(i);
                    if (Utils.isdig((char)ch))
                    {
                        ch -= '0';
                        par = par*10 + ch;
                    } else
                    if (par > 0) break;
                }
            }
            clicked = true;
            // islink true stores a return point first. If index is already the open article and a
            // core exists, only navigateTo runs.
            select(index, null, par, true);
            clicked = false;
            return true;
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            ds.setColor(Colors.c_text_link);
            ds.setFakeBoldText(true);
            if (clicked)
            {
                ds.setUnderlineText(true);
            }
        }
        public void unclick(){}
    }

    /**
     * Wraps the title in guillemets unless it already starts with an opening one. This needs a
     * non-empty title.
     */
    public String generateText(int artidx)
    {
        String s = arts[artidx].title;
        if (s.charAt(0) != '\u00ab') s = "\u00ab" + s + "\u00bb";
        return s;
    }
    public Object generateSpan(int index, String text)
    {
        return new ArticleLinkSpan(index, text);
    }

    /**
     * With no article open (article < 0) only the mode name is shown. Otherwise the article title
     * is added through appendWithSpecialWords.
     */
    private void updateTitle()
    {
        String modetitle = getString(R.string.s_pubs_rs);
        if (article < 0)
        {
            titleSet(modetitle, null);
            return;
        }

        String artfulltitle = arts[article].title;
        TextBuilder.ClickableText titletext = new TextBuilder.ClickableText();
        titletext.appendWithSpecialWords(null, artfulltitle);
        titleSet(modetitle, titletext);
    }

    public View onCreateView
            (LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState)
    {
        // Saved state takes precedence over the fragment arguments. art stays -1 when neither
        // names an article.
        int art = -1;
        Bundle bnd;
        if (savedInstanceState != null)
            bnd = savedInstanceState;
        else bnd = getArguments();
        if (bnd != null)
        {
            String gotostr = bnd.getString("gotostr", null);
            // gotostr has the form built in getHistoryItem, so substring(3) of "rs/12" gives 12.
            if (gotostr != null)
                art = Integer.parseInt(gotostr.substring(3));
            else art = bnd.getInt("art", -1);
        }
        // arts must be filled before baseSetup and select, which index into it.
        loadArts();
        View rootView = inflater.inflate(R.layout.fragment_reasoning, container, false);

        baseSetup(rootView, new Adapter(getChildFragmentManager()), article);

        // With no article requested the list opens. Otherwise the article opens without storing a
        // return point.
        if (art < 0)
        {
            navigate(-1);
        } else
        {
            select(art, bnd, 0, false);
        }
        return rootView;
    }

    /**
     * The table starts with one count byte, so it holds at most 255 entries. Each entry then gives
     * a 24-bit datashift and a title read by readString8.
     */
    private void loadArts()
    {
        Utils.Reader rd = new Utils.Reader(R.raw.rstoc);
        int l = rd.readByte();
        arts = new Article[l];
        for (int i = 0; i < l; i++)
        {
            Article a = new Article();
            arts[i] = a;
            a.datashift = rd.readUInt24();
            a.title = rd.readString8(null);
        }
    }

    /**
     * Returns the mode held in self only when it is a ModeReasoning, else null.
     */
    public static ModeReasoning instance()
    {
        if (self != null)
        {
            ModeBase mode = self.get();
            if (mode instanceof ModeReasoning)
                return (ModeReasoning)mode;
        }
        return null;
    }
    /**
     * Uses the loaded arts when a live instance exists. Otherwise it rescans the table, skipping
     * each datashift, and falls back to "article#" plus the index when art is past the end.
     */
    public static String getArtName(int art)
    {
        ModeReasoning mode = ModeReasoning.instance();
        if (mode != null)
        {
            return mode.arts[art].title;
        }
        Utils.Reader rd = new Utils.Reader(R.raw.rstoc);
        int l = rd.readByte();
        for (int i = 0; i < l; i++)
        {
            rd.readUInt24();
            String title = rd.readString8(null);
            if (i == art) return title;
        }
        return "article#" + art;
    }

    public ModeReasoning()
    {
        super("Reasoning");
    }

    /**
     * A user-invoked back returns false, leaving it to the caller. Otherwise an open article goes
     * back to the list, and the list itself leaves the mode through navto(null).
     */
    public boolean onBackPressed(boolean invoked_by_user)
    {
        if (invoked_by_user) return false;
        if (article >= 0) navigate(article);
        else MainActivity.navto(null);
        return true;
    }

    public void updateMenu(Menu menu)
    {
        MainActivity.inst.getMenuInflater().inflate(R.menu.rs_menu, menu);
        onUpdateMenu(menu);
    }

    /**
     * The "mode" value is what handleEntryPoint checks to accept a bundle.
     */
    public static Bundle buildEntryPoint()
    {
        Bundle bundle = new Bundle();
        bundle.putString("mode", "Reasoning");
        return bundle;
    }
    @Override
    public App.HistoryItem getHistoryItem()
    {
        if (article >= 0)
        {
            // arts may not be loaded yet here, so it is read on demand.
            if (arts == null) loadArts();
            App.HistoryItem item = new App.HistoryItem();
            item.desc = getString(R.string.s_pubs_rs) + ": " + arts[article].title;
            item.icon = V.lmpub;
            item.iconname = "lmpub";
            item.gotostr = "rs/" + article;
            return item;
        }
        return null;
    }
    public Bundle getReturnPoint()
    {
        Bundle bnd = buildEntryPoint();
        // Adding the saved instance state lets handleEntryPoint reopen the same article later.
        onSaveInstanceState(bnd);
        return bnd;
    }
    public boolean handleEntryPoint(Bundle bnd)
    {
        // Bundles for other modes return false untouched. A gotostr outranks the art and nav keys.
        if ("Reasoning".equals(bnd.getString("mode", "")))
        {
            int art = -1;
            int nav = -1;
            String gotostr = bnd.getString("gotostr", null);
            if (gotostr != null)
                art = Integer.parseInt(gotostr.substring(3));
            else
            {
                art = bnd.getInt("art", -1);
                nav = bnd.getInt("nav", -1);
            }
            // A negative art shows the list with nav passed to navigate. Otherwise the article
            // opens and bnd goes on to navigateTo.
            if (art < 0)
            {
                navigate(nav);
            } else
            {
                select(art, bnd, 0, false);
            }
            return true;
        }
        return false;
    }

    @Override
    public void selected()
    {
        super.selected();
        MainActivity.navm_current = R.id.nav_pubs_rs;
    }

    @Override
    protected void refreshCurrent(ListView view)
    {
        // Renders the current article with the default translation's Bible into the given list. It
        // needs article >= 0 because it indexes arts.
        Bible bible = App.bible(getDefTr());
        curcore.setup(article, arts[article].title, bible, this, view, App.FF_PUBS, false);
        setInfo(1);
    }

    @Override
    protected void navigate(int nav)
    {
        // The title and a fresh pager adapter are rebuilt so Adapter.getItem picks the page from
        // the updated article.
        super.navigate(nav);
        updateTitle();
        viewPager.setAdapter(new Adapter(getChildFragmentManager()));
    }

    protected void select(int art)
    {
        select(art, null, 0, true);
    }

    private void select(int art, Bundle bundle, int par, boolean islink)
    {
        // Reselecting the open article only moves within it when a core exists; otherwise the full
        // switch below runs.
        if (art == article)
        {
            if (curcore != null)
            {
                navigateTo(bundle, par);
                return;
            }
        }
        // ArtsListAdapter.calcItemScrollTo returns this value, so the list later scrolls to this
        // article.
        nav_to_art = art;
        // The return point is stored before article changes, so it records the previous place.
        if (islink) MainActivity.storeReturnPoint();

        // article must be set before setupCurCore, updateTitle and the new Adapter, which all read
        // it.
        article = art;
        setupCurCore();

        updateTitle();
        tabSetMaxWidth(-1);
        viewPagerTopMargin(MainActivity.toolbarHeight());
        viewPager.setAdapter(new Adapter(getChildFragmentManager()));
        tabSelect(0);
        // The toolbar back arrow returns to the list through navigate(article).
        tbArrowBack(() -> navigate());
        navigateTo(bundle, par);
        onChangeArticle();
    }

    private void navigate()
    {
        navigate(article);
    }

    @Override
    Utils.Reader openCont(int shift, int len)
    {
        // Article content is read from rscont at the given shift and length.
        return new Utils.Reader(R.raw.rscont, shift, len);
    }


    class Article extends ModePublication.ArticleBase
    {
    }

    public static class TabText extends ModePublication.TabTextBase
    {
        @Override
        public View onCreateView
                (LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState)
        {
            // Builds a list without item selection and fills it through the live mode's
            // refreshCurrent.
            lv = new ListView(inflater.getContext());
            lv.setBackgroundColor(Colors.c_mode_bg);
            lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
            lv.setOnScrollListener(this);

            ModeReasoning mode = ModeReasoning.instance();
            mode.refreshCurrent(lv);
            return lv;
        }

    }
    /**
     * Scroll callbacks do nothing here. calcItemScrollTo gives the row to bring into view, and a
     * negative value means none.
     */
    abstract class NavigateListAdapter extends BaseAdapter
            implements AbsListView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount)
        {
        }
        abstract int calcItemScrollTo();
    }
    class ArtsListAdapter extends NavigateListAdapter
    {
        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public int getCount()
        {
            return arts.length;
        }

        @Override
        public Object getItem(int position)
        {
            return arts[position];
        }

        @Override
        public long getItemId(int position)
        {
            // Ids come from datashift, so they stay stable across refreshes and differ only where
            // the offsets differ.
            return arts[position].datashift;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused only if it carries the itema id; any other view is
            // replaced.
            if (convertView == null || convertView.getId() != R.id.itema)
            {
                convertView = generateListItem(false);
            }
            CheckedTextView tview = convertView.findViewById(R.id.text_view);
            tview.setTextSize(App.getSizeFor(App.FF_PUBS));
            ModePublication.ArticleBase art = arts[position];
            tview.setText(art.title);
            // The article object itself handles clicks on its row.
            tview.setOnClickListener(art);
            return convertView;
        }

        int calcItemScrollTo()
        {
            return nav_to_art;
        }
    }
    static public class TabNavigate extends InnerFrag
    {
        NavigateListAdapter adapter;
        ListView lv = null;


        void sureItemVisible(int idx)
        {
            if (lv == null) return;
            // Scrolls idx to 35% of the screen height from the top and marks it checked in
            // single-choice mode.
            lv.smoothScrollToPositionFromTop(idx, (int)(Utils.screenHeight()*0.35f), 0);
            lv.setItemChecked(idx, true);
        }
        private void scrollToItem()
        {
            int idx = adapter.calcItemScrollTo();
            // A negative index, meaning no target article, skips scrolling.
            if (idx < 0) return;
            CP.post(50L, ()->sureItemVisible(idx));
        }

        @Override
        public void refresh()
        {
            // When setAdapter installs a new adapter it also scrolls, so the notify is skipped.
            // Otherwise only the data is refreshed.
            if (setAdapter()) return;
            adapter.notifyDataSetChanged();
        }
        private boolean setAdapter()
        {
            ModeReasoning mode = ModeReasoning.instance();
            if (adapter == null || !(adapter instanceof ArtsListAdapter))
            {
                // ArtsListAdapter is an inner class, so it is created on the live mode and reads
                // that mode's arts and nav_to_art.
                adapter = mode.new ArtsListAdapter();
                lv.setOnScrollListener(adapter);
                lv.setAdapter(adapter);
                scrollToItem();
                return true;
            }
            return false;
        }
        @Override
        public View onCreateView
                (LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState)
        {
            // lv must exist before setAdapter, which sets the listener and adapter on it.
            lv = new ListView(inflater.getContext());

            lv.setBackgroundColor(Colors.c_mode_bg);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setDivider(new ColorDrawable(Colors.makeGrayTextColor(0.7f)));
            lv.setDividerHeight(Utils.DpToPix(1.0f));
            setAdapter();
            return lv;
        }
    }

    /**
     * Single-page pager whose one page depends on article. navigate and select replace it with a
     * new instance on each switch.
     */
    class Adapter extends FragmentStatePagerAdapter
    {
        Adapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            if (article < 0) return new TabNavigate();
            return new TabText();
        }

        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return null;
        }
    }
}
