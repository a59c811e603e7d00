/*
 * Worker thread that drains a FIFO of outbound messages. enqueue adds to the queue under its lock
 * and wakes the sender, and senderLoop takes the head and sends it outside the lock. shutdown sets
 * stopping, so new messages are refused and the loop exits once the queue is empty. A message is
 * encoded, optionally encrypted as text and written through the connection; any exception logs the
 * connection out. When the loop ends it notifies threads waiting on the connection.
 */
package com.connection.connect;

import protocol.MessageParser;
import text.AppLog;
import text.Logger;
import threads.BaseWorkerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker thread that writes queued messages to the connection and reports each message sent
 */
abstract public class MessageSender extends BaseWorkerThread implements SendQueue {
    public final Connection connection;
    public boolean stopping;
    public final Logger logger;
    /**
     * Raw list of OutboundMessage that also serves as the monitor for the sender's wait and for
     * notify calls.
     */
    public final List queue = new ArrayList();

    public MessageSender(String name, Connection connection, Logger logger) {
        super(name);
        this.logger = logger;
        this.connection = connection;
    }

    public static byte[] encodeMessage(final OutboundMessage msg) {
        final byte[] data;
        if (msg instanceof OutboundMessage.BinaryMessage) {
            data = ( (OutboundMessage.BinaryMessage) msg).getBytes();
        } else {
            // Text bodies are turned into bytes with the platform default charset.
            data = msg.getBody().getBytes();
        }
        if( msg.isCompressed() ) {
            MessageParser.writeLength( data, true );
        }
        return data;
    }

    @Override
    public void shutdown() {
        synchronized (queue) {
            stopping = true;
            queue.notify();
        }
    }

    /** Ends the sender loop (shutdown). */
    @Override
    public void requestStop() {
        shutdown();
    }

    @Override
    public void enqueue(final OutboundMessage msg) {
        // The unlocked check is a fast path; it is repeated under the lock because shutdown may
        // set stopping in between.
        if (stopping) return;
        synchronized (queue) {
            if (stopping) return;
            queue.add(msg);
            queue.notify();
        }
    }

    @Override
    public void senderLoop() {
        if (logger.extLogEnabled()) {
            logger.log("Sender started");
        }
        while (isAlive() && isRunning()) {
            OutboundMessage msg = null;
            synchronized (queue) {
                int nmsgs = queue.size();
                if (logger.extLogEnabled()) {
                    debug("Sender. msgsNum=" + Integer.toString(nmsgs));
                }
                // Stopping takes effect only after everything queued before shutdown has been
                // sent.
                if (stopping && nmsgs == 0) {
                    logger.log("Messages flushed, dying", true);
                    break;
                }
                if (nmsgs > 0) {
                    msg = (OutboundMessage) queue.get(0);
                    if (logger.extLogEnabled()) {
                        debug("Sender.  msg to send=" + msg);
                    }
                    queue.remove(0);
                } else {
                    if (logger.extLogEnabled()) {
                        debug("Sender.  WAITing...");
                    }
                    try {
                        // Woken by enqueue or shutdown, after which the loop re-reads the size and
                        // stopping.
                        queue.wait();
                    } catch (InterruptedException e) {
                        if (logger.extLogEnabled()) {
                            logger.log("Sender interrupted concurrently: " + e.getMessage());
                        }
                        // Interruption ends the loop even if messages are still queued.
                        break;
                    }
                }
            }
            if (msg != null) {
                // Sending outside the lock keeps enqueue from blocking during network writes.
                sendMessage(msg);
            }
        }
        synchronized (connection) {
            // Signals threads waiting on the connection monitor that the sender has finished.
            connection.notify();
        }
        if (logger.extLogEnabled()) {
            logger.log("Sender finished");
        }
    }

    public abstract void onMessageSent(final OutboundMessage msg);

    public final void sendMessage(final OutboundMessage msg) {
        try {
            final String fix = msg.getBody();
            final byte[] bytes = encodeMessage(msg);
            final String msgToSend = msg.needsEncryption() ? msg.encrypt(fix) : fix;
            // Both the encoded bytes and the possibly encrypted text are handed to the connection,
            // and onMessageSent runs only when sendBytes returns true.
            if (connection.sendBytes(bytes, msgToSend, msg.needsEncryption())) {
                onMessageSent(msg);
            }
            if (logger.extLogEnabled()) {
                debug("Sender. bytes sent=" + Integer.toString(bytes.length));
            }
        } catch (Exception exc) {
            String err = AppLog.describeError(exc);
            logger.err("Exception while sending message: " + err, exc);
            // Any exception from encoding, encryption or writing leads to a logout that carries
            // the error description.
            connection.sendLogout( err );
        }
    }
}
