/*
 * Manages a saved list of people in a popup. Each person has an id, a name, optional info, an
 * optional assigned plan and a bitset of plans marked learned. The list is read from and written
 * back to a JSON string in the app settings; an edit marks the data dirty and is written either at
 * once or when the popup is dismissed. The popup switches between three panels in one view: the
 * swipeable person list, an edit form and a per-person checklist of plans. When the popup is built
 * with a plan index, tapping a person can assign that plan to them; when it is built with -1,
 * tapping opens the person's own plan.
 */
package dranonex.nwassistant.popups;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import dranonex.nwassistant.App;
import dranonex.nwassistant.CP;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.I;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeAddition;
import dranonex.nwassistant.R;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.V;
import dranonex.nwassistant.bits.OpenBitSet;
import dranonex.nwassistant.ctls.InstantAutoComplete;
import dranonex.nwassistant.ctls.SmoothCheckBox;
import dranonex.nwassistant.spans.VectorSpan;

public class Disciples {

    private AlertDialog dlg;

    /**
     * Plan the popup was opened for, or -1 when it was opened without one; it decides what tapping
     * a person does.
     */
    private int pindex = -1;

    public Disciples(int pindex) {
        this.pindex = pindex;

        // Entries are read in order. If the array itself cannot be parsed, the list stays empty,
        // and an entry that is not an object stops the loop while keeping the entries read before
        // it.
        try {
            JSONArray arr = new JSONArray(App.settings.disciples);
            for(int i = 0; i < arr.length(); i++)
                persons.add(new Person(arr.getJSONObject(i)));

        } catch (Exception ignored) {}
    }

    private Person getPerson(int id){
        for(Person p : persons)
            if(p.id == id) return p;
        return null;
    }

    private Person getPerson(Person excluded, String name){
        for(Person p : persons)
            if(p != excluded && p.name.equals(name)) return p;
        return null;
    }

    /**
     * Returns the smallest positive id not in use: ids 1, 2 and 4 give 3. Each step is a linear
     * search, so the cost grows with the square of the list size.
     */
    private int getFreeId(){
        int i = 1;
        while(getPerson(i) != null) i++;
        return i;
    }

    private DragListView mDragListView;
    private LinearLayout bg;
    private LinearLayout input;
    private InstantAutoComplete name;
    private InstantAutoComplete info;
    private ListView plv;

