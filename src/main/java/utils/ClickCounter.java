package utils;

/**
 * Runs an action once the given number of clicks has been counted; the count then starts again.
 */
public class ClickCounter {

    private final int requiredClicks;
    private final Runnable action;
    private int count;

    public ClickCounter(int requiredClicks, Runnable action) {
        this.requiredClicks = requiredClicks;
        this.action = action;
    }

    public void click() {
        count++;
        if (count >= requiredClicks) {
            count = 0;
            action.run();
        }
    }
}
