/*
 * Shows a list of Tag objects as rows of clickable LinearLayout/TextView pairs, rebuilding every
 * child from scratch in drawTags when marked dirty. With mintagsperline at 0, tags flow left to
 * right and wrap by measured text width. With a positive value, all tags get the widest tag's
 * width, tryShrink is used to fit that many per row, and the columns are centered. Children get
 * ids 1..n and are chained with RIGHT_OF, ALIGN_TOP and BELOW rules. No layout happens before the
 * first global layout sets mInitialized.
 */
package dranonex.nwassistant.ctls.tagview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dranonex.nwassistant.R;
import dranonex.nwassistant.Utils;

public class TagView extends RelativeLayout {
    /**
     * Extra slack, in dp, added to the row-wrap width test.
     */
    public static final float LAYOUT_WIDTH_OFFSET = 2.0f;

    public static final float DEFAULT_TAG_TEXT_PADDING_LEFT = 8.0f;
    public static final float DEFAULT_TAG_TEXT_PADDING_TOP = 5.0f;
    public static final float DEFAULT_TAG_TEXT_PADDING_RIGHT = 8.0f;
    public static final float DEFAULT_TAG_TEXT_PADDING_BOTTOM = 5.0f;
    public static final float DEFAULT_LINE_MARGIN = 5.0f;
    public static final float DEFAULT_TAG_MARGIN = 5.0f;

    private int lineMargin;
    private int tagMargin;
    private int textPaddingLeft;
    private int textPaddingTop;
    private int textPaddingRight;
    private int textPaddingBottom;

    /**
     * Display order; a tag's child view id is its index plus 1.
     */
    private final List<Tag> mTags = new ArrayList<>();

    /**
     * Set by the first global-layout callback; drawTags does nothing before it.
     */
    private boolean mInitialized = false;
    /**
     * Set whenever the tag list changes; onDraw rebuilds the children only while this is set.
     */
    private boolean mDirty = false;
    private OnTagClickListener mClickListener;

    /**
     * Available width for row wrapping, taken from both measurement and size changes.
     */
    private int mWidth;

    public interface OnTagClickListener {
        boolean onTagClick(Tag tag, int pos);
    }

