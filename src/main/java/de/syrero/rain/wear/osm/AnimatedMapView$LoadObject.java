package de.syrero.rain.wear.osm;

class AnimatedMapView$LoadObject {
    int	x;
    int	y;
    int	index;
    int	sampleSize;
    int	realZoom;

    public AnimatedMapView$LoadObject(int x, int y, int index, int sampleSize, int realZoom) {
        this.x = x;
        this.y = y;
        this.index = index;
        this.sampleSize = sampleSize;
        this.realZoom = realZoom;
    }

    /**
     * Equality ignores sampleSize. Lookups in loadObjects and loadObjectsLeft.remove match a
     * request whatever its decode scaling.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof AnimatedMapView$LoadObject) {
            AnimatedMapView$LoadObject loadObject = (AnimatedMapView$LoadObject) o;

            return x == loadObject.x && y == loadObject.y && index == loadObject.index && realZoom == loadObject.realZoom;
        }

        return false;
    }

}
