/*
 * Shows a dialog that creates or edits a bookmark for a location URL whose "/"-separated tokens
 * start with a translation or publication code. A Bible location is decoded here into a readable
 * line. Anything else is formatted by ModePublication.parseBookmark. Without an edit handler,
 * confirming prepends the bookmark to the newline-separated settings list and saves it. With a
 * handler, confirming and cancelling only report back to that handler.
 */
package dranonex.nwassistant.popups;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.StringTokenizer;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Bible;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeBase;
import dranonex.nwassistant.ModeBible;
import dranonex.nwassistant.ModePublication;
import dranonex.nwassistant.R;

import static android.content.Context.INPUT_METHOD_SERVICE;
import static dranonex.nwassistant.Utils.decodeVerspV;
import static dranonex.nwassistant.Utils.prepareString2Save;

public class NewBookmark {
    public interface HandleEdit {
        void onChange(int numbookmark, String comment);
        void onCancel(int numbookmark);
    }

    private NewBookmark() {}

    /**
     * Creating a new bookmark is signalled by index -1, which also selects the create labels and
     * the list-prepending path.
     */
    public static void exec(String url) {
        exec(-1, url, null, null);
    }
    /**
     * numbookmark is the index being edited, or negative for a new bookmark. edittext prefills the
     * comment, and handler, when present, replaces the built-in save.
     */
    public static void exec(int numbookmark, String url, String edittext, HandleEdit handler) {
        if (MainActivity.inst == null) return;
        // No dialog opens while the right-hand drawer is visible.
        if (MainActivity.inst.drawer.isDrawerVisible(Gravity.RIGHT)) return;
        StringTokenizer t = new StringTokenizer(url, "/");
        String trs = t.nextToken();
        String s;
        PopupBuilder pb = PopupBuilder.daynight();
        final View dialogView = MainActivity.inst.getLayoutInflater().inflate(R.layout.newbookmark, null, false);
        EditText bookmarkcomment = dialogView.findViewById(R.id.bmcomment);
        if (edittext != null) bookmarkcomment.setText(edittext);
            final TextView bi = dialogView.findViewById(R.id.bminfo);
            bi.setGravity(Gravity.CENTER);
            if (App.settings.nightmode) {
                bi.setTextColor(0xffeeeeee);
                ModeBase.colorize(bookmarkcomment, 0xff333333, true);
            }
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // A non-negative result means the first token is a Bible translation. The following
            // tokens must then be book, chapter and a position token, or parsing throws.
            int ntr = Bible.decode(trs);
            if (ntr>=0) {
                int nbk = Integer.parseInt(t.nextToken());
                int nch = Integer.parseInt(t.nextToken());
                String vpr = t.nextToken();
                int ver = 0, et = 0;
                float ch = 0;
                boolean pc = false;
                // The position token is either "%" plus a fraction of the chapter, such as
                // "%0.25", which shows as "(25.00%)", or "v" plus a verse followed by an end
                // token. Any other prefix shows only book and chapter.
                if (vpr.charAt(0) == '%') {
                    pc = true;
                    ch = Float.parseFloat(vpr.substring(1));
                } else if (vpr.charAt(0) == 'v') {
                    ver = Integer.parseInt(vpr.substring(1));
                    et = Integer.parseInt(t.nextToken());
                }
                sb.append("Перевод ").append(App.trname(ntr));
                sb.append("\n");
                int p = sb.length();
                // Book numbers in the URL are 1-based, while bib_names is 0-based.
                sb.append(App.bible(ntr).bib_names[nbk - 1]);
                sb.append(" ").append(String.valueOf(nch));
                if (pc) {
                    // Only in the percentage form is the book and chapter text bolded, and the
                    // span is set before the percentage is appended.
                    sb.setSpan(new StyleSpan(Typeface.BOLD), p, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append(" (");
                    sb.append(String.format("%.2f", ch*100));
                    sb.append("%)");
                } else if (ver > 0) {
                    sb.append(":").append(String.valueOf(ver));
                    // An end value of 0 means a single verse. Otherwise the value is decoded with
                    // decodeVerspV and shown as a range.
                    if (et > 0) sb.append("–").append(String.valueOf(decodeVerspV(et)));
                }
                // s keeps only the location part, without the translation line, and is used in the
                // confirmation toast.
                s = sb.subSequence(p, sb.length()).toString();
            } else {
                s = ModePublication.parseBookmark(sb, trs, t);
                // A publication location that cannot be parsed aborts before any dialog is shown.
                if (s == null) return;
            }
            bi.setText(sb);

        pb.setView(dialogView);
        pb.setPositiveButton(App.gets(numbookmark<0 ? R.string.s_popup_create : R.string.s_popup_change),
                (dialog, which) -> {
                    InputMethodManager imm = (InputMethodManager)App.ctx().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(bookmarkcomment.getWindowToken(), 0);
                    // The keyboard is hidden first because the dialog closes with the comment
                    // field focused.
                    if (handler!=null) handler.onChange(numbookmark, prepareString2Save(bookmarkcomment.getText()));
                    else {
                        // The new "url|comment" line goes first, so the newest bookmark heads the
                        // list. StringTokenizer skips empty lines, so blank lines are dropped when
                        // the list is rewritten.
                        StringTokenizer t1 = new StringTokenizer(App.settings.bookmarks, "\n");
                        StringBuilder sb1 = new StringBuilder(url + "|" + prepareString2Save(bookmarkcomment.getText()));
                        while (t1.hasMoreTokens()) {
                            sb1.append('\n');
                            sb1.append(t1.nextToken());
                        }
                        App.settings.bookmarks = sb1.toString();
                        // The version counter is bumped before the Bible view refreshes, so marks
                        // derived from the bookmark list are recomputed.
                        App.vmarks_ver++;
                        App.saveSettings();
                        App.toast("Закладка создана\n" + s);
                        ModeBible mb = ModeBible.instance();
                        if (mb!=null) mb.refresh();
                    }
                });
        pb.setNegativeButton(App.gets(R.string.s_popup_cancel), (dialog, which) -> {
            InputMethodManager imm = (InputMethodManager)App.ctx().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(bookmarkcomment.getWindowToken(), 0);
            // The edit caller is told about the cancel before the dialog closes.
            if (handler!=null) handler.onCancel(numbookmark);
            dialog.cancel();
        });
        pb.customTitle(App.gets(numbookmark<0 ? R.string.s_popup_newbm : R.string.s_popup_editbm), 18);
        pb.summon();
    }
}
