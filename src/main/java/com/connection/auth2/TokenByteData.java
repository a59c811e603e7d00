package com.connection.auth2;

public class TokenByteData {

    public static enum ENCRYPTION {
        STORAGE, PC_READY;
    }

    public final ENCRYPTION encryption;
    public final byte[] data;

    public static TokenByteData EMPTY_DATA = new TokenByteData(null, ENCRYPTION.STORAGE);

    public TokenByteData(byte[] inData, ENCRYPTION storage) {
        this.encryption = storage;
        if (inData != null) {
            this.data = new byte[inData.length];
            System.arraycopy(inData, 0, this.data, 0, this.data.length);
        } else {
            this.data = null;
        }
    }

    public byte[] getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.length==0;
    }

    /** The token data carries no time of its own: a token whose data was dropped (cleared on expiry) counts as expired. */
    public boolean isExpired() {
        return isEmpty();
    }

    public ENCRYPTION getEncryption() {
        return encryption;
    }

    @Override
    public String toString() {
        return "ByteData: len:"+(data==null ? "null" : data.length) + " enc:" + encryption;
    }
}
