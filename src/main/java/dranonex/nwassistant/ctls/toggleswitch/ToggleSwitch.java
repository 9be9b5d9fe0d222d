/*
 * Builds a horizontal row of three equally wide labels; tapping one makes it the checked position
 * and recolours all three. The position starts at -1, so none is checked until
 * setCheckedTogglePosition or a tap. A tap on a new position tells the listener first that the old
 * one went off, when there was one, then that the new one went on. setCheckedTogglePosition
 * changes only the look and calls no listener.
 */
package dranonex.nwassistant.ctls.toggleswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

// Three side-by-side labels of which exactly one is checked (positions 0, 1, 2).
public class ToggleSwitch extends LinearLayout {

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    /**
     * The label count fixes the size of the toggles array and so the number of positions.
     */
    private static final String[] LABELS = {"Оставить", "Объединить", "Заменить"};
    private static final int CHECKED_BG = 0xFF3F51B5, UNCHECKED_BG = 0xFFE0E0E0;

    private final TextView[] toggles = new TextView[LABELS.length];
    private int checkedPosition = -1;
    private OnToggleSwitchChangeListener listener;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < toggles.length; i++) {
            final int pos = i;
            TextView tv = new TextView(context);
            tv.setText(LABELS[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(v -> select(pos));
            toggles[i] = tv;
            // Width 0 with weight 1 gives each label an equal share of the row.
            addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        update();
    }

    public void setTogglePadding(int left, int top, int right, int bottom) {
        for (TextView tv : toggles)
            tv.setPadding(left, top, right, bottom);
    }

    /**
     * Sets the position without listener calls; a value outside 0..2, such as -1, shows all three
     * unchecked.
     */
    public void setCheckedTogglePosition(int position) {
        checkedPosition = position;
        update();
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener l) {
        listener = l;
    }

    private void select(int position) {
        // Tapping the label that is already checked is ignored, so the listener never hears a
        // repeated on event.
        if (position == checkedPosition)
            return;
        int old = checkedPosition;
        checkedPosition = position;
        update();
        // The off event comes before the on event, e.g. going from 0 to 2 calls (0, false) and
        // then (2, true).
        if (listener != null) {
            if (old >= 0)
                listener.onToggleSwitchChangeListener(old, false);
            listener.onToggleSwitchChangeListener(position, true);
        }
    }

    /**
     * Recolours every label each time, so the one that was checked before is reset without being
     * tracked.
     */
    private void update() {
        for (int i = 0; i < toggles.length; i++) {
            boolean on = i == checkedPosition;
            toggles[i].setBackgroundColor(on ? CHECKED_BG : UNCHECKED_BG);
            toggles[i].setTextColor(on ? 0xFFFFFFFF : 0xFF000000);
        }
    }
}
