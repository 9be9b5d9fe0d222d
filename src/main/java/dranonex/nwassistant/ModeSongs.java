/*
 * Runs the songs screen: a pager with one text tab per song, a floating button that opens a number
 * pad to jump to a song, and a right drawer listing songs in titled groups. The current song lives
 * in App.settings.selected_s as a 1-based number, while pager tabs and list indexes are 0-based.
 * Jumps from the number pad, the drawer, entry-point bundles and page swipes all update that
 * number, and select() then syncs the title, button, tab layout and history. Hub events show or
 * hide the button, and navmode tracks whether the number pad is the active way of moving.
 */
package dranonex.nwassistant;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Objects;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.TextScroller;
import dranonex.nwassistant.drawables.IndicatorDrawable;
import dranonex.nwassistant.drawables.VectorDrawable;

public class ModeSongs extends ModeBase implements MainActivity.Nav, View.OnClickListener, GlobalEventHub.GlobalEventHandler
{
    /**
     * Loaded from App.getSongs() in onCreateView; index k holds song number k+1. It is null until
     * then, which getHistoryItem checks for.
     */
    ArrayList<Song> songs;
    private FloatingActionButton fb;
    /**
     * True while the number pad is, or is about to be, the way of choosing a song; the floating
     * button stays hidden then. It is saved and restored under "songsnav".
     */
    private boolean navmode = true;
    /**
     * Song number the drawer list was last drawn for, so setupRightMenu can tell when its bold
     * highlight is stale; -1 before the list is first built.
     */
    private int songidritemenu = -1;
    private MyListAdapter lva = null;

    public static ModeSongs instance()
    {
        // Returns the shared current mode only when it is a songs screen, otherwise null.
        if(self != null && self.get() instanceof ModeSongs)
            return (ModeSongs) self.get();
        else
            return null;
    }

    @Override
    public void onClick(View v)
    {
        navigate();
    }
    private void onTabSelected(int position)
    {
        // While App.willBeTabindex is non-negative, page changes leave the stored song alone and
        // only the title is redrawn.
        if(App.willBeTabindex < 0)
        {
            // Pages are 0-based and song numbers 1-based, so page 0 stores song 1.
            int st = position + 1;
            if (st != App.settings.selected_s)
                App.settingsChanged();
            App.settings.selected_s = st;
        }
        updateTitle();
    }

    @Override
    public boolean onBackPressed(boolean is_ctr)
    {
        // With is_ctr set the press is left unhandled (false). Otherwise the screen navigates away
        // with navto(null) and consumes it.
        if(is_ctr)
            return false;
        MainActivity.navto(null);
        return true;
    }
    @Override
    public void updateMenu(Menu menu)
    {
        MainActivity.inst.getMenuInflater().inflate(R.menu.songs_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_note);
        // Gives the notes item a vector icon only when the inflated menu supplies none.
        if(item.getIcon() == null) item.setIcon(new VectorDrawable(V.note, Colors.c_text_on_main));
        onUpdateMenu(menu);
    }
    public boolean handleMenu(MenuItem item)
    {
        int i = item.getItemId();
        if(i == R.id.menu_note)
        {
            // Toggles the notes setting and redraws the open tabs through refresh() so they pick
            // it up at once.
            App.settings.notes = !App.settings.notes;
            App.settingsChanged();
            refresh();
            return true;
        }

        return MainActivity.Nav.super.handleMenu(item);
    }

    /**
     * Holds only the mode name, with no "gotostr", so onCreateView keeps navmode true and opens
     * the number pad.
     */
    public static Bundle buildEntryPoint()
    {
        Bundle b = new Bundle();
        b.putString("mode", "Songs");
        return b;
    }
    public boolean handleEntryPoint(Bundle b)
    {
        // A matching bundle must carry "gotostr" as a decimal song number, which Integer.parseInt
        // turns into the selection.
        if (Objects.equals(b.getString("mode", ""), "Songs"))
        {
            select(Integer.parseInt(b.getString("gotostr")));
            return true;
        }
        return false;
    }
    public  Bundle getReturnPoint()
    {
        Bundle b = buildEntryPoint();
        // Saved state supplies the base keys, then "songsnav" is forced false so returning does
        // not reopen the pad, and "cursong" records the song onCreateView will restore.
        onSaveInstanceState(b);
        b.remove("songsnav");
        b.putBoolean("songsnav", false);
        b.putInt("cursong", App.settings.selected_s);
        return b;
    }

