package dranonex.nwassistant;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.vector.BasicStroke;
import dranonex.nwassistant.vector.VectorRenderer;

/**
 * Renders a song's notation from a region of the raw notes resource into an array of bitmaps on a
 * background thread. renderNotesStart stores the song and width, raises the rendering flag and
 * starts the thread. run decodes the vector stream through VectorRenderer, publishes the pictures
 * in b and then clears the flag. Because the object is itself the Thread, each instance can be
 * started once.
 */
public class NotesBitmap extends Thread {

    /**
     * Pictures from the renderer, assigned under this object's lock; stays null if decoding
     * throws.
     */
    public Bitmap[] b = null;
    public Song reqSong;
    public int reqWidth = 0;
    /**
     * True from renderNotesStart until run returns, whether or not rendering succeeded.
     */
    public boolean rendering = false;

    @Override
    public void run() {
        renderNotes(reqSong, reqWidth);
        rendering = false;
    }

    public NotesBitmap(BibleTextView view) {

    }

    public void renderNotesStart(Song reqSong, int reqWidth) {
        rendering = true;
        this.reqSong = reqSong;
        this.reqWidth = reqWidth;
        start();
    }

    public void renderNotes(Song reqSong, int reqWidth) {
            try {
                // Reads datalen bytes from datastart: width and height words, a path count byte,
                // one size word per path, then drawing records up to the end.
                Utils.Reader r = new Utils.Reader(R.raw.notes, reqSong.datastart, reqSong.datalen);
                int endpos = r.data.length;
                float sx = r.readWord();
                float sy = r.readWord();
                int pathscount = r.readByte();
                int[] sizes = new int[pathscount];
                for (int i = 0; i < pathscount; i++)
                    sizes[i] = r.readWord();

                // Scale and height keep the source aspect ratio; for sx 1000, sy 500 and reqWidth
                // 800, k is 0.8 and reqHeight 400.
                float k = (float) reqWidth / sx;
                int reqHeight = (int) (sy / sx * reqWidth);
                VectorRenderer renderer;

                // shrink the width until the renderer can be created
                for (;;) {
                    try {
                        renderer = new VectorRenderer(k, reqWidth, reqHeight, sizes);
                        break;
                    } catch (Error e) {
                        // An Error from the constructor, such as running out of memory, shrinks
                        // the width by const_dp2pix5 before the next attempt.
                        reqWidth -= Utils.const_dp2pix5;
                        k = (float) reqWidth / sx;
                        reqHeight = (int) (sy / sx * reqWidth);
                        continue;
                    }
                }

                int type;
                boolean black;
                Path thisPath;
                BasicStroke stroke;
                Matrix pathMatrix;
                Matrix matrix = new Matrix();
                float currentX = 0f, currentY = 0f;

                while (r.pos < endpos) {
                    type = r.readByte();

                    // A 0xff byte closes the current picture and sends later records to the next
                    // canvas.
                    if (type == 0xff) {
                        renderer.switchCanvas();
                        continue;
                    }

                    black = (type & 0b10000000) != 0;
                    type = type & 0b01111111;
                    pathMatrix = null;

                    // types below 42 carry their own path, the others refer to a shared one
                    if (type < 42) {
                        thisPath = VectorRenderer.parsePath(r);
                        stroke = App.strokes[type];
                    } else {
                        // Shared paths are loaded elsewhere; this polls every 100 ms until
                        // App.paths is set.
                        while (App.paths == null)
                            Thread.sleep(100);

                        int word = r.readWord();
                        // The top three bits give the placement mode and the low thirteen the path
                        // index; in mode 0 the word is below 8192, so it indexes directly.
                        int pmode = word >> 13;
                        thisPath = null;

                        switch (pmode) {
                            case 0:     // absolute xy
                                thisPath = App.paths[word];
                                currentX = r.readFloat();
                                currentY = r.readFloat();
                                break;
                            case 1:     // horizontal
                                thisPath = App.paths[word & 0x1fff];
                                // The position carries over between records, so a horizontal
                                // record moves right from the previous X by a signed offset plus
                                // 32.
                                currentX += r.readFloatSigned16() + 32;
                                break;
                            case 2:     // absolute x
                                thisPath = App.paths[word & 0x1fff];
                                currentX = r.readFloat();
                                break;
                        }

                        matrix.setTranslate(currentX, currentY);
                        // Shared-path kinds start at 42, so subtracting maps them onto the same
                        // stroke table as own paths.
                        type -= 42;
                        stroke = App.strokes[type];
                        pathMatrix = matrix;
                    }

                    renderer.processPath(thisPath, pathMatrix, stroke, black);
                }

                synchronized (this) {
                    b = renderer.pictures;
                }

            } catch(Exception e) {
                Log.d("note error: ", e.toString());
            }
    }
}
