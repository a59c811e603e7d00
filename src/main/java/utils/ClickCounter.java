package utils;

/**
 * Runs an action once the given number of clicks has been counted; the count then starts again.
 * With a time window, the clicks must all fall within it: a click after the window has passed
 * since the first counted one starts a new count.
 */
public class ClickCounter {

    private final int requiredClicks;
    private final Runnable action;
    private final long windowMs;
    private int count;
    private long firstClickTime;

    public ClickCounter(int requiredClicks, Runnable action) {
        this(requiredClicks, action, 0L);
    }

    /** @param windowMs the time within which the clicks must be made; 0 for no limit */
    public ClickCounter(int requiredClicks, Runnable action, long windowMs) {
        this.requiredClicks = requiredClicks;
        this.action = action;
        this.windowMs = windowMs;
    }

    public void click() {
        long now = System.currentTimeMillis();
        if (count == 0 || (windowMs > 0 && now - firstClickTime > windowMs)) {
            count = 0;
            firstClickTime = now;
        }
        count++;
        if (count >= requiredClicks) {
            count = 0;
            action.run();
        }
    }
}
