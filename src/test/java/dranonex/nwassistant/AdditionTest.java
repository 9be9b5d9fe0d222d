/*
 * Drives the app under Robolectric from its start screen or drawer, taps views found by the
 * beginning of their shown text, and checks both the screen text and the stored settings.
 * freshSettings clears App.settings before each test so settings are read anew, and the restart
 * test clears them again mid-test to read back what was stored. Helpers follow each tap or menu
 * click with Run.idle so posted work ends before the next check, and dialogs are reached through
 * the latest dialog Robolectric recorded. Touch helpers build MotionEvent sequences for swipes on
 * the student list and for taps at a given character.
 */
package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Layout;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dranonex.nwassistant.ctls.SmoothCheckBox;

/** J21 Additions (plans and their notes, skills, themes, answers) and J22 Disciples, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AdditionTest {

	private MainActivity a;

	@Before
	public void freshSettings() {
		App.settings = null; // settings are static: each test reads them from its own empty store
	}

	private View root() {
		return a.getWindow().getDecorView();
	}

	/**
	 * The item is looked up in the addition screen's own toolbar, and the test fails if the item
	 * is hidden instead of selecting it anyway.
	 */
	private void menu(int id) {
		MenuItem mi = ((Toolbar) ModeAddition.instance().getView().findViewById(R.id.toolbar)).getMenu().findItem(id);
		assertTrue(mi.isVisible());
		a.onOptionsItemSelected(mi);
		Run.idle();
	}

	/**
	 * The prefix is also the assertion message, so a failure names the text that was not found.
	 */
	private void tap(String prefix) {
		View v = find(root(), prefix);
		assertNotNull(prefix, v);
		v.performClick();
		Run.idle();
	}

	private String screen() {
		return Run.texts(root());
	}

	/** The first shown TextView whose text starts with prefix. */
	private static TextView find(View v, String prefix) {
		// Branches that are not VISIBLE are skipped whole, so nothing under a hidden parent is
		// found; the walk is depth-first and returns the first match in child order.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
				if (t != null) return t;
			}
		return null;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the plan's note editor, types text and presses the positive button. */
	private void writeNote(String plan, String text) {
		tap(plan);
		menu(R.id.menu_editnote);
		((EditText) dialog().findViewById(R.id.nntext)).setText(text);
		dialog().findViewById(android.R.id.button1).performClick();
		Run.idle();
	}

	/**
	 * Reads the preferences file directly, so the check sees what was persisted rather than the
	 * in-memory App.settings; a missing key yields the string "null".
	 */
	private static String prefs(String key) {
		Object v = App.ctx().getSharedPreferences("MainActivity", 0).getAll().get(key);
		return String.valueOf(v);
	}

	private static RecyclerView students(Dialog d) {
		return ((DragListView) d.findViewById(R.id.lv)).getRecyclerView();
	}

	private static void touch(View v, int action, float x, float y, long t) {
		// Events get a down time of 0, the given event time and a meta state of 0.
		MotionEvent e = MotionEvent.obtain(0, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Starts at 90% of the list width on the row's vertical centre and moves left in ten steps of
	 * 8%, 20 ms apart, lifting at 250 ms; e.g. on a 1000 px list, from x 900 to x 100.
	 */
	private static void swipeLeft(RecyclerView rv, View row) {
		float y = row.getTop() + row.getHeight() / 2f, x = rv.getWidth() * 0.9f, step = rv.getWidth() * 0.08f;
		touch(rv, MotionEvent.ACTION_DOWN, x, y, 0);
		for (int i = 1; i <= 10; i++) touch(rv, MotionEvent.ACTION_MOVE, x - i * step, y, i * 20);
		touch(rv, MotionEvent.ACTION_UP, x - 10 * step, y, 250);
		Run.idle();
	}

	/** Taps a text view at the character off. */
	private static void tapText(TextView tv, int off) {
		Layout l = tv.getLayout();
		// x is the character's leading edge plus padding plus 5 px, so the point lands inside the
		// glyph; y is 3 px above the baseline, corrected for scroll, so the tap hits the right
		// line.
		float x = l.getPrimaryHorizontal(off) + tv.getPaddingLeft() + 5;
		float y = l.getLineBaseline(l.getLineForOffset(off)) + tv.getPaddingTop() - tv.getScrollY() - 3;
		touch(tv, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(tv, MotionEvent.ACTION_UP, x, y, 50);
		Run.idle();
	}

	@Test
	public void j21NoteAndSkillKeptOverRestart() {
		// The note's lines that begin with "." are listed under the plan, joined by ", " with the
		// dot and the following space dropped, while the first line stays only in the note.
		a = Run.start();
		a.findViewById(R.id.button_addition).performClick(); // the Start screen's button
		Run.idle();
		writeNote("1.2 ", "Первая строка\n. Повторить стих\n.Пригласить на встречу");
		assertTrue(screen().contains("Первая строка\n. Повторить стих"));
		a.onBackPressed();
		Run.idle();
		assertTrue(screen().contains("1.2 Зачем читать Библию?\nПовторить стих, Пригласить на встречу\n"));
		Run.drawer(a, R.id.nav_addi_skills);
		View row = (View) find(root(), "2 Слушать").getParent();
		// Ticks the check box of skill 2 only, so the restart below can tell a per-skill state
		// from a shared one.
		row.findViewById(R.id.opt_check).performClick();
		Run.idle();
		a.finish();
		// Clearing settings before the second start makes them be read from storage, not taken
		// from memory.
		App.settings = null; // a new process reads the stored settings again
		a = Run.start();
		Run.drawer(a, R.id.nav_addi_skills);
		assertTrue(((SmoothCheckBox) ((View) find(root(), "2 Слушать").getParent()).findViewById(R.id.opt_check)).isChecked());
		// An unticked skill stays unticked after the restart, so the stored state is kept per
		// skill.
		assertFalse(((SmoothCheckBox) ((View) find(root(), "1 Задавать").getParent()).findViewById(R.id.opt_check)).isChecked());
		Run.drawer(a, R.id.nav_addi_plans);
		assertTrue(screen().contains("Повторить стих, Пригласить на встречу"));
	}

	@Test
	public void j22StudentAddedAssignedDeleted() {
		// A student added in the disciples dialog is assigned by tapping the row while a plan is
		// open; from the plain list the same row leads to the student's plan; a left swipe then
		// exposes delete.
		a = Run.start();
		Run.drawer(a, R.id.nav_addi_plans);
		menu(R.id.menu_disciples);
		Dialog d = dialog();
		d.findViewById(R.id.add).performClick();
		((EditText) d.findViewById(R.id.name)).setText("Анна");
		((EditText) d.findViewById(R.id.info)).setText("соседка");
		d.findViewById(R.id.ok).performClick();
		Run.idle();
		assertTrue(Run.texts(d.getWindow().getDecorView()).contains("Анна (соседка)"));
		d.dismiss();
		tap("1.3 ");
		menu(R.id.menu_disciples);
		d = dialog();
		// While plan 1.3 is open, tapping the student's row assigns that plan and closes the
		// dialog, as the next three checks expect.
		students(d).getChildAt(0).performClick();
		Run.idle();
		assertFalse(d.isShowing());
		assertEquals("План урока 1.3 назначен: Анна", ShadowToast.getTextOfLatestToast());
		assertTrue(screen().contains("Прочитайте Мф 5:3, 4.\n \nИзучающие: Анна\n"));
		a.onBackPressed();
		Run.idle();
		menu(R.id.menu_disciples);
		students(dialog()).getChildAt(0).performClick(); // from the list the row leads to the student's plan
		Run.idle();
		assertTrue(Run.texts(ModeAddition.instance().getView().findViewById(R.id.toolbar)).contains("1.3 Как молиться"));
		menu(R.id.menu_disciples);
		d = dialog();
		// The delete button stays hidden until the row is swiped left.
		assertFalse(d.findViewById(R.id.delete).isShown());
		swipeLeft(students(d), students(d).getChildAt(0));
		d.findViewById(R.id.delete).performClick();
		Run.idle();
		// Deleting the only student leaves an empty JSON list, an empty list view and no student
		// name under the plan.
		assertEquals("[]", App.settings.disciples);
		assertEquals(0, students(d).getChildCount());
		assertFalse(screen().contains("Изучающие: Анна"));
	}

	@Test
	public void noteEditorAsksBeforeDroppingEditsAndEmptyNoteRemovesIt() {
		a = Run.start();
		Run.drawer(a, R.id.nav_addi_plans);
		tap("1.1 ");
		menu(R.id.menu_editnote);
		Dialog ed = dialog();
		((EditText) ed.findViewById(R.id.nntext)).setText("Без точек\nвторая строка");
		// Back with unsaved edits brings up a question instead of closing the editor.
		ed.onBackPressed();
		Run.idle();
		Dialog q = dialog();
		assertTrue(Run.texts(q.getWindow().getDecorView()).contains("Заметка изменена. Сохранить её?"));
		// button2 is the dialog's negative button.
		q.findViewById(android.R.id.button2).performClick(); // not saved: the editor comes back with the typed text
		Run.idle();
		assertEquals("Без точек\nвторая строка", ((EditText) dialog().findViewById(R.id.nntext)).getText().toString());
		// Nothing is stored before the first save: plansnotes stays null.
		assertNull(App.settings.plansnotes);
		dialog().onBackPressed();
		Run.idle();
		// The second back asks again; button1, the positive button, saves the note stored as "p0|"
		// followed by its text.
		dialog().findViewById(android.R.id.button1).performClick();
		Run.idle();
		assertEquals("p0|Без точек\nвторая строка", App.settings.plansnotes[0]);
		menu(R.id.menu_editnote);
		ed = dialog();
		((EditText) ed.findViewById(R.id.nntext)).setText("другое");
		ed.findViewById(android.R.id.button2).performClick(); // Cancel drops the edits without a question
		Run.idle();
		// The editor is still the latest dialog, which shows Cancel closed it without opening a
		// question.
		assertSame(ed, dialog());
		assertFalse(ed.isShowing());
		assertEquals(1, App.settings.plansnotes.length);
		a.onBackPressed();
		Run.idle();
		assertTrue(screen().contains("1.1 Кто такой Бог?\nБез точек\n")); // no "." lines: the first line is listed
		// A note of spaces only deletes the note: the settings array becomes empty, the stored
		// value is "[]", and the plan lines show only their numbers.
		writeNote("1.1 ", "   ");
		assertEquals(0, App.settings.plansnotes.length);
		assertFalse(screen().contains("Без точек"));
		assertTrue(screen().contains("\n1.1\n1.2\n"));
		assertEquals("[]", prefs("plansnotes"));
	}

	@Test
	public void themesAndAnswersFilterAndLinks() throws Exception {
		a = Run.start();
		Run.drawer(a, R.id.nav_addi_themes);
		tap("3 Дружба");
		// The chosen theme opens as a page whose points and answers are indented with an em quad
		// character.
		assertTrue(screen().contains("Дружба\n\u2001 А. Каким должен быть друг?\n\u2001-Верным и честным.\n\u2001 Б. Как сохранить дружбу?\n"));
		Run.drawer(a, R.id.nav_addi_answers);
		menu(R.id.menu_filter);
		EditText f = ModeAddition.instance().getView().findViewById(R.id.filter);
		// Filtering is case-insensitive on question titles, as "бог" matching "Боге" below shows.
		f.setText("основное"); // subtitles never match
		Run.settle(1);
		assertNull(find(root(), "Вопросы о Б"));
		f.setText("бог");
		Run.settle(1);
		ExpandableListView ev = (ExpandableListView) find(root(), "Вопросы о Боге").getParent().getParent();
		// Both groups stay listed, each with only its matching questions, and a question may
		// appear in more than one group.
		assertEquals("Вопросы о Боге\nСуществует ли Бог?\nЕсть ли у Бога имя?\nПочему Бог допускает страдания?\nВопросы о Библии\nЕсть ли у Бога имя?\n", Run.texts(ev));
		find(ev, "Почему Бог").performClick(); // the third of the filtered group is the fifth row of the full group
		Run.idle();
		// Opening a question hides the filter field.
		assertEquals(View.GONE, f.getVisibility());
		TextView page = find(root(), "Почему Бог допускает страдания?\n");
		assertEquals(1, ((Spanned) page.getText()).getSpans(0, page.length(), dranonex.nwassistant.spans.SimpleSpans.ExternalLinkSpan.class).length - 1);
		a.onBackPressed();
		Run.idle();
		ev = (ExpandableListView) find(root(), "Вопросы о Боге").getParent().getParent();
		find(ev, "Существует ли").performClick();
		Run.idle();
		page = find(root(), "Существует ли Бог?\n");
		Spanned sp = (Spanned) page.getText();
		// The first answer link covers the exact title of another question; tapping two characters
		// into it opens that answer and puts its title in the toolbar.
		ModeAddition.AnswerLinkSpan link = sp.getSpans(0, sp.length(), ModeAddition.AnswerLinkSpan.class)[0];
		assertEquals("Есть ли у Бога имя?", sp.subSequence(sp.getSpanStart(link), sp.getSpanEnd(link)).toString());
		tapText(page, sp.getSpanStart(link) + 2);
		assertNotNull(find(root(), "Есть ли у Бога имя?\n"));
		assertTrue(Run.texts(ModeAddition.instance().getView().findViewById(R.id.toolbar)).contains("Есть ли у Бога имя?"));
	}

	@Test
	public void studentNamesStayDistinctAndNeedAPlan() {
		a = Run.start();
		Run.drawer(a, R.id.nav_addi_plans);
		menu(R.id.menu_disciples);
		Dialog d = dialog();
		String[][] input = {{"Анна", "соседка"}, {"Анна", "коллега"}, {"Борис", ""}};
		for (String[] ni : input) {
			d.findViewById(R.id.add).performClick();
			((EditText) d.findViewById(R.id.name)).setText(ni[0]);
			((EditText) d.findViewById(R.id.info)).setText(ni[1]);
			d.findViewById(R.id.ok).performClick();
			Run.idle();
		}
		// Adding a name that already exists updates that student instead of adding a row: the two
		// entries with the same name end as one with id 1 and the later info, and an empty info is
		// left out of the JSON.
		assertEquals("[{\"i\":1,\"n\":\"Анна\",\"f\":\"коллега\"},{\"i\":2,\"n\":\"Борис\"}]", App.settings.disciples);
		d.findViewById(R.id.add).performClick();
		((EditText) d.findViewById(R.id.name)).setText("Анна");
		((EditText) d.findViewById(R.id.info)).setText("подруга");
		d.findViewById(R.id.ok).performClick();
		Run.idle();
		// A repeated name with new info changes the first row's info in place.
		assertEquals("Анна (подруга)", ((TextView) students(d).getChildAt(0).findViewById(R.id.text)).getText().toString());
		View boris = students(d).getChildAt(1);
		swipeLeft(students(d), boris);
		boris.findViewById(R.id.change).performClick();
		((EditText) d.findViewById(R.id.name)).setText("Анна");
		d.findViewById(R.id.ok).performClick();
		Run.idle();
		// Renaming another student to a taken name shows it with the suffix " (2)".
		assertEquals("Анна (2)", ((TextView) students(d).getChildAt(1).findViewById(R.id.text)).getText().toString());
		students(d).getChildAt(0).performClick(); // no plan here and none assigned
		Run.idle();
		// With no plan open and none assigned, tapping keeps the dialog open and shows a toast.
		assertTrue(d.isShowing());
		assertEquals("Сначала выберите план урока", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reassignMarksTheOldPlanLearnedAndProgressIsKept() {
		a = Run.start();
		Run.drawer(a, R.id.nav_addi_plans);
		// Writing settings directly sets up a student already on plan index 0 before the dialog is
		// built.
		App.settings.disciples = "[{\"i\":1,\"p\":0,\"n\":\"Анна\"}]";
		tap("1.2 ");
		menu(R.id.menu_disciples);
		Dialog d = dialog();
		View row = students(d).getChildAt(0);
		// The row shows the student's current plan title, here a different plan from the open one.
		assertTrue(Run.texts(row).contains("Анна\n1.1 Кто такой Бог?"));
		row.performClick(); // on another plan: the row offers to assign or to go
		Run.idle();
		assertTrue(row.findViewById(R.id.buttons).isShown());
		row.findViewById(R.id.assign).performClick();
		Run.idle();
		assertFalse(d.isShowing());
		// Assigning the open plan moves p to 1 and records the earlier plan in the l list.
		assertEquals("[{\"i\":1,\"p\":1,\"n\":\"Анна\",\"l\":[1]}]", App.settings.disciples);
		menu(R.id.menu_disciples);
		d = dialog();
		row = students(d).getChildAt(0);
		swipeLeft(students(d), row);
		row.findViewById(R.id.progress).performClick();
		Run.idle();
		android.widget.ListView plv = d.findViewById(R.id.plv);
		// The progress popup lists four plan rows, and the plan learned earlier is already ticked.
		assertEquals(4, plv.getChildCount());
		assertTrue(((SmoothCheckBox) plv.getChildAt(0).findViewById(R.id.eslever)).isChecked());
		plv.getChildAt(2).performClick();
		d.findViewById(R.id.back).performClick();
		d.dismiss(); // progress ticks are written when the popup closes
		Run.idle();
		// After the third row is ticked along with the first, the stored l value goes from 1 to 5,
		// both in memory and in the preferences.
		assertEquals("[{\"i\":1,\"p\":1,\"n\":\"Анна\",\"l\":[5]}]", App.settings.disciples);
		assertTrue(prefs("disciples").contains("\"l\":[5]"));
	}
}
