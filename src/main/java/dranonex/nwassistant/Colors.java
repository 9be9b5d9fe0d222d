/*
 * Holds the app's palette as static ints and rebuilds it from the chosen mode color and the
 * background. recalcColors does nothing unless dirty_colors is set; it resets fixed base colors,
 * derives the mode colors through one neural net, adapts each base color to the background through
 * a second net, then clears the flag. set_mode_color stores a new mode color, marks the palette
 * dirty and recalculates at once. Each net is loaded from a raw resource on first use and kept.
 */
package dranonex.nwassistant;

import android.graphics.Color;

import java.io.DataInputStream;
import java.io.InputStream;

import ru.nn2.net.FeedForwardNN;
import ru.nn2.net.NeuronNet;

public class Colors
{
	public static int c_accent;
	public static int c_highlite;//выделение пунктов списков и селекшона
	public static int c_dark;//затемнение
	public static int c_dialog_title;
	public static int c_mode_bg;
	public static int c_mode_main;
	public static int c_text_on_main;
	public static int c_text_on_main_inactive;
	public static int c_buttons;
	public static int c_text_trname;
	public static int c_click_circle;
	public static int c_text_zam;
	public static int c_text_link;
	public static int c_text_fnlink;
	public static int c_text_xlink;
	public static int c_hline;//для горизонтальной линии
	public static int c_text_gotolink;
	public static int c_verse_num;
	public static int c_verse_num_rect;
	public static int c_verse_num_inv;
	public static int c_verse_highlite;
	public static int c_verse_bookmarked;
	public static int c_text_italic;
	public static int c_text_sqbr;
	public static int c_text_alt;
	public static int c_text_sela;
	public static int c_text_comment;//цвет комментариев
	public static int[] c_mark_verse;
	public static int c_text_superscription;
	public static int c_song_num;
	public static int c_chorus_text;
	public static int c_chorus_shade;
	private static int c_initial_main;

	/**
	 * Starts true so the first recalcColors call builds the palette.
	 */
	static boolean dirty_colors = true;

	/**
	 * Reads the low byte as R and bits 16..23 as B and writes each back to the same place, keeping
	 * alpha. For m above 1, if any channel exceeds 255, each overflowing channel becomes value
	 * minus 255 and the rest become 0: 0xFF808080 times 2.5 gives 320 per channel, so 0xFF414141.
	 */
	public static int multiplyColor(int F, float m)
	{
		int r, g, b;
		float R = ((float) (F & 0xFF)) * m;
		float G = ((float) ((F >> 8) & 0xFF)) * m;
		float B = ((float) ((F >> 16) & 0xFF)) * m;
		if(m <= 1)
		{
			r = Math.round(R);
			g = Math.round(G);
			b = Math.round(B);
			}
		else
		{
			boolean carry = false;
			r = Math.round(R);
			if(r > 255)
				carry = true;
			g = Math.round(G);
			if(g > 255)
				carry = true;
			b = Math.round(B);
			if(b > 255)
				carry = true;
			if(carry)
			{
				if(r > 255)
					r -= 255;
				else
					r = 0;
				if(g > 255)
					g -= 255;
				else
					g = 0;
				if(b > 255)
					b -= 255;
				else
					b = 0;
				}
			}
		return (F & 0xFF000000) | (b << 16) | (g << 8) | r;
		}

	public static int makeDarkerColor(int color)
	{
		return multiplyColor(color, 0.8f);
		}

	private static int getGrayscale(int F)
	{
		float Y, B, G, R;//No alpha
		B = Color.blue(F);
		G = Color.green(F);
		R = Color.red(F);
		Y = (B + G + R) * (1.0f / 3.0f);
		return Math.round(Y);
		}

	/**
	 * Picks black or white text for background F from a weighted luma, keeping F's alpha: pure
	 * blue 0xFF0000FF gives 255*0.0722, about 18.4, below 128, so white.
	 */
	public static int makeTextColor(int F)
	{
		float Y, B, G, R;//No alpha
		B = (float) Color.blue(F) * 0.0722f;
		G = (float) Color.green(F) * 0.5152f;
		R = (float) Color.red(F) * 0.2126f;
		Y = B + G + R;//Y - luma
		if(Y < 128.0f)
			return F | 0x00FFFFFF;//Set to white
		else
			return F & (~0x00FFFFFF);//Set to black
		}

	/**
	 * Alpha is always forced to 0xFF; M of 0 yields C1 and M of 1 yields C2.
	 */
	public static int lerpColor(int C1, int C2, float M)
	{
		float SM0r = ((float)((C1>>16)&0xFF)) * (1.0f - M);
		float SM0g = ((float)((C1>>8)&0xFF)) * (1.0f - M);
		float SM0b = ((float)(C1&0xFF)) * (1.0f - M);
		int r = Math.round(SM0r + (float)((C2>>16)&0xFF) * M);
		int g = Math.round(SM0g + (float)((C2>>8)&0xFF) * M);
		int b = Math.round(SM0b + (float)(C2&0xFF) * M);
		return (0xFF000000) | (r << 16) | (g << 8) | b;
		}

