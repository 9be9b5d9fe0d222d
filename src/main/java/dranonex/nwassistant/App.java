package dranonex.nwassistant;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.spans.SimpleSpans;
import dranonex.nwassistant.vector.BasicStroke;
import dranonex.nwassistant.vector.VectorRenderer;

public class App extends Application {
	private static Context mContext;
	private static Utils.DBHelper db;

	private static final int SAVEVER = 2;

	private static final int STAB_APPEARANCE = 0;
	private static final int STAB_CONTROL = 1;
	private static final int STAB_BIBLE = 2;
	private static final int STAB_MODES = 3;
	static final int STAB_FONTS = 4;
	static final int STAB_TRANSLATES = 5;
	static final int STAB_IMPORT_EXPORT = 6;
	static final int STAB_INFO = 7;

	public static Context ctx() {
		return mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		db = new Utils.DBHelper(mContext);
	}

	public static String gets(int id) {
		return mContext.getString(id);
	}

	public static String gets(int id, String... args) {
		StringBuilder tmplt = new StringBuilder(mContext.getString(id));

		int np = 1;
		for(String arg : args) {
			int pos = tmplt.indexOf("$"+np);
			if(pos>=0) tmplt.replace(pos, pos+2, arg);
			np++;
		}

	    return tmplt.toString();
	}

	public static int rid(String name) {
		return mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
	}

	public static boolean isKeyboardShown(View rootView) {
	    final int softKeyboardHeight = 100;
	    Rect r = new Rect();
	    rootView.getWindowVisibleDisplayFrame(r);
	    int heightDiff = rootView.getBottom() - r.bottom;
	    return heightDiff > Utils.DpToPix(softKeyboardHeight);
	}

	static public void hideKeyboard() {
		if(MainActivity.inst!=null) hideKeyboard(MainActivity.inst.getCurrentFocus());
	}

	static public void hideKeyboard(View v) {
		if (v != null) {
			try {
				InputMethodManager imm = (InputMethodManager) ctx().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			} catch (Exception ignore) {}
		}
	}

	static public void showKeyboard(View v) {
		if(v != null) {
			try {
				InputMethodManager imm = (InputMethodManager) ctx().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
			} catch(Exception ignore) {}
		}
	}

	private static ArrayList<WeakReference<AlertDialog>> alldialogs = new ArrayList<>();

	static public void showDialog(AlertDialog ad) {
		for(int i=alldialogs.size()-1; i>=0; i--)
			if(alldialogs.get(i).get() == null) alldialogs.remove(i);

		alldialogs.add(new WeakReference<>(ad));
		ad.show();
	}

	static public void dissmissAllDialogs() {
		for(WeakReference<AlertDialog> dref : alldialogs) {
			AlertDialog ad = dref.get();
			if(ad != null && ad.isShowing()) ad.dismiss();
		}

		alldialogs.clear();
	}

	static public GlobalEventHub evthub = new GlobalEventHub();
	static public int willBeTabindex = -1;

	static public String searchString = "";
	static public ArrayList<Bundle> retstack = new ArrayList<>();
	static public ArrayList<HistoryItem> history = new ArrayList<>();

	static public int lastTr = -1;
	static public int lastBookIndex = -1;
	static public WeakReference<Runnable> lastButton = null;

	public static void setLastBibleOpen(int tr_in, int bookId) {
		lastTr = tr_in;
		lastBookIndex = bookId - 1;

		if(settings.blstyle==BooksListStyle.F_OLDSCHOOL) {
			lastScroll = bookId < 40 ? 0.f : 1.f;
		} else {
			if(tr_in == TR_MAK) {
				lastScroll = lastBookIndex < 19 ? lastBookIndex / 18.f : (lastBookIndex - 19) / 19.f;
			} else {
				lastScroll = lastBookIndex < 39 ? lastBookIndex / 38.f : (lastBookIndex - 39) / 26.f;
			}
		}
	}

	public static int selectedBook;
	public static int selectedChapter;
	public static float lastScroll = 0.f;

	public static float curScroll = 0.f;

	private static void saveHistory() {
		if (history.size() == 0 || settings.nohist) {
			settings.hist = "";
			history.clear();
			return;
		}

		try {
			JSONArray arr = new JSONArray();
			for(HistoryItem hi : history) arr.put(hi.save());

			settings.hist = arr.toString();
		} catch(Exception ignored) {}
	}

	static public void loadHistory() {
		history.clear();
		if(settings.nohist) return;

		try {
			JSONArray arr = new JSONArray(settings.hist);
			for(int i=0; i<arr.length(); i++) {
				history.add(new HistoryItem(arr.getJSONObject(i)));
			}
		} catch(Exception ignored) {}
	}

	public static class HistoryItem {

		public String iconname;
		public String gotostr;
		public String desc;

		public byte[] icon;

		public HistoryItem() {}

		HistoryItem(JSONObject fromjo) throws Exception {
			iconname = fromjo.getString("i");
			gotostr = fromjo.getString("g");
			desc = fromjo.getString("d");
		}

		JSONObject save() {
			try {
				JSONObject jo = new JSONObject();

				jo.put("i", iconname);
				jo.put("g", gotostr);
				jo.put("d", desc);

				return jo;
			} catch(Exception ignored) {}

			return null;
		}

		public final boolean covers(HistoryItem hi) {
			boolean has = desc.startsWith(hi.desc);

			if(has && iconname.equals("lmbible")) {
				int i1 = gotostr.indexOf('/');
				int i2 = hi.gotostr.indexOf('/');

				if(i1 != i2) return false;
				else if(!gotostr.substring(0, i1).equals(hi.gotostr.substring(0, i1))) return false;
			}

			return has;
		}

		public final boolean isAddition() {
			return iconname.equals("lmplans") || iconname.equals("lmskills") || iconname.equals("lmanswers")
					|| iconname.equals("lmthemes");
		}

		public final Bundle getBundle() {
			Bundle ret = new Bundle();
			if(iconname.equals("lmsongs")) {
				ret.putString("mode", "Songs");
			} else if(iconname.equals("lmbible")) {
				ret.putString("mode", "Bible");
			} else if(iconname.equals("lmpub")) {
				if(gotostr.startsWith("pp")) ret.putString("mode", "Insight");
				else if(gotostr.startsWith("rs")) ret.putString("mode", "Reasoning");
			} else if(isAddition()){
				ret.putString("mode", "Addition");
			}

			ret.putString("gotostr", gotostr);
			return ret;
		}

		public final int getGroup() {
			if(iconname.equals("lmbible")) return 0;
			else if(iconname.equals("lmsongs")) return 1;
			else if(iconname.equals("lmpub")) return 2;
			else return 3;
		}

		public final boolean isVisible() {
			if(!settings.hibible && iconname.equals("lmbible")) return false;
			if(!settings.hisongs && iconname.equals("lmsongs")) return false;
			if(!settings.hipubs && iconname.equals("lmpub")) return false;
			if(!settings.hiadds && isAddition()) return false;
			return true;
		}
	}

