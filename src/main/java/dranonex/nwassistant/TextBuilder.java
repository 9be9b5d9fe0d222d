/*
 * Turns the app's marked-up verse strings into styled, clickable Android text, formats
 * verse-reference lists, and flattens the same markup into plain search text. In the markup, '^'
 * plus one code character starts a footnote, link, heading, styled region or special word, and
 * many codes run up to a closing '}', '>', ']' or ')'. buildTextFromRange walks verse ranges
 * chapter by chapter, writes a heading and a go-to span for each, and passes every verse to
 * BibleVerse.appendText together with this builder. processText does the markup parsing and
 * recurses into nested regions. Footnote and cross-reference counters and bracket and nesting
 * state persist across those calls until reset clears them, and ClickableText, the output buffer,
 * records clickable spans and verse start offsets.
 */
package dranonex.nwassistant;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;

import java.util.ArrayList;
import java.util.Arrays;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.spans.AccentSpan;
import dranonex.nwassistant.spans.GodNameSpan;
import dranonex.nwassistant.spans.GotoSpan;
import dranonex.nwassistant.spans.HlineSpan;
import dranonex.nwassistant.spans.SimpleSpans;

/**
 * A builder is stateful: its counters and flags carry over from one processText call to the next,
 * and buildTextFromRange can replace bib and add BTRT_HIDEGO to btrt. For that reason one instance
 * should not build unrelated texts without reset, and even reset leaves bib and btrt as changed.
 */
public class TextBuilder {

    /**
     * Supplies the text and the span for '^q' data links. When it is null, a '^q' link without a
     * "(...)" label writes one space and gets no span.
     */
    public DatalinkHandler dlh = null;
    /**
     * Target translation for '^#' verse links. When it is 0 or more and differs from the current
     * bible, link ranges are converted to its numbering. The default of -1 turns conversion off.
     */
    public int astr = -1;
    /**
     * Translation that replaces App.TR_MAK for book numbers 40 and up, both here and in
     * buildVersesString. processText changes a negative value to 0 before converting links.
     */
    public int     astr_notmak = App.getDefTrNotMak();
    /**
     * Set when a '^7' bracket has no ']' before the end of the text being processed. The next '^N'
     * verse marker then keeps the bracket coloring going until it finds ']'.
     */
    private boolean nextversestyle1 = false;
    /**
     * Index of the next '^*' footnote marker inside the current verse. It starts from the verse's
     * fnOffset() and is passed to each FnLinkSpan.
     */
    private int fnoffset = 0;
    /**
     * Index of the next '^+' cross-reference point. It restarts at 0 for each verse passed to the
     * four-argument processText.
     */
    private int xroffset = 0;
    /**
     * Nesting depth of '^=' superscription regions. While it is above zero, '^7' brackets get no
     * color span.
     */
    private int processingHeader = 0;
    /**
     * Nesting depth of '^<' blocks. While it is above zero, '^7' writes only a plain '['.
     */
    private int simplesq = 0;
    /**
     * Value of the character after the last '^k' code, shown in a NumberInRectSpan.
     */
    public int pagenum = 0;

    /**
     * Bit flags OR-ed into btrt. Each constant is a distinct power of two, so any set can be
     * combined and tested with '&'.
     */
    public static final int BTRT_XREF          =1;
    public static final int BTRT_HIDEGO        =2;
    public static final int BTRT_GLOSSARY      =4;
    public static final int BTRT_NO1STHLINE    =8;
    public static final int BTRT_NOVERSENAME   =16;

    /**
     * NOREFSFNS hides both footnote and cross-reference markers, while NOXREFS hides only
     * cross-reference markers.
     */
    public static final int BTRT_NOREFSFNS     =64;
    public static final int BTRT_FORCESUPDESC  =128;
    public static final int BTRT_NOXREFS      =256;

    /**
     * Neither flag is tested in this class, but btrt is passed whole to every VersesLinkSpan.
     */
    public static final int BTRT_DO_HIGHLIGHT  =2048;
    public static final int BTRT_ENABLE_LONG_PRESS =1024;
    /**
     * Current bible. buildTextFromRange swaps it when it crosses the App.TR_MAK book-40 boundary,
     * and the swapped value stays.
     */
    private Bible bib;
    /**
     * Flags from the BTRT_ constants. buildTextFromRange adds BTRT_HIDEGO after a missing verse,
     * which hides every later go-to link from this builder.
     */
    private int btrt;
    /**
     * Size factor for superscription text; 0.8 draws it at 80% of the surrounding size.
     */
    private static final float sup_font_k = 0.8f;

    /**
     * Scales text by sup_font_k and paints it in Colors.c_text_superscription.
     */
    public static class SuperscriptionSpan extends RelativeSizeSpan {
        SuperscriptionSpan() {
            super(sup_font_k);
        }


