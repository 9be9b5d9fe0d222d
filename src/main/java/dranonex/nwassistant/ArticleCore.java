/*
 * Turns an article held as parallel arrays of line strings and line-type bytes into a ListView of
 * styled rows. load or set fills the arrays, then setup installs an ArtListAdapter. The adapter's
 * constructor walks the lines once and maps each type code to an Item subclass. Across lines it
 * tracks the part of a framed block being built, the open collapsible box, the table being
 * assembled and page numbers left by the TextBuilder. Each Item builds its own view on demand, and
 * CoreData, shared by all items of one adapter, hands out ids and holds the lazily made frame and
 * table-header paints. Table rows are linked to a first row that works out shared column widths
 * and border flags the first time any row is shown, and that keeps the horizontal scroll offset
 * all rows follow.
 */
package dranonex.nwassistant;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.TableHorScroller;
import dranonex.nwassistant.drawables.VectorDrawable;
import dranonex.nwassistant.spans.ActionSpan;
import dranonex.nwassistant.spans.SimpleSpans;

public class ArticleCore {
    /**
     * Text of each article line; entry i pairs with ltypes[i], and the counted constructor and
     * load always give both arrays the same length.
     */
    private String[] lines;
    /**
     * Type code of each line, read by the adapter's switch to choose the Item class; codes the
     * switch does not list add nothing.
     */
    private byte[] ltypes;

    /**
     * Which piece of a framed block a text row is; CoreData.setbg picks RamkaTop, RamkaMiddle,
     * RamkaBottom or RamkaWhole from it, and PART_NONE leaves the background unset.
     */
    private static final int PART_NONE = 0;
    private static final int PART_TOP = 1;  // 01
    private static final int PART_MIDDLE = 2; // 10
    private static final int PART_BOTTOM = 3; // 11
    private static final int PART_WHOLE = 4; // 100

    /**
     * Bit flags for a table cell's borders, combined per cell in TableRow.cellTypes;
     * TableEdgeDrawable.draw switches on the exact combination, so a new mix of flags needs its
     * own case there or the cell is crossed out.
     */
    private static final int CELLTYPE_LEFT = 1;
    private static final int CELLTYPE_RIGHT = 2;
    private static final int CELLTYPE_TOP = 4;
    private static final int CELLTYPE_BOTTOM = 8;
    private static final int CELLTYPE_LT = CELLTYPE_TOP | CELLTYPE_LEFT;
    private static final int CELLTYPE_RT = CELLTYPE_TOP | CELLTYPE_RIGHT;
    private static final int CELLTYPE_LB = CELLTYPE_BOTTOM | CELLTYPE_LEFT;
    private static final int CELLTYPE_RB = CELLTYPE_BOTTOM | CELLTYPE_RIGHT;
    private static final int CELLTYPE_CENTER = CELLTYPE_LEFT | CELLTYPE_RIGHT | CELLTYPE_TOP | CELLTYPE_BOTTOM;
    /**
     * OVERLINE marks the row just before a centered separator line and makes vertical lines stop
     * at the bottom border; UNDERLINE marks the row just after it and adds a line along the top
     * edge.
     */
    private static final int CELLTYPE_OVERLINE = 16;
    private static final int CELLTYPE_UNDERLINE = 32;
    /**
     * OVERSPACE marks the cell above a merged cell; SPACE marks a merged cell and the cells folded
     * into it; HOLLOW marks a null cell in a first row that has some text.
     */
    private static final int CELLTYPE_OVERSPACE = 64;
    private static final int CELLTYPE_SPACE = 128;
    private static final int CELLTYPE_HOLLOW = 256;
    private static final int CELLTYPE_TITLE = 512; // header tag

    /**
     * Leaves both arrays null, so load must run before set or setup.
     */
    public ArticleCore() {
    }

    /**
     * Allocates cnt empty slots for set to fill; a slot never set keeps null text and type 0,
     * which the adapter skips.
     */
    public ArticleCore(int cnt) {
        this.ltypes = new byte[cnt];
        this.lines = new String[cnt];
    }

    /**
     * idx must lie in 0..cnt-1 of the counted constructor or the count read by load.
     */
    public final void set(int idx, byte b, String s) {
        this.ltypes[idx] = b;
        this.lines[idx] = s;
    }

    /**
     * Replaces both arrays from the reader: a count from readWord, then for each line one raw type
     * byte followed by its string from readString8.
     */
    public void load(Utils.Reader reader) {
        int len = reader.readWord();
        lines = new String[len];
        ltypes = new byte[len];
        for (int i = 0; i < len; i++) {
            ltypes[i] = reader.readByteAsIs();
            lines[i] = reader.readString8(null);
        }
    }

    /**
     * Returns the width a column must keep so its longest word fits, as the larger of the running
     * minW and a floor. Words end at spaces and newlines, and a word is measured only when it has
     * more characters than every earlier word, so a shorter but wider word is not measured. A word
     * ending in U+2060 gets half of App.fnpixsize_cm added. The floor is maxW/8 capped at half the
     * screen: with maxW 800 on a 1080-pixel screen the floor is 100, so a widest word of 60 still
     * yields 100.
     */
    private static int calcMinW(Paint p, int minW, SpannableStringBuilder s, int maxW) {
        int len = s.length();
        int startidx = 0;
        int spaceidx = 0;
        for (int i = 0; i < len; i++) {
            // l > spaceidx is false for a zero-length word, so charAt(i - 1) is only reached when
            // i is past startidx.
            if (s.charAt(i) == ' ' || s.charAt(i) == '\n') {
                int l = i - startidx;
                if (l > spaceidx) {
                    int w = (int) p.measureText(s, startidx, i);
                    if (s.charAt(i - 1) == '\u2060') {
                        w += (int) (App.fnpixsize_cm * 0.5f);
                    }
                    if (minW < w) {
                        minW = w;
                    }
                    spaceidx = l;
                }
                startidx = i + 1;
            }
        }
        // Measures the last word, which has no separator after it; empty text skips this because x
        // and spaceidx are both 0.
        int x = len - startidx;
        if (x > spaceidx) {
            int w = (int) p.measureText(s, startidx, len);
            if (s.charAt(len - 1) == '\u2060') {
                w += (int) (App.fnpixsize_cm * 0.5f);
            }
            if (minW < w) {
                minW = w;
            }
        }
        // The floor scales with the column's own width but never exceeds half the screen width.
        int limitW = maxW / 8;
        if (limitW > Utils.screenWidth() / 2)
            limitW = Utils.screenWidth() / 2;
        if (minW < limitW)
            return limitW;
        return minW;
    }

