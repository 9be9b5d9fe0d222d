/*
 * Shows the saved bookmarks in a popup as a list whose rows can be reordered by dragging, and
 * swiped left to reveal delete and change buttons. exec() splits App.settings.bookmarks into lines
 * of the form location|comment and turns each line into a row through createItem: a publication
 * bookmark or a BookmarkGo. When App.settings.bmdel is false, a FakeBookmark tutorial row is
 * placed first. Reordering, editing and deleting rows all rewrite App.settings.bookmarks through
 * saveCurrentList, and the settings are persisted when the dialog is dismissed.
 */
package dranonex.nwassistant.popups;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.util.ArrayList;
import java.util.StringTokenizer;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Bible;
import dranonex.nwassistant.CP;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeBible;
import dranonex.nwassistant.ModePublication;
import dranonex.nwassistant.R;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.spans.ArrowSpan;

public class Bookmarks {

    private final ArrayList<BookmarkItem> items = new ArrayList<>();
    private DragListView mDragListView;
    private ItemAdapter listAdapter;
    private AlertDialog dlg;


    /**
     * Plays a staggered swipe hint over the rows after the first one, since exec puts the
     * FakeBookmark at index 0 and that row animates itself. Each later row starts 100 ms after the
     * one before and swipes Utils.const_dp2pix5 less far. For example, the second row starts at
     * 100 ms and reaches const_dp2pix66 minus const_dp2pix5, and the third starts at 200 ms and
     * reaches twice that step less. The loop stops once the reach drops to zero or below.
     */
    private void earthquake() {
        final TimeInterpolator interpolator = new DecelerateInterpolator();
        int delay = 0;
        int lim_pix = Utils.const_dp2pix66;
        for (int n=1; n<this.items.size(); n++) {
            final BookmarkItem i = this.items.get(n);
            // The current reach is copied into a final local because the posted lambda runs later,
            // after lim_pix has already been reduced.
            final int maxback = lim_pix;
            if (i.itmswipe != null) {
                if (n == 1) {
                    i.itmswipe.blinkSwipe(interpolator, Utils.const_dp2pix66, 200, 200, () -> {
                    });
                } else {
                    CP.post(delay, () -> {
                        i.itmswipe.blinkSwipe(interpolator, maxback, 200, 200, () -> {
                        });
                    });
                }
            }
            delay += 100;
            lim_pix -= Utils.const_dp2pix5;
            if (lim_pix <= 0) {
                break;
            }
        }
    }

