/*
 * Runs the challenge/response exchange for message type 776. A code-2 message carries a hex
 * challenge. handleChallenge gives the callback a processor that hashes the challenge with the
 * entered PIN and replies with a code-3 message holding the hex digest. A code-4 message reports
 * the outcome through status and errorMessage, and code 5 clears the protocol's token. parse reads
 * fields in the order toByteArray writes them.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import text.AppLog;
import text.BigNumber;
import text.Logger;

public class AuthenticationMessageIBTK extends AuthenticationMessage {

    public int msgId = 0;
    public String challenge;
    public String errorMessage;
    public String status;

    public AuthenticationMessageIBTK(Logger log) {
        super(log);
    }

    public AuthenticationMessageIBTK(int msgId, Logger log) {
        super(log);
        this.msgId = msgId;
    }

    public String getStatus() {
        return status;
    }


    /**
     * The hash is not computed here: it waits until the callback calls process on the returned
     * processor with the PIN the user entered.
     */
    public final void handleChallenge(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback) {
        callback.onChallenge(new BaseAuthProcessor(protocol.getTokenTypes(), protocol.getProtocolId()) {
            @Override
            public void process(String pin) {
                try {
                    // A null PIN is hashed as an empty string, so the reply is still sent rather
                    // than failing.
                    if (pin == null) {
                        pin = "";
                    }
                    // Uppercasing makes PIN entry case-insensitive: "ab12" and "AB12" produce the
                    // same digest.
                    String enteredPin = pin.toUpperCase();
                    Hasher digest = Hasher.getInstance();

                    BigNumber challenge = new BigNumber(getChallenge(), 16);
                    // Signum 1 reads the ASCII bytes as a positive number; for "AB12" the bytes
                    // are 0x41 0x42 0x31 0x32.
                    BigNumber pinNum = new BigNumber(1, enteredPin.getBytes("US-ASCII"));

                    // Put the digest parts out to the hasher, with the preceding
                    // zero padding stripped
                    digest.updateBytes(CryptoUtil.stripLeadingZero(challenge.toBytes()));
                    // The challenge is fed before the PIN, and the digest covers both in that
                    // order, so swapping them changes the answer.
                    digest.updateBytes(CryptoUtil.stripLeadingZero(pinNum.toBytes()));
                    byte[] hash = digest.finish();
                    BigNumber secretKey = new BigNumber(1, hash);
                    AuthenticationMessageIBTK resultMessage = new AuthenticationMessageIBTK(3, getLogger());
                    // The reply carries the hex digest in its errorMessage field, which is the
                    // third string in the wire layout.
                    resultMessage.setErrorMessage(secretKey.toString(16));
                    callback.sendMessage(resultMessage);
                } catch (Exception ex) {
                    AppLog.errorWithCause("Processing temporary login authentication response error: " + AppLog.describeError(ex), ex);
                }
            }

            @Override
            public BigNumber buildToken() {
                return requestToken(protocol, callback, getLogger());
            }
        });
    }


    @Override
    public int getMessageType() {
        return 776;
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
                    AppLog.logWithFlag("Received CHALLENGE: " + getChallenge(), true);
                }
                // The answer is produced later through the callback, so msg stays null on this
                // path.
                handleChallenge(protocol, callback);
                break;
            case 4:
                if (isVerbose()) {
                    AppLog.logWithFlag("Received Result", true);
                }
                String status = getStatus();
                // Checks run in order. PASSED only logs. Otherwise, a non-empty errorMessage is
                // shown as a prompt whatever the status is. Only when there is no message does
                // FAILED report INCORRECT_SECURITY_CODE and drop the token. Any other status with
                // no message does nothing.
                if ("PASSED".equals(status)) {
                    if (isVerbose()) {
                        AppLog.logWithFlag("Passed token authentication.", true);
                    }
                } else if ((getErrorMessage() != null) && !getErrorMessage().isEmpty()) {
                    callback.onPrompt(getErrorMessage());
                } else if ("FAILED".equals(status)) {
                    if (isVerbose()) {
                        AppLog.logWithFlag("Failed token authentication.", true);
                    }
                    callback.onError(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
                    protocol.setToken(null);
                }
                break;

            case 5:
                if (isVerbose()) {
                    AppLog.logWithFlag("Received ERROR", true);
                }
                String msgStatus = getStatus();
                // EXPIRED only adds a log line; the token is cleared for every code-5 message.
                if ("EXPIRED".equals(msgStatus)) {
                    if (isVerbose()) {
                        AppLog.logWithFlag("Token expired.", true);
                    }
                }
                protocol.setToken(null);
                break;
            default:
                AppLog.error("Received unknown msg id " + code);
        }
        // msg is never assigned in this method, so this call only triggers the listener's
        // follow-up, such as the FarmAuthHandler completion check.
        callback.sendMessage(msg);
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2000);
        try {
            // Header ints, msgId and an empty user name, followed by challenge, errorMessage and
            // status. This order must match parse.
            writeInt(bytes, 1);
            writeInt(bytes, 776);
            writeInt(bytes, 1);
            writeInt(bytes, this.msgId);
            writeString(bytes, null);
            writeString(bytes, this.challenge);
            writeString(bytes, this.errorMessage);
            writeString(bytes, this.status);
        } catch (Throwable e) {
            AppLog.error("AuthenticationMessageIBTK.toByteArray: " + AppLog.describeError(e));
        }
        return bytes.toByteArray();
    }

    public String getChallenge() {
        return this.challenge;
    }

    public void reset() {
        msgId = 0;
        // Clearing all fields means that a parse which stops partway leaves nulls rather than
        // values from the previous message.
        checkUserName(null);
        challenge = null;
        errorMessage = null;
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
            checkUserName(rmtUserName);
            // Strings read in the toByteArray order; a read failure is logged and the remaining
            // fields stay as reset left them.
            challenge = readString(stream);
            errorMessage = readString(stream);
            status = readString(stream);
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
