package de.syrero.rain.core.config;

import android.content.SharedPreferences;

import de.syrero.rain.core.MapCallbacks;

/**
 * MapControls of the sector screen: the map also gets the stored sector, and the sector that the
 * touch listener set is saved.
 */
public class MapSectorControls extends MapControls {

	public MapSectorControls(MapHost host, MapCallbacks callbacks) {
		super(host, callbacks);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences preferences = getPreferences();
		overlay.viewSector(preferences.getInt(PREFERENCES_SECTOR_FROM, DEFAULT_SECTOR_FROM),
				preferences.getInt(PREFERENCES_SECTOR_TO, DEFAULT_SECTOR_TO));
	}

	/**
	 * Saves the sector in degrees clockwise from north; equal values mean no sector.
	 */
	public void saveSector(int sectorFrom, int sectorTo) {
		getPreferences().edit().putInt(PREFERENCES_SECTOR_FROM, sectorFrom)
				.putInt(PREFERENCES_SECTOR_TO, sectorTo).apply();
	}
}
