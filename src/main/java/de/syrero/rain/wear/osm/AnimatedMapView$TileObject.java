package de.syrero.rain.wear.osm;

import de.syrero.mutil.XYObject;

/**
 * Tile key whose x and y come from XYObject. map marks an index-0 map tile; left, top, right and
 * bottom are its pixel bounds.
 */
class AnimatedMapView$TileObject extends XYObject {
    boolean	map;
    int		zoom;
    int		left;
    int		top;
    int		right;
    int		bottom;

    public AnimatedMapView$TileObject(boolean map, int x, int y, int zoom, int left, int top, int right, int bottom) {
        super(x, y);
        this.map = map;
        this.zoom = zoom;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
