/*
 * Represents one verse as a text span: it holds the verse's marked-up text, a packed verse
 * position verp and an options bit set, and draws only the verse number in place of the span's own
 * characters. The constructor prepares the text once by inserting a verse-number tag after any
 * leading label tags and turning each + and * into a "^" tag. appendText later feeds that text,
 * whole or cut at the "^|" mark, through TextBuilder.processText. Clicking sets a flag that draw
 * passes on so the number renders as clicked, opens a viewer for the verse, and the viewer's
 * dismissal clears the flag again.
 */
package dranonex.nwassistant;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.popups.VersesViewer;
import dranonex.nwassistant.spans.SimpleSpans;

public class BibleVerse extends ReplacementSpan implements TextBuilder.ClickableLinkSpan
{
	/**
	 * Cross-reference lists packed one block per fragment; getXrefs reads the layout.
	 */
	private byte[] xrefData = null;
	/**
	 * Bit set read by the accessors below: bit 1 alt, bit 2 new line, bits 8..21 footnote offset,
	 * 0x20000000 clicked, and 0x40000000 puts an indent before the verse number.
	 */
	private int options = 0;
	public int verp = 0;
	/**
	 * Soft cache of the search text; once the GC clears it, the next getSearchText rebuilds it.
	 */
	private SoftReference<String> searchText = null;
	public final String text;

	public BibleVerse(int avp)
	{
		verp = avp;
		text = "";
	}

	public BibleVerse(int avp, StringBuilder t, int o, byte[] ed)
	{
		verp = avp;
		options = o;
		xrefData = ed;

		// skip leading label tags
		int i;
		// t must hold at least two characters, as the first two are read unconditionally. A "^-"
		// prefix is skipped as two characters, or up to the first "}" when "^c" follows it; a "^="
		// prefix is skipped up to the first "}".
		if ((t.charAt(0) == '^') && (t.charAt(1) == '-'))
		{
			if ((t.charAt(2) == '^') && (t.charAt(3) == 'c'))
				i = t.indexOf("}") + 1;
			else
				i = 2;
		}
		else
			i = 0;
		if ((t.charAt(0) == '^') && (t.charAt(1) == '='))
			i = t.indexOf("}") + 1;
		// A "^<" tag at the current position is skipped up to the first ">" in the whole text.
		if ((t.charAt(i) == '^') && (t.charAt(i + 1) == '<'))
			i = t.indexOf(">") + 1;
		// After a "^p" tag the number goes behind it, so the paragraph tag stays first.
		if ((t.charAt(i) == '^') && (t.charAt(i + 1) == 'p'))
			t.insert(i + 2, verseNumTag());// verse number, after skipping
		else if ((options & 0x40000000) != 0)
			t.insert(i, "\u2001^N");// indent and verse number
		else
			t.insert(i, verseNumTag());// verse number
		// replace marks
		replaceAllIn(t, "+", "^+", 0);
		replaceAllIn(t, "*", "^*", 0);
		text = t.toString();
	}

	@Override
	public void unclick()
	{
		options &= ~0x20000000;
	}

