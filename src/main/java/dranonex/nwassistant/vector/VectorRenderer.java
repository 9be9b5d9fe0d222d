/*
 * Rasterizes paths into a stack of 8-bit alpha bitmaps, each covering one horizontal band of the
 * picture cut at the given split positions. The constructor allocates, blank-fills and scales one
 * canvas per band. Callers then draw with processPath into the current band and call switchCanvas
 * to move on, no more than splits.length times since the index is not checked. The two static
 * parsers turn a Utils.Reader command stream into an even-odd Path for processPath.
 */
package dranonex.nwassistant.vector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import dranonex.nwassistant.Utils;

public class VectorRenderer {

    public final Bitmap[] pictures;
    private final Canvas[] mCanvass;

    /**
     * Index of the band canvas that processPath draws into; only switchCanvas changes it.
     */
    private int current = 0;

    private Paint mPaintFill;
    private Paint mPaintStroke;

    public VectorRenderer(float offset, int w, int h, int[] splits) {

        int src_u = 0;

        pictures = new Bitmap[splits.length + 1];
        mCanvass = new Canvas[pictures.length];

        try {
            int max_size = Utils.screenWidth() * Utils.screenHeight();
            for ( int i = 0; i < splits.length; i++ )
            {
                int range;
                // Each band starts where the previous one ended and runs 10 scaled units past its
                // own split, so neighbouring bands overlap; with offset 2, splits {100} and h 500,
                // band 0 is 200 - 0 + 20 = 220 rows and the last band is 500 - 200 + 20 = 320
                // rows.
                int dest_u = (int) (splits[i] * offset);
                range = (int) (dest_u - src_u + (10.0f) * offset);
                src_u = dest_u;

                // A band with more pixels than the whole screen is refused by throwing an Error,
                // which is handled like an allocation failure below.
                if ((w)*range > max_size) throw new Error();
                pictures[i] = Bitmap.createBitmap(w, range, Bitmap.Config.ALPHA_8);
                mCanvass[i] = new Canvas(pictures[i]);
            }

            {
                int range;
                range = (int) (h - src_u + (10.0f) * offset);

                if ((w)*range > max_size) throw new Error();
                pictures[splits.length] = Bitmap.createBitmap(w, range, Bitmap.Config.ALPHA_8);
                mCanvass[splits.length] = new Canvas(pictures[splits.length]);
            }
        } catch (Error e) {
            // On any Error, including a failed allocation, the bitmaps made before the failure are
            // recycled before rethrowing.
            for (int i = 0; i < pictures.length; i++)
                if (pictures[i] != null) {
                    pictures[i].recycle();
                    pictures[i] = null;
                }
            throw e;
        }

        mPaintStroke = new Paint();
        mPaintStroke.setAntiAlias(true);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setPathEffect(null);

        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setStyle(Paint.Style.FILL);

        {
            Paint paint = new Paint();
            paint.setColor(0x0);
            paint.setStyle(Paint.Style.FILL);
            for ( int i = 0; i < mCanvass.length; i++ )
            {
                mCanvass[i].drawRect(0, 0, w, pictures[i].getHeight(), paint);
            }
        }
        {
            // Every canvas scales path coordinates by offset, the same factor used in the band
            // sizes; save() stores this scaled state beneath the per-path save and restore pairs
            // in processPath.
            Matrix m = new Matrix();
            m.setScale(offset, offset);
            for ( Canvas c : mCanvass )
            {
                c.setMatrix(m);
                c.save();
            }
        }

        // Both paints draw black; on ALPHA_8 bitmaps only the alpha of the color is kept.
        mPaintFill.setColor(Color.BLACK);
        mPaintStroke.setColor(Color.BLACK);
    }

    public void switchCanvas() {
        current++;
    }

    /**
     * An optional matrix is concatenated after the canvas scale and undone afterwards so it does
     * not carry into later paths; the fill goes first so any stroke lands on top, and the shared
     * stroke paint is reset from the given stroke on each call.
     */
    public final void processPath(Path path, Matrix matrix, BasicStroke stroke, boolean fill) {
        if (matrix != null) {
            mCanvass[current].save();
            mCanvass[current].concat(matrix);
        }

        if (fill) {
            mCanvass[current].drawPath(path, mPaintFill);
        }

        if (stroke != null) {
            mPaintStroke.setStrokeWidth(stroke.mLineWidth);
            mPaintStroke.setStrokeCap(stroke.mCapStyle);
            mPaintStroke.setStrokeJoin(stroke.mJoinStyle);
            mCanvass[current].drawPath(path, mPaintStroke);
        }

        if (matrix != null) {
            mCanvass[current].restore();
        }
    }

