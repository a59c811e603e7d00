/*
 * Holds one authentication configuration message (type 770). parse fills its fields from a byte
 * array, and toByteArray writes them back in the same order. process applies a received code-2
 * message to the protocol. When the resulting auth mode is nonzero, control passes to
 * dispatchByMode. Otherwise a KeyExchangeAuthMessage carrying the access key is built and handed
 * to the listener. AuthenticationMessageReceiver reuses one instance and calls reset before parse,
 * so fields from an earlier message do not carry over.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import text.AppLog;
import text.Logger;

public class AuthenticationMessageConfig extends AuthenticationMessage {

    public int msgId = 0;
    public int mode;
    public int keyId;
    public int flags2;
    public long timestamp;
    
    public AuthenticationMessageConfig(Logger log) {
        super(log);
    }

    @Override
    public int getMessageType() {
        // Same value as the second header int written by toByteArray; the receiver's switch
        // matches on it to route bytes here.
        return 770;
    }

    @Override
    public int getCode() {
        return this.msgId;
    }

    @Override
    public void process(final AuthenticationProtocol protocol, final AuthenticationProtocol.AuthenticationCallback listener) {
        int code = getCode();
        AuthenticationMessage msg = null;
        switch (code) {
            case 2:
                // mode, keyId and flags2 become auth level, auth mode and phase. The auth mode
                // must be set here before getAuthMode is tested below.
                protocol.setAuthLevel(getMode());
                protocol.setAuthMode(getKeyId());
                protocol.setPhase(getFlags2());
                if (protocol.getAuthMode() != 0) {
                    protocol.dispatchByMode(listener);
                    return;
                } else {
                    KeyExchangeAuthMessage msg1 = new KeyExchangeAuthMessage(1, getLogger());
                    // The access key travels as lowercase hex with no leading zeros, for example a
                    // key of 255 becomes "ff".
                    msg1.setAuthCode(protocol.getAccessKey().toString(16));
                    msg = msg1;
                }

                break;
            default:
                this.getLogger().err("Received unknown msg id " + code);
        }

        // For any code other than 2, msg is still null here. The FarmAuthHandler listener skips
        // sending a null message but still runs its completion check.
        listener.sendMessage(msg);
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2000);
        try {
            // Layout: three header ints (1, type, 1), msgId, a user-name string, then mode, keyId,
            // flags2 and timestamp. parse reads in exactly this order, so both must change
            // together.
            writeInt(bytes, 1);
            writeInt(bytes, 770);
            writeInt(bytes, 1);
            writeInt(bytes, this.msgId);
            writeString(bytes, null);
            writeInt(bytes, this.mode);
            writeInt(bytes, keyId);
            writeInt(bytes, flags2);
            writeLong(bytes, timestamp);
        } catch (Throwable e) {
            getLogger().err("AuthenticationMessageConfig.toByteArray: " + AppLog.describeError(e));
        }
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        return describe();
    }

    public void reset() {
        msgId = 0;
        checkUserName(null);
        mode = 0;
        keyId = 0;
        flags2 = 0;
        timestamp = 0;
    }

    public void parse(byte[] bytes) {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            // The three header ints are read and dropped so that the stream is positioned at
            // msgId.
            readInt(stream);
            readInt(stream); // msgType
            readInt(stream);

            msgId = readInt(stream);
            String rmtUserName = readString(stream);
            checkUserName(rmtUserName);
            mode = readInt(stream);
            keyId = readInt(stream);
            flags2 = readInt(stream);
            timestamp = readLong(stream);
        } catch (Exception e) {
            getLogger().err(e);
        }
    }

    public int getMode() {
        return mode;
    }

    public int getFlags2() {
        return flags2;
    }

    public int getKeyId() {
        return keyId;
    }
}
