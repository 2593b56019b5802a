/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.common;

public class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