    /**
     * Reads commands until nextCmd returns a newline; the loop starts with an implied 'M', so the
     * stream opens with the first move's coordinates rather than a command letter. Uppercase
     * commands take absolute values, while l, h and v add deltas read by readFloatSigned16, e.g.
     * 'l' at (10, 20) with deltas 3 and -4 draws to (13, 16).
     */
    public static Path parsePath(Utils.Reader r) {
        Path mPath = new Path();
        mPath.setFillType(Path.FillType.EVEN_ODD);

        float cur_x = 0, cur_y = 0;
        float sub_x = 0, sub_y = 0;
        char cmd = 'M';
        while (cmd != '\n') {
            switch (cmd) {
                case 'M':
                    cur_x = sub_x = r.readFloatSigned();
                    cur_y = sub_y = r.readFloatSigned();
                    mPath.moveTo(cur_x, cur_y);
                    break;
                // The end point is read first, and both control points are offsets from that new
                // end point, not from the previous point.
                case 'C':
                    {
                        cur_x = r.readFloatSigned();
                        cur_y = r.readFloatSigned();
                        float c1x = cur_x + r.readFloatSigned16();
                        float c1y = cur_y + r.readFloatSigned16();
                        float c2x = cur_x + r.readFloatSigned16();
                        float c2y = cur_y + r.readFloatSigned16();
                        mPath.cubicTo(c1x, c1y, c2x, c2y, cur_x, cur_y);
                    }
                    break;
                // Same as 'C' except that the first control point's x is read as an absolute
                // value.
                case 'c':
                    {
                        cur_x = r.readFloatSigned();
                        cur_y = r.readFloatSigned();
                        float c1x = r.readFloatSigned();
                        float c1y = cur_y + r.readFloatSigned16();
                        float c2x = cur_x + r.readFloatSigned16();
                        float c2y = cur_y + r.readFloatSigned16();
                        mPath.cubicTo(c1x, c1y, c2x, c2y, cur_x, cur_y);
                    }
                    break;
                case 'L':
                    cur_x = r.readFloatSigned();
                    cur_y = r.readFloatSigned();
                    mPath.lineTo(cur_x, cur_y);
                    break;
                case 'l':
                    cur_x += r.readFloatSigned16();
                    cur_y += r.readFloatSigned16();
                    mPath.lineTo(cur_x, cur_y);
                    break;
                case 'H':
                    cur_x = r.readFloatSigned();
                    mPath.lineTo(cur_x, cur_y);
                    break;
                case 'h':
                    cur_x += r.readFloatSigned16();
                    mPath.lineTo(cur_x, cur_y);
                    break;
                case 'V':
                    cur_y = r.readFloatSigned();
                    mPath.lineTo(cur_x, cur_y);
                    break;
                case 'v':
                    cur_y += r.readFloatSigned16();
                    mPath.lineTo(cur_x, cur_y);
                    break;
                // Returns the pen to the start of the current subpath and opens a new contour
                // there, so segments after a close continue from that start.
                case 'Z':
                case 'z':
                    cur_x = sub_x;
                    cur_y = sub_y;
                    mPath.close();
                    mPath.moveTo(cur_x, cur_y);
                    break;
                // Unknown commands are logged and read no operands before the next command is
                // fetched.
                default:
                    Log.d("err", "Unknown path cmd: " + cmd);
                    break;
            }

            cmd = r.nextCmd();
        }

        return mPath;
    }

    /**
     * Reads a command before each segment until the reader is at its end; all coordinates are
     * absolute words scaled by offset / 65536, so with offset 2 a word of 32768 gives 1.0. Control
     * points of 'C' come before its end point, and 'Z' closes without moving the pen.
     */
    public static Path parsePathSmall(Utils.Reader r, float offset) {
        Path mPath = new Path();
        mPath.setFillType(Path.FillType.EVEN_ODD);

        float cur_x = 0, cur_y = 0;
        final double precision = offset / 65536.0d;
        while (!r.atEnd()) {
            char cmd = r.nextCmd();
            switch (cmd) {
                case 'M':
                    cur_x = (float) (r.readWord() * precision);
                    cur_y = (float) (r.readWord() * precision);
                    mPath.moveTo(cur_x, cur_y);
                    break;
                case 'C':
                {
                    float c1x = (float) (r.readWord() * precision);
                    float c1y = (float) (r.readWord() * precision);
                    float c2x = (float) (r.readWord() * precision);
                    float c2y = (float) (r.readWord() * precision);
                    cur_x = (float) (r.readWord() * precision);
                    cur_y = (float) (r.readWord() * precision);
                    mPath.cubicTo(c1x, c1y, c2x, c2y, cur_x, cur_y);
                }
                break;
                case 'L':
                    cur_x = (float) (r.readWord() * precision);
                    cur_y = (float) (r.readWord() * precision);
                    mPath.lineTo(cur_x, cur_y);
                    break;
                case 'H':
                    cur_x = (float) (r.readWord() * precision);
                    mPath.lineTo(cur_x, cur_y);
                    break;
                case 'V':
                    cur_y = (float) (r.readWord() * precision);
                    mPath.lineTo(cur_x, cur_y);
                    break;
                case 'Z':
                    mPath.close();
                    break;
                default:
                    Log.d("err", "Unknown path cmd: " + (int) cmd);
                    break;
            }
        }

        // Closes the last contour even when the stream did not end with 'Z'.
        mPath.close();
        return mPath;
    }

    // Intentionally does nothing.
    public final void ln(int value) {
    }

}
