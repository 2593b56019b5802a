/*
 * Supplies this variant's settings: Main serves as both main and home class, the osm config
 * classes cover sector, maps and radius, and the default transparency is 35.
 */
package de.syrero.rain;

import android.content.Context;

import de.syrero.rain.core.em;
import de.syrero.rain.osm.config.Map;
import de.syrero.rain.osm.config.MapRadius;
import de.syrero.rain.osm.config.MapSector;

public class MyVariantImpl extends em {

	@Override
	protected void init(final Context context) {
	}

	@Override
	public int getDefaultTransparency() {
		return 35;
	}

	@Override
	public Class getMainClass() {
		return Main.class;
	}

	@Override
	public Class getMainHomeClass() {
		// Same class that getMainClass returns, so both lookups give one class.
		return Main.class;
	}

	@Override
	public Class getMapSectorClass() {
		return MapSector.class;
	}

	@Override
	public Class getMapsClass() {
		return Map.class;
	}

	@Override
	public Class getMapRadiusClass() {
		return MapRadius.class;
	}
}
