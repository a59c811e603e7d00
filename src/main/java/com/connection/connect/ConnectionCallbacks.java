/*
 * Callbacks that a connection uses to report incoming text messages, being connected, and notices.
 */
package com.connection.connect;

import text.HttpError;

public interface ConnectionCallbacks {
    void onMessage(String fixMessage);
    void onConnected();
    void onEvent(HttpError notice);
}
