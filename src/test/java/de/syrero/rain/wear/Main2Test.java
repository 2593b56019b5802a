package de.syrero.rain.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Main2Test {

	@Test
	public void opensMainWithTheRoundFlagAndTheForwardedExtras() throws Exception {
		Host host = new Host();
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("widgetId", 7).putExtra("notification", true);

		ActivityController<Main2> controller = Robolectric.buildActivity(Main2.class, intent).setup();
		Intent[] next = new Intent[1];
		// The condition stores each polled next-started intent, so the one that ends settle is
		// kept. If ten seconds pass first, next[0] stays null and the next assert fails.
		Host.settle(controller.get(), () -> (next[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);

		assertNotNull(next[0]);
		assertEquals(Main.class.getName(), next[0].getComponent().getClassName());
		// A square screen: its rect layout holds squareLayout.
		assertFalse(next[0].getBooleanExtra("round", true));
		assertEquals(7, next[0].getIntExtra("widgetId", -1));
		assertTrue(next[0].getBooleanExtra("notification", false));
		assertTrue(host.phone.received.contains("copyrights "));
		// Index 1 ties the test to message order: the preferences request must be the second
		// message the phone received.
		assertTrue(host.phone.received.get(1).startsWith("getPreferences [\"animationLength\""));
		controller.pause().stop().destroy();
		host.stop();
	}

	@Test
	public void aStartAfterAPauseClosesWhatItOpened() throws Exception {
		Host host = new Host();
		// Never made visible: the layout is not inflated, so Main is not opened.
		ActivityController<Main2> controller = Robolectric.buildActivity(Main2.class).create().start().resume();
		Main2 main2 = controller.get();
		idle(() -> main2.cleanedPreferences.get());

		controller.pause().resume();
		idle(() -> main2.starter2.getStatus() == AsyncTask.Status.FINISHED);

		assertFalse(main2.wearLoader.isConnected());
		controller.pause().stop().destroy();
		host.stop();
	}

	static void idle(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds; it returns without failing if done never
		// holds, leaving the asserts to decide.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