    public TagView(Context context) {
        super(context, null);
        initialize(context, null, 0);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public TagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        // The listener stays registered, but only its first call has an effect.
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!mInitialized) {
                mInitialized = true;
                mDirty = true;
            }
        });

        // XML dimensions arrive in pixels; the defaults are given in dp and converted.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagView, defStyle, defStyle);
        lineMargin = (int) a.getDimension(R.styleable.TagView_line_margin, Utils.DpToPix(DEFAULT_LINE_MARGIN));
        tagMargin = (int) a.getDimension(R.styleable.TagView_tag_margin, Utils.DpToPix(DEFAULT_TAG_MARGIN));
        textPaddingLeft = (int) a.getDimension(R.styleable.TagView_tag_text_padding_left, Utils.DpToPix(DEFAULT_TAG_TEXT_PADDING_LEFT));
        textPaddingTop = (int) a.getDimension(R.styleable.TagView_tag_text_padding_top, Utils.DpToPix(DEFAULT_TAG_TEXT_PADDING_TOP));
        textPaddingRight = (int) a.getDimension(R.styleable.TagView_tag_text_padding_right, Utils.DpToPix(DEFAULT_TAG_TEXT_PADDING_RIGHT));
        textPaddingBottom = (int) a.getDimension(R.styleable.TagView_tag_text_padding_bottom, Utils.DpToPix(DEFAULT_TAG_TEXT_PADDING_BOTTOM));
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A zero measurement is ignored so the last known width is kept.
        if (getMeasuredWidth() <= 0) {
            return;
        }

        mWidth = getMeasuredWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        invld(false);
    }

    /**
     * Passing true rebuilds even when nothing is marked dirty.
     */
    public void invld(boolean forcedInvalidate)
    {
        if (mDirty || forcedInvalidate) {
            drawTags();
        }
    }

    /**
     * Only the list is changed; the stale views go away on the next rebuild.
     */
    public void removeAllNeedRemove(){
        for (Iterator<Tag> it = mTags.listIterator(); it.hasNext();) {
            if(it.next().needRemove()){
                it.remove();
                mDirty = true;
            }
        }
    }

    private void drawTags() {
        if (!mInitialized) {
            return;
        }

        // Cleared before building, so a rebuild does not repeat on later draws unless the tags
        // change again.
        mDirty = false;

        removeAllViews();

        float width = getPaddingLeft() + getPaddingRight();
        int offset = Utils.DpToPix(LAYOUT_WIDTH_OFFSET);
        // In column mode the views are collected first and positioned in a second pass.
        View tviews[] = null;
        if(mintagsperline>0){tviews = new View[mTags.size()];}

        int total = 1;          // id of the next tag view
        float maxwt=0;          // width of the widest tag
        int lastId = 1;         // id of the first tag in the current row
        Tag ltag = null;
        Tag ml=null;            // the widest tag
        int secondLastId = 1;   // id the next row is placed below

        for (Tag tag : mTags) {
            // Zero-based position. Because ids start at 1, RIGHT_OF ind points at the previous
            // tag's view.
            final int ind = total-1;
            final LinearLayout layout = new LinearLayout(getContext());
            layout.setId(total);
            tag.layout = new WeakReference<View>(layout);


            tag.updateView();
            // Activation is reset from PRM_ACTIVE_ON_CREATE on every rebuild, so a state set by a
            // click is not kept across rebuilds.
            layout.setActivated(tag.getParamValue(Tag.PRM_ACTIVE_ON_CREATE) != 0);

            TextView tv = new TextView(getContext());
            layout.addView(tv);
            tv.setClickable(false);
            final CharSequence txt = tag.getText();
            tv.setSingleLine();
            tv.setText(txt);
            LinearLayout.LayoutParams tvLp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            tvLp.setMargins(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
            tvLp.gravity = tag.getParamValue(Tag.PRM_TEXT_GRAVITY);
            tv.setLayoutParams(tvLp);
            tv.setTextColor( tag.getParamValue(Tag.PRM_COLOR_TEXT) );
            int fsize = tag.getParamValue(Tag.PRM_TEXT_SIZE_1000);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.001f * fsize);
            tv.setGravity(tvLp.gravity);
            layout.setGravity(tvLp.gravity);

            layout.setOnClickListener(v -> {
                if (mClickListener != null) {
                    // The listener's return value becomes the tag's activated state.
                    v.setActivated(mClickListener.onTagClick(tag, ind));
                }
            });
            // Estimated tag width: the text width plus the left and right text margins.
            float w2 = tv.getPaint().measureText(txt, 0, txt.length()) + textPaddingLeft + textPaddingRight;
            if(mintagsperline>0){
              if(w2> maxwt){
                  maxwt=w2;
                  ml=tag;
              }
              tviews[ind] = layout;
              total++;
              continue;
            }

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = lineMargin;
            // Wraps only if the tag overflows and the row already fills more than half the width.
            // Example: mWidth 1000, width 600, w2 400, offset 4 gives 1004 >= 1000 and 600 > 500,
            // so a new row starts. A row under half full keeps the tag even if it overflows.
            if (mWidth <= width + w2 + offset && width > mWidth >> 1) {
                if (ltag != null) {
                    // The first tag has no previous row, so it gets no BELOW rule.
                    lp.addRule(BELOW, secondLastId);
                }
                width = getPaddingLeft() + getPaddingRight();
                lastId = total;
                secondLastId = lastId;
            } else {
                lp.addRule(ALIGN_TOP, lastId);
                if (total != lastId) {
                    lp.addRule(RIGHT_OF, ind);
                    lp.leftMargin = tagMargin;
                    width += tagMargin;
                    // When this tag's text is larger than the previous tag's, the next row anchors
                    // below this taller tag. Only the previous tag is compared.
                    if(ltag.getParamValue(Tag.PRM_TEXT_SIZE_1000) < tag.getParamValue(Tag.PRM_TEXT_SIZE_1000)){ secondLastId=total; }
                }
            }
            width += w2;
            addView(layout, lp);
            total++;
            ltag = tag;
        }

        // Column mode: shrink the tags until the requested count fits per row, then place them in
        // a centered grid.
        if(mintagsperline>0){
            int availw = mWidth - getPaddingLeft() - getPaddingRight();
            int reqw = availw -(mintagsperline-1)*tagMargin;
            // Each successful tryShrink re-reads and remeasures every tag to find the new widest
            // one; the loop stops when it fits or nothing more can shrink.
            while(reqw/mintagsperline < maxwt) {
                if(ml.tryShrink()){
                    maxwt = 0;
                    int ind=0;
                    for (Tag tag : mTags) {
                        TextView tv = (TextView) ((LinearLayout)tviews[ind++]).getChildAt(0);
                        CharSequence txt = tag.getText();
                        tv.setText(txt);
                        float w2 = tv.getPaint().measureText(txt, 0, txt.length()) + textPaddingLeft + textPaddingRight;
                        if (w2 > maxwt){
                            ml=tag;
                            maxwt=w2;
                        }
                    }
                } else {break;}
            }
            int localtagMrg = tagMargin;
            // Example: availw 1000, margin 10, maxwt 240 gives 1010 / 250 = 4 columns, and shift =
            // (1000 - (960 + 30)) / 2 = 5.
            int tags2line = (int)((availw + localtagMrg)/(localtagMrg+maxwt));
            int maxtagwidth = (int) maxwt;
            int shift = (availw - (tags2line * maxtagwidth + localtagMrg*(tags2line -1)))/2;
            int c=0;
            ltag = null;

            lastId = 1;
            secondLastId = 1;
            total = 1;
            for (Tag tag : mTags){
                int ind = total-1;

                View tview = tviews[ind];

                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The centering shift stays only on the first tag of each row; later tags replace
                // it with tagMargin.
                lp.leftMargin = shift;
                lp.bottomMargin = lineMargin;

                lp.width = maxtagwidth;
                // c counts the tags already placed in the current row.
                if(c>=tags2line){
                    if (ltag != null) {
                        lp.addRule(BELOW, secondLastId);
                    }
                    lastId = total;
                    secondLastId = lastId;
                    c=0;
                }
                else {
                    lp.addRule(ALIGN_TOP, lastId);
                    if (total != lastId) {
                        lp.addRule(RIGHT_OF, ind);
                        lp.leftMargin = tagMargin;
                        if(ltag.getParamValue(Tag.PRM_TEXT_SIZE_1000) < tag.getParamValue(Tag.PRM_TEXT_SIZE_1000)){ secondLastId=total; }
                    }
                }
                c++;
                addView(tview, lp);

                total++;
                ltag = tag;
            }
        }
    }

    public void addTag(Tag tag) {
        mTags.add(tag);
        mDirty = true;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void remove(int pos) {
        if (pos < mTags.size()) {
            mTags.remove(pos);
            mDirty = true;
        }
    }

    public void removeAll() {
        // Clears views directly without setting mDirty.
        mTags.clear();
        removeAllViews();
    }

    public void setOnTagClickListener(OnTagClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * 0 selects the flowing layout; a positive value selects column mode with this many tags
     * wanted per row.
     */
    public int mintagsperline=0;
}
