/*
 * Supplies a footnote popup's title and body. A six-character text starting "^l" is a glossary
 * link whose number combines two hexCvt values at positions 2 and 4, the second shifted left 8
 * bits, and both methods then defer to GlossaryLinkSpan. Other text gets "*" plus the verse
 * reference as title and is laid out through TextBuilder. verp should be set before use, as both
 * methods decode it.
 */
package dranonex.nwassistant;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.popups.PopupBuilder;
import dranonex.nwassistant.spans.ArrowSpan;
import dranonex.nwassistant.spans.SimpleSpans;

public class Footnote implements PopupBuilder.TextViewable
{
	public int verp = 0;
	final String text;
	public Footnote(String t){text=t;}

	@Override
	public SpannableStringBuilder title(BibleTextView ctl)
	{
		if((text.length() == 6) && (text.charAt(0) == '^') && (text.charAt(1) == 'l'))
		{
			int NN = Utils.hexCvt(text, 2) + (Utils.hexCvt(text, 4) << 8);
			SimpleSpans.GlossaryLinkSpan gls = new SimpleSpans.GlossaryLinkSpan(NN);
			SpannableStringBuilder ssb = new SpannableStringBuilder("*");
			ssb.append(Utils.decodeVersp(ctl.bib, verp));
			int pos = ssb.length();
			ssb.append('-').append(gls.title(ctl));
			// The arrow span covers only the '-' appended right after the verse reference.
			ssb.setSpan(new ArrowSpan(true), pos, pos+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return ssb;
		}
		SpannableStringBuilder r = new SpannableStringBuilder("*");
		r.append(Utils.decodeVersp(ctl.bib, verp));
		return r;
	}

	@Override
	public void setup(BibleTextView ctl)
	{
		if((text.length() == 6) && (text.charAt(0) == '^') && (text.charAt(1) == 'l'))
		{
			int NN = Utils.hexCvt(text, 2) + (Utils.hexCvt(text, 4) << 8);
			new SimpleSpans.GlossaryLinkSpan(NN).setup(ctl);
			return;
		}
		TextBuilder.ClickableText ttx = new TextBuilder.ClickableText();
		TextBuilder tb = new TextBuilder(ctl.bib, 0);
		tb.processText(ttx, text, verp, null);
		PopupBuilder.setupTextView(ctl, ttx, App.getSizeFor(App.FF_BIBLE_TEXT));
		}
	}
