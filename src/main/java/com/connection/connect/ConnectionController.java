/*
 * Contract for a reconnection policy. It tracks start time, attempts, retries and delay, creates
 * connection parameters for a host, and schedules reconnects. It is told about success, failure
 * and the start of authentication. The default stop only delegates to disconnect, so implementers
 * need supply only disconnect.
 */
package com.connection.connect;

import android.content.Context;

public interface ConnectionController {
    long getStartTime();
    int getMaxRetries();

    void reset();

    void disconnect();

    void init(Context context, boolean reconnect);

    void onStop();

    void startService();

    ConnectionParams createParams(Environment2 environment, String host, boolean secure);

    void scheduleReconnect();

    long getDelay();

    int getAttempts();

    void clearState();

    void setHost(String host);
    void onSuccess();
    void onFailure();
    void beginAuth();
    void recordEvent(String s, String reconnectEvent, long time);
    void resetCounters();
    /** Authentication of a new session has started. */
    void onStart();
    /** The policy refuses further attempts: its helper threads end (disconnect). */
    default void stop() {
        disconnect();
    }
    int getRetryCount();
    ConnectionParams currentParams();
}
