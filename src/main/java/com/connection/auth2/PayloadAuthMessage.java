/*
 * A message header followed by a length-prefixed payload; the payload string becomes bytes in the
 * platform default charset.
 */
package com.connection.auth2;

public class PayloadAuthMessage extends MessageHeader {
    public LengthPrefixedBytes payload;

    public PayloadAuthMessage(String payload1) {
        super(3, 0);
        payload = new LengthPrefixedBytes(payload1.getBytes());
    }

    @Override
    public byte[] toBytes() {
        // Header bytes come first, and the prefixed payload is copied directly after them.
        byte[] b = super.toBytes();
        byte[] pBytes = payload.toLengthPrefixed();
        byte[] msgBytes = new byte[b.length + pBytes.length];
        int idx = 0;
        for (int i = 0; i < b.length; ++i) {
            msgBytes[idx++] = b[i];
        }
        idx = 0;
        for (int i = 0; i < pBytes.length; ++i) {
            msgBytes[b.length + idx++] = pBytes[i];
        }
        return msgBytes;
    }
}
