/*
 * Counts tick() calls and runs the action once every threshold ticks. The count restarts when more
 * than intervalMillis passes between two ticks.
 */
package utils;

public class ThrottledAction {
    public final int threshold;
    public final long intervalMillis;

    public Runnable action;

    public int count;
    public long lastTickMillis;

    public ThrottledAction(int threshold, Runnable action, long intervalMillis) {
        this.intervalMillis = intervalMillis;
        this.threshold = threshold;
        this.action = action;
    }

    public int getCount() {
        return count;
    }

    public void tick() {
        long now = System.currentTimeMillis();
        // The gap reset applies only when intervalMillis is non-zero and a previous tick was
        // recorded; e.g. threshold 3 and interval 1000 with ticks at t, t+500 and t+2000 reset on
        // the third, leaving count 1.
        if (intervalMillis != 0L && lastTickMillis > 0L && (now - lastTickMillis) > intervalMillis) {
            count = 0;
        }

        count++;
        if (count >= threshold) {
            // Firing clears both fields, so the next tick starts a fresh window.
            lastTickMillis = 0L;
            count = 0;
            if (action != null) {
                action.run();
            }
        } else {
            lastTickMillis = now;
        }
    }
}
