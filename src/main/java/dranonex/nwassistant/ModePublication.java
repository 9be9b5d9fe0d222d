/*
 * Abstract base for the Insight and Reasoning reading modes. It keeps an array of article entries,
 * each of which lazily parses its slice of content into a cached ArticleCore. An article index of
 * -1 means no article is open and the navigation view is shown. The text tab reports scroll
 * position back as a 1-based paragraph counter in the info panel, and navigateTo drives scrolling
 * to a saved state or paragraph. Global menu and panel events toggle the add-bookmark button.
 * Locations are written as mode/article/paragraph strings and parsed back by buildEntryPointTo and
 * parseBookmark.
 */
package dranonex.nwassistant;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

import dranonex.nwassistant.popups.NewBookmark;

public abstract class ModePublication extends ModeBase implements MainActivity.Nav, GlobalEventHub.GlobalEventHandler {
    private TextView info;
    FloatingActionButton fbaddbm;
    ArticleCore curcore;
    /**
     * Index into arts of the open article, or -1 while the navigation view is shown.
     */
    int article = -1;
    int nav_to_art = -1;
    /**
     * Last paragraph number shown in the info panel; -1 means the panel was reset and must be made
     * visible on the next setInfo.
     */
    private int previnfo = -1;
    boolean isMustHideAllFbs = false;
    private final String mstr;
    /**
     * Set by trSelected so the list is refreshed once the menu or panel that was hiding the FABs
     * closes.
     */
    private boolean refr = false;
    ArticleBase[] arts = null;

//---------------------------------------------------------------

    class ArticleBase implements View.OnClickListener {
        /**
         * Soft reference lets the parsed article be collected under memory pressure; load rebuilds
         * it on demand.
         */
        SoftReference<ArticleCore> core;
        public String title;
        /**
         * Start offset of this article's data in the content; select(ArticleBase) also uses it to
         * identify the entry.
         */
        int datashift = -1;

        @Override
        public void onClick(View v) {
            ModePublication.this.select(this);
        }

        /**
         * Returns the cached core if it is still alive, otherwise reads len units starting at
         * datashift; if openCont returns null, nothing is cached and null is returned.
         */
        final ArticleCore load(int len) {
            ArticleCore r = (core != null ? core.get() : null);
            if (r == null) {
                Utils.Reader br = openCont(datashift, len);
                if (br != null) {
                    r = new ArticleCore();
                    // The cache is assigned before parsing, so the reference is set even while
                    // r.load is still filling the object.
                    core = new SoftReference<>(r);
                    r.load(br);
                }
            }
            return r;
        }
    }

    //---------------------------------------------------------------

    abstract Utils.Reader openCont(int pos, int len);

    abstract protected void select(int i);

    protected abstract void refreshCurrent(ListView lv);

    //---------------------------------------------------------------
    void setupCurCore() {
        // Length is the gap to the next article's offset (offsets 100 and 250 give 150); the last
        // article has no successor and passes -1. Requires arts to be set and article to be in
        // range.
        if (article == arts.length - 1)
            curcore = arts[article].load(-1);
        else
            curcore = arts[article].load(arts[article + 1].datashift - arts[article].datashift);
    }

    //---------------------------------------------------------------
    public static abstract class TabTextBase extends InnerFrag implements AbsListView.OnScrollListener {
        ListView lv = null;
        int curpar = 0;
        /**
         * List position still to be reached by a programmatic scroll, or -1 when none is pending.
         */
        int needscrolltoitem = -1;

        /**
         * Fallback for a smooth scroll that has not arrived after time ms: it jumps straight to
         * the target. Paragraphs are 1-based, so item 4 reports paragraph 5.
         */
        final void startScrollWatchdog(final int wat, int time) {
            needscrolltoitem = wat;
            CP.post(time, () -> {
                if (needscrolltoitem >= 0) {
                    lv.setSelection(needscrolltoitem);
                    curpar = needscrolltoitem + 1;
                    pubinst().setInfo(curpar);
                    needscrolltoitem = -1;
                }
            });
        }

