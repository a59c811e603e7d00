/*
 * Contract for a message queued for sending: a text body, an optional binary form through
 * BinaryMessage, and flags for encryption, compression and silence.
 */
package com.connection.connect;

public interface OutboundMessage {
    String getBody();

    long getSendTime();

    boolean needsEncryption();

    String encrypt(String fix);

    String getDescription();

    boolean isBinary();

    public void setSecure(boolean val);

    boolean isCompressed();

    boolean isSilent();

    public interface BinaryMessage {
        byte[] getBytes();
    }

}
