package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick now and every 500 ms until stopped; the screens blink the time while paused.
 */
class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(repeat);
        repeat.run();
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
