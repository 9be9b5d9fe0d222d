/*
 * Styles a run of text as a bold link in the link color, and runs a supplied Runnable when the
 * text is clicked through the ClickableLinkSpan interface.
 */
package dranonex.nwassistant.spans;

import android.content.DialogInterface;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dranonex.nwassistant.Colors;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.ctls.BibleTextView;

public class ActionSpan extends CharacterStyle implements TextBuilder.ClickableLinkSpan {
    private final Runnable action;

    private boolean clicked = false;


    public ActionSpan(Runnable action) {
        super();
        this.action = action;
    }

    @Override
    public boolean click(final @NonNull BibleTextView view, final @Nullable DialogInterface.OnDismissListener onDismiss) {
        // clicked is true only while the action runs, so updateDrawState underlines the text only
        // if it is called during that run. Returning true reports the click as handled.
        clicked=true;
        action.run();
        clicked=false;
        return true;
    }

    @Override
    public void updateDrawState(final @NonNull TextPaint ds) {
        ds.setColor(Colors.c_text_link);
        ds.setFakeBoldText(true);
        if (clicked) ds.setUnderlineText(true);
    }
}
