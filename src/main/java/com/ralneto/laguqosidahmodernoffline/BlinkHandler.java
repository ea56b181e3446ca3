/*
 * Repeats a task on the main looper every 500 ms. start posts this runnable once; each run
 * executes the task and posts itself again; stop removes the pending post. The running flag stops
 * a second start call from scheduling a second chain.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start() until stop().
 */
public class BlinkHandler implements Runnable {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        this.task.run();
        this.handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
