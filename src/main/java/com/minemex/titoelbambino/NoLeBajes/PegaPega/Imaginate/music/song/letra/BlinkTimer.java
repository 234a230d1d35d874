/*
 * Repeats a task on the main thread at a fixed interval. start posts the tick once, each tick runs
 * the task and reposts itself while the running flag is set, and stop clears the flag and removes
 * any pending tick.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLISECS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running timer changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first run of the task comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLISECS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
