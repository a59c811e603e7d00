package com.connection.auth2;

/**
 * Serialises as an 8-byte header: type then length, each as a 4-byte value from ByteCodec.
 */
public abstract class MessageHeader {
    public int length;
    public int type;

    public MessageHeader(int type, int length) {
        this.type = type;
        this.length = length;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Type bytes come first, then length bytes, e.g. type 2 and length 0 give eight bytes.
     */
    public byte[] toBytes() {
        byte[] tBytes = ByteCodec.intToBytes(this.type);
        byte[] lengthBytes = ByteCodec.intToBytes(this.length);
        byte[] res = new byte[(tBytes.length + lengthBytes.length)];
        System.arraycopy(tBytes, 0, res, 0, tBytes.length);
        System.arraycopy(lengthBytes, 0, res, tBytes.length, lengthBytes.length);
        return res;
    }
}
