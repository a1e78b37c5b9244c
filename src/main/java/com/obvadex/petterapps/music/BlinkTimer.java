package com.obvadex.petterapps.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every intervalMillis while running; the owner posts task once to start the chain.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void reset() {
        running = false;
        handler.removeCallbacks(task);
    }
}
