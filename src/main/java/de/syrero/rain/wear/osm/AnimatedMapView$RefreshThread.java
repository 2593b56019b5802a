package de.syrero.rain.wear.osm;

/**
 * A separate flag keeps isInterrupted true even after a caught InterruptedException has cleared
 * the thread's interrupt status.
 */
class AnimatedMapView$RefreshThread extends Thread {
    final AnimatedMapView	view;
    private boolean			interrupted	= false;

    AnimatedMapView$RefreshThread(AnimatedMapView view, String name) {
        super(name);
        this.view = view;
        interrupted = false;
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
        int hiddenCount = 0;
        long last = System.currentTimeMillis();

        while (!isInterrupted()) {
            long now = System.currentTimeMillis();

            // Refreshes once per animation interval. Example: 5 minutes is 300000 ms.
            if (now - last > 60 * 1000 * view.intervalInMins) {
                view.refresh();
                last = now;
            }

            try {
                Thread.sleep(2 * 1000);

                synchronized (view.tiles) {
                    if (view.fresh && view.initialLoad)
                        view.fresh = false;
                }

                // hiddenCount resets whenever the view is shown. Eleven hidden checks in a row,
                // about 22 s at 2 s per loop, recycle the view.
                if (!view.isShown())
                    hiddenCount++;
                else
                    hiddenCount = 0;

                // recycle once the view has been hidden for too many checks
                if (hiddenCount > 10) {
                    view.recycle();
                    break;
                }
            } catch (InterruptedException ex) {
                break;
            }
        }
    }
}
