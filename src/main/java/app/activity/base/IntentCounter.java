package app.activity.base;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the intents an activity sends so that each one is told apart (process-wide, from 1).
 */
public final class IntentCounter {

    private static final AtomicInteger s_counter = new AtomicInteger();

    private IntentCounter() {
    }

    public static int next() {
        return s_counter.incrementAndGet();
    }
}
