package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 in its URL-safe form (no padding wrap, '-' and '_'), so the text can travel in a URL or a
 * FIX field. Decoding reads both the URL-safe and the standard alphabet.
 */
public final class UrlEncoder {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    private UrlEncoder() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, FLAGS);
    }

    public static String encode(String text) {
        return new String(encode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }

    public static byte[] encodeBytes(byte[] data) {
        return encode(data);
    }

    public static byte[] decode(byte[] encoded) {
        byte[] standard = encoded.clone();
        for (int i = 0; i < standard.length; i++) {
            if (standard[i] == '-') {
                standard[i] = '+';
            } else if (standard[i] == '_') {
                standard[i] = '/';
            }
        }
        return Base64.decode(standard, Base64.DEFAULT);
    }

    public static byte[] decodeBytes(byte[] encoded) {
        return decode(encoded);
    }
}
