/*
 * Static helpers for bytes, hex, Base64 and keys. Hex parsing goes through BigInteger, which can
 * add a leading sign byte, and stripLeadingZeros removes it both in sha1Pair and inside digest.
 * digest rethrows any failure unchecked, while createRsaPublicKey declares its checked exceptions.
 */
package lorvavia.impl;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public abstract class CryptoUtil {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Reads only the first length bytes of each array, so both need at least that many or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static byte[] xorBytes(byte[] a, byte[] b, int length) {
        byte[] xored = new byte[length];
        for (int i = 0; i < length; i++) {
            xored[i] = (byte) (a[i] ^ b[i]);
        }
        return xored;
    }

    public static byte[] digest(String algorithm, byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // Leading zero bytes are dropped before hashing, so {0,0,7} and {7} give the same
            // digest.
            md.update(stripLeadingZeros(input));
            return md.digest();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static byte[] stripLeadingZeros(byte[] bytes) {
        // Returns the same array when the first byte is non-zero. For example {0,0,5} becomes {5},
        // and an all-zero input becomes empty.
        if (bytes.length == 0 || bytes[0] != 0) {
            return bytes;
        }

        int firstNonZero = 1;
        while (firstNonZero < bytes.length && bytes[firstNonZero] == 0) {
            firstNonZero++;
        }

        byte[] stripped = new byte[bytes.length - firstNonZero];
        System.arraycopy(bytes, firstNonZero, stripped, 0, stripped.length);
        return stripped;
    }

    public static String sha1Pair(String subject, String publicExpHex) {
        return CryptoUtils.hex(CryptoUtils.digest(
                "SHA-1",
                new byte[][]{stripLeadingZeros(hexToBytes(CryptoUtils.hex(subject) + CryptoUtils.hex(toPaddedHex(publicExpHex))))})
        );
    }

    public static String toPaddedHex(String str) {
        // The UTF-8 bytes are read as one unsigned number and padded to at least 40 hex digits, so
        // "A" (0x41) gives 38 zeros and then 41.
        return String.format("%040x", new BigInteger(1, str.getBytes(StandardCharsets.UTF_8)));
    }

    // Left-pads the data with zero bytes up to a multiple of 16 bytes.
    public static byte[] padToBlockSize(byte[] data) {
        int blockSize = 16;
        int dataLength = data.length;

        if (dataLength % blockSize == 0) {
            return data;
        }

        // For example, 20 bytes give 16 - 4 + 20 = 32, with the data at positions 12 to 31.
        int newLength = blockSize - dataLength % blockSize + dataLength;
        byte[] padded = new byte[newLength];

        int destPos = newLength - dataLength;
        int i = destPos;
        int idx;
        for (idx = 0; idx < dataLength; idx++) {
            padded[i] = data[idx];
            i++;
        }

        while (--destPos > -1) {
            padded[destPos] = 0;
        }

        return padded;
    }

    public static PublicKey createRsaPublicKey(BigInteger mod, BigInteger publicExp)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(mod, publicExp);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(rsaPublicKeySpec);
    }

    public static byte[] hexToBytes(String hex) {
        // toByteArray is two's complement, so "ff" becomes {0x00, 0xff}, and empty input throws
        // NumberFormatException.
        return new BigInteger(hex, 16).toByteArray();
    }

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; ++i) {
            byte b = bytes[i];
            int pos = i * 2;
            // Masking with 255 stops a negative byte from shifting in sign bits, so 0xC3 becomes
            // C3, which is lowercased to c3.
            chars[pos] = HEX_DIGITS[(b & 255) >>> 4];
            chars[pos + 1] = HEX_DIGITS[b & 15];
        }

        return new String(chars).toLowerCase();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /** The stored OCRA key bytes as an HMAC-SHA1 key. */
    public static java.security.Key prepareKey(byte[] raw) {
        return new javax.crypto.spec.SecretKeySpec(raw, "HmacSHA1");
    }

    /** Base64 text to bytes. */
    public static byte[] decode(String base64) {
        return java.util.Base64.getDecoder().decode(base64);
    }

    /** Bytes to Base64 text. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
