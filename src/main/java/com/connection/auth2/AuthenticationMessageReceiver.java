package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import text.AppLog;
import text.Logger;

/**
 * Decodes incoming auth bytes by type into one reused instance per type; a returned message is
 * overwritten by the next message of the same type.
 */
public class AuthenticationMessageReceiver {


    public final AuthenticationMessageConfig configMessage;
    public final SessionAuthMessage stMessage;
    public final KeyExchangeAuthMessage tokenMessage;
    public final AuthenticationMessageBingo pstMessage;
    public final AuthenticationMessageSWTK swtkMessage;
    public final AuthTokenMessage sessionMessage;
    public final AuthenticationMessageST ibtkMessage;
    public final AuthenticationMessageIBTK ibtkMessageV2;
    public final Logger context;

    public AuthenticationMessageReceiver(Logger log) {
        this.context = log;
        configMessage = new AuthenticationMessageConfig(log);
        stMessage = new SessionAuthMessage(log);
        tokenMessage = new KeyExchangeAuthMessage(log);
        pstMessage = new AuthenticationMessageBingo(log);
        swtkMessage = new AuthenticationMessageSWTK(log);
        sessionMessage = new AuthTokenMessage(log);
        ibtkMessage = new AuthenticationMessageST(log);
        ibtkMessageV2 = new AuthenticationMessageIBTK(log);
    }

    /**
     * Big-endian decode; for bytes 00 00 03 02 the result is 770.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = ((bytes[0] & 0xFF) << 24) |
                ((bytes[1] & 0xFF) << 16) |
                ((bytes[2] & 0xFF) << 8) |
                (bytes[3] & 0xFF);
        return value;
    }

    public static int readInt(InputStream inputStream) throws IOException {
        byte[] msgLenBytes = new byte[4];
        // A short read leaves the trailing bytes zero rather than failing.
        inputStream.read(msgLenBytes, 0, msgLenBytes.length);
        return bytesToInt(msgLenBytes);
    }


    public AuthenticationMessage fromByteArray(final byte[] bytes) {
        AuthenticationMessage msg = null;
        final ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            readInt(stream);
            final int msgType = readInt(stream); //type
            readInt(stream);
            // Unknown types, and any exception while decoding, yield null.
            switch (msgType) {
                case 777:
                    // reset precedes every parse so fields absent from the new bytes don't keep
                    // values from the previous message.
                    tokenMessage.reset();
                    tokenMessage.fromByteArray(bytes);
                    msg = tokenMessage;
                    break;
                case 773:
                    pstMessage.reset();
                    pstMessage.parse(bytes);
                    msg = pstMessage;
                    break;
                case 774:
                    swtkMessage.reset();
                    swtkMessage.readFrom(bytes);
                    msg = swtkMessage;
                    break;
                case 775:
                    sessionMessage.reset();
                    sessionMessage.fromByteArray(bytes);
                    msg = sessionMessage;
                    break;
                case 771:
                    stMessage.reset();
                    stMessage.fromByteArray(bytes);
                    msg = stMessage;
                    break;
                case 772:
                    ibtkMessage.reset();
                    ibtkMessage.parse(bytes);
                    msg = ibtkMessage;
                    break;
                case 776:
                    ibtkMessageV2.reset();
                    ibtkMessageV2.parse(bytes);
                    msg = ibtkMessageV2;
                    break;
                case 770:
                    configMessage.reset();
                    configMessage.parse(bytes);
                    msg = configMessage;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            context.err("AuthenticationMessageReceiver.fromByteArray: " + AppLog.describeError(e), e);
        }
        return msg;
    }
}
