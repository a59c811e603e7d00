/*
 * Soft-token challenge/response for message type 772. On a code-2 challenge, process hashes the
 * hex challenge with the entity token held by the protocol. It replies with a code-3 message whose
 * pin field carries the hex digest. On a code-4 result, any status other than PASSED reports
 * "wrongSoftToken" and clears the protocol token. parse and toByteArray use the same field order.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import text.AppLog;
import text.BigNumber;
import text.CoreUtils;
import text.Logger;

/**
 * Soft Token
 *
 */
public class AuthenticationMessageST extends AuthenticationMessage {

    public int msgId = 0;
    public String challenge;
    public String pin;
    public String status;
    /**
     * Static, so it is shared by every instance. When set, the next challenge hashes a token built
     * from BigNumber.DEFAULT instead of the protocol's token. The flag then clears itself, so it
     * affects one challenge only.
     */
    public static boolean overrideToken = false;

    public AuthenticationMessageST(Logger log) {
        super(log);
    }

    public AuthenticationMessageST(int msgId, Logger log) {
        super(log);
        this.msgId = msgId;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int getMessageType() {
        return 772;
    }

    @Override
    public int getCode() {
        return this.msgId;
    }

    @Override
    public void process(final AuthenticationProtocol protocol, final AuthenticationProtocol.AuthenticationCallback callback) {
        int code = getCode();
        AuthenticationMessage msg = null;
        switch (code) {
            case 2:
                if (isVerbose()) {
                    getLogger().log("Received ST CHALLENGE: " + getChallenge(), true);
                }
                Hasher hasher = Hasher.getInstance();
                // The challenge goes into the hasher before the token; the digest depends on that
                // order.
                hasher.updateBytes(CryptoUtil.stripLeadingZero(new BigNumber(getChallenge(), 16).toBytes()));
                XYZSessionToken token = protocol.getToken();
                if(overrideToken){
                    token = new XYZSessionToken(BigNumber.DEFAULT);
                    overrideToken = false;
                }
                // Only the entity token's bytes, minus any leading zero, enter the hash; the token
                // type plays no part.
                hasher.updateBytes(CryptoUtil.stripLeadingZero(token.getEntityToken().toBytes()));
                byte[] hash = hasher.finish();
                BigNumber secretKey = new BigNumber(1, hash);
                AuthenticationMessageST resultMessage = new AuthenticationMessageST(3, getLogger());
                // The digest travels as hex in pin, which is the third string written by
                // toByteArray.
                resultMessage.setPin(secretKey.toString(16));
                msg = resultMessage;
                break;

            case 4:
                // Anything but an exact "PASSED", null included, counts as failure.
                if ("PASSED".equals(getStatus())) {
                    if (isVerbose()) {
                        getLogger().log("Passed token authentication.", true);
                    }
                } else {
                    // authentication with ST failed
                    callback.onStatusText("wrongSoftToken");
                    protocol.setToken(null);
                }
                break;
            default:
                getLogger().err("Received unknown msg id " + code);
        }
        // msg is non-null only after a challenge; a result message sends nothing.
        callback.sendMessage(msg);
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2000);
        try {
            writeInt(bytes, 1);
            writeInt(bytes, 772);
            writeInt(bytes, 1);
            writeInt(bytes, this.msgId);
            // The user name is written as an empty string here, whereas the other message classes
            // in this package write null.
            writeString(bytes, "");
            writeString(bytes, this.challenge);
            writeString(bytes, this.pin);
            writeString(bytes, this.status);
        } catch (Throwable e) {
            getLogger().err("AuthenticationMessageST.toByteArray: " + AppLog.describeError(e));
        }
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        return describe();
    }

    public String getChallenge() {
        return this.challenge;
    }

    public void reset() {
        msgId = 0;
        challenge = null;
        pin = null;
        status = null;
    }

    public void parse(byte[] bytes) {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            readInt(stream);
            readInt(stream); // msgType
            readInt(stream);

            msgId = readInt(stream);
            String rmtUserName = readString(stream);
            // The remote user name is only logged in debug mode and is not otherwise used.
            if (CoreUtils.isNotBlank(rmtUserName) && AuthenticationHandler.isDebug()) {
                getLogger().log("AuthenticationMessageST: read from stream user name " + rmtUserName);
            }
            challenge = readString(stream);
            pin = readString(stream);
            status = readString(stream);
        } catch (Exception e) {
            getLogger().err(e);
        }
    }

    /**
     * Code 3 is the reply code that process builds in answer to a challenge.
     */
    public boolean isChallengeResponse(){
        return msgId == 3;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
