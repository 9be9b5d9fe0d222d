package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import com.google.android.material.navigation.NavigationView;
import com.woxthebox.draglistview.DragListView;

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

	private View root() {
		return a.getWindow().getDecorView();
	}

	private void drawer(int id) {
		NavigationView nv = a.findViewById(R.id.nav_view);
		a.onNavigationItemSelected(nv.getMenu().findItem(id));
		Run.idle();
	}

	private void menu(int id) {
		MenuItem mi = ((Toolbar) ModeAddition.instance().getView().findViewById(R.id.toolbar)).getMenu().findItem(id);
		assertTrue(mi.isVisible());
		a.onOptionsItemSelected(mi);
		Run.idle();
	}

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

	private static String prefs(String key) {
		Object v = App.ctx().getSharedPreferences("MainActivity", 0).getAll().get(key);
		return String.valueOf(v);
	}

	private static RecyclerView students(Dialog d) {
		return ((DragListView) d.findViewById(R.id.lv)).getRecyclerView();
	}

	private static void touch(View v, int action, float x, float y, long t) {
		MotionEvent e = MotionEvent.obtain(0, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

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
		float x = l.getPrimaryHorizontal(off) + tv.getPaddingLeft() + 5;
		float y = l.getLineBaseline(l.getLineForOffset(off)) + tv.getPaddingTop() - tv.getScrollY() - 3;
		touch(tv, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(tv, MotionEvent.ACTION_UP, x, y, 50);
		Run.idle();
	}

	@Test
	public void j21NoteAndSkillKeptOverRestart() {
		a = Run.start();
		tap("Дополнения");
		writeNote("1.2 ", "Первая строка\n. Повторить стих\n.Пригласить на встречу");
		assertTrue(screen().contains("Первая строка\n. Повторить стих"));
		a.onBackPressed();
		Run.idle();
		assertTrue(screen().contains("1.2 Зачем читать Библию?\nПовторить стих, Пригласить на встречу\n"));
		drawer(R.id.nav_addi_skills);
		View row = (View) find(root(), "2 Слушать").getParent();
		row.findViewById(R.id.opt_check).performClick();
		Run.idle();
		a.finish();
		App.settings = null; // a new process reads the stored settings again
		a = Run.start();
		drawer(R.id.nav_addi_skills);
		assertTrue(((SmoothCheckBox) ((View) find(root(), "2 Слушать").getParent()).findViewById(R.id.opt_check)).isChecked());
		assertFalse(((SmoothCheckBox) ((View) find(root(), "1 Задавать").getParent()).findViewById(R.id.opt_check)).isChecked());
		drawer(R.id.nav_addi_plans);
		assertTrue(screen().contains("Повторить стих, Пригласить на встречу"));
	}

	@Test
	public void j22StudentAddedAssignedDeleted() {
		a = Run.start();
		drawer(R.id.nav_addi_plans);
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
		assertFalse(d.findViewById(R.id.delete).isShown());
		swipeLeft(students(d), students(d).getChildAt(0));
		d.findViewById(R.id.delete).performClick();
		Run.idle();
		assertEquals("[]", App.settings.disciples);
		assertEquals(0, students(d).getChildCount());
		assertFalse(screen().contains("Изучающие: Анна"));
	}
}
