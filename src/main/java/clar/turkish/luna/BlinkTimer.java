package clar.turkish.luna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delay ms on the main thread while running is set. The owner starts it by
 * posting tick and setting running, and stops it by removing tick and clearing running.
 */
class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick;
    int delay = 500;
    boolean running;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
