package de.syrero.rain.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Phone;
import standin.TileServer;

/**
 * The host's part for the watch app: the tile server, the phone with a location in Berlin, and
 * the listener service, created as the system would.
 */
class Host {
	final TileServer server;
	final Phone phone;
	final ServiceController<WearService2> service;

	Host() throws Exception {
		server = new TileServer().proxy();
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("longitude_actual", 13.4f)
				.putFloat("latitude_actual", 52.5f).commit();
		phone = Phone.connect(context);
		service = Robolectric.buildService(WearService2.class).create();
	}

	/** Stores the location on the watch too, as the preferences round of Main2 does. */
	Host withWatchLocation() {
		WearUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putFloat("longitude_actual", 13.4f)
				.putFloat("latitude_actual", 52.5f).commit();
		return this;
	}

	void stop() {
		phone.disconnect();
		service.destroy();
		server.stop();
	}

	/**
	 * Runs the main looper and draws the activity's window until done holds or ten seconds pass;
	 * returns the last picture.
	 */
	static Bitmap settle(Activity activity, BooleanSupplier done) throws InterruptedException {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			screen.draw(new Canvas(bitmap));
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return bitmap;
			}
			Thread.sleep(50);
		}
	}
}