	@Override
	public boolean click(BibleTextView tv, DialogInterface.OnDismissListener cl)
	{
		// The flag is read by isClicked, which draw passes to drawvn.
		options |= 0x20000000;
		final int T = tv.bib.trn;
		// результат - просто показ нужного стиха
		ArrayList<Utils.vrange> srefs = new ArrayList<Utils.vrange>();
		// A single-verse range built from verp; the content supplier below decodes the same verp
		// against the translation captured in T.
		srefs.add(new Utils.vrange(verp));
		final VersesViewer bvt = new VersesViewer(srefs, T, 0);
		bvt.show(() ->
		{
			Bible B = App.bible(T);// bible
			return new SpannableStringBuilder(Utils.decodeVersp(B, verp));
		}, new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface di)
			{
				// Clearing the flag and invalidating the view restores the normal number look
				// before the caller's listener runs.
				unclick();
				tv.invalidate();
				if (cl != null)
					cl.onDismiss(di);
			}
		});
		return true;
	}

	/**
	 * On OutOfMemoryError it requests a GC and retries once; if the retry also fails it returns an
	 * empty string without caching it, so a later call tries again.
	 */
	private String buildSearchText(Bible B, boolean retry)
	{
		try
		{
			StringBuilder b = new StringBuilder();
			TextBuilder.makeSearchText(b, text, 0, -1, B);
			String r = b.toString();
			searchText = new SoftReference<String>(r);
			return r;
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
			return retry ? buildSearchText(B, false) : "";
		}
	}

	public final String getSearchText(Bible B)
	{
		if (searchText == null)
			return buildSearchText(B, true);
		String st = searchText.get();
		if (st == null)
			return buildSearchText(B, true);
		return st;
	}

	/**
	 * Each fragment block is a count byte followed by that many 16-bit little-endian entries, so
	 * skipping one advances 2*count+1 bytes. A positive entry starts a new range at
	 * findVerse(entry); a zero or negative one sets the end of the previous range to
	 * findVerse(-entry). The high byte is not masked, so it is sign-extended: bytes 05 FF give
	 * 0x05 | 0xFFFFFF00 = -251, closing the last range at findVerse(251).
	 */
	public final SimpleSpans.Xref getXrefs(Bible B, int fragment) throws Utils.LoadFailException
	{
		SimpleSpans.Xref r = new SimpleSpans.Xref(B.trn);
		int offset = 0;
		while (fragment > 0)
		{// пер-е до нужного
			offset += (xrefData[offset] & 0xFF) * 2 + 1;
			fragment--;
		}
		// списки
		int lcount = xrefData[offset++] & 0xFF, l;//count range is 0..255
		while (lcount > 0)
		{
			l = (xrefData[offset] & 0xFF) | (xrefData[offset + 1] << 8);
			if (l > 0)
				r.verses.add(new Utils.vrange(B.findVerse(l)));
			else
				r.verses.get(r.verses.size() - 1).verp_r = B.findVerse(-l);
			lcount--;
			offset += 2;
		}
		return r;
	}

	private static void replaceAllIn(StringBuilder t, String find, String replace, int start_from)
	{
		int offset = start_from;
		while (true)
		{
			offset = t.indexOf(find, offset);
			if (offset < 0)
				break;
			t.replace(offset, offset + find.length(), replace);
			// Searching resumes after the inserted text, so a replacement that contains the
			// searched string, like "^+" for "+", is not matched again.
			offset += replace.length();
		}
	}

	/**
	 * Returns Colors.c_verse_highlite when this verse's book and chapter equal App.highliteVerse
	 * and its verse number lies in vid1..vid2 inclusive, else 0.
	 */
	public final int highliteColor()
	{
		int vnum = Utils.decodeVerspV(verp);
		if (vnum >= App.highliteVerse.vid1 && vnum <= App.highliteVerse.vid2
				&& (App.highliteVerse.bid == Utils.decodeVerspB(verp) && App.highliteVerse.cid == Utils.decodeVerspC(verp)))
			return Colors.c_verse_highlite;
		else
			return 0;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{
		int vnum = Utils.decodeVerspV(verp);
		// Side effect: records the highest verse number drawn in the selected chapter and its top
		// coordinate in App.max_verse and App.max_verse_height.
		if ((vnum > App.max_verse) && (App.selectedChapter == Utils.decodeVerspC(verp)))
		{
			App.max_verse = vnum;
			App.max_verse_height = top;
		}
		App.vnprecalc().drawvn(canvas, paint, x, y, vnum, isClicked());
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
	{
		int vnum = Utils.decodeVerspV(verp);
		// Measured through the same App.vnprecalc() helper that draw uses, so width and drawing
		// come from one source.
		return App.vnprecalc().width(vnum);
	}

	public final int fnOffset()
	{
		// Example: options 0x00012345 shifted right 8 is 0x123, masked to 14 bits stays 0x123
		// (291).
		return (options >> 8) & 0x3FFF;
	}

	public final boolean isAlt()
	{
		return (options & 2) != 0;
	}

	public final boolean isNewLine()
	{
		return (options & 4) != 0;
	}

	public final boolean isClicked()
	{
		return (options & 0x20000000) != 0;
	}

	private static String verseNumTag()
	{
		// U+2060 is the Unicode word joiner, which forbids a line break right after the number
		// tag.
		if (App.is2060)
			return "^N\u2060";
		return "^N";
	}

	/**
	 * A non-null r replaces the "^N" tag, kept after a leading "^p"; vs below zero keeps the part
	 * before "^|" plus " ...", above zero "... " plus the part after it, and zero or no "^|" keeps
	 * everything. Example: text "^Nabc^|def", r "R", vs -1 gives "Rabc ...". With empty text r
	 * alone is used.
	 */
	public final void appendText(TextBuilder tb, TextBuilder.ClickableText ctx, String r, int vs)
	{
		String t = r;

		if (r != null)
		{
			String tmptxt = null;

			if (vs < 0)
			{
				int po = text.indexOf("^|");
				if (po >= 0)
				{
					int pn = text.indexOf("^N");
					if ((pn >= 2) && (text.charAt(pn - 2) == '^') && (text.charAt(pn - 1) == 'p'))
					{
						//after verse number
						tmptxt = text.substring(pn - 2, pn) + r + text.substring(pn + 2, po) + " ...";
					}
					else
						tmptxt = r + text.substring(pn + 2, po) + " ...";
				}
			}
			else if (vs > 0)
			{
				int po = text.indexOf("^|");
				if (po >= 0)
				{
					tmptxt = r + "... " + text.substring(po + 2);
				}
			}

			if (text.length() > 0)
			{
				if (tmptxt == null)
				{
					int pn = text.indexOf("^N");
					if ((pn >= 2) && (text.charAt(pn - 2) == '^') && (text.charAt(pn - 1) == 'p'))
					{
						//after verse number
						t = text.substring(pn - 2, pn) + r + text.substring(pn + 2);
					}
					else
						t = r + text.substring(pn + 2);
				}
				else
					t = tmptxt;
			}
			else if (tmptxt != null)
				t = tmptxt;
		}
		else
		{
			// Without r the text goes straight to processText in pieces; for vs above zero the
			// part up to and including "^N" is kept so the number precedes the ellipsis.
			if (vs < 0)
			{
				int po = text.indexOf("^|");
				if (po >= 0)
				{
					tb.processText(ctx, text.substring(0, po), verp, this);
					ctx.append(" ...");
					return;
				}
			}
			else if (vs > 0)
			{
				int po = text.indexOf("^|");
				if (po >= 0)
				{
					int pn = text.indexOf("^N");
					tb.processText(ctx, text.substring(0, pn + 2), verp, this);
					ctx.append(" ... ");
					tb.processText(ctx, text.substring(po + 2), verp, this);
					return;
				}
			}

			// Empty text still yields a bare verse-number tag.
			if (text.length() > 0)
			{
				tb.processText(ctx, text, verp, this);
				return;
			}
			else
				t = "^N ";
		}

		tb.processText(ctx, t, verp, this);
	}

}
