package de.syrero.mutil;

/**
 * Small math helpers.
 */
public class MMath {

	/**
	 * Rounds to the nearest int, halves up.
	 */
	public static int round(double value) {
		return (int) Math.round(value);
	}
}
