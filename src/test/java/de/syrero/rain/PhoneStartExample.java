package de.syrero.rain;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the phone app's launcher, lets the licence check run (the licence server stand-in
 * refuses) and writes the screen to target/phone-start.png. Run it with
 * mvn -q test -Dtest=PhoneStartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStartExample {

	@Test
	public void start() throws Exception {
		Main main = Robolectric.setupActivity(Main.class);
		AlertDialog dialog = MainTest.waitForDialog();

		View screen = main.getWindow().getDecorView();
		View message = dialog.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// The dialog has a window of its own: draw it centred over the screen.
		canvas.translate((screen.getWidth() - message.getWidth()) / 2f,
				(screen.getHeight() - message.getHeight()) / 2f);
		message.draw(canvas);

		try (OutputStream out = new FileOutputStream("target/phone-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/phone-start.png");
	}
}
