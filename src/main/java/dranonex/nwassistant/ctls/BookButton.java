/*
 * A button labelled with a book name from one Bible, optionally followed by the matching name from
 * a second translation on a smaller gray line. setup builds the base label, puretext, and sets
 * needlines. setPureText adds a marker icon picked by markbits, and onDraw swaps in abbreviations
 * when the laid-out label wraps past needlines. A click restores the previously pressed button
 * through its run method, colors this one with lastPressedColor, records the book in App's
 * last-selection fields and calls ModeBible.clickBook.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import java.lang.ref.WeakReference;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Bible;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.ModeBible;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.V;
import dranonex.nwassistant.spans.VectorSpan;

public class BookButton extends AppCompatButton implements View.OnClickListener, Runnable {
    /**
     * Text color of the pressed or selected button, shared by all instances.
     */
    public static int lastPressedColor=0xFF0000FF;
    /**
     * Default text colors, taken from the first unselected button that is set up; run restores
     * them.
     */
    public static ColorStateList btncolors;
    private Bible bible;
    private int bookindex;
    private int translationIndex;
    /**
     * The second translation's bot, passed to Utils.cvtBid to map this book's number into that
     * translation.
     */
    private int shownBot;
    /**
     * Number of lines the label may take, 1 or 2; at 0, before setup, onDraw skips its check.
     */
    private byte needlines=0;
    /**
     * Counts onDraw's shortening steps, and 100 stops further attempts; setMarkbits resets it to 0
     * so a changed label is checked again.
     */
    private byte trysetsmall=0;
    /**
     * 0 means no marker; 1, 2 and 3 each pick an icon, and any other non-zero value adds the
     * asterisk with no icon.
     */
    private byte markbits=0;
    private SpannableStringBuilder puretext;

    public final byte getMarkBits(){return markbits;}
    /**
     * Shows puretext, or a copy with an asterisk inserted at the end of the first line and covered
     * by a VectorSpan icon. For the label "ABC\nxyz" the asterisk goes at index 3, before the
     * newline, and puretext itself is never changed.
     */
    private void setPureText(){
        if (markbits!=0){
            SpannableStringBuilder ss=new SpannableStringBuilder(this.puretext);
            final int origlen=ss.length();
            int lastword=origlen;
            if (needlines>1){
                for (int i = 0; i < origlen; i++) {
                    if (ss.charAt(i)=='\n'){
                        lastword=i;
                        break;
                    }
                }
            }
            // Icon spacing is half of App.getSizeFor(7) in sp, converted to pixels.
            final int linespacing=(int)Utils.SpToPix(App.getSizeFor(7)*0.5f);
            byte[]resIcon=null;
            if (markbits!=0){
                ss.insert(lastword,"*");
                switch (markbits){
                    case 1:resIcon=V.ibm;break;
                    case 2:resIcon=V.isn;break;
                    case 3:resIcon=V.ibmsn;break;
                }
            }
            if(resIcon!=null) ss.setSpan(new VectorSpan(resIcon,Colors.c_hline,linespacing),lastword,lastword+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(ss);
        }else setText(puretext);
    }

    public final void  setMarkbits(byte _value){
        // An equal value is ignored, so the label is not rebuilt when nothing changed.
        if (_value!=this.markbits){
            this.markbits=_value;
            this.trysetsmall=0;
            setPureText();
        }
    }
    /**
     * Rebuilds the two-line label with a full or abbreviated name for each line; when both chosen
     * names are equal, only the uppercase first name and a newline are returned.
     */
    private SpannableStringBuilder build2LineText(boolean useAbbr1,boolean useAbbr2){
        String bn1,bn2;
        if (useAbbr1) bn1 = this.bible.bib_names_abbr[this.bookindex];
        else bn1 = this.bible.bib_names[this.bookindex];

        // cvtBid takes 1-based book numbers, while the name arrays are 0-based, hence the +1 and
        // -1.
        int boi=Utils.cvtBid(this.bible.bot,this.shownBot,this.bookindex+1)-1;
        if (useAbbr2) bn2 = App.bible(this.translationIndex).bib_names_abbr[boi];
        else bn2 = App.bible(this.translationIndex).bib_names[boi];

       if (bn1.equals(bn2)){//same name and abbr
           return new SpannableStringBuilder(bn1.toUpperCase()+"\n");
        }
        else {
           SpannableStringBuilder ssb=new SpannableStringBuilder(bn1.toUpperCase()+"\n");
           final int start=ssb.length();
           ssb.append(bn2);
           ssb.setSpan(new RelativeSizeSpan(0.8f),start,ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           ssb.setSpan(new ForegroundColorSpan(getGrayColor()),start,ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           return  ssb;
       }
    }

    private static int getGrayColor() {
        return Colors.makeGrayTextColor(0.5f);
    }
    public BookButton(Context context) {
        super(context);
    }

    public BookButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * _bible gives the first-line name and the click target, and _translation gives the
     * second-line name. The label is one line when the two translations are the same or the two
     * names match.
     */
    public void setup(int _translation, Bible _bible, int _book_index){
        this.translationIndex =_translation;
        Bible tb=App.bible(_translation);
        this.shownBot =tb.bot;

        this.bible =_bible;
        this.bookindex =_book_index;
        boolean selected=_bible.trn==App.lastTr && _book_index ==App.lastBookIndex;
        setTransformationMethod(null);
        if (_translation !=_bible.trn){
            final String s= tb.bib_names[Utils.cvtBid(_bible.bot, this.shownBot,_book_index+1)-1];
            if (s.equals(_bible.bib_names[_book_index])){
                this.puretext=new SpannableStringBuilder(_bible.bib_names[_book_index].toUpperCase());
                setPureText();
                this.needlines=1;
            }else{
                this.needlines=2;
                this.puretext=new SpannableStringBuilder(_bible.bib_names[_book_index].toUpperCase()+"\n");
                final int start=this.puretext.length();
                this.puretext.append(s);
                this.puretext.setSpan(new RelativeSizeSpan(0.8f),start,this.puretext.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.puretext.setSpan(new ForegroundColorSpan(getGrayColor()),start,this.puretext.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(this.puretext);
            }
        }else {
            this.needlines=1;
            this.puretext=new SpannableStringBuilder(_bible.bib_names[_book_index].toUpperCase());
            setPureText();
        }

        // The selected button takes the pressed color and becomes App.lastButton so the next click
        // can restore it; btncolors is captured only from an unselected button, before any custom
        // color is set.
        if (selected){
            setTextColor(lastPressedColor);
            App.lastButton=new WeakReference<>(this);
        }else if(btncolors==null){
            btncolors=getTextColors();
        }
        setTextSize(App.getSizeFor(7));
        setOnClickListener(this);
    }

    @Override
    public void run() {
        setTextColor(btncolors);
        setPureText();
    }

    @Override
    public void onClick(View v) {
        ModeBible mse=ModeBible.instance();
        // Clicks do nothing while ModeBible.instance() returns null.
        if (mse!=null){
            if (App.lastButton!=null){
                Runnable rb= App.lastButton.get();
                if (rb!=null) rb.run();
            }
            App.lastButton=new WeakReference<>(this);
            setTextColor(lastPressedColor);
            setPureText();
            App.lastTr = this.bible.trn;
            App.lastBookIndex =this.bookindex;
            App.lastScroll = App.curScroll;
            mse.clickBook(this.bible.trn, this.bookindex);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (trysetsmall<100 && needlines>0){
        if (getLayout().getLineCount()>needlines){
            if (needlines==1){
                this.puretext=new SpannableStringBuilder(this.bible.bib_names_abbr[this.bookindex].toUpperCase());
                setPureText();
                this.trysetsmall=100;
            }else{
                trysetsmall++;
                if (trysetsmall==1){
                    this.puretext=build2LineText(true,false);
                    setPureText();

                } else if (trysetsmall==2) {
                    this.puretext=build2LineText(true,true);
                    setPureText();
                }else {
                    this.trysetsmall=100;
                }
            }
            }
        }
    }
}
