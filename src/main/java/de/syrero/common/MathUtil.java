package de.syrero.common;

import de.syrero.mutil.MMath;

/**
 * Math helpers of the phone code.
 */
public class MathUtil {

	/**
	 * Rounds to the nearest int, halves up.
	 */
	public static int toInt(double value) {
		return MMath.round(value);
	}
}
