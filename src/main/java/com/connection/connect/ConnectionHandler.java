/*
 * Adds start, reconnect decision, failure, wait and logging hooks to the connection callbacks.
 */
package com.connection.connect;

public interface ConnectionHandler extends ConnectionCallbacks {
    void onStart();

    boolean shouldReconnect();

    void onFailure(CommunicationFailure communicationFailure, Connection connection);

    void onWait(long millis, boolean logError);

    void log(String s);
}
