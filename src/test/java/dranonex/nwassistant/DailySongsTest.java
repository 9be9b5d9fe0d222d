/*
 * Robolectric UI tests that start MainActivity through the Run helpers and check two modes: the
 * daily text and the songs with lyrics and sheet music. The helpers find the live page by scanning
 * the weak references in ModeBase.flist, jump the ViewPager without animation, and swipe the right
 * drawer with synthetic touches. They also draw the window repeatedly so that drawer scrolling and
 * two-pass span drawing take effect. Expected titles and texts come from the real current date,
 * and the static App.settings is cleared before each test so every test sees defaults.
 */
package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.spans.BitmapSpan;
import dranonex.nwassistant.spans.ShadeParagraphSpan;

/** Daily text (J16) and songs with sheet music (J17); expectations follow today's date (real clock; the sample texts cover 2026-2027). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DailySongsTest {

	/** App.settings is static and outlives a test: each test starts from a fresh install's settings. */
	@Before
	public void freshSettings() {
		App.settings = null;
	}

	/** Draws the window a few times: the drawer settles from computeScroll, as on a phone. */
	static void frames(MainActivity a) {
		View root = a.getWindow().getDecorView();
		// The bitmap is sized from the laid-out decor view, so this only works after the activity
		// window has a nonzero size; createBitmap rejects zero dimensions.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Each draw pass is followed by an idle, so a scroll step scheduled during one draw runs
		// before the next, for ten steps in all.
		for (int i = 0; i < 10; i++) {
			root.draw(new Canvas(b));
			Run.idle();
		}
	}

	/** Swipes the right drawer open from the screen's right edge. */
	static View openRight(MainActivity a) {
		View d = a.drawer;
		float w = d.getWidth(), y = d.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The press starts 2 px inside the right edge so that it counts as an edge swipe for the
		// right-hand drawer.
		d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 2, y, 0));
		for (int i = 1; i <= 10; i++)
			d.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 2 - i * w / 20, y, 0));
		// The release comes at half the width, 200 ms after the press, and frames then lets the
		// drawer finish settling.
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w / 2, y, 0));
		frames(a);
		return a.findViewById(R.id.nav_view_rite);
	}

	static String title(MainActivity a) {
		return Run.texts(a.findViewById(R.id.toolbar));
	}

	/** Texts of the shown daily-text page for day dayIndex of the year (0 = 1 January). */
	static String page(int dayIndex) {
		// Pages kept off-screen by the pager share this list, and a cleared reference gives null,
		// which fails instanceof; only an attached view for the requested day counts.
		for (WeakReference<ModeBase.InnerFrag> f : ModeBase.flist)
			if (f.get() instanceof ModeDailyVerse.TabText) {
				ModeDailyVerse.TabText t = (ModeDailyVerse.TabText) f.get();
				if (t.dayindex == dayIndex && t.tv != null && t.tv.isAttachedToWindow()) return Run.texts(t.tv);
			}
		// An empty result makes the callers' contains checks fail and print the empty text.
		return "";
	}

	static void swipeTo(MainActivity a, int item) {
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(item, false);
		Run.idle();
	}

	static int pages(MainActivity a) {
		return ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount();
	}

	static void key(MainActivity a, int digit) {
		// Digit keys carry ids 1000 + digit, and the tap goes to the key's parent view at (5, 5).
		Run.tap((View) a.findViewById(1000 + digit).getParent(), 5, 5);
	}

	/** Another day of this month: tomorrow, or yesterday on the month's last day. */
	static Calendar otherDay() {
		Calendar t = Run.day(0);
		// The chosen day stays in the same month, so its day-of-month is a valid pager item: on 15
		// March this gives 16 March, and on 31 March it gives 30 March.
		return Run.day(t.get(Calendar.DAY_OF_MONTH) < t.getActualMaximum(Calendar.DAY_OF_MONTH) ? 1 : -1);
	}

	static int index(Calendar c) {
		// DAY_OF_YEAR is 1-based, so 1 January maps to 0 and 31 December to 364, or 365 in a leap
		// year.
		return c.get(Calendar.DAY_OF_YEAR) - 1;
	}

	@Test
	public void dailyTextFromStart() throws Exception {
		Calendar today = Run.day(0);
		int t = index(today), year = today.get(Calendar.YEAR);
		MainActivity a = Run.start();
		Run.tap(a.findViewById(R.id.dv), 5, 5);
		assertTrue(a.m instanceof ModeDailyVerse);
		assertTrue(title(a), title(a).contains("Текст на день\n" + Run.weekday(today) + "\n"));
		String p = page(t);
		String[] pairs = {"Вопрос дня", "Как применить эту мысль сегодня?", "Для размышления", "Чему учит этот стих?", "Подумайте", "Кому можно рассказать об этом?"};
		// For t = 4, 4/2 = 2, 2 % 3 = 2, so k = 4 and the expected pair is the third one; for t =
		// 6, 3 % 3 = 0 and k = 0.
		int k = t / 2 % 3 * 2;   // the sample daily texts: a question pair on even days, a second paragraph every 5th day
		assertTrue(p, p.contains(Run.dvVerse(today)) && p.contains(Run.dvBody(today)));
		assertEquals(p, t % 2 == 0, p.contains(pairs[k]) && p.contains(pairs[k + 1]));
		assertEquals(p, t % 5 == 0, p.contains("Прочитайте также Мф 5:3."));

		Calendar other = otherDay();
		// Pager item n shows day n of the current month, while items 0 and the last are edge tabs
		// for the neighbouring months.
		swipeTo(a, other.get(Calendar.DAY_OF_MONTH));
		assertTrue(title(a), title(a).contains(Run.weekday(other) + "\n"));
		// edge tabs: past each month's last day up to the next year's 1 January, then back before it
		for (int i = 0; i < 12 && !title(a).contains(" " + (year + 1) + " года"); i++) swipeTo(a, pages(a) - 1);
		// Reaching the next January takes at most twelve month steps from any month, which bounds
		// the loop above.
		Calendar jan1 = new GregorianCalendar(year + 1, 0, 1), dec31 = new GregorianCalendar(year, 11, 31);
		assertTrue(title(a), title(a).contains(Run.weekday(jan1) + " " + (year + 1) + " года\n"));
		// 1 January is day index 0, which is why page(0) is read.
		assertTrue(page(0), page(0).contains(year < 2027 ? Run.dvBody(jan1) : "Текста на этот день нет")); // the data ends with 2027
		// Item 0 of the January page set is the edge tab for the previous 31 December.
		swipeTo(a, 0);
		assertTrue(title(a), title(a).contains(Run.weekday(dec31) + "\n"));
		assertTrue(page(index(dec31)), page(index(dec31)).contains(Run.dvBody(dec31)));

		View back = a.findViewById(R.id.back);
		// The back button shows only while a day other than today is on screen; clicking it
		// returns to today and hides it again.
		assertTrue(back.isShown());
		back.performClick();
		Run.idle();
		assertTrue(title(a), title(a).contains(Run.weekday(today) + "\n"));
		assertFalse(back.isShown());

		// the reference translation: links in the body follow it, Ps 23 of translation 0 is Ps 22 in translation 1;
		// this month's first day whose paragraph links Ps 23:1 (day of the year % 7 == 6)
		Calendar ps = Run.day(1 - today.get(Calendar.DAY_OF_MONTH));
		while (index(ps) % 7 != 6) ps.add(Calendar.DAY_OF_MONTH, 1);
		swipeTo(a, ps.get(Calendar.DAY_OF_MONTH));
		assertTrue(page(index(ps)), page(index(ps)).contains(Run.date(ps, true) + ": начните день с Пс 23:1."));
		View rite = openRight(a);
		// The translation in use is the row marked with " -".
		assertEquals("Перевод\n -Современный перевод\nСинодальный перевод\nПеревод Макария\n", Run.texts(rite));
		// Only the first three list rows are read; the one with the matching text is clicked.
		for (int i = 0; i < 3; i++) {
			TextView row = (TextView) ((ViewGroup) rite.findViewById(R.id.list)).getChildAt(i);
			if (row.getText().toString().equals("Синодальный перевод")) row.performClick();
		}
		frames(a);
		assertTrue(page(index(ps)), page(index(ps)).contains(Run.date(ps, true) + ": начните день с Пс 22:1."));
	}

	@Test
	public void songsFromStart() throws Exception {
		MainActivity a = Run.start();
		a.findViewById(R.id.button_songs).performClick();
		Run.settle();
		assertTrue(a.m instanceof ModeSongs);
		assertTrue(title(a), title(a).contains("Песни\n1 Свет нового утра\n"));
		assertNotNull(a.activepanel);
		// The number key 7 has no song, so the shown song and the open number panel stay as they
		// were.
		key(a, 7);   // past the last song: the key only shakes
		Run.settle();
		assertNotNull(a.activepanel);
		assertTrue(title(a).contains("1 Свет нового утра"));
		key(a, 3);
		Run.settle();
		// A valid number closes the panel and opens that song.
		assertNull(a.activepanel);
		assertTrue(title(a), title(a).contains("3 Слово жизни"));
		BibleTextView tv = songView(a);
		Spanned text = (Spanned) tv.getText();
		ShadeParagraphSpan[] shade = text.getSpans(0, text.length(), ShadeParagraphSpan.class);
		int choruses = 0;
		// Only opening markers linked to a closing marker through next count as choruses; this
		// song has three, all with the same text.
		for (ShadeParagraphSpan open : shade)
			if (open.next != null) {
				assertEquals(" Слушай, слушай это Слово,\nВ нём и правда, и любовь.\nСлово жизни снова, снова!",
						text.subSequence(text.getSpanStart(open), text.getSpanStart(open.next)).toString());
				choruses++;
			}
		assertEquals(3, choruses);
		// drawn twice: the first pass finds where the markers are, the second shades between them
		Bitmap lyrics = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
		tv.draw(new Canvas(lyrics));
		tv.draw(new Canvas(lyrics));
		Layout l = tv.getLayout();
		// The probes sit 5 px above each line's baseline, 40 px in from the right edge, once
		// inside a chorus line and once inside a plain stanza line.
		int chorusY = tv.getPaddingTop() + l.getLineBaseline(l.getLineForOffset(text.toString().indexOf("Слушай"))) - 5;
		int stanzaY = tv.getPaddingTop() + l.getLineBaseline(l.getLineForOffset(text.toString().indexOf("Слово жизни звучит"))) - 5;
		assertEquals(Colors.c_chorus_shade, lyrics.getPixel(tv.getWidth() - 40, chorusY));
		assertTrue(Colors.c_chorus_shade != lyrics.getPixel(tv.getWidth() - 40, stanzaY));
		// Pager item 3 is song 4, since items are 0-based song numbers.
		swipeTo(a, 3);
		assertTrue(title(a), title(a).contains("4 Радость в пути"));

		View rite = openRight(a);
		assertEquals("Хвала и надежда (1–3)\nПуть и молитва (4–6)\n", Run.texts(rite));
		// The drawer's song navigation holds the expandable list as its first child; group 1 is
		// the second group, songs 4–6.
		ExpandableListView groups = (ExpandableListView) ((ViewGroup) rite.findViewById(R.id.songsnav)).getChildAt(0);
		groups.expandGroup(1);
		frames(a);
		View row = null;
		for (int i = 0; i < groups.getChildCount(); i++)
			if (Run.texts(groups.getChildAt(i)).equals("\t5. Песнь благодарения\n")) row = groups.getChildAt(i);
		// If no row matched, row stays null and this line throws a NullPointerException.
		Run.tap(groups, 50, row.getTop() + row.getHeight() / 2f);
		frames(a);
		assertTrue(title(a), title(a).contains("5 Песнь благодарения"));

		// The note option switches the song to its sheet music, which the text carries as a
		// BitmapSpan.
		Run.option(a, R.id.menu_note);
		Run.settle();
		tv = songView(a);
		text = (Spanned) tv.getText();
		BitmapSpan notes = text.getSpans(0, text.length(), BitmapSpan.class)[0];
		Bitmap shot = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.WHITE);
		tv.draw(new Canvas(shot));
		// The PNG is written relative to the working directory so the drawn music can be
		// inspected.
		try (FileOutputStream out = new FileOutputStream("target/songs.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		l = tv.getLayout();
		int line = l.getLineForOffset(text.getSpanStart(notes));
		int ink = 0, top = tv.getPaddingTop() + l.getLineTop(line), bottom = tv.getPaddingTop() + l.getLineBottom(line);
		// On the white background, pixels with red below 128 count as ink; the sheet-music line
		// must be taller than 200 px and hold more than 5000 of them.
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < shot.getWidth(); x++)
				if (Color.red(shot.getPixel(x, y)) < 128) ink++;
		assertTrue("notes line " + top + ".." + bottom + " ink " + ink, bottom - top > 200 && ink > 5000);
	}

	static BibleTextView songView(MainActivity a) {
		// The current pager item is compared to songindex, which is also 0-based.
		int item = ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem();
		for (WeakReference<ModeBase.InnerFrag> f : ModeBase.flist)
			if (f.get() instanceof ModeSongs.TabText && ((ModeSongs.TabText) f.get()).songindex == item
					&& ((ModeSongs.TabText) f.get()).tv.isAttachedToWindow())
				return ((ModeSongs.TabText) f.get()).tv;
		throw new AssertionError("no page for song " + (item + 1));
	}

	@Test
	public void drawerOpensSongsAndTodaysText() throws Exception {
		MainActivity a = Run.start();
		Run.drawer(a, R.id.nav_dv);
		// The swipe moves away from today, so the final check shows that reopening the daily text
		// returns to today.
		swipeTo(a, otherDay().get(Calendar.DAY_OF_MONTH));
		Run.drawer(a, R.id.nav_songs);
		assertTrue(a.m instanceof ModeSongs);
		assertNotNull(a.activepanel);
		Run.drawer(a, R.id.nav_dv);
		assertTrue(title(a), title(a).contains("Текст на день\n" + Run.weekday(Run.day(0)) + "\n"));
	}

	@Test
	public void dayOutsideTheDataSaysSo() {
		MainActivity a = Run.start();
		Run.drawer(a, R.id.nav_dv);
		// Each jump to item 0 steps back one month, with at most 24 steps until a 2025 title
		// appears.
		for (int i = 0; i < 24 && !title(a).contains("2025 года"); i++) swipeTo(a, 0);
		assertTrue(title(a), title(a).contains("Среда, 31 декабря 2025 года\n"));
		// 2025 is not a leap year, so 31 December is day index 364.
		assertTrue(page(364), page(364).contains("Текста на этот день нет"));
	}

	@Test
	public void strokeWidthsLeaveTheMiterFlagOut() throws Exception {
		MainActivity a = Run.start();
		Run.drawer(a, R.id.nav_songs);
		Run.settle();
		// Each width must come out as the plain number, with the join kept separately in
		// mJoinStyle: bevel for entry 1 and miter for entry 3.
		assertEquals(1.2f, App.strokes[1].mLineWidth, 0.001f);
		assertEquals(Paint.Join.BEVEL, App.strokes[1].mJoinStyle);
		assertEquals(2.5f, App.strokes[3].mLineWidth, 0.001f);
		assertEquals(Paint.Join.MITER, App.strokes[3].mJoinStyle);
	}
}