        public void refresh() {
            // List state is saved and restored around the refresh so the scroll position survives
            // the content rebuild.
            final Parcelable pos = lv.onSaveInstanceState();
            pubinst().refreshCurrent(lv);
            lv.onRestoreInstanceState(pos);
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops while a target is still pending, the snap to the target is
            // posted rather than done inside the callback.
            if (needscrolltoitem >= 0) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    CP.post(() -> {
                        // Checked again because onScroll or the watchdog may have cleared the
                        // target before this runs.
                        if (needscrolltoitem < 0) return;
                        view.setSelection(needscrolltoitem);
                        curpar = needscrolltoitem + 1;
                        pubinst().setInfo(curpar);
                        needscrolltoitem = -1;
                    });
                }
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Reaching the pending target through normal scrolling clears it, so the watchdog and
            // idle handler do nothing.
            curpar = firstVisibleItem + 1;
            pubinst().setInfo(curpar);
            if (firstVisibleItem == needscrolltoitem)
                needscrolltoitem = -1;
        }
    }

//---------------------------------------------------------------

    private String currentLocation() {
        // For mstr "Insight", article 3 and paragraph 12 this gives "Insight/3/12", the same form
        // buildEntryPointTo parses.
        return mstr + '/' + article + '/' + previnfo;
    }

    static int getDefTr() {
        // The saved translation is used only if it decodes and is visible; otherwise the first
        // visible one is used.
        final int i = Bible.decode(App.settings.pubtr);
        if (i >= 0 && App.isVisibleTr(i)) return i;
        return App.visibleTr(0);
    }

    @Override
    public int fontSize() {
        return App.getSizeFor(App.FF_PUBS);
    }

//---------------------------------------------------------------

    @Override
    public void refresh() {
        flistRefresh();
    }

    @Override
    public void selected() {
        // subscribe to the hide and unhide FAB events
        App.evthub.subscribe(this, GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_LITE_PANEL_SHOW|GlobalEventHub.GE_LITE_PANEL_HIDE);
        App.findOtherTranslations();
        App.fnpixsize_cm = Utils.SpToPix(App.getSizeFor(App.FF_PUBS));
        Colors.set_mode_color(App.settings.p_owncolor ? App.settings.p_col : App.settings.all_c);
        setSysColor();
    }

    private static ModePublication pubinst() {
        // self is dereferenced as a reference; null comes back when no mode is set or the current
        // mode is not a publication.
        if (self != null) {
            final ModeBase mb = self.get();
            if (mb instanceof ModePublication)
                return (ModePublication) mb;
        }
        return null;
    }

    public static Bundle buildEntryPointTo(final String dat) {
        // "Reasoning/5/7" yields mode "Reasoning", art 5, par 7. Insight entries give null while
        // ModeInsight.isAvailable <= 0, and unknown prefixes give null. Missing or non-numeric
        // tokens throw.
        final StringTokenizer st = new StringTokenizer(dat, "/");
        final String mod = st.nextToken();
        final Bundle r = new Bundle();
        if (mod.startsWith("Insight")) {
            if (ModeInsight.isAvailable <= 0) {
                return null;
            }
            r.putString("mode", "Insight");
        } else if (mod.startsWith("Reasoning")) {
            r.putString("mode", "Reasoning");
        } else
            return null;
        r.putInt("art", Integer.parseInt(st.nextToken()));
        r.putInt("par", Integer.parseInt(st.nextToken()));
        return r;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.remove("art");
        outState.putInt("art", article);
        // An open article saves list scroll state and paragraph; otherwise the pending navigation
        // target is saved instead.
        if (article >= 0) {
            final TabTextBase ttb = findTextTab();
            final ListView lv = (ttb != null ? ttb.lv : null);
            if (lv != null) {
                outState.putParcelable("lv", lv.onSaveInstanceState());
                outState.putInt("par", ttb.curpar);
            }
        } else {
            outState.putInt("nav", nav_to_art);
        }
    }

    final void setInfo(final int inf) {
        // The view is touched only when the number changes; the first value after a reset also
        // makes the panel visible.
        if (previnfo != inf) {
            info.setText("" + inf);
            if (previnfo < 0) {
                info.setVisibility(View.VISIBLE);
            }
            previnfo = inf;
        }
    }

    @Override
    public boolean handleMenu(MenuItem item) {
        return MainActivity.Nav.super.handleMenu(item);
    }

    final void onChangeArticle() {
        MainActivity.inst.invalidateOptionsMenu();
        MainActivity.inst.updateRiteMenu();
        updateVisibilityOfFBs();
        info.setVisibility(article < 0 ? View.GONE : View.VISIBLE);
        // Resetting previnfo lets the next setInfo make the panel visible again after it was
        // hidden here.
        if (article < 0) {
            previnfo = -1;
            info.setVisibility(View.GONE);
        }
        // The history point is stored after article and panel state have been updated.
        MainActivity.storeHistoryPoint();
    }

    ModePublication(final String mstr) {
        this.mstr = mstr;
    }

    void updateVisibilityOfFBs() {
        // The hide flag overrides everything; otherwise the button appears only while an article
        // is open.
        if (isMustHideAllFbs) {
            hide(fbaddbm);
        } else {
            if (article >= 0) {
                show(fbaddbm);
            } else {
                hide(fbaddbm);
            }
        }
    }

    @Override
    void baseSetup(View v, PagerAdapter prox, int pos) {
        super.baseSetup(v, prox, pos);
        fbaddbm = v.findViewById(R.id.addbookmark);
        colorize(fbaddbm, V.addbookmark);
        // The location is read at click time, so the bookmark records the current article and
        // paragraph.
        fbaddbm.setOnClickListener(view -> NewBookmark.exec(currentLocation()));
        info = v.findViewById(R.id.info);
        makeInfoPanel(info);
    }

