package dranonex.nwassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

	static void tap(View v) {
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
		Run.idle();
	}

	static void drawer(MainActivity a, int id) {
		a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
		Run.idle();
	}

	static void toolbar(MainActivity a, int id) {
		MenuItem mi = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
		assertNotNull(a.getResources().getResourceEntryName(id), mi);
		a.onOptionsItemSelected(mi);
		Run.idle();
	}

	/** Texts of the dialog just shown, which is then closed. */
	static String popup() {
		Dialog d = ShadowDialog.getLatestDialog();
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
		assertTrue(card, card.contains(today) && card.contains("«"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_pp).getVisibility());

		int[] buttons = {R.id.quick_search, R.id.quick_zam, R.id.button_bib, R.id.button_songs, R.id.button_addition, R.id.button_rs, R.id.button_pp};
		Class<?>[] modes = {ModeBibleSearch.class, ModeZam.class, ModeBible.class, ModeSongs.class, ModeAddition.class, ModeReasoning.class, ModeInsight.class};
		for (int i = 0; i < buttons.length; i++) {
			tap(a.findViewById(buttons[i]));
			assertEquals(modes[i], a.m.getClass());
			for (int k = 0; k < 3 && !(a.m instanceof ModeStart); k++) back(a);
			assertTrue(modes[i].getSimpleName(), a.m instanceof ModeStart);
		}
		tap(a.findViewById(R.id.quick_bookmarks));
		assertTrue(popup().contains("Закладки"));
		tap(a.findViewById(R.id.quick_hist));
		assertTrue(popup().contains("История"));
		TextView dv = a.findViewById(R.id.dv);
		tap(dv, dv.getWidth() / 2f, dv.getPaddingTop() + dv.getLayout().getLineBaseline(0) / 2f);
		assertTrue(a.m instanceof ModeDailyVerse);
	}

	@Test
	public void j2_drawerToolbarAndBack() throws Exception {
		Run.installStubs();
		MainActivity a = Run.start();
		int[] items = {R.id.nav_bible, R.id.nav_dv, R.id.nav_bible_search, R.id.nav_bible_read, R.id.nav_zametki, R.id.nav_songs,
				R.id.nav_addi_plans, R.id.nav_addi_skills, R.id.nav_addi_themes, R.id.nav_addi_answers, R.id.nav_pubs_rs, R.id.nav_pubs_pp, R.id.nav_settings};
		String[] titles = {"Библия", "Текст на день", "Поиск", "Чтение Библии", "Заметки", "Песни",
				"Дополнения", "Дополнения", "Дополнения", "Дополнения", "Рассуждения", "Справочник", "Настройки"};
		for (int i = 0; i < items.length; i++) {
			drawer(a, items[i]);
			String t = Run.texts(a.findViewById(R.id.toolbar));
			assertTrue(titles[i] + " / " + t, t.contains(titles[i]));
		}

		drawer(a, R.id.nav_bible);
		toolbar(a, R.id.menu_lightpanel);
		assertNotNull(a.activepanel);
		back(a);
		assertNull(a.activepanel);
		toolbar(a, R.id.menu_bookmark);
		assertTrue(popup().contains("Закладки"));
		toolbar(a, R.id.menu_history);
		assertTrue(popup().contains("История"));
	}
}
