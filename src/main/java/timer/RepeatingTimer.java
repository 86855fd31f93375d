/*
 * Schedules an ActionList on the main-thread Handler after a fixed delay, either once or again
 * after every run, until cancel removes the pending post.
 */
package timer;

import android.os.Handler;
import android.os.Looper;

import com.beldevio.android.appexe.Actions.ActionExecutor;

import model.ActionList;

/** Runs an action list on the main thread after each interval, once or until cancelled. */
public class RepeatingTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long interval;
    private final boolean repeat;
    private final ActionList actions;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (repeat) {
                // The next run is posted before the actions execute, so an action that calls
                // cancel removes that post and stops the timer.
                handler.postDelayed(this, interval);
            }
            new ActionExecutor(actions).execute();
        }
    };

    /** @param interval milliseconds */
    public RepeatingTimer(long interval, boolean repeat, ActionList actions) {
        this.interval = interval;
        this.repeat = repeat;
        this.actions = actions;
    }

    public void start() {
        handler.postDelayed(tick, interval);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
