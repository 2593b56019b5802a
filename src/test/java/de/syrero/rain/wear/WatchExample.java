package de.syrero.rain.wear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Phone;
import standin.TileServer;

/**
 * Starts the watch app as the host would: the tile server, the phone, the listener service, then
 * the launcher, which opens the rain map. Writes target/watch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-notround-hdpi")
public class WatchExample {

	@Test
	public void showsTheRainMap() throws Exception {
		TileServer server = new TileServer().proxy();
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("longitude_actual", 13.4f)
				.putFloat("latitude_actual", 52.5f).putBoolean("showRadius", true).commit();
		Phone phone = Phone.connect(context);
		Robolectric.buildService(WearService2.class).create();

		Main2 launcher = Robolectric.buildActivity(Main2.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(launcher).getNextStartedActivity();
		}
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, next).setup()
				.windowFocusChanged(true);
		View screen = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			screen.draw(new Canvas(bitmap));
		}
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/watch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("tiles served: " + server.served + ", phone got: " + phone.received.size()
				+ ", wrote target/watch.png");
		controller.pause().stop().destroy();
		phone.disconnect();
		server.stop();
	}
}
