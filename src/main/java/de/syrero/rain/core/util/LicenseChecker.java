package de.syrero.rain.core.util;

import android.content.Context;

/**
 * A licence check. getInstance gives the app's one checker, check runs a check with it.
 */
public abstract class LicenseChecker {

	private static LicenseChecker instance;

	/**
	 * The app's one checker, so that checks from several starts wait for each other.
	 */
	public static synchronized LicenseChecker getInstance() {
		if (instance == null)
			instance = new LicensingAndroidpit();
		return instance;
	}

	/**
	 * Runs a check and returns its result code (see checkLicense). It may wait for another check,
	 * so it must not run on the UI thread.
	 */
	public int check(Context c) {
		return checkLicense(c, false);
	}

	/**
	 * @return 1 if licensed, 0 if not, -5 if another check still runs, else a failure reason's
	 *         ordinal plus 2
	 */
	protected abstract int checkLicense(Context c, boolean utf);

	/**
	 * Cancels a running check.
	 */
	public abstract void release(Context c);
}
