/*
 * Accumulates elapsed nanoseconds and a call count across start/stop pairs, and formats them with
 * describe. When disabled, start and stop do nothing and stop returns 0.
 */
package metrics;

public class Stopwatch {

    public final String label;
    public long startNanos;
    public long totalNanos;
    public int calls;
    public boolean enabled;


    public Stopwatch(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public Stopwatch() {
        this("", true);
    }

    public void start() {
        if (!enabled) {
            return;
        }
        startNanos = System.nanoTime();
    }

    public long stop() {
        if (!enabled) {
            return 0;
        }
        // Measures from the last start; stop without any start measures from 0.
        long diff = System.nanoTime() - startNanos;
        ++calls;
        totalNanos += diff;
        return diff;
    }


    public String describe() {
        return label +
                "[calls=" + calls +
                "; millis=" + totalNanos / 1000000.0 +
                "; avg=" + ((totalNanos / Math.max(1, calls)) / 1000000.0) +
                "]";
    }

}
