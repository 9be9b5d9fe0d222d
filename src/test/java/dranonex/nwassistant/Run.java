package dranonex.nwassistant;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import java.io.File;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Starts the app as the launcher does, with the stand-in data apps of stubs/ installed. */
public final class Run {

	public static void installStubs() throws Exception {
		File[] apks = new File("target/stubs").listFiles();
		if (apks == null) return;
		for (File apk : apks) install(manifestPackage(apk.getName().replace(".apk", "")), apk);
	}

	static String manifestPackage(String stub) throws Exception {
		String m = new String(java.nio.file.Files.readAllBytes(new File("stubs/" + stub + "/AndroidManifest.xml").toPath()), "UTF-8");
		int i = m.indexOf("package=\"") + 9;
		return m.substring(i, m.indexOf('"', i));
	}

	public static void install(String pkg, File apk) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
		ShadowPackageManager spm = shadowOf(context.getPackageManager());
		spm.installPackage(pi);
		ShadowPackageManager.resources.put(pkg, context.createPackageContext(pkg, 0).getResources());
	}

	public static MainActivity start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		return c.get();
	}

	public static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		}
	}

	/** Every visible text under v, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** A finger's tap at (x, y): down, up 50 ms later, then the looper settles. */
	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	public static void tap(View v) {
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** A press at (x, y) held ms while the looper runs, then released; then the looper settles. */
	public static void press(View v, float x, float y, long ms) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** One touch event of the given action at (x, y), nothing else. */
	public static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Waits for the app's own threads (search, loaders, renderers): at least 8 rounds of 100 ms sleep and an idle looper, more while one runs (30 s at most). */
	public static void settle() throws InterruptedException {
		settle(8);
	}

	public static void settle(int rounds) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		for (int i = 1; ; i++) {
			Thread.sleep(100);
			idle();
			if (i >= rounds && (!busy() && shadowOf(Looper.getMainLooper()).isIdle() || System.currentTimeMillis() > end)) return;
		}
	}

	/** Whether another thread runs the app's code. */
	private static boolean busy() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey() != Thread.currentThread()) {
				if (t.getKey().getClass().getName().startsWith("dranonex.")) return true;
				for (StackTraceElement f : t.getValue())
					if (f.getClassName().startsWith("dranonex.")) return true;
			}
		return false;
	}

	/** Draws the window 30 frames of frameMs each, as the display does, so drawer slides run their course. */
	public static void frames(MainActivity a, long frameMs) {
		View root = a.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			root.draw(c);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs));
		}
		idle();
	}

	/** The drawers' settle animation, n display frames of frameMs each (it advances in computeScroll). */
	public static void slide(MainActivity a, int n, long frameMs) {
		for (int i = 0; i < n; i++) {
			a.drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs));
		}
	}

	/** Picks the left drawer's item id. */
	public static void drawer(MainActivity a, int id) {
		a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
		idle();
	}

	/** Picks the toolbar's menu item id. */
	public static void option(MainActivity a, int id) {
		MenuItem mi = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
		assertNotNull(a.getResources().getResourceEntryName(id), mi);
		a.onOptionsItemSelected(mi);
		idle();
	}

	/** Presses the positive button of the dialog shown last. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static String clip() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** The first shown view of class cls under v whose text contains text (null: any). */
	public static <T extends View> T find(View v, Class<T> cls, String text) {
		if (cls.isInstance(v) && v.isShown() && (text == null || ((TextView) v).getText().toString().contains(text)))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T r = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (r != null) return r;
			}
		return null;
	}

	/** The first view of class cls under v, shown or not. */
	public static <T extends View> T findAny(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T r = findAny(((ViewGroup) v).getChildAt(i), cls);
				if (r != null) return r;
			}
		return null;
	}

	/** Today (the real clock) moved by days. */
	public static Calendar day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	/** "17 декабря" (with the year: "17 декабря 2026"), as the app writes dates. */
	public static String date(Calendar c, boolean year) {
		String[] months = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.months);
		return c.get(Calendar.DAY_OF_MONTH) + " " + months[c.get(Calendar.MONTH)] + (year ? " " + c.get(Calendar.YEAR) : "");
	}

	/** "Четверг, 17 декабря": the daily text's title of day c. */
	public static String weekday(Calendar c) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.weekdays)[c.get(Calendar.DAY_OF_WEEK) - 1] + ", " + date(c, false);
	}

	/** The sample daily text of day c (i = day of the year from 0): verse i%5, paragraph i%7. */
	public static String dvVerse(Calendar c) {
		return new String[] {"«Свет пришёл в самом начале пути» (Бт 1:1).", "«Добрый пастырь не оставит своих» (Пс 23:1).",
				"«Счастлив тот, кто ищет истину» (Мф 5:3).", "«Слово звучит сквозь века» (Ин 1:1).",
				"«День и ночь сменяют друг друга» (Бт 1:1–5)."}[(c.get(Calendar.DAY_OF_YEAR) - 1) % 5];
	}

	public static String dvBody(Calendar c) {
		return date(c, true) + ": " + new String[] {"вспомните, за что вы благодарны.", "скажите доброе слово соседу.",
				"важно найти время для чтения.", "Иегова слышит искреннюю молитву.", "малые дела тоже ценны.",
				"терпение приносит плод.", "начните день с Пс 23:1."}[(c.get(Calendar.DAY_OF_YEAR) - 1) % 7];
	}
}