    /**
     * Returns the pixel width of the widest line of s, splitting only at newlines; spaces do not
     * break lines here.
     */
    private static int calcWidth(Paint p, SpannableStringBuilder s) {
        int len = s.length();
        int startidx = 0;
        int maxW = 0;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '\n') {
                int w = (int) p.measureText(s, startidx, i);
                if (w > maxW)
                    maxW = w;
                startidx = i + 1;
            }
        }
        int w = (int) p.measureText(s, startidx, len);
        if (w > maxW)
            maxW = w;
        return maxW;
    }

    /**
     * Draws a rounded rectangle inset by ramka.xy0: four straight edges stop 5dp short of each
     * corner and four quarter arcs in 10dp boxes close them. ramka.prepare must have run so
     * ramkapaint and xy0 are set.
     */
    static void drawRamka(Canvas canvas, CoreData ramka) {
        // Only the clip width and height are used, so the frame is laid out from the canvas
        // origin.
        Rect rect = canvas.getClipBounds();
        int w = rect.width();
        int h = rect.height();
        float left = ramka.xy0;
        float right = w - ramka.xy0;
        float bottom = h - ramka.xy0;
        canvas.drawLine(left, ramka.xy0 + Utils.const_dp2pix5, left, bottom - Utils.const_dp2pix5, ramka.ramkapaint);
        canvas.drawLine(ramka.xy0 + Utils.const_dp2pix5, ramka.xy0, right - Utils.const_dp2pix5, ramka.xy0, ramka.ramkapaint);
        canvas.drawLine(right, ramka.xy0 + Utils.const_dp2pix5, right, bottom - Utils.const_dp2pix5, ramka.ramkapaint);
        canvas.drawLine(ramka.xy0 + Utils.const_dp2pix5, bottom, right - Utils.const_dp2pix5, bottom, ramka.ramkapaint);
        // Arc angles pick the corner: 180 to 270 degrees is top-left, 270 top-right, 90
        // bottom-left and 0 bottom-right.
        RectF arc = new RectF(ramka.xy0, ramka.xy0, ramka.xy0 + Utils.const_dp2pix10, ramka.xy0 + Utils.const_dp2pix10);
        canvas.drawArc(arc, 180, 90, false, ramka.ramkapaint);
        arc.set(w - Utils.const_dp2pix10 - ramka.xy0, ramka.xy0, w - ramka.xy0, ramka.xy0 + Utils.const_dp2pix10);
        canvas.drawArc(arc, 270, 90, false, ramka.ramkapaint);
        arc.set(ramka.xy0, h - Utils.const_dp2pix10 - ramka.xy0, ramka.xy0 + Utils.const_dp2pix10, h - ramka.xy0);
        canvas.drawArc(arc, 90, 90, false, ramka.ramkapaint);
        arc.set(w - Utils.const_dp2pix10 - ramka.xy0, h - Utils.const_dp2pix10 - ramka.xy0, w - ramka.xy0, h - ramka.xy0);
        canvas.drawArc(arc, 0, 90, false, ramka.ramkapaint);
    }

    /**
     * Builds the whole row list at once in the adapter's constructor, so setup costs one pass over
     * every line.
     */
    void setup(int type, String name, Bible prv, TextBuilder.DatalinkHandler dlh, ListView listView, int fftype, boolean isUpperTitle) {
        // Zero divider height lets stacked frame pieces and table rows touch, so their border
        // lines join.
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(new ArtListAdapter(listView, type, name, prv, dlh, fftype, isUpperTitle));
    }

    /**
     * Maps page numbers to the list position of the item that was last added when each page number
     * was seen; the adapter stores it as the ListView tag.
     */
    public static class PageData {
        final ArrayList<Integer> pages = new ArrayList<>();

        /**
         * Packs idx into the high 16 bits and item into the low 16 bits: addPage(5, 12) stores
         * 327692. item must stay under 65536 for findPageItem to return it unchanged.
         */
        final void addPage(int idx, int item) {
            pages.add((idx << 16) | item);
        }

        /**
         * Scans in insertion order and returns the item of the first entry for idx, or 0 when none
         * matches, which is also the position of the first list item.
         */
        final int findPageItem(int idx) {
            for (int x : pages) {
                if ((x >> 16) == idx) {
                    return x & 0xffff;
                }
            }
            return 0;
        }
    }

    /**
     * Holds the Items built from the enclosing ArticleCore's lines; it is an inner class because
     * its constructor reads lines and ltypes.
     */
    class ArtListAdapter extends BaseAdapter {
        ArrayList<Item> items = new ArrayList<>();
        /**
         * Passed to every buildView and set on new BibleTextViews.
         */
        Bible bib;

        /**
         * Builds every Item up front in one pass over the lines. The list starts with an optional
         * back link and the title and ends with a 66dp spacer; all items share one CoreData, so
         * their ids are unique within this adapter.
         */
        ArtListAdapter(ListView listView, int type0, String name0, Bible prv_bible, TextBuilder.DatalinkHandler dlh, int fftype, boolean isUpperTitle) {
            bib = prv_bible;
            // One TextBuilder processes all lines; it is made for the NWT bible, and astr takes
            // the provider's translation when that is a different one.
            TextBuilder tb0 = new TextBuilder(App.bible(App.TR_NWT), 0);
            CoreData cd = new CoreData(fftype);
            if (prv_bible.trn != App.TR_NWT) {
                tb0.astr = prv_bible.trn;
            }
            tb0.dlh = dlh;
            // The back link is asked for only when a DatalinkHandler is given, and added only when
            // it returns text.
            TextBuilder.ClickableText s = dlh != null ? dlh.generateBackLink(type0) : null;
            if (s != null) {
                items.add(new TextNormal(cd, s));
            }
            if (isUpperTitle)
                items.add(new TextUpperCaseTitle(cd, name0));
            else
                items.add(new TextTitle2(cd, name0));

            TextBuilder tb = tb0;
            // fpart is the frame part given to the next framed text rows; case 6 opens a frame as
            // PART_MIDDLE and the check at the loop top turns the last row of it into PART_BOTTOM.
            int fpart = PART_NONE;
            PageData pages = null;
            // Set by case 33 and cleared by case 35; while set, type 1 lines go into its expanded
            // text instead of new rows.
            Collapsable collapsable = null;

            // Table state: tablerow is the row being filled, rowcnt the column count from the
            // header cells, ncols the cells filled in the current row, rowheap the current row's
            // strings, allcolheap the latest text of each column, headerEmitted whether the header
            // row is in items, and pendingCellType a flag for the next new row.
            TableRow tablerow = null;
            int ncols = 0;
            int rowcnt = 0;
            ArrayList<String> rowheap = null;
            ArrayList<String> allcolheap = null;
            boolean headerEmitted = false;
            int pendingCellType = 0;
            for (int i = 0; i < lines.length; i++) {
                // In a frame's middle, the row whose next line is type 6, 10, 12 or 35, or which
                // is the last line, becomes the bottom piece; each of those next types resets
                // fpart or starts a new frame, so PART_BOTTOM lasts one row.
                if (fpart == PART_MIDDLE) {
                    if (i == lines.length - 1
                            || ltypes[i + 1] == 6 || ltypes[i + 1] == 10 || ltypes[i + 1] == 12 || ltypes[i + 1] == 35) {
                        fpart = PART_BOTTOM;
                    }
                }

                // A positive tb.pagenum left from earlier lines is recorded against the last item
                // added and then cleared, so each page number is stored once; running before the
                // switch, it sees what the previous line left.
                if (tb.pagenum > 0) {
                    if (pages == null)
                        pages = new PageData();
                    pages.addPage(tb.pagenum, items.size() - 1);
                    tb.pagenum = 0;
                }
                // Type codes not listed here add no item.
                switch (ltypes[i]) {
                    case 3: // margin
                        items.add(new TextNormalMargin(fpart, tb, cd, lines[i]));
                        break;
                    // Inside an open collapsible box the line is appended to its expanded text
                    // rather than shown as its own row.
                    case 1:
                        if (collapsable != null) {
                            collapsable.addLine(tb, lines[i]);
                        } else
                            items.add(new TextNormal(fpart, tb, cd, lines[i]));
                        break;
                    case 32: // crypto
                        items.add(new TextDecrypt(tb, cd, lines[i]));
                        break;
                    case 36:
                        // Types 36 and 37 differ only in left margin: 5dp left of the normal
                        // padding, or 15dp right of it.
                        items.add(new TextColored(tb, cd, lines[i], -Utils.const_dp2pix5));
                        break;
                    case 37:
                        items.add(new TextColored(tb, cd, lines[i], Utils.const_dp2pix20 - Utils.const_dp2pix5));
                        break;
                    case 4:
                        items.add(new TextTitle2(cd, lines[i]));
                        break;
                    case 5:
                        items.add(new TextTitle3(tb, cd, lines[i], false));
                        break;
                    case 21:
                        // The last argument is a bit set: 1 makes the text bold, and 3 makes it
                        // bold and italic.
                        items.add(new TextNormal(fpart, tb, cd, lines[i], 1));
                        break;
                    case 23:
                        items.add(new TextNormalCentered(tb, cd, lines[i]));
                        break;
                    case 31:
                        items.add(new TextNormal(fpart, tb, cd, lines[i], 3));
                        break;
                    case 33:
                        // A new box replaces any open one; type 1 lines after it go into its
                        // expanded text until type 35.
                        collapsable = new Collapsable(cd, lines[i]);
                        items.add(collapsable);
                        break;
                    case 34:
                        // Builds the box's collapsed text from this line; with no open box the
                        // line is dropped.
                        if (collapsable != null)
                            collapsable.prepare(tb, lines[i]);
                        break;
                    case 35:
                        fpart = PART_NONE;
                        collapsable = null;
                        break;
                    case 12: // h1c
                        // A spacer one font size tall goes before the centered heading, and any
                        // frame ends here.
                        items.add(new SpaceItem(cd, (int) Utils.SpToPix(App.getSizeFor(cd.fftype))));
                        items.add(new TextTypeH1(PART_NONE, tb, cd, lines[i], false, true));
                        fpart = PART_NONE;
                        break;
                    case 13: { // hr
                        // If the current table's header row has not been added yet, it is added
                        // now with title flags, unless every cell is null.
                        if (tablerow != null && tablerow == tablerow.first && headerEmitted == false) {
                            tablerow.setStrings(tb, rowheap, rowcnt);
                            tablerow.setCellTypes(CELLTYPE_TITLE);
                            if (!tablerow.isEmpty())
                                items.add(tablerow);
                            headerEmitted = true;
                        }
                        // The row before the separator gets OVERLINE, and pendingCellType hands
                        // UNDERLINE to the next new table row.
                        Item item3 = items.get(items.size() - 1);
                        if (item3 instanceof TableRow) {
                            ((TableRow) item3).setCellTypes(CELLTYPE_OVERLINE);
                        }
                        pendingCellType = CELLTYPE_UNDERLINE;
                        items.add(new TextNormalCentered(tb, cd, lines[i]));
                        break;
                    }
                    case 10: // table header cell
                        // A header cell starts a new table unless the current row is still the
                        // first row, so consecutive header cells form one header row; rowheap is
                        // reused across tables, allcolheap is cleared.
                        if (tablerow == null || tablerow.first != tablerow) {
                            if (rowheap == null) {
                                rowheap = new ArrayList<>();
                            }
                            tablerow = new TableRow(cd);
                            tablerow.first = tablerow;
                            if (allcolheap == null) {
                                allcolheap = new ArrayList<>();
                            } else {
                                allcolheap.clear();
                            }
                            rowcnt = 0;
                            ncols = 0;
                            headerEmitted = false;
                        }
                        // rowheap grows only when this table has more columns than any earlier
                        // one; leftover entries stay, but setStrings reads only the first rowcnt.
                        if (rowcnt < rowheap.size()) {
                            rowheap.set(rowcnt, lines[i]);
                        } else {
                            rowheap.add(lines[i]);
                        }
                        allcolheap.add(lines[i]);
                        ++rowcnt;
                        // Header cells end any frame.
                        fpart = PART_NONE;
                        ++ncols;
                        continue;
                    case 14: // table cell, repeats the column above when empty
                    case 11: { // table cell
                        TableRow t = tablerow;
                        // ncols == rowcnt means the previous row is full or the header has just
                        // ended: the header row is added if still pending, and a new row is linked
                        // after t with the same first row and takes any pending separator flag.
                        if (ncols == rowcnt) {
                            if (t.first == t && headerEmitted == false) {
                                t.setStrings(tb, rowheap, rowcnt);
                                t.setCellTypes(CELLTYPE_TITLE);
                                if (!t.isEmpty())
                                    items.add(t);
                                headerEmitted = true;
                            }
                            tablerow = new TableRow(cd);
                            tablerow.first = t.first;
                            if (pendingCellType != 0) {
                                tablerow.setCellTypes(pendingCellType);
                                pendingCellType = 0;
                            }
                            items.add(tablerow);
                            t.next = tablerow;
                            t = tablerow;
                            ncols = 0;
                        }
                        String colcont;
                        // A type 14 cell with null text repeats the latest text of its column;
                        // every other cell records its own text, even null, as that latest text.
                        if (lines[i] == null && ltypes[i] == 14) {
                            colcont = allcolheap.get(ncols);
                        } else {
                            colcont = lines[i];
                            allcolheap.set(ncols, lines[i]);
                        }
                        // A cell right after a merged cell inherits CELLTYPE_SPACE, so recalc
                        // leaves it out of the width averages and buildView folds it into the
                        // merged view.
                        if (ncols > 0 && t.cellTypes != null && (t.cellTypes[ncols - 1] & CELLTYPE_SPACE) != 0) {
                            t.cellTypes[ncols] |= CELLTYPE_SPACE;
                        }
                        ++ncols;
                        rowheap.set(ncols - 1, colcont);
                        // The row's column texts are built once all rowcnt cells are in.
                        if (ncols == rowcnt) {
                            t.setStrings(tb, rowheap, rowcnt);
                        }
                        continue;
                    }
                    case 100:
                        items.add(new BookPictureLink(cd, tb, lines[i]));
                        break;
                    case 101:
                        items.add(new HintText(cd, tb, lines[i]));
                        break;
                    case 40:
                        items.add(new Illustration(tb, cd, lines[i]));
                        break;
                    case 16: { // merged cell
                        // When the current row is the last item, the item before it is the row
                        // above; that row's cell in this column gets OVERSPACE, this cell gets
                        // SPACE, and its text is null.
                        Item item3 = items.get(items.size() - 2);
                        if (item3 instanceof TableRow) {
                            TableRow t = (TableRow) item3;
                            t.prepareCellTypes();
                            t.cellTypes[ncols] |= CELLTYPE_OVERSPACE;
                        }
                        tablerow.prepareCellTypes();
                        tablerow.cellTypes[ncols] |= CELLTYPE_SPACE;
                        rowheap.set(ncols++, null);
                        continue;
                    }
                    case 6: // framed block header
                        // A framed block starts with a spacer; on the last line the header alone
                        // becomes a fully framed paragraph, otherwise it is the frame's top piece
                        // and the lines after it are the middle.
                        items.add(new SpaceItem(cd, (int) Utils.SpToPix(App.getSizeFor(cd.fftype))));
                        if (i == lines.length - 1) {
                            items.add(new TextNormal(PART_WHOLE, tb, cd, lines[i]));
                        } else {
                            items.add(new TextTypeH1(PART_TOP, tb, cd, lines[i], false, false));
                            fpart = PART_MIDDLE;
                        }
                        break;
                    case 38: // ital1
                        // The level becomes a left indent of 35dp for 1 and 55dp for 2, from
                        // TextItalicTab's formula.
                        items.add(new TextItalicTab(fpart, tb, cd, lines[i], 1));
                        break;
                    case 39: // ital2
                        items.add(new TextItalicTab(fpart, tb, cd, lines[i], 2));
                        break;
                    case 2:
                        items.add(new TextListItem(fpart, tb, cd, lines[i]));
                        break;
                    case 24:
                        items.add(new TextTitleMargin(fpart, tb, cd, lines[i]));
                        break;
                }
            }
            // Records a page number left by the last line, which the loop top never sees.
            if (tb.pagenum > 0) {
                if (pages == null)
                    pages = new PageData();
                pages.addPage(tb.pagenum, items.size() - 1);
                tb.pagenum = 0;
            }
            items.add(new SpaceItem(cd, Utils.const_dp2pix66));
            if (pages != null) {
                // The tag is set only when some page number was seen, and otherwise left as it
                // was.
                listView.setTag(pages);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from CoreData.idpool, so they are unique within one adapter and do not
            // change, as hasStableIds declares.
            return items.get(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            // One view type lets the ListView offer any recycled view; each buildView checks the
            // view's id or class before reusing it.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = items.get(position);
            View v = item.cached != null ? item.cached.get() : null;
            if (v != null) {
                return v;
            }
            v = item.buildView(bib, position, convertView != null && convertView.getTag() == null ? convertView : null);
            v.setTag(item);
            item.cached = new SoftReference<>(v);
            return v;
        }
    }

    /**
     * Base of every list row: an id drawn from the shared CoreData, a soft-cached view, and
     * buildView to create or refill it.
     */
    static abstract class Item {
        int id;
        CoreData cd;

        abstract View buildView(Bible bib, int position, View convertView);

        /**
         * Soft reference to the built view, set by getView; once cleared, the view is built again.
         */
        SoftReference<View> cached;

        Item(CoreData cd0) {
            cd = cd0;
            id = cd.idpool++;
        }
    }

    /**
     * State shared by all items of one adapter: the id counter, the font type given to setup, the
     * frame inset and the lazily made paints.
     */
    static class CoreData {
        /**
         * Next id for a new Item; starts at 10 and rises by one per Item.
         */
        int idpool = 10;
        int fftype;
        /**
         * Inset of frame lines from the view edges, 5dp plus one pixel once prepare has run, 0
         * before.
         */
        float xy0;
        Paint ramkapaint, tabletitlepaint;

        public CoreData(int fftype) {
            this.fftype = fftype;
        }

        /**
         * Creates the 2-pixel anti-aliased stroke paint for frames and table borders once; later
         * calls change nothing.
         */
        void prepare() {
            if (ramkapaint == null) {
                ramkapaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                ramkapaint.setStyle(Paint.Style.STROKE);
                ramkapaint.setStrokeWidth(2);
                ramkapaint.setColor(Colors.c_hline);
                xy0 = Utils.const_dp2pix5 + 1;
            }
        }

        /**
         * Creates the fill for table header cells once, from Colors.lerpColor at one fifth between
         * the background and main mode colors.
         */
        void preparetable() {
            if (tabletitlepaint == null) {
                tabletitlepaint = new Paint();
                int color = Colors.lerpColor(Colors.c_mode_bg, Colors.c_mode_main, 1.0f / 5);
                tabletitlepaint.setColor(color);
                tabletitlepaint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Sets a frame-piece background for the given part; PART_NONE or any unknown value leaves
         * the background as it is.
         */
        void setbg(View tv, int fpart) {
            RamkaDrawable dr = null;
            switch (fpart) {
                case PART_TOP:
                    dr = new RamkaTop(this);
                    break;
                case PART_MIDDLE:
                    dr = new RamkaMiddle(this);
                    break;
                case PART_BOTTOM:
                    dr = new RamkaBottom(this);
                    break;
                case PART_WHOLE:
                    dr = new RamkaWhole(this);
                    break;
            }
            if (dr != null)
                Utils.setBg(tv, dr);
        }
    }

    /**
     * Blank row of a fixed pixel height.
     */
    static class SpaceItem extends Item {
        int height;

        SpaceItem(CoreData cd0, int height) {
            super(cd0);
            this.height = height;
        }

        @Override
        View buildView(Bible bib, int position, View convertView) {
            Space v;
            // Reuses the recycled view only when it is a Space; the minimum height is set either
            // way.
            if (convertView instanceof Space) {
                v = (Space) convertView;
            } else {
                v = new Space(MainActivity.inst);
            }
            v.setMinimumHeight(height);
            return v;
        }
    }

    /**
     * Base of the frame pieces: the constructor prepares the shared paint and inset before any
     * draw. It reports translucent and ignores alpha and color filters, so lines always use the
     * paint's own color.
     */
    static abstract class RamkaDrawable extends Drawable {
        CoreData core;

        RamkaDrawable(CoreData cd) {
            core = cd;
            cd.prepare();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
        }
    }

    /**
     * Draws a vector icon from picdata as a row background, in the text color for the background
     * mode with shiftx set to App.PADDING_LR, and adds a full frame on top when ramka is given.
     */
    static class BgImageDrawable extends VectorDrawable {
        CoreData ramka;
        /**
         * Height in pixels of the area the icon sits in; size derives the icon size from it.
         */
        int sz;

        BgImageDrawable(byte[] picdata, int sz, CoreData ramka) {
            super(picdata, Colors.makeTextColor(Colors.c_mode_bg));
            this.sz = sz;
            shiftx = App.PADDING_LR;
            this.ramka = ramka;
            if (ramka != null) {
                ramka.prepare();
            }
        }

        @Override
        protected int size(Rect bounds) {
            // The icon size is the item size less the left shift and 5dp. When framed, the icon is
            // centered vertically; when unframed, it sits a third of App.getSizeFor(App.FF_ADDI), in pixels,
            // below the top.
            int x = sz - shiftx - Utils.const_dp2pix5;
            // With sz 144, shiftx 48 and 5dp as 15 pixels, the icon is 81 pixels; in a
            // 200-pixel-tall framed row it starts 59 pixels below the top.
            shifty = bounds.top + (bounds.height() - x) / 2;
            if (ramka == null) {
                shifty = bounds.top + (int) Utils.SpToPix(App.getSizeFor(App.FF_ADDI) / 3);
            }
            return x;
        }

        @Override
        public void draw(Canvas canvas) {
            // The frame is drawn after the icon so it lies on top.
            super.draw(canvas);
            if (ramka != null)
                drawRamka(canvas, ramka);
        }
    }

    /**
     * Top piece of a frame: the top edge with rounded corners, and sides running to the bottom of
     * the bounds so they join the next row's middle or bottom piece.
     */
    static class RamkaTop extends RamkaDrawable {
        RamkaTop(CoreData cd) {
            super(cd);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect rect = canvas.getClipBounds();
            int w = rect.width(), h = rect.height();
            float left = core.xy0;
            float right = w - core.xy0;
            float top = core.xy0;
            float bottom = h;
            canvas.drawLine(left, top + Utils.const_dp2pix5, left, bottom, core.ramkapaint);
            canvas.drawLine(left + Utils.const_dp2pix5, top, right - Utils.const_dp2pix5, top, core.ramkapaint);
            canvas.drawLine(right, top + Utils.const_dp2pix5, right, bottom, core.ramkapaint);
            RectF arc = new RectF(left, top, left + Utils.const_dp2pix10, top + Utils.const_dp2pix10);
            canvas.drawArc(arc, 180, 90, false, core.ramkapaint);
            arc.set(right - Utils.const_dp2pix10, top, right, top + Utils.const_dp2pix10);
            canvas.drawArc(arc, 270, 90, false, core.ramkapaint);
        }
    }

    /**
     * Middle piece: only the two sides, full height, continuing the lines of the pieces above and
     * below.
     */
    static class RamkaMiddle extends RamkaDrawable {
        RamkaMiddle(CoreData cd) {
            super(cd);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect rect = canvas.getClipBounds();
            int w = rect.width(), h = rect.height();
            float left = core.xy0;
            float right = w - core.xy0;
            float bottom = h;
            canvas.drawLine(left, 0, left, bottom, core.ramkapaint);
            canvas.drawLine(right, 0, right, bottom, core.ramkapaint);
        }
    }

    /**
     * Bottom piece: sides from the top of the bounds, stopping 5dp above the bottom edge, where
     * quarter arcs turn into the bottom line.
     */
    static class RamkaBottom extends RamkaDrawable {
        RamkaBottom(CoreData cd) {
            super(cd);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect rect = canvas.getClipBounds();
            int w = rect.width(), h = rect.height();
            float left = core.xy0;
            float right = w - core.xy0;
            float bottom = h - core.xy0;
            canvas.drawLine(left, 0, left, bottom - Utils.const_dp2pix5, core.ramkapaint);
            canvas.drawLine(right, 0, right, bottom - Utils.const_dp2pix5, core.ramkapaint);
            canvas.drawLine(left + Utils.const_dp2pix5, bottom, right - Utils.const_dp2pix5, bottom, core.ramkapaint);
            RectF arc = new RectF(left, bottom - Utils.const_dp2pix10, left + Utils.const_dp2pix10, bottom);
            canvas.drawArc(arc, 90, 90, false, core.ramkapaint);
            arc.set(right - Utils.const_dp2pix10, bottom - Utils.const_dp2pix10, right, bottom);
            canvas.drawArc(arc, 0, 90, false, core.ramkapaint);
        }
    }

    /**
     * Whole frame in one view, drawn by drawRamka.
     */
    static class RamkaWhole extends RamkaDrawable {
        RamkaWhole(CoreData cd) {
            super(cd);
        }

        /**
         * Uses its own CoreData with App.FF_PUBS, so its paint is not shared with any adapter.
         */
        RamkaWhole() {
            super(new CoreData(App.FF_PUBS));
        }

        @Override
        public void draw(Canvas canvas) {
            drawRamka(canvas, core);
        }
    }

    /**
     * Base of the text rows: s is the styled text, and the pads add to App.PADDING_LR. The first
     * constructor starts s with an em quad (U+2001) when hasoutdent is set, which is why several
     * subclasses start their spans at index 1; the second wraps ready text, as used for the back
     * link.
     */
    static abstract class TextBase extends Item {
        TextBuilder.ClickableText s;
        /**
         * ramkapart is a PART_* value; toppad defaults to half the font size in pixels; leftpad
         * and ritepad may be negative.
         */
        int ramkapart, leftpad = 0, ritepad = 0, toppad;

        TextBase(CoreData cd, int ramkapart, boolean hasoutdent) {
            super(cd);
            toppad = (int) Utils.SpToPix(App.getSizeFor(cd.fftype) / 2);
            this.ramkapart = ramkapart;
            s = new TextBuilder.ClickableText(hasoutdent ? "\u2001" : "");
        }

        TextBase(CoreData cd, TextBuilder.ClickableText nn) {
            super(cd);
            toppad = (int) Utils.SpToPix(App.getSizeFor(cd.fftype) / 2);
            ramkapart = PART_NONE;
            s = nn;
        }

        /**
         * Reuses a view whose id is R.id.tv, clearing background and gravity since another row may
         * have set them; otherwise makes a new BibleTextView with the font for cd.fftype.
         */
        @Override
        View buildView(Bible bib, int position, View convertView) {
            BibleTextView tv;
            if (convertView != null && convertView.getId() == R.id.tv) {
                tv = (BibleTextView) convertView;
                tv.setBackgroundResource(0);
                tv.setGravity(Gravity.TOP | Gravity.START);
            } else {
                tv = new BibleTextView(MainActivity.inst);
                tv.colorize_bg = false;
                tv.bib = bib;
                App.setupFont(tv, cd.fftype | App.FF_APPLY_FACE | App.FF_APPLY_SIZE | App.FF_APPLY_SPACING);
            }
            // The first list row ignores toppad and uses 5dp, keeping leftpad and ritepad.
            if (position == 0) {
                tv.setPadding(App.PADDING_LR + leftpad, Utils.const_dp2pix5, App.PADDING_LR + ritepad, 0);
            } else if (ramkapart != PART_NONE) {
                int padalt = (int) Utils.SpToPix(App.getSizeFor(cd.fftype)) / 3;
                int v2 = ramkapart == PART_TOP ? Utils.const_dp2pix5 : padalt;
                int v4 = ramkapart == PART_BOTTOM ? Utils.const_dp2pix10 : padalt;
                tv.setPadding(App.PADDING_LR + Utils.const_dp2pix5, v2, App.PADDING_LR + Utils.const_dp2pix5, v4);
                cd.setbg(tv, ramkapart);
            } else {
                tv.setPadding(App.PADDING_LR + leftpad, toppad, App.PADDING_LR + ritepad, 0);
            }
            tv.setText(s);
            return tv;
        }
    }

    /**
     * Paragraph colored with Colors.c_text_sqbr over its whole length, em quad included.
     */
    static class TextDecrypt extends TextBase {
        TextDecrypt(TextBuilder b, CoreData cd, String s) {
            super(cd, 0, true);
            b.processText(this.s, s, 0, null);
            this.s.setSpan(new ForegroundColorSpan(Colors.c_text_sqbr), 0, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Paragraph in Colors.c_text_italic with an extra left margin and a top gap of a third of the
     * font size.
     */
    static class TextColored extends TextBase {
        TextColored(TextBuilder b, CoreData cd, String s, int leftmarg) {
            super(cd, 0, false);
            leftpad += leftmarg;
            toppad = (int) Utils.SpToPix(App.getSizeFor(cd.fftype) / 3);
            b.processText(this.s, s, 0, null);
            this.s.setSpan(new ForegroundColorSpan(Colors.c_text_italic), 0, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Italic paragraph indented by (leftmarg + 1) times 20dp less 5dp: 35dp for level 1 and 55dp
     * for level 2.
     */
    static class TextItalicTab extends TextBase {
        TextItalicTab(int fpart, TextBuilder b, CoreData cd, String s, int leftmarg) {
            super(cd, fpart, false);
            leftpad = leftmarg * Utils.const_dp2pix20 + Utils.const_dp2pix20 - Utils.const_dp2pix5;
            b.processText(this.s, s, 0, null);
            SimpleSpans.italic(this.s, 0, this.s.length(), true);
        }
    }

    /**
     * List row with no top gap: a zero-width space and a dash drawn by a BulletSpan, under a
     * leading margin of one font size for first and later lines.
     */
    static class TextListItem extends TextBase {
        TextListItem(int fpart, TextBuilder b, CoreData cd, String s) {
            super(cd, fpart, false);
            leftpad = -Utils.const_dp2pix5;
            this.toppad = 0;
            int l = (int) Utils.SpToPix(App.getSizeFor(cd.fftype));
            this.s.append("\u200B-");
            // The bullet span covers only the dash at index 1; both spans are set before the text
            // is appended.
            this.s.setSpan(new SimpleSpans.BulletSpan(true), 1, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.s.setSpan(new LeadingMarginSpan.Standard(l, l), 0, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.processText(this.s, s, 0, null);
        }
    }

    static class TextNormal extends TextBase {
        TextNormal(CoreData cd, TextBuilder.ClickableText nn) {
            super(cd, nn);
        }

        TextNormal(int fpart, TextBuilder b, CoreData cd, String s) {
            super(cd, fpart, true);
            b.processText(this.s, s, 0, null);
        }

        /**
         * id is a bit set: 1 adds bold, 2 adds italic, both from index 1 so the em quad stays
         * plain.
         */
        TextNormal(int fpart, TextBuilder b, CoreData cd, String s, int id) {
            super(cd, fpart, true);
            b.processText(this.s, s, 0, null);
            if ((id & 1) != 0)
                this.s.setSpan(new StyleSpan(Typeface.BOLD), 1, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if ((id & 2) != 0)
                this.s.setSpan(new StyleSpan(Typeface.ITALIC), 1, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Paragraph inset on both sides by two font sizes less 5dp, with a 10dp top gap. If the font
     * size is 54 pixels and 5dp is 15, each side gets 93 pixels beyond App.PADDING_LR.
     */
    static class TextNormalMargin extends TextBase {
        TextNormalMargin(int fpart, TextBuilder b, CoreData cd, String s) {
            super(cd, fpart, true);
            toppad = Utils.const_dp2pix10;
            leftpad = (int) (Utils.SpToPix(App.getSizeFor(cd.fftype)) * 2) - Utils.const_dp2pix5;
            ritepad = leftpad;
            b.processText(this.s, s, 0, null);
        }
    }

    /**
     * Centered line; the negative pads move it 5dp left and 5dp up from where TextBase's padding
     * would put it.
     */
    static class TextNormalCentered extends TextBase {
        TextNormalCentered(TextBuilder b, CoreData cd, String s) {
            super(cd, 0, false);
            leftpad = -Utils.const_dp2pix5;
            toppad = -Utils.const_dp2pix5;
            b.processText(this.s, s, 0, null);
        }

        /**
         * Gravity is set after the base call, which resets reused views to top-start.
         */
        @Override
        View buildView(Bible bib, int position, View convertView) {
            BibleTextView tv = (BibleTextView) super.buildView(bib, position, convertView);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            return tv;
        }
    }

    /**
     * Hint paragraph over a framed lamp icon; the padding set here replaces the base padding so
     * the text clears the 48dp icon area.
     */
    static class HintText extends TextBase {
        HintText(CoreData cd, TextBuilder b, String s) {
            super(cd, 0, false);
            b.processText(this.s, s, 0, null);
        }

        @Override
        View buildView(Bible bib, int position, View convertView) {
            View v = super.buildView(bib, position, convertView);
            Utils.setBg(v, new BgImageDrawable(V.lamp, Utils.const_dp2pix48, cd));
            v.setPadding(Utils.const_dp2pix48, Utils.const_dp2pix10, Utils.const_dp2pix10 + App.PADDING_LR, Utils.const_dp2pix10);
            return v;
        }
    }

    /**
     * Link text 1.1 times larger beside an unframed book icon in a 56dp area; leftpad keeps the
     * text clear of the icon.
     */
    static class BookPictureLink extends TextBase {
        BookPictureLink(CoreData cd, TextBuilder b, String s) {
            super(cd, 0, false);
            b.processText(this.s, s, 0, null);
            this.s.setSpan(new RelativeSizeSpan(1.1f), 0, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            leftpad = Utils.const_dp2pix56;
        }

        @Override
        View buildView(Bible bib, int position, View convertView) {
            View v = super.buildView(bib, position, convertView);
            Utils.setBg(v, new BgImageDrawable(V.book, Utils.const_dp2pix56, null));
            return v;
        }
    }

    /**
     * Bold italic heading with the same side insets and top gap as TextNormalMargin.
     */
    static class TextTitleMargin extends TextBase {
        TextTitleMargin(int fpart, TextBuilder b, CoreData cd, String s) {
            super(cd, fpart, false);
            toppad = Utils.const_dp2pix10;
            leftpad = (int) (Utils.SpToPix(App.getSizeFor(cd.fftype)) * 2) - Utils.const_dp2pix5;
            ritepad = leftpad;
            b.processText(this.s, s, 0, null);
            this.s.setSpan(new StyleSpan(Typeface.BOLD), 0, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SimpleSpans.italic(this.s, 0, this.s.length(), false);
        }
    }

    /**
     * Title upper-cased by TextBuilder.toUpperCaseRus and drawn 1.5 times larger; it is not passed
     * through processText.
     */
    static class TextUpperCaseTitle extends TextBase {
        TextUpperCaseTitle(CoreData cd, String s) {
            super(cd, 0, true);
            this.s.append(TextBuilder.toUpperCaseRus(s));
            this.s.setSpan(new RelativeSizeSpan(1.5f), 1, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Centered title 1.3 times larger, filled by appendWithSpecialWords rather than processText.
     */
    static class TextTitle2 extends TextBase {
        TextTitle2(CoreData cd, String s) {
            super(cd, 0, true);
            this.s.appendWithSpecialWords(null, s);
            this.s.setSpan(new RelativeSizeSpan(1.3f), 1, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        View buildView(Bible bib, int position, View convertView) {
            BibleTextView tv = (BibleTextView) super.buildView(bib, position, convertView);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            return tv;
        }
    }

    /**
     * Heading 1.2 times larger, optionally italic; spans start after the em quad.
     */
    static class TextTitle3 extends TextBase {
        TextTitle3(TextBuilder b, CoreData cd, String s, boolean italic) {
            super(cd, 0, true);
            b.processText(this.s, s, 0, null);
            this.s.setSpan(new RelativeSizeSpan(1.2f), 1, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (italic)
                this.s.setSpan(new StyleSpan(Typeface.ITALIC), 1, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Heading 1.3 times larger with no em quad, so spans start at 0; centered uses an
     * AlignmentSpan, bold a StyleSpan, and fpart may frame it.
     */
    static class TextTypeH1 extends TextBase {
        TextTypeH1(int fpart, TextBuilder b, CoreData cd, String s, boolean bold, boolean centered) {
            super(cd, fpart, false);
            b.processText(this.s, s, 0, null);
            if (centered)
                this.s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.s.setSpan(new RelativeSizeSpan(1.3f), 0, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (bold)
                this.s.setSpan(new StyleSpan(Typeface.BOLD), 0, this.s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Fully framed, centered block: a bold bracketed label line followed by the processed text.
     */
    static class Illustration extends Item {
        TextBuilder.ClickableText s;

        Illustration(TextBuilder b, CoreData cd, String s0) {
            super(cd);
            s = new TextBuilder.ClickableText("[Иллюстрация]\n");
            // Bold stops before the label's newline.
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.processText(s, s0, 0, null);
        }

        @Override
        View buildView(Bible bib, int position, View convertView) {
            BibleTextView tv;
            // A reused view needs no reset, since gravity, padding, background and text are all
            // set below.
            if (convertView != null && convertView.getId() == R.id.tv) {
                tv = (BibleTextView) convertView;
            } else {
                tv = new BibleTextView(MainActivity.inst);
                tv.colorize_bg = false;
                tv.bib = bib;
                App.setupFont(tv, cd.fftype | App.FF_APPLY_FACE | App.FF_APPLY_SIZE | App.FF_APPLY_SPACING);
            }
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setPadding(Utils.const_dp2pix56, Utils.const_dp2pix20, Utils.const_dp2pix56, Utils.const_dp2pix20);
            cd.setbg(tv, PART_WHOLE);
            tv.setText(s);
            return tv;
        }
    }

    /**
     * Box shown collapsed as a centered framed text ending in a tap prompt; the tap replaces the
     * view's text with the expanded text sh. Case 34 calls prepare for the collapsed text, and
     * type 1 lines call addLine to grow sh.
     */
    static class Collapsable extends Item {
        /**
         * Label shown in brackets at the top of both texts.
         */
        String ins;
        /**
         * s is the collapsed text and sh the expanded one; both stay null until prepare runs.
         */
        TextBuilder.ClickableText s, sh;
        /**
         * Last view built for this box, held weakly so the tap action can restyle it without
         * keeping it alive.
         */
        WeakReference<BibleTextView> mytv;

        Collapsable(CoreData cd, String s0) {
            super(cd);
            ins = s0;
        }

        @Override
        View buildView(Bible bib, int position, View convertView) {
            BibleTextView tv;
            if (convertView != null && convertView.getId() == R.id.tv) {
                tv = (BibleTextView) convertView;
            } else {
                tv = new BibleTextView(MainActivity.inst);
                tv.colorize_bg = false;
                tv.bib = bib;
                App.setupFont(tv, cd.fftype | App.FF_APPLY_FACE | App.FF_APPLY_SIZE | App.FF_APPLY_SPACING);
            }
            // Updated on every build so the tap acts on the view currently showing this box.
            mytv = new WeakReference<>(tv);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setPadding(Utils.const_dp2pix56, Utils.const_dp2pix20, Utils.const_dp2pix56, Utils.const_dp2pix20);
            cd.setbg(tv, PART_WHOLE);
            tv.setText(s);
            return tv;
        }

        /**
         * Builds both texts from scratch. n is the bracketed label's length: label Box gives
         * [Box], n = 5, the range of the bold span. The collapsed text adds comm if given, a
         * colored notice line and the tap prompt; the expanded text has the label and comm
         * centered, and addLine appends lines after them.
         */
        final void prepare(TextBuilder b0, String comm) {
            int n = ins.length() + 2;
            s = new TextBuilder.ClickableText("[");
            s.append(ins);
            s.append("]\n");
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (comm != null) {
                b0.processText(s, comm, 0, null);
                s.append('\n');
            }
            int p = s.length();
            s.append("(Полное оформление текста смотрите в публикации)\n");
            // The color stops before the notice's newline.
            s.setSpan(new ForegroundColorSpan(Colors.c_text_sela), p, s.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            p = s.length();
            s.append("-= Нажмите, чтобы распахнуть =-");
            // The tap switches the current view to start-aligned text with 10dp sides and 20dp top
            // and bottom, and shows sh.
            s.setSpan(new ActionSpan(() -> {
                if (mytv != null) {
                    BibleTextView tv = mytv.get();
                    tv.setPadding(Utils.const_dp2pix10, Utils.const_dp2pix20, Utils.const_dp2pix10, Utils.const_dp2pix20);
                    tv.setGravity(Gravity.TOP | Gravity.START);
                    tv.setText(sh);
                }
            }), p, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sh = new TextBuilder.ClickableText("[");
            sh.append(ins);
            sh.append(']');
            sh.setSpan(new StyleSpan(Typeface.BOLD), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sh.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (comm != null) {
                sh.append('\n');
                p = sh.length();
                b0.processText(sh, comm, 0, null);
                sh.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), p, sh.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Runs prepare with no comm on first use, then adds the line to the expanded text on a new
         * line starting with an em quad.
         */
        final void addLine(TextBuilder tb, String s0) {
            if (s == null)
                prepare(tb, null);
            sh.append("\n\u2001");
            tb.processText(sh, s0, 0, null);
        }
    }

    /**
     * Background of one table cell, drawn from its flag combination. Apart from the crossed-out
     * fallback, each case draws the cell's right and bottom lines, and cells flagged LEFT or TOP
     * mostly add their left or top lines, so a border shared by two cells is drawn by one of them.
     */
    static class TableEdgeDrawable extends RamkaDrawable {
        int cellType;

        TableEdgeDrawable(CoreData cd, int cellType) {
            super(cd);
            this.cellType = cellType;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect rect = canvas.getClipBounds();
            int w = rect.width(), h = rect.height();
            // inset of the border lines from the cell edges
            float bw = Utils.const_dp2pix5 - core.ramkapaint.getStrokeWidth() * 0.5f;
            // Header cells get a filled rectangle between the border lines first; a hollow left
            // cell starts its fill at w - bw, so almost none of it shows.
            if ((cellType & CELLTYPE_TITLE) != 0) {
                float left = 0;
                float right = w;
                if ((cellType & CELLTYPE_LEFT) != 0) {
                    left = (cellType & CELLTYPE_HOLLOW) != 0 ? w - bw : bw;
                }
                if ((cellType & CELLTYPE_RIGHT) != 0) {
                    right = w - bw;
                }
                core.preparetable();
                canvas.drawRect(left, bw, right, h - bw, core.tabletitlepaint);
            }
            // Matches the exact flag set, not single bits.
            switch (cellType) {
                case CELLTYPE_LEFT:
                    canvas.drawLine(bw, 0, bw, h, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h, core.ramkapaint);
                    return;
                case CELLTYPE_RIGHT:
                    canvas.drawLine(0, h - bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h, core.ramkapaint);
                    return;
                case CELLTYPE_TOP:
                case CELLTYPE_TITLE | CELLTYPE_TOP:
                    canvas.drawLine(0, bw, w, bw, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w - bw, h, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_LT:
                case CELLTYPE_TITLE | CELLTYPE_LT:
                    canvas.drawLine(bw, bw, bw, h, core.ramkapaint);
                    canvas.drawLine(bw, bw, w, bw, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w - bw, h, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_RT:
                case CELLTYPE_TITLE | CELLTYPE_RT:
                    canvas.drawLine(0, bw, w - bw, bw, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w - bw, h, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w - bw, h - bw, core.ramkapaint);
                    return;
                // OVERLINE variants stop the vertical lines at the bottom border instead of
                // running to the bottom edge.
                case CELLTYPE_LEFT | CELLTYPE_OVERLINE:
                    canvas.drawLine(bw, 0, bw, h - bw, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_RIGHT | CELLTYPE_OVERLINE:
                    canvas.drawLine(0, h - bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                // UNDERLINE variants add a line one pixel below the top edge, under the separator
                // row above.
                case CELLTYPE_LEFT | CELLTYPE_UNDERLINE:
                    canvas.drawLine(bw, 1, w, 1, core.ramkapaint);
                    canvas.drawLine(bw, 0, bw, h, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h, core.ramkapaint);
                    return;
                case CELLTYPE_RIGHT | CELLTYPE_UNDERLINE:
                    canvas.drawLine(0, 1, w - bw, 1, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h, core.ramkapaint);
                    return;
                case CELLTYPE_LEFT | CELLTYPE_OVERLINE | CELLTYPE_UNDERLINE:
                    canvas.drawLine(bw, 1, w, 1, core.ramkapaint);
                    canvas.drawLine(bw, 0, bw, h - bw, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_RIGHT | CELLTYPE_OVERLINE | CELLTYPE_UNDERLINE:
                    canvas.drawLine(0, 1, w - bw, 1, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_BOTTOM:
                case CELLTYPE_BOTTOM | CELLTYPE_OVERLINE:
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_LB:
                case CELLTYPE_LB | CELLTYPE_OVERLINE:
                    canvas.drawLine(bw, 0, bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_RB:
                case CELLTYPE_RB | CELLTYPE_SPACE:
                case CELLTYPE_RB | CELLTYPE_OVERLINE:
                    canvas.drawLine(0, h - bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_TOP | CELLTYPE_OVERLINE:
                case CELLTYPE_TITLE | CELLTYPE_TOP | CELLTYPE_OVERLINE:
                    canvas.drawLine(0, bw, w, bw, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_LT | CELLTYPE_OVERLINE:
                case CELLTYPE_TITLE | CELLTYPE_LT | CELLTYPE_OVERLINE:
                    canvas.drawLine(bw, bw, bw, h - bw, core.ramkapaint);
                    canvas.drawLine(bw, bw, w, bw, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_RT | CELLTYPE_OVERLINE:
                case CELLTYPE_TITLE | CELLTYPE_RT | CELLTYPE_OVERLINE:
                    canvas.drawLine(0, bw, w - bw, bw, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_LB | CELLTYPE_RIGHT:
                    canvas.drawLine(bw, 0, bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_CENTER:
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h, core.ramkapaint);
                    return;
                case CELLTYPE_CENTER | CELLTYPE_OVERLINE:
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_CENTER | CELLTYPE_UNDERLINE:
                    canvas.drawLine(0, 1, w, 1, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h, core.ramkapaint);
                    return;
                case CELLTYPE_CENTER | CELLTYPE_OVERLINE | CELLTYPE_UNDERLINE:
                    canvas.drawLine(0, 1, w, 1, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_CENTER | CELLTYPE_OVERSPACE:
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                // A hollow top-left cell draws only a stub of the left line at the bottom and
                // starts its top line at its right edge.
                case CELLTYPE_LT | CELLTYPE_HOLLOW:
                case CELLTYPE_LT | CELLTYPE_HOLLOW | CELLTYPE_TITLE:
                    canvas.drawLine(bw, h - bw, bw, h, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w, bw, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w - bw, h, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_BOTTOM | CELLTYPE_UNDERLINE:
                    canvas.drawLine(0, 1, w, 1, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_LB | CELLTYPE_UNDERLINE:
                    canvas.drawLine(bw, 1, w, 1, core.ramkapaint);
                    canvas.drawLine(bw, 0, bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_RB | CELLTYPE_UNDERLINE:
                    canvas.drawLine(0, 1, w - bw, 1, core.ramkapaint);
                    canvas.drawLine(0, h - bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, 0, w - bw, h - bw, core.ramkapaint);
                    return;
                case CELLTYPE_TITLE | CELLTYPE_LT | CELLTYPE_RIGHT:
                    canvas.drawLine(bw, bw, bw, h, core.ramkapaint);
                    canvas.drawLine(bw, bw, w - bw, bw, core.ramkapaint);
                    canvas.drawLine(bw, h - bw, w - bw, h - bw, core.ramkapaint);
                    canvas.drawLine(w - bw, bw, w - bw, h, core.ramkapaint);
                    return;
                default:
                    // unknown combination: cross out the cell
                    canvas.drawLine(0, 0, w, h, core.ramkapaint);
                    canvas.drawLine(0, h, w, 0, core.ramkapaint);
                    return;
            }
        }
    }

    /**
     * One table row as a line of cells. Rows are chained by next from the header row, and every
     * row points to it as first; first holds the layout made by recalc and, in an extra cellTypes
     * slot, the horizontal scroll offset of the table.
     */
    public class TableRow extends Item {
        /**
         * Styled text per column; a missing or merged cell is null, and the array is null until
         * setStrings.
         */
        SpannableStringBuilder[] columns;
        TableRow next, first;
        /**
         * Border flags per column; the first row's array has one more slot for the scroll offset.
         */
        int[] cellTypes;
        /**
         * Pixel width per column; after recalc every later row shares the first row's array.
         */
        int[] columnsW;

        TableRow(CoreData cd0) {
            super(cd0);
        }

        /**
         * True when every column is null, and for a row with no columns; columns must already be
         * set.
         */
        final boolean isEmpty() {
            for (SpannableStringBuilder b : columns) {
                if (b != null)
                    return false;
            }
            return true;
        }

        /**
         * Builds colCount column texts from the first colCount strings, running each non-null one
         * through tb; null stays null.
         */
        final void setStrings(TextBuilder tb, ArrayList<String> strings, int colCount) {
            columns = new SpannableStringBuilder[colCount];
            for (int i = 0; i < colCount; i++) {
                String s = strings.get(i);
                if (s != null) {
                    TextBuilder.ClickableText nn = new TextBuilder.ClickableText();
                    tb.processText(nn, s, 0, null);
                    columns[i] = nn;
                }
            }
        }

        /**
         * Allocates the flag array once, sized from the first row's columns, which must already be
         * set.
         */
        final void prepareCellTypes() {
            if (cellTypes == null) {
                int sz = first.columns.length;
                // the first row keeps the horizontal scroll position in an extra slot
                cellTypes = new int[first == this ? sz + 1 : sz];
            }
        }

        /**
         * ORs ct into every column slot, leaving the scroll slot unchanged.
         */
        final void setCellTypes(int ct) {
            prepareCellTypes();
            for (int i = 0; i < first.columns.length; i++) {
                cellTypes[i] |= ct;
            }
        }

        /**
         * Runs on the first row and lays out the whole table. A column's width starts as the
         * average over rows of each cell's widest line, is fitted to the screen less the gaps,
         * raised to the column's minimum word width and, on overflow, cut back; then every row
         * gets its border flags. cellTypes must already exist, which setCellTypes ensures for the
         * header row.
         */
        private void recalc() {
            Paint p = new Paint();
            App.setupFont(p, cd.fftype | App.FF_APPLY_FACE | App.FF_APPLY_SIZE);
            boolean empty = isEmpty();
            int ncols = columns.length;
            int[] minwidth = new int[ncols];
            columnsW = new int[ncols];
            // The first row gets TOP flags; its null cells are HOLLOW unless the whole row is
            // empty. minwidth starts at 0 and each calcMinW call keeps the larger value.
            for (int i = 0; i < ncols; i++) {
                cellTypes[i] |= CELLTYPE_TOP;
                columnsW[i] = 0;
                SpannableStringBuilder b = columns[i];
                if (b != null) {
                    int w = calcWidth(p, b);
                    columnsW[i] = w;
                    minwidth[i] = calcMinW(p, minwidth[i], b, columnsW[i]);
                } else {
                    if (!empty)
                        cellTypes[i] |= CELLTYPE_HOLLOW;
                }
            }
            cellTypes[0] |= CELLTYPE_LEFT;
            cellTypes[ncols - 1] |= CELLTYPE_RIGHT;
            TableRow nn = next;
            int cnt = 1;
            // Adds each later row's widths. A null or merged cell adds the current average,
            // columnsW[i] / cnt, so it leaves the mean unchanged: 300 after one row becomes 600
            // after two, still 300 on average.
            while (nn != null) {
                for (int i = 0; i < ncols; i++) {
                    boolean skip = false;
                    if (nn.cellTypes != null && (nn.cellTypes[i] & CELLTYPE_SPACE) != 0) {
                        skip = true;
                    }
                    SpannableStringBuilder b = nn.columns[i];
                    if (b != null && !skip) {
                        int w = calcWidth(p, b);
                        columnsW[i] += w;
                        minwidth[i] = calcMinW(p, minwidth[i], b, w);
                    } else {
                        columnsW[i] += columnsW[i] / cnt;
                    }
                }
                ++cnt;
                nn = nn.next;
            }
            // fullgap is 10dp per column plus 10dp, the same padding buildView adds around cells,
            // so screen width less fullgap is the room left for text.
            int screenW2 = Utils.screenWidth() / 2;
            int fullgap = Utils.const_dp2pix10 * ncols + Utils.const_dp2pix10;
            int sum = 0;
            for (int i = 0; i < ncols; i++) {
                // Turns the sums into averages over all cnt rows.
                columnsW[i] /= cnt;
                sum += columnsW[i];
            }
            // Too wide: columns over half the screen are capped at half.
            if (sum > Utils.screenWidth() - fullgap) {
                sum = 0;
                for (int i = 0; i < ncols; i++) {
                    if (columnsW[i] > screenW2) {
                        columnsW[i] = screenW2;
                    }
                    sum += columnsW[i];
                }
            }
            // Too narrow: widths scale up in proportion; with 800 pixels free, 300 and 100 become
            // 600 and 200.
            if (sum < Utils.screenWidth() - fullgap) {
                for (int i = 0; i < ncols; i++) {
                    columnsW[i] = columnsW[i] * (Utils.screenWidth() - fullgap) / sum;
                }
            }
            // Each column is then raised to its minimum word width.
            sum = 0;
            for (int i = 0; i < ncols; i++) {
                if (columnsW[i] < minwidth[i])
                    columnsW[i] = minwidth[i];
                sum += columnsW[i];
            }
            // Overflow is taken from the slack above each minimum in proportion to that slack, or
            // all slack goes when the overflow is larger. With 800 free, widths 500 and 400 with
            // minimums 200 and 350 overflow by 100 against 350 slack and become 415 and 386.
            int total = sum - (Utils.screenWidth() - fullgap);
            if (total > 0) {
                sum = 0;
                for (int i = 0; i < ncols; i++) {
                    if (columnsW[i] > minwidth[i]) {
                        sum += columnsW[i] - minwidth[i];
                    }
                }
                if (sum > 0) {
                    for (int i = 0; i < ncols; i++) {
                        if (columnsW[i] > minwidth[i]) {
                            if (total >= sum) {
                                columnsW[i] = minwidth[i];
                            } else {
                                int mindelta = columnsW[i] - minwidth[i];
                                columnsW[i] -= mindelta * total / sum;
                            }
                        }
                    }
                }
            }
            // Later rows share columnsW; interior cells get CENTER and edge cells LEFT or RIGHT,
            // while the last row gets BOTTOM in every column.
            TableRow t = this.next;
            while (t != null) {
                t.columnsW = this.columnsW;
                t.prepareCellTypes();
                if (t.next != null) {
                    for (int i = 1; i < ncols - 1; i++) {
                        t.cellTypes[i] |= CELLTYPE_CENTER;
                    }
                    t.cellTypes[0] |= CELLTYPE_LEFT;
                    t.cellTypes[ncols - 1] |= CELLTYPE_RIGHT;
                } else {
                    for (int i = 0; i < ncols; i++) {
                        t.cellTypes[i] |= CELLTYPE_BOTTOM;
                    }
                    t.cellTypes[0] |= CELLTYPE_LEFT;
                    t.cellTypes[ncols - 1] |= CELLTYPE_RIGHT;
                }
                t = t.next;
            }
            // With an all-null header, which the adapter never adds to the list, the second row
            // takes over the first row's array with TOP, LEFT, RIGHT and the scroll slot but no
            // TITLE, so it draws the top border; the flags just set on its own array are dropped.
            // next must exist.
            if (empty) {
                this.next.cellTypes = this.cellTypes;
                for (int i = 0; i < this.next.cellTypes.length; i++) {
                    this.next.cellTypes[i] &= ~CELLTYPE_TITLE;
                }
            }
        }

        /**
         * Lays out the table on the first display of any of its rows, then builds one text view
         * per cell inside a TableHorScroller inflated from table_row_item.
         */
        @Override
        View buildView(Bible bib, int position, View convertView) {
            if (columnsW == null)
                first.recalc();
            LinearLayout row;
            TableHorScroller rowscroll;
            // A recycled scroller is emptied and refilled.
            if (convertView != null && convertView.getId() == R.id.rowscroll) {
                rowscroll = (TableHorScroller) convertView;
                row = (LinearLayout) convertView.findViewById(R.id.row);
                row.removeAllViews();
            } else {
                rowscroll = (TableHorScroller) LayoutInflater.from(MainActivity.inst).inflate(R.layout.table_row_item, null);
                row = (LinearLayout) rowscroll.findViewById(R.id.row);
            }
            int pview = -1, prevfw = 0;
            int cellTypeF = 0;
            final BibleTextView[] vars = new BibleTextView[columnsW.length];
            // Single-column tables do not scroll sideways.
            rowscroll.mScrollable = columnsW.length > 1;
            for (int i = 0; i < columnsW.length; i++) {
                SpannableStringBuilder b = columns[i];
                // Inside a merged run this cell's width, a 10dp gap and its flags join the run,
                // and the first non-null text fills the run's view. With widths 100 and 80 and a
                // merged first cell, the run is 120 wide, then 210 showing cell 1's text.
                if (pview >= 0) {
                    prevfw += columnsW[i] + Utils.const_dp2pix10;
                    cellTypeF |= cellTypes[i];
                    if (b != null) {
                        TableEdgeDrawable dr = new TableEdgeDrawable(cd, cellTypeF);
                        Utils.setBg(vars[pview], dr);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(prevfw, ViewGroup.LayoutParams.WRAP_CONTENT);
                        vars[pview].setText(b);
                        row.addView(vars[pview], lp);
                        pview = -1;
                    }
                } else {
                    BibleTextView tv = new BibleTextView(MainActivity.inst);
                    vars[i] = tv;
                    tv.colorize_bg = false;
                    int w = columnsW[i] + Utils.const_dp2pix10;
                    // The first shown row gets 10dp top padding: the first row, or the second when
                    // the first is empty.
                    int topv = first == this || (first.isEmpty() && first.next == this) ? Utils.const_dp2pix10 : 0;
                    // The first column has 10dp padding on both sides, so its width gets 10dp
                    // more.
                    if (i == 0) {
                        tv.setPadding(Utils.const_dp2pix10, topv, Utils.const_dp2pix10, Utils.const_dp2pix10);
                        w += Utils.const_dp2pix10;
                    } else {
                        tv.setPadding(0, topv, Utils.const_dp2pix10, Utils.const_dp2pix10);
                    }
                    App.setupFont(tv, cd.fftype | App.FF_APPLY_FACE | App.FF_APPLY_SIZE | App.FF_APPLY_SPACING);
                    // A merged cell opens a run; its view is added only once a later cell has
                    // text.
                    if ((cellTypes[i] & CELLTYPE_SPACE) != 0) {
                        pview = i;
                        prevfw = w;
                        cellTypeF = cellTypes[i];
                    } else {
                        Utils.setBg(tv, new TableEdgeDrawable(cd, cellTypes[i]));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setText(b);
                        row.addView(tv, lp);
                    }
                }
            }
            // Equalizes cell heights after measuring: the callback returns false to CP.tryn while
            // any cell is unmeasured, then sets each cell's minimum height to the tallest. Both
            // loops stop at the first empty slot of vars.
            CP.tryn(100, () -> {
                int h = 0;
                for (BibleTextView tv : vars) {
                    if (tv != null) {
                        int x = tv.getMeasuredHeight();
                        if (x == 0)
                            return false;
                        if (x > h)
                            h = x;
                    } else {
                        break;
                    }
                }
                for (BibleTextView tv : vars) {
                    if (tv != null) {
                        tv.setMinHeight(h);
                    } else {
                        break;
                    }
                }
                return true;
            });
            // Gives the scroller the first row, which holds the table's shared offset.
            rowscroll.firstrow = first;
            // Restores the table's saved horizontal offset; the callback reports success once
            // scrollX matches it.
            final int scroll = first.getScroll();
            if (scroll != 0) {
                CP.tryn(() -> {
                    rowscroll.scrollTo(scroll, 0);
                    return rowscroll.getScrollX() == scroll;
                });
            }
            return rowscroll;
        }

        /**
         * Reads the last slot, which holds the scroll offset only in the first row's array; in
         * other rows it is the last column's flags.
         */
        private int getScroll() {
            return cellTypes[cellTypes.length - 1];
        }

        /**
         * Scrolls this row's cached view, if it still exists, to dx, except the scroller held in
         * TableHorScroller.rescroll.
         */
        private void hscroll(int dx) {
            View v = null;
            if (cached != null)
                v = cached.get();
            if (v != null) {
                TableHorScroller sc = (TableHorScroller) v;
                if (TableHorScroller.rescroll == sc)
                    return;
                sc.scrollTo(dx, 0);
            }
        }

        /**
         * Saves dx in the scroll slot and scrolls this row and every row after it; called on the
         * first row, it moves the whole table, and rows built later restore dx through getScroll.
         */
        public void rescroll(int dx) {
            cellTypes[cellTypes.length - 1] = dx;
            hscroll(dx);
            TableRow nn = this.next;
            while (nn != null) {
                nn.hscroll(dx);
                nn = nn.next;
            }
        }
    }
}
