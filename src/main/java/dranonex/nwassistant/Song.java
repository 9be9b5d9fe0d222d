/*
 * Holds one song's title, citation, cross-references and lyric lines, and builds its styled
 * display text. load decodes the lines from a Utils.Reader; setup then turns title, citation,
 * lines and see-also text into one spannable for a BibleTextView. With notes enabled, a single
 * BitmapSpan tied to the NotesBitmap replaces the lyrics. Indents, sizes and colours come from the
 * songs font and the Colors constants.
 */
package dranonex.nwassistant;

import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.spans.BitmapSpan;
import dranonex.nwassistant.spans.CustomLineHeightSpan;
import dranonex.nwassistant.spans.FixedWidthTextSpan;
import dranonex.nwassistant.spans.HlineSpan;
import dranonex.nwassistant.spans.ShadeParagraphSpan;

import static dranonex.nwassistant.App.bible;
import static dranonex.nwassistant.App.gets;
import static dranonex.nwassistant.App.settings;
import static dranonex.nwassistant.App.setupFont;
import static dranonex.nwassistant.Colors.c_chorus_shade;
import static dranonex.nwassistant.Colors.c_chorus_text;
import static dranonex.nwassistant.Colors.c_song_num;
import static dranonex.nwassistant.Colors.c_text_sela;
import static dranonex.nwassistant.Utils.DpToPix;
import static dranonex.nwassistant.Utils.const_dp2pix5;
import static dranonex.nwassistant.Utils.const_dp2pix56;

public class Song {

    public final int id;
    private String mTitle;
    private String citation;
    private String seeAlso;
    private SongLine[] lines = null;
    /**
     * Offset and length of this song's data in the raw notes resource, used by NotesBitmap.
     */
    public int datastart;
    public int datalen;


    /**
     * Reads a line count, then per line a signed byte: zero or more is a line type followed by its
     * text; -1 is a chorus with no lines of its own; a smaller value -n is a chorus of n-1 lines,
     * each a type byte and text, so -4 gives three lines.
     */
    public void load(Utils.Reader r) {
        int l = 0;
        int len = r.readByte();
        lines = new SongLine[len];

        while (l < lines.length) {
            lines[l] = new SongLine();
            int s = r.readSigned8();
            if (s >= 0) {
                lines[l].type = s;
                lines[l].text = r.readString8(null);
            } else {
                lines[l].type = 0;
                if (s != -1) {
                    lines[l].sublines = new SongLine[-s-1];
                    for (int i = 0; i < lines[l].sublines.length; i++) {
                        lines[l].sublines[i] = new SongLine();
                        lines[l].sublines[i].type = r.readByte();
                        lines[l].sublines[i].text = r.readString8(null);
                    }
                }
            }

            l++;
        }
    }

    public String title() {
        return mTitle;
    }

    /**
     * Being metric-affecting, it sets the chorus colour for both measuring and drawing.
     */
    public class ChorusColorSpan extends MetricAffectingSpan {

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setColor(c_chorus_text);
        }

