/*
 * Shows the user's verse marks (notes) as a list whose first row is a filter header: a checkbox
 * for marks with neither note nor tags, plus a tag cloud whose counts `updateControls` recomputes
 * from `App.vmarks`. `MyListAdapter` builds one `ZamOne` per mark on a background thread, then its
 * `refresh` keeps only marks passing `isVisible` for the comma-separated active tags. Tapping a
 * mark row highlights it and shows the edit FAB, which hides itself after a short countdown driven
 * by posted `Hider` tickets. Pressing the FAB opens `VerseDialog` for the highlighted mark. The
 * dialog result comes back through `invoke`, which rebuilds the header and list.
 */
package dranonex.nwassistant;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.SmoothCheckBox;
import dranonex.nwassistant.ctls.tagview.Tag;
import dranonex.nwassistant.ctls.tagview.TagView;
import dranonex.nwassistant.popups.VerseDialog;

public class ModeZam extends ModeBase implements MainActivity.Nav,
        View.OnClickListener, I.BoolResult {

    /**
     * Header row, inflated lazily by `getView` for position 0 and then reused; `checkboxes`,
     * `showopt0`, `showoptdesc0` and `tags` are found inside it, so they stay null until the list
     * first draws position 0, and `updateControls` depends on them.
     */
    private LinearLayout zamcp;

    private SmoothCheckBox showopt0;
    private TextView showoptdesc0;
    private LinearLayout checkboxes;
    private TagView tags;

    private FloatingActionButton fbedit;

    private ListView lv;
    private MyListAdapter adapter;

    /**
     * Returns the mode held in `self` only when it is a `ModeZam`; null if nothing is held or
     * another mode is current.
     */
    public static ModeZam instance()
    {
        if (self != null)
        {
            ModeBase mb = self.get();
            if (mb instanceof ModeZam)
                return (ModeZam) mb;
        }
        return null;
    }

    @Override
    public void onClick(View view)
    {
        // The description label acts as a second toggle for the same setting as the checkbox,
        // flipping it and setting the box with the extra `true` argument.
        if (view == showoptdesc0)
        {
            App.settings.zshowopt0 = !App.settings.zshowopt0;
            showopt0.setChecked(App.settings.zshowopt0, true);
        }
        else if (view == fbedit)
        {
            //showToolButtons resets highlite_id, so keep a copy
            long markId = highlite_id;
            // `verp` packs two values: the bits above 24 select the Bible passed to `App.bible`,
            // the low 24 bits go to the dialog, e.g. `(2<<24)|0x105` gives `App.bible(2)` and
            // `0x105`.
            if (markId != HIGHLITE_ID_NONE)
            {
                // Hiding first clears the row highlight and stops the auto-hide countdown before
                // the dialog opens.
                showToolButtons(false);
                App.VerseMark vm = App.findMarkedById(markId);
                if (vm != null)
                {
                    Bible bible = App.bible(vm.verp >> 24);
                    new VerseDialog(this).exec(bible, vm.verp & 0xffffff, markId);
                }
            }
        }
    }

    @Override
    public void invoke(boolean value)
    {
        // Only a false result rebuilds the header counts and the list; true leaves the screen as
        // it is.
        if (!value)
            refresh();
    }

    @Override
    public void refresh()
    {
        updateControls(true);
    }

    @Override
    public boolean onBackPressed(boolean inner) //return true if processed
    {
        // Inner back presses are left to others; the outer one leaves this mode through
        // `navto(null)`.
        if (inner)
            return false;
        MainActivity.navto(null);
        return true;
    }

    @Override
    public void updateMenu(Menu menu)
    {
        MainActivity.inst.getMenuInflater().inflate(R.menu.zam_menu, menu);
        onUpdateMenu(menu);
    }


    /**
     * The "mode" key names this screen; `getReturnPoint` adds this fragment's saved state onto the
     * same bundle.
     */
    public static Bundle buildEntryPoint()
    {
        Bundle bundle = new Bundle();
        bundle.putString("mode", "Zam");
        return bundle;
    }

    @Override
    public Bundle getReturnPoint()
    {
        Bundle bundle = buildEntryPoint();
        onSaveInstanceState(bundle);
        return bundle;
    }

    @Override
    public void selected()
    {
        MainActivity.navm_current = R.id.nav_zametki;
        // Uses the mode's own color when `z_owncolor` is set, otherwise the shared color.
        Colors.set_mode_color(App.settings.z_owncolor ? App.settings.z_col : App.settings.all_c);
        setSysColor();
    }

    @Override
    public int fontSize()
    {
        return App.getSizeFor(App.FF_BIBLE_TEXT);
    }

    private void updateTitle()
    {
        titleSet(getString(R.string.s_zametki), null);
    }

    /**
     * Recounts how many marks use each tag, updates the bare-marks label, prunes unused tags and
     * optionally rebuilds the list; it needs the header views, so it runs only after position 0
     * has been drawn.
     */
    private void updateControls(boolean updateAdapter)
    {
        boolean refilter = false;
        int ncZerotags = 0;

        if (App.vmarks.size() != 0)
        {
            checkboxes.setVisibility(View.VISIBLE);

            // Snapshots each tag's previous count and zeroes it, keyed by text, so the recount
            // below starts from scratch and changes can be detected.
            HashMap<String, ZamTag> tgs = new HashMap<>();
            for (Tag t : tags.getTags()) {
                ZamTag zt = (ZamTag) t;
                zt.prevcount = zt.count;
                zt.count = 0;
                tgs.put(zt.text, zt);
            }

            // Tags that exist in `App.vmarkstags` but have no chip yet get one with count 0.
            for (String xt : App.vmarkstags)
            {
                if (!tgs.containsKey(xt))
                {
                    ZamTag nt = new ZamTag(xt);
                    tags.addTag(nt);
                    tgs.put(xt, nt);
                }
            }

            // Marks with an empty note and no tags are counted only for the checkbox label. E.g.
            // three marks, one bare and two tagged "a", give label "(1)" and tag a count 2.
            for (App.VerseMark vm : App.vmarks)
            {
                if (vm.zametko.isEmpty() && (vm.tags == null || vm.tags.length == 0))
                {
                    ncZerotags++;
                    continue;
                }

                if (vm.tags != null)
                {
                    for (String s : vm.tags)
                    {
                        ZamTag zt = tgs.get(s);
                        zt.count++;
                    }
                }
            }

            // Any count that differs from its snapshot makes the tag view re-filter rather than
            // only repaint.
            for (Tag t : tags.getTags())
            {
                ZamTag zt = (ZamTag) t;
                if (zt.prevcount != zt.count)
                {
                    refilter = true;
                    break;
                }
            }

            showoptdesc0.setText(getString(R.string.s_zam_show_0) + " (" + ncZerotags + ")");
            // Drops chips whose count fell to 0, per `ZamTag.needRemove`.
            tags.removeAllNeedRemove();
        }
        else
        {
            checkboxes.setVisibility(View.GONE);
            showoptdesc0.setText(getString(R.string.s_zam_show_0));
        }

        tags.invld(refilter);

        // The header setup in `getView` passes false so the adapter is not rebuilt while the list
        // is still drawing.
        if (updateAdapter)
        {
            adapter.refresh();
            adapter.notifyDataSetInvalidated();
        }
    }

//region ======================================= Hot button (FAB) helper =========

    private final static long HIGHLITE_ID_NONE = 0;
    /**
     * Id of the mark whose row was tapped last; `showToolButtons(false)` resets it to
     * `HIGHLITE_ID_NONE`, and `refresh` compares it against the visible marks.
     */
    private long highlite_id = -1;

    private View highlited_view;

    /**
     * Remaining ticks, about one second each, before the FAB hides; set to 3 whenever it is shown.
     */
    private int hidefbcooldown = 5;
    /**
     * Current countdown ticket: only the `Hider` stored here counts, so replacing or nulling it
     * turns every older posted one into a no-op.
     */
    private Hider hider = null;
    /**
     * Generation counter for `delayUpdateShowToolButtons`; only the runnable matching the latest
     * value acts.
     */
    private int updateShowButtonsTag = 0;

    /**
     * Each tick decrements, reposts while ticks remain and hides at zero. After a show (3 ticks)
     * it goes 2, 1, 0, hiding after about three seconds.
     */
    private void hiderEvent(Hider ticket)
    {
        if (hider == ticket)
        {
            hidefbcooldown--;

            if (hidefbcooldown > 0 && fbedit != null)
                CP.post(1000, hider);

            if (hidefbcooldown <= 0)
                delayUpdateShowToolButtons(false);
        }
    }

    /**
     * Defers the show/hide by 10 ms, and a later call cancels an earlier one. Calls that set the
     * counter to 5 and then 6 leave the first runnable seeing 5 ≠ 6, so it does nothing.
     */
    private void delayUpdateShowToolButtons(boolean show)
    {
        //Check situation after all pending events processed...
        updateShowButtonsTag++;
        CP.post(10, new Runnable()
        {
            // Captured when the runnable is built, i.e. right after the increment above.
            int tag = updateShowButtonsTag;
            public void run()
            {
                if (tag == updateShowButtonsTag)
                    showToolButtons(show);
            }
        });
    }

    private void showToolButtons(boolean show)
    {
        // Dropping the ticket here stops any running countdown in both branches; a show then
        // starts a fresh one.
        hider = null;

        if (show)
        {
            if (fbedit != null)
            {
                show(fbedit);
                fbedit.setOnClickListener(this);
                hidefbcooldown = 3;
                hider = new Hider();
                CP.post(1000, hider);
            }
        }
        else
        {
            if (fbedit != null)
                hide(fbedit);

            // Hiding the FAB also clears the highlight, both the stored id and the view's
            // activated state.
            if (highlite_id != HIGHLITE_ID_NONE)
            {
                highlite_id = HIGHLITE_ID_NONE;
                if (highlited_view != null)
                    highlited_view.setActivated(false);
            }
        }
    }

    /**
     * Posted countdown step; `hiderEvent` compares it by identity against `hider`.
     */
    private class Hider implements Runnable
    {
        public void run()
        {
            hiderEvent(this);
        }
    }

//endregion
//region ======================================= Event handlers implementation ===

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            getArguments();
        }

        View root = inflater.inflate(R.layout.fragment_zam, container, false);

        baseSetup(root, null, 0);

        //region ..................... ListView ..............

        lv = root.findViewById(R.id.lv);
        // The list takes the mode background and a 1 dp gray divider.
        lv.setBackgroundColor(Colors.c_mode_bg);
        lv.setDivider(new ColorDrawable(Colors.makeGrayTextColor(0.7f)));
        lv.setDividerHeight(Utils.DpToPix(1));
        adapter = new MyListAdapter();
        lv.setAdapter(adapter);

        // Posted so the scroll to the top happens after the list has attached its adapter.
        CP.post(() -> {
            lv.setSelection(0);
        });

        //endregion

        fbedit = root.findViewById(R.id.fbedit);
        colorize(fbedit, V.editnote);


        updateTitle();

        return root;
    }
