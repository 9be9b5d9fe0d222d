/*
 * Shows Bible text in a TextView that can hit-test verses and links, underline highlighted and
 * marked verses, and run a long-press gesture that opens a verse dialog. setText takes links,
 * per-verse offsets and book/chapter keys from a TextBuilder.ClickableText. preparevvs maps verse
 * offsets to layout lines whenever the width changes and starts a background thread that computes
 * per-verse scroll positions; replacing or nulling the volatile calculator field cancels that
 * thread. On attach, findcl locates the ancestor TextScroller and the CoordinatorLayout that holds
 * long-press overlays. calcHighlite merges bookmarks, user marks and explicit ranges into (verse
 * index, color) pairs, buildUnderlines turns them into per-line rectangles, and onDraw paints
 * those under the text.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AlertDialogLayout;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.StringTokenizer;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Bible;
import dranonex.nwassistant.BibleVerse;
import dranonex.nwassistant.CP;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.I;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeBible;
import dranonex.nwassistant.ModeBibleRead;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.drawables.ClickableDrawable;
import dranonex.nwassistant.popups.VerseDialog;

/**
 * A TextView whose verse and link data come from setText, whose touch handling picks the link or
 * verse nearest the finger, and whose underlines are recomputed by calcHighlite.
 */
public class BibleTextView extends AppCompatTextView {
    /**
     * Receives a tap in content coordinates (scroll already added) with the verp of the nearest
     * verse, or 0 when no verse lies within touch distance.
     */
    public interface ClickHandler {
        public boolean onClick(BibleTextView tv, float x, float y, int verp);
    }

    public ClickHandler clickHandler;
    /**
     * Link spans taken from a ClickableText in setText; null for any other text, which turns off
     * link hit-testing in click.
     */
    private ArrayList<TextBuilder.ClickableLinkSpan> links;
    public Bible bib;
    /**
     * App.vmarks_ver as of the last highlight pass; calcHighlite compares it to clear underlines
     * that older marks left behind.
     */
    private int vmver = -1;
    /**
     * Per-verse layout records; each record's vi must equal its list position, because getVerp,
     * findVerse and calculatePositions index by vi.
     */
    private ArrayList<TextBuilder.VerseInfo> via;
    /**
     * Each entry holds a book/chapter key in its low 16 bits and, from bit 16 up, the via index of
     * that chapter's first shown verse, as read by bidcid and calcHighlite.
     */
    private int[] viabidcid;
    /**
     * Width at which the line data in via was computed; -1 at start and -100 after setText can
     * never equal a real width, so preparevvs recomputes.
     */
    private int vvswidth = -1;

    /**
     * Вертикальные позиции стихов и относительная позиция прокрутки для каждого стиха.
     */
    public int[] scroll2vi;
    /**
     * Both arrays are published together under the object lock by calculatePositions and nulled by
     * setText and onSizeChanged, so every reader must handle null.
     */
    public float[] vi2pos;

    /**
     * Родительский текстскроллер.
     */
    private TextScroller ownscroller;


    /**
     * When true, onAttachedToWindow paints the mode background color; setClickableBg turns it off.
     */
    public boolean colorize_bg = true;
    /**
     * When true the background must be a ClickableDrawable, because onTouchEvent casts it
     * unchecked.
     */
    protected boolean clickable_bg = false;


    /**
     * Текущие подсвечиваемые диапазоны стихов.
     */
    private Utils.vrange[] highlite_verp;


    /**
     * Позволять ли длинное нажатие.
     */
    public boolean allow_longpress;
    /**
     * Live long-press overlays; kill removes its own entry, which is why the drain loops calling
     * ltv.get(0).kill() end.
     */
    private ArrayList<LongTapVisualisator> ltv = new ArrayList<>();

    /**
     * Nearest CoordinatorLayout ancestor, found in findcl; overlay views are added to it, and
     * while it is null no long-press visuals or dialog appear.
     */
    private CoordinatorLayout putter;


    private float clickX = 0f;
    private float clickY = 0f;
    /**
     * Maximum finger travel per axis, in pixels, that still counts as a tap.
     */
    private static final int CLICK_ACTION_THRESHHOLD = Utils.const_dp2pix5;

    /** нажатие-сдвиг-истинное нажатие(отпускание) */
    private boolean wasdown = false;


    /**
     * Each axis is tested on its own: with a threshold of 10, a move of 8 right and 12 down is not
     * a click, because dy exceeds it.
     */
    private boolean isAClick(float endX, float endY) {
        float dx = Math.abs(this.clickX - endX);
        float dy = Math.abs(this.clickY - endY);
        return !(dx > CLICK_ACTION_THRESHHOLD || dy > CLICK_ACTION_THRESHHOLD);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the right drawer is open, the tap only closes it; returning false on DOWN means this
        // view gets no MOVE or UP for the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (MainActivity.inst.drawer.isDrawerVisible(Gravity.RIGHT)) {
                MainActivity.inst.drawer.closeDrawer(Gravity.RIGHT);
                return false;
            }


