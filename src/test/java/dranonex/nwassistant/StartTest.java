/*
 * Drives MainActivity under Robolectric on a fixed 360×640 dp xxhdpi screen and checks the app as
 * a user sees it: taps go through Run.press at chosen points, dialogs are read and closed by
 * popup, and back goes through onBackPressed, with popup and back both followed by Run.idle. Tests
 * read the current screen from a.m, the visible texts from Run.texts and stored state from the
 * "MainActivity" shared preferences. App and Colors hold statics that Robolectric keeps between
 * tests, so freshProcess resets App's before each test, and the colour test captures day colours
 * before it switches mode.
 */
package dranonex.nwassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest {

	@Before
	public void freshProcess() {
		// Robolectric keeps statics between tests; a phone starts each run in a new process.
		App.settings = null;
		App.retstack.clear();
		App.lastcheckothertranslations = 0;
	}

	/**
	 * Taps the view's centre, given in the view's own coordinates.
	 */
	static void tap(View v) {
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	static void tap(View v, float x, float y) {
		Run.press(v, x, y, 150);
	}

	/** Texts of the dialog just shown, which is then closed. */
	static String popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails when no dialog was created or the latest one is already closed; because it is
		// dismissed below, a later popup call fails too unless the action under test opens a new
		// dialog.
		assertTrue(d != null && d.isShowing());
		String t = Run.texts(d.getWindow().getDecorView());
		d.dismiss();
		Run.idle();
		return t;
	}

	static void back(MainActivity a) {
		a.onBackPressed();
		Run.idle();
	}

	@Test
	public void j1_startScreen() throws Exception {
		Run.installStubs();
		MainActivity a = Run.start();
		assertTrue(a.m instanceof ModeStart);
		String card = Run.texts(a.findViewById(R.id.dvbg));
		String today = new SimpleDateFormat("d MMMM", new Locale("ru")).format(new Date());
		// The daily-text card must hold today's day and month name as the Russian locale formats
		// them, plus a «.
		assertTrue(card, card.contains(today) && card.contains("«"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_pp).getVisibility());

		// Paired by index with modes: buttons[i] must open modes[i], so the two arrays have to
		// change together.
		int[] buttons = {R.id.quick_search, R.id.quick_zam, R.id.button_bib, R.id.button_songs, R.id.button_addition, R.id.button_rs, R.id.button_pp};
		Class<?>[] modes = {ModeBibleSearch.class, ModeZam.class, ModeBible.class, ModeSongs.class, ModeAddition.class, ModeReasoning.class, ModeInsight.class};
		for (int i = 0; i < buttons.length; i++) {
			tap(a.findViewById(buttons[i]));
			assertEquals(modes[i], a.m.getClass());
			// Presses back at most three times and stops as soon as the start mode is back, so a
			// screen that needs up to three back steps still passes, while one that needs more
			// fails at the next assert.
			for (int k = 0; k < 3 && !(a.m instanceof ModeStart); k++) back(a);
			assertTrue(modes[i].getSimpleName(), a.m instanceof ModeStart);
		}
		tap(a.findViewById(R.id.quick_bookmarks));
		assertTrue(popup().contains("Закладки"));
		tap(a.findViewById(R.id.quick_hist));
		assertTrue(popup().contains("История"));
		TextView dv = a.findViewById(R.id.dv);
		// getLineBaseline(0) is measured from the text layout's top, so adding paddingTop converts
		// it to view coordinates; halving it lands inside the first line (paddingTop 30 px,
		// baseline 60 px gives y = 60).
		tap(dv, dv.getWidth() / 2f, dv.getPaddingTop() + dv.getLayout().getLineBaseline(0) / 2f);
		assertTrue(a.m instanceof ModeDailyVerse);
	}

	@Test
	public void j2_drawerItemsToolbarItemsRightDrawer() throws Exception {
		Run.installStubs();
		MainActivity a = Run.start();
		// Paired with titles by index; the four nav_addi items all expect the same title, so only
		// the toolbar text is checked for them.
		int[] items = {R.id.nav_bible, R.id.nav_dv, R.id.nav_bible_search, R.id.nav_bible_read, R.id.nav_zametki, R.id.nav_songs,
				R.id.nav_addi_plans, R.id.nav_addi_skills, R.id.nav_addi_themes, R.id.nav_addi_answers, R.id.nav_pubs_rs, R.id.nav_pubs_pp, R.id.nav_settings};
		String[] titles = {"Библия", "Текст на день", "Поиск", "Чтение Библии", "Заметки", "Песни",
				"Дополнения", "Дополнения", "Дополнения", "Дополнения", "Рассуждения", "Справочник", "Настройки"};
		for (int i = 0; i < items.length; i++) {
			Run.drawer(a, items[i]);
			String t = Run.texts(a.findViewById(R.id.toolbar));
			assertTrue(titles[i] + " / " + t, t.contains(titles[i]));
		}

		Run.drawer(a, R.id.nav_bible);
		Run.option(a, R.id.menu_lightpanel);
		// Opening the light panel sets activepanel, and back must close the panel instead of
		// leaving the mode.
		assertNotNull(a.activepanel);
		back(a);
		assertNull(a.activepanel);
		Run.option(a, R.id.menu_bookmark);
		assertTrue(popup().contains("Закладки"));
		Run.option(a, R.id.menu_history);
		assertTrue(popup().contains("История"));

		Run.drawer(a, R.id.nav_pubs_rs);
		tap(find(a.findViewById(R.id.frame), "Библия"));
		View rite = a.findViewById(R.id.nav_view_rite);
		a.drawer.openDrawer(Gravity.RIGHT);
		Run.frames(a, 16);
		// The right drawer marks the translation in use with a leading dash; picking the synodal
		// one must close the drawer, and on reopening the dash has moved to it.
		assertTrue(Run.texts(rite).contains("-Современный перевод\nСинодальный перевод\nПеревод Макария\nSample English Bible"));
		tap(find(rite, "Синодальный перевод"));
		Run.frames(a, 16);
		assertFalse(a.drawer.isDrawerVisible(Gravity.RIGHT));
		a.drawer.openDrawer(Gravity.RIGHT);
		Run.frames(a, 16);
		assertTrue(Run.texts(rite), Run.texts(rite).contains("Современный перевод\n -Синодальный перевод"));
	}

	@Test
	public void j3_lightPanel() throws Exception {
		MainActivity a = Run.start();
		Run.drawer(a, R.id.nav_bible);
		// Colors are statics that are reassigned when the night-mode activity starts, so the day
		// values are saved here for the comparisons at the end.
		int dayLink = Colors.c_text_link, dayMain = Colors.c_mode_main, dayTitle = Colors.c_dialog_title;
		Run.option(a, R.id.menu_lightpanel);
		tap(a.findViewById(R.id.usebr_panel));
		SeekBar bar = a.findViewById(R.id.brightness);
		tap(bar, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
		int p = bar.getProgress();
		assertTrue(p > 60 && p < 100);
		// Brightness is ((p + 1) / 101)^1.5; with p = 80 that is (81 / 101)^1.5 ≈ 0.718.
		assertEquals(Math.pow((p + 1) / 101.0, 1.5), a.getWindow().getAttributes().screenBrightness, 1e-4);
		back(a);
		Run.idle();
		SharedPreferences prefs = a.getSharedPreferences("MainActivity", 0);
		assertTrue(prefs.getBoolean("usebr", false));
		assertEquals(p, prefs.getInt("brightness", -1));

		Run.option(a, R.id.menu_lightpanel);
		tap(a.findViewById(R.id.usebr_panel));
		// Turning the panel's switch off again sets -1, the window value that leaves brightness to
		// the system.
		assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
		tap(a.findViewById(R.id.nightmode_panel));
		assertTrue(a.isFinishing());
		// Night mode finishes this activity, so the test builds the replacement from the intent
		// that Robolectric recorded and checks that it reopens the Bible mode.
		MainActivity night = Robolectric.buildActivity(MainActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		Run.idle();
		assertTrue(night.m instanceof ModeBible);
		assertTrue(prefs.getBoolean("nightmode", false));
		assertEquals(0xFF000000, Colors.c_mode_bg);
		// gray compares the average of the channels: night mode must make the main colour darker
		// and the link colour lighter than by day.
		assertTrue(gray(Colors.c_mode_main) < gray(dayMain));
		assertEquals(Colors.c_mode_main, ((ColorDrawable) night.findViewById(R.id.toolbar).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, Colors.c_text_on_main);
		assertNotEquals(dayTitle, Colors.c_dialog_title);
		assertNotEquals(dayLink, Colors.c_text_link);
		assertTrue(gray(Colors.c_text_link) > gray(dayLink));
	}

	@Test
	public void startmodeOpensItsScreenFirst_backLeadsToStartThenOut() throws Exception {
		// commit writes synchronously, so the start mode is stored before Run.start creates the
		// activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putInt("startmode", App.StartMode.F_BIBLE).commit();
		MainActivity a = Run.start();
		assertTrue(a.m instanceof ModeBible);
		back(a);
		assertTrue(a.m instanceof ModeStart);
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backWalksReturnStack_keepsLastThree_settingsReturnToTheirCaller() throws Exception {
		MainActivity a = Run.start();
		Run.drawer(a, R.id.nav_bible);
		Run.drawer(a, R.id.nav_pubs_rs);
		Run.drawer(a, R.id.nav_zametki);
		Run.drawer(a, R.id.nav_zametki);
		Run.drawer(a, R.id.nav_bible_search);
		Run.drawer(a, R.id.nav_settings);
		// Settings is not kept on the return stack: back from it lands on the search screen it was
		// opened from.
		back(a);
		assertTrue(a.m instanceof ModeBibleSearch);
		Run.drawer(a, R.id.nav_dv);
		// Expected back walk after opening the daily text: notes appear once though they were
		// opened twice, and the Bible, opened first, is gone because only the last three screens
		// are kept ahead of the start screen.
		Class<?>[] order = {ModeBibleSearch.class, ModeZam.class, ModeReasoning.class, ModeStart.class};
		for (Class<?> c : order) {
			back(a);
			assertEquals(c, a.m.getClass());
		}
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutInsightApp_noButton_installScreen_hideRemovesDrawerItem() throws Exception {
		MainActivity a = Run.start();
		// Unlike j1, this test makes no Run.installStubs call, and the start screen must then hide
		// button_pp.
		assertEquals(View.GONE, a.findViewById(R.id.button_pp).getVisibility());
		Run.drawer(a, R.id.nav_pubs_pp);
		View frame = a.findViewById(R.id.frame);
		assertTrue(Run.texts(frame).contains("установите приложение"));
		tap(find(frame, "Скрыть"));
		assertTrue(a.m instanceof ModeStart);
		a.drawer.openDrawer(Gravity.LEFT);
		Run.frames(a, 16);
		android.view.Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
		// Pressing Скрыть must hide only the nav_pubs_pp drawer item; its neighbour nav_pubs_rs
		// stays visible.
		assertFalse(menu.findItem(R.id.nav_pubs_pp).isVisible());
		assertTrue(menu.findItem(R.id.nav_pubs_rs).isVisible());
	}

	/**
	 * Averages red, green and blue and ignores alpha: 0xFF336699 gives (51 + 102 + 153) / 3 = 102.
	 */
	static int gray(int c) {
		return ((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) / 3;
	}

	/**
	 * Depth-first search in child order for a shown TextView whose whole text equals the given
	 * string; returns the first match, or null when there is none.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}
}
