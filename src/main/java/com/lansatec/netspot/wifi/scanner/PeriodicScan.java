/*
 * Drives repeated scans on the Handler's thread: start queues the first run after DELAY_INITIAL
 * milliseconds, and each run asks the scanner to update, then queues itself again after the
 * scanner's current interval, which is read anew every cycle.
 */
package com.lansatec.netspot.wifi.scanner;

import android.os.Handler;

import com.lansatec.netspot.settings.Settings;

/**
 * Asks the scanner for a scan every secondsBetweenScans while started.
 */
class PeriodicScan implements Runnable {
    private static final int DELAY_INITIAL = 1;

    private final Scanner scanner;
    private final Handler handler;
    private final Settings settings;
    private boolean running;

    PeriodicScan(Scanner scanner, Handler handler, Settings settings) {
        this.scanner = scanner;
        this.handler = handler;
        this.settings = settings;
    }

    void stop() {
        handler.removeCallbacks(this);
        running = false;
    }

    void start() {
        // Clearing pending runs first keeps a second start from leaving two runs queued.
        handler.removeCallbacks(this);
        handler.postDelayed(this, DELAY_INITIAL);
        running = true;
    }

    boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        scanner.update(false, getClass().getSimpleName());
        handler.removeCallbacks(this);
        // The interval is read again each cycle, so a changed setting applies from the next scan;
        // for example, 5 seconds posts a delay of 5000 ms.
        handler.postDelayed(this, scanner.getSecondsBetweenScans() * 1000L);
    }
}
