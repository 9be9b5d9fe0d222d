/*
 * Robolectric tests that open the publication screens, the Bible tabs fed by an installed
 * translation app, and the bookmark dialogs by tapping views. They then check the visible text,
 * toolbar titles, stored settings and started intents. start() resets the throttled data-app
 * lookup and Insight availability before launching, and optionally installs stub apps through
 * Run.installStubs, so each test begins with a fresh lookup. The helpers collect visible views by
 * class and text, tap linked words at their laid-out position, and drive the drawers and toolbar.
 * The last tests call ModePublication.buildEntryPointTo directly and count the tabs.
 */
package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Layout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dranonex.nwassistant.ctls.BibleTextView;

/** J18 Reasoning, J19 Insight from its data app, J20 translations from installed translation apps. */
@RunWith(RobolectricTestRunner.class)
public class PubsTest {

	// ---- helpers: a user's taps on the running app

	static MainActivity start(boolean stubs) throws Exception {
		// as in a fresh process: data apps not looked for yet (the look-up is throttled to once in 15 s)
		App.lastcheckothertranslations = 0;
		ModeInsight.isAvailable = -1;
		// Without the stubs no data app is installed, which insightWithoutItsApp relies on to keep
		// the Insight button hidden.
		if (stubs) Run.installStubs();
		return Run.start();
	}

	static <T extends View> List<T> find(View v, Class<T> c, List<T> out) {
		// A view that is not VISIBLE is skipped together with its whole subtree. The walk is
		// depth-first, so results come in layout order.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	static <T extends TextView> T withText(View root, Class<T> c, String s) {
		// The first match in depth-first order wins; on failure the error lists all text on screen
		// to help diagnose the test.
		for (T t : find(root, c, new ArrayList<>()))
			if (t.getText().toString().contains(s)) return t;
		throw new AssertionError("no \"" + s + "\" on screen:\n" + Run.texts(root));
	}

	/** Taps the words s inside a text with links. */
	static void tap(BibleTextView tv, String s) {
		Layout l = tv.getLayout();
		int i = tv.getText().toString().indexOf(s);
		// The x position is the left padding plus 0.15 of fnpixsize plus the midpoint between the
		// starts of characters i and i + 1. The y position is that line's baseline below the top
		// padding, minus the scroll offset, so the tap lands on the first character of s.
		float x = tv.getPaddingLeft() + App.vnprecalc().fnpixsize * 0.15f + (l.getPrimaryHorizontal(i) + l.getPrimaryHorizontal(i + 1)) / 2;
		Run.tap(tv, x, tv.getPaddingTop() + l.getLineBaseline(l.getLineForOffset(i)) - tv.getScrollY());
	}

	static void openDrawer(MainActivity a, int gravity) {
		a.drawer.openDrawer(gravity);
		// Run.slide steps the drawer animation so the drawer is settled before views inside it are
		// tapped.
		Run.slide(a, 30, 20);
	}

	static void drawerItem(MainActivity a, int id) {
		// The activity's listener is called directly with the menu item, with no click on the
		// drawer.
		a.onNavigationItemSelected(a.navigationView.getMenu().findItem(id));
		Run.slide(a, 30, 20);
	}

	static Menu toolbarMenu(MainActivity a) {
		return ((Toolbar) a.findViewById(R.id.frame).findViewById(R.id.toolbar)).getMenu();
	}

	static View page(MainActivity a) {
		return a.findViewById(R.id.frame).findViewById(R.id.viewpager);
	}

	static String title(MainActivity a) {
		return ((TextView) a.findViewById(R.id.frame).findViewById(R.id.toolbartext2)).getText().toString();
	}

