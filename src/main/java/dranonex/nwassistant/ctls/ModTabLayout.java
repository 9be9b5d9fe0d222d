/*
 * A Material tab layout that gives each untitled tab an arrow icon: previous at position 0 and
 * next at later positions. Titled tabs get a centred TextView that uses the layout's tab text
 * colours, set to a single line when force_single_line is set. setMaxTabWidth writes the base
 * class's private maximum tab width by reflection.
 */
package dranonex.nwassistant.ctls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import dranonex.nwassistant.Colors;
import dranonex.nwassistant.V;
import dranonex.nwassistant.drawables.VectorDrawable;

public class ModTabLayout extends TabLayout {

    public ModTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ModTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModTabLayout(Context context) {
        super(context);
    }

    public void setMaxTabWidth(int w) {
        try {
            // This depends on the library's private field name. If the field is absent, the error
            // is printed and the width stays unchanged.
            Field m = TabLayout.class.getDeclaredField("mRequestedTabMaxWidth");
            m.setAccessible(true);
            m.set(this, w);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read only when a titled tab is added, so set it before adding tabs.
     */
    public boolean force_single_line = false;

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        CharSequence title = tab.getText();
        if (position == 0 && title == null) {
            // OR with 0xFF000000 makes the inactive text colour fully opaque.
            tab.setIcon(new VectorDrawable(V.cprev, Colors.c_text_on_main_inactive | 0xFF000000));
        } else if (position > 0 && title == null) {
            tab.setIcon(new VectorDrawable(V.cnext, Colors.c_text_on_main_inactive | 0xFF000000));
        } else {
            TextView textView = new TextView(getContext());
            // android.R.id.text1 is the id the base TabLayout looks for in a custom view to show
            // the tab's text.
            textView.setId(android.R.id.text1);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getTabTextColors());
            if (force_single_line) textView.setSingleLine();
            tab.setCustomView(textView);
        }
        super.addTab(tab, position, setSelected);
    }
}
