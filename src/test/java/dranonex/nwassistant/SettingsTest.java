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
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** A new process: the app's statics are empty again (Robolectric keeps them between tests). */
	@Before
	public void freshProcess() {
		App.settings = null;
		App.FontFace.impfonts = null;
		App.dirtyTypefaces();
		ModeBase.reset();
	}

	static Context ctx() { return RuntimeEnvironment.getApplication(); }

	static MainActivity openSettings() {
		MainActivity a = Run.start();
		nav(a, R.id.nav_settings);
		return a;
	}

	static void nav(MainActivity a, int id) {
		NavigationView nv = a.findViewById(R.id.nav_view);
		a.onNavigationItemSelected(nv.getMenu().findItem(id));
		Run.idle();
	}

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
		for (int i = 0; ; i++) {
			View r = ((ViewGroup) page.findViewById(R.id.setts_items)).getChildAt(i);
			if (r.getId() == R.id.panel && ((TextView) r.findViewById(R.id.text)).getText().toString().equals(title)) return r;
		}
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void clickPopupItem(String title) {
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		AbsListView lv = findList(pw.getContentView());
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().equals(title)) {
				lv.performItemClick(lv.getChildAt(i), i, lv.getAdapter().getItemId(i));
				Run.idle();
				return;
			}
		throw new AssertionError("no item " + title);
	}

	static AbsListView findList(View v) {
		if (v instanceof AbsListView) return (AbsListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView r = findList(((ViewGroup) v).getChildAt(i));
				if (r != null) return r;
			}
		return null;
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A user restarts the phone's app: a new process reading what was saved. */
	static MainActivity restart() {
		Run.idle();
		App.saveSettingsIfChanged(true);
		App.settings = null;
		ModeBase.reset();
		return Run.start();
	}

	static void runStarted(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		Robolectric.buildActivity(MainActivity.class, next).setup();
		Run.idle();
	}

	static String clipboard() {
		ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	static File temp(String name, byte[] data) throws Exception {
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
		row(p, "Начальный экран").performClick();
		Run.idle();
		clickPopupItem(App.gets(R.string.s_smode_bible));
		assertNotNull(find(p, "Текущее значение: " + App.gets(R.string.s_smode_bible)));

		// groups fold and unfold; range: font size
		p = page(0);
		View size = row(p, App.gets(R.string.s_set_fontsz));
		assertEquals(View.GONE, size.getVisibility());
		group(p, "Шрифт").performClick();
		Run.idle();
		assertEquals(View.VISIBLE, size.getVisibility());
		SeekBar seek = size.findViewById(R.id.esseekbar);
		assertEquals(6, seek.getProgress()); // 16 from 10
		touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() - 1, 5);
		touch(seek, MotionEvent.ACTION_UP, seek.getWidth() - 1, 5);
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
		DialogFragment cp = (DialogFragment) MainActivity.inst.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
		EditText hex = cp.getDialog().findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
		hex.requestFocus();
		hex.setText("FF0000");
		((AlertDialog) cp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.idle();
		assertEquals(0xFFFF0000, App.settings.all_c);
		assertEquals(View.VISIBLE, col.findViewById(R.id.btdefbg).getVisibility());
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
		MainActivity a = restart();
		assertTrue(ModeBible.instance() != null);
		assertEquals(50, App.getSizeFor(App.FF_BIBLE_TEXT));
		assertEquals(0xFF000000, Colors.c_mode_bg);
	}
}