    /**
     * Only refreshes the adapter; the caller has already added p to persons.
     */
    private void addListItem(Person p)
    {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Set by every save call and cleared after a write, so unsaved learn changes from the
     * checklist stay pending until save_real runs.
     */
    private boolean changed = false;
    /**
     * With update_ui false the change is only marked; it is written by the next save(true) or by
     * the dismiss handler that calls save_real.
     */
    private void save(boolean update_ui)
    {
        changed = true;
        if(update_ui) save_real();
    }
    /**
     * Rebuilds the whole JSON array from persons, stores it in settings, persists them, then has
     * ModeAddition update its disciple data. Does nothing when no change is pending.
     */
    private void save_real()
    {
        if(!changed) return;

        JSONArray arr = new JSONArray();
        for(Person p : persons)
            arr.put(p.save());
        App.settings.disciples = arr.toString();

        App.saveSettings();
        ModeAddition.updatePlansDisciples();
        changed = false;
    }

    /**
     * Names act as keys here: an existing name only gets its info replaced, and nothing is written
     * when the info is unchanged. A new name gets the next free id.
     */
    private void addPerson(String name, String info)
    {
        for(Person prs : persons)
            if(prs.name.equals(name)) {
                if(!prs.info.equals(info)){
                    prs.info = info;
                    listAdapter.notifyDataSetChanged();
                    save(true);
                }
                return;
            }

        Person p = new Person(getFreeId(),name, info);
        persons.add(p);
        addListItem(p);
        save(true);
    }

    private final ArrayList<Person> persons = new ArrayList<>();
    private ItemAdapter listAdapter;

    /**
     * Id, not list position, of the person in the edit form, or -1 when the form adds a new
     * person; new ids start at 1, so they never equal -1.
     */
    private int underedit = -1;

    private TextView add;
    private TextView back;

    /**
     * The index is a person id. The form is filled with the person's current values, and the row's
     * swipe is reset before the list is hidden.
     */
    private void editDisciple(int index)
    {
        mDragListView.setVisibility(View.GONE);
        bg.setVisibility(View.GONE);
        input.setVisibility(View.VISIBLE);
        plv.setVisibility(View.GONE);
        underedit = index;
        Person p = getPerson(underedit);
        p.itmswipe.resetSwipe(false);
        name.setText(p.name);
        info.setText(p.info);
    }

    private void addDisciple()
    {
        underedit = -1;
        mDragListView.setVisibility(View.GONE);
        bg.setVisibility(View.GONE);
        input.setVisibility(View.VISIBLE);
        plv.setVisibility(View.GONE);
    }

    /**
     * Returns to the list panel from either the form or the checklist, and hides the keyboard the
     * name field may have opened.
     */
    private void cancelDisciple()
    {
        App.hideKeyboard(name);
        input.setVisibility(View.GONE);
        mDragListView.setVisibility(View.VISIBLE);
        bg.setVisibility(View.VISIBLE);
        add.setVisibility(View.VISIBLE);
        back.setVisibility(View.GONE);
        plv.setVisibility(View.GONE);
    }

    /**
     * Shows the plan checklist for the person with this id; the background panel stays visible and
     * the add label is swapped for the back label.
     */
    private void showProgress(int index)
    {
        input.setVisibility(View.GONE);
        mDragListView.setVisibility(View.GONE);
        bg.setVisibility(View.VISIBLE);
        plv.setVisibility(View.VISIBLE);
        add.setVisibility(View.GONE);
        back.setVisibility(View.VISIBLE);
        plv.setAdapter(new ProgressAdapter(getPerson(index)));
    }

    /**
     * Adds a counter until no person other than pex has the name: if "Ann" is taken the result is
     * "Ann (2)", and if that is taken too, "Ann (3)". A name that is free is returned unchanged.
     */
    private String fixName(Person pex, String name)
    {
        int ndx = 2;
        String ffix = name;
        while(getPerson(pex,ffix) != null) {
            ffix = name + " (" + ndx + ")";
            ndx++;
        }
        return ffix;
    }

    public final void exec()
    {
        if(MainActivity.inst == null) return;
        final PopupBuilder builder = PopupBuilder.dayonly();

        View rootView = MainActivity.inst.getLayoutInflater().inflate(R.layout.disciples, null, false);

        builder.setView(rootView);

        mDragListView = (DragListView) rootView.findViewById(R.id.lv);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {

            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {

            }
        });
        mDragListView.setLayoutManager(new LinearLayoutManager(MainActivity.inst));
        listAdapter = new ItemAdapter(persons);
        // Drag is turned off and the holder handles long clicks, so rows respond only to taps and
        // swipes.
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setDragEnabled(false);

        bg = (LinearLayout) rootView.findViewById(R.id.bg);
        input = (LinearLayout) rootView.findViewById(R.id.input);
        name = (InstantAutoComplete) rootView.findViewById(R.id.name);
        info = (InstantAutoComplete) rootView.findViewById(R.id.info);
        plv = (ListView) rootView.findViewById(R.id.plv);

        {
            GradientDrawable shpb = new GradientDrawable();
            shpb.setCornerRadius(Utils.const_dp2pix20);
            shpb.setColor(Colors.c_buttons);

            Utils.setBg(bg, shpb);
        }

        add = (TextView) rootView.findViewById(R.id.add);
        back = (TextView) rootView.findViewById(R.id.back);

        {
            int color = Colors.makeTextColor(Colors.c_buttons);
            add.setTextColor(color);
            back.setTextColor(color);

            // Three spaces, with the vector span placed on the middle one, so the arrow sits with
            // a space on each side before the label text.
            SpannableStringBuilder spb = new SpannableStringBuilder("   ");
            spb.setSpan(new VectorSpan(V.leftarrow, color, -(int) (Utils.SpToPix(19))), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spb.append(App.gets(R.string.s_back_disciples));
            back.setText(spb);
        }

        add.setOnClickListener(view -> addDisciple());
        back.setOnClickListener(view -> cancelDisciple());

        Button cancel = (Button) rootView.findViewById(R.id.cancel);
        cancel.setTextColor(App.getResColor(R.color.dlg_button_text));
        Button ok = (Button) rootView.findViewById(R.id.ok);
        ok.setTextColor(App.getResColor(R.color.dlg_button_text));

        cancel.setOnClickListener(view -> cancelDisciple());
        // When editing, an empty name leaves the person unchanged, and a rename passes through
        // fixName so it cannot match another person. When adding, an empty name adds nothing. In
        // every case the form is closed and cleared.
        ok.setOnClickListener(view -> {
            String nm = name.getText().toString();
            String inf = info.getText().toString();

            if(underedit >= 0){
                if(!nm.isEmpty()) {
                    Person p = getPerson(underedit);
                    underedit = -1;
                    if (!p.name.equals(nm) || !p.info.equals(inf)) {
                        p.name = fixName(p, nm);
                        p.info = inf;
                        p.updateText();
                        save(true);
                    }
                }
            } else if(!nm.isEmpty())
                addPerson(nm, inf);

            cancelDisciple();
            name.setText(null);
            info.setText(null);
        });

        builder.customTitle(App.gets(R.string.s_popup_disciples), 18);

        // Writes learn changes that were only marked dirty while the checklist was open.
        builder.setOnDismissListener(dialog -> save_real());

        this.dlg = builder.summon();
    }

    class ProgressAdapter extends BaseAdapter
    {
        Person person;

        ProgressAdapter(Person person)
        {
            this.person = person;
            // Plan titles are loaded once per Disciples instance and numbered from 0 in the order
            // ModeAddition yields them; that number is the bit used in each person's learn set.
            if(plans.size() == 0)
                ModeAddition.iteratePlans(new I.StringResult() {
                    int indx = 0;
                    @Override
                    public void invoke(String s) {
                        plans.add(new PlanItem(indx++, s));
                    }
                });

            // Copies this person's bits into the shared items, overwriting the values set for any
            // person shown before.
            for (int i = 0; i < plans.size(); i++)
                plans.get(i).learned = person.learn.get(i);
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Object getItem(int i) {
            return plans.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctl_text_with_cb, null);

            final PlanItem pi = plans.get(position);

            TextView txt = convertView.findViewById(R.id.textView);
            TextBuilder.ClickableText ctxt = new TextBuilder.ClickableText();
            ctxt.appendWithSpecialWords(null, pi.title);
            txt.setText(ctxt);

            final SmoothCheckBox scb = convertView.findViewById(R.id.eslever);
            // The tag ties a reused checkbox to its current item, because the listener reads the
            // item from the tag rather than capturing it.
            scb.setTag(pi);
            scb.setChecked(pi.learned, false);

            convertView.setOnClickListener(view -> scb.setChecked(!pi.learned, true));
            scb.setOnCheckedChangeListener((checkBox, ischecked) -> {
                PlanItem plit = (PlanItem) checkBox.getTag();
                // When the reported state equals the stored one, nothing is written.
                if(plit.learned != ischecked) {
                    plit.learned = ischecked;
                    person.onChangeLearn(plit.index, ischecked);
                }
            });

            return convertView;
        }
    }

    private ArrayList<PlanItem> plans = new ArrayList<>();

    static class PlanItem
    {
        int index;
        String title;
        boolean learned;

        PlanItem(int index, String title) {
            this.index = index;
            this.title = title;
        }
    }

    class Person
    {
        int id;
        /**
         * Plan assigned to this person, or -1 for none.
         */
        int pindex = -1;
        String name;
        String info = "";
        ListSwipeItem itmswipe;
        /**
         * Bit n set means plan n of the plan list is marked learned.
         */
        OpenBitSet learn = new OpenBitSet();

        Person(int id, String name, String info) {
            this.id = id;
            this.name = name;
            this.info = info;
        }
        /**
         * Keys: i is the id, n the name, p the plan (default -1), f the info (default empty) and l
         * the bitset as a list of long words. If a required key is missing, the fields read before
         * it stay set and the rest keep their defaults.
         */
        Person(JSONObject op) {
            try {
                this.id = op.getInt("i");
                this.pindex = op.optInt("p", -1);
                this.name = op.getString("n");
                this.info = op.optString("f", "");

                JSONArray l = op.optJSONArray("l");
                if(l != null) {
                    long[] arr = new long[l.length()];
                    for(int i = 0; i < arr.length; i++)
                        arr[i] = l.getLong(i);
                    this.learn = new OpenBitSet(arr, arr.length);
                }
            } catch (Exception ignored){}
        }

        /**
         * Called from the checklist; the write waits until the popup is dismissed or another
         * save(true) runs.
         */
        final void onChangeLearn(int index, boolean learned)
        {
            if(learned) learn.set(index);
            else learn.clear(index);
            Disciples.this.save(false);
        }

        /**
         * Called on every bind, so the row's listeners are replaced each time a recycled view is
         * bound to this person.
         */
        final void bind(ListSwipeItem itmswipe)
        {
            this.itmswipe = itmswipe;
            updateText();

            // Removes by identity, not by id or name; the removal is reported at once and a full
            // list refresh runs 500 ms later.
            this.itmswipe.findViewById(R.id.delete).setOnClickListener(view -> {
                for(int i = 0; i < persons.size(); i++)
                    if(persons.get(i) == Person.this){
                        persons.remove(i);
                        mDragListView.getAdapter().notifyItemRemoved(i);
                        Disciples.this.save(true);

                        CP.post(500L, () -> mDragListView.getAdapter().notifyDataSetChanged());

                        break;
                    }
            });

            this.itmswipe.findViewById(R.id.change).setOnClickListener(view -> editDisciple(id));
            this.itmswipe.findViewById(R.id.progress).setOnClickListener(view -> {
                this.itmswipe.resetSwipe(false);
                showProgress(id);
            });
        }

        final void updateText()
        {
            TextView txt = (TextView) itmswipe.findViewById(R.id.text);

            // The info span starts after " (" and ends before ")": name "Ann" with info "x" gives
            // "Ann (x)", length 7, and the span covers 5 to 6, just "x".
            SpannableStringBuilder spb = new SpannableStringBuilder(name);
            int len = spb.length();

            if(!info.isEmpty()){
                int infstart = len + 2;

                spb.append(" (").append(info).append(')');
                len = spb.length();

                spb.setSpan(new ForegroundColorSpan(Color.DKGRAY), infstart, len - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spb.setSpan(new RelativeSizeSpan(0.9f), infstart, len - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A second line shows the assigned plan's title. A person with no plan gets a hint
            // line instead when the popup was opened for a plan.
            if(pindex >= 0)
            {
                spb.append('\n');
                len += 1;

                // len already counts the newline, so ns is where the appended text starts; after
                // an info part, len was set to the full length.
                int ns = len;
                int ne;
                spb.append(ModeAddition.getPlanTitle(pindex));
                ne = spb.length();

                spb.setSpan(new RelativeSizeSpan(0.8f), ns, ne, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spb.setSpan(new ForegroundColorSpan(0xFF002270), ns, ne, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (pindex != Disciples.this.pindex && Disciples.this.pindex >= 0)
            {
                spb.append('\n');
                len += 1;

                int ns = len;
                int ne;
                spb.append(App.gets(R.string.s_discip_pres2set));
                ne = spb.length();

                spb.setSpan(new RelativeSizeSpan(0.8f), ns, ne, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spb.setSpan(new ForegroundColorSpan(0xFF220070), ns, ne, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            txt.setText(spb);
        }

        /**
         * The plan being replaced is marked learned before the popup's plan is assigned, and the
         * popup closes afterwards.
         */
        final void assign(){

            if(this.pindex >= 0)
                this.learn.set(this.pindex);
            this.pindex = Disciples.this.pindex;
            App.toast(App.gets(R.string.s_discip_set,
                    ModeAddition.getPlanNumber(pindex), name));
            Disciples.this.save(true);

            dlg.cancel();
        }

        /**
         * If neither the person nor the popup has a plan, the row shakes and a notice shows; if
         * both have the same plan, the row only shakes. With a popup plan, a person without a plan
         * is assigned it, and a person on another plan gets the assign and go buttons toggled.
         * Without a popup plan, the person's own plan is opened and the popup closes.
         */
        final void onClick()
        {
            if(pindex < 0 && Disciples.this.pindex < 0) {
                earthquake();
                App.toast(R.string.s_discip_notset);
                return;
            }

            if(pindex == Disciples.this.pindex){
                earthquake();
                return;
            }

            if(Disciples.this.pindex >= 0){

                if(pindex < 0){
                    assign();
                } else {
                    View buts = this.itmswipe.findViewById(R.id.buttons);

                    boolean show = buts.getVisibility() == View.GONE;
                    buts.setVisibility(show ? View.VISIBLE : View.GONE);

                    // Only one row shows its buttons at a time; rows whose views are not bound yet
                    // are skipped.
                    if(show) {
                        for (Person p : persons) {
                            if (p.itmswipe == null) continue;
                            View b2 = p.itmswipe.findViewById(R.id.buttons);
                            if (b2 == buts) continue;
                            b2.setVisibility(View.GONE);
                        }

                        buts.findViewById(R.id.assign).setOnClickListener(view -> assign());
                        buts.findViewById(R.id.go).setOnClickListener(view -> {
                            MainActivity.navto(ModeAddition.buildEntryPointPlan(pindex));
                            dlg.cancel();
                        });
                    }
                }

            } else {
                MainActivity.navto(ModeAddition.buildEntryPointPlan(pindex));
                dlg.cancel();
            }
        }

        /**
         * A person without a plan or info saves no p or f key, and l is written only when the
         * bitset yields at least one word.
         */
        final JSONObject save()
        {
            JSONObject po = new JSONObject();
            try {
                po.put("i", this.id);
                if(pindex >= 0){
                    po.put("p", pindex);
                }
                po.put("n", this.name);
                if(!this.info.isEmpty()){
                    po.put("f", this.info);
                }
                JSONArray l = new JSONArray();
                this.learn.iterateLongs(value -> {
                    l.put(value);
                    return false;
                });
                if(l.length() > 0)
                    po.put("l", l);

            } catch (Exception ignored) {}
            return po;
        }

        // Shakes the row with a decaying sine wave (two full periods).
        void earthquake() {
            if (itmswipe != null)
                itmswipe.blinkSwipe(f -> (float) (.5 * (1 + (1 - f) * Math.sin(f * 12.56637061))), Utils.const_dp2pix66, 500);
        }
    }

    class ItemAdapter extends DragItemAdapter<Person, ItemAdapter.ViewHolder> {

        ItemAdapter(ArrayList<Person> list) {
            super();
            // Ids come from Person.id, which stays unique for each person, so rows keep their
            // identity across removals.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctl_disciple, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The tag lets the holder's click handler find the person behind the row.
            holder.itemView.setTag(mItemList.get(position));
            mItemList.get(position).bind(holder.itemView.findViewById(R.id.ditm));
        }

        @Override
        public long getItemId(int position) {
            return mItemList.get(position).id;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            ViewHolder(final View itemView) {
                super(itemView, R.id.ditm, true);
            }

            @Override
            public void onItemClicked(View view) {
                if(view.getTag() instanceof Person)
                    CP.post(50L, ((Person)view.getTag())::onClick);
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Returning true marks long clicks as handled.
                return true;
            }
        }
    }
}
