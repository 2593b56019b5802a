package de.syrero.rain.core;

/**
 * What a map screen does when its controls ask: centre, zoom and update the zoom buttons.
 */
public interface MapCallbacks {

	/**
	 * Scrolls the map to the location unless it is centred already.
	 */
	void centerOnLocation();

	/**
	 * Zooms one step in or out and keeps the centre of the visible area.
	 */
	void zoomAtCenter(boolean in);

	/**
	 * Enables each zoom button while a step in its direction is possible.
	 */
	void updateZoomButtons();
}
