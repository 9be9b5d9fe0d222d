package dranonex.nwassistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
}
