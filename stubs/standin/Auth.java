/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the server side of the
 * app's challenge authentication (com.connection.auth2, mode 0): the client sends packet 1690
 * with its login name, the server a 16-byte challenge (1691), the client
 * MD5(challenge XOR MD5(password)) (1692), the server the result (1693).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/** The auth packets of mode 0, laid out the way the client's parsers read them. */
final class Auth {

    static final int AUTH_REQUEST = 1690;
    static final int AUTH_CHALLENGE = 1691;
    static final int AUTH_ANSWER = 1692;
    static final int AUTH_RESULT = 1693;

    /*
     * Inbound, the client's dispatcher (MessageDispatcher.processAuthMessage) hands the auth layer
     * an array of the frame's length (5 + payload) holding the payload followed by 5 zero bytes;
     * its parsers read the class id at offset 8, the challenge (ResponseMessage.parseHeader) as
     * key at 20, body length at 24 and body at 28 with "array length == 28 + body length", the
     * result (TokenMessageHeader.parse) as status at 24. A body length of 21 puts the 16
     * challenge bytes at 28..44 of a 44-byte payload (the 5 zero bytes complete the body).
     */
    private static final int CHALLENGE_BODY_LENGTH = 21;

    private static final SecureRandom RANDOM = new SecureRandom();

    private Auth() {
    }

    static int readInt(byte[] b, int at) {
        return ((b[at] & 255) << 24) | ((b[at + 1] & 255) << 16) | ((b[at + 2] & 255) << 8) | (b[at + 3] & 255);
    }

    static void writeInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    /** The class id of a client packet (ByteCodec: class id first). */
    static int classId(byte[] packet) {
        return packet.length >= 4 ? readInt(packet, 0) : -1;
    }

    /** The login name of packet 1690: class id, header (type, length), length-prefixed name. */
    static String loginName(byte[] packet) {
        int len = readInt(packet, 12);
        return new String(packet, 16, Math.min(len, packet.length - 16), StandardCharsets.UTF_8);
    }

    /** A new challenge: 16 random bytes and a key the answer must carry back. */
    static final class Challenge {
        final byte[] bytes = new byte[16];
        final int key = RANDOM.nextInt(Integer.MAX_VALUE);

        Challenge() {
            RANDOM.nextBytes(bytes);
        }

        /** Packet 1691. */
        byte[] packet() {
            byte[] p = new byte[28 + CHALLENGE_BODY_LENGTH - 5];
            writeInt(p, 4, p.length - 8);
            writeInt(p, 8, AUTH_CHALLENGE);
            writeInt(p, 12, 2);
            writeInt(p, 16, 8 + CHALLENGE_BODY_LENGTH);
            writeInt(p, 20, key);
            writeInt(p, 24, CHALLENGE_BODY_LENGTH);
            System.arraycopy(bytes, 0, p, 28, 16);
            return p;
        }

        /**
         * Checks packet 1692 (class id, header type 3 / key, length-prefixed answer): the answer
         * must be MD5(challenge XOR MD5(password)) and the key this challenge's.
         */
        boolean verify(byte[] packet, String password) {
            if (packet.length < 32 || classId(packet) != AUTH_ANSWER || readInt(packet, 8) != key) {
                return false;
            }
            int len = readInt(packet, 12);
            if (len != 16 || packet.length < 16 + len) {
                return false;
            }
            byte[] answer = Arrays.copyOfRange(packet, 16, 32);
            byte[] pwd = md5(password.getBytes());
            byte[] expected = new byte[16];
            for (int i = 0; i < 16; i++) {
                expected[i] = (byte) (bytes[i] ^ pwd[i]);
            }
            return MessageDigest.isEqual(md5(expected), answer);
        }
    }

    /** Packet 1693: status 0 = passed. */
    static byte[] result(boolean ok) {
        byte[] p = new byte[40];
        writeInt(p, 4, p.length - 8);
        writeInt(p, 8, AUTH_RESULT);
        writeInt(p, 12, 2);
        writeInt(p, 16, 24);
        writeInt(p, 24, ok ? 0 : 1);
        return p;
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
