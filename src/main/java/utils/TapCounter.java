package utils;

/**
 * Runs an action when the given number of taps arrive, each within the window (ms) of the one
 * before; a slower tap starts the count again.
 */
public class TapCounter {

    private final int requiredTaps;
    private final Runnable action;
    private final long windowMillis;
    private int count;
    private long lastTapTime;

    public TapCounter(int requiredTaps, Runnable action, long windowMillis) {
        this.requiredTaps = requiredTaps;
        this.action = action;
        this.windowMillis = windowMillis;
    }

    public void tap() {
        long now = System.currentTimeMillis();
        if (count > 0 && now - lastTapTime > windowMillis) {
            count = 0;
        }
        lastTapTime = now;
        count++;
        if (count >= requiredTaps) {
            count = 0;
            action.run();
        }
    }

    /** Same as tap(). */
    public void registerTap() {
        tap();
    }

    public int count() {
        return count;
    }
}
