/*
 * Message with header type 3 and a length-prefixed payload. toBytes writes the superclass header
 * bytes followed by the body's length-prefixed form into one new array.
 */
package com.connection.auth2;

public class SecureMessage extends MessageHeader {

    public final LengthPrefixedBytes body;



    /**
     * The length goes into the header as given and is not computed from the payload.
     */
    public SecureMessage(byte[] payload, int length) {
        super(3, length);

        this.body = new LengthPrefixedBytes(payload);
    }

    @Override
    public byte[] toBytes() {

        byte[] header = super.toBytes();
        byte[] body = this.body.toLengthPrefixed();

        byte[] out = new byte[(header.length+body.length)];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(body, 0, out, header.length, body.length);
        return out;
    }
}
