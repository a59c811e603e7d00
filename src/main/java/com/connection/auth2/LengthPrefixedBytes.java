/*
 * Wraps a byte array with its length fixed at construction and prefixes the data with
 * ByteCodec.encodeInt of that length.
 */
package com.connection.auth2;

public class LengthPrefixedBytes {
    public final int length;
    public final byte[] data;

    public LengthPrefixedBytes(byte[] data) {
        length = data.length;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] toLengthPrefixed() {
        byte[] lengthBytes = ByteCodec.encodeInt(length);
        byte[] prefixedBytes = new byte[length + lengthBytes.length];
        // length
        System.arraycopy(lengthBytes, 0, prefixedBytes, 0, lengthBytes.length);
        // the rest
        System.arraycopy(data, 0, prefixedBytes, lengthBytes.length, length);
        return prefixedBytes;
    }
}
