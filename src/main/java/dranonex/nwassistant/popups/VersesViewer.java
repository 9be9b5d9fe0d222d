/*
 * Shows Bible verse ranges in a popup dialog, with one tab per translation index reported by App
 * and one list row per range. The constructor maps the caller's ranges into each tab's translation
 * and splits multi-chapter ranges into one range per chapter with adoptArray. show() builds the
 * tab strip and a list, and gives the list a fresh Adapter from the selected tab's TabData.
 * Adapter renders each range through TextBuilder into a BibleTextView, with an optional header row
 * and footer view. The list height is pinned to its content once after a size change, and unpinned
 * again whenever a tab is chosen.
 */
package dranonex.nwassistant.popups;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Bible;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeBibleRead;
import dranonex.nwassistant.R;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.TextBuilder.ClickableText;
import dranonex.nwassistant.Utils.vrange;
import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.ModTabLayout;
import dranonex.nwassistant.ctls.MyListView;

import static dranonex.nwassistant.App.setupFont;
import static dranonex.nwassistant.Colors.lerpColor;
import static dranonex.nwassistant.Colors.makeTextColor;
import static dranonex.nwassistant.Utils.DpToPix;
import static dranonex.nwassistant.Utils.calcSameBibleView;
import static dranonex.nwassistant.Utils.const_dp2pix10;
import static dranonex.nwassistant.Utils.const_dp2pix5;
import static dranonex.nwassistant.Utils.decodeVerspB;
import static dranonex.nwassistant.Utils.decodeVerspC;
import static dranonex.nwassistant.Utils.decodeVerspV;
import static dranonex.nwassistant.Utils.encodeVersp;

public class VersesViewer {
	/**
	 * One entry per tab, filled only by the constructor and read by show().
	 */
	private ArrayList<TabData> tabs;
	/**
	 * TextBuilder flags handed to every adapter built from a tab.
	 */
	private int btrt = 0;
	/**
	 * Low 16 bits of the constructor's tr; the tab with this value is preselected and shows the
	 * caller's ranges unchanged.
	 */
	private int curtr = 0;
	/**
	 * Bits of tr above the low word, passed to calcSameBibleView and to each adapter as trnm.
	 */
	private int tr_not_mak = 0;
	/**
	 * Set once the list height has been pinned; cleared on tab selection so the next layout change
	 * pins it again.
	 */
	private boolean fixHeight = false;

	/**
	 * Null-tolerant form that always splits in place and drops the result.
	 */
	public static void adoptArray(ArrayList<vrange> verses) {
		if (verses != null)
			adoptArray(verses, false);
	}

	// Splits ranges spanning several chapters into one range per chapter
	public static boolean adoptArray(ArrayList<vrange> verses, boolean justCheck) {
		// Walks backwards so ranges inserted at index i are not visited again and lower indices
		// stay valid. With justCheck it returns true at the first non-simple range without
		// touching the list; otherwise it returns false even after splitting.
		for (int i = verses.size() - 1; i >= 0; --i) {
			vrange r = verses.get(i);
			if (!r.isSimpleRange()) {
				if (justCheck)
					return true;

				// Book, chapters and verses come from the encoded start verp and end verp_r.
				int bo = decodeVerspB(r.verp);
				int c_l = decodeVerspC(r.verp);
				int c_r = decodeVerspC(r.verp_r);
				int v_l = decodeVerspV(r.verp);
				int v_r = decodeVerspV(r.verp_r);
				vrange r2;

				// Replacements are inserted from k upward, so they take the original range's place
				// in chapter order.
				verses.remove(i);
				int k = i;
				// Example: chapter 3 verse 5 to chapter 5 verse 10 gives 3:5–3:255, then a single
				// 5:255-style entry 4:255 for the middle chapter, then 5:1–5:10; when v_r is 255
				// the last chapter also becomes a single c:255 entry.
				for (int c = c_l; c <= c_r; ++c) {
					if (v_l == 1) {
						if (c >= c_r && v_r != 255)
							r2 = new vrange(encodeVersp(bo, c, 1), encodeVersp(bo, c, v_r));
						else
							r2 = new vrange(encodeVersp(bo, c, 255));
					} else {
						r2 = new vrange(encodeVersp(bo, c, v_l), encodeVersp(bo, c, 255));
						// Only the first chapter can start mid-chapter; the rest start at verse 1.
						v_l = 1;
					}
					verses.add(k++, r2);
				}
			}
		}
		return false;
	}

