/*
 * Renders a vector image inline in text. The constructor builds a VectorDrawable and fixes its
 * bounds to its intrinsic size. getSize reports that width and reserves the full image height
 * above the baseline, and draw translates the canvas to either the line top or a baseline-relative
 * top before drawing.
 */
package dranonex.nwassistant.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import dranonex.nwassistant.Utils;
import dranonex.nwassistant.drawables.VectorDrawable;

public class VectorSpan extends ReplacementSpan {
	private final Drawable d;
	private boolean baselinealign = false;
	// A negative height selects alignment to the text baseline
	public VectorSpan(byte[] v, int color, int h) {
		super();
		if (h < 0) {
			baselinealign = true;
			h = -h;
		}
		d = new VectorDrawable(v,color,h);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		canvas.save();
		float ntop;
		if (baselinealign) {
			// Puts the image's bottom one font descent above the line bottom, then lowers it by
			// 2sp.
			ntop = bottom - d.getBounds().height() - paint.getFontMetricsInt().descent + Utils.SpToPix(2);
		} else
			ntop = top;
		canvas.translate(x, ntop);
		d.draw(canvas);
		canvas.restore();
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Rect rect = d.getBounds();
		if (fm != null) {
			// With a 48-pixel image, ascent and top become -48 and descent and bottom become 0, so
			// the line reserves the whole image height above the baseline.
			fm.ascent = -rect.bottom;
			fm.descent = 0;
			fm.top = fm.ascent;
			fm.bottom = 0;
		}
		return rect.right;
	}
}