	interface SetsSave {
		void saveInt(String key, int value);
		void saveBool(String key, boolean value);
		void saveString(String key, String value);
		void saveStringArray(String key, String[] value);
		default void kill(String key) { }
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface TypeInterp {
		Class value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface Editable {
		int description();
		int order();
		int tab();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface Checked {
		int[] value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface Unchecked {
		int[] value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface Title {
		int value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface NoTitle {}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	private @interface NoSave {}

	public static class Settings {
		@Editable(description = R.string.ss_nomarkgodname, order = 1, tab = 0)
		boolean nomarkgodname = false;
		@Editable(description = R.string.ss_paddinglr, order = 2, tab = 0)
		@TypeInterp(PaddingLR.class)
		public int paddinglr = 5;
		@Editable(description = R.string.ss_timesitalic, order = 3, tab = 0)
		@Title(R.string.ss_gfont)
		public boolean timesitalic = false;
		@Editable(description = R.string.ss_colsqit, order = 4, tab = 0)
		public boolean colsqit = false;
		@Editable(description = R.string.s_set_font, order = 5, tab = 0)
		@TypeInterp(FontFace.class)
		public String font = FontFace.FS_SANS_LIGHT;
		@Editable(description = R.string.s_set_fontsz, order = 6, tab = 0)
		@TypeInterp(FontSize.class)
		public int fontsize = FontSize.DEFAULT_SIZE;
		@Editable(description = R.string.ss_all, order = 7, tab = 0)
		@Title(R.string.ss_gcol)
		@TypeInterp(ColorPicker.class)
		public int all_c = -8481126;
		@Editable(description = R.string.ss_bg, order = 8, tab = 0)
		@TypeInterp(ColorPicker.class)
		public int bg_c = 0xFFFFFFFF;
		@Editable(description = R.string.ss_nightmode, order = 15, tab = 0)
		public boolean nightmode = false;
		@Editable(description = R.string.ss_keepon, order = 20, tab = 0)
		@NoTitle
		public boolean keepon = true;
		@Editable(description = R.string.ss_bg, order = 21, tab = 0)
		@Title(R.string.ss_widget1)
		@TypeInterp(ColorPicker.class)
		public int widget_bg = -11639190;
		@Editable(description = R.string.ss_widgettr, order = 22, tab = 0)
		@TypeInterp(Transparency.class)
		public int widget_tr = 70;
		@Editable(description = R.string.ss_wtextsize, order = 23, tab = 0)
		@TypeInterp(FontSize.class)
		public int widget_fs = 12;
		@Editable(description = R.string.ss_showdate, order = 24, tab = 0)
		public
		@Checked(25)
		boolean widget_showdate = true;
		@Editable(description = R.string.ss_wdatecol, order = 25, tab = 0)
		@TypeInterp(ColorPicker.class)
		public int widget_dc = -8345056;
		@Editable(description = R.string.ss_wtextcol, order = 26, tab = 0)
		@TypeInterp(ColorPicker.class)
		public int widget_tc = 0xFFFFFFFF;
		@Editable(description = R.string.ss_bg, order = 30, tab = 0)
		@Title(R.string.ss_widget2)
		@TypeInterp(ColorPicker.class)
		public int widget_bg2 = -12229764;
		@Editable(description = R.string.ss_widgettr, order = 31, tab = 0)
		@TypeInterp(Transparency.class)
		public int widget_tr2 = 70;
		@Editable(description = R.string.ss_wtextsize, order = 32, tab = 0)
		@TypeInterp(FontSize.class)
		public int widget_fs2 = 12;
		@Editable(description = R.string.ss_wtextcol, order = 33, tab = 0)
		@TypeInterp(ColorPicker.class)
		public int widget_tc2 = 0xFFFFFFFF;

		@Editable(description = R.string.ss_owncolor, order = 1, tab = 2)
		public
		@Checked(2)
		boolean b_owncolor = false;
		@Editable(description = R.string.ss_col, order = 2, tab = 2)
		@TypeInterp(ColorPicker.class)
		public int b_col = -8481126;
		@Editable(description = R.string.ss_ownfont, order = 3, tab = 2)
		public
		@Checked({4, 5, 6})
		boolean b_ownfont = false;
		@Editable(description = R.string.s_set_bib_font, order = 4, tab = 2)
		@TypeInterp(FontFace.class)
		public String fontface_b = FontFace.FS_SANS_LIGHT;
		@Editable(description = R.string.s_popup_changefont_bible, order = 5, tab = 2)
		@TypeInterp(FontSize.class)
		public int fontsize_b = FontSize.DEFAULT_SIZE;
		@Editable(description = R.string.s_popup_changefont_biblebooks, order = 6, tab = 2)
		@TypeInterp(FontSize.class)
		public int fontsize_l = FontSize.DEFAULT_SIZE;
		@Editable(description = R.string.ss_contrastvn, order = 7, tab = 2)
		@Title(R.string.ss_vnums)
		boolean contrastvn = true;

		@Editable(description = R.string.ss_vncman, order = 8, tab = 2)
		@Checked({9, 10})
		boolean vncman = false;
		@Editable(description = R.string.ss_vncol, order = 9, tab = 2)
		@TypeInterp(ColorPicker.class)
		int vnctext = 0xFFFFFFFF;
		@Editable(description = R.string.ss_vncre, order = 10, tab = 2)
		@TypeInterp(ColorPicker.class)
		int vncrect = -16777087;

		@Editable(description = R.string.ss_blstyle, order = 17, tab = 2)
		@NoTitle
		@TypeInterp(BooksListStyle.class)
		public int blstyle = BooksListStyle.F_DEFAULT;
		@Editable(description = R.string.ss_navselv, order = 18, tab = 2)
		@TypeInterp(NavigateSelVerse.class)
		public int selverse = NavigateSelVerse.F_NEVER;
		@Editable(description = R.string.ss_gomenu, order = 19, tab = 2)
		public boolean gomenu = true;
		@Editable(description = R.string.ss_cmptrmenu, order = 20, tab = 2)
		public boolean cmptrmenu = true;
		@Editable(description = R.string.ss_norefcmp, order = 22, tab = 2)
		public boolean norefcmp = true;
		@Editable(description = R.string.ss_btabs, order = 23, tab = 2)
		public boolean btabs = false;
		@Editable(description = R.string.ss_hideothertrtab, order = 24, tab = 2)
		public boolean hideothertrtab = false;
		@Editable(description = R.string.ss_hidetb, order = 25, tab = 2)
		public boolean hidetb = true;
		@Editable(description = R.string.ss_floattitle, order = 26, tab = 2)
		public boolean floattitle = true;

		@Editable(description = R.string.ss_owncolor, order = 30, tab = 3)
		public
		@Checked(31)
		@Title(R.string.ss_modedv)
		boolean d_owncolor = false;
		@Editable(description = R.string.ss_col, order = 31, tab = 3)
		@TypeInterp(ColorPicker.class)
		public int d_col = -8481126;
		@Editable(description = R.string.ss_ownfont, order = 32, tab = 3)
		@Checked({33, 34})
		boolean d_ownfont = false;
		@Editable(description = R.string.s_set_dv_font, order = 33, tab = 3)
		@TypeInterp(FontFace.class)
		String fontface_d = FontFace.FS_SANS_LIGHT;
		@Editable(description = R.string.s_popup_changefont_dv, order = 34, tab = 3)
		@TypeInterp(FontSize.class)
		int fontsize_d = FontSize.DEFAULT_SIZE;

		@Editable(description = R.string.ss_owncolor, order = 37, tab = 3)
		public
		@Checked(38)
		@Title(R.string.ss_modezam)
		boolean z_owncolor = false;
		@Editable(description = R.string.ss_col, order = 38, tab = 3)
		@TypeInterp(ColorPicker.class)
		public int z_col = -8481126;

		@Editable(description = R.string.ss_owncolor, order = 40, tab = 3)
		public
		@Checked(41)
		@Title(R.string.ss_modesong)
		boolean s_owncolor = false;
		@Editable(description = R.string.ss_col, order = 41, tab = 3)
		@TypeInterp(ColorPicker.class)
		public int s_col = -8481126;
		@Editable(description = R.string.ss_ownfont, order = 42, tab = 3)
		@Checked({43, 44})
		boolean s_ownfont = false;
		@Editable(description = R.string.s_set_song_font, order = 43, tab = 3)
		@TypeInterp(FontFace.class)
		String fontface_s = FontFace.FS_SANS_CONDENCED;
		@Editable(description = R.string.s_popup_changefont_songs, order = 44, tab = 3)
		@TypeInterp(FontSize.class)
		int fontsize_s = FontSize.DEFAULT_SIZE;
		@Editable(description = R.string.ss_notes, order = 45, tab = 3)
		public boolean notes = false;
		@Editable(description = R.string.ss_stabs, order = 46, tab = 3)
		public boolean stabs = false;


		@Editable(description = R.string.ss_owncolor, order = 50, tab = 3)
		public
		@Checked(51)
		@Title(R.string.ss_modeadd)
		boolean a_owncolor = false;
		@Editable(description = R.string.ss_col, order = 51, tab = 3)
		@TypeInterp(ColorPicker.class)
		public int a_col = -8481126;
		@Editable(description = R.string.ss_ownfont, order = 52, tab = 3)
		@Checked({53, 54})
		boolean a_ownfont = false;
		@Editable(description = R.string.s_set_add_font, order = 53, tab = 3)
		@TypeInterp(FontFace.class)
		String fontface_a = FontFace.FS_SANS_LIGHT;
		@Editable(description = R.string.s_popup_changefont_addi, order = 54, tab = 3)
		@TypeInterp(FontSize.class)
		int fontsize_a = FontSize.DEFAULT_SIZE;

		@Editable(description = R.string.ss_owncolor, order = 60, tab = 3)
		public
		@Checked(61)
		@Title(R.string.ss_modepub)
		boolean p_owncolor = false;
		@Editable(description = R.string.ss_col, order = 61, tab = 3)
		@TypeInterp(ColorPicker.class)
		public int p_col = -8481126;
		@Editable(description = R.string.ss_ownfont, order = 62, tab = 3)
		@Checked({63, 64})
		boolean p_ownfont = false;
		@Editable(description = R.string.s_set_pub_font, order = 63, tab = 3)
		@TypeInterp(FontFace.class)
		String fontface_p = FontFace.FS_SANS_LIGHT;
		@Editable(description = R.string.s_popup_changefont_pubs, order = 64, tab = 3)
		@TypeInterp(FontSize.class)
		int fontsize_p = FontSize.DEFAULT_SIZE;
		@Editable(description = R.string.ss_pup_opt1, order = 65, tab = 3)
		public
		boolean hideinessential = false;

		@Editable(description = R.string.ss_owncolor, order = 70, tab = 3)
		public
		@Checked(71)
		@Title(R.string.ss_modebr)
		boolean r_owncolor = false;
		@Editable(description = R.string.ss_col, order = 71, tab = 3)
		@TypeInterp(ColorPicker.class)
		public int r_col = -14655084;
		@Editable(description = R.string.ss_ownfont, order = 72, tab = 3)
		public
		@Checked({73, 74})
		boolean r_ownfont = false;
		@Editable(description = R.string.s_set_br_font, order = 73, tab = 3)
		@TypeInterp(FontFace.class)
		public String fontface_r = FontFace.FS_SANS_LIGHT;
		@Editable(description = R.string.s_popup_changefont_br, order = 74, tab = 3)
		@TypeInterp(FontSize.class)
		public int fontsize_r = FontSize.DEFAULT_SIZE;
		@Editable(description = R.string.ss_contrastvn, order = 75, tab = 3)
		boolean contrast_r = true;

		@Editable(description = R.string.ss_startmode, order = 11, tab = 1)
		@TypeInterp(StartMode.class)
		public int startmode = StartMode.F_DEFAULT;
		@Editable(description = R.string.ss_bexpand, order = 15, tab = 1)
		public boolean bexpand = false;
		@Editable(description = R.string.ss_hidenopub, order = 21, tab = 1)
		public boolean hidenopub = false;
		@Editable(description = R.string.ss_nohist, order = 22, tab = 1)
		public boolean nohist = false;
		@Editable(description = R.string.ss_autogo, order = 23, tab = 1)
		@Title(R.string.ss_enum)
		public
		boolean autogo = true;
		@Editable(description = R.string.ss_autopush, order = 24, tab = 1)
		public
		boolean entertimeout = false;
		@Editable(description = R.string.ss_owncolor, order = 25, tab = 1)
		public
		@Checked(26)
		boolean enum_owncol = false;
		@Editable(description = R.string.ss_colb, order = 26, tab = 1)
		@TypeInterp(ColorPicker.class)
		public int enum_col = -11449749;
		@Editable(description = R.string.ss_nppos, order = 27, tab = 1)
		@TypeInterp(Align.class)
		public int nmalign = Align.F_CENTER;
		@Editable(description = R.string.ss_npdscale, order = 28, tab = 1)
		@TypeInterp(NumPadScale.class)
		public int numpadscale = 100;

		public String addtr = "";
		public String pubtr = "";
		public String dvtr = "";
		public String brtr = "";
		String hist = "";

		public String bookmarks = "";
		public String disciples = "";
		public String readplans = "";
		public String wpbinds = "";
		public String[] plansnotes = null;
		public String activetags = "";

		public int selected_s = 1;
		int numavtrs = 0;

		public boolean usebr = false;
		public int brightness = 50;

		int ver = 0;

		public int skls = 0;

		public int keepread1 = 0;
		public int keepread2 = 0;
		public int posread1 = 0;
		public int posread2 = 0;
		public int scrollread1 = 0;
		public int scrollread2 = 0;

		@NoSave String[] stickynotes = null;
		@NoSave String troptions = "";

		public String trs = "";

		public int markcol = 0;
		public boolean zshowopt0 = true;

		public boolean bmdel = false;
		public boolean crosslnks = true;
		public boolean rcrosslnks = true;
		public boolean hibible = true;
		public boolean hisongs = true;
		public boolean hipubs = true;
		public boolean hiadds = true;
	}

	private static boolean settings_dirty = false;

	public static void save_settings(SetsSave save) {
		try {
			for(Field fi : Settings.class.getDeclaredFields()) {
				if(fi.isAnnotationPresent(NoSave.class)) {
					save.kill(fi.getName());
					continue;
				}

				Object a = fi.get(settings);
				if(fi.getType() == int.class) {
					save.saveInt(fi.getName(), (int) a);
				} else if(fi.getType() == boolean.class) {
					save.saveBool(fi.getName(), (boolean) a);
				} else if(fi.getType() == String.class) {
					save.saveString(fi.getName(), (String) a);
				} else if(fi.getType() == String[].class) {
					save.saveStringArray(fi.getName(), (String[]) a);
				}
			}
		} catch(Exception ignore) { }
	}

	public static void saveSettings() {
		settings_dirty = true;
		savetag++;
		// the save runs only if no newer save was requested in the meantime
		CP.post(1500, new Runnable() {
			int tag = savetag;

			@Override
			public void run() {
				if(tag == savetag) saveSettingsNow();
			}
		});
	}

	public static void saveSettingsNow() {
		savetag++;
		Context ctx = ctx();
		SharedPreferences sharedPref = ctx.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		settings.ver = SAVEVER;

		saveHistory();

		save_settings(new SetsSave() {

			@Override public void saveInt(String n, int v) { editor.putInt(n, v); }
			@Override public void saveBool(String n, boolean v) { editor.putBoolean(n, v); }
			@Override public void saveString(String n, String s) { editor.putString(n, s); }
			@Override public void kill(String n) { editor.remove(n); }
			@Override
			public void saveStringArray(String n, String[] a) {
				if(a==null) {
					editor.putStringSet(n, null);
					return;
				}
				HashSet<String> set = new HashSet<>();
				Collections.addAll(set, a);
				editor.putStringSet(n, set);
			}
		});

		editor.apply();

		updateInternals();
		settings_dirty = false;
	}

	public static void settingsChanged() {
		settings_dirty = true;
	}

	public static void saveSettingsIfChanged(boolean now) {
		if(settings_dirty) {
			if(now) saveSettingsNow();
			else saveSettings();
		}
	}

	interface SetsLoad {
		boolean loadBool(String n, boolean c);
		int loadInt(String n, int c);
        String loadString(String n, String c);
        String[] loadStringArray(String n, String[] c);
    }

    public static void loadSettings(SetsLoad load) {
		try {
			Settings defs = new Settings();
			for(Field fi : Settings.class.getDeclaredFields()) {
				Object da = fi.get(defs);
				Object dra = fi.get(settings);
				if(fi.getType() == int.class) {
					int a = load.loadInt(fi.getName(), (int) dra);
					fi.set(settings, a);
				} else if(fi.getType() == boolean.class) {
					boolean a = load.loadBool(fi.getName(), (boolean) dra);
					fi.set(settings, a);
				} else if(fi.getType() == String.class) {
					String a = load.loadString(fi.getName(), (String) dra);
					fi.set(settings, a);
				} else if(fi.getType() == String[].class) {
					String[] a = load.loadStringArray(fi.getName(), (String[]) dra);
					fi.set(settings, a);
				}
			}
		} catch(Exception ignore) { }
	}

	public static Settings settings = null;

	public static float fnpixsize_cm = 0;
	public static boolean is2060 = false;

	public static TextPrecalc pagenums = null;

	private static int savetag = 1;

	public static void loadSettings() {
		if(settings != null) return;
		settings = new Settings();

		Context ctx = ctx();
		final String clname = MainActivity.class.getName(), pname = ctx.getPackageName();
		final String ps = clname.startsWith(pname) ? clname.substring(pname.length()+1) : clname;
		final SharedPreferences sharedPref = ctx.getSharedPreferences(ps, Context.MODE_PRIVATE);
		loadSettings(new SetsLoad() {
			@Override
			public boolean loadBool(String n, boolean c) {
				return sharedPref.getBoolean(n, c);
			}

			@Override
			public int loadInt(String n, int c) {
				return sharedPref.getInt(n, c);
			}
            @Override
            public String loadString(String n, String c) {
                return sharedPref.getString(n, c);
            }

			@Override
			public String[] loadStringArray(String n, String[] c) {
				Set<String> z = sharedPref.getStringSet(n, null);
				if(z!=null) {
					ArrayList<String> strs = new ArrayList<>();
					for(String q : z) if(q != null) strs.add(q);
					String[] ret = new String[strs.size()];
					int i = 0;
					for(String se : strs) ret[i++] = se;
					return ret;
				}
				return c;
			}
		});
		int numotr = ctx.getResources().getStringArray(R.array.otr).length;
		if(settings.numavtrs != numotr) {
			settings.numavtrs = numotr;
			settings.hideothertrtab = false;
		}

		if(settings.ver < SAVEVER) {
			if(settings.ver == 0) {
				if (!settings.font.equals(settings.fontface_b) || settings.fontsize != settings.fontsize_b
						|| settings.fontsize != settings.fontsize_l) settings.b_ownfont = true;
				if (!settings.font.equals(settings.fontface_s) || settings.fontsize != settings.fontsize_s)
					settings.s_ownfont = true;
				if (!settings.font.equals(settings.fontface_a) || settings.fontsize != settings.fontsize_a)
					settings.a_ownfont = true;

				settings.ver = SAVEVER;
				settings_dirty = true;
			}

			if(settings.ver == 1 && settings.stickynotes!=null) {
				loadVersemarks(settings.stickynotes);
				saveVerseMarksToDB();

				settings.ver = SAVEVER;
				settings_dirty = true;
			}

		}

		int ri;

		Utils.Reader vr = new Utils.Reader(R.raw.sd);
		    ri = 0;
		    int tot = vr.readByte();
            spwords = new SpecialWord[tot];
			while(ri < tot) {
                int wtp = vr.readByte();
                spwords[ri++] = new SpecialWord(vr.readString8(null), wtp);
			}

		loadVersemarksFromDB();
		loadHistory();
		rebuildVerseTags();

		updateInternals();

		saveSettingsIfChanged(false);

	}

	public static class SpecialWord {
		int typ = 0;
		String text;
		void set(SpannableStringBuilder ssb) {
			int startpos = ssb.length();
			ssb.append(text);
			if(typ == 0) {
				SimpleSpans.sela(ssb, startpos, ssb.length());
			} else if(typ == 1) {
				if(!settings.nomarkgodname) ssb.setSpan(new StyleSpan(Typeface.BOLD), startpos, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		SpecialWord(String s, int t) { text = s; typ = t; }
	}

	public static SpecialWord[] spwords = null;

	public static final int TR_COUNT_LOCAL = 3;
	public static int TR_COUNT = TR_COUNT_LOCAL;
	public static final int TR_NWT = 0;
	public static final int TR_SYN = 1;
	public static final int TR_MAK = 2;

	static Bible[] bibles = new Bible[TR_COUNT];
	public static Bible bible(int trn) {
		if(bibles[trn] == null) bibles[trn] = new Bible(trn);
		return bibles[trn];
	}

	public static final int BOT_NWT = 0;
	public static final int BOT_SYN = 1;

	static class BibleOption {
		Bible bible;
		boolean show = true;
		boolean comp = true;
		String altname = null;
		BibleOption(Bible b) { bible = b; }

		static BibleOption build(JSONObject jo) {
			try {
				Bible toadd;
				int i = jo.optInt("i", -1);
				if (i < 0) {
					String pack = jo.getString("p");
					toadd = null;
					for(int ii=TR_COUNT_LOCAL; ii<TR_COUNT; ii++) {
						Bible b = bible(ii);
						if(b.packageName.equals(pack)) {
							toadd = b;
							break;
						}
					}
				} else {
					toadd = bible(i);
				}

				if (toadd != null) {
					BibleOption bo = new BibleOption(toadd);

					bo.show = !jo.optBoolean("h");
					bo.comp = !jo.optBoolean("c");
					bo.altname = jo.optString("n", null);

					return bo;
				}
			} catch (Exception ignored) { }

			return null;
		}

		JSONObject save() {
			try {
				JSONObject jo = new JSONObject();

				if(bible.trn < TR_COUNT_LOCAL) jo.put("i", bible.trn);
				else jo.put("p", bible.packageName);
				if(!show) jo.put("h", true);
				if(!comp) jo.put("c", true);
				if(altname != null) jo.put("n", altname);

				return jo;
			} catch(Exception ignored) { }

			return null;
		}

	}

	static BibleOption[] bio = null;

	public static String[] nwt_bib_names = null;
	public static String[] nwt_bib_names_abbr = null;
	public static String[] nwt_bib_names_short = null;

	static final Object lastusedchaps_sync = new Object();
	static ArrayList<BibleChapter> lastusedchaps = null;
	static int lastusedchaps_tr = -1, lastusedchaps_book = -1;

	static private Typeface[] typefaces = new Typeface[App.FF_COUNT];
	private static final int FF_DEFAULT = 0;
	public static final int FF_SYSTEM = 1;
	public static final int FF_ITALIC = 2;
	private static final int FF_VERSE_NUMB = 3;
	public static final int FF_VERSE_NUMB_BR = 4;
	public static final int FF_PAGE_NUMB = 5;
	public static final int FF_BIBLE_TEXT = 6;
	public static final int FF_BIBLE_BOOKS = 7;
	public static final int FF_SONGS = 8;
	public static final int FF_ADDI = 9;
	public static final int FF_PUBS = 10;
	public static final int FF_DV = 11;
	public static final int FF_BIBLEREAD = 12;
	private static final int FF_COUNT = 13;
	public static final int FF_APPLY_FACE = 0x10000;
	public static final int FF_APPLY_SIZE = 0x20000;
	public static final int FF_APPLY_SPACING = 0x40000;

	public static Typeface getItalicTypeface() {
		return getTypeface(FF_ITALIC);
	}

	public static Typeface getVerseNumberTypeface() {
		return getTypeface(FF_VERSE_NUMB);
	}

	public static Typeface getTypeface(int typ) {
		Typeface ret = typefaces[typ];
		if(ret != null) return ret;

		switch(typ) {
			case FF_DEFAULT:
				if(settings.font.isEmpty()) ret = Typeface.create(FontFace.FS_SANS, Typeface.NORMAL);
				else ret = FontFace.create(settings.font);
				break;
			case FF_ITALIC:
				if(settings.timesitalic) ret = Typeface.create(FontFace.FS_TIMES, Typeface.ITALIC);
				else return null;
				break;
			case FF_SONGS:
				if(settings.s_ownfont) ret = FontFace.create(settings.fontface_s);
				else try {
					ret = getTypeface(FF_DEFAULT);
				} finally {}
				break;
			case FF_BIBLE_TEXT:
				if(settings.b_ownfont) ret = FontFace.create(settings.fontface_b);
				else try {
					ret = getTypeface(FF_DEFAULT);
				} finally {}
				break;
			case FF_ADDI:
				if(settings.a_ownfont) ret = FontFace.create(settings.fontface_a);
				else ret = getTypeface(FF_DEFAULT);
				break;
			case FF_PUBS:
				if(settings.p_ownfont) ret = FontFace.create(settings.fontface_p);
				else ret = getTypeface(FF_DEFAULT);
				break;
			case FF_DV:
				if(settings.d_ownfont) ret = FontFace.create(settings.fontface_d);
				else ret = getTypeface(FF_DEFAULT);
				break;
			case FF_BIBLEREAD:
				if(settings.r_ownfont) ret = FontFace.create(settings.fontface_r);
				else ret = getTypeface(FF_DEFAULT);
				break;
			case FF_VERSE_NUMB:
			case FF_VERSE_NUMB_BR:
			case FF_PAGE_NUMB: {
				ret = Typeface.create(FontFace.FS_SANS, Typeface.NORMAL);
				break;
			}
			default:
				return null;
		}

		typefaces[typ] = ret;
		return ret;
	}

	public static void dirtyTypeface(int typ) { typefaces[typ] = null; }
	public static void dirtyTypefaces() { for(int i=0; i<FF_COUNT; i++) dirtyTypeface(i); }

	public static int getSizeFor(int typ) {
		int sz = settings.fontsize;
		switch(typ & 0xFFFF) {
			case FF_VERSE_NUMB:
			case FF_BIBLE_TEXT:
				if(settings.b_ownfont) sz = settings.fontsize_b;
				break;
			case FF_VERSE_NUMB_BR:
			case FF_BIBLEREAD:
				if(settings.r_ownfont) sz = settings.fontsize_r;
				break;
			case FF_PAGE_NUMB:
			case FF_PUBS:
				if(settings.p_ownfont) sz = settings.fontsize_p;
				break;
			case FF_BIBLE_BOOKS:
				if(settings.b_ownfont) sz = settings.fontsize_l;
				break;
			case FF_SONGS:
				if(settings.s_ownfont) sz = settings.fontsize_s;
				break;
			case FF_ADDI:
				if(settings.a_ownfont) sz = settings.fontsize_a;
				break;
			case FF_DV:
				if(settings.d_ownfont) sz = settings.fontsize_d;
				break;
			default:
				break;
		}
		return sz;
	}

	public static float setupFont(Paint p, int typ) {
		if((typ & FF_APPLY_FACE) != 0) p.setTypeface(getTypeface(typ & 0xFFFF));

		float sz;
		if((typ & FF_APPLY_SIZE) != 0) {
			sz = Utils.SpToPix(getSizeFor(typ));
			p.setTextSize(sz);
		} else sz = 0;

		return sz;
	}

	public static void setupFont(TextView tv, int typ) {
		if((typ & FF_APPLY_FACE) != 0) tv.setTypeface(getTypeface(typ & 0xFFFF));

		if((typ & FF_APPLY_SIZE) != 0) {
			float sz = getSizeFor(typ);
			tv.setTextSize(sz);
			if((typ & FF_APPLY_SPACING) != 0) tv.setLineSpacing(Utils.SpToPix(sz * 0.25f), 1.0f);
		}
	}

	public static class FontFace extends SomeEnum {

		static final int F_TIMES = 0;
		static final int F_SANS = 1;
		static final int F_SANS_LIGHT = 2;
		static final int F_SANS_CONDENCED = 3;
		static final String FS_TIMES = "times";
		static final String FS_SANS = "sans";
		static final String FS_SANS_LIGHT = "sans-serif-light";
		static final String FS_SANS_CONDENCED = "sans-serif-condensed";

		private static final String[] fonts = { FS_TIMES, FS_SANS, FS_SANS_LIGHT, FS_SANS_CONDENCED };
		public static String[] impfonts = null;

		public static void del(String s) {
			File[] files = ctx().getFilesDir().listFiles();
			for(File f : files) {
				if(f.getName().equals(s)) {
					dirtyTypefaces();
					f.delete();
					impfonts = null;
				}
			}
		}

		private static boolean updateImp() {
			if(impfonts == null) {
				File[] files = ctx().getFilesDir().listFiles();
				ArrayList<String> imps = new ArrayList<>();
				for (File f : files) {
					String n = f.getName();
					if (n.endsWith(".font")) imps.add(n);
				}
				if (imps.size() > 0) {
					impfonts = new String[imps.size()];
					imps.toArray(impfonts);
				}
			}

			return !(impfonts == null);
		}

		public static boolean isInternal(int i) { return i < fonts.length; }

        public static String getFontDesc(int i) {
			updateImp();
            if(i < fonts.length || impfonts == null || i-fonts.length >= impfonts.length) {
                switch(i) {
                    case F_TIMES:
                        return App.ctx().getString(R.string.s_font_desc_times);
                    case F_SANS:
                        return App.ctx().getString(R.string.s_font_desc_norm);
                    case F_SANS_LIGHT:
                        return App.ctx().getString(R.string.s_font_desc_light);
                    case F_SANS_CONDENCED:
                        return App.ctx().getString(R.string.s_font_desc_cond);
                }
            } else {
                String iff = impfonts[i-fonts.length];
                return iff.substring(0, iff.length()-5);
            }

            return "???";
        }

        @Override
        public String getHumanReadable(int n) {
            return getFontDesc(n);
        }

		public static int numfonts() {
			return updateImp() ? fonts.length + impfonts.length : fonts.length;
		}

        @Override
        public int count() { return numfonts(); }

		public static Typeface create(String face) {
			if(face.isEmpty()) return App.getTypeface(FF_DEFAULT);

			if(face.endsWith(".font")) {
				File fnt = null;
				File[] files = ctx().getFilesDir().listFiles();
				for(File f : files) {
					if(f.getName().equals(face)) {
						fnt = f;
						break;
					}
				}
				if(fnt != null) try {
					return Typeface.createFromFile(fnt);
				} catch(Exception ignored) { }
			}

			return Typeface.create(face, Typeface.NORMAL);
		}

		@Override
		public String humanReadableValue(Object root) {
			for(int i=0; i<fonts.length; i++) {
				if(fonts[i].equals(root)) {
					return getHumanReadable(i);
				}
			}

			if(updateImp()) {
				for(int i = 0; i < impfonts.length; i++) {
					if(impfonts[i].equals(root)) {
						return getHumanReadable(i+fonts.length);
					}
				}
			}

			return (String) root;
		}

		@Override
		public boolean isIt(Object root, int val) {
			updateImp();
			if(val < fonts.length) return root.equals(fonts[val]);
			int tot = val-fonts.length;
			if(impfonts == null || tot >= impfonts.length) return false;
			return root.equals(impfonts[tot]);
		}

		public static String getValue(int n) {
			updateImp();
			if(n < fonts.length) return fonts[n];
			int tot = n-fonts.length;
			if(impfonts == null || tot >= impfonts.length) return "???";
			return impfonts[tot];
		}

        @Override
        public Object getValueObject(int n) { return getValue(n); }
    }

	public static class FontSize extends Range {
		@Override
		public int getMin() { return 10; }
		@Override
		public int getMax() { return 50; }

		@Override
		public String humanReadableValue(Object root) {
			return (((Integer)root) + "");
		}

		static final int DEFAULT_SIZE = 16;
	}

	public static class StartMode extends SomeEnum {
		static final int F_MAX = 4;

		static final int F_DEFAULT = 0;
		public static final int F_BIBLE = 1;
		public static final int F_SONGS = 2;
		public static final int F_STICKYNOTES = 3;

		@Override
		public boolean isIt(Object root, int val) {
			return ((Integer)root) == val;
		}

		@Override public String humanReadableValue(Object root) { return getHumanReadable((Integer)root); }
        @Override
        public int count() { return F_MAX; }

		@Override
		public String getHumanReadable(int n) {
			switch(n) {
				case F_DEFAULT: return App.ctx().getString(R.string.s_smode_default);
				case F_BIBLE: return App.ctx().getString(R.string.s_smode_bible);
				case F_SONGS: return App.ctx().getString(R.string.s_smode_songs);
				case F_STICKYNOTES: return App.ctx().getString(R.string.s_smode_sticknotes);
			}
			return "???";
		}
	}

	public static class Align extends SomeEnum {
		public static final int F_CENTER = 0;
		public static final int F_LEFT = 1;
		public static final int F_RIGHT = 2;
        static final int F_MAX = 3;

        @Override public String humanReadableValue(Object root) { return getHumanReadable((Integer)root); }
		@Override
		public boolean isIt(Object root, int val) {
			return ((Integer)root) == val;
		}

        @Override
        public int count() { return F_MAX; }

        @Override
        public String getHumanReadable(int n) {
            switch(n) {
                case F_CENTER: return App.ctx().getString(R.string.s_align_center);
                case F_LEFT: return App.ctx().getString(R.string.s_align_left);
                case F_RIGHT: return App.ctx().getString(R.string.s_align_right);
            }

            return "???";
        }
    }

	public static class BooksListStyle extends SomeEnum {
		static final int F_DEFAULT = 0;
		public static final int F_DEFAULT_WITH_LINES = 1;
		public static final int F_OLDSCHOOL = 2;
		public static final int F_MAX = 3;

		@Override public String humanReadableValue(Object root) { return getHumanReadable((Integer)root); }
		@Override
		public boolean isIt(Object root, int val) {
			return ((Integer)root) == val;
		}

		@Override
		public int count() { return F_MAX; }

		@Override
		public String getHumanReadable(int n) {
			switch(n) {
				case F_DEFAULT: return App.ctx().getString(R.string.s_lstyle_default);
				case F_DEFAULT_WITH_LINES: return App.ctx().getString(R.string.s_lstyle_lines);
				case F_OLDSCHOOL: return App.ctx().getString(R.string.s_lstyle_oldchool);
			}

			return "???";
		}
	}

	public static class NavigateSelVerse extends SomeEnum {
		public static final int F_NEVER = 0;
		public static final int F_AUTO = 1;
		static final int F_ALWAYS = 2;
		static final int F_MAX = 3;

		@Override
		public String humanReadableValue(Object root) { return getHumanReadable((Integer)root); }
		@Override
		public boolean isIt(Object root, int val) {
			return ((Integer)root) == val;
		}

		@Override
		public int count() { return F_MAX; }

		@Override
		public String getHumanReadable(int n) {
			switch(n) {
				case F_NEVER: return App.ctx().getString(R.string.s_nsv_none);
				case F_AUTO: return App.ctx().getString(R.string.s_nsv_auto);
				case F_ALWAYS: return App.ctx().getString(R.string.s_nsv_always);
			}

			return "???";
		}
	}

	public static class ColorPicker {}

	public static abstract class SomeEnum extends EditableValue {
	    public abstract int count();
	    public abstract String getHumanReadable(int n);
	    public abstract boolean isIt(Object root, int val);
        public Object getValueObject(int n) { return n; }
    }

	public static class PaddingLR extends Range {
		@Override
		public int getMin() { return 5; }
		@Override
		public int getMax() { return 60; }
		@Override public int getStep() { return 5; }

		@Override
		public String humanReadableValue(Object root) { return (((Integer)root)+""); }
	}

	public static class NumPadScale extends Range {
		@Override
		public int getMin() { return 50; }
		@Override
		public int getMax() { return 100; }
		@Override public int getStep() { return 5; }

		@Override
		public String humanReadableValue(Object root) { return (((Integer)root)+""); }
	}

	public static class Transparency extends Range {
		@Override
		public int getMin() { return 0; }
		@Override
		public int getMax() { return 100; }
		@Override public int getStep() { return 5; }

		@Override
		public String humanReadableValue(Object root) { return (((Integer)root)+""); }
	}

    public static abstract class Range extends EditableValue {
        public abstract int getMin();
		public abstract int getMax();
		public int getStep() { return 1; }
    }

	public static abstract class EditableValue {
		public abstract String humanReadableValue(Object root);
	}

	public static void changeBrightness(int pos) {
		settings.brightness = pos;

		if(MainActivity.inst != null) MainActivity.inst.setBrightness(pos);
	}

	public static TextPrecalc vnums;

	public static class TextPrecalc {
		private int[] dxpre = new int[3];
		private Path[] shape = new Path[3];
		public float fnpixsize;
		private int spw;
		private boolean contrastvn;
		private Paint prepaint = new Paint();

		public TextPrecalc(int fontfor) {
			boolean iscontrasted = fontfor == App.FF_VERSE_NUMB || fontfor == App.FF_VERSE_NUMB_BR;

			contrastvn = App.FF_VERSE_NUMB == fontfor ? App.settings.contrastvn : App.settings.contrast_r;

			if(iscontrasted) {
				if (App.settings.vncman && !App.settings.nightmode) prepaint.setColor(App.settings.vnctext);
				else prepaint.setColor(contrastvn ? Colors.c_verse_num_inv : Colors.c_verse_num);
			} else {
				prepaint.setColor(Colors.c_verse_num_inv);
			}

			fnpixsize = setupFont(prepaint, fontfor|App.FF_APPLY_FACE|App.FF_APPLY_SIZE);
			spw = Math.round(prepaint.measureText(" "));
			dxpre[0] = Math.round(prepaint.measureText("0"));
			dxpre[1] = Math.round(prepaint.measureText("00"));
			dxpre[2] = Math.round(prepaint.measureText("000"));

			for(int i=0; i<shape.length; i++) {

				if(!contrastvn && iscontrasted) {
					shape[i] = null;
					dxpre[i] += 2*spw;
				} else {
					shape[i] = SimpleSpans.makeShape(dxpre[i], fnpixsize);
					dxpre[i] += 3*spw;
				}
			}
		}

		static void reinit() {
			App.textprecalc = new TextPrecalc(FF_VERSE_NUMB);

			if(ModeBibleRead.instance() == null) App.vnums = null;

			App.pagenums = null;
		}

		public final void drawvn(Canvas canvas, Paint paint, float x, int y, int vn, boolean hi) {

			int w = vn < 10 ? 0 : (vn < 100 ? 1 : 2);

			if(contrastvn) {
				paint.setColor(App.settings.vncman && !App.settings.nightmode ? App.settings.vncrect : Colors.c_verse_num_rect);
				paint.setStyle(Paint.Style.FILL);

				canvas.save();
				canvas.translate(x + spw, y);
				canvas.drawPath(shape[w], paint);
				canvas.restore();
			}

			canvas.drawText(vn + " ", x + spw, y, prepaint);

			if(hi) {
				paint.setColor(Colors.c_click_circle);
				paint.setAlpha(30);

				float rf = w == 1 ? 0.9f : (w == 0 ? 0.7f : 1.2f);
				canvas.drawCircle(x + spw + prepaint.measureText(vn + "") / 2, y - 0.35f * fnpixsize, fnpixsize * rf, paint);
			}
		}

		public final void drawpn(Canvas canvas, Paint paint, float x, int y, int vn) {

			int w = vn < 10 ? 0 : (vn < 100 ? 1 : 2);

			paint.setColor(Colors.c_verse_num_rect);
			paint.setStyle(Paint.Style.FILL);

			canvas.save();
			canvas.translate(x + spw, y);
			canvas.drawPath(shape[w], paint);
			canvas.restore();

			canvas.drawText(vn + " ", x + spw, y, prepaint);
		}

		public final int width(int vn) { return dxpre[vn < 10 ? 0 : (vn < 100 ? 1 : 2 )]; }
	}

	public static BasicStroke[] strokes = null;
	public static volatile Path[] paths = null;

	public static void toast(int msg) {
		Toast.makeText(App.ctx(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void toast(String msg) {
		Toast.makeText(App.ctx(), msg, Toast.LENGTH_SHORT).show();
	}

	public static int getResColor(int id) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return ctx().getResources().getColor(id, ctx().getTheme());
		return ctx().getResources().getColor(id);
	}

	public static Drawable getResDrawable(int id) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return ctx().getResources().getDrawable(id, ctx().getTheme());
		return ctx().getResources().getDrawable(id);
	}

	static class DailyVerse {

		DailyVerse(Utils.Reader reader) {
			verse = reader.readString8(null);

			int flags = reader.readByte();

			int bodys = flags & 0xF;
			int wtts = flags >> 4;

			body = new String[bodys];
			for(int i=0; i<bodys; i++) body[i] = reader.readString8(null);
			wtt = new String[wtts*2];
			for(int i=0; i<wtts; i++) {
				wtt[i*2] = reader.readString8(null);
				wtt[i*2+1] = reader.readString8(null);
			}
		}

		String[] body, wtt;
		String verse;

		public final void setup(BibleTextView cbr, int year, int day, int astr) {
			cbr.bib = App.bible(App.TR_NWT);

			TextBuilder.ClickableText text = getPretext(year, day+1, true, 0);
			TextBuilder tb = new TextBuilder(cbr.bib, 0);

			text.insert(text.indexOf('\n')+1, "\n\u2001");
			text.insert(0, "\u2001");

			if(astr != 0) tb.astr = astr;

			text.setSpan(new RelativeSizeSpan(1.1f), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			text.append("\n\n");
			for(String s : body) {
				text.append("\u2001");
				tb.processText(text, s, 0, null);
			}

			text.makeHline();
			boolean bld = true;
			for(String s : wtt) {
				text.append("\u2001");
				int qq = text.length();
				tb.processText(text, s, 0, null);
				if(bld) {
					text.setSpan(new StyleSpan(Typeface.BOLD), qq, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					bld = false;
				} else bld = true;
				text.append('\n');
			}

			cbr.setPadding(Utils.const_dp2pix5 + App.PADDING_LR, Utils.const_dp2pix10, Utils.const_dp2pix5 + App.PADDING_LR, Utils.const_dp2pix56);

			App.setupFont(cbr, App.FF_DV | App.FF_APPLY_FACE | App.FF_APPLY_SIZE | App.FF_APPLY_SPACING);
			cbr.setText(text);
		}

		final TextBuilder.ClickableText getPretext(int year, int day, boolean header, int color) {
			TextBuilder.ClickableText text = new TextBuilder.ClickableText();
			int inyear = day;

			String[] months = App.ctx().getResources().getStringArray(R.array.months);
			String[] weekdays = App.ctx().getResources().getStringArray(R.array.weekdays);

			if(header) {
				Calendar cl = new GregorianCalendar();
				cl.set(Calendar.YEAR, year);
				cl.set(Calendar.DAY_OF_YEAR, inyear);
				text.append(weekdays[cl.get(Calendar.DAY_OF_WEEK)-1] + ", " + cl.get(Calendar.DAY_OF_MONTH) + " " + months[cl.get(Calendar.MONTH)]);
				if(color != 0) text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.append("\n");
			}

			new TextBuilder(App.bible(App.TR_NWT), 0).processText(text, verse, 0, null);

			return text;
		}
	}

	static class DailyVerseHandler {
		SoftReference<DailyVerse> v;
		int sz;
		int shift;

		final DailyVerse get() {
			DailyVerse ret = v != null ? v.get() : null;
			if(ret != null) return ret;

			Utils.Reader reader = new Utils.Reader(R.raw.dv, shift, sz);
			ret = new DailyVerse(reader);
			v = new SoftReference<>(ret);

			return ret;
		}

	}

	static class DailyVerseYearSet {
		DailyVerseHandler[] verses;
		int year;

		DailyVerseYearSet(Utils.Reader reader) {
			int yver = reader.readByte();
			int len = (yver & 0x80) != 0 ? 366 : 365;
			verses = new DailyVerseHandler[len];

			year = (yver & 0x7F) + 2000;

			verses[0] = new DailyVerseHandler();
			verses[0].shift = 0;
			int shift = 0;
			for(int i=1; i<len; i++) {
				verses[i] = new DailyVerseHandler();
				int namesz = reader.readWord();
				verses[i-1].sz = namesz;
				shift += namesz;
				verses[i].shift = shift;
			}

			verses[len-1].sz = reader.readWord();
		}

		final int endshift() {
			DailyVerseHandler last = verses[verses.length-1];
			return last.shift + last.sz;
		}

		final void shift(int rawshift) {
			for(DailyVerseHandler verse : verses) verse.shift += rawshift;
		}

		final DailyVerse getVerse(int i) {
			return verses[i].get();
		}
	}

	private static DailyVerseYearSet[] dvyears = null;

	private static void loadDailyVerses() {
		Utils.Reader reader = new Utils.Reader(R.raw.dv, 0, 1476);
		int count = reader.readByte();
		dvyears = new DailyVerseYearSet[count];
		for(int i=0; i<count; i++) dvyears[i] = new DailyVerseYearSet(reader);

		int shift = reader.pos;
		for(int i=0; i<count; i++) {
			dvyears[i].shift(shift);
			shift = dvyears[i].endshift();
		}
	}

	public static DailyVerse getDailyVerse(int year, int day) {
		if(dvyears == null) loadDailyVerses();
		for(DailyVerseYearSet dv : dvyears) {
			if(dv.year == year) {
				return dv.getVerse(day);
			}
		}

		return null;
	}

	public static TextBuilder.ClickableText getDailyVersePretext(boolean header, int color) {
		if(dvyears == null) loadDailyVerses();
		Calendar cl = Calendar.getInstance();
		if(cl == null) return new TextBuilder.ClickableText("...");

		int year = cl.get(Calendar.YEAR);
		int inyear = cl.get(Calendar.DAY_OF_YEAR)-1;

		try {
			DailyVerse dv = getDailyVerse(year, inyear);

			if (dv == null)
				return new TextBuilder.ClickableText(ctx().getString(R.string.s_dvnf));
			else return dv.getPretext(year, inyear + 1, header, color);
		} catch(Exception e) {
			StackTraceElement[] stack = e.getStackTrace();
			return new TextBuilder.ClickableText(stack[0].toString()+"\n"+stack[1].toString());
		}
	}

	public static class HighliteVerse {
		HighliteVerse(int tr, int bid, int cid, int vid1, int vid2) {
			this.tr = tr;
			this.bid = bid;
			this.cid = cid;
			this.vid1 = vid1;
			this.vid2 = vid2;
		}

		public int tr = -1;
		public int bid = -1;
		public int cid = -1;
		public int vid1 = -1;
		public int vid2 = -1;

		public boolean highliteAllowScroll = true;

		public String location() {
			if(tr < TR_COUNT_LOCAL) return tr+"/"+bid+"/"+cid+"/v"+vid1+"/"+vid2;
			String tvpack = bible(tr).packageName;
			return "ext:"+tvpack+"/"+bid+"/"+cid+"/v"+vid1+"/"+vid2;
		}

		public void setTV(BibleTextView cbr) {
			if(isAnyMarkedInRange(tr, Utils.encodeVersp(bid, cid, vid1), vid2)) {
				CP.post(1000, () -> {
					if(HighliteVerse.this == highliteVerse) {
						highliteVerse = null;
						cbr.doHighlite();
					}
				});
			}
		}

	}

	public static ArrayList<Long> vmarks2del = null;
	public static ArrayList<VerseMark> vmarks = new ArrayList<>();
	public static int vmarks_ver = 0;

	static int vmarks_idpool = -1;

	public static class VerseMark implements Comparable<VerseMark> {
		VerseMark(long arg_id, int arg_trn, int arg_verp, byte arg_verp_r, byte arg_colorindex, String arg_zametko, String[] arg_tags) {
			if(arg_id != 0) {
				id = arg_id;
				changed = true;
			} else id = vmarks_idpool--;
			verp = arg_trn<<24|arg_verp;
			verp_r = arg_verp_r;
			colorindex = arg_colorindex;
			zametko = arg_zametko;
			tags = arg_tags;
		}

		VerseMark(long arg_id, String verpstr, int col, String tagstr, String zam) {
			initor(arg_id, verpstr, col, tagstr, zam);
		}

		VerseMark(String line) {
			int pos = line.indexOf('|');

			StringTokenizer st = new StringTokenizer(line.substring(pos+1),"|");
			int col = Integer.parseInt(st.nextToken());

			String zam = "";
			ArrayList<String> tags = new ArrayList<>();
			if(st.hasMoreTokens()) {
				zam = Utils.loadString(st.nextToken());
				if(zam.equals("\u0001")) zam = "";

				while(st.hasMoreTokens()) {
					String qq = st.nextToken();
					if(qq.isEmpty()) break;
					tags.add(qq);
				}
			}

			pos = line.indexOf('/');
			initor(0, line.substring(pos+1, line.indexOf('|')), col, null, zam);
			this.tags = new String[tags.size()];
			for(int i=0; i<this.tags.length; i++) {
				String q = tags.get(i);
				pos = q.indexOf('/');
				this.tags[i] = q.substring(pos+1);
			}
		}

		boolean changed = false;

		public long id;
		public int verp;
		public byte verp_r = 0;
		public byte colorindex = -1;
		public String zametko;
		public String[] tags;

		final boolean same(VerseMark vmrk) {
			if(verp != vmrk.verp) return false;
			if(verp_r != vmrk.verp_r) return false;
			if(colorindex != vmrk.colorindex) return false;
			if(!zametko.equals(vmrk.zametko)) return false;

			int thissz = tags != null ? tags.length : 0, othersz = vmrk.tags != null ? vmrk.tags.length : 0;
			if(thissz != othersz) return false;

			for(int i=0; i<thissz; i++) {
				if(!tags[i].equals(vmrk.tags[i])) return false;
			}

			return true;
		}

		static String[] merge(String[] to, String[] from) {
			if(from == null || from.length == 0) return to;
			if(to == null || to.length == 0) return from;

			String[] ret;
			ArrayList<String> retal = new ArrayList<>(Arrays.asList(to));

			outer:
			for (String s : from) {
				for (String s1 : retal) if (s1.equals(s)) continue outer;
				retal.add(s);
			}

			ret = new String[retal.size()];
			retal.toArray(ret);
			return ret;
		}

		static String conc(String zam1, String zam2) {
			int upto = zam1.length()-1;
			while(upto >= 0 && zam1.charAt(upto) == '\n') upto--;
			upto++;

			if(upto == 0) return zam2;

			int upto2 = 0;
			while(upto2 < zam2.length() && zam2.charAt(upto2) == '\n') upto2++;
			if(upto2 == zam2.length()) return zam1;

			return zam1.substring(0, upto) + "\n" + zam2.substring(upto2);
		}

		private void merge(VerseMark vmrk) {
			if(zametko.isEmpty() || vmrk.zametko.contains(zametko)) {
				zametko = vmrk.zametko;
			} else {
				if(!zametko.contains(vmrk.zametko)) {
					zametko = conc(zametko, vmrk.zametko);
				}
			}

			tags = merge(tags, vmrk.tags);

			changed = true;
		}

		public boolean isTryMerge(VerseMark vmrk) {
            int vk = vmrk.isRangeIntersect(verp, verp_r != 0 ? verp_r : Utils.decodeVerspV(verp));
            if(vk > 1) {
				if (vmrk.verp < verp) verp = vmrk.verp;
				if (vmrk.verp_r > verp_r) verp_r = vmrk.verp_r;
				merge(vmrk);
				return true;
			} else {
				vk = inRange(vmrk.verp);
				if(vk > 1) {
					merge(vmrk);
					return true;
				} else {
					vk = vmrk.inRange(verp);
					if(vk > 1) {
						verp = vmrk.verp;
						verp_r = vmrk.verp_r;

						colorindex = vmrk.colorindex;

						merge(vmrk);
						return true;
					}
				}
			}

			return false;
		}

		private void initor(long arg_id, String verpstr, int col, String tagstr, String zam) {
			if(arg_id == 0) id = vmarks_idpool--;
			else id = arg_id;
			StringTokenizer st = new StringTokenizer(verpstr,"/");
			int trn = Bible.decode(st.nextToken());
			int bid = Integer.parseInt(st.nextToken()), cid = Integer.parseInt(st.nextToken());
			int vn = 1;
			String qq = st.nextToken();
			if(qq.charAt(0) == 'v') {
				vn = Integer.parseInt(qq.substring(1));
				verp_r = (byte)(Integer.parseInt(st.nextToken()) & 0xFF);
			}
			verp = (trn<<24)|(bid<<16)|(cid<<8)|vn;
			colorindex = (byte)col;

			if(tagstr != null && tagstr.length() > 0) {
				ArrayList<String> tags = new ArrayList<>();
				st = new StringTokenizer(tagstr, ",");
				while(st.hasMoreTokens()) tags.add(st.nextToken());
				this.tags = new String[tags.size()];
				tags.toArray(this.tags);
			}

			zametko = zam;
		}

        int isRangeIntersect(int rangeStart, int rangeEnd) {
			if(((verp ^ rangeStart) & 0xFFFFFF00) != 0) return 0;

			int uptovp = Utils.decodeVerspV(rangeStart);
			int vp = Utils.decodeVerspV(verp);

			if(verp_r == 0) {
				if(uptovp > vp || vp > rangeEnd) return 1;
			} else {
				if(rangeEnd < vp || uptovp > verp_r) return 1;
			}

			return 100;
		}

		public int inRange(int vpv) {
			if(((verp ^ vpv) & 0xFFFFFF00) != 0) return 0;

			if(verp_r == 0) {
				if (((vpv ^ verp) & 0xFF) != 0) return 1;
			} else {
				vpv = vpv & 0xFF;
				if(vpv < (verp&0xFF) || vpv > verp_r) return 1;
			}

			return 100;
		}

		public Utils.vrange getRange() {
			return new Utils.vrange(verp&0xFFFFFF, (verp_r!=0) ? ((verp&0xFFFF00)|verp_r) : 0);
		}

		@Override
		public int compareTo(VerseMark arg0) {
			return compareTo(arg0.verp, -1);
		}

		int compareTo(int v0, int msk) {
			return Integer.compare(verp & msk, v0 & msk);
		}

		boolean isVisible(ArrayList<String> selectedByTag) {
		    if(settings.zshowopt0 && zametko.isEmpty() && (tags == null || tags.length == 0)) return false;
			if(tags == null || tags.length == 0) return selectedByTag.isEmpty();
			if(!selectedByTag.isEmpty()) for(String zstg : selectedByTag) {
				boolean has = false;
				for(String qtg : tags) {
					if(zstg.equals(qtg)) {
						has = true;
						break;
					}
				}
				if(!has) return false;
			}
			return true;
		}

		SpannableStringBuilder setupText() {
		    TextBuilder.ClickableText clc = new TextBuilder.ClickableText();

		    if(tags != null && tags.length > 0) {
		    	if(clc.length() > 0 && clc.charAt(clc.length()-1) != '\n') clc.append('\n');
		        int stt = clc.length();
                for(String tag : tags) clc.append("#").append(tag).append(", ");
                clc.delete(clc.length() - 2, clc.length());
                clc.setSpan(new RelativeSizeSpan(0.8f), stt, clc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                clc.setSpan(new ForegroundColorSpan(Colors.c_text_alt), stt, clc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(!zametko.isEmpty()) {
				if(clc.length() > 0 && clc.charAt(clc.length()-1) != '\n') clc.append('\n');
                int stt = clc.length();
                clc.append(zametko);
                clc.setSpan(new RelativeSizeSpan(0.8f), stt, clc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                clc.setSpan(new ForegroundColorSpan(Colors.c_text_zam), stt, clc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            boolean aempty = clc.length() == 0;

            TextBuilder textBuilder = new TextBuilder(App.bible(verp>>24), 8);
			ArrayList<Utils.vrange> vv = new ArrayList<>();
			vv.add(getRange());
			textBuilder.buildTextFromRange(clc, vv);

			if(clc.charAt(0) == '\n') clc.delete(0, 1);
			if(aempty && clc.charAt(1) == '\n') clc.delete(1, 2);

			return clc;
		}

		String save(int i) {
			StringBuilder builder = new StringBuilder();
			Bible b = App.bible(verp>>24);
			String s = Utils.prepareString2Save(zametko);
			if(s.isEmpty()) s = "\u0001";
			builder.append(i).append('/').append(getRange().location(b)).append('|').append(colorindex).append('|').append(s).append('|');
			if(tags != null) for(String q : tags) builder.append(q).append('|');
			return builder.toString();
		}

		ContentValues getCV() {
			Bible b = App.bible(verp>>24);
			ContentValues cv = new ContentValues();
			cv.put("verp", getRange().location(b));
			cv.put("col", colorindex);

			if(tags != null) {
				StringBuilder tgs = new StringBuilder();
				for (String q : tags) {
					if (tgs.length() > 0) tgs.append(',');
					tgs.append(q);
				}
				cv.put("tags", tgs.toString());
			} else {
				cv.put("tags", "");
			}

			cv.put("cmnt", zametko != null ? zametko : "");
			return cv;
		}
	}

	public static HighliteVerse highliteVerse = null;

	static int max_verse = 0;
	static int max_verse_height = 0;

	public static int searchMarkedBidCid(int trn, int versp) {
		if(vmarks.size() == 0) return -1;

		int key = trn << 24 | versp & 0xFFFF00;
		int lo = 0;
		if(vmarks.size() == 1) {
			if((vmarks.get(0).verp & ~0xFF) == key) return 0;
			return -1;
		}

		int hi = vmarks.size();
		do {
			int mid = hi + lo >> 1;
			int cmp = vmarks.get(mid).compareTo(key, ~0xFF);
			if(cmp == 0) {
				while(mid > 0 && key == (vmarks.get(mid-1).verp & ~0xFF)) mid--;
				return mid;
			}
			if(cmp > 0) hi = mid;
			else lo = mid + 1;
		} while(lo < hi - 1);

		if(lo >= vmarks.size()) return -1;

		if(key == (vmarks.get(lo).verp & ~0xFF)) {
			while(lo > 0 && key == (vmarks.get(lo-1).verp & ~0xFF)) lo--;
			return lo;
		}

		return -1;
	}

	public static VerseMark findMarkedById(long id) {
		for(VerseMark vmrk : vmarks) if(vmrk.id == id) return vmrk;
		return null;
	}

	public static int findMarkedIndexById(long id) {
		for(int i=0; i<vmarks.size(); i++) if(vmarks.get(i).id == id) return i;
		return -1;
	}

	private static boolean isAnyMarkedInRange(int trn, int versp, int upto) {
		int idx = searchMarkedBidCid(trn, versp);
		if(idx < 0) return false;

		int vp = trn << 24 | versp & 0xFFFFFF;
		for(; idx < vmarks.size(); idx++) {
			int r = vmarks.get(idx).isRangeIntersect(vp, upto);
			if(r == 0) break;
			if(r > 1) return true;
		}

		return false;
	}

	public static int findMarkedInRange(int trn, int versp) {
		int idx = searchMarkedBidCid(trn, versp);
		if(idx < 0) return -1;

		int vp = trn << 24 | versp & 0xFFFFFF;
		for(; idx < vmarks.size(); idx++) {
			int r = vmarks.get(idx).inRange(vp);
			if(r == 0) break;
			if(r > 1) return idx;
		}

		return -1;
	}

	private static void delVerseMarkById(long id) {
		for(int i=0; i<vmarks.size(); i++) {
			if(vmarks.get(i).id == id) {
				vmarks.remove(i);
				return;
			}
		}
	}

	private static void loadVersemarks(String[] vmarks_ls) {
		if(vmarks.size() == 0) vmarks_idpool = -1;

		if(vmarks_ls != null) {
			findOtherTranslations();

			for (String aVmarks_ls : vmarks_ls) {
				VerseMark vmrk = new VerseMark(aVmarks_ls);

				vmarks.add(vmrk);
			}

			Collections.sort(vmarks);

		}
	}

	private static void loadVersemarksFromDB() {
		vmarks.clear();
		vmarks_idpool = -1;

		SQLiteDatabase sdb = db.getReadableDatabase();
		Cursor cursor = sdb.query("notes", null, null, null, null, null, null);

		boolean ret = false;
		if(cursor.moveToFirst()) {
			findOtherTranslations();

			int i_id = cursor.getColumnIndex("id");
            int i_verp = cursor.getColumnIndex("verp");
			int i_col = cursor.getColumnIndex("col");
			int i_tags = cursor.getColumnIndex("tags");
			int i_zam = cursor.getColumnIndex("cmnt");

			do {
				vmarks.add(new VerseMark(cursor.getLong(i_id), cursor.getString(i_verp), cursor.getInt(i_col),
                        cursor.getString(i_tags), cursor.getString(i_zam)));
            } while(cursor.moveToNext());

			Collections.sort(vmarks);

			for(int i = vmarks.size()-1; i>0; i--) {
				VerseMark vmrk = vmarks.get(i);
				if(vmrk.same(vmarks.get(i-1))) {
					if(vmarks2del == null) vmarks2del = new ArrayList<>();
					vmarks2del.add(vmrk.id);
					vmarks.remove(i);

					ret = true;
				}
			}

		}

		cursor.close();
		db.close();

		if(ret) saveVerseMarksToDB();
	}

	public static void addVerseMark(long id, int trn, Utils.vrange verses, int col, String zam, String tags) {
		ArrayList<String> tgs = new ArrayList<>();
		StringTokenizer stringTokenizer = new StringTokenizer(tags.replace('\n', ',').replace('|',','), ",");
		while(stringTokenizer.hasMoreTokens()) {
			String q = stringTokenizer.nextToken().trim();
			if(q.isEmpty()) continue;

			boolean ok = true;
			for(String z : tgs) if(z.equals(q)) { ok = false; break; }
			if(ok) tgs.add(q);
		}
		Collections.sort(tgs);
		String[] tagsu = new String[tgs.size()];

		VerseMark vmrk;

		if(id != 0) delVerseMarkById(id);

		vmrk = new VerseMark(id, trn, verses.verp, (byte)(verses.verp_r&0xFF), (byte)col, zam, tgs.toArray(tagsu));
		vmarks.add(vmrk);
		Collections.sort(vmarks);
		rebuildVerseTags();

		saveVerseMarksToDB();
		vmarks_ver++;
	}

	public static String[] saveVerseMarksToArray() {
		int sz = vmarks.size();
		if(sz == 0) return null;

		String[] ret = new String[sz];
		for(int i=0; i<sz; i++) ret[i] = vmarks.get(i).save(i);

		return ret;
	}

	public static void saveVerseMarksToDB() {
		SQLiteDatabase sdb = db.getWritableDatabase();
		sdb.beginTransaction();

		if(vmarks2del != null) for(Long d : vmarks2del) {
            sdb.delete("notes", "id=" + d, null);
        }

		for(VerseMark mark : vmarks) {
			if(mark.id < 0) {
				mark.id = sdb.insert("notes", null, mark.getCV());
				mark.changed = false;
			} else if(mark.changed) {
				sdb.update("notes", mark.getCV(), "id=" + mark.id, null);
				mark.changed = false;
			}
		}

		sdb.setTransactionSuccessful();
		sdb.endTransaction();
		vmarks2del = null;
		db.close();
	}

	private static boolean vmarkTagPresent(String val) {
		for(String t : vmarkstags) if(t.equals(val)) return true;
		return false;
	}

	public static boolean isVmarkTagActive(String val) {
		if(!settings.activetags.contains(val)) return false;

		StringTokenizer st = new StringTokenizer(settings.activetags, ",");
		while(st.hasMoreTokens()) if(st.nextToken().equals(val)) return true;

		return false;
	}

	public static void setVmarkTagActive(String val, boolean has) {
		if(!settings.activetags.contains(val)) {
			if(has) {
				settings.activetags += ","+val;
				settingsChanged();
			}
			return;
		}

		StringBuilder newtags = new StringBuilder();

		StringTokenizer st = new StringTokenizer(settings.activetags, ",");
		while(st.hasMoreTokens()) {
			String q = st.nextToken();
			if(q.equals(val)) continue;
			else {
				newtags.append(q);
				newtags.append(',');
			}
		}

		if(has) {
			newtags.append(val);
			newtags.append(',');
		}

		if(!settings.activetags.equals(newtags.toString())) {
			settings.activetags = newtags.toString();
			settingsChanged();
		}
	}

	public static String[] vmarkstags = new String[0];

	public static void rebuildVerseTags() {
		ArrayList<String> tags = new ArrayList<>();
		ArrayList<String> tags_real = new ArrayList<>();

		for(VerseMark vmark : vmarks) {
			int stgsz = vmark.tags != null ? vmark.tags.length : 0;
			tags_real.clear();

			if(vmark.tags != null) for(String stag : vmark.tags) {
				stag = stag.trim();
				if(stag.isEmpty()) continue;
				tags_real.add(stag);

                boolean add = true;
                for(String t : tags) {
                	if(t.equals(stag)) {
                		add = false;
                		break;
					}
				}
				if(add) tags.add(stag);
			}

			if(tags_real.size() != stgsz) {
				vmark.tags = new String[tags_real.size()];
				tags_real.toArray(vmark.tags);
			}
		}

		Collections.sort(tags);
		vmarkstags = new String[tags.size()];
		tags.toArray(vmarkstags);

		if(settings.activetags.length()>0) {
			StringBuilder activetags = new StringBuilder();

            StringTokenizer st = new StringTokenizer(settings.activetags, ",");
            while (st.hasMoreTokens()) {
                String q = st.nextToken().trim();
                if (vmarkTagPresent(q)) {
                    activetags.append(q);
                    activetags.append(',');
                }
            }

            if (activetags.length() > 0) activetags.setLength(activetags.length() - 1);
            settings.activetags = activetags.toString();
        }
	}

	private static SoftReference<ArrayList<Song>> songs = null;
	public static ArrayList<Song> getSongs() {
		ArrayList<Song> songsz = songs != null ? songs.get() : null;
		if(songsz != null) return songsz;

		songsz = new ArrayList<>();
		songs = new SoftReference<>(songsz);

		// loads the vector strokes and paths in the background
		new Thread() {

			@Override
			public void run() {
				try {
					InputStream is = ctx().getResources().openRawResource(R.raw.dc1);

                    int total = is.available() / 2;

					byte[] dataz = new byte[is.available()];
					is.read(dataz);

					BasicStroke[] strokesz = new BasicStroke[total+1];

					for(int ri = 1; ri <= total; ri++) {
						int dl = ri-1 << 1;
                        int strokedata = (dataz[dl] & 0xFF) | ((dataz[dl+1] & 0xFF) << 8);

						Paint.Join join;
						if((strokedata & (1<<15)) != 0) join = Paint.Join.MITER;
						else join = Paint.Join.BEVEL;

                        strokesz[ri] = new BasicStroke((float)((strokedata & 0x7FFF) * 9.155552843e-05), Paint.Cap.BUTT, join);
					}

					is.close();
					strokes = strokesz;
				} catch(Exception ignored) { }

				Utils.Reader vr = new Utils.Reader(R.raw.dc0);
                int total = vr.readWord();
                Path[] pathsz = new Path[total];
                for(int ri = 0; ri < total; ri++) {
                    pathsz[ri] = VectorRenderer.parsePath(vr);
                }
                paths = pathsz;
            }

		}.start();

		Utils.Reader reader = new Utils.Reader(R.raw.songs);
		int tot = reader.readByte();

		if(settings.selected_s > tot) settings.selected_s = 1;

		int shift = 0;
		for(int q=0; q<tot; q++) {
			int len = reader.readWord();
			String mark = reader.readString8(null);
			String key = reader.readString8(null);
			String title = reader.readString8(null);
			Song song = new Song(q+1,mark,key,title);
			song.load(reader);
			song.datastart = shift;
			song.datalen = len;
			songsz.add(song);
			shift += len;
		}

		return songsz;
	}

	public static TextPrecalc vnprecalc() { return vnums != null ? vnums : textprecalc; }

	private static TextPrecalc textprecalc;

	private static void updateInternals() {
		Paint p = new Paint();
		App.setupFont(p, App.FF_BIBLE_TEXT | App.FF_APPLY_FACE | App.FF_APPLY_SIZE);
		if(p.measureText("\u2060") <= 0) is2060 = true;

		if(MainActivity.inst != null) {
			MainActivity.inst.updateKeepOnScreen();
			Colors.recalcColors();
		}

		TextPrecalc.reinit();
		App.changeBrightness(App.settings.brightness);

		PADDING_LR = Utils.DpToPix(settings.paddinglr);
	}

	public static int PADDING_LR = Utils.const_dp2pix5;

	public static void findExternalPublications() {
		final PackageManager packageManager = App.ctx().getPackageManager();
		List<ApplicationInfo> installedAppList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

		boolean found = false;
		for (ApplicationInfo i : installedAppList) {
			if(i.packageName.equals("dranonex.nwapub.insight")) {
				found = true;
				break;
			}
		}
		ModeInsight.isAvailable = found ? 1 : 0;
	}

	static int lastcheckothertranslations = 0;

	public static void findOtherTranslations() {
		int now = (int)System.currentTimeMillis();
		if(lastcheckothertranslations!=0 && now-lastcheckothertranslations <= 15*1000) return;
		lastcheckothertranslations = now;

		final PackageManager packageManager = App.ctx().getPackageManager();
		List<ApplicationInfo> installedAppList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

		Utils.Reader fr;

		for(Bible bible : App.bibles) {
			if(bible==null || bible.strings==null) continue;
			bible.confirm = false;
		}

		ArrayList<String> trypkg = new ArrayList<>();

		boolean found = false;
		for (ApplicationInfo i : installedAppList) {
			if(i.packageName.indexOf(".nwatr.") > 0) {
				trypkg.add(i.packageName);
			}

			if(!found && i.packageName.equals("dranonex.nwapub.insight")) {
				found = true;
			}
		}

		ModeInsight.isAvailable = found ? 1 : 0;

		Collections.sort(trypkg);

		for(String s : trypkg) {
			try {
				fr = new Utils.Reader(s, "tr");
				if(fr.data == null) continue;
				int filever = fr.readByte();
				if(filever < 4) continue;

                int lng = fr.readByte();
                if(lng != 0 && lng != 1 && lng != 100) continue;

				int trnlike = fr.readByte();
				char[] customDict = fr.readCustomDict();

				int strlen = fr.readByte();
                String[] strings = new String[Math.max(8, strlen)];
				for(int i=0; i<strlen; i++) strings[i] = fr.readString8(customDict);

				int bot = fr.readByte();

                int alphanum = fr.readByte();
				int alphalen = fr.readByte();
				StringBuilder data = new StringBuilder();
				for(int i=0; i<alphalen; i++) data.append((char)fr.readWord());
				byte[] alphaindex = fr.readBlob(alphalen);
				String alphabet = data.toString();

				String specialChars;
				{
					int specialChars_len = fr.readByte();
					if(specialChars_len > 0) {
						data.setLength(0);
						for (int i = 0; i < specialChars_len; i++) data.append((char) fr.readByte());
						specialChars = data.toString();
					} else specialChars = null;
				}

				String[] ligatures;
				{
					int ligatures_count = fr.readByte();
					if(ligatures_count > 0) {
                        ligatures = new String[ligatures_count];
						data.setLength(0);
						for(int i=0; i<ligatures_count; i++) {
							data.setLength(0);
							int b = fr.readByte();
							data.append((char)(fr.readByte()+128));
							for(int i2 = 0; i2 < b; i2++) data.append((char)(fr.readByte()+128));
							ligatures[i] = data.toString();
						}
					} else ligatures = null;
				}

				boolean found2 = false;
				for(int i=TR_COUNT_LOCAL; i<bibles.length; i++) {
					if(bibles[i] == null) continue;
					if(bibles[i].packageName.equals(s)) {
						bibles[i].confirm = true;
						found2 = true;
						break;
					}
				}

				if(found2) continue;

				Bible[] b = new Bible[TR_COUNT+1];
				for(int i=0; i<TR_COUNT; i++) b[i] = bibles[i];

				bibles = b;
				TR_COUNT++;

				Bible nb = new Bible(TR_COUNT-1, bot, s, customDict);
				bibles[nb.trn] = nb;
				nb.strings = strings;
				nb.bot = bot;
				nb.lng = lng;
				nb.trnlike = trnlike;

				nb.alphanum = alphanum;
				nb.alphabet = alphabet;
				nb.alphaindex = alphaindex;
				nb.specialChars = specialChars;
				nb.ligatures = ligatures;

				Utils.Reader vr = new Utils.Reader(s, "spw", false);
				if(vr.data != null) {
					int wordcount = vr.readByte();
					nb.spwords = new SpecialWord[wordcount];
					for(int i=0; i<wordcount; i++) {
						int wtp = vr.readByte();
						nb.spwords[i] = new SpecialWord(vr.readString8(customDict), wtp);
					}
				}
			} catch(Exception e) {
				continue;
			}
		}

		updateBio();
	}

	private static void updateBio() {
		JSONArray jarr = null;
		try {
			if(!settings.trs.isEmpty()) {
				jarr = new JSONArray(settings.trs);
			} else if(!settings.troptions.isEmpty()) {
				jarr = new JSONArray();
				int trnsgot = 0;
				StringTokenizer stk = new StringTokenizer(settings.troptions, "\n");
				while(stk.hasMoreTokens()) {
					String line = stk.nextToken();
					int p1 = line.indexOf('/');
					if(p1<0) continue;
					int p2 = line.indexOf('/', p1+1);
					if(p2<0) p2 = line.length();
					int opts = Integer.parseInt(line.substring(0, p1));
					int tn = Bible.decode(line.substring(p1+1, p2));
					if(tn<0 || tn >= TR_COUNT) continue;
					int tnalpha = 1<<tn;
					if((trnsgot&tnalpha)!=0) continue;
					trnsgot |= tnalpha;

					BibleOption bibleOption = new BibleOption(bible(tn));
					bibleOption.show = (opts & 1)!=0;
					bibleOption.comp = (opts & 2)!=0;
					if(p2+1 < line.length()) bibleOption.altname = line.substring(p2+1);

					jarr.put(bibleOption.save());
				}
			}
		} catch(Exception ignored) { }
		if(jarr!=null && jarr.length() == 0) jarr = null;

		int gibs = 0;
		if(jarr != null) {
			if(bio==null || bio.length != TR_COUNT) bio = new BibleOption[TR_COUNT];

			int ji = 0;
			int trncollisions = 0;
			try {
				while(ji<jarr.length()) {
					BibleOption bo = BibleOption.build(jarr.getJSONObject(ji++));
					if(bo==null) continue;
					int alpha = 1<<bo.bible.trn;
					if((trncollisions&alpha) != 0) continue;
					trncollisions |= alpha;

					bio[gibs++] = bo;
					if(gibs >= bio.length ) break;
				}
			} catch(Exception ignored) { }
		} else if(bio != null && bio.length != TR_COUNT) {
			BibleOption[] b2 = new BibleOption[TR_COUNT];
			for(BibleOption bo : bio) {
			    if(gibs>=TR_COUNT) break;
				if(bo==null) continue;
				if(bo.bible.confirm) {
					b2[gibs++] = bo;
				}
			}
			bio = b2;
		} else {
			if(bio == null) bio = new BibleOption[TR_COUNT];
		}

		// append the translations that have no option yet
		if(gibs < TR_COUNT) {
			bs: for (int i = 0; i < TR_COUNT; i++) {
				Bible b = App.bible(i);

				for(BibleOption bo : App.bio) if(bo!=null && bo.bible == b) continue bs;

				App.bio[gibs] = new BibleOption(b);
				gibs++;
				if(gibs >= App.bio.length) break;
			}
		}

		if(App.visibleTrCount() == 0) bio[0].show = true;
	}

	public static int visibleTrCount() {
		int ret = 0;
		for(BibleOption bo : bio) if(bo.show) ret++;
		return ret;
	}

	public static boolean isVisibleTr(int trn) {
		for(BibleOption bibleOption : App.bio) {
			if(bibleOption.show && bibleOption.bible.trn == trn) return true;
		}

		return false;
	}

	public static int visibleTr(int i) {
	    for(BibleOption bo : bio) if(bo.show) {
	    	if(i == 0) return bo.bible.trn;
            i--;
        }

        return -1;
	}

	public static String visibleTrName(int i) {
		for(BibleOption bo : bio) if(bo.show) {
			if(i == 0) return bo.altname!=null ? bo.altname : trname_orig(bo.bible.trn);
			i--;
		}

		return "?";
	}

	static int visibleTrFindPos(int trn) {
		if(trn < 0) trn = 0;

		int p = 0;
		for(BibleOption bo : bio) if(bo.show) {
			if(bo.bible.trn == trn) return p;
			p++;
		}

		return 0;
	}

    public static String trname_orig(int trn) {
		if(trn<TR_COUNT_LOCAL) return ctx().getResources().getStringArray(R.array.trs)[trn];
		if(trn>=TR_COUNT) findOtherTranslations();
		if(trn<TR_COUNT) return bible(trn).strings[0];
		return "translation("+(trn+1)+")";
    }

	public static boolean trname_present(String fromroles) {
		for(BibleOption bo : bio) {
			if(bo.altname != null && bo.altname.equals(fromroles)) return true;
			if(trname_orig(bo.bible.trn).equals(fromroles)) return true;
		}

		return false;
	}

	public static String trname(int trn) {
		for(BibleOption bo : bio) {
			if(bo == null || bo.bible.trn != trn) continue;
			if(bo.altname != null) return bo.altname;
			break;
		}

		return trname_orig(trn);
	}

	public static boolean isTrVisible(int want_tr) {
		for(BibleOption bo : bio) if(bo.bible.trn == want_tr) return bo.show;
		return false;
	}

    static int validatetr(int tr_info) {
		if(tr_info<TR_COUNT_LOCAL) return tr_info;
		if(tr_info >= TR_COUNT) {
			findOtherTranslations();
			if(tr_info >= TR_COUNT) tr_info = App.TR_NWT;
		}
        return tr_info;
    }

    public static int comparableNextTr(int w) {
		for(int i=0; i<bio.length; i++) {
			if(bio[i].bible.trn != w) continue;

			for(int ii=bio.length-1; ii>0; ii--) {
				i++;
				if(i>=bio.length) i = 0;
				if(bio[i].comp) return bio[i].bible.trn;
			}

			break;
		}

		return -1;
	}

    public static int getDefTrNotMak() {
	    int tr = 0;
	    for(int i=0; i<visibleTrCount(); i++) {
	        tr = visibleTr(i);
	        if(tr != TR_MAK) break;
	        tr = 0;
        }

        return tr;
    }

	static void secret() {
	}
}
