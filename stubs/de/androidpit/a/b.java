/*
 * Stand-in for the licence library de.androidpit.a.b and its licence server, which can't be had
 * here. This server always refuses: every answer says not licensed. See README, "Stand-ins".
 */
package de.androidpit.a;

import android.content.Context;

import de.syrero.rain.core.util.LicenseCheckException;
import de.syrero.rain.core.util.LicenseResponse;

public class b {

	private boolean connected = false;

	private volatile boolean cancelled = false;

	/**
	 * A checker for the app with the given package name. The refusing server needs neither it nor
	 * the key.
	 */
	public b(Context context, String packageName, String key) {
	}

	/** Connects to the licence server. */
	public void a(boolean flag) {
		connected = true;
	}

	/** Asks the server. It answers not licensed; a check cancelled by c() fails instead. */
	public void a(LicenseResponse response) {
		if (!connected)
			throw new IllegalStateException("not connected");
		if (cancelled)
			response.setFailure(LicenseCheckException.Reason.CANCELLED);
		else
			response.setLicensed(false);
	}

	/** Disconnects from the server. */
	public void b() {
		connected = false;
	}

	/** Cancels the running check. */
	public void c() {
		cancelled = true;
	}
}
