/*
 * Adds up elapsed System.nanoTime spans over start and stop pairs, together with a call count, and
 * reports the total and the average in milliseconds. While disabled, start records nothing and
 * stop returns 0 without counting; begin and end only call start and stop.
 */
package text;

public class Timer2 {

    public final String name;
    public boolean enabled;

    public long startTime;
    public long totalNanos;
    public int calls;

    public Timer2(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public Timer2() {
        this("", true);
    }

    /**
     * Any change of state clears the counters, so totals never mix enabled and disabled periods.
     */
    public void setEnabled(boolean enabled) {
        reset();
        this.enabled = enabled;
    }

    public void start() {
        if (!enabled) {
            return;
        }
        startTime = System.nanoTime();
    }

    public long stop() {
        if (!enabled) {
            return 0L;
        }
        long nanos = System.nanoTime() - startTime;
        calls++;
        totalNanos += nanos;
        return nanos;
    }

    /**
     * With 4 calls and 10,000,000 ns, this shows millis=10.0 and avg=2.5; the average uses
     * whole-nanosecond division, and Math.max keeps zero calls from dividing by zero.
     */
    public String summary() {
        return name + "[calls=" + calls
                + "; millis=" + totalNanos / 1e6
                + "; avg=" + totalNanos / Math.max(1, calls) / 1e6
                + "]";
    }

    /**
     * Clears only the totals; the last start time and the enabled state are kept.
     */
    public void reset() {
        calls = 0;
        totalNanos = 0L;
    }


    public void begin() {
        start();
    }

    public long end() {
        return stop();
    }
}