//---------------------------------------------------------------

    @Override
    public void onEvent(int bit) {
        // getTag recomputes the default translation and caches it; getCurTr returns that cached
        // value, which is 0 until getTag has run.
        final View trView = onEventBase(bit, new LazyTr() {
            int curdeftr = 0;

            public int getTag() {
                return curdeftr = getDefTr();
            }

            public int getCurTr() {
                return curdeftr;
            }
        });
        if (trView != null) {
            // Toggling this option saves the setting and rebuilds the text.
            addTrOpt(trView, App.settings.hideinessential, R.string.s_pup_opt1, sh -> {
                App.settings.hideinessential = sh;
                App.settingsChanged();
                refresh();
            });
        }
        // hide all FABs
        if ((bit & (GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_LITE_PANEL_SHOW)) != 0) {
            isMustHideAllFbs = true;
            updateVisibilityOfFBs();
        }
        // unhide all FABs
        if ((bit & (GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_LITE_PANEL_HIDE)) != 0) {
            isMustHideAllFbs = false;
            // Performs the refresh deferred by trSelected, then clears the flag.
            if (refr) flistRefresh();
            refr = false;
            updateVisibilityOfFBs();
        }
    }

//---------------------------------------------------------------

    @Override
    public boolean setupRightMenu(final LinearLayout mainView) {
        // Without an open article the base menu is set up with no view and false is returned.
        if (article < 0) {
            super.setupRightMenuBase(null);
            return false;
        }
        return super.setupRightMenuBase(mainView);
    }

    @Override
    protected void trSelected(final int pos) {
        // The refresh is deferred through refr, and the FABs stay hidden until the next hide
        // event.
        refr = true;
        isMustHideAllFbs = true;
        App.settings.pubtr = Bible.encode(pos);
        App.settingsChanged();
        MainActivity.inst.drawer.closeDrawers();
        updateVisibilityOfFBs();
        MainActivity.navto(getReturnPoint());
    }