            clickX = event.getX();
            clickY = event.getY();
            wasdown = true;
            if (allow_longpress) {
                // findVerse works in content coordinates, so the current scroll offset is added to
                // the touch y.
                float contentY = clickY + getScrollY();
                int vi = findVerse(clickX, contentY);
                if (vi >= 0)
                    showLongTapView(vi);
                else
                    cancelLongTapView();
            }
            if (clickable_bg)
                ((ClickableDrawable)getBackground()).touch(true);
            // Consuming DOWN is required for MOVE and UP to reach this view.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (clickable_bg)
                ((ClickableDrawable)getBackground()).touch(false);
            // wasdown makes sure the UP belongs to a press that started here.
            if (wasdown && isAClick(event.getX(), event.getY())) {
                float x = event.getX();
                float y = event.getY();
                // A long press that has matured has already opened the verse dialog from the
                // overlay animation, so link and verse taps are skipped.
                if (cancelLongTapView() >= 0) {
                    return super.onTouchEvent(event);
                }
                // Turns y into content coordinates for click and findVerse.
                y += getScrollY() - 0;
                if (click(x, y)) {
                    invalidate(); // обновить, если произошло нажатие
                }
                else if (clickHandler != null) {
                    int vi = -1;
                    // The verse is looked up with the DOWN x but the UP y, both of which passed
                    // the tap threshold.
                    vi = findVerse(clickX, y);
                    clickHandler.onClick(this, x, y, (vi >= 0) ? getVerp(vi) : 0);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Once the finger drifts past the threshold, overlays are removed at once without
            // fading, so no dialog opens.
            if (!isAClick(event.getX(), event.getY())) { // движение больше, не считаем это нажатием
                while (ltv.size() > 0) {
                    ltv.get(0).kill();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture removes every overlay the same way.
            while (ltv.size() > 0) {
                ltv.get(0).kill();
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * vi must be a valid index into via.
     */
    private int getVerp(int vi) {
        return via.get(vi).v.verp;
    }




    /**
     * Реакция на нажатие.
     * @return
     *      true = помеченный текст (lnktxt) был нажат.
     *      false = ничего нет, можно расценивать как нажатие по тексту.
     */
    private boolean click(float x, float y) {
        // Moves x into layout coordinates, also shifting it left by 15% of the font pixel size.
        x -= getPaddingLeft() + App.vnprecalc().fnpixsize * 0.15f;
        if (links != null) {
            y -= getPaddingTop();

            // The best distance starts at the touch limit, so only a link closer than
            // Utils.const_touch_sqDist (a squared distance) can win.
            float clinkdist = Utils.const_touch_sqDist;
            TextBuilder.ClickableLinkSpan clink = null;

            Layout layout = getLayout();
            if (layout == null)
                return false;
            Spanned text = (Spanned)getText();
            // Searches three lines: the one above the touched line, that line, and the one below,
            // clamped to the layout's line range.
            int l1 = layout.getLineForVertical((int)y) - 1;
            int l2 = l1 + 3;
            if (l1 < 0)
                l1 = 0;
            int lc = layout.getLineCount();
            if (l2 > lc)
                l2 = lc;

            for (TextBuilder.ClickableLinkSpan lnktxt : links) {
                float lmindist = 1e20f;
                int lo1 = text.getSpanStart(lnktxt);
                int lo2 = text.getSpanEnd(lnktxt);
                for (int l = l1; l < l2; l++) {
                    int ll1 = layout.getLineStart(l);
                    int ll2 = layout.getLineEnd(l);
                    if (ll1 >= lo2 || lo1 >= ll2)
                        continue;

                    // The link's horizontal extent on this line runs from its first to its last
                    // character that fall on the line.
                    float lx1 = layout.getPrimaryHorizontal(Math.max(lo1, ll1));
                    float lx2 = layout.getPrimaryHorizontal(Math.min(lo2 - 1, ll2 - 1));
                    float dydx, dydy;
                    if (x < lx1 || x > lx2) {
                        dydx = (x < lx1) ? lx1 - x : x - lx2;
                    } else
                        dydx = 0;
                    // Vertical distance is measured to the baseline; a point 10 px left of the
                    // span and 5 px above the baseline gives 100 + 25 = 125.
                    dydy = layout.getLineBaseline(l) - y;
                    float dist = dydx * dydx + dydy * dydy;
                    if (dist < lmindist)
                        lmindist = dist;
                }
                if (lmindist < clinkdist) {
                    clinkdist = lmindist;
                    clink = lnktxt;
                }
            }

            if (clink != null) {
                // The nearest link's own click result is returned, so a link that declines the
                // click lets the tap fall through to clickHandler.
                return clink.click(this, null);
            }
        }
        return false;
    }

    /**
     * Reuses a single-element array, giving it a range of its own.
     */
    public final void setHighlite(int verp) {
        if (highlite_verp != null && highlite_verp.length == 1) {
            highlite_verp[0] = new Utils.vrange(verp);
        }
        else
            highlite_verp = new Utils.vrange[] {
                    new Utils.vrange(verp)
            };
    }

    /**
     * A null or empty list clears all highlights; otherwise the array is reused when its size
     * matches and filled with the list's own range objects.
     */
    public final void setHighlite(ArrayList<Utils.vrange> verps) {
        if (verps == null || verps.size() == 0) {
            highlite_verp = null;
            return;
        }

        if (highlite_verp == null || highlite_verp.length != verps.size())
            highlite_verp = new Utils.vrange[verps.size()];
        int i = 0;
        for (Utils.vrange verp: verps) {
            highlite_verp[i] = verp;
            i++;
        }
    }

    /**
     * True if any stored range contains verp; false when nothing is highlighted.
     */
    private boolean isHighlite(int verp) {
        if (highlite_verp == null)
            return false;
        for (Utils.vrange vp: highlite_verp) {
            if (vp.inRange(verp))
                return true;
        }
        return false;
    }

    /**
     * Returns whether there was a highlight to clear.
     */
    public final boolean resetHighlite() {
        if (highlite_verp != null) {
            highlite_verp = null;
            return true;
        }
        return false;
    }

    /**
     * Switches to a ClickableDrawable background that onTouchEvent presses and releases; it also
     * stops onAttachedToWindow from setting colors.
     */
    public final void setClickableBg() {
        colorize_bg = false;
        clickable_bg = true;
        Utils.setBg(this, new ClickableDrawable());
    }


    /**
     * One long-press overlay for a verse: one colored view per text line of the verse, placed in
     * putter and shifted as the text scrolls.
     */
    private class LongTapVisualisator {
        final int vi;
        View[] rects;
        /**
         * Scroll offset at creation; scroll() measures movement from it.
         */
        int scrl;
        long atime;
        boolean fadeout = false;

        LongTapVisualisator(int vi, int rects_) {
            this.vi = vi;
            rects = new View[rects_];
        }

        /**
         * Hides each view at once and posts its removal from putter, then drops this overlay from
         * ltv; repeat calls skip the views because rects becomes null.
         */
        void kill() {
            if (rects != null) {
                for (View rct : rects) {
                    rct.setAlpha(0f);
                    CP.post(() -> putter.removeView(rct));
                }
                rects = null;
            }
            ltv.remove(this);
        }

        /**
         * Each view's stored base translation is offset by the scroll change: created at scroll
         * 100 and now at 160, it moves up 60 px.
         */
        void scroll(int scrl_) { // скроллить (тфю сдвиг)
            int scroll = scrl - scrl_;
            for (View rct: rects)
                rct.setTranslationY(scroll + (float)rct.getTag());
        }

        /**
         * A press counts as long after 400 ms, the same as the fade-in duration in showLongTapView.
         */
        boolean isLongtap() {
            if (fadeout)
                return false;
            float time = System.currentTimeMillis() - atime;

            // Matured after 400 ms: 500 ms gives 1.25 > 1, so it counts as a long tap; an overlay
            // already fading never counts.
            return time * (1f / 400.0f) > 1.0f;
        }

        void fadeOut() {
            if (fadeout)
                return;
            fadeout = true;


            long time = (System.currentTimeMillis() - atime);

            // The fade starts at the current fade-in progress clamped to 0.4..1.0: after 100 ms,
            // 0.25 becomes 0.4; after 600 ms, 1.5 becomes 1.0.
            float dt = time * (1f / 400.0f);
            if (dt < 0.4f)
                dt = 0.4f;
            if (dt > 1.0f)
                dt = 1.0f;
            boolean set = true;
            for (View rct: rects) {
                Animation an = new AlphaAnimation(dt, 0.0f);
                an.setInterpolator(new AccelerateInterpolator());
                an.setDuration(100);
                // Only the first view's animation kills the whole overlay when it ends; all views
                // share the 100 ms duration.
                if (set) {
                    set = false;
                    an.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationEnd(Animation animation) {
                            kill();
                        }
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}
                    });
                }
                rct.startAnimation(an);
            }

        }
    }


    /**
     * Закрыть все всплывающие плашки.
     * @return (если нажатие пришлось на стих (видна всплывашка), возвратится номер стиха, иначе -1.
     */
    public int cancelLongTapView() {
        // Fades every overlay and returns the vi of the last one that had matured, or -1, which
        // onTouchEvent uses to tell a long press from a tap.
        if (ltv.size() == 0)
            return -1;
        int r = -1;
        for (LongTapVisualisator ltv_: ltv) {
            if (ltv_.isLongtap())
                r = ltv_.vi;
            ltv_.fadeOut();
        }
        return r;
    }


    /**
     * Показать всплывающую плашку, какой стик выбран.
     */
    private void showLongTapView(int vi){
        // Without a CoordinatorLayout ancestor there is nowhere to place overlays, so long press
        // does nothing.
        if (putter == null)
            return;

        // Uses the verse_markings pair format; the nonzero second element keeps the pair from
        // being read as the zero terminator.
        int[] ltvi = {vi, 1};
        int[] ltvbounds = new int[buildUnderlinesSize(ltvi)];
        int rectsnum = buildUnderlines(ltvbounds, ltvi);

        // Older overlays fade out, so only the newest can reach the dialog.
        for (LongTapVisualisator ltv_ : ltv)
            ltv_.fadeOut();


        // buildUnderlines writes four ints per line (x1, baseline y, x2, color), so the rectangle
        // count is the int count divided by four.
        LongTapVisualisator vis = new LongTapVisualisator(vi, rectsnum / 4);
        ltv.add(vis);
        vis.scrl = getScrollY();
        vis.atime = System.currentTimeMillis();


        // The overlay position is this view's screen location minus putter's screen location,
        // minus the scroll at creation.
        int[] pos = new int[2];
        putter.getLocationOnScreen(pos);
        int pl = pos[0], pt = pos[1];

        getLocationOnScreen(pos);
        float x = (float)pos[0] - pl;
        float y = (float)(pos[1] - pt) - (float)vis.scrl;
        float d = App.vnprecalc().fnpixsize * 1.2f;

        float height = d;
        // Together with the second half-height subtraction below, the overlay spans from one
        // height above the baseline down to the baseline, the same band onDraw fills.
        y -= height * 0.5f;

        boolean set = true;
        for (int i = 0; i < vis.rects.length; i++) {
            float width = ltvbounds[4 * i + 2] - ltvbounds[4 * i + 0];
            // Integer midpoint of the line segment; translationX is then set to this centre minus
            // half the width.
            float x2 = (ltvbounds[4 * i + 0] + ltvbounds[4 * i + 2]) / 2 + x;
            float y1 = ltvbounds[4 * i + 1] + y - height * 0.5f;

            View rct = new View(getContext());
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(Utils.const_dp2pix5);
            gd.setColor(0x6000FFFF);
            Utils.setBg(rct, gd);

            vis.rects[i] = rct;
            // The base y is kept in the tag so scroll() can re-offset it.
            rct.setTag(y1);
            rct.setTranslationX(x2 - width * 0.5f);
            rct.setTranslationY(y1);
            rct.setScaleX(1.0f);
            rct.setScaleY(1.0f);

            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams((int) width, (int) d);
            rct.setLayoutParams(lp);

            putter.addView(rct);
            Animation an = new AlphaAnimation(0.0f, 1.0f);
            an.setInterpolator(new DecelerateInterpolator());
            an.setDuration(400);
            if (set) {
                set = false;
                // Only the first view's listener acts: after the full 400 ms fade-in it opens the
                // VerseDialog for this verse, unless the overlay has started fading or been
                // killed.
                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The color change marks that the long press has completed.
                        gd.setColor(0x6000FF00);

                        if (!vis.fadeout && vis.rects != null && vis.rects.length > 0) {
                            CP.post(() -> {
                                // Falls back to the ModeBibleRead instance when no ModeBible
                                // instance exists.
                                I.BoolResult mode = ModeBible.instance();
                                if (mode == null)
                                    mode = ModeBibleRead.instance();
                                new VerseDialog(mode).exec(bib, getVerp(vi), 0);
                            });
                        }
                    }
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
            }
            else {
                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        gd.setColor(0x6000FF00);
                    }
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
            }
            rct.startAnimation(an);
        }
    }





