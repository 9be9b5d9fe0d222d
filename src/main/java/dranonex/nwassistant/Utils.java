/*
 * Gathers the app's shared static helpers: unit conversion and view styling, a packed verse
 * position (book << 16 | chapter << 8 | verse) with the vrange class built on it, a byte Reader
 * that decodes the app's packed numbers and marked-up strings, conversion of verse ranges between
 * the numbering of different Bible objects, search-token matching and highlighting, footnote link
 * spans, and a RenderScript blur. Verse positions flow from encodeVersp and the decode helpers
 * into vrange. The list form of calcSameBibleView splits each range into one range per chapter. It
 * then passes each piece to the single-range form, which leans on the whole-chapter form and
 * cvtBid. Reader's string decoding shares the static chartable, which is filled once by
 * initCharTable. Highliter relies on RangeArray to merge the spans it finds before they are
 * applied.
 */
package dranonex.nwassistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.popups.PopupBuilder;
import dranonex.nwassistant.spans.SimpleSpans;

public class Utils
{
	/**
	 * Computed once when the class loads, from the system display metrics, so they follow the
	 * device density rather than any per-context configuration; e.g. at density 2.0,
	 * const_dp2pix56 is 112.
	 */
	public static final int
		const_dp2pix5  = DpToPix(5),
		const_dp2pix10 = DpToPix(10),
		const_dp2pix20 = DpToPix(20),
		const_dp2pix48 = DpToPix(48),
		const_dp2pix56 = DpToPix(56),
		const_dp2pix66 = DpToPix(66);

	/**
	 * A squared length: one third of the square of 56dp; at density 2.0 that is 112 * 112 * 0.333
	 * ≈ 4177, so it is compared against squared distances, not plain ones.
	 */
	public static final float const_touch_sqDist = const_dp2pix56 * const_dp2pix56 * 0.333f;