//---------------------------------------------------------------

    void navigate(int article) {
        // article is cleared so the navigation view shows, and the requested article is kept in
        // nav_to_art.
        this.article = -1;
        this.nav_to_art = article;
        MainActivity.inst.drawer.closeDrawers();
        tabSetMaxWidth(-1);
        viewPagerTopMargin(MainActivity.toolbarHeight());
        tbApply();
        onChangeArticle();
    }

    private void select(final ArticleBase a) {
        int j = -1;
        // Entries are matched by data offset; if no entry matches, the navigation view opens.
        for (int i = 0; i < arts.length; i++) {
            if (a.datashift == arts[i].datashift) {
                j = i;
                break;
            }
        }
        if (j < 0)
            navigate(-1);
        else
            select(j);
    }

    void navigateTo(final Bundle bun, int par) {
        // A positive par asks for a paragraph scroll, unless the bundle carries saved list state
        // or a paragraph.
        boolean next = (par > 0);
        if (bun != null) {
            final Parcelable np = bun.getParcelable("lv");
            final int ncp = bun.getInt("par", -1);
            // Saved list state wins over a saved paragraph, and either one cancels the par
            // request.
            if (np != null || ncp > 0) {
                next = false;
                // The lambda returns false while no text tab list exists and true once it has
                // acted.
                CP.tryn(() -> {
                    final TabTextBase ttb = findTextTab();
                    final ListView lv = (ttb != null ? ttb.lv : null);
                    if (lv != null) {
                        if (np != null) {
                            lv.onRestoreInstanceState(np);
                        } else if (ncp > 0) {
                            final int fvi = lv.getFirstVisiblePosition();
                            if (fvi != ncp - 1) {
                                // ncp is a 1-based paragraph, so list index ncp-1 is the target;
                                // no scroll when it is already first visible.
                                ttb.startScrollWatchdog(ncp - 1, 200);
                                lv.smoothScrollToPositionFromTop(ttb.needscrolltoitem, 0);
                            }
                        }
                        return true;
                    }
                    return false;
                });
            }
        }
        if (next) {
            CP.tryn(() -> {
                final TabTextBase ttb = findTextTab();
                final ListView lv = (ttb != null ? ttb.lv : null);
                if (lv != null) {
                    final ArticleCore.PageData mpd = (ArticleCore.PageData) lv.getTag();
                    if (mpd != null) {
                        // Maps the paragraph number to a list position; a negative result means it
                        // was not found and nothing scrolls.
                        final int position = mpd.findPageItem(par);
                        if (position >= 0 && lv.getFirstVisiblePosition() != position) {
                            ttb.startScrollWatchdog(position, 300);
                            // The smooth scroll starts after 100 ms; the 300 ms watchdog snaps to
                            // the target if it has not been reached by then.
                            CP.post(100L, () -> lv.smoothScrollToPositionFromTop(position, 0));
                        }
                    }
                    return true;
                }
                return false;
            });
        }
    }

    private TabTextBase findTextTab() {
        // Returns the first live text tab in flist, skipping cleared references.
        for (WeakReference<InnerFrag> ref : flist) {
            final InnerFrag inf = ref.get();
            if (inf != null) {
                if (inf instanceof TabTextBase) {
                    return (TabTextBase) inf;
                }
            }
        }
        return null;
    }

    /**
     * st must already be past the mode token. A header line, the bold article name and the
     * paragraph suffix are appended to ssb, and only the part from the name on is returned, e.g.
     * name plus " (абзац 7)". Other prefixes leave ssb untouched and return null.
     */
    public static String parseBookmark(SpannableStringBuilder ssb, final String dat, StringTokenizer st) {
        if (dat.startsWith("Insight")) {
            ssb.append("Понимание Писания\n");
            final int i0 = ssb.length();
            ssb.append(ModeInsight.getArtName(Integer.parseInt(st.nextToken())));
            ssb.setSpan(new StyleSpan(Typeface.BOLD), i0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" (абзац ").append(st.nextToken()).append(')');
            return ssb.subSequence(i0, ssb.length()).toString();
        } else if (dat.startsWith("Reasoning")) {
            ssb.append("Рассуждение\n");
            final int i0 = ssb.length();
            ssb.append(ModeReasoning.getArtName(Integer.parseInt(st.nextToken())));
            ssb.setSpan(new StyleSpan(Typeface.BOLD), i0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" (абзац ").append(st.nextToken()).append(')');
            return ssb.subSequence(i0, ssb.length()).toString();
        }
        return null;
    }
}
