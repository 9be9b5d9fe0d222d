/*
 * Robolectric UI tests for verse marks with colour, note and tags, for the notes list, for
 * bookmarks and for the history dialog. Helpers open Genesis 1 through the start screen, simulate
 * a long press by stepping the paused main looper and the real clock, and find popup lists by
 * reading every window root through reflection. Results are checked on screen, in the notes table
 * read directly from SQLite, in the private underline array of BibleTextView, and in
 * App.settings.bookmarks. Each test clears the static App.settings first, and one test clears it
 * again mid-run so that settings and marks are reloaded from storage.
 */
package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.InstantAutoComplete;
import dranonex.nwassistant.ctls.ScaleButton;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	static void idle(long ms) {
		// This advances the paused main looper's clock by ms and runs every task that falls due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Start -> Bible -> Genesis -> chapter 1. */
	static MainActivity genesis1() {
		MainActivity a = Run.start();
		View root = a.getWindow().getDecorView();
		root.findViewById(R.id.button_bib).performClick();
		Run.idle();
		Run.find(root, TextView.class, "БЫТИЕ").performClick();
		Run.idle();
		// The key with id 1001 is digit 1, so chapter 1 opens; the press and release go to the
		// key's parent.
		View key = (View) root.findViewById(1001).getParent();
		Run.touch(key, MotionEvent.ACTION_DOWN, 5, 5);
		Run.touch(key, MotionEvent.ACTION_UP, 5, 5);
		Run.idle();
		return a;
	}

	static BibleTextView chapter(MainActivity a) {
		return Run.find(a.getWindow().getDecorView(), BibleTextView.class, "Тогда Бог");
	}

	/** Holds a finger on the verse holding text until the press counts as long; returns the dialog. */
	static AlertDialog longPress(BibleTextView tv, String text) {
		// The offset +2 lands inside the verse's text rather than on its first character.
		int off = tv.getText().toString().indexOf(text) + 2;
		Layout l = tv.getLayout();
		int line = l.getLineForOffset(off);
		float x = l.getPrimaryHorizontal(off) + tv.getPaddingLeft();
		// The y coordinate is the middle of the line, shifted by the top padding and the current
		// scroll, so it is in the view's own coordinates.
		float y = (l.getLineTop(line) + l.getLineBottom(line)) / 2f + tv.getPaddingTop() - tv.getScrollY();
		Run.touch(tv, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 0; i < 6; i++) { // the press shows a bar fading in over 400 ms, drawn frame by frame
			frame(tv.getRootView());
			idle(100);
		}
		Run.idle();
		try {
			Thread.sleep(450); // the view times the hold by the wall clock
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		Run.touch(tv, MotionEvent.ACTION_UP, x, y);
		Run.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static List<View> windows() {
		// WindowManagerGlobal.mViews lists every window root, including popups outside the
		// activity's hierarchy; the copy isolates the loop from later changes to that list.
		Object wmg = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
		return new ArrayList<>(ReflectionHelpers.<List<View>>getField(wmg, "mViews"));
	}

	/** Taps the item of the open popup list (menu, suggestions) titled title. */
	static void menuItem(String title) {
		for (View w : windows()) {
			// Passing null as the text makes Run.find return a ListView, or null when this window
			// has none.
			ListView lv = Run.find(w, ListView.class, null);
			if (lv == null) continue;
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (lv.getAdapter().getItem(i).toString().equals(title)) {
					// getChildAt(i) assumes child index equals adapter position, which holds only
					// while the popup list is unscrolled.
					lv.performItemClick(lv.getChildAt(i), i, i);
					Run.idle();
					return;
				}
		}
		throw new AssertionError("no menu item " + title);
	}

	static List<String> notesTable() {
		List<String> r = new ArrayList<>();
		// The app's own DBHelper opens the database, and each row is flattened as
		// "verp|col|tags|cmnt".
		SQLiteDatabase db = new Utils.DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor c = db.rawQuery("select verp, col, tags, cmnt from notes", null)) {
			while (c.moveToNext()) r.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2) + "|" + c.getString(3));
		}
		db.close();
		return r;
	}

	/** Colours of the bars drawn under the verses of tv. */
	static List<Integer> markColors(BibleTextView tv) {
		int[] u = ReflectionHelpers.getField(tv, "underlines");
		int n = ReflectionHelpers.getField(tv, "underlines_num");
		List<Integer> r = new ArrayList<>();
		// Each bar takes four ints with the colour in the fourth, so for underlines_num = 8 this
		// reads u[3] and u[7].
		for (int i = 3; i < n; i += 4) r.add(u[i]);
		return r;
	}

	static View v(AlertDialog d, int id) {
		return d.getWindow().getDecorView().findViewById(id);
	}

	static AlertDialog option(MainActivity a, int id) {
		// The item is passed straight to onOptionsItemSelected, so no overflow menu is opened.
		a.onOptionsItemSelected(Run.find(a.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class, null).getMenu().findItem(id));
		Run.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(AlertDialog d, int button) {
		d.getButton(button).performClick();
		Run.idle();
	}

	static String screen(MainActivity a) {
		return Run.texts(a.getWindow().getDecorView());
	}

	@Before
	public void freshApp() {
		App.settings = null; // statics outlive a test; the stored settings and notes start empty each test
	}

	@Test
	public void verseDialogMarksAVerse() {
		MainActivity a = genesis1();
		BibleTextView tv = chapter(a);
		AlertDialog d = longPress(tv, "Тогда Бог");
		// This extends the range one verse to the right, from verse 3 to "3, 4".
		v(d, R.id.briterite).performClick();
		// The third colour button is stored as col 2 and drawn as c_mark_verse[2].
		v(d, R.id.col3).performClick();
		((EditText) v(d, R.id.note)).setText("Свет в первый день");
		((EditText) v(d, R.id.tags)).setText("свет, творение");
		assertTrue(Run.texts(d.getWindow().getDecorView()).startsWith("Стихи Бт 1:3, 4\n"));
		v(d, R.id.copy2clip).performClick();
		Run.idle();
		menuItem("Копировать с адресом в конце");
		assertTrue(Run.clip(), Run.clip().matches("Тогда Бог произнёс: .* границу между светом и тьмой\\. \\(Бытие 1:3, 4\\)"));
		ok(d, AlertDialog.BUTTON_POSITIVE);
		// The range end is encoded after "v3/", and the tags are stored without the space after
		// the comma.
		assertEquals("[0/1/1/v3/" + Utils.encodeVersp(1, 1, 4) + "|2|свет,творение|Свет в первый день]", notesTable().toString());
		assertTrue(markColors(tv).contains(Colors.c_mark_verse[2]));

		// A press on verse 4 opens the same mark, since the range covers it.
		d = longPress(tv, "Бог посмотрел");
		assertEquals("Свет в первый день", ((EditText) v(d, R.id.note)).getText().toString());
		v(d, R.id.addbookmark).performClick();
		Run.idle();
		assertTrue(App.settings.bookmarks, App.settings.bookmarks.startsWith("0/1/1/v3/" + Utils.encodeVersp(1, 1, 4) + "|"));
		d = longPress(tv, "Бог посмотрел");
		// The neutral button deletes the mark, removing both its row and its bar.
		ok(d, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("[]", notesTable().toString());
		assertFalse(markColors(tv).contains(Colors.c_mark_verse[2]));
	}

	@Test
	public void rangeStopsAtNeighbourMarksAndTagsComplete() throws InterruptedException {
		MainActivity a = genesis1();
		// Verse 2 is marked first so that the range below cannot grow over it.
		mark(a, "Земля была", "", "начало");
		AlertDialog d = longPress(chapter(a), "Бог посмотрел");
		View dv = d.getWindow().getDecorView();
		// Starting from verse 4, this widens the range left to verse 3 and then stops.
		v(d, R.id.bleftleft).performClick();
		assertTrue(Run.texts(dv).startsWith("Стихи Бт 1:3, 4\n"));
		assertFalse(v(d, R.id.bleftleft).isEnabled()); // verse 2 is marked already
		// This pulls the right end back, leaving verse 3 alone, and then disables itself.
		v(d, R.id.briteleft).performClick();
		assertTrue(Run.texts(dv).startsWith("Стих Бт 1:3\n"));
		assertFalse(v(d, R.id.briteleft).isEnabled());

		v(d, R.id.copy2clip).performClick();
		Run.idle();
		menuItem("Копировать текст");
		assertEquals("Тогда Бог произнёс: «Да появится свет!» — и вспыхнул свет.", Run.clip());
		v(d, R.id.copy2clip).performClick();
		Run.idle();
		menuItem("Копировать с адресом в начале");
		assertEquals("Бытие 1:3 Тогда Бог произнёс: «Да появится свет!» — и вспыхнул свет.", Run.clip());

		InstantAutoComplete tags = (InstantAutoComplete) v(d, R.id.tags);
		tags.requestFocus();
		tags.setText("свет, нач");
		// Each settle gives the filter thread time to run, for up to 20 tries, until exactly one
		// suggestion is left.
		for (int i = 0; i < 20 && tags.getAdapter().getCount() != 1; i++) Run.settle(1); // the tag filter runs on its own thread
		assertEquals("начало", tags.getAdapter().getItem(0));
		if (!tags.isPopupShowing()) tags.showDropDown(); // the test's dialog window never gets input focus
		Run.idle();
		menuItem("начало");
		// The picked tag replaces the typed fragment "нач" and is followed by ", ".
		assertEquals("свет, начало, ", tags.getText().toString());
	}

	static AlertDialog mark(MainActivity a, String verse, String note, String tags) {
		AlertDialog d = longPress(chapter(a), verse);
		((EditText) v(d, R.id.note)).setText(note);
		((EditText) v(d, R.id.tags)).setText(tags);
		ok(d, AlertDialog.BUTTON_POSITIVE);
		return d;
	}

	static BibleTextView row(MainActivity a, String text) {
		return Run.find(a.getWindow().getDecorView(), BibleTextView.class, text);
	}

	@Test
	public void notesListFiltersAndOpensMarks() {
		MainActivity a = genesis1();
		mark(a, "Тогда Бог", "Первый свет", "свет");
		mark(a, "В самом начале", "", "начало, свет");
		// The third mark has neither note nor tags, so the default filter hides it; its count
		// shows in the first filter row.
		mark(a, "Свет Бог назвал", "", "");
		App.settings = null; // the app starts again: settings and marks come back from storage
		a.finish();
		a = Run.start();
		Run.drawer(a, R.id.nav_zametki);
		String s = screen(a);
		// The counts are marks per tag: "начало" on one mark and "свет" on two.
		assertTrue(s, s.contains("Скрывать метки без заметок и тегов (1)\nначало (1)\nсвет (2)\n"));
		assertTrue(s, s.contains("Бытие 1:1 ") && s.contains("Бытие 1:3 ") && !s.contains("Бытие 1:5 "));

		((View) Run.find(a.getWindow().getDecorView(), TextView.class, "начало (1)").getParent()).performClick();
		Run.idle();
		s = screen(a);
		assertTrue(s, s.contains("Бытие 1:1 ") && !s.contains("Бытие 1:3 "));
		((View) Run.find(a.getWindow().getDecorView(), TextView.class, "начало (1)").getParent()).performClick();
		// After this option the verse-5 mark, which has no note or tags, is listed as well.
		a.findViewById(R.id.opt_desc_0).performClick();
		Run.idle();
		assertTrue(screen(a).contains("Бытие 1:5 "));

		BibleTextView r = row(a, "Бытие 1:3 ");
		Run.touch(r, MotionEvent.ACTION_DOWN, 20, 20);
		Run.touch(r, MotionEvent.ACTION_UP, 20, 20);
		// 500 ms is well inside that 3 s window, so the edit button is still showing.
		idle(500); // the edit button hides again 3 s after the tap
		a.findViewById(R.id.fbedit).performClick();
		Run.idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Первый свет", ((EditText) v(d, R.id.note)).getText().toString());
		((EditText) v(d, R.id.note)).setText("Свет отделён от тьмы");
		ok(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen(a).contains("Свет отделён от тьмы"));
		// A single-verse mark with the default colour is stored with end 0 and col 0.
		assertTrue(notesTable().contains("0/1/1/v3/0|0|свет|Свет отделён от тьмы"));
	}

	static RecyclerView bookmarkList(AlertDialog d) {
		return Run.find(d.getWindow().getDecorView(), RecyclerView.class, null);
	}

	static ListSwipeItem bookmarkRow(RecyclerView rv, String text) {
		for (int i = 0; i < rv.getChildCount(); i++)
			if (Run.texts(rv.getChildAt(i)).contains(text)) return (ListSwipeItem) rv.getChildAt(i);
		throw new AssertionError("no bookmark " + text);
	}

	/** Slides the row left with a finger, as far as the buttons behind it, and taps button. */
	static void swipeAndTap(RecyclerView rv, String text, int button) {
		ListSwipeItem row = bookmarkRow(rv, text);
		float y = row.getTop() + row.getHeight() / 2f, x = rv.getWidth() - 20;
		// The finger starts 20 px inside the right edge and moves ten steps of 60 px left, a 600
		// px slide in all.
		Run.touch(rv, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) Run.touch(rv, MotionEvent.ACTION_MOVE, x - i * 60, y);
		Run.touch(rv, MotionEvent.ACTION_UP, x - 600, y);
		Run.idle();
		// A visible item_right shows that the slide went far enough to reveal the row's buttons.
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_right).getVisibility());
		row.findViewById(button).performClick();
		Run.idle();
	}

	/** Holds the row, then drags it onto the row showing onto. */
	static void drag(RecyclerView rv, String text, String onto) {
		View row = bookmarkRow(rv, text), target = bookmarkRow(rv, onto);
		float y = row.getTop() + row.getHeight() / 2f, x = 40;
		// The offset overshoots the target's top by 5 px in the direction of travel, so the
		// dragged row crosses into the target's slot.
		float dy = target.getTop() - row.getTop() + (target.getTop() < row.getTop() ? -5 : 5);
		Run.touch(rv, MotionEvent.ACTION_DOWN, x, y);
		// The long click starts the drag while the finger is down, and the moves then carry it.
		row.performLongClick();
		for (int i = 1; i <= 20; i++) {
			Run.touch(rv, MotionEvent.ACTION_MOVE, x, y + dy * i / 20);
			idle(20);
		}
		Run.touch(rv, MotionEvent.ACTION_UP, x, y + dy);
		Run.idle();
		frame(rv.getRootView()); // the drop's settle animation is cleared when the list draws
	}

	/** Draws v as a frame of the window would, at the current time (view animations step on draws). */
	static void frame(View v) {
		// View animations compute their progress from mDrawingTime, so setting it to now makes
		// each draw step them.
		ReflectionHelpers.setField(ReflectionHelpers.getField(v, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	/** A finger's tap: press, then release. */
	static void tap(View v) {
		Run.touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		Run.touch(v, MotionEvent.ACTION_UP, 5, 5);
	}

	static String bookmarks() {
		// Bookmarks are stored one per line; ';' keeps the assertions on one line.
		return App.settings.bookmarks.replace('\n', ';');
	}

	@Test
	public void bookmarksAddOpenEditMoveDelete() {
		MainActivity a = genesis1();
		a.findViewById(R.id.addbookmark).performClick();
		Run.idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) v(d, R.id.bmcomment)).setText("Начало");
		ok(d, AlertDialog.BUTTON_POSITIVE);
		Run.drawer(a, R.id.nav_pubs_rs);
		((View) Run.find(a.getWindow().getDecorView(), TextView.class, "Бог")).performClick();
		Run.idle();
		a.findViewById(R.id.addbookmark).performClick();
		Run.idle();
		ok((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// The newest bookmark comes first; the one saved without a comment ends in a bare "|".
		assertEquals("Reasoning/1/1|;0/1/1/%0.0|Начало", bookmarks());

		d = option(a, R.id.menu_bookmark);
		RecyclerView rv = bookmarkList(d);
		// Dropping the Bible row onto the row above it swaps their order in the stored list.
		drag(rv, "Бытие 1", "Бог (абзац 1)");
		assertEquals("0/1/1/%0.0|Начало;Reasoning/1/1|", bookmarks());
		swipeAndTap(rv, "Бытие 1", R.id.change);
		AlertDialog e = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) v(e, R.id.bmcomment)).setText("Сотворение");
		ok(e, AlertDialog.BUTTON_POSITIVE);
		assertEquals("0/1/1/%0.0|Сотворение;Reasoning/1/1|", bookmarks());
		swipeAndTap(rv, "Бог (абзац 1)", R.id.delete);
		assertEquals("0/1/1/%0.0|Сотворение", bookmarks());
		// Tapping a bookmark row closes the dialog and opens the saved place.
		bookmarkRow(rv, "Сотворение").performClick();
		Run.idle();
		assertFalse(d.isShowing());
		assertTrue(screen(a).contains("Тогда Бог произнёс"));
	}

	@Test
	public void bookmarkHintComesFirstUntilSwipedAway() {
		// Settings are loaded and edited before the start, so the activity begins with one
		// bookmark already present.
		App.loadSettings();
		App.settings.bookmarks = "0/1/1/%0.0|";
		MainActivity a = Run.start();
		tap(a.findViewById(R.id.quick_bookmarks));
		// 120 ms lets the quick-bookmarks tap open its dialog.
		idle(120);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		RecyclerView rv = bookmarkList(d);
		ListSwipeItem hint = bookmarkRow(rv, "смахните"), bm = bookmarkRow(rv, "Бытие 1");
		assertEquals(0, rv.getChildAdapterPosition(hint));
		assertEquals(1, rv.getChildAdapterPosition(bm));
		Run.idle(); // the hint's blink and the rows' shake run first
		swipeAndTap(rv, "смахните", R.id.delete);
		// Removing the hint sets bmdel, so the reopened list no longer shows it.
		assertTrue(App.settings.bmdel);
		d.dismiss();
		tap(a.findViewById(R.id.quick_bookmarks));
		Run.idle();
		assertFalse(Run.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("смахните"));
	}

	@Test
	public void historyListsFiltersAndOpensPlaces() {
		MainActivity a = genesis1();
		Run.drawer(a, R.id.nav_pubs_rs);
		((View) Run.find(a.getWindow().getDecorView(), TextView.class, "Бог")).performClick();
		Run.idle();
		AlertDialog d = option(a, R.id.menu_history);
		View dv = d.getWindow().getDecorView();
		// Places are listed newest first.
		assertEquals("История\nРассуждения: Бог\nБытие 1 (Современный перевод)\n", Run.texts(dv));
		tap(Run.find(dv, ScaleButton.class, null)); // the Bible filter
		Run.idle();
		assertEquals("История\nРассуждения: Бог\n", Run.texts(dv));
		// Switching the filter off is also written to settings as hibible; the next tap turns it
		// back on.
		assertFalse(App.settings.hibible);
		tap(Run.find(dv, ScaleButton.class, null));
		Run.idle();
		((View) Run.find(dv, TextView.class, "Бытие 1").getParent()).performClick();
		Run.idle();
		assertFalse(d.isShowing());
		assertTrue(screen(a).contains("Тогда Бог произнёс"));
	}
}
