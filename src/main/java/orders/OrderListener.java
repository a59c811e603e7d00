/*
 * Listener that OrderSubscription calls with errors, timeouts and status updates, and with
 * onFinished after it stores each accepted status.
 */
package orders;

import java.util.Map;

public interface OrderListener {
    void onError(String errorText);

    void onTimeout();

    void onStatus(Map statusField2sMap, Long lastChangeTime, Long messageTime, String lastExecText, String sizeAndFill);

    void onFinished();
}
