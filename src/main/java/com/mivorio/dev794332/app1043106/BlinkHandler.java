/*
 * Repeats one task on the main thread at a fixed half-second rate, through a self-reposting
 * Runnable, until stop() removes it.
 */
package com.mivorio.dev794332.app1043106;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use it
 * to blink the current time while playback is paused. A second start() restarts the ticks.
 */
public class BlinkHandler {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Each tick runs the task and then posts itself again, so the chain continues until
     * removeCallbacks drops the pending post.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing any pending tick first keeps only one chain alive; without it, each extra
        // start() would add another chain and the task would run faster.
        handler.removeCallbacks(tick);
        // The first run comes one period after start(), not at once.
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
