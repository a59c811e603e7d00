package utils;

/**
 * Masking of secret values in text that is logged (see StringHelper).
 */
public final class EncryptionUtils {

    private EncryptionUtils() {
    }

    /** The text with every occurrence of the secret replaced by its encrypted form. */
    public static String replaceEncrypted(String text, String secret) {
        return StringHelper.replaceEncrypted(text, secret);
    }
}
