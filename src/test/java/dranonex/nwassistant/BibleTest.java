/*
 * Opens the Bible mode under Robolectric on a fixed 360x640 dp xxhdpi screen with native graphics,
 * then checks tabs, book lists, chapter text, link popups, comparison, font size and the
 * verse-numbering helpers. openBible resets settings, installs stubs and starts the activity, and
 * every test either starts from it or repeats those steps. Fragments are found through
 * ModeBase.flist, a list of weak references, by picking the added one for a translation or for the
 * selected chapter. Screenshots are written as PNG files under target/ and are not compared with
 * anything.
 */
package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dranonex.nwassistant.ctls.BookButton;
import dranonex.nwassistant.ctls.BooksScroller;
import dranonex.nwassistant.spans.SimpleSpans;

/** J4-J8: Bible books, reading, verse text links, comparison, font size; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BibleTest {

	private MainActivity a;

	private ModeBible openBible() throws Exception {
		App.settings = null; // settings are static: each test starts from the defaults
		Run.installStubs();
		a = Run.start();
		a.findViewById(R.id.button_bib).performClick();
		Run.idle();
		return ModeBible.instance();
	}

	/** Taps the number pad's digits (a number that can't grow further is accepted by itself). */
	private void numpad(int n) {
		// Each digit maps to the view with id 1000 plus that digit, and the tap goes to its
		// parent; e.g. 23 taps the parents of ids 1002 and then 1003.
		for (char c : String.valueOf(n).toCharArray())
			Run.tap((View) a.getWindow().getDecorView().findViewById(1000 + c - '0').getParent());
	}

	private View withText(View root, String text) {
		ArrayList<View> out = new ArrayList<>();
		root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
		// A shown view whose whole trimmed text equals the wanted text, ignoring case, wins, so a
		// book name is not matched by a longer label containing it; next comes any shown partial
		// match; otherwise the test fails.
		for (View v : out) if (v.isShown() && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) return v;
		for (View v : out) if (v.isShown()) return v;
		throw new AssertionError("no view shows " + text);
	}

	/** Opens the right drawer as a swipe does: its slide runs frame by frame while the screen is drawn. */
	private void openRightDrawer() {
		a.drawer.openDrawer(android.view.Gravity.RIGHT);
		// Opening the drawer in code only starts the slide; the drawn frames carry it through to
		// the end.
		Run.frames(a, 20);
	}

	private View page(int tr) {
		for (WeakReference<ModeBase.InnerFrag> e : ModeBase.flist) {
			ModeBase.InnerFrag f = e.get();
			// Skips cleared references and fragments without a view, returning null when no book
			// list for tr is attached.
			if (f instanceof ModeBible.TabBookList && ((ModeBible.TabBookList) f).tr == tr && f.isAdded() && f.getView() != null) return f.getView();
		}
		return null;
	}

	private void shot(String name) throws Exception {
		View root = a.getWindow().getDecorView();
		shot(a.getWindow().getDecorView(), name);
	}

	private static void shot(View root, String name) throws Exception {
		clearDisappearing(root); // panels hidden with an animation stay drawn: no frame here ends their animation
		// The root must already be laid out, since a bitmap of zero width or height cannot be
		// created.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and the target folder has to exist for
		// the stream to open.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void clearDisappearing(View v) {
		if (!(v instanceof ViewGroup)) return;
		((ViewGroup) v).clearDisappearingChildren();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clearDisappearing(((ViewGroup) v).getChildAt(i));
	}

	private ModeBible.TabText tab() {
		ModeBible mb = ModeBible.instance();
		for (WeakReference<ModeBase.InnerFrag> e : ModeBase.flist) {
			ModeBase.InnerFrag f = e.get();
			// chapindex counts from 0 while App.selectedChapter counts from 1, as Psalm 23 giving
			// selectedChapter 23 in j5 shows.
			if (f instanceof ModeBible.TabText && ((ModeBible.TabText) f).chapindex == App.selectedChapter - 1 && f.isAdded() && f.getView() != null)
				return (ModeBible.TabText) f;
		}
		return null;
	}

	@Test
	public void j4BookListsPerTranslationAndOtherTranslationsTab() throws Exception {
		// Registers a launchable package with no data, so the other-translations tab offers to
		// update it rather than install it.
		installedWithoutData("dranonex.nwatr.en");
		ModeBible mb = openBible();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < mb.tabLayout.getTabCount(); i++) tabs.append(mb.tabLayout.getTabAt(i).getText()).append('|');
		// The four translation tabs come first and the other-translations tab is fifth.
		assertEquals("Современный перевод|Синодальный перевод|Перевод Макария|Sample English Bible|Другие переводы|", tabs.toString());
		mb.tabLayout.getTabAt(1).select();
		Run.idle();
		assertTrue(Run.texts(page(1)).contains("ДЕЯНИЯ\nИАКОВА\n1 ПЕТРА")); // trn 1 keeps its own book order
		mb.tabLayout.getTabAt(2).select();
		Run.idle();
		// The third tab shows 39 book buttons, counted recursively over its views.
		assertEquals(39, buttons(page(2)));

		mb.tabLayout.getTabAt(4).select();
		Run.idle();
		String other = Run.texts(mb.viewPager);
		assertTrue(other.contains("Украинский перевод\n(нажмите, чтобы установить)\nАнглийский перевод\n(нажмите, чтобы обновить)"));
		withText(mb.viewPager, "Украинский перевод").performClick();
		Run.idle();
		// Tapping a translation that is not installed opens a store page for its package.
		assertEquals("market://details?id=dranonex.nwatr.uk", shadowOf(a).getNextStartedActivity().getDataString());

		a.findViewById(R.id.button_bib).performClick(); // the click went back to the start screen
		Run.idle();
		mb = ModeBible.instance();
		mb.tabLayout.getTabAt(4).select();
		Run.idle();
		withText(mb.viewPager, "Скрыть вкладку").performClick();
		Run.idle();
		// Hiding the tab both stores the flag and drops the tab count from five to four.
		assertTrue(App.settings.hideothertrtab);
		assertEquals(4, mb.tabLayout.getTabCount());
		mb.tabLayout.getTabAt(0).select();
		Run.idle();

		// The style cycles 0, 1, 2 and back to 0; styles 0 and 1 show all 66 book buttons, and
		// style 2 shows none.
		Run.option(a, R.id.menu_booksstyle);
		assertEquals(1, App.settings.blstyle);
		assertEquals(66, buttons(page(0)));
		Run.option(a, R.id.menu_booksstyle);
		assertEquals(2, App.settings.blstyle);
		assertEquals(0, buttons(page(0)));
		Run.frames(a, 20); // the tags are built when the list is drawn
		assertTrue(((ViewGroup) page(0).findViewById(R.id.list1)).getChildCount() > 0); // tags instead of buttons
		shot("j4_tags");
		Run.option(a, R.id.menu_booksstyle);
		assertEquals(0, App.settings.blstyle);
		assertEquals(66, buttons(page(0)));
	}

	private static void installedWithoutData(String pkg) {
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		spm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		spm.addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		spm.addIntentFilterForActivity(main, f);
	}

	private static int buttons(View v) {
		// A BookButton counts once and is not searched further; any other group adds up its
		// children's counts.
		if (v instanceof BookButton) return 1;
		int n = 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += buttons(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/** The two book columns scroll together; the column the finger moves stays put, and a tapped book keeps the place for the next visit. */
	@Test
	public void j4PairedColumnsFollowTheDraggedOne() throws Exception {
		openBible();
		BooksScroller c1 = page(0).findViewById(R.id.bib_books21s), c2 = page(0).findViewById(R.id.bib_books22s);
		// Frames run before the drag so a place restored from an earlier visit cannot override the
		// scroll set below.
		Run.frames(a, 16); // an earlier visit's place is restored first
		Run.touch(c1, MotionEvent.ACTION_DOWN, 100, 300);
		// The scroll is set between down and cancel so the column sees it as a drag of its own.
		c1.scrollTo(0, 600); // as a finger's drag moves it
		Run.touch(c1, MotionEvent.ACTION_CANCEL, 100, 300);
		Run.frames(a, 16); // the second column's smooth scroll runs
		assertEquals(600, c1.getScrollY()); // not pulled after the second column's smooth scroll
		assertTrue(c2.getScrollY() > 0);
		// Two visits show the kept place survives a second round trip through the drawer as well.
		for (int visit = 0; visit < 2; visit++) {
			Run.tap(c1, c1.getWidth() / 2f, 300); // a book, then the Bible again from the drawer
			a.onBackPressed();
			Run.drawer(a, R.id.nav_dv);
			Run.drawer(a, R.id.nav_bible);
			Run.frames(a, 16);
			c1 = page(0).findViewById(R.id.bib_books21s);
			assertEquals(600, c1.getScrollY());
		}
	}

	@Test
	public void j5BookChapterVerseAndPager() throws Exception {
		ModeBible mb = openBible();
		// selverse 2 makes the chapter choice lead to a verse pad, as the verse prompt asserted
		// below shows.
		App.settings.selverse = 2;
		withText(page(0), "БЫТИЕ").performClick();
		Run.idle();
		assertTrue(Run.texts(a.getWindow().getDecorView()).contains("Бытие (1..3)"));
		numpad(2);
		assertTrue(Run.texts(a.getWindow().getDecorView()).contains("Стих Бытие 2 (1..8)"));
		numpad(5);
		assertEquals("0/1/2/v5/5", App.highliteVerse.location());
		// The floating title gives the chapter's whole verse range rather than the chosen verse.
		assertEquals("Бытие 2:1–8", tab().titletext); // the floating title
		assertTrue(Run.texts(tab().tv).contains("Так были закончены небо и земля"));
		shot("j5_chapter");

		// Moving the pager onto an edge tab switches book: past the last chapter goes to chapter 1
		// of the next book, and before the first goes to the last chapter of the previous one,
		// leaving the pager on item 2.
		mb.viewPager.setCurrentItem(3); // edge tab: next book
		Run.idle();
		assertEquals(2, App.selectedBook);
		assertEquals(1, App.selectedChapter);
		assertTrue(Run.texts(a.findViewById(R.id.toolbar)).contains("Исход"));
		mb.viewPager.setCurrentItem(0); // edge tab: previous book, at its last chapter
		Run.idle();
		assertEquals(1, App.selectedBook);
		assertEquals(3, App.selectedChapter);
		assertEquals(2, mb.viewPager.getCurrentItem());
		assertTrue(Run.texts(tab().tv).contains("Змей был осторожнее"));

		a.findViewById(R.id.gotoc).performClick();
		Run.idle();
		assertTrue(Run.texts(mb.getView()).endsWith("К выбору стиха\nК списку книг\n"));
		withText(mb.getView(), "К списку книг").performClick();
		// selverse is reset to 0 before the list reopens, so the next chapter choice opens text
		// without a verse pad.
		App.settings.selverse = 0;
		Run.idle();
		assertTrue(Run.texts(page(0)).startsWith("БЫТИЕ\nИСХОД"));
		openChapter(0, "ПСАЛМЫ", 23);
		assertEquals(19, App.selectedBook);
		assertEquals(23, App.selectedChapter);
		// One pager item back is the previous chapter, 23 to 22.
		mb.viewPager.setCurrentItem(mb.viewPager.getCurrentItem() - 1);
		Run.idle();
		assertEquals(22, App.selectedChapter);
		assertTrue(tab().tv.getText().length() > 50);
		a.findViewById(R.id.gotoc).performClick();
		Run.idle();
		// For Psalms the back option reads as a psalm list, and the pad shows their range.
		withText(mb.getView(), "К списку псалмов").performClick();
		Run.idle();
		String pad = Run.texts(a.getWindow().getDecorView());
		assertTrue(pad, pad.contains("Псалмы (1..23)"));
	}

	private void tapSpan(android.widget.TextView tv, Class<?> cls, int nth) {
		android.text.Spanned sp = (android.text.Spanned) tv.getText();
		Object[] spans = sp.getSpans(0, sp.length(), cls);
		// Sorting by start makes nth follow the text order, since getSpans gives no order.
		java.util.Arrays.sort(spans, (x, y) -> sp.getSpanStart(x) - sp.getSpanStart(y));
		// The tap aims at the middle offset of the link, 2 px right of that character's edge and 5
		// px above the baseline.
		int off = (sp.getSpanStart(spans[nth]) + sp.getSpanEnd(spans[nth])) / 2; // the middle of a link
		android.text.Layout l = tv.getLayout();
		int line = l.getLineForOffset(off);
		float x = l.getPrimaryHorizontal(off) + tv.getPaddingLeft() + 2;
		float y = l.getLineBaseline(line) + tv.getPaddingTop() - 5;
		Run.tap(tv, x, y);
	}

	private String dialogText() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Returns an empty string when no dialog is showing; the latest dialog is dismissed either
		// way, so the next tap's dialog is the one read next.
		String t = d == null || !d.isShowing() ? "" : Run.texts(d.getWindow().getDecorView());
		if (d != null) d.dismiss();
		Run.idle();
		return t;
	}

	@Test
	public void j6FootnotesCrossRefsGlossaryVerseLinks() throws Exception {
		openBible();
		openChapter(0, "БЫТИЕ", 1);
		TextView tv = tab().tv;
		shot("j6_chapter");
		tapSpan(tv, Utils.FnLinkSpan.class, 0);
		shot(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "j6_footnote");
		// The first footnote's popup gives the verse reference and then the note.
		assertEquals("*Бытие 1:2\nИли «пустой и необитаемой».\n", dialogText());
		// The second footnote link opens a glossary entry instead of a note.
		tapSpan(tv, Utils.FnLinkSpan.class, 1); // a footnote that is a glossary link
		String gl = dialogText();
		assertTrue(gl, gl.contains("Дух, святой дух") && gl.contains("Невидимая действующая сила"));
		tapSpan(tv, SimpleSpans.XrefLinkSpan.class, 0);
		String xr = dialogText();
		assertTrue(xr, xr.startsWith("Бытие 1:1\n") && xr.contains("Иоанна 1:1–3 В начале существовало Слово"));

		openChapter(0, "МАТФЕЯ", 1);
		tv = tab().tv;
		tapSpan(tv, Utils.FnLinkSpan.class, 0);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// A glossary link inside a footnote popup opens a popup of its own, read before the
		// footnote popup is closed.
		tapSpan(d.findViewById(R.id.tv), SimpleSpans.GlossaryLinkSpan.class, 0); // inline glossary link in a footnote
		String word = dialogText();
		assertTrue(word, word.startsWith("Дух, святой дух\n") && word.contains("Невидимая действующая сила"));
		d.dismiss();
		openChapter(0, "ИОАННА", 3);
		tapSpan(tab().tv, SimpleSpans.VersesLinkSpan.class, 0);
		String vl = dialogText();
		assertTrue(vl, vl.contains("Псалмы 23:1–3 \u2060Бог пасёт меня") && vl.contains("ради своего имени"));
	}

	private static int count(TextView tv, Class<?> cls) {
		android.text.Spanned sp = (android.text.Spanned) tv.getText();
		return sp.getSpans(0, sp.length(), cls).length;
	}

	private void openChapter(int tr, String book, int chap) {
		ModeBible mb = ModeBible.instance();
		// Five tabs are the book-list tabs plus the other-translations tab, as openBible shows
		// them; any other count is taken as being inside a chapter, so back is pressed once.
		if (mb.tabLayout.getTabCount() != 5) { // back from a chapter to the book lists
			a.onBackPressed();
			Run.idle();
		}
		// The tab is chosen by App.visibleTrFindPos, since tab positions need not equal
		// translation numbers.
		mb.tabLayout.getTabAt(App.visibleTrFindPos(tr)).select();
		Run.idle();
		withText(page(tr), book).performClick();
		Run.idle();
		numpad(chap);
		Run.idle();
	}

	@Test
	public void j7CompareAndMoveToTranslation() throws Exception {
		ModeBible mb = openBible();
		openChapter(0, "ПСАЛМЫ", 23);
		ModeBible.TabText tt = tab();
		// Psalm 23 has exactly one cross-reference link before any comparison.
		assertEquals(1, count(tt.tv, SimpleSpans.XrefLinkSpan.class));
		a.findViewById(R.id.swtr).performClick();
		Run.idle();
		// The translation menu ends with the other translations, listed in reverse order.
		assertTrue(Run.texts(mb.getView()).endsWith("Sample English Bible\nПеревод Макария\nСинодальный перевод\n"));
		withText(mb.getView(), "Синодальный перевод").performClick();
		Run.idle();
		assertEquals(1, tt.alttr);
		assertEquals("Синодальный перевод (Пс 22)", tt.secondhdr.getText().toString()); // trn 1 numbers Ps 23 as 22
		assertTrue(tt.tv2.getText().toString().startsWith("Псалтирь 22:1–6 Песнь Давидова. Господь пасёт меня"));
		assertEquals(0, count(tt.tv, SimpleSpans.XrefLinkSpan.class)); // norefcmp: no cross references while comparing
		shot("j7_compare");
		a.findViewById(R.id.swtr).performClick();
		Run.idle();
		withText(mb.getView(), "Без сравнения").performClick();
		Run.idle();
		// -1 means no comparison, and the cross-reference link comes back.
		assertEquals(-1, tt.alttr);
		assertEquals(1, count(tt.tv, SimpleSpans.XrefLinkSpan.class));

		openRightDrawer();
		View rite = a.findViewById(R.id.nav_view_rite);
		// The right drawer lists the translations, with the current one marked by " -", followed
		// by the two display switches.
		assertEquals("Перевод\n -Современный перевод\nСинодальный перевод\nПеревод Макария\nSample English Bible\nПерекрёстные ссылки\nКонтрастные номера стихов\n", Run.texts(rite));
		((View) withText(rite, "Перекрёстные ссылки").getParent()).performClick();
		Run.idle();
		assertFalse(App.settings.crosslnks);
		assertEquals(0, count(tab().tv, SimpleSpans.XrefLinkSpan.class));
		((View) withText(rite, "Контрастные номера стихов").getParent()).performClick();
		Run.idle();
		assertFalse(App.settings.contrastvn);
		withText(rite, "Перевод Макария").performClick();
		Run.idle();
		// Switching to translation 2 keeps the same psalm, now numbered 22 in that translation.
		assertEquals(2, mb.getCurrentTr());
		assertEquals(22, App.selectedChapter);
		assertTrue(tab().tv.getText().toString().contains("Песнопение Давида. Господь пасёт меня"));
	}

	@Test
	public void j8FontSizePanel() throws Exception {
		ModeBible mb = openBible();
		// The list text size is taken before the change so it can be compared afterwards.
		float list = ((TextView) withText(page(0), "БЫТИЕ")).getTextSize();
		Run.option(a, R.id.menu_fontsize);
		assertEquals("Размер шрифта списка книг", ((TextView) a.findViewById(R.id.info1)).getText().toString());
		drag(a.findViewById(R.id.fontsize), 0.9f);
		// Dragging to 90% of the slider shows 47 as the pending size.
		assertEquals("47", ((TextView) a.findViewById(R.id.info2)).getText().toString());
		a.findViewById(R.id.apply).performClick();
		Run.idle();
		assertEquals(47, App.settings.fontsize_l);
		assertTrue(((TextView) withText(page(0), "БЫТИЕ")).getTextSize() > list);

		openChapter(0, "БЫТИЕ", 1);
		float text = tab().tv.getTextSize();
		Run.option(a, R.id.menu_fontsize);
		assertEquals("Размер шрифта текста Библии", ((TextView) a.findViewById(R.id.info1)).getText().toString());
		drag(a.findViewById(R.id.fontsize), 0.1f);
		a.findViewById(R.id.apply).performClick();
		Run.idle();
		// Dragging to 10% gives a Bible text size below 16, and the chapter is drawn smaller with
		// its text intact.
		assertTrue(App.settings.fontsize_b < 16);
		assertTrue(tab().tv.getTextSize() < text);
		assertTrue(tab().tv.getText().toString().contains("В самом начале Бог создал небо и землю."));
	}

	/** Drags the slider's thumb from the middle to the given fraction of its width. */
	private static void drag(View sb, float to) {
		// All three events share one down time t, and the move and the up both land at the target
		// fraction.
		long t = SystemClock.uptimeMillis();
		float y = sb.getHeight() / 2f;
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sb.getWidth() / 2f, y, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, sb.getWidth() * to, y, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, sb.getWidth() * to, y, 0));
		Run.idle();
	}

	private static String ranges(java.util.List<Utils.vrange> rs) {
		StringBuilder sb = new StringBuilder();
		for (Utils.vrange r : rs)
			sb.append(Utils.decodeVerspB(r.verp)).append(' ').append(Utils.decodeVerspC(r.verp)).append(':').append(Utils.decodeVerspV(r.verp))
					.append('-').append(Utils.decodeVerspC(r.verp_r)).append(':').append(Utils.decodeVerspV(r.verp_r)).append(';');
		return sb.toString();
	}

	@Test
	public void verseMappingBetweenNumberings() throws Exception {
		openBible();
		assertEquals("19 22:1-22:6;", ranges(Utils.calcSameBibleView(0, 18, 22, 1))); // Ps 23 is trn 1's Ps 22
		assertEquals("19 9:22-9:39;", ranges(Utils.calcSameBibleView(0, 18, 9, 1))); // Ps 10 is the end of trn 1's Ps 9
		// The book and chapter arguments count from 0, e.g. 18 and 8 mean Psalm 9, and one psalm
		// of translation 1 maps to two whole psalms of translation 0.
		assertEquals("19 9:1-9:20;19 10:1-10:18;", ranges(Utils.calcSameBibleView(1, 18, 8, 0)));
		assertEquals("43 1:1-1:10;", ranges(Utils.calcSameBibleView(0, 42, 0, 1)));
		ArrayList<Utils.vrange> v = new ArrayList<>();
		Utils.calcSameBibleView(v, 0, new Utils.vrange(Utils.encodeVersp(19, 3, 3)), 1); // the heading counts as verse 1
		Utils.calcSameBibleView(v, 0, new Utils.vrange(Utils.encodeVersp(59, 1, 1)), 1); // James stands 45th in trn 1
		// Each single-verse range comes back with an end of 0:0 after mapping.
		assertEquals("19 3:4-0:0;45 1:1-0:0;", ranges(v));
	}

	@Test
	public void globalVerseIndexAndFootnoteNumbering() throws Exception {
		openBible();
		for (int tr = 0; tr < 3; tr++) {
			Bible b = App.bible(tr);
			for (int[] p : new int[][] {{1, 1, 1}, {1, 3, 8}, {19, 3, 2}, {43, 3, 4}, {45, 1, 2}}) {
				// Translation 2 is skipped for books past 39, matching its 39-book list in j4.
				if (tr == 2 && p[0] > 39) continue;
				// Every position must survive the round trip from verse index back to encoded
				// verse.
				assertEquals(Utils.encodeVersp(p[0], p[1], p[2]), b.findVerse(b.findVerseIndex(p[0], p[1], p[2])));
			}
		}
		assertEquals(28, App.bible(0).findVerseIndex(1, 3, 8)); // one slot per chapter heading, then the verses
		openChapter(0, "БЫТИЕ", 1);
		android.text.Spanned sp = (android.text.Spanned) tab().tv.getText();
		StringBuilder fns = new StringBuilder();
		for (Utils.FnLinkSpan f : sp.getSpans(0, sp.length(), Utils.FnLinkSpan.class))
			fns.append(f.fnindex).append(' ').append(App.bible(0).getFootnote(f.fnindex).text).append('|');
		// Footnotes are numbered 0 to 3 in text order, and the second one holds a glossary marker
		// instead of a note.
		assertEquals("0 Или «пустой и необитаемой».|1 ^l0000|2 Или «повелел».|3 Или «повелел».|", fns.toString());
		assertSame(App.bible(0).getFootnote(2), App.bible(0).getFootnote(3)); // a repeated footnote is stored once
	}

	@Test
	public void bookNamesFollowEachTranslationsOrder() throws Exception {
		// Same setup as openBible, but App.bio is swapped before the Bible opens, so the tabs are
		// built in the new order.
		App.settings = null;
		Run.installStubs();
		a = Run.start();
		App.BibleOption first = App.bio[0];
		App.bio[0] = App.bio[2]; // Макарий first, as the translations tab's drag makes it
		App.bio[2] = first;
		try {
			a.findViewById(R.id.button_bib).performClick();
			Run.idle();
			ModeBible.instance().tabLayout.getTabAt(2).select();
			Run.idle();
			// trn 1's buttons carry the first translation's name of the same book where it differs
			assertTrue(Run.texts(page(1)).contains("ДЕЯНИЯ\nИАКОВА\n1 ПЕТРА\n"));
			assertTrue(Run.texts(page(1)).contains("ИУДЫ\nРИМЛЯНАМ\n1 КОРИНФЯНАМ\n"));
		} finally {
			App.bio[2] = App.bio[0];
			App.bio[0] = first;
		}
	}
}
