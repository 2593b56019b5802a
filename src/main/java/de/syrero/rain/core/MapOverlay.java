package de.syrero.rain.core;

/**
 * A map shown by a map screen, as its controls see it.
 */
public interface MapOverlay {

	/**
	 * Draws the radius as a sector from sectorFrom clockwise to sectorTo, in degrees clockwise from
	 * north. Equal values draw the whole circle.
	 */
	void viewSector(int sectorFrom, int sectorTo);

	/**
	 * Stops loading; results that arrive later are dropped.
	 */
	void recycle();
}
