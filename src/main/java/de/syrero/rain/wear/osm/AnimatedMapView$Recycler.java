package de.syrero.rain.wear.osm;

import android.util.Log;

import de.syrero.rain.wear.WearLoader2$NoConnectionAvailableException2;

import java.util.Iterator;
import java.util.Map;

/**
 * Consumes TileObjects queued in view.recycling, cancels their pending loads and frees their
 * bitmaps. Runs at its thread group's maximum priority.
 */
class AnimatedMapView$Recycler extends Thread {
    final AnimatedMapView	view;
    private boolean			interrupted	= false;

    public AnimatedMapView$Recycler(AnimatedMapView view) {
        super("AnimatedMapView$Recycler");
        this.view = view;
        setPriority(getThreadGroup().getMaxPriority());
    }

    @Override
    public void interrupt() {
        super.interrupt();
        interrupted = true;
    }

    @Override
    public boolean isInterrupted() {
        return interrupted || super.isInterrupted();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                AnimatedMapView$TileObject tileObject;
                // Blocks on the list's own monitor until an item is queued.
                synchronized (view.recycling) {
                    if (view.recycling.size() == 0)
                        view.recycling.wait();
                    tileObject = view.recycling.remove(0); }

                // Map tiles live only at index 0. Other tiles occupy indexes 1 to animationLength,
                // one per frame.
                if (tileObject.map) {
                    AnimatedMapView$MapObject mapObject = view.remove(tileObject, 0);
                    boolean cancel = false;

                    if (mapObject != null) {
                        // Locks are taken in the order tiles, mapObject, loadObjects. Other code
                        // nesting these locks needs the same order to avoid deadlock.
                        synchronized (view.tiles) {
                            synchronized (mapObject) {
                                if (mapObject.loading) {

                                    // The sampleSize of 1 is irrelevant because equals ignores it.
                                    AnimatedMapView$LoadObject loadObject = new AnimatedMapView$LoadObject(tileObject.x, tileObject.y, 0, 1, tileObject.zoom);
                                    synchronized (view.loadObjects) {
                                        Iterator<Map.Entry<String, AnimatedMapView$LoadObject>> it = view.loadObjects.entrySet().iterator();

                                        while (it.hasNext()) {
                                            Map.Entry<String, AnimatedMapView$LoadObject> entry = it.next();

                                            // Every matching URL is removed and its transfer
                                            // stopped. A missing wear connection still counts as
                                            // cancelled because the entry is already gone.
                                            if (entry.getValue().equals(loadObject)) {
                                                it.remove();

                                                try {
                                                    view.wearLoader.stopImageLoading(entry.getKey());
                                                    cancel = true;
                                                } catch (WearLoader2$NoConnectionAvailableException2 ex) {
                                                    Log.w("RainAlarm", "no wear connection available");
                                                    cancel = true;
                                                }
                                            }
                                        }

                                        // If no request was in flight, the load may still be
                                        // waiting in loadObjectsLeft.
                                        if (!cancel) {
                                            cancel = view.loadObjectsLeft.remove(loadObject);
                                        }
                                    }

                                    // With loading cleared, a late success callback discards its
                                    // bitmap instead of storing it.
                                    mapObject.loading = false;
                                }
                                if (mapObject.bitmap != null) {
                                    mapObject.bitmap.recycle();
                                    mapObject.bitmap = null;
                                }
                            }
                        }
                    }

                    // A load-handler message is sent outside the locks, and only when something
                    // was actually cancelled.
                    if (cancel)
                        view.sendLoadHandler(-1, 0);
                } else {
                    // Same cancellation as above, repeated for each animation frame.
                    for (int i = 1; i <= view.animationLength; i++) {
                        AnimatedMapView$MapObject mapObject = view.remove(tileObject, i);
                        boolean cancel = false;

                        if (mapObject != null) {
                            synchronized (view.tiles) {
                                synchronized (mapObject) {
                                    if (mapObject.loading) {
                                        AnimatedMapView$LoadObject loadObject = new AnimatedMapView$LoadObject(tileObject.x, tileObject.y, i, 1, tileObject.zoom);

                                        synchronized (view.loadObjects) {
                                            Iterator<Map.Entry<String, AnimatedMapView$LoadObject>> it = view.loadObjects.entrySet().iterator();

                                            while (it.hasNext()) {
                                                Map.Entry<String, AnimatedMapView$LoadObject> entry = it.next();

                                                if (entry.getValue().equals(loadObject)) {
                                                    it.remove();

                                                    try {
                                                        view.wearLoader.stopImageLoading(entry.getKey());
                                                        cancel = true;
                                                    } catch (WearLoader2$NoConnectionAvailableException2 ex) {
                                                        Log.w("RainAlarm", "no wear connection available");
                                                        cancel = true;
                                                    }
                                                }
                                            }

                                            if (!cancel) {
                                                cancel = view.loadObjectsLeft.remove(loadObject);
                                            }
                                        }

                                        mapObject.loading = false;
                                    }
                                    if (mapObject.bitmap != null) {
                                        mapObject.bitmap.recycle();
                                        mapObject.bitmap = null;
                                    }
                                }
                            }
                        }

                        if (cancel)
                            view.sendLoadHandler(-1, 0);
                    }
                }
            }
        } catch (InterruptedException ex) {
        }
    }
}
