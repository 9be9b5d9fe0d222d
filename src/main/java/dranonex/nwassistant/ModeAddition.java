/*
 * Shows four reference sections (plans, skills, themes and grouped answers) read from a packed raw
 * resource. Users move between a section list and pages of items. loadAddition reads all headers
 * at once, then a background thread reads the bodies in the same stream and sets a loaded flag per
 * section; TabText waits on that flag before it renders. The fields mode, pos and current set what
 * the pager shows, and setmode and navigate are the only places that rebuild it. Answer filtering
 * runs on worker threads tagged with searchtag, and only the latest result reaches the UI thread.
 * Plan notes and disciple lists are kept in App.settings and appear in tab labels, list rows and
 * plan pages.
 */
package dranonex.nwassistant;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import dranonex.nwassistant.bits.OpenBitSet;
import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.SmoothCheckBox;
import dranonex.nwassistant.ctls.TextScroller;
import dranonex.nwassistant.drawables.IndicatorDrawable;
import dranonex.nwassistant.drawables.VectorDrawable;
import dranonex.nwassistant.popups.Disciples;
import dranonex.nwassistant.popups.EditNote;
import dranonex.nwassistant.spans.CustomLineHeightSpan;
import dranonex.nwassistant.spans.HlineSpan;
import dranonex.nwassistant.spans.ShadeParagraphSpan;
import dranonex.nwassistant.spans.SimpleSpans;
import dranonex.nwassistant.spans.VectorSpan;

/**
 * The single live instance is reached through instance(), which the static helpers use to read
 * loaded data; it also serves as the datalink handler for answer text.
 */
