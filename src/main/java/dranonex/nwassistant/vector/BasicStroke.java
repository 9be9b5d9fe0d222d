/*
 * Holds the width, cap and join that VectorRenderer.processPath copies onto its stroke paint
 * before outlining a path.
 */
package dranonex.nwassistant.vector;

import android.graphics.Paint;

public class BasicStroke {

    public final float mLineWidth;
    public Paint.Cap mCapStyle;
    public Paint.Join mJoinStyle;

    public BasicStroke(float width, Paint.Cap cap, Paint.Join join) {
        super();

        mLineWidth = width;
        mCapStyle = cap;
        mJoinStyle = join;
    }

}
