/*
 * Activity that shows a scrollable, zoomable map inside the layout supplied by its
 * MapSectorControls, and hands lifecycle, menu and dialog events on to those controls. onCreate
 * puts a FrameLayout container into that layout, createMapView places a new MapView in it, and
 * moving the map means scrolling the container. centerOnLocation brings a location to the middle
 * of the window. zoomAtCenter, zoomStep and zoomTo change the zoom index stored in controls and
 * post the resulting top-left scroll position to a handler. createMapView and centering depend on
 * mapLayout and container, so onCreate has to run first.
 */
package de.syrero.rain.plus.config;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.syrero.common.MathUtil;
import de.syrero.rain.core.MapOverlay;
import de.syrero.rain.core.config.MapHost;
import de.syrero.rain.core.config.MapSectorControls;
import de.syrero.rain.core.MapCallbacks;
import de.syrero.rain.core.util.TouchableLinearLayout;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.osm.Main;
import de.syrero.rain.plus.MapView;

public class MapSector extends Activity implements MapHost, MapCallbacks {

    /**
     * Taken from Main. The zoom index from controls selects an entry here, so it stays between 0
     * and length - 1.
     */
    private static int[] zoomLevels = Main.zoomLevels;

    /**
     * Built in the constructor with this activity as host and as callbacks, ready before any
     * lifecycle method is forwarded.
     */
    MapSectorControls controls;

    LinearLayout mapLayout;
    FrameLayout container;

    /*
     * The map view.
     */
    MapView mapView;

    /**
     * Instantiates a new map sector activity.
     */
    public MapSector() {
        controls = new MapSectorControls(this, this);
    }

    @Override
    public void centerOnLocation() {

        /*
         * Only center while not yet centered and if the map view exists.
         */
        if (!controls.isCentered() && mapView != null) {

            float[] location = mapView.getLocation();

            // Index 0 must lie within ±180 and index 1 within ±85; otherwise LocationUtil supplies
            // the location.
            if (location[0] < -180 || location[0] > 180 || location[1] < -85
                    || location[1] > 85) {
                location = LocationUtil.getLocation(this);
            }

            /*
             * Compute the pixels of the map layer.
             */
            int[] pixels = mapView.toPixels(location);

            int pixelX = pixels[0];
            int pixelY = pixels[1];

            int imageWidth = mapView.getWidth();
            int imageHeight = mapView.getHeight();

            // Nothing scrolls when the location is outside the map image, and the map stays
            // uncentered for a later call.
            if (pixelX >= 0 && pixelX < imageWidth && pixelY >= 0
                    && pixelY < imageHeight) {
                /*
                 * Scroll bitmap map to center given location.
                 */
                int windowWidth = mapLayout.getWidth();
                // The window is limited to the image size, so imageWidth - windowWidth is never
                // negative and the clamp below stays at zero or more.
                if (windowWidth > imageWidth)
                    windowWidth = imageWidth;

                // Example: image 800, window 500, pixelX 700 give 450, which is clamped to 300;
                // pixelX 200 gives -50, which is clamped to 0.
                int centerX = pixelX - windowWidth / 2;
                if (centerX < 0)
                    centerX = 0;
                else if (centerX > imageWidth - windowWidth)
                    centerX = imageWidth - windowWidth;

                int windowHeight = mapLayout.getHeight();
                if (windowHeight > imageHeight)
                    windowHeight = imageHeight;

                int centerY = pixelY - windowHeight / 2;
                if (centerY < 0)
                    centerY = 0;
                else if (centerY > imageHeight - windowHeight)
                    centerY = imageHeight - windowHeight;

                container.scrollTo(centerX, centerY);

                mapView.invalidate();

                // The map counts as centered only when the container reports exactly the target
                // scroll; otherwise a later call repeats the attempt.
                controls.setCentered(container.getScrollY() == centerY
                        && container.getScrollX() == centerX);
            }

        }
    }

    @Override
    public MapOverlay createMapView(float[] location, Handler handler,
            float radius, int mapLayerAlpha, int preferredZoom) {
        // mapLayout is cast to TouchableLinearLayout, so controls must supply that type or a
        // ClassCastException follows.
        mapView = new MapView(this, location, handler, 10, 1, 1, radius, false,
                0, mapLayerAlpha, false, preferredZoom, null, false, (TouchableLinearLayout)mapLayout);

        // Clearing first leaves the new map view as the only child.
        container.removeAllViews();
        container.addView(mapView);

        return mapView;
    }