public class ModeAddition extends ModeBase implements MainActivity.Nav,
                                                      TextBuilder.DatalinkHandler,
                                                      GlobalEventHub.GlobalEventHandler {

   /**
    * MODE_NAV is the section-list state. Values 0 to 3 index data and also give the tab order of
    * the section list, so a MODE_ constant doubles as a tab position.
    */
   private static final int MODE_NAV = -1;
   private static final int MODE_PLANS = 0;
   private static final int MODE_SKILLS = 1;
   private static final int MODE_THEMES = 2;
   private static final int MODE_ANSWERS = 3;
   /**
    * Current state: MODE_NAV or the index of the section whose items are open.
    */
   private int mode = MODE_NAV;
   /**
    * In MODE_NAV this is the selected section tab; otherwise it is the item index, or for answers
    * a packed value of group<<16|item.
    */
   private int pos = 0;
   /**
    * Row of the last list click. While it is >= 0, getItemOnClick reports it as the scroll
    * position; setmode resets it to -1.
    */
   private int item_on_click = -1;
   private boolean filter_mode = false;
   private ArrayList<AnswerRoot> filtered = new ArrayList<>();
   /**
    * Incremented by every filter request. A Filtrator keeps its own copy and drops its result once
    * the two differ. It is volatile because worker threads read it.
    */
   private volatile int searchtag = 1;
   private Utils.Filtrator lastsearcher;
   private Utils.Highliter hlter;
   private String prevFilterText;
   private EditText filter;
   private DataElement current;
   private FloatingActionButton fb;
   /**
    * Generation counter for the delayed label updates in updatePlansDisciplesInternal; a posted
    * update runs only if no newer one was posted after it.
    */
   private int updateplantag = 0;

   /**
    * Reads one plan header: a byte whose high bits give the week and whose low two bits give the
    * day, then the name. Example: byte 9 gives 9>>2=2 and 9&3=1, so the title starts "3.2 ". It
    * reads the same fields in the same order as the Plan constructor.
    */
   public static String loadPlanTitle(Utils.Reader r) {
      int plan = r.readByte();
      return (plan >> 2) + 1 + "." + ((plan & 3) + 1) + " " + r.readString8(null);
   }

   /**
    * Called for each datalink in answer text. The external ID becomes an AnswerLinkSpan, which
    * opens the answer with that shared index.
    */
   @Override public Object generateSpan(int externalID, String text) {
      return new AnswerLinkSpan(externalID);
   }

   /**
    * Every datalink gets the same display text.
    */
   @Override public String generateText(int externalID) {
      return "link";
   }

   private static final int MODE_COUNT = 4;
   /**
    * Set per section by the body-loading thread once every body of that section is read;
    * TabText.onCreateView polls the flag before calling setup.
    */
   private final boolean[] loaded = new boolean[MODE_COUNT];
   private int c_bg_search;

   /**
    * Deletes the whole run of trailing newlines by scanning back from the last character. Example:
    * in "ab\n\n" the scan stops at 'b' (index 1), so indices 2 onward are deleted, leaving "ab".
    * Answer.setup calls it so that column text can be joined with exact separators.
    */
   private static void trim(SpannableStringBuilder text) {
      int sv, ev = text.length() - 1;
      for (sv = ev; text.charAt(sv) == '\n'; sv--) {
      }
      text.delete(sv + 1, text.length());
   }

   /**
    * Filled by loadAddition. Plans, skills and themes are flat arrays of items; answers are an
    * array of AnswerRoot groups.
    */
   private DataElement[][] data = new DataElement[MODE_COUNT][];

   /**
    * Returns the current base fragment only when it is this class, else null; static callers then
    * fall back to placeholder values or to reading the resource.
    */
   public static ModeAddition instance() {
      if (self != null && self.get() instanceof ModeAddition) {
         return (ModeAddition) self.get();
      }
      return null;
   }

   /**
    * Rebuilds the view and, in the section list, keeps the current scroll position.
    */
   @Override public void refresh() {
      this.refresh(getItemOnClick());
   }

   @Override public int fontSize() {
      return App.getSizeFor(App.FF_ADDI);
   }

   /**
    * Page-change handler. It is ignored while App.willBeTabindex names a different tab. Grouped
    * sections opened as items have a single page, so there pos stays the packed index. In other
    * states pos follows the page; on item pages current follows it, and in MODE_NAV the
    * highlighted navigation entry follows it.
    */
   private void onTabSelected(int tab_index) {
      if (App.willBeTabindex>=0 && App.willBeTabindex != tab_index) {
         return;
      }
      if (mode < 0 || !(data[mode][0] instanceof DataRootElement)) {
         pos = tab_index;
         if (mode >= 0) {
            current = data[mode][tab_index];
         }
         else {
            switch (tab_index) {
               case MODE_PLANS:
                  MainActivity.navm_current = R.id.nav_addi_plans;
                  break;
               case MODE_SKILLS:
                  MainActivity.navm_current = R.id.nav_addi_skills;
                  break;
               case MODE_THEMES:
                  MainActivity.navm_current = R.id.nav_addi_themes;
                  break;
               case MODE_ANSWERS:
                  MainActivity.navm_current = R.id.nav_addi_answers;
                  break;
            }
         }
      }
      MainActivity.inst.invalidateOptionsMenu();
      updateTitle();
      // Filtering applies only to the answers list, so selecting any other tab leaves filter mode.
      if (filter_mode && pos != MODE_ANSWERS) {
         noMoreFilter();
      }
   }

   /**
    * A back press from the navigation menu is not handled here. On an item page back returns to
    * the section list at that item's section; from the list it leaves this mode.
    */
   @Override public boolean onBackPressed(boolean from_navmenu) {
      if (from_navmenu) {
         return false;
      }
      if (current != null) {
         navigate(current.getMode(), 0);
         return true;
      }
      MainActivity.navto(null);
      return true;
   }

   /**
    * True when the section is open as items, or is the selected tab in the section list.
    */
   private boolean isMode(int mode) {
      return mode == this.mode || (this.mode == MODE_NAV && pos == mode);
   }

   /**
    * Each menu icon is created only when the item has none. Filter is shown only for answers
    * outside filter mode and clear only inside it; note editing is shown only on a plan page, and
    * disciples on plans in either state.
    */
   @Override public void updateMenu(Menu menu) {
      MainActivity.inst.getMenuInflater().inflate(R.menu.addi_menu, menu);
      MenuItem mi;
      mi = menu.findItem(R.id.menu_filter);
      if (mi.getIcon() == null) {
         mi.setIcon(new VectorDrawable(V.qs, Colors.c_text_on_main));
      }
      mi.setVisible(!filter_mode && isMode(MODE_ANSWERS));
      mi = menu.findItem(R.id.menu_editnote);
      mi.setVisible(mode == MODE_PLANS);
      if (mi.getIcon() == null) {
         mi.setIcon(new VectorDrawable(V.editnote, Colors.c_text_on_main));
      }
      mi = menu.findItem(R.id.menu_disciples);
      if (mi.getIcon() == null) {
         mi.setIcon(new VectorDrawable(V.disciples, Colors.c_text_on_main));
      }
      mi.setVisible(isMode(MODE_PLANS));
      mi = menu.findItem(R.id.menu_clear);
      if (mi.getIcon() == null) {
         mi.setIcon(new VectorDrawable(V.cancel, Colors.c_text_on_main));
      }
      mi.setVisible(filter_mode && isMode(MODE_ANSWERS));
      menu.findItem(R.id.menu_lightpanel).setVisible(!filter_mode);
      mi=menu.findItem(R.id.menu_history);
      // The history entry is hidden while filtering or when history is turned off in settings.
      mi.setVisible(filter_mode || App.settings.nohist ? false : true);
      onUpdateMenu(menu);
   }

   /**
    * Leaves filter mode: drops the results and the highlighter, restores the title and toolbar,
    * hides the input and keyboard, then refreshes the lists to show full data. It does nothing
    * when not filtering.
    */
   private void noMoreFilter() {
      if (filter_mode) {
         filter_mode = false;
         filtered.clear();
         prevFilterText = null;
         hlter = null;
         titleVis(true, current != null);
         filter.setVisibility(View.GONE);
         MainActivity.inst.invalidateOptionsMenu();
         MainActivity.inst.updateRiteMenu();
         tbApply();
         App.hideKeyboard();
         flistRefresh();
      }
   }

   @Override public boolean handleMenu(MenuItem item) {
      // Entering filter mode. Focus and keyboard are posted so that the now-visible input can take
      // them; text left from an earlier filter is filtered again and selected. From an answer page
      // it first returns to the answers list.
      if (item.getItemId() == R.id.menu_filter) {
         titleVis(false, false);
         filter.setVisibility(View.VISIBLE);
         filter_mode = true;
         filtered.clear();
         prevFilterText = null;
         tbArrowBack(() -> noMoreFilter());
         MainActivity.inst.invalidateOptionsMenu();
         MainActivity.inst.updateRiteMenu();
         CP.post(() -> {
            filter.setFocusableInTouchMode(true);
            filter.requestFocus();
            App.showKeyboard(filter);
            flistRefresh();
            if (filter.getText().length() > 0) {
               reFilter(filter.getText().toString());
               filter.selectAll();
            }
         });
         if (current != null) {
            navigate(MODE_ANSWERS, -1);
         }
         return true;
      }
      else if (item.getItemId() == R.id.menu_clear) {
         // Clear first empties the text, which reaches reFilter with empty text through the change
         // listener; a second press on empty text leaves filter mode.
         if (filter.getText().length() > 0) {
            filtered.clear();
            filter.setText(null);
         }
         else {
            noMoreFilter();
         }
         return true;
      }
      else if (item.getItemId() == R.id.menu_editnote) {
         editNote();
         return true;
      }
      else if (item.getItemId() == R.id.menu_disciples) {
         disciples();
         return true;
      }
      return MainActivity.Nav.super.handleMenu(item);
   }

   /**
    * Empty text cancels any running search and shows no groups. Otherwise a Filtrator thread
    * checks each non-subtitle answer name with Utils.match and builds new AnswerRoot groups that
    * hold only the matches.
    */
   private void reFilter(String newFilterText) {
      if (newFilterText.isEmpty()) {
         searchtag++;
         if (lastsearcher != null) {
            lastsearcher.stopSearch();
         }
         lastsearcher = null;
         filtered.clear();
         flistRefresh();
         return;
      }
      Utils.Filtrator finder = new Utils.Filtrator(newFilterText) {
         @Override public void run() {
            ArrayList<AnswerRoot> nfltr = new ArrayList<>();
            ArrayList<Answer> group;
            StringBuilder cbuf = new StringBuilder();
            // Groups with no match are left out. A kept group is a copy with the full group's
            // index and name, and the click handler relies on that index to find the full group.
            for (DataElement el: data[MODE_ANSWERS]) {
               AnswerRoot group_ = (AnswerRoot) el;
               group = null;
               for (int c = 0; c < group_.subCount(); c++) {
                  Answer it = (Answer) group_.subGet(c);
                  if (!it.isSubTitle() && Utils.match(it.name, cbuf, sa)) {
                     if (group == null) {
                        group = new ArrayList<>();
                     }
                     group.add(it);
                  }
               }
               // Checked after every group, so a superseded search stops early.
               if (tag != searchtag) {
                  return;
               }
               if (group != null) {
                  nfltr.add(new AnswerRoot(group_, group));
               }
            }
            if (tag != searchtag) {
               return;
            }
            // Results are applied on the UI thread only if this search is still the latest and
            // still registered, so a slow older search cannot replace newer results.
            MainActivity.inst.runOnUiThread(() -> {
               if (tag == searchtag && lastsearcher == this) {
                  hlter = new Utils.Highliter(sa);
                  filtered = nfltr;
                  lastsearcher = null;
                  flistRefresh();
               }
            });
         }
      };
      // The tag is assigned before start, so the thread compares against its own request. The
      // previous search is stopped before this one replaces it.
      searchtag++;
      finder.tag = searchtag;
      if (lastsearcher != null) {
         lastsearcher.stopSearch();
      }
      lastsearcher = finder;
      lastsearcher.start();
   }

   /**
    * A bundle holding only the mode key. The variants below add amode and pos, which
    * handleEntryPoint and onCreateView read back.
    */
   public static Bundle buildEntryPoint() {
      Bundle bnd = new Bundle();
      bnd.putString("mode", "Addition");
      return bnd;
   }

   /**
    * Opens the section list with the plans tab selected.
    */
   public static Bundle buildEntryPointPlans() {
      Bundle bnd = new Bundle();
      bnd.putString("mode", "Addition");
      bnd.putInt("amode", MODE_NAV);
      bnd.putInt("pos", MODE_PLANS);
      return bnd;
   }

/**
 * The section list has no history entry. gotostr is the section digit, a slash and pos, parsed
 * back by handleEntryPoint and onCreateView; example: plan 5 gives "0/5". For answers pos is
 * packed, so the title comes from findTreeElement.
 */
@Override public App.HistoryItem getHistoryItem() {
   if (mode==MODE_NAV) {
      return null;
   }
   App.HistoryItem hi=new App.HistoryItem();
   switch (mode) {
      case MODE_PLANS:
         hi.desc="Планы: "+data[MODE_PLANS][pos].genTitle();
         hi.icon=V.lmplans;
         hi.iconname="lmplans";
         hi.gotostr="0/"+pos;
         break;
      case MODE_SKILLS:
         hi.desc="Навыки: "+data[MODE_SKILLS][pos].genTitle();
         hi.icon=V.lmskills;
         hi.iconname="lmskills";
         hi.gotostr="1/"+pos;
         break;
      case MODE_THEMES:
         hi.desc="Темы: "+data[MODE_THEMES][pos].genTitle();
         hi.icon=V.lmthemes;
         hi.iconname="lmthemes";
         hi.gotostr="2/"+pos;
         break;
      case MODE_ANSWERS:
         hi.desc="Ответы: "+findTreeElement(MODE_ANSWERS,pos,pos).genTitle();
         hi.icon=V.lmanswers;
         hi.iconname="lmanswers";
         hi.gotostr="3/"+pos;
         break;
      default: return null;
   }
   return hi;
}

   /**
    * Opens the page of one plan by its index.
    */
   public static Bundle buildEntryPointPlan(int plan_num) {
      Bundle bnd = new Bundle();
      bnd.putString("mode", "Addition");
      bnd.putInt("amode", MODE_PLANS);
      bnd.putInt("pos", plan_num);
      return bnd;
   }

   /**
    * Opens the section list with the skills tab selected.
    */
   public static Bundle buildEntryPointSkills() {
      Bundle bnd = new Bundle();
      bnd.putString("mode", "Addition");
      bnd.putInt("amode", MODE_NAV);
      bnd.putInt("pos", MODE_SKILLS);
      return bnd;
   }

   public static Bundle buildEntryPointThemes() {
      Bundle bnd = new Bundle();
      bnd.putString("mode", "Addition");
      bnd.putInt("amode", MODE_NAV);
      bnd.putInt("pos", MODE_THEMES);
      return bnd;
   }

   public static Bundle buildEntryPointAnswers() {
      Bundle bnd = new Bundle();
      bnd.putString("mode", "Addition");
      bnd.putInt("amode", MODE_NAV);
      bnd.putInt("pos", MODE_ANSWERS);
      return bnd;
   }

   /**
    * The return point carries the current mode, pos and list scroll, written by
    * onSaveInstanceState.
    */
   @Override public Bundle getReturnPoint() {
      Bundle ret = buildEntryPoint();
      onSaveInstanceState(ret);
      return ret;
   }

   /**
    * Takes the target from gotostr when present: the first char is the section digit and the
    * number after the slash is pos. Otherwise it uses amode, pos and scroll, defaulting to the
    * current values. Example: "3/65538" gives mode 3 and pos 65538, which is group 1, item 2. It
    * returns false without rebuilding when the target is already shown.
    */
   @Override public boolean handleEntryPoint(Bundle entry) {
      if (!"Addition".equals(entry.getString("mode"))) {
         return false;
      }
      String s;
      int s_mode, s_pos, s_scroll = -1;
      if ((s = entry.getString("gotostr", null)) != null) {
         s_mode = s.charAt(0) - '0';
         s_pos = Integer.parseInt(s.substring(2));
      }
      else {
         s_mode = entry.getInt("amode", mode);
         s_pos = entry.getInt("pos", pos);
         s_scroll = entry.getInt("scroll", -1);
      }
      if (mode == s_mode && pos == s_pos) {
         return false;
      }
      mode = s_mode;
      pos = s_pos;
      refresh(s_scroll);
      return true;
   }

   /**
    * Scroll is saved only for the section list, since item pages have no list position.
    */
   @Override public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putInt("amode", mode);
      savedInstanceState.putInt("pos", pos);
      if (mode == MODE_NAV) {
         savedInstanceState.putInt("scroll", getItemOnClick());
      }
   }

   /**
    * Runs when this mode becomes active. It subscribes to side-menu and light-panel show/hide
    * events, computes the font pixel size and sets the mode colors; c_bg_search is the background
    * used to highlight filter matches.
    */
   @Override public void selected() {
      MainActivity.navm_current = R.id.nav_addi_plans;
      App.evthub.subscribe(this, GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_LITE_PANEL_SHOW|GlobalEventHub.GE_LITE_PANEL_HIDE);
      App.fnpixsize_cm = Utils.SpToPix(App.getSizeFor(App.FF_ADDI));
      Colors.set_mode_color(App.settings.a_owncolor ? App.settings.a_col:App.settings.all_c);
      setSysColor();
      c_bg_search = Colors.calcColorOnBg(0xFFCCCCFF, true);
   }

   /**
    * The right menu is used only on item pages; in the section list it is reset and reported as
    * not shown.
    */
   @Override public boolean setupRightMenu(LinearLayout ll) {
      if (mode == MODE_NAV) {
         super.setupRightMenuBase(null);
         return false;
      }
      return super.setupRightMenuBase(ll);
   }

   /**
    * The floating button is hidden while a side menu or light panel is shown and shown again on
    * hide, except in the section list, where it stays hidden.
    */
   @Override public void onEvent(int event) {
      // The default translation is computed when getTag is called, and getCurTr returns that
      // cached value.
      onEventBase(event, new LazyTr() {
         int curdeftr=0;
         @Override public int getTag() {
            return curdeftr=getDefTr();
         }
         @Override public int getCurTr() {
            return curdeftr;
         }
      });
      if ((event & (GlobalEventHub.GE_RITE_MENU_SHOW|GlobalEventHub.GE_LITE_PANEL_SHOW)) != 0 && fb!=null) {
         fb.hide();
      }
      if ((event & (GlobalEventHub.GE_RITE_MENU_HIDE|GlobalEventHub.GE_LITE_PANEL_HIDE)) != 0 &&
              mode!=MODE_NAV && fb!=null) {
         fb.show();
      }
      // A translation change only marks refr. The lists are rebuilt once, when a GE_RITE_MENU_HIDE
      // event arrives.
      if ((event & GlobalEventHub.GE_RITE_MENU_HIDE) != 0) {
         if (refr) {
            flistRefresh();
         }
         refr = false;
      }
   }

   private boolean refr = false;

   /**
    * Stores the chosen translation code in settings and marks the lists for one rebuild when the
    * side menu is next hidden.
    */
   @Override protected void trSelected(int tr) {
      refr=true;
      App.settings.addtr=Bible.encode(tr);
      App.settingsChanged();
      fb.show();
      if (MainActivity.inst!=null && MainActivity.inst.drawer!=null) {
         MainActivity.inst.drawer.closeDrawers();
      }
   }

   /**
    * Uses the stored translation if it decodes and is visible; otherwise it uses the first visible
    * one.
    */
   private static int getDefTr() {
      int tr;
      if ((tr=Bible.decode(App.settings.addtr))>=0 && App.isVisibleTr(tr)) {
         return tr;
      }
      return App.visibleTr(0);
   }

   /**
    * An element that groups sub-elements. A section whose first element has this type is listed as
    * an expandable list and opened as a single page.
    */
   abstract static class DataRootElement extends DataElement {
      protected abstract int subCount();

      @Override public void setupListName(TextView name) {
         name.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
         int padd=Utils.DpToPix(12.0f);
         name.setPadding(Utils.DpToPix(27.0f), padd, Utils.const_dp2pix10, padd);
         super.setupListName(name);
      }

      protected abstract DataElement subGet(int index);
   }

   /**
    * Searches the live child fragments for the TabList of a section. It returns null when that
    * page was never created or has been collected.
    */
   private TabList findTabList(int mode) {
      for (WeakReference<InnerFrag> wf: flist) {
         InnerFrag f;
         if ((f = wf.get()) != null && f instanceof TabList) {
            TabList tl=(TabList)f;
            if (tl.source==mode) {
               return tl;
            }
         }
      }
      return null;
   }

   /**
    * Scroll position used to restore the section list: -1 on item pages, else the last clicked row
    * if known, else the first visible row of the open TabList.
    */
   private int getItemOnClick() {
      if (mode!=MODE_NAV) {
         return -1;
      }
      if (item_on_click>=0) {
         return item_on_click;
      }
      TabList tl=findTabList(pos);
      if (tl==null) {
         return -1;
      }
      return tl.getItemOnClick();
   }

   /**
    * In the section list this rebuilds the pager and scrolls to fpos; on an item page it resolves
    * current again from mode and pos and rebuilds the pages.
    */
   private void refresh(int fpos) {
      if (mode == MODE_NAV) {
         navigate(pos, fpos);
         return;
      }
      current=findTreeElement(mode,pos,pos);
      setmode(mode, pos, fpos);
      flistRefresh();
   }

   // expindex packs a group index in the high 16 bits and an item index in the low 16 bits
   private DataElement findTreeElement(int mode, int expindex, int index) {
      // For a grouped section expindex is decoded; example: 0x00010002 gives group 1, item 2. A
      // negative expindex falls through to index, which for a grouped section returns the group
      // itself. Any value out of range gives null.
      if (mode >= 0 && mode < MODE_COUNT) {
         if (expindex >= 0 && data[mode][0] instanceof DataRootElement) {
            int group = expindex >> 16;
            int item = expindex & 0xFFFF;
            if (item >= 0 && group >= 0 && group < data[mode].length) {
               DataRootElement root = (DataRootElement) data[mode][group];
               if (item < root.subCount()) {
                  return root.subGet(item);
               }
            }
            return null;
         }
         if (index >= 0 && index < data[mode].length) {
            return data[mode][index];
         }
      }
      return null;
   }

   /**
    * Target of the floating button. From an item page it returns to the list at the same section
    * and item; for answers the packed pos is passed on as fpos and decoded by
    * TabList.sureItemVisible. Otherwise it opens the plans tab.
    */
   private void navigate() {
      if (mode != MODE_NAV) {
         navigate(mode, pos);
         return;
      }
      navigate(MODE_PLANS, 0);
   }

   /**
    * Switches to the section list: clears current, hides the button, lifts the tab width limit,
    * sets the top margin and installs a fresh pager adapter. Tab selection and scrolling are
    * posted with delays so that the new fragments exist when findTabList runs.
    */
   private void navigate(int tab, int fpos) {
      mode = MODE_NAV;
      pos = tab;
      current = null;
      updateTitle();
      if (fb != null) {
         fb.hide();
      }
      tbApply();
      tabSetMaxWidth(0);
      viewPagerTopMargin(Utils.const_dp2pix48 + MainActivity.toolbarHeight());
      viewPager.setAdapter(new Adapter(getChildFragmentManager()));
      CP.post(50L, () -> {
         viewPager.setCurrentItem(tab, false);
         if (fpos >= 0) {
            CP.post(50L, () -> {
               TabList tl = findTabList(tab);
               if (tl != null) {
                  tl.sureItemVisible(fpos);
               }
            });
         }
      });
      MainActivity.inst.invalidateOptionsMenu();
      MainActivity.inst.updateRiteMenu();
   }

   /**
    * Opens an item page with scroll target 0.
    */
   private void setmode(int mode, int pos) {
      setmode(mode, pos, 0);
   }

   /**
    * Central state switch. MODE_NAV clamps pos into 0..3 and hands over to navigate. Otherwise a
    * grouped section has one page and no tab strip, so the top margin drops the tab height. A flat
    * section has pos clamped into its array and tabs get a fixed maximum width. The history point
    * is stored last, after the state is final.
    */
   private void setmode(int mode, int pos, int fpos) {
      this.mode = mode;
      this.pos = pos;
      int tabwidth = -1;
      item_on_click = -1;
      int m = MODE_ANSWERS;
      int tab = 0;
      if (mode == MODE_NAV) {
         if (pos < 0) {
            this.pos = 0;
         }
         if (this.pos >= MODE_COUNT) {
            this.pos = MODE_ANSWERS;
         }
         navigate(this.pos, fpos);
         return;
      }
      MainActivity.inst.invalidateOptionsMenu();
      MainActivity.inst.updateRiteMenu();
      // m is the section used for data lookups, bounded to the valid range; this.mode keeps the
      // value passed in.
      if (mode < 0) {
         mode = 0;
      }
      if (mode < MODE_COUNT) {
         m = mode;
      }
      if (fb != null) {
         fb.show();
         fb.setOnClickListener(v -> navigate());
      }
      int topmargin = Utils.const_dp2pix48 + MainActivity.toolbarHeight();
      int oldpos = this.pos;
      if (data[m][0] instanceof DataRootElement) {
         topmargin -= Utils.const_dp2pix48;
      }
      else {
         if (oldpos < 0) {
            this.pos = 0;
         }
         if (this.pos >= data[m].length) {
            this.pos = data[m].length - 1;
         }
         tabwidth = Utils.const_dp2pix66;
         tab = oldpos;
      }
      tbArrowBack(() -> navigate());
      tabSetMaxWidth(tabwidth);
      viewPagerTopMargin(topmargin);
      tabSelect(tab, new Adapter(getChildFragmentManager()));
      updateTitle();
      MainActivity.storeHistoryPoint();
   }

   /**
    * Left alone during filtering, because the title area then holds the filter input. The section
    * name comes from R.array.addi. On an item page the item title is added, and a leading number
    * is bolded up to the first space; example: "3.2 Name" bolds "3.2".
    */
   private void updateTitle() {
      if (filter_mode) {
         return;
      }
      String title = getString(R.string.s_addi);
      String[] titles = getResources().getStringArray(R.array.addi);
      if (mode >= 0 && mode < titles.length) {
         title = titles[mode];
      }
      TextBuilder.ClickableText ct = null;
      if (current != null) {
         ct = new TextBuilder.ClickableText();
         String s = current.genTitle();
         ct.appendWithSpecialWords(null, s);
         char ch = s.charAt(0);
         if (ch >= '0' && ch <= '9') {
            ct.setSpan(new StyleSpan(Typeface.BOLD), 0, s.indexOf(' '), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
      }
      titleSet(title, ct);
   }

   /**
    * Restores mode and pos from saved state or the arguments, with gotostr taking priority over
    * amode and pos. It then loads the data, builds the pager and the filter input, and applies the
    * state through setmode. Filter text changes are posted by 50 ms and ignored when equal to the
    * previous text.
    */
   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if (savedInstanceState == null) {
         savedInstanceState = getArguments();
      }
      mode = MODE_NAV;
      int fpos = -1;
      if (savedInstanceState != null) {
         String s = savedInstanceState.getString("gotostr", null);
         if (s == null) {
            mode = savedInstanceState.getInt("amode", -1);
            pos = savedInstanceState.getInt("pos", 0);
            fpos = savedInstanceState.getInt("scroll", -1);
         }
         else {
            mode = s.charAt(0) - '0';
            pos = Integer.parseInt(s.substring(2));
         }
      }
      loadAddition();
      View view = inflater.inflate(R.layout.fragment_addition, container, false);
      baseSetup(view, new Adapter(getChildFragmentManager()), -1);
      I.onChange(filter = (EditText) view.findViewById(R.id.filter), s -> CP.post(50L, () -> {
         if (!s.equals(prevFilterText)) {
            prevFilterText = s;
            reFilter(s);
         }
      }));
      colorize(filter, Colors.c_mode_main, false);
      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override public void onPageSelected(int position) {
            onTabSelected(position);
         }

         @Override public void onPageScrollStateChanged(int state) {
         }

         @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         }
      });
      // Plan status icons use the highlight color, read here after the mode colors are set.
      for (DataElement el: data[MODE_PLANS]) {
         ((Plan) el).notecolor = Colors.c_highlite;
      }
      colorize(fb = (FloatingActionButton) view.findViewById(R.id.gotoc), V.nav);
      // current is set before setmode so that the adapter and the title already see the item.
      current = findTreeElement(mode, pos, pos);
      setmode(mode, pos, fpos);
      return view;
   }

   /**
    * Rebuilds the plans' disciple lists from the JSON array in settings; each object with p >= 0
    * is added to plan p. With reset, existing lists are dropped first. Every plan touched is
    * marked in dirtyplans. A parse error ends the loop silently and keeps what was already added.
    */
   private void updatePlansDisciplesInternal(boolean reset) {
      OpenBitSet dirtyplans = new OpenBitSet();
      boolean changed = false;
      if (reset) {
         for (DataElement el: data[MODE_PLANS]) {
            Plan plan = (Plan) el;
            if (plan.disciples != null) {
               dirtyplans.set(el.index);
               plan.disciples = null;
               changed = true;
            }
         }
      }
      if (!App.settings.disciples.isEmpty()) {
         try {
            JSONArray ja = new JSONArray(App.settings.disciples);
            for (int c = 0; c < ja.length(); c++) {
               JSONObject jo = ja.getJSONObject(c);
               int plannum = jo.optInt("p", -1);
               if (plannum >= 0) {
                  ((Plan) data[MODE_PLANS][plannum]).addDisciple(jo);
                  changed = true;
                  dirtyplans.set(plannum);
               }
            }
         } catch (Exception e) {
         }
      }
      // Posted after 100 ms. On a plan page the dirty tabs are relabelled and the open plan is
      // refreshed; in the plans list the dirty rows are redrawn.
      if (changed && tabLayout != null) {
         updateplantag++;
         CP.post(100L, new Runnable() {
            int t = updateplantag;

            @Override public void run() {
               if (updateplantag == t) {
                  if (mode == MODE_PLANS) {
                     dirtyplans.iterateNonZero(p -> {
                        Plan plan = (Plan) data[MODE_PLANS][p];
                        ((TextView) tabLayout.getTabAt(p).getCustomView()).setText(plan.tabtext());
                        if (pos == p) {
                           ModeAddition.this.refresh();
                        }
                        return false;
                     });
                  }
                  else if (mode == MODE_NAV && pos == MODE_PLANS) {
                     dirtyplans.iterateNonZero(p -> {
                        ((Plan) data[MODE_PLANS][p]).updateListItem();
                        return false;
                     });
                  }
               }
            }
         });
      }
   }

   /**
    * Static entry used after disciple settings change; it does nothing when this mode is not
    * shown.
    */
   public static void updatePlansDisciples() {
      ModeAddition m = instance();
      if (m == null) {
         return;
      }
      m.updatePlansDisciplesInternal(true);
   }

   /**
    * Reads the zdata headers in this order: plans, skills and themes (each a count and its
    * headers), then the answer count, the group count and the groups. Each group entry is a byte.
    * 255 is a subtitle with its own text. Any other value is an answer index whose name is read
    * only the first time, so every group listing that index shares one Answer object.
    */
   private void loadAddition() {
      Utils.Reader r = new Utils.Reader(R.raw.zdata);
      int count = r.readByte();
      data[MODE_PLANS] = new Plan[count];
      for (int c = 0; c < count; c++) {
         data[MODE_PLANS][c] = new Plan(c, r);
      }
      count = r.readByte();
      data[MODE_SKILLS] = new Skill[count];
      for (int c = 0; c < count; c++) {
         data[MODE_SKILLS][c] = new Skill(c, r);
      }
      count = r.readByte();
      data[MODE_THEMES] = new Theme[count];
      for (int c = 0; c < count; c++) {
         data[MODE_THEMES][c] = new Theme(c, r);
      }
      int answercount = r.readByte();
      int rootcount = r.readByte();
      data[MODE_ANSWERS] = new AnswerRoot[rootcount];
      Answer[] answs = new Answer[answercount];
      for (int c = 0; c < rootcount; c++) {
         AnswerRoot root = new AnswerRoot(c, r);
         data[MODE_ANSWERS][c] = root;
         for (int i = 0; i < root.subCount(); i++) {
            int aidx = r.readByte();
            if (aidx == 255) {
               // subtitle inside a group, not a shared answer
               root.set(i, new Answer(-1, r.readString8(null)));
            }
            else {
               if (answs[aidx] == null) {
                  answs[aidx] = new Answer(aidx, r.readString8(null));
               }
               root.set(i, answs[aidx]);
            }
         }
      }
      // Bodies follow the headers in the same stream, so the thread keeps using the same reader.
      // Sections become usable one by one as their flags are set.
      for (int c = 0; c < MODE_COUNT; c++) {
         loaded[c] = false;
      }
      // bodies are loaded in the background, section by section
      new Thread() {
         @Override public void run() {
            for (DataElement el: data[MODE_PLANS]) {
               ((Plan) el).loadBody(r);
            }
            // Stored notes have the form p<num>|<text>, with the number between the first char and
            // the first '|'. Notes are applied after the plan bodies and before loaded[MODE_PLANS]
            // is set.
            if (App.settings.plansnotes != null) {
               for (String s: App.settings.plansnotes) {
                  int sep = s.indexOf('|');
                  int plannum = Integer.parseInt(s.substring(1, sep));
                  if (plannum >= 0 && plannum < data[MODE_PLANS].length) {
                     ((Plan) data[MODE_PLANS][plannum]).setNoteText(s.substring(sep + 1));
                  }
               }
            }
            updatePlansDisciplesInternal(false);
            loaded[MODE_PLANS] = true;
            for (DataElement el: data[MODE_SKILLS]) {
               ((Skill) el).loadBody(r);
            }
            loaded[MODE_SKILLS] = true;
            for (DataElement el: data[MODE_THEMES]) {
               ((Theme) el).loadBody(r);
            }
            loaded[MODE_THEMES] = true;
            // answs holds each shared answer once, in index order, which is the order its bodies
            // follow in the stream.
            for (Answer a: answs) {
               a.loadBody(r);
            }
            loaded[MODE_ANSWERS] = true;
         }
      }.start();
   }

   /**
    * Passes plan titles to the callback. When this mode is active they come from loaded data;
    * otherwise only the plan headers are read from the resource with loadPlanTitle.
    */
   public static void iteratePlans(I.StringResult result) {
      ModeAddition m = instance();
      if (m != null) {
         for (DataElement el: m.data[MODE_PLANS]) {
            result.invoke(el.genTitle());
         }
      }
      else {
         Utils.Reader r = new Utils.Reader(R.raw.zdata);
         int count = r.readByte();
         for (int c = 0; c < count; c++) {
            result.invoke(loadPlanTitle(r));
         }
      }
   }

   /**
    * Pager page for one section in the section list: an ExpandableListView for a grouped section,
    * a ListView for a flat one.
    */
   public static class TabList extends InnerFrag {
      int source;
      private ExpandableListView ev;
      private MyExpListAdapter eva;
      private ListView lv;

      /**
       * First visible row of a flat list; -1 for an expandable list.
       */
      int getItemOnClick() {
         return lv==null?-1:lv.getFirstVisiblePosition();
      }

      /**
       * Scrolls the row to about 35% of the screen height and checks it. For an expandable list
       * pos is packed, and the flat row g+1+item counts the header of group g as one row. Example:
       * 0x00020003 expands group 2 and targets row 6.
       */
      void sureItemVisible(int pos) {
         if (lv!=null) {
            lv.smoothScrollToPositionFromTop(pos, (int)(Utils.screenHeight()*0.35f), 0);
            lv.setItemChecked(pos, true);
            Utils.refreshViewPager(ModeAddition.instance().viewPager);
         }
         if (ev!=null) {
            int g=pos>>16;
            ev.expandGroup(g);
            ev.smoothScrollToPositionFromTop(g+1+(pos&0xFFFF), (int)(Utils.screenHeight()*0.35f), 0);
            ev.setItemChecked(g+1+(pos&0xFFFF), true);
         }
      }

      /**
       * Keeps the current adapter and only notifies it while it still matches the filter state and
       * results. Otherwise it builds a new adapter, either from the filtered groups tagged with
       * searchtag or from the full data with tag -1.
       */
      final void setELVAdapter(ModeAddition mdus) {
         if (eva!=null && !eva.shouldBeChanged()) {
            eva.notifyDataSetChanged();
            return;
         }
         if (mdus.filter_mode) {
            DataElement[] dd=new DataElement[mdus.filtered.size()];
            mdus.filtered.toArray(dd);
            eva=mdus.new MyExpListAdapter(ev, dd, mdus.searchtag);
            ev.setAdapter(eva);
            return;
         }
         DataElement[] dd=mdus.data[source];
         eva=mdus.new MyExpListAdapter(ev, dd, -1);
         ev.setAdapter(eva);
      }

      @Override public void refresh() {
         if (ev!=null) {
            setELVAdapter(instance());
         }
      }

      /**
       * source is restored from saved state, because the framework can recreate the fragment
       * without the pager adapter setting it.
       */
      @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         if (savedInstanceState != null) {
            source = savedInstanceState.getInt("src", 0);
         }
         DataElement[] data = instance().data[source];
         View ret;
         if (data[0] instanceof DataRootElement) {
            ev=new ExpandableListView(inflater.getContext());
            ev.setIndicatorBounds(0, Utils.DpToPix(25f));
            ret=ev;
            ev.setBackgroundColor(Colors.c_mode_bg);
            ColorDrawable dv=new ColorDrawable(Colors.lerpColor(Colors.c_mode_bg, Colors.makeTextColor(Colors.c_mode_bg), 0.3f));
            ev.setDivider(dv);
            ev.setChildDivider(dv);
            ev.setDividerHeight(Utils.DpToPix(1.0f));
            ev.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
            ev.setGroupIndicator(new IndicatorDrawable(Colors.makeTextColor(Colors.c_mode_bg)));
            setELVAdapter(instance());
         }
         else {
            lv=new ListView(inflater.getContext());
            ret=lv;
            lv.setBackgroundColor(Colors.c_mode_bg);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setDivider(new ColorDrawable(Colors.makeGrayTextColor(0.7f)));
            lv.setDividerHeight(Utils.DpToPix(1.0f));
            lv.setAdapter(instance().new MyListAdapter(data));
         }
         return ret;
      }

      @Override public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         outState.putInt("src", source);
      }

   }

   /**
    * An adapter with tag >= 0 shows filter results, and tag is the searchtag of those results.
    */
   class MyExpListAdapter extends BaseExpandableListAdapter {
      ExpandableListView ev;
      DataElement[] elements;
      int tag;

      MyExpListAdapter(ExpandableListView _ev, DataElement[] _elements, int _tag) {
         ev = _ev;
         elements = _elements;
         tag = _tag;
      }

      /**
       * A rebuild is needed when the filter state changed, or, while filtering, when a newer
       * search finished or the result count differs.
       */
      final boolean shouldBeChanged() {
         boolean filtering = tag >= 0;
         if (filtering != filter_mode) {
            return true;
         }
         return filtering && (tag != searchtag || elements.length != filtered.size());
      }

      @Override public int getChildrenCount(int groupPosition) {
         return ((DataRootElement) elements[groupPosition]).subCount();
      }

      @Override public int getGroupCount() {
         return elements.length;
      }

      /**
       * Joins the child's index with the group index plus one, shifted by 8 bits; example: group
       * 0, child 5 gives 5 | 256 = 261.
       */
      @Override public long getChildId(int groupPosition, int childPosition) {
         DataRootElement root = (DataRootElement) elements[groupPosition];
         return root.subGet(childPosition).index | ((root.index + 1) << 8);
      }

      /**
       * A row is reused only if it carries the group id. Adapters built from filter results expand
       * each group as it is drawn, so every match is visible.
       */
      @Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
         LinearLayout ll;
         if (convertView != null && convertView.getId() == R.id.itemg) {
            ll = (LinearLayout) convertView;
         }
         else {
            ll = new LinearLayout(MainActivity.inst);
            ll.setId(R.id.itemg);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            CheckedTextView tv = new CheckedTextView(MainActivity.inst);
            tv.setTransformationMethod(null);
            tv.setId(R.id.itema);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(0, Utils.const_dp2pix10, Utils.const_dp2pix10, Utils.const_dp2pix10);
            tv.setMinHeight(Utils.const_dp2pix56);
            ll.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
         }
         elements[groupPosition].setupListName((TextView) ll.findViewById(R.id.itema));
         if (tag >= 0 && !isExpanded) {
            ev.expandGroup(groupPosition);
         }
         return ll;
      }

      /**
       * A subtitle gets a new plain TextView each time; an answer reuses a generated list item. A
       * click leaves filter mode and opens the answer by its packed position.
       */
      @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                         ViewGroup parent) {
         DataRootElement root = (DataRootElement) elements[groupPosition];
         DataElement item = root.subGet(childPosition);
         if (item.isSubTitle()) {
            TextView tv = new TextView(getContext());
            item.setupListName(tv);
            return tv;
         }
         if (convertView == null || convertView.getId() != R.id.itema) {
            convertView = generateListItem(false);
         }
         CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.text_view);
         item.setupListName(tv);
         tv.setClickable(true);
         tv.setEnabled(true);
         tv.setOnClickListener(v -> {
            noMoreFilter();
            // filtered groups hold only part of the items, so find the item's place in the full group
            int sub = childPosition;
            DataRootElement full = (DataRootElement) data[MODE_ANSWERS][root.index];
            // The filtered position is kept when the full group holds the same object there;
            // otherwise the full group is searched by identity.
            if (sub >= full.subCount() || full.subGet(sub) != item) {
               for (int c = 0; c < full.subCount(); c++) {
                  if (full.subGet(c) == item) {
                     sub = c;
                     break;
                  }
               }
            }
            // Example: group 2, item 7 gives 0x00020007.
            item_on_click = (root.index << 16) | sub;
            MainActivity.storeReturnPoint();
            current = root.subGet(childPosition);
            setmode(MODE_ANSWERS, item_on_click);
         });
         return convertView;
      }

      @Override public Object getGroup(int groupPosition) {
         return elements[groupPosition];
      }

      @Override public Object getChild(int groupPosition, int childPosition) {
         return ((DataRootElement) elements[groupPosition]).subGet(childPosition);
      }

      @Override public long getGroupId(int groupPosition) {
         return groupPosition;
      }

      @Override public boolean hasStableIds() {
         return true;
      }

      @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
         return true;
      }
   }

   /**
    * Rows for flat sections. The element itself is the click listener, and elements that report a
    * checkbox also set it up.
    */
   class MyListAdapter extends BaseAdapter {
      DataElement[] els;

      MyListAdapter(DataElement[] _els) {
         els = _els;
      }

      @Override public int getCount() {
         return els.length;
      }

      @Override public Object getItem(int position) {
         return els[position];
      }

      @Override public long getItemId(int position) {
         return position;
      }

      @Override public boolean hasStableIds() {
         return true;
      }

      @Override public View getView(int position, View convertView, ViewGroup parent) {
         View ret;
         boolean has_chck = els[position].hasCheckBox();
         if (convertView != null && convertView.getId() == R.id.itema) {
            ret = convertView;
         } else {
            ret = generateListItem(has_chck);
         }
         CheckedTextView tv = ret.findViewById(R.id.text_view);
         els[position].setupListName(tv);
         tv.setOnClickListener(els[position]);
         if (has_chck) {
            SmoothCheckBox cb = ret.findViewById(R.id.opt_check);
            els[position].setupCheckBox(cb);
         }
         return ret;
      }

   }

   /**
    * Page source for the pager. In MODE_NAV it gives four TabLists. A grouped section gives one
    * TabText showing current with pos as expindex. A flat section gives one TabText per item, with
    * skills rendered as article lists.
    */
   private class Adapter extends FragmentStatePagerAdapter {
      Adapter(FragmentManager fm) {
         super(fm);
      }

      @Override public Fragment getItem(int position) {
         if (mode >= 0) {
            TabText tt = new TabText();
            DataElement[] els = data[mode];
            // Grouped sections show only the selected item, so the page ignores position.
            if (els[0] instanceof DataRootElement) {
               tt.source = current;
               tt.expindex = pos;
            }
            else {
               tt.source = data[mode][position];
               tt.as_art = mode == MODE_SKILLS;
            }
            return tt;
         }
         TabList tl = new TabList();
         tl.source = position;
         return tl;
      }

      @Override public int getCount() {
         if (mode >= 0) {
            if (data[mode][0] instanceof DataRootElement) {
               return 1;
            }
            return data[mode].length;
         }
         return MODE_COUNT;
      }

      /**
       * Themes and answers tabs get a second line at 70% size; sp+1 skips the newline.
       */
      @Override public CharSequence getPageTitle(int position) {
         if (mode >= 0) {
            return data[mode][position].tabtext();
         }
         String[] titles = getResources().getStringArray(R.array.addi);
         if (position == MODE_THEMES) {
            SpannableStringBuilder sb = new SpannableStringBuilder(titles[position]);
            int sp = sb.length();
            sb.append("\nдля библейских разговоров");
            sb.setSpan(new RelativeSizeSpan(0.7f), sp + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
         }
         if (position == MODE_ANSWERS) {
            SpannableStringBuilder sb = new SpannableStringBuilder(titles[position]);
            int sp = sb.length();
            sb.append("\nна библейские вопросы");
            sb.setSpan(new RelativeSizeSpan(0.7f), sp + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
         }
         return titles[position];
      }
   }

   /**
    * Opens the disciples dialog for the open plan, or with -1 when no plan page is open.
    */
   private void disciples() {
      new Disciples(mode==MODE_PLANS ? current.index : -1).exec();
   }

   /**
    * Returns a placeholder label when this mode is not active.
    */
   public static String getPlanNumber(int planNum) {
      ModeAddition m = instance();
      if (m == null) {
         return "plan#"+planNum;
      }
      return ((Plan)m.data[MODE_PLANS][planNum]).getNum();
   }

   public static String getPlanTitle(int planNum) {
      ModeAddition m = instance();
      if (m == null) {
         return "plan#"+planNum;
      }
      return ((Plan)m.data[MODE_PLANS][planNum]).genTitle();
   }

   /**
    * Full stored note for a plan, found by its p<num>| prefix; "." when there is no note.
    */
   private String getNoteForPlan(int plannum) {
      if (App.settings.plansnotes == null) {
         return ".";
      }
      String pref="p"+plannum+"|";
      for (String s:App.settings.plansnotes) {
         if (s.startsWith(pref)) {
            return s.substring(pref.length());
         }
      }
      return ".";
   }

   /**
    * Returns true when settings changed and need saving. Trimmed empty text removes the plan's
    * note and its entry. Other text replaces the entry with the same prefix, or is inserted at the
    * front; unchanged text returns false. The tab label is updated either way.
    */
   private boolean setNoteForPlan(int plannum, String text) {
      text=text.trim();
      if (text.isEmpty()) {
         Plan pb=(Plan)data[MODE_PLANS][plannum];
         pb.setNoteText(null);
         ((TextView)tabLayout.getTabAt(plannum).getCustomView()).setText(pb.tabtext());
         boolean ret = false;
         if (App.settings.plansnotes != null) {
            // The trailing '|' stops the prefix "p1|" from matching the entry of plan 12.
            String pref = "p" + plannum + "|";
            int count = 0;
            boolean found = false;
            for (String s : App.settings.plansnotes) {
               if (s.startsWith(pref)) {
                  found = true;
               } else {
                  count++;
               }
            }
            if (found) {
               String[] np = new String[count];
               count = 0;
               for (String s : App.settings.plansnotes) {
                  if (!s.startsWith(pref)) {
                     np[count++] = s;
                  }
               }
               App.settings.plansnotes = np;
               ret = true;
            }
         }
         return ret;
      }
      else {
         Plan pb=(Plan)data[MODE_PLANS][plannum];
         pb.setNoteText(text);
         ((TextView)tabLayout.getTabAt(plannum).getCustomView()).setText(pb.tabtext());
      }
      if (App.settings.plansnotes == null) {
         App.settings.plansnotes = new String[1];
         App.settings.plansnotes[0] = "p" + plannum + "|" + text;
         return true;
      }
      String pref="p"+plannum+"|";
      for (int c=0;c<App.settings.plansnotes.length;c++) {
         if (App.settings.plansnotes[c].startsWith(pref)) {
            String ntext="p" + plannum + "|" + text;
            if (ntext.equals(App.settings.plansnotes[c])) {
               return false;
            }
            App.settings.plansnotes[c] = ntext;
            return true;
         }
      }
      String[] ns = new String[App.settings.plansnotes.length + 1];
      ns[0] = "p" + plannum + "|" + text;
      int c = 1;
      for (String s: App.settings.plansnotes) {
         ns[c++] = s;
      }
      App.settings.plansnotes = ns;
      return true;
   }

   /**
    * Works only on a plan page. The dialog returns the key "p<index>" and the new text; settings
    * are saved and the page rebuilt only when something changed.
    */
   private void editNote() {
      if (mode==MODE_PLANS) {
         new EditNote((obj,  note) -> {
            if (obj.charAt(0)=='p') {
               if (setNoteForPlan(Integer.parseInt(obj.substring(1)), note)) {
                  App.saveSettings();
                  refresh(getItemOnClick());
               }
            }
         }, "p" + current.index).exec("Текст заметки\u00a0— любой многострочный текст. Начните строку с точки (.), чтобы текст строки был виден в списке планов.",
                 getNoteForPlan(current.index), null);
      }
   }

   /**
    * Slanted fake-bold style for a plan's first line.
    */
   private static class MyAltSpan extends CharacterStyle {
      @Override public void updateDrawState(TextPaint textPaint) {
         textPaint.setTextSkewX(-0.25f);
         textPaint.setFakeBoldText(true);
      }
   }

   class Plan extends DataElement {
      /**
       * The last list row this plan was drawn into, held weakly so that updateListItem can redraw
       * it without keeping the view alive.
       */
      WeakReference<TextView> listitem;
      /**
       * Color of the status icon in tab labels; set in onCreateView.
       */
      int notecolor=0;
      String numberLabel;
      String firstline;
      /**
       * Short form of the note, used in labels; the full text stays in settings.
       */
      String notetext;
      String[] lines;
      byte[] flags;
      private ArrayList<JSONObject> disciples=null;

      /**
       * Same byte layout as loadPlanTitle; numberLabel is "week.day", counted from 1.
       */
      Plan(int idx, Utils.Reader r) {
         index = idx;
         int plan = r.readByte();
         int week = plan >> 2;
         int day = plan & 3;
         numberLabel = "" + (week + 1) + '.' + (day + 1);
         name = r.readString8(null);
      }

      /**
       * Records the row for the return point, then opens the plan page.
       */
      @Override public void onClick(View v) {
         item_on_click = index;
         MainActivity.storeReturnPoint();
         ModeAddition.this.current = this;
         ModeAddition.this.setmode(MODE_PLANS, index);
      }

      final void addDisciple(JSONObject d) {
         if (disciples==null) {
            disciples=new ArrayList<>();
         }
         disciples.add(d);
      }

      /**
       * Collects the text after a leading '.' and spaces on each line, joined with ", ". When no
       * line yields text, the whole first line is used. Example: "Call\n. Bob\n.x" gives "Bob, x";
       * "Call\nmore" gives "Call".
       */
      final void setNoteText(String ntt) {
         if (ntt==null) {
            notetext=null;
            return;
         }
         StringBuilder buf=new StringBuilder();
         String fl=null;
         for (int c=0;c<ntt.length();) {
            int s,e;
            if ((e=ntt.indexOf('\n', c))<0) {
               e=ntt.length();
            }
            s=c;
            c=e+1;
            if (s==0) {
               fl=ntt.substring(s, e);
            }
            if (ntt.charAt(s)=='.') {
               s++;
               while (s<e && ntt.charAt(s)==' ') {
                  s++;
               }
               if (s<e) {
                  if (buf.length()>0) {
                     buf.append(", ");
                  }
                  buf.append(ntt,s,e);
               }
            }
         }
         if (buf.length()>0) {
            notetext=buf.toString();
         }
         else {
            notetext=fl;
         }
      }

      /**
       * Bit 1 means disciples and bit 2 a non-empty note; the sum picks the icon, which a
       * VectorSpan draws over a placeholder '*' after the number.
       */
      @Override public CharSequence tabtext() {
         int st=0;
         if (disciples!=null) st|=1;
         if (notetext!=null && !notetext.isEmpty()) st|=2;
         if (st!=0) {
            byte[] icon = null;
            switch (st) {
               case 1:
                  icon = V.ibm;
                  break; // отметка ученика
               case 2:
                  icon = V.isn;
                  break; // произвольная заметка
               case 3:
                  icon = V.ibmsn;
                  break; // ученик + произвольная заметка
            }
            if (icon != null) {
               int sz = (int) Utils.SpToPix(10);
               SpannableStringBuilder sb=new SpannableStringBuilder(numberLabel+'*');
               sb.setSpan(new VectorSpan(icon, notecolor, sz), sb.length()-1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               return sb;
            }
         }
         return numberLabel;
      }

      private void addDisciplesString(SpannableStringBuilder text) {
         text.append("Изучающие: ");
         try {
            boolean next=false;
            for (JSONObject jo : disciples) {
               String ne=jo.getString("n");
               if (next) text.append(", ");
               text.append(ne);
               next=true;
            }
         } catch (Exception e) {
         }
      }

      /**
       * Redraws only if the weakly held row still shows this plan, checked through its tag,
       * because list rows are recycled.
       */
      final void updateListItem() {
         TextView tv=listitem==null ? null : listitem.get();
         if (tv==null || tv.getTag()!=this) return;
         setupListName(tv);
      }

      /**
       * Number in bold, then the name, then the disciples and the note summary on smaller lines in
       * the note color. The tag records this plan as the row's current owner for updateListItem.
       */
      @Override public void setupListName(TextView name) {
         if (listitem==null || listitem.get()!=name) {
            listitem=new WeakReference<>(name);
         }
         name.setTag(this);
         TextBuilder.ClickableText ct=new TextBuilder.ClickableText(numberLabel);
         ct.append(" ");
         ct.appendWithSpecialWords(null, this.name);
         ct.setSpan(new StyleSpan(Typeface.BOLD), 0, numberLabel.length(),
                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         if (disciples!=null) {
            ct.append('\n');
             int spos = ct.length();
             addDisciplesString(ct);
             ct.setSpan(new RelativeSizeSpan(0.8f), spos, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
             ct.setSpan(new ForegroundColorSpan(Colors.c_text_zam), spos, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         if (notetext!=null && notetext.length()>0) {
            ct.append('\n');
            int sp=ct.length();
            ct.append(notetext);
            ct.setSpan(new RelativeSizeSpan(0.8f), sp, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ct.setSpan(new ForegroundColorSpan(Colors.c_text_zam), sp, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         name.setText(ct);
         super.setupListName(name);
      }

      @Override public String genTitle() {
         return numberLabel + " " + name;
      }

      final String getNum() {
         return numberLabel;
      }

      /**
       * Plan page: a centered, enlarged title and the slanted first line. Each line follows after
       * an em quad, bold when bit 0 of its flag is set. Disciples and the full note come last,
       * each after a horizontal rule.
       */
      @Override public void setup(View v) {
         BibleTextView tv = (BibleTextView) v;
         tv.bib=App.bible(App.TR_NWT);
         TextBuilder.ClickableText ct;
         (ct = new TextBuilder.ClickableText()).appendWithSpecialWords(null, name);
         ct.append("\n");
         ct.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ct.length(),
                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         ct.setSpan(new RelativeSizeSpan(1.5f), 0, ct.length(),
                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         TextBuilder tb = makeTextBuilder(tv.bib);
         int sps, spe;
         if (firstline != null) {
            sps = ct.length();
            ct.append("\u2001");
            tb.processText(ct, firstline, 0, null);
            ct.append("\n");
            ct.setSpan(new MyAltSpan(), sps, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         for (int c=0;c<flags.length;c++) {
            ct.append("\u2001");
            sps=ct.length();
            tb.processText(ct, lines[c], 0, null);
            if ((flags[c] & 1)!=0) {
               ct.setSpan(new StyleSpan(Typeface.BOLD), sps, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ct.append("\n");
         }
         if (disciples!=null) {
            // The space before the newline carries the HlineSpan that draws the rule.
            ct.append(" \n");
            spe = ct.length();
            ct.setSpan(new HlineSpan(), spe-2, spe-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            addDisciplesString(ct);
            ct.setSpan(new ForegroundColorSpan(Colors.c_text_zam), spe, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ct.append('\n');
         }
         if (notetext!=null && notetext.length()>0) {
            // The page shows the full stored note, not the summary held in notetext.
            String ntt = getNoteForPlan(index);
            ct.append(" ");
            spe = ct.length();
            ct.setSpan(new HlineSpan(), spe-1, spe, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ct.append('\n');
            int sp=ct.length();
            ct.append(ntt);
            ct.setSpan(new ForegroundColorSpan(Colors.c_text_zam), sp, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ct.setSpan(new TypefaceSpan("sans"), sp, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         tv.setText(ct);
         super.setup(tv);
      }

      /**
       * Reads the first line and a count, then a raw flag byte and a text for each line; the order
       * matches the resource stream.
       */
      void loadBody(Utils.Reader r) {
         firstline = r.readString8(null);
         int count = r.readByte();
         flags = new byte[count];
         lines = new String[count];
         for (int c = 0; c < lines.length; c++) {
            flags[c] = r.readByteAsIs();
            lines[c] = r.readString8(null);
         }
      }

      @Override public int getMode() {
         return MODE_PLANS;
      }

   }

   class Skill extends DataElement {

      ArticleCore artcore;

      Skill(int idx, Utils.Reader r) {
         index = idx;
         name = r.readString8(null);
      }

      @Override public void onClick(View v) {
         item_on_click = index;
         MainActivity.storeReturnPoint();
         ModeAddition.this.current = this;
         ModeAddition.this.setmode(MODE_SKILLS, index);
      }

      @Override boolean hasCheckBox() {
         return true;
      }

      /**
       * Checked state is bit number index of settings.skls; example: skill 3 is bit 8.
       */
      private boolean isChecked() {
         return (App.settings.skls & (1 << index)) != 0;
      }

      private void setChecked(boolean on) {
         if (on) {
            App.settings.skls |= (1 << index);
         }
         else {
            App.settings.skls &= ~(1 << index);
         }
      }

      /**
       * The listener compares against the stored state, so setting the initial value from settings
       * does not trigger a save.
       */
      @Override void setupCheckBox(SmoothCheckBox sk) {
         sk.setOnCheckedChangeListener((v, isChecked1) -> {
            if (isChecked()!=isChecked1) {
               setChecked(isChecked1);
               App.saveSettings();
            }
         });
         sk.setChecked(isChecked(), false);
      }

      /**
       * Builds an ArticleCore with a heading from the two titles, a fixed section header, and one
       * entry per line; lines starting with ^2 get a different type code. An alternative
       * description adds two more entries, so the size is count+4, otherwise count+2.
       */
      void loadBody(Utils.Reader r) {
         String iputitle = r.readString8(null);
         String aimtitle = r.readString8(null);
         String altdesc = r.readString8(null);
         int count = r.readByte();
         boolean hasAlt = altdesc!=null && !altdesc.isEmpty();
         artcore=new ArticleCore(hasAlt ? count+4:count+2);
         String t=iputitle+"\n^2ЦЕЛЬ> "+ aimtitle;
         artcore.set(0, (byte)100,t);
         artcore.set(1, (byte)5, "КАК ЭТОГО ДОСТИЧЬ");
         for (int c=0;c<count;c++) {
            t=r.readString8(null);
            if (t.startsWith("^2")) {
               artcore.set(2 + c, (byte) 2, t);
            }
            else {
               artcore.set(2 + c, (byte) 101, t);
            }
         }
         if (hasAlt) {
            artcore.set(count+2, (byte)10, "В СЛУЖЕНИИ");
            artcore.set(count+3, (byte)11, altdesc);
         }
      }

      @Override public CharSequence tabtext() {
         return "" + (index + 1);
      }

      /**
       * Number and name, with the number bold; sep-1 leaves out the trailing space.
       */
      @Override public void setupListName(TextView name) {
         SpannableStringBuilder sb = new SpannableStringBuilder("" + (index + 1) + " ");
         int sep = sb.length();
         sb.append(this.name);
         sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sep - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         name.setText(sb);
         super.setupListName(name);
      }

      @Override public String genTitle() {
         return "" + (index + 1) + " " + name;
      }

      /**
       * Skill pages are ListViews (as_art), filled by ArticleCore.
       */
      @Override public void setup(View v) {
         ListView lv=(ListView)v;
         artcore.setup(index, name, App.bible(App.TR_NWT), null, lv, App.FF_ADDI, false);
      }

      @Override public int getMode() {
         return MODE_SKILLS;
      }
   }

   class Theme extends DataElement {
      String[] lines;

      Theme(int idx, Utils.Reader r) {
         index = idx;
         name = r.readString8(null);
      }

      @Override public void onClick(View v) {
         item_on_click = index;
         MainActivity.storeReturnPoint();
         ModeAddition.this.current = this;
         ModeAddition.this.setmode(MODE_THEMES, index);
      }

      /**
       * lines holds pairs: even slots are headings, odd slots bodies. Each newline in a body is
       * followed by an em quad and '-', so every body line starts the same way.
       */
      void loadBody(Utils.Reader r) {
         int count = r.readByte();
         lines = new String[count * 2];
         for (int c = 0; c < count; c++) {
            lines[c * 2] = r.readString8(null);
            lines[c * 2 + 1] = r.readString8(null).replace("\n", "\n\u2001-");
         }
      }

      @Override public CharSequence tabtext() {
         return "" + (index + 1);
      }

      @Override public void setupListName(TextView name) {
         SpannableStringBuilder sb = new SpannableStringBuilder("" + (index + 1) + " ");
         int sep = sb.length();
         sb.append(this.name);
         sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sep - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         name.setText(sb);
         super.setupListName(name);
      }

      @Override public String genTitle() {
         return "" + (index + 1) + " " + name;
      }

      /**
       * Each pair gets a letter label counting up from U+0410, an italic heading, then a bullet
       * line and the body. The bullet span targets the character two after each newline, where
       * loadBody placed the '-'.
       */
      @Override public void setup(View v) {
         BibleTextView tv = (BibleTextView) v;
         tv.bib=App.bible(App.TR_NWT);
         TextBuilder.ClickableText ct;
         ct = TextBuilder.makeCentered(name);
         ct.setSpan(new RelativeSizeSpan(1.5f), 0, ct.length(),
                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         TextBuilder tb = makeTextBuilder(tv.bib);
         for (int c = 0, cc = lines.length / 2; c < cc; c++) {
            ct.append("\n\u2001 ");
            int sp0 = ct.length();
            ct.append((char) ('\u0410' + c));
            ct.append(". ");
            tb.processText(ct, lines[c * 2], 0, null);
            SimpleSpans.italic(ct, sp0, ct.length(), false);
            ct.append("\n\u2001-");
            ct.setSpan(new SimpleSpans.BulletSpan(), ct.length() - 1, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp0 = ct.length();
            tb.processText(ct, lines[c * 2 + 1], 0, null);
            for (int i = sp0, e = ct.length(); i < e; i++) {
               if (ct.charAt(i) == '\n') {
                  ct.setSpan(new SimpleSpans.BulletSpan(), i + 2, i + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               }
            }
         }
         tv.setText(ct);
         super.setup(tv);
         tv.setPadding(Utils.const_dp2pix5+App.PADDING_LR, Utils.const_dp2pix5,
                 Utils.const_dp2pix5+App.PADDING_LR, Utils.const_dp2pix56);
      }

      @Override public int getMode() {
         return MODE_THEMES;
      }
   }

   /**
    * An answer shared across groups by its index; index -1 marks a subtitle.
    */
   class Answer extends DataElement {
      String[] lines;
      byte[] types;
      String url;

      Answer(int idx, String aname) {
         index = idx;
         name = aname;
      }

      void loadBody(Utils.Reader r) {
         // The stored URL has '!' replaced by '/' and '?' by '%'.
         url = r.readString8(null).replace('!', '/').replace('?', '%');
         int count = r.readByte();
         types = new byte[count];
         lines = new String[count];
         for (int c = 0; c < count; c++) {
            types[c] = r.readByteAsIs();
            lines[c] = r.readString8(null);
         }
      }

      @Override public CharSequence tabtext() {
         return "" + (index + 1);
      }

      @Override public boolean isSubTitle() {
         // Subtitles are built with index -1.
         return index < 0;
      }

      /**
       * Matches are highlighted only while filtering. Subtitles are centered, disabled and tinted
       * after the base setup, so the base call cannot undo those settings.
       */
      @Override public void setupListName(TextView name) {
         SpannableStringBuilder sb = new SpannableStringBuilder(this.name);
         if (isSubTitle()) {
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         if (filter_mode && hlter != null) {
            hlter.highlite(sb, c_bg_search);
         }
         name.setText(sb);
         name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
         if (!isSubTitle()) {
            name.setPadding(Utils.DpToPix(35.0f), Utils.const_dp2pix10, Utils.const_dp2pix10, Utils.const_dp2pix10);
         }
         super.setupListName(name);
         if (isSubTitle()) {
            name.setGravity(Gravity.CENTER);
            name.setPadding(0, 0, 0, 0);
            name.setClickable(false);
            name.setEnabled(false);
            name.setTextColor(Colors.makeGrayTextColor(0.3f));
            name.setBackgroundColor(Colors.lerpColor(Colors.c_mode_bg, Colors.c_dialog_title, 0.2f));
         }
      }

      @Override public String genTitle() {
         return name;
      }

      /**
       * Answer text builders send datalinks to this fragment, which turns them into
       * AnswerLinkSpans.
       */
      @Override TextBuilder makeTextBuilder(Bible bib) {
         TextBuilder tb = super.makeTextBuilder(bib);
         tb.dlh = ModeAddition.this;
         return tb;
      }

      /**
       * Builds the page line by line, by type code. Each block first ends the text with a newline
       * if needed. When needqline is set, an extra line is inserted and shrunk to half the font
       * size.
       */
      @Override public void setup(View v) {
         BibleTextView tv = (BibleTextView) v;
         tv.bib=App.bible(App.TR_NWT);
         TextBuilder.ClickableText ct;
         (ct = TextBuilder.makeCentered(name)).setSpan(new RelativeSizeSpan(1.5f), 0, ct.length(),
                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         ct.append("\n");
         TextBuilder tb = makeTextBuilder(tv.bib);
         ShadeParagraphSpan holder = null;
         int spstart;
         int color = Colors.makeGrayTextColor(0.9f);
         boolean needqline = true;
         // type 10 lines open a group of columns, type 11 lines fill the columns in turn
         boolean columnsClosed = true;
         int columns = 0;
         int column = 0;
         int indent = (int) Utils.SpToPix(App.getSizeFor(App.FF_ADDI));
         for (int c = 0, cc = lines.length; c < cc; c++) {
            if (ct.charAt(ct.length() - 1) != '\n') {
               ct.append("\n");
            }
            if (needqline) {
               ct.append("\n");
            }
            spstart = ct.length();
            if (needqline) {
               ct.setSpan(new CustomLineHeightSpan((int) (Utils.DpToPix(App.getSizeFor(App.FF_ADDI)) * 0.5)), spstart - 1,
                       spstart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            switch (types[c]) {
               case 0: {
                  // Removes the blank separator line, if present, so the rule follows the previous
                  // text directly.
                  if (ct.length() > 1 && ct.charAt(ct.length() - 2) == '\n') {
                     ct.delete(ct.length() - 1, ct.length());
                  }
                  ct.appendHLine();
                  needqline = false;
                  break;
               }
               case 1: {
                  ct.append("\u2001");
                  tb.processText(ct, lines[c], 0, null);
                  needqline = true;
                  break;
               }
               // Drops the two newlines added before this line and opens a shaded block. An
               // earlier block is closed by a span linked through holder.next, and the new
               // ShadeParagraphSpan covers the bold, enlarged, indented text.
               case 6: {
                  ct.delete(ct.length() - 2, ct.length());
                  spstart -= 2;
                  if (holder != null) {
                     ct.append(" \n");
                     spstart += 2;
                     ct.setSpan(holder.next = new ShadeParagraphSpan(), spstart-2, spstart-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  }
                  ct.append("\n\n ");
                  ct.setSpan(holder = new ShadeParagraphSpan(tv, color), spstart, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  spstart+=3;
                  tb.processText(ct,lines[c],0,null);
                  ct.setSpan(new RelativeSizeSpan(1.1f), spstart, ct.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ct.setSpan(new StyleSpan(Typeface.BOLD), spstart, ct.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ct.setSpan(new LeadingMarginSpan.Standard(indent, indent), spstart-1, ct.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  needqline = false;
                  break;
               }
               case 21: {
                  ct.append("\u2001");
                  spstart=ct.length();
                  tb.processText(ct,lines[c],0,null);
                  ct.setSpan(new StyleSpan(Typeface.BOLD), spstart, ct.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  needqline = true;
                  break;
               }
               case 4: {
                  tb.processText(ct, lines[c], 0, null);
                  ct.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), spstart, ct.length(),
                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ct.setSpan(new RelativeSizeSpan(1.3f), spstart, ct.length(),
                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ct.setSpan(new StyleSpan(Typeface.BOLD), spstart, ct.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  needqline = true;
                  break;
               }
               case 5: {
                  tb.processText(ct, lines[c], 0, null);
                  ct.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), spstart, ct.length(),
                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ct.setSpan(new RelativeSizeSpan(1.1f), spstart, ct.length(),
                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ct.setSpan(new StyleSpan(Typeface.BOLD), spstart, ct.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  needqline = true;
                  break;
               }
               case 2:
               case 8:
               case 22: {
                  boolean bold = types[c] == 22;
                  ct.append("-");
                  ct.setSpan(new SimpleSpans.BulletSpan(true), spstart, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  int cs = ct.length();
                  tb.processText(ct, lines[c], 0, null);
                  ct.setSpan(new LeadingMarginSpan.Standard(indent, indent), spstart, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  if (bold) {
                     ct.setSpan(new StyleSpan(Typeface.BOLD), cs, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  }
                  needqline = true;
                  break;
               }
               case 3:
               case 7: {
                  tb.processText(ct, lines[c], 0, null);
                  ct.setSpan(new LeadingMarginSpan.Standard(indent, indent), spstart, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  needqline = true;
                  break;
               }
               // Each type 10 line raises the column count; the count restarts at the first type
               // 10 after a type 11.
               case 10: {
                  if (columnsClosed) {
                     columnsClosed = false;
                     columns = 0;
                     column = 0;
                  }
                  columns++;
                  needqline = true;
                  break;
               }
               // Fills the columns in turn. With two columns, the first value starts a paragraph
               // followed by a fixed suffix and the second is indented on its own line. With
               // three, the first starts the text, the second follows a period (in brackets when
               // not null) and the third is indented below.
               case 11: {
                  // The first type 11 after a run of headers is separated by a blank line.
                  if (!columnsClosed) {
                     trim(ct);
                     ct.append("\n\n");
                  }
                  if (columns == 2) {
                     if (column == 0) {
                        trim(ct);
                        ct.append("\n\n");
                        ct.setSpan(new CustomLineHeightSpan((int) (Utils.DpToPix(App.getSizeFor(App.FF_ADDI)) * 0.2)),
                                ct.length() - 1, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tb.processText(ct, lines[c], 0, null);
                        ct.append(" (до н. э.)");
                        needqline = false;
                     } else {
                        trim(ct);
                        ct.append("\n");
                        spstart = ct.length();
                        tb.processText(ct, lines[c], 0, null);
                        ct.setSpan(new LeadingMarginSpan.Standard(indent, indent), spstart, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        needqline = true;
                     }
                  }
                  else if (columns == 3) {
                     if (column == 0) {
                        tb.processText(ct, lines[c], 0, null);
                        needqline = false;
                     }
                     else if (column == 1) {
                        trim(ct);
                        if (lines[c] != null) {
                           ct.append(". (");
                           tb.processText(ct, lines[c], 0, null);
                           ct.append(") ");
                        } else {
                           ct.append(". ");
                        }
                        needqline = false;
                     }
                     else {
                        if (column == 2) {
                           trim(ct);
                           ct.append("\n");
                           spstart = ct.length();
                           tb.processText(ct, lines[c], 0, null);
                           ct.setSpan(new LeadingMarginSpan.Standard(indent, indent), spstart, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        needqline = true;
                     }
                  }
                  else {
                     needqline = true;
                  }
                  columnsClosed = true;
                  column++;
                  // column wraps to 0 after the last column, so the next value starts a new row.
                  if (column == columns) {
                     column = 0;
                  }
                  break;
               }
               default: {
                  needqline = true;
                  break;
               }
            }
         }
         // Closes the last shaded block with a terminating span.
         if (holder != null) {
            ct.append(" ");
            ct.setSpan(holder.next = new ShadeParagraphSpan(), ct.length()-1, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }

         // Footer: a rule drawn on the space after the newline, then an external link to the
         // answer's url, titled with its name.
         spstart = ct.length();
         ct.append("\n \n" + "Оригинал статьи");
         ct.setSpan(new HlineSpan(), spstart + 1, spstart + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         ct.setSpan(new SimpleSpans.ExternalLinkSpan(url, name), spstart + 3, ct.length(),
                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         tv.setText(ct);
         super.setup(tv);
         tv.setPadding(Utils.const_dp2pix5+App.PADDING_LR, Utils.const_dp2pix5,
                 Utils.const_dp2pix5+App.PADDING_LR, Utils.const_dp2pix66);
      }

      @Override public int getMode() {
         return MODE_ANSWERS;
      }
   }

   /**
    * A click searches the groups for the first entry whose answer has the linked shared index and
    * opens it by packed position; clicked turns on the underline.
    */
   public class AnswerLinkSpan extends CharacterStyle implements TextBuilder.ClickableLinkSpan {

      boolean clicked=false;
      int index;

      AnswerLinkSpan(int answerIndex) {
         index = answerIndex;
      }

      @Override public boolean click(BibleTextView tv, DialogInterface.OnDismissListener onDismissListener) {
         clicked=true;
         for (DataElement el_: data[MODE_ANSWERS]) {
            AnswerRoot el = (AnswerRoot) el_;
            for (int c = 0; c < el.subCount(); c++) {
               Answer dt = (Answer) el.subGet(c);
               if (dt.index == index) {
                  item_on_click=(el.index<<16)|c;
                  MainActivity.storeReturnPoint();
                  ModeAddition.this.current = dt;
                  ModeAddition.this.setmode(MODE_ANSWERS, item_on_click);
                  return true;
               }
            }
         }
         // No answer has that index, so clicked is reset, but the click is still reported as
         // handled.
         clicked = false;
         return true;
      }

      @Override public void unclick() {
      }

      @Override public void updateDrawState(TextPaint ds) {
         ds.setColor(Colors.c_text_link);
         ds.setFakeBoldText(true);
         if (clicked) ds.setUnderlineText(true);
      }

   }

   /**
    * Item page. as_art chooses a ListView; otherwise a BibleTextView inside a TextScroller. An
    * expindex >= 0 means source is an item inside a group.
    */
   public static class TabText extends InnerFrag {
      DataElement source = null;
      boolean as_art;
      View tvlv = null;
      int expindex = -1;

      @Override public void refresh() {
         if (tvlv!=null && source!=null) {
            source.setup(tvlv);
         }
      }

      @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View root;
         TextScroller scr=null;
         if (savedInstanceState != null) {
            as_art = savedInstanceState.getBoolean("a");
         }
         if (as_art) {
            root = tvlv = new ListView(inflater.getContext());
         } else {
            LinearLayout ll;
            root = ll = new LinearLayout(inflater.getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            scr=new TextScroller(inflater.getContext());
            scr.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scr.setVerticalScrollBarEnabled(false);
            ll.addView(scr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            scr.addView(tvlv = new BibleTextView(inflater.getContext()), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         }
         // While the pager is moving to App.willBeTabindex, pages more than one away from it skip
         // rendering.
         if (App.willBeTabindex>=0 && source!=null && expindex<0) {
            if (Math.abs(App.willBeTabindex-source.index)>1) {
               return root;
            }
         }
         ModeAddition mo = instance();
         // On recreation the source is looked up again from the saved section and index.
         if (savedInstanceState != null) {
            int m = savedInstanceState.getInt("m", 0);
            int i = savedInstanceState.getInt("i", 0);
            expindex = savedInstanceState.getInt("ei", -1);
            DataElement x= mo.findTreeElement(m, expindex, i);
            if (x!=null) {
               source=x;
            }
         }
         if (source != null) {
            // Blocks in 100 ms steps until the background loader has read this section's bodies,
            // which setup needs.
            for (int m = source.getMode(); !mo.loaded[m]; ) {
               try {
                  Thread.sleep(100);
               } catch (Exception e) {
               }
            }
            source.setup(tvlv);
         }
         if (scr!=null) {
            scr.scrollTo(0,0);
         }
         return root;
      }

      /**
       * Saves ei or i to match which findTreeElement argument restores the source.
       */
      @Override public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         outState.putInt("m", source.getMode());
         if (expindex>=0) {
            outState.putInt("ei",expindex);
         }
         else {
            outState.putInt("i", source.index);
         }
         outState.putBoolean("a", as_art);
      }

   }

   /**
    * Base for every item. The defaults return null, -1 or false, and subclasses override what they
    * show. It is a click listener so list rows can open items.
    */
   static class DataElement implements View.OnClickListener {
      int index;
      String name;

      @Override public void onClick(View v) {
      }

      /**
       * Sets the builder's astr to the default translation unless that value is 0.
       */
      TextBuilder makeTextBuilder(Bible bib) {
         TextBuilder tb=new TextBuilder(bib, 0);
         int deftr=getDefTr();
         if (deftr != 0) tb.astr = deftr;
         return tb;
      }

      /**
       * Text pages get standard padding and the mode's font face, size and spacing.
       */
      void setup(View v) {
         if (v instanceof BibleTextView) {
            BibleTextView b=(BibleTextView)v;
            b.setPadding(App.PADDING_LR, Utils.const_dp2pix5, App.PADDING_LR, Utils.const_dp2pix56);
            App.setupFont(b, App.FF_ADDI|App.FF_APPLY_FACE|App.FF_APPLY_SIZE|App.FF_APPLY_SPACING);
         }
      }

      void setupListName(TextView name) {
         name.setTextSize(App.getSizeFor(App.FF_ADDI));
      }

      void setupCheckBox(SmoothCheckBox sk) {
      }

      String genTitle() {
         return null;
      }

      CharSequence tabtext() {
         return null;
      }

      int getMode() {
         return -1;
      }

      boolean isSubTitle() {
         return false;
      }

      boolean hasCheckBox() {
         return false;
      }
   }

   /**
    * A group of answers; subs may hold shared Answer objects and subtitles.
    */
   static class AnswerRoot extends DataRootElement {
      Answer[] subs;

      AnswerRoot(int idx, Utils.Reader r) {
         index = idx;
         name = r.readString8(null);
         subs = new Answer[r.readByte()];
      }

      /**
       * Filtered copy with the same index and name, holding only the matching answers.
       */
      AnswerRoot(AnswerRoot q, ArrayList<Answer> alist) {
         index = q.index;
         name = q.name;
         subs = new Answer[alist.size()];
         alist.toArray(subs);
      }

      @Override public int subCount() {
         return subs.length;
      }

      final void set(int i, Answer a) {
         subs[i] = a;
      }

      @Override public DataElement subGet(int i) {
         return subs[i];
      }

      @Override public void setupListName(TextView name) {
         SpannableStringBuilder sb = new SpannableStringBuilder(this.name);
         sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         name.setText(sb);
         name.setTextColor(Colors.makeTextColor(Colors.c_mode_bg));
         super.setupListName(name);
      }

      /**
       * Group title, numbered from 1.
       */
      @Override public String genTitle() {
         return (index+1)+" "+name;
      }

      @Override
      public int getMode() {
         return MODE_ANSWERS;
      }

   }
}
