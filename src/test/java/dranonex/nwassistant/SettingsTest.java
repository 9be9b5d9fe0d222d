/*
 * Drives the settings screen under Robolectric the way a user would: tabs chosen by index, rows
 * found by their text, popups, dialogs and file choosers answered through shadows. freshProcess
 * empties the app's static state before and after each test, and restart and freshInstall build on
 * it to model a relaunch that keeps saved data, or a first start with none. Most tests change a
 * setting through the views, then check App.settings directly and, after a restart, what the app
 * shows. Every click that posts work is followed by Run.idle so the views are updated before the
 * next lookup.
 */
package dranonex.nwassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.woxthebox.draglistview.DragListView;

import dranonex.nwassistant.ctls.toggleswitch.ToggleSwitch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests do not depend on each other's state, because freshProcess clears the statics on both sides
 * of every test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** A new process: the app's statics are empty again (Robolectric keeps them between tests). */
	@Before
	@After
	public void freshProcess() {
		// With settings set to null, the next start must read them again from what was saved;
		// restart relies on this to prove that values persist.
		App.settings = null;
		App.FontFace.impfonts = null;
		App.dirtyTypefaces();
		App.bio = null;
		App.lastcheckothertranslations = 0;
		ModeBase.reset();
	}

	/**
	 * The Robolectric application serves as the context for preferences, files, databases and the
	 * clipboard.
	 */
	static Context ctx() { return RuntimeEnvironment.getApplication(); }

	/**
	 * Starts the app as the launcher does and picks the settings item in the drawer, leaving the
	 * settings mode shown.
	 */
	static MainActivity openSettings() {
		MainActivity a = Run.start();
		Run.drawer(a, R.id.nav_settings);
		return a;
	}

	/**
	 * Selecting the tab moves the ViewPager; the assertion catches a tab that did not switch
	 * pages. The page returned is the view of the child fragment that has the user-visible hint,
	 * so pages built ahead by the pager are skipped.
	 */
	static View page(int tab) {
		TabLayout tl = MainActivity.inst.findViewById(R.id.settabs);
		tl.getTabAt(tab).select();
		Run.idle();
		ViewPager vp = MainActivity.inst.findViewById(R.id.viewpager);
		assertEquals(tab, vp.getCurrentItem());
		for (Fragment f : ModeSettings.instance().getChildFragmentManager().getFragments())
			if (f.getView() != null && f.getUserVisibleHint()) return f.getView();
		throw new AssertionError("no page " + tab);
	}

	/** The first TextView under v whose text contains s (shown or not). */
	static TextView find(View v, String s) {
		// Depth-first, parent before children, hidden views included, so rows inside a folded
		// group can still be found.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView r = find(((ViewGroup) v).getChildAt(i), s);
				if (r != null) return r;
			}
		return null;
	}

	/** The settings row (direct child of the page list) holding the text s. */
	static View row(View page, String s) {
		View v = find(page, s);
		while (v.getParent().getParent() != null && ((View) v.getParent()).getId() != R.id.setts_items) v = (View) v.getParent();
		return v;
	}

	/** The group title's panel the user taps. */
	static View group(View page, String title) {
		// Only children with the panel id are group titles, and the title must match exactly, so a
		// row whose text merely contains the title is skipped.
		for (int i = 0; ; i++) {
			View r = ((ViewGroup) page.findViewById(R.id.setts_items)).getChildAt(i);
			if (r.getId() == R.id.panel && ((TextView) r.findViewById(R.id.text)).getText().toString().equals(title)) return r;
		}
	}

	/**
	 * The most recent dialog shown by any code; callers must read it right after the click that
	 * opens it.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void clickPopupItem(String title) {
		// Finds the list inside the most recent popup and clicks the entry whose toString equals
		// the title. Child i stands for adapter position i only while the list shows from its
		// first entry.
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		AbsListView lv = Run.findAny(pw.getContentView(), AbsListView.class);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().equals(title)) {
				lv.performItemClick(lv.getChildAt(i), i, lv.getAdapter().getItemId(i));
				Run.idle();
				return;
			}
		throw new AssertionError("no item " + title);
	}

	/** A user restarts the phone's app: a new process reading what was saved. */
	static MainActivity restart() {
		// Idles first so posted changes reach the settings before they are saved; then statics are
		// cleared and the launcher start reads them back.
		Run.idle();
		App.saveSettingsIfChanged(true);
		new SettingsTest().freshProcess();
		return Run.start();
	}

	static void runStarted(Activity a) {
		// The app asks for an activity start, for example after an import; this builds that
		// MainActivity from the recorded intent, as the system would.
		Intent next = shadowOf(a).getNextStartedActivity();
		Robolectric.buildActivity(MainActivity.class, next).setup();
		Run.idle();
	}

	static File temp(String name, byte[] data) throws Exception {
		// With a null suffix the temp file ends in .tmp, so the app must recognise fonts and notes
		// by content, not by extension; the file is removed when the JVM exits.
		File f = File.createTempFile(name, null);
		f.deleteOnExit();
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void j23_settingRowsChangeAndAreKeptOverRestart() {
		openSettings();
		// enum popup: start screen -> Bible
		View p = page(1);
		// Clicking an enum row opens a popup list of its values; the current value shown in the
		// row is checked after the pick.
		row(p, "Начальный экран").performClick();
		Run.idle();
		clickPopupItem(App.gets(R.string.s_smode_bible));
		assertNotNull(find(p, "Текущее значение: " + App.gets(R.string.s_smode_bible)));

		// groups fold and unfold; range: font size
		p = page(0);
		// Rows of a folded group are GONE, not removed, so they can be found before the group is
		// opened.
		View size = row(p, App.gets(R.string.s_set_fontsz));
		assertEquals(View.GONE, size.getVisibility());
		group(p, "Шрифт").performClick();
		Run.idle();
		assertEquals(View.VISIBLE, size.getVisibility());
		SeekBar seek = size.findViewById(R.id.esseekbar);
		assertEquals(6, seek.getProgress()); // 16 from 10
		// A down and an up at the far right edge move the bar to its end. With the offset of 10
		// seen above, that is a size of 50, and it is applied at once, before any idle.
		Run.touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() - 1, 5);
		Run.touch(seek, MotionEvent.ACTION_UP, seek.getWidth() - 1, 5);
		assertEquals(50, App.settings.fontsize);
		assertNotNull(find(size, "Текущее значение: 50"));
		group(p, "Шрифт").performClick();
		Run.idle();
		assertEquals(View.GONE, size.getVisibility());

		// colour through the picker, then back to the default
		group(p, "Цвета").performClick();
		Run.idle();
		View col = row(p, App.gets(R.string.ss_all));
		col.findViewById(R.id.btn).performClick();
		Run.idle();
		// The colour picker is a DialogFragment found by its tag; its hex field holds the colour
		// without alpha.
		DialogFragment cp = (DialogFragment) MainActivity.inst.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
		EditText hex = cp.getDialog().findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
		hex.requestFocus();
		hex.setText("FF0000");
		((AlertDialog) cp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.idle();
		// The hex FF0000 becomes the opaque colour 0xFFFF0000; the alpha byte is added as FF.
		assertEquals(0xFFFF0000, App.settings.all_c);
		assertEquals(View.VISIBLE, col.findViewById(R.id.btdefbg).getVisibility());
		// The default button asks for confirmation; only the positive button restores the value
		// that a new Settings object holds, and hides the marker that shows a non-default colour.
		col.findViewById(R.id.btndef).performClick();
		Run.idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.idle();
		assertEquals(new App.Settings().all_c, App.settings.all_c);
		assertEquals(View.GONE, col.findViewById(R.id.btdefbg).getVisibility());

		// lever: night mode
		row(p, App.gets(R.string.ss_nightmode).split("\\|")[0]).performClick();
		Run.idle();
		assertTrue(App.settings.nightmode);

		// back, then the app restarted follows the kept settings
		MainActivity.inst.onBackPressed();
		restart();
		assertTrue(ModeBible.instance() != null);
		assertEquals(50, App.getSizeFor(App.FF_BIBLE_TEXT));
		// After the restart night mode is in effect, so the mode background is opaque black.
		assertEquals(0xFF000000, Colors.c_mode_bg);
	}
	/**
	 * Fonts read from the host's file system; the font tests need these files present.
	 */
	static final String SANS = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", SERIF = "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf";

	/**
	 * Selects the fonts tab (index 4) and returns the container that holds one row per font.
	 */
	static ViewGroup fontRows() {
		return page(4).findViewById(R.id.fonts);
	}

	static String rowTexts(ViewGroup rows) {
		StringBuilder sb = new StringBuilder();
		// Keeps only the first line of each row's text and ends each name with a semicolon; for
		// example two rows give "A;B;".
		for (int i = 0; i < rows.getChildCount(); i++) sb.append(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString().split("\n")[0]).append(';');
		return sb.toString();
	}

	/** The result the file chooser hands back for the request the page just started. */
	static void choose(Activity a, File f) {
		// Asserts that the page opened a chooser, then returns RESULT_OK with the file's URI to
		// that same request, as the picker would.
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, req.intent.getAction());
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Run.idle();
	}

	@Test
	public void j24_fontsImportedSharedAndDeleted() throws Exception {
		// a font shared to the app from the start screen opens the settings
		Intent send = new Intent(Intent.ACTION_SEND).setClass(ctx(), MainActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp("shared", Files.readAllBytes(Paths.get(SANS)))));
		Robolectric.buildActivity(MainActivity.class, send).setup();
		Run.idle();
		assertEquals(App.gets(R.string.s_popup_fontimpok), ShadowToast.getTextOfLatestToast());
		assertNotNull(ModeSettings.instance());
		// The four built-in fonts come first; an imported font is listed under the font's own
		// family name, not the temp file's name.
		assertEquals("С засечками;Обычный;Тонкий;Узкий;DejaVu Sans;", rowTexts(fontRows()));

		// import from the file chooser while the fonts tab is open
		fontRows();
		page(4).findViewById(R.id.impfont).performClick();
		choose(MainActivity.inst, temp("chosen", Files.readAllBytes(Paths.get(SERIF))));
		ViewGroup rows = fontRows();
		assertEquals("С засечками;Обычный;Тонкий;Узкий;DejaVu Sans;DejaVu Serif;", rowTexts(rows));

		// the enum row offers the imported font
		View p = page(0);
		group(p, "Шрифт").performClick();
		Run.idle();
		// The font row is found by its current value, the light font's description, because that
		// text is unique on the page.
		row(p, "Текущее значение: " + App.gets(R.string.s_font_desc_light)).performClick();
		Run.idle();
		clickPopupItem("DejaVu Serif");
		// The setting stores the imported font's file name, its family name plus .font.
		assertEquals("DejaVu Serif.font", App.settings.font);

		// a built-in font can't be deleted; an imported one can
		rows = fontRows();
		// Row 0 is a built-in font, so the click only shows a toast and opens no delete dialog.
		rows.getChildAt(0).performClick();
		assertEquals(App.gets(R.string.s_popup_intfont), ShadowToast.getTextOfLatestToast());
		((View) find(rows, "DejaVu Sans").getParent()).performClick();
		Run.idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.idle();
		assertFalse(rowTexts(rows).contains("DejaVu Sans"));
		assertTrue(rowTexts(rows).contains("DejaVu Serif"));
		// Deletion also removes the font file from the app's files directory, not only the row.
		assertFalse(new File(ctx().getFilesDir(), "DejaVu Sans.font").exists());
	}

	/**
	 * Page 5 is itself the DragListView; its RecyclerView holds one row per translation.
	 */
	static RecyclerView trList() {
		return ((DragListView) page(5)).getRecyclerView();
	}

	/**
	 * A prefix match, because a row's text can carry extra lines after the name, such as the
	 * comparison note.
	 */
	static View trRow(RecyclerView rv, String name) {
		for (int i = 0; i < rv.getChildCount(); i++)
			if (((TextView) rv.getChildAt(i).findViewById(R.id.text)).getText().toString().startsWith(name)) return rv.getChildAt(i);
		throw new AssertionError(name);
	}

	static String[] bibleTabs() {
		ViewPager vp = ModeBible.instance().getView().findViewById(R.id.viewpager);
		// Only visible translations become Bible tabs, so the pager's titles are read for
		// visibleTrCount positions.
		String[] r = new String[App.visibleTrCount()];
		for (int i = 0; i < r.length; i++) r[i] = vp.getAdapter().getPageTitle(i).toString();
		return r;
	}

	@Test
	public void j25_translationsReorderedAndOptionsAsTheBibleShows() {
		openSettings();
		String t0 = App.trname_orig(0), t1 = App.trname_orig(1), t2 = App.trname_orig(2);
		RecyclerView rv = trList();
		// drag the first translation below the second (long press on the row, then move)
		View r0 = rv.getChildAt(0);
		int h = r0.getHeight();
		Run.touch(rv, MotionEvent.ACTION_DOWN, 10, h / 2);
		r0.performLongClick();
		for (int y = h / 2; y <= h / 2 + h + h / 4; y += h / 4) {
			Run.touch(rv, MotionEvent.ACTION_MOVE, 10, y);
			Run.idle();
		}
		Run.touch(rv, MotionEvent.ACTION_UP, 10, h / 2 + h + h / 4);
		Run.idle();
		assertTrue(((TextView) rv.getChildAt(0).findViewById(R.id.text)).getText().toString().startsWith(t1));

		// options: a new name and out of comparisons for t0, t2 hidden
		trRow(rv, t0).performClick();
		Run.idle();
		// Changes made in the options dialog take effect when it is dismissed; no button is
		// pressed.
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.name)).setText("Мой перевод");
		d.findViewById(R.id.comp).performClick();
		d.dismiss();
		Run.idle();
		assertTrue(((TextView) trRow(rv, "Мой перевод").findViewById(R.id.text)).getText().toString().contains("Не участвует в сравнениях"));
		trRow(rv, t2).performClick();
		Run.idle();
		// The show switch hides t2, so the Bible must leave it out of the tabs.
		dialog().findViewById(R.id.show).performClick();
		dialog().dismiss();
		Run.idle();

		// the Bible shows them so, also after a restart
		MainActivity.inst.onBackPressed();
		restart();
		Run.drawer(MainActivity.inst, R.id.nav_bible);
		// The tabs follow the dragged order and the new name, and hidden t2 is absent, all read
		// after a restart.
		assertArrayEquals(new String[]{t1, "Мой перевод"}, bibleTabs());
		assertEquals(2, App.comparableNextTr(1));
	}

	static void freshInstall() {
		// Idles so pending writes land before the MainActivity preferences and the notes database
		// are wiped, then clears the statics as a new process would have them.
		Run.idle();
		ctx().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
		ctx().deleteDatabase("notes");
		new SettingsTest().freshProcess();
	}

	static void setClipboard(String s) {
		((ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("x", s));
	}

	@Test
	public void j26_exportImportedIntoFreshInstall() throws Exception {
		MainActivity a = Run.start();
		App.settings.startmode = App.StartMode.F_SONGS;
		App.settings.bookmarks = "закладка 1\nзакладка 2";
		// Builds 40 copies of a 14-character phrase, 560 characters, so the export and import have
		// to carry a long note.
		App.settings.plansnotes = new String[]{"p1|Заметка к плану: " + new String(new char[40]).replace("\0", "длинный текст ")};
		App.addVerseMark(0, 0, Utils.vrange.makeFromValues(1, 1, 1, 2), 2, "Моя заметка", "тег");
		// The marks as saved are kept to compare with what the imports recreate.
		String[] marks = App.saveVerseMarksToArray();
		Run.drawer(a, R.id.nav_settings);
		View p = page(6);

		p.findViewById(R.id.export_zam).performClick();
		String notes = Run.clip();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The export puts the same text on the clipboard and into the share chooser's inner
		// intent.
		assertEquals(notes, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// The notes export begins with the nwa-settings header, holds the plan notes and leaves
		// out the start mode.
		assertTrue(notes.startsWith("nwa-settings\naplansnotes=1\n") && !notes.contains("istartmode="));

		p.findViewById(R.id.export).performClick();
		String all = Run.clip();
		// The full export also carries the start mode and the sticky notes.
		assertTrue(all.contains("istartmode=2\n") && all.contains("astickynotes=1\n"));

		// from the clipboard into a fresh install
		freshInstall();
		a = openSettings();
		p = page(6);
		setClipboard(all);
		p.findViewById(R.id.imp1).performClick();
		assertEquals(App.gets(R.string.s_toast_successimp), ShadowToast.getTextOfLatestToast());
		// A successful clipboard import starts a new MainActivity, which opens on settings tab 6.
		runStarted(a);
		assertEquals(6, ((ViewPager) MainActivity.inst.findViewById(R.id.viewpager)).getCurrentItem());
		MainActivity.inst.onBackPressed();
		Run.idle();
		// The imported start mode does not apply to the running process; the start screen appears
		// here, and the songs mode only after the restart.
		assertNotNull(ModeStart.instance());
		assertEquals("закладка 1\nзакладка 2", App.settings.bookmarks);
		assertArrayEquals(marks, App.saveVerseMarksToArray());
		restart();
		assertNotNull(ModeSongs.instance());
		assertArrayEquals(marks, App.saveVerseMarksToArray());

		// the notes from a text file into another fresh install
		freshInstall();
		a = openSettings();
		page(6).findViewById(R.id.imp2).performClick();
		// US-ASCII encoding is enough here, since the exported text holds only ASCII; the plan
		// note's Cyrillic text still comes back intact.
		choose(a, temp("notes", notes.getBytes("US-ASCII")));
		assertEquals(App.gets(R.string.s_toast_successimp), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(marks, App.saveVerseMarksToArray());
		assertTrue(App.settings.plansnotes[0].startsWith("p1|Заметка к плану: длинный"));
	}

	@Test
	public void j26_importedMarkJoinsEveryMarkItOverlaps() {
		openSettings();
		App.addVerseMark(0, 0, Utils.vrange.makeFromValues(1, 1, 2, 7), 2, "", "");
		page(6).findViewById(R.id.export_zam).performClick();
		String notes = Run.clip();
		freshInstall();
		openSettings();
		// v takes the values 1, 4 and 7, which gives local marks 1-2, 4-5 and 7-8, each overlapped
		// by the imported 2-7.
		for (int v = 1; v < 9; v += 3)
			App.addVerseMark(0, 0, Utils.vrange.makeFromValues(1, 1, v, v + 1), 2, "", "");
		setClipboard(notes);
		page(6).findViewById(R.id.imp1).performClick();
		Run.idle();
		assertEquals(1, App.saveVerseMarksToArray().length); // 1-2, 4-5 and 7-8 joined by 2-7
	}

	@Test
	public void j26_conflictingPlanNoteResolved() {
		openSettings();
		// The plan note is exported before the local one is changed, so both share p0 with
		// different texts and the import has to ask.
		App.settings.plansnotes = new String[]{"p0|Из другого телефона"};
		page(6).findViewById(R.id.export_zam).performClick();
		App.settings.plansnotes = new String[]{"p0|Здесь"};
		// Set after the notes export, which carries no start mode, so importing must leave F_BIBLE
		// as it is.
		App.settings.startmode = App.StartMode.F_BIBLE;
		page(6).findViewById(R.id.imp1).performClick();
		Run.idle();
		Dialog d = dialog();
		// The conflict dialog is checked for this text before a choice is made.
		assertNotNull(find(d.getWindow().getDecorView(), "Кто такой Бог?"));
		ToggleSwitch ts = d.findViewById(R.id.whatdo);
		// With the switch's third choice and the positive button, the imported text replaces the
		// local one.
		ts.getChildAt(2).performClick();
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.idle();
		assertArrayEquals(new String[]{"p0|Из другого телефона"}, App.settings.plansnotes);
		assertEquals(App.StartMode.F_BIBLE, App.settings.startmode);
	}

	@Test
	public void j27_versionAndFaq() throws Exception {
		openSettings();
		View p = page(7);
		// The version line is built from the app name and the package's versionName, as the
		// package manager reports it.
		String version = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0).versionName;
		assertNotNull(find(p, App.gets(R.string.app_name) + " " + version));
		TextView faq = find(p, "Вопрос: Где взять другие переводы Библии?");
		Spanned s = (Spanned) faq.getText();
		int q = s.toString().indexOf("Вопрос: Как сделать закладку?");
		StyleSpan[] bold = s.getSpans(q, q + 1, StyleSpan.class);
		assertEquals(1, bold.length);
		// The bold span covering this question ends exactly where its answer begins, so only the
		// question is bold.
		assertEquals(s.toString().indexOf("Ответ: Нажмите"), s.getSpanEnd(bold[0]));
	}

	@Test
	public void groupSwitchShowsItsOptionsOnlyInAnOpenGroup() {
		openSettings();
		View p = page(2);
		// The colour row stays hidden while its group switch is off.
		View col = row(p, App.gets(R.string.ss_col));
		assertEquals(View.GONE, col.getVisibility());
		row(p, "Свой цвет").performClick();
		Run.idle();
		assertTrue(App.settings.b_owncolor);
		assertEquals(View.VISIBLE, col.getVisibility());

		p = page(0);
		View date = row(p, App.gets(R.string.ss_showdate)), dateCol = row(p, App.gets(R.string.ss_wdatecol));
		// The date row is clicked while its group is folded; performClick still works on a hidden
		// view and turns the date off.
		date.performClick();
		Run.idle();
		assertFalse(App.settings.widget_showdate);
		assertEquals(View.GONE, dateCol.getVisibility());
		group(p, "Виджет «Текст на день»").performClick();
		Run.idle();
		assertEquals(View.VISIBLE, date.getVisibility());
		// After the group opens, the date colour stays hidden because the date is off; it appears
		// once the date is switched on again.
		assertEquals(View.GONE, dateCol.getVisibility());
		date.performClick();
		Run.idle();
		assertEquals(View.VISIBLE, dateCol.getVisibility());
	}

	@Test
	public void translationOptionsKeepOneShownAndNamesUnique() {
		openSettings();
		String t0 = App.trname_orig(0), t1 = App.trname_orig(1), t2 = App.trname_orig(2);
		RecyclerView rv = trList();
		// Hides t1 and t2, so t0 is the only translation still shown.
		for (String t : new String[]{t1, t2}) {
			trRow(rv, t).performClick();
			Run.idle();
			dialog().findViewById(R.id.show).performClick();
			dialog().dismiss();
			Run.idle();
		}
		trRow(rv, t0).performClick();
		Run.idle();
		Dialog d = dialog();
		// The last shown translation cannot be hidden, so its show switch is disabled.
		assertFalse(d.findViewById(R.id.show).isEnabled());
		((EditText) d.findViewById(R.id.name)).setText(t1);
		d.dismiss();
		Run.idle();
		// A name that is already taken by t1 is not applied, so the row keeps t0's original name.
		assertEquals(t0, ((TextView) rv.getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertEquals(1, App.visibleTrCount());
	}

	static String b64(String s) {
		// getBytes uses the platform charset, and Base64.DEFAULT ends the text with a newline that
		// sits inside the brackets, so the import has to accept it.
		return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
	}

	@Test
	public void importMergesBookmarksAndPlanNotes() {
		MainActivity a = openSettings();
		App.settings.bookmarks = "A\nB";
		App.settings.plansnotes = new String[]{"p0|одна", "p1|общая"};
		View p = page(6);
		// The header, then bookmarks in one s entry, then aplansnotes=3 followed by three =[...]
		// values, each base64-encoded.
		setClipboard("nwa-settings\nsbookmarks=[" + b64("B\nC") + "]\naplansnotes=3\n=[" + b64("p1|общая") + "]\n=["
				+ b64("p2|новая") + "]\n=[" + b64("p9|чужая") + "]\n");
		p.findViewById(R.id.imp1).performClick();
		runStarted(a);
		// Bookmarks are merged line by line; the duplicate B is kept once.
		assertEquals("A\nB\nC", App.settings.bookmarks);
		// Identical p1 adds nothing and new p2 is appended; p9 does not come through.
		assertArrayEquals(new String[]{"p0|одна", "p1|общая", "p2|новая"}, App.settings.plansnotes);

		// a conflict applied as it comes merges both texts
		setClipboard("nwa-settings\naplansnotes=1\n=[" + b64("p0|другая") + "]\n");
		page(6).findViewById(R.id.imp1).performClick();
		Run.idle();
		// The positive button, with the switch left as it is, keeps both texts joined by a
		// newline.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.idle();
		assertEquals("p0|одна\nдругая", App.settings.plansnotes[2]);
	}

	@Test
	public void foreignDataImportsNothing() throws Exception {
		MainActivity a = openSettings();
		App.settings.startmode = App.StartMode.F_SONGS;
		View p = page(6);
		// Plain text without the header, and a header with only an unknown key, both import
		// nothing.
		for (String clip : new String[]{"просто текст", "nwa-settings\n\nx=1\n"}) {
			setClipboard(clip);
			p.findViewById(R.id.imp1).performClick();
			assertEquals(App.gets(R.string.s_toast_noimp_clipb), ShadowToast.getTextOfLatestToast());
		}
		p.findViewById(R.id.imp2).performClick();
		choose(a, temp("text", "hello".getBytes()));
		assertEquals(App.gets(R.string.s_toast_noimp_file), ShadowToast.getTextOfLatestToast());
		assertEquals(App.StartMode.F_SONGS, App.settings.startmode);
		// No activity restart follows a failed import, so the activity keeps running.
		assertFalse(a.isFinishing());

		page(4).findViewById(R.id.impfont).performClick();
		choose(a, temp("nofont", "это не шрифт".getBytes("UTF-8")));
		assertNotNull(find(dialog().getWindow().getDecorView(), App.gets(R.string.s_popup_fontimpbad)));
		// A file that is not a font shows the error dialog, and the count stays at the four
		// built-in fonts.
		assertEquals(4, App.FontFace.numfonts());
	}
}
