package utils;

/**
 * A named timer thread that runs its task after a delay and then every interval (see DelayedTask).
 */
public class CountdownTimer extends DelayedTask {

    public CountdownTimer(String name, long delayMillis, long periodMillis, Runnable task) {
        super(name, delayMillis, periodMillis, task);
    }

    public static CountdownTimer schedule(String name, long delayMillis, long periodMillis, Runnable task) {
        CountdownTimer timer = new CountdownTimer(name, delayMillis, periodMillis, task);
        timer.start();
        return timer;
    }
}
