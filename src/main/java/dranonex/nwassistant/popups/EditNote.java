/*
 * Shows an editable note dialog and, if the dialog closes with text that differs from the last
 * saved or acknowledged version, asks whether to save it. Both buttons copy the current text into
 * origt, so closing through them never triggers the question. Any other close path compares the
 * text with origt. If the user neither saves nor accepts, the dismiss listener opens a fresh
 * EditNote with the unsaved text, which preserves the edit.
 */
package dranonex.nwassistant.popups;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dranonex.nwassistant.App;
import dranonex.nwassistant.I;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.R;

public class EditNote {
    private final String tag;
    private I.StringStringResult handler;
    private EditText et;
    private String originfo;
    private boolean retry = false;
    private String origt;

    public EditNote(I.StringStringResult handler, String tag) {
        this.handler = handler;
        this.tag = tag;
    }

    /**
     * Needs a non-null text, because its length sets the cursor. When origt is null, the starting
     * text is the baseline that later edits are compared against.
     */
    public void exec(String boxnames, String text, String origt) {
        if (MainActivity.inst == null) return;
        originfo = boxnames;
        if (origt == null) origt = text;
        this.origt = origt;
        PopupBuilder pu = PopupBuilder.dayonly();
            final View elayout = MainActivity.inst.getLayoutInflater().inflate(R.layout.editnote, null, false);
            et = elayout.findViewById(R.id.nntext);
            et.setText(text);
            et.setSelection(text.length());
            final TextView nn = elayout.findViewById(R.id.nninfo);
            nn.setGravity(Gravity.CENTER);
            nn.setText(boxnames);
            pu.setView(elayout);
            // A note text of "." is treated as a new note, so the button reads as create instead
            // of change.
            pu.setPositiveButton(App.gets(text.equals(".") ? R.string.s_popup_create : R.string.s_popup_change),
                    (dialog, which) -> {
                        // Setting origt before invoking the handler makes the following dismiss
                        // see equal strings, so no save prompt appears after a normal save.
                        final String s = EditNote.this.origt = et.getText().toString();
                        if (EditNote.this.handler != null)
                            EditNote.this.handler.invoke(EditNote.this.tag, s);
                    });
            pu.setNegativeButton(App.gets(R.string.s_popup_cancel), (dialog, which) -> {
                // Cancelling also marks the current text as accepted, so an explicit cancel
                // discards edits without asking.
                EditNote.this.origt = et.getText().toString();
                dialog.cancel();
            });
        pu.customTitle(App.gets(R.string.s_popup_zam), 18);
        final AlertDialog ad = pu.summon();
        // on close with unsaved changes, ask whether to save and reopen the editor otherwise
        ad.setOnDismissListener(dialog -> {
            final String s;
            s = et.getText().toString();
            retry = true;
            // This point is only reached with differing strings when the dialog was closed without
            // either button.
            if (s.equals(EditNote.this.origt)) {
                dialog.dismiss();
            } else {
                final PopupBuilder pu2 = PopupBuilder.dayonly();
                pu2.setMessage(App.gets(R.string.s_popup_changed_note));
                pu2.setPositiveButton(App.gets(R.string.s_popup_save), (dialog1, which) -> {
                    // Clearing retry stops the question's dismiss listener from reopening the
                    // editor after a save.
                    retry = false;
                    if (handler != null) handler.invoke(tag, s);
                });
                pu2.setNegativeButton(App.gets(R.string.s_popup_cancel), (dialog1, which) -> dialog1.cancel());
                pu2.setOnDismissListener(dialog1 -> {
                    // Cancel or back on the question leaves retry true, so the editor reopens with
                    // the unsaved text s. The old baseline origt is passed on, so a later close
                    // compares against it again.
                    if (retry) new EditNote(handler, tag).exec(originfo, s, EditNote.this.origt);
                });
                pu2.summon();
                dialog.dismiss();
            }
        });
    }
}
