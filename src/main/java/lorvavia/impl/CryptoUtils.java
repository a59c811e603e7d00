package lorvavia.impl;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex and digest helpers beside CryptoUtil: lowercase hex of bytes or of a string's UTF-8 bytes,
 * and message digests over several byte arrays in order.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /** Lowercase hex of the bytes. */
    public static String hex(byte[] bytes) {
        return CryptoUtil.toHex(bytes);
    }

    /** Lowercase hex of the string's UTF-8 bytes. */
    public static String hex(String text) {
        return hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The digest (algorithm e.g. "SHA-1") of the parts, fed in order. */
    public static byte[] digest(String algorithm, byte[][] parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("unknown digest algorithm " + algorithm, e);
        }
    }

    /** The digest of the parts as a positive number. */
    public static BigInteger messageDigestFromBytesBI(String algorithm, byte[]... parts) {
        return new BigInteger(1, digest(algorithm, parts));
    }

    /** Hex of the SHA-256 digest of the text (UTF-8). */
    public static String hexHash(String text) {
        return hex(digest("SHA-256", new byte[][]{text.getBytes(StandardCharsets.UTF_8)}));
    }

    /** The MAC of the data under the key, with the key's own algorithm (CryptoUtil.prepareKey). */
    public static byte[] sign(java.security.Key key, byte[] data) throws NoSuchAlgorithmException, java.security.InvalidKeyException {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance(key.getAlgorithm());
        mac.init(key);
        return mac.doFinal(data);
    }
}