	public static int DpToPix(float dp)
	{
		// applyDimension returns a float and the cast truncates; 5dp at density 2.625 gives
		// 13.125, stored as 13.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

	public static float SpToPix(float sp)
	{
		// scaledDensity includes the user's font-size setting, so the result grows with larger
		// system text.
		return sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
	}

	public static float PixToSp(float pix)
	{
		// Inverse of SpToPix: divides by the pixels in one sp; with scaledDensity 3.0, 30 px gives
		// 10 sp.
		return pix / SpToPix(1);
	}

	public static int screenWidth()
	{
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int screenHeight()
	{
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * Uses reflection to read the pager's private last touch X and call its private performDrag
	 * with that same X. The pager re-runs its drag layout at the current position, which makes it
	 * redraw pages whose content changed.
	 */
	public static void refreshViewPager(ViewPager pager)
	{
		try
		{
			// getDeclaredField and getDeclaredMethod look only at the runtime class itself, so for
			// a ViewPager subclass the lookup throws and the empty catch turns the call into a
			// no-op.
			Field fMotionX = pager.getClass().getDeclaredField("mLastMotionX");
			fMotionX.setAccessible(true);
			float motionX = (float) fMotionX.get(pager);

			Method performDrag = pager.getClass().getDeclaredMethod("performDrag", float.class);
			performDrag.setAccessible(true);
			performDrag.invoke(pager, motionX);
		}
		catch (Exception ex) {}
	}

	private static void colorize(View v)
	{
		// Gives the view a rounded background with a 20dp corner radius, filled with the shared
		// button color.
		GradientDrawable dr = new GradientDrawable();
		dr.setCornerRadius(const_dp2pix20);
		dr.setColor(Colors.c_buttons);
		setBg(v, dr);
	}
	
	public static View createRoundedButton(Activity act, String text, Runnable onClickHandler)
	{
		// Inflated with a null parent, so layout parameters on the layout's root element are not
		// applied until the caller adds the view to a container.
		View rf = act.getLayoutInflater().inflate(R.layout.rounded_float_button, null);
		TextView tv = rf.findViewById(R.id.text);
		colorize(rf.findViewById(R.id.bg));

		// Text color is derived from the same button color that colorize paints behind it.
		int tcol = Colors.makeTextColor(Colors.c_buttons);

		tv.setText(text);
		tv.setTextColor(tcol);
		// The click listener sits on the inner text view, not on the returned root, so only
		// touches on the text fire onClickHandler.
		tv.setOnClickListener((View v) -> onClickHandler.run());
		return rf;
	}
	
	public static void setClickableBackground(View v)
	{
		v.setClickable(true);
		int[] attrs = new int[] { android.R.attr.selectableItemBackground };
		// Resolves the theme's selectableItemBackground through App.ctx(); getResourceId yields 0
		// when the attribute is absent, and the TypedArray must be recycled after reading.
		TypedArray ta = App.ctx().obtainStyledAttributes(attrs);
		int backgroundResource = ta.getResourceId(0, 0);
		v.setBackgroundResource(backgroundResource);
		ta.recycle();
	}

	/**
	 * Formats a packed position as "Name C:V" through the Bible's 1-based bib_names. Verse 0 is
	 * shown with bi.sup(false) instead of a number; e.g. vp 0x130501 gives book 19, chapter 5,
	 * verse 1, so bib_names[18] + " 5:1".
	 */
	public static String decodeVersp(Bible bi, int vp)
	{
		int v = Utils.decodeVerspV(vp);
		if (v == 0)
			return bi.bib_names[Utils.decodeVerspB(vp) - 1] + " " + Utils.decodeVerspC(vp) + ":" + bi.sup(false);
		else
			return bi.bib_names[Utils.decodeVerspB(vp) - 1] + " " + Utils.decodeVerspC(vp) + ":" + v;
	}

	private static void drawFootnoteStar(Canvas c, Paint p, float left, int baseline, float fnpixsize, boolean clicked)
	{
		// Stroke width is 1/16 and arm radius 1/4 of the footnote size. The center sits about 0.59
		// of that size above the baseline, so the mark rides high like a superscript.
		p.setStrokeWidth(fnpixsize * 0.0625f);
		float rad = fnpixsize * 0.25f;
		float x = left + rad, y = baseline - fnpixsize * 0.5882353f;
		// Three direction vectors 60 degrees apart: (0,1), (0.866,-0.5) and (-0.866,-0.5). Each
		// line runs from center + dir*rad to center - dir*rad, so together they form a six-armed
		// asterisk.
		float[] angles = new float[]
		{ 0, 1, 0.8660254f, -0.5f, -0.8660254f, -0.5f };

		for (int i = 0; i < 6; i += 2)
			c.drawLine(x + angles[i+0] * rad, y + angles[i+1] * rad, x - angles[i+0] * rad, y - angles[i+1] * rad, p);

		// When clicked, a faint circle (alpha 30 of 255) with radius equal to the full footnote
		// size is drawn over the star. setColor and setAlpha change the shared Paint, so every
		// caller sets its color before drawing.
		if (clicked)
		{
			p.setColor(Colors.c_click_circle);
			p.setAlpha(30);
			c.drawCircle(x, y, fnpixsize, p);
		}
	}

	private static final char[] HEX_DIGITS = new char[]
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Writes b as two uppercase hex digits; b must lie in 0..255 for both table indexes to be
	 * valid, e.g. 0xA7 appends "A7".
	 */
	static void addHex(StringBuilder s, int b)
	{
		s.append(HEX_DIGITS[b >> 4]);
		s.append(HEX_DIGITS[b & 0xF]);
	}

	public static int hexCvt(String s, int i)
	{
		// Parses the two hex characters at i and i+1; "3F" gives (3 << 4) | 15 = 63.
		return (hexCvt(s.charAt(i)) << 4) | hexCvt(s.charAt(i + 1));
	}

	private static int hexCvt(char c)
	{
		// Digits give c - '0' directly. For letters, 'A' - '0' is 17, and 17 - 7 = 10. For 'a', 49
		// - 7 = 42 (0x2A), and clearing bit 0x20 leaves 10, so both letter cases are accepted.
		int r = c - '0';
		if (r < 10)
			return r;
		r -= 7;
		return r & ~0x20;
	}

	/**
	 * A single verse (verp_r == 0) or a verse range, both ends as packed positions. split is set
	 * to -1 or 1 by calcSameBibleView in a few chapter cases.
	 */
	public static class vrange
	{
		public int verp = 0, verp_r = 0, split = 0;

		public vrange(int v)
		{
			verp = v;
		}

		public vrange(int v1, int v2)
		{
			verp = v1;
			verp_r = v2;
		}

		static vrange makeFromValues(int b, int c, int v, int to)
		{
			// The end is stored only when to is past v; makeFromValues(19, 90, 3, 5) covers verses
			// 3..5 of 19:90, while to == v leaves a single verse.
			vrange rv = new vrange(encodeVersp(b, c, v));

			if (to > v)
				rv.verp_r = encodeVersp(b, c, to);

			return rv;
		}

		public String location(Bible bi)
		{
			// Bibles whose trn is below App.TR_COUNT_LOCAL are keyed by number, others by "ext:"
			// plus package name; trn 2 with verp 0x010203 gives "2/1/2/v3/0".
			if (bi.trn < App.TR_COUNT_LOCAL)
				return bi.trn + "/" + Utils.decodeVerspB(verp) + "/" + Utils.decodeVerspC(verp) + "/v" + Utils.decodeVerspV(verp) + "/" + verp_r;
			else
				return "ext:" + bi.packageName + "/" + Utils.decodeVerspB(verp) + "/" + Utils.decodeVerspC(verp) + "/v" + Utils.decodeVerspV(verp) + "/" + verp_r;
		}

		/**
		 * Takes a vrange, so this is an overload and collections that call equals(Object) do not
		 * reach it; split is not compared.
		 */
		public final boolean equals(vrange vr)
		{
			return verp == vr.verp && verp_r == vr.verp_r;
		}

		@Override
		public final vrange clone()
		{
			// Copies only verp and verp_r; split starts at 0 in the copy.
			return new vrange(verp, verp_r);
		}

		final int num()
		{
			// Counts verses from the verse bytes alone, so both ends must be in one chapter;
			// 1:2:3..1:2:7 gives 7 - 3 + 1 = 5.
			if (verp_r == 0)
				return 1;
			return Utils.decodeVerspV(verp_r) - Utils.decodeVerspV(verp) + 1;
		}

		public final boolean isSimpleRange()
		{
			if (verp_r == 0)
				return true;
			// XOR clears matching bits, so masking to the book and chapter bytes leaves zero
			// exactly when both ends share a chapter.
			return ((verp_r ^ verp) & 0xFFFF00) == 0;
		}

		public final boolean inRange(int v)
		{
			// v must be in verp's chapter; then with verp 0x010205 and verp_r 0x010209, verse
			// 0x010207 passes because 5 <= 7 <= 9.
			if (((verp ^ v) & 0xFFFF00) != 0)
				return false;
			if (verp_r == 0)
				return ((v ^ verp) & 0xFF) == 0;
			return (v & 0xFF) >= (verp & 0xFF) && (v & 0xFF) <= (verp_r & 0xFF);			
		}

		/**
		 * Tries to merge [a, b] into this range, comparing whole packed ints. It returns -1 when
		 * this range ends before a, 1 when it starts after b, and 0 when merged or when [a, b] is
		 * empty.
		 */
		final int add(int a, int b)
		{
			if (b <= a) // not range at all
				return 0;

			if (verp_r < a) // skip
				return -1;

			if (verp > b) // done
				return 1;

			verp = Math.min(verp, a);
			verp_r = Math.max(verp_r, b);

			return 0;
		}

		/**
		 * Last verse of the range, which is verp itself for a single verse.
		 */
		public final int getRite()
		{ return verp_r == 0 ? verp : verp_r; }

		/**
		 * Extends the range by exactly one next verse in the same chapter; 3:4..3:6 accepts 3:7
		 * and becomes 3:4..3:7, but rejects 3:9 or 4:1.
		 */
		final boolean append(int vp)
		{
			if (sameChapter(verp, vp))
			{
				if (verp_r != 0)
				{
					if (decodeVerspV(verp_r) + 1 == decodeVerspV(vp))
					{
						verp_r = vp;
						return true;
					}
				}
				else
				{
					if (decodeVerspV(verp) + 1 == decodeVerspV(vp))
					{
						verp_r = vp;
						return true;
					}
				}
			}

			return false;
		}
	}

	public static void buildGlossaryLink(Bible bi, TextBuilder.ClickableText ct, int index)
	{
		try
		{
			// The item is read as lines. The first line is appended plain and the second is placed
			// inside " (...)". Both newlines must be present for substring(p1 + 1, p2) to be
			// valid, and only LoadFailException is caught here.
			String item = bi.getGlossaryItem(index);
			int p1 = item.indexOf('\n');
			int p2 = item.indexOf('\n', p1 + 1);

			ct.append(item, 0, p1).append(" (");
			int start = ct.length();
			ct.appendWithSpecialWords(bi, item.substring(p1 + 1, p2));
			ct.append(")");

			// The span starts after " (" and ends before the closing ")", so only the second line
			// is clickable.
			ct.setSpan(new SimpleSpans.GlossaryLinkSpan(index), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		catch (LoadFailException lfe) {}
	}

	static void deleteChars(StringBuilder sb, String chars)
	{
		// Walks backward so each deletion shifts only characters already visited; "a-b-c" with "-"
		// becomes "abc".
		for (int i = sb.length() - 1; i >= 0; --i)
			if (chars.indexOf(sb.charAt(i)) >= 0)
				sb.deleteCharAt(i);
	}

	public static String prepareString2Save(CharSequence x)
	{
		// Maps newline, '|' and '/' to control chars 30, 29 and 28 so saved text cannot collide
		// with those characters. loadString maps them back, and the round trip holds only if the
		// input had no chars 28..30.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < x.length(); i++)
		{
			char ch = x.charAt(i);
						
			if (ch == '\n')
				ch = 30;
			else if (ch == '|')
				ch = 29;
			else if (ch == '/')
				ch = 28;
			
			sb.append(ch);				
		}		
		return sb.toString();
	}

	public static String loadString(CharSequence x)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < x.length(); i++)
		{
			char ch = x.charAt(i);
						
			if (ch == 30)
				ch = '\n';
			else if (ch == 29)
				ch = '|';
			else if (ch == 28)
				ch = '/';

			sb.append(ch);				
		}
		return sb.toString();
	}

	/**
	 * Cursor over a byte array: every read advances pos. Multi-byte values are little-endian,
	 * except for the private big-endian helpers used by the font-name parser. There are no bounds
	 * checks, so reading past the data throws ArrayIndexOutOfBoundsException.
	 */
	public static final class Reader
	{
		public byte[] data = null;
		public int pos = 0;

		/**
		 * Loads a raw resource by name from another installed package; print_error decides whether
		 * a failed load shows a toast.
		 */
		public Reader(String package_name, String filename, boolean print_error)
		{
			init(package_name, filename, print_error);
		}

		public Reader(String package_name, String filename, int from, int len)
		{
			try
			{
				PackageManager pm = App.ctx().getPackageManager();
				Resources r = pm.getResourcesForApplication(package_name);
				int id = r.getIdentifier(filename, "raw", package_name);
				InputStream is = r.openRawResource(id);

				// A negative len means the rest of the stream after from, sized with available().
				// Any failure leaves data null, which checkLoaded reports.
				data = new byte[len < 0 ? is.available() - from : len];
				if (from > 0) is.skip(from);
				is.read(data);

				is.close();
			}
			catch (Exception ex) {}

			checkLoaded(package_name);
		}

		public Reader(String package_name, String filename)
		{
			init(package_name, filename, true);
		}

		/**
		 * Only this constructor fills chartable, so string decoding with the default table relies
		 * on one such Reader having been built first.
		 */
		public Reader(int id)
		{
			initCharTable();
			try
			{
				InputStream is = App.ctx().getResources().openRawResource(id);
				data = new byte[is.available()];
				is.read(data);
				is.close();
			}
			catch (Exception ex) {}
		}

		public Reader(int id, int from, int len)
		{
			try
			{
				InputStream is = App.ctx().getResources().openRawResource(id);

				data = new byte[len < 0 ? is.available() - from : len];
				if (from > 0) is.skip(from);
				is.read(data);

				is.close();
			}
			catch (Exception ex) {}
		}

		public Reader(byte[] data)
		{
			this.data = data;
		}

		/**
		 * runOnUiThread lets the toast be shown even when the Reader is built off the UI thread;
		 * nothing is shown before MainActivity.inst exists.
		 */
		void checkLoaded(String package_name)
		{
			if (data == null && MainActivity.inst != null)
				MainActivity.inst.runOnUiThread(() -> App.toast(App.gets(R.string.s_toast_nodata, package_name)));
		}

		void init(String package_name, String filename, boolean print_error)
		{
			try
			{
				PackageManager pm = App.ctx().getPackageManager();
				Resources r = pm.getResourcesForApplication(package_name);
				int id = r.getIdentifier(filename, "raw", package_name);
				InputStream is = r.openRawResource(id);

				data = new byte[is.available()];
				is.read(data);

				is.close();
			}
			catch (Exception ex) {}

			if (print_error)
				checkLoaded(package_name);
		}

		/**
		 * Maps byte values 128..255, indexed as b - 128, to characters; it is built once and
		 * shared by every Reader.
		 */
		static private char[] chartable = null;

		static void initCharTable()
		{
			// Idempotent: later calls return at once, keeping the first table.
			if (chartable != null) return;
			chartable = new char[128];

			// The 32 uppercase letters fill indexes 0..31. The lowercase block starts 32 code
			// points after the uppercase one, so i - 'А' places the lowercase letters at 32..63.
			for (char i = 'А'; i <= 'Я'; i++)
				chartable[i - 'А'] = i;

			for (char i = 'а'; i <= 'я'; i++)
				chartable[i - 'А'] = i;

			chartable[64] = '«';
			chartable[65] = '»';
			chartable[66] = '“';
			chartable[67] = '„';
			chartable[68] = '§';
			chartable[69] = '…';
			chartable[70] = '\u0301';
			chartable[71] = '\u00A0';
			chartable[72] = '\u2014';
			chartable[73] = 'ё';
			chartable[74] = '\u2008';
			chartable[75] = '\u2013';
			chartable[76] = '\u200B';
			chartable[77] = '\u200E';
			chartable[78] = '×';
			chartable[79] = '½';
			chartable[80] = '‘';
			chartable[81] = '’';
			chartable[82] = '”';
			chartable[83] = '\u02B9';
			chartable[84] = '\u00B7';
			chartable[85] = 'é';
			chartable[86] = 'π';
			chartable[87] = 'ї';
			chartable[88] = 'є';
			chartable[89] = 'Є';
			chartable[90] = 'ı';
			chartable[91] = 'Ї';
			chartable[92] = 'ґ';
			chartable[93] = '\u2044';

			// Indexes 94..99 stay '\0'; indexes 100..127 get code points 1488..1515.
			for (int i = 100; i < 128; i++)
				chartable[i] = (char) (1388 + i);
		}

		public final boolean atEnd()
		{
			return pos >= data.length;
		}

		public final float readFloat()
		{
			// Three unsigned little-endian bytes scaled by unit; bytes 10 27 00 give 0x2710 =
			// 10000, times 0.0001430511645 ≈ 1.4305.
			float rv = b3float(data, pos);
			pos += 3;
			return rv;
		}

		public final float readFloatSigned()
		{
			// Sign-magnitude: bit 23 is the sign and the low 23 bits the magnitude, so the range
			// is about ±1200.
			float rv = b3floatS(data, pos);
			pos += 3;
			return rv;
		}

		public final float readFloatSigned16()
		{
			// Two bytes, sign-magnitude with bit 15 as the sign, scaled by unit16, for a range of
			// about ±32.
			float rv = b3floatS16(data, pos);
			pos += 2;
			return rv;
		}

		public final char nextCmd()
		{
			return (char) data[pos++];
		}

		public final byte readByteAsIs()
		{
			return data[pos++];
		}

		public final int readByte()
		{
			// Unsigned 0..255; readSigned8 returns the raw byte as -128..127.
			return data[pos++] & 0xFF;
		}

		public final int readSigned8()
		{
			return data[pos++];
		}

		public final int readUInt24()
		{
			// Little-endian: bytes 01 02 03 give 0x030201.
			int r = (data[pos + 0] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16);
			pos += 3;
			return r;
		}
		
		public final int readWord()
		{
			int r = (data[pos + 0] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
			pos += 2;
			return r;
		}

		final byte[] readBlob(int len)
		{
			byte[] rv = new byte[len];
			System.arraycopy(data, pos, rv, 0, len);
			pos += len;
			return rv;
		}

		final void skipBlob(int len)
		{
			pos += len;
		}		

		public final char[] readCustomDict()
		{

			// A length byte, then that many 16-bit chars; the remaining slots copy chartable.
			// Length 0 returns null, and readString8 treats null as the default table; a length
			// above 128 overflows rv.
			int len = readByte();
			if (len == 0)
				return null;

			char[] rv = new char[128];
			int i = 0;
			for (; i < len; i++)
				rv[i] = (char) readWord();
			for (; i < 128; i++)
				rv[i] = chartable[i];

			return rv;
		}

		/**
		 * Decodes one zero-terminated string. Most bytes below 128 are literal, but the listed
		 * control codes become "^"-prefixed markup, some followed by parameter bytes. Bytes of 128
		 * and above go through chtbl[b - 128]. On the terminator, stopChar is appended when it is
		 * nonzero.
		 */
		final StringBuilder readString8(char stopChar, char[] chtbl)
		{
			if (chtbl == null)
				chtbl = chartable;

			StringBuilder rv = new StringBuilder();
			boolean inBlock = false;

			for (;;)
			{
				int b = readByte();
						
				switch (b)
				{
				case 0:
					if (stopChar != 0)
						rv.append(stopChar);
					return rv;
					
				case 95:
					rv.append("^8"); break;
				case 92:
					rv.append("^p"); break;
				// With no pending block, byte 124 becomes "^3" rather than '|'.
				case 124: // closes a block opened by 16
					if (inBlock)
					{
						rv.append('|');
						inBlock = false;
					}
					else
						rv.append("^3");
					break;
				case 19:
					rv.append("^z1"); break;
				case 20:
					rv.append("^z2"); break;
				case 21:
					rv.append("^z3"); break;
				case 36:
					rv.append("^2"); break;
				case 38:
					rv.append("^1"); break;
				case 123:
					rv.append("^<"); break;
				case 91:
					// When the char two back is '^', the last thing appended was a two-char marker
					// such as "^e", so a literal '[' follows it; otherwise the byte becomes "^7".
					if (rv.length() < 2 || rv.charAt(rv.length() - 2) != '^')
						rv.append("^7");
					else
						rv.append('[');
					break;
				case 37:
					rv.append("\n\u2001"); break;
				case 17: rv.append('&'); break;
				case 18: rv.append('['); break;
				case 3:
					rv.append("^|"); break;
				case 5:
					// The parameter byte is stored as a char offset from '1' (or from '0' for 6),
					// so byte 2 after code 5 yields "^b3".
					rv.append("^b").append((char)  (49 + readByte())); break;
				case 6:
					rv.append("^m").append((char)  (48 + readByte())); break;
				case 7:
					rv.append("^l").append((char)  readWord()); break;
				case 14:
					rv.append("^k").append((char)  readWord()); break;
				case 15:
					rv.append("^q").append((char)  readWord()); break;
				case 16:
					inBlock = true; rv.append("^e"); break;
				case 211: 
					{
						char c = chtbl[b - 128];
						if ('\u02B9' == c)
							rv.append("^A");
						else
							rv.append(c);
					}
					break;

				case 8:
					// Escape for any 16-bit character: the next two bytes, little-endian, form the
					// char.
					rv.append((char) readWord()); 
					break;

				case 126:
				{
					// The first byte is signed; a negative value adds a leading '-' and its
					// magnitude is stored. The next two bytes are joined big-endian into one char,
					// so FE 01 02 gives "-^#", char 2 and char 0x0102.
					int i1 = readSigned8();
					int i2 = readByte();
					int i3 = readByte();					

					if (i1 < 0)
					{
						rv.append("-^#");
						i1 = -i1;
					}
					else
						rv.append("^#");
										
					rv.append((char)  i1);
					rv.append((char)  ((i2 << 8) | i3));
				} break;
					
				case 4:
				{
					// Same layout as code 126, but the first byte is unsigned and there is no sign
					// prefix.
					int i1 = readByte();
					int i2 = readByte();
					int i3 = readByte();
					
					rv.append("^s");
					rv.append((char)  i1);
					rv.append((char)  ((i2 << 8) | i3));
				} break;
				
				default: rv.append(b < 128 ? (char) b : chtbl[b - 128]); break;
				}
			}
		}

		final String readString8(char[] chtbl)
		{
			// An immediately terminated string returns null rather than "".
			StringBuilder sb = readString8((char) 0, chtbl);
			if (sb.length() == 0)
				return null;

			return sb.toString();
		}

		final void skipString8()
		{
			// Must consume the same parameter bytes as readString8: two for 7, 8, 14 and 15, one
			// for 5 and 6, and three for 4 and 126. Otherwise pos would land inside a parameter,
			// so any new readString8 code needs a matching case here.
			for (;;)
			{
				int b = readByte();
										
				switch (b)
				{
				case 0:
						return;
					
				case 15: skipBlob(2); break;
				case 14: skipBlob(2); break;
					
				case 8:	skipBlob(2); break;
				case 7:	skipBlob(2); break;
				
				case 6:	skipBlob(1); break;
				case 5:	skipBlob(1); break;
				
				case 4:	skipBlob(3); break;
				
				case 126: skipBlob(3); break;
				}
			}
		}
		

		private int readDwordBigEndian()
		{
			return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
		}

		private int readWordBigEndian()
		{
			return (readByte() << 8) | readByte();
		}

		private int readWordBigEndian(int offset)
		{
			// Reads at an absolute offset without moving pos.
			return ((data[offset + 0] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
		}

		private void skip(int len)
		{
			pos += len;
		}

		/**
		 * Parses a TrueType/OpenType header from pos 0: version, table count, then 16-byte table
		 * records of tag, checksum, offset and length. In the 'name' table it looks for a record
		 * with nameID 4 on platform 1 and returns its bytes as a String. Any parse error returns
		 * null.
		 */
		public String getTTFOrOTFName()
		{
			try
			{
				int version = readDwordBigEndian();
				if (version != 0x4f54544f // OTTO - OTF 
					&& version != 0x74727565 // true - true type
					&& version != 0x10000) // 1.0 TTF
					return null;

				int num_tables = readWordBigEndian();

				// Skips the three 16-bit search fields that follow the table count.
				skip(6);

				for (int i = 0; i < num_tables; i++)
				{
					int tag = readDwordBigEndian();

					skip(4);

					int offset = readDwordBigEndian();
					int length = readDwordBigEndian();

					if (tag == 0x6e616d65) // 'name'
					{
						// parse name
						int count  = readWordBigEndian(offset + 2);
						int string_offset = readWordBigEndian(offset + 4);

						for (int j = 0; j < count; j++)
						{
							// Name records are 12 bytes and start after the 6-byte table header;
							// within a record, platform is at +0, nameID at +6, length at +8 and
							// string offset at +10.
							int record_offset = (j * (3 * 4)) + 6;
							int platform_id = readWordBigEndian(record_offset + offset);
							int name_id = readWordBigEndian(record_offset + 6 + offset);

							if (name_id == 4 && platform_id == 1)
							{
								int string_length = readWordBigEndian(record_offset + 8 + offset);
								record_offset += 10;
								int name_str_offset = readWordBigEndian(record_offset + offset) + string_offset;

								// The string offset is relative to the storage area, which starts
								// at string_offset inside the table; the result must end inside
								// the table's length.
								if (name_str_offset >= 0 && name_str_offset + string_length < length)
									return new String(data, name_str_offset + offset, string_length);
							}
						}
					}
				}
			}
			catch (Exception ex) {}

			return null;
		}
	}

	private static float b3float(byte[] b, int offset)
	{
		// With 24 bits the largest value is 16777215 * unit ≈ 2400.
		return (float) ((((b[offset + 0]) & 0xFF) | (((b[offset + 1]) & 0xFF) << 8) | (((b[offset + 2]) & 0xFF) << 16)) * unit);
	}

	private static float b3floatS(byte[] b, int offset)
	{
		int v = (((b[offset + 0]) & 0xFF) | (((b[offset + 1]) & 0xFF) << 8) | (((b[offset + 2]) & 0xFF) << 16));

		if ((v & 0x00800000) != 0)
			return -(float) ((v & 0x007FFFFF) * unit);
		return (float) (v * unit);
	}

	private static float b3floatS16(byte[] b, int offset)
	{
		int v = (((b[offset + 0]) & 0xFF) | (((b[offset + 1]) & 0xFF) << 8));

		if ((v & 0x00008000) != 0)
			return -(float) ((v & 0x00007FFF) * unit16);
		return (float) ((v) * unit16);
	}

	/**
	 * unit16 * 32767 ≈ 32.0, the top of the 16-bit signed range.
	 */
	private static final double unit = 0.0001430511645;
	private static final double unit16 = 0.0009765923032;

	/**
	 * Space, period, comma, semicolon, colon, no-break space, em quad and left guillemet count as
	 * word edges.
	 */
	private static final String SEPARATOR_CHARS = " .,;:\u00A0\u2001\u00AB";
	public static boolean isWordEdgeChar(char ch)
	{
		return SEPARATOR_CHARS.indexOf(ch) >= 0;
	}

	/**
	 * Database file "notes" at version 1; onCreate runs only when the file does not exist yet,
	 * creating one table keyed by an autoincrement id.
	 */
	public static class DBHelper extends SQLiteOpenHelper
	{
		public DBHelper(Context ctx) {super(ctx, "notes", null, 1);}
		@Override public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("create table notes (id integer primary key autoincrement,"
				+ "verp text,col integer,tags text,cmnt text);");
		}
		@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}

	// locates the n-th (0-based) item in consecutive groups of the given sizes: group index << 8 | offset in the group
	private static int findbyn(int n, int[] sizes)
	{
		// Example: sizes {3,4} and n = 5. The sum reaches 3, then 7 > 5, so the result is (1 << 8)
		// | (4 - 7 + 5), which is group 1, offset 2. An n at or past the total returns the last
		// group with offset equal to its size.
		int sum = 0;
		for (int i = 0; i < sizes.length; i++)
		{
			sum += sizes[i];
			if (n < sum)
				return (i << 8) | (sizes[i] - sum + n);
		}

		return ((sizes.length - 1) << 8) | sizes[sizes.length - 1];
	}

	/**
	 * b and c are zero-based book and chapter in sbot's numbering. The result lists dbot's verse
	 * ranges that hold that whole source chapter, in order. It returns null when dbot is 2 and b
	 * is 38 or above, since there is nothing to map.
	 */
	static ArrayList<vrange> calcSameBibleView(int sbot, int b, int c, int dbot) throws LoadFailException
	{
		if (dbot == 2 && b >= 39)
			return null;

		Bible sb = App.bible(sbot);
		// A Bible with trnlike >= 0 uses another Bible's numbering, so both sides are replaced by
		// that base before comparing. db keeps the original for the same-base case, and dbl is the
		// base.
		if (sb.trnlike >= 0)
		{
			sbot = sb.trnlike;
			sb = App.bible(sbot);
		}

		Bible db = App.bible(dbot);
		Bible dbl;
		if (db.trnlike >= 0)
		{
			dbot = db.trnlike;
			dbl = App.bible(dbot);
		}
		else
			dbl = db;

		ArrayList<vrange> rv = new ArrayList<vrange>();

		// Same numbering: the whole chapter maps to itself.
		if (sbot == dbot)
		{
			rv.add(db.makeRange(b + 1, c + 1));
			return rv;
		}

		// Chapter indexes 13 and 14 of book index 1 differ between bases 0, 1 and 2. Some results
		// mark the range as split (-1 or 1) or cap it at verse 31 or 32.
		if (b == 1)
		{
			if (sbot == 0)
			{
				if (c == 13)
				{
					vrange v = dbl.makeRange(b + 1, c + 1);
					v.verp_r = encodeVersp(decodeVerspB(v.verp_r), decodeVerspC(v.verp_r), 31);
					if (dbot == 1)
						v.split = -1;
					rv.add(v);
					return rv;
				}

				if (c == 14)
				{
					if (dbot == 2)
						rv.add(new vrange(encodeVersp(b + 1, c, 32)));
					else if (dbot == 1)
					{
						vrange v = new vrange(encodeVersp(b + 1, c, 31));
						v.split = 1;
						rv.add(v);
					}
					rv.add(dbl.makeRange(b + 1, c + 1));
					return rv;
				}
			}
			else if ((sbot == 1 || sbot == 2) && dbot == 0)
			{
				if (c == 13)
				{
					rv.add(dbl.makeRange(b + 1, c + 1));
					vrange v = new vrange(encodeVersp(2, 15, 1));
					v.split = -1;
					rv.add(v);
					return rv;
				}

				if (c == 14)
				{
					rv.add(dbl.makeRange(b + 1, c + 1));
					rv.get(0).split = 1;
					return rv;
				}
			}
		}

		// Book index 18 has a chapter offset between base 0 and the others. Chapters 10..145 of
		// base 0 map to the chapter one lower, and base 0 as destination maps 9..144 one higher.
		// The boundary chapters are cut at fixed verses.
		if (b == 18)
		{
			if (sbot == 0)
			{
				if (c == 8)
				{
					vrange v = dbl.makeRange(b + 1, c + 1);
					v.verp_r = encodeVersp(decodeVerspB(v.verp_r), decodeVerspC(v.verp_r), 21);
					rv.add(v);
					return rv;
				}

				if (c == 9)
				{
					vrange v = dbl.makeRange(b + 1, c);
					v.verp = encodeVersp(decodeVerspB(v.verp), decodeVerspC(v.verp), 22);
					rv.add(v);
					return rv;
				}

				if (c == 113)
				{
					vrange v = dbl.makeRange(b + 1, c);
					v.verp_r = encodeVersp(decodeVerspB(v.verp_r), decodeVerspC(v.verp_r), 8);
					rv.add(v);
					return rv;
				}

				if (c == 114)
				{
					vrange v = dbl.makeRange(b + 1, c - 1);
					v.verp = encodeVersp(decodeVerspB(v.verp), decodeVerspC(v.verp), 9);
					rv.add(v);
					return rv;
				}

				if (c == 115)
				{
					rv.add(dbl.makeRange(b + 1, c - 1));
					rv.add(dbl.makeRange(b + 1, c));
					return rv;
				}

				if (c >= 10 && c <= 145)
				{
					rv.add(dbl.makeRange(b + 1, c));
					return rv;
				}

				if (c == 146)
				{
					rv.add(dbl.makeRange(b + 1, c));
					rv.add(dbl.makeRange(b + 1, c + 1));
					return rv;
				}
			}

			if (dbot == 0)
			{
				if (c == 8)
				{
					rv.add(dbl.makeRange(b + 1, c + 1));
					rv.add(dbl.makeRange(b + 1, c + 2));
					return rv;
				}

				if (c == 112)
				{
					rv.add(dbl.makeRange(b + 1, c + 2));
					rv.add(dbl.makeRange(b + 1, c + 3));
					return rv;
				}

				if (c == 113)
				{
					vrange v = dbl.makeRange(b + 1, c + 3);
					v.verp_r = encodeVersp(decodeVerspB(v.verp_r), decodeVerspC(v.verp_r), 9);
					rv.add(v);
					return rv;
				}

				if (c == 114)
				{
					vrange v = dbl.makeRange(b + 1, c + 2);
					v.verp = encodeVersp(decodeVerspB(v.verp), decodeVerspC(v.verp), 10);
					rv.add(v);
					return rv;
				}

				if (c >= 9 && c <= 144)
				{
					rv.add(dbl.makeRange(b + 1, c + 2));
					return rv;
				}

				if (c == 145)
				{
					vrange v = dbl.makeRange(b + 1, c + 2);
					v.verp_r = encodeVersp(decodeVerspB(v.verp_r), decodeVerspC(v.verp_r), 11);
					rv.add(v);
					return rv;
				}

				if (c == 146)
				{
					vrange v = dbl.makeRange(b + 1, c + 1);
					v.verp = encodeVersp(decodeVerspB(v.verp), decodeVerspC(v.verp), 12);
					rv.add(v);
					return rv;
				}
			}

			rv.add(dbl.makeRange(b + 1, c + 1));
			return rv;
		}

		// book, first chapter, last chapter of the places where verses are spread over chapters differently
		int[] ctl = new int[] {
			3,11,12,   3,28,29,   5,4,5,     8,22,23,
			10,3,4,    11,10,11,  13,12,13,  15,2,3,
			15,8,9,    17,38,40,  20,3,4,    21,5,6,
			23,7,8,    26,2,5,    27,10,13,  28,1,3,
			31,0,1,    32,3,4,    33,0,1};

		// cb is the book's zero-based index in base-0 order, which the ctl table and the cb == 44
		// test use; dbi converts it on to dbl's order.
		int cb = cvtBid(sb.bot, 0, b + 1) - 1;
		int dbi = cvtBid(0, dbl.bot, cb + 1) - 1;
		BibleBook dbook = dbl.getBook(dbi);

		if (cb == 44)
		{
			if (c == 13)
			{
				if (sbot == 0 && dbot == 1)
				{
					vrange v = dbl.makeRange(dbi + 1, c + 1);
					v.verp_r -= 3;
					rv.add(v);
					return rv;
				}

				if (sbot == 1 && dbot == 0)
				{
					rv.add(dbl.makeRange(dbi + 1, c + 1));
					vrange v = dbl.makeRange(dbi + 1, 16);
					v.verp = v.verp_r - 2;
					rv.add(v);
					return rv;
				}
			}
			else if (c == 15)
			{
				if (sbot == 0 && dbot == 1)
				{
					rv.add(dbl.makeRange(dbi + 1, c + 1));
					vrange v = dbl.makeRange(dbi + 1, 14);
					v.verp = v.verp_r - 2;
					rv.add(v);
					return rv;
				}

				if (sbot == 1 && dbot == 0)
				{
					vrange v = dbl.makeRange(dbi + 1, c + 1);
					v.verp_r -= 3;
					rv.add(v);
					return rv;
				}
			}
		}

		// 57 is the 19 triples of ctl times 3.
		for (int k = 0; k < 57; k += 3)
		{
			if (cb != ctl[k])
				continue;

			int from = ctl[k + 1];
			int to = ctl[k + 2];

			if (c < from || c > to)
				continue;

			// Lists the verse counts of each chapter in the span for both sides, finds where the
			// source chapter starts and ends in the concatenated verses, and uses findbyn to find
			// those points in the destination chapters. With snums {10,12}, dnums {11,11} and c =
			// from + 1, first = 10 and last = 22. That gives destination chapter from+1 verses
			// 11..end, then chapter from+2 verses 1..11.
			int n = to - from + 1;
			int[] snums = new int[n];
			int[] dnums = new int[n];
			BibleBook sbook = sb.getBook(b);

			for (int ch = from, j = 0; ch <= to; ch++, j++)
			{
				// Chapters past a book's end count as 0 verses; the source book is read by b, the
				// destination by dbi.
				snums[j] = ch < sbook.numchaps ? sbook.getChap(sb, ch).verses.length : 0;
				dnums[j] = ch < dbook.numchaps ? dbook.getChapNumVerses(dbl, ch) : 0;

				// For base 2, the verse count of chapter index 2 of book index 26 is raised by one
				// on whichever side uses that base.
				if (26 == b)
				{
					if (sbot == 2 && ch == 2)
						snums[j]++;
					if (dbot == 2 && ch == 2)
						dnums[j]++;
				}
			}

			int rel = c - from;
			int first = 0;
			for (int j = 0; j < rel; j++)
				first += snums[j];
			int last = snums[rel] + first;

			int fpos = findbyn(first, dnums);
			int fverse = fpos & 0xFF;
			int fchap = fpos >> 8;
			int lpos = findbyn(last, dnums);
			int lverse = lpos & 0xFF;
			int lchap = lpos >> 8;

			// Start and end fall in one destination chapter: verses fverse+1..lverse, collapsed to
			// a single verse when they are equal.
			if (fchap == lchap)
			{
				int chap = from + fchap + 1;
				vrange v = new vrange(encodeVersp(dbook.id, chap, fverse + 1));
				v.verp_r = encodeVersp(dbook.id, chap, lverse);
				if (v.verp_r == v.verp)
					v.verp_r = 0;
				rv.add(v);
				return rv;
			}

			// Each chapter before the last is taken from fverse+1 to its final verse; after the
			// first, fverse is reset so later chapters start at verse 1.
			while (fchap < lchap)
			{
				int ch = from + fchap;
				vrange v = new vrange(encodeVersp(dbook.id, ch + 1, fverse + 1));
				v.verp_r = encodeVersp(dbook.id, ch + 1, dbook.getChapNumVerses(dbl, ch));
				if (v.verp_r == v.verp)
					v.verp_r = 0;
				rv.add(v);
				fchap++;
				fverse = 0;
			}

			// lverse 0 means the end falls exactly at the start of the last chapter, so nothing
			// from it is added.
			if (lverse > 0)
			{
				int chap = from + lchap + 1;
				vrange v = new vrange(encodeVersp(dbook.id, chap, 1));
				v.verp_r = encodeVersp(dbook.id, chap, lverse);
				if (v.verp_r == v.verp)
					v.verp_r = 0;
				rv.add(v);
			}

			return rv;
		}

		rv.add(dbl.makeRange(dbi + 1, c + 1));
		return rv;
	}
	
	/**
	 * n is a 1-based book number. Numbers below 45, and 66, match in every order. Between bots 0
	 * and 1 the block 45..65 is rotated: 0 to 1 adds 7 to 45..58 and subtracts 14 from 59..65, and
	 * 1 to 0 undoes it, so 50 goes to 57 and back to 50. Other pairs return n unchanged.
	 */
	public static int cvtBid(int sbot, int dbot, int n)
	{
		if (sbot == dbot) 
		    return n;

		if (n < 45)
			return n;

		if (n == 66)
			return 66;

		switch (sbot)
		{
		case 0:
		    switch (dbot)
		    {
		    case 1: 
		        if (n <= 58)
		            return n + 7;
		        else if (n <= 65)
		            return n - 14;
		        break;
			}
			break;
		    	
		case 1:
		    switch (dbot)
		    {
		    case 0:
		        if (n <= 51)
		            return n + 14;
		        else if (n <= 65)
		            return n - 7;
		        break;
		    }
			break;
		}

		return n;
	}

	static boolean isdig(char c)
	{
		return (c >= '0' && c <= '9');
	}

	public static int decodeVerspB(int vp)
	{
		// Each field is one byte, so the decoders mask 8 bits after shifting.
		return (vp >> 16) & 255;
	}

	public static int decodeVerspC(int vp)
	{
		return (vp >> 8) & 255;
	}

	public static int decodeVerspV(int vp)
	{
		return vp & 255;
	}

	public static int encodeVersp(int b, int c, int v)
	{
		// b, c and v must each fit in 0..255 or they spill into the next field; encodeVersp(19,
		// 90, 3) is 0x135A03.
		return (b << 16) | (c << 8) | v;
	}

	private static boolean sameChapter(int vp1, int vp2)
	{
		return (vp1 & 0xFFFF00) == (vp2 & 0xFFFF00);
	}

	/**
	 * Maps one range, which lies within a single chapter, into dbot's numbering and appends the
	 * result to dst. It returns false when nothing maps. It turns the source range into rem (its
	 * first verse) and num (its count), maps the whole chapter, corrects rem and num where the
	 * verse counts differ, then cuts the mapped ranges.
	 */
	static boolean calcSameBibleView(ArrayList<vrange> dst, int sbot, vrange sv, int dbot) throws LoadFailException
	{
		Bible sb = App.bible(sbot);
		// sbt is the bot of the numbering base, used when matching the itl table.
		int sbt = sb.bot;
		if (sb.trnlike >= 0)
		{
			sbot = sb.trnlike;
			sbt = App.bible(sb.trnlike).bot;
		}

		Bible db = App.bible(dbot);
		if (db.trnlike >= 0)
		{
			dbot = db.trnlike;
			db = App.bible(db.trnlike);
		}

		if (sbot == dbot) // the same Bible
		{
			dst.add(sv);
			return true;
		}
		
		if (dbot == 2 && decodeVerspB(sv.verp) >= 40)
			return false;
			
		int num = sv.num();
		int rem = decodeVerspV(sv.verp);

		// For these chapters, index i of each makesptable table holds that side's verse number for
		// shared entry i, and index 0 holds the chapter. The source table locates rem and rem+num,
		// and the destination values at those indexes give the first verse and the one just past
		// the last.
		if (decodeVerspB(sv.verp) == 19)
		{
			int[] splitInfoId, splitInfoTag;		

			if ( ( decodeVerspC(sv.verp) == 89 && (sbot == 1 || sbot == 2) )
				|| ( decodeVerspC(sv.verp) == 90 && sbot == 0 ))
			{
				splitInfoId = makesptable_ps90(sbot);
				splitInfoTag = makesptable_ps90(dbot);
			}
			else
			if ( ( decodeVerspC(sv.verp) == 12 && (sbot == 1 || sbot == 2) )
				|| ( decodeVerspC(sv.verp) == 13 && sbot == 0 ))
			{
				splitInfoId = makesptable_ps13(sbot);
				splitInfoTag = makesptable_ps13(dbot);
			}
			else
				splitInfoId = splitInfoTag = null;

			if (splitInfoId != null && splitInfoTag != null)
			{
				int a = find1st(splitInfoId, rem, 1);
				int b = find1st(splitInfoId, rem + num, a);

				int f1 = splitInfoTag[a];
				int f2 = splitInfoTag[b];

				// Skips entries that repeat f1 so f2 is the first distinct verse after the range.
				while (f2 == f1)
					f2 = splitInfoTag[++b];

				// A destination verse 0 is moved to 1; if the range then starts where it ends,
				// nothing maps.
				if (f1 == 0)
					f1 = 1;
				if (f1 == f2)
					return false;

				dst.add(vrange.makeFromValues(19, splitInfoTag[0], f1, f2 - 1));
				return true;
			}
		}

		// rem becomes the number of verses to skip before the range begins.
		rem--;

		ArrayList<vrange> sl = calcSameBibleView(sbot, decodeVerspB(sv.verp) - 1, decodeVerspC(sv.verp) - 1, dbot);

		Bible bs = App.bible(sbot);

		// sObjs is the source chapter's verse count and dObjs the mapped total; a mismatch means
		// verses were added or removed inside the chapter, so rem and num must shift.
		int sObjs = bs.makeRange(decodeVerspB(sv.verp), decodeVerspC(sv.verp)).num();
		int dObjs = 0;

		for (vrange vd : sl)
			dObjs += vd.num();

		if (sObjs != dObjs)
		{
			// psx applies to books 19 and 22, except for the three chapter and side combinations
			// below, which use the itl table path instead.
			boolean psx				= decodeVerspB(sv.verp) == 19 || decodeVerspB(sv.verp) == 22;
			boolean stt_ps116_to_ru = psx && decodeVerspC(sv.verp) == 116 && sbot == 0;
			boolean stt_ps148		= psx && decodeVerspC(sv.verp) == 148;
			boolean dtt_ps114_to_ut_nt = psx && decodeVerspC(sv.verp) == 114 && sbot != 0;

			if (stt_ps116_to_ru)		psx = false;
			if (stt_ps148)				psx = false;
			if (dtt_ps114_to_ut_nt)		psx = false;

			if (psx)
			{
				// Surplus on the destination side is removed from the front of the first mapped
				// range. Leading verses are dropped one at a time, or a whole range goes when its
				// size matches the remaining surplus. If no range is left, nothing maps.
				if (sObjs < dObjs)
				{
					int dif = dObjs - sObjs;

					while (dif > 0)
					{
						vrange v = sl.get(0);
						boolean x = false;

						for (int j = 0; j < dif; j++)
							if (v.num() == dif - j)
							{
								x = true;
								sl.remove(0);
								dif -= j;
							}

						if (x)
							continue;

						v.verp++;

						if (v.verp == v.verp_r)
							v.verp_r = 0;

						dif--;
					}

					if (sl.size() == 0)
						return false;
				}
				else
				{
					// A source surplus lowers rem first, then num, once per missing verse; a
					// single verse at the chapter start cannot shrink, so mapping fails.
					int dif = sObjs - dObjs;
					while (dif > 0)
					{
						if (num == 1 && rem == 0)
							return false;

						if (rem > 0)
							rem--;
						else if (num > 1)
							num--;

						dif--;
					}
				}
			}
			else
			{
				if (decodeVerspB(sv.verp) != 27)
				{		
				    boolean v = false;
					// Triples of base-0 book number, 1-based chapter and the verse where numbering
					// shifts; each further surplus verse uses the verse field of the next triple.
					int[] itl = new int[] {
						2,14,31,   2,15,1,    3,14,55,   5,22,29,
						9,20,42,   11,11,40,  11,22,43,  18,17,15,
						18,32,6,   19,114,8,  19,116,8,  19,148,9,
						23,3,19,   23,23,5,   0,0,16,    38,6,2,
						44,19,40,  47,11,32,  47,13,12,  64,1,14};
	
					for (int i = 0; i < itl.length; i += 3)
						if (decodeVerspC(sv.verp) == itl[i + 1])
						if (decodeVerspB(sv.verp) == itl[i] && sbt == 0 || decodeVerspB(sv.verp) == cvtBid(0, 1, itl[i]) && sbt == 1)
						{
							// Each surplus verse at or before rem+num moves the start back, or
							// shortens the range when the shift point lies inside it. E.g. triple
							// 3,14,55 with rem 59 and num 1 gives rem 58.
							if (sObjs > dObjs)
							{
								int d = sObjs - dObjs;
	
								for (int j = 2 + i; d > 0; j += 3)
								{
									d--;
	
									if (rem + num > itl[j])
									{
										if (rem >= itl[j])
											rem--;
										else
											num--;
									}
								}
							}
							else if (sObjs < dObjs)
							{
								// For each extra destination verse, h is the shift point moved by
								// the extras already applied. A range covering h grows by one, and
								// a range starting after it shifts by one.
								int d = dObjs - sObjs;
	
								for (int j = 2 + i, k = 0; k < d; k++, j += 3)
								{
									int h = itl[j] + k;
	
		                            if (rem + num >= h && rem < h)
		                                num++;
		                            else if (rem >= h)
		                                rem++;
		                        }
							}
							else
								continue;
	
							v = true;
							break;
						}

					if (!v)
						return false;
				}
				else
				{
				    // Book 27 gets only these fixed corrections, keyed by chapter, the end verse
				    // rem+num, and which base each side uses.
				    if (sbot == 2 && decodeVerspC(sv.verp) == 3 && rem+num==32)
				        num++;
				    
				    if (dbot == 2 && sObjs - 1 == dObjs)
				    {
						int rt = bs.trnlike;
						if (rt < 0)
							rt = bs.trn;

						if (rt == 1)
						{
							if (decodeVerspC(sv.verp) == 3 && rem + num == 33)
							{
								if (num != 1)
									{ --num; }
								else
									{ --rem; }
							}
						}
						else if (rt == 0)
						{
							if (decodeVerspC(sv.verp) == 4 && rem + num >= 3)
							{
								if (rem < 2)
									--num;
								else
									--rem;
							}
						}				    	
					}			        			    
				}
			}
		}

		// Skips whole mapped ranges until rem is used, offsets the start, then takes num verses
		// across ranges. E.g. sl = [5:1..5:10, 6:1..6:4], rem 8 and num 5 give 5:9..5:10 and then
		// 6:1..6:3.
		for (vrange v : sl)
		{
			int lnu = v.num();

			if (lnu <= rem)
				{ rem -= lnu; continue; }

			v.verp += rem;

			if (num == 1) // simple object
			{
				v.verp_r = 0;
				dst.add(v);
				return true;
			}

			if (v.num() >= num)
			{
				v.verp_r = v.verp + num - 1;
				if (v.verp_r == v.verp)
					v.verp_r = 0;
				dst.add(v);
				return true;
			}

			if (v.verp_r == v.verp)
				v.verp_r = 0;
			dst.add(v);

			num -= v.num();
			rem = 0;
		}

		// Also reached when the mapped ranges run out before num is used, keeping what was added.
		return true;
	}

	/**
	 * Entry 0 is first; later entries count up from dif, except that the count does not rise after
	 * the special index. makesptable(1, 20, 6, 89) gives [89,1,2,3,4,5,6,6,7,...], so entries 6
	 * and 7 share verse 6.
	 */
	private static int[] makesptable(int dif, int sz, int special, int first)
	{
		int[] rv = new int[sz];
		rv[0] = first;

		for (int i = 1; i < sz; i++)
		{
			rv[i] = dif;
			if (special != i)
				dif++;
		}

		return rv;
	}

	private static int[] makesptable_ps90(int bot)
	{
		switch (bot)
		{
		// Special index 0 never matches i >= 1, so for base 0 entry i is verse i - 1 and verse 0
		// has an entry of its own.
		case 0: return makesptable(0, 20, 0, 90);
		case 1: return makesptable(1, 20, 6, 89);
		case 2: return makesptable(1, 20, 1, 89);
		}

		return null;
	}

	private static int[] makesptable_ps13(int bot)
	{
		switch (bot)
		{
		case 0: return makesptable(0, 9, 0, 13);
		case 1: return makesptable(1, 9, 6, 12);
		case 2: return makesptable(1, 9, 6, 12);
		}

		return null;
	}
	
	private static int find1st(int[] x, int n, int i)
	{
		int e = x.length;
		// Linear search starting at index i; returns -1 when n is absent.
		for (; i < e; i++)
		    if (x[i] == n)
		    	return i;

		return -1;
	}

	private static void calcSameBibleViewReplMak(ArrayList<vrange> sl, int sbot, vrange vr, int dbot, int mbot) throws LoadFailException
	{
        // Only destination 2 gets the second try, mapping the same range into mbot instead.
        if (!calcSameBibleView(sl, sbot, vr, dbot))
            if (dbot == 2)
                calcSameBibleView(sl, sbot, vr, mbot);
	}

	/**
	 * Maps a list of source ranges into dbot. Each range is split per chapter and mapped through
	 * the single-range form. The result is null if any Bible fails to load.
	 */
	public static ArrayList<vrange> calcSameBibleView(int sbot, ArrayList<vrange> sl, int dbot, int mbot)
	{
		try
		{
		    ArrayList<vrange> dstbf = new ArrayList<vrange>();
		    
			nextRange: for (vrange vr : sl)
			{
			    int willBeResvp = vr.verp;
			    
			    // Psalm superscription
			    {
			        // The mask keeps the book and verse bytes, so this matches verse 0 of any
			        // chapter of book 19. Only a single verse is handled: the chapter is mapped
			        // and its first range is kept as that chapter's verse 0.
			        boolean match = (0xFF00FF & willBeResvp) == (19 << 16);
			        if (match && vr.verp_r == 0)
			        {
			            ArrayList<vrange> rv = calcSameBibleView(sbot, 18, decodeVerspC(willBeResvp) - 1, dbot);
				        vrange wr = rv.get(0);
				        wr.verp &= 0xFFFF00;
				        wr.verp_r = 0;
				        dstbf.add(wr);
				        continue nextRange;
			        }
			    }

			    Bible bi = null;
			    BibleBook bb = null;

			    // verse 255 stands for the whole chapter
			    if (decodeVerspV(vr.verp) == 255)
			    {
			        bi = App.bible(sbot);
			        bb = bi.getBook(decodeVerspB(willBeResvp) - 1);
			        willBeResvp &= 0xFFFF00;
			        willBeResvp |= 1;
			        vr.verp = willBeResvp;
			        // Expands the whole chapter to verse 1 through the chapter's last verse, read
			        // from the source book.
			        vr.verp_r = (willBeResvp & 0xFFFF00) | bb.getChapNumVerses(bi, decodeVerspC(willBeResvp) - 1);
			    }
			    else if (decodeVerspV(vr.verp_r) == 255)
			    {
			        bi = App.bible(sbot);
			        bb = bi.getBook(decodeVerspB(willBeResvp) - 1);
			        vr.verp_r &= 0xFFFF00;
			        vr.verp_r |= bb.getChapNumVerses(bi, decodeVerspC(vr.verp_r) - 1);
			    }
			    
			    // break to chapters
			    vrange vr2split = null;
			    // Each chapter before the end chapter is emitted as start..last verse, and the
			    // start then moves to verse 1 of the next chapter. 3:5..5:2 yields 3:5..3:last and
			    // 4:1..4:last, leaving 5:1..5:2 in vr.
			    while (decodeVerspC(willBeResvp) < decodeVerspC(vr.verp_r))
			    {
			        if (vr2split == null)
			        {
			            vr2split = new vrange(willBeResvp);
	                    bi = App.bible(sbot);
		                bb = bi.getBook(decodeVerspB(willBeResvp) - 1);
			        }
			        
                    vr2split.verp_r = ((willBeResvp & 0xFFFF00) | bb.getChapNumVerses(bi, decodeVerspC(willBeResvp) - 1));
                    calcSameBibleViewReplMak(dstbf, sbot, vr2split, dbot, mbot);
                    willBeResvp += 0x100;
                    willBeResvp &= 0xFFFF00;
                    willBeResvp |= 1;
			        vr2split.verp = willBeResvp;
			        vr2split.verp_r = vr.verp_r;
			    }
			    
			    if (vr2split != null)
			        vr = vr2split;
			    
			    // For base 2, books 40 and above are mapped from mbot's numbering instead of
			    // sbot's.
			    if (sbot == 2 && decodeVerspB(vr.verp) >= 40)
			    {
			        calcSameBibleView(dstbf, mbot, vr, dbot);
			        continue nextRange;
			    }
			    
			    calcSameBibleViewReplMak(dstbf, sbot, vr, dbot, mbot);
			}

			return dstbf;
		}
		catch (LoadFailException ex) 
		{
		    return null;
		}
	}

	/**
	 * Draws the asterisk in the cross-link color and gives its popup a fixed title; the text shown
	 * is the string passed in.
	 */
	public static class InessentialLinkSpan extends IntextLinkSpanBase
	{
		public InessentialLinkSpan(String inessential, int fontsize)
		{
			fn = inessential;
			this.fontsize = fontsize;
		}

		@Override public void draw(Canvas c, CharSequence text, int start, int end, float x, int top, int baseline, int bottom, Paint p)
		{
			p.setColor(Colors.c_text_xlink);
			drawFootnoteStar(c, p, x, baseline, App.fnpixsize_cm, clicked);
		}

		@Override public SpannableStringBuilder title(BibleTextView v) {return new SpannableStringBuilder("Ссылка");}
	}

	public static class IntextFootnoteLinkSpan extends IntextLinkSpanBase
	{
		public IntextFootnoteLinkSpan(String textFootnote, int fontsize)
		{
			fn = textFootnote;
			this.fontsize = fontsize;
		}
		
		@Override public void draw(Canvas c, CharSequence text, int start, int end, float x, int top, int baseline, int bottom, Paint p)
		{
			p.setColor(Colors.c_text_fnlink);
			drawFootnoteStar(c, p, x, baseline, App.fnpixsize_cm, clicked);
		}

		@Override public SpannableStringBuilder title(BibleTextView v) {return new SpannableStringBuilder("Примечание");}
	}

	/**
	 * Replaces its text with an asterisk half the footnote size wide. A click sets clicked, so the
	 * next draw adds the circle, and opens a popup. Dismissing the popup clears the flag, redraws
	 * the widget and forwards to the caller's listener.
	 */
	private static abstract class IntextLinkSpanBase extends ReplacementSpan implements TextBuilder.ClickableLinkSpan, PopupBuilder.TextViewable
	{
		String fn;
		int fontsize;
		boolean clicked = false;
		
		@Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			return (int) (App.fnpixsize_cm * 0.5f);
		}

		@Override public void unclick() {clicked = false;}

		@Override public boolean click(BibleTextView widget, DialogInterface.OnDismissListener listener)
		{
			clicked = true;
			PopupBuilder.simple(this, (DialogInterface d) ->
			{
				unclick();
				widget.invalidate();

				if (listener != null)
					listener.onDismiss(d);
			}, App.bible(0));

			return true;
		}

		@Override public void setup(BibleTextView v)
		{
			// setup renders fn through TextBuilder into a ClickableText and hands it to the
			// popup's text view at the stored font size.
			TextBuilder.ClickableText tfn = new TextBuilder.ClickableText();
			new TextBuilder(v.bib, 0).processText(tfn, fn, 0, null);
			PopupBuilder.setupTextView(v, tfn, fontsize);
		}		
	}

	/**
	 * Asterisk tied to a footnote index of one Bible, sized from App.vnprecalc().
	 */
	public static class FnLinkSpan extends ReplacementSpan implements TextBuilder.ClickableLinkSpan
	{
		final int fnindex;
		BibleVerse verse;
		Bible bible;
		int versp;
		boolean clicked = false;

		public FnLinkSpan(Bible bible, BibleVerse verse, int versp, int fnindex)
		{
			this.bible = bible;
			this.fnindex = fnindex;
			this.verse = verse;
			this.versp = versp;
		}

		@Override public void draw(Canvas c, CharSequence text, int start, int end, float x, int top, int baseline, int bottom, Paint p)
		{
			p.setColor(Colors.c_text_fnlink);
			drawFootnoteStar(c, p, x, baseline, App.vnprecalc().fnpixsize, clicked);
		}

		@Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			return (int) (App.vnprecalc().fnpixsize * 0.5f);
		}
		
		@Override public void unclick() {clicked = false;}

		@Override public boolean click(BibleTextView widget, DialogInterface.OnDismissListener listener)
		{
			try
			{
				clicked = true;

				// The footnote is loaded on each click and stamped with this span's verse position
				// before the popup shows it.
				Footnote fn = bible.getFootnote(fnindex);
				fn.verp = versp;

				PopupBuilder.simple(fn, (DialogInterface d) ->
				{
					unclick();
					widget.invalidate();

					if (listener != null)
						listener.onDismiss(d);
				}, bible);
			}
			catch (LoadFailException lfe) { clicked = false; }

			return true;
		}
	}

	public static abstract class Filtrator extends Thread
	{
		int tag = 0;
		String[] sa = null;

		/**
		 * Splits the filter on spaces and encodes each token with prepss. Empty results and
		 * duplicates are dropped and the rest sorted, so sa holds unique encoded tokens.
		 */
		Filtrator(String fltrs)
		{
			ArrayList<String> sw = new ArrayList<String>();

			StringTokenizer tk = new StringTokenizer(fltrs, " ");
			StringBuilder sb = new StringBuilder();
			while (tk.hasMoreTokens())
			{
				String t = prepss(sb, tk.nextToken());

				if (t.isEmpty()) continue;

				boolean fnd = false;
				for (String k : sw)
					if (k.equals(t)) { fnd = true; break; }

				if (!fnd) sw.add(t);
			}

			int i = 0;
			sa = new String[sw.size()];
			for (String s : sw)
				sa[i++] = s;

			Arrays.sort(sa);
		}
		
		/**
		 * Sets tag to -1 as a stop request.
		 */
		void stopSearch()
		{
			tag = -1;
		}
	}

	/**
	 * A token starting with a digit is kept only if all of it is digits; otherwise it becomes "".
	 * A token containing any digit is also rejected. Letters map to 0x80 plus their alphabet
	 * offset, so both cases of a letter encode alike; 'ё' becomes U+00A0 and any other char
	 * becomes '='.
	 */
	private static String prepss(StringBuilder sb, String t)
	{
		sb.setLength(0);

		if (!t.isEmpty() && isdig(t.charAt(0)))
		{
			sb.append(t.charAt(0));

			for (int i = 1; i < t.length(); i++)
			{
				char tt = t.charAt(i);
				if (isdig(tt))
					sb.append(tt);
				else
					return "";
			}

			return sb.toString();
		}

		for (int i = 0; i < t.length(); i++)
		{
			int c = t.charAt(i);

			if (isdig((char) c))
				return "";
			if (c == 'ё')
				sb.append('\u00A0');
			else if (c >= 'а' && c <= 'я')
				sb.append((char) (c + 0x80 - 'а'));
			else if (c >= 'А' && c <= 'Я')
				sb.append((char) (c + 0x80 - 'А'));
			else
				sb.append('=');
		}

		return sb.toString();
	}

	/**
	 * Encodes x the way prepss does, dropping the combining acute U+0301 and turning other
	 * non-letters into '?'. It is true only when every filter is a substring. "Мир" encodes to
	 * 0x8C 0x88 0x90, the same as "мир".
	 */
	static boolean match(String x, StringBuilder buff, String[] fltrs)
	{
		buff.setLength(0);
		int len = x.length();

		for (int i = 0; i < len; i++)
		{
			char c = x.charAt(i);
			if (c >= 'а' && c <= 'я')
				buff.append((char) (c + 0x80 - 'а'));
			else if (c >= 'А' && c <= 'Я')
				buff.append((char) (c + 0x80 - 'А'));
			else if (c == 'ё')
				buff.append('\u00A0');
			else if (c != '\u0301')
				buff.append('?');
		}

		for (String flt : fltrs)
			if (buff.indexOf(flt) < 0)
				return false;

		return true;
	}

	/**
	 * Chooses among three word forms by the last digit: 1 uses ids[0], 2..4 uses ids[1], the rest
	 * ids[2]. Exactly 11..14 are forced to ids[2], so 21 uses ids[0], 23 ids[1] and 12 ids[2].
	 */
	private static String makeNiceCount(int n, int... ids)
	{
		String s = String.valueOf(n);
		char n1 = s.charAt(s.length() - 1);

		if (n == 11 || n == 12 || n == 13 || n == 14)
			n1 = '5';

		switch (n1)
		{
		case '1':
			return s + " " + App.gets(ids[0]);
		case '2':
		case '3':
		case '4':
			return s + " " + App.gets(ids[1]);
		default:
			return s + " " + App.gets(ids[2]);
		}
	}
	
	public static String makeNiceDaysCount(int days)
	{
		return makeNiceCount(days, R.string.s_day1, R.string.s_day2, R.string.s_day3);
	}

	public static View setButtonApperance(View v, boolean ofitemmenu)
	{
		// StateListDrawable uses the first entry that matches, so the empty state set, which
		// matches everything, must be added last.
		StateListDrawable bg = new StateListDrawable();
		bg.setExitFadeDuration(200);

		int c1, c2, c3;

		// Item menus always use the lighter colors; the darker set applies only in night mode.
		if (ofitemmenu || !App.settings.nightmode)
		{
			c1 = 0xFF5E767A;
			c2 = 0xFF4E666A;
			c3 = 0xFF6E868A;
		}
		else
		{
			c1 = 0xFF3E565A;
			c2 = 0xFF2E444A;
			c3 = 0xFF4E767A;
		}

		bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(c1));
		bg.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(c2));
		bg.addState(new int[] {}, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { c3, c1 }));

		setBg(v, bg);

		return v;
	}

