/*
 * Carries one step of the token-based authentication exchange. It decodes the wire form into
 * public fields, reacts to a server CHALLENGE or TOKEN_AUTH_RESULT in process, and encodes replies
 * with toByteArray. For a challenge, sendChallenge gives the callback a processor whose getters
 * expose this message's challenge, its verifier and the protocol's ids. When that processor gets a
 * response, it builds a new message carrying the response as its token and sends it. fromByteArray
 * and toByteArray share one layout of four ints and four strings, with optional tail fields chosen
 * by the message code and the header version.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import text.AppLog;
import text.BigNumber;
import text.Logger;

public class AuthTokenMessage extends AuthenticationMessage {
    /**
     * Message code read from or written to the fourth header int; process and both serialisers
     * compare it with the MsgCode values.
     */
    public int msgType = 0;
    public String challenge;
    public String token;
    public String status;
    public String verifier;

    /**
     * Written to the wire only for a TOKEN_RESPONSE at header version 8, and a non-null value here
     * is what raises getProtocolVersion to 8.
     */
    public String securityCode = null;
    public boolean dsaViaSms;

    public AuthTokenMessage(Logger logger) {
        super(logger);
    }

    public AuthTokenMessage(int msgType, String securityCode, Logger logger) {
        this(logger);
        this.msgType = msgType;
        this.securityCode = securityCode;
    }

    public final void sendChallenge(final AuthenticationProtocol proto, final AuthenticationProtocol.AuthenticationCallback callback) {
        callback.onEvent(new BasePlatinumProcessor(proto.getTokenTypes(), proto.getProtocolId()) {
            @Override
            public void process(String response) {
                // A null response becomes an empty string, so the reply always carries a non-null
                // token.
                if (response == null) response = "";
                {
                    // Replies with a fresh message using code 3 and an empty security code; since
                    // 3 is not TOKEN_RESPONSE, that reply's header version stays 1.
                    AuthTokenMessage msg = new AuthTokenMessage(3, "", AuthTokenMessage.this.getLogger());
                    msg.setToken(response);
                    callback.sendMessage(msg);
                }
            }

            @Override
            public String getPlatinumString() {
                return AuthTokenMessage.this.getChallenge();
            }

            @Override
            public int getPlatinumInt() {
                return proto.getSubTypeId();
            }

            @Override
            public String getPlatinumKey() {
                return AuthTokenMessage.getVerifier(AuthTokenMessage.this);
            }

            @Override
            public BigNumber buildToken() {
                return requestToken(proto, callback, AuthTokenMessage.this.getLogger());
            }
        });
    }

    @Override
    public int getMessageType() {
        return 775;
    }

    @Override
    public int getCode() {
        return msgType;
    }

    @Override
    public void process(AuthenticationProtocol proto, AuthenticationProtocol.AuthenticationCallback callback) {
        switch (getCode()) {
            case MsgCode.CHALLENGE: {
                if (AuthenticationMessage.isVerbose()) getLogger().log("Received CHALLENGE: " + getChallenge(), true);
                sendChallenge(proto, callback);
                break;
            }
            case MsgCode.TOKEN_AUTH_RESULT: {
                if (AuthenticationMessage.isVerbose()) getLogger().log("Received Result", true);
                String result = getStatus();
                if ("PASSED".equals(result)) {
                    if (AuthenticationMessage.isVerbose())
                        getLogger().log("Passed token authentication.", true);
                } else {
                    // A non-PASSED result that carries a non-empty token is treated as a new
                    // prompt before FAILED is checked. A status other than PASSED or FAILED with
                    // an empty token does nothing beyond the final sendMessage.
                    String challenge = getToken();
                    if (challenge != null && challenge.length() > 0) {
                        callback.onPrompt(challenge);
                    } else if ("FAILED".equals(result)) {
                        if (AuthenticationMessage.isVerbose())
                            getLogger().log("Failed token authentication.", true);
                        callback.onError(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
                    }
                }
                break;
            }
            default: {
                callback.onError(AuthenticationProtocol.AuthenticationErrorCode.INTERNAL_ERROR);
                getLogger().err("Received unknown msg id " + getCode());
            }
        }
        // Reached on every path, unknown codes included, so the callback always gets a null reply
        // after this message is handled.
        callback.sendMessage(null);
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(2000);
        try {
            // getProtocolVersion gives 8 for a TOKEN_RESPONSE with a non-null securityCode and 1
            // otherwise, and this value gates the tail fields below.
            int variant = getProtocolVersion();
            writeInt(buffer, variant);
            writeInt(buffer, 775);
            writeInt(buffer, 1);
            writeInt(buffer, msgType);

            // The user-name slot is always written as an empty string here.
            writeString(buffer, null);
            writeString(buffer, challenge);
            writeString(buffer, token);
            writeString(buffer, status);

            // Uses the same version gates as fromByteArray: the verifier from version 5, and the
            // SMS flag as an int 1 or 0 from version 6.
            if (msgType == MsgCode.CHALLENGE) {
                if (variant >= 5) {
                    writeString(buffer, verifier);

                    if (variant >= 6) {
                        writeInt(buffer, dsaViaSms ? 1 : 0);
                    }
                }
            } else {
                if (msgType == MsgCode.TOKEN_RESPONSE) {
                    String val = securityCode;

                    // Example: a TOKEN_RESPONSE with securityCode set has version 8, so the code
                    // is appended; with a null code the version is 1 and nothing follows status.
                    if (val != null) {
                        if (variant >= 8)
                            writeString(buffer, val);
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are logged, and the bytes written up to the failure are still returned.
            getLogger().err("AuthenticationMessageSWCR.toByteArray: " + AppLog.describeError(e));
        }
        return buffer.toByteArray();
    }

    @Override
    public String toString() {
        return describe();
    }

    public String getToken() {
        return token;
    }

    public String getStatus() {
        return status;
    }

    public String getChallenge() {
        return challenge;
    }

    /**
     * Clears the message code, the user name and the three strings for reuse; verifier,
     * securityCode and dsaViaSms keep their values.
     */
    public void reset() {
        msgType = 0;
        checkUserName(null);
        challenge = null;
        token = null;
        status = null;
    }

    public void fromByteArray(byte[] bytes) {
        ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
        try {
            int variant = readInt(buffer);
            // The second and third header ints are read only to advance the stream.
            readInt(buffer);
            readInt(buffer);

            msgType = readInt(buffer);

            checkUserName(readString(buffer));
            challenge = readString(buffer);
            token = readString(buffer);
            status = readString(buffer);

            // The verifier and the SMS flag exist only on CHALLENGE messages and are gated by the
            // first header int. For example, a version 6 challenge yields both, while a version 5
            // challenge yields only the verifier.
            if (variant >= 5 && msgType == MsgCode.CHALLENGE) {
                verifier = readString(buffer);
                getLogger().log("verifier=" + verifier);
                if (variant >= 6) {
                    dsaViaSms = (readInt(buffer) != 0);
                    getLogger().log("dsaViaSms=" + dsaViaSms);
                }
            }
        } catch (Exception e) {
            // On failure, fields decoded before the error keep their new values and later ones
            // keep their old values.
            getLogger().err(e);
        }
    }

    public final int getProtocolVersion() {
        int ver = 1;
        ver = msgType == MsgCode.TOKEN_RESPONSE && securityCode != null ? Math.max(ver, 8) : ver;
        return ver;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public static String getVerifier(AuthTokenMessage msg) {
        return msg.verifier;
    }

    /**
     * Codes compared with msgType; any other code reaching process reports INTERNAL_ERROR.
     */
    private class MsgCode {
        private static final int CHALLENGE = 2;
        private static final int TOKEN_RESPONSE = 1;
        private static final int TOKEN_AUTH_RESULT = 4;
    }
}
