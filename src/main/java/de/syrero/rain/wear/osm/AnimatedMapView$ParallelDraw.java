package de.syrero.rain.wear.osm;

import android.graphics.Paint;
import android.graphics.Rect;

import de.syrero.mutil.GeoToolDouble;
import de.syrero.rain.wear.WearUtil;

import java.util.ArrayList;

/**
 * Worker that recomputes visible tiles when the view's geometry changes. running is the request
 * flag guarded by runningSync, and recycle ends the thread.
 */
class AnimatedMapView$ParallelDraw extends Thread {
    final AnimatedMapView	view;
    Boolean					running		= false;
    Object					runningSync	= new Object();
    boolean					recycle		= false;

    public AnimatedMapView$ParallelDraw(AnimatedMapView view) {
        super("AnimatedMapView$ParallelDraw");
        this.view = view;
    }

    /**
     * Waits while a pass is in progress, rechecking every second. Returns early on recycle or
     * interrupt.
     */
    public void block() {
        synchronized (runningSync) {
            while (running && !recycle) {
                try {
                    runningSync.wait(1000);
                } catch (InterruptedException ex) {
                    return;
                }

                if (recycle)
                    return;
            }

            runningSync.notify();
        }
    }

    public boolean isRunning() {
        synchronized (runningSync) {
            return running;
        }
    }

    public void recycle() {
        synchronized (runningSync) {
            recycle = true;
            runningSync.notify();
            if (running)
                interrupt();
        }
    }

    @Override
    public void run() {
        Boolean	premature;

        synchronized (runningSync) {
            // The loop continues until recycle is set.
            premature = !recycle;
        }

        while (premature) {
            Paint paint = new Paint(view.mPaint);
            Boolean	run = null;
            try {
                synchronized (runningSync) {
                    while (!running && !recycle) {

                        try {
                            runningSync.wait(1000);
                        } catch (InterruptedException ex) {
                            return;
                        }

                        if (recycle)
                            return;
                    }

                    // run holds the exact Boolean instance. setRunning stores a new instance, so
                    // the finally block clears running only if no newer request arrived during
                    // this pass.
                    run = running;
                    // Clears a stale interrupt left by setRunning so it does not abort the pass
                    // that is just starting.
                    interrupted();
                }

                int localLeft = view.getLeft();
                int localTop = view.getTop();
                int localRight = view.getRight();
                int localBottom = view.getBottom();

                Rect full = view.full;

                full.left = localLeft;
                full.top = localTop;
                full.right = localRight;
                full.bottom = localBottom;

                Rect bounds = view.bounds;

                view.getLocalVisibleRect(bounds);

                boolean load = false;
                boolean invalidate = false;

                if (!full.equals(view.oldFull) || !bounds.equals(view.oldBounds)) {
                    invalidate = true;
                    load = true;

                    view.oldFull = full;
                    view.oldBounds.top = bounds.top;
                    view.oldBounds.bottom = bounds.bottom;
                    view.oldBounds.left = bounds.left;
                    view.oldBounds.right = bounds.right;

                    view.findVisible(full, bounds);

                    // Turns pixel bounds into longitude and latitude. 111.12 km per degree times
                    // pixels per km times scale gives pixels per degree, and latitude goes through
                    // Mercator from the reference point.
                    ArrayList newCopyrights = WearUtil.getProviderCopyrights(view.getContext(), -180d + bounds.left / (111.12d * view.map_pixelPerKm * view.map_scale), GeoToolDouble.inverseMercator(
                            GeoToolDouble.mercator(GeoToolDouble.REFERENCE[1]) - bounds.top / (111.12d * view.map_pixelPerKm * view.map_scale)), -180d + bounds.right / (111.12d * view.map_pixelPerKm * view.map_scale), GeoToolDouble.inverseMercator(
                            GeoToolDouble.mercator(GeoToolDouble.REFERENCE[1]) - bounds.bottom / (111.12d * view.map_pixelPerKm * view.map_scale)));

                    if (newCopyrights.size() != view.copyrights.size() || !newCopyrights.equals(view.copyrights)) {
                        view.copyrights = newCopyrights;
                        String copyrightText = view.osmCopyright + WearUtil.getSource(view.getContext(), newCopyrights, view.separator);
                        paint.setAntiAlias(false);
                        view.copyrightSetter.setCopyrights(copyrightText);
                    }
                }

                synchronized (view.tiles) {
                    if (load)
                        view.load();
                }

                // An interrupt here means a newer request came in. Invalidation is skipped,
                // running stays set, and the loop starts a fresh pass.
                if (interrupted())
                    continue;

                if (invalidate) {
                    view.lazyInvalidateHolder();
                }
            } finally {
                synchronized (runningSync) {
                    if (running == run)
                        running = false;
                    premature = !recycle;
                    interrupted();
                    runningSync.notify();
                }
            }
        }
    }

    /**
     * Requests a pass only if the geometry differs from the last pass, and returns whether one was
     * requested. A pass already running is interrupted so it restarts with the new request.
     */
    public boolean setRunning() {
        synchronized (runningSync) {
            boolean result;

            Rect obounds = new Rect(view.full);
            obounds.left = view.getLeft();
            obounds.top = view.getTop();
            obounds.right = view.getRight();
            obounds.bottom = view.getBottom();

            Rect bounds = new Rect(view.bounds);

            view.getLocalVisibleRect(bounds);

            result = !obounds.equals(view.oldFull) || !bounds.equals(view.oldBounds);

            if (result) {
                boolean r = running;

                running = new Boolean(true);

                runningSync.notify();

                if (r) {
                    interrupt();
                }
            }

            return result;
        }
    }

}