	/**
	 * blend is a 0..255 weight mapped to 0..1, so 255 returns c2.
	 */
	public static int blend(int c1, int c2, int blend)
	{
		return lerpColor(c1, c2, (float)blend * (1.0f / 255.0f));
		}

	/**
	 * Takes three consecutive doubles from offset as R, G, B, each expected in 0..1.
	 */
	private static int colfromdbl(double[] dock, int offset)
	{
		return (0xFF000000)
				| (int) (Math.round(dock[offset] * 255.0) << 16)
				| (int) (Math.round(dock[offset + 1] * 255.0) << 8)
				| (int) (Math.round(dock[offset + 2] * 255.0));
		}

	private static void convertColorToDoubles(int clr, double[] out, int offset)
	{
		out[offset] = (double) Color.red(clr) * (1.0 / 255.0);
		out[offset + 1] = (double) Color.green(clr) * (1.0 / 255.0);
		out[offset + 2] = (double) Color.blue(clr) * (1.0 / 255.0);
		}

	/**
	 * d of 0 gives the full black-or-white text color for the background, d of 1 the background
	 * itself.
	 */
	public static int makeGrayTextColor(float d) // 0..1
	{
		return lerpColor(makeTextColor(Colors.c_mode_bg), Colors.c_mode_bg, d);

		}

	private static NeuronNet colnet;
	private static NeuronNet modenet;

	/**
	 * The net takes seven inputs, background RGB, color RGB, then 1 for graphics or 0 for text,
	 * and its first three outputs form the adapted color.
	 */
	private static int calcColorOnBg(int bgclr, int clr, boolean graphics)
	{
		double[] colseq = new double[7];//input seq
		convertColorToDoubles(bgclr, colseq, 0);
		convertColorToDoubles(clr, colseq, 3);
		colseq[6] = graphics ? 1.0 : 0.0;

		double[] res = colnet.process(colseq);

		return colfromdbl(res, 0);
		}

	public static int calcColorOnBg(int clr, boolean graphics)
	{
		return calcColorOnBg(c_mode_bg, clr, graphics);
		}

	static void set_mode_color(int mode_color)
		{
		c_initial_main = mode_color;
		dirty_colors = true;
		recalcColors();
		}

	/**
	 * Loads the mode net once; an exception while loading is caught and ignored, leaving the net
	 * as constructed.
	 */
	static void recalc_mode_colors(boolean nightMode)
	{
		if(modenet == null)
		{
			modenet = new FeedForwardNN();
			try
			{
				InputStream ins = App.ctx().getResources().openRawResource(R.raw.cb0);
				modenet.load(new DataInputStream(ins));
				ins.close();
				}
			catch(Exception ex)
			{
				}
			}
		//background color
		c_buttons = c_mode_main = c_initial_main;

		// The background is black only when night mode is on in settings and nightMode is false;
		// otherwise it is the configured bg_c.
		c_mode_bg = ((nightMode==false) && App.settings.nightmode)?
			0xFF000000
			:
			App.settings.bg_c;

		if(App.settings.nightmode)
		{
			// In night mode a bright main color, average gray above 80, is cut to 30% with buttons
			// at 80%; a dim one keeps main and gets buttons with HSV value raised by half, capped
			// at 1.
			if(getGrayscale(c_mode_main) > 80)
			{
				c_buttons = makeDarkerColor(c_mode_main);
				c_mode_main = multiplyColor(c_mode_main, 0.3f);
				}
			else
			{
				float[] hsv = new float[3];
				Color.colorToHSV(c_mode_main, hsv);
				hsv[2] *= 1.5f;
				if(hsv[2] > 1.0f)
					hsv[2] = 1.0f;
				c_buttons = Color.HSVToColor(hsv);
				}
			}

		//recalc from mode_color
		double[] colseq = new double[3];//input seq
		convertColorToDoubles(c_mode_main, colseq, 0);

		// The mode net maps main RGB to four colors at output offsets 0, 3, 6 and 9.
		double[] res = modenet.process(colseq);

		c_accent = colfromdbl(res, 0);
			//3 select, 6 on main, 9 title
		c_highlite = colfromdbl(res, 3);
		c_text_on_main = colfromdbl(res, 6);
		c_dialog_title = colfromdbl(res, 9);

		// Text on the main color is snapped to pure white or black by average gray.
		if(getGrayscale(c_text_on_main)>128)
			c_text_on_main = 0xFFFFFFFF;
		else
			c_text_on_main = 0xFF000000;

		// The click circle is blue on light backgrounds and white on dark ones.
		if(getGrayscale(c_mode_bg)>128)
			c_click_circle = 0xFF0000FF;
		else
			c_click_circle = 0xFFFFFFFF;

		c_text_on_main_inactive=lerpColor(c_text_on_main, c_mode_main, 0.3f);

		float[] hsv = new float[3];
		Color.colorToHSV(c_mode_main, hsv);
		hsv[2] *= 0.8;
		c_dark = Color.HSVToColor(hsv);
		}

