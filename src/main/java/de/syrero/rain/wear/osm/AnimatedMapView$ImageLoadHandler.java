package de.syrero.rain.wear.osm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.syrero.mutil.XYObject;
import de.syrero.rain.wear.WearService2$CachedBitmap;
import de.syrero.rain.wear.WearService2$LoadHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receives tile load outcomes keyed by URL. Each URL is removed from view.loadObjects when its
 * result arrives, so a repeated callback for the same URL finds no entry and only posts a
 * load-handler message.
 */
class AnimatedMapView$ImageLoadHandler implements WearService2$LoadHandler {
    final AnimatedMapView	view;

    AnimatedMapView$ImageLoadHandler(AnimatedMapView view) {
        this.view = view;
    }

    @Override
    public void failure(String url) {
        AnimatedMapView$LoadObject loadObject = null;
        // Removing the entry under the lock claims the request. A second callback for the same URL
        // then gets null.
        synchronized (view.loadObjects) {
            loadObject = view.loadObjects.remove(url);
        }
        if (loadObject != null) {
            AnimatedMapView$MapObject mapObject = view.get(new XYObject(loadObject.x, loadObject.y), loadObject.index);
            if (mapObject != null) {
                int	i;
                synchronized (mapObject) {
                    mapObject.loadExceptions++;
                    mapObject.loading = false;
                    i = mapObject.loadExceptions;
                }
                // Up to three failures trigger a reload. The count goes 1, 2, 3 and reloads each
                // time; at 4 the tile is left unloaded.
                if (i < 4) {
                    synchronized (mapObject) {
                        view.load(mapObject, loadObject.x, loadObject.y, loadObject.index, loadObject.realZoom);
                    }
                    view.sendLoadHandler(-1, i);
                } else {
                    view.sendLoadHandler(-1, i);
                }
            } else
                view.sendLoadHandler(-1, 0);
        } else {
            view.sendLoadHandler(-1, 0);
        }
    }

    @Override
    public void outOfMemory() {
        view.sendLoadHandlerOutOfMemory();
    }

    @Override
    public void success(String url, InputStream is, Calendar date) {
        AnimatedMapView$LoadObject loadObject = null;
        synchronized (view.loadObjects) {
            loadObject = view.loadObjects.remove(url);
        }
        if (loadObject != null) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = loadObject.sampleSize;
            option.inPreferredConfig = AnimatedMapView.CONF;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);

            try {
                is.close();
            } catch (IOException ex) {
                Log.w("RainAlarm", ex);
            }

            AnimatedMapView$MapObject mapObject = view.get(new XYObject(loadObject.x, loadObject.y), loadObject.index);

            if (mapObject != null) {
                int	i;
                synchronized (mapObject) {
                    i = mapObject.loadExceptions;
                }

                // Only frame index 1 carries the timestamp that drives the time labels.
                if (loadObject.index == 1 && date != null) {
                    // Example: with intervalInMins 5 and minute 17, the remainder 2 moves the date
                    // back to :15.
                    int min = date.get(Calendar.MINUTE);

                    // round down to the animation interval
                    if ((min % view.intervalInMins) != 0)
                        date.add(Calendar.MINUTE, -(min % view.intervalInMins));

                    boolean fire = false;

                    synchronized (view.latestSync) {
                        // latest only moves forward. An older or equal date leaves it unchanged
                        // but still releases the queued loads.
                        if (view.latest == null || date.after(view.latest)) {
                            view.latest = date;
                            Calendar current = (Calendar) view.latest.clone();

                            current.add(Calendar.MINUTE, -view.intervalInMins);

                            // The first label is one interval before latest, and each further
                            // label steps animationRate intervals back. Example: interval 5, rate
                            // 2, latest 12:15 gives 12:10, 12:00, 11:50.
                            for (int j = 0; j < view.animationLength; j++) {
                                view.times[j] = view.prettyTimeFormat.format(current.getTime());
                                current.add(Calendar.MINUTE, -view.intervalInMins * view.animationRate);
                            }

                            fire = true;

                            view.sendTime();

                        } else if (view.latest != null)
                            fire = true;
                    }

                    // Deferred loads in loadObjectsLeft wait until a latest time is known. They
                    // are copied and cleared under the loadObjects lock, then started outside it.
                    if (fire) {
                        List<AnimatedMapView$LoadObject> loadObjectList = null;

                        synchronized (view.loadObjects) {
                            if (view.loadObjectsLeft.size() > 0) {
                                loadObjectList = new ArrayList<>(view.loadObjectsLeft);
                                view.loadObjectsLeft.clear();
                            }
                        }

                        if (loadObjectList != null) {
                            for (AnimatedMapView$LoadObject o : loadObjectList) {
                                AnimatedMapView$MapObject leftObject = view.get(new XYObject(o.x, o.y), o.index);

                                if (leftObject != null) {
                                    synchronized (leftObject) {
                                        leftObject.loading = false;
                                        view.load(leftObject, o.x, o.y, o.index, o.realZoom, false);
                                    }
                                }
                            }
                        }
                    }
                }

                // If loading was cleared elsewhere, for instance by the Recycler, this result is
                // no longer wanted.
                boolean cancel;
                synchronized (mapObject) {
                    cancel = !mapObject.loading;
                }

                // A discarded result recycles both the new bitmap and any cached one, so nothing
                // stale stays on screen.
                if (view.get(new XYObject(loadObject.x, loadObject.y), loadObject.index) == null || cancel) {
                    if (bitmap != null)
                        bitmap.recycle();

                    synchronized (mapObject) {
                        if (mapObject.bitmap != null) {
                            mapObject.bitmap.recycle();
                            mapObject.bitmap = null;
                        }
                        mapObject.loading = false;
                    }
                } else {
                    synchronized (mapObject) {
                        mapObject.loading = false;
                        if (mapObject.bitmap != null)
                            mapObject.bitmap.recycle();
                        if (bitmap != null)
                            mapObject.bitmap = new WearService2$CachedBitmap(bitmap, date, loadObject.sampleSize);
                        mapObject.loadExceptions = i;
                    }

                    boolean current;

                    synchronized (view.indexLock) {
                        // Index 0 holds map tiles and is drawn whatever the frame. Other indexes
                        // only need a redraw when they are the frame on screen.
                        current = bitmap != null && (loadObject.index == 0 || view.index == loadObject.index);
                    }

                    if (current)
                        view.lazyInvalidate();

                    view.sendLoadHandler(-1, i);
                }
            }
        }
    }
}