    /**
     * Rebuilds the stored bookmark string from the rows in their current order, writing one
     * location|comment line per row. The FakeBookmark is skipped because it is not a
     * BookmarkItemWithComment. An empty list produces an empty string.
     */
    private void saveCurrentList() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkItem i : items) {
            if (i instanceof BookmarkItemWithComment) {
                sb.append(((BookmarkItemWithComment)i).location).append('|').append(((BookmarkItemWithComment)i).cmnt).append('\n');
            }
        }
        // Drops the newline after the last entry, so the result splits back into exactly the same
        // lines in exec.
        if (sb.length()>0) {
            sb.setLength(sb.length() - 1);
        }
        App.settings.bookmarks = sb.toString();
        // This only marks the settings as changed; writing them out happens in the dialog's
        // dismiss listener set up in exec.
        App.settingsChanged();
        ModeBible inst = ModeBible.instance();
        // The Bible view is refreshed only if it currently exists, presumably so it shows the
        // changed bookmarks.
        if (inst!=null) {
            inst.refresh();
        }
    }

    /**
     * Opens the editor for the row with this id, which is the action of the change button wired up
     * in bind.
     */
    private void changeItem(int delid) {
        for (BookmarkItem i : items) {
            if (i.id == delid) {
                i.edit();
                return;
            }
        }
    }

    /**
     * Removes the row with the given id through the adapter, so the list view is updated along
     * with items.
     */
    private void delItem(int delid) {
        for (int i=0; i< this.items.size(); i++) {
            if (this.items.get(i).id == delid) {
                boolean fake = this.items.get(i) instanceof FakeBookmark;
                this.listAdapter.removeItem(i);
                // Deleting the tutorial row sets bmdel, which stops exec from adding it again.
                // Deleting a real bookmark bumps vmarks_ver and rewrites the stored list instead.
                if (fake) {
                    App.settings.bmdel = true;
                    App.settingsChanged();
                } else {
                    App.vmarks_ver++;
                    saveCurrentList();
                }
                break;
            }
        }
        // Closes the dialog once nothing is left. Otherwise all rows are rebound 500 ms later,
        // which lets the removal animation finish first.
        if (this.items.size()==0) {
            this.dlg.dismiss();
        } else {
            CP.post(500, ()->{
                this.mDragListView.getAdapter().notifyDataSetChanged();
            });
        }
    }


    /**
     * Builds the floating view shown while a row is dragged: it copies the row's text and gives it
     * a highlight background that depends on night mode.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context) {
            super(context, R.layout.ctl_bookmark);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            TextView dragv = dragView.findViewById(R.id.text);
            dragv.setText(text);
            if (App.settings.nightmode) {
                dragv.setBackgroundColor(0xff333377);
                dragv.setTextColor(0xffffffff);
            } else {
                dragv.setBackgroundColor(0xff94c9ff);
            }
        }
    }

    /**
     * Base type for one row. Its id doubles as the adapter's stable id and as the key that the
     * delete and change buttons use to find the row again.
     */
    abstract class BookmarkItem implements NewBookmark.HandleEdit {
        int id;
        TextBuilder.ClickableText text;
        ListSwipeItem itmswipe;
        BookmarkItem(int _id) {
            this.id = _id;
        }
        abstract void prepareText();
        /**
         * Runs on every adapter bind, so the row text is rebuilt each time and the click handlers
         * capture this row's id.
         */
        void bind(ListSwipeItem itm) {
            itm.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT);
            this.itmswipe = itm;
            prepareText();
            TextView tv = (TextView) this.itmswipe.findViewById(R.id.text);
            tv.setText(text);
            this.itmswipe.findViewById(R.id.delete).setOnClickListener((v)->{
                Bookmarks.this.delItem(id);
            });
            this.itmswipe.findViewById(R.id.change).setOnClickListener((v)->{
                Bookmarks.this.changeItem(id);
            });
        }
        abstract void onClick();
        abstract void edit();
    }

    abstract class BookmarkItemWithComment extends BookmarkItem {
        String location;
        String cmnt;

        /**
         * Appends the comment on a new line in a comment colour. The stored form is passed through
         * Utils.loadString first, and the colour span is applied only if that produced any text.
         */
        final void appendComment() {
            if (!this.cmnt.isEmpty()) {
                this.text.append('\n');
                int cmntpd = this.text.length();
                this.text.append(Utils.loadString(this.cmnt));
                if (this.text.length() > cmntpd) {
                    this.text.setSpan(new ForegroundColorSpan(App.settings.nightmode ? 0xffa090cc : 0xff0020aa), cmntpd, this.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        BookmarkItemWithComment(int _id, String _loc, String _cmnt) {
            super(_id);
            this.location = _loc;
            this.cmnt = _cmnt;
        }

        /**
         * Callback from the NewBookmark editor. Only the row whose id matches reacts: it stores
         * the new comment, redraws its text, saves the list, and then closes its swipe like a
         * cancel.
         */
        @Override
        public void onChange(int id, String comment) {
            if (this.id == id) {
                this.cmnt = comment;
                prepareText();
                ((TextView) this.itmswipe.findViewById(R.id.text)).setText(text);
                Bookmarks.this.saveCurrentList();
                onCancel(id);
            }
        }

        @Override
        public void onCancel(int id) {
            if (this.id == id) {
                // After 500 ms, slides the row back from its swiped state with animation.
                CP.post(500,()->{
                    this.itmswipe.resetSwipe(true);
                });
            }
        }

        @Override
        public void edit() {
            // The editor receives the decoded comment. Whatever it returns through onChange is
            // stored as given.
            NewBookmark.exec(this.id, this.location, Utils.loadString(this.cmnt), this);
        }
    }

    /**
     * Row for a location in a Bible translation. The location string is parsed once in the
     * constructor, and clicking the row jumps there.
     */
    class BookmarkGo extends BookmarkItemWithComment {
        ModeBible.BibleLocation loc;
        BookmarkGo(int _id, String loc, String cmnt) {
            super(_id, loc, cmnt);
            this.loc = new ModeBible.BibleLocation(loc);
            prepareText();
        }
        @Override
        void prepareText() {
            // A negative translation index means the location could not be used, so the row just
            // shows "---".
            if (loc.tr<0) {
                this.text = new TextBuilder.ClickableText("---");
                return;
            }
            text = new TextBuilder.ClickableText(App.trname(loc.tr));
            int pd = text.length();
            text.append("-");
            // The single "-" character is covered by an ArrowSpan, so it is drawn as an arrow
            // between the translation name and the reference.
            text.setSpan(new ArrowSpan(true), pd, pd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pd = text.length();
            // bib_names is indexed with bid-1, so book ids start at 1.
            text.append(App.bible(loc.tr).bib_names[loc.bid-1]).append(" ").append(String.valueOf(loc.cid));
            // A percentage position makes the heading bold and adds the value with two decimals:
            // for example, prcv 0.1234 shows as " (12.34%)". The formatting uses the default
            // locale, so the decimal separator may be a comma.
            if (loc.prc) {
                text.setSpan(new StyleSpan(Typeface.BOLD), pd, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(" (").append(String.format("%.2f", loc.prcv * 100)).append("%)");
            } else if (loc.verse>0) {
                text.append(":").append(String.valueOf(loc.verse));
                if (loc.rangeverp>0) {
                    // A range is shown as an en dash followed by the end verse decoded from
                    // rangeverp.
                    text.append("\u2013").append(String.valueOf(Utils.decodeVerspV(loc.rangeverp)));
                }
            }
            text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // With no comment and a known verse, the row shows the verse text in 10sp. Its links
            // are removed so that a tap selects the row instead of a link.
            if (cmnt.isEmpty() && loc.verse>0) {
                // no comment: show the verse text itself as a preview
                text.append('\n');
                ArrayList<Utils.vrange> r = new ArrayList<>();
                r.add(new Utils.vrange(Utils.encodeVersp(loc.bid, loc.cid, loc.verse)));
                pd = text.length();
                new TextBuilder(App.bible(loc.tr), TextBuilder.BTRT_HIDEGO | TextBuilder.BTRT_NO1STHLINE | TextBuilder.BTRT_NOVERSENAME).buildTextFromRange(text, r);
                text.killAllClickables();
                text.setSpan(new AbsoluteSizeSpan((int)Utils.SpToPix(10)), pd, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                appendComment();
            }

        }

        @Override
        public void onClick() {
            loc.gogogo();
            Bookmarks.this.dlg.dismiss();
        }
    }

    /**
     * Tutorial row with the fixed id 1, which cannot clash with real bookmarks because their ids
     * start at 10. It is not saved, and deleting it sets bmdel.
     */
    class FakeBookmark extends BookmarkItem {

        FakeBookmark() {
            super(1);
        }
        @Override
        void prepareText() {
            TextBuilder.ClickableText t = new TextBuilder.ClickableText();
            t.append(App.gets(R.string.s_how_del));
            int a = t.length();
            t.append('\n').append(App.gets(R.string.s_how_press));
            t.setSpan(new ForegroundColorSpan(App.settings.nightmode ? 0xffffffff : 0xff000000), 0, a, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            t.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.text = t;
        }

        /**
         * A 100 ms delay starts a half-screen-wide swipe blink, and when that ends earthquake is
         * run on the other rows. A second delay of 1 second flashes the text between black and
         * green twice over 2 seconds.
         */
        private void anim() {
            CP.post(100, ()->{
                this.itmswipe.blinkSwipe(new AccelerateDecelerateInterpolator(), Utils.screenWidth() / 2, 500, 200, () -> {
                    Bookmarks.this.earthquake();
                });
            });
            // The flag is set immediately rather than when the animation ends, so that rebinds
            // during the animation do not start it again.
            this.alreadyblinking = true;
            final TextView v = (TextView) this.itmswipe.findViewById(R.id.text);
            CP.post(1000, () -> {
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0xff000000, 0xff00ff00, 0xff000000, 0xff00ff00, 0xff000000);
                colorAnimation.setDuration(2000);
                colorAnimation.addUpdateListener(animator -> v.setTextColor((int) animator.getAnimatedValue()));
                colorAnimation.start();
            });
        }

        boolean alreadyblinking = false;
        /**
         * Lets the animation play once per FakeBookmark instance, even though the adapter may bind
         * the row many times.
         */
        private void anim_if_needed() {
            if (alreadyblinking == false) {
                anim();
            }
        }

        @Override
        void bind(ListSwipeItem itm) {
            itm.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT);
            super.bind(itm);
            anim_if_needed();
        }

        @Override
        void onClick() {
            // Explains in Russian how to delete a bookmark by swiping it left and pressing
            // "Delete". A red, smaller paragraph then asks the user to delete this row so that the
            // animation stops.
            SpannableStringBuilder span = new SpannableStringBuilder("Для удаления закладки, смахните её влево (свайп) и нажмите на кнопку \"Удалить\"");
            span.append("\n\n");
            int a = span.length();
            span.append("Научились? Если да, то не забудьте удалить закладку, на которую вы только что нажали, чтобы анимация закладок отключилась.");
            span.setSpan(new ForegroundColorSpan(App.settings.nightmode ? 0xffff8080 : 0xffff0000), a, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new RelativeSizeSpan(0.8f), a, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            PopupBuilder.simple_info(span, (w)->{
                // Restores the normal row background that onItemClicked changed when the row was
                // tapped.
                itmswipe.findViewById(R.id.text).setBackgroundColor(App.settings.nightmode ? 0xff333333 : 0xffffffff);
            }, 0);
        }

        /**
         * The tutorial row has no comment to edit, so the change button and the editor callbacks
         * do nothing.
         */
        @Override
        public void edit() {
            // do nothing
        }

        @Override
        public void onChange(int id, String comment) {
            // do nothing
        }

        @Override
        public void onCancel(int id) {
            // do nothing
        }
    }

    /**
     * Adapter over the same items list that Bookmarks holds, so removeItem and drag reordering
     * change that list directly. Stable ids come from BookmarkItem.id.
     */
    class ItemAdapter extends DragItemAdapter<BookmarkItem, ItemAdapter.ViewHolder> {

        ItemAdapter(ArrayList<BookmarkItem> list) {
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.ctl_bookmark, parent, false);
            // Night mode recolours the inflated row. The day colours come from the layout itself.
            if (App.settings.nightmode) {
                view.findViewById(R.id.item_right).setBackgroundColor(0xff555694);
                view.findViewById(R.id.item_layout).setBackgroundColor(0xff555555);
                TextView tv = view.findViewById(R.id.text);
                tv.setBackgroundColor(0xff333333);
                tv.setTextColor(0xffffffff);
            }
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The item is stored as the view's tag, which is how onItemClicked finds out which
            // bookmark was tapped.
            holder.itemView.setTag(mItemList.get(position));
            mItemList.get(position).bind(holder.itemView.findViewById(R.id.bitm));
        }

        @Override
        public long getItemId(int position) {
            return mItemList.get(position).id;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            ViewHolder(final View itemView) {
                // R.id.bitm is the drag handle, and the true argument asks the library to start
                // dragging on a long press.
                super(itemView, R.id.bitm, true);
            }

            @Override
            public void onItemClicked(View view) {
                if (view.getTag() instanceof BookmarkItem) {
                    BookmarkItem i = (BookmarkItem) view.getTag();
                    // The pressed row is darkened at once, and the action follows 50 ms later so
                    // that the highlight can be drawn first.
                    itemView.findViewById(R.id.text).setBackgroundColor(App.settings.nightmode ? 0xff808080 : 0xffdddddd);
                    CP.post(50,()->{
                        i.onClick();
                    });
                }
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Returns true to consume the long click, leaving the long press to start the
                // drag.
                return true;
            }

        }
    }

    /**
     * Does nothing without a MainActivity, because every view here is created with it as the
     * context. The items list is rebuilt from the settings on each call.
     */
    public final void exec() {
        if (MainActivity.inst == null) {
            return;
        }
        App.findOtherTranslations();
        final PopupBuilder bld = PopupBuilder.daynight();
        this.items.clear();

        if (!App.settings.bmdel) {
            this.items.add(new FakeBookmark());
        }

        {
            // simple_view stays true unless at least one real bookmark was parsed. In that case
            // the "no bookmarks" text is shown even when the tutorial row was added.
            boolean simple_view = true;
            StringTokenizer stok = new StringTokenizer(App.settings.bookmarks, "\n");
            int i = 0;
            while (stok.hasMoreTokens()) {
                // The counter advances for skipped lines too, so ids stay unique and match each
                // line's position in the stored string.
                BookmarkItem item = createItem(stok.nextToken(), i++);
                if (item != null) {
                    this.items.add(item);
                    simple_view = false;
                }
            }

            if (!simple_view) {
                FrameLayout f = new FrameLayout(MainActivity.inst);
                f.setBackgroundColor(App.settings.nightmode ? 0xff333333 : 0xffffffff);
                mDragListView = new DragListView(MainActivity.inst);
                f.addView(mDragListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mDragListView.callOnFinishInflate();

                mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
                mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
                    @Override
                    public void onItemDragEnded(int fromPosition, int toPosition) {
                        // Saves only when a drag actually moved the row.
                        if (fromPosition != toPosition) {
                            saveCurrentList();
                        }
                    }
                });

                mDragListView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
                    @Override
                    public void onItemSwipeStarted(ListSwipeItem item) {
                    }

                    @Override
                    public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
                    }
                });

                mDragListView.setLayoutManager(new LinearLayoutManager(MainActivity.inst));
                listAdapter = new ItemAdapter(this.items);
                mDragListView.setAdapter(listAdapter, true);
                mDragListView.setCanDragHorizontally(false);
                mDragListView.setCustomDragItem(new MyDragItem(MainActivity.inst));
                bld.setView(f);

            } else {
                TextView tv = new TextView(MainActivity.inst);
                tv.setText("\n".concat(App.gets(R.string.s_nobm)).concat("\n"));
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(18);
                bld.setView(tv);
            }

            // The settings changes made by save, delete or reorder are written out here, when the
            // dialog closes.
            bld.setOnDismissListener((f)->{
                App.saveSettingsIfChanged(false);
            });
            bld.customTitle(App.gets(R.string.s_popup_bookmarks), 18);
            this.dlg = bld.summon();
        }
    }

    /**
     * Parses one stored line into a row, or returns null if it is neither a publication nor a
     * Bible location. The location is the text before the first '|', and the comment is everything
     * after it. The line is expected to contain '|'.
     */
    private BookmarkItem createItem(String line, final int ii) {
        int a = line.indexOf('|');
        final String loc = line.substring(0, a);
        StringTokenizer stok = new StringTokenizer(loc, "/");
        final String token = stok.nextToken();
        // If a publication parse throws, the exception is swallowed and the line is then tried as
        // a Bible location.
        try {
            TextBuilder.ClickableText c = new TextBuilder.ClickableText();
            if (ModePublication.parseBookmark(c, token, stok) != null) {
                c.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, c.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The parsed heading length is kept so that prepareText can cut a previously
                // appended comment off the shared text before appending the current one.
                final int c_len = c.length();
                return new BookmarkItemWithComment(ii + 10, loc, line.substring(a + 1)) {
                    @Override
                    void onClick() {
                        // If no entry point can be built, the row stays in place and a
                        // "publication unavailable" notice is shown instead.
                        Bundle b = ModePublication.buildEntryPointTo(this.location);
                        if (b != null) {
                            MainActivity.navto(b);
                            Bookmarks.this.dlg.dismiss();
                        } else {
                            PopupBuilder.simple_info(TextBuilder.makeCentered("Публикация недоступна"), (w)->{
                                itmswipe.findViewById(R.id.text).setBackgroundColor(App.settings.nightmode ? 0xff333333 : 0xffffffff);
                            }, 0);
                        }
                    }

                    @Override
                    void prepareText() {
                        this.text = c;
                        if (this.text.length() > c_len) {
                            this.text.delete(c_len, this.text.length());
                        }
                        appendComment();
                    }
                };
            }
        } catch (Exception ignore) {
        }

        // A first token that Bible.decode rejects gives null, and exec then leaves that line out
        // of the list.
        if (Bible.decode(token) < 0) {
            return null;
        }

        return new BookmarkGo(ii + 10, loc, line.substring(a+1));
    }

}