    public BibleTextView(Context context) {
        super(context);
    }

    public BibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BibleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // All cached verse, link and position data is reset before new text arrives.
        links = null;
        via = null;
        viabidcid = null;
        // Nulling calculator inside the lock stops a running calculatePositions from publishing
        // positions for the old text.
        synchronized (this) {
            calculator = null;
            scroll2vi = null;
            vi2pos = null;
        }
        // -100 never equals a real width, so the next preparevvs recomputes line data.
        vvswidth = -100;

        if (text instanceof TextBuilder.ClickableText) {
            TextBuilder.ClickableText txt = (TextBuilder.ClickableText)text;
            links = txt.getLinks();
            via = txt.getVerses();
            viabidcid = txt.getBidCid();
        }
        setTransformationMethod(null); // не менять регистр:)
        super.setText(text, type);
    }



    /**
     * Поиск родительских TextScroller и CoordinatorLayout; true, если вид находится в диалоге.
     */
    private boolean findcl() {
        ViewParent vp;
        int cl = 0;
        // Walks up ancestors until all three bits are set (mask 7) or the parent is no longer a
        // View; the first match of each kind wins.
        for (vp = getParent(); vp instanceof View && cl != 1 + 2 + 4; vp = vp.getParent()) {
            if ((cl & 1) == 0 && vp instanceof TextScroller) {
                ownscroller = (TextScroller)vp;
                // The scroller is told about this view, so scrolling can reach onScrollChanged.
                ownscroller.setTextView(this);
                cl |= 1;
            }
            if ((cl & 2) == 0 && vp instanceof CoordinatorLayout) {
                putter = (CoordinatorLayout)vp;
                cl |= 2;
            }
            if ((cl & 4) == 0 && vp instanceof AlertDialogLayout) {
                cl |= 4;
            }
        }
        return (cl & 4) != 0;
    }


    /**
     * findcl runs here, so ownscroller and putter are null until the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        int bgColor = Colors.c_mode_bg;

        boolean dialog = findcl();
        // In night mode inside an alert dialog, a fixed dialog background color replaces the mode
        // color.
        if (App.settings.nightmode && dialog)
            bgColor = 0xFF333333;

        if (colorize_bg)
            setBackgroundColor(bgColor);
        // With a clickable background, the text color is not derived from bgColor.
        if (!clickable_bg)
            setTextColor(Colors.makeTextColor(bgColor));
    }

    /**
     * Underlines are painted before super.onDraw so the text is drawn over them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (underlines != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // Each bar is 1.2 font sizes tall, inset by a quarter of that at each end, with end
            // circles of half that radius.
            float f = App.vnprecalc().fnpixsize * 1.2f;
            float dx = f * 0.25f;
            float r = f * 0.5f;

            int c = 0;


            // Iterates over underlines_num ints, four per record: x1, baseline y, x2, color.
            for (int i = 0, l = underlines_num, us[] = underlines; i < l; i += 4) {
                float x1 = us[i + 0] + dx;
                float y0 = us[i + 1];
                float x2 = us[i + 2] - dx;

                // The paint color changes only when it differs from the previous record.
                if (us[i + 3] != c) {
                    c = us[i + 3];
                    paint.setColor(c);
                }
                canvas.drawRect(x1, y0 - f, x2, y0, paint); // линия

                // The circles are centred half a bar height above the baseline, so they round the
                // bar's ends.
                float y = y0 - r;
                canvas.drawCircle(x1, y, r, paint); // лев. закрг
                canvas.drawCircle(x2, y, r, paint); // прав. закрг
            }
        }
        super.onDraw(canvas);
    }



    /**
     * Найти стих для просмотра. -1, если нет такого.
     */
    public final int findVi() {
        // Only when a pending highlight allows scrolling and matches this translation; the first
        // verse whose book, chapter and number fall in vid1..vid2 is returned.
        if (App.highliteVerse != null && App.highliteVerse.highliteAllowScroll && App.highliteVerse.tr == bib.trn) {
            for (TextBuilder.VerseInfo info : via) {
                int verp = info.v.verp;
				int vid = Utils.decodeVerspV(verp);
				if (App.highliteVerse.vid1 > 0 && vid >= App.highliteVerse.vid1 && vid <= App.highliteVerse.vid2
                        && App.highliteVerse.bid == Utils.decodeVerspB(verp)
                        && App.highliteVerse.cid == Utils.decodeVerspC(verp)) {
                    // Clearing the flag makes the scroll happen once per highlight request.
                    App.highliteVerse.highliteAllowScroll = false;
                    return info.vi;
                }
            }
        }
        return -1;
    }


    /**
     * Maps a content y to a fractional verse index: with scroll2vi {100, 300}, y = 200 gives 1 +
     * 100/200 = 1.5 and y = 50 gives 0.5.
     */
    public final float findVi(int y) { // -> index.fract
        if (scroll2vi == null)
            return -1f;
        int l = scroll2vi.length;
        for (int i = 0; i < l; i++) {
            if (y <= scroll2vi[i]) {
                return (float)i + (float)(y - (i > 0 ? scroll2vi[i - 1] : 0)) / (float)(scroll2vi[i] - (i > 0 ? scroll2vi[i - 1] : 0));
            }
        }
        // A y below every entry returns the last index.
        return scroll2vi.length - 1;
    }

    public final boolean allowCalcViPos() {
        return scroll2vi != null;
    }

    /**
     * Inverse of findVi(int): vi 1.5 with {100, 300} gives y = 100 + 200 * 0.5 = 200, minus
     * offset, converted by the owning scroller.
     */
    public final float findSmoothPos(float vi /* .float */, int offset) {
        if (scroll2vi == null)
            return 0f;
        if (vi < 0)
            return 0f;

        // Indices past the end clamp to the last position; index 0 interpolates from y = 0.
        int y1 = (int)vi >= scroll2vi.length ? scroll2vi[scroll2vi.length - 1] : scroll2vi[(int)vi];
        int y2 = (int)vi <= 0 ? 0 : scroll2vi[(int)vi - 1];
        int y = y2 + (int)((y1 - y2) * (vi - (int)vi)) - offset;

        return ownscroller.calcScroll(y);
    }

    /**
     * Returns the verse's relative scroll position, clamping high indices to the last one and
     * falling back to cpos when positions are not ready or vi is negative.
     */
    public final float findPos(int vi, float cpos) {
        if (vi2pos == null || vi < 0)
            return cpos;
        if (vi >= vi2pos.length)
            return vi2pos[vi2pos.length - 1];
        return vi2pos[vi];
    }

    /**
     * Runs on the calculator thread; it reads only the layout and via, and publishes its results
     * under the object lock.
     */
    private void calculatePositions(Thread thread, Layout layout, ArrayList<TextBuilder.VerseInfo> via) {
        if (ownscroller == null)
            return;
        int viewheight = getHeight();
        if (viewheight <= 0)
            return;
        int h = ownscroller.getHeight();
        int padding = getTotalPaddingTop();

        int[] pos = new int[via.size()];
        float[] vi2pos = new float[via.size()];

        for (TextBuilder.VerseInfo info : via) {
            // A newer calculator or setText replaced this thread, so its work is dropped.
            if (calculator != thread)
                return;
            // The verse's top position is the baseline of its first line plus the top padding.
            int y = layout.getLineBaseline(info.l1) + padding;
            pos[info.vi] = y;
            // допустимый скролл для стиха
            if (y < h / 2)
                vi2pos[info.vi] = 0;
            else if (y > viewheight - h / 2)
                vi2pos[info.vi] = 1;
            else {
                // Verses within half a viewport of either end pin to 0 or 1; otherwise, with a
                // view height of 3000, a scroller height of 1000 and y = 1500, the result is (1500
                // - 500) / 2000 = 0.5.
                int d = viewheight - h;
                if (d <= 1)
                    vi2pos[info.vi] = 0;
                else
                    vi2pos[info.vi] = ((float)(y - h / 2)) / ((float)d);
            }
        }
        // The last entry is replaced by the full view height, so findVi covers the whole content.
        pos[pos.length - 1] = viewheight;
        // The calculator is checked again under the lock, so a cancelled thread cannot publish
        // over newer state.
        synchronized (this) {
            if (calculator != thread)
                return;
            scroll2vi = pos;
            this.vi2pos = vi2pos;
        }

        // When a scroll handler is present, ModeBible re-scrolls to its target verse on the UI
        // thread now that positions exist.
        if (scrollHandler != null && ownscroller != null) {
            MainActivity.inst.runOnUiThread(() -> {
                ModeBible mode = ModeBible.instance();
                if (mode != null)
                    mode.recalcScrollToVerse(ownscroller, this);
            });
        }
    }
    /**
     * Current position thread; volatile so a thread sees its own cancellation when the field is
     * replaced or nulled.
     */
    private volatile Thread calculator;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Positions depend on height, so they are dropped and recomputed with the current layout.
        scroll2vi = null;
        vi2pos = null;

        if (via != null) {
            Layout tl = getLayout();
            if (tl != null) {
                calculator = new Thread() {
                    @Override
                    public void run() {
                        calculatePositions(this, tl, via);
                    }
                };
                calculator.start();
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }


    /**
     * Высокоуровневый скроллер.
     */
    public interface ScrollHandler {
        public void onScrollChanged(TextScroller scrl, BibleTextView stv, float scrollPos);
    }
    public ScrollHandler scrollHandler;

    /**
     * Keeps long-press overlays aligned with the text, then reports scroll as a 0..1 fraction of
     * the scrollable range (0 when nothing can scroll).
     */
    public void onScrollChanged(int y) {
        for (LongTapVisualisator ltvp: ltv)
            ltvp.scroll(y);
        if (scrollHandler != null) {
            int s = getHeight() - ownscroller.getHeight();
            scrollHandler.onScrollChanged(ownscroller, this, s == 0 ? 0f : ((float)y / (float)s));
        }
    }


    /**
     * Ensures via's line and x fields match the current width; returns false when there is no
     * verse data, layout or spanned text, and callers then skip hit-testing and highlighting.
     */
    private boolean preparevvs() {
        if (via == null)
            return false;
        Layout tl = getLayout();
        if (tl == null)
            return false;
        CharSequence text = getText();
        if (!(text instanceof Spanned))
            return false;
        Spanned sp = (Spanned)text;

        if (vvswidth != getWidth()) {
            // The old thread is stopped before via's line fields are rewritten.
            calculator = null;
            for (TextBuilder.VerseInfo info : via) {
                BibleVerse bverse = info.v;

                info.l1 = tl.getLineForOffset(info.o1);
                info.x1 = (int)tl.getPrimaryHorizontal(info.o1);
            }

            int vi_n = via.size();
            // Each verse ends on the character before the next verse starts; the last one ends at
            // the final character of the text.
            for (int i = 1; i < vi_n; i++) {
                TextBuilder.VerseInfo info = via.get(i);
                via.get(i - 1).setOffset2(tl, sp, info.o1 - 1);
            }
            via.get(via.size() - 1).setOffset2(tl, sp, sp.length() - 1);
            vvswidth = getWidth();

            // New line data calls for new scroll positions, computed off the UI thread.
            calculator = new Thread() {
                @Override
                public void run() {
                    calculatePositions(this, tl, via);
                }
            };
            calculator.start();
        }
        return true;
    }

    /**
     * Works like click but over verses, returning the via index of the nearest verse within touch
     * distance, or -1.
     */
    private int findVerse(float x, float y) {
        if (!preparevvs())
            return -1;

        x -= getPaddingLeft();
        y -= getPaddingTop();
        Layout layout = getLayout();
        int l1 = layout.getLineForVertical((int)y) - 1;
        int l2 = l1 + 3;
        if (l1 < 0)
            l1 = 0;
        int lc = layout.getLineCount();
        if (l2 > lc)
            l2 = lc;

        float dxdy_ = Utils.const_touch_sqDist;
        TextBuilder.VerseInfo bv_ = null;
        for (TextBuilder.VerseInfo bv: via) {
            // The break on bv.l1 > l2 assumes via is ordered by starting line.
            if (bv.l2 < l1)
                continue;
            if (bv.l1 > l2)
                break;
            float mdxdy = 1e20f;
            for (int l = l1; l < l2; l++) {
                if (l < bv.l1)
                    continue;
                if (l > bv.l2)
                    break;
                int ll1 = layout.getLineStart(l);
                int ll2 = layout.getLineEnd(l);
                // Lines that the verse's character range does not reach are skipped.
                if (ll1 >= bv.o2 || bv.o1 >= ll2)
                    continue;

                float lx1 = layout.getPrimaryHorizontal(Math.max(bv.o1, ll1));
                float lx2 = layout.getPrimaryHorizontal(Math.min(bv.o2 - 1, ll2 - 1));
                float dydx, dydy;
                if (x < lx1 || x > lx2) {
                    dydx = (x < lx1) ? lx1 - x : x - lx2;
                } else
                    dydx = 0;
                dydy = layout.getLineBaseline(l) - y;
                float dist = dydx * dydx + dydy * dydy;
                if (dist < mdxdy)
                    mdxdy = dist;
            }
            // Ties keep the earlier verse, because a later one must be strictly closer.
            if (mdxdy < dxdy_) { // выбрать ближайший стих
                dxdy_ = mdxdy;
                bv_ = bv;
            }
        }
        return (bv_ != null) ? bv_.vi : -1;
    }


    /**
     * Underline records in the four-int format; the array may be longer than underlines_num
     * because highlite reuses it.
     */
    private int[] underlines = null;
    private int underlines_num = 0;


    /**
     * Finds the viabidcid entry whose low 16 bits equal the key, so its high bits give the
     * chapter's first verse index; -1 when this chapter is not shown.
     */
    private int bidcid(int bidcid) {
        for (int bc: viabidcid) {
            if ((bc & 0xFFFF) == bidcid)
                return bc;
        }
        return -1;
    }

    /**
     * Просмотр всех выделенных закладок и выделений маркером.
     */
    final void calcHighlite() {
        if (!preparevvs())
            return;
        // Pairs of (via index, color); unused slots stay zero, and the builders stop at the first
        // zero color.
        int[] verse_markings = new int[via.size() * 2];
        int vmar_i = 0;
        int c = via.size();
        // Bookmark or user-mark color per via index; 0 means unmarked.
        int[] marks = new int[c];


        boolean mfound = highlite_verp != null;

        /** Выделенные закладки. */
        String bok = App.settings.bookmarks;
        // Each bookmark line is split as translation/book/chapter/v<verse>/vrel before the '|'.
        StringTokenizer stzk = new StringTokenizer(bok, "\n");
        while (stzk.hasMoreTokens()) {
            String nxt_ = stzk.nextToken();
            String nxt = nxt_.substring(0, nxt_.indexOf('|'));
            StringTokenizer stzk2 = new StringTokenizer(nxt, "/");
            int trn = Bible.decode(stzk2.nextToken());
            if (trn != bib.trn)
                continue;
            // Key built as book << 8 | chapter, matching the low 16 bits of viabidcid entries.
            int bidcid_ = Integer.parseInt(stzk2.nextToken()) << 8 | Integer.parseInt(stzk2.nextToken());
            bidcid_ = bidcid(bidcid_);
            if (bidcid_ == -1)
                continue;
            int vi1 = bidcid_ >> 16;
            // o1 + verse number - 1 gives a via index: if a chapter's first shown verse is verse 5
            // at index 10, o1 = 6 and verse 7 maps to index 12.
            int o1 = vi1 - (Utils.decodeVerspV(via.get(vi1).v.verp) - 1);

            String vn_ = stzk2.nextToken(); // v<номер> — стих
            if (vn_.charAt(0) != 'v')
                continue;
            int vn = Integer.parseInt(vn_.substring(1));
            int v1 = o1 + vn - 1;
            if (v1 < 0 || v1 >= marks.length)
                continue;
            marks[v1] = Colors.c_verse_bookmarked;

            // vrel
            int vrel = Integer.parseInt(stzk2.nextToken());
            if (vrel != 0) {
                vrel &= 0xFF;
                // Together with the marks[v1] assignment above, this marks verses vn..vrel, using
                // only the low 8 bits of vrel.
                for (int v = vn; v < vrel; v++) {
                    int v1_ = o1 + v;
                    if (v1_ >= marks.length)
                        break;
                    marks[v1_] = Colors.c_verse_bookmarked;
                }
            }

            mfound = true;
        }

        // пользовательские метки
        for (int bidcid_: viabidcid) {
            // Group key for App.vmarks: translation in the top byte and the chapter key in the
            // next two bytes.
            int gfr = (bib.trn << 24) | ((bidcid_ << 8) & 0xffff00);
            int marki = App.searchMarkedBidCid(bib.trn, gfr);
            if (marki < 0)
                continue;
            int vi1 = bidcid_ >> 16;
            int o1 = vi1 - (Utils.decodeVerspV(via.get(vi1).v.verp) - 1); // может быть шелупонь тут!!!
            // Marks are scanned from the found index until the group key changes, so App.vmarks
            // must keep each chapter's marks together.
            for (int vn = marki, vln = App.vmarks.size(); vn < vln; vn++) {
                App.VerseMark mark = App.vmarks.get(vn);
                int gfr_ = mark.verp & 0xffffff00;
                if (gfr_ != gfr)
                    break;



                // Color indexes outside Colors.c_mark_verse are ignored.
                if (mark.colorindex >= 0 && mark.colorindex < Colors.c_mark_verse.length) {
                    int vi0 = Utils.decodeVerspV(mark.verp);
                    int vi = o1 + vi0 - 1;

                    if (vi >= marks.length)
                        continue;
                    if (vi < 0) {
                        // ну тут хрен его знает что делать.
                        if (mark.verp_r == 0) {
                            continue;
                        }
                        int verp_r_ = mark.verp_r;
                        if (verp_r_ + o1 >= marks.length)
                            verp_r_ = marks.length - o1;
                        if (verp_r_ + o1 <= 0) // в рамки
                            continue;

                        vi0 -= vi;
                        vi = 0;
                    }

                    int mc = Colors.c_mark_verse[mark.colorindex];
                    marks[vi] = mc;
                    mfound = true;
                    // A nonzero verp_r also colors the following verses up to verp_r, clamped to
                    // the marks array.
                    if (mark.verp_r != 0) {
                        int verp_r_ = mark.verp_r;
                        if (verp_r_ + o1 >= marks.length)
                            verp_r_ = marks.length - o1;
                        for (int vx = vi0; vx < verp_r_; vx++) {
                            marks[o1 + vx] = mc;
                        }
                    }
                } else continue;
            }
        }



        // With nothing to show, underlines are cleared only when some exist or marks have changed
        // since the last pass.
        if (!mfound && App.highliteVerse == null) {
            if (underlines != null || vmver < App.vmarks_ver) {
                underlines = null;
                underlines_num = 0;
                invalidate();
            }
            vmver = App.vmarks_ver;
            return;
        }

        // всё норм имеет..
        int trn = bib.trn;
        boolean marked = false;

        // Verse-specific highlight colors apply only when App.highliteVerse targets this
        // translation.
        boolean nohon = App.highliteVerse == null || App.highliteVerse.tr != trn;

        int vi_ = via.size();

        for (int vi1 = 0; vi1 < vi_; vi1++) {
            BibleVerse bv = via.get(vi1).v;
            int c_ = 0;
            // An explicit highlight range wins over the verse's own highlight color, which in turn
            // wins over bookmark and user-mark colors.
            if (isHighlite(bv.verp))
                c_ = Colors.c_verse_highlite;
            else {
                if (nohon)
                    c_ = 0;
                else
                    c_ = bv.highliteColor();
                if (c_ != 0)
                    marked = true;
            }

            if (c_ == 0 && marks[vi1] != 0)
                c_ = marks[vi1];

            if (c_ == 0)
                continue;

            verse_markings[vmar_i++] = vi1;
            verse_markings[vmar_i++] = c_;
        }
        // When any verse carries its own highlight color, this view is registered with
        // App.highliteVerse.
        if (marked)
            App.highliteVerse.setTV(this);


        highlite(verse_markings);
    }

    /**
     * Runs calcHighlite through CP.post instead of directly.
     */
    public final void doHighlite() {
        CP.post(50L, this::calcHighlite);
    }

    /**
     * Counts the lines of every marked verse plus one spare, four ints each: verses of 2 and 3
     * lines give (5 + 1) * 4 = 24.
     */
    private int buildUnderlinesSize(int[] verse_markings) {
        if (!preparevvs())
            return 0;
        int vi_n = verse_markings.length;
        int vporv = 0;
        for (int vi = 0; vi < vi_n && verse_markings[vi + 1] != 0; vi += 2) {
            int vindex = verse_markings[vi];
            vporv += via.get(vindex).l2 - via.get(vindex).l1 + 1;
        }
        vporv++;
        return 4 * vporv;
    }

    /**
     * Fills rects with four-int line records and returns the number of ints written; it reads via
     * line data, so preparevvs must have succeeded.
     */
    private int buildUnderlines(int[] rects, int[] verse_markings) {
        int vi = 0;
        // A short array or a zero first color yields no records.
        int vi_n = verse_markings.length < 2 || verse_markings[vi + 1] == 0 ? 0 : verse_markings.length;
        int increment = 0;
        if (vi_n > 0) {
            Layout layout = getLayout();
            Spanned text = (Spanned) getText();
            int dx = getPaddingLeft();
            // Bars sit a quarter font size below the baseline.
            int dy = (int)(getPaddingTop() + App.vnprecalc().fnpixsize * 0.25f); // + baseline при выводе

            int pix = 0;
            while (vi < vi_n && verse_markings[vi + 1] != 0) {
                int vindex = verse_markings[vi + 0];
                TextBuilder.VerseInfo vi_vi = via.get(vindex);
                int l1 = vi_vi.l1;
                int x1 = vi_vi.x1;
                int l2 = vi_vi.l2;
                int x2 = vi_vi.x2;
                int c = verse_markings[vi + 1];

                // объеденить с соседними стихами (фрагментами)
                int vi_1 = vi + 2;
                // Consecutive verse indices with the same color in the same chapter merge into one
                // run, so the bar does not break between verses.
                while (vi_1 < vi_n && verse_markings[vi_1] == vindex + 1 && verse_markings[vi_1 + 1] == c
                    && via.get(vindex).samechap(via.get(vindex + 1))) {
                    vindex++;
                    l2 = via.get(vindex).l2;
                    x2 = via.get(vindex).x2;
                    vi = vi_1;
                    vi_1 += 2;
                }

                for (int l = l1; l <= l2; l++) {
                    int lo1 = layout.getLineStart(l);
                    // Lines starting with 0x200e get no bar, and a leading 0x2001 is stepped over
                    // before measuring.
                    if (text.charAt(lo1) == 0x200e)
                        continue;
                    if (text.charAt(lo1) == 0x2001)
                        lo1++;
                    int lo2 = layout.getLineEnd(l);

                    // Only the run's first line starts at the verse's x1; later lines start at the
                    // line's first character.
                    if (x1 < 0)
                        x1 = (int)layout.getPrimaryHorizontal(lo1);

                    rects[pix++] = x1 + dx;
                    x1 = -1;

                    rects[pix++] = layout.getLineBaseline(l) + dy;
                    // The run's last line ends at the verse's x2; other lines end at their last
                    // character.
                    if (l == l2)
                        rects[pix++] = x2 + dx;
                    else
                        rects[pix++] = (int)layout.getPrimaryHorizontal(lo2 - 1) + dx;
                    rects[pix++] = c;
                }

                vi += 2;
            }
            increment = pix;
        }
        return increment;
    }

    /** Выделить стихи массивом */
    private void highlite(int[] verse_markings) {
        // The underline array is reused when large enough, then refilled, and the view is redrawn.
        int usizenp = buildUnderlinesSize(verse_markings);
        if (underlines == null || underlines.length < usizenp)
            underlines = new int[usizenp];
        underlines_num = buildUnderlines(underlines, verse_markings);

        vmver = App.vmarks_ver;
        invalidate();
    }
}
