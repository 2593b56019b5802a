/*
 * Checks that RemotePreferences.getInt reports the watch's cached value to its callback at once,
 * then the phone's value once the phone has answered, and that the phone's value replaces the
 * cache. The two stores are set to different numbers, so the order of calls to the callback shows
 * which store each came from.
 */
package de.syrero.rain.wear;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import de.syrero.rain.wear.util.RemotePreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class RemotePreferencesTest {

	@Test
	public void givesTheCachedValueAtOnceAndThePhonesValueLater() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The watch's own store holds 20, the value the callback should get first.
		WearUtil.getPreferences(context).edit().putInt("transparency", 20).commit();
		// The default preferences are the settings Phone answers from, so the phone's answer will
		// be 50.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("transparency", 50).commit();
		Phone phone = Phone.connect(context);
		// The service has to be created to receive the phone's answer, because messages are
		// dispatched only to listener services that were created and not yet destroyed.
		WearService2 service = Robolectric.buildService(WearService2.class).create().get();
		// The list is copy-on-write because the second callback runs on the message-sending
		// thread, not on the test thread.
		final List<Integer> got = new CopyOnWriteArrayList<Integer>();

		RemotePreferences preferences = new RemotePreferences(context, WearUtil.getPreferences(context));
		// The service stores and hands on the phone's answer under global_sync, so holding it
		// keeps the answer back until the cached value has been handed out.
		synchronized (service.global_sync) {
			// Both stores hold the key, so the default 35 should never be reported.
			preferences.getInt("transparency", 35, new RemotePreferences.Callback() {
				public void get(String key, int value) {
					got.add(value);
				}
			});
			assertEquals("[20]", got.toString());
		}

		// This polls for up to 200 × 20 ms = 4 s for the second value.
		for (int i = 0; i < 200 && got.size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals("[20, 50]", got.toString());
		assertEquals(50, WearUtil.getPreferences(context).getInt("transparency", 0));
		// The phone and the service are static registrations that outlive the test, so they are
		// removed here to keep them from answering or receiving in later tests.
		preferences.close();
		phone.disconnect();
		service.onDestroy();
	}
}
