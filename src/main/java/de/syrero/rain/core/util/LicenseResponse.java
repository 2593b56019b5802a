package de.syrero.rain.core.util;

/**
 * The licence library's answer to one check: licensed or not, or why the check failed.
 */
public class LicenseResponse {

	private boolean licensed = false;

	private LicenseCheckException.Reason failure = null;

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	public void setFailure(LicenseCheckException.Reason failure) {
		this.failure = failure;
	}

	/**
	 * @throws LicenseCheckException
	 *             if the check failed
	 */
	public boolean isLicensed() throws LicenseCheckException {
		if (failure != null)
			throw new LicenseCheckException(failure);
		return licensed;
	}
}