	static String dialogText() {
		// Reads every text in the dialog shown last, such as the bookmark dialog or a verse
		// pop-up.
		return Run.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	static void bookmark(MainActivity a) {
		a.findViewById(R.id.frame).findViewById(R.id.addbookmark).performClick();
		Run.idle();
	}

	// ---- J18

	@Test
	public void reasoning() throws Exception {
		MainActivity a = start(true);
		a.findViewById(R.id.button_rs).performClick();
		Run.idle();
		// button_rs opens the Reasoning list of topics.
		assertTrue(Run.texts(page(a)).startsWith("Библия\nБог\nМолитва\nНадежда на будущее\nСтрадания\nТворение\n"));

		withText(page(a), TextView.class, "Творение").performClick();
		Run.idle();
		assertEquals("Творение", title(a));
		// Tapping the page reference opens the article "Бог" and scrolls its list past the top,
		// which the next assertions check.
		tap(withText(page(a), BibleTextView.class, "на странице 11"), "странице");
		assertEquals("Бог", title(a));
		ListView lv = find(page(a), ListView.class, new ArrayList<>()).get(0);
		assertTrue(lv.getFirstVisiblePosition() > 0);
		assertTrue(Run.texts(lv).contains("Бог хочет, чтобы люди знали его."));

		bookmark(a);
		// The bookmark dialog names the publication and the article with a paragraph; confirming
		// it stores a Reasoning/1/ path.
		assertTrue(dialogText().contains("Рассуждение\nБог (абзац "));
		Run.confirm();
		assertTrue(App.settings.bookmarks.startsWith("Reasoning/1/"));

		// the reference translation: verse links open in the one picked in the right drawer
		openDrawer(a, Gravity.RIGHT);
		// Picking a translation keeps the open article, and the verse pop-up then quotes the verse
		// in that translation.
		withText(a.findViewById(R.id.nav_view_rite), TextView.class, "Синодальный перевод").performClick();
		Run.slide(a, 30, 20);
		assertEquals("Бог", title(a));
		tap(withText(page(a), BibleTextView.class, "Быт 1:1"), "1:1");
		assertTrue(dialogText().contains("Прежде всех веков сотворил Бог небеса и землю."));
		ShadowDialog.getLatestDialog().dismiss();

		// Choosing the Reasoning drawer item again returns to the topic list with an empty title.
		drawerItem(a, R.id.nav_pubs_rs);
		assertTrue(Run.texts(page(a)).contains("Творение"));
		assertEquals("", title(a));
	}

	// ---- J19

	@Test
	public void insight() throws Exception {
		MainActivity a = start(true);
		a.findViewById(R.id.button_pp).performClick();
		Run.idle();
		assertEquals("А\nВ\nЛ\nС\n", Run.texts(page(a)));
		((View) withText(page(a), TextView.class, "В").getParent()).performClick();
		Run.idle();
		assertEquals("А\nВ\nЛ\nС\nВера\nВиноградник\nВода\n", Run.texts(page(a)));

		Run.option(a, R.id.menu_filter);
		((TextView) a.findViewById(R.id.filter)).setText("ла");
		// Run.settle lets the filter apply, leaving one entry for "ла"; the "вин" filter then
		// leaves the entry that is tapped.
		Run.settle(10);
		assertEquals("Лампа\n", Run.texts(page(a)));
		((TextView) a.findViewById(R.id.filter)).setText("вин");
		Run.settle(10);
		withText(page(a), TextView.class, "Виноградник").performClick();
		Run.idle();
		assertEquals("Виноградник", title(a));

		// A linked word inside an article opens the linked article, here "Вода".
		tap(withText(page(a), BibleTextView.class, "Для полива нужна"), "вода");
		assertEquals("Вода", title(a));
		assertTrue(Run.texts(page(a)).contains("Без воды нет жизни."));

		bookmark(a);
		assertTrue(dialogText().contains("Понимание Писания\nВода (абзац 1)"));
		Run.confirm();
		assertTrue(App.settings.bookmarks.startsWith("Insight/5/1|"));
	}

	@Test
	public void insightWithoutItsApp() throws Exception {
		MainActivity a = start(false);
		// Without a data app the start button is hidden, but the drawer item stays visible and
		// leads to the install message.
		assertEquals(View.GONE, a.findViewById(R.id.button_pp).getVisibility());
		openDrawer(a, Gravity.LEFT);
		assertTrue(a.navigationView.getMenu().findItem(R.id.nav_pubs_pp).isVisible());
		drawerItem(a, R.id.nav_pubs_pp);
		String s = Run.texts(page(a));
		assertTrue(s, s.contains("Для чтения этой публикации установите приложение с её данными.\nУстановить справочник\nСкрыть"));
		int[] info = new int[2], bar = new int[2];
		a.findViewById(R.id.info).getLocationInWindow(info);
		a.findViewById(R.id.appbar).getLocationInWindow(bar);
		assertTrue(info[1] >= bar[1] + a.findViewById(R.id.appbar).getHeight()); // the message lies below the app bar

		withText(page(a), TextView.class, "Установить справочник").performClick();
		// The install button starts an activity whose data string points at the data app's package
		// in the store.
		assertEquals("market://details?id=dranonex.nwapub.insight", shadowOf(a).getNextStartedActivity().getDataString());

		// Hide sets hidenopub, returns to ModeStart and removes the drawer item.
		withText(page(a), TextView.class, "Скрыть").performClick();
		Run.idle();
		assertTrue(App.settings.hidenopub);
		assertTrue(a.m instanceof ModeStart);
		openDrawer(a, Gravity.LEFT);
		assertFalse(a.navigationView.getMenu().findItem(R.id.nav_pubs_pp).isVisible());
	}

	// ---- J20

	@Test
	public void translationApp() throws Exception {
		MainActivity a = start(true);
		a.findViewById(R.id.button_bib).performClick();
		Run.idle();
		TabLayout tabs = a.findViewById(R.id.tabs);
		// Tab 3 holds the translation app's Bible; its book list is found as the TabBookList
		// fragment whose tr is 3.
		assertEquals("Sample English Bible", tabs.getTabAt(3).getText().toString());
		tabs.getTabAt(3).view.performClick();
		Run.idle();
		View books = null;
		for (Fragment f : ModeBible.instance().getChildFragmentManager().getFragments())
			if (f instanceof ModeBible.TabBookList && ((ModeBible.TabBookList) f).tr == 3) books = f.getView();
		assertTrue(Run.texts(books).startsWith("GENESIS\nБытие\nEXODUS\nИсход\n"));

		withText(books, TextView.class, "JOHN").performClick();
		Run.idle();
		View key1 = a.findViewById(1001);
		// Tapping the parent of view 1001 and then the pad's confirm key opens the chapter, which
		// must contain the given English verse.
		Run.tap((View) key1.getParent());
		ViewGroup pad = (ViewGroup) key1.getParent().getParent().getParent();
		Run.tap(((ViewGroup) pad.getChildAt(pad.getChildCount() - 1)).getChildAt(2)); // ✓
		assertTrue(Run.texts(page(a)).contains("In it was life, and that life was light for people."));

		// move the chapter to a built-in translation, then compare it with the translation app
		openDrawer(a, Gravity.RIGHT);
		withText(a.findViewById(R.id.nav_view_rite), TextView.class, "Современный перевод").performClick();
		Run.slide(a, 30, 20);
		// After switching to a built-in translation, swtr and a tap on the app's name show the
		// same chapter in both translations.
		a.findViewById(R.id.swtr).performClick();
		Run.idle();
		Run.tap(withText(a.findViewById(R.id.frame), TextView.class, "Sample English Bible"));
		String s = Run.texts(page(a));
		assertTrue(s, s.contains("В начале существовало Слово;"));
		assertTrue(s, s.contains("Sample English Bible (John 1)\nJohn 1:1–5 At the start was the Word,"));

		drawerItem(a, R.id.nav_bible_search);
		Menu menu = toolbarMenu(a);
		// The search translation is chosen by passing the toolbar item whose title is the app's
		// translation name.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Sample English Bible")) a.onOptionsItemSelected(menu.getItem(i));
		((TextView) a.findViewById(R.id.searchtext)).setText("light");
		Run.settle(10);
		s = Run.texts(a.findViewById(R.id.frame));
		assertTrue(s, s.contains("Поиск: Sample English Bible\nНайдено стихов: 5"));
		assertTrue(s, s.startsWith("Genesis 1:3–5 Then the Maker said: Let light shine!"));
		assertTrue(s, s.contains("\nJohn 1:4, 5 In it was life,"));
	}

	// ---- rules the jobs rest on

	@Test
	public void publicationBookmarksOpenOnlyWhatIsThere() {
		// The path splits into mode, article and paragraph.
		Bundle rs = ModePublication.buildEntryPointTo("Reasoning/1/7");
		assertEquals("Reasoning", rs.getString("mode"));
		assertEquals(1, rs.getInt("art"));
		assertEquals(7, rs.getInt("par"));
		// An Insight path gives a bundle only when isAvailable is 1, and an unknown publication
		// name gives null.
		ModeInsight.isAvailable = 0;
		assertNull(ModePublication.buildEntryPointTo("Insight/5/1"));
		ModeInsight.isAvailable = 1;
		assertEquals("Insight", ModePublication.buildEntryPointTo("Insight/5/1").getString("mode"));
		assertNull(ModePublication.buildEntryPointTo("Songs/1/1"));
	}

	@Test
	public void translationAppWithoutDataIsSkipped() throws Exception {
		// A package whose file carries no translation data is installed, so the tab count stays at
		// 5 and tab 3 is still the sample translation.
		Run.install("dranonex.nwatr.empty", new File("target/stubs/insight.apk").getAbsoluteFile());
		MainActivity a = start(true);
		a.findViewById(R.id.button_bib).performClick();
		Run.idle();
		TabLayout tabs = a.findViewById(R.id.tabs);
		assertEquals(5, tabs.getTabCount());
		assertEquals("Sample English Bible", tabs.getTabAt(3).getText().toString());
	}

	@Test
	public void insightSearchClearsThenCloses() throws Exception {
		MainActivity a = start(true);
		a.findViewById(R.id.button_pp).performClick();
		Run.idle();
		Run.option(a, R.id.menu_filter);
		TextView filter = a.findViewById(R.id.filter);
		filter.setText("ла");
		Run.settle(10);
		assertEquals("Лампа\n", Run.texts(page(a)));
		// The first clear empties the filter and the list; the second hides the filter and brings
		// back the letter index.
		Run.option(a, R.id.menu_clear);
		Run.settle(10);
		assertEquals("", filter.getText().toString());
		assertEquals("", Run.texts(page(a)));
		Run.option(a, R.id.menu_clear);
		Run.settle(10);
		assertEquals(View.GONE, filter.getVisibility());
		assertTrue(Run.texts(page(a)).startsWith("А\nВ\nЛ\nС\n"));
	}
}