        /**
         * Measuring applies the same scaling and color as drawing, so the measured width matches
         * the drawn text.
         */
        @Override
        public void updateMeasureState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Colors.c_text_superscription);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Colors.c_text_superscription);
        }
    }

    /**
     * Callbacks for '^q' data links, keyed by the one character after the code. generateText gives
     * the shown text when no "(...)" follows. generateSpan gets the label text or null and returns
     * the span to set over the link, or null for none.
     */
    public interface DatalinkHandler {
        String generateText(int id);
        Object generateSpan(int id, String para);
        default ClickableText generateBackLink(int id) { return null; }
    }

    public TextBuilder(Bible bib, int btrt) {
        this.bib=bib;
        this.btrt=btrt;
    }

    /**
     * Returns the five parse-state fields to their initial values. astr, astr_notmak, pagenum, bib
     * and btrt are left as they are.
     */
    public final void reset() {
        nextversestyle1 = false;
        fnoffset = 0;
        xroffset = 0;
        processingHeader = 0;
        simplesq = 0;
    }

    /**
     * Styles a '^=' heading range: scaled and colored, centered, and in "sans-serif-light".
     */
    private static void setupSuperscription(SpannableStringBuilder dst, int p_start, int p_end) {
        dst.setSpan(new SuperscriptionSpan(), p_start, p_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dst.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), p_start, p_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dst.setSpan(new TypefaceSpan("sans-serif-light"), p_start, p_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * Appends every range in vrl to dst. The do-while loop handles one chapter per pass. Each pass
     * picks a heading name and go-to target, handles verse 0 (the text before a chapter's first
     * '}') on its own, writes the verses according to vr.split, and ends with a GotoSpan. If a
     * book or chapter fails to load, everything this call appended is removed and the method
     * returns.
     */
    public final void buildTextFromRange(ClickableText dst, ArrayList<Utils.vrange> vrl)
    {
        // Remembered so that a load failure removes only this call's output, never text already in
        // dst.
        int start_len=dst.length();
        boolean no1stHline = (btrt&BTRT_NO1STHLINE)!=0;

        // Translation currently standing in for App.TR_MAK, or -1 when none is active. It also
        // tells the heading code to print a translation note.
        int altTrn = -1;
        for (Utils.vrange vr:vrl)
        {
            // A verse position packs book, chapter and verse into one int. The 0xffff00 masks
            // below show that the verse takes the low byte.
            int verp=vr.verp;
            int bnum=Utils.decodeVerspB(verp);
            int cnum=Utils.decodeVerspC(verp);
            int vnum=Utils.decodeVerspV(verp);
            // A value of 0 means the range is a single verse.
            int vrend=vr.verp_r;   //end of range
            boolean nextChap;
            do {
                // For book numbers 40 and up, translation App.TR_MAK is swapped for astr_notmak. The swap
                // is undone once a range falls below 40. The swapped bible stays in the bib field
                // after this method returns.
                if(bnum>=40 && bib.trn==App.TR_MAK)
                {
                    bib = App.bible(astr_notmak);
                    altTrn = astr_notmak;
                }
                else if(altTrn>=0 && bnum<40) {
                    bib = App.bible(App.TR_MAK);
                    altTrn = -1;
                }
                int bnum0=bnum-1;
                BibleBook bb;
                BibleChapter bck;
                try
                {
                    bb = bib.getBook(bnum0);
                    bck = bb.getChap(bib, cnum-1);
                }
                catch (Utils.LoadFailException e)
                {
                    dst.delete(start_len, dst.length());
                    return;
                }
                String dsName_verse;

                // Verse 255 stands for a whole chapter. For a 20-verse chapter the range becomes
                // verses 1 to 20 and is then handled as a one-chapter range.
                if(vnum==255)
                {
                    vrend = Utils.encodeVersp(bnum, cnum, bck.verses.length);
                    vnum=1;
                }
                else if(Utils.decodeVerspV(vr.verp_r)==255)
                {
                    int v0=Utils.decodeVerspC(vrend)-1;
                    try {
                        vrend = vrend&0xffff00 | bb.getChapNumVerses(bib, v0);
                    } catch (Utils.LoadFailException e) {
                        vrend = 0;
                    }
                }

                // For verse 0 this is -1, which sends the pass into the title branch below.
                int vi = vnum-1; //index of the first verse
                int vc; //verses count
                int goBook, goChap, goFrom, goTo; //target of the goto link
                // Single verse. The heading omits the chapter when the book has one chapter, and
                // NOVERSENAME leaves it empty but still present.
                if(vrend==0) //just one verse
                {
                    if(vnum>0) {
                        if((btrt&BTRT_NOVERSENAME)!=0)
                            dsName_verse = "";
                        else if(bb.numchaps==1)
                            dsName_verse = bib.bib_names[bnum0]+" "+vnum;
                        else
                            dsName_verse = bib.bib_names[bnum0]+" "+cnum+":"+vnum;
                        goBook=bnum;
                        goChap=cnum;
                        goFrom=vnum;
                        goTo=vnum;
                    }
                    else if(vrl.size()<=1 && (btrt&BTRT_FORCESUPDESC)==0) //vnum==0 means main title
                    {
                        goBook=0;goChap=0;goFrom=0;goTo=0;
                        dsName_verse = null;
                    }
                    else
                    {
                        // Otherwise verse 0 is labelled with the bible's superscription marker,
                        // and the go-to target names the chapter with verse 0.
                        if((btrt&BTRT_NOVERSENAME)!=0)
                            dsName_verse = "";
                        else
                            dsName_verse = bib.bib_names[bnum0]+" "+cnum+":"+bib.sup(false);
                        goBook=bnum;
                        goChap=cnum;
                        goFrom=0;
                        goTo=0;
                    }
                    vc=1;
                    nextChap=false;
                }
                else if(Utils.decodeVerspC(vrend)==cnum) //range in one chapter
                {
                    int vt=Utils.decodeVerspV(vrend);
                    vc=vt-vnum+1;
                    if(vc==2)
                    {
                        goFrom=vnum;
                        if(bb.numchaps==1)
                            dsName_verse = bib.bib_names[bnum0]+" "+vnum+", "+vt;
                        else
                            dsName_verse = bib.bib_names[bnum0]+" "+cnum+":"+vnum+", "+vt;
                    }
                    else
                    {
                        // Starting at verse 0: when the range reaches the chapter's last verse the
                        // heading is just "Name 3", otherwise it is "Name 3:" plus the
                        // superscription marker, "–", and the end verse.
                        if(vnum==0)
                        {
                            goFrom=0;
                            dsName_verse = vt==bck.verses.length? bib.bib_names[bnum0]+" "+cnum :
                                    bib.bib_names[bnum0]+" "+cnum+":"+bib.sup(false)+"–"+vt;
                        }
                        else
                        {
                            goFrom=vnum;
                            String vt_s = vnum==vt? "" : "–"+vt;
                            dsName_verse =  bb.numchaps==1 ?
                                    bib.bib_names[bnum0] +" "+vnum+vt_s :
                                    bib.bib_names[bnum0] +" "+cnum+":"+vnum+vt_s;
                        }
                    }
                    if((btrt&BTRT_NOVERSENAME)!=0) dsName_verse = "";
                    goBook=bnum;
                    goChap=cnum;
                    goTo=vt;
                    nextChap=false;
                } // about range in one chapter
                else //range continues in next chapter or more
                {
                    vc = bck.verses.length-vnum+1;
                    if(vc==1)
                    {
                        dsName_verse = bib.bib_names[bnum0] + " "+cnum+":"+vnum;
                        goTo=vnum;
                    }
                    else
                    {
                        // When vnum is the next-to-last verse only two verses remain, so they are
                        // joined with a comma rather than a dash.
                        dsName_verse = vnum==bck.verses.length-1? bib.bib_names[bnum0] + " "+cnum+":"+vnum+", "+bck.verses.length :
                                bib.bib_names[bnum0] + " "+cnum+":"+vnum +"–"+bck.verses.length;
                        goTo=bck.verses.length;
                    }

                    if((btrt&BTRT_NOVERSENAME)!=0) dsName_verse = "";
                    goBook=bnum;
                    goChap=cnum;
                    goFrom=vnum;
                    vnum = 1;
                    nextChap = true;
                    cnum++;
                }
                if(dsName_verse!=null)
                {
                    if(dst.length()>0 && !no1stHline)
                    {
                        dst.makeSimpleNewLine(dst.length());
                        dst.appendHLine();
                    }
                    if(dst.length()>0) dst.append("\n");
                    if(altTrn>=0)
                    {
                        int p0 = dst.length();
                        dst.append("Перевод ").append(App.trname(altTrn)).append("\n");
                        // Each span ends one short of the length, so the note's trailing newline
                        // is left unstyled.
                        dst.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), p0, dst.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        dst.setSpan(new TypefaceSpan("sans"), p0, dst.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        dst.setSpan(new ForegroundColorSpan(Colors.c_text_trname), p0, dst.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        dst.setSpan(new RelativeSizeSpan(0.8f), p0, dst.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // Verse 0 is the title part at the start of the first verse's text. It is written
                // in one of three ways. Plain readers get just the title. XREF, forced or
                // multi-range glossary views first write the heading as a verse-number label, or
                // write the whole range list when there is no heading. If more verses follow a
                // label, the label is used up and the title text itself is not shown.
                if(vi<0)
                {
                    int p0;
                    boolean showFirst;
                    if((btrt&(BTRT_XREF|BTRT_FORCESUPDESC))==0 && ((btrt&BTRT_GLOSSARY)==0 || vrl.size()<=1))
                    {
                        if(dst.length()>0) dst.append("\n");
                        p0 = -1;
                        showFirst = true;
                    }
                    else if(dsName_verse!=null)
                    {
                        p0 = dst.length();
                        processText(dst, "^n"+dsName_verse+"^", Utils.encodeVersp(bnum,cnum,0), bck.verses[0]);
                        if(vc>1)
                        {
                            dsName_verse = null;
                            showFirst = false;
                        }
                        else showFirst = true;
                    }
                    else
                    {
                        dst.append("\n");
                        processText( dst, "^n"+buildVersesString(bib,astr_notmak,vrl,0)+"^",
                                     Utils.encodeVersp(bnum,cnum,0), bck.verses[0]);
                        p0 = -1;
                        showFirst = true;
                    }
                    // Footnote and cross-reference numbering restarts at the first verse's values,
                    // so markers in the title line up with that verse's notes.
                    fnoffset = bck.verses[0].fnOffset();
                    xroffset = 0;
                    if(showFirst)
                    {
                        String txt = bck.verses[0].text;
                        int i;
                        // Finds the first '}', which ends the title part of the first verse's
                        // text.
                        for (i = 0; i < txt.length() && txt.charAt(i) != '}'; i++);
                        if(i<txt.length())
                            processText(dst, txt, 0, i+1, Utils.encodeVersp(bnum,cnum,0), bck.verses[0]);
                        else
                        {
                            // With no '}', the heading at p0, if any, is removed. A name, if any,
                            // is rebuilt as "chapter:1", and the text after the "^N" marker is
                            // written.
                            int m = txt.indexOf("^N");
                            // Skips the two characters of "^N", so the text written below starts
                            // just after the verse marker.
                            m+=2;
                            if(p0>=0) dst.delete(p0,dst.length());
                            if(dsName_verse!=null)
                                processText( dst, "^n"+dsName_verse.substring(0,dsName_verse.indexOf(':')+1)+"1^ ",
                                             Utils.encodeVersp(bnum,cnum,1), bck.verses[0]);
                            processText(dst, txt, m, txt.length(), Utils.encodeVersp(bnum,cnum,1), bck.verses[0]);
                        }
                    }
                    // Verse 0 has been handled. The remaining count starts at verses[0], which
                    // holds verse 1. Example: range 0..5 has vc=6 and leaves verses[0..4], which
                    // are verses 1 to 5.
                    vc--;
                    vi = 0;
                }

                // Cleared so that an unclosed '^7' bracket from an earlier range does not color
                // this one.
                nextversestyle1=false;
                int vend=vc+vi;
                // Only a pass with a heading gets a go-to link. The heading is wrapped in the '^n'
                // markup that processText renders with VerseNumberSpan, and the first verse's
                // start offset is recorded in dst.
                boolean addGoto = dsName_verse!=null;
                if(addGoto)
                {
                    dsName_verse="^n" + dsName_verse + "^ ";
                    dst.addVerse(bck.verses[vi]);
                }
                // split 0 means whole verses. A start index past the chapter's end writes the
                // s_no_verse message split at '$', with the verse name placed between the two
                // parts.
                if(vr.split==0)
                {
                    if(vi>=bck.verses.length)
                    {
                        int p0 = dst.length();
                        String s = App.gets(R.string.s_no_verse);
                        dst.append(s.substring(0, s.indexOf('$')));
                        dst.setSpan(new ForegroundColorSpan(Colors.c_text_sqbr),
                                p0, dst.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        processText(dst, dsName_verse, 0, null);

                        p0 = dst.length();
                        dst.append(s.substring(s.indexOf('$')+1));
                        dst.setSpan(new ForegroundColorSpan(Colors.c_text_sqbr),
                                p0, dst.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // Setting BTRT_HIDEGO on the builder suppresses the go-to link for this
                        // range and for every later range and call on this builder.
                        this.btrt|=BTRT_HIDEGO;
                    }
                    else
                    {
                        // The heading goes only to the first verse appended. Later verses get
                        // null.
                        for (int i = vi; i < vend; i++) {
                            bck.verses[i].appendText(this, dst, dsName_verse, 0);
                            dsName_verse = null;
                        }
                    }
                }
                else if(vr.split<0) //appending end of verse only
                {
                    int i = vi;
                    for (; i < vend-1; i++) {
                        bck.verses[i].appendText(this, dst, dsName_verse, 0);
                        dsName_verse = null;
                    }
                    if(i == vend-1)
                        bck.verses[i].appendText(this, dst, dsName_verse, vr.split);
                }
                else if(vr.split>0) //appending begin of verse only
                {
                    if(vi < vend)
                        bck.verses[vi].appendText(this, dst, dsName_verse, vr.split);
                    for (int i = vi + 1; i < vend; i++) bck.verses[i].appendText(this, dst, null, 0);
                }
                // The go-to target sits on the last of two spaces appended after the text. A
                // newline within the last three characters is removed first, so the link stays on
                // the final text line.
                if(addGoto && (btrt&BTRT_HIDEGO)==0)
                {
                    dst.removeLastNewLine();
                    dst.append("  ");
                    final int iend = dst.length()-1;
                    dst.setSpan(new GotoSpan(bib.trn, goBook, goChap, goFrom, goTo),
                            iend, iend + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } while (nextChap);
        }
    }


    /**
     * Formats ranges as a reference string, naming a book or chapter only when it changes from the
     * previous entry. Entries in the same chapter are joined with ", " and others with "; ".
     * Example: 5:3 and then 5:7 of the same book give "Name 5:3, 7". A verp of 0 or more selects
     * abbreviated names and seeds the previous book and chapter from it. A null list gives
     * R.string.vech, and a load failure gives "".
     */
    public static String buildVersesString(Bible bib, int astr, ArrayList<Utils.vrange> arV, int verp)
    {
        if(arV==null) return App.gets(R.string.vech);
        StringBuilder rv = new StringBuilder();
        int pb = Utils.decodeVerspB(verp); //prev book
        int pc = Utils.decodeVerspC(verp); //prev chapter
        final boolean abbrev = verp>=0;
        String[] bib_names = abbrev ? bib.bib_names_abbr : bib.bib_names;
        int altTrn = -1;
        for (Utils.vrange vr:arV)
        {
            int nb = Utils.decodeVerspB(vr.verp);
            int nc = Utils.decodeVerspC(vr.verp);
            int nv = Utils.decodeVerspV(vr.verp);
            int sep;
            String bv;


            if(nb>=40 && bib.trn==App.TR_MAK)
            {
                bib = App.bible(astr);
                bib_names = abbrev ? bib.bib_names_abbr : bib.bib_names;
                altTrn = astr;
            }
            else if(altTrn>=0 && nb<40) {
                bib = App.bible(App.TR_MAK);
                bib_names = abbrev ? bib.bib_names_abbr : bib.bib_names;
                altTrn = -1;
            }

            int bnum0=nb-1;
            int ncver;
            int numchaps;
            try
            {
                BibleBook bb = bib.getBook(bnum0);
                ncver = bb.getChapNumVerses(bib, nc-1);
                numchaps = bb.numchaps;
            }
            catch (Exception e)
            {
                return "";
            }

            // A single verse: verse 0 prints the superscription marker, and 255 prints the chapter
            // alone.
            if(vr.verp_r==0)
            {
                if(pb==nb)
                {
                    if(pc==nc)
                    {
                        bv = ""+nv;
                        sep=',';
                    }
                    else
                    {
                        bv = nv==0? nc+":"+bib.sup(abbrev) : nv==255? ""+nc : nc+":"+nv;
                        sep = ';';
                        pc = nc;
                    }
                }
                else
                {
                    // A one-chapter book has no chapter number. A whole-chapter entry becomes
                    // "Name 1–" plus that chapter's verse count.
                    if(numchaps==1) {
                        bv = nv == 255 ? bib_names[bnum0] + " 1–" + ncver
                                : bib_names[bnum0] + " " + nv;
                    }
                    else bv = nv==255? bib_names[bnum0] + " " + nc:
                              nv>0? bib_names[bnum0] + " " + nc + ":" + nv :
                            bib_names[bnum0] + " " + nc+":"+bib.sup(abbrev);
                    pc = nc;
                    sep = ';';
                }
            }
            else if(pb==nb) // range in the same book
            {
                int ec = Utils.decodeVerspC(vr.verp_r);
                int ev = Utils.decodeVerspV(vr.verp_r);
                // The range spans chapters, so it prints "c:v–ec:ev". nc becomes ec, so pc ends on
                // the end chapter.
                if(ec!=nc)    // range through two or more chapters
                {
                    bv = nc+":"+nv+"–"+ec+":"+ev;
                    nc = ec;
                    sep = ';';
                }
                else if(pc==nc)  //range in the previous chapter
                {
                    // Adjacent verses get a comma and longer runs a dash: 4..5 gives "4, 5", and
                    // 4..7 gives "4–7".
                    bv = ev-1==nv ? nv+", "+ev : nv+"–"+ev;
                    sep=',';
                }
                else
                {
                    // A range covering a whole chapter, from verse 1 to the last verse, prints
                    // only the chapter number.
                    bv = nv==1 && ev==ncver? ""+nc : ev-1==nv ? (numchaps==1? nv+", "+ev : nc+":"+nv+", "+ev) :
                            nc+":"+nv+"–"+ev;
                    sep=';';
                }
                pc = nc;
            }
            else    // range in another book
            {
                int ec = Utils.decodeVerspC(vr.verp_r);
                int ev = Utils.decodeVerspV(vr.verp_r);
                if(ec != nc)
                {
                    // The range runs to the end of chapter ec. It starts at verse 1 and spans
                    // three or more chapters: "Name 3–6". Otherwise every chapter is listed: "Name
                    // 3, 4". In the listing case pc ends one past ec.
                    if(ev==255)
                    {
                        pc = nc+1;
                        if(ec>pc && nv==1)
                        {
                            bv = bib_names[bnum0]+" "+nc+"–"+ec;
                            pc = nc;
                        }
                        else
                        {
                            StringBuilder s = new StringBuilder(bib_names[bnum0]);
                            s.append(' ').append(nc);
                            for (; pc <= ec; pc++)
                            {
                                s.append(", ").append(pc);
                            }
                            bv = s.toString();
                        }
                    }
                    else
                    {
                        bv = bib_names[bnum0]+" "+nc+":"+nv+"–"+ec+":"+ev;
                        pc = ec;
                    }
                }
                else
                {
                    // A range in one chapter of a new book: a whole chapter prints as "Name c",
                    // two adjacent verses are joined with a comma, and one-chapter books drop the
                    // chapter number.
                    bv = nv<=1 && ev == ncver? bib_names[bnum0]+" "+nc :
                        ev-1 == nv? (numchaps == 1
                                ? bib_names[bnum0] + " " + nv + ", " + ev
                                : bib_names[bnum0] + " " + nc + ":" + nv + ", " + ev) :
                                numchaps == 1 ? bib_names[bnum0] + " " + nv + "–" + ev
                        : bib_names[bnum0] + " " + nc + ":" + nv + "–" + ev;
                    pc = nc;
                }
                sep=';';
            }
            // sep holds the separator chosen for the current entry, and it is written only between
            // entries.
            if(rv.length()>0) { rv.append((char)sep).append(' '); }
            rv.append(bv);
            pb = nb;
        }
        return rv.toString();
    }



    /**
     * Appends the plain words of s[start, end) to sb, dropping markup. For nested regions the call
     * recurses: brackets, paragraphs and styled regions keep their text, notes and blocks are
     * dropped, and special words and the divine name become words. A top-level call then
     * normalizes sb for matching: letters become codes from 0x80 up, with upper and lower case
     * sharing one code, other characters become spaces, and digits split by one space are joined.
     */
    public static void makeSearchText(StringBuilder sb, String s, int start, int end, Bible bib)
    {
        if(end == -1) end = s.length();
        int c;
        for (int i = start; i < end; )
        {
            c = indexOf(s, i, end,'^');
            if(c<0)
            {
                sb.append(s, i, end);
                break;
            }
            char chr = s.charAt(c+1);

            sb.append(s, i, c);
            int i2;
            switch (chr)
            {
                case '*':
                case '+':
                case '8':
                case 'n':
                case '-':
                case 'A':
                case 'N':
                case 's':
                case '|':
                    // These codes carry no text of their own, so only the two code characters are
                    // skipped.
                    i=c+2;
                    break;
                case '#':
                    // A verse link is the two code characters plus two packed characters, the same
                    // layout parseVerseLinks reads.
                    i=c+4;
                    break;
                case 'm':
                {
                    // The digit after '^m' picks a special word. Numbers below App.spwords.length
                    // use that table, and higher ones ask the bible.
                    int k = s.charAt(c + 2) - '0';
                    App.SpecialWord word;
                    if (k < App.spwords.length) word = App.spwords[k];
                    else word = bib.getSpecialWord(k);
                    if (word != null) sb.append(word.text);
                    i = c+3;
                    break;
                }
                case 'z':
                    i = c+3;
                    break;
                case 'b':
                    // '^b' keeps its list letter as text.
                    sb.append(s.charAt(c+2));
                    i = c+3;
                    break;
                case '7':
                    i2 = indexOf(s, c+2,end,']');
                    if(i2<0) i2=end;
                    makeSearchText(sb, s,c+2,i2,bib);
                    i=i2+1;
                    break;


                case 'J':
                    i=c+2;
                    sb.append("JHWH");
                    break;

                case 'p':
                    i2 = indexOf(s, c+2,end,'}');
                    makeSearchText(sb, s,c+2,i2,bib);
                    sb.append(' ');
                    i=i2+1;
                    break;

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                    i2 = indexOf(s, c+2,end,'>');
                    makeSearchText(sb, s,c+2,i2,bib);
                    i=i2+1;
                    break;

                // '^<' blocks are dropped entirely, up to '>' or to end when no '>' follows.
                case '<':
                    i2 = indexOf(s, c+2,end,'>');
                    if(i2<0) i2=end;
                    i=i2+1;
                    break;

                case 'c':
                case 'f':
                case 'x':
                case '=':
                    i2 = indexOf(s, c+2,end,'}');
                    if(i2<0) i2=end;
                    i=i2+1;
                    break;

                default:
                    break;
            }
        }
        // Calls with start above 0, including every recursive call, return here, so the
        // normalization below runs once over all of sb.
        if(start>0) return;

        /*
        u0301 Combining Acute Accent а́ е́ и́ о́ у́ ы́ э́ ю́ я́
        u00B7 Middle Dot
        u2019 right single quotation mark*/
        Utils.deleteChars(sb, "\u0301\u00B7\u2019");
        int lastdig = -100;
        switch (bib.lng)
        {
            case Bible.L_RUS:
                // The digit rule, traced on "1 2": at k=2, lastdig is 0 and sb[1] is ' ', so the
                // space is deleted and the text becomes "12". Russian а..я and А..Я map to
                // 0x80..0x9F, and ё maps to 0xA0.
                for (int k = 0; k < sb.length(); k++)
                {
                    c = sb.charAt(k);
                    if(Utils.isdig((char)c))
                    {
                        if(lastdig==k-2 && sb.charAt(k-1)==' ') {
                            k--;
                            sb.deleteCharAt(k);
                        }
                        lastdig = k;
                    }
                    else if(c==0x451) sb.setCharAt(k,(char)0xa0); //ё
                    else if(c>=0x410 && c<=0x42F) sb.setCharAt(k,(char)(c-0x410+0x80)); //А..Я
                    else if(c>=0x430 && c<=0x44F) sb.setCharAt(k,(char)(c-0x430+0x80)); //а..я
                    else sb.setCharAt(k,' ');
                }
                break;
            case Bible.L_EN:
                for (int k = 0; k < sb.length(); k++)
                {
                    c = sb.charAt(k);
                    if(Utils.isdig((char)c))
                    {
                        if(lastdig==k-2 && sb.charAt(k-1)==' ') {
                            k--;
                            sb.deleteCharAt(k);
                        }
                        lastdig = k;
                    }
                    else if(c>='a' && c<='z') sb.setCharAt(k,(char)(c+0x80-'a'));
                    else if(c>='A' && c<='Z') sb.setCharAt(k,(char)(c+0x80-'A'));
                    else sb.setCharAt(k,' ');
                }
                break;
            // This language has its own alphabet: a letter's position in bib.alphabet selects its
            // code through alphaindex, and unknown characters become spaces.
            case 100:
                for (int k = 0; k < sb.length(); k++)
                {
                    c = sb.charAt(k);
                    if(Utils.isdig((char)c))
                    {
                        if(lastdig==k-2 && sb.charAt(k-1)==' ') {
                            k--;
                            sb.deleteCharAt(k);
                        }
                        lastdig = k;
                    }
                    else if(c==' ');
                    else
                    {
                        int ai = bib.alphabet.indexOf(c);
                        if(ai<0) sb.setCharAt(k,' ');
                        else sb.setCharAt(k,(char)(bib.alphaindex[ai]+0x80));
                    }
                }
                break;
        }
    }

    /**
     * Finds the first occurrence of what in src[from, to) and returns its index, or -1 when there
     * is none. Example: in "ab^Acd", "^A" is found at 2. The scan jumps to each match of the first
     * character and then compares the rest.
     */
    private static int indexOf(String src, int from, int to, String what)
    {
        if(to==0) return what.length()==0? 0:-1;
        if(what.length()==0) return 0;
        char q = what.charAt(0);
        int max = to-what.length();
        for (; from <= max; from++)
        {
            int j = 1;
            if(src.charAt(from)!=q)
                while (++from <= max && src.charAt(from) != q);
            if(from <= max)
            {
                int i = from+1;
                int e = i+what.length()-1;
                for (; i < e && src.charAt(i) == what.charAt(j); i++, j++);
                if(i == e) return from;
            }
        }
        return -1;
    }

    /**
     * Returns the first index of what in [from, to), or -1.
     */
    private static int indexOf(String src, int from, int to,char what)
    {
        int i;
        for (i = from; i < to; i++) if(src.charAt(i)==what) return i;
        return -1;
    }

    /**
     * Reads a chain of verse links starting at '^' index c. Each link is "^#" plus a book
     * character and a character holding chapter (high byte) and verse (low byte). A following "^#"
     * is merged only when the last range's start verse comes just before it. A following "-^#"
     * sets the end of the last range. Returns the index just past the last link read.
     */
    public static int parseVerseLinks(String s, int c, ArrayList<Utils.vrange> paV)
    {
        int type = 0;
        while (true)
        {
            int verp = Utils.encodeVersp(s.charAt(c+2), s.charAt(c+3)>>8, s.charAt(c+3)&0xff);
            if(type==2 ||
                    type==1 && paV.get(paV.size()-1).verp+1==verp)
                paV.get(paV.size()-1).verp_r=verp;
            else
                paV.add(new Utils.vrange(verp));
            // When fewer than four characters follow this link, no further link can fit.
            if(c+8>s.length()) return c+4;
            if(s.charAt(c+4)=='^' && s.charAt(c+5)=='#') { type=1; c+=4; }
            else if(s.charAt(c+4)=='-' && s.charAt(c+5)=='^' && s.charAt(c+6)=='#') { type=2; c+=5; }
            else return c+4;
        }
    }

    /**
     * Renders s[idx, sl) into the builder. Plain runs are copied and each '^' code becomes text
     * and spans, starting at offset len. Nested regions are rendered by recursive calls. k marks
     * where alternative text of an isAlt verse begins, and everything from k to the end is styled
     * with the alt color and italics at the end. After '^p' and '^<' blocks, new_line_flag starts
     * the next text on a new indented line.
     */
    public final void processText(ClickableText paramSpanBuilder, String paramString, int idx, int sl, int verp, BibleVerse bv)
    {
        int k = -1; //start of alternative text
        boolean new_line_flag = false;

        for (int i = idx; i < sl;)
        {
            int p = indexOf(paramString, i,sl,'^');
            if(p<0)
            {
                // After a block, remaining text starts with a newline and an em quad unless it
                // already begins with a newline.
                if(new_line_flag && paramString.charAt(i)!='\n') paramSpanBuilder.append("\n\u2001");
                paramSpanBuilder.append(paramString,i,sl); break; }
            char chr = paramString.charAt(p+1);
            if(new_line_flag)
            {
                paramSpanBuilder.append("\n\u2001");
                new_line_flag = false;
            }

            //--- pre span processing ---
            paramSpanBuilder.append(paramString,i,p);

            // Start of this code's output; most spans below run from here to the current end.
            int len = paramSpanBuilder.length();
            int j;

            switch (chr)
            {
                case '#':
                case 's':
                {   //verse links
                    ArrayList<Utils.vrange> vrl = new ArrayList<>();
                    i = parseVerseLinks(paramString, p, vrl);
                    Bible lbib = bib;
                    // 's' links always use bible App.TR_SYN and are not converted. '#' links are converted
                    // to the astr translation's verse numbering when astr differs from the current
                    // one.
                    if(chr=='s') lbib = App.bible(App.TR_SYN);
                    else if(astr>=0 && astr!=lbib.trn)
                    {
                        if(astr_notmak<0) astr_notmak = 0;
                        vrl = Utils.calcSameBibleView(lbib.trn, vrl, astr, astr_notmak);
                        lbib = App.bible(astr);
                    }
                    int p0 = paramSpanBuilder.length();
                    if(i<sl && paramString.charAt(i)=='(')
                    {
                        i++;
                        j = indexOf(paramString,i,sl,')');
                        if(i==j) paramSpanBuilder.append(buildVersesString(lbib, astr_notmak, vrl, verp));
                        else paramSpanBuilder.append(paramString,i,j);
                        i = j+1;
                    }
                    else
                    {
                        paramSpanBuilder.append(buildVersesString(lbib, astr_notmak, vrl, verp));
                        // Links to App.TR_SYN without a label get a fixed translation-name suffix.
                        if(chr=='s') paramSpanBuilder.append(", Синодальный перевод");
                    }
                    paramSpanBuilder.setSpan(new SimpleSpans.VersesLinkSpan(vrl, lbib.trn, astr_notmak, btrt), p0,
                            paramSpanBuilder.length(), Spanned.SPAN_PRIORITY|Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case '-':  //horizontal line
                    paramSpanBuilder.makeHline();
                    i = p+2;
                    break;
                // The marker is a word joiner, written twice when App.is2060 is set, and the span
                // is on the last one. fnoffset advances even when markers are hidden, so later
                // markers keep the same index either way.
                case '*':
                    if((btrt&BTRT_NOREFSFNS)==0)
                    {
                        if(App.is2060) paramSpanBuilder.append('\u2060');
                        paramSpanBuilder.append('\u2060');
                        paramSpanBuilder.setSpan(new Utils.FnLinkSpan(bib, bv, verp, fnoffset),
                                paramSpanBuilder.length()-1,paramSpanBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    fnoffset++;
                    i = p+2;
                    break;
                case '+': //xref point
                    if((btrt&(BTRT_NOREFSFNS|BTRT_NOXREFS))==0)
                    {
                        if(App.is2060) paramSpanBuilder.append('\u2060');
                        paramSpanBuilder.append('\u2060');
                        paramSpanBuilder.setSpan(new SimpleSpans.XrefLinkSpan(bib, bv, verp, xroffset),
                                paramSpanBuilder.length()-1,paramSpanBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    xroffset++;
                    i = p+2;
                    break;
                // The footnote text between the code and '}' travels inside the span; only the
                // invisible joiner is shown.
                case 'f':
                {    //in-text footnote
                    j = indexOf(paramString,p+2,sl,'}');
                    if(App.is2060) paramSpanBuilder.append('\u2060');
                    paramSpanBuilder.append('\u2060');
                    paramSpanBuilder.setSpan(new Utils.IntextFootnoteLinkSpan(paramString.substring(p+2,j), MainActivity.modeFontSize()),
                            paramSpanBuilder.length()-1,paramSpanBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = j+1;
                    break;
                }
                // One character after the code names the glossary entry.
                case 'l':
                {
                    char c = paramString.charAt(p+2);
                    Utils.buildGlossaryLink(bib, paramSpanBuilder, c);
                    i = p+3;
                    break;
                }
                case 'J':
                    i = p+2;
                    paramSpanBuilder.append("J");
                    paramSpanBuilder.setSpan(new GodNameSpan(), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                // The text up to the next '^' is styled as a verse number. For an alt verse, alt
                // styling starts right after it.
                case 'n': //text that in NOT verse sp
                {
                    int pp = indexOf(paramString,p+2,sl,'^');
                    paramSpanBuilder.append(paramString,p+2,pp);
                    i=pp+1;
                    if(bv!=null && bv.isAlt()) k = paramSpanBuilder.length();
                    paramSpanBuilder.setSpan(new SimpleSpans.VerseNumberSpan(), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
                }
                // Paragraph up to '}'. The first line is indented by Utils.const_dp2pix20 and
                // later lines by twice that.
                case 'p':
                    len = paramSpanBuilder.makeSimpleNewLine(len);
                    i = p+2;
                    j = indexOf(paramString,i, sl,'}');
                    processText(paramSpanBuilder, paramString, i, j, verp, bv);
                    i=j+1;
                    paramSpanBuilder.setSpan(new LeadingMarginSpan.Standard(Utils.const_dp2pix20, Utils.const_dp2pix20*2),
                            len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    new_line_flag = true;
                    break;
                // A bullet character whose drawing is replaced. Type '1' is a filled square, '2'
                // an outlined square, and '3' an arrow drawn from three lines. Any other type
                // draws the square in the paint's current style. Sizes scale with
                // App.fnpixsize_cm.
                case 'z':
                {
                    paramSpanBuilder.append("\u25AA"); //bullet
                    i = p+3;
                    final char typ = paramString.charAt(p+2);
                    paramSpanBuilder.setSpan(new SimpleSpans.BulletSpan(true)
                    {
                        @Override
                        public void draw(Canvas c, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint p)
                        {
                            // r is half the square's side. x moves left by 0.35 of the unit, and
                            // the center sits half an r above the line's midpoint.
                            float r = App.fnpixsize_cm*0.15f;
                            x+=r-App.fnpixsize_cm*0.5f;
                            float cy=(top+bottom-r)*0.5f;
                            switch (typ)
                            {
                                case '1':
                                    p.setStyle(Paint.Style.FILL);
                                    break;
                                case '2':
                                    p.setStyle(Paint.Style.STROKE);
                                    p.setStrokeWidth(App.fnpixsize_cm*0.02f);
                                    break;
                                case '3':
                                    p.setStyle(Paint.Style.STROKE);
                                    p.setStrokeWidth(App.fnpixsize_cm*0.02f);
                                    c.drawLine(   x+r,cy,x+3*r,cy,p);
                                    c.drawLine(x+3*r,cy,x+2*r,cy-2*r,p);
                                    c.drawLine(x+3*r,cy,x+2*r,cy+2*r,p);
                                    return;
                                default:
                                    break;
                            }
                            c.drawRect(new RectF(x-r,cy-r, x+r,cy+r), p);
                        }
                    }, len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                // A list letter starts on a new indented line, unless the text is empty or already
                // ends at a newline or an em quad. The letter and its dot are bold, followed by a
                // no-break space.
                case 'b':
                    if(paramSpanBuilder.length()==0 || paramSpanBuilder.charAt(paramSpanBuilder.length()-1)=='\n') paramSpanBuilder.append("\u2001");
                    else if(paramSpanBuilder.charAt(paramSpanBuilder.length()-1)!='\u2001') paramSpanBuilder.append("\n\u2001");
                    int lct =paramSpanBuilder.length();
                    paramSpanBuilder.append(paramString.charAt(p+2));
                    paramSpanBuilder.append(".\u00A0");
                    paramSpanBuilder.setSpan(new StyleSpan(Typeface.BOLD), lct, lct+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = p+3;
                    break;
                // Inessential text up to '}'. When hidden, it becomes a joiner carrying the text
                // without its first and last characters. When shown, it sits between spaces and
                // the same two characters stay outside the color and size spans.
                case 'h':
                    i = p+2;
                    j = indexOf(paramString,i, sl,'}');
                    if(App.settings.hideinessential)
                    {
                        if(App.is2060) paramSpanBuilder.append('\u2060');
                        paramSpanBuilder.append('\u2060');
                        paramSpanBuilder.setSpan(
                                new Utils.InessentialLinkSpan(paramString.substring(p+3,j-1), MainActivity.modeFontSize()),
                                paramSpanBuilder.length()-1,paramSpanBuilder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if(paramString.charAt(j-1)==';') paramSpanBuilder.append(" (");
                    }
                    else
                    {
                        int p0 = paramSpanBuilder.length()+2;
                        paramSpanBuilder.append(" ").append(paramString.substring(i,j)).append(" ");
                        paramSpanBuilder.setSpan(new ForegroundColorSpan(Colors.c_text_sela),p0,
                                paramSpanBuilder.length()-2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        paramSpanBuilder.setSpan(new RelativeSizeSpan(0.9f),p0,
                                paramSpanBuilder.length()-2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    i=j+1;
                    break;
                // A comment closes the current verse's extent first, so it is not counted as part
                // of the verse text.
                case 'x':
                    paramSpanBuilder.endVerse();
                    len = paramSpanBuilder.makeNewLine(len);
                    i = p+2;
                    j = indexOf(paramString,i,sl,'}');
                    if(j<0) j=sl;
                    processText(paramSpanBuilder, paramString, i, j, verp, bv);
                    paramSpanBuilder.setSpan(new RelativeSizeSpan(0.9f), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paramSpanBuilder.setSpan(new ForegroundColorSpan(Colors.c_text_comment), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i=j+1;
                    break;
                // A centered block up to '>' in the sela color. simplesq keeps '^7' brackets plain
                // inside it. If the block starts with a left-to-right mark, each "[...]" inside is
                // set in italics without its brackets.
                case '<':
                    len = paramSpanBuilder.makeSimpleNewLine(len);
                    i = p+2;
                    j = indexOf(paramString,i,sl,'>');
                    if(j<0) j=sl;
                    simplesq++;
                    processText(paramSpanBuilder, paramString, i, j, verp, bv);
                    simplesq--;
                    paramSpanBuilder.setSpan(new ForegroundColorSpan(Colors.c_text_sela), len,
                            paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paramSpanBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), len,
                            paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if(paramSpanBuilder.charAt(len)=='\u200E')
                    {
                        int s=-1;
                        for (int t = len; t < paramSpanBuilder.length(); t++)
                        {
                            if(paramSpanBuilder.charAt(t)=='[') s=t+1;
                            else if(paramSpanBuilder.charAt(t)==']' && s>=0)
                            {
                                paramSpanBuilder.setSpan(new StyleSpan(Typeface.ITALIC), s, t,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                s=-1;
                            }
                        }
                    }
                    i=j+1;
                    new_line_flag = true;
                    break;

                // The character after the code is stored as a number and shown in a box over a
                // placeholder 'p'.
                case 'k':
                    pagenum = paramString.charAt(p+2);
                    i = p+3;
                    paramSpanBuilder.append('p');
                    paramSpanBuilder.setSpan(new SimpleSpans.NumberInRectSpan(pagenum), len,len+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                // A superscription up to '}'. verp&0xffff00 keeps book and chapter but clears the
                // verse, and processingHeader suppresses bracket coloring inside.
                case '=':
                    len = paramSpanBuilder.makeNewLine(len);
                    i = p+2;
                    j = indexOf(paramString,i,sl,'}');
                    if(j<0) j=sl;
                    processingHeader++;
                    processText(paramSpanBuilder, paramString, i, j, verp&0xffff00, bv);
                    processingHeader--;
                    setupSuperscription(paramSpanBuilder, len, paramSpanBuilder.length());
                    i=j+1;
                    paramSpanBuilder.append('\n');
                    break;
                case 'q':
                {
                    char c_href = paramString.charAt(p+2);
                    i=p+3;
                    String s_href = null;
                    // A "(...)" label is rendered as markup, and its raw text is passed as para to
                    // generateSpan.
                    if(i<sl && paramString.charAt(i)=='(')
                    {
                        p = indexOf(paramString, i,sl,')');
                        s_href = paramString.substring(i+1,p);
                        processText(paramSpanBuilder, paramString, i+1, p, verp, bv);
                        i=p+1;
                    }
                    else
                    {
                        // The fallback space gives the span a character to cover.
                        if(dlh!=null) paramSpanBuilder.append(dlh.generateText(c_href));
                        else paramSpanBuilder.append(' '); // one space length needed
                    }
                    if(dlh!=null)
                    {
                        Object mydlspan = dlh.generateSpan(c_href, s_href);
                        if(mydlspan!=null)
                            paramSpanBuilder.setSpan(mydlspan, len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                }
                case 'm':
                {
                    int k1 = paramString.charAt(p + 2) - '0';
                    App.SpecialWord word;
                    // Same special-word lookup as in makeSearchText; word.set adds the word to the
                    // builder itself.
                    if(k1<App.spwords.length) word=App.spwords[k1];
                    else word = bib.getSpecialWord(k1);
                    if(word!=null) word.set(paramSpanBuilder);
                    i = p+3;
                    break;
                }
                case '|':
                    i = p+2;
                    break;
                // A styled region up to '>'. A '>' directly after '#' does not end it.
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                {
                    i = p+2;
                    j = indexOf(paramString,i,sl,'>');
                    while(paramString.charAt(j-1)=='#')
                        j = indexOf(paramString,j+1,sl,'>');
                    processText(paramSpanBuilder, paramString, i, j, verp, bv);
                    i = j+1;
                    switch (chr)
                    {
                        case '0':
                            paramSpanBuilder.setSpan(new RelativeSizeSpan(0.6f), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            paramSpanBuilder.setSpan(new SuperscriptSpan(), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        case '1':
                        {
                            SimpleSpans.VersesLinkSpan[] s = paramSpanBuilder.getSpans(len, paramSpanBuilder.length(), SimpleSpans.VersesLinkSpan.class);
                            if(s!=null && s.length>0)
                            {
                                // Italics skip verse-link spans. Example: a region from 10 to 30
                                // with a link at 15..20 gives italic(10,15,true),
                                // italic(15,20,false), italic(20,30,true).
                                Utils.RangeArray ra = new Utils.RangeArray();
                                for(SimpleSpans.VersesLinkSpan span:s)
                                    ra.add(paramSpanBuilder.getSpanStart(span), paramSpanBuilder.getSpanEnd(span));
                                int []end = new int[1];
                                end[0]=len;
                                ra.forEach((o1, o2) ->
                                {
                                    if(end[0]<o1)
                                        SimpleSpans.italic(paramSpanBuilder, end[0], o1, true);
                                    SimpleSpans.italic(paramSpanBuilder, o1, o2, false);
                                    end[0] = o2;
                                });
                                if(end[0]<paramSpanBuilder.length())
                                    SimpleSpans.italic(paramSpanBuilder, end[0], paramSpanBuilder.length(), true);
                            }
                            else SimpleSpans.italic(paramSpanBuilder, len, paramSpanBuilder.length(), true);
                            break;
                        }
                        case '2':
                            paramSpanBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        case '3':
                            paramSpanBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            paramSpanBuilder.setSpan(new StyleSpan(Typeface.ITALIC), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        case '4':
                            SimpleSpans.sela(paramSpanBuilder, len, paramSpanBuilder.length());
                            break;
                        case '5':
                            paramSpanBuilder.setSpan(new RelativeSizeSpan(0.6f), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            paramSpanBuilder.setSpan(new SubscriptSpan(), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 'd':
                    paramSpanBuilder.append("$ (US)");
                    i = p+2;
                    break;
                // Writes "1∕" followed by the denominator. Overlapping RelativeSizeSpans multiply,
                // so the slash ends up at 1.6×0.6=0.96 size. The "1" is a small superscript and
                // the denominator a small subscript, all in "times". Example: denominator "3"
                // gives "1∕3".
                case '6': //fraction
                {
                    i=p+2;
                    int e = indexOf(paramString, i,sl,'>');
                    paramSpanBuilder.append("1∕");
                    paramSpanBuilder.append(paramString,i,e);
                    i = e+1;
                    paramSpanBuilder.setSpan(new RelativeSizeSpan(0.6f), len, len+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paramSpanBuilder.setSpan(new SuperscriptSpan(), len, len+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paramSpanBuilder.setSpan(new RelativeSizeSpan(1.6f), len+1, len+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paramSpanBuilder.setSpan(new RelativeSizeSpan(0.6f), len+1, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paramSpanBuilder.setSpan(new SubscriptSpan(), len+2, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paramSpanBuilder.setSpan(new TypefaceSpan("times"), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 'e':
                {
                    i = p+2;
                    int j1 = TextBuilder.indexOf(paramString,i,sl,'|');
                    // The URL runs up to '|' and has '!' replaced by '/' and '?' by '%'. The text
                    // between '|' and the opening '(' goes to ExternalLinkSpan, with special words
                    // expanded.
                    String href = paramString.substring(i,j1).replace('!','/').replace('?','%');
                    ClickableText linktext = new ClickableText();
                    int from = j1+1;
                    int op;
                    while (true)
                    {
                        op = indexOf(paramString,j1,sl,'(');
                        if(paramString.charAt(op+1)!='(') break;
                        // a doubled "((" stands for a literal '(' in the link text
                        linktext.appendWithSpecialWords(bib, paramString.substring(from,op+1));
                        from = op+2;
                        j1 = from;
                    }
                    linktext.appendWithSpecialWords(bib, paramString.substring(from,op));
                    i = indexOf(paramString,op+1,sl,')');
                    processText(paramSpanBuilder, paramString, op+1, i, verp, bv);
                    paramSpanBuilder.setSpan(new SimpleSpans.ExternalLinkSpan(href, linktext.toString()),
                            len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i++;
                    break;
                }
                // Square brackets are colored only when colsqit is on, outside '^<' blocks, and in
                // non-alt verses. Otherwise just '[' is written and the text after it is parsed
                // normally.
                case '7':
                    if(!App.settings.colsqit || simplesq>0 || (bv!=null && bv.isAlt()))
                    {
                        paramSpanBuilder.append('[');
                        i = p+2;
                    }
                    else
                    {
                        i = p+2;
                        j = indexOf(paramString, i, sl, ']');
                        boolean unclosed;
                        // With no ']' the region runs to the end of this text, and the next '^N'
                        // marker continues the coloring.
                        if(unclosed=(j<0)) {
                            j = sl;
                            nextversestyle1 = true;
                        }
                        paramSpanBuilder.append('[');
                        processText(paramSpanBuilder, paramString, i, j, verp, bv);
                        if(!unclosed) paramSpanBuilder.append(']');
                        i = j+1;
                        if(processingHeader==0)
                        paramSpanBuilder.setSpan(new ForegroundColorSpan(Colors.c_text_sqbr), len,
                                paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                // An italic word. Unless "^m" follows, it runs through the next space, or to the
                // end when there is none, and each "^A" becomes an apostrophe with AccentSpan.
                // With "^m", the digit after it selects a special word.
                case '8':
                {
                    j = p+4;
                    if(j>=sl || paramString.charAt(p+2) != '^' || paramString.charAt(p+3) != 'm')
                    {
                        i=p+2;
                        int we = indexOf(paramString,i,sl,' ');
                        we++;
                        if(we==0) we=sl;
                        int pp = indexOf(paramString,i,we,"^A");
                        while(pp>=0)
                        {
                            paramSpanBuilder.append(paramString,i,pp);
                            paramSpanBuilder.append("'");
                            paramSpanBuilder.setSpan(new AccentSpan(), paramSpanBuilder.length()-1,
                                    paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            i = pp+2;
                            pp = indexOf(paramString,i,we,"^A");
                        }
                        paramSpanBuilder.append(paramString,i,we);
                        i=we;
                    }
                    else
                    {
                        int ek = paramString.charAt(j) - '0';
                        App.SpecialWord word;
                        if(ek<App.spwords.length) word=App.spwords[ek];
                        else word = bib.getSpecialWord(ek);
                        if(word!=null) paramSpanBuilder.append(word.text);
                        i = p+5;
                    }
                    SimpleSpans.italic(paramSpanBuilder, len, paramSpanBuilder.length(), true);
                    break;
                }
                case 'A':
                    paramSpanBuilder.append("\u02B9"); //Modifier Letter Prime
                    i = p+2;
                    paramSpanBuilder.setSpan(new AccentSpan(), len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                // A no-break space carries the BibleVerse span, which ClickableText.setSpan
                // records as a verse start. If a bracket was left open, the text up to ']' follows
                // in a fixed color, and i++ then steps past the ']'.
                case 'N':
                {
                    paramSpanBuilder.append("\u00A0"); //verse marker
                    i = p+2;
                    if(bv!=null) paramSpanBuilder.setSpan(bv, len, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if(bv.isAlt()) k = paramSpanBuilder.length();
                    if(nextversestyle1)
                    {
                        int p0 = paramSpanBuilder.length();
                        int from = i;
                        i = indexOf(paramString,from,sl,']');
                        boolean unclosed;
                        if(unclosed=(i<0)) i=sl;
                        processText(paramSpanBuilder, paramString, from, i, verp, bv);
                        if(!unclosed)
                        {
                            paramSpanBuilder.append(']');
                            nextversestyle1=false;
                        }
                        int p1 = paramSpanBuilder.length();
                        paramSpanBuilder.setSpan(new ForegroundColorSpan(0xFF3F505F), p0, p1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        i++;
                    }
                    break;
                }
                // Centered text up to '}' is followed by a newline. The next line starts indented
                // unless it begins with a code or an em quad. Alt styling moves past the centered
                // part.
                case 'c':
                    len = paramSpanBuilder.makeNewLine(len);
                    i = p+2;
                    j = indexOf(paramString,i,sl,'}');
                    if(j<0) j=sl;
                    processText(paramSpanBuilder, paramString, i, j, verp, bv);
                    paramSpanBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            len,paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i=j+1;
                    paramSpanBuilder.append('\n');
                    if(i<sl && paramString.charAt(i)!='^' && paramString.charAt(i)!='\u2001') paramSpanBuilder.append('\u2001');
                    if(k>=0) k = paramSpanBuilder.length();
                    break;
                default:
                    break;
            }
        }
        if(k>=0)
        {
            paramSpanBuilder.setSpan(new ForegroundColorSpan(Colors.c_text_alt), k, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            paramSpanBuilder.setSpan(new StyleSpan(Typeface.ITALIC), k, paramSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * When a verse is given, footnote numbering restarts at its fnOffset and cross-reference
     * numbering at 0. With null, both counters continue.
     */
    public final void processText(ClickableText paramSpanBuilder, String paramString, int verp, BibleVerse bv)
    {
        if(bv!=null)
        {
            fnoffset = bv.fnOffset();
            xroffset = 0;
        }
        processText(paramSpanBuilder,paramString,0,paramString.length(),verp,bv);
    }

    /**
     * Uppercases Cyrillic а..я by subtracting 0x20, maps ё to Ё, and drops the combining acute
     * accent; all other characters are kept. Example: "мёд" gives "МЁД".
     */
    public static String toUpperCaseRus(String p_str)
    {
        StringBuilder rv = new StringBuilder(p_str.length());
        char chr;
        for (int i = 0; i < p_str.length(); i++)
        {
            chr = p_str.charAt(i);
            if(chr>=0x430 && chr<=0x44F) //а..я
                rv.append((char)(chr-=0x20));
            else if(chr==0x451) //ё
                rv.append((char)0x401);
            else if(chr!=0x301) // accent
                rv.append(chr);
        }
        return rv.toString();
    }

    public static ClickableText makeCentered(String text)
    {
        ClickableText rv = new ClickableText(text);
        rv.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, rv.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return rv;
    }

    /**
     * Output buffer that records every ClickableLinkSpan set through setSpan, in order. It also
     * keeps one VerseInfo per registered verse and a bidcid array marking where the book and
     * chapter change.
     */
    public static class ClickableText extends SpannableStringBuilder
    {
        /**
         * Clickable spans in the order they were set, used by killAllClickables. It stays null
         * until the first one.
         */
        private ArrayList<ClickableLinkSpan> clicks;
        private ArrayList<VerseInfo> verses;
        /**
         * Each entry is book and chapter (verse position shifted right 8) in the low 16 bits, with
         * the index of the first verse in that chapter above.
         */
        private int[] bidcid;

        public ClickableText() {}
        public ClickableText(String s) { super(s); }

        public final ArrayList<ClickableLinkSpan> getLinks() { return clicks; }
        public final ArrayList<VerseInfo> getVerses() { return verses; }
        public final int[] getBidCid() { return bidcid; }

        /**
         * Adds an entry only when the book and chapter differ from the last entry. It runs before
         * verses.add, so verses.size() is the new verse's index. Example: 5:3, 5:4, 6:1 give two
         * entries, the second holding index 2.
         */
        private void addbidcid(int bidcid_val)
        {
            if((bidcid[this.bidcid.length-1]&0xffff) == bidcid_val) return;
            bidcid = Arrays.copyOf(bidcid, bidcid.length+1);
            bidcid[bidcid.length-1] = bidcid_val | (verses.size()<<16);
        }

        /**
         * Registers a verse starting at the current end of the text, for a heading written before
         * the verse's own marker.
         */
        final void addVerse(BibleVerse v)
        {
            if(verses==null)
            {
                verses=new ArrayList<>();
                bidcid = new int[1];
                bidcid[0] = 0xffff&(v.verp >> 8);
            }
            else addbidcid(0xffff&(v.verp >> 8));

            VerseInfo vi = new VerseInfo(v);
            vi.o1 = length();
            vi.vi = verses.size();
            verses.add(vi);
        }

        /**
         * Sets the last verse's end to the current length unless an end already lies within the
         * text.
         */
        final void endVerse()
        {
            if(verses!=null)
            {
                VerseInfo vi = verses.get(verses.size() - 1);
                if(vi.o2<0 || vi.o2>length()) vi.o2 = length();
            }

        }

        /**
         * Every clickable span is listed. A BibleVerse span also registers a verse that starts at
         * the span's start.
         */
        @Override
        public void setSpan(Object what, int start, int end, int flags) {
            if(what instanceof ClickableLinkSpan)
            {
                if(clicks==null) clicks = new ArrayList<>();
                clicks.add((ClickableLinkSpan) what);

                if(what instanceof BibleVerse)
                {
                    BibleVerse v = (BibleVerse) what;
                    if(verses==null)
                    {
                        verses=new ArrayList<>();
                        bidcid = new int[1];
                        bidcid[0] = 0xffff&(v.verp >> 8);
                    }
                    else addbidcid(0xffff&(v.verp >> 8));


                    VerseInfo vi = new VerseInfo(v);
                    vi.o1 = start;
                    vi.vi = verses.size();
                    verses.add(vi);
                }

            }
            super.setSpan(what, start, end, flags);
        }
        public final int indexOf(char chr){ return indexOf(0,length(),chr); }

        final int indexOf(int st, int e, char what)
        {
            for (int i = st; i < e; ++i) if(charAt(i)==what) return i;
            return -1;
        }
        final int makeSimpleNewLine(int i)
        {
            if (length() > 0)
            {
                char q = charAt(i-1);
                if(q=='\u2001')
                {
                    --i;
                    delete(i,length());
                }
                else if(q==' ' && length()>1 && charAt(i-2)=='\u2001')
                {
                    i-=2;
                    delete(i,length());
                }
                else if(q!='\n')
                {
                    append('\n');
                    ++i;
                }
            }
            return i;
        }
        /**
         * Looks only at the last three characters and deletes from the last newline there to the
         * end.
         */
        public final void removeLastNewLine()
        {
            final int st = Math.max(0,length()-3);
            int i=length()-1;
            for (; i >= st; i--) if('\n'==charAt(i)) {
                delete(i, length());
                break;
            }
        }
        /**
         * Deletes everything after the last verse's end, when that end is set and lies inside the
         * text.
         */
        public final void clampLastVerse()
        {
            if(verses!=null)
            {
                VerseInfo vi = verses.get(verses.size()-1);
                if(vi.o2<0 || vi.o2>=length() ) return;
                delete(vi.o2, length());
            }
        }
        /**
         * Appends str, replacing each "^m" plus digit with its special word. Without a bible,
         * numbers above the global table give nothing.
         */
        public final void appendWithSpecialWords(Bible bib, String str)
        {
            char c;
            for (int i = 0; i < str.length();)
            {
                int j = TextBuilder.indexOf(str, i, str.length(), '^');
                if(j<0)
                {
                    append(str, i, str.length());
                    break;
                }
                c = str.charAt(j+1);
                append(str, i, j);

                switch (c)
                {
                    case 'm':
                        int ek = str.charAt(j+2)-'0';
                        App.SpecialWord word;
                        if(ek<App.spwords.length) word=App.spwords[ek];
                        else if(bib!=null) word = bib.getSpecialWord(ek);
                        else word = null;
                        if(word!=null) append(word.text);
                        i = j + 3;
                        break;
                }
            }
        }
        /**
         * Adds a newline unless the buffer is empty or already ends with one, and returns i
         * advanced by the characters added.
         */
        final int makeNewLine(int i)
        {
            if (length() > 0)
            {
                if (charAt(length() - 1) != '\n') { append('\n'); i++; }
            }
            return i;
        }
        /**
         * Closes the current verse, starts a new line, and marks the '-' of "-\n" with HlineSpan.
         * super.setSpan skips this class's span bookkeeping.
         */
        public final void makeHline() {
            endVerse();
            makeNewLine(0);
            append("-\n");
            super.setSpan(new HlineSpan(), length()-2,length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * An inline rule: one space carrying HlineSpan, with no line break added.
         */
        public final void appendHLine()
        {
            endVerse();
            append(' ');
            super.setSpan(new HlineSpan(), length()-1,length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Removes every recorded clickable span along with the text it covers, in the order
         * recorded. Positions of the remaining spans move with the deletions because the builder
         * tracks them.
         */
        public final void killAllClickables()
        {
            while(clicks!=null && clicks.size()>0)
            {
                ClickableLinkSpan span = clicks.get(0);
                clicks.remove(0);
                int s = getSpanStart(span);
                int e = getSpanEnd(span);
                removeSpan(span);
                delete(s,e);
            }
        }
    }

    /**
     * Contract for tappable spans: click gets the text view and a dismiss listener and returns a
     * boolean; unclick does nothing by default.
     */
    public interface ClickableLinkSpan
    {
        boolean click(final BibleTextView tv, DialogInterface.OnDismissListener dlistener);
        default void unclick() {}
    }

    /**
     * Text extent and layout position of one verse in a ClickableText: o1 is the start, o2 the end
     * (-1 until set), vi the list index, and l2 and x2 the line and x of the end.
     */
    public static class VerseInfo
    {
        public int o1;
        public int o2=-1;
        public final BibleVerse v;
        public int x1, x2;
        public int l1, l2;
        public int vi;

        VerseInfo(BibleVerse v) {this.v = v; }

        /**
         * Compares chapter numbers only; the book is not checked.
         */
        public final boolean samechap(VerseInfo vi2) {
            return Utils.decodeVerspC(v.verp)==Utils.decodeVerspC(vi2.v.verp);
        }

        /**
         * Fixes the end offset once if it is unset. From offset2 it walks back over spaces,
         * no-break spaces, newlines and em quads, so a non-blank character must exist at or before
         * offset2. The end is placed after a letter or on any other character. Then the end's line
         * and x come from the Layout. Example: "word \n" with offset2 at '\n' gives the index
         * after 'd'.
         */
        public final void setOffset2(Layout l, Spanned t, int offset2)
        {
            if(o2<0)
            {
                int i = offset2;
                for(;;--i)
                    if(t.charAt(i)!=' ' && t.charAt(i)!='\u00A0' && t.charAt(i)!='\n' && t.charAt(i)!='\u2001')
                        break;
                o2 = Character.isLetter(t.charAt(i))? i+1 : i;
            }
            l2 = l.getLineForOffset(o2);
            x2 = (int)l.getPrimaryHorizontal(o2);
        }
    }
}
