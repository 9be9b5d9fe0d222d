/*
 * An auto-complete field that needs no typed minimum. Filtering is always allowed and starts as
 * soon as the field gains focus. It also reports the bottom of the window's visible frame as
 * -3000.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {
    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            try {
                // Runs the filter on the current text, including when it is empty, so suggestions
                // are ready on focus. Any exception from filtering is ignored.
                performFiltering(getText(), 0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
        super.getWindowVisibleDisplayFrame(outRect);
        // Every caller of this method gets -3000 as the frame bottom, whatever the real window
        // size.
        outRect.bottom = -3000;
    }
}