	public static void setBg(View v, Drawable dr)
	{
		// setBackground exists from API 16; earlier versions use the older setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16)
			v.setBackground(dr);
		else
			v.setBackgroundDrawable(dr);
	}

	public static PopupMenu createPopupMenu(View parent)
	{
		// In night mode the menu style is applied twice, through the wrapped context and as the
		// style resource, so items and the popup window both take it.
		if (App.settings.nightmode)
		{
			ContextThemeWrapper cw = new ContextThemeWrapper(parent.getContext(), R.style.MenuPopupNight);
			return new PopupMenu(cw, parent, 0,   android.R.attr.popupMenuStyle, R.style.MenuPopupNight);
		}
		else
			return new PopupMenu(parent.getContext(), parent);
	}

	/**
	 * Keeps sorted, non-overlapping [a, b) pairs flattened in one int array; rcount counts ints,
	 * two per range. Ranges that overlap or touch are merged on add.
	 */
	public static class RangeArray
	{
		private int[] ranges = new int[16];
		int rcount = 0;

		final void clear()
		{
			rcount = 0;
		}

		private void remove(int i)
		{
			for (int k = i + 2; k < rcount; k++)
				ranges[k - 2] = ranges[k];

			rcount -= 2;
		}

		private void insert(int i, int a, int b)
		{
			// When full, the array grows by 128 ints and the new pair is written while copying
			// around index i.
			if (rcount == ranges.length)
			{
				int[] temp = new int[rcount + 128];

				int p = i;
				System.arraycopy(ranges, 0, temp, 0, p);
				temp[p++] = a;
				temp[p++] = b;

				for (p = i; p < rcount; p++)
					temp[p + 2] = ranges[p];

				rcount += 2;
				ranges = temp;

				return;
			}

			for (int k = rcount - 1; k >= i; k--)
				ranges[k + 2] = ranges[k];

			ranges[i] = a;
			ranges[i + 1] = b;

			rcount += 2;
		}

