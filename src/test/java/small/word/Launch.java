/*
 * Main is built from the package's launch intent, and its decor view is drawn into an ARGB_8888
 * bitmap and saved as a PNG at quality 100. Native graphics mode gives the drawing real pixels.
 */
package small.word;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's launcher does and writes what the screen shows to
 * target/main.png. Outside the plain test run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Intent launch = Phone.context().getPackageManager().getLaunchIntentForPackage("small.word");
		// Without visible() the decor view is not laid out, so its width and height would stay 0
		// and createBitmap would fail.
		View screen = Robolectric.buildActivity(Main.class, launch).setup().visible().get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
