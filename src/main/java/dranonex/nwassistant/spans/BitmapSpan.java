/*
 * Shows a song's rendered notes as a stack of bitmaps, each centred across the screen width. When
 * no NotesBitmap is passed in, the constructor starts rendering through a BitmapRenderWaiter. The
 * waiter polls every 50 ms via CP.post until the bitmaps exist and then calls song.setup with
 * them. Until then this span draws nothing and leaves the line metrics unchanged, though it always
 * reports the screen width less two margins of Utils.const_dp2pix5.
 */
package dranonex.nwassistant.spans;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dranonex.nwassistant.CP;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.NotesBitmap;
import dranonex.nwassistant.Song;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.ctls.BibleTextView;

public class BitmapSpan extends ReplacementSpan {
    private final @NonNull Song song;
    private BibleTextView tv;
    /**
     * Set only from a finished NotesBitmap. draw and getSize check it for null first, and
     * calcFullHeight is reached only after that check.
     */
    private Bitmap[] bitmaps =null;

    public BitmapSpan(final @NonNull Song song, BibleTextView tv, final @Nullable NotesBitmap notesbmp) {
        this.song = song;
        this.tv = tv;
        if(notesbmp!=null) bitmaps=notesbmp.b;
        else new BitmapRenderWaiter(song, tv);
    }

    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        if (bitmaps != null) {
            paint.setColor(Colors.makeGrayTextColor(0.1f));
            // The available width is the screen width less Utils.const_dp2pix5 on each side, the
            // same value getSize returns.
            int maxwdt=Utils.screenWidth()-Utils.const_dp2pix5*2;
            int y_ = top;
            for (Bitmap bitmap : bitmaps) {
                // Each bitmap is centred horizontally, and the bitmaps are stacked downward
                // starting from the line top.
                int x_ = (maxwdt - bitmap.getWidth())/2;
                canvas.drawBitmap(bitmap, x_, y_, paint);
                y_+=bitmap.getHeight();
            }
        }
    }

    private int calcFullHeight() {
        int h=0;
        for (Bitmap bitmap : bitmaps) h+=bitmap.getHeight();
        return h;
    }

    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // Makes the line as tall as all bitmaps together, entirely above the baseline; while the
        // bitmaps are still rendering the metrics are left unchanged.
        if(fm!=null && bitmaps !=null) {
            // Example: bitmaps 300 and 200 pixels tall give h 500, so ascent and top become -500.
            int h=calcFullHeight();
            fm.ascent=-h;
            fm.descent=0;
            fm.top=fm.ascent;
            fm.bottom=0;
        }
        return Utils.screenWidth()-Utils.const_dp2pix5*2;
    }


    // Starts rendering the notes and polls until the bitmaps are ready, then sets up the song again
    private class BitmapRenderWaiter implements Runnable {
        Song song;
        BibleTextView tv;
        NotesBitmap notesbmp;

        BitmapRenderWaiter(Song song, BibleTextView tv) {
            this.song=song;
            this.tv=tv;
            notesbmp =new NotesBitmap(tv);
            notesbmp.renderNotesStart(song,Utils.screenWidth());
            CP.post(50, this);
        }

        @Override
        public void run() {
            // notesbmp.b is read while holding the notesbmp monitor. While it is still null, the
            // check is posted again 50 ms later.
            synchronized (notesbmp) {
                if (notesbmp.b == null) {
                    CP.post(50, this);
                    return;
                }
            }
            // song.setup receives the finished bitmaps and runs outside the lock.
            song.setup(tv, notesbmp);
        }
    }
}