		/**
		 * Returns true when the new range has been placed: empty, inserted before ranges[i], or
		 * merged. Returns false when ranges[i] ends before a, so the caller moves on.
		 */
		private boolean add(int i, int a, int b)
		{
			int orig_a = ranges[i], orig_b = ranges[i + 1];

			if (b <= a) // not range at all
				return true;

			if (orig_b < a) // skip
				return false;

			if (orig_a > b) // insert and done
			{
				insert(i, a, b);
				return true;
			}

			{
				// The merged range may now reach later ranges, so it is removed and added again.
				// With [1,3) and [5,8), adding (2,6) merges into [1,6), which then meets [5,8) and
				// becomes [1,8).
				int n_a = Math.min(orig_a, a);
				int n_b = Math.max(orig_b, b);
				remove(i);
				add(n_a, n_b);
			}

			return true;
		}

		public final void add(int a, int b)
		{
			for (int i = 0; i < rcount; i += 2)
				if (add(i, a, b))
					return;

			// Reached only when every stored range ends before a, so the new pair goes last.
			insert(rcount, a, b);
		}

		public static interface Handler
		{
			void apply(int a, int b);
		}

		public void forEach(Handler f)
		{
			for (int i = 0; i < rcount; i += 2)
				f.apply(ranges[i], ranges[i + 1]);
		}
	}
	
