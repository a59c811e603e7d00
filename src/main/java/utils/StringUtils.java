package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lorvavia.impl.CryptoUtils;

/** Text helpers that the other utility classes don't have. */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * SHA-256 of the salt followed by the text (UTF-8), as hex: a user name reported to analytics as a value that
     * can't be read back (LoginSubscription.onLogin salts it with the analytics project id).
     */
    public static String hash(String text, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (salt != null) {
                digest.update(salt);
            }
            return CryptoUtils.hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
