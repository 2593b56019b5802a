/*
 * Runs a license check through a checker built from the context, the package name and a fixed key
 * string, and maps the answer to an int: 1 licensed, 0 not licensed, 2 or more for a failure
 * reason, -5 when another call is still checking. The lock and the licenseChecker field keep a
 * second caller from starting while a check is in progress. release acts on whichever checker is
 * current at that moment.
 */
package de.syrero.rain.core.util;

import android.content.Context;

import de.androidpit.a.b;

public class LicensingAndroidpit extends LicenseChecker {

	Object lock = new Object();

	b licenseChecker = null;

	protected LicensingAndroidpit() {
	}

	@Override
	protected final int checkLicense(Context c, boolean utf) {
		int result = 1;

		// A non-null licenseChecker means another call has not yet reached its finally block. Wait
		// once, for up to 300000 ms (five minutes), for that block's notifyAll, and ignore
		// interruption.
		synchronized (lock) {
			if (licenseChecker != null) {
				try {
					lock.wait(300000);
				} catch (InterruptedException e) {
				}
			}

			// Still busy after the wait, so the call gives up with -5 instead of sharing the
			// checker.
			if (licenseChecker != null) {
				result = -5;

				return result;
			}

			licenseChecker = new b(
					c,
					c.getPackageName(),
					"rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAACAh0TreZD3oV0Ph0I+1xhkoWherLCKQusJob14ebYFRJVPZjnfz5V9ZIcerUOjwflffR2J/e/k3NpcBGlEiHn/ko8UpFSVf0b4ayLAuZC+F0plvkWaeDwht4u5WKyhqPVI6VnRYGkKfuTx4RSRIbLntxiY5bLqgyVo+yYgAVSxkrN4c3EAfgAA///////////////+/////gAAAAF1cQB+AAQAAAADAQABeA==");
		}

		try {
			try {
				licenseChecker.a(false);
				LicenseResponse response = new LicenseResponse();
				licenseChecker.a(response);
				try {
					if (response.isLicensed()) {
						result = 1;
					} else {
						result = 0;
					}
				} catch (LicenseCheckException e) {
					// Failure reasons start at 2 so they cannot clash with 1 or 0; a reason with
					// ordinal 3 gives 5.
					result = e.getReason().ordinal() + 2;
				}
			} catch (Throwable t) {
				/*
				 * The first check failed: release that checker and retry once
				 * with a new one.
				 */
				try {
					licenseChecker.b();
				} catch (Throwable e) {
				}
				licenseChecker = new b(
						c,
						c.getPackageName(),
						"rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAACAh0TreZD3oV0Ph0I+1xhkoWherLCKQusJob14ebYFRJVPZjnfz5V9ZIcerUOjwflffR2J/e/k3NpcBGlEiHn/ko8UpFSVf0b4ayLAuZC+F0plvkWaeDwht4u5WKyhqPVI6VnRYGkKfuTx4RSRIbLntxiY5bLqgyVo+yYgAVSxkrN4c3EAfgAA///////////////+/////gAAAAF1cQB+AAQAAAADAQABeA==");
				licenseChecker.a(false);
				LicenseResponse response = new LicenseResponse();
				licenseChecker.a(response);
				try {
					if (response.isLicensed()) {
						result = 1;
					} else {
						result = 0;
					}
				} catch (LicenseCheckException e) {
					result = e.getReason().ordinal() + 2;
				}
			}
		} finally {
			licenseChecker.b();

			// Clearing the field and notifying under the lock wakes callers waiting at the top, so
			// the next check can start.
			synchronized (lock) {
				licenseChecker = null;

				lock.notifyAll();
			}
		}

		return result;
	}

	@Override
	public final void release(Context c) {

		synchronized (lock) {
			if (licenseChecker != null)
				licenseChecker.c();
		}

	}

}
