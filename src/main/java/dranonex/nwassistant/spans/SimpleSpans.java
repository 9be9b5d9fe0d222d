/*
 * Builds and defines the spans that style and decorate the app's scripture text. The static
 * helpers italic and sela read App.settings flags and pick either one of the custom typeface spans
 * declared below or a stock StyleSpan plus ForegroundColorSpan pair. The link spans share one
 * click protocol: click sets a clicked flag that changes how the span draws, then opens a popup
 * whose dismiss callback clears the flag, invalidates the BibleTextView and forwards to the
 * caller's listener. The replacement spans draw numbers, cross-reference marks and bullets sized
 * from App's precomputed font metrics rather than from the paint.
 */
package dranonex.nwassistant.spans;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.ArrayList;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Bible;
import dranonex.nwassistant.BibleVerse;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.R;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.popups.PopupBuilder;
import dranonex.nwassistant.popups.VersesViewer;

public class SimpleSpans {
	// Rectangle with cut corners around a text of width atl and height top, relative to the baseline
	public static Path makeShape(float atl, float top) {
		// Worked example with atl=60 and top=30: asbot=5, so l=-2, t=-25, r=62, b=2, and the cut
		// is 3; the path visits (-2,-25), (62,-25), (65,-22), (65,2), (62,5), (-2,5), (-5,2),
		// (-5,-22) and ends back at the start, so negative y lies above the baseline.
		float asbot = top * (1.0f / 6.0f);
		float l = -asbot;
		float t = asbot - top;
		float r = atl + asbot;
		float b = asbot - top * 0.1f;
		l = l + top * 0.1f;
		r = r - top * 0.1f;
		Path p = new Path();
		p.moveTo(l,t);
		p.lineTo(r,t);
		// Moving t down by the cut size makes the side edges start below the top corners, which
		// produces the bevel.
		t += top*0.1f;
		p.lineTo(r+top*0.1f,t);
		p.lineTo(r+top*0.1f,b);
		p.lineTo(r,b+top*0.1f);
		p.lineTo(l,b+top*0.1f);
		p.lineTo(l-top*0.1f,b);
		p.lineTo(l-top*0.1f,t);
		p.lineTo(l,t-top*0.1f);
		return p;
	}

