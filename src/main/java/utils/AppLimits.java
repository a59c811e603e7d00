package utils;

import java.nio.charset.StandardCharsets;

import text.ByteCodec;

/**
 * Turns the bytes that the device key produced into text that a protocol field can carry.
 */
public abstract class AppLimits {

    /** The bytes as upper-case hex digits (ASCII), as encryptWithDeviceKey sends them. */
    public static byte[] unwrap(byte[] value) {
        return ByteCodec.toHex(value).getBytes(StandardCharsets.US_ASCII);
    }
}
