/*
 * Runs the map's frame animation on its own thread. Each pass waits, then polls until the view has
 * loaded its current frame. If init is set, the first pass pauses once more. It then steps
 * view.index down under indexLock and asks the view to send the time and redraw. Each interruption
 * ends the thread after clearing view.animation under animationLock.
 */
package de.syrero.rain.wear.osm;

class AnimatedMapView$AnimationThread extends Thread {
    private boolean		init;
    final AnimatedMapView	view;

    public AnimatedMapView$AnimationThread(AnimatedMapView view, boolean init) {
        super("AnimatedMapView$AnimationThread");
        this.view = view;
        this.init = init;
    }

    @Override
    public void run() {
        boolean first = true;

        while (!isInterrupted()) {
            try {
                long time;

                // The first pass does not wait; later passes hold frame 1 for 1600 ms and every
                // other frame for 400 ms.
                if (first) {
                    time = 0;
                    first = false;
                } else
                    time = view.index == 1 ? 1600 : 400;

                Thread.sleep(time);
            } catch (InterruptedException ex) {
                synchronized (view.animationLock) {
                    view.animation = null;
                    return;
                }
            }

            // Polls every 400 ms. An interrupt during this wait sets canceled, so the next check
            // clears view.animation and returns instead of continuing.
            boolean canceled = false;
            done:
                while (true) {
                    if (canceled) {
                        synchronized (view.animationLock) {
                            view.animation = null;
                            return;
                        }
                    }

                    if (!view.isLoading(view.index))
                        break done;
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException ex) {
                        canceled = true;
                    }
                }

            // init adds a single 1 s pause after the first loaded frame, then clears itself.
            if (init) {
                init = false;
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException ex) {
                    synchronized (view.animationLock) {
                        view.animation = null;
                        return;
                    }
                }
            }

            synchronized (view.indexLock) {
                view.previousIndex = view.index;

                // Frames run downward: index 3 becomes 2, and index 1 wraps to animationLength.
                if (view.index == 1)
                    view.index = view.animationLength;
                else
                    view.index--;
            }

            view.sendTime();
            view.lazyInvalidate();
        }

        // Reached when the interrupt flag is seen at the loop head rather than during a sleep.
        synchronized (view.animationLock) {
            view.animation = null;
        }
    }
}
