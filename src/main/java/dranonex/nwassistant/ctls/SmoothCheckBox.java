/*
 * Draws a square box with rounded corners whose fill blends from the unchecked colour to the
 * checked colour while a tick fades in, all driven by one progress value from 0 to 1. A click
 * flips the checked state, animated over 200 ms when the view is attached to a window; setChecked
 * without animate jumps straight to the end state. Every setChecked call first cancels any running
 * animator, and the listener hears only real changes of the checked flag, never animation frames.
 * The colour and stroke setters just store a value and redraw.
 */
package dranonex.nwassistant.ctls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import dranonex.nwassistant.Colors;

// A round-cornered check box with a tick; a tap toggles it, every change is reported.
public class SmoothCheckBox extends View {

    /**
     * Called after the new state is stored, once for each actual change of the flag, whether it
     * came from a click or from either setChecked overload.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path tick = new Path();
    private boolean checked;
    // 0 shows the unchecked look, 1 the checked one.
    private float progress;
    private ValueAnimator animator;
    private OnCheckedChangeListener listener;
    private int tickColor = 0xFFFFFFFF;
    private int checkedColor = 0xFF3F51B5;
    private int uncheckedFill = 0xFFEEEEEE;
    private int uncheckedStroke = 0xFFBDBDBD;
    private float strokeWidth;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default border is 2 dp turned into pixels by the display density; setStrokeWidth
        // later takes raw pixels instead.
        strokeWidth = 2 * getResources().getDisplayMetrics().density;
        setClickable(true);
        // A click animates toward the opposite state, so it reaches the listener by the same path
        // as a change made in code.
        setOnClickListener(v -> setChecked(!checked, true));
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        // Cancelling first stops two animators from writing progress at once; the new animator
        // starts from wherever progress stopped, so a reversal in mid-animation has no jump.
        if (animator != null)
            animator.cancel();
        float to = checked ? 1f : 0f;
        // Animation needs the view in a window; otherwise progress is set at once, e.g.
        // setChecked(true, true) on a detached view sets progress to 1 immediately.
        if (animate && isAttachedToWindow()) {
            animator = ValueAnimator.ofFloat(progress, to);
            animator.setDuration(200);
            animator.addUpdateListener(a -> {
                progress = (Float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            progress = to;
            invalidate();
        }
        // The flag switches at once even while the fill is still animating, so isChecked and the
        // border colour in onDraw change before the animation ends.
        if (this.checked != checked) {
            this.checked = checked;
            if (listener != null)
                listener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
    }

    public void setTickColor(int color) {
        tickColor = color;
        invalidate();
    }

    public void setCheckedColor(int color) {
        checkedColor = color;
        invalidate();
    }

    public void setUncheckedColor(int fill, int stroke) {
        uncheckedFill = fill;
        uncheckedStroke = stroke;
        invalidate();
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requests a 22 dp square, e.g. 66 px at density 3; resolveSize lets an exact or a smaller
        // at-most spec override it.
        int size = Math.round(22 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The box is the largest centred square, inset by half the stroke so the border stays
        // inside the view; e.g. a 100x60 view gives s 60, l 20, t 0.
        float s = Math.min(getWidth(), getHeight());
        float h = strokeWidth / 2;
        float l = (getWidth() - s) / 2, t = (getHeight() - s) / 2;
        rect.set(l + h, t + h, l + s - h, t + s - h);
        // The corner radius is a fifth of the side, e.g. 12 px on a 60 px box.
        float r = s / 5;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Colors.lerpColor(uncheckedFill, checkedColor, progress));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // The border follows the checked flag rather than progress, so it changes colour at once
        // while the fill blends.
        paint.setColor(checked ? checkedColor : uncheckedStroke);
        canvas.drawRoundRect(rect, r, r, paint);
        // The tick is skipped entirely at progress 0; its three points are fixed fractions of the
        // side, so it scales with the box.
        if (progress > 0) {
            tick.reset();
            tick.moveTo(l + s * 0.25f, t + s * 0.52f);
            tick.lineTo(l + s * 0.43f, t + s * 0.70f);
            tick.lineTo(l + s * 0.76f, t + s * 0.33f);
            paint.setColor(tickColor);
            // Tick opacity follows progress, e.g. progress 0.5 gives alpha round(127.5) = 128.
            paint.setAlpha(Math.round(255 * progress));
            // The tick line is the wider of the border stroke and a tenth of the side, e.g. 6 px
            // on a 60 px box with a 3 px border.
            paint.setStrokeWidth(Math.max(strokeWidth, s / 10));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(tick, paint);
        }
    }
}
