package com.connection.auth2;

/**
 * Header of type 2; status starts at 1 so isOk is false until parse reads a status of 0.
 */
public class TokenMessageHeader extends MessageHeader {
    public int status = 1;

    public TokenMessageHeader() {
        super(2, 0);
    }

    public boolean isOk() {
        return this.status == 0;
    }

    /**
     * Reads the declared length at offset 4 and adds the 8 header bytes; returns whether
     * availableBytes covers it, even if the payload is skipped.
     */
    public boolean parse(int availableBytes, byte[] dataBuff, int currentIndex) {
        byte[] intBuff = new byte[4];
        System.arraycopy(dataBuff, 4, intBuff, 0, intBuff.length);
        int tMsgLength = ByteCodec.bytesToInt(intBuff) + 8;
        boolean readDone = availableBytes >= tMsgLength;
        // Status sits 16 bytes after currentIndex; the next two ints are read and discarded.
        int index = currentIndex + 16;
        System.arraycopy(dataBuff, index, intBuff, 0, intBuff.length);
        this.status = ByteCodec.bytesToInt(intBuff);
        int index2 = index + 4;
        System.arraycopy(dataBuff, index2, intBuff, 0, intBuff.length);
        ByteCodec.bytesToInt(intBuff);
        int index3 = index2 + 4;
        System.arraycopy(dataBuff, index3, intBuff, 0, intBuff.length);
        ByteCodec.bytesToInt(intBuff);
        int index4 = index3 + 4;
        System.arraycopy(dataBuff, index4, intBuff, 0, intBuff.length);
        int tPayloadLength = ByteCodec.bytesToInt(intBuff);
        // The payload is only copied when the buffer ends exactly at currentIndex + 32 + payload
        // length.
        if (tPayloadLength < 0 || dataBuff.length != currentIndex + 32 + tPayloadLength) {
            return readDone;
        }
        byte[] tPayloadBuff = new byte[tPayloadLength];
        System.arraycopy(dataBuff, currentIndex + 32, tPayloadBuff, 0, tPayloadBuff.length);
        new LengthPrefixedBytes(tPayloadBuff);
        return readDone;
    }
}