    @Override
    public App.HistoryItem getHistoryItem()
    {
        if(songs == null) return null;
        App.HistoryItem it = new App.HistoryItem();
        // The selected number is 1-based, so song 5 is read from index 4. The description gives
        // the song number followed by its title in parentheses.
        it.desc = "Песня " + App.settings.selected_s + " (" + songs.get(App.settings.selected_s - 1).title() + ")";
        it.icon = V.lmsongs;
        it.iconname = "lmsongs";
        // Stored as text so handleEntryPoint and onCreateView can parse it back with
        // Integer.parseInt.
        it.gotostr = "" + App.settings.selected_s;
        return it;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("songsnav", navmode);
    }

    @Override
    public void selected()
    {
        MainActivity.navm_current = R.id.nav_songs;
        // The subscription mask lists exactly the bits onEvent tests.
        App.evthub.subscribe(this, GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_LITE_PANEL_SHOW|GlobalEventHub.GE_LITE_PANEL_HIDE|GlobalEventHub.GE_NUMBERPAD_HIDE);
        App.findOtherTranslations();
        // Caches the pixel size of the songs font setting.
        App.fnpixsize_cm = Utils.SpToPix(App.getSizeFor(App.FF_SONGS));
        // Uses the songs screen's own colour only when s_owncolor is set, else the shared colour.
        Colors.set_mode_color(App.settings.s_owncolor ? App.settings.s_col : App.settings.all_c);
        setSysColor();
    }

    /**
     * Builds the row used for both group and child entries of the drawer list. The adapter reuses
     * a recycled view only when its id is R.id.itema, and the update methods find the text through
     * R.id.title.
     */
    private static LinearLayout generateNavItem()
    {
        LinearLayout li = new LinearLayout(MainActivity.inst);
        li.setId(R.id.itema);
        AbsListView.LayoutParams p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        li.setLayoutParams(p);
        li.setPadding(Utils.const_dp2pix20,0,0,0);
        li.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(MainActivity.inst);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        title.setPadding(Utils.const_dp2pix5,Utils.const_dp2pix5,Utils.const_dp2pix5,Utils.const_dp2pix5);
        title.setMinHeight(Utils.DpToPix(50));
        title.setId(R.id.title);
        li.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (App.settings.nightmode)
        {
            li.setBackgroundColor(0xFF2F2F2E);
            title.setTextColor(0xFFFFFFFF);
        }
        else
        {
            li.setBackgroundColor(0xFFFFFFF0);
            title.setTextColor(0xFF000000);
        }

        return li;
    }
    public boolean setupRightMenu(LinearLayout menu)
    {
        // With no menu container there is nothing to build, but true is still returned.
        if(menu == null) return true;
        // The drawer list already exists, so it is not rebuilt. It is invalidated only when the
        // song has changed since it was drawn, so the bold row and group follow the selection.
        if(lva != null && menu.findViewById(R.id.songsnav) != null)
        {
            if(songidritemenu != App.settings.selected_s)
            {
                lva.notifyDataSetInvalidated();
                songidritemenu = App.settings.selected_s;
            }
            return true;
        }

        menu.removeAllViews();

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) menu.getLayoutParams();
        // The drawer is as wide as the larger of 330dp and half the screen. For example, on a
        // 1080px screen at density 3, 990px beats 540px.
        params.width = Math.max(Utils.DpToPix(330), Utils.screenWidth()/2);
        menu.setLayoutParams(params);

        LinearLayout t = new LinearLayout(menu.getContext());
        t.setId(R.id.songsnav);
        t.setOrientation(LinearLayout.VERTICAL);
        int bgcolor = App.settings.nightmode ? 0xFF333333 : 0xFFDDDDDD;
        t.setBackgroundColor(bgcolor);
        t.setPadding(Utils.DpToPix(2), 0, Utils.DpToPix(2), 0);

