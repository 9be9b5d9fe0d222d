/*
 * Makes a linear layout checkable by forwarding setChecked, isChecked and toggle to its first
 * child, but only when that child is a CheckedTextView.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckedLinearLayout extends LinearLayout implements Checkable {
    public CheckedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedLinearLayout(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean b) {
        View v=getChildAt(0);
        if (v instanceof CheckedTextView)
            ((CheckedTextView)v).setChecked(b);
    }

    @Override
    public boolean isChecked() {
        View v=getChildAt(0);
        // With no child, or a first child of another type, the layout reads as unchecked. In that
        // case setChecked and toggle do nothing.
        return v instanceof CheckedTextView? ((CheckedTextView)v).isChecked() : false;
    }

    @Override
    public void toggle() {
        View v=getChildAt(0);
        if (v instanceof CheckedTextView)
            ((CheckedTextView)v).toggle();
    }
}
