/*
 * Handles a final server message of an authentication step and encodes the same message; its
 * sessionId field carries the result string compared with PASSED. FINISH_DSA always completes the
 * protocol and sets pending to whether the result passed. FINISH_KEY_CHALLENGE completes it too,
 * but only on PASSED does it set pending and ask the callback to retry.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import text.AppLog;
import text.Logger;

public class SessionAuthMessage extends AuthenticationMessage {
    public int msgType = 0;
    /**
     * Holds the result text that process compares with PASSED.
     */
    public String sessionId;

    public SessionAuthMessage(Logger logger) {
        super(logger);
    }

    public SessionAuthMessage(int msgType, Logger logger) {
        super(logger);
        this.msgType = msgType;
    }

    @Override
    public int getMessageType() {
        return 771;
    }

    @Override
    public int getCode() {
        return msgType;
    }

    @Override
    public void process(AuthenticationProtocol proto, AuthenticationProtocol.AuthenticationCallback callback) {
        switch (getCode()) {
            case MsgCode.FINISH_DSA: {
                proto.setCompleted(true);
                String result = getSessionId();
                boolean passed = "PASSED".equals(result);
                if (AuthenticationMessage.isVerbose())
                    getLogger().log("Received Finish. Finished authentication. authenticated=" + passed, true);
                proto.setPending(passed);
                break;
            }
            case MsgCode.FINISH_KEY_CHALLENGE: {
                proto.setCompleted(true);
                String result = getSessionId();
                if ("PASSED".equals(result)) {
                    getLogger().log("Received Finish by Secure Key(sDSA)-via-SMS. Finished authentication.");
                    proto.setPending(true);
                    callback.onRetry();
                }
                break;
            }
            default: {
                // An unknown code is only logged and raises no callback error, but the null reply
                // below is still sent.
                getLogger().err("Received unknown msg id " + getCode());
            }
        }
        callback.sendMessage(null);
    }

    @Override
    public byte[] toByteArray() {
        // Layout: the ints 1, the message type, 1 and the code, then an empty user-name slot and
        // sessionId, matching fromByteArray, which skips the first three ints.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(2000);
        try {
            writeInt(buffer, 1);
            writeInt(buffer, 771);
            writeInt(buffer, 1);
            writeInt(buffer, msgType);
            writeString(buffer, null);
            writeString(buffer, sessionId);
        } catch (Throwable e) {
            getLogger().err("AuthenticationMessageSession.toByteArray: " + AppLog.describeError(e));
        }
        return buffer.toByteArray();
    }

    @Override
    public String toString() {
        return describe();
    }

    public void reset() {
        msgType = 0;
        checkUserName(null);
        sessionId = null;
    }

    public void fromByteArray(byte[] bytes) {
        ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
        try {
            readInt(buffer);
            readInt(buffer);
            readInt(buffer);
            msgType = readInt(buffer);
            checkUserName(readString(buffer));
            sessionId = readString(buffer);
        } catch (Exception e) {
            // Fields decoded before an error keep their new values.
            getLogger().err(e);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    private class MsgCode {
        private static final int FINISH_DSA = 3;
        private static final int FINISH_KEY_CHALLENGE = 5;
    }
}
