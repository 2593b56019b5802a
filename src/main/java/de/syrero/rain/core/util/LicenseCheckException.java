package de.syrero.rain.core.util;

/**
 * A licence check that failed. The reason's ordinal plus 2 is the check's result code.
 */
public class LicenseCheckException extends Exception {

	public enum Reason {
		/** The check was cancelled before the server answered. */
		CANCELLED
	}

	private final Reason reason;

	public LicenseCheckException(Reason reason) {
		super(reason.name());
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
