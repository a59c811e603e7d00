package com.connection.auth2;

public class ResponseMessage extends MessageHeader {

    public LengthPrefixedBytes body;

    public ResponseMessage() {
        super(2, 0);
    }

    public byte[] getPayload() {
        return this.body.getData();
    }

    // returns whether the buffer holds the whole message; the body is read only when its size matches exactly
    public boolean parseHeader(int count, byte[] data, int offset) {
        byte[] buf = new byte[4];
        // The total size is read from bytes 4 to 7, taken from the start of the array and not from
        // the offset. The first 8 bytes are not counted.
        System.arraycopy(data, 0+4, buf, 0, 4);


        boolean complete = true;
        if (count < 8 + ByteCodec.toInt(buf)) {
            complete = false;
        }

        // The header length sits at offset+12 and the body length at offset+16. The body starts at
        // offset+20.
        System.arraycopy(data, 0+ offset+12, buf, 0, 4);
        int ln1 = ByteCodec.toInt(buf);
        this.setLength(ln1);
        System.arraycopy(data, 0+ offset+16, buf, 0, 4);
        int ln2 = ByteCodec.toInt(buf);
        // When count does not match exactly, body stays unset and getPayload will throw.
        if (count == 20 + ln2 + offset) {
            byte[] body = new byte[ln2];
            System.arraycopy(data, 0+ offset+20, body, 0, ln2);
            this.body = new LengthPrefixedBytes(body);
        }
        return complete;
    }

    /** The key the challenge answer is sent back with: the header length field of the challenge. */
    public int getChallengeKey() {
        return getLength();
    }

    public int getSequence() {
        return getLength();
    }
}
