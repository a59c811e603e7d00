/*
 * Builds, serializes and parses the type-774 token-authentication message, and drives the token
 * step of a login. startAuthentication either returns a ready message (OTP subtype on protocol
 * version 0x24 or later) or goes through requestAuthentication. requestAuthentication hands the
 * callback a OneTimePasscodeProcessor, whose overrides send id-1 or id-4 messages and store a
 * security status on the shared AuthenticationProtocol. Received bytes go through readFrom, then
 * process: id 2 reports the result, and id 5 restarts requestAuthentication with a descriptor
 * built from the received SMS text and count. toByteArray and readFrom keep the same field order,
 * with the version number deciding whether sequence and status are present.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import text.AppLog;
import text.BigNumber;
import text.CoreUtils;
import text.Logger;

public class AuthenticationMessageSWTK extends AuthenticationMessage {


    /**
     * Also returned by getCode, so it selects the branches in process, readFrom and toByteArray.
     * The one-argument constructor and reset set it to 0.
     */
    public int messageId;
    public String secureCode;
    public String responseText;
    public String sequence;

    public String smsText;
    public int smsCount;

    public boolean smsRequested;
    /**
     * Integer.MAX_VALUE means no status. computeVersion and toByteArray treat any other value as a
     * status to send.
     */
    public int status = Integer.MAX_VALUE;


    /**
     * The version is derived from the optional fields: 1 with no sequence, 0x10 with a sequence,
     * and 0x12 with a sequence plus a status or smsRequested. Example: sequence "" with status 4
     * gives 0x12. Status 4 with a null sequence stays 1, so the status is never written.
     */
    private int computeVersion() {

        int version = 1;
        if (sequence != null) {
            version = Math.max(version, 0x10); // version 0x10 adds the sequence string

            // smsRequested only raises the version number; toByteArray writes no field of its own
            // for it.
            if (status != Integer.MAX_VALUE || smsRequested) {
                version = Math.max(version, 0x12);
            }
        }
        return version;
    }



    public AuthenticationMessageSWTK(Logger logger) {
        super(logger);
        messageId = 0; // invalid
    }


    /**
     * On protocol versions below 0x24 the sequence stays null, which keeps the version at 1.
     * Otherwise it is "" for subtype 0, or the subtype number as text, e.g. subtype 2 gives "2".
     */
    public AuthenticationMessageSWTK(int msgId,
                                     AuthenticationProtocol protocol,
                                     Logger logger) {
        super(logger);

        messageId = msgId;
        int subType = protocol.getSubTypeId();
        sequence = protocol.getProtocolVersion() >= 0x24
                ? ((subType == 0) ? "" : String.valueOf(subType))
                : null;
    }

    /**
     * Setting status to 1 marks it present, so with a sequence the message is written as version
     * 0x12 and, for id 4, carries the status.
     */
    public static AuthenticationMessageSWTK createWithStatus(int msgId,
                                                             AuthenticationProtocol protocol,
                                                             Logger logger) {
        AuthenticationMessageSWTK msg = new AuthenticationMessageSWTK(msgId, protocol, logger);
        msg.status = 1;
        return msg;
    }

    /**
     * Describes one token: its subtype looked up by id, an optional label, and a bit set of
     * delivery flags. The fields are final once built.
     */
    public static class SwtkTokenDescriptor {

        public final SwtkTokenSubtype subtype;
        public final String label;
        public final int flags;

        /**
         * Flags of Integer.MAX_VALUE have every low bit set, so hasSms, hasVoice and hasEmail all
         * return true. isValidOtp still returns false for this descriptor.
         */
        public SwtkTokenDescriptor(int subtypeId) {
            this(subtypeId, null, Integer.MAX_VALUE);
        }

        public SwtkTokenDescriptor(int subtypeId,
                                   String label,
                                   int flags) {
            // find returns null for any id other than 0, 1 or 2. A null subtype makes isOtp,
            // isPush and isQrCode false, and toString prints it as unknown.
            this.subtype = SwtkTokenSubtype.find(subtypeId);
            this.label = label;
            this.flags = flags;
        }

        public static int getFlags(SwtkTokenDescriptor descriptor) {
            return descriptor.flags;
        }

        /**
         * For the default flags Integer.MAX_VALUE this returns 31.
         */
        public int countFlags() {
            return Integer.bitCount(flags);
        }

        public boolean isOtp() {
            return SwtkTokenSubtype.OTP.equals(this.subtype);
        }

        /** The mobile authenticator app answers a push notification (login auth step PUSH). */
        public boolean isPush() {
            return SwtkTokenSubtype.MOBILE_AUTHENTICATOR.equals(this.subtype);
        }

        /** The digital security card reads the challenge from a code on screen (login auth step QR_CODE). */
        public boolean isQrCode() {
            return SwtkTokenSubtype.DIGITAL_SECURITY_CARD.equals(this.subtype);
        }

        /**
         * Only a descriptor made from received data can pass, as process does for id 5: it needs
         * the OTP subtype, a non-blank label and flags other than the MAX_VALUE default.
         */
        public boolean isValidOtp() {
            return isOtp() && CoreUtils.isNotBlank(label) && flags != Integer.MAX_VALUE;
        }

        /**
         * Flag bits are 1 for SMS, 2 for voice and 4 for email; e.g. flags 5 means SMS and email.
         */
        public boolean hasEmail() {
            return ((flags & 4) == 4);
        }

        public boolean hasSms() {
            return ((flags & 1) == 1);
        }

        public boolean hasVoice() {
            return ((flags & 2) == 2);
        }

        /**
         * Example: OTP with flags 3 gives "SWTK(4.2):OTP+SMS+VOICE". An unknown subtype id gives
         * "SWTK(4.null):unknown".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SWTK");
            sb.append(String.format("(%s.%s)", new Object[]{
                    Integer.valueOf(4), subtype != null ? Integer.valueOf(subtype.id()) : null
            }));

            sb.append(":");
            sb.append(subtype != null ? SwtkTokenSubtype.getDisplayName(subtype) : "unknown");

            if (isOtp()) {
                if (hasSms()) {
                    sb.append("+SMS");
                }
                if (hasVoice()) {
                    sb.append("+VOICE");
                }
                if (hasEmail()) {
                    sb.append("+EMAIL");
                }
            }
            return sb.toString();
        }

        public String getLabel() {
            return label;
        }

    }

    public enum SwtkTokenSubtype {
        MOBILE_AUTHENTICATOR(0, "Mobile Authenticator app"),
        DIGITAL_SECURITY_CARD(1, "Digital Security Card"),
        OTP(2, "OTP");

        private final int m_id;

        private final String m_displayName;

        public static String getDisplayName(SwtkTokenSubtype subtype) {
            return subtype.m_displayName;
        }

        SwtkTokenSubtype(int id, String displayName) {
            this.m_id = id;
            this.m_displayName = displayName;
        }

        /**
         * Linear scan of the constants by id; returns null when none matches.
         */
        public static SwtkTokenSubtype find(int id) {
            for (SwtkTokenSubtype t : values()) {
                if (t.m_id == id) {
                    return t;
                }
            }

            return null;
        }

        public static boolean isOTP(int subtypeId) {
            return subtypeId == OTP.id();
        }

        public int id() {
            return m_id;
        }

    }


    /**
     * Wraps the callback, protocol and descriptor in an anonymous OneTimePasscodeProcessor and
     * hands it over through onResult. process sends id 1 carrying the code. begin and fail send id
     * 4 with status 4 or 2, and store the same value on the protocol. handleResponse sends id 4
     * with status 1.
     */
    public static void requestAuthentication(AuthenticationProtocol.AuthenticationCallback requestFunc,
                                             AuthenticationProtocol protocol,
                                             SwtkTokenDescriptor tokenDescriptor,
                                             Logger logger) {

        OneTimePasscodeProcessor processor = new OneTimePasscodeProcessor(protocol.getTokenTypes(),
                tokenDescriptor,
                protocol.getProtocolId()) {
            @Override
            public void process(String securityCode) {
                if (AuthenticationMessage.isVerbose()) { logger.log("securityCode received", true); }
                // A null code is turned into an empty string, so the message carries an empty code
                // rather than null.
                String secureCode = securityCode != null ? securityCode : "";

                AuthenticationMessageSWTK msg = new AuthenticationMessageSWTK(1, protocol, logger);
                // The protocol's read-only flag becomes smsRequested, which raises the version to
                // 0x12 when a sequence exists.
                setSmsFlag(msg, protocol.isReadOnly());
                msg.setSecureCode(secureCode);
                requestFunc.sendMessage(msg);
            }

            @Override
            public BigNumber buildToken() {
                return requestToken(protocol, requestFunc, logger);
            }

            @Override
            public void begin() {
                AuthenticationMessageSWTK msg = new AuthenticationMessageSWTK(4, protocol, logger);
                setStatus(msg, 4);
                // Stored on the protocol as well, because isDone reads the protocol's status, not
                // the message's.
                protocol.setSecurityStatus(4);
                requestFunc.sendMessage(msg);
            }

            @Override
            public void fail() {
                AuthenticationMessageSWTK failureMsg = new AuthenticationMessageSWTK(4, protocol, logger);
                setStatus(failureMsg, 2);
                protocol.setSecurityStatus(2);
                requestFunc.sendMessage(failureMsg);
            }

            @Override
            public void handleResponse() {
                AuthenticationMessageSWTK msg = createSmsMessage(4, protocol, logger);
                protocol.setSecurityStatus(getStatus(msg));
                requestFunc.sendMessage(msg);
            }

            @Override
            public boolean isDone() {
                // Done once the security status shares no bits with the descriptor flags. Example:
                // status 4 with flags 5 gives 4, so not done; status 2 with flags 5 gives 0, so
                // done. With the MAX_VALUE default flags, any nonzero status counts as not done.
                return (protocol.getSecurityStatus() & SwtkTokenDescriptor.getFlags(tokenDescriptor)) == 0;
            }


        };

        requestFunc.onResult(processor, tokenDescriptor);
    }

    public static void setStatus(AuthenticationMessageSWTK msg, int status) {
        msg.status = status;
    }


    public static int getStatus(AuthenticationMessageSWTK msg) {
        return msg.status;
    }

    /**
     * Delegates to createWithStatus, so the message's status is always 1.
     */
    public static AuthenticationMessageSWTK createSmsMessage(int receivedCode,
                                                             AuthenticationProtocol protocol,
                                                             Logger logger) {

        return AuthenticationMessageSWTK.createWithStatus(receivedCode, protocol, logger);
    }

    public static void setSmsFlag(AuthenticationMessageSWTK msg, boolean readOnly) {
        msg.smsRequested = readOnly;
    }

    /**
     * On the OTP subtype with protocol version 0x24 or later, this returns an id-4 message. For
     * read-only protocols that message carries status 1, which is also stored on the protocol.
     * Every other case starts requestAuthentication with a subtype-only descriptor and returns
     * null, which dispatchByMode then passes to sendMessage.
     */
    public static AuthenticationMessage startAuthentication(AuthenticationProtocol.AuthenticationCallback requestFunc, AuthenticationProtocol protocol, Logger logger) {
        AuthenticationMessage msg = null;
        int subType = protocol.getSubTypeId();


        if (SwtkTokenSubtype.isOTP(subType)
                && protocol.getProtocolVersion() >= 0x24) {

            String protocolId = String.valueOf(subType);

            if (AuthenticationMessage.isVerbose()) {
                logger.log("Requesting Sms", true);
            }

            if (!protocol.isReadOnly()) { // Continue if not read only account

                msg = new AuthenticationMessageSWTK(4, protocol, logger);

            } else {
                AuthenticationMessageSWTK swtkMsg = createWithStatus(4, protocol, logger);
                msg = swtkMsg;
                protocol.setSecurityStatus(swtkMsg.status);
            }

        } else {
            SwtkTokenDescriptor tokenDescriptor = new SwtkTokenDescriptor(subType);

            requestAuthentication(requestFunc,
                    protocol,
                    tokenDescriptor, logger);

            if (AuthenticationMessage.isVerbose()) {
                AppLog.logWithFlag("Started " +tokenDescriptor, true);
            }

        }
        return msg;
    }


    /**
     * Reads the fields in the order toByteArray writes them. Sequence is read only from version
     * 0x10 on. The id-dependent fields are read only from version 0x12 on: SMS text and count for
     * id 5, status for id 4. Any exception is logged and parsing stops, so the fields read so far
     * keep their new values.
     */
    public void readFrom(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {

            int version = readInt(bais);

            // Read only to advance the stream; the value is not checked.
            readInt(bais); // message type

            readInt(bais); // element count

            messageId = readInt(bais);
            String userName = readString(bais);
            checkUserName(userName);
            secureCode = readString(bais);
            if (version >= 0x10) {
                sequence = readString(bais);
            }

            if (version >= 0x12) {
                // getCode returns the messageId read just above, so this branch follows the
                // incoming message's own id.
                if (getCode() == 5) {
                    smsText = readString(bais);

                    smsCount = readInt(bais);

                } else if (getCode() == 4) {
                    status = readInt(bais);
                }
            }

            responseText = readString(bais);
        } catch (Exception ex) {
            getLogger().err(ex);
        }
    }

    public String getResponseText() {
        return responseText;
    }

    public String getSecureCode() {
        return secureCode;
    }

    public void setSecureCode(String secureCode) {
        this.secureCode = secureCode;
    }

    @Override
    public int getMessageType() {
        return 774;
    }

    @Override
    public int getCode() {
        return messageId;
    }

    /**
     * For id 2, "PASSED" only logs. Otherwise a non-empty secure code goes to onPrompt, or
     * "FAILED" reports INCORRECT_MOBILE_AUTH_APP_CODE; any other text with no code does nothing.
     * For id 5, a descriptor built from smsText and smsCount restarts requestAuthentication.
     */
    @Override
    public void process(AuthenticationProtocol proto, AuthenticationProtocol.AuthenticationCallback requestFunc) {

        final int msgId = getCode();

        if (msgId == 2) {
            if (AuthenticationMessage.isVerbose()) {
                getLogger().log("Received Result", true);
            }
            String responseText = getResponseText();

            if ("PASSED".equals(responseText)) {

                if (AuthenticationMessage.isVerbose()) {
                    getLogger().log("Passed token authentication.", true);

                }

            } else {

                if (getSecureCode() != null && (getSecureCode().length() > 0)) {
                    requestFunc.onPrompt(getSecureCode());
                } else if ("FAILED".equals(responseText)) {

                    if (AuthenticationMessage.isVerbose()) {
                        getLogger().log("Failed token authentication.", true);

                    }

                    requestFunc.onError(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_MOBILE_AUTH_APP_CODE);
                }
            }

        } else if (msgId == 5) {
            SwtkTokenDescriptor tokenDescriptor = new SwtkTokenDescriptor(proto.getSubTypeId(), smsText, smsCount);

            if (AuthenticationMessage.isVerbose()) {
                getLogger().log("Received Result_Sms:"+tokenDescriptor, true);
            }

            requestAuthentication(requestFunc, proto, tokenDescriptor, getLogger());
        } else {
            getLogger().err("Received unknown msg id " + msgId);
        }



        // Runs after every branch, including the unknown-id case.
        requestFunc.sendMessage(null);
    }


    /**
     * Writes the same field order readFrom expects; the user name slot is always written as null.
     * Sequence is written only when non-null. smsText and smsCount are never written.
     */
    @Override
    public byte[] toByteArray() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(2000);
        try {
            int version = computeVersion();
            writeInt(baos, version);

            writeInt(baos, 774);

            int elemCount = 1;
            writeInt(baos, elemCount);

            writeInt(baos, messageId);

            String userName = null;
            writeString(baos, userName);

            writeString(baos, secureCode);

            if (sequence != null) {
                writeString(baos, sequence);
            }

            // Example: id 4 with sequence "" and status 2 gives version 0x12, so the status is
            // written. Id 1 with smsRequested also gives 0x12, but no status is written because
            // the id is not 4.
            if (version >= 0x12 && status != Integer.MAX_VALUE && messageId == 4) {
                writeInt(baos, status);

            }

            writeString(baos, responseText);

        } catch (Throwable ex) {
            // After an error, whatever bytes were written so far are still returned.
            getLogger().err("AuthenticationMessageSWCR.AuthenticationMessageSWTK: " +
                    AppLog.describeError(ex));
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return describe();
    }


    /**
     * Leaves sequence, status and the SMS fields unchanged; only the id, user name, code and
     * response text are cleared.
     */
    public void reset() {
        messageId = 0;
        checkUserName(null);
        secureCode = null;
        responseText = null;
    }
}
