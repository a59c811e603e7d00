/*
 * Static helpers for the authentication code: a shared SecureRandom, zero padding and zero
 * stripping of byte arrays, radix parsing into BigNumber, and encoding a block with a key's bytes.
 */
package com.connection.auth2;

import java.security.SecureRandom;
import java.util.Random;

import text.AppLog;
import text.BigNumber;
import text.CoreUtils;

public abstract class CryptoUtil {
    public static final Random random = new SecureRandom();
    private static final int PrependZeroBlocks = 1;

    public static BigNumber encodeWithKey(byte[] data, BigNumber key) {
        byte[] keyBytes = key.toByteArray();
        byte[] codedData = SessionCoding.encodeBlock(data, CryptoUtil.stripLeadingZero(keyBytes));
        return new BigNumber(1, codedData);
    }

    public static byte[] prependZeroBlock(byte[] data) {
        return prependZeros(data, PrependZeroBlocks);
    }

    public static byte[] prependZeros(byte[] data, int blockCount) {
        // Each block is four zero bytes; for example, 3 data bytes with one block give 7 bytes,
        // with the data starting at index 4.
        int zeros = blockCount * 4;
        byte[] newData = new byte[data.length + zeros];
        System.arraycopy(data, 0, newData, zeros, data.length);
        return newData;
    }

    /**
     * Returns null instead of throwing on a bad string, and logs the given message, or a default
     * one when it is empty.
     */
    public static BigNumber parseBigInteger(String sz, int radix, String messageIfError) {
        BigNumber result = null;
        try {
            result = new BigNumber(sz, radix);
        } catch (Exception e) {
            AppLog.error(CoreUtils.isEmpty(messageIfError) ? "Failed to decode BigInteger String:" + sz : messageIfError);
        }
        return result;
    }

    public static byte[] stripLeadingZero(byte[] bytes) {
        if (bytes.length < 2 || bytes[0] != 0x00)
            return bytes;

        int originalLen = bytes.length;
        int idx = 1;
        for (; (idx < originalLen) && (bytes[idx] == 0x00); ++idx)
            ;

        // Example: {0,0,5,7} stops at index 2 and yields {5,7}; an all-zero array of two or more
        // bytes yields an empty array.
        int newLen = originalLen - idx;
        byte[] retBytes = new byte[newLen];
        System.arraycopy(bytes, idx, retBytes, 0, newLen);
        return retBytes;
    }

}