	/**
	 * Finds every occurrence of the encoded search tokens in display text, encoded as prepss does.
	 * Matches are collected in a RangeArray, so overlaps merge into one background span each.
	 */
	public static class Highliter
	{
	    String[] lastfind;
	    
	    private RangeArray ranges;
	    private int[] matchCounts,
	        matchStarts;
	    
	    public Highliter(String[] lastfind)
	    {
	    	this.lastfind = lastfind;

    		if (ranges == null)
		    	ranges = new RangeArray();

	        matchCounts = new int[this.lastfind.length];
	        matchStarts = new int[this.lastfind.length];
	    }
	    
	    public final void highlite(SpannableStringBuilder x, int hlitecol)
	    {
	    	ranges.clear();

	    	int nf = this.lastfind.length;

	    	for (int i = 0; i < nf; i++)
	    	{
	    		matchCounts[i] = 0;
	    		matchStarts[i] = -1;
	    	}

	    	// lastDigit is the index just after the last digit; a space or comma between two
	    	// digits is skipped, so "1 000" and "1,000" match a token of 1000.
	    	int lastDigit = -100;

	    	for (int i = 0, len = x.length(); i < len; i++)
	    	{
	    		char c = x.charAt(i);
 
	    		// Combining acute, middle dot, right single quote, U+02B9, brackets, asterisk and
	    		// U+2060 are skipped without breaking a match in progress.
	    		if (c == 769 || c == '\u00B7' || c == '\u2019' || c == '\u02B9' || c == ']' || c == '[' || c == '*' || c == 8288)
	    			continue;
	    		
	    		if (lastDigit == i && (c ==' ' || c == ',') && i < x.length() - 1 && isdig(x.charAt(i + 1)))
	    			continue;
	    		
		    	boolean d = false;
		        if (isdig(c))
		        {
		            lastDigit = i + 1;	            
		            d = true;
		        }

	    		int c2 = 0;	    		
    			if (c >= 'а' && c <= 'я')
	    			{d = true; c = (char) (c + 0x80 - 'а'); }
	    		else if (c >= 'А' && c <= 'Я')
	    			{d = true; c = (char) (c + 0x80 - 'А'); }

	    		else if (c == 'ё')
	    			{c  = (char) 160; d = true; c2 = 0x85; }
	    		
	    		// Any other character ends all partial matches.
	    		if (!d)
		    	{
			    	for (int j = 0; j < nf; j++)
			    	{
			    		matchCounts[j] = 0;
			    		matchStarts[j] = -1;
			    	}
		    		continue;
		    	}

		    	for (int j = 0; j < nf; j++)
		    	{
		    		int m_cnt = matchCounts[j];
		    		char lf = this.lastfind[j].charAt(m_cnt);

		    		// On a mismatch the partial match is dropped and the same character is tried
		    		// as the token's first character.
		    		if (lf != c && c2 != lf)
		    			{ d = false;

		    			if (m_cnt > 0)
		    			{
		    				matchCounts[j] = 0;
				    		matchStarts[j] = -1;

				    		lf = this.lastfind[j].charAt(0);
				    		d = lf == c || c2 == lf;
		    			}
		    			}
		    		else
		    			d = true;			    		

		    		if (d)
		    		{
		    			if (matchStarts[j] < 0)
		    				matchStarts[j] = i;

		    			// A full match covers [start, i + 1), including any skipped characters
		    			// inside it.
		    			if ((++matchCounts[j]) == this.lastfind[j].length())
		    			{
		    			    ranges.add(matchStarts[j], i + 1);
		    			    matchCounts[j] = 0;
		    			    matchStarts[j] = -1;
		    			}
		    		}
		    	}
		    }

		    ranges.forEach((int a, int b) ->
	    	{
	    		x.setSpan(new BackgroundColorSpan(hlitecol), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	});	    	
	    }	    
	}

