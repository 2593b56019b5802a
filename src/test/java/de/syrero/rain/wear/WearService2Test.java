package de.syrero.rain.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;

import de.syrero.rain.wear.util.RemotePreferences;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearService2Test {

	/**
	 * The text is encoded as UTF-8, the same way Phone encodes its answers.
	 */
	static MessageEvent message(String path, String data) {
		return new MessageEvent(path, data.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void preferenceAnswersAreStoredAndReachTheirCallbackOnce() {
		WearService2 service = Robolectric.buildService(WearService2.class).create().get();
		final List<Object> got = new ArrayList<Object>();
		// The callback overrides both the int and the float overloads and records "key=value"
		// strings, so one list shows both the order of calls and the values.
		RemotePreferences.Callback callback = new RemotePreferences.Callback() {
			public void get(String key, int value) {
				got.add(key + "=" + value);
			}

			public void get(String key, float value) {
				got.add(key + "=" + value);
			}
		};
		WearService2.registerPreferenceCallback("transparency", callback);
		WearService2.registerPreferenceCallback("radiusNew", callback);

		// The payload is a triple of key, type name and value, the same shape Phone sends for
		// getPreferences.
		service.onMessageReceived(message("getPreferences", "[\"transparency\",\"java.lang.Integer\",50]"));
		// This repeat with 60 should be neither handed on nor stored: the assertions below expect
		// a single "transparency" entry and a stored 50.
		service.onMessageReceived(message("getPreferences", "[\"transparency\",\"java.lang.Integer\",60]"));
		// A typed answer carries only the key and the value, and the type comes from the suffix of
		// the path.
		service.onMessageReceived(message("getPreference_float", "[\"radiusNew\",120.5]"));

		assertEquals("[transparency=50, radiusNew=120.5]", got.toString());
		assertEquals(50, WearUtil.getPreferences(service).getInt("transparency", 0));
		// A delta of 0 demands exact equality, which works because 120.5 is exact in a float.
		assertEquals(120.5f, WearUtil.getPreferences(service).getFloat("radiusNew", 0), 0);
		service.onDestroy();
	}

	@Test
	public void startMessageOpensTheLauncherForTheWidget() {
		WearService2 service = Robolectric.buildService(WearService2.class).create().get();

		// The payload "42" should arrive as the widgetId extra.
		service.onMessageReceived(message("start", "42"));

		Intent intent = shadowOf(service).getNextStartedActivity();
		assertEquals(Main2.class.getName(), intent.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the test.
		assertEquals(42, intent.getIntExtra("widgetId", -1));
		assertEquals(true, intent.getBooleanExtra("notification", false));
		service.onDestroy();
	}

	@Test
	public void waitForCopyrightsGivesUpAfterItsTimedWait() throws Exception {
		// Copyrights that an earlier test received stay set in this JVM.
		Field received = WearService2.class.getDeclaredField("copyrightsSync");
		received.setAccessible(true);
		((AtomicBoolean) received.get(null)).set(false);
		// The result starts as true, so a false result can only come from waitForCopyrights
		// itself.
		boolean[] result = { true };
		// Running the wait on its own thread lets join(10000) cap how long the test can hang.
		Thread waiter = new Thread(() -> result[0] = WearService2.waitForCopyrights());
		waiter.start();
		waiter.join(10000);

		// The thread being finished shows that the wait ended within 10 s.
		assertFalse(waiter.isAlive());
		assertFalse(result[0]);
		waiter.interrupt();
	}
}
