package de.syrero.rain.wear.osm;

import de.syrero.rain.wear.WearService2$CachedBitmap;

/**
 * Per-tile frame state. Its fields are read and written under the object's own monitor.
 */
class AnimatedMapView$MapObject {
    WearService2$CachedBitmap bitmap;
    int							loadExceptions	= 0;
    boolean						loading			= false;
    boolean						fresh			= false;
}