	public static class LoadFailException extends Exception
	{
	}	
	
	/**
	 * Renders a view at a quarter of its size and blurs it with radius 7.5, caching the bitmaps,
	 * matrix and RenderScript objects between calls. The returned bitmap is reused and overwritten
	 * on the next call; a 1080x1920 view gives 270x480.
	 */
	public static class Blurer
	{
	    Bitmap blured, scaled;
	    ScriptIntrinsicBlur theIntrinsic = null;
	    Allocation tmpOut = null;

	    RenderScript renderScript;
	    
	    private static final float BITMAP_SCALE = 0.25f;
	    private static final float BLUR_RADIUS = 7.5f;
	    
	    int swidth = 0, sheight = 0;
	    int vwidth = 0, vheight = 0;
	    
	    Matrix scale;
	    
	    public final Bitmap blur(View x)
	    {
     		int fullWidth, fullHeight;
	   		fullWidth = x.getWidth();
            fullHeight = x.getHeight();
	   		    		
    		// The scale matrix is rebuilt only when the view's size changes.
    		if (scale == null || vwidth != fullWidth || vheight != fullHeight)
	    	{
	            swidth = Math.round(fullWidth * BITMAP_SCALE);
	            sheight = Math.round(fullHeight * BITMAP_SCALE);

	    		scale = new Matrix();
	            vwidth = fullWidth;
	            vheight = fullHeight;

		        float scaleX = (float) swidth / (float) fullWidth;
		        float scaleY = (float) sheight / (float) fullHeight;
		        scale.setScale(scaleX, scaleY);
	    	}
	    	
	    	if (scaled == null || scaled.getWidth() != swidth || scaled.getHeight() != sheight)
		    	scaled = Bitmap.createBitmap(swidth, sheight, Bitmap.Config.ARGB_8888);
	        
        	Canvas src = new Canvas(scaled);
            src.setMatrix(scale);
            x.draw(src);     
	    
            // A new output bitmap clears tmpOut, because that allocation was bound to the old
            // bitmap.
            if (blured == null || blured.getWidth() != swidth || blured.getHeight() != sheight)
            {	    
		        blured = Bitmap.createBitmap(swidth, sheight, Bitmap.Config.ARGB_8888);
		        tmpOut = null;
            }
	        
	        Canvas xx = new Canvas(blured);
	        xx.drawBitmap(scaled, 0, 0, null);

	        if (renderScript == null)
	        {
	            renderScript = RenderScript.create(App.ctx());
	            theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
	            theIntrinsic.setRadius(BLUR_RADIUS);
	        }

	        // The input allocation is made from scaled on every call, since its content changes
	        // with each draw, and it is destroyed once the blur has been copied into blured.
	        Allocation tmpIn = Allocation.createFromBitmap(renderScript, scaled);
	        if (tmpOut == null)
	            tmpOut = Allocation.createFromBitmap(renderScript, blured);
	        theIntrinsic.setInput(tmpIn);
	        theIntrinsic.forEach(tmpOut);
	        tmpOut.copyTo(blured);
	        tmpIn.destroy();
	        
	        return blured;
	    }	    
	}
}