    /**
     * Gets the clamped center.
     *
     * @return the clamped center
     */
    public int[] getClampedCenter() {

        // mapView must be set. The result is half the visible window per axis, clamped to the
        // range 0 to image minus window: image 800 with layout 500 gives 250, while image 200 with
        // layout 500 caps the window at 200, giving 100, which is clamped to 0.
        int imageWidth = mapView.getWidth();
        int imageHeight = mapView.getHeight();

        int centerX = 0;

        int windowWidth = mapLayout.getWidth();
        if (windowWidth > imageWidth)
            windowWidth = imageWidth;

        centerX += windowWidth / 2;
        if (centerX < 0)
            centerX = 0;
        else if (centerX > imageWidth - windowWidth)
            centerX = imageWidth - windowWidth;

        int centerY = 0;
        int windowHeight = mapLayout.getHeight();
        if (windowHeight > imageHeight)
            windowHeight = imageHeight;

        centerY += windowHeight / 2;
        if (centerY < 0)
            centerY = 0;
        else if (centerY > imageHeight - windowHeight)
            centerY = imageHeight - windowHeight;
        return new int[] { centerX, centerY };
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controls.onCreate(savedInstanceState);

        // Taken only after controls.onCreate has processed the saved state; every later centering
        // and zoom step measures this layout.
        mapLayout = controls.getLayout();

        container = new FrameLayout(this);
        container.setVerticalFadingEdgeEnabled(false);
        container.setVerticalScrollBarEnabled(false);
        container.setFocusable(false);
        container.setHorizontalFadingEdgeEnabled(false);
        container.setHorizontalScrollBarEnabled(false);
        container.setOnTouchListener(new MapSectorTouchListener(this));

        mapLayout.addView(container, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        return controls.onCreateDialog(id);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The return of super is discarded; controls alone decide whether the menu is shown.
        super.onCreateOptionsMenu(menu);

        return controls.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        controls.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onMenuItemSelected(int,
     * android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Controls handle the item first, and super is asked only if they decline.
        return controls.onMenuItemSelected(featureId, item)
                || super.onMenuItemSelected(featureId, item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        controls.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        controls.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onSaveInstanceState(android.os.Bundle
     * )
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        controls.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        controls.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void updateZoomButtons() {
        ImageButton zoomButtonIn = controls.getZoomInButton();
        ImageButton zoomButtonOut = controls.getZoomOutButton();
        int zoom = controls.getZoom();
        // Example: with four zoom levels, zoom 3 disables zooming in.
        zoomButtonIn.setEnabled(zoom + 1 < zoomLevels.length);
        // Zooming out further requires a map whose intrinsic width or height is still larger than
        // the layout.
        zoomButtonOut.setEnabled(zoom > 0
                && mapView != null
                && (mapView.getIntrinsicWidth() > mapLayout.getWidth() || mapView
                        .getIntrinsicHeight() > mapLayout.getHeight()));
    }

    @Override
    public void zoomAtCenter(boolean in) {

        // Visible center in map coordinates: scrollY 300 plus half of a 600 height gives 600.
        int centerX = container.getScrollX() + container.getWidth() / 2;
        int centerY = container.getScrollY() + container.getHeight() / 2;
        zoomStep(in, centerX, centerY);
    }

    /**
     * Zoom to given coordinates.
     *
     * @param in
     *            true, if zooming in, or false, if zooming out
     * @param centerX
     *            the x coordinate to zoom at
     * @param centerY
     *            the y coordinate to zoom at
     */
    private void zoomStep(boolean in, int centerX, int centerY) {
        int oldZoom = controls.getZoom();
        int nextZoom = oldZoom;

        // At the lowest or highest zoom nothing changes, and zoomTo runs with a scale of 1.
        if (in && nextZoom + 1 < zoomLevels.length)
            nextZoom++;
        else if (!in && nextZoom > 0)
            nextZoom--;

        zoomTo(nextZoom, centerX, centerY);
    }

    /**
     * Zoom to specified zoom level and given coordinates.
     *
     * @param nextZoom
     *            the new zoom level
     * @param centerX
     *            the x coordinate to zoom at
     * @param centerY
     *            the y coordinate to zoom at
     */
    private void zoomTo(int nextZoom, int centerX, int centerY) {
        int oldZoom = controls.getZoom();

        /*
         * Scale the coordinates according to the new zoom.
         */
        double scale = Math.pow(2, nextZoom - oldZoom);

        // Scale is 2 to the power of the zoom change: from zoom 1 to 2, a center of 600 becomes
        // 1200; from 2 to 1, it becomes 300.
        centerX = MathUtil.toInt(scale * centerX);
        centerY = MathUtil.toInt(scale * centerY);

        // Stored before updateZoomButtons reads the zoom at the end of this method.
        controls.setZoom(nextZoom);

        // The map is hidden before taking the new zoom; nothing in this method makes it visible
        // again.
        if (mapView != null) {
            /*
             * Hide the map.
             */
            mapView.setVisibility(View.INVISIBLE);

            /*
             * Set zoom of the map.
             */
            mapView.setZoom(zoomLevels[nextZoom]);
        }

        /*
         * Top left scroll position for the new center, clamped at zero.
         */

        int left = centerX - mapLayout.getWidth() / 2;
        // Only the lower bound is clamped: a 600-high layout and a center of 1200 give top 900,
        // and a center of 200 gives 0.
        if (left < 0)
            left = 0;
        int top = centerY - mapLayout.getHeight() / 2;
        if (top < 0)
            top = 0;

        // what holds the old zoom, and arg1 and arg2 hold left and top. The message is queued and
        // handled after this method returns.
        handler.sendMessage(handler.obtainMessage(oldZoom, left, top));

        updateZoomButtons();

    }

    @Override
    public int[] getZoomLevels() {

        return zoomLevels;
    }

    /*
     * Receives the scroll position computed after a zoom change.
     */
    private Handler handler = new Handler(new MapSectorHandlerCallback(this));
}