	/**
	 * Loads the color net once, ignoring load exceptions, then sets fixed base colors;
	 * c_mark_verse is a fresh array each time.
	 */
	private static void init_static_colors()
	{
		if(colnet == null)
		{
			colnet = new FeedForwardNN();
			try
			{
				InputStream ins = App.ctx().getResources().openRawResource(R.raw.cb1);
				colnet.load(new DataInputStream(ins));
				ins.close();
			}
			catch(Exception ex)
			{
				}
			}

		c_text_trname = 0xFF902040;
		c_text_zam = 0xFF9A556A;
		c_text_link = 0xFF0000FF;
		c_text_fnlink = 0xFFFF3000;//orange
		c_text_xlink = 0xFF008000;//darkgreen
		c_text_gotolink = 0xFF009090;
		c_verse_num = 0xFF000081;
		c_verse_num_rect=c_verse_num;
		c_verse_num_inv = 0xFFFFFFFF;//see makeTextColor(c_verse_num_rect);
		c_text_italic = 0xFF3F003F;
		c_text_sqbr = 0xFF3F505F;
		c_text_comment = 0xFF702000;
		c_text_superscription = 0xFF512DA8;
		c_verse_highlite = 0xFFC0E7E5;
		c_verse_bookmarked = 0xFFE1F4F3;
		c_song_num = 0xFF55550E;
		c_chorus_text = 0xFF345953;
		c_chorus_shade = 0xFFEEEEEE;
		c_mark_verse = new int[]
				{
						0xFFFFC2C2,		// красный
						0xFF94FF94,		// зелёный
						0xFF80D2FF,		// голубой
						0xFFFFFF00,		// жёлтый
						0xFFFFB8FF,		// розовый
						0xFF30FFFF,		// бирюзовый
						};
		}

	public static void recalcColors()
	{
		if(!dirty_colors)
			return;

		// Must come first: the calcColorOnBg calls below overwrite these colors in place, so
		// without the reset a second pass would adapt values already adapted.
		init_static_colors();

		recalc_mode_colors(false);

		// fg is black or white for the background; c_text_alt and c_text_sela fade it 30% and 50%
		// toward the background.
		int fg = makeTextColor(c_mode_bg);

		c_text_trname = calcColorOnBg(c_text_trname, false);
		c_text_zam = calcColorOnBg(c_text_zam, false);
		c_text_link = calcColorOnBg(c_text_link, false);
		c_text_fnlink = calcColorOnBg(c_text_fnlink, false);
		c_text_xlink = calcColorOnBg(c_text_xlink, false);
		c_hline = calcColorOnBg(Color.GRAY, false);
		c_text_gotolink = calcColorOnBg(c_text_gotolink, false);
		c_verse_num = calcColorOnBg(c_verse_num, false);
		// Filled shapes such as the number rectangle and verse highlights pass graphics=true; text
		// colors pass false.
		c_verse_num_rect = calcColorOnBg(c_verse_num_rect, true);
		c_verse_highlite = calcColorOnBg(c_verse_highlite, true);
		c_verse_bookmarked = calcColorOnBg(c_verse_bookmarked, true);

		// Derived after the rectangle color is adapted, so the number contrasts with the adapted
		// fill.
		c_verse_num_inv = makeTextColor(c_verse_num_rect);

		c_text_italic = calcColorOnBg(c_text_italic, false);
		c_text_sqbr = calcColorOnBg(c_text_sqbr, false);

		c_text_alt = lerpColor(fg, c_mode_bg, 0.3f);
		c_text_sela = lerpColor(fg, c_mode_bg, 0.5f);

		c_text_comment = calcColorOnBg(c_text_comment, false);
		c_song_num = calcColorOnBg(c_song_num, false);
		c_chorus_text = calcColorOnBg(c_chorus_text, false);

		// The shade is the adapted chorus text color moved 90% of the way to the background.
		c_chorus_shade = lerpColor(c_chorus_text, c_mode_bg, 0.9f);

		c_text_superscription = calcColorOnBg(c_text_superscription, false);

		for(int i = 0; i < c_mark_verse.length; i++)
		{
			c_mark_verse[i] = calcColorOnBg(c_mark_verse[i], true);
			}

		dirty_colors = false;
		}
	}
