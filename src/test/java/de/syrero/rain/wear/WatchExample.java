/*
 * Renders the rain-map screen on a 240dp square, non-round hdpi screen with native graphics and
 * saves it as an image. It asserts nothing: its output is the PNG file and the printed tile count.
 */
package de.syrero.rain.wear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the watch app as the host would: the tile server, the phone, the listener service, then
 * the launcher Main2, whose intent for the rain map is started. Writes target/watch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-notround-hdpi")
public class WatchExample {

	@Test
	public void showsTheRainMap() throws Exception {
		Host host = new Host();
		// The setting is written before any activity is built.
		PreferenceManager.getDefaultSharedPreferences(host.service.get()).edit()
				.putBoolean("showRadius", true).commit();

		Main2 launcher = Robolectric.buildActivity(Main2.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// A one-element array lets the lambda below hand the started intent back to the test.
		Intent[] next = new Intent[1];
		// The launcher is settled until it has started another activity, and that intent then
		// builds Main.
		Host.settle(launcher, () -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
		// Window focus is given after setup, as a shown window would have it.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, next[0]).setup().windowFocusChanged(true);
		// Main is settled until at least 20 tiles have been served.
		Bitmap screen = Host.settle(main.get(), () -> host.server.served.get() >= 20);
		Thread.sleep(2000);
		// After the two-second pause, a condition that holds at once settles Main one more time,
		// so work done during the pause shows in the captured frame.
		screen = Host.settle(main.get(), () -> true);

		// The folder is created if it is missing, because FileOutputStream does not create parent
		// folders.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/watch.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("tiles served: " + host.server.served + "; wrote target/watch.png");
		// Main is taken down before the host it depends on is stopped.
		main.pause().stop().destroy();
		host.stop();
	}
}
