/*
 * Wraps a JDK MessageDigest for one algorithm with a fixed output length: bytes go in through
 * update and finish returns the digest. The constructor and finish pass failures on as unchecked
 * exceptions through rethrow.
 */
package digest;

import java.security.MessageDigest;

public class DigestHelper {

    public final int length;
    public final MessageDigest messageDigest;

    public DigestHelper(String algorithm, int length) {
        try {
            this.length = length;
            this.messageDigest = MessageDigest.getInstance(algorithm);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public byte[] finish() {
        try {
            byte[] digest = new byte[length];
            // This digest overload writes exactly length bytes and resets the MessageDigest, so
            // the next update starts a new message.
            messageDigest.digest(digest, 0, length);
            return digest;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void update(byte[] message) {
        messageDigest.update(message, 0, message.length);
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