        ExpandableListView lv = new ExpandableListView(menu.getContext());
        t.addView(lv);

        lv.setIndicatorBounds(0, Utils.DpToPix(25));
        MainActivity.inst.ChangeEdgeEffect(lv, Colors.c_mode_main);
        lv.setAdapter(lva = new MyListAdapter());
        // The child id is the song's own id, passed to select as the song number, and the drawer
        // closes after the jump.
        lv.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            select((int)id);
            MainActivity.inst.drawer.closeDrawers();
            return true;
        });
        // The group indicator takes a text colour derived from the panel background; dividers
        // blend 30% from the mode background toward its text colour.
        lv.setGroupIndicator(new IndicatorDrawable(Colors.makeTextColor(bgcolor)));
        ColorDrawable divider = new ColorDrawable(Colors.lerpColor(Colors.c_mode_bg, Colors.makeTextColor(Colors.c_mode_bg), 0.3f));
        lv.setDivider(divider);
        lv.setChildDivider(divider);
        lv.setDividerHeight(Utils.DpToPix(1));

        menu.addView(t);

        // Records the song this fresh list shows, for the stale check above.
        songidritemenu = App.settings.selected_s;

        return true;
    }
    public void refresh()
    {
        flistRefresh();
    }

    public int fontSize()
    {
        return App.getSizeFor(App.FF_SONGS);
    }
    /**
     * Closes drawers, hides the floating button and opens the number pad, limited to the number of
     * songs, with select(int) as the callback. When the pad later hides, onEvent shows the button
     * again and clears navmode.
     */
    private void navigate()
    {
        MainActivity.inst.drawer.closeDrawers();
        navmode = true;
        fb.hide();
        showNumpad(getString(R.string.s_songs_seltitle), songs.size(), this::select);
    }
    /**
     * Bits match the subscription mask. The GE_LITE_PANEL_HIDE|GE_NUMBERPAD_HIDE check is last,
     * so when it is present the button ends up shown and numpad mode ends.
     */
    public void onEvent(int ev)
    {
        if((ev & (GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_LITE_PANEL_SHOW)) != 0)
            fb.hide();
        if((ev & (GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_LITE_PANEL_HIDE)) != 0)
        {
            if(!navmode) fb.show();
        }
        if((ev & (GlobalEventHub.GE_LITE_PANEL_HIDE|GlobalEventHub.GE_NUMBERPAD_HIDE)) != 0)
        {
            fb.show();
            navmode = false;
        }
    }
    /**
     * Any explicit jump ends number-pad mode; settingsChanged is raised only when the number
     * really changes.
     */
    private void select(int songno)
    {
        navmode = false;
        if(songno != App.settings.selected_s) App.settingsChanged();
        App.settings.selected_s = songno;
        select();
    }
    /**
     * Syncs the screen to App.settings.selected_s. The title and button are updated, and the
     * layout follows the stabs setting. With stabs on, tabs are capped at 60dp and the pager sits
     * below a 48dp tab strip plus the toolbar. With it off, tabs are uncapped and the pager sits
     * just under the toolbar. Finally the 0-based tab is selected and a history point is stored.
     */
    private void select()
    {
        updateTitle();
        // fb is assigned only in onCreateView, so calls made before the view exists skip the
        // button.
        if(fb != null)
        {
            fb.show();
            fb.setOnClickListener(this);
        }
        if(App.settings.stabs)
        {
            tabSetMaxWidth(Utils.DpToPix(60));
            viewPagerTopMargin(Utils.const_dp2pix48 + MainActivity.toolbarHeight());
        }
        else
        {
            tabSetMaxWidth(-1);
            viewPagerTopMargin(MainActivity.toolbarHeight());
        }
        tabSelect(App.settings.selected_s - 1);
        MainActivity.storeHistoryPoint();
    }

    private void updateTitle()
    {
        String modeTitle = getString(R.string.s_songs);
        // Title text is "N title", for example "12 " followed by song 12's title.
        Song t = songs.get(App.settings.selected_s - 1);
        String s = App.settings.selected_s + " " + t.title();
        TextBuilder.ClickableText ct = new TextBuilder.ClickableText();
        ct.appendWithSpecialWords(null, s);
        // Bolds only the song number, which ends at the first space the title string always
        // contains.
        ct.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.indexOf(' '), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSet(modeTitle, ct);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without saved state, the fragment arguments are read instead, so restored state and
        // entry-point bundles share the keys "songsnav", "cursong" and "gotostr".
        if(savedInstanceState == null)
            savedInstanceState = getArguments();
        navmode = true;
        if(savedInstanceState != null)
        {
            // A missing "songsnav" keeps the default of opening the number pad.
            navmode = savedInstanceState.getBoolean("songsnav", true);
            int prev = App.settings.selected_s;
            App.settings.selected_s = savedInstanceState.getInt("cursong", App.settings.selected_s);
            // A "gotostr" overrides "cursong" and skips the pad. For example, "12" selects song 12
            // with navmode false.
            String str = savedInstanceState.getString("gotostr", null);
            if(str != null)
            {
                App.settings.selected_s = Integer.parseInt(str);
                navmode = false;
            }
            // settingsChanged fires only if the restored number differs from the previous one.
            if(prev != App.settings.selected_s)
                App.settingsChanged();
        }

        songs = App.getSongs();
        View rootView = inflater.inflate(R.layout.fragment_songs, container, false);
        // The pager starts on index selected_s - 1, matching the restored song.
        baseSetup(rootView, new ModeSongs.Adapter(getChildFragmentManager()),App.settings.selected_s - 1);
        fb = rootView.findViewById(R.id.gotoc);
        colorize(fb, V.numpad);

        // Only page selection matters; each one is routed to onTabSelected to store the song and
        // refresh the title.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float off, int poffs){}
            @Override
            public void onPageSelected(int position) {onTabSelected(position);}
            @Override
            public void onPageScrollStateChanged(int state){}
        });
        select();

        // Still in number-pad mode after restoration, so the pad is opened through CP.post rather
        // than inline.
        if(navmode)
        {
            CP.post(this::navigate);
        }

        return rootView;
    }
    /**
     * One TabText per song; position i shows songs[i], and the tab label is i+1.
     */
    class Adapter extends FragmentStatePagerAdapter
    {
        Adapter(FragmentManager fm)
        {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int i)
        {
            ModeSongs.TabText f = new ModeSongs.TabText();
            f.songindex = i;
            return f;
        }

        @Override
        public int getCount()
        {
            return songs.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return "" + (position+1);
        }
    }
    /**
     * Shows the text of one song in a scrollable tab. songindex is 0-based and is saved under "i"
     * so a fragment recreated by the system finds its song again.
     */
    public static class TabText extends InnerFrag
    {
        int songindex = -1;
        BibleTextView tv = null;
        @Override public void refresh()
        {
            // Re-renders only tabs whose view exists.
            if(tv != null) ModeSongs.instance().songs.get(songindex).setup(tv, null);
        }
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.tab_text, container, false);
            tv = rootView.findViewById(R.id.tab_textview);
            // Only a recreated fragment, still at -1, takes the index from saved state. An index
            // set by the pager adapter is kept.
            if(songindex < 0 && savedInstanceState != null)
            {
                songindex = savedInstanceState.getInt("i");
            }
            // Renders text only when no tab jump is pending or this tab is within one page of the
            // target. For example, with target 10, tabs 9 to 11 are filled and tab 8 is not.
            if(App.willBeTabindex < 0 || (Math.abs(App.willBeTabindex - songindex) <= 1) )
            {
                Song t = ModeSongs.instance().songs.get(songindex);
                if(tv != null) t.setup(tv, null);
            }
            TextScroller ts = rootView.findViewById(R.id.tab_text_s);
            // A newly created tab always starts scrolled to the top.
            ts.scrollTo(0,0);
            return rootView;
        }
        @Override
        public void onSaveInstanceState(@NonNull Bundle outState)
        {
            super.onSaveInstanceState(outState);
            outState.putInt("i", songindex);
        }
    }

    /**
     * Groups the songs for the drawer list using ranges read from raw resource dc3. Each group
     * covers an inclusive, 1-based range of song numbers.
     */
    class MyListAdapter extends BaseExpandableListAdapter
    {
        class Item
        {
            /**
             * The group's title TextView from the latest getGroupView call; update(boolean) needs
             * it set first.
             */
            TextView tt = null;
            ArrayList<Song> items = new ArrayList<>();
            final String title;
            int from;
            int to;
            Item(String t, int f, int f2)
            {
                title = t;
                from = f;
                to = f2;
                // Copies the inclusive range into 0-based indexes. For example, from 11 to 25
                // takes songs 10 through 24, which is 15 children.
                for(int i = f-1; i<f2; i++)
                    items.add(songs.get(i));
            }

            int itemsCount()
            {
                return to - from + 1;
            }
            Song getItem(int i)
            {
                return items.get(i);
            }
            void update(boolean expanded)
            {
                TextBuilder.ClickableText ct = new TextBuilder.ClickableText();
                ct.appendWithSpecialWords(App.bible(App.TR_NWT),title);

                // Skips the title and " (" so the colour span starts at the first digit. With
                // title "Abc", the text "Abc (1–10)" is coloured from index 5 to 9, which leaves
                // out the closing bracket.
                int i = ct.length() + 2;
                ct.append(" (").append(String.valueOf(from)).append("–").append(String.valueOf(to)).append(")");
                int color = App.settings.nightmode ? 0xFFFFDE8A : 0xFF664900;
                ct.setSpan(new ForegroundColorSpan(color), i, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The whole group header is bold when the current song falls inside its range.
                if (App.settings.selected_s >= from && App.settings.selected_s <= to)
                    ct.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                tt.setText(ct);
                tt.setTextSize(App.getSizeFor(App.FF_SONGS));
            }
            void update(LinearLayout v, int i)
            {
                final int d = items.get(i).id;
                // Child rows read "\tN. title", where N is the song's id, and are bold when that
                // id is the current song.
                TextBuilder.ClickableText ct = new TextBuilder.ClickableText("\t" + d + ". ");
                ct.appendWithSpecialWords(App.bible(App.TR_NWT), items.get(i).title());
                if(App.settings.selected_s == d)
                    ct.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView tt = v.findViewById(R.id.title);
                tt.setText(ct);
                tt.setTextColor(App.settings.nightmode ? 0xffdddddd : 0xff333333);
                // Child text is 80% of the songs font size.
                tt.setTextSize(App.getSizeFor(App.FF_SONGS) * 0.8f);
            }
        }
        ArrayList<Item> items = new ArrayList<>();
        MyListAdapter()
        {
            // Reads records of a byte giving the last song number of a group, followed by its
            // title; a zero byte ends the list. Each group starts one past the previous end. For
            // example, 10,"A",25,"B",0 gives the groups 1–10 and 11–25.
            Utils.Reader rd = new Utils.Reader(R.raw.dc3);
            int from = 1;
            while (true)
            {
                final int to = rd.readByte();
                if(to == 0)
                    break;
                items.add(new Item(rd.readString8(null), from, to));
                from = to+1;

            }
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return items.get(groupPosition).itemsCount();
        }

        @Override
        public int getGroupCount()
        {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Child ids are song ids, which the click listener uses directly as song numbers.
            return items.get(groupPosition).items.get(childPosition).id;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            LinearLayout li;
            // Reuses the recycled row only when it was built by generateNavItem, checked through
            // its id.
            if(convertView != null && convertView.getId() == R.id.itema)
                li = (LinearLayout)convertView;
            else
                li = generateNavItem();

            // The TextView must be stored before update(isExpanded) draws into it.
            items.get(groupPosition).tt = li.findViewById(R.id.title);

            items.get(groupPosition).update(isExpanded);

            return li;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            LinearLayout li;
            if(convertView != null && convertView.getId() == R.id.itema)
                li = (LinearLayout)convertView;
            else
                li = generateNavItem();
            items.get(groupPosition).update(li, childPosition);

            return li;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return items.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return items.get(groupPosition).getItem(childPosition);
        }
    }
}
