/*
 * Callback contract that receives keyed events, optional keyed notifications, and reports
 * readiness.
 */
package control;

public interface EventSink {

    void onEvent(String key, Object msg);

    default void onNotify(String key) {
    }

    boolean isReady();
}