//endregion

    class MyListAdapter extends BaseAdapter
    {
        /**
         * Rows in display order; index 0 always stands for the header, which `getView` replaces
         * with `zamcp`.
         */
        ArrayList<ZamOne> zams = new ArrayList<>();
        /**
         * Message row appended when no mark passes the filter; its text is fixed when the adapter
         * is built.
         */
        ZamOne infodummy;
        /**
         * Stays null until the background thread finishes; until then `refresh` shows a loading
         * row.
         */
        HashMap<App.VerseMark, ZamOne> verseMap = null;

        MyListAdapter()
        {
            infodummy = new ZamOne(null);

            // Builds the styled text for every mark off the UI thread, then swaps the map in on
            // the UI thread and rebuilds the rows.
            Thread th = new Thread()
            {
                public void run()
                {
                    HashMap<App.VerseMark, ZamOne> tempmap = new HashMap<>();
                    for (App.VerseMark vm : App.vmarks)
                        tempmap.put(vm, new ZamOne(vm));
                    MainActivity.inst.runOnUiThread(() -> {
                        verseMap = tempmap;
                        refresh();
                        notifyDataSetInvalidated();
                    });
                }
            };
            th.start();

            //Dummy has extra line top and segment with another styles
            infodummy.sb = new SpannableStringBuilder("\n\n");
            // With no marks at all, only the "nothing created yet" message is shown; otherwise it
            // explains the filter rules.
            if (App.vmarks.size() == 0)
            {
                infodummy.sb.append("Вы еще не создали ни одной записи (или все удалили). " +
                    "Для создания заметки, перейдите к Библии и долгим нажатием на нужный стих, вызовите диалог создания заметки.");
                //For text alignment and more lines spaced, reserve pre-space from 2 chars
                infodummy.sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        2, infodummy.sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
            {
                infodummy.sb.append("Ни одна запись не удовлетворяет текущему критерию фильтрации.\n\n");

                // Start of the explanation part, which the spans below shrink to 0.8 and draw in
                // the alternate text color.
                int start = infodummy.sb.length();
                infodummy.sb.append("Записи без хэштегов или без заметок отображаются только при включении соответствующей галочки.\n");

                infodummy.sb.append("Записи с хэштегами отображаются только при включеннии соответствующих хэштегов или при выключении всех хэштегов. При включении одновременно двух и более хэштегов, будут отображены только те записи, которые содержат все включенные хэштеги.");

                //For text alignment and more lines spaced, reserve pre-space from 2 chars
                infodummy.sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        2, infodummy.sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                infodummy.sb.setSpan(new RelativeSizeSpan(0.8f),
                        start, infodummy.sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                infodummy.sb.setSpan(new ForegroundColorSpan(Colors.c_text_alt),
                        start, infodummy.sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            refresh();
        }

        /**
         * Rebuilds `zams` from `App.vmarks` and the active tags. If a highlight was set and its
         * mark is no longer visible, the FAB is hidden and the highlight cleared.
         */
        void refresh()
        {
            boolean resethl = highlite_id >= 0;

            // Keeps the existing header entry so position 0 stays the same object across
            // refreshes.
            final ZamOne cp = zams.size() > 0 ? zams.get(0) : null;

            zams.clear();
            //The first element will be updated manually later(see getView)
            zams.add(cp == null ? new ZamOne(null) : cp);

            if (verseMap != null)
            {
                // Active tags come from a comma-separated setting; an empty setting yields an
                // empty list for `isVisible`.
                ArrayList<String> tgs = new ArrayList<>();
                if (!App.settings.activetags.isEmpty())
                {
                    StringTokenizer st = new StringTokenizer(App.settings.activetags, ",");
                    while (st.hasMoreTokens())
                        tgs.add(st.nextToken());
                }

                for (App.VerseMark vm : App.vmarks)
                {
                    if (vm.isVisible(tgs))
                    {
                        // A mark object missing from the map, e.g. a new object with an existing
                        // id, gets a fresh entry, and the stale key with the same id is removed so
                        // the map does not keep old text.
                        ZamOne zo = verseMap.get(vm);
                        if (zo == null)
                        {
                            zo = new ZamOne(vm);

                            Enumeration<App.VerseMark> enu = Collections.enumeration(verseMap.keySet());
                            while (enu.hasMoreElements())
                            {
                                App.VerseMark vwas = enu.nextElement();
                                if (vwas.id == vm.id)
                                {
                                    verseMap.remove(vwas);
                                    break;
                                }
                            }

                            verseMap.put(vm, zo);
                        }

                        zams.add(zo);

                        if (resethl && vm.id == highlite_id)
                            resethl = false;
                    }
                }

                // Only the header was added, so no mark passed the filter and the message row is
                // shown.
                if (zams.size() == 1)
                    zams.add(infodummy);
            }
            else
            {
                //Is not fully loaded
                ZamOne loading = new ZamOne(null);

                //Dummy has extra line top and segment with another styles
                loading.sb = new SpannableStringBuilder("\n\n");
                loading.sb.append("Загрузка...");
                //For text alignment and more lines spaced, reserve pre-space from 2 chars
                loading.sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        2, loading.sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                zams.add(loading);
            }

            if (resethl)
                showToolButtons(false);
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public long getItemId(int position)
        {
            ZamOne zo = zams.get(position);
            // Mark rows use the mark id; the message and loading rows (vm null, text set) use
            // `vmarks_idpool + 1000`; the header (no text) uses 0.
            return zo.vm == null ?
                    (zo.sb == null ? 0 : App.vmarks_idpool + 1000) :
                    zo.vm.id;
        }

        @Override
        public int getCount()
        {
            return zams.size();
        }
        @Override
        public Object getItem(int position)
        {
            return zams.get(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            // -2 equals `AdapterView`'s header/footer view type, which the list does not recycle,
            // so the cached header view is never handed to mark rows.
            return position == 0 ? -2 : 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            if (position == 0)
            {
                // The header is inflated once and cached; later calls return the same view.
                if (zamcp == null)
                {
                    LayoutInflater li = LayoutInflater.from(parent.getContext());
                    zamcp = (LinearLayout) li.inflate(R.layout.zam_item_cp, null);

                    int ownComputedTextColor = Colors.makeTextColor(Colors.c_mode_bg);

                    checkboxes = zamcp.findViewById(R.id.checkboxes);
                    showopt0 = zamcp.findViewById(R.id.show_opt_0);
                    ModeBase.colorize(showopt0);
                    showoptdesc0 = zamcp.findViewById(R.id.opt_desc_0);
                    showoptdesc0.setOnClickListener(ModeZam.this);
                    showoptdesc0.setTextColor(ownComputedTextColor);

                    // The stored state is set before the listener is attached, so this initial
                    // `setChecked` does not save settings or trigger a refresh.
                    CP.post(50, () -> {
                        showopt0.setChecked(App.settings.zshowopt0);
                        showopt0.setOnCheckedChangeListener((checkBox, isChecked) -> {
                            App.settings.zshowopt0 = isChecked;
                            updateControls(true);
                            App.settingsChanged();
                        });
                    });

                    tags = zamcp.findViewById(R.id.tags);
                    // A tap flips the tag's active state, stores it in `App`, refreshes the list
                    // and returns the new state to `TagView`.
                    tags.setOnTagClickListener((tag, position1) -> {
                        ZamTag tag2 = (ZamTag) tag;
                        boolean active = !tag2.isActive();
                        App.setVmarkTagActive(tag2.text, active);
                        updateControls(true);
                        return active;
                    });
                    // Seeds chips from all known tags; the `updateControls(false)` below counts
                    // them and prunes unused ones without touching the adapter mid-draw.
                    for (String tt : App.vmarkstags)
                    {
                        tags.addTag(new ZamTag(tt));
                    }

                    updateControls(false);

                    CP.post(50, () -> {
                        tags.invld(true);
                    });
                }
                return zamcp;
            }

            // Only a `BibleTextView` can be reused; any other recycled view is replaced.
            BibleTextView view2 = view == null || !(view instanceof BibleTextView)
                    ? new BibleTextView(getContext()) : (BibleTextView) view;

            // Only a newly created view gets the background setup and selector.
            if (view2 != view)
            {
                view2.colorize_bg = false;
                setActivatableSelector(view2, Colors.calcColorOnBg(-8847499, true));
            }

            final ZamOne zo = zams.get(position);

            view2.setText(zo.sb);
            App.setupFont(view2, App.FF_BIBLE_TEXT|App.FF_APPLY_FACE|App.FF_APPLY_SIZE|App.FF_APPLY_SPACING);

            view2.setPadding(Utils.const_dp2pix5,Utils.const_dp2pix5,Utils.const_dp2pix5,Utils.const_dp2pix5);
            view2.setTag(zo);

            // Message and loading rows take no clicks and never show as highlighted.
            if (zo.vm == null)
            {
                //View is Dummy
                view2.clickHandler = null;
                view2.setActivated(false);
            }
            else
            {
                // The id is read from the view's tag, which each bind resets, so a recycled view
                // reports the mark it currently shows; the previous highlighted view is
                // deactivated first.
                view2.clickHandler = (s,x,y,a) -> {

                    if (highlited_view != null && highlited_view != view2)
                        highlited_view.setActivated(false);

                    view2.setActivated(true);
                    highlite_id = ((ZamOne) view2.getTag()).vm.id;
                    delayUpdateShowToolButtons(true);

                    highlited_view = view2;

                    return true;
                };

                // A rebound view shows the highlight only if it now displays the highlighted mark.
                view2.setActivated(highlite_id == zo.vm.id);
            }

            return view2;
        }
    }

    /**
     * Row model: `vm` is null for the header, message and loading rows; a mark row's text is built
     * once from `setupText`.
     */
    static class ZamOne
    {
        App.VerseMark vm;
        SpannableStringBuilder sb;

        ZamOne(App.VerseMark vm)
        {
            this.vm = vm;
            if (vm != null)
                this.sb = vm.setupText();
        }
    }

    @Override
    public boolean setupRightMenu(LinearLayout menu) {
        return false;
    }



    /**
     * Filter chip: `count` comes from the latest `updateControls`, and `prevcount` holds the count
     * before that pass so changes can be detected.
     */
    static class ZamTag extends Tag
    {
        final String text;
        int count = 0;
        int prevcount = 0;

        public ZamTag(String s)
        {
            super();

            text = s;
        }

        protected CharSequence getText()
        {
            // Label is the tag text with its count, e.g. "faith (3)".
            return text + " (" + count + ")";
        }

        @Override
        protected boolean needRemove()
        {
            // Chips no longer used by any mark are pruned by `removeAllNeedRemove`.
            return this.count == 0;
        }

        @Override
        protected int getParamValue(int param)
        {
            switch (param)
            {
                case PRM_COLOR_BG_NORMAL:
                    return Colors.makeGrayTextColor(0.7f);
                case PRM_COLOR_BG_ACTIVE:
                    // The active background is `c_verse_num_rect` when the base text color differs
                    // from the text color computed for `c_buttons`, otherwise `c_buttons`.
                    int baseColor = super.getParamValue(PRM_COLOR_TEXT);
                    int ownComputedTextColor = Colors.makeTextColor(Colors.c_buttons);
                    return (baseColor != ownComputedTextColor)
                            ? Colors.c_verse_num_rect : Colors.c_buttons;
                case PRM_BG_RADIUS_1000:
                    return Utils.const_dp2pix20 * 1000;
                case PRM_ACTIVE_ON_CREATE:
                    // The initial active state comes from the tag state stored in `App`.
                    return App.isVmarkTagActive(this.text) ? 1 : 0;
                default:
                    return super.getParamValue(param);
            }
        }
    }
}
