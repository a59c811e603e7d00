package com.connection.connect;

public interface SendQueue {
    void shutdown();
    void debug( String msg );

    void interrupt();
    boolean isAlive();
    void enqueue(OutboundMessage msg);
    void start();
    /** Asks the sender thread to end its loop. */
    void requestStop();
}
