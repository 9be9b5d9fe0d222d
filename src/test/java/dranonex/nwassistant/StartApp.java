/*
 * Starts MainActivity through Run with native Robolectric graphics on a 360×640 dp xxhdpi screen,
 * then renders the window's decor view into a bitmap so the saved picture shows what a phone would
 * draw.
 */
package dranonex.nwassistant;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start as a phone runs it: mvn test -Dtest=StartApp (prints the screen's texts, writes target/screen.png). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Run.installStubs();
		MainActivity activity = Run.start();
		View root = activity.getWindow().getDecorView();
		System.out.println(Run.texts(root));
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so Android ignores the quality value 100 here; the output path is
			// relative to the working directory, which must already contain a target folder.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
