/*
 * Renders one chapter into a `BibleTextView`. For one book under book order 0, it first adds a
 * centered heading at five fixed chapters. It then adds either a centered bold header or, when a
 * span is supplied, a two-space placeholder carrying that span. Finally every verse is appended
 * through `TextBuilder`, with flags taken from settings and the caller. It returns the header
 * string, or null when the chapter lies too far from the tab about to be shown.
 */
package dranonex.nwassistant;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import dranonex.nwassistant.TextBuilder.ClickableText;
import dranonex.nwassistant.ctls.BibleTextView;

public class BibleChapter {
	public BibleVerse[] verses;
	/**
	 * 1-based chapter number.
	 */
	private final int id;

	public BibleChapter(int i, int n) {
		id = i;
		verses = new BibleVerse[n];
	}

	public String setupTextView(BibleTextView textview, Bible bible, BibleBook book, boolean showLnkEx, Object span) {
		String header = null;
		int lh = 0;

		textview.bib = bible;
		// Only chapters within one of the target tab are rendered. For `willBeTabindex` 5, that
		// means chapter ids 5, 6 and 7; the others return null and set no text.
		if (App.willBeTabindex >= 0) {
			int diff = Math.abs(App.willBeTabindex - (id - 1));
			if (diff > 1)
				return null;
		}

		App.setupFont(textview, App.FF_BIBLE_TEXT|App.FF_APPLY_FACE|App.FF_APPLY_SIZE|App.FF_APPLY_SPACING);
		ClickableText tx = new ClickableText();
		if (bible.bot == 0 && book.id == 19) {
			// Uses the translation's own heading strings when present, otherwise the built-in
			// PSRANGE constants.
			if (bible.strings != null && bible.strings[Bible.S_NWT_PSALM1] != null) {
				switch (id) {
				case 1:
					tx.append(bible.strings[Bible.S_NWT_PSALM1]);
					break;
				case 42:
					tx.append(bible.strings[Bible.S_NWT_PSALM2]);
					break;
				case 73:
					tx.append(bible.strings[Bible.S_NWT_PSALM3]);
					break;
				case 90:
					tx.append(bible.strings[Bible.S_NWT_PSALM4]);
					break;
				case 107:
					tx.append(bible.strings[Bible.S_NWT_PSALM5]);
					break;
				}
			} else {
				switch (id) {
				case 1:
					tx.append(Bible.PSRANGE1);
					break;
				case 42:
					tx.append(Bible.PSRANGE2);
					break;
				case 73:
					tx.append(Bible.PSRANGE3);
					break;
				case 90:
					tx.append(Bible.PSRANGE4);
					break;
				case 107:
					tx.append(Bible.PSRANGE5);
					break;
				}
			}
			if (tx.length() > 0) {
				tx.setSpan(new RelativeSizeSpan(1.25f), 0, tx.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tx.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, tx.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				tx.makeHline();
				// `lh` is the heading's length, so the header spans below start after it.
				lh = tx.length();
			}
		}

		// A one-chapter book gives "Name 1–N"; otherwise the form is "Name C:1–N", where N is the
		// number of verses.
		if (book.numchaps == 1) {
			header = bible.bib_names[book.id - 1] + " 1" + '\u2013' + verses.length;
		} else {
			header = bible.bib_names[book.id - 1] + " " + id + ":1" + '\u2013' + verses.length;
		}
		RelativeSizeSpan r;
		// With a span, the header text is not shown but is still returned. The caller's span
		// covers the second space, and the size span covers both spaces.
		if (span != null) {
			tx.append("  ").append("\n");
			tx.setSpan(span, lh + 1, lh + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			r = new RelativeSizeSpan(1.1f);
			tx.setSpan(r, lh, lh + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			tx.append(header).append("\n");
			r = new RelativeSizeSpan(1.1f);
			tx.setSpan(r, lh, lh + header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			tx.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), lh, lh + header.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			tx.setSpan(new StyleSpan(Typeface.BOLD), lh, lh + header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		int flags = 0;
		if (!App.settings.crosslnks)
			flags |= TextBuilder.BTRT_NOXREFS;
		if (showLnkEx)
			flags |= TextBuilder.BTRT_NOREFSFNS;

		TextBuilder tb = new TextBuilder(bible, flags);
		for (BibleVerse v : verses) {
			v.appendText(tb, tx, null, 0);
		}

		if (App.highliteVerse != null) {
			if (App.highliteVerse.tr == bible.trn && App.highliteVerse.bid == book.id && id == App.highliteVerse.cid)
				textview.doHighlite();
		}

		textview.setText(tx);
		return header;
	}
}