        @Override
        public void updateDrawState(TextPaint p) {
            p.setColor(c_chorus_text);
        }
    }

    /**
     * Draws small headings in the heading colour with synthetic bold; it changes no metrics.
     */
    private static class MyType4Span extends CharacterStyle {

        public MyType4Span() {
        }

        @Override
        public void updateDrawState(TextPaint p) {
            p.setColor(c_text_sela);
            p.setFakeBoldText(true);
        }
    }

    /**
     * type 0 is a chorus holding sublines, 1 a numbered stanza start, 2 and 3 indented
     * continuation lines; other values are rendered as headings.
     */
    static class SongLine {
        int type;
        String text;
        SongLine[] sublines;

    }

    public Song(int id, String title, String citation, String seeAlso) {
        this.id = id;
        mTitle = title;
        this.citation = citation;
        this.seeAlso = seeAlso;
    }

    public void setup(BibleTextView songsview, NotesBitmap songsnotes) {
        songsview.bib = bible(App.TR_NWT);

        // skip songs more than one tab away from the pending tab index
        if (App.willBeTabindex >= 0) {
            if (Math.abs(App.willBeTabindex - (id - 1)) > 1) return;
        }

        TextBuilder.ClickableText ct = new TextBuilder.ClickableText();
        TextBuilder tb;
        ct.appendWithSpecialWords(null, mTitle);
        int start = ct.length();

        ct.append("\n(");
        // tb is created before the notes branch because the see-also text at the end also needs
        // it.
        tb = new TextBuilder(songsview.bib, 0);
        tb.processText(ct, citation, -1, null);
        ct.append(")\n");
        ct.setSpan(new RelativeSizeSpan(1.5f), 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Centring stops before the last newline, so it covers the title and citation paragraphs
        // only.
        ct.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ct.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (settings.notes) {
            ct.append(" ");
            ct.setSpan(new BitmapSpan(this, songsview, songsnotes), ct.length() - 1, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ct.append("\n");
        } else {
            Paint p = new Paint();
            setupFont(p, App.FF_SONGS|App.FF_APPLY_FACE|App.FF_APPLY_SIZE);
            // Width of a sample number plus spaces in the songs font sets the number column; if
            // const_dp2pix5 is 10 px and peWidth 30 px, peIndent is 20 and indent1 50.
            int peWidth = (int) p.measureText("3.  ");
            int indent1;

            int peIndent = 2 * const_dp2pix5;
            indent1 = peIndent + peWidth;

            int numCount = 1;
            ShadeParagraphSpan pspan;
            // a chorus without own lines repeats the previous chorus
            SongLine[] lastChorus = null;

            for (SongLine l : lines) {
                start = ct.length();
                switch (l.type) {
                    case 0:
                        ct.append(" ");
                        // The heading starts with a spacer span that forces a line height of 1.5
                        // times the songs font size.
                        ct.setSpan(new CustomLineHeightSpan((int) (1.5 * DpToPix(App.getSizeFor(App.FF_SONGS)))), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ct.append(gets(R.string.s_songs_chorus)).append("\n");
                        ct.setSpan(new RelativeSizeSpan(0.8f), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ct.setSpan(new MyType4Span(), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ct.setSpan(new LeadingMarginSpan.Standard(indent1 - const_dp2pix5, 0), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        pspan = null;
                        // A chorus read as -1 reuses the most recent chorus that had its own
                        // lines.
                        SongLine[] sublines = l.sublines != null ? l.sublines : lastChorus;
                        for (SongLine subline : sublines) {
                            int substart = ct.length();
                            // The first subline gets a leading space carrying the shade span that
                            // begins the shaded block.
                            if (pspan == null) {
                                pspan = new ShadeParagraphSpan(songsview, c_chorus_shade);
                                ct.append(" ");
                                ct.setSpan(pspan, substart, ct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            if (subline.type == 2) {
                                tb.processText(ct, subline.text, 0, null);
                                ct.append("\n");
                                // With the sample figures, type 2 starts at 60 px and wraps at 80
                                // px; type 3 below starts at 50 and wraps at 70.
                                ct.setSpan(new LeadingMarginSpan.Standard(indent1 + const_dp2pix5, indent1 + (3 * const_dp2pix5)), substart, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else
                            if (subline.type == 3) {
                                tb.processText(ct, subline.text, 0, null);
                                ct.append("\n");
                                ct.setSpan(new LeadingMarginSpan.Standard(indent1, indent1 + (2 * const_dp2pix5)), substart, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            ct.setSpan(new ChorusColorSpan(), substart, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // The final newline becomes a space plus newline, and the follow-on shade
                        // span placed on that space closes the shaded chorus block.
                        ct.replace(ct.length()-1, ct.length(), " \n");
                        pspan.next = new ShadeParagraphSpan();
                        ct.setSpan(pspan.next, ct.length()-2, ct.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // Only a chorus with its own lines updates lastChorus, so repeats always
                        // copy the last explicit one.
                        if (l.sublines != null) lastChorus = l.sublines;
                        break;

                    case 1:


                        // A stanza opens with a blank line and a space; the space at start + 1
                        // carries the stanza number, drawn at peWidth in the number colour.
                        ct.append("\n ");
                        tb.processText(ct, l.text, 0, null);
                        ct.append("\n");
                        ct.setSpan(new FixedWidthTextSpan(numCount + ".", peWidth, c_song_num), start + 1, start + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The first line starts at peIndent and wraps at indent1 +
                        // 4·const_dp2pix5, 90 px with the sample figures, so wrapped text clears
                        // the number.
                        ct.setSpan(new LeadingMarginSpan.Standard(peIndent, indent1 + (4 * const_dp2pix5)), start + 1, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Only stanzas are counted, so choruses and headings do not advance the
                        // numbering.
                        numCount++;
                        break;


                    case 2:
                        tb.processText(ct, l.text, 0, null);
                        ct.append("\n");
                        ct.setSpan(new LeadingMarginSpan.Standard(indent1 + const_dp2pix5, indent1 + (3 * const_dp2pix5)), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 3:
                        tb.processText(ct, l.text, 0, null);
                        ct.append("\n");
                        ct.setSpan(new LeadingMarginSpan.Standard(indent1, indent1 + (2 * const_dp2pix5)), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    // Any other type is a small bold heading styled the same way as the chorus
                    // label, but with text from the line.
                    default:
                        ct.append(" ");
                        ct.setSpan(new CustomLineHeightSpan((int) (1.5 * DpToPix(App.getSizeFor(App.FF_SONGS)))), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tb.processText(ct, l.text, 0, null);
                        ct.append("\n");
                        ct.setSpan(new RelativeSizeSpan(0.8f), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ct.setSpan(new MyType4Span(), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ct.setSpan(new LeadingMarginSpan.Standard(indent1 - const_dp2pix5, 0), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                }
            }
        }

        // The see-also block starts with a space carrying a horizontal rule, then a centred,
        // smaller parenthesised reference list.
        start = ct.length();
        ct.append(" \n(").append(gets(R.string.s_songs_seealso)).append(" ");
        tb.processText(ct, seeAlso, 0, null);
        ct.append(")\n");
        ct.setSpan( new HlineSpan(), start, start+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ct.setSpan(new RelativeSizeSpan(0.8f), start, ct.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ct.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, ct.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        songsview.setText(ct);
        // Bottom padding uses the larger const_dp2pix56 so the last lines are not flush with the
        // view's edge.
        songsview.setPadding(const_dp2pix5, const_dp2pix5, const_dp2pix5, const_dp2pix56);
        setupFont(songsview, App.FF_SONGS|App.FF_APPLY_FACE|App.FF_APPLY_SIZE|App.FF_APPLY_SPACING);
    }
}
