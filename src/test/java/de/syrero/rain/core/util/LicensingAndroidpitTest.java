/*
 * Tests checkLicense's result and cleanup for a plain check. It also tests a second check started
 * while licenseChecker is still set: interrupted during its wait, or let through once the field is
 * cleared and lock notified.
 */
package de.syrero.rain.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import de.androidpit.a.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicensingAndroidpitTest {

	Context context = RuntimeEnvironment.getApplication();

	LicensingAndroidpit checker = new LicensingAndroidpit();

	int result;

	/** Starts a check on another thread and returns once it waits for the running one. */
	Thread checkWhileAnotherRuns() throws InterruptedException {
		checker.licenseChecker = new b(context, context.getPackageName(), null);
		Thread thread = new Thread() {
			public void run() {
				result = checker.checkLicense(context, false);
			}
		};
		thread.start();
		// Polls every 5 ms, with no limit, until the thread shows TIMED_WAITING, which a timed
		// wait or a sleep produces.
		while (thread.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(5);
		return thread;
	}

	@Test
	public void refusingServerGivesZeroAndFreesTheChecker() {
		assertEquals(0, checker.checkLicense(context, false));
		assertNull(checker.licenseChecker);
		assertEquals(0, checker.checkLicense(context, false));
	}

	@Test
	public void givesUpWhenAnotherCheckStillRunsAfterTheWait() throws Exception {
		Thread thread = checkWhileAnotherRuns();
		thread.interrupt();
		thread.join(5000);
		// This is the result checkLicense must give when it is interrupted while the other check
		// still holds licenseChecker.
		assertEquals(-5, result);
	}

	@Test
	public void runsOnceTheOtherCheckHasFinished() throws Exception {
		Thread thread = checkWhileAnotherRuns();
		// The running check finishes as checkLicense's finally block does.
		synchronized (checker.lock) {
			checker.licenseChecker = null;
			checker.lock.notifyAll();
		}
		thread.join(5000);
		assertEquals(0, result);
	}
}