	public VersesViewer(ArrayList<vrange> verses, int tr, int btrt) {
		// low word holds the translation, high word the extra flags
		curtr = tr & 0xffff;
		// Arithmetic shift, so everything above the low word is kept with its sign.
		tr_not_mak = tr >> 16;
		tabs = new ArrayList<>();

		// have_OT is true when any range has a book number below 40.
		boolean have_OT = false;
		for (vrange r : verses)
			if (decodeVerspB(r.verp) < 40) {
				have_OT = true;
				break;
			}

		int rn = App.visibleTrCount();
		for (int i = 0; i < rn; ++i) {
			final int itr = App.visibleTr(i);

			// Translation 2 gets no tab unless some range has a book below 40; all other
			// translations always get one.
			if (have_OT || itr != 2) {
				// The current translation reuses the caller's list, so adoptArray below splits
				// that list in place.
				ArrayList<vrange> a2show = itr == curtr ? verses : calcSameBibleView(curtr, verses, itr, tr_not_mak);
				adoptArray(a2show);
				tabs.add(new TabData(App.visibleTrName(i), itr, a2show));
			}
		}
		this.btrt = btrt;
	}

	public interface TitleGenerator {
		SpannableStringBuilder genTitle();
	}

	public void show(TitleGenerator bttlgen, DialogInterface.OnDismissListener ondis) {
		// Without MainActivity.inst no dialog is built and ondis is never called.
		if (MainActivity.inst == null)
			return;

		PopupBuilder mBuilder = PopupBuilder.dayonly();
		LinearLayout ly = new LinearLayout(MainActivity.inst);
		ly.setOrientation(LinearLayout.VERTICAL);

		ModTabLayout layout = new ModTabLayout(MainActivity.inst);
		layout.setTabMode(TabLayout.MODE_SCROLLABLE);
		layout.force_single_line = true;
		LinearLayout.LayoutParams lpTabs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpTabs.gravity = Gravity.CENTER_HORIZONTAL;
		ly.addView(layout, lpTabs);

		final int cBG = App.settings.nightmode ? 0xFF333333 : Colors.c_mode_bg;
		final int cFG_TAB = lerpColor(App.settings.nightmode ? Colors.c_dialog_title : Colors.c_mode_main, cBG, App.settings.nightmode ? 0.2f : 0.9f);
		final int cFG_txt = makeTextColor(cFG_TAB);
		// Unselected tab text sits halfway between the tab background and the selected text
		// colour.
		final int cFG_TAB_unsel = lerpColor(cFG_TAB, cFG_txt, 0.5f);

		layout.setBackgroundColor(cFG_TAB);
		layout.setSelectedTabIndicatorColor(Colors.c_accent);
		layout.setTabTextColors(cFG_TAB_unsel, cFG_txt);

		for (TabData tab : tabs) {
			TabLayout.Tab nt = layout.newTab();
			nt.setText(tab.title);
			nt.setTag(tab);
			layout.addTab(nt);
		}

		// Falls back to the first tab when no tab matches curtr.
		int selT = 0;
		for (int i = 0; i < tabs.size(); ++i)
			if (tabs.get(i).tr == curtr) {
				selT = i;
				break;
			}
		// Selecting here runs before the listener is added, so the adapter is set by hand just
		// below.
		layout.getTabAt(selT).select();


		MyListView lv = new MyListView(MainActivity.inst);
		lv.setDivider(new ColorDrawable(Colors.makeGrayTextColor(0.7f)));
		lv.setDividerHeight(DpToPix(1));
		// The list starts with the selected tab's adapter.
		lv.setAdapter(tabs.get(selT).buildAdapter());
		ly.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mBuilder.setView(ly);
		mBuilder.setOnDismissListener(ondis);
		if (bttlgen != null)
			mBuilder.customTitle(bttlgen.genTitle(), App.getSizeFor(6));

		// Background colours are applied after summon(), once the dialog's window exists.
		Dialog popup = mBuilder.summon();
		popup.getWindow().setBackgroundDrawable(new ColorDrawable(cBG));
		ly.setBackgroundColor(cBG);

		lv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// When the list's height changes, its content height plus 1dp is written as a
				// fixed height; fixHeight is set even when the content height is 0 and nothing is
				// changed.
				if (!fixHeight) {
					final int oldHeight = oldBottom - oldTop;
					final int newHeight = bottom - top;
					if (oldHeight != newHeight) {
						int h = lv.getContentHeight();
						if (h > 0) {
							h += DpToPix(1);
							ViewGroup.LayoutParams lp = lv.getLayoutParams();
							lp.height = h;
							lv.setLayoutParams(lp);
						}
						fixHeight = true;
					}
				}
			}
		});

		layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(@NonNull TabLayout.Tab tab) {
				// Back to WRAP_CONTENT with fixHeight cleared, so the layout listener re-pins the
				// height for the new tab's rows.
				ViewGroup.LayoutParams lp = lv.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				lv.setLayoutParams(lp);
				fixHeight = false;

				// Scroll state is taken from the old adapter's list and restored onto the new one;
				// any failure while restoring is ignored.
				Parcelable lvps = lv.onSaveInstanceState();
				TabData tabd = (TabData) tab.getTag();
				lv.setAdapter(tabd.buildAdapter());
				try {lv.onRestoreInstanceState(lvps);} catch (Exception er) {}
			}

			@Override
			public void onTabUnselected(@NonNull TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(@NonNull TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * Positions are an optional header at 0, then one row per range, then an optional footer at
	 * index btwa.length.
	 */
	public static class Adapter extends BaseAdapter {
		public ArrayList<vrange> v2show;
		/**
		 * Reused one-element list, because buildTextFromRange takes a list.
		 */
		ArrayList<vrange> vx = new ArrayList<>();
		/**
		 * View last bound to each header or range position; the footer has no slot.
		 */
		public BibleTextView[] btwa;
		public CharSequence header;
		public View footer;
		public int tr;
		public int trnm;
		public int btrt;

		@Override
		public long getItemId(int i) {
			// The footer gets id -1, the header 0, and range rows their encoded start verp.
			if (footer != null && i == btwa.length)
				return -1;

			if (header != null) {
				if (i == 0)
					return 0;
				--i;
			}
			return v2show.get(i).verp;
		}

		@Override
		public int getCount() {
			return footer != null ? btwa.length + 1 : btwa.length;
		}

		public Adapter(ArrayList<vrange> v2show, int tr, int trnm, int btrt, CharSequence header) {
			// With no ranges, the only row is a centred message header, and tr, trnm and btrt stay
			// 0.
			if (v2show == null) {
				SpannableStringBuilder info = new SpannableStringBuilder("\n\n\n" + App.gets(R.string.vech));
				// The span starts at 3 to skip the three leading newlines.
				info.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 3, info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				info.append("\n\n\n");
				this.header = info;
				btwa = new BibleTextView[1];
			} else {
				this.header = header;
				final int len = v2show.size();
				btwa = new BibleTextView[header != null ? len + 1 : len];
				this.v2show = v2show;
				this.tr = tr;
				this.trnm = trnm;
				this.btrt = btrt;
			}
		}

		@Override
		public int getItemViewType(int i) {
			// The footer is type -2; every other row is type 0.
			if (footer != null && i == btwa.length)
				return -2;
			return 0;
		}

		/**
		 * Renders position i into btwa[i]; it does nothing for the footer or for a slot that has
		 * no view bound yet.
		 */
		public final void setup(int i) {
			if (footer != null && i == btwa.length)
				return;

			BibleTextView v = btwa[i];
			if (v == null)
				return;

			if (header != null) {
				if (i == 0) {
					v.setText(header);
					return;
				}
				--i;
			}

			Bible bible = App.bible(tr);
			ClickableText spannable = new ClickableText();
			vrange r = v2show.get(i);

			int this_btrt = btrt;
			// A single reference whose verse is 0 adds BTRT_FORCESUPDESC for this row only. The shared
			// btrt stays unchanged.
			if (r.verp_r == 0 && decodeVerspV(r.verp) == 0)
				this_btrt |= TextBuilder.BTRT_FORCESUPDESC;
			TextBuilder tb = new TextBuilder(bible, this_btrt);
			// A tr of 0 leaves TextBuilder's astr and astr_notmak at their defaults.
			if (tr != 0) {
				tb.astr = tr;
				tb.astr_notmak = trnm;
			}
			vx.clear();
			vx.add(r);
			tb.buildTextFromRange(spannable, vx);
			// Trims trailing newlines: "abc\n\n\n" loses its last three characters to become
			// "abc", and then one more trailing newline is removed if present.
			if (spannable.charAt(spannable.length()-3) == '\n')
				spannable.delete(spannable.length()-3, spannable.length());
			if (spannable.charAt(spannable.length()-1) == '\n')
				spannable.delete(spannable.length()-1, spannable.length());
			v.bib = bible;
			// These flags are read from the shared btrt, not this_btrt.
			if ((btrt & TextBuilder.BTRT_ENABLE_LONG_PRESS) != 0)
				v.allow_longpress = true;
			v.setText(spannable);
			if ((btrt & TextBuilder.BTRT_DO_HIGHLIGHT) != 0)
				v.doHighlite();
		}

		@Override
		public View getView(int i, View v, ViewGroup viewGroup) {
			if (footer != null && i == btwa.length)
				return footer;

			// A recycled view is reused only when its id is R.id.tv. The last range row gets 10dp
			// of bottom padding.
			if (v == null || v.getId() != R.id.tv) {
				BibleTextView tv = new BibleTextView(viewGroup.getContext());
				setupFont(tv, (ModeBibleRead.instance() != null ? App.FF_BIBLEREAD : App.FF_BIBLE_TEXT) | App.FF_APPLY_FACE | App.FF_APPLY_SIZE | App.FF_APPLY_SPACING);

				if (v2show != null && v2show.size() == i + 1)
					tv.setPadding(const_dp2pix5, const_dp2pix5, const_dp2pix5, const_dp2pix10 );
				else
					tv.setPadding(const_dp2pix5, const_dp2pix5, const_dp2pix5, const_dp2pix5);
				v = tv;
			}
			// Records which view shows position i before rendering it.
			btwa[i] = (BibleTextView) v;
			setup(i);
			return v;
		}

		@Override
		public Object getItem(int i) {
			if (footer != null && i == btwa.length)
				return footer;

			if (header != null) {
				if (i == 0)
					return header;
				--i;
			}
			return v2show.get(i);
		}

		@Override
		public boolean hasStableIds() {
			// Ids are the encoded verses, fixed for the adapter's lifetime.
			return true;
		}


	}

	/**
	 * An inner class, so buildAdapter can read the outer tr_not_mak and btrt.
	 */
	class TabData {
		final String title;
		int tr = 0;
		ArrayList<vrange> verses;

		TabData(String atitle, int atr, ArrayList<vrange> av) {
			title = atitle;
			tr = atr;
			verses = av;
		}

		Adapter buildAdapter() {
			// Each call makes a new adapter without a header, so rows are rendered again.
			return new Adapter(verses, tr, tr_not_mak, btrt, null);
		}
	}
}