	/**
	 * Colour is added only when the caller asks for it and settings.colsqit is also on;
	 * timesitalic chooses one custom span that sets the italic typeface itself, otherwise stock
	 * italic is used. Exclusive-exclusive spans do not grow when text is inserted at either edge.
	 */
	public static void italic(SpannableStringBuilder res, int start, int end, boolean clrized) {
		if (clrized && App.settings.colsqit) {
			if (App.settings.timesitalic)
				res.setSpan(new ItalicColorSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			else {
				res.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				res.setSpan(new ForegroundColorSpan(Colors.c_text_italic), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			if (App.settings.timesitalic)
				res.setSpan(new ItalicSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			else {
				res.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	/**
	 * Same choice as italic, but the sela colour is always applied, whether through SelaSpan or a
	 * separate ForegroundColorSpan.
	 */
	public static void sela(SpannableStringBuilder res, int start, int end) {
		if (App.settings.timesitalic)
			res.setSpan(new SelaSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		else {
			res.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			res.setSpan(new ForegroundColorSpan(Colors.c_text_sela), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	/**
	 * Replaces the covered characters with num2show, drawn by the shared App.pagenums helper; the
	 * width depends only on the number, not on the covered text or the paint.
	 */
	public static class NumberInRectSpan extends ReplacementSpan {
		int num2show;
		/**
		 * Creates App.pagenums on first use and reuses it for every later span, so all instances
		 * share one set of precomputed glyph metrics.
		 */
		static App.TextPrecalc preparevnums(){
			if (App.pagenums == null)
				App.pagenums = new App.TextPrecalc(5);
			return App.pagenums;
		}

		public NumberInRectSpan(int num2show) {
			this.num2show = num2show;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// fm is left untouched, so this span never changes the line's height.
			return preparevnums().width(num2show);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			preparevnums().drawpn(canvas, paint, x, y, num2show);
		}
	}

	/**
	 * Applying the same settings in both measure and draw keeps the laid-out width consistent with
	 * the typeface actually drawn.
	 */
	public static class VerseNumberSpan  extends MetricAffectingSpan{
		@Override
		public void updateDrawState(TextPaint drawState) { apply(drawState); }
		@Override
		public void updateMeasureState(TextPaint textPaint) { apply(textPaint); }

		private static void apply(Paint paint) {
			paint.setTypeface(App.getVerseNumberTypeface());
			paint.setColor(Colors.c_verse_num);
		}
	}

	private static class ItalicSpan  extends MetricAffectingSpan{
		@Override
		public void updateDrawState(TextPaint drawState) { apply(drawState); }
		@Override
		public void updateMeasureState(TextPaint textPaint) { apply(textPaint); }

		private static void apply(Paint paint) {
			paint.setTypeface(App.getItalicTypeface());
		}
	}

	private static class ItalicColorSpan  extends MetricAffectingSpan{
		@Override
		public void updateDrawState(TextPaint drawState) { apply(drawState); }
		@Override
		public void updateMeasureState(TextPaint textPaint) { apply(textPaint); }

		private static void apply(Paint paint) {
			paint.setTypeface(App.getItalicTypeface());
			paint.setColor(Colors.c_text_italic);
		}
	}

	private static class SelaSpan  extends MetricAffectingSpan{
		@Override
		public void updateDrawState(TextPaint drawState) { apply(drawState); }
		@Override
		public void updateMeasureState(TextPaint textPaint) { apply(textPaint); }

		private static void apply(Paint paint) {
			paint.setTypeface(App.getItalicTypeface());
			paint.setColor(Colors.c_text_sela);
		}
	}

	/**
	 * Link to a list of verse ranges; clicking opens a VersesViewer built from them.
	 */
	public static class VersesLinkSpan extends CharacterStyle implements TextBuilder.ClickableLinkSpan{

		int origtr = 0;
		private int btrt = 0;
		public ArrayList<Utils.vrange> verses;
		private boolean clicked = false;

		public VersesLinkSpan(ArrayList<Utils.vrange> verses, int vdpi, int vcount, int btrt) {
			this.verses = verses;
			// Packs vcount into the high 16 bits and vdpi into the low 16 bits; for example,
			// vcount=2 and vdpi=5 give 0x00020005.
			origtr = (vcount<<16)|vdpi;
			this.btrt = btrt;
		}
		@Override
		public void unclick() {
			clicked = false;
		}
		@Override
		public boolean click(BibleTextView btv, DialogInterface.OnDismissListener closed){
			clicked = true;
			VersesViewer vv = new VersesViewer(verses, origtr, btrt);
			// Only subclasses that implement TitleGenerator, such as Xref, supply a title; a plain
			// instance passes null.
			vv.show((this instanceof VersesViewer.TitleGenerator) ? (VersesViewer.TitleGenerator)this : null, dialog -> {
				unclick();
				btv.invalidate();
				if (closed != null)
					closed.onDismiss(dialog);
			});
			return true;
		}

        /**
         * Link colour and fake bold are always applied; the underline appears only while the popup
         * opened by click is showing.
         */
        @Override
		public void updateDrawState(TextPaint drawState) {
			drawState.setColor(Colors.c_text_link);
			drawState.setFakeBoldText(true);
			if(clicked)
				drawState.setUnderlineText(true);
		}
	}

	/**
	 * Starts with an empty verse list and vcount 0, so origtr equals tr, and genTitle can pass it
	 * straight to App.bible.
	 */
	public static class Xref extends VersesLinkSpan implements VersesViewer.TitleGenerator{
		int verp = 0;

		public Xref(int tr) {super(new ArrayList<>(), tr, 0, TextBuilder.BTRT_XREF);}
		@Override
		public SpannableStringBuilder genTitle() {
			Bible b = App.bible(origtr);
			// verp is set by XrefLinkSpan.click before this title is generated.
			String ref = Utils.decodeVersp(b, verp);
			return new SpannableStringBuilder(ref);
		}
	}

	/**
	 * Draws a small cross marker that opens the verse's cross-reference xindex when clicked.
	 */
	public static class XrefLinkSpan extends ReplacementSpan implements TextBuilder.ClickableLinkSpan{
		Bible bible;
		int xindex;
		int verp;
		BibleVerse v;
		boolean clicked = false;

		public XrefLinkSpan(Bible b, BibleVerse v, int verp, int xindex) {
			this.bible = b;
			this.xindex = xindex;
			this.v =v;
			this.verp = verp;
		}
		@Override
		public boolean click(BibleTextView btv, DialogInterface.OnDismissListener closed){
			try {
				clicked = true;
				// The Xref is fetched on every click; if loading fails, the flag is reset and no
				// popup opens, but true is still returned, so the click counts as handled.
				Xref x = v.getXrefs(bible, xindex);
				x.verp = verp;
				x.click(btv, dialog -> {
					unclick();
					btv.invalidate();
					if (closed != null)
						closed.onDismiss(dialog);
				});
			} catch (Utils.LoadFailException e){
				clicked = false;
			}
			return true;
		}

		@Override
		public void unclick() {
			clicked = false;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			float sz = App.vnprecalc().fnpixsize;
			paint.setColor(Colors.c_text_xlink);
			paint.setStrokeWidth(sz *0.0625f);
			// With sz=34 the cross is centred at (x+8.5, y-20) with arms 8.5 long and a stroke
			// 2.125 wide; one vertical line and one horizontal line.
			canvas.drawLine(x+0.25f*sz, y-0.58823529F*sz+sz*0.25f, x+0.25f*sz, y-0.58823529F*sz-sz*0.25f, paint);
			canvas.drawLine(x+0.25f*sz-sz*0.25f, y-0.58823529F*sz, x+0.25f*sz+sz*0.25f, y-0.58823529F*sz, paint);
			if (clicked) {
				paint.setColor(Colors.c_click_circle);
				// An alpha of 30 out of 255 makes the highlight circle, of radius sz, mostly
				// transparent.
				paint.setAlpha(30);
				canvas.drawCircle(x+0.25f*sz, y-0.58823529F*sz, sz, paint);
			}
		}
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// Half the font pixel size, for example 17 for 34, so the cross centre at 0.25*sz sits
			// in the middle of the span.
			return (int)(App.vnprecalc().fnpixsize * 0.5f);
		}
	}

	/**
	 * Opens a popup for glossary entry gi, titled from the entry's second line and filled with the
	 * rest of the entry.
	 */
	public static class GlossaryLinkSpan extends CharacterStyle implements TextBuilder.ClickableLinkSpan, PopupBuilder.TextViewable{
		boolean clicked = false;
		int gi;

		public GlossaryLinkSpan(int gi) { this.gi = gi; }

		@Override
		public void unclick() {
			clicked = false;
		}
		@Override
		public boolean click(BibleTextView btv, DialogInterface.OnDismissListener closed){
			clicked = true;
			PopupBuilder.simple(this, dialog -> {
				unclick();
				btv.invalidate();
				if (closed != null)
					closed.onDismiss(dialog);
			}, btv.bib);
			return true;
		}

		@Override
		public SpannableStringBuilder title(BibleTextView tv) {
			try {
				String item = tv.bib.getGlossaryItem(gi);
				// Takes the text between the first and second newline; for example, "A\nB\nC"
				// gives propsnl=2 and propnl=3, which selects "B".
				int propsnl = item.indexOf('\n') + 1;
				int propnl = item.indexOf('\n', propsnl);
				TextBuilder.ClickableText txt = new TextBuilder.ClickableText();
				txt.appendWithSpecialWords(tv.bib, item.substring(propsnl, propnl));
				return txt;
			} catch (Utils.LoadFailException ignored) {}
			return new SpannableStringBuilder();
		}

		@Override
		public void setup(BibleTextView tv) {
			TextBuilder.ClickableText txt = new TextBuilder.ClickableText();
			try {
				String item = tv.bib.getGlossaryItem(gi);
				int propsnl = item.indexOf('\n') + 1;
				propsnl = item.indexOf('\n', propsnl) + 1;
				char c = item.charAt(propsnl);
				if (c != '\u2001')
					txt.append('\u2001');
				(new TextBuilder(tv.bib, TextBuilder.BTRT_GLOSSARY)).processText(txt, item, propsnl, item.length(), 0, null);
			} catch (Utils.LoadFailException ignored) {}
			// This still runs when loading fails, so the popup shows whatever text was built,
			// possibly none.
			PopupBuilder.setupTextView(tv, txt, "sans-serif-light", App.getSizeFor(6), false);
		}

		@Override
		public void updateDrawState(TextPaint drawState) {
			drawState.setColor(Colors.c_text_link);
			drawState.setFakeBoldText(true);
			if (clicked)
				drawState.setUnderlineText(true);
		}
	}

	/**
	 * The popup shows artname centred and a button that hands url to an ACTION_VIEW intent.
	 */
	public static class ExternalLinkSpan extends CharacterStyle implements TextBuilder.ClickableLinkSpan, PopupBuilder.TextViewable{
		String artname;
		final String url;
		private boolean clicked = false;

		public ExternalLinkSpan(String url, String artname) {
			this.url = url;
			this.artname = artname;
		}
		@Override
		public void unclick() {
			clicked = false;
		}
		@Override
		public boolean click(BibleTextView btv, DialogInterface.OnDismissListener closed){
			clicked = true;
			PopupBuilder.simple(this, dialog -> {
				unclick();
				btv.invalidate();
				if (closed != null)
					closed.onDismiss(dialog);
			}, btv.bib);
			return true;
		}

		@Override
		public Pair<String, Integer> button() {
			return new Pair<>(App.gets(R.string.s_popup_external), 0);
		}

		@Override
		public void buttonPress(TextView tw, View btv) {
			// Links prefixed with "base64=" carry a Base64-encoded URL
			if (url.startsWith("base64=")) {
				// substring(7) drops the seven-character "base64=" prefix; the decoded bytes
				// become a String in the platform default charset.
				byte[] d = Base64.decode(url.substring(7), Base64.DEFAULT);
				String decodedUrl = new String(d);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
				tw.getContext().startActivity(browserIntent);
			} else {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				tw.getContext().startActivity(browserIntent);
			}
		}

		@Override
		public SpannableStringBuilder title(BibleTextView btv) {
			return new SpannableStringBuilder(App.gets(R.string.s_popup_externallink));
		}

		@Override
		public void setup(BibleTextView tv) {
			TextBuilder.ClickableText txt = TextBuilder.makeCentered(artname);
			float textSize = MainActivity.modeFontSize();
			// The top padding equals one line of the mode font size, in pixels.
			int padt = (int)Utils.SpToPix(textSize);
			tv.setPadding(Utils.const_dp2pix5, padt, Utils.const_dp2pix5, 0);
			tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			tv.setTextSize(textSize);
			tv.setText(txt);
		}

		@Override
		public void updateDrawState(TextPaint drawState) {
			drawState.setColor(Colors.c_text_link);
			drawState.setFakeBoldText(true);
			if(clicked)
				drawState.setUnderlineText(true);
		}
	}

	/**
	 * Draws a filled dot; in zero-width mode it takes no space and draws to the left of its
	 * position.
	 */
	public static class BulletSpan extends ReplacementSpan {
		boolean zerowidth = false;

		public BulletSpan() { }
		public BulletSpan(boolean zw) { zerowidth = zw; }

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (zerowidth)
				return 0;
			return (int)(App.fnpixsize_cm * 0.5f);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			// With fnpixsize_cm=40, the radius is 6 and the width is 20; a normal dot is centred
			// at x+6, a zero-width dot at x-14, as if a normal bullet had started 20 pixels
			// earlier.
			float sz = App.fnpixsize_cm * 0.15f;
			float pix;
			if (zerowidth)
				pix = x + sz - (App.fnpixsize_cm * 0.5f);
			else
				pix = x + sz;
			// The dot's vertical centre sits half a radius above the midpoint of the line.
			canvas.drawCircle(pix, (top + bottom - sz)*0.5f, sz, paint);
		}
	}
}
