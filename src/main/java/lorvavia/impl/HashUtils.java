package lorvavia.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests of text, as hex. */
public final class HashUtils {
    private HashUtils() {
    }

    /** Hex of the digest of the text (UTF-8) with the named algorithm. */
    public static String hash(String algorithm, String text) throws NoSuchAlgorithmException {
        return CryptoUtils.hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
