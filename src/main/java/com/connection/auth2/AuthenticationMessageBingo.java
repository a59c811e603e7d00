package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import text.AppLog;
import text.BigNumber;
import text.Logger;

public class AuthenticationMessageBingo extends AuthenticationMessage {
    public int code;
    public String message;
    public byte[] payload;
    public String result;

    public AuthenticationMessageBingo(Logger logger) {
        super(logger);
        this.code = 0;
    }

    public AuthenticationMessageBingo(int code, Logger logger) {
        super(logger);
        this.code = code;
    }

    /**
     * Type 773 must match the value toByteArray writes as the second int.
     */
    public int getMessageType() {
        return 773;
    }

    public void reset() {
        this.code = 0;
        checkUserName((String) null);
        this.payload = null;
        this.message = null;
        this.result = null;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Codes: 2 is a challenge, 4 a result, 5 an error; every path ends by sending null through the
     * callback.
     */
    public void process(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback) {
        int i = getCode();
        if (i == 2) {
            getLogger().log("Bingo: Received CHALLENGE: " + getPayload().length, true);
            handleChallenge(protocol, callback);
        } else if (i == 4) {
            String message2 = getResult();
            getLogger().log("Bingo: Received Result: " + message2, true);
            if ("PASSED".equals(message2)) {
                if (isVerbose()) {
                    getLogger().log("Passed token authentication.", true);
                }
            } else if (getMessage() != null && getMessage().length() > 0) {
                callback.onPrompt(getMessage());
            } else if ("FAILED".equals(message2)) {
                getLogger().warning("Bingo: Failed token authentication.");
                callback.onError(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
            }
        } else if (i == 5) {
            String message3 = getResult();
            if (isVerbose()) {
                getLogger().log("Bingo: Received ERROR: " + message3, true);
            }
            if ("EXPIRED".equals(message3)) {
                getLogger().warning("Bingo: Your secure code card has expired.");
                callback.onError(AuthenticationProtocol.AuthenticationErrorCode.SECURE_CODE_CARD_HAS_EXPIRED);
            }
        } else {
            getLogger().err("Received unknown msg id " + i);
        }
        callback.sendMessage((AuthenticationMessage) null);
    }

    /**
     * Registers a processor that replies with code 3 carrying the client challenge, or empty text
     * when none is given.
     */
    public final void handleChallenge(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback) {
        callback.onConnectionRequest(new BaseBingoProcessor(protocol.getTokenTypes(), protocol.getProtocolId()) {
            @Override
            public void process(String clientChallenge) {
                String str = clientChallenge;
                if (str == null) {
                    str = "";
                }
                AuthenticationMessageBingo responseMsg = new AuthenticationMessageBingo(3, AuthenticationMessageBingo.this.getLogger());
                responseMsg.setMessage(str);
                callback.sendMessage(responseMsg);
            }

            @Override
            public BigNumber buildToken() {
                return requestToken(protocol, callback, AuthenticationMessageBingo.this.getLogger());
            }

            @Override
            public byte[] getBingoData() {
                return AuthenticationMessageBingo.this.getPayload();
            }
        });
    }

    /**
     * Field order must match toByteArray: three leading ints, code, user name, payload, message,
     * result.
     */
    public void parse(byte[] data) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        try {
            readInt(inputStream);
            readInt(inputStream);
            readInt(inputStream);
            this.code = readInt(inputStream);
            checkUserName(readString(inputStream));
            this.payload = readBytes(inputStream);
            this.message = readString(inputStream);
            this.result = readString(inputStream);
        } catch (Exception e) {
            getLogger().err(e);
        }
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(2000);
        try {
            writeInt(buffer, 1);
            writeInt(buffer, 773);
            writeInt(buffer, 1);
            writeInt(buffer, this.code);
            // The user name field is always written empty.
            writeString(buffer, (String) null);
            writeBytes(buffer, this.payload);
            writeString(buffer, this.message);
            writeString(buffer, this.result);
        } catch (Throwable th) {
            getLogger().err("AuthenticationMessageBingo.toByteArray: " + AppLog.describeError(th));
        }
        return buffer.toByteArray();
    }

    public String toString() {
        return describe();
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResult() {
        return this.result;
    }
}
