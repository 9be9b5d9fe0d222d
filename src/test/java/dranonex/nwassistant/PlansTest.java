/*
 * Robolectric tests that drive the reading screen, the plan dialogs and the home-screen widgets
 * with simulated taps, then check the rendered text, the stored settings and the intents the app
 * starts. The static helpers launch MainActivity, open the reading mode, find rows in the plan
 * list and pick items from the popup shown last, so each test chains them in the order a user
 * would tap. Expected dates come from Run.day on the real clock, so expected strings are built at
 * run time. Before each test App.settings is cleared, and the last two tests call PlansCore
 * directly on hand-written plan JSON.
 */
package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import dranonex.nwassistant.widget.Widget;
import dranonex.nwassistant.widget.WidgetBibleRead;

/** J14 weekly reading and reading plans, J15 widgets and WarpActivity (the clock is the real one: dates follow today's). */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {


	@Before
	public void freshProcess() {
		App.settings = null; // statics outlive a test; a new process reads its settings from storage
	}

	static ActivityController<MainActivity> launch() {
		// Starting from the package's launch intent makes MainActivity open as a launcher tap
		// would; setup() runs create, start and resume, and Run.idle drains posted work before any
		// view is read.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
		Run.idle();
		return c;
	}

	static ModeBibleRead openReading(MainActivity a) {
		Run.drawer(a, R.id.nav_bible_read);
		// The mode is taken from its static accessor, so this relies on the drawer selection above
		// having made the reading mode current.
		return ModeBibleRead.instance();
	}

	/** Rows of the plan list: 0 this week, then one per plan, then "add plan"; a separator after each. */
	static View row(ModeBibleRead m, int i) {
		// The scroll view holds one LinearLayout whose children alternate between row and
		// separator, so row i is child i * 2; for example, i = 1, the first plan, is child 2.
		return ((LinearLayout) Run.findAny(m.getView(), ScrollView.class).getChildAt(0)).getChildAt(i * 2);
	}

	/** Display frames: the drawer's settle animation advances in computeScroll. */
	static void frames(MainActivity a) {
		Run.slide(a, 60, 16);
		Run.idle();
	}

	/** Picks the item titled t in the popup menu shown last. */
	static void popupPick(int t) {
		// The popup is taken to be the last view attached to the shadowed window manager, so this
		// must run right after the popup opens and before any other window is added.
		List<View> ws = ((ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
		ListView lv = Run.findAny(ws.get(ws.size() - 1), ListView.class);
		// Items are matched by toString against the localized string resource, so the lookup
		// follows the current locale; the click passes a null view and the matched position.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().equals(App.gets(t))) {
				lv.performItemClick(null, i, 0);
				Run.idle();
				return;
			}
		// Throwing here makes a missing menu entry fail the test instead of silently doing
		// nothing.
		throw new AssertionError("no menu item " + App.gets(t));
	}

	static void planMenu(ModeBibleRead m, int plan, int item) {
		((ViewGroup) row(m, plan)).getChildAt(1).performClick();
		Run.idle();
		popupPick(item);
	}

	/** Fills the "add plan" dialog: name, days back from today, chronological or not, then "create". */
	static void newPlan(String name, int back, boolean chrono) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.name)).setText(name);
		// One press of the back control per day, so the start date that later assertions expect is
		// Run.day(-back).
		for (int i = 0; i < back; i++) Run.press(d.findViewById(R.id.back), 1, 1, 50);
		if (chrono) {
			// Without a pick from the type selector the dialog keeps its default type, which the
			// tests display as ordered by books.
			d.findViewById(R.id.plantypesel).performClick();
			Run.idle();
			popupPick(R.string.s_plan1);
		}
		// The name, start date and type must all be set before this confirm creates the plan.
		Run.confirm();
	}

	static Intent nextStarted() {
		// Each call takes the next started intent from the shadow application, so consecutive
		// calls return the launches in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String texts(ModeBibleRead m) {
		return Run.texts(m.getView());
	}

	/** The sample weekly reading (res/raw r): week w of a year from its first Monday reads WEEKS[(w + year) % 7]. */
	static final String[] WEEKS = {"Бт 1–3", "Пс 1–3", "Мф 1–3", "Мф 4, 5", "Ин 1–3", "Бт 1:1–5; Пс 23:1", "Пс 1, 2; Мф 5:3"};
	/** Opening words of each week's first verse (Gen 1, Ps 1, Mt 1, Mt 4, Jn 1) in translations 0 and 1; week k starts with k % 5. */
	static final String[][] FIRST = {{"В самом начале Бог создал небо и землю", "Прежде всех веков сотворил Бог небеса и землю"},
			{"Счастлив тот, кто не прислушивается", "Блажен муж, что не следует совету нечестивых"},
			{"Вот родословие Иисуса Христа", "Книга о происхождении Иисуса Христа"},
			{"Затем дух повёл Иисуса в пустыню", "Тогда Дух вывел Иисуса в пустыню"}, {"В начале существовало Слово", "Изначально было Слово"}};

	/** WEEKS index of the week whose Monday is monday. */
	static int week(Calendar monday) {
		// For example, a Monday with DAY_OF_YEAR 15 in 2026 gives (14 / 7 + 2026) % 7 = 2028 % 7 =
		// 5.
		return ((monday.get(Calendar.DAY_OF_YEAR) - 1) / 7 + monday.get(Calendar.YEAR)) % 7;
	}

	@Test
	public void weeklyReadingOpensInChosenTranslation() {
		// (DAY_OF_WEEK + 5) % 7 counts days since Monday: Monday (2) gives 0, Saturday (7) gives
		// 5, Sunday (1) gives 6. So monday is this week's Monday, and next is set seven days
		// later.
		Calendar monday = Run.day(-((Run.day(0).get(Calendar.DAY_OF_WEEK) + 5) % 7)), next = (Calendar) monday.clone();
		next.add(Calendar.DAY_OF_MONTH, 7);
		int w = week(monday), n = week(next);
		boolean end = next.get(Calendar.YEAR) > 2027; // the sample reading ends with 2027
		MainActivity a = Run.start();
		ModeBibleRead m = openReading(a);
		// Before any tap, the first row shows this week's Monday and its reading.
		assertTrue(texts(m), texts(m).startsWith("Неделя с " + Run.date(monday, false) + "\n" + WEEKS[w] + "\n"));
		row(m, 0).performClick();
		Run.idle();
		String s = texts(m);
		assertTrue(s, s.contains("Эта неделя\n" + WEEKS[w] + "\nСледующая неделя\n" + (end ? "Стихи не указаны" : WEEKS[n])));
		// No translation has been picked yet, so the text is in translation 0.
		assertTrue(s.contains(FIRST[w % 5][0]));
		// The right drawer lists the translations; frames lets its settle animation finish so that
		// child 1, the second translation, can be tapped.
		a.drawer.openDrawer(Gravity.RIGHT);
		frames(a);
		LinearLayout trs = a.findViewById(R.id.nav_view_rite).findViewById(R.id.list);
		assertEquals("Синодальный перевод", Run.texts(trs.getChildAt(1)).trim());
		trs.getChildAt(1).performClick();
		frames(a);
		s = texts(m);
		assertTrue(s.contains(FIRST[w % 5][1]));
		// The next week's verse is checked only while the sample still covers that week.
		assertTrue(end || s.contains(FIRST[n % 5][1]));
		assertFalse(s.contains(FIRST[w % 5][0]));
		// The pick is stored in Bible.encode form, and index 1 matches the tapped child.
		assertEquals(Bible.encode(1), App.settings.brtr);
	}

	@Test
	public void planIsAddedReadAndSurvivesRestart() {
		// The test uses launch() rather than Run.start because recreate() below needs the
		// controller.
		ActivityController<MainActivity> c = launch();
		ModeBibleRead m = openReading(c.get());
		row(m, 1).performClick();
		Run.idle();
		newPlan("Хронология", 1, true);
		String start = "Хронология\nТип плана: Хронологический\nНачало: " + Run.date(Run.day(-1), true);
		// A plan dated one day back already counts one day as read.
		assertTrue(texts(m).contains(start + "\nПрочитано дней: 1 из 365"));
		// Tapping the plan row opens its day list, with today's entry marked as due and
		// yesterday's as read.
		row(m, 1).performClick();
		Run.idle();
		String s = texts(m);
		assertTrue(s, s.contains(Run.date(Run.day(0), false) + " (на сегодня)\nЛв 1, 2; Чс 1\n"));
		assertTrue(s.contains(Run.date(Run.day(-1), false) + " (прочитано)"));
		markRead(m);
		assertTrue(texts(m).contains("Прочитано дней: 2 из 365"));
		// Advancing the main looper by two seconds runs delayed tasks before the stored readplans
		// string is checked, which must then hold type 1 and two days read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).getString("readplans", "").contains("Хронология\",\"t\":1,\"d\":2"));
		c.recreate();
		Run.idle();
		// After recreate() the mode is fetched again, because the old instance belongs to the
		// destroyed activity.
		m = ModeBibleRead.instance();
		assertTrue(texts(m).contains(start + "\nПрочитано дней: 2 из 365"));
	}

	static void markRead(ModeBibleRead m) {
		View b = null;
		for (View v : m.getView().getFocusables(View.FOCUS_FORWARD)) {
			// Only shown text views carrying the localized mark-read label qualify; if several
			// match, the last one in focus order is clicked.
			if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(App.gets(R.string.s_markread)) && v.isShown())
				b = v;
		}
		b.performClick();
		Run.idle();
	}

	@Test
	public void planMenuRenamesResetsRestartsDeletes() {
		MainActivity a = Run.start();
		ModeBibleRead m = openReading(a);
		row(m, 1).performClick();
		Run.idle();
		// An empty name, two days back and book order give a plan that shows 2 of 7 days read.
		newPlan("", 2, false);
		// The first menu item renames the plan through the EditText in its dialog.
		planMenu(m, 1, R.string.s_planm0);
		Run.findAny(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Канон");
		Run.confirm();
		String start = "Начало: " + Run.date(Run.day(-2), true);
		assertTrue(texts(m).contains("Канон\nТип плана: По порядку книг\n" + start + "\nПрочитано дней: 2 из 7"));
		// The second item clears the days read but keeps the start date.
		planMenu(m, 1, R.string.s_planm1);
		Run.confirm();
		assertTrue(texts(m).contains(start + "\nПрочитано дней: 0 из 7"));
		// The third item restarts the plan from today with nothing read.
		planMenu(m, 1, R.string.s_planm2);
		Run.confirm();
		assertTrue(texts(m).contains("Начало: " + Run.date(Run.day(0), true) + "\nПрочитано дней: 0 из 7"));
		// The fourth item deletes the plan, which leaves readplans as an empty JSON array.
		planMenu(m, 1, R.string.s_planm3);
		Run.confirm();
		assertFalse(texts(m).contains("Канон"));
		assertEquals("[]", App.settings.readplans);
	}

	@Test
	public void dailyTextWidgetShowsTodayAndOpensIt() {
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Creating the widget runs the provider's update; getViewFor returns the views it
		// produced.
		View w = wm.getViewFor(wm.createWidget(Widget.class, R.layout.widget));
		Calendar today = Run.day(0);
		assertEquals(Run.weekday(today) + "\n" + Run.dvVerse(today) + "\n", Run.texts(w));
		w.findViewById(R.id.bg).performClick();
		// The intent started by tapping the widget background must open MainActivity in
		// daily-verse mode, showing today's text.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
		Run.idle();
		assertTrue(ModeBase.self.get() instanceof ModeDailyVerse);
		assertTrue(Run.texts(a.getWindow().getDecorView()).contains(Run.dvBody(today)));
	}

	@Test
	public void readingPlanWidgetBindsAPlanThroughWarpActivity() {
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = wm.createWidget(WidgetBibleRead.class, R.layout.widget);
		// A widget that no plan is bound to shows only the not-selected message.
		assertEquals("План чтения не выбран\n", Run.texts(wm.getViewFor(id)));
		wm.getViewFor(id).findViewById(R.id.bg).performClick();
		WarpActivity w = Robolectric.buildActivity(WarpActivity.class, nextStarted()).setup().get();
		Run.idle();
		// Tapping the text in the empty-list view opens the add-plan dialog that newPlan fills.
		w.findViewById(R.id.empty).findViewById(R.id.text).performClick();
		Run.idle();
		newPlan("Канон", 0, false);
		LinearLayout list = w.findViewById(R.id.list);
		assertTrue(Run.texts(list).startsWith("Канон\nТип плана: По порядку книг\n"));
		// Picking the new plan binds it to the widget and closes WarpActivity; the first broadcast
		// sent after that must be addressed to this package.
		list.getChildAt(0).performClick();
		Run.idle();
		assertTrue(w.isFinishing());
		Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), refresh.getPackage()); // API 26+ gives manifest receivers explicit broadcasts only
		String s = Run.texts(wm.getViewFor(id));
		// The widget lists the plan with full book names and ends with today's entry.
		assertTrue(s, s.startsWith("Канон\nБытие 1; 2; 3; Исход 1;") && s.endsWith(Run.date(Run.day(0), false) + " (на сегодня)\n"));
		// Once a plan is bound, tapping the widget again makes WarpActivity finish at once and
		// start MainActivity, which opens the reading mode with short book names.
		wm.getViewFor(id).findViewById(R.id.bg).performClick();
		w = Robolectric.buildActivity(WarpActivity.class, nextStarted()).setup().get();
		Run.idle();
		assertTrue(w.isFinishing());
		Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
		Run.idle();
		s = texts(ModeBibleRead.instance());
		assertTrue(s, s.startsWith(Run.date(Run.day(0), false) + " (на сегодня)\nБт 1; 2; 3; Исх 1;"));
	}

	static PlansCore loaded(String json) {
		// Settings and translations are loaded before readplans is replaced, and
		// PlansCore.instance is taken after that so it reads the injected JSON.
		App.loadSettings();
		App.findOtherTranslations();
		App.settings.readplans = json;
		return PlansCore.instance();
	}

	@Test
	public void planDayArithmetic() {
		int today = PlansCore.curDateShift(0);
		// The start field s packs a date as year << 16 | day of year; for example, (2026 << 16) |
		// 360 is day 360 of 2026.
		PlansCore core = loaded("[{\"n\":\"4|Год\",\"t\":1,\"d\":5,\"s\":" + PlansCore.curDateShift(-7) + "},{\"n\":\"Новый\",\"t\":1,\"d\":10,\"s\":" + ((2026 << 16) | 360) + "}]");
		PlansCore.Plan p = core.get(0);
		assertEquals(4, p.id);
		assertEquals(1, core.get(1).id); // a plan saved without an id gets a free one
		assertEquals((2027 << 16) | 5, core.get(1).curReadDate()); // 27 Dec + 10 days = 6 Jan
		assertEquals(-2, p.calcslowfast()); // started 7 days ago, 5 read: two days behind
		assertEquals(20, p.numtabs());
		assertEquals(5, p.gettabindex());
		// Widget 9 is bound to plan 4 before marking, so the assertion below checks that the
		// binding is carried over.
		PlansCore.bind(9, 4);
		assertFalse(p.markRead(6)); // only the next unread day can be marked
		assertTrue(p.markRead(5));
		assertEquals(6, p.days_done);
		assertEquals(2, p.id);
		assertEquals("9,2", App.settings.wpbinds); // the widget follows the plan's new id
		p.days_done = 364;
		assertEquals(15, p.numtabs());
		assertEquals(14, p.gettabindex());
		// Checks that the clock-derived value did not change between the start and end of the
		// test.
		assertEquals(today, PlansCore.curDateShift(0));
	}

	@Test
	public void widgetBindings() {
		// Names of the form "id|name" give plan ids, here 1 and 2.
		PlansCore core = loaded("[{\"n\":\"1|А\",\"t\":1},{\"n\":\"2|Б\",\"t\":1}]");
		assertEquals(App.gets(R.string.s_plannsel), PlansCore.getWidgetText(5).toString());
		PlansCore.bind(5, 2);
		assertTrue(PlansCore.getWidgetText(5).toString().startsWith("Б\n"));
		PlansCore.bind(6, 1);
		// Widget 7 was never bound, so it shows the not-selected text even though plans exist.
		assertEquals(App.gets(R.string.s_plannsel), PlansCore.getWidgetText(7).toString());
		core.remove(core.get(1));
		assertEquals("6,1", App.settings.wpbinds); // deleting a plan drops its binding
		assertSame(core.get(0), core.findBind(5)); // a single plan serves every widget
		// Reloading with a single plan whose days read is 365.
		loaded("[{\"n\":\"1|В\",\"t\":1,\"d\":365}]");
		assertTrue(PlansCore.getWidgetText(5).toString().startsWith("В\n")); // a finished plan shows its last day
	}
}
