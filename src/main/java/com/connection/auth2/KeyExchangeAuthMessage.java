/*
 * Runs the client side of a password key exchange across three received steps and encodes the
 * replies. On INIT_AUTH it reads a hex modulus and base, picks a random exponent, stores them on
 * the AuthenticationProtocol and replies with the public value. On COMPUTE_AUTH_RESULT it combines
 * those stored values with the server's key and value into a session token and a proof. On
 * AUTHENTICATION_RESULT it sets the protocol's completed and pending flags and calls the callback.
 * The protocol object holds the shared state, so the steps only work in this order on one
 * instance.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import text.AppLog;
import text.BigNumber;
import text.CoreUtils;
import text.Logger;
import utils.DebugSettings;

public class KeyExchangeAuthMessage extends AuthenticationMessage {
    /**
     * Static and shared by every instance; while it is true, a PASSED result is handled as
     * NEEDSSL.
     */
    public static boolean forceSsl = false;
    public int msgType = 0;
    public String clientId;
    public String clientKey;
    public String serverId;
    public String serverValue;
    public String authCode;
    public String serverKey;
    public String clientProof;
    public String sessionKey;
    public String authResult;

    public KeyExchangeAuthMessage(Logger logger) {
        super(logger);
    }

    public KeyExchangeAuthMessage(int msgType, Logger logger) {
        super(logger);
        this.msgType = msgType;
    }

    public static boolean toggleForceSsl() {
        forceSsl = !forceSsl;
        return forceSsl;
    }

    /**
     * XORs the first inLen bytes; both inputs need at least that many bytes, or an index exception
     * is thrown.
     */
    public static byte[] xorBytes(byte[] b1, byte[] b2, int inLen) {
        byte[] ret = new byte[inLen];
        for (int idx = 0; idx < inLen; ++idx)
            ret[idx] = (byte) (0xFF & (b1[idx] ^ b2[idx]));
        return ret;
    }

    /**
     * Big-endian: {0,0,1,2} gives 258, and only the first four bytes are used.
     */
    public static int bytesToInt(byte[] bytes) {
        return (0xff & bytes[0]) << 24 | (0xff & bytes[1]) << 16 | (0xff & bytes[2]) << 8 | 0xff & bytes[3];
    }

    /**
     * Inverse of bytesToInt: 258 becomes {0,0,1,2}, and -1 becomes four 0xFF bytes.
     */
    public static byte[] intToBytes(int i) {
        return new byte[]{(byte) ((i >> 24) & 0xff), (byte) ((i >> 16) & 0xff), (byte) ((i >> 8) & 0xff), (byte) (i & 0xff)};
    }

    public static int readInt(InputStream is) throws IOException {
        final byte[] intBytes = new byte[4];
        is.read(intBytes, 0, 4);
        return bytesToInt(intBytes);
    }

    public static void writeInt(OutputStream outputStream, int i) throws IOException {
        outputStream.write(intToBytes(i));
    }

    /**
     * A wire string is a four-byte length, then the ASCII bytes, then padding; for example, a
     * length of 5 is followed by 5 bytes and 3 padding bytes, 12 bytes in total.
     */
    public static String readString(InputStream is) throws IOException {
        byte[] lengthBytes = new byte[4];
        is.read(lengthBytes, 0, 4);
        int lenNum = bytesToInt(lengthBytes);

        byte[] byteString = new byte[lenNum];
        is.read(byteString, 0, lenNum);
        String ret = new String(byteString, "US-ASCII");

        // strings are padded to a multiple of 4 bytes
        int mod = lenNum % 4;
        if (mod > 0)
            is.read(lengthBytes, 0, 4 - mod);

        return ret;
    }

    public static void writeString(OutputStream outputStream, String string) throws IOException {
        // Null is encoded exactly like an empty string, as a zero length with no padding, so it
        // reads back as empty rather than null.
        if (string == null)
            string = "";
        byte[] stringBytes = string.getBytes("US-ASCII");
        byte[] lenNum = intToBytes(stringBytes.length);
        outputStream.write(lenNum);
        outputStream.write(stringBytes);
        int mod = stringBytes.length % 4;
        if (mod > 0)
            outputStream.write((new byte[]{0, 0, 0, 0}), 0, 4 - mod);
    }

    public static byte[] computeMac(byte[] key, String protocolName, String protocolType) throws UnsupportedEncodingException {
        return computeDigest(key, protocolName.getBytes("US-ASCII"), protocolType.getBytes("US-ASCII"));
    }

    // H(key | H(left ':' right))
    public static byte[] computeDigest(byte[] key, byte[] left, byte[] right) {
        // The same Hasher instance is used again after finish for the outer digest, so this relies
        // on finish leaving it ready for new input.
        Hasher instance = Hasher.getInstance();
        instance.updateBytes(left);
        instance.updateByte((byte) 0x3a);
        instance.updateBytes(right);
        byte[] middle = instance.finish();
        instance.updateBytes(key);
        instance.updateBytes(middle);
        return instance.finish();
    }

    /**
     * Reads the layout that toByteArray writes: three header ints skipped, then the code, then the
     * user-name slot handed to checkUserName, then nine strings in a fixed order. Exceptions are
     * logged, and fields already read keep their new values.
     */
    public void fromByteArray(byte[] bytes) {
        ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
        try {
            readInt(buffer);
            readInt(buffer);
            readInt(buffer);

            msgType = readInt(buffer);
            checkUserName(readString(buffer));
            clientId = readString(buffer);
            clientKey = readString(buffer);
            serverId = readString(buffer);
            serverValue = readString(buffer);
            authCode = readString(buffer);
            serverKey = readString(buffer);
            clientProof = readString(buffer);
            sessionKey = readString(buffer);
            authResult = readString(buffer);
            getCode();
        } catch (Exception e) {
            AppLog.errorWithCause("AuthenticationMessageXYZ.fromByteArray: " + AppLog.describeError(e), e);
        }
    }

    public String getClientKey() {
        return clientKey;
    }

    public boolean isProofStage() {
        return msgType == MsgCode.CHECK_LOGON_STATUS;
    }

    public void setClientProof(String clientProof) {
        this.clientProof = clientProof;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Reads clientId as the modulus and clientKey as the base, both in hex. It then chooses a
     * random exponent and replies with base^exponent mod modulus, as hex, in a RETURN_AUTH_CODE
     * message.
     */
    public final AuthenticationMessage createChallengeMessage(AuthenticationProtocol proto) {
        AuthenticationMessage ret;
        String strClientId = getClientId();
        // Despite its local name, this holds clientKey, which becomes the permanent key, the base.
        String strServerKey = getClientKey();
        proto.setSessionKey(new BigNumber(strClientId, 16));
        proto.setPermanentKey(new BigNumber(strServerKey, 16));
        // The exponent's bit count is eight times the modulus's byte length, for example 1032 bits
        // for a 129-byte array, drawn from the shared SecureRandom.
        proto.setOwnKey(new BigNumber(proto.getSessionKey().toByteArray().length * 8, CryptoUtil.random));
        // The access key stays on the protocol because createProofMessage hashes it and uses the
        // exponent again.
        proto.setAccessKey(proto.getPermanentKey().modPow(proto.getOwnKey(), proto.getSessionKey()));
        {
            KeyExchangeAuthMessage msg = new KeyExchangeAuthMessage(MsgCode.RETURN_AUTH_CODE, getLogger());
            msg.setAuthCode(proto.getAccessKey().toString(16));
            if (AuthenticationHandler.isDebug())
                AppLog.logWithFlag(" AuthenticationMessageXYZ: " + msg, true);
            ret = msg;
        }
        return ret;
    }

    /**
     * Combines the values stored by createChallengeMessage with serverKey and serverValue; the
     * arithmetic has the SRP-6 client form, with 3 as the multiplier.
     */
    public final AuthenticationMessage createProofMessage(AuthenticationProtocol proto) throws UnsupportedEncodingException {
        AuthenticationMessage ret;
        if (AuthenticationMessage.isVerbose())
            AppLog.log("Received SERVER_PARAMS");
        String publicKey = getServerKey();
        String publicServerValue = getServerValue();
        proto.setSigningKey(new BigNumber(publicKey, 16));
        proto.setEncryptKey(new BigNumber(publicServerValue, 16));
        Hasher hasher = Hasher.getInstance();
        // digest = H(serverValue | H(protocolName ':' subTypeName)), computed with computeMac and
        // read as a non-negative number.
        byte[] digestBytes = computeMac(CryptoUtil.stripLeadingZero(proto.getEncryptKey().toByteArray()), proto.getProtocolName(), proto.getSubTypeName());
        BigNumber digest = new BigNumber(1, digestBytes);
        // Every number is hashed with its leading zero bytes removed; here digest2 = H(accessKey |
        // serverKey).
        hasher.updateBytes(CryptoUtil.stripLeadingZero(proto.getAccessKey().toByteArray()));
        hasher.updateBytes(CryptoUtil.stripLeadingZero(proto.getSigningKey().toByteArray()));
        byte[] digestBytes2 = hasher.finish();
        BigNumber digest2 = new BigNumber(1, digestBytes2);
        BigNumber threeKnownValue = new BigNumber("3");
        BigNumber session = proto.getPermanentKey().modPow(digest, proto.getSessionKey());
        // k = H((serverKey - 3 * base^digest mod modulus)^(exponent + digest2 * digest) mod
        // modulus); k becomes the protocol's session token.
        hasher.updateBytes(CryptoUtil.stripLeadingZero(proto.getSigningKey().subtract(threeKnownValue.multiply(session)).modPow(proto.getOwnKey().add(digest2.multiply(digest)), proto.getSessionKey()).toByteArray()));
        byte[] kbytes = hasher.finish();
        BigNumber k = new BigNumber(1, kbytes);
        if (AuthenticationHandler.isDebug())
            if (DebugSettings.getInstance().isEnabled())
                AppLog.log("K orig=<hidden>");
        proto.setToken(new XYZSessionToken(k));
        byte[] digestBytes3 = hasher.process(proto.getProtocolName().getBytes("US-ASCII"));
        byte[] digest4 = hasher.process(CryptoUtil.stripLeadingZero(proto.getSessionKey().toByteArray()));
        byte[] digest5 = hasher.process(CryptoUtil.stripLeadingZero(proto.getPermanentKey().toByteArray()));
        // The proof is H(H(modulus) xor H(base) | H(protocolName) | serverValue | accessKey |
        // serverKey | k), sent as hex in a CHECK_LOGON_STATUS message; the XOR length is taken
        // from digest4.
        byte[] xorBytes = xorBytes(digest4, digest5, digest4.length);
        hasher.updateBytes(xorBytes);
        hasher.updateBytes(digestBytes3);
        hasher.updateBytes(CryptoUtil.stripLeadingZero(proto.getEncryptKey().toByteArray()));
        hasher.updateBytes(CryptoUtil.stripLeadingZero(proto.getAccessKey().toByteArray()));
        hasher.updateBytes(CryptoUtil.stripLeadingZero(proto.getSigningKey().toByteArray()));
        hasher.updateBytes(CryptoUtil.stripLeadingZero(k.toByteArray()));
        byte[] finalDigest = hasher.finish();

        BigNumber digestNum = new BigNumber(1, finalDigest);
        KeyExchangeAuthMessage msg = new KeyExchangeAuthMessage(MsgCode.CHECK_LOGON_STATUS, getLogger());
        msg.setClientProof(digestNum.toString(16));
        if (AuthenticationHandler.isDebug())
            AppLog.logWithFlag(" AuthenticationMessageXYZ: " + msg, true);
        ret = msg;
        return ret;
    }

    /**
     * Maps the result string to protocol flags and a callback. The returned message is msgToSend
     * unchanged, except for a PASSED result in auth mode 0, where it is null.
     */
    public final AuthenticationMessage handleAuthResult(AuthenticationProtocol proto,
                                                        AuthenticationProtocol.AuthenticationCallback callback,
                                                        AuthenticationMessage msgToSend) {
        String result = getAuthResult();
        if (AuthenticationMessage.isVerbose())
            AppLog.logWithFlag("Received AUTH_RESULT: " + result, true);
        if (forceSsl && CoreUtils.stringsEqual("PASSED", result)) {
            result = "NEEDSSL";
        }
        if (CoreUtils.stringsEqual("PASSED", result)) {
            if (AuthenticationMessage.isVerbose()) AppLog.logWithFlag("Passed pwd authentication.", true);
            // On PASSED, version 5 always completes, and version 6 or above completes only in auth
            // mode 0; for example, version 4 in mode 0 stays incomplete but is still marked
            // pending.
            int version = proto.getProtocolVersion();
            if (version == 5 ||
                    (version >= 6
                            && (proto.getAuthMode() == 0))) {
                proto.setCompleted(true);
            }
            // Mode 0 ends here with no reply; any other mode hands control to dispatchByMode.
            if (proto.getAuthMode() == 0) {
                proto.setPending(true);
                msgToSend = null;
            } else {
                proto.dispatchByMode(callback);
            }
        } else if (CoreUtils.stringsEqual("NEEDSSL", result)) {
            if (AuthenticationMessage.isVerbose())
                AppLog.logWithFlag("Pwd authentication not passed. result=" + result, true);
            proto.setCompleted(true);
            callback.onCancel();
        } else {
            if (AuthenticationMessage.isVerbose())
                AppLog.logWithFlag("Pwd authentication not passed. result=" + result, true);
            proto.setCompleted(true);
            callback.onDone();
        }
        return msgToSend;
    }

    public String getAuthResult() {
        return authResult;
    }

    public String getServerValue() {
        return serverValue;
    }

    /**
     * 0 for code 0, otherwise (code + 3) * 10; for example, code 2 gives 50 and code 6 gives 90.
     */
    @Override
    public int getFlags() {
        int upperCommandId = getCode() == 0 ? 0 : getCode() + 3;
        return upperCommandId * 10;
    }

    @Override
    public int getMessageType() {
        return 777;
    }

    @Override
    public int getCode() {
        return msgType;
    }

    /**
     * Only codes 2, 4 and 6 produce work, and sendMessage is always called, with null for an
     * unknown code or for a result that needs no reply.
     */
    @Override
    public void process(AuthenticationProtocol proto, AuthenticationProtocol.AuthenticationCallback callback) throws UnsupportedEncodingException {
        AuthenticationMessage msgToSend = null;
        switch (getCode()) {
            case MsgCode.INIT_AUTH: {
                msgToSend = createChallengeMessage(proto);
                break;
            }
            case MsgCode.COMPUTE_AUTH_RESULT: {
                msgToSend = createProofMessage(proto);
                break;
            }
            case MsgCode.AUTHENTICATION_RESULT: {
                msgToSend = handleAuthResult(proto, callback, msgToSend);
                break;
            }
            default: {
                AppLog.error("Received unknown msg id " + getCode());
            }
        }
        callback.sendMessage(msgToSend);
    }

    @Override
    public byte[] toByteArray() {
        // Field order must match fromByteArray; the user-name slot is written empty, and null
        // fields are written as empty strings.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(8000);
        try {
            writeInt(buffer, 1);
            writeInt(buffer, 777);
            writeInt(buffer, 1);
            writeInt(buffer, getCode());

            writeString(buffer, "");
            writeString(buffer, clientId);
            writeString(buffer, clientKey);
            writeString(buffer, serverId);
            writeString(buffer, serverValue);
            writeString(buffer, authCode);
            writeString(buffer, serverKey);
            writeString(buffer, clientProof);
            writeString(buffer, sessionKey);
            writeString(buffer, authResult);
        } catch (Throwable e) {
            AppLog.error("AuthenticationMessageXYZ.toByteArray: " + AppLog.describeError(e));
        }
        return buffer.toByteArray();
    }

    /**
     * Builds 0001|code| and then that code's fields between pipes. For example, RETURN_AUTH_CODE
     * with authCode ab gives 0001|3||ab|, and a code outside MsgCode stops after the code.
     */
    @Override
    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("0001");
        buffer.append("|");
        try {
            buffer.append(Integer.toString(getCode()));
            buffer.append("|");
            if (getCode() == MsgCode.START_AUTHENTICATION) {
                buffer.append("|");
            } else if (getCode() == MsgCode.INIT_AUTH) {
                buffer.append("|");
                buffer.append(clientId);
                buffer.append("|");
                buffer.append(clientKey);
                buffer.append("|");
                buffer.append(serverId);
                buffer.append("|");
            } else if (getCode() == MsgCode.RETURN_AUTH_CODE) {
                buffer.append("|");
                buffer.append(authCode);
                buffer.append("|");
            } else if (getCode() == MsgCode.COMPUTE_AUTH_RESULT) {
                buffer.append("|");
                buffer.append(serverValue);
                buffer.append("|");
                buffer.append(serverKey);
                buffer.append("|");
            } else if (getCode() == MsgCode.CHECK_LOGON_STATUS) {
                buffer.append("|");
                buffer.append(clientProof);
                buffer.append("|");
            } else if (getCode() == MsgCode.AUTHENTICATION_RESULT) {
                buffer.append("|");
                buffer.append(sessionKey);
                buffer.append("|");
                buffer.append(authResult);
                buffer.append("|");
            }
        } catch (Exception e) {
            AppLog.errorWithCause("AuthenticationMessageXYZ.toMsgString: " + AppLog.describeError(e), e);
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        return describe();
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void reset() {
        msgType = 0;
        checkUserName(null);
        clientId = null;
        clientKey = null;
        serverId = null;
        serverValue = null;
        authCode = null;
        serverKey = null;
        clientProof = null;
        sessionKey = null;
        authResult = null;
    }

    /**
     * Codes 3 and 5 are sent by this class, codes 2, 4 and 6 are handled in process, and code 1
     * appears only in describe.
     */
    private class MsgCode {
        private static final int START_AUTHENTICATION = 1;
        private static final int INIT_AUTH = 2;
        private static final int RETURN_AUTH_CODE = 3;
        private static final int COMPUTE_AUTH_RESULT = 4;
        private static final int CHECK_LOGON_STATUS = 5;
        private static final int AUTHENTICATION_RESULT = 6;
    }
}
