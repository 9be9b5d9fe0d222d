/*
 * Exercises the verse search end to end on a started MainActivity. A query is typed into the
 * search field, Run.settle waits for the app's search threads, and the toolbar and result list are
 * read back as plain text. Tests open the search from the quick-search view, the drawer and the
 * Bible's menu, switch translations through the toolbar menu, and follow a result's link into
 * Bible mode.
 */
package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.spans.GotoSpan;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Taps near the top-left corner of the quick-search view, then settles so the search screen
	 * and its loaders finish before a query is typed.
	 */
	static MainActivity openSearch() throws Exception {
		MainActivity a = Run.start();
		Run.tap(a.findViewById(R.id.quick_search), 5, 5);
		Run.settle();
		return a;
	}

	/** Types the query; returns the toolbar's texts (title, count) and the result rows. */
	static String search(MainActivity a, String query) throws Exception {
		((EditText) a.findViewById(R.id.searchtext)).setText(query);
		// Setting the text starts the search; settle waits until no app thread runs and the looper
		// is idle, so the counts read next are final.
		Run.settle();
		// Takes the first shown list; with no results there may be none, and then only the
		// toolbar's texts are returned.
		ListView lv = Run.find(a.getWindow().getDecorView(), ListView.class, null);
		return Run.texts(a.findViewById(R.id.toolbar)) + (lv == null ? "" : Run.texts(lv));
	}

	/**
	 * Matches the exact title among the toolbar's menu items, so a renamed item fails here with an
	 * AssertionError instead of a null.
	 */
	static MenuItem menuItem(MainActivity a, String title) {
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchFromStart() throws Exception {
		MainActivity a = openSearch();
		String s = search(a, "свет");
		assertTrue(s, s.contains("Поиск: Современный перевод\nНайдено стихов: 8\n"));
		Run.frames(a, 20);
		assertTrue(a.findViewById(R.id.searchtext).getWidth() > 0); // the field beside the title, as drawn
		assertTrue(s, s.contains("Бытие 1:3–5 ") && s.contains("Иоанна 1:4, 5 ") && s.contains("Иоанна 1:7–9 "));
		// The highlight spans are collected in the order getSpans returns them, each followed by a
		// space, to compare both matched words of this row at once.
		BibleTextView row = (BibleTextView) Run.find(a.getWindow().getDecorView(), ListView.class, null).getChildAt(1);
		Spanned text = (Spanned) row.getText();
		StringBuilder marked = new StringBuilder();
		for (BackgroundColorSpan m : text.getSpans(0, text.length(), BackgroundColorSpan.class))
			marked.append(text.subSequence(text.getSpanStart(m), text.getSpanEnd(m))).append(' ');
		assertEquals("свет Свет ", marked.toString());

		s = search(a, "7");
		// A query of digits alone is accepted and counted like a word query.
		assertTrue(s, s.contains("Найдено стихов: 2\n7\nБытие 2:2, 3 ") && s.contains("К 7-му дню"));
		assertTrue(search(a, "зебра").contains("Ничего не найдено"));

		a.onOptionsItemSelected(menuItem(a, "Синодальный перевод"));
		Run.settle();
		s = search(a, "Авессалом");
		assertTrue(s, s.contains("Поиск: Синодальный перевод\nНайдено стихов: 1\nАвессалом\nПсалтирь 3:1 "));

		// a result's verse name opens the verse in the Bible
		search(a, "свет");
		row = (BibleTextView) Run.find(a.getWindow().getDecorView(), ListView.class, null).getChildAt(1);
		text = (Spanned) row.getText();
		// The first GotoSpan marks the verse name; its start offset is where the tap must land.
		int at = text.getSpanStart(text.getSpans(0, text.length(), GotoSpan.class)[0]);
		Layout l = row.getLayout();
		// The point is the padding plus the x of the span's first character, 5 px to the right,
		// and 5 px above that line's baseline, so the tap falls inside the link's first glyph.
		Run.tap(row, row.getPaddingLeft() + l.getPrimaryHorizontal(at) + 5, row.getPaddingTop() + l.getLineBaseline(l.getLineForOffset(at)) - 5);
		Run.settle();
		assertTrue(a.m instanceof ModeBible);
		s = Run.texts(a.getWindow().getDecorView());
		assertTrue(s, s.contains("Свет сияет посреди тьмы") && s.contains("Синодальный перевод\nОт Иоанна"));
	}

	@Test
	public void drawerAndBibleMenuOpenSearch() throws Exception {
		MainActivity a = Run.start();
		Run.drawer(a, R.id.nav_bible_search);
		Run.settle();
		String s = search(a, "свет");
		assertTrue(s, s.contains("Поиск: Современный перевод\nНайдено стихов: 8"));

		// the Bible's search item opens the search in the translation of the Bible's tab
		Run.drawer(a, R.id.nav_bible);
		((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
		Run.idle();
		Run.option(a, R.id.menu_gosearch);
		Run.settle();
		s = search(a, "свет");
		assertTrue(s, s.contains("Поиск: Перевод Макария\nНайдено стихов: 3\nсвет\nБытие 1:3–5 "));
	}

	@Test
	public void everyTermAndEveryDigitMustMatch() throws Exception {
		MainActivity a = openSearch();
		String s = search(a, "тьм свет");
		assertTrue(s, s.contains("Найдено стихов: 3\nтьм свет\nБытие 1:4, 5 ") && s.contains("Иоанна 1:5 "));
		// The expected rows show that a number query is matched against verse numbers, and that
		// each digit query finds only the listed verse.
		assertTrue(search(a, "14").contains("Найдено стихов: 1\n14\nМатфея 1:4 "));
		assertTrue(search(a, "1").contains("Найдено стихов: 1\n1\nБытие 1:5 "));
		// headings are not searched: in this translation the name stands only in the Psalm 3 heading
		assertTrue(search(a, "Авессалом").contains("Ничего не найдено"));
	}
}
